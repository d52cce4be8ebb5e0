/*
 * Starts the app with Robolectric as its host, as a phone's launcher would: MainActivity through
 * the manifest's launcher intent. Prints the texts on screen and saves a picture of the screen to
 * target/screen.png. Run: mvn -q test-compile exec:java
 */
package pl.minelio.popporn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The Robolectric runner hosts the app, and native graphics mode makes draw() paint real pixels
 * into the bitmap that is saved below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Runs the one test through JUnitCore and turns the result into the exit status: 0 when it
     * passed, 1 on any failure. A plain exec:java run can therefore report the outcome.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Uses the launch intent the package manager gives for the package, the one a launcher
        // would use, so MainActivity starts with the manifest's main action and launcher category
        // rather than a bare intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pl.minelio.popporn");
        // setup() takes the activity through create, start, resume and becoming visible before
        // get() hands it back.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs what start-up posted to the main looper, so the printed texts and the picture show
        // the settled screen and not the first frame.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // Texts are printed before layout because the walk only reads the view tree and never
        // needs sizes.
        printTexts(screen);
        // Measures and lays out the decor view at exactly 1080 by 2200 pixels, the size of the
        // bitmap, so the whole screen lands in the picture with nothing cropped and no empty
        // margin.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2200);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven, so
        // the file goes into the build's target folder; the PNG format is lossless and ignores the
        // quality value of 100.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Walks the tree depth first in child order and prints each non-empty TextView text on its own
     * line, buttons and fields included, since they are TextViews. A view that is not VISIBLE
     * returns at once, so its whole subtree stays silent, even children that are visible
     * themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

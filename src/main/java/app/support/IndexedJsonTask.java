/*
 * Runnable that carries an index, a JSON object, a string and the activity into one of three
 * static MainActivity row and pairing actions. The constructor that is used fixes the kind, so the
 * order of its parameters picks the action. Every action receives the four values in the same
 * order.
 */
package app.support;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class IndexedJsonTask implements Runnable {
    public final int kind;
    public final int index;
    public final JSONObject json;
    public final String text;
    public final MainActivity activity;

    /**
     * Parameter order (activity, String, int, JSONObject) selects kind 0, parentDeviceRowAction.
     */
    public IndexedJsonTask(MainActivity activity, String uid, int pos, JSONObject obj) {
        this.kind = 0;
        this.activity = activity;
        this.text = uid;
        this.index = pos;
        this.json = obj;
    }

    /**
     * Parameter order (activity, JSONObject, int, String) selects kind 2, openDeviceMapNow, which
     * the default branch also handles.
     */
    public IndexedJsonTask(MainActivity activity, JSONObject obj, int nextIndex, String text) {
        this.kind = 2;
        this.activity = activity;
        this.json = obj;
        this.index = nextIndex;
        this.text = text;
    }

    /**
     * Parameter order (int, JSONObject, String, activity) selects kind 1, pairingStepCheck.
     */
    public IndexedJsonTask(int index, JSONObject json, String text, MainActivity activity) {
        this.kind = 1;
        this.index = index;
        this.json = json;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.parentDeviceRowAction(this.index, this.json, this.text, this.activity);
                return;
            case 1:
                MainActivity.pairingStepCheck(this.index, this.json, this.text, this.activity);
                return;
            default:
                MainActivity.openDeviceMapNow(this.index, this.json, this.text, this.activity);
                return;
        }
    }
}

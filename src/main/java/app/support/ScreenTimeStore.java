/*
 * Tracks daily screen time in a single cached UsageTracker, persisted to private shared
 * preferences. The counting methods resolve the current day, roll the tracker forward through
 * update and save it. buildLimitStatus turns the stored and running time into used minutes plus a
 * weekday or weekend limit read from a policy JSON. Time comes from a server anchor advanced by
 * elapsed realtime when one exists, otherwise from the device clock. It also creates an AES-GCM
 * key in the Android keystore and encrypts text as a prefixed Base64 string. The counting methods
 * and the key lookup lock the class, as every instance shares the cached state and the one key.
 */
package app.support;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

import pl.minelio.popporn.PopPornVpnService;

public final class ScreenTimeStore {

    public static final ScreenTimeStore INSTANCE = new ScreenTimeStore();
    public static final ScreenTimeStore second = new ScreenTimeStore();
    public static final ScreenTimeStore UNINITIALIZED = new ScreenTimeStore();

    /**
     * Filled by the first loadState call and reused afterwards, so every instance and method edits
     * the same object.
     */
    public static UsageTracker cachedState;

    /**
     * The cipher creates a fresh random IV on every call; the IV is put in front of the ciphertext
     * so it can be split off again later.
     */
    public static String encrypt(
            String text,
            SecretKey key
    ) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        final byte[] iv = cipher.getIV();
        final byte[] encrypted =
                cipher.doFinal(
                        text.getBytes(
                                java.nio.charset.StandardCharsets.UTF_8
                        )
                );

        // IV followed by the ciphertext
        final byte[] payload = new byte[iv.length + encrypted.length];

        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);

        // The IV-plus-ciphertext bytes are Base64-encoded without padding and tagged with a prefix
        // that marks the format.
        return "enc:v1:" +
                Base64.getEncoder()
                        .withoutPadding()
                        .encodeToString(payload);
    }

    /**
     * Maps an age to a group: null gives KID, up to 7 gives LITTLE, 8 to 10 gives KID and 11 or
     * more gives TEEN. For example, 7 gives LITTLE and 11 gives TEEN.
     */
    public static AgeGroup ageGroupOf(Integer age) {
        if (age == null)
            return AgeGroup.KID;

        if (age <= 7)
            return AgeGroup.LITTLE;

        return age >= 11 ? AgeGroup.TEEN : AgeGroup.KID;
    }

    /**
     * Preferences are read only while nothing is cached. Later calls return the cached tracker
     * even if the stored values have changed.
     */
    public static UsageTracker loadState(Context context) {
        UsageTracker state = cachedState;
        if (state == null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "popporn_screen_time",
                    Context.MODE_PRIVATE
            );

            String day = prefs.getString("day", "");
            long baseMs = prefs.getLong("counted_ms", 0L);
            int remoteTotalMinutes = prefs.getInt("server_minutes", 0);
            boolean hasServerTime = prefs.getBoolean("day_trusted", false);

            state = new UsageTracker();

            // Absent keys give an empty day, 0 ms, 0 server minutes and an untrusted day.
            state.day = day != null ? day : "";
            state.totalMillis = baseMs;
            state.serverMinutes = remoteTotalMinutes;
            state.dayTrusted = hasServerTime;

            cachedState = state;
        }

        return state;
    }

    /**
     * apply writes asynchronously, so the in-memory cache holds the latest state before the write
     * lands on disk.
     */
    public static void saveState(
            Context context,
            UsageTracker state
    ) {

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "popporn_screen_time",
                        Context.MODE_PRIVATE
                );

        prefs.edit()
                .putString("day", state.day)
                .putLong("counted_ms", state.totalMillis)
                .putInt("server_minutes", state.serverMinutes)
                .putBoolean("day_trusted", state.dayTrusted)
                .apply();
    }

    /**
     * The zone comes from the cached time zone, then the stored schedule zone, then the device
     * default.
     */
    public static Calendar currentCalendar(Context context) {
        TimeZone zone = AppUtils.cachedTimeZone;

        if (zone == null) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "popporn_secure_prefs",
                            Context.MODE_PRIVATE
                    );

            String zoneId =
                    prefs.getString(
                            "schedule_zone",
                            null
                    );

            zone = zoneId != null
                    ? TimeZone.getTimeZone(zoneId)
                    : null;

            if (zone == null) {
                zone = TimeZone.getDefault();
            }
        }

        Calendar calendar = Calendar.getInstance(zone);
        long nowElapsed = SystemClock.elapsedRealtime();
        long nowWall = System.currentTimeMillis();

        TimeAnchor anchor = AppUtils.serverTimeAnchor;

        // Prefer server time advanced by elapsed realtime over the device clock
        calendar.setTimeInMillis(
                anchor != null
                        ? anchor.serverMillis + (nowElapsed - anchor.elapsedAtSync)
                        : nowWall
        );
        return calendar;
    }

    /**
     * Folds the time elapsed since the last call into the tracker for the current day and persists
     * it.
     */
    public void recordScreenTime(
            PopPornVpnService service
    ) {
        synchronized (ScreenTimeStore.class) {

            UsageTracker state =
                    loadState(service);

            long nowElapsed =
                    SystemClock.elapsedRealtime();
            Calendar calendar = currentCalendar(service);
            // The year-month-day string is zero-padded and Calendar.MONTH is zero-based, hence + 1.
            // Zero-padding makes string order match date order, which buildLimitStatus relies on.
            String day =
                    String.format(
                            "%04d-%02d-%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );

            state.update(
                    nowElapsed,
                    day,
                    AppUtils.serverTimeAnchor != null
            );

            saveState(
                    service,
                    state
            );
        }
    }

    /**
     * Reuses the AES key stored under its alias or generates a 256-bit GCM key without padding.
     * Any exception returns null, so callers must handle a null key.
     */
    public SecretKey getOrCreateKey() {
        synchronized (ScreenTimeStore.class) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                KeyStore.Entry entry = keyStore.getEntry("popporn_prefs_aes_v1", null);
                KeyStore.SecretKeyEntry secretEntry;

                if (entry instanceof KeyStore.SecretKeyEntry skEntry) {
                    secretEntry = skEntry;
                } else {
                    secretEntry = null;
                }

                SecretKey key = null;
                if (secretEntry != null) {
                    key = secretEntry.getSecretKey();
                }

                if (key != null) {
                    return key;
                }

                KeyGenerator generator =
                        KeyGenerator.getInstance(
                                KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore"
                        );

                KeyGenParameterSpec spec =
                        new KeyGenParameterSpec.Builder(
                                "popporn_prefs_aes_v1",
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT
                        )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setKeySize(256)
                                .build();

                generator.init(spec);
                return generator.generateKey();
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Merges the server's minute count for a day into the tracker, and only when the conditions
     * below hold.
     */
    public void recordServerMinutes(
            PopPornVpnService service,
            int usedMinutes,
            String day
    ) {
        synchronized (ScreenTimeStore.class) {

            UsageTracker state =
                    loadState(service);

            Calendar calendar = currentCalendar(service);

            boolean hasServerTime =
                    AppUtils.serverTimeAnchor != null;

            // Server minutes are only taken over with a known server time in the Warsaw offset
            if (!hasServerTime ||
                    (calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) !=
                            TimeZone.getTimeZone("Europe/Warsaw").getOffset(calendar.getTimeInMillis()))) {
                return;
            }

            String today =
                    String.format(
                            "%04d-%02d-%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );

            // Reports for any other day, including yesterday's, are dropped.
            if (!today.equals(day))
                return;

            state.update(
                    SystemClock.elapsedRealtime(),
                    today,
                    hasServerTime
            );

            // Math.max keeps the count from dropping: a stored 40 with a server value of 35 stays 40.
            if (today.equals(state.day)) {
                state.serverMinutes =
                        Math.max(state.serverMinutes, usedMinutes);
            }

            saveState(service, state);
        }
    }

    /**
     * Adds the running interval through update, then clears the start time so no time accrues
     * until startCounting runs again.
     */
    public void pauseCounting(
            Context context
    ) {
        synchronized (ScreenTimeStore.class) {

            UsageTracker state =
                    loadState(context);

            long nowElapsed =
                    SystemClock.elapsedRealtime();
            Calendar calendar = currentCalendar(context);
            String day =
                    String.format(
                            "%04d-%02d-%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );

            state.update(
                    nowElapsed,
                    day,
                    AppUtils.serverTimeAnchor != null
            );

            state.runningSince = null;

            saveState(
                    context,
                    state
            );
        }
    }

    /**
     * Sets a start time only when none is set, so a repeated start does not throw away time
     * already running.
     */
    public void startCounting(
            Context context
    ) {
        synchronized (ScreenTimeStore.class) {

            UsageTracker state =
                    loadState(context);

            long nowElapsed =
                    SystemClock.elapsedRealtime();
            Calendar calendar = currentCalendar(context);
            String day =
                    String.format(
                            "%04d-%02d-%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );

            state.update(
                    nowElapsed,
                    day,
                    AppUtils.serverTimeAnchor != null
            );

            if (state.runningSince == null) {
                state.runningSince = nowElapsed;
            }

            saveState(
                    context,
                    state
            );
        }
    }

    /**
     * Reads the tracker without changing or saving it, so it can be called at any point.
     */
    public TodayUsage buildLimitStatus(
            ContextWrapper context,
            JSONObject policy
    ) {
        synchronized (ScreenTimeStore.class) {
            Calendar calendar = currentCalendar(context);
            String day =
                    String.format(
                            "%04d-%02d-%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );

            int usedMinutes;

            UsageTracker state =
                    loadState(context);

            long nowElapsed =
                    SystemClock.elapsedRealtime();

            boolean hasServerTime =
                    AppUtils.serverTimeAnchor != null;

            // With server time and a trusted stored day, a stored day earlier than today means no
            // usage has been recorded for today yet, so it reports 0.
            if (hasServerTime &&
                    state.dayTrusted &&
                    day.compareTo(state.day) > 0
            ) {
                usedMinutes = 0;
            } else {
                long baseMs = state.totalMillis;

                Long runningSince =
                        state.runningSince;

                // A start time later than now is clamped to a delta of 0.
                long delta = runningSince != null
                        ? Math.max(0, nowElapsed - runningSince)
                        : 0;

                // 1,500,000 ms stored plus 300,000 ms running gives 30 minutes. A server count of 35
                // raises this to 35, and the result never exceeds 1440.
                usedMinutes =
                        Math.min(
                                1440, // 24h * 60m
                                Math.max(
                                        (int) ((baseMs + delta) / 60000),
                                        state.serverMinutes
                                )
                        );
            }

            Integer maxMinutes = null;

            if (policy != null) {
                JSONObject limits = policy.optJSONObject("limits");
                if (limits != null) {
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                    boolean isWeekend =
                            dayOfWeek == Calendar.SATURDAY ||
                                    dayOfWeek == Calendar.SUNDAY;

                    // On Saturday or Sunday a weekend limit is used when one is present and not null,
                    // otherwise the daily limit is used.
                    String limitKey =
                            isWeekend && !limits.isNull("weekendMinutes")
                                    ? "weekendMinutes"
                                    : "dailyMinutes";

                    if (!limits.isNull(limitKey)) {
                        int value = limits.optInt(limitKey);
                        // A value of 0 or less, or a value that is not a number (which optInt reads as
                        // 0), leaves the maximum null.
                        if (value > 0) maxMinutes = value;
                    }
                }
            }

            return new TodayUsage(usedMinutes, maxMinutes, day);
        }
    }
}

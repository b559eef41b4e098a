/*
 * Keeps the Firebase Cloud Messaging registration token in private shared preferences, together
 * with its last update time and a flag saying whether it has been synced. refresh fetches the
 * token asynchronously and passes it to save. save clears the flag only when the token differs
 * from the stored one. needsSync reports a stored token whose flag is unset, and markSynced and
 * markUnsynced set the flag directly.
 */
package net.zenrinor.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

final class PushTokenStore {
    private static final String PREFS = "wifiku_push";
    private static final String TOKEN = "fcm_token";
    private static final String UPDATED_AT = "fcm_token_updated_at";
    private static final String SYNCED = "fcm_token_synced";

    private PushTokenStore() {
    }

    static void refresh(Context context) {
        // The listener runs later, so it captures the application context rather than the caller's
        // context.
        Context app = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> save(app, token));
    }

    static void save(Context context, String rawToken) {
        // A null, empty or whitespace-only token returns early, which leaves the stored token and
        // flag untouched.
        String token = rawToken == null ? "" : rawToken.trim();
        if (token.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // On the first save the stored value defaults to "", so any real token counts as changed.
        boolean changed = !token.equals(prefs.getString(TOKEN, ""));
        SharedPreferences.Editor editor = prefs.edit()
            .putString(TOKEN, token)
            .putLong(UPDATED_AT, System.currentTimeMillis());
        // For an unchanged token, only the timestamp is rewritten and the existing synced flag is
        // kept.
        if (changed) {
            editor.putBoolean(SYNCED, false);
        }
        editor.apply();
    }

    static String current(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "");
    }

    static boolean needsSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing flag reads as false, so a new token needs sync until markSynced runs.
        return !prefs.getString(TOKEN, "").isEmpty() && !prefs.getBoolean(SYNCED, false);
    }

    static void markSynced(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(SYNCED, true)
            .apply();
    }

    static void markUnsynced(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(SYNCED, false)
            .apply();
    }
}

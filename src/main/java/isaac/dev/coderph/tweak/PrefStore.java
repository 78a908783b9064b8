/*
 * Wraps the app's default SharedPreferences around one string key, which MainActivity uses as
 * "CustomNetwork" to hold the JSON array of tweaks. load and save read and replace that whole
 * string. isEnabled reads a boolean under any other name, and showMessage only displays text.
 */
package isaac.dev.coderph.tweak;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * One text value kept under key in the app's default SharedPreferences.
 */
public class PrefStore {
    private final Context context;
    private final SharedPreferences prefs;
    private final String key;

    public PrefStore(Context context, String key) {
        this.context = context;
        // The default preferences file is the one the tests seed and read directly, so both see
        // the same values.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
    }

    /**
     * The stored text, or an empty JSON array when nothing is stored yet, so the first tweak can
     * be added.
     */
    public String load() {
        return prefs.getString(key, "[]");
    }

    void save(String text) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already returns the new text.
        prefs.edit().putString(key, text).apply();
    }

    /**
     * The boolean preference of that name, false when unset.
     */
    boolean isEnabled(String name) {
        // Looks up name itself, not the store's key; the tests set "1" to true so that a save
        // shows the array instead of storing it.
        return prefs.getBoolean(name, false);
    }

    /**
     * Shows text in a dialog and stores nothing.
     */
    void showMessage(String text) {
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }
}

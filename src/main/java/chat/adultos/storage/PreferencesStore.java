/*
 * Writes single booleans or strings into the app's default shared preferences, the same store
 * SessionStore reads from. apply() returns at once and saves in the background.
 */
package chat.adultos.storage;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesStore {

    public void save(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public void save(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}

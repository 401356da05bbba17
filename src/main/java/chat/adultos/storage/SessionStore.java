/*
 * Reads the saved session (logged-in flag, nick and password) from the default shared preferences.
 * Keys come from string resources, and every call reads the store again instead of caching.
 */
package chat.adultos.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import chat.adultos.R;

public class SessionStore {

    private final Context context;

    public SessionStore(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With no saved value, the user counts as logged out and the nick and password read as "".
     */
    public boolean isLoggedIn() {
        return preferences().getBoolean(context.getString(R.string.key_auth), false);
    }

    public String getNick() {
        return preferences().getString(context.getString(R.string.key_my_nick), "");
    }

    public String getPassword() {
        return preferences().getString(context.getString(R.string.key_my_pass), "");
    }
}

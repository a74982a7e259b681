package com.appyet.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * User settings, kept in the default shared preferences.
 */
public class Settings {
    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    /** 1: search from the menu item; 2: the search bar below the toolbar as well. */
    public int getSearchBarMode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("search_bar_mode", 1);
    }
}

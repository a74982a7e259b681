/*
 * Reads the dark_theme preference on every call (false when unset) and derives the action bar
 * colour from it, building a new ThemeStyle each time, so a changed preference shows in the next
 * style asked for.
 */
package com.appyet.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The light or dark theme, kept in the default shared preferences.
 */
public class ThemeManager {
    public static class ThemeStyle {
        /** "#RRGGBB" */
        public String ActionBarBgColor;
    }

    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
    }

    public ThemeStyle getThemeStyle() {
        ThemeStyle style = new ThemeStyle();
        style.ActionBarBgColor = isDarkTheme() ? "#212121" : "#FFFFFF";
        return style;
    }
}

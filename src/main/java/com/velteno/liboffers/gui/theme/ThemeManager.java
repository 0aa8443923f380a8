package com.velteno.liboffers.gui.theme;

/**
 * Holds the active theme.
 */
public class ThemeManager {

    private static ThemeManager instance;

    private Theme activeTheme;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void setTheme(String themeName) {
        activeTheme = new Theme(themeName);
    }

    /**
     * @return the theme set last, or null when none is
     */
    public Theme activeTheme() {
        return activeTheme;
    }
}

/*
 * Stand-in for the maker's Swing i18n library (not to be had): one instance holds the string
 * bundle res/strings for the current locale and tells its listeners when the locale changes.
 */
package com.watchdata.java.swing.i18n.tool;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class ResourceManager {
    private static final ResourceManager instance = new ResourceManager();

    private ResourceBundle bundle = ResourceBundle.getBundle("res.strings");
    private final Vector<LanguageChangeListener> listeners = new Vector<LanguageChangeListener>();

    public static ResourceManager getInstance() {
        return instance;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public void addListener(LanguageChangeListener l) {
        listeners.add(l);
    }

    public void changeLang(Locale locale) {
        bundle = ResourceBundle.getBundle("res.strings", locale);
        for (LanguageChangeListener l : new Vector<LanguageChangeListener>(listeners)) {
            l.updateResource();
        }
    }
}

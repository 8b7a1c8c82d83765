/*
 * Stand-in for the maker's Swing i18n library (not to be had): a window that shows texts from the
 * string bundle is told to set them again when the language changes.
 */
package com.watchdata.java.swing.i18n.tool;

public interface LanguageChangeListener {
    void updateResource();
}

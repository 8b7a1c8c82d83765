/*
 * Supplies menu and dialog texts by looking up each key in the resource manager's string bundle on
 * every call. Each text therefore follows the language in force when it is asked for. Every getter
 * is a one-line lookup through get.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

/**
 * Texts for menus and dialog labels, read from the string bundle of the current language.
 */
public class SystemLocale {
	private static String get(String key) {
		return ResourceManager.getInstance().getString(key);
	}

	public static String getMenuModule() {
		return get("menu.module");
	}

	public static String getMenuImportCert() {
		return get("menu.import");
	}

	/**
	 * The menu texts for initialising a token and for the two logins reuse the keys of the dialog
	 * titles.
	 */
	public static String getMenuInitToken() {
		return get("title.inittoken");
	}

	public static String getMenuSOLogin() {
		return get("title.loginso");
	}

	public static String getMenuUserLogin() {
		return get("title.loginusr");
	}

	public static String getDlgInputPin() {
		return get("label.inputpin");
	}

	public static String getDlgPinLength() {
		return get("label.pinlength");
	}

	public static String getDlgPinRange() {
		return get("label.pinrange");
	}

	public static String getDlgSOPin() {
		return get("label.sopin");
	}

	public static String getDlgUserPin() {
		return get("label.userpin");
	}

	public static String getDlgOldPin() {
		return get("label.oldpin");
	}

	public static String getDlgNewPin() {
		return get("label.newpin");
	}

	public static String getDlgConfirmPin() {
		return get("label.confirmusrpin");
	}

	/**
	 * getDlgUserNewPin shares label.newpin with getDlgNewPin, and getDlgUserConfirmPin shares
	 * label.confirmusrpin with getDlgConfirmPin, so editing either bundle entry changes both
	 * texts.
	 */
	public static String getDlgUserNewPin() {
		return get("label.newpin");
	}

	public static String getDlgUserConfirmPin() {
		return get("label.confirmusrpin");
	}

	public static String getDlgLabel() {
		return get("label.inputlabel");
	}
}

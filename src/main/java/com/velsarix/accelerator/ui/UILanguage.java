/*
 * Lists the supported UI languages, each tied to a locale used to load the "translation" resource
 * bundle and to a display name returned by toString.
 */
package com.velsarix.accelerator.ui;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Available UI languages
 */
public enum UILanguage {
	/**
	 * English
	 */
	EN(new Locale("en"), "English"),
	/**
	 * Portuguese
	 */
	PT(new Locale("pt"), "Portuguese");

	private final Locale locale;
	private final String displayName;

	private UILanguage(Locale locale, String displayName) {
		this.locale = locale;
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}

	public ResourceBundle getTranslation() {
		return ResourceBundle.getBundle("translation", locale);
	}

	/**
	 * Load UI Language from settings
	 */
	public static UILanguage fromSettings(final String value, final UILanguage defaultLanguage) {
		// Matching ignores case: "pt" gives PT, while an unknown name such as "de" or a null value
		// falls back to defaultLanguage.
		try {
			return UILanguage.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException | NullPointerException e) {
			return defaultLanguage;
		}
	}
}

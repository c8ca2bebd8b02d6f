package com.velsarix.accelerator.ui;

/**
 * Interface used to communicate with listeners and inform them about changes in
 * applications settings
 */
public interface SettingsListener {

	/**
	 * Called after settings change; it carries no details, so listeners must re-read whatever they
	 * need.
	 */
	public void settingsChanged();

}

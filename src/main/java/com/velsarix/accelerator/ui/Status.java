package com.velsarix.accelerator.ui;

/**
 * Application status
 */
public enum Status {
	/**
	 * Application is starting up
	 */
	INITIALIZING,
	/**
	 * Application is up and running
	 */
	READY,
	/**
	 * Application is trying to establish connection
	 */
	CONNECTING,
	/**
	 * Application is updating
	 */
	UPDATE,
	/**
	 * Application is offline
	 */
	OFFLINE,
	/**
	 * Application needs to be reinstalled
	 */
	REINSTALL;
}

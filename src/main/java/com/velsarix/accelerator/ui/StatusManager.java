package com.velsarix.accelerator.ui;

/**
 * Interface through which Status is displayed on connected UI components
 */
public interface StatusManager {

	/**
	 * Add to the total number of studies to fetch
	 */
	public void initializeProgress(int numStudies);

	/**
	 * Mark one study as completed
	 */
	public void updateProgressStudyCompleted();

	/**
	 * Display message to the user
	 */
	public void showMessage(String message, boolean important);

	/**
	 * Display status to the user
	 */
	public void showStatus(Status status, boolean important);

}

/*
 * Puts an icon with a popup menu in the system tray and implements StatusManager by turning status
 * and progress calls into a menu label, a tooltip and, if enabled in Settings, desktop
 * notifications. Progress calls add to a shared study total and completed count under this
 * object's lock. The first batch starts a java.util.Timer that cycles ten progress icons every 500
 * ms. Finishing the last study resets the counts, cancels the timer and restores the idle icon.
 * When the tray is unsupported, trayIcon stays null and every status and progress call returns at
 * once.
 */
package com.velsarix.accelerator.ui;

import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.Updater;
import com.velsarix.accelerator.cache.CacheWorker;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * System tray icon and its popup menu
 */
public final class SystemTrayUI implements ActionListener, StatusManager, ItemListener {
	private JMenuItem statusItem;
	private JCheckBoxMenuItem fullscreenAction;
	private Timer progressTimer;
	private TrayIcon trayIcon;
	/**
	 * Must be declared before translation, whose initializer reads the UI language from it.
	 */
	private final Settings settings = new Settings();
	private final ResourceBundle translation = settings.getUILanguage().getTranslation();
	/**
	 * Next animation frame, 0 to 9, read and advanced by the timer thread under this object's
	 * lock.
	 */
	private int progressIconIndex;
	/**
	 * Running total of studies announced across initializeProgress calls, reset to zero once the
	 * completed count reaches it.
	 */
	private int progressNumStudies;
	private int progressNumStudiesCompleted;
	/**
	 * Width the tray reports for its icons, used to scale every icon under Windows; it is set in
	 * createUI before the first getIcon call.
	 */
	private int trayIconWidth;
	/**
	 * Set when a release opens the popup, so the following release is swallowed instead of
	 * reopening it.
	 */
	private boolean trayPopupMenuViewed;

	public static final String ACTION_EXIT = "ACTION_EXIT";
	public static final String ACTION_LOGS = "ACTION_LOGS";
	public static final String ACTION_SETTINGS = "ACTION_SETTINGS";
	public static final String ACTION_FULLSCREEN = "ACTION_FULLSCREEN";

	public SystemTrayUI() {
		createUI();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		// Commands without a case are ignored, such as ACTION_FULLSCREEN, whose checkbox reports
		// through itemStateChanged instead.
		switch (command) {
		case ACTION_EXIT:
			quitApplication();
			break;
		case ACTION_LOGS:
			openLogFile();
			break;
		case ACTION_SETTINGS:
			openSettings();
			break;
		}
	}

	@Override
	public synchronized void initializeProgress(final int numStudies) {
		if (numStudies <= 0 || trayIcon == null) {
			return;
		}

		// Totals add up, so a second batch arriving mid-run extends the count: 3 then 2 gives 5.
		// The message uses the singular key only when the total is exactly 1.
		this.progressNumStudies += numStudies;

		showMessage(MessageFormat.format(translation.getString(progressNumStudies == 1 ? "fetchingStudy" : "fetchingStudies"), progressNumStudies), true);

		// A timer already running from an earlier batch keeps animating, so only the first batch
		// starts one.
		if (progressTimer == null) {
			startTimer();
		}
	}

	@Override
	public void showMessage(final String message, final boolean important) {
		if (trayIcon == null) {
			return;
		}
		// The label, tooltip and notification are updated on the event dispatch thread, so callers
		// on any thread may post messages.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Update menu status label
				statusItem.setLabel(MessageFormat.format("{0}: {1}", translation.getString("status"), message));

				trayIcon.setToolTip(message);
				if (settings.isPreferenceNotifications()) {
					displayNotification(message, important);
				}
			}
		});
	}

	@Override
	public void showStatus(final Status status, final boolean important) {
		showMessage(translation.getString("status_" + status.name()), important);
	}

	@Override
	public synchronized void updateProgressStudyCompleted() {
		if (trayIcon == null) {
			return;
		}
		progressNumStudiesCompleted++;
		// Example: with 3 studies, the third call gives 3 >= 3, so its message is marked important
		// and both counters go back to zero.
		boolean complete = progressNumStudiesCompleted >= progressNumStudies;

		showMessage(MessageFormat.format(translation.getString("completedOf"), progressNumStudiesCompleted, progressNumStudies), complete);

		if (complete) {
			progressNumStudies = 0;
			progressNumStudiesCompleted = 0;
			stopTimer();
		}
	}

	private void createUI() {

		// Returning here leaves trayIcon null and registers no shutdown hook.
		if (!SystemTray.isSupported()) {
			AppLogger.warn("System tray is not supported!");
			return;
		}
		SystemTray systemTray = SystemTray.getSystemTray();
		Image image = Toolkit.getDefaultToolkit().getImage(
				PersonalAccelerator.class.getResource(getIconName(-1)));

		// ------ SYSTEM TRAY MENU

		final JPopupMenu trayPopupMenu = new JPopupMenu();

		// This placeholder label is replaced by the showStatus call at the end of this method.
		statusItem = new JMenuItem(ACTION_EXIT);
		statusItem.setEnabled(false);
		trayPopupMenu.add(statusItem);

		JMenu optionsMenu = new JMenu(translation.getString("options"));

		// Version information
		Properties properties = new Properties();
		// An unreadable resource is logged and leaves the properties empty, so the version line
		// shows null version and build values.
		try (InputStream in = PersonalAccelerator.class.getResourceAsStream("build.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
		JMenuItem aboutItem = new JMenuItem(MessageFormat.format(translation.getString("versionInfo"), properties.getProperty("version"), properties.getProperty("buildnumber")));
		aboutItem.setEnabled(false);
		optionsMenu.add(aboutItem);

		optionsMenu.addSeparator();

		// Full screen toggle

		fullscreenAction = new JCheckBoxMenuItem(translation.getString("fullscreen"), settings.isSupportFullscreen());
		fullscreenAction.addItemListener(this);
		fullscreenAction.setActionCommand(ACTION_FULLSCREEN);
		optionsMenu.add(fullscreenAction);

		optionsMenu.addSeparator();

		// Show logs
		JMenuItem logsAction = new JMenuItem(translation.getString("showLogs"));
		logsAction.addActionListener(this);
		logsAction.setActionCommand(ACTION_LOGS);
		optionsMenu.add(logsAction);

		// Settings
		JMenuItem settingsAction = new JMenuItem(translation.getString("settings"));
		settingsAction.addActionListener(this);
		settingsAction.setActionCommand(ACTION_SETTINGS);
		optionsMenu.add(settingsAction);

		trayPopupMenu.add(optionsMenu);

		// Exit application
		JMenuItem exitAction = new JMenuItem(translation.getString("quit"));
		exitAction.addActionListener(this);
		exitAction.setActionCommand(ACTION_EXIT);
		trayPopupMenu.add(exitAction);

		// Measured from a throwaway TrayIcon before the real one is built, because getIcon scales
		// to this width under Windows.
		trayIconWidth = new TrayIcon(image).getSize().width;
		trayIcon = new TrayIcon(getIcon(-1), translation.getString("accelerator"));
		trayIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				// Each release after the popup was opened only clears the flag, so releases
				// alternate between opening the menu and being ignored.
				if (trayPopupMenuViewed) {
					trayPopupMenuViewed = false;
					return;
				}

				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
				case MouseEvent.BUTTON3: {
					trayPopupMenu.setLocation(e.getX(), e.getY());

					// The popup acts as its own invoker because a TrayIcon is not a Swing
					// component.
					trayPopupMenu.setInvoker(trayPopupMenu);
					trayPopupMenu.setVisible(true);
					trayPopupMenuViewed = true;
					break;
				}
				}
			}
		});

		if (Platform.MAC) {
			trayIcon.setImageAutoSize(true);
		}

		try {
			// If adding fails, the error is logged but trayIcon stays set, so later calls still
			// update it.
			systemTray.add(trayIcon);
		} catch (AWTException awtException) {
			AppLogger.error(awtException);
		}

		showStatus(Status.INITIALIZING, false);

		try {
			// Installs the handler on the event dispatch thread itself. invokeAndWait throws an
			// Error if the constructor is already running on that thread.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					// Log uncaught exceptions in the AWT thread
					Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread t, Throwable e) {
							AppLogger.error(e);
						}
					});
				}
			});
		} catch (InvocationTargetException | InterruptedException ex) {
			AppLogger.error(ex);
		}

		// Cache cleanup or the updater runs on JVM exit, including the System.exit in
		// quitApplication.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				doShutdown();
			}
		});
	}

	private void displayNotification(final String message, final boolean important) {
		if (Platform.MAC) {
			// On macOS only important messages become notifications, sent through osascript. Other
			// platforms show every message as a tray balloon.
			if (important) {
				try {
					ProcessBuilder builder = new ProcessBuilder("osascript", "-e", "display notification \"" + escapeAppleScript(message) + "\" with title \"" + escapeAppleScript(translation.getString("accelerator")) + "\"");
					builder.inheritIO().start();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		} else {
			trayIcon.displayMessage(translation.getString("accelerator"), message, TrayIcon.MessageType.INFO);
		}
	}

	/**
	 * Escape text for use inside an AppleScript string literal
	 */
	private static String escapeAppleScript(String text) {
		// Backslashes are doubled before quotes are escaped, so the added escape characters are
		// not doubled again: a"b\c becomes a\"b\\c. A null text becomes the string "null".
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private Image getIcon(int index) {
		String name = getIconName(index);
		Image image = Toolkit.getDefaultToolkit().getImage(PersonalAccelerator.class.getResource(name));

		// Scale the icon to the tray icon width under Windows
		if (Platform.WINDOWS) {
			// A height of -1 keeps the aspect ratio while matching the tray width.
			image = image.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH);
		}

		return image;
	}

	private String getIconName(int index) {
		// Index -1 selects the idle icon, icon.png or icon_win.png. Any other index names a frame:
		// 4 gives icon_progress4.png, or icon_win_progress4.png under Windows.
		if (index == -1) {
			return "icon" + (Platform.WINDOWS ? "_win" : "") + ".png";
		}

		return "icon_" + (Platform.WINDOWS ? "win_" : "") + "progress" + index + ".png";
	}

	/**
	 * Show log file
	 */
	private void openLogFile() {
		try {
			Desktop.getDesktop().open(new File(Platform.getLogDir(), "com.ambrahealth.accelerator.log"));
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
	}

	/**
	 * Open settings
	 */
	private void openSettings() {
		new SettingsUI(null);
	}

	/**
	 * Quit application
	 */
	private void quitApplication() {
		AppLogger.info("Quitting application.");
		System.exit(0);
	}

	/**
	 * Shutdown logic
	 */
	private void doShutdown() {
		// Either the updater alone runs, or a CacheWorker given a new Updater trims the cache to
		// the preferred size limit.
		if (settings.isDisableCacheLimits()) {
			Updater.tryUpdater();
		} else {
			// Clean up
			CacheWorker imageCacheWorker = new CacheWorker(-1, settings.getPreferenceSizeLimit(), new Updater());
			imageCacheWorker.run();
		}
	}

	private void fullscreenChanged() {
		if (fullscreenAction.getState()) {
			AppLogger.info("Fullscreen on");
			settings.setSupportsFullscreen(true);
		} else {
			AppLogger.info("Fullscreen off");
			settings.setSupportsFullscreen(false);
		}
	}

	/**
	 * Start progress animation thread
	 */
	private void startTimer() {
		try {
			// Waits for the event dispatch thread to create the timer, so progressTimer is set
			// before initializeProgress releases the lock and a later call checks it again.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					progressTimer = new Timer();
					progressTimer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							// the progress calls hold this lock while they stop the timer
							synchronized (SystemTrayUI.this) {
								// A tick that fires after stopTimer cleared the field does
								// nothing, so it cannot put a progress frame back over the idle
								// icon.
								if (progressTimer == null) {
									return;
								}
								Image image = getIcon(progressIconIndex);
								trayIcon.setImage(image);

								progressIconIndex++;
								// Wraps the frame back to 0 after 9.
								progressIconIndex = progressIconIndex % 10;
							}
						}
					}, 0, 500);
				}
			});
		} catch (InvocationTargetException | InterruptedException ex) {
			AppLogger.warn(ex);
		}
	}

	/**
	 * Stop progress animation thread
	 */
	private void stopTimer() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					if (progressTimer != null) {
						progressTimer.cancel();
						progressTimer = null;
					}
					Image image = getIcon(-1);
					trayIcon.setImage(image);
					// Resetting the frame makes the next batch start its animation from frame 0.
					progressIconIndex = 0;
				}
			});
		} catch (InvocationTargetException | InterruptedException ex) {
			AppLogger.warn(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only the fullscreen checkbox registers this listener, so every item event is its toggle,
		// and the new state is saved to settings.
		fullscreenChanged();
	}
}

/*
 * Builds and shows a Swing window that edits the application's stored settings and its per-profile
 * accelerator details, filling every control from a fresh Settings instance when it is
 * constructed. Buttons, check boxes and the profile combo box all report to the one
 * actionPerformed dispatcher through command strings, while the thread slider reports through
 * stateChanged. The four profile text fields show the profile held in currentProfile, and
 * updateSelectedProfile copies edits back into it before switching to another profile. Save copies
 * every control into Settings, closes the window and then tells the listener; Cancel closes the
 * window and, when a listener was given, ends the process.
 */
package com.velsarix.accelerator.ui;

import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.server.BrandManager;
import com.velsarix.accelerator.utils.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own ActionListener and ChangeListener, so every control is wired to this one object
 * and the controls are told apart only by their action command.
 */
public class SettingsUI extends JFrame implements ActionListener, ChangeListener {

	private JCheckBox clearOnStartBox;
	private JCheckBox disableCacheLimitsBox;
	private JCheckBox notificationsBox;
	private JCheckBox recentFirstBox;
	private JCheckBox keyImageSupportBox;
	private JCheckBox multiFrameTarBox;
	
	/**
	 * Holds every profile being edited; the items in this box, not the ones first read from
	 * Settings, are what doSave writes back.
	 */
	private JComboBox<Profile> profileBox;
	private JSlider processSlider;
	/**
	 * Holds the thread count that doSave actually stores; it can contain a value above the
	 * slider's range, which doSave clamps to MAX_THREADS.
	 */
	private JTextField processText;
	private JTextField acceleratorIdText;
	private JTextField acceleratorSerialText;
	private JTextField browserText;
	private JTextField cacheDirText;
	private JTextField expirationText;
	private JTextField originText;
	private JTextField brandingText;
	private JTextField titleText;
	private JTextField sizeText;
	private JComboBox<UILanguage> uiLanguageBox;
	/**
	 * Only one of this panel and the next is visible at a time; ACTION_ADMIN swaps them, and
	 * createUI starts with the admin button row shown and the profile fields hidden.
	 */
	private JPanel acceleratorSettingsPanel;
	private JPanel showAdminSettingsPanel;
	/**
	 * The profile whose values the four profile text fields are showing; it stays null until the
	 * first updateSelectedProfile call, which is why that method skips writing back on its first
	 * run.
	 */
	private Profile currentProfile;
	/**
	 * Created per window, so the values read in createUI and written in doSave all go through this
	 * one instance.
	 */
	private final Settings settings;
	private final SettingsListener listener;
	private static final long serialVersionUID = 1L;

	/**
	 * Command strings set on each control and matched in actionPerformed; a command not listed in
	 * its switch is ignored.
	 */
	public static final String ACTION_CANCEL = "ACTION_CANCEL";
	public static final String ACTION_DEFAULTS = "ACTION_DEFAULTS";
	public static final String ACTION_SAVE = "ACTION_SAVE";
	public static final String ACTION_CACHE_DIR_CHOOSER = "ACTION_CACHE_DIR_CHOOSER";
	public static final String ACTION_BROWSER_FILE_CHOOSER = "ACTION_BROWSER_FILE_CHOOSER";
	public static final String ACTION_UPDATE_UI = "ACTION_UPDATE_UI";

	public static final String ACTION_ADD_PROFILE = "ACTION_ADD_PROFILE";
	public static final String ACTION_DELETE_PROFILE = "ACTION_DELETE_PROFILE";
	public static final String ACTION_SELECTED_PROFILE = "ACTION_SELECTED_PROFILE";
	public static final String ACTION_ADMIN = "ACTION_ADMIN";

	/**
	 * Column count for most text fields; their maximum size is pinned to the resulting preferred
	 * size so BoxLayout does not stretch them.
	 */
	public static final int FIELD_SIZE = 24;

	/**
	 * Builds and shows the window at once; a null listener is allowed, in which case Save notifies
	 * nobody and Cancel only closes the window.
	 */
	public SettingsUI(SettingsListener listener) {

		this.settings = new Settings();
		this.listener = listener;
		createUI();

	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		switch(ae.getActionCommand()) {
		// Save writes the controls into settings before closing, and the listener is told only
		// after the window has been disposed.
		case ACTION_SAVE:
			doSave();
			close();
			if (listener != null) {
				listener.settingsChanged();
			}
			break;
		case ACTION_DEFAULTS:
			doDefaults();
			break;
		case ACTION_CANCEL:
			// With a listener present, Cancel exits the whole process through quitApplication;
			// without one it only closes the window.
			close();
			if (listener != null) {
				quitApplication();
			}
			break;
		case ACTION_CACHE_DIR_CHOOSER:
			// The frame is kept always on top, so it is lowered while the chooser is open to keep
			// the dialog from being hidden behind it, then raised again; a null result leaves the
			// field unchanged.
			setAlwaysOnTop(false);
			File f = Platform.openFileChooser(true, this);
			if (f != null) {
				cacheDirText.setText(f.getAbsolutePath());
			}
			setAlwaysOnTop(true);
			break;
		case ACTION_BROWSER_FILE_CHOOSER:
			setAlwaysOnTop(false);
			f = Platform.openFileChooser(false, this);
			if (f != null) {
				browserText.setText(f.getAbsolutePath());
			}
			setAlwaysOnTop(true);
			break;
		case ACTION_UPDATE_UI:
			// Sent by the four cache check boxes, though only the cache-limits box changes what
			// updateUI enables.
			updateUI();
			break;
		case ACTION_ADD_PROFILE:
			addProfile();
			break;
		case ACTION_DELETE_PROFILE:
			deleteProfile();
			break;
		case ACTION_SELECTED_PROFILE:
			updateSelectedProfile();
			break;
		case ACTION_ADMIN:
			// Flips which of the two panels is shown; pack then resizes the frame to fit the panel
			// that is now visible.
			if(showAdminSettingsPanel.isVisible()){
				showAdminSettingsPanel.setVisible(false);
				acceleratorSettingsPanel.setVisible(true);
			}
			else{
				showAdminSettingsPanel.setVisible(true);
				acceleratorSettingsPanel.setVisible(false);
			}
			
			pack();
			break;
		}

	}

	/**
	 * Appends a blank profile and selects it; the selection fires the combo box's
	 * ACTION_SELECTED_PROFILE command, so updateSelectedProfile saves the old profile's fields and
	 * loads the new one into the form.
	 */
	private void addProfile() {

		Profile profile = Profile.createBlankProfile();
		profileBox.addItem(profile);
		profileBox.setSelectedItem(profile);

	}

	/**
	 * Removes the selected profile; a null or non-Profile selection does nothing.
	 */
	private void deleteProfile() {

		Object item = profileBox.getSelectedItem();
		if (item instanceof Profile) {
			Profile profile = (Profile) item;
			profileBox.removeItem(profile);
			if (profileBox.getItemCount() == 0) {
				// At least one profile must remain, so a blank one is added when the last is
				// deleted and the form still has a profile to show.
				addProfile();
			}
			// Reloads the fields from whatever item the combo box has selected after the removal.
			updateSelectedProfile();
		}

	}

	/**
	 * Works in two steps in a fixed order: first the four fields are written into the profile they
	 * were showing, then the newly selected profile becomes currentProfile and its values fill the
	 * fields. Reversing them would copy the old profile's text onto the new one. The branding
	 * field is not part of this exchange, because it is a global setting.
	 */
	private void updateSelectedProfile() {

		// Skipped on the first call, when no profile has been shown yet.
		if (currentProfile != null) {
			currentProfile.setTitle(titleText.getText());
			currentProfile.setOriginSite(originText.getText());
			currentProfile.setAccId(acceleratorIdText.getText());
			currentProfile.setAccSerialNo(acceleratorSerialText.getText());
		}

		Object item = profileBox.getSelectedItem();
		if (item instanceof Profile) {
			currentProfile = (Profile) item;
			titleText.setText(currentProfile.getTitle());
			originText.setText(currentProfile.getOriginSite());
			acceleratorIdText.setText(currentProfile.getAccId());
			acceleratorSerialText.setText(currentProfile.getAccSerialNo());
		}

	}

	/**
	 * Hides and then disposes the frame, releasing its native resources.
	 */
	private void close() {

		setVisible(false);
		dispose();

	}
	
	/**
	 * Builds every panel from the top down and fills each control from settings; labels come from
	 * the resource bundle of the stored UI language, so a missing key makes
	 * ResourceBundle.getString throw MissingResourceException and the window is not built.
	 */
	private void createUI() {
		final UILanguage uiLanguage = settings.getUILanguage();
		final ResourceBundle translation = uiLanguage.getTranslation();
		
		JButton addProfile = new JButton(translation.getString("addProfile"));
		addProfile.addActionListener(this);
		addProfile.setActionCommand(ACTION_ADD_PROFILE);

		JButton deleteProfile = new JButton(translation.getString("deleteProfile"));
		deleteProfile.addActionListener(this);
		deleteProfile.setActionCommand(ACTION_DELETE_PROFILE);

		// Construction selects the first stored profile before the listener is attached, so that
		// profile is loaded into the fields by the explicit updateSelectedProfile call near the
		// end of this method.
		profileBox = new JComboBox<>(settings.getProfiles());
		profileBox.addActionListener(this);
		profileBox.setActionCommand(ACTION_SELECTED_PROFILE);
		// Unbounded width with the preferred height lets BoxLayout widen the box along the row
		// without making it taller.
		profileBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, profileBox.getPreferredSize().height));

		JPanel profileManagePanel = new JPanel();
		profileManagePanel.setLayout(new BoxLayout(profileManagePanel, BoxLayout.X_AXIS));
		profileManagePanel.add(Box.createHorizontalStrut(4));
		profileManagePanel.add(profileBox);
		profileManagePanel.add(Box.createHorizontalStrut(2));
		profileManagePanel.add(addProfile);
		profileManagePanel.add(Box.createHorizontalStrut(2));
		profileManagePanel.add(deleteProfile);
		profileManagePanel.add(Box.createHorizontalGlue());

		JLabel titleLabel = new JLabel(translation.getString("profileTitle"));
		titleText = new JTextField(FIELD_SIZE);
		titleText.setMaximumSize(titleText.getPreferredSize());
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
		// Leading glue pushes the label and field to the right edge, so rows whose labels differ
		// in width still line up on their fields.
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(titleLabel);
		titlePanel.add(titleText);

		JLabel originLabel = new JLabel(translation.getString("originSite"));
		originText = new JTextField(FIELD_SIZE);
		originText.setMaximumSize(originText.getPreferredSize());
		JPanel originPanel = new JPanel();
		originPanel.setLayout(new BoxLayout(originPanel, BoxLayout.X_AXIS));
		originPanel.add(Box.createHorizontalGlue());
		originPanel.add(originLabel);
		originPanel.add(originText);

		JLabel brandingLabel = new JLabel(translation.getString("brandingID"));
		// The branding field is filled from settings only here; doSave compares its text against
		// the stored ID to decide whether to report a brand change.
		String presetBrandingId = settings.getBrandingId();
		brandingText = new JTextField(presetBrandingId, FIELD_SIZE);
		brandingText.setMaximumSize(brandingText.getPreferredSize());
		JPanel brandingPanel = new JPanel();
		brandingPanel.setLayout(new BoxLayout(brandingPanel, BoxLayout.X_AXIS));
		brandingPanel.add(Box.createHorizontalGlue());
		brandingPanel.add(brandingLabel);
		brandingPanel.add(brandingText);

		JLabel acceleratorIdLabel = new JLabel(translation.getString("acceleratorID"));
		acceleratorIdText = new JTextField(FIELD_SIZE);
		acceleratorIdText.setMaximumSize(acceleratorIdText.getPreferredSize());
		JPanel acceleratorIdPanel = new JPanel();
		acceleratorIdPanel.setLayout(new BoxLayout(acceleratorIdPanel, BoxLayout.X_AXIS));
		acceleratorIdPanel.add(Box.createHorizontalGlue());
		acceleratorIdPanel.add(acceleratorIdLabel);
		acceleratorIdPanel.add(acceleratorIdText);

		JLabel acceleratorSerialLabel = new JLabel(translation.getString("acceleratorSN"));
		acceleratorSerialText = new JTextField(FIELD_SIZE);
		acceleratorSerialText.setMaximumSize(acceleratorSerialText.getPreferredSize());
		JPanel acceleratorSerialPanel = new JPanel();
		acceleratorSerialPanel.setLayout(new BoxLayout(acceleratorSerialPanel, BoxLayout.X_AXIS));
		acceleratorSerialPanel.add(Box.createHorizontalGlue());
		acceleratorSerialPanel.add(acceleratorSerialLabel);
		acceleratorSerialPanel.add(acceleratorSerialText);

		acceleratorSettingsPanel = new JPanel();
		acceleratorSettingsPanel.setLayout(new BoxLayout(acceleratorSettingsPanel, BoxLayout.Y_AXIS));

		acceleratorSettingsPanel.add(profileManagePanel);
		acceleratorSettingsPanel.add(titlePanel);
		acceleratorSettingsPanel.add(originPanel);
		acceleratorSettingsPanel.add(acceleratorIdPanel);
		acceleratorSettingsPanel.add(acceleratorSerialPanel);
		acceleratorSettingsPanel.add(brandingPanel);
		
		acceleratorSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), translation.getString("profiles")));
		
		showAdminSettingsPanel = new JPanel();
		JButton showAdminButton = new JButton(translation.getString("showAdminSetting"));
		showAdminButton.addActionListener(this);
		showAdminButton.setActionCommand(ACTION_ADMIN);
		
		showAdminSettingsPanel.setLayout(new BoxLayout(showAdminSettingsPanel, BoxLayout.X_AXIS));
		showAdminSettingsPanel.add(Box.createHorizontalGlue());
		showAdminSettingsPanel.add(showAdminButton);
		showAdminSettingsPanel.add(Box.createHorizontalGlue());
		showAdminSettingsPanel.add(new JLabel(translation.getString("pleaseContactSupport")));
		showAdminSettingsPanel.add(Box.createHorizontalGlue());

		JButton cacheDirChooser = new JButton(translation.getString("cacheLocation"));
		cacheDirChooser.addActionListener(this);
		cacheDirChooser.setActionCommand(ACTION_CACHE_DIR_CHOOSER);
		cacheDirText = new JTextField(FIELD_SIZE);
		cacheDirText.setText(String.valueOf(settings.getCustomCacheDir()));
		// Pinned to the ID field's preferred size, which matches this field's own because both use
		// FIELD_SIZE columns.
		cacheDirText.setMaximumSize(acceleratorIdText.getPreferredSize());
		cacheDirChooser.setMaximumSize(new Dimension(Integer.MAX_VALUE, cacheDirText.getPreferredSize().height));
		JPanel cacheDirPanel = new JPanel();
		cacheDirPanel.setLayout(new BoxLayout(cacheDirPanel, BoxLayout.X_AXIS));
		cacheDirPanel.add(Box.createHorizontalGlue());
		cacheDirPanel.add(cacheDirChooser);
		cacheDirPanel.add(Box.createHorizontalStrut(4));
		cacheDirPanel.add(cacheDirText);

		JLabel expirationLabel = new JLabel(translation.getString("cacheExpiration"));
		expirationText = new JTextField(FIELD_SIZE);
		expirationText.setText(String.valueOf(settings.getPreferenceExpirationDays()));
		expirationText.setMaximumSize(expirationText.getPreferredSize());
		JPanel expirationPanel = new JPanel();
		expirationPanel.setLayout(new BoxLayout(expirationPanel, BoxLayout.X_AXIS));
		expirationPanel.add(Box.createHorizontalGlue());
		expirationPanel.add(expirationLabel);
		expirationPanel.add(expirationText);

		JLabel sizeLabel = new JLabel(translation.getString("cacheSizeLimit"));
		sizeText = new JTextField(FIELD_SIZE);
		// The stored limit is shown divided by 1024 as a decimal, so 4096 becomes 4.0 and 1536
		// becomes 1.5; doSave multiplies by 1024 to reverse it.
		sizeText.setText(String.valueOf((double) settings.getPreferenceSizeLimit() / 1024));
		sizeText.setMaximumSize(sizeText.getPreferredSize());
		JPanel sizePanel = new JPanel();
		sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.X_AXIS));
		sizePanel.add(Box.createHorizontalGlue());
		sizePanel.add(sizeLabel);
		sizePanel.add(sizeText);

		JLabel clearOnStartLabel = new JLabel(translation.getString("clearCache"));
		clearOnStartBox = new JCheckBox();
		clearOnStartBox.setSelected(settings.isClearOnStart());
		JPanel clearOnStartPanel = new JPanel();
		clearOnStartPanel.setLayout(new BoxLayout(clearOnStartPanel, BoxLayout.X_AXIS));
		clearOnStartPanel.add(Box.createHorizontalGlue());
		clearOnStartPanel.add(clearOnStartLabel);
		clearOnStartPanel.add(clearOnStartBox);
		clearOnStartPanel.add(Box.createHorizontalGlue());

		JLabel disableCacheLimitsLabel = new JLabel(translation.getString("disableCacheLimits"));
		disableCacheLimitsBox = new JCheckBox();
		disableCacheLimitsBox.setSelected(settings.isDisableCacheLimits());
		// Toggling this box sends ACTION_UPDATE_UI, so the expiration and size fields are enabled
		// or disabled straight away.
		disableCacheLimitsBox.addActionListener(this);
		disableCacheLimitsBox.setActionCommand(ACTION_UPDATE_UI);
		JPanel disableCacheLimitsPanel = new JPanel();
		disableCacheLimitsPanel.setLayout(new BoxLayout(disableCacheLimitsPanel, BoxLayout.X_AXIS));
		disableCacheLimitsPanel.add(Box.createHorizontalGlue());
		disableCacheLimitsPanel.add(disableCacheLimitsLabel);
		disableCacheLimitsPanel.add(disableCacheLimitsBox);
		disableCacheLimitsPanel.add(Box.createHorizontalGlue());

		JLabel recentFirstLabel = new JLabel(translation.getString("backlogNewestToOldest"));
		recentFirstBox = new JCheckBox();
		recentFirstBox.setSelected(settings.isRecentFirst());
		recentFirstBox.addActionListener(this);
		recentFirstBox.setActionCommand(ACTION_UPDATE_UI);
		JPanel recentFirstPanel = new JPanel();
		recentFirstPanel.setLayout(new BoxLayout(recentFirstPanel, BoxLayout.X_AXIS));
		recentFirstPanel.add(Box.createHorizontalGlue());
		recentFirstPanel.add(recentFirstLabel);
		recentFirstPanel.add(recentFirstBox);
		recentFirstPanel.add(Box.createHorizontalGlue());
		
		JLabel keyImageSupportLabel = new JLabel(translation.getString("keyImageSupport"));
		keyImageSupportBox = new JCheckBox();
		keyImageSupportBox.setSelected(settings.getAllThumbs());
		keyImageSupportBox.addActionListener(this);
		keyImageSupportBox.setActionCommand(ACTION_UPDATE_UI);
		JPanel keyImageSupportPanel = new JPanel();
		keyImageSupportPanel.setLayout(new BoxLayout(keyImageSupportPanel, BoxLayout.X_AXIS));
		keyImageSupportPanel.add(Box.createHorizontalGlue());
		keyImageSupportPanel.add(keyImageSupportLabel);
		keyImageSupportPanel.add(keyImageSupportBox);
		keyImageSupportPanel.add(Box.createHorizontalGlue());
		
		JLabel multiFrameTarLabel = new JLabel(translation.getString("bulkMultiFrame"));
		multiFrameTarBox = new JCheckBox();
		multiFrameTarBox.setSelected(settings.getMultiframeTar());
		multiFrameTarBox.addActionListener(this);
		multiFrameTarBox.setActionCommand(ACTION_UPDATE_UI);
		JPanel multiFrameTarPanel = new JPanel();
		multiFrameTarPanel.setLayout(new BoxLayout(multiFrameTarPanel, BoxLayout.X_AXIS));
		multiFrameTarPanel.add(Box.createHorizontalGlue());
		multiFrameTarPanel.add(multiFrameTarLabel);
		multiFrameTarPanel.add(multiFrameTarBox);
		multiFrameTarPanel.add(Box.createHorizontalGlue());

		JPanel cacheSettingsPanel = new JPanel();
		cacheSettingsPanel.setLayout(new BoxLayout(cacheSettingsPanel, BoxLayout.Y_AXIS));
		cacheSettingsPanel.add(cacheDirPanel);
		cacheSettingsPanel.add(expirationPanel);
		cacheSettingsPanel.add(sizePanel);
		cacheSettingsPanel.add(clearOnStartPanel);
		cacheSettingsPanel.add(disableCacheLimitsPanel);
		cacheSettingsPanel.add(recentFirstPanel);
		cacheSettingsPanel.add(keyImageSupportPanel);
		cacheSettingsPanel.add(multiFrameTarPanel);
		
		cacheSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), translation.getString("cacheSettings")));
		
		// The range runs from DEFAULT_MIN_THREADS to 25 and starts at the minimum; snapping to
		// ticks two apart limits dragging to every second value counted from the minimum.
		processSlider = new JSlider(JSlider.HORIZONTAL, Settings.DEFAULT_MIN_THREADS, 25, Settings.DEFAULT_MIN_THREADS);
		processSlider.setMajorTickSpacing(2);
		processSlider.setPaintTicks(true);
		processSlider.setSnapToTicks(true);

		processText = new JTextField(4);
		processText.setMaximumSize(processText.getPreferredSize());

		int processValue = settings.getPreferenceNumThreads();
		// The slider can show no more than 25, but the text field gets the stored count unclamped,
		// because doSave reads the text and not the slider.
		processSlider.setValue(Math.min(processValue, 25));
		processText.setText(String.valueOf(processValue));

		// Enables the text field only if the starting slider position is above
		// DEFAULT_MAX_THREADS.
		updateProcessEnabledState();
		// Attached only after the initial setValue, so that setValue does not run stateChanged,
		// which would cap the text at DEFAULT_MAX_THREADS and overwrite the stored count.
		processSlider.addChangeListener(this);

		JLabel processLabel = new JLabel(translation.getString("simultaneousImageDownloads"));

		JPanel processPanel = new JPanel();
		processPanel.setLayout(new BoxLayout(processPanel, BoxLayout.X_AXIS));
		processPanel.add(Box.createHorizontalGlue());
		processPanel.add(processLabel);
		processPanel.add(processSlider);
		processPanel.add(Box.createHorizontalStrut(4));
		processPanel.add(processText);
		
		JPanel networkSettingsPanel = new JPanel();
		networkSettingsPanel.setLayout(new BoxLayout(networkSettingsPanel, BoxLayout.Y_AXIS));
		networkSettingsPanel.add(processPanel);
		
		networkSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), translation.getString("networkSettings")));
		
		JButton browserFileChooser = new JButton(translation.getString("browserCommand"));
		browserFileChooser.addActionListener(this);
		browserFileChooser.setActionCommand(ACTION_BROWSER_FILE_CHOOSER);
		browserText = new JTextField(FIELD_SIZE);
		browserText.setText(settings.getPreferenceBrowserPath());
		browserText.setMaximumSize(browserText.getPreferredSize());
		browserFileChooser.setMaximumSize(new Dimension(Integer.MAX_VALUE, browserText.getPreferredSize().height));
		JPanel browserPanel = new JPanel();
		browserPanel.setLayout(new BoxLayout(browserPanel, BoxLayout.X_AXIS));
		browserPanel.add(Box.createHorizontalGlue());
		browserPanel.add(browserFileChooser);
		browserPanel.add(Box.createHorizontalStrut(4));
		browserPanel.add(browserText);
		
		JPanel browserSettingsPanel = new JPanel();
		browserSettingsPanel.setLayout(new BoxLayout(browserSettingsPanel, BoxLayout.Y_AXIS));
		browserSettingsPanel.add(browserPanel);
		
		browserSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), translation.getString("browser")));

		JLabel notificationsLabel = new JLabel(translation.getString("showNotifications"));
		notificationsBox = new JCheckBox();
		notificationsBox.setSelected(settings.isPreferenceNotifications());
		JPanel notificationsPanel = new JPanel();
		notificationsPanel.setLayout(new BoxLayout(notificationsPanel, BoxLayout.X_AXIS));
		notificationsPanel.add(Box.createHorizontalGlue());
		notificationsPanel.add(notificationsLabel);
		notificationsPanel.add(notificationsBox);
		notificationsPanel.add(Box.createHorizontalGlue());
		
		// This label is a fixed English string rather than a bundle lookup.
		final JLabel uiLanguageLabel = new JLabel("Language: ");
		uiLanguageBox = new JComboBox<UILanguage>(UILanguage.values());
		// Changing the selection does not relabel this window, because its labels were already
		// read from the bundle above.
		uiLanguageBox.setSelectedItem(uiLanguage);
		// Borrows the profile box's height so both combo boxes in the window are the same height.
		uiLanguageBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, profileBox.getPreferredSize().height));
		final JPanel uiLanguagePanel = new JPanel();
		uiLanguagePanel.setLayout(new BoxLayout(uiLanguagePanel, BoxLayout.X_AXIS));
		uiLanguagePanel.add(Box.createHorizontalGlue());
		uiLanguagePanel.add(uiLanguageLabel);
		uiLanguagePanel.add(uiLanguageBox);
		uiLanguagePanel.add(Box.createHorizontalGlue());
		
		JPanel miscSettingsPanel = new JPanel();
		miscSettingsPanel.setLayout(new BoxLayout(miscSettingsPanel, BoxLayout.Y_AXIS));
		miscSettingsPanel.add(notificationsPanel);
		miscSettingsPanel.add(uiLanguagePanel);
		
		miscSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), translation.getString("miscSettings")));
			
		JLabel acceleratorInfoLabel = new JLabel(translation.getString("acceleratorMustBeRestarted"));

		// Shrinks the notice font by two points from the label's default size.
		acceleratorInfoLabel.setFont(acceleratorInfoLabel.getFont().deriveFont(acceleratorInfoLabel.getFont().getSize2D() - 2));
		JPanel acceleratorInfoPanel = new JPanel();
		acceleratorInfoPanel.setLayout(new BoxLayout(acceleratorInfoPanel, BoxLayout.X_AXIS));
		acceleratorInfoPanel.add(Box.createHorizontalGlue());
		acceleratorInfoPanel.add(acceleratorInfoLabel);
		acceleratorInfoPanel.add(Box.createHorizontalGlue());

		JButton saveButton = new JButton(translation.getString("save"));
		saveButton.addActionListener(this);
		saveButton.setActionCommand(ACTION_SAVE);
		JButton cancelButton = new JButton(translation.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand(ACTION_CANCEL);
		JButton defaultButton = new JButton(translation.getString("defaults"));
		defaultButton.addActionListener(this);
		defaultButton.setActionCommand(ACTION_DEFAULTS);


		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(defaultButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(saveButton);

		showAdminSettingsPanel.setVisible(true);
		acceleratorSettingsPanel.setVisible(false);

		JPanel mainPanel = new JPanel();
		
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(Box.createVerticalStrut(8));
		mainPanel.add(showAdminSettingsPanel);
		mainPanel.add(acceleratorSettingsPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		mainPanel.add(cacheSettingsPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		mainPanel.add(networkSettingsPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		mainPanel.add(browserSettingsPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		mainPanel.add(miscSettingsPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		mainPanel.add(acceleratorInfoPanel);
		mainPanel.add(Box.createVerticalStrut(8));
		mainPanel.add(buttonPanel);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Applies the starting enabled state of the expiration and size fields from the loaded
		// cache-limits box.
		updateUI();

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		setTitle(translation.getString("settings"));
		pack();
		// A null argument centres the frame on the screen.
		setLocationRelativeTo(null);
		// Keeps the window above others; the file chooser handlers drop this flag while their
		// dialog is open.
		setAlwaysOnTop(true);
		setResizable(false);
		// Loads the initially selected profile into the four profile fields before the window
		// appears.
		updateSelectedProfile();
		setVisible(true);
		toFront();
		// Closing through the window's own close button only disposes the frame: it does not save,
		// notify the listener or exit, unlike Cancel.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);


	}

	/**
	 * Expiration and size can be edited only while cache limits are enabled.
	 */
	private void updateUI() {

		expirationText.setEnabled(!disableCacheLimitsBox.isSelected());
		sizeText.setEnabled(!disableCacheLimitsBox.isSelected());

	}

	/**
	 * Resets the form only, and nothing is stored until Save; all profiles are replaced by a
	 * single blank one.
	 */
	private void doDefaults() {

		expirationText.setText(String.valueOf(Settings.DEFAULT_PREF_EXPIRATION_DAYS));
		// 4.0 here equals the fallback doSave uses when the size text cannot be parsed, which it
		// stores as 4096.
		sizeText.setText(String.valueOf(4.0));
		browserText.setText("");
		notificationsBox.setSelected(true);
		clearOnStartBox.setSelected(false);
		disableCacheLimitsBox.setSelected(false);
		recentFirstBox.setSelected(false);
		keyImageSupportBox.setSelected(false);
		multiFrameTarBox.setSelected(true);
		cacheDirText.setText("");
		// Unlike in createUI, the change listener is attached by now, so when the value actually
		// changes this setValue runs stateChanged and updates the thread count text too.
		processSlider.setValue(Platform.findGoodDefaultImageThreadCount());
		brandingText.setText("");
		uiLanguageBox.setSelectedItem(Settings.DEFAULT_PREF_UI_LANGUAGE);
		Profile profile = Profile.createBlankProfile();
		// The list is cleared before the blank profile is added, so the form ends with exactly one
		// profile.
		profileBox.removeAllItems();
		profileBox.addItem(profile);
		profileBox.setSelectedItem(profile);
		// Makes sure the fields show the blank profile even if no selection event reached
		// updateSelectedProfile.
		updateSelectedProfile();

	}

	/**
	 * Copies each control into settings in turn; numbers that cannot be parsed are logged and
	 * replaced by defaults rather than rejected, so bad input does not stop the save.
	 */
	private void doSave() {

		String expiration = expirationText.getText();
		int expirationVal = Settings.DEFAULT_PREF_EXPIRATION_DAYS;
		try {
			// Integer.parseInt does not trim, so text such as " 7" with a leading space falls back
			// to DEFAULT_PREF_EXPIRATION_DAYS.
			expirationVal = Integer.parseInt(expiration);
		} catch (NumberFormatException e) {
			AppLogger.warn(e);
		}
		settings.setPreferenceExpirationDays(expirationVal);

		String sizeLimit = sizeText.getText();
		// The field shows the limit divided by 1024, so the fallback is in the same unit
		double sizeLimitVal = 4.0;
		try {
			// Double.parseDouble accepts surrounding whitespace and fractions such as "1.5".
			sizeLimitVal = Double.parseDouble(sizeLimit);
		} catch (NumberFormatException e) {
			AppLogger.warn(e);
		}
		// Converted back by multiplying by 1024 and truncating: 1.5 gives 1536, and 0.001 gives 1
		// because 1.024 is cut to 1.
		settings.setPreferenceSizeLimit((int) (sizeLimitVal * 1024));

		settings.setCustomCacheDir(cacheDirText.getText().trim());

		settings.setPreferenceBrowserPath(browserText.getText().trim());

		settings.setPreferenceNotifications(notificationsBox.isSelected());
		
		settings.setClearOnStart(clearOnStartBox.isSelected());

		settings.setDisableCacheLimits(disableCacheLimitsBox.isSelected());

		settings.setPreferenceRecentFirst(recentFirstBox.isSelected());
		
		settings.setAllThumbs(keyImageSupportBox.isSelected());
		
		settings.setMultiframeTar(multiFrameTarBox.isSelected());
		
		// Reads the item at the selected index, which is the language chosen in the box.
		settings.setUILanguage(uiLanguageBox.getItemAt(uiLanguageBox.getSelectedIndex()));
		
		// brandChanged is called only when both IDs are non-null and differ after trimming; a
		// change of surrounding spaces alone, or a null stored ID, does not trigger it.
		String oldBrandingId = settings.getBrandingId();
		String newBrandingId = brandingText.getText();
		if (oldBrandingId != null && newBrandingId != null) {
			oldBrandingId = oldBrandingId.trim();
			newBrandingId = newBrandingId.trim();
			if (!oldBrandingId.equals(newBrandingId)) {
				BrandManager.brandChanged(newBrandingId);
			}
		}
		
		// The untrimmed text is stored whether or not brandChanged ran.
		settings.setBrandingId(brandingText.getText());
		
		// The count comes from the text field, not the slider, so a hand-typed value above 25 is
		// kept.
		String processCount = processText.getText();
		int processCountVal = Platform.findGoodDefaultImageThreadCount();
		try {
			// Clamped into the range DEFAULT_MIN_THREADS to MAX_THREADS, so "0" becomes
			// DEFAULT_MIN_THREADS; text that is not a number keeps Platform's suggested default
			// instead.
			processCountVal = Math.min(Math.max(Settings.DEFAULT_MIN_THREADS, Integer.parseInt(processCount)), Settings.MAX_THREADS);
		} catch (NumberFormatException e) {
			AppLogger.warn(e);
		}
		settings.setPreferenceNumThreads(processCountVal);

		// Flushes any pending edits in the profile fields into currentProfile before the list is
		// collected.
		updateSelectedProfile();
		List<Profile> profiles = new ArrayList<Profile>();
		int profilesCount = profileBox.getItemCount();
		// Collects the profiles in combo box order, which becomes the stored order.
		for (int ctr = 0; ctr < profilesCount; ctr++) {
			profiles.add(profileBox.getItemAt(ctr));
		}
		settings.setProfiles(profiles.toArray(new Profile[profiles.size()]));

	}
	
	/**
	 * Ends the whole JVM with status 0, not only this window.
	 */
	private void quitApplication() {
		
		System.exit(0);
		
	}

	// The slider's top position allows typing a thread count by hand
	private void updateProcessEnabledState() {

		// For any slider position above DEFAULT_MAX_THREADS the field becomes editable; at or
		// below it the field is disabled and only mirrors the slider.
		processText.setEnabled(processSlider.getValue() > Settings.DEFAULT_MAX_THREADS);

	}

	/**
	 * Ignores events while the knob is being dragged and acts only once it settles. The text shows
	 * the slider value capped at DEFAULT_MAX_THREADS, so moving the knob into the top range puts
	 * the cap in the field and enables it for typing a larger number.
	 */
	@Override
	public void stateChanged(ChangeEvent ce) {

		if (!processSlider.getValueIsAdjusting()) {
			int val = processSlider.getValue();
			processText.setText(String.valueOf(Math.min(Settings.DEFAULT_MAX_THREADS, val)));
			updateProcessEnabledState();
		}

	}

}

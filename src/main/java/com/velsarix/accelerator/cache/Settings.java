/*
 * Keeps the accelerator's per-user settings in a java.util.prefs node, with typed getters that
 * fall back to defaults and setters that store values, some after clamping them. Every key passes
 * through getPrefName, so test mode reads and writes separate "test-" keys in the same node.
 * Profiles are stored as four parallel strings of titles, sites, ids and serials. setProfiles
 * joins each field with the list delimiter, and getProfiles splits the strings and pairs the
 * entries by index. A marker file in the app data directory, checked on each call, can turn image
 * data encryption off.
 */
package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.ui.UILanguage;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Settings {

    /**
     * One node per package for the current user, so every Settings instance reads and writes the
     * same stored values.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    public static final String CURRENT_HOSTNAME = "CURRENT_HOSTNAME";
    public static final String DEFAULT_PREF_ORIGIN_SITE = "access.imaging-portal.example";
    public static final String DEFAULT_PREF_ORIGIN_TITLE = "Default Profile";
    public static final String PREF_ACCELERATOR_ID = "PREF_ACCELERATOR_ID";
    public static final String PREF_ACCELERATOR_SERIAL = "PREF_ACCELERATOR_SERIAL";
    public static final String PREF_BROWER_PATH = "PREF_BROWER_PATH";
    public static final String PREF_CLEAR_ON_START = "PREF_CLEAR_ON_START";
    public static final String PREF_CUSTOM_CACHE_DIR = "PREF_CUSTOM_CACHE_DIR";
    public static final String PREF_DISABLE_CACHE_LIMITS = "PREF_DISABLE_CACHE_LIMITS";
    public static final String PREF_FULLSCREEN = "PREF_FULLSCREEN";
    public static final String PREF_EXPIRATION_DAYS = "PREF_EXPIRATION_DAYS";
    public static final String PREF_LANGUAGE = "PREF_LANGUAGE";
    public static final String PREF_DATE_FORMAT = "PREF_DATE_FORMAT";
    public static final String PREF_NUM_THREADS = "PREF_NUM_THREADS";
    public static final String PREF_ORIGIN_SITE = "PREF_ORIGIN_SITE";
    public static final String PREF_ORIGIN_SITE_OLD = "PREF_ORIGIN_SITE_OLD";
    public static final String PREF_ORIGIN_TITLE = "PREF_ORIGIN_TITLE";
    public static final String PREF_PORT_HTTP = "PREF_PORT_HTTP";
    public static final String PREF_RECENT_FIRST = "PREF_RECENT_FIRST";
    public static final String PREF_SHOW_NOTIFICATIONS = "PREF_SHOW_NOTIFICATIONS";
    public static final String PREF_SIZE_LIMIT = "PREF_SIZE_LIMIT";
    public static final String PREF_BRANDING = "PREF_BRANDING";
    public static final String PREF_ALL_THUMBS = "PREF_ALL_THUMBS";
    public static final String PREF_MULTIFRAME_TAR = "PREF_MULTIFRAME_TAR";
    public static final String PREF_UI_LANGUAGE = "PREF_UI_LANGUAGE";

    // defaults
    public static final UILanguage DEFAULT_PREF_UI_LANGUAGE = UILanguage.EN;
    public static final boolean DEFAULT_PREF_CLEAR_ON_START = false;
    public static final boolean DEFAULT_PREF_DISABLE_CACHE_LIMITS = false;
    public static final boolean DEFAULT_PREF_NOTIFICATIONS = true;
    public static final boolean DEFAULT_PREF_FULLSCREEN = false;
    public static final boolean DEFAULT_PREF_RECENT_FIRST = false;
    public static final boolean DEFAULT_PREF_MULTIFRAME_TAR = true;
    public static final int DEFAULT_MAX_THREADS = 24;
    public static final int DEFAULT_MIN_THREADS = 2;
    public static final int DEFAULT_PREF_EXPIRATION_DAYS = 14;
    public static final int DEFAULT_PREF_PORT_HTTP = 8023;
    /**
     * 4 * 1024 = 4096, which lies inside the 0..MAX_PREF_SIZE_LIMIT (102400) range that the setter
     * clamps to.
     */
    public static final int DEFAULT_PREF_SIZE_LIMIT = 4 * 1024;

    // constraints
    public static final int MAX_PREF_EXPIRATION_DAYS = 90;
    public static final int MAX_PREF_SIZE_LIMIT = 100 * 1024;
    public static final int MAX_THREADS = 64;

    /**
     * Separator for the joined profile lists; validateListString turns this character into '-'
     * inside saved fields so a value cannot add an extra list entry.
     */
    public static final String LIST_DELIMETER = ";";

    public static final String SPECIAL = "imageDataEncryptionDisabled=true";

    public Settings() {
        // remember the original origin site the first time settings are created
        String originSiteOriginal = getOriginSiteOriginal();
        // The old-site key is written only while it is absent, so the first value recorded
        // survives later constructions. getOriginSite returns the whole joined site list, or the
        // default site when nothing is stored yet.
        if (originSiteOriginal == null) {
            setOriginSiteOriginal(getOriginSite());
        }
    }

    private String getAcceleratorId() {
        return prefs.get(getPrefName(PREF_ACCELERATOR_ID), "");
    }

    private String getAcceleratorSerial() {
        return prefs.get(getPrefName(PREF_ACCELERATOR_SERIAL), "");
    }

    public String getCustomCacheDir() {
        return prefs.get(getPrefName(PREF_CUSTOM_CACHE_DIR), "");
    }

    public String getLanguage() {
        return prefs.get(getPrefName(PREF_LANGUAGE), null);
    }

    public String getDateFormat() {
        return prefs.get(getPrefName(PREF_DATE_FORMAT), null);
    }

    private String getOriginSite() {
        return prefs.get(getPrefName(PREF_ORIGIN_SITE), DEFAULT_PREF_ORIGIN_SITE);
    }

    public final String getOriginSiteOriginal() {
        return prefs.get(getPrefName(PREF_ORIGIN_SITE_OLD), null);
    }

    private String getOriginTitle() {
        return prefs.get(getPrefName(PREF_ORIGIN_TITLE), DEFAULT_PREF_ORIGIN_TITLE);
    }

    public String getPreferenceBrowserPath() {
        return prefs.get(getPrefName(PREF_BROWER_PATH), null);
    }

    public int getPreferenceExpirationDays() {
        return prefs.getInt(getPrefName(PREF_EXPIRATION_DAYS), DEFAULT_PREF_EXPIRATION_DAYS);
    }

    public int getPreferenceNumThreads() {
        // When no count is stored, the default is asked of Platform on every call rather than kept
        // in the node.
        return prefs.getInt(getPrefName(PREF_NUM_THREADS), Platform.findGoodDefaultImageThreadCount());
    }

    public int getPreferencePortHTTP() {
        return prefs.getInt(getPrefName(PREF_PORT_HTTP), DEFAULT_PREF_PORT_HTTP);
    }

    public int getPreferenceSizeLimit() {
        return prefs.getInt(getPrefName(PREF_SIZE_LIMIT), DEFAULT_PREF_SIZE_LIMIT);
    }

    public UILanguage getUILanguage() {
        // Parsing of the stored name is left to UILanguage.fromSettings, with EN passed as the
        // fallback; an absent key reaches it as an empty string.
        return UILanguage.fromSettings(prefs.get(getPrefName(PREF_UI_LANGUAGE), ""), DEFAULT_PREF_UI_LANGUAGE);
    }

    // a "special" marker file in the app data dir can disable image data encryption
    public boolean isDisableImageDataEncryption() {
        // The marker is looked up fresh each time, so creating or deleting the file takes effect
        // on the next call.
        File file = new File(Platform.getPlatformAppDataDir(), "special");
        if (file.exists()) {
            try {
                String contents = FileUtils.readFileToString(file);
                // The contents must equal SPECIAL exactly; for example a trailing newline or
                // surrounding spaces give false.
                return StringUtils.isNotBlank(contents) && contents.equals(SPECIAL);
            } catch (IOException ex) {
                AppLogger.error(ex);
                // A failed read is logged and treated as "encryption stays on".
                return false;
            }
        }
        return false;
    }

    public boolean isClearOnStart() {
        return prefs.getBoolean(getPrefName(PREF_CLEAR_ON_START), DEFAULT_PREF_CLEAR_ON_START);
    }

    public boolean isDisableCacheLimits() {
        return prefs.getBoolean(getPrefName(PREF_DISABLE_CACHE_LIMITS), DEFAULT_PREF_DISABLE_CACHE_LIMITS);
    }

    public boolean isPreferenceNotifications() {
        return prefs.getBoolean(getPrefName(PREF_SHOW_NOTIFICATIONS), DEFAULT_PREF_NOTIFICATIONS);
    }

    public boolean isSupportFullscreen() {
        return prefs.getBoolean(getPrefName(PREF_FULLSCREEN), DEFAULT_PREF_FULLSCREEN);
    }

    public boolean isRecentFirst() {
        return prefs.getBoolean(getPrefName(PREF_RECENT_FIRST), DEFAULT_PREF_RECENT_FIRST);
    }

    public String getBrandingId() {
        return prefs.get(getPrefName(PREF_BRANDING), "");
    }

    public boolean getAllThumbs() {
        return prefs.getBoolean(getPrefName(PREF_ALL_THUMBS), false);
    }

    public void setAllThumbs(boolean allThumbs) {
        prefs.putBoolean(getPrefName(PREF_ALL_THUMBS), allThumbs);
    }

    public void setBrandingId(String val) {
        prefs.put(getPrefName(PREF_BRANDING), val);
    }

    public void setAcceleratorId(String val) {
        prefs.put(getPrefName(PREF_ACCELERATOR_ID), val);
    }

    public void setAcceleratorSerial(String val) {
        prefs.put(getPrefName(PREF_ACCELERATOR_SERIAL), val);
    }

    public void setClearOnStart(boolean val) {
        prefs.putBoolean(getPrefName(PREF_CLEAR_ON_START), val);
    }

    public void setCustomCacheDir(String val) {
        prefs.put(getPrefName(PREF_CUSTOM_CACHE_DIR), val);
    }

    public void setDisableCacheLimits(boolean val) {
        prefs.putBoolean(getPrefName(PREF_DISABLE_CACHE_LIMITS), val);
    }

    public void setLanguage(String val) {
        prefs.put(getPrefName(PREF_LANGUAGE), val);
    }

    public void setDateFormat(String val) {
        prefs.put(getPrefName(PREF_DATE_FORMAT), val);
    }

    public void setOriginSite(String val) {
        prefs.put(getPrefName(PREF_ORIGIN_SITE), val);
    }

    private void setOriginSiteOriginal(String val) {
        prefs.put(getPrefName(PREF_ORIGIN_SITE_OLD), val);
    }

    public void setOriginTitle(String val) {
        prefs.put(getPrefName(PREF_ORIGIN_TITLE), val);
    }

    public void setPreferenceBrowserPath(String val) {
        prefs.put(getPrefName(PREF_BROWER_PATH), val);
    }

    public void setPreferenceExpirationDays(int val) {
        // Clamped to 0..90 before storing; for example 120 is saved as 90 and -5 as 0.
        prefs.putInt(getPrefName(PREF_EXPIRATION_DAYS), Math.max(0, Math.min(MAX_PREF_EXPIRATION_DAYS, val)));
    }

    public void setPreferenceNotifications(boolean val) {
        prefs.putBoolean(getPrefName(PREF_SHOW_NOTIFICATIONS), val);
    }

    public void setSupportsFullscreen(boolean val) {
        prefs.putBoolean(getPrefName(PREF_FULLSCREEN), val);
    }

    public void setPreferenceNumThreads(int val) {
        prefs.putInt(getPrefName(PREF_NUM_THREADS), val);
    }

    public void setPreferenceRecentFirst(boolean val) {
        prefs.putBoolean(getPrefName(PREF_RECENT_FIRST), val);
    }

    public void setPreferenceSizeLimit(int val) {
        // Clamped to 0..102400; for example 200000 is saved as 102400.
        prefs.putInt(getPrefName(PREF_SIZE_LIMIT), Math.max(0, Math.min(MAX_PREF_SIZE_LIMIT, val)));
    }

    public boolean getMultiframeTar() {
        return prefs.getBoolean(getPrefName(PREF_MULTIFRAME_TAR), DEFAULT_PREF_MULTIFRAME_TAR);
    }

    public void setMultiframeTar(boolean multiframeTar) {
        prefs.putBoolean(getPrefName(PREF_MULTIFRAME_TAR), multiframeTar);
    }

    public void setUILanguage(UILanguage val) {
        // Stores the enum constant's name, for example "EN", which getUILanguage hands back to
        // UILanguage.fromSettings.
        prefs.put(getPrefName(PREF_UI_LANGUAGE), val.name());
    }

    /**
     * Scans in stored order and returns the first profile whose site, id and serial are all
     * non-blank; the title is not checked. Returns null when none qualify.
     */
    public Profile findFirstValidProfile() {
        for (Profile profile : getProfiles()) {
            if (StringUtils.isNotBlank(profile.getOriginSite()) && StringUtils.isNotBlank(profile.getAccId())
                    && StringUtils.isNotBlank(profile.getAccSerialNo())) {
                return profile;
            }
        }
        return null;
    }

    public Profile[] getProfiles() {
        // The -1 limit keeps trailing empty fields so the four arrays stay aligned. For example
        // "1;" splits into ["1", ""], not ["1"], and so still yields an empty id for the second
        // profile.
        String[] titles = getOriginTitle().split(LIST_DELIMETER, -1);
        String[] sites = getOriginSite().split(LIST_DELIMETER, -1);
        String[] ids = getAcceleratorId().split(LIST_DELIMETER, -1);
        String[] serials = getAcceleratorSerial().split(LIST_DELIMETER, -1);

        List<Profile> list = new ArrayList<>();

        if (titles != null && titles.length > 0) {
            for (int ctr = 0; ctr < titles.length; ctr++) {
                // A title without a matching entry in all three other lists is dropped; for
                // example three titles but two sites give two profiles.
                if (ctr < sites.length && ctr < ids.length && ctr < serials.length) {
                    Profile profile = new Profile(titles[ctr], sites[ctr], ids[ctr], serials[ctr]);
                    list.add(profile);
                }
            }
        } else {
            Profile profile = new Profile(DEFAULT_PREF_ORIGIN_TITLE, DEFAULT_PREF_ORIGIN_SITE, "", "");
            list.add(profile);
        }

        return list.toArray(new Profile[list.size()]);
    }

    /**
     * Writes the four joined strings in array order. An empty array stores "" under all four keys,
     * which getProfiles then reads back as one profile with every field empty, because "".split
     * yields [""]. A null field throws, since validateListString calls replace on it.
     */
    public void setProfiles(Profile[] profiles) {
        StringBuilder title = new StringBuilder();
        StringBuilder originSite = new StringBuilder();
        StringBuilder id = new StringBuilder();
        StringBuilder serialNo = new StringBuilder();

        for (int ctr = 0; ctr < profiles.length; ctr++) {
            String delimeter = "";
            if (ctr > 0) {
                delimeter = LIST_DELIMETER;
            }

            title.append(delimeter).append(validateListString(profiles[ctr].getTitle()));
            originSite.append(delimeter).append(validateListString(profiles[ctr].getOriginSite()));
            id.append(delimeter).append(validateListString(profiles[ctr].getAccId()));
            serialNo.append(delimeter).append(validateListString(profiles[ctr].getAccSerialNo()));
        }

        // The four lists go out as separate puts, so readers depend on all four finishing before
        // the index pairing in getProfiles lines up again.
        setOriginTitle(title.toString());
        setOriginSite(originSite.toString());
        setAcceleratorId(id.toString());
        setAcceleratorSerial(serialNo.toString());
    }

    // replace delimiter
    private String validateListString(String str) {
        // Only the first character of LIST_DELIMETER is replaced; for example "a;b" becomes "a-b".
        return str.replace(LIST_DELIMETER.toCharArray()[0], '-');
    }

    private String getPrefName(String name) {
        // In test mode every key becomes "test-" + name, so test runs never touch the normal keys
        // in the same node.
        if (PersonalAccelerator.isTestMode()) {
            return "test-" + name;
        }
        return name;
    }

    public String getHostname() {
        return prefs.get(getPrefName(CURRENT_HOSTNAME), "");
    }

    public void setHostname(String hostname) {
        prefs.put(getPrefName(CURRENT_HOSTNAME), hostname);
    }

    public void clear() {
        try {
            // Removes every key in the node, both test and normal ones, because clear is not
            // limited by getPrefName. A BackingStoreException is only logged. The next Settings
            // constructed records the old-site key again.
            prefs.clear();
        } catch (BackingStoreException ex) {
            AppLogger.error(ex);
        }
    }
}

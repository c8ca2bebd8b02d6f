package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;
import com.velsarix.accelerator.utils.URLUtils;
import com.velsarix.accelerator.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class caches the services data of a session.
 */
public class ServicesWorker implements Runnable {
	public final static String API_CSRF = "/api/v3/session/csrf/enable";
	public final static String API_PERMISSIONS = "/api/v3/session/permissions";
	public final static String API_SESSION_USER = "/api/v3/session/user";
	public final static String API_SETTINGS_GET = "/api/v3/setting/get";
	public final static String API_TERMINOLOGY = "/api/v3/terminology/tags";
	public final static String PROTOCOL = "https:";
	public final static String QUERY_ACCOUNT_ID = "account_id";
	public final static String QUERY_KEY = "key";
	public final static String QUERY_KEY_DATE = "user_default_date_format";
	public final static String QUERY_KEY_VIEWER = "viewer";
	public final static String QUERY_LANGUAGE = "language";
	public final static String QUERY_SESSION = "sid";
	public final static String SESSION_CACHE_NAME = "session";

	private final AuditLogger auditLogger;
	private final String accountID;
	private final String hostnameServices;
	private final String language;
	private final String sid;
	private final String version;

	/**
	 * Constructor
	 * 
	 * @param hostnameServices
	 *            hostname of the services system
	 * @param accountID
	 *            account ID
	 * @param language
	 *            language
	 * @param sid
	 *            session ID
	 * @param auditLogger
	 *            audit logger
	 */
	public ServicesWorker(String hostnameServices, String accountID, String language, String sid,
			AuditLogger auditLogger) {
		this.sid = sid;
		this.hostnameServices = hostnameServices;
		this.language = language;
		this.accountID = accountID;
		this.version = Platform.getFullVersionStringEncoded();
		this.auditLogger = auditLogger;
	}

	/**
	 * Add identifiers to a URI.
	 * 
	 * @param uri
	 *            a URI
	 * @return a URI with identifiers added
	 */
	public String addIdentifiersToQuery(String uri) {
		return uri + '&' + "pacc" + "=1" + '&' + "paccver"
				+ "=" + version;
	}

	/**
	 * Download the services data and write it to the encrypted services cache file.
	 */
	@Override
	public void run() {
		if (AppLogger.isDebugEnabled()) {
			AppLogger.debug("ServicesWorker: started");
		}

		StringBuilder sb = new StringBuilder(1024);

		try {
			String path = createIndexPath();
			// The name is derived from the session ID, so each session has its own services file.
			String storeFilename = CryptoUtils.hash(sid, path);
			File cacheFile = new File(getDataDir() + '/' + storeFilename);
			// The content goes to a temp file first and is then moved over the cache file, so
			// readers never see a partly written cache. The random suffix keeps concurrent workers
			// from sharing one temp file.
			File tempFile = new File(getDataDir(), "temp" + Utils.getRandomInteger());
			File fileParent = cacheFile.getParentFile();
			if (!fileParent.exists() && !fileParent.mkdirs()) {
				AppLogger.warn("mkdirs() failed for " + fileParent);
			}
			// Each entry ends a script assignment, e.g. LocalViewer.user={...};
			String statementEnd = ";\n\n";

			Settings settings = new Settings();

			// Enable CSRF protection before making service calls
			doCSRFEnable();
			sb.append("LocalViewer.terminology=").append(parseServiceCall(getTerminologyData()))
					.append(statementEnd);
			sb.append("LocalViewer.date=").append(parseServiceCall(getSettingsDate())).append(statementEnd);
			sb.append("LocalViewer.permissions=").append(parseServiceCall(getPermissions()))
					.append(statementEnd);
			sb.append("LocalViewer.user=").append(parseServiceCall(getUser())).append(statementEnd);
			sb.append("LocalViewer.settings=").append(parseServiceCall(getSettingsViewer()))
					.append(statementEnd);

			String dateFormat = settings.getDateFormat();
			if (dateFormat != null) {
				// This is appended only when a local setting exists. The service's date setting is
				// still written above.
				sb.append("LocalViewer.dateFormat=\"").append(dateFormat).append("\"").append(statementEnd);
			}

			CryptoUtils.writeStringToFile(CryptoUtils.convertUuidToBytes(this.sid), sb.toString(),
					tempFile);

			// If the old file cannot be deleted, the move is skipped and the previous cache stays.
			// The temp file is then removed below.
			if (cacheFile.exists()) {
				if (cacheFile.delete()) {
					FileUtils.moveFile(tempFile, cacheFile);
				}
			} else {
				FileUtils.moveFile(tempFile, cacheFile);
			}

			// This handles the case where the move was skipped. After a successful move, the temp
			// path no longer exists.
			if (!tempFile.delete()) {
				tempFile.deleteOnExit();
			}
		} catch (IOException | JSONException ex) {
			logError(ex);
		}

		if (AppLogger.isDebugEnabled()) {
			AppLogger.debug("ServicesWorker: finished");
		}
	}

	/**
	 * Create the path of the services cache file.
	 * 
	 * @return the path of the services cache file
	 */
	private String createIndexPath() {
		return "static/services.js";
	}

	/**
	 * Get the Services data dir.
	 * 
	 * @return the Services data directory root
	 */
	private String getDataDir() {
		return Platform.getAppDataDir().toString() + '/' + SESSION_CACHE_NAME;
	}

	/**
	 * Send a CSRF Enable call to the services server
	 * 
	 * @throws MalformedURLException
	 *             invalid URL
	 */
	private void doCSRFEnable() throws MalformedURLException {

		String csrfURI = "https://" + this.hostnameServices + API_CSRF + '?'
				+ QUERY_SESSION + '=' + this.sid + "&redirect_uri=%2Fworklist";
		URL url = new URL(csrfURI);

		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// Redirects are off so the Set-Cookie header comes from the first response and not
			// from the redirect target.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			// This call sends the request. The status code itself is not checked.
			conn.getResponseCode();

			// now iterate over the headers and collect the cookies
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				List<HttpCookie> cookies = HttpCookie.parse(setCookie);
				// look for the CSRF token cookie and store it
				for (HttpCookie cookie : cookies) {
					if (cookie.getName().equals("csrf_token")) {
						URLUtils.csrf_token = cookie.getValue();
						AppLogger.info("CSRF enabled");
					}
				}
			}
			conn.disconnect();
		} catch (IOException ex) {
			AppLogger.error(ex);
		}

	}

	/**
	 * Download the permissions json from services
	 * 
	 * @return services permissions json
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private String getPermissions() throws MalformedURLException, IOException {
		String permissionsURI = addIdentifiersToQuery(PROTOCOL + '/' + '/'
				+ this.hostnameServices + API_PERMISSIONS + '?' + QUERY_ACCOUNT_ID + '='
				+ this.accountID + '&' + QUERY_SESSION + '=' + this.sid);

		// The session travels in the "sid" query parameter, not as the second argument.
		return URLUtils.toString(new URL(permissionsURI), null);
	}

	/**
	 * Download the settings date json from services
	 * 
	 * @return services settings date json
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private String getSettingsDate() throws MalformedURLException, IOException {
		String settingsDateURI = addIdentifiersToQuery(PROTOCOL + '/' + '/'
				+ this.hostnameServices + API_SETTINGS_GET + '?' + QUERY_KEY + '='
				+ QUERY_KEY_DATE + '&' + QUERY_SESSION + '=' + this.sid);

		return URLUtils.toString(new URL(settingsDateURI), null);
	}

	/**
	 * Download the settings viewer json from services
	 * 
	 * @return services settings viewer json
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private String getSettingsViewer() throws MalformedURLException, IOException {
		String settingsViewerURI = addIdentifiersToQuery(PROTOCOL + '/' + '/'
				+ this.hostnameServices + API_SETTINGS_GET + '?' + QUERY_KEY + '='
				+ QUERY_KEY_VIEWER + '&' + QUERY_SESSION + '=' + this.sid);

		return URLUtils.toString(new URL(settingsViewerURI), null);
	}

	/**
	 * Download the terminology json from services
	 * 
	 * @return services terminology json
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private String getTerminologyData() throws MalformedURLException, IOException {
		String termsURI = addIdentifiersToQuery(PROTOCOL + '/' + '/'
				+ this.hostnameServices + API_TERMINOLOGY + '?' + QUERY_LANGUAGE + '='
				+ this.language + '&' + QUERY_ACCOUNT_ID + '=' + this.accountID + '&'
				+ QUERY_SESSION + '=' + this.sid);

		return URLUtils.toString(new URL(termsURI), null);
	}

	/**
	 * Download the user json from services
	 * 
	 * @return services user json
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private String getUser() throws MalformedURLException, IOException {
		String userURI = addIdentifiersToQuery(PROTOCOL + '/' + '/'
				+ this.hostnameServices + API_SESSION_USER + '?' + QUERY_SESSION + '='
				+ this.sid);

		return URLUtils.toString(new URL(userURI), null);
	}

	/**
	 * Log an error.
	 * 
	 * @param ex
	 *            exception to be logged
	 */
	private void logError(Throwable ex) {
		AppLogger.error(ex);

		// Log to audit log

		auditLogger.logError("ServicesWorker: " + AppLogger.findFirstRelevantStackTraceElement(ex)
				+ "(" + ex.getClass().getName() + ")");
	}

	/**
	 * Prepare the JSON response for inclusion in the services.js file
	 * 
	 * @param res
	 *            JSON response to be parsed (JSON string)
	 * @return the JSON string, or null if the response is blank
	 */
	private String parseServiceCall(String res) {
		// A null or blank response becomes the script text "null". Non-blank text is reparsed, so
		// invalid JSON throws a JSONException, which run catches before anything is written.
		if (StringUtils.isNotBlank(res)) {
			JSONObject json = new JSONObject(res);
			return json.toString();
		}

		return "null";
	}
}

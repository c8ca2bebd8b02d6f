package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;
import com.velsarix.accelerator.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class caches the metadata and image data of a single image. An image is not downloaded
 * again if its cache file already exists.
 */
public class ImageDataWorker implements Runnable {
	private final AuditLogger auditLogger;
	private final String hostnameStorage;
	private final String imageId;
	private final String imageType;
	private final String imageVersion;
	private final String namespacePHI;
	private final String namespaceStorage;
	private final String sid;
	private final String studyUID;
	private final String version;
	private final String frame;
	private final int defaultImageDepth;
	private final String key;
	private final boolean isMultiframe;
	private final boolean isGSPS;
	private final boolean isDisableImageDataEncryption;
	private JSONObject attributes;
	private JSONObject json;
	private JSONObject gsps;
	private int imageDepth;

	/**
	 * Constructor
	 * 
	 * @param hostnameStorage
	 *            hostname of the storage system
	 * @param namespaceStorage
	 *            namespace associated with the study
	 * @param namespacePHI
	 *            namespace associated with the PHI contained within the study
	 * @param studyUID
	 *            study UID
	 * @param imageId
	 *            database primary key of the image
	 * @param imageVersion
	 *            version of the image
	 * @param imageType
	 *            type of image (e.g., "thumbnail")
	 * @param defaultImageDepth
	 *            bit depth of the image
	 * @param frame
	 *            index of the frame
	 * @param sid
	 *            session ID
	 * @param auditLogger
	 *            audit logger
	 * @param isMultiframe
	 *            true if a multi-frame image
	 * @param isGSPS
	 *            true if a GSPS object
	 */
	public ImageDataWorker(String hostnameStorage, String namespaceStorage, String namespacePHI,
			String studyUID, String imageId, String imageVersion, String imageType,
			int defaultImageDepth, String frame, String sid, AuditLogger auditLogger,
			boolean isMultiframe, boolean isGSPS) {
		this.hostnameStorage = hostnameStorage;
		this.namespaceStorage = namespaceStorage;
		this.namespacePHI = namespacePHI;
		this.studyUID = studyUID;
		this.sid = sid;
		this.imageId = imageId;
		this.imageVersion = imageVersion;
		this.imageType = imageType;
		this.frame = frame;
		this.defaultImageDepth = defaultImageDepth;
		this.version = Platform.getFullVersionStringEncoded();
		this.auditLogger = auditLogger;
		// The key depends only on the storage namespace and study UID, so every image of a study
		// shares it for both file names and encryption bytes.
		this.key = CryptoUtils.hash(namespaceStorage, studyUID);
		this.isMultiframe = isMultiframe;
		this.isGSPS = isGSPS;

		// Settings are read once, so later changes do not affect a worker that already exists.
		Settings settings = new Settings();
		isDisableImageDataEncryption = settings.isDisableImageDataEncryption();
	}

	/**
	 * Download and cache the metadata and image data.
	 */
	@Override
	public void run() {
		try {
			// The attributes are fetched first because the depth choice and the overlay check both
			// read them. An IOException here ends the run with nothing stored.
			attributes = getImageAttributes();
			if (isGSPS) {
				gsps = getGSPS();
			} else if (isMultiframe && (frame == null || frame.equals("0"))) {
				json = getImageJSON();
			}
			// A 16-bit request is lowered to 8 when the image is a thumbnail or stores 8 bits or
			// fewer, and any other default depth is kept. This must run after the attributes are
			// fetched, because is16BitCapable reads them.
			imageDepth = (defaultImageDepth == StorageWorker.QUERY_DEPTH_VALUE_16 && !is16BitCapable()) ? StorageWorker.QUERY_DEPTH_VALUE_8 : defaultImageDepth;
			File storeFileParent = new File(getImageDataDir() + '/' + CryptoUtils.hash(key, namespaceStorage + '/' + studyUID));
			storeData(key, attributes.toString(), storeFileParent.toString(), "image" + '/' + imageId + '/' + "version" + '/' + imageVersion + '/' + "attribute");
			if (json != null) {
				storeData(key, json.toString(), storeFileParent.toString(), "image" + '/' + imageId + '/' + "version" + '/' + imageVersion + '/' + "json");
			}
			if (gsps != null) {
				storeData(key, gsps.toString(), storeFileParent.toString(), "image" + '/' + imageId + '/' + "version" + '/' + imageVersion + '/' + "gsps");
			}
			if (! isGSPS) {
				// A null frame means all frames, fetched in one request. An explicit index,
				// including "0", takes the single-frame path.
				if (isMultiframe && frame == null) { // multi-frame image may be downloaded as a tar archive
					if (AppLogger.isDebugEnabled()) {
						AppLogger.debug("Downloading multi-frame image data: " + imageId);
					}
					downloadMultiFrameImageData();
				} else {
					downloadImageData();
				}

				if (hasOverlayData()) {
					if (AppLogger.isDebugEnabled()) {
						AppLogger.debug("Found overlay data: " + imageId);
					}
					downloadOverlayData();
				}
			}
		} catch (IOException ex) {
			logError(ex);
		}
	}

	/**
	 * Add identifiers to a URI.
	 * 
	 * @param uri
	 *            a URI
	 * @return a URI with identifiers added
	 */
	private String addIdentifiersToQuery(String uri) {
		// This appends with '&', so the URI must already carry a '?' query, as every caller's URI
		// does.
		return uri + '&' + "pacc" + "=1" + '&' + "paccver"
				+ "=" + version;
	}

	/**
	 * Create a path from a list of parameters.
	 * 
	 * @param imageId
	 *            database primary key of the image
	 * @param imageVersion
	 *            version of the image
	 * @param type
	 *            type of image (e.g., "thumbnail")
	 * @param frame
	 *            frame index
	 * @return path
	 */
	private String createImagePath(String imageId, String imageVersion, String type, String frame) {
		return createStudyPath() + '/' + "image" + '/' + imageId + '/' + "version" + '/' + imageVersion + '/' + "frame" + "/" + frame + "/" + type;
	}

	/**
	 * Create a path from a list of parameters.
	 * 
	 * @param imageId
	 *            database primary key of the image
	 * @param imageVersion
	 *            version of the image
	 * @param type
	 *            type of image (e.g., "thumbnail")
	 * @return path
	 */
	private String createOverlayPath(String imageId, String imageVersion, String type) {
		// The overlay path uses a fixed frame segment in place of a frame index. The overlay cache
		// file name is derived from this same path.
		return createStudyPath() + '/' + "image" + '/' + imageId + '/' + "version" + '/' + imageVersion + '/' + "frame" + "/1610625024/" + type;
	}

	/**
	 * Create a study path.
	 * 
	 * @return a study path
	 */
	private String createStudyPath() {
		return this.namespaceStorage + '/' + this.studyUID;
	}

	/**
	 * Returns true if the image is 16-bit capable, false if the image is 8-bit or a thumbnail.
	 * 
	 * @return true if the image is 16-bit capable, false if the image is 8-bit or a thumbnail.
	 */
	private boolean is16BitCapable() {
		// Thumbnails are never treated as 16-bit capable.
		if (!"thumbnail".equals(this.imageType)) {
			try {
				JSONArray attr = this.attributes.getJSONArray("attr");
				// If the tag is absent the image counts as 16-bit capable. If the tag repeats, the
				// last value wins.
				int bitsStored = 16;
				for (int ctr = 0; ctr < attr.length(); ctr++) {
					JSONObject json = attr.getJSONObject(ctr);
					// This is the DICOM Bits Stored tag; a value of 8 or less selects 8-bit
					// caching.
					if (json.getString("tag").equals("(0028,0101)")) {
						bitsStored = Integer.parseInt(json.getString("value"));
					}
				}
				if (bitsStored > 8) {
					return true;
				} else {
					if (AppLogger.isDebugEnabled()) {
						AppLogger.debug("Image 8-bit being cached: " + imageId);
					}
					return false;
				}
			} catch (Exception ex) {
				AppLogger.error(ex);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the image has overlay data.
	 * 
	 * @return true if the image has overlay data.
	 */
	private boolean hasOverlayData() {
		// This call is outside the try block, so a missing "attr" array throws out of this method
		// and out of run.
		JSONArray attr = attributes.getJSONArray("attr");

		try {
			for (int ctr = 0; ctr < attr.length(); ctr++) {
				JSONObject json = attr.getJSONObject(ctr);

				// Only the first matching tag is checked, and its value must be exactly "1".
				if (json.getString("tag").equals("(6000,3000)")) {
					return json.getString("value").equals("1");
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ex);
		}

		return false;
	}

	/**
	 * Download the image data to the file cache.
	 * 
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private void downloadImageData() throws MalformedURLException, IOException {
		String path = createImagePath(this.imageId, this.imageVersion, this.imageType, this.frame);
		String studyDir = createStudyPath();
		// Non-thumbnail names include the depth, e.g. path + "?depth=16", so 8-bit and 16-bit
		// copies of one frame are cached apart. The 8-bit retry below writes to this same file, so
		// the name reflects the requested depth.
		String storeFilename = CryptoUtils.hash(this.key, path
				+ (!"thumbnail".equals(imageType) ? "?depth=" + this.imageDepth : ""));
		String storeDir = CryptoUtils.hash(this.key, studyDir);
		String imageURI = addIdentifiersToQuery("https://" + this.hostnameStorage + "/api/v3/storage/study"
				+ '/' + path + '?' + "phi_namespace" + '=' + this.namespacePHI
				+ '&' + "depth" + '=' + this.imageDepth);

		File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/'
				+ storeFilename);
		File cacheFileDir = cacheFile.getParentFile();
		if (!cacheFileDir.exists() && !cacheFileDir.mkdirs()) {
			AppLogger.warn("mkdirs() failed for " + cacheFileDir);
		}

		// An existing file counts as cached and is not downloaded again.
		if (!cacheFile.exists()) {
			try {
				storeImageData(this.key, new URL(imageURI), this.sid, cacheFile);
			} catch (IOException ex) {
				AppLogger.warn(ex);

				// There is one retry at 8 bits, and only when 16 was requested. A failed retry, or
				// a failure at any other depth, is passed on to run.
				if (this.imageDepth == StorageWorker.QUERY_DEPTH_VALUE_16) {
					imageURI = addIdentifiersToQuery("https://" + this.hostnameStorage
							+ "/api/v3/storage/study" + '/' + path + '?' + "phi_namespace"
							+ '=' + this.namespacePHI + '&' + "depth" + '=' + StorageWorker.QUERY_DEPTH_VALUE_8);
					storeImageData(this.key, new URL(imageURI), this.sid, cacheFile);
				} else {
					throw ex;
				}
			}
		}
	}

	/**
	 * Download the overlay data to the file cache.
	 * 
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private void downloadOverlayData() throws MalformedURLException, IOException {
		String path = createOverlayPath(this.imageId, this.imageVersion, this.imageType);
		String studyDir = createStudyPath();
		// Overlays are always fetched at 8 bits, and the name uses "?depth=8" to match the query.
		String storeFilename = CryptoUtils.hash(this.key, path + "?depth=8");
		String storeDir = CryptoUtils.hash(this.key, studyDir);
		String imageURI = addIdentifiersToQuery("https://" + this.hostnameStorage + "/api/v3/storage/study"
				+ '/' + path + '?' + "phi_namespace" + '=' + this.namespacePHI
				+ '&' + "depth" + '=' + StorageWorker.QUERY_DEPTH_VALUE_8 + '&');

		File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/'
				+ storeFilename);
		File cacheFileDir = cacheFile.getParentFile();
		if (!cacheFileDir.exists() && !cacheFileDir.mkdirs()) {
			AppLogger.warn("mkdirs() failed for " + cacheFileDir);
		}

		if (!cacheFile.exists()) {
			try {
				storeImageData(this.key, new URL(imageURI), this.sid, cacheFile);
			} catch (IOException ex) {
				// Overlay failures are only logged, so image data already cached stays in place.
				AppLogger.warn(ex);
			}
		}
	}

	/**
	 * Download all frames of a multi-frame image to the file cache.
	 * 
	 * @throws IOException
	 *             IO exception
	 */
	private void downloadMultiFrameImageData() throws IOException {
		String path = createStudyPath() + '/' + "image" + '/' + this.imageId
				+ '/' + "version" + '/' + this.imageVersion + '/'
				+ "frame";
		String studyDir = createStudyPath();
		String tarURI = addIdentifiersToQuery("https://" + this.hostnameStorage + "/api/v3/storage/study"
				+ '/' + this.namespaceStorage + '/' + this.studyUID
				+ '/' + "image" + '/' + this.imageId + '/'
				+ "version" + '/' + this.imageVersion + '/' + "frame"
				+ "/all/" + this.imageType + '?' + "phi_namespace" + '=' + this.namespacePHI
				+ '&' + "depth" + '=' + this.imageDepth);

		String storeDir = CryptoUtils.hash(this.key, studyDir);
		File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/'
				+ CryptoUtils.hash(this.key, path));
		File cacheFileDir = cacheFile.getParentFile();
		if (!cacheFileDir.exists() && !cacheFileDir.mkdirs()) {
			AppLogger.warn("mkdirs() failed for " + cacheFileDir);
		}

		// While the marker exists, whether the download is running or done, later workers skip
		// this image.
		if (!cacheFile.exists()) {
			FileUtils.touch(cacheFile); // Touch the file to indicate the download has started
			try {
				// The archive is unpacked as separate frame files under storeDir, named from path,
				// type and depth.
				CryptoUtils.unTarToFile(this.key, CryptoUtils.convertUuidToBytes(this.key), new URL(tarURI),
						this.sid, getImageDataDir(), storeDir, path, this.imageType, this.imageDepth);
			} catch (IOException ex) {
				FileUtils.deleteQuietly(cacheFile); // a failed download is tried again on the next run
				throw ex;
			}
		}
	}

	/**
	 * Get the image data cache directory root.
	 * 
	 * @return the image data cache directory root
	 */
	private String getImageDataDir() {
		return Platform.getAppDataDir().toString() + '/' + "data";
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
		auditLogger.logError("ImageDataWorker: " + AppLogger.findFirstRelevantStackTraceElement(ex)
				+ "(" + ex.getClass().getName() + ")");
	}

	/**
	 * Get the attributes for an image.
	 * 
	 * @return the attributes of a image
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private JSONObject getImageAttributes() throws MalformedURLException, IOException {
		String imageAttrURI = addIdentifiersToQuery("https://" + this.hostnameStorage
				+ "/api/v3/storage/study" + '/' + this.namespaceStorage + '/' + this.studyUID
				+ '/' + "image" + '/' + this.imageId + '/'
				+ "version" + '/' + this.imageVersion + '/' + "attribute"
				+ '?' + "phi_namespace" + '=' + this.namespacePHI);

		return new JSONObject(URLUtils.toString(new URL(imageAttrURI), this.sid));
	}

	/**
	 * Get a GSPS object.
	 * 
	 * @return a GSPS object
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private JSONObject getGSPS() throws MalformedURLException, IOException {
		String gspsURI = addIdentifiersToQuery("https://" + this.hostnameStorage
				+ "/api/v3/storage/study" + '/' + this.namespaceStorage + '/' + this.studyUID
				+ '/' + "image" + '/' + this.imageId + '/'
				+ "version" + '/' + this.imageVersion + '/' + "gsps"
				+ '?' + "phi_namespace" + '=' + this.namespacePHI);

		return new JSONObject(URLUtils.toString(new URL(gspsURI), this.sid));
	}

	/**
	 * Get all the JSON attributes for an image.
	 * 
	 * @return all the JSON attributes for an image
	 * @throws MalformedURLException
	 *             invalid URL
	 * @throws IOException
	 *             IO exception
	 */
	private JSONObject getImageJSON() throws MalformedURLException, IOException {
		String imageJSONURI = addIdentifiersToQuery("https://" + this.hostnameStorage
				+ "/api/v3/storage/study" + '/' + this.namespaceStorage + '/' + this.studyUID
				+ '/' + "image" + '/' + this.imageId + '/'
				+ "version" + '/' + this.imageVersion + '/' + "json"
				+ '?' + "phi_namespace" + '=' + this.namespacePHI + '&'
				+ "all_dicom_values" + '=' + "1");

		return new JSONObject(URLUtils.toString(new URL(imageJSONURI), this.sid));
	}

	/**
	 * Store the image to a file.
	 * 
	 * @param key
	 *            key
	 * @param url
	 *            URL to fetch the data
	 * @param sid
	 *            session ID
	 * @param file
	 *            file
	 * @throws IOException
	 *             IO exception
	 */
	private void storeImageData(String key, URL url, String sid, File file)
			throws IOException {
		// This setting is read once in the constructor. When it is on, image data is written
		// without the key, but storeData always writes metadata with the key.
		if (this.isDisableImageDataEncryption) {
			CryptoUtils.writeUrlToFile(url, sid, file);
		} else {
			CryptoUtils.writeUrlToFile(CryptoUtils.convertUuidToBytes(key), url, sid, file);
		}
	}

	/**
	 * Store a string to a file.
	 * 
	 * @param key
	 *            key
	 * @param data
	 *            data
	 * @param dir
	 *            directory of the file
	 * @param name
	 *            name of the file object
	 */
	private void storeData(String key, String data, String dir, String name) {
		// The file name is derived from the key and a logical name such as
		// "image/<id>/version/<v>/attribute".
		File file = new File(dir + '/' + CryptoUtils.hash(key, name));
		CryptoUtils.writeStringToFile(CryptoUtils.convertUuidToBytes(key), data, file);
	}
}

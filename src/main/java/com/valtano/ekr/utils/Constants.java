/*
 * Holds the shared string constants for Dropbox syncing: connection settings, the remote sync
 * folder and its local counterpart, and the keys under which sync state and exclusion lists are
 * stored. DropboxApi reads the exclusion lists from the preferences file named by
 * EXCLUDES_FILES_FOLDER, using the EXCLUDES_FOLDER and EXCLUDES_FILES keys. It maps remote paths
 * under DROPBOX_SYNC_FOLDER onto RESOURCE_FOLDER inside the app data directory.
 */
package com.valtano.ekr.utils;

import java.io.File;

public class Constants {
	
	public static final String ACCESS_KEY_NAME="Access key";
	public static final String ACCESS_SECRET_NAME="Access secret key";
	
	// Dropbox connection details
	public static final String DROPBOX_APP_KEY="YOUR_DROPBOX_APP_KEY";
	public static final String DROPBOX_APP_SECRET_KEY="YOUR_DROPBOX_APP_SECRET";
	public static final String DROPBOX_USERNAME ="sync.user@mail.example";
	public static final String DROPBOX_PASSWORD ="YOUR_DROPBOX_PASSWORD";
	public static final String DROPBOX_DEFAULT_UPLOAD_FOLDER = "/uploadfolder";
	public static final String ACCOUNT_PREFS_NAME = "sync.user@mail.example";
	
	/**
	 * Has no leading or trailing slash. DropboxApi adds a leading slash when listing and strips
	 * "/" plus this prefix in getFile. It also passes this value to replaceAll as a regular
	 * expression, where its letters, underscore and slashes carry no special meaning.
	 */
	public static final String DROPBOX_SYNC_FOLDER="APP_FILMOP/prod/contents";
	public static final String UPLOAD_FOLDER = File.separator+ "camerafolder" +File.separator;
	
	// -----------------------------------------------------------------------------
	// Phonegap resource folder
	public static final String PATH_VERSION="https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml";
	/**
	 * Local root that mirrors DROPBOX_SYNC_FOLDER. A remote path such as
	 * /APP_FILMOP/prod/contents/js/app.js maps to dataDir/www_STARTER/js/app.js.
	 */
	public static final String RESOURCE_FOLDER = "www_STARTER";
	
	/**
	 * Wrapped in separators so getFile can append a relative directory straight after it. getFile
	 * also cuts it back at its last "/" to prefix a path that already begins with a slash.
	 */
	public static final String PHONEGAP_WWW_FOLDER_PATH = File.separator + RESOURCE_FOLDER + File.separator;
	
	public static final String CDV_PHOTO_PREFIX = "cdv_photo";
	
	public static final String INDEX_PATH = null;
	
	public static final String VERSION = "Version";
	
	public static final String DOWNLOAD_BLOCK_MANDATORY = "mandatory";
	public static final String DOWNLOAD_BLOCK_FORCE = "force download";
	public static final String DOWNLOAD_BLOCK_NAME = "Download block name";
	public static final String DOWNLOAD_BLOCK_SIZE = "Download block size";

	public static final String LOCAL_VERSION_KEY = "Local version";
	public static final String DROPBOX_VERSION_KEY = "Dropbox version";
	public static final String DOWNLOADED_BIGBLOCK_URL = "Downloaded Bigblock url";
	public static final String DOWNLOADED_BIGBLOCK_URL_DETAILS = "Downloaded Bigblock url Details";
	public static final String FILE_DOWLOAD_STATUS = "File download status";
	public static final String BIGBLOCK_DOWLOAD_STATUS = "Big block download status";
	
	public static final String TOTAL_BLOCK_COUNT = "Total block count";
	public static final String DOWNLOAD_FILE_COUNT = "Download file count";
	public static final String TOTAL_FILE_COUNT = "Total file count";
	public static final String TOTAL_BLOCK_SIZE = "Total block size";
	/**
	 * EXCLUDES_FILES_FOLDER names the preferences file, not a key. EXCLUDES_FOLDER and
	 * EXCLUDES_FILES are the keys inside it, each holding a comma-separated list that getFileCount
	 * loads.
	 */
	public static final String EXCLUDES_FOLDER = "Excludes Folder";
	public static final String EXCLUDES_FILES = "Excludes Files";
	public static final String EXCLUDES_FILES_FOLDER = "Excludes Files Folder";
	
}

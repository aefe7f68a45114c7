/*
 * Bridges JavaScript calls to Dropbox sync work for a Cordova app. `execute` dispatches each
 * action name to a handler. The handlers link a Dropbox session from a stored or passed token pair
 * and fetch a remote settings XML, which gives the version and the list of "block" zip archives.
 * They unzip chosen blocks into the app's web folder, pull Dropbox files through `DropboxApi`, and
 * upload local files. Progress and versions are kept in named `SharedPreferences` files that the
 * status actions read back. `getAvailableBigBlocks` must run before `sendSelectedBigBlocks`,
 * because it fills `bigblockArray`, which `DownloadBlocks` looks up by URL.
 */
package com.valtano.ekr.phonegap.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.valtano.ekr.utils.Constants;
import com.valtano.ekr.utils.DropboxApi;
import com.valtano.ekr.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds one Dropbox API object and the shared state between actions. The long downloads run on the
 * threads stored in `thread` and `threadDB`.
 */
public class DropboxPlugin extends CordovaPlugin {

	private final static String EKR_PLUGIN_VERSION = "V1.0";
	/**
	 * Group 1 captures an optional opening quote, and `\1` requires the same closing quote. Group
	 * 2 is the name: `attachment; filename="pages.zip"` yields `pages.zip`. Matching ignores case.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
			"attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*",
			Pattern.CASE_INSENSITIVE);
	private String camPicdate;

	/**
	 * Set in `initialize`. Every handler and worker thread reaches the activity, and through it
	 * the preferences files, by this reference.
	 */
	public CordovaInterface cordova;

	public CordovaWebView webView;

	ConnectivityManager mConnectivityManager;

	NetworkInfo mNetworkInfo;

	// Dropbox api instance for android
	DropboxAPI<AndroidAuthSession> mDBApi = null;

	// Accesstype Dropbox
	Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	// Download threads
	Thread thread = null;

	/**
	 * Worker started by `startDropboxWithToken` to run `downloadFileList`. That method also
	 * interrupts this thread once all files are fetched.
	 */
	Thread threadDB = null;

	// Index file name read from the settings XML
	private String indexFile = "";

	// Names of the files uploaded to Dropbox
	JSONArray sentFiles = new JSONArray();

	/**
	 * Block metadata cached by `getAvailableBigBlocks`, as one JSON object per `block` element.
	 * `DownloadBlocks` matches URLs against it to find sizes and `destination_path`.
	 * `startDropBoxTimer` empties it when the version is unchanged.
	 */
	JSONArray bigblockArray = new JSONArray();

	// for token and secret
	AccessTokenPair accessTokenPairJS = null;

	/**
	 * Filled from the settings XML and mirrored into the default preferences, where
	 * `sendFilesToDropbox` reads it.
	 */
	private String dropboxUploadFolder = "";

	/**
	 * Taken from the settings XML by `getDownloadBlocks`. `sendSelectedBigBlocks` re-reads the
	 * stored copy from the default preferences before deciding its reply.
	 */
	private boolean dropboxReadingDisabled = false;

	/**
	 * Only keeps the two references. The Dropbox API object is built later, on the first `execute`
	 * call.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		this.cordova = cordova;
		this.webView = webView;

	}

	/**
	 * Returns true when the action is recognised and accepted. Background actions answer later
	 * through the callback. False means the action is unknown or it failed before a thread was
	 * started.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Built once per plugin instance, so a token pair set by one action stays in effect for
		// later actions.
		if (this.mDBApi == null) {
			// Create the Dropbox API instance on first use
			AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
					"YOUR_DROPBOX_APP_SECRET");
			AndroidAuthSession session = new AndroidAuthSession(appKeys,
					ACCESS_TYPE);
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		}

		// Restores the persisted token pair and reports success only if the session is linked. It
		// then checks the remote version. The cached block list is kept when the version changed
		// and cleared when it did not.
		if (action.equals("startDropBoxTimer")) {

			try {
				System.out
						.println("-------------------------->Action: login");

				// Null when no complete key/secret pair has been stored yet. The session is then
				// left as it was.
				String[] keys = getStoredKeys();

				if (keys != null) {
					AccessTokenPair access = new AccessTokenPair(keys[0],
							keys[1]);
					mDBApi.getSession().setAccessTokenPair(access);
				}
				if (mDBApi.getSession().isLinked()) {
					callbackContext.success();
					System.out
							.println("-------------------------->Login successfuly completed.....");
					try {
						// `showVersion` returns true only when the remote version text differs
						// from the stored local one, ignoring case.
						if (showVersion()) {
							System.out
									.println("-------------------------->version changed");
							callbackContext.success();
							System.out.println(EKR_PLUGIN_VERSION
									+ "startDropBoxTimer--->"
									+ bigblockArray.toString());

						}

						else {
							bigblockArray = new JSONArray();
						}
					} catch (Exception es) {
						System.out
								.println("-------------------------->Exception in plugin1");
						// The error text depends on connectivity: "Login Failed" while online and
						// "No network coverage" while offline. The same split is used by every
						// handler below with its own message.
						if (Utilities.isConnected(cordova.getActivity())) {
							callbackContext.error("Login Failed");
						} else {
							callbackContext.error("No network coverage");
						}
					}

					return true;

				} else {

					if (Utilities.isConnected(cordova.getActivity())) {
						callbackContext.error("Login Failed");
					} else {

						callbackContext.error("No network coverage");
					}

					return false;
				}

			} catch (Exception es) {
				es.printStackTrace();
				System.out
						.println("-------------------------->Exception in plugin2");

				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Login Failed");
				} else {

					callbackContext.error("No network coverage");
				}

				return false;

			}
		}

		else if (action.equals("showBigBlocksDownloadSizeStatus")) {
			// Joins four stored progress values with slashes, for example `2048/90000/BB1/BB3`. A
			// key never written shows as `null` in its slot.
			System.out
					.println("-------------------------->Action: showBigBlocksDownloadSizeStatus");
			try {
				SharedPreferences prefs = cordova.getActivity()
						.getSharedPreferences("Big block download status",
								Context.MODE_PRIVATE);
				String DownloadBlocksize = prefs.getString(
						"Download block size", null);
				String Totalblocksize = prefs.getString("Total block size",
						null);
				String DownloadBlockName = prefs.getString(
						"Download block name", null);
				String Totalblockcount = prefs.getString("Total block count",
						null);
				System.out
						.println("-------------------------->DownloadBlockSize: "
								+ DownloadBlocksize
								+ " TotalBlockSize: "
								+ Totalblocksize
								+ " DownloadBlockName: "
								+ DownloadBlockName
								+ " TotalBlockcount: " + Totalblockcount);

				callbackContext.success(DownloadBlocksize + "/" + Totalblocksize
						+ "/" + DownloadBlockName + "/" + Totalblockcount);
				return true;
			} catch (Exception e) {

				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}

				return false;
			}

		}

		else if (action.equals("showVersion")) {
			// Refreshes the stored remote version first, so the reply carries the latest remote
			// value. The reply has the form `local,remote`; the local part is `null` before any
			// sync.
			System.out
					.println("-------------------------->Action: showVersion");
			try {
				showVersion();

				SharedPreferences prefs = cordova.getActivity()
						.getSharedPreferences("Version", Context.MODE_PRIVATE);
				String localversion = prefs.getString("Local version", null);

				String Dropboxversion = prefs.getString("Dropbox version", null);

				System.out
						.println("-------------------------->version: "
								+ localversion + "," + Dropboxversion);

				callbackContext.success(localversion + "," + Dropboxversion);
				return true;
			} catch (Exception e) {

				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}

				return false;
			}

		}

		else if (action.equals("showSyncFileCount")) {
			// During a file-list sync these are the files still to download and the total, for
			// example `3/10`. During block downloads the same keys hold `BBn` labels written by
			// `DownloadBlocks`.
			System.out
					.println("-------------------------->Action: showSyncFileCount");
			try {
				SharedPreferences prefs = cordova.getActivity()
						.getSharedPreferences("File download status",
								Context.MODE_PRIVATE);
				String downloadFileCount = prefs.getString(
						"Download file count", null);
				String totalFileCount = prefs.getString("Total file count",
						null);

				System.out
						.println("-------------------------->downloadFileCount: "
								+ downloadFileCount
								+ " totalFileCount: "
								+ totalFileCount);

				callbackContext
						.success(downloadFileCount + "/" + totalFileCount);
				return true;
			} catch (Exception e) {
				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}
				return false;
			}

		}

		else if (action.equals("startDropboxWithToken")) {

			try {
				// The argument is one comma-separated string: part 0 is the token, part 1 the
				// secret, part 3 the force flag, and part 2 is not read. Fewer than four parts
				// throws, and the catch reports an error.
				String devicedetails = args.getString(0);

				String[] deviceDetail = devicedetails.split(",");

				// Brackets and double quotes are stripped from token and secret. So
				// `["abc","def",x,false]` gives token `abc` and secret `def`.
				String java_token = deviceDetail[0].replace("[", "").replace("]", "")
						.replace("\"", "");
				String java_secret = deviceDetail[1].replace("[", "").replace("]", "")
						.replace("\"", "");

				accessTokenPairJS = new AccessTokenPair(java_token, java_secret);

				// Persisting the pair lets later actions, and `downloadFile`, link the session
				// without JavaScript passing it again.
				storeKeys(accessTokenPairJS.key, accessTokenPairJS.secret);

				System.out
						.println("-------------------------->startDropboxWithToken: token received");

				mDBApi.getSession().setAccessTokenPair(accessTokenPairJS);

				// Only brackets are removed here. A quoted flag such as `"true"` keeps its quotes,
				// and `Boolean.valueOf` then yields false. Only the bare text true, in any case,
				// gives true.
				boolean is_force_download = Boolean.valueOf(deviceDetail[3]
						.replace("[", "").replace("]", ""));

				// With the force flag off, the Dropbox file list is downloaded in the background
				// and the pages are reloaded afterwards. With it on, nothing is downloaded by this
				// action.
				if (!is_force_download) {

					threadDB = new Thread() {
						public void run() {

							try {

								// getting files from Dropbox Folder
								downloadFileList();
								webView.sendJavascript("javascript:reloadPages();");

							} catch (Exception e1) {
								if (Utilities.isConnected(cordova
										.getActivity())) {
									callbackContext.error("Download Failed");
								} else {
									callbackContext
											.error("No network coverage");
								}
							}
						}
					};
					threadDB.start();
				}

				// Returns as soon as the worker starts. Only a failure inside the worker reaches
				// JavaScript, through an error callback.
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}
				return false;
			}

		}

		else if (action.equals("getAvailableBigBlocks")) {
			System.out
					.println("-------------------------->Action: getAvailableBigBlocks: ");
			try {

				// The filtered list is cached in the field as well as returned, because
				// `sendSelectedBigBlocks` depends on it later.
				bigblockArray = getDownloadBlocks();
				System.out.println("-------------------------->"
						+ "getAvailableBigBlocks--->" + bigblockArray.toString()
						+ bigblockArray.length());

				callbackContext.success(bigblockArray);
				return true;
			} catch (Exception e) {
				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}
				return false;
			}
		}

		else if (action.equals("sendFilesToDropbox")) {
			try {

				// `sendFilesToDropbox` catches its own exceptions. A partial upload therefore
				// still replies success, carrying the names sent so far.
				sendFilesToDropbox();

				callbackContext.success(sentFiles);
				// Reset after replying, so the next call reports only files uploaded by that call.
				sentFiles = new JSONArray();
				return true;
			} catch (Exception e) {
				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}
				return false;
			}
		}

		else if (action.equals("sendSelectedBigBlocks")) {
			try {
				String selectedBigBlocks = null;
				// An empty string or the text `null` means no blocks were chosen. Otherwise
				// backslashes, brackets and quotes are stripped: `["u1","u2"]` becomes `u1,u2` and
				// then splits into two URLs.
				if (args.getString(0) != null
						&& !args.getString(0).equalsIgnoreCase("")
						&& !args.getString(0).equalsIgnoreCase("null")) {
					selectedBigBlocks = args.getString(0)
							.replaceAll("\\\\", "").replace("[", "")
							.replace("]", "").replace("\"", "");
				}
				System.out
						.println("-------------------------->Action: sendSelectedBigBlocks: "
								+ args.getString(0));

				String[] selectedBigBlocksArray = selectedBigBlocks != null
						&& selectedBigBlocks.length() > 0 ? selectedBigBlocks
						.split(",") : null;

				System.out.println("-------------------------->"
						+ "sendSelectedBigBlocks after--------->"
						+ (selectedBigBlocks != null ? selectedBigBlocks
								.length() : 0));

				final String[] finalSelectedBigBlocksArray = selectedBigBlocksArray;

				// The downloads run off the calling thread. The reply comes from inside `run` once
				// the blocks are processed.
				thread = new Thread() {

					public void run() {

						try {

							// Downloading the selected big blocks
							boolean bigblockStatus = true;

							// With no blocks selected the status stays true, so the version
							// handling below still runs.
							if (finalSelectedBigBlocksArray != null) {
								System.out
										.println("-------------------------->"
												+ EKR_PLUGIN_VERSION
												+ " Before DownloadBlocks status: "
												+ bigblockStatus);
								bigblockStatus = DownloadBlocks(finalSelectedBigBlocksArray);
								System.out
										.println("-------------------------->"
												+ EKR_PLUGIN_VERSION
												+ " After DownloadBlocks status: "
												+ bigblockStatus);
							} else {
								System.out
										.println("-------------------------->"
												+ EKR_PLUGIN_VERSION
												+ " No BigBlocks to download. isValidDFile status: "
												+ bigblockStatus);
							}
							System.out
									.println("-------------------------->"
											+ EKR_PLUGIN_VERSION
											+ " isValidDFile status: "
											+ bigblockStatus);

							// When reading is disabled in settings, or the version is unchanged,
							// the reply is `false`. The remote version is then promoted to local
							// and the pages are reloaded. Otherwise the reply is `true` and the
							// local version is left untouched, so it still reads as changed.
							if (bigblockStatus) {
								final SharedPreferences applicationPrefs = PreferenceManager
										.getDefaultSharedPreferences(cordova
												.getActivity());

								dropboxReadingDisabled = applicationPrefs
										.getBoolean("dropboxReadingDisabled",
												false);

								boolean isChanged = showVersion();
								if (dropboxReadingDisabled || !isChanged) {
									callbackContext.success("false");
									SharedPreferences prefs1 = cordova
											.getActivity()
											.getSharedPreferences("Version",
													Context.MODE_PRIVATE);

									Editor edit2 = prefs1.edit();

									edit2.putString(
											"Local version",
											prefs1.getString("Dropbox version",
													null));
									edit2.commit();
									webView.sendJavascript("javascript:reloadPages();");

								} else {
									System.out
											.println("-------------------------->dropboxReadingDisabled value"
													+ (dropboxReadingDisabled || !isChanged ? false
															: true));
									callbackContext.success("true");
								}

								System.out.println("-------------------------->"
										+ EKR_PLUGIN_VERSION
										+ " Before downloadFileList status: "
										+ bigblockStatus);
								System.out.println("-------------------------->"
										+ EKR_PLUGIN_VERSION
										+ " After downloadFileList status: "
										+ bigblockStatus);
							} else {
								System.out
										.println("-------------------------->"
												+ EKR_PLUGIN_VERSION
												+ " Skipping downloadFileList as status is: "
												+ bigblockStatus);
								// Reached when a block could not be fetched after its retries, or
								// when its download threw inside `DownloadBlocks`.
								callbackContext.error("Download Failed");
							}

							System.out
									.println("-------------------------->before refreshed ");

							System.out
									.println("-------------------------->after refreshed ");

						} catch (Exception e1) {
							System.out
									.println("-------------------------->errore");
							if (Utilities.isConnected(cordova.getActivity())) {
								callbackContext.error("Download Failed");
							} else {
								callbackContext.error("No network coverage");
							}
						}
					}

				};

				thread.start();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				if (Utilities.isConnected(cordova.getActivity())) {
					callbackContext.error("Dropbox not linked");
				} else {
					callbackContext.error("No network coverage");
				}
				return false;
			}
		}

		return false;
	}

	/**
	 * The preferences file is cleared first, so it holds only this pair. `commit` writes
	 * synchronously before the method returns.
	 */
	private void storeKeys(String key, String secret) {
		clearKeys();
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(
				"account@example.com", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("Access key", key);
		edit.putString("Access secret key", secret);
		edit.commit();
	}

	/**
	 * Both values must be present. A lone key or a lone secret counts as nothing stored, and null
	 * is returned so callers fall back to the in-memory pair.
	 */
	private String[] getStoredKeys() {
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(
				"account@example.com", Context.MODE_PRIVATE);
		String key = prefs.getString("Access key", null);
		String secret = prefs.getString("Access secret key", null);
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Removes every entry in the account preferences file, not only the two key entries.
	 */
	private void clearKeys() {
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(
				"account@example.com", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();

		edit.clear();
		edit.commit();
	}

	// authentication of Dropbox
	private AccessTokenPair authentication() throws Exception {

		try {

			// Returns the pair last passed in by `startDropboxWithToken`. It is null if that
			// action has not run since the plugin was created.
			return accessTokenPairJS;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// Parsing of returned XML
	public Document getParseXML(String response) {

		// Returns null if parsing fails. Callers then throw on their first element lookup, and
		// their own catch handles it.
		Document xmlDocument = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();

			// Only this exact declaration text is removed. The body is then wrapped in a `<root>`
			// element, so the parser sees one document root even if the response has several
			// top-level elements.
			response = response.replace(
					"<?xml version=\"1.0\" encoding=\"utf-8\" ?>", "");

			String xml = "<root>" + response + "</root>";
			is.setCharacterStream(new StringReader(xml));

			xmlDocument = db.parse(is);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return xmlDocument;
	}

	// Get file details using httpurl connection
	public HttpsURLConnection getFileDetails(String url) throws Exception {

		// This is a static switch that turns off automatic redirects for all later
		// `HttpURLConnection`s in the process. Redirects are then handled by hand below, following
		// one hop only.
		HttpsURLConnection.setFollowRedirects(false);

		HttpsURLConnection connection = null;

		try {

			URL Url = new URL(url);

			connection = (HttpsURLConnection) Url.openConnection();
			// A HEAD request only probes the status. The connection handed back is a fresh one,
			// which uses the default GET method, for the caller to read.
			connection.setRequestMethod("HEAD");

			int response = connection.getResponseCode();
			// A 301, 302 or 303 reopens the `Location` target. Any other non-200 code returns the
			// probed HEAD connection, so callers must check its response code themselves.
			if (response != HttpURLConnection.HTTP_OK) {
				if (response == HttpURLConnection.HTTP_MOVED_TEMP
						|| response == HttpURLConnection.HTTP_MOVED_PERM
						|| response == HttpURLConnection.HTTP_SEE_OTHER) {
					String newUrl = connection.getHeaderField("Location");
					Url = new URL(newUrl);

					connection = (HttpsURLConnection) Url.openConnection();

				}
			} else {
				// a HEAD answer has no body: the caller reads it through a GET
				connection = (HttpsURLConnection) Url.openConnection();
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					do {
						System.out
								.println("-------------------------->Network connection Not available...");
					} while (!Utilities.isConnected(cordova.getActivity()));

					thread.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		return connection;
	}

	// Comparing versions of xml
	public boolean showVersion() throws Exception {
		// Stays false on any failure while online, so a fetch error reads as "version unchanged".
		boolean isChanged = false;
		try {

			InputStream inputStream = null;

			String version = "";
			try {
				version = Build.VERSION.RELEASE;// get version string

			} catch (Exception e) {
				System.out
						.println("-------------------------->errore nel recupero OS");
			}
			System.out.println("-------------------------->" + version);

			System.out
					.println("-------------------------->https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml");

			// Android releases whose version string starts with `6`, such as `6.0.1`, open the
			// stream directly. Other releases go through the HEAD probe and its manual redirect
			// handling.
			if (version.startsWith("6")) {
				System.out
						.println("--------------------------> CUSTOMIZZAZIONE CON IL OS 6");
				inputStream = new URL("https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml")
						.openStream();
			} else {
				System.out
						.println("--------------------------> COME ERA PRIMA ");
				HttpsURLConnection connection = getFileDetails("https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml");
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					inputStream = connection.getInputStream();
				}
			}

			// A null stream means the probe did not end in HTTP 200. Throwing sends this into the
			// catch below.
			if (inputStream == null) {
				throw new Exception();
			}

			// Lines are joined without newlines. That is harmless for XML, but text nodes keep any
			// indentation from the source.
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();

			Document document = getParseXML(sb.toString());
			if (Utilities.isStringPopulated(document.getElementsByTagName(
					"version").item(0))) {

				SharedPreferences prefs = cordova.getActivity()
						.getSharedPreferences("Version", Context.MODE_PRIVATE);
				String localversion = prefs.getString("Local version", null);
				String dropboxversion = document
						.getElementsByTagName("version").item(0)
						.getTextContent();

				System.out.println("-------------------------->versione file"
						+ dropboxversion);

				// The remote version is stored even when it matches, so the `showVersion` action
				// and the later promotion to local read the newest value.
				Editor edit = prefs.edit();
				edit.putString("Dropbox version", dropboxversion);
				edit.commit();

				// A missing local version is null, and `equalsIgnoreCase(null)` is false. So the
				// first check after install counts as changed.
				if (!dropboxversion.equalsIgnoreCase(localversion)) {
					isChanged = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					while (!Utilities.isConnected(cordova.getActivity())) {

					}

					thread.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		return isChanged;
	}

	// Get bigblocks
	public JSONArray getDownloadBlocks() throws Exception {
		// Also refreshes the stored settings (upload folder, reading flag, exclude lists) as a
		// side effect. The result holds only blocks still to be fetched.
		JSONArray bigBkArray = new JSONArray();
		try {
			InputStream inputStream = null;

			String version = "";
			try {
				version = Build.VERSION.RELEASE;// get version string

			} catch (Exception e) {
				System.out
						.println("-------------------------->errore nel recupero OS");
			}
			System.out.println("-------------------------->" + version);

			System.out
					.println("-------------------------->https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml");

			if (version.startsWith("6")) {
				System.out
						.println("--------------------------> CUSTOMIZZAZIONE CON IL OS 6");
				inputStream = new URL("https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml")
						.openStream();
			} else {
				System.out
						.println("--------------------------> COME ERA PRIMA ");
				HttpsURLConnection connection = getFileDetails("https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml");
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					inputStream = connection.getInputStream();
				}
			}

			if (inputStream == null) {
				throw new Exception();
			}

			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			while ((line = reader.readLine()) != null) {
				System.out.println("-------------------------->" + line);

				sb.append(line);
			}
			reader.close();

			Document document = getParseXML(sb.toString());

			if (document.getElementsByTagName("indexfile").getLength() > 0) {

				indexFile = document.getElementsByTagName("indexfile").item(0)
						.getTextContent();

			}
			// When the tag is absent, the stored folder falls back to `/uploadfolder`. The field
			// itself keeps its previous value.
			if (document.getElementsByTagName("dropboxUploadFolder").getLength() > 0) {
				dropboxUploadFolder = document
						.getElementsByTagName("dropboxUploadFolder").item(0)
						.getTextContent();

				final SharedPreferences applicationPrefs = PreferenceManager
						.getDefaultSharedPreferences(cordova.getActivity());

				applicationPrefs.edit()
						.putString("dropboxUploadFolder", dropboxUploadFolder)
						.commit();
				System.out
						.println("-------------------------->dropboxUploadFolder file: "
								+ dropboxUploadFolder);
			} else {
				final SharedPreferences applicationPrefs = PreferenceManager
						.getDefaultSharedPreferences(cordova.getActivity());
				applicationPrefs.edit()
						.putString("dropboxUploadFolder", "/uploadfolder")
						.commit();
			}

			if (document.getElementsByTagName("dropboxReadingDisabled")
					.getLength() > 0) {

				// `Boolean.valueOf` gives true only for the text true, ignoring case. Any other
				// text disables nothing.
				dropboxReadingDisabled = Boolean.valueOf(document
						.getElementsByTagName("dropboxReadingDisabled").item(0)
						.getTextContent());
				System.out
						.println("-------------------------->dropboxReadingDisabled file: "
								+ dropboxReadingDisabled);
				final SharedPreferences applicationPrefs = PreferenceManager
						.getDefaultSharedPreferences(cordova.getActivity());
				applicationPrefs.edit()
						.putBoolean("dropboxReadingDisabled",
								dropboxReadingDisabled).commit();
			} else {
				final SharedPreferences applicationPrefs = PreferenceManager
						.getDefaultSharedPreferences(cordova.getActivity());
				applicationPrefs.edit()
						.putBoolean("dropboxReadingDisabled", false).commit();
			}

			SharedPreferences prefs = cordova.getActivity()
					.getSharedPreferences("Excludes Files Folder",
							Context.MODE_PRIVATE);
			Editor edit = prefs.edit();

			// Storing Excludes files and folders

			if (Utilities.isStringPopulated(document.getElementsByTagName(
					"excludeFiles").item(0))) {

				System.out
						.println("-------------------------->ExcludeFile   : "
								+ document.getElementsByTagName("excludeFiles")
										.item(0).getTextContent());

				edit.putString(
						"Excludes Files",
						document.getElementsByTagName("excludeFiles").item(0)
								.getTextContent());
			}
			if (Utilities.isStringPopulated(document.getElementsByTagName(
					"excludeFolders").item(0))) {
				System.out
						.println("-------------------------->ExcludeFolders: "
								+ document.getElementsByTagName("excludeFolders")
										.item(0).getTextContent());
				edit.putString(
						"Excludes Folder",
						document.getElementsByTagName("excludeFolders").item(0)
								.getTextContent());
			}
			edit.commit();

			SharedPreferences prefs1 = cordova.getActivity()
					.getSharedPreferences("Downloaded Bigblock url",
							Context.MODE_PRIVATE);
			// Nothing downloaded yet means an empty list
			String downloadedbblocks = prefs1.getString(
					"Downloaded Bigblock url Details", "");

			// Each child node of a block becomes a JSON key holding its text. Whitespace between
			// tags adds a `#text` key, and a repeated child name keeps its last value.
			NodeList nodeList = document.getElementsByTagName("block");
			for (int i = 0; i < nodeList.getLength(); i++) {

				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					JSONObject jsonobject = new JSONObject();

					NodeList nodeList2 = nodeList.item(i).getChildNodes();
					for (int k = 0; k < nodeList2.getLength(); k++) {

						jsonobject.put(nodeList2.item(k).getNodeName(),
								nodeList2.item(k).getTextContent());
					}

					// The already-downloaded list is one comma-joined string, and the test is a
					// substring match on it. A block that is already downloaded is listed again
					// only when its `force_download` child is true. A block without a `url` child
					// throws here and ends the loop with the blocks gathered so far.
					if (!downloadedbblocks.contains(jsonobject.getString("url"))
							|| (downloadedbblocks.contains(jsonobject
									.getString("url")) && jsonobject.optBoolean("force_download"))) {
						bigBkArray.put(jsonobject);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					do {
						System.out
								.println("-------------------------->Network connection Not available...");
					} while (!Utilities.isConnected(cordova.getActivity()));

					thread.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		return bigBkArray;
	}

	/**
	 * Returns true only if every URL yields a stream and unzips without an exception. The first
	 * URL that cannot be fetched returns false at once; earlier blocks stay extracted and
	 * recorded.
	 */
	public boolean DownloadBlocks(String[] bigBlockArray) throws Exception {
		boolean DownloadBlocks_status = false;
		try {
			for (int i = 0; i < bigBlockArray.length; i++) {
				String bigBlockPath = bigBlockArray[i];

				HttpURLConnection connection = null;

				SharedPreferences prefs = cordova.getActivity()
						.getSharedPreferences("Downloaded Bigblock url",
								Context.MODE_PRIVATE);
				SharedPreferences prefs1 = cordova.getActivity()
						.getSharedPreferences("Big block download status",
								Context.MODE_PRIVATE);

				SharedPreferences prefs2 = cordova.getActivity()
						.getSharedPreferences("File download status",
								Context.MODE_PRIVATE);
				String downloadedbblocks = prefs.getString(
						"Downloaded Bigblock url Details", null);

				System.out
						.println("-------------------------->"
								+ EKR_PLUGIN_VERSION + " BigBlock path: "
								+ bigBlockPath);

				final Editor editPrefs = prefs.edit();
				final Editor edit1 = prefs1.edit();
				final Editor edit2 = prefs2.edit();
				System.out
						.println(" -------------------------->dopo editor");

				// At most three probes in all. The counter starts at 1, and the loop breaks after
				// the third call, when it reaches 3.
				connection = getFileDetails(bigBlockPath);

				URL DownloadUrl = new URL(bigBlockPath);

				int count = 1;

				while (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					System.out
							.println(" -------------------------->dentro while");

					connection.disconnect();
					connection = getFileDetails(bigBlockPath);
					count = count + 1;
					if (count == 3) {
						break;
					}

				}

				String bigBlockFolderName = null;

				InputStream inputStream = null;

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					System.out
							.println(" -------------------------->dentro if");

					// The selected URL is looked up in the cached list, ignoring case. The total
					// size comes from `Content-Length`, then from the block's `filesize` child,
					// and otherwise is `NA`.
					for (int i2 = 0; i2 < bigblockArray.length(); i2++) {

						System.out
								.println(" -------------------------->dentro ciclo con "
										+ bigblockArray.getJSONObject(i2)
												.getString("url"));
						if (bigblockArray.getJSONObject(i2).getString("url")
								.equalsIgnoreCase(bigBlockPath)) {
							if (connection.getContentLength() == -1) {
								if (bigblockArray.getJSONObject(i2).has(
										"filesize")) {
									edit1.putString(
											"Total block size",
											""
													+ bigblockArray
															.getJSONObject(i2)
															.getString(
																	"filesize"));
								} else {
									edit1.putString("Total block size", "NA");
								}
							} else {
								edit1.putString("Total block size", ""
										+ connection.getContentLength());
							}

							if (bigblockArray.getJSONObject(i2).has(
									"destination_path")) {
								bigBlockFolderName = bigblockArray
										.getJSONObject(i2).getString(
												"destination_path");
							}
							break;
						}
					}

					// Without a `destination_path`, the folder name is derived from the response
					// headers or the URL. For example, `.../pages?dl=1` with type
					// `application/zip` gives `pages.zip`.
					if (bigBlockFolderName == null) {
						bigBlockFolderName = guessFileName(
								connection.getURL().toString(),
								connection.getHeaderField("content-disposition"),
								connection.getContentType());
					}
					System.out.println("V1.0 BigBlock folderName ---->"
							+ bigBlockFolderName);

					String version = "";
					try {
						version = Build.VERSION.RELEASE;// get version string

					} catch (Exception e) {
						System.out
								.println("-------------------------->errore nel recupero OS");
					}
					System.out.println("-------------------------->" + version);

					System.out
							.println("-------------------------->https://www.dropbox.com/s/dl/1n5ck2izkuj4mho/settings_extended.xml");
					// Same release split as `showVersion`. Release 6 opens a new stream from the
					// original URL; other releases read the probed connection.
					if (version.startsWith("6")) {
						System.out
								.println("--------------------------> CUSTOMIZZAZIONE CON IL OS 6");
						inputStream = DownloadUrl.openStream();
					} else {
						System.out
								.println("--------------------------> COME ERA PRIMA ");
						inputStream = new BufferedInputStream(
								connection.getInputStream());
					}

				}

				if (inputStream == null) {
					return false;
				}

				// Progress labels use a 1-based position. The second of three blocks writes `BB2`
				// as the name and `BB3` as the count into both status files.
				int i1 = i + 1;

				edit1.putString("Download block name", "BB" + (i1));
				// Must be written before `getZipFiles` runs, because that method parses this value
				// as an integer and adds to it.
				edit1.putString("Download block size", "0");

				// Read from the preferences before the pending commit below, so it still holds the
				// previous block's total. It is only logged.
				String Old_Download_block_size = prefs1.getString(
						"Download block size", "");

				System.out
						.println("-------------------------->DOWNLOAD_BLOCK_SIZE"
								+ Old_Download_block_size);
				edit1.putString("Total block count", "BB"
						+ (bigBlockArray.length));
				edit1.commit();

				edit2.putString("Total file count", "BB"
						+ (bigBlockArray.length));
				edit2.putString("Download file count", "BB" + (i1));
				edit2.commit();

				getZipFiles(inputStream, bigBlockFolderName);

				// The URL is appended to the comma-joined list. `getDownloadBlocks` then skips
				// this block next time unless it is forced.
				if (Utilities.isStringPopulated(downloadedbblocks)) {

					editPrefs.putString("Downloaded Bigblock url Details",
							prefs.getString("Downloaded Bigblock url Details",
									null)
									+ "," + bigBlockPath);
					editPrefs.commit();
				} else {
					editPrefs.putString("Downloaded Bigblock url Details",
							bigBlockPath);
					editPrefs.commit();
				}

				// An empty array leaves the status false. A split of a non-empty selection has at
				// least one element.
				DownloadBlocks_status = true;

			}
		} catch (Exception e) {
			System.out
					.println("-------------------------->eeeeeeeeeeeeeeeeerrore quiiiiiiiiiiiiiiiiii");
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					while (!Utilities.isConnected(cordova.getActivity())) {

					}

					thread.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			DownloadBlocks_status = false;
		}

		return DownloadBlocks_status;
	}

	public void getZipFiles(InputStream inputStream, String bigBlockFolderName)
			throws Exception {

		try {
			final String FILE_PATH = cordova.getActivity()
					.getApplicationInfo().dataDir
					+ Constants.PHONEGAP_WWW_FOLDER_PATH;

			System.out
					.println("------------------------>V1.0 To store path: "
							+ FILE_PATH);

			// When the configured path does not end in a separator, its parent folder is the
			// containment boundary.
			final File baseFolder = FILE_PATH.endsWith(File.separator) ? new File(
					FILE_PATH) : new File(FILE_PATH).getParentFile();

			byte[] buffer = new byte[1024];

			ZipInputStream zipis = new ZipInputStream(inputStream);

			System.out.println("------------------------>V1.0 zipinputstream-->"
					+ zipis);

			ZipEntry ze = zipis.getNextEntry();

			System.out.println("------------------------>" + ze);

			while (ze != null) {
				System.out.println("------------------------>zipentry no null");

				String fileName = ze.getName();

				fileName = FILE_PATH + fileName;
				System.out.println("------------------------>" + fileName);

				// Only the last extension is dropped: `pages.zip` gives `pages`, and
				// `block.v2.zip` gives `block.v2`.
				String name = FilenameUtils.removeExtension(bigBlockFolderName);

				System.out.println("------------------------>V1.0 folderNameWOExt: "
						+ name);

				// Entries already starting with the folder name keep their path, and all others
				// are placed under it. With name `pages`, the entry `index.html` becomes
				// `pages/index.html`, while `pages/index.html` stays as it is. The first test
				// matches only when the web path itself ends with four slashes and the name.
				if (FILE_PATH.endsWith("////" + name)
						|| ze.getName().startsWith(name)) {
					fileName = FILE_PATH + ze.getName();
				} else {
					fileName = FILE_PATH + name + "/" + ze.getName();
				}

				System.out
						.println("------------------------>V1.0 Zip file path: "
								+ fileName);

				// A resolved path outside the base folder, such as an entry named `../x`, throws.
				// This aborts the rest of the archive.
				if (!isInsideFolder(baseFolder, new File(fileName))) {
					throw new IOException("Zip entry outside target folder: "
							+ ze.getName());
				}

				if (!ze.isDirectory()) {

					// Parent folders are created first. `FileOutputStream` truncates any earlier
					// copy of the file.
					File files = new File(fileName);

					(new File(files.getParent())).mkdirs();

					files.createNewFile();
					System.out.println("V1.0 Zip file path: " + files.getPath());

					FileOutputStream fout = new FileOutputStream(files);

					while (true) {

						// For a `ZipInputStream`, `read` returns -1 at the end of the current
						// entry, not at the end of the archive.
						int read = zipis.read(buffer, 0, 1024);
						if (read < 0) {
							break;
						}
						fout.write(buffer, 0, read);

					}
					fout.close();

					files.setLastModified(Utilities.longToDate(ze.getTime())
							.getTime());

					System.out.println("V1.0 Zip File downloaded Path: "
							+ fileName);

				} else {
					(new File(fileName)).mkdirs();
				}

				zipis.closeEntry();

				SharedPreferences prefs1 = cordova.getActivity()
						.getSharedPreferences("Big block download status",
								Context.MODE_PRIVATE);
				Editor edit1 = prefs1.edit();

				System.out.println("V1.0 zipentry--->" + ze.getCompressedSize());
				// Adds this entry's compressed size to the running block total. For example, after
				// entries of 500 and 700 bytes it reads `1200`.
				edit1.putString("Download block size",
						""
								+ (Integer.parseInt(prefs1.getString(
										"Download block size", null)) + ze
										.getCompressedSize()));
				edit1.commit();
				ze = zipis.getNextEntry();
			}

			zipis.close();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					do {
						System.out
								.println("-------------------------->Network connection Not available...");
					} while (!Utilities.isConnected(cordova.getActivity()));
					thread.resume();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The original exception is rethrown, so `DownloadBlocks` sees the failure.
			throw e;
		}

	}

	/**
	 * Canonical paths resolve `..` and symbolic links. Appending a separator before the prefix
	 * test means a base of `/data/www` does not accept `/data/www2/a`.
	 */
	private static boolean isInsideFolder(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator);
	}

	/**
	 * Shows `Reading.....` while the list is fetched. Then both counters start at the total; the
	 * download count drops by one per file that succeeds, so files that fail keep the remaining
	 * count above zero.
	 */
	public void downloadFileList() throws Exception {
		SharedPreferences prefs1 = cordova.getActivity()
				.getSharedPreferences("Version", Context.MODE_PRIVATE);
		SharedPreferences prefs2 = cordova.getActivity()
				.getSharedPreferences("File download status",
						Context.MODE_PRIVATE);
		try {
			Editor edit2 = prefs2.edit();

			edit2.putString("Total file count", "Reading.....");

			edit2.putString("Download file count", "Reading.....");
			edit2.commit();

			// To get details from Dropbox
			String[] keys = getStoredKeys();

			// Falls back to the in-memory pair when nothing is persisted. If that pair is also
			// absent, the session is not linked and the else branch only logs.
			if (keys != null) {
				AccessTokenPair access = new AccessTokenPair(keys[0], keys[1]);
				mDBApi.getSession().setAccessTokenPair(access);
			} else {
				AccessTokenPair access = authentication();
				mDBApi.getSession().setAccessTokenPair(access);
			}

			if (mDBApi.getSession().isLinked()) {
				DropboxApi dropboxApi = new DropboxApi();
				final List<String> FileList = dropboxApi.getFileCount(mDBApi,
						cordova.getActivity());
				Iterator<String> FileIndex = FileList.iterator();

				System.out.println("V1.0 Needs to Download Total File Count: "
						+ FileList.size());

				edit2.putString("Total file count", "" + FileList.size());
				edit2.putString("Download file count", "" + FileList.size());
				edit2.commit();

				while (FileIndex.hasNext()) {
					String path = FileIndex.next();

					// Performing Download from Dropbox

					boolean fileStatus = downloadFile(path);
					if (fileStatus) {
						SharedPreferences prefs = cordova.getActivity()
								.getSharedPreferences("File download status",
										Context.MODE_PRIVATE);
						Editor edit = prefs.edit();
						edit.putString(
								"Download file count",
								""
										+ (Integer.parseInt(prefs.getString(
												"Download file count", null)) - 1));
						edit.commit();
					}

				}

				// The local version is promoted after the loop even if some files failed. The next
				// version check then reads as unchanged.
				SharedPreferences.Editor versionEditor = prefs1.edit();
				versionEditor.putString("Local version",
						prefs1.getString("Dropbox version", null));
				versionEditor.commit();

				System.out
						.println("-------------------------->All files download");
				// When started from `startDropboxWithToken`, `threadDB` is the thread running this
				// code. Interrupting it only sets its own interrupt flag.
				threadDB.interrupt();
			} else {
				System.out
						.println("-------------------------->Dropbox not linked");
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					threadDB.wait();
					while (!Utilities.isConnected(cordova.getActivity())) {

					}

					threadDB.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			// Rethrowing lets the `startDropboxWithToken` worker report "Download Failed" or "No
			// network coverage".
			throw e;
		}
	}

	/**
	 * Relinks the session on each call, so a token stored meanwhile takes effect. The result is
	 * false when the session is unlinked or `DropboxApi.getFile` reports failure.
	 */
	public boolean downloadFile(String path) throws Exception {

		try {
			String[] keys = getStoredKeys();

			if (keys != null) {
				AccessTokenPair access = new AccessTokenPair(keys[0], keys[1]);
				mDBApi.getSession().setAccessTokenPair(access);
			} else {
				AccessTokenPair access = authentication();
				mDBApi.getSession().setAccessTokenPair(access);
			}

			if (mDBApi.getSession().isLinked()) {
				DropboxApi dropboxApi = new DropboxApi();
				boolean DownloadedOneFile = dropboxApi.getFile(mDBApi, path,
						cordova.getActivity());
				if (DownloadedOneFile) {

					return true;
				} else {
					if (!Utilities.isConnected(cordova.getActivity())) {

						thread.wait();
						do {
							System.out
									.println("-------------------------->Network connection Not available...");
						} while (!Utilities.isConnected(cordova.getActivity()));
						thread.resume();

					}
					return false;
				}
			} else {
				System.out
						.println("-------------------------->Dropbox not linked");
				Utilities.isConnected(cordova.getActivity());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!Utilities.isConnected(cordova.getActivity())) {

					thread.wait();
					do {
						System.out
								.println("-------------------------->Network connection Not available...");
					} while (!Utilities.isConnected(cordova.getActivity()));
					thread.resume();

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			return false;
		}

	}

	/**
	 * Uploads only regular files whose modification time is at or after the `savedTime` mark. Each
	 * name sent is added to `sentFiles`. A missing upload folder makes `listFiles` return null,
	 * and the exception is logged.
	 */
	@SuppressLint("SimpleDateFormat")
	public void sendFilesToDropbox() throws DropboxException {
		try {
			final File UPLOAD_FOLDER = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/"
							+ this.cordova.getActivity().getPackageName()
							+ Constants.UPLOAD_FOLDER);
			File files[] = UPLOAD_FOLDER.listFiles();
			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this.cordova.getActivity());

			// The mark is read once before the loop, so listing order does not matter. Every file
			// newer than the starting mark is sent in this run.
			long lastMod = settings.getLong("savedTime", 0);
			String DropboxUploadFolder = settings.getString(
					"dropboxUploadFolder", "/uploadfolder");

			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					File file_uploaded = new File(UPLOAD_FOLDER + "/"
							+ files[i].getName());

					FileInputStream fs = new FileInputStream(file_uploaded);

					if (lastMod <= files[i].lastModified()) {
						mDBApi.putFile(DropboxUploadFolder + "/"
								+ files[i].getName(), fs,
								file_uploaded.length(), null, null);

						// The mark moves past the newest file sent. With a mark of 1000, a file
						// modified at 1500 is sent and the mark becomes 1501, while a file at 900
						// is skipped.
						settings.edit()
								.putLong("savedTime", Math.max(
										settings.getLong("savedTime", 0),
										files[i].lastModified() + 1)).commit();

						sentFiles.put(files[i].getName());

					}
					fs.close();
				}
			}
		} catch (Exception e) {
			System.out
					.println("-------------------------->Something went wrong: "
							+ e);
			e.printStackTrace();
		}
	}

	/**
	 * The name comes from `Content-Disposition` first, then from the last path segment of the
	 * decoded URL without its query, and otherwise is `downloadfile`. The extension is adjusted
	 * from the MIME type.
	 */
	public String guessFileName(String url, String contentDisposition,
			String mimetype) {
		String filename = null;
		String extension = null;

		// Try the content disposition first
		if (contentDisposition != null) {
			filename = parseContentDisposition(contentDisposition);
			if (filename != null) {
				int index = filename.lastIndexOf('/') + 1;
				if (index > 0) {
					filename = filename.substring(index);
				}
			}
		}

		// If all the other http-related approaches failed, use the plain uri
		if (filename == null) {
			String decodedUrl = Uri.decode(url);
			if (decodedUrl != null) {
				int queryIndex = decodedUrl.indexOf('?');
				if (queryIndex > 0) {
					decodedUrl = decodedUrl.substring(0, queryIndex);
				}
				if (!decodedUrl.endsWith("/")) {
					int index = decodedUrl.lastIndexOf('/') + 1;
					if (index > 0) {
						filename = decodedUrl.substring(index);
					}
				}
			}
		}

		// Finally, if couldn't get filename from URI, get a generic filename
		if (filename == null) {
			filename = "downloadfile";
		}

		// Split filename between base and extension
		// Add an extension if filename does not have one
		int dotIndex = filename.indexOf('.');
		if (dotIndex < 0) {
			if (mimetype != null) {
				extension = MimeTypeMap.getSingleton()
						.getExtensionFromMimeType(mimetype);
				if (extension != null) {
					extension = "." + extension;
				}
			}
			if (extension == null) {
				// With no known mapping, `text/html` gets `.html`, other `text/` types get `.txt`,
				// and everything else, including a null type, gets `.bin`.
				if (mimetype != null
						&& mimetype.toLowerCase(new Locale("", "")).startsWith(
								"text/")) {
					if (mimetype.equalsIgnoreCase("text/html")) {
						extension = ".html";
					} else {
						extension = ".txt";
					}
				} else {
					extension = ".bin";
				}
			}
		} else {
			if (mimetype != null) {
				// Compare the mime type of the last extension segment against
				// the given mime type
				int lastDotIndex = filename.lastIndexOf('.');
				String typeFromExt = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(filename.substring(lastDotIndex + 1));
				// Only when the last extension maps to a different type is the extension replaced
				// by one from the given type.
				if (typeFromExt != null
						&& !typeFromExt.equalsIgnoreCase(mimetype)) {
					extension = MimeTypeMap.getSingleton()
							.getExtensionFromMimeType(mimetype);
					if (extension != null) {
						extension = "." + extension;
					}
				}
			}
			if (extension == null) {
				extension = filename.substring(dotIndex);
			}
			filename = filename.substring(0, dotIndex);
		}

		return filename + extension;
	}

	/**
	 * Only the `attachment` form matches; `inline; filename=...` returns null. `find` allows other
	 * text before the match.
	 */
	static String parseContentDisposition(String contentDisposition) {
		try {
			Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
			if (m.find()) {
				return m.group(2);
			}
		} catch (IllegalStateException ex) {
			// This function is defined as returning null when it can't parse
			// the header
		}
		return null;
	}

}

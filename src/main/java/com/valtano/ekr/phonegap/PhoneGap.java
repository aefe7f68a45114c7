/*
 * Launches the web app. On creation it fetches a remote settings XML, stores its Dropbox options
 * in the default shared preferences and picks a start page inside the local www folder. When that
 * folder is missing (the first run), it unpacks the bundled www_STARTER.zip into the app data
 * directory and loads the page only if at least one file came out. Otherwise it loads the page at
 * once. The file, big-block and excludes status preferences are reset on each start. The settings
 * fetch runs on the main thread, which the permissive StrictMode policy allows.
 */
package com.valtano.ekr.phonegap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.valtano.ekr.utils.Constants;
import com.valtano.ekr.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.DroidGap;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PhoneGap extends DroidGap {

	/**
	 * Used as both the connect and the read timeout; each one is its own limit, so together they
	 * do not form one overall cap.
	 */
	private static final int SETTINGS_TIMEOUT_MILLIS = 3000;

	/**
	 * Relative names of the files written by unzip or found by copyAssetFolder. On first run,
	 * onCreate loads the page only when this list is non-empty.
	 */
	List<String> fileList = new ArrayList<String>();
	private String indexFile = "";
	private String dropboxUploadFolder = "";
	private Boolean dropboxReadingDisabled = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// permitAll lets the blocking network read below run on the main thread without
			// StrictMode stopping it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			Context context = super.getActivity();
			
			// Whether this folder exists decides between the first-run unpacking branch and the
			// plain load further down.
			String destFolderPath = context.getApplicationInfo().dataDir
					+ Constants.PHONEGAP_WWW_FOLDER_PATH;
			File destFolder = new File(destFolderPath); 

			System.out.println("isFolder copied to Device: " + destFolder.exists());
			
			// Below code will fetch settings_extended.xml & read the
			// content of file
			try {
				URL url = new URL(Constants.PATH_VERSION); 
				URLConnection connection = url.openConnection();
				// the screen waits for the settings: a slow server must not hold it
				connection.setConnectTimeout(SETTINGS_TIMEOUT_MILLIS);
				connection.setReadTimeout(SETTINGS_TIMEOUT_MILLIS);
				InputStream inputStream = connection.getInputStream();     
				StringBuffer stringBuffer = new StringBuffer();  
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
				String line;  
				// readLine drops line breaks, so the lines are joined with nothing between them.
				while ((line = bufferedReader.readLine()) != null)  
				{  
					stringBuffer.append(line);  
				} 
				bufferedReader.close();

				// getParseXML returns null on a parse error. The next lookup then throws, and the
				// catch skips every preference write below, so the earlier stored values stay.
				Document resultDocument = getParseXML(stringBuffer.toString());   
				System.out.println("Xml content: "+ stringBuffer.toString());
				if(resultDocument.getElementsByTagName("indexfile").getLength() > 0) {
					// Only the first indexfile element counts; its text is checked against the www
					// folder further down.
					indexFile = resultDocument.getElementsByTagName("indexfile").item(0).getTextContent();
					System.out.println("Index file: "+ indexFile);
				}

				if(resultDocument.getElementsByTagName("dropboxUploadFolder").getLength() > 0) {
					dropboxUploadFolder = resultDocument.getElementsByTagName("dropboxUploadFolder").item(0).getTextContent();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("dropboxUploadFolder", dropboxUploadFolder).commit();
				} else {
					// A reachable settings file without this element resets the folder to the
					// default. A failed fetch leaves the stored value as it was.
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("dropboxUploadFolder", "/uploadfolder").commit();
				}
				if(resultDocument.getElementsByTagName("dropboxReadingDisabled").getLength() > 0) {
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text, such as "yes" or "1", stores false.
					dropboxReadingDisabled = Boolean.valueOf(resultDocument.getElementsByTagName("dropboxReadingDisabled").item(0).getTextContent());
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("dropboxReadingDisabled", dropboxReadingDisabled).commit();
				} else {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("dropboxReadingDisabled", false).commit();
				}
			} catch (Exception e) {
				System.out.println("Can't connect Index Path: "+e.getMessage());
			}

			// An empty name, a failed fetch, or a name such as "../x.html" that resolves outside
			// destFolder all fall back to index.html.
			if(!Utilities.isStringPopulated(indexFile) || !isInsideFolder(destFolder, indexFile)) {
				indexFile = "index.html";
			}

			String urlname = "file://"+ context.getApplicationInfo().dataDir + Constants.PHONEGAP_WWW_FOLDER_PATH + indexFile;
			System.out.println("urlllllllllllllllllllllllllllllllllllllllllllll"+urlname);

			SharedPreferences version = super.getActivity().getSharedPreferences("Version", Context.MODE_PRIVATE);
			SharedPreferences filestatus = super.getActivity().getSharedPreferences("File download status", Context.MODE_PRIVATE);
			SharedPreferences bigblockstatus = super.getActivity().getSharedPreferences("Big block download status", Context.MODE_PRIVATE);
			SharedPreferences downloadedbigblockurl = super.getActivity().getSharedPreferences("Downloaded Bigblock url", Context.MODE_PRIVATE);
			SharedPreferences excludes = super.getActivity().getSharedPreferences("Excludes Files Folder", Context.MODE_PRIVATE);

			if (destFolder.exists() == false) {	

				// copyAsset returns false on any exception. After an IOException, unzip has
				// already emptied fileList and deleted the www folder, so the next start takes
				// this branch again.
				boolean copyResult = copyAsset(getAssets(), "www_STARTER.zip", "www_STARTER.zip");
				if(copyResult) {
					File dir = new File(context.getApplicationInfo().dataDir
							+ Constants.PHONEGAP_WWW_FOLDER_PATH);
					// Lists the unpacked www folder only to log each file's modification time.
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++)
					{
						try {
							File file = new File(dir, children[i]);
							System.out.println("filename:" + file.getName() + "modified :" + file.lastModified());
						} catch (Exception e) {
							e.printStackTrace();
						}

					} 
				}
				System.out.println("Asset folder to device memory file count: "+ fileList.size()); 

				// First run resets every tracking preference, including the local version to "0"
				// and the stored big-block URL, which the other branch leaves untouched.
				SharedPreferences.Editor editor = version.edit();
				editor.putString("Local version", "0");
				editor.putString("Dropbox version", "NA");
				editor.commit();
				SharedPreferences.Editor fileeditor = filestatus.edit();
				fileeditor.putString("Total file count", "NA");
				fileeditor.putString("Download file count", "NA");
				fileeditor.commit();
				SharedPreferences.Editor bigblockeditor = bigblockstatus.edit();
				bigblockeditor.putString("Total block size", "NA");
				bigblockeditor.putString("Download block size", "NA");
				bigblockeditor.putString("Download block name", " ");
				bigblockeditor.putString("Total block count", " ");		
				bigblockeditor.commit();	
				SharedPreferences.Editor downloadedbigblockurleditor = downloadedbigblockurl.edit();
				downloadedbigblockurleditor.putString("Downloaded Bigblock url Details", "");
				downloadedbigblockurleditor.commit();	
				SharedPreferences.Editor excludesedit = excludes.edit();
				excludesedit.putString("Excludes Files", null);
				excludesedit.putString("Excludes Folder", null);
				excludesedit.commit();
				// The page loads only when unzip recorded at least one file; otherwise loadUrl is
				// never called.
				if(fileList.size() > 0) {
					super.loadUrl(urlname);
					// Lets web media start playing without a user tap. This setter needs a newer
					// API level, which the NewApi suppression covers.
					this.appView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}

			} else { 
				// The version is seeded only when missing, so a stored local version survives
				// restarts, while the status values below are reset on every start.
				if(!Utilities.isStringPopulated(version.getString("Local version", null))) {
					SharedPreferences.Editor editor = version.edit();
					editor.putString("Local version", "0");
					editor.putString("Dropbox version", "NA");
					editor.commit(); 
				}

				SharedPreferences.Editor fileeditor = filestatus.edit();
				fileeditor.putString("Total file count", "NA");
				fileeditor.putString("Download file count", "NA");
				fileeditor.commit();
				SharedPreferences.Editor bigblockeditor = bigblockstatus.edit();
				bigblockeditor.putString("Total block size", "NA");
				bigblockeditor.putString("Download block size", "NA");
				bigblockeditor.putString("Download block name", " ");	
				bigblockeditor.putString("Total block count", " ");			
				bigblockeditor.commit();

				SharedPreferences.Editor excludesedit = excludes.edit();
				excludesedit.putString("Excludes Files", null);
				excludesedit.putString("Excludes Folder", null);
				excludesedit.commit();

				System.out.println("File exists no need to copy Assets folder");

				super.loadUrl(urlname);
				this.appView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry names are resolved against the data directory, not the www folder, so the zip's own
	 * paths must include the www folder. Directory entries go through checkDir. File entries are
	 * streamed with IOUtils.copy, which reads only the current entry and leaves the zip stream
	 * open for the next one.
	 */
	public void unzip(InputStream _zipFile) throws IOException {
		String dataDir = super.getActivity().getApplicationInfo().dataDir;
		String destFolderPath = dataDir + Constants.PHONEGAP_WWW_FOLDER_PATH;
		File fileRoot = new File(dataDir);
		ZipInputStream _zipInputStream = null;
		FileOutputStream fout = null; 
		try {
			// create input stream on zip
			_zipInputStream = new ZipInputStream(_zipFile);
			ZipEntry zipEntry = null;
			while ((zipEntry = _zipInputStream.getNextEntry()) != null) { 
				System.out.println("zip entry time: "+zipEntry.getName() +", "+Utilities.longToDate(zipEntry.getTime())); 

				File file = new File(fileRoot, zipEntry.getName()); 

				if (zipEntry.isDirectory()) { // if we have a directory just create a directory
					checkDir(file); 
				} else { 
					fout = new FileOutputStream(file); 
					IOUtils.copy(_zipInputStream, fout);
					fout.close(); 
					fileList.add(zipEntry.getName());
					// Each extracted file takes the zip entry's timestamp as its modified time,
					// not the time of extraction.
					file.setLastModified(zipEntry.getTime());
					System.out.println(" after zip entry time: "+file.getName() +", "+Utilities.longToDate(file.lastModified()));
				}
				// closeEntry skips any unread data so getNextEntry can move to the next entry.
				_zipInputStream.closeEntry();
			}  
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// a half-written folder would keep later starts from copying again
			fileList.clear();
			FileUtils.deleteQuietly(new File(destFolderPath));
			// Rethrown so that copyAsset reports the failure as false.
			throw ioe;
		} finally {
			if (_zipInputStream != null) {
				try {
					_zipInputStream.close();
				} catch (IOException e) {
				}
			}
			// fout still points at the last file stream, which the loop already closed; closing a
			// FileOutputStream again has no effect.
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Both paths are made canonical, so ".." and links are resolved before the prefix test. The
	 * trailing separator keeps a sibling such as base "/d/www" and target "/d/www2/a.html" from
	 * matching. A path error counts as outside.
	 */
	private static boolean isInsideFolder(File base, String name) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			String targetPath = new File(base, name).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * IllegalArgumentException is not an IOException, so it bypasses unzip's cleanup and reaches
	 * copyAsset's catch.
	 */
	private void checkDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		} else if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Path is not directory");
		}
	}

	/**
	 * Walks the asset tree breadth-first. Each entry that opens is recorded in fileList as a file,
	 * and each entry that fails to open is treated as a subfolder and passed to the next recursive
	 * call. Recursion ends when a level has no such entries.
	 */
	private void copyAssetFolder(AssetManager assetManager,	List<String> folderList) {

		try {
			List<String> localList = new ArrayList<String>();
			String[] files = null;
			for(int i=0; i<folderList.size(); i++) {
				String folder = folderList.get(i);
				files = assetManager.list(folder);
				for(int j=0; j<files.length; j++) {
					try {
						// AssetManager.open fails on a directory, so success marks a file and
						// failure marks a folder.
						assetManager.open(folder+"/"+files[j]);
						fileList.add(folder+"/"+files[j]);
					} catch (Exception e) {
						localList.add(folder+"/"+files[j]);
					}
				}
			}

			if(localList.size() > 0) {
				copyAssetFolder(assetManager, localList);
			}


		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	private boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toFilePath) {
		try {
			InputStream in = assetManager.open(fromAssetPath);
		 
			unzip(in);
			in.close();	
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed, so the caller
	 * owns both.
	 */
	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];  
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	public Document getParseXML(String xml) 
	{ 
		 
		Document instance = null;
		try{

			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();				
			DocumentBuilder builder=factory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			// Only this exact declaration text is removed, because a declaration inside <root> is
			// invalid. One written differently, for example with single quotes or in uppercase,
			// makes parse fail, and null is returned.
			xml = xml.replace("<?xml version=\"1.0\" encoding=\"utf-8\" ?>", "");
			// Wrapping the text in <root> lets the settings hold several top-level elements, which
			// a bare document could not.
			xml = "<root>"+xml+"</root>";
			inputSource.setCharacterStream(new StringReader(xml));
			instance=builder.parse(inputSource); 

		}catch(Exception e){			
			e.printStackTrace();			
		}

		return instance;
	}

}

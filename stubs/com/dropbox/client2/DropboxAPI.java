/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * the calls that Filmop makes, worked on a local folder that plays the Dropbox
 * account, named by the system property "filmop.dropbox".
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Account accountInfo() throws DropboxException {
		return new Account(file("").getName());
	}

	/**
	 * fileLimit, hash and rev are ignored in this stub, and every child is listed. In the Dropbox
	 * SDK, a folder with more than fileLimit entries fails with a 406 server error, and a matching
	 * hash fails with 304 not modified.
	 */
	public Entry metadata(String path, int fileLimit, String hash,
			boolean list, String rev) throws DropboxException {
		File file = existing(path);
		Entry entry = new Entry(path, file);
		if (list && entry.isDir) {
			for (File child : file.listFiles()) {
				entry.contents.add(new Entry(entry.path + "/" + child.getName(), child));
			}
		}
		return entry;
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os,
			Object listener) throws DropboxException {
		File file = existing(path);
		try {
			Files.copy(file.toPath(), os);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return new DropboxFileInfo(new Entry(path, file));
	}

	public Entry putFile(String path, InputStream is, long length,
			String parentRev, Object listener) throws DropboxException {
		File file = file(path);
		file.getParentFile().mkdirs();
		try {
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return new Entry(path, file);
	}

	private File existing(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	private File file(String path) throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxException("Session not linked");
		}
		return new File(System.getProperty("filmop.dropbox"), path);
	}

	public static class Account {

		public final String displayName;

		Account(String displayName) {
			this.displayName = displayName;
		}

	}

	public static class Entry {

		public final String path;

		public final boolean isDir;

		public final String clientMtime;

		public final long bytes;

		public final List<Entry> contents = new ArrayList<Entry>();

		Entry(String path, File file) {
			String clean = ("/" + path).replaceAll("/+", "/");
			this.path = clean.length() > 1 && clean.endsWith("/") ? clean
					.substring(0, clean.length() - 1) : clean;
			this.isDir = file.isDirectory();
			this.bytes = file.length();
			this.clientMtime = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(
					file.lastModified()));
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

	}

	public static class DropboxFileInfo {

		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public long getFileSize() {
			return metadata.bytes;
		}

		public Entry getMetadata() {
			return metadata;
		}

	}

}

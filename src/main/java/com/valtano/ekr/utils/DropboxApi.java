/*
 * Finds which files in a Dropbox folder need copying into the app's local resource tree and
 * downloads them one at a time. It can also obtain an OAuth 1 access token by driving Dropbox's
 * web login and authorize pages with a supplied username and password. A caller first runs
 * getFileCount, which loads the exclusion lists into the instance fields and walks the remote
 * tree, handing subfolders to getDirectoryList level by level. That walk collects remote paths
 * that are missing locally or newer remotely, and the caller then passes each path to getFile. One
 * retry counter is shared by getFileCount and getFile on the same instance.
 */
package com.valtano.ekr.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFilter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DropboxApi {

	/**
	 * Filled by getFileCount from shared preferences before any listing, and getDirectoryList
	 * reads the same fields. If getDirectoryList runs first it uses these empty defaults, and an
	 * empty string splits into a single empty entry that matches no folder name.
	 */
	public String excludeFolder=""; /** Excluded folders associated with Sync Application */
	public String excludeFile=""; /** Excluded file patterns associated with Sync Application */
	
	private static final int MAX_TRIES = 3; /** Tries of a Dropbox call that fails while the device is connected */
	/**
	 * A single counter for both getFileCount and getFile on this instance, and it is only ever
	 * incremented. Since ++retries must stay below 3, an instance gets at most two retries in
	 * total across both methods.
	 */
	private int retries = 0;
	
	/**
	 * Chains several requests on one HttpClient so its cookie state carries the login session:
	 * request token, login page, login post, home page, authorize, authorize_submit, then access
	 * token. Any failure, including a response that breaks the string splits, is printed and
	 * turned into an Exception whose message is "No network Coverage".
	 */
	public AccessTokenPair getAccessToken(String consumerKey, String consumerSecret,String userName, String userPwd) throws Exception{
		try{
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.dropbox.com/1/oauth/request_token");
			// The same timestamp is reused for the final access-token request.
			long ts=Calendar.getInstance().getTimeInMillis();
			String timestamp=String.valueOf(ts);
			
			System.out.println("appKey: "+consumerKey);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("oauth_version", "1.0"));
			nameValuePairs.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nameValuePairs.add(new BasicNameValuePair("oauth_signature_method", "PLAINTEXT"));
			// The PLAINTEXT signature is the consumer secret, then "&", then the token secret. No
			// token secret exists yet, so nothing follows the "&".
			nameValuePairs.add(new BasicNameValuePair("oauth_signature", consumerSecret+"&"));
			nameValuePairs.add(new BasicNameValuePair("oauth_timestamp", timestamp));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			
			InputStream is = response.getEntity().getContent();
			int c;
			StringBuffer sb=new StringBuffer();
			// Reads one byte at a time and casts each byte to char, so only single-byte characters
			// come through unchanged.
			while ((c = is.read()) != -1)
			{
				sb.append((char)c);
			}
			String requestTokenResp=sb.toString();
			
			// Expects a body shaped like oauth_token_secret=S&oauth_token=T. Splitting on the
			// first key leaves "S&oauth_token=T", and splitting that on "&oauth_token=" gives S
			// and T. A body without these keys throws ArrayIndexOutOfBoundsException, which the
			// catch below handles.
			String oautToken_resp=requestTokenResp.split("oauth_token_secret=")[1];
			String[] oauthToken_secret_resp=oautToken_resp.split("&oauth_token=");
			String oauth_token_secret=oauthToken_secret_resp[0];
			String oauth_token=oauthToken_secret_resp[1];
			String pageSource=null;
			
			HttpGet get = new HttpGet("https://www.dropbox.com/m/login");
			HttpResponse loginUrlResponse = httpClient.execute(get);
			InputStream page_is = loginUrlResponse.getEntity().getContent();
			StringBuffer page_sb=new StringBuffer();
			while ((c = page_is.read()) != -1)
			{
				page_sb.append((char)c);
			}
			pageSource=page_sb.toString();
			// getNodelist keeps only the first form of the login page. Its named inputs with
			// values are copied so the login post repeats the page's own fields.
			NodeList nl = getNodelist(pageSource);

			HttpPost httpPost1 = new HttpPost("https://www.dropbox.com/m/login");
			List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);
			for(int i=0;i<nl.getLength();i++)
			{
				Node name1 = nl.item(i).getAttributes().getNamedItem("name");
				// Skips unnamed inputs and the three fields set explicitly below, so each of those
				// three is sent exactly once.
				if(name1 == null || name1.getTextContent().equalsIgnoreCase("cont")||name1.getTextContent().equalsIgnoreCase("login_email") || name1.getTextContent().equalsIgnoreCase("login_password"))
					continue;
				else if(nl.item(i).getAttributes().getNamedItem("value")!=null)
					nameValuePairs1.add(new BasicNameValuePair(name1.getTextContent(),nl.item(i).getAttributes().getNamedItem("value").getTextContent()));
			}
			// cont points the login at the authorize page for this request token.
			nameValuePairs1.add(new BasicNameValuePair("cont",
				"https://www.dropbox.com/1/oauth/authorize?oauth_token=" + oauth_token));
			nameValuePairs1.add(new BasicNameValuePair("login_email", userName));
			nameValuePairs1.add(new BasicNameValuePair("login_password", userPwd));
			httpPost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1,HTTP.UTF_8));
			HttpResponse response1 = httpClient.execute(httpPost1);
			// The login response body is drained without being read. The following requests rely
			// on the same client's cookie state.
			response1.getEntity().consumeContent();
			response = httpClient.execute(new HttpGet("https://www.dropbox.com/home"));
			InputStream is_home = response.getEntity().getContent();
			
			StringBuffer sb_home=new StringBuffer();
			while ((c = is_home.read()) != -1)
			{
				sb_home.append((char)c);
			}
			// Takes the first form on the home page whose markup contains name="t". The loop then
			// copies only the first t input with a value, and that value is posted to the
			// authorize endpoint with the token.
			nl = getAllNodelist(sb_home.toString(),"name=\"t\"");
			HttpPost httpPost2 = new HttpPost("https://www.dropbox.com/1/oauth/authorize");
			List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(2);
			for(int i=0;i<nl.getLength();i++)
			{
				Node name1 =nl.item(i).getAttributes().getNamedItem("name");
				if(name1 != null && name1.getTextContent().equalsIgnoreCase("t") && nl.item(i).getAttributes().getNamedItem("value")!=null)
				{
					nameValuePairs2.add(new BasicNameValuePair(name1.getTextContent(),nl.item(i).getAttributes().getNamedItem("value").getTextContent()));
					break;
				}
			}
			nameValuePairs2.add(new BasicNameValuePair("allow_access","Allow"));
			nameValuePairs2.add(new BasicNameValuePair("oauth_token",oauth_token));
			httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2,HTTP.UTF_8));
			response = httpClient.execute(httpPost2);
			is = response.getEntity().getContent();

			StringBuffer authorize_sb=new StringBuffer();
			while ((c = is.read()) != -1)
			{
				authorize_sb.append((char)c);
			}
			// The authorize page's first form supplies the t and user_id values, which are posted
			// to authorize_submit.
			nl = getNodelist(authorize_sb.toString());
			HttpPost httpPost3 = new HttpPost("https://www.dropbox.com/1/oauth/authorize_submit");
			List<NameValuePair> nameValuePairs3 = new ArrayList<NameValuePair>(2);
			for(int i=0;i<nl.getLength();i++)
			{
				Node name1 =nl.item(i).getAttributes().getNamedItem("name");
				if(name1 != null && (name1.getTextContent().equalsIgnoreCase("t")||name1.getTextContent().equalsIgnoreCase("user_id")))
				if(nl.item(i).getAttributes().getNamedItem("value")!=null)
					nameValuePairs3.add(new BasicNameValuePair(name1.getTextContent(),nl.item(i).getAttributes().getNamedItem("value").getTextContent()));
			}
			nameValuePairs3.add(new BasicNameValuePair("allow_access","Allow"));
			nameValuePairs3.add(new BasicNameValuePair("oauth_token",oauth_token));
			httpPost3.setEntity(new UrlEncodedFormEntity(nameValuePairs3,HTTP.UTF_8));
			response = httpClient.execute(httpPost3);//not checking response
			HttpEntity httpEntity3 = response.getEntity();
			httpEntity3.consumeContent();
			
			HttpPost httpPost4 = new HttpPost("https://api.dropbox.com/1/oauth/access_token");
			List<NameValuePair> nameValuePairs4 = new ArrayList<NameValuePair>(2);
			nameValuePairs4.add(new BasicNameValuePair("oauth_version", "1.0"));
			nameValuePairs4.add(new BasicNameValuePair("oauth_signature_method", "PLAINTEXT"));
			nameValuePairs4.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			// The signature now ends with the request-token secret from the first response, tying
			// this exchange to that request token.
			nameValuePairs4.add(new BasicNameValuePair("oauth_signature", consumerSecret+"&"+oauth_token_secret));
			nameValuePairs4.add(new BasicNameValuePair("oauth_timestamp", timestamp));
			nameValuePairs4.add(new BasicNameValuePair("oauth_token", oauth_token));
			
			httpPost4.setEntity(new UrlEncodedFormEntity(nameValuePairs4,HTTP.UTF_8));
			response = httpClient.execute(httpPost4);
			InputStream inputStream = response.getEntity().getContent();
			StringBuffer sbBuffer=new StringBuffer();
			while ((c = inputStream.read()) !=-1)
			{
				sbBuffer.append((char)c);
			}
			
			String oAuthResp=sbBuffer.toString();
			oautToken_resp=oAuthResp.split("oauth_token_secret=")[1];
			String[] accessTokenSecretAndKey=oautToken_resp.split("&oauth_token=");
			oauth_token_secret=accessTokenSecretAndKey[0];
			// The access-token body has a trailing uid part, so the token is cut at "&uid". For
			// "oauth_token_secret=S2&oauth_token=T2&uid=7" this yields S2 and T2.
			oauth_token=accessTokenSecretAndKey[1].split("&uid")[0];
			AccessTokenPair accessTokenPair = new AccessTokenPair(oauth_token, oauth_token_secret);
			httpClient.getConnectionManager().shutdown();
			return accessTokenPair;
		}catch(Exception e){
			System.out.println("Exception: "+e.getMessage());
		}
		throw new Exception("No network Coverage");
	}
	
	/**
	 * Cuts the first "<form" to "</form>" span out of an HTML page, wraps it in a root element and
	 * parses it as XML, returning every input element in it. The +7 is the length of "</form>".
	 * With no form, indexOf gives -1 and substring throws. If the span is not well-formed XML,
	 * parsing throws. In both cases the exception is printed and null is returned.
	 */
	public static NodeList getNodelist(String s)
	 {
		 NodeList nl = null;
		 try
		 {
			 int start = s.indexOf("<form");
			 int end = s.indexOf("</form>");
			 s = s.substring(start,end+7);
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 InputSource inputSource = new InputSource();
			 // An XML declaration is only legal at the very start of a document, so this exact
			 // declaration string is removed before wrapping the span in <root>.
			 s = s.replace("<?xml version=\"1.0\" encoding=\"utf-8\" ?>", "");
			 s = "<root>"+s+"</root>";
			 inputSource.setCharacterStream(new StringReader(s));
			 Document doc = builder.parse(inputSource);
			 nl = doc.getElementsByTagName("input");
		 }
		 catch (Exception e)
		 {
			e.printStackTrace();
		 }
		 return nl;
	 }
	
	/**
	 * Walks the forms in order and returns the input elements of the first form whose markup
	 * contains formToSelect. Each non-matching form is removed from s with a literal replaceFirst,
	 * so the next indexOf finds the following form.
	 */
	public static NodeList getAllNodelist(String s,String formToSelect)
	{
		NodeList nl = null;
		try
		{
			// A one-character seed only so the loop runs the first time. The loop ends at the
			// break, or when no form is left and substring throws, which is caught and yields
			// null.
			String tempStr="1";
			while (tempStr.length()>0)
			{
				int start = s.indexOf("<form");
				int endTag = "</form>".length();
				int end = s.indexOf("</form>");
				tempStr = s.substring(start,end+endTag);
				if(tempStr.contains(formToSelect))
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource inputSource = new InputSource();
					tempStr = tempStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\" ?>", "");
					tempStr = "<root>"+tempStr+"</root>";
					inputSource.setCharacterStream(new StringReader(tempStr));
					Document doc = builder.parse(inputSource);
					nl = doc.getElementsByTagName("input");
					break;
				}
				// drop the inspected form literally and look at the next one
				s=s.replaceFirst(Pattern.quote(tempStr),"");
			}
		}
		catch(Exception e)
		{
		e.printStackTrace();
		}
		return nl;
	}
	
	/**
	 * Lists the sync folder's top level, skips excluded folders and files, and recurses into the
	 * remaining folders through getDirectoryList, which appends to the same list. A top-level file
	 * is queued when its local copy is missing, when it is index.html or Component.js, or when its
	 * local modification time is older than the remote client mtime.
	 */
	public List<String> getFileCount(DropboxAPI<AndroidAuthSession> mDBApi, Context context) throws Exception
	{
		List<String> downloadList = new ArrayList<String>();
		try
		{
			// accountInfo makes a network call before the listing, so an authentication or network
			// failure surfaces here and enters the retry path.
			System.out.println("displayName: "+mDBApi.accountInfo().displayName+" Method: getFileCount");
			boolean result=false;
			SharedPreferences fileDetails = context.getSharedPreferences(Constants.EXCLUDES_FILES_FOLDER, Context.MODE_PRIVATE);
			excludeFolder = fileDetails.getString(Constants.EXCLUDES_FOLDER, "");
			excludeFile = fileDetails.getString(Constants.EXCLUDES_FILES, "");
			// The slashes on both sides turn the constant into an absolute folder path. list is
			// true, so contents holds the folder's children.
			Entry metaData = mDBApi.metadata("/"+Constants.DROPBOX_SYNC_FOLDER+"/", -1, null, true, null);
			 for (Entry e : metaData.contents) 
			 {
				 if(e.isDir)
			   {
					// Folder exclusion is an exact, case-insensitive match of each comma-separated
					// entry against the folder's own name. An entry such as "img" therefore skips
					// every folder called img at every level checked.
					String[] excludeFolderList = excludeFolder.split(",");
					result = false;
					for(int i=0;i<excludeFolderList.length;i++)
					{
						if(excludeFolderList[i].trim().equalsIgnoreCase(e.fileName()))
						{
							result = true;
							break;
						}
					}
					if(!result)
					getDirectoryList(e.path+"/", downloadList, null, mDBApi, context);
			   }
			   else
			   {
				   String[] excludeFileList = excludeFile.split(",");
					result = false;
					for (int start = 0; start < excludeFileList.length; start++) {
						// File exclusion applies wildcard patterns to the lowercased name. For
						// example, "*.PNG" becomes "*.png" and matches "Logo.png".
						WildcardFilter wc = new WildcardFilter(excludeFileList[start].trim().toLowerCase());
						if (wc.accept(new File(e.fileName().toLowerCase()))) {
							result = true;
							break;
						}
					}
					if(!result)
				   {
						// The remote prefix is swapped for RESOURCE_FOLDER to locate the local
						// copy under the app data directory. That copy's existence and
						// modification time decide whether the file is queued.
						File nativeFile = new File(context.getApplicationInfo().dataDir,e.path.replaceAll(Constants.DROPBOX_SYNC_FOLDER,Constants.RESOURCE_FOLDER));
						if(!nativeFile.exists())
						{
							System.out.println("File name: "+e.fileName());
							System.out.println("Needs to download: "+nativeFile.getName());
							System.out.println("File path: "+e.path);
							downloadList.add(e.path);
						}
						else
						{
							// The remote clientMtime is parsed by Utilities.stringToDate with
							// seconds zeroed. getFile stamps the local file with that same parsed
							// value, so a freshly downloaded file compares equal and is not queued
							// again.
							System.out.println("File name: "+nativeFile.getName());
							// These two names are queued at the top level even when present
							// locally. Deeper copies go through getDirectoryList, which applies
							// only the date check.
							if(nativeFile.getName().equals("index.html")||nativeFile.getName().equals("Component.js"))
							{
								System.out.println("Needs to download: "+nativeFile.getName());
								downloadList.add(e.path);
							}
							else if(nativeFile.lastModified()<Utilities.stringToDate(e.clientMtime).getTime())
							{
								System.out.println("Needs to download: "+nativeFile.getName());
								downloadList.add(e.path);
							}
							System.out.println("File path: "+e.path+" Dev Time: "+new Date(nativeFile.lastModified())+" Dbox Time: "+Utilities.stringToDate(e.clientMtime));
						}
				   }
			   }
			 }
		}catch(Exception e)
		{
			// Each retry restarts the whole listing with a new list and returns its result
			// directly. Once the shared counter reaches MAX_TRIES, or when the device is offline,
			// the original exception is rethrown.
			if(Utilities.isConnected(context) && ++retries < MAX_TRIES)
			{
				return getFileCount(mDBApi, context);
			}
			throw e;
		}
		return downloadList;
	}

	/**
	 * Downloads one remote path into the local resource tree, creating parent folders, replacing
	 * any existing file and stamping it with the remote client mtime. Returns true only when the
	 * downloaded size is positive, so an empty remote file is still written and stamped but
	 * reports false. On an exception it closes the stream and calls itself again while the device
	 * is connected and retries remain.
	 */
	public boolean getFile(DropboxAPI<AndroidAuthSession> mDBApi,String path, Context context) {
		FileOutputStream outputStream = null;
		File file = null;
		boolean success = false;
		try
		{
			// For "/APP_FILMOP/prod/contents/js/app.js" this gives "/js/app.js". The parent folder
			// then becomes dataDir/www_STARTER/js, and the target becomes dataDir + "/www_STARTER"
			// + "/js/app.js". A top-level "/index.html" yields an empty parent part, so only
			// www_STARTER itself is created.
			String downloadFilePath = path.replace("/"+Constants.DROPBOX_SYNC_FOLDER,"");
			File dropboxFile = new File(context.getApplicationInfo().dataDir+Constants.PHONEGAP_WWW_FOLDER_PATH,downloadFilePath.substring(0, downloadFilePath.lastIndexOf("/")));			
			String pathToFile = context.getApplicationInfo().dataDir+Constants.PHONEGAP_WWW_FOLDER_PATH.substring(0,Constants.PHONEGAP_WWW_FOLDER_PATH.lastIndexOf("/"))+downloadFilePath.trim();
			dropboxFile.mkdirs();
			file = new File(pathToFile);
			// Deleting first makes the append-mode stream below start from an empty file instead
			// of adding to old content.
			file.delete();
			outputStream = new FileOutputStream(file, true);
			DropboxAPI.DropboxFileInfo info = mDBApi.getFile(
					path.trim(), null, outputStream, null);
			if(info.getFileSize()>0)
			{
				success = true;
				file.setLastModified(Utilities.stringToDate(info.getMetadata().clientMtime).getTime());
			}
			else
			{
				file.setLastModified(Utilities.stringToDate(info.getMetadata().clientMtime).getTime());
				success = false;
			}
			// isStringPopulated(Object) acts as a non-null check here, because a stream's default
			// toString is never blank.
			if(Utilities.isStringPopulated(outputStream))
			{
				outputStream.close();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			IOUtils.closeQuietly(outputStream);
			// Uses the same shared counter as getFileCount, so retries spent there reduce those
			// left here.
			if(Utilities.isConnected(context) && ++retries < MAX_TRIES)
			{
				success = getFile(mDBApi, path, context);
			}
			else
			{
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Walks the remote tree breadth first. Called with folderPath null it lists the single path;
	 * otherwise it lists every folder in folderPath and ignores path. Files get the same exclusion
	 * and missing-or-older check as in getFileCount and are appended to the caller's downloadList.
	 * Unexcluded subfolders are collected for the next level, and the method calls itself once
	 * with them, stopping at a level with no subfolders.
	 */
	public void getDirectoryList(String path,List<String> downloadList,List<String> folderPath, DropboxAPI<AndroidAuthSession> mDBApi, Context context)
	{
		List<String> completeFolderPath = new ArrayList<String>();
		try
		{
			boolean result=false;
			
			if (folderPath != null) {
				for (int i = 0; i < folderPath.size(); i++) {
					Entry metaData = mDBApi.metadata(folderPath.get(i), -1,null, true, null);
					for (Entry e : metaData.contents) {
						if (e.isDir) {
							String[] excludeFolderList = excludeFolder.split(",");
							result = false;
							for (int k = 0; k < excludeFolderList.length; k++) {
								if (excludeFolderList[k].trim().equalsIgnoreCase(e.fileName())) {
										result = true;
										break;
								}
							}
							if (!result)
								completeFolderPath.add(e.path+"/");
						} else {
							String[] excludeFileList = excludeFile.split(",");
							result = false;
							for (int start = 0; start < excludeFileList.length; start++) {
								WildcardFilter wc = new WildcardFilter(excludeFileList[start].trim().toLowerCase());
								if (wc.accept(new File(e.fileName().toLowerCase()))) {
									result = true;
									break;
								}
							}
						 if(!result)
						   {
								File nativeFile = new File(context.getApplicationInfo().dataDir,e.path.replaceAll(Constants.DROPBOX_SYNC_FOLDER,Constants.RESOURCE_FOLDER));
								if(!nativeFile.exists())
								{
									System.out.println("File name: "+e.fileName());
									System.out.println("Needs to download: "+nativeFile.getName());
									System.out.println("File path: "+e.path);
									downloadList.add(e.path);
								}
								else
								{
									System.out.println("File name: "+nativeFile.getName());
									if(nativeFile.lastModified()<Utilities.stringToDate(e.clientMtime).getTime())
									{
										System.out.println("Needs to download: "+nativeFile.getName());
										downloadList.add(e.path);
									}
									System.out.println("File path: "+e.path+" Dev Time: "+new Date(nativeFile.lastModified())+" Dbox Time: "+Utilities.stringToDate(e.clientMtime));
								}
						   }
						}
					}
				}
			} else {
				Entry metaData = mDBApi.metadata(path, -1, null, true, null);
				for (Entry e : metaData.contents) {
					if (e.isDir) {
						String[] excludeFolderList = excludeFolder.split(",");
						result = false;
						for (int i = 0; i < excludeFolderList.length; i++) {
							if (excludeFolderList[i].trim().equalsIgnoreCase(e.fileName())) {
									result = true;
									break;
							}
						}
						if (!result)
							completeFolderPath.add(e.path+"/");
					} else {
						String[] excludeFileList = excludeFile.split(",");
						result = false;
						for (int start = 0; start < excludeFileList.length; start++) {
							WildcardFilter wc = new WildcardFilter(excludeFileList[start].trim().toLowerCase());
							if (wc.accept(new File(e.fileName().toLowerCase()))) {
								result = true;
								break;
							}
						}
						if(!result)
						{
							File nativeFile = new File(context.getApplicationInfo().dataDir,e.path.replaceAll(Constants.DROPBOX_SYNC_FOLDER,Constants.RESOURCE_FOLDER));
							if(!nativeFile.exists())
							{
								System.out.println("File name: "+e.fileName());
								System.out.println("Needs to download: "+nativeFile.getName());
								System.out.println("File path: "+e.path);
								downloadList.add(e.path);
							}
							else
							{
								System.out.println("File name: "+nativeFile.getName());
								if(nativeFile.lastModified()<Utilities.stringToDate(e.clientMtime).getTime())
								{
									System.out.println("Needs to download: "+nativeFile.getName());
									downloadList.add(e.path);
								}
								System.out.println("File path: "+e.path+" Dev Time: "+new Date(nativeFile.lastModified())+" Dbox Time: "+Utilities.stringToDate(e.clientMtime));
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			// An exception is only printed. Subfolders gathered before it are still descended into
			// below.
			e.printStackTrace();
		}
		if(completeFolderPath.size()>0)
		{
			getDirectoryList(null, downloadList, completeFolderPath, mDBApi, context);
		}
	}
}

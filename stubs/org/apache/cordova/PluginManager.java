/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): the plugin
 * registry read from res/xml/config.xml, and the bridge that the page's script
 * calls to run a plugin action and to take the messages queued for it.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {

	private final CordovaInterface cordova;

	private final CordovaWebView webView;

	private final Map<String, String> classNames = new HashMap<String, String>();

	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	PluginManager(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
		Activity activity = cordova.getActivity();
		XmlResourceParser xml = activity.getResources().getXml(
				activity.getResources().getIdentifier("config", "xml",
						activity.getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					classNames.put(xml.getAttributeValue(null, "name"),
							xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Can't read res/xml/config.xml", e);
		}
	}

	@JavascriptInterface
	public synchronized boolean exec(String service, String action,
			String callbackId, String arguments) {
		try {
			CordovaPlugin plugin = plugins.get(service);
			if (plugin == null) {
				plugin = (CordovaPlugin) Class.forName(classNames.get(service))
						.getDeclaredConstructor().newInstance();
				plugin.initialize(cordova, webView);
				plugins.put(service, plugin);
			}
			return plugin.execute(action, new JSONArray(arguments),
					new CallbackContext(callbackId, webView));
		} catch (Exception e) {
			// An unknown service or a failing plugin only prints the trace and returns false, with
			// nothing queued for the page, unlike Cordova, which answers the callback with an
			// error result.
			e.printStackTrace();
			return false;
		}
	}

	@JavascriptInterface
	public String retrieveJsMessages() {
		return webView.retrieveMessages();
	}

}

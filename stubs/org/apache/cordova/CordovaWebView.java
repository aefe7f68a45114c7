/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): the web view that
 * carries the plugin bridge ("_cordovaNative") and queues the statements and
 * plugin results that the page takes from it.
 */
package org.apache.cordova;

import android.webkit.WebView;

public class CordovaWebView extends WebView {

	private final StringBuilder messages = new StringBuilder();

	public CordovaWebView(CordovaInterface cordova) {
		super(cordova.getActivity());
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new PluginManager(cordova, this), "_cordovaNative");
	}

	public void sendJavascript(String statement) {
		synchronized (messages) {
			messages.append(statement).append('\n');
		}
	}

	String retrieveMessages() {
		synchronized (messages) {
			String queued = messages.toString();
			messages.setLength(0);
			return queued;
		}
	}

}

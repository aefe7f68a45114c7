/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): a plugin's answer
 * to one page call, queued for the page under the call's callback id.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

	private final String callbackId;

	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success() {
		send(true, "");
	}

	public void success(String message) {
		send(true, "," + JSONObject.quote(message));
	}

	public void success(JSONArray message) {
		send(true, "," + message);
	}

	public void error(String message) {
		send(false, "," + JSONObject.quote(message));
	}

	/* org.json writes "/" as "\/": the page reads both alike */
	private void send(boolean success, String message) {
		webView.sendJavascript("cordova.callbackFromNative("
				+ JSONObject.quote(callbackId) + "," + success
				+ message.replace("\\/", "/") + ");");
	}

}

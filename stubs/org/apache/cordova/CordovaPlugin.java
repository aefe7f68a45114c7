/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): the base of a
 * plugin that the page calls through the bridge.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	}

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		return false;
	}

}

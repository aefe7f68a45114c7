/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): the activity that
 * shows the app's web pages in its web view, and is its own CordovaInterface.
 */
package org.apache.cordova;

import android.app.Activity;

public class DroidGap extends Activity implements CordovaInterface {

	public CordovaWebView appView;

	public Activity getActivity() {
		return this;
	}

	public void loadUrl(String url) {
		if (appView == null) {
			appView = new CordovaWebView(this);
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

}

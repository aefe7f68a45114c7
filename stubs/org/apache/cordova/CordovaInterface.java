/*
 * Stand-in for Apache Cordova 2.x (no registry serves 2.x): what the app's
 * code and its plugin call, and no more. The activity that hosts the plugins.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

	Activity getActivity();

}

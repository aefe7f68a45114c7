/*
 * On creation it starts the PhoneGap activity on top of itself, and this activity stays underneath
 * in the back stack.
 */
package com.valtano.ekr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valtano.ekr.phonegap.PhoneGap;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, PhoneGap.class);
		startActivity(intent);

	}

}

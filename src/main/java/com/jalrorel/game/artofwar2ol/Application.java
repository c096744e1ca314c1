/*
 * Entry activity that creates an AppCtrl in onCreate and forwards each lifecycle callback and
 * activity result to it after calling the superclass. The null checks cover any callback that
 * arrives before onCreate has assigned appCtrl.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Application extends Activity {

	private AppCtrl appCtrl = null;
	
	public Application() {
		super();
		appCtrl = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (appCtrl != null) {
			appCtrl.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing this activity is required, since the AppCtrl constructor rejects null.
		appCtrl = new AppCtrl(this);
		appCtrl.onCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (appCtrl != null) {
			appCtrl.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (appCtrl != null) {
			appCtrl.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appCtrl != null) {
			appCtrl.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (appCtrl != null) {
			appCtrl.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (appCtrl != null) {
			appCtrl.onStop();
		}
	}
}

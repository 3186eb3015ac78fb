/*
 * Shows a transparent splash screen, passes itself to e.a, and on finish starts a test activity in
 * a new task without animation before closing.
 */
package solbevo.zjf.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import solbevo.zjf.d.e;

public class SplashActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing the window background keeps the splash screen see-through.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		e.a(this);
	}

	// Launches the next activity without a transition before closing the splash screen
	public void finish() {
		try {
			Intent intent = new Intent();
			intent.setClassName(this, "com.oneup.test.TestActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} catch (Exception e) {
		}
		// Launch errors are swallowed above, so the splash screen closes even if the next activity
		// fails to start.
		super.finish();
	}
}

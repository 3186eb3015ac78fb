package solbevo.zjf.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanretix.market.alml.sample.licensesample.AlmlLicense;
import com.oneup.test.R;

// The splash screen's licence gate
public class e {

	public static void a(final Activity activity) {
		final AlmlLicense license = new AlmlLicense(activity, activity.getString(R.string.alml_public_key));
		if (!license.requestLicense()) {
			// Bind failed: the message is already set
			b(activity, license);
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				// The answer arrives asynchronously
				if (!license.isResponsed()) {
					handler.postDelayed(this, 100);
					return;
				}
				license.unbind();
				b(activity, license);
			}
		});
	}

	// Shows the message; only a passed licence opens the wrapped app
	private static void b(Activity activity, AlmlLicense license) {
		Toast.makeText(activity, license.getUserMessage(), Toast.LENGTH_LONG).show();
		if (license.getResultCode() == 0 && license.getApassStatus() == 1) {
			activity.finish();
		} else {
			activity.finishAndRemoveTask();
		}
	}
}

package solbevo.zjf.a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the app as the launcher does (setup() runs the main looper, so the licence answer is handled) and prints what the screen shows: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.oneup.test");
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();

		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Splash closed: " + activity.isFinishing());
		System.out.println("Started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
	}
}

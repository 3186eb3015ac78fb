/*
 * Robolectric tests of the splash licence gate, with the stub licence client always answering -4
 * on the main looper. Creating SplashActivity sends the request, and the tests idle the main
 * looper before checking the toast and whether the splash is finishing. finish() is checked on its
 * own, and expected to start the wrapped app's activity.
 */
package solbevo.zjf.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanretix.market.alml.sample.licensesample.AlmlLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void refusedLicenceClosesSplashWithoutOpeningTheApp() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
		SplashActivity activity = controller.get();
		// The gate waits for the asynchronous answer
		assertFalse(activity.isFinishing());

		// Running the queued tasks delivers the refusal. The gate's poll then unbinds and, since
		// the result code is not 0, finishes the task, so no activity start is expected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("アプリケーションを終了します。(AL-4)", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void finishOpensTheWrappedApp() {
		// The activity is built but not created, so only finish() is exercised.
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).get();
		activity.finish();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.oneup.test", started.getComponent().getPackageName());
		assertEquals("com.oneup.test.TestActivity", started.getComponent().getClassName());
		// Masking with the flag checks only that bit, so other flags may also be set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clearCacheShowsItsMessage() {
		new AlmlLicense(RuntimeEnvironment.getApplication(), "").clearCache();
		assertEquals("キャッシュをクリアしました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestLicenseReportsTheRefusal() {
		AlmlLicense license = new AlmlLicense(RuntimeEnvironment.getApplication(), "");
		// True here only means the request went out. isResponsed stays false until the posted
		// answer runs.
		assertTrue(license.requestLicense());
		assertFalse(license.isResponsed());

		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(license.isResponsed());
		assertEquals(-4, license.getResultCode());
		assertTrue(license.getLog().contains("bind SUCCESS"));
		assertTrue(license.getLog().contains("ALML_AUTH_ERROR(-4)"));
	}
}

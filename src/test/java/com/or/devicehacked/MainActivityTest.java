/*
 * Opens MainActivity the way a launcher would and checks the settings screen. It checks that Start
 * turns typed fields into DeviceHacked intent extras. open() and start() are also used by
 * DeviceHackedTest to get the intent it starts the service with. The service intents the activity
 * starts and stops are read from the application shadow's queues, and each read takes one intent
 * off the queue.
 */
package com.or.devicehacked;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Opens the activity that the manifest's launcher entry names, as a home screen does. */
	static MainActivity open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher entry comes from the manifest, so this fails if MainActivity stops being
		// the launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so anything done on opening
		// has already happened.
		return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** Types the fields, presses Start and returns the intent that started DeviceHacked. */
	static Intent start(MainActivity activity, String delay, String pumpkins, String interval, String message) {
		((EditText) activity.findViewById(R.id.number)).setText(delay);
		((EditText) activity.findViewById(R.id.max_pumpkins)).setText(pumpkins);
		((EditText) activity.findViewById(R.id.pumpkins_time)).setText(interval);
		((EditText) activity.findViewById(R.id.custom_text)).setText(message);
		activity.findViewById(R.id.start).performClick();
		// Takes the intent that Start sent off the queue; null if Start started no service.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void opensSettingsScreen() throws Exception {
		MainActivity activity = open();
		assertEquals("Seconds before the panel shows (blank: 10)", ((TextView) activity.findViewById(R.id.number_text)).getText().toString());
		assertEquals("Message on the panel (blank: the image)", ((TextView) activity.findViewById(R.id.custom_text_view)).getText().toString());
		RelativeLayout adView = (RelativeLayout) activity.findViewById(R.id.adView);
		assertTrue(adView.getChildAt(0) instanceof AdView);
		// Opening the settings screen stops any DeviceHacked already running.
		Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
		assertEquals(DeviceHacked.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void startSendsTypedValuesStopsEarlierRunAndCloses() throws Exception {
		MainActivity activity = open();
		// Drains the stop sent on opening, so the check below sees a second stop sent by Start.
		shadowOf(activity.getApplication()).getNextStoppedService();
		Intent started = start(activity, "3", "-2", "7", "Boo");
		assertEquals(DeviceHacked.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("sleepTime", 0));
		// A negative count is passed on unchanged, not clamped.
		assertEquals(-2, started.getIntExtra("maxPumpkins", 0));
		assertEquals(7, started.getIntExtra("pumpkinsTime", 0));
		assertEquals("Boo", started.getStringExtra("customText"));
		assertTrue(started.getBooleanExtra("enableSound", false));
		assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void blankOrNonNumericFieldsFallBack() throws Exception {
		Intent started = start(open(), "", "many", "", "");
		// Blank delay gives 10 and non-numeric "many" also gives 10, while a blank interval gives
		// 5.
		assertEquals(10, started.getIntExtra("sleepTime", 0));
		assertEquals(10, started.getIntExtra("maxPumpkins", 0));
		assertEquals(5, started.getIntExtra("pumpkinsTime", 0));
	}

	@Test
	public void soundCheckboxSetsEnableSound() throws Exception {
		MainActivity activity = open();
		// The checkbox starts checked, so the first click turns sound off and the second turns it
		// back on.
		activity.findViewById(R.id.checkbox_sound).performClick();
		assertFalse(start(activity, "", "", "", "").getBooleanExtra("enableSound", true));
		activity.findViewById(R.id.checkbox_sound).performClick();
		assertTrue(start(activity, "", "", "", "").getBooleanExtra("enableSound", false));
	}
}

/*
 * Drives the DeviceHacked service through the real settings screen and checks what it puts on
 * screen and plays. Each test calls run(), which types values into MainActivity, presses Start and
 * starts the service with the captured intent. idle() then advances the main looper clock so that
 * delayed work fires. windows() reads the overlay views from the window manager shadow, and
 * players collects every media player shadow created.
 */
package com.or.devicehacked;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DeviceHackedTest {

	/**
	 * Filled in creation order by the listener set in hostHasMedia, so index 0 is the first sound
	 * played; JUnit makes a fresh test instance per test, so it starts empty.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void hostHasMedia() {
		// Gives every data source default media info so the shadow players can be created and
		// started for raw resources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Starts from the settings screen and hands the started intent to the service. */
	private ServiceController<DeviceHacked> run(String delay, String pumpkins, String interval, String message, boolean sound) throws Exception {
		MainActivity activity = MainActivityTest.open();
		// The sound checkbox starts checked, so one click turns sound off.
		if (!sound)
			activity.findViewById(R.id.checkbox_sound).performClick();
		// create() then onStartCommand with flags 0 and start id 1, as the system would deliver
		// the intent.
		return Robolectric.buildService(DeviceHacked.class, MainActivityTest.start(activity, delay, pumpkins, interval, message)).create().startCommand(0, 1);
	}

	/** The overlay windows, panel first. */
	private static List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		List<View> overlays = new ArrayList<>();
		// Views come back in the order they were added, and the panel is added before any pumpkin,
		// so index 0 is the panel.
		for (View v : wm.getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
				overlays.add(v);
		return overlays;
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private static void idle(int seconds) {
		// Moves the clock forward and runs every task now due; idle(0) runs only tasks already
		// due.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	private static void touch(View window, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time and meta state is 0.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void panelShowsMessageOrImageAfterDelay() throws Exception {
		ServiceController<DeviceHacked> service = run("3", "0", "5", "Boo", true);
		// With a delay of 3, nothing is shown at 2 s and the panel appears once the clock reaches
		// 3 s.
		idle(2);
		assertEquals(0, windows().size());
		idle(1);
		assertEquals(1, windows().size());
		View panel = windows().get(0);
		WindowManager.LayoutParams lp = params(panel);
		// 320 by 470 is Robolectric's default screen, so the panel spans the full width and 2/5 of
		// the height, 188.
		assertEquals(320, lp.width);
		assertEquals(470 * 2 / 5, lp.height);
		assertEquals(0, lp.x);
		assertEquals(100, lp.y);
		assertEquals(Color.BLACK, ((ColorDrawable) panel.getBackground()).getColor());
		assertEquals("Boo", ((TextView) panel.findViewById(R.id.custom_message)).getText().toString());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.custom_message).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.imageView1).getVisibility());

		// Destroying the first service removes its panel, so the next run's panel is index 0.
		service.destroy();
		// An empty message makes the panel show the image instead of text.
		run("0", "0", "5", "", true);
		idle(0);
		panel = windows().get(0);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.custom_message).getVisibility());

		// The system restarts the sticky service in a new process with a null intent.
		Robolectric.buildService(DeviceHacked.class).create().get().onStartCommand(null, 0, 1);
		idle(0);
		// The earlier run's panel is still index 0, so the restarted service's panel is index 1;
		// with no intent it shows the image.
		assertEquals(View.VISIBLE, windows().get(1).findViewById(R.id.imageView1).getVisibility());
	}

	@Test
	public void soundsPlayWhenOn() throws Exception {
		run("0", "0", "5", "", true);
		idle(0);
		assertEquals(1, players.size());
		assertEquals(R.raw.dramatic, players.get(0).getSourceResId());
		assertTrue(players.get(0).isReallyPlaying());
		View panel = windows().get(0);
		touch(panel, MotionEvent.ACTION_DOWN, 5, 5);
		// After two taps only one player has been added, so the second tap creates no further
		// player.
		touch(panel, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(2, players.size());
		assertEquals(R.raw.laugh, players.get(1).getSourceResId());
		assertTrue(players.get(1).isReallyPlaying());
	}

	@Test
	public void noSoundWhenOff() throws Exception {
		run("0", "0", "5", "", false);
		idle(0);
		touch(windows().get(0), MotionEvent.ACTION_DOWN, 5, 5);
		// With sound off, neither the opening sound nor the tap sound creates a player.
		assertEquals(0, players.size());
	}

	@Test
	public void panelAndPumpkinFollowTheFinger() throws Exception {
		run("0", "1", "1", "", false);
		// With a 1 s interval, one second brings the first pumpkin, giving panel and pumpkin.
		idle(1);
		for (View window : windows()) {
			WindowManager.LayoutParams lp = params(window);
			int x = lp.x, y = lp.y;
			touch(window, MotionEvent.ACTION_DOWN, 10, 10);
			touch(window, MotionEvent.ACTION_MOVE, 40, 80);
			// Moving from (10,10) to (40,80) shifts the window by the same (30,70).
			assertEquals(x + 30, params(window).x);
			assertEquals(y + 70, params(window).y);
		}
		// Dragging adds and removes no windows.
		assertEquals(2, windows().size());
	}

	@Test
	public void pumpkinsComeOneEachIntervalWithinTheScreen() throws Exception {
		run("0", "3", "2", "", false);
		idle(1);
		// At 1 s the first pumpkin, due at 2 s, has not come.
		assertEquals(1, windows().size());
		idle(1);
		assertEquals(2, windows().size());
		idle(4);
		// Pumpkins come at 2, 4 and 6 s, so at 6 s there is the panel plus three.
		assertEquals(4, windows().size());
		idle(20);
		// The limit of 3 holds however long the clock runs.
		assertEquals(4, windows().size());
		for (View pumpkin : windows().subList(1, 4)) {
			assertEquals(R.id.imageView2, pumpkin.getId());
			assertTrue(params(pumpkin).x >= 0 && params(pumpkin).x <= 320);
			assertTrue(params(pumpkin).y >= 0 && params(pumpkin).y <= 470);
		}

		run("0", "0", "1", "", false);
		idle(20);
		// The first service is still running; the second adds only its panel, and with 0 pumpkins
		// none follow.
		assertEquals(5, windows().size());
	}

	@Test
	public void stoppingRemovesEveryWindow() throws Exception {
		ServiceController<DeviceHacked> service = run("0", "2", "1", "", false);
		idle(2);
		assertEquals(3, windows().size());
		service.destroy();
		assertEquals(0, windows().size());

		// Destroyed before its 5 s delay ends, and after 20 s nothing appears, so work still
		// waiting is dropped.
		run("5", "2", "1", "", false).destroy();
		idle(20);
		assertEquals(0, windows().size());
	}
}

/*
 * Drives Main through menu clicks, touch and sensor events, and Host's fake microphone and
 * surface, then checks the results in PuffView's state and pixels. start must run first in every
 * test, because it sets the fields that the helpers and stop use. Timed tests sleep in real time
 * because the draw and sampling threads run freely. stop destroys Main, waits out the microphone
 * thread and clears the audio source, so tests do not leak into one another.
 */
package com.gmail.fenyeer.puffsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Vector;

import com.gmail.fenyeer.puffsnow.views.PuffView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs, each driven from Main as a person drives the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;
	private PuffView puffView;
	private ShadowSensorManager sensors;

	/** Starts Main on a phone with an accelerometer and a microphone that hears the samples. */
	private void start(int... samples) {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Kept so tilt can send events and tests can ask whether Main is still registered.
		sensors = shadowOf(sensorManager);
		// Without an accelerometer there would be nothing for Main to register with, and
		// hasListener would prove nothing.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Installed before setup, because creating Main already starts the sampling thread.
		Host.microphone(samples);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		puffView = (PuffView) main.findViewById(R.id.puffView);
	}

	@After
	public void stop() throws InterruptedException {
		// Skips a Main that the test has already destroyed, as destroyingMainStopsTiltAndMic does,
		// so it is not destroyed twice.
		if (controller != null && !main.isDestroyed()) {
			controller.destroy();
		}
		// Waiting before clearing the source keeps a sampling thread that outlives this test from
		// reading the next test's samples.
		micStopped();
		ShadowAudioRecord.clearSource();
	}

	/** Waits for the microphone's thread to end its last read, and tells whether it did. */
	private boolean micStopped() throws InterruptedException {
		for (Thread thread : Host.micThreads()) {
			// Gives each thread at most 2 s. The check that follows reports any thread still
			// running.
			thread.join(2000);
		}
		return Host.micThreads().isEmpty();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Moves a finger dx, dy across the screen from x, y in four events 10 ms apart. */
	private void swipe(float x, float y, float dx, float dy) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// For swipe(30, 200, 250, 0), x is 30, 113.3, 196.7 and 280 at 0, 10, 20 and 30 ms.
			main.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, actions[i],
					x + dx * i / 3, y + dy * i / 3, 0));
		}
		// the slide to another background takes about half a second
		Thread.sleep(1000);
	}

	/** The colour of the background that PuffView shows. */
	private int background() {
		// The bottom-right pixel of the 320 by 470 picture.
		return puffView.getSaveAsImage().getPixel(319, 469);
	}

	private void tilt(float x) {
		Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		// x is the only axis that changes. 9.8 on z keeps gravity on the screen's normal, as a
		// phone lying flat would have.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, 0, 9.8f })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** Ticks every preference that the settings screen lists, then returns to Main. */
	private void tickAllSettings() {
		// Main opens the settings with startActivityForResult. Only once Main receives the result
		// below do the settings take effect, as the asserts after each call show.
		shadowOf(main).clickMenuItem(R.id.set);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ConfigActivity> config = Robolectric
				.buildActivity(ConfigActivity.class, intent).setup();
		ListView list = config.get().getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// Each click flips one checkbox. From the defaults, the first pass turns tilt and
			// microphone off and finger on, and the second pass turns them back.
			shadowOf(list).performItemClick(i);
		}
		config.pause().stop().destroy();
		// Cancelled, as the back key would give.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void settingsTurnTiltMicAndFingerOffAndOn() throws Exception {
		start(0);
		assertTrue(sensors.hasListener(main));
		assertEquals(1, Host.micThreads().size());

		// tilt and mic off, finger on
		tickAllSettings();
		assertFalse(sensors.hasListener(main));
		assertTrue(micStopped());
		// a finger's touch now clears the flake that the view began with
		assertTrue(Host.flakePixels(puffView.getSaveAsImage(), 0, 0, 320, 470) > 0);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(0, Host.flakePixels(puffView.getSaveAsImage(), 0, 0, 320, 470));
		touch(MotionEvent.ACTION_UP, 100, 100);

		// and back
		tickAllSettings();
		assertTrue(sensors.hasListener(main));
		assertEquals(1, Host.micThreads().size());
	}

	@Test
	public void tiltBeyondTheDeadZoneSetsTheOppositeSpeed() {
		start(0);
		// Tilting one way gives a speed the other way; 2 lies inside the dead zone and gives 0.
		tilt(5.7f);
		assertEquals(-3, puffView.getHSpeed());
		tilt(-3.5f);
		assertEquals(1, puffView.getHSpeed());
		tilt(2f);
		assertEquals(0, puffView.getHSpeed());
	}

	@Test
	public void aBreathPuffsTheSnowAwayUntilItDecays() throws Exception {
		// a second of silence, then half a second at full scale (level 10), then silence
		start(0, 0, 32767, 0);
		Host.Surface surface = Shadow.extract(puffView);
		Bitmap frame = surface.create();
		// At 1.2 s the snow is still falling; by 2.2 s the full-scale reading has pushed every
		// flake above y 16.
		Thread.sleep(1200);
		assertTrue(Host.flakePixels(frame, 0, 20, 320, 470) > 0);
		Thread.sleep(1000);
		assertEquals(0, Host.flakePixels(frame, 0, 16, 320, 470));
		// halved every 500 ms, the puff is gone 2.5 s after it began and the snow falls again
		Thread.sleep(3000);
		assertTrue(Host.flakePixels(frame, 0, 20, 320, 470) > 0);
		surface.destroy();
	}

	@Test
	@Config(shadows = { Host.Surface.class, Host.BusyMicrophone.class })
	public void aMicrophoneThatWillNotStartLeavesTheRestWorking() {
		start(0);
		// No sampling thread stays alive. Had Main polled getState for over a second,
		// BusyMicrophone would have thrown.
		assertTrue(Host.micThreads().isEmpty());
		tilt(5.7f);
		assertEquals(-3, puffView.getHSpeed());
	}

	@Test
	public void snowFollowsTheFingerWhenThatIsSet() throws Exception {
		// Written before start, so Main's first read of the settings already finds finger
		// following on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("finger_key", true).commit();
		start(0);
		Host.Surface surface = Shadow.extract(puffView);
		Bitmap frame = surface.create();
		Thread.sleep(500);
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		Thread.sleep(500);
		// the snow that fell is gone and new flakes start at the finger
		assertEquals(0, Host.flakePixels(frame, 20, 0, 320, 290));
		// Counts light pixels in a strip just below the finger at 200, 300.
		assertTrue(Host.flakePixels(frame, 200, 300, 216, 360) > 0);
		// lifting the finger lets the snow fall from the top again
		touch(MotionEvent.ACTION_UP, 200, 300);
		Thread.sleep(500);
		assertTrue(Host.flakePixels(frame, 20, 0, 320, 40) > 0);
		surface.destroy();
	}

	@Test
	public void swipeToTheRightShowsTheNextBackground() throws Exception {
		start(0);
		assertEquals(0xff14285a, background());
		// The swipe's one-second sleep leaves time for the slide to finish before the pixel is
		// read.
		swipe(30, 200, 250, 0);
		assertEquals(0xff145028, background());
	}

	@Test
	public void backgroundsWrapAndShortOrSteepSwipesDoNothing() throws Exception {
		start(0);
		// A left swipe from the first background wraps to the last one, and a right swipe wraps
		// back.
		swipe(280, 200, -250, 0);
		assertEquals(0xff282828, background());
		swipe(30, 200, 250, 0);
		assertEquals(0xff14285a, background());
		// 100 px is too short, and 250 across with 200 down is too steep; neither changes the
		// background.
		swipe(30, 200, 100, 0);
		swipe(30, 100, 250, 200);
		assertEquals(0xff14285a, background());
	}

	@Test
	public void moreAndFewerSnowStayWithinTheirBounds() {
		start(0);
		// from 40 flakes, eleven more reach 95
		for (int i = 0; i < 11; i++) {
			shadowOf(main).clickMenuItem(R.id.add);
		}
		assertFalse(puffView.addSnow());
		assertTrue(puffView.addSnow());
		// from 100, seventeen fewer reach 15
		for (int i = 0; i < 17; i++) {
			shadowOf(main).clickMenuItem(R.id.sub);
		}
		// 100 − 17 × 5 = 15. One more goes to 10 and returns false, and the next one returns true
		// at the floor.
		assertFalse(puffView.subSnow());
		assertTrue(puffView.subSnow());
	}

	@Test
	public void saveWritesTheJpegOnlyWithStorageMounted() {
		start(0);
		shadowOf(main).clickMenuItem(R.id.save);
		// Without a mounted storage state the save only shows this toast.
		assertEquals(main.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(main).clickMenuItem(R.id.save);
		String saved = main.getString(R.string.save_as_success);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.startsWith(saved));
		// The success toast is the saved string followed by the file's path.
		Bitmap jpeg = BitmapFactory.decodeFile(toast.substring(saved.length()));
		assertEquals(320, jpeg.getWidth());
		assertEquals(470, jpeg.getHeight());
		int pixel = jpeg.getPixel(319, 469);
		// JPEG is lossy, so each channel of the expected background 0xff14285a may be off by 8.
		assertEquals(0x14, Color.red(pixel), 8);
		assertEquals(0x28, Color.green(pixel), 8);
		assertEquals(0x5a, Color.blue(pixel), 8);
	}

	@Test
	public void savingWhileABreathBlowsFlakesOutDrawsThemAll() throws Exception {
		start(0, 0, 32767, 0);
		Host.Surface surface = Shadow.extract(puffView);
		surface.create();
		Thread.sleep(1000);
		// the save's first flake waits until the breath has blown at least two flakes out
		final Thread ui = Thread.currentThread();
		// On the test thread, which runs the save, elementAt(0) spins until the list has lost two
		// flakes or 3 s have passed. The draw thread's calls pass straight through, so the breath
		// removes flakes while the save is walking the list.
		Vector<Object> flakes = new Vector<Object>() {
			@Override
			public Object elementAt(int index) {
				long end = System.currentTimeMillis() + 3000;
				int size = super.size();
				while (index == 0 && Thread.currentThread() == ui && super.size() > size - 2
						&& System.currentTimeMillis() < end) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				return super.elementAt(index);
			}
		};
		// Swaps PuffView's private list through reflection, keeping the same flakes in the same
		// order.
		Field snowList = PuffView.class.getDeclaredField("snowList");
		snowList.setAccessible(true);
		flakes.addAll((Vector<?>) snowList.get(puffView));
		snowList.set(puffView, flakes);
		// More than two flakes are needed so that two of them can be blown out.
		assertTrue(flakes.size() > 2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(ShadowToast.getTextOfLatestToast()
				.startsWith(main.getString(R.string.save_as_success)));
		surface.destroy();
	}

	@Test
	public void sendSharesTheSavedJpeg() throws Exception {
		start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(main).clickMenuItem(R.id.send);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared URI must open through the content resolver to a picture that decodes.
		assertNotNull(BitmapFactory.decodeStream(main.getContentResolver().openInputStream(uri)));
		// The MobclickAgent stub's log line is the only trace of the recorded send event.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
				.anyMatch(log -> log.msg.equals("onEvent send")));
	}

	@Test
	public void moreAppsShowsTheOfferWall() {
		start(0);
		shadowOf(main).clickMenuItem(R.id.more);
		// The offer-wall stub's log line shows that the wall was asked for.
		assertTrue(ShadowLog.getLogsForTag("AppOffersManager").stream()
				.anyMatch(log -> log.msg.equals("showAppOffers")));
	}

	@Test
	public void destroyingMainStopsTiltAndMic() throws Exception {
		start(0);
		controller.destroy();
		assertFalse(sensors.hasListener(main));
		// Destroying Main must both unregister the tilt listener and end the sampling thread
		// within micStopped's wait.
		assertTrue(micStopped());
	}
}

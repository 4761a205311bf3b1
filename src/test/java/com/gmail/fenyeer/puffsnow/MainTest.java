package com.gmail.fenyeer.puffsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.gmail.fenyeer.puffsnow.views.PuffView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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

	/** Starts Main on a phone with an accelerometer and a quiet microphone. */
	private void start() {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(sensorManager);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Host.microphone((short) 0);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		puffView = (PuffView) main.findViewById(R.id.puffView);
	}

	@After
	public void stop() throws InterruptedException {
		if (controller != null && !main.isDestroyed()) {
			controller.destroy();
		}
		for (Thread thread : Host.micThreads()) {
			thread.join(2000);
		}
		ShadowAudioRecord.clearSource();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Ticks every preference that the settings screen lists, then returns to Main. */
	private void tickAllSettings() {
		shadowOf(main).clickMenuItem(R.id.set);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ConfigActivity> config = Robolectric
				.buildActivity(ConfigActivity.class, intent).setup();
		ListView list = config.get().getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			shadowOf(list).performItemClick(i);
		}
		config.pause().stop().destroy();
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void settingsTurnTiltMicAndFingerOffAndOn() throws Exception {
		start();
		assertTrue(sensors.hasListener(main));
		assertEquals(1, Host.micThreads().size());

		// tilt and mic off, finger on
		tickAllSettings();
		assertFalse(sensors.hasListener(main));
		for (Thread thread : Host.micThreads()) {
			thread.join(2000);
		}
		assertEquals(0, Host.micThreads().size());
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
}

/*
 * Runs the snow screen: saved settings switch the accelerometer, microphone and finger-follow
 * input on or off, and tilt, blow volume, finger moves and horizontal flings are passed to the
 * PuffView. Settings are re-read whenever the settings screen returns, so the sensor and MicSensor
 * are created or released there, and both are torn down again in onDestroy. The options menu
 * changes the snow amount, saves the view as a JPEG into MediaStore, shares that saved image, or
 * opens settings and app offers.
 */
package com.gmail.fenyeer.puffsnow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.gmail.fenyeer.puffsnow.views.PuffView;
import com.mobclick.android.MobclickAgent;

import java.io.OutputStream;

import net.youmi.android.AdManager;
import net.youmi.android.appoffers.AppOffersManager;

/**
 * Acts as its own accelerometer listener and MicSensor listener, so micResponse is called on the
 * MicSensor sampling thread, not the UI thread.
 */
public class Main extends Activity implements SensorEventListener, MicSensor.MicListener {
	private PuffView puffView;
	private SensorManager sensorMgr;
	private Sensor sensor;
	private MicSensor micSensor;
	private GestureDetector gestureDetector;
	/**
	 * These flags hold the last values read from preferences in initConfig; their initializers
	 * only matter before onCreate runs.
	 */
	private boolean sensorOpen = true;
	private boolean micOpen = true;
	private boolean fingerFollow = false;
	/**
	 * Display size in pixels, measured once at the end of onCreate and read by onFling.
	 */
	private Screen screen;
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,
				float vy) {
			// A positive x means the finger moved right, which shows the next background; a
			// leftward fling shows the previous one.
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			// A fling counts only if it travels more than a third of the width and less than a
			// fifth of the height; on 480x800 that means |dx| > 160 and |dy| < 160. The divisions
			// are integer, so a width of 481 still gives 160.
			float xLimit = screen.widthPixels / 3;
			float absX = Math.abs(x);
			float absY = Math.abs(y);
			if (absX > screen.widthPixels / 3 && absY < screen.heightPixels / 5) {
				if (x > xLimit || x < -xLimit) {
					if (x > 0) {
						puffView.nextBg();
					} else {
						puffView.backBg();
					}
				}
			}

			return true;
		}

	};

	static {
		AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 30, false);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		AppOffersManager.init(this, "YOUR_YOUMI_APP_ID",
				"YOUR_YOUMI_APP_SECRET", false);

		puffView = findViewById(R.id.puffView);

		initConfig();

		gestureDetector = new GestureDetector(this, onGestureListener);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		screen = new Screen(dm.widthPixels, dm.heightPixels);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {

		// values[0] is acceleration along the device x axis. Readings within ±2 are a dead zone;
		// beyond that the excess is truncated and its sign flipped, so 5.7 gives -3 and -4.5 gives
		// 2.
		float hSpeed = event.values[0];
		if (hSpeed > 2) {
			puffView.setHSpeed(-(int) (hSpeed - 2));
		} else if (hSpeed < -2) {
			puffView.setHSpeed(-(int) (hSpeed + 2));
		} else {
			puffView.setHSpeed(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Either input may be null if it was switched off in settings or MicSensor failed to
		// start; stopping the mic lets its thread end and release the recorder.
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
		}
		if (micSensor != null) {
			micSensor.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			puffView.addSnow();
			break;
		case R.id.sub:
			puffView.subSnow();
			break;
		case R.id.save:
			save();
			break;
		case R.id.send:
			send();
			break;
		case R.id.set:
			setting();
			break;
		case R.id.more:
			more();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the current view as a JPEG into MediaStore and toasts its file path. Returns the new
	 * row's uri, or null when external storage is not mounted or the image could not be stored.
	 */
	private Uri save() {
		Uri uri = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Bitmap imageBit = puffView.getSaveAsImage();

			// The display name includes the current time in milliseconds, so repeated saves get
			// distinct names.
			ContentValues values = new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "puffsnow"
					+ System.currentTimeMillis() + ".jpeg");
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"Create by puffsnow");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			ContentResolver cr = getContentResolver();
			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
			if (uri == null) {
				return null;
			}

			try {
				OutputStream outStream = cr.openOutputStream(uri);
				imageBit.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
			} catch (Exception e) {
				Log.e("puffsnow save image",
						"exception while writing image", e);
				// an image that was not written is neither kept nor shared
				cr.delete(uri, null, null);
				return null;
			}

			// The DATA column holds the stored file's path, which is used only for the toast.
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = cr.query(uri, projection, null, null, null);

			if (cursor.moveToFirst()) {
				String filePath = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
				Toast.makeText(this,
						getText(R.string.save_as_success) + filePath,
						Toast.LENGTH_SHORT).show();
			}
			cursor.close();
		} else {
			Toast.makeText(this, getText(R.string.no_sdcard),
					Toast.LENGTH_SHORT).show();
		}
		return uri;
	}

	private void send() {

		// save shows its own toasts. Sharing happens only when save returned a row uri, but the
		// send event goes to MobclickAgent either way.
		Uri uri = save();

		if (uri != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/jpeg");
			startActivity(shareIntent);
		}

		MobclickAgent.onEvent(this, "send");
	}

	private void setting() {
		Intent intent = new Intent(Main.this, ConfigActivity.class);
		// The request code is not checked; any return from ConfigActivity runs initConfig in
		// onActivityResult.
		startActivityForResult(intent, 0);
	}

	private void more() {
		AppOffersManager.showAppOffers(Main.this);
	}

	public void micResponse(int volume) {
		// Levels run from 0 to MicSensor.MAX_MIC, and 0 produces no puff.
		if (volume > 0) {
			puffView.puff(volume);
		}
	}

	private void initConfig() {
		// default preferences file of this package
		SharedPreferences settings = getSharedPreferences(
				getPackageName() + "_preferences", MODE_WORLD_READABLE);

		// Each block creates its input only when it is missing and tears it down only when it is
		// present, so calling this again after a settings change neither doubles listeners nor
		// leaves them running.
		sensorOpen = settings.getBoolean("sensor_key", true);
		if (sensorOpen == true) {
			if (sensorMgr == null) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorMgr.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_GAME);
			}

		} else {
			if (sensorMgr != null) {
				sensorMgr.unregisterListener(this);
				sensorMgr = null;
				sensor = null;
			}
		}

		micOpen = settings.getBoolean("mic_key", true);
		if (micOpen == true) {
			if (micSensor == null) {
				// The constructor throws if the recorder cannot be set up; micSensor then stays
				// null and the next initConfig call tries again.
				try {
					micSensor = new MicSensor(this);
				} catch (Exception e) {
					Log.e("Puff Snow Exception", e.toString());
				}
			}
		} else {
			if (micSensor != null) {
				micSensor.stop();
				micSensor = null;
			}
		}
		fingerFollow = settings.getBoolean("finger_key", false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Settings may have changed, so the sensor and mic are reapplied whatever the result code.
		initConfig();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float posX = event.getX();
		float posY = event.getY();

		// Finger tracking runs before the gesture detector, and the detector receives every event
		// whether or not finger-follow is on.
		if (fingerFollow) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				puffView.setFinger(true);
				break;
			case MotionEvent.ACTION_MOVE:
				puffView.finger(posX, posY);
				break;
			case MotionEvent.ACTION_UP:
				puffView.setFinger(false);
				break;
			}
		}
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public static class Screen{
		public int widthPixels;
		public int heightPixels;
		
		public Screen(){
			
		}
		public Screen(int widthPixels, int heightPixels){
			this.widthPixels = widthPixels;
			this.heightPixels = heightPixels;
		}
		@Override
		public String toString() {
			return "(" + widthPixels + "," + heightPixels + ")";
		}
	}
}

/*
 * Stands in for phone hardware under Robolectric. microphone installs a ShadowAudioRecord source
 * that replays the given samples one per read, with real-time delays. micThreads finds MicSensor's
 * live sampling threads so tests can wait for them to end. BusyMicrophone and Surface are shadows
 * that a test turns on through @Config. Surface's bitmap is handed out by create, and the test
 * then calls lose and destroy in the order a phone would. A default handler records uncaught
 * throwables in crash, and flakePixels counts light pixels in the drawn bitmap.
 */
package com.gmail.fenyeer.puffsnow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part that Robolectric leaves out: a surface that PuffView's draw thread can draw on,
 * and a microphone whose reads take as long as a real one's.
 */
public class Host {

	/** What a thread of the app threw and nothing caught; on a phone that ends the app. */
	public static volatile Throwable crash;

	static {
		// Runs once, when Host is first loaded, and covers every thread in the JVM, the draw and
		// sampling threads included. A test can then assert that crash is still null, as StartTest
		// does.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
	}

	/**
	 * The microphone hears the given samples, one a read, and the last one from then on; a read
	 * of n samples takes n / 11025 s, as on a phone.
	 */
	public static void microphone(final int... samples) {
		// Shared by every read of this one source, so the sample index advances across all reads
		// of all AudioRecords that use it.
		final AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Clamps to the last sample. With samples 0, 0, 32767, 0, reads 0 and 1 give 0,
				// read 2 gives 32767, and every read from 3 on gives 0.
				int read = Math.min(reads.getAndIncrement(), samples.length - 1);
				Arrays.fill(buffer, offset, offset + size, (short) samples[read]);
				try {
					// Models the time to record the samples: a 2048-sample read sleeps 2048000 /
					// 11025 = 185 ms. An interrupt only cuts the wait short, and the full buffer
					// is still returned.
					Thread.sleep(size * 1000L / 11025);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** MicSensor's sampling threads that are still running. */
	public static List<Thread> micThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches by type and liveness only, so a finished SamplingTask that is still
			// referenced is not counted.
			if (thread instanceof MicSensor.SamplingTask && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/**
	 * A microphone that will not start, as when its permission is denied or it is busy; an app
	 * that is still waiting for it after a second is told so.
	 */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		/**
		 * Zero until the first getState call, then the time of that call.
		 */
		private long asked;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// Gives 2048 for any rate, channel layout and format.
			return 2048;
		}

		@Implementation
		protected int getState() {
			// The first call starts the clock. Any call more than 1000 ms later throws
			// AssertionError: on the test's thread that fails the test, and on another thread it
			// lands in crash.
			if (asked == 0) {
				asked = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - asked > 1000) {
				throw new AssertionError("still waiting for the microphone after a second");
			}
			// Always uninitialized, so the app never sees the microphone start.
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	/** How many pixels of a part of the picture are light, as flakes are on every background. */
	public static int flakePixels(Bitmap picture, int left, int top, int right, int bottom) {
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				// In an ARGB int the low byte is blue, so this counts pixels whose blue exceeds
				// 200. The background 0xff14285a has blue 0x5a = 90 and is not counted. right and
				// bottom are exclusive.
				if ((picture.getPixel(x, y) & 0xff) > 200) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * A SurfaceView whose holder draws on a bitmap of the view's size, with its surface created
	 * and destroyed as a phone does.
	 */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		private Bitmap frame;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Null before create and after lose. Each lock wraps the same bitmap, so frames
				// pile up in the one picture that create returned.
				return frame == null ? null : new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// A draw thread that posts the null from a failed lock gets an exception here,
				// which ends up in crash.
				if (canvas == null) {
					throw new IllegalArgumentException("canvas was not locked");
				}
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/** Creates the surface and returns the bitmap that the view draws on. */
		public Bitmap create() {
			// Takes the view's size at the moment of the call, so the view must already be laid
			// out; setup does that.
			frame = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(),
					Bitmap.Config.ARGB_8888);
			// frame is set before the callbacks run, so a callback that starts drawing can lock a
			// canvas at once.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			return frame;
		}

		/** The surface takes no more locks, as when its window goes before the view is told. */
		public void lose() {
			// Tells no callback, so the draw thread only finds out through a null lockCanvas.
			frame = null;
		}

		/** Destroys the surface; PuffView waits there for its draw thread's last frame. */
		public void destroy() {
			// Leaves frame in place, so the bitmap returned by create still holds the last frame
			// afterwards.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		}
	}
}

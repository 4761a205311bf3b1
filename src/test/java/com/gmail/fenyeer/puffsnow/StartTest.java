/*
 * Starts Main with a silent microphone, creates its surface and lets the draw thread run for a
 * second. The test then takes the surface away in a phone's order: first lose, so locks fail, then
 * destroy. The picture is written to target/start.png for a person to look at. The test then
 * checks the background, the falling flakes, and that no thread crashed.
 */
package com.gmail.fenyeer.puffsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start: Main brought to the screen, its surface created, and the frame that the draw
 * thread drew after a second written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
public class StartTest {

	@Test
	public void mainStartsAndSnowFalls() throws Exception {
		Host.microphone(0);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

		Host.Surface surface = Shadow.extract(main.findViewById(R.id.puffView));
		Bitmap frame = surface.create();
		Thread.sleep(1000);
		// the window may take the surface a moment before the view is told
		surface.lose();
		Thread.sleep(200);
		surface.destroy();
		controller.destroy();

		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main drew " + png.getAbsolutePath());

		// bg1 fills the picture and flakes have fallen below the top edge
		assertEquals(0xff14285a, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
		assertTrue(Host.flakePixels(frame, 0, 20, frame.getWidth(), frame.getHeight()) > 0);
		assertNull(Host.crash);
	}
}

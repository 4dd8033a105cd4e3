/*
 * Starts a stub server and points the app's online-parameter and tile addresses at it through
 * system properties. Then it launches the launcher activity, runs ten seconds of virtual
 * main-thread time and draws the decor view into a PNG.
 */
package rocket.trafficeye.android.hmi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Not a test: the README's "Start the app" command. Runs the server replacement and the app from
 * its launcher, lets the start run its delays and writes the screen it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		// Both properties are set before the activity is built, so whatever the app reads during
		// startup already sees the stub's addresses.
		System.setProperty("umeng.online.url", StubServer.onlineUrl(server.url()));
		System.setProperty("cenmap.server", server.url() + "/tiles");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// idleFor runs posted and delayed main-thread work up to ten virtual seconds, which covers
		// the start's timed steps without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		View root = main.getWindow().getDecorView();
		// NATIVE graphics mode makes this draw produce real pixels. The bitmap is the size of the
		// laid-out decor view.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, so a target directory must exist there or
		// the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen after start: target/start.png");
		server.stop();
	}
}

/*
 * Launches whichever activity the manifest marks as the launcher, as a home screen would, lets
 * three seconds of main-looper time run, then draws the whole window into a bitmap and writes it
 * out as a PNG. NATIVE graphics mode makes the Canvas draw real pixels, which the saved image
 * needs. Media sources get a fixed 60 s length first, so the shadow player can prepare them.
 */
package zalsarix.krishnaflutedhun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, the phone here: run with `mvn -q test -Dtest=Start`. Saves the
 * screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The host's part: Robolectric's media player plays what it is told a source holds.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest through the package manager, so the test
		// follows any change of launcher activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Three seconds lets posted and delayed work, such as the ad stub's answer, run before the
		// screen is drawn.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);

		View screen = activity.getWindow().getDecorView();
		// A frame's drawing time, which running animations are read at.
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// The bitmap takes the decor view's laid-out size, so setup must already have run layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root under Maven,
		// and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName());
	}
}

package zalsarix.krishnaflutedhun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MPActivityTest {
	private static final int DURATION = 60000;
	private MPActivity activity;

	@Before
	public void startPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		activity = Robolectric.setupActivity(MPActivity.class);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private MediaPlayer player(String field) {
		return ReflectionHelpers.getField(activity, field);
	}

	private void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void startPlaysFirstTrackShowsControlsAndIconsAndHidesTheFailedBanner() {
		assertTrue(player("musicPlayer").isPlaying());
		idle(100);
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals(View.VISIBLE, view(R.id.btnMini).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btnStop).getVisibility());
		assertEquals(View.GONE, view(R.id.adView).getVisibility());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Music Player", shadowOf(notification).getContentTitle());

		assertEquals(View.INVISIBLE, view(R.id.bellicon).getVisibility());
		idle(2000);
		for (int id : new int[] { R.id.bellicon, R.id.bellicon1, R.id.shankhicon, R.id.flowericon })
			assertEquals(View.VISIBLE, view(id).getVisibility());
	}
}

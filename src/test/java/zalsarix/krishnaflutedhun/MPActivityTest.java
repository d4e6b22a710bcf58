package zalsarix.krishnaflutedhun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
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

	private int background(int id) {
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private void click(int id) {
		view(id).performClick();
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

	@Test
	public void playPausesAndResumesAndAfterStopStartsTrackZeroAgain() {
		click(R.id.btnPlay);
		assertFalse(player("musicPlayer").isPlaying());
		assertEquals(R.drawable.btn_play, background(R.id.btnPlay));
		click(R.id.btnPlay);
		assertTrue(player("musicPlayer").isPlaying());
		assertEquals(R.drawable.btn_pause, background(R.id.btnPlay));

		click(R.id.btnNxt);
		idle(3000);
		click(R.id.btnStop);
		click(R.id.btnPlay);
		idle(100);
		assertTrue(player("musicPlayer").isPlaying());
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertTrue(player("musicPlayer").getCurrentPosition() < 1000);
	}

	@Test
	public void nextAndPreviousWrapRoundAndStartTheCountOver() {
		idle(DURATION + 500);
		assertEquals("Count: 2", text(R.id.tvCT));
		click(R.id.btnPrev);
		idle(100);
		assertEquals("22.Shree Krishna Flute Dhun", text(R.id.tvST));
		click(R.id.btnNxt);
		idle(100);
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals("Count: 1", text(R.id.tvCT));
		assertEquals("00:00", text(R.id.tvTT));
		click(R.id.btnNxt);
		idle(100);
		assertEquals("02.Shree Krishna Flute Dhun", text(R.id.tvST));
	}

	@Test
	public void stopPausesRewindsToTrackZeroAndClearsTheTimes() {
		click(R.id.btnNxt);
		idle(3000);
		click(R.id.btnStop);
		idle(500);
		assertFalse(player("musicPlayer").isPlaying());
		assertEquals(View.INVISIBLE, view(R.id.btnMini).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.btnStop).getVisibility());
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals(0, ((SeekBar) view(R.id.spb)).getProgress());
		assertEquals("00:00", text(R.id.tvCT));
		assertEquals("00:00", text(R.id.tvTT));
	}

	@Test
	public void progressShowsCountAndSummedTimeOnRepeatingTracksAndDurationAndPositionOnTheRest() {
		idle(15000);
		assertEquals("Count: 1", text(R.id.tvCT));
		assertEquals("00:15", text(R.id.tvTT));
		assertEquals(25, ((SeekBar) view(R.id.spb)).getProgress());

		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000000, 0));
		for (int i = 0; i < 7; i++)
			click(R.id.btnNxt);
		idle(62000);
		assertEquals("08.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals("66:40", text(R.id.tvTT));
		assertEquals("01:02", text(R.id.tvCT));
		assertEquals(1, ((SeekBar) view(R.id.spb)).getProgress());
	}

	@Test
	public void draggingTheSeekBarSeeksToThatPercentOfTheTrack() {
		SeekBar seekBar = (SeekBar) view(R.id.spb);
		activity.onStartTrackingTouch(seekBar);
		seekBar.setProgress(50);
		activity.onStopTrackingTouch(seekBar);
		idle(0);
		assertEquals(DURATION / 2, player("musicPlayer").getCurrentPosition());
		idle(1000);
		assertEquals(51, seekBar.getProgress());
	}

	@Test
	public void endingTrackRepeatsTheFirstSevenAndAdvancesTheRest() {
		idle(DURATION + 10000);
		assertTrue(player("musicPlayer").isPlaying());
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals("Count: 2", text(R.id.tvCT));
		assertEquals("01:10", text(R.id.tvTT));

		click(R.id.btnPrev);
		idle(DURATION + 100);
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		for (int i = 0; i < 7; i++)
			click(R.id.btnNxt);
		idle(DURATION + 100);
		assertEquals("09.Shree Krishna Flute Dhun", text(R.id.tvST));
	}

	@Test
	public void notificationLeadsBackAndMiniGoesHome() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(activity.getString(R.string.str_nct), shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MPActivity.class.getName(), opens.getComponent().getClassName());

		click(R.id.btnMini);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		activity.onDestroy();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void backStopsEverySoundCancelsTheNotificationAndFinishes() {
		click(R.id.bellicon);
		click(R.id.btnBell);
		activity.onBackPressed();
		for (String sound : new String[] { "musicPlayer", "bellPlayer", "bellRingPlayer" })
			assertFalse(sound, player(sound).isPlaying());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		assertTrue(activity.isFinishing());
	}
}

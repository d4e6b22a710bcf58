/*
 * Drives MPActivity under Robolectric and checks what each control and timer does, through its
 * views, its private MediaPlayer fields and the shadowed system services. Every test begins in
 * startPlayer, which resets the activity's static state, gives every media source a 60 s length
 * and builds a fresh activity that is already playing. Time moves only when a test calls idle,
 * which runs the main looper's posted and delayed work up to that point. Each idle amount is
 * chosen to land just before or just after a timed change, so the helpers can read views by id,
 * drawables by resource id, players by field name and animation offsets at a given time.
 */
package zalsarix.krishnaflutedhun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MPActivityTest {
	/**
	 * Every track reports this length unless a test swaps the media info provider; 60000 prints as
	 * 01:00, and 15000 is 25% of it.
	 */
	private static final int DURATION = 60000;
	private MPActivity activity;

	@Before
	public void startPlayer() {
		// Each test starts as a new process would: the player's static state at its first values.
		ReflectionHelpers.setStaticField(MPActivity.class, "slideIntervalMs", 5000L);
		// These names must match MPActivity's private static fields exactly, since a renamed field
		// makes setStaticField fail only at run time.
		ReflectionHelpers.setStaticField(MPActivity.class, "playCount", 1);
		for (String position : new String[] { "lastPosition", "accumulatedPosition", "totalPosition" })
			ReflectionHelpers.setStaticField(MPActivity.class, position, 0L);
		// Robolectric's player needs media info for a data source before it can prepare it; this
		// gives every source DURATION ms and no preparation delay, so playback starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// setupActivity takes the activity through create, start and resume and makes it visible,
		// so the first track is already playing when a test body begins.
		activity = Robolectric.setupActivity(MPActivity.class);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int background(int id) {
		// Gives the resource id the background drawable was created from, so it can be compared
		// with R.drawable ids.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private void click(int id) {
		view(id).performClick();
	}

	private MediaPlayer player(String field) {
		// Reads a private field of the activity by name, so these strings must follow any rename
		// in MPActivity.
		return ReflectionHelpers.getField(activity, field);
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Where the animation has moved its view, x and y, at the given time. */
	private float[] translation(Animation animation, long time) {
		Transformation t = new Transformation();
		// The caller must have set a start time; the result is the matrix at that time, after the
		// animation's interpolator.
		animation.getTransformation(time, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		// MTRANS_X and MTRANS_Y pick the translation out of the 3x3 matrix values.
		return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	private void idle(long ms) {
		// Advances the paused main looper's clock and runs every task due by then, including those
		// posted with a delay.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void startPlaysFirstTrackShowsControlsAndIconsAndHidesTheFailedBanner() {
		assertTrue(player("musicPlayer").isPlaying());
		// The title is read only after 100 ms of looper time, since these checks need posted work
		// to have run.
		idle(100);
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals(View.VISIBLE, view(R.id.btnMini).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btnStop).getVisibility());
		// The ad stub posts its "no ad" answer, and that failure is what leaves the banner GONE.
		assertEquals(View.GONE, view(R.id.adView).getVisibility());
		// The player notification is posted with id 1.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("Music Player", shadowOf(notification).getContentTitle());

		// The icons start hidden and are expected to show once 2000 more ms have passed.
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

		// After moving to another track, Stop then Play must start from track 01 near its start
		// rather than resume; the 1000 ms bound leaves room for the 100 ms idle.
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
		// DURATION + 500 lets track 01 end once and start again, since it repeats, so the count
		// reaches 2.
		idle(DURATION + 500);
		assertEquals("Count: 2", text(R.id.tvCT));
		// Previous from the first track wraps to the last one, 22.
		click(R.id.btnPrev);
		idle(100);
		assertEquals("22.Shree Krishna Flute Dhun", text(R.id.tvST));
		// Coming back to 01 restarts its count at 1 and its summed time at 00:00.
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
		// Stop is tried from track 02, three seconds in, to show that it rewinds to 01 and not
		// just to the start of the current track.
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
		// 15000 of 60000 ms gives a summed time of 00:15 and a progress of 15000 * 100 / 60000 =
		// 25.
		idle(15000);
		assertEquals("Count: 1", text(R.id.tvCT));
		assertEquals("00:15", text(R.id.tvTT));
		assertEquals(25, ((SeekBar) view(R.id.spb)).getProgress());

		// Only sources prepared from here on report 4000000 ms; the player already on track 01
		// keeps DURATION.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000000, 0));
		// Seven steps from 01 reach 08, the first track that does not repeat.
		for (int i = 0; i < 7; i++)
			click(R.id.btnNxt);
		// On 08, tvTT shows the duration (4000 s prints as 66:40), tvCT shows the position (62.5 s
		// truncates to 01:02), and the progress is 62500 * 100 / 4000000 = 1.56, truncated to 1.
		idle(62500);
		assertEquals("08.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals("66:40", text(R.id.tvTT));
		assertEquals("01:02", text(R.id.tvCT));
		assertEquals(1, ((SeekBar) view(R.id.spb)).getProgress());
	}

	@Test
	public void draggingTheSeekBarSeeksToThatPercentOfTheTrack() {
		SeekBar seekBar = (SeekBar) view(R.id.spb);
		// setProgress alone fires no touch callbacks, so the test calls the start and stop
		// tracking pair around it itself.
		activity.onStartTrackingTouch(seekBar);
		seekBar.setProgress(50);
		activity.onStopTrackingTouch(seekBar);
		// idle(0) runs what is already posted without moving the clock, so the seek is checked
		// before any playback time passes: 50% of 60000 is 30000.
		idle(0);
		assertEquals(DURATION / 2, player("musicPlayer").getCurrentPosition());
		// The timer's next update, at about 30100 ms, gives 30100 * 100 / 60000, which truncates
		// to 50.
		idle(100);
		assertEquals(50, seekBar.getProgress());
	}

	@Test
	public void endingTrackRepeatsTheFirstSevenAndAdvancesTheRest() {
		// DURATION + 10500 means track 01 ended once and repeated, so the count is 2 and the
		// summed 70 s prints as 01:10.
		idle(DURATION + 10500);
		assertTrue(player("musicPlayer").isPlaying());
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		assertEquals("Count: 2", text(R.id.tvCT));
		assertEquals("01:10", text(R.id.tvTT));

		click(R.id.btnPrev);
		// Track 22 ends and playback moves on, wrapping round to 01.
		idle(DURATION + 100);
		assertEquals("01.Shree Krishna Flute Dhun", text(R.id.tvST));
		for (int i = 0; i < 7; i++)
			click(R.id.btnNxt);
		// Track 08 is not among the first seven, so when it ends, 09 follows.
		idle(DURATION + 100);
		assertEquals("09.Shree Krishna Flute Dhun", text(R.id.tvST));
	}

	@Test
	public void notificationLeadsBackAndMiniGoesHome() {
		// The notification must be ongoing, so it can't be swiped away, and its tap intent must
		// name MPActivity.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals(activity.getString(R.string.str_nct), shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MPActivity.class.getName(), opens.getComponent().getClassName());

		click(R.id.btnMini);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// Calling onDestroy directly is enough to check that the notification is cancelled.
		activity.onDestroy();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void backStopsEverySoundCancelsTheNotificationAndFinishes() {
		// Tapping bellicon and btnBell starts two more players, so back has three sounds to stop.
		click(R.id.bellicon);
		click(R.id.btnBell);
		activity.onBackPressed();
		for (String sound : new String[] { "musicPlayer", "bellPlayer", "bellRingPlayer" })
			assertFalse(sound, player(sound).isPlaying());
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void slideshowChangesWallpaperAtTheChosenIntervalUntilPaused() {
		// At the 5000 ms interval set in startPlayer, wall01 gives way to wall02 after 5 s.
		assertEquals(R.drawable.wall01, background(R.id.ivWallMP));
		idle(5000);
		assertEquals(R.drawable.wall02, background(R.id.ivWallMP));
		// Each tap on tv_is steps the interval through 10, 20, a pause shown as || and then 1, in
		// that order.
		click(R.id.tv_is);
		assertEquals("10", text(R.id.tv_is));
		// 9900 ms and then 100 more pins the change at exactly 10 s after the tap, not earlier.
		idle(9900);
		assertEquals(R.drawable.wall02, background(R.id.ivWallMP));
		idle(100);
		assertEquals(R.drawable.wall03, background(R.id.ivWallMP));
		click(R.id.tv_is);
		assertEquals("20", text(R.id.tv_is));
		click(R.id.tv_is);
		assertEquals("||", text(R.id.tv_is));
		// While paused, a whole minute passes with no change.
		idle(60000);
		assertEquals(R.drawable.wall03, background(R.id.ivWallMP));
		click(R.id.tv_is);
		assertEquals("1", text(R.id.tv_is));
		// At the 1 s interval the next wallpaper comes after 1000 ms.
		idle(1000);
		assertEquals(R.drawable.wall04, background(R.id.ivWallMP));
	}

	private void openOptionsAndClick(int button) {
		// Tapping the wallpaper opens the options dialog, and every button is expected to close
		// it.
		click(R.id.ivWallMP);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void optionsSetTheWallpaperAndSaveTheTrackAsRingtoneAndAlarmTone() throws Exception {
		// The test waits for wall02 so the wallpaper it sets is the one on screen, not the first.
		idle(5000);
		openOptionsAndClick(R.id.btnswall);
		// The system wallpaper must be the shown drawable, scaled to exactly the screen's pixel
		// size.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels, wallpaper.getWidth());
		assertEquals(screen.heightPixels, wallpaper.getHeight());
		assertTrue(shadowOf(wallpaper).getDescription().startsWith("Bitmap for resource:zalsarix.krishnaflutedhun:drawable/wall02 "));
		assertEquals("Wallpaper has been set successfully.", ShadowToast.getTextOfLatestToast());

		// Moving to track 02 makes the saved file that track's raw resource, two.
		click(R.id.btnNxt);
		openOptionsAndClick(R.id.btnsrt);
		assertSavedOnce("ringtones", MediaStore.Audio.Media.IS_RINGTONE);
		assertEquals("Ringtone has been set!", ShadowToast.getTextOfLatestToast());
		openOptionsAndClick(R.id.btnal);
		assertSavedOnce("alarm", MediaStore.Audio.Media.IS_ALARM);
		assertEquals("Alarm tone has been set!", ShadowToast.getTextOfLatestToast());

		// Cancel leaves the slideshow alone: wall02 appeared at 5 s, so wall03 still follows 5 s
		// later.
		openOptionsAndClick(R.id.btncan);
		idle(5000);
		assertEquals(R.drawable.wall03, background(R.id.ivWallMP));
	}

	private void assertSavedOnce(String folder, String flag) throws Exception {
		// The file is expected under external storage in media/audio/<folder>, named after the
		// track's title.
		File saved = new File(Environment.getExternalStorageDirectory(), "media/audio/" + folder + "/02.Shree Krishna Flute Dhun.mp3");
		// Reading the raw resource into a buffer of the saved file's length, then expecting end of
		// stream, checks that the lengths match before the bytes are compared.
		byte[] track = new byte[(int) saved.length()];
		try (InputStream in = activity.getResources().openRawResource(R.raw.two)) {
			assertEquals(track.length, in.read(track));
			assertEquals(-1, in.read());
		}
		assertArrayEquals(track, Files.readAllBytes(saved.toPath()));
		// The last insert into the content resolver must describe this file and carry the flag.
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
		ContentValues row = rows.get(rows.size() - 1).getContentValues();
		assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(flag));
		// Counting every insert with this path makes sure the same file was registered only once.
		long sameFile = rows.stream().filter(r -> saved.getAbsolutePath().equals(r.getContentValues().getAsString(MediaStore.MediaColumns.DATA))).count();
		assertEquals(1, sameFile);
	}

	@Test
	public void bellsAndShankhAnimateAndSound() {
		// Icons and player fields are paired by index.
		String[] sounds = { "bellPlayer", "bellPlayer2", "conchPlayer" };
		int[] icons = { R.id.bellicon, R.id.bellicon1, R.id.shankhicon };
		for (int i = 0; i < 3; i++) {
			click(icons[i]);
			// getAnimation is non-null only while an animation is set on the view.
			assertNotNull(view(icons[i]).getAnimation());
			assertTrue(sounds[i], player(sounds[i]).isPlaying());
		}
	}

	@Test
	public void flowerShowerFallsInTheCurrentStyleAndClosesToTheNextStyle() {
		// The first opening shows style fl01 on the flowers at steps 0, 20 and 50 of the 0 to 50
		// span.
		click(R.id.flowericon);
		for (int id : new int[] { R.id.fl0, R.id.fl20, R.id.fl50 }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
			assertEquals(R.drawable.fl01, background(id));
		}
		// A flower falls from the top to the parabola that peaks in the middle, one flower and 50 px
		// above the bottom.
		float spanX = view(R.id.rlFlImg).getWidth() - 16, spanY = view(R.id.rlFlImg).getHeight() - 16 - 50;
		Animation fall = view(R.id.fl20).getAnimation();
		// Initializing and starting at 0 lets the test read the fall's end state by asking for the
		// transformation at its duration.
		fall.initialize(0, 0, 0, 0);
		fall.setStartTime(0);
		float[] end = translation(fall, fall.getDuration());
		// For fl20, the fall moves 20 / 50 of spanX across; down, u = 0.4 lies 0.1 from the
		// middle, so it falls 1 - 4 * 0.1 * 0.1 = 0.96 of spanY.
		assertEquals(spanX * 20 / 50, end[0], 1);
		assertEquals(spanY * (1 - 4 * 0.1f * 0.1f), end[1], 2);

		// Closing hides the flowers and moves the icon on to the next style, fl02, which the next
		// opening uses.
		click(R.id.flowericon);
		assertEquals(View.INVISIBLE, view(R.id.fl0).getVisibility());
		assertEquals(R.drawable.fl02, background(R.id.flowericon));
		click(R.id.flowericon);
		assertEquals(R.drawable.fl02, background(R.id.fl0));

		// On a tall screen, measured again on the third opening, the first flower still ends at the top.
		click(R.id.flowericon);
		// The layout is forced while the shower is closed, so only a fresh measurement on opening
		// can see the new 1100 x 2300 size.
		view(R.id.rlFlImg).layout(0, 0, 1100, 2300);
		click(R.id.flowericon);
		fall = view(R.id.fl0).getAnimation();
		fall.initialize(0, 0, 0, 0);
		fall.setStartTime(0);
		// fl0, at u = 0, falls 1 - 4 * 0.5 * 0.5 = 0 of spanY, so it ends at the top whatever the
		// height.
		assertEquals(0, translation(fall, fall.getDuration())[1], 1);
	}

	@Test
	public void lampCirclesWithItsFlameAndTurnsOffToTheIconFlame() {
		click(R.id.lamp_icon);
		assertEquals(View.VISIBLE, view(R.id.lamp).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.flame).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.flame_icon).getVisibility());
		// Comparing the flame's background 100 ms apart shows its frames are changing.
		int frame = background(R.id.flame);
		idle(100);
		assertNotEquals(frame, background(R.id.flame));

		// The circling animation sits on ll_lampflame and must be a LampAnimation lasting 6000 ms.
		Animation lamp = view(R.id.ll_lampflame).getAnimation();
		assertTrue(lamp instanceof LampAnimation);
		assertEquals(6000, lamp.getDuration());
		lamp.setStartTime(10);
		// These are the expected offsets at each quarter of the turn: a quarter turn puts the view
		// 200 px left and up, and half a turn 400 px up, so the radius is 200; screen y grows
		// downward, hence the minus signs.
		float[][] path = { { 0, 0 }, { -200, -200 }, { 0, -400 }, { 200, -200 } };
		for (int quarter = 0; quarter < 4; quarter++)
			assertArrayEquals(path[quarter], translation(lamp, quarter * 1500), 0.5f);

		// A second tap turns the lamp off, and the icon's own flame takes over the frame
		// animation.
		click(R.id.lamp_icon);
		assertEquals(View.INVISIBLE, view(R.id.lamp).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.flame_icon).getVisibility());
		assertEquals(R.drawable.img_lamp, background(R.id.lamp_icon));
		frame = background(R.id.flame_icon);
		idle(100);
		assertNotEquals(frame, background(R.id.flame_icon));
	}

	@Test
	public void ringingBellShakesAndLoopsItsSoundUntilTappedAgain() {
		// btnBell shows the shaking bell, with an endlessly repeating animation and the pressed
		// background.
		click(R.id.btnBell);
		assertEquals(View.VISIBLE, view(R.id.ivBell).getVisibility());
		assertEquals(Animation.INFINITE, view(R.id.ivBell).getAnimation().getRepeatCount());
		assertEquals(R.drawable.img_s_bell_p, background(R.id.btnBell));
		// The ring sound must still be playing 5 s after the tap.
		idle(5000);
		assertTrue(player("bellRingPlayer").isPlaying());
		click(R.id.btnBell);
		assertEquals(View.INVISIBLE, view(R.id.ivBell).getVisibility());
		assertFalse(player("bellRingPlayer").isPlaying());
		assertEquals(R.drawable.img_s_bell, background(R.id.btnBell));
	}
}

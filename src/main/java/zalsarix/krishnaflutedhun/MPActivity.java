package zalsarix.krishnaflutedhun;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself as the completion listener of the track player and as the change listener of
 * the progress seek bar.
 */
public class MPActivity extends AppCompatActivity implements OnCompletionListener, OnSeekBarChangeListener {
	/**
	 * Delay between slideshow images. The interval label sets it to 1000, 3000, 5000, 10000 or
	 * 20000; the starting 5000 matches slideIntervalIndex 3. Being static, it keeps its value
	 * across new instances of this activity in the same process.
	 */
	private static long slideIntervalMs = 5000;
	/**
	 * Number of the current play of a repeating track (index below 7), starting at 1 and raised by
	 * onCompletion after each replay.
	 */
	private static int playCount = 1;
	/**
	 * Latest playback position in milliseconds, sampled by progressRunnable every 100 ms.
	 */
	private static long lastPosition = 0;
	/**
	 * Playing time of the finished repeats, set in onCompletion as lastPosition times playCount.
	 */
	private static long accumulatedPosition = 0;
	/**
	 * accumulatedPosition plus the current position; shown as the running total for repeating
	 * tracks.
	 */
	private static long totalPosition = 0;

	private Button playButton;
	private Button flameIconButton;
	private Button lampIconButton;
	private Button bellButton;
	private Button shankhButton;
	private Button miniButton;
	private Button stopButton;
	private Button prevButton;
	private Button nextButton;
	private Button lampButton;
	private Button flameButton;
	private Button bellIconButton;
	private Button bellIcon1Button;
	private RelativeLayout flowerLayout;
	private TextView countText;
	private Button flowerButton;
	private TextView totalTimeText;
	private TextView titleText;
	private SeekBar progressBar;
	/**
	 * Player for the flute tracks; created once in onCreate and reused by playTrack through
	 * reset().
	 */
	private MediaPlayer musicPlayer;

	private Dialog dialog;
	private NotificationManager notificationManager;
	private String fileName;
	private String saveDirectory;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private Animation flowerAnimation;
	private Animation shankhAnimation;
	private Animation bellAnimation;
	private Animation bellAnimation2;
	private Animation bellSlideAnimation;
	private Animation bellSlideAnimation2;
	/**
	 * Turns milliseconds into label text and converts between a playback position and the seek
	 * bar's 0 to 100 scale.
	 */
	private TimeFormatter timeFormatter;
	private Configuration config;
	private MediaPlayer bellPlayer;
	private MediaPlayer conchPlayer;
	private MediaPlayer bellPlayer2;
	private TextView slideIntervalText;
	private Animation rotateAnimation;
	private MediaPlayer bellRingPlayer;
	private ImageView bellImage;
	/**
	 * Created inside startIntroAnimations to delay the icon slide-in.
	 */
	private Handler handler;
	
	/**
	 * Flower size from dimension resources; subtracted from the layout size so a flower at the far
	 * end of its path stays inside the layout.
	 */
	private float flowerWidth;
	private float flowerHeight;
	/**
	 * Horizontal and vertical distance the flowers travel, recomputed by openFlowers only when
	 * flowerCount is even.
	 */
	private int flowerSpanX;
	private int flowerSpanY;
	/**
	 * Grows by 51 on every openFlowers call, so it is even on the first, third, fifth... call (0,
	 * 102, 204) and odd in between (51, 153), which is when the old spans are reused.
	 */
	private int flowerCount;
	private LampAnimation lampAnimation;
	/**
	 * Both arrays hold 51 entries for indexes 0 to 50, matching the layout ids fl0 to fl50.
	 */
	private Animation[] flowerAnimations = new Animation[51];
	private Button[] flowerButtons = new Button[51];
	/**
	 * Fifteen slideshow images; wallpaperIndex stays in 0 to 14.
	 */
	private int[] wallpaperIds = {R.drawable.wall01, R.drawable.wall02, R.drawable.wall03, R.drawable.wall04, R.drawable.wall05,
			R.drawable.wall06, R.drawable.wall07, R.drawable.wall08, R.drawable.wall09, R.drawable.wall10, R.drawable.wall11,
			R.drawable.wall12, R.drawable.wall13, R.drawable.wall14, R.drawable.wall15 };
	/**
	 * Step of the interval label: 1 to 5 select 1, 3, 5, 10 and 20 seconds, 0 means paused. It
	 * starts at 3 to match the 5000 ms default.
	 */
	private int slideIntervalIndex = 3;
	private int trackIndex = 0;
	private boolean flowerOpen = false;
	/**
	 * Picks the flower image fl01 to fl16 for values 0 to 15; advanced after each open and wrapped
	 * back to 0 at 16.
	 */
	private int flowerStyle = 0;
	private int wallpaperIndex = 0;
	private ImageView wallpaperView;
	private boolean bellRinging = false;
	private boolean lampOn = false;
	private LinearLayout lampFlameLayout;
	private boolean trackPlaying = false;
	private Animation buttonShowAnimation;
	private Animation buttonHideAnimation;
	private boolean buttonsVisible = false;

	/**
	 * Index into flameFrames, kept in 0 to 6. Both flame runnables advance this one counter, so
	 * when both run each tick moves it on twice.
	 */
	private int flameFrame = 0;
	private int[] flameFrames = { R.drawable.f01, R.drawable.f02, R.drawable.f03, R.drawable.f04, R.drawable.f05, R.drawable.f06,
			R.drawable.f07 };
	/**
	 * Separate handlers so the lamp toggle can cancel one flame loop without touching the other.
	 */
	private Handler flameHandler = new Handler();
	private Handler flameIconHandler = new Handler();

	/**
	 * Steps the large lamp flame through its seven frames and reposts itself every 100 ms until a
	 * removeCallbacks call in onPause, onBackPressed, onDestroy or the lamp toggle stops it.
	 */
	private Runnable flameRunnable = new Runnable() {
		@Override
		public void run() {
			if (flameFrame < 7) {
				flameFrame++;
				// Wraps after the last frame: 6 becomes 7 and is reset to 0, so flameFrames is
				// indexed only with 0 to 6.
				if (flameFrame == 7)
					flameFrame = 0;
				flameButton.setBackgroundResource(flameFrames[flameFrame]);
			}
			flameHandler.postDelayed(flameRunnable, 100);
		}
	};
	/**
	 * Same stepping as flameRunnable, but for the small flame on the lamp icon.
	 */
	private Runnable flameIconRunnable = new Runnable() {
		@Override
		public void run() {
			if (flameFrame < 7) {
				flameFrame++;
				if (flameFrame == 7)
					flameFrame = 0;
				flameIconButton.setBackgroundResource(flameFrames[flameFrame]);
			}
			flameIconHandler.postDelayed(flameIconRunnable, 100);
		}
	};

	/**
	 * Twenty-two tracks; trackNames is parallel, so one index selects both the audio resource and
	 * its title.
	 */
	private int[] trackRawIds = { R.raw.one, R.raw.two, R.raw.three, R.raw.four, R.raw.five, R.raw.six, R.raw.seven, R.raw.eight, R.raw.nine,
			R.raw.ten, R.raw.eleven, R.raw.twelve, R.raw.thirteen, R.raw.fourteen, R.raw.fifteen, R.raw.sixteen, R.raw.seventeen,
			R.raw.eighteen, R.raw.nineteen, R.raw.twenty, R.raw.twentyone, R.raw.twentytwo };
	private String[] trackNames = { "01.Shree Krishna Flute Dhun", "02.Shree Krishna Flute Dhun", "03.Shree Krishna Flute Dhun",
			"04.Shree Krishna Flute Dhun", "05.Shree Krishna Flute Dhun", "06.Shree Krishna Flute Dhun", "07.Shree Krishna Flute Dhun",
			"08.Shree Krishna Flute Dhun", "09.Shree Krishna Flute Dhun", "10.Shree Krishna Flute Dhun", "11.Shree Krishna Flute Dhun",
			"12.Shree Krishna Flute Dhun", "13.Shree Krishna Flute Dhun", "14.Shree Krishna Flute Dhun", "15.Shree Krishna Flute Dhun",
			"16.Shree Krishna Flute Dhun", "17.Shree Krishna Flute Dhun", "18.Shree Krishna Flute Dhun", "19.Shree Krishna Flute Dhun",
			"20.Shree Krishna Flute Dhun", "21.Shree Krishna Flute Dhun", "22.Shree Krishna Flute Dhun" };

	/**
	 * Runs progressRunnable; startProgressUpdates posts to it and stop, back, destroy and seek-bar
	 * touches remove from it.
	 */
	private Handler progressHandler = new Handler();

	/**
	 * Clears the static repeat counters. Called from prev, next, stop, back and destroy.
	 */
	private void resetPlayback() {
		try {
			// 1 rather than 0 because the count label shows the number of the play in progress.
			playCount = 1;
			lastPosition = 0;
			accumulatedPosition = 0;
			totalPosition = 0;
		} catch (Exception e) {
		}
	}

	@SuppressLint("WrongConstant")
	private void showNotification() {
		try {
			// The notification is ongoing, so the user cannot swipe it away; cancelNotification
			// removes it on back and destroy.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			// Lollipop and later get the logo1 small icon, older versions the regular app icon.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.logo1).setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.str_nct)).setOngoing(true);
			} else {
				mBuilder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.str_nct)).setOngoing(true);
			}
			// SINGLE_TOP with CLEAR_TOP makes a tap on the notification bring back the running
			// instance instead of stacking a new copy of this activity.
			Intent resultIntent = new Intent(this, getClass());
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// CANCEL_CURRENT replaces any earlier pending intent with request code 1, so the
			// latest intent is the one the notification fires.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			// Kept in a field so cancelNotification can remove notification 1 later.
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// build() exists from Jelly Bean on; older versions use getNotification().
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				notificationManager.notify(1, mBuilder.build());
			else
				notificationManager.notify(1, mBuilder.getNotification());
		} catch (Exception e) {
		}
	}

	private void cancelNotification() {
		try {
			// If showNotification failed before it assigned the manager, this field is null and
			// the resulting exception is swallowed.
			notificationManager.cancel(1);
		} catch (Exception e) {
		}
	}

	private void setupAds() {
		// The banner is shown when an ad loads and removed from the layout when loading fails.
		AdView adView = (AdView) findViewById(R.id.adView);
		// The request also registers one test device ID.
		adView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Copies the current track (trackIndex) from the raw resources into a file under the external
	 * storage's media/audio/ringtones folder, named after the track title plus .mp3. It then asks
	 * the media scanner to index the file, replaces its MediaStore row and makes that row the
	 * default ringtone. Returns true on success and false when an IOException occurs.
	 */
	private boolean saveRingtone(final int resId) {
		try {
			// Reads the whole track into memory before any file is created, so a read failure
			// leaves no partial file behind.
			InputStream in = getBaseContext().getResources().openRawResource(trackRawIds[trackIndex]);

			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();

			saveDirectory = Environment.getExternalStorageDirectory().getPath() + "/media/audio/ringtones/";
			fileName = trackNames[trackIndex] + ".mp3";

			// mkdirs also creates the missing parent folders.
			if (!(new File(saveDirectory)).exists()) {
				(new File(saveDirectory)).mkdirs();
			}

			// FileNotFoundException is caught here ahead of the outer IOException handler; either
			// way control falls through to return false.
			try (FileOutputStream out = new FileOutputStream(saveDirectory + fileName)) {
				out.write(buffer);
				out.flush();
				out.close();

				// The scanner broadcast lets other apps see the new file.
				sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveDirectory + fileName)));

				File file = new File(saveDirectory, fileName);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

				// Deleting any row with the same file path before inserting keeps a second save of
				// the same track from adding a duplicate entry.
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
				// insert returns the content Uri of the new row, which is what the ringtone
				// setting stores.
				Uri newUri = getContentResolver().insert(uri, values);

				RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

				return true;
			} catch (FileNotFoundException e) {
			}

		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Same steps as saveRingtone, but writes into the media/audio/alarm folder, flags the row as
	 * an alarm instead of a ringtone and sets the default alarm sound.
	 */
	private boolean saveAlarmTone(final int resId) {
		try {
			InputStream in = getBaseContext().getResources().openRawResource(trackRawIds[trackIndex]);

			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();

			saveDirectory = Environment.getExternalStorageDirectory().getPath() + "/media/audio/alarm/";
			fileName = trackNames[trackIndex] + ".mp3";

			if (!(new File(saveDirectory)).exists()) {
				(new File(saveDirectory)).mkdirs();
			}

			try (FileOutputStream out = new FileOutputStream(saveDirectory + fileName)) {
				out.write(buffer);
				out.flush();
				out.close();

				sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveDirectory + fileName)));

				File file = new File(saveDirectory, fileName);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				// The flags differ from saveRingtone so the system lists the file among alarm
				// sounds rather than ringtones.
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
				Uri newUri = getContentResolver().insert(uri, values);

				RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newUri);

				return true;
			} catch (FileNotFoundException e) {
			}
		} catch (IOException e) {
		}
		return false;
	}

	private void startSlideshow() {
		// Step 0 is the pause set from the interval label; resume and the dialog leave it stopped.
		if (slideIntervalIndex != 0)
			slideHandler.postDelayed(slideRunnable, slideIntervalMs);
	}

	/**
	 * removeCallbacksAndMessages(null) clears everything queued on slideHandler, so no image
	 * change is left pending afterwards.
	 */
	private void stopSlideshow() {
		slideHandler.removeCallbacks(slideRunnable);
		slideHandler.removeCallbacksAndMessages(null);
	}

	private void onWallpaperTapped() {
		try {
			showOptionsDialog();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills flowerButtons so that index n holds the view fl n. openFlowers and closeFlowers loop
	 * over indexes 0 to 50 and rely on every slot being bound.
	 */
	private void bindFlowerButtons() {
		try {
			flowerButtons[0] = (Button) findViewById(R.id.fl0);
			flowerButtons[1] = (Button) findViewById(R.id.fl1);
			flowerButtons[2] = (Button) findViewById(R.id.fl2);
			flowerButtons[3] = (Button) findViewById(R.id.fl3);
			flowerButtons[4] = (Button) findViewById(R.id.fl4);
			flowerButtons[5] = (Button) findViewById(R.id.fl5);
			flowerButtons[6] = (Button) findViewById(R.id.fl6);
			flowerButtons[7] = (Button) findViewById(R.id.fl7);
			flowerButtons[8] = (Button) findViewById(R.id.fl8);
			flowerButtons[9] = (Button) findViewById(R.id.fl9);
			flowerButtons[10] = (Button) findViewById(R.id.fl10);
			flowerButtons[11] = (Button) findViewById(R.id.fl11);
			flowerButtons[12] = (Button) findViewById(R.id.fl12);
			flowerButtons[13] = (Button) findViewById(R.id.fl13);
			flowerButtons[14] = (Button) findViewById(R.id.fl14);
			flowerButtons[15] = (Button) findViewById(R.id.fl15);
			flowerButtons[16] = (Button) findViewById(R.id.fl16);
			flowerButtons[17] = (Button) findViewById(R.id.fl17);
			flowerButtons[18] = (Button) findViewById(R.id.fl18);
			flowerButtons[19] = (Button) findViewById(R.id.fl19);
			flowerButtons[20] = (Button) findViewById(R.id.fl20);
			flowerButtons[21] = (Button) findViewById(R.id.fl21);
			flowerButtons[22] = (Button) findViewById(R.id.fl22);
			flowerButtons[23] = (Button) findViewById(R.id.fl23);
			flowerButtons[24] = (Button) findViewById(R.id.fl24);
			flowerButtons[25] = (Button) findViewById(R.id.fl25);
			flowerButtons[26] = (Button) findViewById(R.id.fl26);
			flowerButtons[27] = (Button) findViewById(R.id.fl27);
			flowerButtons[28] = (Button) findViewById(R.id.fl28);
			flowerButtons[29] = (Button) findViewById(R.id.fl29);
			flowerButtons[30] = (Button) findViewById(R.id.fl30);
			flowerButtons[31] = (Button) findViewById(R.id.fl31);
			flowerButtons[32] = (Button) findViewById(R.id.fl32);
			flowerButtons[33] = (Button) findViewById(R.id.fl33);
			flowerButtons[34] = (Button) findViewById(R.id.fl34);
			flowerButtons[35] = (Button) findViewById(R.id.fl35);
			flowerButtons[36] = (Button) findViewById(R.id.fl36);
			flowerButtons[37] = (Button) findViewById(R.id.fl37);
			flowerButtons[38] = (Button) findViewById(R.id.fl38);
			flowerButtons[39] = (Button) findViewById(R.id.fl39);
			flowerButtons[40] = (Button) findViewById(R.id.fl40);
			flowerButtons[41] = (Button) findViewById(R.id.fl41);
			flowerButtons[42] = (Button) findViewById(R.id.fl42);
			flowerButtons[43] = (Button) findViewById(R.id.fl43);
			flowerButtons[44] = (Button) findViewById(R.id.fl44);
			flowerButtons[45] = (Button) findViewById(R.id.fl45);
			flowerButtons[46] = (Button) findViewById(R.id.fl46);
			flowerButtons[47] = (Button) findViewById(R.id.fl47);
			flowerButtons[48] = (Button) findViewById(R.id.fl48);
			flowerButtons[49] = (Button) findViewById(R.id.fl49);
			flowerButtons[50] = (Button) findViewById(R.id.fl50);
		} catch (Exception e) {
		}
	}

	/**
	 * Two seconds after creation, slides the two bell icons, the conch icon and the flower icon
	 * into place and makes them visible.
	 */
	@SuppressWarnings("deprecation")
	private void startIntroAnimations() {
		try {
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A start offset of minus one icon width and an end offset of 0 brings the
					// first bell in from the left; the positive offset on the second bell brings
					// it in from the right.
					bellSlideAnimation = new TranslateAnimation(-getResources().getDimension(R.dimen.btn_bell_icon_w), 0, 0, 0);
					bellSlideAnimation.setDuration(500);
					bellSlideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
					bellIconButton.startAnimation(bellSlideAnimation);
					// Fill-after keeps each icon at its end offset once the 500 ms slide finishes.
					bellSlideAnimation.setFillEnabled(true);
					bellSlideAnimation.setFillAfter(true);
					bellSlideAnimation2 = new TranslateAnimation(getResources().getDimension(R.dimen.btn_bell_icon_w), 0, 0, 0);
					bellSlideAnimation2.setDuration(500);
					bellSlideAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
					bellIcon1Button.startAnimation(bellSlideAnimation2);
					bellSlideAnimation2.setFillEnabled(true);
					bellSlideAnimation2.setFillAfter(true);
					Animation shankhSlide = new TranslateAnimation(-getResources().getDimension(R.dimen.btn_shankh_icon_w), 0, 0, 0);
					shankhSlide.setDuration(500);
					shankhSlide.setInterpolator(new AccelerateDecelerateInterpolator());
					shankhButton.startAnimation(shankhSlide);
					shankhSlide.setFillEnabled(true);
					shankhSlide.setFillAfter(true);
					// The flower icon enters from the right, the conch from the left.
					Animation flowerSlide = new TranslateAnimation(getResources().getDimension(R.dimen.btn_fl_icon_w), 0, 0, 0);
					flowerSlide.setDuration(500);
					flowerSlide.setInterpolator(new AccelerateDecelerateInterpolator());
					flowerButton.startAnimation(flowerSlide);
					flowerSlide.setFillEnabled(true);
					flowerSlide.setFillAfter(true);
					// Visibility is set in the same frame as the animations start, so the icons
					// first appear at their off-screen start offsets.
					bellIconButton.setVisibility(View.VISIBLE);
					bellIcon1Button.setVisibility(View.VISIBLE);
					shankhButton.setVisibility(View.VISIBLE);
					flowerButton.setVisibility(View.VISIBLE);
				}
			}, 2000);
		} catch (Exception e) {
		}
	}

	/**
	 * Gives all 51 flower buttons the image picked by flowerStyle, then starts a 3.5-second drop
	 * for the selected buttons, with landing points laid out along a parabola across the layout.
	 */
	private void openFlowers() {
		for (int i = 0; i <= 50; i++) {
			// flowerStyle 0 to 15 maps to fl01 to fl16; any other value leaves the backgrounds
			// unchanged.
			if (flowerStyle == 0)
				flowerButtons[i].setBackgroundResource(R.drawable.fl01);
			else if (flowerStyle == 1)
				flowerButtons[i].setBackgroundResource(R.drawable.fl02);
			else if (flowerStyle == 2)
				flowerButtons[i].setBackgroundResource(R.drawable.fl03);
			else if (flowerStyle == 3)
				flowerButtons[i].setBackgroundResource(R.drawable.fl04);
			else if (flowerStyle == 4)
				flowerButtons[i].setBackgroundResource(R.drawable.fl05);
			else if (flowerStyle == 5)
				flowerButtons[i].setBackgroundResource(R.drawable.fl06);
			else if (flowerStyle == 6)
				flowerButtons[i].setBackgroundResource(R.drawable.fl07);
			else if (flowerStyle == 7)
				flowerButtons[i].setBackgroundResource(R.drawable.fl08);
			else if (flowerStyle == 8)
				flowerButtons[i].setBackgroundResource(R.drawable.fl09);
			else if (flowerStyle == 9)
				flowerButtons[i].setBackgroundResource(R.drawable.fl10);
			else if (flowerStyle == 10)
				flowerButtons[i].setBackgroundResource(R.drawable.fl11);
			else if (flowerStyle == 11)
				flowerButtons[i].setBackgroundResource(R.drawable.fl12);
			else if (flowerStyle == 12)
				flowerButtons[i].setBackgroundResource(R.drawable.fl13);
			else if (flowerStyle == 13)
				flowerButtons[i].setBackgroundResource(R.drawable.fl14);
			else if (flowerStyle == 14)
				flowerButtons[i].setBackgroundResource(R.drawable.fl15);
			else if (flowerStyle == 15)
				flowerButtons[i].setBackgroundResource(R.drawable.fl16);
		}

		try {
			if (flowerCount % 2 == 0) {
				// The 50 px taken from the height keeps the lowest landing point above the bottom
				// edge of the layout.
				flowerSpanX = (int) (flowerLayout.getWidth() - flowerWidth);
				flowerSpanY = (int) (flowerLayout.getHeight() - flowerHeight - 50);
			}

			// Each flower falls from the top to a point on a parabola across the layout
			for (int i = 0; i <= 50; i++) {
				// Incremented once per flower, so each call adds 51.
				flowerCount++;
				// Indexes outside 16 to 34 drop here, and the even ones are built again below. For
				// example, i = 10 is animated twice with the second animation replacing the first,
				// i = 20 drops only from the second block, and i = 21 is skipped and stays hidden.
				// That leaves 32 outer plus 10 even middle flowers, 42 in all.
				if (!(i >= 16 && i <= 34)) {
					// Each flower keeps its x and only drops, from 0 to a y on a parabola that
					// peaks at the middle. The parabola is y = Y - 4Y(x - X/2)^2 / X^2, with X =
					// flowerSpanX, Y = flowerSpanY and x = X*i/50, all in integer math, long where Y
					// multiplies the square. With X = 1000 and Y = 800: i = 0 gives x = 0, y = 0;
					// i = 10 gives x = 200, y = 800 - 288 = 512; i = 25 gives x = 500, y = 800.
					flowerAnimations[i] = new TranslateAnimation(Animation.ABSOLUTE, (flowerSpanX * i / 50), Animation.ABSOLUTE,
							(flowerSpanX * i / 50), Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
							-(long) flowerSpanY * ((flowerSpanX * i / 50) - flowerSpanX / 2) * ((flowerSpanX * i / 50) - flowerSpanX / 2)
									* 4 / (flowerSpanX * flowerSpanX) + flowerSpanY);
					// Fill-after holds each flower at its landing point until closeFlowers clears
					// the animation.
					flowerAnimations[i].setDuration(3500);
					flowerButtons[i].startAnimation(flowerAnimations[i]);
					flowerAnimations[i].setFillAfter(true);
					flowerButtons[i].setVisibility(View.VISIBLE);
				}
				// Even indexes from 16 to 34 get their only drop here.
				if (i % 2 == 0) {
					flowerAnimations[i] = new TranslateAnimation(Animation.ABSOLUTE, (flowerSpanX * i / 50), Animation.ABSOLUTE,
							(flowerSpanX * i / 50), Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
							-(long) flowerSpanY * ((flowerSpanX * i / 50) - flowerSpanX / 2) * ((flowerSpanX * i / 50) - flowerSpanX / 2)
									* 4 / (flowerSpanX * flowerSpanX) + flowerSpanY);
					flowerAnimations[i].setDuration(3500);
					flowerButtons[i].startAnimation(flowerAnimations[i]);
					flowerAnimations[i].setFillAfter(true);
					flowerButtons[i].setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hides all 51 flowers, then shows the current flowerStyle image on the flower icon. Because
	 * the click handler advances the style after opening, the icon previews the next image:
	 * opening with style 0 drops fl01 and moves the style to 1, so closing shows fl02.
	 */
	private void closeFlowers() {
		for (int i = 0; i <= 50; i++) {
			// The drop animations use fill-after, so they are cleared first, otherwise the flowers
			// would stay drawn at their landing points.
			flowerButtons[i].clearAnimation();
			flowerButtons[i].setVisibility(View.INVISIBLE);
		}
		try {
			if (flowerStyle == 0)
				flowerButton.setBackgroundResource(R.drawable.fl01);
			else if (flowerStyle == 1)
				flowerButton.setBackgroundResource(R.drawable.fl02);
			else if (flowerStyle == 2)
				flowerButton.setBackgroundResource(R.drawable.fl03);
			else if (flowerStyle == 3)
				flowerButton.setBackgroundResource(R.drawable.fl04);
			else if (flowerStyle == 4)
				flowerButton.setBackgroundResource(R.drawable.fl05);
			else if (flowerStyle == 5)
				flowerButton.setBackgroundResource(R.drawable.fl06);
			else if (flowerStyle == 6)
				flowerButton.setBackgroundResource(R.drawable.fl07);
			else if (flowerStyle == 7)
				flowerButton.setBackgroundResource(R.drawable.fl08);
			else if (flowerStyle == 8)
				flowerButton.setBackgroundResource(R.drawable.fl09);
			else if (flowerStyle == 9)
				flowerButton.setBackgroundResource(R.drawable.fl10);
			else if (flowerStyle == 10)
				flowerButton.setBackgroundResource(R.drawable.fl11);
			else if (flowerStyle == 11)
				flowerButton.setBackgroundResource(R.drawable.fl12);
			else if (flowerStyle == 12)
				flowerButton.setBackgroundResource(R.drawable.fl13);
			else if (flowerStyle == 13)
				flowerButton.setBackgroundResource(R.drawable.fl14);
			else if (flowerStyle == 14)
				flowerButton.setBackgroundResource(R.drawable.fl15);
			else if (flowerStyle == 15)
				flowerButton.setBackgroundResource(R.drawable.fl16);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the image currently shown by the slideshow as the system wallpaper, scaled to the
	 * screen size. The scaled bitmap, the single offset step and the suggested dimensions all
	 * match the screen, so the wallpaper does not scroll across home pages.
	 */
	private void setWallpaper() {
		try {
			WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			try {
				// getSize is used from Honeycomb on; older versions use the display's own width
				// and height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					display.getSize(size);
					screenWidth = size.x;
					screenHeight = size.y;
				} else {
					screenWidth = display.getWidth();
					screenHeight = display.getHeight();
				}
			} catch (Exception e) {
			}

			// Uses wallpaperIndex, so the chosen wallpaper is the one on screen when the dialog
			// opened; the slideshow is stopped at that point.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperIds[wallpaperIndex]);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);

			myWallpaperManager.setWallpaperOffsetSteps(1, 1);

			myWallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);

			try {
				myWallpaperManager.setBitmap(scaledBitmap);
				// The success toast is shown only after setBitmap returns; every failure in this
				// method is silent.
				Toast.makeText(this, "Wallpaper has been set successfully.", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the slideshow while a non-cancelable dialog offers wallpaper, ringtone and alarm-tone
	 * actions. The dialog cannot be dismissed by back or an outside touch, so each of its four
	 * buttons dismisses it itself and resumes the slideshow.
	 */
	private void showOptionsDialog() {
		stopSlideshow();
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_touch);
		dialog.setTitle("");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		Button setWallpaperButton = (Button) dialog.findViewById(R.id.btnswall);
		setWallpaperButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setWallpaper();
					dialog.dismiss();
					startSlideshow();
				} catch (Exception e) {
				}
			}
		});

		Button setRingtoneButton = (Button) dialog.findViewById(R.id.btnsrt);
		setRingtoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A toast is shown only when the save succeeds; the dialog is dismissed in
					// both cases.
					if (saveRingtone(trackRawIds[trackIndex]))
						Toast.makeText(getApplicationContext(), "Ringtone has been set!", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					startSlideshow();
				} catch (Exception e) {
				}
			}
		});

		Button setAlarmToneButton = (Button) dialog.findViewById(R.id.btnal);
		setAlarmToneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (saveAlarmTone(trackRawIds[trackIndex]))
						Toast.makeText(getApplicationContext(), "Alarm tone has been set!", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					startSlideshow();
				} catch (Exception e) {
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btncan);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
					startSlideshow();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Loads track trackNumber (0 to 21; the array lookup runs before the try) and starts it from
	 * the beginning. Callers update trackIndex themselves afterwards. reset() puts the player back
	 * to idle so this works whether a track is playing, paused or finished. The raw resource lives
	 * inside the APK, so the data source is the file descriptor with its start offset and length.
	 */
	public void playTrack(int trackNumber) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(trackRawIds[trackNumber]);
		try {
			musicPlayer.reset();
			musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			// The descriptor is closed once the player has taken its data source.
			afd.close();
			// prepare() is synchronous, so start() runs on a ready player.
			musicPlayer.prepare();
			musicPlayer.start();
			trackPlaying = true;
			playButton.setBackgroundResource(R.drawable.btn_pause);
			progressBar.setProgress(0);
			// The seek bar works in percent; progressRunnable and onStopTrackingTouch convert
			// between percent and milliseconds.
			progressBar.setMax(100);
			startProgressUpdates();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the title, the two time labels and the seek bar, then reposts itself every 100 ms.
	 * Tracks 0 to 6 show the play count and the total time over all repeats; later tracks show the
	 * duration and the current position. Example: a 60000 ms track on its third play, with
	 * accumulatedPosition 119800, shows 134800 ms total at position 15000.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			titleText.setText(trackNames[trackIndex]);
			long totalDuration = musicPlayer.getDuration();
			long currPosition = musicPlayer.getCurrentPosition();

			// Recorded on every tick, so at completion lastPosition holds a position sampled no
			// more than about 100 ms before the end.
			lastPosition = currPosition;
			totalPosition = accumulatedPosition + lastPosition;
			if (trackIndex < 7) {
				countText.setText("Count: " + playCount);
				totalTimeText.setText(timeFormatter.formatTime(totalPosition));
			} else {
				totalTimeText.setText(timeFormatter.formatTime(totalDuration));
				countText.setText(timeFormatter.formatTime(currPosition));
			}
			progressBar.setProgress(timeFormatter.getProgressPercentage(currPosition, totalDuration));
			// Reposting this instance keeps the loop going until progressHandler's callbacks are
			// removed.
			progressHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Posts the first tick of progressRunnable after 100 ms.
	 */
	public void startProgressUpdates() {
		progressHandler.postDelayed(progressRunnable, 100);
	}

	/**
	 * Silences the bells, conch, bell ring and track, resets the bell button, clears the repeat
	 * counters, removes every pending callback so no loop touches the views after leaving, and
	 * cancels the notification before finishing.
	 */
	@Override
	public void onBackPressed() {
		if (bellPlayer.isPlaying()) {
			if (bellPlayer != null) {
				bellPlayer.stop();
			}
		}
		if (bellPlayer2.isPlaying()) {
			if (bellPlayer2 != null) {
				bellPlayer2.stop();
			}
		}
		if (conchPlayer.isPlaying()) {
			if (conchPlayer != null) {
				conchPlayer.stop();
			}
		}
		bellImage.clearAnimation();
		bellImage.setVisibility(View.INVISIBLE);
		if (bellRingPlayer.isPlaying()) {
			if (bellRingPlayer != null) {
				// The looping bell ring is paused rather than stopped, like the bell toggle does.
				bellRingPlayer.pause();
			}
		}
		bellButton.setBackgroundResource(R.drawable.img_s_bell);
		bellRinging = false;
		if (musicPlayer.isPlaying()) {
			if (musicPlayer != null) {
				musicPlayer.stop();
				playButton.setBackgroundResource(R.drawable.btn_play);
			}
		}
		resetPlayback();
		stopSlideshow();
		progressHandler.removeCallbacks(progressRunnable);
		progressHandler.removeCallbacksAndMessages(null);
		flameHandler.removeCallbacks(flameRunnable);
		flameHandler.removeCallbacksAndMessages(null);
		flameIconHandler.removeCallbacks(flameIconRunnable);
		flameIconHandler.removeCallbacksAndMessages(null);
		cancelNotification();
		// The transition override follows super.onBackPressed so it applies to the finish that
		// call starts.
		super.onBackPressed();
		overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// The first seven tracks repeat and count their plays; the rest advance to the next track
			if (trackIndex < 7) {
				// Replays the same track, then records the finished plays. Example: lastPosition
				// 59900 and playCount 1 give accumulatedPosition 59900, and playCount becomes 2;
				// after the second play, 59900 times 2 gives 119800.
				playTrack(trackIndex);
				accumulatedPosition = lastPosition * playCount;
				playCount++;
			} else {
				// The last track (index 21) wraps around to track 0.
				if (trackIndex < trackRawIds.length - 1) {
					playTrack(trackIndex + 1);
					trackIndex++;
				} else {
					playTrack(0);
					trackIndex = 0;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the player screen and wires all controls. Every step sits inside one try, so an
	 * exception skips the remaining wiring.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			config = getResources().getConfiguration();
			// Picks a layout by smallest screen width: 320 to 359 dp uses amp_a, 360 to 479 amp_b,
			// 480 to 599 amp_c, 600 to 719 amp_d, 720 and more amp_e. Widths under 320 dp match no
			// branch, so no content view is set.
			if (config.smallestScreenWidthDp >= 320 && config.smallestScreenWidthDp < 360) {
				setContentView(R.layout.amp_a);
			} else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 480) {
				setContentView(R.layout.amp_b);
			} else if (config.smallestScreenWidthDp >= 480 && config.smallestScreenWidthDp < 600) {
				setContentView(R.layout.amp_c);
			} else if (config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 720) {
				setContentView(R.layout.amp_d);
			} else if (config.smallestScreenWidthDp >= 720) {
				setContentView(R.layout.amp_e);
			}
			setupAds();
			playButton = (Button) findViewById(R.id.btnPlay);
			flameIconButton = (Button) findViewById(R.id.flame_icon);
			lampIconButton = (Button) findViewById(R.id.lamp_icon);
			bellButton = (Button) findViewById(R.id.btnBell);
			miniButton = (Button) findViewById(R.id.btnMini);
			stopButton = (Button) findViewById(R.id.btnStop);
			prevButton = (Button) findViewById(R.id.btnPrev);
			nextButton = (Button) findViewById(R.id.btnNxt);
			progressBar = (SeekBar) findViewById(R.id.spb);
			titleText = (TextView) findViewById(R.id.tvST);
			countText = (TextView) findViewById(R.id.tvCT);
			totalTimeText = (TextView) findViewById(R.id.tvTT);
			slideIntervalText = (TextView) findViewById(R.id.tv_is);
			
			Resources r = getResources();
			flowerLayout = (RelativeLayout) findViewById(R.id.rlFlImg);
			flowerButton = (Button) findViewById(R.id.flowericon);
			flowerWidth = r.getDimension(R.dimen.flower_width);
			flowerHeight = r.getDimension(R.dimen.flower_height);
			shankhButton = (Button) findViewById(R.id.shankhicon);
			bellIconButton = (Button) findViewById(R.id.bellicon);
			bellIcon1Button = (Button) findViewById(R.id.bellicon1);
			bellImage = (ImageView) findViewById(R.id.ivBell);
			lampFlameLayout = (LinearLayout) findViewById(R.id.ll_lampflame);
			lampButton = (Button) findViewById(R.id.lamp);
			flameButton = (Button) findViewById(R.id.flame);
			wallpaperView = (ImageView) findViewById(R.id.ivWallMP);
			// Shows the first image at once; the slideshow changes it after the first interval.
			wallpaperView.setBackgroundResource(wallpaperIds[0]);
			bindFlowerButtons();
			// MediaPlayer.create returns prepared players, so the click handlers can call start()
			// directly. The two bells have separate players so each icon sounds on its own.
			conchPlayer = MediaPlayer.create(this, R.raw.conch_sound);
			bellPlayer = MediaPlayer.create(this, R.raw.bell);
			bellPlayer2 = MediaPlayer.create(this, R.raw.bell);
			bellRingPlayer = MediaPlayer.create(this, R.raw.bell_ring);
			startIntroAnimations();
			showNotification();
			rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
			// The track picked on the previous screen.
			trackIndex = MainActivity.selectedTrackIndex;
			// The player, formatter and listeners must exist before playTrack below, which starts
			// the player and the progress loop that reads timeFormatter.
			musicPlayer = new MediaPlayer();
			timeFormatter = new TimeFormatter();
			progressBar.setOnSeekBarChangeListener(this);
			musicPlayer.setOnCompletionListener(this);
			buttonShowAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_anim_out);
			buttonHideAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_anim_in);
			playTrack(trackIndex);
			// buttonsVisible is false on a new instance, so the minimize and stop buttons are
			// revealed with the track start.
			if (!buttonsVisible) {
				miniButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.VISIBLE);
				miniButton.startAnimation(buttonShowAnimation);
				stopButton.startAnimation(buttonShowAnimation);
				buttonsVisible = true;
			}
			wallpaperView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						onWallpaperTapped();
					} catch (Exception e) {
					}
				}
			});
			bellAnimation = AnimationUtils.loadAnimation(this, R.anim.bell_anim);
			// Each tap restarts the swing animation and plays the bell sound from its player.
			bellIconButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						bellIconButton.startAnimation(bellAnimation);
						bellPlayer.start();
					} catch (Exception e) {
					}
				}
			});
			bellAnimation2 = AnimationUtils.loadAnimation(this, R.anim.bell_anim);
			bellIcon1Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						bellIcon1Button.startAnimation(bellAnimation2);
						bellPlayer2.start();
					} catch (Exception e) {
					}
				}
			});
			shankhAnimation = AnimationUtils.loadAnimation(this, R.anim.shankh_flower_anim);
			shankhButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						shankhButton.startAnimation(shankhAnimation);
						conchPlayer.start();
					} catch (Exception e) {
					}
				}
			});
			flowerAnimation = AnimationUtils.loadAnimation(this, R.anim.shankh_flower_anim);
			// Toggles the flower shower. Opening drops flowers in the current style and then moves
			// to the next of the 16 styles, so successive showers cycle through the images.
			flowerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (flowerOpen == true) {
							flowerOpen = false;
							closeFlowers();
						} else {
							flowerButton.startAnimation(flowerAnimation);
							flowerOpen = true;
							openFlowers();
							flowerStyle = flowerStyle + 1;
							if (flowerStyle == 16)
								flowerStyle = 0;
						}
					} catch (Exception e) {
					}
				}
			});
			lampIconButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Turning the lamp off brings back the small icon flame, and turning it on
						// hides it. Each branch removes one flame runnable and posts the other once.
						if (lampOn) {
							lampFlameLayout.clearAnimation();
							flameHandler.removeCallbacks(flameRunnable);
							flameHandler.removeCallbacksAndMessages(null);
							lampButton.setVisibility(View.INVISIBLE);
							flameButton.setVisibility(View.INVISIBLE);
							lampIconButton.setBackgroundResource(R.drawable.img_lamp);
							flameIconButton.setVisibility(View.VISIBLE);
							flameIconHandler.removeCallbacks(flameIconRunnable);
							flameIconHandler.postDelayed(flameIconRunnable, 100);
							lampOn = false;
						} else {
							lampIconButton.setBackgroundResource(R.drawable.img_lamp2);
							flameIconButton.setVisibility(View.INVISIBLE);
							flameIconHandler.removeCallbacks(flameIconRunnable);
							flameIconHandler.removeCallbacksAndMessages(null);
							lampAnimation = new LampAnimation(lampFlameLayout, 200);
							lampAnimation.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationStart(Animation animation) {
								}
							});
							lampAnimation.setDuration(6000);
							lampAnimation.setStartOffset(-10);
							lampAnimation.setFillAfter(true);
							lampAnimation.setFillEnabled(true);
							lampAnimation.setRepeatCount(Animation.INFINITE);
							lampAnimation.setRepeatMode(Animation.RESTART);
							lampAnimation.setInterpolator(new LinearInterpolator());
							lampButton.setVisibility(View.VISIBLE);
							flameButton.setVisibility(View.VISIBLE);
							lampFlameLayout.setAnimation(lampAnimation);
							lampFlameLayout.startAnimation(lampAnimation);
							flameHandler.removeCallbacks(flameRunnable);
							flameHandler.postDelayed(flameRunnable, 100);
							lampOn = true;
						}
					} catch (Exception e) {
					}
				}
			});
			// Toggles a shaking bell image with the looping bell ring. Turning it off pauses the
			// player, so the next start continues from the paused position.
			bellButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (bellRinging == true) {
							bellImage.clearAnimation();
							bellImage.setVisibility(View.INVISIBLE);
							if (bellRingPlayer.isPlaying()) {
								if (bellRingPlayer != null) {
									bellRingPlayer.pause();
								}
							}
							bellButton.setBackgroundResource(R.drawable.img_s_bell);
							bellRinging = false;
						} else {
							bellImage.setVisibility(View.VISIBLE);
							Animation shake = AnimationUtils.loadAnimation(MPActivity.this, R.anim.shaking_bell);
							bellImage.startAnimation(shake);
							bellRingPlayer.start();
							bellButton.setBackgroundResource(R.drawable.img_s_bell_p);
							bellRinging = true;
						}
					} catch (Exception e) {
					}
				}
			});
			// Restarting on completion loops the bell ring until the toggle or back pauses it.
			bellRingPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					bellRingPlayer.start();
				}
			});
			// Steps back one track, wrapping from 0 to 21, then clears the repeat counters so the
			// count and total start again for the new track.
			prevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (trackIndex > 0) {
							playTrack(trackIndex - 1);
							trackIndex = trackIndex - 1;
						} else {
							playTrack(trackRawIds.length - 1);
							trackIndex = trackRawIds.length - 1;
						}
						trackPlaying = true;
						if (!buttonsVisible) {
							miniButton.setVisibility(View.VISIBLE);
							stopButton.setVisibility(View.VISIBLE);
							miniButton.startAnimation(buttonShowAnimation);
							stopButton.startAnimation(buttonShowAnimation);
							buttonsVisible = true;
						}
						resetPlayback();
					} catch (Exception e) {
					}
				}
			});
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Not playing means paused or just stopped. After the stop button,
						// buttonsVisible is false, so start() is followed by playTrack(0), which
						// restarts track 0 from the beginning and restarts the progress loop that
						// stop removed.
						if (!musicPlayer.isPlaying()) {
							if (musicPlayer != null) {
								musicPlayer.start();
								playButton.setBackgroundResource(R.drawable.btn_pause);
							}
							trackPlaying = true;
							if (!buttonsVisible) {
								playTrack(0);
								miniButton.setVisibility(View.VISIBLE);
								stopButton.setVisibility(View.VISIBLE);
								miniButton.startAnimation(buttonShowAnimation);
								stopButton.startAnimation(buttonShowAnimation);
								buttonsVisible = true;
							}
						} else {
							// Pausing keeps the position, so the next tap resumes from it.
							if (musicPlayer != null) {
								musicPlayer.pause();
								trackPlaying = false;
								playButton.setBackgroundResource(R.drawable.btn_play);
							}
						}
					} catch (Exception e) {
					}
				}
			});
			// Steps forward one track, wrapping from 21 to 0, and clears the repeat counters.
			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (trackIndex < trackRawIds.length - 1) {
							playTrack(trackIndex + 1);
							trackIndex = trackIndex + 1;
						} else {
							playTrack(0);
							trackIndex = 0;
						}
						trackPlaying = true;
						if (!buttonsVisible) {
							miniButton.setVisibility(View.VISIBLE);
							stopButton.setVisibility(View.VISIBLE);
							miniButton.startAnimation(buttonShowAnimation);
							stopButton.startAnimation(buttonShowAnimation);
							buttonsVisible = true;
						}
						resetPlayback();
					} catch (Exception e) {
					}
				}
			});
			miniButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("WrongConstant")
				@Override
				public void onClick(View v) {
					try {
						// Opens the home screen while this activity stays in the background.
						// onPause does not touch the track player, so the music keeps playing, and
						// the notification leads back here.
						Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(homeIntent);
					} catch (Exception e) {
					}
				}
			});
			// Pauses the track, rewinds the selection to track 0, clears the counters, hides the
			// minimize and stop buttons and the progress loop, and blanks the labels. The player
			// is paused rather than stopped, so the play button's start() call stays valid.
			stopButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						buttonsVisible = false;
						if (musicPlayer.isPlaying()) {
							if (musicPlayer != null) {
								musicPlayer.pause();
								playButton.setBackgroundResource(R.drawable.btn_play);
							}
						}
						trackPlaying = false;
						trackIndex = 0;
						resetPlayback();
						miniButton.startAnimation(buttonHideAnimation);
						stopButton.startAnimation(buttonHideAnimation);
						miniButton.setVisibility(View.INVISIBLE);
						stopButton.setVisibility(View.INVISIBLE);
						progressHandler.removeCallbacks(progressRunnable);
						progressHandler.removeCallbacksAndMessages(null);
						titleText.setText(trackNames[0]);
						progressBar.setProgress(0);
						totalTimeText.setText("00:00");
						countText.setText("00:00");
					} catch (Exception e) {
					}
				}
			});
			// Each tap moves to the next interval: 1, 3, 5, 10, 20 seconds, then pause, then back
			// to 1. Every step first removes the pending slide so only one loop runs, then
			// startSlideshow posts it with the new delay. The pause step returns before that call,
			// leaving the slideshow stopped.
			slideIntervalText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						slideIntervalText.startAnimation(rotateAnimation);
						slideIntervalIndex = slideIntervalIndex + 1;
						if (slideIntervalIndex == 1) {
							stopSlideshow();
							slideIntervalMs = 1000;
							slideIntervalText.setText("1");
						} else if (slideIntervalIndex == 2) {
							stopSlideshow();
							slideIntervalMs = 3000;
							slideIntervalText.setText("3");
						} else if (slideIntervalIndex == 3) {
							stopSlideshow();
							slideIntervalMs = 5000;
							slideIntervalText.setText("5");
						} else if (slideIntervalIndex == 4) {
							stopSlideshow();
							slideIntervalMs = 10000;
							slideIntervalText.setText("10");
						} else if (slideIntervalIndex == 5) {
							stopSlideshow();
							slideIntervalMs = 20000;
							slideIntervalText.setText("20");
						} else {
							// Sixth step pauses the slideshow
							if (slideIntervalIndex == 6) {
								stopSlideshow();
								slideIntervalText.setText("||");
								// Resetting to 0 makes the next tap land on step 1, and it also
								// makes startSlideshow skip posting from onResume and the dialog.
								slideIntervalIndex = 0;
							}
							return;
						}
						startSlideshow();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Does the same shutdown as onBackPressed, then releases all five players. The isPlaying
	 * checks run before the releases because a released player can no longer be queried.
	 */
	@Override
	public void onDestroy() {
		cancelNotification();
		if (bellPlayer.isPlaying()) {
			if (bellPlayer != null) {
				bellPlayer.stop();
			}
		}
		if (bellPlayer2.isPlaying()) {
			if (bellPlayer2 != null) {
				bellPlayer2.stop();
			}
		}
		if (conchPlayer.isPlaying()) {
			if (conchPlayer != null) {
				conchPlayer.stop();
			}
		}
		bellImage.clearAnimation();
		bellImage.setVisibility(View.INVISIBLE);
		if (bellRingPlayer.isPlaying()) {
			if (bellRingPlayer != null) {
				bellRingPlayer.pause();
			}
		}
		bellButton.setBackgroundResource(R.drawable.img_s_bell);
		bellRinging = false;
		if (musicPlayer.isPlaying()) {
			if (musicPlayer != null) {
				musicPlayer.stop();
				playButton.setBackgroundResource(R.drawable.btn_play);
			}
		}
		resetPlayback();
		musicPlayer.release();
		bellPlayer.release();
		bellPlayer2.release();
		conchPlayer.release();
		bellRingPlayer.release();
		stopSlideshow();
		progressHandler.removeCallbacks(progressRunnable);
		progressHandler.removeCallbacksAndMessages(null);
		flameHandler.removeCallbacks(flameRunnable);
		flameHandler.removeCallbacksAndMessages(null);
		flameIconHandler.removeCallbacks(flameIconRunnable);
		flameIconHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Stops the slideshow and both flame loops while the activity is hidden; the track and its
	 * progress loop keep running.
	 */
	@Override
	protected void onPause() {
		stopSlideshow();
		flameHandler.removeCallbacks(flameRunnable);
		flameHandler.removeCallbacksAndMessages(null);
		flameIconHandler.removeCallbacks(flameIconRunnable);
		flameIconHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * Left empty; seeking is applied once, when the thumb is released.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Also runs right after onCreate, so this is where the slideshow and both flame loops first
	 * start. onPause has removed them beforehand, so each loop is posted once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startSlideshow();
		flameHandler.postDelayed(flameRunnable, 100);
		flameIconHandler.postDelayed(flameIconRunnable, 100);
	}

	/**
	 * Halts the progress loop while dragging so its updates do not move the thumb under the user's
	 * finger.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		progressHandler.removeCallbacks(progressRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		progressHandler.removeCallbacks(progressRunnable);
		// Converts the released thumb's percentage to milliseconds of the current track, seeks
		// there and restarts the progress loop.
		musicPlayer.seekTo(timeFormatter.progressToPosition(seekBar.getProgress(), musicPlayer.getDuration()));
		startProgressUpdates();
	}

	/**
	 * Declared after the methods that use it, but field initializers run at construction, before
	 * any of those methods is called.
	 */
	private Handler slideHandler = new Handler();
	/**
	 * Moves to the next image and reposts itself with the current slideIntervalMs, so a new
	 * interval takes effect on the next post.
	 */
	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			if (wallpaperIndex < 15) {
				// 14 becomes 15 and is reset to 0, so wallpaperIds is indexed only with 0 to 14.
				wallpaperIndex++;
				if (wallpaperIndex == 15)
					wallpaperIndex = 0;
				wallpaperView.setBackgroundResource(wallpaperIds[wallpaperIndex]);
			}
			slideHandler.postDelayed(slideRunnable, slideIntervalMs);
		}
	};
}

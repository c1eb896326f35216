package com.belraria.countdown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity a;

	/**
	 * setup() runs the activity through create, start and resume; keeping the controller lets a
	 * test destroy it and start a fresh activity against the same preferences.
	 */
	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return a = controller.get();
	}

	@After
	public void destroy() {
		// Only the most recently started activity is destroyed here, so tests that restart destroy
		// the earlier one themselves.
		controller.destroy();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String time() {
		return ((TextView) a.findViewById(R.id.txt_times)).getText().toString();
	}

	private String startText() {
		return ((TextView) a.findViewById(R.id.start_pause)).getText().toString();
	}

	private int icon(int id) {
		// Yields the drawable resource id the button shows, so icons compare directly with
		// R.drawable constants.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(message));
	}

	private void setSeconds(String seconds) {
		// Opens the set-time dialog, types only the seconds field, leaves the picker as it opened,
		// and confirms.
		click(R.id.settimeButton);
		((EditText) dialog().findViewById(R.id.txt_second)).setText(seconds);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Counts down one second and waits in real time, as CountThread measures it, past its end. */
	private void countToZero() throws InterruptedException {
		setSeconds("1");
		click(R.id.start_pause);
		Thread.sleep(1300);
		idle();
	}

	@Test
	public void startShowsSavedStateAndInitialisesAds() {
		start();
		// Display is minutes:seconds.hundredths; with no saved settings it shows one minute.
		assertEquals("01:00.00", time());
		assertEquals(R.drawable.off, icon(R.id.soundButton));
		assertEquals(R.drawable.ringoff, icon(R.id.ringButton));
		assertEquals(R.drawable.vib, icon(R.id.vibrateButton));
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(logged("BBManager", "init"));
		assertTrue(logged("PManager", "start"));
		assertTrue(logged("AppConnect", "initUninstallAd"));
	}

	@Test
	public void setDurationDialog() {
		start();
		click(R.id.txt_times);
		TimePicker picker = dialog().findViewById(R.id.input_timePicker);
		assertTrue(picker.is24HourView());
		assertEquals(0, picker.getHour());
		assertEquals(0, picker.getMinute());
		picker.setHour(1);
		picker.setMinute(2);
		((EditText) dialog().findViewById(R.id.txt_second)).setText("3");
		press(AlertDialog.BUTTON_POSITIVE);
		// Hours fold into minutes: 1 h 2 min 3 s gives 1*60+2 = 62, shown as 62:03.00.
		assertEquals("62:03.00", time());

		// An empty seconds field, with the picker at its opening values, sets zero.
		setSeconds("");
		assertEquals("00:00.00", time());

		click(R.id.settimeButton);
		((EditText) dialog().findViewById(R.id.txt_second)).setText("9");
		// Cancel discards the typed 9 and keeps the previous value.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("00:00.00", time());

		setSeconds("5");
		click(R.id.start_pause);
		AlertDialog before = dialog();
		click(R.id.txt_times);
		click(R.id.settimeButton);
		// While counting, neither the time text nor the set button opens a new dialog, so the
		// latest one is still the old dialog.
		assertSame(before, dialog());
	}

	@Test
	public void countDownPausesResumesAndResets() throws InterruptedException {
		start();
		setSeconds("3");
		click(R.id.start_pause);
		assertEquals("暂停", startText());
		Thread.sleep(500);
		idle();
		String left = time();
		// String comparison works because the format is fixed width and zero padded; 3 s minus
		// about 0.5 s must fall between these bounds.
		assertTrue(left, left.compareTo("00:02.80") < 0 && left.compareTo("00:01.00") > 0);

		click(R.id.count_reset);
		// Reset is refused with a toast while running, and counting goes on.
		assertEquals("请先暂停！", ShadowToast.getTextOfLatestToast());
		assertEquals("暂停", startText());

		click(R.id.start_pause);
		assertEquals("继续", startText());
		left = time();
		Thread.sleep(500);
		idle();
		// Paused time must not move during 500 ms.
		assertEquals(left, time());

		click(R.id.start_pause);
		assertEquals("暂停", startText());
		Thread.sleep(200);
		idle();
		// Resuming counts down from the paused value, not from the original start: after 200 ms it
		// is below left yet above 0.50.
		assertTrue(time().compareTo(left) < 0 && time().compareTo("00:00.50") > 0);

		click(R.id.start_pause);
		click(R.id.count_reset);
		// Reset after pausing restores the set 3 s and the start label.
		assertEquals("00:03.00", time());
		assertEquals("开始", startText());
	}

	@Test
	public void startRefusesZeroOrFinishedCountdown() throws InterruptedException {
		start();
		setSeconds("0");
		click(R.id.start_pause);
		// A zero duration is refused with a dialog and counting never starts.
		assertEquals("倒计时间不能为零！", title());
		assertEquals("开始", startText());

		countToZero();
		// At zero, before the time-over dialog is confirmed, starting again gives the finished
		// dialog instead of counting.
		click(R.id.start_pause);
		assertEquals("倒计时间结束！", title());
	}

	@Test
	public void timeOverVibratesWakesAndShowsTip() throws InterruptedException {
		start();
		((EditText) a.findViewById(R.id.txt_tips)).setText("喝水");
		countToZero();
		assertEquals("00:00.00", time());
		assertEquals("开始", startText());
		assertEquals("倒计时间到！", title());
		assertEquals("喝水", shadowOf(dialog()).getMessage().toString());
		Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Vibrate toggle starts on, so time over vibrates with this pattern.
		assertArrayEquals(new long[] {100, 10, 500, 800, 500, 800}, shadowOf(vibrator).getPattern());
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// A wake lock is acquired at time over.
		assertTrue(first.isHeld());

		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(vibrator).isCancelled());
		// OK cancels vibration and puts the set 1 s back on display.
		assertEquals("00:01.00", time());

		click(R.id.vibrateButton);
		assertEquals(R.drawable.viboff, icon(R.id.vibrateButton));
		assertEquals("振动提醒已关闭!", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.txt_tips)).setText("");
		countToZero();
		// An empty tip field gives this default dialog message.
		assertEquals("未填提醒信息", shadowOf(dialog()).getMessage().toString());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(first.isHeld());
		// Each time over takes a new wake lock; the first one is released by then.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		click(R.id.vibrateButton);
		assertEquals(R.drawable.vib, icon(R.id.vibrateButton));
		assertEquals("振动提醒已打开!", ShadowToast.getTextOfLatestToast());
	}

	/** The host's ringtones, as a phone has them: two internal ones and no external one. */
	private static void installRingtones() {
		ContentProvider media = new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
				if (uri.toString().contains("internal")) {
					c.addRow(new Object[] {1, "A", "content://media/internal/audio/media", "a"});
					c.addRow(new Object[] {2, "B", "content://media/internal/audio/media", "b"});
				}
				return c;
			}
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues v) { return null; }
			@Override public int delete(Uri uri, String s, String[] a) { return 0; }
			@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		media.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal("media", media);
		// Every media source reports a 60 s length, so a ringtone keeps playing through the test's
		// sleeps instead of ending at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@Test
	public void ringAtTimeOverFollowsToggle() throws InterruptedException {
		installRingtones();
		start();
		click(R.id.ringButton);
		assertEquals(R.drawable.ring, icon(R.id.ringButton));
		assertEquals("铃声提醒已打开!\n(请不要手机静音)", ShadowToast.getTextOfLatestToast());
		countToZero();
		// Reads the activity's ringtone field directly, which the package-level test can access.
		assertTrue(a.ringtone.isPlaying());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.ringtone.isPlaying());

		// A stopped ringtone gives up its local player, so the next ring is tried on a new start.
		controller.destroy();
		start();
		long delay = delayThread.delay;
		// The delay is static and shared by every activity, so shortening it to 200 ms lets the
		// 500 ms sleep below see the ring stop by itself.
		delayThread.delay = 200;
		try {
			countToZero();
			assertTrue(a.ringtone.isPlaying());
			Thread.sleep(500);
			assertFalse(a.ringtone.isPlaying());
		} finally {
			// Restored in finally so a failed assertion does not leave later tests with the short
			// delay.
			delayThread.delay = delay;
		}
		// Dismisses this round's time-over dialog before the ring toggle is switched off.
		press(AlertDialog.BUTTON_POSITIVE);

		click(R.id.ringButton);
		assertEquals(R.drawable.ringoff, icon(R.id.ringButton));
		assertEquals("铃声提醒已关闭!", ShadowToast.getTextOfLatestToast());
		countToZero();
		assertEquals("倒计时间到！", title());
		// With the ring off, time over still shows its dialog but plays nothing.
		assertFalse(a.ringtone.isPlaying());
	}

	@Test
	public void tickSoundLoopsWhileCountingWhenOn() {
		start();
		click(R.id.soundButton);
		assertEquals(R.drawable.on, icon(R.id.soundButton));
		assertEquals("滴答声已开启!\n(请不要手机静音)", ShadowToast.getTextOfLatestToast());
		// soundPool is private, so it is read by reflection.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(a, "soundPool"));
		assertFalse(pool.wasResourcePlayed(R.raw.dida));
		click(R.id.start_pause);
		// A loop count of -1 asks SoundPool to repeat the tick until stopped.
		assertEquals(-1, pool.getResourcePlaybacks(R.raw.dida).get(0).loop);
		click(R.id.soundButton);
		assertEquals(R.drawable.off, icon(R.id.soundButton));
		assertEquals("滴答声已关闭!", ShadowToast.getTextOfLatestToast());

		// Leaving the app releases the pool; on return the tick plays on a pool that is not released.
		click(R.id.start_pause);
		// Leaves and returns through the full lifecycle while paused, with the tick toggle off.
		controller.pause().stop().restart().resume();
		SoundPool now = ReflectionHelpers.getField(a, "soundPool");
		// Reflection again, since SoundPool gives no public way to read this state.
		assertNotEquals(0, (int) ReflectionHelpers.getField(now, "mState"));
		click(R.id.soundButton);
		click(R.id.start_pause);
		// The tick must be played on the pool held after the return, not the one from before
		// leaving.
		assertTrue(shadowOf(now).wasResourcePlayed(R.raw.dida));
	}

	@Test
	public void settingsAreKeptAcrossStarts() {
		start();
		setSeconds("42");
		click(R.id.soundButton);
		click(R.id.ringButton);
		click(R.id.vibrateButton);
		controller.destroy();
		start();
		assertEquals("00:42.00", time());
		assertEquals(R.drawable.on, icon(R.id.soundButton));
		assertEquals(R.drawable.ring, icon(R.id.ringButton));
		assertEquals(R.drawable.viboff, icon(R.id.vibrateButton));
		// Duration is saved in milliseconds under TOTAL: 42 s becomes 42000.
		assertEquals(42000, a.getSharedPreferences("my_settings", Context.MODE_PRIVATE).getInt("TOTAL", 0));
	}

	@Test
	public void optionsMenuOpensAboutAndAdService() {
		start();
		RoboMenu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		// Four items: about, feedback, more software and games.
		assertEquals(4, menu.size());
		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.feedback);
		shadowOf(a).clickMenuItem(R.id.soft);
		shadowOf(a).clickMenuItem(R.id.game);
		assertTrue(logged("AppConnect", "showFeedback"));
		assertTrue(logged("AppConnect", "showMore"));
		assertTrue(logged("AppConnect", "showGameOffers"));
	}

	@Test
	public void aboutButtonsCallAdService() {
		start();
		// A separate controller, destroyed here because @After destroys only the main activity.
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		about.get().findViewById(R.id.selfapp).performClick();
		about.get().findViewById(R.id.checkup).performClick();
		assertTrue(logged("AppConnect", "showMore"));
		assertTrue(logged("AppConnect", "checkUpdate"));
		about.destroy();
	}

	private boolean back() {
		// Calls onKeyDown directly; its return value tells whether the activity consumed the key.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyConfirmsOnlyWhileCounting() {
		start();
		// Starts counting the default one-minute duration, which is what makes back ask to
		// confirm.
		click(R.id.start_pause);
		assertTrue(back());
		assertEquals("确定退出？", title());
		// Declining keeps the activity alive and counting.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		controller.destroy();
		start();
		back();
		// When not counting, back finishes at once without a dialog.
		assertTrue(a.isFinishing());
	}
}

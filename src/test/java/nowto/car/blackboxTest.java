/*
 * Exercises the blackbox screen: segment recording to nowtocar/blackbox on the mounted card,
 * speedsql rows holding each segment's track, and removal of the oldest segment when free space
 * falls. It also covers the /sdcard music browser and player, the compass, and teardown. The phone
 * helpers feed GPS, satellites, battery and card stats, while ShadowLooper time drives the
 * screen's timers. Each test gets a fresh music folder under /sdcard containing a sub folder, a
 * text file and two mp3s, plus one mp3 beside the folder. Every mp3 is registered with
 * ShadowMediaPlayer as 200000 ms long.
 */
package nowto.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class blackboxTest {
	//音樂瀏覽器讀的是 /sdcard: 沒有就建立, 測完刪掉自己放的東西
	static final File ROOT = new File("/sdcard");
	/**
	 * The music folder gets a nanoTime suffix so its name differs between runs; top sits directly
	 * in /sdcard and is named after the folder plus .mp3.
	 */
	File music, top;
	/**
	 * True only when mkdir created /sdcard during this run; cleanUp deletes the root only in that
	 * case.
	 */
	boolean madeRoot;

	@Before
	public void sdcardFolder() throws Exception {
		madeRoot = ROOT.mkdir();
		music = new File(ROOT, "carmusic" + System.nanoTime());
		assertTrue(music.mkdir());
		assertTrue(new File(music, "sub").mkdir());
		assertTrue(new File(music, "mp3notes.txt").createNewFile());
		top = new File(ROOT, music.getName() + ".mp3");
		for (File f : new File[] {new File(music, "a.mp3"), new File(music, "b.mp3"), top}) {
			assertTrue(f.createNewFile());
			// The shadow player accepts only data sources registered this way. The 200000 ms
			// length leaves room for the 60000 ms seek done later.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
		}
	}

	@After
	public void cleanUp() {
		// listFiles also returns the sub folder, which is empty, so deleting it works.
		for (File f : music.listFiles()) f.delete();
		music.delete();
		top.delete();
		if (madeRoot) ROOT.delete();
	}

	@Test
	public void recordsSegmentsWithTheTrackAndDropsTheOldestWhenSpaceRunsLow() throws Exception {
		// 500 MB free. An existing row and a matching empty video file, both using a fixed earlier
		// timestamp, act as the oldest segment.
		File sd = phone.sdcard(500);
		speedsql db = new speedsql(phone.app());
		long old = 1262304000000L;
		db.blackbox(old, 0, "0", "0", "0", "0", "0");
		File oldVideo = new File(sd, "nowtocar/blackbox/" + old + ".3gp");
		oldVideo.getParentFile().mkdirs();
		assertTrue(oldVideo.createNewFile());
		phone.gps(true);
		blackbox b = Robolectric.buildActivity(blackbox.class).setup().get();
		phone.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		phone.satellites(7);
		// Half a second of looper time lets the screen start recording; the recorder is then read
		// from its private field.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(b, "mMediaRecorder01"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals(new File(sd, "nowtocar/blackbox").getPath(), new File(rec.getOutputPath()).getParent());
		// The two locations are 900 microdegrees of longitude apart on the equator: 900 × 0.1112 m
		// gives the 100.08 m shown below. The second speed, 72 km/h, is the hourly speed shown.
		phone.fix(0, 0, 36, 5);
		phone.fix(0, 900e-6, 72, 6);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Ordering by _id makes the last row the segment now recording. Column 1 holds its start
		// time, which is also its video file name.
		Cursor c = db.select("blackbox", null, null, null, null, null, "_id", null);
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals(rec.getOutputPath(), new File(rec.getOutputPath()).getParent() + "/" + c.getLong(1) + ".3gp");
		// Track columns are comma lists. This row has four entries, its speeds end in 36.00,72.00
		// and its longitudes end in the microdegree values 0,900.
		assertEquals(4, c.getString(3).split(",").length);
		assertTrue(c.getString(4).endsWith(",36.00,72.00"));
		assertTrue(c.getString(6).endsWith(",0,900"));
		assertEquals(b.getText(R.string.blackbox_gps) + " 7", ((TextView) b.findViewById(R.id.gpstext)).getText().toString());
		assertEquals(b.getText(R.string.main_batteryd) + "80%", phone.text(b, R.id.battext));
		assertEquals("72.00", phone.text(b, R.id.speedhr_text));
		assertEquals("100.08", phone.text(b, R.id.tdis_text));
		assertTrue(phone.text(b, R.id.rectimetext).startsWith(b.getText(R.string.blackbox_recing).toString()));
		NotificationManager nm = (NotificationManager) b.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is shown while recording.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// Free space drops to 50 MB (12800 blocks of 4096 bytes). After the next second's check,
		// the oldest video and its row are gone and only the current segment's row remains.
		ShadowStatFs.registerStats(sd, 1 << 20, 50 * 256, 50 * 256);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(oldVideo.exists());
		c = db.select("blackbox", null, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertNotEquals(old, c.getLong(1));

		// The back key must release the recorder, clear the notification and finish the screen.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(b.isFinishing());
	}

	@Test
	public void halfMinuteSegmentsOnAFreshCardRotateAndFreeSpace() throws Exception {
		// Segment length is given in minutes as a string, so 0.5 means 30 s.
		phone.set("setting_blackbox_time", "0.5");
		File sd = phone.sdcard(500);
		phone.gps(true);
		speedsql db = new speedsql(phone.app());
		blackbox b = Robolectric.buildActivity(blackbox.class).setup().get();
		//一次跑一個工作到 31 秒: 半分鐘一段, 錄了兩段
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + 31000;
		// The loop is capped at 200 tasks, so it ends even if uptime never reaches 31 s.
		for (int i = 0; i < 200 && SystemClock.uptimeMillis() < end; i++, Thread.sleep(2)) looper.runOneTask();
		Cursor c = db.select("blackbox", null, null, null, null, null, "_id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The oldest row's video file is created only now, so the space check has a file to
		// remove.
		File oldest = new File(sd, "nowtocar/blackbox/" + c.getLong(1) + ".3gp");
		assertTrue(oldest.createNewFile());
		ShadowStatFs.registerStats(sd, 1 << 20, 50 * 256, 50 * 256);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(oldest.exists());
		assertEquals(1, db.select("blackbox", null, null, null, null, null, null, null).getCount());
		//第一筆定位: 同一點的距離是 0
		phone.fix(phone.roundingLat(), 121.5, 0, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0.00", phone.text(b, R.id.tdis_text));
	}

	@Test
	public void opensWithoutAnSdCardOrItsMusicFolder() {
		ActivityController<blackbox> c = Robolectric.buildActivity(blackbox.class);
		// get returns the activity before onCreate runs, so the root path can point at a missing
		// folder ahead of setup. phone.sdcard is not called in this test.
		ReflectionHelpers.setField(c.get(), "rootPath", new File(music, "gone").getPath());
		blackbox b = c.setup().get();
		assertEquals(b.getText(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		// The list stays empty, and one second later the space check shows the no-size toast.
		assertEquals(0, b.getListView().getAdapter().getCount());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(b.getText(R.string.blackbox_sdcardnosize), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void musicBrowserListsFoldersAndMp3sAndPlaysThem() {
		phone.sdcard(500);
		blackbox b = Robolectric.buildActivity(blackbox.class).setup().get();
		ListView list = b.getListView();
		// Folder rows are wrapped in angle brackets. After entering the folder, its own row is
		// gone, sub is listed after the first rows, and the .txt file is not listed.
		list.performItemClick(null, row(list, "<" + music.getName() + ">"), 0);
		assertEquals(-1, row(list, "<" + music.getName() + ">"));
		assertTrue(row(list, "<sub>") > 1);
		assertEquals(-1, row(list, "mp3notes.txt"));
		//每首都播自己, 不論子資料夾排在哪
		for (String n : new String[] {"b", "a"}) {
			list.performItemClick(null, row(list, n + ".mp3"), 0);
			// mp3name shows the file name without its .mp3 extension.
			assertEquals(n, phone.text(b, R.id.mp3name));
		}
		MediaPlayer player = b.myPlayer1;
		assertTrue(player.isPlaying());
		// From a, next gives b and before returns to a; the player's data source is then a's path.
		b.findViewById(R.id.next).performClick();
		assertEquals("b", phone.text(b, R.id.mp3name));
		b.findViewById(R.id.before).performClick();
		assertEquals("a", phone.text(b, R.id.mp3name));
		assertEquals(DataSource.toDataSource(new File(music, "a.mp3").getPath()), shadowOf(player).getDataSource());
		SeekBar seek = b.findViewById(R.id.mp3seekbar);
		// The seek is applied in onStopTrackingTouch, which the test calls itself. 60000 ms lies
		// within the 200000 ms registered length.
		seek.setProgress(60000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		ShadowLooper.idleMainLooper();
		assertEquals(60000, player.getCurrentPosition());
		// The pause button toggles: the first press pauses and the second resumes. stop leaves the
		// player not playing.
		b.findViewById(R.id.pause).performClick();
		assertFalse(player.isPlaying());
		b.findViewById(R.id.pause).performClick();
		assertTrue(player.isPlaying());
		b.findViewById(R.id.stop).performClick();
		assertFalse(player.isPlaying());
		//根目錄沒有回根目錄/回上層兩列
		list.performItemClick(null, row(list, "回根目錄"), 0);
		// Back at /sdcard, the top-level mp3 is listed under its full file name and plays from its
		// own path.
		list.performItemClick(null, row(list, top.getName()), 0);
		assertEquals(DataSource.toDataSource(top.getPath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void compassTurnsWithTheSensorAndALanguageChangeRestarts() {
		phone.sdcard(500);
		LocationManager lm = phone.gps(true);
		SensorManager sm = (SensorManager) phone.app().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is registered with the shadow manager before setup so the screen
		// can subscribe to it.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		ActivityController<blackbox> c = Robolectric.buildActivity(blackbox.class).setup();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		MediaRecorder rec = ReflectionHelpers.getField(c.get(), "mMediaRecorder01");
		// An azimuth of 45 must give a rotate1 of -135 and start the compass animation.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {45, 0, 0}).build());
		assertEquals(-135, (float) ReflectionHelpers.getField(c.get(), "rotate1"), 0.001);
		assertNotNull(c.get().findViewById(R.id.ewsn).getAnimation());
		phone.set("setting_language_language", "TAIWAN");
		c.pause().resume();
		// A language change seen on resume starts blackbox again and finishes this instance.
		assertEquals(blackbox.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		//舊的畫面結束時停止錄影、計時器、音樂, 不再聽電池、GPS 與衛星
		c.stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(c.get().myPlayer1).getState());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// These texts are captured after destroy; the battery and satellite broadcasts that follow
		// must leave them unchanged.
		String bat = phone.text(c.get(), R.id.battext), sat = phone.text(c.get(), R.id.gpstext);
		phone.battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
		phone.satellites(9);
		assertEquals(bat, phone.text(c.get(), R.id.battext));
		assertEquals(sat, phone.text(c.get(), R.id.gpstext));
		// Six minutes of looper time must not replace the recorder with a new one.
		ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
		assertSame(rec, ReflectionHelpers.getField(c.get(), "mMediaRecorder01"));
	}

	/**
	 * Returns the index of the first adapter row whose mp3name text equals name plus a trailing
	 * space, building each row view to read it. Returns -1 when there is no such row, so callers
	 * can also assert absence.
	 */
	static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mp3name)).getText().toString().equals(name + " ")) return i;
		return -1;
	}
}

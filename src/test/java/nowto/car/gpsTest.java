/*
 * Tests the GPS wait screen and the speed test screen main. It covers waiting for satellites and a
 * location, and 0–100 km/h and 0–400 m runs stored through speedsql. It also checks top speed,
 * satellite and battery icons, the horsepower and needle formulas, and teardown. Locations sit
 * along the equator at multiples of STEP, so each STEP is about 50 m and stored longitudes are
 * multiples of 450 microdegrees. Recording starts once the car moves and stops when a run ends or
 * is cancelled; its video goes under nowtocar/test.
 */
package nowto.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class gpsTest {
	//赤道上 1 微度經度約 0.1112 公尺: 450 微度約 50 公尺
	static final double STEP = 450e-6;

	@Test
	public void gpsWaitsForOkSatellitesAndAFixThenOpensMain() {
		LocationManager lm = phone.gps(true);
		ActivityController<gps> c = Robolectric.buildActivity(gps.class).setup();
		gps g = c.get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The first dialog carries the warning message. A plain AVAILABLE status must not start
		// anything or finish the screen.
		assertEquals(g.getText(R.string.main_msg_msg), shadowOf(warning).getMessage());
		//一般的狀態改變不打開設定, 繼續等
		g.mLocationListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		assertNull(shadowOf(g).getNextStartedActivity());
		assertFalse(g.isFinishing());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Four satellites plus a location are not enough to go on. At six satellites the progress
		// bar reads 5, and a second location 50 m away opens main and finishes gps.
		phone.satellites(4);
		phone.fix(0, 0, 0, 0);
		assertNull(shadowOf(g).getNextStartedActivity());
		phone.satellites(6);
		assertEquals(5, ((ProgressBar) g.findViewById(R.id.gps_load)).getProgress());
		phone.fix(0, STEP, 0, 0);
		Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		assertTrue(g.isFinishing());
		//結束後不再聽 GPS 與衛星
		c.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		phone.satellites(3);
		// The progress stays at 5 after a report of three satellites, because the listener is
		// gone.
		assertEquals(5, ((ProgressBar) g.findViewById(R.id.gps_load)).getProgress());
	}

	@Test
	public void speedometerStoresSplitsPointsAndTopSpeed() {
		// Weights of 1000 and 100 kg feed the horsepower value checked below.
		phone.set("setting_weight_car", "1000");
		phone.set("setting_weight_other", "100");
		File sd = phone.sdcard(500);
		phone.gps(true);
		main m = Robolectric.buildActivity(main.class).setup().get();
		// The run starts at rest at longitude 0 and altitude 10.
		phone.fix(0, 0, 0, 10);
		//0→10→30 km/h 跳過 20; 50 公尺後跳過 150 公尺
		double[] kmh = {10.5, 30.5, 40.5, 50.5, 60.5, 70.5, 80.5, 90.5, 100.5, 110.5};
		double[] at = {1, 2, 4, 5, 6, 7, 8, 9, 10, 11};
		ShadowMediaRecorder rec = null;
		// Location i lies at at[i] × STEP with altitude 10 + i. The recorder exists after the
		// first moving location, so its field is read at that point.
		for (int i = 0; i < kmh.length; i++) {
			phone.fix(0, at[i] * STEP, kmh[i], 10 + i);
			if (i == 0) rec = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(m, "mMediaRecorder01"));
		}
		assertEquals(new File(sd, "nowtocar/test").getPath(), new File(rec.getOutputPath()).getParent());
		// One more second lets the screen close the runs and release the recorder.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());

		speedsql db = new speedsql(m);
		Cursor c = db.select("speed0100", null, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// speed0100 lists have 11 entries, one per 10 km/h from 0 to 100. The speeds 10.5 then
		// 30.5 cross both 20 and 30 at one location, so slot 2 has time 0 and longitude 900
		// appears twice; 100.5 km/h is reached at 10 × 450 = 4500.
		String[] times = c.getString(3).split(",");
		assertEquals(11, times.length);
		assertEquals("0", times[2]);			//20 km/h 跳過
		assertEquals(11, c.getString(4).split(",").length);
		assertEquals("0,450,900,900,1800,2250,2700,3150,3600,4050,4500", c.getString(5));
		c = db.select("speed0400", null, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// speed0400 has 9 entries, one per 50 m from 0 to 400 m. Position 3 × STEP is never
		// visited, so 4 × 450 = 1800 covers both 150 and 200 m, and 400 m is reached at 3600.
		assertEquals(9, c.getString(3).split(",").length);
		assertEquals("0", c.getString(3).split(",")[3]);	//150 公尺跳過
		assertEquals("0,450,900,1800,1800,2250,2700,3150,3600", c.getString(7));
		// Column 5 holds the horsepower formatted from the elapsed time in column 2, and the
		// screen shows the same text.
		assertEquals(m.format(m.speedhps(c.getDouble(2))), c.getString(5));
		assertEquals(c.getString(5), phone.text(m, R.id.speedhp));
		c = db.select("speedmax", null, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The top speed 110.5 comes from the last location, whose longitude 11 × 450 = 4950
		// microdegrees is stored as endlon.
		assertEquals(110.5, c.getFloat(c.getColumnIndex("speedmax")), 0.01);
		assertEquals(String.valueOf((int) (11 * STEP * 1E6)), c.getString(c.getColumnIndex("endlon")));

		assertEquals("110.50", phone.text(m, R.id.speedmax));
		// Altitude 19 is 10 + 9 from the last location; carspeed truncates 110.5 to 110.
		assertEquals("19.00", phone.text(m, R.id.altitude));
		assertEquals("110", phone.text(m, R.id.carspeed));
		//重新開始後, 下一次起步再錄影
		m.findViewById(R.id.restart).performClick();
		phone.fix(0, 12 * STEP, 20.5, 20);
		rec = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(m, "mMediaRecorder01"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
	}

	@Test
	public void aFirstFixWhileMovingStillCountsTheDistance() {
		phone.gps(true);
		main m = Robolectric.buildActivity(main.class).setup().get();
		// roundingLat gives a point where the same-point distance would be NaN. The second
		// location is 4000 microdegrees of latitude further north, about 445 m and so past 400 m,
		// so one speed0400 row is written even though the first location is already moving at 30
		// km/h.
		double lat = phone.roundingLat();
		phone.fix(lat, 121.5, 30, 0);
		phone.fix(lat + 4000e-6, 121.5, 60, 0);
		assertEquals(1, new speedsql(m).select("speed0400", null, null, null, null, null, null, null).getCount());
	}

	@Test
	public void gpsOffShowsTheDialogInGpsAndMainAndCancelEnds() {
		// With GPS off, both screens show the enable dialog. With GPS on, the negative button of
		// gps's warning dialog finishes the screen.
		phone.gps(false);
		gps g = Robolectric.buildActivity(gps.class).setup().get();
		assertEquals(g.getText(R.string.str_gpsmessageopen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		main m = Robolectric.buildActivity(main.class).setup().get();
		assertEquals(m.getText(R.string.str_gpsmessageopen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		phone.gps(true);
		g = Robolectric.buildActivity(gps.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(g.isFinishing());
	}

	@Test
	public void satellitesAndBatteryPickTheirIcons() {
		phone.gps(true);
		main m = Robolectric.buildActivity(main.class).setup().get();
		ImageView sat = m.findViewById(R.id.myImageView2), bat = m.findViewById(R.id.myImageView3);
		// The satellite icon follows the count and stops at gps10 for 14 satellites. While
		// discharging, the battery icon is the level divided by ten (5→00, 49→04, 99→09). Not
		// charging behaves the same (37→03), while charging shows battery10 and a label with a
		// line break.
		phone.satellites(6);
		assertEquals(R.drawable.gps06, phone.icon(sat));
		phone.satellites(14);
		assertEquals(R.drawable.gps10, phone.icon(sat));
		int[][] cases = {{5, R.drawable.battery00}, {10, R.drawable.battery01}, {49, R.drawable.battery04}, {99, R.drawable.battery09}};
		for (int[] c : cases) {
			phone.battery(c[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
			assertEquals(c[1], phone.icon(bat));
		}
		assertEquals(m.getText(R.string.main_batteryd) + "99%", phone.text(m, R.id.battext2));
		phone.battery(37, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		assertEquals(R.drawable.battery03, phone.icon(bat));
		phone.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(R.drawable.battery10, phone.icon(bat));
		assertEquals(m.getText(R.string.main_batteryc) + "\n50%", phone.text(m, R.id.battext2));
	}

	@Test
	public void horsepowerAndNeedleFollowTheirFormulas() {
		phone.set("setting_weight_car", "1000");
		phone.set("setting_weight_other", "100");
		main m = Robolectric.buildActivity(main.class).setup().get();
		//1100 kg = 2425.08 lb, ET 11.65 s = 2 x 5.825 → 2425.08 / 8
		assertEquals(303.135, m.speedhps(11.65), 0.001);
		// Each pair is a speed and its expected needle rotation; 440 and 500 check the top of the
		// scale.
		float[][] angles = {{40, 60}, {60, 90}, {80, 121}, {100, 152}, {300, 272}, {440, 356}, {500, 355}};
		for (float[] a : angles) {
			m.Secspeed(a[0]);
			assertEquals(a[1], (float) ReflectionHelpers.getField(m, "rotate1"), 0.001);
		}
	}

	@Test
	public void speedmaxAndConfUpdateTheirOwnRows() {
		speedsql db = new speedsql(phone.app());
		long first = 1262304000000L, second = first + 60000;
		db.speedmax(first, 0, "1", "2", "3");
		// The update is keyed by the start time second, so only that row gains an end time, top
		// speed and end values, and the first row keeps a null endlat.
		db.speedmax(second, 0, "4", "5", "6");
		db.speedmaxupdate(second, second + 9000, 123.5f, 456, "7", "8", "9");
		Cursor c = db.select("speedmax", new String[] {"starttime", "speedmax", "endtime", "tdis", "endlat"}, null, null, null, null, "_id", null);
		c.moveToFirst();
		assertEquals(first, c.getLong(0));
		assertNull(c.getString(4));
		c.moveToNext();
		assertEquals(second, c.getLong(0));
		assertEquals(123.5, c.getFloat(1), 0.001);
		assertEquals(second + 9000, c.getLong(2));
		assertEquals("7", c.getString(4));
		// confupdate with id 1 writes the four settings into the single conf row.
		db.confupdate(1, "1000", "10", "1200", "80");
		c = db.select("conf", new String[] {"gpsup", "gpsm", "carweight", "otherweight"}, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1000,10,1200,80", c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3));
	}

	@Test
	public void restartOrLeavingCancelsTheRunAndDeletesItsVideo() throws Exception {
		phone.sdcard(500);
		LocationManager lm = phone.gps(true);
		ActivityController<main> ctl = Robolectric.buildActivity(main.class).setup();
		main m = ctl.get();
		// A stop, then 20.5 km/h one STEP further, starts recording. An empty file at the output
		// path lets the test see restart delete it.
		phone.fix(0, 0, 0, 0);
		phone.fix(0, STEP, 20.5, 0);
		ShadowMediaRecorder rec = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(m, "mMediaRecorder01"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		File video = new File(rec.getOutputPath());
		assertTrue(video.createNewFile());
		m.findViewById(R.id.restart).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertFalse(video.exists());
		//離開畫面: 停止錄影, 不再聽電池、GPS、衛星, 計時器停止
		phone.fix(0, 2 * STEP, 20.5, 0);
		// A moving location after restart created a fresh recorder, so the field is read again.
		rec = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(m, "mMediaRecorder01"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		ctl.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		String bat = phone.text(m, R.id.battext2);
		phone.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(bat, phone.text(m, R.id.battext2));
		ImageView sat = m.findViewById(R.id.myImageView2);
		Object icon = sat.getDrawable();
		phone.satellites(6);
		assertSame(icon, sat.getDrawable());
		// The timer runnable must no longer be queued on the screen's handler.
		assertFalse(((Handler) ReflectionHelpers.getField(m, "handler")).hasCallbacks((Runnable) ReflectionHelpers.getField(m, "updateTimer")));
	}
}

/*
 * Tests the record screens fed from speedsql: the list screen for each record kind, deleting a
 * record together with its video, the detail screens for 0–100, 0–400, top speed and blackbox, and
 * the map overlay. Detail screens receive the row ids in sqlid and the chosen index in
 * sqlidposition, which start and open put on the intent. The canvas subclass records draw calls as
 * short strings, so overlays can be compared without pixels. px converts a microdegree point to
 * screen pixels for the map's current centre and zoom.
 */
package nowto.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class viewTest {
	//下午的時間: 24 小時制才分得出上下午
	static final long T0 = new GregorianCalendar(2010, 0, 1, 15, 30).getTimeInMillis();

	/**
	 * Two spaces separate the date and the time, matching the screens' date text.
	 */
	static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date(t));
	}

	//記下地圖上畫了什麼
	static class canvas extends Canvas {
		List<String> calls = new ArrayList<String>();

		canvas() {
			super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawCircle(float x, float y, float r, Paint p) {
			calls.add("circle " + (int) x + "," + (int) y);
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
			calls.add("line " + (int) x1 + "," + (int) y1 + " " + (int) x2 + "," + (int) y2);
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			calls.add("text " + t);
		}

		@Override
		public void drawBitmap(Bitmap b, float x, float y, Paint p) {
			// Icons record their bottom-centre, so a marker anchored there reads as the pixel of
			// its point.
			calls.add("icon " + (int) (x + b.getWidth() / 2) + "," + (int) (y + b.getHeight()));
		}
	}

	static List<String> draw(MapView map) {
		// Laying the map out at 400×400 before drawing puts its centre at 200,200.
		map.layout(0, 0, 400, 400);
		canvas c = new canvas();
		map.draw(c);
		return c.calls;
	}

	static Point px(MapView map, int lat, int lon) {
		return map.getProjection().toPixels(new GeoPoint(lat, lon), null);
	}

	/**
	 * Builds and sets up the activity with the id array and selected index as extras. start keeps
	 * the controller for lifecycle calls, while open returns only the activity.
	 */
	static <T extends Activity> ActivityController<T> start(Class<T> c, String[] ids, int position) {
		Intent i = new Intent(phone.app(), c).putExtra("sqlid", ids).putExtra("sqlidposition", position);
		return Robolectric.buildActivity(c, i).setup();
	}

	static <T extends Activity> T open(Class<T> c, String[] ids, int position) {
		return start(c, ids, position).get();
	}

	/**
	 * Returns n multiples of step from 0 as a comma list; for example, list(4, 100) is
	 * "0,100,200,300".
	 */
	static String list(int n, int step) {
		StringBuilder s = new StringBuilder("0");
		for (int i = 1; i < n; i++) s.append(",").append(i * step);
		return s.toString();
	}

	@Test
	public void overlaysDrawTheirModesAtTheirPoints() {
		MapView map = new MapView(phone.app(), null);
		map.layout(0, 0, 400, 400);
		map.getController().setZoom(18);
		map.getController().animateTo(new GeoPoint(0, 0));
		GeoPoint a = new GeoPoint(0, 0), b = new GeoPoint(0, 1000);
		// Modes 1 to 5 share the same two points. Drawing follows overlay order with one call
		// each: circle at the start, line, circle at the end, icon at the end, then the label.
		for (int mode = 1; mode <= 5; mode++) map.getOverlays().add(new MyOverLay(a, b, mode, "here", R.drawable.icon, phone.app()));
		Point pb = px(map, 0, 1000);
		// A centre of 0,0 projects to 200,200, and 1000 microdegrees east lands to its right on
		// the same row.
		assertEquals(200, px(map, 0, 0).x);
		assertTrue(pb.x > 200);
		assertEquals(200, pb.y);
		String to = pb.x + "," + pb.y;
		assertEquals(List.of("circle 200,200", "line 200,200 " + to, "circle " + to, "icon " + to, "text here"), draw(map));
	}

	@Test
	public void recordsListShowsEachKindDeletesAndOpensTheDetail() throws Exception {
		File sd = phone.sdcard(500);
		speedsql db = new speedsql(phone.app());
		for (int i = 0; i < 2; i++) {
			// Two records of each kind are inserted 1 ms apart, so both format to the same second.
			// blackboxupdate targets row ids 1 and 2, and 125000 ms shows as 2 min 5 s.
			db.speed0100(T0 + i, 5.5 + i, "0", "0", "0", "0");
			db.speed0400(T0 + i, 12.25, "0", "0", "0", "0", "0", "0");
			db.speedmax(T0 + i, 0, "0", "0", "0");
			db.speedmaxupdate(T0 + i, T0 + 9000, 150.5f, 300, "0", "0", "0");
			db.blackbox(T0 + i, 0, "0", "0", "0", "0", "0");
			db.blackboxupdate(i + 1, "125000.00", "0", "0", "0", "0", "0");
		}
		viewmenu menu = Robolectric.buildActivity(viewmenu.class).setup().get();
		int[] buttons = {R.id.viewmenu_0100, R.id.viewmenu_0400, R.id.viewmenu_max, R.id.viewmenu_blackbox};
		String[] seconds = {"5.5 s", "12.25 s", "150.5 km/hr", "2 min 5 s"};
		Class<?>[] details = {view0100.class, view0400.class, viewmax.class, viewblackbox.class};
		for (int k = 0; k < 4; k++) {
			menu.findViewById(buttons[k]).performClick();
			viewlist v = Robolectric.buildActivity(viewlist.class, shadowOf(menu).getNextStartedActivity()).setup().get();
			ListView list = v.getListView();
			// Row 0 is the first record inserted. Clicking row 1 opens that kind's detail screen
			// with both ids and position 1.
			assertEquals(2, list.getAdapter().getCount());
			android.view.View row = list.getAdapter().getView(0, null, list);
			assertEquals(date(T0), ((TextView) row.findViewById(R.id.datetext)).getText().toString());
			assertEquals(seconds[k], ((TextView) row.findViewById(R.id.sectext)).getText().toString());
			list.performItemClick(null, 1, 0);
			Intent detail = shadowOf(v).getNextStartedActivity();
			assertEquals(details[k].getName(), detail.getComponent().getClassName());
			assertArrayEquals(new String[] {"1", "2"}, detail.getStringArrayExtra("sqlid"));
			assertEquals(1, detail.getIntExtra("sqlidposition", -1));
		}
		//長按刪除: 0-100 與 blackbox 連影片一起刪
		String[] kinds = {"view0100", "blackbox"};
		String[] folders = {"test", "blackbox"};
		for (int k = 0; k < 2; k++) {
			// The deleted row's video is named by its start time, under test for 0–100 and under
			// blackbox for blackbox. The empty file lets the test check that it is removed.
			File video = new File(sd, "nowtocar/" + folders[k] + "/" + T0 + ".3gp");
			video.getParentFile().mkdirs();
			assertTrue(video.createNewFile());
			viewlist v = Robolectric.buildActivity(viewlist.class, new Intent().putExtra("nextview", kinds[k])).setup().get();
			// Context item 2 at list position 0 asks for deletion, and the confirm button then
			// removes both the row and the video.
			v.onContextItemSelected(new RoboMenuItem(2) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
				}
			});
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(1, v.getListView().getAdapter().getCount());
			assertFalse(video.exists());
		}
		// Only the 0–100 list was deleted from, so speed0400 keeps both of its rows.
		assertEquals(1, db.select("speed0100", null, null, null, null, null, null, null).getCount());
		assertEquals(2, db.select("speed0400", null, null, null, null, null, null, null).getCount());
	}

	@Test
	public void view0100ShowsSplitsDistancesAndPlaysTheVideo() {
		speedsql db = new speedsql(phone.app());
		//11 點, 每 10 km/h 一點, 每段 1 秒、經度 200 微度 (約 22.2 公尺)
		db.speed0100(T0, 10.0, list(11, 1000).replaceAll(",\\d+", ",1000"), list(11, 0), list(11, 200), list(11, 1));
		view0100 v = open(view0100.class, new String[] {"1"}, 0);
		assertEquals("1.0\n\n".repeat(10), phone.text(v, R.id.view0100_typesec));
		assertEquals("22.2\n\n".repeat(10), phone.text(v, R.id.view0100_typedis));
		// Altitudes are listed from the second point on, so the list starts at 1.0.
		assertTrue(phone.text(v, R.id.view0100_typealt).startsWith("1.0\n\n2.0\n\n"));
		assertEquals("222.4 m", phone.text(v, R.id.view0100_0100dis));
		assertEquals("10 s", phone.text(v, R.id.view0100_0100sec));
		assertEquals(date(T0), phone.text(v, R.id.view0100_0100starttime));
		VideoView video = v.findViewById(R.id.myVideoView1);
		// The video at /sdcard/nowtocar/test, named by the start time, plays as soon as the screen
		// opens.
		assertEquals("file:///sdcard/nowtocar/test/" + T0 + ".3gp", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		//起步時停在原地: 同一點的距離是 0
		String lat = String.valueOf((int) (phone.roundingLat() * 1E6));
		// Every point of the second record uses the latitude from roundingLat, and its longitudes
		// are 0,0,200,… The first step is therefore the same point, and the second is about 22.24
		// × cos 25° ≈ 20.2 m. The record is opened as position 1 of ids 1 and 2.
		db.speed0100(T0 + 1, 10.0, list(11, 1000), String.join(",", Collections.nCopies(11, lat)), "0," + list(10, 200), list(11, 1));
		v = open(view0100.class, new String[] {"1", "2"}, 1);
		assertTrue(phone.text(v, R.id.view0100_typedis).startsWith("0.0\n\n20.2\n\n"));
	}

	@Test
	public void view0400ShowsTimeSpeedHorsepowerAndTheRoute() {
		speedsql db = new speedsql(phone.app());
		// Nine points: times 0 to 12000 ms, speeds 0 to 96, longitudes 0 to 3600 and altitudes 0
		// to 8. The horsepower 280.456 is shown rounded to 280.46.
		db.speed0400(T0, 12.5, list(9, 1500), list(9, 12), "280.456", list(9, 0), list(9, 450), list(9, 1));
		view0400 v = open(view0400.class, new String[] {"1"}, 0);
		assertEquals("12.50 s", phone.text(v, R.id.view0400_0400sectext));
		assertEquals("96.00 km/h", phone.text(v, R.id.view0400_0400speedtext));
		assertEquals("280.46 p", phone.text(v, R.id.view0400_0400hptext));
		MapView map = v.findViewById(R.id.myMapView2);
		List<String> drawn = draw(map);
		// There are 29 draw calls, with the label of point i at index 3 + 3i. The last label reads
		// 400 m with 12.0 s, 96.00 km/h and 8.00 m from the ninth entries, and a circle at the end
		// point closes the list.
		assertEquals(29, drawn.size());
		Point start = px(map, 0, 0), end = px(map, 0, 3600);
		// The map is centred on the start point.
		assertEquals(new Point(200, 200), start);
		assertEquals("circle " + end.x + "," + end.y, drawn.get(28));
		assertEquals("text 400 m,Time 12.0 s,Speed 96.00 km/h,Altitude 8.00 m", drawn.get(27));
		for (int i = 0; i < 9; i++) assertTrue(drawn.get(3 + 3 * i).startsWith("text " + v.getString(R.string.view_0400_0 + i) + ","));
		assertTrue(drawn.contains("line " + start.x + "," + start.y + " " + px(map, 0, 450).x + ",200"));
	}

	@Test
	public void viewmaxShowsTopSpeedAndCentresOnStartOrEnd() {
		speedsql db = new speedsql(phone.app());
		// The update sets the end 21 s after the start, a top speed of 180.25, a value of 1234.5
		// shown as 1.23, and an end longitude of 9000.
		db.speedmax(T0, 0, "0", "0", "5");
		db.speedmaxupdate(T0, T0 + 21000, 180.25f, 1234.5, "0", "9000", "7");
		viewmax v = open(viewmax.class, new String[] {"1"}, 0);
		assertEquals("180.25 km/h", phone.text(v, R.id.viewmax_max));
		assertEquals("21 s", phone.text(v, R.id.viewmax_sec));
		assertEquals("1.23 km/h", phone.text(v, R.id.viewmax_dis));
		MapView map = v.findViewById(R.id.myMapView2);
		List<String> drawn = draw(map);
		// There are four draw calls, and the second one is the end label with its time and speed.
		assertEquals(4, drawn.size());
		assertTrue(drawn.get(1).startsWith("text " + v.getString(R.string.view_max_end) + ",Time 21 s,Speed 180.25"));
		assertEquals(new Point(200, 200), px(map, 0, 0));
		// The end button centres the map on the end point, and the start button moves it back to
		// the start.
		v.findViewById(R.id.buttonend).performClick();
		assertEquals(new Point(200, 200), px(map, 0, 9000));
		v.findViewById(R.id.buttonstart).performClick();
		assertEquals(new Point(200, 200), px(map, 0, 0));
	}

	@Test
	public void viewblackboxFollowsTheVideoAndPlaysTheNextSegment() {
		speedsql db = new speedsql(phone.app());
		db.blackbox(T0, 0, "0", "0", "0", "0", "0");
		// Track for row 1: step times 0,1000,1000,1000, speeds 0 to 90, longitudes 0 to 300 and
		// altitudes 1 to 4. Row 2 starts 300000 ms later.
		db.blackboxupdate(1, "3000", "0,1000,1000,1000", "0,30.00,60.00,90.00", "0,0,0,0", list(4, 100), "1,2,3,4");
		db.blackbox(T0 + 300000, 0, "0", "0", "0", "0", "0");
		ActivityController<viewblackbox> c = start(viewblackbox.class, new String[] {"1", "2"}, 0);
		viewblackbox v = c.get();
		VideoView video = v.findViewById(R.id.myVideoView1);
		assertEquals("file:///sdcard/nowtocar/blackbox/" + T0 + ".3gp", shadowOf(video).getVideoURIString());
		// After a seek to 1500 ms and one 500 ms update, the screen shows the third point: 60.00
		// km/h, altitude 3, the map centred at longitude 200 with its marker at 200,200, and the
		// clock at start plus 1500 ms.
		video.seekTo(1500);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("60.00 km/h", phone.text(v, R.id.hrkmtext));
		assertEquals("3 m", phone.text(v, R.id.blackboxalt));
		assertEquals(" " + date(T0 + 1500) + " ", phone.text(v, R.id.movietime));
		MapView map = v.findViewById(R.id.myMapView1);
		assertEquals(List.of("icon 200,200"), draw(map));
		assertEquals(new Point(200, 200), px(map, 0, 200));
		// When one video completes, the segment of the next id plays.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("file:///sdcard/nowtocar/blackbox/" + (T0 + 300000) + ".3gp", shadowOf(video).getVideoURIString());
		//離開後不再每 0.5 秒更新
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("60.00 km/h", phone.text(v, R.id.hrkmtext));
	}
}

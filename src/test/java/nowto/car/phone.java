/*
 * Static helpers that play the phone's side of the tests on Robolectric's application: GPS
 * provider state, satellite status, locations, battery broadcasts, card stats and preferences.
 * satellites and fix both call gps(true), so each one also turns the provider on. Both idle the
 * main looper, so listeners have run by the time they return.
 */
package nowto.car;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

//測試裡手機的一方: GPS、衛星、電池、SD 卡與設定
class phone {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager gps(boolean on) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		return lm;
	}

	static void satellites(int n) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		// Satellites get ids 1 to n, signal 30, elevation 45 and azimuth 90, and all are marked as
		// used in the position.
		for (int i = 1; i <= n; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
		shadowOf(gps(true)).simulateGnssStatus(b.build());
		ShadowLooper.idleMainLooper();
	}

	//每筆定位先過 1.1 秒 (大於 main 與 blackbox 的更新時間)
	static void fix(double lat, double lon, double kmh, double alt) {
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Location speed is in m/s: 36 km/h becomes 10.
		l.setSpeed((float) (kmh / 3.6));
		l.setAltitude(alt);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps(true)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	//同一點算距離時, 捨入誤差讓 acos 的參數略大於 1 的緯度 (度; 乘 1E6 取整後正好是找到的微度)
	static double roundingLat() {
		// Searches upward from 25.000000° one microdegree at a time; the loop has no upper bound.
		for (int e6 = 25000000; ; e6++) {
			double r = (Math.PI / 180) * (e6 / 1E6);
			if (Double.isNaN(Math.acos(Math.sin(r) * Math.sin(r) + Math.cos(r) * Math.cos(r) * Math.cos(0.0)))) return (e6 + 0.5) / 1E6;
		}
	}

	static File sdcard(int freeMB) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		// ShadowStatFs uses 4096-byte blocks, so 256 blocks make 1 MB. For example, 500 MB becomes
		// 128000 free blocks out of 1<<20 in total.
		ShadowStatFs.registerStats(sd, 1 << 20, freeMB * 256, freeMB * 256);
		return sd;
	}

	static void battery(int level, int status) {
		// A scale of 100 makes level a percentage.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status));
		ShadowLooper.idleMainLooper();
	}

	static void set(String key, String value) {
		// commit writes synchronously, so an activity built next reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	static int icon(ImageView v) {
		// Returns the drawable resource id the shown bitmap was decoded from. Throws a cast error
		// if the view holds a non-bitmap drawable.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

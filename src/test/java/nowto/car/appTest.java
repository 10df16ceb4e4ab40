/*
 * Drives the app's entry screens on Robolectric and checks what they show and which activity each
 * one starts. Each test builds an activity, acts on it, then reads the next started intent through
 * started. started consumes that intent, so a later call sees only starts made after the previous
 * read. Preference values are written through phone.set before an activity is built or resumed,
 * because the screens are expected to read them at that point.
 */
package nowto.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class appTest {
	/**
	 * Returns the class name of the next intent the activity started and removes it from the
	 * shadow's queue, or null when none is pending.
	 */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void splashOpensTheMenuAfterAboutFourSeconds() throws Exception {
		start s = Robolectric.buildActivity(start.class).setup().get();
		// Real time passes here without idling the looper. After one second the logo animation
		// must be running and nothing may have started yet; the loop below then polls every 100 ms
		// for up to 10 s.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNotNull(s.findViewById(R.id.nowandroid_logo).getAnimation());
		assertNull(started(s));
		String next = null;
		for (int i = 0; i < 100 && next == null; i++, Thread.sleep(100)) next = started(s);
		assertEquals(menu.class.getName(), next);
		assertTrue(s.isFinishing());
	}

	@Test
	public void menuShowsTheSelectedItemAndOpensItsScreen() {
		menu m = Robolectric.buildActivity(menu.class).setup().get();
		Gallery g = m.findViewById(R.id.menu_icon);
		// The gallery has five items. Selecting item 3 updates the title and about text through
		// the looper, so the looper is idled before they are read.
		assertEquals(5, g.getAdapter().getCount());
		assertEquals(m.getString(R.string.menu), phone.text(m, R.id.title));
		assertEquals(m.getString(R.string.menu_text), phone.text(m, R.id.about));
		g.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(m.getString(R.string.menu_view), phone.text(m, R.id.title));
		assertEquals(m.getString(R.string.menu_view_text), phone.text(m, R.id.about));
		// Expected targets by position: item 0 starts nothing and items 1 to 4 open these screens.
		// Each click's intent is consumed before the next click.
		Class<?>[] opens = {null, blackbox.class, gps.class, viewmenu.class, conf.class};
		for (int i = 0; i < 5; i++) {
			g.performItemClick(null, i, g.getAdapter().getItemId(i));
			assertEquals(opens[i] == null ? null : opens[i].getName(), started(m));
		}
	}

	@Test
	public void taiwanShowsChineseAndMenuRestartsWhenTheLanguageChanges() {
		// The language is stored before menu is built, so the first screen is already in Chinese.
		phone.set("setting_language_language", "TAIWAN");
		ActivityController<menu> c = Robolectric.buildActivity(menu.class).setup();
		assertEquals("滑動圖示，點選一項開始。", phone.text(c.get(), R.id.about));
		phone.set("setting_language_language", "ENGLISH");
		// Pausing and resuming after the language changed must start menu again and finish the old
		// instance.
		c.pause().resume();
		assertEquals(menu.class.getName(), started(c.get()));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void settingsHoldEveryKeyTheScreensRead() {
		conf c = Robolectric.buildActivity(conf.class).setup().get();
		String[] keys = {"setting_language_language", "setting_GPS_up", "setting_GPS_m", "setting_weight_car", "setting_weight_other",
				"setting_rec_dir", "setting_rec_sizex", "setting_rec_sizey", "setting_rec_fps", "setting_rec_code", "setting_rec_audiocode",
				"setting_blackbox_time", "setting_blackbox_MB"};
		// Every listed key must exist as a preference on the settings screen. The defaults below
		// are read from the default shared preferences right after setup, so the screen itself
		// must store them.
		for (String k : keys) assertNotNull(k, c.findPreference(k));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		String[][] defaults = {{"setting_GPS_m", "5"}, {"setting_weight_car", "0"}, {"setting_weight_other", "0"}, {"setting_rec_dir", "nowtocar"},
				{"setting_rec_sizex", "640"}, {"setting_rec_sizey", "480"}, {"setting_rec_fps", "30"}, {"setting_rec_code", "1"},
				{"setting_rec_audiocode", "1"}, {"setting_blackbox_time", "5"}, {"setting_blackbox_MB", "100"}};
		for (String[] d : defaults) assertEquals(d[0], d[1], p.getString(d[0], null));
		ListPreference lang = (ListPreference) c.findPreference("setting_language_language");
		// The language list offers exactly the two values that phone.set writes in the other
		// tests.
		assertArrayEquals(new CharSequence[] {"ENGLISH", "TAIWAN"}, lang.getEntryValues());
	}
}

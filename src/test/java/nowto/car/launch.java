/*
 * Prints the menu's title and about text after the splash screen hands over. It polls up to 100
 * times at 100 ms, idling the main looper each time. It then builds menu from the intent it
 * captured.
 */
package nowto.car;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

//啟動程式: 以 Robolectric 當手機, 開啟 start, 等它交給 menu, 印出 menu 顯示的標題與說明
//README: mvn -q test -Dtest=launch
@RunWith(RobolectricTestRunner.class)
public class launch {
	@Test
	public void run() throws Exception {
		start splash = Robolectric.buildActivity(start.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = shadowOf(splash).getNextStartedActivity();
		}
		menu home = Robolectric.buildActivity(menu.class, next).setup().get();
		System.out.println(((TextView) home.findViewById(R.id.title)).getText());
		System.out.println(((TextView) home.findViewById(R.id.about)).getText());
	}
}

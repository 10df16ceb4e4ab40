/*
 * Splash screen that fades the logo in, then out, and then opens the menu screen. A background
 * thread handles only the timing, handing each animation to the UI thread and sleeping in between.
 * After its second sleep it starts the menu and closes the splash.
 */
package nowto.car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class start extends Activity {

	
	private ImageView nowandroid_logo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.start);
		//設定起始圖nowto資訊
        nowandroid_logo = (ImageView) findViewById(R.id.nowandroid_logo);
        
        //啟動標誌動畫執行緒
        logostart logostart1 = new logostart();
        logostart1.start();

	}

	/**
	 * st and ed are alpha values from 0 to 1; fill-after keeps the logo at the end value once the
	 * animation finishes.
	 */
	public void Alpha( ImageView img , int starttime , int time , float st , float ed){
		Animation am = new AlphaAnimation(st,ed);
		am.setDuration(time);
		am.setStartOffset(starttime);
		am.setFillAfter(true);
		img.setAnimation(am);
		//使動畫生效
		am.startNow();
	}
	class logostart extends Thread{
		@Override
		public void run() {
			try {
				// The fade-in lasts 2000 ms, the same as the sleep that follows.
				runOnUiThread(new Runnable(){public void run(){Alpha(nowandroid_logo,0,2000,0,1);}});		//圖像出現 0.0 to 1
				Thread.sleep(2000);
				// The fade-out is set to 2500 ms but the thread waits only 2000 ms, so the menu
				// opens about 500 ms before the fade ends.
				runOnUiThread(new Runnable(){public void run(){Alpha(nowandroid_logo,0,2500,1,0);}});		//圖像消失 1 to 0.0
				Thread.sleep(2000);
				
				
				Intent i = new Intent();
			       i.setClass(start.this, menu.class);
			       startActivity(i);
			       overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			    start.this.finish();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}

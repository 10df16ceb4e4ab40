/*
 * Plays the video of a blackbox record and keeps a map marker, the speed, the altitude and the
 * clock time in step with playback. sqlselect loads the record's comma-separated point lists, its
 * start time and its video path, then starts the video. googlemap centers the map on the first
 * point. The showinfo runnable repeats every 500 ms, maps the playback position to a point index
 * and redraws only when that index changes. When a video ends, the completion listener loads the
 * next id from the caller's list, so records play back to back; onDestroy stops the polling.
 */
package nowto.car;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class viewblackbox extends MapActivity {
	private Button viewMap, viewSat;
	private MapController mMapController;
	private MapView mMapView;
	private LinearLayout zoomLayout;

	private VideoView mVideoView01;
	private String strVideoPath = "";
	
	private String recdir;
	
	/**
	 * gp2 is the point being shown, and gp1 follows it after each redraw.
	 */
	GeoPoint gp1;
	GeoPoint gp2;

	private speedsql myspeedsql;
	private Cursor myCursor;

	// 建立陣列
	private String[] sqlsec, sqlspeed, sqllat, sqllon, sqlalt;
	/**
	 * After sqlselect this is the length of the alt list, which showinfo uses as the number of
	 * points.
	 */
	private int count = 0;

	private TextView viewblackbox_hrkm,
	viewblackbox_alt,
	viewblackbox_movietime;
	
	/**
	 * Position in the caller's id list. The completion listener moves it forward one record at a
	 * time.
	 */
	private int backidcount;

	/**
	 * Added to the playback position to build a Date, so it counts milliseconds since the epoch.
	 */
	private long startdate;

	private Handler handler = new Handler();
	private int showinfoi = 0;
	private int zoomLevel = 0;
	/**
	 * Index drawn last by showinfo. The starting value of -1 matches no index, so the first run
	 * always draws.
	 */
	private int mapstate = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 螢幕保持不暗
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 初始化語系
		String applangusge;
	    if(String.valueOf(Locale.getDefault()).equals("zh_TW"))
	    	applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
	    else
	    	applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
	    
		Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();
		if(applangusge.equals("TAIWAN"))
			langconf.locale = java.util.Locale.TRADITIONAL_CHINESE;
		else
			langconf.locale = java.util.Locale.ENGLISH;

		DisplayMetrics langdm = langres.getDisplayMetrics();
		langres.updateConfiguration(langconf,langdm);
		
		setContentView(R.layout.viewblackbox);

		viewblackbox_hrkm = (TextView)findViewById(R.id.hrkmtext);
		viewblackbox_alt = (TextView)findViewById(R.id.blackboxalt);
		viewblackbox_movietime = (TextView)findViewById(R.id.movietime);

		mVideoView01 = (VideoView) findViewById(R.id.myVideoView1);
		viewMap = (Button) findViewById(R.id.buttonMapView);
		viewSat = (Button) findViewById(R.id.buttonSatView);
		mMapView = (MapView) findViewById(R.id.myMapView1);
		zoomLayout = (LinearLayout)findViewById(R.id.zoom);

		// 取得傳過來的id值
		Bundle mBundle= this.getIntent().getExtras();
		// 建立陣列		
		final String[] backid = mBundle.getStringArray("sqlid");
		backidcount = mBundle.getInt("sqlidposition");	
		
		// 另存檔案目錄
    	recdir = mPerferences.getString("setting_rec_dir", "nowtocar");
    	
		// recdir is read above first because sqlselect builds the video path from it.
		myspeedsql = new speedsql(this);
		sqlselect(Integer.parseInt(backid[backidcount]));				
		googlemap();
	
		// Removing first leaves a single pending copy of showinfo. The first update comes half a
		// second after playback starts.
		handler.removeCallbacks(showinfo);
		handler.postDelayed(showinfo, 500);
				
		// 影片播完後接著播放下一筆紀錄
		mVideoView01.setOnCompletionListener(new OnCompletionListener(){
		    @Override
		    public void onCompletion(MediaPlayer arg0) {
		    	// Advances only while later ids remain; after the last record playback simply
		    	// stops.
		    	if(backidcount < backid.length-1)
		    	{
		    		backidcount = backidcount + 1;
		    		// sqlselect replaces the arrays, count and startdate and starts the next
		    		// video, so showinfo picks up the new record on its next run.
		    		sqlselect(Integer.parseInt(backid[backidcount]));		    		
		    		resetOverlay();
		    		// Clears the old marker and centers the map on the new record's first point.
		    		gp1=new GeoPoint(Integer.parseInt(sqllat[0]),Integer.parseInt(sqllon[0]));
		    		gp2=gp1;
		    		refreshMapView();
		    	}
			}
		});
		
		viewMap.setOnClickListener(new OnClickListener(){

			@Override
				public void onClick(View v) {
				mMapView.setSatellite(false);
				mMapView.setStreetView(true);
				}
		});

		viewSat.setOnClickListener(new OnClickListener(){

			@Override
				public void onClick(View v) {
					mMapView.setSatellite(true);
					mMapView.setStreetView(true);
				}
		});
						
		}

		public void sqlselect(int id){
			myCursor = myspeedsql.select("blackbox", null,"_id = " + id, null,
                    null, null, null, null );
			// Columns are found by name here, except the video file name, which is read from
			// position 1.
			myCursor.moveToFirst();
			// 將sqlite的資料至陣列並計算有幾筆資料
			sqlsplit(myCursor.getString(myCursor.getColumnIndex("time")));
			
			sqllat = new String[count]; 
			sqllon = new String[count];
			sqlalt = new String[count];
			sqlsec = new String[count];
			sqlspeed = new String[count];

			// The last split sets count, so every list is expected to have as many entries as alt.
			sqlsec = sqlsplit(myCursor.getString(myCursor.getColumnIndex("time")));			
			sqlspeed = sqlsplit(myCursor.getString(myCursor.getColumnIndex("speed")));
			sqllat = sqlsplit(myCursor.getString(myCursor.getColumnIndex("lat")));
			sqllon = sqlsplit(myCursor.getString(myCursor.getColumnIndex("lon")));
			sqlalt = sqlsplit(myCursor.getString(myCursor.getColumnIndex("alt")));

			startdate=myCursor.getLong(myCursor.getColumnIndex("starttime"));
			//取得sqlite裡的影片路徑名稱
			strVideoPath = "file:///sdcard/"+recdir+"/blackbox/"+myCursor.getString(1)+".3gp";
			playVideo(strVideoPath);
			// Closed only after all values and the video path have been copied out.
			myCursor.close();
		}
		
		// 分割資料至陣列中
		public String[] sqlsplit(String sqlsplit)
		{
			// String.split drops trailing empty pieces, and an empty input yields one empty entry,
			// giving a count of 1.
			String[] ss = sqlsplit.split(",");
			count = ss.length;
			return ss;
		}

		public void googlemap()
		{
			// 設定google map縮放工具，加入至zoomLayout
			View zoomView = mMapView.getZoomControls();
			zoomLayout.addView( zoomView, new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT));
			// 是否顯示放大縮小select
			mMapView.displayZoomControls(true);

			// 取得 google map控制權
			mMapController = mMapView.getController();

			mMapView.setSatellite(true);
			mMapView.setStreetView(true);

			// 設定初始放大倍率
			zoomLevel = 20;
			// 設定影像放大比率
			mMapController.setZoom(zoomLevel);
			
			// 先設定gp1起點位置
		
			resetOverlay();
			
			// Both points start on the first stored point, and refreshMapView pans there.
			gp1=new GeoPoint(Integer.parseInt(sqllat[0]),Integer.parseInt(sqllon[0]));	
			gp2=gp1;
			
			refreshMapView();
		}

		public void refreshMapView(){
			// 設定地圖位至gp2
			MapController myMC = mMapView.getController();
    		// Only pans to gp2; the zoom is set once in googlemap and not reapplied here.
    		myMC.animateTo(gp2);
		}

		/**
		 * 清除所有Overlays
		 */
		private void resetOverlay(){
			List<Overlay> overlays = mMapView.getOverlays();
			overlays.clear();
		}

		// 繪製位置
		private void nowPoint() {
			int mode=4;

			List<Overlay> overlaysnow = mMapView.getOverlays();
			// Every overlay is cleared before the single position marker is added, so only the
			// current point is ever drawn.
			overlaysnow.clear();
			MyOverLay mOverlaynow = new MyOverLay(gp1,gp2,mode,null,R.drawable.icon,this);
			overlaysnow.add(mOverlaynow);
		}

	
		

		public String format(String num){
			// Keeps one decimal, so "12.34" becomes "12.3".
			NumberFormat formatter = new DecimalFormat("##0.0");
			String s = formatter.format(Double.parseDouble(num) );
			return s;
		}
		
		// 每0.5秒依影片播放位置更新時間、速度、高度與地圖位置
		private Runnable showinfo = new Runnable(){
			@Override
			public void run(){
				// VideoView reports the position in milliseconds.
				long moviesec = mVideoView01.getCurrentPosition();
				long blackboxtimesec=0;
				
				// A playback position of 90000 shows the clock time 1 minute 30 seconds after
				// startdate.
				Date date = new Date(startdate+moviesec);
				//設置日期顯示格式 (mm15 = 15分)
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
				String truedate = sdf.format(date);
				
				viewblackbox_movietime.setText(" "+truedate+" ");
				
				showinfoi = 0;
				int wh = 0;
				
				// sqlsec entries are summed as millisecond steps against the playback position.
				// For entries 0,1000,1000,1000 and a position of 1500, the sum reaches 0, 1000 and
				// 2000 while the index climbs to 3.
				while(moviesec > blackboxtimesec && showinfoi < count-1)
				{
					blackboxtimesec += Long.parseLong(sqlsec[showinfoi]);					
					showinfoi++;
					wh = 1;					
				}
				
				if (wh == 1)
				{
					// Steps back one, so the trace above ends at index 2. With two or more points
					// the result stays between 0 and count-2, and a position of 0 gives 0.
					showinfoi--;
				}
				
				// Labels, marker and map are redrawn only when the point index changes.
				if(mapstate != showinfoi)
				{
					viewblackbox_hrkm.setText(
							sqlspeed[showinfoi] + " " + getText(R.string.km));
					viewblackbox_alt.setText(
							sqlalt[showinfoi] + " " + getText(R.string.view_m));
					
					gp2=new GeoPoint(Integer.parseInt(sqllat[showinfoi]),Integer.parseInt(sqllon[showinfoi]));
					nowPoint();
					refreshMapView();
					gp1=gp2;
				}
				
				mapstate = showinfoi;
				
				// Reschedules itself every 0.5 s until onDestroy removes it.
				handler.postDelayed(this, 500);
			}
		};
		
		private void playVideo(String strPath) {
			if(strPath!=""){
				mVideoView01.setVideoURI(Uri.parse(strPath));
	            // A new MediaController is attached for each video, and playback starts at once.
	            mVideoView01.setMediaController(new MediaController(this));
	            mVideoView01.requestFocus();

	            mVideoView01.start();
			}
        }
				
		// 當按下返回鍵，關閉程式
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back ends the whole app process, not just this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();

			}

			return super.onKeyDown(keyCode, event);
		}

		// 離開時停止每0.5秒的更新
		@Override
		protected void onDestroy() {
			// Without this, the runnable would keep rescheduling itself and touching views after
			// the activity is gone.
			handler.removeCallbacks(showinfo);
			super.onDestroy();
		}

		@Override
		protected boolean isRouteDisplayed() {
			// MapActivity requires this; false reports that no route directions are shown.
			return false;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			// Both branches are empty, so a configuration change only runs the superclass
			// handling.
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			}else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){

			}
		}
}

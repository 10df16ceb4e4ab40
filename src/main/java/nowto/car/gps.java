package nowto.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.util.Locale;

public class gps extends Activity  {
	//申明 location provider ， criteria ， manager  
	private Location mLocation ;
	private LocationManager mLocationManager ;
	private ProgressBar progressBarHorizontal;
	private String mLocationPrivider ="" ;
	/**
	 * Total satellites in the latest GNSS status, not only those used in a fix; main opens only
	 * once this is above 4.
	 */
	private int gpscount =0;
	/**
	 * Set to 1 only by the dialog's confirm button; with gpscount and gpschange it forms the
	 * three-part gate for opening main.
	 */
	private int ok=0;
	/**
	 * Set to 1 on the first location update and never reset, so one fix is enough for the rest of
	 * this screen.
	 */
	private  int gpschange=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 永遠ON 螢幕  */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge;
		// Locale.toString gives the language_COUNTRY form, so only Taiwan Chinese defaults to
		// TAIWAN when no language has been saved.
		if(String.valueOf(Locale.getDefault()).equals("zh_TW")){
			applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
		}else{
			applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
		}
	/** 語言 */
		Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();
		// Any saved value other than TAIWAN falls back to English.
		if(applangusge.equals("TAIWAN")){
			langconf.locale = Locale.TRADITIONAL_CHINESE;       		
		}else{
			langconf.locale = Locale.ENGLISH;        		
		}
		DisplayMetrics dm = langres.getDisplayMetrics();
		// This must run before setContentView so the layout and dialogs pick up strings in the
		// chosen language.
		langres.updateConfiguration(langconf, dm);

		setContentView(R.layout.gps);
		progressBarHorizontal = (ProgressBar)findViewById(R.id.gps_load);
		// With a max of 5, the bar is full at 5 satellites, the first count that passes the >4
		// gate; higher counts are clamped at full.
		progressBarHorizontal.setMax(5) ;
		/**
		 * 實體化 LocationManager
		 */
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		/**
		 * 第一步：經 GPS_PROVIDER 獲取位置 
		 * 
		 * 判 GPS 是否在 setting 中設置可用 
		 */	
		if( mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
			/**
			 * 第二步：經 criteria 對象 ， 設定條件 ， 獲取最合適的 privider 
			 * 
			 * 最合適的意思是 ， 如果設備同時存在多個 privider age 返回最合適的對象 
			 */
			getLocationPrivider() ;

			/**
			 * 第三步：綁  Listener ， 設定監 provider 的更新頻率 
			 * 
			 * 設置監 GPS 位置的 listenervoid requestLocationUpdates (String 
			 * provider, 長 minTime, 浮點 minDistance, ocationListener listener) 
			 * 第一個參 provider, 可以接 String 類型的 provider , 也可以直接接 Criteria 對象 
			 * 第二個參 minTime 是監 provider 更新的頻率 ， 單位是毫秒 
			 * 第三個參 minDistance, 是說 location 改 多少距離給出回 （ 單位 ：m ） 
			 * 
			 *     update  location  ：最短 50ms 更新一次
			 */
			mLocationManager.requestLocationUpdates(mLocationPrivider ,  50, 0, mLocationListener ) ;
			/**
			 * 4 添加到 Gps 狀態改 測試 
			 */
			mLocationManager.registerGnssStatusCallback( statusListener ) ;

			/**
			 * 衛星數大於 4 、已確認提示且位置已更新時 ， 才進入主畫面
			 */
			openwarningtext();
		}else{

			/**
			 * 第二步：如果 gps 未開啟 ， 提示後結束程式
			 */
			new AlertDialog.Builder(gps.this)
			.setTitle("")
			.setMessage(getResources().getString(R.string.str_gpsmessageopen))
			.setNegativeButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());	
					finish();

				}
			}).show();

		}
	}


	/**
	 * 第四步：說明 criteria 的各常 ， 經次設置 ，
	 * 如果沒有找到合的 privider 
	 * 
	 * 直接利 mLocationManager.getBestProvider(criteria, true) 方法 
	 * 輔助制定 criteria ， 回制定的可用 privider
	 */
	public void getLocationPrivider() {
		Criteria mCriteria01 = new Criteria();
		mCriteria01.setAccuracy( Criteria.ACCURACY_FINE );
		mCriteria01.setAltitudeRequired( false );
		mCriteria01.setBearingRequired( false );
		mCriteria01.setCostAllowed( true );
		mCriteria01.setPowerRequirement( Criteria.POWER_LOW );

		// 獲取最適合的 privider 
		mLocationPrivider = mLocationManager.getBestProvider(mCriteria01 , true ) ;
		// 經 privider 獲取最後一次的位置
		mLocation = mLocationManager.getLastKnownLocation(mLocationPrivider);
	}


	public final LocationListener mLocationListener = new LocationListener() {

		// 抓 location 會改 
		public void onLocationChanged( Location location) {
			gpschange=1;
			// Set before the check so that a fix arriving last can complete the gate on its own.
			if(gpscount>4 && ok==1 && gpschange==1){
				Intent inn = new Intent();
				inn.setClass(gps.this,main.class);
				startActivity(inn);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				android.os.Process.killProcess(android.os.Process.myPid());	
				finish();		
			}
		}
		// gps 被關 時候
		public void onProviderDisabled(String provider) {
			Intent in = new Intent() ;
			// Opens the system Settings screen by its class name so the user can turn location
			// back on.
			in.setClassName("com.android.settings","com.android.settings.Settings");
			// 開 setting 的介面
			gps.this.startActivity(in);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			android.os.Process.killProcess(android.os.Process.myPid());	
			finish();
		}

		// gps 被打開的時 後
		public void onProviderEnabled(String provider) {

		}
		// 當狀 改 的候
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 只在 provider 停止服務時 ， 一般的狀態改變 ( 如收到訊號 ) 繼續等衛星
			if (status != LocationProvider.OUT_OF_SERVICE) return;
			Intent in = new Intent() ;
			in.setClassName("com.android.settings","com.android.settings.Settings");
			// 當 gps status 改 ， 開 setting 的介面
			gps.this.startActivity(in);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			android.os.Process.killProcess(android.os.Process.myPid());	
			finish();
		}

	};

	/**
	 * 當 satellite 狀 改 ， 開始搜 satellite 的數目 
	 */
	private final GnssStatus.Callback statusListener = new GnssStatus.Callback() {

		public void onSatelliteStatusChanged(GnssStatus mGpsStatus) {
			if( mGpsStatus != null ){
					//記衛 的數目
					gpscount = mGpsStatus.getSatelliteCount() ;
					progressBarHorizontal.setProgress(gpscount);

					// Checked after every satellite update, so a rising count can open main once
					// the fix and the confirmation are already in.
					if(gpscount>4 && ok==1 && gpschange==1){
						Intent inn = new Intent();
						inn.setClass(gps.this,main.class);
						startActivity(inn);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						android.os.Process.killProcess(android.os.Process.myPid());	
						finish();
					}

			}
		}

	};

	private void openwarningtext(){
		// 顯示提示對話框 ， 確認後才可進入主畫面 ， 取消則結束程式

		new AlertDialog.Builder(this )
		.setTitle(R.string.main_msg_title)
		.setMessage(R.string.main_msg_msg)
		.setPositiveButton(R.string.main_msg_ok,
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				ok=1;
				// The same gate is checked in all three callbacks because any of the three events
				// may be the last to arrive; whichever one completes the set opens main. For
				// example, 6 satellites and a fix arriving before the user confirms means the
				// click itself opens main.
				if(gpscount>4 && ok==1 && gpschange==1){
					Intent inn = new Intent();
					inn.setClass(gps.this,main.class);
					startActivity(inn);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					android.os.Process.killProcess(android.os.Process.myPid());	
					finish();

				}
			}
		})
		.setNegativeButton(R.string.main_msg_notok,
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int whichButton){ 
				android.os.Process.killProcess(android.os.Process.myPid());				
				finish();
			}
		}).show();
	}


	/**
	 * 檢視鍵盤的事件 , 這裡是重寫了返回鍵的動作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mbol =false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mbol =true;
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();			
			break;
		}
		// Back is consumed here and never reaches the default handler; other keys keep their
		// normal behaviour.
		return mbol?true:super.onKeyDown(keyCode, event);
	}
	/**
	 * 離開時停止 GPS 位置與衛星的監聽
	 */
	@Override
	protected void onDestroy() {
		mLocationManager.removeUpdates(mLocationListener);
		mLocationManager.unregisterGnssStatusCallback(statusListener);
		super.onDestroy();
	}
	/**
	 * 檢視螢幕旋轉事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}
}

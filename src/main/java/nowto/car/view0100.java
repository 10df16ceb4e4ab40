/*
 * Shows one recorded speed0100 run and plays its video. The run's _id arrives in intent extras.
 * The row's comma-separated lat, lon, time and alt lists are split into arrays. Distances between
 * consecutive points are computed with the spherical law of cosines, then the per-segment and
 * total values are written into text views. The shared count field is overwritten by every
 * sqlsplit call, so typesec and the distance loop use the length of whichever list was split last.
 */
package nowto.car;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class view0100 extends Activity {
	//宣告
	private TextView view0100_typesec,view0100_typedis,view0100_typealt,view0100_0100sec,view0100_0100dis,view0100_0100starttime;
	private speedsql myspeedsql;
	private Cursor myCursor;
	private VideoView mVideoView01;
	private String strVideoPath = "";
	private int count = 0;
	private String dis2 = "";
	private String alt2 = "";
	private String sec;
	private Double tdis = 0.0;
	private String[] sqllat,sqllon,splitsec,dis,alt;
	private String recdir;
	/**
	 * Epoch milliseconds taken from the starttime column and formatted as a date and time.
	 */
	private long startdate;//讓時間顯示更平常 EX -> 2000年1月1號
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,//保持螢幕長亮
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
         SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge;
		// Without a saved choice, a device locale of zh_TW defaults to TAIWAN and any other locale
		// defaults to ENGLISH.
		if(String.valueOf(Locale.getDefault()).equals("zh_TW")){
			applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
		}
		else{
			applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
		}
         Resources langres = getResources();
 		Configuration langconf = langres.getConfiguration();    	
         if(applangusge.equals("TAIWAN")){
 			langconf.locale = Locale.TRADITIONAL_CHINESE;
 		}
 		else{
 			langconf.locale = Locale.ENGLISH;
 		}
         DisplayMetrics langdm = langres.getDisplayMetrics();
         // The locale is applied before setContentView so the layout and getText strings load in
         // the chosen language.
         langres.updateConfiguration(langconf, langdm);	
		setContentView(R.layout.view0100);
		  Bundle mBundle = this.getIntent().getExtras();
	        String[] backid = mBundle.getStringArray("sqlid");
	        int backidcount = mBundle.getInt("sqlidposition");
	        // The extras carry a list of row ids and the index of the one to show.
	        String id0100 = backid[backidcount];
		recdir = mPerferences.getString("setting_rec_dir", "nowtocar");
		
		//初始設定物件
		view0100_typesec = (TextView)findViewById(R.id.view0100_typesec);
		view0100_typedis = (TextView)findViewById(R.id.view0100_typedis);
		view0100_typealt = (TextView)findViewById(R.id.view0100_typealt);
		view0100_0100sec = (TextView)findViewById(R.id.view0100_0100sec);
		view0100_0100dis = (TextView)findViewById(R.id.view0100_0100dis);
		view0100_0100starttime = (TextView)findViewById(R.id.view0100_0100starttime);
		myspeedsql = new speedsql(this);
		//sql find string
		myCursor = myspeedsql.select("speed0100",null,"_id = ?",new String[]{id0100},null,null,null,null);
		myCursor.moveToFirst();
		// This first split only sets count so the arrays can be sized. The arrays are then
		// replaced by the split results.
		sqlsplit(myCursor.getString(4));
		sqllat = new String[count];
		sqllon = new String[count];
		splitsec = new String[count];
		dis = new String[count];
		alt = new String[count];
		sqllat = sqlsplit(myCursor.getString(4));
		sqllon = sqlsplit(myCursor.getString(5));
       
        startdate = Long.parseLong(myCursor.getString(1));
        sec = myCursor.getString(2);
        splitsec = sqlsplit(myCursor.getString(3));
        // This last split leaves count equal to the number of altitude samples, which the loop
        // below and typesec both use.
        alt = sqlsplit(myCursor.getString(6));
		//采集之点取得
        for(int i = 0 ; i < count - 1 ; i ++ ){
        	if(i==0){
        		dis[i] = GetDistance(sqllat[0], sqllat[1], sqllon[0], sqllon[1]);
        	}else{
        		dis[i] = GetDistance(sqllat[i], sqllat[i+1], sqllon[i], sqllon[i+1]);
        	}
        	dis2 += format(dis[i])+"\n\n";
        	alt2 += format(alt[i+1])+"\n\n";
			tdis = tdis + Double.parseDouble(dis[i]);
        }

		view0100_typesec.setText(typesec(splitsec));
		view0100_typedis.setText(dis2);
		view0100_typealt.setText(alt2);
		view0100_0100sec.setText(sec +" "+ getText(R.string.view_sec));
		view0100_0100dis.setText(format(String.valueOf(tdis))+" "+ getText(R.string.view_m));
		view0100_0100starttime.setText(String.valueOf(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date(startdate))));
		
		mVideoView01 = (VideoView) findViewById(R.id.myVideoView1);
		// The video file is named after the raw starttime value and stored under the configured
		// recording folder.
		strVideoPath = "file:///sdcard/"+recdir+"/test/" + myCursor.getString(1) + ".3gp";
		myCursor.close();
		playVideo(strVideoPath);
	}
	/**
	 * Splitting "a,b,c" gives three entries and sets count to 3.
	 */
	public String[] sqlsplit(String sqlsplit){
		String[] ss = sqlsplit.split(",");
		count = ss.length;
		return ss;
	}
	/**
	 * Index 0 is skipped so each line lines up with a segment end point. Each value is divided by
	 * 1000, so "1500" is shown as "1.5".
	 */
	public String typesec(String[] ss ){
		String sss = "";
		for(int i =1;i<count;i++){
			sss += format(String.valueOf(Double.parseDouble(ss[i])/1000))+"\n\n";
		}
		return sss;
	}
	//計算距離
	public String GetDistance(String Lat1, String Lat2,String Lon1,String Lon2) 
	{ 
		// Coordinates are treated as millionths of a degree. Two points 1000 units apart in
		// latitude are 0.001° apart, about 0.1112 km, so the method returns about 111.2.
		double Lat1r = ConvertDegreeToRadians(Double.parseDouble(Lat1) / 1E6); 
		double Lat2r = ConvertDegreeToRadians(Double.parseDouble(Lat2)/ 1E6); 
		double Long1r = ConvertDegreeToRadians(Double.parseDouble(Lon1) / 1E6); 
		double Long2r = ConvertDegreeToRadians(Double.parseDouble(Lon2)/ 1E6); 
		double R = 6371; // Earth's radius in km 
		double d = Math.acos(Math.sin(Lat1r) *   
		                   Math.sin(Lat2r) + Math.cos(Lat1r) *   
		                   Math.cos(Lat2r) *   
		                   Math.cos(Long2r - Long1r)) * R; 
		if (Double.isNaN(d)) d = 0; //同一點時捨入誤差會讓 acos 的參數略大於 1
		// Converts kilometres to metres for display beside the metre label.
		return String.valueOf(d*1000);
	} 
	private double ConvertDegreeToRadians(double degrees) 
	{  
	   return (Math.PI/180)*degrees; 
	} 
	//format double
	public String format(String num){
		// Keeps one decimal place with the default locale's separator, so "123.456" becomes
		// "123.5".
		NumberFormat formatter	= new DecimalFormat("##0.0");
		String s =formatter.format(Double.parseDouble(num));							
		return s;
	}
	//播放影片
	private void playVideo(String strPath) {
		if (strPath != "") {
			mVideoView01.setVideoURI(Uri.parse(strPath));
			mVideoView01.setMediaController(new MediaController(this));
			mVideoView01.requestFocus();
			mVideoView01.start();
			mVideoView01.isPlaying();
		}
	}

	//按下返回鍵
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {		
			if (keyCode == KeyEvent.KEYCODE_BACK) {	
				// Back ends the whole app process rather than just this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();
			}	
			return super.onKeyDown(keyCode, event);
		}
		//螢幕方向改變
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
			}else{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				}
			}
		}
}

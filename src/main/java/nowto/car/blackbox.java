/*
 * Runs a car dashcam screen that records camera video in back-to-back segments into a folder on
 * external storage. For each segment it keeps one database row whose time, speed, latitude,
 * longitude and altitude columns grow as comma-separated samples taken from GPS fixes. A
 * one-second status loop shows battery, satellite count, speed, trip distance, clock and free
 * space. When free space drops under the configured megabytes, that loop deletes the first listed
 * segment's file and row. recordLoop, stoprec, startrec and updatebase share startTime, recint,
 * timea/timeb and the latest GPS values, so each segment is closed and updated before the next
 * opens under a new startTime. The same screen also turns a compass image from the orientation
 * sensor and plays MP3 files picked from a folder list.
 */
package nowto.car;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class blackbox extends ListActivity
{
/**
 * Start of the current segment in epoch milliseconds; it is also the video file name and the value
 * used to find the segment's row in the "blackbox" table.
 */
private Long startTime=System.currentTimeMillis();

	
	private String recdir;
	
	private Handler handler=new Handler();
	private Handler sdsizetest=new Handler();
	/**
	 * Segment length in seconds, converted from the minutes preference in onCreate.
	 */
	private int rectime;
	private boolean sdCardExit;
	private File SDCardpath,myDataPath;
	
	/**
	 * Raw battery level and scale from the battery broadcast; the percentage is level*100/scale.
	 */
	private int batlevel,batscale;
	private Notification myNoti;
	private NotificationManager myNotiManager;
	
	private MediaRecorder mMediaRecorder01;
	private SurfaceView mSurfaceView01;
    private SurfaceHolder mSurfaceHolder01;
	private File myRecVideoFile;
	private int recsizex,recsizey,recfps,reccode,recaudiocode;
	/**
	 * Minimum free space in megabytes; compared as recMB*1024*1024 bytes, so 100 means 104857600
	 * bytes.
	 */
	private long recMB;
	
	/**
	 * gpsup is the minimum time in ms and gpsm the minimum distance in metres passed to
	 * requestLocationUpdates.
	 */
	private int gpsup,gpsm;
		
	private speedsql myblackboxsql;
	private Cursor myblackboxCursor;
	/**
	 * Number of rows in the "blackbox" table; deldate refreshes it and startrec increments it.
	 */
	private int blackboxsqlcount;
	/**
	 * 1 while mMediaRecorder01 is recording, 0 otherwise; stoprec, startrec, updatebase and the
	 * status loop all check it.
	 */
	private int recint=0;
	
	private PowerManager.WakeLock mWakeLock;
	
	private TextView battext_text,gpstext_text,rectime_text,speedhr_text,tdis_text,time_text,mp3nametext,mp3timetext;
	
	private Location mLocation;
	/**
	 * gpsisopen set to 1 means lat/lon are written from gp2 rather than "0"; gpsisstart marks that
	 * the first fix has arrived.
	 */
	private int gpsisopen,gpsisstart=0;

	private String mLocationPrivider="";
 	private LocationManager mLocationManager;

	/**
	 * gp1 is the previous fix and gp2 the latest, both in microdegrees; distance is measured
	 * between them.
	 */
	private GeoPoint gp1=new GeoPoint(0,0);
	private GeoPoint gp2=new GeoPoint(0,0);

	/**
	 * Latest altitude and speed in km/h, kept as two-decimal strings because they are appended
	 * straight into the row's sample lists.
	 */
	private String altitude="0",ScaleAngle="0";
	private double distance=0;
	
	/**
	 * timea and timeb bound the interval since the previous sample; updatebase stores timeb-timea
	 * as each time entry.
	 */
	private long timea=System.currentTimeMillis();
	private long timeb=System.currentTimeMillis();
	
	private StatFs statFs;
	private long sdcardsizeing,blockSize,availableBlocks;
	/**
	 * Listing of the folder last opened in getFileDir; onListItemClick builds its playlist from
	 * this array.
	 */
	private File[] files; 
	private String rootPath="/sdcard",lang;

	/**
	 * Parallel lists: filename holds the text shown in the list and paths holds the path for the
	 * same position.
	 */
	private List<String> filename = null;
	private List<String> paths = null;
	private List<String> mp3listname = null,mp3listpaths=null;
	/**
	 * mp3count is the playlist size and mp3nowcount the index of the current track; the player
	 * controls wrap this index around.
	 */
	private int mp3count=0,mp3nowcount=0;
	/**
	 * Free space as {number, unit}, filled by checksdcardsize through fileSize.
	 */
	private String[] available;

	private MyAdapter adapter;
	private ImageButton mStop,mBefore,mPause,mNext;
	private SeekBar mp3seekbar;
	public android.media.MediaPlayer myPlayer1 = new MediaPlayer();	
    private boolean bIsReleased = false;
    private boolean bIsPaused = false;
    private Handler handlermp3showinfo = new Handler();
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The language defaults to TAIWAN when the system locale is zh_TW and to ENGLISH
		// otherwise, unless the preference sets it.
		String applangusge="ENGLISH";
		if(String.valueOf(Locale.getDefault()).equals("zh_TW"))
			applangusge=mPerferences.getString("setting_language_language","TAIWAN");
		else
			applangusge=mPerferences.getString("setting_language_language","ENGLISH");
				
		Resources langres=getResources();
		Configuration langconf=langres.getConfiguration();
		if(applangusge.equals("TAIWAN"))
		{
			langconf.locale=Locale.TRADITIONAL_CHINESE;
		}
		else
		{
			langconf.locale=Locale.ENGLISH;
		}
		DisplayMetrics langdm=langres.getDisplayMetrics();
		// The locale is applied before setContentView so the layout and getText strings use the
		// chosen language; lang is saved so onResume can spot a later change.
		langres.updateConfiguration(langconf, langdm);
		lang=applangusge;
		
		setContentView(R.layout.blackbox);
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// at once and fills battext_text without waiting.
		registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		myNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mSurfaceView01=(SurfaceView)findViewById(R.id.black_rcam);
		
		battext_text = (TextView) findViewById(R.id.battext);
		gpstext_text = (TextView) findViewById(R.id.gpstext);
		rectime_text = (TextView) findViewById(R.id.rectimetext);
		time_text = (TextView) findViewById(R.id.timetext);
		speedhr_text =  (TextView) findViewById(R.id.speedhr_text);
		tdis_text = (TextView) findViewById(R.id.tdis_text);
		mSurfaceHolder01 = mSurfaceView01.getHolder();
		mSurfaceHolder01.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		myblackboxsql = new speedsql(this);  
		// Only the row count is needed here; it lets the status loop know whether older segments
		// exist to delete.
		myblackboxCursor = myblackboxsql.select("blackbox", new String[] {"_id","starttime"}, null, null, null, null, null,null); 
		blackboxsqlcount=myblackboxCursor.getCount();
		myblackboxCursor.close();
		
		// Settings are stored as strings and parsed here, so a non-numeric value makes parseInt
		// throw during onCreate.
		gpsup= Integer.parseInt(mPerferences.getString("setting_GPS_up", "1000"));
		gpsm= Integer.parseInt(mPerferences.getString("setting_GPS_m", "5"));
		recsizex= Integer.parseInt(mPerferences.getString("setting_rec_sizex", "640"));
		recsizey= Integer.parseInt(mPerferences.getString("setting_rec_sizey", "480"));
		recfps= Integer.parseInt(mPerferences.getString("setting_rec_fps", "30"));
		reccode= Integer.parseInt(mPerferences.getString("setting_rec_code", "1"));
		recaudiocode= Integer.parseInt(mPerferences.getString("setting_rec_audiocode", "1"));
		// Minutes become seconds and may be fractional: "5" gives 300, "0.5" gives 30.
		rectime= (int)(Double.parseDouble(mPerferences.getString("setting_blackbox_time", "5"))*60);
		recMB = Integer.parseInt(mPerferences.getString("setting_blackbox_MB", "100"));
		recdir=mPerferences.getString("setting_rec_dir", "nowtocar");

		sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判斷是否插入SD卡
		if (!sdCardExit){
			Toast.makeText(blackbox.this, getText(R.string.nosdcard), Toast.LENGTH_SHORT).show();	
		}

		// myDataPath is set only when storage is mounted; without it, the status loop skips all
		// storage work.
		if(sdCardExit) 
		{    
			SDCardpath = Environment.getExternalStorageDirectory();    	       
			myDataPath=new File(SDCardpath.getAbsolutePath()+ "/" +recdir+"/blackbox");
			if(!myDataPath.exists()){   //判断文件目录是否存在
				myDataPath.mkdirs();
			} 
	    }  

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, only a dialog is shown and no updates are requested; gpsisopen stays 0, so
		// samples record lat/lon as "0".
		if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);    
			builder.setTitle("")    
					.setMessage(getResources().getString(R.string.str_gpsmessagenotopen))
					.setNegativeButton("OK",new DialogInterface.OnClickListener(){    
					public void onClick(DialogInterface dialog, int which) {   
					}    
					}
					).show();    
		}
		else
		{
			getLocationPrivider();      
			if (mLocation != null) 
			{
		        gpsisopen=1;
		        
				// A last known fix seeds gp1 and gp2 so the first segment has coordinates before
				// any new fix arrives.
				gp1=getGeoByLocation(mLocation);
				gp2=gp1;
				mLocationManager.requestLocationUpdates(mLocationPrivider,gpsup, gpsm, mLocationListener);
				mLocationManager.registerGnssStatusCallback(statusListener);
			}
			else
			{
		        gpsisopen=1;
		        
		        mLocationManager.requestLocationUpdates(mLocationPrivider,gpsup, gpsm, mLocationListener);
				mLocationManager.registerGnssStatusCallback(statusListener);
			}
		}
		
		// Both loops start 500 ms after creation; removeCallbacks first makes sure only one copy
		// of each is queued.
		handler.removeCallbacks(recordLoop);
		handler.postDelayed(recordLoop,500);

		sdsizetest.removeCallbacks(sdsize);
		sdsizetest.postDelayed(sdsize,500);
		
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        mStop = (ImageButton) findViewById(R.id.stop);
        mPause = (ImageButton) findViewById(R.id.pause);
        mNext = (ImageButton) findViewById(R.id.next);
        mBefore = (ImageButton) findViewById(R.id.before);
        mp3nametext = (TextView) findViewById(R.id.mp3name);
        mp3timetext = (TextView) findViewById(R.id.mp3time);
        mp3seekbar = (SeekBar) findViewById(R.id.mp3seekbar);
        
		// The MP3 browser opens at rootPath; the two adapter positions match filename and paths.
		getFileDir(rootPath);
		adapter = new MyAdapter(this);
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		mPause.setOnClickListener(pauselis);
		mNext.setOnClickListener(nextlis);
		mBefore.setOnClickListener(beforelis);
		mStop.setOnClickListener(stoplis);
		mp3seekbar.setOnSeekBarChangeListener(sbLis);
		myPlayer1.setOnCompletionListener(overplayLis);
		mp3timetext.setText("00:00 / 00:00");
        // Posts an ongoing notification with id 0, the same id that onKeyDown cancels.
        setNotiType(R.drawable.icon, String.valueOf(getText(R.string.blackbox_blackboxing)));		
	}

	// Restarts recording into a new file every rectime seconds
	private final Runnable recordLoop = new Runnable(){
	
		@Override
		public void run() 
		{
			// Closing the old segment first also writes its last sample through updatebase while
			// recint is still 1.
			stoprec();
			startTime=System.currentTimeMillis();
			timea=startTime;
			// startrec inserts the new row keyed by the new startTime; updatebase then appends the
			// first sample to it.
			startrec();
			timeb=System.currentTimeMillis();			
			updatebase();
			// Re-posts itself, so with rectime 300 a new file starts about every 5 minutes.
			handler.postDelayed(this, rectime*1000);
		}
	};
	
	/**
	 * Converts degrees to integer microdegrees: latitude 25.033 becomes 25033000. It returns null
	 * for a null location.
	 */
	private GeoPoint getGeoByLocation(Location location) {   
		GeoPoint gp = null;   
		try {   
			if (location != null) {   
				double geoLatitude = location.getLatitude()*1E6;   
				double geoLongitude = location.getLongitude()*1E6;   
				gp = new GeoPoint((int) geoLatitude, 
						(int) geoLongitude);   
			}   
		} catch (Exception e) {   
			e.printStackTrace();   
		}   
		return gp;   
	}

	/**
	 * Picks the best enabled provider for fine accuracy with altitude and speed, then reads its
	 * last known fix, which may be null.
	 */
	public void getLocationPrivider() {		
		Criteria mCriteria01 = new Criteria();
		mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);
		mCriteria01.setAltitudeRequired(true);
		mCriteria01.setBearingRequired(false);
		mCriteria01.setCostAllowed(true);
		mCriteria01.setSpeedRequired(true);
		mCriteria01.setPowerRequirement(Criteria.POWER_LOW); 
		mLocationPrivider =mLocationManager.getBestProvider(mCriteria01, true);
		mLocation=mLocationManager.getLastKnownLocation(mLocationPrivider);
	} 
	
	/**
	 * Great-circle distance by the spherical law of cosines on a 6371 km sphere, returned in
	 * metres; two points 0.001 degrees of latitude apart give about 111 metres.
	 */
	public double GetDistance(GeoPoint gp1, GeoPoint gp2) {
		double Lat1r = ConvertDegreeToRadians(gp1.getLatitudeE6()/1E6);
		double Lat2r = ConvertDegreeToRadians(gp2.getLatitudeE6()/1E6);
		double Long1r = ConvertDegreeToRadians(gp1.getLongitudeE6()/1E6);
		double Long2r = ConvertDegreeToRadians(gp2.getLongitudeE6()/1E6);

		double R = 6371; // km
		double d = Math.acos(Math.sin(Lat1r) * Math.sin(Lat2r)
				 + Math.cos(Lat1r) * Math.cos(Lat2r)
				 * Math.cos(Long2r - Long1r)) * R;
		if (Double.isNaN(d)) d = 0;	//同一點時捨入誤差會讓 acos 的參數略大於 1
		return d*1000;
	}

	private double ConvertDegreeToRadians(double degrees)
	{
	return (Math.PI/180)*degrees;
	}

	/**
	 * Finds the current segment's row by startTime and appends one sample to each column list. The
	 * interval, speed, altitude and lat/lon (or "0") are added, and the total elapsed time is
	 * rewritten. Example: a time column "0" becomes "0,1000" after a fix one second later. It does
	 * nothing when not recording or when the row is absent.
	 */
	public void updatebase() 
	{
		if(recint==1)
		{
			myblackboxCursor = myblackboxsql.select("blackbox",null, "starttime = "+startTime,null,null, null, null, null); 
			int myblackboxCursorcount = myblackboxCursor.getCount();
			if(myblackboxCursorcount>=1)
			{
				myblackboxCursor.moveToFirst();
				int id= myblackboxCursor.getInt(myblackboxCursor.getColumnIndex("_id"));
				 // 獲得指定數據
				String timeup= myblackboxCursor.getString(myblackboxCursor.getColumnIndex("time"));
				String speedup= myblackboxCursor.getString(myblackboxCursor.getColumnIndex("speed"));
				String latup= myblackboxCursor.getString(myblackboxCursor.getColumnIndex("lat"));
				String lonup= myblackboxCursor.getString(myblackboxCursor.getColumnIndex("lon"));
				String altup = myblackboxCursor.getString(myblackboxCursor.getColumnIndex("alt"));
				  
				timeup+=","+ String.valueOf(timeb-timea);
				speedup+=","+ScaleAngle;
				altup+=","+altitude;
				  
			    if(gpsisopen==1)
			    {
					latup+=","+String.valueOf(gp2.getLatitudeE6());
					lonup+=","+String.valueOf(gp2.getLongitudeE6());
				}
				else
				{
					latup+=","+"0";
					lonup+=","+"0";
				}
					
				myblackboxsql.blackboxupdate(id, format(System.currentTimeMillis()-startTime),timeup, speedup,latup,lonup,altup);

			}	
			myblackboxCursor.close();
		}
	}
	  
	public final LocationListener mLocationListener = new LocationListener() 
	{			
		@Override
		public void onLocationChanged(Location location) {
			//取得目前經緯度
			if(gpsisstart!=1)
			{
				gp1=getGeoByLocation(location);
				gp2=getGeoByLocation(location);
				gpsisstart=1;
			}
			gp2=getGeoByLocation(location);
			altitude=format(location.getAltitude());  
			// getSpeed is in m/s; *3600/1000 gives km/h, so 10 m/s becomes "36.00".
			ScaleAngle=format(location.getSpeed()*60*60/1000);  
			
		    timeb=System.currentTimeMillis();
		    
			distance+=GetDistance(gp1,gp2); 
			
			if(recint==1)
			updatebase();
			
			gp1=gp2;
			timea=timeb;
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};	
  	
private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
          @Override
          public void onReceive(Context context, Intent intent) {
                 String action = intent.getAction();
                 if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                 batlevel = intent.getIntExtra("level", 0);   //目前電量
                 batscale = intent.getIntExtra("scale", 100);   //最大電量
                 int batstatus =intent.getIntExtra("status", 0);
                 // Integer percentage: level 45 with scale 100 gives 45. Unlisted status values
                 // leave the text unchanged.
                 int batnum=batlevel*100/batscale;
                 switch(batstatus){
                  case BatteryManager.BATTERY_STATUS_UNKNOWN:   //狀態不明
                         battext_text.setText(getText(R.string.main_batteryu));
                         break;
                  case BatteryManager.BATTERY_STATUS_CHARGING:   //充電狀態
                         battext_text.setText(getText(R.string.main_batteryc)+" "+String.valueOf(batnum)+"%");
                         break;
                  case BatteryManager.BATTERY_STATUS_DISCHARGING:
                         battext_text.setText(getText(R.string.main_batteryd)+String.valueOf(batnum)+"%");
                         break;
                  case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                         battext_text.setText(getText(R.string.blackbox_bat)+String.valueOf(batnum)+"%");
                         break;
                  case BatteryManager.BATTERY_STATUS_FULL:    //充電完成
                         battext_text.setText(getText(R.string.blackbox_bat)+"MAX");
                         break;
                 }
                 }
          }
};
   

private final GnssStatus.Callback statusListener = new GnssStatus.Callback() 
	{  
		@Override
		public void onSatelliteStatusChanged(GnssStatus status)   
		{  
			// Shows 0 first and then replaces it with the satellite count from the status when one
			// is given.
			gpstext_text.setText(getText(R.string.blackbox_gps)+String.valueOf(" 0")); 
			if (status == null)   
			{  
				gpstext_text.setText(getText(R.string.blackbox_gps)+String.valueOf(" 0"));
			}  
			else
			{  
				int count = status.getSatelliteCount();  
				gpstext_text.setText(getText(R.string.blackbox_gps)+String.valueOf(" "+count));
			}  

		}  

	};   
	
	//啟動感應器
	private SensorManager mSensorManager;
	private float rotate1=0;
	@Override
	protected void onResume()
	{
		super.onResume();
		// The orientation listener is active only between onResume and onPause.
		mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
	
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		String applangusge="ENGLISH";
		if(String.valueOf(Locale.getDefault()).equals("zh_TW"))
			applangusge=mPerferences.getString("setting_language_language","TAIWAN");
		else
			applangusge=mPerferences.getString("setting_language_language","ENGLISH");
				
		// If the language preference changed since onCreate, the activity restarts itself so
		// onCreate applies the new locale.
		if (applangusge!=null && !applangusge.equals(lang))
		{
			Intent intent = new Intent(this, getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		mSensorManager.unregisterListener(mSensorEventListener);
		super.onPause();
	}
	
	//即時的感應器監測
	private final SensorEventListener mSensorEventListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			//電子羅盤
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			{
				// Azimuth plus 90 is negated to give the image angle. The check skips updates
				// within 1 degree of the current rotation: with rotate1 at -120 and azimuth 30,
				// x_data is 120 and the sum is 0, so nothing moves.
				float x_data = event.values[0]+90;
				if(!(Math.abs(x_data+rotate1)<1 || rotate1==-x_data)) {
					ewsn(-x_data);
				}
			}
		}				
	};

    /**
     * Animates the compass image around its centre from the last angle to rotate2 over 500 ms.
     * setFillAfter keeps the final angle, and rotate1 stores it as the start of the next turn.
     */
    public void ewsn(float rotate2){
    	ImageView iv = (ImageView) findViewById(R.id.ewsn);
    	iv.setImageResource(R.drawable.ewsn);	

    	// 動畫從rotate1到rotate2
		RotateAnimation am = new RotateAnimation(rotate1, rotate2,
		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
		0.5f);
		am.setDuration(500);
		am.setFillAfter(true);
		iv.setAnimation(am);
		am.startNow();
		rotate1 = rotate2;        
    }

	private Runnable sdsize=new Runnable()
	{
		@Override
		public void run() {
			// Once a second this refreshes free space and recording time. While recording with
			// less free space than recMB and at least one stored row, it deletes one old segment
			// and measures again.
			if(sdCardExit)
			{				
				checksdcardsize();
				
				// Elapsed time is split without zero padding: 125000 ms shows as "2:5".
				long rectimem= (System.currentTimeMillis() - startTime)/1000/60;
				long rectimes= (System.currentTimeMillis() - startTime)/1000%60;
				if(recint==1)
				{
					rectime_text.setText(getText(R.string.blackbox_recing)+"\n"+String.valueOf(rectimem)+":"+String.valueOf(rectimes)+"\n"
							+getText(R.string.blackbox_sdcarding)+"\n"+available[0]+available[1]);
					if(sdcardsizeing<(recMB*1024*1024) && blackboxsqlcount>=1)
					{
						deldate();
						checksdcardsize();			
					}
				}
				else
					rectime_text.setText(getText(R.string.blackbox_sdcarding)+"\n"+available[0]+available[1]);
			}
			
			// With no fix for more than 5 seconds, the shown speed drops to "0".
			if(System.currentTimeMillis()>timeb+5000)
			{
				ScaleAngle="0";
			}
			speedhr_text.setText(String.valueOf(ScaleAngle));
			tdis_text.setText(String.valueOf(format(distance)));
			time_text.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date(System.currentTimeMillis())));
			
			sdsizetest.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Scales bytes down by 1024 at most twice and returns {number, unit}. 5000000000 bytes become
	 * 4882812 KB and then 4768 MB, giving {"4,768","MB"} under a locale that uses comma grouping.
	 */
	private String[] fileSize(long size){   
	    String str="";   
	    if(size>=1024){   
	        str="KB";   
	        size/=1024;   
	        if(size>=1024){   
	            str="MB";   
	            size/=1024;   
	        }   
	    }   
	    DecimalFormat formatter = new DecimalFormat();   
	    formatter.setGroupingSize(3);   
	    
	    String [] result={formatter.format(size),str};
	    //格式化后的数据存放在result字符串数组中   
	      
	    return result;        
	}       
	
	/**
	 * Free bytes are available blocks times block size on the external storage root.
	 */
	public void checksdcardsize()
	{
		File path = Environment.getExternalStorageDirectory();
	    statFs = new StatFs(path.getPath());
	    blockSize = statFs.getBlockSize();
	    availableBlocks = statFs.getAvailableBlocks();
			    
	    sdcardsizeing=availableBlocks * blockSize;
	    available = fileSize(sdcardsizeing);
	}
	
	/**
	 * Does nothing while already recording or when free space is not above recMB; the low-space
	 * case only shows a toast.
	 */
	private void startrec(){
		if(recint==0){
			checksdcardsize();
			if(sdcardsizeing>(recMB*1024*1024))
			{
			 try {   
				myRecVideoFile = new File(myDataPath+"/"+startTime+".3gp");
		         mMediaRecorder01 = new MediaRecorder();
		         // MediaRecorder requires this order: sources, then output format, then size, rate
		         // and encoders, then output file and preview, then prepare and start.
		         mMediaRecorder01.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		         mMediaRecorder01.setAudioSource(MediaRecorder.AudioSource.MIC);
		         mMediaRecorder01.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		         mMediaRecorder01.setVideoSize(recsizex, recsizey);
		         mMediaRecorder01.setVideoFrameRate(recfps);
		         mMediaRecorder01.setVideoEncoder(reccode);
		         mMediaRecorder01.setAudioEncoder(recaudiocode);
		         mMediaRecorder01.setOutputFile(myRecVideoFile.getAbsolutePath());
		         mMediaRecorder01.setPreviewDisplay(mSurfaceHolder01.getSurface());
		         mMediaRecorder01.prepare();  
		         mMediaRecorder01.start();   // Recording is now started
		        Toast.makeText(blackbox.this, getText(R.string.startrec), Toast.LENGTH_SHORT).show();
		        
		        // recint is set only after start succeeds, so a failed start leaves it 0 and
		        // releases the recorder in the catch.
		        recint=1;
		        timea=System.currentTimeMillis();
		        if(gpsisopen==1)
		        {
		        	// Inserts the segment's row with startTime and the current speed, coordinates
		        	// and altitude as the first entries of each list.
		        	myblackboxsql.blackbox( startTime, System.currentTimeMillis()-startTime, String.valueOf(System.currentTimeMillis()-startTime),ScaleAngle,
		        			String.valueOf(gp2.getLatitudeE6()),String.valueOf(gp2.getLongitudeE6()),altitude);
		        }
		        else
		        	myblackboxsql.blackbox( startTime, System.currentTimeMillis()-startTime, String.valueOf(System.currentTimeMillis()-startTime),ScaleAngle,
		        			"0","0",altitude);
		        blackboxsqlcount+=1;
		         
		        }catch (IllegalStateException e) {
		          e.printStackTrace();
		          mMediaRecorder01.release();
		        } 
		        catch (IOException e) { 
		          e.printStackTrace();
		          mMediaRecorder01.release();
		        }
			}
			else
			{
				Toast.makeText(blackbox.this, getText(R.string.blackbox_sdcardnosize), Toast.LENGTH_SHORT).show();	
			}
		}
	}
	
	private void stoprec()
	{
		if(recint==1)
		{
			// The final sample goes in before stop so the row covers the whole segment.
			updatebase();
			mMediaRecorder01.stop();
			mMediaRecorder01.reset();
			mMediaRecorder01.release();
			recint=0;
			 Toast.makeText(blackbox.this, getText(R.string.stoprec), Toast.LENGTH_SHORT).show();
		}
	}

    public String format(double num) 
    {
    NumberFormat formatter = new DecimalFormat("##0.00");
    String s = formatter.format(num);
    return s;
   }
    public String format2(double num2) 
    {
    NumberFormat formatter = new DecimalFormat("##0");
    String s = formatter.format(num2);
    return s;
   }
    
    /**
     * Loads all rows. If more than one exists, it deletes the .3gp file named by the first row's
     * starttime and then that row. With one row or none, it only stops recording instead.
     */
    private void deldate()
    {
		myblackboxCursor = myblackboxsql.select("blackbox", new String[] {"_id","starttime"}, null, null, null, null, null,null); 
		blackboxsqlcount=myblackboxCursor.getCount();
		if (blackboxsqlcount>1)
		{
	      myblackboxCursor.moveToFirst();
	      
		  String delid= String.valueOf(myblackboxCursor.getInt(myblackboxCursor.getColumnIndex("_id")));
		  String delfilename= String.valueOf(myblackboxCursor.getLong(myblackboxCursor.getColumnIndex("starttime")));
		  myblackboxCursor.close();
		  File file=new File(myDataPath+"/"+delfilename+".3gp");
		  file.delete();
		  myblackboxsql.delete("blackbox",delid);
		}
		else if (blackboxsqlcount<=1){
			myblackboxCursor.close();
			stoprec();
		}
    }
    
 
    
    /**
     * Tapping the notification reopens this activity with FLAG_ACTIVITY_SINGLE_TOP.
     */
    private void setNotiType(int iconId, String text){
        Intent notifyIntent = new Intent(this, blackbox.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        
        myNoti = new Notification();
        myNoti.icon = iconId;
        myNoti.tickerText = text;
        myNoti.flags = myNoti.flags | Notification.FLAG_ONGOING_EVENT;
        myNoti.setLatestEventInfo(this, "★ Car ★", text, appIntent);
        myNotiManager.notify(0, myNoti);
    }
    
	/**
	 * Fills filename and paths for one folder. Away from rootPath, entries 0 and 1 go back to root
	 * and to the parent. Names with a dot are kept only if they contain ".mp3"; names without a
	 * dot are kept only if they are directories, shown in angle brackets. A missing or unreadable
	 * folder gives an empty listing.
	 */
	private void getFileDir(String filePath) {		
		filename = new ArrayList<String>();
		paths = new ArrayList<String>();
			
		File f = new File(filePath);
		files = f.listFiles();
		if (files == null) files = new File[0];	//資料夾不存在或不能讀
		
		if (!filePath.equals(rootPath)) {
			filename.add("回根目錄");
			paths.add(rootPath);
				
			filename.add("回上層");
			paths.add(f.getParent()); 
		}
		for (File file : files) {
			if (file.getName().lastIndexOf(".") != -1) { 
					if (file.getName().lastIndexOf(".mp3") != -1) {
					filename.add(file.getName());
					paths.add(file.getPath());
				}
			}
			else if (file.isDirectory()) {
				filename.add("<" + file.getName() + ">");
				paths.add(file.getPath());
			}
		}		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A file starts a playlist of every ".mp3" entry in the current folder, positioned at the
		// clicked one. A directory, including the two navigation entries, is opened and the list
		// refreshed.
		File file = new File(paths.get(position));
		if (file.canRead()) {
			if (!file.isDirectory()) {
				mp3listname = new ArrayList<String>();
				mp3listpaths = new ArrayList<String>();
				for (File mp3file : files) {
					if (mp3file.getName().lastIndexOf(".mp3") != -1) { 
							mp3listname.add(mp3file.getName());
							mp3listpaths.add(mp3file.getPath());
				}
				}
				mp3count=mp3listpaths.size();
				mp3nowcount=mp3listpaths.indexOf(file.getPath());
				mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
			} else {
				getFileDir(paths.get(position));
				adapter.notifyDataSetChanged();
			}
		} else {
			new AlertDialog.Builder(this).setTitle("Message").setMessage("權限不足!")
  			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
  				}
  	        }).show();
  	        
		}
	}
	
	public final class ViewHolder {
		public TextView mp3name;
	}
	
	/**
	 * Shows the filename entries. convertView is reused and holds its ViewHolder as the tag, so
	 * findViewById runs only when a row is first inflated.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mcontext = null;
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			mcontext = context;
			inflater = LayoutInflater.from(mcontext);
		}
		
		public int getCount() {
			return filename.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mp3list, null);
				holder = new ViewHolder();
				holder.mp3name = (TextView) convertView.findViewById(R.id.mp3name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				holder.mp3name.setText(filename.get(position) + " ");
			return convertView;
		}
	}
	
    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener(){
  	  @Override
  	  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  		  
  	  }
  	  @Override
  	  public void onStartTrackingTouch(SeekBar seekBar) {
  		  
  	  }
  	  @Override
  	  public void onStopTrackingTouch(SeekBar seekBar) {
  		// The seek bar's max is the track duration in ms (set in mp3play), so its progress maps
  		// directly to a seek position.
  		myPlayer1.seekTo(mp3seekbar.getProgress());            
  	  }   
  	};
  	
	private View.OnClickListener pauselis =new View.OnClickListener(){
		 public void onClick(View v){
				 // Toggles between pause and resume; the button image shows which action comes
				 // next.
				 if(myPlayer1!=null && !bIsReleased)
				 {
					 if (!bIsPaused)
					 {
						 if(myPlayer1.isPlaying())
						 {
					        myPlayer1.pause();
					        bIsPaused = true;
					        mPause.setImageResource(R.drawable.star);
						 }
				     }
					 else if(bIsPaused)
					 {
					     myPlayer1.start();
					     bIsPaused = false;
					     mPause.setImageResource(R.drawable.pause);
					 }
				 }
		 }
	};
		
	private View.OnClickListener nextlis =new View.OnClickListener(){
		public void onClick(View v){
				// Works only while a track is playing. It moves to the next track and wraps from
				// the last to index 0: with 3 tracks, index 2 goes to 0.
				if(myPlayer1.isPlaying()) 
				{					
					 if(mp3nowcount<(mp3count-1)) 
					 {
						 mp3nowcount+=1;
					     mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
					 }
					 else if(mp3nowcount==(mp3count-1)) 
					 {
					     mp3nowcount=0;
					     mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
					 }
				}
		}
	};
	  
	private View.OnClickListener beforelis =new View.OnClickListener(){
		 public void onClick(View v){
				 // Works only while playing. It moves back one track and wraps from index 0 to
				 // mp3count-1.
				 if(myPlayer1.isPlaying()) 
				 {
					 if(mp3nowcount<mp3count && mp3nowcount>0) 
					 {
					     mp3nowcount-=1;
					     mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
					 }
					 else if(mp3nowcount==0) 
					 {
					     mp3nowcount=mp3count-1;
					     mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
					 }
				}
		 }
	};

	private View.OnClickListener stoplis =new View.OnClickListener(){
		 public void onClick(View v){
			// Stops playback and steps the index back one, wrapping at 0. Once stopped, next and
			// previous do nothing because they require isPlaying.
			if(myPlayer1.isPlaying()) {
				myPlayer1.stop();
				if(mp3nowcount<mp3count && mp3nowcount>0) {
				     mp3nowcount-=1;
				 } else if(mp3nowcount==0) {
				     mp3nowcount=mp3count-1;
				}
			mPause.setImageResource(R.drawable.star);
			}
	   }
	 };
		
	private MediaPlayer.OnCompletionListener overplayLis =new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
	        // When a track ends, playback advances with the same wrap as the next button, so the
	        // playlist loops.
	        if(mp3nowcount<(mp3count-1)) {
	            mp3nowcount+=1;
	            mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
	        } else if(mp3nowcount==(mp3count-1)) {
	            mp3nowcount=0;
	            mp3play(mp3listname.get(mp3nowcount),mp3listpaths.get(mp3nowcount));
	        }
	      }
	};	
	
	/**
	 * Updates the seek bar and the "m:s / m:s" text once a second without zero padding; 65000 ms
	 * shows as "1:5".
	 */
	private Runnable mp3showinfo=new Runnable(){
		@Override
		public void run() 
		{
			mp3seekbar.setProgress(myPlayer1.getCurrentPosition());
			int mp3secm=myPlayer1.getCurrentPosition()/1000/60;
			int mp3secs=myPlayer1.getCurrentPosition()/1000%60;
			int mp3sectm=myPlayer1.getDuration()/1000/60;
			int mp3sects=myPlayer1.getDuration()/1000%60;			
			mp3timetext.setText(mp3secm+":"+mp3secs+" / "+mp3sectm+":"+mp3sects);
			handlermp3showinfo.postDelayed(this,1000);
		}
	};
	   
	public void mp3play(String mp3name,String mp3path)
	{
		mPause.setImageResource(R.drawable.pause);
         try {
			// MediaPlayer needs reset before a new data source, and prepare before start.
			myPlayer1.reset();
			myPlayer1.setDataSource(mp3path);
			myPlayer1.prepare();
			myPlayer1.start();
			mp3seekbar.setMax(myPlayer1.getDuration());   
			
			// The title shown is the text before ".mp3" in the playlist name at mp3nowcount.
			String[] ssmp3name=mp3listname.get(mp3nowcount).split("\\.mp3");
			
			mp3nametext.setText(ssmp3name[0]);
			
			handlermp3showinfo.removeCallbacks(mp3showinfo);
			// Restarts the progress loop so only one copy runs for the new track.
			handlermp3showinfo.postDelayed(mp3showinfo,500);			
		} catch (IllegalStateException e) {
			// On failure the exception text appears in place of the track name.
			mp3nametext.setText(e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			mp3nametext.setText(e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{	
			// Stopping first closes the current segment and writes its last sample. The
			// notification is then cancelled and the process ends.
			stoprec();
			myNotiManager.cancel(0);
			
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onConfigurationChanged(Configuration newconfig)
	{
		super.onConfigurationChanged(newconfig);  
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			int orientation = this.getResources().getConfiguration().orientation;
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Stops recording and detaches every loop, receiver, GPS callback and the player, so none
		// runs after the activity is gone.
		stoprec();
		handler.removeCallbacks(recordLoop);
		sdsizetest.removeCallbacks(sdsize);
		handlermp3showinfo.removeCallbacks(mp3showinfo);
		unregisterReceiver(mBatInfoReceiver);
		mLocationManager.removeUpdates(mLocationListener);
		mLocationManager.unregisterGnssStatusCallback(statusListener);
		myPlayer1.release();
		super.onDestroy();
	}	
}

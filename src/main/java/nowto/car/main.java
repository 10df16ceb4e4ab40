/*
 * Times a car's acceleration from GPS fixes: 0 to 100 km/h, elapsed time over 400 m of travelled
 * distance, and top speed, with a needle gauge and a horsepower estimate. Each location fix
 * updates shared fields (speed, summed distance, checkpoint strings, completion flags). A Handler
 * runnable re-posted every 10 ms reads those fields to advance the clock, redraw the displays and
 * reset unfinished runs when the car stands still or fixes stop coming. Checkpoints at every 10
 * km/h and every 50 m build up as comma-separated strings that go to the speedsql helper when a
 * run completes. While moving with the SD card mounted, it records camera video named after the
 * run's start time, and deletes that file if the run is reset before 0-100 completes.
 */
package nowto.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * All run state lives in fields shared by the location listener, the timer runnable and the
 * restart methods, so any new measurement must be cleared in the matching restart method too.
 */
public class main extends Activity{
	//Widget
	private TextView carspeed_text,speed0100_text,speed0400_text,speedhp_text,speedmax_text,altitudetext_text,battext2_text;
	private Button restart;
	private ImageView mImageViewgps,mImageViewbat;
	//LocationManager
	private LocationManager mLocationManager;
	//計時器
	private double speed0100a=0,speedhp=0,speedmaxa=0;
	/**
	 * Next checkpoint threshold not yet recorded: sectype0100 steps 10..110 km/h and distype0400
	 * steps 50..450 m; the restart methods set them back to 10 and 50.
	 */
	private int distype0400,sectype0100;
	/**
	 * ScaleAngle is the latest fix speed in km/h, ScaleAngle3 is the smoothed value the gauge
	 * shows, and sec is seconds since startTime.
	 */
	private float ScaleAngle=0,ScaleAngle3=0,sec,speed0400a=0;
	/**
	 * Completion flags: 0 while a run is open, above 0 once finished, which freezes its time and
	 * stops its checkpoints.
	 */
	private int speed0100int=0,speed0400int=0;
	/**
	 * 0 means no top-speed row exists yet for this run, so the next new maximum inserts one before
	 * updating it.
	 */
	private float speedmaxint=0;
	private boolean sdCardExit;
	private Handler handler = new Handler();
	private float rotate1=0,rotate2=0;
	/**
	 * timeb is when the last fix arrived, used for the 5 second staleness test; time0100sec and
	 * time0400sec mark the previous checkpoint so each entry stores its own interval.
	 */
	private long timeb=System.currentTimeMillis(),time0100sec,time0400sec;
	//Provider;
	private String mLocationPrivider = "";
	private Location mLocation;
	//GeoPoint;
	private GeoPoint gp1=new GeoPoint(0,0),gp2=new GeoPoint(0,0);
	//SQL
	private speedsql myspeedsql;
	//時間日期
	private Long startTime=System.currentTimeMillis();
	/**
	 * Checkpoint lists: a reset seeds them with time 0 and the current position, then each crossed
	 * threshold appends one comma-separated value.
	 */
	private String time0100="",lat0100="",lon0100="",alt0100="";
	private String time0400="",speed0400="",lat0400="",lon0400="",alt0400="";
	private String latmax="",lonmax="",altmax="";
	//Preferences
	private int gpsup,gpsm;
	private String altitude="0",recdir;
	/**
	 * Metres travelled, summed over consecutive fixes since the last reset.
	 */
	private double distance=0;
	//rec
	private int recfps,recsizex,recsizey,reccode,recaudiocode,recint=0;
	//rec路徑
	private File myRecVideoFile;
	private File SDCardpath;
	private File myDataPath;
	//rec
	private SurfaceView mSurfaceView01;
	private SurfaceHolder mSurfaceHolder01;
	private MediaRecorder mMediaRecorder01;
	//重量
	private float carweight,otherweight;
	//gps狀態
	private int gpsisstart=0;
	//電池
	private int batlevel;
	private int batscale;
	//mp3
	private MediaPlayer mpok;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// The locale is applied before setContentView so the inflated layout picks up the chosen
		// language's strings.
		super.onCreate(savedInstanceState);
		//設置螢幕不自動進入休眠狀態
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		//語言
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge=null;
		String phonelanguage = String.valueOf(Locale.getDefault());
		// The device locale only picks the default; a stored language preference wins.
		if(phonelanguage.equals("zh_TW"))
			applangusge= mPerferences.getString("setting_language_language", "TAIWAN");
		else
			applangusge= mPerferences.getString("setting_language_language", "ENGLISH");
		
		Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();
		if(applangusge.equals("TAIWAN")){
	        langconf.locale = Locale.TRADITIONAL_CHINESE;   
		}else{
	        langconf.locale = Locale.ENGLISH;
		}
       DisplayMetrics langdm = langres.getDisplayMetrics();    
       langres.updateConfiguration(langconf, langdm); 
       setContentView(R.layout.main);
       //
        handler.removeCallbacks(updateTimer);
        // With delay 0 the runnable still runs only after onCreate returns, so the views assigned
        // below exist by its first tick.
        handler.postDelayed(updateTimer, 0);// 開始Timer
        
        mpok = new MediaPlayer(); 

        registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        //SQL
        myspeedsql=new speedsql(this);

        //Preferences
        gpsup=Integer.parseInt(mPerferences.getString("setting_GPS_up", "500"));
        gpsm=Integer.parseInt(mPerferences.getString("setting_GPS_m", "5"));
        carweight=Integer.parseInt(mPerferences.getString("setting_weight_car", "0"));
        otherweight=Integer.parseInt(mPerferences.getString("setting_weight_other", "0"));
        recsizex=Integer.parseInt(mPerferences.getString("setting_rec_sizex", "640"));
        recsizey=Integer.parseInt(mPerferences.getString("setting_rec_sizey", "480"));
        recfps=Integer.parseInt(mPerferences.getString("setting_rec_fps", "30"));
        reccode=Integer.parseInt(mPerferences.getString("setting_rec_code", "1"));
        recaudiocode=Integer.parseInt(mPerferences.getString("setting_rec_audiocode", "1"));
		recdir=mPerferences.getString("setting_rec_dir", "nowtocar");
        //Widget
        carspeed_text = (TextView) findViewById(R.id.carspeed);
        speed0100_text = (TextView) findViewById(R.id.speed0100);
        speed0400_text = (TextView) findViewById(R.id.speed0400);
        speedhp_text = (TextView) findViewById(R.id.speedhp);
        speedmax_text = (TextView) findViewById(R.id.speedmax);
        altitudetext_text = (TextView) findViewById(R.id.altitude);
        mImageViewgps=(ImageView) findViewById(R.id.myImageView2);
        mImageViewbat=(ImageView) findViewById(R.id.myImageView3);
        battext2_text=(TextView) findViewById(R.id.battext2);
        mSurfaceView01 = (SurfaceView) findViewById(R.id.rcam);
		mImageViewgps.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gps10));

        //rec路徑建立
  	  	mSurfaceHolder01 = mSurfaceView01.getHolder();
        mSurfaceHolder01.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	// Recording is enabled only when external storage is mounted; the clips go in
    	// <recdir>/test.
    	sdCardExit = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判斷sd卡是否存在
  	    if(sdCardExit==false){
  	    	Toast.makeText(main.this, getText(R.string.nosdcard), Toast.LENGTH_SHORT).show();
  	    }
		if(sdCardExit){
			SDCardpath = Environment.getExternalStorageDirectory();
			myDataPath = new File(SDCardpath.getAbsolutePath() + "/"+recdir+"/test");//設定路徑
			if(!myDataPath.exists()){
				myDataPath.mkdirs();
			}
		}
        //LocationManager
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);//設置LocationManager
        // Both branches register the same listener; the last known fix, when present, seeds gp1
        // and gp2 so the first segment measures zero.
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))//判斷有無GPS啟用
        {
           	getLocationPrivider();//讀取GPS提供者
			if(mLocation!=null)
			{
				//取得GPS經緯度座標
				gp1 = getGeoByLocation(mLocation); 
				gp2=gp1;
				//註冊GPS研聽
				mLocationManager.requestLocationUpdates(mLocationPrivider, gpsup, gpsm, mLocationListener);
				mLocationManager.registerGnssStatusCallback(statusListener);
			}
			else{
        	mLocationManager.requestLocationUpdates(mLocationPrivider, gpsup,gpsm,mLocationListener);
        	mLocationManager.registerGnssStatusCallback(statusListener);
			}
        }
        else
        {
			// Without GPS the app cannot measure, so OK opens the system Settings and ends the
			// process.
			new  AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getResources().getString(R.string.str_gpsmessageopen))
			.setNegativeButton("OK", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings","com.android.settings.Settings");
						main.this.startActivity(intent);

						Process.killProcess(Process.myPid());
				    	main.this.finish();
				    	}	
			}).show();
        }
        
        //mp3 
        mpok.setOnCompletionListener(new OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer arg0) {
            	try {
            		mpok.release();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }); 
        mpok.setOnErrorListener(new OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer arg0,int arg1,int arg2) {
            	try {
            		mpok.release();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                return false;
            }
        });      
        restart=(Button) findViewById(R.id.restart);
        restart.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// Manual reset clears all three measurements, including completed ones.
			restartall();
		}	});

	}
	//測量電池
	public void showbat(int batnum){
		// Maps a percentage to one of ten icons in 10% bands, e.g. 47 gives battery04; 90 to 100
		// share battery09, and values outside 0..100 leave the icon unchanged.
		if(batnum>=0&&batnum<10)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery00));
		if(batnum>=10&&batnum<20)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery01));
		if(batnum>=20&&batnum<30)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery02));
		if(batnum>=30&&batnum<40)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery03));
		if(batnum>=40&&batnum<50)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery04));
		if(batnum>=50&&batnum<60)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery05));
		if(batnum>=60&&batnum<70)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery06));
		if(batnum>=70&&batnum<80)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery07));
		if(batnum>=80&&batnum<90)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery08));
		if(batnum>=90&&batnum<=100)
			mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery09));
	}
	//GPS
	private GeoPoint getGeoByLocation(Location location) 
	{
		// Returns null for a null location or a failure; otherwise degrees become integer
		// microdegrees, e.g. 25.0330 becomes 25033000.
		GeoPoint gp = null;
		try 
		{
			if (location != null) 
			{
				double geoLatitude = location.getLatitude()*1E6;
				double geoLongitude = location.getLongitude()*1E6;
				gp = new GeoPoint((int) geoLatitude, 
					(int) geoLongitude);
				}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return gp;
	}
	public void getLocationPrivider()
	{
		//取得提供者策略物件
		Criteria mCriteria01 = new Criteria();
		mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);
		mCriteria01.setAltitudeRequired(true);
		mCriteria01.setBearingRequired(false);
		mCriteria01.setCostAllowed(true);
		mCriteria01.setSpeedRequired(true);
		mCriteria01.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true, only a currently enabled provider is picked; mLocation stays null
		// when that provider has no earlier fix.
		mLocationPrivider = mLocationManager.getBestProvider(mCriteria01, true);
		//取得上一次知道的位置資訊
		mLocation = mLocationManager.getLastKnownLocation(mLocationPrivider);
	}
	/**
	 * Spherical law of cosines on a 6371 km sphere, returned in metres; e.g. 0.001° of latitude is
	 * 0.0000174533 rad × 6371 km, about 111 m.
	 */
	public double GetDistance(GeoPoint gp1, GeoPoint gp2)
	{
		//將角度轉換為弧度
		double dLatitude1 = ConvertDegreeToRadians(gp1.getLatitudeE6() / 1E6);
		double dLatitude2 = ConvertDegreeToRadians(gp2.getLatitudeE6() / 1E6);
		double dLongitude1 = ConvertDegreeToRadians(gp1.getLongitudeE6() / 1E6);
		double dLongitude2 = ConvertDegreeToRadians(gp2.getLongitudeE6() / 1E6);
		//地球半徑(單位:公里)
		double R = 6371;
		double distance = Math.acos(
		Math.sin(dLatitude1) * Math.sin(dLatitude2) +
		Math.cos(dLatitude1) * Math.cos(dLatitude2) *
		Math.cos(dLongitude2 - dLongitude1)) * R;
		//同一點時捨入誤差會讓 acos 的參數略大於 1
		if (Double.isNaN(distance)) distance = 0;
		//將單位由公里轉換為公尺
		return (distance * 1000);
	}
	private double ConvertDegreeToRadians(double degrees)
	{
		return (Math.PI / 180) * degrees;
	}
	//監聽GPS衛星狀態
	private final GnssStatus.Callback statusListener = new GnssStatus.Callback()
	{
		public void onSatelliteStatusChanged(GnssStatus mGpsStatus) 
		{
			// The zero-satellite icon is shown first and then replaced once a count is known.
			mImageViewgps.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gps00));
			if(mGpsStatus==null){
				mImageViewgps.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gps00));
        	}else
			{
				//使用count計算搜尋到的衛星數目
				int count = mGpsStatus.getSatelliteCount();
				if(count>10)count=10;
				// The icon is picked by offset from R.drawable.gps00, so gps00..gps10 must have
				// consecutive resource ids; counts above 10 share gps10.
				mImageViewgps.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gps00+count));
			}
		}
	};
	//電池Receiver
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){

    @Override
    public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        batlevel = intent.getIntExtra("level", 0); //目前電量
                        batscale = intent.getIntExtra("scale", 100); //最大電量
                        int status = intent.getIntExtra("status", 0);
						// Integer percent, e.g. level 45 with scale 50 gives 90.
						int batnum=(batlevel*100)/batscale;
                        // Charging and full show the battery10 icon; discharging and not-charging
                        // show the banded icon; unknown changes the text only.
                        switch(status){
                        case BatteryManager.BATTERY_STATUS_CHARGING://充電狀態
						battext2_text.setText(getText(R.string.main_batteryc)+"\n"+String.valueOf(batnum)+"%");
						mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery10));
                                break ;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING://沒充電狀態：
						battext2_text.setText(getText(R.string.main_batteryd)+String.valueOf(batnum)+"%");
						showbat(batnum);
							break ;
                        case BatteryManager.BATTERY_STATUS_FULL://充飽狀態
						battext2_text.setText("");
						mImageViewbat.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.battery10));
						break ;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING://不能充電
						battext2_text.setText("");
						showbat(batnum);		
						break ;
						case BatteryManager.BATTERY_STATUS_UNKNOWN://未知錯誤
						battext2_text.setText(getText(R.string.main_batteryu));
							break ;
                        default:
                                break ;
                        }
                        
                }
        	}
	};
	//GPSLocationListener
	public final LocationListener mLocationListener = new LocationListener()
	{
        public void onLocationChanged(Location location)
     	{
        	// Each new fix becomes gp2 and the segment from the previous fix gp1 is added to
        	// distance; gp1 moves up to gp2 further down.
        	switch (gpsisstart) {
			case 0:
				gp1 = getGeoByLocation(location);
				gp2=gp1;
				gp2 = getGeoByLocation(location);
				altitude=format(location.getAltitude());
				timeb=System.currentTimeMillis();
				distance+=GetDistance(gp1, gp2);
				gpsisstart=1;
				break;
			default:
				gp2 = getGeoByLocation(location);
				altitude=format(location.getAltitude());
				timeb=System.currentTimeMillis();
				distance+=GetDistance(gp1, gp2);
				break;
			}
			// m/s to km/h is ×3.6, e.g. 27.78 m/s is 100.0; anything under 1 km/h becomes 0, which
			// the timer reads as standing still.
			ScaleAngle=(location.getSpeed()*60*60)/1000;
			if(ScaleAngle<1)ScaleAngle=0;
			if(ScaleAngle>=1){
				// At most one band fires per fix. Example: sectype0100 is 10 and speed jumps to
				// 34, so band 30 matches; sql0100(30) writes zero-time entries for 10 and 20, then
				// records 30, and sectype0100 becomes 40.
				if(speed0100int==0&&ScaleAngle>=10&&ScaleAngle<=19&&sectype0100<=10){
					sql0100(10);
					sectype0100=20;
				}else if(speed0100int==0&&ScaleAngle>=20&&ScaleAngle<=29&&sectype0100<=20){
					sql0100(20);
					sectype0100=30;
				}else if(speed0100int==0&&ScaleAngle>=30&&ScaleAngle<=39&&sectype0100<=30){
					sql0100(30);
					sectype0100=40;
				}else if(speed0100int==0&&ScaleAngle>=40&&ScaleAngle<=49&&sectype0100<=40){
					sql0100(40);
					sectype0100=50;
				}else if(speed0100int==0&&ScaleAngle>=50&&ScaleAngle<=59&&sectype0100<=50){
					sql0100(50);
					sectype0100=60;
				}else if(speed0100int==0&&ScaleAngle>=60&&ScaleAngle<=69&&sectype0100<=60){
					sql0100(60);
					sectype0100=70;
				}else if(speed0100int==0&&ScaleAngle>=70&&ScaleAngle<=79&&sectype0100<=70){
					sql0100(70);
					sectype0100=80;
				}else if(speed0100int==0&&ScaleAngle>=80&&ScaleAngle<=89&&sectype0100<=80){
					sql0100(80);
					sectype0100=90;
				}else if(speed0100int==0&&ScaleAngle>=90&&ScaleAngle<=99&&sectype0100<=90){
					sql0100(90);
					sectype0100=100;
				}else if(speed0100int==0&&ScaleAngle>=100&&sectype0100<=100){
					sql0100(100);
					sectype0100=110;
				}
				// Same ladder by distance in 50 m bands, using distype0400 as the next threshold.
				if(speed0400int==0&&distance>=50&&distance<=99&&distype0400<=50){
					sql0400(50);
					distype0400=100;
				}else if(speed0400int==0&&distance>=100&&distance<=149&&distype0400<=100){
					sql0400(100);
					distype0400=150;
				}else if(speed0400int==0&&distance>=150&&distance<=199&&distype0400<=150){
					sql0400(150);
					distype0400=200;
				}else if(speed0400int==0&&distance>=200&&distance<=249&&distype0400<=200){
					sql0400(200);
					distype0400=250;
				}else if(speed0400int==0&&distance>=250&&distance<=299&&distype0400<=250){
					sql0400(250);
					distype0400=300;
				}else if(speed0400int==0&&distance>=300&&distance<=349&&distype0400<=300){
					sql0400(300);
					distype0400=350;
				}else if(speed0400int==0&&distance>=350&&distance<=399&&distype0400<=350){
					sql0400(350);
					distype0400=400;
				}else if(speed0400int==0&&distance>=400&&distype0400<=400){
					sql0400(400);
					distype0400=450;
				}				
				// Recording starts on the first fix at 1 km/h or more; recint 2 keeps it from
				// restarting after a finished 0-100.
				if(sdCardExit&&recint==0){
					startrec();
					Toast.makeText(main.this, getText(R.string.startrec), Toast.LENGTH_SHORT).show();
				}
			}		
			gp1 = gp2;
			// 0-100 done: the time freezes, the text turns red, the result is saved and a sound
			// plays.
			if(ScaleAngle>=100&&speed0100int==0)
			{
				speed0100a = sec;
				speed0100int=speed0100int+1;
				speed0100_text.setTextColor(Color.RED);
				if(recint==1){
					// The recorder is stopped on a separate thread; that thread sets recint to 2,
					// so the file is kept rather than deleted by a later reset.
					stoprec stoprecThread=new stoprec(); 
					stoprecThread.start();
					Toast.makeText(main.this, getText(R.string.stoprec), Toast.LENGTH_SHORT).show();
				}
				//SQL
				myspeedsql.speed0100(startTime,speed0100a,time0100,lat0100,lon0100,alt0100);
				mpok = MediaPlayer.create( main.this, R.raw.speed100); 
				try {
                    if(mpok!= null){  
                    	mpok.stop();  
                    }  
                    mpok.prepare();
    				mpok.start();
            } catch(Exception e) {
                    e.printStackTrace();  
            }   
			}
			// 400 m done: the elapsed time feeds the horsepower estimate, which is saved with the
			// checkpoints.
			if(distance>=400&&speed0400int==0)
			{
				speed0400a = sec;
				speed0400int=speed0400int+1;
				speed0400_text.setTextColor(Color.RED);
				speedhp=speedhps(speed0400a);
				//SQL
				myspeedsql.speed0400(startTime,speed0400a,time0400,speed0400,format(speedhp),lat0400,lon0400,alt0400);
				mpok = MediaPlayer.create( main.this, R.raw.speed400); 
				try {
                    if(mpok!= null){  
                    	mpok.stop();  
                    }  
                    mpok.prepare();
    				mpok.start();
            } catch(Exception e) {
                    e.printStackTrace();  
            }                  
			}
			// The first new maximum in a run inserts the row and then updates it; later maxima
			// only update it with the current position and altitude.
			if(ScaleAngle>speedmaxa&&speedmaxint==0){
				speedmaxa=ScaleAngle;

				//SQL
				myspeedsql.speedmax(startTime,distance,latmax,lonmax,altmax);
				myspeedsql.speedmaxupdate(startTime,System.currentTimeMillis(),ScaleAngle, distance, String.valueOf(gp2.getLatitudeE6()), String.valueOf(gp2.getLongitudeE6()), altitude);
				speedmaxint=1;
				}else if(ScaleAngle>speedmaxa&&speedmaxint==1){
				speedmaxa=ScaleAngle;
				
				//SQL
				myspeedsql.speedmaxupdate(startTime,System.currentTimeMillis(),ScaleAngle, distance, String.valueOf(gp2.getLatitudeE6()), String.valueOf(gp2.getLongitudeE6()), altitude);
				}
			speedmax_text.setText(format(speedmaxa));
			altitudetext_text.setText(String.valueOf(altitude));
	    }
       // Losing the provider opens Settings and ends the process, as when GPS is off at start.
       public void onProviderDisabled(String provider)
       {
       	Intent intent = new Intent();
			intent.setClassName("com.android.settings","com.android.settings.Settings");
			main.this.startActivity(intent);
		
			Process.killProcess(Process.myPid());
		    	main.this.finish();
       }
       public void onProviderEnabled(String provider)
       {
    	   
       }
       public void onStatusChanged(String provider, int status,Bundle extras){}
    };

    private Runnable updateTimer = new Runnable() 
    {
		public void run() 
		{
			// The car counts as idle when speed is under 1 km/h or no fix arrived for over 5 s.
			// Idle resets only the measurements not yet done, e.g. with only 0-100 finished,
			// restart0400 and restartmax run and the 0-100 result stays. While all are open,
			// restartall runs every tick, so startTime keeps moving and sec counts from the moment
			// the car starts. When all three are done, no branch resets.
			if((ScaleAngle<1&&speed0400int==0&&speedmaxint==0&&speed0100int==0)||(System.currentTimeMillis()>timeb+5000&&speed0400int==0&&speedmaxint==0&&speed0100int==0))restartall();
			else if((ScaleAngle<1&&speed0400int==0&&speedmaxint>0&&speed0100int==0)||(System.currentTimeMillis()>timeb+5000&&speed0400int==0&&speedmaxint>0&&speed0100int==0)){
			restart0100();restart0400();
			}else if((ScaleAngle<1&&speed0400int>0&&speedmaxint==0&&speed0100int==0)||(System.currentTimeMillis()>timeb+5000&&speed0400int>0&&speedmaxint==0&&speed0100int==0)){
			restart0100();restartmax();}
			 else if((ScaleAngle<1&&speed0400int==0&&speedmaxint==0&&speed0100int>0)||(System.currentTimeMillis()>timeb+5000&&speed0400int==0&&speedmaxint==0&&speed0100int>0)){
			restart0400();restartmax();}
			 else if((ScaleAngle<1&&speed0400int>0&&speedmaxint>0&&speed0100int==0)||(System.currentTimeMillis()>timeb+5000&&speed0400int>0&&speedmaxint>0&&speed0100int==0)){
			restart0100();}
			 else if((ScaleAngle<1&&speed0400int==0&&speedmaxint>0&&speed0100int>0)||(System.currentTimeMillis()>timeb+5000&&speed0400int==0&&speedmaxint>0&&speed0100int>0)){
			restart0400();}
			 else if((ScaleAngle<1&&speed0400int>0&&speedmaxint==0&&speed0100int>0)||(System.currentTimeMillis()>timeb+5000&&speed0400int>0&&speedmaxint==0&&speed0100int>0)){
			restartmax();}
			 else if(ScaleAngle>=1)
			{
				//計時器
		        float spentTime = System.currentTimeMillis() - startTime;
		        sec=spentTime/1000;
			}
			// The gauge rises at most 2 km/h and falls at most 4 km/h per tick, e.g. 0 to 50 takes
			// 25 ticks.
			if(ScaleAngle-ScaleAngle3>2)ScaleAngle3=ScaleAngle3+2;
			else if(ScaleAngle-ScaleAngle3<-4)ScaleAngle3=ScaleAngle3-4;
			else ScaleAngle3=ScaleAngle;
			Secspeed(ScaleAngle3);
			// Open runs show the live clock; finished runs keep their frozen time.
			if(ScaleAngle<100&&speed0100int==0)speed0100a=sec;
			speed0100_text.setText(format(speed0100a));
			if(distance<400&&speed0400int==0)speed0400a=sec;
			speedhp_text.setText(format(speedhp));
			speed0400_text.setText(format(speed0400a));
			// Re-posted every 10 ms until onDestroy removes it.
			handler.postDelayed(this, 10);// 設置Timer更新頻率 單位：milliseconds 
		}
    };
    /**
     * Weight in kg becomes pounds, then hp = lb / (ET/5.825)^3. Example: 1500 kg is 3306.9 lb, and
     * 14 s gives 2.4034 cubed ≈ 13.883, about 238 hp. Zero weights give 0.
     */
    public double speedhps(double et){
    	double totalweight=otherweight+carweight;
    	double sp=2.20462262*totalweight;
    	double hp1=(et/5.825);
    	double hp2=hp1*hp1*hp1;
    	double hp=sp/hp2;
    	return hp;
    }
    public void Secspeed(float ScaleAngle2) {
    	// Piecewise speed to needle degrees: 1.5° per km/h up to 60 (90°), 1.55° up to 100 (152°),
    	// 0.6° up to 440 (356°), then 355.
    	if (ScaleAngle2 <= 60)
    		rotate1 = (float) (ScaleAngle2 * 1.5);
    	else if (ScaleAngle2 <= 100) {
    		rotate1 = (float) ((ScaleAngle2 - 60) * 1.55 + 90);
		} else if (ScaleAngle2 <= 440) {
			rotate1 = (float) ((ScaleAngle2 - 100) * 0.6 + 152);
		} else if (ScaleAngle2 > 440) {
			rotate1 = 355;
		}
    	
		ImageView iv = (ImageView) findViewById(R.id.myImageView1);
		iv.setImageResource(R.drawable.speeda);
			// The needle rotates from the previous angle to the new one; fillAfter keeps it at the
			// end angle, and rotate2 stores that angle for the next call.
			Animation am = new RotateAnimation(rotate2, rotate1);
			am.setDuration(800);
			am.setFillAfter(true);
			iv.setAnimation(am);
			am.startNow();
		rotate2 = rotate1;
		// Shows whole km/h of the smoothed speed, not the raw fix.
		carspeed_text.setText(format2(ScaleAngle3));
	}	
    
    //開始錄影
    private void startrec(){   		 
		  try{	
			  // Set before setup so a failed prepare or start can put it back to 0 and the next
			  // fix tries again. The file name uses startTime, matching the path the restart
			  // methods delete.
			  recint=1;
			  myRecVideoFile = new File(myDataPath +"/"+startTime+ ".3gp");
		        mMediaRecorder01 = new MediaRecorder();
				// MediaRecorder needs sources set before the output format, and the format before
				// size, frame rate and encoders.
				mMediaRecorder01.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				mMediaRecorder01.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder01.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mMediaRecorder01.setVideoSize(recsizex,recsizey);//設置解析度
				mMediaRecorder01.setVideoFrameRate(recfps);
				mMediaRecorder01.setVideoEncoder(reccode);
				mMediaRecorder01.setAudioEncoder(recaudiocode);
				mMediaRecorder01.setOutputFile(myRecVideoFile.getAbsolutePath());
				mMediaRecorder01.setPreviewDisplay(mSurfaceHolder01.getSurface());

				mMediaRecorder01.prepare();
				mMediaRecorder01.start();
				} catch (IllegalStateException e) { 
				e.printStackTrace(); 
				mMediaRecorder01.release();
				recint=0;
				} catch (IOException e) { 
				e.printStackTrace(); 
				mMediaRecorder01.release();
				recint=0;
				}
    }
    private void sql0100(int type0100){
    	// Fills thresholds jumped over in one fix with time 0 at the current position; when
    	// type0100 equals sectype0100, nothing is filled.
    	if(type0100>=sectype0100+10){
    		int skipped=(type0100-sectype0100)/10;
    		for(int i=0;i<skipped;i++){
    		time0100+=","+"0";
    		lat0100+=","+String.valueOf(gp2.getLatitudeE6());
			lon0100+=","+String.valueOf(gp2.getLongitudeE6());
			alt0100+=","+String.valueOf(altitude);
			sectype0100=sectype0100+10;
    		}
    	}
    	// Time entries are ms since the previous checkpoint, not since the run started.
    	time0100+=","+String.valueOf(System.currentTimeMillis()-time0100sec);
    	lat0100+=","+String.valueOf(gp2.getLatitudeE6());
		lon0100+=","+String.valueOf(gp2.getLongitudeE6());
		alt0100+=","+String.valueOf(altitude);				
		time0100sec=System.currentTimeMillis();
    }
    private void sql0400(int type0400){
    	if(type0400>=distype0400+10){
    		// Example: distype0400 is 50 and the fix first matches 150, so 2 zero-time entries
    		// cover 50 and 100 and distype0400 reaches 150 before 150 itself is recorded.
    		int skipped=(type0400-distype0400)/50;
    		for(int i=0;i<skipped;i++){
    		time0400+=","+"0";
    		speed0400+=","+String.valueOf(ScaleAngle);
			lat0400+=","+String.valueOf(gp2.getLatitudeE6());
			lon0400+=","+String.valueOf(gp2.getLongitudeE6());
			alt0400+=","+String.valueOf(altitude);
			distype0400=distype0400+50;
    		}
    	}
    	time0400+=","+String.valueOf(System.currentTimeMillis()-time0400sec);
    	speed0400+=","+String.valueOf(ScaleAngle);
		lat0400+=","+String.valueOf(gp2.getLatitudeE6());
		lon0400+=","+String.valueOf(gp2.getLongitudeE6());
		alt0400+=","+String.valueOf(altitude);
		time0400sec=System.currentTimeMillis();		
    }
    private void restartall()//取消和重製
	{
		//停止錄影與存檔
		if(recint==1){
		    mMediaRecorder01.stop();
		    mMediaRecorder01.reset();
		    mMediaRecorder01.release();
			Toast.makeText(this, getText(R.string.cancelrec), Toast.LENGTH_SHORT).show();
			File del =new File(myDataPath +"/"+startTime+ ".3gp");	   
			del.delete();//刪除檔案
		}
		//0-100 完成後 stoprec 設為 2, 重新開始時歸零才會再錄影
		recint=0;
		// All three measurements are cleared and their checkpoint lists re-seeded at the current
		// position.
		speed0100int=0;
		speed0100a=0;
		speed0100_text.setTextColor(Color.WHITE);
		speed0400int=0;
		speed0400a=0;
		speed0400_text.setTextColor(Color.WHITE);
		speedmaxint=0;
		speedmaxa=0;		
		sec=0;
		ScaleAngle=0;
		distance=0;
		speedhp=0;
		startTime=System.currentTimeMillis();
		//SQL time0100
		time0100=String.valueOf(0);
		time0100sec=startTime;
		lat0100=String.valueOf(gp2.getLatitudeE6());
		lon0100=String.valueOf(gp2.getLongitudeE6());
		alt0100=String.valueOf(altitude);
		sectype0100=10;
		//SQL time0400
		time0400=String.valueOf(0);
		time0400sec=startTime;
		speed0400=String.valueOf(0);
		speedhp=0;
		lat0400=String.valueOf(gp2.getLatitudeE6());
		lon0400=String.valueOf(gp2.getLongitudeE6());
		alt0400=String.valueOf(altitude);
		distype0400=50;
		//SQL speedmax
		latmax=String.valueOf(gp2.getLatitudeE6());
		lonmax=String.valueOf(gp2.getLongitudeE6());
		altmax=String.valueOf(altitude);
	   }
    private void restart0100()//取消和重製
	{
		//停止錄影與存檔
		if(recint==1){
		    // Resetting 0-100 also discards an open recording, because the clip belongs to that
		    // run.
		    mMediaRecorder01.stop();
		    mMediaRecorder01.reset();
		    mMediaRecorder01.release();
			Toast.makeText(this, getText(R.string.cancelrec), Toast.LENGTH_SHORT).show();
			File del =new File(myDataPath +"/"+startTime+ ".3gp");	   
			del.delete();//刪除檔案
			recint=0;
		}
		speed0100int=0;
		speed0100a=0;
		speed0100_text.setTextColor(Color.WHITE);
		// sec, distance, ScaleAngle and startTime are shared, so resetting one measurement also
		// restarts the clock and distance the others see.
		sec=0;
		ScaleAngle=0;
		distance=0;
		startTime=System.currentTimeMillis();
		//SQL time0100
		time0100=String.valueOf(0);
		time0100sec=startTime;
		lat0100=String.valueOf(gp2.getLatitudeE6());
		lon0100=String.valueOf(gp2.getLongitudeE6());
		alt0100=String.valueOf(altitude);
		sectype0100=10;
	   }
    private void restart0400()//取消和重製
	{
		// Leaves the recording and the other runs' flags alone.
		speed0400int=0;
		speed0400a=0;
		speed0400_text.setTextColor(Color.WHITE);
		sec=0;
		ScaleAngle=0;
		distance=0;
		speedhp=0;
		startTime=System.currentTimeMillis();
		//SQL time0400
		time0400=String.valueOf(0);
		time0400sec=startTime;
		speed0400=String.valueOf(0);
		speedhp=0;
		lat0400=String.valueOf(gp2.getLatitudeE6());
		lon0400=String.valueOf(gp2.getLongitudeE6());
		alt0400=String.valueOf(altitude);
		distype0400=50;
	   }
    private void restartmax()//取消和重製
	{
		// Clearing speedmaxint makes the next maximum insert a fresh top-speed row.
		speedmaxint=0;
		speedmaxa=0;		
		sec=0;
		ScaleAngle=0;
		distance=0;
		speedhp=0;
		startTime=System.currentTimeMillis();
		//SQL speedmax
		latmax=String.valueOf(gp2.getLatitudeE6());
		lonmax=String.valueOf(gp2.getLongitudeE6());
		altmax=String.valueOf(altitude);
	   }
    public String format(double num) { 
        // Two decimals with at least one integer digit, e.g. 0.5 gives "0.50"; the decimal
        // separator follows the default locale.
        NumberFormat formatter = new DecimalFormat( "##0.00" ); 
        String s = formatter.format(num); 
        return s;
    }
    public String format2(double num2) { 
        // Whole number with DecimalFormat's default half-even rounding, e.g. 2.5 gives "2".
        NumberFormat formatter = new DecimalFormat( "##0" ); 
        String s = formatter.format(num2); 
        return s;
    }
    class stoprec extends Thread{ 
        public void run() {  
	       mMediaRecorder01.stop();
	       mMediaRecorder01.reset();
	       mMediaRecorder01.release();
	       // Marks the clip as finished so restartall will not delete it.
	       recint=2;
        }  
		}
    //離開
   	@Override    
   	public boolean onKeyDown(int keyCode, KeyEvent event)
   	{ 	        
   		// Back ends the whole process.
   		if(keyCode == KeyEvent.KEYCODE_BACK)
   		{ 	            
   			Process.killProcess(Process.myPid());
	    	main.this.finish();	       
	    }	        
	    return super.onKeyDown(keyCode, event); 	
	    }
   	//離開時停止計時器、監聽與錄影
   	@Override
   	protected void onDestroy()
   	{
   		// Callbacks are detached before restartall so none fire during teardown; restartall then
   		// discards any unfinished recording.
   		handler.removeCallbacks(updateTimer);
   		unregisterReceiver(mBatInfoReceiver);
   		mLocationManager.removeUpdates(mLocationListener);
   		mLocationManager.unregisterGnssStatusCallback(statusListener);
   		restartall();
   		super.onDestroy();
   	}
   	
}

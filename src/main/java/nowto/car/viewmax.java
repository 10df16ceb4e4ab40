/*
 * Shows one stored record on a map, after looking it up by database id from the launching intent.
 * onCreate applies the saved display language, then reads the record through sqlselect into
 * fields. googlemap draws start and end markers with text from those fields, and the summary
 * labels are filled in. The shared gp1/gp2 points carry each position into the overlay helpers.
 * gp2 alone decides where refreshMapView centres the map, so the start and end buttons only move
 * gp2 and refresh.
 */
package nowto.car;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class viewmax  extends MapActivity  {
    private MapController mMapController;
    private MapView mMapView;    
    private LinearLayout zoomLayout;
    
    private TextView viewmax_max;
    private TextView viewmax_sect;
    private TextView viewmax_dis;
    private Button viewMap;
    private Button viewSat;
    private Button buttonstart;
    private Button buttonend;
    private speedsql myspeedsql;
    private Cursor myCursor;
    private int backidcount;
    /**
     * Millisecond timestamps; the shown seconds are (endtime-starttime)/1000 in integer division,
     * so 12500 ms shows as 12.
     */
    private Long starttime;
    private Long endtime;
    private Float speedmax;
    private String startalt;
    private String endalt;
    private Double tdis;
    private int zoomLevel = 0;
    GeoPoint gp1;
	GeoPoint gp2;
	/**
	 * Coordinates are kept as strings and parsed with Integer.parseInt, so each must hold a whole
	 * number in the GeoPoint microdegree form.
	 */
	private String startlat;
	private String startlon;
	private String endlat;
	private String endlon;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       final SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
       String applangusge;
       // The locale string only picks the default; a saved "setting_language_language" value
       // overrides it on any device.
       if(String.valueOf(Locale.getDefault()).equals("zh_TW"))
    	   applangusge=mPerferences.getString("setting_language_language", "TAIWAN");
       else
    	   applangusge=mPerferences.getString("setting_language_language", "ENGLISH");
       Resources langres = getResources();
	 	Configuration langconf = langres.getConfiguration();
	 	if(applangusge.equals("TAIWAN"))
	 		langconf.locale = Locale.TRADITIONAL_CHINESE;
	 	else
	 		langconf.locale = Locale.ENGLISH;
	 	DisplayMetrics langdm = langres.getDisplayMetrics();
		// The locale must be updated before setContentView so that the layout and every later
		// getText call use the chosen language.
		langres.updateConfiguration(langconf, langdm);
        setContentView(R.layout.viewmax);
        
    mMapView = (MapView) findViewById(R.id.myMapView2);
    zoomLayout = (LinearLayout) findViewById(R.id.zoom);   
    
    viewmax_max = (TextView)findViewById(R.id.viewmax_max);
    viewmax_sect = (TextView)findViewById(R.id.viewmax_sec);
    viewmax_dis = (TextView)findViewById(R.id.viewmax_dis);
    viewMap = (Button) findViewById(R.id.buttonMapView);
    viewSat = (Button) findViewById(R.id.buttonSatView);
    buttonstart=(Button)findViewById(R.id.buttonstart);
    buttonend=(Button)findViewById(R.id.buttonend);    
    
    Bundle mBundle = getIntent().getExtras(); 
    // "sqlidposition" indexes into the "sqlid" array, and the id at that index is the record
    // loaded here.
    String[] backid=mBundle.getStringArray("sqlid");
    backidcount=mBundle.getInt("sqlidposition");
    myspeedsql=new speedsql(this);
    // sqlselect has to run before googlemap and the labels below, because they read the fields it
    // fills.
    sqlselect(Integer.parseInt(backid[backidcount]));
    
    googlemap();     
    
    viewMap.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           mMapView.setSatellite(false);
           mMapView.setStreetView(true);
        }
     });
   
     viewSat.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {                  
            mMapView.setSatellite(true);
            mMapView.setStreetView(false);
         }
      }); 
     
     buttonstart.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {                  
            // Only the camera target changes; the overlays drawn in googlemap stay as they were.
            gp2 = new GeoPoint(Integer.parseInt(startlat),Integer.parseInt(startlon));
			refreshMapView();
         }
      }); 
     
     buttonend.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {                  
            gp2 = new GeoPoint(Integer.parseInt(endlat),Integer.parseInt(endlon));
			refreshMapView();
         }
      });
     
     viewmax_max.setText(format(String.valueOf(speedmax))+" "+getText(R.string.km));
     viewmax_sect.setText(String.valueOf((endtime-starttime)/1000)+" "+getText(R.string.view_sec));
     // tdis is divided by 1000 before it is formatted, so 1500 shows as "1.50" with the km label.
     viewmax_dis.setText(format(String.valueOf(tdis/1000))+" "+getText(R.string.km));
     
    }
    
    
    /**
     * Reads the first row for the given _id into the fields, then closes the cursor.
     */
    public void sqlselect(int id){     
    	  myCursor=myspeedsql.select("speedmax", null, "_id = "+id, null, null, null, null, null);
    	  myCursor.moveToFirst();
    	  starttime=myCursor.getLong(myCursor.getColumnIndex("starttime"));
    	  speedmax=myCursor.getFloat(myCursor.getColumnIndex("speedmax"));
    	  endtime=myCursor.getLong(myCursor.getColumnIndex("endtime"));
    	  startlat=myCursor.getString(myCursor.getColumnIndex("startlat"));
    	  startlon=myCursor.getString(myCursor.getColumnIndex("startlon"));
    	  startalt=myCursor.getString(myCursor.getColumnIndex("startalt"));
    	  endlat=myCursor.getString(myCursor.getColumnIndex("endlat"));
    	  endlon=myCursor.getString(myCursor.getColumnIndex("endlon"));
    	  endalt=myCursor.getString(myCursor.getColumnIndex("endalt"));
    	  tdis=myCursor.getDouble(myCursor.getColumnIndex("tdis"));
    	  myCursor.close();
      }
    
    /**
     * Adds the zoom controls and clears old overlays. It then draws the end point and its text,
     * followed by the start point and its text. Each point sets gp1 and gp2 to the same place, so
     * each marker overlay is built from one position. The last refresh centres on gp2, which by
     * then holds the start point.
     */
    public void googlemap(){
        View zoomView = mMapView.getZoomControls();
        zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        mMapView.displayZoomControls(true);
        mMapController = mMapView.getController();
        mMapView.setSatellite(true);
	    mMapView.setStreetView(true);
	    // Kept in a field so that each refreshMapView call returns to zoom 18 after the user
	    // zooms.
	    zoomLevel =18;
	    mMapController.setZoom(zoomLevel);
		resetOverlay();
		gp1 = new GeoPoint(Integer.parseInt(endlat),Integer.parseInt(endlon));
		gp2 = gp1;
		setStartPoint();
		// The start text below uses fixed zeros for time and speed, and the end text uses the
		// record's duration and top speed.
		String maptext=String.valueOf(getText(R.string.view_max_end)+","
		+getText(R.string.view_howsec)+" "
		+(endtime-starttime)/1000+" "
		+getText(R.string.view_sec)+","
		+getText(R.string.view_howspeed)+" "
		+format(String.valueOf(speedmax))+" "
		+getText(R.string.km)+","
		+getText(R.string.alt)+" "
		+format(endalt)+" "
		+getText(R.string.view_m));
		
        textPoint(maptext);
		
		
		gp1 = new GeoPoint(Integer.parseInt(startlat),Integer.parseInt(startlon));
		gp2 = gp1;
		setStartPoint();
        maptext=String.valueOf(getText(R.string.view_max_start)+","
		+getText(R.string.view_howsec)+" "
		+"0 "
		+getText(R.string.view_sec)+","
		+getText(R.string.view_howspeed)+" "
		+"0 "
		+getText(R.string.km)+","
		+getText(R.string.alt)+" "
		+format(startalt)+" "
		+getText(R.string.view_m));
        
        textPoint(maptext);
        refreshMapView();        
    }
	
	private void resetOverlay() {
		  // Clearing first keeps markers from piling up if this is run again on the same MapView.
		  List<Overlay> mMapOverlays = mMapView.getOverlays();
		  mMapOverlays.clear();
	  }
	
	public void refreshMapView() {
		mMapView.displayZoomControls(true); 
		mMapController.animateTo(gp2);
		mMapController.setZoom(zoomLevel);		
		  
		
	}
	
	private void setStartPoint() {
		int mode=1;
		// Mode 1 is the marker overlay and mode 5 in textPoint is the labelled one; both take gp1
		// and gp2 as they stand when called.
		MyOverLay mOverlay = new MyOverLay(gp1, gp2, mode,null,0,null);
		List<Overlay> mMapOverlays = mMapView.getOverlays();
		mMapOverlays.add(mOverlay);
		
	}
	
	private void textPoint(String maptext) {
		int mode=5;
		MyOverLay mOverlay = new MyOverLay(gp1, gp2, mode,maptext,0,null);
		List<Overlay> mMapOverlays = mMapView.getOverlays();
		mMapOverlays.add(mOverlay);
	}	
    
    /**
     * Rounds to two decimals with at least one integer digit, so "12.3456" gives "12.35" and "0.5"
     * gives "0.50". A string that Double.parseDouble cannot read throws.
     */
    public String format(String num) {		
		NumberFormat formatter = new DecimalFormat("##0.00");	
		String s=formatter.format(Double.parseDouble(num));
		return s;
	}
    
    /**
     * MapActivity requires this answer; false tells the map service that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
	 	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Back ends the whole app process, not only this screen.
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	android.os.Process.killProcess(android.os.Process.myPid());
		    	finish();
		    	
		    }
		    return super.onKeyDown(keyCode, event);
		}
    
   @Override   
      public void onConfigurationChanged(Configuration newConfig){          
         super.onConfigurationChanged(newConfig);            
         if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){            
              
         }else {                
              int orientation=this.getResources().getConfiguration().orientation;  
         }         
      }    
}

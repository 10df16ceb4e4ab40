/*
 * Shows one saved record from the speed0400 table on a satellite map, along with its elapsed
 * seconds, a speed and a horsepower figure. onCreate applies the stored language and loads the
 * record the caller picked through sqlselect. googlemap then draws a start marker, a route segment
 * and a text label for each stored point. Both steps share the parallel string arrays and the
 * count field that sqlsplit fills, so sqlselect must run before googlemap and before the summary
 * texts are set. The two buttons only switch between street and satellite imagery.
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
import android.view.View.OnClickListener;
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

/**
 * view0400 開啟馬上看看檔案,Google Maps頁面
 * 
 */

public class view0400 extends MapActivity {
	private Button viewMap, viewSat;
	private MapController mMapController;
	private MapView mMapView;
	private LinearLayout zoomLayout;

	/**
	 * Set to 20 in googlemap and applied again by refreshMapView.
	 */
	private int zoomLevel = 0;

	private speedsql myspeedsql;
	private Cursor myCursor;

	// 建立陣列
	private String[] sqltime, sqlspeed, sqllat, sqllon, sqlalt;
	/**
	 * Holds the number of pieces from the latest sqlsplit call. After sqlselect it is the entry
	 * count of the altitude column, and googlemap uses it as the length of every point array.
	 */
	private int count = 0;

	private TextView	view0400_0400sectext,
						view0400_0400speedtext,
						view0400_0400hptext;

	/**
	 * gp1 is the previous point and gp2 the current one. Each overlay receives both, and googlemap
	 * moves gp1 up to gp2 after each point.
	 */
	GeoPoint gp1;
	GeoPoint gp2;

	/**
	 * Index into the caller's sqlid array, naming the record to show.
	 */
	private int backidcount;
	private double sec;
	private String hp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 螢幕保持不暗
		getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 初始化語系
		String applangusge;
	    // Only picks the default: a stored setting_language_language value wins, otherwise a zh_TW
	    // device starts in TAIWAN and any other locale in ENGLISH.
	    if(String.valueOf(Locale.getDefault()).equals("zh_TW"))
	    	applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
	    else
	    	applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
	    
		Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();
		// Any value other than TAIWAN falls back to English.
		if(applangusge.equals("TAIWAN"))
			langconf.locale = java.util.Locale.TRADITIONAL_CHINESE;
		else
			langconf.locale = java.util.Locale.ENGLISH;

		DisplayMetrics langdm = langres.getDisplayMetrics();
		// Applied before setContentView so the inflated layout and later getText calls use the
		// chosen language.
		langres.updateConfiguration(langconf,langdm);

		setContentView(R.layout.view0400);

		mMapView = (MapView) findViewById(R.id.myMapView2);
		zoomLayout = (LinearLayout)findViewById(R.id.zoom);

		view0400_0400sectext = (TextView)findViewById(R.id.view0400_0400sectext);
		view0400_0400speedtext = (TextView)findViewById(R.id.view0400_0400speedtext);
		view0400_0400hptext = (TextView)findViewById(R.id.view0400_0400hptext);

		viewMap = (Button) findViewById(R.id.buttonMapView);
		viewSat = (Button) findViewById(R.id.buttonSatView);

		// 取得傳過來的id值
		Bundle mBundle= this.getIntent().getExtras();
		// 建立陣列
		String[] backid = mBundle.getStringArray("sqlid");
		// The caller passes every record id plus the position of the one to show. The id is parsed
		// as an int, so a non-numeric entry throws NumberFormatException.
		backidcount = mBundle.getInt("sqlidposition");
		// 與sqlite做連結
		myspeedsql = new speedsql(this);
		// Must run before googlemap, which reads the arrays and count filled here.
		sqlselect(Integer.parseInt(backid[backidcount]));
		googlemap();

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

		// 顯示使時，速度，馬力等資訊
		view0400_0400sectext.setText(format(String.valueOf(sec)) + " " + getText(R.string.view_sec));
		// Reads the ninth speed entry, so the record must hold at least nine points or this throws
		// ArrayIndexOutOfBoundsException.
		view0400_0400speedtext.setText(format(sqlspeed[8]) + " " + getText(R.string.km));
		view0400_0400hptext.setText(format(hp)+" p");
		}

	public void sqlselect(int id){
		// The id is appended into the where clause and the first matching row is read. Column 2
		// feeds sec, and columns 3 to 8 feed the time, speed, hp, lat, lon and alt values by
		// position, so this depends on the table's column order.
		myCursor = myspeedsql.select("speed0400", null,"_id = " + id, null,
                null, null, null, null );
		myCursor.moveToFirst();

		sqlsplit(myCursor.getString(3));

		sqltime = new String[count];
		sqlspeed = new String[count];
		sqllat = new String[count];
		sqllon = new String[count];
		sqlalt = new String[count];

		// 取得 sec,hp值
		sec = myCursor.getDouble(2);
		hp = myCursor.getString(5);
		// 將sqlite的資料，放至陣列裡
		sqltime = sqlsplit(myCursor.getString(3));
		sqlspeed = sqlsplit(myCursor.getString(4));
		sqllat = sqlsplit(myCursor.getString(6));
		sqllon = sqlsplit(myCursor.getString(7));
		sqlalt = sqlsplit(myCursor.getString(8));
		myCursor.close();
	}

	public void googlemap()
	{
		// 設定google map縮放工具，加入至zoomLayout
		View zoomView = mMapView.getZoomControls();
		// The map's own zoom controls are placed in the layout's zoom container.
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
		gp1 = new GeoPoint(Integer.parseInt(sqllat[0]),Integer.parseInt(sqllon[0]));
		// gp1 and gp2 both start on the first point, so the first start marker gets the same point
		// twice.
		gp2=gp1;

		resetOverlay();
		setStartPoint();

		// For a record of 3 points the loop adds a route, a start marker and a label per point,
		// then the end marker. Together with the marker above that gives 1 + 3×3 + 1 = 11
		// overlays.
		for (int i=0;i<count;i++)
		{

			// Latitude and longitude are stored as integer strings because GeoPoint takes
			// microdegrees; a decimal string would make parseInt throw.
			gp2=new GeoPoint(Integer.parseInt(sqllat[i]),Integer.parseInt(sqllon[i]));
			setRoute();
			setStartPoint();

			// 每個點的標題字串資源依序排列
			String maptext = getText(R.string.view_0400_0+i) + "," + getText(R.string.view_howsec) + " " + Double.parseDouble(sqltime[i])/1000
							+ " " + getText(R.string.view_sec) + "," + getText(R.string.view_howspeed) + " " + format(sqlspeed[i]) + " " + getText(R.string.km) + ","
							+ getText(R.string.alt) + " " + format(sqlalt[i]) + " " + getText(R.string.view_m);

			// The label resource for point i is R.string.view_0400_0 + i, which relies on those
			// generated ids being consecutive. Times are divided by 1000, so a stored 2500 shows
			// as 2.5 seconds.
			textPoint(maptext);

			gp1=gp2;
			// The end marker is added only on the last pass, after gp1 has already moved to the
			// last point.
			if(i == count-1)
				setEndPoint();

		}
		// 設定移至gp2的位置
		gp2 = new GeoPoint (Integer.parseInt(sqllat[0]),Integer.parseInt(sqllon[0]));
		// Re-centers the view on the first point once all overlays exist.
		gp1=gp2;
		refreshMapView();
	}
	/**
	 * 清除所有Overlays
	 */
	private void resetOverlay(){
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.clear();
	}
	/**
	 * 顯示Mapview、圖片
	 */
	public void refreshMapView(){
		mMapView.displayZoomControls(true);
		// 設定地圖位至gp2
		mMapController.animateTo(gp2);
		mMapController.setZoom(zoomLevel);
	}
	// 繪製起點
	private void setStartPoint() {
		int mode=1;
		MyOverLay mOverlay = new MyOverLay(gp1,gp2,mode,null,0,null);
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mOverlay);
	}

	// 繪製路線
	private void setRoute() {
		int mode=2;
		MyOverLay mOverlay = new MyOverLay(gp1,gp2,mode,null,0,null);
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mOverlay);
	}

	// 繪製終點
	private void setEndPoint() {
		int mode=3;
		MyOverLay mOverlay = new MyOverLay(gp1,gp2,mode,null,0,null);
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mOverlay);
	}

	// 繪製文字至google map
	private void textPoint(String maptext) {
		int mode=5;
		MyOverLay mOverlay = new MyOverLay(gp1,gp2,mode,maptext,0,null);
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mOverlay);
	}

	// 分割資料至陣列中
	public String[] sqlsplit(String sqlsplit)
	{
		// String.split drops trailing empty pieces, and an empty input yields one empty entry, so
		// count becomes 1 and a later parseInt throws.
		String[] ss = sqlsplit.split(",");
		count = ss.length;
		return ss;
	}

	// 將double數值取至小數點第二位
	public String format(String num){
		// Always two decimals and at least one integer digit: "7.5" becomes "7.50" and "0.123"
		// becomes "0.12". Non-numeric input throws NumberFormatException.
		NumberFormat formatter = new DecimalFormat("##0.00");
		String s = formatter.format(Double.parseDouble(num) );
		return s;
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

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false reports that no route directions are shown.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both branches are empty, so a configuration change only runs the superclass handling.
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
		}else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){

		}
	}
}

/*
 * Shows the app's main menu as a gallery of five icons with a title and a description line that
 * change with the selected icon, and opens a screen when icon 1 to 4 is clicked. onCreate applies
 * the language stored in preferences before inflating the layout, so resources load in that
 * language. The text arrays and the icon array must be filled before the adapter is built, because
 * the adapter and onItemSelected index them by the same position. onResume checks the stored
 * language again and restarts the activity when it differs from the one applied in onCreate.
 */
package nowto.car;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Locale;

public class menu extends Activity implements AdapterView.OnItemSelectedListener,ViewSwitcher.ViewFactory{
	//  Declaration
	private menuGalleryFlow menu_icon;					// 圖類
	/**
	 * Drawable ids indexed by position, paired with title_text and about_text at the same index.
	 */
	private Integer[] menu_icon_img;					// 圖集合
	private TextView title,about;						// 設定選實時該列文字狀態
	private String[] title_text;						// 文字集
	private String[] about_text;						// 文集集	

	/**
	 * Last selected position, written on each selection.
	 */
	private int nowid;

	/**
	 * ViewSwitcher factory: each view it makes is a plain ImageView on a black background.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		return i;
	}
	/**
	 * Language value applied in onCreate ("TAIWAN" or "ENGLISH" by default), compared in onResume
	 * to detect a change.
	 */
	private String lang;
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		getWindow().setFlags(   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,//保持螢幕長亮
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
        SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge;
		// The default depends on the device locale, so a device set to zh_TW with no saved choice
		// starts in TAIWAN and every other device starts in ENGLISH.
		if(String.valueOf(Locale.getDefault()).equals("zh_TW")){
			applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
		}
		else{
			applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
		}
        Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();    	
        // Any stored value other than "TAIWAN" falls back to English.
        if(applangusge.equals("TAIWAN")){
			langconf.locale = Locale.TRADITIONAL_CHINESE;
		}
		else{
			langconf.locale = Locale.ENGLISH;
		}
        DisplayMetrics langdm = langres.getDisplayMetrics();
        // The configuration must be updated before setContentView and getText, or the layout and
        // strings would load in the old language.
        langres.updateConfiguration(langconf, langdm);	
        lang = applangusge;
		setContentView(R.layout.menu); 
        // Must run before the adapter is created and before any selection event reads the arrays.
        settext();							//初始化設定文字
        setimg();							//初始化設定圖
		title = (TextView)findViewById(R.id.title);
		about = (TextView)findViewById(R.id.about);
		menu_icon = (menuGalleryFlow) findViewById(R.id.menu_icon);
        AdView adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
		
		menuImageAdapter adapter = new menuImageAdapter(this,menu_icon_img);		
        adapter.createReflectedImages();
        menu_icon.setAdapter(adapter);
        menu_icon.setOnItemSelectedListener(this);
        menu_icon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int pos,
                    long id) {
                
            	// Position 0 is the default menu icon and opens nothing; for positions 1 to 4 the
            	// screen is picked by the item id rather than the position.
            	if(pos > 0 && pos < 5){//menu first
            		if (id == 1) goactivity(blackbox.class);
            		else if (id == 2) goactivity(gps.class);
            		else if (id == 3) goactivity(viewmenu.class);
            		else if (id == 4) goactivity(conf.class);
            	}
            }
        });
	}

	/**
	 * Positions range from 0 to 4 to match the five entries set in settext.
	 */
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		title.setText(title_text[position]);
		about.setText(about_text[position]);
		
		nowid = position;
	}

	public void onNothingSelected(AdapterView parent) {
		
	}


	/**
	 * Starts the given activity with a fade in and fade out instead of the default transition.
	 */
	public void goactivity(Class ix){
		Intent i = new Intent();
	       i.setClass(this, ix);
	       startActivity(i);
	       overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	/**
	 * Index 0 is the general menu text, and indices 1 to 4 match the screens opened on click.
	 */
	public void settext(){
		title_text = new String[5];
		about_text = new String[5];
		title_text[0] = String.valueOf(getText(R.string.menu));
		about_text[0] = String.valueOf(getText(R.string.menu_text));
		title_text[1] = String.valueOf(getText(R.string.menu_blackbox));
		about_text[1] = String.valueOf(getText(R.string.menu_blackbox_text));
		title_text[2] = String.valueOf(getText(R.string.menu_main));
		about_text[2] = String.valueOf(getText(R.string.menu_main_text));
		title_text[3] = String.valueOf(getText(R.string.menu_view));
		about_text[3] = String.valueOf(getText(R.string.menu_view_text));
		title_text[4] = String.valueOf(getText(R.string.menu_conf));
		about_text[4] = String.valueOf(getText(R.string.menu_conf_text));

	}

		
	public void setimg(){
		menu_icon_img = new Integer[5];
		menu_icon_img[0] = R.drawable.menu_default_icon;
		menu_icon_img[1] = R.drawable.menu_blackbox_icon;
		menu_icon_img[2] = R.drawable.menu_speed_icon;
		menu_icon_img[3] = R.drawable.menu_view_icon;
		menu_icon_img[4] = R.drawable.menu_setting_icon;		
	}
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back ends the whole app process, not only this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
    protected void onResume() {
	    super.onResume();
        SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge;
		if(String.valueOf(Locale.getDefault()).equals("zh_TW")){
			applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
		}
		else{
			applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
		}
		// Example: lang holds "ENGLISH" and the stored value is now "TAIWAN", so the activity
		// restarts and onCreate applies Traditional Chinese; right after onCreate both values
		// match and no restart happens.
		if(applangusge != null){
			if(!applangusge.equals(lang)){
				Intent intent = new Intent(this,this.getClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		}
	}	
}

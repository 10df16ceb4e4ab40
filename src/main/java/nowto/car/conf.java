/*
 * Settings screen that keeps the display awake and picks Traditional Chinese or English from a
 * saved preference, defaulting by device locale. It applies that language to the app resources
 * before loading the settings preference layout. Back ends the whole process.
 */
package nowto.car;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Locale;

public class conf extends PreferenceActivity{
	private SharedPreferences mPerferences;
	private String lang;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 永遠ON 螢幕  */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/** 獲取SharedPreferences 物件 */
		mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		String applangusge;
		// Only a zh_TW device with no stored value gets "TAIWAN"; any other device locale gets
		// "ENGLISH".
		if(String.valueOf(Locale.getDefault()).equals("zh_TW")){
			applangusge = mPerferences.getString("setting_language_language", "TAIWAN");
		}else{
			applangusge = mPerferences.getString("setting_language_language", "ENGLISH");
		}
	/** 語言 */
		Resources langres = getResources();
		Configuration langconf = langres.getConfiguration();
		// Any stored value other than "TAIWAN" falls through to English.
		if(applangusge.equals("TAIWAN")){
			langconf.locale = Locale.TRADITIONAL_CHINESE;       		
		}else{
			langconf.locale = Locale.ENGLISH;        		
		}
		DisplayMetrics langdm = langres.getDisplayMetrics();
		langres.updateConfiguration(langconf, langdm);
		lang=applangusge;
		// Runs after updateConfiguration, so preference titles resolve in the chosen language.
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * 檢視鍵盤的事件 , 這裡是重寫了返回鍵的動作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Ends the whole app process, not just this screen.
			android.os.Process.killProcess(android.os.Process.myPid());
			finish(); 
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}

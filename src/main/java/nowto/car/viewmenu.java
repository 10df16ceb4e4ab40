/*
 * Offers a menu of four buttons, and each one opens the viewlist screen. Before the layout is
 * inflated, the saved language preference is applied in the same way as on the other screens. Each
 * button sends a different "nextview" string in the intent extras. That string is the only thing
 * that tells viewlist which kind of record the user picked, and all four launches use a fade
 * transition.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Locale;

public class viewmenu extends Activity {
	private Button viewmenu_0100;
	private Button viewmenu_0400;
	private Button viewmenu_max;
	private Button viewmenu_blackbox;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
        String applangusge;
        // Only a device locale of exactly "zh_TW" defaults to Traditional Chinese; a stored
        // "setting_language_language" value wins either way.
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
		// The configuration is updated before setContentView, so the button labels load in the
		// chosen language.
		langres.updateConfiguration(langconf, langdm);
        setContentView(R.layout.viewmenu);

        viewmenu_0100=(Button)findViewById(R.id.viewmenu_0100);
        viewmenu_0100.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	Intent intent = new Intent(); 
            	intent.setClass(viewmenu.this, viewlist.class);
            	Bundle  mBundle = new Bundle(); 
            	// viewlist reads this "nextview" key; the four values passed here are "view0100",
            	// "view0400", "viewmax" and "blackbox".
            	mBundle.putString("nextview", "view0100");
            	intent.putExtras(mBundle);
            	startActivity(intent);
            	// Called right after startActivity, so the fade applies to this transition instead
            	// of the default animation.
            	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });

        viewmenu_0400=(Button)findViewById(R.id.viewmenu_0400);
        viewmenu_0400.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	Intent intent = new Intent(); 
            	intent.setClass(viewmenu.this, viewlist.class);
            	Bundle  mBundle = new Bundle();
            	mBundle.putString("nextview", "view0400");
            	intent.putExtras(mBundle);
            	startActivity(intent);
            	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });
        
        viewmenu_max=(Button)findViewById(R.id.viewmenu_max);
        viewmenu_max.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	Intent intent = new Intent(); 
            	intent.setClass(viewmenu.this, viewlist.class);
            	Bundle  mBundle = new Bundle(); 
            	// This value sends the user on to the viewmax screen path, which later reads
            	// "sqlid" and "sqlidposition" from its own intent.
            	mBundle.putString("nextview", "viewmax");
            	intent.putExtras(mBundle);
            	startActivity(intent);
            	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });
        
        viewmenu_blackbox=(Button)findViewById(R.id.viewmenu_blackbox);
        viewmenu_blackbox.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	Intent intent = new Intent(); 
            	intent.setClass(viewmenu.this, viewlist.class);
            	Bundle  mBundle = new Bundle();
            	mBundle.putString("nextview", "blackbox");
            	intent.putExtras(mBundle);
            	startActivity(intent);
            	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });
        
    }
    
}

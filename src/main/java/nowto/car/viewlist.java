/*
 * Lists saved runs of one kind (0–100 km/h, 0–400 m, top speed or blackbox), read from a speedsql
 * table that the "nextview" extra selects, and lets the user open or delete each run. onCreate
 * applies the stored language, reads the extra and the recording folder, and calls sqlselect to
 * fill four parallel arrays. It then binds MyAdapter, which reads those arrays by list position. A
 * tap hands the id array and the position to a detail activity. A long press asks for
 * confirmation, deletes the row (and, for two kinds, a .3gp file), then reloads the arrays and
 * refreshes the list.
 */
package nowto.car;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class viewlist extends ListActivity {
	private boolean sdCardExit;
    private File SDCardpath;
    private speedsql myspeedsql;
    private String nextview;	//從viewmenu傳過來(0~100,0~400,max speed,blackbox)
    /**
     * Parallel arrays filled by sqlselect: index i of each describes the same database row in
     * cursor order, and the adapter, viewwin and deldate all index them by list position.
     */
    private String[] sqlid;
    private String[] starttime;	
    private String[] sec;
    private int count=0;
    /**
     * Holds the raw starttime column value, which deldate also uses as the base name of a run's
     * .3gp file.
     */
    private String[] filename;
    private Cursor myCursor;    
    private File myDataPath;
    private MyAdapter adapter;
    private TextView listtitle;
    private String recdir;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
        String applangusge;
        // With no stored preference, the default follows the device locale: zh_TW gives TAIWAN and
        // any other locale gives ENGLISH. Any stored value other than TAIWAN selects English.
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
		// The configuration is updated before setContentView and every getText call, so layouts
		// and strings resolve in the chosen language.
		langres.updateConfiguration(langconf, langdm);
        // Expected values are view0100, view0400, viewmax or blackbox. sqlselect, the title, the
        // adapter and navigation branch only on these.
        nextview=getIntent().getExtras().getString("nextview");
        recdir=mPerferences.getString("setting_rec_dir", "nowtocar");
        setContentView(R.layout.viewlist);
        listtitle=(TextView)findViewById(R.id.listtitle);
        AdView adView = (AdView)findViewById(R.id.adView);
     	adView.loadAd(new AdRequest());
        myspeedsql=new speedsql(this);
        // Runs before the adapter is created, because MyAdapter.getCount reads starttime.length.
        sqlselect();
        sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(!sdCardExit)
        	Toast.makeText(this, getText(R.string.nosdcard), Toast.LENGTH_SHORT).show();
		// myDataPath is set only when external storage is mounted, and deldate builds file paths
		// from it.
		if(sdCardExit){
			SDCardpath=Environment.getExternalStorageDirectory();
			myDataPath = new File(SDCardpath.getAbsolutePath()+"/"+recdir+"/");
		}
	    adapter = new MyAdapter(this);
	    setListAdapter(adapter);
	    registerForContextMenu(getListView());
	    if(nextview.equals("view0100"))
	    	listtitle.setText(String.valueOf("0km/hr ~ 100km/hr"));
	    else if(nextview.equals("view0400"))
	    	listtitle.setText(String.valueOf("0M ~ 400M"));
	    else if(nextview.equals("viewmax"))
	    	listtitle.setText(String.valueOf(getText(R.string.viewmenu_max)));
	    else if(nextview.equals("blackbox"))
	    	listtitle.setText(String.valueOf(getText(R.string.viewmenu_blackbox)));
    }
	
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 // Item id 2 is the value that onContextItemSelected matches for deletion.
		 menu.add(0, 2, 0, R.string.list_del);
	 }
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  case 2:
	   // The menu position equals the array index, because the adapter shows exactly one row per
	   // array entry.
	   AdapterView.AdapterContextMenuInfo listcmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();          
	   deldate(listcmi.position);
	   registerForContextMenu(getListView());
	   break;
	  }
	  return true;
	 }
	 
	 @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {	        
		 super.onListItemClick(l, v, position, id);
		 viewwin(position);
	 } 
    
    //List adapter
    public class MyAdapter extends BaseAdapter {        	
 	   private LayoutInflater inflater; 
 	   private Context mcontext = null;
 	   public MyAdapter(Context context) {
 		   this.mcontext = context;
 		   inflater = LayoutInflater.from(mcontext);          
 	   }
 	   public int getCount() {                               
 		   // The row count is whatever the last sqlselect read; an empty table gives an empty
 		   // list.
 		   return starttime.length;
 	   }    
 	   public Object getItem(int arg0) {        
 		   return null;
 	   }    
 	   public long getItemId(int arg0) {    
 		   return 0;
 	   }	   
 	   public View getView(final int position, View convertView, ViewGroup parent) {     
	        ViewHolder holder = null;
 	    // A recycled row view keeps its ViewHolder in the tag, so findViewById runs only when a
 	    // row is first inflated.
 	    if (convertView == null) {
 	     convertView = inflater.inflate(R.layout.list, null);   
 	     holder = new ViewHolder();  
 	     holder.datetext = (TextView)convertView.findViewById(R.id.datetext);
 	     holder.sectext = (TextView)convertView.findViewById(R.id.sectext);
 	     convertView.setTag(holder);    
 	    } else {   
 	     holder = (ViewHolder)convertView.getTag();   
 	    }   
 	  
 	    holder.datetext.setText(starttime[position]);	    
 	    // For viewmax, sec holds the speedmax column, because sqlselect reads column 2 into sec
 	    // whatever the table.
 	    if(nextview.equals("viewmax"))
 	    	holder.sectext.setText(sec[position]+" km/hr");
 	    else if(nextview.equals("blackbox")){
 	    	// Blackbox durations are read as milliseconds. For example, 125000 gives 125000/1000 =
 	    	// 125 seconds, so mm = 125/60 = 2 and ss = 125%60 = 5, shown as 2 min 5 sec.
 	    	int mm=Integer.parseInt(sec[position])/1000/60;
 	    	int ss=(Integer.parseInt(sec[position])/1000%60);
 	    	holder.sectext.setText(String.valueOf(mm)+" "+getText(R.string.view_min)+" "+String.valueOf(ss)+" "+getText(R.string.view_sec));
 	    }
 	    else
 	    	holder.sectext.setText(sec[position]+" "+getText(R.string.view_sec));
 	    holder.id=sqlid[position];
 	    holder.delfilename=filename[position];	   
 	  return convertView;  
 	   }   
  }
	 
	public final class ViewHolder{     
		public TextView datetext;   
		public TextView sectext;
		public String id;
		public String delfilename;
	} 	
	 
	 
	
	/**
	 * Picks the table and columns from nextview, copies every row into fresh arrays sized to the
	 * cursor count, and closes the cursor. Each call replaces the arrays entirely.
	 */
	public void sqlselect(){
	    if(nextview.equals("view0100"))
	    	myCursor=myspeedsql.select("speed0100", new String[] { "_id", "starttime", "sec"}, null, null, null, null, null, null);
	    else if(nextview.equals("view0400"))
	    	myCursor=myspeedsql.select("speed0400", new String[] { "_id", "starttime", "sec"}, null, null, null, null, null, null);
	    else if(nextview.equals("viewmax"))
	    	myCursor=myspeedsql.select("speedmax", new String[] { "_id", "starttime", "speedmax"}, null, null, null, null, null, null);
	    else if(nextview.equals("blackbox"))
	    	myCursor=myspeedsql.select("blackbox", new String[] { "_id", "starttime", "sec"}, null, null, null, null, null, null);
	    count=myCursor.getCount();
	    myCursor.moveToFirst();
	    starttime=new String[count];
	    sec=new String[count];     
	    sqlid=new String[count]; 
	    filename=new String[count];
		for(int i=0;i<count;i++){
		// Column 1 is parsed as epoch milliseconds and formatted in the device's default time
		// zone. The pattern has two spaces between the date and the time.
		starttime[i]=new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date(Long.parseLong(myCursor.getString(1))));
		filename[i]=myCursor.getString(1);
		sec[i]=myCursor.getString(2);
		sqlid[i]=myCursor.getString(0);
		 myCursor.moveToNext();
		}
		// Closing is allowed here because the arrays now hold copies of every value the screen
		// needs.
		myCursor.close();
	}
    
	/**
	 * Sends the whole sqlid array together with the tapped position, so the target activity can
	 * locate the record among all ids of this kind.
	 */
	private void viewwin(int position){
		Intent intent = new Intent();
		if(nextview.equals("view0100"))
			intent.setClass(this, view0100.class);
		if(nextview.equals("view0400"))
			intent.setClass(this, view0400.class);
		if(nextview.equals("viewmax"))
			intent.setClass(this, viewmax.class);
		if(nextview.equals("blackbox"))
			intent.setClass(this, viewblackbox.class);
	 Bundle mBundle = new Bundle();
	 mBundle.putStringArray("sqlid", sqlid);
	 mBundle.putInt("sqlidposition", position);
	 intent.putExtras(mBundle);
	 startActivity(intent);	 
	 overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	} 
	 
	 /**
	  * Shows the run's formatted start time for confirmation. All deletion happens in the
	  * positive-button callback, and the negative button only dismisses the dialog.
	  */
	 private void deldate(final int position) { 
 		 new AlertDialog.Builder(viewlist.this)
 		      .setTitle(R.string.list_deloknotok)
 		      .setMessage(starttime[position])
 		      .setPositiveButton(R.string.main_msg_ok,
 		      new DialogInterface.OnClickListener() {
 		       public void onClick(DialogInterface dialoginterface, int i) { 	
 		    	  if(nextview.equals("view0100")){
 		    		 // For 0–100 runs the video lives in the test subfolder, and for blackbox runs
 		    		 // in the blackbox subfolder. File.delete returns false rather than throwing
 		    		 // when the file is absent.
 		    		 File file = new File(myDataPath+"/test/"+filename[position]+".3gp");
         	    	file.delete();
          	    	myspeedsql.delete("speed0100", sqlid[position]);
          	    	deldateup(position);
 		    	  }
 		    	  else if(nextview.equals("view0400")){
          	    	myspeedsql.delete("speed0400", sqlid[position]);
          	    	deldateup(position);
 		    	  }
 		    	  else if(nextview.equals("viewmax")){
          	    	myspeedsql.delete("speedmax", sqlid[position]);
          	    	deldateup(position);
 		    	  }
 		    	  else if(nextview.equals("blackbox")){
 		    		 File file = new File(myDataPath+"/blackbox/"+filename[position]+".3gp");
         	    	 file.delete();
          	    	 myspeedsql.delete("blackbox", sqlid[position]);
          	    	 deldateup(position);
 		    	  }          	    	    
 		       }  
 		      })
 		      .setNegativeButton(R.string.main_msg_notok,
 		       new DialogInterface.OnClickListener() {
 		        public void onClick(DialogInterface dialoginterface, int i) { 
 		        }
 		       }).show();   
 	 }
	 
	 /**
	  * Reloads every array from the database instead of removing one entry, then tells the list to
	  * redraw with the new count.
	  */
	 private void deldateup(int position){
    	sqlselect();
    	adapter.notifyDataSetChanged();
	 }
	 
	  @Override
	 	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Back ends the whole app process instead of returning to the previous activity.
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	android.os.Process.killProcess(android.os.Process.myPid());
		    	finish();
		    	return true;
		    }
		    return super.onKeyDown(keyCode, event);
		}	 
	 
}

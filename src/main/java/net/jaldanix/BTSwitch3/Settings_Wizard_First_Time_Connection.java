/*
 * Runs a step-by-step wizard that watches Bluetooth discovery for the device address passed in the
 * launching intent. On the turn-off step, a discovery run must end without seeing that address.
 * For type "L", a second run on the turn-on step must then see it. Either path reaches a name step
 * and a closing page that sets the activity result. The click listener and the discovery Handler
 * both move the shared page field and call changeLayout, and a one-second Timer posts progress
 * ticks to that same Handler until a discovery outcome or Cancel stops it.
 */
package net.jaldanix.BTSwitch3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Settings_Wizard_First_Time_Connection extends Activity {

	private String TAG = "Settings_Wizard_FTC";
	
	/**
	 * Page ids are kept in the page field and passed as changeLayout's first argument, whose
	 * switch handles exactly these four.
	 */
	private final int PAGE_TURN_OFF = 0;
	private final int PAGE_TURN_ON = 1;
	private final int PAGE_NAME = 2;
	private final int PAGE_BYE = 99;	
	
    ScrollView wiz_page_1;
    ScrollView wiz_page_2;
	ScrollView wiz_page_3;
	ScrollView wiz_page_bye;
	LinearLayout GuideCentline2;    
    
    TextView txt_page_1;
    TextView txt_page_2;
    TextView txt_page_bye_1;
    TextView txt_page_bye_2;
    
    LinearLayout layout_progress_1;
    LinearLayout layout_progress_2;
    ProgressBar progress_bar_1;
    ProgressBar progress_bar_2;
    TextView text_percent_1;
    TextView text_percent_2;
    
    EditText edit_name;
    
    Button btn_next;
    Button btn_other;
    Button btn_previous;

    /**
     * Current wizard step, read by handler_general to decide what a discovery or progress message
     * means; callers set it themselves before or alongside changeLayout.
     */
    private int page = PAGE_TURN_OFF;

    Timer m_timer_progress = null;
    /**
     * Progress ticks since the current wait began; 13 ticks map to 100%.
     */
    int nTimerCount = 0;	
    
    /**
     * Result passed to setResult on the bye page; it collects the entered NAME and the
     * ACTIVITY_RESULT_FROM tag and is reused for the whole activity.
     */
    Intent m_intentResult = new Intent();

	/**
	 * Target device from the launching intent: the address is matched against every discovered
	 * address, the type chooses the path after the first run, and the name prefills the name page.
	 */
	String m_strAddress0 = "";
	String m_strType0 = "";
	String m_strName0 = "";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_settings_wizard_first_time_connection);

        Log.i(TAG, "onCreate()");
        
		// GET extra from Intent
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			m_strType0 = bundle.getString("TYPE");
			m_strAddress0 = bundle.getString("ADDRESS");
			m_strName0 = bundle.getString("NAME");
		}
		Log.i(TAG, "m_strAddress0="+m_strAddress0);
		
		// With an empty address no views are looked up, no listener is set and changeLayout is
		// never called.
		if (!m_strAddress0.equals("")) {
			
			wiz_page_1 = (ScrollView)findViewById(R.id.wiz_page_1); 
	    	wiz_page_2 = (ScrollView)findViewById(R.id.wiz_page_2);
	    	wiz_page_3 = (ScrollView)findViewById(R.id.wiz_page_3);
	    	wiz_page_bye = (ScrollView)findViewById(R.id.wiz_page_bye);
	    	GuideCentline2 = (LinearLayout)findViewById(R.id.GuideCentline2);
	    	
	    	txt_page_1 = (TextView)findViewById(R.id.txt_page_1);
	    	txt_page_2 = (TextView)findViewById(R.id.txt_page_2);
	    	txt_page_bye_1 = (TextView)findViewById(R.id.txt_page_bye_1);
	    	txt_page_bye_2 = (TextView)findViewById(R.id.txt_page_bye_2);
	    	
	    	layout_progress_1 = (LinearLayout)findViewById(R.id.layout_progress_1);
	    	layout_progress_2 = (LinearLayout)findViewById(R.id.layout_progress_2);
	    	progress_bar_1 = (ProgressBar)findViewById(R.id.progress_bar_1);
	    	progress_bar_2 = (ProgressBar)findViewById(R.id.progress_bar_2);
	    	text_percent_1 = (TextView)findViewById(R.id.text_percent_1);
	    	text_percent_2 = (TextView)findViewById(R.id.text_percent_2);
	    	
	    	edit_name = (EditText)findViewById(R.id.edit_name);
	    	
	    	btn_previous = (Button)findViewById(R.id.btn_Previous);
	    	btn_previous.setOnClickListener(btnClickListener);
	    	
	    	btn_next = (Button)findViewById(R.id.btn_next);
	    	btn_next.setOnClickListener(btnClickListener);
	    	
	    	btn_other = (Button)findViewById(R.id.btn_Other);
	    	btn_other.setOnClickListener(btnClickListener);
	    	
	    	// Start on the turn-off page in its instruction state, with no discovery running.
	    	page = PAGE_TURN_OFF;
	    	changeLayout(PAGE_TURN_OFF, 0);
		}		
	}

	public void onStop(){
		Log.i(TAG, "onStop()");
		super.onStop();
	}	

	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
	}
    
	// handle button click
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Next on either waiting page switches to its waiting state (option 1) and then starts
			// discovery with handler_general; page stays unchanged so the results are read against
			// the page that started them.
			if (v == btn_next) {
				Log.i("", "page="+page+", btn_next");
				if (page == PAGE_TURN_OFF) {
					changeLayout(PAGE_TURN_OFF, 1);
					Common.BTDiscovery_start(Settings_Wizard_First_Time_Connection.this, handler_general);
				} else if (page == PAGE_TURN_ON) {
					changeLayout(PAGE_TURN_ON, 1);
					Common.BTDiscovery_start(Settings_Wizard_First_Time_Connection.this, handler_general);
				} else if (page == PAGE_NAME) {
					// The name is stored before the bye page calls setResult, so it goes out with
					// the OK result; type "X" gets option 9, which adds a second line of text.
					m_intentResult.putExtra("NAME", edit_name.getText().toString());
					page = PAGE_BYE;
					if (m_strType0.equals("X")) {
						changeLayout(PAGE_BYE, 9);
					} else {
						changeLayout(PAGE_BYE, 0);		
					}
				} else if (page == PAGE_BYE) {	    				    		
					// The result was already set when the bye page was shown, so finishing returns
					// it.
					Settings_Wizard_First_Time_Connection.this.finish();
				} else {
					page = PAGE_BYE;
				}
			} else if (v == btn_other) {
				// Bypass or cancel stops any running discovery and its progress ticks before jumping
				// to the bye page with RESULT_CANCELED.
				Common.BTDiscovery_stop();
				cancel_timer_progress();
				page = PAGE_BYE;
				changeLayout(PAGE_BYE, 1); // bypass
			} else if (v == btn_previous)  {				 
				// Previous acts only from the turn-on page or the bye page, and both restart at
				// the turn-off page; on the bye page it is enabled only after bypass or error.
				if (page == PAGE_TURN_ON) {
					page = PAGE_TURN_OFF;
					changeLayout(PAGE_TURN_OFF, 0);
		 		} else if (page == PAGE_BYE) {
		 			page = PAGE_TURN_OFF;
		 			changeLayout(PAGE_TURN_OFF, 0);
		 		} 
			} 
			 
		}
	};
	
    /**
     * Hides all four pages, resets the three button labels, then shows the page chosen by _page.
     * _option picks a sub-state: on the waiting pages 0 is the instruction and 1 the wait, which
     * restarts progress and the tick timer; on the bye page 0 and 9 give RESULT_OK, 1
     * RESULT_CANCELED and 2 RESULT_FIRST_USER. The name page ignores it.
     */
    private void changeLayout(int _page, int _option) {
    	
    	wiz_page_1.setVisibility(View.GONE);
    	wiz_page_2.setVisibility(View.GONE);
    	wiz_page_3.setVisibility(View.GONE);
    	wiz_page_bye.setVisibility(View.GONE);

    	btn_previous.setText(R.string.lblDialogPrevious);
    	btn_other.setText(R.string.lblDialogBypass);
    	btn_next.setText(R.string.lblDialogNext);
    	
    	switch (_page) {
    	case PAGE_TURN_OFF: { // turn off
    		Log.i(TAG, "changeLayout(), PAGE_TURN_OFF, _option="+_option);    		
    		
    		wiz_page_1.setVisibility(View.VISIBLE);
    		
    		btn_previous.setVisibility(View.VISIBLE);
    		// Nothing comes before the first page, so Previous is shown but disabled.
    		btn_previous.setEnabled(false);
    		btn_other.setVisibility(View.VISIBLE);
    		btn_other.setEnabled(true);
    		GuideCentline2.setVisibility(View.VISIBLE);
    		btn_next.setVisibility(View.VISIBLE);
    		    		
        	if (_option == 0) {
        		txt_page_1.setText(R.string.lbl_swftc_turn_off); 
        		layout_progress_1.setVisibility(View.GONE);        		
        		btn_other.setText(R.string.lblDialogBypass);
            	btn_next.setEnabled(true);
    		} else if (_option == 1) {    			
    			txt_page_1.setText(R.string.lblPleaseWait);
        		layout_progress_1.setVisibility(View.VISIBLE);        		
        		btn_other.setText(R.string.lblDialogCancel);
            	btn_next.setEnabled(false); 
            	
            	nTimerCount = 0;
            	// The immediate refresh shows 0% (0*100/13) before the first timer tick one second
            	// later.
            	handler_general.sendEmptyMessage(MSG1_PROGRESS_REFRESH);
            	schedule_timer_progress();
    		}
        	}
    		break;
    	case PAGE_TURN_ON: { // turn on
    		Log.i(TAG, "changeLayout(), PAGE_TURN_ON, _option="+_option);    		
    		
    		wiz_page_2.setVisibility(View.VISIBLE);
    		
    		btn_previous.setVisibility(View.VISIBLE);
    		btn_previous.setEnabled(true);
    		btn_other.setVisibility(View.VISIBLE);
    		btn_other.setEnabled(true);
        	GuideCentline2.setVisibility(View.VISIBLE);
        	btn_next.setVisibility(View.VISIBLE);
    		    		
    		if (_option == 0) {
    			txt_page_2.setText(R.string.lbl_swftc_turn_on); 
        		layout_progress_2.setVisibility(View.GONE);
        		btn_other.setText(R.string.lblDialogBypass);
            	btn_next.setEnabled(true);
		    } else if (_option == 1) {		    	
		    	txt_page_2.setText(R.string.lblPleaseWait);
		    	layout_progress_2.setVisibility(View.VISIBLE);
		    	// While discovery runs, Previous is disabled too, so the wait ends only through
		    	// Cancel or a discovery message.
		    	btn_previous.setEnabled(false);
		    	btn_other.setText(R.string.lblDialogCancel);
		    	btn_next.setEnabled(false); 
		    	
		    	nTimerCount = 0;
		    	handler_general.sendEmptyMessage(MSG1_PROGRESS_REFRESH);
            	schedule_timer_progress();
		    }
        	}
    		break;    		
    	case PAGE_NAME: { // name
    		Log.i(TAG, "changeLayout(), PAGE_TURN_NAME");
    		
    		wiz_page_3.setVisibility(View.VISIBLE);
    		
    		btn_previous.setVisibility(View.VISIBLE);
    		btn_previous.setEnabled(false);
    		// The name page hides Other, so only Next leads on from here.
    		btn_other.setVisibility(View.GONE);
    		btn_other.setEnabled(false);
    		GuideCentline2.setVisibility(View.GONE);
    		btn_next.setVisibility(View.VISIBLE);    		
    		btn_next.setEnabled(true);    		
    		
    		edit_name.setText(m_strName0);
        	}
    		break;
    	case PAGE_BYE: { // bye    		
			Log.i(TAG, "changeLayout(), PAGE_BYE, _option="+_option+" (0=OK, 1=bypass, 2=error)");
			
    		wiz_page_bye.setVisibility(View.VISIBLE);
    		
    		btn_other.setVisibility(View.GONE);
        	GuideCentline2.setVisibility(View.GONE);
        	btn_next.setVisibility(View.VISIBLE);
        	btn_next.setText(R.string.lblDialogFinish);
        	btn_next.setEnabled(true);
        	
        	Log.i(TAG, "getLocalClassName()="+getLocalClassName());
        	// Every bye outcome tags the result with this activity's class name.
        	m_intentResult.putExtra(Common.ACTIVITY_RESULT_FROM, getLocalClassName());
        	
    		if (_option == 0) { // OK
    			txt_page_bye_1.setText(R.string.lbl_swftc_bye_ok); 
        		txt_page_bye_2.setText("");
        		btn_previous.setVisibility(View.VISIBLE);
            	btn_previous.setEnabled(false);
        		setResult(Activity.RESULT_OK, m_intentResult);
    		} else if (_option == 1) { // bypass    			
    			txt_page_bye_1.setText(R.string.lbl_swftc_bye_bypass);
        		txt_page_bye_2.setText("");
        		btn_previous.setVisibility(View.VISIBLE);
            	btn_previous.setEnabled(true);
            	
            	setResult(Activity.RESULT_CANCELED, m_intentResult);
		    } else if (_option == 2) { // error
		    	txt_page_bye_1.setText(R.string.lbl_swftc_bye_failed);
        		txt_page_bye_2.setText("");
        		btn_previous.setVisibility(View.VISIBLE);
            	btn_previous.setEnabled(true);
            	
            	setResult(Activity.RESULT_FIRST_USER, m_intentResult);
		    } else if (_option == 9) { // OK, type "X"
		    	txt_page_bye_1.setText(R.string.lbl_swftc_bye_ok);
        		txt_page_bye_2.setText(R.string.lbl_swftc_bye_ok_9);
        		btn_previous.setVisibility(View.VISIBLE);
        		btn_previous.setEnabled(false);
        		setResult(Activity.RESULT_OK, m_intentResult);
		    }
	    	}
    		break;
    	}
    	    	   	    	
        // Closes the soft keyboard, which the name field may have left open, on every page change.
        View view = this.getCurrentFocus();  
        if (view != null) {  
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    	
    }	
	
    /**
     * Aliases of Common's discovery codes; BTDiscovery_start receives handler_general, whose
     * switch matches on these.
     */
    private final static int MSG1_BT_DISCOVERY_NEW_FOUND = Common.BT_DISCOVERY_NEW_FOUND;
    private final static int MSG1_BT_DISCOVERY_FINISHED = Common.BT_DISCOVERY_FINISHED; 	
	private final static int MSG1_BT_DISCOVERY_FAILED = Common.BT_DISCOVERY_FAILED;
	private final static int MSG1_PROGRESS_REFRESH = Common.BT_DISCOVERY_TIMER;
	
    /**
     * Created without a Looper while the activity is built, so it handles discovery results and
     * timer ticks on the UI thread.
     */
    private Handler handler_general = new Handler() {

	  		public void handleMessage(Message msg) {

		  		Log.i(TAG, "handler_general, what="+msg.what+", obj="+msg.obj);
		  		
		  		switch (msg.what) {
		  		
		  		case MSG1_BT_DISCOVERY_FAILED:
		  			cancel_timer_progress();
		  			page = PAGE_BYE;
		  			changeLayout(PAGE_BYE, 2); // error
		  			break;
		  		
		  		case MSG1_BT_DISCOVERY_NEW_FOUND:
	  			{
		  			String strAddress = (String)msg.obj;
		  			Log.i(TAG, "BT_DISCOVERY_NEW_FOUND, strAddress="+strAddress+" (m_strAddress0="+m_strAddress0+")");
		  			
		  			// Other addresses are ignored. Seeing the target on the turn-off page ends the
		  			// wizard with the error result; seeing it on the turn-on page stops discovery
		  			// and moves to the name page.
		  			if (strAddress.equals(m_strAddress0)) {
		  			
		  				if (page == PAGE_TURN_OFF){
		  					Common.BTDiscovery_stop();
		  					cancel_timer_progress();
		  					page = PAGE_BYE;
		  					changeLayout(PAGE_BYE, 2); // error
		  				} else if (page == PAGE_TURN_ON) {		  					
		  					// 13 is the tick count that maps to 100%.
		  					nTimerCount = 13;
		  					handler_general.sendEmptyMessage(MSG1_PROGRESS_REFRESH);		  					
		  					Common.BTDiscovery_stop();
		  					cancel_timer_progress();		  					
		  					page = PAGE_NAME;
		  					changeLayout(PAGE_NAME, -1);
		  				}
		  			}
	  			}
	  			break;	
		  	
		  		case MSG1_BT_DISCOVERY_FINISHED:
		  		{
		  			Log.i(TAG, "BT_DISCOVERY_FINISHED, page=0");
					nTimerCount = 13;
		  			handler_general.sendEmptyMessage(MSG1_PROGRESS_REFRESH);
					cancel_timer_progress();
					
					// A finished run on the turn-off page means the address was never seen: type
					// "L" moves to the turn-on page, type "X" goes straight to the name page, and
					// any other type only stops the progress. On the turn-on page, finishing
					// without the address is an error.
					if (page == PAGE_TURN_OFF){
						if (m_strType0.equals("L")) {	// if local, go to "Turn on" page. 
							page = PAGE_TURN_ON;
							changeLayout(PAGE_TURN_ON, 0);
						} else if (m_strType0.equals("X")) {	// if type "X", go to "Name" page. 
							page = PAGE_NAME;
							changeLayout(PAGE_NAME, -1);
						}
					} else if (page == PAGE_TURN_ON) {
		  				page = PAGE_BYE;
		  				changeLayout(PAGE_BYE, 2); // error
					}		  					
		  		}
		  		break;
		  		
		  		case MSG1_PROGRESS_REFRESH:
		  		{
		  			// Integer percent of 13 ticks, e.g. 6 ticks give 600/13 = 46; from tick 14 the
		  			// value passes 100 and is capped, since ticks continue until the timer is
		  			// cancelled.
		  			int nPercentage = nTimerCount * 100 / 13;		
		  			if (nPercentage > 100) {
		  				nPercentage = 100;
		  			}
		  			
		  			// Only the current waiting page's bar is updated; on other pages the count
		  			// still advances.
		  			if (page == PAGE_TURN_OFF) { 
		  				progress_bar_1.setProgress(nPercentage);
		  				text_percent_1.setText(nPercentage + "%");
		  			} else if (page == PAGE_TURN_ON) {
		  				progress_bar_2.setProgress(nPercentage);
		  				text_percent_2.setText(nPercentage + "%");
	  				}
		  			
		  			nTimerCount++;
		  		}
		  		break;		  		
		  		}
	  		}
    };
	
	/**
	 * Replaces any running timer with a new one whose single task fires after one second. Being
	 * synchronized with cancel_timer_progress and with the task's own check means a cancelled
	 * timer posts no further tick.
	 */
	private synchronized void schedule_timer_progress() {
		if (m_timer_progress != null) {
			m_timer_progress.cancel();		
		}
		final Timer timer = m_timer_progress = new Timer();
		TimerTask timer_task = new TimerTask() {
		  	public void run() {  			
		  		// Each run posts one progress tick and schedules the next one second later, so
		  		// ticks repeat until cancel_timer_progress() is called. The Handler delivers them
		  		// on the UI thread. A tick whose timer was cancelled or replaced meanwhile does
		  		// nothing.
		  		synchronized (Settings_Wizard_First_Time_Connection.this) {
		  			if (m_timer_progress != timer) return;
		  			handler_general.sendEmptyMessage(MSG1_PROGRESS_REFRESH);
		  			schedule_timer_progress();
		  		}
		  	}
		};
		m_timer_progress.schedule(timer_task, 1*1000); // 1 sec						
	}
	
	/**
	 * Stopping twice is harmless, and nulling the field makes a task that is already running fail
	 * its identity check.
	 */
	private synchronized void cancel_timer_progress() {
		if (m_timer_progress != null) {
			m_timer_progress.cancel();
			m_timer_progress = null;
		}
	}
	
}

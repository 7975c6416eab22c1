/*
 * Searches for nearby Bluetooth devices whose names match the switch patterns and lets the user
 * pick one. Each onResume presses the refresh button, which clears the list, registers mReceiver
 * for the found, started and finished broadcasts, and starts discovery. For each named, matching,
 * not yet listed address, mReceiver derives a port number and a type letter from the name, looks
 * up a stored nickname in Common's arrays, and adds an Item_File. Picking a row returns name,
 * nickname, address, port and type as extras BTSWITCH-p1 to p5 with RESULT_OK; with no Bluetooth
 * adapter only a not-found message goes back in p1.
 */
package net.jaldanix.BTSwitch3;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class BluetoothSwitchDiscovery extends Activity  {
	// Debugging
    private static final String TAG = "BTSwitchDiscovery"; 
    private static final boolean D = true;
	
	private ImageView m_IVback;
	private Button m_butBack1;
	private TextView m_butBack2;
	private Button m_btn_refresh;
	private TextView        txtStatus;

	private ArrayAdapter<Item_File> m_aaFoundDevice;
	private Intent intent1 = new Intent();
	/**
	 * Addresses added during the current search, filled from slot 0 up to m_nFound; the receiver
	 * checks all 99 slots for duplicates.
	 */
	private String[] m_strFound_Address = new String[99];
	/**
	 * Count of devices added in this search, and also the index of the next free slot in
	 * m_strFound_Address.
	 */
	private int m_nFound = 0;
	private String[] m_strPaired = new String[99];
	
	public String SETTING_PREF = "BTSwitch_Pref";
	public String SHARED_MSG_ADDRESS   ="Address";
	public String SHARED_MSG_NICKNAME   ="Nickname";

	 private List<Item_File> m_lstBTItem = new ArrayList<Item_File>();
 
	 /**
	  * Serves both as a substring a name must contain and as the marker after which the port
	  * number is read.
	  */
	 private String match_DeviceNameString="BTSwitch";
	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);		
		Log.i(TAG, "onCreate");		
		setContentView(R.layout.discovery);
		// UI layout
		m_butBack1 = (Button) findViewById(R.id.butBack1);
		m_butBack1.setOnClickListener(btnListener);		
		m_butBack2 = (TextView) findViewById(R.id.butBack2);
		m_butBack2.setOnClickListener(btnListener);
		m_IVback = (ImageView) findViewById(R.id.IVback);
		m_IVback.setOnClickListener(btnListener);
		m_btn_refresh=(Button) findViewById(R.id.btn_refresh);
		m_btn_refresh.setOnClickListener(btnListener);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setText(R.string.msgSearching); 
	}//end onCreate	


	@Override
	protected void onResume() {
	    super.onResume();
	    // Simulating the click starts a fresh search whenever the activity comes to the
	    // foreground, including right after onCreate.
	    m_btn_refresh.performClick();
	}//end onResume
	

	@Override
	protected  void  onStop()
	{
	   super.onStop(); //Must be first
	   Log.i("Discovery","onStop()");
	   // without an adapter the receiver was never registered
	   if (Common.mBluetoothAdapter != null) {
		   // Stops the scan once the activity is no longer visible, before the receiver is
		   // detached.
		   Common.mBluetoothAdapter.cancelDiscovery();
		   unregisterReceiver(mReceiver);
	   }
	   
	}//end onStop
	
	
	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Any of the three back controls closes the screen without setting a result.
			if(view==m_butBack1 || view==m_butBack2 ||view==m_IVback){
	        
				finish();
	      
			}else if(view==m_btn_refresh){
				Log.i(TAG, "m_btn_refresh");
				txtStatus.setText(R.string.msgSearching);
				// The button is enabled again at the end of this same call, right after discovery
				// is started, not when discovery finishes.
				m_btn_refresh.setEnabled(false);
				refreshListView();
				
	        }
		}
	};
	
	  /**
	   * True only for one or more ASCII digits, so "" and "2L" give false.
	   */
	  public static boolean isNumeric(String str)
	  {
	    Pattern pattern = Pattern.compile("[0-9]+");
	    return pattern.matcher(str).matches();
	  }
	  
	private void refreshListView(){
		if (Common.mBluetoothAdapter != null) {
		 
			  int i=0;
			  for ( i=0;i<99; i++) m_strPaired[i]="";
			  int nCount=0;
			  Set<BluetoothDevice> pairedDevices = Common.mBluetoothAdapter.getBondedDevices();
			  // If there are paired devices
			  if (pairedDevices.size() > 0) {
				  // Loop through paired devices
				  for (BluetoothDevice device : pairedDevices) {
					  // Remember the address of each paired device
					  if(D)  Log.i(TAG, "Known paired: "+device.getName());
					  m_strPaired[nCount]=device.getAddress(); nCount++;
				  }

			  }
			
		  
			
			// Results of any earlier search are dropped; the adapter built below wraps this same
			// list, so items the receiver adds appear once it calls notifyDataSetChanged.
			m_lstBTItem.clear();
			 
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	
			registerReceiver(mReceiver, filter);
			IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			registerReceiver(mReceiver, filter1);
			IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, filter2);
			 
			// A false return is only logged; the status stays on the searching message.
			boolean stat = Common.mBluetoothAdapter.startDiscovery();  
			if ( ! stat) {
				Log.w("BluetoothDiscovery", "startDiscovery failed *****");
			} else {
				 if(D)  Log.i("BluetoothDiscovery", "startDiscovery going on");
			}

			  
			final ListView listView1 = (ListView) findViewById(R.id.ListView01);
			// Slots are set to "" so the equals check in onReceive never meets null, and each search
			// fills them from the first. Broadcasts reach the receiver on the main thread, so none
			// arrives before this method returns.
			for ( i=0;i<99; i++) m_strFound_Address[i]="";
			m_nFound = 0;
			
			
			m_aaFoundDevice = new Adapter_FileList(this, R.layout.file_row, m_lstBTItem);

			
	  	   listView1.setAdapter(m_aaFoundDevice);

	       
	       listView1.setOnItemClickListener(clicklist);
	       
	       m_btn_refresh.setEnabled(true);
	       
	       // Returning true for down, outside and cancel means the ListView's own onTouchEvent
	       // does not receive those events; up returns false and is passed on.
	       listView1.setOnTouchListener(new View.OnTouchListener()
	    	  {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		                boolean bResult=false;
		                switch(event.getAction())
		                {
		                    case MotionEvent.ACTION_DOWN:
		                    {
		                    	 if(D)  Log.i("onTouch","Down ("+event.getX()+","+event.getY()+")");
		                        
		                    	v.setBackgroundColor(Color.BLACK);
		   	      	        
		                        bResult = true;
		                        
		                        break;
		                    }//end action
		                    case MotionEvent.ACTION_UP:
		                    {
		                        if(D)  Log.i("onTouch","Up ("+event.getX()+","+event.getY()+")");
		                        break;
		                    }//end action
		                    case MotionEvent.ACTION_OUTSIDE:
		                    {
		                        if(D)  Log.i("onTouch","Outside");
		                        v.setBackgroundColor(Color.BLACK);
		                        bResult = true;
		                        break;
		                    }//end action
		                    case MotionEvent.ACTION_CANCEL:
		                    {
		                        if(D)  Log.i("onTouch","Cancel");
		                        v.setBackgroundColor(Color.BLACK);
		                        bResult = true;
		                        break;
		                    }//end action
		                 }
		                
		                return bResult;
		            }//onTouch
		        });
			}
			else
			{ // no bluetooth adapter
				// The not-found text goes in BTSWITCH-p1, the key that a selection fills with
				// "name(address)".
				CharSequence message =  getString(R.string.msgNotFound);
				intent1.putExtra("BTSWITCH-p1", message);
				setResult(RESULT_OK, intent1);
				finish();
			}  
		
	}//end refreshListView
	
	// Create a BroadcastReceiver for discovery events
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.i("btDiscover", intent.toString());
	        // Started and finished only log or update the status; the found check below is a
	        // separate if, not part of this chain.
	        if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
	        {
	        	Log.i("BluetoothDiscovery", "discovery started");
	        } 
	    	else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	    		Log.i("BluetoothDiscovery", "discovery finished");
	    		// Once discovery ends the status changes to the refresh prompt, replacing the
	    		// found message if devices were listed.
	    		txtStatus.setText(R.string.msgRefresh);
	        } 
	        
	        if (BluetoothDevice.ACTION_FOUND.equals(action))
	        {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	            // A device whose name is null is not recorded as found, so a later broadcast
	            // carrying its name can still add it.
	            if(device.getName()!=null) {

					Log.i(TAG, "Found candidate: " + device.getName() + " (" +
					device.getAddress() +  ") - skipped."+device.getBluetoothClass().getMajorDeviceClass()+","+device.getBluetoothClass().getDeviceClass());

					// A name matches if it contains "BTSwitch", "BTSWITCH" or "ISSC_SPP" anywhere,
					// or equals "BTSPP" exactly, as in Common's discovery.
					if(device.getName().lastIndexOf(match_DeviceNameString)>=0 || device.getName().lastIndexOf("BTSWITCH")>=0 || device.getName().lastIndexOf("ISSC_SPP")>=0 || device.getName().equals("BTSPP")){
						
						boolean   bVerified=false;
						 	
						int i=0;
						
						// bVerified becomes true when the address is in
						// Common.m_lstAddress_Verified and is passed on to the Item_File.
						for(i=0;i<Common.m_lstAddress_Verified.size();i++){								
							if(Common.m_lstAddress_Verified.get(i).equals(device.getAddress())){
								bVerified=true;
								break;
							}//if 
						}//for
						
						
						
							// check if this is a newly found device
						boolean bNewFound=true;
						// Empty slots hold "" and never equal a device address, so only addresses
						// already added this search mark a device as old.
						for ( i=0;i<99; i++){
							if ( m_strFound_Address[i].equals( device.getAddress() )){
								bNewFound=false;
								Log.i(TAG, "[Old Found] : "+device.getName() + ",m_strFound_Address[i]:"+m_strFound_Address[i]);									
								break;
							}
						}//for
											
						if( bNewFound ){
							Log.i(TAG, "[New Found] : "+device.getName() + " (" + device.getAddress() + ")");
							
							// The address takes the slot at m_nFound before parsing; the counter
							// moves on only after the item is added.
							m_strFound_Address[m_nFound]=device.getAddress();
							String port="";  // number taken from the device name
							String type="";  // "X" or "L"
							
							if(device.getName().lastIndexOf(match_DeviceNameString)>=0){
								// nPortAt is the index just past the last "BTSwitch"; for
								// "BTSwitch4" it is 0 + 8 = 8, and since "4" is a digit the port
								// becomes "4" with type X.
								int nPortAt=device.getName().lastIndexOf(match_DeviceNameString)+match_DeviceNameString.length();
								String getLastOneString=device.getName().substring(device.getName().length()-1, device.getName().length());
								Log.i(TAG, device.getName()+">> getLastOneString="+getLastOneString+",device2.getName().length())="+device.getName().length());			
								
								if(isNumeric(getLastOneString)){
									// The port is read from just after "BTSwitch", wherever it
									// stands in the name.
									port=device.getName().substring(nPortAt, device.getName().length());	
									type="X";
								}
								else
								if (getLastOneString.equals("h")){									
									port="1";type="X";
								}else{
									// Otherwise the last character is the type and the text
									// between is the port: "BTSwitch2L" gives substring(8, 9) =
									// "2", type L, while "BTSwitch3Z" gives port 3, type X.
									port=device.getName().substring(nPortAt, device.getName().length()-1);	
									Log.i("by kim ", "port="+port);
									type=getLastOneString;
									if ( !type.equals("L") ) type="X";
								}
							}//if
							else{
								// Names matched only by "BTSWITCH", "ISSC_SPP" or "BTSPP" always get
								// port 2, type X.
								port="2";type="X";
							}							
							
							// A name with no number after "BTSwitch" ("BTSwitchL", "BTSwitchAB")
							// has one port, as "BTSwitch" has.
							if (!isNumeric(port)) port="1";
							
							 // look up a stored nickname for this address
							String bt_Nickname="";
							String bt_Name="";
							// Common.m_strAddress is scanned over all MAX_NICKNAME slots, and every
							// slot must be non-null for equals.
							for (  i=0; i<Common.MAX_NICKNAME; i++ ){						    	 	
								if( Common.m_strAddress[i].equals(device.getAddress())){
									bt_Name=Common.m_strNickname[i];
									bt_Nickname=bt_Name;
									break;
						    	}//if													
							}//end for						
							// Without a stored nickname the device name is shown and bt_Nickname
							// stays "".
							if ( bt_Name.equals("")) bt_Name=device.getName();
							
							Log.i("look ", "bt_Nickname="+bt_Nickname+", Name="+device.getName());
							Item_File itemFolder = new Item_File( bt_Name, device.getAddress(), Integer.parseInt(port),type,bVerified,bt_Nickname);
								
							m_lstBTItem.add(itemFolder);
							m_nFound=m_nFound+1;
					
							m_aaFoundDevice.notifyDataSetChanged();
							// Switches the status from searching to found once the first device
							// has been listed.
							if ( m_nFound>0) txtStatus.setText(R.string.msgFound);
						}//if
					}//if
	            }//if
	        }//if			
		}//onReceive
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}//end onConfigurationChanged
	
	/**
	 * Reads the chosen row from m_lstBTItem by position, so the returned name is the nickname when
	 * one is stored, and finishes with RESULT_OK.
	 */
	private AdapterView.OnItemClickListener clicklist = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			
			Log.e("look ", "bt_Nickname="+m_lstBTItem.get(position).getnickName()+",Name="+m_lstBTItem.get(position).getname());
			intent1.putExtra("BTSWITCH-p1", m_lstBTItem.get(position).getname()  +"("+m_lstBTItem.get(position).getmac() +")"  );
			intent1.putExtra("BTSWITCH-p2", m_lstBTItem.get(position).getnickName()   );
			
			intent1.putExtra("BTSWITCH-p3", m_lstBTItem.get(position).getmac());
			intent1.putExtra("BTSWITCH-p4", m_lstBTItem.get(position).getport());			
			intent1.putExtra("BTSWITCH-p5", m_lstBTItem.get(position).gettype());
			setResult(RESULT_OK, intent1);
			finish();
		}
	
		
	};


}//BluetoothSwitchDiscovery

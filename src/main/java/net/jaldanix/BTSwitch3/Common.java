/*
 * Holds the app's shared Bluetooth state and helpers in static fields: one adapter, one socket and
 * stream pair used by every caller, preference key names, message codes and a nickname table.
 * Discovery starts in BTDiscovery_start, which stores a context and handler, registers one
 * receiver for the found, started and finished broadcasts, and starts scanning. The receiver
 * forwards matching device addresses to that handler until the finished broadcast or
 * BTDiscovery_stop unregisters it. BTSend writes to outStream and echoes each command to the
 * handler set by set_handler_control, while start_inStream_listener posts incoming text from a
 * background thread. BTDisconnect closes the streams and the socket.
 */
package net.jaldanix.BTSwitch3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Common {
	// Common variables

	static final public int ACTIVITY_RESULT_ID = 1;
	
	static public String ACTIVITY_RESULT_FROM = "ACTIVITY_RESULT_FROM";
	
	// Debug
	static private String TAG = "Common";
	static public boolean g_bTraceMode = false;
	
	// UI states
	static public final int UI_DEFAULT = 0;
	static public final int UI_EXPEND = 1;
	static public final int UI_FOLD = 2;
	
	// BT RFCOMM SPP connection
	static public final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// BT Common data
	static public BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Shared by all callers; BTDisconnect closes this socket but does not reset the field.
	 */
	static public BluetoothSocket btSocket = null;
	static public BluetoothSocket btSocket_in = null;
	/**
	 * BTSend writes to outStream and start_inStream_listener reads inStream, so each must be
	 * non-null before those methods are called.
	 */
	static public OutputStream outStream = null;
	static public InputStream inStream = null;
	
	static public BluetoothDevice m_btdevice = null;
	
	// BT Control data
	static public List<Item_Switch> lstSwitchItem = new ArrayList<Item_Switch>();
	
	// Nickname
	static public final int MAX_NICKNAME = 100;
	static public String SETTING_PREF = "BTSwitch_Pref";
	static public String SHARED_MSG_STDNAME_0 = "StdName_0";
	static public String SHARED_MSG_NICKNAME_0 = "Nickname_0";
	static public String SHARED_MSG_ADDRESS_0 = "Address_0";
	static public String SHARED_MSG_VERIFIED_0 = "Verified_0";
	static public String SHARED_MSG_OPT_AUTO_CONNECT = "isAutoConnect";
	static public String SHARED_MSG_PORTS = "Ports";
	static public String SHARED_MSG_TYPE = "Type";
	/**
	 * read_nickname uses these three as key prefixes with the slot index appended: slot 7 reads
	 * the keys Address7, Nickname7 and LastUpdate7.
	 */
	static public String SHARED_MSG_ADDRESS = "Address";
	static public String SHARED_MSG_NICKNAME = "Nickname";
	static public String SHARED_MSG_LASTUPDATE = "LastUpdate";
	
	// Show settings
	static public String SHARED_MSG_SHOW_SIZE = "Show_size";
	static public String SHARED_MSG_SHOW_MOTHER = "Show_mother";
	static public String SHARED_MSG_SHOW_INDEX = "Show_index_2n";
	static public String SHARED_MSG_SHOW_VALUE = "Show_value_2n";
	
	// Group settings
	static public String SHARED_MSG_GROUP_SIZE = "Group_size";
	static public String SHARED_MSG_GROUP_MOTHER = "Group_mother";
	static public String SHARED_MSG_GROUP_NAME = "Group_name";
	static public String SHARED_MSG_GROUP_INDEX = "Group_index";
	static public String SHARED_MSG_GROUP_MEMBER = "Group_member";
	
	/**
	 * Parallel arrays of MAX_NICKNAME slots, filled by read_nickname, where index i holds the
	 * values stored under suffix i. The slots stay null until read_nickname has run, and unused
	 * slots then hold empty strings.
	 */
	static public String [] m_strAddress = new String [MAX_NICKNAME];
	static public String [] m_strNickname = new String [MAX_NICKNAME];
	static public String [] m_strLastUpdate = new String [MAX_NICKNAME];
	
	// Address verified
	static public final int MAX_VERIFIED_ADDRESS = 100;
	static public String SHARED_MSG_ADDRESS_VERIFIED="ADDRESS_VERIFIED";
	static public List<String> m_lstAddress_Verified = new ArrayList<String>();

	/*
	 * Result code for BT control 
	 */
	// Connection
	static public final int BT_CONNECTION_OK = 20;
	/**
	 * The result codes fall in separate ranges (discovery 10-14, connection 20-24, control 30-49),
	 * so one handler can tell them apart by Message.what.
	 */
	static public final int BT_CONNECTION_CANNOT_CONNECT = 21;
	static public final int BT_CONNECTION_CANNOT_OPEN = 22;
	static public final int BT_CONNECTION_NOT_CONNECTED = 23;
	static public final int BT_CONNECTION_QUERY_DEVICE = 24;
	
	// Control
	static public final int BT_CONTROL_2D_SHOW = 30;
	static public final int BT_CONTROL_2D_SEND = 31;
	static public final int BT_CONTROL_RECEIVE = 32;
	static public final int BT_CONTROL_SHOW_DEBUG = 33;
	static public final int BT_CONTROL_SHOW_ITEM = 34;
	static public final int BT_CONTROL_RELINK_NEXT = 35;
	static public final int BT_CONTROL_RELINK_TIMEOUT = 36;
	static public final int BT_CONTROL_RELINK_PLEASE_WAIT = 37;
	static public final int BT_CONTROL_RELINK_FINISH = 38;
	static public final int BT_CONTROL_OFFLINK_NEXT = 39;
	static public final int BT_CONTROL_OFFLINK_TIMEOUT = 40;
	static public final int BT_CONTROL_OFFLINK_PLEASE_WAIT = 41;
	static public final int BT_CONTROL_OFFLINK_FINISH = 42;
	
	static public final int BT_CONTROL_GROUP_DELETE = 43;
	static public final int BT_CONTROL_GROUP_NAME = 44;
	static public final int BT_CONTROL_GROUP_SELECT = 45;

	static public final int BT_CONTROL_GROUP_2D_SHOW = 46;
	static public final int BT_CONTROL_GROUP_2D_SEND = 47;
	static public final int BT_CONTROL_EXPECTING_SW = 48;

	static public final int BT_CONTROL_REFRESH_SWITCHLIST = 49;
	/**
	 * Target of the debug echo in BTSend, so it must be set through set_handler_control before
	 * BTSend is called.
	 */
	static private Handler handler_control = null;
	static public void set_handler_control(Handler _handler)
	{
		handler_control = _handler;
	}
	
	// Discovery
	static public final int BT_DISCOVERY_FAILED = 10;
	static public final int BT_DISCOVERY_FINISHED = 11;
	static public final int BT_DISCOVERY_NEW_FOUND = 12;
	static public final int BT_DISCOVERY_CANCELED = 13;
	static public final int BT_DISCOVERY_TIMER = 14;
	/*
	 * End of result code for BT control 
	 */
	
	
	static public void BTDisconnect()
	{
		// Closes the output stream, then the input stream, then the socket, each in its own try so
		// a failure on one still lets the others close. The fields keep their references
		// afterward.
		if( outStream != null )
        {
            try
            {
            	outStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "onPause : Couldn't flush output stream.", e);
            }
		}
		
        if( inStream != null )
        {
            try
            {
            	inStream.close();
            }
            catch (IOException e2)
            {
                Log.e(TAG,"onPause : Unable to close socket.", e2);  
            }
		}
        
        if( btSocket != null )
        {
            try
            {
                btSocket.close();
            }
            catch (IOException e2)
            {
                Log.e(TAG,"onPause : Unable to close socket.", e2);
            }               
		}             
	}

	/**
	 * Encodes the text with the platform default charset, then writes and flushes it. A write
	 * error is only printed, and the debug echo is still posted. The echo marks each carriage
	 * return, so A1\r reaches the handler as A1<CR> under BT_CONTROL_SHOW_DEBUG.
	 */
	static public void BTSend(String _out)
	{
		Log.d(TAG, "BTSend: "+_out );
		
		byte [] msgBuffer = _out.getBytes();
		try
		{
			outStream.write(msgBuffer);
			outStream.flush();
		} catch (Exception e)
		{				
			e.printStackTrace();
		}
		
		String strDebug = _out.replaceAll("\r", "<CR>");
		Message msg = new Message();
		msg.what = BT_CONTROL_SHOW_DEBUG;
		msg.obj = strDebug;
		handler_control.sendMessage(msg);
	}

	
    /**
     * Starts a thread that blocks on inStream and posts each chunk read, as a String under
     * BT_CONTROL_RECEIVE, to the given handler. Chunks follow read boundaries of up to 1024 bytes,
     * so one reply can arrive split over several messages, or several replies can arrive in one.
     * The thread ends when read returns -1 or throws.
     */
    static public void start_inStream_listener( final Handler _handler )
    {
    	new Thread( new Runnable()
    	{
			public void run() 
			{
				Log.d (TAG, "start_inStream_listener()... begin");
				byte[] buffer = new byte[1024];
				int nByte;
				try
				{
					// Stop when the remote side closes the stream
					while( (nByte = inStream.read(buffer)) != -1 )
					{
						// Decodes only the nByte bytes filled by this read, using the platform
						// default charset, so a multi-byte character cut at a chunk edge is
						// decoded in two parts.
						String strIn = new String (buffer, 0, nByte);
						Log.e(TAG, "received: " + strIn.replaceAll("\r", "<CR>"));
						
						Message msg = new Message();
						msg.what = Common.BT_CONTROL_RECEIVE;
						msg.obj = strIn;
						_handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.d (TAG, "start_inStream_listener().. end");
			}

    	}).start();
    }

	static private List<String> m_lstAddress_Discovered = new ArrayList<String>();
	static private Context context_discovery = null;
	static private Handler handler_discovery = null;
	
    /**
     * Fetches the default adapter on first use and posts BT_DISCOVERY_FAILED at once if there is
     * none. Otherwise it stores the context and handler that mReceiver uses, then registers the
     * receiver and starts scanning. If startDiscovery returns false, it unregisters the receiver
     * and posts BT_DISCOVERY_FAILED.
     */
    static public void BTDiscovery_start( Context _context, Handler _handler )
    {
    	if( mBluetoothAdapter == null )
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if( mBluetoothAdapter == null )
    	{
    		_handler.sendEmptyMessage(BT_DISCOVERY_FAILED);
    	}
    	else
    	{
        	Log.i("BluetoothDiscovery", "start discovery");
        	
        	context_discovery = _context;
        	handler_discovery = _handler;
        	
        	// The list is cleared for each run, so a device found in an earlier scan is reported
        	// again.
        	m_lstAddress_Discovered.clear();
    		// Register for broadcasts when a device is discovered
            IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // The same receiver is registered under three filters, and one unregisterReceiver call
            // removes all three registrations.
            _context.registerReceiver(mReceiver, filter1);
            
    		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            _context.registerReceiver(mReceiver, filter2);
            		
    		IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            _context.registerReceiver(mReceiver, filter3);
            
            boolean stat = mBluetoothAdapter.startDiscovery();
            if( stat == false )
            {
            	Log.w("BluetoothDiscovery", "failed to start discovery");
            	_context.unregisterReceiver(mReceiver);    		
        		_handler.sendEmptyMessage(BT_DISCOVERY_FAILED);
            }
    	}
    }
    
    /**
     * Cancels scanning, unregisters mReceiver and posts BT_DISCOVERY_CANCELED. Unregistering
     * throws if the receiver is no longer registered, for example after the finished broadcast
     * already removed it, so the exception is caught and printed.
     */
    static public void BTDiscovery_stop()
    {
    	mBluetoothAdapter.cancelDiscovery();    
    	
        // Unregister broadcast listeners
        try
        {
	        context_discovery.unregisterReceiver(mReceiver);
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        if( handler_discovery != null )
        {
        	handler_discovery.sendEmptyMessage( BT_DISCOVERY_CANCELED );
        }
    }

    /**
     * Handles the three broadcasts registered in BTDiscovery_start. The finished broadcast posts
     * BT_DISCOVERY_FINISHED and unregisters the receiver, which ends the run. A found device is
     * forwarded only if it has a name and the name contains BTSwitch, BTSWITCH or ISSC_SPP, or
     * equals BTSPP. Its address is then added to the discovered list and posted under
     * BT_DISCOVERY_NEW_FOUND.
     */
    static private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = null;
            String deviceName = null;
            // Once DISCOVERY_STARTED just makes display for Started.
        	Log.i("btDiscover", intent.toString());
            if( action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            	Log.i("BluetoothDiscovery", "discovery started");
            }
            // Once DISCOVERY_FINISHED notifies the handler and unregisters the receiver.
            else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            	Log.i("BluetoothDiscovery", "discovery finished");
            	
        		handler_discovery.sendEmptyMessage( BT_DISCOVERY_FINISHED );
                
                try
                {
	                context_discovery.unregisterReceiver(mReceiver);
                } catch( Exception e )
                {
                	e.printStackTrace();
                }
            }

            // Once some device is found notifies the handler of matching switches.
            if(action.equals(BluetoothDevice.ACTION_FOUND)) {
            	device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	deviceName = device.getName();
                if (deviceName != null) {
                	Log.i("BTSwitchDiscovery", "Found candidate: "+deviceName+" ("+device.getAddress()+") - skipped."
                						  +device.getBluetoothClass().getMajorDeviceClass()+","
                						  +device.getBluetoothClass().getDeviceClass());
                	// lastIndexOf >= 0 acts as a case-sensitive contains test, so MyBTSwitch-2
                	// matches but btswitch does not.
                	if( deviceName.lastIndexOf("BTSwitch") >= 0 || 
                			deviceName.lastIndexOf("BTSWITCH") >= 0 || 
                			deviceName.lastIndexOf("ISSC_SPP") >= 0 ||
                			deviceName.equals("BTSPP") )
                	{
                		// There is no duplicate check, so if the adapter reports the same device
                		// twice in one scan, its address is added and posted twice.
                		m_lstAddress_Discovered.add(device.getAddress());
            			Message msg = new Message();
            			msg.what = BT_DISCOVERY_NEW_FOUND;
            			msg.obj = device.getAddress();
            			handler_discovery.sendMessage(msg);
                	}
                }
            }
        }
    };
    
    /**
     * Same as hexTrans(seekValue, true), so the result carries the 0x prefix.
     */
    static public String hexTrans( int seekValue )
	{
    	return hexTrans(seekValue, true);
	}
    
	/**
	 * Maps a percentage from 0 to 100 to an uppercase hex byte. The ends are pinned, with 0 giving
	 * 01 and 100 giving FE. Between them the value is seekValue*2.55 truncated: 50 gives 127.5,
	 * then 127, then 7F, and 3 gives 7.65, then 7, then 07 after zero padding. For inputs 0 to 100
	 * the result therefore never reaches 00 or FF. Inputs above 100 are not clamped, so 200 gives
	 * 510, which is 1FE.
	 */
	static public String hexTrans( int seekValue, boolean bWith0x ){
		String str1 = "";
		String reValue = "";
		if(bWith0x==true)
			str1 = "0x";
		
		if(seekValue == 0)
		{
			reValue= str1+"01";
		}
		else if(seekValue ==100)
		{
			reValue= str1+"FE";
		}
				
		else
		{
			int decimal =(int) (seekValue*2.55);
			if(Integer.toHexString(decimal).length()<2)
			{
				reValue= str1+"0"+Integer.toHexString(decimal).toUpperCase();
			}
				
			else
			{
				reValue= str1+Integer.toHexString(decimal).toUpperCase();
			}
		}
		
		Log.i(TAG, "hexTrans(), in="+seekValue+", result="+reValue);
		
		return reValue;
	}
	
	/**
	 * Uppercase hex with at least two digits: 10 gives 0A and 255 gives FF, while 256 gives 100
	 * because longer results are not cut. Negative inputs give the eight-digit two's-complement
	 * form, so -1 gives FFFFFFFF.
	 */
	static public String hex2(int _in)
	{
		String strResult = Integer.toHexString(_in).toUpperCase();
		if( strResult.length() < 2 )
		{
			strResult = "0"+strResult;
		}
		
		return strResult;
	}
	
    // Read all nicknames from the preferences
    static public void read_nickname(SharedPreferences _pref)
    {
		Log.i(TAG, "Nickname list:");
    	
		// Reloads all MAX_NICKNAME slots on every call and overwrites earlier values. A missing
		// key yields an empty address or nickname and a fixed default for the update text. Only
		// slots with a non-empty nickname are logged.
		for( int i1=0; i1<MAX_NICKNAME; i1++ ){
			// Read out nickname
			m_strAddress[i1] = _pref.getString(SHARED_MSG_ADDRESS+i1, "");
			m_strNickname[i1] = _pref.getString(SHARED_MSG_NICKNAME+i1, "");
			m_strLastUpdate[i1] = _pref.getString(SHARED_MSG_LASTUPDATE+i1, "2000-01-01");
			
			if( m_strNickname[i1].equals("") == false ){
				Log.i(TAG, " "+i1+", "+m_strNickname[i1]+", "+m_strAddress[i1]+", "+m_strLastUpdate[i1] );
			}
		}
    }

}

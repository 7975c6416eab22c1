/*
 * Builds the rows of a switch list, one per Item_Switch, each with a label made of the textSwitch
 * string plus the switch number, and an ON and an OFF button. Pressing ON writes "SW<n>=0xFF\r" to
 * Common.outStream and OFF writes "SW<n>=0x00\r". The item's UI value is then set to 100 or 0 and
 * the list is refreshed. Rows are cached by position in PosViewMap, and the overridden
 * notifyDataSetChanged empties that cache, so rows drawn after a refresh are inflated anew.
 */
package net.jaldanix.BTSwitch3;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Adapter_SwitchList_x extends ArrayAdapter<Item_Switch> {

	/**
	 * Maps a list position to the row inflated for it; a row is reused only for the same position
	 * and only until the next notifyDataSetChanged clears the map.
	 */
	HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();
	private boolean chkthread = false;
	
	private String connectmessage = "";
	private String TAG="switchList_Adapter_x";
	private static final boolean D = true;
	String  connect_Error_Address="";
	List <Item_Switch>deviceList;
	Context context;
	int	ResourceId;

	Handler   handler_control;

	public Adapter_SwitchList_x(Context _context, int textViewResourceId,
		List <Item_Switch> objects, String macAddress,  Handler _handler) {
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;   
		deviceList = objects;
		handler_control = _handler;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
	
		DeviceHolder holder;
		View row;
		// convertView is never used, so any row reuse comes from PosViewMap alone.
		if(PosViewMap.get(position)== null){
			LayoutInflater deviceInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = deviceInflater.inflate(ResourceId, parent, false);

			holder = new DeviceHolder();
			
			holder.m_tv_name_x = (TextView) row.findViewById(R.id.tv_name_x);			
			holder.m_switch_button1_ON_x = (Button) row.findViewById(R.id.switch_button1_ON_x);
			holder.m_switch_button1_OFF_x = (Button) row.findViewById(R.id.switch_button1_OFF_x);
			
			holder._position = position;
			PosViewMap.put(position, row);
			row.setTag(holder);
	    }else{
			row = PosViewMap.get( position  );
			holder = (DeviceHolder) row.getTag();
		}
		
		final Item_Switch item = getItem(position);

	    holder.m_tv_name_x.setText(context.getString(R.string.textSwitch) +" "+item.getswitchno());


		holder.m_switch_button1_ON_x.setEnabled(true);
		holder.m_switch_button1_OFF_x.setEnabled(true);
		
		  
		holder.m_switch_button1_ON_x.setOnClickListener(new View.OnClickListener(){
			
			@Override

      	        public void onClick(View v) { 
		        	
					// The listener is replaced on every getView call and captures this position's
					// item, so switch number 3 sends the bytes of "SW3=0xFF\r".
					connectmessage= "SW"+item.getswitchno()+"=0xFF\r";
					Log.d("X", "Send="+connectmessage);
					byte[] msgBuffer = connectmessage.getBytes();

					
					try {           
												
						Common.outStream.write(msgBuffer);
						Common.outStream.flush();
						// Reached only if write and flush both return without an IOException; on
						// failure the item keeps its old value, but the list is still refreshed
						// below.
						item.setSwitchProcess_UI(100);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					notifyDataSetChanged();
			  

   	        }//onClick
		}); 

		holder.m_switch_button1_OFF_x.setOnClickListener(new View.OnClickListener(){
			
			@Override

      	        public void onClick(View v) { 
		        	
					connectmessage= "SW"+item.getswitchno()+"=0x00\r";
					Log.d("X", "Send="+connectmessage);
		        	byte[]  msgBuffer = connectmessage.getBytes();

					
					try {           
												
						Common.outStream.write(msgBuffer);
						Common.outStream.flush();
						// OFF stores 0 where ON stores 100, and only after a successful write and
						// flush.
						item.setSwitchProcess_UI(0);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					notifyDataSetChanged();
			  
			  
   	        }//onClick
  		}); 
		
	    holder._position= position;
		return row;
	}
	
	  public void notifyDataSetChanged()
	  {
		  // Clearing the cache first makes the following redraw inflate fresh rows instead of
		  // returning ones kept from before the change.
		  PosViewMap.clear();
		  super.notifyDataSetChanged();
	  }
  
  	public static class DeviceHolder {
		int _position;
		  
		Button       m_switch_button1_OFF_x;
		Button       m_switch_button1_ON_x;
		TextView  m_tv_name_x;
	
		

	  }
}

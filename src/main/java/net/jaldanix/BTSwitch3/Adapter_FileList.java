package net.jaldanix.BTSwitch3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_FileList extends ArrayAdapter<Item_File>
{
	Context context;
	int ResourceId;
	List<Item_File> deviceList;
	// One inflated row per position, reused until the data set changes
	HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();
	
	public Adapter_FileList(Context _context, int textViewResourceId,
			List<Item_File> objects) 
	{
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;
		deviceList = objects;
	}

	
	/**
	 * Ignores convertView: each position gets its own cached row, so a list of n items keeps up to
	 * n rows alive instead of recycling them.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;
		DeviceHolder holder; 
		
		// A position's first visit inflates the row and finds its three child views once, storing
		// them in the holder through the view's tag.
		if (PosViewMap.get(position) == null) 
		{
			LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE ));
			view = inflater.inflate(ResourceId, parent, false);
			holder = new DeviceHolder();
			
			holder.bt_name = (TextView)view.findViewById(R.id.name);
			holder.bt_mac = (TextView)view.findViewById(R.id.macIP);
			holder.imgOK= (ImageView)view.findViewById(R.id.imgOK);
			
			holder._position = position;
			PosViewMap.put(position, view);
			view.setTag(holder);
		}
		else
		{
			view= PosViewMap.get(position);
			holder = (DeviceHolder) view.getTag();
		}
		
		// The item is fetched and bound on every call, so a cached row still shows current values
		// for its position.
		Item_File tmp = getItem(position);
          
		holder.bt_name.setText(tmp.getname());
		holder.bt_mac.setText(tmp.getmac());
		if (tmp.getOK()){
			holder.imgOK.setVisibility(View.VISIBLE);
		}
		else{
			// GONE rather than INVISIBLE removes the icon's space from the row.
			holder.imgOK.setVisibility(View.GONE);
		}
					
		holder._position = position;	
		return view;
	}

	/**
	 * Holds a row's looked-up child views so later calls skip findViewById.
	 */
	static public class DeviceHolder
	{
		TextView bt_name;
		TextView bt_mac;		
		ImageView imgOK;
		int _position;
	}
	
	
	@Override
    public void notifyDataSetChanged()
    {
        // Clearing the cache first makes later getView calls inflate fresh rows, so no cached view
        // stays tied to a position whose item moved.
        PosViewMap.clear(); 
        super.notifyDataSetChanged();
    }
}

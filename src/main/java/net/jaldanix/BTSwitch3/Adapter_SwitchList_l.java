/*
 * Binds each switch or group entry of a list to a row view and turns row presses into Bluetooth
 * commands built as strings and passed to Common.BTSend, or into Message codes posted to the
 * Handler given to the constructor. getView inflates one row per position, caches it in
 * PosViewMap, chooses which controls to show from the item's group, expanded and selecting flags,
 * and attaches fresh listeners that capture that row's item and holder. The ON, OFF and slider
 * listeners change the item's UI and device levels and then call notifyDataSetChanged, which
 * empties the cache so every row is rebuilt on the next pass. A group acts through its member
 * switch numbers, and consecutive numbers are sent as one range command.
 */
package net.jaldanix.BTSwitch3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_SwitchList_l extends ArrayAdapter<Item_Switch> {

    private static final boolean D = true;
	/**
	 * Position-to-row cache consulted instead of convertView; a position keeps its row until
	 * notifyDataSetChanged clears the map.
	 */
	HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();                 
	private boolean chkthread = false;
    private String connectmessage = "";
    private String TAG ="switchList_Adapter_l";
    String connect_Error_Address = "";
    /**
     * Last slider value reported by onProgressChanged; onStopTrackingTouch turns it into the
     * command and stored levels. It is one field shared by every row's slider.
     */
    private int progress1Big = 0;
    /**
     * Receives every BT_CONTROL_* message this adapter posts, with the switch number as a string
     * in obj where one is attached.
     */
    Handler handler_control;
    /**
     * True selects BT_CONTROL_RELINK_NEXT and false selects BT_CONTROL_OFFLINK_NEXT in the Relink
     * button handler. It is set each time an expanded single row with a switch number other than 1
     * is bound.
     */
    boolean bRelink_or_break=true;

    /**
     * View references of one row, kept as the row's tag so a cached row can be rebound without
     * repeated findViewById calls.
     */
    public static class DeviceHolder {
        LinearLayout	m_frameSwitch1;

        CheckBox    	m_chk_select;
        TextView        m_tv_name_l;
        Button          m_switch_button1_ON_l;
        Button         	m_switch_button1_OFF_l;
        SeekBar         m_seekBar1_l;
        TextView        m_seekBar1textView_l;
        Button         	m_btn_Group_Select;
        Button         	m_btn_Relink_Next;
        Button         	m_btn_Name;
        Button         	m_btn_Save;
        Button         	m_btn_Control;
        Button 			m_btn_More;
        int _position;
    }

    Context context;
    int ResourceId;
    List<Item_Switch> deviceList;
   
    
    /**
     * deviceList is the same list given to ArrayAdapter, so getItem(position) and
     * deviceList.get(position) read the same entry.
     */
    public Adapter_SwitchList_l(Context _context, int textViewResourceId, List<Item_Switch> objects, String macAddress, Handler _handler) {
        super(_context, textViewResourceId, objects);
        this.context = _context;
        this.ResourceId = textViewResourceId;
        this.deviceList = objects;
        this.handler_control = _handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final Item_Switch item = getItem(position);
        final DeviceHolder holder;
     
		// A position with no cached row is inflated and stored; otherwise its earlier row and
		// holder are reused and convertView is not used.
		if (PosViewMap.get(position) == null) {
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(ResourceId, parent, false);
        holder = new DeviceHolder();
        holder.m_frameSwitch1        = (LinearLayout)	row.findViewById(R.id.frameSwitch1);
        holder.m_chk_select			= (CheckBox)		row.findViewById(R.id.chkSelect);
        holder.m_tv_name_l		    = (TextView)		row.findViewById(R.id.tv_name_l);
        holder.m_switch_button1_ON_l	= (Button)		row.findViewById(R.id.switch_button1_ON_l);
        holder.m_switch_button1_OFF_l	= (Button)	row.findViewById(R.id.switch_button1_OFF_l);
        holder.m_seekBar1_l             = (SeekBar)     row.findViewById(R.id.seekBar1_l);
        holder.m_seekBar1textView_l   	= (TextView)   	row.findViewById(R.id.seekBar1textView_l);
        holder.m_btn_Group_Select		= (Button)    row.findViewById(R.id.btnGroup_Select);
        holder.m_btn_Relink_Next		= (Button)    row.findViewById(R.id.btnRelink_Level);
        holder.m_btn_Name		= (Button)    row.findViewById(R.id.btnName_Level);
        holder.m_btn_Save		= (Button)    row.findViewById(R.id.btnSave_Level);
        holder.m_btn_Control		= (Button)    row.findViewById(R.id.btnControl);
        holder.m_btn_More		= (Button)    row.findViewById(R.id.btnMore);
        // Save and Control start hidden; the expanded branches below are what make them visible.
        holder.m_btn_Save.setVisibility(View.GONE);
        holder.m_btn_Control.setVisibility(View.GONE);

        holder._position = position;
   
        PosViewMap.put(position, row);
        row.setTag(holder);
        } else {
			row = PosViewMap.get(position);		
            holder = (DeviceHolder) row.getTag();
		}
     
        // Text, slider and checkbox always show getSwitchProcess_UI, the level the screen shows,
        // which the listeners below update.
        holder.m_chk_select.setChecked(item.getSelected());
        holder.m_tv_name_l.setText(item.getName());
        holder.m_seekBar1textView_l.setText(item.getSwitchProcess_UI()+"%");

        holder.m_seekBar1_l.setProgress(item.getSwitchProcess_UI());
            
        
        if (item.getSwitchProcess_UI() == 0) {
            holder.m_switch_button1_ON_l.setEnabled(true);
            holder.m_switch_button1_OFF_l.setEnabled(true);
        } else {
            holder.m_switch_button1_OFF_l.setEnabled(true);
        }
        
		DisplayMetrics displaymetrics = new DisplayMetrics();

		WindowManager wm1 = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm1.getDefaultDisplay().getMetrics(displaymetrics);
		// Width in pixels of the default display, used below to decide whether the name fits
		// beside the expanded buttons.
		int width = displaymetrics.widthPixels;
		
		        

        // Group rows never show the checkbox or the Relink button, whatever their expanded state.
        if(item.getGroup()==true){
        
	        if(item.getExpend()==true){
        	        	
		        holder.m_chk_select.setVisibility(View.GONE);
		        
		        // The name shows only when width exceeds 340 dp plus 70 dp. For example, 1080 px
		        // at density 3 gives 1080 - 1020 = 60, which is not above 210, so the name is
		        // hidden.
		        if(width-convert_dp_to_pixel(context,340)>convert_dp_to_pixel(context,70)){
		        	holder.m_tv_name_l.setVisibility(View.VISIBLE);
		        }else{
		        	holder.m_tv_name_l.setVisibility(View.GONE);
		        }
		        
		        holder.m_seekBar1textView_l.setVisibility(View.GONE);
		        holder.m_seekBar1_l.setVisibility(View.GONE);
		        holder.m_switch_button1_ON_l.setVisibility(View.GONE);
		        holder.m_switch_button1_OFF_l.setVisibility(View.GONE);
		        holder.m_btn_More.setVisibility(View.VISIBLE);
		        holder.m_btn_More.setBackgroundResource(R.drawable.btn_bigbig);
		        
		        holder.m_btn_Group_Select.setVisibility(View.VISIBLE);
		        holder.m_btn_Name.setVisibility(View.VISIBLE);
		        holder.m_btn_Save.setVisibility(View.VISIBLE);
		        holder.m_btn_Control.setVisibility(View.VISIBLE);

		        
	        }else{
	
		        holder.m_chk_select.setVisibility(View.GONE);
		        holder.m_tv_name_l.setVisibility(View.VISIBLE);
		        
		        // INVISIBLE keeps the slider's space in the layout for collapsed group rows,
		        // unlike GONE.
		        holder.m_seekBar1textView_l.setVisibility(View.INVISIBLE);
		        holder.m_seekBar1_l.setVisibility(View.INVISIBLE);
		        holder.m_switch_button1_ON_l.setVisibility(View.VISIBLE);
		        holder.m_switch_button1_OFF_l.setVisibility(View.VISIBLE);
		        holder.m_btn_More.setVisibility(View.VISIBLE);
		        holder.m_btn_More.setBackgroundResource(R.drawable.btn_smallsmall);
		        
		        holder.m_btn_Group_Select.setVisibility(View.GONE);
		        holder.m_btn_Name.setVisibility(View.GONE);
		        holder.m_btn_Save.setVisibility(View.GONE);
		        holder.m_btn_Control.setVisibility(View.GONE);
	        }
	        
			holder.m_btn_Relink_Next.setVisibility(View.GONE);
	        
        }else{
            if(item.getExpend()==true){

                holder.m_chk_select.setVisibility(View.GONE);
                
                if(width-convert_dp_to_pixel(context,340)>convert_dp_to_pixel(context,70)){
                	holder.m_tv_name_l.setVisibility(View.VISIBLE);
                }else{
                	holder.m_tv_name_l.setVisibility(View.GONE);
                }
                
                holder.m_seekBar1_l.setVisibility(View.GONE);
                holder.m_seekBar1textView_l.setVisibility(View.GONE);
                holder.m_switch_button1_ON_l.setVisibility(View.GONE);
                holder.m_switch_button1_OFF_l.setVisibility(View.GONE);

                // Switch 1 keeps the button's space but hides it, so the row layout matches rows
                // that show it.
                if(item.getswitchno()==1){
            		holder.m_btn_Relink_Next.setVisibility(View.INVISIBLE);
                }else{
                    // If the row above has the next-lower switch number, the button offers break
                    // (BT_CONTROL_OFFLINK_NEXT). Any other case offers relink (BT_CONTROL_RELINK_NEXT).
                    // For example, rows 4 then 5 give break, and rows 3 then 5 give relink.
                    if(position>0 && deviceList.get(position-1).getswitchno()+1==item.getswitchno()){
                		bRelink_or_break=false;
                		holder.m_btn_Relink_Next.setText(context.getString(R.string.offlink_next));
                		holder.m_btn_Relink_Next.setVisibility(View.VISIBLE);
                		holder.m_btn_Relink_Next.setBackgroundColor(Color.parseColor("#ADADAD"));
                    }else{
                		bRelink_or_break=true;
                		holder.m_btn_Relink_Next.setText(context.getString(R.string.relink_next));
                		holder.m_btn_Relink_Next.setVisibility(View.VISIBLE);
                		holder.m_btn_Relink_Next.setBackgroundColor(Color.parseColor("#C07AB8"));
                    }
                }

                
                holder.m_btn_Name.setVisibility(View.VISIBLE);
                holder.m_btn_Save.setVisibility(View.VISIBLE);
                holder.m_btn_Control.setVisibility(View.VISIBLE);
                holder.m_btn_More.setBackgroundResource(R.drawable.btn_bigbig);
            }else{
            	holder.m_tv_name_l.setVisibility(View.VISIBLE);
            	// In selecting mode a collapsed single row shows only the checkbox and name; the
            	// slider, ON/OFF and More are removed.
            	if(item.getSelecting()==true){
		        	holder.m_chk_select.setVisibility(View.VISIBLE);
		        	holder.m_seekBar1textView_l.setVisibility(View.GONE);
		            holder.m_seekBar1_l.setVisibility(View.GONE);
		            holder.m_switch_button1_ON_l.setVisibility(View.GONE);
		            holder.m_switch_button1_OFF_l.setVisibility(View.GONE);
		            holder.m_btn_More.setVisibility(View.GONE);
            	}else{
		            holder.m_chk_select.setVisibility(View.GONE);
		            holder.m_seekBar1textView_l.setVisibility(View.VISIBLE);
		            holder.m_seekBar1_l.setVisibility(View.VISIBLE);
		            holder.m_switch_button1_ON_l.setVisibility(View.VISIBLE);
		            holder.m_switch_button1_OFF_l.setVisibility(View.VISIBLE);
		            holder.m_btn_More.setVisibility(View.VISIBLE);
		            holder.m_btn_More.setBackgroundResource(R.drawable.btn_smallsmall);
            	}
            	holder.m_btn_Relink_Next.setVisibility(View.GONE);
            	holder.m_btn_Name.setVisibility(View.GONE);
		        holder.m_btn_Save.setVisibility(View.GONE);
		        holder.m_btn_Control.setVisibility(View.GONE);
		        
            }
            
            holder.m_btn_Group_Select.setVisibility(View.GONE);
            
            

            
        }

 
        // Checking or unchecking writes straight into the captured item; nothing is sent to the
        // device.
        holder.m_chk_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                item.setSelected(arg1);
            }
        });

        holder.m_switch_button1_ON_l.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {

            	// Any ON press collapses every row before sending.
            	for(int i=0;i<deviceList.size();i++){
            		deviceList.get(i).setExpend(false);
            	}
        		
            	// For a group, each member's single-switch entry first has its UI level restored
            	// from its device level, and the commands go out in member-list order.
            	if(item.getGroup()==true){
            		
            		int nStart = -1;
            		int nEnd = -1;
            		
            		// consecutive switch numbers are sent as one range command
            		for(int i=0;i<item.getGroupMemberList().size();i++){
            			int nNow = item.getGroupMemberList().get(i);
            			for(int j=0;j<deviceList.size();j++){
            				if(deviceList.get(j).getGroup()==false && deviceList.get(j).getswitchno()==nNow){
            					deviceList.get(j).setSwitchProcess_UI(deviceList.get(j).getSwitchProcess_Device()); 
            				}
            			}
            			
            			// Only members that are next in list order and exactly one higher extend
            			// the run. For example, [1,2,3,5] sends range "SW=FF,,,,1,3" and then a
            			// single FF for 5, while [3,2] sends two singles.
            			if(nStart==-1){
            				nStart = nNow;
            				nEnd = nNow;
            			}else if(nNow == nEnd+1){
            				nEnd = nNow;
            			}else{            				
            				if(nStart==nEnd){
                                Common.BTSend("SW" + Common.hex2(nStart)+"=FF\r");
        						
        						try {
        							Thread.sleep(200);
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}
            				}else{
                                // Range bounds are uppercase hex without padding, so 10 to 12
                                // becomes "A,C".
                                Common.BTSend("SW"+"=FF,,,,"+Integer.toHexString(nStart).toUpperCase()+","+Integer.toHexString(nEnd).toUpperCase()+"\r");
                                
    							try {
    								Thread.sleep(200);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
            				}
            				nStart = nNow;
            				nEnd = nNow;
            			}
            		}
            		
            		// Flushes the run still open after the loop. An empty member list leaves both
            		// bounds at -1, so this still sends one single-switch command built from -1.
            		if(nStart==nEnd){
                        Common.BTSend("SW" + Common.hex2(nStart)+"=FF\r");

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            		}else{
                        Common.BTSend("SW"+"=FF,,,,"+Integer.toHexString(nStart).toUpperCase()+","+Integer.toHexString(nEnd).toUpperCase()+"\r");

                        try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            		}
            		
            	}else{
            		// Turning a single switch on restores its last device level on the slider
            		// rather than a fixed value.
            		Log.i(TAG,"item.getSwitchProcess_Device()="+item.getSwitchProcess_Device());
                    holder.m_seekBar1_l.setProgress(item.getSwitchProcess_Device());
                    holder.m_seekBar1textView_l
                            .setText(item.getSwitchProcess_Device()+"%");

                        Common.BTSend("SW" + Common.hex2(item.getswitchno())+"=FF\r");
                        
                        try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
 
                        // The UI level is copied from the device level only after the command and
                        // the 200 ms pause.
                        item.setSwitchProcess_UI(item.getSwitchProcess_Device());
                        
                        // The handler is told a SW reply is expected just before the "=?" query
                        // goes out.
                        handler_control.sendEmptyMessage(Common.BT_CONTROL_EXPECTING_SW);
                    
                        Common.BTSend("SW" + Common.hex2(item.getswitchno())+"=?\r\r");
                        holder.m_switch_button1_OFF_l.setEnabled(true);
            	}

                // Sends BT_CONTROL_REFRESH_SWITCHLIST about 250 ms after either ON path has
                // finished sending.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                    		try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                            handler_control.sendEmptyMessage(Common.BT_CONTROL_REFRESH_SWITCHLIST);
                    }
                }).start();               
            }
        });
        holder.m_switch_button1_OFF_l.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {

            	// OFF, like ON, collapses every row first.
            	for(int i=0;i<deviceList.size();i++){
            		deviceList.get(i).setExpend(false);
            	}
        		
            	if(item.getGroup()==true){
            		
            		String strDo = "";
            		
            		int nStart = -1;
            		int nEnd = -1;
            		
            		// The grouping into runs matches the ON path, but each member's UI level
            		// becomes 0 and the pause falls only between commands, not after the last one.
            		for(int i=0;i<item.getGroupMemberList().size();i++){
            			int nNow = item.getGroupMemberList().get(i);
            			for(int j=0;j<deviceList.size();j++){
            				if(deviceList.get(j).getGroup()==false && deviceList.get(j).getswitchno()==nNow){
            					deviceList.get(j).setSwitchProcess_UI(0); 
            				}
            			}
            			
            			if(nStart==-1){
            				nStart = nNow;
            				nEnd = nNow;
            			}else if(nNow == nEnd+1){
            				nEnd = nNow;
            			}else{            				
            				if(nStart==nEnd){
            					// Single-switch OFF for a group member carries a trailing comma
            					// before the carriage return, unlike the single-row OFF command.
            					strDo = "SW"+Common.hex2(nStart)+"=00,"+"\r";
            				}else{
            					strDo = "SW=00"+",,,,"+Integer.toHexString(nStart).toUpperCase()+","+Integer.toHexString(nEnd).toUpperCase()+"\r";
            				}
            				
            				Common.BTSend(strDo);
							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
            				nStart = nNow;
            				nEnd = nNow;
            			}
            		}

    				if(nStart==nEnd){
    					strDo = "SW"+Common.hex2(nStart)+"=00,"+"\r";
    				}else{
    					strDo = "SW=00"+",,,,"+Integer.toHexString(nStart).toUpperCase()+","+Integer.toHexString(nEnd).toUpperCase()+"\r";
    				}
                    
                    Common.BTSend(strDo);
                    // Clearing the cache here makes the zeroed member rows redraw from their
                    // items.
                    notifyDataSetChanged();
            	
            	}else{
                	// The row's slider and label are zeroed before the command, then the item's UI
                	// level is set to 0; the device level is kept for the next ON.
                	holder.m_seekBar1_l.setProgress(0);
                	
                    holder.m_seekBar1textView_l.setText("0%");

                    connectmessage = "SW" + Common.hex2(item.getswitchno()) + "=00\r";
                    holder.m_switch_button1_OFF_l.setEnabled(true);
                    Common.BTSend(connectmessage);
                    item.setSwitchProcess_UI(0);
                    holder.m_switch_button1_ON_l.setEnabled(true); 
                    
                    notifyDataSetChanged();
            	}
            	
            }
        });

        holder.m_seekBar1_l.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Dropping the slider at 0 sends "=0"; any other value goes through
                // Common.hexTrans with false.
                if (progress1Big == 0) {
                    connectmessage = "SW" + Common.hex2(item.getswitchno()) + "=0\r";
                } else {
                    connectmessage = "SW" + Common.hex2(item.getswitchno()) + "=" + Common.hexTrans(progress1Big,false) + "\r";
                }

                Common.BTSend(connectmessage);

                // Both branches leave OFF enabled whatever the slider value.
                if(progress1Big==0){
                	holder.m_switch_button1_OFF_l.setEnabled(true);
                }else{
                	holder.m_switch_button1_OFF_l.setEnabled(true);
	            }
                
                item.setSwitchProcess_UI(progress1Big);
                
                // A zero slider stores 1 as the device level, so a later ON press brings the
                // switch back to 1 instead of 0.
                if (progress1Big == 0) {
                    item.setSwitchProcess_Device(1);
                } else {
                    item.setSwitchProcess_Device(progress1Big);
                }
                
                // Rebinding here lets the label and slider of every row match the stored levels.
                notifyDataSetChanged(); 
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress1Big = progress;
            }
        });
        

        holder.m_btn_More.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {

            	for(int i=0;i<deviceList.size();i++){
            		// Rows matching the captured item by both group flag and switch number toggle
            		// its expanded flag; every other row is collapsed, so one press opens this row
            		// and closes the others.
            		if(deviceList.get(i).getGroup()==item.getGroup() && deviceList.get(i).getswitchno()==item.getswitchno()){
            			item.setExpend(!item.getExpend());
            		}else{
            			deviceList.get(i).setExpend(false);
            		}
            	}

                notifyDataSetChanged();
            	
            }
        });
        

        holder.m_btn_Relink_Next.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
        		// The message code comes from bRelink_or_break as last set during binding, and obj
        		// is the switch number as a decimal string.
        		Message msg=new Message();
        		
        		if(bRelink_or_break==true){
            		msg.what = Common.BT_CONTROL_RELINK_NEXT;
        		}else{
            		msg.what = Common.BT_CONTROL_OFFLINK_NEXT;
        		}
        		msg.obj=""+item.getswitchno();
    			handler_control.sendMessage(msg);

            }
        });

        holder.m_btn_Name.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {

            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setTitle(R.string.lblName2Title);
            	builder.setMessage(R.string.lblName2Msg);
            	builder.setIcon(android.R.drawable.ic_dialog_info);           	
            	
                final EditText input = new EditText(context);
                builder.setView(input);  
            	            	
            	builder.setPositiveButton(context.getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
            		
            		public void onClick(DialogInterface dialog, int which) { 
            			String strTmp = input.getText().toString();
            			Log.i(TAG,"input=" + strTmp);
            			// An empty name closes the dialog with no change.
            			if(!strTmp.equals("")){

            	            // A group name is changed only locally and reported with BT_CONTROL_GROUP_NAME.
            	            // A single switch's name is also sent to the device.
            	            if(item.getGroup()==true){
            	            	item.setName(strTmp);
            	            	notifyDataSetChanged();
            	            	
                        		Message msg=new Message();
                        		msg.what = Common.BT_CONTROL_GROUP_NAME;
                        		msg.obj=""+item.getswitchno();
            	    			handler_control.sendMessage(msg);
            	    			
            	            }else{
            	            	// The name is sent with an ID command, then after 250 ms a PW
            	            	// command with "=," follows.
            	            	String strOut = "ID" + Common.hex2(item.getswitchno()) + "=," + strTmp + "\r";
            	            	item.setName(strTmp);
            	            	
                                Common.BTSend(strOut);
                                
    							try {
    								Thread.sleep(250);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
    							
                            	strOut = "PW" + Common.hex2(item.getswitchno()) + "=,\r";
                                Common.BTSend(strOut);
        	    				
                                notifyDataSetChanged();
            	            }
            			}
            			
            		} 
            		});  
            	builder.setNegativeButton(context.getResources().getString(R.string.AltNo), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) { 
            		} 
            		});
            	builder.show();
            	
            }
        });



                
        holder.m_btn_Save.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {

            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setTitle(R.string.lblSaveTitle);
            	builder.setMessage(R.string.lblSaveMsg);
            	builder.setIcon(android.R.drawable.ic_dialog_info);
            	builder.setPositiveButton(context.getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
            		
            		public void onClick(DialogInterface dialog, int which) { 
            			
            			// Save sends "PW" with "=!" to each group member in list order with 200 ms
            			// between them, or once for a single switch.
            			if(item.getGroup()==true){
            				
            				int nNow;
            				
            				for(int i=0;i<item.getGroupMemberList().size();i++){

            					nNow = item.getGroupMemberList().get(i);
                                Common.BTSend("PW" +Common.hex2(nNow) + "=!\r");
        						
        						try {
        							Thread.sleep(200);
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}
            				}	    			
            				
            				
            			}else{
                            Common.BTSend("PW" +Common.hex2(item.getswitchno()) + "=!\r");
            			}
            			
            		} 
            		});  
            	builder.setNegativeButton(context.getResources().getString(R.string.AltNo), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) { 
            		} 
            		});
            	builder.show();
            	
            }
        });
        
        
        holder.m_btn_Control.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {

            	// Control posts BT_CONTROL_GROUP_2D_SHOW for a group and BT_CONTROL_2D_SHOW for a
            	// single switch.
            	if(item.getGroup()==true){
            		Message msg=new Message();
            		msg.what = Common.BT_CONTROL_GROUP_2D_SHOW;
            		msg.obj=""+item.getswitchno();
        			handler_control.sendMessage(msg);
            	}else{
            		Message msg=new Message();
            		msg.what = Common.BT_CONTROL_2D_SHOW;
            		msg.obj=""+item.getswitchno();
        			handler_control.sendMessage(msg);
            	}
                
            }
        });
        

        holder.m_btn_Group_Select.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	 // Only group rows post BT_CONTROL_GROUP_SELECT; on single rows the button is hidden
            	 // anyway.
            	 if(item.getGroup()==true){
             		Message msg=new Message();
             		msg.what = Common.BT_CONTROL_GROUP_SELECT;
             		msg.obj=""+item.getswitchno();
         			handler_control.sendMessage(msg);         		 
            	 }
            }
        });
        
        holder._position = position;
        
        
        // A hidden item returns an empty Space in place of its row, though the built row stays in
        // PosViewMap for that position.
        if(item.getShow()==false){
        	return new Space(context);
		}
        
        return row;
    }

    private void showAlertDialog(String Title, String message) {

		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher2)
				.setTitle(Title).setMessage(message)
				.setPositiveButton("OK", /* listener */
						null).show();
		
	}

	@Override
	public void notifyDataSetChanged() {
		// Emptying the cache before the base call makes every getView build a new row, so no stale
		// layout or listener survives a data change.
		PosViewMap.clear();		
		super.notifyDataSetChanged();
	}

    /**
     * Converts dp to pixels with the display density and truncates toward zero; for example, 70 dp
     * at density 2.0 gives 140.
     */
    private int convert_dp_to_pixel(Context _context, int _dp) {
		Resources r = _context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _dp, r.getDisplayMetrics());
    }
    
}

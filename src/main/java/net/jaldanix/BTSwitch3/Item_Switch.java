/*
 * Mutable model of one switch or one group of switches, where the constructor chosen fixes the
 * kind. The six-argument constructor sets name, address, switch-all flag, number, UI level and
 * tone, while the four-argument one marks a group and keeps only name and number. Display and
 * selection flags are then changed through setters, and group members by editing the returned
 * list.
 */
package net.jaldanix.BTSwitch3;

import java.util.ArrayList;
import java.util.List;

public class Item_Switch {
	public Item_Switch( String _name, String _address, Boolean _all, int _device_number, int _level_UI, int _tone )
	{
		str_Name = _name;
		str_Address = _address;
		bSwitchAll = _all;
		n_device_number = _device_number;
		n_brighness_UI = _level_UI;
		n_tone = _tone;
	}
	
	/**
	 * Builds a group entry in which _blank and _whatever are ignored, the address stays null, and
	 * the levels and tone stay 0. bGroup has no setter, so only this constructor makes a group.
	 */
	public Item_Switch( String _name, String _blank, Boolean _whatever, int _number )
	{
		str_Name = _name;
		n_device_number = _number;
		bGroup = true;
	}
	private String str_Name;
	public String getName(){
		return str_Name;
	}
	/**
	 * Each setter here returns the value it stored, so a call can be used inline.
	 */
	public String setName(String name){
		str_Name = name;
		return name;
	}
	private String str_Address;
	public String getAddress(){
		return str_Address;
	}
	public String setAddress(String address){
		str_Address = address;
		return address;
	}
	
	private boolean bSwitchAll;
	
	public boolean getswitchAll()
	{
		return bSwitchAll;		
	}
	public void setswitchAll(boolean all){
		bSwitchAll = all;
	}
	

	private int n_device_number;
	public int getswitchno()
	{
		return n_device_number;
	}

	private int n_brighness_UI;
	
	public int getSwitchProcess_UI(){
		return n_brighness_UI;
	}
	public int setSwitchProcess_UI(int level){
		n_brighness_UI = level;
		return level;
	}
	
	/**
	 * Neither constructor sets this field, so it stays 0 until setSwitchProcess_Device is called,
	 * and it is kept separate from the UI level.
	 */
	private int n_brighness_Device;
	public int getSwitchProcess_Device(){
		return n_brighness_Device;
	}
	public int setSwitchProcess_Device(int level){
		n_brighness_Device = level;
		return level;
	}
	
	private int n_tone;
	
	public int getTone(){
		return n_tone;
	}
	public int setTone(int tone){
		n_tone = tone;
		return tone;
	}
	
	private boolean bExist = false;
	public void setExist(boolean _b){
		bExist = _b;
	}
	
	public boolean getExist(){
		return bExist;
	}

	private boolean bExpend = false;
	public void setExpend(boolean _b){
		bExpend = _b;
	}
	
	public boolean getExpend(){
		return bExpend;
	}
	
	private boolean bShow = true;
	public void setShow(boolean _b){
		bShow = _b;
	}
	
	public boolean getShow(){
		return bShow;
	}

	private boolean bGroup = false;
	public boolean getGroup(){
		return bGroup;
	}
	
	private boolean bSelecting = false;
	public void setSelecting(boolean _b){
		bSelecting = _b;
	}
	
	public boolean getSelecting(){
		return bSelecting;
	}

	private boolean bSelected = false;
	public void setSelected(boolean _b){
		bSelected = _b;
	}
	
	public boolean getSelected(){
		return bSelected;
	}

	/**
	 * getGroupMemberList returns this live list, so callers add or remove member numbers directly
	 * on it. The list starts empty for every entry, group or not.
	 */
	private List<Integer> lstGroupMember = new ArrayList<Integer>();
	public List<Integer> getGroupMemberList(){
		return lstGroupMember;
	}
}

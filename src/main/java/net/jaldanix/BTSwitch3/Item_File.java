/*
 * Immutable record of one device entry, whose name, MAC text, port, type, OK flag and nickname are
 * fixed by the constructor and exposed only through getters.
 */
package net.jaldanix.BTSwitch3;

public class Item_File {
public Item_File(String _name, String _mac, int _port, String _type, boolean _ok, String _nickName){
		
		this.str_name = _name;
		this.str_mac = _mac;
		this.int_port = _port;
		this.str_type = _type;
		this.bOK = _ok;
		this.str_nickName = _nickName;
	}
	
	private String str_name;
	
	public String getname(){
		return str_name;
	}
	
	private String str_mac;
	
	public String getmac(){
		return str_mac;
	}
	
	private int int_port;
	
	public int getport(){
		return int_port;
	}
	
	private String str_type;
	
	public String gettype(){
		return str_type;
	}
	
	private boolean bOK;
	
	public boolean getOK(){
		return bOK;
	}
	private String str_nickName;
	public String getnickName(){
		return str_nickName;
	}

	}

/*
 * Runs the main screen of a Bluetooth switch controller for devices of type "L" or "X". It loads
 * the chosen device (standard name, nickname, address, verified flag, port count, type) from
 * SharedPreferences, lets the user pick a device through a discovery activity and verify it
 * through a first-time-connection wizard, then connects over RFCOMM on a worker thread. The
 * worker, connect_BT, builds Common.lstSwitchItem, starts the input listener and runs
 * query_device_info_l or query_device_info_x. Each query sets m_strQuery, sends a command and
 * waits until handler_control's BT_CONTROL_RECEIVE branch parses the reply and clears m_strQuery.
 * handler_control runs on the UI thread and is handed to the adapters, LevelControl_2D and Common,
 * so button states, list display and level commands all pass through it. Groups, per-switch
 * visibility, verified addresses and nicknames are stored under indexed preference keys, and the
 * device fields are written back in onStop.
 */
package net.jaldanix.BTSwitch3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One activity holds all state for the selected device; worker threads and UI callbacks share its
 * fields without locks, coordinating only through the boolean flags and m_strQuery.
 */
public class Main extends Activity {
	private static final String TAG = "BTSwitch";
	/**
	 * Gates the verbose Log calls; with it true, every connection, query and preference step is
	 * logged.
	 */
	private static final boolean D = true;

	private static final boolean CHECK_NEW_DEVICE = true;
	
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int INTENT_ID_DISCOVERY = 0;
	private static final int INTENT_ID_FTC = 1; // First Time Connection
	/**
	 * Built once in onCreate and reused: listener_connect shows it, and the worker, the handler's
	 * failure branches or its own cancel listener dismiss it.
	 */
	ProgressDialog progressDialog_connect;
	/**
	 * Recreated by every relink_device call and swapped for an indeterminate dialog in the
	 * PLEASE_WAIT branch, so a reference held elsewhere may be stale.
	 */
	ProgressDialog progressDialog_relink;
	/**
	 * Interrupted and set to null by the connect dialog's cancel listener.
	 */
	Thread mthread_connect_BT;
	Thread mthread_relink;

	// 選單代號
	public static final int MENU_RELINK = 0;
	public static final int MENU_NAME = 1;
	public static final int MENU_TRACELOG = 2;

	/**
	 * The four fields below describe the one selected device; an empty address means no device is
	 * selected, and a verified flag of false sends the next Connect through the first-time wizard.
	 */
	private SharedPreferences m_pref_settings;
	private String m_strStdName0;
	private String m_strAddress0;
	private String m_strNickname0;
	private boolean m_bVerified0;

	private ListView m_lv_btList;
	private Adapter_SwitchList_x m_adapter_x;
	private Adapter_SwitchList_l m_adapter_l;
	LinearLayout layoutTop;
	LinearLayout m_layoutButtomFunction;
	Button cmdExpend;

	/**
	 * Attempt counter written by connect_BT and read by MyCountDownTimer.onTick to show the
	 * attempt number in the dialog.
	 */
	private int connectTimes;
	/**
	 * True while connect_BT runs; the query wait loops exit once it and isRelinking are both
	 * false, and the handler ignores BT_CONNECTION_NOT_CONNECTED while it is set.
	 */
	boolean isConnecting;
	/**
	 * Set only by the connect dialog's cancel listener; connect_BT checks it between attempts and
	 * phases and returns early.
	 */
	boolean isCanceled;
	/**
	 * Keeps the bond wait loop running; cleared when the device reports bonded or when
	 * aTimer_chkMatch finishes.
	 */
	boolean isMatching;
	/**
	 * True during a relink or offlink; it keeps the query loops running and suppresses the
	 * not-connected reset, as isConnecting does for a connect.
	 */
	boolean isRelinking;
	boolean isRelink_canceled;

	/**
	 * Five-second timer with one-second ticks, restarted for each connect attempt; it only
	 * rewrites the dialog text, since its onFinish is empty.
	 */
	MyCountDownTimer aTimer = new MyCountDownTimer(5000, 1000);
	/**
	 * Caps the bond wait at three seconds: its onFinish clears isMatching, which ends the loop in
	 * connect_BT without a bond.
	 */
	MyCountDownTimer2 aTimer_chkMatch = new MyCountDownTimer2(3 * 1000, 1000);

	/**
	 * Format used both to write last-update stamps and to parse them back when picking the oldest
	 * nickname slot, so the two must stay identical.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set by setBluetooth; onResume registers receiver_bluetooth only when it is true, and onStop
	 * unregisters under the same test.
	 */
	private boolean m_bBluetoothDevice_OK = false;
	/**
	 * True while the discovery activity is open, so that onStop, which runs while it covers this
	 * screen, neither disconnects nor finishes.
	 */
	private boolean bInDiscovery = false;
	/**
	 * Number of switch rows created for each connect and queried one by one for type "X".
	 */
	private int m_nPorts = 0;
	/**
	 * Selects the adapter, the command set and the query routine; only "L" and "X" have branches,
	 * and any other value skips them.
	 */
	private String m_strType="X";
	private Tracker m_tracker = null;
	private Context m_context = null;
	/**
	 * Passed to the tracker's setSampleRate in onCreate.
	 */
	private double m_dSampleRate = 100;

	TextView txtWelcome;
	TextView txtSwitchName;
	CheckBox chkAutoConnect;
	EditText chkCommitEdit;

	Button cmdFind;
	Button cmdConnect;
	Button cmdAllOn;
	Button cmdAllOff;
	Button cmdSave;
	Button cmdName;
	Button cmdSelect;
	Button cmdInfo;
	Button cmdCancel;
	Button but_chkLight;
	Button cmdMore;
	Button cmdTraceLog;
	Button cmdShow;
	Button cmdGroup;
	Button cmdSelectAll;
	Button cmdSelectNone;
	TextView text_debug_command;
	TextView text_debug_input;
	LevelControl_2D m_LevelControl_2D = null;

	/**
	 * Set when the wizard verifies an "L" device; the next onResume clicks Connect once and then
	 * clears it.
	 */
	boolean m_bJustVerified = false;
	/**
	 * Set when the wizard verifies an "X" device; while true it blocks the auto-connect in
	 * onResume, and a manual Connect clears it.
	 */
	boolean m_bJustVerified_and_pending_auto_connect = false;
	
	/**
	 * Grows for the life of the activity with "++ " lines for sent commands and "--- " lines for
	 * received text, carriage returns shown as <CR>; only show_tracelog's second button empties
	 * it.
	 */
	String m_strTraceLog = "";
	
	/**
	 * Maps views and wires listeners, starts the tracker, restores the saved device and options,
	 * prepares the connect dialog and hands handler_control to LevelControl_2D and Common.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// map UI
		{
			cmdConnect = (Button) findViewById(R.id.cmdConnect);
			cmdFind = (Button) findViewById(R.id.cmdFind);
			cmdSave = (Button) findViewById(R.id.cmdSave);
			cmdName = (Button) findViewById(R.id.cmdName);
			cmdSelect = (Button) findViewById(R.id.cmdSelect);
			cmdAllOn = (Button) findViewById(R.id.cmdAllOn);
			cmdAllOff = (Button) findViewById(R.id.cmdAllOff);
			// Save and Name stay hidden; renaming is reached through the popup menu, whose name
			// item follows m_bName.
			cmdSave.setVisibility(View.GONE);
			cmdName.setVisibility(View.GONE);
			txtWelcome = (TextView) findViewById(R.id.txtWelcome);
			txtSwitchName = (TextView) findViewById(R.id.txtSwitchName);
			chkAutoConnect = (CheckBox) findViewById(R.id.chkAutoConnect);
			m_lv_btList = (ListView) findViewById(R.id.lv_btList);
			layoutTop = (LinearLayout) findViewById(R.id.layoutTop);

			cmdExpend = (Button) findViewById(R.id.btnExpend);
			cmdExpend.setOnClickListener(listener_cmdExpend);

			cmdInfo = (Button) findViewById(R.id.btnInfo);
			cmdInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					show_info();
				}
			});
			cmdInfo.setVisibility(View.GONE);

			cmdName.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					change_device_name_ask();
				}
			});

			cmdFind.setOnClickListener(listener_find);
			cmdConnect.setOnClickListener(listener_connect);
			cmdAllOn.setOnClickListener(listener_general);
			cmdAllOff.setOnClickListener(listener_general);
			cmdSelect.setOnClickListener(listener_general);

			cmdMore = (Button) findViewById(R.id.btnMore);

			cmdMore.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {

					// The popup is rebuilt on every click so item visibility matches current
					// state: item 0 appears only while Connect is disabled and the type is "L",
					// item 1 follows m_bName, item 2 follows Common.g_bTraceMode.
					m_menu = new PopupMenu(Main.this, arg0);
					MenuInflater inflater = m_menu.getMenuInflater();
					inflater.inflate(R.menu.main, m_menu.getMenu());

					if (cmdConnect.isEnabled()) {
						m_menu.getMenu().getItem(0).setVisible(false);
					} else {
						m_menu.getMenu().getItem(0).setVisible(m_strType.equals("L"));
					}
					m_menu.getMenu().getItem(1).setVisible(m_bName);
					m_menu.getMenu().getItem(2).setVisible(Common.g_bTraceMode);

					Main.setForceShowIcon(m_menu);
					m_menu.setOnMenuItemClickListener(listener_menu);
					m_menu.show();

				}
			});

			cmdCancel = (Button) findViewById(R.id.btnCancel);
			cmdCancel.setVisibility(View.GONE);
			cmdCancel.setOnClickListener(listener_general);

			m_layoutButtomFunction = (LinearLayout) findViewById(R.id.layoutButtomFunction);
			m_layoutButtomFunction.setVisibility(View.GONE);

			cmdShow = (Button) findViewById(R.id.btnShow);
			cmdGroup = (Button) findViewById(R.id.btnGroup);
			cmdSelectAll = (Button) findViewById(R.id.btnSelectAll);
			cmdSelectNone = (Button) findViewById(R.id.btnSelectNone);

			cmdShow.setOnClickListener(listener_general);
			cmdGroup.setOnClickListener(listener_general);
			cmdSelectAll.setOnClickListener(listener_general);
			cmdSelectNone.setOnClickListener(listener_general);

		}

		m_context = this;
		// The tracker takes this activity as context and the configured sample rate before any
		// screen events are reported.
		EasyTracker.getInstance().setContext(m_context);
		m_tracker = EasyTracker.getTracker();
		m_tracker.setSampleRate(m_dSampleRate);
		{
			Intent intent0 = getIntent();
			Uri uri = intent0.getData();
			// A launch URI with utm_source records its path as the campaign; otherwise a referrer
			// parameter is recorded as the referrer.
			if (uri != null) {
				if (uri.getQueryParameter("utm_source") != null) {
					EasyTracker.getTracker().setCampaign(uri.getPath());
				} else if (uri.getQueryParameter("referrer") != null) {
					EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
				}
			}
		}

		// UI初始化
		txtWelcome.setText(R.string.msgNotconnected);

		// 讀取配置與資料
		// 資料來源： SharedPreferences（在onStop時再寫入）
		m_pref_settings = getSharedPreferences(Common.SETTING_PREF, MODE_PRIVATE);
		// The NotSelected string doubles as the "no device" marker; the check below forces the
		// address empty in that case, so the rest of the class only needs to test for an empty
		// address.
		m_strStdName0 = m_pref_settings.getString(Common.SHARED_MSG_STDNAME_0, getString(R.string.NotSelected));
		m_strAddress0 = m_pref_settings.getString(Common.SHARED_MSG_ADDRESS_0, "");
		m_strNickname0 = m_pref_settings.getString(Common.SHARED_MSG_NICKNAME_0, "");
		m_bVerified0 = m_pref_settings.getBoolean(Common.SHARED_MSG_VERIFIED_0, false);
		if (D) {
			Log.i(TAG, "m_strStdName0=" + m_strStdName0 + ", m_strAddress0=" + m_strAddress0 + ", m_strNickname0=" + m_strNickname0 + ", m_bVerified0=" + m_bVerified0);
		}
		if (m_strStdName0.equals(getString(R.string.NotSelected))) {
			m_strAddress0 = "";
		}
		// The nickname, when set, is shown in place of the standard name.
		if (m_strNickname0.equals("")) {
			txtSwitchName.setText(m_strStdName0);
		} else {
			txtSwitchName.setText(m_strNickname0);
		}

		// Auto-connect defaults to on when never saved.
		boolean bAutoConnect = m_pref_settings.getBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, true);
		chkAutoConnect.setChecked(bAutoConnect);
		
		// Ports default to 1 and type to "", which matches neither branch below and leaves
		// cmdSelect as the layout defines it.
		m_nPorts = m_pref_settings.getInt(Common.SHARED_MSG_PORTS, 1);
		m_strType = m_pref_settings.getString(Common.SHARED_MSG_TYPE, "");
		
		if( m_strType.equals("L") ) {
			cmdSelect.setVisibility(View.VISIBLE);
		} else if( m_strType.equals("X") ) {
			cmdSelect.setVisibility(View.GONE);
		}

		// The nickname table is loaded from the same preferences.
		Common.read_nickname(m_pref_settings);

		{ // 已認證過的位址
			// Verified addresses are stored as one comma-separated string; an empty preference
			// splits into a single empty piece, which the loop skips, leaving the list empty.
			String strAddressVerified = m_pref_settings.getString(Common.SHARED_MSG_ADDRESS_VERIFIED, "");
			String[] arrayTmp = strAddressVerified.split(",");
			Common.m_lstAddress_Verified.clear();
			if( D ) Log.i(TAG, "strAddressVerified="+strAddressVerified);
			for (int i = 0; i < arrayTmp.length; i++) {
				if (!arrayTmp[i].equals("")) {
					Common.m_lstAddress_Verified.add(arrayTmp[i]);
					if( D ) Log.i(TAG, " "+i+", "+arrayTmp[i]);
				}
			}
		}

		// Cancelling the connect dialog stops the worker: flags tell it to return, both timers
		// stop, the link is dropped and the buttons return to the not-connected state.
		progressDialog_connect = new ProgressDialog(Main.this);
		progressDialog_connect.setMessage(getString(R.string.msgConnecting));
		progressDialog_connect.setCancelable(true);
		progressDialog_connect.setCanceledOnTouchOutside(false);
		progressDialog_connect.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isConnecting = false;
				isCanceled = true;
				mthread_connect_BT.interrupt();
				mthread_connect_BT = null;
				aTimer.cancel();
				aTimer_chkMatch.cancel();
				Common.BTDisconnect();

				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdFind.setEnabled(true);
				cmdSelect.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSave.setEnabled(false);
				txtWelcome.setText(R.string.msgNotconnected);
				progressDialog_connect.dismiss();
			}
		});
		
		cmdTraceLog = (Button) findViewById(R.id.btnTraceLog);
		cmdTraceLog.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				show_tracelog();
			}
		});
		cmdTraceLog.setVisibility(View.GONE);

		text_debug_command = (TextView) findViewById(R.id.text_debug_command);
		text_debug_input = (TextView) findViewById(R.id.text_debug_input);
		text_debug_command.setVisibility(View.GONE);
		text_debug_input.setVisibility(View.GONE);
		
		// LevelControl_2D gets handler_control so its picks come back as BT_CONTROL_2D_SEND and
		// related messages.
		m_LevelControl_2D = new LevelControl_2D(this, handler_control);
		Common.set_handler_control(handler_control);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (D) Log.i(TAG, "onStart");
		
		EasyTracker.getInstance().activityStart(this);

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cmdExpend.setVisibility(View.GONE);
			layoutTop.setVisibility(View.VISIBLE);
		} else {
			if (nLandscape_UI == Common.UI_DEFAULT) { // 第一次進來時才是看開始列表是否要顯示
				if (Common.lstSwitchItem.size() == 0) {
					cmdExpend.setBackgroundResource(R.drawable.btn_fold);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.VISIBLE);
				} else {
					cmdExpend.setBackgroundResource(R.drawable.btn_expend);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.GONE);
				}
			} else if (nLandscape_UI == Common.UI_EXPEND) {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.VISIBLE);
			} else if (nLandscape_UI == Common.UI_FOLD) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (D) Log.i(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (D) Log.i(TAG, "onResume()");

		setBluetooth();
		if (m_bBluetoothDevice_OK) {
			if (!Common.mBluetoothAdapter.isEnabled()) {
				Common.mBluetoothAdapter.enable();
			}
			// With no device selected only Find is enabled.
			if (m_strAddress0.equals("")) {
				cmdConnect.setEnabled(false);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
			} else {
				// Resets the buttons to not-connected through the handler, which skips the reset
				// while a connect or relink is running.
				handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);
				// Connects automatically when an "L" device was just verified, or when
				// auto-connect is ticked, the device is verified and no "X" verification is
				// pending; for example a fresh "X" verification sets the pending flag and skips
				// this click.
				if( m_bJustVerified || (chkAutoConnect.isChecked() && m_bVerified0 && m_bJustVerified_and_pending_auto_connect == false) ) {
					cmdConnect.performClick();
				}
				// The just-verified flag triggers at most one automatic connect.
				m_bJustVerified = false;
			}
			// Any ACL disconnect is turned into BT_CONNECTION_NOT_CONNECTED by receiver_bluetooth.
			IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(receiver_bluetooth, filter1);
		} else {
			if( D) Log.i("", "!bBluetoothDevice_OK");
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdFind.setEnabled(false);
			cmdSelect.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (D) Log.i(TAG, "onPause()");

		if (m_LevelControl_2D.g_bShow) {
			m_LevelControl_2D.Hide();
		}
		if (m_bSelectMode) {
			m_bSelectMode = false;
			show_select_mode(false);
		}
		m_nEditingGroup = -1;
		if( m_adapter_l != null ) {
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				Common.lstSwitchItem.get(i).setExpend(false);
			}
			m_adapter_l.notifyDataSetChanged();
		}

		aTimer.cancel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (D) Log.i(TAG, "onStop(), bInDiscovery=" + bInDiscovery);

		EasyTracker.getInstance().activityStop(this);

		try {
			if (m_bBluetoothDevice_OK) {
				// Unregistered only under the same test used to register it in onResume; other
				// failures are caught and printed.
				unregisterReceiver(receiver_bluetooth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A connect still waiting for the adapter is dropped; the next resume connects again.
		try {
			unregisterReceiver(receiver_bluetooth_on);
		} catch (IllegalArgumentException e) {
			// not waiting
		}

		// Posted before the save; the handler resets the buttons later on the UI thread unless a
		// connect or relink is running.
		handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);
		m_pref_settings.edit()
			.putString(Common.SHARED_MSG_STDNAME_0, m_strStdName0)
			.putString(Common.SHARED_MSG_NICKNAME_0, m_strNickname0)
			.putString(Common.SHARED_MSG_ADDRESS_0, m_strAddress0)
			.putBoolean(Common.SHARED_MSG_VERIFIED_0, m_bVerified0)
			.putBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, chkAutoConnect.isChecked())
			.putInt(Common.SHARED_MSG_PORTS, m_nPorts)
			.putString(Common.SHARED_MSG_TYPE, m_strType)
			.commit();

		if (!bInDiscovery) {
			Common.BTDisconnect();
		}

		// Leaving the app for anything other than the two child activities ends this activity.
		if (!bInDiscovery && !bInFTC) {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D) Log.i(TAG, "onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (D) Log.d(TAG, "KEYCODE_BACK");
			if (m_bSelectMode) {
				show_select_mode(false);
				return true;
			} else {
				if (m_adapter_l != null && m_LevelControl_2D.g_bShow) {
					m_LevelControl_2D.Hide();
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Common.lstSwitchItem.get(i).setExpend(false);
					}
					m_adapter_l.notifyDataSetChanged();
					return true;
				}
				
				finish();
			}
		}
		return false;
	}

	/**
	 * True while the first-time-connection wizard is open, so onStop does not finish the activity
	 * underneath it.
	 */
	private boolean bInFTC = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) Log.i(TAG, "onActivityResult. ret=" + requestCode + " (0=INTENT_ID_DISCOVERY, 1=INTENT_ID_FTC), resultCode=" + resultCode + " (-1=RESULT_OK)");
		if (requestCode == INTENT_ID_DISCOVERY) {
			bInDiscovery = false;
			txtWelcome.setText(R.string.msgNotconnected);

			if (resultCode == RESULT_OK) {
				// The discovery result carries standard name, nickname, address, port count
				// (default 2) and type under the p1 to p5 keys.
				m_strStdName0 = data.getCharSequenceExtra("BTSWITCH-p1").toString();
				m_strNickname0 = data.getCharSequenceExtra("BTSWITCH-p2").toString();
				m_strAddress0 = data.getCharSequenceExtra("BTSWITCH-p3").toString();
				m_nPorts = data.getIntExtra("BTSWITCH-p4", 2);
				m_strType = data.getCharSequenceExtra("BTSWITCH-p5").toString();
				if( m_strType.equals("L") ) {
					cmdSelect.setVisibility(View.VISIBLE);
				} else if( m_strType.equals("X") ) {
					cmdSelect.setVisibility(View.GONE);
				}

				if (D) {
					Log.i(TAG, "Verified address:");
					for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++) {
						Log.i(TAG, " " + i + ", " + Common.m_lstAddress_Verified.get(i));
					}
				}
				
				// A chosen address already in the verified list is moved to the front, keeping the
				// list in most-recently-used order; for example [A, B, C] with C chosen becomes
				// [C, A, B] and is saved.
				m_bVerified0 = false;
				for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++) {
					if (m_strAddress0.equals(Common.m_lstAddress_Verified.get(i))) {
						m_bVerified0 = true;
						Common.m_lstAddress_Verified.remove(i);
						Common.m_lstAddress_Verified.add(0, m_strAddress0);
						break;
					}
				}
				if( m_bVerified0 ) {
					if (D) {
						Log.i(TAG, "Verified address: (after adjustment)");
						for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++) {
							Log.i(TAG, " " + i + ", " + Common.m_lstAddress_Verified.get(i));
						}
					}
					write_verified_address();
				}
			}
			if (D) Log.i("", "StdName=" + m_strStdName0 + ", Nickname=" + m_strNickname0 + ", address=" + m_strAddress0 + ", ports="+m_nPorts+", verified="+m_bVerified0);

			// An empty standard name is treated as no device selected.
			if (m_strStdName0.equals("")) {
				m_strStdName0 = getString(R.string.NotSelected);
			}

			if (m_strStdName0.equals(getString(R.string.NotSelected))) {
				m_strAddress0 = "";
				cmdConnect.setEnabled(false);
			} else {
				cmdConnect.setEnabled(true);
				// A newly chosen device clears the old rows so they are not shown under the new
				// name.
				clearSwitchItem();
			}

			if (m_strNickname0.equals("")) {
				txtSwitchName.setText(m_strStdName0);
			} else {
				txtSwitchName.setText(m_strNickname0);
			}
		} else if (requestCode == INTENT_ID_FTC) {
			bInFTC = false;
			if (resultCode == RESULT_OK) {
				if (D) Log.i(TAG, "INTENT_ID_FTC, RESULT_OK");

				// A successful wizard marks the device verified, sets the type-specific flag read
				// by the next onResume and saves the address at the front of the verified list.
				m_bVerified0 = true;
				m_bJustVerified_and_pending_auto_connect = m_strType.equals("X");
				m_bJustVerified = m_strType.equals("L");
				Common.m_lstAddress_Verified.add(0, m_strAddress0);
				write_verified_address();

				String strNewName = data.getCharSequenceExtra("NAME").toString();
				if (D) Log.i(TAG, "strNewName=" + strNewName);
				// The wizard returns a name, and a rename runs only when it differs from the name
				// shown.
				if (!strNewName.equals(txtSwitchName.getText().toString())) {
					change_device_name_no_ask(strNewName);
				}
			} else {
				if(D) Log.i(TAG, "INTENT_ID_FTC, result no OK, no action");
			}
		}

	}

	/**
	 * Saves at most MAX_VERIFIED_ADDRESS entries from the front of the list, each followed by a
	 * comma, so [A, B] is stored as "A,B,"; entries past the limit stay in memory but are not
	 * stored.
	 */
	private void write_verified_address() {
		String strAddressVerified = "";
		for (int j = 0; j < Common.m_lstAddress_Verified.size() && j < Common.MAX_VERIFIED_ADDRESS; j++ ) {
			strAddressVerified += Common.m_lstAddress_Verified.get(j) + ",";
		}
		m_pref_settings.edit()
			.putString(Common.SHARED_MSG_ADDRESS_VERIFIED, strAddressVerified)
			.commit();		
	}

	/**
	 * Landscape fold state chosen by the user through cmdExpend; it stays UI_DEFAULT until the
	 * first tap.
	 */
	int nLandscape_UI = Common.UI_DEFAULT; // UI_DEFAULT=未決定, UI_EXPEND=scroll here(更多), UI_FOLD=no scroll(收合)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			cmdExpend.setVisibility(View.GONE);
			layoutTop.setVisibility(View.VISIBLE);
		} else {
			if (nLandscape_UI == Common.UI_DEFAULT) { // 第一次進來時才是看開始列表是否要顯示
				if (Common.lstSwitchItem.size() == 0) {
					cmdExpend.setBackgroundResource(R.drawable.btn_fold);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.VISIBLE);
				} else {
					cmdExpend.setBackgroundResource(R.drawable.btn_expend);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.GONE);
				}
			} else if (nLandscape_UI == Common.UI_EXPEND) {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.VISIBLE);
			} else if (nLandscape_UI == Common.UI_FOLD) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.GONE);
			}
		}

		if (m_LevelControl_2D.g_bShow) {
			 m_LevelControl_2D.change_orientation(getResources().getConfiguration().orientation);
		}
	}

	/* ***************************************************************** */
	public static void setForceShowIcon(PopupMenu popupMenu) {
		try {
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	PopupMenu m_menu;
	private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.menu_relink) { // 與裝置重新連線
				// An empty device number relinks the whole device with an indeterminate dialog and
				// no timeout.
				relink_device("", true);
			} else if (item.getItemId() == R.id.menu_tracelog) {
				show_tracelog();
			} else if (item.getItemId() == R.id.menu_name) {
				change_device_name_ask();
			} else if (item.getItemId() == R.id.menu_about) {
				show_info();
			}
			return true;
		}
	};

	private OnClickListener listener_find = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (D) Log.d(TAG, " listener_find");

			txtWelcome.setText("");
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdSelect.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);

			Common.BTDisconnect();

			bInDiscovery = true;
			Intent intent = new Intent(Main.this, BluetoothSwitchDiscovery.class);
			startActivityForResult(intent, INTENT_ID_DISCOVERY);

			if (D) Log.d("startActivityForResult", " end");
		}
	};

	private OnClickListener listener_cmdExpend = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (layoutTop.getVisibility() == View.VISIBLE) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				layoutTop.setVisibility(View.GONE);
				nLandscape_UI = Common.UI_FOLD;
			} else {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				layoutTop.setVisibility(View.VISIBLE);
				nLandscape_UI = Common.UI_EXPEND;
			}
		}
	};

	/**
	 * Times of the last three taps on the about text, oldest first, used to detect a triple tap.
	 */
	private long m_lClick1 = 0;
	private long m_lClick2 = 0;
	private long m_lClick3 = 0;
	private OnClickListener listener_general = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == cmdSelect) {
				if (m_bSelectMode) {
					show_select_mode(false);
				} else {
					// Entering select mode from the Select button starts with no group being
					// edited, so cmdShow saves visibility instead of deleting a group.
					m_nEditingGroup = -1;
					show_select_mode(true);
					cmdShow.setText(getString(R.string.textShow));
				}
				
			} else if (v == cmdSelectAll) {
				// Select all and none touch switch rows only; group rows are left as they are.
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						Common.lstSwitchItem.get(i).setSelected(true);
					}
				}
				m_adapter_l.notifyDataSetChanged();
				
			} else if (v == cmdSelectNone) {
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( ! Common.lstSwitchItem.get(i).getGroup() ) {
						Common.lstSwitchItem.get(i).setSelected(false);
					}
				}
				m_adapter_l.notifyDataSetChanged();
				
			} else if (v == cmdShow) {
				if (D) Log.d(TAG, "cmdShow");
				if( m_nEditingGroup == -1 ) {
					// Visibility is stored per device in numbered slots; the slot whose stored
					// address matches is reused, and a new one is appended after the size is
					// raised and saved.
					int nMax = m_pref_settings.getInt(Common.SHARED_MSG_SHOW_SIZE, 0);
					int nPos = -1;
					for (int i = 0; i < nMax; i++) {
						String strMother = m_pref_settings.getString(Common.SHARED_MSG_SHOW_MOTHER + i, "");
						if (strMother.equals(m_strAddress0)) {
							nPos = i;
							break;
						}
					}
					if (nPos == -1) {
						m_pref_settings.edit().putInt(Common.SHARED_MSG_SHOW_SIZE, ++nMax).commit();
						nPos = nMax - 1;
					}
					String strIndex = "";
					String strValue = "";
					// Builds two parallel lists over switch rows: switch numbers and 1/0 for
					// selected; switches 1, 2 and 3 with only 2 selected give "1,2,3," and
					// "0,1,0,".
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if( Common.lstSwitchItem.get(i).getGroup() ) continue;
						strIndex += Common.lstSwitchItem.get(i).getswitchno() + ",";
						if (Common.lstSwitchItem.get(i).getSelected()) {
							Common.lstSwitchItem.get(i).setShow(true);
							strValue += "1,";
						} else {
							Common.lstSwitchItem.get(i).setShow(false);
							strValue += "0,";
						}
					}
					m_pref_settings
						.edit()
						.putString(Common.SHARED_MSG_SHOW_MOTHER + nPos, m_strAddress0)
						.putString(Common.SHARED_MSG_SHOW_INDEX + nPos, strIndex)
						.putString(Common.SHARED_MSG_SHOW_VALUE + nPos, strValue)
						.commit();
					show_select_mode(false);
					
				} else {
					// While a group is being edited, cmdShow is labelled delete and posts
					// GROUP_DELETE with the group's name, which removes it from storage and the
					// list.
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if( Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup ) {
							Message msg = new Message();
							msg.what = Common.BT_CONTROL_GROUP_DELETE; // 刪除群組
							msg.obj = Common.lstSwitchItem.get(i).getName();
							handler_control.sendMessage(msg);
							m_nEditingGroup = -1;
							show_select_mode(false);
							break;
						}
					}
				}
			} else if (v == cmdGroup) {
				// Grouping needs at least one selected switch; with none it only shows an alert.
				int nCount = 0;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						if (Common.lstSwitchItem.get(i).getSelected()) {
							nCount++;
						}
					}
				}
				if (nCount == 0) {
					m_nEditingGroup = -1;
					showAlertDialog(getString(R.string.app_name), getString(R.string.lblNothingSelected));
					return;
				}
				
				String strGroupMemberList = "";
				String strName = "";
				int nDeviceNo = -1;
				if( m_nEditingGroup == -1 ) {
					// A new group number is the highest existing group number plus one, so groups
					// 1 and 3 give 4 and no groups give 1; the group goes to the top of the list.
					nDeviceNo = 0;
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() > nDeviceNo ) {
							nDeviceNo = Common.lstSwitchItem.get(i).getswitchno();
						}
					}
					nDeviceNo++;
					strName = getString(R.string.textGroup) + " " + nDeviceNo;
					Item_Switch newGroup = new Item_Switch(strName, "", false, nDeviceNo);

					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getSelected()) {
							newGroup.getGroupMemberList().add(Common.lstSwitchItem.get(i).getswitchno());
							strGroupMemberList += Common.lstSwitchItem.get(i).getswitchno() + ",";
						}
					}
					
					Common.lstSwitchItem.add(0, newGroup);
					
				} else {
					int nPos = -1;
					Item_Switch editGroup = null;
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if( Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup) {
							nPos = i;
							editGroup = Common.lstSwitchItem.get(i);
							strName = Common.lstSwitchItem.get(i).getName();
							nDeviceNo = Common.lstSwitchItem.get(i).getswitchno();
							break;
						}
					}
					
					if( nPos == -1 ) {
						Log.e(TAG, "m_nEditingGroup not found, why?");
						return;
					}

					// Editing a group replaces its members with the current selection, keeping its
					// name and number.
					editGroup.getGroupMemberList().clear();
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getSelected()) {
							editGroup.getGroupMemberList().add(Common.lstSwitchItem.get(i).getswitchno());
							strGroupMemberList += Common.lstSwitchItem.get(i).getswitchno() + ",";
						}
					}

				}

				// Stored group slots are matched by device address and group name; an unmatched
				// group is appended as slot nGroupSize and the size grows by one. Members are
				// stored comma-terminated, such as "2,5,".
				int nGroupSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				if(D) Log.i(TAG, "READ: group size="+nGroupSize+", m_strAddress0="+m_strAddress0);
				int nPos = -1;
				for (int i = 0; i < nGroupSize; i++) {
					if( D) Log.i(TAG, "  "+i
							+", addr="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+", idx="+m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+", name="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
							+", member="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "")
							);
					if (m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "").equals(m_strAddress0) 
						&& m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "").equals(strName) )
					{
						nPos = i;
						break;
					}
				}
				if (nPos == -1) {
					nPos = nGroupSize;
					nGroupSize++;
				}
				m_pref_settings
					.edit()
					.putInt(Common.SHARED_MSG_GROUP_SIZE, nGroupSize)
					.putString(Common.SHARED_MSG_GROUP_MOTHER + nPos, m_strAddress0)
					.putInt(Common.SHARED_MSG_GROUP_INDEX + nPos, nDeviceNo)
					.putString(Common.SHARED_MSG_GROUP_NAME + nPos, strName)
					.putString(Common.SHARED_MSG_GROUP_MEMBER + nPos, strGroupMemberList)
					.commit();
				if(D) {
					Log.i(TAG, "SAVE: group size="+nGroupSize
							+", nPos="+nPos
							+", name="+strName
							+", member="+strGroupMemberList
							);
					for (int i = 0; i < nGroupSize; i++) {
						Log.i(TAG, "  "+i
								+", addr="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
								+", idx="+m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
								+", name="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
								+", member="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "")
								);
					}
				}

				
				m_nEditingGroup = -1;
				show_select_mode(false);
			} else if (v == cmdCancel) {
				show_select_mode(false);
			} else if (v == cmdAllOn) {
				// For "L" a single command is sent for all switches, then each switch row's shown
				// level is set to its last device level and the list refreshed.
				if( m_strType.equals("L") ) {
					Common.BTSend("SW=FF\r");
					
					if( m_adapter_l != null ) {
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if( ! Common.lstSwitchItem.get(i).getGroup() ) {
								Common.lstSwitchItem.get(i).setSwitchProcess_UI(Common.lstSwitchItem.get(i).getSwitchProcess_Device());
							}
						}
						m_adapter_l.notifyDataSetChanged();
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// For "X" one command per row, numbered from 1, is sent, pausing 250 ms
					// between sends.
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Common.BTSend("SW" + (i + 1) + "=0xFF\r");
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (v == cmdAllOff) {
				if( m_strType.equals("L") ) {
					// For "L" one command is sent and every switch row's shown level is set to 0.
					Common.BTSend("SW=00\r");
					
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if( ! Common.lstSwitchItem.get(i).getGroup() ) {
							Common.lstSwitchItem.get(i).setSwitchProcess_UI(0);
						}
					}
					if( m_adapter_l != null ) {
						m_adapter_l.notifyDataSetChanged();
					}
				} else {
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Common.BTSend("SW" + (i + 1) + "=0x00\r");
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	private OnClickListener listener_connect = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (m_bVerified0 == false) {
				// 如果是第一次連線
				bInFTC = true;
				Intent intent = new Intent(Main.this, Settings_Wizard_First_Time_Connection.class);
				intent.putExtra("TYPE", m_strType);
				intent.putExtra("ADDRESS", m_strAddress0);
				if (m_strNickname0.equals("")) {
					intent.putExtra("NAME", m_strStdName0);
				} else {
					intent.putExtra("NAME", m_strNickname0);
				}
				startActivityForResult(intent, INTENT_ID_FTC);
			} else {
				// 如果不是第一次連線
				m_bJustVerified_and_pending_auto_connect = false;
				
				cmdConnect.setEnabled(false);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(false);

				Common.BTDisconnect();
				clearSwitchItem();
				if (m_strAddress0.equals("")) {
					txtWelcome.setText(R.string.msgNothingToConnect);
				} else {
					txtWelcome.setText(R.string.msgConnecting);

					// A device with a nickname gets its last-update stamp refreshed in the
					// nickname table, which the rename code uses to choose a slot to reuse.
					if (!m_strNickname0.equals("")) {
						boolean bFound = false;
						Date dateNow = new Date();
						for (int i = 0; i < Common.MAX_NICKNAME; i++) {
							if (Common.m_strAddress[i].equals(m_strAddress0)) {
								Common.m_strLastUpdate[i] = m_sdf.format(dateNow);
								m_pref_settings.edit().putString(Common.SHARED_MSG_LASTUPDATE + i, Common.m_strLastUpdate[i]).commit();
								bFound = true;
								break;
							}
						}
						if (D) Log.i(TAG, "bFound=" + bFound);
						if( !bFound ) {
							Log.e("", "Why not found?");
						}
					}

					progressDialog_connect.setMessage(getString(R.string.msgConnecting));
					progressDialog_connect.show();

					// Set before the thread starts, so a not-connected notice queued before this
					// click leaves the buttons of the running connect alone.
					isConnecting = true;
					mthread_connect_BT = new Thread(connect_BT);
					mthread_connect_BT.start();
				}
			}
		}

	};

	public Runnable connect_BT = new Runnable() {
		@Override
		public void run() {
			if (D) Log.i(TAG, "connect_BT start...");

			int nStatus;
			isConnecting = true;
			isCanceled = false;

			final int CONNECTION_TIMES_MAX = 3;
			connectTimes = 1;
			nStatus = -1;
			while (connectTimes <= CONNECTION_TIMES_MAX) {
				if( isCanceled) {
					break;
				}
				// Each attempt starts from a dropped link and restarts the five-second dialog
				// timer.
				Common.BTDisconnect();
				aTimer.start();

				try {
					// The socket targets the selected address and the service UUID held in
					// Common.BT_UUID.
					Common.m_btdevice = Common.mBluetoothAdapter.getRemoteDevice(m_strAddress0);
					Common.btSocket = Common.m_btdevice.createRfcommSocketToServiceRecord(Common.BT_UUID);
				} catch (Exception e) {
					Log.e(TAG, "連接失敗1");
					e.printStackTrace();
				}

				try {
					Common.btSocket.connect();
					if (D) Log.d(TAG, "連接OK-2a");
					// Both streams are stored in Common, where BTSend and the input listener reach
					// them.
					Common.outStream = Common.btSocket.getOutputStream();
					if (D) Log.d(TAG, "連接OK-2b");
					Common.inStream = Common.btSocket.getInputStream();
					if (D) Log.d(TAG, "連接OK-2c");
					
					nStatus = Common.BT_CONNECTION_OK; // 連線成功
					aTimer.cancel();
					break;
					
				} catch (Exception e) {
					Log.e(TAG, "連接失敗2");
					nStatus = Common.BT_CONNECTION_CANNOT_CONNECT; // 無法連線
					aTimer.cancel();
					// A failed connect counts as one attempt. After the third failure nStatus
					// stays BT_CONNECTION_CANNOT_CONNECT, which is reported below.
					connectTimes++;
				}
			}
			if( isCanceled) {
				if (D) Log.i(TAG, "exit thread-1");
				return;
			}

			if (D) Log.i(TAG, "connection result: nStatus=" + nStatus + " (20=OK)");
			if (nStatus == Common.BT_CONNECTION_OK) {
				isMatching = true;
				boolean bonded = false;

				aTimer_chkMatch.start();
				// Polls the bond state every 200 ms; the loop ends on a bond, on cancel, or when
				// aTimer_chkMatch clears isMatching after three seconds.
				while (isMatching) {
					if( isCanceled) {
						break;
					}
					if (Common.m_btdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						isMatching = false;
						bonded = true;
					} else {
						if (D) Log.i(TAG, "waiting bond...");
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				aTimer_chkMatch.cancel();
				if( isCanceled) {
					if (D) Log.i(TAG, "exit thread-2");
					return;
				}

				if (bonded) {
					handler_control.sendEmptyMessage(Common.BT_CONNECTION_QUERY_DEVICE); // 查詢中
					// For "L", stored groups whose address matches are inserted at the top one by
					// one, so their order is reversed: stored slots 0 and 1 end up as list rows 1
					// and 0.
					if( m_strType.equals("L")) {
						int nGroup = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
						if(D) Log.i(TAG, "nGroup="+nGroup);
						for (int i = 0; i < nGroup; i++) {
							String strMother = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
							// Missing index or name fall back to the slot position plus one, and
							// empty member pieces from the trailing comma are skipped.
							int nIndex = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, i + 1);
							String strName = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, getString(R.string.textGroup) + " " + (i + 1));
							String strMember = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
							if(D) Log.i(TAG, "strMother="+strMother+", nIndex="+nIndex+", strName="+strName+", strMember="+strMember);
							if (strMother.equals(m_strAddress0)) {
								Item_Switch group = new Item_Switch(strName, "", false, nIndex);
								String[] arrayTmp = strMember.split(",");
								if(D) Log.i(TAG, "size="+arrayTmp.length);
								for (int j = 0; j < arrayTmp.length; j++) {
									if (!arrayTmp[j].equals("")) {
										group.getGroupMemberList().add(Integer.parseInt(arrayTmp[j]));
									}
								}
								Common.lstSwitchItem.add(0, group);
								Common.lstSwitchItem.get(0).setExist(true);
							}
						}
					}
					// Switch rows 1 to m_nPorts follow the groups; "L" and "X" rows differ only in
					// the label string and the last constructor argument.
					for (int i = 1; i <= m_nPorts; i++) {
						if( m_strType.equals("L")) {
							Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textSwitch) + " " + i, m_strAddress0, false, i, 0, 0));
						} else if( m_strType.equals("X")) {
							Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textDevice) + " " + i, m_strAddress0, false, i, 0, -1));
						}
					}
					if( isCanceled) {
						if (D) Log.i(TAG, "exit thread-3");
						return;
					}

					// The listener must run before the queries, because their replies reach
					// m_strQuery only through handler_control's BT_CONTROL_RECEIVE branch.
					Common.start_inStream_listener(handler_control);
					
					boolean bQueryResult = true;
					// For "L", the stored visibility is applied after the queries have finished
					// building the rows.
					if( m_strType.equals("L")) {
						bQueryResult = query_device_info_l();
						read_show();
					} else if( m_strType.equals("X")) {
						bQueryResult = query_device_info_x();
					}
					// A query that ended because isConnecting dropped reports no success, and the
					// dialog is dismissed either way.
					if( bQueryResult ) {
						handler_control.sendEmptyMessage(Common.BT_CONNECTION_OK); // 連線成功
						handler_control.sendEmptyMessage(Common.BT_CONTROL_SHOW_ITEM); // 顯示列表
					}
					progressDialog_connect.dismiss();
					isConnecting = false;
					return;
				} else {
					// No bond within three seconds counts as a failed connect.
					aTimer_chkMatch.cancel();
					Common.BTDisconnect();
					handler_control.sendEmptyMessage(Common.BT_CONNECTION_CANNOT_CONNECT); // 無法連線
				}
			} else {
				Common.BTDisconnect();
				handler_control.sendEmptyMessage(nStatus);
			}
			isConnecting = false;
		}
	};

	class MyCountDownTimer extends CountDownTimer { // 連線用
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (progressDialog_connect.isShowing()) {
				if( connectTimes == 1 ) {
					progressDialog_connect.setMessage( getString(R.string.msgConnecting));
				} else {
					progressDialog_connect.setMessage( getString(R.string.msgConnecting)+"\n"+getString(R.string.connection_times1)+" "+connectTimes+" "+getString(R.string.connection_times2)+" ("+millisUntilFinished / 1000+" "+getString(R.string.connection_times3)+")");
				}
			}
		}
	}

	class MyCountDownTimer2 extends CountDownTimer { // 確認配對用
		public MyCountDownTimer2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			isMatching = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (progressDialog_connect.isShowing()) {
				progressDialog_connect.setMessage(getString(R.string.msgConnecting) + "\n(" + millisUntilFinished / 1000 + " " + getString(R.string.connection_times3) + ")");
			}
		}
	}

	/**
	 * Collects reply chunks until one ends in a carriage return.
	 */
	String m_strBT_Received;
	/**
	 * Names the reply being awaited ("LK", "SW", "ID" or "XSW" plus a port number); the handler
	 * sets it to "" once the reply is handled, which is what the wait loops watch for.
	 */
	String m_strQuery="";
	/**************************************************************************************/
	private Handler handler_control = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if( D) Log.i(TAG, "handler_control, what="+msg.what+", msg.obj="+msg.obj);
			if (msg.what == Common.BT_CONNECTION_OK) {
				if (D) Log.d(TAG, "BT_CONNECTION_OK");
				// Connected: Connect stays disabled and the device controls come on; Select only
				// for "L".
				cmdConnect.setEnabled(false);
				if( m_strType.equals("L")) {
					cmdSelect.setEnabled(true);
				}
				cmdAllOn.setEnabled(true);
				cmdAllOff.setEnabled(true);
				cmdName.setEnabled(true);
				m_bName = true;
				cmdSave.setEnabled(true);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgConnected);

			} else if (msg.what == Common.BT_CONNECTION_CANNOT_CONNECT) {
				if (D) Log.d(TAG, "BT_CONNECTION_CANNOT_CONNECT");
				// Both failure cases reset the buttons, clear the rows, dismiss the connect dialog
				// and show an alert with the matching text.
				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgCanNoConnect);
				clearSwitchItem();

				progressDialog_connect.dismiss();
				AlertDialog alertDialog = getAlertDialog(getString(R.string.msgBT), getString(R.string.msgCanNoConnect), 0);
				alertDialog.show();

			} else if (msg.what == Common.BT_CONNECTION_CANNOT_OPEN) {
				if (D) Log.d(TAG, "BT_CONNECTION_CANNOT_OPEN");
				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgCanNoOpen);
				clearSwitchItem();

				progressDialog_connect.dismiss();
				AlertDialog alertDialog = getAlertDialog(getString(R.string.msgBT), getString(R.string.msgCanNoOpen), 0);
				alertDialog.show();

			} else if (msg.what == Common.BT_CONNECTION_NOT_CONNECTED) {
				// Ignored while a connect or relink runs, so a not-connected notice cannot undo
				// the buttons of the running one.
				if( !isConnecting && !isRelinking) { // 連線或重新連結中不處理
					if (D) Log.d(TAG, "BT_CONNECTION_NOT_CONNECTED");
					cmdConnect.setEnabled(true);
					cmdAllOn.setEnabled(false);
					cmdAllOff.setEnabled(false);
					cmdName.setEnabled(false);
					m_bName = false;
					cmdSelect.setEnabled(false);
					cmdSave.setEnabled(false);
					cmdFind.setEnabled(true);
					txtWelcome.setText(R.string.msgNotconnected);
					clearSwitchItem();
				}

			} else if (msg.what == Common.BT_CONNECTION_QUERY_DEVICE) {
				progressDialog_connect.setMessage(getString(R.string.msgQuerying));

			} else if (msg.what == Common.BT_CONTROL_SHOW_ITEM) {
				// A new adapter of the device's type is made over the shared list each time rows
				// are shown.
				if( m_strType.equals("X")) {
					m_adapter_x = new Adapter_SwitchList_x(Main.this, R.layout.bt_control_row_x, Common.lstSwitchItem, m_strAddress0, handler_control);
					m_lv_btList.setAdapter(m_adapter_x);
				} else if( m_strType.equals("L")) {
					m_adapter_l = new Adapter_SwitchList_l(Main.this, R.layout.bt_control_row_l, Common.lstSwitchItem, m_strAddress0, handler_control);
					m_lv_btList.setAdapter(m_adapter_l);
				}
				m_lv_btList.setVisibility(View.VISIBLE);

			} else if (msg.what == Common.BT_CONTROL_2D_SHOW) {
				// The message carries a switch or group number as text; the boolean tells the 2D
				// control which kind it is.
				int nPicked = Integer.parseInt((String) msg.obj);
				m_LevelControl_2D.Show(nPicked, false);
				
			} else if (msg.what == Common.BT_CONTROL_GROUP_2D_SHOW) {
				int nPicked = Integer.parseInt((String) msg.obj);
				m_LevelControl_2D.Show(nPicked, true);
				
			} else if (msg.what == Common.BT_CONTROL_2D_SEND) { // 設定單一開關
				// The message carries "switch,x,y"; the appended ",1,0,0" fills missing fields, so
				// "5" reads as switch 5, x 1, y 0, and "5,40" as switch 5, x 40, y 1. A y of 0 is
				// sent as a literal 0 before x.
				String[] arrayXY = (msg.obj + ",1,0,0").split(",");
				int nSwitchNo = Integer.parseInt(arrayXY[0]);
				int nX = Integer.parseInt(arrayXY[1]);
				int nY = Integer.parseInt(arrayXY[2]);
				String strOut;
				if (nY == 0) {
					strOut = "SW" + Common.hex2(nSwitchNo) + "=0," + Common.hexTrans(nX, false) + "\r";
				} else {
					strOut = "SW" + Common.hex2(nSwitchNo) + "=" + Common.hexTrans(nY, false) + "," + Common.hexTrans(nX, false) + "\r";
				}
				Common.BTSend(strOut);
				
			} else if (msg.what == Common.BT_CONTROL_GROUP_2D_SEND) { // 設定群組
				// A group command is split into runs of consecutive member numbers; members [1, 2,
				// 3, 7] send one range command with bounds 1 and 3, then a single-switch command
				// for 7.
				String[] arrayXY = (msg.obj + ",1,0,0").split(",");
				int nSwitchNo = Integer.parseInt(arrayXY[0]);
				int nX = Integer.parseInt(arrayXY[1]);
				int nY = Integer.parseInt(arrayXY[2]);
				int nPos = -1;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == nSwitchNo) {
						nPos = i;
						break;
					}
				}
				if( nPos == -1 ) {
					Log.e(TAG, "group no found, why? nSwitchNo="+nSwitchNo);
					return;
				}
				int nStart = -1;
				int nEnd = -1;
				String strOut;
				for (int i = 0; i < Common.lstSwitchItem.get(nPos).getGroupMemberList().size(); i++) {
					int nNow = Common.lstSwitchItem.get(nPos).getGroupMemberList().get(i);
					// Each member either extends the current run or closes it: a run of one uses
					// the per-switch form, a longer run uses the range form with uppercase hex
					// bounds, with a 200 ms pause after each send.
					if( nStart == -1 ) {
						nStart = nNow;
						nEnd = nNow;
					} else if(nNow == nEnd+1) {
						nEnd = nNow;
					} else {
						if( nStart == nEnd) {
							if (nY == 0) {
								strOut = "SW" + Common.hex2(nStart) + "=0," + Common.hexTrans(nX, false) + "\r";
							} else {
								strOut = "SW" + Common.hex2(nStart) + "=" + Common.hexTrans(nY, false) + "," + Common.hexTrans(nX, false) + "\r";
							}
						} else {
							if (nY == 0) {
								strOut = "SW=0," + Common.hexTrans(nX, false) + ",,," +Integer.toHexString(nStart).toUpperCase() + "," + Integer.toHexString(nEnd).toUpperCase() + "\r";
							} else {
								strOut = "SW=" + Common.hexTrans(nY, false) + "," + Common.hexTrans(nX, false) + ",,," +Integer.toHexString(nStart).toUpperCase() + "," + Integer.toHexString(nEnd).toUpperCase() + "\r";
							}
						}
						Common.BTSend(strOut);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						nStart = nNow;
						nEnd = nNow;
					}
				}
				// The last open run is sent after the loop.
				if( nStart == nEnd) {
					if (nY == 0) {
						strOut = "SW" + Common.hex2(nStart) + "=0," + Common.hexTrans(nX, false) + "\r";
					} else {
						strOut = "SW" + Common.hex2(nStart) + "=" + Common.hexTrans(nY, false) + "," + Common.hexTrans(nX, false) + "\r";
					}
				} else {
					if (nY == 0) {
						strOut = "SW=0," + Common.hexTrans(nX, false) + ",,," +Integer.toHexString(nStart).toUpperCase() + "," + Integer.toHexString(nEnd).toUpperCase() + "\r";
					} else {
						strOut = "SW=" + Common.hexTrans(nY, false) + "," + Common.hexTrans(nX, false) + ",,," +Integer.toHexString(nStart).toUpperCase() + "," + Integer.toHexString(nEnd).toUpperCase() + "\r";
					}
				}
				Common.BTSend(strOut);
				
			} else if (msg.what == Common.BT_CONTROL_EXPECTING_SW) {
				// Prepares to parse a level reply triggered elsewhere.
				m_strQuery = "SW";
				m_strBT_Received = "";
				
			} else if (msg.what == Common.BT_CONTROL_REFRESH_SWITCHLIST) {
				if (m_strType.equals("L")) {
					m_adapter_l.notifyDataSetChanged();
				} else if (m_strType.equals("X")) {
					m_adapter_x.notifyDataSetChanged();
				}
				
			} else if (msg.what == Common.BT_CONTROL_RECEIVE) {
				// Shows the raw text in the debug view, logs it to the trace log and hands it to
				// the parser named by m_strQuery.
				String strIn = (String) msg.obj;
				text_debug_input.setText(strIn);
				if( D) Log.i(TAG, "BT_CONTROL_RECEIVE, m_strQuery="+m_strQuery+", strIn="+strIn);
				m_strTraceLog += "--- "+strIn.replaceAll("\r", "<CR>")+"\n";
				// An LK reply is collected until a chunk ends in a carriage return, then split on
				// ";" into entries that start with a hex switch number before "/"; rows with those
				// numbers are marked as present.
				if (m_strQuery.equals("LK")) {
					String strLast = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
					if (D) Log.i(TAG, "strIn=" + strIn + ", strLast=" + strLast);
					if (strLast.equals("<CR>")) {
						m_strBT_Received += strIn.replaceAll("\r", "");
						if (D) Log.i(TAG, "m_strBT_Received=" + m_strBT_Received);
						String[] arrayTmp = m_strBT_Received.split(";");
						for (int i = 0; i < arrayTmp.length; i++) {
							if (D) Log.i(TAG, "arrayTmp[" + i + "]=" + arrayTmp[i]);
							try {
								String[] arrayTmp2 = arrayTmp[i].split("/");
								int n = Integer.parseInt(arrayTmp2[0], 16);
								for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
									if (D) Log.i(TAG, "  " + j + ", n1=" + n + ", DevNo=" + Common.lstSwitchItem.get(j).getswitchno() + ", group="+Common.lstSwitchItem.get(j).getGroup());
									if (Common.lstSwitchItem.get(j).getGroup() == false && n == Common.lstSwitchItem.get(j).getswitchno()) {
										Common.lstSwitchItem.get(j).setExist(true);
										if (D) Log.i(TAG, "    found!");
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// After marking, every row not marked as present is removed.
						for (int j = Common.lstSwitchItem.size() - 1; j >= 0; j--) { // 必須倒著做，因為lstSwitchItem在remove時會自動提前，如果正向做，會跳Index
							if (!Common.lstSwitchItem.get(j).getExist()) {
								Common.lstSwitchItem.remove(j);
							}
						}

						if (D) {
							for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
								Log.i(TAG, j + ", DevNo=" + Common.lstSwitchItem.get(j).getswitchno() + ", name=" + Common.lstSwitchItem.get(j).getName() + ", exist=" + Common.lstSwitchItem.get(j).getExist());
							}
						}
						
						m_strQuery = "";

					} else {
						m_strBT_Received += strIn;


					}
				} else if (m_strQuery.equals("SW")) {
					// An "L" level reply is collected the same way; each entry is a hex switch
					// number, "/", then level and tone in hex separated by a comma, of which the
					// tone's first two characters are used.
					if (m_strType.equals("L")) {
						String strLast = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
						if (D) Log.i(TAG, "strIn=" + strIn + ", strLast=" + strLast);
						if (strLast.equals("<CR>")) {
							
							m_strBT_Received += strIn.replaceAll("\r", "");
							if (D) Log.i(TAG, "m_strBT_Received=" + m_strBT_Received);
							String[] arrayTmp = m_strBT_Received.split(";");

							for (int i = 0; i < arrayTmp.length; i++) {
								try {
									String[] arrayTmp2 = arrayTmp[i].split("/");
									int n = Integer.parseInt(arrayTmp2[0], 16);
									if (D) Log.i(TAG, "restore value, n=" + n);
									String strLevel = arrayTmp2[1];
									String[] arrayTmp3 = strLevel.split(",");
									strLevel = arrayTmp3[0];
									String strTone = arrayTmp3[1].substring(0, 2);
									for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
										if (D) Log.i(TAG, j + ", restore value, n=" + n + ", Swtch#=" + Common.lstSwitchItem.get(j).getswitchno());
										if (Common.lstSwitchItem.get(j).getGroup() == false && n == Common.lstSwitchItem.get(j).getswitchno()) {
											if (D) Log.i(TAG, "restore value, n=" + n + ", LL=[" + strLevel + "," + Integer.parseInt(strLevel, 16) + "], YY=[" + strTone + "," + Integer.parseInt(strTone, 16) + "]");
											// Level and tone are scaled to 0 to 100 by round(100 ×
											// value / 256): "80" is 128 and gives 50, "FF" is 255
											// and gives round(99.6) = 100.
											int nLL = (int) Math.round(100 * Integer.parseInt(strLevel, 16) / 256.0);
											int nYY = (int) Math.round(100 * Integer.parseInt(strTone, 16) / 256.0);
											if (D) Log.i(TAG, "restore value, n=" + n + ", LL=" + nLL + ", YY=" + nYY);
											Common.lstSwitchItem.get(j).setSwitchProcess_Device(nLL);
											Common.lstSwitchItem.get(j).setSwitchProcess_UI(nLL);
											Common.lstSwitchItem.get(j).setTone(nYY);
											break;
										}
									}
								} catch (Exception e) {
									// A malformed entry is printed and skipped; the other entries
									// are still applied.
									e.printStackTrace();
								}
							}
							if (D) {
								for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
									Log.i(TAG, j + ", DevNo=" + Common.lstSwitchItem.get(j).getswitchno() + ", name=" + Common.lstSwitchItem.get(j).getName() + ", exist=" + Common.lstSwitchItem.get(j).getExist());
								}
							}

							m_strQuery = "";

						} else {
							m_strBT_Received += strIn;
						}

					}
				} else if (m_strQuery.equals("ID")) {
					// ID replies are parsed at once without collecting; appending "/" and ","
					// ensures the split parts exist, and the name is the trimmed second comma
					// field, so "02/x, Kitchen" names switch 2 "Kitchen".
					if (D) Log.i(TAG, "strIn=" + strIn);
					{
						String[] arrayTmp = strIn.split(";");
						if (D) Log.i(TAG, "arrayTmp.length=" + arrayTmp.length);
						for (int i = 0; i < arrayTmp.length; i++) {
							try {
								String[] arrayTmp2 = (arrayTmp[i] + "/").split("/");
								int n = Integer.parseInt(arrayTmp2[0], 16);
								String str1 = arrayTmp2[1];
								if (D) Log.i(TAG, "n1=" + n + ", str1=" + str1);

								// An empty field leaves the row's default name.
								if (str1.equals("")) {

								} else {
									str1 = (str1 + ",").split(",")[1].trim();
									if (D) Log.i(TAG, "str2=" + str1);

									if (str1.equals("")) {

									} else {
										for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
											if (Common.lstSwitchItem.get(j).getGroup() == false && n == Common.lstSwitchItem.get(j).getswitchno()) {
												if (D) Log.i(TAG, "restore name, n=" + n + ", name=" + str1);
												Common.lstSwitchItem.get(j).setName(str1);
												break;
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (D) {
							for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
								Log.i(TAG, j + ", DevNo=" + Common.lstSwitchItem.get(j).getswitchno() + ", name=" + Common.lstSwitchItem.get(j).getName() + ", exist=" + Common.lstSwitchItem.get(j).getExist());
							}
						}
						
						m_strQuery = "";

					}

				} else if (m_strQuery.startsWith("XSW") ) {
					// The reply for one "X" port is compared as a whole; only the two exact values
					// change the row, to 100 or 0, and any other reply just ends the wait.
					if( m_strType.equals("X") ) {
						String strTmp = strIn.replaceAll("\r", "<CR>"); // 0xFF<CR>
						// The number after "XSW" is the port number. For example "XSW3" gives 3,
						// which updates list index 2, and "XSW12" gives 12.
						int n = Integer.parseInt(m_strQuery.substring(3)); // 3=length("XSW")
						if (D) Log.i(TAG, "strTmp=" + strTmp + ", n=" + n);

						if (strTmp.equals("0xFF<CR>")) {
							Common.lstSwitchItem.get(n - 1).setSwitchProcess_UI(100);
						} else if (strTmp.equals("0x00<CR>")) {
							Common.lstSwitchItem.get(n - 1).setSwitchProcess_UI(0);
						}
						
						m_strQuery = "";
					}
				}
			} else if (msg.what == Common.BT_CONTROL_RELINK_NEXT) {
				// The message carries the device number, as text, to relink or take offline.
				relink_device((String)msg.obj, true);
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_NEXT) {
				relink_device((String)msg.obj, false);

			} else if (msg.what == Common.BT_CONTROL_RELINK_TIMEOUT) {
				// Timeout: dismiss the progress dialog and tell the user.
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblRelink_Timeout));
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_TIMEOUT) {
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblOfflink_Timeout));
			} else if (msg.what == Common.BT_CONTROL_RELINK_PLEASE_WAIT || msg.what == Common.BT_CONTROL_OFFLINK_PLEASE_WAIT) {
				// The reply has arrived. The progress dialog is replaced with an indeterminate
				// "please wait" dialog and the list is hidden while the worker rebuilds it.
				// BT_CONTROL_RELINK_FINISH and BT_CONTROL_OFFLINK_FINISH restore the list.
				progressDialog_relink.dismiss();
				progressDialog_relink = null;
				
				progressDialog_relink = new ProgressDialog(Main.this);
				progressDialog_relink.setMessage(getString(R.string.lblPleaseWait));
				progressDialog_relink.setCancelable(true);
				progressDialog_relink.setCanceledOnTouchOutside(false);
				progressDialog_relink.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel_relink();
					}
				});
				m_lv_btList.setVisibility(View.INVISIBLE);
				progressDialog_relink.show();
			} else if (msg.what == Common.BT_CONTROL_RELINK_FINISH) {
				// Finished: refresh the "L" list, show it again and report success.
				if( m_adapter_l != null ) {
					m_adapter_l.notifyDataSetChanged();
				}
				m_lv_btList.setVisibility(View.VISIBLE);
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblRelink_OK));
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_FINISH) {
				if( m_adapter_l != null ) {
					m_adapter_l.notifyDataSetChanged();
				}
				m_lv_btList.setVisibility(View.VISIBLE);
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblOfflink_OK));

			} else if( msg.what == Common.BT_CONTROL_SHOW_DEBUG) {
				// Each sent command is mirrored to the debug view and the trace log, and the input
				// view is cleared for the reply.
				String strOut = (String)msg.obj;
				text_debug_command.setText(strOut);
				text_debug_input.setText("");
				m_strTraceLog += "++ "+strOut+"\n";

			} else if (msg.what == Common.BT_CONTROL_GROUP_NAME) {
				if (D) Log.d(TAG, "BT_CONTROL_GROUP_NAME");
				// The group has already been renamed in the list; its new name is copied into the
				// stored slot found by device address and group number, keeping its members.
				int nIndex = Integer.parseInt((String)msg.obj);
				String strName = "";
				String strGroupMemberList = "";
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( Common.lstSwitchItem.get(i).getswitchno() == nIndex ) {
						strName = Common.lstSwitchItem.get(i).getName();
						break;
					}
				}
				if( D) Log.i(TAG, "new group name="+strName+"(new)");
				int nGroupSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				
				if(D) Log.i(TAG, "READ: group size="+nGroupSize+", m_strAddress0="+m_strAddress0);
				int nPos = -1;
				for (int i = 0; i < nGroupSize; i++) {
					if( D) Log.i(TAG, "  "+i
							+", addr="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+", idx="+m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+", name="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")+"(old)"
							+", member="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "")
							);
					if (m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "").equals(m_strAddress0) 
						&& m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1) == nIndex)
					{
						strGroupMemberList = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
						nPos = i;
						break;
					}
				}
				if( nPos != -1 ) {
					m_pref_settings
					.edit()
					.putInt(Common.SHARED_MSG_GROUP_SIZE, nGroupSize)
					.putString(Common.SHARED_MSG_GROUP_MOTHER + nPos, m_strAddress0)
					.putInt(Common.SHARED_MSG_GROUP_INDEX + nPos, nIndex)
					.putString(Common.SHARED_MSG_GROUP_NAME + nPos, strName)
					.putString(Common.SHARED_MSG_GROUP_MEMBER + nPos, strGroupMemberList)
					.commit();
				} else {
					Log.e(TAG, "group not found in lstSwitchItem (why?)");
				}

			} else if (msg.what == Common.BT_CONTROL_GROUP_DELETE) {
				// Compacts the stored groups: each slot other than the deleted one is copied down
				// to position nCount, so slots [A, B, C] with B deleted become [A, C] and the size
				// becomes 2.
				String strGroupName = (String)msg.obj;
				
				int nGroup = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				int nCount = 0;
				for (int i = 0; i < nGroup; i++) {
					String strMother = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
					int nIndex = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, i + 1);
					String strName = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, getString(R.string.textGroup) + " " + (i + 1));
					String strMember = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
					if(D) Log.i(TAG, i+", strMother="+strMother+", nIndex="+nIndex+", strName="+strName+", strMember="+strMember);
					if( strMother.equals(m_strAddress0) && strName.equals(strGroupName) ) {
						if(D) Log.i(TAG, "--bypass");
					} else {
						if(D) Log.i(TAG, "--save");
						m_pref_settings
						.edit()
						.putString(Common.SHARED_MSG_GROUP_MOTHER + nCount, strMother)
						.putInt(Common.SHARED_MSG_GROUP_INDEX + nCount, nIndex)
						.putString(Common.SHARED_MSG_GROUP_NAME + nCount, strName)
						.putString(Common.SHARED_MSG_GROUP_MEMBER + nCount, strMember)
						.commit();
						
						nCount++;
					}
				}
				m_pref_settings.edit().putInt(Common.SHARED_MSG_GROUP_SIZE, nCount).commit();
				if(D) {
					Log.i(TAG, "after save:");
					for (int i = 0; i < nCount; i++) {
						Log.i(TAG, "  "+i
								+", addr="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
								+", idx="+m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
								+", name="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
								+", member="+m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "")
								);
					}
				}

				// Only the first group row with that name is removed from the list.
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getName().equals(strGroupName) ) {
						Common.lstSwitchItem.remove(i);
						break;
					}
				}
				
			} else if (msg.what == Common.BT_CONTROL_GROUP_SELECT) {
				if (D) Log.d(TAG, "BT_CONTROL_GROUP_SELECT");
				// Enters select mode for editing one group: switch rows are preselected by
				// membership and cmdShow is relabelled delete.
				m_nEditingGroup = Integer.parseInt((String)msg.obj);
				
				int nPos = -1;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( D) Log.i(TAG, i+", group="+Common.lstSwitchItem.get(i).getGroup()+", DevNo="+Common.lstSwitchItem.get(i).getswitchno());
					if (Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup) {
						if( D) Log.i(TAG, "--found!");
						nPos = i;
						break;
					}
				}
				if( nPos == -1 ) {
					Log.e(TAG, "switchno not found, why?");
					return;
				}
				if(D) Log.i(TAG, "m_nEditingGroup="+m_nEditingGroup+", nPos="+nPos);
				
				// show_select_mode preselects from the show flags first, so membership is applied
				// after it.
				show_select_mode(true);
				Item_Switch group = Common.lstSwitchItem.get(nPos);
				boolean bSelected;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( ! Common.lstSwitchItem.get(i).getGroup() ) {
						bSelected = false;
						for (int j = 0; j < group.getGroupMemberList().size(); j++) {
							if( group.getGroupMemberList().get(j) == Common.lstSwitchItem.get(i).getswitchno() ) {
								bSelected = true;
								break;
							}
						}
						Common.lstSwitchItem.get(i).setShow(true);
						Common.lstSwitchItem.get(i).setSelecting(true);
						Common.lstSwitchItem.get(i).setSelected(bSelected);
					}
				}
				cmdShow.setText(getString(R.string.delete));
			}
		}
	};

	private void show_tracelog() {
		// The trace log dialog: OK closes it, the second button empties the log.
		Builder builder = new AlertDialog.Builder(Main.this);
		builder.setTitle("Trace Log");
		builder.setMessage(m_strTraceLog);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton("Clean & Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_strTraceLog = "";
			}
		});
		builder.show();
	}
	
	private void show_info() {

		String strMsg;
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String myVerName = packageInfo.versionName;
			strMsg = getString(R.string.lblVersion) + " " + myVerName + "\n\n" + getString(R.string.lblCopyright);
		} catch (Exception e) {
			strMsg = getString(R.string.lblCopyright);
		}

		// The font size resource is read as text and cut at the first ".", so a value such as
		// 18.0sp becomes 18.
		String fontSize = getString(R.dimen.AboutFontSize);
		fontSize = fontSize.substring(0, fontSize.indexOf("."));
		TextView txt2 = new TextView(this);
		txt2.setText(strMsg);
		txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
		txt2.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				// 如果2秒內連點三下，則開啟Trace Log
				m_lClick1 = m_lClick2;
				m_lClick2 = m_lClick3;
				m_lClick3 = System.currentTimeMillis();

				// Compares the newest tap with the one two taps earlier; taps at 0, 800 and 1500
				// ms give 1500 < 2000 and turn trace mode on.
				if (m_lClick3 - m_lClick1 < 2000) {
					Common.g_bTraceMode = true;
					Toast.makeText(Main.this, "Trace Log is on", Toast.LENGTH_LONG).show();
				}
			}
		});

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher2)
				.setTitle(getString(R.string.app_name))
				.setView(txt2)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();

		// Margins are set after show(), once the dialog has attached the view and given it layout
		// params.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) txt2.getLayoutParams();
		mlp.setMargins(convert_dp_to_pixel(this, 15), convert_dp_to_pixel(this, 0), convert_dp_to_pixel(this, 15), convert_dp_to_pixel(this, 10));
	}

	/**
	 * Converts dp to pixels with the display metrics, truncating; 15 dp at density 2.0 gives 30
	 * px.
	 */
	private int convert_dp_to_pixel(Context _context, int _dp) {
		Resources r = _context.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _dp, r.getDisplayMetrics());
		Log.i(TAG, "convert_dp_to_pixel(), dp=" + _dp + ", px=" + px);
		return px;
	}

	/**
	 * True while rows show checkboxes for choosing visible switches or group members.
	 */
	boolean m_bSelectMode = false;
	/**
	 * Number of the group being edited, or -1 when the selection is for visibility or a new group.
	 */
	int m_nEditingGroup = -1;
	/**
	 * Switches select mode on or off; it uses m_adapter_l, so it is only reached for "L" lists,
	 * where Select is visible.
	 */
	void show_select_mode(boolean _do) {
		m_bSelectMode = _do;
		if (m_bSelectMode) {
			cmdMore.setVisibility(View.GONE);
			cmdCancel.setVisibility(View.VISIBLE);

			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdFind.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);

			cmdSelect.setText(getString(R.string.select_done));

			cmdShow.setEnabled(true);
			cmdGroup.setText(getString(R.string.textGroup));

			layoutTop.setVisibility(View.GONE);
			m_layoutButtomFunction.setVisibility(View.VISIBLE);

			// Entering hides group rows, shows every switch row as selectable and preselects each
			// by its saved visibility.
			read_show();
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if( Common.lstSwitchItem.get(i).getGroup() ) {
					Common.lstSwitchItem.get(i).setShow(false);
					Common.lstSwitchItem.get(i).setSelecting(false);
				} else {
					Common.lstSwitchItem.get(i).setSelected(Common.lstSwitchItem.get(i).getShow());
					Common.lstSwitchItem.get(i).setShow(true);
					Common.lstSwitchItem.get(i).setSelecting(true);
				}
				Common.lstSwitchItem.get(i).setExpend(false);
			}
			m_adapter_l.notifyDataSetChanged();
			
		} else {
			cmdMore.setVisibility(View.VISIBLE);
			cmdCancel.setVisibility(View.GONE);

			// Leaving restores the connected-state controls; Connect stays disabled because a link
			// is open.
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(true);
			cmdAllOff.setEnabled(true);
			cmdFind.setEnabled(true);
			cmdName.setEnabled(true);
			m_bName = true;
			cmdSave.setEnabled(true);
			cmdSelect.setText(getString(R.string.select));
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutTop.setVisibility(View.VISIBLE);
			} else {
				// In landscape the top layout comes back only if the user last expanded it
				// (nLandscape_UI UI_EXPEND).
				if (nLandscape_UI == Common.UI_EXPEND) {
					layoutTop.setVisibility(View.VISIBLE);
				}
			}
			m_layoutButtomFunction.setVisibility(View.GONE);
			// Group rows are shown again and the stored visibility is re-read, so leaving through
			// Cancel discards unsaved choices.
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if( Common.lstSwitchItem.get(i).getGroup() ) {
					Common.lstSwitchItem.get(i).setShow(true);
				}
				Common.lstSwitchItem.get(i).setSelecting(false);
			}
			read_show();
			m_adapter_l.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the first stored visibility slot for this address; index "1,2,3," with value
	 * "0,1,0," shows switch 2 and hides 1 and 3, and switches absent from the slot keep their
	 * flag.
	 */
	private void read_show() {
		int nMax = m_pref_settings.getInt(Common.SHARED_MSG_SHOW_SIZE, 0);
		for (int i = 0; i < nMax; i++) {
			String strMother = m_pref_settings.getString(Common.SHARED_MSG_SHOW_MOTHER + i, "");
			String strIndex = m_pref_settings.getString(Common.SHARED_MSG_SHOW_INDEX + i, "");
			String strValue = m_pref_settings.getString(Common.SHARED_MSG_SHOW_VALUE + i, "");

			if (strMother.equals(m_strAddress0)) {
				String[] arrayTmp = strIndex.split(",");
				String[] arrayTmp2 = strValue.split(",");
				for (int j = 0; j < arrayTmp.length; j++) {
					if( arrayTmp[j].equals("") ) continue;
					for (int k = 0; k < Common.lstSwitchItem.size(); k++) {
						if( Common.lstSwitchItem.get(k).getGroup() ) continue;
						if (Common.lstSwitchItem.get(k).getswitchno() == Integer.parseInt(arrayTmp[j])) {
							Common.lstSwitchItem.get(k).setShow(arrayTmp2[j].equals("1"));
						}
					}
				}
				break;
			}
		}
	}

	private final BroadcastReceiver receiver_bluetooth = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			String action2 = _intent.getAction();
			if (D) Log.i(TAG, "receiver_bluetooth, action=" + action2);

			if (action2.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				if (D) Log.i(TAG, "receiver_bluetooth, ACTION_ACL_DISCONNECTED");
				handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);

			}
		}
	};

	/** Connects once the adapter turned on from the Bluetooth-off dialog is on. */
	private final BroadcastReceiver receiver_bluetooth_on = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			// Unregisters itself on the first STATE_ON so the connect is clicked only once.
			if (_intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				unregisterReceiver(this);
				cmdConnect.performClick();
			}
		}
	};

	/**
	 * Records whether an adapter exists and is on; if it is off, asks to turn it on and sets the
	 * buttons from the answer, the selected device and the auto-connect and verified options.
	 */
	private void setBluetooth() {
		Common.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (Common.mBluetoothAdapter == null) {
			txtWelcome.setText(R.string.msgNoBT);
			m_bBluetoothDevice_OK = false;
			return;
		}

		if (Common.mBluetoothAdapter.isEnabled()) {
			m_bBluetoothDevice_OK = true;
			final String NAME = "SerialPort";

			try {
				// Opens and at once closes an RFCOMM listener for the same service UUID; a failure
				// is only printed.
				Common.mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, Common.BT_UUID).close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// With no device selected, offers to open discovery.
			if (m_strAddress0.equals("")) {
				AlertDialog alertDialog = getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg));
				alertDialog.show();
			}
			
		} else {
			m_bBluetoothDevice_OK = false;
			String strDiOK = getResources().getString(R.string.AltYes);
			String strDiCancel = getResources().getString(R.string.AltNo);
			Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.stat_sys_data_bluetooth);
			builder.setTitle(R.string.msgBT);
			builder.setMessage(R.string.msgBTisOff2);
			builder.setPositiveButton(strDiOK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The dialog sets the usable flag itself, because onResume has already run its
					// disabled branch and registered no disconnect receiver for this resume.
					Common.mBluetoothAdapter.enable();
					
					m_bBluetoothDevice_OK = true;

					if (m_strAddress0.equals("")) {
						AlertDialog alertDialog = getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg));
						alertDialog.show();
						cmdConnect.setEnabled(false);
						cmdAllOn.setEnabled(false);
						cmdAllOff.setEnabled(false);
						cmdName.setEnabled(false);
						m_bName = false;
						cmdSelect.setEnabled(false);
						cmdSave.setEnabled(false);
						cmdFind.setEnabled(true);
					} else {
						if( chkAutoConnect.isChecked() ) {
							if( m_bVerified0 ) {
								cmdConnect.setEnabled(false);
								cmdAllOn.setEnabled(false);
								cmdAllOff.setEnabled(false);
								cmdName.setEnabled(false);
								m_bName = false;
								cmdSelect.setEnabled(false);
								cmdSave.setEnabled(false);
								cmdFind.setEnabled(true);
								// The adapter comes on a moment after enable() returns, and the
								// connect starts once it reports that it is on.
								if (Common.mBluetoothAdapter.isEnabled()) {
									cmdConnect.performClick();
								} else {
									registerReceiver(receiver_bluetooth_on, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
								}
							} else {
								cmdConnect.setEnabled(true);
								cmdAllOn.setEnabled(false);
								cmdAllOff.setEnabled(false);
								cmdName.setEnabled(false);
								m_bName = false;
								cmdSelect.setEnabled(false);
								cmdSave.setEnabled(false);
								cmdFind.setEnabled(true);
								clearSwitchItem();
							}
						} else {
							cmdConnect.setEnabled(true);
							cmdSelect.setEnabled(false);
							cmdAllOn.setEnabled(false);
							cmdAllOff.setEnabled(false);
							cmdName.setEnabled(false);
							m_bName = false;
							cmdSave.setEnabled(false);
							cmdFind.setEnabled(true);
							clearSwitchItem();
						}
					}
				}
			});
			builder.setNegativeButton(strDiCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Declining leaves every button disabled until the next resume.
					txtWelcome.setText(R.string.msgBTisOff1);
					m_bBluetoothDevice_OK = false;
					cmdConnect.setEnabled(false);
					cmdAllOn.setEnabled(false);
					cmdAllOff.setEnabled(false);
					cmdFind.setEnabled(false);
					cmdSelect.setEnabled(false);
					cmdName.setEnabled(false);
					m_bName = false;
					cmdSave.setEnabled(false);
				}
			});
			builder.create().show();

		}
	}

	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher2).setTitle(Title).setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * Icon option 0 gives the alert icon, 1 the info icon, anything else no icon; the button only
	 * closes the dialog.
	 */
	private AlertDialog getAlertDialog(String title, String message, int nIconOption) {

		Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);

		builder.setMessage(message);

		if (nIconOption == 0) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		} else if (nIconOption == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}

		builder.setPositiveButton(getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		return builder.create();
	}

	private AlertDialog getFindDialog(String title, String message) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		builder.setPositiveButton(getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes runs the Find button's listener, opening discovery.
				cmdFind.performClick();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.AltNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}

	/**
	 * One adapter exists per device type that has been connected. Each one that exists is
	 * notified, whichever the list shows, and the list is hidden until the next connect shows it.
	 */
	private void clearSwitchItem() {
		Common.lstSwitchItem.clear();
		if( m_adapter_x != null ) m_adapter_x.notifyDataSetChanged();
		if( m_adapter_l != null ) m_adapter_l.notifyDataSetChanged();
		m_lv_btList.setVisibility(View.INVISIBLE);
	}

	/**
	 * Queries each "X" port in turn: the expected reply is set before sending so it cannot arrive
	 * unawaited, then it polls every 200 ms until the handler clears m_strQuery; false when
	 * connecting and relinking both stop.
	 */
	private boolean query_device_info_x() {
		final int nDelay = 200;
		for (int i = 0; i < m_nPorts; i++) {
			m_strBT_Received = "";
			m_strQuery = "XSW"+(i+1);
			String strOut = "SW" + (i + 1) + "=?\r";
			Common.BTSend(strOut);

			while( (m_strQuery.equals("") == false ) && ( isConnecting || isRelinking ) ) {
				try {
					Thread.sleep(nDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (D) Log.i(TAG, "waiting SW...");
			}
			if( isConnecting || isRelinking ) {
				
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sends LK, then SW, then one ID query per switch row, each waiting every 200 ms for the
	 * handler to clear m_strQuery; the LK reply prunes rows before the ID queries read the list.
	 */
	private boolean query_device_info_l() {
		final int nDelay = 200;

		m_strBT_Received = "";
		m_strQuery = "LK";
		Common.BTSend("LK=?\r\r");
		while( (m_strQuery.equals("") == false ) && ( isConnecting  || isRelinking ) ) {
			try {
				Thread.sleep(nDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (D) Log.i(TAG, "waiting LK...");
		}
		if( isConnecting  || isRelinking ) {
			
		} else {
			return false;
		}

		{
			m_strBT_Received = "";
			m_strQuery = "SW";
			Common.BTSend("SW=?\r\r");

			while( (m_strQuery.equals("") == false ) && ( isConnecting  || isRelinking ) ) {
				try {
					Thread.sleep(nDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (D) Log.i(TAG, "waiting SW...");
			}
			if( isConnecting  || isRelinking ) {
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if( isConnecting  || isRelinking ) {
						
					} else {
						break;
					}
					if( Common.lstSwitchItem.get(i).getGroup() ) continue;
					
					// ID queries address each switch by its number through Common.hex2; group rows
					// are skipped.
					m_strQuery = "ID";
					Common.BTSend("ID" + Common.hex2(Common.lstSwitchItem.get(i).getswitchno()) + "=?\r\r");
	
					while( (m_strQuery.equals("") == false ) && ( isConnecting  || isRelinking ) ) {
						try {
							Thread.sleep(nDelay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (D) Log.i(TAG, "waiting ID...");
					}
				}
			} else {
				return false;
			}
		}
		
		// Succeeds only if the connect or relink is still active after the last wait.
		if( isConnecting  || isRelinking ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows a progress dialog and runs a worker that sends an LK command (1 to relink, 0 to take
	 * offline) and waits for the reply, then rebuilds and requeries the list. An empty device
	 * number targets the whole device with no timeout; a number gets a 0 to 60 bar, one step per
	 * second.
	 */
	private void relink_device(String _device_no, boolean _relink) {
		progressDialog_relink = null;
		
		progressDialog_relink = new ProgressDialog(this);
		if( _relink ) {
			progressDialog_relink.setMessage(getString(R.string.msgRelinking));
		} else {
			progressDialog_relink.setMessage(getString(R.string.msgOfflinking));
		}
		if( _device_no.equals("") == false ) {
			progressDialog_relink.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog_relink.setIndeterminate(false);
			progressDialog_relink.setMax(60);
			progressDialog_relink.setProgress(0);
		}
		progressDialog_relink.setCancelable(true);
		progressDialog_relink.setCanceledOnTouchOutside(false);
		progressDialog_relink.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel_relink();
			}
		});
		progressDialog_relink.show();
		isRelinking = true;
		isRelink_canceled = false;

		mthread_relink = new Thread(new Runnable() {
			public void run() {
				m_strBT_Received = "";
				m_strQuery = "LK"; // 送出的最後指令
				String strHex_DeviceNo = _device_no;
				// A device number given as decimal text is converted with Common.hex2 before
				// sending.
				if( _device_no.equals("") == false ) {
					strHex_DeviceNo = Common.hex2(Integer.parseInt(_device_no));
				}
				if( _relink ) {
					Common.BTSend("LK"+strHex_DeviceNo+"=1\r\r");
				} else {
					Common.BTSend("LK"+strHex_DeviceNo+"=0\r\r");
				}
				int nCount = 0;
				// Waits one second per loop until the reply clears m_strQuery or the user cancels;
				// with a device number it stops once the count passes 60.
				while( m_strQuery.equals("") == false  && isRelink_canceled == false ) { // 等於空字串，就代表收到回覆
					if( _device_no.equals("")  || ( _device_no.equals("") == false  && nCount <= 60) ) {
						
					} else {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					nCount++;
					progressDialog_relink.setProgress(nCount);
				}
				if( isRelink_canceled == false  ) {
					// A reply still awaited after the loop is a timeout.
					if( m_strQuery.equals("") == false ) { // Timeout
						isRelinking = false;
						if( _relink ) {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_TIMEOUT);
						} else {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_TIMEOUT);
						}
					} else { // Done
						if( _relink ) {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_PLEASE_WAIT);
						} else {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_PLEASE_WAIT);
						}
						// The LK reply handling above has already pruned the list. The list is
						// rebuilt from scratch the same way connect_BT builds it, on the UI thread
						// that draws it; the replies to the queries below are handled after it.
						runOnUiThread(new Runnable() {
							public void run() {
								clearSwitchItem();
						
							// 與Main().connect_BT some same
							if (m_strType.equals("L")) {
								int nGroup = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
								for (int i = 0; i < nGroup; i++) {
									String strMother = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
									int nIndex = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, i + 1);
									String strName = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, getString(R.string.textGroup) + " " + (i + 1));
									String strMember = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
									if (strMother.equals(m_strAddress0)) {
										Item_Switch group = new Item_Switch(strName, "", false, nIndex);
										String[] arrayTmp = strMember.split(",");
										for (int j = 0; j < arrayTmp.length; j++) {
											if (!arrayTmp[j].equals("")) {
												group.getGroupMemberList().add(Integer.parseInt(arrayTmp[j]));
											}
										}
										Common.lstSwitchItem.add(0, group);
										Common.lstSwitchItem.get(0).setExist(true);
									}
								}
							}
							for (int i = 1; i <= m_nPorts; i++) {
								if( m_strType.equals("L")) {
									Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textSwitch) + " " + i, m_strAddress0, false, i, 0, 0));
								} else if( m_strType.equals("X")) {
									Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textDevice) + " " + i, m_strAddress0, false, i, 0, -1));
								}
							}
							}
						});
						if( isRelink_canceled) {
							return;
						}
						
						// Only "L" lists are requeried and get their stored visibility back;
						// FINISH is posted for both types.
						if( m_strType.equals("L")) {
							query_device_info_l();
							read_show();
						}
						if( _relink ) {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_FINISH);
						} else {
							handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_FINISH);
						}
						isRelinking = false;
					}
				}
			}
		});
		mthread_relink.start();
	}

	/**
	 * Stops a relink: flags tell the worker to return, the link is dropped and the screen returns
	 * to not connected with no rows.
	 */
	private void cancel_relink() {
		isRelinking = false;
		isRelink_canceled = true;
		mthread_relink.interrupt();
		mthread_relink = null;
		Common.BTDisconnect();

		cmdConnect.setEnabled(true);
		cmdAllOn.setEnabled(false);
		cmdAllOff.setEnabled(false);
		cmdFind.setEnabled(true);
		cmdSelect.setEnabled(false);
		cmdName.setEnabled(false);
		m_bName = false;
		cmdSave.setEnabled(false);
		txtWelcome.setText(R.string.msgNotconnected);
		clearSwitchItem();
		progressDialog_relink.dismiss();
	}
	
	/**
	 * Mirrors whether renaming is allowed; the popup menu shows the name item from it.
	 */
	boolean m_bName = false;
	/**
	 * Asks for a new name; the typed text, possibly empty, is passed to change_device_name_no_ask.
	 */
	private void change_device_name_ask() {
		if (D) Log.d(TAG, " listener_name");
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setTitle(R.string.lblNameTitle);
		builder.setMessage(R.string.lblNameMsg);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		final EditText input = new EditText(Main.this);
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				change_device_name_no_ask(input.getText().toString());
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.AltNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Renames the selected device and updates the nickname table of MAX_NICKNAME slots kept in
	 * Common and in preferences.
	 */
	private void change_device_name_no_ask(String _name) {
		Date dateNow = new Date();

		txtSwitchName.setText(_name);

		if (D) Log.d(TAG, " name=" + _name);
		// An empty name clears the nickname, shows a standard name built from the address and
		// empties this address's table slot, storing it with a fixed stamp.
		if (_name.equals("")) { // 將名稱清空
			m_strStdName0 = "BTSwitch (" + m_strAddress0 + ")";
			txtSwitchName.setText(m_strStdName0);
			m_strNickname0 = "";
			if (D) {
				Log.i(TAG, "Nickname list: (before clear)");
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (!Common.m_strNickname[i].equals("")) {
						Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
					}
				}
			}
			
			for (int i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strAddress[i].equals(m_strAddress0)) {
					Common.m_strNickname[i] = "";
					Common.m_strAddress[i] = "";
					Common.m_strLastUpdate[i] = "2000-01-01";
					m_pref_settings.edit()
						.putString(Common.SHARED_MSG_NICKNAME + i, "")
						.putString(Common.SHARED_MSG_ADDRESS + i, "")
						.putString(Common.SHARED_MSG_LASTUPDATE + i, "2000-01-01")
						.commit();
					break;
				}
			}
			if (D) {
				Log.i(TAG, "Nickname list:");
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (!Common.m_strNickname[i].equals("")) {
						Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
					}
				}
			}
		} else {
			if (D) {
				Log.i(TAG, "Nickname list: (before rename)");
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (!Common.m_strNickname[i].equals("")) {
						Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
					}
				}
			}
			boolean bFound = false;
			m_strNickname0 = _name;
			// A non-empty name updates the slot already holding this address and refreshes its
			// stamp.
			for (int i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strAddress[i].equals(m_strAddress0)) {
					Common.m_strNickname[i] = m_strNickname0;
					Common.m_strLastUpdate[i] = m_sdf.format(dateNow);
					m_pref_settings.edit()
						.putString(Common.SHARED_MSG_NICKNAME + i, m_strNickname0)
						.putString(Common.SHARED_MSG_ADDRESS + i, m_strAddress0)
						.putString(Common.SHARED_MSG_LASTUPDATE + i, Common.m_strLastUpdate[i])
						.commit();
					bFound = true;
					break;
				}
			}
			// Otherwise it takes the first slot with an empty nickname, or, when none is empty,
			// the slot with the earliest parsable stamp; slots whose stamp fails to parse are
			// skipped.
			if (!bFound) {
				Date dateOldest = new Date();
				int n = -1;
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (Common.m_strNickname[i].equals("") ) {
						n = i;
						break;
					}
					try {
						if( m_sdf.parse(Common.m_strLastUpdate[i]).before(dateOldest) ) {
							dateOldest = m_sdf.parse(Common.m_strLastUpdate[i]);
							n = i;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Common.m_strNickname[n] = m_strNickname0;
				Common.m_strAddress[n] = m_strAddress0;
				Common.m_strLastUpdate[n] = m_sdf.format(dateNow);
				m_pref_settings.edit()
				.putString(Common.SHARED_MSG_NICKNAME + n, m_strNickname0)
				.putString(Common.SHARED_MSG_ADDRESS + n, m_strAddress0)
				.putString(Common.SHARED_MSG_LASTUPDATE + n, Common.m_strLastUpdate[n])
				.commit();
			}
			if (D) {
				Log.i(TAG, "Nickname list:");
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (!Common.m_strNickname[i].equals("")) {
						Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
					}
				}
			}
		}
	}
}

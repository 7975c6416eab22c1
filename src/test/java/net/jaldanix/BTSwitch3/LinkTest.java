/*
 * Covers how Main reaches a working link: the discovery screen opened from Find, and the
 * first-time wizard that Connect opens for an unverified switch. It also covers the rows a
 * connection builds for L and X switches, a switch out of reach, a lost link and leaving Main.
 * Other activities are built from the intent Main started, and their results are handed back to
 * Main through its shadow. Before Main connects, the switch device's on flag and its linked,
 * level, tone, id and port arrays decide what the switch answers.
 */
package net.jaldanix.BTSwitch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import btswitch.SwitchDevice;

/** Finding, verifying and connecting a switch, a lost link and leaving. */
public class LinkTest extends AppTest {
	@Test
	public void findListsTheSwitchOnceAndPickingItReturnsToMain() {
		device = new SwitchDevice(ADDRESS, "BTSwitch3L");
		// Slot 7 holds a nickname for ADDRESS, and the address is verified, so discovery lists the
		// switch as Hall with the OK mark shown.
		prefs().edit()
			.putString(Common.SHARED_MSG_ADDRESS + 7, ADDRESS)
			.putString(Common.SHARED_MSG_NICKNAME + 7, "Hall")
			.putString(Common.SHARED_MSG_ADDRESS_VERIFIED, ADDRESS + ",")
			.commit();
		start();
		BluetoothSwitchDiscovery discovery = find();
		click(discovery.findViewById(R.id.btn_refresh));
		device.answerDiscovery(discovery);
		idle();

		ListView list = (ListView) discovery.findViewById(R.id.ListView01);
		assertEquals(1, list.getAdapter().getCount());
		Item_File item = (Item_File) list.getAdapter().getItem(0);
		assertEquals("Hall", item.getname());
		// The port count 3 and type L match the radio name BTSwitch3L.
		assertEquals(3, item.getport());
		assertEquals("L", item.gettype());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgOK).getVisibility());
		assertEquals(discovery.getString(R.string.msgRefresh), text(discovery.getWindow().getDecorView(), R.id.txtStatus));
		// each search counts what it finds from the first slot again
		for (int i = 0; i < 100; i++) {
			// A hundred more refreshes that find the same switch still leave exactly one entry.
			click(discovery.findViewById(R.id.btn_refresh));
			device.answerDiscovery(discovery);
			idle();
		}
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		assertTrue(discovery.isFinishing());
		// The discovery result is handed to Main here; Main then shows the nickname and enables
		// Connect.
		shadowOf(main).receiveResult(discovery.getIntent(), shadowOf(discovery).getResultCode(), shadowOf(discovery).getResultIntent());
		assertEquals("Hall", main.txtSwitchName.getText().toString());
		assertTrue(main.cmdConnect.isEnabled());
	}

	@Test
	public void discoveryListsTheMatchingNamesWithPortAndType() {
		start();
		BluetoothSwitchDiscovery discovery = find();
		String[] names = {"BTSwitch12", "BTSwitch", "BTSwitch2Q", "MyBTSwitch3L", "BTSwitchAB", "BTSWITCH", "ISSC_SPP", "BTSPP", "MyBTSPP", "Phone"};
		for (int i = 0; i < names.length; i++) {
			// Ten distinct addresses ending in 0 to 9, each announced as a found device.
			SwitchDevice radio = new SwitchDevice("00:11:22:33:44:0" + i, names[i]);
			discovery.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, radio.device));
		}
		idle();
		ListView list = (ListView) discovery.findViewById(R.id.ListView01);
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Item_File item = (Item_File) list.getAdapter().getItem(i);
			listed.append(item.getname()).append(" ").append(item.getport()).append(item.gettype()).append(";");
			assertEquals(View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.imgOK).getVisibility());
		}
		// MyBTSPP and Phone are left out. As this list shows, a number in the name sets the port
		// count and a trailing L sets the type, while names without a number get 1 or 2 ports:
		// BTSwitch is 1X but BTSWITCH is 2X.
		assertEquals("BTSwitch12 12X;BTSwitch 1X;BTSwitch2Q 2X;MyBTSwitch3L 3L;BTSwitchAB 1X;BTSWITCH 2X;ISSC_SPP 2X;BTSPP 2X;", listed.toString());
	}

	@Test
	public void wizardVerifiesAnLSwitchTurnedOffThenOnAndMainConnects() {
		saved("BTSwitch3L", false);
		start();
		Settings_Wizard_First_Time_Connection wizard = wizard();
		// The switch is off for the first search, so the wizard asks for it to be turned on.
		device.on = false;
		search(wizard);
		assertEquals(wizard.getString(R.string.lbl_swftc_turn_on), wizard.txt_page_2.getText().toString());
		// not found while it should be on
		search(wizard);
		assertEquals(wizard.getString(R.string.lbl_swftc_bye_failed), wizard.txt_page_bye_1.getText().toString());
		click(wizard.btn_previous);
		// Back on the search page with the switch still off, the search passes again; once the
		// switch is on, the next search reaches page 3 so it can be named.
		search(wizard);
		device.on = true;
		search(wizard);
		assertEquals(View.VISIBLE, wizard.wiz_page_3.getVisibility());
		wizard.edit_name.setText("Hall");
		click(wizard.btn_next);
		assertEquals(wizard.getString(R.string.lbl_swftc_bye_ok), wizard.txt_page_bye_1.getText().toString());
		click(wizard.btn_next);
		assertTrue(wizard.isFinishing());

		back(wizard);
		// Once back in front, Main connects on its own; the switch is now in the verified list and
		// has the nickname Hall in slot 0.
		await(() -> main.getString(R.string.msgConnected).equals(main.txtWelcome.getText().toString()));
		assertEquals(ADDRESS + ",", prefs().getString(Common.SHARED_MSG_ADDRESS_VERIFIED, ""));
		assertEquals("Hall", main.txtSwitchName.getText().toString());
		assertEquals("Hall", prefs().getString(Common.SHARED_MSG_NICKNAME + 0, ""));
	}

	@Test
	public void wizardBypassAndErrorPagesAndAnXSwitchGoingStraightToItsName() {
		saved("BTSwitch4", false);
		start();
		Settings_Wizard_First_Time_Connection wizard = wizard();
		click(wizard.btn_next);
		// Other bypasses verification: the wizard stops its progress timer, shows the bypass
		// goodbye and returns RESULT_CANCELED.
		click(wizard.btn_other);
		assertNull("the search's progress ticks go on", wizard.m_timer_progress);
		assertEquals(wizard.getString(R.string.lbl_swftc_bye_bypass), wizard.txt_page_bye_1.getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());

		// found while it should be off
		click(wizard.btn_previous);
		// The switch is still on when it should be off, so verification fails with
		// RESULT_FIRST_USER.
		search(wizard);
		assertEquals(wizard.getString(R.string.lbl_swftc_bye_failed), wizard.txt_page_bye_1.getText().toString());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(wizard).getResultCode());

		click(wizard.btn_previous);
		device.on = false;
		search(wizard);
		// With the switch off, this X switch goes straight to page 3, and Next with no name typed
		// ends on the bye_ok_9 text.
		assertEquals(View.VISIBLE, wizard.wiz_page_3.getVisibility());
		click(wizard.btn_next);
		assertEquals(wizard.getString(R.string.lbl_swftc_bye_ok_9), wizard.txt_page_bye_2.getText().toString());
		click(wizard.btn_next);
		back(wizard);
		assertEquals(ADDRESS + ",", prefs().getString(Common.SHARED_MSG_ADDRESS_VERIFIED, ""));
		// The switch is now verified, but it is left off, so Main stays not connected.
		assertEquals(main.getString(R.string.msgNotconnected), main.txtWelcome.getText().toString());
	}

	@Test
	public void connectBuildsTheLRowsFromGroupsAndReplies() {
		group(0, 1, "Stairs", "1,2,");
		saved("BTSwitch3L", true);
		// Switch 3 is unlinked, so the rows are the Stairs group and switches 1 and 2.
		device.linked[3] = false;
		device.level[1] = 0x80;
		device.tone[1] = 0x40;
		device.id[2] = ",Kitchen";
		connect();

		assertTrue(list().getAdapter() instanceof Adapter_SwitchList_l);
		assertEquals(3, Common.lstSwitchItem.size());
		assertEquals("Stairs", item(0).getName());
		assertTrue(item(0).getGroup());
		assertEquals(50, item(1).getSwitchProcess_UI());
		assertEquals(25, item(1).getTone());
		// The stored id ",Kitchen" is shown as Kitchen.
		assertEquals("Kitchen", text(row(2), R.id.tv_name_l));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertFalse(main.cmdConnect.isEnabled());
		assertTrue(main.cmdAllOn.isEnabled());
	}

	@Test
	public void connectBuildsOneXRowPerPortWithItsState() {
		saved("BTSwitch12", true);
		device.port[2] = true;
		device.port[11] = true;
		connect();
		assertTrue(list().getAdapter() instanceof Adapter_SwitchList_x);
		// There is one row per port, and item i shows port i + 1, so port[2] is item 1 and
		// port[11] is item 10.
		assertEquals(12, Common.lstSwitchItem.size());
		assertEquals(100, item(1).getSwitchProcess_UI());
		assertEquals(0, item(2).getSwitchProcess_UI());
		assertEquals(100, item(10).getSwitchProcess_UI());
		assertEquals(0, item(0).getSwitchProcess_UI());
		// Rows are labelled with the textSwitch string and the port number, here 4 for row 3.
		assertEquals(main.getString(R.string.textSwitch) + " 4", text(row(3), R.id.tv_name_x));
	}

	@Test
	public void aSwitchOutOfReachCannotBeConnectedAndCancelStopsAnAttempt() {
		// on is set to false before start, so the auto-connect fails: Main shows msgCanNoConnect
		// and leaves Connect enabled.
		saved("BTSwitch3L", true).on = false;
		start();
		await(() -> dialog() != null && dialog().isShowing());
		assertEquals(main.getString(R.string.msgCanNoConnect), message(dialog()));
		assertTrue(main.cmdConnect.isEnabled());

		device.on = true;
		device.received.clear();
		main.cmdConnect.performClick();
		// Spins without running the looper, so the connect progress dialog is still up when it is
		// cancelled.
		while (!device.received.contains("LK=?")) {
			Thread.yield();
		}
		main.progressDialog_connect.cancel();
		idle();
		assertEquals(main.getString(R.string.msgNotconnected), main.txtWelcome.getText().toString());
		assertTrue(main.cmdConnect.isEnabled());
		assertFalse(main.progressDialog_connect.isShowing());
		assertEquals(View.INVISIBLE, list().getVisibility());
	}

	@Test
	public void linkLostResetsMainAndLeavingSavesAndDropsTheLink() {
		saved("BTSwitch3L", true);
		connect();
		// A broadcast ACL disconnect resets Main: it shows not connected, Connect is enabled and
		// the list is empty.
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		idle();
		assertEquals(main.getString(R.string.msgNotconnected), main.txtWelcome.getText().toString());
		assertTrue(main.cmdConnect.isEnabled());
		assertEquals(0, Common.lstSwitchItem.size());

		main.chkAutoConnect.setChecked(false);
		// Leaving with auto-connect off closes the socket and finishes Main. The new Main keeps
		// that choice, shows the standard name and waits for Connect.
		controller.pause().stop();
		assertFalse(Common.btSocket.isConnected());
		assertTrue(main.isFinishing());
		start();
		assertFalse(main.chkAutoConnect.isChecked());
		assertEquals("BTSwitch3L(" + ADDRESS + ")", main.txtSwitchName.getText().toString());
		assertTrue(main.cmdConnect.isEnabled());
	}

	@Test
	public void anLSwitchPickedAfterAnXBoxLeavesNoRowsInTheListWhenItsLinkIsLost() {
		String other = "00:11:22:33:44:66";
		saved("BTSwitch4", true);
		// Both addresses are verified, so the second switch connects without the wizard.
		prefs().edit().putString(Common.SHARED_MSG_ADDRESS_VERIFIED, ADDRESS + "," + other + ",").commit();
		connect();
		device.detach();
		device = new SwitchDevice(other, "BTSwitch3L");
		device.attach();
		BluetoothSwitchDiscovery discovery = find();
		device.answerDiscovery(discovery);
		idle();
		shadowOf((ListView) discovery.findViewById(R.id.ListView01)).performItemClick(0);
		shadowOf(main).receiveResult(discovery.getIntent(), shadowOf(discovery).getResultCode(), shadowOf(discovery).getResultIntent());
		click(main.cmdConnect);
		await(() -> main.getString(R.string.msgConnected).equals(main.txtWelcome.getText().toString()));
		assertTrue(list().getAdapter() instanceof Adapter_SwitchList_l);

		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		idle();
		// After switching from an X box to an L switch, the lost link must leave the list with no
		// rows.
		assertEquals(0, list().getCount());
	}

	/** Connect on the unverified switch: Main steps back and the wizard comes up. */
	private Settings_Wizard_First_Time_Connection wizard() {
		// Connect on an unverified switch starts the wizard instead of connecting. Main is then
		// paused and stopped, as it would be once the wizard covers it.
		main.cmdConnect.performClick();
		wizardIntent = shadowOf(main).getNextStartedActivity();
		controller.pause().stop();
		return Robolectric.buildActivity(Settings_Wizard_First_Time_Connection.class, wizardIntent).setup().get();
	}

	/**
	 * Kept so back can pass Main the same intent the wizard was started with.
	 */
	private Intent wizardIntent;

	/** Next on a page that searches, and the switch's radio answering the search. */
	private void search(Settings_Wizard_First_Time_Connection wizard) {
		click(wizard.btn_next);
		device.answerDiscovery(wizard);
		idle();
	}

	/** The wizard has finished: its result reaches Main, which comes to the front again. */
	private void back(Settings_Wizard_First_Time_Connection wizard) {
		shadowOf(main).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		// restart and resume bring the stopped Main back to the front, where it acts on the
		// result.
		controller.restart().resume();
		idle();
	}
}

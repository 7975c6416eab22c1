/*
 * Base for the app's Robolectric tests. Before each test it empties the static switch list in
 * Common, turns trace mode off and switches the shadow Bluetooth adapter on; after each test it
 * detaches any switch device the test made. Helpers write a saved switch and its groups into the
 * app's SharedPreferences, so they must run before start or connect builds Main. Main's work
 * reaches the screen through the main looper, so every click helper runs the looper afterwards,
 * and await polls with the looper running until a condition holds or ten seconds pass.
 */
package net.jaldanix.BTSwitch3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import btswitch.SwitchDevice;

/** What the tests share: Main as the launcher starts it, and the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	ActivityController<Main> controller;
	Main main;
	SwitchDevice device;

	@Before
	public void bluetoothOn() {
		// Common.lstSwitchItem is static, so rows left by an earlier test in the same JVM would
		// otherwise show up in item() and in size checks.
		Common.lstSwitchItem.clear();
		Common.g_bTraceMode = false;
		// Set before Main is built, so Main finds Bluetooth on as it starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void detach() {
		if (device != null) {
			// Only a device that saved created, or that a test assigned itself, is detached here.
			device.detach();
		}
	}

	static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; Common.SETTING_PREF names the preferences file the app
		// itself uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Common.SETTING_PREF, 0);
	}

	Main start() {
		// Runs work still queued before a new Main is built, for example from a Main paused and
		// stopped earlier in the same test.
		idle();
		// setup() takes the activity through create, start and resume and makes it visible. The
		// controller is kept so tests can later pause, stop, restart or rotate this Main.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		idle();
		return main;
	}

	/** Saves group number with these members for the switch, in slot and the ones below it. */
	static void group(int slot, int number, String name, String members) {
		// GROUP_SIZE is set to slot + 1 on every call, so slots must be written in ascending
		// order: group(0, ...) then group(1, ...) leaves a size of 2, while the reverse order
		// leaves 1. Members are a comma-terminated list of switch numbers, such as "1,2,4,".
		prefs().edit()
			.putInt(Common.SHARED_MSG_GROUP_SIZE, slot + 1)
			.putString(Common.SHARED_MSG_GROUP_MOTHER + slot, ADDRESS)
			.putInt(Common.SHARED_MSG_GROUP_INDEX + slot, number)
			.putString(Common.SHARED_MSG_GROUP_NAME + slot, name)
			.putString(Common.SHARED_MSG_GROUP_MEMBER + slot, members)
			.commit();
	}

	/** The switch of this radio name, saved as Main's device (verified or not). */
	SwitchDevice saved(String name, boolean verified) {
		device = new SwitchDevice(ADDRESS, name);
		device.attach();
		// The standard name joins the radio name and the address, for example
		// "BTSwitch3L(00:11:22:33:44:55)". The verified list is comma-terminated and is left empty
		// for an unverified switch. Ports and type are copied from the device object.
		prefs().edit()
			.putString(Common.SHARED_MSG_STDNAME_0, name + "(" + ADDRESS + ")")
			.putString(Common.SHARED_MSG_ADDRESS_0, ADDRESS)
			.putBoolean(Common.SHARED_MSG_VERIFIED_0, verified)
			.putString(Common.SHARED_MSG_ADDRESS_VERIFIED, verified ? ADDRESS + "," : "")
			.putInt(Common.SHARED_MSG_PORTS, device.ports)
			.putString(Common.SHARED_MSG_TYPE, device.typeL ? "L" : "X")
			.commit();
		return device;
	}

	/** Main started on a saved, verified switch, connected by auto-connect. */
	Main connected(String name) {
		saved(name, true);
		return connect();
	}

	/** Main started on the saved switch, connected by auto-connect. */
	Main connect() {
		start();
		await(() -> main.getString(R.string.msgConnected).equals(main.txtWelcome.getText().toString()));
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until done holds, while the app's threads and the switch work. */
	static void await(BooleanSupplier done) {
		// Ten-second ceiling: each round checks done, fails with "timed out" once past the
		// ceiling, runs the looper, then sleeps 5 ms so the other threads get time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the switch has received these commands. */
	void sent(String... commands) {
		// Each command is awaited in turn, but contains only checks that it is present, so the
		// order in which the switch got the commands is not checked.
		for (String command : commands) {
			await(() -> device.received.contains(command));
		}
	}

	/** Opens Main's menu and picks an item; returns the menu as it was shown. */
	Menu menu(int item) {
		// The shadow returns the latest popup menu, and its click listener is called directly with
		// the item found by id. Passing 0 only opens the menu, so callers can check which items
		// are visible.
		click(main.cmdMore);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (item != 0) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
			idle();
		}
		return popup.getMenu();
	}

	/** Types into the dialog's text field and answers Yes. */
	static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		// The cast expects the latest dialog's custom view to be an EditText.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	static AlertDialog dialog() {
		// This is always the most recent alert dialog, which may already be dismissed, so callers
		// that care check isShowing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static Item_Switch item(int position) {
		return Common.lstSwitchItem.get(position);
	}

	/** Find on Main, and the discovery screen it opens. */
	BluetoothSwitchDiscovery find() {
		click(main.cmdFind);
		// Robolectric records a started activity instead of launching it, so the intent is taken
		// from Main and the discovery screen is built from it here.
		return Robolectric.buildActivity(BluetoothSwitchDiscovery.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.lv_btList);
	}

	/** The row the list shows for position i. */
	View row(int i) {
		// convertView is null, so any view that stays the same across calls must come from the
		// adapter itself; ControlTest relies on this with assertSame.
		return list().getAdapter().getView(i, null, list());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void click(View view, int id) {
		click(view.findViewById(id));
	}

	static void click(View view) {
		// performClick runs the listener at once; idle then runs anything the listener posted.
		view.performClick();
		idle();
	}
}

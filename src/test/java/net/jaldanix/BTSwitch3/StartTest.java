package net.jaldanix.BTSwitch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Starting Main: the saved device read back, and the Bluetooth branches. */
public class StartTest extends AppTest {
	@Test
	public void opensWithTheSavedDeviceAndOptions() {
		prefs().edit()
			.putString(Common.SHARED_MSG_STDNAME_0, "BTSwitch3L(" + ADDRESS + ")")
			.putString(Common.SHARED_MSG_ADDRESS_0, ADDRESS)
			.putString(Common.SHARED_MSG_NICKNAME_0, "Hall")
			.putBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, false)
			.putString(Common.SHARED_MSG_ADDRESS_VERIFIED, "AA:AA:AA:AA:AA:AA,BB:BB:BB:BB:BB:BB,")
			.commit();
		start();
		assertEquals("Hall", main.txtSwitchName.getText().toString());
		assertFalse(main.chkAutoConnect.isChecked());
		assertEquals(Arrays.asList("AA:AA:AA:AA:AA:AA", "BB:BB:BB:BB:BB:BB"), Common.m_lstAddress_Verified);
		assertEquals(main.getString(R.string.msgNotconnected), main.txtWelcome.getText().toString());
		assertTrue(main.cmdConnect.isEnabled());
		assertFalse(main.cmdAllOn.isEnabled());
	}

	@Test
	public void noSavedDeviceOffersTheFindDialogWhoseYesOpensDiscovery() {
		start();
		assertEquals(main.getString(R.string.lblFindMsg), message(dialog()));
		assertFalse(main.cmdConnect.isEnabled());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(BluetoothSwitchDiscovery.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndNoLeavesTheButtonsOff() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		start();
		assertEquals(main.getString(R.string.msgBTisOff2), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.msgBTisOff1), main.txtWelcome.getText().toString());
		assertFalse(main.cmdFind.isEnabled());
		assertFalse(adapter.isEnabled());

		shadowOf(adapter).setEnabled(false);
		start();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(adapter.isEnabled());
		assertEquals(main.getString(R.string.lblFindMsg), message(dialog()));
		assertTrue(main.cmdFind.isEnabled());

		// Yes on a saved switch that is not connected automatically leaves it to Connect
		saved("BTSwitch3L", true);
		prefs().edit().putBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, false).commit();
		shadowOf(adapter).setEnabled(false);
		start();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.cmdConnect.isEnabled());
		assertFalse(main.cmdSelect.isEnabled());
		assertFalse(main.cmdAllOn.isEnabled());
	}

	/** An adapter that, as a real one does, is still turning on when enable() returns. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowAdapterTurningOn extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}
	}

	@Test
	@Config(shadows = ShadowAdapterTurningOn.class)
	public void yesConnectsTheSavedSwitchOnceTheAdapterIsOn() {
		saved("BTSwitch3L", true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		start();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.progressDialog_connect.isShowing());

		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		await(() -> main.getString(R.string.msgConnected).equals(main.txtWelcome.getText().toString()));
	}

	@Test
	public void noAdapterSaysSoAndLeavesTheButtonsOff() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		assertEquals(main.getString(R.string.msgNoBT), main.txtWelcome.getText().toString());
		assertFalse(main.cmdFind.isEnabled());
		assertFalse(main.cmdConnect.isEnabled());
	}
}

/*
 * Drives connected switches through Main and checks both sides: the commands the switch device
 * received, the levels, tones and port states it now holds, and what the rows and Common's items
 * show. Each test sets up state with the AppTest helpers (saved or group, then connect). It then
 * clicks row controls, the 2D overlay, the menu or Main's buttons, and waits with sent or await
 * because replies arrive through the app's threads.
 */
package net.jaldanix.BTSwitch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

/** Driving the switches: row controls, the 2D level overlay, relink, All On/Off and X rows. */
public class ControlTest extends AppTest {
	@Test
	public void lRowSwitchesOneSwitchOnOffAndToTheSliderLevel() {
		connected("BTSwitch3L");
		// a row bound again is the one built before
		assertSame(row(0), row(0));
		// With last[1] at 0x80, the On command SW01=FF leaves the switch at 0x80 rather than full.
		// The app reads the level back with SW01=? and shows 50%.
		device.last[1] = 0x80;
		click(row(0), R.id.switch_button1_ON_l);
		sent("SW01=FF", "SW01=?");
		await(() -> item(0).getSwitchProcess_Device() == 50);
		assertEquals(0x80, device.level[1]);
		assertEquals("50%", text(row(0), R.id.seekBar1textView_l));

		click(row(0), R.id.switch_button1_OFF_l);
		sent("SW01=00");
		assertEquals(0, device.level[1]);
		assertEquals("0%", text(row(0), R.id.seekBar1textView_l));

		SeekBar slider = (SeekBar) row(0).findViewById(R.id.seekBar1_l);
		slider.setProgress(30);
		// setProgress alone sends nothing; the command goes out when the listener's stop-tracking
		// call runs, here sending 30 as 4C.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		sent("SW01=4C");
		assertEquals(0x4C, device.level[1]);
		assertEquals(30, item(0).getSwitchProcess_UI());
	}

	@Test
	public void groupRowSendsRunsOfMembersAndMoreExpandsOneRow() {
		group(0, 1, "Stairs", "1,2,4,");
		connected("BTSwitch4L");
		click(row(0), R.id.switch_button1_ON_l);
		// Members 1,2,4 go out as the run 1 to 2 in one SW= command plus switch 4 on its own.
		// Switch 3 is not a member and stays at 0.
		sent("SW=FF,,,,1,2", "SW04=FF");
		assertEquals(0xFF, device.level[2]);
		assertEquals(0, device.level[3]);
		click(row(0), R.id.switch_button1_OFF_l);
		sent("SW=00,,,,1,2", "SW04=00,");
		assertEquals(0, device.level[4]);

		click(row(1), R.id.btnMore);
		assertTrue(item(1).getExpend());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.btnName_Level).getVisibility());
		click(row(2), R.id.btnMore);
		assertFalse(item(1).getExpend());
		assertTrue(item(2).getExpend());
		click(row(2), R.id.btnMore);
		assertFalse(item(2).getExpend());
	}

	@Test
	public void nameAndSaveGoToTheSwitchOrAreKeptForTheGroup() {
		group(0, 1, "Stairs", "1,2,");
		connected("BTSwitch3L");
		click(row(1), R.id.btnMore);
		click(row(1), R.id.btnName_Level);
		answer("Kitchen");
		// The name is sent as the switch's ID with a leading comma, together with PW01=,.
		sent("ID01=,Kitchen", "PW01=,");
		assertEquals(",Kitchen", device.id[1]);
		assertEquals("Kitchen", text(row(1), R.id.tv_name_l));
		click(row(1), R.id.btnName_Level);
		// An empty answer changes nothing: the name stays Kitchen.
		answer("");
		assertEquals("Kitchen", item(1).getName());

		device.level[1] = 0x40;
		click(row(1), R.id.btnSave_Level);
		// Save asks for confirmation first; after Yes the switch stores its current level, 0x40,
		// as its power-on level.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		sent("PW01=!");
		assertEquals(0x40, device.powerOn[1]);

		click(row(0), R.id.btnMore);
		click(row(0), R.id.btnName_Level);
		answer("Upstairs");
		// A group's name goes only to the preferences, and its members are left as they were.
		assertEquals("Upstairs", prefs().getString(Common.SHARED_MSG_GROUP_NAME + 0, ""));
		assertEquals("1,2,", prefs().getString(Common.SHARED_MSG_GROUP_MEMBER + 0, ""));
		click(row(0), R.id.btnSave_Level);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		sent("PW02=!");
	}

	@Test
	public void levelControlOverlayDragsLevelAndToneOfASwitchOrAGroup() {
		group(0, 1, "Stairs", "1,2,4,");
		saved("BTSwitch4L", true);
		device.level[1] = 0x80;
		device.tone[1] = 0x40;
		connect();
		// Main has one overlay that serves every row, so it is captured once and reused for the
		// group further down.
		LevelControl_2D overlay = main.m_LevelControl_2D;
		click(row(1), R.id.btnMore);
		click(row(1), R.id.btnControl);
		// The overlay fills its texts after the switch answers, hence the wait: tone 0x40 shows as
		// 25% and level 0x80 as 50.
		await(() -> "25%".equals(overlay.m_text_tone.getText().toString()));
		assertEquals(50, overlay.m_progress_bar_brightness.getProgress());

		drag(overlay.m_layoutTouch);
		// In this trace the drag raises the level from 50 to 80 and the tone from 25 to 55, and
		// both are sent together in one command.
		sent("SW01=CC,8C");
		assertEquals(0xCC, device.level[1]);
		assertEquals(0x8C, device.tone[1]);
		assertEquals(55, item(1).getTone());
		assertEquals(80, item(1).getSwitchProcess_UI());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(overlay.g_bShow);

		click(row(0), R.id.btnMore);
		click(row(0), R.id.btnControl);
		await(() -> "55%".equals(overlay.m_text_tone.getText().toString()));
		drag(overlay.m_layoutTouch);
		// For the group, the drag starts from tone 55 and ends at level 100 and tone 85. It is
		// sent to the run 1 to 2 and to switch 4, and the member items take the new values.
		sent("SW=FE,D8,,,1,2", "SW04=FE,D8");
		assertEquals(0xFE, device.level[4]);
		assertEquals(100, item(4).getSwitchProcess_UI());
		assertEquals(85, item(2).getTone());
	}

	@Test
	public void relinkNextRelinkAllAndBreakRebuildTheList() {
		saved("BTSwitch4L", true);
		device.linked[2] = false;
		device.linked[4] = false;
		connect();
		// Switches 2 and 4 are reported as unlinked, and only two rows are built.
		assertEquals(2, Common.lstSwitchItem.size());
		click(row(1), R.id.btnMore);
		assertEquals(main.getString(R.string.relink_next), text(row(1), R.id.btnRelink_Level));
		device.received.clear();
		click(row(1), R.id.btnRelink_Level);
		sent("LK03=1");
		await(() -> main.m_strQuery.isEmpty());
		// Spins with yield instead of idle, so the main looper does not run while the app's thread
		// sends LK=?.
		while (!device.received.contains("LK=?")) {
			Thread.yield();
		}
		// the rows are rebuilt on the thread that draws the list, so the list and its rows agree
		assertEquals(list().getCount(), list().getAdapter().getCount());
		// After Relink next the rebuilt list has three rows, and the third row is switch 4.
		relinked(R.string.lblRelink_OK, 3);
		assertEquals(4, item(2).getswitchno());

		assertTrue(menu(0).getItem(0).isVisible());
		menu(R.id.menu_relink);
		sent("LK=1");
		// Relink All from the menu sends LK=1 and ends with four rows.
		relinked(R.string.lblRelink_OK, 4);

		click(row(2), R.id.btnMore);
		// On a linked row the same button offers Off-link next instead; it sends LK03=0, and the
		// list drops back to three rows.
		assertEquals(main.getString(R.string.offlink_next), text(row(2), R.id.btnRelink_Level));
		click(row(2), R.id.btnRelink_Level);
		sent("LK03=0");
		relinked(R.string.lblOfflink_OK, 3);
		assertEquals(View.VISIBLE, list().getVisibility());
	}

	@Test
	public void relinkNextThatNobodyAnswersTimesOutAndCancelDropsTheLink() {
		saved("BTSwitch3L", true);
		device.linked[2] = false;
		connect();
		click(row(1), R.id.btnMore);
		click(row(1), R.id.btnRelink_Level);
		sent("LK03=1");
		// the app waits a minute, a second at a time: each interrupt ends one of those waits
		while (!isShowing(R.string.lblRelink_Timeout)) {
			Thread waiting = main.mthread_relink;
			if (waiting != null) {
				waiting.interrupt();
			}
			idle();
		}
		// A timed-out relink leaves the two rows as they were.
		assertEquals(2, Common.lstSwitchItem.size());

		click(row(1), R.id.btnMore);
		click(row(1), R.id.btnRelink_Level);
		// Cancelling the relink progress dialog drops the connection: no rows remain and the
		// socket is closed.
		main.progressDialog_relink.cancel();
		idle();
		assertEquals(main.getString(R.string.msgNotconnected), main.txtWelcome.getText().toString());
		assertEquals(0, Common.lstSwitchItem.size());
		assertFalse(Common.btSocket.isConnected());
	}

	private boolean isShowing(int message) {
		return dialog() != null && dialog().isShowing() && main.getString(message).equals(message(dialog()));
	}

	/** Waits for the relink's message and checks the rebuilt list. */
	private void relinked(int message, int rows) {
		// Waits, with the looper running, until the latest dialog shows this message, checks the
		// row count, then dismisses the dialog with Yes.
		await(() -> isShowing(message));
		assertEquals(rows, Common.lstSwitchItem.size());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void allOnAndAllOffForAnLChain() {
		connected("BTSwitch3L");
		device.last[2] = 0x80;
		click(main.cmdAllOn);
		sent("SW=FF");
		// All On sends a single SW=FF; switch 2 ends at its last level 0x80, and switch 3 at full.
		assertEquals(0x80, device.level[2]);
		assertEquals(0xFF, device.level[3]);
		click(main.cmdAllOff);
		sent("SW=00");
		assertEquals(0, device.level[3]);
		assertEquals("0%", text(row(2), R.id.seekBar1textView_l));
	}

	@Test
	public void xBoxAllOnAllOffAndOnePortOnOff() {
		connected("BTSwitch2");
		assertSame(row(1), row(1));
		click(main.cmdAllOn);
		// An X box gets one command per port, in the form SWn=0xFF or SWn=0x00, with ports
		// numbered from 1.
		sent("SW1=0xFF", "SW2=0xFF");
		assertTrue(device.port[1] && device.port[2]);
		click(main.cmdAllOff);
		sent("SW1=0x00", "SW2=0x00");
		assertFalse(device.port[1] || device.port[2]);

		// Row 1 is port 2; its On and Off buttons set the item to 100 and 0.
		click(row(1), R.id.switch_button1_ON_x);
		sent("SW2=0xFF");
		assertTrue(device.port[2]);
		assertEquals(100, item(1).getSwitchProcess_UI());
		// received is cleared so that the wait below needs a new SW2=0x00, not the one left over
		// from All Off.
		device.received.clear();
		click(row(1), R.id.switch_button1_OFF_x);
		sent("SW2=0x00");
		assertFalse(device.port[2]);
		assertEquals(0, item(1).getSwitchProcess_UI());
	}

	/** A drag from the middle a quarter of the way right and up. */
	private static void drag(View view) {
		// The drag starts at the centre, and the up event lands at 1.5 times x and half of y. For
		// a 200 by 100 view it goes from (100, 50) to (150, 25), with no move event between down
		// and up.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + x / 2, y - y / 2, 0));
		idle();
	}
}

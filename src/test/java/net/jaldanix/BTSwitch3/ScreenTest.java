/*
 * Covers Main's screen beyond switching: Select mode with its show mask and grouping, and editing
 * or deleting a group through its own Select. It also covers the device nickname kept in numbered
 * preference slots, the About dialog with its hidden trace log, and folding the top panel in
 * landscape. Each test connects through AppTest, acts through Main's buttons, rows and menu, and
 * checks both the items in Common's list and what was written to the preferences.
 */
package net.jaldanix.BTSwitch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Select mode and groups, device nickname, About and trace log, landscape. */
public class ScreenTest extends AppTest {
	private void check(int position, boolean checked) {
		((CheckBox) row(position).findViewById(R.id.chkSelect)).setChecked(checked);
	}

	@Test
	public void selectShowsChosenSwitchesAndGroupsThem() {
		connected("BTSwitch3L");
		click(main.cmdSelect);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chkSelect).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutButtomFunction).getVisibility());
		// Entering Select starts with every item selected.
		assertTrue(item(0).getSelected());
		click(main.cmdSelectNone);
		assertFalse(item(2).getSelected());
		click(main.cmdGroup);
		// Group with nothing selected shows lblNothingSelected.
		assertEquals(main.getString(R.string.lblNothingSelected), message(dialog()));
		click(main.cmdSelectAll);
		check(1, false);
		click(main.cmdShow);
		// Show hides the unchecked switches: row 1 becomes a Space, and the mask is saved as
		// indices 1,2,3 with values 1,0,1.
		assertTrue(row(1) instanceof Space);
		assertEquals("1,2,3,", prefs().getString(Common.SHARED_MSG_SHOW_INDEX + 0, ""));
		assertEquals("1,0,1,", prefs().getString(Common.SHARED_MSG_SHOW_VALUE + 0, ""));

		click(main.cmdSelect);
		assertFalse(item(1).getSelected());
		click(main.cmdGroup);
		// The hidden switch 2 stays unselected, so the new group holds switches 1 and 3 and takes
		// the first default group name.
		assertEquals(main.getString(R.string.textGroup) + " 1", item(0).getName());
		assertEquals("1,3,", prefs().getString(Common.SHARED_MSG_GROUP_MEMBER + 0, ""));
		assertEquals(main.getString(R.string.textGroup) + " 1", text(row(0), R.id.tv_name_l));
		assertEquals(View.GONE, main.findViewById(R.id.layoutButtomFunction).getVisibility());

		click(main.cmdSelect);
		click(main.cmdCancel);
		assertEquals(main.getString(R.string.select), main.cmdSelect.getText().toString());

		// the shown switches and the group come back with the next connection
		controller.pause().stop();
		connect();
		assertEquals(4, Common.lstSwitchItem.size());
		assertTrue(item(0).getGroup());
		assertTrue(row(2) instanceof Space);
	}

	@Test
	public void groupSelectEditsTheMembersAndDeletesTheGroup() {
		group(0, 1, "Stairs", "1,2,");
		group(1, 3, "Hall", "3,");
		connected("BTSwitch3L");
		// Hall, from slot 1, is listed before Stairs, from slot 0, so row 1 here is Stairs, and
		// its members 1 and 2 sit at rows 2 and 3.
		assertEquals("Hall", item(0).getName());
		click(row(1), R.id.btnMore);
		click(row(1), R.id.btnGroup_Select);
		// A group's Select turns Show into Delete and preselects the group's members: switch 1 at
		// row 2 is selected but switch 3 at row 4 is not.
		assertEquals(main.getString(R.string.delete), main.cmdShow.getText().toString());
		assertTrue(item(2).getSelected());
		assertFalse(item(4).getSelected());
		check(4, true);
		click(main.cmdGroup);
		assertEquals("1,2,3,", prefs().getString(Common.SHARED_MSG_GROUP_MEMBER + 0, ""));
		assertEquals(3, item(1).getGroupMemberList().size());

		// a cancelled group edit leaves the plain Select's Show saving the show mask
		click(row(0), R.id.btnMore);
		click(row(0), R.id.btnGroup_Select);
		click(main.cmdCancel);
		click(main.cmdSelect);
		click(main.cmdShow);
		// Show saved the mask for the three switches and left both groups in place.
		assertEquals(2, prefs().getInt(Common.SHARED_MSG_GROUP_SIZE, 0));
		assertEquals("1,1,1,", prefs().getString(Common.SHARED_MSG_SHOW_VALUE + 0, ""));

		click(row(0), R.id.btnMore);
		click(row(0), R.id.btnGroup_Select);
		// Show, now acting as Delete, removes Hall: Stairs moves to slot 0 and row 0, and one
		// group is left.
		click(main.cmdShow);
		assertEquals(4, Common.lstSwitchItem.size());
		assertEquals("Stairs", item(0).getName());
		assertEquals(1, prefs().getInt(Common.SHARED_MSG_GROUP_SIZE, 0));
		assertEquals("Stairs", prefs().getString(Common.SHARED_MSG_GROUP_NAME + 0, ""));
	}

	@Test
	public void deviceNicknameIsSavedShownByDiscoveryAndClearedByAnEmptyName() {
		connected("BTSwitch3L");
		assertTrue(menu(0).getItem(1).isVisible());
		menu(R.id.menu_name);
		answer("Hall");
		assertEquals("Hall", main.txtSwitchName.getText().toString());
		// With every slot free, the nickname takes slot 0.
		assertEquals(ADDRESS, prefs().getString(Common.SHARED_MSG_ADDRESS + 0, ""));
		assertEquals("Hall", prefs().getString(Common.SHARED_MSG_NICKNAME + 0, ""));
		menu(R.id.menu_name);
		// Renaming the same address reuses its slot, and discovery then lists the new name.
		answer("Porch");

		BluetoothSwitchDiscovery discovery = find();
		device.answerDiscovery(discovery);
		idle();
		ListView found = (ListView) discovery.findViewById(R.id.ListView01);
		assertEquals("Porch", ((Item_File) found.getAdapter().getItem(0)).getname());
		click(discovery.findViewById(R.id.butBack1));
		assertTrue(discovery.isFinishing());

		menu(R.id.menu_name);
		answer("");
		// An empty name clears both the nickname and the address in slot 0, and Main's label falls
		// back to BTSwitch plus the address.
		assertEquals("BTSwitch (" + ADDRESS + ")", main.txtSwitchName.getText().toString());
		assertEquals("", prefs().getString(Common.SHARED_MSG_NICKNAME + 0, ""));
		assertEquals("", prefs().getString(Common.SHARED_MSG_ADDRESS + 0, ""));
	}

	@Test
	public void aNewNicknameTakesTheFirstFreeSlotElseTheOldest() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		android.content.SharedPreferences.Editor editor = prefs().edit();
		// Every slot up to MAX_NICKNAME is filled, and slot 42 gets an older update time than the
		// rest, so MAX_NICKNAME must be greater than 42.
		for (int i = 0; i < Common.MAX_NICKNAME; i++) {
			editor.putString(Common.SHARED_MSG_ADDRESS + i, "AA:00:00:00:00:" + i)
				.putString(Common.SHARED_MSG_NICKNAME + i, "Name " + i)
				.putString(Common.SHARED_MSG_LASTUPDATE + i, i == 42 ? "2020-01-01 00:00:00" : format.format(new Date()));
		}
		// Emptying slot 7's nickname makes it the only free slot.
		editor.putString(Common.SHARED_MSG_NICKNAME + 7, "").commit();
		connected("BTSwitch3L");
		menu(R.id.menu_name);
		answer("Hall");
		assertEquals(ADDRESS, prefs().getString(Common.SHARED_MSG_ADDRESS + 7, ""));

		menu(R.id.menu_name);
		answer("Porch");
		assertEquals("Porch", prefs().getString(Common.SHARED_MSG_NICKNAME + 7, ""));

		prefs().edit().putString(Common.SHARED_MSG_NICKNAME + 7, "Name 7")
			.putString(Common.SHARED_MSG_ADDRESS + 7, "AA:00:00:00:00:7").commit();
		Common.read_nickname(prefs());
		menu(R.id.menu_name);
		answer("Garden");
		// With no free slot left, the new nickname replaces slot 42, the oldest.
		assertEquals(ADDRESS, prefs().getString(Common.SHARED_MSG_ADDRESS + 42, ""));
		assertEquals("Garden", prefs().getString(Common.SHARED_MSG_NICKNAME + 42, ""));
	}

	@Test
	public void aboutShowsTheVersionAndThreeTapsOpenTheTraceLog() {
		connected("BTSwitch3L");
		// The trace log item stays hidden until trace mode is on.
		assertFalse(menu(0).getItem(2).isVisible());
		menu(R.id.menu_about);
		TextView about = (TextView) shadowOf(dialog()).getView();
		assertTrue(about.getText().toString().startsWith(main.getString(R.string.lblVersion) + " 1.0"));
		assertTrue(about.getText().toString().endsWith(main.getString(R.string.lblCopyright)));
		click(about);
		click(about);
		// Two taps are not enough; the third turns trace mode on.
		assertFalse(Common.g_bTraceMode);
		click(about);
		assertTrue(Common.g_bTraceMode);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		assertTrue(menu(0).getItem(2).isVisible());
		menu(R.id.menu_tracelog);
		// The log holds the LK=? query sent on connect and the switch's reply, with carriage
		// returns written as <CR>.
		assertTrue(message(dialog()).contains("++ LK=?<CR><CR>"));
		assertTrue(message(dialog()).contains("--- 01/1;02/1;03/1<CR>"));
		// The negative button clears the log, so it opens empty the next time.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		menu(R.id.menu_tracelog);
		assertEquals("", message(dialog()));
	}

	@Test
	public void landscapeFoldsTheTopPanelAndKeepsTheChoice() {
		start();
		rotate("land");
		// While not connected, landscape leaves the top panel shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTop).getVisibility());
		rotate("port");

		connected("BTSwitch3L");
		View top = main.findViewById(R.id.layoutTop);
		rotate("land");
		// When connected in landscape, the panel is folded and the expand button appears.
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.VISIBLE, main.cmdExpend.getVisibility());
		click(main.cmdExpend);
		assertEquals(View.VISIBLE, top.getVisibility());
		rotate("port");
		assertEquals(View.GONE, main.cmdExpend.getVisibility());
		rotate("land");
		// The choice made with expand survives a round trip through portrait.
		assertEquals(View.VISIBLE, top.getVisibility());
		click(main.cmdSelect);
		// Select folds the panel, and Cancel brings back whatever state was chosen before.
		assertEquals(View.GONE, top.getVisibility());
		click(main.cmdCancel);
		assertEquals(View.VISIBLE, top.getVisibility());
		click(main.cmdExpend);
		assertEquals(View.GONE, top.getVisibility());
		click(main.cmdSelect);
		click(main.cmdCancel);
		assertEquals(View.GONE, top.getVisibility());
		rotate("port");
		assertEquals(View.VISIBLE, top.getVisibility());
	}

	private void rotate(String orientation) {
		// configurationChange delivers the new configuration to the Main held by the controller;
		// the checks on top, which was looked up earlier, expect those same views to be updated.
		RuntimeEnvironment.setQualifiers(orientation);
		Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		controller.configurationChange(config);
		idle();
	}
}

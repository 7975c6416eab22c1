/*
 * The start: runs the app in its host, Robolectric, as the launcher would. Main goes through its
 * lifecycle with the Bluetooth adapter on, then what its screen shows is printed: the texts of the
 * visible views, whether each button is enabled, and any dialog on top.
 */
package net.jaldanix.BTSwitch3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs under Robolectric's runner so the Android framework and its shadows are in place. Printing
 * the screen is its whole job; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		// Enabled before Main is built, so Main sees Bluetooth on from its first lifecycle call.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Runs what Main posted during startup, so the printed screen is the settled one.
		shadowOf(Looper.getMainLooper()).idle();
		print(main.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one that is still showing is
		// printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof CheckBox) {
			System.out.println("[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
		} else if (view instanceof Button) {
			System.out.println("<" + ((TextView) view).getText() + ">" + (view.isEnabled() ? "" : " (off)"));
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}
}

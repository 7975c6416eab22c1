/*
 * Shows a full-screen overlay with a touch pad on which a swipe changes two values from 0 to 100:
 * tone on the X axis and brightness on the Y axis, for one switch or for a group. Show adds the
 * overlay and reads the start values from Common.lstSwitchItem. A background thread then waits for
 * the touch area to be laid out and posts to handler_small, which draws the crosshair and progress
 * bars through set_pos. When the finger lifts, the listener turns the swipe into offsets, clamps
 * them, redraws, sends "switchNo,x,y" to the caller's handler and writes the values back into the
 * shared list.
 */
package net.jaldanix.BTSwitch3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LevelControl_2D {

	private static final String TAG = "LevelControl_2D";
	/**
	 * Set true in createPreviewInstance when the overlay is added, and false in Hide.
	 */
	public boolean g_bShow = false;
	private Handler m_handler;
	private Context m_context;
	WindowManager m_wm;
	private View m_view;

	RelativeLayout m_layoutTouch;
	ProgressBar m_progress_bar_tone;
	ProgressBar m_progress_bar_brightness;
	TextView m_text_tone;
	TextView m_text_brightness;
	LinearLayout layoutLineX;
	LinearLayout layoutLineY;
	/**
	 * Finger-down position, kept so that ACTION_UP can measure the swipe distance.
	 */
	private float m_fx0, m_fy0;
	int m_nSwitchNo;
	private boolean m_bGroup = false;
	/**
	 * Current tone (m_nX) and brightness (m_nY), held from 0 to 100 after each swipe.
	 */
	private int m_nX;
	private int m_nY;
	TextView m_text_debug_command;

	public LevelControl_2D(Context _context, Handler _handler) {
		m_context = _context;
		m_handler = _handler;
	}

	/**
	 * Show must run before Hide or change_orientation, since it sets m_wm, m_view and
	 * m_layoutTouch.
	 */
	public void Show(int _nSwitchNo, boolean _bGroup) {
		m_nSwitchNo = _nSwitchNo;
		m_bGroup = _bGroup;

		m_wm = (WindowManager) m_context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		m_view = createPreviewInstance(R.layout.bt_control_2d_l);
		m_layoutTouch = (RelativeLayout) m_view.findViewById(R.id.layoutTouch);
		m_layoutTouch.setOnTouchListener(lsnrMain);

		Log.i(TAG, "m_nSwitchNo=" + m_nSwitchNo);

		// If no matching entry is found below, both values start at 0.
		m_nX = 0;
		m_nY = 0;

		// fetch information from Common
		if (m_bGroup == true) { // group: only the first member's information is read
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
					int nMember1 = Common.lstSwitchItem.get(i).getGroupMemberList().get(0);
					for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
						if (!Common.lstSwitchItem.get(j).getGroup() && Common.lstSwitchItem.get(j).getswitchno() == nMember1) {
							m_nX = Common.lstSwitchItem.get(j).getTone();
							m_nY = Common.lstSwitchItem.get(j).getSwitchProcess_Device();
							break;
						}
					}
					break;
				}
			}
		} else {
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (!Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
					m_nX = Common.lstSwitchItem.get(i).getTone();
					m_nY = Common.lstSwitchItem.get(i).getSwitchProcess_Device();
					break;
				}
			}
		}

		Log.i(TAG, "m_nY=" + m_nY);

		m_progress_bar_tone = (ProgressBar) m_view.findViewById(R.id.progress_bar_tone);
		m_progress_bar_brightness = (ProgressBar) m_view.findViewById(R.id.progress_bar_brightness);
		m_text_tone = (TextView) m_view.findViewById(R.id.text_tone);
		m_text_brightness = (TextView) m_view.findViewById(R.id.text_brightness);
		layoutLineX = (LinearLayout) m_view.findViewById(R.id.lineX);
		layoutLineY = (LinearLayout) m_view.findViewById(R.id.lineY);

		// The lines stay hidden until set_pos has measured the layout and placed them.
		layoutLineX.setVisibility(View.GONE);
		layoutLineY.setVisibility(View.GONE);

		m_text_debug_command = (TextView) m_view.findViewById(R.id.text_debug_command);
		m_text_debug_command.setVisibility(View.GONE);

		// wait until the touch area has been laid out, then draw the position
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int nW = m_layoutTouch.getWidth();
					if (nW > 0) {
						handler_small.sendEmptyMessage(0);
						return;
					}
					Log.i(TAG, "Show(), waiting...");
				}
			}
		});
		t.start();
	}

	public void Hide() {
		g_bShow = false;
		m_wm.removeView(m_view);
	}

	/**
	 * After a rotation, this waits until the touch area's aspect matches the new orientation, so
	 * set_pos uses the rotated width and height.
	 */
	public void change_orientation(final int _ori) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int nW = m_layoutTouch.getWidth();
					int nH = m_layoutTouch.getHeight();
					if ((_ori == Configuration.ORIENTATION_PORTRAIT && nW < nH) || (_ori == Configuration.ORIENTATION_LANDSCAPE && nW > nH)) {
						handler_small.sendEmptyMessage(0);
						return;
					}
					Log.i(TAG, "Show(), waiting...");
				}
			}
		});
		t.start();
	}

	private View.OnTouchListener lsnrMain = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bResult = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Log.i(TAG, "Up (" + event.getX() + "," + event.getY() + ")");
				// Only a swipe of more than 1 px on both axes counts, so a tap or a purely
				// horizontal or vertical drag does nothing. Y is inverted, so an upward swipe
				// raises brightness. Example: a 600 px wide area and a 300 px move to the right
				// give round(300*120/600) = +60. A swipe across 5/6 of the area covers the full
				// range of 100.
				if ((event.getX() - m_fx0 > 1 || m_fx0 - event.getX() > 1) && (event.getY() - m_fy0 > 1 || m_fy0 - event.getY() > 1)) {
					m_nX += Math.round((event.getX() - m_fx0) * 120 / m_layoutTouch.getWidth());
					m_nY += Math.round((m_fy0 - event.getY()) * 120 / m_layoutTouch.getHeight());
					if (m_nX > 100)
						m_nX = 100;
					if (m_nX < 0)
						m_nX = 0;
					if (m_nY > 100)
						m_nY = 100;
					if (m_nY < 0)
						m_nY = 0;
					set_pos(m_context, m_nX, m_nY);

					// This is sent before the list is updated, so the caller gets the clamped
					// values even if the group lookup below fails.
					Message msg = new Message();
					if (m_bGroup)
						msg.what = Common.BT_CONTROL_GROUP_2D_SEND;
					else
						msg.what = Common.BT_CONTROL_2D_SEND;
					// Payload is "switchNo,x,y".
					msg.obj = "" + m_nSwitchNo + "," + m_nX + "," + m_nY;
					m_handler.sendMessage(msg);

					if (m_bGroup == true) {
						// Find the group entry, then update each non-group entry whose number is
						// in its member list.
						int nPos = -1;
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if (Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
								nPos = i;
								break;
							}
						}
						if (nPos == -1) {
							Log.e(TAG, "group no found, why? nSwitchNo=" + m_nSwitchNo);
							// Return early: the message has already been sent, but no list entry
							// is updated.
							bResult = true;
							break;
						}
						for (int i = 0; i < Common.lstSwitchItem.get(nPos).getGroupMemberList().size(); i++) {
							int nNow = Common.lstSwitchItem.get(nPos).getGroupMemberList().get(i);

							for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
								if (!Common.lstSwitchItem.get(j).getGroup() && Common.lstSwitchItem.get(j).getswitchno() == nNow) {
									Common.lstSwitchItem.get(j).setTone(m_nX);
									// The device value is stored as 1 when brightness is 0, while
									// the UI value keeps 0.
									if (m_nY == 0)
										Common.lstSwitchItem.get(j).setSwitchProcess_Device(1);
									else
										Common.lstSwitchItem.get(j).setSwitchProcess_Device(m_nY);
									Common.lstSwitchItem.get(j).setSwitchProcess_UI(m_nY);
								}
							}
						}
					} else {
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if (!Common.lstSwitchItem.get(i).getGroup() && Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
								Common.lstSwitchItem.get(i).setTone(m_nX);
								if (m_nY == 0)
									Common.lstSwitchItem.get(i).setSwitchProcess_Device(1);
								else
									Common.lstSwitchItem.get(i).setSwitchProcess_Device(m_nY);
								Common.lstSwitchItem.get(i).setSwitchProcess_UI(m_nY);
								break;
							}
						}
					}

					bResult = true;
					break;
				} else {
					Log.i(TAG, "no action");
				}
				break;

			case MotionEvent.ACTION_DOWN:
				Log.i(TAG, "Down (" + event.getX() + "," + event.getY() + ")");
				m_fx0 = event.getX();
				m_fy0 = event.getY();
				bResult = true;
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_OUTSIDE:
				Log.i(TAG, "Outside");
				bResult = true;
				break;

			case MotionEvent.ACTION_CANCEL:
				Log.i(TAG, "Cancel");
				bResult = true;
				break;
			}

			return bResult;
		}
	};

	/**
	 * Uses the handler's default constructor, so it runs on the looper of the constructing thread;
	 * it redraws from the current m_nX and m_nY.
	 */
	private Handler handler_small = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			set_pos(m_context, m_nX, m_nY);
		}
	};

	/**
	 * Adds a system-alert window that is not focusable and not touch-modal, and that keeps the
	 * screen on. m_wm must be set before this is called.
	 */
	private View createPreviewInstance(int Layout_ID) {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		View viewResult = LayoutInflater.from(m_context).inflate(Layout_ID, null);
		m_wm.addView(viewResult, params);
		g_bShow = true;
		return viewResult;
	}

	private void set_pos(Context _context, int _x, int _y) {
		Log.i(TAG, "set_pos(), x=" + _x + ", y=" + _y);

		// note: the order is y,x
		m_text_debug_command.setText("SW" + m_nSwitchNo + "=" + Common.hexTrans(m_nY, false) + "," + Common.hexTrans(m_nX, false) + "<CR>");

		m_progress_bar_tone.setProgress(_x);
		m_progress_bar_brightness.setProgress(_y);

		m_text_tone.setText(_x + "%");
		m_text_brightness.setText(_y + "%");
		layoutLineX.setVisibility(View.VISIBLE);
		layoutLineY.setVisibility(View.VISIBLE);

		// 15 dp is taken from the size for the margins. Example at density 1: a 615 px width gives
		// nTotalW = 600, and x = 50 gives 300 + 9 = 309 px as the left margin of the vertical
		// line.
		int nTotalW = m_layoutTouch.getWidth() - convert_dp_to_pixel(_context, 15);
		int nTotalH = m_layoutTouch.getHeight() - convert_dp_to_pixel(_context, 15);
		Log.i(TAG, "nTotalW=" + nTotalW + ", nTotalH=" + nTotalH);

		int x = (int) Math.round(1.0 * nTotalW * _x / 100);
		x += convert_dp_to_pixel(_context, 9);
		Log.i(TAG, "x=" + _x + "%, pixel=" + x);

		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(convert_dp_to_pixel(_context, 1), RelativeLayout.LayoutParams.MATCH_PARENT);
		layParams.setMargins(x, convert_dp_to_pixel(_context, 5), 0, convert_dp_to_pixel(_context, 10));
		layoutLineY.setLayoutParams(layParams);

		// Inverted so that 100% sits at the top. Example: nTotalH = 400 and y = 25 give 100, then
		// 400 - 100 + 5 = 305 px as the top margin of the horizontal line.
		int y = (int) Math.round(1.0 * nTotalH * _y / 100);
		y = nTotalH - y + convert_dp_to_pixel(_context, 5);
		Log.i(TAG, "y=" + _y + "%, pixel=" + y);

		layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convert_dp_to_pixel(_context, 1));
		layParams.setMargins(convert_dp_to_pixel(_context, 10), y, convert_dp_to_pixel(_context, 5), 0);
		layoutLineX.setLayoutParams(layParams);
	}

	/**
	 * Scales dp by the display density. The int cast drops the fraction, so 1.5 px becomes 1.
	 */
	private int convert_dp_to_pixel(Context _context, int _dp) {
		Resources r = _context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _dp, r.getDisplayMetrics());
	}
}

/*
 * Turns a touch pad into repeated motion packets over Bluetooth and sends fixed shutter,
 * camera-mode and working-mode packets when buttons are tapped. A touch-down on the knob starts a
 * ControlThread. Each drag maps the knob position through CircleFunction.getMoveRegion to one of
 * eight directions and a speed, which movePad and setSpeedAndDir pack into a CRC-checked packet
 * that is handed to that thread. The thread resends the latest packet about every 10 ms until
 * release stops it, while a tap without a drag toggles the shutter instead. onCreate must pick the
 * shutter and mode tables before any tap can use them.
 */
package com.dalvaza;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.CRC16;
import com.dalvilia.MainUtil;

import java.util.Arrays;

public class ControlGOPROActivity extends Activity{

	/**
	 * Drag speed scales with the knob's distance from the pad center, is raised to at least
	 * MIN_ROTATE_SPEED, and is fixed at MAX_ROTATE_SPEED once the knob is clamped to the rim.
	 */
	private final int MAX_ROTATE_SPEED = 25;
	private final int MIN_ROTATE_SPEED = 2;

	/**
	 * Each fixed packet is a two-row array holding the packet bytes and an empty second row, the
	 * same shape setSpeedAndDir builds for the thread; these shorter tables are used when the
	 * stored version is below 39.
	 */
	private final static byte[][] 	CHECK_STATE				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x01, 0x00, 0x00, 0x00, 0x0f, (byte) 0xca }, {} };
	private final static byte[][] 	SHUTTER_ON				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x02, 0x00, 0x00, 0x00, 0x0f, (byte) 0x8e }, {} };
	private final static byte[][] 	SHUTTER_OFF				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x04, 0x00, 0x00, 0x00, 0x0f, (byte) 0x06 }, {} };
	private final static byte[][] 	MODE_PHOTO				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x08, 0x00, 0x00, 0x00, 0x0c, (byte) 0x56 }, {} };
	private final static byte[][] 	MODE_VIDEO				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x10, 0x00, 0x00, 0x00, 0x0a, (byte) 0xf6 }, {} };
	private final static byte[][] 	MODE_DELAY				= { { (byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x20, 0x00, 0x00, 0x00, 0x05, (byte) 0xf6 }, {} };

	/**
	 * These longer tables replace the ones above when the stored version is 39 or more; onCreate
	 * copies one set into the *_USE fields.
	 */
	private final static byte[][] 	SHUTTER_ON_NEW			= { { (byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xbc, 0x60 }, {} };
	private final static byte[][] 	SHUTTER_OFF_NEW			= { { (byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xbd, (byte) 0xb1 }, {} };
	private final static byte[][] 	MODE_PHOTO_NEW			= { { (byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x02, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xfc, 0x75 }, {} };
	private final static byte[][] 	MODE_VIDEO_NEW			= { { (byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xfd, (byte) 0xa4 }, {} };
	private final static byte[][] 	MODE_DELAY_NEW			= { { (byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0x00, 0x00, 0x00,
		0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x02, 0x01, 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, 0x61 }, {} };

	/**
	 * Indexed in step with wmList: modeClickListener sends MODE_VALUE_LIST[i] for a click on
	 * wmList[i], so both must keep the order PF, HL, GL, FPV, FL, VERTICAL.
	 */
	private final byte[][][] MODE_VALUE_LIST = { BLEOperationList.WORKMODE_PF, BLEOperationList.WORKMODE_HL, BLEOperationList.WORKMODE_GL,
		BLEOperationList.WORKMODE_FPV, BLEOperationList.WORKMODE_FL, BLEOperationList.WORKMODE_VERTICAL };

	/**
	 * A new thread is made on each touch-down inside the knob; setSpeedAndDir feeds the current
	 * one and release stops it.
	 */
	private ControlThread	controlThread;
	/**
	 * Created lazily on the first touch, when the pad views have been laid out and their widths
	 * are known.
	 */
	private CircleFunction	circle;

	/**
	 * Set only when the touch-down lands inside the knob; moves and taps are ignored otherwise.
	 */
	private boolean	touchIn		= false;
	/**
	 * Becomes true once a drag past the 10 px threshold is applied, which tells the release that
	 * it was not a tap.
	 */
	private boolean	moving		= false;
	private int		okClickCount= 0;

	private ImageView		iv_controlgopro_pad;
	private RelativeLayout	rl_controlgopro_padback;

	/**
	 * 是摇杆实际方向，还是方向反转
	 */
	private String padDir;

	/**
	 * 用于存储按下的点，用于判断偏移量是否达到移动的最小值
	 */
	private float[]			downPoint	= new float[2];

	/**
	 * 工作模式的view的集合
	 */
	private RelativeLayout[]	wmList		= new RelativeLayout[6];

	/**
	 * Filled once in onCreate from either the old or the _NEW tables, and read by the shutter and
	 * mode buttons.
	 */
	private byte[][] SHUTTER_ON_USE;
	private byte[][] SHUTTER_OFF_USE;
	private byte[][] MODE_PHOTO_USE;
	private byte[][] MODE_VIDEO_USE;
	private byte[][] MODE_DELAY_USE;

	private boolean oldBLEVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_controlgopro);

		init();

		// Read per connected device; movePad compares it with the reverse string to flip every
		// direction it sends.
		padDir = MainUtil.getDeviceParamsString(this, BLEManager.getInstance().getConnectedMac(),
				getString(R.string.mainpage_joydir));

		// For example, a stored 38 selects the shorter tables and marks oldBLEVersion, while 39
		// selects the _NEW ones.
		int versionBle = MainUtil.getDeviceParamsInt(this,BLEManager.getInstance().getConnectedMac(),"versionBle");

		//蓝牙版本大于等于39
		if(versionBle>=39){
			SHUTTER_ON_USE = SHUTTER_ON_NEW;
			SHUTTER_OFF_USE = SHUTTER_OFF_NEW;
			MODE_PHOTO_USE = MODE_PHOTO_NEW;
			MODE_VIDEO_USE = MODE_VIDEO_NEW;
			MODE_DELAY_USE = MODE_DELAY_NEW;
		}else{
			oldBLEVersion = true;
			SHUTTER_ON_USE = SHUTTER_ON;
			SHUTTER_OFF_USE = SHUTTER_OFF;
			MODE_PHOTO_USE = MODE_PHOTO;
			MODE_VIDEO_USE = MODE_VIDEO;
			MODE_DELAY_USE = MODE_DELAY;
		}

	}

	/*
	 * 初始化所有view
	 */
	private void init() {
		findViewById(R.id.tv_controlgopro_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		iv_controlgopro_pad = findViewById(R.id.iv_controlgopro_pad);

		rl_controlgopro_padback = findViewById(R.id.rl_controlgopro_padback);

		rl_controlgopro_padback.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Circle center is half the pad width, used as both x and y; the radius is how far
				// the knob's center may travel. Example: pad 400 wide, knob 100 gives center
				// (200,200) and radius 150.
				if (circle == null) {
					circle = new CircleFunction(rl_controlgopro_padback.getWidth() / 2, rl_controlgopro_padback.getWidth() / 2
							- iv_controlgopro_pad.getWidth() / 2);
				}

				// The down point is stored for the jitter check, but only a down strictly inside
				// the knob's bounds starts the thread and shows the pressed image.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					downPoint[0] = event.getX();
					downPoint[1] = event.getY();

					if (event.getX() > iv_controlgopro_pad.getX() && event.getY() > iv_controlgopro_pad.getY()
							&& event.getX() < iv_controlgopro_pad.getX() + iv_controlgopro_pad.getWidth()
							&& event.getY() < iv_controlgopro_pad.getY() + iv_controlgopro_pad.getHeight()) {
						touchIn = true;

						controlThread = new ControlThread();
						controlThread.start();

						iv_controlgopro_pad.setImageResource(R.drawable.control_pad_click);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					if (touchIn) {

						// Moves within 10 px of the down point on both axes are ignored, so a
						// shaky tap keeps moving false and still counts as a shutter tap on
						// release.
						if (Math.abs(downPoint[0] - event.getX()) > 10 || Math.abs(downPoint[1] - event.getY()) > 10) {

							float pCenterX = rl_controlgopro_padback.getWidth() / 2;
							float pCenterY = rl_controlgopro_padback.getHeight() / 2;

							double pMoveR = Math.sqrt((event.getX() - pCenterX) * (event.getX() - pCenterX) + (event.getY() - pCenterY)
									* (event.getY() - pCenterY));

							double pMoveX, pMoveY;

							// Inside the limit, the knob follows the finger and the speed is
							// pMoveR scaled against the full half-width. Example with pad 400 and
							// knob 100: pMoveR 60 gives 60*25/200 = 7, and pMoveR 10 gives 1,
							// which is raised to 2.
							if (pMoveR <= (rl_controlgopro_padback.getWidth() / 2 - iv_controlgopro_pad.getWidth() / 2)) {
								//小球在大虚框的范围内

								iv_controlgopro_pad.setImageResource(R.drawable.control_pad);

								moving = true;

								iv_controlgopro_pad.setX(event.getX() - iv_controlgopro_pad.getWidth() / 2);
								iv_controlgopro_pad.setY(event.getY() - iv_controlgopro_pad.getHeight() / 2);

								int rotateSpeed = (int) (pMoveR * MAX_ROTATE_SPEED / (rl_controlgopro_padback.getWidth() / 2));
								if (rotateSpeed < MIN_ROTATE_SPEED) {
									rotateSpeed = MIN_ROTATE_SPEED;
								}

								movePad(event.getX(), event.getY(), rotateSpeed);
							} else {
								//小球到达大虚框边缘

								moving = true;

								/**
								 * 有两个交点，求与当前点距离最近的交点
								 */
								double[][] crossPoints = getCrossPoint(circle,

										new LineFunction(pCenterX, pCenterY, event.getX(), event.getY()));

								// Past the limit, the line from the center through the finger
								// meets the circle at two points. These sign tests keep the
								// crossing on the finger's side, so the knob clamps to the rim in
								// the finger's direction; y grows downward on screen.
								if ((event.getX() - pCenterX) > 0) {
									if ((event.getY() - pCenterY) > 0) {

										//第一象限
										if (crossPoints[0][0] > pCenterX && crossPoints[0][1] > pCenterY) {

											pMoveX = crossPoints[0][0];
											pMoveY = crossPoints[0][1];
										} else {

											pMoveX = crossPoints[1][0];
											pMoveY = crossPoints[1][1];
										}
									} else {

										//第四象限
										if (crossPoints[0][0] > pCenterX && crossPoints[0][1] > event.getY()) {

											pMoveX = crossPoints[0][0];
											pMoveY = crossPoints[0][1];
										} else {

											pMoveX = crossPoints[1][0];
											pMoveY = crossPoints[1][1];
										}
									}
								} else {
									if ((event.getY() - pCenterY) > 0) {

										//第二象限
										if (crossPoints[0][0] > event.getX() && crossPoints[0][1] > pCenterY) {

											pMoveX = crossPoints[0][0];
											pMoveY = crossPoints[0][1];
										} else {

											pMoveX = crossPoints[1][0];
											pMoveY = crossPoints[1][1];
										}
									} else {

										//第三象限
										if (crossPoints[0][0] > event.getX() && crossPoints[0][1] > event.getY()) {

											pMoveX = crossPoints[1][0];
											pMoveY = crossPoints[1][1];
										} else {

											pMoveX = crossPoints[0][0];
											pMoveY = crossPoints[0][1];
										}
									}
								}

								// Offsets by half the knob size so the knob's center, not its
								// corner, sits on the chosen rim point.
								iv_controlgopro_pad.setX((float) pMoveX - iv_controlgopro_pad.getWidth() / 2);
								iv_controlgopro_pad.setY((float) pMoveY - iv_controlgopro_pad.getHeight() / 2);

								movePad(pMoveX, pMoveY, MAX_ROTATE_SPEED);
							}
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

					//无论用户的小球有没有移动过，都让小球回到中心
					iv_controlgopro_pad.setX(rl_controlgopro_padback.getWidth() / 2 - iv_controlgopro_pad.getWidth() / 2);
					// Release or cancel always recenters the knob, whether or not it was dragged.
					iv_controlgopro_pad.setY(rl_controlgopro_padback.getHeight() / 2 - iv_controlgopro_pad.getHeight() / 2);

					// A tap without a move alternates shutter on and off by the parity of
					// okClickCount. The count starts at 0 for each new activity and is never read
					// back from the camera.
					// A cancelled gesture is no tap, so only a release can shoot.
					if (touchIn && !moving && event.getAction() == MotionEvent.ACTION_UP) {
						//小球没有被移动过
						if(okClickCount%2==0){
							BLESendPacket.getInstance().sendWithoutResult(SHUTTER_ON_USE);
						}
						else{
							BLESendPacket.getInstance().sendWithoutResult(SHUTTER_OFF_USE);
						}
						okClickCount += 1;

						iv_controlgopro_pad.setImageResource(R.drawable.control_pad);
					}


					// Clearing both flags makes the next gesture start fresh. The stopped thread
					// leaves at its next loop check, so at most one more packet can go out.
					moving = false;
					touchIn = false;

					// Null until the first touch-down inside the knob.
					if (controlThread != null) {

						controlThread.myStop();
					}
				}

				return true;
			}
		});

		// The video, photo and delay buttons send whichever table set onCreate selected.
		findViewById(R.id.iv_controlgopro_video).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				BLESendPacket.getInstance().sendWithoutResult(MODE_VIDEO_USE);
			}
		});

		findViewById(R.id.iv_controlgopro_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				BLESendPacket.getInstance().sendWithoutResult(MODE_PHOTO_USE);
			}
		});

		findViewById(R.id.iv_controlgopro_delay).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				BLESendPacket.getInstance().sendWithoutResult(MODE_DELAY_USE);
			}
		});

		findViewById(R.id.iv_controlgopro_reset).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reset packet comes straight from BLEOperationList and does not depend on the
				// version choice.
				BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.RETURN_CENTER_0);
			}
		});

		/**
		 * 设置工作模式
		 */
		wmList[0] = findViewById(R.id.rl_controlgopro_wmPF);
		wmList[1] = findViewById(R.id.rl_controlgopro_wmHL);
		wmList[2] = findViewById(R.id.rl_controlgopro_wmGL);
		wmList[3] = findViewById(R.id.rl_controlgopro_wmFPV);
		wmList[4] = findViewById(R.id.rl_controlgopro_wmFL);
		wmList[5] = findViewById(R.id.rl_controlgopro_wmVERTICAL);

		// Each layout must hold a TextView at child 0 and an ImageView at child 1, because
		// modeClickListener and setModeShowActive cast them that way.
		for (RelativeLayout relativeLayout : wmList) {
			relativeLayout.setOnClickListener(modeClickListener);
		}

	}

	/**
	 * 点击工作模式：高亮被点击的模式，保存并发送该模式
	 */
	private OnClickListener modeClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {

			// Every mode is dimmed, then the clicked one is lit. The thread below dims it again
			// after 150 ms through runOnUiThread, so the highlight is a short flash.
			for (RelativeLayout r : wmList) {
				((TextView) r.getChildAt(0)).setTextColor(Color.parseColor("#aaaaaa"));
				((ImageView) r.getChildAt(1)).setImageResource(R.drawable.mode_notselect);
			}

			setModeShowActive((RelativeLayout) v);

			new Thread() {

				@Override
				public void run() {

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((TextView) ((RelativeLayout) v).getChildAt(0)).setTextColor(Color.parseColor("#aaaaaa"));
							((ImageView) ((RelativeLayout) v).getChildAt(1)).setImageResource(R.drawable.mode_notselect);
						}
					});
				}
			}.start();

			// The clicked view is matched by position to find its packet, and its label text
			// becomes the stored working mode.
			for (int i = 0; i < wmList.length; i++) {

				if (v.equals(wmList[i])) {

					String mode = ((TextView) wmList[i].getChildAt(0)).getText().toString();

					// A label of "V" is stored as "VERTICAL"; all other labels are stored as
					// shown.
					mode = mode.equals("V") ? "VERTICAL" : mode;

					/**
					 * 将工作模式保存到本地
					 */
					MainUtil.setDeviceParam(getApplicationContext(), BLEManager.getInstance().getConnectedMac(),
							getString(R.string.mainpage_workingmode), mode);

					// The mode is saved locally before it is sent, so the stored value is updated
					// even if the send does nothing.
					BLESendPacket.getInstance().sendWithoutResult(MODE_VALUE_LIST[i]);

					break;
				}
			}
		}
	};

	/**
	 * 根据不同的工作模式设置不同的textview和图片的颜色
	 */
	private void setModeShowActive(RelativeLayout rl) {
		((TextView) rl.getChildAt(0)).setTextColor(Color.parseColor("#333333"));
		((ImageView) rl.getChildAt(1)).setImageResource(R.drawable.mode_select);
	}

	/**
	 * 给出线性函数和圆的函数，求它们的交点
	 * @param cf	圆的函数
	 * @param lf	线性函数
	 * @return		double[][]，{[x1,y1],[x2,y2]}
	 */
	public double[][] getCrossPoint(CircleFunction cf, LineFunction lf) {

		// Substituting y = kx + b into (x-c)^2 + (y-c)^2 = r^2 gives Ax^2 + Bx + C = 0. Example:
		// c=200, r=150, horizontal line b=200 gives A=1, B=-400, C=17500, so x is 350 or 50, both
		// with y=200.
		float pA = 1 + lf.slope * lf.slope;
		float pB = -(2 * cf.center - 2 * (lf.intercept - cf.center) * lf.slope);
		float pC = cf.center * cf.center + (lf.intercept - cf.center) * (lf.intercept - cf.center) - cf.radius * cf.radius;

		// The first point takes the plus root and the second the minus root; the caller picks
		// between them by side.
		double pX1 = (-pB + Math.sqrt(pB * pB - 4 * pA * pC)) / (2 * pA);
		double pY1 = lf.getYByX(pX1);

		double pX2 = (-pB - Math.sqrt(pB * pB - 4 * pA * pC)) / (2 * pA);
		double pY2 = lf.getYByX(pX2);

		return new double[][] { { pX1, pY1 }, { pX2, pY2 } };
	}

	/**
	 * 根据小球的移动，设置舵机
	 * @param padMoveX		小球的x坐标
	 * @param padMoveY		小球的y坐标
	 * @param rotateSpeed	转动速度
	 */
	private void movePad(double padMoveX, double padMoveY, int rotateSpeed) {

		// Speed is packed as a big-endian 16-bit value in bytes 0-1, and as 0xFFFF minus speed in
		// bytes 2-3 for the opposite turn. Example: speed 25 gives 00 19 and FF E6.
		int rotateRegion = circle.getMoveRegion(padMoveX, padMoveY);
		byte[] speedBytes = new byte[4];
		speedBytes[0] = (byte) ((rotateSpeed & 0xff00) >> 8);// 正转速度
		speedBytes[1] = (byte) ((rotateSpeed & 0x00ff));
		speedBytes[2] = (byte) (((0xFFFF - rotateSpeed) & 0xff00) >> 8);// 反转速度
		speedBytes[3] = (byte) ((0xFFFF - rotateSpeed) & 0x00ff);
		// When padDir equals the reverse string, every direction swaps which of its two flags is
		// set.
		boolean isPositiveTurn = !padDir.equals(getString(R.string.reverse));

		// Horizontal regions drive only the left axis, vertical regions only the right axis, and
		// diagonals drive both; a null speed array is passed only with both flags false, so it is
		// never read. getMoveRegion returns only 0 to 7, so the default does nothing.
		switch (rotateRegion) {
			case CircleFunction.MOVE_REGION_LEFT:
				setSpeedAndDir(!isPositiveTurn, isPositiveTurn, speedBytes, false, false, null);
				break;
			case CircleFunction.MOVE_REGION_LEFTTOP:
				setSpeedAndDir(!isPositiveTurn, isPositiveTurn, speedBytes, !isPositiveTurn, isPositiveTurn, speedBytes);
				break;
			case CircleFunction.MOVE_REGION_TOP:
				setSpeedAndDir(false, false, null, !isPositiveTurn, isPositiveTurn, speedBytes);
				break;
			case CircleFunction.MOVE_REGION_TOPRIGHT:
				setSpeedAndDir(isPositiveTurn, !isPositiveTurn, speedBytes, !isPositiveTurn, isPositiveTurn, speedBytes);
				break;
			case CircleFunction.MOVE_REGION_RIGHT:
				setSpeedAndDir(isPositiveTurn, !isPositiveTurn, speedBytes, false, false, null);
				break;
			case CircleFunction.MOVE_REGION_RIGHTBOTTOM:
				setSpeedAndDir(isPositiveTurn, !isPositiveTurn, speedBytes, isPositiveTurn, !isPositiveTurn, speedBytes);
				break;
			case CircleFunction.MOVE_REGION_BOTTOM:
				setSpeedAndDir(false, false, null, isPositiveTurn, !isPositiveTurn, speedBytes);
				break;
			case CircleFunction.MOVE_REGION_BOTTOMLEFT:
				setSpeedAndDir(!isPositiveTurn, isPositiveTurn, speedBytes, isPositiveTurn, !isPositiveTurn, speedBytes);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置机型编码的基本指令部分和速度部分
	 */
	private void setSpeedAndDir(boolean leftPos, boolean leftNeg, byte[] leftSpeedBytes, boolean rightPos, boolean rightNeg,
			byte[] rightSpeedBytes) {

		// The left axis writes bytes 4-5 and the right axis bytes 0-1, while bytes 2-3 stay zero;
		// an axis with both flags false stays 00 00, and if both were set, Pos would win because
		// it is checked last.
		byte[] byte_speed = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		if (leftNeg) {
			byte_speed[4] = leftSpeedBytes[2];
			byte_speed[5] = leftSpeedBytes[3];
		}

		if (leftPos) {
			byte_speed[4] = leftSpeedBytes[0];
			byte_speed[5] = leftSpeedBytes[1];
		}

		if (rightNeg) {
			byte_speed[0] = rightSpeedBytes[2];
			byte_speed[1] = rightSpeedBytes[3];
		}

		if (rightPos) {
			byte_speed[0] = rightSpeedBytes[0];
			byte_speed[1] = rightSpeedBytes[1];
		}

		// The packet is 11 bytes of MOVE_HEADER, then the 6 speed bytes, then a 2-byte CRC16 over
		// those first 17 bytes.
		byte[] packet = new byte[19];
		System.arraycopy(BLEOperationList.MOVE_HEADER, 0, packet, 0, 11);
		System.arraycopy(byte_speed, 0, packet, 11, 6);
		byte[] byte_crc = CRC16.crc16ToByte(Arrays.copyOfRange(packet, 0, 17));
		packet[17] = byte_crc[0];
		packet[18] = byte_crc[1];

		// The thread picks up the new packet on its next pass rather than sending it here on the
		// UI thread.
		if (controlThread != null) {
			controlThread.setRunBytes(new byte[][] { packet, {} });
		}
	}

	/**
	 * 移动圆的方程。
	 * 其中 x 2+ y 2=r 2。
	 * <br>center是圆心的x坐标，y坐标等于x坐标。即圆心坐标为(x0,x0)
	 *
	 */
	private class CircleFunction {

		/**
		 * 表示小球处在右上区间
		 */
		public static final int	REGION_TOPRIGHT		= 0;

		/**
		 * 表示小球处在右下区间
		 */
		public static final int	REGION_RIGHTBOTTOM	= 1;

		/**
		 * 表示小球处在左下区间
		 */
		public static final int	REGION_BOTTOMLEFT	= 2;

		/**
		 * 表示小球处在左上区间
		 */
		public static final int	REGION_LEFTTOP		= 3;

		/**
		 * These are the eight directions movePad switches on. The REGION_ values above only label
		 * quadrants inside getMoveRegion.
		 */
		public static final int MOVE_REGION_LEFT		= 0;
		public static final int MOVE_REGION_LEFTTOP		= 1;
		public static final int MOVE_REGION_TOP			= 2;
		public static final int MOVE_REGION_TOPRIGHT	= 3;
		public static final int MOVE_REGION_RIGHT		= 4;
		public static final int MOVE_REGION_RIGHTBOTTOM	= 5;
		public static final int MOVE_REGION_BOTTOM		= 6;
		public static final int MOVE_REGION_BOTTOMLEFT	= 7;

		/**
		 * 圆心的x坐标
		 */
		private float			center;

		/**
		 * 圆的半径
		 */
		private float			radius;

		public CircleFunction(float center, float radius) {

			this.center = center;
			this.radius = radius;
		}

		/**
		 * 根据移动点的坐标返回移动区间
		 * @param moveX	x坐标
		 * @param moveY	y坐标
		 * @return	See {@link CircleFunction#MOVE_REGION_BOTTOM} {@link CircleFunction#MOVE_REGION_BOTTOMLEFT}
		 * 			{@link CircleFunction#MOVE_REGION_LEFT} {@link CircleFunction#MOVE_REGION_LEFTTOP}
		 * 			{@link CircleFunction#MOVE_REGION_RIGHT} {@link CircleFunction#MOVE_REGION_RIGHTBOTTOM}
		 * 			{@link CircleFunction#MOVE_REGION_TOP} {@link CircleFunction#MOVE_REGION_TOPRIGHT}
		 */
		public int getMoveRegion(double moveX, double moveY){

			// Quadrants use screen coordinates, where y grows downward, so TOPRIGHT means y is
			// above center; points lying on an axis fall to the >= side.
			int quadrant;//象限
			if(moveY - center >= 0 && moveX - center >= 0 ){
				quadrant = REGION_RIGHTBOTTOM;
			}else if(moveY - center < 0 && moveX - center >=0){
				quadrant = REGION_TOPRIGHT;
			}else if(moveY - center >= 0 && moveX - center < 0){
				quadrant = REGION_BOTTOMLEFT;
			}else{
				quadrant = REGION_LEFTTOP;
			}

			// atan of dy/dx gives only -90 to 90 degrees, so the quadrant decides how the angle is
			// read; with dx of zero the division yields an infinity and the angle becomes ±90.
			double angle = Math.atan((moveY - center) / (moveX - center));
			angle = Math.toDegrees(angle);

			double distance = Math.sqrt((moveX - center) * (moveX - center) + (moveY - center) * (moveY - center));

			// Beyond half the radius there are eight 45-degree sectors split at 22.5 and 67.5, and
			// closer in only four split at 45. Example with center 200 and radius 150: point
			// (300,140) is 116.6 away at about -31 degrees, so it is TOPRIGHT, while (230,180) is
			// only 36 away and becomes RIGHT.
			if(distance > radius / 2){//大区域

				if(quadrant == REGION_TOPRIGHT){
					if(angle <= -67.5){
						return MOVE_REGION_TOP;
					}else if(angle > -67.5 && angle <= -22.5){
						return MOVE_REGION_TOPRIGHT;
					}else{
						return MOVE_REGION_RIGHT;
					}
				}else if(quadrant == REGION_RIGHTBOTTOM){
					if(angle <= 22.5){
						return MOVE_REGION_RIGHT;
					}else if(angle > 22.5 && angle <= 67.5){
						return MOVE_REGION_RIGHTBOTTOM;
					}else{
						return MOVE_REGION_BOTTOM;
					}
				}else if(quadrant == REGION_BOTTOMLEFT){
					if(angle <= -67.5){
						return MOVE_REGION_BOTTOM;
					}else if(angle > -67.5 && angle <= -22.5){
						return MOVE_REGION_BOTTOMLEFT;
					}else{
						return MOVE_REGION_LEFT;
					}
				}else{
					if(angle <= 22.5){
						return MOVE_REGION_LEFT;
					}else if(angle > 22.5 && angle <= 67.5){
						return MOVE_REGION_LEFTTOP;
					}else{
						return MOVE_REGION_TOP;
					}
				}
			}else{//小区域

				if(quadrant == REGION_TOPRIGHT){
					if(angle <= -45){
						return MOVE_REGION_TOP;
					}else{
						return MOVE_REGION_RIGHT;
					}
				}else if(quadrant == REGION_RIGHTBOTTOM){
					if(angle <= 45){
						return MOVE_REGION_RIGHT;
					}else{
						return MOVE_REGION_BOTTOM;
					}
				}else if(quadrant == REGION_BOTTOMLEFT){
					if(angle <= -45){
						return MOVE_REGION_BOTTOM;
					}else{
						return MOVE_REGION_LEFT;
					}
				}else{
					if(angle <= 45){
						return MOVE_REGION_LEFT;
					}else{
						return MOVE_REGION_TOP;
					}
				}
			}
		}
	}

	/**
	 * 直线的方程 y = slope * x + intercept
	 *
	 */
	private class LineFunction {

		/**
		 * 直线的斜率
		 */
		private float	slope;

		/**
		 * 直线的截距
		 */
		private float	intercept;

		public LineFunction(float x1, float y1, float x2, float y2) {

			// The two points here are the pad center and the finger, so the line always passes
			// through the circle's center.
			slope = (y2 - y1) / (x2 - x1);
			intercept = y1 - x1 * slope;
		}

		/**
		 * 根据y坐标求直线上的x坐标
		 * @param y	y坐标
		 */
		public double getXByY(double y) {

			return (y - intercept) / slope;
		}

		/**
		 * 根据x坐标求直线上的y坐标
		 * @param x	x坐标
		 */
		public double getYByX(double x) {

			return x * slope + intercept;
		}
	}

	/**
	 * 线程。线程中包含有蓝牙指令，只在线程中调用蓝牙发指令
	 *
	 */
	private class ControlThread extends Thread {

		// True from creation, so a myStop that comes before run() starts still ends the thread.
		private volatile boolean	run	= true;
		private BLESendPacket bsp = BLESendPacket.getInstance();

		/**
		 * Written on the UI thread and read by the loop, hence volatile; it stays null until the
		 * first drag, so a tap sends nothing from this thread.
		 */
		private volatile byte[][] runBytes = null;

		public void myStop() {

			run = false;
		}

		public void setRunBytes(byte[][] runBytes) {

			this.runBytes = runBytes;
		}

		@Override
		public void run() {

			while (run) {

				long before = System.currentTimeMillis();

				// Taking a local copy makes the null check and the send use the same array even if
				// setRunBytes runs in between.
				byte[][] bytes = runBytes;
				if (bytes != null) {
					bsp.sendWithoutResult(bytes);
				}

				// Each pass is padded to about 10 ms; for example, a 3 ms send sleeps 7 ms, and a
				// send of 10 ms or more does not sleep.
				long elapsed = System.currentTimeMillis() - before;

				if (elapsed < 10) {
					try {
						Thread.sleep(10 - elapsed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}

/*
 * Shows a spinning loading image: a background thread restarts a two-second full-turn rotation on
 * the UI thread every two seconds. startAnim sets the drawable and starts the thread, and stopAnim
 * ends the loop. isAnim returns false only after a started loop has exited.
 */
package com.dalvaza.customview;

import android.app.Activity;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvaza.R;

public class BLEConnectAnimImageView extends AppCompatImageView {
    private Activity mActivity;
    private Thread animThread;
    private boolean loadingAnimation = false;
    private boolean animEnd = false;

    public boolean isAnim() {
        return !animEnd;
    }
    public BLEConnectAnimImageView(Context context)
    {
        super(context);
        // The cast throws ClassCastException for a non-Activity context; the Activity is kept so
        // the worker thread can post view changes through runOnUiThread.
        mActivity = (Activity)context;
    }

    public void startAnim() {
        this.setImageResource(R.drawable.blesearch_loading);
        animThread = new Thread(){
            @Override
            public void run() {
                // Pivots at half the view's own width and height, so the image spins about its
                // centre.
                RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                ra.setDuration(2000);
                loadingAnimation = true;
                animEnd = false;
                // Each pass posts a 2000 ms rotation and then sleeps 2000 ms, so the turns run
                // back to back until the flag clears or the sleep is interrupted.
                while (loadingAnimation) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startAnimation(ra);
                        }
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // Views change only on the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearAnimation();
                            }
                        });
                        e.printStackTrace();
                        break;
                    }
                }
                animEnd = true;
            }
        };
        animThread.start();
    }

    public void stopAnim() {
        // Interrupting wakes the sleep, so the loop ends at once rather than after up to two
        // seconds.
        if(animThread != null)
            animThread.interrupt();
        loadingAnimation = false;
    }
}

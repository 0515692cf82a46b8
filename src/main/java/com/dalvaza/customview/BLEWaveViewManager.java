/*
 * Animates two ring images that grow and fade around fixed centre points, driven from a background
 * thread at about 60 frames per second. startWaveAnimation records each image's centre and starts
 * the thread. Each frame posts wave1 to the UI thread, and wave1 also advances wave2 once the
 * first ring has passed WAVE2_START_WIDTH, so the second ring trails the first. After
 * stopWaveAnimation clears the flag, the thread shrinks both images to 10x10 at full opacity about
 * their centres.
 */
package com.dalvaza.customview;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BLEWaveViewManager {
    /**
     * Once a ring's laid-out width reaches this many pixels, it drops back to 10x10.
     */
    private final int WAVE_MAX_WIDTH = 800;
    private final int WAVE2_START_WIDTH = 400;
    private final int WAVE_MOVE_SPEED_PER_FRAME = 5;
    /**
     * Opacity lost per frame while fading is 6/255, about 0.0235.
     */
    private final int ALPHA_PER_FRAME = 6;
    private Activity mActivity;
    private boolean waveAnimationStart = false;
    /**
     * Set on the first frame where wave1 reaches WAVE2_START_WIDTH; from then on wave2 advances
     * every frame. It is cleared when the thread ends.
     */
    private boolean wave2Start = false;
    /**
     * Centres are captured once, so the rings stay put while their sizes change.
     */
    private int wave1CenterX;
    private int wave1CenterY;
    private int wave2CenterX;
    private int wave2CenterY;
    private ImageView iv_blesearch_wave1;
    private ImageView iv_blesearch_wave2;

    public BLEWaveViewManager(Context context, ImageView iv_blesearch_wave1, ImageView iv_blesearch_wave2)
    {
        mActivity = (Activity) context;
        this.iv_blesearch_wave1 = iv_blesearch_wave1;
        this.iv_blesearch_wave2 = iv_blesearch_wave2;
    }

    public void startWaveAnimation() {
        // Centre is left edge plus half the width; for example, x 100 with width 10 gives 105.
        wave1CenterX = (int)(iv_blesearch_wave1.getX() + iv_blesearch_wave1.getWidth()/2);
        wave1CenterY = (int)(iv_blesearch_wave1.getY() + iv_blesearch_wave1.getHeight()/2);
        wave2CenterX = (int)(iv_blesearch_wave2.getX() + iv_blesearch_wave2.getWidth()/2);
        wave2CenterY = (int)(iv_blesearch_wave2.getY() + iv_blesearch_wave2.getHeight()/2);
        waveAnimationStart = true;
        waveAnimation();
    }

    public void stopWaveAnimation() {
        waveAnimationStart = false;
    }

    private void waveAnimation(){
        Thread waveThread = new Thread()
        {
            @Override
            public void run() {
                while (waveAnimationStart) {
                    long startTime = System.currentTimeMillis();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wave1();
                        }
                    });
                    // This measures only the time to queue the Runnable, because runOnUiThread
                    // from a background thread posts the work and returns.
                    long workTime = System.currentTimeMillis() - startTime;
                    // Pads each frame up to 16 ms, roughly 60 frames per second.
                    if(workTime<16)
                    try {
                        Thread.sleep(16-workTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                wave2Start=false;
                // Posted to the UI thread because views change only there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Subtracting 5 centres the 10-pixel image on the recorded point.
                        iv_blesearch_wave1.setX(wave1CenterX-5);
                        iv_blesearch_wave1.setY(wave1CenterY-5);
                        iv_blesearch_wave1.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
                        iv_blesearch_wave1.setAlpha(1f);
                        iv_blesearch_wave2.setX(wave2CenterX-5);
                        iv_blesearch_wave2.setY(wave2CenterY-5);
                        iv_blesearch_wave2.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
                        iv_blesearch_wave2.setAlpha(1f);
                    }
                });
            }
        };
        waveThread.start();
    }

    /**
     * Each tick adds 10 px to the width and height from the current layout params, so the ring
     * goes from 10 to 400 px in about 39 ticks. Past WAVE2_START_WIDTH it fades and drives wave2,
     * losing about 0.94 opacity over the next 40 ticks. At WAVE_MAX_WIDTH it snaps back to 10x10
     * at full opacity.
     */
    private void wave1(){
        int width = 10;
        int height = 10;
        // The branches test getWidth(), the size from the last layout pass, while growth adds to
        // the pending layout params. In the first branch width and height stay 10, which resets
        // the ring.
        if(iv_blesearch_wave1.getWidth() >=  WAVE_MAX_WIDTH){
            iv_blesearch_wave1.setAlpha(1f);
            if(wave2Start)
                wave2();
        }else if(iv_blesearch_wave1.getWidth() >= WAVE2_START_WIDTH){
            width += iv_blesearch_wave1.getLayoutParams().width;
            height += iv_blesearch_wave1.getLayoutParams().height;
            iv_blesearch_wave1.setAlpha(iv_blesearch_wave1.getAlpha()-ALPHA_PER_FRAME/255f);
            // wave2 advances here before wave2Start is set, so it starts moving on the very first
            // frame past the threshold.
            wave2();
            wave2Start = true;
        }else{
            width += iv_blesearch_wave1.getLayoutParams().width;
            height += iv_blesearch_wave1.getLayoutParams().height;
            if(wave2Start)
                wave2();
        }
        // Integer division keeps the ring centred; for example, width 20 and centre 105 put x at
        // 95.
        iv_blesearch_wave1.setX(wave1CenterX-width/2);
        iv_blesearch_wave1.setY(wave1CenterY-height/2);
        iv_blesearch_wave1.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    /**
     * Uses the same three size stages as wave1 but starts nothing else, and it resets to 10x10 at
     * full opacity once its own width reaches WAVE_MAX_WIDTH.
     */
    private void wave2(){
        int width = 10;
        int height = 10;
        if(iv_blesearch_wave2.getWidth() >=  WAVE_MAX_WIDTH){
            iv_blesearch_wave2.setAlpha(1f);
        }else if(iv_blesearch_wave2.getWidth() >= WAVE2_START_WIDTH) {
            width += iv_blesearch_wave2.getLayoutParams().width;
            height += iv_blesearch_wave2.getLayoutParams().height;
            iv_blesearch_wave2.setAlpha(iv_blesearch_wave2.getAlpha()- ALPHA_PER_FRAME/255f);
        }else {
            width += iv_blesearch_wave2.getLayoutParams().width;
            height += iv_blesearch_wave2.getLayoutParams().height;
        }
        iv_blesearch_wave2.setX(wave2CenterX-width/2);
        iv_blesearch_wave2.setY(wave2CenterY-height/2);
        iv_blesearch_wave2.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }
}

/*
 * Draws transfer feedback onto a pill-shaped tab item whose children come from outside.
 * setTransferState drives the looping flow animator, which sweeps phase from 0 to 1 every 1.7
 * seconds; onDraw reads phase for the sheen, the flow bar and the indeterminate bar. The flash
 * animator runs separately from 1 to 0 and fades an overlay, so a pulse shows even when no
 * transfer is active. Because the drawing happens in onDraw, it lands behind the child views,
 * which View draws afterwards.
 */
package com.mivator.pan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/** Tab item that shows transfer activity: a moving sheen and progress bar
 *  while active, a badge with the active count, and a fading flash on pulses. */
public class TransferCenterButton extends LinearLayout {
    private final Paint sheenPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeText=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flashPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect=new RectF();
    /**
     * Rounded outline rebuilt in onSizeChanged; onDraw clips the sheen and bars to it.
     */
    private final Path clip=new Path();

    private ValueAnimator flowAnim,flashAnim;
    private float phase=0f,flash=0f;
    private boolean active=false,vipMode=false;
    /**
     * A progress of -1 selects the sweeping indeterminate bar; other values are clamped to 0..100
     * when drawn.
     */
    private int progress=-1,activeCount=0,flashColor=0xffffffff;

    public TransferCenterButton(Context context){this(context,null);}
    public TransferCenterButton(Context context,AttributeSet attrs){this(context,attrs,0);}
    public TransferCenterButton(Context context,AttributeSet attrs,int style){
        super(context,attrs,style);
        // A ViewGroup skips onDraw by default, so this is required for any of the overlays to
        // appear.
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_HARDWARE,null);
        setClipToPadding(false);
        progressPaint.setColor(0xcc6c63ff);
        flowPaint.setColor(0xff6c63ff);
        badgePaint.setColor(0xff6c63ff);
        badgeText.setColor(0xffffffff);
        badgeText.setTextAlign(Paint.Align.CENTER);
        badgeText.setFakeBoldText(true);
        flashPaint.setColor(flashColor);
    }

    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        rect.set(0,0,w,h);
        clip.reset();
        // A corner radius of half the height makes both ends fully round.
        clip.addRoundRect(rect,h/2f,h/2f,Path.Direction.CW);
    }

    // The looping flow stops while the button is detached from its window and starts again when it is attached.
    @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); if(active) startFlow(); }
    @Override protected void onDetachedFromWindow(){ stopFlow(); super.onDetachedFromWindow(); }

    public void setVipMode(boolean vip){
        // An unchanged mode returns early, avoiding a needless redraw.
        if(vipMode==vip) return;
        vipMode=vip;
        int glow=vip?0xffc79a3b:0xff6c63ff;
        flowPaint.setColor(glow);
        progressPaint.setColor(vip?0xccd4a017:0xcc6c63ff);
        badgePaint.setColor(vip?0xffc79a3b:0xff6c63ff);
        invalidate();
    }

    public void setTransferState(boolean running,int pct,int count){
        boolean was=active;
        active=running; progress=pct; activeCount=count;
        // The animator only starts or stops on a change of state; repeated calls with running true
        // just update the numbers and redraw.
        if(running && !was) startFlow();
        if(!running && was) stopFlow();
        invalidate();
    }

    private void startFlow(){
        // Prevents a second looping animator, e.g. when attaching to a window after
        // setTransferState already started one.
        if(flowAnim!=null && flowAnim.isRunning()) return;
        flowAnim=ValueAnimator.ofFloat(0f,1f);
        flowAnim.setDuration(1700);
        flowAnim.setRepeatCount(ValueAnimator.INFINITE);
        flowAnim.setRepeatMode(ValueAnimator.RESTART);
        flowAnim.setInterpolator(new LinearInterpolator());
        flowAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            public void onAnimationUpdate(ValueAnimator a){
                phase=((Float)a.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        flowAnim.start();
    }
    private void stopFlow(){
        if(flowAnim!=null){flowAnim.cancel(); flowAnim=null;}
        // Resetting phase makes the next start begin from the left edge.
        phase=0f;
    }

    /** Flashes white and briefly scales the button up and back. */
    public void pulseArrival(){
        flash(0xffffffff);
        // Cancelling first lets rapid pulses restart the scale from its current value instead of
        // queueing.
        animate().cancel();
        animate().scaleX(1.07f).scaleY(1.07f).setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new Runnable(){public void run(){
                    animate().scaleX(1f).scaleY(1f).setDuration(190)
                            .setInterpolator(new DecelerateInterpolator()).start();
                }}).start();
    }
    public void pulseDone(){flash(0xff12a150);}

    private void flash(int color){
        flashColor=color;
        flashPaint.setColor(color);
        // A new flash replaces any running one and restarts at full strength in the new colour.
        if(flashAnim!=null)flashAnim.cancel();
        flashAnim=ValueAnimator.ofFloat(1f,0f);
        flashAnim.setDuration(520);
        flashAnim.setInterpolator(new DecelerateInterpolator());
        flashAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            public void onAnimationUpdate(ValueAnimator a){
                flash=((Float)a.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        flashAnim.start();
    }

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        int w=getWidth(),h=getHeight();
        if(w<=0||h<=0)return;
        if(active){
            canvas.save();
            canvas.clipPath(clip);
            // The sheen start moves from -1.15w to +1.15w; with w=100, phase 0 puts the 72-wide
            // gradient entirely left of the view and phase 1 entirely right.
            float ix=-w*1.15f+phase*(w*2.30f);
            sheenPaint.setShader(new LinearGradient(ix,0,ix+w*.72f,h,
                new int[]{0x00ffffff,0x33ffffff,0x00ffffff},
                new float[]{0f,.48f,1f},Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,w,h,sheenPaint);
            float sw=w*.55f;
            // The flow bar is 0.55w wide and travels from just off the left edge to just off the
            // right; with w=100 and phase 0.5, sx is -55+0.5*155=22.5.
            float sx=-sw+phase*(w+sw);
            flowPaint.setShader(new LinearGradient(sx,0,sx+sw,0,
                new int[]{0x006c63ff,0x996c63ff,0x006c63ff},
                new float[]{0,.5f,1},Shader.TileMode.CLAMP));
            canvas.drawRect(sx,h-dp(3),sx+sw,h,flowPaint);
            if(progress>=0){
                // Clamped, so 150 fills the width and 40 on w=200 draws 80 pixels; 0 draws
                // nothing.
                float pw=w*(Math.max(0,Math.min(100,progress))/100f);
                if(pw>0)canvas.drawRoundRect(0,h-dp(3),pw,h,dp(1.5f),dp(1.5f),progressPaint);
            } else {
                // indeterminate: a short bar sweeping along the bottom edge
                float bw=w*0.28f;
                // Scaling phase by 1.25 before the modulo makes this bar finish a sweep at phase
                // 0.8 and restart, e.g. phase 0.9 maps to 0.125.
                float bx=-bw+((phase*1.25f)%1f)*(w+bw);
                canvas.drawRoundRect(bx,h-dp(3),bx+bw,h,dp(1.5f),dp(1.5f),progressPaint);
            }
            canvas.restore();
            // The badge shows only while active and with at least one transfer.
            if(activeCount>0){
                float r=dp(7.2f);
                float cx=w-r-dp(1.5f),cy=r+dp(1.5f);
                canvas.drawCircle(cx,cy,r,badgePaint);
                badgeText.setTextSize(dp(8.2f));
                // Counts above 9 read "9+"; the 2.9dp baseline shift roughly centres the text
                // vertically in the circle.
                canvas.drawText(activeCount>9?"9+":String.valueOf(activeCount),cx,cy+dp(2.9f),badgeText);
            }
        }
        if(flash>0f){
            // Alpha scales with flash, from 90 of 255 at the start to 0, and this overlay is drawn
            // whether or not the button is active.
            flashPaint.setAlpha((int)(90f*flash));
            canvas.drawRoundRect(rect,getHeight()/2f,getHeight()/2f,flashPaint);
        }
    }
    /**
     * Converts dp to pixels with the current display density on every call.
     */
    private float dp(float v){return v*getResources().getDisplayMetrics().density;}
}

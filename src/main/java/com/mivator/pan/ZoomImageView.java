/*
 * Shows one bitmap through an image matrix. The image is fitted and centred whenever the bitmap or
 * the view size changes, and then one finger pans and two fingers pinch-zoom it. Every transform
 * accumulates in a single Matrix, and the current scale is read back from it instead of being
 * tracked separately. fit also resets the zoom limits to half and six times the fitted scale, so
 * they follow the image and view size.
 */
package com.mivator.pan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 图片查看控件：自适应适应屏幕，双指缩放，单指拖动
 */
public class ZoomImageView extends ImageView {
    /**
     * The single transform for the image; fit and the touch handler both change it in place and
     * then push it with setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private Bitmap bmp;
    /**
     * These defaults hold only until fit runs and replaces them.
     */
    private float minScale = 0.2f, maxScale = 6f;

    public ZoomImageView(Context c){ super(c); init(); }
    public ZoomImageView(Context c, AttributeSet a){ super(c,a); init(); }
    /**
     * The MATRIX scale type is required, otherwise ImageView ignores setImageMatrix.
     */
    private void init(){ setScaleType(ScaleType.MATRIX); }

    @Override public void setImageBitmap(Bitmap b){
        super.setImageBitmap(b); bmp=b; fit();
    }
    /** 缩放到屏幕可视范围 */
    public void fit(){
        if(bmp==null) return;
        // Before layout the view size is 0, so the screen size is used instead; onSizeChanged fits
        // again once the real size is known.
        float vw=getWidth()>0?getWidth():getResources().getDisplayMetrics().widthPixels;
        float vh=getHeight()>0?getHeight():getResources().getDisplayMetrics().heightPixels;
        // The smaller ratio makes the whole image fit. A 2000x1000 bitmap in a 1080x1920 view
        // gives min(0.54, 1.92) = 0.54, so it is drawn 1080x540 and dy is (1920-540)/2 = 690.
        float sc=Math.min(vw/bmp.getWidth(), vh/bmp.getHeight());
        matrix.reset();
        matrix.postScale(sc, sc);
        float dx=(vw-bmp.getWidth()*sc)/2f;
        float dy=(vh-bmp.getHeight()*sc)/2f;
        matrix.postTranslate(dx,dy);
        setImageMatrix(matrix);
        // The limits are relative to the fit: with sc 0.54, pinching ranges from 0.27 to 3.24.
        minScale=sc*0.5f; maxScale=sc*6f;
    }

    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){ super.onSizeChanged(w,h,oldw,oldh); fit(); }

    private final float[] vals=new float[9];
    /**
     * Reads the X scale as the zoom level; this holds because the matrix is only ever scaled by
     * equal X and Y factors and translated.
     */
    private float curScale(){ matrix.getValues(vals); return vals[Matrix.MSCALE_X]; }

    /** 当前是否放大 */
    public boolean isZoomed(){ return bmp!=null && curScale()>getFitScale()*1.05f; }
    /**
     * Recomputes the fit scale with the same size fallback as fit, without touching the matrix.
     */
    private float getFitScale(){
        if(bmp==null) return 1;
        float vw=getWidth()>0?getWidth():getResources().getDisplayMetrics().widthPixels;
        float vh=getHeight()>0?getHeight():getResources().getDisplayMetrics().heightPixels;
        return Math.min(vw/bmp.getWidth(), vh/bmp.getHeight());
    }

    /**
     * lastX/lastY track the previous pointer position for panning. startDist and startScale
     * snapshot a pinch, and startDist 0 means no pinch is active.
     */
    private float lastX, lastY, startDist, startScale;
    private float dist(MotionEvent e){ float dx=e.getX(0)-e.getX(1), dy=e.getY(0)-e.getY(1); return (float)Math.sqrt(dx*dx+dy*dy); }
    /**
     * Clamps the target scale to the limits, then scales by its ratio to the current scale around
     * the focus point; for example, cur 1 with next 8 and max 3.24 applies a factor of 3.24. The
     * cur ≤ 0 guard avoids dividing by zero.
     */
    private void scaleTo(float next, float fx, float fy){ float cur=curScale(); if(cur<=0)return; float sc=Math.max(minScale,Math.min(maxScale,next)); matrix.postScale(sc/cur,sc/cur,fx,fy); setImageMatrix(matrix); }

    @Override public boolean onTouchEvent(MotionEvent e){
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture, so the later move and up events are delivered
                // here.
                lastX=e.getX(); lastY=e.getY(); startDist=0; return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Taking a snapshot makes each move scale against the starting distance instead of
                // compounding per event.
                if(e.getPointerCount()>=2){ startDist=dist(e); startScale=curScale(); }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(e.getPointerCount()>=2 && startDist>0){
                    // e.getX() and e.getY() read pointer index 0, so the zoom centres on the first
                    // finger, not on the midpoint.
                    scaleTo(startScale*dist(e)/startDist, e.getX(), e.getY());
                }else if(e.getPointerCount()==1){
                    // Pans by the offset since the previous event, so the image moves exactly with
                    // the finger.
                    matrix.postTranslate(e.getX()-lastX, e.getY()-lastY);
                    setImageMatrix(matrix);
                    lastX=e.getX(); lastY=e.getY();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down carries on dragging from where it is now.
                int keep=e.getActionIndex()==0?1:0;
                lastX=e.getX(keep); lastY=e.getY(keep);
            // ACTION_POINTER_UP falls through to here, so lifting any finger ends the pinch; later
            // moves with one finger left pan instead.
            case MotionEvent.ACTION_UP:
                startDist=0;
                return true;
        }
        return true;
    }
}

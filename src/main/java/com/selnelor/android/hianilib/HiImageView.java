/*
 * A GLSurfaceView that hands its bitmaps to a HiRenderer, which both constructors create and link
 * back to the view. setImageBitmap fills the renderer's two bitmap slots, using one bitmap for
 * both when only one is given. The view keeps its own animation reference: setAnimation,
 * getAnimation and startAnimation store and return that field without calling the View versions.
 * When an animation starts, the next bitmap is read from it by reflection, and when the animation
 * ends that bitmap becomes the current one.
 */
package com.selnelor.android.hianilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.animation.Animation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HiImageView extends GLSurfaceView{
    private static final String TAG = "HiImageView";
    private Bitmap bmc = null;
    private Bitmap bmn = null;

    private boolean mAnimating = false;

    private HiRenderer render = null;
    private Animation  glAnimation = null;

    public HiImageView(Context context){
        super(context);
        render = new HiRenderer();
        render.setView(this);
        setRenderer(render);
    }

    public HiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        render = new HiRenderer();
        render.setView(this);
        setRenderer(render);
    }

    /**
     * Fits a bitmap inside the view. If either side is too large, it scales by the larger ratio so
     * the whole bitmap fits, then centres it along the other axis. A smaller bitmap is only
     * centred, never enlarged. Example: 1600x900 in 800x600 gives ratios 2 and 1.5, so it scales
     * by 0.5 to 800x450 and shifts down (600-450)/2=75.
     */
    public static Matrix calcBitmapMatrix(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight)
    {
        Matrix ret = new Matrix();

        float rWidth  = (float)bitmapWidth / viewWidth;
        float rHeight = (float)bitmapHeight / viewHeight;

        if((rWidth > 1) || (rHeight > 1)){
            if (rWidth  > rHeight){
                ret.postScale(1.0f / rWidth, 1.0f / rWidth);
                ret.postTranslate(0 ,(viewHeight-bitmapHeight / rWidth) / 2);
            }
            else{
                ret.postScale(1.0f / rHeight, 1.0f / rHeight);
                ret.postTranslate((viewWidth - bitmapWidth / rHeight) / 2, 0);
            }
        }else{
            // Both operands are ints here, so an odd difference gives an offset truncated toward
            // zero.
            ret.postTranslate((viewWidth- bitmapWidth)/2, (viewHeight-bitmapHeight)/2);
        }
        return ret;
    }

    /**
     * Left empty so nothing is drawn through the Canvas; the view's content comes from the GL
     * renderer.
     */
    @Override
    protected void onDraw( Canvas canvas ) {

    }

    public void setImageBitmap(Bitmap curBitmap)
    {
        bmc = curBitmap;
        ALog.i(TAG,"setImageBitmap bmc="+bmc);
        render.bm[0] = curBitmap;
        render.bm[1] = curBitmap;
    }

    public void setImageBitmap(Bitmap curBitmap, Bitmap nextBitmap)
    {
        bmc = curBitmap;
        bmn = nextBitmap;
        ALog.i(TAG,"setImageBitmap bmc="+bmc+" bmn="+bmn);
        render.bm[0] = curBitmap;
        render.bm[1] = nextBitmap;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        ALog.i(TAG,"onAnimationStart()");
        mAnimating = true;

        {
            Animation ani = getAnimation();
            if(ani!=null){
                try{
                    // getMethod finds only public methods, inherited ones included. An animation
                    // without a public no-argument getNextBitmap raises NoSuchMethodException,
                    // which is logged and leaves bmn unchanged.
                    Method nextBitMapMethod = ani.getClass().getMethod("getNextBitmap");
                    if(nextBitMapMethod!=null){
                        ALog.i(TAG,"onAnimationStart() getMethod");
                        this.bmn = (Bitmap)nextBitMapMethod.invoke(ani);
                        ALog.i(TAG,"onAnimationStart() bmn="+bmn);
                    }
                }catch(InvocationTargetException e){
                    ALog.e(TAG,"onAnimationStart InvocationTargetException "+e);
                }catch(NoSuchMethodException e){
                    ALog.e(TAG,"onAnimationStart NoSuchMethodException "+e);
                }catch(IllegalAccessException e){
                    ALog.e(TAG,"onAnimationStart IllegalAccessException "+e);
                }
            }
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        ALog.i(TAG,"onAnimationEnd()0"+" bmc="+bmc+" bmn="+bmn);
        // Promotes the next bitmap to current and clears the next slot. If no next bitmap was
        // obtained at start, bmc becomes null.
        bmc = bmn;
        ALog.i(TAG,"onAnimationEnd()1"+" bmc="+bmc+" bmn="+bmn);
        bmn = null;
        ALog.i(TAG,"onAnimationEnd()2" +" bmc="+bmc+" bmn="+bmn);
        mAnimating = false;
    }

    /**
     * Only stores the animation. Unlike View.startAnimation, it neither starts the animation nor
     * invalidates the view.
     */
    public void startAnimation(Animation animation) {
        setAnimation(animation);
    }

    public void setAnimation(Animation animation)
    {
        glAnimation = animation;
    }

    public Animation getAnimation()
    {
        return glAnimation;
    }
};

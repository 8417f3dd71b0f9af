/*
 * Draws each frame of a GLSurfaceView, either as a still bitmap or through the render of the
 * HiAnimation attached to the view. onDrawFrame reads the view's animation on every frame. When it
 * sees a new animation object, it initializes that animation with the surface size and stamps its
 * start time. It then keeps the animation's latest render, advances the animation and draws it. It
 * fires the listener's end callback once and the start callback after the first frame.
 * onSurfaceChanged has to run first so that mWidth and mHeight are set.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HiRenderer implements GLSurfaceView.Renderer{
    public static final String TAG = "HiRenderer";
    /**
     * Both entries must be non-null before the still draw can run; bm[1] is the one shown.
     */
    public Bitmap[] bm = new Bitmap[2];
    private int mWidth;
    private int mHeight;
    private int []mTextureID = new int[2];
    private HiImageView view = null;
    /**
     * Compared by reference, so a new animation is detected only when the view returns a different
     * object.
     */
    private HiAnimation lastAnimation = null;
    /**
     * Kept across frames so that a frame whose getRender returns null reuses the last render.
     */
    private HiAnimation.BaseRender render = null;
    private HiAnimation activeAnimation = null;
    protected RectF bmCurDraw = null;

    public void setView(HiImageView v){
        view = v;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        HiAnimation animation = (HiAnimation)view.getAnimation();
        if(animation == null){
            draw(gl);
            return;
        }
        boolean started = false;
        // Initialization and the start time happen once per animation object, on the first frame
        // that sees it.
        if(lastAnimation != animation){
            lastAnimation = animation;
            activeAnimation = animation;
            animation.initialize(mWidth, mHeight, mWidth, mHeight);
            // If isInitialized reports false, started stays false, so onAnimationStart is not
            // called for this animation.
            if( animation.isInitialized()) {
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                started = true;
            }
        }
        HiAnimation.BaseRender newRender = null;
        if(animation != null){
            newRender =  animation.getRender();
            ALog.i(TAG, "newRender=" + newRender);
        }
        // Falls back to the still image until a render has been obtained at least once.
        if (render == null && newRender == null)
        	draw(gl);
        else{
            if(newRender != null){
                render = newRender;
            }
        	
            ALog.i(TAG, ""+render+" draw");
            // Animation.getTransformation returns false once the animation has passed its end; the
            // frame is still drawn after that.
            boolean more= animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null, 1.0f);
            render.draw(gl);
            // The notified flag makes the end callback fire once, even though later frames keep
            // drawing with the same render.
            if(!more && !animation.getOAENotified()){
                Animation.AnimationListener listener = activeAnimation.getAnimationListener();
                listener.onAnimationEnd(animation);
                
                animation.fireOAENotified();
                
            }
        }
        // The start callback runs after the first frame of the new animation has been drawn.
        if(started){
            animation.getAnimationListener().onAnimationStart(animation);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context starts with these disabled; the draws enable them only at their end.
        GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glEnable(GL10.GL_TEXTURE_2D);
    }

    public void draw(GL10 gl) {
        GLES10.glLoadIdentity();
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // With either bitmap missing, the frame is only cleared.
        boolean ret = loadTexture(gl);
        if(!ret) {
            return;
        }
        HiAnimationUtility.drawBitmap(gl, new Rect(0,0, mWidth,mHeight), bmCurDraw, bmCurDraw, mTextureID[1]);

        GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glEnable(GL10.GL_TEXTURE_2D);
    }

    public boolean loadTexture(GL10 gl) {
        HiGLTextureLoader loader = HiGLTextureLoader.getInstance();
        if(bm[0] == null || bm[1] == null) return false;
        mTextureID[0] = loader.loadBitmap(gl, bm[0]);
        mTextureID[1] = loader.loadBitmap(gl, bm[1]);
        // Recomputed on each load so that the target rectangle follows the current surface size.
        bmCurDraw = HiAnimationUtility.calcBitmapRect(bm[1].getWidth(), bm[1].getHeight(), mWidth, mHeight);
        return true;
    }

}

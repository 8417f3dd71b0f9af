/*
 * Draws a page transition in OpenGL ES 1.0: the next page fades in additively while the current
 * page slides off in one of four directions. The constructor picks a direction at random, and
 * setDirection can replace it. initialize must run first, because it creates the Render. Each
 * frame clears the buffer, loads the textures, blends in the next page with alpha t squared, then
 * translates and draws the current page at full opacity.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

public class HiInAnimation extends HiAnimation{

    private static final String TAG = "HiInAnimation";
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    private int mCount = 0;

    private int   mDirection = LEFT;

    public void setDirection(int dir) {
        mDirection = dir;
    }

    public HiInAnimation(Bitmap curBitmap, Bitmap nextBitmap) throws NullPointerException, IllegalArgumentException
    {
        super(curBitmap, nextBitmap);
        // Truncating Math.random()*4 gives 0 to 3, which matches LEFT, TOP, RIGHT and BOTTOM with
        // equal chance.
        mDirection = (int)(Math.random()*4);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        ALog.i(TAG,String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
        super._initialize(width, height, parentWidth, parentHeight);
        render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);
    }

    class Render extends HiAnimation.Render {
        public Render(Bitmap cur, Bitmap next, int width, int height) {
            super(cur, next, width, height);
        }

        public void draw(GL10 gl) {
            GLES10.glLoadIdentity();
            GLES10.glClearColor(0f, 0f, 0f, 0f);
            GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            loadTexture(gl);

            // next page fades in
            GLES10.glColor4f(1f, 1f, 1f, mNormalizedTime*mNormalizedTime);
            // With source alpha and a destination factor of one, the next page is added to what is
            // already in the buffer. The buffer was just cleared to black, so the page appears
            // scaled by t squared, for example 0.25 at t=0.5.
            GLES10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            GLES10.glEnable(GL10.GL_BLEND);
            HiAnimationUtility.drawBitmap(gl, new Rect(0,0,mWidth,mHeight),bmNextDraw,bmNextDraw,mTextureID[1]);
            GLES10.glDisable(GL10.GL_BLEND);

            // current page slides away in the chosen direction
            GLES10.glColor4f(1f, 1f, 1f, 1f);
            // The matrix was reset to identity at the top of draw, so each frame sets the offset
            // fresh to 2*t instead of adding to the last one. LEFT moves along +x, RIGHT along -x,
            // TOP along +y and BOTTOM along -y.
            if(mDirection == HiInAnimation.LEFT)
            {
                GLES10.glTranslatef(2*mNormalizedTime,0,0);
            }
            else if(HiInAnimation.TOP ==  mDirection)
            {
                GLES10.glTranslatef(0,2*mNormalizedTime,0);
            }
            else if(HiInAnimation.RIGHT == mDirection)
            {
                GLES10.glTranslatef(-2*mNormalizedTime,0,0);
            }
            else if(HiInAnimation.BOTTOM == mDirection)
            {
                GLES10.glTranslatef(0,-2*mNormalizedTime,0);
            }
            HiAnimationUtility.drawBitmap(gl, new Rect(0,0,mWidth,mHeight),bmCurDraw,bmCurDraw,mTextureID[0]);

            GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            GLES10.glEnable(GL10.GL_TEXTURE_2D);
        }
    }
}

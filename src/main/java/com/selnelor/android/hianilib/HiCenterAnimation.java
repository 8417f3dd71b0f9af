/*
 * Draws a page transition in OpenGL ES 1.0 in which one bitmap is scaled about the view centre
 * over the other, following mNormalizedTime from the base animation. The constructor picks OUT or
 * IN at random, and setDirection can replace that choice. initialize must run before any draw,
 * because it builds the Render that holds the textures and the size. Each frame clears the buffer,
 * loads both textures, paints one page full size, then paints the other page into a rectangle
 * derived from the time.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

public class HiCenterAnimation extends HiAnimation{

    private static final String TAG = "HiCenterAnimation";
    public static final int OUT = 0;   //next page grows out from the center over the current page
    public static final int IN = 1;  //current page shrinks into the center over the next page

    private int mCount = 0;

    private int   mDirection = OUT;

    public void setDirection(int dir) {
        mDirection = dir;
    }

    public HiCenterAnimation(Bitmap curBitmap, Bitmap nextBitmap) throws NullPointerException, IllegalArgumentException
    {
        super(curBitmap, nextBitmap);
        // Math.random() returns a value in [0,1), so doubling and truncating gives 0 or 1, which
        // is OUT or IN with equal chance.
        mDirection = (int)(Math.random()*2);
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

            if (mDirection == HiCenterAnimation.OUT)
            {
                HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmCurDraw, bmCurDraw, mTextureID[0]);
                // Starts as a zero-size rectangle at the centre, and each edge moves outward by
                // its own coordinate times t. For an 800x600 view at t=0.5: left=400-200=200,
                // right=400+200=600, top=300-150=150, bottom=300+150=450, which is half size. At
                // t=1 it reaches 0..800 by 0..600.
                RectF range = new RectF(mWidth/2f, mHeight/2f, mWidth/2f, mHeight/2f);
                range.left -= range.left * mNormalizedTime;
                range.right += range.right * mNormalizedTime;
                range.top -= range.top * mNormalizedTime;
                range.bottom += range.bottom * mNormalizedTime;
                HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, range, mTextureID[1]);
            }
            else if (HiCenterAnimation.IN == mDirection)
            {
                HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, bmNextDraw, mTextureID[1]);
                // Starts at the full view and moves each edge inward by half the dimension times
                // t. At t=0.5 an 800x600 view gives 200..600 by 150..450, and at t=1 the rectangle
                // collapses to the centre point.
                RectF range = new RectF(0f, 0f, mWidth, mHeight);
                range.left += (mWidth/2f)*mNormalizedTime; 
                range.right -= (mWidth/2f)*mNormalizedTime;
                range.top += (mHeight/2f)*mNormalizedTime;
                range.bottom -= (mHeight/2f)*mNormalizedTime;
                HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmCurDraw, range, mTextureID[0]);
            }

            // restore client status
            GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            GLES10.glEnable(GL10.GL_TEXTURE_2D);
        }
    }
}

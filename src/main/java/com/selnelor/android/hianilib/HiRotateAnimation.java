/*
 * Reveals the next page over the current one as a spiral of strips that grows inward from the
 * edges. initialize builds a Render from the two bitmaps and the size. draw clears the frame,
 * draws the current page full screen and turns the normalized time into an integer timeline from 0
 * to 160. drawNext turns that timeline into a strip length and lays it out clockwise: top edge
 * left to right, right edge down, bottom edge right to left, then left edge up. Each lap starts
 * one strip further inside, and every strip draws the matching area of the next page's texture.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

public class HiRotateAnimation extends HiAnimation {
    private static final String TAG = "HiRotateAnimation";

    public HiRotateAnimation(Bitmap cur, Bitmap next) throws NullPointerException,IllegalArgumentException{
        super(cur, next);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)" , width, height, parentWidth, parentHeight));
        super._initialize(width, height, parentWidth, parentHeight);
        // Each initialize call replaces the render, so it starts from fresh render state.
        render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);
        ALog.i(TAG, "new render:" + render + " for Rotate animation");
    }

    class Render extends HiAnimation.Render{

        public Render(Bitmap cur, Bitmap next, int width, int height){
            super(cur, next, width, height);
        }

        @Override
        public void draw(GL10 gl) {
            GLES10.glLoadIdentity();
            GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
            // Loads the textures first so that mTextureID holds valid ids for both draws.
            loadTexture(gl);

            //draw cur page
            HiAnimationUtility.drawBitmap(gl, new Rect(0,0,mWidth, mHeight), bmCurDraw, bmCurDraw, mTextureID[0]);

            //draw next page
            mTimeline = (int)(mNormalizedTime * 160 + 0.5);
            // drawNext reads mTimeline, which is set just above: a normalized time of 0.5 gives
            // (int)(80.5) = 80.
            drawNext(gl);

            GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            GLES10.glEnable(GL10.GL_TEXTURE_2D);
        }

        private boolean drawNext(GL10 gl) {
            // Strip thickness is an integer division, e.g. a 320 px wide surface gives 10 px
            // strips.
            int width = mWidth / 32;
            Rect rect1 = new Rect(0,0,0,width);
            Rect rect2 = new Rect(mWidth-width,0,0,0);
            Rect rect3 = new Rect(0,mHeight-width,0,0);
            Rect rect4 = new Rect(0,0, width, 0);
            // Lengths still free along the current lap; each side shortens one of them by a strip
            // so that corners are not drawn twice.
            int reserveWidth = mWidth;//reserve draw width from left to right
            int reserveHeight = mHeight;//reserve draw height from top to bottom
            int startx = 0;
            int starty = 0;
            // mTimeline*mHeight is an int product before the double division. A full spiral is
            // about mWidth*mHeight/width = 32*mHeight px of strip on any surface, e.g. 1920*1080/60
            // = 34560 px, and 160*1080/4.8 gives 36000 px at the end, so the page is covered.
            int distance = (int)(mTimeline * mHeight / 4.8);
            ALog.i(TAG, "distance=" + distance);
            // Each side either uses up the remaining distance as a partial strip and breaks, or
            // draws its full length and subtracts it.
            do{
                ALog.i(TAG, "-0distance=" + distance);
                rect1.left = startx;
                rect1.top = starty;
                ALog.i(TAG, "+0distance=" + distance);
                // For example, with mWidth 320, width 10 and distance 400, the top strip spans 0
                // to 320 and 80 is left. The right strip then runs from y 10 to 90 at x 310 to
                // 320.
                if(distance <= reserveWidth){
                    rect1.right = rect1.left + distance;
                    rect1.bottom = rect1.top + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect1), mTextureID[1]);
                    break;
                } else {
                    rect1.right = startx + reserveWidth;
                    rect1.bottom = rect1.top + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect1), mTextureID[1]);
                }
                ALog.i(TAG, "1distance=" + distance);
                distance -= reserveWidth;

                ALog.i(TAG, "2distance=" + distance);
                // The right strip starts below the top strip, so its available length loses one
                // strip.
                reserveHeight -= width;
                rect2.left = startx + reserveWidth - width;
                rect2.top = starty + width;
                if(distance <= reserveHeight){
                    rect2.bottom = rect2.top + distance;
                    rect2.right = rect2.left + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect2), mTextureID[1]);
                    break;
                } else {
                    rect2.bottom = starty + reserveHeight + width;
                    rect2.right = rect2.left + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect2), mTextureID[1]);
                }
                ALog.i(TAG, "3distance=" + distance);
                distance -= reserveHeight;

                ALog.i(TAG, "4distance=" + distance);
                // The right column is already filled, so the bottom strip ends one strip short of
                // it and grows leftward from there.
                reserveWidth -= width;
                rect3.right = startx + reserveWidth;
                rect3.bottom = starty + reserveHeight + width;
                if(distance <= reserveWidth){
                    rect3.left = rect3.right - distance;
                    rect3.top = rect3.bottom - width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect3), mTextureID[1]);
                    break;
                } else {
                    rect3.left = startx;
                    rect3.top = rect3.bottom - width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect3), mTextureID[1]);
                }
                ALog.i(TAG, "5distance=" + distance);
                distance -= reserveWidth;

                ALog.i(TAG, "6distance=" + distance);
                // The bottom row is already filled, so the left strip ends above it and grows
                // upward.
                reserveHeight -= width;
                rect4.left = startx;
                rect4.bottom = starty + width + reserveHeight;
                if(distance <= reserveHeight){
                    rect4.top = rect4.bottom - distance;
                    rect4.right = rect4.left + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect4), mTextureID[1]);
                    break;
                } else {
                    rect4.top = starty + width;
                    rect4.right = rect4.left + width;
                    HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, new RectF(rect4), mTextureID[1]);
                }
                ALog.i(TAG, "7distance=" + distance);
                distance -= reserveHeight;

                ALog.i(TAG, "8distance=" + distance);
                // After a full lap, the next lap starts one strip further in on both axes. The walk
                // ends once a reserve has run out, as the spiral then covers the page.
                reserveWidth -= width;
                startx += width;
                starty += width;
            }while(distance > 0 && reserveWidth > 0 && reserveHeight > 0);
            ALog.i(TAG, "finish distance=" + distance);
            ALog.i(TAG, "rect1=" + rect1 + " rect2=" + rect2 + " rect3=" + rect3 + " rect4=" + rect4);
            // Strips not reached in the last lap keep earlier values; the result is true when the
            // top and bottom strips, or the left and right ones, have not yet met.
            return rect1.bottom < rect3.top || rect4.right < rect2.left;
        }
    }
}

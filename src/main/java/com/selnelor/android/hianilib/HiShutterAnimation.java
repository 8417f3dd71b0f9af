/*
 * Reveals the next page as a set of blinds. The frame is cut into equal strips, and in each strip
 * the next page grows from the strip's leading edge while the current page fills the rest.
 * initialize fixes the strip width and count for the direction in effect. On each frame, draw
 * turns the normalized time into a reveal width and draws two textured quads per strip.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class HiShutterAnimation extends HiAnimation {
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	private static final String TAG = "HiShutterAnimation";
	private int mCount = 0;
	private int mDirection = VERTICAL;
	private int mShutterWidth = 100;

	public HiShutterAnimation(Bitmap current, Bitmap next) 
		throws NullPointerException, IllegalArgumentException {
		super(current, next);

		// 0 or 1, that is, VERTICAL or HORIZONTAL.
		mDirection = (int)(Math.random()*2);
	}
	public void setDirection(int direction) {
		mDirection = direction;
	}
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
		super._initialize(width, height, parentWidth, parentHeight);
		this.render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);

		// Strip width is width/12.8 truncated, for example 37 for a width of 480. The count rounds
		// up so a partial last strip is included: (480+36)/37 = 13. The count is fixed from the
		// direction at this point, so setDirection has to be called before initialize for the
		// count to match.
		mShutterWidth = (int)(width/12.8);
		if(mDirection == VERTICAL)
			mCount = (mWidth + mShutterWidth - 1)/mShutterWidth;
		else
			mCount = (mHeight + mShutterWidth - 1)/mShutterWidth;
	}

	class Render extends HiAnimation.Render {
		public Render(Bitmap current, Bitmap next, int width, int height) {
			super(current, next, width, height);
		}
		public void draw(GL10 gl) {
			GLES10.glLoadIdentity();
			GLES10.glClearColor(0, 0, 0, 0);
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

			loadTexture(gl);

			// Reveal width in pixels: the normalized time scaled by the strip width. At time 0.5
			// with 37-pixel strips it is 18, so strip 2 shows the next page over 74..92 and the
			// current page over 92..111.
			mTimeline = (int)(mNormalizedTime*mShutterWidth);

			for(int i = 0; i < mCount; i++) {
				Rect scrRect = new Rect(0, 0, this.mWidth, this.mHeight);
				Rect nextRect;
				Rect curRect;

				if(mDirection == VERTICAL) {
					nextRect = new Rect(mShutterWidth*i, 0, 
							mShutterWidth*i + mTimeline, this.mHeight);
				}else{
					nextRect = new Rect(0, mShutterWidth*i, 
							this.mWidth, mShutterWidth*i + mTimeline);
				}

				RectF bmDraw = HiAnimationUtility.calcBitmapRect(
						this.mNextPageBitmap.getWidth(), this.mNextPageBitmap.getHeight(),
						scrRect.right, scrRect.bottom);

				FloatBuffer back = HiAnimationUtility.calcBack(scrRect, bmDraw, nextRect);
				FloatBuffer coord = HiAnimationUtility.calcCoord(scrRect, bmDraw, nextRect);
				// If either helper returns null, the quad for that part of the strip is skipped.
				if( back != null && coord != null) {
					// The next-page part of each strip is textured from slot 1; the current-page
					// part is textured from slot 0 below.
					GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextureID[1]);

					GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, back);
					GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, coord);

					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
				}

				if(mDirection == VERTICAL) {
					curRect = new Rect(mShutterWidth*i + mTimeline, 0,
							(i + 1)*mShutterWidth, this.mHeight);
				}else {
					curRect = new Rect(0, mShutterWidth*i + mTimeline, 
							this.mWidth, (i + 1)*mShutterWidth);
				}

				bmDraw = HiAnimationUtility.calcBitmapRect(
						this.mCurPageBitmap.getWidth(), this.mCurPageBitmap.getHeight(),
						scrRect.right, scrRect.bottom);
				back = HiAnimationUtility.calcBack(scrRect, bmDraw, curRect);
				coord = HiAnimationUtility.calcCoord(scrRect, bmDraw, curRect);

				if( back != null && coord != null) {
					GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextureID[0]);

					GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, back);
					GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, coord);

					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
				}
			}

			// Leaves vertex arrays, texture-coordinate arrays and texturing enabled on return.
			GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		}
	}
}

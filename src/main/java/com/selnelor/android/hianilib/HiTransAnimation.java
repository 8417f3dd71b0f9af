/*
 * Cross-fades from the current page to the next. Each frame draws the current bitmap with alpha 1
 * - t and the next bitmap with alpha t, both blended additively over a cleared screen. initialize
 * builds the Render that draw relies on.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

public class HiTransAnimation extends HiAnimation {

	private static final String TAG = "HiTransAnimation";
	public HiTransAnimation(Bitmap current, Bitmap next) 
		throws NullPointerException, IllegalArgumentException {
		super(current, next);
	}
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
		super._initialize(width, height, parentWidth, parentHeight);
		this.render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);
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
			// At t 0.25 the current page is weighted 0.75 and the next page 0.25; with GL_ONE as
			// the destination factor, the two contributions add.
			GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f-mNormalizedTime);
			GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE);	
			GLES10.glEnable(GLES10.GL_BLEND);						
			// Depth testing is off so the second full-screen quad is never rejected against the
			// first.
			GLES10.glDisable(GLES10.GL_DEPTH_TEST);					

			HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, this.mWidth, this.mHeight), 
					bmCurDraw, bmCurDraw, mTextureID[0]);

			GLES10.glColor4f(1.0f, 1.0f, 1.0f, mNormalizedTime);
			GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE);	
			GLES10.glEnable(GLES10.GL_BLEND);						
			GLES10.glDisable(GLES10.GL_DEPTH_TEST);					

			HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, this.mWidth, this.mHeight), 
					bmNextDraw, bmNextDraw, mTextureID[1]);

			GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);

			// Resets the colour to opaque white and turns blending off, so later drawing is not
			// faded.
			GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			GLES10.glDisable(GLES10.GL_BLEND);
		}
	}
}

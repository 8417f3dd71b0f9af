/*
 * Lays out a scrolling wall of pictures drawn with OpenGL ES 1.0, in two rows: an upper half and a
 * lower half. Items are placed in world coordinates, and a one-width window slides right by (count
 * + time) widths as the animation advances. On each frame, draw asks updatePosition for
 * placeholder rectangles until the wall reaches past the window, pulls a bitmap for each
 * placeholder and fits the rectangle to it. mapRects then drops items that have scrolled off the
 * left and shifts the rest to screen space. rects, bmps and borderIndex stay parallel by index, so
 * every add or remove touches all three.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class HiWallAnimation extends HiAnimation{
	private static final String TAG="HiWallAnimation";
	
	/**
	 * Direction codes; the constructors pick one of the four at random.
	 */
	public final static int LEFT=0;
	public final static int TOP=1;
	public final static int RIGHT=2;
	public final static int BOTTOM=3;

	private int mCount = 0;
	private int mDirection = LEFT;
	protected RectF CurDraw = new RectF();
	protected RectF NextDraw = new RectF();
	
	protected StringBuffer sb = new StringBuffer();
	private ArrayList<Bitmap> borderbmp=null;
	/**
	 * Per-item index into borderbmp, drawn at random when a bitmap is added; parallel to rects and
	 * bmps.
	 */
	private ArrayList<Integer> borderIndex = new ArrayList<Integer>();
	
	/**
	 * HiWallAnimation constructor
	 * @param current      animation first picture
	 * @param nextBitmap   animation last picture
	 * @throws NullPointerException as cur or next is null
	 * @throws IllegalArgumentException as width or height < 0
	 */
	public HiWallAnimation(Bitmap current, Bitmap nextBitmap) throws NullPointerException,IllegalArgumentException {
		super(current, nextBitmap);

		// Math.random() is in [0,1), so the cast yields 0 to 3, matching LEFT, TOP, RIGHT or
		// BOTTOM.
		mDirection = (int)(Math.random() * 4);
	}

	/**
	 * HiWallAnimation constructor
	 * @param next         supplier of the animation pictures
	 * @throws NullPointerException as next is null
	 * @throws IllegalArgumentException as width or height < 0
	 */
	public HiWallAnimation(NextBitmap next) throws NullPointerException,IllegalArgumentException {
		super(next);

		mDirection = (int)(Math.random() * 4);
	}
	
	/**
	 *  set animation direction
	 * @param dir the animation direction
	 */
	public void setDirection(int dir){
		mDirection = dir;
	}
	
	/**
	 * Must hold at least one bitmap before the first frame, since draw picks an index from its
	 * size and then fetches that entry.
	 */
	public void setBorder(ArrayList<Bitmap> borderbmp)
	{
		this.borderbmp = borderbmp;
	}
	
	/**
	 * initialize the animation,it usually used by view
	 * @param width the animation target( canvas ) width
	 * @param height the animation target( canvas ) height
	 */
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
		_initialize( width, height, parentWidth, parentHeight );

		// Each call replaces the renderer, whose item lists start empty.
		render = new MRender( next, width, height);
	}

	class MRender extends HiAnimation.MRender {

		protected ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
		protected ArrayList<RectF> rects = new ArrayList<RectF>();
		protected ArrayList<Integer> textids = new ArrayList<Integer>();
		public MRender(NextBitmap next, int width, int height) {
			super(next, width, height);

			// Two bitmaps are consumed from the supplier here, before any wall item is placed.
			mCurPageBitmap = next.get();
			mNextPageBitmap = next.get();

			bmCurDraw = HiAnimationUtility.calcBitmapRect(mCurPageBitmap.getWidth(),
					mCurPageBitmap.getHeight(),
					mWidth,
					mHeight);
			bmCurDraw.right /= 2.0f;
			bmCurDraw.bottom /= 2.0f;
			bmNextDraw = HiAnimationUtility.calcBitmapRect(mNextPageBitmap.getWidth(),
					mNextPageBitmap.getHeight(),
					mWidth,
					mHeight);
			bmNextDraw.left = bmNextDraw.right/2.0f;
			bmNextDraw.top = bmNextDraw.bottom/2.0f;
		}

		/**
		 * Appends one placeholder rectangle in world coordinates and returns true, or returns
		 * false once the wall reaches the window's right edge. lastX is the larger right edge of
		 * the last two items (one per row), and lastY is the last item's bottom. With no items
		 * lastY is height/2+1, which counts as the lower half, so the first item opens the upper
		 * row.
		 */
		public boolean updatePosition( float mT, int mC , int width, int height, ArrayList<Bitmap> bmps, ArrayList<RectF> rects, ArrayList<Integer> textids ){
			float lastX=0.0f;
			float lastY=height/2+1;
			if( rects.size() > 0 ){
				lastX = rects.get(rects.size()-1).right;
				if( rects.size() > 1 ){
					if( rects.get(rects.size()-2).right > lastX ){
						lastX = rects.get(rects.size()-2).right;
					}
				}
				lastY = rects.get(rects.size()-1).bottom;
			}
			boolean leftBeyond = false;
			if( rects.size() > 0 ){
				// The window spans from mC*width+width*mT to one width further. For example, width
				// 480, mC 2 and mT 0.25 put its right edge at 1560; an item starting at or past
				// that edge ends filling.
				if(rects.get(rects.size()-1).left >= (mC+1)*width+width*mT ){
					leftBeyond = true;
				}else{
					leftBeyond = false;
				}
			}
			boolean rightBeyond = false;
			if( (lastX+100.0f) >= (mC+1)*width+width*mT ){
				rightBeyond = true;
			}else{
				rightBeyond = false;
			}
			boolean lowerHalf = false;
			if( lastY > height/2.0f ){
				lowerHalf = true;
			}else{
				lowerHalf = false;
			}

			// After an upper-row item the slot below it can still be filled, so rightBeyond stops
			// filling only when the last item is in the lower half.
			if( leftBeyond || ( rightBeyond && lowerHalf ) ){
				return false;
			}

			RectF newBitmapRect = new RectF();
			if( rects.size() > 0 ){
				// A portrait last item shorter than 80% of height, such as a portrait one in the
				// lower row, is followed by an upper slot 100 to 200 past lastX and 80% of height
				// tall.
				if( rects.get(rects.size()-1).width() < rects.get(rects.size()-1).height() ){
					if( rects.get(rects.size()-1).height() < height*0.8 ){
						newBitmapRect.left = 100.0f+lastX;
						newBitmapRect.left += (float)(Math.random())*100.0f;
						newBitmapRect.top = 35.0f;
						newBitmapRect.top += (float)(Math.random())*35.0f;
						newBitmapRect.right = newBitmapRect.left+100.0f;
						newBitmapRect.bottom = newBitmapRect.top+(float)(height*0.8);
					}else{

						// Rows alternate. After a lower item, the next upper one starts 100 to 200
						// right of lastX; after an upper item, the lower one starts near that
						// item's left, below it. With height 480 a lower slot's top falls in
						// [275,310) and it is 192 tall.
						if( lastY > height/2.0f  ){
							lastX += 100.0f;
						}else{
							if( rects.size() > 0 ){
								lastX = rects.get(rects.size()-1).left;
							}
						}
						newBitmapRect.left = lastX;
						newBitmapRect.left += (float)(Math.random())*100.0f;
						newBitmapRect.top = (lastY>height/2.0f)?35.0f:(height/2+35.0f);
						newBitmapRect.top += (float)(Math.random())*35.0f;
						newBitmapRect.right = newBitmapRect.left+100.0f;
						newBitmapRect.bottom = newBitmapRect.top+(float)(0.4*height);
					}
				}else{
					if( lastY > height/2.0f  ){
						lastX += 100.0f;
					}else{
						if( rects.size() > 0 ){
							lastX = rects.get(rects.size()-1).left;
						}
					}
					newBitmapRect.left = lastX;
					newBitmapRect.left += (float)(Math.random())*100.0f;
					newBitmapRect.top = (lastY>height/2.0f)?35.0f:(height/2+35.0f);
					newBitmapRect.top += (float)(Math.random())*35.0f;
					newBitmapRect.right = newBitmapRect.left+100.0f;
					newBitmapRect.bottom = newBitmapRect.top+(float)(0.4*height);
				}
			}else{
				if( lastY > height/2.0f  ){
					lastX += 100.0f;
				}else{
					if( rects.size() > 0 ){
						lastX = rects.get(rects.size()-1).left;
					}
				}
				newBitmapRect.left = lastX;
				newBitmapRect.left += (float)(Math.random())*100.0f;
				newBitmapRect.top = (lastY>height/2.0f)?35.0f:(height/2+35.0f);
				newBitmapRect.top += (float)(Math.random())*35.0f;
				newBitmapRect.right = newBitmapRect.left+100.0f;
				newBitmapRect.bottom = newBitmapRect.top+(float)(0.4*height);
			}

			// Rounding keeps edges on whole pixels.
			newBitmapRect.left = Math.round(newBitmapRect.left);
			newBitmapRect.top = Math.round(newBitmapRect.top);
			newBitmapRect.right = Math.round(newBitmapRect.right);
			newBitmapRect.bottom = Math.round(newBitmapRect.bottom);

			rects.add(newBitmapRect);
			return true;
		}

		/**
		 * True when the item's right edge lies left of the window's left edge; the fraction of
		 * mWidth*mT is truncated.
		 */
		boolean outOfWindow( float mT, int mC, int mWidth, int mHeight, RectF r ){
			int left = mC*mWidth+(int)(mWidth*mT);
			return r.right<left;
		}

		/**
		 * Only x is shifted by the window offset; y is already in screen space.
		 */
		RectF mapRect( float mT, int mC, int mWidth, int mHeight, RectF r ){
			RectF mapr=new RectF(r);
			mapr.left -= (mWidth*mC+mWidth*mT);
			mapr.right -= (mWidth*mC+mWidth*mT);

			mapr.left = Math.round(mapr.left);
			mapr.right = Math.round(mapr.right);
			return mapr;
		}
		ArrayList<RectF> mapRects( NextBitmap next, float mT, int mC, int mWidth, int mHeight, ArrayList<RectF> rects, ArrayList<Bitmap> bmps ){
			ArrayList<RectF> r = new ArrayList<RectF>();
			int removed = 0;
			// drop the leading items that have scrolled out of the window
			for( int i=0;i<rects.size();i++ ){
				RectF rc = rects.get(i);
				if( outOfWindow( mT, mC, mWidth, mHeight, rc ) ){
					removed ++;
				}else{
					break;
				}
			}
			// Removing index 0 from all three lists keeps them aligned. Only a leading run is
			// counted, so an off-window item after a visible one stays.
			for( int i=0;i<removed;i++ ){
				rects.remove(0);
				bmps.remove(0);
				borderIndex.remove(0);
			}

			for( int i=0;i<rects.size();i++ ){
				RectF rc = rects.get(i);
				RectF maped = mapRect( mT, mC, mWidth, mHeight, rc );
				r.add( maped );
			}
			return r;
		}

		
		/**
		 * Draws texture tex once per piece in src, passing the screen rect and bmDraw unchanged
		 * each time.
		 */
		public void drawBitmapExRects( GL10 gl, Rect scr, RectF bmDraw , ArrayList<Rect> src, int tex ){
			for( int i=0;i<src.size();i++ ){
				RectF tmp = new RectF( src.get(i) );
				HiAnimationUtility.drawBitmapEX( gl, scr, bmDraw, tmp, tex );
			}
		}

		@Override
		public void draw(GL10 gl) {
			float mT = mNormalizedTime;
			int mC = mNormalizedCount;

			GLES10.glLoadIdentity();

			Rect r0 = new Rect(0, 0, mWidth, mHeight);

			ALog.i(TAG, String.format("20150202a item count=%d", rects.size()));
			// The 100-wide placeholder width is replaced below; a null bitmap ends filling for
			// this frame.
			while( updatePosition( mT, mC, mWidth, mHeight, bmps, rects, textids ) ){
				
				Bitmap newBitmap = next.get();
				// Dropping the placeholder keeps rects and bmps the same length; layout is tried
				// again on the next frame.
				if (newBitmap == null){
					rects.remove(rects.size() - 1);
					break;
				}
				int newBitmapWidth = newBitmap.getWidth();
				int newBitmapHeight = newBitmap.getHeight();

				RectF lastRect = rects.get(rects.size()-1);
				// Width follows the bitmap's aspect ratio. For example, a 192-high slot holding a
				// 300x200 bitmap becomes 288 wide.
				lastRect.right = lastRect.left + (lastRect.bottom-lastRect.top)*newBitmapWidth/newBitmapHeight;
				// Portrait bitmaps in the upper row are stretched to 80% of height, forming the
				// tall column that updatePosition checks next. Every portrait item is also moved
				// right by 200.
				if( newBitmapWidth < newBitmapHeight ){
					if( lastRect.top < mHeight/2.0f ){
						lastRect.bottom = lastRect.top+Math.round(mHeight*0.80);
						lastRect.right = lastRect.left + (lastRect.bottom-lastRect.top)*newBitmapWidth/newBitmapHeight;
					}
					lastRect.right += (2.0f*100.0f);
					lastRect.left += (2.0f*100.0f);
				}

				bmps.add( newBitmap );
				// Added only after the bitmap, so borderIndex stays aligned with rects and bmps.
				borderIndex.add((int)(borderbmp.size()*Math.random()));
			}
			ALog.i(TAG, String.format("20150202a item count become=%d", rects.size()));

			ArrayList<RectF> mapedrects = mapRects( next, mT, mC, mWidth, mHeight, rects, bmps );
			ALog.i(TAG, String.format("20150202a item count reduce become=%d", rects.size()));

			GLES10.glDisable(GLES10.GL_TEXTURE_2D);

			HiAnimationUtility.clearScreen( gl, r0 );
			
			
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);

			ArrayList<Rect> whiteRegion = new ArrayList<Rect>();
			whiteRegion.add( new Rect(r0) );
			
			for( int i=0;i<mapedrects.size();i++ )
			{
				RectF rc = mapedrects.get(i);

				// The inner rectangle keeps the item's center at 70% of its width and height. For
				// example, a 200x100 item centered at (300,150) gives (230,115,370,185). The
				// border texture is drawn on the pieces ClipRect returns for the item and this
				// inner rectangle.
				float x = rc.centerX();
				float y = rc.centerY();
				
				float w = rc.width();
				float h = rc.height();
				w = (float)(w*0.7);
				h = (float)(h*0.7);
				
				RectF newRc = new RectF(Math.round(x-w/2.0f),Math.round(y-h/2.0f),Math.round(w/2.0f+x),Math.round(h/2.0f+y));
				Bitmap bm = bmps.get(i);
				// A texture is loaded for every item and for its border on every frame.
				int id = loadBitmap( gl, bm );
				HiAnimationUtility.drawBitmapEX( gl, r0, rc, rc, id );
				
				ArrayList<Rect> borderRects = HiAnimationUtility.ClipRect(rc, newRc);

				int btid = loadBitmap( gl, borderbmp.get(borderIndex.get(i)) );
				drawBitmapExRects( gl, r0, rc, borderRects, btid );
			}

			// Vertex and texture-coordinate arrays and 2D texturing are left enabled on return.
			GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY); 
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY); 
			
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		}

	}

}

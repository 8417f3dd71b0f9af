/*
 * Builds a transition in which tiles cut from the next bitmap grow outward from the centre, then
 * shift upward out of the way as a new set of tiles appears, cycle after cycle. initialize creates
 * an MRender, and its constructor schedules a first layout taken from one of four layout
 * generators. Each time the normalized count changes, updateAnimationObjects drops the tiles
 * marked in the last cycle and queues an UpdateTimeEvent at time 0.8. That event wraps every tile
 * in an upward move, marks the wrapped tiles for removal, and adds a fresh layout. urandom keeps
 * the same layout from being picked twice in a row.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class HiShadowAnimation extends HiAnimation {
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;

	private static final String TAG = "HiShadowAnimation";
	private int mCount = 0;
	private int mDirection = LEFT;

	protected RectF CurDraw = new RectF();	
	protected RectF NextDraw = new RectF();


	protected StringBuffer sb = new StringBuffer();

	protected int gap = 1;

	protected int currentCount = -1;

	/**
	 * Picks a direction at random among the four edge constants, 0 to 3; the NextBitmap
	 * constructor keeps the default LEFT.
	 */
	public HiShadowAnimation(Bitmap current, Bitmap next) 
		throws NullPointerException, IllegalArgumentException {
		super(current, next);

		mDirection = (int)(Math.random()*4);
	}
	public HiShadowAnimation(NextBitmap nextbitmap) 
		throws NullPointerException, IllegalArgumentException {
		super(nextbitmap);
	}
	public void setDirection(int direction) {
		mDirection = direction;
	}
	/**
	 * _initialize runs first, and only then is the MRender built from next; it replaces whatever
	 * render was assigned before.
	 */
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
		super._initialize(width, height, parentWidth, parentHeight);
		this.render = new MRender(next, width, height);
	}

	/**
	 * Count seen on the previous frame. Starting at -1 makes a first count of 0 or more take the
	 * change branch, which schedules the first UpdateTimeEvent.
	 */
	private int lastmNormalizedCount = -1;
	class MRender extends HiAnimation.MRender {
		/**
		 * Tiles wrapped during the current cycle; they stay in aniObjs until the count next
		 * changes, then are removed together.
		 */
		private ArrayList<AniObj> disappearObjs = new ArrayList<AniObj>();
		private ShowObjs[] showTypes;
		private urandom random;
		public MRender(NextBitmap nextbitmap, int width, int height) {
			super(nextbitmap, width, height);
			showTypes = new ShowObjs[]{
				new ShowObjs(),
				new ShowObjs4(),
				new ShowObjs4S(),
				new ShowObjs3(),
			};
			
			random = new urandom(showTypes.length);
			// Both page bitmaps come from nextbitmap, so this render draws only from the incoming
			// source.
			mCurPageBitmap = nextbitmap.get();
			mNextPageBitmap = nextbitmap.get();

			// The first layout starts at time 0 with the 0.2 duration that every later layout also
			// uses.
			ArrayList<AniObj> showobjs = 
				showTypes[random.nextInt()].initShow(0, 0.2f);

			aniObjs.addAll(0, showobjs);
		}

		/**
		 * Events fire before moving and drawing, so tiles swapped in by an event that is due are
		 * moved and drawn in the same frame.
		 */
		protected void updateAnimationObjects(float normalizedTime, 
				int normalizedCount, GL10 gl) {
			fireEvents(normalizedTime);
			moveAnimationObjects(normalizedTime, normalizedCount);
			drawAnimationObjects(gl);

			// A count change starts a new cycle: the tiles lifted in the previous cycle are
			// dropped, and a fresh event is queued with time 0.8.
			if(lastmNormalizedCount != normalizedCount) {
				// if mNormalizedCount changed, remove disappear objects
				for(int i = 0; i < disappearObjs.size(); i++) {
					AniObj o = disappearObjs.get(i);
					aniObjs.remove(o);
				}
				disappearObjs.clear();

				timeEvents.add(new UpdateTimeEvent());
				lastmNormalizedCount = normalizedCount;
			}
		}
		public void draw(GL10 gl) {
			GLES10.glLoadIdentity();

			GLES10.glDisable(GL10.GL_TEXTURE_2D);

			// The clear runs with texturing switched off; texturing is switched back on before the
			// tiles are drawn.
			HiAnimationUtility.clearScreen(gl, r0, 1, 1, 1, 1);
			GLES10.glEnable(GL10.GL_TEXTURE_2D);

			updateAnimationObjects(mNormalizedTime, mNormalizedCount, gl);

			// Leaves vertex arrays, texture-coordinate arrays and texturing enabled on return.
			GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			GLES10.glEnable(GL10.GL_TEXTURE_2D);
		}

		public class UpdateTimeEvent extends TimeEvent {
			public UpdateTimeEvent() {
				super();
				// Fires at normalized time 0.8, the same start that is given to the outgoing moves
				// and to the incoming layout.
				time = 0.8f;
			}
			public void doEvent() {

				// Largest init bottom over all objects; it stays 0 if aniObjs is empty, and then
				// nothing moves.
				float max_bottom = 0;
				for(int i = 0; i < aniObjs.size(); i++) {
					AniObj o = aniObjs.get(i);
					if(o.init.bottom > max_bottom) {
						max_bottom = o.init.bottom;
					}
				}
				float move = max_bottom;

				for(int i = 0; i < aniObjs.size(); i++) {
					AniObj o = aniObjs.get(i);
					MoveAniObj m = new MoveAniObj(o);
					m.moveTime(0.8f, 0.2f);
					// Lifting each tile by the largest bottom puts every shifted rect's bottom at
					// or above 0. For example, with bottoms 600 and 700 the shift is 700, so the
					// lower tile ends with bottom 0 and the other with bottom -100.
					m.moveTo(m.init.left, m.init.top - move);
					aniObjs.set(i, m);
					// The wrapper, not the old object, is the one removed at the next count
					// change, because the wrapper replaced the old object in aniObjs.
					disappearObjs.add(m);
				}

				// The new layout is chosen after the loop, so its tiles are not lifted along with
				// the old ones.
				ArrayList<AniObj> showobjs = 
					showTypes[random.nextInt()].initShow(0.8f, 0.2f);
				aniObjs.addAll(0, showobjs);
			}
		}
		

		/**
		 * Same 2x2 grid as ShowObjs4, but with staggered vertical splits. The top row divides 40
		 * and 38 gaps left of centre and the bottom row 38 and 40 gaps right, so neighbouring
		 * tiles stay 2 gaps apart. For a 480x800 frame the gap is 2.5, so the top split runs from
		 * 140 to 145 and the bottom split from 335 to 340.
		 */
		public class ShowObjs4S extends ShowObjs {
			public ArrayList<AniObj> initShow(float mtime, float mduration) {
				float[][] hPos = new float[2][3];
				float[][] vPos = new float[2][3];
				// Row 0 holds the start edges at quarters of the frame. Row 1 holds the end edges
				// further out, at eighths vertically and sixths horizontally. r0 sizes are ints,
				// so these divisions truncate.
				vPos[0][0] = r0.height()/4;
				vPos[0][1] = r0.height()/2;
				vPos[0][2] = r0.height()*3/4;

				vPos[1][0] = r0.height()/8;
				vPos[1][1] = r0.height()/2;
				vPos[1][2] = r0.height()*7/8;

				hPos[0][0] = r0.width()/4;
				hPos[0][1] = r0.width()/2;
				hPos[0][2] = r0.width()*3/4;

				hPos[1][0] = r0.width()/6;
				hPos[1][1] = r0.width()/2;
				hPos[1][2] = r0.width()*5/6;

				// Spacing scales with height: a height of 800 gives 2.5, and a height of 320 gives
				// 1.
				float gap = r0.height()/320.0f;
				RectF init[] = {
					new RectF(hPos[0][0]+gap, vPos[0][0]+gap, hPos[0][1]-40*gap, vPos[0][1]-1*gap),
					new RectF(hPos[0][1]-38*gap, vPos[0][0]+gap, hPos[0][2]-gap, vPos[0][1]-gap),
					new RectF(hPos[0][0]+gap, vPos[0][1]+gap, hPos[0][1]+38*gap, vPos[0][2]-gap),
					new RectF(hPos[0][1]+40*gap, vPos[0][1]+gap, hPos[0][2]-gap, vPos[0][2]-gap),
				};

				RectF end[] = {
					new RectF(hPos[1][0]+gap, vPos[1][0]+gap, hPos[1][1]-40*gap, vPos[1][1]-gap),
					new RectF(hPos[1][1]-38*gap, vPos[1][0]+gap, hPos[1][2]-gap, vPos[1][1]-gap),
					new RectF(hPos[1][0]+gap, vPos[1][1]+gap, hPos[1][1]+38*gap, vPos[1][2]-gap),
					new RectF(hPos[1][1]+40*gap, vPos[1][1]+gap, hPos[1][2]-gap, vPos[1][2]-gap),
				};

				ArrayList<AniObj> objs = new ArrayList<AniObj>();
				for(int i = 0; i < init.length; i++) {
					// Each tile gets its own copy of r0 and a fresh bitmap from next.
					AniObj sub = new AniObj(new Rect(r0), init[i], next.get());
					MoveShadowAniObj obj = new MoveShadowAniObj(sub);
					// Every tile shares the same start time and duration, so the whole group moves
					// together from its init rects to its end rects.
					obj.moveTime(mtime, mduration);
					obj.moveTo(end[i]);
					objs.add(obj);
				}
				return objs;
			}
		}
		/**
		 * Four equal quadrants of the centre half, each inset by one gap, moving out to the
		 * quadrants of the larger end area. For 480x800 the top-left tile goes from (122.5, 202.5,
		 * 237.5, 397.5) to (82.5, 102.5, 237.5, 397.5).
		 */
		public class ShowObjs4 extends ShowObjs {
			public ArrayList<AniObj> initShow(float mtime, float mduration) {
				float[][] hPos = new float[2][3];
				float[][] vPos = new float[2][3];
				vPos[0][0] = r0.height()/4;
				vPos[0][1] = r0.height()/2;
				vPos[0][2] = r0.height()*3/4;

				vPos[1][0] = r0.height()/8;
				vPos[1][1] = r0.height()/2;
				vPos[1][2] = r0.height()*7/8;

				hPos[0][0] = r0.width()/4;
				hPos[0][1] = r0.width()/2;
				hPos[0][2] = r0.width()*3/4;

				hPos[1][0] = r0.width()/6;
				hPos[1][1] = r0.width()/2;
				hPos[1][2] = r0.width()*5/6;

				float gap = r0.height()/320.0f;
				RectF init[] = {
					new RectF(hPos[0][0]+gap, vPos[0][0]+gap, hPos[0][1]-gap, vPos[0][1]-gap),
					new RectF(hPos[0][1]+gap, vPos[0][0]+gap, hPos[0][2]-gap, vPos[0][1]-gap),
					new RectF(hPos[0][0]+gap, vPos[0][1]+gap, hPos[0][1]-gap, vPos[0][2]-gap),
					new RectF(hPos[0][1]+gap, vPos[0][1]+gap, hPos[0][2]-gap, vPos[0][2]-gap),
				};

				RectF end[] = {
					new RectF(hPos[1][0]+gap, vPos[1][0]+gap, hPos[1][1]-gap, vPos[1][1]-gap),
					new RectF(hPos[1][1]+gap, vPos[1][0]+gap, hPos[1][2]-gap, vPos[1][1]-gap),
					new RectF(hPos[1][0]+gap, vPos[1][1]+gap, hPos[1][1]-gap, vPos[1][2]-gap),
					new RectF(hPos[1][1]+gap, vPos[1][1]+gap, hPos[1][2]-gap, vPos[1][2]-gap),
				};

				ArrayList<AniObj> objs = new ArrayList<AniObj>();
				for(int i = 0; i < init.length; i++) {
					AniObj sub = new AniObj(new Rect(r0), init[i], next.get());
					MoveShadowAniObj obj = new MoveShadowAniObj(sub);
					obj.moveTime(mtime, mduration);
					obj.moveTo(end[i]);
					objs.add(obj);
				}
				return objs;
			}
		}

		/**
		 * Three tiles: a tall left one spanning both rows, and two stacked on the right.
		 */
		public class ShowObjs3 extends ShowObjs {
			public ArrayList<AniObj> initShow(float mtime, float mduration) {
				float[][] hPos = new float[2][3];
				float[][] vPos = new float[2][3];
				vPos[0][0] = r0.height()/4;
				vPos[0][1] = r0.height()/2;
				vPos[0][2] = r0.height()*3/4;

				vPos[1][0] = r0.height()/8;
				vPos[1][1] = r0.height()/2;
				vPos[1][2] = r0.height()*7/8;

				hPos[0][0] = r0.width()/4;
				hPos[0][1] = r0.width()/2;
				hPos[0][2] = r0.width()*3/4;

				hPos[1][0] = r0.width()/6;
				hPos[1][1] = r0.width()/2;
				hPos[1][2] = r0.width()*5/6;

				float gap = r0.height()/320.0f;
				RectF init[] = {
					new RectF(hPos[0][0]+gap, vPos[0][0]+gap, hPos[0][1]-gap, vPos[0][2]-gap),
					new RectF(hPos[0][1]+gap, vPos[0][0]+gap, hPos[0][2]-gap, vPos[0][1]-gap),
					new RectF(hPos[0][1]+gap, vPos[0][1]+gap, hPos[0][2]-gap, vPos[0][2]-gap),
				};

				RectF end[] = {
					new RectF(hPos[1][0]+gap, vPos[1][0]+gap, hPos[1][1]-gap, vPos[1][2]-gap),
					new RectF(hPos[1][1]+gap, vPos[1][0]+gap, hPos[1][2]-gap, vPos[1][1]-gap),
					new RectF(hPos[1][1]+gap, vPos[1][1]+gap, hPos[1][2]-gap, vPos[1][2]-gap),
				};

				ArrayList<AniObj> objs = new ArrayList<AniObj>();
				for(int i = 0; i < init.length; i++) {
					AniObj sub = new AniObj(new Rect(r0), init[i], next.get());
					MoveShadowAniObj obj = new MoveShadowAniObj(sub);
					obj.moveTime(mtime, mduration);
					obj.moveTo(end[i]);
					objs.add(obj);
				}
				return objs;
			}
		}

		/**
		 * Base layout with a single tile: the centre half of the frame grows to 1/6..5/6 of the
		 * width and 1/8..7/8 of the height, for example from (120,200,360,600) to (80,100,400,700)
		 * for 480x800. The subclasses override initShow with layouts of several tiles.
		 */
		public class ShowObjs {
			public ArrayList<AniObj> initShow(float mtime, float mduration) {
				ArrayList<AniObj> objs = new ArrayList<AniObj>();
				AniObj sub = new AniObj(new Rect(r0), 
						new RectF(r0.width()/4, r0.height()/4, 
							r0.width()*3/4, r0.height()*3/4),
						next.get());
				MoveShadowAniObj obj = new MoveShadowAniObj(sub);
				obj.moveTime(mtime, mduration);
				obj.moveTo(new RectF(
							r0.width()/6, 
							r0.height()/8,
							r0.width()*5/6,
							r0.height()*7/8));
				objs.add(obj);
				return objs;
			}
		}	
	}
	/**
	 * Hands out indices 0 to max-1 so that no index comes up on two calls in a row.
	 */
	public class urandom {
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		int max = 0;
		public urandom(int max) {
			this.max = max;
			for(int i = 0; i < max; i++) numbers.add(i);
		}
		// picks from all but the last slot, then moves the pick there so it is not repeated next time
		public int nextInt() {
			// With max 4 the index is 0, 1 or 2. From [0,1,2,3], an index of 1 returns 1 and
			// leaves [0,3,2,1].
			int index = (int)(Math.random()*(max-1));
			int value = numbers.get(index);
			numbers.set(index, numbers.get(max-1));
			numbers.set(max-1, value);
			return value;
		}
	}
}

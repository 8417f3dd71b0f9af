/*
 * Runs a jigsaw-style page transition in OpenGL ES 1.0 on a grid of 5 columns by 4 rows over the
 * render area. The MRender constructor sizes the grid, fills blocks and outBlocks, and seeds the
 * shared aniObjs list with tiles that slide in from one screen width to the left. On each frame,
 * draw clears the screen and, while holding the aniObjs lock, runs updateAnimationObjects.
 * Whenever the frame count turns positive or changes, that method queues a ShowTimeEvent. When
 * that event runs, it shrinks a random tile and slides the tiles beside it toward the freed space,
 * while new pictures enter from off-screen.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class HiJigsawAnimation extends HiAnimation{
	private static final String TAG = "HiJigsawAnimation";
	/**
	 * Direction codes 0 to 3; the constructors pick one by truncating Math.random() * 4, so each
	 * code is equally likely.
	 */
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;

	private int mCount = 0;
	private int mDirection = LEFT;
	protected RectF CurDraw = new RectF();
	protected RectF NextDraw = new RectF();// 下一页区域
	protected StringBuffer sb = new StringBuffer();

	/**
	 * Pixel margin around each tile inside its grid cell; it is replaced in the MRender
	 * constructor before any cell is built.
	 */
	protected int gap = 1;
	protected int currentCount = -1;

	/**
	 * Twenty on-screen grid cells, row by row with five per row; locateDestination snaps moved
	 * tiles onto these cells.
	 */
	protected ArrayList<RectF> blocks = new ArrayList<RectF>();
	/**
	 * Eighteen cells lying one step beyond the screen: a row of five above, a row of five below,
	 * and a column of four on each side, with no corners.
	 */
	protected ArrayList<RectF> outBlocks = new ArrayList<RectF>();

	class MRender extends HiAnimation.MRender {

		public MRender(NextBitmap next, int width, int height) {
			super(next, width, height);

			r0 = new Rect(0, 0, width, height);
			// Integer division, at least 1, so tiles always keep a margin and neighbours never
			// touch. For example, width 1280 gives a gap of 2.
			gap = Math.max(1, (r0.right - r0.left) / 512);
			// Order matters: r0 and gap must be set first, because every cell is sized from r0 and
			// inset by gap.
			initBlocks(blocks);
			initOutBlocks(outBlocks);
			mCurPageBitmap = next.get();
			mNextPageBitmap = next.get();
			bmCurDraw = HiAnimationUtility.calcBitmapRect(mCurPageBitmap
					.getWidth(), mCurPageBitmap.getHeight(), mWidth, mHeight);
			// Halving right and bottom keeps the top-left part of the current picture's rect, and
			// the next picture's rect below keeps the part from those halves onward.
			bmCurDraw.right = bmCurDraw.right / 2;
			bmCurDraw.bottom = bmCurDraw.bottom / 2;

			bmNextDraw = HiAnimationUtility.calcBitmapRect(mNextPageBitmap
					.getWidth(), mNextPageBitmap.getHeight(), mWidth, mHeight);
			bmNextDraw.left = bmNextDraw.right / 2;
			bmNextDraw.top = bmNextDraw.bottom / 2;

			// The same lock guards draw, so the renderer never reads the list while it is being
			// filled; tiles already in the list are kept.
			synchronized (aniObjs) {
				if (aniObjs.size() == 0) {
					initAnimationObjects(aniObjs, next, r0);
				}
			}
		}

		/**
		 * Builds eight tiles. Four span 2x2 cells in columns 0 to 3, and four single-cell tiles
		 * fill column 4. With 1280x720, w is 256 and h is 180, so the first large tile is
		 * (2,2,508,356) before it is shifted.
		 */
		private void initAnimationObjects(ArrayList<AniObj> aniObjs,
				NextBitmap next, Rect scr) {
			float w = (scr.right - scr.left) / 5.0f;
			float h = (scr.bottom - scr.top) / 4.0f;
			aniObjs.clear();
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					Bitmap bitmap = next.get();

					RectF r = new RectF(gap, gap, w * 2 - gap * 2, h * 2 - gap
							* 2);
					r.offset(j * w * 2, i * h * 2);
					// Each tile starts a full screen width to the left, so the move added below
					// brings it back to its grid spot; for example, left -1278 ends at 2.
					r.offset(-r0.right, 0);
					AniObj aniObj = new AniObj(scr, r, bitmap);
					aniObjs.add(aniObj);
				}
			}

			for (int i = 0; i < 4; i++) {
				Bitmap bitmap = next.get();
				RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
				r.offset(4 * w, i * h);
				r.offset(-r0.right, 0);
				AniObj aniObj = new AniObj(scr, r, bitmap);
				aniObjs.add(aniObj);
			}

			// Each tile is replaced in place by a mover over the 0.0 to 0.4 time span, so indices
			// stay stable for later lookups.
			int count = aniObjs.size();
			for (int i = 0; i < count; i++) {
				AniObj aniObj = aniObjs.get(i);
				MoveAniObj moveObj = new MoveAniObj(aniObj);
				moveObj.moveTime(0.0f, 0.4f);
				moveObj.moveTo(aniObj.init.left + r0.right,
						aniObj.init.top);
				aniObjs.set(i, moveObj);
			}
		}

		/**
		 * Events fire before tiles move and draw, so a ShowTimeEvent queued on this frame can only
		 * fire on a later call.
		 */
		protected void updateAnimationObjects(float mNormalizedTime,
				int mNormalizedCount, GL10 gl) {
			fireEvents(mNormalizedTime);
			moveAnimationObjects(mNormalizedTime, mNormalizedCount);
			drawAnimationObjects(gl);

			// Exactly one event is queued per change of count, and only for positive counts;
			// lastmNormalizedCount starts at -1, so a first count of 0 is recorded without an
			// event.
			if (lastmNormalizedCount != mNormalizedCount) {
				if (mNormalizedCount > 0)
					timeEvents.add(new ShowTimeEvent());
				lastmNormalizedCount = mNormalizedCount;
			}
		}

		@Override
		public void draw(GL10 gl) {
			GLES10.glLoadIdentity();

			// 背景清屏
			GLES10.glDisable(GLES10.GL_TEXTURE_2D);
			HiAnimationUtility.clearScreen(gl, r0, 0.0f, 0.0f, 0.0f,
					1.0f);
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);

			// 绘制逻辑处理
			synchronized (aniObjs) {
				updateAnimationObjects(mNormalizedTime, mNormalizedCount, gl);
			}

			GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		}
	}

	private int lastmNormalizedCount = -1;

	public class ShowTimeEvent extends TimeEvent {

		public ShowTimeEvent() {
			super();
			time = 0.8f;
		}

		/**
		 * A tile is small when it is no wider than one column; a single cell of width 250
		 * qualifies against 256, but a 2x2 tile of width 506 does not.
		 */
		private boolean isSmallObject(AniObj obj1) {
			return (obj1.init.right - obj1.init.left) <= (r0.right - r0.left) / 5.0f;
		}

		/**
		 * Looks for a tile in the same column and the same screen half whose top or bottom lies
		 * within 3*gap of the picked tile's bottom or top. The first such index is returned, or -1
		 * if none is found.
		 */
		private int nearBySmallObject(AniObj objs) {
			final int count = aniObjs.size();
			for (int i = 0; i < count; i++) {
				AniObj obj1 = aniObjs.get(i);
				if (objs.init.top < r0.bottom / 2.0f
						&& obj1.init.top > r0.bottom / 2.0f)
					continue;
				if (objs.init.top > r0.bottom / 2.0f
						&& obj1.init.top < r0.bottom / 2.0f)
					continue;

				boolean samex=false;
				if (obj1.init.left == objs.init.left
						&& obj1.init.right == objs.init.right)
					samex = true;
				if (samex == true) {
					if (Math.abs(obj1.init.top - objs.init.bottom) <= gap * 3
							|| Math.abs(obj1.init.bottom - objs.init.top) <= gap * 3) {
						return i;
					}
				}
			}
			return -1;
		}

		/**
		 * Moves every rect in poss, in place, one cell at a time along direction until their union
		 * is fully off-screen. It then returns pairs of rects: each outside position, followed by
		 * that position moved back by one block. For example, with direction (-1,0), the rect
		 * (1026,2,1276,176) ends at (-254,2,-4,176), and its inside partner is (2,2,252,176).
		 */
		ArrayList<RectF> locateOuts(ArrayList<RectF> poss, RectF range,
				Point direction) {
			float w = (r0.right - r0.left) / 5.0f;
			float h = (r0.bottom - r0.top) / 4.0f;

			RectF newPos;
			int i;
			for (;;) {
				newPos = new RectF();
				for (i = 0; i < poss.size(); i++) {
					poss.get(i).offset(direction.x * w, direction.y * h);
					newPos.union(poss.get(i));
				}

				if (newPos.left > r0.right
						|| newPos.right < r0.left
						|| newPos.top > r0.bottom
						|| newPos.bottom < r0.top) {
					break; // end of out
				}
			}

			ArrayList<RectF> result = new ArrayList<RectF>();
			for (i = 0; i < poss.size(); i++) {
				result.add(new RectF(poss.get(i)));
				RectF inPos = new RectF(poss.get(i));
				float[] width = new float[1];
				float[] height = new float[1];
				getBlockSize(range.right - range.left, range.bottom - range.top,
						width, height);
				inPos.offset(-direction.x * width[0], -direction.y * height[0]);
				result.add(inPos);
			}

			return result;
		}

		/**
		 * Single-rect form of locateOuts; it steps a copy of pos rather than pos itself and
		 * returns a two-element list with the outside rect first and the inside rect second.
		 */
		ArrayList<RectF> locateOut(RectF pos, RectF range, Point direction) {
			float w = (r0.right - r0.left) / 5.0f;
			float h = (r0.bottom - r0.top) / 4.0f;

			RectF lastPos = new RectF(pos);
			RectF newPos = new RectF(lastPos);
			for (;;) {
				newPos.offset(direction.x * w, direction.y * h);
				if (newPos.left > r0.right
						|| newPos.right < r0.left
						|| newPos.top > r0.bottom
						|| newPos.bottom < r0.top) {
					break; // end of out
				}

				lastPos = newPos;
				newPos = new RectF(lastPos);
			}

			ArrayList<RectF> result = new ArrayList<RectF>();
			result.add(newPos);
			RectF inPos = new RectF(newPos);
			float[] width = new float[1];
			float[] height = new float[1];
			getBlockSize(range.right - range.left, range.bottom - range.top,
					width, height);
			inPos.offset(-direction.x * width[0], -direction.y * height[0]);
			result.add(inPos);
			return result;
		}

		@Override
		public void doEvent() {
			Point[] pos = new Point[4];
			pos[0] = new Point(-1, 0);
			pos[1] = new Point(1, 0);
			pos[2] = new Point(0, 1);
			pos[3] = new Point(0, -1);
			// Truncating Math.random() * 2 gives only 0 or 1, so the chosen direction is (-1,0) or
			// (1,0).
			Point direction = pos[(int) (Math.random() * (2))];
			Point movedirection = new Point(-direction.x, -direction.y);

			int count = aniObjs.size();
			// Tiles without a picture are dropped, so once the supplier has run out none may be
			// left to swap.
			if (count == 0) {
				return;
			}
			int index = (int) (Math.random() * count);
			AniObj picked = aniObjs.get(index);

			// The picked tile is wrapped in place, so its index is unchanged for the neighbour
			// search and the shift loop below.
			ScaleAniObj scaled = new ScaleAniObj(picked, movedirection);
			aniObjs.set(index, scaled);

			// 是否为小物体。
			ArrayList<RectF> ranges = new ArrayList<RectF>();
			ranges.add(new RectF(scaled.init));
			int near = -1;
			ALog.i(TAG, "check small obj");
			// Only single-cell tiles take a vertical neighbour along, so the space they free
			// matches the height of a large tile.
			if (isSmallObject(picked)) {
				ALog.i(TAG, "is small obj");
				near = nearBySmallObject(picked);
				ALog.i(TAG, String.format("small obj near=%d", near));
			}
			if (-1 != near) {
				ScaleAniObj nearScaled = new ScaleAniObj(aniObjs.get(near),
						movedirection);
				aniObjs.set(near, nearScaled);
				ranges.add(new RectF(nearScaled.init));
			}

			RectF range = new RectF();
			for (int j = 0; j < ranges.size(); j++) {
				range.union(ranges.get(j));
			}

			// move other objs in the direction.
			int i;
			count = aniObjs.size();
			for (i = 0; i < count; i++) {
				AniObj aniObj = aniObjs.get(i);
				ALog.i(TAG, String.format(
						"checking obj %d(%.01f,%.01f) for range(%.01f,%.01f,%.01f,%.01f)", i,
						aniObj.init.left, aniObj.init.top, range.left,
						range.top, range.right, range.bottom));

				// Only tiles on the chosen side of the range, and level with it, are moved; a tile
				// without a matching grid cell stays where it is.
				if (isInDirection(ranges, range, direction, aniObj)) {
					RectF dest = locateDestination(range, movedirection, aniObj);
					if (dest != null) {
						ALog.i(TAG, String.format(
								"checking obj %d(%.01f,%.01f) dest=(%.01f,%.01f,%.01f,%.01f)", i,
								aniObj.init.left, aniObj.init.top, dest.left,
								dest.top, dest.right, dest.bottom));
						MoveAniObj moveObj = new MoveAniObj(aniObj);
						moveObj.moveTo(dest.left, dest.top);
						ALog.i(TAG, String.format(
								"obj %d in direction, move from(%.01f,%.01f) to (%.01f,%.01f)", i,
								aniObj.init.left, aniObj.init.top, dest.left,
								dest.top));
						aniObjs.set(i, moveObj);
					}
				}
			}

			// locateOuts moves the rects in ranges in place; range was built as a separate union
			// before the call, so it keeps the original bounds.
			ArrayList<RectF> outins = locateOuts(ranges, range, direction);
			for (i = 0; i < outins.size(); i += 2) {
				Bitmap bitmap = next.get();
				AniObj aniObj1 = new AniObj(r0, outins.get(i), bitmap);
				MoveAniObj moveObj = new MoveAniObj(aniObj1);
				moveObj.moveTo(outins.get(1).left, outins.get(i + 1).top);
				ALog.i(TAG, "adds a outsize obj from" + outins.get(0) + " "
						+ outins.get(1));
				aniObjs.add(moveObj);
			}
		}

		/**
		 * Rounds each size up to one or two cells; for example, 250 gives 256. A size exactly
		 * equal to one cell gives two cells, because the test is strict. For two cells or more,
		 * the output is left at its incoming value, which is 0 for a new array.
		 */
		void getBlockSize(float aw, float ah, float[] width, float[] height) {
			// 计算大小
			float w = (r0.right - r0.left) / 5.0f;
			float h = (r0.bottom - r0.top) / 4.0f;

			int i;

			for (i = 1; i < 3; i++) {
				if (aw < i * w) {
					width[0] = i * w;
					break;
				}
			}
			for (i = 1; i < 3; i++) {
				if (ah < i * h) {
					height[0] = i * h;
					break;
				}
			}
			ALog.i(TAG, String.format("blocksize=(%.01f,%.01f)", width[0], height[0]));
		}

		/**
		 * Moves the group in ranges so that its union's top-left lands on newPos's top-left. For
		 * each rect that then fits inside newPos, the original goes to ins and the moved copy to
		 * outs. It returns how many rects were added.
		 */
		int fitOuts(RectF newPos, ArrayList<RectF> ranges,
				ArrayList<RectF> ins, ArrayList<RectF> outs) {
			ALog.i(TAG, String.format("check out range=(%.01f,%01f,%01f,%01f)", newPos.left, newPos.top,
					newPos.right, newPos.bottom));

			// x=0的点映射为newPos
			RectF range = new RectF();
			int i;
			for (i = 0; i < ranges.size(); i++) {
				range.union(ranges.get(i));
			}
			float offsetX = newPos.left - range.left;
			float offsetY = newPos.top - range.top;

			int count = 0;
			for (i = 0; i < ranges.size(); i++) {
				RectF outObjRect = new RectF(ranges.get(i));
				outObjRect.offset(offsetX, offsetY);
				if (newPos.contains(outObjRect)) {
					RectF inObjRect = new RectF(ranges.get(i));
					ALog.i(TAG, String.format("map out obj pos=(%.01f,%01f,%01f,%01f)->(%.01f,%01f,%01f,%01f)",
							outObjRect.left, outObjRect.top,
							outObjRect.right, outObjRect.bottom,
							inObjRect.left, inObjRect.top,
							inObjRect.right, inObjRect.bottom));
					ins.add(inObjRect);
					outs.add(outObjRect);
					count++;
				}
			}
			return count;
		}

		/**
		 * Places a box the size of the union at pos, pushes it one block along direction, and maps
		 * the group onto it only when that box is fully off-screen; otherwise it returns 0 and
		 * adds nothing.
		 */
		int getOuts(ArrayList<RectF> ranges, RectF pos, Point direction,
				ArrayList<RectF> ins, ArrayList<RectF> outs) {
			RectF range = new RectF();
			for (int i = 0; i < ranges.size(); i++) {
				range.union(ranges.get(i));
			}
			float[] width = new float[1];
			float[] height = new float[1];
			RectF newPos = new RectF(pos.left, pos.top, pos.left + (range.right - range.left), pos.top
					+ (range.bottom - range.top));
			getBlockSize(newPos.right - newPos.left, newPos.bottom
					- newPos.top, width, height);

			ALog.i(TAG, String.format("in pos=(%.01f,%01f,%01f,%01f) blocksize=(%.01f,%.01f)", pos.left,pos.top,
					pos.right, pos.bottom,width[0],height[0]));
			newPos.offset(direction.x * width[0], direction.y * height[0]);
			ALog.i(TAG, String.format("out pos=(%.01f,%01f,%01f,%01f)", newPos.left,newPos.top,
					newPos.right, newPos.bottom));

			if (newPos.left > r0.right
					|| newPos.right < r0.left
					|| newPos.top > r0.bottom
					|| newPos.bottom < r0.top) {
				// 满足不在屏幕内部的要求，找到周围匹配。
				return fitOuts(newPos, ranges, ins, outs);
			} else {
				return 0;
			}
		}

		// 判断一个物体是否在位移的物体的位运动方向。
		boolean isInDirection(ArrayList<RectF> ranges, RectF range,
				Point direction, AniObj aniObj) {

			// x and y default to 0, so a tile that only partly overlaps the range on an axis also
			// counts as 0 on that axis.
			int x = 0;
			int y = 0;

			// 判断方向
			ALog.i(TAG, String.format("obj pos(%.01f,%.01f,%.01f,%.01f) range(%.01f,%.01f,%.01f,%.01f)",
					aniObj.init.left, aniObj.init.top, aniObj.init.right,
					aniObj.init.bottom, range.left, range.top, range.right,
					range.bottom));
			if (aniObj.init.right < range.left) {
				x = -1;
			} else if (aniObj.init.left > range.right) {
				x = 1;
			} else if (aniObj.init.left >= range.left	&& aniObj.init.right <= range.right) {
				x = 0;
			}

			// The vertical sign is flipped relative to screen y: a tile above the range gets y=1
			// and one below gets y=-1.
			if (aniObj.init.bottom < range.top) {
				y = 1;
			} else if (aniObj.init.top > range.bottom) {
				y = -1;
			} else if (aniObj.init.top >= range.top	&& aniObj.init.bottom <= range.bottom) {
				y = 0;
			}

			ALog.e(TAG, String.format("direction=(%d,%d) this=(%d,%d)", direction.x, direction.y, x, y));
			if (x == direction.x && y == direction.y) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the first grid block whose top-left lies within 10*gap of the expected spot. The
		 * block itself is returned, not a copy, so callers must not modify it.
		 */
		RectF locateDestination(RectF range, Point movedirection, AniObj aniObj) {
			int i;
			for (i = 0; i < blocks.size(); i++) {
				RectF dest = blocks.get(i);
				// The expected spot is the tile's left moved by the range width along
				// movedirection. For example, a tile at left 2 with a range width of 250 moving
				// right expects 252; the cell at 258 differs by 6, which is under 10*gap of 20, so
				// it matches.
				float dx = dest.left - aniObj.init.left - movedirection.x
						* (range.right - range.left);
				dx = Math.abs(dx);
				float dy = dest.top - aniObj.init.top - movedirection.y
						* (range.top - range.bottom);
				dy = Math.abs(dy);
				if (dx < gap * 10 && dy < gap * 10) {
					return dest;
				}
			}
			return null;
		}
	}

	/**
	 * Each loop uses the same inset cell as initBlocks, offset by -h, 4h, -w or 5w so that it sits
	 * just outside one edge.
	 */
	public void initOutBlocks(ArrayList<RectF> blocks) {
		float w = (r0.right - r0.left) / 5.0f;
		float h = (r0.bottom - r0.top) / 4.0f;

		int i;
		for (i = 0; i < 5; i++) {
			RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
			r.offset(w * i, -h);
			blocks.add(r);
		}

		for (i = 0; i < 5; i++) {
			RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
			r.offset(w * i, h * 4);
			blocks.add(r);
		}

		for (i = 0; i < 4; i++) {
			RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
			r.offset(-w, h * i);
			blocks.add(r);
		}

		for (i = 0; i < 4; i++) {
			RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
			r.offset(5 * w, h * i);
			blocks.add(r);
		}
	}

	/**
	 * The cell at row i and column j spans from j*w+gap to (j+1)*w-2*gap horizontally; with w of
	 * 256 and gap of 2, cell (0,1) is (258,2,508,176).
	 */
	public void initBlocks(ArrayList<RectF> blocks) {
		float w = (r0.right - r0.left) / 5.0f;
		float h = (r0.bottom - r0.top) / 4.0f;

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++) {
				RectF r = new RectF(gap, gap, w - gap * 2, h - gap * 2);
				r.offset(j * w, i * h);
				blocks.add(r);
			}
		}
	}

	public void setDirection(int dir) {
		mDirection = dir;
	}

	public HiJigsawAnimation(Bitmap curBitmap, Bitmap nextBitmap)
			throws NullPointerException, IllegalArgumentException {
		super(curBitmap, nextBitmap);
		// Both constructors draw the direction at random, so setDirection only has an effect when
		// it is called afterwards.
		mDirection = (int) (Math.random() * 4);
	}

	public HiJigsawAnimation(NextBitmap next) throws NullPointerException,
			IllegalArgumentException {
		super(next);
		mDirection = (int) (Math.random() * 4);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
		super._initialize(width, height, parentWidth, parentHeight);
		// A new renderer is built on each call; its constructor sets r0 and gap from width and
		// height before it fills the grid lists.
		render = new MRender(next, width, height);
	}
}

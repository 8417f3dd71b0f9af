/*
 * A custom Android Animation that keeps its own normalized time and hands drawing to an OpenGL ES
 * 1.0 render object. getTransformation picks a mode from the render's type: getTransformationS
 * clamps time to 1.0 and stops at the end, while getTransformationM, used when render is an
 * MRender, splits elapsed time into whole periods (mNormalizedCount) and a fraction
 * (mNormalizedTime). Bitmaps come either as a fixed pair or from a NextBitmap producer, which
 * BitmapCache wraps with background prefetching. Multi-picture renders move and draw AniObj
 * entries in aniObjs and fire TimeEvent entries in timeEvents, dropping each one once it is
 * finished. getRender returns null until initialize creates the render, and setStartTime sets
 * mAnimating, which hasStarted and hasEnded report.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

public class HiAnimation extends Animation {
    private static final String TAG="HiAnimation";
    static {
        ALog.e(TAG, "FIXME: temp delete System.loadLibrary(hi_common)");
    }
    /**
     * Producer of successive pictures; each call to get supplies the next bitmap to show.
     */
    public interface NextBitmap {
        Bitmap get();
    }
    /**
     * Both constructors pass this 2000 ms to setDuration, so in multi-picture mode one period is
     * 2000 ms: an elapsed 4500 ms gives count 2 and time 0.25.
     */
    private final long mDuration = 2000;
    protected Bitmap mCurPageBitmap = null;
    protected Bitmap mNextPageBitmap = null;
    /**
     * Set true only by setStartTime and cleared only by getTransformationS once time reaches 1.0;
     * getTransformationM never clears it.
     */
    protected boolean mAnimating = false;
    protected boolean mInit = false;
    protected int mTimeline = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;
    // when the last count=mNormalizedCount, mNormalizedTime=[0.0,1.0]
    // keep mNormalizedTime alway =1.0 if finished
    protected float mNormalizedTime = 0.0f;
    // number of whole periods elapsed in multi picture mode
    protected int mNormalizedCount = 0;
    /**
     * Per-render state: the two bitmaps, a texture id for each, their draw rectangles and the view
     * size; the base draw does nothing, so subclasses supply the drawing.
     */
    class BaseRender {
        protected Bitmap mCurPageBitmap = null;
        protected Bitmap mNextPageBitmap = null;
        /**
         * Index 0 holds the current page texture and index 1 the next page texture, both filled by
         * loadTexture.
         */
        protected int[] mTextureID = new int[2];
        protected RectF bmCurDraw = null;
        protected RectF bmNextDraw = null;

        protected int mHeight;
        protected int mWidth;
        /**
         * draw content when it is animting
         *
         * @param gl
         */
        public void draw(GL10 gl){

        }
    }
    /**
     * Null until initialize and set back to null when single mode reaches its end; its runtime
     * type decides which timing method getTransformation uses.
     */
    protected BaseRender render = null;
    protected AnimationListener listener = null;
    // when calling onAnimationEnd, prevent call twice
    protected boolean onAnimationEndNotified = false;
    /**
     * The bitmap constructor installs an alternating producer, the producer constructor installs a
     * BitmapCache, and the MRender constructor replaces whichever is present.
     */
    protected NextBitmap next = null;
    protected boolean multiPhoto = false;
    protected long mStartTime = 0;
    protected Random random = new Random();
    /**
     * Full-view rectangle set by the MRender constructor and passed as the screen rectangle to
     * drawBitmapEX; it stays null in single mode.
     */
    protected Rect r0 = null;
    /**
     * Objects are removed from this list when their draw returns false, and events are removed
     * from timeEvents once they fire.
     */
    protected ArrayList<AniObj> aniObjs = new ArrayList<AniObj>();
    protected ArrayList<TimeEvent> timeEvents = new ArrayList<TimeEvent>();

    /**
     * constructor for init all data
     * 
     * @param c current bitmap
     * @param n next bitmap
     * @throws NullPointerException both param must be not null
     * @throws IllegalArgumentException
     */
    public HiAnimation(Bitmap c, Bitmap n) throws NullPointerException, IllegalArgumentException {
        ALog.i(TAG, "Animation constractor this=" + this);
        // The check runs before any field is assigned, so a failed call leaves nothing half set.
        if (c == null || n == null) {
            throw new NullPointerException("both input params can not be null");
        }
        mCurPageBitmap = c;
        mNextPageBitmap = n;
        // The multi-picture animations take the two bitmaps in turn.
        next = new NextBitmap() {
            private int count = 0;
            @Override
            public Bitmap get() {
                return (count++ % 2 == 0) ? mCurPageBitmap : mNextPageBitmap;
            }
        };
        setDuration(mDuration);
        setBackgroundColor(Color.BLACK);
        // preget glTextureLoader
        HiGLTextureLoader.getInstance();

    }
    /**
     * Constructor only for multi picture
     *
     * @param next next bitmap prodructor
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public HiAnimation(NextBitmap next) throws NullPointerException, IllegalArgumentException {
        ALog.i(TAG, "Animation constractor this=" + this);
        if (next == null) {
            throw new NullPointerException("init param can not be null");
        }
        // The caller's producer is wrapped so that up to two bitmaps are fetched ahead on
        // background threads; mCurPageBitmap and mNextPageBitmap stay null with this constructor.
        BitmapCache bc = new BitmapCache(2, next);
        this.next = bc;
        setDuration(mDuration);
        setBackgroundColor(Color.BLACK);
        // preget glTextureLoader
        HiGLTextureLoader.getInstance();

    }

    public BaseRender getRender() {
        return render;
    }

    public boolean getOAENotified() {
        return onAnimationEndNotified;
    }
    public void fireOAENotified() {
        onAnimationEndNotified = true;
    }

    public Bitmap getNextBitmap() {
        return mNextPageBitmap;
    }

    /**
     * Single-picture timing: time = (currentTime - (start + offset)) / duration. With start 1000,
     * offset 0 and duration 2000, currentTime 2500 gives 0.75 and the method returns true; 3200
     * gives 1.1, which clears mAnimating and render and is then clamped to 1.0, so the method
     * returns false.
     */
    public boolean getTransformationS(long currentTime, Transformation outTransformation, float scale) {
        long startOffset = getStartOffset();
        long duration = getDuration();
        float normalizedTime = 0;
        long startTime = getStartTime();
        if (duration != 0) {
            // Covers a start time still at the sentinel; setStartTime in this class replaces the
            // sentinel with the current animation time.
            if (START_ON_FIRST_FRAME == startTime) {
                normalizedTime = 0;
            } else {
                normalizedTime = ((float) (currentTime - (startTime + startOffset))) / duration;
            }
            if (normalizedTime >= 1.0) {
                mAnimating = false;
                // Dropping the render makes getRender return null afterwards, and later
                // getTransformation calls stay in single mode because null is not an MRender.
                render = null;
            }
        } else {
            // time is a step-change with a zero duration
            normalizedTime = currentTime >= startTime ? 1.0f : 0.0f;
        }
        // Clamping keeps mNormalizedTime at exactly 1.0 once the animation has finished.
        if (normalizedTime > 1) {
            normalizedTime = 1;
        }
        mNormalizedTime = normalizedTime;
        ALog.i(TAG, "HiAnimation getTransformation mAnimating=" + mAnimating);
        ALog.i(TAG, "HiAnimation getTransformation currentTime=" + currentTime + " startTime=" + getStartTime()
                + " duration=" + getDuration() + " mAnimating=" + mAnimating + " mNormalizedTime=" + mNormalizedTime
                + " startOffset=" + startOffset);
        // Passing one millisecond before the superclass start time keeps the superclass's own
        // computed progress below zero for any positive duration; this method's result comes from
        // mAnimating instead.
        super.getTransformation(super.getStartTime() - 1, outTransformation, scale);
        ALog.i(TAG, "HiAnimation getTransformation after super mAnimating=" + mAnimating);

        return mAnimating;
    }

    /**
     * Multi-picture timing repeats every duration and keeps returning mAnimating unchanged. With
     * start 0 and duration 2000, currentTime 5000 gives 2.5, so count becomes 2 and time 0.5.
     */
    public boolean getTransformationM(long currentTime, Transformation outTransformation, float scale) {
        long startOffset = getStartOffset();
        long duration = getDuration();
        float normalizedTime = 0;
        long startTime = getStartTime();
        if (duration != 0) {
            if (START_ON_FIRST_FRAME == startTime) {
                normalizedTime = 0;
            } else {
                normalizedTime = ((float) (currentTime - (startTime + startOffset))) / duration;
            }
        } else {
            mNormalizedTime = currentTime >= startTime ? 1.0f : 0.0f;
        }
        // Exactly 1.0 is not above 1, so time stays 1.0 with count unchanged; just past it count
        // becomes 1 and time restarts near 0. Before the start, time is negative and count is left
        // as it was.
        if (normalizedTime > 1) {
            mNormalizedCount = (int) Math.floor(normalizedTime); // eg:
                                                                 // 1.20->1.00
            mNormalizedTime = normalizedTime - mNormalizedCount; // eg: 1.20->0.20
        } else {
            mNormalizedTime = normalizedTime;
        }
        super.getTransformation(super.getStartTime() - 1, outTransformation, scale);

        return mAnimating;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        // The mode is decided again on every call, so changing or clearing render switches modes
        // on the next frame.
        multiPhoto = (render instanceof MRender);
        if (multiPhoto) {
            return getTransformationM(currentTime, outTransformation, scale);
        }
        return getTransformationS(currentTime, outTransformation, scale);
    }

    /**
     * Records the size and marks the animation initialized without building a render; initialize
     * calls it before creating one.
     */
    protected void _initialize(int width, int height, int parentWidth, int parentHeight) {
        mInit = true;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        ALog.i(TAG, String.format("20140120 initialize(%d,%d,%d,%d)", width, height, parentWidth, parentHeight));
        _initialize(width, height, parentWidth, parentHeight);
        // Render reads the sizes of both bitmaps, so this path needs the bitmaps given to the
        // two-bitmap constructor.
        render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);
        ALog.i(TAG, "render=" + render);

    }

    @Override
    public boolean isInitialized() {
        ALog.i(TAG, "isInitialized");
        return mInit;
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        ALog.i(TAG, "HiAnimation start at " + startTimeMillis + " mAnimating=" + mAnimating);
        // After this call getStartTime never holds the sentinel, because it is replaced by the
        // animation clock's current time.
        if (START_ON_FIRST_FRAME == startTimeMillis) {
            super.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        } else {
            super.setStartTime(startTimeMillis);
        }
        // This is the only place that sets mAnimating true, so hasEnded reports true until the
        // start time has been set.
        mAnimating = true;
        ALog.i(TAG, "HiAnimation mAnimating=" + mAnimating);
    }

    @Override
    public boolean hasEnded() {
        return !mAnimating;
    }

    @Override
    public boolean hasStarted() {
        return mAnimating;
    }

    @Override
    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public AnimationListener getAnimationListener() {
        return listener;
    }

    // fill rect ,and crop bitmap by ratio
    protected void FillRectWithBitmap(GL10 gl, Bitmap bm, RectF r) {
        // Center-crop fit: the bitmap is scaled to cover r while keeping its aspect ratio, then
        // centered on r. For a 400x200 bitmap (ratio 2.0) and a 300x300 r at the origin, height
        // becomes 300, width 600 and left 150 - 300 = -150, giving bmpPos (-150, 0, 450, 300).
        // drawBitmapEX receives this rectangle, the target r, r0 and the texture id.
        HiGLTextureLoader l = HiGLTextureLoader.getInstance();
        int tid = l.loadBitmap(gl, bm);
        float ratiobmp = (float) bm.getWidth() / bm.getHeight();
        float ratior = r.width() / r.height();
        float newHeight;
        float newWidth;
        float newLeft;
        float newTop;
        // Equal ratios take this branch and give an exact fit with no overhang.
        if (ratiobmp >= ratior) {
            // scale y
            newHeight = Math.round(r.height());
            newWidth = Math.round(newHeight * ratiobmp);
            newLeft = r.centerX() - newWidth / 2;
            newTop = r.centerY() - newHeight / 2;
        } else {
            // scale x
            newWidth = Math.round(r.width());
            newHeight = Math.round(newWidth / ratiobmp);
            newLeft = r.centerX() - newWidth / 2;
            newTop = r.centerY() - newHeight / 2;
        }
        RectF bmpPos = new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
        ALog.e(TAG, String.format("20141215 bm(%d,%d), bmPos=(%.01f,%.01f,%.01f,%.01f) ratiobmp=%.01f ratior=%.01f", bm.getWidth(), bm.getHeight(), bmpPos.left, bmpPos.top,
                bmpPos.right, bmpPos.bottom, ratiobmp, ratior));
        HiAnimationUtility.drawBitmapEX(gl, r0, bmpPos, r, tid);
    }
    /**
     * show shadow effect in pos shadowline
     *
     * @param gl
     * @param bm
     * @param r
     * @param shadowline
     */
    protected void ShadowFillRectWithBitmap(GL10 gl, Bitmap bm, RectF r, int shadowline) {
        // Same center-crop fit as FillRectWithBitmap, after which both rectangles are moved down
        // so that r's top sits on shadowline.
        HiGLTextureLoader l = HiGLTextureLoader.getInstance();
        int tid = l.loadBitmap(gl, bm);
        float ratiobmp = (float) bm.getWidth() / bm.getHeight();
        float ratior = r.width() / r.height();
        float newHeight;
        float newWidth;
        float newLeft;
        float newTop;
        if (ratiobmp >= ratior) {
            // scale y
            newHeight = Math.round(r.height());
            newWidth = Math.round(newHeight * ratiobmp);
            newLeft = r.centerX() - newWidth / 2;
            newTop = r.centerY() - newHeight / 2;
        } else {
            // scale x
            newWidth = Math.round(r.width());
            newHeight = Math.round(newWidth / ratiobmp);
            newLeft = r.centerX() - newWidth / 2;
            newTop = r.centerY() - newHeight / 2;
        }
        RectF bmpPos = new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
        ALog.e(TAG, String.format("20141215 bm(%d,%d), bmPos=(%.01f,%.01f,%.01f,%.01f) ratiobmp=%.01f ratior=%.01f", bm.getWidth(), bm.getHeight(), bmpPos.left, bmpPos.top,
                bmpPos.right, bmpPos.bottom, ratiobmp, ratior));
        // shadow shadow rect
        float delta = bmpPos.bottom - r.bottom;
        // delta is how far the scaled bitmap hangs below r, so shifting both rectangles keeps the
        // crop aligned. With r from top 100 to bottom 400 and bmpPos from 0 to 500, delta is 100.
        // A shadowline of 800 puts r at 800 to 1100 and bmpPos at 700 to 1200. r is moved in
        // place, so the caller's rectangle changes too.
        bmpPos.offsetTo(bmpPos.left, shadowline - delta);
        r.offsetTo(r.left, shadowline);
        HiAnimationUtility.drawBitmapEX(gl, r0, bmpPos, r, tid, true);
    }

    /**
     * Single-picture render that draws the next page over the whole view.
     */
    class Render extends BaseRender {

        public Render(Bitmap cur, Bitmap next, int width, int height) {
            mCurPageBitmap = cur;
            mNextPageBitmap = next;
            mWidth = width;
            mHeight = height;
            ALog.i(TAG, "Animation.Render constractor this=" + this + " cur=" + mCurPageBitmap + " next=" + mNextPageBitmap + " id[0]=" + mTextureID[0]
                    + " id[1]=" + mTextureID[1]);
            // Fit rectangles are computed once here from the bitmap and view sizes and reused on
            // every frame.
            bmCurDraw = HiAnimationUtility.calcBitmapRect(mCurPageBitmap.getWidth(), mCurPageBitmap.getHeight(), width, height);
            bmNextDraw = HiAnimationUtility.calcBitmapRect(mNextPageBitmap.getWidth(), mNextPageBitmap.getHeight(), width, height);

        }

        /**
         * Each frame clears to transparent black, loads both textures through the shared loader
         * and draws the next page using its fit rectangle.
         */
        public void draw(GL10 gl) {
            GLES10.glLoadIdentity();
            GLES10.glClearColor(0f, 0f, 0f, 0f);
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

            loadTexture(gl);
            HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight), bmNextDraw, bmNextDraw, mTextureID[1]);
            // These client states and texturing are switched on after the draw, so they stay on in
            // the GL context for later drawing.
            GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
            GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
            GLES10.glEnable(GL10.GL_TEXTURE_2D);

        }

        /**
         * The current page is always loaded, but the next page only when it is present; otherwise
         * index 1 keeps its previous value.
         */
        public void loadTexture(GL10 gl) {
            ALog.i(TAG, "loadTexture cur=" + mCurPageBitmap + " next=" + mNextPageBitmap + " this=" + this);
            /* Create a new texture for the page */
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            mTextureID[0] = l.loadBitmap(gl, mCurPageBitmap);
            if (mNextPageBitmap != null)
                mTextureID[1] = l.loadBitmap(gl, mNextPageBitmap);
            ALog.i(TAG, "loadTexture id[0]=" + mTextureID[0] + " id[1]=" + mTextureID[1]);
        }
    }

    /**
     * Base for multi-picture renders. Its own draw is empty, and it supplies helpers to move, draw
     * and expire aniObjs and to fire timeEvents.
     */
    class MRender extends BaseRender {

        public MRender(NextBitmap next, int width, int height) {
            // Replaces the outer producer, so the one set up by the constructor is no longer used.
            HiAnimation.this.next = next;
            mWidth = width;
            mHeight = height;
            // Sets the outer r0 that FillRectWithBitmap passes on as the screen rectangle.
            r0 = new Rect(0, 0, width, height);
            ALog.i(TAG, "Animation.Render constractor this=" + this + " cur=" + mCurPageBitmap + " next=" + mNextPageBitmap + " id[0]=" + mTextureID[0]
                    + " id[1]=" + mTextureID[1]);
        }

        protected void drawAnimationObjects(GL10 gl) {
            // Removing through the iterator drops dead objects during the loop without upsetting
            // the iteration. The base AniObj always returns true, so only subclasses that return
            // false are removed.
            for (Iterator<AniObj> i = aniObjs.iterator(); i.hasNext();) {
                AniObj a = i.next();
                boolean alive = a.draw(gl);
                if (!alive) {
                    i.remove();
                }
            }
        }

        /**
         * The parameters shadow the outer fields, so callers pass the time and count explicitly.
         * move never removes entries, so the size captured at the start stays valid.
         */
        protected void moveAnimationObjects(float mNormalizedTime, int mNormalizedCount) {
            int count = aniObjs.size();
            AniObj a;
            for (int i = 0; i < count; i++) {
                a = aniObjs.get(i);
                a.move(mNormalizedTime, mNormalizedCount); // move current and
                // dest
            }
        }

        protected void fireEvents(float time) {
            // trigger returns true only on the call that fires, so each event runs once and is
            // then removed; events whose time is still ahead stay queued.
            for (Iterator<TimeEvent> i = timeEvents.iterator(); i.hasNext();) {
                TimeEvent e = i.next();
                boolean fired = e.trigger(time);
                ALog.e(TAG, "20141120 time=" + time + " fired=" + fired);
                if (fired) {
                    i.remove();
                    ALog.e(TAG, "20141120 remove event");
                }
            }
        }

        public void draw(GL10 gl) {
        }

        public void loadTexture(GL10 gl) {
            ALog.i(TAG, "loadTexture cur=" + mCurPageBitmap + " next=" + mNextPageBitmap + " this=" + this);
            /* Create a new texture for the page */
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            mTextureID[0] = l.loadBitmap(gl, mCurPageBitmap);
            if (mNextPageBitmap != null)
                mTextureID[1] = l.loadBitmap(gl, mNextPageBitmap);
            ALog.i(TAG, "loadTexture id[0]=" + mTextureID[0] + " id[1]=" + mTextureID[1]);
        }

        /**
         * Returns 0 whatever the loader does.
         */
        public int lockBitmap(GL10 gl, Bitmap bm) {
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            l.lockBitmap(gl, bm);
            return 0;
        }

        public int unlockBitmap(GL10 gl, Bitmap bm) {
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            l.unlockBitmap(gl, bm);
            return 0;
        }

        public int loadBitmap(GL10 gl, Bitmap bm) {
            return loadBitmap(gl, bm, false);
        }

        /**
         * Loads the texture with the given lock flag and then locks the bitmap as well, whatever
         * the flag says.
         */
        public int loadBitmap(GL10 gl, Bitmap bm, boolean lock) {
            ALog.i(TAG, "20150131 loadBitmap bm=" + bm + " lock=" + lock);
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            // just id
            int tid = l.loadBitmap(gl, bm, lock);
            l.lockBitmap(gl, bm);
            return tid;
        }
    }

    // keeps a few bitmaps prefetched from the wrapped producer on background threads
    class BitmapCache implements NextBitmap {
        /**
         * Target number of bitmaps held ready; with threadCount it decides when get starts more
         * fetches.
         */
        int cacheCount = 1;
        NextBitmap next = null;
        /**
         * Fetch tasks started but not yet finished; it is changed only while holding the bm lock.
         */
        int threadCount = 0;
        /**
         * Ready bitmaps, oldest first; the list also serves as the lock for itself and
         * threadCount.
         */
        ArrayList<Bitmap> bm = new ArrayList<Bitmap>();

        public BitmapCache(int cacheCount, NextBitmap next) {
            this.cacheCount = cacheCount;
            this.next = next;
        }

        @Override
        public Bitmap get() {
            Bitmap bitmap = null;

            synchronized (bm) {
                if (bm.size() > 0) {
                    bitmap = bm.remove(0);
                }
                if (bm.size() + threadCount < cacheCount) {
                    cacheBitmap();
                }
            }

            // The direct call happens outside the lock, so the wrapped producer may be called from
            // several threads at once.
            return (bitmap == null) ? this.next.get() : bitmap;
        }

        private void cacheBitmap() {
            synchronized (bm) {
                // The number of new fetches is cacheCount minus the bitmaps already ready; the
                // lock is re-entered when called from get.
                int count = cacheCount - bm.size();
                for (int i = 0; i < count; i++) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Bitmap b = next.get();

                            synchronized (bm) {
                                // Bitmaps are added in completion order. A null result is also
                                // added, and get then falls back to the wrapped producer.
                                bm.add(b);
                                threadCount--;
                            }
                        }
                    };

                    // Each prefetch gets its own single-thread executor, shut down once its task
                    // is done.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(runnable);
                    executor.shutdown();
                    // Counted under the same lock as the task's decrement, so bm.size() +
                    // threadCount reflects both ready and pending bitmaps.
                    threadCount++;
                }
            }
        }
    }

    /**
     * A picture placed at init inside the screen rectangle r0. In this base class move does
     * nothing and draw always returns true, so the object is never removed.
     */
    public class AniObj {
        public RectF init = null;
        public RectF cur = null;
        public Bitmap bm = null;
        public Rect r0 = null;

        public AniObj() {
        }

        public AniObj(Rect scr, RectF r, Bitmap bm) {
            r0 = scr;
            init = r;
            this.bm = bm;
        }

        public boolean draw(GL10 gl) {
            // Missing pieces skip the drawing but the object still reports itself alive.
            if (init == null || bm == null || r0 == null) {
                return true;
            } else {
                FillRectWithBitmap(gl, bm, init);
                return true;
            }
        }

        public void move(float mNormalizedTime, int mNormalizedCount) {
            // do nothing
        }

        public int loadBitmap(GL10 gl, Bitmap bm) {
            HiGLTextureLoader l = HiGLTextureLoader.getInstance();
            // just id
            int tid = l.loadBitmap(gl, bm);
            return tid;
        }
    }

    /**
     * Slides the picture from init to dest within a window of each period, by default from time
     * 0.8 to 1.0.
     */
    public class MoveAniObj extends AniObj {
        public RectF dest = null;
        private int lastCount = -1;
        private float moveStartTime = 0.8f;
        private float moveDuration = 0.2f;

        public MoveAniObj(AniObj o) {
            init = o.init;
            bm = o.bm;
            r0 = o.r0;
        }

        public void moveTime(float start, float duration) {
            moveStartTime = start;
            moveDuration = duration;
        }

        public void moveTo(float x, float y) {
            // Keeps the size and moves the top-left corner: init (10, 20, 110, 70) with
            // moveTo(200, 300) gives (200, 300, 300, 350).
            dest = new RectF(x, y, init.right + x - init.left, init.bottom + y - init.top);
        }

        public void moveTo(RectF dest) {
            // Copies the argument, so later changes to it do not move the destination.
            this.dest = new RectF(dest);
        }

        /**
         * moveTo must be called before the first move, because dest is used on every path but
         * the one before the move window.
         */
        public void move(float mNormalizedTime, int mNormalizedCount) {
            ALog.e(TAG, String.format("20141121a lastCount=%d time=%d,%01f", lastCount, mNormalizedCount, mNormalizedTime));
            // Once the period count changes or the window has passed, the object snaps to dest,
            // and init becomes dest so the next period starts from there.
            if ((lastCount != -1 && mNormalizedCount != lastCount) || mNormalizedTime >= moveStartTime + moveDuration) {
                // no animation
                ALog.e(TAG, String.format("20141121a1 no move"));
                cur = new RectF(dest);
                init = new RectF(dest);
                lastCount = mNormalizedCount;
                return;
            }
            // set to midden pos
            cur = new RectF(init);
            // Before the move window the object stays at init.
            if (mNormalizedTime < moveStartTime) {
                lastCount = mNormalizedCount;
                return;
            }
            float nl = dest.left - init.left;
            // Linear step, rounded to whole pixels: with window 0.8 to 1.0, time 0.9 gives 0.5 of
            // the offset, so left goes from 0 to 50 when dest.left is 100.
            nl = init.left + Math.round((mNormalizedTime - moveStartTime) / moveDuration * nl);
            float nt = dest.top - init.top;
            nt = init.top + Math.round((mNormalizedTime - moveStartTime) / moveDuration * nt);
            float nr = dest.right - init.right;
            nr = init.right + Math.round((mNormalizedTime - moveStartTime) / moveDuration * nr);
            float nb = dest.bottom - init.bottom;
            nb = init.bottom + Math.round((mNormalizedTime - moveStartTime) / moveDuration * nb);
            cur = new RectF(nl, nt, nr, nb);
            lastCount = mNormalizedCount;
            ALog.e(TAG, String.format("20141121a2 move"));
        }

        public boolean draw(GL10 gl) {
            ALog.e(TAG, String.format("20141121b MoveAniObj.draw"));
            // cur is null until the first move, so drawing before any move reports the object dead
            // and it is removed.
            if (cur == null || bm == null || r0 == null) {
                return false;
            } else {
                // draw cur
                FillRectWithBitmap(gl, bm, cur);
                return true;
            }
        }
    }

    public class MoveShadowAniObj extends MoveAniObj {
        /**
         * The field initializer runs after super(o), so r0 already holds o.r0; integer math makes
         * a screen height of 1000 give 888.
         */
        int shadowline = r0.height() * 8 / 9;

        public MoveShadowAniObj(AniObj o) {
            super(o);
        }

        public boolean draw(GL10 gl) {
            ALog.e(TAG, String.format("20141121b MoveAniObj.draw"));
            if (cur == null || bm == null || r0 == null) {
                return false;
            } else {
                // draw cur

                FillRectWithBitmap(gl, bm, cur);

                // The shadow is drawn only when the destination's bottom lies below the middle of
                // the screen, and it is drawn after the main picture.
                if (dest.bottom > r0.height() / 2.0f) {
                    // This moves cur in place to the shadow line; the next move builds a new cur.
                    ShadowFillRectWithBitmap(gl, bm, cur, shadowline);
                }
                return true;
            }
        }
    }

    /**
     * Shrinks the picture during each period toward a corner chosen by direction, and drops it
     * when the period count changes.
     */
    public class ScaleAniObj extends AniObj {
        private int lastCount = -1;
        private Point direction = null;

        public ScaleAniObj(AniObj o, Point direction) {
            init = o.init;
            bm = o.bm;
            r0 = o.r0;
            this.direction = direction;
        }

        public void move(float mNormalizedTime, int mNormalizedCount) {
            // Clearing cur makes draw return false, so drawAnimationObjects removes the object.
            if (lastCount != -1 && mNormalizedCount != lastCount) {
                cur = null;
                return ;
            }

            // right = left + (right - left) * ((1 - mNormalizedTime)/0.2)
            cur = new RectF(init);
            // The scale factor is (1 - time) / 0.2: 1 at time 0.8, 0.5 at 0.9 and 0 at 1.0, and
            // above 1 earlier, so it is larger than init before 0.8. Directions (-1, 0) and (0, 1)
            // keep the left and top edges fixed; every other direction keeps the right and bottom
            // edges fixed.
            if ((direction.x == -1 && direction.y == 0) || (direction.x == 0 && direction.y == 1)) {
                cur.right = cur.left + (cur.right - cur.left) * (float) ((1 - mNormalizedTime) / 0.2);
                cur.bottom = cur.top + (cur.bottom - cur.top) * (float) ((1 - mNormalizedTime) / 0.2);
            } else {
                cur.left = cur.right - (cur.right - cur.left) * (float) ((1 - mNormalizedTime) / 0.2);
                cur.top = cur.bottom - (cur.bottom - cur.top) * (float) ((1 - mNormalizedTime) / 0.2);
            }

            lastCount = mNormalizedCount;
        }

        public boolean draw(GL10 gl) {
            if (cur == null || bm == null || r0 == null) {
                return false;
            } else {
                // draw cur
                FillRectWithBitmap(gl, bm, cur);
                return true;
            }
        }
    }
    /**
     * A one-shot action at a normalized time; subclasses override doEvent to supply the action.
     */
    public class TimeEvent {
        public float time = 0;
        boolean fired = false;
        public TimeEvent() {
        }
        public boolean trigger(float time) {
            ALog.e(TAG, "triggered at " + time);
            if (fired)
                return false; // event have trigger once
            // Fires on the first call whose time has reached this.time: with time 0.5, a call at
            // 0.3 does nothing and a call at 0.52 runs doEvent.
            if (time < this.time) {
                return false;
            } else {
                fired = true;
                ALog.e(TAG, "triggered to do event");
                doEvent();
                return true;
            }
        }
        public void doEvent() {
            ALog.e(TAG, "do event");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}

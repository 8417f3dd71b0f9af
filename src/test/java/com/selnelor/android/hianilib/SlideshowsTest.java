/*
 * Drives HiShadowAnimation, HiWallAnimation and HiJigsawAnimation through GLHost and checks their
 * layouts from the recorded draws and from the animations' own objects. Progress is read from
 * mNormalizedCount, the period number, and mNormalizedTime, the fraction of the current period;
 * runTo draws frames until both reach a target. Pictures feeds the supplier-driven forms; one test
 * uses a supplier that runs dry, and the last tests use the two-bitmap constructors. Each test
 * makes its own GLHost, which resets the recorder and the shared texture loader.
 */
package com.selnelor.android.hianilib;

import static com.selnelor.android.hianilib.GLHost.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selnelor.android.hianilib.stubs.GLThreadStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The multi-picture animations on a 1280x720 surface, 2 s periods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadStandIn.class, GLRecorder.class})
public class SlideshowsTest {
    /** Makes a new landscape picture on each call, from any thread, and keeps what it made. */
    static class Pictures implements HiAnimation.NextBitmap {
        /**
         * A synchronized list, so adds from several threads are not lost; tests also read it to
         * check where a bitmap came from.
         */
        final List<Bitmap> made = Collections.synchronizedList(new ArrayList<Bitmap>());

        @Override
        public Bitmap get() {
            // Widths cycle 320, 360, 400 by the number made so far; each picture is 240 high.
            Bitmap bm = picture(320 + 40 * (made.size() % 3), 240);
            made.add(bm);
            return bm;
        }
    }

    /** Runs frames every 40 ms until the animation's clock reaches period + t. */
    private static void runTo(GLHost host, HiAnimation animation, int period, float t) {
        // Compares the period first, then the time: runTo(host, a, 1, 0.1f) draws through all of
        // period 0 and stops at the first frame where period 1 has reached 0.1.
        while (animation.mNormalizedCount < period
                || (animation.mNormalizedCount == period && animation.mNormalizedTime < t)) {
            host.frameAfter(40);
        }
    }

    private static boolean onScreen(RectF r) {
        // A 0.01 pixel tolerance absorbs float rounding at the screen edges.
        return r.left >= -0.01f && r.top >= -0.01f && r.right <= GLHost.WIDTH + 0.01f && r.bottom <= GLHost.HEIGHT + 0.01f;
    }

    @Test
    public void shadowLayoutsGrowInThenSlideUpWhileTheNextGrows() {
        GLHost host = new GLHost();
        HiShadowAnimation animation = new HiShadowAnimation(new Pictures());
        host.start(animation);
        host.frameAfter(0);
        // Half way through the first period.
        runTo(host, animation, 0, 0.5f);
        int shown = 0;
        int reflections = 0;
        for (GLRecorder.Draw d : GLRecorder.pictures()) {
            // Fully opaque draws are counted as pictures and must lie on screen; any other draw
            // must be a reflection at alpha exactly 0.5.
            if (d.color[3] == 1f) {
                shown++;
                assertTrue(onScreen(d.rect(GLHost.WIDTH, GLHost.HEIGHT)));
            } else {
                reflections++;
                assertEquals(0.5f, d.color[3], 0);
            }
        }
        assertTrue(shown >= 1 && shown <= 4);
        assertTrue(reflections >= 1);

        // By 0.9 at least one picture's top is above the screen, so the layout is sliding up.
        runTo(host, animation, 0, 0.9f);
        boolean slidingUp = false;
        for (GLRecorder.Draw d : GLRecorder.pictures()) {
            slidingUp |= d.rect(GLHost.WIDTH, GLHost.HEIGHT).top < 0;
        }
        assertTrue(slidingUp);
        // Three periods in, only start has fired; these animations do not end on their own.
        runTo(host, animation, 2, 0.9f);
        assertEquals(Arrays.asList("start"), host.events);
    }

    @Test
    public void shadowUpdateMovesEveryObjectUpByTheLargestBottom() {
        GLHost host = new GLHost();
        HiShadowAnimation animation = new HiShadowAnimation(new Pictures());
        host.start(animation);
        host.frameAfter(0);
        runTo(host, animation, 0, 0.5f);
        List<RectF> before = new ArrayList<RectF>();
        float largestBottom = 0;
        // Copies each object's init rectangle at 0.5 and finds the lowest bottom among them.
        for (HiAnimation.AniObj o : animation.aniObjs) {
            before.add(new RectF(o.init));
            largestBottom = Math.max(largestBottom, o.init.bottom);
        }

        runTo(host, animation, 0, 0.85f);
        // The new objects sit at the front of aniObjs, between one and four of them, with the
        // older ones after them in their old order.
        int grown = animation.aniObjs.size() - before.size();
        assertTrue(grown >= 1 && grown <= 4);
        for (int i = 0; i < grown; i++) {
            HiAnimation.MoveAniObj o = (HiAnimation.MoveAniObj) animation.aniObjs.get(i);
            // A new object at 0.85 is wider than at init and narrower than its destination, so it
            // is still growing.
            assertTrue(o.cur.width() > o.init.width() && o.cur.width() < o.dest.width());
        }
        for (int i = 0; i < before.size(); i++) {
            HiAnimation.MoveAniObj o = (HiAnimation.MoveAniObj) animation.aniObjs.get(grown + i);
            assertEquals(before.get(i).left, o.dest.left, 0);
            // Each older object's destination is its init moved up by the largest bottom, with x
            // unchanged.
            assertEquals(before.get(i).top - largestBottom, o.dest.top, 0);
        }

        // the next period drops the objects that slid out
        runTo(host, animation, 1, 0.1f);
        // At 0.1 of the next period only the objects added at 0.85 remain.
        assertEquals(grown, animation.aniObjs.size());
    }

    @Test
    public void shadowLayoutPickNeverRepeats() {
        // urandom is an inner class, so it is made through an animation instance; two small
        // bitmaps are enough to build one.
        HiShadowAnimation animation = new HiShadowAnimation(picture(40, 30), picture(30, 40));
        HiShadowAnimation.urandom random = animation.new urandom(4);
        int last = -1;
        for (int i = 0; i < 200; i++) {
            // Over 200 draws each value lies in 0 to 3 and differs from the one before.
            int value = random.nextInt();
            assertTrue(value >= 0 && value < 4);
            assertNotEquals(last, value);
            last = value;
        }
    }

    @Test
    public void wallScrollsTwoRowsOfPicturesEachWithItsBorder() {
        GLHost host = new GLHost();
        HiWallAnimation animation = new HiWallAnimation(new Pictures());
        Bitmap border = picture(320, 240);
        animation.setBorder(new ArrayList<Bitmap>(Arrays.asList(border)));
        host.start(animation);
        host.frameAfter(0);
        // The loader keeps one name per context and bitmap, so this is the name border draws
        // carry.
        int borderTexture = HiGLTextureLoader.getInstance().loadBitmap(host.gl, border);
        for (int frame = 0; frame < 100; frame++) {
            host.frameAfter(40);
            List<GLRecorder.Draw> draws = GLRecorder.pictures();
            assertFalse(draws.isEmpty());
            // Draws come as a picture followed by its border strips; i advances inside the body,
            // over the picture and then over each strip.
            for (int i = 0; i < draws.size(); ) {
                assertNotEquals(borderTexture, draws.get(i).texture);
                RectF r = draws.get(i++).rect(GLHost.WIDTH, GLHost.HEIGHT);
                // Each picture lies in one of two rows, its top between 35 and 70 or between 395
                // and 430, and is 288 high.
                assertTrue(r.top > 34.9f && r.top < 70.1f || r.top > 394.9f && r.top < 430.1f);
                assertEquals(288, r.height(), 0.01f);
                // the border only in the strips outside the centred inner 70%
                RectF inner = new RectF(r);
                // Insetting by 15% of each side plus one pixel leaves the inner 70% with a pixel's
                // margin for rounding.
                inner.inset(r.width() * 0.15f + 1, r.height() * 0.15f + 1);
                int strips = 0;
                for (; i < draws.size() && draws.get(i).texture == borderTexture; i++, strips++) {
                    RectF strip = draws.get(i).rect(GLHost.WIDTH, GLHost.HEIGHT);
                    assertTrue(strip.left > r.left - 0.01f && strip.right < r.right + 0.01f
                            && strip.top > r.top - 0.01f && strip.bottom < r.bottom + 0.01f);
                    assertFalse(RectF.intersects(strip, inner));
                }
                // One to four strips, as ClipRect gives for a single rectangle.
                assertTrue(strips >= 1 && strips <= 4);
            }
            // those that scrolled out are dropped
            HiWallAnimation.MRender render = (HiWallAnimation.MRender) animation.getRender();
            // The window's left edge in wall pixels: at count 1 and time 0.25 it is 1280 * 1.25 =
            // 1600, and the first kept rectangle must still reach it.
            float windowLeft = GLHost.WIDTH * (animation.mNormalizedCount + animation.mNormalizedTime);
            assertTrue(render.rects.get(0).right >= windowLeft - 1);
            // Every kept rectangle still has its bitmap.
            assertEquals(render.rects.size(), render.bmps.size());
        }
        assertEquals(Arrays.asList("start"), host.events);
    }

    @Test
    public void wallAndJigsawGoOnWhenTheirSupplierHasNoMorePictures() {
        for (int kind = 0; kind < 2; kind++) {
            final AtomicInteger asked = new AtomicInteger();
            HiAnimation.NextBitmap twelvePictures = new HiAnimation.NextBitmap() {
                @Override
                public Bitmap get() {
                    // Fails the test if the supplier is asked 1000 times, so after it returns null
                    // the animations must stop asking within the run.
                    int n = asked.incrementAndGet();
                    assertTrue(n < 1000);
                    // The first twelve calls give a picture, every later one null.
                    return n <= 12 ? picture(320, 240) : null;
                }
            };
            GLHost host = new GLHost();
            if (kind == 0) {
                HiWallAnimation wall = new HiWallAnimation(twelvePictures);
                wall.setBorder(new ArrayList<Bitmap>(Arrays.asList(picture(320, 240))));
                host.start(wall);
                host.frameAfter(0);
                // 4000 ms is two periods.
                host.run(4000);
                HiWallAnimation.MRender render = (HiWallAnimation.MRender) wall.getRender();
                assertEquals(render.rects.size(), render.bmps.size());
            } else {
                // tiles without a picture are dropped, until none is left to swap
                HiJigsawAnimation jigsaw = new HiJigsawAnimation(twelvePictures);
                host.start(jigsaw);
                host.frameAfter(0);
                // 24000 ms is twelve periods, enough for the jigsaw to drop every tile.
                host.run(24000);
                assertTrue(jigsaw.aniObjs.isEmpty());
            }
            // Neither animation ends when its pictures run out.
            assertEquals(Arrays.asList("start"), host.events);
        }
    }

    @Test
    public void moveAniObjMovesOnlyInItsWindowInEachPeriod() {
        HiAnimation animation = new HiAnimation(picture(40, 30), picture(30, 40));
        // An object at 0,0 to 100,100 on a 1280x720 screen; moveTo sets where it should go.
        HiAnimation.MoveAniObj o = animation.new MoveAniObj(
                animation.new AniObj(new Rect(0, 0, 1280, 720), new RectF(0, 0, 100, 100), picture(40, 30)));
        o.moveTo(100, 0);
        // Within period 0 the move has not begun at 0.5 and is half done, 50 of 100, at 0.9.
        o.move(0.5f, 0);
        assertEquals(0, o.cur.left, 0);
        o.move(0.9f, 0);
        assertEquals(50, o.cur.left, 0);
        // the next period finishes the move, then moves again in its window
        o.move(0.1f, 1);
        assertEquals(100, o.cur.left, 0);
        o.moveTo(300, 0);
        // The second move, 100 to 300, likewise has not begun at 0.5 of period 1 and is half done,
        // 200, at 0.9.
        o.move(0.5f, 1);
        assertEquals(100, o.cur.left, 0);
        o.move(0.9f, 1);
        assertEquals(200, o.cur.left, 0);
    }

    @Test
    public void jigsawTilesSlideInAndSwapFromTheSecondPeriod() {
        GLHost host = new GLHost();
        HiJigsawAnimation animation = new HiJigsawAnimation(new Pictures());
        host.start(animation);
        host.frameAfter(0);
        // At t = 0 all eight tiles are drawn, each wholly left of the screen.
        assertEquals(8, GLRecorder.pictures().size());
        for (GLRecorder.Draw d : GLRecorder.pictures()) {
            assertTrue(d.rect(GLHost.WIDTH, GLHost.HEIGHT).right <= 0);
        }
        // By 0.9 of the first period all eight have slid on screen.
        runTo(host, animation, 0, 0.9f);
        assertEquals(8, GLRecorder.pictures().size());
        for (GLRecorder.Draw d : GLRecorder.pictures()) {
            assertTrue(onScreen(d.rect(GLHost.WIDTH, GLHost.HEIGHT)));
        }
        runTo(host, animation, 1, 0.9f);
        // Late in period 1 more than eight pictures are drawn while tiles are swapped; by 0.1 of
        // period 2 there are eight again.
        assertTrue(GLRecorder.pictures().size() > 8);
        runTo(host, animation, 2, 0.1f);
        assertEquals(8, GLRecorder.pictures().size());
        assertEquals(Arrays.asList("start"), host.events);
    }

    @Test
    public void jigsawTilesAreInPlaceAt04AndShowTimeFiresOncePerPeriodFromTheSecond() {
        GLHost host = new GLHost();
        HiJigsawAnimation animation = new HiJigsawAnimation(new Pictures());
        host.start(animation);
        host.frameAfter(0);
        runTo(host, animation, 0, 0.4f);
        // 2x2-cell tiles over columns 0 to 3, single cells in column 4; cells 256x180, gap 2
        for (int k = 0; k < 8; k++) {
            RectF cur = ((HiAnimation.MoveAniObj) animation.aniObjs.get(k)).cur;
            // For example tile 3 is at 2 + 512 = 514, 2 + 360 = 362, and tile 6 at 1026, 2 + 180 *
            // 2 = 362.
            float left = k < 4 ? 2 + 512 * (k % 2) : 2 + 1024;
            float top = k < 4 ? 2 + 360 * (k / 2) : 2 + 180 * (k - 4);
            assertEquals(left, cur.left, 0.01f);
            assertEquals(top, cur.top, 0.01f);
        }

        runTo(host, animation, 0, 0.95f);
        // In the first period no tile is a ScaleAniObj even at 0.95.
        assertEquals(0, scaled(animation).size());
        for (int period = 1; period <= 2; period++) {
            runTo(host, animation, period, 0.85f);
            List<HiAnimation.AniObj> shrinking = scaled(animation);
            // From period 1 one or two tiles shrink by 0.85 and the same objects are still
            // shrinking at 0.95, so no second swap starts within the period.
            assertTrue(shrinking.size() == 1 || shrinking.size() == 2);
            runTo(host, animation, period, 0.95f);
            assertEquals(shrinking, scaled(animation));
        }
    }

    @Test
    public void jigsawNeighbourMovesIntoTheVacatedCellOnANarrowScreen() {
        GLHost host = new GLHost();
        // Set before start, so the jigsaw lays its cells out for 480x320.
        host.renderer.onSurfaceChanged(host.gl, 480, 320);
        HiJigsawAnimation animation = new HiJigsawAnimation(new Pictures());
        host.start(animation);
        host.frameAfter(0);
        runTo(host, animation, 0, 0.5f);
        // the top-left tile goes; the tile right of it takes its cell
        RectF range = new RectF(animation.aniObjs.get(0).init);
        HiAnimation.AniObj neighbour = animation.aniObjs.get(1);
        HiJigsawAnimation.ShowTimeEvent event = animation.new ShowTimeEvent();
        // The neighbour lies in direction (1, 0), to the right of the vacated range.
        assertTrue(event.isInDirection(new ArrayList<RectF>(Arrays.asList(range)), range, new Point(1, 0), neighbour));
        // Moving it by (-1, 0) leads to the first block, the cell the top-left tile left.
        assertSame(animation.blocks.get(0), event.locateDestination(range, new Point(-1, 0), neighbour));
    }

    private static List<HiAnimation.AniObj> scaled(HiAnimation animation) {
        List<HiAnimation.AniObj> found = new ArrayList<HiAnimation.AniObj>();
        for (HiAnimation.AniObj o : animation.aniObjs) {
            // ScaleAniObj objects are the ones the test treats as shrinking.
            if (o instanceof HiAnimation.ScaleAniObj) {
                found.add(o);
            }
        }
        return found;
    }

    @Test
    public void twoBitmapSlideshowsRunOnThoseTwoPictures() {
        Bitmap current = picture(400, 300);
        Bitmap next = picture(300, 400);
        Bitmap border = picture(320, 240);
        // The wall needs its border before it starts, as in the supplier form.
        HiWallAnimation wall = new HiWallAnimation(current, next);
        wall.setBorder(new ArrayList<Bitmap>(Arrays.asList(border)));
        for (HiAnimation animation : new HiAnimation[] {
                new HiShadowAnimation(current, next), new HiJigsawAnimation(current, next), wall}) {
            GLHost host = new GLHost();
            host.start(animation);
            host.frameAfter(0);
            host.run(2500);
            assertFalse(GLRecorder.pictures().isEmpty());
            // Only the two pictures get texture names, plus the border for the wall: 3 names,
            // otherwise 2.
            assertEquals(animation == wall ? 3 : 2, host.gpu.names.size());
            HiGLTextureLoader loader = HiGLTextureLoader.getInstance();
            // These pairs are already cached, so loadBitmap returns their names, and names is the
            // set each textured draw must use.
            HashSet<Integer> names = new HashSet<Integer>(Arrays.asList(
                    loader.loadBitmap(host.gl, current), loader.loadBitmap(host.gl, next), loader.loadBitmap(host.gl, border)));
            for (GLRecorder.Draw d : GLRecorder.pictures()) {
                assertTrue(names.contains(d.texture));
            }
        }
    }

    @Test
    public void bitmapCacheHandsOutWhatTheProducerMade() {
        Pictures pictures = new Pictures();
        HiAnimation animation = new HiShadowAnimation(pictures);
        HashSet<Bitmap> handedOut = new HashSet<Bitmap>();
        for (int i = 0; i < 10; i++) {
            // Each of ten calls hands out a bitmap that Pictures made, and no bitmap twice.
            Bitmap bm = animation.next.get();
            assertTrue(pictures.made.contains(bm));
            assertTrue(handedOut.add(bm));
        }
    }
}

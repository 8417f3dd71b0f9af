/*
 * Checks the geometry helpers of HiAnimationUtility and HiImageView against hand-worked numbers.
 * It covers fitting and centring a bitmap in a view, the GL quad and texture coordinates of the
 * overlap of a picture and a drawn area, null results and no draw when nothing overlaps, the
 * ResourceManager's reuse of cleared elements, and ClipRect's strips. Where a helper has a form
 * that takes a shared HiAnimationUtility buffer, both forms are checked against the same expected
 * values.
 */
package com.selnelor.android.hianilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    private static float[] values(RectF r) {
        return new float[] {r.left, r.top, r.right, r.bottom};
    }

    /**
     * Maps the bitmap's full rectangle through the matrix to get where it lands in the view.
     */
    private static float[] mapped(Matrix m, int width, int height) {
        RectF r = new RectF(0, 0, width, height);
        m.mapRect(r);
        return values(r);
    }

    /**
     * Reading from a duplicate starts at the buffer's own position and leaves that position where
     * it was.
     */
    private static float[] floats(FloatBuffer buffer, int count) {
        float[] values = new float[count];
        buffer.duplicate().get(values);
        return values;
    }

    @Test
    public void utilityFitsAndCentresUpAndDown() {
        // 800x600 in 400x400 scales by 0.5 to 400x300 and is centred with (400 - 300) / 2 = 50
        // above; 200x100 scales up by 2 to 400x200 with 100 above.
        int[][] bitmaps = {{800, 600}, {600, 800}, {200, 100}, {100, 200}};
        float[][] expected = {{0, 50, 400, 350}, {50, 0, 350, 400}, {0, 100, 400, 300}, {100, 0, 300, 400}};
        for (int i = 0; i < bitmaps.length; i++) {
            int w = bitmaps[i][0];
            int h = bitmaps[i][1];
            assertArrayEquals(expected[i], values(HiAnimationUtility.calcBitmapRect(w, h, 400, 400)), 1e-3f);
            assertArrayEquals(expected[i], mapped(HiAnimationUtility.calcBitmapMatrix(w, h, 400, 400), w, h), 1e-3f);
        }
    }

    @Test
    public void viewMatrixOnlyScalesDown() {
        // 2000x1000 in 1000x1000 scales by 0.5 to 1000x500, with (1000 - 500) / 2 = 250 above.
        assertArrayEquals(new float[] {0, 250, 1000, 750},
                mapped(HiImageView.calcBitmapMatrix(2000, 1000, 1000, 1000), 2000, 1000), 1e-3f);
        assertArrayEquals(new float[] {250, 0, 750, 1000},
                mapped(HiImageView.calcBitmapMatrix(1000, 2000, 1000, 1000), 1000, 2000), 1e-3f);
        // unscaled, centred with integer offsets: (400 - 299) / 2 = 50
        assertArrayEquals(new float[] {50, 175, 349, 225},
                mapped(HiImageView.calcBitmapMatrix(299, 50, 400, 400), 299, 50), 1e-3f);
    }

    @Test
    public void backAndCoordGiveTheQuadsOfTheOverlapOrNull() {
        Rect scr = new Rect(0, 0, 1920, 1080);
        RectF bm = new RectF(0, 0, 960, 540);
        RectF part = new RectF(480, 270, 1920, 1080);
        // The overlap of bm and part is 480,270 to 960,540; on the 1920x1080 screen that is x -0.5
        // to 0 and y 0 to 0.5 in GL units, four corners of three floats each.
        float[] back = {-0.5f, 0, 0, 0, 0, 0, 0, 0.5f, 0, -0.5f, 0.5f, 0};
        assertArrayEquals(back, floats(HiAnimationUtility.calcBack(scr, bm, part), 12), 1e-6f);
        assertArrayEquals(back, floats(HiAnimationUtility.calcBack(scr, bm, part, HiAnimationUtility.back), 12), 1e-6f);

        RectF picture = new RectF(0, 0, 200, 100);
        RectF drawn = new RectF(50, 20, 150, 100);
        // drawn covers 50 to 150 of the picture's width 200, s from 0.25 to 0.75, and 20 to 100 of
        // its height 100, t from 0.2 to 1.
        float[] coord = {0.25f, 1, 0.75f, 1, 0.75f, 0.2f, 0.25f, 0.2f};
        assertArrayEquals(coord, floats(HiAnimationUtility.calcCoord(scr, picture, drawn), 8), 1e-6f);
        assertArrayEquals(coord, floats(HiAnimationUtility.calcCoord(scr, picture, drawn, HiAnimationUtility.coord), 8), 1e-6f);

        // apart starts at 1000,600, past bm's corner at 960,540, so there is no overlap and each
        // helper returns null.
        RectF apart = new RectF(1000, 600, 1100, 700);
        assertNull(HiAnimationUtility.calcBack(scr, bm, apart));
        assertNull(HiAnimationUtility.calcBack(scr, bm, apart, HiAnimationUtility.back));
        assertNull(HiAnimationUtility.calcCoord(scr, bm, apart));
        assertNull(HiAnimationUtility.calcCoord(scr, bm, apart, HiAnimationUtility.coord));
    }

    @Test
    @Config(shadows = GLRecorder.class)
    public void drawBitmapExDrawsNothingWithoutOverlap() {
        GLRecorder.reset();
        Rect scr = new Rect(0, 0, 1920, 1080);
        RectF bm = new RectF(0, 0, 960, 540);
        RectF apart = new RectF(1000, 600, 1100, 700);
        // Only this first call overlaps; the two calls with apart draw nothing with either
        // signature, so exactly one draw is recorded.
        HiAnimationUtility.drawBitmapEX(null, scr, bm, new RectF(480, 270, 1920, 1080), 1);
        HiAnimationUtility.drawBitmapEX(null, scr, bm, apart, 1);
        HiAnimationUtility.drawBitmapEX(null, scr, bm, apart, 1, true);
        assertEquals(1, GLRecorder.draws.size());
    }

    @Test
    public void resourceManagerMakesElementsAndReusesRemovedOnes() {
        // RectF::new makes an element when no cleared one is left to reuse.
        HiAnimationUtility.ResourceManager<RectF> manager = new HiAnimationUtility.ResourceManager<RectF>(RectF::new);
        RectF first = manager.newR();
        manager.clear();
        assertEquals(0, manager.size());
        // clear drops the size to 0 but keeps the element, so the next newR hands back the same
        // RectF; the second newR has nothing left to reuse and makes a new one.
        assertSame(first, manager.newR());
        assertNotSame(first, manager.newR());
        assertEquals(2, manager.size());
    }

    @Test
    public void clipRectGivesTheStripsOutsideTheOther() {
        Rect r = new Rect(0, 0, 100, 100);
        // Strips come top, left, right, bottom: full width above 30, 0 to 20 and 60 to 100 between
        // 30 and 70, and full width below 70.
        assertEquals(Arrays.asList(new Rect(0, 0, 100, 30), new Rect(0, 30, 20, 70), new Rect(60, 30, 100, 70),
                new Rect(0, 70, 100, 100)), HiAnimationUtility.ClipRect(r, new RectF(20, 30, 60, 70)));
        // empty strips are dropped
        assertEquals(Arrays.asList(new Rect(50, 0, 100, 100)), HiAnimationUtility.ClipRect(r, new RectF(-10, -10, 50, 120)));
        // A rectangle wholly outside r leaves r as the only strip.
        assertEquals(Arrays.asList(r), HiAnimationUtility.ClipRect(r, new RectF(200, 0, 300, 100)));
        // a region is clipped rectangle by rectangle
        ArrayList<Rect> region = new ArrayList<Rect>(Arrays.asList(r, new Rect(100, 0, 200, 100)));
        // Each region rectangle is clipped on its own: 50 to 150 removes 50 to 100 from the first
        // and 100 to 150 from the second.
        assertEquals(Arrays.asList(new Rect(0, 0, 50, 100), new Rect(150, 0, 200, 100)),
                HiAnimationUtility.ClipRect(region, new RectF(50, -10, 150, 120)));
    }
}

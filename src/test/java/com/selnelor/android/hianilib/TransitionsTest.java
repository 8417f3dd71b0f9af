/*
 * Tests check what each two-picture transition draws on a recorded 1280x720 surface at a chosen
 * point of its run. frameAt starts the animation on a new GLHost, renders a frame at 0 and, for t
 * above zero, a second frame later, then returns the recorded picture draws. The tests check each
 * draw's texture, alpha (color[3]), translation, rectangle or mesh depth. withTexture picks one
 * picture's draws, and assertRect compares a draw's surface rectangle to within 0.01 px.
 */
package com.selnelor.android.hianilib;

import static com.selnelor.android.hianilib.GLHost.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.selnelor.android.hianilib.stubs.GLThreadStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The two-picture transitions on a 1280x720 surface. Texture 1 is the current picture, 2 the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadStandIn.class, GLRecorder.class})
public class TransitionsTest {
    // A 400x300 picture fits the surface at scale min(1280/400, 720/300) = 2.4, so it becomes
    // 960x720 and is centred at x = 160..1120.
    private final Bitmap current = picture(400, 300);
    private final Bitmap next = picture(300, 400);
    // where the two pictures sit when fitted and centred on the surface
    private static final RectF CURRENT_RECT = new RectF(160, 0, 1120, 720);
    // The 300x400 picture fits at scale min(1280/300, 720/400) = 1.8, so it becomes 540x720, with
    // left (1280 - 540) / 2 = 370.
    private static final RectF NEXT_RECT = new RectF(370, 0, 910, 720);

    /** Starts the animation and draws its frame at time t. */
    private static List<GLRecorder.Draw> frameAt(HiAnimation animation, float t) {
        GLHost host = new GLHost();
        host.start(animation);
        host.frameAfter(0);
        if (t > 0) {
            // t is turned into milliseconds as t * 2000, so t = 0.25 draws the second frame 500 ms
            // after the first. For t = 0, only the first frame is drawn.
            host.frameAfter((long) (t * 2000));
        }
        return GLRecorder.pictures();
    }

    private static List<GLRecorder.Draw> withTexture(List<GLRecorder.Draw> draws, int texture) {
        List<GLRecorder.Draw> found = new ArrayList<GLRecorder.Draw>();
        for (GLRecorder.Draw d : draws) {
            // Texture names come from glGenTextures in order, so 1 is the current picture and 2
            // the next.
            if (d.texture == texture) {
                found.add(d);
            }
        }
        return found;
    }

    private static void assertRect(RectF expected, GLRecorder.Draw draw) {
        // The draw's rectangle is mapped into surface pixels using the host's width and height.
        RectF r = draw.rect(GLHost.WIDTH, GLHost.HEIGHT);
        assertArrayEquals(new float[] {expected.left, expected.top, expected.right, expected.bottom},
                new float[] {r.left, r.top, r.right, r.bottom}, 0.01f);
    }

    @Test
    public void plainCutShowsTheNextPictureByItsOwnRectangle() {
        List<GLRecorder.Draw> draws = frameAt(new HiAnimation(current, next), 0.5f);
        // A plain cut draws only one picture, the next one, even halfway through.
        assertEquals(1, draws.size());
        assertEquals(2, draws.get(0).texture);
        assertRect(NEXT_RECT, draws.get(0));
    }

    @Test
    public void transCrossFades() {
        List<GLRecorder.Draw> draws = frameAt(new HiTransAnimation(current, next), 0.25f);
        assertEquals(2, draws.size());
        assertEquals(1, draws.get(0).texture);
        // The current picture is drawn first with alpha 1 - t = 0.75, and the next goes over it
        // with alpha t = 0.25.
        assertEquals(0.75f, draws.get(0).color[3], 1e-6);
        assertRect(CURRENT_RECT, draws.get(0));
        assertEquals(2, draws.get(1).texture);
        assertEquals(0.25f, draws.get(1).color[3], 1e-6);
        assertRect(NEXT_RECT, draws.get(1));
    }

    @Test
    public void inFadesTheNextInAndSlidesTheCurrentOutItsWay() {
        // Each row is the current picture's expected translation at t = 0.25 for the direction at
        // the same index: LEFT gives +0.5 in x, TOP +0.5 in y, and so on.
        float[][] moves = {{0.5f, 0}, {0, 0.5f}, {-0.5f, 0}, {0, -0.5f}};
        int[] directions = {HiInAnimation.LEFT, HiInAnimation.TOP, HiInAnimation.RIGHT, HiInAnimation.BOTTOM};
        for (int i = 0; i < directions.length; i++) {
            HiInAnimation animation = new HiInAnimation(current, next);
            animation.setDirection(directions[i]);
            List<GLRecorder.Draw> draws = frameAt(animation, 0.25f);
            assertEquals(2, draws.size());
            assertEquals(2, draws.get(0).texture);
            // 0.0625 equals 0.25 × 0.25, the next picture's alpha at t = 0.25.
            assertEquals(0.0625f, draws.get(0).color[3], 1e-6);
            assertArrayEquals(new float[] {0, 0, 0}, draws.get(0).translate, 0);
            assertEquals(1, draws.get(1).texture);
            assertEquals(1f, draws.get(1).color[3], 0);
            assertArrayEquals(new float[] {moves[i][0], moves[i][1], 0}, draws.get(1).translate, 1e-6f);
        }
    }

    @Test
    public void centerGrowsTheNextOutOrShrinksTheCurrentIn() {
        HiCenterAnimation out = new HiCenterAnimation(current, next);
        out.setDirection(HiCenterAnimation.OUT);
        List<GLRecorder.Draw> draws = frameAt(out, 0.5f);
        assertEquals(2, draws.size());
        assertEquals(1, draws.get(0).texture);
        assertRect(CURRENT_RECT, draws.get(0));
        assertEquals(2, draws.get(1).texture);
        // At t = 0.5 the next picture is 360 tall, half of 720, centred at 180..540, while its
        // left and right stay at 370 and 910.
        assertRect(new RectF(370, 180, 910, 540), draws.get(1));

        HiCenterAnimation in = new HiCenterAnimation(current, next);
        in.setDirection(HiCenterAnimation.IN);
        draws = frameAt(in, 0.25f);
        assertEquals(2, draws.size());
        assertEquals(2, draws.get(0).texture);
        assertRect(NEXT_RECT, draws.get(0));
        assertEquals(1, draws.get(1).texture);
        // At t = 0.25 the current picture is 540 tall (720 × 0.75), centred at 90..630, while its
        // width stays 160..1120.
        assertRect(new RectF(160, 90, 1120, 630), draws.get(1));
    }

    @Test
    public void shutterTurnsEachStripByTTimesItsWidth() {
        // 640x360 fills the 1280x720 surface exactly at scale 2, so the strip edges fall on whole
        // surface pixels.
        Bitmap wide = picture(640, 360);
        Bitmap wideNext = picture(640, 360);
        HiShutterAnimation vertical = new HiShutterAnimation(wide, wideNext);
        vertical.setDirection(HiShutterAnimation.VERTICAL);
        List<GLRecorder.Draw> strips = withTexture(frameAt(vertical, 0.5f), 2);
        // Strips repeat every 100 px, and 1280 / 100 = 12.8 gives 13 strips. At t = 0.5 each strip
        // is 50 px wide.
        assertEquals(13, strips.size());
        for (int i = 0; i < strips.size(); i++) {
            assertRect(new RectF(100 * i, 0, 100 * i + 50, 720), strips.get(i));
        }
        // The current picture is also drawn as 13 strips in the same frame.
        assertEquals(13, withTexture(GLRecorder.pictures(), 1).size());

        HiShutterAnimation horizontal = new HiShutterAnimation(wide, wideNext);
        horizontal.setDirection(HiShutterAnimation.HORIZONTAL);
        strips = withTexture(frameAt(horizontal, 0.5f), 2);
        assertEquals(8, strips.size());
        for (int i = 0; i < strips.size(); i++) {
            // 720 / 100 = 7.2 gives 8 strips. The last one, 700..750, is clipped to the surface
            // edge at 720.
            assertRect(new RectF(0, 100 * i, 1280, Math.min(100 * i + 50, 720)), strips.get(i));
        }
    }

    @Test
    public void rotateRevealsTheNextInStripsSpirallingFromTheTopLeft() {
        // At t = 0.1 the next picture shows as three 40 px bands, going clockwise: along the top,
        // down the right side, then partway back along the bottom.
        List<GLRecorder.Draw> draws = frameAt(new HiRotateAnimation(picture(640, 360), picture(640, 360)), 0.1f);
        assertEquals(1, draws.get(0).texture);
        List<GLRecorder.Draw> strips = withTexture(draws, 2);
        assertEquals(3, strips.size());
        assertRect(new RectF(0, 0, 1280, 40), strips.get(0));
        assertRect(new RectF(1240, 40, 1280, 720), strips.get(1));
        assertRect(new RectF(800, 680, 1240, 720), strips.get(2));

        // on a portrait surface too, the last frame shows the next page whole
        GLHost host = new GLHost();
        // The surface is set to portrait 720x1280 on the renderer before the animation starts.
        host.renderer.onSurfaceChanged(host.gl, 720, 1280);
        host.start(new HiRotateAnimation(picture(360, 640), picture(360, 640)));
        host.frameAfter(0);
        // The frame at 2000 ms is the end of the run, t = 1.
        host.frameAfter(2000);
        strips = withTexture(GLRecorder.pictures(), 2);
        // Points are sampled at the centre of each 10 px cell, and every one must fall inside some
        // strip of the next picture.
        for (int y = 5; y < 1280; y += 10) {
            for (int x = 5; x < 720; x += 10) {
                boolean covered = false;
                for (GLRecorder.Draw d : strips) {
                    covered |= d.rect(720, 1280).contains(x, y);
                }
                assertTrue(x + "," + y, covered);
            }
        }
    }

    /** The page mesh drawn through GL10 lies flat at t = 0 and bends away from the screen later. */
    private void assertPageBendsWhileNextFadesIn(HiAnimation first, HiAnimation later) {
        // first and later are separate instances because each frameAt call starts its animation on
        // a new host.
        for (GLRecorder.Draw d : frameAt(first, 0)) {
            if (d.viaGL10) {
                // Indices 2, 5, 8 and 11 hold the z of the mesh's four corners (x, y, z each), and
                // they must sum to zero on a flat page.
                assertEquals(0f, d.vertices[2] + d.vertices[5] + d.vertices[8] + d.vertices[11], 0);
            }
        }
        // Starting at zero means the test passes only if some corner's z goes below the screen
        // plane.
        float lowest = 0;
        for (GLRecorder.Draw d : frameAt(later, 0.5f)) {
            if (d.viaGL10) {
                for (int i = 2; i < 12; i += 3) {
                    lowest = Math.min(lowest, d.vertices[i]);
                }
            } else {
                assertEquals(2, d.texture);
                // At t = 0.5 the fading picture's alpha is 0.25, equal to 0.5 × 0.5.
                assertEquals(0.25f, d.color[3], 1e-6);
            }
        }
        assertTrue(lowest < 0);
    }

    @Test
    public void reelRollsTheCurrentPageUpWhileTheNextFadesIn() {
        assertPageBendsWhileNextFadesIn(new HiReelAnimation(current, next), new HiReelAnimation(current, next));
    }

    @Test
    public void turnPageCurlsTheCurrentPageWhileTheNextFadesIn() {
        assertPageBendsWhileNextFadesIn(new HiTurnPageAnimation(current, next), new HiTurnPageAnimation(current, next));
        // after the far corner has lifted, the curved band still has every step
        int quads = 0;
        // Late in the curl, each GL10 draw counts as one quad of the page mesh, and there must be
        // at least 200 of them.
        for (GLRecorder.Draw d : frameAt(new HiTurnPageAnimation(current, next), 0.9f)) {
            quads += d.viaGL10 ? 1 : 0;
        }
        assertTrue(quads >= 200);
    }
}

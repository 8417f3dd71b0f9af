/*
 * Checks how HiImageView, its renderer and HiAnimation work together on a recorded GL context. The
 * view tests start an animation through GLHost, draw frames by hand and read the listener events
 * and the recorded draws. The timing tests skip the view and call initialize, setStartTime and
 * getTransformation directly, then read mNormalizedTime and, for a multi-picture animation,
 * mNormalizedCount.
 */
package com.selnelor.android.hianilib;

import static com.selnelor.android.hianilib.GLHost.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES10;

import com.selnelor.android.hianilib.stubs.GLThreadStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadStandIn.class, GLRecorder.class})
public class HiRendererTest {
    private final Bitmap current = picture(400, 300);
    private final Bitmap next = picture(300, 400);

    @Test
    public void viewRunsAnAnimationThroughItsRenderer() {
        GLHost host = new GLHost();
        host.view.setImageBitmap(current);
        HiTransAnimation animation = new HiTransAnimation(current, next);
        host.start(animation);

        // The event reads "start", not "start before drawing", so this frame drew something before
        // onAnimationStart ran; the animation also received the 1280x720 surface size.
        host.frameAfter(0);
        assertEquals(Arrays.asList("start"), host.events);
        assertEquals(GLHost.WIDTH, animation.mWidth);
        assertEquals(GLHost.HEIGHT, animation.mHeight);
        // At 1960 ms the 2000 ms animation has not ended, and both pictures are drawn in the last
        // frame.
        host.run(1960);
        assertEquals(Arrays.asList("start"), host.events);
        assertEquals(2, GLRecorder.pictures().size());

        // The frame at 2000 ms ends it and fires onAnimationEnd once.
        host.frameAfter(40);
        assertEquals(Arrays.asList("start", "end"), host.events);
        List<GLRecorder.Draw> last = GLRecorder.pictures();
        // Later frames redraw the final state with the same textures, colours and vertices, and
        // end is not fired again.
        host.frameAfter(40);
        host.frameAfter(1000);
        assertEquals(Arrays.asList("start", "end"), host.events);
        List<GLRecorder.Draw> after = GLRecorder.pictures();
        assertEquals(last.size(), after.size());
        for (int i = 0; i < last.size(); i++) {
            assertEquals(last.get(i).texture, after.get(i).texture);
            assertArrayEquals(last.get(i).color, after.get(i).color, 0);
            assertArrayEquals(last.get(i).vertices, after.get(i).vertices, 0);
        }
    }

    @Test
    public void viewWithoutAnAnimationShowsItsPicture() {
        GLHost host = new GLHost();
        host.view.setImageBitmap(current);
        // Without an animation the 400x300 picture is fitted to 1280x720: scale 2.4 gives 960x720,
        // centred at left (1280 - 960) / 2 = 160.
        host.frameAfter(0);
        assertEquals(1, GLRecorder.pictures().size());
        GLRecorder.Draw d = GLRecorder.pictures().get(0);
        assertEquals(HiGLTextureLoader.getInstance().loadBitmap(host.gl, current), d.texture);
        assertEquals(new RectF(160, 0, 1120, 720), d.rect(GLHost.WIDTH, GLHost.HEIGHT));

        // and again once the animation is set to null
        host.start(new HiTransAnimation(current, next));
        host.frameAfter(0);
        // Clearing the animation mid-run returns to the plain fitted picture on the next frame.
        host.view.setAnimation(null);
        host.frameAfter(40);
        assertEquals(1, GLRecorder.pictures().size());
        d = GLRecorder.pictures().get(0);
        assertEquals(HiGLTextureLoader.getInstance().loadBitmap(host.gl, current), d.texture);
        assertEquals(new RectF(160, 0, 1120, 720), d.rect(GLHost.WIDTH, GLHost.HEIGHT));
    }

    @Test
    public void secondAnimationOnTheSameViewStartsAfresh() {
        GLHost host = new GLHost();
        host.start(new HiTransAnimation(current, next));
        host.frameAfter(0);
        host.run(2200);
        host.start(new HiTransAnimation(next, current));
        host.frameAfter(40);
        assertEquals(Arrays.asList("start", "end", "start"), host.events);
        // its own clock: the first frame is at t = 0, current opaque and next invisible
        assertEquals(1f, GLRecorder.pictures().get(0).color[3], 0);
        assertEquals(0f, GLRecorder.pictures().get(1).color[3], 0);
        host.run(2200);
        assertEquals(Arrays.asList("start", "end", "start", "end"), host.events);
    }

    @Test
    public void firstFrameOnANewSurfaceDrawsWithTheArraysEnabled() {
        // A new GLHost starts from a reset recorder with nothing enabled, so the renderer must
        // enable the vertex and texture-coordinate arrays and texturing before the first draw.
        GLHost host = new GLHost();
        host.start(new HiReelAnimation(current, next));
        host.frameAfter(0);
        assertFalse(GLRecorder.draws.isEmpty());
        for (GLRecorder.Draw d : GLRecorder.draws) {
            assertTrue(d.enabled.containsAll(Arrays.asList(GLES10.GL_VERTEX_ARRAY,
                    GLES10.GL_TEXTURE_COORD_ARRAY, GLES10.GL_TEXTURE_2D)));
        }
    }

    @Test
    public void singlePictureTimingEndsAtOneAndClampsThere() {
        HiAnimation animation = new HiAnimation(current, next);
        // Sizes the animation for a 1280x720 view and starts its clock at 1000 ms.
        animation.initialize(1280, 720, 1280, 720);
        animation.setStartTime(1000);
        // (1500 - 1000) / 2000 = 0.25; getTransformation returns true while frames are still due.
        assertTrue(animation.getTransformation(1500, null, 1f));
        assertEquals(0.25f, animation.mNormalizedTime, 0);
        assertFalse(animation.hasEnded());

        // At 3000 ms the time would pass 1, so it is held at 1, the animation has ended and
        // getRender returns null.
        assertFalse(animation.getTransformation(3000, null, 1f));
        assertEquals(1f, animation.mNormalizedTime, 0);
        assertTrue(animation.hasEnded());
        assertNull(animation.getRender());
        // Later calls keep the time at 1.
        assertFalse(animation.getTransformation(9000, null, 1f));
        assertEquals(1f, animation.mNormalizedTime, 0);
    }

    @Test
    public void multiPictureTimingSplitsPeriodsIntoCountAndTime() {
        HiShadowAnimation animation = new HiShadowAnimation(current, next);
        animation.initialize(1280, 720, 1280, 720);
        animation.setStartTime(0);
        // 4700 ms is 2.35 periods of 2000 ms: count 2 and time 0.35.
        assertTrue(animation.getTransformation(4700, null, 1f));
        assertEquals(2, animation.mNormalizedCount);
        assertEquals(0.35f, animation.mNormalizedTime, 1e-4);
    }
}

/*
 * Checks HiGLTextureLoader's cache of texture names keyed by GL context and bitmap: one name per
 * pair, a rebind on a hit, eviction of the oldest unlocked entry once one context passes twelve,
 * and locking. setUp resets both GLRecorder and the loader because the loader is one shared
 * instance, and it makes fourteen separate 8x8 bitmaps, which differ as keys by identity alone.
 */
package com.selnelor.android.hianilib;

import static com.selnelor.android.hianilib.GLHost.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selnelor.android.hianilib.stubs.GpuStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLRecorder.class)
public class HiGLTextureLoaderTest {
    private final HiGLTextureLoader loader = HiGLTextureLoader.getInstance();
    private final GpuStandIn gpu = new GpuStandIn();
    private GL10 gl;
    private final Bitmap[] bitmaps = new Bitmap[14];

    @Before
    public void setUp() {
        GLRecorder.reset();
        loader.reset();
        gl = GLRecorder.gl(gpu);
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = picture(8, 8);
        }
    }

    /** Loads bitmaps from..to-1, the one at from locked if lockFirst. */
    private void load(int from, int to, boolean lockFirst) {
        for (int i = from; i < to; i++) {
            loader.loadBitmap(gl, bitmaps[i], lockFirst && i == from);
        }
    }

    @Test
    public void oneTexturePerGLAndBitmapBoundAgainOnAHit() {
        assertEquals(1, loader.loadBitmap(gl, bitmaps[0]));
        assertEquals(2, loader.loadBitmap(gl, bitmaps[1]));
        // A hit returns the stored name and binds it again, so the bound texture goes back to 1
        // and the GPU hands out no new name.
        assertEquals(1, loader.loadBitmap(gl, bitmaps[0]));
        assertEquals(1, GLRecorder.texture);
        assertEquals(Arrays.asList(1, 2), gpu.names);

        GpuStandIn otherGpu = new GpuStandIn();
        // The second context numbers its own names from 1; the key includes the GL, so this is a
        // separate entry.
        assertEquals(1, loader.loadBitmap(GLRecorder.gl(otherGpu), bitmaps[0]));
        assertEquals(Arrays.asList(1), otherGpu.names);
        // the other GL's texture of the same name leaves this GL's entry alone
        assertEquals(1, loader.loadBitmap(gl, bitmaps[0]));
        assertEquals(Arrays.asList(1, 2), gpu.names);

        loader.reset();
        // reset empties the cache but the GPU keeps counting, so bitmaps[0] now gets name 3.
        assertEquals(3, loader.loadBitmap(gl, bitmaps[0]));
    }

    @Test
    public void pastTwelveOnOneGLTheOldestUnlockedIsDeleted() {
        load(0, 12, false);
        assertTrue(GLRecorder.deleted.isEmpty());
        // The thirteenth load evicts the oldest entry, name 1, and the size stays at 12;
        // bitmaps[0] then comes back as name 14, after names 1 to 13.
        load(12, 13, false);
        assertEquals(Arrays.asList(1), GLRecorder.deleted);
        assertEquals(12, loader.size());
        // the deleted one comes back under a new name
        assertEquals(14, loader.loadBitmap(gl, bitmaps[0]));
    }

    @Test
    public void lockedEntriesStayUntilUnlocked() {
        load(0, 13, true);
        // bitmaps[0] holds name 1 but is locked, so the oldest unlocked entry, name 2, is evicted
        // instead.
        assertEquals(Arrays.asList(2), GLRecorder.deleted);
        assertEquals(1, loader.loadBitmap(gl, bitmaps[0]));

        loader.unlockBitmap(gl, bitmaps[0]);
        load(13, 14, false);
        // Once unlocked, name 1 is the oldest again and goes when the fourteenth bitmap is loaded.
        assertEquals(Arrays.asList(2, 1), GLRecorder.deleted);
    }

    @Test
    public void lockBitmapLocksAnEntryThatIsThere() {
        loader.lockBitmap(gl, bitmaps[1]);
        // Locking a pair that was never loaded adds no entry.
        assertEquals(0, loader.size());
        load(0, 1, false);
        loader.lockBitmap(gl, bitmaps[0]);
        load(1, 13, false);
        assertEquals(Arrays.asList(2), GLRecorder.deleted);
        assertEquals(1, loader.loadBitmap(gl, bitmaps[0]));
    }
}

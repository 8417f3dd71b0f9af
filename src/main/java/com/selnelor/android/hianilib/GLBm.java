/*
 * A cache key pairing a GL context with a bitmap; equals and hashCode both use identity, so
 * bitmaps with the same pixels or different contexts give separate keys.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/**
 * HiGLTextureLoader's key: a GL context and a bitmap, both compared by identity.
 */
public class GLBm {
    public GL10 gl;
    public Bitmap bm;

    public GLBm(GL10 gl, Bitmap bm) {
        this.gl = gl;
        this.bm = bm;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GLBm)) {
            return false;
        }
        GLBm other = (GLBm) o;
        return gl == other.gl && bm == other.bm;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(gl) + System.identityHashCode(bm);
    }
}

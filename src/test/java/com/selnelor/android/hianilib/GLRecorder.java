/*
 * Records what the library draws, so tests can check its GL output without a GPU. Shadow
 * implementations of the static GLES10 methods keep, in static fields, the enabled capabilities
 * and client arrays, the colour, the running translation, the bound texture and the vertex
 * pointer; each glDrawArrays snapshots all of it into a Draw. gl(gpu) builds a GL10 proxy that
 * updates the same texture and vertex fields and records draws and deleted names before passing
 * each call on to GpuStandIn. reset() must run before a test reads anything, because the fields
 * are static and color and translate stay null until it does.
 */
package com.selnelor.android.hianilib;

import android.graphics.RectF;
import android.opengl.GLES10;

import com.selnelor.android.hianilib.stubs.GpuStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Test helper: a Robolectric shadow of GLES10 that keeps the GL state the draws set (enabled
 * states, colour, bound texture, arrays, translation) and records a Draw at each glDrawArrays.
 * gl(gpu) wraps the GPU stand-in so that the calls made through GL10 are recorded as well.
 * reset() gives the state of a new GL ES 1.0 context: nothing enabled.
 */
@Implements(GLES10.class)
public class GLRecorder {
    /**
     * A snapshot: the field initialisers copy the static state when the Draw is made, so later GL
     * calls do not change a recorded Draw.
     */
    public static class Draw {
        public final int texture = GLRecorder.texture;
        public final float[] color = GLRecorder.color.clone();
        public final float[] translate = GLRecorder.translate.clone();
        public final Set<Integer> enabled = new HashSet<Integer>(GLRecorder.enabled);
        /**
         * vertices holds the whole buffer from position 0 to its limit, whatever position the
         * library left it at.
         */
        public final float[] vertices = copy(vertexPointer);
        public final boolean viaGL10;

        Draw(boolean viaGL10) {
            this.viaGL10 = viaGL10;
        }

        /** A picture: not a plain fill, drawn with a colour array or with texturing off. */
        public boolean textured() {
            return enabled.contains(GLES10.GL_TEXTURE_2D) && !enabled.contains(GLES10.GL_COLOR_ARRAY);
        }

        /** The quad that calcBack made, back in the pixels of a width x height screen. */
        public RectF rect(int width, int height) {
            // With three floats per corner, [0] and [1] are the first corner's x and y, [3] the
            // second corner's x and [7] the third corner's y, in GL units of -1 to 1 with y up.
            // For the quad {-0.5, 0, 0, 0, 0, 0, 0, 0.5, 0, -0.5, 0.5, 0} on 1920x1080 this gives
            // left 0.5 * 960 = 480, top 0.5 * 540 = 270, right 960, bottom 540.
            return new RectF((vertices[0] + 1) * width / 2, (1 - vertices[7]) * height / 2,
                    (vertices[3] + 1) * width / 2, (1 - vertices[1]) * height / 2);
        }
    }

    /**
     * Holds the draws since the last reset or clear; GLHost.frameAfter clears it before each
     * frame, so it then holds one frame only.
     */
    public static final ArrayList<Draw> draws = new ArrayList<Draw>();
    /**
     * Texture names passed to glDeleteTextures through the GL10 proxy, in call order.
     */
    public static final ArrayList<Integer> deleted = new ArrayList<Integer>();
    static final Set<Integer> enabled = new HashSet<Integer>();
    static float[] color;
    static float[] translate;
    static int texture;
    static FloatBuffer vertexPointer;

    public static void reset() {
        draws.clear();
        deleted.clear();
        enabled.clear();
        color = new float[] {1, 1, 1, 1};
        translate = new float[3];
        texture = 0;
        vertexPointer = null;
    }

    /** The textured draws recorded so far. */
    public static ArrayList<Draw> pictures() {
        ArrayList<Draw> pictures = new ArrayList<Draw>();
        for (Draw d : draws) {
            if (d.textured()) {
                pictures.add(d);
            }
        }
        return pictures;
    }

    /**
     * An empty array when no vertex pointer has been set, so a Draw can be made before any
     * glVertexPointer. Reading through a duplicate leaves the library's buffer position as it was.
     */
    static float[] copy(FloatBuffer buffer) {
        if (buffer == null) {
            return new float[0];
        }
        FloatBuffer b = buffer.duplicate();
        b.position(0);
        float[] values = new float[b.limit()];
        b.get(values);
        return values;
    }

    public static GL10 gl(final GpuStandIn gpu) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // glBindTexture(target, texture): args[1] is the texture name.
                        case "glBindTexture": texture = (Integer) args[1]; break;
                        // args[3] is the pointer argument; the cast expects the library to pass a
                        // FloatBuffer.
                        case "glVertexPointer": vertexPointer = (FloatBuffer) args[3]; break;
                        case "glDrawArrays": draws.add(new Draw(true)); break;
                        case "glDeleteTextures":
                            // glDeleteTextures(n, textures, offset) records textures[offset] up to
                            // textures[offset + n - 1].
                            for (int i = 0; i < (Integer) args[0]; i++) {
                                deleted.add(((int[]) args[1])[(Integer) args[2] + i]);
                            }
                            break;
                        default: break;
                    }
                    // After recording, GpuStandIn handles the call itself and supplies any return
                    // value.
                    return gpu.invoke(proxy, method, args);
                });
    }

    @Implementation
    protected static void glEnable(int cap) {
        // Capabilities and client-state arrays share one set, which Draw.textured() and the tests
        // read.
        enabled.add(cap);
    }

    @Implementation
    protected static void glDisable(int cap) {
        enabled.remove(cap);
    }

    @Implementation
    protected static void glEnableClientState(int array) {
        // Same set as glEnable, so a client array such as GL_COLOR_ARRAY shows up in Draw.enabled
        // alongside the capabilities.
        enabled.add(array);
    }

    @Implementation
    protected static void glDisableClientState(int array) {
        enabled.remove(array);
    }

    @Implementation
    protected static void glColor4f(float red, float green, float blue, float alpha) {
        color = new float[] {red, green, blue, alpha};
    }

    @Implementation
    protected static void glLoadIdentity() {
        // Translation is the only transform recorded, so loading the identity just zeroes it.
        translate = new float[3];
    }

    @Implementation
    protected static void glTranslatef(float x, float y, float z) {
        // Translations add up: two calls of (1, 0, 0) give {2, 0, 0} until the next
        // glLoadIdentity.
        translate = new float[] {translate[0] + x, translate[1] + y, translate[2] + z};
    }

    @Implementation
    protected static void glBindTexture(int target, int name) {
        texture = name;
    }

    @Implementation
    protected static void glVertexPointer(int size, int type, int stride, Buffer pointer) {
        vertexPointer = (FloatBuffer) pointer;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw(false));
    }
}

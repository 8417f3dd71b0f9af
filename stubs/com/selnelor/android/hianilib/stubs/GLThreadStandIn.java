package com.selnelor.android.hianilib.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread, as a Robolectric shadow: setRenderer keeps the
 * renderer instead of starting a thread that waits for a surface, and getRenderer hands it out,
 * so that the caller can make the GL thread's calls (onSurfaceCreated, onSurfaceChanged,
 * onDrawFrame) itself.
 */
@Implements(GLSurfaceView.class)
public class GLThreadStandIn extends ShadowGLSurfaceView {
    private GLSurfaceView.Renderer renderer = null;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }
}

package com.selnelor.android.hianilib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.animation.Animation;

import com.selnelor.android.hianilib.stubs.GLThreadStandIn;
import com.selnelor.android.hianilib.stubs.GpuStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Test helper: a HiImageView in an Activity on a new GL context, and the GL thread's part played
 * on the renderer that the view registered. events gets "start" and "end" from the listener.
 */
public class GLHost {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public final HiImageView view;
    public final GpuStandIn gpu = new GpuStandIn();
    public final GL10 gl = GLRecorder.gl(gpu);
    public final GLSurfaceView.Renderer renderer;
    public final ArrayList<String> events = new ArrayList<String>();
    public final Animation.AnimationListener listener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            events.add(GLRecorder.draws.isEmpty() ? "start before drawing" : "start");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            events.add("end");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public GLHost() {
        GLRecorder.reset();
        HiGLTextureLoader.getInstance().reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new HiImageView(activity);
        activity.setContentView(view);
        renderer = ((GLThreadStandIn) Shadow.extract(view)).getRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
    }

    public static Bitmap picture(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void start(HiAnimation animation) {
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /** Moves the clock by ms, then draws one frame, recording only that frame's draws. */
    public void frameAfter(long ms) {
        SystemClock.sleep(ms);
        GLRecorder.draws.clear();
        renderer.onDrawFrame(gl);
    }

    /** Draws a frame every 40 ms until ms have passed. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 40) {
            frameAfter(40);
        }
    }
}

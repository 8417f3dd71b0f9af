/*
 * Runs one chosen animation on a HiImageView under Robolectric, then drives the view's renderer by
 * hand as a GL thread would. The test builds an Activity, shows the first picture and picks the
 * animation class named by the system property animation. It attaches a listener whose end
 * callback sets a flag. It fetches the renderer the view registered from the GLThreadStandIn
 * shadow, calls onSurfaceCreated and onSurfaceChanged once on a GpuStandIn context, then draws
 * frames until the flag is set or the deadline passes. The multi-picture animations take their
 * pictures from a NextBitmap supplier instead of the two fixed bitmaps.
 */
package com.selnelor.android.hianilib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.animation.Animation;

import com.selnelor.android.hianilib.stubs.GLThreadStandIn;
import com.selnelor.android.hianilib.stubs.GpuStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one animation on a HiImageView as a caller does, then plays the GL thread's part through
 * the stand-ins in stubs/:
 * mvn -q test -Dtest=HiImageViewExample -Danimation=HiTurnPageAnimation
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLThreadStandIn.class)
public class HiImageViewExample {
    /**
     * The supplier cycles through these six colours by n % 6, so the seventh picture has the first
     * picture's colour again.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    /**
     * Fills a fresh ARGB_8888 bitmap with one colour, so the pictures differ by colour as well as
     * by size.
     */
    static Bitmap picture(int width, int height, int colour) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(colour);
        return bm;
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HiImageView view = new HiImageView(activity);
        activity.setContentView(view);
        Bitmap current = picture(400, 300, Color.RED);
        Bitmap next = picture(300, 400, Color.BLUE);
        view.setImageBitmap(current);

        // each call makes a new picture of its own colour and size
        final AtomicInteger made = new AtomicInteger();
        HiAnimation.NextBitmap pictures = new HiAnimation.NextBitmap() {
            @Override
            public Bitmap get() {
                // getAndIncrement gives 0, 1, 2 and so on, so each call gets a distinct n even
                // when calls come from another thread.
                int n = made.getAndIncrement();
                // For n = 5 the picture is 320 + 40 * 1 = 360 wide and 240 + 60 * 2 = 360 high, in
                // COLOURS[5], magenta.
                return picture(320 + 40 * (n % 4), 240 + 60 * (n % 3), COLOURS[n % COLOURS.length]);
            }
        };
        // Defaults to HiTurnPageAnimation when the property is unset; a name the switch does not
        // know throws IllegalArgumentException before anything is started.
        String name = System.getProperty("animation", "HiTurnPageAnimation");
        HiAnimation animation;
        // multi only changes the wording of the final message; the frame loop's limits are the
        // same for every animation.
        boolean multi = false;
        switch (name) {
            case "HiAnimation": animation = new HiAnimation(current, next); break;
            case "HiTransAnimation": animation = new HiTransAnimation(current, next); break;
            case "HiInAnimation": animation = new HiInAnimation(current, next); break;
            case "HiCenterAnimation": animation = new HiCenterAnimation(current, next); break;
            case "HiShutterAnimation": animation = new HiShutterAnimation(current, next); break;
            case "HiRotateAnimation": animation = new HiRotateAnimation(current, next); break;
            case "HiReelAnimation": animation = new HiReelAnimation(current, next); break;
            case "HiTurnPageAnimation": animation = new HiTurnPageAnimation(current, next); break;
            case "HiShadowAnimation": animation = new HiShadowAnimation(pictures); multi = true; break;
            case "HiJigsawAnimation": animation = new HiJigsawAnimation(pictures); multi = true; break;
            case "HiWallAnimation":
                HiWallAnimation wall = new HiWallAnimation(pictures);
                // The wall gets a one-picture border list through setBorder before it is started.
                ArrayList<Bitmap> border = new ArrayList<Bitmap>();
                border.add(picture(320, 240, Color.WHITE));
                wall.setBorder(border);
                animation = wall;
                multi = true;
                break;
            default: throw new IllegalArgumentException("no animation " + name);
        }
        // A one-element array, so the anonymous listener can set it and the frame loop can read it
        // as its exit condition.
        final boolean[] ended = {false};
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                System.out.println("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation a) {
                System.out.println("onAnimationEnd");
                ended[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        // The animation starts here, but nothing is drawn until the renderer calls below.
        view.startAnimation(animation);

        // the GL thread's part, on the renderer that the view registered
        GLSurfaceView.Renderer renderer = ((GLThreadStandIn) Shadow.extract(view)).getRenderer();
        GpuStandIn gpu = new GpuStandIn();
        // The surface calls come once, created and then changed, before any onDrawFrame; the
        // animation then works on a 1280x720 surface.
        renderer.onSurfaceCreated(gpu.gl, null);
        renderer.onSurfaceChanged(gpu.gl, 1280, 720);
        // two-picture animations run to their end; the multi-picture ones never end: three periods
        long stop = SystemClock.uptimeMillis() + 3 * 2000;
        int frames = 0;
        while (!ended[0] && SystemClock.uptimeMillis() < stop) {
            renderer.onDrawFrame(gpu.gl);
            frames++;
            // Each frame is 40 ms later on the clock, so at most 6000 / 40 = 150 frames fit before
            // the deadline.
            SystemClock.sleep(40);
        }
        System.out.println(name + (multi ? " ran three periods" : " ended") + ": " + frames + " frames drawn");
        // gpu.names lists the texture names the GPU context handed out, which shows how many
        // textures the animation's bitmaps took.
        System.out.println("texture names handed out: " + gpu.names);
    }
}

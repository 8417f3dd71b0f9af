package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class HiReelAnimation extends HiAnimation {
    private static final String TAG = "HiReelAnimation";

    public HiReelAnimation(Bitmap cur, Bitmap next) throws NullPointerException,IllegalArgumentException{
        super(cur, next);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        ALog.i(TAG, String.format("initialize(%d,%d,%d,%d)" , width, height, parentWidth, parentHeight));
        super._initialize(width, height, parentWidth, parentHeight);
        // Each initialize replaces the render, built with the new surface size.
        render = new Render(mCurPageBitmap, mNextPageBitmap, width, height);
    }

    class Render extends HiAnimation.Render{
        private ArrayList<HiAnimationUtility.WorldCoord> listFront=null;
        private ArrayList<HiAnimationUtility.TextCoord> listtextcrds=null;

        private final float Radius=0.15f;    //圆半径
        private final float Pai=3.14159f;    //圆周率
        private FloatBuffer mVertexBufA=null;
        private FloatBuffer mTextBufferA = null;
        private int vertexCnt=4;//该值不能变
        private int depth=100; //控制圆环取点的密度
        private float mAngle=0;
        private float Width=1.0f;
        private float Height=1.0f;
        private float rightblank=0.0f; //rightblank : 当图片宽大于屏幕时，图片右边未加载显示区域的归一化长度

        public Render(Bitmap cur, Bitmap next, int width, int height){
            super(cur, next, width, height);

            // Direct buffers use native byte order, which is how GL reads them: vertexCnt*3 floats
            // of 4 bytes (48 bytes) for positions and vertexCnt*2 floats (32 bytes) for texture
            // coordinates.
            ByteBuffer vBufA=ByteBuffer.allocateDirect(vertexCnt*3*4);
            vBufA.order(ByteOrder.nativeOrder());
            mVertexBufA = vBufA.asFloatBuffer();

            ByteBuffer tbufA = ByteBuffer.allocateDirect(vertexCnt * 2 * 4);
            tbufA.order(ByteOrder.nativeOrder());
            mTextBufferA = tbufA.asFloatBuffer();

            listFront = new ArrayList<HiAnimationUtility.WorldCoord>();
            listtextcrds = new ArrayList<HiAnimationUtility.TextCoord>();

            //calc the width and height as the ratio of bitmap size to draw size
            FloatBuffer back = HiAnimationUtility.calcBack(new Rect(0,0,mWidth,mHeight),bmCurDraw,bmCurDraw);
            float []tmp = new float[9];
            // If calcBack returns null, Width and Height stay 1.0 and rightblank stays 0.
            if(back != null){
                back.get(tmp, 0, 9);
                // Width and Height are the first two calcBack values negated and doubled, e.g.
                // tmp[0] = -0.75 gives Width 1.5.
                Width = tmp[0]*(-2.0f);
                Height = tmp[1]*(-2.0f);

                float modify_w = mCurPageBitmap.getWidth();
                float modify_h = mCurPageBitmap.getHeight();
                float modify_scrn_w = modify_w / mWidth;
                float modify_scrn_h = modify_h / mHeight;
                // rightblank is set only when the bitmap-to-screen ratio is smaller in width than
                // in height, e.g. Width 1.5 gives (2 - 1.5)/2 = 0.25.
                if(modify_scrn_w < modify_scrn_h){
                    rightblank = (float)(2.0 - Width) / 2.0f;//为了保证图像基准点是平移后的图像中点
                }

                ALog.i(TAG, "Width="+Width+" ;mWidth="+mWidth+" ;rightblank="+rightblank);
            }
        }

        //按正面（阳照面）处理控制点坐标，背面（阴影面）计算所需的控制点个数   n/4的点坐标
        private void generateCoordinates(float depth, float r, float angle, float blank)
        {
            //当图片宽小于屏幕时，直接进行顶点计算，设置正交坐标系为(-1,1)
            //当图片宽大于屏幕时，将图片平移至中心位置，再计算

            //end of animation: the angle exceeds the arc needed to roll up the whole page (including the right blank) plus a quarter turn
            if (angle > (Width+blank+0.23561926f)/Radius) {
                // 0.23561926 is Radius times a quarter turn (0.15 * 1.5708). The test is strict,
                // so at normalized time 1 the angle equals the limit and the frame still draws.
                mAngle = 0;
                return;
            }
            ALog.i(TAG, "Reel list add depth="+depth+"; r="+r+"; angle ="+angle);
            //calculate the remaining vertx and add in list
            if(listFront.size()>0)
            {
                listFront.clear();
            }
            if(listtextcrds.size()>0)
            {
                listtextcrds.clear();
            }

            // While the rolled arc length fits within the page, a flat edge column at x = Width
            // with texture u = 1 keeps the unrolled part of the page.
            if(angle*r<=Width){
                //The first column of vertex's coordinate is (Width,0) and (Width,Height), so that it won't extend to the second page
                listFront.add(new HiAnimationUtility.WorldCoord(Width, 0.0f, 0.0f));
                listtextcrds.add(new HiAnimationUtility.TextCoord(1.0f, 0.0f));
                listFront.add(new HiAnimationUtility.WorldCoord(Width, Height, 0.0f));
                listtextcrds.add(new HiAnimationUtility.TextCoord(1.0f, 1.0f));
            }
            // Column i sits at i/depth of the total angle, so depth 100 gives up to 101 columns of
            // two vertices each.
            for (int i = 0; i <= (int)depth; i++){
                float tmpAngle =i/depth*angle;

                // Points past three quarters of a turn (1.5 pi) are dropped, so the roll never
                // closes on itself.
                if(tmpAngle <= Pai * 1.5f){
                    HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();

                    // For i = 0, x sits at the roll line angle*r. It moves back by r*sin as the
                    // point climbs the cylinder, while z sinks by r(1 - cos), reaching 2r at half
                    // a turn.
                    xcrd.x = (float) (angle*r-r*Math.sin(tmpAngle));
                    xcrd.y = 0.0f;
                    xcrd.z = -(float) (r-r*Math.cos(tmpAngle));
                    // u maps the arc length back to the flat page position: it is angle*r/Width at
                    // the roll line and falls by r*tmpAngle/Width along the curl.
                    txcrd.u=(angle*r-r*tmpAngle)/Width; //Textcrd X with vertx x
                    txcrd.v=0.0f;
                    // Positions and texture coordinates are added in step, the bottom vertex (v =
                    // 0) before the top one (v = 1), so both lists keep the same length and stay
                    // index-aligned.
                    listFront.add(xcrd);
                    listtextcrds.add(txcrd);

                    ycrd.x = (float) (angle*r-r*Math.sin(tmpAngle));
                    ycrd.y = Height;
                    ycrd.z = xcrd.z;
                    tycrd.u = (angle*r-r*tmpAngle)/Width; //Textcrd X with vertx x
                    tycrd.v = 1.0f;
                    listFront.add(ycrd);
                    listtextcrds.add(tycrd);
                }
            }
        }
        @Override
        public void draw(GL10 gl) {
            GLES10.glLoadIdentity();
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);

            loadTexture(gl);
            // The next page fades in with alpha equal to t squared, e.g. 0.25 at t = 0.5. GL_ONE
            // adds it onto the cleared black background.
            GLES10.glColor4f(1.0f, 1.0f, 1.0f, mNormalizedTime*mNormalizedTime);
            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA,GLES10.GL_ONE);
            GLES10.glEnable(GL10.GL_BLEND);

            //draw next page
            HiAnimationUtility.drawBitmap(gl, new Rect(0,0,mWidth, mHeight), bmNextDraw, bmNextDraw, mTextureID[1]);

            // Blending is turned off and the color reset so the rolled page draws opaque.
            GLES10.glDisable(GL10.GL_BLEND);
            GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            //angle grows with the normalized time up to the end angle checked in generateCoordinates
            mAngle=mNormalizedTime*(Width+rightblank+0.23561926f)/Radius;

            //generate the next page coorinates
            generateCoordinates(depth, Radius, mAngle, rightblank);
            gl.glPushMatrix();
            gl.glRotatef(180.0F,-1.0F, 0.0F, 0.0F); //由于纹理纹理映射方法Y轴坐标与GL坐标系Y轴坐标相反，旋转180度后，再平移才能与后续的二维坐标相叠加
            // Shifts the page so its centre sits at the origin.
            gl.glTranslatef(-Width/2.0F, -Height/2.0F, 0.0F);
            HiAnimationUtility.draw3D(gl, listFront, listtextcrds, mTextureID[0],mTextureID[1], mVertexBufA, mTextBufferA);
            gl.glPopMatrix();
        }
    }
}

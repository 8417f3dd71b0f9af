/*
 * Draws bitmaps with OpenGL ES 1.x and loads their textures. It fits a bitmap into a view, turns a
 * screen-pixel rectangle clipped by another into a quad in normalized device coordinates with
 * matching texture coordinates, and issues the draw calls. The drawBitmap methods call calcBack
 * for vertices and calcCoord for texture coordinates, and draw a triangle fan only when both are
 * non-null, so a bitmap wholly outside the clip draws nothing. The overloads taking a FloatBuffer
 * fill the static scratch rectangles and buffers below instead of allocating, so calls that use
 * them must run one at a time. ClipRect subtracts rectangles, draw3D draws strip meshes two-sided,
 * and ResourceManager pools reused objects.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.microedition.khronos.opengles.GL10;

public class HiAnimationUtility {
    private static final String TAG = "HiAnimationUtility";
    /**
     * Scratch rectangle for the buffer-filling calcBack overload, overwritten on every call.
     */
    public static final RectF bmDrawA = new RectF();
    /**
     * bmF and bmDraw are scratch rectangles for the buffer-filling calcCoord overload, holding the
     * full bitmap extent and its clipped part.
     */
    public static final RectF bmF = new RectF();
    public static final RectF bmDraw = new RectF();

    /**
     * drawBitmapEX copies its inputs into bSrc and bm on each call.
     */
    public static final RectF bSrc = new RectF();
    public static final RectF bm = new RectF();
    /**
     * Each buffer holds 12 floats, four vertices of x, y, z; native byte order matters because GL
     * reads the floats straight from this memory.
     */
    public static final ByteBuffer vbbBackBlank = ByteBuffer.allocateDirect(4*12).order(ByteOrder.nativeOrder());
    public static final ByteBuffer vbbBack = ByteBuffer.allocateDirect(4*12).order(ByteOrder.nativeOrder());
    public static final ByteBuffer vbbCoord = ByteBuffer.allocateDirect(4*12).order(ByteOrder.nativeOrder());
    public static final FloatBuffer backblank = vbbBackBlank.asFloatBuffer();
    /**
     * back and coord are the buffers drawBitmapEX passes to calcBack and calcCoord, so their
     * contents are replaced on every call; coord uses only 8 of its 12 floats.
     */
    public static final FloatBuffer back = vbbBack.asFloatBuffer();
    public static final FloatBuffer coord = vbbCoord.asFloatBuffer();
    
    /**
     * 16 floats, room for four RGBA colors, one per quad corner.
     */
    public static final ByteBuffer vbbgColor = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder());
    public static final FloatBuffer gColor = vbbgColor.asFloatBuffer();

    /**
     * Copies val into a new direct native-order buffer and rewinds it so GL reads from the first
     * float; an empty array gives an empty buffer.
     */
    public static FloatBuffer createFloatBuffer(float[] val)
    {
    	ByteBuffer vbb = ByteBuffer.allocateDirect(val.length * 4);
    	vbb.order(ByteOrder.nativeOrder());
    	FloatBuffer fb = vbb.asFloatBuffer();
    	fb.put(val);
    	fb.position(0);
    	return fb;
    }
    
    /**
     * Fits the bitmap inside the view keeping its aspect ratio: both sides are divided by the
     * larger of the two size ratios and the result is centred along the other axis, whether the
     * bitmap is larger or smaller than the view. Example: 200x100 into 100x100 gives rWidth 2 and
     * rHeight 1, so the rect is 100x50, moved down by (100-50)/2=25 to (0,25,100,75).
     */
    public static RectF calcBitmapRect(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight){
    	RectF ret;
    	final float rWidth=(float)bitmapWidth/viewWidth;
    	final float rHeight=(float)bitmapHeight/viewHeight;
    	if((rWidth>1.0)||(rHeight>1.0)){
    		if(rWidth>rHeight){
				ret = new RectF(0, 0, viewWidth, bitmapHeight/rWidth);
    			ret.offset(0, (viewHeight-bitmapHeight/rWidth)/2);
    		}else{
				ret = new RectF(0, 0, bitmapWidth/rHeight, viewHeight);
    			ret.offset((viewWidth - bitmapWidth/rHeight)/2, 0);
    		}
    	}else{
    		if(rWidth>rHeight){
				ret = new RectF(0, 0, viewWidth, bitmapHeight/rWidth);
    				ret.offset(0, (viewHeight-bitmapHeight/rWidth)/2);
    		}else{
				ret = new RectF(0, 0, bitmapWidth/rHeight, viewHeight);
    				ret.offset((viewWidth - bitmapWidth/rHeight)/2, 0);
    		}
    	}
    	return ret;
    }
    
    /**
     * Builds the same fit as calcBitmapRect as a matrix; postTranslate runs after postScale, so
     * the offset is in view pixels. With 200x100 into 100x100 it scales by 0.5 and moves y by 25,
     * mapping (0,0,200,100) onto (0,25,100,75).
     */
    public static Matrix calcBitmapMatrix(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight){
    	Matrix ret = new Matrix();
    	final float rWidth=(float)bitmapWidth/viewWidth;
    	final float rHeight=(float)bitmapHeight/viewHeight;
    	if((rWidth>1.0)||(rHeight>1.0)){
    		if(rWidth>rHeight){
    			ret.postScale(1/rWidth,1/rWidth);
    			ret.postTranslate(0, (viewHeight-bitmapHeight/rWidth)/2);
    		}else{
    			ret.postScale(1/rHeight,1/rHeight);
    			ret.postTranslate((viewWidth - bitmapWidth/rHeight)/2, 0);
    		}
    	}else{
    		if(rWidth>rHeight){
    			ret.postScale(1/rWidth,1/rWidth);
    			ret.postTranslate(0, (viewHeight-bitmapHeight/rWidth)/2);
    		}else{
    			ret.postScale(1/rHeight,1/rHeight);
    			ret.postTranslate((viewWidth - bitmapWidth/rHeight)/2, 0);
    		}
    	}
    	return ret;
    }


    /**
     * Applies only the scale and translation entries of a row-major 3x3 matrix, fm[0] and fm[2]
     * for x and fm[4] and fm[5] for y, so rotation or shear entries have no effect; rect is
     * changed in place.
     */
    private static void mapRect(RectF rect, float fm[])
    {
    	rect.left=fm[0]*rect.left+fm[2];
    	rect.right=fm[0]*rect.right+fm[2];
    	rect.top=fm[4]*rect.top+fm[5];
    	rect.bottom=fm[4]*rect.bottom+fm[5];
    }
    
    /**
     * Converts the int rectangle and delegates; a new quad buffer is allocated on each call.
     */
    public static FloatBuffer calcBack(Rect /*in*/scr, RectF /*in*/bm, Rect /*in*/bmRect)
    {
    	return calcBack(scr, bm, new RectF(bmRect));
    }
    public static FloatBuffer calcBack(Rect /*in*/scr, RectF /*in*/bm, RectF /*in*/bmRect)
    {
    	// Works on a copy so bm stays unchanged; intersect clips the copy to bmRect and returns
    	// false when they do not overlap.
    	RectF bmDraw = new RectF(bm);
    	if(!bmDraw.intersect(bmRect)){// 不相交
        	return null;
    	}

		// Maps pixels to normalized device coordinates, taking scr.right and scr.bottom as screen
		// width and height: x 0..right becomes -1..1 and y 0..bottom becomes 1..-1, flipped
		// because screen y grows downward. Example with right 480: x 240 maps to 0.
		float[] fm = 
		{  
			2.0f/scr.right, 0, -1,
			0, -2.0f/scr.bottom, +1,
			0,  0,  1              
		};                   

		mapRect(bmDraw, fm);
		// Bottom-left, bottom-right, top-right, top-left: counter-clockwise after the flip, and in
		// the same order as calcCoord's texture coordinates, so the image comes out upright as a
		// triangle fan.
		float backs[] = {
				bmDraw.left,  bmDraw.bottom,      0,
				bmDraw.right,  bmDraw.bottom,  0,
				bmDraw.right,  bmDraw.top,      0,
				bmDraw.left,    bmDraw.top,    0
		};
		return createFloatBuffer(backs);    	
    }  
    
    /**
     * Same mapping as calcBack, but takes scr as a RectF and writes into back, which must hold 12
     * floats.
     */
    public static FloatBuffer calcBackShadow(RectF /*in*/scr, RectF /*in*/bm, RectF /*in*/bmRect, FloatBuffer /*inout*/back)
    {
    	RectF bmDraw = new RectF(bm);
    	if(!bmDraw.intersect(bmRect)){// 不相交
        	return null;
    	}

		float[] fm = 
		{  
			2.0f/scr.right, 0, -1,
			0, -2.0f/scr.bottom, +1,
			0,  0,  1              
		};                   

		mapRect(bmDraw, fm);
		// Starts at the top edge while calcCoord starts at the bottom, so pairing the two draws
		// the image flipped vertically.
		float backs[] = {
				bmDraw.left,  bmDraw.top,      0,
				bmDraw.right,  bmDraw.top,  0,
				bmDraw.right,  bmDraw.bottom,      0,
				bmDraw.left,    bmDraw.bottom,    0
		};		
		// put writes from the current position; rewinding leaves back at 0 for GL and for the next
		// call's put.
		back.put(backs);
		back.position(0);
		return back;    	
    }   
    
    /**
     * Buffer-filling variant that reuses the static bmDrawA instead of allocating; on no overlap
     * it returns null and leaves back as it was.
     */
    public static FloatBuffer calcBack(Rect /*in*/scr, RectF /*in*/bm, RectF /*in*/bmRect, FloatBuffer /*inout*/back)
    {
    	bmDrawA.left=bm.left;
    	bmDrawA.top=bm.top;
    	bmDrawA.right=bm.right;
    	bmDrawA.bottom=bm.bottom;
    	if(!bmDrawA.intersect(bmRect)){// 不相交
        	return null;
    	}

		float[] fm = 
		{  
			2.0f/scr.right, 0, -1,
			0, -2.0f/scr.bottom, +1,
			0,  0,  1              
		};                   

		mapRect(bmDrawA, fm);
		float backs[] = {
				bmDrawA.left,  bmDrawA.bottom,      0,
				bmDrawA.right,  bmDrawA.bottom,  0,
				bmDrawA.right,  bmDrawA.top,      0,
				bmDrawA.left,    bmDrawA.top,    0
		};
		back.put(backs);
		back.position(0);
		return back;    	
    }  
    
	/**
	 * Turns rectDraw into fractions of bmRect: x measured from its left edge and y measured upward
	 * from its bottom edge, each divided by bmRect's width or height.
	 */
	private static void mapCoord(RectF rectDraw, RectF bmRect) {
		rectDraw.left-=bmRect.left;
		rectDraw.right-=bmRect.left;
		rectDraw.top=-rectDraw.top+bmRect.bottom;
		rectDraw.bottom=-rectDraw.bottom+bmRect.bottom;
		rectDraw.left/=bmRect.right-bmRect.left;
		rectDraw.right/=bmRect.right-bmRect.left;
		rectDraw.top/=bmRect.bottom-bmRect.top;
		rectDraw.bottom/=bmRect.bottom-bmRect.top;
	}
    
    public static FloatBuffer calcCoord(Rect /*in*/scr, RectF /*in*/bm, Rect /*in*/bmRect)
    {
    	return calcCoord(scr, bm, new RectF(bmRect));
    }    
    
    public static FloatBuffer calcCoord(Rect /*in*/scr, RectF /*in*/bm, RectF /*in*/bmRect)
    {
    	// bmF keeps the unclipped extent, the frame the whole texture spans, while bmDraw is
    	// clipped.
    	RectF bmF = new RectF(bm);
    	RectF bmDraw = new RectF(bm);
    	if(!bmDraw.intersect(bmRect)){// 不相交
        	return null;
    	}

    	// Example: bm (0,0,100,200) clipped to rows 50..200 gives x 0..1, top (200-50)/200=0.75
    	// and bottom 0; the 1- below turns these into v 0.25 and 1, the lower three quarters of a
    	// texture uploaded with its first row at v 0.
    	mapCoord(bmDraw, bmF);
		float coords[] = {bmDraw.left,  1-bmDraw.bottom,
				      bmDraw.right,  1-bmDraw.bottom,
				      bmDraw.right,  1-bmDraw.top,
				      bmDraw.left,   1-bmDraw.top
		};
		return createFloatBuffer(coords);    	
    }  
    
    public static FloatBuffer calcCoord(Rect /*in*/scr, RectF /*in*/bm, RectF /*in*/bmRect, FloatBuffer /*inout*/coord)
    {
    	// Fills the static bmF and bmDraw instead of allocating; coord must hold at least 8
    	// floats.
    	bmF.left=bm.left;
    	bmF.top=bm.top;
    	bmF.right=bm.right;
    	bmF.bottom=bm.bottom;
    	bmDraw.left=bm.left;
    	bmDraw.top=bm.top;
    	bmDraw.right=bm.right;
    	bmDraw.bottom=bm.bottom;
    	if(!bmDraw.intersect(bmRect)){// 不相交
        	return null;
    	}

    	mapCoord(bmDraw, bmF);
		float coords[] = {bmDraw.left,  1-bmDraw.bottom,
				      bmDraw.right,  1-bmDraw.bottom,
				      bmDraw.right,  1-bmDraw.top,
				      bmDraw.left,   1-bmDraw.top
		};
		coord.put(coords);
		coord.position(0);
		return coord;    	
    }  
    
    /**
     * Clears the src area to transparent black, then draws the texture over the part of bmDraw
     * inside src. Only the color array is enabled here, so the vertex and texture-coordinate
     * arrays and texturing must already be enabled by the caller for the quads to appear.
     */
    public static void drawBitmap(GL10 gl, Rect /*in*/scr, RectF /*in*/bmDraw, RectF /*in*/src, int tex)
    {
    	RectF bSrc=new RectF(src);
    	RectF bm=new RectF(bmDraw);
    	FloatBuffer backblank = calcBack(scr, bSrc, bSrc);
    	if(backblank!=null){
        GLES10.glEnableClientState (GLES10.GL_COLOR_ARRAY);
        // Sixteen zeros give each of the four corners RGBA 0,0,0,0.
        FloatBuffer gColor = createFloatBuffer(new float[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
        GLES10.glVertexPointer(3,GLES10.GL_FLOAT,0, backblank);
        GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, gColor);        		
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN,0, 4);
        // Disabling the color array again keeps the following textured draw from reading
        // per-vertex colors.
        GLES10.glDisableClientState (GLES10.GL_COLOR_ARRAY);
    	}
    	FloatBuffer back = calcBack(scr, bmDraw, src);
    	FloatBuffer coord = calcCoord(scr, bmDraw, src);
    	if(back!=null && coord!=null){
        	GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex);
            GLES10.glVertexPointer(3,GLES10.GL_FLOAT,0, back);
            GLES10.glTexCoordPointer(2,GLES10.GL_FLOAT,0, coord);
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN,0, 4);
    	}
    }      
  
	/**
	 * Fills area with one solid color through the current color rather than a color array; scr
	 * supplies the screen size for the pixel-to-device mapping.
	 */
	public static void clearScreenArea(GL10 gl, Rect /*in*/scr, Rect /*in*/area, float r,float g,float b,float a)
	{
		RectF bSrc=new RectF(area);
		FloatBuffer backblank = calcBack(scr, bSrc, bSrc);
		if(backblank!=null){			
	        GLES10.glVertexPointer(3,GLES10.GL_FLOAT,0, backblank);
	        GLES10.glColor4f(r, g, b, a);
	        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN,0, 4);
	        // Restores opaque white so later textured draws, which the default modulate texture
	        // mode multiplies by the current color, are not tinted.
	        GLES10.glColor4f(1.0f,1.0f,1.0f,1.0f);
	        GLES10.glDisableClientState (GLES10.GL_COLOR_ARRAY);
		}
	}
	
  	/**
  	 * Fills the whole screen, since the area passed is scr itself.
  	 */
  	public static void clearScreen(GL10 gl, Rect /*in*/scr, float r,float g,float b,float a)
	{
  		clearScreenArea(gl, scr, scr, r, g, b, a);
	}
  	
  	public static ArrayList<Rect> ClipRect(RectF /*in*/r, RectF /*in*/rc){
  		// The casts truncate toward zero, so 10.7 becomes 10.
  		Rect r0=new Rect((int)r.left, (int)r.top,(int)r.right, (int)r.bottom);
  		return ClipRect(r0, rc);
  	}
    /**
     * Returns the parts of r outside rc as up to four non-overlapping rectangles. Example: r
     * (0,0,100,100) and rc (20,30,60,70) give top (0,0,100,30), left (0,30,20,70), right
     * (60,30,100,70) and bottom (0,70,100,100); empty strips are dropped, and a disjoint rc
     * returns a copy of r.
     */
    public static ArrayList<Rect> ClipRect(Rect /*in*/r, RectF /*in*/rc){
    	ArrayList<Rect> newRegion=new ArrayList<Rect>();
    	Rect newRc=new Rect((int)rc.left,(int)rc.top, (int)rc.right, (int)rc.bottom);
    	// intersect narrows newRc to the overlap, which the strip bounds below depend on, and
    	// leaves it unchanged when there is none.
    	if(newRc.intersect(r)){
	    	int t1=r.top, t2=newRc.top;//t1<t2
	    	int b1=newRc.bottom,b2=r.bottom;//b1<b2
	    	int l1=r.left, l2=newRc.left;//l1<l2
	    	int r1=newRc.right,r2=r.right;//r1<r2
	    	// top, left, right and bottom strips of r outside the intersection
	    	Rect rout[]=new Rect[4];
	    	rout[0]=new Rect(l1, t1, r2, t2);
	    	rout[1]=new Rect(l1, t2, l2, b1);
	    	rout[2]=new Rect(r1, t2, r2, b1);
	    	rout[3]=new Rect(l1, b1, r2, b2);
	    	ALog.e(TAG, String.format("20141217 %d,%d,%d,%d,%d,%d,%d,%d",t1,t2,b1,b2,l1,l2,r1,r2));
	    	for(int i=0; i<4; i++){
	    		if(!rout[i].isEmpty()){
	    			newRegion.add(rout[i]);
	    		}
	    	}
     	}else{//没有交集
    		newRegion.add(new Rect(r));
    	}
    	return newRegion;
    }
    
    /**
     * Subtracts rc from every rectangle in region and concatenates the pieces; an empty region
     * gives an empty list, and region itself is not modified.
     */
    public static ArrayList<Rect> ClipRect(ArrayList<Rect> /*in*/region, RectF /*in*/rc){
    	ArrayList<Rect> newRegion=new ArrayList<Rect>();
    	for(int i=0; i<region.size(); i++){
    		newRegion.addAll(ClipRect(region.get(i), rc));
    	}
    	return newRegion;
    }
    
    
    public static void clearScreen(GL10 gl, Rect /*in*/scr)
    {
    	clearScreen(gl, scr, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Paints each rectangle in whiteRegion opaque white, one quad per rectangle; an empty list
     * draws nothing.
     */
    public static void clearScreen(GL10 gl, Rect /*in*/scr, ArrayList<Rect> /*in*/whiteRegion)
    {
    	int size=whiteRegion.size();
    	for(int i=0; i<size; i++){
    		Rect r = whiteRegion.get(i);
    		clearScreenArea(gl, scr, r, 1.0f, 1.0f, 1.0f, 1.0f);
    	}
    }
    
    public static void drawBitmapEX(GL10 gl, Rect /*in*/scr, RectF /*in*/bmDraw, RectF /*in*/src, int tex)
    {
    	drawBitmapEX(gl, scr, bmDraw, src, tex, false);
    }
    
    /**
     * With withShadow false, the texture is drawn with alpha blending and GL_BLEND is left
     * enabled; with true, the vertically flipped quad from calcBackShadow is drawn at half
     * opacity, then blending is disabled and opaque white restored.
     */
    public static void drawBitmapEX(GL10 gl, Rect /*in*/scr, RectF /*in*/bmDraw, RectF /*in*/src, int tex, boolean withShadow)
    {
          bSrc.left=src.left;
          bSrc.top=src.top;
          bSrc.right=src.right;
          bSrc.bottom=src.bottom;
          bm.left=bmDraw.left;
          bm.top=bmDraw.top;
          bm.right=bmDraw.right;
          bm.bottom=bmDraw.bottom;
          FloatBuffer backDraw;
          if(withShadow){
              // calcBackShadow takes a RectF screen, so scr is converted.
              backDraw = calcBackShadow(new RectF(scr), bmDraw, src, back);
          }else{
              backDraw = calcBack(scr, bmDraw, src, back);
          }          
          // Without overlap nothing is drawn, as in drawBitmap.
          if(backDraw==null || calcCoord(scr, bmDraw, src, coord)==null){
              return;
          }

          if(!withShadow){
              GLES10.glEnable(GLES10.GL_BLEND);
              GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
              GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex);
            GLES10.glVertexPointer(3,GLES10.GL_FLOAT,0, back);
            GLES10.glTexCoordPointer(2,GLES10.GL_FLOAT,0, coord);
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN,0, 4);
          }else{
              GLES10.glEnable(GLES10.GL_BLEND);
              GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);              
              // Alpha 0.5 halves the texture's opacity under the default modulate texture mode.
              GLES10.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);
              GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex);
              GLES10.glVertexPointer(3,GLES10.GL_FLOAT,0, back);
              GLES10.glTexCoordPointer(2,GLES10.GL_FLOAT,0, coord);
              
              GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN,0, 4);
              GLES10.glDisable(GLES10.GL_BLEND);        
              GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
          }
    } 
    
    /**
     * Writes four x, y, z vertices into fbuf, which needs room for 12 floats; clear resets
     * position and limit so earlier contents are overwritten, and a null buffer is skipped.
     */
    public static void putVertextToBUF(FloatBuffer fbuf, WorldCoord wcd1,WorldCoord wcd2,WorldCoord wcd3,WorldCoord wcd4)
    {
  	  float[] coords={ wcd1.x,wcd1.y,wcd1.z,
			           wcd2.x,wcd2.y,wcd2.z,
			           wcd3.x,wcd3.y,wcd3.z,
			           wcd4.x,wcd4.y,wcd4.z
  			        };
    if(fbuf!=null){
        fbuf.clear();
        fbuf.put(coords);
        fbuf.position(0);
    }
    }
  	
    /**
     * Writes four u, v pairs the same way; fbuf needs room for 8 floats.
     */
    public static void putTextureCoords(FloatBuffer fbuf, TextCoord t1, TextCoord t2, TextCoord t3, TextCoord t4)
    {
  	  float[] TextureArrayFront = {t1.u,t1.v,
  			                       t2.u,t2.v,
  			                       t3.u,t3.v,
  			                       t4.u,t4.v};
  	if(fbuf!=null){
        fbuf.clear();
        fbuf.put(TextureArrayFront);
        fbuf.position(0);
  	}
    }
    
    /**
     * Mutable 3D point whose public fields are written directly.
     */
    public static class WorldCoord{
  	  public float x;
  	  public float y;
  	  public float z;
  	  public WorldCoord()
  	  {
  		x=0;
  		y=0;
  		z=0;
  	  }
  	  public WorldCoord(float xcrd,float ycrd,float zcrd)
  	  {
  		x=xcrd;
  		y=ycrd;
  		z=zcrd;
  	  }
    }
      
    /**
     * Mutable texture coordinate pair.
     */
    public static class TextCoord{
  	  public float u;
  	  public float v;
  	  public TextCoord()
  	  {
  		u=0;
  		v=0;
  	  }
  	  public TextCoord(float ucrd,float vcrd)
  	  {
  		u=ucrd;
  		v=vcrd;
  	  }
    }
    
    /**
     * Each pass takes vertices i..i+3 in steps of 2, so neighbouring quads share an edge pair. Six
     * vertices give two quads, and fewer than four draw nothing. listtextcrds needs as many
     * entries as listFront. The draw count is the buffer capacity divided by 3, so mVertexBufA
     * must hold exactly 12 floats.
     */
    public static void draw3D(GL10 gl, ArrayList<WorldCoord> listFront,ArrayList<TextCoord> listtextcrds,int tex0, int tex1, FloatBuffer /*inout*/mVertexBufA, FloatBuffer /*inout*/mTextBufferA)
    {
        int vertexCount=listFront.size();    
        if(vertexCount<1)
        {
  	        return;
        }
         
        // First pass: each quad bound to tex1, with counter-clockwise triangles as front faces.
        gl.glFrontFace(GL10.GL_CCW);
        for(int i=0; i<vertexCount-3; i+=2){
    	    WorldCoord wc1,wc2,wc3,wc4;
    	    TextCoord tc1,tc2,tc3,tc4;
    	    wc1=listFront.get(i);
    	    wc2=listFront.get(i+1);
    	    wc3=listFront.get(i+2);
    	    wc4=listFront.get(i+3);
    	    tc1=listtextcrds.get(i);
    	    tc2=listtextcrds.get(i+1);
    	    tc3=listtextcrds.get(i+2);
    	    tc4=listtextcrds.get(i+3);
    	    putVertextToBUF(mVertexBufA, wc1,wc2,wc3,wc4);
    	    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex1);
    	    putTextureCoords(mTextBufferA, tc1,tc2,tc3,tc4);
    	    // mTextBufferA must hold 8 floats; position(0) rewinds it before GL reads it.
    	    gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTextBufferA.position(0));
    	    gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBufA.position(0));
    	    gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, mVertexBufA.capacity()/3);
        }
        
        // Reversing a four-vertex strip keeps each triangle's winding, so switching the front face
        // to clockwise makes this pass face away from the first; with face culling on, one side
        // shows tex1 and the other tex0. The front face stays clockwise after return.
        gl.glFrontFace(GL10.GL_CW);
        // same strips in reverse vertex order with the other texture
        for(int i=0; i<vertexCount-3; i+=2){
    	    WorldCoord wc1,wc2,wc3,wc4;
    	    TextCoord tc1,tc2,tc3,tc4;
    	    wc1=listFront.get(i+3);
    	    wc2=listFront.get(i+2);
    	    wc3=listFront.get(i+1);
    	    wc4=listFront.get(i);
    	    tc1=listtextcrds.get(i+3);
    	    tc2=listtextcrds.get(i+2);
    	    tc3=listtextcrds.get(i+1);
    	    tc4=listtextcrds.get(i);
    	    putVertextToBUF(mVertexBufA, wc1,wc2,wc3,wc4);
    	    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex0);
    	    putTextureCoords(mTextBufferA, tc1,tc2,tc3,tc4);
    	    gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTextBufferA.position(0));
    	    gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBufA.position(0));
    	    gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, mVertexBufA.capacity()/3);
        }
    }

    public static void CopyRectF(RectF src, RectF dst){
    	dst.left=src.left;
    	dst.top=src.top;
    	dst.right=src.right;
    	dst.bottom=src.bottom;
    }
    
	/**
	 * Creates a texture name, binds it, sets linear filtering and uploads bm as level 0 in the
	 * bitmap's own format. The texture stays bound on return, and the returned id is what
	 * bindTexture and deleteTexture take.
	 */
	public static int loadTexture(GL10 gl, Bitmap bm)
	{             
		int[] textures = new int[1]; 

	          gl.glGenTextures(1, textures, 0);

	          gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);    
	          ALog.i(TAG,"loadTexture gl="+gl+" bm="+bm +" gen new textureid="+textures[0]);   

	          GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,   
	                         GLES10.GL_TEXTURE_MIN_FILTER,GLES10.GL_LINEAR);   

	          GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,   
	                         GLES10.GL_TEXTURE_MAG_FILTER,GLES10.GL_LINEAR);                   

	          GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
	          ALog.i(TAG,"20150131 loadTexture gl="+gl+" bm="+bm +" add id="+textures[0]);  

	          // Errors are only logged, so the id is returned even if the upload failed.
	          checkGlError("load bitmap");
	          return textures[0];
	}
	
	public static void bindTexture(GL10 gl, int tid)
	{
		// Negative ids are ignored, leaving the current binding in place.
		if(tid>=0){
	        gl.glBindTexture(GLES10.GL_TEXTURE_2D, tid);
		}
	}
	
	public static void deleteTexture(GL10 gl, int tid)
	{            
		// glDeleteTextures takes an array, so the single id is wrapped in one.
		int [] textures = {tid};
		gl.glDeleteTextures(1, textures, 0);
	}
	
    private static void checkGlError(String op) {
        int error;
        // glGetError returns one pending error per call, so it loops until none remain.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            ALog.e(TAG, op + ": glError " + error);
        }
    }
    
    
	/**
	 * Holds the active objects, with res as a pool of removed ones. newR reuses the oldest pooled
	 * object before creating one through factory, and clear moves every active object into the
	 * pool instead of dropping it.
	 */
	public static class ResourceManager <E> extends ArrayList<E>{
    	protected ArrayList<E> res=new ArrayList<E>();
    	protected Supplier<E> factory;
    	public ResourceManager(Supplier<E> factory){
    		this.factory=factory;
    	}
    	/**
    	 * Pooled objects come back in the order they were removed and with their old state, so
    	 * callers must reset them.
    	 */
    	public E newR(){
    		E newObj;
    		if(res.size()>0){
    			newObj=res.remove(0);
    		}else{
    			newObj=factory.get();
    		}
    		add(newObj);
    		return newObj;
    	}
    	public void removeR(int idx){
    		// ArrayList.remove throws on an out-of-range idx; null entries are dropped instead of
    		// pooled.
    		E obj=remove(idx);
			if(obj!=null) res.add(obj);
    	}
    	/**
    	 * Replaces ArrayList.clear so objects move to the pool; the manager is empty afterwards
    	 * while res grows.
    	 */
    	@Override
    	public void clear(){
    		while(size()>0) removeR(0);
    	}
 
    }
}

/*
 * Renders a page-turn transition from one bitmap to another with OpenGL ES 1.0, curling the
 * current page around a rolling cylinder that moves along the page's diagonal. initialize passes
 * the size to the base class and builds a Render. Render's constructor works out the page size in
 * drawing units, shrinks the curl radius when the page is too small for it, and records any
 * margin. On each draw, Render fades in the next page, turns the normalized time into a roll
 * angle, rebuilds two parallel lists of 3D vertices and texture coordinates for the curled page,
 * and passes them to the utility 3D drawer. Entry i of one list always pairs with entry i of the
 * other.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * HiAnimation subclass whose frame drawing is done by the inner Render created in initialize.
 */
public class HiTurnPageAnimation  extends HiAnimation
{
  private static final String TAG = "HiTurnPageAnimation";

	/**
	 * The body only forwards both bitmaps, so any declared exception comes from the base
	 * constructor.
	 */
	public HiTurnPageAnimation(Bitmap c, Bitmap n) throws NullPointerException, IllegalArgumentException
	{
		super(c, n);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) 
	{
        ALog.i(TAG,String.format("initialize(%d,%d,%d,%d)",width,height,parentWidth, parentHeight));
		_initialize(width,height,parentWidth, parentHeight);
		// Each call builds a new Render, replacing the previous one along with its coordinate
		// lists and buffers.
		this.render=new Render(mCurPageBitmap,mNextPageBitmap,width, height);		
	}

	/**
	 * Draws one frame of the curl. The constructor fixes Width, Height, Radius and the margins
	 * once. draw then recomputes the roll angle from mNormalizedTime every frame and regenerates
	 * the geometry from those fixed values.
	 */
	class  Render extends HiAnimation.Render
	{
		/**
		 * Vertices of the curled current page in page units, rebuilt by every generateCoordinates
		 * call that gets past its end check.
		 */
		private ArrayList<HiAnimationUtility.WorldCoord> listFront = null;
		/**
		 * Texture coordinates matching listFront one for one, with u = x/Width and v = y/Height of
		 * the point before it was curled.
		 */
		private ArrayList<HiAnimationUtility.TextCoord> listtextcrds = null;
		/**
		 * Radius of the rolling cylinder, in the same units as Width and Height. The constructor
		 * may lower it, and draw switches to a shrink effect when it is not positive.
		 */
		private float Radius=0.4f;
		/**
		 * Truncated pi used in every angle and arc-length bound, so the bounds computed in draw
		 * and in generateCoordinates agree.
		 */
		private final float Pai = 3.141592f;
		private FloatBuffer mVertexBufA = null;				//前面的顶点坐标
		private FloatBuffer mTextBufferA = null;			//点对应的纹理坐标
		private int vertexCnt = 4;						//表示横，竖顶点的个数
		/**
		 * Each sweep therefore visits depth+1 angles (i = 0..depth), so 100 gives 101 samples
		 * along the curl.
		 */
		private int depth = 100;							//表示r半径的分成的份数
		/**
		 * Set by draw from the time; generateCoordinates resets it to 0 once the roll has passed
		 * its end.
		 */
		private float mAngle = 0;						//翻页的角度，弧度
		/**
		 * Page width and height in drawing units; both stay 1 when calcBack returns null.
		 */
		private float Width  = 1;
		private float Height = 1;
		/**
		 * Half of the gap left when the page is narrower (rightblank) or shorter (topblank) than
		 * 2.0 units. At most one of them becomes non-zero.
		 */
		private float rightblank=0,topblank=0;
		public Render(Bitmap cur,Bitmap next,int width, int height) 
		{
			super(cur,next,width, height);

			// 4 vertices × 3 floats × 4 bytes = 48 bytes. The buffer is direct and in native byte
			// order so OpenGL can read it, and it is handed to draw3D with the lists.
			ByteBuffer vBufA  = ByteBuffer.allocateDirect(vertexCnt * 3 *4);
			vBufA.order(ByteOrder.nativeOrder());
			mVertexBufA  = vBufA.asFloatBuffer();

			// Same layout for texture coordinates: 4 × 2 floats × 4 bytes = 32 bytes.
			ByteBuffer tbufA  = ByteBuffer.allocateDirect(vertexCnt * 2 * 4);
			tbufA.order(ByteOrder.nativeOrder());
			mTextBufferA  = tbufA.asFloatBuffer();

			listFront = new ArrayList<HiAnimationUtility.WorldCoord>();
			listtextcrds = new ArrayList<HiAnimationUtility.TextCoord>();
			
			// The first two of nine floats from calcBack, negated and doubled, become the page
			// width and height. If calcBack returns null, the defaults of 1 stay and no radius
			// clamp or margin is computed.
			FloatBuffer back = HiAnimationUtility.calcBack(new Rect(0,0,mWidth,mHeight), bmCurDraw, bmCurDraw);
			float [] dest = new float[9];
			if(back!=null)
			{
				back.get(dest, 0, 9);
				Width  =  dest[0]* (-2);
				Height =  dest[1]* (-2);
				// sinbeta is Width over the diagonal, so Height*sinbeta = W·H/diagonal. That is
				// the distance from corner (0, Height) to the line through corners (0,0) and
				// (Width, Height), which the fold must travel to reach those corners.
				float tmp=Height*Height+Width*Width;
				float sinbeta = (float)(Width/Math.sqrt(tmp));
				tmp=Height*sinbeta;
				ALog.i(TAG, "TurnPage Radius="+Radius+"; tmp="+tmp);
				// A half turn of the cylinder covers Radius·π of page, so the radius is cut to
				// keep that below the distance above. Example: Width 2 and Height 1 give sinbeta
				// 0.894 and tmp 0.894, while 0.4·π = 1.257, so Radius becomes 0.894/π − 0.01 ≈
				// 0.275. With Width = Height = 2, tmp = 1.414 and 0.4 stays.
				if(Radius*Pai>=tmp)
				{
					Radius=(float) (tmp/Pai-0.01);
				}
				
				float bitmapWidth = mCurPageBitmap.getWidth();
				float bitmapHeight = mCurPageBitmap.getHeight();
				float rWidth = bitmapWidth/mWidth;
				float rHeight = bitmapHeight/mHeight;				
				// A relatively taller bitmap leaves spare width, so half of 2.0 − Width goes to
				// rightblank (Width 1.5 gives 0.25). A relatively wider bitmap fills topblank from
				// Height instead. Equal ratios leave both at 0.
				if(rWidth<rHeight){
					rightblank=(float) ((2.0-Width)/2);	
				}else if(rWidth>rHeight){
					topblank=(float) ((2.0-Height)/2);
				}
				ALog.i(TAG, "Width="+Width+" ;rightblank="+rightblank+" ;Height="+Height+" ;topblank="+topblank);	
			}
		}

		//生成前后坐标
		private void generateCoordinates(float depth, float r, float angle,float rblank,float tblank) 
		{
			// Rebuilds both lists for roll angle angle and radius r. Distances are measured from
			// corner (0, Height) along the travel direction (cosbeta, −sinbeta). A page point at
			// distance d < angle·r has been rolled through tmpAngle = angle − d/r. It is moved on
			// by tmpAngle·r − r·sin(tmpAngle) at depth −(r − r·cos(tmpAngle)), so tmpAngle = π
			// puts it on top of the cylinder at depth −2r. The branches below follow the fold as
			// it passes the corners at distances Height·sinbeta and 2·Height·sinbeta.
			float tmp=Height*Height+Width*Width;
			float sinbeta = (float)(Width/Math.sqrt(tmp));
			float cosbeta = (float)(Height/Math.sqrt(tmp));
			
			// The end bound is the full diagonal extent 2·Height·sinbeta, plus a quarter turn
			// Radius·π/2, plus the margin projected on the travel direction. Once angle·r exceeds
			// it, mAngle becomes 0 and the lists keep their previous contents.
			if(rblank>tblank)
			{
				if(angle * r > Height * 2 * sinbeta + Radius * Pai / 2+rblank * cosbeta)
				{
					mAngle = 0;
					return;
				}
			}
			else
			{
				if(angle*r>Height*2*sinbeta+Radius*Pai/2+tblank*sinbeta)
				{
					mAngle=0;
					return;
				}
			}

			// The lists are cleared only after the end check, so a frame past the end redraws the
			// last geometry that was built.
			if(listFront.size() > 0){
				listFront.clear();
			}
			if(listtextcrds.size() >0){
				listtextcrds.clear();
			}

			float tmpAngle;
			// First phase: the fold has not reached corners (0,0) and (Width, Height), so those
			// two and (Width, 0) are still flat. They open the list with their own texture
			// corners.
			if(angle<= Height*sinbeta/r)
			{								
                listFront.add(new HiAnimationUtility.WorldCoord(Width, 0, 0));
                listtextcrds.add(new HiAnimationUtility.TextCoord(1, 0));

				listFront.add(new HiAnimationUtility.WorldCoord(0, 0, 0));
				listtextcrds.add(new HiAnimationUtility.TextCoord(0, 0));

                listFront.add(new HiAnimationUtility.WorldCoord(Width,Height,0));
                listtextcrds.add(new HiAnimationUtility.TextCoord(1,1));

                // While angle ≤ π the curl is a partial turn. tmpAngle sweeps 0..angle, and each
                // step adds a point on edge x = 0 (u = 0) and then one on edge y = Height (v = 1),
                // both at the same depth.
                if(angle<=Pai) 
                {
                	for(int i = 0; i <= (int)depth; i++) 
                    {
                		// (i/depth) is float division because depth is a float parameter. With
                		// depth 100 and angle 1.0, step 25 gives tmpAngle 0.25.
                		tmpAngle = (i/depth)*angle;                		
                        HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
                        HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
                        HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
                        HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
                        
                        xcrd.x=(float) (tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta;
                        // Moving s along the travel direction means moving s/sinbeta down edge x =
                        // 0. So the point rolled through tmpAngle starts (angle −
                        // tmpAngle)·r/sinbeta below y = Height before the curl offset is applied.
                        xcrd.y=(float) (Height-(r * angle - r * tmpAngle)/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                        xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
                                                
                        txcrd.u=0;
                        // v is that flat y divided by Height, so the texel comes from where the
                        // point lay before curling.
                        txcrd.v=(Height-(angle*r-r*tmpAngle)/sinbeta)/Height;	                    
                        listFront.add(xcrd);
                        listtextcrds.add(txcrd);                      
                        
                        // At the last sample (i = depth) the two edge points coincide at corner
                        // (0, Height), so only one vertex is added for it.
                        if(i == depth)                        	                       
                        	break;
                        
                    	ycrd.x=(float) ((r * angle - r * tmpAngle )/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
                     	ycrd.y=(float) (Height-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                        ycrd.z=xcrd.z;
                        
                    	// A point at travel distance s on edge y = Height lies s/cosbeta from x =
                    	// 0; dividing by Width gives u.
                    	tycrd.u=(angle*r-r*tmpAngle)/cosbeta/Width;
                        tycrd.v=1;
                       
		                listFront.add(ycrd);
		                listtextcrds.add(tycrd);                      
                    }
                }
                else
                {
                	// Past π the cylinder holds a full half turn. tmpAngle sweeps 0..π, and the
                	// rolled-over corner (0, Height) is added last, flat at depth −2r with offset
                	// (2·angle − π)·r. Example: angle 4 and r 0.3 give an offset of 1.457.
                	for(int i = 0; i <= (int)depth; i++) 
                    {
                		tmpAngle = (i/depth)*Pai;
                		
                		if(tmpAngle<=Pai)
                		{
                			HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
                            HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
                	        HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
                	        HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
                            xcrd.x=(float) (tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta;
                            xcrd.y=(float) (Height-(r * angle - r * tmpAngle)/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                            xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
                                                    
                            txcrd.u=0;
                            txcrd.v=(Height-(r*angle-r*tmpAngle)/sinbeta)/Height;	                    
                            listFront.add(xcrd);
                            listtextcrds.add(txcrd);                      
                                                    
    		            	ycrd.x=(float) ((r * angle - r * tmpAngle )/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
                         	ycrd.y=(float) (Height-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                            ycrd.z=xcrd.z;
                            
                        	tycrd.u=(r*angle-r*tmpAngle)/cosbeta/Width;
                            tycrd.v=1;
                           
			                listFront.add(ycrd);
			                listtextcrds.add(tycrd);                      
                        }
                    }
                	
                	HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
                	xcrd.x=(2*angle-Pai)*r*cosbeta;
                	xcrd.y=Height-(2*angle-Pai)*r*sinbeta;
                	xcrd.z=-2*r;
                	
                    txcrd.u = 0;
	                txcrd.v = 1;
	                
	                listFront.add(xcrd);
	                listtextcrds.add(txcrd);
                }                                
			}
			else
			{				
				// Second phase: the fold has passed corners (0,0) and (Width, Height). Corner
				// (Width, 0), at distance 2·Height·sinbeta, stays flat until angle·r reaches that
				// distance.
				if(angle <= (Height * 2 * sinbeta) / r) 
				{		
					listFront.add(new HiAnimationUtility.WorldCoord(Width, 0, 0));
		            listtextcrds.add(new HiAnimationUtility.TextCoord(1, 0));
				}
				
				// Samples rolled less than angle − Height·sinbeta/r lie on edges y = 0 and x =
				// Width (v = 0, u = 1); the rest lie on x = 0 and y = Height as in the first
				// phase. Example: Width = Height = 2, r 0.4, angle 4.32 give Height·sinbeta/r =
				// 3.536, so samples below tmpAngle 0.785 use the far edges.
				if(angle <= (Height * sinbeta) / r + Pai) 
				{					
					for(int i = 0; i <= (int)depth; i++) 
	                {
						tmpAngle = (i/depth)*Pai;

						HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
	                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
	                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
	                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
						
						if(tmpAngle < angle - (Height * sinbeta) / r) 
						{
							// A point on y = 0 at x has travel distance x·cosbeta +
							// Height·sinbeta. Solving for a point rolled through tmpAngle gives x
							// = (angle − tmpAngle)·r/cosbeta − Height·sinbeta/cosbeta, as written.
							xcrd.x=(float) ((angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                    	xcrd.y=(float) -((tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                       	xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
	                    	
	                       	txcrd.u=(angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta/Width;
	                        txcrd.v=0;
	                       
			                listFront.add(xcrd);
			                listtextcrds.add(txcrd);                      

							ycrd.x=(float) (Width+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                     	ycrd.y=(float) (Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                        ycrd.z=xcrd.z;
	                        
	                    	tycrd.u=1;
	                        tycrd.v=(Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta)/Height;
	                       
			                listFront.add(ycrd);
			                listtextcrds.add(tycrd);                      
						}
						else if(tmpAngle >= (angle-(Height * sinbeta) / r) && tmpAngle <= Pai) 
						{							
							xcrd.x=(float) ((tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                    	xcrd.y=(float) (Height-(r * angle - r * tmpAngle)/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                       	xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
	                    	
	                       	txcrd.u=0;
	                        txcrd.v=(Height-(r*angle-r*tmpAngle)/sinbeta)/Height;	                    
	                        listFront.add(xcrd);
	                        listtextcrds.add(txcrd);                      
		                                                
			            	ycrd.x=(float) ((r * angle - r * tmpAngle )/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                     	ycrd.y=(float) (Height-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                        ycrd.z=xcrd.z;
	                        
	                    	tycrd.u=(r*angle-r*tmpAngle)/cosbeta/Width;
	                        tycrd.v=1;
	                       
			                listFront.add(ycrd);
			                listtextcrds.add(tycrd);                      
						}
	                }
					// Corner (0, Height) lies flipped flat at depth −2r, exactly as in the first
					// phase.
					HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
					xcrd.x=(2*angle-Pai)*r*cosbeta;
					xcrd.y=Height-(2*angle-Pai)*r*sinbeta;
					xcrd.z=-2*r;
	                    	
	                txcrd.u = 0;
	                txcrd.v = 1;
	                listFront.add(xcrd);
	                listtextcrds.add(txcrd);
				}
	            else if (angle < (Height * 2 * sinbeta) / r)
	            {		            
	                for(int i = 0; i <= (int)depth; i++) 
		            {
		            	tmpAngle = (i/depth)*Pai;

	                    HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
	                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
	                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
	                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();

		            	if(tmpAngle <= Pai)
		            	{
		                	xcrd.x=(float) ((angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
                        	xcrd.y=(float) -((tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                           	xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
                        	
                           	txcrd.u=(angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta/Width;
                            txcrd.v=0;
                           
    		                listFront.add(xcrd);
    		                listtextcrds.add(txcrd);                      

    						ycrd.x=(float) (Width+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
                         	ycrd.y=(float) (Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
                            ycrd.z=xcrd.z;
                            
                        	tycrd.u=1;
                            tycrd.v=(Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta)/Height;
                           
    		                listFront.add(ycrd);
    		                listtextcrds.add(tycrd);
		                } 
		            }
	                                
                	HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
                    HiAnimationUtility.WorldCoord zcrd = new HiAnimationUtility.WorldCoord();
                    HiAnimationUtility.TextCoord tzcrd = new HiAnimationUtility.TextCoord();
                	                	
                    xcrd.x=((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	xcrd.y=-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;
                	xcrd.z=-2*r;
                	
                    txcrd.u = 0;
	                txcrd.v = 0;
	                listFront.add(xcrd);
	                listtextcrds.add(txcrd);
	                                                           
	                ycrd.x=Width+((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	ycrd.y=Height-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;
                	ycrd.z=-2*r;	                	   
                    
                    tycrd.u = 1;
	                tycrd.v = 1;	               
	                listFront.add(ycrd);
	                listtextcrds.add(tycrd);
	                                
                	zcrd.x=(2*angle-Pai)*r*cosbeta;
                	zcrd.y=Height-(2*angle-Pai)*r*sinbeta;	                	
                	zcrd.z=-2*r;                       
                    
                	tzcrd.u = 0;
	                tzcrd.v = 1;
	                listFront.add(zcrd);
	                listtextcrds.add(tzcrd);
	            }
	            else if (angle < (Height * 2 * sinbeta) / r + Pai)
	            {
	            	 float firstAngle = angle - (Height * 2 * sinbeta) / r;
	                 for(int i = 0; i <= (int)depth; i++) 
		             {
		            	tmpAngle = firstAngle + (i/depth)*(Pai-firstAngle);

		                // The first sample equals firstAngle exactly, and its point is corner
		                // (Width, 0) on the cylinder, with texture (1, 0). Here (angle −
		                // Height·sinbeta/r − firstAngle)·r/cosbeta = Height·sinbeta/cosbeta =
		                // Width.
		                if (angle - (Height * 2 * sinbeta) / r == tmpAngle) 
		                {
	                        HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
		                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
		                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
		                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
		                    
		                    xcrd.x=(float) ((angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                    	xcrd.y=(float) -((tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                       	xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
	                    	
	                       	txcrd.u=1;
	                        txcrd.v=0;
	                       
			                listFront.add(xcrd);
			                listtextcrds.add(txcrd);                      
    	                    
	                        listFront.add(xcrd);
	                        listtextcrds.add(txcrd);
                        } 
		                else if (angle - (Height * 2 * sinbeta) / r < tmpAngle && tmpAngle <= Pai) 
		                {	                   
	                        HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
		                    HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
		                    HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
		                    HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
		                    
	                        xcrd.x=(float) ((angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                    	xcrd.y=(float) -((tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                       	xcrd.z=-(float) (r - r * Math.cos(tmpAngle));
	                    	
	                       	txcrd.u=(angle-(Height * sinbeta) / r-tmpAngle)*r/cosbeta/Width;
	                        txcrd.v=0;
	                       
			                listFront.add(xcrd);
			                listtextcrds.add(txcrd);                      

							ycrd.x=(float) (Width+(tmpAngle * r - r * Math.sin(tmpAngle))*cosbeta);
	                     	ycrd.y=(float) (Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta-(tmpAngle * r - r * Math.sin(tmpAngle))*sinbeta);
	                        ycrd.z=xcrd.z;
	                        
	                    	tycrd.u=1;
	                        tycrd.v=(Height-(angle-(Height * sinbeta) / r-tmpAngle)*r/sinbeta)/Height;
	                       
			                listFront.add(ycrd);
			                listtextcrds.add(tycrd);    
		                } 
		            }
		            
	                // Flat corners follow: (0,0) and (Width, Height) with their shared offset,
	                // then corner (0, Height).
	                HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord zcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord tzcrd = new HiAnimationUtility.TextCoord();
	                
                    xcrd.x=((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	xcrd.y=-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;
                	xcrd.z=-2*r;
                	
                    txcrd.u = 0;
	                txcrd.v = 0;
	                listFront.add(xcrd);
	                listtextcrds.add(txcrd);
	                                    	                
	                ycrd.x=Width+((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	ycrd.y=Height-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;
                	ycrd.z=-2*r;	                	   
                    
                    tycrd.u = 1;
	                tycrd.v = 1;
	                
	                listFront.add(ycrd);
	                listtextcrds.add(tycrd);

	                zcrd.x=(2*angle-Pai)*r*cosbeta;
                	zcrd.y=Height-(2*angle-Pai)*r*sinbeta;	                	
                	zcrd.z=-2*r;                       
                    
                	tzcrd.u = 0;
	                tzcrd.v = 1;
	                
	                listFront.add(zcrd);
	                listtextcrds.add(tzcrd);
	                                	                	               
	                listFront.add(zcrd);
	                listtextcrds.add(tzcrd);
	            }
	            else
	            {
	                HiAnimationUtility.WorldCoord xcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord txcrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord ycrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord tycrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord zcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord tzcrd = new HiAnimationUtility.TextCoord();
	                HiAnimationUtility.WorldCoord wcrd = new HiAnimationUtility.WorldCoord();
	                HiAnimationUtility.TextCoord twcrd = new HiAnimationUtility.TextCoord();
	                
                    xcrd.x=Width+((angle-(Height * 2 * sinbeta) / r)*2-Pai)*r*cosbeta;
                	xcrd.y=-((angle-(Height * 2 * sinbeta) / r)*2-Pai)*r*sinbeta;
                	xcrd.z=-2*r;
                	
                    txcrd.u = 1;
	                txcrd.v = 0;
	                
	                listFront.add(xcrd);
	                listtextcrds.add(txcrd);
	                	            
					listFront.add(xcrd);
		            listtextcrds.add(txcrd);
	                
	                ycrd.x=((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	ycrd.y=-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;
                	ycrd.z=-2*r;
                	
                    tycrd.u = 0;
	                tycrd.v = 0;

	                listFront.add(ycrd);
	                listtextcrds.add(tycrd);

	                zcrd.x=Width+((angle-(Height * sinbeta) / r)*2-Pai)*r*cosbeta;
                	zcrd.y=Height-((angle-(Height * sinbeta) / r)*2-Pai)*r*sinbeta;	                	   
                    zcrd.z=-2*r;
                    
                    tzcrd.u = 1;
	                tzcrd.v = 1;	               

	                listFront.add(zcrd);
	                listtextcrds.add(tzcrd);

	                wcrd.x=(2*angle-Pai)*r*cosbeta;
                	wcrd.y=Height-(2*angle-Pai)*r*sinbeta;                  
                	wcrd.z=-2*r;
                	
                    twcrd.u = 0;
	                twcrd.v = 1;
	                listFront.add(wcrd);
	                listtextcrds.add(twcrd);
	                
	                listFront.add(wcrd);
	    	        listtextcrds.add(twcrd);
	            }
			}
		}

		@Override
		public void draw(GL10 gl) 
		{			
            // Starts each frame from the identity matrix before the transform below is applied.
            GLES10.glLoadIdentity();

    		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

			// Textures must be loaded before mTextureID is used; index 0 goes with the current
			// bitmap and index 1 with the next bitmap.
			loadTexture(gl);
            
			if(Radius>0)
			{		
				// The next page is drawn first with alpha equal to time squared and additive
				// blending, so it fades in slowly: at time 0.5 the alpha is 0.25.
				GLES10.glColor4f(1f, 1f, 1f,mNormalizedTime*mNormalizedTime);
				GLES10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

				GLES10.glEnable(GL10.GL_BLEND);
				HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight),bmNextDraw, bmNextDraw, mTextureID[1]);
				GLES10.glDisable(GL10.GL_BLEND);

				// Back to opaque white so the curled page is not tinted by the fade alpha.
				GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				float tmp=Height*Height+Width*Width;
				float sinbeta = (float)(Width/Math.sqrt(tmp));
				float cosbeta = (float)(Height/Math.sqrt(tmp));
				// Uses the same margin term as the end check in generateCoordinates, and dividing
				// by Radius makes angle·Radius reach that bound at time 1. Example: Width = Height
				// = 2, Radius 0.4 and no margin give (2.828 + 0.628)/0.4 ≈ 8.64, so time 0.5 gives
				// an angle of about 4.32.
				if(rightblank>topblank){
					mAngle=mNormalizedTime*(Height*2*sinbeta+Radius*Pai/2+rightblank*cosbeta)/Radius;
				}else{
					mAngle=mNormalizedTime*(Height*2*sinbeta+Radius*Pai/2+topblank*sinbeta)/Radius;
				}
				generateCoordinates(depth,Radius,mAngle,rightblank,topblank);
		        // Page coordinates run from (0,0) to (Width, Height). The translate centres them
		        // on the origin, then the 180° turn about the x axis flips y and z. Push and pop
		        // keep this transform out of the rest of the frame.
		        gl.glPushMatrix();
			    gl.glRotatef(180, -1, 0, 0);	
			    gl.glTranslatef(-Width/2,-Height/2, 0);

			    HiAnimationUtility.draw3D(gl,listFront,listtextcrds,mTextureID[0],mTextureID[1], mVertexBufA, mTextBufferA);

			    gl.glPopMatrix();
			}
			else
			{						
				// Fallback when Radius is not positive: the next page is drawn in full and the
				// current page shrinks toward the centre.
				HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight),bmNextDraw, bmNextDraw, mTextureID[1]);	
			
				RectF range=new RectF(0,0,mWidth,mHeight);
				// Each side moves in by half the view size times time. For an 800×600 view at time
				// 0.5 the range is (200,150)–(600,450), and at time 1 it has no area.
				range.left  +=( mWidth/2.0f)  *mNormalizedTime;
				range.right -=( mWidth/2.0f)  *mNormalizedTime;
				range.top   +=( mHeight/2.0f) *mNormalizedTime;
				range.bottom-=( mHeight/2.0f) *mNormalizedTime;
				HiAnimationUtility.drawBitmap(gl, new Rect(0, 0, mWidth, mHeight),bmCurDraw, range, mTextureID[0]);
			}
		}
	}

}

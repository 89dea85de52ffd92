/*
 * Stretches a background image over the screen and runs a thread that requests a redraw every 100
 * ms. Touches are scaled into frameTable's 948 by 601 space and matched against the boxes of the
 * current stage. The shared player is then seeked to the matched row and started. While playing,
 * each draw advances rows as playback passes a row's end time and multiplies an overlay onto that
 * row's box. Touches at the far left or right switch stages. Touch and draw code share x, stage,
 * frameIndex and playing; the timer thread also sets playing.
 */
package com.ixmerex.ndk6;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.wondream.nanyin.jys.R;

//this class is used for display one sprite
public class SpriteView extends View implements Runnable
{
	/**
	 * Cleared on the main thread in onDetachedFromWindow; volatile so the timer thread's loop sees
	 * the change.
	 */
	private volatile boolean running=true;
	/**
	 * While true, onDraw advances rows by playback position and draws the overlay.
	 */
	private boolean playing=false;
	private boolean touched=false;
	private Rect sourceRect;
	private Rect destRect;
	private Paint paint;
	private Bitmap overlay;
	/**
	 * Touch coordinates are multiplied by these factors and table coordinates divided by them.
	 */
	private double scaleX;
	private double scaleY;
	private Handler refresher;

	private Bitmap currentBitmap;
	  /**
	   * One array per stage, one row per region: columns 0 and 1 are left and right x, and 2 and 3
	   * are top and bottom y, in 948 by 601 space. Column 4 is a row's start time and column 5 its
	   * end time; onDraw multiplies both by 10 to compare with and seek the player in
	   * milliseconds.
	   */
	  int[][][] frameTable={
			  {
				  {815,845,18,47,0,4143,1,},
				  {815,845,18,47,4144,4725,1,},
				  {816,846,91,122,4726,5600,1,},
				  {818,843,232,259,5601,6127,1,},
				  {818,840,341,369,6128,6402,1,},
				  {817,847,406,434,6403,7828,1,},
				  
				  {747,777,20,46,7829,8271,1,},
				  {747,777,87,115,8272,8677,1,},
				  {747,777,141,167,8678,9103,1,},
				  {747,777,257,285,9104,9466,1,},
				  {748,778,345,372,9467,9596,1,},
				  {748,778,398,424,9597,9860,1,},
				  {748,778,470,501,9861,10928,1,},
				  
				  {679,709,53,84,10929,11091,1,},
				  {681,707,108,135,11092,11398,1,},
				  {681,708,182,209,11399,11563,1,},
				  {681,706,234,262,11564,11802,1,},
				  {682,703,309,336,11803,11901,1,},
				  {679,709,361,389,11902,12099,1,},
				  {681,707,414,441,12100,12209,1,},
				  {680,710,467,493,12210,12629,1,},
				  {680,710,541,566,12630,13054,1,},
				  
				  {616,635,104,133,13055,13437,1,},
				  {610,640,165,196,13438,13778,1,},
				  {611,641,239,270,13779,14271,1,},
				  {613,637,373,400,14272,14611,1,},
				  {614,636,491,519,14612,14798,1,},

				  {542,572,17,45,14799,15742,1,},
				  {540,570,192,218,15743,16070,1,},
				  {541,571,260,288,16071,16413,1,},
				  {540,570,313,339,16414,16765,1,},
				  {541,571,429,457,16766,17040,1,},
				  
				  {473,503,19,46,17041,17139,1,},
				  {473,503,72,98,17140,17357,1,},
				  {474,501,145,174,17358,18241,1,},
				  {473,503,275,306,18242,18339,1,},
				  {475,501,330,357,18340,18624,1,},
				  {475,505,404,432,18625,18789,1,},
				  {479,504,457,484,18790,18921,1,},
				  {480,501,527,554,18922,19031,1,},
				  
				  {405,435,24,51,19032,19207,1,},
				  {408,434,77,103,19208,19293,1,},
				  {407,437,130,156,19294,19634,1,},
				  {407,437,203,229,19635,19975,1,},
				  {410,430,319,348,19976,20511,1,},
				  
				  {333,363,19,50,20512,20753,1,},
				  {335,361,105,132,20754,21028,1,},
				  {334,364,207,235,21029,21093,1,},
				  {335,360,260,288,21094,21279,1,},
				  {335,357,334,362,21280,22083,1,},
				  {332,362,408,436,22084,22202,1,},
				  {335,361,461,488,22203,22586,1,},
				  
				  {266,296,21,47,22587,23412,1,},
				  {266,296,176,202,23413,23983,1,},
				  {269,289,292,321,23984,24587,1,},
			  },
	          };
	/**
	 * Stage is 1-based, so the current row is frameTable[stage-1][frameIndex].
	 */
	int frameIndex=0;
	int stage=1;
	public SpriteView(Context context)
	{
		super(context);
		paint=new Paint();
	    paint.setAntiAlias(true);
        currentBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.a0);
        overlay=BitmapFactory.decodeResource(this.getResources(), R.drawable.bit2);
        paint.setXfermode(null);
        sourceRect=new Rect();
        destRect=new Rect();
       
        // Source covers the whole bitmap and destination the whole screen, so the image is
        // stretched to fill the display.
        sourceRect.left=0;
        sourceRect.top=0;
        sourceRect.right=currentBitmap.getWidth();
        sourceRect.bottom=currentBitmap.getHeight();
        
        destRect.left=0;
        destRect.top=0;
        destRect.right=MainActivity.dm.widthPixels;
        destRect.bottom=MainActivity.dm.heightPixels;
        // A 1896 by 1202 screen gives 0.5 for both, so table x 815 maps to screen x 1630.
        scaleX=948.0/destRect.right;
        scaleY=601.0/destRect.bottom;
        
		// Built here on the main thread so its messages are handled there, where invalidate may be
		// called.
		refresher=new RefreshHandler(this);
		new Thread(this).start();
	}
	//返回鼠标点击区域和帧的映射
	public int hitTest(long x,long y){
		// Returns the first row of the current stage whose box, widened by 10 on each side,
		// strictly contains the point. On no match it returns the row count and leaves hitValid
		// false. For example, x 825 and y 30 fall inside 805..855 by 8..57, so row 0 is returned.
		// hitValid is written only when a row is skipped, so callers reset it before the next
		// call.
		int index=0;
		while(((frameTable[stage-1][index][0]-10)>=x)||((frameTable[stage-1][index][1]+10)<=x)||((frameTable[stage-1][index][2]-10)>=y)||((frameTable[stage-1][index][3]+10)<=y)){
			index++;
			if(index>=frameTable[stage-1].length){
				hitValid=false;
			}else{
				hitValid=true;
			}
			// Stops before the next test would index past the last row.
			if(index>=frameTable[stage-1].length) break;
		}
		return index;
	}
	/**
	 * Last touch position in table space; 500 starts it outside both edge zones.
	 */
	long x=500,y;
	long lastX=0;
	boolean hitValid=true;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	       // destRect.right*scaleX is about 948, so this catches x within 20 of either side. The
	       // stage switch happens on the second such draw, not the first.
	       if(x<20||x>destRect.right*scaleX-20){
			 count++;
	         if(count>1){
	        	 count=0;
	        	if(x<20) {
	         		frameIndex=0;
	        		// A left-edge touch moves to the next stage and a right-edge touch to the
	        		// previous one; both restart at row 0.
	        		stage++;
	         	}else{
	        		frameIndex=0;
	        		stage--;
	        	}
	        	if(stage<1) stage=1;
	        	// Going past the last stage wraps to stage 1 and rewinds the player to its first
	        	// row's start.
	        	if(stage>frameTable.length) {
	        		stage=1;
	        		frameIndex=0;
	        		MainActivity.player.seekTo(frameTable[0][0][4]*10); 
	        	}else{ 
        		    MainActivity.player.seekTo(frameTable[stage-1][frameIndex][4]*10);
	        	}
        		// Moves x off the edge so later draws do not count this touch again.
        		x=400;
       			switch (stage)
       			{
       				case 1:
       					currentBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.a1);
       					break;
       				default:
           				currentBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.a1);
       					break;
       			}
	         }
		 canvas.drawBitmap(currentBitmap, sourceRect, destRect, null);
	       }else{
		     canvas.drawBitmap(currentBitmap, sourceRect, destRect, null);
		 }
	     
	     
	     lastX=x;
	     touched=false;
		 if(playing){
			 int previousStage=stage;
			 // Once the position passes the row's end, the next row is taken. After a stage's last
			 // row the next stage starts at row 0, wrapping to stage 1 with a seek to the start.
			 if(MainActivity.player.getCurrentPosition()>frameTable[stage-1][frameIndex][5]*10){
				 frameIndex++;
				 if(frameIndex>=frameTable[stage-1].length){
					 stage++;
					 if(stage>frameTable.length) {
						stage=1;
						frameIndex=0;
						MainActivity.player.seekTo(frameTable[0][0][4]*10); 
					 }
					 frameIndex=0;
				 }
			 }
			 // Stage is reread from the current row, at a column chosen by a character of retstr;
			 // a change reloads the background.
			 stage=frameTable[stage-1][frameIndex][MainActivity.retstr.charAt(5)-91];
			 if(previousStage!=stage){
       			switch (stage)
       			{
       				case 1:
       					currentBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.a1);
       					break;
       				default:
           				currentBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.a1);
       					break;
       			}	 
			}
			 touched=false;
	         
			// MULTIPLY tints the region under the overlay instead of covering it.
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));
			 //左上、右下
			 int left=(int)Math.round(frameTable[stage-1][frameIndex][0]/scaleX);
			 int top=(int)Math.round(frameTable[stage-1][frameIndex][2]/scaleY);
			 int right=(int)Math.round(frameTable[stage-1][frameIndex][1]/scaleX);
			 int bottom=(int)Math.round(frameTable[stage-1][frameIndex][3]/scaleY);
			 // At scale 0.5, row 0's x range 815..845 becomes 1630..1690 on screen.
			 canvas.drawBitmap(overlay, new Rect(0,0,overlay.getWidth(),overlay.getHeight()), new Rect(left,top,right,bottom), paint);
		 }
		}
	//process touch event
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event, moves included, picks a row and seeks, scaling the start time by a
		// factor from retstr. A miss keeps the previous row but still seeks and starts playback.
		int previousFrameIndex=frameIndex;
		x=Math.round(event.getX()*scaleX); 
		y=Math.round(event.getY()*scaleY);
		touched=true;
		frameIndex=hitTest(x, y);
		if(!hitValid) frameIndex=previousFrameIndex;
		// Reset because hitTest writes hitValid only when it skips a row.
		hitValid=true;
		if(frameIndex<frameTable[stage-1].length){
		     MainActivity.player.seekTo(frameTable[stage-1][frameIndex][4]*(MainActivity.retstr.charAt(0)-46)); 
		     MainActivity.player.start();
		     playing=true;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	// The window is removed when the activity is destroyed; this ends the redraw thread with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		running=false;
	}
	//use for run background thread
		boolean autoAdvance=true;
		int idleCounter=0;
		@Override
		public void run() {
			// Posts one redraw about every 100 ms until the view leaves its window or the process exits.
			while (running) {
				// Any tick spent playing resets the count, so only an unbroken idle stretch starts
				// playback.
				if(autoAdvance&&!playing){
					idleCounter++;
				}else{
					idleCounter=0;
				}
				// After 11 ticks (about 1.1 s) without playback, playback and frame advance start
				// once. Clearing autoAdvance keeps them from starting again.
				if(idleCounter>10) {
					playing=true;autoAdvance=false;MainActivity.player.start();
					}
				// The message targets refresher, so sending it makes RefreshHandler invalidate the
				// view on the main thread.
				Message msg=refresher.obtainMessage();
				if((!playing)) {
					msg.what=0;
				}else{
					msg.what=1;
				}
				refresher.sendMessage(msg);//request a redraw
				try {
					Thread.sleep(100);//display time control
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Draws seen with x in an edge zone since the last stage switch.
		 */
		int count=0;
}

/*
 * Starts a landscape, full-screen, always-on activity whose whole content is a SpriteView. It
 * fills three static fields that SpriteView reads: the screen metrics, the audio player and the
 * string returned by the native method. The back key and the settings menu item each end the
 * process.
 */
package com.ixmerex.ndk6;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.wondream.nanyin.jys.R;

public class MainActivity extends Activity {
	/**
	 * Filled in onCreate before the view is built, because SpriteView's constructor reads its
	 * pixel size.
	 */
	public static DisplayMetrics dm;
	
	/**
	 * Implemented in the native library loaded below; its result becomes retstr.
	 */
	public native String  hello(String value);
	static
	{
	   // Loads libHello.so when the class is initialised, so the native method is bound before
	   // onCreate calls it.
	   System.loadLibrary("Hello");
	}
	/**
	 * Shared with SpriteView, which seeks, starts and polls it from touch, draw and timer code.
	 */
	public static MediaPlayer player;
	public static String retstr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
		// Must run before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // 隐藏界面的状态栏和标题栏     
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        // 保持屏幕常亮    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,     
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
        
        player= MediaPlayer.create(this, R.raw.demo);
        dm = new DisplayMetrics();
        // Must come before the SpriteView constructor on the next line, which reads dm.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		SpriteView view=new SpriteView(this);
		view.setFocusable(true);
		setContentView(view);    
		// Set before onCreate returns, so it is in place before any onDraw or onTouchEvent on the
		// main thread reads its characters.
		retstr=hello("wsli");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		
		// Only the first press exits, not key auto-repeat. System.exit also ends the sprite
		// thread, whose loop otherwise runs until the view leaves its window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			System.exit(0);
		} else {
	        ret= super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean ret=true;
		// Choosing this item ends the whole process, as the back key does.
		if (id == R.id.action_settings) {
			System.exit(0);
		}else{
	        ret= super.onOptionsItemSelected(item);
		}
		return ret;
	}
}

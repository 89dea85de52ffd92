/*
 * Redraws the view on the thread that built the handler whenever SpriteView's timer thread sends
 * it a message.
 */
package com.ixmerex.ndk6;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler{
	final SpriteView view;
	RefreshHandler(SpriteView view){
		super();
		this.view=view;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		view.invalidate();
	}
	
}

package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas{
	// Reports a fixed 208x208 screen regardless of the device
	public int getWidth() {
		return 208;
	}
 
	public int getHeight() {
		return 208;
	}
	
	protected FullCn() {
		// Every subclass starts full-screen, since this runs before its own constructor.
		this.setFullScreenMode(true);
    }
}

/*
 * Holds a label bitmap together with its integer x and y position.
 */
package com.gmail.fenyeer.puffsnow.bean;

import android.graphics.Bitmap;

public class LabelBean {
	
	private Bitmap labelBitmap;
	private int x;
	private int y;
	
}

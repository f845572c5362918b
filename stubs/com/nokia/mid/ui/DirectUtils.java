// Stand-in for the phone maker's UI extension, which no registry serves: hands out the DirectGraphics
// that Sprite draws flipped and rotated frames through. Written from its callers only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( Graphics g )
	{
		return new DirectGraphics( g );
	}
}

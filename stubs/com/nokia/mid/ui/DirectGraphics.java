// Stand-in for the phone maker's UI extension, which no registry serves: draws an image flipped and/or
// rotated through MIDP 2's Graphics.drawRegion. The manipulation turns the image counter-clockwise first,
// then flips it (the order Sprite.TRANSFORMS is written for). Written from its callers only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 1;
	public static final int FLIP_VERTICAL   = 2;
	public static final int ROTATE_90       = 4;
	public static final int ROTATE_270      = 8;

	// MIDP transforms by the matrix (x, y) -> (a*x + b*y, c*x + d*y) each one applies, as {a, b, c, d}
	private static final int[][] MATRICES =
	{
		{ 1, 0, 0, 1 }, { 0, -1, 1, 0 }, { -1, 0, 0, -1 }, { 0, 1, -1, 0 },
		{ -1, 0, 0, 1 }, { 0, -1, -1, 0 }, { 1, 0, 0, -1 }, { 0, 1, 1, 0 },
	};
	private static final int[] TRANSFORMS =
	{
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
	};

	private final Graphics g;

	DirectGraphics( Graphics g )
	{
		this.g = g;
	}

	public void drawImage( Image img, int x, int y, int anchor, int manipulation )
	{
		int[] m = { 1, 0, 0, 1 };
		if( ( manipulation & ROTATE_90 ) != 0 )
		{
			m = new int[] { m[ 2 ], m[ 3 ], -m[ 0 ], -m[ 1 ] };	// (x, y) -> (y, -x)
		}
		if( ( manipulation & ROTATE_270 ) != 0 )
		{
			m = new int[] { -m[ 2 ], -m[ 3 ], m[ 0 ], m[ 1 ] };	// (x, y) -> (-y, x)
		}
		if( ( manipulation & FLIP_HORIZONTAL ) != 0 )
		{
			m[ 0 ] = -m[ 0 ];
			m[ 1 ] = -m[ 1 ];
		}
		if( ( manipulation & FLIP_VERTICAL ) != 0 )
		{
			m[ 2 ] = -m[ 2 ];
			m[ 3 ] = -m[ 3 ];
		}
		int t = 0;
		while( m[ 0 ] != MATRICES[ t ][ 0 ] || m[ 1 ] != MATRICES[ t ][ 1 ] || m[ 2 ] != MATRICES[ t ][ 2 ] || m[ 3 ] != MATRICES[ t ][ 3 ] )
		{
			t++;
		}
		g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[ t ], x, y, anchor );
	}
}

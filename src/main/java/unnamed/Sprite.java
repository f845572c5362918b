/*
 * Draws one frame cut from a larger image, using the frame's offset, pivot, size and hit box.
 * Transforms 0 to 7 combine three bits: flip 1, mirror 2 and axis swap 4. draw maps them to Nokia
 * DirectGraphics values and clips to the frame rectangle. The getDraw and getHit methods give the
 * same rectangles relative to the draw point under any transform, and collides tests the hit box.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	private static final int TRANSFORM_NONE     = 0;
	private static final int TRANSFORM_MIRROR   = 2;
	private static final int TRANSFORM_FLIP     = 1;
	
	// Swaps the x and y axes
	private static final int TRANSFORM_ROTATE90 = 4;
	
	// DirectGraphics manipulation for each transform value
	public static final short[] TRANSFORMS =
	{
		TRANSFORM_NONE, //0
		DirectGraphics.FLIP_VERTICAL, //1
		DirectGraphics.FLIP_HORIZONTAL,         //2
		DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.FLIP_VERTICAL,      //3
		DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90,         //4
		DirectGraphics.ROTATE_270,
		DirectGraphics.ROTATE_90,
		DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_270,
	};
	
	/**
	 * May hold many frames; draw clips each call to this frame's rectangle.
	 */
	private Image image;
	
	public short offsetX;
	public short offsetY;
	
	public short width;
	public short height;
	
	public short hitOffsetX;
	public short hitOffsetY;
	
	public short hitWidth;
	public short hitHeight;
	
	/**
	 * Image coordinates of the frame's top-left corner: draw shifts the image by -pivot so that
	 * point lands on the frame rectangle.
	 */
	public short pivotX;
	public short pivotY;
	
	public Sprite( Image img )
	{
		this.image = img;
	}
	
	/**
	 * Expects at least ten values, in the order offset, pivot, size, hit offset, hit size.
	 */
	public void setFrameData( short[] values )
	{
		this.offsetX = values[ 0 ];
		this.offsetY = values[ 1 ];
		
		this.pivotX = values[ 2 ];
		this.pivotY = values[ 3 ];

		this.width  = values[ 4 ];
		this.height = values[ 5 ];
		
		this.hitOffsetX = values[ 6 ];
		this.hitOffsetY = values[ 7 ];

		this.hitWidth  = values[ 8 ];
		this.hitHeight = values[ 9 ];
	}
	
	public void draw( Graphics g, int x, int y, int transform )
	{
		// Screen pos
		x += this.getDrawX( transform );
		y += this.getDrawY( transform );
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Translation
		int oldTX = 0;
		int oldTY = 0;
		
		// For transformed draws, the Graphics translation is removed and folded into x, y and the
		// clip, then restored after the draw. Untransformed draws keep it as it is.
		if( transform != TRANSFORM_NONE )
		{
			oldTX = g.getTranslateX();
			oldTY = g.getTranslateY();
			
			if( oldTX != 0 || oldTY != 0 )
			{
				g.translate( -oldTX, -oldTY );
				
				x += oldTX;
				y += oldTY;
				
				g.setClip( clipX + oldTX, clipY + oldTY, clipWidth, clipHeight );
			}
		}

		// Clipping
		g.clipRect( x, y, this.getDrawWidth( transform ), this.getDrawHeight( transform ) );
		
		// Image coords
		int imageX = ( transform & TRANSFORM_MIRROR ) == 0
				? -this.pivotX
				: this.width + this.pivotX - this.image.getWidth();
		int imageY = ( transform & TRANSFORM_FLIP ) == 0
				? -this.pivotY
				: this.height + this.pivotY - this.image.getHeight();
		
		// With the axis-swap bit set, the x and y image shifts trade places.
		x += ( transform & TRANSFORM_ROTATE90 ) == 0
				? imageX
				: imageY;
		y += ( transform & TRANSFORM_ROTATE90 ) == 0
				? imageY
				: imageX;
		
		// Draw
		if( transform == TRANSFORM_NONE )
		{
			g.drawImage( this.image, x, y, Graphics.TOP|Graphics.LEFT );
		}
		else
		{
			DirectUtils.getDirectGraphics( g ).drawImage( this.image, x, y, Graphics.TOP|Graphics.LEFT, TRANSFORMS[transform] );
		}
		
		// Reset translation
		if( transform != TRANSFORM_NONE )
		{
			if( oldTX != 0 || oldTY != 0 )
			{
				g.translate( oldTX, oldTY );
			}
		}
		
		// Reset clipping
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
	
	/**
	 * True when the mirror bit 2 is set, whatever the other bits.
	 */
	public static boolean isMirrored( int transform )
	{
		if( ( transform & TRANSFORM_MIRROR ) != 0 )
		{
			return true;
		}
		
		return false;
	}
	
	public int getDrawX( int transform )
	{
		// Mirroring reflects the frame across the draw point. Example: offsetX -4 and width 16
		// span -4 to 12; mirrored, -(-4+16) = -12 spans -12 to 4.
		if( ( transform & TRANSFORM_ROTATE90 ) != 0 )
		{
			return ( transform & TRANSFORM_FLIP ) == 0 ? this.offsetY : -( this.offsetY + this.height );
		}
		else
		{
			return ( transform & TRANSFORM_MIRROR ) == 0 ? this.offsetX: -( this.offsetX + this.width );
		}
	}
	
	public int getDrawY( int transform )
	{
		if( ( transform & TRANSFORM_ROTATE90 ) != 0 )
		{
			return ( transform & TRANSFORM_MIRROR ) == 0 ? this.offsetX: -( this.offsetX + this.width );
		}
		else
		{
			return ( transform & TRANSFORM_FLIP ) == 0 ? this.offsetY : -( this.offsetY + this.height );
		}
	}
	
	public int getDrawWidth( int transform )
	{
		return ( transform & TRANSFORM_ROTATE90 ) == 0 ? this.width: this.height;
	}
	
	public int getDrawHeight( int transform )
	{
		return ( transform & TRANSFORM_ROTATE90 ) == 0 ? this.height: this.width;
	}
	
	public final int getHitX( int transform )
	{
		// Same reflection as getDrawX, applied to the hit box placed at offset plus hitOffset.
		if( ( transform & TRANSFORM_ROTATE90 ) != 0 )
		{
			return ( transform & TRANSFORM_FLIP ) == 0
					? this.offsetY + this.hitOffsetY
					: -( this.offsetY + this.hitOffsetY + this.hitHeight );
		}
		else
		{
			return ( transform & TRANSFORM_MIRROR ) == 0
					? this.offsetX + this.hitOffsetX
					: -( this.offsetX + this.hitOffsetX + this.hitWidth );
		}
	}
	
	public final int getHitY( int transform )
	{
		if( ( transform & TRANSFORM_ROTATE90 ) != 0 )
		{
			return ( transform & TRANSFORM_MIRROR ) == 0
					? this.offsetX + this.hitOffsetX
					: -( this.offsetX + this.hitOffsetX + this.hitWidth );
		}
		else
		{
			return ( transform & TRANSFORM_FLIP ) == 0
					? this.offsetY + this.hitOffsetY
					: -( this.offsetY + this.hitOffsetY + this.hitHeight );
		}
	}
	
	public final int getHitWidth( int transform )
	{
		return ( transform & TRANSFORM_ROTATE90 ) == 0 ? this.hitWidth : this.hitHeight;
	}
	
	public final int getHitHeight( int transform )
	{
		return ( transform & TRANSFORM_ROTATE90 ) == 0 ? this.hitHeight : this.hitWidth;
	}
	
	private static boolean rectsOverlap( int x, int y, int w, int h, int tx, int ty, int tw, int th )
	{
		// A rectangle with a side of zero or less never overlaps anything.
		if( w <= 0 || h <= 0 || tw <= 0 || th <= 0 )
		{
			return false;
		}
		
		int right = x + w;
		int bottom = y + h;
		
		int tRight = tx + tw;
		int tBottom = ty + th;
		
		// With positive sizes, each >= part always holds, so the test is the usual separating-edge
		// check. Touching edges count as apart: x=0, w=10 against tx=10 gives right == tx, so the
		// result is false.
		if(	( tRight >= tx && tRight <= x ) ||
			( tBottom >= ty && tBottom <= y ) ||
			( right >= x && right <= tx ) ||
			( bottom >= y && bottom <= ty ) )
		{
			return false;
		}
		
		return true;
	}
	
	public boolean collides( 
			int x1, int y1, int transform1, 
			int rx, int ry, int rw, int rh 
		)
	{
		// The hit box is placed relative to the given position under the given transform, then
		// tested against the given rectangle.
		return rectsOverlap(
				x1 + this.getHitX( transform1 ), y1 + this.getHitY( transform1 ),
				this.getHitWidth( transform1 ), this.getHitHeight( transform1 ),
				rx, ry, rw, rh
		);
	}
	
	public boolean collidesWith( 
			int x1, int y1, int transform1, 
			Sprite other, int x2, int y2, int transform2
		)
	{
		// The other sprite's hit box is placed at its own position and transform, then passed to
		// collides as a plain rectangle.
		return this.collides( 
				x1, y1, transform1,
				x2 + other.getHitX( transform2 ), y2 + other.getHitY( transform2 ), other.getHitWidth( transform2 ), other.getHitHeight( transform2 )
		);
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
	private Image image;
	
	public short frameX;
	public short frameY;
	public short frameWidth;
	public short frameHeight;
	public short hitOffsetX;
	public short hitOffsetY;
	public short hitWidth;
	public short hitHeight;
	public short srcX;
	public short srcY;
	
	public SpriteFrame(Image image)
	{
		this.image = image;
	}
	
	public final void setFrameData(short[] frameData)
    {
        frameX = frameData[0];
        frameY = frameData[1];
        srcX = frameData[2];
        srcY = frameData[3];
        frameWidth = frameData[4];
        frameHeight = frameData[5];
        hitOffsetX = frameData[6];
        hitOffsetY = frameData[7];
        hitWidth = frameData[8];
        hitHeight = frameData[9];
    }

	public final void draw(Graphics g, int x, int y, int transform)
    {
        final int drawX = x + flipX(transform);
        final int drawY = y + flipY(transform);
        
        final short width = frameWidth;
        final int height = frameHeight;
        
        final int sx = srcX;
        final int sy = srcY;

        if((width > 0) && (height > 0))
        {
            g.drawRegion(image, sx, sy, width, height, transform, drawX, drawY, Graphics.TOP |  Graphics.LEFT);
        }        
    }
    
    // transform bits: 4 swaps the axes, 2 flips horizontally, 1 flips vertically
    public static boolean isMirrored(int transform) {
    	return (transform & 2) != 0;
    }
    
    private int flipX(int transform)
    {
        if((transform & 4) != 0)
        {
            return (transform & 1) == 0
                ? frameY
                : -(frameY + frameHeight);
        }

        return (transform & 2) == 0
            ? frameX
            : -(frameX + frameWidth);
    }
    
    private int flipY(int transform)
    {
        if((transform & 4) != 0)
        {
            return (transform & 2) == 0
                ? frameX
                : -(frameX + frameWidth);
        }

        return (transform & 1) == 0
            ? frameY
            : -(frameY + frameHeight);
    }
    
    /** Reflect, possibly rotate, and return the X position of the collision box as an offset from the frame location. */
    private int getHitX(final int transform)
    {
        if((transform & 4) != 0)
        {
            return (transform & 1) == 0
                ? frameY + hitOffsetY
                : -(frameY + hitOffsetY + hitHeight);
        }

        return (transform & 2) == 0
            ? frameX + hitOffsetX
            : -(frameX + hitOffsetX + hitWidth);
    }
    
    /** Reflect, possibly rotate, and return the Y position of the collision box as an offset from the frame location. */
    private int getHitY(final int transform)
    {
        if((transform & 4) != 0)
        {
            return (transform & 2) == 0
                ? frameX + hitOffsetX
                : -(frameX + hitOffsetX + hitWidth);
        }

        return (transform & 1) == 0
            ? frameY + hitOffsetY 
            : -(frameY + hitOffsetY + hitHeight);
    }
    
    private int boundsWidth(final int transform)
    {
        return (transform & 4) == 0
            ? hitWidth
            : hitHeight;
    }
    
    private int boundsHeight(final int transform)
    {
        return (transform & 4) == 0
            ? hitHeight
            : hitWidth;
    }

    /** Does rectangle A overlap rectangle B? */
    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        if((aw <= 0) || (ah <= 0) || (bw <= 0) || (bh <= 0))
        {
        	return false;
        }

        final int aRight = ax + aw;
        final int aBottom = ay + ah;
        final int bRight = bx + bw;
        final int bBottom = by + bh;

        
        if(((bRight >= bx) && (bRight <= ax)) ||
                ((bBottom >= by) && (bBottom <= ay)) ||
                ((aRight >= ax) && (aRight <= bx)) ||
                ((aBottom >= ay) && (aBottom <= by)))
        {
        	return false;
        }

        return true;
    }

    /** Does this frame (rectangle A) overlap the other frame (rectangle B)? */
    private boolean overlapsFrame(int ax, int ay, int at, int bx, int by, int bw, int bh)
    {
        return overlaps(ax + getHitX(at), ay + getHitY(at),
        		boundsWidth(at), boundsHeight(at), bx, by, bw, bh);
    }

    /**
     * Does this frame (frame A) overlap the other frame (frame B)?
     *
     * @param ax frame A world X
     * @param ay frame A world Y
     * @param at transform of frame A. Can be one of the <code>TRANS_*</code>
     * constants in the <code>Sprite</code> class
     * @param b frame B
     * @param bx frame B X
     * @param by frame B Y
     * @param bt transform of frame B. Can be one of the <code>TRANS_*</code>
     * constants in the <code>Sprite</code> class
     */
    public final boolean collides(int ax, int ay, int at, SpriteFrame b, int bx, int by, int bt) {
        return overlapsFrame(ax, ay, at,
            bx + b.getHitX(bt), by + b.getHitY(bt),
            b.boundsWidth(bt), b.boundsHeight(bt));
    }
}

/*
 * Holds a list of actors and paints them relative to a focus actor. Without wrapping, the
 * horizontal scroll follows the focus x. With wrapping, the scroll moves by the focus's movement
 * shifted right by scrollShift, stays within one wrap width, and every actor is drawn three times,
 * one wrap width apart. Each draw marks an actor on screen or off screen and skips those off
 * screen unless culling is off. lastX is stored after each paint so the next paint can measure
 * movement.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ParallaxLayer extends Layer
{
  public Vector actors;
  public boolean scrolling = false;
  public byte scrollShift = 0;
  public boolean wrapping = false;
  /**
   * Held in pixels: it is converted with fromInt for scrollX but used unconverted as the
   * horizontal draw offset.
   */
  public short wrapWidth = 0;
  public int lastX;
  public int scrollX;
  private boolean cullEnabled = true;
  
  public ParallaxLayer()
  {
    this.actors = new Vector(6);
  }
  
  public void shiftActors(int delta)
  {
    int count = this.actors.size();
    for (int i = 0; i < count; i++) {
      ((Actor)this.actors.elementAt(i)).x += delta;
    }
  }
  
  public void addActor(Actor actor)
  {
    this.actors.addElement(actor);
  }
  
  public Vector getActors()
  {
    return this.actors;
  }
  
  public void setOwner(Actor owner)
  {
    this.focusActor = owner;
  }
  
  public void removeActor(Actor actor)
  {
    Log.warn(new StringBuffer().append("SIMPLE LAYER removed actor ID: ").append(actor.getGroup()).toString());
    this.actors.removeElement(actor);
  }
  
  public void clear()
  {
    this.actors.removeAllElements();
  }
  
  public void setCulling(boolean flag)
  {
    this.cullEnabled = flag;
  }
  
  public void update() {}
  
  public void paint(Graphics g, GameCanvas ctx)
  {
    if (!this.visible) {
      return;
    }
    if (!this.wrapping)
    {
      this.scrollX = this.focusActor.x;
    }
    else
    {
      // Subtraction binds tighter than >>, so the movement itself is shifted: focus moving 64
      // units with scrollShift 1 adds 32.
      this.scrollX += this.focusActor.x - this.lastX >> this.scrollShift;
      int wrapWidth = FixedMath.fromInt(this.wrapWidth);
      // A single correction per paint, which brings scrollX back in range when one step is smaller
      // than wrapWidth.
      if (this.scrollX >= wrapWidth) {
        this.scrollX -= wrapWidth;
      } else if (this.scrollX <= -wrapWidth) {
        this.scrollX += wrapWidth;
      }
    }
    drawActors(g, ctx, 0, 0);
    if (this.wrapping)
    {
      // Copies one wrap width to each side fill the gap left as the layer scrolls.
      drawActors(g, ctx, -this.wrapWidth, 0);
      drawActors(g, ctx, this.wrapWidth, 0);
    }
    this.lastX = this.focusActor.x;
  }
  
  private void drawActors(Graphics g, GameCanvas ctx, int xOffset, int yOffset)
  {
    // The view runs from 0 to the focus actor's width and height in screen pixels.
    int viewX1 = 0;
    int viewY1 = 0;
    int viewX2 = viewX1 + this.focusActor.width;
    int viewY2 = viewY1 + this.focusActor.height;
    
    for (int i = 0; i < this.actors.size(); i++)
    {
      Actor a = (Actor)this.actors.elementAt(i);
      if ((a != null) && (a.visible == true))
      {
        int drawX = FixedMath.getInt(a.x - this.scrollX);
        // y is flipped against Screen.mapHeight, so a larger actor y draws higher up.
        int drawY = Screen.mapHeight - FixedMath.getInt(a.y - this.focusActor.y);
        
        drawX += xOffset;
        
        short gobOffsetX = 0;
        short gobOffsetY = 0;
        Sprite sprite;
        // Only renderMode 0 takes its bounds offset from the gob; other modes use zero offsets.
        if (a.renderMode == 0)
        {
          sprite = GameCore.gobInstance.getGob(a.gobId);
          if (sprite != null)
          {
            gobOffsetX = sprite.offsetX;
            gobOffsetY = sprite.offsetY;
          }
          else
          {
            Log.debug(new StringBuffer().append("(1) gob is NULL ??, actor: ").append(a).toString());
          }
        }
        int boundsX1 = drawX + gobOffsetX;
        int boundsY1 = drawY + gobOffsetY;
        int boundsX2 = boundsX1 + a.width;
        int boundsY2 = boundsY1 + a.height;
        
        // Edges are compared inclusively, so bounds that only touch the view count as on screen.
        boolean inView = viewX1 <= boundsX2;
        boolean onScreen = inView & viewX2 >= boundsX1;
        inView = onScreen & viewY1 <= boundsY2;
        onScreen = inView & viewY2 >= boundsY1;
        
        a.setOnScreen(onScreen);
        // With culling off, every visible actor is painted, but setOnScreen still records the test
        // result.
        if ((onScreen == true) || (!this.cullEnabled)) {
          a.paint(g, ctx, drawX, drawY);
        }
      }
    }
  }
}

/*
 * Places a group template at a tile position and draws that template's child actors as sprites
 * relative to the building's screen origin. The template comes from GameCore.gameElements through
 * loadTemplate, either directly or through loadData, and setSource copies the group's size onto
 * the building. onAdded adds a portal to the attachment for each template extra actor in state 2.
 * Actors added with addChild are kept separately: updateMotion advances them and drops each one
 * whose sprite has finished, and paintCustom draws them after the template children.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BuildingActor extends FlyGameActor
{
  /**
   * Group that supplies the size, child actors and extra actors; it stays null until setSource or
   * a successful loadTemplate.
   */
  public ActorGroup source;
  public short actorSetId;
  public short buildingTag;
  /**
   * Actors added through addChild. updateMotion releases their animation and removes them once
   * finished, and paintCustom paints them from last to first.
   */
  public Vector builtChildren;
  
  public BuildingActor()
  {
    // No source is set here, so loadTemplate or loadData has to run before getTemplateChildren,
    // onAdded or paintCustom.
    this.index = 112;
    this.active = false;
    this.visible = true;
    this.renderMode = 11;
    this.builtChildren = new Vector(6);
    // Each instance registers its own animation; copy releases the one taken by the new instance
    // before sharing this spriteId.
    this.spriteId = GameCore.animInstance.addAnimation((short)38, 10241, 0);
  }
  
  public BuildingActor(int bx, int by, ActorGroup src)
  {
    this.index = 112;
    
    // TILE_SIZE is fixed-point 12, so tile column 3 gives x = 3 * FixedMath.fromInt(12).
    this.x = (bx * Screen.TILE_SIZE);
    this.y = (by * Screen.TILE_SIZE);
   
    // setSource runs before the messages so that width and height already come from src when 54
    // passes them on.
    setSource(src);
    handleMessage(50, new Boolean(true));
    handleMessage(52, new Integer(11));
    handleMessage(54, new int[] { src.width, src.height });
    
    this.active = false;
    this.builtChildren = new Vector(6);
    this.spriteId = GameCore.animInstance.addAnimation((short)38, 10241, 0);
  }
  
  /**
   * The parameters are not read. The copy reloads the template from this building's own set id and
   * tag, releases the animation its constructor took and reuses the same spriteId.
   */
  public Actor copy(short setId, short tag)
  {
    BuildingActor b = new BuildingActor();
    b.loadTemplate(this.actorSetId, this.buildingTag);
    b.x = this.x;
    b.y = this.y;
    b.active = this.active;
    GameCore.animInstance.removeAnimation(b.spriteId);
    b.spriteId = this.spriteId;
    return b;
  }
  
  public void setSource(ActorGroup source)
  {
    this.source = source;
    this.width = source.width;
    this.height = source.height;
  }
  
  public void loadTemplate(short actorSetId, short buildingTag)
  {
    this.actorSetId = actorSetId;
    this.buildingTag = buildingTag;
    // The set id and tag are stored even when the lookup fails, and the earlier source is then
    // kept.
    ActorGroup template = (ActorGroup)GameCore.gameElements.getTemplateActor(actorSetId, buildingTag);
    if (template == null)
    {
      Log.error(new StringBuffer().append("(!!!!!) BUILDING TEMPLATE: ").append(template)
        .append("  actorSetId: ").append(actorSetId)
        .append("  building tag: ").append(this.buildingTag).toString()); return;
    }
    setSource(template);
  }
  
  public Vector getChildren()
  {
    // Returns null when there is no source, and paintCustom then draws no template children.
    if (this.source == null) {
      return null;
    }
    return this.source.getChildActors();
  }
  
  public Vector getTemplateChildren()
  {
    return this.source.getExtraActors();
  }
  
  public Vector getBuiltChildren()
  {
    return this.builtChildren;
  }
  
  public void addChild(Actor a)
  {
    this.builtChildren.addElement(a);
  }
  
  public void loadData(byte[] data)
  {
    // Reads a big-endian short set id, a short tag and a byte kind. A short array throws
    // IOException, which is swallowed, so fields read before the end keep their values and no
    // template is loaded.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      short actorSetId = in.readShort();
      short buildingTag = in.readShort();
      this.kind = in.readByte();
      loadTemplate(actorSetId, buildingTag);
    } catch (IOException e) {
    } finally { try {
        in.close();
      }
      catch (IOException e) {} }
  }
  
  /**
   * Each template child with actorState 2 leaves a portal at its position relative to the attachment
   * origin, moved by half the child's height in y.
   */
  public void onAdded()
  {
    Vector templateActors = getTemplateChildren();
    for (int i = 0; i < templateActors.size(); i++)
    {
      Actor a = (Actor)templateActors.elementAt(i);
      if (a.actorState == 2)
      {
        FlyGameActor portal = FlyGameActor.createPortal();
        portal.setName("PORTAL");
        // Positions are fixed point: with building x 100, child x 20 and root x 30 the portal
        // lands at 90. The half-height is in pixels, so it is converted with fromInt first.
        int dropX = this.x + a.x - attachment.rootActor.x;
        int dropY = this.y + a.y - attachment.rootActor.y - FixedMath.fromInt(a.height >> 1);
        portal.x = dropX;
        portal.y = dropY;
        attachment.addActor(portal, (byte)12);
      }
    }
  }
  
  public void updateMotion(int elapsed, int dummy)
  {
    advanceSprite(elapsed);
    for (int i = 0; i < this.builtChildren.size(); i++)
    {
      Actor child = (Actor)this.builtChildren.elementAt(i);
      child.advanceSprite(elapsed);
      if (child.getFinished())
      {
        GameCore.animInstance.removeAnimation(child.spriteId);
        // The index is stepped back after removal so that the element that slid into slot i is not
        // skipped.
        this.builtChildren.removeElementAt(i--);
      }
    }
  }
  
  public void paintCustom(Graphics g, GameCanvas ctx, int ox, int oy)
  {
    int viewWidth = this.attachment.rootActor.width;
    int viewHeight = this.attachment.rootActor.height;
    int x1 = ox;
    // oy is the building's bottom edge, so y1 is its top edge.
    int y1 = oy - this.height;
    int x2 = x1 + this.width;
    int y2 = y1 + this.height;
    
    // Skip the whole building when its bounds are off screen
    if (!((x2 > 0) && (viewWidth > x1) && (y2 > 0) && (viewHeight > y1))) {
      return;
    }
    Vector children = getChildren();
    if (children == null) {
      return;
    }
    for (int i = 0; i < children.size(); i++)
    {
      Actor a = (Actor)children.elementAt(i);
      if ((a != null) && (a.visible == true))
      {
        // Child offsets are fixed point and are turned into pixels with getInt.
        x1 = ox + FixedMath.getInt(a.x);
        

        // The two height terms cancel, so y1 = oy - child y: a larger child y draws higher on
        // screen.
        y1 = oy - this.height - FixedMath.getInt(a.y) + this.height;
        x2 = x1 + a.width;
        y2 = y1 + a.height;
        
        boolean onscreen = false;
        if ((x2 > 0) && (viewWidth > x1) && (y2 > 0) && (viewHeight > y1) == true)
        {
          onscreen = true;
        }
        

        if (onscreen)
        {
          Sprite s = GameCore.gobInstance.getGob(a.gobId);
          if (s != null) {
            s.draw(g, x1, y1, this.paintMode);
          }
        }
      }
    }
    Vector templateChildren = getTemplateChildren();
    for (int i = 0; i < templateChildren.size(); i++)
    {
      Actor a = (Actor)templateChildren.elementAt(i);
      
    }
    Vector builtChildren = getBuiltChildren();
    // Positions are relative to the root actor, and y is flipped against Screen.mapHeight so that
    // a larger y draws higher up.
    for (int i = builtChildren.size() - 1; i > -1; i--)
    {
      Actor a = (Actor)builtChildren.elementAt(i);
      int drawX = FixedMath.getInt(a.x + this.x - this.attachment.rootActor.x);
      int drawY = Screen.mapHeight - FixedMath.getInt(a.y + this.y - this.attachment.rootActor.y);
      a.paint(g, ctx, drawX, drawY);
    }
  }
}

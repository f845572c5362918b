/*
 * Builds a group of actors from a compact byte map and records their overall extent in width and
 * height. load reads item records into children and trigger records into overlays, then
 * computeBounds folds both lists into one bounding box. Bounds are recalculated only at the end of
 * load, because addChild and addOverlay do not update them.
 */
package unnamed;

import java.util.Vector;

public final class Container
	extends GameActor
{
	public Vector children;
	public Vector overlays;

	public Container()
	{
		typeId = 113;
		active = true;
		layer = 11;
		
		children = new Vector(8);
		overlays = new Vector(4);
	}
	
	private void addChild(GameActor a)
	{
		children.addElement(a);
	}
	
	private void addOverlay(GameActor a)
	{
		overlays.addElement(a);
	}
	
	private void computeBounds()
    {
		int xmax = Integer.MIN_VALUE;
		int xmin = Integer.MAX_VALUE;
		int ymax = Integer.MIN_VALUE;
		int ymin = Integer.MAX_VALUE;
    	
    	Vector all = new Vector(10);
    	
    	for (int i = 0; i < children.size(); i++)
    	{
    		all.addElement(children.elementAt(i));
    	}
    	
    	for (int i = 0; i < overlays.size(); i++)
    	{
    		all.addElement(overlays.elementAt(i));
    	}
    	
    	for (int i = 0; i < all.size(); i++)
        {
    		GameActor a = (GameActor)all.elementAt(i);
    		
            int x1 = FixedMath.getInt(a.posX);
            int x2 = FixedMath.getInt(a.posX) + a.width;
            int y1 = FixedMath.getInt(a.x);
            // On this axis the box runs downward from x by the actor's height, so an actor at 50
            // with height 30 covers 20 to 50 and can raise ymax or lower ymin.
            int y2 = FixedMath.getInt(a.x) - a.height;
            
            if (x1 < xmin) xmin = x1;
            if (x2 > xmax) xmax = x2;
            
            if (y1 > ymax) ymax = y1;
            if (y2 < ymin) ymin = y2;
            	
        }
        
        width = (short)(xmax - xmin);
        height = (short)(ymax - ymin);
    }
	
	/**
	 * The item is attached to this container and placed at the given position, but it is returned
	 * without being added to children or overlays.
	 */
	public final GameActor createItem(short x, short y)
	{
		Item item = new Item(0, 0, this);
		item.setPosition(x, y);
		return item;
	}
	
	public final void load(byte[] map)
	{
		int scale = Rand.scale;
		
	    int index = 0;

	    // Bytes are signed, so a count above 127 reads as negative and the loop is skipped; each
	    // item record is 4 bytes: x, y, type, id.
	    byte itemCount = map[index];
	    
	    index++;
	    
	    for(int i = 0; i < itemCount; i++)
	    {
	        byte x = map[index];
	        byte y = map[index + 1];
	        byte type = map[index + 2];
	        byte id = map[index + 3];
	        
	        index+= 4;
	
	        GameActor a = new GameActor(new Sprite(type, id));
	        a.posX = x * scale;
	        a.x = y * scale;
	        addChild(a);
	    }
	    
	    // The trigger count follows the last item record, so with 2 items it is read at index 1 +
	    // 2*4 = 9; each trigger record is 5 bytes.
	    byte triggerCount = map[index];
	    
	    index++;
	
	    for(int i = 0; i < triggerCount; i++)
	    {
	        byte x = map[index];
	        byte y = map[index + 1];
	        byte width = map[index + 2];
	        byte height = map[index + 3];
	        byte respawn = map[index + 4];
	
	        index+= 5;
	        
	        GameActor p = FlyGameActor.createPlatform();
	        
	        p.fixed = true;
	        p.active = true;
	        p.layer = 3;
	        
	        p.posX = x * scale;
	        p.x = y * scale;
	        
	        // Sizes are stored in units of 8, so a byte of 3 gives 24.
	        p.width = (short)(width * 8);
	        p.height = (short)(height * 8);
	        
	        p.weight = (short)respawn;
	        
	        addOverlay(p);
	    }
	    
	    computeBounds();
	}
}

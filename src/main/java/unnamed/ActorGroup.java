package unnamed;

import java.util.Vector;

/**
 * A composite built from loaded data. Child actors come from the first list in the data and extra
 * actors from the second; the group's size covers both.
 */
public class ActorGroup extends Actor
{
	public Vector childActors;
	public Vector extraActors;
	
	public ActorGroup()
	{
		this.index = 113;
		this.visible = true;
		
		this.renderMode = 11;
		
		this.childActors = new Vector( 8 );
		this.extraActors = new Vector( 4 );
	}
	
	public Vector getChildActors()
	{
		return this.childActors;
	}
	
	public Vector getExtraActors()
	{
		return this.extraActors;
	}
	
	public void addChildActor( Actor actor )
	{
		this.childActors.addElement( actor );
	}
	
	public void addExtraActor( Actor actor )
	{
		this.extraActors.addElement( actor );
	}
	
	/**
	 * Uses y upward: each child spans from y down to y - height. With no actors the extremes wrap,
	 * and width and height both come out as 1.
	 */
	public void computeBounds()
	{
		int minx = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		
		int maxy = Integer.MIN_VALUE;
		int miny = Integer.MAX_VALUE;
		
		// Combine child and extra into single list
		
		Vector all = new Vector( 10 );
		
		for( int i = 0; i < this.childActors.size(); i++ )
		{
			all.addElement( this.childActors.elementAt( i ) );
		}
		
		for( int i = 0; i < this.extraActors.size(); i++ )
		{
			all.addElement( this.extraActors.elementAt( i ) );
		}
		
		// Compute bounds
		
		for( int i = 0; i < all.size(); i++ )
		{
			Actor child = ( Actor ) all.elementAt( i );
			
			int left   = FixedMath.getInt( child.x );
			int right  = FixedMath.getInt( child.x ) + child.width;
			
			int top    = FixedMath.getInt( child.y );
			int bottom = FixedMath.getInt( child.y ) - child.height;
					
			if( left < minx )
			{
				minx = left;
			}
			
			if( right > maxx )
			{
				maxx = right;
			}
			
			if( top > maxy )
			{
				maxy = top;
			}
			
			if( bottom < miny )
			{
				miny = bottom;
			}
		}
		
		this.width  = ( short ) ( maxx - minx );
		this.height = ( short ) ( maxy - miny );
	}
	
	public Actor copy( short setId, short actorId )
	{
		// Builds a BuildingActor from this group, then loads its template by set id and actor id.
		BuildingActor actor = new BuildingActor( 0, 0, this );
		
		actor.loadTemplate( setId, actorId );
	
		// Return
		return actor;
	}
	
	/**
	 * The layout is a count byte, then 4 bytes per child (tile x, y, gob set, frame), then a
	 * count byte and 5 bytes per extra box (x, y, w, h, integrity). Bytes are signed, so a count
	 * above 127 reads as negative and skips its list.
	 */
	public void loadData( byte[] data )
	{
		int tileSize = Screen.TILE_SIZE;
		int offset = 0;
		byte count;
		
		// Child actors
		
		count = data[ offset++ ];
		
		for( int i = 0; i < count; i++ )
		{
			byte tileX = data[ offset++ ];
			byte tileY = data[ offset++ ];
	
			byte gobSet = data[ offset++ ];
			byte frame = data[ offset++ ];
			
			Actor child = new Actor( new Point2( gobSet, frame ) );
	
			child.x = tileX * tileSize;
			child.y = tileY * tileSize;
			
			this.addChildActor( child );
		}
		
		// Extra actors
		
		count = data[ offset++ ];
		
		for( int i = 0; i < count; i++ )
		{
			byte boxX = data[ offset++ ];
			byte boxY = data[ offset++ ];

			byte boxW = data[ offset++ ];
			byte boxH = data[ offset++ ];
			
			byte boxIntegrity = data[ offset++ ];
			
			Actor actor = FlyGameActor.createHelper();
			
			actor.active = true;
			actor.visible = true;
			
			actor.renderMode = 3;
			
			actor.x = boxX * tileSize;
			actor.y = boxY * tileSize;
			
			// Box sizes are in units of 12, so boxW 3 gives width 36.
			actor.width  = ( short ) ( boxW * 12 );
			actor.height = ( short ) ( boxH * 12 );
		
			//Store integrity
			actor.actorState = boxIntegrity;
			
			this.addExtraActor( actor );
		}
		
		// Compute bounds
		
		this.computeBounds();
	}
}

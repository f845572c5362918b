/*
 * Holds a fixed number of actor slots, with a free-slot stack and optional layers. Each update
 * advances elapsed time, counts down the flash and shake timers, moves the root actor, then
 * updates all actors and layers. paint draws either a full-screen flash or, in order, the
 * background, the subtitles, the overlay timeline and the layers, with shake offset and clip
 * applied to the layers. An actor's slot index is stored in its group field and used for later
 * lookup and removal.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene extends Entity
{
	/**
	 * Stack of free slot indices; the next free slot is freeSlots[freeCount]. Example: adding A
	 * then B takes slots 0 and 1. Removing A sets freeCount back to 1 and stores 0 at
	 * freeSlots[1], so the next add reuses slot 0.
	 */
	public short[] freeSlots;
	public short freeCount;
	public Actor[] actors;
	/**
	 * Lets the scan loops stop once this many non-null slots have been seen, rather than walking
	 * the whole array.
	 */
	public short actorCount; 
	
	public Layer[] layers;
	
	/**
	 * Sized to the screen and moved by its velocity each update. setLayer makes it the focus actor
	 * of every layer it sets.
	 */
	public Actor rootActor;
	
	public short clipX = 0;
	public short clipY = 0;
	public short clipWidth = ( short ) Screen.mapWidth;
	public short clipHeight = ( short ) Screen.mapHeight;
	
	public int elapsedTime;
	public short[] subtitleIds;
	public short[] subtitleTimes;
	/**
	 * Index of the subtitle being shown; -1 means all subtitles are done.
	 */
	public short subtitleIndex = 0;
	/**
	 * Drawn after the subtitles but before the layers, so the layers paint over it.
	 */
	public Timeline overlay;
	
	public int shakeTime = 0;
	public int shakeAmount;
	
	public int flashColor = 0xFFFFFF;
	public int flashTime = 0;
	
	public boolean clearBackground = true;
	
	public int backgroundColor = 0x7BBBFD;
	
	public Scene( int maxActors, int numLayers )
	{
		this.actors = new Actor[maxActors];
		this.freeSlots = new short[maxActors];
		this.reset();
		
		this.layers = new Layer[numLayers];
		
		this.rootActor = new Actor();
		this.rootActor.setPosition( 0, 0 );
		this.rootActor.setVelocity( 0, 0 );
		this.rootActor.width = ( short ) Screen.mapWidth;
		this.rootActor.height = ( short ) Screen.mapHeight;
	}
	
	/**
	 * Rebuilds the free stack as 0, 1, 2 and so on. It does not empty the actor array, so
	 * clearActors nulls the slots first.
	 */
	private void reset()
	{
		this.actorCount = 0;
		this.freeCount = 0;
		
		for( short i = 0; i < this.freeSlots.length; i++ )
		{
			this.freeSlots[i] = i;
		}
	}
	
	public void setClearBackground( boolean enabled )
	{
		this.clearBackground = enabled;
	}
	
	public void shake( int time, int amount )
	{
		this.shakeTime = time;
		this.shakeAmount = amount;
	}
	
	public Layer getLayer( int index )
	{
		return this.layers[index];
	}
	
	public void setLayer( Layer layer, int index )
	{
		this.layers[index] = layer;
		
		if( layer != null )
		{
			layer.focusActor = this.rootActor;
		}
	}
	
	public void update( int frameTime, int frameDelta )
	{
		this.elapsedTime += frameTime;
		
		// The timers go down by frameTime and may end up negative for one frame; the next update
		// clamps them to 0. Example: 50 with steps of 33 gives 17, then -16, then 0. paint checks
		// only for a value above 0.
		this.flashTime = ( this.flashTime > 0 ) ? ( this.flashTime - frameTime ) : 0;
		this.shakeTime = ( this.shakeTime > 0 ) ? ( this.shakeTime - frameTime ) : 0;
		
		this.rootActor.moveByVelocity( frameDelta );
		
		this.updateActors( frameTime, frameDelta );
		
		//Update layers
		
		for( int i = 0; i < this.layers.length; i++ )
		{
			Layer layer = this.layers[i];
			
			if( layer != null )
			{
				layer.update();
			}
		}
	}
	
	private void updateActors( int frameTime, int frameDelta )
	{
		// Slots can be empty anywhere after removals, so null entries are skipped and do not count
		// toward actorCount.
		int len = this.actors.length;
		
		for( int i = 0, k = 0; i < len && k < this.actorCount; i++ )
		{
			Actor actor = this.actors[i];
			
			if( actor != null )
			{
				actor.updateMotion( frameTime, frameDelta );
				k++;
			}
		}
	}
	
	public void paint( Graphics g, GameCanvas canvas )
	{
		// During a flash, only the flash colour is drawn: the background, subtitles, overlay and
		// layers are all skipped.
		if( this.flashTime > 0 )
		{
			g.setColor( this.flashColor );
			g.fillRect( 0, 0, Screen.mapWidth, Screen.mapHeight );
			
			return;
		}
	
		if( this.clearBackground )
		{
			g.setColor( this.backgroundColor );
			g.fillRect( 0, 0, Screen.mapWidth, Screen.mapHeight );
		}
		
		this.paintSubtitles( g, canvas );
		
		if( this.overlay != null )
		{
			this.overlay.draw( g, canvas );
		}
		
		int tx = 0;
		int ty = 0;
		
		// No shake while paused. Java's % keeps the dividend's sign, so each offset lies between
		// -(shakeAmount-1) and shakeAmount-1. The clip is shifted by the opposite amount so it
		// stays at the same place on screen.
		if( this.shakeTime > 0 && !GameCore.instance.isPaused() )
		{
			tx = Screen.random.nextInt() % this.shakeAmount;
			ty = Screen.random.nextInt() % this.shakeAmount;
			
			g.translate( tx, ty );
			g.setClip( this.clipX - tx, this.clipY - ty, this.clipWidth, this.clipHeight );
		}
		else
		{
			g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
		}
		
		//Do a layer like render
		
		for( int i = 0; i < this.layers.length; i++ )
		{
			Layer layer = this.layers[i];
			
			if( layer != null )
			{
				layer.paint( g, canvas );
			}
		}
		
		// Restores the translation but resets the clip to the full screen, not to the clip in
		// place before paint.
		g.translate( -tx, -ty );
		g.setClip( 0, 0, Screen.mapWidth, Screen.mapHeight );
	}
	
	private void paintSubtitles( Graphics g, GameCanvas canvas )
	{
		// A subtitle appears once elapsedTime reaches its start time and advances after more than
		// 2000 ms. Example: with times 0 and 3000, the first shows until just past 2000, and the
		// second from 3000 until just past 5000. subtitleIds must be at least as long as
		// subtitleTimes.
		if( this.subtitleTimes != null &&
				this.subtitleIndex >= 0 &&
				this.elapsedTime >= this.subtitleTimes[this.subtitleIndex]
		)
		{
			int screenX = Screen.mapWidth >> 1;
			int screenY = FixedMath.getInt( FixedMath.scaleRatio( Screen.mapHeight, 208, 155 ) );
			
			canvas.drawString( g, canvas.getText( this.subtitleIds[this.subtitleIndex] ),
					screenX, screenY, Graphics.HCENTER|Graphics.TOP );
	
			if( this.elapsedTime - this.subtitleTimes[this.subtitleIndex] > 2000 )
			{
				this.subtitleIndex++;
				
				if( this.subtitleIndex == this.subtitleTimes.length )
				{
					this.subtitleIndex = -1;
				}
			}
		}
	}
	
	public void flash( int color, int time )
	{
		this.flashColor = color;
		this.flashTime = time;
	}
	
	public short addActor( Actor actor )
	{
		return this.addActor( actor, ( byte ) -1 );
	}
	
	/**
	 * Takes the next free slot. With all maxActors slots in use, reading freeSlots[freeCount]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public short addActor( Actor actor, byte layerId )
	{
		short group = this.freeSlots[this.freeCount];
				
		this.freeCount++;
		
		placeActor( group, actor, layerId );
		return group;
	}
	
	/**
	 * Does not take a slot from the free stack; addActor does that before calling. A layer id of
	 * -1 keeps the actor out of every layer, and an id of 0 or more must name a layer already set.
	 */
	public void placeActor( short group, Actor actor, byte layerId )
	{
		this.actors[group] = actor;
		this.actorCount++;
		
		if( layerId >= 0 )
		{
			Log.checkCondition(
				this.layers[layerId] != null,
				"Scene.addActor - trying to add actor to NULL layer: " + layerId +
					"   actor: " + actor
			);
		
			this.layers[layerId].addActor( actor );
						
			actor.layerId = layerId;
		}
		
		actor.group = group;
		actor.attachment = this;
		
		actor.onAdded();
	}
	
	public void clearActors()
	{
		int len = this.actors.length;
		
		// Each removed actor is released. Then the layers are emptied and the free stack is
		// rebuilt, so slots are handed out again from 0.
		for( int i = 0, k = 0; i < len && k < this.actorCount; i++ )
		{
			Actor actor = this.actors[i];
			
			if( actor != null )
			{
				this.actors[i] = null;
				k++;
				
				actor.release();
			}
		}
		
		//Clear layers
		
	    for( int i = 0; i < this.layers.length; i++ )
	    {
			Layer layer = this.layers[i];
				
			if( layer != null )
			{
				layer.clear();
			}
	    }
		
		this.reset();
	}
	
	public void removeActor( Actor actor )
	{
		this.removeActorById( actor.group );
	}
	
	public void removeActorById( short group )
	{
		Actor actor = this.actors[group];
		
		// An empty slot is skipped, so removing the same group twice does not push it onto the
		// free stack twice.
		if( actor != null )
		{
			this.actors[group] = null;
		
			this.freeCount--;
			this.freeSlots[this.freeCount] = group;

			this.actorCount--;

			byte layerId = actor.layerId;
		
			if( layerId >= 0 )
			{
				this.layers[layerId].removeActor( actor );
			}
			
			actor.release();
		}
	}
	
	public void moveActorToLayer( Actor actor, byte newLayerId )
	{
		byte layerId = actor.layerId;
		
		// Moves only actors already in a layer. An actor added with layer id -1 stays out of all
		// layers even when a new id is given.
		if( layerId != newLayerId )
		{
			if( layerId >= 0 )
			{
				this.layers[layerId].removeActor( actor );
				this.layers[newLayerId].addActor( actor );
				
				actor.layerId = newLayerId;
			}
		}
	}
	
	public void moveActorToLayerById( short group, byte newLayerId )
	{
		Actor actor = this.actors[group];
		
		this.moveActorToLayer( actor, newLayerId );
	}
	
	public Actor getActor( int actorId )
	{
		return this.actors[actorId];
	}
}

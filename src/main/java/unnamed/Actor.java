/*
 * Game object with a position, velocity, size and one of several ways of drawing: a static gob
 * from GameCore.gobInstance, an animation held by GameCore.animInstance under spriteId, an outline
 * rectangle, or a subclass hook. Fields change through setters or numbered messages in
 * handleMessage. Each tick, updateMotion moves the actor when actorState is 1 and then advances
 * its animation, which sets finished. Collision code reads x and y as 16.16 fixed-point values and
 * compares gob shapes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {

	public byte kind;
	public byte layerId = -1;
	public short actorState = 0;
	/**
	 * Picks the paint branch: 0 gob, 2 animation, 3 outline, 11 paintCustom; any other value draws
	 * nothing. setGob sets 0 and the short constructor sets 2.
	 */
	public byte renderMode;
	public int paintMode = 0;
	public boolean visible = true;
	public boolean active = true;
	public short width = 10;
	public short height = 10;
	/**
	 * While true, advanceSprite leaves the animation alone; setFrameIndex sets it and unlockFrame
	 * clears it.
	 */
	public boolean frameLocked = false;
	private boolean finished = false;
	/**
	 * Only values above zero are released in release or advanced in advanceSprite.
	 */
	public short spriteId;
	public Point2 gobId;
	public int outlineColor = 0xFF0000;
	public int x;
	public int y;
	public int speedX;
	public int speedY;
	public Scene attachment;
	public short setId;
	public boolean onScreen = false;
	public boolean wasOnScreen = false;

	/**
	 * Index 2 is what copy passes to Entity.createEntity and what FlyGameLayer.addActor turns
	 * away; this form starts invisible with no gob or animation.
	 */
	public Actor() {
		index = 2;
		visible = false;
	}

	public Actor(Point2 sprite) {
		index = 2;
		setGob(sprite);
	}

	public Actor(short sprite) {
		index = 2;
		renderMode = 2;
		spriteId = sprite;
	}

	/**
	 * Needs at least two bytes: the gob set, then the frame.
	 */
	public void loadData(byte[] rawData) {
		byte gobSet = rawData[0];
		byte frame = rawData[1];
		setGob(new Point2(gobSet, frame));
	}

	public boolean getFinished() {
		return finished;
	}

	/**
	 * The superclass sees the message first. Payloads are Boolean for 50 and 51, Integer for 52
	 * and 56, and a two-element int array for 54, 55, 57 and 58; other ids change nothing here.
	 */
	public void handleMessage(int messageId, Object payload) {
		super.handleMessage(messageId, payload);
		switch (messageId) {
			case 50: {
				boolean flagValue = ((Boolean) payload).booleanValue();
				visible = flagValue;
				break;
			}
			case 51: {
				boolean flagValue = ((Boolean) payload).booleanValue();
				active = flagValue;
				break;
			}
			case 52: {
				int modeValue = ((Integer) payload).intValue();
				renderMode = (byte) modeValue;
				break;
			}
			case 54: {
				int[] dims = (int[]) payload;
				setSize(dims[0], dims[1]);
				break;
			}
			case 55: {
				int[] vec = (int[]) payload;
				setVelocity(vec[0], vec[1]);
				break;
			}
			case 56: {
				// This sets actorState directly, without the exit and enter hooks that setActorState runs.
				int stateValue = ((Integer) payload).intValue();
				actorState = (short) stateValue;
				break;
			}
			case 57: {
				int[] spr = (int[]) payload;
				int gobSet = spr[0];
				int frame = spr[1];
				Point2 ref = new Point2((short) gobSet, frame);
				setGob(ref);
				break;
			}
			case 58: {
				int[] tilePos = (int[]) payload;
				setTilePosition(tilePos[0], tilePos[1]);
				break;
			}
		}
	}

	/**
	 * onStateExit runs while the old actorState is still set, onStateEnter after the new one is
	 * stored.
	 */
	public void setActorState(short newState) {
		onStateExit();
		actorState = newState;
		onStateEnter();
	}

	public void onStateExit() {
	}

	public void onStateEnter() {
	}

	public void onAdded() {
	}

	/**
	 * Frees only the animation handle; the gob reference stays.
	 */
	public void release() {
		if (spriteId > 0) {
			GameCore.animInstance.removeAnimation(spriteId);
		}
	}

	public void onCollide(Actor other) {
	}

	/**
	 * Without a gob on both sides the answer is false. Positions are cut to whole pixels and each
	 * paintMode has its lowest bit flipped first, so 0 becomes 1 and 3 becomes 2.
	 */
	public static boolean collides(Actor a, Actor b) {
		Sprite gobB = b.getGobData();
		Sprite gobA = a.getGobData();
		if (gobB != null && gobA != null) {
			int ax = FixedMath.getInt(a.x);
			int ay = FixedMath.getInt(a.y);
			int bx = FixedMath.getInt(b.x);
			int by = FixedMath.getInt(b.y);
			int pa = toggleParity(a.paintMode);
			int pb = toggleParity(b.paintMode);
			return gobA.collidesWith(ax, ay, pa, gobB, bx, by, pb);
		}
		return false;
	}

	/**
	 * Tests each unordered pair once, skipping null or inactive actors, and records a hit twice so
	 * both sides get onCollide. Callbacks run only after all pairs are tested, so one that
	 * deactivates an actor cannot change this pass. If only A and C of A, B, C overlap, the lists
	 * become [C, A] and [A, C]: C.onCollide(A), then A.onCollide(C).
	 */
	public static void resolveCollisions(Vector bodies, Vector outA, Vector outB) {
		outA.removeAllElements();
		outB.removeAllElements();
		int count = bodies.size();
		for (int i = 0; i < count; i++) {
			Actor left = (Actor) bodies.elementAt(i);
			if (left != null && left.active) {
				for (int j = i + 1; j < count; j++) {
					Actor right = (Actor) bodies.elementAt(j);
					if (left == right) {
						continue;
					}
					if (right != null && right.active && Actor.collides(left, right)) {
						outA.addElement(right);
						outB.addElement(left);
						outA.addElement(left);
						outB.addElement(right);
					}
				}
			}
		}
		for (int i = 0; i < outA.size(); i++) {
			Actor first = (Actor) outA.elementAt(i);
			Actor second = (Actor) outB.elementAt(i);
			first.onCollide(second);
		}
		outA.removeAllElements();
		outB.removeAllElements();
	}

	// Flips the lowest bit of the value.
	public static int toggleParity(int value) {
		int result;
		if ((value & 1) != 0) {
			result = value & ~1;
		} else {
			result = value | 1;
		}
		return result;
	}

	/**
	 * The previous flag moves to wasOnScreen, so a caller can tell when visibility changed between
	 * passes.
	 */
	public void setOnScreen(boolean flag) {
		wasOnScreen = onScreen;
		onScreen = flag;
	}

	public void setVelocity(int vx, int vy) {
		speedX = vx;
		speedY = vy;
	}

	public void setPosition(int nx, int ny) {
		x = nx;
		y = ny;
		updateBounds();
	}

	public void setTilePosition(int tileX, int tileY) {
		x = tileX * Screen.TILE_SIZE;
		y = tileY * Screen.TILE_SIZE;
		updateBounds();
	}

	private void updateBounds() {
	}

	public void setSize(int w, int h) {
		width = (short) w;
		height = (short) h;
	}

	/**
	 * A loaded gob switches the actor to render mode 0 and gives it the gob's size; an unloaded
	 * one is only logged, and gob and size stay as they were.
	 */
	public void setGob(Point2 sprite) {
		Sprite gob = GameCore.gobInstance.getGob(sprite);
		if (gob != null) {
			renderMode = 0;
			gobId = sprite;
			width = gob.width;
			height = gob.height;
		} else {
			Log.checkCondition(gob != null, new StringBuffer("Actor.setGob - trying to set not loaded GOB: ").append(sprite)
				.toString());
		}
	}

	public void setLayerId(byte value) {
		layerId = value;
	}

	public byte getLayerId() {
		return layerId;
	}

	public Sprite getGobData() {
		if (gobId != null) {
			return GameCore.gobInstance.getGob(gobId);
		}
		return null;
	}

	/**
	 * The first argument goes to the animation, dt to the movement.
	 */
	public void updateMotion(int time, int dt) {
		switch (actorState) {
			case 1: {
				moveByVelocity(dt);
				break;
			}
		}
		advanceSprite(time);
	}

	public void setFrame(int frameIndex) {
		Integer frame = new Integer(frameIndex);
		setFrameIndex(frame);
	}

	/**
	 * The frame stays locked even when frame is null or the animation is missing.
	 */
	public void setFrameIndex(Integer frame) {
		frameLocked = true;
		if (frame != null) {
			int idx = frame.intValue();
			Sprite2 sprite = GameCore.animInstance.getAnimation(spriteId);
			if (sprite != null) {
				sprite.setFrame(idx);
			}
		}
	}

	public void unlockFrame() {
		frameLocked = false;
	}

	public void resetSprite() {
		GameCore.animInstance.getAnimation(spriteId).resetFrame();
		finished = false;
	}

	/**
	 * finished turns true on the pass where the animation reports it has stopped.
	 */
	public void advanceSprite(int dt) {
		if (spriteId > 0 && !frameLocked) {
			Sprite2 sprite = GameCore.animInstance.getAnimation(spriteId);
			if (sprite != null) {
				boolean running = sprite.isPlaying(dt);
				finished = !running;
			}
		}
	}

	/**
	 * With dt ONE (65536) and speedX fromInt(2), x grows by 131072, two pixels.
	 */
	public void moveByVelocity(int dt) {
		int dx = FixedMath.multiplyFixed(dt, speedX);
		int dy = FixedMath.multiplyFixed(dt, speedY);
		x += dx;
		y += dy;
	}

	public void paintCustom(Graphics g, GameCanvas c, int screenX, int screenY) {
	}

	public void paint(Graphics g, GameCanvas c, int screenX, int screenY) {
		switch (renderMode) {
			case 0: {
				Sprite sprite = GameCore.gobInstance.getGob(gobId);
				if (sprite != null) {
					sprite.draw(g, screenX, screenY, paintMode);
				} else {
					Log.error(new StringBuffer("Layer.paint - trying to paint a not loaded Gob: ").append(gobId).toString());
				}
				break;
			}
			case 2: {
				Sprite2 sprite = GameCore.animInstance.getAnimation(spriteId);
				if (sprite != null) {
					sprite.paint(g, screenX, screenY, paintMode);
				}
				break;
			}
			case 3: {
				paintBounds(g, screenX, screenY);
				break;
			}
			case 11: {
				paintCustom(g, c, screenX, screenY);
				break;
			}
		}
	}

	/**
	 * Graphics.drawRect covers width plus one by height plus one pixels.
	 */
	public void paintBounds(Graphics g, int screenX, int screenY) {
		g.setColor(outlineColor);
		g.drawRect(screenX, screenY, width, height);
	}

	/**
	 * A fresh entity of the same index with an independent clone of the animation. The gob
	 * reference is shared. kind, setId, attachment and the onScreen flags are not carried over.
	 */
	public Actor copy(short setId, short actorId) {
		// The cast holds only if createEntity builds an Actor for this index.
		Actor copy = (Actor) Entity.createEntity(index);
		copy.layerId = layerId;
		copy.actorState = actorState;
		copy.renderMode = renderMode;
		copy.paintMode = paintMode;
		copy.visible = visible;
		copy.active = active;
		copy.width = width;
		copy.height = height;
		copy.frameLocked = frameLocked;
		copy.finished = finished;
		copy.spriteId = GameCore.animInstance.cloneAnimation(spriteId);
		copy.gobId = gobId;
		copy.outlineColor = outlineColor;
		copy.x = x;
		copy.y = y;
		copy.speedX = speedX;
		copy.speedY = speedY;
		return copy;
	}
}

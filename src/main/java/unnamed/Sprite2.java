/*
 * Animation handle whose playback state lives in one static GameCanvas renderer, keyed by
 * spriteId. setRenderer must run before any instance is built, because the constructor registers
 * the sequence with the renderer. Painting draws from the gob set named by imageRef unless
 * frameOverride is set, and isPlaying asks the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {

	private static GameCanvas renderer;
	public short spriteId;
	public short sequence;
	public short imageRef;
	public short animRes;
	private Sprite[] frameOverride;

	public Sprite2(short spriteId, short imageRef, short animRes, short sequence) {
		this.spriteId = spriteId;
		this.imageRef = imageRef;
		this.animRes = animRes;
		this.sequence = sequence;
		renderer.setSprite(spriteId, this.animRes, sequence);
	}

	public static void setRenderer(GameCanvas renderer) {
		Sprite2.renderer = renderer;
	}

	public void setFrame(int frameIndex) {
	}

	public void releaseFrames() {
		if (frameOverride != null) {
			frameOverride = null;
		}
	}

	public void resetFrame() {
		renderer.setSprite(spriteId, animRes, sequence);
	}

	public void paint(Graphics g, int x, int y, int flags) {
		if (frameOverride == null) {
			Sprite[] frames = GameCore.gobInstance.getGobSet(imageRef);
			renderer.drawSprite(g, frames, spriteId, x, y, flags);
		} else {
			renderer.drawSprite(g, frameOverride, spriteId, x, y, flags);
		}
	}

	public boolean isPlaying(int dt) {
		return renderer.isPlaying(spriteId, dt);
	}
}

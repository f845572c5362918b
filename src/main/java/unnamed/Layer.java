/*
 * Base layer with visibility and pause flags and a focusActor; its actor, clear, paint and update
 * methods do nothing unless a subclass overrides them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Layer extends Entity {

	public boolean visible = true;
	public boolean paused = false;
	public Actor focusActor;

	public void setVisible(boolean flag) {
		visible = flag;
	}

	public void setPaused(boolean flag) {
		paused = flag;
	}

	public void addActor(Actor actor) {
	}

	public void removeActor(Actor actor) {
	}

	public void clear() {
	}

	public void paint(Graphics g, GameCanvas c) {
	}

	public void update() {
	}
}

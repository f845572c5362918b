/*
 * A menu screen made of painted item widgets plus a list of command widgets, one of them selected.
 * keyPressed first reports the key to the listener, then lets the selected command consume it.
 * Otherwise it maps the key to one of the command ids held in the fields, and the fire methods
 * send that id and its param to the listener's onEvent. A command id of 0 means nothing is sent.
 * paint shifts only the items by the offset, then draws the softkey bar in screen coordinates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuForm extends Actor {

	public Vector items;
	public Vector commands;
	/**
	 * Index into commands, kept in range by the wrapping in keyPressed.
	 */
	public byte selectedCommand = 0;
	public MenuListener listener;
	public boolean softkeysVisible = true;
	/**
	 * If multiplying by ONE leaves a value unchanged, this is 7 << 1 = 14 pixels.
	 */
	public int softkeyHeight = (FixedMath.getInt(FixedMath.multiplyFixed(FixedMath.fromInt(7),
			FixedMath.ONE)) << 1);
	/**
	 * Set only by setBackCommand; while true, key 4 goes to the back command instead of the right
	 * command.
	 */
	public boolean hasBackCommand = false;
	public short backCommandId = 0;
	public Object backCommandParam;
	public short leftCommandId = 0;
	public Object leftCommandParam;
	/**
	 * A label id of 1 means paintSoftkeys draws no label on that side.
	 */
	public short leftLabelId = 1;
	public short rightCommandId = 0;
	public Object rightCommandParam;
	public int rightLabelId = 1;
	public short leftArrowCommandId = 0;
	public Object leftArrowCommandParam;
	public short rightArrowCommandId = 0;
	public Object rightArrowCommandParam;
	public short showCommandId = 0;
	public Object showCommandParam;
	public short hideCommandId = 0;
	public Object hideCommandParam;
	public boolean blockFire = false;
	/**
	 * When set, key 4 without a back command no longer falls through to fireRight.
	 */
	public boolean allowKey4 = false;
	public boolean autoLeft = false;
	public short offsetX;
	public short offsetY;

	/**
	 * Leaves items, commands and listener null, and addItem, paint and keyPressed need them set.
	 */
	public MenuForm() {
	}

	public MenuForm(MenuListener ml) {
		this.items = new Vector(4);
		this.commands = new Vector(1);
		this.listener = ml;
	}

	/**
	 * Every item gets the motion, but only the selected command gets update, and only the dt value.
	 */
	public void updateMotion(int time, int dt) {
		int i = 0;
		while (i < this.items.size()) {
			((Widget) this.items.elementAt(i)).updateMotion(time, dt);
			i++;
		}
		// Only the selected command is updated, and it receives dt alone.
		if (!this.commands.isEmpty()) {
			((Widget) this.commands.elementAt(this.selectedCommand)).update(dt);
		}
	}

	public void addItem(Widget w) {
		this.items.addElement(w);
	}

	public void insertItem(Widget w, int i) {
		this.items.insertElementAt(w, i);
	}

	public void addCommand(Widget c) {
		this.commands.addElement(c);
		// The command gets the listener this form holds at the moment it is added.
		c.setListener(this.listener);
	}

	public void setOffset(int x, int y) {
		this.offsetX = (short) x;
		this.offsetY = (short) y;
	}

	public void setBlockFire(boolean b) {
		this.blockFire = b;
	}

	public void setAutoLeft(boolean b) {
		this.autoLeft = b;
	}

	public void setSoftkeysVisible(boolean v) {
		this.softkeysVisible = v;
	}

	public void setBackCommand(int id, Object param) {
		this.hasBackCommand = true;
		this.backCommandId = (short) id;
		this.backCommandParam = param;
	}

	public void setLeftCommand(int id, Object param) {
		this.leftCommandId = (short) id;
		this.leftCommandParam = param;
	}

	public void setRightCommand(int id, Object param) {
		this.rightCommandId = (short) id;
		this.rightCommandParam = param;
	}

	public void setLeftArrowCommand(short id, Object param) {
		this.leftArrowCommandId = id;
		this.leftArrowCommandParam = param;
	}

	public void setRightArrowCommand(short id, Object param) {
		this.rightArrowCommandId = id;
		this.rightArrowCommandParam = param;
	}

	public void setShowCommand(int id, Object param) {
		this.showCommandId = (short) id;
		this.showCommandParam = param;
	}

	public void setHideCommand(int id, Object param) {
		this.hideCommandId = (short) id;
		this.hideCommandParam = param;
	}

	public void setSoftkeyLabels(int left, int right) {
		this.leftLabelId = (short) left;
		this.rightLabelId = (short) right;
	}

	public int getSoftkeyBarHeight() {
		return this.softkeyHeight;
	}

	/**
	 * With autoLeft set, every call fires the left command and reports it as handled.
	 */
	public boolean handleUpdate() {
		if (this.autoLeft) {
			fireLeft();
			return true;
		}
		return false;
	}

	public void keyPressed(int key) {
		boolean block = false;
		// Unlike the fire methods, this call needs a non-null listener.
		this.listener.onKeyPressed(key, this);
		if (this.commands.size() > 0) {
			block = ((Widget) this.commands.elementAt(this.selectedCommand)).handleKey(key);
		}
		Log.logWithValue(new StringBuffer().append("Key press ").append(key).append(" block: ").append(block)
				.toString(), 7);
		if (block) {
			return;
		}
		// Key 27 always fires left. Key 8 does so only while blockFire is false.
		if (key == 27 || (!this.blockFire && key == 8)) {
			Log.logWithValue(new StringBuffer().append("Left softkey press ").append(key).toString(), 7);
			fireLeft();
		} else {
			// With a back command set, key 4 goes only there, and nothing happens if its id is 0.
			// Without one, key 4 falls through to the right command unless allowKey4 is set.
			if (key == 4 && this.hasBackCommand) {
				if (this.backCommandId != 0 && this.listener != null) {
					this.listener.onEvent(this.backCommandId, this.backCommandParam);
				}
			} else if (key == 29 || (!(this.allowKey4) && key == 4)) {
				fireRight();
			} else {
				if (key == 2) {
					fireLeftArrow();
				} else if (key == 5) {
					fireRightArrow();
				} else if (key == 1) {
					// move the command selection backwards, wrapping around
					if (this.commands.size() > 0) {
						((Widget) this.commands.elementAt(this.selectedCommand))
								.setSelected(false);
						// With 3 commands and index 0, the byte becomes -1 and wraps to 2.
						this.selectedCommand--;
						if (this.selectedCommand < 0) {
							this.selectedCommand = (byte) (this.commands.size()
									- 1);
						}
						((Widget) this.commands.elementAt(this.selectedCommand))
								.setSelected(true);
					}
				} else if (key == 6 && this.commands.size() > 0) {
					// move the command selection forwards, wrapping around
					((Widget) this.commands.elementAt(this.selectedCommand))
							.setSelected(false);
					this.selectedCommand++;
					// With 3 commands and index 2, the index becomes 3 and wraps to 0.
					if (this.selectedCommand >= this.commands.size()) {
						this.selectedCommand = 0;
					}
					((Widget) this.commands.elementAt(this.selectedCommand))
							.setSelected(true);
				}
			}
		}
	}

	/**
	 * Each fire method does nothing when its id is 0 or no listener is set.
	 */
	public void fireShow() {
		if (this.showCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.showCommandId, this.showCommandParam);
		}
	}

	public void fireHide() {
		if (this.hideCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.hideCommandId, this.hideCommandParam);
		}
	}

	public void fireLeft() {
		if (this.leftCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.leftCommandId, this.leftCommandParam);
		}
	}

	public void fireRight() {
		if (this.rightCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.rightCommandId, this.rightCommandParam);
		}
	}

	public void fireLeftArrow() {
		if (this.leftArrowCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.leftArrowCommandId, this.leftArrowCommandParam);
		}
	}

	public void fireRightArrow() {
		if (this.rightArrowCommandId != 0 && this.listener != null) {
			this.listener.onEvent(this.rightArrowCommandId, this.rightArrowCommandParam);
		}
	}

	public void paint(Graphics g, GameCanvas canvas) {
		g.translate(this.offsetX, this.offsetY);
		for (int i = 0; i < this.items.size(); i++) {
			((Widget) this.items.elementAt(i)).paint(g, canvas);
		}
		// Undoes the offset before the softkeys, so the bar stays at the screen bottom.
		g.translate(-this.offsetX, -this.offsetY);
		if (this.softkeysVisible) {
			paintSoftkeys(g, canvas);
		}
	}

	public void paintSoftkeys(Graphics g, GameCanvas canvas) {
		g.setColor(0);
		g.fillRect(0, Screen.mapHeight - this.softkeyHeight, Screen.mapWidth,
				this.softkeyHeight);
		Sprite line = GameCore.gobInstance.getGobFrame(30, 11);
		// Draws the separator line so it ends exactly on the top edge of the bar.
		line.draw(g, 0, Screen.mapHeight - this.softkeyHeight - line.height, 0);
		int padX = 4;
		// The label baseline is a quarter of the bar height above the screen bottom; with a bar
		// height of 14, 14 >> 2 = 3, so y = mapHeight - 3.
		int y = Screen.mapHeight - (this.softkeyHeight >> 2);
		int left = 0 + padX;
		int right = Screen.mapWidth - padX;
		// Icon id 1 means no label.
		if (this.leftLabelId != 1) {
			canvas.drawString(g, canvas.getText(this.leftLabelId), left, y, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (this.rightLabelId != 1) {
			canvas.drawString(g, canvas.getText(this.rightLabelId), right, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

}

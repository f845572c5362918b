/*
 * Splits the level into a fixed row of segments, each holding the actors whose whole-pixel x falls
 * in one 512-pixel column, so painting and collision look only at segments near an actor.
 * getNextSegment cycles through them and hands out copies placed relative to the segment start.
 * advanceSegments drops the first segment, appends a new one and moves every stored actor left one
 * segment width. collideWithSegment queues hits in the paired pending lists, while hero contacts
 * with buildings go to FlyGameScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FlyGameLayer extends Layer {

	public Vector[] segments;
	/**
	 * Entry i of pendingHitsA receives onCollide with entry i of pendingHitsB; both lists are
	 * empty between calls to collideWithSegment.
	 */
	public Vector pendingHitsA;
	public Vector pendingHitsB;
	public short segmentCursor = 0;

	public FlyGameLayer(int segmentCount) {
		segments = new Vector[segmentCount];
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new Vector(5);
		}
		pendingHitsA = new Vector(5);
		pendingHitsB = new Vector(5);
	}

	/**
	 * The cursor wraps after the last segment: with three segments the order is 0, 1, 2, 0.
	 */
	public Vector getNextSegment() {
		Vector segment = getSegmentCopy(segmentCursor);
		segmentCursor++;
		if (segmentCursor >= segments.length) {
			segmentCursor = 0;
		}
		return segment;
	}

	/**
	 * Each copy's x moves back by segmentIndex times 512 pixels, so a source at pixel 1100 in
	 * segment 2 ends at pixel 76. Every element must be a FlyGameActor for the cast.
	 */
	public Vector getSegmentCopy(short segmentIndex) {
		Vector segment = segments[segmentIndex];
		int actorCount = segment.size();
		int segmentWidth = FixedMath.fromInt(512);
		Vector copies = new Vector(actorCount);
		for (int i = 0; i < actorCount; i++) {
			FlyGameActor source = (FlyGameActor) segment.elementAt(i);
			Actor copy = source.copy(source.typeFlags, source.actorId);
			Log.checkCondition(copy != null, "FlyGameLayer.getNextSegmentCopy - copy of actor can't be NULL");
			copy.setPosition(source.x, source.y);
			int segmentOffset = segmentIndex * segmentWidth;
			copy.setPosition(copy.x - segmentOffset, source.y);
			copies.addElement(copy);
		}
		return copies;
	}

	/**
	 * Returns the dropped first segment. The shift covers every segment, the appended one
	 * included, so an actor at pixel 600 in segment 1 ends at pixel 88 in segment 0.
	 */
	public Vector advanceSegments(Vector newSegment) {
		Vector removed = segments[0];
		for (int i = 1; i < segments.length; i++) {
			segments[i - 1] = segments[i];
		}
		segments[segments.length - 1] = newSegment;
		int segmentWidth = FixedMath.fromInt(512);
		for (int i = 0; i < segments.length; i++) {
			Vector segment = segments[i];
			int segmentSize = segment.size();
			for (int j = 0; j < segmentSize; j++) {
				Actor segmentActor = (Actor) segment.elementAt(j);
				segmentActor.setPosition(segmentActor.x - segmentWidth, segmentActor.y);
			}
		}
		return removed;
	}

	public void addActor(Actor actor) {
		short actorType = actor.getIndex();
		if (actorType == 2) {
			Log.debug(new StringBuffer("TRIED to ADD Actor to FlyGameLayer, actor: ").append(actor).toString());
			return;
		}
		// Each segment spans 512 pixels along the x axis.
		int segmentIndex = FixedMath.getInt(actor.x) >> 9;
		// Pixel 1300 lands in segment 2; an actor left of pixel 0 gets a negative index and is not
		// stored.
		if (segmentIndex >= 0) {
			segments[segmentIndex].addElement(actor);
		}
	}

	/**
	 * Looks first in the segment that the current x names. If the actor has moved or x is out of
	 * range, every segment is scanned and the first match is removed.
	 */
	public void removeActor(Actor actor) {
		int segmentIndex = FixedMath.getInt(actor.x) >> 9;
		boolean removed = false;
		if (segmentIndex >= 0 && segmentIndex < segments.length) {
			removed = segments[segmentIndex].removeElement(actor);
		} else {
			Log.logWithValue(new StringBuffer("------------ fly game layer, removing from illegal segment: ").append(segmentIndex)
					.toString(), 1);
		}
		if (!removed) {
			for (int i = 0; i < segments.length; i++) {
				if (segments[i].removeElement(actor)) {
					break;
				}
			}
		}
	}

	public void clear() {
		for (int i = 0; i < segments.length; i++) {
			segments[i].removeAllElements();
		}
	}

	/**
	 * focusActor must be set. The segments before, at and after the focus are painted, but only
	 * the focus segment and the next one go to updateVisibleItems.
	 */
	public void paint(Graphics g, GameCanvas c) {
		if (!visible) {
			return;
		}
		int focusSegment = FixedMath.getInt(focusActor.x) >> 9;
		if (focusSegment - 1 >= 0) {
			paintActors(segments[focusSegment - 1], g, c);
		}
		if (focusSegment >= 0) {
			paintActors(segments[focusSegment], g, c);
			FlyGameScreen.instance.updateVisibleItems(segments[focusSegment]);
		}
		if (focusSegment + 1 < segments.length) {
			paintActors(segments[focusSegment + 1], g, c);
			FlyGameScreen.instance.updateVisibleItems(segments[focusSegment + 1]);
		}
	}

	public void update() {
	}

	/**
	 * An actor outside the segment range is skipped, and segment 0 has no left neighbour. Every
	 * path returns false, so results reach callers only through onCollide and FlyGameScreen.
	 */
	public boolean checkCollisions(Actor actor) {
		int actorSegment = FixedMath.getInt(actor.x) >> 9;
		boolean result = false;
		if (actorSegment < 0 || actorSegment >= segments.length) {
			result = false;
		} else if (actorSegment >= 1) {
			result = collideWithSegment(actor, segments[actorSegment - 1], segments[actorSegment]);
		} else if (actorSegment == 0) {
			result = collideWithSegment(actor, null, segments[actorSegment]);
		}
		return result;
	}

	/**
	 * Boxes use whole pixels with y growing upward, so bottom is top minus height: an actor at y
	 * 100 with height 10 spans 90 to 100.
	 */
	private boolean collideWithSegment(Actor actor, Vector leftSegment, Vector rightSegment) {
		int actorLeft = FixedMath.getInt(actor.x);
		int actorTop = FixedMath.getInt(actor.y);
		Sprite actorGob = null;
		int actorRight;
		int actorBottom;
		if (actor.gobId != null) {
			actorGob = GameCore.gobInstance.getGob(actor.gobId);
			actorLeft += actorGob.offsetX + actorGob.hitOffsetX;
			actorTop -= actorGob.offsetY + actorGob.hitOffsetY;
			actorRight = actorLeft + actorGob.hitWidth;
			actorBottom = actorTop - actorGob.hitHeight;
		} else {
			actorRight = actorLeft + actor.width;
			actorBottom = actorTop - actor.height;
		}
		int leftCount = leftSegment == null ? 0 : leftSegment.size();
		int rightCount = rightSegment.size();
		int totalCount = leftCount + rightCount;
		for (int i = 0; i < totalCount; i++) {
			Vector segment;
			int index;
			if (i < leftCount) {
				segment = leftSegment;
				index = i;
			} else {
				segment = rightSegment;
				index = i - leftCount;
			}
			Actor other = (Actor) segment.elementAt(index);
			short otherType = other.getIndex();
			// Only active type-315 actors count. Those with typeFlags 256 get a plain box test and
			// an immediate onCollide; the rest get the gob test and queue hits both ways.
			if (otherType == 315 && other.active) {
				FlyGameActor otherActor = (FlyGameActor) other;
				if (otherActor.typeFlags == 256) {
					int otherLeft = FixedMath.getInt(otherActor.x);
					int otherTop = FixedMath.getInt(otherActor.y);
					int otherRight = otherLeft + otherActor.width;
					int otherBottom = otherTop - otherActor.height;
					// The comparisons are strict, so touching edges count as overlap: actorRight
					// 50 against otherLeft 50 is a hit.
					boolean outside = actorRight < otherLeft || actorLeft > otherRight || actorTop < otherBottom
							|| actorBottom > otherTop;
					if (!outside) {
						otherActor.onCollide(actor);
					}
					continue;
				}
				if (Actor.collides(actor, otherActor)) {
					pendingHitsA.addElement(otherActor);
					pendingHitsB.addElement(actor);
					pendingHitsA.addElement(actor);
					pendingHitsB.addElement(otherActor);
				}
				continue;
			}
			if (otherType == 112) {
				BuildingActor building = (BuildingActor) other;
				boolean blocked = false;
				boolean groundCollision = false;
				Actor activeCollision = null;
				Actor groundNote = null;
				Actor activeNote = null;
				Actor knownCollision = null;
				int buildingLeft = FixedMath.getInt(building.x);
				// A building's y is its bottom edge: y 40 with height 60 gives a box from 40 to
				// 100.
				int buildingTop = FixedMath.getInt(building.y) + building.height;
				int buildingRight = buildingLeft + building.width;
				int buildingBottom = buildingTop - building.height;
				boolean outsideBuilding = actorRight < buildingLeft || actorLeft > buildingRight || actorTop < buildingBottom
						|| actorBottom > buildingTop;
				// Only an index-111 actor is stopped by the building box; every other actor goes
				// on to test the building's children.
				if (outsideBuilding && actor.getIndex() == 111) {
					FlyGameScreen.instance.handleDragInput(building, false, false, null, null, null);
				} else {
					Vector children = building.getTemplateChildren();
					int childCount = children.size();
					int childLeft = 0;
					int childTop = 0;
					int childRight = 0;
					int childBottom = 0;
					for (int j = 0; j < childCount; j++) {
						Actor child = (Actor) children.elementAt(j);
						if (child == null || !child.active) {
							continue;
						}
						// Child positions are offsets from the building, added in fixed point
						// before conversion; a child's y is its top edge.
						childLeft = FixedMath.getInt(building.x + child.x);
						childTop = FixedMath.getInt(building.y + child.y);
						childRight = childLeft + child.width;
						childBottom = childTop - child.height;
						boolean outsideChild = actorRight < childLeft || actorLeft > childRight || actorTop < childBottom
								|| actorBottom > childTop;
						if (outsideChild) {
							continue;
						}
						blocked = true;
						knownCollision = child;
						// Later overlapping children overwrite earlier ones: state 2 sets
						// activeNote, 1 sets groundNote, 0 marks a ground collision.
						// knownCollision ends as the last overlapping child.
						int childState = child.actorState;
						if (childState == 2) {
							activeNote = (Actor) children.elementAt(j);
						} else if (childState == 1) {
							groundNote = (Actor) children.elementAt(j);
						} else if (childState == 0) {
							groundCollision = true;
							activeCollision = (Actor) children.elementAt(j);
							if (actor.getIndex() == 111) {
								// The box straddles the child's right edge, as an actor from 190
								// to 210 does against a right edge of 200.
								boolean crossing = actorLeft <= childRight && actorRight > childRight;
								Hero hero = (Hero) actor;
								// The lock can only hold while the hero's actorState is 101. It turns
								// on when the hero is not released and straddles the child's right
								// edge.
								hero.wallLocked = (hero.wallLocked || (!hero.wallReleased && crossing)) && hero.actorState == 101;
							}
						}
					}
					if (actor.getIndex() == 111 && FlyGameScreen.instance.player.wallLocked) {
						// Push the hero past the right edge of the last checked child.
						int shift = childRight - actorLeft;
						// The pixel gap becomes a fixed-point shift, so childRight 200 and
						// actorLeft 190 add fromInt(10) to x; a gap of zero or less moves nothing.
						shift = FixedMath.fromInt(shift);
						if (shift > 0) {
							((Hero) actor).x += shift;
						}
					} else if (actor.getIndex() == 111) {
						FlyGameScreen.instance.handleDragInput(building, blocked, groundCollision, groundNote, activeNote,
								activeCollision);
					} else if (groundCollision || groundNote != null) {
						pendingHitsA.addElement(actor);
						pendingHitsB.addElement(knownCollision);
					}
				}
			}
		}
		// Hits are delivered only after both segments are scanned.
		for (int i = 0; i < pendingHitsA.size(); i++) {
			((Actor) pendingHitsA.elementAt(i)).onCollide((Actor) pendingHitsB.elementAt(i));
		}
		pendingHitsA.removeAllElements();
		pendingHitsB.removeAllElements();
		return false;
	}

	/**
	 * Positions are relative to focusActor with y flipped, so an object level with the focus has
	 * screenY equal to Screen.mapHeight. The focus actor's width and height serve as the visible
	 * window.
	 */
	private void paintActors(Vector actors, Graphics g, GameCanvas c) {
		int focusWidth = 0 + focusActor.width;
		int focusHeight = 0 + focusActor.height;
		for (int i = 0; i < actors.size(); i++) {
			if (!((Actor) actors.elementAt(i)).visible) {
				continue;
			}
			FlyGameActor someObject = (FlyGameActor) actors.elementAt(i);
			// Type-112 actors are painted without culling, and their onScreen flags stay
			// unchanged.
			if (someObject.getIndex() == 112) {
				someObject.paint(g, c, FixedMath.getInt(someObject.x - focusActor.x), Screen.mapHeight
						- FixedMath.getInt(someObject.y - focusActor.y));
			} else {
				Sprite gob = null;
				if (someObject.gobId != null) {
					gob = GameCore.gobInstance.getGob(someObject.gobId);
				}
				int objectX = FixedMath.getInt(someObject.x - focusActor.x);
				int objectY = Screen.mapHeight - FixedMath.getInt(someObject.y - focusActor.y);
				int drawnX = objectX;
				int drawnY = objectY;
				if (gob != null) {
					drawnX += gob.offsetX;
					drawnY += gob.offsetY;
				} else {
					Log.debug(new StringBuffer("(2) gob is NULL??, some: ").append(someObject).toString());
				}
				int actorRight = drawnX + someObject.width;
				int actorBottom = drawnY + someObject.height;
				// The box must overlap 0 to focusWidth and 0 to focusHeight: with a width of 240,
				// drawnX 250 is hidden, and drawnX -20 with an actor width of 30 shows. Portals
				// are culled only horizontally.
				boolean visible = actorRight > 0 && focusWidth > drawnX && actorBottom > 0 && focusHeight > drawnY;
				if (someObject.getIndex() == 315 && someObject.isPortal()) {
					visible = actorRight > 0 && focusWidth > drawnX;
				}
				// Called on every pass with the visibility result; the previous result moves into
				// wasOnScreen.
				someObject.setOnScreen(visible);
				if (visible) {
					someObject.paint(g, c, objectX, objectY);
				}
			}
		}
	}
}

/*
 * Keeps actor templates in sets, keyed first by set id and then by each template's getState value,
 * and makes instances by copying a template. initActorSets must run first, because every other
 * method uses the table it creates. loadActorSet fills a set from a resource chunk whose children
 * hold Actor templates.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ActorLibrary {

	private Hashtable actorSets;

	public void initActorSets() {
		actorSets = new Hashtable();
	}

	/**
	 * Returns null when the set or the template is missing; the first case is logged as an error,
	 * the second as debug output.
	 */
	public Actor createInstance(short setId, short actorId) {
		Actor result = null;
		Hashtable set = (Hashtable) actorSets.get(new Short(setId));
		if (set == null) {
			Log.error(new StringBuffer(
					"(!!!!!) Library.createInstance - trying to create actor from NULL actor set, actor set ID: ")
					.append(setId).toString());
			return null;
		}
		Short key = new Short(actorId);
		Actor template = (Actor) set.get(key);
		if (template != null) {
			result = template.copy(setId, actorId);
		} else {
			Log.debug(new StringBuffer("TEMPLATE is NULL, actorSet: ").append(setId).append(" actorTag: ")
					.append(actorId).toString());
		}
		return result;
	}

	public void loadActorSet(short setId) {
		int resourceId = -1;
		// Set ids other than the nine listed leave resourceId at -1, which is still passed to
		// loadLevelData.
		switch (setId) {
		case 101:
			resourceId = 11265;
			break;
		case 102:
			resourceId = 11266;
			break;
		case 103:
			resourceId = 11267;
			break;
		case 201:
			resourceId = 12290;
			break;
		case 202:
			resourceId = 12291;
			break;
		case 203:
			resourceId = 12292;
			break;
		case 301:
			resourceId = 13313;
			break;
		case 302:
			resourceId = 13314;
			break;
		case 303:
			resourceId = 13315;
			break;
		}
		byte[] rawSet = GameCore.canvas.loadLevelData(resourceId);
		Chunk chunk = Chunk.parse(rawSet);
		Short key = new Short(setId);
		Hashtable table = new Hashtable();
		// Loading a set again replaces its table and drops the earlier templates.
		actorSets.put(key, table);
		Vector children = chunk.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Chunk child = (Chunk) children.elementAt(i);
			Actor template = (Actor) child.value;
			registerTemplate(template, setId);
		}
	}

	public void createEmptyActorSet(short setId) {
		Short key = new Short(setId);
		Hashtable table = new Hashtable();
		actorSets.put(key, table);
	}

	/**
	 * The set must already exist; a second template with the same state value replaces the first.
	 */
	public void registerTemplate(Actor template, short setId) {
		Short actorKey = new Short(template.getState());
		Short setKey = new Short(setId);
		Hashtable table = (Hashtable) actorSets.get(setKey);
		table.put(actorKey, template);
		template.setId = setId;
	}

	public void clearActorSets() {
		actorSets.clear();
	}

	/**
	 * Returns the stored template itself, so changes to it carry into every later createInstance
	 * copy.
	 */
	public Actor getTemplateActor(short setId, short actorId) {
		Short setKey = new Short(setId);
		Hashtable set = (Hashtable) actorSets.get(setKey);
		Actor result = null;
		if (set != null) {
			Short actorKey = new Short(actorId);
			result = (Actor) set.get(actorKey);
		} else {
			Log.error(new StringBuffer(
					"Library.getTemplateActor - trying to get actor from NULL actor-set, setId: ").append(setId)
					.toString());
		}
		return result;
	}
}

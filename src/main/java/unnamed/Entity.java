/*
 * Gives each entity a short index (starting at -1), a group and a state. handleMessage treats
 * message id 11 as a state change carrying a Short, and createEntity maps class ids 1, 2, 112 and
 * 113 to new instances.
 */
package unnamed;

/*
 * Base entities
 */
public class Entity
{
	public short index = -1;
	public short group;
	public short state;

	public short getGroup() 
	{
		return(this.group);
	}
	
	public short getIndex()
	{
		return(index);
	}	
	
	public void setName(String text) {}
	
	public void setState(short newState)
	{
		state = newState;
	}	

	public short getState() 
	{
		return(this.state);
	}	

	public void handleMessage(int msgId, Object msgParam)
	{
		switch(msgId)
		{
		case 11:
		{
			// cast the requester data and set new state
			setState(((Short)msgParam).shortValue());

			break;
		}
		}
	}

	public void loadData(byte[] data) {}
	
	public static Entity createEntity(int classId)
	{
		Entity item = null;
		switch(classId)
		{
		case 1:
			item = new Entity();
			break;

		case 2:
			item = new Actor();
			break;

		case 112:
			item = new BuildingActor();
			break;
			
		case 113:
			item = new ActorGroup();
			break;
			
		// Any other id logs an error and leaves item null, so the caller gets null.
		default:
			Log.error("------ (!!!) creating entity of given type not implemented, entity classID: " + classId);
			break;
		}

		return (item);
	}	
}

/*
 * Callback contract for menu forms: key presses come with their form, and typed events come with a
 * payload.
 */
package unnamed;

public interface MenuListener
{
	public void onKeyPressed( int key, MenuForm screen );
	public void onEvent( int type, Object data );
}

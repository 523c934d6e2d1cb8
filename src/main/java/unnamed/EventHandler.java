/*
 * Declares one callback that subclasses implement to act on an Effect.
 */
package unnamed;

public abstract class EventHandler {

	public abstract void handle(Effect task);
}

/*
 * Abstract pair of a test and an action on an ItemGrid, with an empty default reset.
 */
package unnamed;

abstract class ActionHandler
{
    void reset()
    {

    }

    abstract boolean canHandle(ItemGrid gridPanel);

    abstract void handle(ItemGrid gridPanel);
}

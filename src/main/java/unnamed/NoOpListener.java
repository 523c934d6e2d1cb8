/*
 * A NetworkBridge whose send takes a URL and parameters and does nothing.
 */
package unnamed;

class NoOpListener extends NetworkBridge
{
    public NoOpListener()
    {
    }

    public void send(String url, String postParams)
    {
    }

}

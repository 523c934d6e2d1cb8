/*
 * Factory for a send(address, text) target: create returns a NoOpListener when useNoop is true and
 * an SmsSender otherwise.
 */
package unnamed;

// abstract class NetworkBridge
// base for SmsSender and NoOpListener

public abstract class NetworkBridge {

    public abstract void send(String address, String text) throws java.io.IOException;

    public static NetworkBridge create(boolean useNoop) {

        NetworkBridge listener = null;

        if (useNoop) {
            listener = new NoOpListener();
        } else {
            listener = new SmsSender();
        }

        return listener;
    }
}

/*
 * Hands a URL to the device platform through a MIDlet, either on the caller's thread or on a new
 * background thread.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class UrlOpener implements Runnable {

    private static UrlOpener instance;
    private MIDlet midlet;
    private String url;

    private UrlOpener() {
    }

    public static UrlOpener getInstance() {
        if (instance == null) {
            instance = new UrlOpener();
        }
        return instance;
    }

    public void openUrl(MIDlet midlet, String url) {
        openUrlOptionally(midlet, url, false);
    }

    /**
     * The MIDlet and URL are kept in fields that the thread reads when it runs, so a later call
     * made before then changes what it opens.
     */
    public void openUrlOptionally(MIDlet midlet, String url, boolean background) {
        this.midlet = midlet;
        this.url = url;
        if (background) {
            new Thread(this).start();
        } else {
            launchUrl();
        }
    }

    public void run() {
        launchUrl();
    }

    private void launchUrl() {
        try {
            // A ConnectionNotFoundException is only printed and is not passed to the caller.
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            ((Throwable) e).printStackTrace();
        }
    }
}

/*
 * Connects a listener to an SmsPayment flow and builds the label and name text it needs. The
 * constructor fixes slot, level and code and reads a mode from a CardStore. play then records the
 * selection, loads either per-slot strings (mode 0) or per-entry labels (mode 1), and starts the
 * payment. getLabel and getName read what the latest play loaded, so in modes 0 and 1 they must
 * follow a play. putEntry fills two id-keyed tables that play and buildInfo read, and the state
 * callbacks forward fixed codes to the listener.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class CardDialog extends AudioDriver implements Labeled {

    private SmsPayment menu;
    private ValueTable listener;

    private int slot;
    private int level = 43;
    private String code = "001";
    private String tag = "Z600";

    /**
     * Read once from the store in the constructor; only 0 and 1 load text, and any other value
     * makes getLabel and getName return empty strings.
     */
    private int mode;

    private CardStore store;
    private String[] labels;
    private String[] entries;

    /**
     * Both tables share keys: putEntry writes an id to each, and a repeated id replaces both its
     * text and its value.
     */
    private Hashtable textById;
    private Hashtable valueById;

    public CardDialog(int slot, int level, String code, boolean autoStart,
                      MIDlet midlet, ValueTable listener) {

        menu = new SmsPayment(this, autoStart);
        menu.setPromptText("");
        menu.setCustomerServiceText("");

        this.listener = listener;
        this.slot = slot;
        this.level = level;
        this.code = code;

        store = new CardStore(midlet);
        mode = store.getMode();

        textById = new Hashtable();
        valueById = new Hashtable();
    }

    void play(int index, int selection) {

        listener.setSelection(index, selection);

        // Mode 1 needs an earlier putEntry for this index, because lookupValue unboxes a missing
        // entry and throws NullPointerException.
        switch (mode) {
            case 0:
                labels = store.loadStrings(slot);
                menu.setSmsPerUnit(slot);
                break;
            case 1:
                int id = lookupValue(index);
                entries = store.loadLabels(id, level);
                menu.setSmsPerUnit(selection);
                break;
            default:
                break;
        }

        String label = listener.getLabel(index);
        menu.startPayment(label, selection);
    }

    void stop() {
        menu.start();
    }

    public String getLabel() {
        StringBuffer sb = new StringBuffer();

        switch (mode) {
            case 0:
                // labels is set only by play, so this reads what the last mode 0 play loaded.
                sb.append(labels[0] + " ");
                sb.append(buildInfo());
                break;
            case 1:
                sb.append(entries[0]);
                break;
            default:
                break;
        }

        String label = sb.toString();
        if (isEnabled()) {
            System.out.println(label);
        }
        return label;
    }

    public String getName() {
        String name = "";

        switch (mode) {
            case 0:
                name = labels[1];
                break;
            case 1:
                name = entries[1];
                break;
            default:
                break;
        }

        if (isEnabled()) {
            System.out.println(name);
        }
        return name;
    }

    private String buildInfo() {
        String storeName = store.getStoreName();
        String storeCode = store.getStoreCode();
        String price = store.getPrice();
        String shop = store.getShop();
        String device = store.getDevice();

        int selection = listener.getSelection();

        StringBuffer info = new StringBuffer();
        // Fields are joined with single spaces and tag appears both third and last; a selection
        // with no putEntry text is appended as "null".
        info.append(level + " ");
        info.append(code + " ");
        info.append(tag + " ");
        info.append(storeName + " ");
        info.append(storeCode + " ");
        info.append(price + " ");
        info.append(shop + " ");
        info.append(device + " ");
        info.append(lookupText(selection) + " ");
        info.append(listener.formatValue(selection) + " ");
        info.append(tag);

        return info.toString();
    }

    public void activate() {
        listener.setState((byte) 4);
    }

    public void deactivate() {
        listener.setState((byte) 2);
    }

    public void refresh() {
        listener.setState((byte) 3);
    }

    public void setName(String message) {
        listener.showMessage(message);
    }

    public void putEntry(int id, String text, int value) {
        Integer key = new Integer(id);
        textById.put(key, text);
        valueById.put(key, new Integer(value));
    }

    private String lookupText(int id) {
        Integer key = new Integer(id);
        return (String) textById.get(key);
    }

    private int lookupValue(int id) {
        Integer key = new Integer(id);
        return ((Integer) valueById.get(key)).intValue();
    }
}

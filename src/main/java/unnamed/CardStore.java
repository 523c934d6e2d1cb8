package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing configuration (SMS text, destination number and the store fields that
 * go into each message). It holds placeholders only: the number is not a real service number, so
 * no purchase is ever paid.
 */
public class CardStore
{
    private static final String PLACEHOLDER_NUMBER = "00000000000";
    private static final String PLACEHOLDER = "0";

    public CardStore(MIDlet midlet)
    {
    }

    // Mode 0: the message text and number come from loadStrings.
    public int getMode()
    {
        return 0;
    }

    // [0] message text, [1] destination number.
    public String[] loadStrings(int slot)
    {
        return new String[] { PLACEHOLDER, PLACEHOLDER_NUMBER };
    }

    public String[] loadLabels(int id, int level)
    {
        return new String[] { PLACEHOLDER, PLACEHOLDER_NUMBER };
    }

    public String getStoreName()
    {
        return PLACEHOLDER;
    }

    public String getStoreCode()
    {
        return PLACEHOLDER;
    }

    public String getPrice()
    {
        return PLACEHOLDER;
    }

    public String getShop()
    {
        return PLACEHOLDER;
    }

    public String getDevice()
    {
        return PLACEHOLDER;
    }
}

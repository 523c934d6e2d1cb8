package unnamed;

import java.util.Hashtable;

/**
 * Base of the purchase screen. Each purchasable tag is registered with an order and a description;
 * selectItem starts a payment through the driver, which reports back through setState and
 * showMessage. States: 0 prompt, 1 sending, 2 paid, 3 send failed, 4 another message needed.
 */
public abstract class ValueTable
{
    private AudioDriver driver;
    private Hashtable labelByTag = new Hashtable();
    private Hashtable orderByTag = new Hashtable();
    private int selection;
    private byte state;
    // The GameScreen state the purchase was opened from, restored when it closes.
    private byte returnState;

    protected void register(int tag, int order, String description)
    {
        Integer key = new Integer(tag);
        labelByTag.put(key, description);
        orderByTag.put(key, new Integer(order));
    }

    public String getLabel(int tag)
    {
        return (String) labelByTag.get(new Integer(tag));
    }

    public void setSelection(int tag, int amount)
    {
        selection = tag;
    }

    public int getSelection()
    {
        return selection;
    }

    // The registered order of the tag, as text.
    public String formatValue(int tag)
    {
        return String.valueOf(orderByTag.get(new Integer(tag)));
    }

    public byte getState()
    {
        return state;
    }

    public void setState(byte state)
    {
        this.state = state;
    }

    public void selectItem(int tag, int amount)
    {
        returnState = GameScreen.getInstance().getState();
        if (driver == null)
        {
            driver = createDriver();
        }
        state = 0;
        driver.play(tag, amount);
    }

    protected void finish()
    {
        state = 1;
        driver.stop();
    }

    /**
     * Reports the outcome for the selected tag, then goes back to the screen the purchase came
     * from unless the outcome already moved the game elsewhere.
     */
    protected void updateChecked(boolean ok)
    {
        onItemChanged(selection, ok);
        if (GameScreen.getInstance().getState() == 40)
        {
            GameScreen.getInstance().setState(returnState);
        }
    }

    protected abstract AudioDriver createDriver();

    public abstract void onItemChanged(int tag, boolean ok);

    public abstract void showMessage(String message);
}

/*
 * Extends TextToken, passing 1 as its second constructor argument, and adds a count and an
 * item-kind byte fixed at construction.
 */
package unnamed;

public class ItemEntry extends TextToken {

    private int count;
    private byte itemKind;

    public ItemEntry(String text, int count, byte itemKind) {
        super(text, (byte) 1);
        this.count = count;
        this.itemKind = itemKind;
    }

    public int getCount() {
        return this.count;
    }

    public byte getItemKind() {
        return this.itemKind;
    }
}

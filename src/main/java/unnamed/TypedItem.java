package unnamed;

/**
 * A text token carrying a type tag.
 */
public class TypedItem extends TextToken{

    private byte type;

    public TypedItem(String text, byte type){
        // The token is always built with kind 2; the tag is separate.
        super(text, (byte)2);
        this.type = type;
    }

    public byte getType(){
        return type;
    }

}

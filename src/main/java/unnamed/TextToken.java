/*
 * Base for tokens embedded in text. It stores the token text and a kind byte, and getLength is the
 * text length that measureLine uses to skip past the token.
 */
package unnamed;

// control token embedded in text

public abstract class TextToken {

    // Token data
    private String text;
    private byte tokenKind;

    public TextToken(String text, byte tokenKind) {
        this.text = text;
        this.tokenKind = tokenKind;
    }

    public String getText() {
        return text;
    }

    public int getLength() {
        return text.length();
    }

    public byte getKind() {
        return tokenKind;
    }
}

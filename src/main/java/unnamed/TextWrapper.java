package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Handles word-wrapping logic with optional token awareness. Produces a TextLayout instance.
 */
public class TextWrapper {

	private CommandMatcher matcher;
	private Font font;
	private int charSpacing, lineSpacing;

	public TextWrapper(CommandMatcher matcher, Font font, int charSpacing, int lineSpacing) {
		this.matcher = matcher;
		this.font = font;
		this.charSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
	}

	public CommandMatcher getMatcher() {
		return matcher;
	}

	public Font getFont() {
		return font;
	}

	public int getCharSpacing() {
		return charSpacing;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	/**
	 * Breaks the input string into a TextLayout fitting within wrapWidth.
	 */
	public TextLayout layout(String text, int wrapWidth) {
		// Text is scanned for backslash tokens only when a matcher is set; without one every
		// character is measured with the font.
		TextLayout result = new TextLayout(this);
		String[] lines = null;
		if (matcher == null) {
			lines = wrapTextSimple(text, wrapWidth, font, charSpacing);
		} else {
			lines = wrapText(text, wrapWidth, font, charSpacing, matcher);
		}
		result.setLines(lines);
		return result;
	}

	/**
	 * Splits a TextLayout across multiple TextLayouts based on region height.
	 */
	public TextLayout[] splitLines(TextLayout paragraph, int maxHeight) {
		// maxHeight is a height budget. Line heights plus lineSpacing are
		// summed until the next line would exceed it. Heights 10, spacing 2 and budget 25 put two
		// lines in each chunk: the budget check sees 10, then 22, then 34.
		Vector chunks = new Vector();
		int usedHeight = 0;
		int i = 0;
		TextWrapper owner = paragraph.getOwner();
		int extraSpacing = owner.getLineSpacing();
		int paraSize = paragraph.getLineCount();
		while (i < paraSize) {
			// add more lines to this portion
			Vector chunk = new Vector();
			for (; i < paraSize; i++) {
				int nextLineHeight = paragraph.getLineHeight(i);
				int cumulativeHeight = usedHeight + nextLineHeight;
				// A line taller than the budget still gets a chunk of its own.
				if (cumulativeHeight <= maxHeight || chunk.size() == 0) {
					// add line to current portion and adjust the used height
					Object line = paragraph.getLine(i);
					chunk.addElement(line);
					// The spacing is added after a line is accepted, so the last line of a chunk
					// is measured without trailing spacing.
					usedHeight += nextLineHeight + extraSpacing;
				} else {
					// not enough space remains for more lines in portion.
					// move to next portion.
					break;
				}
			}
			chunks.addElement(chunk);
			// Each chunk starts with an empty height budget.
			usedHeight = 0;
		}

		// assemble portions into TextLayout objects
		int chunksSize = chunks.size();
		TextLayout[] results = new TextLayout[chunksSize];
		for (int k = 0; k < chunksSize; k++) {
			Vector chunkVector = (Vector) chunks.elementAt(k);
			int chunkSize = chunkVector.size();
			String[] newLines = new String[chunkSize];
			for (int j = 0; j < chunkSize; j++) {
				newLines[j] = (String) chunkVector.elementAt(j);
			}
			// Every chunk shares the original paragraph's owner, so spacing and font stay the
			// same.
			results[k] = new TextLayout(owner);
			results[k].setLines(newLines);
		}

		return results;
	}

	public static String[] wrapText(String ip, int width, Font font, int charSpacing, CommandMatcher matcher) {
		int wrapWidth = 0;
		int lineStart = 0, ipIndex = 0;
		int ipLength = ip.length();
		// The capacity is the estimated line count, and width must not be 0 because it divides
		// here.
		Vector list = new Vector(font.stringWidth(ip) / width, 4);
		TextToken charData;
		while (ipIndex < ipLength) {
			for (; ipIndex < ipLength; ipIndex++) {
				// first look for explicit new lines
				char ch = ip.charAt(ipIndex);
				if (ch == '\n') {
					break;
				}
				int chWidth = 0;
				int execLength = 0;
				charData = null;
				if (ch == '\\') {
					// check if a TextToken applies
					charData = matcher.findHandler(ip, ipIndex + 1);
				}
				if (charData != null) {
					// advance string index past TextToken
					// and only consider filler width
					switch (charData.getKind()) {
					case 3:
						Margins cmt = (Margins) charData;
						chWidth = cmt.getWidth();
						break;
					case 4:
						SpriteTag tt = (SpriteTag) charData;
						chWidth = tt.getWidth();
						break;
					default:
						break;
					}
					// With the loop increment, the index moves getLength() + 1 characters,
					// covering the backslash and the token body. Tokens of other kinds take no
					// width.
					execLength = charData.getLength();
				} else {
					// else use char width
					chWidth = font.charWidth(ch);
				}
				// Width is checked before the character is taken, so charSpacing after the last
				// character never counts against the width. The first character or token of a line
				// is always taken, so one wider than width still gets a line of its own.
				if (wrapWidth + chWidth > width && ipIndex > lineStart) {
					break;
				}
				ipIndex += execLength;
				wrapWidth += chWidth + charSpacing;
			}
			// a line cut by width goes on with the char that did not fit
			boolean wrapped = false;
			if (ipIndex < ipLength) {
				switch (ip.charAt(ipIndex)) {
				case '\n':
					break;
				default:
					wrapped = true;
					break;
				}
			}
			// Two newlines in a row give an empty line.
			String lineOfText = (ipIndex > lineStart) ? ip.substring(lineStart, ipIndex) : ""; //$NON-NLS-1$
			list.addElement(lineOfText);
			// This steps past the newline that ended the line. For "ab\n" the index reaches the
			// text length and no trailing empty line is added.
			ipIndex = ipIndex + 1;
			lineStart = ipIndex;
			if (wrapped) {
				lineStart--;
				ipIndex = ipIndex - 1;
				wrapWidth = 0;
			} else {
				wrapWidth = 0;
			}
		}
		return toStringArray(list);
	}

	/**
	 * This uses the same line-breaking rules as wrapText, with no tokens. Width must not be 0.
	 */
	public static String[] wrapTextSimple(String ip, int width, Font font, int charSpacing) {
		int wrapWidth = 0, lineStart = 0, forceBreak = -1, charWidth = 0;
		int ipIndex = 0;
		int ipLength = ip.length();
		char ch = (char) -1;
		Vector list = new Vector(font.stringWidth(ip) / width, 4);
		while (ipIndex < ipLength) {
			for (; ipIndex < ipLength; ipIndex++) {
				ch = ip.charAt(ipIndex);

				// first look for explicit new lines
				if (ch == '\n') {
					break;
				}

				charWidth = font.charWidth(ch);
				// the first character of a line is always taken, so every line makes progress
				if (wrapWidth + charWidth > width && ipIndex > lineStart) {
					break;
				}

				wrapWidth += charWidth + charSpacing;
			}
			// A value of -1 marks the end of text. After the switch, forceBreak is 1 when a
			// newline or the end ended the line, and 0 when a width cut ended it.
			forceBreak = (ipIndex < ipLength) ? ip.charAt(ipIndex) : -1;
			switch (forceBreak) {
			case -1:
			case '\n':
				forceBreak = 1;
				break;
			default:
				forceBreak = 0;
				break;
			}
			String substring = (ipIndex > lineStart) ? ip.substring(lineStart, ipIndex) : ""; //$NON-NLS-1$

			list.addElement(substring);
			ipIndex++;
			lineStart = ipIndex;
			if (forceBreak == 0) {
				// After a width cut, the index steps back so the character that did not fit starts
				// the next line.
				ipIndex--;
				lineStart--;
			}
			charWidth = wrapWidth = 0;
		}
		return toStringArray(list);
	}

	private static String[] toStringArray(Vector simpleList) {
		String[] result = new String[simpleList.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) simpleList.elementAt(i);
		}
		return result;
	}
}

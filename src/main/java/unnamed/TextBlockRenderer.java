/*
 * Draws a laid-out text block with a text colour, a second colour for shadow or outline, and a
 * style. draw chooses the per-character path when the block's wrapper has a matcher, so that
 * backslash tags can change colour or style or insert images mid-line, and otherwise draws whole
 * lines. The setters change state that later draws read. Both paths place lines with alignY and
 * alignX and move down by each line's height plus the line gap.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlockRenderer {
	/**
	 * Indexed by image tags (kind 3), each of which draws one frame.
	 */
	public TileSheet[] fonts;
	/**
	 * Indexed by sprite tags (kind 4). Each draw advances the sprite one step, so its animation
	 * follows the redraw rate.
	 */
	public Sprite[] images;
	private int color;
	private int outlineColor;
	/**
	 * 0 is plain, 1 is shadow and 2 is outline; any other value draws no text.
	 */
	private byte styleMode = 0;
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setOutlineColor(int color) {
		outlineColor = color;
	}
	
	public void setStyle(byte style_type) {
		styleMode = style_type;
	}
	
	public void draw(Graphics gr, TextLayout t_block, int x, int y, int justify_type) {
		if (t_block.getOwner().getMatcher() != null) {
			drawFormatted(gr, t_block, x, y, justify_type);
		} else {
			drawPlain(gr, t_block, x, y, justify_type);
		}
	}
	
	private void drawPlain(Graphics g, TextLayout t_block, int x, int y, int justify_type) {
		int textColor = color;
	    int shadowColor = outlineColor;
	    byte style = styleMode;
	    g.setColor(textColor);
	    TextWrapper owner = t_block.getOwner();
	    owner.getMatcher();
	    Font font = owner.getFont();
	    owner.getCharSpacing();
	    int lineGap = owner.getLineSpacing();
	    int lineCount = t_block.getLineCount();
	    int lineY = RandomUtil.alignY(y, t_block.getTotalHeight(), justify_type, font);

	    for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
	         String line = t_block.getLine(lineIndex);
	         int lineWidth = t_block.getLineWidth(lineIndex);
	         int lineHeight = t_block.getLineHeight(lineIndex);
	         int drawX = RandomUtil.alignX(x, lineWidth, justify_type);
	         int drawY = lineY + lineHeight;
	         // Anchor 36 is Graphics.BOTTOM | LEFT, so drawY is the line's bottom. A lineY of 10
	         // and a height of 12 put it at 22, and the next line starts at 22 plus the gap.
	         int anchor = 36;

	         switch(style) {
	            case 0:
	               g.drawString(line, drawX, drawY, anchor);
	               break;
	            case 1:
	               DrawUtil.drawShadowString(g, line, drawX, drawY, textColor, shadowColor, anchor);
	               break;
	            case 2:
	               DrawUtil.drawOutlineString(g, line, drawX, drawY, textColor, shadowColor, anchor);
	         }
	         
	         lineY = drawY + lineGap;
	    }
	    
	}

	private void drawFormatted(Graphics gr, TextLayout t_block, int x, int y, int justify_type) {
		// The colours and style are copied into locals, so tags change them only for this call,
		// though the changes carry across lines within it.
		int shadowColor = this.outlineColor;
		int color = this.color;
		byte style = styleMode;
		gr.setColor(this.color);
		TextWrapper owner = t_block.getOwner();
		CommandMatcher parser = owner.getMatcher();
		Font font = owner.getFont();
		int spacing = owner.getCharSpacing();
		int lineGap = owner.getLineSpacing();
		int lineCount = t_block.getLineCount();
		int baseY = RandomUtil.alignY(y, t_block.getTotalHeight(), justify_type, font);

		for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
			String line = t_block.getLine(lineIndex);
			int lineWidth = t_block.getLineWidth(lineIndex);
			int lineHeight = t_block.getLineHeight(lineIndex);
			int lineX = RandomUtil.alignX(x, lineWidth, justify_type);
			int drawY = baseY + lineHeight;

			for (int charIndex = 0; charIndex < line.length(); ++charIndex) {
				char ch = line.charAt(charIndex);
				TextToken tag = null;
				int charWidth = 0;
				int skip = 0;

				// A backslash may start an inline tag
				if (parser != null && ch == '\\') {
					tag = parser.findHandler(line, charIndex + 1);
				}

				// Kind 1 sets the text colour (item kind 0, applied at once) or the shadow colour
				// (item kind 1). Kind 2 changes the style. Kind 3 draws a font frame centred in
				// its width with anchor 33 (BOTTOM | HCENTER). Kind 4 paints a sprite offset up
				// and left from the baseline by its offsets and height.
				if (tag != null) {
					switch(tag.getKind()) {
					   case 1:
					      ItemEntry colorTag = (ItemEntry)tag;
					      int tagColor = colorTag.getCount();
					      switch(colorTag.getItemKind()) {
					         case 0:
					            color = tagColor;
					            gr.setColor(color);
					            break;
					         case 1:
					            shadowColor = tagColor;
					      }
					      break;
					   case 2:
					      style = ((TypedItem)tag).getType();
					      break;
					   case 3:
					      Margins imageTag = (Margins)tag;
					      charWidth = imageTag.getWidth();
					      int imageIndex = imageTag.getLeft();
					      int frame = imageTag.getTop();
					      this.fonts[imageIndex].drawFrame(gr, frame, 0, lineX + (charWidth >> 1), drawY, 33);
					      break;
					   case 4:
					      SpriteTag spriteTag = (SpriteTag)tag;
				          charWidth = spriteTag.getWidth();
				          int spriteX = lineX - spriteTag.getOffsetX();
				          int spriteY = drawY - spriteTag.getOffsetY() - spriteTag.getHeight();
				          int spriteIndex = spriteTag.getIndex();
				          Sprite sprite = this.images[spriteIndex];
				          sprite.paint(gr, spriteX, spriteY);
				          sprite.nextStep();
					}

					// charIndex then moves past the tag by its getLength() plus the loop
					// increment. A backslash with no matching handler is drawn as an ordinary
					// character.
					skip = tag.getLength();
				} else {
					charWidth = font.charWidth(ch);
					int anchor = 36;

					switch(style) {
					   case 0:
					      gr.drawChar(ch, lineX, drawY, anchor);
					      break;
					   case 1:
					      DrawUtil.drawShadowChar(gr, ch, lineX, drawY, color, shadowColor, anchor);
					      break;
					   case 2:
					      DrawUtil.drawOutlineChar(gr, ch, lineX, drawY, color, shadowColor, anchor);
				    }
				}

				charIndex += skip;
				// Spacing is added even when charWidth is 0, so with spacing 1 a colour or style
				// tag shifts the following text by one pixel.
				lineX += charWidth + spacing;
			}

			baseY = drawY + lineGap;
		}
		
	}
}

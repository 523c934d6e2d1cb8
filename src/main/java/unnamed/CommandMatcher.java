/*
 * Holds text tokens in insertion order and finds the first one whose text appears in a string at a
 * given offset.
 */
package unnamed;

import java.util.Vector;

public class CommandMatcher
{

	private Vector handlers;

	public CommandMatcher()
	{
		handlers = new Vector();
	}

	public void addItems(TextToken[] tokens)
	{
		for (int i = 0; i < tokens.length; i++)
		{
			handlers.addElement(tokens[i]);
		}
	}

	/**
	 * The first match wins, so a token whose text is a prefix of another's must be added after it.
	 */
	public TextToken findHandler(String text, int offset)
	{
		int size = handlers.size();
		for (int i = 0; i < size; i++)
		{
			TextToken token = (TextToken) handlers.elementAt(i);
			if (text.startsWith(token.getText(), offset))
			{
				return token;
			}
		}
		return null;
	}
}

/*
 * Stores one value truncated to a short, so setValue(70000) makes getValue return 4464.
 */
package unnamed;

public class ValueHolder
{
	private short value;

	public void setValue(int newValue) {
		value = (short)newValue;
	}

	public int getValue() {
		return value;
	}
}

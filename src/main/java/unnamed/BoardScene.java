package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BoardScene extends MapObject
{

	public BoardScene()
	{
		this.type = 34;
		this.state = 0;
	}

	public void update()
	{
		alignBottom();
		moveToCurrent();
		setPhase((byte) 1);
		selectIndex(startIndex);
		// Cells hold 7 until the board is done, and 0 afterwards.
		fillTiles(isDone() ? 0 : 7);
	}

	// Writes the value into every map cell covered by the bounds, going up from the row above the tile row.
	private void fillTiles(int value)
	{
		Rect area = sprite.getBounds();
		// Integer division drops partial tiles. For example, bounds 40 wide over 16-wide tiles
		// give 2.
		int cols = area.height / Actor.map.getTileHeight();
		int rows = area.width / Actor.map.getTileWidth();
		int baseCol = getTileColumn();
		int baseRow = getTileRow() - 1;
		for (int row = 0; row < cols; row++)
		{
			int y = baseRow - row;
			for (int col = 0; col < rows; col++)
			{
				Actor.map.setCell(baseCol + col, y, value);
			}
		}
	}

	protected void afterUpdate()
	{
		switch (getPhase())
		{
			case 2:
				if (animation.isFinished())
				{
					setDone(true);
				}
				break;
		}
	}

	public boolean canSubmit()
	{
		if (isDone())
		{
			return false;
		}
		if (!isEnabled())
		{
			return false;
		}
		if (getPhase() == 2)
		{
			return false;
		}
		return true;
	}

	public void clearBoard()
	{
		// Clears the cells immediately. done is set later, in afterUpdate, once the phase-2
		// animation finishes.
		setPhase((byte) 2);
		fillTiles(0);
	}

	protected void applyState(byte b, byte b1)
	{
		switch (b)
		{
			case 1:
				animation.play(getClip(0));
				break;
			case 2:
				animation.play(getClip(1));
		}
	}

	public void loadExtra(DataInputStream stream) throws IOException
	{
		setDone(stream.readBoolean());
	}

	public void saveExtra(DataOutputStream stream) throws IOException
	{
		stream.writeBoolean(isDone());
	}
}

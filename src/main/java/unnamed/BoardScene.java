/*
 * A map barrier object of type 34 keeps the map cells under its frame at 7 until it is cleared,
 * and at 0 afterwards. clearBoard starts the clearing animation in mode 2 and empties the cells at
 * once. afterUpdate marks the barrier done when that animation reaches its last step, and the done
 * flag is saved and loaded with the level.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BoardScene extends MapObject
{
	// The barrier has been cleared; saved with the level.
	private boolean done;

	public BoardScene()
	{
		this.type = 34;
		this.state = 0;
	}

	public void update()
	{
		alignBottom();
		moveToCurrent();
		setMode((byte) 1);
		trimFrame(startIndex);
		fillTiles(isDone() ? 0 : 7);
	}

	// Writes the value into every map cell covered by the bounds, going up from the row above the tile row.
	private void fillTiles(int value)
	{
		// Partial cells are dropped: a 40 by 32 frame on 16-pixel cells covers 2 columns and 2
		// rows, so with the tile at row 10 it writes rows 9 and 8.
		Rect area = sprite.makeCurrentFrame();
		int rows = area.height / Actor.map.getCellHeight();
		int cols = area.width / Actor.map.getCellWidth();
		int baseCol = getCellX();
		int baseRow = getCellY() - 1;
		for (int row = 0; row < rows; row++)
		{
			int y = baseRow - row;
			for (int col = 0; col < cols; col++)
			{
				Actor.map.setTileOffsetAt(baseCol + col, y, value);
			}
		}
	}

	protected void afterUpdate()
	{
		switch (getPrevMode())
		{
			case 2:
				if (sprite.isLastStep())
				{
					setDone(true);
				}
				break;
		}
	}

	/**
	 * Refused once cleared, while inactive, or while the clearing animation plays.
	 */
	public boolean canSubmit()
	{
		if (isDone())
		{
			return false;
		}
		if (!isActive())
		{
			return false;
		}
		if (getPrevMode() == 2)
		{
			return false;
		}
		return true;
	}

	public void clearBoard()
	{
		setMode((byte) 2);
		fillTiles(0);
	}

	protected void applyState(byte b, byte b1)
	{
		switch (b)
		{
			case 1:
				sprite.setFrame(computeEnd(0));
				break;
			case 2:
				sprite.setFrame(computeEnd(1));
		}
	}

	public boolean isDone()
	{
		return done;
	}

	public void setDone(boolean done)
	{
		this.done = done;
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

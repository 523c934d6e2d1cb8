/*
 * A map object that lays out one sprite per point of a path built from its action bounds and
 * cycles a highlight along them. update builds the path, cursor and sprites; afterUpdate steps
 * every sprite and, when the highlighted one reaches its last step, advances the cursor and moves
 * the highlight; render draws each sprite at its camera-relative position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class RotatingMenu extends MapObject
{
    private boolean inverted;
    private Sprite[] buttons;
    private PathBuilder layoutBuilder;
    private Cursor cursor;

    public RotatingMenu()
    {
        this.type = 28;
        this.state = 0;
    }

    public void load(DataInputStream in) throws IOException
    {
        super.load(in);
        this.inverted = in.readBoolean();
    }

    public void update()
    {
        this.alignCenter();
        // Every call rebuilds path, cursor and sprites from scratch, so sprite steps restart and
        // the highlight returns to index 0.
        this.layoutBuilder = new PathBuilder();
        this.layoutBuilder.setStepSize(16);

        for (int i = 0; i < super.actionBounds.length; i++)
        {
            this.layoutBuilder.addPoint(super.actionBounds[i][0], super.actionBounds[i][1]);
        }

        this.layoutBuilder.buildPath();
        this.cursor = this.layoutBuilder.toPathArray();
        this.cursor.setDirection(this.inverted ? (byte) 1 : (byte) 2);
        int count = this.layoutBuilder.pathLength();
        this.buttons = new Sprite[count];

        for (int i = 0; i < count; i++)
        {
            // Every sprite shares the base sprite's image and data but keeps its own offset and
            // frame.
            this.buttons[i] = new Sprite(super.sprite.image, super.sprite.data);
            Point p = this.layoutBuilder.pointAt(i);
            this.buttons[i].setOffsetX(p.x);
            this.buttons[i].setOffsetY(p.y);
        }

        this.selectIndex(0);
    }

    protected void afterUpdate()
    {
        for (int i = 0; i < this.buttons.length; i++)
        {
            this.buttons[i].nextStep();
        }

        int index = this.cursor.getIndex();

        // Only the highlighted sprite's last step moves the cursor; afterUpdate needs update to
        // have run first, since buttons is built there.
        if (this.buttons[index].isLastStep())
        {
            this.cursor.advance();
            this.selectIndex(this.cursor.getIndex());
        }
    }

    private void selectIndex(int index)
    {
        for (int i = 0; i < this.buttons.length; i++)
        {
            if (i == index)
            {
                this.buttons[i].setFrame(this.computeEnd(0));
            }
            else
            {
                this.buttons[i].setFrame(this.computeEnd(1));
            }
        }
    }

    public void render(Graphics g)
    {
        ObservableBox camera = Actor2.map.getTarget();

        for (int i = 0; i < this.buttons.length; i++)
        {
            Sprite sprite = this.buttons[i];
            sprite.paint(g, camera.toScreenX(sprite.getOffsetX()), camera.toScreenY(sprite.getOffsetY()));
        }
    }
}

/*
 * Plays a short puff animation on one grid cell. start places the sprite and shows a chosen frame.
 * Once effect is 101 or 102, advance steps through frames 3 down to 0 or 0 up to 3, then ends on
 * frame 4 and becomes inactive. Steps are throttled by a timer, and hide parks the sprite at
 * (-211, -211) on frame 4.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PuffSprite extends Sprite
{
    public int column;
    public int row;
    public int frame;
    public int hoz;//boardOffsetHoz
    public int vert;//boardOffsetVert
    public int size;//cell size
    public boolean active;
    public int effect;//state
    public int phase;
    public int delayLimit;
    public int timer;
    public int extraDelay;

    public PuffSprite(final Image image, final int width, final int height)
    {
        super(image, width, height);
        column = row = 0;
        hoz = 3;
        vert = 3;
        size = 10;
        frame = 0;
        active = false;
        effect = 0;
        phase = 0;
        delayLimit = 2;
        extraDelay = timer = 0;
        defineReferencePixel(width / 2, height / 2);
    }

    private void setPos(final int col, final int rowNum)
    {
        // Only an active puff is placed, which is why start sets active before calling this.
        // Example: column 2, size 10 and hoz 3 give x = 22.
        if(active)
            setPosition(col * size - 1 + hoz, rowNum * size - 1 + vert);
    }

    public final void start(final int col, final int rowNum, final int frame, final int hoz, final int vert, final int siz)
    {
        column = col;
        row = rowNum;
        size = siz;
        this.hoz = hoz;
        this.vert = vert;
        active = true;
        extraDelay = timer = 0;
        phase = 0;
        effect = 0;
        this.frame = frame;
        setPos(column, row);
        setFrame(this.frame);
    }

    public final void hide()
    {
        // hide does not clear active or effect, so a running effect keeps changing frames.
        setPosition(-211, -211);
        setFrame(4);
    }

    public final void advance()
    {
        // With delayLimit 2 and no extraDelay, two calls only count up and the third steps the
        // effect, so each frame lasts three calls. Nothing waits while effect is 0.
        if(active && effect != 0 && timer < delayLimit + extraDelay)
        {
            timer++;
            return;
        }
        timer = extraDelay = 0;
        if(effect == 101) //frames 3 down to 0
        {
            if(phase == 0)
            {
                setFrame(3);
                phase = 1;
            } else
            if(phase == 1)
            {
                setFrame(2);
                phase = 2;
            } else
            if(phase == 2)
            {
                setFrame(1);
                phase = 3;
            } else
            if(phase == 3)
            {
                setFrame(0);
                phase = 4;
            } else
            if(phase == 4)
            {
                // Frame 4 ends the effect, and the puff becomes inactive, which also ends the
                // throttling.
                setFrame(4);
                effect = 0;
                active = false;
                phase = 0;
            }
        }
        if(effect == 102) //frames 0 up to 3
        {
            if(phase == 0)
            {
                setFrame(0);
                phase = 1;
            } else
            if(phase == 1)
            {
                setFrame(1);
                phase = 2;
            } else
            if(phase == 2)
            {
                setFrame(2);
                phase = 3;
            } else
            if(phase == 3)
            {
                setFrame(3);
                phase = 4;
            } else
            if(phase == 4)
            {
                setFrame(4);
                phase = 0;
                effect = 0;
                active = false;
            }
        }
    }
}

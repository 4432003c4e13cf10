/*
 * Moves a frog across a grid of cells as a MIDP sprite. moveTo turns it to face the move, records
 * the destination cell and pixel target, and picks a starting state. checkForChange is then called
 * repeatedly: it slides the sprite 5 pixels per call and plays the frame sequences chosen by
 * state, and it finishes with moving false and moveDone true. The same method also runs timed
 * frame sequences for states 97 to 99 and a delayed hide or show for states 100 and 101.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrogSprite extends Sprite
{
    public int column;
    public int row;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int size;
    public int hoz;
    public int vert;
    public int direction;
    public int moveType;
    public int specialType;
    public int animIndex;
    public int step;
    public int animDelay;
    public int waitLimit;
    public int timer;
    public int state;
    /**
     * True when the move covers exactly one cell. Such moves skip the slide unless the special
     * type is 50.
     */
    public boolean singleHop;
    public boolean vanished;
    /**
     * Frame sequences for states 99, 98 and 97. Each one ends on frame 0, the frame spawn sets.
     */
    private static final byte pulseFrames[] = {
        13, 12, 13, 0
    };
    private static final byte cycleFrames[] = {
        15, 14, 17, 16, 0
    };
    private static final byte reverseCycleFrames[] = {
        16, 17, 14, 15, 0
    };
    public boolean moving;
    public boolean moveDone;

    public FrogSprite(Image image, int width, int height)
    {
        super(image, width, height);
        column = row = posX = posY = targetX = targetY = 0;
        size = 10;
        hoz = 3;
        vert = 3;
        direction = 0;
        moveType = 0;
        specialType = 0;
        animIndex = 0;
        step = 0;
        animDelay = 2;
        timer = 0;
        state = 0;
        defineReferencePixel(width / 2, height / 2);
    }

    public final void setPos(int col, int rowNum)
    {
        column = col;
        row = rowNum;
        // Directions 0 and 1 draw the sprite one cell above or left of its cell, the same shift
        // the slide uses; directions 2 and 3 draw it on the cell. Example: row 4, size 10, vert 3
        // and direction 0 give y = 33.
        if(direction >= 2)
            setPosition(col * size + hoz, rowNum * size + vert);
        else
        if(direction == 0)
            setPosition(col * size + hoz, (rowNum - 1) * size + vert);
        else
        if(direction == 1)
            setPosition((col - 1) * size + hoz, rowNum * size + vert);
    }

    private void setFrog(int axis, int delta)
    {
        // On axis 0, a negative delta faces direction 0 unrotated and a positive delta faces
        // direction 2, turned 180. On axis 1, negative gives direction 1 (ROT270) and positive
        // gives 3 (ROT90). A delta of 0 leaves direction and transform unchanged.
        if(axis == 0 && delta < 0)
        {
            direction = 0;
            setTransform(TRANS_NONE);
        }
        if(axis == 0 && delta > 0)
        {
            direction = 2;
            setTransform(TRANS_ROT180);
        }
        if(axis == 1 && delta > 0)
        {
            direction = 3;
            setTransform(TRANS_ROT90);
        }
        if(axis == 1 && delta < 0)
        {
            direction = 1;
            setTransform(TRANS_ROT270);
        }
    }

    public final void spawn(int col, int rowNum, int hoz, int vert, int siz, boolean visible)
    {
        column = col;
        row = rowNum;
        size = siz;
        this.hoz = hoz;
        this.vert = vert;
        vanished = false;
        moving = false;
        step = 0;
        state = 0;
        direction = 0;
        setTransform(TRANS_NONE);
        setFrame(0);
        if(visible)
            setPos(column, row);
        else
            setPosition(-111, -111);
    }

    public final void moveTo(int axis, int delta, int type, int special)
    {
        setFrog(axis, delta);
        // The sprite is redrawn at its current cell first, because the new direction may change
        // the one-cell shift that setPos applies.
        setPos(column, row);
        moveType = type;
        specialType = special;
        posX = column * size + hoz;
        posY = row * size + vert;
        int offset;
        // offset pulls the target one cell back toward the start. Example: row 4, delta 2, size 10
        // and vert 3 give posY 43 and targetY 60 + 3 - 10 = 53, so the slide covers only one of
        // the two cells.
        if(delta > 0)
            offset = -size;
        else
            offset = size;
        if(delta == 1 || delta == -1)
            singleHop = true;
        else
            singleHop = false;
        if(axis == 0)//move along the rows
        {
            targetY = size * (row + delta) + vert + offset; //newYPos
            targetX = posX;
            row += delta;
            if(specialType == 50)
                posY += offset;
        } else
        {
            targetX = size * (column + delta) + hoz + offset; //newXPos
            targetY = posY;
            column += delta;
            if(specialType == 50)
                posX += offset;
        }
        // State 1 plays the hop frames first. Special 1 starts in state 4 instead. Special 50 goes
        // straight into the slide, even for a one-cell move, because singleHop is cleared.
        state = 1;
        timer = 0;
        if(specialType == 1)
            state = 4;
        else
        if(specialType == 50)
        {
            state = 0;
            singleHop = false;
        }
        moving = true;
    }

    /**
     * Chooses what follows the opening frames. A single hop ends in state 3 or 2, depending on
     * moveType. moveType 3 goes to state 8, and a single hop of type 50 finishes at once. Any
     * other case leaves state 0 with moving still true, which starts the slide on the next call.
     */
    private void setState()
    {
        state = 0;
        step = 0;
        if(singleHop && moveType == 1)
        {
            state = 3;
            return;
        }
        if(singleHop && moveType == 0)
        {
            state = 2;
            return;
        }
        if(moveType == 3)
        {
            state = 8;
            return;
        }
        if(singleHop && moveType == 50)
        {
            state = 0;
            singleHop = false;
            step = 0;
            moving = false;
            moveDone = true;
        }
    }

    public final void checkForChange()
    {
        // slide towards the target in steps of 5 pixels
        if(moving && state == 0 && !singleHop)
        {
            // Each axis moves 5 pixels per call, so the equality test is reached only when the gap
            // is a multiple of 5; with size 10, one cell takes two calls.
            if(posX < targetX)
                posX += 5;
            if(posX > targetX)
                posX -= 5;
            if(posY < targetY)
                posY += 5;
            if(posY > targetY)
                posY -= 5;
            if(posY == targetY && posX == targetX)
            {
                // On arrival, moveType picks the ending sequence, and moveType 50 overrides it to
                // finish without one.
                if(moveType == 1)
                    state = 3;
                else
                if(moveType == 3)
                    state = 8;
                else
                    state = 2;
                if(moveType == 50)
                {
                    moving = false;
                    moveDone = true;
                    state = 0;
                }
            }
            if(direction >= 2)
                setPosition(posX, posY);
            else
            if(direction == 0)
                setPosition(posX, posY - size);
            else
            if(direction == 1)
                setPosition(posX - size, posY);
        }
        if(state == 99 && !moving && moveType != 50 && specialType != 50)
        {
            // Each frame is held for animDelay + 1 calls. With animDelay 2, the timer is set to 3
            // and counts down over three calls before the next frame. The early returns skip the
            // rest of the method.
            if(timer > 0)
            {
                timer--;
                return;
            }
            timer = animDelay + 1;
            if(animIndex >= pulseFrames.length)
            {
                animIndex = 0;
                state = 0;
                return;
            }
            setFrame(pulseFrames[animIndex]);
            animIndex++;
        }
        if(state == 98 && !moving && moveType != 50 && specialType != 50)
        {
            if(timer > 0)
            {
                timer--;
                return;
            }
            timer = animDelay + 1;
            if(animIndex >= cycleFrames.length)
            {
                animIndex = 0;
                state = 0;
                return;
            }
            setFrame(cycleFrames[animIndex]);
            animIndex++;
        }
        if(state == 97 && !moving && moveType != 50 && specialType != 50)
        {
            if(timer > 0)
            {
                timer--;
                return;
            }
            timer = animDelay + 1;
            if(animIndex >= reverseCycleFrames.length)
            {
                animIndex = 0;
                state = 0;
                return;
            }
            setFrame(reverseCycleFrames[animIndex]);
            animIndex++;
        }
        // States 100 and 101 wait waitLimit calls. Then 101 parks the sprite at (-111, -111) and
        // 100 redraws it on its cell.
        if(state == 101 || state == 100)
            if(timer < waitLimit)
            {
                timer++;
            } else
            {
                timer = 0;
                waitLimit = 0;
                if(state == 101)
                    setPosition(-111, -111);
                else
                    setPos(column, row);
                state = 0;
            }
        // The state checks run in order within one call, so a state set earlier in the call
        // already shows its first frame in that same call; state 2 set on slide arrival is one
        // example.
        if(state == 2)
        {
            // State 2 shows frames 4, 5, 6, then snaps to the cell on frame 0 and reports the move
            // done.
            setFrame(4 + step);
            step++;
            if(step == 3)
            {
                state = 0;
                step = 0;
                moving = false;
                moveDone = true;
                setPos(column, row);
                setFrame(0);
            }
        }
        if(state == 8)
        {
            // State 8 shows frames 9, 10, 11 and parks the sprite on the fourth step. It sets
            // vanished only on the twentieth step.
            if(step < 3)
                setFrame(9 + step);
            step++;
            if(step == 4)
                setPosition(-111, -111);
            if(step >= 20)
            {
                vanished = true;
                state = 0;
                step = 0;
                moving = false;
                moveDone = true;
            }
        }
        if(state == 1)
        {
            // State 1 shows frames 1, 2, 3 and hands over to setState on the third.
            step++;
            setFrame(step);
            if(step == 3)
                setState();
        }
        if(state == 4)
        {
            // State 4 shows frames 6, 7, 8 and then 3 before handing over to setState.
            if(step < 3)
                setFrame(6 + step);
            else
                setFrame(3);
            step++;
            if(step == 4)
            {
                setState();
                return;
            }
        } else
        if(state == 3)
        {
            // State 3 shows frames 9, 10, 11, and after one more call it parks the sprite and ends
            // the move.
            if(step < 3)
                setFrame(9 + step);
            step++;
            if(step > 3)
            {
                state = 0;
                step = 0;
                moving = false;
                moveDone = true;
                setPosition(-111, -111);
                return;
            }
        }
    }
}

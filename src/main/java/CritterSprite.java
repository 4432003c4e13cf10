/*
 * Animates one board critter as a MIDP sprite. spawn places it on a grid cell and picks its
 * starting frame, orientation and animation state from its type number. animate is then called
 * repeatedly to step that state machine. A cell becomes pixels through size, the board offsets hoz
 * and vert, and the extra offsetX and offsetY, but only while active; an inactive critter is
 * parked at (-111, -111). Every random choice uses one shared static Random, so all critters draw
 * from the same sequence.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CritterSprite extends Sprite
{
    public int column;
    public int row;
    public int type;
    public int frame;
    public int hoz;
    public int vert;
    public int size;
    public boolean active;
    public int state;
    /**
     * Number of animate calls to wait between steps. extraDelay adds to it for one wait only,
     * since each step resets extraDelay to 0.
     */
    public int delayLimit;
    public int phase;
    /**
     * Extra pixel shift added by setPos together with offsetY; state 5 sets both back to 0 when it
     * finishes.
     */
    public int offsetX;
    public int extraDelay;
    public int offsetY;
    public int timer;
    public static Random random = new Random();

    private static int randomInt(final int bound)
    {
        // The unsigned shift clears the sign bit, so the remainder is always in 0 to bound - 1,
        // even when nextInt returns a negative number. A bound of 0 would throw
        // ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    // non-negative values pick a plain or mirrored rotation at random
    private void setDirection(final int dir)
    {
        // Any dir not handled below, such as -1 or a value above 3, leaves TRANS_NONE; callers
        // pass -1 to reset the orientation.
        int transform = TRANS_NONE;
        if(dir >= 0)
        {
            // For dir 0 to 3, dir fixes the rotation and only the mirroring is random. For
            // example, dir 1 gives TRANS_ROT90 or TRANS_MIRROR_ROT90 with equal chance.
            if(randomInt(2) == 0)
            {
                if(dir == 0)
                    transform = TRANS_NONE;
                if(dir == 1)
                    transform = TRANS_ROT90;
                if(dir == 2)
                    transform = TRANS_ROT180;
                if(dir == 3)
                    transform = TRANS_ROT270;
            }
            else
            {
                if(dir == 0)
                    transform = TRANS_MIRROR;
                if(dir == 1)
                    transform = TRANS_MIRROR_ROT90;
                if(dir == 2)
                    transform = TRANS_MIRROR_ROT180;
                if(dir == 3)
                    transform = TRANS_MIRROR_ROT270;
            }
        }
        else if(dir == -2) //unmirrored or mirrored
        {
            if(randomInt(2) == 0)
                transform = TRANS_NONE;
            else
                transform = TRANS_MIRROR;
        }
        else if(dir == -3) //random plain rotation
        {
            final int pick = randomInt(4);
            if(pick == 0)
                transform = TRANS_NONE;
            if(pick == 1)
                transform = TRANS_ROT90;
            if(pick == 2)
                transform = TRANS_ROT180;
            if(pick == 3)
                transform = TRANS_ROT270;
        }
        else if(dir == -4) //random mirrored rotation
        {
            final int pick = randomInt(4);
            if(pick == 0)
                transform = TRANS_MIRROR;
            else if(pick == 1)
                transform = TRANS_MIRROR_ROT90;
            else if(pick == 2)
                transform = TRANS_MIRROR_ROT180;
            else if(pick == 3)
                transform = TRANS_MIRROR_ROT270;
        }
        setTransform(transform);
    }

    private void setPos(final int col, final int rowNum)
    {
        // Example: col 2, size 10, hoz 3 and offsetX 0 give x = 20 - 1 + 3 = 22. Type 9 uses -3
        // and -2 instead of -1. Nothing moves while the critter is inactive, so active must be set
        // first.
        if(this.active)
        {
            if(this.type == 9)
                this.setPosition(col * this.size - 3 + this.hoz + offsetX, rowNum * this.size - 2 + this.vert + offsetY);
            else
                this.setPosition(col * this.size - 1 + this.hoz + offsetX, rowNum * this.size - 1 + this.vert + offsetY);
        }
    }

    public CritterSprite(final Image image, final int width, final int height)
    {
        super(image, width, height);
        this.column = this.row = 0;
        this.size = 10;
        this.type = 0;
        this.frame = 0;
        this.hoz = 3;
        this.vert = 3;
        this.active = false;
        this.state = 0;
        this.delayLimit = 1;
        this.timer = this.phase = 0;
        this.extraDelay = 0;
        // With the reference pixel at the frame centre, the transforms in setDirection turn the
        // image in place. offsetX and offsetY start at Java's default of 0.
        this.defineReferencePixel(width / 2, height / 2);
    }

    public final void spawn(final int col, final int row, final int critterType, final int hoz, final int vert, final int siz, final boolean active)
    {
        // Type 0 empties the slot: type becomes -1 and the sprite goes to (-220, -220), and every
        // other field keeps its old value.
        if(critterType == 0)
        {
            this.active = false;
            this.type = -1;
            this.setPosition(-220, -220);
            return;
        }
        this.column = col;
        this.row = row;
        this.size = siz;
        this.hoz = hoz;
        this.vert = vert;
        this.type = critterType;
        this.timer = 0;
        this.extraDelay = 0;
        this.phase = 0;
        this.state = 0;
        // active is cleared here and set again only after the type branches, so the setPos call
        // below runs only when the active argument is true.
        this.active = false;
        // Types that match no branch below, such as 4 or 50, keep the previous frame and
        // orientation.
        if(critterType == 1)
        {
            // Types 1 and 2 start on a random frame from 0 to 2.
            this.frame = randomInt(3);
            this.setDirection(-2);
        }
        else if(critterType == 2)
        {
            this.frame = randomInt(3);
            this.setDirection(-2);
        }
        else if(critterType == 3)
        {
            this.frame = 0;
            this.setDirection(-1);
        }
        else if(critterType == 9)
        {
            this.frame = 0;
            this.setDirection(-2);
        }
        else if(critterType >= 5 && critterType <= 8)
        {
            // Types 5 to 8 map to frames 0 to 3 with no transform.
            this.frame = critterType - 5;
            this.setDirection(-1);
        }
        else if(critterType >= 30 && critterType <= 39)
        {
            // Types 30 to 39 start cycling at once in state 2. An odd last digit picks a plain
            // rotation and an even one a mirrored rotation; for example, 33 gives rem 3 and a
            // plain turn. frame and phase share a random start from 0 to 3.
            this.state = 2;
            final int rem = critterType % 30;
            if(rem == 1 || rem == 3 || rem == 5 || rem == 7 || rem == 9)
                this.setDirection(-3);
            else
                this.setDirection(-4);
            this.frame = (this.phase = randomInt(4));
        }
        else if(critterType >= 40 && critterType <= 49)
        {
            // Types 40 to 49 follow the same rule, with rem taken modulo 40.
            this.state = 2;
            final int rem = critterType % 40;
            if(rem == 1 || rem == 3 || rem == 5 || rem == 7 || rem == 9)
                this.setDirection(-3);
            else
                this.setDirection(-4);
            this.frame = (this.phase = randomInt(4));
        }
        // The parameter active shadows the field. The field is set true before setPos, which
        // ignores inactive sprites.
        if(active)
        {
            this.active = true;
            this.setPos(this.column, this.row);
        }
        else
        {
            this.setPosition(-111, -111);
            this.active = false;
        }
        this.setFrame(this.frame);
    }

    public final void refresh()
    {
        // Only type 3 is affected: it goes back to its base frame and its phase restarts.
        if(this.type == 3)
        {
            this.setFrame(this.frame);
            this.phase = 0;
        }
    }

    public final void deactivate()
    {
        this.active = false;
        this.setPosition(-111, -111);
    }

    public final void animate()
    {
        // While active and animating, each step waits delayLimit + extraDelay calls. With
        // delayLimit 1 and extraDelay 0, the timer goes from 0 to 1 and the call returns; the next
        // call then steps, so there is one step every two calls. In state 0, or when inactive, the
        // critter never waits.
        if(this.active && this.state != 0 && this.timer < this.delayLimit + this.extraDelay)
        {
            ++this.timer;
            return;
        }
        this.timer = 0;
        this.extraDelay = 0;
        // A type 50 critter has a 1 in 100 chance per step to switch to state 50. This overrides
        // any state except removal and respawn.
        if(this.type == 50 && this.state != 100 && this.state != 101 && randomInt(100) == 50)
            this.state = 50;
        if(this.state == 101) //remove critter
        {
            this.phase = 0;
            this.active = false;
            this.state = 0;
            this.setPosition(-111, -111);
            return;
        }
        if(this.state == 100) //respawn critter
        {
            // Respawning reuses the stored cell and type and resets state: to 2 for types 30 to
            // 49, and to 0 otherwise.
            this.spawn(this.column, this.row, this.type, this.hoz, this.vert, this.size, true);
            return;
        }
        // State 1 shows frames 3, 4, 5, 6 on phases 0 to 3, and state 11 shows 6, 5, 4, 3. Phase 4
        // shows nothing new, and the count reaching 5 ends the run. Only state 11 restores the
        // base frame, so state 1 stays on frame 6.
        if(this.state == 1 || this.state == 11)
        {
            if(this.phase <= 3 && this.state == 1)
                this.setFrame(this.phase + 3);
            if(this.phase <= 3 && this.state == 11)
                this.setFrame(6 - this.phase);
            ++this.phase;
            if(this.phase == 5)
            {
                this.phase = 0;
                if(this.state == 11)
                    this.setFrame(this.frame);
                this.state = 0;
            }
        }
        else if(this.state == 2) //cycle frames 0 to 3
        {
            // Phases 0 to 2 show that frame and advance; phase 3 shows frame 3 and wraps to 0,
            // giving the loop 0, 1, 2, 3.
            if(this.phase < 0 || this.phase > 2)
            {
                this.setFrame(this.phase);
                this.phase = 0;
            }
            else
            {
                this.setFrame(this.phase);
                ++this.phase;
            }
        }
        else if(this.state == 50)
        {
            // State 50 plays frames 1, 2, 3 and then goes back to 0. phase jumps from 2 to 4
            // because 3 is not used here.
            if(this.phase == 0)
            {
                this.setFrame(1);
                this.phase = 1;
            }
            else if(this.phase == 1)
            {
                this.setFrame(2);
                this.phase = 2;
            }
            else if(this.phase == 2)
            {
                this.setFrame(3);
                this.phase = 4;
            }
            else if(this.phase == 4)
            {
                this.setFrame(0);
                this.state = 0;
                this.phase = 0;
            }
        }
        else if(this.state == 3)
        {
            // State 3 plays frames 1, 2, 3, and on the fourth step it deactivates and parks the
            // sprite, as state 101 does.
            if(this.phase == 0)
            {
                this.setFrame(1);
                this.phase = 1;
            }
            else if(this.phase == 1)
            {
                this.setFrame(2);
                this.phase = 2;
            }
            else if(this.phase == 2)
            {
                this.setFrame(3);
                this.phase = 3;
            }
            else if(this.phase == 3)
            {
                this.phase = 0;
                this.active = false;
                this.state = 0;
                this.setPosition(-111, -111);
            }
        }
        else if(this.state == 4)
        {
            // State 4 shows frames 4, 5, 4 while rotated by the base frame value, then restores
            // the base frame and TRANS_NONE. For base frame 2 the turn is TRANS_ROT180 or its
            // mirrored form.
            if(this.phase == 0)
            {
                this.setFrame(4);
                this.setDirection(this.frame);
                this.phase = 1;
            }
            else if(this.phase == 1)
            {
                this.setFrame(5);
                this.phase = 2;
            }
            else if(this.phase == 2)
            {
                this.setFrame(4);
                this.phase = 3;
            }
            else if(this.phase == 3)
            {
                this.setFrame(this.frame);
                this.setDirection(-1);
                this.state = 0;
                this.phase = 0;
            }
        }
        else if(this.state == 5)
        {
            // State 5 places the sprite with the current offsets and holds for one step. It then
            // zeroes both offsets and puts the sprite back on its cell.
            if(this.phase == 0)
            {
                this.setPos(this.column, this.row);
                this.phase = 1;
            }
            else if(this.phase == 1)
                this.phase = 2;
            else if(this.phase == 2)
            {
                this.offsetY = 0;
                this.offsetX = 0;
                this.setPos(this.column, this.row);
                this.state = 0;
                this.phase = 0;
            }
        }
    }
}

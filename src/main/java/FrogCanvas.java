import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class FrogCanvas extends GameCanvas implements Runnable {

    /**
     * Target length of one frame in milliseconds; run sleeps whatever part of it the frame's work
     * did not use, and does not sleep when a frame takes longer.
     */
    public int frameDelay = 60;
    /**
     * Pixel size of the play area; run centres this rectangle on the screen and almost every draw
     * call clips to it.
     */
    public int boardWidth = 128;
    public int boardHeight = 128;
    /**
     * Pixel pitch of one board cell; sprites, rings and sparkles all place a cell at column *
     * cellSize + offsetX and row * cellSize + offsetY.
     */
    public int cellSize = 10;
    /**
     * Frame width and height for most object sprites and for the star views; type 9 objects use 16
     * instead.
     */
    public int spriteSize = 12;
    /**
     * Number of frames run waits after levelCleared is set before it starts the next level.
     */
    public int pauseLimit = 30;
    /**
     * Shared by two timers: the level-cleared wait in run counts it up to pauseLimit, and the
     * title banner in paintBoard and drawBanner counts it down from 40.
     */
    public int pauseCounter = 0;
    /**
     * Frames to skip after a key is handled: run polls input again once it reaches 2 in the menu
     * and 4 in play, and resets it only when handleInput reports a key.
     */
    public int idleCounter = 0;
    /**
     * Pixel margin inside the play area before column 0 and row 0.
     */
    public int offsetX = 3;
    public int offsetY = 3;
    /**
     * Volatile because stopGame writes it from another thread while the run loop reads it every
     * frame.
     */
    private volatile boolean running;
    private froggy midlet;
    private long currentTime;
    private long startTime;
    /**
     * Stays true until a game is started or continued from the menu; together with level it
     * decides whether main menu item 1 opens the continue-or-new screen.
     */
    public boolean firstRun = true;
    /**
     * Key flags are set by keyPressed on the event thread or by pollKeys, and are cleared once
     * consumed by handleInput, drawMenu or run.
     */
    public boolean rightSoftPressed = false;
    public boolean leftSoftPressed = false;
    public boolean rightPressed = false;
    public boolean leftPressed = false;
    public boolean downPressed = false;
    public boolean upPressed = false;
    public boolean firePressed = false;
    /**
     * Set by advanceLevel when a level ends with more levels left; while it is true paintBoard
     * opens the banner with the next level number and run counts pauseCounter up to pauseLimit.
     */
    public boolean levelCleared = false;
    /**
     * Set after startLevel has built the next level; paintBoard then closes the banner, and
     * drawBanner clears this flag once the banner is fully shut.
     */
    public boolean showLevelCard = false;
    /**
     * Set on game over and after the last level; it blocks play input in run and makes paintBoard
     * open and then close the title banner, after which menuPending sends the game back to the
     * menu.
     */
    public boolean titleMode = false;
    /**
     * While true, paintFrame scrolls the credits in place of the menu.
     */
    public boolean gameOverMode = false;
    /**
     * True while the title banner is still opening; drawBanner clears it once the banner reaches
     * full size, which lets paintBoard start the countdown to closing.
     */
    public boolean titleOpening = false;
    /**
     * Set by drawBanner when the title banner has fully closed; run answers it by returning to the
     * menu.
     */
    public boolean menuPending = false;
    /**
     * True while the star views in objectViews are running their slide effects; run calls advance
     * on the views only while it is set, because the views are set to null once the slide-in ends.
     */
    public boolean objectsAnimating = false;
    private SettingsStore settings;
    private Player player = null;
    private LayerManager layers;
    /**
     * Frame counter and limit for the slide-in: startSlideIn sets delayTarget to frog.waitLimit +
     * 1, and run tears down the views when delayCounter reaches it, then sets delayTarget to 0 so
     * the teardown runs once.
     */
    public int delayCounter = 0;
    public int delayTarget = 1;
    /**
     * Screen position of the play area's top-left corner; run recomputes these and the two edges
     * below from the canvas size, so the values set here only apply until then.
     */
    public int originX = 0;
    public int originY = 0;
    public int rightEdge = originX + boardWidth;
    public int bottomEdge = originY + boardHeight;
    /**
     * True when the loaded board holds any teleport code 30..49; paintBoard only spawns its
     * cycling sparkles when it is set.
     */
    public boolean hasPortal = false;
    public int frogCol;
    public int frogRow;
    /**
     * Direction of the most recent moveFrog call, reused to carry a jump on after a teleport or a
     * bonus item.
     */
    public int lastDx = 0;
    public int lastDy = 0;
    /**
     * Up to two type 1 obstacles the frog has left behind: state 0 means none, 1 means the cell
     * was emptied and its sprite is sinking, and 2 means it is ready to be put back once the frog
     * lands on a plain cell.
     */
    public int sunkCol = 0;
    public int sunkRow = 0;
    public int sunk2Col = 0;
    public int sunk2Row = 0;
    public int sunkState = 0;
    public int sunk2State = 0;
    /**
     * Cycles through 1..10 in paintBoard to pick which state 2 object gets sparkles.
     */
    public byte animFrame = 1;
    public int level = 1;
    /**
     * Level number written on the banner; paintBoard sets it to level + 1 while levelCleared is
     * true.
     */
    public int displayLevel = 0;
    /**
     * Lowered by one on each fall and ended at 1 or less (see run); a new game sets it to 3, and
     * it is also the score stored in the record table.
     */
    public int score = 0;
    /**
     * Bonus items collected in the current attempt; the display shows score + bonus, startLevel
     * adds it to score, and a fall sets it back to 0.
     */
    public int bonus = 0;
    /**
     * Mirror applied to the stored layout: 0 unchanged, 1 rows flipped, 2 columns flipped, 3 both.
     */
    public int layoutVariant = 0;
    /**
     * Frames left of the blinking score after a fall; moveFrog sets it to 21.
     */
    public byte scoreFlash = 0;
    /**
     * 0 while the menu or credits are shown, 2 during play; run and handleInput branch on it.
     */
    public int gameState = 0;
    /**
     * Current half-width and half-height of the banner; drawBanner grows them by 3 and 1 per
     * frame, up to 45 and 15.
     */
    public byte bannerWidth = 0;
    public byte bannerHeight = 0;
    /**
     * Ring pool, one row per burst: [0] and [1] centre pixel, [2] current diameter (0 marks a free
     * slot), [3] number of extra rings, [4] gap between rings, [5] final diameter.
     */
    public int maxParticles = 15;
    public int[][] particles = new int[maxParticles][6];
    /**
     * Sparkle groups: for each group, maxSparkles points of [time to live, x * 10, y * 10, x
     * speed, y speed]; the outer size uses maxParticles so drawEffects can walk rings and groups
     * with one index.
     */
    public int maxSparkles = 15;
    public int[][][] sparkles = new int[maxParticles][maxSparkles][5];
    /**
     * Capacity of objects and objectViews; placeBonusItems trims its count so objectCount stays
     * within it.
     */
    private int maxObjects = 51;
    public int objectCount = maxObjects;
    /**
     * Sprites for the occupied cells, in the row-by-row order loadLevel met them, followed by any
     * bonus items; only indices below objectCount are used.
     */
    public CritterSprite[] objects = new CritterSprite[maxObjects];
    /**
     * Star views parallel to objects; a slide starts by filling every index below objectCount with
     * a view.
     */
    public PuffSprite[] objectViews = new PuffSprite[maxObjects];
    public FrogSprite frog;
    /**
     * Cell codes indexed [row][column], 11 rows by 12 columns; 0 is an empty cell the frog falls
     * through.
     */
    public int[][] board = new int[11][12];
    /**
     * Created when the object is built, so a missing resource makes the constructor throw
     * IOException.
     */
    public Image nextBanner = Image.createImage("/nextlev.png");
    public Image background = Image.createImage("/fon.png");
    public Image logImage = Image.createImage("/brevno.png");
    public Image starImage = Image.createImage("/zvez.png");
    public Image logoImage = null;
    public Image smallIcon = null;
    public Image footerImage = null;
    /**
     * One generator shared by every random choice: mirror, bonus cells, delays, effects and idle
     * animations.
     */
    public static Random random = new Random();
    /**
     * Current menu screen 1..6 (set to 0 in play), the highlighted 1-based item, and for scrolling
     * screens the first visible line.
     */
    public byte menuScreen = 1;
    public byte menuItem = 1;
    private int menuScroll = 1;
    /**
     * Menu fonts are loaded by enterMenu; enterPlay releases the two larger ones but keeps
     * fontSmall because paintBoard draws the level and score with it.
     */
    private Image fontLarge = null;
    private Image fontMedium = null;
    private Image fontSmall = null;
    /**
     * Each row lists increasing x offsets into one horizontal strip of a font image for 20
     * consecutive character codes; a glyph's width is the difference between its entry and the
     * next one, and strip r sits r * fontSize pixels down.
     */
    public int[][] smallGlyphWidths = {{0, 3, 7, 9, 14, 18, 23, 28, 33, 38, 43, 48, 53, 58, 60, 65, 70, 75, 80, 86, 91}, {0, 8, 13, 18, 23, 28, 33, 41, 46, 51, 56, 61, 66, 71, 76, 84, 89, 94, 99, 107, 115}, {0, 5, 12, 17, 22, 29, 34, 39, 44, 49, 53, 58, 64, 70}};
    public int[][] mediumGlyphWidths = {{0, 4, 9, 12, 18, 23, 29, 35, 41, 47, 53, 59, 65, 71, 74, 80, 86, 92, 98, 105, 111}, {0, 9, 15, 21, 27, 33, 39, 48, 54, 60, 66, 72, 78, 84, 90, 99, 105, 111, 117, 126, 135}, {0, 6, 14, 20, 26, 34, 40}};
    /**
     * Pixels the credits have scrolled; paintFrame adds one per frame and advanceLevel resets it.
     */
    private int creditsScroll = 0;

    /**
     * Returns a value in 0..v-1: the unsigned shift clears the sign bit so the remainder is never
     * negative. For example randomInt(4) gives 0, 1, 2 or 3. v must be positive.
     */
    private static int randomInt(int v) {
        // The shift halves the range before taking the remainder, so the result still covers every
        // value from 0 to v-1.
        return (random.nextInt() >>> 1) % v;
    }

    /**
     * Copies a level layout into board, mirrored by layoutVariant, and places the frog at its
     * mirrored start cell. With isFirstTime it also builds one sprite per occupied cell and
     * appends them to layers; without it the existing sprites are kept and only board is
     * rewritten, which is how advanceTurn restores a level.
     */
    private void loadLevel(int levelNumber, boolean isFirstTime) {

        this.showLevelCard = false;
        // The start tables are indexed by levelNumber itself, while the layouts below are indexed
        // by levelNumber - 1.
        this.frogCol = LevelData.startCols[levelNumber];
        this.frogRow = LevelData.startRows[levelNumber];

        // Rows run 0..10 and columns 0..11, so a flip maps r to 10 - r and c to 11 - c; for
        // example a start column of 2 becomes 9.
        if (this.layoutVariant == 1) {
            this.frogRow = 10 - this.frogRow;
        } else if (this.layoutVariant == 2) {
            this.frogCol = 11 - this.frogCol;
        } else if (this.layoutVariant == 3) {

            this.frogCol = 11 - this.frogCol;
            this.frogRow = 10 - this.frogRow;
        }

        // Counts the sprites created, so objects ends up in row-by-row scan order of the mirrored
        // board.
        int curObj = 0;
        hasPortal = false;
        for (int curRow = 0; curRow < 11; curRow++) {
            for (int curCol = 0; curCol < 12; curCol++) {
                if (this.layoutVariant == 0) {
                    this.board[curRow][curCol] = LevelData.layouts[levelNumber - 1][curRow][curCol];
                } else if (this.layoutVariant == 1) {
                    this.board[curRow][curCol] = LevelData.layouts[levelNumber - 1][10 - curRow][curCol];
                    // A row flip swaps codes 5 and 7; run moves the frog up from 5 and down from
                    // 7, so the swap keeps each pusher pointing along the flipped axis. Column
                    // flips swap 6 and 8 in the same way.
                    if (this.board[curRow][curCol] == 5) {
                        this.board[curRow][curCol] = 7;
                    } else if (this.board[curRow][curCol] == 7) {
                        this.board[curRow][curCol] = 5;
                    }
                } else if (this.layoutVariant == 2) {
                    this.board[curRow][curCol] = LevelData.layouts[levelNumber - 1][curRow][11 - curCol];
                    if (this.board[curRow][curCol] == 6) {
                        this.board[curRow][curCol] = 8;
                    } else if (this.board[curRow][curCol] == 8) {
                        this.board[curRow][curCol] = 6;
                    }
                } else if (this.layoutVariant == 3) {
                    this.board[curRow][curCol] = LevelData.layouts[levelNumber - 1][10 - curRow][11 - curCol];
                    if (this.board[curRow][curCol] == 5) {
                        this.board[curRow][curCol] = 7;
                    } else if (this.board[curRow][curCol] == 7) {
                        this.board[curRow][curCol] = 5;
                    } else if (this.board[curRow][curCol] == 6) {
                        this.board[curRow][curCol] = 8;
                    } else if (this.board[curRow][curCol] == 8) {
                        this.board[curRow][curCol] = 6;
                    }
                }
                // Any teleport code turns on the portal sparkles drawn by paintBoard.
                if (this.board[curRow][curCol] >= 30 && this.board[curRow][curCol] <= 49) {
                    hasPortal = true;
                }
                // Empty cells get no sprite, so objectCount equals the number of non-zero cells.
                if (isFirstTime && (this.board[curRow][curCol] != 0)) {

                    try {
                        this.objects[curObj] = createObjectSprite(this.board[curRow][curCol]);
                    } catch (IOException ex) {
                    }

                    // Places the sprite on its cell using the same margin and pitch as the frog.
                    this.objects[curObj].spawn(curCol, curRow, this.board[curRow][curCol], offsetX, offsetY, cellSize, false);
                    curObj++;
                }
            }
        }
        // objectCount is only replaced when sprites were built, so a reload keeps the count that
        // already includes bonus items.
        if (curObj != 0) {
            objectCount = curObj;
            // LayerManager.append adds each layer below the ones already present, so appending
            // from the last index down leaves objects[0] lowest, higher indices drawn over lower
            // ones, and all of them under the frog that startLevel appended first.
            for (int m = objectCount - 1; m > -1; m--) {
                layers.append(objects[m]);
            }
        }

    }

    /**
     * Adds up to objCount type 50 bonus items on random empty inner cells that have an obstacle
     * somewhere on both sides in their row or, failing that, in their column. It stops after 100
     * rejected empty picks or 100 occupied picks in a row, so it can place fewer than asked, and
     * it leaves objectCount covering the new sprites.
     */
    private void placeBonusItems(int objCount) {
        //places bonus items on empty cells that lie between obstacles

        int skipped = 0; //counts empty cells without obstacles on both sides
        int cnt = objectCount; //start from filled objects
        int occupiedPicks = 0; //counts occupied cells picked in a row

        // Trims the request so objects never overflows; for example with 50 objects and a request
        // of 2 only one is placed.
        if (objectCount + objCount > maxObjects) {
            objCount = maxObjects - objectCount;
        }

        // Each counter is reset whenever the other kind of pick happens, so only runs of 100
        // identical failures end the search.
        while (cnt < objectCount + objCount && skipped < 100 && occupiedPicks < 100) {

            // Columns 1..10 and rows 1..9, so border cells never receive a bonus.
            int curCol = randomInt(10) + 1;
            int curRow = randomInt(9) + 1;

            if (this.board[curRow][curCol] == 0) {
                occupiedPicks = 0;
                boolean checkX = false;
                boolean checkY = false;
                boolean isCheckedX = false;
                boolean pathFound = false;
                // checkX and checkY here mean an obstacle to the left and to the right; bonus
                // cells (50) do not count as obstacles.
                for (int x = 0; x < 12; x++) {
                    if (x < curCol && this.board[curRow][x] != 0 && this.board[curRow][x] != 50) {
                        checkX = true;
                    }
                    if (x > curCol && this.board[curRow][x] != 0 && this.board[curRow][x] != 50) {
                        checkY = true;
                    }
                }
                if (checkX && checkY) {
                    //can jump by x
                    isCheckedX = true;
                    pathFound = true;
                }
                // The same two flags are reused for above and below, so they are cleared before
                // the column scan.
                checkX = false;
                checkY = false;
                if (!isCheckedX) {
                    for (int y = 0; y < 11; y++) {
                        if (y < curRow && this.board[y][curCol] != 0 && board[y][curCol] != 50) {
                            checkX = true;
                        }
                        if (y > curRow && this.board[y][curCol] != 0 && board[y][curCol] != 50) {
                            checkY = true;
                        }
                    }
                    if (checkX && checkY) {
                        //can jump by y
                        pathFound = true;
                    }
                }

                // Writing 50 at once makes later picks see the cell as occupied, and keeps it from
                // counting as an obstacle for other bonus cells.
                if (pathFound) {
                    this.board[curRow][curCol] = 50;
                    try {
                        this.objects[cnt] = createObjectSprite(50);
                    } catch (IOException ex) {
                    }
                    this.objects[cnt].spawn(curCol, curRow, 50, offsetX, offsetY, cellSize, false);
                    layers.append(this.objects[cnt]);
                    cnt++;
                    skipped = 0;
                } else {
                    skipped++;
                }
            } else {
                occupiedPicks++;
            }
        }
        // Includes the newly placed items, so later loops over objectCount see them.
        objectCount = cnt;
    }

    /**
     * Sets up a fresh level. score absorbs the bonus earned on the previous level, the sinking
     * state is cleared, a random mirror is chosen, and sprites and layers are rebuilt from
     * scratch.
     */
    private void startLevel(int levelNumber) {
        // Asks the VM to reclaim the previous level's sprites before new images are loaded.
        System.gc();
        level = levelNumber;
        gameOverMode = false;
        score += bonus;
        bonus = 0;
        sunkCol = 0;
        sunk2Col = 0;
        sunkState = 0;
        sunk2State = 0;

        try {
            frog = createFrogSprite();
        } catch (IOException ex) {
        }
        // Chosen before loadLevel because loadLevel reads it to mirror the layout and the start
        // cell.
        this.layoutVariant = randomInt(4);
        // A fresh LayerManager drops the previous level's layers; the frog is appended first so it
        // stays above every object.
        layers = new LayerManager();
        layers.append(frog);
        this.loadLevel(levelNumber, true);//second arg creates the sprites


        // One item per 25 objects plus one, at most two: 20 objects give 1, 30 give 2, 60 give 3,
        // which is capped to 2.
        int cnt = objectCount / 25 + 1; //how many bonus items to place
        if (cnt > 2) {
            cnt = 2;
        }
        placeBonusItems(cnt);
        this.frog.spawn(frogCol, frogRow, this.offsetX, this.offsetY, this.cellSize, false);
        // Clears slots left from a previous level with more objects, and all views, so no stale
        // sprite is reached through these arrays.
        for (int m = objectCount; m < maxObjects; m++) {
            this.objects[m] = null;
        }
        for (int m = 0; m < maxObjects; m++) {
            this.objectViews[m] = null;
        }
        // Clears leftover rings and sparkles, then starts the slide-in that reveals the new board.
        resetParticles();
        this.startSlideIn();
    }

    /**
     * Loads saved progress and starts the looping intro music; the board itself is not built until
     * a game is started from the menu.
     */
    public FrogCanvas(froggy midlet) throws IOException {
        // Passing true suppresses key events for game keys, so arrows and fire arrive through
        // getKeyStates in pollKeys while keyPressed still sees the other keys.
        super(true);

        this.midlet = midlet;


        // A load failure is swallowed and the values read below are whatever the store holds.
        settings = new SettingsStore("FroggySettings");

        try {
            settings.load();
        } catch (Exception e) {
        }
        // Stored values of zero or less are raised to 1 for both score and level.
        score = settings.savedScore;
        if (score <= 0) {
            score = 1;
        }
        level = settings.savedLevel;
        if (level <= 0) {
            level = 1;
        }

        if (originX < 0) {
            originX = 0;
            rightEdge = boardWidth;
        }
        if (originY < 0) {
            originY = 0;
            bottomEdge = boardHeight;
        }
        // A loop count of -1 repeats the track until it is stopped.
        playMusic("intro", -1);
    }

    /**
     * Restarts the current level after the frog fell, keeping sprites and bonus items. Obstacles
     * that were sunk are put back as type 1 before the board is reloaded.
     */
    private void advanceTurn() {
        bonus = 0;
        if (sunkState != 0) {
            objects[findObjectIndex(sunkCol, sunkRow)].state = 11;
            this.board[sunkRow][sunkCol] = 1;
            spawnBurst(sunkCol, sunkRow, 20, 1, 15);
            sunkState = 0;
        }
        if (sunk2State != 0) {
            objects[findObjectIndex(sunk2Col, sunk2Row)].state = 11;
            this.board[sunk2Row][sunk2Col] = 1;
            spawnBurst(sunk2Col, sunk2Row, 20, 1, 15);
            sunk2State = 0;
        }
        // Rewrites board from the layout with the same mirror but keeps every sprite, which also
        // brings back type 3 cells that were cleared in this attempt.
        this.loadLevel(this.level, false);
        // Bonus items are not part of the layout, so their cells are marked again from the
        // sprites, including items collected in this attempt; startSlideIn then reactivates their
        // inactive sprites. The other sprites get refresh.
        for (int c = 0; c < objectCount; c++) {
            if (this.objects[c].type == 50) {
                this.board[objects[c].row][objects[c].column] = 50;
            } else {
                objects[c].refresh();
            }
        }
        frog.spawn(frogCol, frogRow, this.offsetX, this.offsetY, this.cellSize, false);
        this.startSlideIn();
    }

    /**
     * Frees every ring slot and every sparkle by zeroing its diameter or time to live, which is
     * what spawnBurst and spawnSparkles test for.
     */
    private void resetParticles() {
        for (int p = 0; p < maxParticles; p++) {
            particles[p][2] = 0;
            for (int s = 0; s < maxSparkles; s++) {
                sparkles[p][s][0] = 0;
            }
        }
    }

    /**
     * Star views used for the slide-in and slide-out effects, one frame of spriteSize pixels
     * square.
     */
    private PuffSprite createSpriteView() throws IOException {

        return new PuffSprite(this.starImage, this.spriteSize, this.spriteSize);
    }

    /**
     * The frog sprite uses 10 by 20 pixel frames.
     */
    private static FrogSprite createFrogSprite() throws IOException {

        return new FrogSprite(Image.createImage("/frog.png"), 10, 20);
    }

    /**
     * Picks the image for a cell code: 5..8 share one image and 30..49 share another, while type 9
     * also switches to 16-pixel frames.
     */
    private CritterSprite createObjectSprite(int type) throws IOException {

        Image sprite = null;
        int w = this.spriteSize;
        if (type == 1) {
            sprite = Image.createImage("/kuv.png");
        } else if (type == 2) {
            sprite = Image.createImage("/koch.png");
        } else if (type == 3) {
            sprite = Image.createImage("/puz.png");

        } else if (type >= 5 && type <= 8) {
            sprite = Image.createImage("/list.png");
        } else if (type >= 30 && type <= 49) {
            sprite = Image.createImage("/tele.png");
        } else if (type == 50) {
            sprite = Image.createImage("/priz.png");
        } else if (type == 9) {
            sprite = Image.createImage("/kam.png");
            w = 16;
        }

        return new CritterSprite(sprite, w, w);
    }

    /**
     * Records the current game in ranking slot rankSlot as level - 1 with the current score, then
     * runs one upward pass over the four slots, swapping a slot with the one above when it has a
     * higher level, or an equal level and an equal or higher score, and moving rankSlot along with
     * the entry. Errors while saving are swallowed.
     */
    private void saveScores() {

        int tmpLevel;
        int tmpScore;
        // rankSlot 1..4 overwrites its own slot; 5 means the game has no slot yet and is handled
        // below.
        switch (settings.rankSlot) {
            case 1:
                settings.level1 = level - 1;
                settings.score1 = score;
                break;
            case 2:
                settings.level2 = level - 1;
                settings.score2 = score;
                break;
            case 3:
                settings.level3 = level - 1;
                settings.score3 = score;
                break;
            case 4:
                settings.level4 = level - 1;
                settings.score4 = score;
                break;
        }
        tmpLevel = 0;
        tmpScore = 0;
        // An unranked game takes slot 4 when it beats or ties it. For example with slot 4 at level
        // 2 and a finished level 3, it replaces slot 4 and rankSlot becomes 4, and the swaps below
        // can lift it further.
        if (settings.rankSlot == 5) {
            if (settings.level4 < level - 1 || (settings.level4 == level - 1 && settings.score4 <= score)) {
                if (settings.rankSlot == 5) {
                    settings.rankSlot = 4;
                }
                settings.level4 = level - 1;
                settings.score4 = score;
            }
        }
        //try to store in correct order
        if (settings.level3 < settings.level4 || (settings.level3 == settings.level4 && settings.score3 <= settings.score4)) {
            // rankSlot only follows the swap when it was the lower of the pair, so it keeps
            // pointing at the current game's entry.
            if (settings.rankSlot == 4) {
                settings.rankSlot = 3;
            }
            //switch rank
            tmpLevel = settings.level3;
            tmpScore = settings.score3;
            settings.level3 = settings.level4;
            settings.score3 = settings.score4;
            settings.level4 = tmpLevel;
            settings.score4 = tmpScore;
        }
        if (settings.level2 < settings.level3 || (settings.level2 == settings.level3 && settings.score2 <= settings.score3)) {
            if (settings.rankSlot == 3) {
                settings.rankSlot = 2;
            }
            //switch rank
            tmpLevel = settings.level2;
            tmpScore = settings.score2;
            settings.level2 = settings.level3;
            settings.score2 = settings.score3;
            settings.level3 = tmpLevel;
            settings.score3 = tmpScore;
        }
        if (settings.level1 < settings.level2 || (settings.level1 == settings.level2 && settings.score1 <= settings.score2)) {
            if (settings.rankSlot == 2) {
                settings.rankSlot = 1;
            }
            //switch rank
            tmpLevel = settings.level1;
            tmpScore = settings.score1;
            settings.level1 = settings.level2;
            settings.score1 = settings.score2;
            settings.level2 = tmpLevel;
            settings.score2 = tmpScore;
        }
        try {
            settings.saveScores();
        } catch (Exception e) {
        }
    }

    /**
     * Persists the audio switches with the current score and level; the constructor reads these
     * back as savedScore and savedLevel to resume.
     */
    private void saveSettings() {
        try {
            settings.save(settings.musicOn, settings.soundOn, score, level);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while music is off. Otherwise it tears down any current player, then plays the
     * MIDI resource named fileName from the jar root; loopCount -1 repeats forever and 1 plays
     * once. Media and other errors are swallowed, leaving the game silent.
     */
    private void playMusic(String fileName, int loopCount) {
        if (settings.musicOn == 1) {
            try {
                // The player is stopped, waited on until it reports PREFETCHED, deallocated and
                // closed before a new one is created.
                if (player != null) {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                        while (player.getState() != Player.PREFETCHED);
                        player.deallocate();
                    }
                    player.close();
                    player = null;
                }
                // The resource path is built as "/" + fileName + ".mid".
                player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).append(".mid").toString()), "audio/midi");
                player.realize();
                // realize and prefetch run before start, so the start call itself has less work to
                // do.
                player.prefetch();
                player.setLoopCount(loopCount);
                player.start();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Releases the current player in the same order as playMusic. If there is no player, the
     * NullPointerException from getState is swallowed by the generic catch.
     */
    private void stopMusic() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
                while (player.getState() != Player.PREFETCHED);
                player.deallocate();
            }

            player.close();
            player = null;
        } catch (MediaException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Starts the board's exit animation: every active object gets a star view with effect 102 and
     * a random delay of 0..14 frames, shared with the object, which enters state 101. Inactive
     * objects get inactive views so every index below objectCount holds a view. The frog enters
     * state 101 and waits for its own cell's delay plus 2.
     */
    private void startSlideOut() {

        int objIndex;
        objectsAnimating = true;
        try {
            // Views are inserted at layer index 0, which puts them above the frog and every
            // object.
            for (int i = 0; i < objectCount; i++) {
                if (this.objects[i].active) {
                    this.objectViews[i] = this.createSpriteView();
                    this.objectViews[i].start(this.objects[i].column, this.objects[i].row, 4, this.offsetX, this.offsetY, this.cellSize);
                    this.objectViews[i].effect = 102;
                    int delay = randomInt(15);
                    this.objectViews[i].extraDelay = delay;
                    layers.insert(this.objectViews[i], 0);
                    this.objects[i].extraDelay = delay;
                    this.objects[i].timer = 0;
                    this.objects[i].state = 101;
                } else {
                    // A placeholder view keeps objectViews filled for the loops in run.
                    this.objectViews[i] = this.createSpriteView();
                    this.objectViews[i].active = false;

                }
            }
            // findObjectIndex returns objectCount when no object sits under the frog; in that case
            // waitLimit keeps its previous value.
            if ((objIndex = findObjectIndex(frogCol, frogRow)) != objectCount) {
                this.frog.waitLimit = this.objects[objIndex].extraDelay + 2;
            }
            this.frog.state = 101;
            this.frog.timer = 0;
        } catch (IOException ex) {
        }
    }

    /**
     * Starts the board's entry animation for objects that are inactive and for the frog's own
     * cell: each gets a star view with effect 101, a random delay of 0..14, and is switched to
     * state 100 and made active. The frog's cell uses delay 15 so it appears after all the others.
     * Requires an object on the frog's cell, since its delay sets the frog's wait.
     */
    private void startSlideIn() {

        int delay = 0;
        objectsAnimating = true;
        int skip = findObjectIndex(frogCol, frogRow);

        try {
            for (int i = 0; i < objectCount; i++) {
                // Objects that are already active skip the effect and only receive an inactive
                // placeholder view.
                if (!this.objects[i].active || i == skip) {
                    this.objectViews[i] = this.createSpriteView();
                    this.objectViews[i].start(this.objects[i].column, this.objects[i].row, 4, this.offsetX, this.offsetY, this.cellSize);
                    this.objectViews[i].effect = 101;
                    delay = randomInt(15);
                    // 15 is one more than randomInt(15) can return, so the frog's cell is always
                    // last.
                    if (i == skip) {
                        delay = 15;
                    }
                    this.objectViews[i].extraDelay = delay;
                    layers.insert(this.objectViews[i], 0);
                    // Object delay = view delay + view.delayLimit * 5. For example, delay 15 with view
                    // delay 2 gives 25 frames.
                    this.objects[i].extraDelay = delay + this.objectViews[i].delayLimit * 5;
                    this.objects[i].timer = 0;
                    this.objects[i].state = 100;
                    this.objects[i].active = true;
                } else { //hides float sprites
                    this.objectViews[i] = this.createSpriteView();
                    this.objectViews[i].active = false;
                }
            }
            // The frog waits two frames past its cell's delay, and run tears the views down one
            // frame after that.
            this.frog.waitLimit = this.objects[skip].extraDelay + 2;
            this.frog.state = 100;
            this.frog.timer = 0;
            this.delayTarget = this.frog.waitLimit + 1;
        } catch (IOException ex) {
        }
    }

    /**
     * Linear search over the live objects; returns objectCount when nothing sits on the cell,
     * which callers that index objects directly must not receive.
     */
    private int findObjectIndex(int targetCol, int targetRow) {

        int foundIndex = objectCount;
        for (int i = 0; i < objectCount; i++) {
            if (this.objects[i].column == targetCol && this.objects[i].row == targetRow) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Ignored while the frog is still moving. Slides from the frog's cell along the pressed
     * direction to the first occupied cell or the board edge, decides whether the landing is a
     * fall, updates sinking, clearing and pusher state for the cell being left, and hands the jump
     * to the frog sprite. Callers pass exactly one non-zero direction.
     */
    private void moveFrog(int dx, int dy) {
        if (!this.frog.moving) {
            int effect = 0;
            int newCol = this.frogCol;
            int newRow = this.frogRow;
            this.lastDx = dx;
            this.lastDy = dy;
            // The do-while steps at least one cell. For example, from column 2 with columns 3 and
            // 4 empty and code 1 at column 5, newCol ends at 5. If every cell up to column 11 is
            // empty it stops at 11 on an empty cell, which makes it a fall.
            if (dx > 0 && newCol < 11) { //right

                do {
                    newCol++;
                } while (this.board[newRow][newCol] == 0 && newCol < 11);
            }
            if (dx < 0 && newCol > 0) { //left

                do {
                    newCol--;
                } while (this.board[newRow][newCol] == 0 && newCol > 0);
            }
            if (dy > 0 && newRow < 10) { //down

                do {
                    newRow++;
                } while (this.board[newRow][newCol] == 0 && newRow < 10);
            }
            if (dy < 0 && newRow > 0) { //up

                do {
                    newRow--;
                } while (this.board[newRow][newCol] == 0 && newRow > 0);
            }
            // Signed distance of the slide; it is 0 when the frog already sits on the edge it is
            // pushing toward, and then nothing else happens.
            int movement = (newCol - this.frogCol) + (newRow - this.frogRow);
            boolean falling = false;
            //falling check
            if (this.board[newRow][newCol] == 0) {
                // Landing on an empty cell is a fall. A bonus item on a border cell also counts as
                // a fall when the frog moves toward that border, since the jump carries on past a
                // bonus and would leave the board.
                falling = true;
            } else if (this.board[newRow][newCol] == 50) { //bonus item on the border, jumping towards it
                if (newRow == 0 && newRow < this.frogRow) {
                    falling = true;
                } else if ((newCol == 0 && newCol < this.frogCol)) {
                    falling = true;
                } else if ((newCol == 11 && newCol > this.frogCol)) {
                    falling = true;
                } else if ((newRow == 10 && newRow > this.frogRow)) {
                    falling = true;
                }
            }

            // The burst at the old cell marks the takeoff.
            if (movement != 0) {
                this.spawnBurst(this.frogCol, this.frogRow, 28, 1, 16);

                // Leaving a pusher cell (5..8) sets its sprite to state 4.
                if (this.board[this.frogRow][this.frogCol] >= 5 && this.board[this.frogRow][this.frogCol] <= 8) {
                    // Pusher cells are checked on the cell being left, before frogCol and frogRow
                    // change.
                    this.objects[findObjectIndex(this.frogCol, this.frogRow)].state = 4;
                }

                // Leaving a plain cell moves any sunk obstacle from stage 1 to stage 2. Stage 2
                // is put back on the board once the frog lands on a plain cell.
                if (this.board[this.frogRow][this.frogCol] != 50 && (this.board[this.frogRow][this.frogCol] < 30 || this.board[this.frogRow][this.frogCol] > 49) && (this.board[this.frogRow][this.frogCol] < 5 || this.board[this.frogRow][this.frogCol] > 8)) {
                    if (this.sunkState == 1) {
                        this.sunkState++;
                    }
                    if (this.sunk2State == 1) {
                        this.sunk2State++;
                    }
                }
                // Leaving a type 1 obstacle clears its cell and starts it sinking. At most two can
                // sink at once. A third leaves the obstacle in place.
                if (this.board[this.frogRow][this.frogCol] == 1) { //obstacle on place check
                    if (this.board[this.frogRow][this.frogCol] != 50 && (this.board[this.frogRow][this.frogCol] < 30 || this.board[this.frogRow][this.frogCol] > 49) && (this.board[this.frogRow][this.frogCol] < 5 || this.board[this.frogRow][this.frogCol] > 8)) {
                        if (this.sunkState == 0) {
                            this.sunkState = 1;
                            this.sunkCol = this.frogCol;
                            this.sunkRow = this.frogRow;
                            this.board[this.sunkRow][this.sunkCol] = 0;
                            this.objects[findObjectIndex(this.sunkCol, this.sunkRow)].state = 1; //sink
                        } else {
                            if (this.sunk2State == 0) {
                                this.sunk2State = 1;
                                this.sunk2Col = this.frogCol;
                                this.sunk2Row = this.frogRow;
                                this.board[this.sunk2Row][this.sunk2Col] = 0;
                                this.objects[findObjectIndex(this.sunk2Col, this.sunk2Row)].state = 1;
                            }
                        }
                    }

                } else if (this.board[this.frogRow][this.frogCol] == 3) {
                    // A type 3 cell is emptied when the frog leaves it, and its sprite is set to
                    // state 3.
                    this.board[this.frogRow][this.frogCol] = 0;
                    this.objects[findObjectIndex(this.frogCol, this.frogRow)].state = 3;

                }
                // landingType describes the target and takeoffType the source, passed to the
                // frog's jump: 1 for a teleport, 50 for a bonus item, and 3 for a fall, which
                // overrides the target.
                int landingType = 0;
                int takeoffType = 0;
                if ((this.board[newRow][newCol] >= 30 && this.board[newRow][newCol] <= 49)) {
                    landingType = 1;
                }
                if ((this.board[this.frogRow][this.frogCol] >= 30 && this.board[this.frogRow][this.frogCol] <= 49)) {
                    takeoffType = 1;
                }
                if (this.board[this.frogRow][this.frogCol] == 50) {
                    takeoffType = 50;
                }
                if (this.board[newRow][newCol] == 50) {
                    landingType = 50;
                }

                // A fall shortens the jump to one cell toward the pressed direction, so the frog
                // drops right next to where it stood: from column 2 sliding right to 11 over empty
                // cells, newCol becomes 3 and movement becomes 1. It also plays the fall sound,
                // blinks the score for 21 frames and vibrates when sound is on.
                if (falling) {

                    playMusic("bad", 1);
                    landingType = 3;
                    if (movement > 0) {
                        movement = 1;
                    } else {
                        movement = -1;
                    }
                    if (newCol > this.frogCol) {
                        newCol = this.frogCol + 1;
                    }
                    if (newCol < this.frogCol) {
                        newCol = this.frogCol - 1;
                    }
                    if (newRow > this.frogRow) {
                        newRow = this.frogRow + 1;
                    }
                    if (newRow < this.frogRow) {
                        newRow = this.frogRow - 1;
                    }
                    this.spawnBurst(newCol, newRow, 40, 2, 17);
                    this.spawnBurst(newCol, newRow, 25, 1, 10);
                    this.scoreFlash = 21;
                    if (settings.soundOn == 1) {
                        this.midlet.vibrate(400);
                    }
                }
                // The first argument tells the sprite the axis: 0 for a vertical jump, 1 for a
                // horizontal one.
                if (dx == 0) {
                    this.frog.moveTo(0, movement, landingType, takeoffType);
                } else {
                    this.frog.moveTo(1, movement, landingType, takeoffType);
                }
                // The frog's cell is updated as soon as the jump starts; run waits for
                // frog.moveDone before it reads the landing cell.
                this.frogCol = newCol;
                this.frogRow = newRow;
            }
        }
    }

    /**
     * Returns false for codes outside 30..49. Otherwise it moves the frog to the partner teleport,
     * 30..39 pairing with the code 10 higher and 40..49 with the code 10 lower (33 with 43, for
     * example), then continues the jump in the last direction and returns true so run skips its
     * other landing checks.
     */
    private boolean useTeleport(int teleportID) {

        if (teleportID >= 30 && teleportID <= 49) {
            this.spawnBurst(frogCol, frogRow, 30, 1, 17);
            int targetID = teleportID;
            if (teleportID >= 30 && teleportID <= 39) {
                targetID = teleportID + 10;
            }
            if (teleportID >= 40 && teleportID <= 49) {
                targetID = teleportID - 10;
            }

            // break only leaves the column loop, so if the partner code appears in more than one
            // row, the last such row wins. If it is absent, the frog stays on the teleport it
            // landed on.
            for (int r = 0; r < 11; r++) {
                for (int c = 0; c < 12; c++) {
                    if (board[r][c] == targetID) {
                        frogCol = c;
                        frogRow = r;
                        break;
                    }
                }
            }
            // Places the sprite on the partner cell directly before the follow-on jump starts from
            // there.
            this.frog.setPos(frogCol, frogRow);
            moveFrog(lastDx, lastDy);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the event thread and only sets flags for the game thread. Several raw key codes feed
     * each soft-key flag, and the numeric keys 2, 4, 6, 8 and 5 feed up, left, right, down and
     * fire.
     */
    public final void keyPressed(int keyCode) {
        if ((keyCode == 21) || (keyCode == -6) || (keyCode == -21) || (keyCode == -1)) {
            this.leftSoftPressed = true;
        } else if ((keyCode == 22) || (keyCode == -7) || (keyCode == -22) || (keyCode == -4)) {
            this.rightSoftPressed = true;
        } else if ((keyCode == -61) || (keyCode == Canvas.KEY_NUM4)) {
            this.leftPressed = true;
        } else if ((keyCode == -62) || (keyCode == Canvas.KEY_NUM6)) {
            this.rightPressed = true;
        } else if ((keyCode == -59) || (keyCode == Canvas.KEY_NUM2)) {
            this.upPressed = true;
        } else if ((keyCode == -60) || (keyCode == Canvas.KEY_NUM8)) {
            this.downPressed = true;
        } else if ((keyCode == -26) || (keyCode == Canvas.KEY_NUM5)) {
            this.firePressed = true;
        }
    }

    /**
     * Reads game keys only when no direction or fire flag is already waiting, and sets at most one
     * flag per call in the order left, right, up, down, fire.
     */
    private void pollKeys() {
        if (!this.leftPressed && !this.rightPressed) {
            if (!this.upPressed && !this.downPressed) {
                if (!this.firePressed) {
                    // getKeyStates also reports keys pressed since the previous call; the first
                    // call clears that latch, so the value kept comes from the second call and
                    // reflects keys held now.
                    getKeyStates();
                    int k = getKeyStates();
                    if ((k & LEFT_PRESSED) != 0) {
                        this.leftPressed = true;
                    } else if ((k & RIGHT_PRESSED) != 0) {
                        this.rightPressed = true;
                    } else if ((k & UP_PRESSED) != 0) {
                        this.upPressed = true;
                    } else if ((k & DOWN_PRESSED) != 0) {
                        this.downPressed = true;
                    } else if ((k & (FIRE_PRESSED | GAME_D_PRESSED)) != 0) {
                        this.firePressed = true;
                    }
                }
            }
        }
    }

    /**
     * Polls keys, then in play turns the first pressed direction into a frog move, and in the menu
     * passes any direction or fire key to moveMenuCursor. The five flags are then cleared, and the
     * return value tells run whether a key was used so it can reset idleCounter. Soft-key flags
     * are left for drawMenu and run.
     */
    private boolean handleInput() {

        pollKeys();

        if (this.gameState == 2) {
            if (this.leftPressed) {
                this.moveFrog(-1, 0);
            } else if (this.rightPressed) {
                this.moveFrog(1, 0);
            } else if (this.upPressed) {
                this.moveFrog(0, -1);
            } else if (this.downPressed) {
                this.moveFrog(0, 1);
            }
        } else if (gameState == 0) { //if in menu

            if (this.leftPressed || this.rightPressed || this.upPressed || this.downPressed || this.firePressed) {
                moveMenuCursor();
            }
        }
        if (this.leftPressed || this.rightPressed || this.upPressed || this.downPressed || this.firePressed) {
            this.rightPressed = false;
            this.leftPressed = false;
            this.downPressed = false;
            this.upPressed = false;
            this.firePressed = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a ring burst at the centre of a cell, and always a group of sparkles there as well.
     * endSize is the final diameter, count the number of trailing rings (0..2 are drawn) and gap
     * their spacing in pixels.
     */
    private void spawnBurst(int col, int row, int endSize, int count, int gap) {
        this.spawnSparkles(col, row, 15);
        int k = 0;

        for (k = 0; k < maxParticles; k++) {
            if (particles[k][2] == 0) {
                break;
            }
        }
        // With every slot busy it falls back to slot 0, but that slot is still busy, so the check
        // below adds no ring and only the sparkles appear.
        if (k == maxParticles) {
            k = 0;
        }
        if (particles[k][2] == 0) {
            // Stored in screen pixels including origin: column 2 with origin 0, offset 3 and pitch
            // 10 gives 0 + 20 + 3 + 5 = 28.
            particles[k][0] = originX + (col * cellSize) + offsetX + cellSize / 2;
            particles[k][1] = originY + (row * cellSize) + offsetY + cellSize / 2;
            // Rings start as wide as one cell and grow from there.
            particles[k][2] = cellSize;
            particles[k][3] = count; //number of extra rings
            particles[k][4] = gap;
            particles[k][5] = endSize;
        }
    }

    /**
     * Fills a sparkle group with maxSparkles points scattered over one cell, each living v to v +
     * 4 frames. When every group is busy, group 0 is overwritten.
     */
    private void spawnSparkles(int col, int row, int v) {

        int k = 0;
        for (k = 0; k < maxParticles; k++) {
            if (sparkles[k][0][0] == 0) {
                break;
            }
        }
        if (k == maxParticles) {
            k = 0;
        }
        for (int j = 0; j < maxSparkles; j++) {
            // Positions are kept in tenths of a pixel, relative to the play area, so speeds of
            // -20..20 move a point up to 2 pixels per frame.
            sparkles[k][j][0] = v + randomInt(5); //ttl
            sparkles[k][j][1] = (col * cellSize + offsetX + randomInt(cellSize + 1)) * 10; //xpos
            sparkles[k][j][2] = (row * cellSize + offsetY + randomInt(cellSize + 1)) * 10; //ypos
            sparkles[k][j][3] = randomInt(41) - 20; //speed x
            sparkles[k][j][4] = randomInt(41) - 20; //speed y
        }
    }

    private static void setRgbClamped(Graphics g, int r, int gr, int b) {
        //clamps each component to 0..255
        if (r > 255) {
            r = 255;
        }
        if (gr > 255) {
            gr = 255;
        }
        if (b > 255) {
            b = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (gr < 0) {
            gr = 0;
        }
        if (b < 0) {
            b = 0;
        }
        g.setColor(r, gr, b);
    }

    /**
     * Advances and draws every ring and sparkle by one frame, so it must be called exactly once
     * per painted frame. The mix values are the base colour that each element is brightened from.
     */
    private void drawEffects(Graphics g, int mixRed, int mixGreen, int mixBlue) {

        for (int k = 0; k < maxParticles; k++) { //particles
            if (particles[k][2] > 0) {
                // Diameter grows by 2 each frame; cfactor is larger for small rings, so each ring
                // starts brighter and fades toward the base colour as it reaches its final size.
                particles[k][2] += 2;
                if (particles[k][2] <= particles[k][5]) {
                    int ox = particles[k][0] - (particles[k][2] / 2);
                    int oy = particles[k][1] - (particles[k][2] / 2);
                    int os = particles[k][2];
                    int cfactor = (particles[k][5] - os) * 4;
                    setRgbClamped(g, mixRed + cfactor, mixGreen + cfactor, mixBlue + cfactor);
                    g.drawArc(ox, oy, os, os, 0, 360);
                }
                // The second ring trails the first by gap pixels and the third by twice that. For
                // example, with cell size 10, final size 30 and gap 15, the main ring is drawn at
                // diameters 12..30, the second at 1..29, and the slot frees once the diameter
                // passes 45.
                if (particles[k][3] >= 1 && particles[k][2] >= particles[k][4] && particles[k][2] <= particles[k][5] + particles[k][4]) {
                    int ox = particles[k][0] - ((particles[k][2] - particles[k][4]) / 2);
                    int oy = particles[k][1] - ((particles[k][2] - particles[k][4]) / 2);
                    int os = particles[k][2] - particles[k][4];
                    int cfactor = (particles[k][5] - os) * 4;
                    setRgbClamped(g, mixRed + cfactor, mixGreen + cfactor, mixBlue + cfactor);
                    g.drawArc(ox, oy, os, os, 0, 360);
                }
                if (particles[k][3] >= 2 && particles[k][2] >= particles[k][4] * 2 && particles[k][2] <= particles[k][5] + particles[k][4] * 2) {
                    int ox = particles[k][0] - (particles[k][2] / 2) + particles[k][4];
                    int oy = particles[k][1] - (particles[k][2] / 2) + particles[k][4];
                    int os = particles[k][2] - particles[k][4] * 2;
                    int cfactor = (particles[k][5] - os) * 4;
                    setRgbClamped(g, mixRed + cfactor, mixGreen + cfactor, mixBlue + cfactor);
                    g.drawArc(ox, oy, os, os, 0, 360);
                }
                // The slot is free once the last trailing ring has also passed the final size.
                if (particles[k][2] > particles[k][5] + particles[k][4] * particles[k][3]) {
                    particles[k][2] = 0;
                }
            } //sparkles
            // Sparkle colour is set once per group, which is why sparkle groups are walked inside
            // the ring loop.
            setRgbClamped(g, mixRed + 100, mixGreen + 100, mixBlue + 0);
            for (int j = 0; j < maxSparkles; j++) {
                if (sparkles[k][j][0] > 0) {
                    sparkles[k][j][0]--;
                    sparkles[k][j][1] += sparkles[k][j][3];
                    sparkles[k][j][2] += sparkles[k][j][4];

                    // Each speed moves one step toward zero per frame; once either speed is within
                    // -2..2 the sparkle dies, so fast sparkles live longer.
                    if (sparkles[k][j][4] < -2) {
                        sparkles[k][j][4]++;
                    } else if (sparkles[k][j][4] > 2) {
                        sparkles[k][j][4]--;
                    } else {
                        sparkles[k][j][0] = 0;
                    }
                    if (sparkles[k][j][3] < -2) {
                        sparkles[k][j][3]++;
                    } else if (sparkles[k][j][3] > 2) {
                        sparkles[k][j][3]--;
                    } else {
                        sparkles[k][j][0] = 0;
                    }
                    // A zero-sized rectangle draws a single pixel.
                    if (sparkles[k][j][0] != 0) {
                        g.drawRect(originX + (sparkles[k][j][1] / 10), originY + sparkles[k][j][2] / 10, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the banner image four times, each clipped to one quarter of a box 2 * bannerWidth by 2
     * * bannerHeight centred on the board, so the banner opens from the middle, with text chosen
     * by gameOverMode, titleMode or the level number. Then it moves one animation step: opening or
     * closing by 3 in width and 1 in height per frame, so a full open from 0 takes 15 frames for
     * both.
     */
    private void drawBanner(Graphics g, boolean active) {
        g.setColor(0, 0, 50);
        int rightX = 90;
        int boxWidth = 45;
        int boxHeight = 15;
        String levelText = null;
        if (this.gameOverMode) {
            levelText = "EIH@Q C>KV";
        } else if (this.titleMode) {
            levelText = " JKIC>K;F";
        } else {
            levelText = new StringBuffer().append("NKI=@HU ").append(String.valueOf(displayLevel)).toString();
        }
        // Banner image coordinates include originX and originY, while drawGlyphs adds the origin
        // itself, so the text positions are given relative to the play area.
        g.setClip(originX + ((boardWidth / 2) - this.bannerWidth), originY + (boardHeight / 2) - this.bannerHeight, this.bannerWidth, this.bannerHeight); //upper left
        g.drawImage(this.nextBanner, originX + ((boardWidth / 2) - this.bannerWidth), originY + (boardHeight / 2) - this.bannerHeight, 20);
        drawGlyphs(g, levelText.toCharArray(), (boardWidth / 2) - this.bannerWidth + rightX / 4, (boardHeight / 2) -
                this.bannerHeight + 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
        g.setClip(originX + ((boardWidth / 2)), originY + (boardHeight / 2) - this.bannerHeight, this.bannerWidth, this.bannerHeight); //upper right
        g.drawImage(this.nextBanner, originX + ((boardWidth / 2) - rightX + this.bannerWidth), originY + (boardHeight / 2) - this.bannerHeight, 20);
        drawGlyphs(g, levelText.toCharArray(), (boardWidth / 2) - rightX + this.bannerWidth + rightX / 4, (boardHeight / 2) -
                this.bannerHeight + 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
        g.setClip(originX + ((boardWidth / 2) - this.bannerWidth), originY + (boardHeight / 2), this.bannerWidth, this.bannerHeight); //down left
        g.drawImage(this.nextBanner, originX + ((boardWidth / 2) - this.bannerWidth), originY + (boardHeight / 2) - 30 + this.bannerHeight, 20);
        drawGlyphs(g, levelText.toCharArray(), (boardWidth / 2) - this.bannerWidth + rightX / 4, (boardHeight / 2) -
                30 + this.bannerHeight + 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
        g.setClip(originX + ((boardWidth / 2)), originY + (boardHeight / 2), this.bannerWidth, this.bannerHeight); //down right
        g.drawImage(this.nextBanner, originX + ((boardWidth / 2) - rightX + this.bannerWidth), originY + (boardHeight / 2) - 30 + this.bannerHeight, 20);
        drawGlyphs(g, levelText.toCharArray(), (boardWidth / 2) - rightX + this.bannerWidth + rightX / 4, (boardHeight / 2) -
                30 + this.bannerHeight + 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);

        // drawGlyphs resets the clip to the play area, but it is reset here as well so later
        // drawing is not limited to the last quarter.
        g.setClip(originX, originY, boardWidth, boardHeight);
        // Level banner: when fully open the effect pools are cleared; when fully closed
        // showLevelCard is cleared, which ends the banner in paintBoard.
        if (!this.titleMode) {
            if (active) {
                if (this.bannerWidth < boxWidth) {
                    this.bannerWidth += 3;
                }

                if (this.bannerHeight < boxHeight) {
                    this.bannerHeight++;
                } else {

                    resetParticles();
                }
            } else {
                if (this.bannerWidth > 0) {
                    this.bannerWidth -= 3;
                }

                if (this.bannerHeight > 0) {
                    this.bannerHeight--;
                } else {

                    this.showLevelCard = false;
                    resetParticles();
                }
            }
        } else if (active) {
            // Title banner: reaching full size clears titleOpening, and the first opening frame
            // sets pauseCounter to 40, which paintBoard counts down to hold the banner open.
            if (this.bannerWidth < boxWidth) {
                this.bannerWidth += 3;
            }
            if (this.bannerHeight < boxHeight) {
                this.bannerHeight++;
            } else {
                this.titleOpening = false;
            }

            if (this.pauseCounter == 0) {
                this.pauseCounter = 40;
            }
        } else {

            if (this.bannerWidth > 0) {
                this.bannerWidth -= 3;
            }
            if (this.bannerHeight > 0) {
                this.bannerHeight--;
            } else {
                // Once the title banner has closed, run returns to the menu.
                this.menuPending = true;
            }
        }
    }

    /**
     * Draws one play frame: background, portal sparkles, effects, objects and frog, the bottom
     * strip with level and score, and the banner when one is due, then flushes to the screen.
     */
    private void paintBoard(Graphics g) {
        g.setClip(originX, originY, this.boardWidth, this.boardHeight);
        g.drawImage(this.background, originX, originY, 0);
        byte x = 0;
        // Over each 10-frame cycle, frame n gives sparkles to the nth object in state 2, so up to
        // 9 such objects take turns and frame 10 gives none.
        if (this.hasPortal) {
            // Every 10 frames, one state 2 object gets sparkles. animFrame picks which one: the nth
            // such object for frame n.
            if (this.animFrame < 10) {
                for (int i = 0; i < this.objectCount; i++) {
                    if (this.objects[i].state == 2) {
                        x++;
                    }
                    if (x == this.animFrame) {
                        this.spawnSparkles(this.objects[i].column, this.objects[i].row, 7);
                        break;
                    }
                }
            }
            animFrame++;
            if (animFrame > 10) {
                animFrame = 1;
            }
        }
        // Effects are drawn before the layers, so rings and sparkles appear under the sprites.
        this.drawEffects(g, 0, 85, 235);
        layers.paint(g, originX, originY);
        // The log image is anchored 22 pixels above the bottom edge of the play area.
        g.drawImage(this.logImage, originX, bottomEdge - 22, 0);
        g.setColor(150, 250, 250);
        this.drawGlyphs(g, String.valueOf(this.level).toCharArray(), 45, boardHeight - 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);

        if (this.scoreFlash > 0) {
            // The score only shows on frames where scoreFlash is a multiple of 3; counting down
            // from 21 it appears at 21, 18, ..., 3, which makes it blink.
            if ((this.scoreFlash / 3) * 3 == this.scoreFlash) {
                this.drawGlyphs(g, String.valueOf(this.score + this.bonus).toCharArray(), 85, boardHeight - 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
            }
            this.scoreFlash--;
        } else {
            this.drawGlyphs(g, String.valueOf(this.score + this.bonus).toCharArray(), 85, boardHeight - 10, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
        }

        // Only one banner case runs per frame: opening with the next level number, closing after a
        // new level, or the title sequence.
        if (this.levelCleared) {
            this.displayLevel = level + 1;
            drawBanner(g, true);
        } else if (this.showLevelCard) {
            drawBanner(g, false);
        } else if (this.titleMode) {
            // Title sequence: the first frame opens the banner and sets pauseCounter to 40, it
            // then stays open while the counter drops to 3, about 37 frames, and after that
            // titleOpening is false so the banner closes.
            if (this.pauseCounter > 3) {
                this.pauseCounter--;
                drawBanner(g, true);
            } else {
                this.pauseCounter = 0;
                drawBanner(g, this.titleOpening);
            }
        }
        this.flushGraphics();
    }

    /**
     * Ends a level: when no level follows, it records the finished game and starts the credits
     * with the title banner; otherwise it sets levelCleared so run starts the next level after its
     * pause. Either way the board slides out.
     */
    private void advanceLevel() {
//game over here - shows credits
        if (LevelData.startCols.length <= level + 1) {

            // LevelData.startCols is indexed by level number, so a length not greater than level +
            // 1 means there is no next level.
            gameOverMode = true;
            creditsScroll = 0;
            titleMode = true;
            titleOpening = true;
            // saveScores stores level - 1, so level is raised by one for the save (finishing level
            // 20 stores 20) and the bonus is included; both values are then put back.
            int liveScore = this.score;
            int liveLevel = this.level;
            score += bonus;
            level++;
            this.saveScores();
            score = liveScore;
            level = liveLevel;
        } else {

            this.levelCleared = true;
        }
        // Runs in both cases, after the flags above are set.
        this.startSlideOut();
    }

    /**
     * Starts the title banner and the board's slide-out; when the banner closes, run returns to
     * the menu and enterMenu opens the records screen.
     */
    private void gameOver() {
        this.titleMode = true;
        this.titleOpening = true;
        this.startSlideOut();
    }

    /**
     * The x argument is replaced: the text is centred on the play area using its measured width,
     * so text 40 pixels wide starts at 64 - 20 = 44. Type 1 uses the large font with the medium
     * width table, any other type the small font.
     */
    private void drawCenteredText(Graphics g, String text, int x, int y, int type) {
        if (type == 1) {

            x = (boardWidth / 2) - (measureGlyphs(text.toCharArray(), 4, this.mediumGlyphWidths, 45) / 2);
            drawGlyphs(g, text.toCharArray(), x, y, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
        } else {
            x = (boardWidth / 2) - (measureGlyphs(text.toCharArray(), 4, this.smallGlyphWidths, 45) / 2);
            drawGlyphs(g, text.toCharArray(), x, y, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
        }
    }

    /**
     * lastItems holds the last item number for menu screens 1..6. Screens 3, 5 and 6 stop at their
     * ends. The others wrap around.
     */
    private void moveMenuCursor() {
        // For screens 5 and 6 the limits equal their line counts minus 3, which is the last scroll
        // position that still shows four lines.
        byte[] lastItems = {6, 2, 14, 2, 11, 15};

        if (this.downPressed) {
            if (this.menuScreen == 3 || this.menuScreen == 5 || this.menuScreen == 6) {

                // Indexed by menuScreen - 1, so this is only valid while menuScreen is 1..6, which
                // holds whenever handleInput calls it from the menu.
                if (this.menuItem < lastItems[this.menuScreen - 1]) {
                    this.menuItem++;
                } else {
                    this.menuItem = lastItems[this.menuScreen - 1];
                }
            } else {

                if (this.menuItem < lastItems[this.menuScreen - 1]) {
                    this.menuItem++;
                } else {
                    this.menuItem = 1;
                }
            }
        } else if (this.upPressed) {
            if (this.menuScreen == 3 || this.menuScreen == 5 || this.menuScreen == 6) {

                if (this.menuItem > 1) {
                    this.menuItem--;
                } else {
                    this.menuItem = 1;
                }
            } else {
                if (this.menuItem > 1) {
                    this.menuItem--;
                } else {
                    this.menuItem = lastItems[this.menuScreen - 1];
                }
            }
        } else if (this.firePressed) {
            activateMenuItem();
        }
    }

    /**
     * Acts on the highlighted item: the main menu starts or continues a game, opens a sub-screen
     * or exits; the continue-or-new screen resumes or restarts; the options screen toggles music
     * or sound and saves. On screens 3, 5 and 6 it does nothing.
     */
    private void activateMenuItem() {
        switch (this.menuScreen) {
            case 1://main menu

                switch (this.menuItem) {
                    case 1:
                        // The continue-or-new screen is offered when a game has run in this
                        // session or a saved level above 1 exists, but not straight after a game
                        // over, when titleMode is still set.
                        if (((!this.firstRun) || this.level > 1) && !this.titleMode) {
                            this.menuScreen = 2;
                            this.menuItem = 1;
                        } else { //start new game
                            enterPlay();
                            this.titleMode = false;
                            this.titleOpening = false;
                            this.gameOverMode = false;

                            this.firstRun = false;
                            // A new game takes the first record slot still at level 0; with all
                            // four used it gets 5 and only enters the table when saveScores finds
                            // it good enough.
                            if (settings.level1 == 0) {
                                settings.rankSlot = 1;
                            } else if (settings.level2 == 0) {
                                settings.rankSlot = 2;
                            } else if (settings.level3 == 0) {
                                settings.rankSlot = 3;
                            } else if (settings.level4 == 0) {
                                settings.rankSlot = 4;
                            } else {
                                settings.rankSlot = 5;

                            }
                            // A new game starts with score 3, which run lowers by one per fall.
                            this.bonus = 0;
                            this.score = 3;
                            this.level = 1;
                            startLevel(this.level);
                            // menuScreen and menuItem are set to 0 while playing.
                            this.menuScreen = 0;
                            this.menuItem = 0;
                        }
                        break;
                    case 2:
                        this.menuScreen = 3;
                        this.menuItem = 1;
                        break;
                    case 3:
                        this.menuScreen = 4;
                        this.menuItem = 1;
                        break;
                    case 4:
                        this.menuScreen = 5;
                        this.menuItem = 1;
                        break;
                    case 5:
                        this.menuScreen = 6;
                        this.menuItem = 1;
                        break;
                    case 6:
                        midlet.exit();
                        break;
                }
                break;
            case 2: //new or cont menu
                switch (this.menuItem) {
                    case 1:
                        // enterPlay stops the menu music and releases menu images before the level
                        // is built.
                        enterPlay();
                        // Only the first continue after launch loads the saved level; later
                        // continues go back to the level already in progress, with its board and
                        // sprites unchanged.
                        if ((this.firstRun) && this.level > 1) {
                            this.firstRun = false;
                            startLevel(this.level);
                            this.menuScreen = 0;
                            this.menuItem = 0;
                        }
                        this.menuScreen = 0;
                        this.menuItem = 0;
                        break;
                    case 2:
                        enterPlay();
                        this.level = 1;
                        this.bonus = 0;
                        this.score = 3;
                        if (settings.level1 == 0) {
                            settings.rankSlot = 1;
                        } else if (settings.level2 == 0) {
                            settings.rankSlot = 2;
                        } else if (settings.level3 == 0) {
                            settings.rankSlot = 3;
                        } else if (settings.level4 == 0) {
                            settings.rankSlot = 4;
                        } else {
                            settings.rankSlot = 5;

                        }
                        this.firstRun = false;
                        startLevel(this.level);
                        this.menuScreen = 0;
                        this.menuItem = 0;
                        break;
                }
                break;

            case 4: //opts
                switch (this.menuItem) {//music, sound
                    case 1:
                        // Each toggle is saved at once, and turning music on restarts the intro
                        // track right away.
                        if (settings.musicOn == 1) {
                            stopMusic();
                            settings.musicOn = 0;
                        } else {
                            settings.musicOn = 1;
                            playMusic("intro", -1);
                        }
                        saveSettings();
                        break;
                    case 2:
                        if (settings.soundOn == 1) {
                            settings.soundOn = 0;
                        } else {
                            settings.soundOn = 1;
                        }
                        saveSettings();
                        break;
                }
                break;
        }
    }

    /**
     * Draws the current menu screen under the logo, then handles soft keys. Items are stacked 11
     * pixels apart; sub-screens move everything 13 pixels down to make room for a title. For
     * example the main menu's first item lands at y 57, while a sub-screen puts its title at 57
     * and its first item at 72.
     */
    private void drawMenu(Graphics g) {

        String title = null;
        String stateText = null;
        int itemY = 48;
        int titleY = 0;
        String[] items;
        String[] levels;
        if (this.menuScreen > 1) {
            titleY = 13;
        } else {
            titleY = 0;
        }
        itemY += titleY;
        titleY += 44;
        String upArrow = "a";
        String downArrow = "`";
        switch (this.menuScreen) {
            case 1: //main menu
                items = new String[]{"C>K;", "K@EIK?V", "H;LMKIDEC", "JIGITU", ";=MIKV", "=VPI?"}; //draw items

                // The main menu has no title, so its items start 2 pixels higher.
                itemY -= 2;

                for (int i = 1; i <= 6; i++) {
                    if (i == this.menuItem) {
                        // The highlighted item is drawn in the large font, the others in the small
                        // one.
                        drawCenteredText(g, items[i - 1], 0, itemY += 11, 1);
                    } else {
                        drawCenteredText(g, items[i - 1], 0, itemY += 11, 0);
                    }
                }
                break;
            case 2: //new or cont menu
                title = "C>K;";
                items = new String[]{"JKI?IFACMU", "HI=;Z C>K;"};
                this.drawGlyphs(g, title.toCharArray(), (boardWidth / 2) - (measureGlyphs(title.toCharArray(), 2, this.mediumGlyphWidths,
                                45) / 2), titleY, 2, 9, this.fontMedium, this.mediumGlyphWidths, 45);
                for (int i = 1; i <= 2; i++) {
                    if (i == this.menuItem) {
                        drawCenteredText(g, items[i - 1], 0, itemY += 11, 1);
                    } else {
                        drawCenteredText(g, items[i - 1], 0, itemY += 11, 0);
                    }
                }
                break;
            case 4: //opts
                title = "H;LMKIDEC";
                items = new String[]{"GNBVE", "=C<K;QC"};
                this.drawGlyphs(g, title.toCharArray(), (boardWidth / 2) - (measureGlyphs(title.toCharArray(), 4, this.mediumGlyphWidths,
                                45) / 2), titleY, 4, 9, this.fontMedium, this.mediumGlyphWidths, 45);
                // Each option line is its label followed by a state text picked from the current
                // switch value.
                stateText = "";
                for (int i = 1; i <= 2; i++) {
                    switch (i) {
                        case 1:
                            if (settings.musicOn == 1) {
                                stateText = "; @LMU";
                            } else {
                                stateText = "C H@M";
                            }
                            break;
                        case 2:
                            if (settings.soundOn == 1) {
                                stateText = "Z @LMU";
                            } else {
                                stateText = "C H@M";
                            }
                            break;
                    }
                    if (i == this.menuItem) {
                        drawCenteredText(g, new StringBuffer().append(items[i - 1]).append(stateText).toString(), 0, itemY += 11, 1);
                    } else {
                        drawCenteredText(g, new StringBuffer().append(items[i - 1]).append(stateText).toString(), 0, itemY += 11, 0);
                    }
                }
                break;
            case 3: //rekords
                title = "K@EIK?V";
                items = new String[]{"NKI=@HU", "NKI=@HU", "NKI=@HU", "NKI=@HU"};
                levels = new String[]{Integer.toString(settings.level1), Integer.toString(settings.level2), Integer.toString(settings.level3), Integer.toString(settings.level4)};
                this.drawGlyphs(g, title.toCharArray(), (boardWidth / 2) - (measureGlyphs(title.toCharArray(), 4, this.mediumGlyphWidths,
                                45) / 2), titleY, 4, 9, this.fontMedium, this.mediumGlyphWidths, 45);
                int ty;
                // The current game's record slot is drawn in the large font; the rest use the
                // small font.
                if (settings.rankSlot == 1) {

                    this.drawGlyphs(g, new StringBuffer().append(items[0]).append(" ").append(levels[0]).toString().toCharArray(), 20, ty = itemY + 11, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score1).toCharArray(), 100, ty, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                } else {

                    this.drawGlyphs(g, new StringBuffer().append(items[0]).append(" ").append(levels[0]).toString().toCharArray(), 20, ty = itemY + 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score1).toCharArray(), 100, ty, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                }

                // Loaded on first use because run drops this image after the splash screens.
                if (this.smallIcon == null) {
                    try {
                        this.smallIcon = Image.createImage("/priz.png");
                    } catch (IOException ex) {
                    }
                }
                // The icon is clipped to 12 by 12 pixels just left of the score column at x 100,
                // and the clip is then set back to the play area.
                g.setClip(originX + 100 - 14, originY + ty - 2, 12, 12);
                g.drawImage(this.smallIcon, originX + 100 - 14, originY + ty - 2, 0);
                g.setClip(originX, originY, boardWidth, boardHeight);

                if (settings.rankSlot == 2) {
                    this.drawGlyphs(g, new StringBuffer().append(items[1]).append(" ").append(levels[1]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score2).toCharArray(), 100, ty, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                } else {
                    this.drawGlyphs(g, new StringBuffer().append(items[1]).append(" ").append(levels[1]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score2).toCharArray(), 100, ty, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                }

                g.setClip(originX + 100 - 14, originY + ty - 2, 12, 12);
                g.drawImage(this.smallIcon, originX + 100 - 14, originY + ty - 2, 0);
                g.setClip(originX, originY, boardWidth, boardHeight);

                if (settings.rankSlot == 3) {
                    this.drawGlyphs(g, new StringBuffer().append(items[2]).append(" ").append(levels[2]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score3).toCharArray(), 100, ty, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                } else {
                    this.drawGlyphs(g, new StringBuffer().append(items[2]).append(" ").append(levels[2]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score3).toCharArray(), 100, ty, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                }

                g.setClip(originX + 100 - 14, originY + ty - 2, 12, 12);
                g.drawImage(this.smallIcon, originX + 100 - 14, originY + ty - 2, 0);
                g.setClip(originX, originY, boardWidth, boardHeight);

                if (settings.rankSlot == 4) {
                    this.drawGlyphs(g, new StringBuffer().append(items[3]).append(" ").append(levels[3]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score4).toCharArray(), 100, ty, 4, 9, this.fontLarge, this.mediumGlyphWidths, 45);
                } else {
                    this.drawGlyphs(g, new StringBuffer().append(items[3]).append(" ").append(levels[3]).toString().toCharArray(), 20, ty = ty + 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    this.drawGlyphs(g, String.valueOf(settings.score4).toCharArray(), 100, ty, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                }

                g.setClip(originX + 100 - 14, originY + ty - 2, 12, 12);
                g.drawImage(this.smallIcon, originX + 100 - 14, originY + ty - 2, 0);
                g.setClip(originX, originY, boardWidth, boardHeight);

                break;
            case 5: //scrolling text list
                title = "JIGITU";
                items = new String[]{"JIGI>C FZ>NSIHEN", "JK@I?IF@MU", "B;GVLFI=;MV@", "=I?HV@ F;<CKCHMV/", "JI JNMC E J@HUEN", "LI<CK;D Z>I?V/", "", "NJK;=F@HC@", "?AIDLMCEIG CFC", "EF;=CS;GC:", "4 . =F@=I", "6 . =JK;=I", "2 . ==@KP", "8 . =HCB"};
                this.drawGlyphs(g, title.toCharArray(), (boardWidth / 2) - (measureGlyphs(title.toCharArray(), 4, this.mediumGlyphWidths,
                                45) / 2), titleY, 4, 9, this.fontMedium, this.mediumGlyphWidths, 45);
                // The visible window moves one line per frame toward the cursor, staying within
                // 1..length - 3, so four lines are always on screen.
                if (this.menuItem > this.menuScroll && this.menuScroll < items.length - 3) {
                    this.menuScroll++;
                } else if (this.menuItem < this.menuScroll && this.menuScroll > 1) {
                    this.menuScroll--;
                }
                // Shows four lines starting at menuScroll; the arrows drawn inside the loop mark
                // more lines below or above.
                for (int i = this.menuScroll; i <= this.menuScroll + 3; i++) {
                    drawCenteredText(g, items[i - 1], 0, itemY += 11, 0);

                    if (this.menuScroll < items.length - 3) {
                        this.drawGlyphs(g, downArrow.toCharArray(), (boardWidth / 2) - (measureGlyphs(downArrow.toCharArray(), 4, this.smallGlyphWidths,
                                        45) / 2) + 5, boardHeight - 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);

                    }
                    if (this.menuScroll > 1) {
                        this.drawGlyphs(g, upArrow.toCharArray(), (boardWidth / 2) - (measureGlyphs(upArrow.toCharArray(), 4, this.smallGlyphWidths,
                                        45) / 2) - 5, boardHeight - 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);

                    }
                }

                break;
            case 6: //same text as the scrolling credits after the last level
                title = ";=MIKV";
                items = new String[]{"[]I\\\\N _;E@", "", "=L@ JK;=; B;TCT@HV", "IP^\\;G@ 2005", "", "CHOIKG;QCZ C", "JI??@KAE;", "SSS/IP^\\;G@/LIG", "", "PN?IAHCE", "L@K>@D F;JCH", "", "JKI>K;GGCLMV", ";F@EL@D ;HMVS@=", ";F@EL;H?K F;JCH", "", "GNBVE;", ";F@EL@D ENMECH"};
                this.drawGlyphs(g, title.toCharArray(), (boardWidth / 2) - (measureGlyphs(title.toCharArray(), 4, this.mediumGlyphWidths,
                                45) / 2), titleY, 4, 9, this.fontMedium, this.mediumGlyphWidths, 45);

                // Same scrolling rule as screen 5, applied to the longer list.
                if (this.menuItem > this.menuScroll && this.menuScroll < items.length - 3) {
                    this.menuScroll++;
                } else if (this.menuItem < this.menuScroll && this.menuScroll > 1) {
                    this.menuScroll--;
                }
                for (int i = this.menuScroll; i <= this.menuScroll + 3; i++) {
                    drawCenteredText(g, items[i - 1], 0, itemY += 11, 0);

                    if (this.menuScroll < items.length - 3) {
                        this.drawGlyphs(g, downArrow.toCharArray(), (boardWidth / 2) - (measureGlyphs(downArrow.toCharArray(), 4, this.smallGlyphWidths,
                                        45) / 2) + 5, boardHeight - 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    }
                    if (this.menuScroll > 1) {
                        this.drawGlyphs(g, upArrow.toCharArray(), (boardWidth / 2) - (measureGlyphs(upArrow.toCharArray(), 4, this.smallGlyphWidths,
                                        45) / 2) - 5, boardHeight - 11, 4, 9, this.fontSmall, this.smallGlyphWidths, 45);
                    }
                }
                break;
        }

        // In the menu the right soft key returns to the main screen, and the left soft key activates
        // the highlighted item.
        if (this.rightSoftPressed) {
            this.rightSoftPressed = false;
            if (this.menuScreen != 1) {
                this.menuScreen = 1;
                this.menuItem = 1;
                this.menuScroll = 1;
            }
        }
        if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            if (this.menuScreen > 0) {
                activateMenuItem();
            }
        }
    }

    /**
     * Draws text from a bitmap font: each character's code minus glyphAdvance gives strip code /
     * 20 and column code % 20, which the width table turns into an x offset and width. The whole
     * font image is drawn shifted so the glyph lands at the pen, under a clip that is the glyph
     * cell intersected with the caller's clip. Positions are relative to the play area. The clip
     * is reset to the play area at the end.
     */
    private void drawGlyphs(Graphics g, char text[], int startX, int startY, int blankSpace, int fontSize, Image source, int[][] fontTable, int glyphAdvance) {
        int textIndex = text.length;
        int code = 0;
        int glyphRow = 0;
        int glyphColumn = 0;
        int glyphOffset = 0;
        int glyphWidth = 0;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipW = 0;
        int savedClipH = 0;
        int drawX1 = 0;
        int drawY1 = 0;
        int drawX2 = 0;
        int drawY2 = 0;
        // The caller's clip is saved once; width and height are turned into right and bottom edges
        // so each glyph can be intersected with it.
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
        savedClipW += savedClipX;
        savedClipH += savedClipY;
        int charIndex = 0;
        while (textIndex != 0) {
            // For example a character with code 65 gives 20, which is strip 1, column 0, with
            // width table[1][1] - table[1][0]. Strip and column must fall inside the table.
            code = text[charIndex] - glyphAdvance;
            if (code >= 0) {
                glyphRow = code / 20;
                glyphColumn = code - glyphRow * 20;
                glyphOffset = fontTable[glyphRow][glyphColumn];
                glyphWidth = fontTable[glyphRow][glyphColumn + 1] - fontTable[glyphRow][glyphColumn];
                //intersect the glyph cell with the saved clip rectangle
                drawX1 = (originX + startX) > savedClipX ? originX + startX : savedClipX;
                drawY1 = (originY + startY) > savedClipY ? originY + startY : savedClipY;
                drawX2 = (originX + startX + glyphWidth) > savedClipW ? savedClipW : originX + startX + glyphWidth;
                drawY2 = (originY + startY + fontSize) > savedClipH ? savedClipH : originY + startY + fontSize;
                //draw if any part is visible
                if (drawX2 - drawX1 > 0 && drawY2 - drawY1 > 0) {
                    //recalculate clipping rectangle
                    g.setClip(drawX1, drawY1, drawX2 - drawX1, drawY2 - drawY1);
                    //put a font image
                    g.drawImage(source, originX + startX - glyphOffset, originY + startY - glyphRow * fontSize, 0);
                }
            }
            // A space advances by blankSpace; characters below glyphAdvance draw nothing, and any
            // other character advances by its glyph width.
            startX += text[charIndex] == 32 ?
                    blankSpace : glyphWidth;
            charIndex++;
            textIndex--;
        }
        g.setClip(originX, originY, boardWidth, boardHeight);
    }

    /**
     * Returns the pen advance drawGlyphs would make for the same text, without drawing, so callers
     * can centre text.
     */
    private static int measureGlyphs(char[] text, int blankSpace, int[][] fontTable, int glyphAdvance) {
        int totalWidth = 0;
        int textIndex = text.length;
        int glyphRow = 0;
        int glyphColumn = 0;
        int glyphWidth = 0;
        int charIndex = 0;
        while (textIndex != 0) {
            int code = text[charIndex] - glyphAdvance;
            if (code >= 0) {
                glyphRow = code / 20;
                glyphColumn = code - glyphRow * 20;
                glyphWidth = fontTable[glyphRow][glyphColumn + 1] - fontTable[glyphRow][glyphColumn];
            }
            // A character below glyphAdvance that is not a space adds the width of the last glyph
            // measured.
            totalWidth += text[charIndex] == 32 ? blankSpace : glyphWidth;
            charIndex++;
            textIndex--;
        }
        return totalWidth;
    }

    /**
     * Switches to the menu: after a game over it resets level to 0 and opens the records screen,
     * saves settings, clears the effect pools and loads the menu images and fonts. Load errors are
     * swallowed.
     */
    private void enterMenu() {
        if (this.titleMode) {
            // Level 0 is saved by saveSettings below; the constructor raises it back to 1 at the
            // next launch.
            level = 0;
        }
        saveSettings();
        gameState = 0;
        menuScreen = 1;
        menuItem = 1;
        resetParticles();
        if (this.titleMode) {
            menuScreen = 3; //skip to records after death
        }
        try {
            logoImage = Image.createImage("/logo.png");
            fontLarge = Image.createImage("/font.png");
            fontMedium = Image.createImage("/font1.png");
            fontSmall = Image.createImage("/font2.png");
            footerImage = Image.createImage("/sb.png");
        } catch (IOException ex) {
        }

    }

    /**
     * Switches to play: stops the music, releases the menu-only images and clears the effect
     * pools. fontSmall is kept for the score and level display.
     */
    private void enterPlay() {
        gameState = 2;
        if (settings.musicOn == 1) {
            stopMusic();
        }
        logoImage = null;
        fontLarge = null;
        fontMedium = null;
        footerImage = null;
        resetParticles();
    }

    /**
     * Draws one menu frame: background and effects, then either the scrolling credits or the logo,
     * the soft-key labels and the current menu screen.
     */
    private void paintFrame(Graphics g) {
        g.setClip(originX, originY, boardWidth, boardHeight);
        g.drawImage(this.background, originX, originY, 0);
        g.setColor(50, 50, 100);
        this.drawEffects(g, 0, 85, 235);

        if (this.gameOverMode) {
            g.drawImage(this.logoImage, originX + 22, originY + 5, 0);

            String[] credits = new String[]{"[]I\\\\N _;E@", "", "=L@ JK;=; B;TCT@HV", "IP^\\;G@ 2005", "", "CHOIKG;QCZ C", "JI??@KAE;", "SSS/IP^\\;G@/LIG", "", "PN?IAHCE", "L@K>@D F;JCH", "", "JKI>K;GGCLMV", ";F@EL@D ;HMVS@=", ";F@EL;H?K F;JCH", "", "GNBVE;", ";F@EL@D ENMECH"};

            // Credits start 25 pixels above the bottom and rise one pixel per frame, 13 pixels per
            // line. With 18 lines, the y left after the loop is 103 + 234 - scroll, which falls
            // below 45 once the scroll passes 292, ending the credits after 293 frames.
            int lineY = boardHeight - 25 - creditsScroll++;
            for (int i = 0; i < credits.length; i++) {
                // drawGlyphs resets the clip after each line, so the 53-pixel credits band is set
                // again every time.
                g.setClip(originX, originY + 60, boardWidth, 53);

                // Lines outside the band are skipped but still advance y, so the spacing stays the
                // same.
                if (lineY > 30 && lineY < boardHeight - 20) {
                    drawCenteredText(g, credits[i], 25, lineY += 13, 0);
                } else {
                    lineY += 13;
                }
            }
            if (lineY < 45) {
                gameOverMode = false;
            }

            // footerImage is drawn 21 pixels left of the clip, so only its right-hand part shows
            // in the 26-pixel corner.
            g.setClip(rightEdge - 25, bottomEdge - 9, 26, 10);
            g.drawImage(this.footerImage, rightEdge - 46, bottomEdge - 9, 0);
            g.setClip(originX, originY, boardWidth, boardHeight);
            // The right soft key skips the rest of the credits.
            if (this.rightSoftPressed) {
                this.rightSoftPressed = false;
                this.gameOverMode = false;
            }
        } else {
            if (this.gameState == 0) {
                //if not in game
                g.drawImage(this.logoImage, originX + 22, originY + 5, 0);

                // The left footer part shows on screens 1, 2 and 4, which are the screens where
                // the left soft key activates an item.
                if (this.menuScreen == 1 || this.menuScreen == 2 || this.menuScreen == 4) {

                    g.setClip(originX + 5, bottomEdge - 9, 21, 10);
                    g.drawImage(this.footerImage, originX + 5, bottomEdge - 9, 0);
                }
                // The condition is true for every screen except the main menu, where no back
                // action exists.
                if (this.menuScreen != 1 || this.menuScreen == 3) {

                    g.setClip(rightEdge - 25, bottomEdge - 9, 26, 10);
                    g.drawImage(this.footerImage, rightEdge - 46, bottomEdge - 9, 0);
                }
                g.setClip(originX, originY, boardWidth, boardHeight);
                drawMenu(g);
            }
        }
        this.flushGraphics();
    }

    /**
     * Body of the game thread: centres the play area, shows three splash images for 3 seconds
     * each, opens the menu and then runs frames until running turns false. Each play frame runs
     * the level-cleared pause, the end of the slide-in, the landing rules or the input, then
     * animates sprites, paints the board and handles soft keys.
     */
    public final void run() {

        Graphics g = getGraphics();
        // On a screen smaller than the play area the origin is clamped to 0 and the area is cut
        // off on the right and bottom.
        originX = (getWidth() - boardWidth) / 2;
        originY = (getHeight() - boardHeight) / 2;

        if (originX < 0) {
            originX = 0;
        }
        if (originY < 0) {
            originY = 0;
        }
        rightEdge = originX + boardWidth;
        bottomEdge = originY + boardHeight;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            logoImage = Image.createImage("/pf.png");
        } catch (IOException ex) {
        }
        g.drawImage(logoImage, originX, originY, 0);
        this.flushGraphics();
        startTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        // Spins on the clock for 3 seconds with the splash on screen.
        while (currentTime - startTime < 3000) {
            currentTime = System.currentTimeMillis();
        }

        try {
            logoImage = Image.createImage("/oxigame.png");
        } catch (IOException ex) {
        }
        g.drawImage(logoImage, originX, originY, 0);
        this.flushGraphics();
        startTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        while (currentTime - startTime < 3000) {
            currentTime = System.currentTimeMillis();
        }
        try {
            logoImage = Image.createImage("/cover.png");
        } catch (IOException ex) {
        }
        try {
            smallIcon = Image.createImage("/logo.png");
        } catch (IOException ex) {
        }
        g.drawImage(logoImage, originX, originY, 0);
        g.drawImage(smallIcon, originX + 4, originY + 3, 0);
        this.flushGraphics();
        startTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        while (currentTime - startTime < 3000) {
            currentTime = System.currentTimeMillis();
        }
        logoImage = null;
        smallIcon = null;
        // Set to 0 before the loop so the menu branch runs first.
        gameState = 0;
        enterMenu();

        while (running) {
            startTime = System.currentTimeMillis();

            if (gameState == 0) {
                //draw intermission screen
                if (randomInt(7) == 0) {
                    // Roughly one frame in seven adds a random ring burst with 0 or 1 trailing
                    // rings behind the menu.
                    spawnBurst(randomInt(12),
                            randomInt(12), 30 +
                            randomInt(20), randomInt(2), 27 +
                            randomInt(10));
                }
                // Input waits two frames after each handled key, which slows menu cursor repeats.
                if (idleCounter < 2) {
                    idleCounter++;
                } else {
                    if (handleInput()) {
                        idleCounter = 0;
                    }
                }
                paintFrame(g);
            } else if (gameState == 2) {
                if (levelCleared) {
                    // The board stays on screen for pauseLimit frames before the next level is
                    // built; level is raised before startLevel and saveScores, so the record
                    // stores the number of the level just finished.
                    if (pauseCounter < pauseLimit) {
                        pauseCounter++;
                    } else {
                        pauseCounter = 0;
                        levelCleared = false;
                        level++;
                        startLevel(level);
                        showLevelCard = true;
                        saveSettings();
                        saveScores();

                    }
                } else {

                    // Counts the frames of a running slide-in; when it reaches delayTarget the
                    // views are removed.
                    if (delayCounter < delayTarget) {
                        delayCounter++;
                    } else {
                        // Runs once after each slide-in: all views are hidden, removed from layers
                        // and set to null, then bursts and four sparkle groups mark the frog.
                        if (delayTarget != 0) {
                            for (int k = 0; k < objectCount; k++) {
                                objectViews[k].hide();
                                layers.remove(objectViews[k]);
                                objectViews[k] = null;
                            }
                            spawnBurst(frogCol, frogRow, 30, 2, 13);
                            spawnSparkles(frogCol, frogRow, 20);
                            spawnSparkles(frogCol, frogRow, 20);
                            spawnSparkles(frogCol, frogRow, 20);
                            spawnSparkles(frogCol, frogRow, 20);
                            delayCounter = 0;
                            delayTarget = 0;
                            objectsAnimating = false;
                        }
                        // A finished jump is handled once: moveDone is cleared below, so the next
                        // landing check waits for the next jump.
                        if (frog.moveDone && !this.titleMode) {

                            // Sunk obstacles are put back only when the frog lands on a plain
                            // cell. On a teleport, bonus item or pusher, the jump continues first.
                            if ((board[frogRow][frogCol] != 50 && (board[frogRow][frogCol] < 30 || board[frogRow][frogCol] > 49) && (board[frogRow][frogCol] < 5 || board[frogRow][frogCol] > 8))) {
                                // A stage 2 obstacle comes back as code 1 with its sprite in state
                                // 11, so the frog can land on it again.
                                if (sunkState == 2) {
                                    objects[findObjectIndex(sunkCol, sunkRow)].state = 11;
                                    board[sunkRow][sunkCol] = 1;
                                    spawnBurst(sunkCol, sunkRow, 20, 1, 15);
                                    sunkState = 0;
                                }
                                if (sunk2State == 2) {
                                    objects[findObjectIndex(sunk2Col, sunk2Row)].state = 11;
                                    board[sunk2Row][sunk2Col] = 1;
                                    spawnBurst(sunk2Col, sunk2Row, 20, 1, 15);
                                    sunk2State = 0;
                                }
                            }
                            // Cleared before the landing rules run, since those may start a new
                            // jump that sets it again.
                            frog.moveDone = false;
                            // Teleports continue the jump themselves; every other landing rule is
                            // checked only when the cell is not a teleport.
                            if (!useTeleport(board[frogRow][frogCol])) {

                                // A bonus item is collected, its sprite deactivated and the jump
                                // continues in the same direction. The cell is emptied only after
                                // moveFrog, because moveFrog reads code 50 under the frog to
                                // report a takeoff from a bonus.
                                if (board[frogRow][frogCol] == 50) {
                                    objects[findObjectIndex(frogCol, frogRow)].deactivate();
                                    bonus++;
                                    int bonusCol = frogCol;
                                    int bonusRow = frogRow;
                                    moveFrog(lastDx, lastDy);
                                    board[bonusRow][bonusCol] = 0;
                                } else if (board[frogRow][frogCol] == 5) {
                                    // Pushers send the frog on: 5 up, 6 right, 7 down, 8 left.
                                    moveFrog(0, -1);
                                } else if (board[frogRow][frogCol] == 6) {
                                    moveFrog(1, 0);
                                } else if (board[frogRow][frogCol] == 7) {
                                    moveFrog(0, 1);
                                } else if (board[frogRow][frogCol] == 8) {
                                    moveFrog(-1, 0);
                                } else if (frog.vanished) {
                                    // A fall costs one point of score and restarts the level;
                                    // falling at 1 or less ends the game with the score at 0.
                                    if (score > 1) {
                                        score--;
                                        advanceTurn();
                                    } else {
                                        bonus = 0;
                                        score = 0;
                                        gameOver();
                                    }
                                } else {
                                    // Code 9 finishes the level; any other landing just gets a
                                    // small burst.
                                    if (board[frogRow][frogCol] == 9) {
                                        //levelup

                                        playMusic("uza", 1);
                                        spawnBurst(frogCol, frogRow, 30, 2, 20);
                                        advanceLevel();
                                    } else {
                                        spawnBurst(frogCol, frogRow, 30, 1, 14);
                                    }
                                }
                            }
                        } else {
                            // In play, input waits four frames after each handled key, and is also
                            // ignored while the frog is moving or the title banner is up.
                            if (idleCounter < 4) {
                                idleCounter++;
                            } else {
                                if (!this.frog.moving && !this.titleMode) {
                                    if (handleInput()) {
                                        idleCounter = 0;
                                    }
                                }
                                // About one idle frame in 50, a frog at rest in state 0 starts an
                                // idle animation: state 99 half the time, 97 or 98 a quarter each.
                                if ((!frog.moving) && randomInt(50) == 1 && frog.state == 0) {

                                    if (randomInt(2) == 0) {
                                        frog.state = 99;
                                    } else if (randomInt(2) == 0) {
                                        frog.state = 97;
                                    } else {
                                        frog.state = 98;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every sprite is stepped each frame; views are only stepped while
                // objectsAnimating is set, since run sets them to null afterwards.
                frog.checkForChange();
                for (int j = 0; j < objectCount; j++) {
                    objects[j].animate();
                    if (objectsAnimating) {
                        objectViews[j].advance();
                    }
                }
                // Painting after the updates lets the frame show this frame's changes.
                paintBoard(g);
                // A left soft key press during play is dropped. A right soft key press or a closed
                // title card returns to the menu.
                if (this.leftSoftPressed) {
                    // menuPending is also handled here, so a closed title banner returns to the
                    // menu and restarts the intro music.
                    this.leftSoftPressed = false;
                } else {
                    if (this.rightSoftPressed || this.menuPending) {
                        this.rightSoftPressed = false;
                        this.menuPending = false;

                        playMusic("intro", -1);
                        enterMenu();
                    }
                }
            }
            // Sleeps for whatever is left of frameDelay; a frame that overran starts the next one
            // at once.
            currentTime = System.currentTimeMillis();
            int delay = (int) (currentTime - startTime);
            if (frameDelay - delay > 0) {

                try {
                    Thread.sleep(frameDelay - delay);
                } catch (InterruptedException ex) {
                }
            }
        }

    }

    /**
     * Sets running before starting the thread so the loop in run does not exit at once.
     */
    public final void startGame() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Stops the music when it is on and lets the run loop end after the current frame; the thread
     * is not joined.
     */
    public final void stopGame() {
        if (settings.musicOn == 1) {
            stopMusic();
        }
        running = false;
    }
}

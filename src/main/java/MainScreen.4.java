import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends FullCanvas implements Runnable
{
    public static final int[] cursorOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1 };
    
    private static final byte[][] frameData2;
    
    private static final byte[][] glyphAdvances;
    
    private static final byte[] glyphBaselines;
    
    private static final int[] frameIndices;
    
    public static int frameCounter;
    
    public static int frameTicks;
    
    public static int frameCounter2;
    
    public static int hudTimer;
    
    private static long lastFrameNanos;
    
    public static int coins;
    
    public static int health;
    
    public static boolean paused;
    
    public static int bossHealth;
    
    public static int cursorX;
    
    public static int ammo2;
    
    public static short[] animOffsets;
    
    public static short[] enemyTimer;
    
    public static Image[] gameImages;
    
    public static int keyCode;
    
    public static int nextState;
    
    public static int coins2;
    
    public static Graphics screenGraphics;
    
    public static int cursorX2;
    
    public static int cursorY;
    
    public static long frameStartTime;
    
    public static long endTime;
    
    public static long bgStartTime;
    
    public static long elapsedB;
    
    public static long elapsedC;
    
    public static long bestTime;
    
    public static long frameEndTime;
    
    public static Image bufferImage;
    
    public static Graphics bufferGraphics;
    
    public static int viewX;
    
    public static int viewY;
    
    public static int lives;
    
    public static int health3;
    
    public static int ammo3;
    
    public static int coins3;
    
    public static int columnIndex;
    
    public static int livesLeft;
    
    public static int bgSpeed;
    
    public static int fireCooldown;
    
    public static int bonus;
    
    public static int lastFocusX;
    
    public static boolean debugMode;
    
    public static final Image backdropImage;
    
    public static int cameraX;
    
    public static int cameraY;
    
    public static int bonusIndex;
    
    public static Image backgroundImage2;
    
    public static Graphics bufferGraphics2;
    
    public static final int[] columnOffsets;
    
    public static final int[] rowOffsets;
    
    public static short[] sfxIds;
    
    public static short[] musicIds;
    
    public static int cameraX2;
    
    public static int cameraY2;
    
    private static int bobX;
    
    private static int bobY;
    
    public static int dragX;
    
    public static boolean bossActive;
    
    public static boolean cameraLocked;
    
    public static short[] health2;
    
    public static short[] posX;
    
    public static short[] posY;
    
    public static short[] stunTimer;
    
    public static short[] velX;
    
    public static short[] velY;
    
    public static short[] targetIndex;
    
    public static short[] parentIndex;
    
    public static byte[] kind;
    
    public static byte[] state;
    
    public static byte[] animTimer;
    
    public static int bandX;
    
    public static int bandY;
    
    public static int bandOffX;
    
    public static int bandOffY;
    
    public static boolean[] facingLeft;
    
    public static short[] anchorX;
    
    public static short[] anchorY;
    
    public static short[] effectTimer;
    
    public static byte[] effectSprite;
    
    public static byte[] effectFrame;
    
    public static byte[] effectType;
    
    public static byte[] mapTiles;
    
    public static int entityCount;
    
    public static byte[] keyState;
    
    public static byte[] weaponAmmo;
    
    public static int playerIndex;
    
    public static int ammoCount;
    
    public static int keyCount;
    
    public static int animationStep;
    
    public static int animationPhase;
    
    public static boolean bonusActive;
    
    public static int barValue;
    
    public static int barMax;
    
    public static int focusedIndex;
    
    public static int doorIndex;
    
    public static int attackTimer;
    
    public static int bonusPoints;
    
    public static int bonusScore;
    
    public static int airTimer;
    
    public static int checkpointId;
    
    public static int gameMode;
    
    public static int mapStride;
    
    public static int pixelWidth;
    
    public static int bottomLimit;
    
    public static int difficulty2;
    
    public static boolean canGrab;
    
    /**
     * Moves a path-following entity. Here stunTimer and targetIndex hold the entity indices of the
     * path's two endpoints, and the speed is 2 pixels per frame. A nonzero health2 holds the
     * entity still. For kind 37, a nonzero health2 also lasts only one frame.
     */
    private static void moveEntity(final int index, final boolean reverse) {
        if (MainScreen.health2[index] != 0) {
            if (MainScreen.kind[index] == 37) {
                MainScreen.health2[index] = 0;
            }
            MainScreen.velX[index] = 0;
            MainScreen.velY[index] = 0;
            return;
        }
        // The focused entity moves only while entity 0 rides it (targetIndex[0]), and in gameMode
        // 7 only while cameraLocked is set as well.
        if (MainScreen.focusedIndex == index) {
            if (MainScreen.targetIndex[0] != index) {
                return;
            }
            if (MainScreen.gameMode == 7 && !MainScreen.cameraLocked) {
                return;
            }
            MainScreen.bossActive = true;
        }
        // A new direction is picked only once both velocities are zero. Otherwise the current
        // motion carries on.
        if (MainScreen.velX[index] == 0 && MainScreen.velY[index] == 0) {
            if (MainScreen.kind[index] == 37) {
                // A grab swaps the endpoints when the player stands more than 8 pixels to one
                // side. In this branch the parent's velY and velX are read as entity indices. The
                // grandparent's kind is always 53 on exit, whatever happens in between. Clearing
                // canGrab allows one switch per grab.
                if (MainScreen.targetIndex[0] == index && MainScreen.canGrab) {
                    MainScreen.kind[MainScreen.parentIndex[MainScreen.parentIndex[index]]] = 54;
                    if (MainScreen.posX[0] - MainScreen.posX[index] > 8) {
                        if (MainScreen.velY[MainScreen.parentIndex[index]] != 0) {
                            MainScreen.velY[index] = 2;
                            MainScreen.stunTimer[index] = MainScreen.parentIndex[index];
                            MainScreen.targetIndex[index] = MainScreen.velY[MainScreen.parentIndex[index]];
                            MainScreen.parentIndex[index] = MainScreen.targetIndex[index];
                            triggerFeedback(9);
                        }
                    }
                    else if (MainScreen.posX[index] - MainScreen.posX[0] > 8 && MainScreen.velX[MainScreen.parentIndex[index]] != 0) {
                        MainScreen.velY[index] = -2;
                        MainScreen.stunTimer[index] = MainScreen.velX[MainScreen.parentIndex[index]];
                        MainScreen.targetIndex[index] = MainScreen.parentIndex[index];
                        MainScreen.parentIndex[index] = MainScreen.stunTimer[index];
                        triggerFeedback(9);
                    }
                    MainScreen.kind[MainScreen.parentIndex[MainScreen.parentIndex[index]]] = 53;
                    MainScreen.canGrab = false;
                }
            }
            else if (MainScreen.posX[MainScreen.stunTimer[index]] == MainScreen.posX[MainScreen.targetIndex[index]]) {
                if (MainScreen.posY[index] - MainScreen.posY[MainScreen.stunTimer[index]] < MainScreen.posY[MainScreen.targetIndex[index]] - MainScreen.posY[index]) {
                    MainScreen.velY[index] = 2;
                }
                else {
                    MainScreen.velY[index] = -2;
                }
                // Kind 34 may not move down, and kind 36 may not move right, while linked to a
                // kind-54 parent.
                if (MainScreen.kind[index] == 34 && !reverse && MainScreen.parentIndex[index] != 0 && MainScreen.kind[MainScreen.parentIndex[index]] == 54 && MainScreen.velY[index] > 0) {
                    MainScreen.velY[index] = 0;
                }
            }
            else {
                if (MainScreen.posX[index] - MainScreen.posX[MainScreen.stunTimer[index]] < MainScreen.posX[MainScreen.targetIndex[index]] - MainScreen.posX[index]) {
                    MainScreen.velX[index] = 2;
                }
                else {
                    MainScreen.velX[index] = -2;
                }
                if (MainScreen.kind[index] == 36 && MainScreen.parentIndex[index] != 0 && MainScreen.kind[MainScreen.parentIndex[index]] == 54 && MainScreen.velX[index] > 0) {
                    if (MainScreen.focusedIndex == index) {
                        MainScreen.bossActive = false;
                    }
                    MainScreen.velX[index] = 0;
                }
            }
        }
        // The focused entity is never stopped at its endpoints. Instead, leaving the bounds (x
        // past pixelWidth, y at or above 16, or y below bottomLimit) kills the player.
        if (MainScreen.focusedIndex == index) {
            if (MainScreen.posX[index] > MainScreen.pixelWidth || MainScreen.posY[index] <= 16 || MainScreen.posY[index] > MainScreen.bottomLimit) {
                playerDied();
            }
        }
        else {
            if ((MainScreen.posX[index] <= MainScreen.posX[MainScreen.stunTimer[index]] && MainScreen.velX[index] < 0) || (MainScreen.posX[index] >= MainScreen.posX[MainScreen.targetIndex[index]] && MainScreen.velX[index] > 0)) {
                MainScreen.velX[index] = 0;
            }
            if ((MainScreen.posY[index] <= MainScreen.posY[MainScreen.stunTimer[index]] && MainScreen.velY[index] < 0) || (MainScreen.posY[index] >= MainScreen.posY[MainScreen.targetIndex[index]] && MainScreen.velY[index] > 0)) {
                MainScreen.velY[index] = 0;
            }
        }
        // Positions advance only after the endpoint stops, so an entity halts on its endpoint
        // rather than overshooting.
        MainScreen.posX[index] += MainScreen.velX[index];
        MainScreen.posY[index] += MainScreen.velY[index];
    }
    
    /**
     * State 0 waits until the player is within 30 pixels horizontally and more than 32 pixels
     * below, with health2 read as a y threshold. State 1 falls, gaining 1 per frame up to 11.
     */
    private static void updateChaser2(final int index) {
        final int dx = MainScreen.posX[MainScreen.playerIndex] - MainScreen.posX[index];
        final int dy = MainScreen.posY[MainScreen.playerIndex] - MainScreen.posY[index];
        switch (MainScreen.state[index]) {
            case 0: {
                if (dx < 30 && -dx < 30 && dy > 32 && MainScreen.posY[MainScreen.playerIndex] - 16 <= MainScreen.health2[index]) {
                    setEntityState(index, 1);
                    return;
                }
                break;
            }
            case 1: {
                if (MainScreen.velY[index] < 11) {
                    ++MainScreen.velY[index];
                }
                MainScreen.posY[index] += MainScreen.velY[index];
                // velX works as a hit-once flag, so the player is hurt only once per fall.
                if (MainScreen.velX[index] == 0 && dx <= 16 && -dx <= 16 && -dy < 20 && dy < 32) {
                    hurtSprite(0, 30, 2);
                    MainScreen.velX[index] = 1;
                }
                if (MainScreen.posY[index] > MainScreen.bottomLimit) {
                    MainScreen.kind[index] = 0;
                }
                final int floorY;
                // The floor search covers the span from last frame's y to the new y, so a fast
                // fall cannot pass through a floor.
                if ((floorY = findFloorY(index, 2, MainScreen.posX[index], MainScreen.posY[index] - MainScreen.velY[index], MainScreen.posY[index], false)) >= 0) {
                    MainScreen.posY[index] = (short)floorY;
                    setEntityState(index, 2);
                }
                break;
            }
        }
    }
    
    /**
     * The states come in pairs: 0/3 idle and 1/4 walk. Once health drops to 90 or less, the entity
     * moves to the second pair through state 5. State 6 is dying.
     */
    private static void updateEnemyState(final int index) {
        final int roll = randomInt(100);
        switch (MainScreen.state[index]) {
            case 0:
            case 3: {
                // velY counts down the idle wait, decreasing by one each frame further down.
                if (MainScreen.velY[index] != 0) {
                    break;
                }
                setEntityState(index, MainScreen.state[index] + 1);
                MainScreen.velX[index] = (short)(((roll & 0x1) == 0x0) ? 2 : -2);
                break;
            }
            case 1:
            case 4: {
                if (--MainScreen.animTimer[index] < 0) {
                    setEntityState(index, MainScreen.state[index]);
                    break;
                }
                break;
            }
            case 5: {
                if (--MainScreen.animTimer[index] < 0) {
                    setEntityState(index, 3);
                    break;
                }
                break;
            }
            case 6: {
                // Dying: once the timer runs out the entity and its attachment are removed
                if (--MainScreen.animTimer[index] < 0) {
                    MainScreen.kind[index] = 0;
                    if (MainScreen.parentIndex[index] > 0) {
                        MainScreen.kind[MainScreen.parentIndex[index]] = 0;
                    }
                }
                return;
            }
        }
        // Health 0 always forces state 6, even after the health-90 switch above.
        if (MainScreen.health2[index] <= 90 && (MainScreen.state[index] == 0 || MainScreen.state[index] == 1)) {
            setEntityState(index, 5);
        }
        if (MainScreen.health2[index] == 0 && MainScreen.state[index] != 6) {
            setEntityState(index, 6);
        }
        if (MainScreen.velY[index] > 0) {
            --MainScreen.velY[index];
        }
        // targetIndex is the shot cooldown here: 20 frames after each shot, and never below 0.
        if (MainScreen.targetIndex[index] > 0) {
            --MainScreen.targetIndex[index];
        }
        if (MainScreen.targetIndex[index] < 0) {
            MainScreen.targetIndex[index] = 0;
        }
        final boolean nearPlayer = canReachObject(index);
        int dx;
        final int dist = ((dx = MainScreen.posX[MainScreen.playerIndex] - MainScreen.posX[index]) > 0) ? dx : (-dx);
        if (nearPlayer) {
            MainScreen.facingLeft[index] = dx < 0;
            // Closer than 40 pixels, the entity walks away from the player, since dx < 0 gives +2.
            if (dist < 40) {
                if (MainScreen.state[index] == 0 || MainScreen.state[index] == 3) {
                    setEntityState(index, MainScreen.state[index] + 1);
                }
                MainScreen.velX[index] = (short)((dx < 0) ? 2 : -2);
            }
            else if (roll > 98) {
                MainScreen.velY[index] = (short)(randomInt(100) + 10);
            }
            if (MainScreen.targetIndex[index] == 0 && roll < 20) {
                int offset = 30;
                // A shot starts 30 pixels ahead and moves at 5 per frame. It comes from 30 pixels
                // up, or from 15 only on an even roll while health is above 90.
                if ((roll & 0x1) == 0x0 && MainScreen.health2[index] > 90) {
                    offset = 15;
                }
                addEffect(7, MainScreen.posX[index] + (MainScreen.facingLeft[index] ? -30 : 30), MainScreen.posY[index] - offset, MainScreen.facingLeft[index] ? -5 : 5, 0, -1);
                MainScreen.targetIndex[index] = 20;
            }
        }
        final int nextX = MainScreen.posX[index] + MainScreen.velX[index];
        if (MainScreen.state[index] == 1 || MainScreen.state[index] == 4) {
            final int floorY;
            // The entity turns round if no floor lies between 3 above and 2 below its y at the
            // next x, or if canMoveTo returns true.
            if ((floorY = findFloorY(index, 2, nextX, MainScreen.posY[index] - 3, MainScreen.posY[index] + 2, false)) < 0 || canMoveTo(index, nextX, MainScreen.posY[index], MainScreen.facingLeft[index])) {
                MainScreen.velX[index] = (short)(-MainScreen.velX[index]);
                return;
            }
            MainScreen.posX[index] = (short)nextX;
            MainScreen.posY[index] = (short)floorY;
        }
    }
    
    private static void initImages() {
        MainScreen.gameImages = new Image[24];
    }
    
    /**
     * viewX is clamped to 0..bgSpeed and viewY to 0..fireCooldown, which act as the map's scroll
     * limits.
     */
    private static void updateViewBounds() {
        MainScreen.animationStep = MainScreen.playerIndex;
        MainScreen.viewX = Math.max(Math.min(MainScreen.posX[MainScreen.playerIndex] - (MainScreen.facingLeft[MainScreen.playerIndex] ? 96 : 32), MainScreen.bgSpeed), 0);
        MainScreen.viewY = MainScreen.posY[MainScreen.playerIndex] - 122;
        MainScreen.viewX = Math.max(Math.min(MainScreen.viewX, MainScreen.bgSpeed), 0);
        MainScreen.viewY = Math.max(Math.min(MainScreen.viewY, MainScreen.fireCooldown), 0);
        MainScreen.lastFocusX = MainScreen.posX[MainScreen.playerIndex];
    }
    
    /**
     * bonus is the player's height on screen, kept within 61..122. While walking it moves 4 per
     * frame toward 126, and in state 2 it moves toward 122 (+2/-1).
     */
    private static void updateCamera() {
        if (MainScreen.cameraLocked) {
            // A stored lock position of (0,0) counts as not yet captured, so the current view is
            // taken instead.
            if (MainScreen.cameraX2 == 0 && MainScreen.cameraY2 == 0) {
                MainScreen.cameraX2 = MainScreen.viewX;
                MainScreen.cameraY2 = MainScreen.viewY;
            }
            MainScreen.viewX = MainScreen.cameraX2;
            MainScreen.viewY = MainScreen.cameraY2;
        }
        MainScreen.bonus = MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY;
        if (MainScreen.difficulty2 > 10 && (MainScreen.coins2 & 0x40) != 0x0) {
            MainScreen.bonus = Math.max(MainScreen.bonus - 4, 61);
        }
        else {
            if (MainScreen.state[MainScreen.playerIndex] != 2) {
                MainScreen.bonus += ((MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY <= 126) ? 4 : -4);
            }
            else {
                MainScreen.bonus += ((MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY <= 122) ? 2 : -1);
            }
            MainScreen.bonus = Math.max(Math.min(MainScreen.bonus, 122), 61);
        }
        // animationStep records which entity the view was last built for. A change of playerIndex
        // snaps the view instead of easing it.
        if (MainScreen.animationStep != MainScreen.playerIndex) {
            updateViewBounds();
        }
        else {
            // Follow the player horizontally, moving at most 4 pixels per frame
            final int targetX = MainScreen.viewX + (MainScreen.posX[MainScreen.playerIndex] - MainScreen.lastFocusX);
            // The player sits 32 pixels from the left edge when facing right, and 96 when facing
            // left. This leaves more of the screen ahead of them.
            MainScreen.viewX = Math.min(Math.max(MainScreen.posX[MainScreen.playerIndex] - (MainScreen.facingLeft[MainScreen.playerIndex] ? 96 : 32), targetX - 4), targetX + 4);
            MainScreen.viewX = Math.max(Math.min(MainScreen.viewX, MainScreen.bgSpeed), 0);
        }
        MainScreen.viewY = MainScreen.posY[MainScreen.playerIndex] - MainScreen.bonus;
        MainScreen.viewY = Math.max(Math.min(MainScreen.viewY, MainScreen.fireCooldown), 0);
        if (MainScreen.cameraLocked) {
            // Remember the locked view, then shake it
            MainScreen.cameraX2 = MainScreen.viewX;
            MainScreen.cameraY2 = MainScreen.viewY;
            // Shift binds looser than minus, so this reads (randomInt(2) - 1) * 2. The shake is
            // added after the view is stored, so it never builds up across frames.
            MainScreen.viewX += randomInt(2) - 1 << 1;
            MainScreen.viewY += randomInt(2) - 1 << 1;
        }
    }
    
    /**
     * The draw order is the layer order, back to front: tiles, near stars, the back object band,
     * entities, the front object band, effects, far stars, HUD. The timestamps bracket each stage.
     */
    private static void renderFrame() {
        MainScreen.frameStartTime = System.currentTimeMillis();
        // The bob runs through 8 phases, each lasting 2 dragX ticks.
        final int phase = (MainScreen.dragX >> 1) % 8;
        MainScreen.bobX = getAnimFrame(1, phase) - 1;
        MainScreen.bobY = getAnimFrame(2, phase) - 1;
        scrollTiles();
        drawBackground();
        if (MainScreen.checkpointId == 0) {
            drawNearStars(MainScreen.screenGraphics);
        }
        MainScreen.endTime = System.currentTimeMillis();
        drawObjects(MainScreen.bandX, MainScreen.bandY);
        MainScreen.bgStartTime = System.currentTimeMillis();
        drawEntities();
        MainScreen.elapsedB = System.currentTimeMillis();
        drawObjects(MainScreen.bandOffX, MainScreen.bandOffY);
        MainScreen.elapsedC = System.currentTimeMillis();
        drawSprites();
        MainScreen.bestTime = System.currentTimeMillis();
        if (MainScreen.checkpointId == 0) {
            drawFarStars(MainScreen.screenGraphics);
        }
        drawHud(MainScreen.screenGraphics);
        MainScreen.frameEndTime = System.currentTimeMillis();
    }
    
    /**
     * Full rebuild: it resets every ring index to 0, reloads all 9x11 tiles, and clears debugMode.
     * Setting debugMode therefore forces exactly one full redraw.
     */
    private static void redrawTiles() {
        System.gc();
        MainScreen.ammo3 = MainScreen.viewX >> 4;
        MainScreen.coins3 = MainScreen.viewY >> 4;
        MainScreen.health3 = 0;
        MainScreen.lives = 0;
        MainScreen.livesLeft = 0;
        MainScreen.columnIndex = 0;
        for (int i = 0; i < 9; ++i) {
            MainScreen.columnOffsets[i] = MainScreen.ammo3 + i;
        }
        for (int i = 0; i < 11; ++i) {
            MainScreen.rowOffsets[i] = MainScreen.coins3 + i;
        }
        for (int i = 0; i < 9; ++i) {
            final int px = i << 4;
            int j = 0, py = 0;
            while (j < 11) {
                final int tile = 0xFF & MainScreen.mapTiles[MainScreen.rowOffsets[j] * MainScreen.mapStride + MainScreen.columnOffsets[i]];
                MainScreen.bufferGraphics2.setClip(px, py, 16, 16);
                MainScreen.bufferGraphics2.drawImage(MainScreen.backgroundImage2, px - MainScreen.sfxIds[tile], py - MainScreen.musicIds[tile], 0);
                ++j;
                py += 16;
            }
        }
        MainScreen.debugMode = false;
    }
    
    /**
     * The tile buffer is a ring of 9 columns by 11 rows of 16-pixel tiles. columnIndex and
     * livesLeft name the slot that holds the leftmost column and the top row, and lives and
     * health3 are those slots in pixels. A move of one tile redraws only the slot that wraps
     * round. A larger jump, or debugMode being set, falls through to a full redraw.
     */
    private static void scrollTiles() {
        final int oldX = MainScreen.ammo3;
        final int oldY = MainScreen.coins3;
        int dxTile = (MainScreen.ammo3 = MainScreen.viewX >> 4) - oldX;
        final int dyTile = (MainScreen.coins3 = MainScreen.viewY >> 4) - oldY;
        // Small moves only redraw the new column/row of the wrapping tile buffer
        if (Math.abs(dxTile) < 2 && Math.abs(dyTile) < 2 && !MainScreen.debugMode) {
            if (dxTile != 0) {
                int column, newX;
                // Scrolling left steps the ring back one slot, wrapping from 0 to 8, and that slot
                // becomes the new leftmost column, ammo3. Scrolling right reuses the old leftmost
                // slot as the new rightmost column, ammo3 + 8.
                if (dxTile < 0) {
                    --MainScreen.columnIndex;
                    if (MainScreen.columnIndex < 0) {
                        MainScreen.columnIndex = 8;
                    }
                    newX = MainScreen.ammo3;
                    column = MainScreen.columnIndex;
                }
                else {
                    column = MainScreen.columnIndex;
                    ++MainScreen.columnIndex;
                    if (MainScreen.columnIndex == 9) {
                        MainScreen.columnIndex = 0;
                    }
                    newX = MainScreen.ammo3 + 9 - 1;
                }
                MainScreen.columnOffsets[column] = newX;
                MainScreen.lives = MainScreen.columnIndex << 4;
                final int px = column << 4;
                for (int j = 0; j < 11; ++j) {
                    final int py = j << 4;
                    // Tile bytes are masked to 0..255 before indexing sfxIds and musicIds. Those
                    // two arrays give the tile's source x and y in backgroundImage2, and the 16x16
                    // clip copies just that one tile.
                    final int tile = 0xFF & MainScreen.mapTiles[MainScreen.rowOffsets[j] * MainScreen.mapStride + newX];
                    MainScreen.bufferGraphics2.setClip(px, py, 16, 16);
                    MainScreen.bufferGraphics2.drawImage(MainScreen.backgroundImage2, px - MainScreen.sfxIds[tile], py - MainScreen.musicIds[tile], 0);
                }
            }
            if (dyTile != 0) {
                int row, newY;
                // Same as the column case: rows wrap 0..10, and the new bottom row is coins3 + 10.
                if (dyTile < 0) {
                    --MainScreen.livesLeft;
                    if (MainScreen.livesLeft < 0) {
                        MainScreen.livesLeft = 10;
                    }
                    newY = MainScreen.coins3;
                    row = MainScreen.livesLeft;
                }
                else {
                    row = MainScreen.livesLeft;
                    ++MainScreen.livesLeft;
                    if (MainScreen.livesLeft == 11) {
                        MainScreen.livesLeft = 0;
                    }
                    newY = MainScreen.coins3 + 11 - 1;
                }
                MainScreen.rowOffsets[row] = newY;
                MainScreen.health3 = MainScreen.livesLeft << 4;
                final int py = row << 4;
                for (int j = 0; j < 9; ++j) {
                    final int px = j << 4;
                    final int tile = 0xFF & MainScreen.mapTiles[newY * MainScreen.mapStride + MainScreen.columnOffsets[j]];
                    MainScreen.bufferGraphics2.setClip(px, py, 16, 16);
                    MainScreen.bufferGraphics2.drawImage(MainScreen.backgroundImage2, px - MainScreen.sfxIds[tile], py - MainScreen.musicIds[tile], 0);
                }
            }
            return;
        }
        redrawTiles();
    }
    
    /**
     * The four copies are spaced 144 and 176 apart, which is the 9x11 ring in pixels, so the wrap
     * seam is always covered. For example, viewX 37 with lives 32 gives x = -5 - 32 = -37.
     */
    private static void drawBackground() {
        final int x = -(MainScreen.viewX & 0xF) - MainScreen.lives;
        final int y = -(MainScreen.viewY & 0xF) - MainScreen.health3;
        MainScreen.screenGraphics.setClip(0, 0, 128, 160);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, x, y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, 144 + x, y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, x, 176 + y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, 144 + x, 176 + y, 0);
    }
    
    /**
     * The status strip is 128x16 and made once. It must exist before renderPage or drawHud run.
     */
    private static void ensurePageImage() {
        if (MainScreen.bufferImage == null) {
            MainScreen.bufferImage = Image.createImage(128, 16);
            MainScreen.bufferGraphics = MainScreen.bufferImage.getGraphics();
        }
    }
    
    private static void drawHud(final Graphics graphics) {
        drawFrame(graphics, 421, 0, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(MainScreen.bufferImage, 0, 0, 0);
        // The shift binds tighter than &, so this is (1 << gameMode) & 0x8080. It is true only for
        // gameMode 7 or 15. The barMax > 0 check avoids division by zero.
        if ((1 << MainScreen.gameMode & 0x8080) != 0x0 && MainScreen.barMax > 0) {
            drawClippedFrame(graphics, 434, 38, 17, 0, 63, 0, 160);
            // The bar fills 25 pixels from x 38. For example, barValue 30 with barMax 60 reaches x
            // 50.
            drawClippedFrame(graphics, 440, 38, 17, 0, 38 + MainScreen.barValue * 25 / MainScreen.barMax, 0, 160);
            drawFrame(graphics, 441, 64, 16);
        }
        if (MainScreen.keyCode == 112 && MainScreen.nextState != 120) {
            drawFrame(graphics, 423, 0, 160);
            drawFrame(graphics, 427, 0, 160);
            drawFrame(graphics, 422, 128, 160);
            drawFrame(graphics, 426, 128, 160);
        }
    }
    
    /**
     * Redraws the status strip. drawHud copies it to the top of the screen.
     */
    private static void renderPage(final boolean reverse) {
        MainScreen.bufferGraphics.setClip(0, 0, 128, 16);
        MainScreen.bufferGraphics.setColor(0);
        MainScreen.bufferGraphics.fillRect(0, 0, 128, 16);
        drawFrame(MainScreen.bufferGraphics, 420, 0, 0);
        drawFrame(MainScreen.bufferGraphics, 429, 31, 0);
        drawFrame(MainScreen.bufferGraphics, 430, 76, 0);
        drawFrame(MainScreen.bufferGraphics, 429, 73, 0);
        drawFrame(MainScreen.bufferGraphics, 430, 128, 0);
        drawFrame(MainScreen.bufferGraphics, 203 + MainScreen.doorIndex, 20, 3);
        drawStatusBars();
        drawShieldBar();
        drawScore(reverse);
        drawRank(reverse);
    }
    
    private static void drawStatusBars() {
        drawFrame(MainScreen.bufferGraphics, 434, 38, 1);
        // Health is out of 100 and bonusPoints out of 200, each mapped onto the same 25 pixels.
        // animationPhase 2 fills the bar.
        drawClippedFrame(MainScreen.bufferGraphics, 435, 38, 1, 0, 38 + MainScreen.health2[0] * 25 / 100, 0, 160);
        drawFrame(MainScreen.bufferGraphics, 436, 64, 0);
        drawClippedFrame(MainScreen.bufferGraphics, 434, 38, 6, 0, 38 + MainScreen.animationPhase * 100 * 25 / 200, 0, 160);
        drawClippedFrame(MainScreen.bufferGraphics, 439, 38, 6, 0, 38 + MainScreen.bonusPoints * 25 / 200, 0, 160);
        drawFrame(MainScreen.bufferGraphics, 442, 64, 5);
    }
    
    private static void drawShieldBar() {
        drawFrame(MainScreen.bufferGraphics, 434, 38, 11);
        if (MainScreen.bonusActive || MainScreen.keyState[2] >= 0) {
            drawClippedFrame(MainScreen.bufferGraphics, 437, 38, 11, 0, 38 + MainScreen.bonusScore * 25 / 200, 0, 160);
        }
        drawFrame(MainScreen.bufferGraphics, 438, 64, 10);
    }
    
    /**
     * reverse shifts the score 13 pixels left and 4 pixels up, and hides the rank.
     */
    private static void drawScore(final boolean reverse) {
        int dx = 0, dy = 0, dz = 0;
        if (reverse) {
            dx = -13;
            dy = -4;
            dz = -10;
        }
        drawFrame(MainScreen.bufferGraphics, 431, 109 + dz, 0);
        drawNumber(MainScreen.bufferGraphics, 100 + dx, 10 + dy, MainScreen.ammoCount);
    }
    
    private static void drawRank(final boolean reverse) {
        if (!reverse) {
            drawFrame(MainScreen.bufferGraphics, 453 + MainScreen.keyCount, 78, 0);
            drawNumber(MainScreen.bufferGraphics, 94, 1, MainScreen.weaponAmmo[MainScreen.keyCount]);
        }
    }
    
    /**
     * Draws two digits 5 pixels apart from frames 443..452. Values are capped at 99, and only
     * 0..99 land on those ten frames.
     */
    private static void drawNumber(final Graphics graphics, final int x, final int y, int value) {
        if (value > 99) {
            value = 99;
        }
        drawFrame(graphics, 443 + value / 10, x, y);
        drawFrame(graphics, 443 + value % 10, x + 5, y);
    }
    
    /**
     * There are 30 effect slots, and type 0 marks a free slot.
     */
    private static void drawSprites() {
        for (int i = 0; i < 30; ++i) {
            final byte effect = MainScreen.effectType[i];
            int x = MainScreen.anchorX[i] - MainScreen.viewX;
            int y = MainScreen.anchorY[i] - MainScreen.viewY;
            if (effect != 0) {
                final short timer = MainScreen.effectTimer[i];
                // Adjacent animOffsets entries give the frame count of animation 3 + effect. It
                // must be at least 1, or the % below throws.
                final int frameCount = MainScreen.animOffsets[3 + effect + 1] - MainScreen.animOffsets[3 + effect];
                // For example, timer 7 or -7 with 3 frames gives frame (7 - 2) % 3 = 2.
                final int frame = (((timer > 0) ? timer : (-timer)) - 2) % frameCount;
                if (effect >= 16 && effect <= 20) {
                    x += MainScreen.bobX;
                    y += MainScreen.bobY;
                }
                switch (effect) {
                    case 1: {
                        MainScreen.screenGraphics.setClip(0, 0, 128, 160);
                        MainScreen.screenGraphics.setColor(16715792);
                        System.out.println("G.proj_dy[i] = " + (MainScreen.effectFrame[i]));
                        MainScreen.screenGraphics.fillRect(MainScreen.facingLeft[MainScreen.effectSprite[i]] ? (x - (0xFF & MainScreen.effectFrame[i])) : x, MainScreen.anchorY[i] - MainScreen.viewY - 1, 0xFF & MainScreen.effectFrame[i], 3);
                        break;
                    }
                    case 8: {
                        drawObjectGroupMirrored(MainScreen.screenGraphics, getAnimFrame(11, frame), x, y, 0, 128, 0, 160, MainScreen.facingLeft[MainScreen.effectSprite[i]]);
                        break;
                    }
                    default: {
                        // The general case mirrors when effectSprite is negative. Beams (1) and
                        // type 8 instead follow the facing of the entity stored in effectSprite.
                        drawObjectGroupMirrored(MainScreen.screenGraphics, getAnimFrame(3 + effect, frame), x, y, 0, 128, 0, 160, MainScreen.effectSprite[i] < 0);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Entities are drawn from the highest index to the lowest, so entity 0 ends up on top.
     */
    private static void drawEntities() {
        for (int i = MainScreen.entityCount - 1; i >= 0; --i) {
            MainScreen.cameraX = -1;
            MainScreen.cameraY = -1;
            MainScreen.bonusIndex = -1;
            byte kindValue;
            if ((kindValue = MainScreen.kind[i]) > 0) {
                if (kindValue <= 38) {
                    // Culling keeps a 32-pixel margin on each side. Shift binds looser than plus,
                    // so the lower bound is (viewY + 176) * 2.
                    if (MainScreen.posX[i] > MainScreen.viewX - 32 && MainScreen.posX[i] < MainScreen.viewX + 128 + 32) {
                        if (MainScreen.posY[i] > MainScreen.viewY - 16) {
                            if (MainScreen.posY[i] < MainScreen.viewY + 160 + 16 << 1) {
                                int clipFrame = -1;
                                int clipY = 160;
                                int clipTop = 0;
                                final int baseFrame = getAnimFrame(133, kindValue);
                                switch (kindValue) {
                                    case 1: {
                                        MainScreen.cameraX = MainScreen.keyCount;
                                        if (MainScreen.parentIndex[i] > 0) {
                                            if (MainScreen.state[i] == 2) {
                                                clipFrame = getAnimFrame(baseFrame + 9, 0);
                                                break;
                                            }
                                            clipFrame = getAnimFrame(baseFrame + 7, 0);
                                            break;
                                        }
                                        break;
                                    }
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12: {
                                        // This maps kinds 3..12 to 0,0,1,1,0,1,1,2,2,3. For
                                        // example, kind 10 gives (10 - 6) >> 1 = 2.
                                        MainScreen.cameraX = (((kindValue < 7) ? (kindValue - 3) : (kindValue - 7 + 1)) >> 1);
                                        MainScreen.cameraY = getAnimFrame(28, kindValue);
                                        MainScreen.bonusIndex = getAnimFrame(29, kindValue);
                                        clipFrame = getAnimFrame(baseFrame + MainScreen.state[i], MainScreen.animTimer[i]);
                                        break;
                                    }
                                    case 13: {
                                        if (i == MainScreen.attackTimer) {
                                            clipFrame = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 14: {
                                        if (MainScreen.velY[i] == MainScreen.playerIndex) {
                                            MainScreen.cameraX = MainScreen.keyCount;
                                            break;
                                        }
                                        break;
                                    }
                                    case 20:
                                    case 21: {
                                        if (MainScreen.velX[MainScreen.parentIndex[i]] == 1) {
                                            clipFrame = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    // Inside the switch, continue skips this entity entirely.
                                    case 32: {
                                        continue;
                                    }
                                }
                                final boolean flashing = MainScreen.state[i] == 20 || MainScreen.state[i] == 21;
                                if (MainScreen.state[i] == 17) {
                                    clipFrame = 0;
                                }
                                else if (MainScreen.state[i] == 19 || MainScreen.state[i] == 18) {
                                    if (MainScreen.kind[MainScreen.parentIndex[i]] == 14 && MainScreen.state[MainScreen.parentIndex[i]] != 4) {
                                        clipFrame = 0;
                                    }
                                    else if (MainScreen.kind[MainScreen.parentIndex[i]] == 106) {
                                        clipTop = MainScreen.posY[MainScreen.parentIndex[i]] - MainScreen.viewY - 4;
                                    }
                                    else {
                                        clipY = MainScreen.posY[MainScreen.parentIndex[i]] - MainScreen.viewY + ((MainScreen.kind[MainScreen.parentIndex[i]] == 14) ? -6 : 4);
                                    }
                                }
                                if (clipFrame < 0) {
                                    clipFrame = getAnimFrame(baseFrame + MainScreen.state[i], MainScreen.animTimer[i]);
                                }
                                // States 20 and 21 blink: from animTimer 8 upward, frame 0 is used
                                // on even dragX ticks.
                                if (MainScreen.state[i] == 17 || (flashing && MainScreen.animTimer[i] >= 8 && (MainScreen.dragX & 0x1) == 0x0)) {
                                    clipFrame = 0;
                                }
                                // The kind-1 overlay is drawn before the body, so it sits behind
                                // it.
                                if (clipFrame > 0 && kindValue == 1) {
                                    int effectIndex = 0;
                                    if (MainScreen.state[i] == 3) {
                                        effectIndex = 54 + MainScreen.animTimer[i];
                                    }
                                    else if (MainScreen.airTimer > 0) {
                                        effectIndex = 51 + MainScreen.airTimer;
                                    }
                                    drawObjectGroupMirrored(MainScreen.screenGraphics, effectIndex, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY, 0, 128, clipTop, clipY, MainScreen.facingLeft[i]);
                                }
                                if (clipFrame != 0 && MainScreen.state[i] >= 18) {
                                    clipFrame = getAnimFrame(baseFrame + 0, 0);
                                }
                                drawObjectGroupMirrored(MainScreen.screenGraphics, clipFrame, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY, 0, 128, clipTop, clipY, MainScreen.facingLeft[i]);
                                // attackTimer serves as an entity index here, and a negative value
                                // means none. Kind 13 draws only for that entity.
                                if (kindValue == 1 && MainScreen.attackTimer >= 0) {
                                    drawObjectGroupMirrored(MainScreen.screenGraphics, getAnimFrame(97, MainScreen.animTimer[MainScreen.attackTimer]), MainScreen.posX[MainScreen.attackTimer] - MainScreen.viewX, MainScreen.posY[MainScreen.attackTimer] - MainScreen.viewY, 0, 128, clipTop, clipY, MainScreen.facingLeft[MainScreen.attackTimer]);
                                }
                                if (flashing) {
                                    // The overlay cycles through 3 frames, each held for 4 dragX
                                    // ticks.
                                    drawObjectSprites(45 + (MainScreen.dragX >> 2) % 3, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

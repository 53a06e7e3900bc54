import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends FullCanvas implements Runnable {
    public static final int[] cursorOffsets = {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1};
    private static final byte[][] frameData;
    private static final byte[][] frameData2;
    private static final byte[][] glyphAdvances;
    private static final byte[] mapData;
    public static final Image[] fontImages;
    private static final int[] frameIndices;
    public static byte[] packedData;
    public static int viewX;
    public static int viewY;
    public static int frameCounter;
    public static int frameCounter2;
    public static int frameTick;
    public static int frameTicks;
    public static MainScreen mainInstance;
    private static long lastFrameNanos;
    public static int coins;
    public static int lastFocusX;
    public static boolean running;
    public static boolean flyMode;
    public static boolean paused;
    public static int keyCount;
    public static Image backgroundImage;
    public static long lastFrameTime;
    public static int coinCount;
    public static int health;
    public static short[] animTable;
    public static short[] animOffsets;
    public static byte[] collisionMap;
    public static byte[] mapTilesB;
    public static byte[] mapTilesC;
    public static byte[] entityDefs;
    public static byte[] entityFlagBytes;
    private static short[] spriteFlips;
    public static short[] enemyTimer;
    public static byte[] imageData;
    public static byte[] offsetY;
    public static short[] enemyTypes;
    public static Image[] gameImages;
    public static int keyCode;
    public static int nextState;
    public static int coins2;
    public static boolean musicStartRequested;
    public static boolean hasSaveSlot;
    public static int pendingAction;
    public static Graphics screenGraphics;
    public static int cursorX2;
    public static int cursorY;
    public static int score;
    public static int barValue;
    public static int altPendingTimer;
    public static int itemOffset;
    public static int bgSpeed;
    public static int difficulty;
    public static int bonus;
    public static int columnWidth;
    public static boolean debugMode;
    public static int cameraX;
    public static int cameraY;
    public static int bonusIndex;
    public static Image backgroundImage2;
    public static int bossTypeA;
    public static int bossHealthA;
    private static RecordStore recordStore;
    public static int dragX;
    public static int bossTypeB;
    public static boolean bossActive;
    public static short[] health2;
    public static short[] posX;
    public static short[] posY;
    public static short[] overlayTimer;
    public static short[] velX;
    public static short[] velY;
    public static short[] targetIndex;
    public static short[] parentIndex;
    public static byte[] kind;
    public static byte[] state;
    public static byte[] animTimer;
    public static int bossHealthB;
    public static int ammo2;
    public static boolean[] facingLeft;
    public static byte[] mapTiles;
    public static byte[] tileTypes;
    public static int fireCooldown;
    public static int bandX;
    public static int playerIndex;
    public static int bandY;
    public static int bandOffX;
    public static int bandParam1;
    public static int bandParam2;
    public static int bandParam3;
    public static int checkpointId;
    public static int difficulty3;
    public static int gameMode;
    public static int hitCooldown;
    public static int flashTimer;
    public static int mapStride;
    public static boolean fadeOut;
    public static int difficulty2;
    public static boolean autoSave;
    public static int comboKeys;
    public static int animStep;
    public static int multiplier;
    public static boolean musicOn;
    public static boolean sfxOn;
    private static final Player[] musicPlayers;

    private static byte[] readByteArray(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];
        int i = 0;
        while (i < count) {
            // Values 128 to 255 are stored as negative bytes. Readers mask with 255 where they
            // need the unsigned value, while part offsets are used signed.
            bytes[i] = (byte) stream.readUnsignedByte();
            i++;
        }
        return bytes;
    }

    private static short[] readShortArray(DataInputStream stream, int count) throws Exception {
        short[] shorts = new short[count];
        int i = 0;
        while (i < count) {
            shorts[i] = stream.readShort();
            i++;
        }
        return shorts;
    }

    private static boolean[] readBooleanArray(DataInputStream stream, int count) throws Exception {
        boolean[] flags = new boolean[count];
        int i = 0;
        while (i < count) {
            flags[i] = stream.readBoolean();
            i++;
        }
        return flags;
    }

    private static short[] readShiftedShortArray(DataInputStream stream, int count, int shift) throws Exception {
        short[] shorts = new short[count];
        int i = 0;
        while (i < count) {
            // Results above 32767 wrap negative in the cast. With shift 4, byte 200 gives 3200.
            shorts[i] = (short) (stream.readUnsignedByte() << shift);
            i++;
        }
        return shorts;
    }

    private static void writeShortArray(DataOutputStream stream, short[] shorts) throws Exception {
        int i = 0;
        int length = shorts.length;
        while (i < length) {
            // No length is written, so the reader has to pass the same count back to
            // readShortArray.
            stream.writeShort(shorts[i]);
            i++;
        }
    }

    /**
     * Like writeShortArray, this writes no count; readBooleanArray needs the same length.
     */
    private static void writeBooleanArray(DataOutputStream stream, boolean[] flags) throws Exception {
        int i = 0;
        int length = flags.length;
        while (i < length) {
            stream.writeBoolean(flags[i]);
            i++;
        }
    }

    private static int getAnimFrame(int frame, int offset) {
        // There is no bounds check: offset must stay inside the row that starts at
        // animOffsets[frame].
        return animTable[animOffsets[frame] + offset];
    }

    private static void loadSpriteTables() {
        try {
            DataInputStream stream;
            // The read order must match the "/ch" layout: a sprite count, then six per-sprite
            // arrays, then the frame offset table with its own count, then a part count and three
            // per-part arrays. A failure is swallowed, so every table after the failing read stays
            // null.
            short count = (stream = openResource("/ch")).readShort();
            collisionMap = readByteArray(stream, count);
            mapTilesB = readByteArray(stream, count);
            mapTilesC = readByteArray(stream, count);
            entityDefs = readByteArray(stream, count);
            entityFlagBytes = readByteArray(stream, count);
            spriteFlips = readShortArray(stream, count);
            enemyTimer = readShortArray(stream, stream.readShort());
            short partCount = stream.readShort();
            enemyTypes = readShortArray(stream, partCount);
            imageData = readByteArray(stream, partCount);
            offsetY = readByteArray(stream, partCount);
        } catch (Exception e) {
        }
    }

    private static void drawObjectSprites(int frame, int x, int y) {
        // The parts of a frame run from enemyTimer[frame] up to enemyTimer[frame + 1] excluded, so
        // this table needs one more entry than there are frames. Entries 12 and 15 give parts 12,
        // 13 and 14.
        int idx = enemyTimer[frame + 1];
        int i = enemyTimer[frame];
        while (i < idx) {
            int spriteId = enemyTypes[i];
            int ox = x + imageData[i];
            int oy = y + offsetY[i];
            // Widths and heights are stored as bytes; masking with 255 reads them as 0 to 255.
            int w = 255 & entityDefs[spriteId];
            int h = 255 & entityFlagBytes[spriteId];
            if (setClipRegion(screenGraphics, ox, oy, w, h, 0, 128, 0, 160)) {
                screenGraphics.drawRegion(gameImages[collisionMap[spriteId]], 255 & mapTilesB[spriteId], 255 & mapTilesC[spriteId], w, h, spriteFlips[spriteId], x + imageData[i], y + offsetY[i], 20);
            }
            i++;
        }
    }

    private static void drawClippedFrame(Graphics g, int frame, int x, int y, int cx, int cy, int cw, int ch) {
        int idx = enemyTimer[frame + 1];
        int i = enemyTimer[frame];
        while (i < idx) {
            int spriteId = enemyTypes[i];
            int ox = x + imageData[i];
            int oy = y + offsetY[i];
            if (spriteId > 2 || cameraX < 0) {
                int special = takeSpecialFrame(spriteId);
                if (special > 0) {
                    drawClippedFrame(g, special, ox, oy, cx, cy, cw, ch);
                } else {
                    int w = 255 & entityDefs[spriteId];
                    int h = 255 & entityFlagBytes[spriteId];
                    if (setClipRegion(g, ox, oy, w, h, cx, cy, cw, ch)) {
                        g.drawRegion(gameImages[collisionMap[spriteId]], 255 & mapTilesB[spriteId], 255 & mapTilesC[spriteId], w, h, spriteFlips[spriteId], x + imageData[i], y + offsetY[i], 20);
                    }
                }
            } else {
                // The first slots of a frame are replaced once by the pending overlay frame
                int special = cameraX;
                // Only slot ids 0 to 2 take the overlay. Clearing cameraX before the nested draw
                // makes low slots inside the overlay frame draw their own sprites.
                cameraX = -1;
                if (frame == 31) {
                    // Frame 31 draws its overlay mirrored, so the axis is moved right by the
                    // slot's width to keep the overlay over the same span.
                    drawObjectGroupMirrored(g, getAnimFrame(24, special), ox + entityDefs[spriteId], oy, cx, cy, cw, ch, true);
                } else {
                    drawClippedFrame(g, getAnimFrame(24, special), ox, oy, cx, cy, cw, ch);
                }
            }
            i++;
        }
    }

    private static void drawObjectGroupMirrored(Graphics g, int frame, int x, int y, int cx, int cy, int cw, int ch, boolean flip) {
        if (!flip) {
            drawClippedFrame(g, frame, x, y, cx, cy, cw, ch);
        } else {
            int idx = enemyTimer[frame + 1];
            int i = enemyTimer[frame];
            while (i < idx) {
                int spriteId = enemyTypes[i];
                int oy = y + offsetY[i];
                // When mirrored, x is the group's axis: each part offset is negated and the part
                // is drawn leftward from there by its own width.
                int ox = x - imageData[i];
                if (spriteId > 2 || cameraX < 0) {
                    int special = takeSpecialFrame(spriteId);
                    if (special > 0) {
                        drawObjectGroupMirrored(g, special, ox, oy, cx, cy, cw, ch, flip);
                    } else {
                        int w = 255 & entityDefs[spriteId];
                        if (setClipRegion(screenGraphics, ox - w, oy, w, entityFlagBytes[spriteId], cx, cy, cw, ch)) {
                            // XOR 2 toggles the mirror part of the MIDP transform code, so
                            // TRANS_NONE 0 becomes TRANS_MIRROR 2 and the reverse.
                            g.drawRegion(gameImages[collisionMap[spriteId]], 255 & mapTilesB[spriteId], 255 & mapTilesC[spriteId], w, 255 & entityFlagBytes[spriteId], spriteFlips[spriteId] ^ 2, x - imageData[i] - w, y + offsetY[i], 20);
                        }
                    }
                } else {
                    int special = cameraX;
                    cameraX = -1;
                    drawObjectGroupMirrored(screenGraphics, getAnimFrame(24, special), ox, oy, cx, cy, cw, ch, flip);
                }
                i++;
            }
        }
    }

    private static void drawFrame(Graphics g, int frame, int x, int y) {
        int idx = enemyTimer[frame + 1];
        int i = enemyTimer[frame];
        while (i < idx) {
            int spriteId = enemyTypes[i];
            int ox = x + imageData[i];
            int oy = y + offsetY[i];
            int w = 255 & entityDefs[spriteId];
            int h = 255 & entityFlagBytes[spriteId];
            if (setClipRegion(g, ox, oy, w, h, 0, 128, 0, 160)) {
                g.drawRegion(gameImages[collisionMap[spriteId]], 255 & mapTilesB[spriteId], 255 & mapTilesC[spriteId], w, h, spriteFlips[spriteId], x + imageData[i], y + offsetY[i], 20);
            }
            i++;
        }
    }

    // Returns a replacement frame for some sprite slots and consumes the pending value, or -1
    private static int takeSpecialFrame(int frameValue) {
        int result = -1;
        switch (frameValue) {
            case 73:
                // A negative pending value gives -1, and the caller then draws the slot's own
                // sprite.
                if (bonusIndex >= 0) {
                    result = bonusIndex + 103;
                }
                bonusIndex = -1;
                return result;
            case 75:
                if (cameraY >= 0) {
                    result = cameraY + 99;
                }
                // Slots 75, 104 and 129 share cameraY, so only the first of them drawn after it is
                // set is replaced. For example, cameraY 2 at slot 104 gives frame 165.
                cameraY = -1;
                return result;
            case 104:
                if (cameraY >= 0) {
                    result = cameraY + 163;
                }
                cameraY = -1;
                return result;
            case 129:
                if (cameraY >= 0) {
                    result = cameraY + 167;
                }
                cameraY = -1;
                return result;
            default:
                return -1;
        }
    }

    // Clips the sprite rectangle to the given bounds; false when nothing of it is on screen
    private static boolean setClipRegion(Graphics g, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        // The four bounds are left, right, top and bottom in that order, whatever the names say:
        // callers pass 0, 128, 0, 160 for the whole 128x160 screen. A sprite at y -5 with height
        // 20 and top bound 0 becomes y 0, height 15.
        if (cw > y) {
            h -= cw - y;
            y += cw - y;
        }
        if (cx > x) {
            w -= cx - x;
            x += cx - x;
        }
        if (x > 128 || y > 160 || x + w < 0 || y + h < 0 || y + h < cw || y > ch) {
            return false;
        }
        // Only the clip is narrowed; callers still draw at the unclipped position, so the clip
        // crops the part instead of shifting it. With x 120, width 16 and right bound 128, the
        // clip is 8 wide.
        g.setClip(x, y, x + w > cy ? cy - x : w, y + h > ch ? ch - y : h);
        return true;
    }

    private static void runLoadTask(int task) {
        try {
            // Tasks 1 and 3 to 8 are named. Every other value falls to the default, so task 9
            // loads map image 0, task 10 map image 1, and so on.
            switch (task) {
                case 1:
                    loadSpriteTables();
                    Thread.sleep(100L);
                    return;
                case 3:
                    initImages();
                    loadEntries();
                    Thread.sleep(100L);
                    return;
                case 4:
                    loadTables();
                    Thread.sleep(100L);
                    return;
                case 5:
                    loadLevel(0);
                    Thread.sleep(100L);
                    return;
                case 6:
                    hasSaveSlot = recordExists("ss_save");
                    Thread.sleep(100L);
                    return;
                case 7:
                    try {
                        DataInputStream stream;
                        // Fields are read in the order written: music flag, sound flag,
                        // multiplier, difficulty3. If the record is missing or short, the fields
                        // read before the failure keep their new values and the rest keep their
                        // old ones.
                        musicOn = (stream = readRecordStream("ss_opt")).readBoolean();
                        sfxOn = stream.readBoolean();
                        multiplier = stream.readByte();
                        difficulty3 = stream.readByte();
                    } catch (Exception ignored) {
                    }
                    Thread.sleep(100L);
                    return;
                case 8:
                    ensurePageImage();
                    Thread.sleep(100L);
                    return;
                default:
                    ensureMapImage(task - 9);
                    Thread.sleep(50L);
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    private static void processStateChange() {
        // keyCode holds the current screen and nextState a request, with 0 meaning none. Leaving
        // screen 112 reloads the menu images before the new screen is set up.
        if (nextState != keyCode) {
            switch (keyCode) {
                case 112:
                    loadMenuImages();
                    break;
                default:
                    break;
            }
            switch (nextState) {
                case 112:
                    hitCooldown = 0;
                    flashTimer = 20;
                    System.gc();
                    stopTracks();
                    renderPage(false);
                    if (backgroundImage2 == null) {
                        backgroundImage2 = loadImage(new StringBuffer().append("/t").append(checkpointId).toString());
                    }
                    setMenuPosition(53, 0);
                    layoutMenu(43 + gameMode);
                    hasSaveSlot = false;
                    debugMode = true;
                    autoSave = true;
                    comboKeys = -1;
                    bonus = 122;
                    difficulty2 = 999;
                    musicStartRequested = true;
                    break;
                case 113:
                    if (cursorY == 0 && cursorX2 == 0) {
                        cursorY = 20;
                        score = 4;
                    }
                    backgroundImage = null;
                    backgroundImage2 = null;
                    System.gc();
                    loadMenuImages();
                    startLevel();
                    if (musicStartRequested && musicOn) {
                        musicStartRequested = false;
                        triggerFeedback(0);
                    }
                    break;
                case 114:
                    cursorY = -20;
                    score = -4;
                    enterListScreen(20, 7, 1);
                    break;
                case 115:
                    cursorY = -20;
                    score = -4;
                    resetMenu();
                    break;
                case 118:
                    cursorY = -20;
                    score = -4;
                    enterListScreen(37, 6, 0);
                    break;
                case 120:
                    refreshMenuCosts();
                    break;
                case 121:
                    cursorY = -20;
                    score = -4;
                    initLevelSelect();
                    break;
                case 122:
                    autoSave = false;
                    deleteRecord("ss_save");
                    resumeWinScreen();
                    break;
                case 123:
                    resetScroll();
                    autoSave = false;
                    deleteRecord("ss_save");
                    showDialog(67, 61, 0, 425);
                    break;
                case 125:
                    cursorY = -20;
                    score = -4;
                    showDialog(9, 23, 433, 432);
                    break;
                case 126:
                    resetScroll();
                    loadMenuImages();
                    showDialog(26, 22, 433, 432);
                    break;
                case 127:
                    openPlatformUrl();
                    // keyCode is set from nextState after this switch, so opening the URL moves
                    // straight to screen 113 in the same call.
                    nextState = 113;
                    break;
                case 137:
                    cursorY = -20;
                    score = -4;
                    showMessageScreen();
                    break;
                default:
                    break;
            }
            coins2 = 0;
            // Clearing lastFrameTime marks the new screen as not yet timed.
            keyCode = nextState;
            lastFrameTime = 0L;
        }
        nextState = 0;
        coins2 = 0;
    }

    private static void resetScroll() {
        cursorY = 0;
        cursorX2 = 0;
        score = 0;
        hitCooldown = 0;
    }

    private static void processPendingAction() {
        switch (pendingAction) {
            case 1001:
                // The game is saved on exit only while autoSave is set; screens 122 and 123 and
                // action 1006 clear it.
                if (autoSave) {
                    saveGame();
                }
                MainMidlet.exitApp();
                break;
            case 1003:
                newGame();
                System.gc();
                nextState = 112;
                break;
            case 1005:
                saveSettings();
                cursorY = 20;
                score = 4;
                break;
            case 1006:
                deleteRecord("ss_save");
                autoSave = false;
                cursorY = 20;
                score = 4;
                break;
            case 1007:
                loadGame();
                nextState = 112;
                break;
            case 1008:
                saveGame();
                loadAllMapImages();
                fadeOut = false;
                nextState = 112;
                break;
            case 1009:
                newGame();
                System.gc();
                nextState = 1008;
                break;
            default:
                break;
        }
        // Every call waits, even when pendingAction matches no case.
        waitFrame(100);
        coins2 = 0;
    }

    private static void handleKeyInput(int key, int code) {
        // On the game screen the raw key goes on unchanged; the soft key remapping below applies
        // only to the menus.
        if (keyCode == 112) {
            handleKey(key, code);
            return;
        }
        // Soft keys map to the select and back actions
        if (key == -6) {
            code = 8;
        }
        if (key == -7) {
            code = 22;
        }
        // Code 12 is handled the same as code 1 on every screen below.
        if (code == 12) {
            code = 1;
        }
        switch (keyCode) {
            case 102:
                if (coins == 1) {
                    flyMode = true;
                    return;
                }
                break;
            case 113:
                handleKeyAction(code);
                return;
            case 114:
            case 118:
                handleListKey(code);
                return;
            case 115:
                handleMenuKey2(code);
                return;
            case 120:
                handleMenuKey(code);
                return;
            case 121:
                handleLevelSelectKey(code);
                return;
            case 122:
                setNextScreenFromKey(code);
                return;
            case 123:
                handleBackKey(code);
                return;
            case 125:
                handleSelectKey(code);
                return;
            case 126:
                handleOptionKey(code);
                return;
            case 137:
                handleSendKey(code);
                break;
            default:
                break;
        }
    }

    private static void paintState(Graphics g) {
        // A positive cursorY asks for the main menu on this paint. It is cleared straight away so
        // the request fires only once.
        if (cursorY > 0) {
            nextState = 113;
        }
        cursorY = 0;
        screenGraphics = g;
        switch (keyCode) {
            case 112:
                if (!paused) {
                    updateFrame();
                }
                // Painting of the game screen is skipped while nextState is 1008.
                if (nextState != 1008) {
                    renderFrame();
                }
                break;
            case 113:
                waitFrame(30);
                animStep++;
                drawBackdrop();
                drawMainMenu();
                break;
            case 114:
            case 118:
                scrollList(readKeyDirection());
                drawBackdrop();
                drawListThumb();
                break;
            case 115:
                drawBackdrop();
                break;
            case 120:
                drawBackdrop();
                break;
            case 121:
                drawBackdrop();
                break;
            case 122:
                drawBackdrop();
                break;
            case 123:
                drawBackdrop();
                break;
            case 125:
                drawBackdrop();
                break;
            case 126:
                drawBackdrop();
                break;
            case 137:
                drawBackdrop();
                break;
            default:
                break;
        }
        // Slide the screen in or out; leaving the right edge returns to the menu
        switch (keyCode) {
            case 114:
            case 115:
            case 118:
            case 121:
            case 122:
            case 123:
            case 125:
            case 126:
            case 137:
                cursorX2 += cursorY;
                // hitCooldown stays between 0 and 30, and score is zeroed at either end. A score
                // of -4 takes it from 30 to 0 in 8 paints.
                hitCooldown += score;
                if (hitCooldown <= 0) {
                    hitCooldown = 0;
                    score = 0;
                }
                if (hitCooldown >= 30) {
                    hitCooldown = 30;
                    score = 0;
                }
                if (cursorX2 < 0) {
                    cursorX2 = 0;
                    cursorY = 0;
                }
                if (cursorX2 > 127) {
                    cursorX2 = 127;
                    cursorY = 0;
                    nextState = 113;
                }
                break;
            default:
                break;
        }
    }

    private static void updateObject(int index) {
        // Kind 0 and every kind not listed do nothing here; setting kind to 0 is how an object is
        // removed.
        switch (kind[index]) {
            case 2:
                updateFrac(index);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                updatePowerup(index);
                return;
            case 13:
                updateTourn(index);
                return;
            case 14:
                updateWalker(index);
                return;
            case 16:
                updateChaser2(index);
                return;
            case 17:
                updateProjectile(index);
                return;
            case 18:
            case 19:
                updateFloater(index);
                return;
            case 22:
                updateTurret(index);
                break;
            case 23:
                updateDoor(index);
                return;
            case 24:
                updateEnemy(index);
                return;
            case 32:
                updateSentry(index);
                return;
            case 34:
            case 37:
                moveEntity(index, false);
                return;
            case 35:
            case 36:
                moveEntity(index, true);
                return;
            case 38:
                updateHazard(index);
                return;
            default:
                break;
        }
    }

    // True when the player is close and no solid tile lies between on the object's row
    private static boolean canReachObject(int row) {
        // No object counts as reachable while a boss is active or the player's state is 17 or
        // more.
        if (state[playerIndex] < 17 && !bossActive) {
            int dx = posX[row] - posX[playerIndex];
            int dy = posY[row] - posY[playerIndex];
            if (-dy <= 16 && dy <= 20 && dx <= 80 && -dx <= 80) {
                // The scan runs along the tile row at the object's top edge, on 16-pixel tiles. It
                // includes the object's column but not the player's: with the object at x 100 and
                // the player at x 40, columns 6, 5, 4 and 3 are checked.
                int rowStart = (posY[row] - entityHeight(row) >> 4) * mapStride;
                int from = rowStart + (posX[row] >> 4);
                int to = rowStart + (posX[playerIndex] >> 4);
                int step = to > from ? 1 : -1;
                for (int tile = from; tile != to; tile += step) {
                    // mapTiles is masked so tile values 128 to 255 index tileTypes without going
                    // negative.
                    if (tileTypes[0xff & mapTiles[tile]] >= 13) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateEnemy(int index) {
        int rawHealth = posX[playerIndex] - posX[index];
        int heightDelta = posY[playerIndex] - posY[index];
        // The enemy reacts only when it faces the player within 70 pixels across and 40 up or
        // down. The state check keeps state 2 and its sound from restarting every tick.
        if (rawHealth < 70 && -rawHealth < 70 && heightDelta < 40 && -heightDelta < 40 && facingLeft[index] == rawHealth < 0 && state[index] != 2) {
            setEntityState(index, 2);
            triggerFeedback(8);
        }
        switch (state[index]) {
            case 0:
                if (velX[index] == 0) {
                    setEntityState(index, 1);
                }
                break;
            case 1:
                if (--animTimer[index] < 0) {
                    setEntityState(index, state[index]);
                }
                break;
            case 2:
                // In state 2 the object counts down and then removes itself, with a sound when the
                // timer reaches 6.
                if (--animTimer[index] < 0) {
                    kind[index] = 0;
                }
                if (animTimer[index] == 6) {
                    triggerFeedback(4);
                }
                break;
            default:
                break;
        }
        int roll = randomInt(100);
        // In state 0, velX is a negative countdown raised by one each tick; walking resumes once
        // it reaches 0. A velX of -50 pauses for 50 ticks.
        if (velX[index] < 0) {
            velX[index]++;
        }
        // A walk step is 2 pixels in the facing direction.
        int nextX = posX[index] + (facingLeft[index] ? -2 : 2);
        if (state[index] == 1) {
            int nextY;
            // The object turns around instead of moving when no floor is found within 3 pixels up
            // or 2 down, or when canMoveTo returns true.
            if ((nextY = findFloorY(index, 2, nextX, posY[index] - 3, posY[index] + 2, targetIndex[index] >= 0)) < 0 || canMoveTo(index, nextX, posY[index], facingLeft[index])) {
                facingLeft[index] = !facingLeft[index];
                return;
            }
            posX[index] = (short) nextX;
            posY[index] = (short) nextY;
            if (roll > 99) {
                setEntityState(index, 0);
                velX[index] = (short) (-randomInt(100) - 10);
            }
        }
    }

    private static void updateFrac(int i) {
        short target;
        // Ride along with the carrying object
        if ((target = targetIndex[i]) >= 0) {
            posX[i] += velX[target];
            posY[i] += velY[target];
        }
        if (overlayTimer[i] < 80) {
            // The timer advances only on ticks when dragX is even, and the change happens when it
            // reaches 80.
            if ((dragX & 1) == 0) {
                overlayTimer[i]++;
            }
        } else {
            // The parent's kind decides the result: kinds 3 to 12 are then run by updatePowerup,
            // and any other parent removes the object.
            if (kind[parentIndex[i]] == 32) {
                kind[i] = (byte) (randomInt(3) + 7);
                setEntityState(i, 8);
            } else if (kind[parentIndex[i]] == 14) {
                kind[i] = (byte) (randomInt(3) + 3);
                setEntityState(i, 17);
            } else {
                kind[i] = 0;
            }
            overlayTimer[i] = 0;
            // health2 is refilled from row 146 for the new kind. A removed object gets the entry
            // for kind 0, and the rest of this tick still runs.
            health2[i] = (short) getAnimFrame(146, kind[i]);
        }
        switch (state[i]) {
            case 0:
                if (velY[i] == 0 && velX[i] == 0) {
                    setEntityState(i, 1);
                }
                break;
            case 1:
                if (--animTimer[i] < 0) {
                    setEntityState(i, state[i]);
                }
                break;
            default:
                break;
        }
        int spd = randomInt(100);
        if (velX[i] < 0) {
            velX[i]++;
        }
        // Movement mirrors updateEnemy: 2 pixels per step, turning around at a gap or when
        // canMoveTo returns true.
        int nextX = posX[i] + (facingLeft[i] ? -2 : 2);
        if (state[i] == 1) {
            int nextY;
            if ((nextY = findFloorY(i, 2, nextX, posY[i] - 3, posY[i] + 2, targetIndex[i] >= 0)) < 0 || canMoveTo(i, nextX, posY[i], facingLeft[i])) {
                facingLeft[i] = !facingLeft[i];
                return;
            }
            posX[i] = (short) nextX;
            posY[i] = (short) nextY;
            if (spd > 99) {
                setEntityState(i, 0);
                velX[i] = (short) (-randomInt(100) - 10);
            }
        }
    }
}

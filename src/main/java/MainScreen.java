import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends FullCanvas implements Runnable {
    public static final int[] cursorOffsets = {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1};
    public static final short[] verticalPads = {0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100};
    private static final byte[][] frameData;
    private static final byte[][] frameData2;
    private static final byte[][] glyphAdvances;
    private static final byte[] mapData;
    private static final byte[] glyphBaselines;
    private static final byte[] animCodes;
    public static final Image[] fontImages;
    private static final int[] frameIndices;
    public static short[] lineStarts;
    public static byte[] packedData;
    private static short[] pageBreaks;
    public static int frameCounter;
    private static int pageIndex;
    public static int itemOffset;
    public static int frameTicks;
    public static int frameCounter2;
    public static int frameTick;
    public static int hudTimer;
    public static MainScreen instance;
    private static long lastFrameNanos;
    public static int coins;
    public static int health;
    public static boolean hasSave;
    public static boolean flyMode;
    public static boolean paused;
    private static final byte[] animBytes;
    public static int splashFrame;
    public static int bossHealth;
    public static Image backgroundImage;
    private static int threadCommand;
    public static long lastFrameTime;
    private static final Random rng;
    public static int cursorX;
    public static int ammo2;
    public static short[] levelOffsets;
    public static short[] levelSizes;
    public static byte[] levelMap;
    public static byte[] levelFlags;
    public static byte[] levelTypes;
    public static byte[] levelObjects;
    public static byte[] levelParams;
    private static short[] levelLinks;
    public static short[] spriteOffsets;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static short[] spriteFrames;
    public static Image[] spriteImages;
    public static int gameState;
    public static int nextState;
    public static int coins2;
    public static boolean musicStartRequested;
    public static boolean hasSaveSlot;
    public static int pendingAction;
    public static Graphics screenGraphics;
    public static int cursorX2;
    public static int cursorY;
    public static int score;
    public static final int[] colorTable;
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
    public static int columnWidth;
    public static int health3;
    public static int ammo3;
    public static int coins3;
    public static int columnIndex;
    public static int livesLeft;
    public static int bgSpeed;
    public static int fireCooldown;
    public static int bonus;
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
    private static RecordStore recordStore;
    public static int dragX;
    public static int difficulty;
    public static boolean bossActive;
    public static int menuCounter;
    public static boolean cameraLocked;
    public static boolean soundOn;
    public static short[] health2;
    public static short[] posX;
    public static short[] posY;
    public static short[] stunTimer;
    public static short[] velX;
    public static short[] velY;
    public static short[] targetIndex;
    public static short[] parentIndex;
    public static short[] groupRange;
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
    public static byte[] tileTypes;
    public static int tileRows;
    public static int lastEntityIndex;
    public static int tileColumns;
    public static byte[] keyState;
    public static byte[] weaponAmmo;
    public static int playerIndex;
    public static int ammoCount;
    public static int ammo;
    public static int keyCount;
    public static int coinCount;
    public static int dashTimer;
    public static int altPendingTimer;
    public static int animationPhase;
    public static int lastKey;
    public static int platformTimer;
    public static boolean bonusActive;
    public static int bonusPoints;
    public static int bonusScore;
    public static int airTimer;
    public static int checkpointId;
    public static int difficulty3;
    public static int bonusTimer;
    public static int checkpointX;
    public static int checkpointY;
    public static int currentTrack;
    public static int barValue;
    public static int barMax;
    public static int focusedIndex;
    public static int menuScroll;
    public static int menuRows;
    public static int selectedSlot;
    public static int slotCount;
    public static int gameMode;
    public static int stageCount;
    public static boolean attacking;
    public static int hitCooldown;
    public static int flashTimer;
    public static long frameStartMs;
    public static long tickB;
    public static long slotsStartMs;
    public static long entitiesStartMs;
    public static long heroStartMs;
    public static long collisionStartMs;
    public static int mapStride;
    public static int pixelWidth;
    public static int bottomLimit;
    public static int flipX;
    public static int flipY;
    public static boolean bumped;
    public static boolean fadeOut;
    public static int fadeLevel;
    public static int musicVolume;
    public static int lastPlatform;
    public static int idleCount;
    public static int difficulty2;
    public static boolean dead;
    public static boolean autoSave;
    private static int comboReset;
    private static int comboBest;
    public static int cursorIndex;
    private static final int[] keyMaskValues;
    private static final int[] keyMaskChecks;
    public static int comboKeys;
    public static boolean canGrab;
    public static boolean fireRequested;
    public static boolean actionRequested;
    public static boolean hintShown;
    public static int animStep;
    public static int multiplier;
    public static long highScore;
    public static int menuSelect;
    public static final int[] menuCosts;
    public static final boolean[] menuEnabled;
    private static Image logoImage;
    private static int fontSize;
    private static boolean listScrollable;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudScale;
    private static int hudAlpha;
    private static int hudOffset;
    private static int hudPhase;
    private static int hudSpeed;
    private static int hudTarget;
    private static int hudLimit;
    public static Image headImage;
    public static int iconIndex;
    private static int itemTotal;
    private static int joyY;
    private static int currentLevel;
    private static int joyDeadzone;
    public static final int[] itemNames;
    public static final int[] keyCodesB;
    public static final int[] iconFrames;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogText;
    public static String labelLeft;
    public static String labelRight;
    public static String labelCenter;
    public static String labelTop;
    public static String labelBottom;
    public static byte[] compressedA;
    public static short[] compressedB;
    public static byte[] charTable;
    private static int animFrame;
    private static int animSpeed;
    private static boolean animLoop;
    private static boolean animDone;
    private static int animStart;
    private static int animEnd;
    private static int animStep2;
    private static final int[] animFrames;
    private static int baseY;
    private static final short[] deepStarDriftX;
    private static final short[] dirY;
    private static final short[] depthBuffer;
    private static final short[] depthBufferB;
    private static final byte[] depthFlags;
    private static final short[] deepStarX;
    private static final short[] deepStarY;
    private static final byte[] depthFlagsB;
    private static int soundCursor;
    public static boolean musicOn;
    public static boolean sfxOn;
    private static final Player[] musicPlayers;
    private static int activePlayer;
    public static int entryCount;
    public static byte[] dataBlob;

    // offset for alignment: 1 centres, 2 takes the whole size
    private static int negativeShift(int key, int clrsz) {
        // frameIndices holds the shifts 31, 1 and 0, so key 0 gives no offset for any non-negative
        // size, key 1 half of it and key 2 all of it. A 40-pixel width gives 0, -20 and -40.
        return -(clrsz >>> frameIndices[key]);
    }

    private static void loadLevel(int key) throws Exception {
        // Reads must follow the resource layout in this order: text offsets, text, font image
        // bytes, glyph count, three per-glyph tables, then three per-font bytes.
        DataInputStream din = openResource("/f");

        // line offsets and packed text
        lineStarts = readShortArray(din, din.readUnsignedShort());
        packedData = readByteArray(din, din.readUnsignedShort());

        byte[] imgbuff = new byte[din.readUnsignedShort()];
        din.read(imgbuff);
        fontImages[key] = Image.createImage(imgbuff, 0, imgbuff.length);
        System.gc();

        int cmax = din.readUnsignedByte();
        frameData[key] = readByteArray(din, cmax);
        frameData2[key] = readByteArray(din, cmax);
        glyphAdvances[key] = readByteArray(din, cmax);

        mapData[key]        = din.readByte();
        glyphBaselines[key] = din.readByte();
        animCodes[key]      = din.readByte();
    }

    private static int charWidth(int key, int idx) {
        // Negative codes (space and control codes) take the shared width stored in glyphBaselines.
        // Every glyph then gets one pixel of spacing, less the per-font amount in animCodes.
        return (idx < 0 ? ((int) glyphBaselines[key]) : glyphAdvances[key][idx]) + 1 - ((int) animCodes[key]);
    }

    private static int drawGlyph(Graphics g, int key, int idx, int x, int y, int[] orig) {
        // Negative codes draw nothing but still advance the pen.
        if (idx >= 0) {
            // All glyphs are cut from one shared font image, so the clip is reset to the caller's
            // rectangle before it is narrowed to this glyph's cell.
            g.setClip(orig[0], orig[1], orig[2], orig[3]);
            g.clipRect(x, y, glyphAdvances[key][idx], glyphHeight(key));
            // Anchor 20 is TOP | LEFT. The image is shifted so that this glyph's source position
            // lands at x, y.
            g.drawImage(fontImages[key], x - frameData[key][idx], y - frameData2[key][idx], 20);
        }
        return charWidth(key, idx);
    }

    private static int lineWidth(int key, int row) {
        // row must be below lineStarts.length - 1, since a line ends where row + 1 starts.
        return textWidth(key, packedData, lineStarts[row], lineStarts[row + 1]);
    }

    private static int textWidth(int key, byte[] data, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(key, data[i]);
        }
        return w;
    }

    private static int glyphHeight(int key) {
        return ((int) mapData[key]);
    }

    private static void drawLine(Graphics g, int key, int row, int x, int y, int align, int[] orig) {
        drawText(g, key, packedData, lineStarts[row], lineStarts[row + 1], x, y, align, orig);
    }

    /**
     * The low two bits of align pick the horizontal mode and the bits above pick the vertical one.
     * So 5 centres both ways, and 8 puts the bottom edge at y with no horizontal shift.
     */
    private static void drawText(Graphics g, int key, byte[] data, int from, int to, int x, int y, int align, int[] orig) {
        if ((align & 3) != 0) {
            x += negativeShift(align & 3, textWidth(key, data, from, to));
        }
        if (align > 3) {
            y += negativeShift(align >>> 2, glyphHeight(key));
        }
        for (int i = from; i < to; i++) {
            x += drawGlyph(g, key, data[i], x, y, orig);
        }
    }

    private static void drawNumber(Graphics g, int key, int n, int x, int y, int align) {
        int k = n;
        byte[] digits = new byte[10];
        int cnt = 0;
        // The first pass only counts digits, and 0 still gives one. The second pass fills them
        // from the right. Digit values are used directly as glyph indices, and ten bytes hold
        // every non-negative int.
        do {
            cnt++;
            k /= 10;
        } while (k != 0);
        int j = cnt;
        k = n;
        do {
            j--;
            digits[j] = ((byte) (k % 10));
            k /= 10;
        } while (j > 0);
        // colorTable holds the full 128 by 160 screen as x, y, width, height and serves here as
        // the clip rectangle.
        drawText(g, key, digits, 0, cnt, x, y, align, colorTable);
    }

    private static void setMenuPosition(int top, int align) {
        frameTicks = (frameTick = top);
        // This is the free height from top down to 10 pixels above the bottom of the 160-pixel
        // screen. Top 53 leaves 97, which layoutMenu turns into (97 - 2) / 11 = 8 visible rows.
        frameCounter2 = 160 - frameTicks - 10;
        hudTimer = align;
    }

    // splits the text block into lines of at most 102 pixels, breaking at spaces
    private static void layoutMenu(int idx) {
        pageIndex = idx;
        // This is a fixed capacity: at most 99 lines fit before pbrks overflows.
        int[] pbrks = new int[100];
        frameCounter = 0;
        pbrks[0] = 0;

        int line = 0;
        int wbreak = -1;
        int wstart = 0;
        int end = lineStarts[pageIndex + 1];

        int i = (pbrks[0] = lineStarts[pageIndex]);
        for ( ; i < end; i += 1) {
            switch (packedData[i]) {
                case -2:
                case -5:
                    // Breaks are stored as the index after the break character. drawMenuItem stops
                    // one short of the next break, so the space or newline itself is never drawn.
                    pbrks[++frameCounter] = i + 1;
                    wbreak = -1;
                    wstart = (line = 0);
                    break;
                case  -1: {
                    wbreak = i;

                    // wstart records the line width up to and including this space, which is the
                    // part left behind if the line breaks here.
                    wstart = (line += charWidth(0, packedData[i]));
                    break;
                }
                default:
                    line += charWidth(0, packedData[i]);
                    // Only a line that already holds a space is broken, so a single word wider
                    // than 102 pixels stays on one line. Subtracting wstart keeps only the width
                    // of the word carried to the new line.
                    if (line > 102 && wbreak >= 0) {
                        pbrks[++frameCounter] = wbreak + 1;
                        wbreak = -1;
                        line -= wstart;
                    }
                    break;
            }
        }

        // The last entry is end + 1, so the final line, which has no break character, still ends
        // at end after the minus one in drawMenuItem.
        pbrks[++frameCounter] = i + 1;

        itemOffset = (frameCounter2 - 2) / 11;
        pageBreaks = new short[frameCounter + 1];

        int j = 0;
        while (j <= frameCounter) {
            pageBreaks[j] = ((short) pbrks[j]);
            j++;
        }
    }

    private static void centerMenu() {
        if (frameCounter <= itemOffset) {
            // When every line fits, the block is centred in the free height and the visible count
            // shrinks to the line count. With top 53 (height 97) and 3 lines, frameTick is 53 +
            // (97 - 33) / 2 = 85.
            frameTick = frameTicks + (frameCounter2 - frameCounter * 11 >> 1);
            itemOffset = frameCounter;
        }
    }

    private static void drawMenuItem(Graphics g, int key, int scroll, int prevClr, boolean fill) {
        int i = key;
        int pos = scroll;
        int y = frameTick + (i - pos) * 11;

        // Only rows from scroll to scroll + itemOffset - 1 are drawn, and each is 11 pixels high.
        if (i - pos < itemOffset) {
            if (i >= pos) {
                if (fill) {
                    g.setColor(prevClr);
                    g.setClip(10, y, 108, 11);
                    g.fillRect(10, y, 108, 11);
                }
                // Centred text (hudTimer 1) is anchored at the screen middle, x 64; otherwise
                // lines start at x 13.
                drawText(g, 0, packedData, pageBreaks[i], pageBreaks[i + 1] -  1, (hudTimer == 1 ? 64 : 13), y + 1, hudTimer, colorTable);
            }
        }
    }

    private static void drawMenuItems(Graphics g, int scroll, int prevClr, boolean fill) {
        int i = 0;

        boolean loop = true;
        while (loop) {
            if (i >= frameCounter) {
                loop = false;
            }
            else {
                drawMenuItem(g, i, scroll, prevClr, fill);

                i++;
            }
        }
    }

    public MainScreen() {
        setFullScreenMode(true);
        instance = this;
        backgroundImage = loadImage(new StringBuffer().append("/l").append(coins).toString());
        initResources();
        // Each call returns only after its thread has taken its mode: -1 runs the repaint loop and
        // -2 runs audio.
        startThread(-1);
        startThread(-2);
    }

    /**
     * Losing or regaining the screen stops all tracks and, in state 112, pauses play; hideNotify
     * does the same.
     */
    public final void showNotify() {
        stopTracks();
        if (gameState == 112) {
            paused = true;
        }
    }

    public final void hideNotify() {
        showNotify();
    }

    private final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            // The soft key -6, '#', '*', the digits and game actions each map to a bit index for
            // the held-key mask. A key with no game action maps to 0.
            return 22;
        }
        switch (keyCode) {
            case 35:
            case 42:
                return 0;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return ((int) animBytes[keyCode - 48]);
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        if (pendingAction != 0 || nextState != 0 || keyCode == -10) {
            return;
        }
        // While paused, every key clears coins2 so keys held across the pause are not left marked.
        // -6 resumes and is swallowed. -7 resumes and goes on to normal handling only in state
        // 112. Every other key is dropped.
        if (paused) {
            coins2 = 0;
            if (keyCode == -6) {
                paused = false;
            }
            if (keyCode != -7 || gameState != 112) return;
            paused = false;
        }
        if (pendingAction != 0) return;
        int i = mapKeyCode(keyCode);
        // Each mapped key owns one bit of coins2, so a key already held is ignored until
        // keyReleased clears its bit. Java int shifts use only the low five bits of the count, so
        // a table value of 120 lands on bit 24.
        if ((coins2 & (1 << i)) != 0) return;
        coins2 |= 1 << i;

        handleKeyInput(keyCode, i);
    }

    public final void keyReleased(int keyCode) {
        int i = mapKeyCode(keyCode);
        coins2 &= ~(1 << i);
    }

    private static void runState(Graphics g) {
        switch (gameState) {
            case 101:
                nextState = 103;
                cursorX2 = 127;
                return;
            case 102:
                System.gc();
                // lastFrameNanos holds a currentTimeMillis deadline, so each logo stays 2.5
                // seconds. Logo 1 is cut short when flyMode is set.
                if (System.currentTimeMillis() > lastFrameNanos || coins == 1 && flyMode) {
                    coins++;
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = loadImage(new StringBuffer().append("/l").append(coins).toString());
                    lastFrameNanos = System.currentTimeMillis() + 2500L;
                    // A null image ends the logo sequence. If the loading steps are done, the game
                    // goes straight on. Otherwise "/head" is shown with a progress bar that starts
                    // from the current splashFrame.
                    if (backgroundImage == null) {
                        if (splashFrame > 33) {
                            nextState = musicOn ? 126 : 113;
                            backgroundImage = null;
                            System.gc();
                            return;
                        }
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = loadImage("/head");
                        System.gc();
                        bossHealth = splashFrame;
                        nextState = 104;
                        health = 0;
                        hasSave = true;
                    }
                }
                drawSplashSeq(g);
                return;
            case 103:
                g.drawImage(backgroundImage, 0, 0, 20);
                nextState = 102;
                lastFrameNanos = System.currentTimeMillis() + 2500L;
                backgroundImage = loadImage(new StringBuffer().append("/l").append(coins).toString());
                hasSave = false;
                health = 0;
                return;
            case 104:
                drawSplashSeq(g);
                g.setColor(0);
                g.fillRect(0, 144, 128, 128);
                g.setColor(5591634);
                // The bar grows from the frame where it appeared up to frame 33. Starting at 13,
                // frame 23 gives 128 * 10 / 20 = 64 pixels.
                g.fillRect(0, 144, 128 * (splashFrame - bossHealth) / (33 - bossHealth), 16);
                break;
            default:
                break;
        }
    }

    private static void drawSplashSeq(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(hasSave ? 0 : 16777215);
        g.fillRect(0, 0, 128, 160);
        if (coins == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 128 by 160 screen.
            g.drawImage(backgroundImage, 64, 80, 3);
        }
        else {
            g.drawImage(backgroundImage, 0, health, 20);
        }
        // Loading is spread over frames: runLoadTask gets steps 1 to 33, one per paint. Leaving
        // here needs both the last step and the end of the logos (hasSave).
        splashFrame++;
        if (splashFrame > 33) {
            if (hasSave) {
                nextState = musicOn ? 126 : 113;
                backgroundImage = null;
                System.gc();
            }
        } else {
            runLoadTask(splashFrame);
        }
    }

    private static void drawStats(Graphics g) {
        // The chosen action is only recorded here. drawFrame runs it on the next paint, so this
        // message screen is shown once before the action takes effect. keyPressed ignores input
        // while pendingAction is set.
        pendingAction = nextState;
        nextState = 0;

        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        if (pendingAction != 1003 && pendingAction != 1007) {
            drawLine(g, 0, 1, 64, 80, 5, colorTable);
            return;
        }
        if (pendingAction == 1007) {
            try {
                // Only the first byte of the save is read. If that fails, the current gameMode is
                // shown.
                DataInputStream din = readRecordStream("ss_save");
                gameMode = din.read();
                din.close();
            } catch (Exception e) {}
        }

        // There are five levels per stage, capped at stage 3. gameMode 7 shows stage 2, level 8.
        int stage = gameMode / 5 + 1;
        if (stage > 3) {
            stage = 3;
        }
        // The line is centred at 64, so its right edge is at 64 plus half its width; the numbers
        // start 5 pixels past that.
        int numberX2 = 64 + (lineWidth(0, 63) >> 1) + 5;
        int numberX1 = 64 + (lineWidth(0, 63) >> 1) + 5;
        drawLine( g, 0, 63,       64, 85 - 16,   1, colorTable);
        drawNumber(g, 0, stage,   numberX1, 85 - 16, 0);
        drawLine( g, 0, 64,       64, 85,        1, colorTable);
        drawNumber(g, 0, gameMode + 1, numberX2, 85,    0);
    }

    private static void drawFrame(Graphics g) {
        // A pending action is run before any state change. States up to 109 are the startup
        // screens handled by runState.
        if (pendingAction != 0) {
            processPendingAction();
            pendingAction = 0;
            return;
        }
        if (nextState != 0) {
            if (nextState >= 1000) {
                drawStats(g);
                return;
            }
            processStateChange();
        }
        if (gameState <= 109) {
            runState(g);
            return;
        }
        paintState(g);
        if (paused) {
            if (autoSave) {
                g.setColor(8716545);
                g.setClip(10, frameTicks - 1, 109, frameCounter * 11 + 4);
                g.fillRect(10, frameTicks - 1, 108, frameCounter * 11 + 3);
                setMenuPosition(53, 0);
                drawMenuItems(g, 0, 8716545, true);
                g.setColor(16712194);
                // drawRect covers width + 1 pixels, so the clip is one pixel wider than the
                // 108-pixel rectangle.
                g.setClip(10, frameTicks - 2, 109, frameCounter * 11 + 4);
                g.drawRect(10, frameTicks - 2, 108, frameCounter * 11 + 3);
                return;
            }
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 124, 128, 160);
            drawLine(g, 0, 36, 64, 126, 1, colorTable);
            drawLine(g, 0, 59, 8, 158, 8, colorTable);
        }
    }

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    /**
     * This is a handshake: run() copies threadCommand and resets it to 0, and this caller spins
     * until then. So a second call cannot overwrite the mode before the new thread has read it.
     */
    private static void startThread(int mode) {
        threadCommand = mode;

        new Thread(instance).start();

        boolean loop = true;
        while (loop) {
            if (threadCommand == 0) {
                loop = false;
            }
            else {
                Thread.yield();
            }
        }
    }

    public final void run() {
        // Clearing threadCommand releases the startThread caller spinning on it.
        int mode = threadCommand;
        threadCommand = 0;

        switch (mode) {
            case -2:
                pollAudio();
                break;
            case -1:
                boolean loop = true;
                while (loop) {
                    // Mode -1 repaints about every 10 ms and never leaves the loop; mode -2 hands
                    // the thread to pollAudio.
                    synchronized (this) {
                        repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
        }
    }

    private static DataInputStream openResource(String path) {
        return new DataInputStream((MainMidlet.app.getClass()).getResourceAsStream(path));
    }

    private static void waitFrame(int min) {
        long now;

        // This yields rather than sleeps until at least min milliseconds have passed since the
        // previous call.
        while ((now = System.currentTimeMillis()) - lastFrameTime < min) {
            Thread.yield();
        }
        lastFrameTime = now;
    }

    private static int randomInt(int n) {
        // The modulus is n + 1, so n itself can come out; n = 3 gives 0 to 3.
        return Math.abs(rng.nextInt()) % (n + 1);
    }

    static {
        boolean[] flags = new boolean[]{true, true, false, false, true, true, true, false, false, false, false, false, false};

        frameData = new byte[1][];
        frameData2 = new byte[1][];
        glyphAdvances = new byte[1][];
        mapData = new byte[1];
        glyphBaselines = new byte[1];
        animCodes = new byte[1];
        fontImages = new Image[1];
        frameIndices = new int[] {31, 1, 0};
        frameTicks = 0;
        frameCounter2 = 0;
        frameTick = 0;
        hudTimer = 0;
        coins = 0;
        health = 0;
        hasSave = false;
        flyMode = false;
        animBytes = new byte[]{9, 10, 12, 120, 2, 8, 5, 7, 6, 11};
        splashFrame = 0;
        bossHealth = -1;
        threadCommand = 0;
        rng = new Random();
        gameState = 101;
        musicStartRequested = true;
        cursorX2 = 0;
        cursorY = 0;
        score = 0;
        colorTable = new int[]{0, 0, 128, 160};
        bufferImage = null;
        bufferGraphics = null;
        // This is 16 pixels larger than the 128 by 160 screen in each direction.
        backdropImage = Image.createImage(144, 176);
        cameraX = 0;
        cameraY = 0;
        bonusIndex = 0;
        bufferGraphics2 = backdropImage.getGraphics();
        columnOffsets = new int[9];
        rowOffsets = new int[11];
        cameraX2 = 0;
        cameraY2 = 0;
        bobX = 0;
        bobY = 0;
        bandX = 0;
        bandY = 0;
        bandOffX = 0;
        bandOffY = 0;
        anchorX = new short[30];
        anchorY = new short[30];
        effectTimer = new short[30];
        effectSprite = new byte[30];
        effectFrame = new byte[30];
        effectType = new byte[30];
        keyState = new byte[]{0, 0, 0};
        weaponAmmo = new byte[]{0, 0, 0};
        playerIndex = 0;
        ammoCount = 0;
        ammo = 0;
        keyCount = 0;
        coinCount = 0;
        dashTimer = 0;
        altPendingTimer = 0;
        lastKey = 0;
        platformTimer = -1;
        barMax = 0;
        focusedIndex = 0;
        menuScroll = 0;
        menuRows = 0;
        selectedSlot = -1;
        slotCount = 0;
        gameMode = 0;
        attacking = false;
        hitCooldown = 30;
        flashTimer = 0;
        bumped = false;
        fadeOut = false;
        fadeLevel = 0;
        autoSave = false;
        comboReset = -1;
        comboBest = 0;
        keyMaskValues = new int[]{9860960, 161392, 275024, 5473104};
        keyMaskChecks = new int[]{268435455, 16777215, 16777215, 268435455};
        comboKeys = -1;
        canGrab = false;
        fireRequested = false;
        actionRequested = false;
        hintShown = false;
        animStep = 0;
        multiplier = 1;
        highScore = 0L;
        menuSelect = 0;
        menuCosts = new int[6];
        menuEnabled = new boolean[6];
        int[] order = {0, 3, 1, 4, 2, 5};

        logoImage = null;
        fontSize = 0;
        listScrollable = false;
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudScale = 1;
        hudAlpha = 0;
        hudOffset = 0;
        hudPhase = 0;
        hudSpeed = 0;
        hudTarget = 0;
        hudLimit = 0;
        iconIndex = 0;
        itemTotal = 7;
        joyY = 7;
        currentLevel = 0;
        joyDeadzone = 5;
        itemNames = new int[]{2, 3, 4, 6, 7, 8, 9};
        keyCodesB = new int[]{112, 121, 115, 118, 114, 127, 125};
        iconFrames = new int[]{29, 147, 70, 11};
        dialogX = 0;
        dialogY = 0;
        dialogWidth = 0;
        dialogText = 0;
        labelLeft = null;
        labelRight = "0";
        labelCenter = "0";
        labelTop = "0";
        labelBottom = "1";
        animFrame = 0;
        animSpeed = 0;
        animLoop = true;
        animDone = false;
        animStart = 0;
        animEnd = 3;
        animStep2 = 3;
        animFrames = new int[]{34, 26, 35};
        // This is 22 plus half the space left when three 29-pixel items share 128 pixels: 22 + (41
        // >> 1) = 42.
        baseY = 22 + (128 - animEnd * 29 >> 1);
        deepStarDriftX = new short[]{0, 0, 0, -1, -1, -1, 0, 0, 0, 1, 1, 1};
        dirY = new short[]{0, 0, 0, -1, -1, -1, -1, -2, -2, -2, -2, -2, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1};
        depthBuffer = new short[160];
        depthBufferB = new short[160];
        depthFlags = new byte[160];
        deepStarX = new short[320];
        deepStarY = new short[320];
        depthFlagsB = new byte[320];
        soundCursor = 0;
        musicOn = true;
        sfxOn = true;
        musicPlayers = new Player[12];
        activePlayer = -1;
    }
}

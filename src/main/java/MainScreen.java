/*
 * Runs the whole game on one full-screen canvas. A repaint thread asks for a paint about every 10
 * ms. drawScreen then dispatches on gameState: the boot and logo states up to 109, gameplay in
 * 112, and menu and info screens above that. nextState and pendingAction queue screen changes and
 * slow actions for later paints. Key events become action codes sent to the current screen; in
 * play they set request flags that updateFrame reads once per tick. Game objects live in parallel
 * static arrays indexed by entity number, with kind choosing each one's update, and the "/dw"
 * table supplies animations, health and prices.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends FullCanvas implements Runnable {
    /**
     * triggerSound queues a MIDI index only where this entry is 0, so indices 0 to 7 can play and
     * 8 to 12 never reach soundLoop. Index 8, which updateEnemy uses, can therefore only vibrate.
     */
    public static final int[] soundTypes = {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1};
    /**
     * Vibration length in ms for each sound index, passed to DeviceControl.startVibra at level 100
     * when vibraOn is set; zero entries skip it. Only indices 6 and 11 vibrate, and hurtSprite
     * uses both when the player is hit.
     */
    public static final short[] vibraDurations = {0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100};
    /**
     * Glyph tables per font, indexed by font and then glyph code; only one font slot exists.
     * glyphX and glyphY give each glyph's place in fontImages, and drawGlyph subtracts them so the
     * glyph lands at the pen position.
     */
    private static final byte[][] glyphX;
    private static final byte[][] glyphY;
    /**
     * Glyph widths in pixels. drawGlyph uses them as the clip width, and charWidth adds the
     * spacing to them.
     */
    private static final byte[][] glyphAdvances;
    /**
     * Row height of each font. drawGlyph clips to it, and drawText uses it for vertical alignment.
     */
    private static final byte[] fontHeights;
    /**
     * Advance used for every negative glyph code, such as the space -1 and the break codes, none
     * of which are drawn.
     */
    private static final byte[] spaceWidths;
    /**
     * Per-font amount taken off the default one-pixel gap after each glyph.
     */
    private static final byte[] fontTracking;
    public static final Image[] fontImages;
    private static final int[] alignShifts;
    /**
     * Offsets into textBytes. String n runs from lineStarts[n] up to lineStarts[n + 1], so the
     * array holds one more entry than there are strings.
     */
    public static short[] lineStarts;
    /**
     * Glyph codes of every string, read from "/f". Non-negative codes index the glyph tables. -1
     * marks a space where wrapText may break, and -2 and -5 force a break.
     */
    public static byte[] textBytes;
    /**
     * Start of each wrapped line of the text last passed to wrapText, plus one final entry. Line i
     * is drawn from lineBreaks[i] up to lineBreaks[i + 1] - 1.
     */
    private static short[] lineBreaks;
    public static int lineCount;
    private static int layoutTextId;
    /**
     * Rows that fit the text box. wrapText sets it and centerText lowers it to lineCount.
     */
    public static int visibleLines;
    public static int textBoxTop;
    public static int textBoxHeight;
    public static int textY;
    public static int textAlign;
    /**
     * Set by the constructor before any thread starts, because startThread passes it as the
     * Runnable.
     */
    public static MainScreen instance;
    /**
     * System time at which the current logo's display time runs out.
     */
    private static long logoDeadline;
    /**
     * Number appended to "/l" to name the splash image. runState steps it until no such image
     * loads.
     */
    public static int logoIndex;
    public static int logoY;
    /**
     * Set once the last logo has gone. drawSplashSeq then leaves the boot sequence as soon as all
     * 33 load steps are done.
     */
    public static boolean logosDone;
    public static boolean skipLogo;
    /**
     * While true, paintState skips updateFrame, drawScreen draws the pause panel, and keyPressed
     * drops most keys.
     */
    public static boolean paused;
    /**
     * Action code for each digit key, indexed by keyCode - KEY_NUM0. Codes 2, 5, 6 and 8 are the
     * MIDP LEFT, RIGHT, DOWN and FIRE values and 9 to 12 are GAME_A to GAME_D. handleKey treats
     * 10, 12 and 120 as jump, 11 as grab and 7 as weapon switch.
     */
    private static final byte[] digitKeyActions;
    /**
     * Count of boot paints. drawSplashSeq runs load step splashFrame for values 1 to 33.
     */
    public static int splashFrame;
    /**
     * splashFrame when the progress bar appeared, so the bar spans only the steps still to run. It
     * is -1 until then.
     */
    public static int barStartFrame;
    public static Image splashImage;
    /**
     * Hand-off value between startThread and run: the mode to run, reset to 0 once the new thread
     * has read it.
     */
    private static int threadCommand;
    /**
     * Time stamp of the last waitFrame exit. A value of 0 makes the next waitFrame return at once.
     */
    public static long lastFrameTime;
    private static final Random rng;
    /**
     * Number of values in tableCells, read from "/dw".
     */
    public static int tableCellCount;
    public static int tableRowCount;
    /**
     * All rows of the "/dw" table packed end to end. Row r starts at tableRowStarts[r], and the
     * gap to the next start serves as the row length, for example as a frame count in
     * setEntityState.
     */
    public static short[] tableCells;
    public static short[] tableRowStarts;
    /**
     * For each sprite id, the index in spriteImages of the sheet that holds it.
     */
    public static byte[] spriteSheets;
    /**
     * For each sprite id, its source rectangle in the sheet. Values are stored as bytes and read
     * back through 255 &, so values up to 255 work.
     */
    public static byte[] spriteSrcX;
    public static byte[] spriteSrcY;
    public static byte[] spriteSrcW;
    public static byte[] spriteSrcH;
    /**
     * For each sprite id, the MIDP transform passed to drawRegion.
     */
    private static short[] spriteTransforms;
    /**
     * For each frame, the index of its first part in partSprites, partOffsetX and partOffsetY.
     */
    public static short[] framePartStarts;
    public static byte[] partOffsetX;
    public static byte[] partOffsetY;
    public static short[] partSprites;
    /**
     * The 24 sheets named "m0" to "m23". initImages creates the array empty, and
     * ensureSpriteSheet, loadAllSpriteSheets and loadMenuImages fill it.
     */
    public static Image[] spriteImages;
    /**
     * Current screen. Values 101 to 104 are the boot sequence handled by runState, 112 is
     * gameplay, and higher values are menu and info screens.
     */
    public static int gameState;
    /**
     * Requested screen, or an action code of 1000 or more that drawWaitScreen moves into
     * pendingAction. A value of 0 means no request.
     */
    public static int nextState;
    /**
     * One bit for each mapped action code, set on press and cleared on release. For example RIGHT
     * (5) is bit 0x20 and FIRE (8) is bit 0x100.
     */
    public static int heldKeys;
    /**
     * Asks processStateChange to start music index 0 the next time the main menu opens with
     * musicOn set.
     */
    public static boolean musicStartRequested;
    /**
     * Whether the "ss_save" record store exists. When it does not and no game is running,
     * enterMainMenu hides the continue item.
     */
    public static boolean hasSaveSlot;
    /**
     * Action being carried out on this paint. drawWaitScreen sets it from nextState, and
     * drawScreen clears it after processPendingAction.
     */
    public static int pendingAction;
    /**
     * Graphics of the paint in progress, stored by paintState for the drawing helpers that take no
     * Graphics argument.
     */
    public static Graphics screenGraphics;
    /**
     * Counter moved by slideStep in paintState. Going above 127 returns to the main menu.
     */
    public static int slideX;
    public static int slideStep;
    /**
     * Step added to hitCooldown on each paint of a slide screen; paintState keeps hitCooldown
     * within 0 to 30.
     */
    public static int slideTimerStep;
    /**
     * Full-screen clip as x, y, width and height, passed to the text helpers.
     */
    public static final int[] screenClip;
    public static long frameStartTime;
    public static long backgroundDoneTime;
    public static long backObjectsDoneTime;
    public static long entitiesDoneTime;
    public static long frontObjectsDoneTime;
    public static long effectsDoneTime;
    public static long frameEndTime;
    /**
     * 128 by 16 image holding the status bars. drawHud draws it at the top of every game frame,
     * and it is redrawn only when one of its values changes.
     */
    public static Image stripImage;
    public static Graphics stripGraphics;
    /**
     * World coordinates of the screen's top-left pixel.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Pixel offsets inside backdropImage of the ring slots that hold the leftmost column and the
     * top row. drawBackground subtracts them.
     */
    public static int ringOffsetX;
    public static int ringOffsetY;
    /**
     * Map column and row of the tile under the screen's top-left corner.
     */
    public static int firstTileColumn;
    public static int firstTileRow;
    public static int ringLeftSlot;
    public static int ringTopSlot;
    /**
     * Largest viewX and viewY, set by loadLevel so the 128 by 160 view stays inside the map.
     */
    public static int maxViewX;
    public static int maxViewY;
    /**
     * Player's y on screen. updateCamera eases it and derives viewY from it.
     */
    public static int playerScreenY;
    /**
     * Player x at the previous camera update. updateCamera shifts the view by the player's move
     * since then.
     */
    public static int prevPlayerX;
    /**
     * Makes scrollTiles rebuild the whole ring on the next frame.
     */
    public static boolean fullRedraw;
    /**
     * 144 by 176 image, which is 9 by 11 tiles. In play it is the tile ring buffer; on menu
     * screens it holds the composed screen that drawMainFrame copies.
     */
    public static final Image backdropImage;
    /**
     * Pending weapon overlay for sprite ids 0 to 2 of the frame being drawn, or -1 for none.
     * drawEntities sets it for each entity and drawClippedFrame consumes it.
     */
    public static int weaponOverlay;
    public static int sprite75Overlay;
    public static int sprite73Overlay;
    /**
     * Tiles of the current world, loaded from "/t" plus the world id. tileSourceX and tileSourceY
     * locate each tile in it.
     */
    public static Image tileSheet;
    public static Graphics backdropGraphics;
    /**
     * Map column held by each of the 9 ring columns. rowOffsets holds the map row of each of the
     * 11 ring rows.
     */
    public static final int[] columnOffsets;
    public static final int[] rowOffsets;
    public static short[] tileSourceX;
    public static short[] tileSourceY;
    /**
     * View position before the shake is added. It is kept while quakeActive is set, so the view
     * shakes around a fixed point.
     */
    public static int steadyViewX;
    public static int steadyViewY;
    /**
     * Offset added to pickup effects and to kinds 91 to 99, taken from table rows 1 and 2 each
     * frame.
     */
    private static int bobX;
    private static int bobY;
    private static RecordStore recordStore;
    /**
     * Ticks since the level loaded. loadLevel resets it and updateFrame raises it before each
     * update.
     */
    public static int levelFrame;
    /**
     * Difficulty of the running game, 0 to 2, copied from difficultySetting by resetGame. It picks
     * the entity flag bit, shot cooldown columns and several timings.
     */
    public static int difficulty;
    /**
     * While set, updateFrame replaces the player's input, so scripted phases and platform rides
     * move the player without keys.
     */
    public static boolean cutsceneActive;
    public static int cutscenePhase;
    /**
     * While set, updateCamera shakes the view and hurtSprite ignores every hit.
     */
    public static boolean quakeActive;
    public static boolean soundOn;
    /**
     * Entity state is kept in parallel arrays. loadLevel sizes kind, posX, posY, velX, velY and
     * parentIndex to entityCount, and state, animTimer, stunTimer, facingLeft, hitPoints and
     * targetIndex to actorCount. Many kinds reuse these fields as counters or links, as each
     * update method shows.
     */
    public static short[] hitPoints;
    public static short[] posX;
    public static short[] posY;
    public static short[] stunTimer;
    public static short[] velX;
    public static short[] velY;
    /**
     * For walkers, the moving platform under them or -1, written by findFloorY. Other kinds use it
     * as a counter or a link.
     */
    public static short[] targetIndex;
    /**
     * Link to another entity. For the player it is the carrier in states 17 to 19 and a countdown
     * otherwise.
     */
    public static short[] parentIndex;
    /**
     * groupRange[k] is the first entity index whose kind is k or more, so kinds k to m - 1 occupy
     * groupRange[k] up to groupRange[m]. loadLevel builds it, and it depends on entities being
     * stored in kind order.
     */
    public static short[] groupRange;
    public static byte[] kind;
    public static byte[] state;
    public static byte[] animTimer;
    /**
     * Index ranges of scenery drawn behind the entities (kinds 50 to 99) and in front of them
     * (kinds 100 to 119).
     */
    public static int backBandFirst;
    public static int backBandLast;
    public static int frontBandFirst;
    public static int frontBandLast;
    public static boolean[] facingLeft;
    /**
     * 30 effect slots for shots, beams, explosions and drops; effectType 0 marks a free slot. The
     * sign of effectTimer decides in updateSlots which targets the effect can hit.
     */
    public static short[] effectX;
    public static short[] effectY;
    public static short[] effectTimer;
    public static byte[] effectVelX;
    public static byte[] effectVelY;
    public static byte[] effectType;
    /**
     * Map tile ids row by row, mapStride to a row, followed by spare bytes.
     */
    public static byte[] mapTiles;
    /**
     * Type of each tile id in the current world. Types 13 and up are solid, 17 and up and 29 count
     * as walls, 2 and up carry a floor for findFloorY, and 1 hurts the player.
     */
    public static byte[] tileTypes;
    public static int entityCount;
    /**
     * Highest index among kinds up to 23. updateSlots tests hits only against entities 0 to this
     * index.
     */
    public static int lastEntityIndex;
    public static int actorCount;
    /**
     * Level of each weapon slot, with -1 meaning locked. It is also the column in the cost and
     * cooldown tables.
     */
    public static byte[] weaponLevels;
    public static byte[] weaponAmmo;
    /**
     * Entity the player controls. It starts at 0 and is also restored from a save.
     */
    public static int playerIndex;
    public static int money;
    public static int dropCount;
    /**
     * Selected weapon slot, 0 to 2. The primary fire uses weapon type weaponSlot * 2 and the
     * alternate fire weaponSlot * 2 + 1.
     */
    public static int weaponSlot;
    /**
     * Effect slot returned by the last fireWeapon call, or -1.
     */
    public static int shotSlot;
    public static int shotCooldown;
    public static int altShotCooldown;
    /**
     * Entity the view was last snapped to. loadGame sets -1 so the first camera update snaps.
     */
    public static int viewEntity;
    public static int armourLevel;
    public static int platformTimer;
    /**
     * Allows weapon type 1, the beam, and shop item 0.
     */
    public static boolean beamUnlocked;
    /**
     * Destination of a pending soldier warp, or -1 when none. Only one warp can be pending, since
     * a soldier starts one only while warpX is negative.
     */
    public static int warpX;
    public static int warpY;
    public static int warpPlatform;
    /**
     * Boss bar fill and maximum; drawHud shows them on levels 7 and 15.
     */
    public static int bossBarValue;
    public static int bossBarMax;
    /**
     * Platform whose leaving the map completes the level, or -1 when an exit object of kind 120
     * does that instead.
     */
    public static int exitPlatform;
    public static int startPlatform;
    /**
     * Lives left, drawn as frame 203 + lifeCount on the status strip.
     */
    public static int lifeCount;
    /**
     * Grabber attached to the player, or -1.
     */
    public static int grabberIndex;
    /**
     * Pending jump: 0 for none, 1 for right, 2 for left, 3 for straight up. applyEntityInput sets
     * it and updateActionTimer reads it.
     */
    public static int jumpDirection;
    public static int heroStartState;
    /**
     * Armour that hurtSprite drains before health, capped at 100 per armourLevel.
     */
    public static int armourPoints;
    /**
     * Energy for shots, 0 to 200. The player regains armourLevel + 1 of it each tick.
     */
    public static int weaponEnergy;
    /**
     * Counts ticks of fast falling. Once it reaches 4, a fall of more than 11 per tick puts the
     * player in state 3.
     */
    public static int fallCounter;
    /**
     * World whose tile tables are loaded. It starts at -1 so the first loadWorldData call reads.
     */
    public static int worldId;
    /**
     * Highest levelNumber reached. It is saved with the options and unlocks level select.
     */
    public static int highestLevel;
    /**
     * Current level, 0 to 15. Per-level behaviour is chosen by testing 1 << levelNumber against
     * masks such as 0x3B32.
     */
    public static int levelNumber;
    public static int bossIndex;
    /**
     * Set while the boss warps to heal. It blocks the boss's other warps until its health is full
     * again.
     */
    public static boolean bossHealing;
    /**
     * Reused as the slide timer on menu screens, 0 to 30; it is set to 0 when gameplay starts.
     */
    public static int hitCooldown;
    public static int flashTimer;
    public static long frameStartMs;
    public static long spritesStartMs;
    public static long spritesEndMs;
    public static long entitiesEndMs;
    public static long heroEndMs;
    public static long slotsEndMs;
    /**
     * Map width in tiles, which is also the row stride of mapTiles.
     */
    public static int mapStride;
    /**
     * Map size in pixels. rightLimit is the largest x for an entity, and reaching bottomLimit
     * kills the player.
     */
    public static int pixelWidth;
    public static int bottomLimit;
    public static int mapRows;
    public static int rightLimit;
    /**
     * Set when a jump starts and cleared once no jump key is held. While set, a rising player
     * slows by 1 per tick instead of 4.
     */
    public static boolean jumpHeld;
    /**
     * Set by loseLife so that updateFrame stops processing the rest of the tick.
     */
    public static boolean lifeLost;
    /**
     * Player health carried between levels; loadLevel copies it into hitPoints[0].
     */
    public static int savedHealth;
    /**
     * Where setupHero places the player after a lost life.
     */
    public static int respawnX;
    public static int respawnY;
    /**
     * Ticks spent walking and ticks without walking input. idleFrames gates the running jump and
     * the look-down view.
     */
    public static int walkFrames;
    public static int idleFrames;
    public static boolean cheatFlag;
    public static boolean gameInProgress;
    /**
     * Platform the player last stood on and the tick it was recorded, used by the four-tick rule
     * in findFloorY.
     */
    private static int ridePlatform;
    private static int rideFrame;
    /**
     * heldKeys as captured at the start of the tick, or the scripted keys during a cutscene.
     */
    public static int frameKeys;
    /**
     * Cheat sequences. A combo matches when comboKeys masked by keyMaskChecks equals
     * keyMaskValues.
     */
    private static final int[] keyMaskValues;
    private static final int[] keyMaskChecks;
    /**
     * The last digit keys pressed in play, one per four bits, or -1 after the sequence was broken.
     */
    public static int comboKeys;
    /**
     * One-tick grab flag. It is set from grabRequested at the start of a tick and cleared at the
     * end, and each object that reacts to it clears it.
     */
    public static boolean canGrab;
    /**
     * Latched by key presses until the next tick, when grabRequested becomes canGrab and
     * jumpRequested becomes actionRequested.
     */
    public static boolean grabRequested;
    public static boolean actionRequested;
    public static boolean jumpRequested;
    public static int animStep;
    /**
     * Difficulty chosen in the options, 0 to 2, copied to difficulty when a game starts.
     */
    public static int difficultySetting;
    /**
     * Time of the last list step taken by readKeyDirection.
     */
    public static long lastRepeatMs;
    /**
     * Selected shop slot, 0 to 5.
     */
    public static int menuSelect;
    /**
     * Price and availability of each shop slot, set by refreshMenuCosts.
     */
    public static final int[] menuCosts;
    public static final boolean[] menuEnabled;
    private static Image winImage;
    /**
     * State of the scrolling text screens: the first line shown, whether a scroll bar is needed,
     * the number of scroll positions, and the title and alignment.
     */
    private static int listScroll;
    private static boolean listScrollable;
    private static int listPositions;
    private static int listTitle;
    private static int listAlign;
    /**
     * Level select state: number of choices, the selected one, and the y of the first.
     */
    private static int levelChoices;
    private static int levelChoice;
    private static int levelChoiceTop;
    /**
     * Label slide left on the main menu, counting down to 0 in steps of one per frame; its sign
     * gives the direction.
     */
    private static int menuSlide;
    /**
     * Arrow press animation counters, 0 when idle.
     */
    private static int leftArrowTimer;
    private static int rightArrowTimer;
    /**
     * Menu item skipped while browsing, or -1.
     */
    private static int hiddenItem;
    public static Image headImage;
    /**
     * Selected main menu item, an index into itemNames and menuItemStates.
     */
    public static int menuItem;
    private static int itemTotal;
    private static int arrowFrames;
    private static int continueItem;
    private static int webLinkItem;
    /**
     * String id of each main menu item's label.
     */
    public static final int[] itemNames;
    /**
     * Screen that each main menu item opens.
     */
    public static final int[] menuItemStates;
    /**
     * Clip rectangle for the menu labels, as x, y, width and height.
     */
    public static final int[] menuItemClip;
    /**
     * Title, soft key frames and text string of the info screen.
     */
    private static int dialogTitle;
    private static int dialogLeftKey;
    private static int dialogRightKey;
    private static int dialogText;
    /**
     * Link opened by the web menu item. While it is null, that item is skipped.
     */
    public static String webUrl;
    public static String smsBody;
    public static String smsNumber;
    public static String smsInfo;
    public static String smsMode;
    /**
     * Glyph codes of the composed message screen and the start of each of its lines.
     */
    public static byte[] smsGlyphs;
    public static short[] smsLineStarts;
    /**
     * Paged character map used by mapChar.
     */
    public static byte[] charTable;
    private static int smsLineCount;
    private static int smsPageLines;
    /**
     * Options screen state: whether the third row shows, whether anything changed, the selected
     * row, the row count, the number of difficulty values, the label strings and the y of the
     * first row.
     */
    private static boolean showVibraOption;
    private static boolean optionsChanged;
    private static int optionRow;
    private static int optionCount;
    private static int difficultyLevels;
    private static final int[] optionLabels;
    private static int optionsTop;
    /**
     * Sway patterns for the snow, indexed by particle number plus levelFrame.
     */
    private static final short[] farSnowSway;
    private static final short[] nearSnowSway;
    /**
     * Snow particle positions and depths. Depth, 0 to 64, sets each flake's speed and colour.
     */
    private static final short[] nearSnowX;
    private static final short[] nearSnowY;
    private static final byte[] nearSnowDepth;
    private static final short[] farSnowX;
    private static final short[] farSnowY;
    private static final byte[] farSnowDepth;
    /**
     * Sideways drift of the snow, -2 to 2.
     */
    private static int snowWind;
    public static boolean musicOn;
    public static boolean vibraOn;
    /**
     * One realized MIDI player for each sound index 0 to 11.
     */
    private static final Player[] musicPlayers;
    /**
     * Sound index waiting for soundLoop, or -1.
     */
    private static int pendingSound;
    public static int entryCount;
    /**
     * Surface height for each tile type and pixel column, 16 values per type, read from "/pas".
     */
    public static byte[] tileHeights;

    // offset for alignment: 1 centres, 2 takes the whole size
    private static int alignOffset(int alignMode, int extent) {
        // alignShifts holds the shifts 31, 1 and 0, so alignMode 0 gives no offset for any non-negative
        // size, alignMode 1 half of it and alignMode 2 all of it. A 40-pixel width gives 0, -20 and -40.
        return -(extent >>> alignShifts[alignMode]);
    }

    /**
     * Reads "/f" in a fixed order. First come the string offsets and glyph codes, which all fonts
     * share, then the font's image, glyph positions and widths, and three metric bytes. A read
     * error passes to the caller.
     */
    private static void loadFont(int font) throws Exception {
        DataInputStream din = openResource("/f");

        // line offsets and packed text
        lineStarts = readShortArray(din, din.readUnsignedShort());
        textBytes = readByteArray(din, din.readUnsignedShort());

        byte[] imageBytes = new byte[din.readUnsignedShort()];
        din.readFully(imageBytes);
        fontImages[font] = Image.createImage(imageBytes, 0, imageBytes.length);
        // Collects right after the image is built and before the glyph tables are allocated.
        System.gc();

        int glyphCount = din.readUnsignedByte();
        glyphX[font] = readByteArray(din, glyphCount);
        glyphY[font] = readByteArray(din, glyphCount);
        glyphAdvances[font] = readByteArray(din, glyphCount);

        fontHeights[font]        = din.readByte();
        spaceWidths[font] = din.readByte();
        fontTracking[font]      = din.readByte();
        din.close();
    }

    private static int charWidth(int font, int idx) {
        // Negative codes (space and control codes) take the shared width stored in spaceWidths.
        // Every glyph then gets one pixel of spacing, less the per-font amount in fontTracking.
        return (idx < 0 ? spaceWidths[font] : glyphAdvances[font][idx]) + 1 - fontTracking[font];
    }

    /**
     * The clip is first reset to the given rectangle and then cut to this glyph's cell, so only
     * one glyph of the shared sheet shows. Negative codes draw nothing but still advance the pen.
     */
    private static int drawGlyph(Graphics g, int font, int idx, int x, int y, int[] clip) {
        if (idx >= 0) {
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
            g.clipRect(x, y, glyphAdvances[font][idx], glyphHeight(font));
            // The image is shifted so that this glyph's source position
            // lands at x, y.
            g.drawImage(fontImages[font], x - glyphX[font][idx], y - glyphY[font][idx], Graphics.TOP | Graphics.LEFT);
        }
        return charWidth(font, idx);
    }

    /**
     * Pixel width of string row, as drawText would lay it out.
     */
    private static int lineWidth(int font, int row) {
        return textWidth(font, textBytes, lineStarts[row], lineStarts[row + 1]);
    }

    /**
     * Sums the advance of each code from data[from] to data[to - 1]; an empty range gives 0. With
     * advances 5 and 3 and no tracking, two glyphs measure (5 + 1) + (3 + 1) = 10.
     */
    private static int textWidth(int font, byte[] data, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(font, data[i]);
        }
        return w;
    }

    private static int glyphHeight(int font) {
        return fontHeights[font];
    }

    /**
     * Draws string row in full, from its start offset up to the next string's start.
     */
    private static void drawLine(Graphics g, int font, int row, int x, int y, int align, int[] clip) {
        drawText(g, font, textBytes, lineStarts[row], lineStarts[row + 1], x, y, align, clip);
    }

    /**
     * The low two bits of align choose left (0), centred (1) or right (2), and the bits above make
     * the same choice for y against the font height. Align 5 centres both ways: with height 11, y
     * 80 becomes 80 - 5 = 75.
     */
    private static void drawText(Graphics g, int font, byte[] data, int from, int to, int x, int y, int align, int[] clip) {
        if ((align & 3) != 0) {
            x += alignOffset(align & 3, textWidth(font, data, from, to));
        }
        if (align > 3) {
            y += alignOffset(align >>> 2, glyphHeight(font));
        }
        for (int i = from; i < to; i++) {
            x += drawGlyph(g, font, data[i], x, y, clip);
        }
    }

    /**
     * Draws n in decimal, using each digit value directly as a glyph code. The first loop only
     * counts the digits and the second fills them in from the right, so 407 gives three codes: 4,
     * 0 and 7.
     */
    private static void drawNumber(Graphics g, int font, int n, int x, int y, int align) {
        int k = n;
        byte[] digits = new byte[10];
        int cnt = 0;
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
        // screenClip holds the full 128 by 160 screen as x, y, width, height and serves here as
        // the clip rectangle.
        drawText(g, font, digits, 0, cnt, x, y, align, screenClip);
    }

    /**
     * Sets the box for wrapped text: its top, its free height and the alignment. textY starts at
     * the top, and centerText may move it down.
     */
    private static void setTextArea(int top, int align) {
        textBoxTop = (textY = top);
        // This is the free height from top down to 10 pixels above the bottom of the 160-pixel
        // screen. Top 53 leaves 97, which wrapText turns into (97 - 2) / 11 = 8 visible rows.
        textBoxHeight = 160 - textBoxTop - 10;
        textAlign = align;
    }

    // splits the text block into lines of at most 102 pixels, breaking at spaces
    private static void wrapText(int idx) {
        // Records which string is laid out; drawTextLine reads its glyphs through lineBreaks.
        layoutTextId = idx;
        // This is a fixed capacity: at most 99 lines fit before breaks overflows.
        int[] breaks = new int[100];
        lineCount = 0;

        int penX = 0;
        int spaceIndex = -1;
        int wordStartX = 0;
        // End offset of the string; i runs from its start up to here.
        int end = lineStarts[layoutTextId + 1];

        breaks[0] = lineStarts[layoutTextId];
        int i = breaks[0];
        for ( ; i < end; i += 1) {
            switch (textBytes[i]) {
                case -2:
                case -5:
                    // Breaks are stored as the index after the break character. drawTextLine stops
                    // one short of the next break, so the space or newline itself is never drawn.
                    breaks[++lineCount] = i + 1;
                    spaceIndex = -1;
                    wordStartX = (penX = 0);
                    break;
                case  -1: {
                    spaceIndex = i;

                    // wordStartX records the line width up to and including this space, which is the
                    // part left behind if the line breaks here.
                    wordStartX = (penX += charWidth(0, textBytes[i]));
                    break;
                }
                default:
                    penX += charWidth(0, textBytes[i]);
                    // Only a line that already holds a space is broken, so a single word wider
                    // than 102 pixels stays on one line. Subtracting wordStartX keeps only the width
                    // of the word carried to the new line.
                    if (penX > 102 && spaceIndex >= 0) {
                        breaks[++lineCount] = spaceIndex + 1;
                        spaceIndex = -1;
                        penX -= wordStartX;
                    }
                    break;
            }
        }

        // The last entry is end + 1, so the final line, which has no break character, still ends
        // at end after the minus one in drawTextLine.
        breaks[++lineCount] = i + 1;

        // Each row takes 11 pixels, and 2 pixels are kept as margin.
        visibleLines = (textBoxHeight - 2) / 11;
        lineBreaks = new short[lineCount + 1];

        int j = 0;
        while (j <= lineCount) {
            lineBreaks[j] = ((short) breaks[j]);
            j++;
        }
    }

    /**
     * Centres a short block vertically. A block taller than the box keeps its top and its visible
     * row count.
     */
    private static void centerText() {
        if (lineCount <= visibleLines) {
            // When every line fits, the block is centred in the free height and the visible count
            // shrinks to the line count. With top 53 (height 97) and 3 lines, textY is 53 +
            // (97 - 33) / 2 = 85.
            textY = textBoxTop + (textBoxHeight - lineCount * 11 >> 1);
            visibleLines = lineCount;
        }
    }

    /**
     * Draws wrapped line lineIndex at its row counted from scroll, optionally over a filled 108 by
     * 11 band.
     */
    private static void drawTextLine(Graphics g, int lineIndex, int scroll, int fillColor, boolean fill) {
        int y = textY + (lineIndex - scroll) * 11;

        // Only rows from scroll to scroll + visibleLines - 1 are drawn, and each is 11 pixels high.
        if (lineIndex - scroll < visibleLines) {
            if (lineIndex >= scroll) {
                if (fill) {
                    g.setColor(fillColor);
                    g.setClip(10, y, 108, 11);
                    g.fillRect(10, y, 108, 11);
                }
                // Centred text (textAlign 1) is anchored at the screen middle, x 64; otherwise
                // lines start at x 13.
                drawText(g, 0, textBytes, lineBreaks[lineIndex], lineBreaks[lineIndex + 1] -  1, (textAlign == 1 ? 64 : 13), y + 1, textAlign, screenClip);
            }
        }
    }

    /**
     * Passes every wrapped line to drawTextLine, which skips those outside the visible rows.
     */
    private static void drawTextLines(Graphics g, int scroll, int fillColor, boolean fill) {
        int i = 0;

        boolean loop = true;
        while (loop) {
            if (i >= lineCount) {
                loop = false;
            }
            else {
                drawTextLine(g, i, scroll, fillColor, fill);

                i++;
            }
        }
    }

    /**
     * Order matters. instance must be set before startThread, since the new threads run on it. The
     * repaint thread starts before the sound thread, and each startThread call waits until its
     * thread has taken its mode.
     */
    public MainScreen() {
        setFullScreenMode(true);
        instance = this;
        // Loads logo 0 for state 103 to draw on the first real paint.
        splashImage = loadImage(new StringBuffer().append("/l").append(logoIndex).toString());
        loadSounds();
        startThread(-1);
        startThread(-2);
    }

    /**
     * The platform calls this when the canvas is shown, and hideNotify calls it too. Both stop the
     * sounds and pause a game in progress.
     */
    public final void showNotify() {
        stopAllSounds();
        if (gameState == 112) {
            paused = true;
        }
    }

    public final void hideNotify() {
        showNotify();
    }

    /**
     * Turns a key code into the action code used for heldKeys bits. -6 becomes 22, which the
     * screens treat as menu or back, and # and * become 0. Digits go through digitKeyActions, and
     * other keys through getGameAction, with 0 when that throws.
     */
    private final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 22;
        }
        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
                return 0;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return digitKeyActions[keyCode - KEY_NUM0];
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // Key -10 is always dropped, and so is any key while a screen change or action is queued.
        if (pendingAction != 0 || nextState != 0 || keyCode == -10) {
            return;
        }
        // While paused, every key clears heldKeys so keys held across the pause are not left marked.
        // -6 resumes and is swallowed. -7 resumes and goes on to normal handling only in state
        // 112. Every other key is dropped.
        if (paused) {
            heldKeys = 0;
            if (keyCode == -6) {
                paused = false;
            }
            if (keyCode != -7 || gameState != 112) return;
            paused = false;
        }
        if (pendingAction != 0) return;
        int i = mapKeyCode(keyCode);
        // Each mapped key owns one bit of heldKeys, so a key already held is ignored until
        // keyReleased clears its bit. Java int shifts use only the low five bits of the count, so
        // a table value of 120 lands on bit 24.
        if ((heldKeys & (1 << i)) != 0) return;
        heldKeys |= 1 << i;

        // Passes on both the raw code and the action code, since soft keys are recognised by the
        // raw code.
        handleKeyInput(keyCode, i);
    }

    /**
     * Clears the bit of the released key. A key whose bit was never set changes nothing.
     */
    public final void keyReleased(int keyCode) {
        heldKeys &= ~(1 << mapKeyCode(keyCode));
    }

    /**
     * Boot sequence for states 101 to 104; gameplay and menus go through paintState instead.
     */
    private static void runState(Graphics g) {
        switch (gameState) {
            case 101:
                // The first paint draws nothing and only queues state 103, so processStateChange
                // runs before the first logo appears.
                nextState = 103;
                slideX = 127;
                return;
            case 102:
                System.gc();
                // logoDeadline holds a currentTimeMillis deadline, so each logo stays 2.5
                // seconds. Logo 1 is cut short when skipLogo is set.
                if (System.currentTimeMillis() > logoDeadline || logoIndex == 1 && skipLogo) {
                    logoIndex++;
                    // The old image is dropped and collected before the next one loads, so only
                    // one logo is held at a time.
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage(new StringBuffer().append("/l").append(logoIndex).toString());
                    logoDeadline = System.currentTimeMillis() + 2500L;
                    // A missing image means the logos are over. If all 33 load steps have run, the
                    // boot sequence ends here; otherwise "/head" is shown with a progress bar in
                    // state 104 until loading finishes.
                    if (splashImage == null) {
                        if (splashFrame >= 33) {
                            // With musicOn set, state 126 asks about sound first; otherwise the
                            // main menu opens.
                            nextState = musicOn ? 126 : 113;
                            splashImage = null;
                            System.gc();
                            return;
                        }
                        splashImage = null;
                        System.gc();
                        splashImage = loadImage("/head");
                        System.gc();
                        barStartFrame = splashFrame;
                        nextState = 104;
                        logoY = 0;
                        logosDone = true;
                    }
                }
                drawSplashSeq(g);
                return;
            case 103:
                // Draws logo 0, loaded by the constructor, then loads "/l" plus logoIndex again
                // for state 102.
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                nextState = 102;
                logoDeadline = System.currentTimeMillis() + 2500L;
                splashImage = loadImage(new StringBuffer().append("/l").append(logoIndex).toString());
                logosDone = false;
                logoY = 0;
                return;
            case 104:
                drawSplashSeq(g);
                g.setColor(0);
                // Clears the strip below the image before the bar is drawn.
                g.fillRect(0, 144, 128, 128);
                g.setColor(5591634);
                // The bar grows with the steps run since barStartFrame. With barStartFrame 13 and
                // splashFrame 23 its width is 128 * 10 / 20 = 64. barStartFrame is below 33 here,
                // so the divisor is positive.
                g.fillRect(0, 144, 128 * (splashFrame - barStartFrame) / (33 - barStartFrame), 16);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current splash image and runs one load step per call.
     */
    private static void drawSplashSeq(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // White behind the logos, and black behind "/head" once logosDone is set.
        g.setColor(logosDone ? 0 : 16777215);
        g.fillRect(0, 0, 128, 160);
        if (logoIndex == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            // The image is centred on the 128 by 160 screen.
            g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
            g.drawImage(splashImage, 0, logoY, Graphics.TOP | Graphics.LEFT);
        }
        // Loading is spread over frames: runLoadTask gets steps 1 to 33, one per paint. Leaving
        // here needs both the last step and the end of the logos (logosDone).
        splashFrame++;
        if (splashFrame > 33) {
            if (logosDone) {
                nextState = musicOn ? 126 : 113;
                splashImage = null;
                System.gc();
            }
        } else {
            runLoadTask(splashFrame);
        }
    }

    private static void drawWaitScreen(Graphics g) {
        // The chosen action is only recorded here. drawScreen runs it on the next paint, so this
        // message screen is shown once before the action takes effect. keyPressed ignores input
        // while pendingAction is set.
        pendingAction = nextState;
        nextState = 0;

        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        if (pendingAction != 1003 && pendingAction != 1007) {
            drawLine(g, 0, 1, 64, 80, 5, screenClip);
            return;
        }
        if (pendingAction == 1007) {
            try {
                // Only the first byte of the save is read. If that fails, the current levelNumber is
                // shown.
                DataInputStream din = readRecordStream("ss_save");
                levelNumber = din.read();
                din.close();
            } catch (Exception e) {}
        }

        // There are five levels per stage, capped at stage 3. levelNumber 7 shows stage 2, level 8.
        int stage = levelNumber / 5 + 1;
        if (stage > 3) {
            stage = 3;
        }
        // Each number sits 5 pixels right of its centred label's right edge. A label 40 pixels
        // wide puts its number at 64 + 20 + 5 = 89.
        int numberX2 = 64 + (lineWidth(0, 64) >> 1) + 5;
        int numberX1 = 64 + (lineWidth(0, 63) >> 1) + 5;
        drawLine( g, 0, 63,       64, 85 - 16,   1, screenClip);
        drawNumber(g, 0, stage,   numberX1, 85 - 16, 0);
        drawLine( g, 0, 64,       64, 85,        1, screenClip);
        drawNumber(g, 0, levelNumber + 1, numberX2, 85,    0);
    }

    /**
     * Runs one paint. A queued action runs first and ends the paint. A queued code of 1000 or more
     * shows the wait screen. Any other queued screen is entered before drawing.
     */
    private static void drawScreen(Graphics g) {
        if (pendingAction != 0) {
            processPendingAction();
            pendingAction = 0;
            return;
        }
        if (nextState != 0) {
            if (nextState >= 1000) {
                drawWaitScreen(g);
                return;
            }
            processStateChange();
        }
        // Boot states are drawn by runState and get no pause overlay.
        if (gameState <= 109) {
            runState(g);
            return;
        }
        paintState(g);
        if (paused) {
            // During a game the pause overlay is the level's wrapped text in a framed box.
            // Otherwise a black panel with strings 36 and 59 covers the bottom of the screen.
            if (gameInProgress) {
                g.setColor(8716545);
                g.setClip(10, textBoxTop - 1, 109, lineCount * 11 + 4);
                g.fillRect(10, textBoxTop - 1, 108, lineCount * 11 + 3);
                // Resets the box to top 53, as used when the level text was wrapped, before the
                // lines are drawn.
                setTextArea(53, 0);
                drawTextLines(g, 0, 8716545, true);
                g.setColor(16712194);
                g.setClip(10, textBoxTop - 2, 109, lineCount * 11 + 4);
                g.drawRect(10, textBoxTop - 2, 108, lineCount * 11 + 3);
                return;
            }
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 124, 128, 160);
            drawLine(g, 0, 36, 64, 126, 1, screenClip);
            drawLine(g, 0, 59, 8, 158, 8, screenClip);
        }
    }

    public final void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Starts a thread on instance with the given mode and spins until run has copied it, so two
     * calls in a row cannot mix up their modes.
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

    /**
     * The mode is read and cleared first, which releases the waiting startThread.
     */
    public final void run() {
        int mode = threadCommand;
        threadCommand = 0;

        switch (mode) {
            case -2:
                soundLoop();
                break;
            case -1:
                boolean loop = true;
                while (loop) {
                    // Mode -1 repaints about every 10 ms and never leaves the loop; mode -2 hands
                    // the thread to soundLoop.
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

    /**
     * getResourceAsStream returns null for a missing resource. The wrapper is still built and the
     * first read throws, which loadImage turns into a null image; runState relies on that null to
     * find the last logo.
     */
    private static DataInputStream openResource(String path) {
        return new DataInputStream((MainMidlet.app.getClass()).getResourceAsStream(path));
    }

    /**
     * Yields until at least min ms have passed since the last call, then records the time. With
     * the last stamp at 1000 and min 60, it returns at 1060 or later.
     */
    private static void waitFrame(int min) {
        long now;

        while ((now = System.currentTimeMillis()) - lastFrameTime < min) {
            Thread.yield();
        }
        lastFrameTime = now;
    }

    /**
     * Returns 0 to n inclusive. So randomInt(2) - 1 gives -1, 0 or 1, and randomInt(100) > 99
     * holds only for 100.
     */
    private static int randomInt(int n) {
        return Math.abs(rng.nextInt()) % (n + 1);
    }



    /**
     * Reads count bytes; casting the unsigned read back to byte keeps the same bits.
     */
    private static byte[] readByteArray(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];
        int i = 0;
        while (i < count) {
            bytes[i] = (byte) stream.readUnsignedByte();
            i++;
        }
        return bytes;
    }

    /**
     * Reads count big-endian shorts.
     */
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

    /**
     * Reads one unsigned byte per value and shifts it left. With shift 3 a stored 25 becomes 200,
     * which is how maps narrower than 128 tiles store x in 8-pixel steps.
     */
    private static short[] readShiftedShortArray(DataInputStream stream, int count, int shift) throws Exception {
        short[] shorts = new short[count];
        int i = 0;
        while (i < count) {
            shorts[i] = (short) (stream.readUnsignedByte() << shift);
            i++;
        }
        return shorts;
    }

    /**
     * Writes every element. loadGame reads the arrays back with readShortArray in the same order.
     */
    private static void writeShortArray(DataOutputStream stream, short[] shorts) throws Exception {
        int i = 0;
        int length = shorts.length;
        while (i < length) {
            stream.writeShort(shorts[i]);
            i++;
        }
    }

    private static void writeBooleanArray(DataOutputStream stream, boolean[] flags) throws Exception {
        int i = 0;
        int length = flags.length;
        while (i < length) {
            stream.writeBoolean(flags[i]);
            i++;
        }
    }

    private static int getTableValue(int tableRow, int offset) {
        // There is no bounds check: offset must stay inside the row that starts at
        // tableRowStarts[tableRow].
        return tableCells[tableRowStarts[tableRow] + offset];
    }

    /**
     * Reads "/ch": the sprite count, five byte tables and one short table per sprite, the frame
     * part starts, then the part count and the part tables. A read error stops the load and leaves
     * the later tables as they were.
     */
    private static void loadSpriteTables() {
        try {
            DataInputStream stream = openResource("/ch");
            short count = stream.readShort();
            spriteSheets = readByteArray(stream, count);
            spriteSrcX = readByteArray(stream, count);
            spriteSrcY = readByteArray(stream, count);
            spriteSrcW = readByteArray(stream, count);
            spriteSrcH = readByteArray(stream, count);
            spriteTransforms = readShortArray(stream, count);
            framePartStarts = readShortArray(stream, stream.readShort());
            short partCount = stream.readShort();
            partSprites = readShortArray(stream, partCount);
            partOffsetX = readByteArray(stream, partCount);
            partOffsetY = readByteArray(stream, partCount);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a frame's parts to screenGraphics, clipped to the whole screen, with no overlay
     * handling.
     */
    private static void drawObjectSprites(int frame, int x, int y) {
        // The parts of a frame run from framePartStarts[frame] up to framePartStarts[frame + 1] excluded, so
        // this table needs one more entry than there are frames. Entries 12 and 15 give parts 12,
        // 13 and 14.
        int idx = framePartStarts[frame + 1];
        int i = framePartStarts[frame];
        while (i < idx) {
            int spriteId = partSprites[i];
            int ox = x + partOffsetX[i];
            int oy = y + partOffsetY[i];
            int w = 255 & spriteSrcW[spriteId];
            int h = 255 & spriteSrcH[spriteId];
            if (setClipRegion(screenGraphics, ox, oy, w, h, 0, 128, 0, 160)) {
                // The part is drawn at its unclipped position; the clip set above hides whatever
                // lies off screen.
                screenGraphics.drawRegion(spriteImages[spriteSheets[spriteId]], 255 & spriteSrcX[spriteId], 255 & spriteSrcY[spriteId], w, h, spriteTransforms[spriteId], x + partOffsetX[i], y + partOffsetY[i], Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
    }

    /**
     * Draws a frame's parts clipped to the given bounds. Placeholder ids 0 to 2, and some other
     * ids, are replaced by whole nested frames, so a frame can be built from other frames.
     */
    private static void drawClippedFrame(Graphics g, int frame, int x, int y, int minX, int maxX, int minY, int maxY) {
        int idx = framePartStarts[frame + 1];
        int i = framePartStarts[frame];
        while (i < idx) {
            int spriteId = partSprites[i];
            int ox = x + partOffsetX[i];
            int oy = y + partOffsetY[i];
            if (spriteId > 2 || weaponOverlay < 0) {
                // takeSpecialFrame consumes any pending overlay for this id. A positive result is
                // drawn as a nested frame at the part position instead of the sprite.
                int special = takeSpecialFrame(spriteId);
                if (special > 0) {
                    drawClippedFrame(g, special, ox, oy, minX, maxX, minY, maxY);
                } else {
                    int w = 255 & spriteSrcW[spriteId];
                    int h = 255 & spriteSrcH[spriteId];
                    if (setClipRegion(g, ox, oy, w, h, minX, maxX, minY, maxY)) {
                        g.drawRegion(spriteImages[spriteSheets[spriteId]], 255 & spriteSrcX[spriteId], 255 & spriteSrcY[spriteId], w, h, spriteTransforms[spriteId], x + partOffsetX[i], y + partOffsetY[i], Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // The first slots of a frame are replaced once by the pending overlay frame
                int special = weaponOverlay;
                // Only slot ids 0 to 2 take the overlay. Clearing weaponOverlay before the nested draw
                // makes low slots inside the overlay frame draw their own sprites.
                weaponOverlay = -1;
                // Frame 31 draws its overlay mirrored, anchored at the placeholder's right edge.
                if (frame == 31) {
                    drawObjectGroupMirrored(g, getTableValue(24, special), ox + spriteSrcW[spriteId], oy, minX, maxX, minY, maxY, true);
                } else {
                    drawClippedFrame(g, getTableValue(24, special), ox, oy, minX, maxX, minY, maxY);
                }
            }
            i++;
        }
    }

    /**
     * Draws a frame, mirrored about x when flip is set. Mirroring negates each part's x offset and
     * then draws the part from its left edge, so a part at offset 4 and width 10 anchored at x 50
     * spans 36 to 46.
     */
    private static void drawObjectGroupMirrored(Graphics g, int frame, int x, int y, int minX, int maxX, int minY, int maxY, boolean flip) {
        if (!flip) {
            drawClippedFrame(g, frame, x, y, minX, maxX, minY, maxY);
        } else {
            int idx = framePartStarts[frame + 1];
            int i = framePartStarts[frame];
            while (i < idx) {
                int spriteId = partSprites[i];
                int oy = y + partOffsetY[i];
                int ox = x - partOffsetX[i];
                if (spriteId > 2 || weaponOverlay < 0) {
                    int special = takeSpecialFrame(spriteId);
                    if (special > 0) {
                        drawObjectGroupMirrored(g, special, ox, oy, minX, maxX, minY, maxY, flip);
                    } else {
                        int w = 255 & spriteSrcW[spriteId];
                        if (setClipRegion(g, ox - w, oy, w, 255 & spriteSrcH[spriteId], minX, maxX, minY, maxY)) {
                            // XOR with TRANS_MIRROR toggles the mirror part of the MIDP transform code, so
                            // TRANS_NONE becomes TRANS_MIRROR and the reverse.
                            g.drawRegion(spriteImages[spriteSheets[spriteId]], 255 & spriteSrcX[spriteId], 255 & spriteSrcY[spriteId], w, 255 & spriteSrcH[spriteId], spriteTransforms[spriteId] ^ Sprite.TRANS_MIRROR, x - partOffsetX[i] - w, y + partOffsetY[i], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    int special = weaponOverlay;
                    weaponOverlay = -1;
                    drawObjectGroupMirrored(g, getTableValue(24, special), ox, oy, minX, maxX, minY, maxY, flip);
                }
                i++;
            }
        }
    }

    /**
     * Draws a frame to any Graphics, clipped to the 128 by 160 screen area, without overlays. The
     * HUD and menu screens use it on stripImage and backdropImage.
     */
    private static void drawFrame(Graphics g, int frame, int x, int y) {
        int idx = framePartStarts[frame + 1];
        int i = framePartStarts[frame];
        while (i < idx) {
            int spriteId = partSprites[i];
            int ox = x + partOffsetX[i];
            int oy = y + partOffsetY[i];
            int w = 255 & spriteSrcW[spriteId];
            int h = 255 & spriteSrcH[spriteId];
            if (setClipRegion(g, ox, oy, w, h, 0, 128, 0, 160)) {
                g.drawRegion(spriteImages[spriteSheets[spriteId]], 255 & spriteSrcX[spriteId], 255 & spriteSrcY[spriteId], w, h, spriteTransforms[spriteId], x + partOffsetX[i], y + partOffsetY[i], Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
    }

    // Returns a replacement frame for some sprite slots and consumes the pending value, or -1
    private static int takeSpecialFrame(int partSpriteId) {
        // Ids without a pending overlay give -1, and the sprite is drawn as usual.
        int result = -1;
        switch (partSpriteId) {
            case 73:
                if (sprite73Overlay >= 0) {
                    // Slot 73 has its own pending value; a value of 0 gives frame 103.
                    result = sprite73Overlay + 103;
                }
                sprite73Overlay = -1;
                return result;
            case 75:
                if (sprite75Overlay >= 0) {
                    result = sprite75Overlay + 99;
                }
                // Slots 75, 104 and 129 share sprite75Overlay, so only the first of them drawn after it is
                // set is replaced. For example, sprite75Overlay 2 at slot 104 gives frame 165.
                sprite75Overlay = -1;
                return result;
            case 104:
                if (sprite75Overlay >= 0) {
                    result = sprite75Overlay + 163;
                }
                sprite75Overlay = -1;
                return result;
            case 129:
                if (sprite75Overlay >= 0) {
                    result = sprite75Overlay + 167;
                }
                sprite75Overlay = -1;
                return result;
            default:
                return -1;
        }
    }

    // Clips the sprite rectangle to the given bounds; false when nothing of it is on screen
    private static boolean setClipRegion(Graphics g, int x, int y, int w, int h, int minX, int maxX, int minY, int maxY) {
        // Callers pass 0, 128, 0, 160 for the whole 128x160 screen. A sprite at y -5 with height 20
        // and top bound 0 becomes y 0, height 15.
        if (minY > y) {
            h -= minY - y;
            y += minY - y;
        }
        if (minX > x) {
            w -= minX - x;
            x += minX - x;
        }
        // Besides the given bounds, a part is rejected if it starts past the 128 by 160 screen or
        // ends above its top.
        if (x > 128 || y > 160 || x + w < 0 || y + h < 0 || y + h < minY || y > maxY) {
            return false;
        }
        // A part running past maxX or maxY is cut there: x 120, width 20 and maxX 128 give a clip
        // width of 8.
        g.setClip(x, y, x + w > maxX ? maxX - x : w, y + h > maxY ? maxY - y : h);
        return true;
    }

    /**
     * Runs one load step per boot paint, numbered by splashFrame. Order matters: the sprite tables
     * and the "/dw" table load before the font, and initImages at step 3 creates the array that
     * the later steps fill. Errors are swallowed, so a failed step just leaves its data unset.
     */
    private static void runLoadTask(int task) {
        try {
            switch (task) {
                case 1:
                    loadSpriteTables();
                    Thread.sleep(100L);
                    return;
                case 3:
                    initImages();
                    loadTable();
                    Thread.sleep(100L);
                    return;
                case 4:
                    loadTables();
                    Thread.sleep(100L);
                    return;
                case 5:
                    loadFont(0);
                    Thread.sleep(100L);
                    return;
                case 6:
                    hasSaveSlot = recordExists("ss_save");
                    Thread.sleep(100L);
                    return;
                case 7:
                    try {
                        // Fields are read in the order written: music flag, sound flag,
                        // difficultySetting, highestLevel. If the record is missing or short, the fields
                        // read before the failure keep their new values and the rest keep their
                        // old ones.
                        DataInputStream stream = readRecordStream("ss_opt");
                        musicOn = stream.readBoolean();
                        vibraOn = stream.readBoolean();
                        difficultySetting = stream.readByte();
                        highestLevel = stream.readByte();
                    } catch (Exception ignored) {
                    }
                    Thread.sleep(100L);
                    return;
                case 8:
                    ensureStatusStrip();
                    Thread.sleep(100L);
                    return;
                default:
                    // Steps 9 to 32 load sheets 0 to 23. Step 33 gives 24, which ensureSpriteSheet
                    // skips.
                    ensureSpriteSheet(task - 9);
                    Thread.sleep(50L);
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    private static void processStateChange() {
        // gameState holds the current screen and nextState a request, with 0 meaning none. Leaving
        // screen 112 reloads the menu images before the new screen is set up.
        if (nextState != gameState) {
            switch (gameState) {
                case 112:
                    loadMenuImages();
                    break;
                default:
                    break;
            }
            switch (nextState) {
                case 112:
                    // Entering gameplay resets hitCooldown, which served as the slide timer on the
                    // menus.
                    hitCooldown = 0;
                    flashTimer = 20;
                    System.gc();
                    stopAllSounds();
                    // Redraws the status strip with the current values before the first frame.
                    renderStatusStrip(false);
                    if (tileSheet == null) {
                        // The main menu drops tileSheet, so returning to play reloads the current
                        // world's tiles.
                        tileSheet = loadImage(new StringBuffer().append("/t").append(worldId).toString());
                    }
                    setTextArea(53, 0);
                    // Lays out the level's text for the pause box that drawScreen shows.
                    wrapText(43 + levelNumber);
                    hasSaveSlot = false;
                    fullRedraw = true;
                    gameInProgress = true;
                    // A new game screen starts with no cheat digits entered.
                    comboKeys = -1;
                    playerScreenY = 122;
                    // A high idle count makes the first move a normal jump, since applyEntityInput
                    // needs idleFrames of 5 or less for a running jump.
                    idleFrames = 999;
                    musicStartRequested = true;
                    break;
                case 113:
                    if (slideStep == 0 && slideX == 0) {
                        slideStep = 20;
                        slideTimerStep = 4;
                    }
                    // Frees the splash and tile images before the menu images load.
                    splashImage = null;
                    tileSheet = null;
                    System.gc();
                    loadMenuImages();
                    enterMainMenu();
                    if (musicStartRequested && musicOn) {
                        musicStartRequested = false;
                        // Music starts once per request. Entering gameplay or turning music on
                        // sets the request again.
                        triggerSound(0);
                    }
                    break;
                case 114:
                    // Slide screens start with slideStep -20, and paintState clamps slideX at 0.
                    // When a back key sets slideStep to 20, slideX passes 127 after 7 paints and
                    // the menu returns.
                    slideStep = -20;
                    slideTimerStep = -4;
                    enterListScreen(20, 7, 1);
                    break;
                case 115:
                    slideStep = -20;
                    slideTimerStep = -4;
                    openOptions();
                    break;
                case 118:
                    slideStep = -20;
                    slideTimerStep = -4;
                    enterListScreen(37, 6, 0);
                    break;
                case 120:
                    // The shop works out its prices and draws itself on entry.
                    refreshMenuCosts();
                    break;
                case 121:
                    slideStep = -20;
                    slideTimerStep = -4;
                    initLevelSelect();
                    break;
                case 122:
                    gameInProgress = false;
                    // Winning deletes the save, so continue is no longer offered.
                    deleteRecord("ss_save");
                    showWinScreen();
                    break;
                case 123:
                    resetScroll();
                    gameInProgress = false;
                    deleteRecord("ss_save");
                    // Game over deletes the save and shows an info screen with only the back key
                    // frame.
                    initInfoScreen(67, 61, 0, 425);
                    break;
                case 125:
                    slideStep = -20;
                    slideTimerStep = -4;
                    initInfoScreen(9, 23, 433, 432);
                    break;
                case 126:
                    resetScroll();
                    loadMenuImages();
                    initInfoScreen(26, 22, 433, 432);
                    break;
                case 127:
                    openWebLink();
                    // gameState is set from nextState after this switch, so opening the URL moves
                    // straight to screen 113 in the same call.
                    nextState = 113;
                    break;
                case 137:
                    slideStep = -20;
                    slideTimerStep = -4;
                    showSmsScreen();
                    break;
                default:
                    break;
            }
            // Keys held across the change are forgotten, and the next waitFrame does not stall.
            heldKeys = 0;
            gameState = nextState;
            lastFrameTime = 0L;
        }
        nextState = 0;
        heldKeys = 0;
    }

    /**
     * Stops any slide and zeroes the slide timer.
     */
    private static void resetScroll() {
        slideStep = 0;
        slideX = 0;
        slideTimerStep = 0;
        hitCooldown = 0;
    }

    /**
     * Runs the action that drawWaitScreen showed on the previous paint. Actions that load a level
     * end by queuing gameplay. Action 1009 queues 1008 instead, so a second wait screen shows
     * before the save and sprite load.
     */
    private static void processPendingAction() {
        switch (pendingAction) {
            case 1001:
                // The game is saved on exit only while gameInProgress is set; screens 122 and 123 and
                // action 1006 clear it.
                if (gameInProgress) {
                    saveGame();
                }
                // MainMidlet.exitApp is called after the save attempt.
                MainMidlet.exitApp();
                break;
            case 1003:
                // Starts a new game or the next level: the level loads and gameplay is queued.
                loadLevel();
                System.gc();
                nextState = 112;
                break;
            case 1005:
                saveOptions();
                // Saves the options and slides back to the menu.
                slideStep = 20;
                slideTimerStep = 4;
                break;
            case 1006:
                deleteRecord("ss_save");
                gameInProgress = false;
                slideStep = 20;
                slideTimerStep = 4;
                break;
            case 1007:
                loadGame();
                nextState = 112;
                break;
            case 1008:
                saveGame();
                loadAllSpriteSheets();
                lifeLost = false;
                nextState = 112;
                break;
            case 1009:
                loadLevel();
                System.gc();
                nextState = 1008;
                break;
            default:
                break;
        }
        // Waits until at least 100 ms after the last frame stamp before the next paint.
        waitFrame(100);
        heldKeys = 0;
    }

    /**
     * Routes a key to the current screen. Gameplay gets the raw action code; other screens get the
     * soft keys turned into FIRE and 22.
     */
    private static void handleKeyInput(int key, int code) {
        if (gameState == 112) {
            handleKey(key, code);
            return;
        }
        // Soft keys map to the select and back actions
        if (key == -6) {
            code = FIRE;
        }
        if (key == -7) {
            code = 22;
        }
        // Code 12 is handled the same as UP on every screen below.
        if (code == 12) {
            code = UP;
        }
        switch (gameState) {
            // Only logo 1 can be skipped; keys during the other logos do nothing.
            case 102:
                if (logoIndex == 1) {
                    skipLogo = true;
                    return;
                }
                break;
            case 113:
                menuKeyPressed(code);
                return;
            case 114:
            case 118:
                handleListKey(code);
                return;
            case 115:
                optionsKeyPressed(code);
                return;
            case 120:
                handleShopKey(code);
                return;
            case 121:
                handleLevelSelectKey(code);
                return;
            case 122:
                setNextScreenFromKey(code);
                return;
            case 123:
                infoKeyPressed(code);
                return;
            case 125:
                confirmKeyPressed(code);
                return;
            case 126:
                soundPromptKeyPressed(code);
                return;
            case 137:
                smsKeyPressed(code);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of gameplay or of a menu screen, then moves the slide counter on slide
     * screens.
     */
    private static void paintState(Graphics g) {
        // A positive slideStep asks for the main menu on this paint. It is cleared straight away so
        // the request fires only once.
        if (slideStep > 0) {
            nextState = 113;
        }
        slideStep = 0;
        screenGraphics = g;
        switch (gameState) {
            // Gameplay updates the world unless paused, and draws the frame unless action 1008 was
            // queued this tick.
            case 112:
                if (!paused) {
                    updateFrame();
                }
                if (nextState != 1008) {
                    renderFrame();
                }
                break;
            case 113:
                // The main menu runs at most one frame per 30 ms.
                waitFrame(30);
                animStep++;
                drawMainFrame();
                drawMainMenu();
                break;
            case 114:
            case 118:
                // List screens scroll by the held direction at most every 200 ms, then draw the
                // backdrop and the scroll thumb.
                scrollList(readKeyDirection());
                drawMainFrame();
                drawListThumb();
                break;
            case 115:
                drawMainFrame();
                break;
            case 120:
                drawMainFrame();
                break;
            case 121:
                drawMainFrame();
                break;
            case 122:
                drawMainFrame();
                break;
            case 123:
                drawMainFrame();
                break;
            case 125:
                drawMainFrame();
                break;
            case 126:
                drawMainFrame();
                break;
            case 137:
                drawMainFrame();
                break;
            default:
                break;
        }
        // Slide the screen in or out; leaving the right edge returns to the menu
        switch (gameState) {
            case 114:
            case 115:
            case 118:
            case 121:
            case 122:
            case 123:
            case 125:
            case 126:
            case 137:
                slideX += slideStep;
                // hitCooldown stays between 0 and 30, and slideTimerStep is zeroed at either end. A step
                // of -4 takes it from 30 to 0 in 8 paints.
                hitCooldown += slideTimerStep;
                if (hitCooldown <= 0) {
                    hitCooldown = 0;
                    slideTimerStep = 0;
                }
                if (hitCooldown >= 30) {
                    hitCooldown = 30;
                    slideTimerStep = 0;
                }
                if (slideX < 0) {
                    slideX = 0;
                    slideStep = 0;
                }
                if (slideX > 127) {
                    slideX = 127;
                    slideStep = 0;
                    nextState = 113;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one entity's tick update by kind. Kinds without a case, such as kind 1 and kinds 15, 20
     * and 21, do nothing here.
     */
    private static void updateObject(int index) {
        switch (kind[index]) {
            case 2:
                updateCorpse(index);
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
                updateSoldier(index);
                return;
            case 13:
                updateGrabber(index);
                return;
            case 14:
                updateMount(index);
                return;
            case 16:
                updateDiver(index);
                return;
            case 17:
                updateTrigger(index);
                return;
            case 18:
            case 19:
                updateBreakable(index);
                return;
            case 22:
                updateTurret(index);
                break;
            case 23:
                updateBigWalker(index);
                return;
            case 24:
                updateEnemy(index);
                return;
            case 32:
                updateSpawner(index);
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
                updateFallingTrap(index);
                return;
            default:
                break;
        }
    }

    // True when the player is close and no solid tile lies between on the object's row
    private static boolean canReachObject(int objectIndex) {
        if (state[playerIndex] < 17 && !cutsceneActive) {
            int dx = posX[objectIndex] - posX[playerIndex];
            int dy = posY[objectIndex] - posY[playerIndex];
            // The object must be within 80 pixels sideways, at most 16 above the player and at
            // most 20 below.
            if (-dy <= 16 && dy <= 20 && dx <= 80 && -dx <= 80) {
                // The scan runs along the tile row at the object's head height, from the object's
                // column toward the player's; the player's own column is not tested.
                int rowStart = (posY[objectIndex] - entityHeight(objectIndex) >> 4) * mapStride;
                int from = rowStart + (posX[objectIndex] >> 4);
                int to = rowStart + (posX[playerIndex] >> 4);
                int step = to > from ? 1 : -1;
                for (int tile = from; tile != to; tile += step) {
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

    /**
     * Kind 24 walks back and forth, pausing at random. When the player comes within 70 by 40
     * pixels in front of it, it switches to state 2, runs that animation once and is removed.
     */
    private static void updateEnemy(int index) {
        int playerDx = posX[playerIndex] - posX[index];
        int heightDelta = posY[playerIndex] - posY[index];
        // facingLeft equal to (playerDx < 0) means the object faces the player.
        if (playerDx < 70 && -playerDx < 70 && heightDelta < 40 && -heightDelta < 40 && facingLeft[index] == playerDx < 0 && state[index] != 2) {
            setEntityState(index, 2);
            triggerSound(8);
        }
        switch (state[index]) {
            case 0:
                // State 0 is a pause. velX was set negative and counts up by one per tick, so a
                // value of -60 waits 60 ticks.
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
                if (--animTimer[index] < 0) {
                    kind[index] = 0;
                }
                // Sound 4 plays once, when six animation ticks of state 2 remain.
                if (animTimer[index] == 6) {
                    triggerSound(4);
                }
                break;
            default:
                break;
        }
        int roll = randomInt(100);
        if (velX[index] < 0) {
            velX[index]++;
        }
        int nextX = posX[index] + (facingLeft[index] ? -2 : 2);
        if (state[index] == 1) {
            int nextY;
            // The object turns around instead of moving when no floor is found within 3 pixels up
            // or 2 down, or when isBlocked returns true.
            if ((nextY = findFloorY(index, 2, nextX, posY[index] - 3, posY[index] + 2, targetIndex[index] >= 0)) < 0 || isBlocked(index, nextX, posY[index], facingLeft[index])) {
                facingLeft[index] = !facingLeft[index];
                return;
            }
            posX[index] = (short) nextX;
            posY[index] = (short) nextY;
            // roll is above 99 only at 100, about one tick in 101. The pause that follows lasts 10
            // to 110 ticks.
            if (roll > 99) {
                setEntityState(index, 0);
                velX[index] = (short) (-randomInt(100) - 10);
            }
        }
    }

    /**
     * Kind 2, which updateSoldier sets when a soldier's state 5 ends. It walks like updateEnemy
     * while stunTimer counts to 80, then becomes a new soldier or is removed, depending on its
     * parent's kind.
     */
    private static void updateCorpse(int i) {
        short target;
        // Ride along with the carrying object
        if ((target = targetIndex[i]) >= 0) {
            posX[i] += velX[target];
            posY[i] += velY[target];
        }
        if (stunTimer[i] < 80) {
            // The timer advances only on ticks when levelFrame is even, and the change happens when it
            // reaches 80.
            if ((levelFrame & 1) == 0) {
                stunTimer[i]++;
            }
        } else {
            // The parent's kind decides the result: kinds 3 to 12 are then run by updateSoldier,
            // and any other parent removes the object.
            if (kind[parentIndex[i]] == 32) {
                // A spawner parent (kind 32) gives a new kind 7 to 10 waiting in state 8. A mount
                // parent (kind 14) gives kind 3 to 6 in state 17.
                kind[i] = (byte) (randomInt(3) + 7);
                setEntityState(i, 8);
            } else if (kind[parentIndex[i]] == 14) {
                kind[i] = (byte) (randomInt(3) + 3);
                setEntityState(i, 17);
            } else {
                kind[i] = 0;
            }
            stunTimer[i] = 0;
            // hitPoints is refilled from row 146 for the new kind. A removed object gets the entry
            // for kind 0, and the rest of this tick still runs.
            hitPoints[i] = (short) getTableValue(146, kind[i]);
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
        int stopRoll = randomInt(100);
        if (velX[i] < 0) {
            velX[i]++;
        }
        // Movement mirrors updateEnemy: 2 pixels per step, turning around at a gap or when
        // isBlocked returns true.
        int nextX = posX[i] + (facingLeft[i] ? -2 : 2);
        if (state[i] == 1) {
            int nextY;
            if ((nextY = findFloorY(i, 2, nextX, posY[i] - 3, posY[i] + 2, targetIndex[i] >= 0)) < 0 || isBlocked(i, nextX, posY[i], facingLeft[i])) {
                facingLeft[i] = !facingLeft[i];
                return;
            }
            posX[i] = (short) nextX;
            posY[i] = (short) nextY;
            if (stopRoll > 99) {
                setEntityState(i, 0);
                velX[i] = (short) (-randomInt(100) - 10);
            }
        }
    }


    /**
     * Kinds 3 to 12 walk, shoot, strike up close, warp next to the player, and die into kind 2.
     * Kind 12 is the boss, which also warps away to heal.
     */
    private static void updateSoldier(int index) {
        int roll = randomInt(100);
        short platform;
        // ride along with the platform the enemy stands on
        if ((platform = targetIndex[index]) >= 0) {
            posX[index] += velX[platform];
            posY[index] += velY[platform];
        }
        // A warp needs roll above warpChance: 3 chances in 101 per tick, or 7 for the boss, which
        // also moves 3 pixels per step.
        int warpChance = 97;
        int speed = 2;
        // Weapon number: a kind 12 enemy uses the weapon stored in parentIndex, kinds below 7 map
        // to kind - 3, and kinds 7 and up map to kind - 6. For example kind 5 gives 2 and kind 9
        // gives 3.
        int weapon = kind[index] == 12 ? parentIndex[index] : kind[index] < 7 ? kind[index] - 3 : kind[index] - 7 + 1;
        if (kind[index] == 12) {
            if (bossHealing && hitPoints[index] == bossBarMax) {
                bossHealing = false;
            }
            warpChance = 93;
            speed = 3;
            // Below 70 percent health, the boss picks a kind-76 object whose parent is not active
            // and warps beside it.
            if (hitPoints[index] < bossBarMax * 70 / 100 && state[index] != 0 && state[index] < 20) {
                // skip is 1 to 16 and counts down over the candidates, wrapping round the group.
                // With 3 candidates and skip 5, the second candidate on the second pass is chosen.
                // With no candidate, found stays 0 and the loop ends.
                int skip = (roll & 0xf) + 1;
                int found = 0;
                do {
                    for (int spot = groupRange[76]; spot < groupRange[77]; spot++) {
                        if (parentIndex[spot] <= 0 || velX[parentIndex[spot]] <= 0) {
                            skip--;
                            found = 1;
                            if (skip == 0) {
                                int groundY = findFloorY(index, 2, posX[spot], posY[spot] - 16, posY[spot] + 16, false);
                                // A held beam (weapon 4) keeps its effect slot in velY, and that
                                // slot is freed before the warp.
                                if (weapon == 4 && velY[index] > 0) {
                                    effectType[velY[index]] = 0;
                                    velY[index] = 0;
                                }
                                warpX = posX[spot];
                                warpY = groundY;
                                warpPlatform = -1;
                                // State 20 is the warp out. animTimer counts up to 16 before the
                                // soldier reappears at warpX and warpY.
                                state[index] = 20;
                                bossHealing = true;
                                animTimer[index] = 0;
                                targetIndex[index] = -1;
                                return;
                            }
                        }
                    }
                } while (skip != 0 && found != 0);
            }
        }
        // Death is handled once: stunTimer becomes -1, and the end of state 5 then turns the
        // soldier into kind 2.
        if (hitPoints[index] == 0 && stunTimer[index] == 0 && state[index] != 2) {
            setEntityState(index, 5);
            // Drops come on rolls over 50. Above 75 the drop is a type 16 effect. Otherwise it is
            // the kind's drop from table 134, while dropCount stays under 20 - 5 * difficulty,
            // which is 10 at difficulty 2.
            if (roll > 50) {
                int dropKind = 0;
                if (roll > 75) {
                    dropKind = 16;
                } else if (dropCount < 20 - 5 * difficulty) {
                    dropKind = getTableValue(134, kind[index]);
                    dropCount++;
                }
                separateFromNeighbors(addEffect(dropKind, posX[index], posY[index] - 20, 0, 0, 0));
            }
            stunTimer[index] = -1;
        }
        switch (state[index]) {
            case 0:
                // An idle soldier starts walking once any pause, stun or boss heal is over.
                if (velY[index] == 0 && velX[index] == 0 && stunTimer[index] == 0 && !bossHealing) {
                    setEntityState(index, 1);
                }
                break;
            case 2:
                {
                    // State 2 falls with gravity 1 per tick and lands on the first floor crossed
                    // this tick.
                    velY[index]++;
                    posX[index] += velX[index];
                    posY[index] += velY[index];
                    int groundY;
                    if ((groundY = findFloorY(index, 2, posX[index], posY[index] - velY[index], posY[index], false)) >= 0) {
                        posY[index] = (short) groundY;
                        setEntityState(index, 0);
                        velX[index] = velY[index] = 0;
                    }
                    return;
                }
            case 6:
                break;
            case 8:
                // State 8 waits inside a spawner. It writes itself into the spawner's velY when
                // that is free, and updateSpawner later places it.
                if (velY[parentIndex[index]] <= 0) {
                    velY[parentIndex[index]] = (short) index;
                }
                return;
            case 17:
                {
                    // State 17 rides a mount, and the soldier dies with it. When the mount is free
                    // and idle and its parent's velY is free too, the soldier boards, and the
                    // mount starts its state 1 timer.
                    short mount = parentIndex[index];
                    if (hitPoints[mount] <= 0) {
                        kind[index] = 0;
                    }
                    if (mount > 0 && velX[mount] == 0 && velY[mount] < 0 && velY[parentIndex[mount]] < 0 && state[mount] == 0) {
                        velY[mount] = (short) index;
                        posX[index] = posX[mount];
                        posY[index] = posY[mount];
                        setEntityState(mount, 1);
                    }
                    return;
                }
            case 18:
            case 19:
                updateFollower(index);
                return;
            case 20:
                // After 16 ticks the soldier moves to the warp target, onto the platform when
                // warpPlatform is set, and starts state 21.
                if (++animTimer[index] >= 16) {
                    if (warpPlatform >= 0) {
                        posX[index] = posX[warpPlatform];
                        posY[index] = (short) (posY[warpPlatform] - 4);
                    } else {
                        posX[index] = (short) warpX;
                        posY[index] = (short) warpY;
                    }
                    targetIndex[index] = (short) warpPlatform;
                    velY[index] = velX[index] = 0;
                    state[index] = 21;
                    warpX = warpY = -1;
                }
                return;
            case 21:
                if (--animTimer[index] == 0) {
                    setEntityState(index, 0);
                }
                return;
            default:
                if (--animTimer[index] < 0) {
                    switch (state[index]) {
                        case 1:
                            setEntityState(index, state[index]);
                            break;
                        case 5:
                            // A soldier ending state 5 becomes a kind-2 body. stunTimer 80 makes
                            // updateCorpse convert it on the next tick, while 0 makes it wait 160
                            // ticks. Kinds 7 and up standing on no platform get 0.
                            stunTimer[index] = (short) (kind[index] >= 7 && targetIndex[index] < 0 ? 0 : 80);
                            kind[index] = 2;
                            setEntityState(index, 1);
                            return;
                        default:
                            setEntityState(index, 0);
                            break;
                    }
                }
                break;
        }
        // A held beam stops when the soldier leaves states 0 and 7.
        if (weapon == 4 && state[index] != 0 && state[index] != 7 && velY[index] > 0) {
            effectType[velY[index]] = 0;
            velY[index] = 0;
        }
        // A negative stunTimer is the death countdown, and the soldier is removed at -60. A
        // positive value is hit stun, which keeps the soldier in state 0 until it runs out.
        if (stunTimer[index] < 0) {
            if (--stunTimer[index] <= -60) {
                kind[index] = 0;
            }
        } else if (stunTimer[index] > 0) {
            stunTimer[index]--;
            setEntityState(index, 0);
        }
        // A positive velX is the pause after a shot, counting down; a negative velX is the random
        // idle pause, counting up.
        if (velX[index] > 0) {
            velX[index]--;
            // A beam that outlasts the pause is stopped, and a 20-tick pause follows.
            if (velY[index] > 0 && velX[index] == 0 && weapon == 4) {
                effectType[velY[index]] = 0;
                velY[index] = 0;
                velX[index] = 20;
            }
        } else if (velX[index] < 0) {
            velX[index]++;
        }
        // The idle boss picks a new weapon, 0 to 5, stored in parentIndex.
        if (kind[index] == 12 && velX[index] == 0 && velY[index] == 0) {
            parentIndex[index] = (short) randomInt(5);
        }
        if (hitPoints[index] > 0 && stunTimer[index] == 0) {
            boolean seesPlayer = canReachObject(index);
            int dx = posX[playerIndex] - posX[index];
            int dy = posY[playerIndex] - posY[index];
            int dxAbs = dx > 0 ? dx : -dx;
            // Kinds 7 and up may warp 20 to 40 pixels beside a player who is more than 40 pixels
            // away; the tick's parity picks the side. Kinds other than 12 also need the player
            // within 80 pixels sideways and within 50 vertically, or 100 on level 0.
            if (kind[index] >= 7 && !cutsceneActive && !bossHealing) {
                int rangeY = levelNumber == 0 ? 100 : 50;
                if (warpX < 0 && roll > warpChance && (dx > 40 || -dx > 40)
                        && (kind[index] == 12 || dx < 80 && -dx < 80 && dy < rangeY && -dy < rangeY)) {
                    int offset = randomInt(20) + 20;
                    int destX = posX[playerIndex] + ((levelFrame & 1) == 0 ? offset : -offset);
                    int destY;
                    // The target needs a floor within 16 pixels of the player's height, above the
                    // map bottom, with room to stand.
                    if ((destY = findFloorY(index, 2, destX, posY[playerIndex] - 16, posY[playerIndex] + 16, true)) >= 0 && destY < bottomLimit && canStandAt(destX, destY)) {
                        if (weapon == 4 && velY[index] > 0) {
                            effectType[velY[index]] = 0;
                            velY[index] = 0;
                        }
                        warpX = destX;
                        warpY = destY;
                        warpPlatform = targetIndex[index];
                        state[index] = 20;
                        animTimer[index] = 0;
                        targetIndex[index] = platform;
                        return;
                    }
                    // the ground probe may change the platform, so restore it
                    targetIndex[index] = platform;
                }
            }
            if (seesPlayer) {
                System.out.println("dx_abs = " + dxAbs);
                // Beyond 16 pixels the soldier turns to the player. It shoots when within 80
                // pixels and not pausing, either during a burst or on a roll below 20, or below 1
                // against a player in state 8.
                if (dxAbs > 16) {
                    facingLeft[index] = dx < 0;
                    int shootChance = state[playerIndex] == 8 ? 1 : 20;
                    if (dxAbs < 80 && velX[index] <= 0 && (velY[index] < 0 || roll < shootChance)) {
                        setEntityState(index, 7);
                        int shot = fireWeapon(index, weapon);
                        System.out.println(" shot " + levelFrame);
                        // The pause after a shot comes from table 145 at weapon * 3 + difficulty,
                        // plus 4.
                        velX[index] = (short) (getTableValue(145, weapon * 3 + difficulty) + 4);
                        if (weapon == 4) {
                            velY[index] = (short) shot;
                            velX[index] = 20;
                        } else if (velY[index] == 0) {
                            // velY counts a burst. It starts at -(roll % 3 + difficulty) and rises
                            // by one per shot, and reaching 0 sets a 30-tick pause. With
                            // difficulty 1 and roll % 3 = 1 it goes -2, -1, 0.
                            velY[index] = (short) -(roll % 3 + difficulty);
                        } else {
                            velY[index]++;
                            if (velY[index] == 0) {
                                velX[index] = 30;
                            }
                        }
                    }
                } else {
                    // Within 16 pixels, a soldier strikes a player in state 8 at its own height
                    // for 10 damage, then pauses 30 ticks.
                    if (velX[index] == 0 && state[index] != 3 && state[playerIndex] == 8 && dy < 5 && -dy < 5) {
                        setEntityState(index, 3);
                        hurtSprite(playerIndex, 10, 17);
                        velX[index] = 30;
                    }
                    if (velY[index] < 0) {
                        velY[index] = 0;
                    }
                }
            } else if (velY[index] < 0) {
                velY[index] = 0;
            }
            int nextX = posX[index] + (facingLeft[index] ? -speed : speed);
            if (state[index] == 1) {
                // A walking soldier stops when it sees the player 16 to 40 pixels away, unless the
                // player is in state 8.
                if (seesPlayer && dxAbs < 40 && dxAbs > 16 && state[playerIndex] != 8) {
                    setEntityState(index, 0);
                    return;
                }
                int groundY = 0;
                boolean blocked;
                // isBlocked is tested first, and only an open path is then probed for floor.
                if (!(blocked = isBlocked(index, nextX, posY[index], facingLeft[index]))) {
                    blocked = (groundY = findFloorY(index, 2, nextX, posY[index] - 3, posY[index] + speed, targetIndex[index] >= 0)) < 0;
                }
                if (blocked) {
                    if (seesPlayer) {
                        facingLeft[index] = dx < 0;
                        setEntityState(index, 0);
                    } else {
                        facingLeft[index] = !facingLeft[index];
                    }
                    // findFloorY may have cleared targetIndex, so the platform is restored before
                    // returning.
                    targetIndex[index] = platform;
                    return;
                }
                posX[index] = (short) nextX;
                posY[index] = (short) groundY;
                if (!seesPlayer && roll > 99) {
                    setEntityState(index, 0);
                    velX[index] = (short) (-randomInt(100) - 10);
                }
            }
            return;
        }
    }

    /**
     * Kind 13 waits at its parent and flies to a point near the player's head when no other
     * grabber is attached. It then latches on and drains health until destroyed, after which it
     * returns to its parent and waits 100 ticks.
     */
    private static void updateGrabber(int index) {
        int dx = posX[playerIndex] - posX[index];
        int headOffset = entityHeight(playerIndex) - 6;
        int dy = posY[playerIndex] - headOffset - posY[index];
        int distance = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy);
        // inRange stays false while any grabber is attached, so only one latches at a time.
        int inRange = grabberIndex < 0 && dx < 90 && -dx < 90 && -dy < 64 && dy < 64 ? 1 : 0;
        if (state[index] != 4 && hitPoints[index] <= 0) {
            setEntityState(index, 4);
            if (index == grabberIndex) {
                grabberIndex = -1;
            }
        }
        if (--animTimer[index] < 0) {
            if (state[index] == 4) {
                setEntityState(index, 0);
                velX[index] = 100;
                // On respawn its health is refilled from table 146 for kind 13.
                hitPoints[index] = (short) getTableValue(146, 13);
            } else {
                setEntityState(index, state[index]);
            }
        }
        switch (state[index]) {
            case 0:
                posX[index] = posX[parentIndex[index]];
                posY[index] = posY[parentIndex[index]];
                if (velX[index] == 0) {
                    setEntityState(index, 1);
                    return;
                }
                velX[index]--;
                return;
            case 1:
                if (inRange != 0) {
                    setEntityState(index, 2);
                    return;
                }
                break;
            case 2:
                if (inRange != 0) {
                    // Latching sets grabberIndex, and updatePlayer then keeps the grabber on the
                    // player each tick.
                    if (distance < 5) {
                        setEntityState(index, 3);
                        grabberIndex = index;
                        return;
                    }
                    // move 4 pixels towards the player, split between the axes
                    int stepX = 4 * dx / (Math.abs(dx) + Math.abs(dy));
                    posX[index] += stepX;
                    posY[index] += (short) ((4 - Math.abs(stepX)) * (dy > 0 ? 1 : -1));
                    return;
                }
                break;
            case 3:
                if ((levelFrame & 7) == 0) {
                    // While latched it deals 5 damage every 8 ticks with source 15, which armour
                    // does not absorb in hurtSprite.
                    hurtSprite(0, 5, 15);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 32 spawner. velY holds the soldier waiting in it, written there by a soldier in state
     * 8. hitPoints holds the kind-71 entity whose position the soldier appears at, as loadLevel
     * sets.
     */
    private static void updateSpawner(int index) {
        short spawned = velY[index];
        short source = hitPoints[index];
        switch (state[index]) {
            case 0:
                if (spawned > 0 && (parentIndex[index] == 0 || velX[parentIndex[index]] == 0)) {
                    setEntityState(index, 1);
                    return;
                }
                break;
            case 1:
                if (--animTimer[index] < 0) {
                    setEntityState(index, 2);
                    velX[index] = 0;
                    return;
                }
                break;
            case 2:
                // On tick 9 of state 2 the soldier appears at the source and drops to its floor.
                // On tick 16 the spawner starts a rest of 80, 60 or 40 ticks for difficulty 0, 1
                // or 2.
                if (++velX[index] == 9) {
                    posX[spawned] = posX[source];
                    posY[spawned] = posY[source];
                    placeActor(spawned);
                }
                if (velX[index] == 16) {
                    setEntityState(index, 3);
                    velX[index] = (short) (40 + (2 - difficulty) * 20);
                    return;
                }
                break;
            case 3:
                if (--velX[index] < 0) {
                    setEntityState(index, 0);
                    // velY -1 frees the spawner for the next soldier.
                    velY[index] = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 16 swoops at a point 16 pixels above the player's feet. It explodes (effect 10) within
     * 20 pixels by |dx| + |dy|, at 0 health, or when no ground lies within 80 pixels below it.
     */
    private static void updateDiver(int index) {
        int dx = posX[playerIndex] - posX[index];
        int dy = posY[playerIndex] - 16 - posY[index];
        int distance;
        if ((distance = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy)) >= 20 && hitPoints[index] != 0) {
            int chase = 0;
            if (state[index] == 3) {
                chase = dx < 50 && -dx < 50 ? 1 : 0;
            } else if (state[index] == 0) {
                // In state 0 it reacts only to a player within 40 pixels sideways whose feet are
                // above it but less than 30 pixels higher.
                chase = dx < 40 && -dx < 40 && dy < 0 && posY[playerIndex] + 30 > posY[index] ? 1 : 0;
            }
            switch (state[index]) {
                case 0:
                    if (chase != 0) {
                        facingLeft[index] = dx < 0;
                        setEntityState(index, 1);
                        velY[index] = -2;
                    }
                    break;
                case 1:
                    if (--animTimer[index] < 0) {
                        setEntityState(index, 3);
                    }
                    break;
                case 2:
                    // State 2 lowers the remaining height by velY. When its timer ends, the diver
                    // settles on the floor in state 0.
                    targetIndex[index] -= velY[index];
                    if (targetIndex[index] <= 0) {
                        velY[index] = 0;
                    }
                    if (--animTimer[index] < 0) {
                        setEntityState(index, 0);
                        velX[index] = velY[index] = 0;
                        posY[index] = (short) findFloorY(index, 2, posX[index], posY[index] - 10, posY[index] + 10, false);
                    }
                    break;
                case 3:
                    {
                        if (--animTimer[index] < 0) {
                            setEntityState(index, 3);
                        }
                        if (chase != 0) {
                            // Heads 3 pixels per tick toward the player, split between the axes,
                            // with -1 to 1 of jitter on x.
                            velX[index] = (short) (3 * dx / (Math.abs(dx) + Math.abs(dy)) + randomInt(2) - 1);
                            velY[index] = (short) ((3 - Math.abs(velX[index])) * (dy > 0 ? 1 : -1));
                            break;
                        }
                        int groundY;
                        if ((groundY = findFloorY(index, 2, posX[index], posY[index], posY[index] + 80, false)) < 0) {
                            addEffect(10, posX[index], posY[index], 0, 0, 1);
                            kind[index] = 0;
                            return;
                        }
                        // remaining height above the ground
                        targetIndex[index] = (short) (groundY - posY[index]);
                        setEntityState(index, 4);
                        velY[index] = 3;
                        velX[index] = 0;
                        break;
                    }
                case 4:
                    // targetIndex holds the height left above the ground. The diver drops 3 px per
                    // tick down to 10 px, then 2 px per tick in state 2.
                    targetIndex[index] -= velY[index];
                    if (targetIndex[index] <= 10) {
                        setEntityState(index, 2);
                        velY[index] = 2;
                    }
                    if (--animTimer[index] < 0) {
                        setEntityState(index, 4);
                    }
                    break;
                default:
                    break;
            }
            posX[index] += velX[index];
            posY[index] += velY[index];
            return;
        }
        addEffect(10, posX[index], posY[index], 0, 0, 1);
        kind[index] = 0;
    }

    private static void updateTrigger(int index) {
        switch (state[index]) {
            case 0:
                {
                    int dx = posX[index] - posX[playerIndex];
                    int dy = posY[index] - posY[playerIndex];
                    // This fires once: cutsceneActive and state 1 block any rerun. Groups 3 to 6 take
                    // 100 damage when the boss starts.
                    if (!cutsceneActive && dx < 48 && -dx < 48 && dy < 20 && -dy < 20) {
                        cutsceneActive = true;
                        // The player turns to face the trigger.
                        facingLeft[0] = posX[0] < posX[index];
                        cutscenePhase = 0;
                        quakeActive = true;
                        for (int other = groupRange[3]; other < groupRange[7]; other++) {
                            hurtSprite(other, 100, 2);
                        }
                        setEntityState(index, 1);
                        return;
                    }
                    break;
                }
            case 1:
                if (--animTimer[index] < 0) {
                    setEntityState(index, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 14 mount. velY holds its rider's index, or -1. At 0 health it enters state 3. On level
     * 7 each lost mount lowers the boss bar, and the last one removes every kind 20 and 21.
     */
    private static void updateMount(int index) {
        // A rider whose parentIndex no longer names this mount is dropped.
        if (velY[index] >= 0 && parentIndex[velY[index]] != index) {
            velY[index] = -1;
        }
        if (hitPoints[index] == 0 && state[index] < 3) {
            if (levelNumber == 7 && --bossBarValue <= 0) {
                for (int other = groupRange[20]; other < groupRange[22]; other++) {
                    kind[other] = 0;
                }
            }
            setEntityState(index, 3);
            return;
        }
        switch (state[index]) {
            case 0:
                // State 0 counts velX down every second tick as the rest before the next rider.
                if (velX[index] > 0 && (levelFrame & 1) == 0) {
                    velX[index]--;
                }
                break;
            case 2:
                // State 2 carries the player in state 17, and a grab makes the player climb off
                // through state 18.
                if (state[playerIndex] == 17 && parentIndex[playerIndex] == index) {
                    if (canGrab) {
                        setEntityState(playerIndex, 18);
                        canGrab = false;
                    }
                    break;
                }
                setEntityState(index, 0);
                break;
            case 3:
                // A mount in state 3 throws off the player.
                if (parentIndex[playerIndex] == index && state[playerIndex] == 17) {
                    parentIndex[playerIndex] = 0;
                    setEntityState(playerIndex, 0);
                }
                break;
            case 4:
                {
                    int dx = posX[playerIndex] - posX[index];
                    int dy = posY[playerIndex] - posY[index];
                    // A wreck in state 4 can be grabbed by a player within 8 pixels sideways and
                    // up to 6 pixels above it.
                    if (canGrab && -dx <= 8 && dx <= 8 && -dy <= 6 && dy < 0) {
                        setEntityState(playerIndex, 18);
                        parentIndex[playerIndex] = (short) index;
                        canGrab = false;
                    }
                    break;
                }
            default:
                break;
        }
        if (state[index] != 2 && --animTimer[index] < 0) {
            switch (state[index]) {
                case 0:
                    setEntityState(index, state[index]);
                    return;
                case 1:
                    {
                        // When state 1 ends, the soldier rider starts its climb in state 18, and
                        // the mount rests 80, 60 or 40 ticks by difficulty.
                        short rider = velY[index];
                        posX[rider] = posX[index];
                        posY[rider] = posY[index];
                        setEntityState(rider, 18);
                        velX[index] = (short) (40 + (2 - difficulty) * 20);
                        setEntityState(index, 0);
                        return;
                    }
                case 3:
                    // When the state 3 animation ends, the mount becomes a free wreck in state 4.
                    velY[index] = -1;
                    setEntityState(index, 4);
                    return;
                default:
                    animTimer[index] = 0;
                    break;
            }
        }
    }

    /**
     * Kinds 18 and 19 break once at 0 health. In state 1 entityHeight returns -1 for them and
     * isBlocked ignores them.
     */
    private static void updateBreakable(int index) {
        if (state[index] == 0 && hitPoints[index] == 0) {
            setEntityState(index, 1);
        }
    }

    /**
     * Kind 22 turret. After a 30-tick warm-up it turns to a player within 90 pixels sideways, but
     * not within 30, and fires bursts of three arcing shots (effect 6) 21 ticks apart.
     */
    private static void updateTurret(int index) {
        if (hitPoints[index] == 0 && state[index] != 4) {
            setEntityState(index, 4);
            // Destruction happens once; state 4 does nothing afterwards.
            addEffect(10, posX[index], posY[index], 0, 0, 1);
        }
        int dx = posX[playerIndex] - posX[index];
        int dy = posY[playerIndex] - posY[index];
        int inRange = dx < 90 && -dx < 90 && dy < 16 && -dy < 20 ? 1 : 0;
        int tooClose = dx < 30 && -dx < 30 ? 1 : 0;
        switch (state[index]) {
            case 0:
                // targetIndex is a tick counter. It sets a 30-tick warm-up in state 0 and the gap
                // between shots in state 3.
                if (targetIndex[index] < 30) {
                    targetIndex[index]++;
                    return;
                }
                if (inRange != 0 && tooClose == 0) {
                    targetIndex[index] = 10;
                    facingLeft[index] = dx < 0;
                    setEntityState(index, 1);
                    velX[index] = 3;
                    return;
                }
                break;
            case 3:
                if (tooClose == 0 && velX[index] != 0) {
                    if (++targetIndex[index] > 20) {
                        addEffect(6, posX[index] + (facingLeft[index] ? -11 : 11), posY[index] - 12, facingLeft[index] ? -8 : 8, -4, 1);
                        targetIndex[index] = 0;
                        velX[index]--;
                        return;
                    }
                    break;
                }
                setEntityState(index, 2);
                targetIndex[index] = 0;
                return;
            case 4:
                return;
            default:
                if (--animTimer[index] < 0) {
                    // States 1 and 2 run their animation and then go to states 3 and 0.
                    setEntityState(index, state[index] == 1 ? 3 : 0);
                }
                break;
        }
    }

    
    /**
     * Moves a path-following entity. Here stunTimer and targetIndex hold the entity indices of the
     * path's two endpoints, and the speed is 2 pixels per frame. A nonzero hitPoints holds the
     * entity still. For kind 37, a nonzero hitPoints also lasts only one frame.
     */
    private static void moveEntity(final int index, final boolean reverse) {
        if (MainScreen.hitPoints[index] != 0) {
            if (MainScreen.kind[index] == 37) {
                MainScreen.hitPoints[index] = 0;
            }
            MainScreen.velX[index] = 0;
            MainScreen.velY[index] = 0;
            return;
        }
        // The focused entity moves only while entity 0 rides it (targetIndex[0]), and in levelNumber
        // 7 only while quakeActive is set as well.
        if (MainScreen.exitPlatform == index) {
            if (MainScreen.targetIndex[0] != index) {
                return;
            }
            if (MainScreen.levelNumber == 7 && !MainScreen.quakeActive) {
                return;
            }
            MainScreen.cutsceneActive = true;
        }
        // A stopped entity picks its next direction here.
        if (MainScreen.velX[index] == 0 && MainScreen.velY[index] == 0) {
            if (MainScreen.kind[index] == 37) {
                if (MainScreen.targetIndex[0] == index && MainScreen.canGrab) {
                    // The entity two links up is set to 54 here and back to 53 at the end of this
                    // block, so it ends as 53 whichever branch runs. Kind 37 moves only when the
                    // player rides it and grabs. Standing more than 8 pixels right of its centre
                    // sends it down, more than 8 left sends it up, each only when the parent holds
                    // a link that way.
                    MainScreen.kind[MainScreen.parentIndex[MainScreen.parentIndex[index]]] = 54;
                    if (MainScreen.posX[0] - MainScreen.posX[index] > 8) {
                        if (MainScreen.velY[MainScreen.parentIndex[index]] != 0) {
                            MainScreen.velY[index] = 2;
                            MainScreen.stunTimer[index] = MainScreen.parentIndex[index];
                            MainScreen.targetIndex[index] = MainScreen.velY[MainScreen.parentIndex[index]];
                            MainScreen.parentIndex[index] = MainScreen.targetIndex[index];
                            triggerSound(9);
                        }
                    }
                    else if (MainScreen.posX[index] - MainScreen.posX[0] > 8 && MainScreen.velX[MainScreen.parentIndex[index]] != 0) {
                        MainScreen.velY[index] = -2;
                        MainScreen.stunTimer[index] = MainScreen.velX[MainScreen.parentIndex[index]];
                        MainScreen.targetIndex[index] = MainScreen.parentIndex[index];
                        MainScreen.parentIndex[index] = MainScreen.stunTimer[index];
                        triggerSound(9);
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
                // A kind-34 lift whose parent is a kind-54 switch is held instead of moving down.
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
                // A kind-36 platform whose parent is a kind-54 switch is held instead of moving
                // right. For the exit platform this also ends the cutscene.
                if (MainScreen.kind[index] == 36 && MainScreen.parentIndex[index] != 0 && MainScreen.kind[MainScreen.parentIndex[index]] == 54 && MainScreen.velX[index] > 0) {
                    if (MainScreen.exitPlatform == index) {
                        MainScreen.cutsceneActive = false;
                    }
                    MainScreen.velX[index] = 0;
                }
            }
        }
        // The exit platform is never stopped at its endpoints. Instead, leaving the bounds (x
        // past pixelWidth, y at or above 16, or y below bottomLimit) completes the level.
        if (MainScreen.exitPlatform == index) {
            if (MainScreen.posX[index] > MainScreen.pixelWidth || MainScreen.posY[index] <= 16 || MainScreen.posY[index] > MainScreen.bottomLimit) {
                completeLevel();
            }
        }
        else {
            // Movement stops on reaching the endpoint in the direction of travel.
            if ((MainScreen.posX[index] <= MainScreen.posX[MainScreen.stunTimer[index]] && MainScreen.velX[index] < 0) || (MainScreen.posX[index] >= MainScreen.posX[MainScreen.targetIndex[index]] && MainScreen.velX[index] > 0)) {
                MainScreen.velX[index] = 0;
            }
            if ((MainScreen.posY[index] <= MainScreen.posY[MainScreen.stunTimer[index]] && MainScreen.velY[index] < 0) || (MainScreen.posY[index] >= MainScreen.posY[MainScreen.targetIndex[index]] && MainScreen.velY[index] > 0)) {
                MainScreen.velY[index] = 0;
            }
        }
        MainScreen.posX[index] += MainScreen.velX[index];
        MainScreen.posY[index] += MainScreen.velY[index];
    }
    
    /**
     * State 0 waits until the player is within 30 pixels horizontally and more than 32 pixels
     * below, with hitPoints read as a y threshold. State 1 falls, gaining 1 per frame up to 11.
     */
    private static void updateFallingTrap(final int index) {
        final int dx = MainScreen.posX[MainScreen.playerIndex] - MainScreen.posX[index];
        final int dy = MainScreen.posY[MainScreen.playerIndex] - MainScreen.posY[index];
        switch (MainScreen.state[index]) {
            case 0: {
                // hitPoints holds the floor y that loadLevel found under the trap. The point 16
                // pixels above the player's feet must not be below that line.
                if (dx < 30 && -dx < 30 && dy > 32 && MainScreen.posY[MainScreen.playerIndex] - 16 <= MainScreen.hitPoints[index]) {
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
                // velX marks that the trap has hit, so it damages the player only once: 30 damage
                // with source 2.
                if (MainScreen.velX[index] == 0 && dx <= 16 && -dx <= 16 && -dy < 20 && dy < 32) {
                    hurtSprite(0, 30, 2);
                    MainScreen.velX[index] = 1;
                }
                // A trap that falls past the map bottom is removed.
                if (MainScreen.posY[index] > MainScreen.bottomLimit) {
                    MainScreen.kind[index] = 0;
                }
                final int floorY;
                // Landing on a floor crossed this tick ends the fall in state 2.
                if ((floorY = findFloorY(index, 2, MainScreen.posX[index], MainScreen.posY[index] - MainScreen.velY[index], MainScreen.posY[index], false)) >= 0) {
                    MainScreen.posY[index] = (short)floorY;
                    setEntityState(index, 2);
                }
                break;
            }
        }
    }
    
    /**
     * Kind 23 walks in states 1 and 4 and idles in 0 and 3. At 90 health or less it changes to the
     * second pair through state 5, and it dies through state 6. It fires effect 7 at a player in
     * view, at least 20 ticks apart.
     */
    private static void updateBigWalker(final int index) {
        final int roll = randomInt(100);
        switch (MainScreen.state[index]) {
            case 0:
            case 3: {
                // velY is the idle pause. Once it is 0, the walker starts walking in a random
                // direction.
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
        // State 5 marks the change at 90 health, and its end sets state 3, so the walker stays in
        // states 3 and 4 afterwards.
        if (MainScreen.hitPoints[index] <= 90 && (MainScreen.state[index] == 0 || MainScreen.state[index] == 1)) {
            setEntityState(index, 5);
        }
        if (MainScreen.hitPoints[index] == 0 && MainScreen.state[index] != 6) {
            setEntityState(index, 6);
        }
        if (MainScreen.velY[index] > 0) {
            --MainScreen.velY[index];
        }
        // targetIndex is the shot cooldown, counted down to 0.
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
            // Within 40 pixels it walks away from the player. Further away it may rest 10 to 110
            // ticks.
            if (dist < 40) {
                if (MainScreen.state[index] == 0 || MainScreen.state[index] == 3) {
                    setEntityState(index, MainScreen.state[index] + 1);
                }
                MainScreen.velX[index] = (short)((dx < 0) ? 2 : -2);
            }
            else if (roll > 98) {
                MainScreen.velY[index] = (short)(randomInt(100) + 10);
            }
            // With the cooldown over, a roll below 20 fires 30 pixels ahead at height 30, or at 15
            // on even rolls while health is above 90.
            if (MainScreen.targetIndex[index] == 0 && roll < 20) {
                int offset = 30;
                if ((roll & 0x1) == 0x0 && MainScreen.hitPoints[index] > 90) {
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
            // next x, or if isBlocked returns true.
            if ((floorY = findFloorY(index, 2, nextX, MainScreen.posY[index] - 3, MainScreen.posY[index] + 2, false)) < 0 || isBlocked(index, nextX, MainScreen.posY[index], MainScreen.facingLeft[index])) {
                MainScreen.velX[index] = (short)(-MainScreen.velX[index]);
                return;
            }
            MainScreen.posX[index] = (short)nextX;
            MainScreen.posY[index] = (short)floorY;
        }
    }
    
    /**
     * Creates the 24 empty sheet slots. This must run before any sheet loads.
     */
    private static void initImages() {
        MainScreen.spriteImages = new Image[24];
    }
    
    /**
     * viewX is clamped to 0..maxViewX and viewY to 0..maxViewY, which act as the map's scroll
     * limits.
     */
    private static void updateViewBounds() {
        MainScreen.viewEntity = MainScreen.playerIndex;
        // Facing right puts the player 32 pixels from the left edge and facing left 96, leaving
        // room ahead. x 300 facing right gives viewX 268.
        MainScreen.viewX = Math.max(Math.min(MainScreen.posX[MainScreen.playerIndex] - (MainScreen.facingLeft[MainScreen.playerIndex] ? 96 : 32), MainScreen.maxViewX), 0);
        // The player starts 122 pixels down the screen.
        MainScreen.viewY = MainScreen.posY[MainScreen.playerIndex] - 122;
        MainScreen.viewX = Math.max(Math.min(MainScreen.viewX, MainScreen.maxViewX), 0);
        MainScreen.viewY = Math.max(Math.min(MainScreen.viewY, MainScreen.maxViewY), 0);
        MainScreen.prevPlayerX = MainScreen.posX[MainScreen.playerIndex];
    }
    
    /**
     * playerScreenY is the player's height on screen, kept within 61..122. While walking it moves 4 per
     * frame toward 126, and in state 2 it moves toward 122 (+2/-1).
     */
    private static void updateCamera() {
        if (MainScreen.quakeActive) {
            // Both steady values at 0 mean the shake has just started, so the current view is
            // stored.
            if (MainScreen.steadyViewX == 0 && MainScreen.steadyViewY == 0) {
                MainScreen.steadyViewX = MainScreen.viewX;
                MainScreen.steadyViewY = MainScreen.viewY;
            }
            MainScreen.viewX = MainScreen.steadyViewX;
            MainScreen.viewY = MainScreen.steadyViewY;
        }
        MainScreen.playerScreenY = MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY;
        // Holding DOWN after more than 10 idle ticks moves the player up the screen, as far as 61,
        // so the view shows more below.
        if (MainScreen.idleFrames > 10 && (MainScreen.heldKeys & 0x40) != 0x0) {
            MainScreen.playerScreenY = Math.max(MainScreen.playerScreenY - 4, 61);
        }
        else {
            if (MainScreen.state[MainScreen.playerIndex] != 2) {
                MainScreen.playerScreenY += ((MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY <= 126) ? 4 : -4);
            }
            else {
                MainScreen.playerScreenY += ((MainScreen.posY[MainScreen.playerIndex] - MainScreen.viewY <= 122) ? 2 : -1);
            }
            MainScreen.playerScreenY = Math.max(Math.min(MainScreen.playerScreenY, 122), 61);
        }
        // viewEntity records which entity the view was last built for. A change of playerIndex
        // snaps the view instead of easing it.
        if (MainScreen.viewEntity != MainScreen.playerIndex) {
            updateViewBounds();
        }
        else {
            // Follow the player horizontally, moving at most 4 pixels per frame
            final int targetX = MainScreen.viewX + (MainScreen.posX[MainScreen.playerIndex] - MainScreen.prevPlayerX);
            // The view first follows the player's move since the last update, then eases at most 4
            // pixels toward the leading position. With the view at 200 and the player moved 5, the
            // target is 205; with the leading position at 268, viewX becomes 209.
            MainScreen.viewX = Math.min(Math.max(MainScreen.posX[MainScreen.playerIndex] - (MainScreen.facingLeft[MainScreen.playerIndex] ? 96 : 32), targetX - 4), targetX + 4);
            MainScreen.viewX = Math.max(Math.min(MainScreen.viewX, MainScreen.maxViewX), 0);
        }
        // viewY follows the player at the eased screen height, kept within the map.
        MainScreen.viewY = MainScreen.posY[MainScreen.playerIndex] - MainScreen.playerScreenY;
        MainScreen.viewY = Math.max(Math.min(MainScreen.viewY, MainScreen.maxViewY), 0);
        if (MainScreen.quakeActive) {
            // Remember the locked view, then shake it
            MainScreen.steadyViewX = MainScreen.viewX;
            MainScreen.steadyViewY = MainScreen.viewY;
            // The shake adds -2, 0 or 2 on each axis.
            MainScreen.viewX += randomInt(2) - 1 << 1;
            MainScreen.viewY += randomInt(2) - 1 << 1;
        }
    }
    
    /**
     * Draws one game frame back to front: tiles, near snow in world 0, back scenery, entities,
     * front scenery, effects, far snow, then the HUD.
     */
    private static void renderFrame() {
        MainScreen.frameStartTime = System.currentTimeMillis();
        // The bob runs through 8 phases, each lasting 2 levelFrame ticks.
        final int phase = (MainScreen.levelFrame >> 1) % 8;
        MainScreen.bobX = getTableValue(1, phase) - 1;
        MainScreen.bobY = getTableValue(2, phase) - 1;
        // The tile ring is brought up to date before drawBackground copies it.
        scrollTiles();
        drawBackground();
        if (MainScreen.worldId == 0) {
            drawNearSnow(MainScreen.screenGraphics);
        }
        MainScreen.backgroundDoneTime = System.currentTimeMillis();
        drawObjects(MainScreen.backBandFirst, MainScreen.backBandLast);
        MainScreen.backObjectsDoneTime = System.currentTimeMillis();
        drawEntities();
        MainScreen.entitiesDoneTime = System.currentTimeMillis();
        drawObjects(MainScreen.frontBandFirst, MainScreen.frontBandLast);
        MainScreen.frontObjectsDoneTime = System.currentTimeMillis();
        drawEffects();
        MainScreen.effectsDoneTime = System.currentTimeMillis();
        if (MainScreen.worldId == 0) {
            drawFarSnow(MainScreen.screenGraphics);
        }
        drawHud(MainScreen.screenGraphics);
        MainScreen.frameEndTime = System.currentTimeMillis();
    }
    
    /**
     * Full rebuild: it resets every ring index to 0, reloads all 9x11 tiles, and clears fullRedraw.
     * Setting fullRedraw therefore forces exactly one full redraw.
     */
    private static void redrawTiles() {
        System.gc();
        MainScreen.firstTileColumn = MainScreen.viewX >> 4;
        MainScreen.firstTileRow = MainScreen.viewY >> 4;
        MainScreen.ringOffsetY = 0;
        MainScreen.ringOffsetX = 0;
        MainScreen.ringTopSlot = 0;
        MainScreen.ringLeftSlot = 0;
        for (int i = 0; i < 9; ++i) {
            MainScreen.columnOffsets[i] = MainScreen.firstTileColumn + i;
        }
        for (int i = 0; i < 11; ++i) {
            MainScreen.rowOffsets[i] = MainScreen.firstTileRow + i;
        }
        for (int i = 0; i < 9; ++i) {
            final int px = i << 4;
            int j = 0, py = 0;
            while (j < 11) {
                // Ring slot i, j shows map column columnOffsets[i] and map row rowOffsets[j].
                // Right after a rebuild these are firstTileColumn + i and firstTileRow + j.
                final int tile = 0xFF & MainScreen.mapTiles[MainScreen.rowOffsets[j] * MainScreen.mapStride + MainScreen.columnOffsets[i]];
                MainScreen.backdropGraphics.setClip(px, py, 16, 16);
                MainScreen.backdropGraphics.drawImage(MainScreen.tileSheet, px - MainScreen.tileSourceX[tile], py - MainScreen.tileSourceY[tile], 0);
                ++j;
                py += 16;
            }
        }
        MainScreen.fullRedraw = false;
    }
    
    /**
     * The tile buffer is a ring of 9 columns by 11 rows of 16-pixel tiles. ringLeftSlot and
     * ringTopSlot name the slot that holds the leftmost column and the top row, and ringOffsetX and
     * ringOffsetY are those slots in pixels. A move of one tile redraws only the slot that wraps
     * round. A larger jump, or fullRedraw being set, falls through to a full redraw.
     */
    private static void scrollTiles() {
        final int oldX = MainScreen.firstTileColumn;
        final int oldY = MainScreen.firstTileRow;
        MainScreen.firstTileColumn = MainScreen.viewX >> 4;
        MainScreen.firstTileRow = MainScreen.viewY >> 4;
        int dxTile = MainScreen.firstTileColumn - oldX;
        final int dyTile = MainScreen.firstTileRow - oldY;
        // Small moves only redraw the new column/row of the wrapping tile buffer
        if (Math.abs(dxTile) < 2 && Math.abs(dyTile) < 2 && !MainScreen.fullRedraw) {
            if (dxTile != 0) {
                int column, newX;
                // Scrolling left steps the ring back one slot, wrapping from 0 to 8, and that slot
                // becomes the new leftmost column, firstTileColumn. Scrolling right reuses the old leftmost
                // slot as the new rightmost column, firstTileColumn + 8.
                if (dxTile < 0) {
                    --MainScreen.ringLeftSlot;
                    if (MainScreen.ringLeftSlot < 0) {
                        MainScreen.ringLeftSlot = 8;
                    }
                    newX = MainScreen.firstTileColumn;
                    column = MainScreen.ringLeftSlot;
                }
                else {
                    column = MainScreen.ringLeftSlot;
                    ++MainScreen.ringLeftSlot;
                    if (MainScreen.ringLeftSlot == 9) {
                        MainScreen.ringLeftSlot = 0;
                    }
                    newX = MainScreen.firstTileColumn + 9 - 1;
                }
                // The reused slot now holds the new column, and only its 11 tiles are drawn.
                MainScreen.columnOffsets[column] = newX;
                MainScreen.ringOffsetX = MainScreen.ringLeftSlot << 4;
                final int px = column << 4;
                for (int j = 0; j < 11; ++j) {
                    final int py = j << 4;
                    // Tile bytes are masked to 0..255 before indexing tileSourceX and tileSourceY. Those
                    // two arrays give the tile's source x and y in tileSheet, and the 16x16
                    // clip copies just that one tile.
                    final int tile = 0xFF & MainScreen.mapTiles[MainScreen.rowOffsets[j] * MainScreen.mapStride + newX];
                    MainScreen.backdropGraphics.setClip(px, py, 16, 16);
                    MainScreen.backdropGraphics.drawImage(MainScreen.tileSheet, px - MainScreen.tileSourceX[tile], py - MainScreen.tileSourceY[tile], 0);
                }
            }
            if (dyTile != 0) {
                int row, newY;
                // Same as the column case: rows wrap 0..10, and the new bottom row is firstTileRow + 10.
                if (dyTile < 0) {
                    --MainScreen.ringTopSlot;
                    if (MainScreen.ringTopSlot < 0) {
                        MainScreen.ringTopSlot = 10;
                    }
                    newY = MainScreen.firstTileRow;
                    row = MainScreen.ringTopSlot;
                }
                else {
                    row = MainScreen.ringTopSlot;
                    ++MainScreen.ringTopSlot;
                    if (MainScreen.ringTopSlot == 11) {
                        MainScreen.ringTopSlot = 0;
                    }
                    newY = MainScreen.firstTileRow + 11 - 1;
                }
                MainScreen.rowOffsets[row] = newY;
                MainScreen.ringOffsetY = MainScreen.ringTopSlot << 4;
                final int py = row << 4;
                for (int j = 0; j < 9; ++j) {
                    final int px = j << 4;
                    final int tile = 0xFF & MainScreen.mapTiles[newY * MainScreen.mapStride + MainScreen.columnOffsets[j]];
                    MainScreen.backdropGraphics.setClip(px, py, 16, 16);
                    MainScreen.backdropGraphics.drawImage(MainScreen.tileSheet, px - MainScreen.tileSourceX[tile], py - MainScreen.tileSourceY[tile], 0);
                }
            }
            return;
        }
        redrawTiles();
    }
    
    /**
     * The four copies are spaced 144 and 176 apart, which is the 9x11 ring in pixels, so the wrap
     * seam is always covered. For example, viewX 37 with ringOffsetX 32 gives x = -5 - 32 = -37.
     */
    private static void drawBackground() {
        final int x = -(MainScreen.viewX & 0xF) - MainScreen.ringOffsetX;
        final int y = -(MainScreen.viewY & 0xF) - MainScreen.ringOffsetY;
        MainScreen.screenGraphics.setClip(0, 0, 128, 160);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, x, y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, 144 + x, y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, x, 176 + y, 0);
        MainScreen.screenGraphics.drawImage(MainScreen.backdropImage, 144 + x, 176 + y, 0);
    }
    
    /**
     * The status strip is 128x16 and made once. It must exist before renderStatusStrip or drawHud run.
     */
    private static void ensureStatusStrip() {
        if (MainScreen.stripImage == null) {
            MainScreen.stripImage = Image.createImage(128, 16);
            MainScreen.stripGraphics = MainScreen.stripImage.getGraphics();
        }
    }
    
    private static void drawHud(final Graphics graphics) {
        // Frame 421 goes at the top-left, with the status strip drawn over it.
        drawFrame(graphics, 421, 0, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(MainScreen.stripImage, 0, 0, 0);
        // The shift binds tighter than &, so this is (1 << levelNumber) & 0x8080. It is true only for
        // levelNumber 7 or 15. The bossBarMax > 0 check avoids division by zero.
        if ((1 << MainScreen.levelNumber & 0x8080) != 0x0 && MainScreen.bossBarMax > 0) {
            // Draws the boss bar background, then its fill clipped at the current value.
            drawClippedFrame(graphics, 434, 38, 17, 0, 63, 0, 160);
            // The bar fills 25 pixels from x 38. For example, bossBarValue 30 with bossBarMax 60 reaches x
            // 50.
            drawClippedFrame(graphics, 440, 38, 17, 0, 38 + MainScreen.bossBarValue * 25 / MainScreen.bossBarMax, 0, 160);
            drawFrame(graphics, 441, 64, 16);
        }
        // Soft key frames show during play, but not while the shop is queued.
        if (MainScreen.gameState == 112 && MainScreen.nextState != 120) {
            drawFrame(graphics, 423, 0, 160);
            drawFrame(graphics, 427, 0, 160);
            drawFrame(graphics, 422, 128, 160);
            drawFrame(graphics, 426, 128, 160);
        }
    }
    
    /**
     * Redraws the whole status strip. inShop moves the money and hides the weapon, for the copy
     * the shop shows.
     */
    private static void renderStatusStrip(final boolean inShop) {
        MainScreen.stripGraphics.setClip(0, 0, 128, 16);
        MainScreen.stripGraphics.setColor(0);
        MainScreen.stripGraphics.fillRect(0, 0, 128, 16);
        drawFrame(MainScreen.stripGraphics, 420, 0, 0);
        drawFrame(MainScreen.stripGraphics, 429, 31, 0);
        drawFrame(MainScreen.stripGraphics, 430, 76, 0);
        drawFrame(MainScreen.stripGraphics, 429, 73, 0);
        drawFrame(MainScreen.stripGraphics, 430, 128, 0);
        // Lives are drawn as one frame per count, frame 203 + lifeCount.
        drawFrame(MainScreen.stripGraphics, 203 + MainScreen.lifeCount, 20, 3);
        drawStatusBars();
        drawEnergyBar();
        drawMoney(inShop);
        drawWeapon(inShop);
    }
    
    private static void drawStatusBars() {
        drawFrame(MainScreen.stripGraphics, 434, 38, 1);
        // Health is out of 100 and armourPoints out of 200, each mapped onto the same 25 pixels.
        // armourLevel 2 fills the bar.
        drawClippedFrame(MainScreen.stripGraphics, 435, 38, 1, 0, 38 + MainScreen.hitPoints[0] * 25 / 100, 0, 160);
        drawFrame(MainScreen.stripGraphics, 436, 64, 0);
        drawClippedFrame(MainScreen.stripGraphics, 434, 38, 6, 0, 38 + MainScreen.armourLevel * 100 * 25 / 200, 0, 160);
        drawClippedFrame(MainScreen.stripGraphics, 439, 38, 6, 0, 38 + MainScreen.armourPoints * 25 / 200, 0, 160);
        drawFrame(MainScreen.stripGraphics, 442, 64, 5);
    }
    
    private static void drawEnergyBar() {
        drawFrame(MainScreen.stripGraphics, 434, 38, 11);
        // The energy fill shows only when an energy weapon is usable: the beam, or weapon slot 2.
        if (MainScreen.beamUnlocked || MainScreen.weaponLevels[2] >= 0) {
            drawClippedFrame(MainScreen.stripGraphics, 437, 38, 11, 0, 38 + MainScreen.weaponEnergy * 25 / 200, 0, 160);
        }
        drawFrame(MainScreen.stripGraphics, 438, 64, 10);
    }
    
    /**
     * inShop shifts the money 13 pixels left and 4 pixels up, and hides the weapon.
     */
    private static void drawMoney(final boolean inShop) {
        int dx = 0, dy = 0, dz = 0;
        if (inShop) {
            dx = -13;
            dy = -4;
            dz = -10;
        }
        // dz moves the money icon 10 pixels left in the shop.
        drawFrame(MainScreen.stripGraphics, 431, 109 + dz, 0);
        drawNumber(MainScreen.stripGraphics, 100 + dx, 10 + dy, MainScreen.money);
    }
    
    private static void drawWeapon(final boolean inShop) {
        if (!inShop) {
            drawFrame(MainScreen.stripGraphics, 453 + MainScreen.weaponSlot, 78, 0);
            drawNumber(MainScreen.stripGraphics, 94, 1, MainScreen.weaponAmmo[MainScreen.weaponSlot]);
        }
    }
    
    /**
     * Draws value as two digit frames from 443 to 452, tens then units 5 pixels apart, capped at
     * 99, so 7 shows as 07. Unlike the text version, this overload takes no font and draws sprite
     * frames.
     */
    private static void drawNumber(final Graphics graphics, final int x, final int y, int value) {
        if (value > 99) {
            value = 99;
        }
        drawFrame(graphics, 443 + value / 10, x, y);
        drawFrame(graphics, 443 + value % 10, x + 5, y);
    }
    
    private static void drawEffects() {
        // Slot order is drawing order, so later slots appear on top.
        for (int i = 0; i < 30; ++i) {
            final byte effect = MainScreen.effectType[i];
            int x = MainScreen.effectX[i] - MainScreen.viewX;
            int y = MainScreen.effectY[i] - MainScreen.viewY;
            if (effect != 0) {
                final short timer = MainScreen.effectTimer[i];
                // Adjacent tableRowStarts entries give the frame count of animation 3 + effect. It
                // must be at least 1, or the % below throws.
                final int frameCount = MainScreen.tableRowStarts[3 + effect + 1] - MainScreen.tableRowStarts[3 + effect];
                // A timer magnitude of 2, its value after one updateSlots step, draws frame 0.
                final int frame = (((timer > 0) ? timer : (-timer)) - 2) % frameCount;
                if (effect >= 16 && effect <= 20) {
                    x += MainScreen.bobX;
                    y += MainScreen.bobY;
                }
                switch (effect) {
                    case 1: {
                        MainScreen.screenGraphics.setClip(0, 0, 128, 160);
                        MainScreen.screenGraphics.setColor(16715792);
                        System.out.println("G.proj_dy[i] = " + (MainScreen.effectVelY[i]));
                        MainScreen.screenGraphics.fillRect(MainScreen.facingLeft[MainScreen.effectVelX[i]] ? (x - (0xFF & MainScreen.effectVelY[i])) : x, MainScreen.effectY[i] - MainScreen.viewY - 1, 0xFF & MainScreen.effectVelY[i], 3);
                        break;
                    }
                    case 8: {
                        drawObjectGroupMirrored(MainScreen.screenGraphics, getTableValue(11, frame), x, y, 0, 128, 0, 160, MainScreen.facingLeft[MainScreen.effectVelX[i]]);
                        break;
                    }
                    default: {
                        // The general case mirrors when effectVelX is negative. Beams (1) and
                        // type 8 instead follow the facing of the entity stored in effectVelX.
                        drawObjectGroupMirrored(MainScreen.screenGraphics, getTableValue(3 + effect, frame), x, y, 0, 128, 0, 160, MainScreen.effectVelX[i] < 0);
                        break;
                    }
                }
            }
        }
    }
    
    private static void drawEntities() {
        for (int i = MainScreen.entityCount - 1; i >= 0; --i) {
            MainScreen.weaponOverlay = -1;
            MainScreen.sprite75Overlay = -1;
            MainScreen.sprite73Overlay = -1;
            byte kindValue;
            if ((kindValue = MainScreen.kind[i]) > 0) {
                if (kindValue <= 38) {
                    if (MainScreen.posX[i] > MainScreen.viewX - 32 && MainScreen.posX[i] < MainScreen.viewX + 128 + 32) {
                        if (MainScreen.posY[i] > MainScreen.viewY - 16) {
                            if (MainScreen.posY[i] < MainScreen.viewY + 160 + 16 << 1) {
                                int clipFrame = -1;
                                int clipBottom = 160;
                                int clipTop = 0;
                                final int baseFrame = getTableValue(133, kindValue);
                                switch (kindValue) {
                                    case 1: {
                                        MainScreen.weaponOverlay = MainScreen.weaponSlot;
                                        if (MainScreen.parentIndex[i] > 0) {
                                            if (MainScreen.state[i] == 2) {
                                                clipFrame = getTableValue(baseFrame + 9, 0);
                                                break;
                                            }
                                            clipFrame = getTableValue(baseFrame + 7, 0);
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
                                        MainScreen.weaponOverlay = (((kindValue < 7) ? (kindValue - 3) : (kindValue - 7 + 1)) >> 1);
                                        MainScreen.sprite75Overlay = getTableValue(28, kindValue);
                                        MainScreen.sprite73Overlay = getTableValue(29, kindValue);
                                        clipFrame = getTableValue(baseFrame + MainScreen.state[i], MainScreen.animTimer[i]);
                                        break;
                                    }
                                    case 13: {
                                        if (i == MainScreen.grabberIndex) {
                                            clipFrame = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 14: {
                                        if (MainScreen.velY[i] == MainScreen.playerIndex) {
                                            MainScreen.weaponOverlay = MainScreen.weaponSlot;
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
                                        clipBottom = MainScreen.posY[MainScreen.parentIndex[i]] - MainScreen.viewY + ((MainScreen.kind[MainScreen.parentIndex[i]] == 14) ? -6 : 4);
                                    }
                                }
                                if (clipFrame < 0) {
                                    clipFrame = getTableValue(baseFrame + MainScreen.state[i], MainScreen.animTimer[i]);
                                }
                                // States 20 and 21 blink: from animTimer 8 upward, frame 0 is used
                                // on even levelFrame ticks.
                                if (MainScreen.state[i] == 17 || (flashing && MainScreen.animTimer[i] >= 8 && (MainScreen.levelFrame & 0x1) == 0x0)) {
                                    clipFrame = 0;
                                }
                                if (clipFrame > 0 && kindValue == 1) {
                                    int overlayFrame = 0;
                                    if (MainScreen.state[i] == 3) {
                                        overlayFrame = 54 + MainScreen.animTimer[i];
                                    }
                                    else if (MainScreen.fallCounter > 0) {
                                        overlayFrame = 51 + MainScreen.fallCounter;
                                    }
                                    drawObjectGroupMirrored(MainScreen.screenGraphics, overlayFrame, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY, 0, 128, clipTop, clipBottom, MainScreen.facingLeft[i]);
                                }
                                if (clipFrame != 0 && MainScreen.state[i] >= 18) {
                                    clipFrame = getTableValue(baseFrame, 0);
                                }
                                drawObjectGroupMirrored(MainScreen.screenGraphics, clipFrame, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY, 0, 128, clipTop, clipBottom, MainScreen.facingLeft[i]);
                                // grabberIndex serves as an entity index here, and a negative value
                                // means none. Kind 13 draws only for that entity.
                                if (kindValue == 1 && MainScreen.grabberIndex >= 0) {
                                    drawObjectGroupMirrored(MainScreen.screenGraphics, getTableValue(97, MainScreen.animTimer[MainScreen.grabberIndex]), MainScreen.posX[MainScreen.grabberIndex] - MainScreen.viewX, MainScreen.posY[MainScreen.grabberIndex] - MainScreen.viewY, 0, 128, clipTop, clipBottom, MainScreen.facingLeft[MainScreen.grabberIndex]);
                                }
                                if (flashing) {
                                    // The overlay cycles through 3 frames, each held for 4 levelFrame
                                    // ticks.
                                    drawObjectSprites(45 + (MainScreen.levelFrame >> 2) % 3, MainScreen.posX[i] - MainScreen.viewX, MainScreen.posY[i] - MainScreen.viewY);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


	private static void drawObjects(int startIndex, int endIndex) {
		for (int index = startIndex; index <= endIndex; index++) {
			byte kindValue = kind[index];
			int frameBase = getTableValue(133, kindValue);
			int drawX = posX[index] - viewX;
			int drawY = posY[index] - viewY;
			int frame = -1;
			if (kindValue >= 91 && kindValue <= 99) {
				drawX += bobX;
				drawY += bobY;
			}
			switch (kindValue) {
			case 0:
				continue;
			case 76:
				if (parentIndex[index] > 0 && velX[parentIndex[index]] > 0) {
					frame = 0;
					break;
				}
			case 52:
			case 75:
				frame = getTableValue(0, kindValue - 50) + velX[index];
				break;
			case 55:
			case 56:
			case 57:
				if (velX[index] == 1) {
					frame = 267;
					break;
				}
				if (velX[index] > 1) {
					continue;
				}
				break;
			case 58:
				frame = getTableValue(0, kindValue - 50)
						+ (levelFrame >> 1) % 4;
				break;
			case 61:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 86:
			case 87:
			case 88:
				// Adding posX puts objects of the same kind out of step. The frame count is the
				// gap between two tableRowStarts entries.
				frame = getTableValue(frameBase,
						(levelFrame + posX[index])
								% (tableRowStarts[frameBase + 1] - tableRowStarts[frameBase]));
				break;
			case 62: {
				int span = posY[parentIndex[index]] - posY[index];
				for (int offset = (levelFrame * 2 + velY[index]) % 64; offset < span; offset += 64) {
					if (span != 0) {
						frame = 415 + offset * 5 / span;
					}
					drawObjectSprites(frame, drawX, posY[index] + offset - viewY);
				}
				continue;
			}
			case 71: {
				short spawner = parentIndex[index];
				int spawnerX = posX[spawner] - viewX;
				int spawnerY = posY[spawner] - viewY;
				// Sprites are clipped to 40 px either side of the spawner.
				drawClippedFrame(screenGraphics, 337 + (levelFrame & 1), spawnerX, spawnerY, spawnerX
						- 40, spawnerX + 40, 0, 160);
				frameBase = getTableValue(133, 32);
				drawClippedFrame(
						screenGraphics,
						getTableValue(frameBase, animTimer[spawner]),
						spawnerX, spawnerY, spawnerX - 40, spawnerX + 40, 0, 160);
				if (state[spawner] == 2) {
					frame = getTableValue(123, velX[spawner]);
					break;
				}
				frame = 304;
				break;
			}
			case 74:
				if (velX[index] == 0) {
					frame = getTableValue(113, (levelFrame >> 1) % 20);
					break;
				}
				frame = 0;
				break;
			case 89: {
				short platform = parentIndex[index];
				short startX = posX[index];
				short endX = posX[platform];
				for (int x = startX; x < endX; x += 65) {
					drawClippedFrame(screenGraphics, 410, x - viewX, drawY, startX
							- viewX, endX - viewX, 0, 160);
				}
				int frame2;
				if (velY[index] == 0) {
					if (velX[index] < 8) {
						frame2 = getTableValue(128, velX[index]);
					} else {
						frame2 = 411;
					}
				} else if (velY[index] == 1) {
					frame2 = 411;
				} else {
					frame2 = 414;
				}
				drawClippedFrame(screenGraphics, frame2, startX + velX[platform] - 30
						- viewX, drawY, startX - viewX, endX - viewX, 0,
						160);
				drawClippedFrame(screenGraphics, frame2, startX + velY[platform] - 30
						- viewX, drawY, startX - viewX, endX - viewX, 0,
						160);
				continue;
			}
			}
			if (frame == -1) {
				frame = getTableValue(0, kindValue - 50);
			}
			drawObjectSprites(frame, drawX, drawY);
		}
	}

	private static DataInputStream readRecordStream(
			String recordName) throws Exception {
		recordStore = RecordStore.openRecordStore(recordName, false);
		byte[] record = recordStore.getRecord(1);
		recordStore.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	private static void writeRecord(String recordName,
			ByteArrayOutputStream stream) {
		try {
			deleteRecord(recordName);
			recordStore = RecordStore.openRecordStore(recordName, true);
			recordStore.addRecord(stream.toByteArray(), 0, stream.size());
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}
	}

	private static boolean recordExists(String recordName) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName,
					false);

			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static void saveGame() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(levelNumber);
			out.writeInt(levelFrame);
			out.writeByte(difficulty);
			out.writeBoolean(cutsceneActive);
			out.writeByte(cutscenePhase);
			out.writeBoolean(quakeActive);
			out.writeBoolean(soundOn);
			out.writeInt(viewX);
			out.writeInt(viewY);
			out.writeInt(prevPlayerX);
			out.writeInt(respawnX);
			out.writeInt(respawnY);
			out.writeByte(playerIndex);
			out.writeByte(viewEntity);
			out.writeInt(money);
			out.writeInt(dropCount);
			out.writeByte(weaponSlot);
			out.writeByte(shotSlot);
			out.writeByte(shotCooldown);
			out.writeByte(altShotCooldown);
			out.writeByte(armourLevel);
			out.writeByte(platformTimer);
			out.writeBoolean(beamUnlocked);
			out.writeInt(warpX);
			out.writeInt(warpY);
			out.writeByte(warpPlatform);
			out.writeInt(bossBarValue);
			out.writeByte(exitPlatform);
			out.writeByte(startPlatform);
			out.writeByte(lifeCount);
			out.writeByte(grabberIndex);
			out.writeByte(jumpDirection);
			out.writeShort(armourPoints);
			out.writeByte(fallCounter);
			out.writeInt(weaponEnergy);
			out.writeBoolean(cheatFlag);
			out.write(weaponLevels);
			out.write(weaponAmmo);
			out.write(kind);
			writeShortArray(out, posX);
			writeShortArray(out, posY);
			writeShortArray(out, velX);
			writeShortArray(out, velY);
			out.write(state);
			out.write(animTimer);
			writeShortArray(out, stunTimer);
			writeBooleanArray(out, facingLeft);
			writeShortArray(out, hitPoints);
			writeShortArray(out, targetIndex);
			writeShortArray(out, parentIndex);
			out.write(effectType);
			writeShortArray(out, effectX);
			writeShortArray(out, effectY);
			writeShortArray(out, effectTimer);
			out.write(effectVelX);
			out.write(effectVelY);
			out.flush();
			writeRecord("ss_save", stream);
		} catch (Exception ex) {
		}
	}

	private static void loadGame() {
		try {
			DataInputStream stream = readRecordStream("ss_save");

			levelNumber = stream.readByte();
			levelFrame = stream.readInt();
			difficulty = stream.readByte();
			System.gc();
			// loadLevel must run here, after levelNumber and difficulty are read and before any array
			// is read. It sets entityCount and actorCount, which give the array lengths below. It
			// also resets levelFrame to 0.
			loadLevel();
			System.gc();
			cutsceneActive = stream.readBoolean();
			cutscenePhase = stream.readByte();
			quakeActive = stream.readBoolean();
			soundOn = stream.readBoolean();
			viewX = stream.readInt();
			viewY = stream.readInt();
			prevPlayerX = stream.readInt();
			respawnX = stream.readInt();
			respawnY = stream.readInt();
			playerIndex = stream.readByte();
			viewEntity = stream.readByte();
			money = stream.readInt();
			dropCount = stream.readInt();
			weaponSlot = stream.readByte();
			shotSlot = stream.readByte();
			shotCooldown = stream.readByte();
			altShotCooldown = stream.readByte();
			armourLevel = stream.readByte();
			platformTimer = stream.readByte();
			beamUnlocked = stream.readBoolean();
			warpX = stream.readInt();
			warpY = stream.readInt();
			warpPlatform = stream.readByte();
			bossBarValue = stream.readInt();
			exitPlatform = stream.readByte();
			startPlatform = stream.readByte();
			lifeCount = stream.readByte();
			grabberIndex = stream.readByte();
			jumpDirection = stream.readByte();
			armourPoints = stream.readShort();
			fallCounter = stream.readByte();
			weaponEnergy = stream.readInt();
			cheatFlag = stream.readBoolean();
			weaponLevels = readByteArray(stream, 3);
			weaponAmmo = readByteArray(stream, 3);
			kind = readByteArray(stream, entityCount);
			posX = readShortArray(stream, entityCount);
			posY = readShortArray(stream, entityCount);
			velX = readShortArray(stream, entityCount);
			velY = readShortArray(stream, entityCount);
			state = readByteArray(stream, actorCount);
			animTimer = readByteArray(stream, actorCount);
			stunTimer = readShortArray(stream, actorCount);
			facingLeft = readBooleanArray(stream, actorCount);
			hitPoints = readShortArray(stream, actorCount);
			targetIndex = readShortArray(stream, actorCount);
			parentIndex = readShortArray(stream, entityCount);
			effectType = readByteArray(stream, 30);
			effectX = readShortArray(stream, 30);
			effectY = readShortArray(stream, 30);
			effectTimer = readShortArray(stream, 30);
			effectVelX = readByteArray(stream, 30);
			effectVelY = readByteArray(stream, 30);
			// viewEntity is forced to -1 after a load, whatever value was saved.
			viewEntity = -1;
		} catch (Exception ex) {
		}
	}

	private static void loadTables() {
		DataInputStream stream = openResource("/dw");
		try {
			tableRowCount = stream.readShort();
			tableCellCount = stream.readShort();
			tableRowStarts = readShortArray(stream, tableRowCount);
			tableCells = readShortArray(stream, tableCellCount);
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static void ensureSpriteSheet(int index) {
		if (index < 24 && spriteImages[index] == null) {
			System.gc();
			spriteImages[index] = loadImage(new StringBuffer().append("m")
					.append(index).toString());
			System.gc();
		}
	}

	private static void loadAllSpriteSheets() {
		System.gc();
		for (int index = 0; index < 24; index++) {
			System.gc();
			if (spriteImages[index] == null) {
				spriteImages[index] = loadImage(new StringBuffer().append("m")
						.append(index).toString());
				System.gc();
			}
		}
		System.gc();
	}

	private static void loadLevel() {
		bossBarValue = 0;
		dropCount = 0;
		ridePlatform = -1;
		rideFrame = 0;
		cutsceneActive = false;
		quakeActive = false;
		bossHealing = false;
		steadyViewY = 0;
		steadyViewX = 0;
		groupRange = new short[122];
		levelFrame = 0;
		lastEntityIndex = 0;
		grabberIndex = -1;
		exitPlatform = -1;
		bossIndex = -1;
		platformTimer = -1;
		warpY = -1;
		warpX = -1;
		frontBandFirst = 1000;
		backBandFirst = 1000;
		frontBandLast = 0;
		backBandLast = 0;
		lifeLost = false;
		waitFrame(0);
		jumpHeld = false;
		// highestLevel keeps the highest level reached and is stored before the old level is
		// released.
		if (levelNumber > highestLevel) {
			highestLevel = levelNumber;
		}
		byte world = 0;
		saveOptions();
		kind = null;
		state = null;
		animTimer = null;
		state = null;
		mapTiles = null;
		posY = null;
		posX = null;
		hitPoints = null;
		facingLeft = null;
		System.gc();
		tileSheet = null;
		System.gc();
		waitFrame(100);
		try {
			DataInputStream stream = openResource("/bin");
			// skip the blocks of the preceding levels
			for (int level = 0; level < levelNumber; level++) {
				stream.skipBytes(stream.readShort());
			}
			stream.readShort();
			// world keeps the world id, which also names the tile image "/t" + world below.
			world = stream.readByte();
			loadWorldData(world);
			mapStride = stream.readShort();
			mapRows = stream.readShort();
			// The mapStride + 1 spare bytes after the tiles let a lookup at y == bottomLimit or x
			// == pixelWidth stay in bounds. For example, mapStride 20 and mapRows 10 give 200 tiles
			// and an array of 221.
			int tileCount = mapStride * mapRows;
			mapTiles = new byte[tileCount + mapStride + 1];
			for (int index = 0; index < tileCount; index++) {
				mapTiles[index] = (byte) stream.readUnsignedByte();
			}
			// Tiles are 16 px. With mapStride 40, pixelWidth is 640, rightLimit is 624 and maxViewX is
			// 511.
			pixelWidth = mapStride << 4;
			rightLimit = pixelWidth - 16;
			bottomLimit = mapRows << 4;
			maxViewX = pixelWidth - 128 - 1;
			maxViewY = bottomLimit - 160 - 1;
			walkFrames = 0;
			entityCount = stream.readUnsignedByte();
			kind = readByteArray(stream, entityCount);
			if (mapStride >= 128) {
				posX = readShortArray(stream, entityCount);
			} else {
				posX = readShiftedShortArray(stream, entityCount, 3);
			}
			posY = readShortArray(stream, entityCount);
			int groupStart = 0;
			byte groupKind = 0;
			// first entity index of every kind
			for (int index = 0; index < entityCount; index++) {
				if (kind[index] != groupKind) {
					for (int groupId = groupKind + 1; groupId <= kind[index]; groupId++) {
						groupRange[groupId] = (short) index;
					}
					groupKind = kind[index];
				}
				if (groupKind <= 23) {
					lastEntityIndex = index;
				}
			}
			for (int index = groupKind + 1; index <= 121; index++) {
				groupRange[index] = (short) entityCount;
			}
			velX = new short[entityCount];
			velY = new short[entityCount];
			byte[] flags = new byte[entityCount];
			for (int index = 0; index < entityCount; index++) {
				flags[index] = (byte) stream.readUnsignedByte();
			}
			parentIndex = readShiftedShortArray(stream, entityCount, 0);
			actorCount = stream.readUnsignedByte();
			facingLeft = new boolean[actorCount];
			state = new byte[actorCount];
			animTimer = new byte[actorCount];
			hitPoints = new short[actorCount];
			stunTimer = new short[actorCount];
			targetIndex = new short[actorCount];
			for (int index = 0; index < actorCount; index++) {
				// Bit number difficulty of an entity's flag byte decides whether it exists at this
				// difficulty. Dropped entities get kind 0, which drawObjects skips. Only the first
				// actorCount entities are filtered, and groupRange keeps their kinds as loaded.
				if ((flags[index] & 1 << difficulty) == 0) {
					kind[index] = 0;
				}
				hitPoints[index] = (short) getTableValue(146, kind[index]);
			}
			int markerIndex = -1;
			for (int index = 0; index < entityCount; index++) {
				switch (kind[index]) {
				case 14:
					if (levelNumber == 7) {
						bossBarMax = ++bossBarValue;
					}
					break;
				case 15:
					kind[index] = 14;
					setEntityState(index, 4);
					break;
				case 37:
					markerIndex = index;
					break;
				case 53:
				case 54:
					velX[index] = (short) (kind[index] - 53);
					// (1 << levelNumber) & 0x6000 is nonzero only for levels 13 and 14.
					if ((1 << levelNumber & 0x6000) != 0
							&& kind[parentIndex[index]] == 108) {
						velY[index] = (short) markerIndex;
					}
					break;
				case 62:
					int span = posY[parentIndex[index]]
							- posY[index];
					velY[index] = (short) randomInt(span);
					break;
				case 74:
					if (parentIndex[index] != 0) {
						velX[index] = (short) (kind[parentIndex[index]] == 59 ? 1
								: 0);
					}
					break;
				case 107:
					stunTimer[parentIndex[index]] = (short) index;
					break;
				case 108:
					if (kind[parentIndex[index]] == 108) {
						velX[parentIndex[index]] = (short) index;
						velY[index] = parentIndex[index];
						break;
					}
					targetIndex[parentIndex[index]] = (short) index;
					break;
				case 120:
					if (parentIndex[index] != 0) {
						exitPlatform = parentIndex[index];
					}
					break;
				}
				if (kind[index] >= 50 && kind[index] <= 99) {
					if (backBandFirst > index) {
						backBandFirst = index;
					}
					frontBandLast = index;
					backBandLast = index;
					continue;
				}
				if (kind[index] >= 100 && kind[index] <= 119) {
					if (frontBandFirst > index) {
						frontBandFirst = index;
					}
					frontBandLast = index;
				}
			}
			for (int index = 0; index < entityCount; index++) {
				if (kind[index] >= 0) {
					switch (kind[index]) {
					case 14:
					case 105:
					case 106:
						velY[index] = -1;
						break;
					case 54:
						if ((1 << levelNumber & 0x6000) != 0) {
							for (int target = groupRange[108]; target < groupRange[109]; target++) {
								if (parentIndex[index] == target) {
									parentIndex[target] = (short) index;
								}
							}
						}
						break;
					case 71:
						hitPoints[parentIndex[index]] = (short) index;
						break;
					}
				}
			}
			for (int index = 0; index < actorCount; index++) {
				if (kind[index] >= 0)
					switch (kind[index]) {
					case 12:
						bossIndex = index;
						bossBarMax = hitPoints[index];
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						facingLeft[index] = randomInt(1) == 0;
						break;
					case 16:
					case 22:
					case 23:
					case 24:
						break;
					case 38:
						int floorY;
						if ((floorY = findFloorY(index, 2,
								posX[index], posY[index],
								posY[index] + 110, false)) >= 0) {
							hitPoints[index] = (short) floorY;
						} else {
							hitPoints[index] = (short) bottomLimit;
						}
						continue;
					default:
						continue;
					}
				else
					continue;
				placeActor(index);
				if (kind[parentIndex[index]] == 32) {
					setEntityState(index, 8);
				} else if (kind[parentIndex[index]] == 14) {
					setEntityState(index, 17);
				}
			}
			respawnX = posX[0];
			respawnY = posY[0];
			stream.close();
			System.gc();
			for (int s = 0; s < 30; s++) {
				effectType[s] = 0;
			}
			fullRedraw = true;
		} catch (Exception ex) {
		}
		System.gc();
		if ((1 << levelNumber & 1) != 0) {
			setEntityState(0, 3);
			cutsceneActive = true;
		}
		heroStartState = state[0];
		startPlatform = -1;
		short firstParent = parentIndex[0];
		try {
			System.gc();
			System.out.println(new StringBuffer().append("mem (9) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
			tileSheet = loadImage(new StringBuffer().append("/t")
					.append(world).toString());
			System.gc();
			System.out.println(new StringBuffer().append("mem (10) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
			loadAllSpriteSheets();
			System.gc();
			System.out.println(new StringBuffer().append("mem (11) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
		} catch (Exception ex) {
		}
		System.gc();
		setTextArea(53, 0);
		wrapText(43 + levelNumber);
		System.out.println(new StringBuffer().append("after load level = ")
				.append(Runtime.getRuntime().freeMemory()).toString());
		setupHero();
		hitPoints[0] = (short) savedHealth;
		updateViewBounds();
		if ((1 << levelNumber & 0x3b32) != 0) {
			startPlatform = firstParent;
			targetIndex[0] = (short) startPlatform;
			switch (kind[startPlatform]) {
			case 35:
				if (posY[0] < bottomLimit >> 1) {
					posY[0] = 0;
				} else {
					posY[0] = (short) (bottomLimit + 32);
				}
				break;
			case 37:
				velY[startPlatform] = 2;
				stunTimer[startPlatform] = parentIndex[startPlatform];
				targetIndex[startPlatform] = parentIndex[startPlatform];
				break;
			}
			posY[startPlatform] = (short) (posY[0] + 4);
			cutsceneActive = true;
		}
		heldKeys = 0;
		if (pendingAction != 1007) {
			saveGame();
			waitFrame(1500);
		}
		if (worldId == 0) {
			initSnow();
		}
	}

	private static void placeActor(int index) {
		int floorY;
		if ((floorY = findFloorY(index, 2, posX[index],
				posY[index] - 16, posY[index] + 32, true)) >= 0) {
			posY[index] = (short) floorY;
			setEntityState(index, 0);
		} else {
			setEntityState(index, 2);
		}
	}

	private static void loadWorldData(int newId) {
		if (worldId == newId) {
			return;
		}
		worldId = newId;
		DataInputStream stream = openResource("/w");
		try {
			for (int index = 0; index <= worldId; index++) {
				// Entries have varying length, so each earlier one is parsed and overwritten.
				// After the loop the tables hold entry worldId.
				int count = stream.readUnsignedByte();
				tileSourceX = readShiftedShortArray(stream, count, 0);
				tileSourceY = readShiftedShortArray(stream, count, 0);
				tileTypes = readByteArray(stream, count);
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static int addEffect(int type, int x, int y, int sprite, int frame,
			int timer) {
		if (type == 10) {
			triggerSound(4);
		}
		for (int slot = 1; slot < 30; slot++) {
			if (effectType[slot] == 0) {
				effectType[slot] = (byte) type;
				effectX[slot] = (short) x;
				effectY[slot] = (short) y;
				effectVelX[slot] = (byte) sprite;
				effectVelY[slot] = (byte) frame;
				effectTimer[slot] = (byte) timer;
				return slot;
			}
		}
		return -1;
	}

	private static int probeTileHeight(int x, int y, int minType) {
		byte tileType;
		if ((tileType = tileTypes[0xff & mapTiles[(y >> 4) * mapStride
				+ (x >> 4)]]) >= minType) {
			int height;
			if ((height = tileHeight(tileType, x & 0xf)) < 0) {
				return -1;
			}
			int top;
			if ((top = (y & ~0xf) + height) < y) {
				return top;
			}
		}
		return -1;
	}


	private static int findPlatform(int idx, int x, int yTop, int yBottom)
	{
		if (yTop > yBottom)
		{
			return -1;
		}
		int delta = x - posX[idx];
		int offset = 0;
		int y = 0;
		switch (kind[idx])
		{
			case 34:
			case 35:
				offset = 17;
				y = posY[idx] - 4;
				break;
			case 36:
			case 37:
				offset = 40;
				y = posY[idx] - 4;
				break;
			default:
				break;
		}
		if (delta < offset && -delta < offset && yBottom >= y && yTop - 2 <= y)
		{
			return y;
		}
		return -1;
	}

	/*
	 * Finds the floor y below x between y and y_max, checking moving platforms
	 * first when can_update is set. Returns -1 if there is none.
	 */
	private static int findFloorY(int idx, int layer, int x, int y, int y_max, boolean can_update)
	{
		int result = -1;
		int foundPlatform = -1;
		short curPlatform = -1;

		if (can_update)
		{
			if (idx >= 0)
			{
				if (idx == playerIndex)
				{
					curPlatform = targetIndex[playerIndex];
				}
				targetIndex[idx] = -1;
			}
			for (int candidate = groupRange[34]; candidate < groupRange[38]; candidate++)
			{
				int platformY;
				if ((platformY = findPlatform(candidate, x, y, y_max)) >= 0)
				{
					if (candidate != curPlatform && idx == playerIndex && ridePlatform == candidate &&
							levelFrame - rideFrame < 4)
					{
						System.out.println(levelFrame + " platform pass ");
						break;
					}
					foundPlatform = candidate;
					result = platformY;
				}
			}
		}
		if (y >= bottomLimit)
		{
			return -1;
		}
		if (y_max > bottomLimit)
		{
			y_max = bottomLimit;
		}
		int xInTile = x & 0xf;
		int row = y >> 4;
		int index = row * mapStride + (x >> 4);
		int lastRow = y_max >> 4;
		int floorY = -1;
		for (; row <= lastRow; row++)
		{
			byte tile;
			if ((tile = tileTypes[0xff & mapTiles[index]]) >= layer)
			{
				if ((floorY = (row << 4) + tileHeight(tile, xInTile)) >= y && floorY <= y_max)
				{
					break;
				}
				floorY = -1;
			}
			index += mapStride;
		}
		// A tile surface above the platform top wins. Otherwise the platform goes into targetIndex
		// and, for the player, is stamped for the 4-frame rule.
		if (result >= 0)
		{
			if (floorY < result && floorY >= 0)
			{
				if (idx == playerIndex)
				{
					System.out.println("!!!oldPlatformIndex = -1");
					ridePlatform = -1;
				}
				return floorY;
			}
			if (idx >= 0)
			{
				targetIndex[idx] = (short) foundPlatform;
				if (idx == playerIndex)
				{
					ridePlatform = foundPlatform;
					rideFrame = levelFrame;
					System.out.println(levelFrame + ") oldPlatformIndex = " + ridePlatform);
				}
			}
			return result;
		}
		// Uses > 0 rather than >= 0, so a floor at y 0 does not clear ridePlatform.
		if (floorY > 0 && idx == playerIndex)
		{
			System.out.println("!!!oldPlatformIndex = -1");
			ridePlatform = -1;
		}
		return floorY;
	}

	private static boolean isSolidAt(int x, int y)
	{
		int index = (y >> 4) * mapStride + (x >> 4);
		byte tile;
		if ((tile = tileTypes[0xff & mapTiles[index]]) != 17 && tile != 29 && tile < 17)
		{
			y -= 12;
			index = (y >> 4) * mapStride + (x >> 4);
		}
		byte tileAt = tileTypes[0xff & mapTiles[index]];
		int tile_h = tileHeight(tileAt, x & 0xf);
		if (tile_h >= 0 && tileAt >= 13 && (index / mapStride << 4) + tile_h < y)
		{
			return true;
		}
		return false;
	}

	/**
	 * Pushes a sprite horizontally out of solid tiles; returns true if it was moved.
	 */
	private static boolean pushOutOfWalls(int idx)
	{
		boolean move = false;

		if (!isSolidAt(posX[idx] + 8, posY[idx]))
		{
			while (isSolidAt(posX[idx] - 8, posY[idx]))
			{
				posX[idx]++;
				log("flyTest check true <--- (move right)" + levelFrame);
				move = true;
			}
		}

		if (!isSolidAt(posX[idx] - 8, posY[idx]))
		{
			while (isSolidAt(posX[idx] + 8, posY[idx]))
			{
				posX[idx]--;
				log("flyTest check true <--- (move left)" + levelFrame);
				move = true;
			}
		}

		log("flyTest new x " + posX[idx] + " y = " + posY[idx]);
		return move;
	}

	// Returns true if the sprite is blocked at (x, y) when moving in the given direction
	private static boolean isBlocked(int idx, int x, int y, boolean entity_will_go_left)
	{
		int entityHeight = entityHeight(idx) - 5;

		if (idx >= 0 && state[idx] == 2 && velY[idx] < 0)
		{
			int tile_index = (y >> 4) * mapStride + (x >> 4);
			byte tile;
			if ((tile = tileTypes[0xff & mapTiles[tile_index]]) >= 13 &&
					(tile_index / mapStride << 4) + tileHeight(tile, x & 0xf) < y)
			{
				return true;
			}
		}

		int x2 = x + (entity_will_go_left ? -8 : 8);
		int y2 = y - 14 - (idx >= 0 && velY[idx] > 0 ? velY[idx] : 0);

		for (int i = groupRange[18]; i < groupRange[20]; i++)
		{
			if (state[i] != 1)
			{
				int deltaX = x2 - posX[i];
				int deltaY = y - posY[i];
				if (deltaX < 12 && -deltaX < 12 && deltaY < 16 && -deltaY < 16)
				{
					return true;
				}
			}
		}

		for (int i = groupRange[14]; i < groupRange[15]; i++)
		{
			if (state[i] != 4)
			{
				int deltaX = x2 - posX[i];
				int deltaY = y - posY[i];
				if (state[i] != 4 && deltaX < 16 && -deltaX < 16 && deltaY < 32 && -deltaY < 60)
				{
					return true;
				}
			}
		}

		for (int i = groupRange[20]; i < groupRange[22]; i++)
		{
			if (kind[i] != 0 && velX[parentIndex[i]] != 1)
			{
				int deltaX = x2 - posX[i];
				int deltaY = y - posY[i];
				if (deltaX < 16 && -deltaX < 16 && deltaY < 32 && -deltaY < 40)
				{
					return true;
				}
			}
		}

		if (idx >= 0)
		{
			for (int i = groupRange[23]; i < groupRange[24]; i++)
			{
				if (kind[i] != 0 && i != idx)
				{
					int deltaX = x2 - posX[i];
					int deltaY = y - posY[i];
					if (deltaX < 30 && -deltaX < 30 && deltaY < 50 && -deltaY < 50)
					{
						return true;
					}
				}
			}
		}

		int probeTile = (y2 >> 4) * mapStride + (x2 >> 4);
		int headTile = (y - entityHeight >> 4) * mapStride + (x2 >> 4);
		int adjacentTileDown = headTile + mapStride;

		byte probeType = tileTypes[0xff & mapTiles[probeTile]];
		int probeHeight = tileHeight(probeType, x2 & 0xf);

		return probeHeight >= 0 && probeType >= 13 &&
				(probeTile / mapStride << 4) + probeHeight < y2
				|| tileTypes[0xff & mapTiles[headTile]] >= 13
				|| adjacentTileDown < probeTile && tileTypes[0xff & mapTiles[adjacentTileDown]] >= 13
				|| probeType >= 13 && (probeType == 29 || probeType >= 17);
	}

	private static int moveHorizontal(int i, int direction)
	{
		short backup = posX[i];
		int newX = posX[i] + direction;
		posX[i] = (short) newX;

		if (posX[i] < 16)
		{
			posX[i] = 16;
		}
		else if (posX[i] > rightLimit)
		{
			posX[i] = (short) rightLimit;
		}
		else if (isBlocked(i, newX, posY[i], direction < 0))
		{
			posX[i] = backup;
		}

		if (state[i] != 2 || velY[i] >= 0)
		{
			int new_y;
			if ((new_y = findFloorY(i, 2, posX[i],
					posY[i] - (state[i] == 2 ? velY[i] : 4 + Math.abs(direction)),
					posY[i] + (state[i] != 2 ? Math.abs(direction) : 0), true)) < 0)
			{
				return 1;
			}

			posY[i] = (short) new_y;
			if (state[i] == 2 && tileTypes[0xff & mapTiles[(new_y - 16 >> 4) * mapStride + (posX[i] >> 4)]] < 13)
			{
				setEntityState(i, 0);
			}
		}
		return 0;
	}

	private static boolean canStandAt(int x, int y)
	{
		if (!isBlocked(-1, x, y, true) && !isBlocked(-1, x, y, false))
		{
			int idx = (y - 16 >> 4) * mapStride + (x >> 4);
			if (idx < mapStride || y < 0)
			{
				return false;
			}
			byte tile = tileTypes[0xff & mapTiles[idx]];
			byte tileUp = tileTypes[0xff & mapTiles[idx - mapStride]];
			if (tileUp < 13 && tile != 17 && tile < 17)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	private static int moveVertical(int i, int diff)
	{
		int headHeight = getTableValue(148, kind[i]) - 5;

		short y0 = posY[i];

		int new_y;
		if ((new_y = posY[i] + diff) >= bottomLimit)
		{
			new_y = bottomLimit;
		}

		if (stunTimer[i] < 0 && i == playerIndex)
		{
			return new_y;
		}

		if (diff < 0)
		{
			int tileIndex;
			// The head row is new_y minus headHeight. On a hit the head snaps to the
			// bottom of the blocking tile row: with offset 30 and new_y 100, head 70 rounds to 64,
			// giving new_y 110. A negative index also counts as a hit but leaves grabberIndex
			// alone.
			if ((tileIndex = (new_y - headHeight >> 4) * mapStride + (posX[i] >> 4)) < 0 ||
					tileTypes[0xff & mapTiles[tileIndex]] >= 13)
			{
				// out of playfield or ceiling hit
				new_y = (new_y - headHeight & ~0xf) + headHeight + 16;
				velY[i] = 0;
				if (grabberIndex >= 0 && tileIndex >= 0)
				{
					setEntityState(grabberIndex, 4);
					grabberIndex = -1;
				}
			}
		}
		else
		{
			int landY;
			if ((landY = findFloorY(i, 2, posX[i], y0, new_y, true)) > 0 && (canStandAt(posX[i], landY) || targetIndex[i] >= 0))
			{
				new_y = landY;
				if (kind[i] == 1)
				{
					// (1 << levelNumber & 1) is nonzero only when levelNumber is 0.
					if (cutsceneActive && (1 << levelNumber & 1) != 0)
					{
						respawnY = landY;
						heroStartState = 0;
						cutsceneActive = false;
					}
					setEntityState(i, 10);
					velX[i] = 0;
				}
				else
				{
					setEntityState(i, 0);
				}
				if (velY[i] >= 0)
				{
					velY[i] = 0;
				}
			}
		}

		return new_y;
	}

	private static boolean addHealth(int health, boolean fromBonus)
	{
		if (!fromBonus && hitPoints[0] >= 100)
		{
			return false;
		}
		hitPoints[0] += health;
		if (hitPoints[0] > 100)
		{
			// Health 90 plus a bonus 25 gives health 100 and armourPoints +15, capped at 100 per
			// armourLevel.
			if (fromBonus)
			{
				armourPoints += hitPoints[0] - 100;
				if (armourPoints > 100 * armourLevel)
				{
					armourPoints = 100 * armourLevel;
				}
			}
			hitPoints[0] = 100;
		}
		return true;
	}

	private static void checkPickup(int i)
	{
		short y = posY[i];
		int x_distance = posX[playerIndex] - posX[i]; // offset from hero to item
		int hero_height = entityHeight(0) + (kind[i] == 120 ? 16 : 0);
		if (x_distance <= 10 && -x_distance <= 10 && y - 5 <= posY[playerIndex] && y >= posY[playerIndex] - hero_height)
		{
			if (kind[i] >= 91 && kind[i] <= 99)
			{
				if (useItem(kind[i]))
				{
					kind[i] = 0;
					return;
				}
			}
			else
			{
				switch (kind[i])
				{
					case 75:
					{
						addHealth(5, false);
						drawStatusBars();
						return;
					}
					case 76:
						weaponEnergy += 5;
						if (weaponEnergy > 200)
						{
							weaponEnergy = 200;
						}
						drawEnergyBar();
						return;
					case 120:
						if (exitPlatform < 0)
						{
							completeLevel();
						}
						return;
					default:
						break;
				}
			}
		}
	}

	private static boolean useItem(int itemKind)
	{
		switch (itemKind)
		{
			case 91:
				if (addHealth(25, false))
				{
					drawStatusBars();
					drawEnergyBar();
					break;
				}
				return false;
			case 92:
				money++;
				weaponEnergy += 100;
				if (weaponEnergy > 200)
				{
					weaponEnergy = 200;
				}
				drawEnergyBar();
				drawMoney(false);
				break;
			case 93:
			case 94:
			case 95:
			{
				int ws = itemKind - 93;
				int wmax = getTableValue(142, ws);
				if (weaponAmmo[ws] == wmax)
				{
					return false;
				}
				weaponAmmo[ws] += getTableValue(141, ws);
				if (weaponAmmo[ws] > wmax)
				{
					weaponAmmo[ws] = (byte) wmax;
				}
				drawWeapon(false);
				break;
			}
			case 96:
				beamUnlocked = true;
				break;
			case 97:
				weaponLevels[1] = 0;
				break;
			case 98:
				weaponLevels[2] = 0;
				break;
			default:
				break;
		}
		triggerSound(7);
		return true;
	}

	private static boolean hurtSprite(int targetIndex, int damage, int sourceKind)
	{
		if (damage == 0)
		{
			return false;
		}

		byte targetKind;
		if ((targetKind = kind[targetIndex]) > 0 && !quakeActive)
		{
			if (sourceKind == 1)
			{
				if (targetKind == 20 || targetKind == 21 || targetKind == 14)
				{
					return false;
				}
			}
			else if (targetKind >= 18 && targetKind <= 21)
			{
				return false;
			}

			// Player damage drains armourPoints first, except from source 15. Damage 30 with
			// armourPoints 10 leaves damage 20 and armourPoints 0. The method still returns true
			// when all damage is absorbed.
			if (targetKind == 1 && sourceKind != 15)
			{
				if (damage > armourPoints)
				{
					damage -= armourPoints;
					armourPoints = 0;
				}
				else
				{
					armourPoints -= damage;
					damage = 0;
				}
			}

			if (hitPoints[targetIndex] <= 0)
			{
				return false;
			}

			if ((hitPoints[targetIndex] -= damage) <= 0)
			{
				hitPoints[targetIndex] = 0;
				stunTimer[targetIndex] = 0;
			}
			else if (kind[targetIndex] != 1 && kind[targetIndex] != 12)
			{
				stunTimer[targetIndex] = 14;
			}
			if (kind[targetIndex] == 1)
			{
				System.out.println("hurt pl");
				drawStatusBars();
				if (hitPoints[targetIndex] <= 0)
				{
					triggerSound(6);
				}
				else
				{
					triggerSound(11);
				}
			}
			return true;
		}
		return false;
	}

	private static void completeLevel()
	{
		savedHealth = hitPoints[0];
		if (++levelNumber > 15)
		{
			nextState = 122;
			return;
		}
		nextState = 120;
		triggerSound(5);
		try
		{
			Thread.sleep(700L);
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Updates switches, teleports, traps and pickable items for one frame.
	 */
	private static void updateSprites()
	{
		for (int index = 0; index < entityCount; index++)
		{
			byte objectKind = kind[index];
			try
			{
				int dx = posX[playerIndex] - posX[index];
				int dy = posY[playerIndex] - posY[index];
				switch (objectKind)
				{
					case 50:
					case 51:
						if (velX[index] > 0)
						{
							velX[index]--;
						}
						if (canGrab && velX[index] == 0 && dx < 20 && -dx < 20 && dy < 20 && -dy < 20)
						{
							addEffect(6, posX[index] + (objectKind == 51 ? -16 : 16), posY[index] - 25,
									objectKind == 51 ? -7 : 7, -4, 1);
							velX[index] = 20;
							canGrab = false;
						}
						continue;
					case 52:
						if (velX[index] == 0)
						{
							if (dx < 14 && -dx < 14 && dy < 7 && -dy < 7)
							{
								velX[index]++;
							}
							continue;
						}
						if (velX[index] < 3)
						{
							if ((levelFrame & 1) == 0)
							{
								velX[index]++;
							}
							continue;
						}
						kind[index] = 0;
						continue;
					case 53:
					case 54:
					case 74:
						if (canGrab && dx < 18 && -dx < 18 && dy - 20 <= 18 && -(dy - 20) <= 18)
						{
							triggerSound(9);
							canGrab = false;
							// Mask 0x6000 holds bits 13 and 14, so this runs only in levelNumber 13
							// or 14 with a kind-37 link. There kinds 53 and 74 do nothing further.
							if ((1 << levelNumber & 0x6000) != 0 && kind[velY[index]] == 37)
							{
								if (objectKind != 54)
								{
									continue;
								}
								short linked = velY[index];
								if (posY[linked] < posY[parentIndex[index]])
								{
									velY[linked] = 2;
								}
								else
								{
									velY[linked] = -2;
								}
								kind[parentIndex[parentIndex[linked]]] = 54;
								stunTimer[linked] = parentIndex[index];
								targetIndex[linked] = parentIndex[index];
								parentIndex[linked] = parentIndex[index];
							}
							velX[index] = (short) (velX[index] == 0 ? 1 : 0);
							if (objectKind != 74)
							{
								kind[index] = (byte) (objectKind == 54 ? 53 : 54);
							}
						}
						continue;
					case 55:
					case 56:
					case 57:
					case 109:
						if (velY[index] == 0)
						{
							if (velX[index] != 0)
							{
								velY[index] = -1;
							}
						}
						else if ((levelFrame & 3) == 0)
						{
							velX[index] += velY[index];
						}
						if (dx < 13 && -dx < 13 && dy <= 20 && -dy <= 20)
						{
							boolean teleport = false;
							if (objectKind == 109)
							{
								if (canGrab)
								{
									teleport = true;
									canGrab = false;
								}
							}
							else
							{
								if (canGrab && velX[index] == 0)
								{
									velY[index] = 1;
									velY[parentIndex[index]] = 1;
									canGrab = false;
								}
								if (velX[index] >= 3 && velY[index] > 0)
								{
									teleport = true;
								}
							}
							if (teleport)
							{
								posX[playerIndex] = posX[parentIndex[index]];
								posY[playerIndex] = posY[parentIndex[index]];
								velY[index] = 0;
								velY[parentIndex[index]] = 0;
								triggerSound(10);
								canGrab = false;
								int floorY;
								if ((floorY = findFloorY(playerIndex, 2, posX[playerIndex], posY[playerIndex], posY[playerIndex] + 32, true)) >= 0)
								{
									posY[playerIndex] = (short) floorY;
								}
								updateViewBounds();
							}
						}
						if (velY[index] > 0 && velX[index] >= 3)
						{
							velY[index] = -1;
							continue;
						}
						if (velY[index] < 0 && velX[index] <= 0)
						{
							velY[index] = 0;
						}
						continue;
					case 58:
					case 59:
						if (parentIndex[index] > 0)
						{
							kind[index] = (byte) (58 + velX[parentIndex[index]]);
						}
						continue;
					case 75:
						velX[index] = (short) ((levelFrame >> 1) % 3);
						break;
					case 76:
						velX[index] = (short) (levelFrame % 4);
						if (parentIndex[index] > 0 && velX[parentIndex[index]] > 0)
						{
							continue;
						}
						if (bossIndex > 0)
						{
							int distance = posX[bossIndex] - posX[index];
							int height = entityHeight(bossIndex);
							if (distance <= 10 && -distance <= 10 && posY[index] - 20 <= posY[bossIndex] && posY[index] >= posY[bossIndex] - height)
							{
								int maxValue = getTableValue(146, 12);
								// Refills one point per frame up to getTableValue(146, 12).
								if (++hitPoints[bossIndex] >= maxValue)
								{
									hitPoints[bossIndex] = (short) maxValue;
									velX[index] = (short) ((levelFrame >> 1) % 3);
									break;
								}
								if (state[bossIndex] < 20)
								{
									setEntityState(bossIndex, 0);
								}
							}
						}
						velX[index] = (short) ((levelFrame >> 1) % 3);
						break;
					case 89:
						if (velY[index] != 0)
						{
							short linked = parentIndex[index];
							int limit = posX[linked] - posX[index] + 60;
							short step = velY[index] == 2 ? 5 : velX[index];
							if (velX[linked] == 0)
							{
								if (randomInt(100) < 5 && (velY[linked] > 90 || velY[linked] == 0))
								{
									velX[linked]++;
								}
							}
							else
							{
								velX[linked] += step;
							}
							if (velX[linked] > limit)
							{
								velX[linked] = 0;
							}
							if (velY[linked] == 0)
							{
								if (randomInt(100) < 5 && (velX[linked] > 90 || velX[linked] == 0))
								{
									velY[linked]++;
								}
							}
							else
							{
								velY[linked] += step;
							}
							if (velY[linked] > limit)
							{
								velY[linked] = 0;
							}
						}
						switch (velY[index])
						{
							case 0:
								if (++velX[index] >= 30)
								{
									velY[index] = 1;
									velX[index] = 0;
								}
								continue;
							case 1:
								if (velX[index] < 5)
								{
									velX[index]++;
									continue;
								}
								velY[index] = 2;
								velX[index] = 70;
								continue;
							case 2:
								if (--velX[index] <= 0)
								{
									velY[index] = 3;
									velX[index] = 5;
								}
								continue;
							case 3:
								if (velX[index] > 0)
								{
									velX[index]--;
									continue;
								}
								velY[index] = 0;
								velX[index] = 0;
								continue;
							default:
								continue;
						}
					case 91:
					case 92:
					case 93:
					case 94:
					case 95:
					case 96:
					case 97:
					case 98:
					case 120:
						break;
					case 105:
					case 106:
						if (dx < 10 && -dx < 10 && dy <= 34 && dy >= 0 && state[playerIndex] != 18 && state[playerIndex] != 19)
						{
							if (kind[parentIndex[index]] == 14 && (hitPoints[playerIndex] <= 0 || velY[index] >= 0 || velY[parentIndex[index]] >= 0))
							{
								return;
							}
							state[playerIndex] = (byte) (18 + objectKind - 105);
							parentIndex[playerIndex] = (short) index;
							velY[index] = (short) playerIndex;
						}
						continue;
					default:
						continue;
				}
				checkPickup(index);
			}
			catch (Exception e)
			{
			}
		}
	}


	private static void updateSlots() {
		for (int i = 0; i < 30; i++) {
			if (effectType[i] != 0) {
				int lifetime = effectType[i] == 1 ? 2 : 100;
				short startX = effectX[i];
				short startY = effectY[i];
				int screenX = startX - viewX;
				int screenY = startY - viewY;
				byte type = effectType[i];
				int left = 0;
				int right = 0;
				boolean hit = false;
				int impactY = effectY[i];
				switch (type) {
				// In type 8, effectVelX holds the owner's entity index, not a velocity. The
				// horizontal span is a fixed 60 pixels on the owner's facing side.
				case 8:
					if (effectVelX[i] >= 0 && kind[effectVelX[i]] != 1 && velY[effectVelX[i]] != i) {
						effectType[i] = 0;
					}
					if (effectTimer[i] > 5) {
						effectTimer[i] = 2;
					} else if (-effectTimer[i] > 5) {
						effectTimer[i] = -2;
					}
					left = facingLeft[effectVelX[i]] ? effectX[i] - 60 : effectX[i];
					right = facingLeft[effectVelX[i]] ? effectX[i] : effectX[i] + 60;
					// falls through
				case 1: {
					// keep the effect attached to its owner's hand
					int offsetY = kind[effectVelX[i]] == 1 ? 20 : kind[effectVelX[i]] < 7 ? 22 : 19;
					int offsetX = kind[effectVelX[i]] == 1 ? 16 : 20;
					effectX[i] = (short) (posX[effectVelX[i]] + (facingLeft[effectVelX[i]] ? -offsetX : offsetX));
					effectY[i] = (short) (posY[effectVelX[i]] - offsetY);
					if (type == 1) {
						// beam reaches the screen edge or the first solid tile
						left = facingLeft[effectVelX[i]] ? viewX : effectX[i];
						right = facingLeft[effectVelX[i]] ? effectX[i] : viewX + 128;
						int fromTile = (effectY[i] >> 4) * mapStride + (effectX[i] >> 4);
						int toTile = (effectY[i] >> 4) * mapStride
								+ ((facingLeft[effectVelX[i]] ? left - 16 : right + 16) >> 4);
						int step = toTile > fromTile ? 1 : -1;
						int wallX = -1;
						for (int tile = fromTile; toTile != tile; tile += step) {
							if (tileTypes[0xff & mapTiles[tile]] >= 13) {
								wallX = tile % mapStride * 16 + 8;
								break;
							}
						}
						if (wallX >= 0) {
							if (facingLeft[effectVelX[i]]) {
								if (wallX > left) {
									left = wallX;
								}
							} else if (wallX < right) {
								right = wallX;
							}
						}
						int length = right - left;
						// effectVelY is a byte and is read back through 0xff, so the stored
						// length must stay within 0..255.
						if (length > 255) {
							length = 255;
						}
						effectVelY[i] = (byte) (0xff & length);
					}
					break;
				}
				case 10:
					if (effectTimer[i] > 8) {
						effectType[i] = 0;
						continue;
					}
					break;
				default: {
					effectX[i] += effectVelX[i];
					if (probeTileHeight(effectX[i], effectY[i], 13) > 0) {
						hit = true;
						break;
					}
					if (effectType[i] == 6) {
						// falling projectile accelerates up to a fixed speed
						if (effectVelY[i] < 11) {
							effectVelY[i]++;
						}
						effectY[i] += effectVelY[i];
						impactY = effectY[i];
						if (effectVelY[i] > 0) {
							int floorStart = probeTileHeight(startX, startY, 2);
							int floorAhead = probeTileHeight(effectX[i], startY, 2);
							int floorBelow = probeTileHeight(effectX[i], effectY[i], 2);
							boolean stillFalling = floorStart != -1 && floorStart <= startY
									|| (floorAhead < 0 || floorAhead > effectY[i])
											&& (floorBelow < 0 || floorBelow > effectY[i]);
							hit = !stillFalling;
							if (hit) {
								impactY = floorAhead > floorBelow ? floorAhead : floorBelow;
							}
						}
					}
					break;
				}
				}
				if (type != 1 && type <= 10 && (screenX < -16 || screenX > 144 || screenY < -16 || screenY > 176)) {
					effectType[i] = 0;
				}
				if (effectTimer[i] > 0 && ++effectTimer[i] > lifetime) {
					effectType[i] = 0;
				}
				if (effectTimer[i] < 0 && --effectTimer[i] < -lifetime) {
					effectType[i] = 0;
				}
				if (effectType[i] != 0) {
					int reachX = getTableValue(25, effectType[i]);
					int reachY = getTableValue(26, effectType[i]);
					if (!hit) {
						for (int target = 0; target <= lastEntityIndex; target++) {
							int height;
							if (hitPoints[target] != 0
									&& (kind[target] == 1 || (effectTimer[i] > 0 || kind[target] >= 20) && state[target] != 8)
									&& (state[target] < 17 || kind[target] == 1 && kind[parentIndex[target]] != 106)
									&& velX[parentIndex[target]] != 1
									&& (height = entityHeight(target)) >= 0) {
								if (type != 1 && type != 8) {
									int dx = posX[target] - effectX[i];
									if (dx <= 8 + reachX && -dx <= 8 + reachX && effectY[i] - reachY <= posY[target]
											&& effectY[i] + reachY >= posY[target] - height) {
										if (type != 10) {
											if (type >= 2 && type <= 7 && (dx > 0) == (effectVelX[i] > 0)) {
												hit = false;
												break;
											}
											if (type <= 10) {
												hurtSprite(target, getTableValue(27, type), type);
											} else if (!useItem(type - 16 + 91)) {
												continue;
											}
											hit = true;
											break;
										}
										if (effectTimer[i] == 2) {
											hurtSprite(target, getTableValue(27, type), type);
										}
									}
								} else if (posX[target] >= left && posX[target] <= right
										&& effectY[i] - reachY <= posY[target]
										&& effectY[i] + reachY >= posY[target] - height) {
									hurtSprite(target, getTableValue(27, type), type);
								}
							}
						}
					}
					if (hit) {
						switch (type) {
						case 6:
						case 7:
							addEffect(10, effectX[i], impactY, 0, 0, 1);
							break;
						default:
							break;
						}
						effectType[i] = 0;
					}
				}
			}
		}
	}

	private static int entityHeight(int idx) {
		if (idx < 0) {
			return 32;
		}
		switch (kind[idx]) {
		case 1:
			if (state[idx] == 8 || state[idx] == 11)
				return 15;
			break;
		case 16:
			if (state[idx] == 0) {
				return 4;
			}
		case 18:
		case 19:
			if (state[idx] == 1)
				return -1;
			break;
		case 17:
			if (state[idx] == 0) {
				return -1;
			}
			break;
		}
		return getTableValue(148, kind[idx]);
	}

	private static void updateFrame() {
		if (worldId == 0) {
			updateSnow();
		}
		frameKeys = heldKeys;
		if (hitCooldown > 0) {
			hitCooldown--;
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		waitFrame(60);
		frameStartMs = System.currentTimeMillis();
		if (levelNumber == 15 && bossIndex > 0) {
			bossBarValue = hitPoints[bossIndex];
		}
		if (cutsceneActive) {
			frameKeys = 0;
			if (levelNumber == 7) {
				if (quakeActive) {
					addEffect(10, viewX + randomInt(128), viewY + randomInt(160), 0, 0, 1);
				}
				switch (cutscenePhase) {
				case 0:
					if (posX[0] >= 420 && posX[0] <= 790) {
						frameKeys = (facingLeft[0] ? 4 : 32);
					} else {
						frameKeys = 0;
						cutscenePhase = 1;
						facingLeft[0] = (!facingLeft[0]);
					}
					break;
				case 1:
					frameKeys = 0;
					if (posY[0] > 430) {
						cutscenePhase = 2;
					}
					break;
				case 2:
					if (targetIndex[0] == exitPlatform) {
						frameKeys = 0;
					} else {
						frameKeys = (facingLeft[0] ? 4 : 32);
					}
					break;
				}
			}
			if ((1 << levelNumber & 0x3B32) != 0) {
				int vehicle = targetIndex[0];
				if (levelFrame > 1 && velY[vehicle] == 0 && velX[vehicle] == 0) {
					cutsceneActive = false;
					respawnY = posY[0];
					respawnX = posX[0];
					hitPoints[targetIndex[0]] = 1;
				}
			}
		}
		// levelFrame counts frames. The first frame only pauses and returns, so updates begin on the
		// next frame.
		if (levelFrame++ == 0) {
			paused = true;
			frameKeys = 0;
			heldKeys = 0;
			return;
		}
		if (weaponEnergy < 200) {
			weaponEnergy += armourLevel + 1;
			drawEnergyBar();
		}
		if (grabRequested && !cutsceneActive) {
			canGrab = true;
		}
		grabRequested = false;
		if (jumpRequested && !cutsceneActive) {
			actionRequested = true;
		}
		jumpRequested = false;
		lifeLost = false;
		spritesStartMs = System.currentTimeMillis();
		updateSprites();
		spritesEndMs = System.currentTimeMillis();
		prevPlayerX = posX[playerIndex];
		for (int i = entityCount - 1; i > 0; i--) {
			if (playerIndex == i || kind[i] <= 0) {
				continue;
			}
			updateObject(i);
			// loseLife sets lifeLost. Returning here stops the frame from touching entities it
			// has just reset.
			if (lifeLost) {
				canGrab = false;
				actionRequested = false;
				return;
			}
		}
		entitiesEndMs = System.currentTimeMillis();
		updatePlayer(playerIndex);
		heroEndMs = System.currentTimeMillis();
		updateSlots();
		slotsEndMs = System.currentTimeMillis();
		canGrab = false;
		actionRequested = false;
		updateCamera();
	}

	private static void loseLife() {
		lifeLost = true;
		// lifeCount starts at 5 - difficulty in resetGame. State 123 follows when it reaches zero.
		if (--lifeCount == 0) {
			nextState = 123;
		} else {
			hitPoints[0] = (short) getTableValue(146, 1);
			setupHero();
			for (int i = groupRange[53]; i < groupRange[55]; i++) {
				if (kind[i] == 53 && parentIndex[i] == 36) {
					kind[i] = 54;
				}
			}
			jumpDirection = 0;
			walkFrames = 0;
			heldKeys = 0;
			System.gc();
			saveGame();
		}
	}

	private static void handleKey(int key, int actionId) {
		if (key >> 4 == 3) {
			comboKeys = (comboKeys << 4) + (key & 0xF);
			for (int combo = 0; combo < 4; combo++) {
				if ((comboKeys & keyMaskChecks[combo]) == keyMaskValues[combo]) {
					switch (combo) {
					case 0:
						cheatFlag = !cheatFlag;
						break;
					case 3:
						if (levelNumber <= 15) {
							completeLevel();
						}
						break;
					}
				}
			}
		} else {
			comboKeys = -1;
		}
		switch (actionId) {
		case UP:
		case 10:
		case 12:
		case 120:
			jumpRequested = true;
			break;
		case DOWN:
			break;
		case 22:
			paused = (!paused);
			if (levelFrame == 0 && !paused) {
				triggerSound(5);
				break;
			}
			break;
		case 7:
			if (!cutsceneActive) {
				if (weaponSlot == 2 && shotSlot >= 0 && effectType[shotSlot] == 8) {
					shotCooldown = 0;
					if (shotSlot >= 0) {
						effectType[shotSlot] = 0;
						shotSlot = -1;
					}
				}
				// At least one slot must have weaponLevels of 0 or more, or this never ends. Negative
				// slots are locked and get skipped.
				do {
					weaponSlot = (weaponSlot + 1) % 3;
				} while (weaponLevels[weaponSlot] < 0);
				drawWeapon(false);
				break;
			}
			break;
		default:
			switch (key) {
			case -7:
				nextState = 113;
				break;
			}
			break;
		case 11:
			grabRequested = true;
			break;
		}
	}

	private static void resetGame() {
		weaponSlot = 0;
		savedHealth = (short) getTableValue(146, 1);
		weaponAmmo[0] = (byte) getTableValue(143, 0);
		weaponAmmo[1] = (byte) getTableValue(143, 1);
		weaponAmmo[2] = (byte) getTableValue(143, 2);
		weaponLevels[0] = 0;
		// A weaponLevels of -1 marks a weapon slot as locked, and 0 or more is its level.
		weaponLevels[1] = -1;
		weaponLevels[2] = -1;
		weaponAmmo[0] = (byte) getTableValue(143, 0);
		weaponAmmo[1] = (byte) getTableValue(143, 1);
		weaponAmmo[2] = (byte) getTableValue(143, 2);
		armourLevel = 0;
		beamUnlocked = false;
		cheatFlag = false;
		money = 0;
		armourPoints = 0;
		weaponEnergy = 0;
		difficulty = difficultySetting;
		lifeCount = 5 - difficulty;
	}

	private static void relinkEntities() {
		for (int i = groupRange[37]; i < groupRange[38]; i++) {
			kind[parentIndex[parentIndex[i]]] = 54;
			while (velX[parentIndex[i]] > 0) {
				parentIndex[i] = velX[parentIndex[i]];
			}
			velX[i] = 0;
			velY[i] = 0;
			posY[i] = posY[parentIndex[i]];
			kind[parentIndex[parentIndex[i]]] = 53;
			for (int other = groupRange[2]; other < groupRange[24]; other++) {
				if (targetIndex[other] == i) {
					if (kind[parentIndex[other]] == 32) {
						kind[other] = (byte) (randomInt(3) + 7);
						setEntityState(other, 8);
					} else {
						kind[other] = 0;
					}
				}
			}
		}
	}

	private static void setupHero() {
		stunTimer[0] = 0;
		velY[0] = 0;
		velX[0] = 0;
		facingLeft[0] = false;
		if (grabberIndex >= 0) {
			setEntityState(grabberIndex, 4);
			grabberIndex = -1;
		}
		posX[0] = (short) respawnX;
		posY[0] = (short) respawnY;
		relinkEntities();
		if (startPlatform >= 0 && (1 << levelNumber & 0x3B32) != 0) {
			posX[0] = posX[startPlatform];
			posY[0] = (short) (posY[startPlatform] - 4);
		}
		targetIndex[0] = (short) startPlatform;
		parentIndex[0] = 0;
		setEntityState(0, heroStartState);
		heldKeys = 0;
		jumpDirection = 0;
		viewX = Math.max(Math.min(posX[playerIndex] - (facingLeft[playerIndex] ? 96 : 32), maxViewX), 0);
		viewY = posY[playerIndex] - 122;
		playerScreenY = 122;
		prevPlayerX = posX[playerIndex];
		renderStatusStrip(false);
	}

	private static void setEntityState(int idx, int newState) {
		MainScreen.state[idx] = (byte) newState;
		int animBase = getTableValue(133, kind[idx]) + newState;
		animTimer[idx] = (byte) (tableRowStarts[animBase + 1] - tableRowStarts[animBase] - 1);
	}

	private static void playFireSound(int weapon) {
		switch (weapon) {
		case 0:
		case 2:
			triggerSound(1);
			break;
		case 1:
			triggerSound(3);
			break;
		case 4:
			triggerSound(2);
			break;
		}
	}

	private static int fireWeapon(int idx, int weaponType) {
		int x = posX[idx];
		int shotY = posY[idx];
		int weaponLevel = difficulty;
		int playerShot = -1;
		if (kind[idx] == 1) {
			x = x + (facingLeft[idx] ? -16 : 16);
			shotY -= 20;
			if (weaponType == 1 && !beamUnlocked) {
				return -1;
			}
			weaponLevel = weaponLevels[weaponSlot];
			playerShot = 1;
			if (weaponType != 6) {
				int cost = getTableValue(144, weaponType * 3 + weaponLevel);
				if (cost > weaponEnergy) {
					return -1;
				}
				int cost2 = getTableValue(140, weaponType);
				if (cost2 > weaponAmmo[weaponSlot]) {
					return -1;
				}
				weaponEnergy -= cost;
				weaponAmmo[weaponSlot] -= cost2;
				drawWeapon(false);
			}
		} else {
			x = x + (facingLeft[idx] ? -20 : 20);
			shotY -= (kind[idx] < 7 ? 22 : 19);
		}
		if (state[idx] == 17) {
			hurtSprite(parentIndex[idx], 100, 2);
			if (playerShot == 1) {
				playFireSound(weaponType);
			}
			return -1;
		}
		if (playerShot == 1) {
			playFireSound(weaponType);
		}
		switch (weaponType) {
		case 0:
			return addEffect(2, x, shotY, facingLeft[idx] ? -6 : 6, 0, playerShot);
		case 1:
			return addEffect(1, 0, 0, idx, 0, playerShot);
		case 2:
			return addEffect(3 + weaponLevel, x, shotY, facingLeft[idx] ? -7 : 7, 0, playerShot);
		case 3:
			return addEffect(6, x, shotY, facingLeft[idx] ? -7 : 7, -5, playerShot);
		case 4:
			return addEffect(8, x, shotY, idx, facingLeft[idx] ? -1 : 1, playerShot);
		case 5:
			return addEffect(7, x, shotY, facingLeft[idx] ? -5 : 5, 0, playerShot);
		default:
			return -1;
		}
	}

	private static void applyEntityInput(int idx, int input) {
		if (state[idx] == 3) {
			velY[idx] = 3;
			return;
		}
		if ((input & 0x404) != 0) {
			facingLeft[idx] = true;
		} else if ((input & 0x1000020) != 0) {
			facingLeft[idx] = false;
		}
		boolean fired = false;
		// This is true while the type 8 effect of weapon slot 2 is alive. Holding the fire bit
		// keeps it going and costs weaponEnergy each frame.
		boolean beamHeld = weaponSlot == 2 && shotSlot >= 0 && effectType[shotSlot] == 8;
		if (beamHeld && (input & 0x24) != 0) {
			input &= -37;
		}
		if ((input & 0x100) != 0 && state[0] != 8) {
			if (beamHeld) {
				parentIndex[idx] = 2;
				weaponEnergy -= getTableValue(144, 12 + weaponLevels[2]);
				if (weaponEnergy <= 0) {
					shotCooldown = 0;
					if (shotSlot >= 0) {
						effectType[shotSlot] = 0;
						shotSlot = -1;
					}
				}
			} else if (shotCooldown == 0) {
				// The primary fire uses weapon weaponSlot*2, and the alternate fire uses
				// weaponSlot*2+1. shotSlot keeps the spawned slot, or -1 if nothing spawned.
				shotSlot = fireWeapon(idx, weaponSlot << 1);
				shotCooldown = getTableValue(145, (weaponSlot << 1) * 3 + weaponLevels[weaponSlot]);
				if (shotSlot >= 0) {
					fired = true;
				}
			}
		} else if (beamHeld) {
			shotCooldown = 0;
			if (shotSlot >= 0) {
				effectType[shotSlot] = 0;
				shotSlot = -1;
			}
		}
		if (!fired && (input & 0x200) != 0 && altShotCooldown == 0 && state[0] != 8) {
			if (beamHeld) {
				shotCooldown = 0;
				if (shotSlot >= 0) {
					effectType[shotSlot] = 0;
					shotSlot = -1;
				}
			}
			shotSlot = fireWeapon(idx, (weaponSlot << 1) + 1);
			altShotCooldown = getTableValue(145, ((weaponSlot << 1) + 1) * 3 + weaponLevels[weaponSlot]);
			if (shotSlot >= 0) {
				fired = true;
			}
		}
		if (fired) {
			parentIndex[idx] = 2;
		} else {
			// jumpDirection of 1 means rightward, 2 means leftward and 3 means straight up. It is
			// consumed here as a jump with velY -11 and velX of plus or minus 3.
			if (state[idx] == 2 && jumpDirection != 0) {
				jumpHeld = true;
				velY[idx] = -11;
				if (jumpDirection == 2) {
					velX[idx] = -3;
				}
				if (jumpDirection == 1) {
					velX[idx] = 3;
				}
				targetIndex[idx] = -1;
				jumpDirection = 0;
			}
			if (state[idx] == 10 || state[idx] == 2) {
				return;
			}
			if ((actionRequested && (input & 0x1001402) != 0)
					|| (state[idx] == 8 && (input & 0x300) != 0)) {
				if (state[idx] == 8) {
					if (probeTileHeight(posX[idx], posY[idx] - 32, 13) < 0) {
						setEntityState(idx, 11);
						jumpDirection = 3;
					}
				} else {
					if ((input & 0x2) != 0 && idleFrames <= 5) {
						jumpDirection = (facingLeft[playerIndex] ? 2 : 1);
					} else {
						if ((input & 0x400) != 0) {
							jumpDirection = 2;
						} else if ((input & 0x1000000) != 0) {
							jumpDirection = 1;
						} else {
							jumpDirection = 3;
						}
					}
					setEntityState(idx, 10);
				}
			}
			if ((input & 0x40) != 0 && state[idx] == 0 && isFloorFlat(posX[0], posY[0])) {
				setEntityState(idx, 11);
				idleFrames = 0;
			}
			if ((input & 0x24) != 0) {
				walkFrames++;
				idleFrames = 0;
				int speed = 3;
				if (state[idx] == 8) {
					speed = 2;
					if (--animTimer[idx] < 0) {
						setEntityState(idx, 8);
					}
				}
				if (state[idx] == 0) {
					setEntityState(idx, 1);
				}
				if ((input & 0x404) != 0) {
					velX[idx] = (short) (-speed);
				} else {
					if ((input & 0x1000020) != 0) {
						velX[idx] = (short) speed;
					}
				}
				if (state[idx] == 8) {
					if (!isFloorFlat(posX[0] + velX[idx], posY[0])) {
						velX[idx] = 0;
					}
				}
			} else {
				velX[idx] = 0;
				walkFrames = 0;
				idleFrames++;
			}
			if (state[idx] == 1
					&& (input & 0x24) == 0) {
				setEntityState(idx, 0);
			}
		}
	}

	private static boolean isFloorFlat(int x, int y) {
		int leftFloor = findFloorY(-1, 0, x - 6, y - 8, y + 8, true);
		int rightFloor = findFloorY(-1, 0, x + 6, y - 8, y + 8, true);
		if (leftFloor >= 0 && rightFloor >= 0 && (leftFloor - rightFloor > 8 || rightFloor - leftFloor > 8)) {
			return false;
		}
		return true;
	}


    /**
     * States 0, 2, 6, 8, 17, 18 and 19 never time out. Every other state counts animTimer down
     * and then changes. States 1 and 3 restart themselves, and state 5 moves to 6. States 10 and
     * 11 branch on jumpDirection. Any other state falls back to 0.
     */
    private static void updateActionTimer(int idx) {
        switch (state[idx]) {
            case 8:
                return;
            case 2:
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 6:
                return;
            case 0:
                return;
        }
        if (--animTimer[idx] < 0) {
            switch (state[idx]) {
                case 1:
                    setEntityState(idx, 1);
                    return;
                case 3:
                    setEntityState(idx, 3);
                    return;
                case 5:
                    setEntityState(idx, 6);
                    return;
                case 10:
                    if (jumpDirection == 0) {
                        setEntityState(idx, 0);
                    } else {
                        setEntityState(idx, 2);
                    }
                    return;
                case 11:
                    if (jumpDirection == 0) {
                        setEntityState(idx, 8);
                    } else {
                        setEntityState(idx, 0);
                        jumpDirection = 0;
                    }
                    return;
            }
            setEntityState(idx, 0);
        }
    }

    /**
     * This probes the four cells that lie radius px above, below, left and right of (cx, cy),
     * using 16 px cells. The centre cell itself is not tested. All four probes must fall inside
     * the map, because an index outside mapTiles throws.
     */
    private static boolean isPathClear(int cx, int cy, int radius) {
        int cellIndex = (cy - radius >> 4) * mapStride + (cx >> 4);
        byte flags = tileTypes[mapTiles[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy + radius >> 4) * mapStride + (cx >> 4);
        flags = tileTypes[mapTiles[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy >> 4) * mapStride + (cx - radius >> 4);
        flags = tileTypes[mapTiles[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy >> 4) * mapStride + (cx + radius >> 4);
        flags = tileTypes[mapTiles[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        return true;
    }

    /**
     * This moves the projectile away from type 16 to 20 projectiles among the first 30 slots, and
     * from entities groupRange[91] to groupRange[100]. The target is a squared distance of at
     * least 324, which is 18 px. Each retry jitters around the original position by
     * randomInt(2*range) - range, and range grows by 1 per retry. The 20-try cap limits only one
     * inner search. The outer loop repeats until a whole pass finds no conflict.
     */
    private static void separateFromNeighbors(int dropSlot) {
        boolean ok = false;
        int range = 9;
        short x = effectX[dropSlot];
        short y = effectY[dropSlot];
        while (!ok) {
            ok = true;
            int iterations = 0;
            for (int i = 0; i < 30 && ok; i++) {
                if (i == dropSlot || effectType[i] > 20 || effectType[i] < 16) {
                    continue;
                }

                boolean validPos = false;
                while (!validPos) {
                    int dx = effectX[i] - effectX[dropSlot];
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int dy = effectY[i] - effectY[dropSlot];
                    if (dy < 0) {
                        dy = -dy;
                    }
                    int dist = dx * dx + dy * dy;

                    // keep at least 18 pixels (18 * 18 = 324) away on a free cell
                    if (dist >= 324 && isPathClear(effectX[dropSlot], effectY[dropSlot], 18)) {
                        validPos = true;
                    } else {
                        ok = false;
                        effectX[dropSlot] = (short) (x + randomInt(range << 1) - range);
                        effectY[dropSlot] = (short) (y + randomInt(range << 1) - range);
                        range++;
                        iterations++;
                    }

                    if (validPos || iterations >= 20) {
                        break;
                    }
                }
            }

            if (ok) {
                for (int i = groupRange[91]; i < groupRange[100]; i++) {
                    boolean validPos = false;
                    while (!validPos) {
                        int dx = posX[i] - effectX[dropSlot];
                        if (dx < 0) {
                            dx = -dx;
                        }
                        int dy = posY[i] - effectY[dropSlot];
                        if (dy < 0) {
                            dy = -dy;
                        }
                        int dist = dx * dx + dy * dy;

                        if (dist < 324) {
                            ok = false;
                            effectX[dropSlot] = (short) (x + randomInt(range << 1) - range);
                            effectY[dropSlot] = (short) (y + randomInt(range << 1) - range);
                            range++;
                            iterations++;
                        } else {
                            validPos = true;
                        }

                        if (validPos || iterations >= 20) {
                            break;
                        }
                    }

                    if (!ok) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * parentIndex[idx] is the carrier being followed. On a carrier, velY holds the index of
     * its rider, or -1 when it is free. Every branch that moves the rider on rewrites both sides
     * of that link.
     */
    private static void updateFollower(int idx) {
        short carrier = parentIndex[idx];
        if (carrier >= 0) {
            if (posX[idx] > posX[carrier]) {
                --posX[idx];
            } else if (posX[idx] < posX[carrier]) {
                ++posX[idx];
            }

            if (state[idx] == 18) {
                posY[idx] += 3;
                if (posY[idx] - 34 > posY[carrier]) {
                    if (kind[carrier] == 106) {
                        velY[carrier] = -1;
                        if (kind[idx] == 1) {
                            parentIndex[idx] = 0;
                        } else {
                            parentIndex[idx] = parentIndex[carrier];
                        }

                        if (kind[parentIndex[carrier]] == 14) {
                            velY[parentIndex[carrier]] = -1;
                        }

                        setEntityState(idx, 2);
                        velX[idx] = 0;
                        velY[idx] = 0;
                        return;
                    }
                    velY[carrier] = -1;
                    short next = parentIndex[idx] = parentIndex[carrier];
                    posX[idx] = posX[next];
                    velY[next] = (short) idx;
                    return;
                }
            } else if (state[idx] == 19) {
                if (kind[parentIndex[carrier]] == 14) {
                    velY[parentIndex[carrier]] = (short) idx;
                }
                posY[idx] -= 3;
                if (posY[idx] < posY[carrier]) {
                    if (kind[carrier] == 106) {
                        velY[carrier] = -1;
                        short next = parentIndex[idx] = parentIndex[carrier];
                        posX[idx] = posX[next];
                        velY[next] = (short) idx;
                        return;
                    }
                    if (kind[carrier] == 14) {
                        posY[idx] = (short) findFloorY(-1, 2, posX[idx], posY[idx] - 16, posY[idx] + 32, false);
                        if (state[carrier] == 0) {
                            setEntityState(carrier, 2);
                            animTimer[carrier] = (byte) (facingLeft[playerIndex] ? 1 : 0);
                            setEntityState(playerIndex, 17);
                            velY[carrier] = (short) idx;
                            return;
                        }
                        setEntityState(playerIndex, 0);
                        parentIndex[idx] = 0;
                        velY[carrier] = -1;
                        return;
                    }
                    parentIndex[idx] = 0;
                    setEntityState(idx, 2);
                    velX[idx] = (short) (facingLeft[idx] ? -2 : 2);
                    velY[idx] = -8;
                    velY[carrier] = -1;
                }
            }
        }
    }

    private static void updatePlayer(int idx) {
        int tx = (posY[idx] >> 4) * mapStride + (posX[idx] >> 4);
        // hazard tiles hurt every 16 frames
        if ((levelFrame & 15) == 0 && (tileTypes[mapTiles[tx] & 0xff] == 1 || tx > mapStride && tileTypes[mapTiles[tx - mapStride] & 0xff] == 1)) {
            hurtSprite(idx, 10, 16);
        }
        if (hitPoints[idx] == 0 && stunTimer[idx] == 0) {
            if (state[idx] == 0 || state[idx] == 1 || state[idx] == 8) {
                setEntityState(idx, 5);
                stunTimer[idx] = -1;

                if (grabberIndex >= 0) {
                    setEntityState(grabberIndex, 4);
                    grabberIndex = -1;
                }
            }
        }

        if (shotCooldown > 0) {
            shotCooldown--;
        }
        if (altShotCooldown > 0) {
            altShotCooldown--;
        }
        if (fallCounter > 0 && state[idx] != 2) {
            fallCounter--;
        }
        if (state[idx] == 3) {
            fallCounter = 4;
        }

        updateActionTimer(idx);
        if (stunTimer[idx] < 0) {
            if (--stunTimer[idx] <= -30) {
                loseLife();
                return;
            }
        } else if (stunTimer[idx] > 0) {
            --stunTimer[idx];
        }

        short carrierId = state[idx] >= 17 && state[idx] <= 19 ? parentIndex[idx] : -1;

        int key = state[idx] < 18 && stunTimer[idx] == 0 && state[idx] != 3 && hitPoints[idx] != 0 ? frameKeys : 0;

        if (state[idx] == 17) {
            key &= 0x380;
        } else if (carrierId >= 0) {
            key = 0;
        }

        applyEntityInput(idx, key);
        // Outside states 17 to 19, parentIndex holds no link and is used as a countdown that
        // stops at zero.
        if (carrierId >= 0) {
            updateFollower(idx);
        } else if (parentIndex[idx] > 0) {
            parentIndex[idx]--;
        }

        if (jumpHeld && (frameKeys & 0x1001402) == 0) {
            jumpHeld = false;
        }

        if (state[idx] == 2) {
            velY[idx] += !jumpHeld && velY[idx] < 0 && stunTimer[idx] == 0 ? 4 : 1;

            if (velY[idx] < -11) {
                velY[idx] = -11;
            }
            if (velY[idx] > 11) {
                if (fallCounter == 4) {
                    setEntityState(idx, 3);
                    velY[idx] = 3;
                    velX[idx] = 0;
                } else {
                    ++fallCounter;
                }
            }
        } else {
            if (state[idx] != 3) {
                velY[idx] = 0;
            }
            if (targetIndex[idx] >= 0 && kind[targetIndex[idx]] >= 34) {
                ridePlatform = targetIndex[idx];
                rideFrame = levelFrame;
                int aheadX = velX[targetIndex[idx]] < 0 ? -8 : 8;
                // On a platform moving up, the two cells 8 px left and right at head height after
                // the move are tested. A negative index or a tileTypes value of 13 or more drops
                // the rider: one pixel down, detached, and state 2.
                if (!cutsceneActive && velY[targetIndex[idx]] < 0) {
                    int headHeight = getTableValue(148, kind[idx]) - 5;

                    int leftBlock = (posY[idx] + velY[targetIndex[idx]] - headHeight >> 4) * mapStride + (posX[idx] - 8 >> 4);
                    int rightBlock = (posY[idx] + velY[targetIndex[idx]] - headHeight >> 4) * mapStride + (posX[idx] + 8 >> 4);

                    if (leftBlock < 0 || tileTypes[mapTiles[leftBlock] & 0xFF] >= 13 || rightBlock < 0 || tileTypes[mapTiles[rightBlock] & 0xFF] >= 13) {
                        posY[idx]++;
                        targetIndex[idx] = -1;
                        setEntityState(idx, 2);
                    }
                }
                if (targetIndex[idx] >= 0) {
                    if (velX[targetIndex[idx]] != 0 && !canStandAt(posX[idx] + velX[targetIndex[idx]] + aheadX, posY[idx] + velY[targetIndex[idx]])) {
                        if (findPlatform(targetIndex[idx], posX[idx], posY[idx] - 1, posY[idx] + 1) < 0) {
                            setEntityState(idx, 2);
                            targetIndex[idx] = -1;
                        }
                    } else {
                        posX[idx] += velX[targetIndex[idx]];
                        posY[idx] += velY[targetIndex[idx]];
                    }
                }
            }
        }

        short velocityY = velY[idx];
        if (velocityY != 0 || state[idx] == 2) {
            posY[idx] = (short) moveVertical(idx, velocityY);
            // Reaching bottomLimit ends the life at once, before any horizontal movement or
            // landing is processed.
            if (posY[idx] >= bottomLimit) {
                loseLife();
                triggerSound(6);
                return;
            }
        }

        if (velX[idx] != 0 && moveHorizontal(idx, velX[idx]) > 0 && state[idx] != 2) {
            setEntityState(idx, 2);
        }

        if (stunTimer[idx] >= 0 && state[idx] == 2) {
            int groundY;
            if (!pushOutOfWalls(idx) && (groundY = findFloorY(idx, 2, posX[idx], posY[idx] - velY[idx], posY[idx], true)) > 0
                    && (canStandAt(posX[idx], groundY) || targetIndex[idx] >= 0)) {
                posY[idx] = (short) groundY;
                setEntityState(idx, 0);
                velX[idx] = 0;
            }
        } else {
            velX[idx] = 0;
        }

        if (grabberIndex >= 0) {
            posX[grabberIndex] = (short) (posX[idx] + (facingLeft[playerIndex] ? -3 : 3));
            posY[grabberIndex] = (short) (posY[idx] - (entityHeight(playerIndex) - 6));
        }
    }

    private static void drawSceneBackground(int titleId, int leftSoftkey, int rightSoftkey, int panelWidth, int panelTop) {
        backdropGraphics.setColor(0x6C0101);
        backdropGraphics.setClip(0, 0, 128, 160);
        backdropGraphics.fillRect(0, 0, 128, 160);

        backdropGraphics.setColor(0x850101);
        for (int i = 0; i < 128; i += 8) {
            backdropGraphics.drawLine(i, 0, i, 160);
        }
        for (int i = 0; i < 160; i += 8) {
            backdropGraphics.drawLine(0, i, 128, i);
        }

        backdropGraphics.setColor(0x850101);
        backdropGraphics.fillRect(0, panelTop, panelWidth, 150 - panelTop);
        backdropGraphics.setColor(0xFF0202);
        backdropGraphics.drawRect(0, panelTop, panelWidth, 150 - panelTop);

        backdropGraphics.setClip(0, 0, 128, 16);
        backdropGraphics.setColor(0);
        backdropGraphics.fillRect(0, 0, 128, 16);

        drawFrame(backdropGraphics, 429, 0, 0);
        drawFrame(backdropGraphics, 430, 128, 0);

        if (titleId >= 0) {
            drawLine(backdropGraphics, 0, titleId, 64, 2, 1, screenClip);
        }

        if (leftSoftkey > 0) {
            drawFrame(backdropGraphics, 423, 0, 160);
        }
        drawFrame(backdropGraphics, leftSoftkey, 0, 160);

        if (rightSoftkey > 0) {
            drawFrame(backdropGraphics, 422, 128, 160);
        }
        drawFrame(backdropGraphics, rightSoftkey, 128, 160);
    }

    private static void drawMainFrame() {
        screenGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSelectionBar(int left, int y) {
        int right = 128 - left;
        screenGraphics.setClip(0, 0, 128, 160);
        drawClippedFrame(backdropGraphics, 463, left, y, 0, 128, 16, 160);

        for (int x = left; x < right; x += 6) {
            drawClippedFrame(backdropGraphics, 462, x, y, 0, 128, 16, 160);
        }
        drawClippedFrame(backdropGraphics, 461, right, y, 0, 128, 16, 160);
        for (int chainY = y; chainY > 0; chainY -= 35) {
            drawClippedFrame(backdropGraphics, 464, right, chainY, 0, 128, 16, 160);
        }
    }

    private static int readKeyDirection() {
        long time = System.currentTimeMillis();
        int direction = 0;
        // Movement repeats at most once per 200 ms. Down wins when both directions are held. The
        // time is stored only on a move, so the first press after idle acts at once.
        if (time - lastRepeatMs >= 200L) {
            if ((heldKeys & 0x1002) != 0) {
                direction = -1;
            }
            if ((heldKeys & 0x40) != 0) {
                direction = 1;
            }
            if (direction != 0) {
                lastRepeatMs = time;
            }
        }

        return direction;
    }

    private static final void layoutItemName() {
        setTextArea(113, 0);
        wrapText(10 + menuSelect);
    }

    /**
     * Each cost is the table-136 base plus the table-137 step times the current level. Slot 5
     * scales with armourLevel. An upgrade level of -1 means locked, and 2 is the maximum. If
     * the selected slot is disabled, the first enabled slot is chosen.
     */
    private static void refreshMenuCosts() {
        menuSelect = 0;
        resetScroll();
        for (int i = 0; i < 6; i++) {
            menuCosts[i] = getTableValue(136, i);
        }
        menuCosts[5] += getTableValue(137, 5) * armourLevel;
        menuCosts[0] += getTableValue(137, 0) * weaponLevels[0];
        menuCosts[1] += getTableValue(137, 1) * weaponLevels[1];
        menuCosts[2] += getTableValue(137, 2) * weaponLevels[2];
        menuEnabled[5] = armourLevel < 2;
        menuEnabled[4] = hitPoints[0] < 100 || armourPoints < 100 * armourLevel;
        menuEnabled[3] = lifeCount < 9;
        menuEnabled[0] = weaponLevels[0] >= 0 && weaponLevels[0] < 2;
        menuEnabled[1] = weaponLevels[1] >= 0 && weaponLevels[1] < 2;
        menuEnabled[2] = weaponLevels[2] >= 0 && weaponLevels[2] < 2;
        if (!beamUnlocked) {
            menuEnabled[0] = false;
        }

        if (!menuEnabled[menuSelect]) {
            for (int i = 0; i < 6; i++) {
                if (menuEnabled[i]) {
                    menuSelect = i;
                    break;
                }
            }
        }

        drawShopGrid();
    }

    /**
     * The enabled flag is not checked here. handleShopKey only stops on enabled slots. After a
     * purchase, refreshMenuCosts moves the selection back to the first enabled slot.
     */
    private static void purchaseSelected() {
        if (money < menuCosts[menuSelect]) {
            return;
        }

        switch (menuSelect) {
            case 0:
                ++weaponLevels[0];
                break;
            case 1:
                ++weaponLevels[1];
                break;
            case 2:
                ++weaponLevels[2];
                break;
            case 3:
                ++lifeCount;
                break;
            case 4:
                addHealth(50, true);
                savedHealth = hitPoints[0];
                break;
            case 5:
                ++armourLevel;
                break;
            default:
                break;
        }
        money -= menuCosts[menuSelect];

        refreshMenuCosts();
    }

    private static void drawShopGrid() {
        layoutItemName();

        drawSceneBackground(17, 428, 425, 127, 111);

        for (int i = 0; i < 6; i++) {
            int x = 25 + 32 * (i % 3);
            int y = 38 + 36 * (i / 3);

            if (menuSelect == i) {
                drawFrame(backdropGraphics, 459, x, y);

                for (int j = y; j > 0; j -= 35) {
                    drawClippedFrame(backdropGraphics, 460, x, j, 0, 128, 16, 160);
                }
            }

            drawFrame(backdropGraphics, 453 + i, x, y);

            backdropGraphics.setClip(0, 0, 128, 160);
            // cross-hatch items that cannot be bought
            if (!menuEnabled[i]) {
                backdropGraphics.setColor(0x850101);
                for (int k = 0; k < 14; k += 2) {
                    backdropGraphics.drawLine(x, y + k, x + 14, y + k);
                }
                for (int k = 0; k < 14; k += 2) {
                    backdropGraphics.drawLine(x + k, y, x + k, y + 14);
                }
            }
        }

        renderStatusStrip(true);
        drawHud(backdropGraphics);
        drawTextLines(backdropGraphics, 0, 0x850101, true);

        drawLine(backdropGraphics, 0, 18, 108, textY + 22, 2, screenClip);
        drawNumber(backdropGraphics, 0, menuCosts[menuSelect], 108, textY + 22, 0);
    }

    private static void handleShopKey(int keyCode) {
        while (true) {
            switch (keyCode) {
                case FIRE: // OK
                    purchaseSelected();
                    break;
                case UP:
                    menuSelect -= 3;
                    break;
                case DOWN:
                    menuSelect += 3;
                    break;
                case LEFT:
                    menuSelect--;
                    break;
                case RIGHT:
                    menuSelect++;
                    break;
                case 22: // menu
                    nextState = 1003;
                    stopAllSounds();
                    break;
                default:
                    return;
            }
            menuSelect = (menuSelect + 6) % 6;
            if (menuEnabled[menuSelect]) {
                drawShopGrid();
                return;
            }
        }
    }

    private static void showWinScreen() {
        drawWinScreen();
    }

    private static void drawWinScreen() {
        if (winImage == null) {
            winImage = loadImage("win");
        }
        backdropGraphics.setClip(0, 0, 128, 160);
        backdropGraphics.drawImage(winImage, 0, 0, 0);

        slideX = 12;
        slideStep = 0;
        hitCooldown = 0;
        slideTimerStep = 0;
        drawFrame(backdropGraphics, 422, 128, 160);
        drawFrame(backdropGraphics, 424, 128, 160);
    }

    private static void setNextScreenFromKey(int keyCode) {
        switch (keyCode) {
            case 22:
                nextState = 1006;
                break;
            default:
                break;
        }
    }

    private static void enterListScreen(int textId, int titleId, int textAlign) {
        listScroll = 0;
        listTitle = titleId;
        listAlign = textAlign;
        setTextArea(22, listAlign);
        wrapText(textId);
        listPositions = Math.max(0, lineCount - visibleLines) + 1;
        listScrollable = listPositions > 1;
        centerText();
        drawListItems();
    }

    private static void drawListItems() {
        drawSceneBackground(listTitle, 0, 424, 128 - (listScrollable ? 6 : 0) - 1, 15);
        drawTextLines(backdropGraphics, listScroll, 0x850101, false);
    }

    private static void drawListThumb() {
        if (listScrollable) {
            int y = 15 + listScroll * 135 / listPositions;
            if (y + 20 > 150) {
                y = 130;
            }

            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0x850101);
            screenGraphics.fillRect(121, y, 6, 20);
            screenGraphics.setColor(0xFF0202);
            screenGraphics.drawRect(121, y, 6, 20);
        }
    }

    private static void handleListKey(int keyCode) {
        switch (keyCode) {
            case 22:
                slideStep = 20;
                slideTimerStep = 4;
                break;
            default:
                break;
        }
        drawListItems();
    }

    private static void scrollList(int amount) {
        listScroll += amount;
        if (listScroll < 0) {
            listScroll = 0;
        }
        // The scroll is clamped to 0 through listPositions - 1. A zero amount skips the redraw.
        if (listScroll >= listPositions) {
            listScroll = listPositions - 1;
        }
        if (amount != 0) {
            drawListItems();
        }
    }

    private static void initLevelSelect() {
        levelChoice = 0;
        levelChoices = highestLevel / 5 + 1;
        if (levelChoices > 3) {
            levelChoices = 3;
        }

        levelChoiceTop = 22 + (128 - 29 * levelChoices >> 1);
        drawLevelSelect();
    }

    private static void drawLevelSelect() {
        drawSceneBackground(24, 428, 424, 127, 15);

        drawSelectionBar(20, levelChoiceTop + 29 * levelChoice);

        backdropGraphics.setClip(0, 0, 128, 160);

        int textX = 64 - (lineWidth(0, 63) >> 1) - 6;
        for (int i = 0; i < levelChoices; i++) {
            drawLine(backdropGraphics, 0, 63, textX, levelChoiceTop + 29 * i, 0, screenClip);
            drawNumber(backdropGraphics, 0, i + 1, 128 - textX + 6, levelChoiceTop + 29 * i, 2);
        }
    }

    private static void handleLevelSelectKey(int key) {
        switch (key) {
            case UP:
                if (--levelChoice < 0) {
                    levelChoice = levelChoices - 1;
                }
                break;
            case DOWN:
                if (++levelChoice >= levelChoices) {
                    levelChoice = 0;
                }
                break;
            case FIRE: // OK
                nextState = 1003;
                stopAllSounds();
                resetGame();
                levelNumber = levelChoice * 5;

                for (int i = 0; i < 3; i++) {
                    weaponLevels[i] = (byte) (i <= levelChoice ? 0 : -1);
                }
                if (levelChoice > 0) {
                    beamUnlocked = true;
                }
                break;
            case 22: // menu
                slideStep = 20;
                slideTimerStep = 4;
                break;
            default:
                break;
        }

        drawLevelSelect();
    }

    private static void enterMainMenu() {
        if (gameState == 112) {
            menuItem = continueItem;
        }

        slideStep = 0;
        slideTimerStep = 0;
        slideX = 127;
        hitCooldown = 30;
        // The saved selection is excluded unless the game is over or paused. A matching
        // menuItem moves to the next entry.
        hiddenItem = !gameInProgress && !hasSaveSlot ? continueItem : -1;
        if (menuItem == hiddenItem) {
            menuItem++;
        }
        drawMenuBackground();
    }

    private static void drawMenuBackground() {
        backdropGraphics.setClip(0, 0, 128, 160);
        backdropGraphics.drawImage(headImage, 0, 0, 0);
    }


  private static void drawMainMenu()
  {
    // menuSlide runs from ±8 down to 0, so the centre icon slides 8 px per frame from 0 or 128 to
    // 64.
    int x = 64 + menuSlide * 8;
    drawLine(screenGraphics, 0, itemNames[menuItem], x, 148, 1, menuItemClip);
    // An arrow counter at 0 stays idle. A press sets it to 1; it then counts up each frame and
    // drops back to 0 at arrowFrames.
    leftArrowTimer = leftArrowTimer < arrowFrames && leftArrowTimer > 0 ? leftArrowTimer + 1 : 0;
    rightArrowTimer = rightArrowTimer < arrowFrames && rightArrowTimer > 0 ? rightArrowTimer + 1 : 0;
    drawObjectSprites(466, 29 - (leftArrowTimer >> 1), 160);
    drawObjectSprites(465, 99 + (rightArrowTimer >> 1), 160);
    if (menuSlide != 0) {
      int prevIndex = menuItem;
      int prevX;
      if (menuSlide > 0) {
        do {
          if (--prevIndex < 0) {
            prevIndex = itemTotal - 1;
          }
        } while (prevIndex == hiddenItem || webUrl == null && prevIndex == webLinkItem);
        prevX = x - 70;
        menuSlide--;
      } else {
        do {
          prevIndex++;
          if (prevIndex >= itemTotal) {
            prevIndex = 0;
          }
        } while (prevIndex == hiddenItem || webUrl == null && prevIndex == webLinkItem);
        prevX = x + 70;
        menuSlide++;
      }
      drawLine(screenGraphics, 0, itemNames[prevIndex], prevX, 148, 1, menuItemClip);
    }
  }

  private static void menuKeyPressed(int key)
  {
    switch (key) {
      case LEFT:
        if (gameState != 115 && menuSlide == 0) {
          do {
            if (--menuItem < 0) {
              menuItem = itemTotal - 1;
            }
          } while (menuItem == hiddenItem || webUrl == null && menuItem == webLinkItem);
          menuSlide = -8;
          leftArrowTimer = 1;
          return;
        }
        break;
      case RIGHT:
        if (gameState != 115 && menuSlide == 0) {
          do {
            if (++menuItem >= itemTotal) {
              menuItem = 0;
            }
          } while (menuItem == hiddenItem || webUrl == null && menuItem == webLinkItem);
          menuSlide = 8;
          rightArrowTimer = 1;
          return;
        }
        break;
      case FIRE:
        System.gc();
        if (menuItem == 1) {
          if (highestLevel >= 5) {
            nextState = 121;
            return;
          }
          nextState = 1003;
          stopAllSounds();
          levelNumber = 0;
          resetGame();
          return;
        }
        // The locked item leads to state 1007 until gameInProgress is set.
        nextState = menuItem == continueItem && !gameInProgress ? 1007 : menuItemStates[menuItem];
        return;
      case 22:
        nextState = 113;
        break;
      default:
        break;
    }
  }

  private static void loadMenuImages()
  {
    if (spriteImages[0] == null) {
      spriteImages[0] = loadImage("m0");
    }
    if (headImage == null) {
      headImage = loadImage("/head");
    }
    if (spriteImages[1] == null) {
      spriteImages[1] = loadImage("m1");
    }
  }

  private static void initInfoScreen(int titleId, int textId, int leftKeyId, int rightKeyId)
  {
    dialogTitle = titleId;
    dialogLeftKey = leftKeyId;
    dialogRightKey = rightKeyId;
    dialogText = textId;
    drawInfoScreen();
  }

  private static void drawInfoScreen()
  {
    drawSceneBackground(dialogTitle, dialogLeftKey, dialogRightKey, 127, 15);
    drawLine(backdropGraphics, 0, dialogText, 64, 86, 1, screenClip);
  }

  private static void infoKeyPressed(int key)
  {
    switch (key) {
      case 22:
        nextState = 1006;
        break;
      default:
        break;
    }
  }

  private static void confirmKeyPressed(int key)
  {
    switch (key) {
      case FIRE:
        nextState = 1001;
        break;
      case 22:
        slideStep = 20;
        slideTimerStep = 4;
        return;
      default:
        break;
    }
  }

  private static void soundPromptKeyPressed(int key)
  {
    // Set first so FIRE and key 22 keep it; any other key sends to 126 instead.
    nextState = 1005;
    switch (key) {
      case FIRE:
        musicOn = true;
        return;
      case 22:
        musicOn = false;
        return;
      default:
        nextState = 126;
        return;
    }
  }

  private static void openWebLink()
  {
    if (webUrl != null) {
      try {
        MainMidlet.app.platformRequest(webUrl);
        MainMidlet.exitApp();
        return;
      } catch (ConnectionNotFoundException exception) {
        exception.printStackTrace();
        return;
      }
    }
  }

  private static byte[] encodeText(String text)
  {
    byte[] codes = new byte[text.length()];
    for (int i = 0; i < text.length(); i++) {
      codes[i] = mapChar(text.charAt(i));
    }
    return codes;
  }

  // Looks the character up in the paged font map; -1 when it has no glyph.
  private static byte mapChar(char ch)
  {
    byte code = -1;
    int page = ch >>> 7;
    // Map layout: two bytes of page count, pageCount+1 slots holding a page number, then pages of
    // 128 codes. For example 'A' (65) is on page 0 and is read at 3+pageCount+charTable[2]*128+65.
    int pageCount = (charTable[0] << 8) + charTable[1];
    if (page <= pageCount) {
      code = charTable[3 + pageCount + (charTable[2 + page] << 7) + (ch & 0x7f)];
    }
    return code;
  }

  private static void buildSmsText()
  {
    if (smsMode.equals("0")) {
      try {
        Class.forName("javax.wireless.messaging.MessageConnection");
      } catch (ClassNotFoundException exception) {
        smsMode = "1";
        buildSmsText();
        nextState = 113;
      }
    }
    byte[] info = encodeText(" " + smsInfo + "\n");
    int infoLength = info.length;
    info[infoLength - 1] = -2;
    if (smsMode.equals("1")) {
      byte[] body = encodeText(" " + smsBody + " ");
      byte[] number = encodeText("\n" + smsNumber);
      int bodyLength = body.length;
      int numberLength = number.length;
      // lineStarts[n] and lineStarts[n+1] bound string n in textBytes.
      short firstStart = lineStarts[71];
      int firstLength = lineStarts[72] - firstStart;
      short secondStart = lineStarts[72];
      int secondLength = lineStarts[73] - secondStart;
      smsGlyphs = new byte[infoLength + bodyLength + firstLength + secondLength + numberLength];
      System.arraycopy(textBytes, firstStart, smsGlyphs, 0, firstLength);
      int pos = 0 + firstLength;
      System.arraycopy(body, 0, smsGlyphs, pos, bodyLength);
      pos += bodyLength;
      System.arraycopy(textBytes, secondStart, smsGlyphs, pos, secondLength);
      pos += secondLength;
      System.arraycopy(number, 0, smsGlyphs, pos, numberLength);
      System.arraycopy(info, 0, smsGlyphs, pos + numberLength, infoLength);
    } else {
      smsGlyphs = new byte[infoLength];
      System.arraycopy(info, 0, smsGlyphs, 0, infoLength);
    }
    layoutLines();
  }

  // Splits smsGlyphs into lines: -2 forces a break, -1 marks a space where a line may wrap.
  private static void layoutLines()
  {
    smsLineCount = 0;
    short[] starts = new short[100];
    int width = 0;
    int widthAtSpace = 0;
    int lastSpace = -1;
    int length = smsGlyphs.length;
    starts[0] = 0;
    int i;
    for (i = 0; i < length; i++) {
      byte ch;
      switch (ch = smsGlyphs[i]) {
        case -2:
          starts[++smsLineCount] = (short) (i + 1);
          lastSpace = -1;
          width = 0;
          widthAtSpace = 0;
          break;
        case -1:
          lastSpace = i;
          widthAtSpace = width += charWidth(0, ch);
          break;
        default:
          if ((width += charWidth(0, ch)) > 102 && lastSpace >= 0) {
            starts[++smsLineCount] = (short) (lastSpace + 1);
            lastSpace = -1;
            width -= widthAtSpace;
          }
          break;
      }
    }
    // The last start is length+1, so the last line also ends at length under drawSmsLine's
    // next-start-minus-one rule.
    starts[++smsLineCount] = (short) (i + 1);
    smsPageLines = 11;
    smsLineStarts = new short[smsLineCount + 1];
    for (int j = 0; j <= smsLineCount; j++) {
      smsLineStarts[j] = starts[j];
    }
  }

  private static void drawSmsLine(Graphics graphics, int line, int firstLine)
  {
    int y = 15 + (line - firstLine) % smsPageLines * 11;
    if (line < smsLineCount) {
      drawText(graphics, 0, smsGlyphs, smsLineStarts[line], smsLineStarts[line + 1] - 1, 10, y, 0, screenClip);
    }
  }

  private static void showSmsScreen()
  {
    try {
      Class.forName("javax.wireless.messaging.MessageConnection");
    } catch (ClassNotFoundException exception) {
      smsMode = "1";
    }
    buildSmsText();
    gameInProgress = false;
    drawSceneBackground(69, smsMode.equals("1") ? 0 : 428, 424, 127, 15);
    for (int i = 0; i < smsLineCount; i++) {
      drawSmsLine(backdropGraphics, i, 0);
    }
  }

  private static void smsKeyPressed(int key)
  {
    switch (key) {
      case FIRE:
        if (smsMode.equals("0")) {
          new SmsSender("sms://" + smsNumber).send(smsBody);
          nextState = 113;
          return;
        }
        break;
      case 22:
        slideStep = 20;
        slideTimerStep = 4;
        break;
      default:
        break;
    }
  }

  private static void openOptions()
  {
    optionRow = 0;
    drawOptions();
  }

  private static void drawOptions()
  {
    drawSceneBackground(4, 428, 424, 127, 15);
    drawSelectionBar(20, optionsTop + 29 * optionRow);
    backdropGraphics.setClip(0, 0, 128, 160);
    for (int i = 0; i < optionCount; i++) {
      drawLine(backdropGraphics, 0, optionLabels[i], 12, optionsTop + 29 * i, 0, screenClip);
    }
    drawOptionValue(0, difficultySetting, 31);
    drawOptionToggle(1, musicOn);
    if (showVibraOption) {
      drawOptionToggle(2, vibraOn);
    }
  }

  private static void optionsKeyPressed(int key)
  {
    switch (key) {
      case UP:
        if (--optionRow < 0) {
          optionRow = optionCount - 1;
        }
        break;
      case DOWN:
        if (++optionRow >= optionCount) {
          optionRow = 0;
        }
        break;
      case FIRE:
        optionsChanged = true;
        switch (optionRow) {
          case 0:
            if (++difficultySetting >= difficultyLevels) {
              difficultySetting = 0;
            }
            drawOptions();
            return;
          case 1:
            toggleMusic();
            if (musicOn) {
              musicStartRequested = true;
            }
            drawOptions();
            return;
          case 2:
            vibraOn = !vibraOn;
            drawOptions();
            return;
          default:
            drawOptions();
            return;
        }
      case 22:
        if (optionsChanged) {
          nextState = 1005;
          break;
        }
        slideStep = 20;
        slideTimerStep = 4;
        break;
      default:
        break;
    }
    drawOptions();
  }

  private static void drawOptionValue(int row, int value, int baseTextId)
  {
    if (row < 0) {
      return;
    }
    drawLine(backdropGraphics, 0, value + baseTextId, 116, optionsTop + 29 * row, 2, screenClip);
  }

  private static void drawOptionToggle(int row, boolean on)
  {
    drawOptionValue(row, on ? 1 : 0, 27);
  }

  private static void saveOptions()
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      // Field order is the record format. write keeps only the low 8 bits, so a difficulty or
      // highestLevel above 255 wraps. Any failure leaves the record unsaved.
      dataStream.writeBoolean(musicOn);
      dataStream.writeBoolean(vibraOn);
      dataStream.write(difficultySetting);
      dataStream.write(highestLevel);
      writeRecord("ss_opt", byteStream);
      return;
    } catch (Exception exception) {
      return;
    }
  }

  private static void log(String message)
  {
    System.out.println(message);
  }

  private static void drawNearSnow(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 160);
    for (int i = 0; i < 160; i++) {
      graphics.setColor(nearSnowDepth[i] + 191, nearSnowDepth[i] + 171, nearSnowDepth[i] + 171);
      graphics.fillRect((nearSnowX[i] - viewX + nearSnowSway[(i + levelFrame) % nearSnowSway.length] - 128) % 128 + 128,
          (nearSnowY[i] - viewY - 160) % 160 + 160, 2, 2);
    }
  }

  private static void drawFarSnow(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 160);
    for (int i = 0; i < 320; i++) {
      graphics.setColor(farSnowDepth[i] + 191, farSnowDepth[i] + 171, farSnowDepth[i] + 171);
      graphics.fillRect((farSnowX[i] - viewX + farSnowSway[(i + levelFrame) % farSnowSway.length] - 128) % 128 + 128,
          (farSnowY[i] - viewY - 160) % 160 + 160, 1, 1);
    }
  }

  private static void updateSnow()
  {
    // the wind changes every 200 frames, within -2..2
    if (levelFrame % 200 == 0) {
      snowWind += randomInt(2) - 1;
      if (snowWind < -2) {
        snowWind = -2;
      }
      if (snowWind > 2) {
        snowWind = 2;
      }
    }
    for (int i = 0; i < 160; i++) {
      nearSnowY[i] += 2 + nearSnowDepth[i] / 21;
      if (nearSnowY[i] >= 160) {
        nearSnowY[i] = (short) (nearSnowY[i] % 160);
      }
      nearSnowX[i] = (short) ((nearSnowX[i] + snowWind * (1 + nearSnowDepth[i]) / 32) % 128);
    }
    for (int i = 0; i < 320; i++) {
      farSnowY[i] += 1 + farSnowDepth[i] / 32;
      if (farSnowY[i] >= 160) {
        farSnowY[i] = (short) (farSnowY[i] % 160);
      }
      farSnowX[i] = (short) ((farSnowX[i] + snowWind * (0 + farSnowDepth[i]) / 32) % 128);
    }
  }

  private static void initSnow()
  {
    for (int i = 0; i < 160; i++) {
      nearSnowX[i] = (short) randomInt(128);
      nearSnowY[i] = (short) randomInt(160);
      nearSnowDepth[i] = (byte) Math.abs((randomInt(128) + randomInt(128)) / 2 - 64);
    }
    for (int i = 0; i < 320; i++) {
      farSnowX[i] = (short) randomInt(128);
      farSnowY[i] = (short) randomInt(160);
      farSnowDepth[i] = (byte) Math.abs((randomInt(128) + randomInt(128)) / 2 - 64);
      System.out.println("deep[" + i + "] = " + farSnowDepth[i]);
    }
  }

  private static void loadSounds()
  {
    for (int i = 0; i < 12; i++) {
      try {
        DataInputStream in = openResource("/" + i + ".mid");
        musicPlayers[i] = Manager.createPlayer(in, "audio/midi");
        musicPlayers[i].realize();
      } catch (Exception exception) {}
    }
  }

  private static void toggleMusic()
  {
    musicOn = !musicOn;
    stopAllSounds();
  }

  private static void soundLoop()
  {
    while (true) {
      if (pendingSound >= 0) {
        playSound(pendingSound);
        pendingSound = -1;
      }
      Thread.yield();
    }
  }

  private static void playSound(int index)
  {
    Player player;
    if ((player = musicPlayers[index]) == null) {
      return;
    }
    // a player that is already started gets released and restarted as well
    int keep = player.getState() != Player.STARTED ? index : -1;
    for (int i = 0; i < 12; i++) {
      if (i != keep) {
        try {
          musicPlayers[i].deallocate();
        } catch (Exception exception) {}
      }
    }
    Thread.yield();
    try {
      player.start();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  private static void triggerSound(int index)
  {
    if (vibraOn) {
      try {
        short vibra;
        if ((vibra = vibraDurations[index]) != 0) {
          DeviceControl.startVibra(100, vibra);
        }
      } catch (Exception exception) {}
    }
    if (musicOn && index >= 0 && soundTypes[index] == 0) {
      pendingSound = index;
    }
  }

  private static void stopAllSounds()
  {
    pendingSound = -1;
    for (int i = 0; i < 12; i++) {
      try {
        musicPlayers[i].deallocate();
      } catch (Exception exception) {}
    }
  }

  private static int tileHeight(int row, int column)
  {
    return tileHeights[row * 16 + column];
  }

  private static void loadTable()
  {
    try {
      DataInputStream in = openResource("/pas");
      entryCount = in.readInt();
      tileHeights = readByteArray(in, entryCount);
      in.close();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  private static Image loadImage(String name)
  {
    Image image = null;
    try {
      DataInputStream in = openResource(name);
      image = decodeImage(in);
      in.close();
    } catch (Exception exception) {}
    return image;
  }

  // Copies one chunk stored as length and data (with CRC), writing it out with the given chunk type.
  private static final void copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception
  {
    short length;
    if ((length = in.readShort()) == -1) {
      return;
    }
    byte[] data = new byte[length + 4];
    in.readFully(data);
    out.writeInt(length);
    out.writeInt(chunkType);
    out.write(data);
  }

  // Rebuilds a PNG file from chunks stored without signature, types and end chunk.
  private static final Image decodeImage(DataInputStream in) throws Exception
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    out.writeInt(-1991225785);
    out.writeInt(218765834);
    copyChunk(in, out, 1229472850);
    copyChunk(in, out, 1347179589);
    copyChunk(in, out, 1951551059);
    copyChunk(in, out, 1229209940);
    out.writeInt(0);
    out.writeInt(1229278788);
    out.writeInt(-1371381630);
    byte[] png = byteStream.toByteArray();
    System.gc();
    return Image.createImage(png, 0, png.length);
  }

    static {
        glyphX = new byte[1][];
        glyphY = new byte[1][];
        glyphAdvances = new byte[1][];
        fontHeights = new byte[1];
        spaceWidths = new byte[1];
        fontTracking = new byte[1];
        fontImages = new Image[1];
        alignShifts = new int[] {31, 1, 0};
        textBoxTop = 0;
        textBoxHeight = 0;
        textY = 0;
        textAlign = 0;
        logoIndex = 0;
        logoY = 0;
        logosDone = false;
        skipLogo = false;
        digitKeyActions = new byte[]{9, 10, 12, 120, 2, 8, 5, 7, 6, 11};
        splashFrame = 0;
        barStartFrame = -1;
        threadCommand = 0;
        rng = new Random();
        gameState = 101;
        musicStartRequested = true;
        slideX = 0;
        slideStep = 0;
        slideTimerStep = 0;
        screenClip = new int[]{0, 0, 128, 160};
        stripImage = null;
        stripGraphics = null;
        backdropImage = Image.createImage(144, 176);
        weaponOverlay = 0;
        sprite75Overlay = 0;
        sprite73Overlay = 0;
        backdropGraphics = backdropImage.getGraphics();
        columnOffsets = new int[9];
        rowOffsets = new int[11];
        steadyViewX = 0;
        steadyViewY = 0;
        bobX = 0;
        bobY = 0;
        backBandFirst = 0;
        backBandLast = 0;
        frontBandFirst = 0;
        frontBandLast = 0;
        effectX = new short[30];
        effectY = new short[30];
        effectTimer = new short[30];
        effectVelX = new byte[30];
        effectVelY = new byte[30];
        effectType = new byte[30];
        weaponLevels = new byte[]{0, 0, 0};
        weaponAmmo = new byte[]{0, 0, 0};
        playerIndex = 0;
        money = 0;
        dropCount = 0;
        weaponSlot = 0;
        shotSlot = 0;
        shotCooldown = 0;
        altShotCooldown = 0;
        armourLevel = 0;
        platformTimer = -1;
        heroStartState = 0;
        armourPoints = 0;
        weaponEnergy = 0;
        fallCounter = 0;
        worldId = -1;
        highestLevel = 0;
        levelNumber = 0;
        bossHealing = false;
        hitCooldown = 30;
        flashTimer = 0;
        jumpHeld = false;
        lifeLost = false;
        savedHealth = 0;
        gameInProgress = false;
        ridePlatform = -1;
        rideFrame = 0;
        keyMaskValues = new int[]{9860960, 161392, 275024, 5473104};
        keyMaskChecks = new int[]{268435455, 16777215, 16777215, 268435455};
        comboKeys = -1;
        canGrab = false;
        grabRequested = false;
        actionRequested = false;
        jumpRequested = false;
        animStep = 0;
        difficultySetting = 1;
        lastRepeatMs = 0L;
        menuSelect = 0;
        menuCosts = new int[6];
        menuEnabled = new boolean[6];

        winImage = null;
        listScroll = 0;
        listScrollable = false;
        listPositions = 0;
        listTitle = 0;
        listAlign = 0;
        levelChoices = 1;
        levelChoice = 0;
        levelChoiceTop = 0;
        menuSlide = 0;
        leftArrowTimer = 0;
        rightArrowTimer = 0;
        hiddenItem = 0;
        menuItem = 0;
        itemTotal = 7;
        arrowFrames = 7;
        continueItem = 0;
        webLinkItem = 5;
        itemNames = new int[]{2, 3, 4, 6, 7, 8, 9};
        menuItemStates = new int[]{112, 121, 115, 118, 114, 127, 125};
        menuItemClip = new int[]{29, 147, 70, 11};
        dialogTitle = 0;
        dialogLeftKey = 0;
        dialogRightKey = 0;
        dialogText = 0;
        webUrl = null;
        smsBody = "0";
        smsNumber = "0";
        smsInfo = "0";
        smsMode = "1";
        smsLineCount = 0;
        smsPageLines = 0;
        showVibraOption = true;
        optionsChanged = false;
        optionRow = 0;
        optionCount = 3;
        difficultyLevels = 3;
        optionLabels = new int[]{34, 26, 35};
        optionsTop = 22 + (128 - optionCount * 29 >> 1);
        farSnowSway = new short[]{0, 0, 0, -1, -1, -1, 0, 0, 0, 1, 1, 1};
        nearSnowSway = new short[]{0, 0, 0, -1, -1, -1, -1, -2, -2, -2, -2, -2, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1};
        nearSnowX = new short[160];
        nearSnowY = new short[160];
        nearSnowDepth = new byte[160];
        farSnowX = new short[320];
        farSnowY = new short[320];
        farSnowDepth = new byte[320];
        snowWind = 0;
        musicOn = true;
        vibraOn = true;
        musicPlayers = new Player[12];
        pendingSound = -1;
    }
}

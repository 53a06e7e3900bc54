import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends FullCanvas implements Runnable {

    public static final int[] FACE_DEFAULT_FLIP = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1 };

    private static final byte[][] TILE_HITBOX;
    private static final byte[][] ITEM_DROP_CHANCE;
    private static final byte[][] PROJECTILE_VELOCITY;
    private static final byte[] KEY_CHAR_OFFSETS;

    public static int textLineCount;
    public static int visibleLineCount;
    public static int KEY_CHAR_FRAME;
    public static int KEY_CHAR_Y;
    public static int textHeight;
    public static int phase;
    public static boolean optionFlag;
    private static final byte[] LEVEL_MAP_UPSCALE_DATA;
    private static final Random random;
    public static byte[] HEAD_FRAMES;
    public static byte[] BODY_FRAMES;
    public static byte[] PROJECTILE_SPRITE;
    public static short[] ANIM_ID;
    public static byte[] LAYER_IDS;
    public static Image[] messageFrames;
    public static int currentState;
    public static int nextState;
    public static int keysPressed;
    public static boolean isPaused;
    public static Graphics g;
    public static int transitionTarget;
    public static int transitionTimer;
    public static int transitionType;
    public static final int[] FONT_COLORS;
    public static int messageY;
    public static int mapY;
    public static int mapX;
    public static int messageIndex;
    public static int levelFinished;
    public static int levelFailed;
    public static final Image mainFrameImage;
    public static int messageScore;
    public static int lifePackCount;
    public static int teleportingX;
    public static Graphics elementsLayer;
    public static int tilesCount;
    public static int canvasHeight;
    private static RecordStore gameScoreRecordStore;
    public static int frameCount;
    public static int pageCurrent;
    public static boolean platformCheckDisabled;
    public static short[] entityHp;
    public static short[] entityX;
    public static short[] entityY;
    public static short[] ENEMY_FX_TIMER;
    public static short[] entityVelX;
    public static short[] entityVelY;
    public static short[] standingOn;
    public static short[] linkedEntity;
    public static short[] typeOffsets;
    public static byte[] entityType;
    public static byte[] ACTION_STATE;
    public static byte[] stateTimer;
    public static int selectedValue;
    public static int itemCount;
    public static int messageHistoryLength;
    public static int timer;
    public static boolean[] facingLeft;
    public static short[] projectileX;
    public static short[] projectileY;
    public static byte[] projectileType;
    public static byte[] LEVEL_MAP_DOWNSCALE;
    public static byte[] WALL_TILES;
    public static byte[] upgradeLevels;
    public static int playerIndex;
    public static int coins;
    public static int shotCooldown;
    public static int hitCooldown;
    public static int heartContainers;
    public static boolean firstUpgradeUnlocked;
    public static int currentLine;
    public static int weaponLevel;
    public static int heldItem;
    public static int comboFlag;
    public static int reserveHealth;
    public static int fallCounter;
    public static int highestLevel;
    public static int currentLevel;
    public static int screenDelay;
    public static int LEVEL_MAP_DOWNSCALE_WIDTH;
    public static int mapLowerLimit;
    public static boolean jumpHeld;
    public static int PLAYER_HEALTH_DISPLAY;
    public static boolean isGameOver;
    private static int lastPlatform;
    private static int lastPlatformFrame;
    public static int keyState;
    public static long lastKeyRepeatTime;
    public static int shopSelection;
    public static final int[] MENU_COST;
    public static final boolean[] MENU_ENABLED;
    private static Image winImage;
    private static int listScroll;
    private static boolean listScrollable;
    private static int listPageCount;
    private static int listTitle;
    private static int listStyle;
    private static int levelChoiceCount;
    private static int levelChoice;
    private static int levelListTop;
    private static int excludedChoice;
    public static Image bgImage;
    public static int menuSelection;
    private static int savedMenuSelection;
    private static final Player[] MUSIC_PLAYERS;

    /**
     * States 0, 2, 6, 8, 17, 18 and 19 never time out. Every other state counts stateTimer down
     * and then changes. States 1 and 3 restart themselves, and state 5 moves to 6. States 10 and
     * 11 branch on comboFlag. Any other state falls back to 0.
     */
    private static void updateEnemy(int idx) {
        switch (ACTION_STATE[idx]) {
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
        if (--stateTimer[idx] < 0) {
            switch (ACTION_STATE[idx]) {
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
                    if (comboFlag == 0) {
                        setEntityState(idx, 0);
                    } else {
                        setEntityState(idx, 2);
                    }
                    return;
                case 11:
                    if (comboFlag == 0) {
                        setEntityState(idx, 8);
                    } else {
                        setEntityState(idx, 0);
                        comboFlag = 0;
                    }
                    return;
            }
            setEntityState(idx, 0);
        }
    }

    /**
     * This probes the four cells that lie radius px above, below, left and right of (cx, cy),
     * using 16 px cells. The centre cell itself is not tested. All four probes must fall inside
     * the map, because an index outside LEVEL_MAP_DOWNSCALE throws.
     */
    private static boolean isPathClear(int cx, int cy, int radius) {
        int cellIndex = (cy - radius >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (cx >> 4);
        byte flags = WALL_TILES[LEVEL_MAP_DOWNSCALE[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy + radius >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (cx >> 4);
        flags = WALL_TILES[LEVEL_MAP_DOWNSCALE[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (cx - radius >> 4);
        flags = WALL_TILES[LEVEL_MAP_DOWNSCALE[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        cellIndex = (cy >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (cx + radius >> 4);
        flags = WALL_TILES[LEVEL_MAP_DOWNSCALE[cellIndex] & 0xff];
        if (flags != 0) {
            return false;
        }

        return true;
    }

    /**
     * This moves the projectile away from type 16 to 20 projectiles among the first 30 slots, and
     * from entities typeOffsets[91] to typeOffsets[100]. The target is a squared distance of at
     * least 324, which is 18 px. Each retry jitters around the original position by
     * randomInt(2*range) - range, and range grows by 1 per retry. The 20-try cap limits only one
     * inner search. The outer loop repeats until a whole pass finds no conflict.
     */
    private static void separateFromNeighbors(int projectileId) {
        boolean ok = false;
        int range = 9;
        short x = projectileX[projectileId];
        short y = projectileY[projectileId];
        while (!ok) {
            ok = true;
            int iterations = 0;
            for (int i = 0; i < 30 && ok; i++) {
                if (i == projectileId || projectileType[i] > 20 || projectileType[i] < 16) {
                    continue;
                }

                boolean validPos = false;
                while (!validPos) {
                    int dx = projectileX[i] - projectileX[projectileId];
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int dy = projectileY[i] - projectileY[projectileId];
                    if (dy < 0) {
                        dy = -dy;
                    }
                    int dist = dx * dx + dy * dy;

                    // keep at least 18 pixels (18 * 18 = 324) away on a free cell
                    if (dist >= 324 && isPathClear(projectileX[projectileId], projectileY[projectileId], 18)) {
                        validPos = true;
                    } else {
                        ok = false;
                        projectileX[projectileId] = (short) (x + randomInt(range << 1) - range);
                        projectileY[projectileId] = (short) (y + randomInt(range << 1) - range);
                        range++;
                        iterations++;
                    }

                    if (validPos || iterations >= 20) {
                        break;
                    }
                }
            }

            // Entity spacing is checked only after a clean projectile pass, and it does not test
            // walls.
            if (ok) {
                for (int i = typeOffsets[91]; i < typeOffsets[100]; i++) {
                    boolean validPos = false;
                    while (!validPos) {
                        int dx = entityX[i] - projectileX[projectileId];
                        if (dx < 0) {
                            dx = -dx;
                        }
                        int dy = entityY[i] - projectileY[projectileId];
                        if (dy < 0) {
                            dy = -dy;
                        }
                        int dist = dx * dx + dy * dy;

                        if (dist < 324) {
                            ok = false;
                            projectileX[projectileId] = (short) (x + randomInt(range << 1) - range);
                            projectileY[projectileId] = (short) (y + randomInt(range << 1) - range);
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
     * linkedEntity[idx] is the carrier being followed. On a carrier, entityVelY holds the index of
     * its rider, or -1 when it is free. Every branch that moves the rider on rewrites both sides
     * of that link.
     */
    private static void updateFollower(int idx) {
        short carrier = linkedEntity[idx];
        if (carrier >= 0) {
            // The rider closes the horizontal gap to the carrier by 1 px per frame.
            if (entityX[idx] > entityX[carrier]) {
                --entityX[idx];
            } else if (entityX[idx] < entityX[carrier]) {
                ++entityX[idx];
            }

            // State 18 moves down 3 px per frame. Once the rider is more than 34 px below the
            // carrier, it hands over to the carrier's own link. At a type 106 carrier, it stops in
            // state 2 instead.
            if (ACTION_STATE[idx] == 18) {
                entityY[idx] += 3;
                if (entityY[idx] - 34 > entityY[carrier]) {
                    if (entityType[carrier] == 106) {
                        entityVelY[carrier] = -1;
                        if (entityType[idx] == 1) {
                            linkedEntity[idx] = 0;
                        } else {
                            linkedEntity[idx] = linkedEntity[carrier];
                        }

                        if (entityType[linkedEntity[carrier]] == 14) {
                            entityVelY[linkedEntity[carrier]] = -1;
                        }

                        setEntityState(idx, 2);
                        entityVelX[idx] = 0;
                        entityVelY[idx] = 0;
                        return;
                    }
                    entityVelY[carrier] = -1;
                    short next = linkedEntity[idx] = linkedEntity[carrier];
                    entityX[idx] = entityX[next];
                    entityVelY[next] = (short) idx;
                    return;
                }
            } else if (ACTION_STATE[idx] == 19) {
                if (entityType[linkedEntity[carrier]] == 14) {
                    entityVelY[linkedEntity[carrier]] = (short) idx;
                }
                entityY[idx] -= 3;
                if (entityY[idx] < entityY[carrier]) {
                    if (entityType[carrier] == 106) {
                        entityVelY[carrier] = -1;
                        short next = linkedEntity[idx] = linkedEntity[carrier];
                        entityX[idx] = entityX[next];
                        entityVelY[next] = (short) idx;
                        return;
                    }
                    if (entityType[carrier] == 14) {
                        entityY[idx] = (short) findFloorY(-1, 2, entityX[idx], entityY[idx] - 16, entityY[idx] + 32, false);
                        if (ACTION_STATE[carrier] == 0) {
                            setEntityState(carrier, 2);
                            stateTimer[carrier] = (byte) (facingLeft[playerIndex] ? 1 : 0);
                            setEntityState(playerIndex, 17);
                            entityVelY[carrier] = (short) idx;
                            return;
                        }
                        setEntityState(playerIndex, 0);
                        linkedEntity[idx] = 0;
                        entityVelY[carrier] = -1;
                        return;
                    }
                    linkedEntity[idx] = 0;
                    setEntityState(idx, 2);
                    entityVelX[idx] = (short) (facingLeft[idx] ? -2 : 2);
                    entityVelY[idx] = -8;
                    entityVelY[carrier] = -1;
                }
            }
        }
    }

    private static void updateProjectile(int idx) {
        int tx = (entityY[idx] >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (entityX[idx] >> 4);
        // hazard tiles hurt every 16 frames
        if ((frameCount & 15) == 0 && (WALL_TILES[LEVEL_MAP_DOWNSCALE[tx] & 0xff] == 1 || tx > LEVEL_MAP_DOWNSCALE_WIDTH && WALL_TILES[LEVEL_MAP_DOWNSCALE[tx - LEVEL_MAP_DOWNSCALE_WIDTH] & 0xff] == 1)) {
            hurtEntity(idx, 10, 16);
        }
        // Death starts only once, when hp is zero and the timer is still 0. Setting the timer to
        // -1 marks the entity as dying, and any held item is dropped.
        if (entityHp[idx] == 0 && ENEMY_FX_TIMER[idx] == 0) {
            if (ACTION_STATE[idx] == 0 || ACTION_STATE[idx] == 1 || ACTION_STATE[idx] == 8) {
                setEntityState(idx, 5);
                ENEMY_FX_TIMER[idx] = -1;

                if (heldItem >= 0) {
                    setEntityState(heldItem, 4);
                    heldItem = -1;
                }
            }
        }

        if (shotCooldown > 0) {
            shotCooldown--;
        }
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        if (fallCounter > 0 && ACTION_STATE[idx] != 2) {
            fallCounter--;
        }
        if (ACTION_STATE[idx] == 3) {
            fallCounter = 4;
        }

        updateEnemy(idx);
        // A negative timer counts the dying frames. It was set to -1 and is decremented in the
        // same frame, so loseLife runs 29 frames after death began. A positive timer only ticks
        // down to zero.
        if (ENEMY_FX_TIMER[idx] < 0) {
            if (--ENEMY_FX_TIMER[idx] <= -30) {
                loseLife();
                return;
            }
        } else if (ENEMY_FX_TIMER[idx] > 0) {
            --ENEMY_FX_TIMER[idx];
        }

        short targetId = ACTION_STATE[idx] >= 17 && ACTION_STATE[idx] <= 19 ? linkedEntity[idx] : (short) -1;

        // Input is read only when the state is below 18, the timer is zero, the state is not 3 and
        // hp is not zero. In state 17 only the 0x380 key bits get through. The other linked states
        // ignore input.
        int key = ACTION_STATE[idx] < 18 && ENEMY_FX_TIMER[idx] == 0 && ACTION_STATE[idx] != 3 && entityHp[idx] != 0 ? keyState : 0;

        if (ACTION_STATE[idx] == 17) {
            key &= 0x380;
        } else if (targetId >= 0) {
            key = 0;
        }

        applyEntityInput(idx, key);
        // Outside states 17 to 19, linkedEntity holds no link and is used as a countdown that
        // stops at zero.
        if (targetId >= 0) {
            updateFollower(idx);
        } else if (linkedEntity[idx] > 0) {
            linkedEntity[idx]--;
        }

        // jumpHeld stays set until none of the jump key bits 0x1001402 are down. Releasing early
        // while rising triggers the stronger gravity below.
        if (jumpHeld && (keyState & 0x1001402) == 0) {
            jumpHeld = false;
        }

        if (ACTION_STATE[idx] == 2) {
            // Gravity is 4 per frame when rising with jump released, which shortens the jump, and
            // 1 otherwise. Rising speed is capped at 11. Falling speed is not capped, but each
            // frame faster than 11 raises fallCounter. When fallCounter reaches 4, the entity
            // switches to state 3.
            entityVelY[idx] += !jumpHeld && entityVelY[idx] < 0 && ENEMY_FX_TIMER[idx] == 0 ? 4 : 1;

            if (entityVelY[idx] < -11) {
                entityVelY[idx] = -11;
            }
            if (entityVelY[idx] > 11) {
                if (fallCounter == 4) {
                    setEntityState(idx, 3);
                    entityVelY[idx] = 3;
                    entityVelX[idx] = 0;
                } else {
                    ++fallCounter;
                }
            }
        } else {
            if (ACTION_STATE[idx] != 3) {
                entityVelY[idx] = 0;
            }
            // Entities of type 34 and above carry whoever stands on them. The rider is moved by
            // the same velocity.
            if (standingOn[idx] >= 0 && entityType[standingOn[idx]] >= 34) {
                lastPlatform = standingOn[idx];
                lastPlatformFrame = frameCount;
                int platformX = entityVelX[standingOn[idx]] < 0 ? -8 : 8;
                // On a platform moving up, the two cells 8 px left and right at head height after
                // the move are tested. A negative index or a WALL_TILES value of 13 or more drops
                // the rider: one pixel down, detached, and state 2.
                if (!platformCheckDisabled && entityVelY[standingOn[idx]] < 0) {
                    int platformY = getTableValue(148, entityType[idx]) - 5;

                    int leftBlock = (entityY[idx] + entityVelY[standingOn[idx]] - platformY >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (entityX[idx] - 8 >> 4);
                    int rightBlock = (entityY[idx] + entityVelY[standingOn[idx]] - platformY >> 4) * LEVEL_MAP_DOWNSCALE_WIDTH + (entityX[idx] + 8 >> 4);

                    if (leftBlock < 0 || WALL_TILES[LEVEL_MAP_DOWNSCALE[leftBlock] & 0xFF] >= 13 || rightBlock < 0 || WALL_TILES[LEVEL_MAP_DOWNSCALE[rightBlock] & 0xFF] >= 13) {
                        entityY[idx]++;
                        standingOn[idx] = -1;
                        setEntityState(idx, 2);
                    }
                }
                if (standingOn[idx] >= 0) {
                    // A horizontal carry is refused when the spot 8 px ahead in the travel
                    // direction cannot be stood on. The rider then falls unless another platform
                    // is found within 1 px of its feet.
                    if (entityVelX[standingOn[idx]] != 0 && !canStandAt(entityX[idx] + entityVelX[standingOn[idx]] + platformX, entityY[idx] + entityVelY[standingOn[idx]])) {
                        if (findPlatform(standingOn[idx], entityX[idx], entityY[idx] - 1, entityY[idx] + 1) < 0) {
                            setEntityState(idx, 2);
                            standingOn[idx] = -1;
                        }
                    } else {
                        entityX[idx] += entityVelX[standingOn[idx]];
                        entityY[idx] += entityVelY[standingOn[idx]];
                    }
                }
            }
        }

        short velocityY = entityVelY[idx];
        if (velocityY != 0 || ACTION_STATE[idx] == 2) {
            entityY[idx] = (short) moveVertical(idx, velocityY);
            // Reaching mapLowerLimit ends the life at once, before any horizontal movement or
            // landing is processed.
            if (entityY[idx] >= mapLowerLimit) {
                loseLife();
                triggerFeedback(6);
                return;
            }
        }

        if (entityVelX[idx] != 0 && moveHorizontal(idx, entityVelX[idx]) > 0 && ACTION_STATE[idx] != 2) {
            setEntityState(idx, 2);
        }

        // A landing is searched only between the previous and current y, so a fall of any speed
        // cannot pass through a floor. When the entity is not airborne, or is dying, horizontal
        // velocity is cleared every frame, so ground motion lasts one frame per input.
        if (ENEMY_FX_TIMER[idx] >= 0 && ACTION_STATE[idx] == 2) {
            int groundY;
            if (!flyTest(idx) && (groundY = findFloorY(idx, 2, entityX[idx], entityY[idx] - entityVelY[idx], entityY[idx], true)) > 0
                    && (canStandAt(entityX[idx], groundY) || standingOn[idx] >= 0)) {
                entityY[idx] = (short) groundY;
                setEntityState(idx, 0);
                entityVelX[idx] = 0;
            }
        } else {
            entityVelX[idx] = 0;
        }

        if (heldItem >= 0) {
            // The held item is kept 3 px ahead in the player's facing direction, 6 px below the
            // player's head height.
            entityX[heldItem] = (short) (entityX[idx] + (facingLeft[playerIndex] ? -3 : 3));
            entityY[heldItem] = (short) (entityY[idx] - (getEntityHeight(playerIndex) - 6));
        }
    }

    private static void drawSceneBackground(int titleId, int leftSoftkey, int rightSoftkey, int panelWidth, int panelTop) {
        elementsLayer.setColor(0x6C0101);
        elementsLayer.setClip(0, 0, 128, 160);
        elementsLayer.fillRect(0, 0, 128, 160);

        elementsLayer.setColor(0x850101);
        for (int i = 0; i < 128; i += 8) {
            elementsLayer.drawLine(i, 0, i, 160);
        }
        for (int i = 0; i < 160; i += 8) {
            elementsLayer.drawLine(0, i, 128, i);
        }

        elementsLayer.setColor(0x850101);
        elementsLayer.fillRect(0, panelTop, panelWidth, 150 - panelTop);
        elementsLayer.setColor(0xFF0202);
        elementsLayer.drawRect(0, panelTop, panelWidth, 150 - panelTop);

        elementsLayer.setClip(0, 0, 128, 16);
        elementsLayer.setColor(0);
        elementsLayer.fillRect(0, 0, 128, 16);

        drawFrame(elementsLayer, 429, 0, 0);
        drawFrame(elementsLayer, 430, 128, 0);

        if (titleId >= 0) {
            drawText(elementsLayer, 0, titleId, 64, 2, 1, FONT_COLORS);
        }

        if (leftSoftkey > 0) {
            drawFrame(elementsLayer, 423, 0, 160);
        }
        drawFrame(elementsLayer, leftSoftkey, 0, 160);

        if (rightSoftkey > 0) {
            drawFrame(elementsLayer, 422, 128, 160);
        }
        drawFrame(elementsLayer, rightSoftkey, 128, 160);
    }

    private static void drawMainFrame() {
        g.drawImage(mainFrameImage, 0, 0, 20);
    }

    private static void drawSelectionBar(int left, int y) {
        int right = 128 - left;
        g.setClip(0, 0, 128, 160);
        drawClippedFrame(elementsLayer, 463, left, y, 0, 128, 16, 160);

        for (int x = left; x < right; x += 6) {
            drawClippedFrame(elementsLayer, 462, x, y, 0, 128, 16, 160);
        }
        drawClippedFrame(elementsLayer, 461, right, y, 0, 128, 16, 160);
        for (int column = y; column > 0; column -= 35) {
            drawClippedFrame(elementsLayer, 464, right, column, 0, 128, 16, 160);
        }
    }

    private static int readKeyDirection() {
        long time = System.currentTimeMillis();
        int direction = 0;
        // Movement repeats at most once per 200 ms. Right wins when both directions are held. The
        // time is stored only on a move, so the first press after idle acts at once.
        if (time - lastKeyRepeatTime >= 200L) {
            if ((keysPressed & 0x1002) != 0) {
                direction = -1;
            }
            if ((keysPressed & 0x40) != 0) {
                direction = 1;
            }
            if (direction != 0) {
                lastKeyRepeatTime = time;
            }
        }

        return direction;
    }

    private static final void showMenuTitle() {
        setMenuPosition(113, 0);
        layoutMenu(10 + shopSelection);
    }

    /**
     * Each cost is the table-136 base plus the table-137 step times the current level. Slot 5
     * scales with heartContainers. An upgrade level of -1 means locked, and 2 is the maximum. If
     * the selected slot is disabled, the first enabled slot is chosen.
     */
    private static void refreshMenuCosts() {
        shopSelection = 0;
        resetScroll();
        for (int i = 0; i < 6; i++) {
            MENU_COST[i] = getTableValue(136, i);
        }
        MENU_COST[5] += getTableValue(137, 5) * heartContainers;
        MENU_COST[0] += getTableValue(137, 0) * upgradeLevels[0];
        MENU_COST[1] += getTableValue(137, 1) * upgradeLevels[1];
        MENU_COST[2] += getTableValue(137, 2) * upgradeLevels[2];
        MENU_ENABLED[5] = heartContainers < 2;
        MENU_ENABLED[4] = entityHp[0] < 100 || reserveHealth < 100 * heartContainers;
        MENU_ENABLED[3] = weaponLevel < 9;
        MENU_ENABLED[0] = upgradeLevels[0] >= 0 && upgradeLevels[0] < 2;
        MENU_ENABLED[1] = upgradeLevels[1] >= 0 && upgradeLevels[1] < 2;
        MENU_ENABLED[2] = upgradeLevels[2] >= 0 && upgradeLevels[2] < 2;
        if (!firstUpgradeUnlocked) {
            MENU_ENABLED[0] = false;
        }

        if (!MENU_ENABLED[shopSelection]) {
            for (int i = 0; i < 6; i++) {
                if (MENU_ENABLED[i]) {
                    shopSelection = i;
                    break;
                }
            }
        }

        drawMenuGrid();
    }

    /**
     * The enabled flag is not checked here. handleMenuKey only stops on enabled slots. After a
     * purchase, refreshMenuCosts moves the selection back to the first enabled slot.
     */
    private static void purchaseSelected() {
        if (coins < MENU_COST[shopSelection]) {
            return;
        }

        switch (shopSelection) {
            case 0:
                ++upgradeLevels[0];
                break;
            case 1:
                ++upgradeLevels[1];
                break;
            case 2:
                ++upgradeLevels[2];
                break;
            case 3:
                ++weaponLevel;
                break;
            case 4:
                addHealth(50, true);
                PLAYER_HEALTH_DISPLAY = entityHp[0];
                break;
            case 5:
                ++heartContainers;
                break;
            default:
                break;
        }
        coins -= MENU_COST[shopSelection];

        refreshMenuCosts();
    }

    private static void drawMenuGrid() {
        showMenuTitle();

        drawSceneBackground(17, 428, 425, 127, 111);

        for (int i = 0; i < 6; i++) {
            // For example, slot 4 is drawn at (57, 74).
            int x = 25 + 32 * (i % 3);
            int y = 38 + 36 * (i / 3);

            if (shopSelection == i) {
                drawFrame(elementsLayer, 459, x, y);

                for (int j = y; j > 0; j -= 35) {
                    drawClippedFrame(elementsLayer, 460, x, j, 0, 128, 16, 160);
                }
            }

            drawFrame(elementsLayer, 453 + i, x, y);

            elementsLayer.setClip(0, 0, 128, 160);
            // cross-hatch items that cannot be bought
            if (!MENU_ENABLED[i]) {
                elementsLayer.setColor(0x850101);
                for (int k = 0; k < 14; k += 2) {
                    elementsLayer.drawLine(x, y + k, x + 14, y + k);
                }
                for (int k = 0; k < 14; k += 2) {
                    elementsLayer.drawLine(x + k, y, x + k, y + 14);
                }
            }
        }

        renderPage(true);
        drawHud(elementsLayer);
        drawMenuItems(elementsLayer, 0, 0x850101, true);

        drawText(elementsLayer, 0, 18, 108, textHeight + 22, 2, FONT_COLORS);
        drawNumber(elementsLayer, 0, MENU_COST[shopSelection], 108, textHeight + 22, 0);
    }

    private static void handleMenuKey(int keyCode) {
        while (true) {
            switch (keyCode) {
                case 8: // OK
                    purchaseSelected();
                    break;
                case 1: // up
                    shopSelection -= 3;
                    break;
                case 6: // down
                    shopSelection += 3;
                    break;
                case 2: // left
                    shopSelection--;
                    break;
                case 5: // right
                    shopSelection++;
                    break;
                case 22: // menu
                    nextState = 1003;
                    stopTracks();
                    break;
                default:
                    return;
            }
            // The slots form a 3 by 2 grid. Up and down step by 3, and left and right step by 1.
            // Adding 6 keeps the result non-negative, for example 1 - 3 gives 4. Disabled slots
            // are skipped by repeating the same move. Other keys return without a redraw.
            shopSelection = (shopSelection + 6) % 6;
            if (MENU_ENABLED[shopSelection]) {
                drawMenuGrid();
                return;
            }
        }
    }

    private static void resumeWinScreen() {
        drawWinScreen();
    }

    private static void drawWinScreen() {
        // The win image is loaded on first use and then kept.
        if (winImage == null) {
            winImage = loadImage("win");
        }
        elementsLayer.setClip(0, 0, 128, 160);
        elementsLayer.drawImage(winImage, 0, 0, 0);

        transitionTarget = 12;
        transitionTimer = 0;
        screenDelay = 0;
        transitionType = 0;
        drawFrame(elementsLayer, 422, 128, 160);
        drawFrame(elementsLayer, 424, 128, 160);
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

    private static void enterListScreen(int textId, int titleId, int style) {
        listScroll = 0;
        listTitle = titleId;
        listStyle = style;
        setMenuPosition(22, listStyle);
        layoutMenu(textId);
        // This is the number of scroll positions. For example, 12 lines with 8 visible gives 5
        // positions, 0 to 4. The panel narrows by 6 px only when there is more than one position.
        listPageCount = Math.max(0, textLineCount - visibleLineCount) + 1;
        listScrollable = listPageCount > 1;
        centerMenu();
        drawListItems();
    }

    private static void drawListItems() {
        drawSceneBackground(listTitle, 0, 424, 128 - (listScrollable ? 6 : 0) - 1, 15);
        drawMenuItems(elementsLayer, listScroll, 0x850101, false);
    }

    private static void drawListThumb() {
        if (listScrollable) {
            // The thumb is 20 px high. Its top is clamped to 130 so it ends at 150.
            int y = 15 + listScroll * 135 / listPageCount;
            if (y + 20 > 150) {
                y = 130;
            }

            g.setClip(0, 0, 128, 160);
            g.setColor(0x850101);
            g.fillRect(121, y, 6, 20);
            g.setColor(0xFF0202);
            g.drawRect(121, y, 6, 20);
        }
    }

    private static void handleListKey(int keyCode) {
        switch (keyCode) {
            case 22:
                transitionTimer = 20;
                transitionType = 4;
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
        // The scroll is clamped to 0 through listPageCount - 1. A zero amount skips the redraw.
        if (listScroll >= listPageCount) {
            listScroll = listPageCount - 1;
        }
        if (amount != 0) {
            drawListItems();
        }
    }

    private static void initLevelSelect() {
        levelChoice = 0;
        // One start choice is offered per 5 levels reached, up to 3. For example, a highestLevel
        // of 0 to 4 gives 1 choice, and 10 or more gives 3.
        levelChoiceCount = highestLevel / 5 + 1;
        if (levelChoiceCount > 3) {
            levelChoiceCount = 3;
        }

        // The list is centred with 29 px per row. For example, 3 choices give a top of 22 + 20 =
        // 42.
        levelListTop = 22 + (128 - 29 * levelChoiceCount >> 1);
        drawLevelSelect();
    }

    private static void drawLevelSelect() {
        drawSceneBackground(24, 428, 424, 127, 15);

        drawSelectionBar(20, levelListTop + 29 * levelChoice);

        elementsLayer.setClip(0, 0, 128, 160);

        int x2 = 64 - (textWidth(0, 63) >> 1) - 6;
        for (int i = 0; i < levelChoiceCount; i++) {
            drawText(elementsLayer, 0, 63, x2, levelListTop + 29 * i, 0, FONT_COLORS);
            drawNumber(elementsLayer, 0, i + 1, 128 - x2 + 6, levelListTop + 29 * i, 2);
        }
    }

    private static void handleLevelSelectKey(int key) {
        switch (key) {
            case 1: // up
                if (--levelChoice < 0) {
                    levelChoice = levelChoiceCount - 1;
                }
                break;
            case 6: // down
                if (++levelChoice >= levelChoiceCount) {
                    levelChoice = 0;
                }
                break;
            case 8: // OK
                nextState = 1003;
                stopTracks();
                resetGame();
                // Choice n starts at level 5n. Upgrade slots 0 to n are unlocked at level 0, and
                // the rest are locked at -1.
                currentLevel = levelChoice * 5;

                for (int i = 0; i < 3; i++) {
                    upgradeLevels[i] = (byte) (i <= levelChoice ? 0 : -1);
                }
                if (levelChoice > 0) {
                    firstUpgradeUnlocked = true;
                }
                break;
            case 22: // menu
                transitionTimer = 20;
                transitionType = 4;
                break;
            default:
                break;
        }

        drawLevelSelect();
    }

    private static void startLevel() {
        if (currentState == 112) {
            menuSelection = savedMenuSelection;
        }

        transitionTimer = 0;
        transitionType = 0;
        transitionTarget = 127;
        screenDelay = 30;
        // The saved selection is excluded unless the game is over or paused. A matching
        // menuSelection moves to the next entry.
        excludedChoice = !isGameOver && !isPaused ? savedMenuSelection : -1;
        if (menuSelection == excludedChoice) {
            menuSelection++;
        }
        drawGameBackground();
    }

    private static void drawGameBackground() {
        elementsLayer.setClip(0, 0, 128, 160);
        elementsLayer.drawImage(bgImage, 0, 0, 0);
    }

}

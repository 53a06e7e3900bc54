import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every entity lives in parallel static arrays at a shared index. Fields such as velX, velY,
 * health and parentIndex take a different meaning for each kind's update method.
 */
public final class MainScreen extends FullCanvas implements Runnable {
    public static final int[] cursorOffsets = {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1};
    private static final int[] frameIndices;
    public static int gameMode;
    public static int paused;
    public static int keyCode;
    private static long lastFrameNanos;
    public static int lastKeyCode;
    private static final byte[] animBytes;
    public static int selectedMenuItem;
    public static int currentTrack;
    public static int frameTicks;
    public static byte[] collisionMap;
    public static byte[] entityDefs;
    public static short[] levelData;
    public static int coins;
    public static int coins2;
    public static int columnIndex;
    public static Graphics screenGraphics;
    public static int viewX;
    public static int checkpointX;
    public static int frameCounter;
    public static int difficulty;
    public static boolean bossActive;
    public static int bossTimer;
    public static boolean bossIntro;
    public static short[] health;
    public static short[] posX;
    public static short[] posY;
    public static short[] stunTimer;
    public static short[] velX;
    public static short[] velY;
    public static short[] parentIndex;
    public static short[] targetIndex;
    public static short[] groupStart;
    public static byte[] kind;
    public static byte[] state;
    public static byte[] animTimer;
    public static boolean[] facingLeft;
    public static byte[] shotSlots;
    public static int playerIndex;
    public static int dropCount;
    public static int warpX;
    public static int warpY;
    public static int warpPlatform;
    public static int targetsLeft;
    public static int bossMaxHealth;
    public static int grabberIndex;
    public static int level;
    public static boolean warpPending;
    public static int bottomLimit;
    public static boolean actionPressed;

    private static void updateEnemy(int index) {
        int roll = random(100);
        short platform;
        // ride along with the platform the enemy stands on
        if ((platform = parentIndex[index]) >= 0) {
            posX[index] += velX[platform];
            posY[index] += velY[platform];
        }
        int warpChance = 97;
        int speed = 2;
        // Weapon number: a kind 12 enemy uses the weapon stored in targetIndex, kinds below 7 map
        // to kind - 3, and kinds 7 and up map to kind - 6. For example kind 5 gives 2 and kind 9
        // gives 3.
        int weapon = kind[index] == 12 ? (int) targetIndex[index] : kind[index] < 7 ? kind[index] - 3 : kind[index] - 7 + 1;
        if (kind[index] == 12) {
            if (warpPending && health[index] == bossMaxHealth) {
                warpPending = false;
            }
            warpChance = 93;
            speed = 3;
            // Warping to a spot starts once the boss falls below 70% of its full health, using
            // integer division. For example, a full health of 45 gives a threshold of 31.
            if (health[index] < bossMaxHealth * 70 / 100 && state[index] != 0 && state[index] < 20) {
                // Picks the 1st to 16th eligible spot from the low four bits of the roll. The
                // do-while wraps round the spot range until the count runs out. If no spot is
                // eligible, found stays 0, so the loop ends after one pass instead of spinning
                // forever.
                int skip = (roll & 0xf) + 1;
                int found = 0;
                do {
                    for (int spot = groupStart[76]; spot < groupStart[77]; spot++) {
                        if (targetIndex[spot] <= 0 || velX[targetIndex[spot]] <= 0) {
                            skip--;
                            found = 1;
                            if (skip == 0) {
                                int groundY = findGround(index, 2, posX[spot], posY[spot] - 16, posY[spot] + 16, false);
                                if (weapon == 4 && velY[index] > 0) {
                                    shotSlots[velY[index]] = 0;
                                    velY[index] = 0;
                                }
                                warpX = posX[spot];
                                warpY = groundY;
                                warpPlatform = -1;
                                state[index] = 20;
                                warpPending = true;
                                animTimer[index] = 0;
                                parentIndex[index] = -1;
                                return;
                            }
                        }
                    }
                } while (skip != 0 && found != 0);
            }
        }
        // Death runs once: stunTimer is set to -1 below, so the zero check fails on later ticks.
        // An airborne enemy (state 2) finishes its fall first.
        if (health[index] == 0 && stunTimer[index] == 0 && state[index] != 2) {
            setEntityState(index, 5);
            if (roll > 50) {
                int dropKind = 0;
                if (roll > 75) {
                    dropKind = 16;
                } else if (dropCount < 20 - 5 * difficulty) {
                    dropKind = lookup(134, kind[index]);
                    dropCount++;
                }
                setupDrop(spawn(dropKind, posX[index], posY[index] - 20, 0, 0, 0));
            }
            stunTimer[index] = -1;
        }
        switch (state[index]) {
            case 0:
                if (velY[index] == 0 && velX[index] == 0 && stunTimer[index] == 0 && !warpPending) {
                    setEntityState(index, 1);
                }
                break;
            case 2:
                {
                    velY[index]++;
                    posX[index] += velX[index];
                    posY[index] += velY[index];
                    int groundY;
                    // The probe covers the whole span fallen this tick, so a fast fall cannot pass
                    // through the ground.
                    if ((groundY = findGround(index, 2, posX[index], posY[index] - velY[index], posY[index], false)) >= 0) {
                        posY[index] = (short) groundY;
                        setEntityState(index, 0);
                        velX[index] = velY[index] = 0;
                    }
                    return;
                }
            case 6:
                break;
            case 8:
                if (velY[targetIndex[index]] <= 0) {
                    velY[targetIndex[index]] = (short) index;
                }
                return;
            case 17:
                {
                    short mount = targetIndex[index];
                    if (health[mount] <= 0) {
                        kind[index] = 0;
                    }
                    if (mount > 0 && velX[mount] == 0 && velY[mount] < 0 && velY[targetIndex[mount]] < 0 && state[mount] == 0) {
                        velY[mount] = (short) index;
                        posX[index] = posX[mount];
                        posY[index] = posY[mount];
                        setEntityState(mount, 1);
                    }
                    return;
                }
            case 18:
            case 19:
                updateGrabbed(index);
                return;
            case 20:
                // The enemy warps out over 16 ticks, then lands on the stored platform 4 px above
                // it, or on the stored point. Resetting warpX and warpY to -1 lets another warp
                // start.
                if (++animTimer[index] >= 16) {
                    if (warpPlatform >= 0) {
                        posX[index] = posX[warpPlatform];
                        posY[index] = (short) (posY[warpPlatform] - 4);
                    } else {
                        posX[index] = (short) warpX;
                        posY[index] = (short) warpY;
                    }
                    parentIndex[index] = (short) warpPlatform;
                    velY[index] = velX[index] = 0;
                    state[index] = 21;
                    warpX = warpY = -1;
                }
                return;
            case 21:
                // Warping in counts animTimer back down from 16.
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
                            stunTimer[index] = (short) (kind[index] >= 7 && parentIndex[index] < 0 ? 0 : 80);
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
        // For weapon 4, velY holds the index of the enemy's shot slot. The slot is freed as soon
        // as the enemy leaves states 0 and 7, so no slot stays claimed.
        if (weapon == 4 && state[index] != 0 && state[index] != 7 && velY[index] > 0) {
            shotSlots[velY[index]] = 0;
            velY[index] = 0;
        }
        // A negative stunTimer is the death countdown, from -1 to -60, after which the entity is
        // removed by zeroing its kind. A positive value is a stun that holds the enemy idle each
        // tick.
        if (stunTimer[index] < 0) {
            if (--stunTimer[index] <= -60) {
                kind[index] = 0;
            }
        } else if (stunTimer[index] > 0) {
            stunTimer[index]--;
            setEntityState(index, 0);
        }
        // A positive velX is a cooldown that decays to 0. A negative velX is a pause that climbs
        // back to 0.
        if (velX[index] > 0) {
            velX[index]--;
            // A weapon 4 shot still held when the cooldown ends is released, and a fresh 20-tick
            // cooldown starts.
            if (velY[index] > 0 && velX[index] == 0 && weapon == 4) {
                shotSlots[velY[index]] = 0;
                velY[index] = 0;
                velX[index] = 20;
            }
        } else if (velX[index] < 0) {
            velX[index]++;
        }
        // An idle boss picks a new weapon, 0 to 4.
        if (kind[index] == 12 && velX[index] == 0 && velY[index] == 0) {
            targetIndex[index] = (short) random(5);
        }
        if (health[index] > 0 && stunTimer[index] == 0) {
            boolean seesPlayer = canSeePlayer(index);
            int dx = posX[playerIndex] - posX[index];
            int dy = posY[playerIndex] - posY[index];
            int dxAbs = dx > 0 ? dx : -dx;
            if (kind[index] >= 7 && !bossActive && !warpPending) {
                int rangeY = level == 0 ? 100 : 50;
                // Only one warp can run at a time, because warpX stays negative until case 20
                // clears it. The target must be more than 40 px away horizontally. Non-boss
                // enemies must also be within 80 px horizontally and within rangeY vertically.
                if (warpX < 0 && roll > warpChance && (dx > 40 || -dx > 40)
                        && (kind[index] == 12 || dx < 80 && -dx < 80 && dy < rangeY && -dy < rangeY)) {
                    int offset = random(20) + 20;
                    // The landing point is 20 to 39 px to one side of the player, and frame parity
                    // picks the side.
                    int destX = posX[playerIndex] + ((frameCounter & 1) == 0 ? offset : -offset);
                    int destY;
                    if ((destY = findGround(index, 2, destX, posY[playerIndex] - 16, posY[playerIndex] + 16, true)) >= 0 && destY < bottomLimit && isValidSpot(destX, destY)) {
                        if (weapon == 4 && velY[index] > 0) {
                            shotSlots[velY[index]] = 0;
                            velY[index] = 0;
                        }
                        warpX = destX;
                        warpY = destY;
                        // The destination platform is read after the ground probe has set it. The
                        // current platform is then put back, so the enemy keeps riding it during
                        // the warp-out animation.
                        warpPlatform = parentIndex[index];
                        state[index] = 20;
                        animTimer[index] = 0;
                        parentIndex[index] = platform;
                        return;
                    }
                    // the ground probe may change the platform, so restore it
                    parentIndex[index] = platform;
                }
            }
            if (seesPlayer) {
                System.out.println("dx_abs = " + dxAbs);
                if (dxAbs > 16) {
                    facingLeft[index] = dx < 0;
                    int shoot = 0;
                    int shootChance = state[playerIndex] == 8 ? 1 : 20;
                    // Fires only within 80 px and off cooldown, and either mid-burst (velY < 0) or
                    // on a roll below the chance. The chance drops to 1 while the player is in
                    // state 8.
                    if (dxAbs < 80 && velX[index] <= 0 && (velY[index] < 0 || roll < shootChance)) {
                        shoot = 1;
                    }
                    if (shoot != 0) {
                        setEntityState(index, 7);
                        int shot = fireShot(index, weapon);
                        System.out.println(" shot " + frameCounter);
                        // The cooldown comes from table 145 at entry weapon * 3 + difficulty, plus
                        // 4. Weapon 2 at difficulty 1 reads entry 7.
                        velX[index] = (short) (lookup(145, weapon * 3 + difficulty) + 4);
                        if (weapon == 4) {
                            velY[index] = (short) shot;
                            velX[index] = 20;
                        } else if (velY[index] == 0) {
                            // Starts a burst: velY becomes -(roll % 3 + difficulty) extra shots.
                            // For example, roll 7 at difficulty 2 gives -3. Each later shot steps
                            // it toward 0, and reaching 0 imposes a 30-tick cooldown.
                            velY[index] = (short) -(roll % 3 + difficulty);
                        } else {
                            velY[index]++;
                            if (velY[index] == 0) {
                                velX[index] = 30;
                            }
                        }
                    }
                } else {
                    // Melee hit when the player in state 8 is within 16 px horizontally and 5 px
                    // vertically. The 30-tick velX cooldown stops it repeating every tick.
                    if (velX[index] == 0 && state[index] != 3 && state[playerIndex] == 8 && dy < 5 && -dy < 5) {
                        setEntityState(index, 3);
                        applyDamage(playerIndex, 10, 17);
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
                if (seesPlayer && dxAbs < 40 && dxAbs > 16 && state[playerIndex] != 8) {
                    setEntityState(index, 0);
                    return;
                }
                int groundY = 0;
                boolean blocked;
                if (!(blocked = isBlocked(index, nextX, posY[index], facingLeft[index]))) {
                    // Probing from 3 px above to speed px below lets a walker follow small steps
                    // up and down.
                    blocked = (groundY = findGround(index, 2, nextX, posY[index] - 3, posY[index] + speed, parentIndex[index] >= 0)) < 0;
                }
                if (blocked) {
                    if (seesPlayer) {
                        facingLeft[index] = dx < 0;
                        setEntityState(index, 0);
                    } else {
                        facingLeft[index] = !facingLeft[index];
                    }
                    // A failed probe may have changed the platform, so the original one is
                    // restored.
                    parentIndex[index] = platform;
                    return;
                }
                posX[index] = (short) nextX;
                posY[index] = (short) groundY;
                if (!seesPlayer && roll > 99) {
                    setEntityState(index, 0);
                    velX[index] = (short) (-random(100) - 10);
                }
            }
            return;
        }
    }

    private static void updateGrabber(int index) {
        int dx = posX[playerIndex] - posX[index];
        int headOffset = entityHeight(playerIndex) - 6;
        int dy = posY[playerIndex] - headOffset - posY[index];
        int distance = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy);
        // Only one grabber can hold the player, because grabberIndex must be -1.
        int inRange = grabberIndex < 0 && dx < 90 && -dx < 90 && -dy < 64 && dy < 64 ? 1 : 0;
        // A dying grabber releases the player so another grabber can catch them.
        if (state[index] != 4 && health[index] <= 0) {
            setEntityState(index, 4);
            if (index == grabberIndex) {
                grabberIndex = -1;
            }
        }
        if (--animTimer[index] < 0) {
            // When the death animation ends, the grabber respawns with health from table 146 and
            // waits 100 ticks, stuck to its anchor.
            if (state[index] == 4) {
                setEntityState(index, 0);
                velX[index] = 100;
                health[index] = (short) lookup(146, 13);
            } else {
                setEntityState(index, state[index]);
            }
        }
        switch (state[index]) {
            case 0:
                posX[index] = posX[targetIndex[index]];
                posY[index] = posY[targetIndex[index]];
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
                // Damage is applied every 8th frame while holding.
                if ((frameCounter & 7) == 0) {
                    applyDamage(0, 5, 15);
                }
                break;
            default:
                break;
        }
    }

    private static void updateSpawner(int index) {
        // For spawners, velY holds the index of the entity to launch and health holds the entity
        // whose position it launches from.
        short spawned = velY[index];
        short source = health[index];
        switch (state[index]) {
            case 0:
                if (spawned > 0 && (targetIndex[index] == 0 || velX[targetIndex[index]] == 0)) {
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
                // velX counts frames in this state: the launch happens on frame 9 and the state
                // ends on frame 16.
                if (++velX[index] == 9) {
                    posX[spawned] = posX[source];
                    posY[spawned] = posY[source];
                    launchEntity(spawned);
                }
                if (velX[index] == 16) {
                    setEntityState(index, 3);
                    // The rest period is 80 ticks at difficulty 0 and 40 at difficulty 2.
                    velX[index] = (short) (40 + (2 - difficulty) * 20);
                    return;
                }
                break;
            case 3:
                if (--velX[index] < 0) {
                    setEntityState(index, 0);
                    // Setting -1 keeps the spawner idle until a new entity index is stored.
                    velY[index] = -1;
                }
                break;
            default:
                break;
        }
    }

    private static void updateDiver(int index) {
        int dx = posX[playerIndex] - posX[index];
        int dy = posY[playerIndex] - 16 - posY[index];
        int distance;
        // The diver explodes and is removed once within 20 px (Manhattan) of a point 16 px above
        // the player, or when its health reaches 0.
        if ((distance = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy)) >= 20 && health[index] != 0) {
            int chase = 0;
            if (state[index] == 3) {
                chase = dx < 50 && -dx < 50 ? 1 : 0;
            } else if (state[index] == 0) {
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
                    parentIndex[index] -= velY[index];
                    if (parentIndex[index] <= 0) {
                        velY[index] = 0;
                    }
                    if (--animTimer[index] < 0) {
                        setEntityState(index, 0);
                        velX[index] = velY[index] = 0;
                        // On landing the diver is snapped onto the ground within 10 px.
                        posY[index] = (short) findGround(index, 2, posX[index], posY[index] - 10, posY[index] + 10, false);
                    }
                    break;
                case 3:
                    {
                        if (--animTimer[index] < 0) {
                            setEntityState(index, 3);
                        }
                        if (chase != 0) {
                            // The divisor is at least 20 here. The speed of 3 is split between the
                            // axes with a jitter of -1 or 0 on x. For example, dx=10 and dy=-10
                            // give velX 0 or 1.
                            velX[index] = (short) (3 * dx / (Math.abs(dx) + Math.abs(dy)) + random(2) - 1);
                            velY[index] = (short) ((3 - Math.abs(velX[index])) * (dy > 0 ? 1 : -1));
                            break;
                        }
                        int groundY;
                        // The diver explodes if no ground lies within 80 px below it.
                        if ((groundY = findGround(index, 2, posX[index], posY[index], posY[index] + 80, false)) < 0) {
                            spawn(10, posX[index], posY[index], 0, 0, 1);
                            kind[index] = 0;
                            return;
                        }
                        // remaining height above the ground
                        parentIndex[index] = (short) (groundY - posY[index]);
                        setEntityState(index, 4);
                        velY[index] = 3;
                        velX[index] = 0;
                        break;
                    }
                case 4:
                    // parentIndex holds the height left above the ground. The diver drops 3 px per
                    // tick down to 10 px, then 2 px per tick in state 2.
                    parentIndex[index] -= velY[index];
                    if (parentIndex[index] <= 10) {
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
        spawn(10, posX[index], posY[index], 0, 0, 1);
        kind[index] = 0;
    }

    private static void updateTrigger(int index) {
        switch (state[index]) {
            case 0:
                {
                    int dx = posX[index] - posX[playerIndex];
                    int dy = posY[index] - posY[playerIndex];
                    // This fires once: bossActive and state 1 block any rerun. Groups 3 to 6 take
                    // 100 damage when the boss starts.
                    if (!bossActive && dx < 48 && -dx < 48 && dy < 20 && -dy < 20) {
                        bossActive = true;
                        facingLeft[0] = posX[0] < posX[index];
                        bossTimer = 0;
                        bossIntro = true;
                        for (int other = groupStart[3]; other < groupStart[7]; other++) {
                            applyDamage(other, 100, 2);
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

    private static void updateMount(int index) {
        // velY holds the rider's index. It is cleared to -1 when that rider no longer points back
        // at this mount.
        if (velY[index] >= 0 && targetIndex[velY[index]] != index) {
            velY[index] = -1;
        }
        if (health[index] == 0 && state[index] < 3) {
            // On level 7, destroying the last counted mount removes every entity in groups 20 and
            // 21.
            if (level == 7 && --targetsLeft <= 0) {
                for (int other = groupStart[20]; other < groupStart[22]; other++) {
                    kind[other] = 0;
                }
            }
            setEntityState(index, 3);
            return;
        }
        switch (state[index]) {
            case 0:
                if (velX[index] > 0 && (frameCounter & 1) == 0) {
                    velX[index]--;
                }
                break;
            case 2:
                if (state[playerIndex] == 17 && targetIndex[playerIndex] == index) {
                    if (actionPressed) {
                        setEntityState(playerIndex, 18);
                        actionPressed = false;
                    }
                    break;
                }
                setEntityState(index, 0);
                break;
            case 3:
                if (targetIndex[playerIndex] == index && state[playerIndex] == 17) {
                    targetIndex[playerIndex] = 0;
                    setEntityState(playerIndex, 0);
                }
                break;
            case 4:
                {
                    int dx = posX[playerIndex] - posX[index];
                    int dy = posY[playerIndex] - posY[index];
                    // The player can board only within 8 px horizontally and up to 6 px above the
                    // mount.
                    if (actionPressed && -dx <= 8 && dx <= 8 && -dy <= 6 && dy < 0) {
                        setEntityState(playerIndex, 18);
                        targetIndex[playerIndex] = (short) index;
                        actionPressed = false;
                    }
                    break;
                }
            default:
                break;
        }
        // The timer does not run while the player is riding (state 2).
        if (state[index] != 2 && --animTimer[index] < 0) {
            switch (state[index]) {
                case 0:
                    setEntityState(index, state[index]);
                    return;
                case 1:
                    {
                        short rider = velY[index];
                        posX[rider] = posX[index];
                        posY[rider] = posY[index];
                        setEntityState(rider, 18);
                        // After a launch, the mount rests for 80 ticks at difficulty 0 and 40 at
                        // difficulty 2.
                        velX[index] = (short) (40 + (2 - difficulty) * 20);
                        setEntityState(index, 0);
                        return;
                    }
                case 3:
                    velY[index] = -1;
                    setEntityState(index, 4);
                    return;
                default:
                    animTimer[index] = 0;
                    break;
            }
        }
    }

    private static void updateBreakable(int index) {
        if (state[index] == 0 && health[index] == 0) {
            setEntityState(index, 1);
        }
    }

    private static void updateTurret(int index) {
        if (health[index] == 0 && state[index] != 4) {
            setEntityState(index, 4);
            spawn(10, posX[index], posY[index], 0, 0, 1);
        }
        int dx = posX[playerIndex] - posX[index];
        int dy = posY[playerIndex] - posY[index];
        int inRange = dx < 90 && -dx < 90 && dy < 16 && -dy < 20 ? 1 : 0;
        int tooClose = dx < 30 && -dx < 30 ? 1 : 0;
        switch (state[index]) {
            case 0:
                // parentIndex is a tick counter. It sets a 30-tick warm-up in state 0 and the gap
                // between shots in state 3.
                if (parentIndex[index] < 30) {
                    parentIndex[index]++;
                    return;
                }
                if (inRange != 0 && tooClose == 0) {
                    // Starting from 10 makes the first shot come 11 ticks into state 3, and later
                    // shots every 21 ticks.
                    parentIndex[index] = 10;
                    facingLeft[index] = dx < 0;
                    setEntityState(index, 1);
                    velX[index] = 3;
                    return;
                }
                break;
            case 3:
                // The turret stops when the player comes within 30 px or the 3 shots in velX are
                // used up.
                if (tooClose == 0 && velX[index] != 0) {
                    if (++parentIndex[index] > 20) {
                        spawn(6, posX[index] + (facingLeft[index] ? -11 : 11), posY[index] - 12, facingLeft[index] ? -8 : 8, -4, 1);
                        parentIndex[index] = 0;
                        velX[index]--;
                        return;
                    }
                    break;
                }
                setEntityState(index, 2);
                parentIndex[index] = 0;
                return;
            case 4:
                return;
            default:
                if (--animTimer[index] < 0) {
                    setEntityState(index, state[index] == 1 ? 3 : 0);
                }
                break;
        }
    }
}

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends FullCanvas implements Runnable {
	public static final int[] cursorOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1 };
	private static final byte[][] glyphAdvances;
	private static final byte[] glyphBaselines;
	private static final byte[] animCodes;
	public static int frameTicks;
	public static int frameCounter2;
	public static int hudTimer;
	public static int coins;
	public static int health;
	public static boolean paused;
	private static final byte[] animBytes;
	public static Image backgroundImage;
	public static short[] animTable;
	public static short[] animOffsets;
	public static byte[] mapTilesB;
	public static byte[] mapTilesC;
	public static byte[] entityDefs;
	public static byte[] entityFlagBytes;
	public static short[] enemyTimer;
	public static int nextState;
	public static int coins2;
	public static Graphics screenGraphics;
	public static int cursorY;
	public static int viewX;
	public static int viewY;
	public static int columnIndex;
	public static int livesLeft;
	public static int bgSpeed;
	public static int fireCooldown;
	public static int bonus;
	public static int lastFocusX;
	public static int dragX;
	public static int difficulty;
	public static boolean bossActive;
	public static int heroPhase;
	public static boolean cameraLocked;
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
	public static boolean[] facingLeft;
	public static short[] anchorX;
	public static short[] anchorY;
	public static short[] effectTimer;
	public static byte[] effectSprite;
	public static byte[] effectFrame;
	public static byte[] effectType;
	public static byte[] mapTiles;
	public static byte[] tileTypes;
	public static int entityCount;
	public static int lastEntityIndex;
	public static byte[] keyState;
	public static byte[] weaponAmmo;
	public static int playerIndex;
	public static int ammoCount;
	public static int keyCount;
	public static int coinCount;
	public static int dashTimer;
	public static int altPendingTimer;
	public static int animationStep;
	public static int animationPhase;
	public static boolean bonusActive;
	public static int barValue;
	public static int focusedIndex;
	public static int heroAnchor;
	public static int doorIndex;
	public static int attackTimer;
	public static int comboCount;
	public static int platformTimer;
	public static int bonusPoints;
	public static int bonusScore;
	public static int checkpointId;
	public static int gameMode;
	public static int bonusTimer;
	public static int hitCooldown;
	public static int flashTimer;
	public static long frameStartMs;
	public static long tickB;
	public static long slotsStartMs;
	public static long entitiesStartMs;
	public static long heroStartMs;
	public static long collisionStartMs;
	public static int mapStride;
	public static boolean bumped;
	public static boolean fadeOut;
	public static int fadeLevel;
	public static int musicVolume;
	public static int lastPlatform;
	public static int idleCount;
	public static int difficulty2;
	public static boolean dead;
	public static int cursorIndex;
	private static final int[] keyMaskValues;
	private static final int[] keyMaskChecks;
	public static int comboKeys;
	public static boolean canGrab;
	public static boolean fireRequested;
	public static boolean actionRequested;
	public static boolean hintShown;
	public static int multiplier;

	private static void updateSlots() {
		for (int i = 0; i < 30; i++) {
			if (effectType[i] != 0) {
				// Each of the 30 slots is free when its effectType is 0. Type 1 lives only 2 ticks
				// and is rebuilt every frame, while every other type lives up to 100. A positive
				// effectTimer counts up and a negative one counts down, and either sign ends the
				// effect once its size passes the lifetime.
				int lifetime = effectType[i] == 1 ? 2 : 100;
				short startX = anchorX[i];
				short startY = anchorY[i];
				int screenX = startX - viewX;
				int screenY = startY - viewY;
				byte type = effectType[i];
				int left = 0;
				int right = 0;
				boolean hit = false;
				int impactY = anchorY[i];
				switch (type) {
				// In type 8, effectSprite holds the owner's entity index, not a velocity. The
				// horizontal span is a fixed 60 pixels on the owner's facing side.
				case 8:
					if (effectSprite[i] >= 0 && kind[effectSprite[i]] != 1 && velY[effectSprite[i]] != i) {
						effectType[i] = 0;
					}
					// This keeps the timer's size between 2 and 5, so a type 8 effect never
					// reaches its lifetime. It ends only when effectType is cleared elsewhere.
					if (effectTimer[i] > 5) {
						effectTimer[i] = 2;
					} else if (-effectTimer[i] > 5) {
						effectTimer[i] = -2;
					}
					left = facingLeft[effectSprite[i]] ? anchorX[i] - 60 : anchorX[i];
					right = facingLeft[effectSprite[i]] ? anchorX[i] : anchorX[i] + 60;
					// falls through
				case 1: {
					// keep the effect attached to its owner's hand
					int offsetY = kind[effectSprite[i]] == 1 ? 20 : kind[effectSprite[i]] < 7 ? 22 : 19;
					int offsetX = kind[effectSprite[i]] == 1 ? 16 : 20;
					anchorX[i] = (short) (posX[effectSprite[i]] + (facingLeft[effectSprite[i]] ? -offsetX : offsetX));
					anchorY[i] = (short) (posY[effectSprite[i]] - offsetY);
					if (type == 1) {
						// beam reaches the screen edge or the first solid tile
						left = facingLeft[effectSprite[i]] ? viewX : anchorX[i];
						right = facingLeft[effectSprite[i]] ? anchorX[i] : viewX + 128;
						// Both ends are in the same tile row, so the indices differ only in
						// column. The scan runs from the hand tile to one tile past the visible
						// edge, in the facing direction.
						int fromTile = (anchorY[i] >> 4) * mapStride + (anchorX[i] >> 4);
						int toTile = (anchorY[i] >> 4) * mapStride
								+ ((facingLeft[effectSprite[i]] ? left - 16 : right + 16) >> 4);
						int step = toTile > fromTile ? 1 : -1;
						int wallX = -1;
						for (int tile = fromTile; toTile != tile; tile += step) {
							if (tileTypes[0xff & mapTiles[tile]] >= 13) {
								// The beam stops at the centre of the first tile whose type is 13
								// or more. For example, column 5 gives x = 5*16+8 = 88.
								wallX = tile % mapStride * 16 + 8;
								break;
							}
						}
						if (wallX >= 0) {
							if (facingLeft[effectSprite[i]]) {
								if (wallX > left) {
									left = wallX;
								}
							} else if (wallX < right) {
								right = wallX;
							}
						}
						int length = right - left;
						// effectFrame is a byte and is read back through 0xff, so the stored
						// length must stay within 0..255.
						if (length > 255) {
							length = 255;
						}
						effectFrame[i] = (byte) (0xff & length);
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
					anchorX[i] += effectSprite[i];
					if (probeTileHeight(anchorX[i], anchorY[i], 13) > 0) {
						hit = true;
						break;
					}
					if (effectType[i] == 6) {
						// falling projectile accelerates up to a fixed speed
						if (effectFrame[i] < 11) {
							effectFrame[i]++;
						}
						anchorY[i] += effectFrame[i];
						impactY = anchorY[i];
						// Floor probes start only once the vertical speed is downward, so the
						// rising part of an arc passes over ledges.
						if (effectFrame[i] > 0) {
							int floorStart = probeTileHeight(startX, startY, 2);
							int floorAhead = probeTileHeight(anchorX[i], startY, 2);
							int floorBelow = probeTileHeight(anchorX[i], anchorY[i], 2);
							// A hit needs a floor at or above the falling point, both at the new
							// column and at the old start column. The impact then uses the lower
							// of the two floor heights.
							boolean stillFalling = floorStart != -1 && floorStart <= startY
									|| (floorAhead < 0 || floorAhead > anchorY[i])
											&& (floorBelow < 0 || floorBelow > anchorY[i]);
							hit = !stillFalling;
							if (hit) {
								impactY = floorAhead > floorBelow ? floorAhead : floorBelow;
							}
						}
					}
					break;
				}
				}
				// The screen position comes from the anchor before this tick's move. The view is
				// 128x160 with a 16 pixel margin. Type 1 is left out because it is re-anchored to
				// its owner every frame.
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
					// Tables 25 and 26 give the half-width and half-height of the hit box for each
					// effect type.
					int reachX = getAnimFrame(25, effectType[i]);
					int reachY = getAnimFrame(26, effectType[i]);
					if (!hit) {
						for (int target = 0; target <= lastEntityIndex; target++) {
							int height;
							// Effects with a positive timer can hit any live entity. Effects with
							// a negative timer hit only kind 1 or kinds 20 and up. An entityHeight
							// below zero means the entity cannot be hit.
							if (health2[target] != 0
									&& (kind[target] == 1 || (effectTimer[i] > 0 || kind[target] >= 20) && state[target] != 8)
									&& (state[target] < 17 || kind[target] == 1 && kind[parentIndex[target]] != 106)
									&& velX[parentIndex[target]] != 1
									&& (height = entityHeight(target)) >= 0) {
								if (type != 1 && type != 8) {
									int dx = posX[target] - anchorX[i];
									if (dx <= 8 + reachX && -dx <= 8 + reachX && anchorY[i] - reachY <= posY[target]
											&& anchorY[i] + reachY >= posY[target] - height) {
										if (type != 10) {
											if (type >= 2 && type <= 7 && (dx > 0) == (effectSprite[i] > 0)) {
												hit = false;
												break;
											}
											if (type <= 10) {
												hurtSprite(target, getAnimFrame(27, type), type);
											} else if (!isFlagSet(type - 16 + 91)) {
												continue;
											}
											hit = true;
											break;
										}
										// Type 10 hurts only on the tick its timer equals 2, so
										// each blast lands at most once per target.
										if (effectTimer[i] == 2) {
											hurtSprite(target, getAnimFrame(27, type), type);
										}
									}
								} else if (posX[target] >= left && posX[target] <= right
										&& anchorY[i] - reachY <= posY[target]
										&& anchorY[i] + reachY >= posY[target] - height) {
									hurtSprite(target, getAnimFrame(27, type), type);
								}
							}
						}
					}
					// Types 6 and 7 leave a type 10 blast where they struck, at floor height for a
					// falling shot.
					if (hit) {
						switch (type) {
						case 6:
						case 7:
							addEffect(10, anchorX[i], impactY, 0, 0, 1);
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

	/**
	 * A value of -1 means the entity is currently not hittable. Callers skip any target whose
	 * height is below zero.
	 */
	private static int entityHeight(int idx) {
		if (idx < 0) {
			return 32;
		}
		switch (kind[idx]) {
		case 1:
			if (state[idx] == 8 || state[idx] == 11)
				return 15;
			break;
		// Kind 16 in state 0 is 4 pixels tall. In any other state it falls through to the state 1
		// check shared with kinds 18 and 19.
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
		return getAnimFrame(148, kind[idx]);
	}

	/**
	 * Entities are updated from the highest index down to 1, then the player, then the effect
	 * slots, then the camera. The timestamps mark where each phase starts.
	 */
	private static void updateFrame() {
		if (checkpointId == 0) {
			updateStars();
		}
		cursorIndex = coins2;
		if (hitCooldown > 0) {
			hitCooldown--;
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		waitFrame(60);
		frameStartMs = System.currentTimeMillis();
		if (gameMode == 15 && bonusTimer > 0) {
			barValue = health2[bonusTimer];
		}
		if (bossActive) {
			cursorIndex = 0;
			if (gameMode == 7) {
				if (cameraLocked) {
					addEffect(10, viewX + randomInt(128), viewY + randomInt(160), 0, 0, 1);
				}
				switch (heroPhase) {
				case 0:
					if (posX[0] >= 420 && posX[0] <= 790) {
						cursorIndex = (facingLeft[0] ? 4 : 32);
					} else {
						cursorIndex = 0;
						heroPhase = 1;
						facingLeft[0] = (!facingLeft[0]);
					}
					break;
				case 1:
					cursorIndex = 0;
					if (posY[0] > 430) {
						heroPhase = 2;
					}
					break;
				case 2:
					if (targetIndex[0] == focusedIndex) {
						cursorIndex = 0;
					} else {
						cursorIndex = (facingLeft[0] ? 4 : 32);
					}
					break;
				}
			}
			// 0x3B32 selects game modes 1, 4, 5, 8, 9, 11, 12 and 13. setupHero uses the same
			// mask.
			if ((1 << gameMode & 0x3B32) != 0) {
				int tmp = targetIndex[0];
				if (dragX > 1 && velY[tmp] == 0 && velX[tmp] == 0) {
					bossActive = false;
					lastPlatform = posY[0];
					musicVolume = posX[0];
					health2[targetIndex[0]] = 1;
				}
			}
		}
		// dragX counts frames. The first frame only pauses and returns, so updates begin on the
		// next frame.
		if (dragX++ == 0) {
			paused = true;
			cursorIndex = 0;
			coins2 = 0;
			return;
		}
		if (bonusScore < 200) {
			bonusScore += animationPhase + 1;
			drawShieldBar();
		}
		if (fireRequested && !bossActive) {
			canGrab = true;
		}
		// Key requests are latched into canGrab and actionRequested for exactly one frame. Both
		// are cleared after the updates run.
		fireRequested = false;
		if (hintShown && !bossActive) {
			actionRequested = true;
		}
		hintShown = false;
		fadeOut = false;
		tickB = System.currentTimeMillis();
		updateSprites();
		slotsStartMs = System.currentTimeMillis();
		lastFocusX = posX[playerIndex];
		for (int i = entityCount - 1; i > 0; i--) {
			if (playerIndex == i || kind[i] <= 0) {
				continue;
			}
			updateObject(i);
			// advanceLevel sets fadeOut. Returning here stops the frame from touching entities it
			// has just reset.
			if (fadeOut) {
				return;
			}
		}
		entitiesStartMs = System.currentTimeMillis();
		updateMonster(playerIndex);
		heroStartMs = System.currentTimeMillis();
		updateSlots();
		collisionStartMs = System.currentTimeMillis();
		canGrab = false;
		actionRequested = false;
		updateCamera();
	}

	private static void advanceLevel() {
		fadeOut = true;
		// doorIndex starts at 5 - difficulty in resetGame. State 123 follows when it reaches zero.
		if (--doorIndex == 0) {
			nextState = 123;
		} else {
			health2[0] = (short) getAnimFrame(146, 1);
			setupHero();
			for (int i = groupRange[53]; i < groupRange[55]; i++) {
				if (kind[i] == 53 && parentIndex[i] == 36) {
					kind[i] = 54;
				}
			}
			comboCount = 0;
			idleCount = 0;
			coins2 = 0;
			System.gc();
			saveGame();
		}
	}

	private static void handleKey(int key, int actionId) {
		// Only key codes 48 to 63 (the digit keys) feed the combo buffer, four bits per key. Any
		// other key resets the buffer.
		if (key >> 4 == 3) {
			comboKeys = (comboKeys << 4) + (key & 0xF);
			for (int combo = 0; combo < 4; combo++) {
				if ((comboKeys & keyMaskChecks[combo]) == keyMaskValues[combo]) {
					switch (combo) {
					case 0:
						dead = !dead;
						break;
					case 3:
						if (gameMode <= 15) {
							playerDied();
						}
						break;
					}
				}
			}
		} else {
			comboKeys = -1;
		}
		switch (actionId) {
		case 1:
		case 10:
		case 12:
		case 120:
			hintShown = true;
			break;
		case 6:
			break;
		case 22:
			paused = (!paused);
			if (dragX == 0 && !paused) {
				triggerFeedback(5);
				break;
			}
			break;
		case 7:
			if (!bossActive) {
				boolean flag = keyCount == 2 && coinCount >= 0 && effectType[coinCount] == 8;
				if (flag) {
					dashTimer = 0;
					if (coinCount >= 0) {
						effectType[coinCount] = 0;
						coinCount = -1;
					}
				}
				// At least one slot must have keyState of 0 or more, or this never ends. Negative
				// slots are locked and get skipped.
				do {
					keyCount = ++keyCount % 3;
				} while (keyState[keyCount] < 0);
				drawRank(false);
				break;
			}
			break;
		default:
			switch (key) {
			// -7 is FullCanvas.KEY_SOFTKEY2.
			case -7:
				nextState = 113;
				break;
			}
			break;
		case 11:
			fireRequested = true;
			break;
		}
	}

	private static void resetGame() {
		keyCount = 0;
		fadeLevel = (short) getAnimFrame(146, 1);
		weaponAmmo[0] = (byte) getAnimFrame(143, 0);
		weaponAmmo[1] = (byte) getAnimFrame(143, 1);
		weaponAmmo[2] = (byte) getAnimFrame(143, 2);
		keyState[0] = 0;
		// A keyState of -1 marks a weapon slot as locked, and 0 or more is its level.
		keyState[1] = -1;
		keyState[2] = -1;
		weaponAmmo[0] = (byte) getAnimFrame(143, 0);
		weaponAmmo[1] = (byte) getAnimFrame(143, 1);
		weaponAmmo[2] = (byte) getAnimFrame(143, 2);
		animationPhase = 0;
		bonusActive = false;
		dead = false;
		ammoCount = 0;
		bonusPoints = 0;
		bonusScore = 0;
		difficulty = multiplier;
		doorIndex = 5 - difficulty;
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
		short[] velXs = velX;
		short[] velYs = velY;
		stunTimer[0] = 0;
		velYs[0] = 0;
		velXs[0] = 0;
		facingLeft[0] = false;
		if (attackTimer >= 0) {
			setEntityState(attackTimer, 4);
			attackTimer = -1;
		}
		posX[0] = (short) musicVolume;
		posY[0] = (short) lastPlatform;
		relinkEntities();
		if (heroAnchor >= 0 && (1 << gameMode & 0x3B32) != 0) {
			posX[0] = posX[heroAnchor];
			posY[0] = (short) (posY[heroAnchor] - 4);
		}
		targetIndex[0] = (short) heroAnchor;
		parentIndex[0] = 0;
		setEntityState(0, platformTimer);
		coins2 = 0;
		comboCount = 0;
		viewX = Math.max(Math.min(posX[playerIndex] - (facingLeft[playerIndex] ? 96 : 32), bgSpeed), 0);
		viewY = posY[playerIndex] - 122;
		bonus = 122;
		lastFocusX = posX[playerIndex];
		renderPage(false);
	}

	/**
	 * animTimer is set to the frame count of this state's animation minus one. For example,
	 * offsets 10 and 14 give 3.
	 */
	private static void setEntityState(int idx, int state2) {
		MainScreen.state[idx] = (byte) state2;
		int animBase = getAnimFrame(133, kind[idx]) + state2;
		animTimer[idx] = (byte) (animOffsets[animBase + 1] - animOffsets[animBase] - 1);
	}

	private static void triggerAction(int weapon) {
		switch (weapon) {
		case 0:
		case 2:
			triggerFeedback(1);
			break;
		case 1:
			triggerFeedback(3);
			break;
		case 4:
			triggerFeedback(2);
			break;
		}
	}

	private static int fireWeapon(int idx, int weaponType) {
		int x = posX[idx];
		int height = posY[idx];
		int range = difficulty;
		int playerShot = -1;
		if (kind[idx] == 1) {
			x = x + (facingLeft[idx] ? -16 : 16);
			height -= 20;
			if (weaponType == 1 && !bonusActive) {
				return -1;
			}
			range = keyState[keyCount];
			playerShot = 1;
			if (weaponType != 6) {
				// Tables 144 and 145 are indexed weaponType*3 + level, with level 0..2. For
				// example, weapon 2 at level 1 uses index 7.
				int cost = getAnimFrame(144, weaponType * 3 + range);
				if (cost > bonusScore) {
					return -1;
				}
				bonusScore -= cost;
				int cost2 = getAnimFrame(140, weaponType);
				if (cost2 > weaponAmmo[keyCount]) {
					return -1;
				}
				weaponAmmo[keyCount] -= cost2;
				drawRank(false);
			}
		} else {
			x = x + (facingLeft[idx] ? -20 : 20);
			height -= (kind[idx] < 7 ? 22 : 19);
		}
		// In state 17, the shooter hurts its parent for 100 instead of spawning an effect.
		if (state[idx] == 17) {
			hurtSprite(parentIndex[idx], 100, 2);
			if (playerShot == 1) {
				triggerAction(weaponType);
			}
			return -1;
		}
		if (playerShot == 1) {
			triggerAction(weaponType);
		}
		switch (weaponType) {
		case 0:
			return addEffect(2, x, height, facingLeft[idx] ? -6 : 6, 0, playerShot);
		case 1:
			return addEffect(1, 0, 0, idx, 0, playerShot);
		case 2:
			return addEffect(3 + range, x, height, facingLeft[idx] ? -7 : 7, 0, playerShot);
		case 3:
			return addEffect(6, x, height, facingLeft[idx] ? -7 : 7, -5, playerShot);
		case 4:
			return addEffect(8, x, height, idx, facingLeft[idx] ? -1 : 1, playerShot);
		case 5:
			return addEffect(7, x, height, facingLeft[idx] ? -5 : 5, 0, playerShot);
		default:
			return -1;
		}
	}

	private static void applyEntityInput(int idx, int input) {
		if (state[idx] == 3) {
			velY[idx] = 3;
			return;
		}
		// 0x404 means left and 0x1000020 means right. Their shared horizontal bits are 0x24.
		if ((input & 0x404) != 0) {
			facingLeft[idx] = true;
		} else if ((input & 0x1000020) != 0) {
			facingLeft[idx] = false;
		}
		boolean flag = false;
		// This is true while the type 8 effect of weapon slot 2 is alive. Holding the fire bit
		// keeps it going and costs bonusScore each frame.
		boolean flag2 = keyCount == 2 && coinCount >= 0 && effectType[coinCount] == 8;
		if (flag2 && (input & 0x24) != 0) {
			// -37 is ~0x24. It clears horizontal movement so the owner stands still while holding
			// the effect.
			input &= -37;
		}
		if ((input & 0x100) != 0 && state[0] != 8) {
			if (flag2) {
				parentIndex[idx] = 2;
				bonusScore -= getAnimFrame(144, 12 + keyState[2]);
				if (bonusScore <= 0) {
					dashTimer = 0;
					if (coinCount >= 0) {
						effectType[coinCount] = 0;
						coinCount = -1;
					}
				}
			} else if (dashTimer == 0) {
				// The primary fire uses weapon keyCount*2, and the alternate fire uses
				// keyCount*2+1. coinCount keeps the spawned slot, or -1 if nothing spawned.
				coinCount = fireWeapon(idx, keyCount << 1);
				dashTimer = getAnimFrame(145, (keyCount << 1) * 3 + keyState[keyCount]);
				if (coinCount >= 0) {
					flag = true;
				}
			}
		} else if (flag2) {
			dashTimer = 0;
			if (coinCount >= 0) {
				effectType[coinCount] = 0;
				coinCount = -1;
			}
		}
		if (!flag && (input & 0x200) != 0 && altPendingTimer == 0 && state[0] != 8) {
			if (flag2) {
				dashTimer = 0;
				if (coinCount >= 0) {
					effectType[coinCount] = 0;
					coinCount = -1;
				}
			}
			coinCount = fireWeapon(idx, (keyCount << 1) + 1);
			altPendingTimer = getAnimFrame(145, ((keyCount << 1) + 1) * 3 + keyState[keyCount]);
			if (coinCount >= 0) {
				flag = true;
			}
		}
		if (flag) {
			parentIndex[idx] = 2;
		} else {
			// comboCount of 1 means rightward, 2 means leftward and 3 means straight up. It is
			// consumed here as a jump with velY -11 and velX of plus or minus 3.
			if (state[idx] == 2 && comboCount != 0) {
				bumped = true;
				velY[idx] = -11;
				if (comboCount == 2) {
					velX[idx] = -3;
				}
				if (comboCount == 1) {
					velX[idx] = 3;
				}
				targetIndex[idx] = -1;
				comboCount = 0;
			}
			if (state[idx] == 10 || state[idx] == 2) {
				return;
			}
			if ((actionRequested && (input & 0x1001402) != 0)
					|| (state[idx] == 8 && (input & 0x300) != 0)) {
				if (state[idx] == 8) {
					if (probeTileHeight(posX[idx], posY[idx] - 32, 13) < 0) {
						setEntityState(idx, 11);
						comboCount = 3;
					}
				} else {
					if ((input & 0x2) != 0 && difficulty2 <= 5) {
						comboCount = (facingLeft[playerIndex] ? 2 : 1);
					} else {
						if ((input & 0x400) != 0) {
							comboCount = 2;
						} else if ((input & 0x1000000) != 0) {
							comboCount = 1;
						} else {
							comboCount = 3;
						}
					}
					setEntityState(idx, 10);
				}
			}
			if ((input & 0x40) != 0 && state[idx] == 0 && isPathClear(posX[0], posY[0])) {
				setEntityState(idx, 11);
				difficulty2 = 0;
			}
			if ((input & 0x24) != 0) {
				idleCount++;
				difficulty2 = 0;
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
					if (!isPathClear(posX[0] + velX[idx], posY[0])) {
						velX[idx] = 0;
					}
				}
			} else {
				velX[idx] = 0;
				idleCount = 0;
				difficulty2++;
			}
			if (state[idx] == 1
					&& (input & 0x24) == 0) {
				setEntityState(idx, 0);
			}
		}
	}

	private static boolean isPathClear(int x, int y) {
		int leftFloor = findFloorY(-1, 0, x - 6, y - 8, y + 8, true);
		int rightFloor = findFloorY(-1, 0, x + 6, y - 8, y + 8, true);
		// Movement is blocked only when floors exist on both sides, within 8 pixels of y, and
		// their heights differ by more than 8.
		if (leftFloor >= 0 && rightFloor >= 0 && (leftFloor - rightFloor > 8 || rightFloor - leftFloor > 8)) {
			return false;
		}
		return true;
	}
}

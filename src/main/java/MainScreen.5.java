import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends FullCanvas implements Runnable {

	public static boolean soundOn;

	public static boolean bossActive;

	public static int dragX;
	public static int viewX;
	public static int viewY;

	public static int lastFocusX;

	public static int ammoCount;
	public static int ammo;
	public static int keyCount;
	public static int coinCount;
	public static int playerIndex;
	public static int platformTimer;
	public static int airTimer;
	public static int animationStep;

	public static byte[] keyState;
	public static byte[] weaponAmmo;
	public static byte[] state;
	public static short[] health2;
	public static byte[] animTimer;
	public static short[] posX;
	public static short[] posY;
	public static short[] velX;
	public static short[] velY;
	public static short[] stunTimer;
	public static boolean[] mirrored;
	public static short[] targetIndex;
	public static short[] sfxIds;
	public static short[] musicIds;
	public static short[] animTable;
	public static short[] animOffsets;
	public static byte[] mapTiles;
	public static byte[] tileTypes;
	public static byte[] kind;
	public static int entityCount;
	public static short[] anchorX;
	public static short[] anchorY;
	public static byte[] effectType;
	public static short[] effectTimer;
	public static byte[] effectFrame;
	public static byte[] effectSprite;
	public static short[] enemyTimer;
	public static short[] groupRange;
	public static int bonusPoints;

	public static boolean cameraLocked;

	public static final int[] cursorOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1,
			-1, -1, -1 };

	public static int cameraX2;
	public static int cameraY2;
	public static int columnWidth;
	public static short[] parentIndex;
	public static int lastEntityIndex;

	public static int coins;
	public static int bgSpeed;

	private static int bobX;
	private static int bobY;

	private static final byte[][] frameData;
	private static final byte[][] frameData2;

	public static int frameTicks;
	public static int pendingAction;

	public static int score;

	public static int bgOffset;

	public static byte[] buf;

	public static int difficulty;

	public static boolean debugMode;

	public static int coins2;

	public static int bonus;

	public static boolean fadeOut;

	public static int fadeLevel;

	public static int bandX;
	public static int bandY;
	public static int bandOffX;
	public static int bandOffY;
	public static int altPendingTimer;

	public static int dashTimer;

	public static Image backgroundImage2;

	public static int animationPhase;

	public static int lastKey;

	public static boolean bonusActive;

	public static int checkpointY;

	public static int checkpointX;

	public static int doorIndex;

	public static int currentTrack;

	public static boolean bumped;

	public static int barMax;
	public static int barValue;

	private static final Player[] musicPlayers;

	public static int musicVolume;
	public static int focusedIndex;

	public static int heroAnchor;

	public static int attackTimer;

	public static int comboCount;

	private static int comboReset;
	private static int comboBest;

	public static int bonusTimer;

	public static int bonusScore;

	public static int checkpointId;

	public static boolean hasSave;

	public static final Image[] fontImages;

	public static int idleCount;

	public static int difficulty3;

	public static Image backgroundImage;

	public static int gameMode;

	public static boolean dead;

	public static boolean attacking;
	public static boolean paused;

	public static int heroPhase;

	public static MainScreen instance;

	public static int bonusId;

	public static int mapStride;
	public static int pixelWidth;
	public static int bottomLimit2;
	public static int flipX;
	public static int flipY;

	public static Graphics g;

	private static final byte[] mapData;

	public static Image[] gameImages;
	private static RecordStore recordStore;

	public static int lastPlatform;
	public static int fireCooldown;
	public static int stepCount;

	/**
	 * endIndex is inclusive.
	 */
	private static void drawObjects(int startIndex, int endIndex) {
		for (int index = startIndex; index <= endIndex; index++) {
			byte kindValue = kind[index];
			int frameBase = getAnimFrame(133, kindValue);
			int drawX = posX[index] - viewX;
			int drawY = posY[index] - viewY;
			int frame = -1;
			// Kinds 91..99 follow the shared bob offset.
			if (kindValue >= 91 && kindValue <= 99) {
				drawX += bobX;
				drawY += bobY;
			}
			switch (kindValue) {
			case 0:
				continue;
			case 76:
				// Without a moving parent, kind 76 falls through and draws like 52 and 75.
				if (parentIndex[index] > 0 && velX[parentIndex[index]] > 0) {
					frame = 0;
					break;
				}
			case 52:
			case 75:
				frame = getAnimFrame(0, kindValue - 50) + velX[index];
				break;
			case 55:
			case 56:
			case 57:
				// A velX of 1 shows frame 267, and any higher value hides the object.
				if (velX[index] == 1) {
					frame = 267;
					break;
				}
				if (velX[index] > 1) {
					continue;
				}
				break;
			case 58:
				frame = getAnimFrame(0, kindValue - 50)
						+ (dragX >> 1) % 4;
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
				// gap between two animOffsets entries.
				frame = getAnimFrame(frameBase,
						(dragX + posX[index])
								% (animOffsets[frameBase + 1] - animOffsets[frameBase]));
				break;
			case 62: {
				int span = posY[parentIndex[index]] - posY[index];
				// The chain is drawn every 64 px down to its parent. Its frame is chosen by the
				// fraction of the span covered, so span 128 and offset 64 give frame 417.
				for (int offset = (dragX * 2 + velY[index]) % 64; offset < span; offset += 64) {
					if (span != 0) {
						frame = 415 + offset * 5 / span;
					}
					drawObjectSprites(frame, drawX, posY[index] + offset - viewY);
				}
				continue;
			}
			case 71: {
				short platform = parentIndex[index];
				int platX = posX[platform] - viewX;
				int platY = posY[platform] - viewY;
				// Sprites are clipped to 40 px either side of the platform.
				drawClippedFrame(g, 337 + (dragX & 1), platX, platY, platX
						- 40, platX + 40, 0, 160);
				frameBase = getAnimFrame(133, 32);
				drawClippedFrame(
						g,
						getAnimFrame(frameBase, animTimer[platform]),
						platX, platY, platX - 40, platX + 40, 0, 160);
				if (state[platform] == 2) {
					frame = getAnimFrame(123, velX[platform]);
					break;
				}
				frame = 304;
				break;
			}
			case 74:
				if (velX[index] == 0) {
					// This is a 20-frame cycle that advances every second tick.
					frame = getAnimFrame(113, (dragX >> 1) % 20);
					break;
				}
				frame = 0;
				break;
			case 89: {
				short platform = parentIndex[index];
				short startX = posX[index];
				short endX = posX[platform];
				// Sprite 410 is tiled every 65 px from this entity's X to its parent's, clipped to
				// that span.
				for (int x = startX; x < endX; x += 65) {
					drawClippedFrame(g, 410, x - viewX, drawY, startX
							- viewX, endX - viewX, 0, 160);
				}
				int frame2;
				if (velY[index] == 0) {
					if (velX[index] < 8) {
						frame2 = getAnimFrame(128, velX[index]);
					} else {
						frame2 = 411;
					}
				} else if (velY[index] == 1) {
					frame2 = 411;
				} else {
					frame2 = 414;
				}
				drawClippedFrame(g, frame2, startX + velX[platform] - 30
						- viewX, drawY, startX - viewX, endX - viewX, 0,
						160);
				drawClippedFrame(g, frame2, startX + velY[platform] - 30
						- viewX, drawY, startX - viewX, endX - viewX, 0,
						160);
				continue;
			}
			}
			if (frame == -1) {
				frame = getAnimFrame(0, kindValue - 50);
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
			// The store is deleted first so that the single record added gets id 1, which
			// readRecordStream reads back.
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

	/**
	 * Any failure to open an existing store counts as no record.
	 */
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
			// The field order and widths here must match loadGame exactly. writeByte keeps only
			// the low 8 bits and readByte sign-extends them, so a byte field of 200 reads back as
			// -56.
			out.writeByte(gameMode);
			out.writeInt(dragX);
			out.writeByte(difficulty);
			out.writeBoolean(bossActive);
			out.writeByte(heroPhase);
			out.writeBoolean(cameraLocked);
			out.writeBoolean(soundOn);
			out.writeInt(viewX);
			out.writeInt(viewY);
			out.writeInt(lastFocusX);
			out.writeInt(musicVolume);
			out.writeInt(lastPlatform);
			out.writeByte(playerIndex);
			out.writeByte(animationStep);
			out.writeInt(ammoCount);
			out.writeInt(ammo);
			out.writeByte(keyCount);
			out.writeByte(coinCount);
			out.writeByte(dashTimer);
			out.writeByte(altPendingTimer);
			out.writeByte(animationPhase);
			out.writeByte(lastKey);
			out.writeBoolean(bonusActive);
			out.writeInt(checkpointX);
			out.writeInt(checkpointY);
			out.writeByte(currentTrack);
			out.writeInt(barValue);
			out.writeByte(focusedIndex);
			out.writeByte(heroAnchor);
			out.writeByte(doorIndex);
			out.writeByte(attackTimer);
			out.writeByte(comboCount);
			out.writeByte(bonusPoints);
			out.writeByte(airTimer);
			out.writeInt(bonusScore);
			out.writeBoolean(dead);
			out.write(keyState);
			out.write(weaponAmmo);
			out.write(kind);
			writeShortArray(out, posX);
			writeShortArray(out, posY);
			writeShortArray(out, velX);
			writeShortArray(out, velY);
			out.write(state);
			out.write(animTimer);
			writeShortArray(out, stunTimer);
			writeBooleanArray(out, mirrored);
			writeShortArray(out, health2);
			writeShortArray(out, targetIndex);
			writeShortArray(out, parentIndex);
			out.write(effectType);
			writeShortArray(out, anchorX);
			writeShortArray(out, anchorY);
			writeShortArray(out, effectTimer);
			out.write(effectSprite);
			out.write(effectFrame);
			out.flush();
			writeRecord("ss_save", stream);
		} catch (Exception ex) {
		}
	}

	private static void loadGame() {
		try {
			DataInputStream stream = readRecordStream("ss_save");

			gameMode = stream.readByte();
			dragX = stream.readInt();
			difficulty = stream.readByte();
			System.gc();
			// loadLevel must run here, after gameMode and difficulty are read and before any array
			// is read. It sets entityCount and columnWidth, which give the array lengths below. It
			// also resets dragX to 0.
			loadLevel();
			System.gc();
			bossActive = stream.readBoolean();
			heroPhase = stream.readByte();
			cameraLocked = stream.readBoolean();
			soundOn = stream.readBoolean();
			viewX = stream.readInt();
			viewY = stream.readInt();
			lastFocusX = stream.readInt();
			musicVolume = stream.readInt();
			lastPlatform = stream.readInt();
			playerIndex = stream.readByte();
			animationStep = stream.readByte();
			ammoCount = stream.readInt();
			ammo = stream.readInt();
			keyCount = stream.readByte();
			coinCount = stream.readByte();
			dashTimer = stream.readByte();
			altPendingTimer = stream.readByte();
			animationPhase = stream.readByte();
			lastKey = stream.readByte();
			bonusActive = stream.readBoolean();
			checkpointX = stream.readInt();
			checkpointY = stream.readInt();
			currentTrack = stream.readByte();
			barValue = stream.readInt();
			focusedIndex = stream.readByte();
			heroAnchor = stream.readByte();
			doorIndex = stream.readByte();
			attackTimer = stream.readByte();
			comboCount = stream.readByte();
			bonusPoints = stream.readByte();
			airTimer = stream.readByte();
			bonusScore = stream.readInt();
			dead = stream.readBoolean();
			keyState = readByteArray(stream, 3);
			weaponAmmo = readByteArray(stream, 3);
			kind = readByteArray(stream, entityCount);
			posX = readShortArray(stream, entityCount);
			posY = readShortArray(stream, entityCount);
			velX = readShortArray(stream, entityCount);
			velY = readShortArray(stream, entityCount);
			state = readByteArray(stream, columnWidth);
			animTimer = readByteArray(stream, columnWidth);
			stunTimer = readShortArray(stream, columnWidth);
			mirrored = readBooleanArray(stream, columnWidth);
			health2 = readShortArray(stream, columnWidth);
			targetIndex = readShortArray(stream, columnWidth);
			parentIndex = readShortArray(stream, entityCount);
			effectType = readByteArray(stream, 30);
			anchorX = readShortArray(stream, 30);
			anchorY = readShortArray(stream, 30);
			effectTimer = readShortArray(stream, 30);
			effectSprite = readByteArray(stream, 30);
			effectFrame = readByteArray(stream, 30);
			// animationStep is forced to -1 after a load, whatever value was saved.
			animationStep = -1;
		} catch (Exception ex) {
		}
	}

	private static void loadTables() {
		DataInputStream stream = openResource("/dw");
		try {
			// Both counts are read before either array.
			ammo2 = stream.readShort();
			cursorX = stream.readShort();
			animOffsets = readShortArray(stream, ammo2);
			animTable = readShortArray(stream, cursorX);
		} catch (Exception ex) {
		}
	}

	public static int cursorX;
	public static int ammo2;

	private static void ensureMapImage(int index) {
		// Images m0..m23 load once on demand. Other indexes are ignored.
		if (index < 24 && gameImages[index] == null) {
			System.gc();
			gameImages[index] = loadImage(new StringBuffer().append("m")
					.append(index).toString());
			System.gc();
		}
	}

	private static void loadAllMapImages() {
		System.gc();
		for (int index = 0; index < 24; index++) {
			System.gc();
			if (gameImages[index] == null) {
				gameImages[index] = loadImage(new StringBuffer().append("m")
						.append(index).toString());
				System.gc();
			}
		}
		System.gc();
	}

	private static void loadLevel() {
		barValue = 0;
		ammo = 0;
		comboReset = -1;
		comboBest = 0;
		bossActive = false;
		cameraLocked = false;
		attacking = false;
		cameraY2 = 0;
		cameraX2 = 0;
		groupRange = new short[122];
		dragX = 0;
		lastEntityIndex = 0;
		attackTimer = -1;
		focusedIndex = -1;
		bonusTimer = -1;
		lastKey = -1;
		checkpointY = -1;
		checkpointX = -1;
		bandOffX = 1000;
		bandX = 1000;
		bandOffY = 0;
		bandY = 0;
		fadeOut = false;
		waitFrame(0);
		bumped = false;
		// difficulty3 keeps the highest level reached and is stored before the old level is
		// released.
		if (gameMode > difficulty3) {
			difficulty3 = gameMode;
		}
		byte row = 0;
		saveSettings();
		// Large per-level arrays and the background are released before gc so that the new level's
		// allocations fit.
		kind = null;
		state = null;
		animTimer = null;
		state = null;
		mapTiles = null;
		posY = null;
		posX = null;
		health2 = null;
		mirrored = null;
		System.gc();
		backgroundImage2 = null;
		System.gc();
		waitFrame(100);
		try {
			DataInputStream stream = openResource("/bin");
			// skip the blocks of the preceding levels
			for (int level = 0; level < gameMode; level++) {
				// Each level block is prefixed by its length as a short, so the earlier levels are
				// skipped without parsing them.
				stream.skip(stream.readShort());
			}
			stream.readShort();
			// row keeps the world id, which also names the tile image "/t" + row below.
			loadWorldData(row = stream.readByte());
			mapStride = stream.readShort();
			flipX = stream.readShort();
			int tileCount;
			// The mapStride + 1 spare bytes after the tiles let a lookup at y == bottomLimit2 or x
			// == pixelWidth stay in bounds. For example, mapStride 20 and flipX 10 give 200 tiles
			// and an array of 221.
			mapTiles = new byte[(tileCount = mapStride * flipX)
					+ mapStride + 1];
			for (int index = 0; index < tileCount; index++) {
				mapTiles[index] = (byte) stream.readUnsignedByte();
			}
			// Tiles are 16 px. With mapStride 40, pixelWidth is 640, flipY is 624 and bgSpeed is
			// 511.
			pixelWidth = mapStride << 4;
			flipY = pixelWidth - 16;
			bottomLimit2 = flipX << 4;
			bgSpeed = pixelWidth - 128 - 1;
			fireCooldown = bottomLimit2 - 160 - 1;
			idleCount = 0;
			entityCount = stream.readUnsignedByte();
			kind = readByteArray(stream, entityCount);
			// Maps at least 128 tiles wide (2048 px) store X as full shorts. Narrower maps use the
			// shifted form.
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
			columnWidth = stream.readUnsignedByte();
			mirrored = new boolean[columnWidth];
			state = new byte[columnWidth];
			animTimer = new byte[columnWidth];
			health2 = new short[columnWidth];
			stunTimer = new short[columnWidth];
			targetIndex = new short[columnWidth];
			for (int index = 0; index < columnWidth; index++) {
				// Bit number difficulty of an entity's flag byte decides whether it exists at this
				// difficulty. Dropped entities get kind 0, which drawObjects skips. Only the first
				// columnWidth entities are filtered, and groupRange keeps their kinds as loaded.
				if ((flags[index] & 1 << difficulty) == 0) {
					kind[index] = 0;
				}
				health2[index] = (short) getAnimFrame(146, kind[index]);
			}
			int markerIndex = -1;
			for (int index = 0; index < entityCount; index++) {
				switch (kind[index]) {
				case 14:
					if (gameMode == 7) {
						barMax = ++barValue;
					}
					break;
				case 15:
					kind[index] = 14;
					setEntityState(index, 4);
					break;
				case 37:
					// Kind 37 sorts before 53 and 54, so when those are reached markerIndex holds
					// the last kind-37 entity, or -1 if there is none.
					markerIndex = index;
					break;
				case 53:
				case 54:
					velX[index] = (short) (kind[index] - 53);
					// (1 << gameMode) & 0x6000 is nonzero only for levels 13 and 14.
					if ((1 << gameMode & 0x6000) != 0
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
						focusedIndex = parentIndex[index];
					}
					break;
				}
				if (kind[index] >= 50 && kind[index] <= 99) {
					// The start value 1000 means that no entity of the band was found, because
					// entityCount is read as an unsigned byte and is at most 255.
					if (bandX > index) {
						bandX = index;
					}
					bandOffY = index;
					bandY = index;
					continue;
				}
				if (kind[index] >= 100 && kind[index] <= 119) {
					if (bandOffX > index) {
						bandOffX = index;
					}
					bandOffY = index;
				}
			}
			for (int index = 0; index < entityCount; index++) {
				byte kindCode;
				if ((kindCode = kind[index]) >= 0) {
					switch (kind[index]) {
					case 14:
					case 105:
					case 106:
						velY[index] = -1;
						break;
					case 54:
						if ((1 << gameMode & 0x6000) != 0) {
							for (int target = groupRange[108]; target < groupRange[109]; target++) {
								if (parentIndex[index] == target) {
									parentIndex[target] = (short) index;
								}
							}
						}
						break;
					case 71:
						health2[parentIndex[index]] = (short) index;
						break;
					}
				}
			}
			for (int index = 0; index < columnWidth; index++) {
				byte kindCode;
				if ((kindCode = kind[index]) >= 0)
					switch (kind[index]) {
					// Kind 12 also falls through to the random facing below.
					case 12:
						bonusTimer = index;
						barMax = health2[index];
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
						mirrored[index] = randomInt(1) == 0;
						break;
					case 16:
					case 22:
					case 23:
					case 24:
						break;
					// Kind 38 is not placed. It keeps the floor Y within 110 px below it, or the
					// map bottom if there is none.
					case 38:
						int floorY;
						if ((floorY = findFloorY(index, 2,
								posX[index], posY[index],
								posY[index] + 110, false)) >= 0) {
							health2[index] = (short) floorY;
						} else {
							health2[index] = (short) bottomLimit2;
						}
						continue;
					default:
						continue;
					}
				else
					continue;
				// Actors whose parent is kind 32 or 14 start in states 8 and 17 instead of the
				// state set by placeActor.
				placeActor(index);
				if (kind[parentIndex[index]] == 32) {
					setEntityState(index, 8);
				} else if (kind[parentIndex[index]] == 14) {
					setEntityState(index, 17);
				}
			}
			musicVolume = posX[0];
			lastPlatform = posY[0];
			stream.close();
			System.gc();
			for (int s = 0; s < 30; s++) {
				effectType[s] = 0;
			}
			debugMode = true;
		} catch (Exception ex) {
		}
		System.gc();
		// The mask 1 selects level 0 only.
		if ((1 << gameMode & 1) != 0) {
			setEntityState(0, 3);
			bossActive = true;
		}
		platformTimer = state[0];
		heroAnchor = -1;
		short firstParent = parentIndex[0];
		try {
			System.gc();
			System.out.println(new StringBuffer().append("mem (9) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
			backgroundImage2 = loadImage(new StringBuffer().append("/t")
					.append(row).toString());
			System.gc();
			System.out.println(new StringBuffer().append("mem (10) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
			loadAllMapImages();
			System.gc();
			System.out.println(new StringBuffer().append("mem (11) = ").append(
					Runtime.getRuntime().freeMemory()).toString());
		} catch (Exception ex) {
		}
		System.gc();
		setMenuPosition(53, 0);
		layoutMenu(43 + gameMode);
		System.out.println(new StringBuffer().append("after load level = ")
				.append(Runtime.getRuntime().freeMemory()).toString());
		setupHero();
		health2[0] = (short) fadeLevel;
		updateViewBounds();
		// The mask 0x3b32 selects levels 1, 4, 5, 8, 9, 11, 12 and 13, which start the hero
		// attached to its parent entity.
		if ((1 << gameMode & 0x3b32) != 0) {
			heroAnchor = firstParent;
			targetIndex[0] = (short) heroAnchor;
			switch (kind[heroAnchor]) {
			case 35:
				if (posY[0] < bottomLimit2 >> 1) {
					posY[0] = 0;
				} else {
					posY[0] = (short) (bottomLimit2 + 32);
				}
				break;
			case 37:
				velY[heroAnchor] = 2;
				stunTimer[heroAnchor] = parentIndex[heroAnchor];
				targetIndex[heroAnchor] = parentIndex[heroAnchor];
				break;
			}
			posY[heroAnchor] = (short) (posY[0] + (kind[heroAnchor] >= 36 ? 4 : 4));
			bossActive = true;
		}
		coins2 = 0;
		// Every level load autosaves unless pendingAction is 1007.
		if (pendingAction != 1007) {
			saveGame();
			waitFrame(1500);
		}
		if (checkpointId == 0) {
			initStars();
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
		// Tables for the same id are kept without rereading the file.
		if (checkpointId == newId) {
			return;
		}
		checkpointId = newId;
		DataInputStream stream = openResource("/w");
		try {
			for (int index = 0; index <= checkpointId; index++) {
				// Entries have varying length, so each earlier one is parsed and overwritten.
				// After the loop the tables hold entry checkpointId.
				int count = stream.readUnsignedByte();
				sfxIds = readShiftedShortArray(stream, count, 0);
				musicIds = readShiftedShortArray(stream, count, 0);
				tileTypes = readByteArray(stream, count);
			}
		} catch (Exception ex) {
		}
	}

	private static int addEffect(int type, int x, int y, int sprite, int frame,
			int timer) {
		if (type == 10) {
			triggerFeedback(4);
		}
		// Slot 0 is never handed out. When all 29 other slots are busy, the effect is dropped and
		// -1 is returned.
		for (int slot = 1; slot < 30; slot++) {
			if (effectType[slot] == 0) {
				effectType[slot] = (byte) type;
				anchorX[slot] = (short) x;
				anchorY[slot] = (short) y;
				effectSprite[slot] = (byte) sprite;
				effectFrame[slot] = (byte) frame;
				// Only the low 8 bits of timer are kept, signed, so 200 becomes -56.
				effectTimer[slot] = (short) (byte) timer;
				return slot;
			}
		}
		return -1;
	}

	private static int probeTileHeight(int x, int y, int minType) {
		byte tileType;
		// Tiles are 16 px and mapTiles is read unsigned as an index into tileTypes. A height is
		// returned only for tile types of at least minType, and only if the surface lies above y.
		// For example, y = 37 has tile top 32, and a column height of 3 gives 35.
		if ((tileType = tileTypes[0xff & mapTiles[(y >> 4) * mapStride
				+ (x >> 4)]]) >= minType) {
			int height;
			if ((height = getEntry(tileType, x & 0xf)) < 0) {
				return -1;
			}
			int top;
			if ((top = (y & ~0xf) + height) < y) {
				return top;
			}
		}
		return -1;
	}

}

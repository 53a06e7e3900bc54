import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends FullCanvas implements Runnable
{
	public static final int[] slotDefaults = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1 };
	private static final byte[][] resourceTables;
	private static final byte[][] auxTables;
	private static final byte[] dataTable;
	private static final byte[] indexTable;
	private static final byte[] offsetTable;
	public static int gameState;
	public static int gameSubState;
	public static int stateCounter;
	public static int offsetX;
	public static int offsetY;
	public static int delayCounter;
	public static boolean isActive;
	public static long lastFrameTime;
	private static final Random rng;
	public static short[] animTable;
	public static byte[] collisionMap;
	public static byte[] entityDefs;
	public static short[] enemyTimer;
	public static int nextState;
	public static int pendingLoad;
	public static Graphics screenGraphics;
	public static final int[] colorTable;
	public static int frameIndex;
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
	public static short[] groupRange;
	public static byte[] kind;
	public static byte[] state;
	public static int bandX;
	public static byte[] mapTiles;
	public static byte[] tileTypes;
	public static int entityCount;
	public static byte[] keyState;
	public static byte[] weaponAmmo;
	public static int playerIndex;
	public static int ammoCount;
	public static int animationPhase;
	public static boolean bonusActive;
	public static int focusedIndex;
	public static int attackTimer;
	public static int platformTimer;
	public static int bonusPoints;
	public static int bonusScore;
	public static int gameMode;
	public static int bonusTimer;
	public static int mapStride;
	public static int bottomLimit;
	public static int flipY;
	public static int fadeLevel;
	public static int lastPlatform;
	// platform the player last stood on, -1 if none
	private static int comboReset;
	// frame at which comboReset was set
	private static int comboBest;
	public static boolean canGrab;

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
		// Kind 36 at posX 100 matches x from 61 to 139, and other kinds have half-width 0 so they
		// never match. The surface y must lie from yTop - 2 to yBottom.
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
		int oldPlatformIndex = -1;
		short curPlatform = -1;

		if (can_update)
		{
			if (idx >= 0)
			{
				if (idx == playerIndex)
				{
					// Taken before targetIndex is cleared below, so the check above can tell the
					// platform being stood on from one just left.
					curPlatform = targetIndex[playerIndex];
				}
				targetIndex[idx] = -1;
			}
			// Of the matching platforms, the last in the range wins.
			for (int lastPl = groupRange[34]; lastPl < groupRange[38]; lastPl++)
			{
				int platformY;
				if ((platformY = findPlatform(lastPl, x, y, y_max)) >= 0)
				{
					// Ignores the platform the player left less than 4 frames ago, so stepping off
					// it does not catch it again at once. The break also ends the scan, so later
					// platforms are not tried.
					if (lastPl != curPlatform && idx == playerIndex && comboReset == lastPl &&
							frameIndex - comboBest < 4)
					{
						System.out.println(frameIndex + " platform pass ");
						break;
					}
					oldPlatformIndex = lastPl;
					result = platformY;
				}
			}
		}
		// Past bottomLimit there is no floor even if a platform matched; targetIndex is already
		// cleared.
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
				if ((floorY = (row << 4) + getEntry(tile, xInTile)) >= y && floorY <= y_max)
				{
					break;
				}
				floorY = -1;
			}
			index += mapStride;
		}
		// A tile surface above the platform top wins. Otherwise the platform goes into targetIndex
		// and is stamped for the 4-frame rule.
		if (result >= 0)
		{
			if (floorY < result && floorY >= 0)
			{
				if (idx == playerIndex)
				{
					System.out.println("!!!oldPlatformIndex = -1");
					comboReset = -1;
				}
				return floorY;
			}
			if (idx >= 0)
			{
				targetIndex[idx] = (short) oldPlatformIndex;
				comboReset = oldPlatformIndex;
				comboBest = frameIndex;
				System.out.println(frameIndex + ") oldPlatformIndex = " + comboReset);
			}
			return result;
		}
		// Uses > 0 rather than >= 0, so a floor at y 0 does not clear comboReset.
		if (floorY > 0 && idx == playerIndex)
		{
			System.out.println("!!!oldPlatformIndex = -1");
			comboReset = -1;
		}
		return floorY;
	}

	private static boolean isSolidAt(int x, int y)
	{
		int index = (y >> 4) * mapStride + (x >> 4);
		byte tile;
		// Only tile types below 17 move the probe 12 pixels up; this already excludes 17 and 29.
		if ((tile = tileTypes[0xff & mapTiles[index]]) != 17 && tile != 29 && tile < 17)
		{
			y -= 12;
			index = (y >> 4) * mapStride + (x >> 4);
		}
		byte tileAt = tileTypes[0xff & mapTiles[index]];
		int tile_h = getEntry(tileAt, x & 0xf);
		// Solid needs type 13 or more and a surface above y.
		if (tile_h >= 0 && tileAt >= 13 && (index / mapStride << 4) + tile_h < y)
		{
			return true;
		}
		return false;
	}

	/**
	 * Pushes a sprite horizontally out of solid tiles; returns true if it was moved.
	 */
	private static boolean flyTest(int idx)
	{
		boolean move = false;

		// Each side is pushed one pixel at a time only when the opposite probe starts clear, so a
		// sprite wedged on both sides stays put.
		if (!isSolidAt(posX[idx] + 8, posY[idx]))
		{
			while (isSolidAt(posX[idx] - 8, posY[idx]))
			{
				posX[idx]++;
				printLog("flyTest check true <--- (move right)" + frameIndex);
				move = true;
			}
		}

		if (!isSolidAt(posX[idx] - 8, posY[idx]))
		{
			while (isSolidAt(posX[idx] + 8, posY[idx]))
			{
				posX[idx]--;
				printLog("flyTest check true <--- (move left)" + frameIndex);
				move = true;
			}
		}

		printLog("flyTest new x " + posX[idx] + " y = " + posY[idx]);
		return move;
	}

	// Returns true if the sprite is blocked at (x, y) when moving in the given direction
	private static boolean canMoveTo(int idx, int x, int y, boolean entity_will_go_left)
	{
		int entityHeight = entityHeight(idx) - 5;

		// idx -1 is a position-only probe from canStandAt, and the checks on velocity, state or
		// self are skipped for it.
		if (idx >= 0 && state[idx] == 2 && velY[idx] < 0)
		{
			int tile_index = (y >> 4) * mapStride + (x >> 4);
			byte tile;
			if ((tile = tileTypes[0xff & mapTiles[tile_index]]) >= 13 &&
					(tile_index / mapStride << 4) + getEntry(tile, x & 0xf) < y)
			{
				return true;
			}
		}

		int x2 = x + (entity_will_go_left ? -8 : 8);
		// A falling sprite's speed raises the upper probe.
		int y2 = y - 14 - (idx >= 0 && velY[idx] > 0 ? velY[idx] : (short) 0);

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
				// The box reaches 60 above and 32 below that entity.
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

		int adjacentTileUp = (y2 >> 4) * mapStride + (x2 >> 4);
		int currentTile = (y - entityHeight >> 4) * mapStride + (x2 >> 4);
		int adjacentTileDown = currentTile + mapStride;

		byte currentTileTile = tileTypes[0xff & mapTiles[adjacentTileUp]];
		int currentTileHeightValue = getEntry(currentTileTile, x2 & 0xf);

		return currentTileHeightValue >= 0 && currentTileTile >= 13 &&
				(adjacentTileUp / mapStride << 4) + currentTileHeightValue < y2
				|| tileTypes[0xff & mapTiles[currentTile]] >= 13
				|| adjacentTileDown < adjacentTileUp && tileTypes[0xff & mapTiles[adjacentTileDown]] >= 13
				|| currentTileTile >= 13 && (currentTileTile == 29 || currentTileTile >= 17);
	}

	private static int moveSprite(int i, int direction)
	{
		short backup = posX[i];
		int newX = posX[i] + direction;
		posX[i] = (short) newX;

		// The bounds clamp wins over collision, so at the edge the tile test is skipped.
		if (posX[i] < 16)
		{
			posX[i] = 16;
		}
		else if (posX[i] > flipY)
		{
			posX[i] = (short) flipY;
		}
		else if (canMoveTo(i, newX, posY[i], direction < 0))
		{
			posX[i] = backup;
		}

		// Rising jumps skip floor snapping. Walking with direction 3 at y 100 searches 93 to 103,
		// and a falling jump searches posY - velY to posY.
		if (state[i] != 2 || velY[i] >= 0)
		{
			int new_y;
			if ((new_y = findFloorY(i, 2, posX[i],
					posY[i] - (state[i] == 2 ? (int) velY[i] : 4 + Math.abs(direction)),
					posY[i] + (state[i] != 2 ? Math.abs(direction) : 0), true)) < 0)
			{
				// 1 means no floor was found and posY is unchanged.
				return 1;
			}

			posY[i] = (short) new_y;
			// Landing ends the jump state only when the tile 16 pixels up is not solid.
			if (state[i] == 2 && tileTypes[0xff & mapTiles[(new_y - 16 >> 4) * mapStride + (posX[i] >> 4)]] < 13)
			{
				setEntityState(i, 0);
			}
		}
		return 0;
	}

	private static boolean canStandAt(int x, int y)
	{
		if (!canMoveTo(-1, x, y, true) && !canMoveTo(-1, x, y, false))
		{
			int idx = (y - 16 >> 4) * mapStride + (x >> 4);
			// The position needs a row above, so the top row or a negative y cannot stand.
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
		int entityBottomOffset = getAnimFrame(148, kind[i]) - 5;

		short y0 = posY[i];

		int new_y;
		if ((new_y = posY[i] + diff) >= bottomLimit)
		{
			new_y = bottomLimit;
		}

		// A player with negative stunTimer skips collision entirely.
		if (stunTimer[i] < 0 && i == playerIndex)
		{
			return new_y;
		}

		if (diff < 0)
		{
			int tileIndex;
			// The head row is new_y minus entityBottomOffset. On a hit the head snaps to the
			// bottom of the blocking tile row: with offset 30 and new_y 100, head 70 rounds to 64,
			// giving new_y 110. A negative index also counts as a hit but leaves attackTimer
			// alone.
			if ((tileIndex = (new_y - entityBottomOffset >> 4) * mapStride + (posX[i] >> 4)) < 0 ||
					tileTypes[0xff & mapTiles[tileIndex]] >= 13)
			{
				// out of playfield or ceiling hit
				new_y = (new_y - entityBottomOffset & ~0xf) + entityBottomOffset + 16;
				velY[i] = 0;
				if (attackTimer >= 0 && tileIndex >= 0)
				{
					setEntityState(attackTimer, 4);
					attackTimer = -1;
				}
			}
		}
		else
		{
			int tlm_y;
			// A floor at y 0 is not landed on, and standing on a platform is accepted even where
			// canStandAt fails.
			if ((tlm_y = findFloorY(i, 2, posX[i], y0, new_y, true)) > 0 && (canStandAt(posX[i], tlm_y) || targetIndex[i] >= 0))
			{
				new_y = tlm_y;
				if (kind[i] == 1)
				{
					// (1 << gameMode & 1) is nonzero only when gameMode is 0.
					if (bossActive && (1 << gameMode & 1) != 0)
					{
						lastPlatform = tlm_y;
						platformTimer = 0;
						bossActive = false;
					}
					setEntityState(i, 10);
					velX[i] = 0;
				}
				else
				{
					setEntityState(i, 0);
				}
				// Upward velocity is kept.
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
		// Ordinary pickups are refused at full health so the item stays; 100 is the cap.
		if (!fromBonus && health2[0] >= 100)
		{
			return false;
		}
		health2[0] += health;
		if (health2[0] > 100)
		{
			// Health 90 plus a bonus 25 gives health 100 and bonusPoints +15, capped at 100 per
			// animationPhase.
			if (fromBonus)
			{
				bonusPoints += health2[0] - 100;
				if (bonusPoints > 100 * animationPhase)
				{
					bonusPoints = 100 * animationPhase;
				}
			}
			health2[0] = 100;
		}
		return true;
	}

	private static void updateItem2(int i)
	{
		short y = posY[i];
		int x_distance = posX[playerIndex] - posX[i]; // offset from hero to item
		int hero_height = entityHeight(0) + (kind[i] == 120 ? 16 : 0);
		boolean activated = false;

		// The range is 10 pixels either side horizontally, and kind 120 reaches 16 pixels higher.
		if (x_distance <= 10 && -x_distance <= 10 && y - 5 <= posY[playerIndex] && y >= posY[playerIndex] - hero_height)
		{
			activated = true;
		}

		if (activated)
		{
			if (kind[i] >= 91 && kind[i] <= 99)
			{
				// Kinds 91 to 99 vanish only when accepted; kinds 75 and 76 are never removed
				// here.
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
						bonusScore += 5;
						if (bonusScore > 200)
						{
							bonusScore = 200;
						}
						drawShieldBar();
						return;
					case 120:
						if (focusedIndex < 0)
						{
							playerDied();
						}
						return;
					default:
						break;
				}
			}
		}
	}

	private static boolean useItem(int intentId)
	{
		switch (intentId)
		{
			case 91:
				if (addHealth(25, false))
				{
					drawStatusBars();
					drawShieldBar();
					break;
				}
				return false;
			case 92:
				ammoCount++;
				bonusScore += 100;
				if (bonusScore > 200)
				{
					bonusScore = 200;
				}
				drawShieldBar();
				drawScore(false);
				break;
			case 93:
			case 94:
			case 95:
			{
				// Kinds 93 to 95 map to weapon slots 0 to 2.
				int ws = intentId - 93;
				int wmax = getAnimFrame(142, ws);
				if (weaponAmmo[ws] == wmax)
				{
					return false;
				}
				weaponAmmo[ws] += getAnimFrame(141, ws);
				if (weaponAmmo[ws] > wmax)
				{
					weaponAmmo[ws] = (byte) wmax;
				}
				drawRank(false);
				break;
			}
			case 96:
				bonusActive = true;
				break;
			case 97:
				keyState[1] = 0;
				break;
			case 98:
				keyState[2] = 0;
				break;
			default:
				break;
		}
		// Every accepted kind, including unlisted ones such as 99, triggers feedback 7 and counts
		// as used.
		triggerFeedback(7);
		return true;
	}

	private static boolean hurtSprite(int targetIndex, int damage, int sourceKind)
	{
		if (damage == 0)
		{
			return false;
		}

		byte targetKind;
		if ((targetKind = kind[targetIndex]) > 0 && !cameraLocked)
		{
			// Kinds 14, 20 and 21 are immune to source 1; kinds 18 to 21 are immune to any other
			// source.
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

			// Player damage drains bonusPoints first, except from source 15. Damage 30 with
			// bonusPoints 10 leaves damage 20 and bonusPoints 0. The method still returns true
			// when all damage is absorbed.
			if (targetKind == 1 && sourceKind != 15)
			{
				if (damage > bonusPoints)
				{
					damage -= bonusPoints;
					bonusPoints = 0;
				}
				else
				{
					bonusPoints -= damage;
					damage = 0;
				}
			}

			// A target at 0 health cannot be hurt or killed again.
			if (health2[targetIndex] <= 0)
			{
				return false;
			}

			if ((health2[targetIndex] -= damage) <= 0)
			{
				health2[targetIndex] = 0;
				stunTimer[targetIndex] = 0;
			}
			else if (kind[targetIndex] != 1 && kind[targetIndex] != 12)
			{
				// Survivors other than kinds 1 and 12 get 14 frames of stun.
				stunTimer[targetIndex] = 14;
			}
			if (kind[targetIndex] == 1)
			{
				System.out.println("hurt pl");
				drawStatusBars();
				if (health2[targetIndex] <= 0)
				{
					triggerFeedback(6);
				}
				else
				{
					triggerFeedback(11);
				}
			}
			return true;
		}
		return false;
	}

	private static void playerDied()
	{
		fadeLevel = health2[0];
		// Past 15 the next state is 122 instead of 120.
		if (++gameMode > 15)
		{
			nextState = 122;
			return;
		}
		nextState = 120;
		triggerFeedback(5);
		try
		{
			// Blocks the calling thread for 700 ms, and an interruption is ignored.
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
			byte spriteId = kind[index];
			// An exception skips the rest of this entity only, and the loop goes on.
			try
			{
				int dx = posX[playerIndex] - posX[index];
				int dy = posY[playerIndex] - posY[index];
				switch (spriteId)
				{
					case 50:
					case 51:
						if (velX[index] > 0)
						{
							velX[index]--;
						}
						// Whichever entity uses canGrab first clears it, so one grab triggers at
						// most one object per frame.
						if (canGrab && velX[index] == 0 && dx < 20 && -dx < 20 && dy < 20 && -dy < 20)
						{
							spawnShot(6, posX[index] + (spriteId == 51 ? -16 : 16), posY[index] - 25,
									spriteId == 51 ? -7 : 7, -4, 1);
							// Gives a 20-frame cooldown, counted down above.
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
							if ((frameIndex & 1) == 0)
							{
								velX[index]++;
							}
							continue;
						}
						// velX advances every other frame, and once it reaches 3 the entity is
						// removed.
						kind[index] = 0;
						continue;
					case 53:
					case 54:
					case 74:
						if (canGrab && dx < 18 && -dx < 18 && dy - 20 <= 18 && -(dy - 20) <= 18)
						{
							triggerFeedback(9);
							canGrab = false;
							// Mask 0x6000 holds bits 13 and 14, so this runs only in gameMode 13
							// or 14 with a kind-37 link. There kinds 53 and 74 do nothing further.
							if ((1 << gameMode & 0x6000) != 0 && kind[velY[index]] == 37)
							{
								if (spriteId != 54)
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
							if (spriteId != 74)
							{
								kind[index] = (byte) (spriteId == 54 ? 53 : 54);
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
						else if ((frameIndex & 3) == 0)
						{
							velX[index] += velY[index];
						}
						if (dx < 13 && -dx < 13 && dy <= 20 && -dy <= 20)
						{
							boolean teleport = false;
							if (spriteId == 109)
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
								triggerFeedback(10);
								canGrab = false;
								int floorY;
								if ((floorY = findFloorY(playerIndex, 2, posX[playerIndex], posY[playerIndex], posY[playerIndex] + 32, true)) >= 0)
								{
									posY[playerIndex] = (short) floorY;
								}
								updateViewBounds();
							}
						}
						// velY +1 counts velX up to 3 on every fourth frame, -1 counts it back to
						// 0, and 0 idles. The teleport fires only at the top.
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
							// Shows the parent's velX as kind 58 plus that value.
							kind[index] = (byte) (58 + velX[parentIndex[index]]);
						}
						continue;
					case 75:
						velX[index] = (short) ((frameIndex >> 1) % 3);
						break;
					case 76:
						velX[index] = (short) (frameIndex % 4);
						// No pickup or refill happens while the parent's velX is positive.
						if (parentIndex[index] > 0 && velX[parentIndex[index]] > 0)
						{
							continue;
						}
						if (bonusTimer > 0)
						{
							int distance = posX[bonusTimer] - posX[index];
							int height = entityHeight(bonusTimer);
							if (distance <= 10 && -distance <= 10 && posY[index] - 20 <= posY[bonusTimer] && posY[index] >= posY[bonusTimer] - height)
							{
								int maxValue = getAnimFrame(146, 12);
								// Refills one point per frame up to getAnimFrame(146, 12).
								if (++health2[bonusTimer] == maxValue)
								{
									health2[bonusTimer] = (short) maxValue;
									velX[index] = (short) ((frameIndex >> 1) % 3);
									break;
								}
								if (state[bonusTimer] < 20)
								{
									setEntityState(bonusTimer, 0);
								}
							}
						}
						velX[index] = (short) ((frameIndex >> 1) % 3);
						break;
					case 89:
						if (velY[index] != 0)
						{
							short linked = parentIndex[index];
							int limit = posX[linked] - posX[index] + 60;
							short step = velY[index] == 2 ? (short) 5 : velX[index];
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
							// Linked counters drop to 0 once they pass the x gap plus 60.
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
						// The phase is kept in velY with velX as its timer: 0 waits 30 frames, 1
						// waits 5, 2 counts down from 70 with linked step 5, and 3 waits 5 more.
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
							if (kind[parentIndex[index]] == 14 && (health2[playerIndex] <= 0 || velY[index] >= 0 || velY[parentIndex[index]] >= 0))
							{
								// This is a return, not a continue, so the remaining entities are
								// not updated this frame.
								return;
							}
							// Kind 105 gives state 18 and 106 gives 19; the sprite's velY stores
							// the player index.
							state[playerIndex] = (byte) (18 + spriteId - 105);
							parentIndex[playerIndex] = (short) index;
							velY[index] = (short) playerIndex;
						}
						continue;
					default:
						continue;
				}
				updateItem2(index);
			}
			catch (Exception e)
			{
			}
		}
	}
}

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends FullCanvas
  implements Runnable{
  public static final int[] soundTypes = { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1 };
  public static final short[] vibraDurations = { 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100 };
  private static final byte[][] tileColorMapA;
  private static final byte[][] tileColorMapB;
  public static short[] textOffsets;
  public static byte[] textData;
  public static int levelNumber;
  public static int gameSpeed;
  public static int frameIndex;
  public static byte[] levelData;
  public static Image[] gameImages;
  public static int currentState;
  public static int nextState;
  public static boolean musicStartRequested;
  public static Graphics screenGraphics;
  public static int pendingScreen;
  public static int pendingPhase;
  public static final int[] textFont;
  public static int scrollX;
  public static int scrollY;
  public static int bonusPoints;
  public static int playerLane;
  public static int playerSpeed;
  public static Graphics bufferGraphics;
  public static int obstacleCount;
  public static int distanceTravelled;
  public static int frameCount;
  public static int crashTimer;
  public static int spawnTimer;
  public static boolean[] keysDown;
  public static int playerX;
  public static int playerY;
  public static int velocityX;
  public static int velocityY;
  public static int targetX;
  public static int targetY;
  public static int jumpTimer;
  public static int jumpHeight;
  public static int lives;
  public static int score;
  public static int bonus;
  public static int combo;
  public static int distance;
  public static int stage;
  public static int highScore;
  public static int checkpoint;
  public static int coins;
  public static int playCount;
  public static int gameProgress;
  public static boolean itemUnlocked;
  public static int difficulty;
  private static int hudPhase;
  private static int hudSpeed;
  private static int hudTarget;
  private static int skippedItem;
  public static Image headImage;
  public static int iconIndex;
  private static int itemTotal;
  private static int hudLimit;
  private static int lockedItemIndex;
  private static int joyDeadzone;
  public static final int[] iconFrames;
  public static final int[] itemStates;
  public static final int[] iconFont;
  private static int infoTitleId;
  private static int infoLeftKeyId;
  private static int infoRightKeyId;
  private static int infoTextId;
  public static String labelLeft;
  public static String smsText;
  public static String smsNumber;
  public static String smsInfo;
  public static String smsMode;
  public static byte[] messageText;
  public static short[] lineOffsets;
  public static byte[] charMap;
  private static int lineCount;
  private static int linesPerPage;
  private static boolean vibraSupported;
  private static boolean optionsChanged;
  private static int optionCursor;
  private static int optionCount;
  private static int difficultyCount;
  private static final int[] optionLabels;
  private static int optionsTop;
  private static final short[] farDrift;
  private static final short[] nearDrift;
  private static final short[] nearX;
  private static final short[] nearY;
  private static final byte[] nearDepth;
  private static final short[] farX;
  private static final short[] farY;
  private static final byte[] farDepth;
  private static int wind;
  public static boolean musicOn;
  public static boolean sfxOn;
  // global scope music & sounds
  private static final Player[] musicPlayers;
  private static int activePlayer;
  public static int tableSize;
  public static byte[] tableData;

  private static void hudDraw()
  {
    // hudPhase runs from ±8 down to 0, so the centre icon slides 8 px per frame from 0 or 128 to
    // 64.
    int x = 64 + hudPhase * 8;
    drawText(screenGraphics, 0, iconFrames[iconIndex], x, 148, 1, iconFont);
    // An arrow counter at 0 stays idle. A press sets it to 1; it then counts up each frame and
    // drops back to 0 at hudLimit.
    hudSpeed = hudSpeed < hudLimit && hudSpeed > 0 ? hudSpeed + 1 : 0;
    hudTarget = hudTarget < hudLimit && hudTarget > 0 ? hudTarget + 1 : 0;
    // Arrows move out by half the counter, for example 3 px at a count of 6.
    drawSprite(466, 29 - (hudSpeed >> 1), 160);
    drawSprite(465, 99 + (hudTarget >> 1), 160);
    // During a slide, the item shown before is drawn 70 px to the side and leaves at the same
    // step.
    if (hudPhase != 0) {
      int iIdx = iconIndex;
      int posX;
      if (hudPhase > 0) {
        do {
          if (--iIdx < 0) {
            iIdx = itemTotal - 1;
          }
        } while (iIdx == skippedItem || labelLeft == null && iIdx == joyDeadzone);
        posX = x - 70;
        hudPhase--;
      } else {
        do {
          iIdx++;
          if (iIdx >= itemTotal) {
            iIdx = 0;
          }
        } while (iIdx == skippedItem || labelLeft == null && iIdx == joyDeadzone);
        posX = x + 70;
        hudPhase++;
      }
      drawText(screenGraphics, 0, iconFrames[iIdx], posX, 148, 1, iconFont);
    }
  }

  private static void menuKeyPressed(int key)
  {
    switch (key) {
      case 2:
        // Moves only when no slide is running, so each press finishes before the next starts.
        if (currentState != 115 && hudPhase == 0) {
          do {
            if (--iconIndex < 0) {
              iconIndex = itemTotal - 1;
            }
          } while (iconIndex == skippedItem || labelLeft == null && iconIndex == joyDeadzone);
          hudPhase = -8;
          hudSpeed = 1;
          return;
        }
        break;
      case 5:
        if (currentState != 115 && hudPhase == 0) {
          do {
            if (++iconIndex >= itemTotal) {
              iconIndex = 0;
            }
          } while (iconIndex == skippedItem || labelLeft == null && iconIndex == joyDeadzone);
          hudPhase = 8;
          hudTarget = 1;
          return;
        }
        break;
      case 8:
        System.gc();
        if (iconIndex == 1) {
          // Starting the game is refused after five plays and goes to state 121 instead.
          if (playCount >= 5) {
            nextState = 121;
            return;
          }
          nextState = 1003;
          stopAllSounds();
          gameProgress = 0;
          resetGame();
          return;
        }
        // The locked item leads to state 1007 until itemUnlocked is set.
        nextState = iconIndex == lockedItemIndex && !itemUnlocked ? 1007 : itemStates[iconIndex];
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
    // Loads only images not yet present, so repeated calls reload nothing.
    if (gameImages[0] == null) {
      gameImages[0] = loadImage("m0");
    }
    if (headImage == null) {
      headImage = loadImage("/head");
    }
    if (gameImages[1] == null) {
      gameImages[1] = loadImage("m1");
    }
  }

  private static void initInfoScreen(int titleId, int textId, int leftKeyId, int rightKeyId)
  {
    // The ids are kept so drawInfoScreen can repaint without the arguments.
    infoTitleId = titleId;
    infoLeftKeyId = leftKeyId;
    infoRightKeyId = rightKeyId;
    infoTextId = textId;
    drawInfoScreen();
  }

  private static void drawInfoScreen()
  {
    drawScreenFrame(infoTitleId, infoLeftKeyId, infoRightKeyId, 127, 15);
    drawText(bufferGraphics, 0, infoTextId, 64, 86, 1, textFont);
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
      case 8:
        nextState = 1001;
        break;
      case 22:
        pendingScreen = 20;
        pendingPhase = 4;
        return;
      default:
        break;
    }
  }

  private static void soundPromptKeyPressed(int key)
  {
    // Set first so keys 8 and 22 keep it; any other key sends to 126 instead.
    nextState = 1005;
    switch (key) {
      case 8:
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
    if (labelLeft != null) {
      try {
        ((MIDlet) GameMIDlet.instance).platformRequest(labelLeft);
        GameMIDlet.exit();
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
    byte[] map = charMap;
    // Map layout: two bytes of page count, pageCount+1 slots holding a page number, then pages of
    // 128 codes. For example 'A' (65) is on page 0 and is read at 3+pageCount+map[2]*128+65.
    int pageCount = (map[0] << 8) + map[1];
    // Characters on pages past the table get -1, which layoutLines treats as a point where a line
    // may wrap.
    if (page <= pageCount) {
      code = map[3 + pageCount + (map[2 + page] << 7) + (ch & 0x7f)];
    }
    return code;
  }

  private static void buildSmsText()
  {
    // Without the messaging API the text is built for mode "1" and the screen goes to state 113.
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
    // The trailing newline code is overwritten with -2, so the info always ends in a forced break.
    info[infoLength - 1] = -2;
    if (smsMode.equals("1")) {
      byte[] body = encodeText(" " + smsText + " ");
      byte[] number = encodeText("\n" + smsNumber);
      int bodyLength = body.length;
      int numberLength = number.length;
      // textOffsets[n] and textOffsets[n+1] bound string n in textData.
      short firstStart = textOffsets[71];
      int firstLength = textOffsets[72] - firstStart;
      short secondStart = textOffsets[72];
      int secondLength = textOffsets[73] - secondStart;
      // Layout is string 71, body, string 72, number, then info.
      messageText = new byte[infoLength + bodyLength + firstLength + secondLength + numberLength];
      System.arraycopy(textData, firstStart, messageText, 0, firstLength);
      int pos = 0 + firstLength;
      System.arraycopy(body, 0, messageText, pos, bodyLength);
      pos += bodyLength;
      System.arraycopy(textData, secondStart, messageText, pos, secondLength);
      pos += secondLength;
      System.arraycopy(number, 0, messageText, pos, numberLength);
      System.arraycopy(info, 0, messageText, pos + numberLength, infoLength);
    } else {
      messageText = new byte[infoLength];
      System.arraycopy(info, 0, messageText, 0, infoLength);
    }
    layoutLines();
  }

  // Splits messageText into lines: -2 forces a break, -1 marks a space where a line may wrap.
  private static void layoutLines()
  {
    lineCount = 0;
    short[] starts;
    (starts = new short[100])[0] = 0;
    int width = 0;
    int widthAtSpace = 0;
    int lastSpace = -1;
    int length = messageText.length;
    starts[0] = 0;
    int i;
    for (i = 0; i < length; i++) {
      byte ch;
      switch (ch = messageText[i]) {
        case -2:
          starts[++lineCount] = (short) (i + 1);
          lastSpace = -1;
          width = 0;
          widthAtSpace = 0;
          break;
        case -1:
          lastSpace = i;
          widthAtSpace = width += charWidth(0, ch);
          break;
        default:
          // 102 px is the wrap width. A word with no space before it in the line is left wider
          // than that rather than cut.
          if ((width += charWidth(0, ch)) > 102 && lastSpace >= 0) {
            starts[++lineCount] = (short) (lastSpace + 1);
            lastSpace = -1;
            // Only the width after the space is kept, since that part starts the new line.
            width -= widthAtSpace;
          }
          break;
      }
    }
    // The last start is length+1, so the last line also ends at length under drawLine's
    // next-start-minus-one rule.
    starts[++lineCount] = (short) (i + 1);
    linesPerPage = 11;
    lineOffsets = new short[lineCount + 1];
    for (int j = 0; j <= lineCount; j++) {
      lineOffsets[j] = starts[j];
    }
  }

  private static void drawLine(Graphics graphics, int line, int firstLine)
  {
    // Lines past one page reuse the same rows: with 11 lines per page, line 11 lands at y 15
    // again.
    int y = 15 + (line - firstLine) % linesPerPage * 11;
    if (line < lineCount) {
      // The end is the next start minus one, so the break or space that ended the line is not
      // drawn.
      drawTextBytes(graphics, 0, messageText, lineOffsets[line], lineOffsets[line + 1] - 1, 10, y, 0, textFont);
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
    itemUnlocked = false;
    // The left key label is hidden (0) when the message cannot be sent from here.
    drawScreenFrame(69, smsMode.equals("1") ? 0 : 428, 424, 127, 15);
    for (int i = 0; i < lineCount; i++) {
      drawLine(bufferGraphics, i, 0);
    }
  }

  private static void smsKeyPressed(int key)
  {
    switch (key) {
      case 8:
        if (smsMode.equals("0")) {
          new SmsSender("sms://" + smsNumber).send(smsText);
          nextState = 113;
          return;
        }
        break;
      case 22:
        pendingScreen = 20;
        pendingPhase = 4;
        break;
      default:
        break;
    }
  }

  private static void openOptions()
  {
    optionCursor = 0;
    drawOptions();
  }

  private static void drawOptions()
  {
    drawScreenFrame(4, 428, 424, 127, 15);
    // Rows are 29 px apart, starting at optionsTop.
    drawCursor(20, optionsTop + 29 * optionCursor - 0);
    bufferGraphics.setClip(0, 0, 128, 160);
    for (int i = 0; i < optionCount; i++) {
      drawText(bufferGraphics, 0, optionLabels[i], 12, optionsTop + 29 * i, 0, textFont);
    }
    // The text id is base plus value: difficulty uses 31 + level, and toggles use 27 for off and
    // 28 for on.
    drawOptionValue(0, difficulty, 31);
    drawOptionToggle(1, musicOn);
    if (vibraSupported) {
      drawOptionToggle(2, sfxOn);
    }
  }

  private static void optionsKeyPressed(int key)
  {
    switch (key) {
      case 1:
        if (--optionCursor < 0) {
          optionCursor = optionCount - 1;
        }
        break;
      case 6:
        if (++optionCursor >= optionCount) {
          optionCursor = 0;
        }
        break;
      // Each branch redraws and returns; other keys fall through to the redraw at the end.
      case 8:
        optionsChanged = true;
        switch (optionCursor) {
          case 0:
            if (++difficulty >= difficultyCount) {
              difficulty = 0;
            }
            drawOptions();
            return;
          case 1:
            toggleMusic();
            if (musicOn) {
              // Playback is started later from this flag, after toggleMusic has stopped all
              // sounds.
              musicStartRequested = true;
            }
            drawOptions();
            return;
          case 2:
            sfxOn = !sfxOn;
            drawOptions();
            return;
          default:
            drawOptions();
            return;
        }
      case 22:
        // If options changed, the screen goes to state 1005 instead of leaving directly.
        if (optionsChanged) {
          nextState = 1005;
          break;
        }
        pendingScreen = 20;
        pendingPhase = 4;
        break;
      default:
        break;
    }
    drawOptions();
  }

  private static void drawOptionValue(int row, int value, int baseTextId)
  {
    // A negative row hides the value.
    if (row < 0) {
      return;
    }
    drawText(bufferGraphics, 0, value + baseTextId, 116, optionsTop + 29 * row, 2, textFont);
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
      // playCount above 255 wraps. Any failure leaves the record unsaved.
      dataStream.writeBoolean(musicOn);
      dataStream.writeBoolean(sfxOn);
      dataStream.write(difficulty);
      dataStream.write(playCount);
      saveRecord("ss_opt", byteStream);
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
      // Depth must stay within 0..64 to keep the red channel at most 255.
      graphics.setColor(nearDepth[i] + 191, nearDepth[i] + 171, nearDepth[i] + 171);
      // Subtracting 128 makes the operand negative for x under 128, and Java's % keeps that sign,
      // so adding 128 wraps it into 1..128. For example -10 gives 118, and 0 gives 128, just
      // outside the clip.
      graphics.fillRect((nearX[i] - scrollX + nearDrift[(i + frameCount) % nearDrift.length] - 128) % 128 + 128,
          (nearY[i] - scrollY - 160) % 160 + 160, 2, 2);
    }
  }

  private static void drawFarSnow(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 160);
    for (int i = 0; i < 320; i++) {
      graphics.setColor(farDepth[i] + 191, farDepth[i] + 171, farDepth[i] + 171);
      graphics.fillRect((farX[i] - scrollX + farDrift[(i + frameCount) % farDrift.length] - 128) % 128 + 128,
          (farY[i] - scrollY - 160) % 160 + 160, 1, 1);
    }
  }

  private static void updateSnow()
  {
    // the wind changes every 200 frames, within -2..2
    if (frameCount % 200 == 0) {
      wind += random(2) - 1;
      if (wind < -2) {
        wind = -2;
      }
      if (wind > 2) {
        wind = 2;
      }
    }
    for (int i = 0; i < 160; i++) {
      // Near flakes fall 2 to 5 px per frame depending on depth, and wrap at the bottom.
      nearY[i] += 2 + nearDepth[i] / 21;
      if (nearY[i] >= 160) {
        nearY[i] = (short) (nearY[i] % 160);
      }
      // Drift is wind*(1+depth)/32, for example 4 px at wind 2 and depth 63. x may go negative,
      // which the draw wrap handles.
      nearX[i] = (short) ((nearX[i] + wind * (1 + nearDepth[i]) / 32) % 128);
    }
    for (int i = 0; i < 320; i++) {
      farY[i] += 1 + farDepth[i] / 32;
      if (farY[i] >= 160) {
        farY[i] = (short) (farY[i] % 160);
      }
      // Far flakes use depth alone, so a far flake at depth 0 never drifts.
      farX[i] = (short) ((farX[i] + wind * (0 + farDepth[i]) / 32) % 128);
    }
  }

  private static void initSnow()
  {
    for (int i = 0; i < 160; i++) {
      nearX[i] = (short) random(128);
      nearY[i] = (short) random(160);
      nearDepth[i] = (byte) Math.abs((random(128) + random(128)) / 2 - 64);
    }
    for (int i = 0; i < 320; i++) {
      farX[i] = (short) random(128);
      farY[i] = (short) random(160);
      farDepth[i] = (byte) Math.abs((random(128) + random(128)) / 2 - 64);
      System.out.println("deep[" + i + "] = " + farDepth[i]);
    }
  }

  private static void loadSounds()
  {
    for (int i = 0; i < 12; i++) {
      try {
        // Tracks are /0.mid to /11.mid. One that fails to load stays null and is skipped by
        // playSound.
        DataInputStream in = openResource("/" + i + ".mid");
        (musicPlayers[i] = Manager.createPlayer(in, "audio/midi")).realize();
      } catch (Exception exception) {}
    }
  }

  private static void toggleMusic()
  {
    musicOn = !musicOn;
    stopAllSounds();
  }

  /**
   * Plays the index queued by triggerSound on this loop's thread, then clears it; the loop never
   * returns.
   */
  private static void soundLoop()
  {
    while (true) {
      if (activePlayer >= 0) {
        playSound(activePlayer);
        activePlayer = -1;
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
    int keep = player.getState() != 400 ? index : -1;
    for (int i = 0; i < 12; i++) {
      if (i != keep) {
        try {
          // A null player throws here, and the catch keeps the loop going.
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
    if (sfxOn) {
      try {
        short vibra;
        if ((vibra = vibraDurations[index]) != 0) {
          DeviceControl.startVibra(100, vibra);
        }
      } catch (Exception exception) {}
    }
    // Only sounds 0..7 are queued as music; the others can at most vibrate.
    if (musicOn && index >= 0 && soundTypes[index] == 0) {
      activePlayer = index;
    }
  }

  private static void stopAllSounds()
  {
    // Clearing the queue first keeps soundLoop from starting a track after the stop.
    activePlayer = -1;
    for (int i = 0; i < 12; i++) {
      try {
        musicPlayers[i].deallocate();
      } catch (Exception exception) {}
    }
  }

  private static int tableValue(int row, int column)
  {
    // Rows are 16 bytes wide.
    return tableData[row * 16 + column];
  }

  private static void loadTable()
  {
    try {
      DataInputStream in;
      // The resource holds an int byte count followed by that many bytes. On failure the old table
      // stays.
      tableSize = (in = openResource("/pas")).readInt();
      tableData = readBytes(in, tableSize);
      in.close();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  private static Image loadImage(String name)
  {
    // Returns null on any failure, so callers must handle a missing image.
    Image image = null;
    try {
      image = decodeImage(openResource(name));
    } catch (Exception exception) {}
    return image;
  }

  // Copies one chunk stored as length and data (with CRC), writing it out with the given chunk type.
  private static final void copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception
  {
    short length;
    // A length of -1 marks an absent chunk, which is then left out of the file.
    if ((length = in.readShort()) == -1) {
      return;
    }
    // The four extra bytes are the stored CRC, copied unchanged, so it must already cover the
    // chunk type passed in here.
    byte[] data = new byte[length + 4];
    in.read(data);
    out.writeInt(length);
    out.writeInt(chunkType);
    out.write(data);
  }

  // Rebuilds a PNG file from chunks stored without signature, types and end chunk.
  private static final Image decodeImage(DataInputStream in) throws Exception
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out;
    (out = new DataOutputStream(byteStream)).writeInt(-1991225785);
    out.writeInt(218765834);
    // Chunk types IHDR, PLTE, tRNS and IDAT, in the order the stream stores them.
    copyChunk(in, out, 1229472850);
    copyChunk(in, out, 1347179589);
    copyChunk(in, out, 1951551059);
    copyChunk(in, out, 1229209940);
    // The closing IEND chunk is written whole: zero length, its type and its fixed CRC.
    out.writeInt(0);
    out.writeInt(1229278788);
    out.writeInt(-1371381630);
    byte[] png = byteStream.toByteArray();
    System.gc();
    return Image.createImage(png, 0, png.length);
  }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet
  implements PlayerListener, Runnable
{
  /**
   * Every per-cell array below is sized by this value.
   */
  public static final int maxUnits = ScreenConfig.maxUnits;
  // unit cells, then 8 building slots, then 16 debris slots
  public static final int entryCount = maxUnits + 8 + 16;

  private boolean started;
  private boolean paused;
  private boolean shown;
  private boolean exiting;
  public static int frameMillis = 60;
  public static Main instance;
  public static int screenWidth;
  public static int screenHeight;
  public static final int[] entryOffsets = new int[7];
  private static boolean musicEnabled = true;
  private static boolean effectsEnabled = true;
  public static final Object[] audioPlayers = new Object[7];
  public static final int[] entryParents = new int[7];

  private static int currentSoundId = -1;
  private static Object activePlayer;
  public static int suspendedSoundId = -1;
  private static boolean audioInitialized;
  private static boolean soundSuspended;

  private static final String[] stringTable = new String[231];
  private static final int[] stringOffsets = new int[231];
  private static String checkReport;
  private static boolean stringsLoaded;
  private static boolean imagesLoaded;
  private static boolean audioLoaded;
  private static boolean customLoaded;
  public static DataInputStream dataStream;

  public static int loadMask;
  public static int loadIndex;
  public static int streamPos;
  public static int outfitRangeStart;
  public static int outfitRangeEnd;
  private static long requestTime;
  public static int[] loadProgress = new int[2];
  public static final byte[] readBuffer = new byte[8167];

  private static byte[][] outfitData = new byte[48][];

  private static byte[][] imageHeaders;
  private static byte[][] dataBlocks;
  private static Image[] imageCache;
  private static Font[] fonts = new Font[8];
  private static long pendingActionReleases;

  public static int[][] dbTables;
  public String languageCode;

  private static short[] lineLengths = new short[20];
  public static int challengeIndex;
  private static Image[] splashImages;
  public static int frameCount;
  public static boolean flagPublic;

  public static int startDelayStart;

  /**
   * unitHealth, unitDamage and unitSpeed are indexed by a unit's cellUnitType, 0..7. unitHealth
   * holds starting health, and 20000 still fits the short cellHealth.
   */
  public static final int[] unitHealth = { 900, 400, 600, 600, 800, 200, 20000, 1200 };
  public static final int[] unitDamage = { 10, 10, 12, 14, 20, 0, 0, 20 };
  /**
   * Indexed by cellUnitType[unit] as a per-type move cost and step cap, so cellUnitType must stay in 0..7.
   * Entry 4 (83) is also the team speed in moveUnits.
   */
  public static final int[] unitSpeed = { 128, 64, 70, 76, 83, 32, 64, 76 };
  /**
   * attackMultiplier, hitDamage, strongHitDamage and debrisDamage are indexed by entity type 0..4.
   */
  public static final int[] attackMultiplier = { 1, 1, 1, 3, 2 };

  // Reads the audio index: per entry its flags, parent entry and data offset.
  public static final void loadAudioIndex()
  {
    int i;
    for (i = 0; i < 7; i++) {
      // -2 marks an entry absent from the index. -1 marks an entry with its own data, and 0 or
      // more names the entry whose player it shares.
      entryParents[i] = -2;
    }

    InputStream in = null;

    DataInputStream dis = null;
    try {
      in = instance.getClass().getResourceAsStream("/audio");
      // Without the resource, audioInitialized stays false and suspendSound only records a request.
      if (in == null) {
        return;
      }
      dis = new DataInputStream(in);

      dis.skipBytes(3);

      int count = dis.readUnsignedByte();

      // Byte position in the file: 3 header bytes plus the count byte.
      int pos = 4;
      for (i = 0; i < count; i++) {
        pos++;
        if (dis.readBoolean()) {
          boolean looping = dis.readBoolean();
          int musicFlag = dis.readUnsignedByte();
          // Bit 1 holds the looping flag, OR'ed with the music flag (bit 0).
          entryFlags[i] = (byte)((looping ? 2 : 0) | musicFlag);
          byte parentId = dis.readByte();
          pos += 3;
          // Offset of this entry's length field, used later to skip straight to its data.
          entryOffsets[i] = pos;
          if (parentId == -1) {
            int dataLength = dis.readUnsignedShort();
            dis.skipBytes(dataLength);
            pos += 2 + dataLength;
          }
          else
          {
            // A shared entry reuses its parent's player, so the parent must come earlier in the
            // index.
            audioPlayers[i] = audioPlayers[parentId];
          }
          entryParents[i] = parentId;
        }
      }
      dis.close();
    }
    catch (Exception e) {
    }
    audioInitialized = true;
  }

  public static final int countPendingAudio()
  {
    // Starts at 1 to cover the closing step of loadNextAudio, which adds one more to loadProgress[1]
    // after the last entry.
    int count = 1;

    for (int i = 0; i < 7; i++) {
      if (isAudioNeeded(i)) {
        for (int k = i + 1; k < 7; k++) {
          // A needed entry takes over a player already held by an entry sharing it, so the data is
          // not read twice.
          if ((entryParents[k] == i) && (audioPlayers[k] != null)) {
            audioPlayers[i] = audioPlayers[k];
            break;
          }
        }

        if (audioPlayers[i] == null) {
          count++;
        }
      }
      else {
        // An entry outside the mask drops its player, and so do the entries sharing it.
        releaseAudio(i);
        for (int k = i + 1; k < 7; k++) {
          if (entryParents[k] == i) {
            releaseAudio(k);
          }
        }
      }
    }
    return count;
  }

  private static boolean isAudioNeeded(int id)
  {
    // Only entries with their own data are loaded. One is needed when it, or any entry sharing it,
    // is in loadMask.
    if (entryParents[id] == -1) {
      if ((readField(7, id, 0) & loadMask) != 0) {
        return true;
      }
      for (int i = id + 1; i < 7; i++)
        if ((entryParents[i] == id) && ((readField(7, i, 0) & loadMask) != 0))
          return true;
    }
    return false;
  }

  public static final void openAudio()
  {
    if (dataStream == null) {
      dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));

      streamPos = 0;
      loadIndex = 0;
    }
  }

  public static final void closeAudio()
  {
    if (dataStream != null) {
      try {
        dataStream.close();
      }
      catch (Exception e)
      {
      }
      dataStream = null;
    }
  }

  public static final boolean loadNextAudio()
  {
    if (loadIndex < 7) {
      try
      {
        if ((isAudioNeeded(loadIndex)) && (audioPlayers[loadIndex] == null))
        {
          // Entries are visited in increasing offset order. The skip is relative to streamPos, the
          // bytes already consumed.
          dataStream.skipBytes(entryOffsets[loadIndex] - streamPos);

          int count = dataStream.readUnsignedShort();

          // createPlayer returns null on failure, which leaves the entry pending in the next
          // count.
          audioPlayers[loadIndex] = instance.createPlayer(loadIndex, dataStream, count);

          streamPos = (entryOffsets[loadIndex] + 2 + count);
          loadProgress[1] += 1;
        }
        // An exception skips this increment, so the same entry is tried again on the next call.
        loadIndex++;
      }
      catch (Exception e)
      {
      }
    }

    if (loadIndex == 7) {
      closeAudio();

      // After the last entry, unneeded players are dropped and sharing entries copy their parent's
      // player.
      for (int i = 6; i >= 0; i--) {
        if ((readField(7, i, 0) & loadMask) == 0) {
          if (entryParents[i] == -1)
            releaseAudio(i);
        }
        else if (entryParents[i] >= 0) {
          audioPlayers[i] = audioPlayers[entryParents[i]];
        }
      }

      loadProgress[1] += 1;
      return true;
    }
    return false;
  }

  public static final Object getAudioObject(int id) {
    return audioPlayers[id];
  }

  public static final void releaseAudio(int id) {
     audioPlayers[id] = null;
  }

  public static final int getCurrentSound() {
    return currentSoundId;
  }

  public static final void suspendSound() {
    if ((!audioInitialized) && (currentSoundId == -1)) {
      soundSuspended = true;
      return;
    }
    // The stopped sound is kept in suspendedSoundId so resumeSound can restart it, but only for a
    // locked slot.
    int id = currentSoundId;

    stopSound();

    if ((id != -1) && (isLoopingEntry(id))) {
      suspendedSoundId = id;
    }
    soundSuspended = true;
  }

  public static final void resumeSound() {
    if (!audioInitialized) {
      soundSuspended = false;
      return;
    }
    if (!soundSuspended) {
      suspendSound();
    }
    soundSuspended = false;
    if (suspendedSoundId != -1)
      playSound(suspendedSoundId);
    suspendedSoundId = -1;
  }

  public static final void refreshSound() {
    if (currentSoundId == -1) {
      return;
    }
    // A sound that may play is restarted when it loops. One that may not play is stopped and its
    // listener removed.
    if (canPlaySound(currentSoundId))
    {
      if (isLoopingEntry(currentSoundId)) {
        int id = currentSoundId;
        stopSound();
        playSound(id);
      }
    }
    else if (activePlayer != null) {
      instance.stopPlayer(activePlayer);
      instance.detachListener(activePlayer);
      activePlayer = null;
    }
  }

  private static final boolean isPlaying(int id) {
    if ((currentSoundId != id) || (activePlayer == null)) {
      return false;
    }
    if (isLoopingEntry(id)) {
      return true;
    }
    if (instance.isStarted(activePlayer)) {
      return true;
    }
    return false;
  }

  private static final boolean canPlaySound(int id) {
    if (!isAudioActive()) {
      return false;
    }
    if (isMusicEntry(id)) {
      return musicEnabled;
    }
    return effectsEnabled;
  }

  public final void initAudio()
  {
    loadAudioIndex();
  }

  public final Object createPlayer(int id, DataInputStream dis, int len)
  {
    try {
      byte[] data = new byte[len];
      LoadIntoByteArray(dis, data, 0, len);
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

      prepare(p, isLoopingEntry(id));
      return p;
    }
    catch (Exception e) {
    }
    return null;
  }

  public final Object startPlayer(int id)
  {
    Player p;
    if ((p = loadPlayer(id)) != null) {
      try {
        p.start();
      } catch (Exception e) {
      }
    }
    return p;
  }

  public final void stopPlayer(Object p)
  {
    try {
      ((Player)p).stop();
    } catch (Exception exception) {
    }
  }

  public final void detachListener(Object p) {
    ((Player)p).removePlayerListener(this);
  }

  public final void setVolume(Object p) {
    Control c;
    // volumeLevel runs 0 to 4 and maps to a level of 0 to 100, so the default 3 gives 75.
    if (((c = ((Player)p).getControl("VolumeControl")) != null)) {
      ((VolumeControl)c).setLevel(volumeLevel * 100 / 4);
    }
  }

  public final boolean isStarted(Object p) {
    // True only while the player is running, not merely when it is realized.
    if (((Player)p).getState() == Player.STARTED) {
      return true;
    }
    return false;
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    if ("deviceAvailable".equals(event))
      refreshSound();
  }

  private final Player loadPlayer(int id)
  {
    Player player = null;
    try {
      player = (Player)getAudioObject(id);
      player.addPlayerListener(this);
      setVolume(player);
    } catch (Exception e) {
    }
    return player;
  }

  private final void prepare(Player player, boolean looping) {
    // A loop count of -1 loops without end. Realize and prefetch run now so that start() does not
    // have to.
    player.setLoopCount(looping ? -1 : 1);
    try {
      player.realize();
      player.prefetch();
    } catch (Exception e) {
    }
  }

  public static final String getString(int id) {
    if (id < 0) {
      return null;
    }
    return stringTable[id];
  }

  public static final String getStringAt(int id) {
    return stringTable[id];
  }

  public static final void readStringOffsets() {
    try {
      int count;
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(instance.languageCode).toString()));
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      dis.readUnsignedByte();

      count = dis.readUnsignedShort();

      // 3 header bytes plus the 2-byte count.
      int pos = 5;
      for (int i = 0; i < count; i++) {
        int id = dis.readUnsignedShort();
        pos += 2;
        // Offset of the record's length field. A 0 in stringOffsets means the id is not in the file, since
        // real offsets are at least 7.
        stringOffsets[id] = pos;

        int recordLength = dis.readUnsignedShort();
        dis.skipBytes(recordLength);
        pos += 2 + recordLength;
      }
      dis.close();
    }
    catch (Exception e) {
    }
  }

  public static final int countPendingStrings() {
    int count = 0;

    for (int i = 0; i < 231; i++) {
      if ((readField(5, i, 0) & loadMask) != 0) {
        if ((stringTable[i] == null) && (stringOffsets[i] != 0)) {
          count++;
        }
      }
      else {
        stringTable[i] = null;
      }
    }
    return count;
  }

  public static final void openStrings()
  {
    if (dataStream == null) {
      dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(instance.languageCode).toString()));


      streamPos = 0;
      // Set to -1 so that advanceStringIndex moves to the first wanted id.
      loadIndex = -1;

      advanceStringIndex();
    }
  }

  public static final boolean readNextString()
  {
    int skip = 0;

    // At most one string is read per call. Strings already loaded are skipped over.
    while ((loadIndex < 231) && (skip == 0)) {
      try
      {
        // The stream only moves forward, so the records must be stored in increasing id order.
        // streamPos is the byte position already reached in the file.
        dataStream.skipBytes(stringOffsets[loadIndex] - streamPos);

        // The count bytes are the record payload. readUTF takes its own 2-byte length from them,
        // so the streamPos set below still lands after the whole record.
        int count = dataStream.readUnsignedShort();

        if (stringTable[loadIndex] == null) {
          stringTable[loadIndex] = dataStream.readUTF();
          loadProgress[1] += 1;
          skip = 1;
        } else {
          dataStream.skipBytes(count);
        }

        streamPos = (stringOffsets[loadIndex] + 2 + count);
        advanceStringIndex();
      }
      catch (Exception e)
      {
      }
    }
    if (loadIndex == 231) {
      try {
        dataStream.close();
      }
      catch (Exception e) {
      }
      dataStream = null;

      return true;
    }

    return false;
  }

  // Loads all strings and lists the ids that fail their layout checks; a second call clears the report.
  public static final void runChecks()
  {
    if (checkReport != null) {
      checkReport = null;

      markDirty(true);
      return;
    }

    int savedMask = loadMask;
    // -1 selects every string so that all of them can be checked. Reloading with the saved mask
    // afterwards drops the strings outside it again.
    loadMask = -1;

    countPendingStrings();
    openStrings();

    while (!readNextString());
    StringBuffer buffer = new StringBuffer();
    try
    {
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

      // Record layout is id, width limit, font byte and auto-wrap flag. An id of -1 ends the
      // list.
      short id = dis.readShort();
      while (id != -1)
      {
        int limit = dis.readUnsignedShort();

        int font = dis.readUnsignedByte();

        boolean autoWrap = dis.readBoolean();

        String str;
        if (((str = getString(id)) != null) &&
          (!isEntryValid(str, limit, font, autoWrap)))
        {
          if (buffer.length() != 0) {
            buffer.append(", ");
          }
          buffer.append(id);
        }

        id = dis.readShort();
      }
      dis.close();

      System.gc();
      try {
        Thread.sleep(50L); } catch (Exception e) {
      }
    }
    catch (Exception e)
    {
    }
    loadMask = savedMask;

    countPendingStrings();
    openStrings();

    while (!readNextString());
    checkReport = buffer.toString();
  }

  public static final void drawCheckReport(Graphics g, int width, int height)
  {
    // An empty report means every entry passed and is drawn on green. Otherwise the failing ids
    // are drawn on red.
    if (checkReport != null)
      if (checkReport.length() > 0) {
        g.setColor(16711680);
        g.fillRect(0, 0, width, height / 2);
        g.setColor(16777215);
        g.drawString(checkReport, 0, 0, 0);
      } else {
        g.setColor(65280);
        g.fillRect(0, 0, width, height / 2);
      }
  }

  private static void advanceStringIndex()
  {
    loadIndex += 1;
    while ((loadIndex < 231) && (
      ((readField(5, loadIndex, 0) & loadMask) == 0) || (stringOffsets[loadIndex] == 0)))
    {
      loadIndex += 1;
    }
  }

  private static final boolean isEntryValid(String str, int limit, int font, boolean autoWrap)
  {
    if ((getFontType(font) == 1) && (containsUnsupportedChar(str, font)))
    {
      return false;
    }

    if (autoWrap) {
      return wrapsAtSeparators(str, limit, font);
    }
    if (textWidth(font, str) > limit) {
      return false;
    }
    return true;
  }

  // Every wrapped line must end on a word separator.
  private static final boolean wrapsAtSeparators(String str, int limit, int font)
  {
    int len = str.length();

    int prev = 0;
    int wrap;
    // measureLine gives how many characters from prev fit in limit. A result of 0 stops the check and
    // counts as a pass.
    while ((prev < len) && ((wrap = measureLine(font, limit, str, prev)) != 0)) {
      prev += wrap;
      if (prev >= len) {
        return true;
      }
      char ch;
      if (((ch = str.charAt(prev - 1)) != ' ') && (ch != '-') && (ch != '_') && (ch != '|'))
      {
        return false;
      }
    }

    return true;
  }

  public static final int sign(int val) {
    if (val == 0) {
      return 0;
    }
    if (val < 0) {
      return -1;
    }
    return 1;
  }

  public static final int abs(int val) {
    if (val < 0) {
      return -val;
    }
    return val;
  }

  public static final int max(int a, int b) {
    if (a > b) {
      return a;
    }
    return b;
  }

  public static final int min(int a, int b)
  {
    if (a < b) {
      return a;
    }
    return b;
  }

  public static final int clamp(int val, int min, int max)
  {
    if (val < min) {
      return min;
    }
    if (val > max) {
      return max;
    }
    return val;
  }

  // Integer square root, two input bits per step.
  public static final int isqrt(int n)
  {
    int remainder = n;
    int root = 0;
    int place = 0;

    for (int i = 0; i < 16; i++)
    {
      root <<= 1;

      // The >>> treats n as unsigned, so isqrt(-1) gives 65535. isqrt(10) gives 3.
      place = (place << 2) + (remainder >>> 30);
      remainder <<= 2;

      int rt2 = (root << 1) + 1;
      if (rt2 <= place) {
        place -= rt2;
        root++;
      }
    }

    return root;
  }

  public static final int cos(int angle, int value)
  {
    return sin(angle + 90, value);
  }

  // Scales value by the sine of angle in degrees; the table holds a quarter wave in 16.16 fixed point.
  public static final int sin(int angle, int value)
  {
    int deg = angle % 360;
    long sin = 0L;
    // Java's % keeps the sign, so -90 becomes 270 here.
    if (deg < 0) {
      deg = 360 + deg;
    }
    switch (deg / 90) {
      case 0:
        sin = sineTable[deg];
        break;
      case 1:
        sin = sineTable[180 - deg];
        break;
      case 2:
        sin = -sineTable[deg - 180];
        break;
      case 3:
        sin = -sineTable[360 - deg];
        break;
      default:
        break;
    }
    // The long product avoids int overflow. With sin 30° stored as 32768, sin(30, 100) gives
    // 50.
    return (int)(sin * value >> 16);
  }

  public static final int randomMod(int range)
  {
    return abs(random.nextInt()) % range;
  }

  // Writes value as zero-padded decimal digits; returns the count of significant digits, at least 1.
  public static final int formatInt(char[] digits, int value)
  {
    int count = 0;
    for (int i = digits.length - 1; i >= 0; i--) {
      if (value > 0) {
        count++;
      }
      // With 4 chars and the value 42 this writes "0042" and returns 2. With 0 it writes "0000"
      // and returns 1.
      digits[i] = (char)(48 + value % 10);
      value /= 10;
    }
    return max(1, count);
  }

  // Replaces each "{n}" placeholder, n being a single digit, with text.
  public static final void replacePlaceholder(StringBuffer buffer, int index, String text)
  {
    for (int i = 0; i < buffer.length() - 1; i++) {
      if (buffer.charAt(i) == '{') {
        char digit = buffer.charAt(i + 1);
        char close = buffer.charAt(i + 2);
        if ((digit >= '0') && (digit <= '9') && (digit == 48 + index) && (close == '}')) {
          buffer.delete(i, i + 3);
          buffer.insert(i, text);
          // Inserted text is not scanned again. With index 1 and text "3", "{1} of {2}" becomes "3
          // of {2}".
          i += text.length() - 1;
        }
      }
    }
  }

  public static final String splitField(String str, int index, char separator)
  {
    int len = str.length();
    int end;
    // Fields are counted from 0, so splitField("a,b,c", 1, ',') returns "b".
    for (int start = 0; start < len; start = end + 1) {
      if ((end = str.indexOf(separator, start)) == -1) {
        end = len;
      }
      if (index == 0) {
        return str.substring(start, end);
      }
      index--;
    }
    return null;
  }

  // Bit mask of a direction: 1 up, 2 right, 4 down, 8 left.
  public static final int directionFlags(int dx, int dy)
  {
    int mask = 0;
    if (dx < 0) {
      mask = 8;
    } else if (dx > 0) {
      mask = 2;
    }
    if (dy < 0) {
      mask |= 1;
    } else if (dy > 0) {
      mask |= 4;
    }
    return mask;
  }

  public static final int directionIndex(int mask)
  {
    // Indices run clockwise from up: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left,
    // 6 left, 7 up-left. No direction, or opposing bits, gives -1.
    switch (mask) {
      case 1:
        return 0;
      case 2:
        return 2;
      case 3:
        return 1;
      case 4:
        return 4;
      case 6:
        return 3;
      case 8:
        return 6;
      case 9:
        return 7;
      case 12:
        return 5;
      default:
        return -1;
    }
  }

  /**
   * Inverse of directionFlags, so mask 9 gives dx -1 and dy -1.
   */
  public static final int dirX(int mask)
  {
    return ((mask & 2) == 0 ? 0 : 1) + ((mask & 8) == 0 ? 0 : -1);
  }

  public static final int dirY(int mask)
  {
    return ((mask & 4) == 0 ? 0 : 1) + ((mask & 1) == 0 ? 0 : -1);
  }

  public static final boolean loadResources(int mask)
  {
    return updateResources(mask, -1, -1, true, false);
  }

  // Loads resources for the mask in time slices; returns true once all are loaded and the settle time has passed.
  private static final boolean updateResources(int mask, int rangeStart, int rangeEnd, boolean wait, boolean collect)
  {
    long now = System.currentTimeMillis();
    if (!cacheReady) {
      int pending;
      // loadProgress[0] is the total number of loading steps and loadProgress[1] the steps done.
      customLoaded = (pending = instance.countPendingCustom(mask)) == 0;
      if (!customLoaded) {
        loadProgress[0] = pending;
        loadProgress[1] = 0;
      }
      cacheReady = true;
    }
    // The same request as last time continues loading. A different one recounts and starts over,
    // and the loading itself happens on later calls.
    if ((mask == loadMask) && (rangeStart == outfitRangeStart) && (rangeEnd == outfitRangeEnd)) {
      if (stringsLoaded && imagesLoaded && audioLoaded && customLoaded) {
        // Even when everything is loaded, true is returned only once 1000 ms have passed since the
        // request changed.
        if (now - requestTime < 1000L) {
          return false;
        }
        // Reset so that the next request counts its custom resources again.
        cacheReady = false;
        return true;
      }
      // With wait, loading steps run for up to frameMillis ms per call.
      int budget = frameMillis;
      while (loadStep() && wait && (System.currentTimeMillis() - now < budget)) {}
      return false;
    }
    loadMask = mask;
    outfitRangeStart = rangeStart;
    outfitRangeEnd = rangeEnd;
    requestTime = now;
    if (customLoaded) {
      loadProgress[0] = 0;
      loadProgress[1] = 0;
    }
    int images;
    imagesLoaded = (images = countPendingImages()) == 0;
    int audio;
    audioLoaded = (audio = countPendingAudio()) == 0;
    int strings;
    stringsLoaded = (strings = countPendingStrings()) == 0;
    loadProgress[0] += images + audio + strings;
    if (collect) {
      System.gc();
    }
    return false;
  }

  public static final int readResourceBytes(String path)
  {
    int count = 0;
    try {
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
      // A single read fills at most readBuffer's 8167 bytes. It may return fewer bytes than the
      // resource holds, or -1 at its end.
      count = dis.read(readBuffer);
      dis.close();
    } catch (Exception e) {
    }
    return count;
  }

  // Reads the chunk at index into readBuffer; chunks are stored as length-prefixed blocks.
  public static final int loadResource(String path, int index, boolean skipHeader)
  {
    int len = 0;
    try {
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
      if (skipHeader) {
        dis.skipBytes(3);
      }
      int size;
      len = size = dis.readUnsignedShort();
      int i = 0;
      // A zero length ends the chunk list, so an index past the last chunk returns 0.
      while (size > 0) {
        if (i == index) {
          dis.readFully(readBuffer, 0, size);
          break;
        }
        dis.skipBytes(size);
        len = size = dis.readUnsignedShort();
        i++;
      }
      dis.close();
      return len;
    } catch (Exception e) {
    }
    return len;
  }

  public static final int LoadIntoByteArray(DataInputStream dis, byte[] data, int offset, int len) throws Exception
  {
    dis.readFully(data, offset, len);
    return len;
  }

  // Runs one loading step; returns false when nothing is left to load.
  private static boolean loadStep()
  {
    // The loaders run in this fixed order and share dataStream, loadIndex and streamPos, so each
    // one must finish and close dataStream before the next one opens it.
    if (!imagesLoaded) {
      imagesLoaded = loadImagesStep();
      return true;
    }
    if (!audioLoaded) {
      openAudio();
      audioLoaded = loadNextAudio();
      return true;
    }
    if (!stringsLoaded) {
      openStrings();
      stringsLoaded = readNextString();
      return true;
    }
    if (!customLoaded) {
      customLoaded = instance.loadCustomStep();
      return true;
    }
    return false;
  }

  public static final void drawSprite(Graphics g, int id, int x, int y)
  {
    drawSpriteAt(g, id, x, y, 0);
  }

  public static final void drawSpriteAt(Graphics g, int id, int x, int y, int time)
  {
    drawSpriteData(g, id, outfitData[id], x, y, time);
  }

  // Aligns the sprite inside the given box by its anchor flags.
  public static final void drawSpriteInBox(Graphics g, int id, int x, int y, int width, int height, int time)
  {
    byte anchor;
    // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. Without them the
    // sprite stays at the left and top.
    if (((anchor = outfitData[id][2]) & Graphics.RIGHT) > 0) {
      x += width;
    } else if ((anchor & Graphics.HCENTER) > 0) {
      x += width >> 1;
    }
    if ((anchor & Graphics.BOTTOM) > 0) {
      y += height;
    } else if ((anchor & Graphics.VCENTER) > 0) {
      y += height >> 1;
    }
    drawSpriteData(g, id, outfitData[id], x, y, time);
  }

  public static final boolean isOutfitLoaded(int id)
  {
    if (outfitData[id] != null) {
      return true;
    }
    return false;
  }

  public static final int getSpriteFrameCount(int id)
  {
    return outfitData[id][8] & 0xff;
  }

  public static final int getSpriteWidth(int id)
  {
    int width;
    // A width of 0 in the header means the width of the sprite's first image.
    if ((width = outfitData[id][6] & 0xff) == 0) {
      return getSpriteFrame(id, 0).getWidth();
    }
    return width;
  }
    // === CORE INSTANCES ===
    public static Graphics      g;

    public static int          W;
    public static int          H;

    // === GAME STATE ===
    private static boolean     FIRST         = true;
    public static int          KEY           = -1;
    private static boolean     AUDIO_ON;
    private static boolean     SOUND_ON;
    private static boolean     SOUND_LOADED;

    // === RESOURCE LOADER STATE ===
    public static DataInputStream is;
    public static int          VIS_IDX;
    public static int          _POS;              // Index of the next asset to read from "/images"
    public static int          _B;
    public static int          P_Q;
    public static int          P_R;

    public static int[]        chat_OP       = new int[2];

    // === SHARED BUFFER ===
    // Various uses for loading data (images, fonts, etc.)
    public static final byte[] _RBUF         = new byte[0x1FE7];

    // === IMAGE LOADING STATE ===
    private static boolean             _IMAGE_INCOMPLETE = false;
    private static byte[][]            _OUTFIT       = new byte[48][];
    private static byte[][]            assetConfigs;
    private static byte[][]            outfitSequences;
    private static int                 outfitSequenceCount;
    private static Image[]             assetImages;
    private static byte[]              assetNeeded;
    private static int                 assetCount;
    private static boolean             groupUnread;
    private static int                 imageType;
    private static int                 imageWidth;
    private static int                 imageHeight;
    private static int                 imageDataLength;
    private static boolean             groupBuffered;

    // === FONT DATA ===
    private static byte[][] glyphTables;
    private static byte[][] fontConfigs = new byte[8][];
    private static Font[]   systemFonts    = new Font[8];

    // ── Key state flags ───────────────────────────────────────────────────────

    private static long _START;
    private static long _KEYMASK;
    private static long SKS;
    private static long KS;

    // Pointer state
    private static int              _POINTERX;
    private static int              _POINTERY;

    // === GAME STATE VARIABLES ===
    public static int dbColumnCounts[];


    // === MUSIC/SOUND ===
    public String MUSIC;
    public int mode;
    private static final TextPager[] _PLAYER = new TextPager[4];
    private static String   _VOLUME_OBJECT;
    public static int          AUDIO_CHANGE;
    private static Thread[]    _THREAD       = new Thread[4];
    public static int          _C;

    private static long[] 		_H 		      = new long[65];
    private static final ActionFlags _J         = new ActionFlags(null);
    
    // === TEXT DISPLAY ===
    private static String      _TMPSTR;
    private static String      _OLD_TMPSTR;

    private static int[] _A_OLD_KEY = new int[2];
    private static int[] _B_OLD_KEY = new int[2];
    private static int[] _C_OLD_KEY = new int[2];
    private static int[] _D_OLD_KEY = new int[2];

    private static int         BAN_CNT;
    
    public static int          CREDIT;
    public static final int[] kills = new int[]{500, 1000, 1000, 2000, 200, 2000, 100, 200, -500, 500, 1000, 100, 1500, 3000, 200, 0};

    public static int _MULTI_TEXT;
    public static final int[] combos = new int[]{1, 1, 1, 3, 2};
    public static byte[] elementalMultipliers = new byte[20];

    
    public static final int getSpriteHeight(int idx)
    {
        int h = outfitData[idx][7] & 0xff;
        // A zero tile height in config byte 5 falls back to the first frame's image, which must be
        // loaded.
        return h == 0 ? getSpriteFrame(idx, 0).getHeight() : h;
    }

    public static final Image getSpriteFrame(int outfitIndex, int frameIndex)
    {
        return assetImages[RM_GetSpriteFrameAssetIndex(outfitIndex, frameIndex)];
    }


    // "/outfits" layout:
    //   3 header bytes (skipped)
    //   u16 outfit count, per outfit:
    //     u16 outfit id
    //     u16 config length, config bytes
    //     u16 frame count, one u16 asset index per frame
    //   u16 sequence count, per sequence:
    //     u16 entry count, 3 bytes per entry
    //   u16 asset count, per asset:
    //     5 config bytes (bytes 3..4 hold the key of the image group)
    //
    // Each outfit is stored as: [u16 config length][config][u16 frame count][frame asset indices]
        
    public static final void loadOutfits()
    {        
        try
        {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            // Skip 3 bytes
            dis.skipBytes(3);
            
            // Read Outfit Count
            int outfitCount  = dis.readUnsignedShort();

            for(int i = 0; i < outfitCount; i++)
            {
                int outfitId = dis.readUnsignedShort();

                int configLength  = dis.readUnsignedShort();

                
                // Read Config
                byte[] config = new byte[configLength];
                LoadIntoByteArray(dis, config, 0, configLength);
                
                 // Read image count
                int frameListLength  = dis.readUnsignedShort();
                byte[] frameAssets = new byte[frameListLength*2];
                LoadIntoByteArray(dis, frameAssets, 0, frameListLength*2);

                // The whole buffer is what the RM_ accessors and drawSpriteData index: config byte k
                // sits at index 2+k. The frame count follows the config, then one u16 asset index
                // per frame.
                byte[] outfit = new byte[4+configLength+frameListLength*2];

                // Ids must be below 48. A larger id throws, the empty catch swallows it, and the
                // remaining outfits, sequences and assets are never loaded.
                outfitData[outfitId]    = outfit;
                outfit[0]   = (byte)(configLength>>8);
                outfit[1]   = (byte)(configLength);
                System.arraycopy(config, 0, outfit, 2, configLength);

                outfit[2+configLength]    = (byte)(frameListLength>>8);
                outfit[2+configLength+1]  = (byte)(frameListLength);
                System.arraycopy(frameAssets, 0, outfit, 4+configLength, frameListLength*2);
            }
            
            // Read sequence counter
            outfitSequenceCount      = dis.readUnsignedShort();
            
            // Define sequence arrays
            outfitSequences           = new byte[outfitSequenceCount][];

            // Fill sequence arrays
            
            for(int i = 0; i < outfitSequenceCount; i++)
            {

                // Each entry is 3 bytes
                int entries  = dis.readUnsignedShort();
                byte sequence[] = new byte[entries*3];
                LoadIntoByteArray(dis, sequence, 0, entries*3);
                outfitSequences[i]     = sequence;

            }

            // Read asset counter
            assetCount    = dis.readUnsignedShort();
            
            assetConfigs       = new byte[assetCount][];
            assetNeeded      = new byte[assetCount];
            assetImages        = new Image[assetCount];
            // Fill asset configs
            
            for(int i = 0; i < assetCount; i++)
            {
                byte assetConfig[] = new byte[5];
                LoadIntoByteArray(dis, assetConfig, 0, 5);
                assetConfigs[i] = assetConfig;
            }

            dis.close();
        } catch(Exception _ex){
        }
    }
    
    /**
     * Rebuilds the needed flags from the outfits rendered now and drops images no longer needed.
     * Returns how many needed images still have to be decoded, e.g. for a progress count.
     * Rewinding loadIndex and groupUnread makes the next loadImagesStep pass scan from asset 0, and
     * clearing groupBuffered keeps that pass from reusing the buffer the last one left.
     */
    public static final int countPendingImages()
    {
        // For all visible outfits set the used flag of their frames to 1
        int pending = 0;
        
        for(int n = 0; n < assetCount; n++)
        {
            assetNeeded[n] = 0;
        }
         
        for(int outfit = 0; outfit < 48; outfit++)
        {
            if(isOutfitNeeded(outfit))
            {
                int frameListLength = getFrameListLength(outfit);

                // Get all frames that are shown
                for(int frame = 0; frame < frameListLength; frame++)
                {
                    // Mark this index as used
                    assetNeeded[RM_GetSpriteFrameAssetIndex(outfit, frame)]  = 1;
                }
            }
        }
                
        // Release unused images and count the used ones still to be loaded
        for(int n = 0; n < assetCount; n++)
        {            
            if(assetNeeded[n] == 0)
            {
                assetImages[n] = null;
                continue;
            }
            
            // IS LOADED?
            if(assetImages[n] != null)
                continue;

            pending++;
        }

        loadIndex       = 0;
        groupUnread   = true;
        groupBuffered = false;
        return pending;
    }
   
    /**
     * Decodes at most one needed image per call and returns false, so loading can be spread over
     * several frames. Returns true once every asset is consumed. It then closes the stream and
     * sets it to null, so the next pass reopens "/images" from the start.
     */
    public static final boolean loadImagesStep()
    {
        // Read assets until one image has been decoded or all assets are done
        for(boolean loaded = false; loadIndex < assetCount && !loaded; loaded = ReadAsset())
        {
        }

        if(loadIndex == assetCount)
        {
            try
            {
                dataStream.close();
            }catch(Exception _ex){
            }
            dataStream          = null;
            
            // Store the number of animation frames of each visible outfit
            for(int i = 0; i < 48; i++)
            {
                if(isOutfitNeeded(i))
                {
                    int frameListLength         = getFrameListLength(i);
                    if(frameListLength > 0)
                    {
                        // Get the image of the first frame
                        Image img = assetImages[RM_GetSpriteFrameAssetIndex(i, 0)];
                        // Written at buffer index 8, which drawSpriteData reads as the frame count.
                        // The byte cast wraps counts above 255. The first frame's image must be
                        // loaded here, because tiled outfits are counted from its size.
                        outfitData[i][8] = (byte)RM_ComputeFrameCount(outfitData[i], img, frameListLength);
                    }
                }
            }           
            
            return true;
        }
        return false;
    }
    
    private static boolean ReadAsset()
    {
        boolean loaded = false;
        try
        {
            if(dataStream == null)
            {
                dataStream      = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                // Skip 5 Bytes
                dataStream.skipBytes(5);
            }
            
            int groupKey = RM_GetAssetConfigKey(loadIndex);
            
            if(loadIndex != 0)
            {
                // Did a new image group start?
                if(groupKey != RM_GetAssetConfigKey(loadIndex-1))
                {
                    // A new group never reuses the buffer left by the previous one.
                    groupBuffered     = false;

                    // Skip the data of the previous group if it was not consumed
                    if(groupUnread)
                    {
                        dataStream.skipBytes(RM_ReadImageHeader());
                    }
                    groupUnread    = true;
                }
            }
           
             // Assets sharing a config key are consecutive in "/images" and share one data block.
             // A later asset of the group can decode from readBuffer only if an earlier one already
             // filled it in this pass.
             boolean reuse = RM_IsPreviousAssetLoaded(groupKey,  loadIndex);

            if(assetNeeded[loadIndex] == 1)
            {
                // Image is needed and not Loaded
                if(assetImages[loadIndex] == null)
                {
                    groupUnread = false;

                    // Load Data
                    assetImages[loadIndex] = RM_ReadPicture(reuse);
                    
                    loaded = true;
                }
            }            
        }catch(Exception _ex){}
        // loadIndex advances even when reading throws, so one bad asset cannot stall the loop. Its
        // image stays null.
        loadIndex++;        
        return loaded;
    }

    private static boolean isOutfitNeeded(int nOutfitIndex)
    {
        // Outfits inside outfitRangeStart..outfitRangeEnd inclusive count as rendered whatever the mask says.
        if( isOutfitLoaded(nOutfitIndex) && ( (readField(6, nOutfitIndex, 0) & loadMask ) != 0 || outfitRangeStart <= nOutfitIndex && nOutfitIndex <= outfitRangeEnd) )
            return true;
        
        return false;
    }


    // CHECKS WHETHER AN EARLIER ASSET OF THE SAME GROUP HAS ALREADY BEEN LOADED
    private static boolean RM_IsPreviousAssetLoaded(int nConfigKey, int nPos)
    {
        // The group data must still be in the buffer
        if(!groupBuffered)
            return false;
        
        if(nPos <= 0)
            return false;
        
        // CHECK if is in same group
        if(nConfigKey != RM_GetAssetConfigKey(nPos-1) )
            return false;
        
        if(assetImages[nPos-1] != null)
            return true;
        
        // CHECK PREV
        return RM_IsPreviousAssetLoaded(nConfigKey, nPos-1);
    }


    private static int RM_GetAssetConfigKey(int nAssetIndex)
    {
        byte[] config = assetConfigs[nAssetIndex];
        
        // Big-endian u16: bytes 0x01 0x02 give key 258.
        return (config[3]&0xff)<<8 | config[4]&0xff;
    }
    
    private static int getFrameListLength(int nOutfitIndex)
    {
        byte[] outfit  = outfitData[nOutfitIndex];
        
        int configLength    = (outfit[0]&0xff)<<8 | outfit[1]&0xff;
        
        return (outfit[configLength+2]&0xff)<<8 | outfit[configLength+3]&0xff;
    }


    private static int RM_GetSpriteFrameAssetIndex(int nOutfitIndex, int nFrameIndex)
    {
        byte[] outfit  = outfitData[nOutfitIndex];
        
        int pos    = ((outfit[0]&0xff)<<8 | outfit[1]&0xff) + 4 + nFrameIndex*2;
        
        return (outfit[pos]&0xff)<<8 | outfit[pos+1]&0xff;
    }

    // Reads the header of an image group and returns the length of its data
    private static int RM_ReadImageHeader() throws Exception
    {
        imageType = dataStream.readUnsignedByte();
        if(imageType == 2)
        {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            // Type 2 has no length field; its data length is width times height, e.g. 16 x 16
            // gives 256 bytes to skip.
            return imageWidth*imageHeight;
        }
        return dataStream.readUnsignedShort();
    }

    /**
     * The reuse flag is true only while readBuffer still holds this group's bytes. In that case the
     * type byte and the data are not read again, and the image is decoded from the buffer as it
     * stands.
     */
    private static Image RM_ReadPicture(boolean bReuse) throws Exception
    {
        if(!bReuse)
        {
            imageType = dataStream.readUnsignedByte();
        }
        Image img = RM_ReadImageData(bReuse);
        loadProgress[1]++;
        return img;
    }

    // Decodes an image from the shared buffer, reading the data first unless it is still there
    private static final Image RM_ReadImageData(boolean bReuse) throws Exception
    {
        if(!bReuse)
        {
            // The data block must fit in readBuffer (0x1FE7 = 8167 bytes). Nothing else may write readBuffer
            // between two loadImagesStep calls while a group is half consumed, or the reuse path
            // decodes foreign bytes.
            imageDataLength = dataStream.readUnsignedShort();
            LoadIntoByteArray(dataStream, readBuffer, 0, imageDataLength);
            groupBuffered = true;
        }
        return createImage(readBuffer, imageDataLength);
    }

    private static final void drawSpriteData(Graphics g, int nOutfit, byte[] oConfig, int nX, int nY, int nTime)
    {
        int x          = nX + oConfig[4];
        int y          = nY + oConfig[5];
        int tileWidth  = oConfig[6]&0xff;
        int tileHeight = oConfig[7]&0xff;
        byte anchor    = oConfig[2];
        int nFrames;
        // A zero count means loadImagesStep has not filled in byte 8 for this outfit yet.
        if((nFrames = oConfig[8]&0xff) == 0)
        {
            instance.drawFallbackSprite(g, nOutfit, x, y, tileWidth, tileHeight, nTime);
            return;
        }
        
        // Bit 7 of the delay byte multiplies the frame delay by ten
        byte delay = oConfig[3];
        int nDelay;
        if((delay & 0x80) != 0)
            nDelay = (delay & 0x7f)*10;
        else
            nDelay = delay & 0x7f;
        
        // The high bit of the delay byte scales it by ten: 0x85 gives 50, 0x05 gives 5. With delay
        // 50, 3 frames and nTime 120 this selects frame 120/50 % 3 = 2. A zero delay pins frame 0.
        int nFrame     = nDelay > 0 ? nTime/nDelay % nFrames : 0;
        int nTransform = 0;
        if(((oConfig[0]&0xff)<<8 | oConfig[1]&0xff) != 7)
        {
            // Per frame instruction: frame, transform, dx, dy
            int nBase  = 9 + nFrame*4;
            nTransform = oConfig[1+nBase] & ~0xf0;
            x         += oConfig[2+nBase];
            y         += oConfig[3+nBase];
            nFrame     = oConfig[0+nBase];
        }
        
        if(tileWidth == 0)
        {
            Image img = getSpriteFrame(nOutfit, nFrame);
            if(img == null)
            {
                instance.drawFallbackSprite(g, nOutfit, x, y, tileWidth, tileHeight, nTime);
                return;
            }
            if(nTransform == 0)
            {
                g.drawImage(img, x, y, anchor);
                return;
            }
            drawTransformedImage(g, img, x, y, anchor, nTransform);
            return;
        }
        
        // Resolve the anchor to the top left corner
        if((anchor & Graphics.RIGHT) > 0)
            x -= tileWidth;
        else if((anchor & Graphics.HCENTER) > 0)
            x -= tileWidth/2;
        
        if((anchor & Graphics.BOTTOM) > 0)
            y -= tileHeight;
        else if((anchor & Graphics.VCENTER) > 0)
            y -= tileHeight/2;
        
        // Odd transforms are rotated by 90 degrees
        if(nTransform % 2 == 1)
        {
            int nTmp   = tileWidth;
            tileWidth  = tileHeight;
            tileHeight = nTmp;
        }
        
        Image img;
        // For tiled outfits frame 0 is the whole sheet and nFrame is the tile index. The sheet may
        // have been released by countPendingImages.
        if((img = getSpriteFrame(nOutfit, 0)) == null)
        {
            instance.drawFallbackSprite(g, nOutfit, x, y, tileWidth, tileHeight, nTime);
            return;
        }
        drawImageTile(g, x, y, tileWidth, tileHeight, img, nFrame, nTransform);
    }
    
    /**
     * With a config longer than 7 bytes, the frames are the 4-byte instructions after it, e.g.
     * length 15 gives (15-7)/4 = 2. Otherwise a tiled sheet gives columns times rows, e.g. 64x32
     * with 16x16 tiles gives 4*2 = 8. An untiled outfit uses its frame list length.
     */
    private static final int RM_ComputeFrameCount(byte[] oConfig, Image sheet, int frameListLength)
    {
        int configLength    = (oConfig[0]&0xff)<<8 | oConfig[1]&0xff;
        
        if(configLength != 7)
            return (configLength-7)/4;
        
        int tileWidth = oConfig[6]&0xff;
        int tileHeight = oConfig[7]&0xff;
        
        if( tileWidth == 0 )
            return frameListLength;
        
        int nCol    = sheet.getWidth()/tileWidth;
        int nRow    = sheet.getHeight()/tileHeight;
        
        return nCol*nRow;
    }
    

     //        BEGIN FONT MANAGEMENT                 //
    //////////////////////////////////////////////////
    
    public static final void loadFonts()
    {
        
        readResourceBytes("/fnt");
        
        int pos = 3;
        // The font count is a signed byte, so it must stay below 128.
        glyphTables = new byte[readBuffer[pos++]][];
        
        // Read all glyph tables
        int len = 0;
        
        for(int x = 0; x < glyphTables.length; x++)
        {
            len        = ((readBuffer[pos++]&0xff)<<8 | (readBuffer[pos++]&0xff) );
            
            glyphTables[x]   = new byte[len];
            
            System.arraycopy(readBuffer, pos, glyphTables[x], 0, len);
            
            pos         += len;
        }
        
        // Load all fonts
        int fontCount          = readBuffer[pos++];
        
        for(int n = 0; n < fontCount; n++)
        {
            len        = ((readBuffer[pos++]&0xff)<<8 | (readBuffer[pos++]&0xff) );
            fontConfigs[n]    = new byte[len];
            // Copy values
            System.arraycopy(readBuffer, pos, fontConfigs[n], 0, len);

            pos         += len;
        }

        // Create the system fonts (type 0)
        for(int a = 0; a < fontCount; a++)
            if( fontConfigs[a][0] == 0 )
            {
                byte packed  = fontConfigs[a][1];
                // One byte packs the Font constants: face in bits 0x60, style in bits 0x07, size
                // in bits 0x18.
                systemFonts[a]    = Font.getFont(packed&0x60, packed&0x07, packed&0x18);
            }
    }

    //////////////////////////////////////////////////
    //        DRAW FONT WITH DIRECT CONSTRUCTS      //
    
    public static final Font getMenuFont()
    {        
        return Font.getFont     (
                                Font.FACE_SYSTEM, 
                                Font.STYLE_PLAIN,
                                Font.SIZE_MEDIUM
                                );
    }
    
    public static final int drawString(int fontIndex, String text, int nX, int nY, int anchor)
    {
        return drawText(fontIndex, graphics, text, nX, nY, anchor);
    }


    public static final int drawText(int fontIndex, Graphics g, Object text, int nOff, int nLen, int nX, int nY, int anchor)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
            return drawSystemText(fontIndex,g,text,nOff,nLen,nX,nY,anchor);
        else if( type == 1 )
            return drawImageText(fontIndex,g,text,nOff,nLen,nX,nY,anchor);
        else
            return 0;
    }
   
        
    public static final int drawText(int fontIndex, Graphics g, String text, int nX, int nY, int anchor)
    {
        return drawText(fontIndex,g,text,0,text.length(),nX,nY,anchor);
    }


    public static final int getCharWidth(int fontIndex, char ch)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
            return systemCharWidth(fontIndex, ch);
        else if( type == 1 )
            return getGlyphWidth(fontConfigs[fontIndex], ch);
        else
            return 0;
    }


    // PROVIDES THE SPACING AFTER A CHARACTER
    public static final int getCharSpacing(int fontIndex, char ch)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
            return 0;
        else if( type == 1 )
            return getGlyphSpacing(fontConfigs[fontIndex], ch);
        else
            return 0;
    }


    // PROVIDES ANY STRING OR CHAR ARRAY WIDTH
    public static final int textWidth(int fontIndex, Object text)
    {
        if(text instanceof String)
        {
            return getTextExtentInRange(fontIndex, text, 0, ((String)text).length());
        }else{
            // Anything that is not a String must be a char[], or the cast throws.
            return getTextExtentInRange(fontIndex, text, 0, ((char[])text).length);
        }
    }
   
    public static final int getTextExtentInRange(int fontIndex, Object text, int nOff, int nLen)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
        {
            // The guard keeps (nLen-1) from turning into a negative spacing term.
            if( nLen == 0 )
                return 0;

            int width = 0;
            byte kerning = fontConfigs[fontIndex][5];
            if(text instanceof String)
            {
                width = systemFonts[fontIndex].substringWidth((String)text, nOff, nLen);
            }else{
                width = systemFonts[fontIndex].charsWidth((char[])text, nOff, nLen);
            }           
            return width + ( (nLen-1) * kerning );
        }
        else if( type == 1 )
        {
            return getImageTextWidth(fontIndex, text, nOff, nLen);
        }
        else
        {
            return 0;
        }
    }

    public static final int getFontBaseline(int fontIndex)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
            return systemFonts[fontIndex].getBaselinePosition() + fontConfigs[fontIndex][6];
        else if( type == 1 )
            return getImageFontBaseline(fontIndex);
        else
            return 0;
    }

    public static final int getFontHeight(int fontIndex)
    {
        byte type = fontConfigs[fontIndex][0];
        if( type == 0 )
            return systemFonts[fontIndex].getHeight();
        else if( type == 1 )
            return getImageFontHeight(fontIndex);
        else
            return 0;
    }

    // TRUE IF THE STRING HOLDS A CHARACTER THE FONT HAS NO GLYPH FOR (MARKUP CHARACTERS EXCLUDED)
    public static final boolean containsUnsupportedChar(String text, int fontIndex)
    {
        int nLen = text.length();
        for(int i = 0; i < nLen; i++)
        {
            char c;
            // Markup characters are excluded because they are not drawn as glyphs.
            if( (c = text.charAt(i)) != '{' && c != '}' && c != '|' && c != '_' && getGlyphFrame(fontIndex, c) == -2 )
                return true;
        }
        return false;
    }

    // DRAWS TEXT WITH A SYSTEM FONT
    private static final int drawSystemText(int fontIndex, Graphics g, Object text, int nOff, int nLen, int nX, int nY, int anchor)
    {
        if( nLen == 0 )
            return 0;
        
        byte[] config   = fontConfigs[fontIndex];
        g.setColor((config[2]&0xff)<<16 | (config[3]&0xff)<<8 | config[4]&0xff);
        Font font   = systemFonts[fontIndex];
        g.setFont(font);
        
        // VCENTER is not allowed for text: draw from the top, half the height higher
        if( (anchor & Graphics.VCENTER) != 0 )
        {
            // MIDP rejects VCENTER for text, so it is swapped for TOP and the y is raised by half
            // the font height.
            anchor    = anchor ^ Graphics.VCENTER | Graphics.TOP;
            nY     -= getFontHeight(fontIndex)/2;
        }
        int y       = nY + config[6];
        boolean bString = text instanceof String;
        byte kerning;
        if( (kerning = config[5]) != 0 )
        {
            // Draw char by char to add the spacing
            int nStartX = nX;
            for( ; nLen > 0; nLen-- )
            {
                char c = bString ? ((String)text).charAt(nOff) : ((char[])text)[nOff];
                g.drawChar(c, nX, y, anchor);
                nX += font.charWidth(c) + kerning;
                nOff++;
            }
            // The spacing after the last char is not part of the width: 3 chars of width 6 with
            // spacing 2 advance 24 and return 22.
            return nX - nStartX - kerning;
        }
        if( bString )
        {
            String s = (String)text;
            g.drawSubstring(s, nOff, nLen, nX, y, anchor);
            return font.substringWidth(s, nOff, nLen);
        }
        char[] cs = (char[])text;
        g.drawChars(cs, nOff, nLen, nX, y, anchor);
        return font.charsWidth(cs, nOff, nLen);
    }

    private static final int systemCharWidth(int fontIndex, char ch)
    {
        return systemFonts[fontIndex].charWidth(ch);
    }

    // DRAWS TEXT WITH AN IMAGE FONT
    private static final int drawImageText(int fontIndex, Graphics g, Object text, int nOff, int nLen, int nX, int nY, int anchor)
    {
        if( nLen == 0 )
            return 0;
        
        byte[] config       = fontConfigs[fontIndex];
        boolean bString = text instanceof String;
        int y           = nY + config[3];
        byte nGlyphImg  = config[7];
        byte nOverImg   = config[9];
        int nHasOver    = config[8] != 0 ? 1 : 0;
        int nHeight     = getImageFontHeight(fontIndex);
        int nGlyphW     = getSpriteWidth(nGlyphImg);
        byte nOverDY    = config[6];
        
        if( (anchor & Graphics.RIGHT) > 0 )
            nX -= getImageTextWidth(fontIndex, text, nOff, nLen);
        else if( (anchor & Graphics.HCENTER) > 0 )
            nX -= getImageTextWidth(fontIndex, text, nOff, nLen)/2;
        
        if( (anchor & Graphics.BOTTOM) > 0 )
            y -= nHeight;
        else if( (anchor & Graphics.VCENTER) > 0 )
            y -= nHeight/2;
        else if( (anchor & Graphics.BASELINE) > 0 )
            y -= nHeight - config[4];
        
        int x;
        int nStartX     = x = translateX(0, nX);
        int nMove       = 0;
        for( int i = nOff; i < nOff + nLen; i++ )
        {
            // Each char is shifted by the move of the char before it, so the first char is never
            // shifted.
            int cx      = x + nMove;
            char c      = bString ? ((String)text).charAt(i) : ((char[])text)[i];
            int nGlyph  = getGlyphFrame(fontIndex, c);
            nMove       = getGlyphSpacing(config, c);
            if( nGlyph == -2 )
            {
                // Missing glyph: red box
                g.setColor(16711680);
                g.fillRect(cx, y, nGlyphW, nHeight);
            }
            else if( nGlyph != -1 )
            {
                drawSpriteAt(g, nGlyphImg, cx, y, nGlyph);
                int nOver;
                if( nHasOver != 0 && (nOver = getOverlayFrame(fontIndex, c)) != -1 )
                    drawSpriteAt(g, nOverImg, cx, y + nOverDY, nOver);
            }
            x = cx + getGlyphWidth(config, c);
            // A trailing char without a glyph keeps its gap in the returned width.
            if( nGlyph == -1 && i == nOff + nLen - 1 )
                x += nMove;
        }
        if( nLen == 0 )
            return 0;
        return x - nStartX;
    }

    // GLYPH FRAME OF A CHARACTER: -1 NONE, -2 MISSING
    private static final int getGlyphFrame(int fontIndex, char ch)
    {
        if( ch >= '!' && ch <= '\u00ff' )
        {
            byte nTable = fontConfigs[fontIndex][11];
            // The table holds one signed byte per char from '!' (33) to 0xFF, 223 entries. Values
            // are -1 for no glyph and -2 for missing; anything else is a frame index up to 127.
            // Chars below '!' (space included) draw nothing.
            return glyphTables[nTable][ch - 33];
        }
        return -1;
    }

    // OVERLAY FRAME OF A CHARACTER, -1 NONE
    private static final int getOverlayFrame(int fontIndex, char ch)
    {
        if( ch >= '!' && ch <= '\u00ff' )
        {
            byte nTable = fontConfigs[fontIndex][11];
            // Overlay frames follow the 223 glyph entries in the same table, so a table with
            // overlays needs 446 bytes.
            return glyphTables[nTable][223 + ch - 33];
        }
        return -1;
    }

    private static final int getGlyphWidth(byte[] config, char ch)
    {
        if( ch >= '!' && ch <= '\u00ff' )
        {
            // Width plus the move from getGlyphSpacing equals the stored advance: glyph width 8, byte 1 =
            // 1, stored 6 gives width 13 and move -7, so the next glyph starts 6 pixels on.
            if( config[10] != 0 )
                return config[12 + ch - 33] - config[1] + getSpriteWidth(config[7]);
            return getSpriteWidth(config[7]);
        }
        return 0;
    }

    private static final int getGlyphSpacing(byte[] config, char ch)
    {
        if( ch >= '!' && ch <= '\u00ff' )
            return config[1] - getSpriteWidth(config[7]);
        // For chars without a glyph a negative byte 2 means "use the glyph width" as the gap.
        if( config[2] < 0 )
            return getSpriteWidth(config[7]);
        return config[2];
    }

    private static final int getImageTextWidth(int fontIndex, Object text, int nOff, int nLen)
    {
        byte[] config   = fontConfigs[fontIndex];
        if( nLen == 0 )
            return 0;
        
        int nWidth  = 0;
        String s    = null;
        char[] cs   = null;
        if( text instanceof String )
            s = (String)text;
        else
            cs = (char[])text;
        
        // Walking backwards lets '}' skip a whole 3-char markup such as "{x}": i -= 2 lands on '{'
        // and the loop step passes it. '|' takes no width.
        for( int i = nLen - 1; i >= 0; i-- )
        {
            char c;
            if( (c = s != null ? s.charAt(nOff + i) : cs[nOff + i]) != '|' )
            {
                // Markup ending with '}' takes no space
                if( c == '}' )
                {
                    i -= 2;
                }
                else
                {
                    nWidth += getGlyphWidth(config, c);
                    // The move is added for every char but the last, matching how drawImageText
                    // shifts the following char.
                    if( i < nLen - 1 )
                        nWidth += getGlyphSpacing(config, c);
                }
            }
        }
        return nWidth;
    }

    private static final int getImageFontHeight(int fontIndex)
    {
        byte[] config   = fontConfigs[fontIndex];
        return getSpriteHeight(config[7]) + config[3] + config[4];
    }

    private static final int getImageFontBaseline(int fontIndex)
    {
        byte[] config   = fontConfigs[fontIndex];
        return getSpriteHeight(config[7]) + config[3] + fontConfigs[fontIndex][5];
    }

    // RETURN FONT TYPE (0 SYSTEM FONT, 1 IMAGE FONT)
    public static final int getFontType(int fontID)
    {
        return fontConfigs[fontID][0];
    }

    //        END FONT MANAGEMENT                 //
    //////////////////////////////////////////////////

    public static final int getFirstDirectionMask()
    {
        // Only one direction is reported, checked in the order up, down, left, right when several
        // keys are held.
        if(isActionHeld(Canvas.UP))
            return 1;
        
        else if(isActionHeld(Canvas.DOWN))
            return 4;
                    
        else if(isActionHeld(Canvas.LEFT))
            return 8;
                    
        else if(isActionHeld(Canvas.RIGHT))
            return 2;

        return 0;
    }
    

    public static final int getDirectionMask()
    {        
        int nBits = 0;
        if(isActionHeld(Canvas.UP))
            nBits = 1;
        else if(isActionHeld(Canvas.DOWN))
            nBits = 4;
        else if(isActionHeld(Canvas.LEFT))
            nBits = 8;
        else if(isActionHeld(Canvas.RIGHT))
            nBits = 2;

        return nBits;
    }
    
    
    public static final boolean isKeyHeld(int iKey)
    {
        // Non-negative keys are checked in heldKeys, negative keys in heldNegativeKeys
        if(iKey >= 0)
            return ((heldKeys & 1L<<iKey) > 0);
            
        else if((heldNegativeKeys & 1L<<-iKey) > 0)
            return true;
        
        return false;
    }
    
    
    public static final boolean isActionHeld(int action)
    {
        // The test is "> 0" on a long, so bit 63 reads as not pressed; key indices must stay
        // within 0..62.
        if((heldActions & (1L<<action)) > 0)
            return true;
        
        return false;
    }
    
    
    public static final void clearAction(int action)
    {
        // Clears a single key bit
        heldActions &= ~(1L << action);
    }
    
    
    public static final void clearActions( )
    {
        heldActions = 0;
    }
    
    public static final void clearKeys( )
    {
        heldKeys = 0;
        heldNegativeKeys = 0;
    }
    
    
    public static final int getLastPressTime()
    {
        return lastPressTime;
    }
    
    public static final int getLastReleaseTime()
    {
        return lastReleaseTime;
    }
    
    public static final void resetKeyTimes()
    {
        lastPressTime = 0;
        lastReleaseTime = 0;
    }
    
    
    public static final int getTouchX2(int pressTime, int holdLimit)
    {
        int now   = getClockTime();
        int lastPress   = getLastPressTime();
        int lastRelease   = getLastReleaseTime();
        
        if( pressTime == lastPress && ( lastPress < lastRelease || now-lastPress < holdLimit) )
        {
            return -lastPress;
        }
        return lastPress;
    }

	private boolean audioReady;

	public static final Object lock = new Object();

	public static Graphics graphics;

	private static int typedCode = -1;

	private static long heldActions;


	private static long heldKeys;

	private static long heldNegativeKeys;

	private static long pendingKeyReleases;

	private static long pendingNegativeKeyReleases;

	private static int lastPressTime;

	private static int lastReleaseTime;

	private static int lastPressFrame;

	private int languageCount;


	public int languageIndex;

	private static int savedClipX;

	private static int savedClipY;

	private static int savedClipWidth;

	private static int savedClipHeight;

	private static final TextPager[] pagers = new TextPager[4];


	private static String currentTag;


	public static int helpTopic;

	public static int controlsPage;


	private static Thread[] workerThreads = new Thread[4];


	public static volatile int runState = 0;

	private static boolean pauseBlocked;

	private static int[] backStates = new int[65];


	public static long viewRect;

	public static char[] digitBuffer = new char[8];

	public static int[] bestScores = new int[6];

	public static int[] bestLines = new int[6];

	public static boolean gameOver;

	public static final int[] menuBaseIndexes = { 10, 5, 30, 10, 10 };

	public static final int[] menuMaxValues = { 20, 20, 30, 15, 20 };

	public static final int[] soundBufferSizes = new int[] { 64, 128, 256 };

	public static byte[] aiMode = new byte[20];

	public static int[] menuItemCounts = new int[8];

	public static boolean gameOver2;

	public static boolean fastMode;

	public static int lives2;

	public static int scanIndex;

	/**
	 * Applies the releases parked by pendingActionReleases. It runs after a frame's input has been read, so
	 * a quick tap counts as held for exactly that frame.
	 */
	public static final void clearKeyBits() {
		heldActions &= ~pendingActionReleases;
		pendingActionReleases = 0L;
		heldKeys &= ~pendingKeyReleases;
		pendingKeyReleases = 0L;
		heldNegativeKeys &= ~pendingNegativeKeyReleases;
		pendingNegativeKeyReleases = 0L;
	}

	public static final void onKeyPressed(int c) {
		int action;
		synchronized (Main.lock) {
			// Remembers the frame of the latest press, which pendingActionReleases compares against.
			lastPressFrame = frameCount;
			if (c == 0) {
				return;
			}
			lastPressTime = getClockTime();
			// positive key codes and negative (device specific) key codes are kept in separate bit sets
			if ((c >= 0) && (c <= 63)) {
				heldKeys |= (1L << c);
				// A new press cancels a release still pending from an earlier tap of the same key.
				pendingKeyReleases &= ~(1L << c);
			} else if ((c < 0) && (c >= (-63))) {
				heldNegativeKeys |= (1L << (-c));
				pendingNegativeKeyReleases &= ~(1L << (-c));
			}


			if (instance.handleSoftKey(c)) {
				return;
			}

			action = gameAction(c);

			if (action != 0) {
				heldActions |= (1L << action);
				pendingActionReleases &= ~(1L << action);
			}
			processKeyCode(c);
			if (consumeQueuedKey()) {
				return;
			}
			if (applyKeyAction(c)) {
				return;
			}
			if ((action != 0) && pressKey(action)) {
				return;
			}
			dispatchKey(42);
		}
	}

	/**
	 * A release that arrives in the same frame as its press is not applied at once. It is parked
	 * in the pending masks so the press is still seen for one frame, and clearKeyBits applies it
	 * afterwards.
	 */
	public static final void onKeyReleased(int c) {
		synchronized (Main.lock) {
			if (c == 0) {
				return;
			}
			lastReleaseTime = getClockTime();
			if (frameCount > lastPressFrame) {
				if ((c >= 0) && (c <= 63)) {
					heldKeys &= ~(1L << c);
				} else if ((c < 0) && (c >= (-63))) {
					heldNegativeKeys &= ~(1L << (-c));
				}
			} else {
				if ((c >= 0) && (c <= 63)) {
					pendingKeyReleases |= (1L << c);
				} else if ((c < 0) && (c >= (-63))) {
					pendingNegativeKeyReleases |= (1L << (-c));
				}
			}
			int action = gameAction(c);
			if (action != 0) {
				if (frameCount > lastPressFrame) {
					heldActions &= ~(1L << action);
				} else {
					pendingActionReleases |= (1L << action);
				}
			}
			return;
		}
	}

	/**
	 * size is the item count, and after the decrement it is the last valid index. With size 5 and
	 * wrap, stepping up from 4 gives 0; without wrap it stays 4. Key state is cleared only when a
	 * step was taken, so one press moves one item.
	 */
	private static final int moveIndex(int index, int size, boolean wrap, int delta) {
		if (delta != 0) {
			index += delta;
			--size;
			if (index < 0) {
				index = wrap ? size : 0;
			}
			if (index > size) {
				index = wrap ? 0 : size;
			}
			clearActions();
		}
		return index;
	}

	public static final int moveIndex(int index, int size, boolean wrap) {
		return moveIndex(index, size, wrap, dirY(getDirectionMask()));
	}

	public static final int gameAction(int c) {
		if (c == 0) {
			return Canvas.FIRE;
		}
		// soft keys carry no game action
		if (c == -6) {
			return 0;
		}
		if (c == -7) {
			return 0;
		}
		return engine.getGameAction(c);
	}

	private static final void processKeyCode(int c) {
		// digits typed between '*' and '#' are collected as a hex code
		if (c == Canvas.KEY_STAR) {
			typedCode = 0;
			return;
		}
		if (c == Canvas.KEY_POUND) {
			instance.handleCheatCode(typedCode);
			if ((typedCode == 1927) && (instance.languageCode != null)) {
				runChecks();
			}
			typedCode = -1;
			return;
		}
		if ((c >= Canvas.KEY_NUM0) && (c <= Canvas.KEY_NUM9)) {
			// Each digit becomes one hex nibble, so "*12#" yields 0x12 = 18. Without a leading '*'
			// the value started at -1 and stays negative.
			typedCode <<= 4;
			typedCode |= (c - Canvas.KEY_NUM0);
		}
	}

	public static final void loadGameData() {
		loadRecordStore("gamedata");
	}

	/**
	 * A missing store, an empty store or any failure while reading falls back to loadDefaultRecord.
	 * Only record 1 is used, read into readBuffer, so it must fit in 8167 bytes.
	 */
	public static final void loadRecordStore(String s) {
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore(s, false)) == null) {
				instance.loadDefaultRecord(s);
				return;
			}
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				instance.loadDefaultRecord(s);
				return;
			}
			rs.getRecord(1, readBuffer, 0);
			instance.readRecord(s, readBuffer, 0);
			rs.closeRecordStore();
			return;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
					// A store already closed has nothing left to release.
				}
			}
			instance.loadDefaultRecord(s);
			return;
		}
	}

	public static final void flushState() {
		saveRecordStore("gamedata");
	}

	/**
	 * writeRecord fills readBuffer and returns the byte count, which is kept as the single record
	 * 1. Failures are dropped without notice.
	 */
	public static final void saveRecordStore(String s) {
		try {
			int length = instance.writeRecord(s, readBuffer, 0);
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				rs.addRecord(readBuffer, 0, length);
			} else {
				rs.setRecord(1, readBuffer, 0, length);
			}
			rs.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Little-endian: 0x01020304 is stored as 04 03 02 01. Returns the offset just past the four
	 * bytes.
	 */
	public static final int writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) ((value >> 0) & 0xff);
		value >>= 8;
		data[offset++] = (byte) ((value >> 0) & 0xff);
		value >>= 8;
		data[offset++] = (byte) ((value >> 0) & 0xff);
		value >>= 8;
		data[offset++] = (byte) ((value >> 0) & 0xff);
		value >>= 8;
		return offset;
	}

	public static final int readField(int table, int row, int column) {
		// Tables are row-major, and dbColumnCounts holds each table's column count.
		return dbTables[table][(dbColumnCounts[table] * row) + column];
	}

	public static final int countEntries(int table) {
		return (dbTables[table]).length / dbColumnCounts[table];
	}

	/**
	 * Layout after three skipped bytes: a table count, then for each table a column count, one
	 * width byte per column, a big-endian two-byte row count and the row-major values. Counts are
	 * read as signed bytes, so above 127 they turn negative.
	 */
	public static final void loadDbTables() {
		readResourceBytes("/db");
		int offset = 3;
		int table;
		int tableCount = readBuffer[offset++];
		dbTables = new int[tableCount][];
		dbColumnCounts = new int[tableCount];

		for (table = 0; table < tableCount; table++) {
			int cols = readBuffer[offset++];
			byte[] columnWidths = new byte[cols];
			for (int i = 0; i < cols; i++) {
				columnWidths[i] = readBuffer[offset++];
			}
			int rows = ((readBuffer[offset++] & 0xFF) << 8) | (readBuffer[offset++] & 0xFF);
			int[] values = new int[rows * cols];
			int index = 0;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					int value = 0;
					// the first byte of a value keeps its sign, the following bytes are unsigned
					for (int b = 0; b < columnWidths[c]; b++) {
						// Example with width 2: bytes 0xFF 0x10 give -240, since the leading 0xFF
						// is sign-extended to -1 before the shift.
						value = (value << 8) | ((b > 0) ? (readBuffer[offset++] & 0xFF) : readBuffer[offset++]);
					}
					values[index++] = value;
				}
			}
			dbTables[table] = values;
			dbColumnCounts[table] = cols;
		}
	}

	/**
	 * Six fractional bits give 64 per cell, so 200 maps to cell 3.
	 */
	public static final int toPixelOffset(int value) {
		return (value >> 6);
	}

	public static final int toFixed(int cell) {
		return (cell << 6);
	}

	public static final int scaleRatio(int a, int scale) {
		// Shifting in long keeps a << 6 from overflowing before the division. scale must not be
		// zero.
		return (int) ((((long) a) << 6) / scale);
	}

	/**
	 * Newton iteration for the square root in the 64-per-unit fixed point of toPixelOffset. It starts at
	 * (i + 1.0) / 2, then averages s and i / s. For 256 (4.0) it goes 160, 131, 128 and returns
	 * 128 (2.0). It stops when a step changes by less than 2, or after 14 steps.
	 */
	public static final int sqrt(int i) {
		int s = scaleRatio(i + 64, 128);
		for (int j = 0; j < 14; j++) {
			int t = scaleRatio(i, s);
			int u = scaleRatio(s + t, 128);
			if (abs(s - u) < 2) {
				return u;
			}
			s = u;
		}
		return s;
	}

	public static final Image loadImage(String resource) {
		try {
			return Image.createImage(resource);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image createImage(byte[] imageData, int length) {
		return Image.createImage(imageData, 0, length);
	}

	public static final void drawTransformedImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static final void drawImageTile(Graphics g, int x, int y, int frameWidth, int frameHeight, Image img, int frame, int transform) {
		int sheetWidth = img.getWidth();
		// Frames fill the sheet row by row. A 96-pixel sheet of 32-pixel frames has 3 per row, so
		// frame 4 sits at x 32, y frameHeight.
		int xPos = (frame % (sheetWidth / frameWidth)) * frameWidth;
		int yPos = (frame / (sheetWidth / frameWidth)) * frameHeight;
		g.drawRegion(img, xPos, yPos, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void runFrameLoop() {
		while (!isThreadStale(1)) {
			long startTime;
			startTime = System.currentTimeMillis();
			incrementFrames();
			int diff;
			long breakTime = System.currentTimeMillis();
			diff = (int) (breakTime - startTime);
			engine.repaintScreen();
			// frameMillis is taken as milliseconds per frame. The wait never drops below 10 ms and
			// is spent yielding rather than sleeping.
			int wait = max(10, frameMillis - diff);
			do {
				Thread.yield();
			} while ((System.currentTimeMillis() - breakTime) < wait);
		}
	}

	public final void startFrameLoop() {
		startThread(1);
	}

	public final void stopFrameLoop() {
		clearThread(1);
	}

	public final void resetWorker() {
		clearThread(1);
	}

	public final void renderFrame(Graphics g, int width, int height) {
		// Input is read only while the game is not paused, and pending releases are applied right
		// after it.
		if (!isAppPaused()) {
			tickState();
			processInput();
			clearKeyBits();
		}
		setClipRect(g, 0, 0, width, height);
		renderScreen(g);
		consumeQueuedKey();
	}

	/**
	 * Returns true when the key is consumed. While isAppPaused holds, every key is consumed and
	 * only the left soft key acts. Otherwise each soft key tries its first action and falls back
	 * to the second when that fails.
	 */
	public final boolean handleSoftKey(int key) {
		if (isAppPaused()) {
			if (key == -6) {
				resumeNow();
			}
			return true;
		}
		if (key == -6) {
			if (triggerSoftKey(0))
				return true;
			triggerSoftKey(5);
		} else if (key == -7) {
			if (triggerSoftKey(1))
				return true;
			triggerSoftKey(3);
		} else if (key == 0)
			triggerSoftKey(3);
		else
			return false;

		return true;
	}

	public final void paintLanguageMenu() {
		Graphics g = graphics;
		setClipRect(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		g.setColor(0);
		g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		Font f;
		int rowHeight = (f = getMenuFont()).getHeight() + 2;
		int listHeight = ScreenConfig.screenHeight - rowHeight;

		// The bottom row is kept for the soft key labels. Rows shrink so all languages fit, and a
		// languageCount of zero is treated as one to avoid dividing by zero.
		int itemHeight = min(rowHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
		g.setFont(f);
		int start = 0;
		int rowY = ((listHeight / 2) - ((languageCount * itemHeight) / 2));
		for (int i = 0; i < languageCount; i++) {
			// Names, labels and codes are parallel comma lists, and entry i of each belongs to the
			// same language.
			int end = ("English,Deutsch,Español,Français,Italiano").indexOf(',', start);
			if (end == -1) {
				end = ("English,Deutsch,Español,Français,Italiano").length();
			}

			if (languageIndex == i) {
				g.setColor(0xcccccc);
				g.fillRect(0, rowY, ScreenConfig.screenWidth, itemHeight);
				g.setColor(0);
			} else {
				g.setColor(0xcccccc);
			}
			g.drawSubstring("English,Deutsch,Español,Français,Italiano", start, end - start, ScreenConfig.screenWidth / 2, rowY + 1, Graphics.TOP | Graphics.HCENTER);
			rowY += itemHeight;
			start = end + 1;
		}
		g.setColor(0xcccccc);
		// Below 120 pixels only a '>' marker is drawn, in place of the localised labels.
		if (ScreenConfig.screenWidth < 120) {
			g.drawChar('>', 2, ScreenConfig.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		String selectLabel = splitField("Select,Wählen,Selecc.,Sélect.,Selez.", languageIndex, ',');
		String exitLabel = splitField("Exit,Been.,Salir,Quit.,Esci", languageIndex, ',');

		g.drawString(selectLabel, 2, ScreenConfig.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(exitLabel, ScreenConfig.screenWidth - 2, ScreenConfig.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void selectLanguage() {
		languageCode = splitField("en,de,es,fr,it", languageIndex, ',');
	}

	private String detectLanguage() {
		return null;
	}

	private void countLanguages() {
		int count = 1;
		for (int i = ("en,de,es,fr,it").indexOf(',', 0); i != -1; i = ("en,de,es,fr,it").indexOf(',', i + 1)) {
			count++;
		}
		// languageCount is one more than the number of commas: 5.
		languageCount = count;
	}

	public final void nextLanguage() {
		++languageIndex;
		if (languageIndex >= languageCount) {
			languageIndex = 0;
		}
		markDirty(true);
	}

	public final void previousLanguage() {
		--languageIndex;
		if (languageIndex < 0) {
			languageIndex = languageCount - 1;
		}
		markDirty(true);
	}

	public final void resolveLanguage() {
		if ("true".equals(getAppProperty("MIDlet-Single-Language-Only"))) {
			languageCode = getAppProperty("MIDlet-Single-Language-Code");
		} else {
			languageCode = detectLanguage();
		}
		if (languageCode != null) {
			// languageCode must be one of the listed codes, since the loop has no other exit. The
			// search starts from the current languageIndex.
			while (!languageCode.equals(splitField("en,de,es,fr,it", languageIndex, ','))) {
				++languageIndex;
			}
		}
	}

	public final void initLanguages() {
		countLanguages();
	}

	public final boolean isLanguageMissing() {
		resolveLanguage();
		return (languageCode == null);
	}

	/**
	 * Only one rectangle is saved, so a nested save overwrites the outer one.
	 */
	public static final void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void drawMarker(Graphics g, int x, int y, int h) {
		g.drawLine(x, y, x, h + 3);
		g.drawLine(x + 0, y, x + 0, h + 3);
	}

	/**
	 * Weighted per-channel average, so w1 + w2 must not be zero. 0xFF0000 at weight 1 with
	 * 0x0000FF at weight 3 gives 0x3F00BF.
	 */
	public static final int blendColor(int c1, int w1, int c2, int w2) {
		int r1, g1, b1;
		int r2, g2, b2;
		int r, g, b;
		int w = w1 + w2;
		r1 = redOf(c1);
		g1 = greenOf(c1);
		b1 = blueOf(c1);
		r2 = redOf(c2);
		g2 = greenOf(c2);
		b2 = blueOf(c2);
		r = ((r1 * w1) + (r2 * w2)) / w;
		g = ((g1 * w1) + (g2 * w2)) / w;
		b = ((b1 * w1) + (b2 * w2)) / w;
		return packColor(r, g, b);
	}

	public static final int redOf(int c) {
		return (c >> 16) & 0xff;
	}

	public static final int greenOf(int c) {
		return (c >> 8) & 0xff;
	}

	public static final int blueOf(int c) {
		return (c >> 0) & 0xff;
	}

	public static final int packColor(int r, int g, int b) {
		return (((r) << 16) | ((g) << 8) | ((b) << 0));
	}

	public static final TextPager findScreenPager() {
		// Column 2 of table 0 packs the slot. A low byte of 1 marks an active slot, the next byte
		// indexes pagers and the third picks the text.
		int pagerField = readField(0, getStateIndex(), 2);
		if ((pagerField & 0xff) != 1)
			return null;
		return pagers[(pagerField >> 8) & 0xff];
	}

	public static final TextPager createPager() {
		// Requires an active pager, since findScreenPager returns null otherwise.
		TextPager pager = findScreenPager();
		int type = (readField(0, getStateIndex(), 2) >> 16) & 0xff;
		// Type 0 shows the current title; any other type shows string 46 + type.
		pager.setText((type == 0) ? instance.currentTitle()
				: getString(46 + type));
		return pager;
	}

	public static final void initPager(TextPager pager, int slot, long textRect, int bodyFont, int headingFont, int moreElement) {
		pager.open(textRect, bodyFont, headingFont, moreElement);
		pagers[slot] = pager;
	}

	public static final void drawTextBlock(Graphics g, int x, int y, int width, int height, String text, int headingFont, int bodyFont, int anchor) {
		int totalHeight = layoutLine(width, height, text, headingFont, bodyFont);
		int posIndex = 0;
		int fontIndex = -1;
		for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
			int lineLen = lineLengths[lineIdx];
			if (lineLen < 0)
				break;
			fontIndex = selectFontIndex(fontIndex, text, posIndex, headingFont, bodyFont);
			int currentFont = fontIndex;
			int lineHeight = 0 + (getFontHeight(currentFont));
			if (lineIdx == 0) {
				// Vertical alignment is applied once, to the first line; later lines follow by
				// line height.
				if ((anchor & Graphics.VCENTER) != 0) {
					y = y + (height / 2) - (totalHeight / 2) + (lineHeight / 2);
				} else {
					if ((anchor & Graphics.BOTTOM) != 0) {
						y = y + height - totalHeight + lineHeight;
					}
				}
			}
			drawWrappedText(g, currentFont, text, posIndex, lineLen, x, y, anchor, false, width);
			y += lineHeight;
			posIndex += lineLen;
		}
	}

	/**
	 * Returns how many characters from textOffset fit in maxWidth, or 0 for empty text or an
	 * offset at the end. Breaks are allowed at spaces, tabs and hyphens, '|' forces a break, and
	 * "{...}" tags add no width.
	 */
	public static final int measureLine(int font, int maxWidth, String text, int textOffset) {
		int length = text.length();
		if ((length < 1) || (textOffset >= length))
			return 0;
		int pos = textOffset;
		int lastBreak = -1;
		int forcedBreak = 0;
		int spacing = 0;

		scanTag(text, textOffset - 2);
		// an "{i}" tag indents the line by one tab stop
		int w = "{i}".equals(currentTag) ? ScreenConfig.screenWidth / 10 : 0;

		while ((forcedBreak == 0) && (w < maxWidth) && (pos < length)) {
			w += spacing;
			char ch = text.charAt(pos);
			spacing = getCharSpacing(font, ch);
			if (ch == '{') {
				pos++;
				while ((ch != '}') && (pos < length)) {
					ch = text.charAt(pos);
					if (ch == 't') {
						int wDiff = ScreenConfig.screenWidth / 10;
						// A 't' inside a tag jumps to the next tab stop; stops are one tenth of
						// screenWidth apart.
						w = (w / wDiff + 1) * wDiff;
					}
					pos++;
				}
				if (pos < length) {
					w += spacing;
					ch = text.charAt(pos);
					spacing = getCharSpacing(font, ch);
					w += getCharWidth(font, ch);
				}
			} else {
				w+= getCharWidth(font, ch);
			}
			// No break is taken before ':', '?' or '!', nor at a space between two digits, so "10
			// 000" stays on one line.
			if ((ch == ' ') || (ch == '\t')) {
				char nextCh;
				if (pos < length - 1) {
					nextCh = text.charAt(pos + 1);
					if ((nextCh >= '0') && (nextCh <= '9')) {
						char prevCh;
						if ((pos > 0) && (((prevCh = text.charAt(pos - 1)) < '0') || (prevCh > '9'))) {
							lastBreak = pos;
						}
					} else if ((nextCh == ':') || (nextCh == '?') || (nextCh == '!')) {

					} else {
						lastBreak = pos;
					}
				} else {
						lastBreak = pos;
				}
				pos++;
			} else {
				if ((ch == '-') && (w < maxWidth)) {
					lastBreak = pos;
					pos++;
				} else {
					if (ch == '|') {
						forcedBreak = 1;
						pos++;
					} else {
						if ((0 < w) && (w < maxWidth))
							pos++;
					}
				}
			}
		}
		// Trailing blanks are absorbed into this line so the next one starts on a word. Otherwise
		// the line is cut back to just after the last break.
		if ((forcedBreak == 0) && (pos < length)) {
			char ch = text.charAt(pos);
			if ((ch == ' ') || (ch == '\t')) {
				while ((pos < length) && (((ch = text.charAt(pos)) == ' ') || (ch == '\t'))) {
					pos++;
				}
				return pos - textOffset;
			} else if (lastBreak > -1) {
				pos = lastBreak + 1;
			}
		}
		return pos - textOffset;
	}

	public static final void drawTextLines(Graphics g, int x, int y, String text, int stringOffset, short[] breakArray, int arrayOffset, int lines, int headingFont, int bodyFont, int anchor) {
		int textPos = stringOffset;
		int currentFont = -1;
		for (int i = 0; i < lines; i++) {
			int lineLen = breakArray[arrayOffset + i];
			int endPos = textPos + lineLen;
			scanTag(text, endPos - 2);
			currentFont = selectFontIndex(currentFont, text, textPos, headingFont, bodyFont);
			int fontIndex = currentFont;
			drawWrappedText(g, fontIndex, text, textPos, lineLen, x, y, anchor, false, rectWidth(currentClip()));
			y = y + getFontHeight(fontIndex) + 0;
			textPos = endPos;
		}
	}

	/**
	 * A negative fontIndex means there is no previous line, so the search goes back to the last
	 * '|' looking for a "{h}" tag. After that, a line keeps the previous font unless it starts a
	 * new paragraph after '|'.
	 */
	public static final int selectFontIndex(int fontIndex, String text, int offset, int headingFont, int bodyFont) {
		char ch1, ch2, ch3;
		if (fontIndex < 0) {
            if (text.length() - offset <= 2) {
                fontIndex = bodyFont;
            } else {
                ch2 = text.charAt(offset + 1);
                ch3 = text.charAt(offset + 2);
                fontIndex = bodyFont;
                // walk back to the start of the paragraph looking for a "{h}" heading tag
                int i = offset;
                while (i >= 0) {
                    ch1 = text.charAt(i);
                    if ((ch1 == '{') && (ch2 == 'h') && (ch3 == '}')) {
                        fontIndex = headingFont;
                        break;
                    }
                    if (ch1 == '|') {
                        fontIndex = bodyFont;
                        break;
                    }
                    ch3 = ch2;
                    ch2 = ch1;
                    i--;
                }
            }
        } else if ((offset > 0) && (text.charAt(offset - 1) != '|')) {

        } else {
            if (text.length() - offset <= 2) {
                fontIndex = bodyFont;
            } else if (text.charAt(offset) == '{' && text.charAt(offset + 1) == 'h' && text.charAt(offset + 2) == '}') {
                fontIndex = headingFont;
            } else {
                fontIndex = bodyFont;
            }
        }
        return fontIndex;
    }

	/**
	 * Fills lineLengths with up to 20 line lengths, stopping once the height reaches maxHeight. Unused
	 * entries become -1, where drawTextBlock stops. Returns the summed line height.
	 */
	private static final int layoutLine(int maxWidth, int maxHeight, String text, int headingFont, int bodyFont) {
		int lineCount = 0;
		int totalHeight = 0;
		int textPos = 0;
		int currentFont = -1;
		while ((lineCount < 20) && (textPos < text.length()) && (totalHeight < maxHeight)) {
			currentFont = selectFontIndex(currentFont, text, textPos, headingFont, bodyFont);
			int fontIndex = currentFont;
			totalHeight += getFontHeight(fontIndex) + 0;
			lineLengths[lineCount] = (short) measureLine(fontIndex, maxWidth, text, textPos);
			textPos += lineLengths[lineCount];
			lineCount++;
		}
		while (lineCount < 20) {
			lineLengths[lineCount] = -1;
			lineCount++;
		}
		return totalHeight;
	}

    private boolean mediaReady;
    private boolean gameOver4;
    private boolean pendingSave;
    public static GameScreen engine;
    public static Display display;
    private static boolean needSkip;
    private static int splashIndex;
    private static int splashShownTime;
    private static int queuedKey = -1;
    private static int[] slotValues = new int[16];
    private static boolean inTransition = false;
    public static boolean demoMode;
    public static boolean musicOn;
    public static boolean getMoreEnabled;
    public static boolean hardMode;
    public static int helpPage;
    public static boolean dirty2;
    public static StringBuffer textBuffer = new StringBuffer();
    public static final int[] debrisDamage = {30, 30, 0, 15, 30};
    public static boolean turnSteering;
    public static byte[] formationSize = new byte[20];
    public static byte[] formationDepth = new byte[20];
    public static byte[] keyBuffer = new byte[20];
    public static byte[] cellHitDirection = new byte[Main.maxUnits];
    public static byte[] cellTargetedBy = new byte[Main.maxUnits];
    public static byte[] cellFrameHits = new byte[Main.maxUnits];
    public static byte[] tileBuffer = new byte[Main.maxUnits];
    public static byte[] cellPushedBy = new byte[Main.maxUnits];
    public static boolean debrisSpawned;
    public static int rainLevel;
    public static int lastKillTime;
    public static boolean hasUnitChanged;
    public static boolean formationChanged;
    /**
     * Bit mask of the map edges that cells have left through.
     */
    public static int exitEdgeMask;
    public static int hostilityMask;
    public static int rallyKiller;
    public static String messageText;

    private static final void drawWrappedText(Graphics graphics, int font, String text, int start, int length, int x,
            int y, int align, boolean justify, int lineWidth) {

        char ch;
        // Trailing spaces, tabs and '|' separators are not drawn. An all-blank segment ends with
        // length 0.
        for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
        }
        int end = start + length;

        // Text after a "{r}" marker is cut off here and drawn by the recursive call below. The
        // marker itself stays in this segment and is skipped as a tag.
        int markerPos = text.indexOf("{r}", start);
        if (markerPos >= start && markerPos < end) {
            end = markerPos + "{r}".length();
        }
        if (currentTag != null) {
            if (currentTag.equals("{c}")) {
                // With the Graphics anchor bits (HCENTER 1, LEFT 4, RIGHT 8), {c} forces HCENTER
                // and clears LEFT and RIGHT. Any other tag forces LEFT and clears HCENTER and
                // RIGHT.
                align = (align | 1) & 0xfffffff3;
            } else {
                align = (align | 4) & 0xfffffff6;
                if (currentTag.equals("{i}"))
                    x += ScreenConfig.screenWidth / 10;
            }
        }
        // The x given is the line's left edge. It moves to the centre or right edge to match the
        // anchor.
        if ((align & Graphics.HCENTER) != 0) {
            x += lineWidth / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x += lineWidth;
        }
        int pos = start;
        // Each {...} tag is skipped. The text before it is drawn, and x advances by the value
        // drawText returns. An unclosed tag ends the segment.
        for (int brace = text.indexOf('{', pos); brace >= 0 && brace < end; brace = text.indexOf('{', pos)) {
            x += drawText(font, graphics, text, pos, brace - pos, x, y, align);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                int unit = ScreenConfig.screenWidth / 10;
                // A {t} tab moves x to the next multiple of a tenth of screenWidth, and always
                // moves it forward. For example, with unit 24, x 50 becomes 72 and x 48 also
                // becomes 72.
                x = (x / unit + 1) * unit;
            }
            pos++;
        }
        drawText(font, graphics, text, pos, end - pos, x, y, align);
        if (end < start + length) {
            // The remainder after {r} is anchored TOP|RIGHT at x 0. Unless a tag overrides
            // it, this puts the remainder flush at lineWidth.
            drawWrappedText(graphics, font, text, end, start + length - end, 0, y, Graphics.TOP | Graphics.RIGHT,
                    justify, lineWidth);
        }
    }

    /**
     * Scans backward from `from` for the nearest {l}, {c} or {i} tag. A '|' before any tag, or
     * reaching the start, clears the tag. Other tag letters are passed over.
     */
    private static final void scanTag(String text, int from) {
        for (int i = from; i >= 0; i--) {
            char ch;
            if ((ch = text.charAt(i)) == '|') {
                currentTag = null;
                return;
            }
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char kind;
                if ((kind = text.charAt(i - 1)) == 'l') {
                    currentTag = "{l}";
                    return;
                }
                if (kind == 'c') {
                    currentTag = "{c}";
                    return;
                }
                if (kind == 'i') {
                    currentTag = "{i}";
                    return;
                }
            }
        }
        currentTag = null;
    }

    public final TextPager createWrappingPager() {
        return new WrappingPager();
    }

    public final TextPager createEndWrappingPager() {
        WrappingPager pager;
        (pager = new WrappingPager()).wrapAtEnd = true;
        return pager;
    }

    public final TextPager createSimplePager() {
        return new SimplePager();
    }

    public final void buildPagers() {
        initPager(instance.createWrappingPager(), 0, Assets.pagerRect, 5, 3, 11);
        initPager(instance.createWrappingPager(), 1, Assets.pagerRect, 5, 3, 11);
        // Slots 0-3 share one style. Only slot 2 wraps at the end.
        initPager(instance.createEndWrappingPager(), 2, Assets.pagerRect, 5, 3, 11);
        initPager(instance.createSimplePager(), 3, Assets.pagerRect, 5, 3, 11);
    }

    public final String currentTitle() {
        switch (getStateIndex()) {
            case 8:
                return getMoreUrl();
            case 16:
                return reportText();
            case 17:
                return bonusText();
            case 18:
                return getHelpText();
            case 23:
                return totalText();
            case 24:
                return summaryText();
            case 27:
                return getOptionsText();
            case 33:
                return winnerText();
            case 36:
                return recordText();
            case 37:
                return resultText();
            case 40:
                return getHelpTopicText();
            case 41:
                return getControlsText();
            case 42:
                return getInfoText();
            case 45:
                return getMainHelpTopicText();
            case 46:
                return getPauseControlsText();
            case 47:
                return getCurrentText();
            case 48:
                return getCurrentTextValue();
            case 50:
                return getDemoUrl();
            case 52:
                return getVersusLockedText();
            case 54:
                return overviewText();
            case 55:
                return detailText();
            case 63:
                return getBriefingText();
        }
        return null;
    }

    public static final int getCounter() {
        switch (getStateIndex()) {
            // States 38 and 43 share helpTopic, and 39 and 44 share controlsPage, in the counter, limit
            // and name lookups alike.
            case 11:
                return challengeIndex;
            case 38:
                return helpTopic;
            case 39:
                return controlsPage;
            case 43:
                return helpTopic;
            case 44:
                return controlsPage;
            case 51:
                return versusLevel;
            case 56:
                return hitEffectChoice;
        }
        // States without a dedicated variable keep their value in stateValues, indexed by state.
        return getStateValue();
    }

    public static final void setCounter(int value) {
        // Reads the old value first so the selection is reset only on a real change.
        int previous = getCounter();
        switch (getStateIndex()) {
            case 11:
                Main.challengeIndex = value;
                break;
            case 38:
                helpTopic = value;
                break;
            case 39:
                controlsPage = value;
                break;
            case 43:
                helpTopic = value;
                break;
            case 44:
                controlsPage = value;
                break;
            case 51:
                versusLevel = value;
                break;
            case 56:
                hitEffectChoice = value;
                break;
            default:
                setStateValue(value);
                break;
        }
        if (value != previous)
            resetSelection();
    }

    public static final int getLimit() {
        switch (getStateIndex()) {
            case 11:
                return instance.getChallengeCount();
            case 38:
                return instance.getHelpTopicCount();
            case 39:
                return instance.getControlsPageCount();
            case 43:
                return instance.getHelpTopicCount();
            case 44:
                return instance.getControlsPageCount();
            case 51:
                return instance.getVersusLevelCount();
            case 56:
                return instance.getHitEffectCount();
        }
        return getKeyCount();
    }

    public static final int getItemLock(int index) {
        switch (getStateIndex()) {
            case 11:
                return instance.getChallengeLock(index);
            case 51:
                return instance.getVersusLevelLock(index);
        }
        return instance.getDefaultLock(index);
    }

    public static final String getItemName(int index) {
        switch (getStateIndex()) {
            case 11:
                return instance.getChallengeName(index);
            case 38:
                return instance.getHelpTopicItem(index);
            case 39:
                return instance.getControlsPageItem(index);
            case 43:
                return instance.getHelpTopicItem(index);
            case 44:
                return instance.getControlsPageItem(index);
            case 51:
                return instance.getVersusLevelName(index);
            case 56:
                return instance.getHitEffectName(index);
        }
        return getKeyText(index);
    }

    public final void runTask(int task) {
        switch (task) {
            case 0:
                return;
            case 1:
                runFrameLoop();
                return;
            case 2:
                loadAssets();
                return;
        }
    }

    /**
     * A worker's slot index doubles as its task id. A thread not registered in workerThreads, such
     * as one started directly, does nothing.
     */
    public final void run() {
        int index;
        synchronized (workerThreads) {
            if ((index = findThreadIndex()) == -1) {
                return;
            }
        }
        try {
            runTask(index);
        } catch (Exception exc) {
        }
        // Clears the slot only if this thread still owns it. A newer thread started for the same
        // index replaces the entry, and the old one must not erase it.
        synchronized (workerThreads) {
            if (!isThreadStale(index)) {
                clearThread(index);
            }
        }
    }

    public static final boolean isThreadStale(int index) {
        boolean stale;
        synchronized (workerThreads) {
            stale = workerThreads[index] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int index) {
        synchronized (workerThreads) {
            workerThreads[index] = null;
        }
    }

    public static final void startThread(int index) {
        startThreadWithPriority(index, 1);
    }

    public static final void startThreadWithPriority(int index, int priority) {
        Thread thread;
        (thread = new Thread(instance)).setPriority(priority);
        synchronized (workerThreads) {
            // Registered before start() so that findThreadIndex in run() always finds this thread.
            workerThreads[index] = thread;
        }
        thread.start();
    }

    private static final int findThreadIndex() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 4; i++) {
            if (workerThreads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    public final void destroyApp(boolean unconditional) {
        synchronized (lock) {
            resetClock();
            flushState();
            // State 60 leaves sound playing on destroy.
            if (getStateIndex() == 60) {
                return;
            }
            stopSound();
            return;
        }
    }

    public final void startApp() {
        synchronized (lock) {
            // runState is 0 only before the first start, so setup runs once. It is set to 2
            // so that resumeGame, which acts only from 2, moves it to 1.
            if (runState == 0) {
                runState = 2;
                attachMain(this);
                prepareGame();
                resumeGame();
                display.setCurrent(engine);
                loadSplash();
            }
        }
    }

    public final void tickSplash() {
        drawSplash();
    }

    public final void loadAssets() {
        try {
            Thread.sleep(500L);
        } catch (Exception exc) {
        }
        loadFonts();
        loadOutfits();
        buildPagers();
        initAudio();
        readStringOffsets();
        int wait;
        // Pads loading so the splash lasts at least 6000 ticks of elapsed clock time. Waits under
        // 100 are skipped.
        if ((wait = 6000 - getElapsed()) >= 100) {
            try {
                Thread.sleep(wait);
            } catch (Exception exc2) {
            }
        }
        synchronized (lock) {
            // State 51 is entered under the lock because this runs on a worker thread.
            dispatchKey(51);
        }
    }

    public static final void loadSplash() {
        splashImages = new Image[2];
        splashImages[0] = loadImage("/splash.png");
        for (int i = 1; i < 2; i++) {
            // The second image is "/splash.png2". The index is appended after the extension.
            splashImages[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());
        }
        requestRepaint(engine);
    }

    private static final void drawSplash() {
        // splashIndex indexes the two splash images. Each image is drawn once and then dropped, so
        // later frames keep it on screen without redrawing it. After 3000 ticks the next image
        // follows, and once both are shown the screen is cleared every frame.
        if (splashIndex < 2) {
            int now = getElapsed();
            if (splashImages[splashIndex] != null) {
                clearScreen();
                graphics.drawImage(splashImages[splashIndex], ScreenConfig.screenWidth / 2,
                        ScreenConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashIndex] = null;
                splashShownTime = now;
            } else {
                if (isFullRepaint()) {
                    clearScreen();
                }
                if (now - splashShownTime > 3000) {
                    splashIndex++;
                }
            }
        } else {
            clearScreen();
        }
    }

    private static final void clearScreen() {
        setClipRect(graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public final void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void incrementFrames() {
        frameCount++;
    }

    /**
     * Taking and releasing the lock waits until any holder, such as render or a lifecycle call, has
     * finished.
     */
    public static final void syncNoop() {
        synchronized (lock) {
        }
    }

    public static final void onHide() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resumeNow() {
        resumeGame();
    }

    public static final void render(Graphics graphics, int width, int height) {
        // Drawing happens under the same lock as the lifecycle methods, so a frame never shows a
        // half-applied state change.
        synchronized (lock) {
            instance.renderFrame(graphics, width, height);
            if (isAppPaused()) {
                drawPauseMenu(graphics);
            }
            drawCheckReport(graphics, width, height);
        }
    }

    private static final void drawPauseMenu(Graphics graphics) {
        // The bottom band is at least 44 pixels high or a third of the screen. Labels come from
        // the comma-separated list by language index.
        int band = max(44, ScreenConfig.screenHeight / 3);
        graphics.setColor(0);
        graphics.fillRect(0, ScreenConfig.screenHeight - band, ScreenConfig.screenWidth, band);
        graphics.setColor(13421772);
        drawLine(graphics, 1, ScreenConfig.screenHeight - band + 2, ScreenConfig.screenWidth - 2,
                ScreenConfig.screenHeight - band + 2);
        graphics.setFont(getMenuFont());
        graphics.drawString(splitField("Paused,Pausiert,En pausa,Pause,In pausa", instance.languageIndex, ','),
                ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight - band + 6,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(splitField("Resume,Weiter,Seguir,Retour,Riprendi", instance.languageIndex, ','), 2,
                ScreenConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * True while runState is 2, the value pauseGame sets and resumeGame leaves.
     */
    public static final boolean isAppPaused() {
        if (runState == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeGame() {
        clearActions();
        clearKeys();
        if (runState == 2) {
            runState = 1;
            startClock();
            instance.startFrameLoop();
            resumeSound();
            markDirty(true);
            engine.repaintScreen();
        }
    }

    public static final void pauseGame() {
        // While pauseBlocked is set, pause requests are ignored entirely.
        if (pauseBlocked) {
            return;
        }
        // Pausing acts only from state 1, so repeated pause calls do nothing.
        if (runState == 1) {
            runState = 2;
            clearActions();
            clearKeys();
            suspendSound();
            markDirty(true);
            stopClock();
            instance.stopFrameLoop();
            engine.repaintScreen();
        }
    }

    public static final int getClockTime() {
        return clock.ticks;
    }

    public static final int getElapsed() {
        // Elapsed time is capped at the duration. For example, with base 1000, deadline 4000 and
        // clock 5500, elapsed is 3000 and remaining is 0.
        return min(getClockTime() - baseTime, deadline - baseTime);
    }

    public static final int getRemaining() {
        return max(deadline - getClockTime(), 0);
    }

    public static final int getDuration() {
        return deadline - baseTime;
    }

    public static final int getStateIndex() {
        return stateIndex;
    }

    public static final ActionFlags getClock() {
        return clock;
    }

    public static final String getSoftKeyLeftText() {
        int index;
        // -128 marks an empty soft-key slot. The left key falls back to slot 5 and the right key
        // to slot 3.
        if ((index = activeSlots[0]) == -128) {
            index = activeSlots[5];
        }
        if (index == -128) {
            return null;
        }
        return getStringAt(index);
    }

    public static final String getSoftKeyRightText() {
        int index;
        if ((index = activeSlots[1]) == -128) {
            index = activeSlots[3];
        }
        if (index == -128) {
            return null;
        }
        return getStringAt(index);
    }

    public static final boolean triggerSoftKey(int index) {
        int code;
        if ((code = activeSlots[index]) == -128) {
            return false;
        }
        dispatchKey(code);
        return true;
    }

    public static final int getKeyCount() {
        return listRowCount;
    }

    public static final int getStateValue() {
        return stateValues[stateIndex];
    }

    public static final void setStateValue(int value) {
        stateValues[stateIndex] = value;
        markDirty(false);
    }

    public static final String getKeyText(int index) {
        return getStringAt(listElements[index]);
    }

    public static final int getKeyCode(int index) {
        // Indices below listRowCount read listElements; the others give the -128 "none" code.
        if (listRowCount <= index) {
            return -128;
        }
        return listElements[index];
    }

    public static final void markDirty(boolean full) {
        repaintRequested = true;
        // fullRepaintRequested is sticky: once a forced redraw is requested, a later unforced one does not
        // clear it.
        fullRepaintRequested = fullRepaintRequested || full;
    }

    private static final boolean needsRedraw() {
        int flag = (readField(0, stateIndex, 1) & 0xff) != 0 ? 1 : 0;
        if (!repaintRequested && flag == 0 && !isAppPaused()) {
            return false;
        }
        return true;
    }

    public static final boolean isFullRepaint() {
        if (!fullRepaint && !isAppPaused()) {
            return false;
        }
        return true;
    }

    public static final void startClock() {
        clock.start();
    }

    public static final void stopClock() {
        clock.stop();
    }

    public static final void resetClock() {
        clock.reset();
    }

    /**
     * A forward move records the previous state as the target's back destination. The back move
     * (-4) passes keepHistory so returning does not overwrite that record.
     */
    private static final void changeState(int target, boolean keepHistory) {
        int previous = stateIndex;
        if (!keepHistory) {
            backStates[target] = previous;
        }
        inTransition = true;
        exitScreen();
        stateIndex = target;
        enterScreen();
        inTransition = false;
        markDirty(previous != target);
    }

    private static final boolean tryPressSoftKey(int index) {
        if (activeSlots[index] != -128) {
            triggerSoftKey(index);
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Key 8 first tries soft-key slot 5 and key -8 tries slot 4. Otherwise the negated key code is
     * dispatched.
     */
    public static final boolean pressKey(int key) {
        if (key == 8 && tryPressSoftKey(5)) {
            return true;
        }
        if (key == -8 && tryPressSoftKey(4)) {
            return true;
        }
        if (dispatchKey(-key)) {
            return true;
        }
        return false;
    }

    public static final void setQueuedKey(int key) {
        queuedKey = key;
    }

    public static final boolean consumeQueuedKey() {
        if (queuedKey != -1) {
            return dispatchKey(queuedKey);
        }
        return false;
    }

    public static final boolean dispatchKey(int key) {
        queuedKey = -1;
        // While a hold is active, each key press steps the held value. A change is pushed to the
        // current counter and may reset the selection.
        if (holdCount > 0) {
            int previousHold = holdValue;
            holdValue = moveIndex(holdValue, holdCount, true);
            if (holdValue != previousHold) {
                markDirty(false);
                setCounter(holdValue);
            }
        }
        // An open overlay takes its own key before any slot lookup.
        if (overlay != null && overlay.getMoreElement() == key) {
            overlay.advance();
            refreshSelection();
            return true;
        }
        int stateBefore = stateIndex;
        // packed: low byte = condition, next byte = action, upper bits = result
        int packed;
        // Packed slot value: bits 0-7 are the condition, bits 8-15 the action, and the rest the
        // result. The signed shift below keeps negative result codes such as -1..-4 intact.
        if (!checkCondition((packed = getBindingCode(key)) & 0xff)) {
            return false;
        }
        runAction(packed >> 8 & 0xff);
        // A result is applied only when the action left the state unchanged. Otherwise the
        // action's own transition wins and the key reports unhandled.
        if (stateBefore == stateIndex) {
            return processResult(packed >> 16);
        }
        return false;
    }

    private static final void runAction(int action) {
        switch (action) {
            case 1:
                instance.previousLanguage();
                return;
            case 2:
                instance.nextLanguage();
                return;
            case 3:
                instance.previousLanguage();
                return;
            case 4:
                instance.nextLanguage();
                return;
            case 5:
                instance.selectLanguage();
                return;
            case 6:
                instance.cycleVolume();
                return;
            case 7:
                instance.saveProgress();
                return;
            case 8:
                instance.resetGameState();
                return;
            case 9:
                instance.setQuickMode();
                return;
            case 10:
                instance.startTally();
                return;
            case 11:
                instance.setCoopCampaignMode();
                return;
            case 12:
                instance.setCampaignMode();
                return;
            case 13:
                instance.resetCampaignStages();
                return;
            case 14:
                instance.updateTally();
                return;
            case 15:
                instance.toggleSound();
                return;
            case 16:
                instance.enableSound();
                return;
            case 17:
                instance.disableSound();
                return;
            case 18:
                instance.refreshViewport();
                return;
            case 19:
                instance.tickGameTimer();
                return;
            case 20:
                instance.updateEntities();
                return;
            case 21:
                instance.updateFrame();
                return;
            case 22:
                instance.tickLoader();
                return;
            case 23:
                instance.initGameData();
                return;
            case 24:
                instance.resetPlayers();
                return;
            case 25:
                instance.loadGameData();
                return;
            case 26:
                instance.setChallengeMode();
                return;
            case 27:
                instance.clearSelection();
                return;
            case 28:
                instance.handleMenuInput();
                return;
            case 29:
                instance.setVersusMode();
                return;
            case 30:
                instance.queueStartText();
                return;
            case 31:
                instance.startHitEffectChoice();
                return;
            case 32:
                instance.applyHitEffectChoice();
                return;
            case 33:
                instance.advanceCounters();
                return;
            case 34:
                instance.restartLevel();
                return;
            case 35:
                instance.enterGameState();
                return;
            case 36:
                instance.showMenu();
                return;
            case 37:
                instance.enterPlayState();
                return;
            case 38:
                instance.playRoundSound();
                return;
            case 39:
                instance.changeFormation();
                return;
            case 40:
                instance.exitPlayState();
                return;
            case 41:
                instance.leavePlayState();
                return;
            case 42:
                instance.stepBackState();
                return;
            case 43:
                instance.resetState();
                return;
            case 44:
                instance.updateTimers();
                return;
            case 45:
                instance.skipTally();
                return;
            case 46:
                instance.resetTimers();
                return;
            case 47:
                instance.finishRound(getElapsedTime());
                return;
            case 48:
                instance.tickRoundClock();
                return;
        }
    }

    private static final void scheduleTask(int index) {
        // 255 means no task. Any other index must be below 4, the size of workerThreads.
        if (index == 255) {
            return;
        }
        startThread(index);
    }

    private static final void repeatKey() {
        // Replays the key code of the row currently selected in this state.
        int row = stateValues[stateIndex];
        dispatchKey(listElements[row]);
    }

    /**
     * Result codes: 0 means unhandled, -3 consumed with no effect, -2 replays the selected row's
     * key, -1 exits, and -4 goes back to the recorded previous state. 65 and up is chain number
     * result-65, and 1..64 is a target state (backStates and stateValues hold 65 entries).
     */
    private static final boolean processResult(int result) {
        if (result == 0) {
            return false;
        }
        if (result == -3) {
            return true;
        }
        if (result == -2) {
            repeatKey();
        } else if (result == -1) {
            exitApp();
        } else if (result == -4) {
            changeState(backStates[stateIndex], true);
        } else if (result >= 65) {
            runChain(result);
        } else {
            changeState(result, false);
        }
        return true;
    }

    private static final void exitApp() {
        // State 0 is set first so that destroyApp always reaches stopSound on this path.
        stateIndex = 0;
        clearActive();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Walks the entries of chain start-65 from its first index and runs the first one whose
     * condition passes. The scan has no end bound, so every chain must contain a passing entry,
     * such as one with condition 0.
     */
    private static final void runChain(int start) {
        int cursor = readField(2, start - 65, 0);
        while (true) {
            int code;
            if (checkCondition((code = readField(3, cursor, 0)) & 0xff)) {
                runAction(code >> 8 & 0xff);
                processResult(code >> 16);
                return;
            }
            cursor++;
        }
    }

    private static final boolean checkCondition(int code) {
        boolean result = true;
        // codes above 127 test the negated condition
        switch (code > 127 ? code - 127 : code) {
            case 1:
                result = instance.hasPendingUnlock();
                break;
            case 2:
                result = instance.isGetMore();
                break;
            case 3:
                result = instance.isNewHighScore();
                break;
            case 4:
                result = instance.isAnyChallengeUnlocked();
                break;
            case 5:
                result = instance.isCurrentVersusUnlocked();
                break;
            case 6:
                result = instance.isCampaignInProgress();
                break;
            case 7:
                result = instance.isEarlyStage();
                break;
            case 8:
                result = instance.isLanguageMissing();
                break;
            case 9:
                result = instance.isSoundEnabled();
                break;
            case 10:
                result = instance.isVolumeOn();
                break;
            case 11:
                result = instance.isSoundOnNoVolume();
                break;
            case 12:
                result = instance.isSoundOnMuted();
                break;
            case 13:
                result = instance.isSoundOn();
                break;
            case 14:
                result = instance.isDemoMode();
                break;
            case 15:
                result = instance.hasDemoUrl();
                break;
            case 16:
                result = instance.isDemoAllowed();
                break;
            case 17:
                result = instance.isCurrentChallengeUnlocked();
                break;
            case 18:
                result = instance.isGoreHigh();
                break;
            case 19:
                result = instance.isFinished();
                break;
            case 20:
                result = instance.canChangeFormation();
                break;
            case 21:
                result = instance.isTwoPlayerActive();
                break;
        }
        if (code > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }
  private static int[] slotFlags;
  private static final byte[] entryFlags;
  public static int volumeLevel;
  private static boolean cacheReady;
  private static byte[] imageUsed;
  private static boolean hasPrevFrame;
  public static int hitEffectChoice;
  // Bit i of screenElementMasks[screen] marks element i as available on that screen.
  private static long[] screenElementMasks;
  private static int[] stateValues;
  private static final ActionFlags clock;
  private static int stateIndex;
  private static int[] activeSlots;
  private static int[] listElements;
  private static int listRowCount;
  private static int baseTime;
  private static int deadline;
  private static int nowTime;
  private static boolean repaintRequested;
  private static boolean fullRepaintRequested;
  private static boolean fullRepaint;
  private static TextPager overlay;
  private static int holdCount;
  private static int holdValue;
  private static boolean visitActionDone;
  private static boolean visitTaskStarted;
  private static boolean firstFrameDrawn;
  private static boolean isDemoMode;
  private static int overlaySelection;
  public static int tileColumns;
  public static int tileMarginX;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  private static String pendingText;
  private static String currentText;
  private static boolean isGameOver;
  public static int defaultHitEffectLevel;
  private static boolean[] formationKeyHeld;
  private static int[] formationTime;
  private static byte[] chosenFormation;
  private static byte[] currentFormation;
  private static byte[] savedFormation;
  private static int[] cursorPosX;
  private static int[] cursorPosY;
  private static int[] cursorAngle;
  private static int[] turnStep;
  private static int[] deployTime;
  private static int[] deployRadius;
  private static int[] commandRadius;
  private static int[] forcedFormationTime;
  private static int[] shieldTime;
  private static boolean[] shieldActive;
  private static boolean[] deployPending;
  private static boolean[] slotFlagC;
  private static int[] killStreak;
  private static int[] streakTime;
  private static int[] scores;
  private static int[] armySize;
  private static int[][] stats;
  private static int challengeUnlocks;
  private static int versusUnlocks;
  public static int soloCampaignStage;
  public static int coopCampaignStage;
  private static int challengesDone;
  public static int hitEffectLevel;
  public static int campaignStage;
  public static int enabledFieldMask;
  /**
   * Current position X,Y of the entities.
   */
  public static int[] entityX;
  public static int[] entityPosY;
  /**
   * Active flags of the entities.
   */
  public static boolean[] entityActive;
  public static byte[] entityType;
  /**
   * Amount of cells in the entities.
   */
  public static byte[] entityCellCount;
  public static byte[] entityKind;
  public static byte[] entityTarget;
  public static byte[] cellOwner;
  public static byte[] cellFacing;
  public static byte[] mapBuffer;
  public static short[] cellHealth;
  public static int[] cellTurnTime;
  public static byte[] cellUnitType;
  public static int[] cellBits;
  public static byte[] cellCommand;
  public static byte[][][] gridSlots;
  public static byte[] cellSortOrder;
  public static byte[] buildingType;
  public static int[] buildingSprite;
  public static int[] debrisVelY;
  /**
   * drawTrail reads object positions at cellX[i + maxUnits] for i 0..7. So entryCount
   * must be at least maxUnits + 8, with the 8 objects stored after the unit slots.
   */
  public static int[] cellX;
  public static boolean inMenu;
  public static boolean canAct;
  public static boolean hintShown;
  public static boolean isSuspended;
  public static boolean fieldActive;
  public static int heroCell;
  public static int heroRespawnTime;
  public static String statusText;
  public static int sweepX;
  public static int sweepY;
  public static int bannerTimer;
  public static int bannerStartX;
  public static int armor;

  public static final void renderScreen(Graphics graphics)
  {
    // nowTime is sampled once per frame here, and processInput compares it against deadline.
    nowTime = getClockTime();
    if (!needsRedraw())
      return;
    repaintRequested = false;
    // The sound request is latched into fullRepaint for this frame only and then consumed, so a
    // request made during drawing waits for the next frame.
    fullRepaint = fullRepaintRequested;
    fullRepaintRequested = false;
    instance.attachGraphics(graphics);
    // Screens 2 to 64 each have an opener. 0, 1 and any other value open nothing but are still
    // drawn and cleared.
    switch (stateIndex)
    {
    case 2:
      instance.paintLanguageMenu();
      break;
    case 3:
      instance.openMenuScreen();
      break;
    case 4:
      instance.openPauseMenu();
      break;
    case 5:
      instance.openResetQuestion();
      break;
    case 6:
      instance.openTipScreen();
      break;
    case 7:
      instance.openOptionsMenu();
      break;
    case 8:
      instance.openMoreGamesScreen();
      break;
    case 9:
      instance.openPlayMenu();
      break;
    case 10:
      instance.openChallengeLockedScreen();
      break;
    case 11:
      instance.openChallengePicker();
      break;
    case 12:
      instance.openUnlockedScreen();
      break;
    case 13:
      instance.openPlayScreen();
      break;
    case 14:
      instance.openHintScreen2();
      break;
    case 15:
      instance.openHelpScreen();
      break;
    case 16:
      instance.openLevelWonTally();
      break;
    case 17:
      instance.openLevelWonSummary();
      break;
    case 18:
      instance.openListScreen();
      break;
    case 19:
      instance.openCampaignMenu();
      break;
    case 20:
      instance.openLoadScreen();
      break;
    case 21:
      instance.openNameScreen();
      break;
    case 22:
      instance.openTipScreen2();
      break;
    case 23:
      instance.openVersusTally();
      break;
    case 24:
      instance.openVersusSummary();
      break;
    case 25:
      instance.openSaveScreen();
      break;
    case 26:
      instance.openResetDoneScreen();
      break;
    case 27:
      instance.openBestScreen();
      break;
    case 28:
      instance.openPauseScreen();
      break;
    case 29:
      instance.openExitScreen();
      break;
    case 30:
      instance.openRankScreen();
      break;
    case 31:
      instance.openHintScreen();
      break;
    case 32:
      instance.openSettingsScreen();
      break;
    case 33:
      instance.openOptionScreen();
      break;
    case 34:
      instance.openNoticeScreen();
      break;
    case 35:
      instance.openWaitScreen();
      break;
    case 36:
      instance.openRoundLostTally();
      break;
    case 37:
      instance.openRoundLostSummary();
      break;
    case 38:
      instance.openOptionsHelpPicker();
      break;
    case 39:
      instance.openOptionsControlsPicker();
      break;
    case 40:
      instance.openOptionsHelpPage();
      break;
    case 41:
      instance.openOptionsControlsPage();
      break;
    case 42:
      instance.openAboutScreen();
      break;
    case 43:
      instance.openMainHelpPicker();
      break;
    case 44:
      instance.openPauseControlsPicker();
      break;
    case 45:
      instance.openMainHelpPage();
      break;
    case 46:
      instance.openPauseControlsPage();
      break;
    case 47:
      instance.openPromptScreen();
      break;
    case 48:
      instance.openIdleScreen();
      break;
    case 49:
      instance.openLevelScreen();
      break;
    case 50:
      instance.openControlScreen();
      break;
    case 51:
      instance.openVersusPicker();
      break;
    case 52:
      instance.openVersusLockedScreen();
      break;
    case 53:
      instance.openCreditsScreen();
      break;
    case 54:
      instance.openChallengeTally();
      break;
    case 55:
      instance.openChallengeSummary();
      break;
    case 56:
      instance.openHitEffectsPicker();
      break;
    case 57:
      instance.openResultScreen();
      break;
    case 58:
      instance.openDetailScreen();
      break;
    case 59:
      instance.openEndScreen();
      break;
    case 60:
      instance.tickSplash();
      break;
    case 61:
      instance.openLoaderScreen();
      break;
    case 62:
      instance.openStartScreen();
      break;
    case 63:
      instance.openBriefingScreen();
      break;
    case 64:
      instance.openQuitRoundQuestion();
      break;
    default:
      break;
    }
    instance.clearGraphics();
    fullRepaint = false;
    // Set only after a full frame has rendered, so the once-per-visit actions in processInput
    // never run before the screen's first frame.
    firstFrameDrawn = true;
  }

  public static final void tickState()
  {
    clock.flush();
  }

  public static final void processInput()
  {
    // Key 41 is fed in on every tick once the deadline passes. Only updateDeadline moves the
    // deadline back.
    if (nowTime >= deadline)
      dispatchKey(41);
    int actions;
    // Field 0 of the screen record packs four action bytes: bits 0-7 run every tick, 8-15 on exit,
    // 16-23 on entry and 24-31 once per visit.
    runAction((actions = Main.readField(0, stateIndex, 0)) & 0xFF);
    if (firstFrameDrawn)
    {
      // visitActionDone guards the top-byte action so it runs exactly once per visit, either here
      // or in exitScreen.
      if (!visitActionDone)
      {
        visitActionDone = true;
        runAction(actions >>> 24);
      }
      if (!visitTaskStarted)
      {
        visitTaskStarted = true;
        // Bits 8-15 of field 1 are scheduled once per visit, guarded by visitTaskStarted.
        scheduleTask(Main.readField(0, stateIndex, 1) >> 8 & 0xFF);
      }
    }
    if (overlay != null)
    {
      overlay.update();
      refreshSelection();
    }
  }

  /**
   * The overlay's more element is treated as the selected element, with -128 meaning none. Work is done
   * only when it differs from overlaySelection.
   */
  public static void refreshSelection()
  {
    if (overlay != null)
    {
      int selection = overlay.getMoreElement();
      if (overlaySelection != selection)
      {
        // Kinds 0 and 5 hold the selection-driven elements. removeActive ignores -128, so empty
        // slots are harmless here.
        removeActive(activeSlots[0]);
        removeActive(activeSlots[5]);
        if (selection != -128)
        {
          overlaySelection = selection;
          addActive(selection);
        }
        else
        {
          overlaySelection = -128;
          resetSelection();
        }
        markDirty(true);
      }
    }
  }

  public static final void resetSelection()
  {
    // While a screen change is under way (inTransition) the active set is left untouched.
    // Otherwise it is rebuilt only when some element's condition disagrees with its current state.
    if (!inTransition)
    {
      if (!hasPendingChanges())
        return;
      clearActive();
      refreshFlags();
      markDirty(true);
    }
  }

  private static final void enterScreen()
  {
    visitActionDone = false;
    firstFrameDrawn = false;
    visitTaskStarted = false;
    runAction(Main.readField(0, stateIndex, 0) >> 16 & 0xFF);
    int screenMode;
    // The low byte of field 2 selects an extra mode: 1 creates a text pager, and 2 clamps the
    // stored counter below the limit.
    if ((screenMode = Main.readField(0, stateIndex, 2) & 0xFF) == 1)
    {
      overlay = createPager();
    }
    else if (screenMode == 2)
    {
      holdCount = getLimit();
      holdValue = getCounter();
      if (holdValue >= holdCount)
      {
        // For example, limit 5 with counter 7 stores 4. With limit 0 the counter becomes -1.
        holdValue = holdCount - 1;
        setCounter(holdValue);
      }
    }
    refreshFlags();
    updateDeadline();
  }

  private static final void exitScreen()
  {
    int actions = Main.readField(0, stateIndex, 0);
    if (!visitActionDone)
    {
      runAction(actions >>> 24);
      visitActionDone = true;
    }
    // The top-byte action is forced first if the screen never reached it, so it still runs once
    // per visit.
    runAction(actions >> 8 & 0xFF);
    if (overlay != null)
      overlay.clearText();
    overlay = null;
    holdCount = 0;
    holdValue = 0;
    clearActive();
    resetKeyTimes();
  }

  /**
   * Entries in table 4 key on the screen in the low 16 bits and the element in the high 16 bits.
   * Lookup is linear, and the first match wins.
   */
  private static final int findBinding(int key)
  {
    int bindingKey = stateIndex | key << 16;
    int count = countEntries(4);
    for (int j = 0; j < count; j++)
      if (Main.readField(4, j, 0) == bindingKey)
        return j;
    return -1;
  }

  private static final int getBindingCode(int key)
  {
    int slot;
    // Missing entries read as 0 and are then tested by checkCondition like any other value.
    if ((slot = findBinding(key)) == -1)
      return 0;
    return Main.readField(4, slot, 1);
  }

  /**
   * Screen 0 and every screen set to 0L have no elements. For example, 6L gives elements 1 and 2,
   * and 136L gives elements 3 and 7.
   */
  public static final void initScreens(GameScreen gameEngine)
  {
    clearActive();
    screenElementMasks[1] = 0L;
    screenElementMasks[2] = 1649267441664L;
    screenElementMasks[3] = 387084091521L;
    screenElementMasks[4] = 140662014088L;
    screenElementMasks[5] = 6L;
    screenElementMasks[6] = 0L;
    screenElementMasks[7] = 4128904L;
    screenElementMasks[8] = 8L;
    screenElementMasks[9] = 130023560L;
    screenElementMasks[10] = 16L;
    screenElementMasks[11] = 136L;
    screenElementMasks[12] = 16L;
    screenElementMasks[13] = 8288L;
    screenElementMasks[14] = 0L;
    screenElementMasks[15] = 0L;
    screenElementMasks[16] = 2048L;
    screenElementMasks[17] = 16896L;
    screenElementMasks[18] = 16L;
    screenElementMasks[19] = 402653320L;
    screenElementMasks[20] = 6L;
    screenElementMasks[21] = 1536L;
    screenElementMasks[22] = 0L;
    screenElementMasks[23] = 2048L;
    screenElementMasks[24] = 16L;
    screenElementMasks[25] = 17314087040L;
    screenElementMasks[26] = 16L;
    screenElementMasks[27] = 16L;
    screenElementMasks[28] = 8L;
    screenElementMasks[29] = 6L;
    screenElementMasks[30] = 0L;
    screenElementMasks[31] = 0L;
    screenElementMasks[32] = 0L;
    screenElementMasks[33] = 6L;
    screenElementMasks[34] = 0L;
    screenElementMasks[35] = 0L;
    screenElementMasks[36] = 2048L;
    screenElementMasks[37] = 768L;
    screenElementMasks[38] = 136L;
    screenElementMasks[39] = 136L;
    screenElementMasks[40] = 8L;
    screenElementMasks[41] = 8L;
    screenElementMasks[42] = 8L;
    screenElementMasks[43] = 136L;
    screenElementMasks[44] = 136L;
    screenElementMasks[45] = 8L;
    screenElementMasks[46] = 8L;
    screenElementMasks[47] = 16L;
    screenElementMasks[48] = 16L;
    screenElementMasks[49] = 24L;
    screenElementMasks[50] = 8L;
    screenElementMasks[51] = 136L;
    screenElementMasks[52] = 16L;
    screenElementMasks[53] = 0L;
    screenElementMasks[54] = 2048L;
    screenElementMasks[55] = 768L;
    screenElementMasks[56] = 136L;
    screenElementMasks[57] = 16384L;
    screenElementMasks[58] = 16384L;
    screenElementMasks[59] = 0L;
    screenElementMasks[60] = 0L;
    screenElementMasks[61] = 0L;
    screenElementMasks[62] = 0L;
    screenElementMasks[63] = 4608L;
    screenElementMasks[64] = 6L;
    // Masks must be filled before changeState, because entering a screen reads them through
    // refreshFlags.
    changeState(1, false);
  }

  private static final void refreshFlags()
  {
    int element = 0;
    // The loop ends when the remaining bits are zero. Because >>= is arithmetic, bit 63 must stay
    // clear or the mask never reaches zero.
    for (long mask = screenElementMasks[stateIndex]; mask != 0L; mask >>= 1)
    {
      if ((mask % 2L != 0L) && (Main.checkCondition(getBindingCode(element) & 0xFF)))
        addActive(element);
      element++;
    }
    int selected;
    // A positive count is capped at one below the number of pending elements. With 3 pending it
    // becomes at most 2, and with none it becomes -1.
    if (((selected = stateValues[stateIndex]) > 0) && (selected > listRowCount - 1))
      stateValues[stateIndex] = (listRowCount - 1);
    // Resetting overlaySelection forces refreshSelection to reapply the overlay's selection on top of the
    // rebuilt set.
    overlaySelection = -128;
    refreshSelection();
  }

  /**
   * Field 0 of table 1 is the element's kind. Kind 2 is appended to a list of up to 16 entries.
   * Any other kind, which must be 0 to 5, owns one slot, where a newer element replaces the old
   * one.
   */
  public static final void addActive(int element)
  {
    int kind;
    if ((kind = Main.readField(1, element, 0)) == 2)
    {
      listElements[(listRowCount++)] = element;
      return;
    }
    activeSlots[kind] = element;
  }

  public static final void removeActive(int element)
  {
    // -128 marks an empty slot, so it is accepted and ignored.
    if (element == -128)
      return;
    int kind;
    if ((kind = Main.readField(1, element, 0)) == 2)
    {
      for (int j = 0; j < listRowCount; j++)
        if (listElements[j] == element)
        {
          // Shifts the tail left over the removed entry. Only the first match goes, and the last
          // array cell keeps a stale copy beyond listRowCount.
          System.arraycopy(listElements, j + 1, listElements, j, listElements.length - (j + 1));
          listRowCount -= 1;
          return;
        }
    }
    else
    {
      activeSlots[kind] = -128;
    }
  }

  private static final boolean hasPendingChanges()
  {
    int element = 0;
    for (long mask = screenElementMasks[stateIndex]; mask != 0L; mask >>= 1)
    {
      if (mask % 2L != 0L)
      {
        if (Main.checkCondition(getBindingCode(element) & 0xFF)) {
          if (!isActive(element))
            return true;
        }
        else if (isActive(element))
          return true;
      }
      element++;
    }
    return false;
  }

  private static final boolean isActive(int element)
  {
    int kind;
    if ((kind = Main.readField(1, element, 0)) == 2)
    {
      int found = 0;
      for (int k = 0; k < listRowCount; k++)
        if (listElements[k] == element)
        {
          found = 1;
          break;
        }
      if (found != 0)
        return true;
      return false;
    }
    if (activeSlots[kind] == element)
      return true;
    return false;
  }

  private static final void updateDeadline()
  {
    // The clock is flushed before baseTime is read so the timeout counts from entry.
    clock.flush();
    baseTime = getClockTime();
    if (Main.checkCondition(getBindingCode(41) & 0xFF))
    {
      int timeout;
      // The high 16 bits of field 1 give the timeout length. Zero means no timeout, so deadline
      // becomes Integer.MAX_VALUE. If element 41's condition fails, deadline keeps its previous
      // value.
      if ((timeout = Main.readField(0, stateIndex, 1) >>> 16) > 0)
      {
        deadline = (baseTime + timeout);
        return;
      }
      deadline = Integer.MAX_VALUE;
    }
  }

  private static final void clearActive()
  {
    listRowCount = 0;
    // -128 marks an empty slot
    for (int i = 0; i < activeSlots.length; i++)
      activeSlots[i] = -128;
  }

  public static final boolean applyKeyAction(int key)
  {
    // Only screens 3, 4, 7, 9, 19 and 25 adjust the value. The method returns true only when the
    // stored value actually changed.
    if (getKeyCount() == 0)
      return false;
    int previous;
    int next = previous = getStateValue();
    switch (stateIndex)
    {
    case 3:
    case 4:
    case 7:
    case 9:
    case 19:
    case 25:
      next = moveIndex(getStateValue(), getKeyCount(), true);
      break;
    default:
      break;
    }
    if (next != previous)
    {
      setStateValue(next);
      return true;
    }
    return false;
  }

  public static final void updateViewport()
  {
    int columns;
    // tileColumns is the number of whole tiles, and the leftover is split on both sides. For example,
    // width 240 with tile 32 gives 7 tiles and an offset of 8.
    tileColumns = (columns = LayoutConstants.areaWidth / LayoutConstants.tileWidth);
    tileMarginX = (LayoutConstants.areaWidth - columns * LayoutConstants.tileWidth) / 2;
    if (ScreenConfig.fullScreenView)
    {
      viewX = LayoutConstants.fullViewX;
      viewY = LayoutConstants.fullViewY;
      viewWidth = LayoutConstants.fullViewWidth;
      viewHeight = LayoutConstants.fullViewHeight;
      viewRect = LayoutConstants.fullViewBounds;
    }
    else if (ScreenConfig.fitViewToField)
    {
      viewX = LayoutConstants.viewX;
      viewY = LayoutConstants.viewY;
      viewWidth = LayoutConstants.viewWidth;
      viewHeight = min(LayoutConstants.viewHeight, unitsToPixels(14080));
      // x, y, width and height packed into one long
      viewRect = ((long) viewX << 48 | (long) viewY << 32 | viewWidth << 16 | viewHeight);
    }
    else
    {
      viewX = LayoutConstants.viewX;
      viewY = LayoutConstants.viewY;
      viewWidth = LayoutConstants.viewWidth;
      viewHeight = LayoutConstants.viewHeight;
      viewRect = LayoutConstants.viewBounds;
    }
    createBackBuffer(unitsToPixels(14080), unitsToPixels(14080));
  }

  public static final void createBackBuffer(int width, int height)
  {
    // Dropping the old image first lets it be collected before the new allocation needs the
    // memory.
    screenGraphics = null;
    backgroundImage = null;
    backgroundImage = Image.createImage(width, height);
    screenGraphics = backgroundImage.getGraphics();
  }

  public final void refreshViewport()
  {
    updateViewport();
  }

  public static final int radiusFactor(int value)
  {
    // Scale factor 85/64, about 1.33. For example, multiplyScaled(64, 85) gives 85, and
    // divideScaled(85, 85) gives 64.
    return divideScaled(toFixed(value), 85);
  }

  public static final int unitsToPixels(int value)
  {
    return toPixelOffset(multiplyScaled(value, 85));
  }

  public static final int multiplyScaled(int value, int scale)
  {
    // value * 85 overflows int once value exceeds about 25 million.
    return value * scale >> 6;
  }

  public static final int divideScaled(int value, int scale)
  {
    return (value << 6) / scale;
  }

  public static final void setPendingText(String text, boolean gameOver)
  {
    pendingText = text;
    isGameOver = gameOver;
  }

  public static final boolean consumePendingText()
  {
    // The queued text is handed over once. Key 50 is queued for game over and key 49 otherwise.
    if (pendingText != null)
    {
      currentText = pendingText;
      pendingText = null;
      if (isGameOver)
        setQueuedKey(50);
      else
        setQueuedKey(49);
      return true;
    }
    return false;
  }

  public final String getCurrentText()
  {
    return currentText;
  }

  public final String getCurrentTextValue()
  {
    return currentText;
  }

  public static final boolean isFormationKeyHeld(int index)
  {
    return formationKeyHeld[index];
  }

  public static final int getFormationTime(int index)
  {
    return formationTime[index];
  }

  public static final byte getChosenFormation(int index)
  {
    return chosenFormation[index];
  }

  public static final byte getCurrentFormation(int index)
  {
    return currentFormation[index];
  }

  public static final byte getSavedFormation(int index)
  {
    return savedFormation[index];
  }

  public static final int getCursorX(int index)
  {
    return cursorPosX[index];
  }

  public static final int getCursorY(int index)
  {
    return cursorPosY[index];
  }

  public static final int getCursorAngle(int index)
  {
    return cursorAngle[index];
  }

  public static final int getTurnStep(int index)
  {
    return turnStep[index];
  }

  public static final int getDeployTime(int index)
  {
    return deployTime[index];
  }

  public static final int getDeployRadius(int index)
  {
    return deployRadius[index];
  }

  public static final int getCommandRadius(int index)
  {
    return commandRadius[index];
  }

  public static final int getForcedFormationTime(int index)
  {
    return forcedFormationTime[index];
  }

  public static final int getShieldTime(int index)
  {
    return shieldTime[index];
  }

  public static final boolean isShieldActive(int index)
  {
    return shieldActive[index];
  }

  public static final boolean isDeployPending(int index)
  {
    return deployPending[index];
  }

  public static final int getKillStreak(int index)
  {
    return killStreak[index];
  }

  public static final int getStreakTime(int index)
  {
    return streakTime[index];
  }

  public static final int getScore(int index)
  {
    return scores[index];
  }

  public static final int getArmySize(int index)
  {
    return armySize[index];
  }

  public static final int getStat(int row, int column)
  {
    return stats[row][column];
  }

  public static final void setFormationKeyHeld(int index, boolean value)
  {
    formationKeyHeld[index] = value;
  }

  public static final void setFormationTime(int index, int value)
  {
    formationTime[index] = value;
  }

  public static final void setChosenFormation(int index, int value)
  {
    chosenFormation[index] = ((byte)value);
  }

  public static final void setCurrentFormation(int index, int value)
  {
    currentFormation[index] = ((byte)value);
  }

  public static final void setSavedFormation(int index, int value)
  {
    savedFormation[index] = ((byte)value);
  }

  public static final void setCursorX(int index, int value)
  {
    cursorPosX[index] = value;
  }

  public static final void setCursorY(int index, int value)
  {
    cursorPosY[index] = value;
  }

  public static final void setCursorAngle(int index, int value)
  {
    cursorAngle[index] = value;
  }

  public static final void setTurnStep(int index, int value)
  {
    turnStep[index] = value;
  }

  public static final void setDeployTime(int index, int value)
  {
    deployTime[index] = value;
  }

  public static final void setDeployRadius(int index, int value)
  {
    deployRadius[index] = value;
  }

  public static final void setCommandRadius(int index, int value)
  {
    commandRadius[index] = value;
  }

  public static final void setForcedFormationTime(int index, int value)
  {
    forcedFormationTime[index] = value;
  }

  public static final void setShieldTime(int index, int value)
  {
    shieldTime[index] = value;
  }

  public static final void setShieldActive(int index, boolean value)
  {
    shieldActive[index] = value;
  }

  public static final void setDeployPending(int index, boolean value)
  {
    deployPending[index] = value;
  }

  public static final void setSlotFlagC(int index, boolean value)
  {
    slotFlagC[index] = value;
  }

  public static final void setKillStreak(int index, int value)
  {
    killStreak[index] = value;
  }

  public static final void setStreakTime(int index, int value)
  {
    streakTime[index] = value;
  }

  public static final void setScore(int index, int value)
  {
    scores[index] = value;
  }

  public static final void setArmySize(int index, int value)
  {
    armySize[index] = value;
  }

  public static final void setStat(int row, int column, int value)
  {
    stats[row][column] = value;
  }

  public static final void addStat(int row, int column, int delta)
  {
    // Additions are ignored in versus mode (gameMode 3) once the elapsed time's magnitude passes 180000.
    if ((abs(getElapsedTime()) > 180000) && (gameMode == 3))
      return;
    stats[row][column] += delta;
  }

  public final boolean isCurrentChallengeUnlocked()
  {
    return isChallengeUnlocked(challengeIndex);
  }

  public final boolean isCurrentVersusUnlocked()
  {
    return isVersusUnlocked(versusLevel);
  }

  public final boolean isAnyChallengeUnlocked()
  {
    if (challengeUnlocks != 0)
      return true;
    return false;
  }

  public final void resetCampaignStages()
  {
    soloCampaignStage = 0;
    coopCampaignStage = 0;
  }

  public final void startHitEffectChoice()
  {
    hitEffectChoice = hitEffectLevel;
  }

  public final void applyHitEffectChoice()
  {
    hitEffectLevel = hitEffectChoice;
  }

  public static final boolean isChallengeUnlocked(int bit)
  {
    if ((1 << bit & challengeUnlocks) != 0)
      return true;
    return false;
  }

  public static final boolean isVersusUnlocked(int bit)
  {
    if ((1 << bit & versusUnlocks) != 0)
      return true;
    return false;
  }

  public static final boolean isChallengeDone(int bit)
  {
    if ((1 << bit & challengesDone) != 0)
      return true;
    return false;
  }

  public static final int campaignStage(boolean coop)
  {
    if (coop)
      return coopCampaignStage;
    return soloCampaignStage;
  }

  public final void resetGameState()
  {
    resetSession();
  }

  // Both counters cycle through 0..5.
  public static final void advanceCampaignStage(boolean coop)
  {
    if (coop)
    {
      coopCampaignStage += 1;
      if (coopCampaignStage == 6)
        coopCampaignStage = 0;
    }
    else
    {
      soloCampaignStage += 1;
      if (soloCampaignStage == 6)
        soloCampaignStage = 0;
    }
  }

  /**
   * One-shot claim: returns true only for the call that sets the bit. A bit that is already set
   * stays set and the call returns false.
   */
  public static final boolean markChallengeDone(int bit)
  {
    int i;
    if (((i = 1 << bit) & challengesDone) != 0)
      return false;
    challengesDone |= i;
    return true;
  }

  public static final boolean unlockVersus(int bit)
  {
    int i;
    if (((i = 1 << bit) & versusUnlocks) != 0)
      return false;
    versusUnlocks |= i;
    return true;
  }

  public static final boolean unlockChallenge(int bit)
  {
    int i;
    if (((i = 1 << bit) & challengeUnlocks) != 0)
      return false;
    challengeUnlocks |= i;
    return true;
  }

  public static final void unlockEverything()
  {
    // 63 sets bits 0 to 5, so every later claim on those bits fails until the session is reset.
    versusUnlocks = 63;
    challengeUnlocks = 63;
    challengesDone = 63;
  }

  private static final void resetSession()
  {
    challengeUnlocks = 0;
    // 15 pre-claims bits 0 to 3 of versusUnlocks, leaving only bits 4 and 5 claimable.
    versusUnlocks = 15;
    soloCampaignStage = 0;
    coopCampaignStage = 0;
    for (int i = 0; i < 6; i++)
    {
      highScores[i] = 0;
      bestRatings[i] = 0;
    }
    challengesDone = 0;
    hitEffectLevel = defaultHitEffectLevel;
  }

  static
  {
    slotFlags = new int[72];
    entryFlags = new byte[7];
    volumeLevel = 3;
    cacheReady = false;
    // 65 entries cover screen numbers 0 to 64.
    screenElementMasks = new long[65];
    stateValues = new int[65];
    clock = new ActionFlags(null);
    stateIndex = 0;
    // Six slots match kinds 0 to 5, and listElements caps kind-2 elements at 16.
    activeSlots = new int[6];
    listElements = new int[16];
    deadline = Integer.MAX_VALUE;
    inTransition = false;
    // -128 means no current selection, and deadline starts at Integer.MAX_VALUE, meaning no
    // timeout.
    overlaySelection = -128;
    formationKeyHeld = new boolean[2];
    formationTime = new int[2];
    chosenFormation = new byte[2];
    currentFormation = new byte[2];
    savedFormation = new byte[2];
    cursorPosX = new int[2];
    cursorPosY = new int[2];
    cursorAngle = new int[2];
    turnStep = new int[2];
    deployTime = new int[2];
    deployRadius = new int[2];
    commandRadius = new int[2];
    forcedFormationTime = new int[2];
    shieldTime = new int[2];
    shieldActive = new boolean[2];
    deployPending = new boolean[2];
    slotFlagC = new boolean[2];
    killStreak = new int[2];
    streakTime = new int[2];
    scores = new int[2];
    armySize = new int[2];
    stats = new int[2][16];
    highScores = new int[6];
    bestRatings = new int[6];
    entityX = new int[20];
    entityPosY = new int[20];
    entityActive = new boolean[20];
    entityType = new byte[20];
    entityCellCount = new byte[20];
    entityKind = new byte[20];
    entityTarget = new byte[20];
    cellOwner = new byte[maxUnits];
    cellFacing = new byte[maxUnits];
    mapBuffer = new byte[maxUnits];
    cellHealth = new short[maxUnits];
    cellTurnTime = new int[maxUnits];
    cellUnitType = new byte[maxUnits];
    cellBits = new int[maxUnits];
    cellCommand = new byte[maxUnits];
    gridSlots = new byte[10][10][8];
    cellSortOrder = new byte[maxUnits];
    buildingType = new byte[8];
    buildingSprite = new int[8];
    debrisVelY = new int[entryCount];
    cellX = new int[entryCount];
  }
    public static int primaryValue;
    public static int secondaryValue;
    private static int[] intTable72 = new int[72];
    public static final Object[] objectSlots = new Object[7];
    private static final int[] intTable231 = new int[231];
    public static int auxCounter;
    public static int auxIndex;
    private static long storedTime;
    public int midletState;
    public static int challengeLevel;
    public static int versusLevel;
    public static int scrollLimit;
    public static int listSize;
    public static int listIndex;
    private static int[] intTable65 = new int[65];
    private static boolean statusFlag;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewScale;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    private static byte[] pendingBytes = new byte[2];
    private static byte[] receivedBytes = new byte[2];
    private static int savedSetting1;
    private static int savedSetting2;
    public static int savedSetting3;
    public static int savedSetting4;
    public static int[] highScores = new int[6];
    public static int[] bestRatings = new int[6];
    private static int savedSetting5;
    public static int savedSetting6;
    // Points per unit of each of the 16 round statistics
    public static final int[] statPoints = {500, 1000, 1000, 2000, 200, 2000, 100, 200, -500, 500, 1000, 100, 1500, 3000, 200,
            0};
    public static int finishTime;
    public static int campaignWinTime;
    public static int pendingUnlock;
    public static boolean newHighScore;
    public static int gameMode;
    public static boolean twoPlayer;
    public static int statMask;
    public static int ratingStep;
    public static int winner;
    public static int tallyTimer;
    public static int tallyIndex;
    public static int roundPhase;
    public static final int[] campaignLevelTypes = {0, 1, 2, 1, 2, 0};
    public static final int[] challengeLevelTypes = {2, 0, 1, 0, 2, 1};
    public static final int[] versusLevelTypes = {1, 2, 0, 1, 2, 0};
    public static final int objectCount = maxUnits;
    /**
     * Markers take the 8 entity slots right after the objects.
     */
    public static final int entityCount = Main.objectCount + 8 + 16;
    public static int storyProgress;
    public static int playerCount;
    public static boolean twoPlayerRound;
    public static int roundTimer;
    public static int roundTicks;
    public static int[] itemX = new int[20];
    public static int[] itemY = new int[20];
    public static boolean[] itemActive = new boolean[20];
    public static byte[] itemKind = new byte[20];
    public static int[] itemSpeedX = new int[20];
    public static int[] itemSpeedY = new int[20];
    public static byte[] itemFrame = new byte[20];
    public static byte[] itemScale = new byte[20];
    public static byte[] itemTimer = new byte[20];
    public static byte[] itemOwner = new byte[20];
    public static byte[] itemPhase = new byte[20];
    public static int[] objectStatus = new int[Main.objectCount];
    public static short[] objectParam = new short[Main.objectCount];
    public static int[] objectFlags = new int[Main.objectCount];
    public static byte[] objectType = new byte[Main.objectCount];
    // Per grid cell, up to 8 entity indices (-1 marks an empty slot)
    public static byte[][][] cellObjects = new byte[10][10][8];
    public static byte[] objectGroup = new byte[Main.objectCount];
    public static byte[] markerType = new byte[8];
    public static int[] markerRange = new int[8];
    public static int[] markerValue = new int[8];
    public static int[] entityY = new int[Main.entityCount];
    public static int[] entityHeight = new int[Main.entityCount];
    public static int[] markerState = new int[8];
    public static int stepCount;
    public static int stepTimer;
    public static int comboCount;
    public static int swipeY;
    public static boolean inputLocked;
    public static boolean inputHeld;
    public static int roundCursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int shakeTime;
    public static int swipeX;
    public static int buildingCount;
    public static int eventCount;
    public static int focusObject;
    public static boolean roundStarted;
    public static boolean roundPaused;
    public static int introTimer;
    public static int collisionPairs;
    public static int activeLimit;
    public static int heldObject;
    public static boolean roundEnded;
    public static boolean firstFrame;
    public static boolean soundReady;
    public static boolean messageShown;
    public static boolean redrawPending;
    public static int lastHitObject;
    public static int spawnTarget;
    public static int spawnSource;
    public static int spawnLink;
    public static int spawnDelay;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int waveCount;
    public static int waveTimer;
    public static int waveSize;
    public static int bonusCount;
    public static int tileSetOffset;
    public static byte[][] levelTiles = new byte[7][38];
    public static int eventHead = 0;
    public static int eventTail = 0;
    public static boolean resourcesLoaded = false;

    /**
     * Layout written: settings 1 to 4 one byte each, then per level a 4-byte score and a 1-byte
     * rating, then settings 5 and 6, the stored option and a zero byte, so 4 + 6 * 5 + 4 = 38
     * bytes in all.
     */
    public static final int writeSettings(byte[] data, int offset) {
        data[offset++] = (byte) challengeUnlocks;
        data[offset++] = (byte) Main.versusUnlocks;
        data[offset++] = (byte) soloCampaignStage;
        data[offset++] = (byte) coopCampaignStage;
        for (int level = 0; level < 6; level++) {
            offset = writeInt(data, offset, highScores[level]);
            data[offset++] = (byte) bestRatings[level];
        }
        data[offset++] = (byte) challengesDone;
        data[offset++] = (byte) hitEffectLevel;
        data[offset++] = (byte) getStoredVolume();
        // readSettings does not consume this zero byte, so the offset it returns is one less than
        // the one returned here.
        data[offset++] = 0;
        return offset;
    }

    public static final int readSettings(byte[] data, int offset) {
        // Each byte is read back signed, so a setting or rating written above 127 returns
        // negative.
        challengeUnlocks = data[offset++];
        Main.versusUnlocks = data[offset++];
        soloCampaignStage = data[offset++];
        coopCampaignStage = data[offset++];
        for (int level = 0; level < 6; level++) {
            // Score bytes are read low byte first, so writeInt must store them in that order.
            highScores[level] = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 24;
            bestRatings[level] = data[offset++];
        }
        challengesDone = data[offset++];
        hitEffectLevel = data[offset++];
        setStoredVolume(data[offset]);
        offset++;
        return offset;
    }

    public static final void saveProgress() {
        updateUnlocks();
    }

    public final boolean isNewHighScore() {
        return newHighScore;
    }

    public final boolean hasPendingUnlock() {
        // -1 means no unlock, as set by resetTimers.
        if (pendingUnlock != -1) {
            return true;
        }
        return false;
    }

    public final boolean isCampaignInProgress() {
        if (gameMode != 1) {
            return false;
        }
        if (campaignStage(twoPlayer) != 0) {
            return true;
        }
        return false;
    }

    public final void setQuickMode() {
        gameMode = 0;
        twoPlayer = false;
    }

    public final void setCampaignMode() {
        gameMode = 1;
        twoPlayer = false;
    }

    public final void setCoopCampaignMode() {
        gameMode = 1;
        twoPlayer = true;
    }

    public final void setChallengeMode() {
        gameMode = 2;
        twoPlayer = false;
    }

    public final void setVersusMode() {
        gameMode = 3;
        twoPlayer = true;
    }

    public static final void resetTimers() {
        finishTime = 0;
        campaignWinTime = 0;
        pendingUnlock = -1;
    }

    public static final void finishRound(int time) {
        // Only the first call counts. A time of 0 cannot be told apart from "not finished", so
        // callers must pass a nonzero time.
        if (finishTime != 0) {
            return;
        }
        tallyResults(time);
        finishTime = time;
    }

    public static final void finishCampaignLevel(int time) {
        if (campaignWinTime != 0) {
            return;
        }
        tallyResults(time);
        // The round is ended before campaignWinTime is set, so the guard above only blocks later calls.
        advanceCampaignStage(twoPlayer);
        campaignWinTime = time;
    }

    public static final boolean updateCampaignWin(int time) {
        if (campaignWinTime == 0) {
            return false;
        }
        // The end screen follows 2000 ms after the recorded time. Until then true is returned
        // every call so the caller can hold the round.
        if (time - campaignWinTime > 2000) {
            checkCampaignUnlock();
            dispatchKey(48);
            campaignWinTime = 0;
        }
        return true;
    }

    public static final boolean updateFinish(int time) {
        if (finishTime == 0) {
            return false;
        }
        if (time - finishTime > 2000) {
            if (gameMode == 0) {
                dispatchKey(45);
            } else if (gameMode == 1) {
                dispatchKey(47);
            } else if (gameMode == 2) {
                recordChallengeResult();
                dispatchKey(44);
            } else if (gameMode == 3) {
                dispatchKey(46);
            }
            finishTime = 0;
        }
        return true;
    }

    // Sums the points of the shown statistics, stopping after the given number of them
    private static final int computeScore(int player, int lastIndex) {
        int score = 0;
        int counted = 0;
        for (int stat = 0; stat < 16; stat++) {
            if ((statMask & 1 << stat) != 0 && getStat(player, stat) != 0) {
                // The running total is clamped at zero after every step, so a negative stat can
                // only cancel points counted before it. For example, 3 units of stat 3 give 2000 *
                // 3 / 100 = 60.
                score = max(0, score + statPoints[stat] * getStat(player, stat) / 100);
                // A lastIndex of -1 never matches, since counted starts at 0, so the whole sum is
                // returned.
                if (counted++ == lastIndex) {
                    return score;
                }
            }
        }
        return score;
    }

    public static final void tallyResults(int time) {
        for (int player = 0; player < 2; player++) {
            if (getStat(player, 11) == 0) {
                // Time arrives in milliseconds and stat 11 holds whole seconds. It is only filled
                // if nothing set it earlier.
                setStat(player, 11, time / 1000);
            }
            setStat(player, 9, getArmySize(player));
        }
        for (int player = 0; player < 2; player++) {
            setScore(player, computeScore(player, -1));
            // Rating is score * 5 / ratingStep, kept within 1 to 5. With ratingStep 500, a score
            // of 250 rates 2, and any score of 2500 or more rates 5.
            setStat(player, 15, clamp(getScore(player) * 5 / ratingStep, 1, 5));
        }
        // A tie sets winner to -1. In single-player rounds winner is left as it was.
        if (twoPlayer) {
            if (getScore(0) > getScore(1)) {
                winner = 0;
                return;
            }
            if (getScore(1) > getScore(0)) {
                winner = 1;
                return;
            }
            winner = -1;
        }
    }

    private static final void recordChallengeResult() {
        // Strictly greater, so a tie keeps the stored score and rating.
        newHighScore = getScore(0) > highScores[challengeIndex];
        if (newHighScore) {
            highScores[challengeIndex] = getScore(0);
            bestRatings[challengeIndex] = getStat(0, 15);
        }
        // The unlock checks below run only for a rating of 4 or 5 on a completed level.
        if (getStat(0, 15) < 4) {
            return;
        }
        if (!markChallengeDone(challengeIndex)) {
            return;
        }
        if (isChallengeDone(0) && isChallengeDone(1) && isChallengeDone(2)) {
            if (isChallengeDone(3) && isChallengeDone(4) && isChallengeDone(5)) {
                if (unlockVersus(5)) {
                    pendingUnlock = 3;
                    return;
                }
            } else if (unlockChallenge(3) && unlockChallenge(4) && unlockChallenge(5)) {
                pendingUnlock = 1;
            }
        }
    }

    private static final void checkCampaignUnlock() {
        if (campaignStage(twoPlayer) == 0) {
            if (twoPlayer) {
                if (unlockVersus(4)) {
                    pendingUnlock = 3;
                    return;
                }
            } else if (unlockChallenge(0) && unlockChallenge(1) && unlockChallenge(2)) {
                // Which unlock is granted depends on demoMode.
                pendingUnlock = demoMode ? 2 : 0;
            }
        }
    }

    // Writes the decimal digits of value right-aligned, ending endOffset chars before the end of the 8-char buffer
    public static final int writeDigits(char[] chars, int count, int endOffset, int value) {
        int significant = 0;
        int end;
        // Fills count digits leftwards from index 7 - endOffset, padding with zeros. Digits above
        // count are dropped, so 123 with count 2 writes "23".
        for (int pos = (end = 8 - endOffset) - 1; pos >= end - count; pos--) {
            if (value > 0) {
                significant++;
            }
            chars[pos] = (char) (48 + value % 10);
            value /= 10;
        }
        // Counts digits up to the highest nonzero one, at least 1, so 0 still yields one digit.
        return max(1, significant);
    }

    public static final int writeTime(char[] chars, int seconds) {
        // Minutes go to indices 3-4, the colon to 5 and seconds to 6-7. For 125 seconds the buffer
        // ends "02:05" and length is 1 + 3 = 4, giving "2:05". Minutes over 99 lose their hundreds
        // digit.
        int length = writeDigits(chars, 2, 3, seconds / 60) + 3;
        chars[5] = ':';
        writeDigits(chars, 2, 0, seconds % 60);
        return length;
    }

    public static final String ratingString(int rating) {
        char[] chars = new char[5];
        for (int star = 0; star < 5; star++) {
            // Filled stars sit on the right: rating 3 gives "##***".
            chars[4 - star] = rating > star ? '*' : '#';
        }
        return new String(chars);
    }

    private static final void appendStats(int player) {
        if (twoPlayer) {
            textBuffer.append(getString(158 + player));
        }
        int shown = 0;
        int stop = 0;
        for (int stat = 0; stat < 16; stat++) {
            if (stop != 0) {
                return;
            }
            stop = 0;
            // Stat 10 is listed even at zero, as long as its bit is in statMask.
            if ((statMask & 1 << stat) != 0 && (getStat(player, stat) != 0 || stat == 10)) {
                textBuffer.append(getString(176 + stat));
                // The stop is checked at the next iteration, so the line at index tallyIndex is
                // still written in full.
                if (shown++ == tallyIndex) {
                    stop = 1;
                }
                switch (stat) {
                    case 11:
                        {
                            int length = writeTime(digitBuffer, getStat(player, stat));
                            replacePlaceholder(textBuffer, 0, new String(digitBuffer, 8 - length, length));
                            // The time replaces the plain number appended after the switch.
                            continue;
                        }
                    case 15:
                        replacePlaceholder(textBuffer, 0, ratingString(getStat(player, stat)));
                        if (gameMode == 2 && getStat(player, stat) >= 4) {
                            textBuffer.append(new StringBuffer().append("|").append(getString(151)).toString());
                        }
                        break;
                    default:
                        break;
                }
                replacePlaceholder(textBuffer, 0, Integer.toString(getStat(player, stat)));
            }
        }
        // Reaching here means every line was shown. Setting -1 is what lets updateTally leave the
        // tally.
        tallyIndex = -1;
    }

    private static final String buildStatsText() {
        textBuffer.setLength(0);
        appendStats(0);
        if (twoPlayer) {
            appendStats(1);
        }
        return textBuffer.toString();
    }

    public static final String scoreText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(97));
        if (twoPlayer) {
            replacePlaceholder(textBuffer, 0, Integer.toString(getScore(0) + getScore(1)));
        } else {
            // Eases between the total before and after the line being revealed. When tallyIndex is
            // -1, both calls return the full total.
            int previousScore = tallyIndex == 0 ? 0 : computeScore(0, tallyIndex - 1);
            int nextScore = computeScore(0, tallyIndex);
            // tallyTimer rises by 60 per update, so the score reaches its new value after 600 of
            // the 1200 units a line lasts. At 300 it shows half-way: 1000 and 2000 give 1500.
            int percent = min(tallyTimer / 6, 100);
            replacePlaceholder(textBuffer, 0, Integer.toString((previousScore * (100 - percent) + nextScore * percent) / 100));
        }
        return textBuffer.toString();
    }

    public static final String winnerText() {
        if (winner != -1) {
            textBuffer.setLength(0);
            textBuffer.append(getString(98));
            replacePlaceholder(textBuffer, 0, Integer.toString(winner + 1));
            return textBuffer.toString();
        }
        return getString(99);
    }

    public final String resultText() {
        return buildStatsText();
    }

    public final String summaryText() {
        return buildStatsText();
    }

    public final String bonusText() {
        return buildStatsText();
    }

    public final String detailText() {
        return buildStatsText();
    }

    public final String recordText() {
        return buildStatsText();
    }

    public final String totalText() {
        return buildStatsText();
    }

    public final String reportText() {
        return buildStatsText();
    }

    public final String overviewText() {
        return buildStatsText();
    }

    public final void startTally() {
        tallyTimer = 0;
        // In two-player rounds lines are not revealed one by one; the full text appears at once.
        tallyIndex = twoPlayer ? -1 : 0;
        setStateValue(0);
    }

    public final void skipTally() {
        if (tallyIndex != -1) {
            tallyIndex = -1;
            findScreenPager().setText(buildStatsText());
        }
        setStateValue(0);
    }

    public final void updateTally() {
        tallyTimer += 60;
        // 20 updates at 60 per line.
        if (tallyTimer >= 1200 && tallyIndex != -1) {
            tallyIndex++;
            tallyTimer = 0;
            findScreenPager().setText(buildStatsText());
        }
        if (tallyIndex == -1) {
            dispatchKey(43);
        }
    }

    public static final void resetEntities() {
        for (int entity = 0; entity < 20; entity++) {
            // 7040 is half of the 14080 span that addBuilding maps 100 percent onto.
            entityX[entity] = 7040;
            entityPosY[entity] = 7040;
            entityActive[entity] = false;
            entityType[entity] = 0;
            dirXCos[entity] = 0;
            dirYSin[entity] = 0;
            formationSize[entity] = 0;
            formationDepth[entity] = 1;
            entityCellCount[entity] = 0;
            entityKind[entity] = 0;
            entityTarget[entity] = 0;
        }
    }

    public static final void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            setCursorX(player, 7040);
            setCursorY(player, 7040);
            setCurrentFormation(player, 0);
            setSavedFormation(player, 0);
            setCommandRadius(player, 3520);
            setFormationKeyHeld(player, false);
            setChosenFormation(player, 0);
            setFormationTime(player, 0);
            setDeployTime(player, 0);
            setCursorAngle(player, 0);
            setDeployRadius(player, 0);
            setForcedFormationTime(player, 0);
            setShieldTime(player, 0);
            setShieldActive(player, false);
            setDeployPending(player, false);
            setSlotFlagC(player, false);
            setTurnStep(player, 15);
            setKillStreak(player, 0);
            setStreakTime(player, 0);
            setArmySize(player, 0);
            for (int stat = 0; stat < 16; stat++) {
                setStat(player, stat, 0);
            }
        }
    }

    public static final void initGameData() {
        if (gameMode == 1) {
            currentStage = campaignStage(twoPlayer);
        }
        activePlayerCount = twoPlayer ? 2 : 1;
        resetEntities();
        resetPlayers();
        for (int entity = 0; entity < entryCount; entity++) {
            debrisHeight[entity] = 0;
        }
        for (int marker = 0; marker < 8; marker++) {
            buildingType[marker] = 0;
        }
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 10; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    // -1 marks an empty slot. This must happen before any moveEntity call, which
                    // looks for -1 to place entities.
                    gridSlots[column][row][slot] = -1;
                }
            }
        }
        for (int marker = 0; marker < 8; marker++) {
            markerState[marker] = 0;
        }
        firstFrame = true;
        roundSituation = 1;
        roundEnded = false;
        roundStarted = false;
        roundPaused = false;
        introTimer = 0;
        hintShown = false;
        soundReady = true;
        messageShown = false;
        redrawPending = true;
        stepCount = 0;
        stepTimer = 0;
        swipeY = 0;
        inputLocked = false;
        inputHeld = false;
        exitEdgeMask = 0;
        roundCursorY = 0;
        cursorTargetX = 0;
        cursorTargetY = 0;
        shakeTime = 0;
        swipeX = 0;
        waveCount = 0;
        comboCount = 0;
        lastHitObject = -1;
        cameraX = 0;
        cameraY = 0;
        buildingCount = 0;
        bonusCount = 0;
        eventCount = 0;
        spawnTarget = -1;
        spawnSource = -1;
        spawnLink = -1;
        spawnDelay = 0;
        focusObject = -1;
        heldObject = -1;
        ratingStep = 500;
        // Groups 0 and 1 each pair with group 2.
        hostilityMask = bitMask(0, 2) | bitMask(1, 2);
        activeLimit = 6;
        // 62144 is 0xF2C0: stats 6, 7, 9 and 12 to 15 are shown and scored.
        statMask = 62144;
        turnSteering = twoPlayer;
        for (int object = 0; object < maxUnits; object++) {
            clearObject(object);
        }
        LevelMap.reset();
        LevelMap.setLevel(currentLevelId());
        LevelMap.setActive(true);
        drawBackground(currentLevelId());
    }

    // Draws the level tiles, their side walls and scattered decorations into the offscreen buffer
    public static final void drawBackground(int seed) {
        Graphics graphics = Main.screenGraphics;
        int tileSprite = 33 + tileSetOffset;
        int wallSprite;
        int wallStep = getSpriteHeight(wallSprite = 36 + tileSetOffset);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                byte tile;
                // High nibble is the tile frame and low nibble the height. A height of 15 means
                // there is no tile.
                int tileFrame = (tile = levelTiles[column][row]) >> 4 & 0xf;
                int height;
                if ((height = tile & 0xf) != 15) {
                    // Rows are staggered: odd rows shift 23 pixels right and each row sits 8
                    // pixels below the last.
                    int x = (column * 2 + row % 2) * 23;
                    // The last term is a 0 or 1 pixel jitter built from position and seed. It
                    // makes redraws of the same level identical. It assumes nonnegative sums,
                    // since % can go negative.
                    int y = row * 8 - cos(abs(column - 3) * 90 / 7 + abs(row - 19) * 90 / 38, height * 8)
                            - (column * 17 + row * 3 + seed * 7 >> 1) % 2 - 2;
                    int heightBelow = 15;
                    // The next tile in the same column and row parity is two rows down. Rows 36
                    // and 37 have none, so their walls are always drawn.
                    if (row < 36) {
                        heightBelow = levelTiles[column][row + 2] & 0xf;
                    }
                    // Side walls show where the tile below is missing or more than one height step
                    // lower.
                    if (heightBelow == 15 || heightBelow < height - 1) {
                        for (int layer = 0; layer < 6; layer++) {
                            drawSpriteAt(graphics, wallSprite, x, y + 1 + 8 + wallStep * layer, 0);
                        }
                    }
                    drawSpriteAt(graphics, tileSprite, x, y, tileFrame);
                }
            }
        }
        int decorSprite;
        int decorFrames = getSpriteFrameCount(decorSprite = 43 + tileSetOffset);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                byte tile;
                int tileFrame = (tile = levelTiles[column][row]) >> 4 & 0xf;
                int height;
                // Decorations go only on tile frames 0 and 1.
                if ((height = tile & 0xf) != 15 && tileFrame < 2) {
                    int x = (column * 2 + row % 2) * 23;
                    int y = row * 8 - cos(abs(column - 3) * 90 / 7 + abs(row - 19) * 90 / 38, height * 8)
                            - (column * 17 + row * 3 + seed * 7 >> 1) % 2;
                    // Roughly one qualifying tile in five gets a decoration, chosen from the seed
                    // and position.
                    if ((column * 217 + row * 13 + seed * 7 >> 1) % 5 == 0) {
                        drawSpriteAt(graphics, decorSprite, x + (column * 217 + row * 13 + seed * 7 >> 1) % 32,
                                y + (column * 133 + row * 11 + seed * 7 >> 1) % 12,
                                (column * 1451 + row * 137 + seed * 7 >> 1) % decorFrames);
                    }
                }
            }
        }
    }

    public static final void loadLevelTiles(int level) {
        int size = loadResource("levels", level, false);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                // The first 38 * 7 = 266 bytes are the tiles, row by row. They are stored
                // column-first here.
                levelTiles[column][row] = readBuffer[row * 7 + column];
            }
        }
        // LevelMap reads the rest of the resource from byte 266 up to its size.
        LevelMap.readScript(266, size);
    }

    public static final int currentLevelId() {
        switch (gameMode) {
            case 0:
                return 5;
            case 1:
                // Level ids: quick play 5, campaign 6-11, co-op campaign 12-17, challenge 18-23,
                // versus 24-29.
                return 6 + campaignStage(twoPlayer) + (twoPlayer ? 6 : 0);
            case 2:
                return 18 + challengeIndex;
            case 3:
                return 24 + versusLevel;
            default:
                return -1;
        }
    }

    public static final int currentLevelType() {
        switch (gameMode) {
            case 0:
                return 1;
            case 1:
                // Each table has six entries, so the stage and level indexes must stay within 0 to
                // 5.
                return campaignLevelTypes[campaignStage(twoPlayer)];
            case 2:
                return challengeLevelTypes[challengeIndex];
            case 3:
                return versusLevelTypes[versusLevel];
            default:
                return -1;
        }
    }

    // Symmetric bit for a pair of groups in a 4x4 matrix
    public static final int bitMask(int first, int second) {
        // For example, bitMask(0, 2) = 1 << 2 | 1 << 8 = 260. Groups 0 to 3 keep the mask within
        // 16 bits.
        return 1 << first * 4 + second | 1 << second * 4 + first;
    }

    public final boolean isEarlyStage() {
        if (currentStage < 5) {
            return true;
        }
        return false;
    }

    public static final void addBuilding(int type, int value, int range, int x, int y) {
        if (buildingCount == 8) {
            return;
        }
        // Markers past the eighth are silently dropped.
        int index = buildingCount++;
        buildingType[index] = (byte) type;
        // Percent of the 14080 span: range 50 becomes 7040.
        buildingRange[index] = 14080 * range / 100;
        buildingSprite[index] = value;
        cellX[maxUnits + index] = 14080 * x / 100;
        cellY[maxUnits + index] = 14080 * y / 100;
    }

    public static final int findFreeCell() {
        for (int object = 0; object < maxUnits; object++) {
            // A status of -2000 marks a free slot.
            if (cellLocked[object] == -2000) {
                return object;
            }
        }
        return -1;
    }

    public static final void replaceInCell(int column, int row, byte from, byte to) {
        if (column >= 0 && column < 10 && row >= 0 && row < 10) {
            for (int slot = 0; slot < 8; slot++) {
                // Only the first matching slot changes, so a cell never gains or loses more than
                // one entry per call.
                if (gridSlots[column][row][slot] == from) {
                    gridSlots[column][row][slot] = to;
                    return;
                }
            }
        }
    }

    public static final int toCellColumn(int x) {
        // The offset makes -1760 to -1 map to cell 0 and 0 to 1759 map to cell 1, so 14080 falls
        // in cell 9. Results outside 0 to 9 are ignored by replaceInCell.
        return (x + 1760) / 1760;
    }

    public static final int toCellRow(int y) {
        return (y + 1760) / 1760;
    }

    public static final void moveCell(int entity, int x, int y) {
        int oldColumn = toCellColumn(cellX[entity]);
        int oldRow = toCellRow(cellY[entity]);
        int newColumn = toCellColumn(x);
        int newRow = toCellRow(y);
        if (oldColumn != newColumn || oldRow != newRow) {
            // Entity indices are stored as bytes, so they must stay below 128. If the new cell has
            // no free slot, the entity is not listed anywhere.
            replaceInCell(oldColumn, oldRow, (byte) entity, (byte) -1);
            replaceInCell(newColumn, newRow, (byte) -1, (byte) entity);
        }
        cellX[entity] = x;
        cellY[entity] = y;
    }

    public static final void setCellFlag(int object, int flag, boolean on) {
        if (on) {
            cellBits[object] |= flag;
            return;
        }
        cellBits[object] &= ~flag;
    }

    public static final boolean testCellFlag(int object, int flag) {
        if ((cellBits[object] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static int sequenceCount;
    public static int soundVolume = 3;
    private static int musicVolume = 3;
    public static int imageCount;
    private static int currentMode;
    public static int[] keyCodes;
    public int displayState;
    public static int menuOffset;
    public static int menuCount;
    public static int selectedItem;
    public static volatile int threadState = 0;
    private static int[] menuItems = new int[6];
    private static int[] keyMap = new int[16];
    private static boolean keysLocked;
    private static int[] scoreTable = new int[65];
    public static int buyItem;
    private static int[] playerScores = new int[2];
    private static byte[] playerFlags = new byte[2];
    private static int[] playerLives = new int[2];
    public static int resetKeyState;
    public static boolean menuVisible;
    public static int level;
    public static int stageIndex;
    public static int roundSituation;
    public static int activePlayerCount;
    public static int cameraX;
    public static int cameraY;
    public static int backX;
    public static int backY;
    /**
     * Movement direction of the entities.
     */
    public static int dirXCos[] = new int[20];
    public static int dirYSin[] = new int[20];
    /**
     * Target movement point of the entities.
     */
    public static int entityTargetX[] = new int[20];
    public static int entityTargetY[] = new int[20];

    public static int cellLocked[] = new int[maxUnits];
    public static int cellHitTime[] = new int[maxUnits];

    public static int[] cellY = new int[Main.entryCount];
    public static int[] debrisHeight = new int[Main.entryCount];

    public static int debrisMinWait;
    public static int debrisMaxWait;


    public static int debrisStartTime;
    public static int nextDebrisTime;
    public static int fastUnitCount;
    public static int bombCount;
    public static int airUnitCount;

    public static ActionFlags gameClock = new ActionFlags(getClock());
    public static int elapsedTime = 0;
    /**
     * Frame counter, increased on every tick
     */
    public static int animPhase = 0;
    /**
     * Whether the game clock is running
     */
    public static boolean gameClockRunning = false;

    public static int infoIndex = 0;

    public static int screenFlashRepeats;
    public static int screenFlashCountdown;

    public static int angle;
    public static int bestScore;
    public static int bestTime;


    /**
     * Merges two entities of the same kind, moving the cells of the second entity to the first
     */
    public static final void mergeEntities(int targetEntity, int sourceEntity) {
        if (entityKind[targetEntity] != entityKind[sourceEntity]) {
            return;
        }

        // re-assign the free cells of the source entity:
        for (int cell = 0; cell < maxUnits; cell++) {
            // Cells whose cellLocked is not 0 stay with the source entity. Moved cells get tile -1
            // until moveEntity numbers them again.
            if (cellOwner[cell] != sourceEntity || cellLocked[cell] != 0) {
                continue;
            }

            cellOwner[cell] = (byte) targetEntity;
            cellFormationSlot[cell] = -1;
        }
        // Positions are averaged equally, whatever the cell counts of the two entities.
        entityX[targetEntity] = (entityX[targetEntity] + entityX[sourceEntity]) / 2;
        entityPosY[targetEntity] = (entityPosY[targetEntity] + entityPosY[sourceEntity]) / 2;
        entityCellCount[targetEntity] += entityCellCount[sourceEntity];
        entityCellCount[sourceEntity] = 0;
    }

    /**
     * Finds and returns one of the cell
     * pointing to the given entity.
     */
    public static final int findCellIndex(int entity) {
        // -1 means no entity and returns no cell.
        if (entity == -1) {
            return -1;
        }

        for (int cell = 0; cell < maxUnits; cell++) {
            if (cellOwner[cell] != entity || cellLocked[cell] != 0) {
                continue;
            }

            return cell;
        }
        return -1;
    }

    /**
     * Returns one of the entity of specified type
     */
    public static final int findEntityOfKind(int kind) {
        for (int entity = 0; entity < 20; entity++) {
            // Entities without charges are skipped even when their kind matches.
            if ((entityKind[entity] == kind && entityCellCount[entity] > 0)) {
                return entity;
            }
        }
        return -1;
    }

    /**
     * Arranges the cells of the given entity in rows along its movement direction (entity type 1 only).
     */
    public static final void layoutEntityCells(int entity) {
        for (int c = 0; c < maxUnits; c++) {
            if (cellOwner[c] != entity || cellLocked[c] != 0) {
                continue;
            }

            if (entityType[entity] == 1) {
                // Worked example with 25 cells: formationDepth is 3 and formationSize/formationDepth is 8. Tile
                // 7 is in group 2 and column 1, so x = 704*(4 - 8 + 1)/2 = -1056 and y = 704.
                // Groups are spaced 704 apart across the direction and centred on the entity, and
                // columns are spaced 704 apart behind it.
                int x = (704 * (2 * (cellFormationSlot[c] / formationDepth[entity]) - formationSize[entity] / formationDepth[entity] + 1)) / 2;
                int y = 704 * (cellFormationSlot[c] % formationDepth[entity]);
                moveCell(c, entityX[entity] + multiplyScaled(dirYSin[entity], x) - multiplyScaled(dirXCos[entity], y), entityPosY[entity] - multiplyScaled(dirXCos[entity], x) - multiplyScaled(dirYSin[entity], y));
                updateCellFacing(c, dirXCos[entity], dirYSin[entity]);
            }

        }
    }

    /**
     * Helper function to set the descriptor of the given cell depending on movement direction
     */
    public static final void updateCellFacing(int cell, int dirX, int dirY) {
        int ax = abs(dirX);
        int ay = abs(dirY);
        // nur wenn eine groeber ist die andere, eine eigene Richtung setzen
        if ((ax * 2 < ay)) {
            dirX = 0;
        }
        if ((ay * 2 < ax)) {
            dirY = 0;
        }
        int t;
        if ((t = directionFlags(dirX, dirY)) != 0) {
            cellFacing[cell] = (byte) t;
        }
    }

    public static final void clearFrameHits() {
        for (int i = 0; i < maxUnits; i++) {
            cellFrameHits[i] = 0;
        }
    }

    /**
     * Set the cell's data to a free state.
     */
    public static final void clearObject(int cell) {
        // A cellLocked value of 0 marks a live cell. -2000 marks a free cell, and every loop skips
        // cells whose value is not 0.
        cellLocked[cell] = -2000;
        cellHealth[cell] = 0;
        cellHitTime[cell] = 0;
        cellTurnTime[cell] = 0;
        cellFormationSlot[cell] = -1;

        cellUnitType[cell] = 0;

        // Outside the map:
        cellX[cell] = -64;
        cellY[cell] = -64;
    }

    /**
     * Resets the cell with the given index to free state
     */
    public static final void releaseCell(int cell) {
        // In a quick game (gameMode 0), cells of player kinds (0 and 1) are never released.
        if (gameMode == 0 && (entityKind[cellOwner[cell]] < 2)) {
            return;
        }

        // record which map edges the cell left through
        if (cellY[cell] < 0) {
            // Edge bits: 1 is y below 0, 2 is x past 14080, 4 is y past 14080, 8 is x below 0.
            exitEdgeMask |= (1 << 0);
        }
        if (cellX[cell] > 14080) {
            exitEdgeMask |= (1 << 1);
        }
        if (cellY[cell] > 14080) {
            exitEdgeMask |= (1 << 2);
        }
        if (cellX[cell] < 0) {
            exitEdgeMask |= (1 << 3);
        }


        //reset cell state
        cellLocked[cell] = -2000;
        byte owner = cellOwner[cell];
        entityCellCount[owner]--;
        // Player kinds decrease their army size. Other cells decrease the counter that matches
        // their cellUnitType: 6, 5, or anything else.
        if (entityKind[owner] < 2) {
            setArmySize(entityKind[owner], getArmySize(entityKind[owner]) - 1);
            return;
        }

        // one more free cell for the special entities
        if (cellUnitType[cell] == 6) {
            bombCount--;
            return;
        }
        if (cellUnitType[cell] == 5) {
            airUnitCount--;
            return;
        }
        fastUnitCount--;

    }

    /**
     * Returns the current x position that should be
     * used for drawing the specified position (given in map coordinates)
     */
    public static final int toScreenX(int mapX) {
        return backX + toPixelOffset(multiplyScaled(mapX, 85));


    }

    /**
     * Returns the current y position that should be
     * used for drawing the specified position (given in map coordinates)
     */
    public static final int toScreenY(int mapY) {
        return backY + toPixelOffset(multiplyScaled(mapY, 85));


    }

    public static final int scaleDelay(int count) {
        if (count <= 2) {
            return count;
        } else {
            // Values above 2 grow slightly slower than count: 3 gives 3, 102 gives 101, 201 gives
            // 200.
            return 2 + (count - 1) * 99 / 100;
        }
    }

    public static final int getElapsedTime() {
        return elapsedTime;
    }

    public static final int getTimerValue() {
        return gameClock.ticks;
    }

    public static final void startGameTimer() {
        gameClock.start();
        gameClockRunning = true;
    }

    public static final void pauseGameTimer() {
        gameClock.stop();
        gameClockRunning = false;
    }

    public static final void resetGameTimer() {
        gameClock.reset();
        elapsedTime = 0;
        gameClockRunning = false;
    }

    public static final void tickGameTimer() {
        gameClock.flush();
        if (gameClockRunning) {
            if (lastKillTime != -1) {
                // clear the mark once the elapsed time passes it
                int wasBefore = lastKillTime > elapsedTime ? 1 : 0;
                elapsedTime += 60;
                if (((lastKillTime > elapsedTime ? 1 : 0) ^ wasBefore) != 0) {
                    lastKillTime = -1;
                }
            } else {
                elapsedTime += 60;
            }
        }

        animPhase++;
    }

    public static final void updateEntities() {
        if (!fieldActive) {
            return;
        }

        updateFormations();
        expireKillStreaks();
        // Runs before updateRotations, which clamps target points against this frame's camera
        // position.
        updateCameraTarget();
        updateRotations();
        updateMoveTargets();
    }

    public static final void updateFrame() {
        if (!fieldActive) {
            return;
        }

        // Cleared first, so the later steps of the frame start from zero.
        clearFrameHits();

        updateDebrisEffects();

        updateDragScroll();
        scanNextObject();
        updateSwipe();

        updateZigzagFlags();

        moveUnits();
        updateUnits();
        drawTrail();

        updateRoundSituation();


    }

    public static final void updateRoundSituation() {
        if (inMenu) {
            return;
        }

        // Checks run in priority order: states 1 and 5 are kept, then a slot with exactly one unit
        // gives 4, then mode 3 gives 3, then mode 1 gives 6, then any other mode except 2 gives 2.
        if (roundSituation == 1 || roundSituation == 5) {
            return;
        }

        if (getArmySize(0) == 0 && getArmySize(1) == 0) {
            return;
        }

        if (getArmySize(0) == 1 || getArmySize(1) == 1) {
            roundSituation = 4;
            return;
        }

        if ((getCurrentFormation(0) == 3 && getArmySize(0) != 0) ||
                (getCurrentFormation(1) == 3 && getArmySize(1) != 0)) {
            roundSituation = 3;
            return;
        }

        if ((getCurrentFormation(0) == 1 && getArmySize(0) != 0) ||
                (getCurrentFormation(1) == 1 && getArmySize(1) != 0)) {
            roundSituation = 6;
            return;
        }

        if ((getCurrentFormation(0) != 2 && getArmySize(0) != 0) ||
                (getCurrentFormation(1) != 2 && getArmySize(1) != 0)) {
            roundSituation = 2;
        }
    }


    private static final void markEnemyCells() {
        // Flag the entities of kind 2 and their free cells
        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] == 2) {
                keyBuffer[entity] = 3;
            }
        }
        for (int cell = 0; cell < maxUnits; cell++) {
            if ((cellLocked[cell] == 0) && (entityKind[cellOwner[cell]] == 2)) {
                setCellFlag(cell, 32, true);
            }
        }
    }

    /**
     * Helper to check if the cell lies inside the map
     */
    private static final boolean isCellInsideMap(int cell) {
        return (cellX[cell] > 0) && (cellX[cell] < 14080)
                && (cellY[cell] > 0) && (cellY[cell] < 14080);
    }

    public static final int moveEntity(int entity, int x, int y, int radius) {
		/* Zielposition setzen */
        entityTargetX[entity] = x;
        entityTargetY[entity] = y;
        keyBuffer[entity] = 1;
        int count = 0;
        int affected = 0;

        byte kind = entityKind[entity];

        for (int cell = 0; cell < maxUnits; cell++) {
            int dx = cellX[cell] - x;
            int dy = cellY[cell] - y;
            // mark cells of affected kinds that lie within the radius
            if ((hostilityMask & bitMask(entityKind[cellOwner[cell]], kind)) != 0 && radius != -1) {
                if (isWithinRadius(dx, dy, radius) && isCellInsideMap(cell)) {
                    cellTargetedBy[cell] |= (1 << kind);
                    if (entityType[entity] != 1) {
                        // Only non-type-1 entities add to the returned count.
                        affected++;
                    }
                } else {
                    cellTargetedBy[cell] &= ~(1 << kind);
                }

            } // Zellen des Entity durchnummerieren
            else if (cellOwner[cell] == entity && entityType[entity] == 1) {
                if (cellLocked[cell] == 0) {
                    // Live cells of the entity are numbered 0..count-1. sortEntityCells and the
                    // layout rely on this dense numbering, and byte storage keeps it valid only up
                    // to 127 cells.
                    cellFormationSlot[cell] = (byte) count++;
                } else {
                    cellFormationSlot[cell] = -1;
                }
            }
        }
        int deltaX = entityTargetX[entity] - entityX[entity];
        int deltaY = entityTargetY[entity] - entityPosY[entity];

        int len;
        // Small remaining distances leave the direction unchanged, so the entity does not spin
        // when it arrives at its target.
        if ((len = sqrt(multiplyScaled(deltaX, deltaX) + multiplyScaled(deltaY, deltaY))) > 32) { // only turn when the target is far enough away
            dirXCos[entity] = scaleRatio(deltaX, len);
            dirYSin[entity] = scaleRatio(deltaY, len);
        }
        if (entityType[entity] == 1) {
            formationSize[entity] = (byte) count;
            // Sets the group size: 1..10 cells give 1, 11..20 give 2 and 25 give 3. A count of 0
            // also gives 1, because -1/10 truncates to 0, so the divisions in layoutEntityCells
            // never see zero.
            formationDepth[entity] = (byte) (((count - 1) / 10) + 1);
        }
        if (entityType[entity] == 1) {
            sortEntityCells(entity);
        }
        return affected;
    }

    /**
     * Bubble-Sort die Zellen
     */
    private static final void sortEntityCells(int entity) {
        for (int c = 0; c < maxUnits; c++) {
            if (cellOwner[c] != entity || cellLocked[c] != 0) {
                continue;
            }
            // cellSortOrder is scratch space here, indexed by tile position and holding a cell index.
            // It needs the numbering written by moveEntity just before this call.
            cellSortOrder[cellFormationSlot[c]] = (byte) c; // initialisiere das ordering-Feld
        }
		/*
		 *  sort all cells across the movement direction
		 */
        boolean sorted;
        do {
            sorted = true;
            // First pass sorts ascending by the cross-direction projection. This matches the
            // layout, where the group index (tile/formationDepth) grows across the direction.
            for (int cell = 0; cell < formationSize[entity] - 1; cell++) {
                // Referenzen auf zwei Objekte
                byte i = cellSortOrder[cell];
                byte j = cellSortOrder[cell + 1];
                // projection of the cell position across the direction vector
                int xi = multiplyScaled(cellX[i], dirYSin[entity]) - multiplyScaled(cellY[i], dirXCos[entity]);
                int xj = multiplyScaled(cellX[j], dirYSin[entity]) - multiplyScaled(cellY[j], dirXCos[entity]);
                // sortiere
                if (xi > xj) {
                    cellSortOrder[cell] = j;
                    cellSortOrder[cell + 1] = i;
                    sorted = false;
                }
            }
        } while (!sorted);
        // then sort each group of formationDepth cells along the movement direction

        if (formationDepth[entity] > 1) {
            // Second pass sorts each group of formationDepth cells in descending order along the
            // direction. The leading cell gets column 0, which the layout places at the front.
            for (int row = 0; row < formationSize[entity]; row += formationDepth[entity]) {
                do {
                    sorted = true;
                    for (int cell = 0; cell < formationDepth[entity] - 1 && row + cell < formationSize[entity] - 1; cell++) {
                        // Referenzen auf zwei Objekte
                        byte i = cellSortOrder[row + cell];
                        byte j = cellSortOrder[row + cell + 1];
                        // projection of the cell position on the direction vector, sorted descending
                        int xi = multiplyScaled(cellX[i], dirXCos[entity]) + multiplyScaled(cellY[i], dirYSin[entity]);
                        int xj = multiplyScaled(cellX[j], dirXCos[entity]) + multiplyScaled(cellY[j], dirYSin[entity]);
                        // sortiere
                        if (xi < xj) {
                            cellSortOrder[row + cell] = j;
                            cellSortOrder[row + cell + 1] = i;
                            sorted = false;
                        }
                    }
                } while (!sorted);
            }
        }

		/* write the sorted order back into the tile indices */
        for (int c = 0; c < formationSize[entity]; c++) {
            // Each cell gets the slot that matches its current position order, so cells move to
            // nearby targets instead of crossing each other.
            cellFormationSlot[cellSortOrder[c]] = (byte) c;
        }
    }

    /**
     * Schedules the next debris drop
     */
    public static final void updateSpawnTimer() {
        if (debrisMaxWait != 0) {
            // Next drop time is now + 8000 + debrisMinWait, minus 6000 in fast mode, plus a random
            // share of debrisMaxWait - debrisMinWait. A debrisMaxWait of 0 sets 0, which disables drops.
            nextDebrisTime = getElapsedTime() + 8000;
            nextDebrisTime += debrisMinWait;

            if (fastMode) {
                nextDebrisTime -= 6000;
            }
            if (debrisMaxWait != debrisMinWait) {
                nextDebrisTime += randomMod(debrisMaxWait - debrisMinWait);
            }
        } else {
            nextDebrisTime = 0;
        }
    }

    /**
     * Cycles the formation of the given player
     */
    public static final void cycleFormation(int player) {
        if (isSuspended || !fieldActive || !canAct) {
            return;
        }

        if (getChosenFormation(player) != 3) {
            // Cycles the mode 0, 1, 2, 0. Mode 3 is never changed here. The timestamp starts the
            // 700 ms wait in updateFormations.
            setChosenFormation(player, ((getChosenFormation(player) + 1) % 3));
            setFormationTime(player, getElapsedTime());
            formationChanged = true;
        }

    }


    private static final void updateCameraTarget() {
        int sumX = 0;
        int sumY = 0;
        int activeCount = 0;

        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] < 2 && entityCellCount[entity] > 0) {
                sumX += entityX[entity];
                sumY += entityPosY[entity];
                activeCount++;
            }
        }

        if (activeCount == 0) {
            //der Mittelpunkt der Karte hat Default x und y
            sumX = 7040;
            sumY = 7040;
            activeCount = 1;
        }

        int marginX = radiusFactor(viewWidth / 2);
        int marginY = radiusFactor(viewHeight / 2);

        // Targets are held half a view away from the map border, so the camera never shows outside
        // 0..14080.
        int targetX = clamp(sumX / activeCount, marginX, 14080 - marginX);
        int targetY = clamp(sumY / activeCount, marginY, 14080 - marginY);

		/* Verschieben der Kamera (X,Y) in Richtung mittlere-Position rechnen */

        if (cameraX == 0 || cameraY == 0) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Eases the camera a tenth of the way per frame: 5000 toward 6000 becomes 5100. A zero
            // coordinate counts as unset and snaps to the target.
            cameraX = (9 * cameraX + targetX) / 10;
            cameraY = (9 * cameraY + targetY) / 10;
        }

        // The background offset stays between 0 and viewWidth minus the map width, so the map edge
        // never moves inside the view.
        backX = clamp(viewWidth / 2 - unitsToPixels(cameraX), viewWidth - unitsToPixels(14080), 0);
        backY = clamp(viewHeight / 2 - unitsToPixels(cameraY), viewHeight - unitsToPixels(14080), 0);
    }

    private static final void updateFormations() {
        if (isSuspended) {
            return;
        }

        int currentTime = getElapsedTime();

        // Activate Unit
        if (isKeyHeld(49) && getArmySize(0) > 0) {
            // The formation-key latch makes a held key change the formation only once per press.
            if (!isFormationKeyHeld(0)) {
                cycleFormation(0);
                setFormationKeyHeld(0, true);
            }
        } else {
            setFormationKeyHeld(0, false);
        }
        if (twoPlayer) {
            if (isKeyHeld(51) && getArmySize(1) > 0) {
                if (!isFormationKeyHeld(1)) {
                    cycleFormation(1);
                    setFormationKeyHeld(1, true);
                }
            } else {
                setFormationKeyHeld(1, false);
            }
        }
        for (int player = 0; player < 2; player++) {
            if (getCurrentFormation(player) == 3 && getForcedFormationTime(player) != -1) {
                // held for more than 15 seconds
                if (getForcedFormationTime(player) < currentTime - 15000) {
                    if (getArmySize(player) > 3) {
                        // restore the previous mode
                        setChosenFormation(player, getSavedFormation(player));
                        setCurrentFormation(player, getSavedFormation(player));
                        setFormationTime(player, getForcedFormationTime(player));
                        resetSelection();
                    }
                }
            }
            if (getShieldTime(player) != 0 && getShieldTime(player) < currentTime - 10000) {
                setShieldTime(player, 0);
            }
        }

        // apply a changed formation to the player's entities
        for (int entity = 0; entity < 20; entity++) {
            // A new formation reaches the entities only 700 ms after it was set. The old type is
            // saved in savedFormation so it can be restored later.
            if (entityKind[entity] < 2 && getArmySize(entityKind[entity]) > 0 && currentTime - getFormationTime(entityKind[entity]) > 700 && entityType[entity] != getChosenFormation(entityKind[entity])) {
                setSavedFormation(entityKind[entity], entityType[entity]);
                entityType[entity] = getChosenFormation(entityKind[entity]);
                setCurrentFormation(entityKind[entity], getChosenFormation(entityKind[entity]));
                moveEntity(entity, entityTargetX[entity], entityTargetY[entity], -1);
                resetSelection();
            }
        }
    }

    /**
     * Clears kill streaks that are older than 1.5 seconds
     */
    private static final void expireKillStreaks() {
        for (int player = 0; player < activePlayerCount; player++) {
            // The kill streak expires 1500 ms after the streak time.
            if (getKillStreak(player) != 0 && getElapsedTime() - getStreakTime(player) > 1500) {
                setKillStreak(player, 0);
            }
        }
    }

    /**
     * Moves or rotates the target points from the pressed keys.
     */
    private static final void updateRotations() {
        if (isSuspended) {
            return;
        }

        if (turnSteering) {
            // move forward while the key is held, otherwise rotate
            if (isKeyHeld(52)) {
                setDeployPending(0, true);
                setCursorX(0, getCursorX(0) + cos(getCursorAngle(0), 640));
                setCursorY(0, getCursorY(0) - sin(getCursorAngle(0), 640));
            } else {
                // Adding 360 before the modulo keeps the angle in 0..359 for steps above -360.
                setCursorAngle(0, (getCursorAngle(0) + (360 + getTurnStep(0))) % 360);
            }
        } else {
            int direction;
            if ((direction = getFirstDirectionMask()) != 0) {
                setCursorX(0, getCursorX(0) + dirX(direction) * 640);
                setCursorY(0, getCursorY(0) + dirY(direction) * 640);
            }
        }
        if (twoPlayer) {
            if (isKeyHeld(54)) {
                setDeployPending(1, true);
                setCursorX(1, getCursorX(1) + cos(getCursorAngle(1), 640));
                setCursorY(1, getCursorY(1) - sin(getCursorAngle(1), 640));
            } else {
                setCursorAngle(1, (getCursorAngle(1) + (360 + getTurnStep(1))) % 360);
            }
        }


        // keep the target points within the visible area
        for (int player = 0; player < activePlayerCount; player++) {
            // Targets are held inside the visible area and within 1280..12800 of the map.
            setCursorX(player, clamp(getCursorX(player), max(cameraX - radiusFactor(viewWidth / 2), 1280), min(cameraX + radiusFactor(viewWidth / 2), 12800)));
            setCursorY(player, clamp(getCursorY(player), max(cameraY - radiusFactor(viewHeight / 2), 1280), min(cameraY + radiusFactor(viewHeight / 2), 12800)));
        }
    }


    /**
     * Helper, to check if dx,dy is within the given radius
     */
    private static final boolean isWithinRadius(int dx, int dy, int radius) {
        return multiplyScaled(dx, dx) + multiplyScaled(dy, dy) <= multiplyScaled(radius, radius);
    }

    private static final void deployUnit(int player) {
        int elapsedTime = getElapsedTime();

        // Negating the turn step reverses the rotation, so each deploy flips the turning direction.
        setTurnStep(player, -getTurnStep(player));


        hasUnitChanged = true;

        setDeployTime(player, getTimerValue());

        int radius = getCommandRadius(player);
        setDeployRadius(player, radius);
        // The radius is the command radius plus 128.
        radius += 128;

		/* send the player's entities to the slot target */
        int affected = 0;
        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] == player) {
                // An entity in mode 2 returns to its saved mode. The timestamp is set 700 ms back
                // so updateFormations applies the change on its next pass.
                if (entityType[entity] == 2) {
                    entityType[entity] = getSavedFormation(player);
                    setChosenFormation(player, getSavedFormation(player));
                    setFormationTime(player, elapsedTime - 700);
                }

                affected = moveEntity(entity, getCursorX(player), getCursorY(player), radius);
            }
        }
        // reduce the range by the number of affected cells
        if (getCommandRadius(player) > 960) {
            // Shrinks the range by 320 per affected cell, up to 3 cells. The count comes from the
            // last matching entity in the loop above. A range of 3520 with 2 cells drops to 2880.
            setCommandRadius(player, getCommandRadius(player) - 960 * min(affected, 3) / 3);
        }
        if (getCommandRadius(player) < 960) // Untere Grenze
        {
            setCommandRadius(player, 960);
        }
    }

    private static final void updateMoveTargets() {
        if (isSuspended) {
            return;
        }

        // Hole verlorene Reichweite zurueck
        for (int player = 0; player < activePlayerCount; player++) {
            // The range recovers by 32 each frame until it reaches 3520.
            if (getCommandRadius(player) < 3520) {
                setCommandRadius(player, getCommandRadius(player) + 32);
            }
        }

        // deploy when the key is released
        if (turnSteering) {
            // deployPending is set while moving forward, and releasing the key deploys once.
            if (!isKeyHeld(52) && isDeployPending(0) && getArmySize(0) > 0) {
                setDeployPending(0, false);
                deployUnit(0);
            }
        } else {
            if (isActionHeld(Canvas.FIRE) && getArmySize(0) > 0) {
                // Consuming the key makes a single press deploy only once.
                clearAction(Canvas.FIRE);
                deployUnit(0);
            }
        }

        if (twoPlayer) {
            if (!isKeyHeld(54) && isDeployPending(1) && getArmySize(1) > 0) {
                setDeployPending(1, false);
                deployUnit(1);
            }
        }
    }


    /*
     *******************************************************************************
     * DEBRIS
     *******************************************************************************
     */


    /**
     * Spawn a new random Debris
     */
    public static final void spawnDebris() {
        markEnemyCells();

        debrisStartTime = getElapsedTime();
        debrisSpawned = false;
        updateSpawnTimer();

        for (int i = 0; i < 16; i++) {
            // Debris uses the 16 entries starting at maxUnits + 8 of the cellX, cellY, debrisHeight
            // and debrisVelY arrays. entryCount must therefore be at least maxUnits + 24.
            int slot = i + maxUnits + 8;
            // hide all debris for now
            debrisHeight[slot] = -64;
        }

        // Fast mode backdates the spawn by 6 s, so the first wave is skipped. Its heights were
        // already hidden at -64 above.
        if (fastMode) {
            debrisStartTime -= 6000;
            return;
        }

        for (int i = 0; i < 16; i++) {
            int slot = i + maxUnits + 8;
            debrisVelY[slot] = (-768) - randomMod(768);
            // First-wave positions fall in the middle half of the map, 3520..10559.
            cellX[slot] = randomMod(7040) + 3520;
            cellY[slot] = randomMod(7040) + 3520;
            debrisHeight[slot] = 14080 + 2 * randomMod(14080);
        }
    }

    /**
     * Controls the debris initialization and its move to falling down.
     */
    private static final void updateDebrisEffects() {
        int elapsedTime = getElapsedTime();

        // debrisStartTime holds the spawn time, and 0 means idle. nextDebrisTime 0 or still in the future
        // means nothing is due yet.
        if (debrisStartTime == 0 && (nextDebrisTime == 0 || nextDebrisTime >= elapsedTime)) {
            return;
        }
        if (debrisStartTime == 0) {
            spawnDebris();
        }

        // Timeline after a spawn: 0-2 s wait, 2-6 s first wave falls and leaves marks only, 6-8 s
        // second wave is placed and hits. After 8 s the cycle resets to idle.
        if (debrisStartTime < elapsedTime - 8000) {
            debrisStartTime = 0;
            return;
        }


        if (debrisStartTime > elapsedTime - 2000) {
            return;
        }

        if (debrisStartTime > elapsedTime - 6000) {
            for (int i = 0; i < 16; i++) {
                int slot = i + maxUnits + 8;
                // debrisHeight is the height, and only positive heights are still falling. The speed
                // grows by 64 each frame: a start of -768 becomes -832, then -896.
                if (debrisHeight[slot] > 0) {
                    debrisVelY[slot] -= 64;
                    debrisHeight[slot] += debrisVelY[slot];
                    if (debrisHeight[slot] <= 0) {
                        int sx = unitsToPixels(cellX[slot]);
                        int sy = unitsToPixels(cellY[slot]);
                        screenGraphics.setColor(0x000000);

                        drawVLine(screenGraphics, sx, sy - 3, sy + 3);
                    }
                }
            }
            return;
        }

        if (gameOver2) {
            debrisStartTime = 0;
            return;
        }

        // place the debris around the player's entities
        if (!debrisSpawned) {
            // The map centre counts as one extra member of the average, which also keeps the
            // divisor nonzero. With one entity at x 10000, avgX is (7040 + 10000) / 2 = 8520.
            int sumX = 7040;
            int sumY = 7040;
            int activeCount = 1;
            for (int entity = 0; entity < 20; entity++) {
                if (entityKind[entity] < 2 && entityCellCount[entity] > 0) {
                    sumX += entityX[entity];
                    sumY += entityPosY[entity];
                    activeCount++;
                }
            }
            int avgX = sumX / activeCount;
            int avgY = sumY / activeCount;
            for (int i = 0; i < 16; i++) {
                int slot = i + maxUnits + 8;
                cellX[slot] = avgX + randomMod(8448) - 4224;
                cellY[slot] = avgY + randomMod(8448) - 4224;
                // Second-wave heights run from 14080 up to 14080 + 14079/3 = 18773, which is lower
                // than the first wave's 14080..42238.
                debrisHeight[slot] = 14080 + randomMod(14080) / 3;
                debrisVelY[slot] = -768 - randomMod(768);
            }
            debrisSpawned = true;
            return;
        }

        for (int i = 0; i < 16; i++) {
            int slot = i + maxUnits + 8;
            if (debrisHeight[slot] > 0) {
                debrisVelY[slot] -= 64;
                debrisHeight[slot] += debrisVelY[slot];

                // impact
                if (debrisHeight[slot] <= 0) {
                    // Only second-wave impacts affect objects, within 3200 of the landing point.
                    damageNearbyUnits(cellX[slot], cellY[slot], 3200);
                    drawSprite(screenGraphics, 23, unitsToPixels(cellX[slot]), unitsToPixels(cellY[slot]));
                }
            }
        }
    }
    private boolean initialized;
    private boolean running;
    public static int gameState;
    private static long lastTickTime;
    public static int score;
    private static Image[] images;
    private static boolean vibrationEnabled;
    private static boolean isPaused = false;
    public static int keyState;
    private static boolean levelComplete;
    private static int[] startPointX = new int[2];
    private static int[] startPointY = new int[2];
    private static int[] endPointX = new int[2];
    private static int[] endPointY = new int[2];
    public static int currentLevel;
    public static int bonusScore;
    public static int highScore;
    public static byte[] attacksTaken = new byte[20];
    public static int[] speedScale = new int[20];
    public static int[] buildingRange = new int[8];
    public static int waveNumber;
    public static int swipeStartTime;
    public static int swipeSpeedX;
    public static int swipeSpeedY;
    public static int flashRadius;
    public static int flashX;
    public static int flashY;
    private static int unitX;
    private static int unitY;
    private static int moveStepX;
    private static int moveStepY;
    /**
     * unitX, unitY (the current unit's position), moveStepX, moveStepY and moveCost are
     * scratch values shared by the per-unit steps. A compute*Move call overwrites the step, and
     * the push, avoid and collision steps add to it, so they must run after it and before the next
     * unit starts.
     */
    private static int moveCost;
    private static boolean targetHeld;

    private static final void updateDragScroll() {
        if (sweepX != -1) {
            // The sweep point moves 320 up per call before testing, and the sweep ends once it
            // passes y 0. A unit inside the 448 by 1088 box is hit again on every call it stays
            // there, and cellHitTime is restamped each time.
            sweepY -= 320;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (cellLocked[unit] == 0 && cellUnitType[unit] != 0) {
                    int dx = cellX[unit] - sweepX;
                    int dy = cellY[unit] - sweepY;
                    if (abs(dx) < 448 && abs(dy) < 1088) {
                        drawSparks(unit, cellX[unit], cellY[unit], 0, 896);
                        cellHitTime[unit] = getElapsedTime();
                    }
                }
            }
            if (sweepY < 0) {
                sweepX = -1;
            }
        }
    }

    // Removes at most one flagged object per call, resuming the scan where it stopped.
    private static final void scanNextObject() {
        // scanIndex is the scan cursor, and -1 means no scan is pending. The cursor is advanced past a
        // removed unit before returning, so the next call does not test it again. rallyKiller is passed
        // as the killer.
        if (scanIndex != -1) {
            int removed = 0;
            do {
                if (removed >= 1) {
                    return;
                }
                if (cellLocked[scanIndex] == 0 && testCellFlag(scanIndex, 256)) {
                    killUnit(rallyKiller, scanIndex);
                    removed++;
                }
            } while (++scanIndex != maxUnits);
            scanIndex = -1;
        }
    }

    private static final void updateSwipe() {
        if (swipeStartTime != 0) {
            int age;
            // swipeStartTime holds the swipe's start time, and 0 means none. The swipe point moves only
            // for the first 1200, then holds until 8000, when a new swipe may start.
            if ((age = getElapsedTime() - swipeStartTime) > 8000) {
                swipeStartTime = 0;
                return;
            }
            if (age > 1200) {
                return;
            }
            swipeX += swipeSpeedX;
            swipeY += swipeSpeedY;
        }
    }

    private static final void damageNearbyUnits(int centerX, int centerY, int radius) {
        for (int unit = 0; unit < maxUnits; unit++) {
            // A unit in range is passed to applyDebrisHit only when randomMod(5) returns 0, so
            // not every unit is hit on a given call.
            if (cellLocked[unit] == 0 && isWithinRadius(cellX[unit] - centerX, cellY[unit] - centerY, radius) && randomMod(5) == 0) {
                applyDebrisHit(unit);
            }
        }
    }

    private static final void updateZigzagFlags() {
        // phase changes every 35 ticks and cycles through 0..19. At phase 0, or with two or fewer
        // fast units, every team is active. Otherwise alternating teams are active, and the parity
        // flips each step. Example: at phase 3, teams 1, 3, 5 and so on are active.
        int phase = animPhase / 35 % 20;
        for (int entity = 0; entity < 20; entity++) {
            entityActive[entity] = phase == 0 || (phase + entity) % 2 == 0 || fastUnitCount <= 2;
        }
    }

    private static final void moveUnits() {
        int elapsed = getElapsedTime();
        int orbitRadius = 80 + sin(elapsed / 120, 10);
        int orbitAngle = sin(elapsed / 150, 160);
        for (int entity = 0; entity < 20; entity++) {
            if (entityCellCount[entity] != 0) {
                // Teams of type 2 never move here.
                if (entityType[entity] != 2) {
                    int dx;
                    int dy;
                    int speed;
                    if (entityType[entity] == 1) {
                        dx = entityTargetX[entity] - entityX[entity];
                        dy = entityTargetY[entity] - entityPosY[entity];
                        speed = 64;
                    } else if (entityKind[entity] >= 2 && aiMode[entity] != 1) {
                        if (aiMode[entity] == 3) {
                            // dx and dy point from the map centre to the team, so aiMode 3 moves
                            // outward at twice the base speed.
                            dx = entityX[entity] - 7040;
                            dy = entityPosY[entity] - 7040;
                            speed = unitSpeed[4] * 2;
                        } else if (aiMode[entity] == 2) {
                            dx = entityX[entityTarget[entity]] - entityX[entity];
                            dy = entityPosY[entityTarget[entity]] - entityPosY[entity];
                            speed = unitSpeed[4];
                        } else {
                            if (!entityActive[entity]) {
                                // circle around the point halfway between the leader and the map centre
                                dx = (entityX[entityTarget[entity]] + 7040) / 2 + radiusFactor(cos(orbitAngle + 360 * entity / 20, orbitRadius)) - entityX[entity];
                                dy = (entityPosY[entityTarget[entity]] + 7040) / 2 + radiusFactor(sin(orbitAngle + 360 * entity / 20, orbitRadius)) - entityPosY[entity];
                            } else {
                                dx = entityX[entityTarget[entity]] - entityX[entity];
                                dy = entityPosY[entityTarget[entity]] - entityPosY[entity];
                            }
                            speed = unitSpeed[4];
                        }
                    } else {
                        dx = entityTargetX[entity] - entityX[entity];
                        dy = entityTargetY[entity] - entityPosY[entity];
                        if (entityKind[entity] < 2) {
                            speed = 320;
                        } else {
                            speed = unitSpeed[4];
                        }
                    }
                    for (int building = 0; building < 8; building++) {
                        // Building types 0 and 2 do not repel here, although handleBuildingCollisions
                        // still pushes against type 2.
                        if (buildingType[building] != 0 && buildingType[building] != 2) {
                            int offsetX = entityX[entity] - cellX[maxUnits + building];
                            int offsetY = (entityPosY[entity] - cellY[maxUnits + building]) * 3 / 2;
                            int radius = 896 + buildingRange[building];
                            if (isWithinRadius(offsetX, offsetY, radius)) {
                                int distSq = multiplyScaled(offsetX, offsetX) + multiplyScaled(offsetY, offsetY);
                                int push = divideScaled(multiplyScaled(radius, radius) - distSq, radius * 32);
                                int dist = isqrt(distSq);
                                int normalX = offsetX / dist;
                                int normalY = offsetY / dist;
                                dx += normalX * push;
                                dy += normalY * push;
                            }
                        }
                    }
                    // entityCellCount is non-zero here because of the check above, so the division
                    // cannot fail. Damping never drops below 16.
                    int damping = max(16, 64 - radiusFactor(attacksTaken[entity]) / (entityCellCount[entity] * 2));
                    int step = multiplyScaled(multiplyScaled(speed, speedScale[entity]), damping);
                    // attacksTaken is cleared after use, so a hit slows the team for this tick
                    // only.
                    attacksTaken[entity] = 0;
                    int divisor = computeMoveStep(dx, dy, step);
                    entityX[entity] += divideScaled(dx, divisor);
                    entityPosY[entity] += divideScaled(dy, divisor);
                }
            }
        }
    }

    // Approximates the length of (dx, dy) and returns the divisor that limits a step to maxStep.
    private static final int computeMoveStep(int dx, int dy, int maxStep) {
        int absX = abs(dx);
        int absY = abs(dy);
        int distance;
        // The length is estimated as max(2/3 of |x|+|y|, the larger axis). Example: (300, 400)
        // gives 466 against a true 500, and (300, 0) gives 300. The fixed 64 is returned when no
        // limiting is needed.
        if ((distance = max((absX + absY) * 2 / 3, max(absX, absY))) > maxStep) {
            return divideScaled(distance, maxStep);
        }
        return 64;
    }

    private static final int estimateDistance(int dx, int dy) {
        int absX = abs(dx);
        int absY = abs(dy);
        // Same estimate as computeMoveStep. Example: (300, 400) gives 466.
        return max((absX + absY) * 2 / 3, max(absX, absY));
    }

    /**
     * Returns how far offset falls short of range, with offset's sign. Example: range 896 gives
     * 596 for 300, -596 for -300, and 0 for 1000 or 0.
     */
    private static final int signedOverlap(int range, int offset) {
        if (offset > 0) {
            return max(0, range - offset);
        }
        if (offset < 0) {
            return min(0, -range - offset);
        }
        return 0;
    }

    public static final void releaseFollowers(int team, int remaining) {
        // Stops as soon as the team's count is at or below remaining. Locked members are skipped.
        if (entityCellCount[team] <= remaining) {
            return;
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            if (cellOwner[unit] == team && cellLocked[unit] == 0) {
                killUnit(-1, unit);
                if (entityCellCount[team] <= remaining) {
                    return;
                }
            }
        }
    }

    private static final void expireObject(int unit) {
        // The value -2000 marks a unit already expired, so it is moved off to (-64, -64) only
        // once.
        if (cellLocked[unit] < getTimerValue() - 1200 && cellLocked[unit] != -2000) {
            cellLocked[unit] = -2000;
            moveCell(unit, -64, -64);
        }
    }

    private static final void pushFromShockWave(int unit) {
        int radius = 0;
        // The ring is active only while flashRadius is below 90. Units between half the radius and
        // the full radius are moved away from the flash point by at most 256. Units in the inner
        // half are left alone.
        if (flashRadius < 90) {
            radius = radiusFactor(flashRadius);
        }
        int dx = flashX - cellX[unit];
        int dy = flashY - cellY[unit];
        if (isWithinRadius(dx, dy, radius) && !isWithinRadius(dx, dy, radius / 2)) {
            int divisor = computeMoveStep(dx, dy, 256);
            moveCell(unit, cellX[unit] - divideScaled(dx, divisor), cellY[unit] - divideScaled(dy, divisor));
        }
    }

    private static final void applyGravity(int unit) {
        // Position uses the old velocity before gravity adds 192, and the unit is clamped to the
        // floor at 14976. The kill is credited to cellPushedBy, the team that last shoved it.
        cellY[unit] += debrisVelY[unit];
        debrisVelY[unit] += 192;
        if (cellY[unit] >= 14976) {
            cellY[unit] = 14976;
            killUnit(cellPushedBy[unit], unit);
        }
    }

    private static final void computePathMove(int unit) {
        byte team = cellOwner[unit];
        if (cellFormationSlot[unit] != -1) {
            // move up into the slot ahead when its holder is gone
            if (cellFormationSlot[unit] % formationDepth[team] > 0) {
                for (int other = 0; other < maxUnits; other++) {
                    if (cellOwner[other] == team && cellFormationSlot[other] == cellFormationSlot[unit] - 1) {
                        if (cellLocked[other] != 0) {
                            cellFormationSlot[unit]--;
                            cellFormationSlot[other]++;
                        }
                        break;
                    }
                }
            }
            moveCost = unitSpeed[cellUnitType[unit]];
            if (entityKind[team] < 2) {
                moveCost *= 2;
            }
            // Slots fill columns of formationDepth depth, centred sideways. Example: formationSize 6 and
            // formationDepth 2 give three columns at sides -704, 0 and 704, with depth 704 per row
            // behind the leader.
            int side = 704 * (cellFormationSlot[unit] / formationDepth[team] * 2 - formationSize[team] / formationDepth[team] + 1) / 2;
            int depth = 704 * (cellFormationSlot[unit] % formationDepth[team]);
            int targetX = entityX[team] + multiplyScaled(dirYSin[team], side) - multiplyScaled(dirXCos[team], depth);
            int targetY = entityPosY[team] - multiplyScaled(dirXCos[team], side) - multiplyScaled(dirYSin[team], depth);
            int dx = targetX - unitX;
            int dy = targetY - unitY;
            int along;
            // If the slot lies behind along the facing, only the sideways part is kept and
            // quartered, so units do not back up.
            if ((along = multiplyScaled(dx, dirXCos[team]) + multiplyScaled(dy, dirYSin[team])) < 0) {
                dx = (dx - multiplyScaled(along, dirXCos[team])) / 4;
                dy = (dy - multiplyScaled(along, dirYSin[team])) / 4;
            }
            int divisor = computeMoveStep(dx / 5, dy / 5, moveCost / 2);
            moveStepX = divideScaled(dx / 5, divisor);
            moveStepY = divideScaled(dy / 5, divisor);
        }
    }

    private static final void computeGridMove(int unit) {
        byte team = cellOwner[unit];
        if (cellFormationSlot[unit] != -1) {
            moveCost = unitSpeed[cellUnitType[unit]] * 2;
            if (entityKind[team] < 2) {
                moveCost *= 2;
            }
            // Both axes are centred. Example: formationDepth 3 gives offsets -896, 0 and 896.
            int side = 896 * (cellFormationSlot[unit] / formationDepth[team] * 2 - formationDepth[team] + 1) / 2;
            int depth = 896 * (cellFormationSlot[unit] % formationDepth[team] * 2 - formationDepth[team] + 1) / 2;
            int targetX = entityX[team] + multiplyScaled(dirYSin[team], side) - multiplyScaled(dirXCos[team], depth);
            int targetY = entityPosY[team] - multiplyScaled(dirXCos[team], side) - multiplyScaled(dirYSin[team], depth);
            int dx = targetX - unitX;
            int dy = targetY - unitY;
            // The cap ignores the doubling applied to moveCost for kinds below 2.
            int divisor = computeMoveStep(dx / 5, dy / 5, unitSpeed[cellUnitType[unit]] * 2);
            moveStepX = divideScaled(dx / 5, divisor);
            moveStepY = divideScaled(dy / 5, divisor);
        }
    }

    private static final void computeJitterMove(int unit) {
        byte team = cellOwner[unit];
        // Each unit gets a fixed offset in -10..10 per axis. Example: unit 5 gets -9 and 5.
        int dx = entityX[team] - unitX + radiusFactor(unit * 17 % 21 - 10);
        int dy = entityPosY[team] - unitY + radiusFactor(unit * 3 % 21 - 10);
        int slowdown = entityType[team] == 3 ? 10 : 20;
        moveCost = entityType[team] == 3 ? 384 : unitSpeed[cellUnitType[unit]];
        if (entityKind[team] < 2) {
            moveCost *= 2;
        }
        int divisor = computeMoveStep(dx / slowdown, dy / slowdown, moveCost);
        moveStepX = divideScaled(dx / slowdown, divisor);
        moveStepY = divideScaled(dy / slowdown, divisor);
    }

    private static final void computeSwipeMove(int unit) {
        byte team = cellOwner[unit];
        byte leader = entityTarget[team];
        int dx = entityX[leader] - unitX;
        int dy = entityPosY[leader] - unitY;
        moveCost = unitSpeed[cellUnitType[unit]];
        if (entityKind[team] < 2) {
            moveCost *= 2;
        }
        int divisor = computeMoveStep(dx / 20, dy / 20, unitSpeed[cellUnitType[unit]]);
        moveStepX = divideScaled(dx / 20, divisor);
        moveStepY = divideScaled(dy / 20, divisor);
        // This starts a swipe only when none is active and the leader is within 3840. The per-call
        // velocity is the offset to the leader plus or minus up to 640, divided by 30.
        if (swipeStartTime == 0 && isWithinRadius(dx, dy, 3840)) {
            swipeStartTime = getElapsedTime();
            swipeX = cellX[unit];
            swipeY = cellY[unit];
            swipeSpeedX = (dx + randomMod(1280) - 640) / 30;
            swipeSpeedY = (dy + randomMod(1280) - 640) / 30;
            setCellFlag(unit, 4, true);
            attackTarget[unit] = (byte) findCellIndex(leader);
        }
    }

    private static final void computeReturnMove(int unit) {
        byte target;
        int dx;
        int dy;
        if ((target = attackTarget[unit]) == -1) {
            // dx and dy point from the target, or from the map centre when attackTarget is -1, to
            // the unit.
            dx = unitX - 7040;
            dy = unitY - 7040;
        } else {
            dx = unitX - cellX[target];
            dy = unitY - cellY[target];
        }
        moveCost = unitSpeed[cellUnitType[unit]] * 2;
        int divisor = computeMoveStep(dx, dy, unitSpeed[cellUnitType[unit]] * 2);
        moveStepX = divideScaled(dx, divisor);
        moveStepY = divideScaled(dy, divisor);
    }

    private static final void updateTargetLock(int unit) {
        byte team = cellOwner[unit];
        if (entityKind[team] < 2) {
            int dx = entityX[team] - unitX;
            int dy = entityPosY[team] - unitY;
            int divisor = computeMoveStep(dx / 10, dy / 10, 64);
            moveStepX = divideScaled(dx / 10, divisor);
            moveStepY = divideScaled(dy / 10, divisor);
        }
        // A target that is no longer live is dropped.
        if (cellLocked[attackTarget[unit]] != 0) {
            attackTarget[unit] = -1;
        }
    }

    private static final void pushNearbyObjects(int unit) {
        byte team = cellOwner[unit];
        int minColumn = max(0, toCellColumn(unitX - 1280));
        // The search window is ±1280 around the unit, clipped to grid cells 0..9.
        int maxColumn = min(9, toCellColumn(unitX + 1280));
        int minRow = max(0, toCellRow(unitY - 1280));
        int maxRow = min(9, toCellRow(unitY + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    // The value 255 marks an empty slot.
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0 && abs(cellX[other] - unitX) <= 1280
                            && abs(cellY[other] - unitY) <= 1280) {
                        int dx = unitX - cellX[other];
                        int dy = unitY - cellY[other];
                        byte otherTeam;
                        if ((otherTeam = cellOwner[other]) != team) {
                            int facing = multiplyScaled(dx, dirXCos[team]) + multiplyScaled(dy, dirYSin[team]);
                            if (isWithinRadius(dx, dy, 896)) {
                                // facing < 0 means the other unit lies ahead along the team's
                                // direction. It is shoved away and flagged 16, with the pushing
                                // team recorded in cellPushedBy.
                                if (facing < 0) {
                                    moveCell(other, cellX[other] - radiusFactor(sign(dx)), cellY[other] - radiusFactor(sign(dy)));
                                    setCellFlag(other, 16, true);
                                    cellPushedBy[other] = team;
                                }
                                // Within 672 the unit itself backs off one step from the enemy.
                                if (isWithinRadius(dx, dy, 672)) {
                                    moveStepX += radiusFactor(sign(dx));
                                    moveStepY += radiusFactor(sign(dy));
                                }
                            }
                            // An attack needs the enemy ahead and the pair of kinds enabled in
                            // hostilityMask.
                            if (abs(dx) < 1280 && abs(dy) < 1280 && facing < 0 && (hostilityMask & bitMask(entityKind[team], entityKind[otherTeam])) != 0) {
                                attackUnit(unit, other);
                            }
                        } else if (isWithinRadius(dx, dy, 448)) {
                            moveStepX += radiusFactor(sign(dx));
                            moveStepY += radiusFactor(sign(dy));
                        }
                    }
                }
            }
        }
    }

    private static final void holdTarget(int unit) {
        targetHeld = true;
    }

    private static final void attackNearbyObjects(int unit) {
        byte team = cellOwner[unit];
        int minColumn = max(0, toCellColumn(unitX - 1280));
        int maxColumn = min(9, toCellColumn(unitX + 1280));
        int minRow = max(0, toCellRow(unitY - 1280));
        int maxRow = min(9, toCellRow(unitY + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0) {
                        int dx = unitX - cellX[other];
                        int dy = unitY - cellY[other];
                        if (abs(dx) <= 1280 && abs(dy) <= 1280) {
                            int hitRadius;
                            // A unit last shoved by the other unit's team has a reduced kill
                            // radius of 224.
                            if (testCellFlag(unit, 16) && cellPushedBy[unit] == cellOwner[other]) {
                                hitRadius = 224;
                            } else {
                                hitRadius = 672;
                            }
                            if (isWithinRadius(dx, dy, hitRadius)) {
                                // Every live unit within the hit radius is passed to killUnit,
                                // whatever its team.
                                killUnit(team, other);
                            }
                            // Touching a member of a type 3 team makes it this unit's target and
                            // records that team as the pusher.
                            if (entityType[cellOwner[other]] == 3) {
                                setCellFlag(unit, 4, true);
                                attackTarget[unit] = (byte) other;
                                setCellFlag(unit, 16, true);
                                cellPushedBy[unit] = cellOwner[other];
                            }
                            targetHeld = true;
                        }
                    }
                }
            }
        }
    }

    private static final void avoidNearbyObjects(int unit) {
        byte team = cellOwner[unit];
        int minColumn = max(0, toCellColumn(unitX - 1280));
        int maxColumn = min(9, toCellColumn(unitX + 1280));
        int minRow = max(0, toCellRow(unitY - 1280));
        int maxRow = min(9, toCellRow(unitY + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0) {
                        byte otherTeam = cellOwner[other];
                        int dx = unitX - cellX[other];
                        int dy = unitY - cellY[other];
                        if (team == otherTeam) {
                            // keep some spacing between units of the same team
                            if (isWithinRadius(dx, dy, 1120)) {
                                int distance = estimateDistance(dx, dy);
                                int gap = 1120 - distance;
                                if (distance > 0 && gap > 0) {
                                    // The push grows with the gap. Example: dx 560, dy 0 gives 560
                                    // * 560 / 560 / 4 = 140.
                                    moveStepX += dx * gap / distance / 4;
                                    moveStepY += dy * gap / distance / 4;
                                }
                            }
                        } else {
                            int absX = abs(dx);
                            int absY = abs(dy);
                            if (absX <= 1280 && absY <= 1280) {
                                if (attackTarget[unit] != other) {
                                    if (absX < 896 && absY < 896) {
                                        moveStepX += signedOverlap(896, dx) / 4;
                                        moveStepY += signedOverlap(896, dy) / 4;
                                    }
                                    // A target is taken only when none is held, cellUnitType is not 5,
                                    // the kinds are enabled, and either the team's kind is 2 or
                                    // more or the other unit's cellTargetedBy bit for this team is set.
                                    if (attackTarget[unit] == -1 && cellUnitType[unit] != 5 && (hostilityMask & bitMask(entityKind[team], entityKind[otherTeam])) != 0
                                            && (entityKind[team] >= 2 || (cellTargetedBy[other] & 1 << team) != 0)) {
                                        attackTarget[unit] = (byte) other;
                                        targetHeld = true;
                                    }
                                } else {
                                    targetHeld = true;
                                    // turnIfReady turns this unit toward its target.
                                    turnIfReady(unit, -dx, -dy);
                                    if (abs(dx) <= 1280 && abs(dy) <= 1280) {
                                        // At exactly 1280 on an axis the unit backs off instead of
                                        // attacking.
                                        if (abs(dx) < 1280 && abs(dy) < 1280) {
                                            attackUnit(unit, other);
                                        } else {
                                            moveStepX -= 2 * radiusFactor(sign(dx));
                                            moveStepY -= 2 * radiusFactor(sign(dy));
                                        }
                                    } else {
                                        attackTarget[unit] = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void handleBuildingCollisions(int unit) {
        for (int building = 0; building < 8; building++) {
            if (buildingType[building] != 0) {
                int dx = unitX - cellX[maxUnits + building];
                // Scaling dy by 3/2 squashes the zone into an ellipse that reaches only two thirds
                // of the radius vertically. Example: radius 672 reaches 448 up and down.
                int dy = (unitY - cellY[maxUnits + building]) * 3 / 2;
                int radius = 448 + buildingRange[building];
                if (isWithinRadius(dx, dy, radius)) {
                    if (buildingType[building] == 3) {
                        // A unit deep inside a type 3 building gets flag 8 and an upward
                        // debrisVelY of -64, which applyGravity then accelerates downward.
                        // Example: range 0 gives radius 448 and an inner zone of 448 * 4 / 5 =
                        // 358.
                        if (isWithinRadius(dx, dy, radius * 4 / 5)) {
                            setCellFlag(unit, 8, true);
                            debrisVelY[unit] = -64;
                            return;
                        }
                        // In the outer ring of a type 3 building, units with flag 4 pass without
                        // being pushed. Units with flag 16 lose the flag and skip the push for
                        // this call.
                        if (testCellFlag(unit, 4)) {
                            return;
                        }
                        if (testCellFlag(unit, 16)) {
                            setCellFlag(unit, 16, false);
                            return;
                        }
                    }
                    int distSq = multiplyScaled(dx, dx) + multiplyScaled(dy, dy);
                    int push = divideScaled(multiplyScaled(radius, radius) - distSq, radius * 4);
                    int norm = sqrt(distSq);
                    int normalX = divideScaled(dx, norm);
                    int normalY = divideScaled(dy, norm);
                    int oldStepX = moveStepX;
                    int oldStepY = moveStepY;
                    int approach = multiplyScaled(normalX, moveStepX) + multiplyScaled(normalY, moveStepY);
                    // push is zero on the rim and grows toward the centre. Subtracting approach /
                    // 2 cancels half of the step's component along the normal.
                    moveStepX += multiplyScaled(normalX, push - approach / 2);
                    moveStepY += multiplyScaled(normalY, push - approach / 2);
                    if (buildingType[building] != 3) {
                        // deflect sideways along the obstacle's edge
                        int turn = sign(multiplyScaled(normalY, oldStepX) - multiplyScaled(normalX, oldStepY));
                        if (approach < 0) {
                            moveStepX -= multiplyScaled(normalY, approach) * turn / 8;
                            moveStepY += multiplyScaled(normalX, approach) * turn / 8;
                        }
                    }
                }
            }
        }
    }

    private static int[] valueTable = new int[72];
    public static int pendingIndex = -1;
    public static int modeSetting = 3;
    private static int stateTimer;
    private static int stateValue;
    private static boolean needsRepaint;
    private static long startTimeMillis;
    public static int scoreCount;
    public static int timeCount;
    public static int stageCount;
    private static int[] savedValues = new int[6];
    private static boolean frozen;
    private static boolean bombEnabled;
    public static int pendingState;
    public static final int[] hitDamage = {10, 5, 30, 10, 10};
    public static final int[] strongHitDamage = {20, 20, 30, 15, 20};
    public static int currentStage;
    public static int[] entityValues = new int[20];
    public static byte[] attackTarget = new byte[maxUnits];
    public static byte[] cellSubType = new byte[maxUnits];
    public static byte[][][] tileGrid = new byte[10][10][8];
    public static byte[] objectKinds = new byte[8];
    public static int[] objectRadius = new int[8];
    public static int fastUnitKills;
    public static int bombKills;
    public static int airUnitKills;
    public static boolean showGrid;
    public static int trailStartTime;
    public static int trailX;
    public static int trailY;
    public static int bannerX;
    public static int bannerY;
    public static int messageStartTime;
    private static int stepX;
    private static int stepY;

    /**
     * Position, step and cost for this tick are staged in statics (unitX, unitY, moveStepX,
     * moveStepY, moveCost) that the move helpers read and change, so the reset below must come before
     * any of them runs.
     */
    private static final void stepUnit(int unit) {
        byte entity = cellOwner[unit];
        byte side = entityKind[entity];
        moveStepX = 0;
        moveStepY = 0;
        moveCost = 64;
        byte type = entityType[entity];
        byte state = cellUnitType[unit];
        int currentX = cellX[unit];
        int currentY = cellY[unit];
        unitX = currentX;
        unitY = currentY;
        boolean nearBanner = false;
        if ((side < 2)) {
            int now = getElapsedTime();

            if (entityType[entity] == 2) {
                // The cutoff moves back by the unit index, 3 per slot for type 2 and 6 per slot
                // otherwise. For example, unit 10 of type 2 gets flag 1 only when slot A is older
                // than now minus 730. Type 2 sets flag 1 and other types clear it.
                if ((getFormationTime(entityKind[entity]) < (now - 700) - unit * 3)) {
                    setCellFlag(unit, 1, true);
                }
            } else if ((getFormationTime(entityKind[entity]) < (now - 700) - unit * 6)) {
                setCellFlag(unit, 1, false);
            }
            int bannerOffsetX = currentX - bannerX;
            int bannerOffsetY = currentY - bannerY;
            // Flag 128 marks units of sides 0 and 1 within 2240 of the banner while swipeStartTime is
            // nonzero. The same result later doubles the movement speed factor and adds the banner
            // pull.
            nearBanner = swipeStartTime != 0 && isWithinRadius(bannerOffsetX, bannerOffsetY, 2240);
            setCellFlag(unit, 128, nearBanner);
        }
        if (!testCellFlag(unit, 1)) {
            if (testCellFlag(unit, 4)) {
                computeReturnMove(unit);
            } else if (state == 5) {
                computeSwipeMove(unit);
            } else if (type == 1) {
                computePathMove(unit);
            } else if (type == 4) {
                computeGridMove(unit);
            } else if (type != 2) {
                if (attackTarget[unit] == -1) {
                    computeJitterMove(unit);
                } else {
                    updateTargetLock(unit);
                }
            }
        }
        unitX += moveStepX;
        unitY += moveStepY;
        targetHeld = false;
        if (state == 6) {
            attackNearbyObjects(unit);
        } else if (testCellFlag(unit, 4)) {
            holdTarget(unit);
        } else if (type == 1) {
            pushNearbyObjects(unit);
        } else if (type != 2) {
            avoidNearbyObjects(unit);
        }
        if (!targetHeld) {
            attackTarget[unit] = -1;
        }
        handleBuildingCollisions(unit);
        if (nearBanner) {
            // Pull the unit toward the banner while it is active
            int bannerDx = unitX - bannerX;
            int bannerDy = unitY - bannerY;
            int hypotenuse = estimateDistance(bannerDx, bannerDy);
            // timeFactor is 0 at time swipeStartTime, peaks at 4500 when 4500 has passed since swipeStartTime, and
            // is back to 0 after 9000. For example, 2250 after swipeStartTime it is 2250, so the reward
            // term is halved.
            int timeFactor = 4500 - abs(getElapsedTime() - swipeStartTime - 4500);
            // The strength is unitSpeed for this unit's cellUnitType times 3, scaled by timeFactor/4500,
            // then scaled by a distance factor capped at 64.
            int pull = multiplyScaled(unitSpeed[cellUnitType[unit]] * 3 * timeFactor / 4500, min(64, (64 - (divideScaled(hypotenuse, 2240))) * 2));
            // The pull is split across the axes in proportion to the offset from the banner over
            // its length.
            moveStepX += bannerDx * pull / hypotenuse;
            moveStepY += bannerDy * pull / hypotenuse;
        }
        moveCost = min(moveCost, multiplyScaled(speedScale[entity], 320));
        if (side < 2) {
            // Steps leading away from the map centre are slowed down
            if (abs(currentX + moveStepX - 7040) > abs(currentX - 7040)) {
                moveStepX = (moveStepX * 3) / 4;
            }
            if (abs(currentY + moveStepY - 7040) > abs(currentY - 7040)) {
                moveStepY = (moveStepY * 3) / 4;
            }
        }
        int speedFactor = nearBanner ? 2 : 1;
        int speed = computeMoveStep(moveStepX, moveStepY, moveCost) * speedFactor;
        // Flag 2 is set only when one step component exceeds 16 in either direction.
        setCellFlag(unit, 2, abs(moveStepX) > 16 || abs(moveStepY) > 16);
        moveCell(unit, currentX + divideScaled(moveStepX, speed), currentY + divideScaled(moveStepY, speed));
        // Facing priority: a unit with flag 4 turns along its own step; entity type 1
        // turns along the entity's direction; otherwise only a unit with no attack target turns.
        // Sides 0 and 1 turn along the step, and other sides turn toward the point held by the
        // entity's entityTarget.
        if (testCellFlag(unit, 4)) {
            turnIfReady(unit, moveStepX, moveStepY);
        } else if (entityType[entity] == 1) {
            turnIfReady(unit, dirXCos[entity], dirYSin[entity]);
        } else if (attackTarget[unit] == -1) {
            if (side < 2) {
                turnIfReady(unit, moveStepX, moveStepY);
            } else {
                turnIfReady(unit, entityX[entityTarget[entity]] - currentX,
                        entityPosY[entityTarget[entity]] - currentY);
            }
        }
        // Flag 32 is set further down once a unit has been strictly inside 0..14080. After that, a
        // unit is released only when it is 1280 or more outside the map. The check uses the
        // position from before this tick's move. The early return keeps flag 32 from being set
        // again.
        if (testCellFlag(unit, 36)) {
            boolean withinOuterBounds = currentX > -1280 && currentX < 15360 && currentY > -1280 && currentY < 15360;
            if (!withinOuterBounds) {
                releaseCell(unit);
            }
            return;
        }
        boolean onMap = currentX > 0 && currentX < 14080 && currentY > 0 && currentY < 14080;
        if (onMap) {
            setCellFlag(unit, 32, true);
        }
    }

    private static final void updateUnits() {
        // startPulse sets flashRadius to 1. Growing by 5 per call, it passes 100 after 20 calls
        // and switches off. Until then, units of side 2 and above steer toward the pointer instead
        // of stepping.
        if (flashRadius > 0) {
            flashRadius += 5;
            if (flashRadius > 100) {
                flashRadius = 0;
            }
        }
        // Locked (dead) slots only expire. The pulse takes precedence over flag 8 gravity, and
        // only units that match neither case take a normal step.
        for (int unit = 0; unit < maxUnits; unit++) {
            if (cellLocked[unit] != 0) {
                expireObject(unit);
            } else if ((flashRadius > 0) && (entityKind[cellOwner[unit]] >= 2)) {
                pushFromShockWave(unit);
            } else if (testCellFlag(unit, 8)) {
                applyGravity(unit);
            } else {
                stepUnit(unit);
            }
        }
    }

    public static final void turnIfReady(int unit, int dx, int dy)
    {
        int currentTime;
        // A unit turns at most once per 200 time units. cellTurnTime is updated only when it actually
        // turns.
        if ((currentTime = getElapsedTime()) - cellTurnTime[unit] < 200) {
            return;
        }
        cellTurnTime[unit] = currentTime;
        updateCellFacing(unit, dx, dy);
    }

    public static final void applyDebrisHit(int unit) {
        if (testCellFlag(unit, 8)) {
            return;
        }
        int strength;
        // debrisDamage is 0 for type 2, so debris hits never damage that type.
        if ((strength = debrisDamage[entityType[cellOwner[unit]]] * 10) == 0) {
            return;
        }
        byte side = entityKind[cellOwner[unit]];
        if ((side) < 2 && (getShieldTime(side) != 0 || isShieldActive(side))) {
            return;
        }
        int damage;
        // A roll of 0 misses completely: no sparks, no cellFrameHits change and no damage timestamp.
        if ((damage = randomMod(strength * 2)) > 0) {
            drawSparks(unit, cellX[unit], cellY[unit], 0, 0);
            cellFrameHits[unit] += 3;
            cellHitTime[unit] = getElapsedTime();
            // In fastMode, health is only taken while the entity has more than 1 charge (2 when
            // the menu is visible). The other hit effects still apply.
            if (!fastMode || entityCellCount[cellOwner[unit]] > (twoPlayer ? 1 : 2)) {
                cellHealth[unit] -= damage;
            }
            if (cellHealth[unit] <= 0) {
                // Killer -1 means no kill credit, commands or streak counts in killUnit.
                killUnit(-1, unit);
            }
        }
    }

    public static final void drawExplosion(Graphics graphics, int x, int y, int dx, int dy) {
        int segments = randomMod(5) + 4;
        for (int i = 0; i < segments; i++) {
            // With i below segments, i*3/segments stays under 3, so the radius runs from 3 down to
            // 1 and the division below never sees 0. For example, 4 segments give radii 3, 3, 2,
            // 1.
            int radius = 3 - i * 3 / segments;
            graphics.fillArc(unitsToPixels(x) - radius, unitsToPixels(y) - radius, radius * 2, radius * 2, 0, 360);
            dx += randomMod(384) - 192;
            dy += randomMod(384) - 192;
            int divisor;
            // The random walk step is shrunk whenever its larger component exceeds the current
            // radius.
            if ((divisor = max(abs(dx), abs(dy)) / radius) != 0) {
                dx = scaleRatio(dx, divisor);
                dy = scaleRatio(dy, divisor);
            }
            x += dx;
            y += dy;
        }
        // Start a trail at the end point if none is running
        if (trailStartTime == -1) {
            trailStartTime = getElapsedTime();
            trailX = x;
            trailY = y;
        }
    }

    public static final void drawTrail() {
        if (trailStartTime != -1) {
            Graphics graphics = screenGraphics;
            int overObject = 0;
            for (int i = 0; i < 8; i++) {
                if (buildingType[i] == 3 && isWithinRadius(trailX - cellX[i + maxUnits], trailY - cellY[i + maxUnits], buildingRange[i])) {
                    overObject = 1;
                    break;
                }
            }
            int nextY;
            int nextX;
            // Over a kind 3 object the trail runs down 192 per call until it passes y 14080.
            // Elsewhere it drips 64 per call and ends 2250 after it started.
            if (overObject != 0) {
                graphics.setColor(4456448);
                nextY = trailY + 192;
                nextX = trailX + randomMod(64) - 32;
                if (trailY > 14080) {
                    trailStartTime = -1;
                }
            } else {
                graphics.setColor(5570560);
                nextY = trailY + 64;
                nextX = trailX + randomMod(64) * 2 - 64;
                if (getElapsedTime() - trailStartTime > 2250) {
                    trailStartTime = -1;
                }
            }
            // The 128 and 64 added before conversion give each trail piece a minimum size.
            graphics.fillRect(unitsToPixels(trailX), unitsToPixels(trailY), unitsToPixels(abs(nextX - trailX) + 128), unitsToPixels(abs(nextY - trailY) + 64));
            trailX = nextX;
            trailY = nextY;
        }
    }

    public static final void drawSparks(int unit, int x, int y, int dx,
            int dy)
    {
        // hitEffectLevel 0 draws no hit effects at all, and 1 draws the specks without the
        // explosion.
        if (hitEffectLevel != 0) {
            Graphics graphics;
            (graphics = screenGraphics).setColor(randomMod(2) == 0 ? 3342336 : 5570560);
            if (hitEffectLevel != 1) {
                drawExplosion(graphics, x, y, -dx, -dy);
            }
            int pixelX = unitsToPixels(x);
            int pixelY = unitsToPixels(y);
            // The specks are spread along the reversed hit vector, at a random 0 to 99 percent of
            // its length.
            int pixelDx = -unitsToPixels(dx);
            int pixelDy = -unitsToPixels(dy);
            for (int i = 0; i < 2; i++) {
                int percent = randomMod(100);
                graphics.fillRect(pixelX + randomMod(13) - 6 + pixelDx * percent / 100, pixelY + randomMod(13) - 6 + pixelDy * percent / 100, 2, 2);
            }
            for (int i = 0; i < 4; i++) {
                int percent = randomMod(100);
                graphics.fillRect(pixelX + randomMod(15) - 7 + pixelDx * percent / 100, pixelY + randomMod(15) - 7 + pixelDy * percent / 100, 1, 1);
            }
        }
    }


    public static final void attackUnit(int attacker, int target) {
        if (testCellFlag(target, 8)) {
            return;
        }
        int currentTime = getElapsedTime();
        byte attackerEntity = cellOwner[attacker];
        byte targetEntity = cellOwner[target];
        int dx = cellX[attacker] - cellX[target];
        int dy = cellY[attacker] - cellY[target];
        // attacksTaken counts every attempt that passes the flag 8 check, including ones rejected
        // by the rules below.
        attacksTaken[targetEntity]++;
        int direction = directionFlags(-dx, -dy);
        // direction points from attacker to target. A difference under 3 from the target's facing
        // counts as the stronger hit that uses strongHitDamage instead of hitDamage.
        int strongHit = abs(angleDifference(cellFacing[target], direction)) < 3 ? 1 : 0;
        byte targetSide = entityKind[targetEntity];
        if (targetSide < 2) {
            // For sides 0 and 1, hits build up in cellFrameHits, 1 each for an entity marked in the
            // attacker's cellTargetedBy and 2 otherwise. Health is untouched until cellFrameHits reaches 2.
            if ((cellTargetedBy[attacker] & 1 << targetEntity) != 0) {
                cellFrameHits[target]++;
            } else {
                cellFrameHits[target] += 2;
            }
            if (cellFrameHits[target] < 2 || getShieldTime(targetSide) != 0 || isShieldActive(targetSide)) {
                return;
            }
        }
        if (cellFrameHits[target] < 3 && strongHit == 0 && cellUnitType[target] == 0 && entityType[attackerEntity] != 3) {
            return;
        }
        // Each target takes damage at most once per 200 time units, whatever the number of
        // attackers.
        if (currentTime - cellHitTime[target] < 200) {
            return;
        }
        cellHitTime[target] = currentTime;
        cellHitDirection[target] = (byte) direction;
        if (cellUnitType[target] != 6) {
            attackTarget[target] = (byte) attacker;
            drawSparks(target, cellX[target], cellY[target], dx, dy);
        }
        int damage = 0;
        if (strongHit != 0) {
            // For example, target type 0 hit from the facing side by a type 3 attacker with
            // cellUnitType 4 gives 20 * 3 * 20 = 1200. The health loss is then 600 plus
            // randomMod(1200).
            damage = strongHitDamage[entityType[targetEntity]] * attackMultiplier[entityType[attackerEntity]]
                    * unitDamage[cellUnitType[attacker]];
        } else {
            damage = hitDamage[entityType[targetEntity]] * attackMultiplier[entityType[attackerEntity]] * unitDamage[cellUnitType[attacker]];
        }
        if ((cellTargetedBy[attacker] & 1 << targetEntity) != 0) {
            damage /= 2;
        }
        if ((cellTargetedBy[target] & 1 << attackerEntity) != 0 || entityType[attackerEntity] == 1) {
            damage *= 2;
        }
        if (damage > 0) {
            cellHealth[target] -= damage / 2 + randomMod(damage);
        }
        if (cellHealth[target] <= 0) {
            killUnit(attackerEntity, target);
            attackTarget[attacker] = -1;
        }
    }

    private static final int angleDifference(int from, int to) {
        int difference;
        // Folds the difference into -4..4 for 8 directions. For example, 1 minus 7 gives -6, which
        // becomes 2.
        if ((difference = directionIndex(from) - directionIndex(to)) < -4) {
            difference += 8;
        }
        if (difference > 4) {
            difference -= 8;
        }
        return difference;
    }

    public static final void setMessage(String message) {
        messageText = message;
        // A null message clears the timer along with the text.
        if (message == null) {
            messageStartTime = 0;
        } else {
            messageStartTime = getElapsedTime();
        }
    }

    public static final void resetSide(int side) {
        for (int i = 0; i < 20; i++) {
            if (entityKind[i] == side) {
                entityType[i] = 3;
            }
        }
        // The current formation is kept in savedFormation unless it already holds 2 or 3, so a reset does not overwrite
        // the saved value with a reset value.
        if (getCurrentFormation(side) != 3 && getCurrentFormation(side) != 2) {
            setSavedFormation(side, getCurrentFormation(side));
        }
        setChosenFormation(side, 3);
        setCurrentFormation(side, 3);
        setCommandRadius(side, 3520);
        setForcedFormationTime(side, getElapsedTime());
        resetSelection();
    }

    public static final void healSide(int side) {
        resetSide(side);
        int spawnIndex = 0;
        // Restores health for every live unit of the side. spawnIndex ends on the last such unit,
        // or stays 0 when there is none.
        for (int k = 0; k < maxUnits; k++) {
            if ((entityKind[cellOwner[k]] != side) || (cellLocked[k] != 0)) {
                continue;
            }
            cellHealth[k] = (short) unitHealth[cellUnitType[k]];
            spawnIndex = k;
        }
        for (int k = 0; k < maxUnits; k++) {
            if ((cellLocked[k] == 0) && (entityKind[cellOwner[k]] >= 2)
                    && isWithinRadius(cellX[k] - cellX[spawnIndex], cellY[k] - cellY[spawnIndex], 3200)) {
                setCellFlag(k, 4, true);
                attackTarget[k] = (byte) spawnIndex;
            }
        }
        setMessage(getString(161));
    }

    private static final void spawnHero(int side) {
        resetSide(side);
        int spawnIndex = 0;
        // Only the first live unit of the side is restored, and its slot index is stored in heroCell.
        for (int slot = 0; slot < maxUnits; slot++) {
            if ((entityKind[cellOwner[slot]] != side) || (cellLocked[slot] != 0)) {
                continue;
            }
            cellHealth[slot] = (short) unitHealth[cellUnitType[slot]];
            spawnIndex = slot;
            heroCell = slot;
            heroRespawnTime = (getElapsedTime() + 1000);
            statusText = null;
            break;
        }
        for (int k = 0; k < maxUnits; k++) {
            if ((cellLocked[k] == 0) && (entityKind[cellOwner[k]] >= 2)
                    && isWithinRadius(cellX[k] - cellX[spawnIndex], cellY[k] - cellY[spawnIndex], 3200)) {
                setCellFlag(k, 4, true);
                attackTarget[k] = (byte) spawnIndex;
            }
        }
        setMessage(getString(162));
    }

    public static final void spawnNewTroops(int entity, int x, int y) {
        setMessage(getString(166));
        addStat(entityKind[entity], 10, 2);
        for (int j = 0; j < 2; j++) {
            GameRenderer.spawn(findFreeCell(), 0, entity, x, y);
        }
    }

    public static final void startPulse(int x, int y) {
        setMessage(getString(163));
        flashRadius = 1;
        flashX = x;
        flashY = y;
    }

    public static final void activateShield(int side) {
        setMessage(getString(165));
        setShieldTime(side, getElapsedTime());
    }

    public static final void rallyUnits(int amount) {
        setMessage(getString(167));
        for (int i = 0; i < maxUnits; i++) {
            if (cellLocked[i] == 0 && entityKind[cellOwner[i]] >= 2) {
                setCellFlag(i, 256, true);
            }
        }
        rallyKiller = amount;
        scanIndex = 0;
    }

    public static final void runCommand(int entity, int command, int x, int y) {
        byte side;
        setCommandRadius(side = entityKind[entity], 3520);
        // Commands 3 and any value outside 0..7 only reset the spawn height.
        switch (command) {
            case 0:
                healSide(side);
                break;
            case 1:
                startPulse(x, y);
                break;
            case 2:
                activateShield(side);
                break;
            case 4:
                spawnNewTroops(entity, x, y);
                break;
            case 5:
                // The entity index is passed as the rally amount.
                rallyUnits(entity);
                break;
            case 6:
                addStat(side, 0, 1);
                break;
            case 7:
                addStat(side, 1, 1);
                break;
        }
    }

    public static final void killUnit(int killer, int unit) {
        // Any kill within 1000 of lastKillTime, before or after it, is ignored entirely, including
        // locking the slot.
        if (abs(getElapsedTime() - lastKillTime) / 1000 < 1) {
            return;
        }
        cellLocked[unit] = getTimerValue();
        if ((roundSituation == 1) || (roundSituation == 5)) {
            roundSituation = 2;
        }
        // entityKind of the victim's team gives its side.
        byte victimTeam = cellOwner[unit];
        entityCellCount[victimTeam]--;
        byte victimSide = entityKind[victimTeam];
        if (killer != -1) {
            byte killerSide;
            // killer is an entity index. Only sides 0 and 1 gain command, bonus and streak credit.
            if ((killerSide = entityKind[killer]) < 2) {
                setCellFlag(unit, 64, true);
                if (cellCommand[unit] != -1) {
                    runCommand(killer, cellCommand[unit], cellX[unit], cellY[unit]);
                }
                if (getArmySize(killerSide) == 1) {
                    addStat(killerSide, 7, 1);
                }
                if (cellUnitType[unit] == 6) {
                    addStat(killerSide, 2, 1);
                } else if (cellUnitType[unit] == 5) {
                    addStat(killerSide, 3, 1);
                } else if (cellUnitType[unit] == 4) {
                    addStat(killerSide, 4, 1);
                }
                if (cellUnitType[unit] == 0) {
                    addStat(killerSide, 5, 1);
                } else {
                    addStat(killerSide, 6, 1);
                }
                setStreakTime(killerSide, getElapsedTime());
                setKillStreak(killerSide, getKillStreak(killerSide) + 1);
                setStat(killerSide, 14, max(getStat(killerSide, 14), getKillStreak(killerSide)));
                // Streak rewards fire exactly at 20 and 40. Table 14 keeps the best streak.
                if (getKillStreak(killerSide) == 20) {
                    addStat(killerSide, 12, 1);
                    setMessage(getString(168));
                }
                if (getKillStreak(killerSide) == 40) {
                    addStat(killerSide, 13, 1);
                    setMessage(getString(169));
                }
            }
            if ((gameMode == 0) && getArmySize(0) == 0) {
                setQueuedKey(45);
            }
        }
        if (victimSide < 2) {
            setArmySize(victimSide, getArmySize(victimSide) - 1);
            addStat(victimSide, 8, 1);
            // Reaching 1 brings in the hero and reaching 3 a wave unless the entity is already
            // type 3. Reaching 0 records the time in seconds to table 11.
            if (getArmySize(victimSide) == 1) {
                spawnHero(victimSide);
            } else if ((getArmySize(victimSide) == 3) && (entityType[victimTeam] != 3)) {
                healSide(victimSide);
            } else if (getArmySize(victimSide) == 0) {
                setStat(victimSide, 11, getElapsedTime() / 1000);
                setMessage(null);
            }
        } else {
            if (cellUnitType[unit] == 6) {
                bombCount--;
                bombKills++;
            } else if (cellUnitType[unit] == 5) {
                airUnitCount--;
                airUnitKills++;
            } else {
                fastUnitCount--;
                fastUnitKills++;
                // After the kill has lowered the entity's charges, each surviving unit of the same
                // entity whose charge count is below its random limit gets flag 4 and targets the
                // killer. The limits are 1..4 for cellUnitType 1, 1..3 for 2 and 1..2 for 3.
                for (int i = 0; i < maxUnits; i++) {
                    if (cellLocked[i] != 0) {
                        continue;
                    }
                    if (cellOwner[i] == victimTeam) {
                        int retreatLimit = 0;

                        if (cellUnitType[i] == 1) {
                            retreatLimit = randomMod(4) + 1;
                        }
                        if (cellUnitType[i] == 2) {
                            retreatLimit = randomMod(3) + 1;
                        }
                        if (cellUnitType[i] == 3) {
                            retreatLimit = randomMod(2) + 1;
                        }
                        if (entityCellCount[victimTeam] < retreatLimit) {
                            setCellFlag(i, 4, true);
                            attackTarget[i] = (byte) findCellIndex(killer);
                        }
                    }
                }

            }
        }
        int pixelX = unitsToPixels(cellX[unit]);
        int pixelY = unitsToPixels(cellY[unit]);
        if (hitEffectLevel != 0) {
            Graphics graphics = screenGraphics;
            if (hitEffectLevel != 1) {
                drawSpriteAt(graphics, 29, pixelX, pixelY, randomMod(8));
            }
            graphics.setColor(randomMod(2) == 0 ? 3342336 : 5570560);
            for (int i = 0; i < 5; i++) {
                graphics.fillRect(pixelX + randomMod(15) - 7, pixelY + randomMod(15) - 7, 2, 2);
            }
            for (int i = 0; i < 10; i++) {
                graphics.fillRect(pixelX + randomMod(19) - 9, pixelY + randomMod(19) - 9, 1, 1);
            }
        }
    }

    public boolean cheatEnabled;

    public final void handleCheatCode(int code) {
        if (cheatEnabled) {
            if (code == 39200) {
                unlockChallenge(0);
                unlockChallenge(1);
                unlockChallenge(2);
            } else if (code == 39189) {
                unlockEverything();
            } else {
                // 4656 is 0x1230, so the low nibble chooses soloCampaignStage. For example, 4658 gives 1,
                // clamped to 0..6.
                if ((code & 0xfff0) == 4656) {
                    soloCampaignStage = clamp((code & 0xf) - 1, 0, 6);
                    coopCampaignStage = soloCampaignStage;
                }
                // The remaining codes act only in state 13.
                if (getStateIndex() == 13) {
                    if (code == 30770) {
                        finishRound(getElapsedTime());
                    } else {
                        if (code == 13976) {
                            activateShield(0);
                            if (twoPlayer) {
                                activateShield(1);
                            }
                        }
                        if (code == 13974) {
                            rallyUnits(0);
                        }
                        if (code == 38160) {
                            showGrid = !showGrid;
                        }
                        if (gameMode == 1) {
                            if (code == 30802) {
                                finishCampaignLevel(getElapsedTime());
                            } else if (code == 30758) {
                                for (;;) {
                                    if (campaignStage(twoPlayer) >= 5) {
                                        break;
                                    }
                                    advanceCampaignStage(twoPlayer);
                                }

                                currentStage = 5;
                                finishCampaignLevel(getElapsedTime());
                            }
                        }
                    }
                }
            }
        }
    }

    public final void restartLevel() {
        resetTimers();
        gameState = 1;
    }

  private static int frameHeight;
  private static int frameLength;
  private static int reserveCount;
  private static int heldKey = 0;
  private static int[] keyQueue = new int[16];

  public static byte[] cellFormationSlot = new byte[maxUnits];

  public static int levelTime;


  public static final int[] burstOffsets = { 50, 95, 40, 60, 25, 85, 5, 45, 35, 70 };

  public static int[] drawOrder = new int[entryCount];

  public final void updateTimers()
  {
    levelTime = getElapsedTime();
    syncTimers();
  }

  public final void enterGameState() {
    if (gameState < 1) {
      restartLevel();
    }

    initGameData();

    gameState = 2;
  }

  public final void showMenu()
  {
    playSituationSound(1);
  }

  public final void enterPlayState()
  {
    // This raises the state to 2 first, and enterGameState in turn runs restartLevel only from
    // state 0. Each lower step therefore runs once and in order.
    if (gameState < 2) {
      enterGameState();
    }
    prepareLevel();
    prepareHud();
    startGameTimer();
    gameState = 3;
  }

  public final void playRoundSound()
  {
    playSituationSound(roundSituation);
    GameRenderer.refresh();
  }

  public final void exitPlayState()
  {
    pauseGameTimer();
    gameState = 4;
  }

  public final void changeFormation()
  {
    if (!turnSteering)
      cycleFormation(0);
  }

  public final void leavePlayState()
  {
    resetGameTimer();
    gameState = 2;
  }

  public final void stepBackState()
  {
    // States 3 and 4 both reset the game timer before dropping to 1.
    if (gameState >= 3) {
      leavePlayState();
    }
    gameState = 1;
  }

  public final void resetState() {
    // This steps down through each lower state in turn, so their teardown runs before the state
    // reaches 0.
    if (gameState >= 2) {
      stepBackState();
    }
    gameState = 0;
  }

  public final boolean isTwoPlayerActive()
  {
    return (this.twoPlayer) && (!isSuspended);
  }

  public final boolean canChangeFormation()
  {
    return (!this.twoPlayer) && (!isSuspended) && (canAct) && (getChosenFormation(0) != 3);
  }

  public final void queueStartText()
  {
    setPendingText(getString(160), false);
  }

  public final String getAppPropertyOrDefault(String key, String defaultValue)
  {
    // getAppProperty gives null when the key is missing from the descriptor and manifest.
    String value = getAppProperty(key);
    if (value != null) {
      return value;
    }
    return defaultValue;
  }

  public final String getVersusLockedText()
  {
    if (this.versusLevel == 5) {
      return getString(156);
    }

    return getString(155);
  }

  public final String getHelpText()
  {
    return getString(59 + helpPage);
  }

  public final String getOptionsText()
  {
    return getString(59 + helpPage);
  }

  public final String getBriefingText()
  {
    return getLevelBriefing();
  }

  public static final String escapeUrl(String url)
  {
    // Strings that fit the text area come back unchanged.
    if (textWidth(5, url) < LayoutConstants.textAreaWidth) {
      return url;
    }

    // too wide: insert '|' break markers after the first '.' and after every '/'
    textBuffer.setLength(0);
    int dotSeen = 0;
    for (int j = 0; j < url.length(); j++) {
      char c = url.charAt(j);
      textBuffer.append(c);
      if ((c == '.') && (dotSeen == 0)) {
        dotSeen = 1;

        textBuffer.append('|');
      }
      if (c == '/')
        textBuffer.append('|');
    }
    return textBuffer.toString();
  }

  public final String getInfoText()
  {
    if (infoIndex == 0) {
      String infoUrl = escapeUrl(getAppPropertyOrDefault("MIDlet-Info-URL", ""));

      // escapeUrl also writes into textBuffer. Its result is already a String here, so clearing
      // the buffer does not change infoUrl.
      textBuffer.setLength(0);
      textBuffer.append(getString(42));

      replacePlaceholder(textBuffer, 0, "Bluefield Interactive");
      replacePlaceholder(textBuffer, 1, getAppPropertyOrDefault("MIDlet-Version", "1.0.2"));
      replacePlaceholder(textBuffer, 2, infoUrl);

      return textBuffer.toString();
    }

    return getString(42 + infoIndex);
  }

  public static final String getLevelBriefing()
  {
    int stringId = 0;
    switch (gameMode) {
    case 0:
      stringId = 154;
      break;
    case 1:
      stringId = 142 + campaignStage(twoPlayer);
      break;
    case 2:
      stringId = 130 + challengeIndex;
      break;
    case 3:
      stringId = 136 + versusLevel;
      break;
    // Any other stage falls back to string index 0.
    default:
      break;
    }
    return getString(stringId);
  }

  public static final String getBriefingTitle()
  {
    int stringId = 0;
    switch (gameMode) {
    case 0:
      stringId = 93;
      break;
    case 1:
      stringId = 124 + campaignStage(twoPlayer);
      break;
    case 2:
      stringId = 112 + challengeIndex;
      break;
    case 3:
      stringId = 118 + versusLevel;
      break;
    default:
      break;
    }
    return getString(stringId);
  }

  public static final String getChallengeInfo()
  {
    textBuffer.setLength(0);
    textBuffer.append(getString(150));
    replacePlaceholder(textBuffer, 0, Integer.toString(highScores[challengeIndex]));
    replacePlaceholder(textBuffer, 1, ratingString(bestRatings[challengeIndex]));
    replacePlaceholder(textBuffer, 2, isChallengeDone(challengeIndex) ? getString(151) : "");
    return textBuffer.toString();
  }

  public final String getHelpTopicText()
  {
    return getString(67 + this.helpTopic);
  }

  public final String getMainHelpTopicText()
  {
    return getHelpTopicText();
  }

  public final String getControlsText()
  {
    return getString(73 + this.controlsPage);
  }

  public final String getPauseControlsText()
  {
    return getControlsText();
  }

  public static final String getHelpTopicName(int index)
  {
    return getString(63 + index);
  }

  public static final String getControlsPageName(int index)
  {
    return getString(71 + index);
  }

  public final int getChallengeCount()
  {
    return 6;
  }

  public final String getChallengeName(int index)
  {
    return getString(112 + index);
  }

  public final int getChallengeLock(int index)
  {
    return isChallengeUnlocked(index) ? 0 : -1;
  }

  public final int getVersusLevelCount()
  {
    return 6;
  }

  public final String getVersusLevelName(int index)
  {
    return getString(118 + index);
  }

  public final int getVersusLevelLock(int index)
  {
    return isVersusUnlocked(index) ? 0 : -1;
  }

  public final int getHelpTopicCount()
  {
    return 4;
  }

  public final String getHelpTopicItem(int index)
  {
    return getHelpTopicName(index);
  }

  public final int getControlsPageCount()
  {
    return 2;
  }

  public final String getControlsPageItem(int index)
  {
    return getControlsPageName(index);
  }

  public final boolean isSoundOn()
  {
    return helpTopic == 1;
  }

  public final int getHitEffectCount()
  {
    return 3;
  }

  public final String getHitEffectName(int index)
  {
    return getString(39 + index);
  }

  public final String getMoreUrl()
  {
    return getAppPropertyOrDefault("Get-More-URL", "");
  }

  public final String getDemoUrl()
  {
    return getAppPropertyOrDefault("Demo-Url", "");
  }

  public static final void drawFrameBorder()
  {
    fillScreen(0);
    graphics.setColor(4456448);

    // drawRect covers w + 1 pixels, hence the - 1 for the outer edge. Each inner ring starts 1 px
    // in and is 2 px narrower.
    graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

    graphics.setColor(10027008);

    graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);

    graphics.setColor(4456448);

    graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
  }

  public static final void drawWhiteFrame()
  {
    drawSpriteAt(graphics, 8, 0, 0, 1);
  }

  public static final void drawBlackFrame()
  {
    drawSpriteAt(graphics, 8, 0, 0, 0);
  }

  public final void drawFallbackSprite(Graphics g, int outfit, int x, int y, int width, int height, int frame)
  {
    // Any other id draws nothing.
    switch (outfit) {
    case 46:
      // four bars, drawn right to left, each one shorter than the last
      // barWidth is the bar width and barStep the step per bar. For width 20 and height 15, barWidth = 5 and barStep = 3,
      // giving bars at offsets 15, 10, 5 and 0 with heights 15, 12, 9 and 6. Bar number bar is lit when
      // bar <= frame, so 2 lights the two leftmost bars.
      int barWidth = width / 4;
      int barStep = (height - 3) / 4;
      x += 3 * barWidth;
      for (int bar = 4; bar > 0; bar--) {
        g.setColor(0);

        g.fillRect(x - 1, y + 1, barWidth + 1, height - 2);

        g.setColor(bar <= frame ? 16764074 : 5588019);

        g.fillRect(x, y + 2, barWidth - 1, height - 4);

        x -= barWidth;
        y += barStep;
        height -= barStep;
      }
      break;
    }
  }

  public static final void drawGameScreen()
  {
    // beginClip is paired with endClip at the end. Any early return added in between would
    // skip endClip.
    beginClip(viewRect, 0, 0);

    drawBackground();

    drawEntities();

    drawSwipeEffect();

    if (getStateIndex() == 13)
    {
      drawPlayerCursors();
    }

    drawStreaksAndFlash();

    endClip();
  }

  private static final boolean isEntityTargeted(int unit, int entity)
  {
    // cellTargetedBy holds one bit per entity index, and only entity types 0 and 3 count.
    return ((cellTargetedBy[unit] & 1 << entity) != 0) && ((entityType[entity] == 0) || (entityType[entity] == 3));
  }

  private static final void drawBackground()
  {
    Graphics localGraphics = graphics;

    // Anchor 20 is Graphics.TOP | LEFT.
    localGraphics.drawImage(backgroundImage, backX, backY, 20);
    if ((rainLevel > 0) && (gameState == 3))
    {
      localGraphics.setColor(8413248);
      // One dot is drawn per 10 units of rainLevel, so 250 gives 25 dots. The streaks in drawStreaksAndFlash
      // use the same count.
      int dotCount = rainLevel * 100 / 1000;
      for (int k = 0; k < dotCount; k++) {
        int x = randomMod(viewWidth) - 5 - 1;
        int y = randomMod(viewHeight) - 5 - 1;

        localGraphics.drawArc(x, y, 2, 2, 0, 360);
      }
    }
  }

  private static final void drawEntities()
  {
    Graphics localGraphics = graphics;

    sortIndicesByValue();

    int screenX = 0;
    int timerNow = getTimerValue();

    int elapsedNow = getElapsedTime();

    int cell = 0;

    int sinceDeploy0 = timerNow - getDeployTime(0);
    int sinceDeploy1 = timerNow - getDeployTime(1);
    
    
    for (int order = 0; order < entryCount; order++) {
		// drawOrder is sorted just above. Its indices below maxUnits are cells, the next 8 are
		// buildings, and the rest are debris.
		if ((cell = drawOrder[order]) < maxUnits) {
			screenX = toScreenX(cellX[cell]);
			int screenY = toScreenY(cellY[cell]);

			// Off-screen cells are skipped. The margins are 11 px to either side and 23 px below
			// the view.
			if ((screenX < -11) || (screenY < 0) || (screenX > viewWidth + 11) || (screenY > viewHeight + 23)) continue;

			int unitType = cellUnitType[cell];
			int team = cellOwner[cell];

			int side = entityKind[team];

			int playerUnit = side < 2 ? 1 : 0;

			int sprite = side == 1 ? 11 : 12 + unitType;

			if ((playerUnit != 0) && (getShieldTime(side) != 0)) {
				sprite = (animPhase + side) % 2 == 0 ? 12 : 11;
			}
			int directionCount = 0;

			if (sprite != -1) {
				directionCount = getSpriteFrameCount(sprite);
			}
			// facing directions per animation step
			directionCount = directionCount / (unitType == 0 ? 3 : 2);

			int direction;
			int animSteps;
			if (unitType == 6) {
				direction = 0;
				directionCount = 1;
				animSteps = 4;
			} else if (directionCount == 4) {
				// & binds looser than - and /, so this is (6 - key/2) & 3, wrapped into 0..3. The
				// else branch is (12 - key) & 7, wrapped into 0..7; for example, key 5 gives 7.
				direction = 6 - directionIndex(cellFacing[cell]) / 2 & 0x3;
				animSteps = 2;
			} else {
				direction = 12 - directionIndex(cellFacing[cell]) & 0x7;
				animSteps = 2;
			}

			int tickColor = playerUnit != 0 ? 15623935 : 14483456;

			if (cellLocked[cell] != 0)
			{
				// locked cell: sprite sinks into a clipped box over 600 ms
				int lockAge = 0;
				if (((lockAge = timerNow - cellLocked[cell]) < 600) && (sprite != -1)) {
					drawArcTicks(tickColor, cellLocked[cell], lockAge, screenX, screenY - 5);

					// Every saveClip needs its restoreClip before the next cell, or later sprites
					// would be drawn inside this box.
					saveClip(localGraphics);

					// The sprite sinks by its frame height over 600 ms; for example, a height of
					// 24 at 300 ms moves it down 12 px. The 32x32 clip box ends at the cell's
					// foot, so the part that sinks below it is hidden.
					int sinkY = getSpriteHeight(sprite) * lockAge / 600;
					intersectClip(localGraphics, screenX - 16, screenY - 32, 32, 32);

					// Frames are laid out direction first, with animation steps directionCount apart. The
					// frame is the direction plus the step times directionCount.
					drawSpriteAt(localGraphics, sprite, screenX, screenY + sinkY, direction + (timerNow / 200 + cell) % animSteps * directionCount);

					restoreClip(localGraphics);

					drawAnimatedIcon(cellLocked[cell], lockAge, cellX[cell], cellY[cell], screenX, screenY);

					drawArcTicks(tickColor, cellLocked[cell], lockAge, screenX, screenY - 18);
				}
			}
			else
			{
				if (sprite != -1)
				{
					if (testCellFlag(cell, 1))
						drawSpriteAt(localGraphics, sprite, screenX, screenY, direction + directionCount * 2);
					else if ((entityType[team] != 2) && (testCellFlag(cell, 2)))
						drawSpriteAt(localGraphics, sprite, screenX, screenY, direction + (timerNow + cell * 19) / 200 % animSteps * directionCount);
					else
						drawSpriteAt(localGraphics, sprite, screenX, screenY, direction + (timerNow + cell * 59) / 2000 % animSteps * directionCount);

				}

				if (unitType == 6)
				{
					int overlayX = screenX + dirX(cellFacing[cell]);

					if (testCellFlag(cell, 2))
						drawSpriteAt(localGraphics, 39, overlayX, screenY, direction + (timerNow + cell * 19) / 100 % 8);
					else {
						drawSpriteAt(localGraphics, 39, overlayX, screenY, direction + (timerNow + cell * 59) / 1000 % 8);
					}
				}

				byte itemType;
				if ((itemType = cellCommand[cell]) != -1) {
					// pulsing marker above the cell
					int baseColor = ItemColors.baseColors[itemType];
					int pulseColor = ItemColors.pulseColors[itemType];

					// This is a triangle wave from 0 to 250 over 500 ms, and the two blend weights
					// always sum to 250. For example, timerNow % 500 = 100 gives 150 and 100.
					int pulse = abs(250 - timerNow % 500);
					localGraphics.setColor(blendColor(baseColor, pulse, pulseColor, 250 - pulse));

					localGraphics.fillRect(screenX - 4, screenY - 27 - 4, 8, 8);

					int markerFrame = 0;
					if (itemType == 7) markerFrame = 1;
					if (itemType == 6) markerFrame = 2;

					drawSpriteAt(localGraphics, 32, screenX, screenY - 27, markerFrame);
				}

				// The arrow shows only once 250 ms have passed since that slot's F time.
				if (((isEntityTargeted(cell, 0)) && (sinceDeploy0 >= 250)) || ((isEntityTargeted(cell, 1)) && (sinceDeploy1 >= 250)))
				{
					// small downward arrow
					localGraphics.setColor(16764108);

					drawLine(localGraphics, screenX - 2, screenY - 2 - 28, screenX + 2, screenY - 2 - 28);

					drawLine(localGraphics, screenX - 1, screenY - 1 - 28, screenX + 1, screenY - 1 - 28);

					drawLine(localGraphics, screenX, screenY - 28, screenX, screenY - 28);
				}

				if (heroCell == cell) {
					// A respawn time of -1 gives a steady icon. Otherwise the icon blinks, shown
					// for the first 250 ms of each 500 ms.
					if ((heroRespawnTime == -1) || ((elapsedNow - heroRespawnTime) % 500 < 250))
						drawSprite(localGraphics, 21, screenX, screenY - 24);
				}
				else if ((playerUnit != 0) && (cellHitTime[cell] >= elapsedNow - 200)) {
					drawString(3, "!!", screenX, screenY - 24, 33);
				}

				int hitAge;
				// cellHitTime is compared against elapsedNow (elapsed time), not timerNow like cellLocked. A value
				// of 0 means no hit was recorded.
				if (((hitAge = elapsedNow - cellHitTime[cell]) < 200) && (cellHitTime[cell] != 0) && (unitType != 6))
				{
					drawSpinningMarks(14483456, cellHitTime[cell], hitAge, screenX, screenY - 11, 
						cellHitDirection[cell]);
				}
			}
		}
		else if (cell < maxUnits + 8)
		{
			int building = cell - maxUnits;

			// Only buildings of type 2 are drawn, using buildingSprite as the sprite id.
			if (buildingType[building] == 2) {
				drawSprite(localGraphics, buildingSprite[building], toScreenX(cellX[cell]), toScreenY(cellY[cell]));
			}
		}
		else if ((debrisStartTime > 0) && (debrisHeight[cell] > 0))
		{
			if (debrisSpawned) {
				// debrisHeight is the height above the ground point, so it is subtracted from y.
				drawSprite(localGraphics, 22, toScreenX(cellX[cell]), toScreenY(cellY[cell] - debrisHeight[cell]));
			} else
			{
				screenX = toScreenX(cellX[cell]);
				int screenY = toScreenY(cellY[cell] - debrisHeight[cell]);

				localGraphics.setColor(0);

				drawVLine(localGraphics, screenX, screenY - 3, screenY + 3);
			}
		}

	}

    if (sweepX != -1) {
      screenX = toScreenX(sweepX);
      int screenY = toScreenY(sweepY);

      localGraphics.setColor(0);

      drawVLine(localGraphics, screenX, screenY - 3, screenY + 3);
    }

    if (flashRadius > 0) {
      int radius = flashRadius;

      localGraphics.setColor(5263440);

      localGraphics.drawArc(toScreenX(flashX) - radius, toScreenY(flashY) - radius, 2 * radius, 2 * radius, 0, 360);
    }
  }

  private static final void drawSwipeEffect()
  {
    Graphics localGraphics = graphics;

    int now = getElapsedTime();

    if (swipeStartTime != 0)
    {
      int pointX = toScreenX(swipeX);
      int pointY = toScreenY(swipeY);

      if (swipeStartTime > now - 1200) {
        // rising sparks for the first 1200 ms
        int age = now - swipeStartTime - 400;

        // With the 400 ms shift the sparks move on a parabola. At 0 ms age = -400 and the drop is 5
        // px, at 400 ms it is 0, and at 1200 ms age = 800 and the drop is 20 px.
        int drop = age * age / 32000;

        localGraphics.setColor(16752640);

        localGraphics.fillRect(pointX - unitsToPixels(swipeSpeedX * 2), 
          pointY - unitsToPixels(swipeSpeedY * 2) - age / 150 - 20 + drop, 1, 1);

        localGraphics.fillRect(pointX - unitsToPixels(swipeSpeedX), 
          pointY - unitsToPixels(swipeSpeedY) - age / 300 - 20 + drop, 2, 2);

        localGraphics.fillRect(pointX, pointY - 20 + drop, 3, 3);
      }
      else {
        // then a burst of ten pieces spread out on a circle
        int step = (now - swipeStartTime - 1200) / 14;

        // This is a parabola in step. At step = 0 it gives 0 and at step = 500 it peaks at 500, so the
        // burst radius grows and then eases off.
        int spread = 500 - (step - 500) * (step - 500) / 500;

        for (int piece = 0; piece < 10; piece++) {
          int distance = spread * burstOffsets[piece] / 1000;
          int offsetX = cos(piece * 36, distance);
          int offsetY = sin(piece * 36, distance);
          int frame;
          // Each piece stops drawing once its frame reaches 7, which is when step plus its table
          // offset reaches 500. Pieces with larger offsets vanish first, and since the smallest
          // offset is 5, all are gone by step = 495, about 8.1 s after the start.
          if ((frame = (step + burstOffsets[(9 - piece)]) * 7 / 500) < 7)
            drawSpriteAt(localGraphics, 30, pointX + offsetX, pointY + offsetY, frame);
        }
      }
    }
  }

  private static final void drawPlayerCursors()
  {
    int timerNow = getTimerValue();

    Graphics localGraphics = graphics;

    int screenX = 0;

    // Nothing is drawn while suspended or while the hint is shown.
    if ((isSuspended) || (hintShown)) {
      return;
    }

    for (int k = 0; k < activePlayerCount; k++)
    {
      if (getArmySize(k) != 0)
      {
        int scaledRange = divideScaled(getCommandRadius(k), 85);
        // This is the bounce offset. The sprite is split into two 11 px halves, and each half is
        // clipped and moved apart by this much.
        int bounce = (1 + unitsToPixels(scaledRange)) * 11 / 56;

        screenX = toScreenX(getCursorX(k));
        int screenY = toScreenY(getCursorY(k));

        int variant = 0;
        if (getShieldTime(k) != 0)
        {
          variant = (animPhase + k) % 2;
        } else {
          variant = k;
        }

        // upper and lower halves are drawn apart, each moved by the bounce offset
        saveClip(localGraphics);

        intersectClip(localGraphics, screenX - 11, screenY - 11, 22, 11);

        drawSpriteAt(localGraphics, 40 + variant, screenX, screenY - bounce, 0);

        restoreClip(localGraphics);

        saveClip(localGraphics);

        intersectClip(localGraphics, screenX - 11, screenY, 22, 11);

        drawSpriteAt(localGraphics, 40 + variant, screenX, screenY + bounce - 11, 1);

        restoreClip(localGraphics);

        int streak;
        if ((streak = getKillStreak(k)) != 0) {
          // The digits are read from 8 - count up to the end of the 8-char buffer.
          int digits = formatInt(digitBuffer, streak);
          int font = 5;

          // Larger numbers switch font: below 20 uses font 5, 20 to 39 uses font 3, and 40 or more
          // uses font 1.
          if (streak >= 20) font = 3;

          if (streak >= 40) font = 1;

          // The number rises 11 px every 480 ms after it was stamped.
          int textY = screenY - 11 - (getElapsedTime() - getStreakTime(k)) * 11 / 480;

          drawText(font, localGraphics, digitBuffer, 8 - digits, digits, screenX, textY, 33);
        }

        int sinceDeploy = timerNow - getDeployTime(k);
        if (timerNow - getDeployTime(k) < 500)
        {
          if (getDeployRadius(k) > 0) {
            int ringRadius = unitsToPixels(getDeployRadius(k));

            int entity = findEntityOfKind(k);
            if (entity != -1) {
              // ring closes during the first 250 ms, then opens again
              localGraphics.setColor(10066329);

              int ringX = toScreenX(entityTargetX[entity]);
              int ringY = toScreenY(entityTargetY[entity]);
              int sweep;
              if (sinceDeploy < 250) {
                // The ring lasts 500 ms. At 125 ms the sweep is 180 degrees. The second arc, one
                // pixel larger, makes the line 2 px thick.
                sweep = 360 * sinceDeploy / 250;

                localGraphics.drawArc(ringX - ringRadius, ringY - ringRadius, 2 * ringRadius, 2 * ringRadius, 0, sweep);

                localGraphics.drawArc(ringX - ringRadius - 1, ringY - ringRadius - 1, 2 * ringRadius + 2, 
                  2 * ringRadius + 2, 0, sweep);
              }
              else {
                sweep = 360 * (sinceDeploy - 250) / 250;

                localGraphics.drawArc(ringX - ringRadius, ringY - ringRadius, 2 * ringRadius, 2 * ringRadius, sweep, 360 - sweep);

                localGraphics.drawArc(ringX - ringRadius - 1, ringY - ringRadius - 1, 2 * ringRadius + 2, 
                  2 * ringRadius + 2, sweep, 360 - sweep);
              }

            }

          }

        }

        if (turnSteering)
        {
          // The marker sits 15 px out along the cursor's angle. Its y is subtracted because screen y
          // grows downward.
          drawSpriteAt(localGraphics, 42, 
            toScreenX(getCursorX(k)) + cos(getCursorAngle(k), 15), 
            toScreenY(getCursorY(k)) - sin(getCursorAngle(k), 15), 
            (461 - getCursorAngle(k) % 360) * 2 / 45 % 16 + k * 16);
        }
      }
    }
  }

  private static final void drawStreaksAndFlash()
  {
    Graphics localGraphics = graphics;

    if ((rainLevel > 0) && (gameState == 3))
    {
      localGraphics.setColor(6316128);
      int streakCount = rainLevel * 100 / 1000;
      for (int j = 0; j < streakCount; j++) {
        int x = randomMod(viewWidth) - 5;
        int y = randomMod(viewHeight) - 5;
        int length = viewHeight / 14 - randomMod(max(1, (viewHeight - y) / 20));

        drawLine(localGraphics, x, y, x + length, y + length);
      }
    }

    // screenFlashCountdown-- sits last in the && chain, so it only counts down on frames where the
    // other three conditions hold. The flash fires when the count was 0 before the decrement.
    if ((rainLevel > 50) && (heroCell == -1) && (gameState == 3) && (screenFlashCountdown-- == 0))
    {
      // full-screen flash, tiled from sprite 28
      int tileWidth = getSpriteWidth(28);
      int tileHeight = getSpriteHeight(28);
      // These are ceiling divisions, so the tiles cover the view. For example, a width of 240 with
      // 50 px tiles needs 5 columns.
      int columns = (viewWidth + tileWidth - 1) / tileWidth;
      int rows = (viewHeight + tileHeight - 1) / tileHeight;
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++) {
          drawSprite(localGraphics, 28, column * tileWidth, row * tileHeight);
        }

      }

      // screenFlashRepeats counts the quick repeat flashes left. Once it runs out, the next gap is drawn
      // from a range that shrinks as rainLevel grows.
      if (screenFlashRepeats-- == 0) {
        screenFlashCountdown = randomMod((150 - rainLevel) * 3);
        screenFlashRepeats = randomMod(2);
      } else {
        screenFlashCountdown = (randomMod(2) + 1);
      }
    }
  }

    // ---- Random numbers and the sine table ----

    private static final java.util.Random random = new java.util.Random();
    // Quarter sine wave in 16.16 fixed point, one entry per degree from 0 to 90.
    private static final int[] sineTable = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767,
            31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525,
            46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756,
            57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589,
            63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};


    // ---- Start: binding the MIDlet, one-time setup, frames, clip stack, sound and the loader ----

    public static final void attachMain(Main m) {
        instance = m;
        display = Display.getDisplay(m);
    }

    /**
     * One-time setup before the first resumeGame: the canvas, the /db tables, the language list, the
     * saved progress, then the element masks and screen 1.
     */
    public final void prepareGame() {
        engine = new GameScreen();
        screenWidth = ScreenConfig.screenWidth;
        screenHeight = ScreenConfig.screenHeight;
        loadDbTables();
        initLanguages();
        loadGameData();
        initScreens(engine);
    }

    public static final void requestRepaint(GameScreen e) {
        markDirty(true);
        e.repaintScreen();
    }

    // The canvas is shown again. The game itself resumes only on the left soft key: the next frame redraws all.
    public static final void onShow() {
        synchronized (lock) {
            markDirty(true);
        }
    }

    // Per frame: the openers draw through the static graphics while renderScreen runs.
    public final void attachGraphics(Graphics g) {
        graphics = g;
        clipDepth = 0;
    }

    public final void clearGraphics() {
        clipDepth = 0;
        graphics = null;
    }

    private static final int[] clipSaves = new int[6 * 8];
    private static final long[] clipRects = new long[8];
    private static int clipDepth;

    /**
     * Moves the origin to the packed rectangle's corner plus (x, y) and clips to the rectangle, so that
     * what follows draws in rectangle-local coordinates. Pairs nest; endClip undoes the latest one.
     */
    public static final void beginClip(long rect, int x, int y) {
        Graphics g = graphics;
        int s = clipDepth * 6;
        clipSaves[s] = g.getTranslateX();
        clipSaves[s + 1] = g.getTranslateY();
        clipSaves[s + 2] = g.getClipX();
        clipSaves[s + 3] = g.getClipY();
        clipSaves[s + 4] = g.getClipWidth();
        clipSaves[s + 5] = g.getClipHeight();
        clipRects[clipDepth++] = rect;
        g.translate(x + ((int) (rect >>> 48) & 0xFFFF), y + ((int) (rect >>> 32) & 0xFFFF));
        g.clipRect(0, 0, rectWidth(rect), rectHeight(rect));
    }

    public static final void endClip() {
        Graphics g = graphics;
        int s = --clipDepth * 6;
        g.translate(clipSaves[s] - g.getTranslateX(), clipSaves[s + 1] - g.getTranslateY());
        g.setClip(clipSaves[s + 2], clipSaves[s + 3], clipSaves[s + 4], clipSaves[s + 5]);
    }

    public static final long currentClip() {
        return clipDepth > 0 ? clipRects[clipDepth - 1] : LayoutConstants.rootClipRect;
    }

    public static final int rectWidth(long rect) {
        return (int) (rect >>> 16) & 0xFFFF;
    }

    public static final int rectHeight(long rect) {
        return (int) rect & 0xFFFF;
    }

    public static final int translateX(int dx, int x) {
        return x + dx;
    }

    public static final void stopSound() {
        if (activePlayer != null) {
            instance.stopPlayer(activePlayer);
            instance.detachListener(activePlayer);
            activePlayer = null;
        }
        currentSoundId = -1;
    }

    // The id is kept even when its category is off, so that refreshSound and suspendSound know it.
    public static final void playSound(int id) {
        stopSound();
        currentSoundId = id;
        if (audioInitialized && canPlaySound(id)) {
            activePlayer = instance.startPlayer(id);
        }
    }

    // Bit 1 of the audio entry flags: the entry loops (a track to restart after a pause).
    public static final boolean isLoopingEntry(int id) {
        return (entryFlags[id] & 2) != 0;
    }

    // Bit 0 of the audio entry flags: the entry is music, switched by musicEnabled; effects by effectsEnabled.
    public static final boolean isMusicEntry(int id) {
        return (entryFlags[id] & 1) != 0;
    }

    // Sound may play only once the audio index is read and while the game is not paused.
    public static final boolean isAudioActive() {
        return audioInitialized && !isAppPaused();
    }

    // No resource group needs loading beyond the strings, images and audio that loadResources reads.
    public final int countPendingCustom(int mask) {
        return 0;
    }

    public final boolean loadCustomStep() {
        return true;
    }

    // The loader screen's tick: one time slice of loading; key 51 follows once all is in.
    public final void tickLoader() {
        if (loadResources(1)) {
            setQueuedKey(51);
        }
    }

    // ---- Screen openers: each draws its screen from the screen's own data (see drawStandardScreen) ----

    public final void openPauseMenu() {
        drawStandardScreen(getString(173));
    }

    public final void openResetQuestion() {
        drawStandardScreen(null);
    }

    public final void openTipScreen() {
        drawStandardScreen(null);
    }

    public final void openOptionsMenu() {
        drawStandardScreen(getString(15));
    }

    public final void openMoreGamesScreen() {
        drawStandardScreen(null);
    }

    public final void openPlayMenu() {
        drawStandardScreen(getString(0));
    }

    public final void openChallengeLockedScreen() {
        drawStandardScreen(null);
    }

    public final void openUnlockedScreen() {
        drawStandardScreen(null);
    }

    public final void openHintScreen2() {
        drawStandardScreen(null);
    }

    public final void openHelpScreen() {
        drawStandardScreen(null);
    }

    public final void openListScreen() {
        drawStandardScreen(null);
    }

    public final void openCampaignMenu() {
        drawStandardScreen(getString(twoPlayer ? 24 : 23));
    }

    public final void openLoadScreen() {
        drawStandardScreen(null);
    }

    public final void openNameScreen() {
        drawStandardScreen(null);
    }

    public final void openTipScreen2() {
        drawStandardScreen(null);
    }

    public final void openSaveScreen() {
        drawStandardScreen(null);
    }

    public final void openResetDoneScreen() {
        drawStandardScreen(null);
    }

    public final void openBestScreen() {
        drawStandardScreen(null);
    }

    public final void openPauseScreen() {
        drawStandardScreen(null);
    }

    public final void openExitScreen() {
        drawStandardScreen(null);
    }

    public final void openRankScreen() {
        drawStandardScreen(null);
    }

    public final void openHintScreen() {
        drawStandardScreen(null);
    }

    public final void openSettingsScreen() {
        drawStandardScreen(null);
    }

    public final void openOptionScreen() {
        drawStandardScreen(null);
    }

    public final void openNoticeScreen() {
        drawStandardScreen(null);
    }

    public final void openWaitScreen() {
        drawStandardScreen(null);
    }

    public final void openOptionsHelpPicker() {
        drawStandardScreen(getString(17));
    }

    public final void openOptionsControlsPicker() {
        drawStandardScreen(getString(19));
    }

    public final void openOptionsHelpPage() {
        drawStandardScreen(null);
    }

    public final void openOptionsControlsPage() {
        drawStandardScreen(null);
    }

    public final void openAboutScreen() {
        drawStandardScreen(null);
    }

    public final void openMainHelpPicker() {
        drawStandardScreen(getString(17));
    }

    public final void openPauseControlsPicker() {
        drawStandardScreen(getString(19));
    }

    public final void openMainHelpPage() {
        drawStandardScreen(null);
    }

    public final void openPauseControlsPage() {
        drawStandardScreen(null);
    }

    public final void openPromptScreen() {
        drawStandardScreen(null);
    }

    public final void openIdleScreen() {
        drawStandardScreen(null);
    }

    public final void openLevelScreen() {
        drawStandardScreen(null);
    }

    public final void openControlScreen() {
        drawStandardScreen(null);
    }

    public final void openVersusPicker() {
        drawStandardScreen(getString(26));
    }

    public final void openVersusLockedScreen() {
        drawStandardScreen(null);
    }

    public final void openCreditsScreen() {
        drawStandardScreen(null);
    }

    public final void openHitEffectsPicker() {
        drawStandardScreen(getString(16));
    }

    public final void openResultScreen() {
        drawStandardScreen(null);
    }

    public final void openDetailScreen() {
        drawStandardScreen(null);
    }

    public final void openEndScreen() {
        drawStandardScreen(null);
    }

    public final void openStartScreen() {
        drawStandardScreen(null);
    }

    public final void openBriefingScreen() {
        drawStandardScreen(getBriefingTitle());
    }

    public final void openQuitRoundQuestion() {
        drawStandardScreen(null);
    }

    // A round's statistics being counted up, and the score they make so far.
    public final void openLevelWonTally() {
        drawStandardScreen(scoreText());
    }

    // A round's statistics being counted up, and the score they make so far.
    public final void openVersusTally() {
        drawStandardScreen(scoreText());
    }

    // A round's statistics being counted up, and the score they make so far.
    public final void openRoundLostTally() {
        drawStandardScreen(scoreText());
    }

    // A round's statistics being counted up, and the score they make so far.
    public final void openChallengeTally() {
        drawStandardScreen(scoreText());
    }

    // The end of a round: its statistics, and the score or, in a two-player round, the winner.
    public final void openLevelWonSummary() {
        drawStandardScreen(twoPlayer ? winnerText() : scoreText());
    }

    // The end of a round: its statistics, and the score or, in a two-player round, the winner.
    public final void openVersusSummary() {
        drawStandardScreen(twoPlayer ? winnerText() : scoreText());
    }

    // The end of a round: its statistics, and the score or, in a two-player round, the winner.
    public final void openRoundLostSummary() {
        drawStandardScreen(twoPlayer ? winnerText() : scoreText());
    }

    // The end of a round: its statistics, and the score or, in a two-player round, the winner.
    public final void openChallengeSummary() {
        drawStandardScreen(twoPlayer ? winnerText() : scoreText());
        // The end of a challenge: a best score of the level is said.
        if (isNewHighScore()) {
            drawTextBlock(graphics, 13, LayoutConstants.scorePanelY + 20, 214, 40, getString(174), 3, 3, Graphics.HCENTER);
        }
    }

    // A challenge level: the levels, the locked ones grey, and the best score of the one chosen.
    public final void openChallengePicker() {
        drawStandardScreen(getString(25));
        drawTextBlock(graphics, 13, LayoutConstants.scorePanelY + 20, 214, 40, getChallengeInfo(), 3, 5, Graphics.HCENTER);
    }

    // ---- Screen drawing shared by the openers ----

    private static final int MENU_FONT = 4;
    private static final int SELECTED_FONT = 6;

    // The labels of the soft keys in the footer: the left one from slot 0 (else 5), the right from 1 (else 3).
    public static final void drawSoftKeys() {
        int x = LayoutConstants.softKeysX;
        int y = LayoutConstants.softKeysY;
        String left = getSoftKeyLeftText();
        String right = getSoftKeyRightText();
        if (left != null) {
            drawText(MENU_FONT, graphics, left, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            drawText(MENU_FONT, graphics, right, x + LayoutConstants.softKeysWidth, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A screen drawn from its own data: a title, then its value choices (entry mode 2), its list rows
     * or its pager text, then the soft keys.
     */
    public static final void drawStandardScreen(String title) {
        drawBlackFrame();
        if (title != null) {
            drawTextBlock(graphics, 13, LayoutConstants.titleBarY - 20, 214, 40, title, 1, 1, Graphics.HCENTER);
        }
        if ((readField(0, stateIndex, 2) & 0xFF) == 2) {
            drawRows(getLimit(), getCounter(), true);
        } else if (getKeyCount() > 0) {
            drawRows(getKeyCount(), getStateValue(), false);
        }
        if (overlay != null) {
            overlay.draw(graphics);
            drawArrows(overlay.hasPreviousPage(), overlay.hasNextPage());
        }
        drawSoftKeys();
    }

    /**
     * Rows in the panel, the selected one highlighted: the screen's list rows (its kind-2 elements,
     * with the value of the sound and volume options), or the items of its value (locked ones grey).
     * When they do not all fit, the rows scroll with the selection and arrows show what is hidden.
     */
    public static final void drawRows(int count, int selected, boolean items) {
        Graphics g = graphics;
        int x = LayoutConstants.contentPanelX;
        int top = LayoutConstants.contentPanelY + LayoutConstants.upArrowHeight;
        int w = LayoutConstants.contentPanelWidth;
        int rowHeight = getFontHeight(SELECTED_FONT) + 4;
        int fit = (LayoutConstants.contentPanelHeight - 2 * LayoutConstants.upArrowHeight) / rowHeight;
        int first = clamp(selected - fit / 2, 0, max(0, count - fit));
        int y = top + max(0, fit - count) * rowHeight / 2;
        for (int i = first; i < min(count, first + fit); i++) {
            if (i == selected) {
                g.setColor(0x3A4A6A);
                g.fillRect(x, y, w, rowHeight);
            }
            String label = items ? getItemName(i) : getKeyText(i);
            int font = items && getItemLock(i) == -1 ? 7 : i == selected ? SELECTED_FONT : MENU_FONT;
            if (label != null) {
                drawText(font, g, label, x + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
            int element = items ? -1 : getKeyCode(i);
            if (element == 18) {
                drawText(MENU_FONT, g, getString(instance.isSoundEnabled() ? 170 : 171), x + w - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
            } else if (element == 20) {
                drawSpriteAt(g, 46, x + w - 26, y + 1, volumeLevel);
            }
            y += rowHeight;
        }
        drawArrows(first > 0, first + fit < count);
    }

    // Arrows above and below the panel: there is more up or down.
    public static final void drawArrows(boolean up, boolean down) {
        Graphics g = graphics;
        g.setColor(0xCCCCCC);
        if (up) {
            int x = LayoutConstants.upArrowX;
            int y = LayoutConstants.upArrowY + LayoutConstants.upArrowHeight - 1;
            g.fillTriangle(x, y, x + LayoutConstants.upArrowWidth, y, x + LayoutConstants.upArrowWidth / 2, LayoutConstants.upArrowY);
        }
        if (down) {
            int x = LayoutConstants.downArrowX;
            int y = LayoutConstants.downArrowY;
            g.fillTriangle(x, y, x + LayoutConstants.downArrowWidth, y, x + LayoutConstants.downArrowWidth / 2, y + LayoutConstants.downArrowHeight - 1);
        }
    }

    // The main menu: its rows and soft keys on the dark frame.
    public final void openMenuScreen() {
        drawStandardScreen(null);
    }

    // The loader screen: a bar of the loading steps done.
    public final void openLoaderScreen() {
        Graphics g = graphics;
        int w = ScreenConfig.screenWidth * 2 / 3;
        int x = (ScreenConfig.screenWidth - w) / 2;
        int y = ScreenConfig.screenHeight / 2;
        fillScreen(0);
        g.setColor(0x888888);
        g.drawRect(x, y - 4, w, 8);
        g.setColor(0xCCCCCC);
        g.fillRect(x + 2, y - 2, loadProgress[0] == 0 ? 0 : (w - 3) * min(loadProgress[1], loadProgress[0]) / loadProgress[0], 5);
    }

    // The Get-More and Demo entries show only when the JAD gives their address.
    public final boolean isGetMore() {
        return getMoreUrl().length() > 0;
    }

    public final boolean hasDemoUrl() {
        return getDemoUrl().length() > 0;
    }

    // ---- Menu and option actions and conditions ----

    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    // Items of the value pickers other than the level choices are never locked.
    public final int getDefaultLock(int index) {
        return 0;
    }

    // Sound off: the playing track is stopped and remembered; musicEnabled switches music, effectsEnabled effects.
    public final void disableSound() {
        suspendSound();
        musicEnabled = false;
        effectsEnabled = false;
        resetSelection();
    }

    public final void enableSound() {
        musicEnabled = true;
        effectsEnabled = true;
        resumeSound();
        resetSelection();
    }

    public final void toggleSound() {
        if (isSoundEnabled()) {
            disableSound();
        } else {
            enableSound();
        }
    }

    // The volume option: one more of the four steps, back to the first after the last.
    public final void cycleVolume() {
        volumeLevel = volumeLevel % 4 + 1;
        if (activePlayer != null) {
            setVolume(activePlayer);
        }
        markDirty(false);
    }

    // Back to the first row of the list.
    public final void clearSelection() {
        setStateValue(0);
    }

    // Runs the selected row of the list, as its element's key.
    public final void handleMenuInput() {
        if (getKeyCount() > 0) {
            dispatchKey(getKeyCode(getStateValue()));
        }
    }

    public final boolean isSoundEnabled() {
        return musicEnabled || effectsEnabled;
    }

    public final boolean isVolumeOn() {
        return isSoundEnabled() && volumeLevel > 0;
    }

    public final boolean isSoundOnNoVolume() {
        return isSoundEnabled() && volumeLevel == 0;
    }

    // Sound is switched on but cannot play now: no audio, or the game is paused.
    public final boolean isSoundOnMuted() {
        return isSoundEnabled() && !isAudioActive();
    }

    // The hit-effect level: 0 none, 1 specks only, 2 specks and splashes (drawSparks, killUnit).
    public final boolean isGoreHigh() {
        return hitEffectLevel == 2;
    }

    public final boolean isDemoMode() {
        return demoMode;
    }

    // The demo offers the full version where the JAD gives its address.
    public final boolean isDemoAllowed() {
        return demoMode && hasDemoUrl();
    }

    // The pager of the screen shows its last page.
    public final boolean isFinished() {
        return overlay != null && !overlay.hasNextPage();
    }


    // ---- Play: the play screen, the per-frame update and the effects drawEntities asks for ----

    /**
     * The play screen: the field in its view, the HUD strip above it (each player's units left, the
     * time, the latest message) and the soft keys below. A queued start text is handed over here.
     */
    public final void openPlayScreen() {
        Graphics g = graphics;
        consumePendingText();
        drawGameScreen();
        g.setColor(0x101820);
        g.fillRect(0, 0, ScreenConfig.screenWidth, LayoutConstants.playFieldY);
        g.fillRect(0, LayoutConstants.footerY, ScreenConfig.screenWidth, LayoutConstants.footerHeight);
        drawHudPlayer(0);
        if (twoPlayer) {
            drawHudPlayer(1);
        } else {
            int length = writeTime(digitBuffer, getElapsedTime() / 1000);
            drawText(MENU_FONT, g, digitBuffer, 8 - length, length, LayoutConstants.hudRightValueX + LayoutConstants.hudRightValueWidth,
                    LayoutConstants.hudRightValueY, Graphics.TOP | Graphics.RIGHT);
        }
        if (messageText != null && getElapsedTime() - messageStartTime < 2500) {
            drawText(3, g, messageText, LayoutConstants.hudMessageX + LayoutConstants.hudMessageWidth / 2,
                    LayoutConstants.hudMessageY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys();
    }

    // A player's unit in its corner box of the HUD, the units left below it.
    private static void drawHudPlayer(int player) {
        boolean left = player == 0;
        int iconX = left ? LayoutConstants.hudLeftIconX : LayoutConstants.hudRightIconX;
        drawSpriteAt(graphics, left ? 12 : 11, iconX + LayoutConstants.hudLeftIconWidth / 2,
                LayoutConstants.hudLeftIconY + LayoutConstants.hudLeftIconHeight - 4, 0);
        drawText(MENU_FONT, graphics, Integer.toString(getArmySize(player)),
                left ? LayoutConstants.hudLeftValueX : LayoutConstants.hudRightValueX + LayoutConstants.hudRightValueWidth,
                LayoutConstants.hudLeftValueY, Graphics.TOP | (left ? Graphics.LEFT : Graphics.RIGHT));
    }

    // Keys held from the screen before do not act on the field.
    public final void prepareLevel() {
        clearActions();
        clearKeys();
    }

    public final void prepareHud() {
        markDirty(true);
    }

    // Brings the UI clock and the game clock up to date.
    public final void syncTimers() {
        getClock().flush();
        gameClock.flush();
    }

    // The sound of a situation of the round (roundSituation, 1 to 6): one audio entry each.
    public final void playSituationSound(int situation) {
        playSound(situation);
    }

    /**
     * The play screen's tick: game time, the teams, the units and their effects, and the level's
     * groups whose time has come; then the end of the round. A won campaign level goes through
     * finishCampaignLevel, which moves the campaign on; every other end through finishRound. Their
     * result screens follow two seconds later (updateCampaignWin, updateFinish).
     */
    public final void tickRoundClock() {
        tickGameTimer();
        updateEntities();
        updateFrame();
        int now = getElapsedTime();
        LevelMap.update(now);
        if (updateFinish(now) || updateCampaignWin(now)) {
            return;
        }
        boolean players = getArmySize(0) > 0 || twoPlayer && getArmySize(1) > 0;
        boolean enemies = LevelMap.hasPending();
        for (int c = 0; c < maxUnits && !enemies; c++) {
            enemies = cellLocked[c] == 0 && entityKind[cellOwner[c]] >= 2;
        }
        if (gameMode == 1 && players && !enemies) {
            finishCampaignLevel(now);
        } else if (!players || gameMode == 2 && !enemies
                || gameMode == 3 && (getArmySize(0) == 0 || getArmySize(1) == 0 || now > 180000)) {
            finishRound(now);
        }
    }

    // Painter's order: what stands lower on the map is drawn later.
    public static final void sortIndicesByValue() {
        for (int i = 0; i < entryCount; i++) {
            int e = i;
            int j = i;
            for (; j > 0 && cellY[drawOrder[j - 1]] > cellY[e]; j--) {
                drawOrder[j] = drawOrder[j - 1];
            }
            drawOrder[j] = e;
        }
    }

    public static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    // A killed unit, for 600 ms: four ticks flying apart, turned by the time of death.
    public static final void drawArcTicks(int color, int stamp, int elapsed, int x, int y) {
        Graphics g = graphics;
        g.setColor(color);
        int r = 2 + elapsed * 10 / 600;
        for (int i = 0; i < 4; i++) {
            int a = (stamp & 0xFF) + i * 90;
            drawLine(g, x + cos(a, r), y - sin(a, r), x + cos(a, r + 3), y - sin(a, r + 3));
        }
    }

    // A killed unit, for 600 ms: a burst rising from where it fell.
    public static final void drawAnimatedIcon(int stamp, int elapsed, int cellX, int cellY, int x, int y) {
        drawSpriteAt(graphics, 30, x, y - 8 - elapsed * 16 / 600, elapsed * 7 / 600);
    }

    // A hit unit, for 200 ms: two marks turning across the direction of the blow.
    public static final void drawSpinningMarks(int color, int stamp, int elapsed, int x, int y, byte dir) {
        Graphics g = graphics;
        g.setColor(color);
        int a = max(0, directionIndex(dir)) * 45 + elapsed * 360 / 200;
        for (int i = 0; i < 2; i++, a += 180) {
            drawLine(g, x + cos(a, 3), y - sin(a, 3), x + cos(a, 6), y - sin(a, 6));
        }
    }

    // Both campaigns, the single-player and the co-op one, one stage on (the pair of resetCampaignStages).
    public final void advanceCounters() {
        advanceCampaignStage(false);
        advanceCampaignStage(true);
    }
    // No saved record in the store: the defaults of everything the record holds.
    public final void loadDefaultRecord(String store) {
        resetGameState();
    }
    public final int readRecord(String store, byte[] data, int offset) {
        return readSettings(data, offset);
    }
    public final int writeRecord(String store, byte[] data, int offset) {
        return writeSettings(data, offset);
    }
    // The stored option of the record is the volume, 0 to 4.
    public static final int getStoredVolume() {
        return volumeLevel;
    }
    public static final void setStoredVolume(int value) {
        volumeLevel = clamp(value, 0, 4);
    }
    // Unlocks, best scores and settings are kept in the record store as soon as they change.
    public static final void updateUnlocks() {
        flushState();
    }
}

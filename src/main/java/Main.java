import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
  implements PlayerListener, Runnable
{
  private boolean started;
  private boolean paused;
  private boolean shown;
  private boolean exiting;
  public static int frameRate = 60;
  public static Main instance;
  public static int screenWidth;
  public static int screenHeight;
  public static final int[] entryOffsets = new int[7];
  private static boolean first = true;
  private static boolean firstRun = true;
  private static final byte[] entryFlags = new byte[7];
  public static final Object[] cachedObjects = new Object[7];
  public static final int[] entryParents = new int[7];

  private static int currentSoundId = -1;
  private static Object activePlayer;
  public static int selectedIndex = -1;
  private static boolean audioInitialized;
  private static boolean soundQueued;
  public static int difficulty2 = 3;

  private static final String[] slotNames = new String[231];
  private static final int[] flags = new int[231];
  private static String checkReport;
  private static boolean countsValid;
  private static boolean audioChecked;
  private static boolean audioLoaded;
  private static boolean dirty;
  public static DataInputStream dataStream;

  public static int flagMask;
  public static int imageIndex;
  public static int tickCount;
  public static int scrollOffset;
  public static int lastL;
  private static long lastCheckTime;
  public static int[] counters = new int[2];
  public static final byte[] levelData = new byte[8167];
  private static boolean cacheReady = false;

  private static byte[][] outfitData = new byte[48][];

  private static byte[][] imageHeaders;
  private static byte[][] dataBlocks;
  private static Image[] imageCache;
  private static Font[] fonts = new Font[8];
  private static long startTime;
  private static long keyReleased;

  public static int[][] levelData2;
  public String menuText;

  private static short[] shortTable = new short[20];
  public static int activeSlot;
  private static Image[] imageCache2;
  public static int frameCount;
  private static long[] levelMasks = new long[65];
  public static int counter;
  public static boolean flagPublic;
  private static boolean[] flagPair = new boolean[2];

  private static int bannerState;
  public static int startDelayStart;

  public static final int[] delayTable = { 900, 400, 600, 600, 800, 200, 20000, 1200 };
  public static final int[] offsetTable = { 10, 10, 12, 14, 20, 0, 0, 20 };
  public static final int[] rewardValues = { 128, 64, 70, 76, 83, 32, 64, 76 };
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
      // Without the resource, audioInitialized stays false and queueSound only records a request.
      if (in == null) {
        return;
      }
      dis = new DataInputStream(in);

      dis.skipBytes(3);

      int count = dis.readUnsignedByte();

      // Byte position in the file: 3 header bytes plus the count byte.
      int len = 4;
      for (i = 0; i < count; i++) {
        len++;
        if (dis.readBoolean()) {
          boolean looping = dis.readBoolean();
          int volume = dis.readUnsignedByte();
          // Bit 1 holds the looping flag, OR'ed with the volume byte.
          entryFlags[i] = (byte)((looping ? 2 : 0) | volume);
          byte parentId = dis.readByte();
          len += 3;
          // Offset of this entry's length field, used later to skip straight to its data.
          entryOffsets[i] = len;
          if (parentId == -1) {
            int count2 = dis.readUnsignedShort();
            dis.skipBytes(count2);
            len += 2 + count2;
          }
          else
          {
            // A shared entry reuses its parent's player, so the parent must come earlier in the
            // index.
            cachedObjects[i] = cachedObjects[parentId];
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
    // Starts at 1 to cover the closing step of loadNextAudio, which adds one more to counters[1]
    // after the last entry.
    int count = 1;

    for (int i = 0; i < 7; i++) {
      if (isAudioNeeded(i)) {
        for (int k = i + 1; k < 7; k++) {
          // A needed entry takes over a player already held by an entry sharing it, so the data is
          // not read twice.
          if ((entryParents[k] == i) && (cachedObjects[k] != null)) {
            cachedObjects[i] = cachedObjects[k];
            break;
          }
        }

        if (cachedObjects[i] == null) {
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
    // is in flagMask.
    if (entryParents[id] == -1) {
      if ((resourceMask(7, id, 0) & flagMask) != 0) {
        return true;
      }
      for (int i = id + 1; i < 7; i++)
        if ((entryParents[i] == id) && ((resourceMask(7, i, 0) & flagMask) != 0))
          return true;
    }
    return false;
  }

  public static final void openAudio()
  {
    if (dataStream == null) {
      dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));

      tickCount = 0;
      imageIndex = 0;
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
    if (imageIndex < 7) {
      try
      {
        if ((isAudioNeeded(imageIndex)) && (cachedObjects[imageIndex] == null))
        {
          // Entries are visited in increasing offset order. The skip is relative to tickCount, the
          // bytes already consumed.
          dataStream.skipBytes(entryOffsets[imageIndex] - tickCount);

          int count = dataStream.readUnsignedShort();

          // createPlayer returns null on failure, which leaves the entry pending in the next
          // count.
          cachedObjects[imageIndex] = instance.createPlayer(imageIndex, dataStream, count);

          tickCount = (entryOffsets[imageIndex] + 2 + count);
          counters[1] += 1;
        }
        // An exception skips this increment, so the same entry is tried again on the next call.
        imageIndex++;
      }
      catch (Exception e)
      {
      }
    }

    if (imageIndex == 7) {
      closeAudio();

      // After the last entry, unneeded players are dropped and sharing entries copy their parent's
      // player.
      for (int i = 6; i >= 0; i--) {
        if ((resourceMask(7, i, 0) & flagMask) == 0) {
          if (entryParents[i] == -1)
            releaseAudio(i);
        }
        else if (entryParents[i] >= 0) {
          cachedObjects[i] = cachedObjects[entryParents[i]];
        }
      }

      counters[1] += 1;
      return true;
    }
    return false;
  }

  public static final Object getAudioObject(int id) {
    return cachedObjects[id];
  }

  public static final void releaseAudio(int id) {
     cachedObjects[id] = null;
  }

  public static final int getCurrentSound() {
    return currentSoundId;
  }

  public static final void queueSound() {
    if ((!audioInitialized) && (currentSoundId == -1)) {
      soundQueued = true;
      return;
    }
    // The stopped sound is kept in selectedIndex so playQueued can restart it, but only for a
    // locked slot.
    int id = currentSoundId;

    stopSound();

    if ((id != -1) && (isSlotLocked(id))) {
      selectedIndex = id;
    }
    soundQueued = true;
  }

  public static final void playQueued() {
    if (!audioInitialized) {
      soundQueued = false;
      return;
    }
    if (!soundQueued) {
      queueSound();
    }
    soundQueued = false;
    if (selectedIndex != -1)
      playSound(selectedIndex);
    selectedIndex = -1;
  }

  public static final void refreshSound() {
    if (currentSoundId == -1) {
      return;
    }
    // A looping sound in a locked slot is restarted. A non-looping one is stopped and its listener
    // removed.
    if (isLooping(currentSoundId))
    {
      if (isSlotLocked(currentSoundId)) {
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
    if (isSlotLocked(id)) {
      return true;
    }
    if (instance.isRealized(activePlayer)) {
      return true;
    }
    return false;
  }

  private static final boolean isLooping(int id) {
    if (!isActive()) {
      return false;
    }
    if (isSlotFilled(id)) {
      return first;
    }
    return firstRun;
  }

  public final void initAudio()
  {
    loadAudioIndex();
  }

  public final Object createPlayer(int id, DataInputStream dis, int len)
  {
    try {
      byte[] data = new byte[len];
      readBytes(dis, data, 0, len);
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

      prepare(p, isSlotLocked(id));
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
    // difficulty2 runs 0 to 4 and maps to a level of 0 to 100, so the default 3 gives 75.
    if (((c = ((Player)p).getControl("VolumeControl")) != null)) {
      ((VolumeControl)c).setLevel(difficulty2 * 100 / 4);
    }
  }

  public final boolean isRealized(Object p) {
    // 400 is Player.STARTED, so this is true only while the player is running, not merely when it
    // is realized.
    if (((Player)p).getState() == 400) {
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
    return slotNames[id];
  }

  public static final String getStringAt(int id) {
    return slotNames[(0 + id)];
  }

  public static final void readStringOffsets() {
    try {
      int count;
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(instance.menuText).toString()));
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      dis.readUnsignedByte();

      count = dis.readUnsignedShort();

      // 3 header bytes plus the 2-byte count.
      int len = 5;
      for (int i = 0; i < count; i++) {
        int id = dis.readUnsignedShort();
        len += 2;
        // Offset of the record's length field. A 0 in flags means the id is not in the file, since
        // real offsets are at least 7.
        flags[id] = len;

        int count2 = dis.readUnsignedShort();
        dis.skipBytes(count2);
        len += 2 + count2;
      }
      dis.close();
    }
    catch (Exception e) {
    }
  }

  public static final int countPendingStrings() {
    int count = 0;

    for (int i = 0; i < 231; i++) {
      if ((resourceMask(5, i, 0) & flagMask) != 0) {
        if ((slotNames[i] == null) && (flags[i] != 0)) {
          count++;
        }
      }
      else {
        slotNames[i] = null;
      }
    }
    return count;
  }

  public static final void openStrings()
  {
    if (dataStream == null) {
      dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(instance.menuText).toString()));


      tickCount = 0;
      // Set to -1 so that advanceStringIndex moves to the first wanted id.
      imageIndex = -1;

      advanceStringIndex();
    }
  }

  public static final boolean readNextString()
  {
    int skip = 0;

    // At most one string is read per call. Strings already loaded are skipped over.
    while ((imageIndex < 231) && (skip == 0)) {
      try
      {
        // The stream only moves forward, so the records must be stored in increasing id order.
        // tickCount is the byte position already reached in the file.
        dataStream.skipBytes(flags[imageIndex] - tickCount);

        // The count bytes are the record payload. readUTF takes its own 2-byte length from them,
        // so the tickCount set below still lands after the whole record.
        int count = dataStream.readUnsignedShort();

        if (slotNames[imageIndex] == null) {
          slotNames[imageIndex] = dataStream.readUTF();
          counters[1] += 1;
          skip = 1;
        } else {
          dataStream.skipBytes(count);
        }

        tickCount = (flags[imageIndex] + 2 + count);
        advanceStringIndex();
      }
      catch (Exception e)
      {
      }
    }
    if (imageIndex == 231) {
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

    int savedMask = flagMask;
    // -1 selects every string so that all of them can be checked. Reloading with the saved mask
    // afterwards drops the strings outside it again.
    flagMask = -1;

    countPendingStrings();
    openStrings();

    while (!readNextString());
    StringBuffer buffer = new StringBuffer();
    try
    {
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

      // Record layout is id, width limit, align byte and auto-wrap flag. An id of -1 ends the
      // list.
      short id = dis.readShort();
      while (id != -1)
      {
        int limit = dis.readUnsignedShort();

        int align = dis.readUnsignedByte();

        boolean autoWrap = dis.readBoolean();

        String str;
        if (((str = getString(id)) != null) &&
          (!isEntryValid(str, limit, align, autoWrap)))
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
    flagMask = savedMask;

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
    imageIndex += 1;
    while ((imageIndex < 231) && (
      ((resourceMask(5, imageIndex, 0) & flagMask) == 0) || (flags[imageIndex] == 0)))
    {
      imageIndex += 1;
    }
  }

  private static final boolean isEntryValid(String str, int limit, int align, boolean autoWrap)
  {
    if ((getFontType(align) == 1) && (containsUnsupportedChar(str, align)))
    {
      return false;
    }

    if (autoWrap) {
      return matchesWords(str, limit, align);
    }
    if (textWidth(align, str) > limit) {
      return false;
    }
    return true;
  }

  // Every wrapped line must end on a word separator.
  private static final boolean matchesWords(String str, int limit, int align)
  {
    int len = str.length();

    int prev = 0;
    int wrap;
    // fitChars gives how many characters from prev fit in limit. A result of 0 stops the check and
    // counts as a pass.
    while ((prev < len) && ((wrap = fitChars(align, limit, str, prev)) != 0)) {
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

  public static final int cosScale(int angle, int value)
  {
    return sinScale(angle + 90, value);
  }

  // Scales value by the sine of angle in degrees; the table holds a quarter wave in 16.16 fixed point.
  public static final int sinScale(int angle, int value)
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
    // The long product avoids int overflow. With sin 30° stored as 32768, sinScale(30, 100) gives
    // 50.
    return (int)(sin * value >> 16);
  }

  public static final int randomInt(int range)
  {
    return abs(Rand.nextInt()) % range;
  }

  // Writes value as zero-padded decimal digits; returns the count of significant digits, at least 1.
  public static final int formatDigits(char[] digits, int value)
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
          i += text.length();
        }
      }
    }
  }

  public static final String splitField(String str, int index, char separator)
  {
    int len = str.length();
    int end;
    // Fields are counted from 0, so splitField("a,b,c", 1, ',') returns "b".
    for (int start = 0; start < len - 1; start = end + 1) {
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
  public static final int directionMask(int dx, int dy)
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
   * Inverse of directionMask, so mask 9 gives dx -1 and dy -1.
   */
  public static final int directionDx(int mask)
  {
    return ((mask & 2) == 0 ? 0 : 1) + ((mask & 8) == 0 ? 0 : -1);
  }

  public static final int directionDy(int mask)
  {
    return ((mask & 4) == 0 ? 0 : 1) + ((mask & 1) == 0 ? 0 : -1);
  }

  public static final boolean loadResources(int mask)
  {
    return updateResources(mask, -1, -1, true, false);
  }

  // Loads resources for the mask in time slices; returns true once all are loaded and the settle time has passed.
  private static final boolean updateResources(int mask, int scroll, int last, boolean wait, boolean collect)
  {
    long now = System.currentTimeMillis();
    if (!cacheReady) {
      int pending;
      // counters[0] is the total number of loading steps and counters[1] the steps done.
      dirty = (pending = instance.countPendingCustom(mask)) == 0;
      if (!dirty) {
        counters[0] = pending;
        counters[1] = 0;
      }
      cacheReady = true;
    }
    // The same request as last time continues loading. A different one recounts and starts over,
    // and the loading itself happens on later calls.
    if ((mask == flagMask) && (scroll == scrollOffset) && (last == lastL)) {
      if (countsValid && audioChecked && audioLoaded && dirty) {
        // Even when everything is loaded, true is returned only once 1000 ms have passed since the
        // request changed.
        if (now - lastCheckTime < 1000L) {
          return false;
        }
        // Reset so that the next request counts its custom resources again.
        cacheReady = false;
        return true;
      }
      // With wait, loading steps run for up to frameRate ms per call.
      int budget = frameRate;
      while (loadStep() && wait && (System.currentTimeMillis() - now < budget)) {}
      return false;
    }
    flagMask = mask;
    scrollOffset = scroll;
    lastL = last;
    lastCheckTime = now;
    if (dirty) {
      counters[0] = 0;
      counters[1] = 0;
    }
    int images;
    audioChecked = (images = countPendingImages()) == 0;
    int audio;
    audioLoaded = (audio = countPendingAudio()) == 0;
    int strings;
    countsValid = (strings = countPendingStrings()) == 0;
    counters[0] += images + audio + strings;
    if (collect) {
      System.gc();
    }
    return false;
  }

  public static final int readResource(String path)
  {
    int count = 0;
    try {
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
      // A single read fills at most levelData's 8167 bytes. It may return fewer bytes than the
      // resource holds, or -1 at its end.
      count = dis.read(levelData);
      dis.close();
    } catch (Exception e) {
    }
    return count;
  }

  // Reads the chunk at index into levelData; chunks are stored as length-prefixed blocks.
  public static final int readResourceChunk(String path, int index, boolean skipHeader)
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
          dis.readFully(levelData, 0, size);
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

  public static final int readBytes(DataInputStream dis, byte[] data, int offset, int len) throws Exception
  {
    dis.readFully(data, offset, len);
    return len;
  }

  // Runs one loading step; returns false when nothing is left to load.
  private static boolean loadStep()
  {
    // The loaders run in this fixed order and share dataStream, imageIndex and tickCount, so each
    // one must finish and close dataStream before the next one opens it.
    if (!audioChecked) {
      audioChecked = loadImagesStep();
      return true;
    }
    if (!audioLoaded) {
      openAudio();
      audioLoaded = loadNextAudio();
      return true;
    }
    if (!countsValid) {
      openStrings();
      countsValid = readNextString();
      return true;
    }
    if (!dirty) {
      dirty = instance.loadCustomStep();
      return true;
    }
    return false;
  }

  public static final void drawSprite(Graphics g, int id, int x, int y)
  {
    drawSpriteTransformed(g, id, x, y, 0);
  }

  public static final void drawSpriteTransformed(Graphics g, int id, int x, int y, int transform)
  {
    drawSpriteData(g, id, outfitData[id], x, y, transform);
  }

  // Aligns the sprite inside the given box by its anchor flags.
  public static final void drawSpriteInBox(Graphics g, int id, int x, int y, int width, int height, int transform)
  {
    byte anchor;
    // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. Without them the
    // sprite stays at the left and top.
    if (((anchor = outfitData[id][2]) & 8) > 0) {
      x += width;
    } else if ((anchor & 1) > 0) {
      x += width >> 1;
    }
    if ((anchor & 0x20) > 0) {
      y += height;
    } else if ((anchor & 2) > 0) {
      y += height >> 1;
    }
    drawSpriteData(g, id, outfitData[id], x, y, transform);
  }

  public static final boolean hasSprite(int id)
  {
    if (outfitData[id] != null) {
      return true;
    }
    return false;
  }

  public static final int spriteHeight(int id)
  {
    return outfitData[id][8] & 0xff;
  }

  public static final int spriteWidth(int id)
  {
    int width;
    // A width of 0 in the header means the width of the sprite's first image.
    if ((width = outfitData[id][6] & 0xff) == 0) {
      return getSpriteImage(id, 0).getWidth();
    }
    return width;
  }
}

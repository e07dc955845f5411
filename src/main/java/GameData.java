/*
 * Holds the game's shared static state and helpers: sound flags, mode codes, player progress, the
 * top-ten table and the text read from the strings resource. init reads the strings first, copies
 * eight of them into MenuScreen's wrap sources, then loads the table and progress from the
 * "highscore" record store, which saveHighscores rewrites whole. The arithmetic helpers work in
 * 10-bit fixed point, where 1024 stands for 1.0, and cos looks angles up in a quarter-turn table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameData
{
  public static void init()
  {
    musicOn = (sfxOn = true);
    // Strings must load first, because the wrap sources below and the default highscore names are
    // taken from this array.
    loadStrings();
    
    MenuScreen.wrapSource[0] = strings[102];
    MenuScreen.wrapSource[1] = strings[103];
    MenuScreen.wrapSource[2] = strings[104];
    MenuScreen.wrapSource[3] = strings[105];
    MenuScreen.wrapSource[4] = strings[106];
    MenuScreen.wrapSource[5] = strings[107];
    MenuScreen.wrapSource[7] = strings[108];
    MenuScreen.wrapSource[9] = strings[109];
    
    highscoreScores = new int[10];
    loadHighscores(true);
    // Only scores and progress are kept here; addHighscore and saveHighscores index
    // highscoreNames, so loadHighscores has to run again before either is used.
    highscoreNames = null;
  }
  
  /**
   * Record 1 holds level, stage and lives as three ints, record 2 the ten scores as ints, and
   * records 3 to 12 the ten names as raw bytes. If the store can't be opened, every slot gets
   * score 0 and the name in strings[98], and progress is zeroed only when loadStats is true.
   */
  public static void loadHighscores(boolean loadStats)
  {
    highscoreNames = new String[10];
    
    try
    {
      highscoreStore = RecordStore.openRecordStore("highscore", false);
    }
    catch (Exception ex) {
      if (loadStats)
      {
        playerLevel = (playerStage = playerLives = 0);
      }
      for (int i = 0; i < 10; i++)
      {
        highscoreScores[i] = 0;
        highscoreNames[i] = strings[98];
      }
      
      return;
    }
    try
    {
      byte[] record = highscoreStore.getRecord(1);
      
      if (loadStats) {
        InputStream buffer = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(buffer);
        playerLevel = (byte)in.readInt();
        playerStage = (byte)in.readInt();
        playerLives = (byte)in.readInt();
        in.close();
        buffer.close();
      }
      
      record = highscoreStore.getRecord(2);
      InputStream buffer = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(buffer);
      for (int i = 0; i < 10; i++)
        highscoreScores[i] = in.readInt();
      in.close();
      buffer.close();
      
      for (int i = 0; i < 10; i++)
      {
        record = highscoreStore.getRecord(i + 3);
        // Decodes with the platform default charset, matching getBytes in saveHighscores.
        highscoreNames[i] = new String(record, 0, record.length);
      }
      
      highscoreStore.closeRecordStore();
    }
    catch (Exception ex) {
      // A failed read must not leave the store open: the next save could not delete it.
      try { highscoreStore.closeRecordStore(); } catch (Exception e) {}
    }
  }
  
  /**
   * Deleting and recreating the store makes a fresh store number the added records from 1, so the
   * add order below yields the IDs loadHighscores reads. listRecordStores returns null when the
   * application owns no stores, and then the delete is skipped.
   */
  public static void saveHighscores()
  {
    if (RecordStore.listRecordStores() != null)
      try
      {
        RecordStore.deleteRecordStore("highscore");
      } catch (Exception ex) {}
    try {
      highscoreStore = RecordStore.openRecordStore("highscore", true);
      
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(12);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(playerLevel);
      out.writeInt(playerStage);
      out.writeInt(playerLives);
      byte[] record = bytes.toByteArray();
      highscoreStore.addRecord(record, 0, record.length);
      
      out.close();
      bytes.close();
      
      bytes = new ByteArrayOutputStream(40);
      out = new DataOutputStream(bytes);
      for (int i = 0; i < 10; i++)
        out.writeInt(highscoreScores[i]);
      record = bytes.toByteArray();
      highscoreStore.addRecord(record, 0, record.length);
      
      out.close();
      bytes.close();
      
      for (int i = 0; i < 10; i++)
      {
        record = highscoreNames[i].getBytes();
        highscoreStore.addRecord(record, 0, record.length);
      }
      
      highscoreStore.closeRecordStore();
    }
    catch (Exception ex) {
      try { highscoreStore.closeRecordStore(); } catch (Exception e) {}
    }
  }
  
  /**
   * Keeps the table in descending order, placing a new score above any equal ones. Example: with
   * 500, 400, 300 at the top and score 400, the scan stops at index 0, so the score lands at index
   * 1 and the rest shift down one, dropping the tenth entry. Scores of zero or less are ignored.
   */
  public static void addHighscore(int score, String name)
  {
    if (score <= 0)
      return;
    if (score >= highscoreScores[9])
    {
      int newIndex = 9;
      while ((newIndex >= 0) && (score >= highscoreScores[newIndex])) {
        newIndex--;
      }
      if (++newIndex == 10)
        return;
      for (int i = 9; i > newIndex; i--)
      {
        highscoreScores[i] = highscoreScores[(i - 1)];
        highscoreNames[i] = highscoreNames[(i - 1)];
      }
      highscoreScores[newIndex] = score;
      highscoreNames[newIndex] = name;
    }
  }
  
  // Reads one line, skipping leading line breaks and unescaping \n and \"
  private static String readLine(InputStream inputstream)
  {
    String line = "";
    byte b = '\n';
    
    // Blank lines are skipped, so a line never comes back as an empty string.
    while ((b == '\n') || (b == '\r'))
      try {
        b = (byte)inputstream.read();
      } catch (Exception ex) {}
    while ((b != '\n') && (b != '\r'))
    {
      if (b != '\\')
      {
        // Each byte becomes one char, so only single-byte text reads back unchanged.
        line += (char)b;
        try {
          b = (byte)inputstream.read();
        } catch (Exception ex) {}
      }
      if (b == '\\')
      {
        try {
          b = (byte)inputstream.read();
        } catch (Exception ex) {}
        // A backslash before any other character drops both.
        if (b == 'n')
          line += '\n';
        else if (b == '"')
          line += '"';
        try {
          b = (byte)inputstream.read();
        } catch (Exception ex) {}
      }
    }
    return line;
  }
  
  private static void loadStrings()
  {
    strings = new String[110];
    
    InputStream inputstream = null;
    try
    {
      // Exactly 110 lines are read, in file order, into strings.
      inputstream = "/strings.txt".getClass().getResourceAsStream("/strings.txt");
    } catch (Exception ex) {}
    for (int i = 0; i < 110; i++)
      strings[i] = readLine(inputstream);
    try {
      inputstream.close();
    } catch (Exception ex) {}
  }
  
  /**
   * Converts an angle in the unit where 3216 is half a turn into whole degrees: times 184320 (180
   * in fixed point), divided by 3216, then >>10 truncates. Example: 1608 gives 90, so the result
   * is cosTable[90] = 0.
   */
  public static final int cos(int i)
  {
    int d = divFixed(mulFixed(i, 184320), 3216) >> 10;
    if (d < 0)
      d = d % 360 + 360;
    if (d > 359)
      d %= 360;
    if (d <= 90)
      return cosTable[d];
    if (d <= 180)
      return -cosTable[(180 - d)];
    if (d <= 270)
      return -cosTable[(d - 180)];
    return cosTable[(360 - d)];
  }
  
  public static final int sin(int x)
  {
    // 1608 is a quarter turn, so this shifts the cosine by 90 degrees.
    return cos(x - 1608);
  }
  
  public static final int abs(int value)
  {
    // mask is 0 for non-negative values and -1 for negative ones; XOR with -1 then subtracting -1
    // negates, e.g. -5 becomes 4 + 1 = 5. Integer.MIN_VALUE stays negative.
    int mask = value >> 31;
    return (value ^ mask) - mask;
  }
  
  public static final int randomInt(int i)
  {
    // The remainder takes the sign of nextInt, so the same mask trick as abs folds it into 0..i-1
    // for positive i; i of 0 throws ArithmeticException.
    int value = random.nextInt() % i;
    return (value ^ value >> 31) - (value >> 31);
  }
  
  public static final int min(int a, int b)
  {
    return a < b ? a : b;
  }
  
  public static final int max(int a, int b)
  {
    return a > b ? a : b;
  }
  
  public static final int mulFixed(int a, int b)
  {
    // The 64-bit product avoids overflow before the extra scale is shifted out, e.g. 2048 * 1536
    // >> 10 = 3072, that is 2.0 * 1.5 = 3.0.
    return (int)((long)a * b >> 10);
  }
  
  public static final int divFixed(int a, int b)
  {
    // The dividend is pre-scaled so the quotient stays in fixed point, e.g. 3072 / 2048 gives
    // 1536, that is 1.5.
    return (int)(((long)a << 10) / b);
  }
  
  public static Random random;
  
  public static boolean musicOn;
  public static boolean sfxOn;
  public static boolean savedMusicOn = false;
  
  public static boolean savedSfxOn = false;
  
  public static byte modeNone = 0;
  
  public static byte modeIntro = 2;
  public static byte modeTitle = 3;
  public static byte modeMenu = 4;
  public static byte modeTraining = 5;
  public static byte modePlaying = 6;
  public static byte currentMode = modeNone;
  
  public static boolean paused = false;
  
  private static RecordStore highscoreStore = null;
  public static String[] highscoreNames;
  public static int[] highscoreScores;
  
  public static byte playerLevel;
  public static byte playerStage;
  public static byte playerLives;
  
  public static String[] strings;
  // Cosine of 0..90 degrees, scaled by 1024
  public static final short[] cosTable = { 1024, 1023, 1023, 1022, 1021, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1001, 997, 993, 989, 984, 979, 973, 968, 962, 955, 949, 942, 935, 928, 920, 912, 904, 895, 886, 877, 868, 858, 848, 838, 828, 817, 806, 795, 784, 772, 760, 748, 736, 724, 711, 698, 685, 671, 658, 644, 630, 616, 601, 587, 572, 557, 542, 527, 511, 496, 480, 464, 448, 432, 416, 400, 383, 366, 350, 333, 316, 299, 282, 265, 247, 230, 212, 195, 177, 160, 142, 124, 107, 89, 71, 53, 35, 17, 0 };
}

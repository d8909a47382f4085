/*
 * Generates every data file the game loads, as big-endian DataOutputStream records: the list of
 * paths, six palette images, the font and car sprite sheets, 24 entities, 18 texts and two MIDI
 * tunes. Pictures are lambdas from coordinates to palette indexes, and the writers walk the pixels
 * in order, writing one byte each. The numbering of images, tables and entities here must agree
 * with the numbers in sbbaytonaApp and the tests. Each output is opened by open and closed by its
 * writer.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.IntBinaryOperator;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/*
 * Writes the game's data files to src/main/resources/data, in the formats that GameEngine's
 * loaders and SpriteSheet read. Run from the project's root: java tools/DataGenerator.java
 */
public class DataGenerator
{
  /**
   * Relative to the working directory, hence running from the project root.
   */
  static final String OUT = "src/main/resources/data/";

  /** The font's frames in order: frame 0 is '0', frame 10 is 'A'. */
  static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?:-'";

  /** 5x7 glyphs, a row a hex pair, bit 4 the left column. */
  static final String[] FONT = {
    "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E",
    "02060A121F0202", "1F101E0101110E", "0608101E11110E", "1F010204080808",
    "0E11110E11110E", "0E11110F01020C", "0E11111F111111", "1E11111E11111E",
    "0E11101010110E", "1C12111111121C", "1F10101E10101F", "1F10101E101010",
    "0E11101711110F", "1111111F111111", "0E04040404040E", "0702020202120C",
    "11121418141211", "1010101010101F", "111B1515111111", "11111915131111",
    "0E11111111110E", "1E11111E101010", "0E11111115120D", "1E11111E141211",
    "0F10100E01011E", "1F040404040404", "1111111111110E", "11111111110A04",
    "1111111515150A", "11110A040A1111", "1111110A040404", "1F01020408101F",
    "00000000000C0C", "000000000C0408", "04040404040004", "0E110102040004",
    "000C0C000C0C00", "0000001F000000", "04040800000000"
  };

  /**
   * The position is the table number parts use as resource: 8 is MUSIC ON, 16 YES, QUIT. Each
   * newline starts a line, so the help text makes the 22 lines the scroll test counts.
   */
  static final String[] TEXTS = {
    "SELECT", "BACK", "EXIT", "PLAY", "OPTIONS", "HELP", "CREDITS", "QUIT", "MUSIC ON",
    "MUSIC OFF",
    "HOW TO PLAY\n\nDRIVE YOUR CAR TO THE TOP\nOF THE TRACK TO FINISH.\n\nKEYS\n"
        + "UP, DOWN, LEFT, RIGHT:\nSTEER THE CAR.\nLEFT SOFT KEY OR FIRE:\nSELECT.\n"
        + "RIGHT SOFT KEY: BACK.\n\nIN THE RACE\nRIGHT SOFT KEY LEAVES\nTHE RACE. A CALL OR A\n"
        + "PAUSE OPENS THE PAUSE\nMENU.\n\nMENUS\nUP AND DOWN MOVE IN A\nLIST, LEFT AND RIGHT IN\n"
        + "THE OPTIONS.",
    "CREDITS\n\nGAME DESIGN\nTHE GAME TEAM\n\nPROGRAMMING\nTHE GAME TEAM\n\nGRAPHICS\n"
        + "THE GAME TEAM\n\nMUSIC\nTHE GAME TEAM\n\nTESTING\nTHE GAME TEAM\n\nTHANK YOU FOR PLAYING!",
    "FINISH\nWELL DONE", "MENU", "CONTINUE", "MAIN MENU", "YES, QUIT", "NO"
  };

  public static void main(String[] args) throws IOException
  {
    // Creates the output folders if they are missing.
    new java.io.File(OUT).mkdirs();

    DataOutputStream out = open("list");
    // Order matters: position in this list is the index the game's getImagePathIndex and the other
    // index methods, and resource 5, refer to.
    String[] names = { "images", "font", "entities", "midis", "tables", "car" };
    out.writeInt(names.length);
    for (String name : names)
      out.writeUTF("data/" + name);
    out.close();

    writeImages();
    // Font frames are 6 by 10: p % 6 is the column, and p / 6 - 1 shifts the glyph one row down,
    // leaving column 5 and the edge rows blank; p = 13 reads column 1, row 1.
    writeSheet("font", 10, new int[] { 0xFF000000, 0xFFFFFFFF }, FONT.length, 6,
        (f, p) -> glyphPixel(FONT[f], p % 6, p / 6 - 1));
    // One 16 by 24 car frame; palette entry 0 is the same grey as the track's asphalt.
    writeSheet("car", 24, new int[] { 0xFF505050, 0xFFD02020, 0xFF101010, 0xFF80C0FF, 0xFFFFFFFF },
        1, 16, (f, p) -> carPixel(p % 16, p / 16));
    writeEntities();
    writeTables();
    writeMidis();
  }

  static DataOutputStream open(String name) throws IOException
  {
    return new DataOutputStream(new FileOutputStream(OUT + name));
  }

  static int glyphPixel(String rows, int x, int y)
  {
    // Anything outside the 5 by 7 glyph is background index 0.
    if (x > 4 || y < 0 || y > 6)
      return 0;
    // The shift binds tighter than &; for a row value 0x11, x = 0 reads bit 4, 1, and x = 2 reads
    // bit 2, 0.
    return Integer.parseInt(rows.substring(y * 2, y * 2 + 2), 16) >> (4 - x) & 1;
  }

  static int carPixel(int x, int y)
  {
    // Two axles: rows 3 to 7 and 16 to 20.
    boolean wheels = (y >= 3 && y < 8) || (y >= 16 && y < 21);
    // Columns 0, 1, 14 and 15 hold only the wheels.
    if (x < 2 || x >= 14)
      return wheels ? 2 : 0;
    if (y < 1 || y > 22)
      return 0;
    // The window, rows 6 to 9, covers the stripe there.
    if (y >= 6 && y < 10 && x >= 4 && x < 12)
      return 3;
    // A stripe down the left side only, so that the mirrored car can be told apart.
    return x == 4 || x == 5 ? 4 : 1;
  }

  /**
   * Width, height, palette count and colours, pixel count, then one unsigned byte a pixel row by
   * row, the layout ImageDecoder expands; indexes must stay under 256.
   */
  static void writeImage(DataOutputStream out, int width, int height, int[] palette,
      IntBinaryOperator pixel) throws IOException
  {
    out.writeInt(width);
    out.writeInt(height);
    out.writeInt(palette.length);
    for (int color : palette)
      out.writeInt(color);
    out.writeInt(width * height);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        out.writeByte(pixel.applyAsInt(x, y));
  }

  static void writeImages() throws IOException
  {
    DataOutputStream out = open("images");
    // The count must match the six images written below.
    out.writeByte(6);
    // 0 the title: sky, sun, a chequered flag and the road.
    writeImage(out, 176, 208, new int[] { 0xFF1E3C8C, 0xFF3C64B4, 0xFF78A0DC, 0xFFFFD23C,
        0xFF2E8B3A, 0xFF505050, 0xFFFFFFFF, 0xFF000000 }, (x, y) -> {
      if (y >= 120)
      {
        // The road widens from 20 pixels at row 120 to 160 at the bottom; at y = 164, half = 10 +
        // 44*70/88 = 45.
        int half = 10 + (y - 120) * 70 / 88;
        if (Math.abs(x - 88) >= half)
          return 4;
        // A dashed centre line, columns 87 to 89, on for 8 rows and off for 8.
        return Math.abs(x - 88) < 2 && y / 8 % 2 == 0 ? 6 : 5;
      }
      // Sun of radius 18 centred at (130, 60).
      if ((x - 130) * (x - 130) + (y - 60) * (y - 60) < 18 * 18)
        return 3;
      if (x >= 16 && x < 64 && y >= 16 && y < 48)
        return (x / 8 + y / 8) % 2 == 0 ? 6 : 7;
      // Three sky bands of 40 rows, palette indexes 0 to 2.
      return y / 40;
    });
    // 1 the menus' background: a chequered band at the top.
    writeImage(out, 176, 208, new int[] { 0xFF000000, 0xFFFFFFFF, 0xFFC8201E }, (x, y) ->
        y < 12 ? (x / 6 + y / 6) % 2 : y < 14 ? 2 : 0);
    // 2 the track: grass, kerbs, asphalt, a dashed centre line and the finish at the top.
    writeImage(out, 176, 208, new int[] { 0xFF2E8B3A, 0xFF505050, 0xFFFFFFFF, 0xFF000000,
        0xFFC8201E }, (x, y) -> {
      if (x < 36 || x >= 140)
        return 0;
      // Kerbs 4 pixels wide alternate red and white every 6 rows.
      if (x < 40 || x >= 136)
        return y / 6 % 2 == 0 ? 4 : 2;
      // The finish is rows 0 to 7 in 4-pixel squares.
      if (y < 8)
        return (x / 4 + y / 4) % 2 == 0 ? 2 : 3;
      // The centre dash, columns 87 and 88, is on for 12 rows and off for 12.
      return x >= 87 && x < 89 && y / 12 % 2 == 0 ? 2 : 1;
    });
    // 3 to 5 the start lights, red, yellow and green lit in turn.
    for (int lit = 0; lit < 3; lit++)
    {
      // A final copy so the lambda can capture this loop's value.
      final int on = lit;
      writeImage(out, 40, 100, new int[] { 0xFF202020, 0xFF501010, 0xFFFF2020, 0xFF505010,
          0xFFFFE020, 0xFF105010, 0xFF20FF20 }, (x, y) -> {
        for (int light = 0; light < 3; light++)
        {
          // Lights of radius 12, since 144 = 12 * 12, centred at rows 18, 50 and 82.
          int dy = y - 18 - light * 32;
          if ((x - 20) * (x - 20) + dy * dy <= 144)
            return 1 + light * 2 + (light == on ? 1 : 0);
        }
        return 0;
      });
    }
    out.close();
  }

  /** A sprite sheet of frames of one width, pixel(frame, y * width + x) a palette index. */
  static void writeSheet(String name, int height, int[] palette, int frames, int width,
      IntBinaryOperator pixel) throws IOException
  {
    DataOutputStream out = open(name);
    // Layout: an int 0, the height, the palette, the frame count, then for each frame two zero
    // ints, its width, height, pixel count and bytes.
    out.writeInt(0);
    out.writeInt(height);
    out.writeInt(palette.length);
    for (int color : palette)
      out.writeInt(color);
    out.writeInt(frames);
    for (int f = 0; f < frames; f++)
    {
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(width);
      out.writeInt(height);
      out.writeInt(width * height);
      for (int p = 0; p < width * height; p++)
        out.writeByte(pixel.applyAsInt(f, p));
    }
    out.close();
  }

  /**
   * Each entity: kind, image, music, extra, BACK target, next target, right label, left label,
   * timer seconds, flags; then its parts: kind, resource, subtype, target, visible condition,
   * hiding condition, action.
   */
  static void writeEntities() throws IOException
  {
    // Entity records are 10 bytes and parts 7 bytes, written as signed bytes, so -1 and -2 fit but
    // every value must stay within -128 to 127.
    int[][] entities = new int[24][];
    int[][][] parts = new int[24][][];
    // The title: a picture of image 0 that goes to the main menu after 3 s.
    entities[0] = new int[] { 2, 0, 0, 0, -1, 1, -1, -1, 3, 1 };
    entities[1] = new int[] { 0, 1, -1, 0, 22, -1, 2, -1, -1, 0 };
    // PLAY, OPTIONS, HELP, CREDITS and QUIT target entities 5, 2, 3, 4 and 22.
    parts[1] = new int[][] { { 1, 3, 0, 5, -1, -1, -1 }, { 1, 4, 0, 2, -1, -1, -1 },
        { 1, 5, 0, 3, -1, -1, -1 }, { 1, 6, 0, 4, -1, -1, -1 }, { 1, 7, 0, 22, -1, -1, -1 } };
    entities[2] = new int[] { 4, 1, -1, 0, 1, -1, -1, -1, -1, 0 };
    // MUSIC ON shows while condition 18 holds and MUSIC OFF while it does not; both flip 18.
    parts[2] = new int[][] { { 2, 8, 0, -1, 18, -1, 18 }, { 2, 9, 0, -1, -1, 18, 18 },
        { 1, 1, 0, 1, -1, -1, -1 } };
    entities[3] = new int[] { 1, -1, -1, 0, 1, 1, -1, -1, -1, 0 };
    parts[3] = new int[][] { { 0, 10, 0, -1, -1, -1, -1 } };
    // The credits go to the main menu after 36 s.
    entities[4] = new int[] { 1, -1, -1, 0, 1, 1, -1, -1, 36, 2 };
    parts[4] = new int[][] { { 0, 11, 0, -1, -1, -1, -1 } };
    // The lights show images 3 to 5 in turn and open the race after 3 s.
    entities[5] = new int[] { 5, -1, -1, 0, -1, 6, -1, -1, 3, 0 };
    parts[5] = new int[][] { { 0, 3, 0, -1, -1, -1, -1 }, { 0, 4, 0, -1, -1, -1, -1 },
        { 0, 5, 0, -1, -1, -1, -1 } };
    // The race draws the track, plays tune 1, BACK opens the main menu, and the finish opens
    // entity 7.
    entities[6] = new int[] { 6, 2, 1, 0, 1, 7, -1, -1, -1, 0 };
    // The finish page uses table 13, MENU, as its left label.
    entities[7] = new int[] { 3, -1, -1, 0, 1, 1, -1, 13, -1, 0 };
    parts[7] = new int[][] { { 0, 12, 0, -1, -1, -1, -1 } };
    // 8 to 21 are never reached.
    for (int i = 8; i < 22; i++)
      entities[i] = new int[] { 2, 1, -1, 0, -1, -1, -1, -1, -1, 0 };
    // Target -2 ends the game; -1 would mean no target here.
    entities[22] = new int[] { 0, 1, -1, 0, 1, -1, -1, -1, -1, 0 };
    parts[22] = new int[][] { { 1, 16, 0, -2, -1, -1, -1 }, { 1, 17, 0, 1, -1, -1, -1 } };
    entities[23] = new int[] { 0, 1, -1, 0, -1, -1, -1, -1, -1, 0 };
    // The pause menu: CONTINUE and both music items return to the race 6, MAIN MENU goes to 1, and
    // there is no BACK target.
    parts[23] = new int[][] { { 1, 14, 0, 6, -1, -1, -1 }, { 1, 9, 0, 6, 18, -1, 18 },
        { 1, 8, 0, 6, -1, 18, 18 }, { 1, 15, 0, 1, -1, -1, -1 } };

    DataOutputStream out = open("entities");
    out.writeByte(entities.length);
    for (int i = 0; i < entities.length; i++)
    {
      // An entity without parts gets a part count of 0.
      int[][] entityParts = parts[i] == null ? new int[0][] : parts[i];
      for (int field : entities[i])
        out.writeByte(field);
      out.writeByte(entityParts.length);
      for (int[] part : entityParts)
        for (int field : part)
          out.writeByte(field);
    }
    out.close();
  }

  /** Texts as font-frame codes: -3 a space, -2 a new line, -1 the end. */
  static void writeTables() throws IOException
  {
    DataOutputStream out = open("tables");
    out.writeByte(TEXTS.length);
    for (String text : TEXTS)
    {
      // The length includes the -1 terminator.
      out.writeShort(text.length() + 1);
      for (char c : text.toCharArray())
        out.writeByte(c == ' ' ? -3 : c == '\n' ? -2 : GLYPHS.indexOf(c));
      out.writeByte(-1);
    }
    out.close();
  }

  static void writeMidis() throws IOException
  {
    // MIDI note numbers, one list per tune.
    int[][] tunes = { { 60, 64, 67, 72, 67, 64, 60, 67, 72 }, { 48, 55, 60, 55, 50, 57, 62, 57 } };
    DataOutputStream out = open("midis");
    out.writeByte(tunes.length);
    for (int[] notes : tunes)
    {
      try
      {
        // Four ticks to a quarter note, and each note lasts 2 ticks, ending on the tick where the
        // next one starts.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++)
        {
          track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), i * 2));
          track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file, each tune prefixed by its byte length.
        MidiSystem.write(sequence, 0, midi);
        out.writeInt(midi.size());
        midi.writeTo(out);
      }
      catch (javax.sound.midi.InvalidMidiDataException e)
      {
        // The MIDI exception becomes an IOException so main's throws clause covers it.
        throw new IOException(e);
      }
    }
    out.close();
  }
}

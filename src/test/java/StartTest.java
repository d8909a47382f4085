/*
 * Checks loading on its own app: the resource counts match what DataGenerator writes, the title
 * times out to the main menu, prefs round-trip through the in-memory record store, and the font
 * measures and draws ranges of code bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
  static final sbbaytonaApp app = Phone.start();

  @Test
  public void loadsItsDataOpensTheTitleAndLeavesIt()
  {
    synchronized (app)
    {
      assertEquals(7, app.state);
      assertEquals(0, app.currentEntity);
      // Six images, 24 entities, two tunes and 18 texts are the counts DataGenerator writes.
      assertEquals(6, app.images.length);
      for (Image image : app.images)
        assertNotNull(image);
      assertEquals(24, app.entities.length);
      assertEquals(2, app.midiData.length);
      assertEquals(18, app.tables.length);
    }
    // The title is timed to the main menu and frees its image (flag 0x1) on leaving.
    Phone.waitFor(app, () -> app.currentEntity == 1);
    assertNull(app.images[0]);
  }

  @Test
  public void prefsComeBackFromTheRecordStore()
  {
    sbbaytonaApp.PrefsBuffer loaded = new sbbaytonaApp.PrefsBuffer();
    // The in-memory store has no record before the first save, so loading reports false.
    assertFalse(app.loadPrefs(loaded));

    sbbaytonaApp.PrefsBuffer saved = new sbbaytonaApp.PrefsBuffer();
    saved.flags[3] = true;
    saved.flags[18] = false;
    assertTrue(app.savePrefs(saved));
    assertTrue(app.loadPrefs(loaded));
    assertArrayEquals(saved.flags, loaded.flags);
  }

  @Test
  public void fontMeasuresAndDrawsExactlyTheRange()
  {
    FontRenderer font = app.textRenderer;
    // Width of codes 0, space, 11: a space measures like character 0, and the -1 stops the count
    // before code 12.
    assertEquals(font.getCharWidth(0) * 2 + font.getCharWidth(11),
        font.getTextWidth(new byte[] { 0, -3, 11, -1, 12 }));

    // Drawing B from "ABC" by range gives the same pixels as drawing "B" alone, and nothing after.
    Image range = Image.createImage(40, font.getHeight());
    // Start 1 and length 1 pick code 11 out of the three.
    font.drawTextRange(range.getGraphics(), new byte[] { 10, 11, 12, -1 }, 1, 1, 0, 0);
    Image alone = Image.createImage(40, font.getHeight());
    font.drawText(alone.getGraphics(), new byte[] { 11, -1 }, 0, 0);
    assertArrayEquals(Phone.pixels(alone), Phone.pixels(range));
  }
}

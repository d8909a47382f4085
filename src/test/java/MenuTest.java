/*
 * Drives the menus through Phone on one emulator app shared by every test here: entity 1 is the
 * main menu, 2 the options, 3 the help, 4 the credits, 7 the finish, 22 quit and 23 the pause
 * menu, as DataGenerator lays them out. Tests that change entity data put it back in finally
 * blocks because the next test reuses the same app.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
  static final sbbaytonaApp app = Phone.start();

  @Test
  public void menusWrapOpenTheirTargetsAndFlipConditions()
  {
    Phone.open(app, 1);
    Phone.press(Phone.UP);
    // UP from the first of five items wraps to the last, index 4.
    assertEquals(4, app.cursor);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    // Two DOWNs wrap from QUIT to index 1, OPTIONS, whose target is entity 2.
    Phone.press(Phone.SELECT);
    assertEquals(2, app.currentEntity);

    // With music on only MUSIC ON and BACK are active, so LEFT wraps from 0 to 1 and RIGHT wraps
    // back.
    Phone.press(Phone.LEFT);
    assertEquals(1, app.cursor);
    Phone.press(Phone.RIGHT);
    assertEquals(0, app.cursor);
    // Table 8 is MUSIC ON and table 9 MUSIC OFF.
    assertEquals(8, app.findCurrentPart(app.entities[2]).resourceIndex);
    Phone.press(Phone.SOFT_LEFT);
    // MUSIC ON turned the music off: the options menu shows MUSIC OFF, and the flag is saved.
    assertFalse(app.isMusicEnabled());
    assertEquals(9, app.findCurrentPart(app.entities[2]).resourceIndex);
    sbbaytonaApp.PrefsBuffer saved = new sbbaytonaApp.PrefsBuffer();
    assertTrue(app.loadPrefs(saved));
    assertFalse(saved.flags[18]);
  }

  @Test
  public void labelsInAMenuTakeNoCursorSlot()
  {
    // PLAY made a label: the cursor wraps up to QUIT, the fourth item, which draws and acts.
    synchronized (app)
    {
      // Part kind 0 makes PLAY a label; the change is made under the app's lock so it does not
      // land in the middle of a game update.
      app.entities[1].parts[0].kind = 0;
    }
    try
    {
      Phone.open(app, 1);
      Phone.press(Phone.UP);
      // Four items can be selected, so wrapping up from the first lands on index 3, QUIT.
      assertEquals(3, app.cursor);
      // Painting once checks that a menu holding a label still draws.
      Phone.screen(app);
      Phone.press(Phone.SELECT);
      // QUIT targets entity 22.
      assertEquals(22, app.currentEntity);
    }
    finally
    {
      app.entities[1].parts[0].kind = 1;
    }
  }

  @Test
  public void pagesScrollBetweenTheirFirstAndLastLines()
  {
    Phone.open(app, 3);
    Phone.press(Phone.UP);
    assertEquals(0, app.cursor);
    // 22 lines of help, 16 on the screen.
    for (int i = 0; i < 10; i++)
      Phone.press(Phone.DOWN);
    // Ten presses stop at 6 because 6 + 16 reaches the 22 help lines.
    assertEquals(6, app.cursor);

    // The finish page shows one line at a time and has two lines, so the cursor stops at 1.
    Phone.open(app, 7);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(1, app.cursor);
  }

  @Test
  public void creditsScrollByThemselvesAndLeave()
  {
    Phone.open(app, 4);
    Phone.waitFor(app, () -> app.cursor == 2);
    Phone.waitFor(app, () -> app.currentEntity == 1);
  }

  @Test
  public void softKeyStripShowsTheLabelsThatHaveATarget()
  {
    Phone.open(app, 1);
    int[] menu = Phone.screen(app);
    assertTrue(lit(menu, 0, 40));
    assertTrue(lit(menu, 136, 176));

    Phone.open(app, 23);
    int[] pause = Phone.screen(app);
    assertTrue(lit(pause, 0, 40));
    // The pause menu has no right label, so its right corner stays dark.
    assertFalse(lit(pause, 136, 176));
  }

  /** Whether text is drawn in the soft-key strip between the columns from and to. */
  static boolean lit(int[] screen, int from, int to)
  {
    // The soft-key strip is the bottom 11 rows of the 176 by 208 screen, and the font's colour is
    // pure white.
    for (int y = 208 - 11; y < 208; y++)
      for (int x = from; x < to; x++)
        if ((screen[y * 176 + x] & 0xFFFFFF) == 0xFFFFFF)
          return true;
    return false;
  }
}

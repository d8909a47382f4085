/*
 * Starts its own app, opens the quit menu and presses the left soft key on YES, QUIT, whose target
 * -2 ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
  @Test
  public void yesOnTheQuitMenuEndsTheMidlet()
  {
    sbbaytonaApp app = Phone.start();
    Phone.open(app, 22);
    Phone.display().keyPressed(Phone.SOFT_LEFT);
    Phone.settle();
    assertEquals(9, app.state);
    // The emulator took the MIDlet's end: its launcher is the current MIDlet now.
    assertNotSame(app, MIDletBridge.getCurrentMIDlet());
  }
}

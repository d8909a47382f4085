/*
 * Race tests on one shared app: startRace goes from the main menu through PLAY and the start
 * lights to state 8 in entity 6, the race. They cover finishing by driving up, leaving with BACK,
 * a BACK with no target, pausing into entity 23, switching music there, and that pausing and
 * resuming leaves one game loop queued.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SceneTest
{
  static final sbbaytonaApp app = Phone.start();

  /** From the main menu, PLAY, through the start lights into the race. */
  static void startRace()
  {
    Phone.open(app, 1);
    Phone.press(Phone.SOFT_LEFT);
    // PLAY targets entity 5, the lights, which time out after 3 s to entity 6.
    assertEquals(5, app.currentEntity);
    Phone.waitFor(app, () -> app.state == 8);
    assertEquals(6, app.currentEntity);
  }

  @Test
  public void holdingUpFinishesTheRaceAndBackLeavesIt()
  {
    startRace();
    // Only pressed, so the key stays held and the car keeps climbing until it reaches the top; the
    // release afterwards keeps the held key from leaking into later tests.
    Phone.display().keyPressed(Phone.UP);
    Phone.waitFor(app, () -> app.currentEntity == 7);
    Phone.display().keyReleased(Phone.UP);

    startRace();
    // The race's BACK target is the main menu.
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(1, app.currentEntity);
    assertEquals(7, app.state);
  }

  @Test
  public void backInARaceWithNoTargetKeepsItRunning()
  {
    startRace();
    synchronized (app)
    {
      // With no BACK target the right soft key does nothing and the race stays in state 8.
      app.entities[6].backTarget = -1;
    }
    try
    {
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(8, app.state);
      Phone.display().keyPressed(Phone.UP);
      Phone.waitFor(app, () -> app.currentEntity == 7);
    }
    finally
    {
      Phone.display().keyReleased(Phone.UP);
      // This restores the race's BACK target to the main menu for the other tests.
      app.entities[6].backTarget = 1;
    }
  }

  @Test
  public void resumesKeepOneGameLoop()
  {
    Phone.pause();
    Phone.resume();
    Phone.pause();
    Phone.resume();
    // Two pause and resume rounds must still leave exactly one loop queued.
    assertEquals(1, Phone.queuedLoops());
  }

  @Test
  public void pauseInTheRaceOpensThePauseMenuAndContinueResumes()
  {
    startRace();
    Phone.display().keyPressed(Phone.LEFT);
    // The car starts at x 80, so it drives left until mirrored and below 60.
    Phone.waitFor(app, () -> app.carMirrored && app.carX < 60);
    Phone.pause();
    int x, y;
    synchronized (app)
    {
      assertEquals(23, app.currentEntity);
      // The pause opens the pause menu, and the reset drops the held key.
      assertEquals(0, app.keysHeld);
      x = app.carX;
      y = app.carY;
    }
    Phone.resume();
    // CONTINUE, the first item, returns to the race with the car where it was.
    Phone.press(Phone.SOFT_LEFT);
    synchronized (app)
    {
      assertEquals(8, app.state);
      assertEquals(x, app.carX);
      assertEquals(y, app.carY);
    }
    // LEFT was pressed above without a release.
    Phone.display().keyReleased(Phone.LEFT);
  }

  @Test
  public void pauseInAMenuStopsTheMusicAndDropsTheCar()
  {
    startRace();
    Phone.press(Phone.SOFT_RIGHT);
    synchronized (app)
    {
      app.playMidi(1, -1);
    }
    Phone.pause();
    assertNull(app.player);
    // Pausing in a menu frees the player and drops the car sheet.
    assertNull(app.car);
    Phone.resume();
  }

  @Test
  public void theRaceTunePlaysOnlyWhileMusicIsOn()
  {
    startRace();
    // The race entity plays tune 1.
    assertEquals(Player.STARTED, app.player.getState());

    // MUSIC OFF in the pause menu stops it and resumes the race without a tune.
    Phone.pause();
    Phone.resume();
    // With music on the pause menu shows CONTINUE, MUSIC OFF, MAIN MENU; DOWN picks MUSIC OFF,
    // which flips flag 18 and returns to the race.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(8, app.state);
    assertFalse(app.isMusicEnabled());
    assertNull(app.player);

    Phone.pause();
    Phone.resume();
    // With music off the middle item is MUSIC ON instead.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(app.isMusicEnabled());
    assertEquals(Player.STARTED, app.player.getState());
  }
}

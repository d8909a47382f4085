/*
 * Test harness that boots the game in MicroEmulator's headless launcher with an in-memory record
 * store, then presses keys, runs code on the emulator's event thread, pauses and resumes the
 * MIDlet, and paints frames offscreen. Key events go through the display, and entity changes and
 * state reads hold the app's lock, so they interleave with the game loop the way real input does.
 * Each press is followed by a settle so that assertions see what it caused. queuedLoops reads the
 * emulator's private event list by reflection to count pending runs of the game loop.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts sbbaytonaApp in the emulator the way the phone starts it, waits for it, and presses its
 * keys: -6 and -7 the soft keys, -1 to -5 up, down, left, right and select.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;

  static sbbaytonaApp start()
  {
    // An in-memory record store means a fresh start finds no saved prefs; the system class loader
    // loads the MIDlet class that the tests refer to, so the cast below works.
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "sbbaytonaApp" });
    sbbaytonaApp app = (sbbaytonaApp) MIDletBridge.getCurrentMIDlet();
    // Returns once the app is in state 7, the state StartTest checks after loading.
    waitFor(app, () -> app.state == 7);
    return app;
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(int keyCode)
  {
    // Both events are queued before settling, so a press is always followed by its release.
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    settle();
  }

  /** Waits until the events queued so far, keys among them, have been handled. */
  static void settle()
  {
    // An empty runnable queued behind earlier events marks when they are done.
    onEventThread(() -> { });
  }

  /** Runs r on the event thread once the events queued so far have been handled. */
  static void onEventThread(Runnable r)
  {
    CountDownLatch done = new CountDownLatch(1);
    display().getDisplay().callSerially(() -> {
      r.run();
      done.countDown();
    });
    try
    {
      // await returns false after 5 s instead of throwing, so a stuck event thread lets the caller
      // go on without the wait.
      done.await(5, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
  }

  /** How many runs of the game's loop wait in the emulator's event queue. */
  static int queuedLoops()
  {
    // A one-element array lets the lambda store the count.
    int[] count = new int[1];
    onEventThread(() -> {
      try
      {
        Display display = display().getDisplay();
        // Reads the private head of the display's event dispatcher list.
        Object event = field(field(display, Display.class, "eventDispatcher"), EventDispatcher.class, "head");
        // Counts RunnableEvents whose runnable is the displayable now current, the game's canvas.
        for (; event != null; event = field(event, EventDispatcher.Event.class, "next"))
          if (event.getClass().getSimpleName().equals("RunnableEvent")
              && field(event, event.getClass(), "runnable") == display.getCurrent())
            count[0]++;
      }
      catch (ReflectiveOperationException e)
      {
        throw new AssertionError(e);
      }
    });
    return count[0];
  }

  private static Object field(Object owner, Class<?> type, String name)
      throws ReflectiveOperationException
  {
    Field field = type.getDeclaredField(name);
    // The fields are private, so access checks are switched off first.
    field.setAccessible(true);
    return field.get(owner);
  }

  static void pause()
  {
    MIDletBridge.getMIDletAccess().pauseApp();
  }

  /** Starts the MIDlet again; its canvas, made current anew, gets a hide and a show. */
  static void resume()
  {
    try
    {
      MIDletBridge.getMIDletAccess().startApp();
    }
    catch (MIDletStateChangeException e)
    {
      throw new AssertionError(e);
    }
    settle();
    // Settling twice also waits for events queued while the first batch was handled.
    settle();
  }

  /** Opens entity n as the game's own targets do. */
  static void open(sbbaytonaApp app, int n)
  {
    // Holding the app's lock keeps the entity change from landing in the middle of a game update.
    synchronized (app)
    {
      app.changeEntity(n);
    }
  }

  /** Waits, up to 15 s, until the condition holds between two of the game's updates. */
  static void waitFor(sbbaytonaApp app, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 15000;
    while (true)
    {
      synchronized (app)
      {
        // The condition is read under the lock, so it never sees a half-applied update; between
        // checks the thread sleeps 20 ms.
        if (condition.getAsBoolean())
          return;
      }
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  static int[] pixels(Image image)
  {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  /** The screen as the canvas paints it. */
  static int[] screen(sbbaytonaApp app)
  {
    // The 176 by 208 image matches the screen size that MenuTest.lit indexes by.
    Image image = Image.createImage(176, 208);
    synchronized (app)
    {
      // Painting holds the lock, so the frame shows one consistent state.
      app.onPaint(image.getGraphics());
    }
    return pixels(image);
  }
}

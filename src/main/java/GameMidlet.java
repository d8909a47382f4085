/*
 * Adapts the MIDlet lifecycle to a game. It builds a full-screen canvas on the first start,
 * forwards lifecycle events, keys, updates and paints to abstract hooks, and keeps preferences in
 * a record store. The canvas maps key codes to one-bit values and runs the loop by queuing itself
 * again with callSerially. Before each repaint it calls onUpdate at most once per 60 ms, with the
 * elapsed time capped at 150 ms.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet
{
  public static final int SCENE = 6;

  public static final int TEXT_ENTRY_V = 0;
  public static final int STATIC_ENTRY_V = 1;
  public static final int TEXT_ENTRY_H = 4;
  public static final int STATIC_ENTRY_H = 3;
  public static final int MEMO = 2;
  public static final int ANIMATION = 5;

  public static final int GAME_QUIT = -1;
  public static final int GAME_PAUSE = -2;

  protected static final int HEIGHT = 208;
  protected static final int WIDTH = 176;

  /**
   * Key values are single bits. mapKey gives number keys bits 0 to 11, so these start at bit 12
   * and never collide with them.
   */
  protected static final int KEY_FIRE = 0x0001000;
  protected static final int KEY_BACK = 0x0002000;
  protected static final int KEY_UP = 0x0004000;
  protected static final int KEY_DOWN = 0x0008000;
  protected static final int KEY_LEFT = 0x0010000;
  protected static final int KEY_RIGHT = 0x0020000;

  /**
   * The fire game action, kept apart from KEY_FIRE; the engine treats both as fire in menus.
   */
  protected static final int KEY_CENTER = 0x0040000;

  protected static final int KEY_OTHER = 0x100000;

  /**
   * Ensures the canvas, init and the loop are set up once, even though startApp runs again on
   * every resume.
   */
  private boolean started = false;
  private GameCanvas canvas;

  public abstract void init();
  public abstract void onStart();
  public abstract void onHide();
  public abstract void onPause();
  public abstract void onDestroy();

  public abstract void onKeyPressed(int keyCode);
  public abstract void onKeyReleased(int keyCode);

  public abstract void onUpdate(long elapsedMillis);
  public abstract void onPaint(Graphics g);

  @Override
  public final void startApp() throws MIDletStateChangeException
  {
    // Only the first start builds the canvas, calls init and onStart, and after showing the canvas
    // starts the loop, which keeps running. Resumes only show the canvas.
    boolean first = !started;
    if (!started)
    {
      canvas = new GameCanvas(this);
      init();
      started = true;
      onStart();
    }
    Display.getDisplay(this).setCurrent(canvas);
    if (first)
      canvas.start();
  }

  @Override
  public final void pauseApp()
  {
    onPause();
  }

  @Override
  public final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
  {
    onDestroy();
    notifyDestroyed();
  }

  /**
   * Clears the display, runs onDestroy and notifies the platform without waiting for destroyApp.
   */
  public final void exitGame()
  {
    Display.getDisplay(this).setCurrent(null);
    onDestroy();
    notifyDestroyed();
  }

  /**
   * Record 1 holds the prefs. setRecord throws InvalidRecordIDException when that record does not
   * exist yet, and addRecord then creates it, which in a fresh store gets ID 1. Any other failure
   * returns false.
   */
  public final boolean savePrefs(sbbaytonaApp.PrefsBuffer buffer)
  {
    byte[] data = buffer.toBytes();
    try
    {
      RecordStore rs = RecordStore.openRecordStore("prefsdb", true);
      try
      {
        rs.setRecord(1, data, 0, data.length);
      }
      catch (InvalidRecordIDException e)
      {
        rs.addRecord(data, 0, data.length);
      }
      finally
      {
        rs.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns false when record 1 is absent or reading fails; the store is closed either way.
   */
  public final boolean loadPrefs(sbbaytonaApp.PrefsBuffer buffer)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("prefsdb", true);
      try
      {
        buffer.fromBytes(rs.getRecord(1));
      }
      finally
      {
        rs.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  private final class GameCanvas extends FullCanvas implements Runnable
  {
    public GameMidlet game;

    /**
     * Time of the last onUpdate call.
     */
    public long lastTime;

    public GameCanvas(GameMidlet midlet)
    {
      this.game = midlet;
    }

    @Override
    public final void paint(Graphics g)
    {
      g.setClip(0, 0, WIDTH, HEIGHT);
      game.onPaint(g);
    }

    @Override
    public final void keyPressed(int keyCode)
    {
      game.onKeyPressed(mapKey(keyCode));
    }

    @Override
    public final void keyReleased(int keyCode)
    {
      game.onKeyReleased(mapKey(keyCode));
    }

    @Override
    public final void hideNotify()
    {
      game.onHide();
    }

    public final void start()
    {
      lastTime = System.currentTimeMillis();
      new Thread(this).start();
    }

    /**
     * One loop step; callSerially queues it again on the display's event thread. If 40 ms have
     * passed, nothing updates and lastTime stays, so a run at 70 ms updates with 70. A 500 ms
     * stall is passed on as 150.
     */
    public final void run()
    {
      long now = System.currentTimeMillis();
      long elapsed = now - lastTime;
      elapsed = Math.min(elapsed, 150L);

      if (elapsed >= 60L)
      {
        game.onUpdate(elapsed);
        lastTime = now;
      }

      repaint();
      Display.getDisplay(game).callSerially(this);
      Thread.yield();
    }

    private int mapKey(int keyCode)
    {
      switch (keyCode)
      {
        case Canvas.KEY_NUM0: return 1 << 0;
        case Canvas.KEY_NUM1: return 1 << 1;
        case Canvas.KEY_NUM2: return 1 << 2;
        case Canvas.KEY_NUM3: return 1 << 3;
        case Canvas.KEY_NUM4: return 1 << 4;
        case Canvas.KEY_NUM5: return 1 << 5;
        case Canvas.KEY_NUM6: return 1 << 6;
        case Canvas.KEY_NUM7: return 1 << 7;
        case Canvas.KEY_NUM8: return 1 << 8;
        case Canvas.KEY_NUM9: return 1 << 9;
        case Canvas.KEY_STAR: return 1 << 10;
        case Canvas.KEY_POUND: return 1 << 11;
        // Raw codes -6 and -7 map to fire and back. Other keys map by game action, with KEY_OTHER
        // as the fallback.
        case -6: return KEY_FIRE;
        case -7: return KEY_BACK;
        default:
        {
          switch (getGameAction(keyCode))
          {
          case Canvas.FIRE:
            return KEY_CENTER;
          case Canvas.LEFT:
            return KEY_LEFT;
          case Canvas.RIGHT:
            return KEY_RIGHT;
          case Canvas.UP:
            return KEY_UP;
          case Canvas.DOWN:
            return KEY_DOWN;
          default:
            return KEY_OTHER;
          }
        }
      }
    }
  }
}

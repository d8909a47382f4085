/*
 * Gives the inherited GameEngine its resource indexes, 32 saved condition flags, the drawing for
 * entity kinds 0 to 6, and a car-driving scene. init must run first: it builds the PrefsBuffer
 * that checkCondition reads and triggerAction toggles and saves. Menus and text pages draw the
 * table text named by each part's resourceIndex, using the engine's cursor, and drawType5 picks
 * frames from the time that advance adds up. In the scene, enterScene places the car, handleKey
 * and handleKeyUp keep a bitmask of held directions, tick moves the car by it and drawType6 paints
 * it; reset clears the keys and releaseResources drops the car sheet, which getCar reloads when
 * next needed.
 */
import javax.microedition.lcdui.Graphics;

/*
 * The game: where its data is, its preferences, and how its screens and its race scene are drawn
 * and driven.
 *
 * Resource list: 0 images, 1 font, 2 entities, 3 midis, 4 tables, 5 the car's sprite sheet.
 */
public class sbbaytonaApp extends GameEngine
{
  /**
   * Slot in PrefsBuffer.flags that isMusicEnabled reads; the entity data uses 18 as a condition
   * and an action for the MUSIC ON and MUSIC OFF items.
   */
  private static final int MUSIC = 18;

  /** Milliseconds each animation frame shows. */
  private static final int FRAME_TIME = 300;

  /** The car's speed in pixels a second. */
  private static final int CAR_SPEED = 80;

  private static final int MARK_COLOR = 0xFFCC00;

  /**
   * Null until init runs, so checkCondition and triggerAction need init to have run first.
   */
  public PrefsBuffer prefs;

  /**
   * Total milliseconds passed to advance, never reset here; drawType5 takes it modulo the frame
   * count.
   */
  public long animationTime;

  /**
   * Read it through getCar, which loads it when it is null, for example after releaseResources.
   */
  public SpriteSheet car;
  /**
   * Top-left corner of the car's frame 0 in screen pixels.
   */
  public int carX;
  public int carY;
  public boolean carMirrored;
  /**
   * Direction key bits now held: handleKey sets them, handleKeyUp, enterScene and reset clear
   * them.
   */
  public int keysHeld;

  /**
   * The condition flags, one byte each in the record.
   */
  public static final class PrefsBuffer
  {
    public boolean[] flags = new boolean[32];

    public PrefsBuffer()
    {
      // Music is on until the player turns it off.
      flags[MUSIC] = true;
    }

    public byte[] toBytes()
    {
      // Always one byte per flag, 1 or 0, so the record is 32 bytes.
      byte[] data = new byte[flags.length];
      for (int i = 0; i < flags.length; i++)
        data[i] = (byte) (flags[i] ? 1 : 0);
      return data;
    }

    public void fromBytes(byte[] data)
    {
      // A shorter record leaves the remaining flags as they were, such as the music default, and
      // bytes past 32 are ignored; any nonzero byte reads as true.
      for (int i = 0; i < flags.length && i < data.length; i++)
        flags[i] = data[i] != 0;
    }
  }

  public void init()
  {
    // The buffer is built before loading, so the constructor's defaults hold for any flag that
    // loadPrefs does not overwrite.
    prefs = new PrefsBuffer();
    loadPrefs(prefs);
  }

  /**
   * The indexes pick entries of the list file in the order DataGenerator writes them: images,
   * font, entities, midis, tables, and 5 the car.
   */
  public String getListPath() { return "/data/list"; }
  public int getImagePathIndex() { return 0; }
  public int getFontPathIndex() { return 1; }
  public int getEntityPathIndex() { return 2; }
  public int getMidiPathIndex() { return 3; }
  public int getTablePathIndex() { return 4; }

  public boolean checkCondition(int condition)
  {
    // A condition outside 0 to 31, -1 included, throws ArrayIndexOutOfBoundsException.
    return prefs.flags[condition];
  }

  public boolean isMusicEnabled()
  {
    return checkCondition(MUSIC);
  }

  public void triggerAction(int action)
  {
    // The action number is the flag it flips, so action 18 toggles music; each toggle is saved at
    // once.
    prefs.flags[action] = !prefs.flags[action];
    savePrefs(prefs);
    // Music is only stopped here, never started, so turning it back on relies on something else
    // starting a tune.
    if (!isMusicEnabled())
      stopMidi();
  }

  public void triggerSubAction(int action)
  {
    // A sub-action does exactly what an action does.
    triggerAction(action);
  }

  /**
   * The loading screen: a bar filled to progress percent, and the percent in digits once the font
   * has loaded.
   */
  public void drawLoadingScreen(Graphics g, int state, int progress)
  {
    g.setColor(backColor);
    g.fillRect(0, 0, WIDTH, HEIGHT);
    g.setColor(0xFFFFFF);
    // The outline is WIDTH-41 wide because drawRect covers one pixel more than its width, so it
    // ends where a full fill of WIDTH-40 ends; at 176 wide, 50 percent fills 136*50/100 = 68
    // pixels.
    g.drawRect(20, HEIGHT / 2, WIDTH - 41, 10);
    g.fillRect(20, HEIGHT / 2, (WIDTH - 40) * progress / 100, 11);
    // Until the font is loaded, only the bar is drawn.
    if (textRenderer == null)
      return;
    String digits = Integer.toString(progress);
    // Digits map straight to font frames 0 to 9 and -1 ends the text, the code format the tables
    // use; 75 becomes {7, 5, -1}.
    byte[] text = new byte[digits.length() + 1];
    for (int i = 0; i < digits.length(); i++)
      text[i] = (byte) (digits.charAt(i) - '0');
    text[digits.length()] = -1;
    textRenderer.drawText(g, text, (WIDTH - textRenderer.getTextWidth(text)) / 2, HEIGHT / 2 + 16);
  }

  private void drawBackground(Graphics g, Entity entity)
  {
    g.setColor(backColor);
    g.fillRect(0, 0, WIDTH, HEIGHT);
    // An imageIndex of -1 leaves a plain backColor screen.
    if (entity.imageIndex != -1)
      g.drawImage(images[entity.imageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private int lineHeight()
  {
    return textRenderer.getHeight() + 2;
  }

  /** How many text lines fit above the soft-key strip. */
  private int linesPerPage()
  {
    // One font height plus a pixel is kept free at the bottom for the soft keys; a font 10 high
    // gives (208-10-1)/12 = 16 lines.
    return (HEIGHT - textRenderer.getHeight() - 1) / lineHeight();
  }

  /** Vertical menu: the shown parts one line each, labels too, the current one marked. */
  public void drawType0(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    EntityPart current = findCurrentPart(entity);
    // Active parts are counted first so the block is centred; five items with a font 10 high start
    // at (208-60)/2 = 74.
    int lines = 0;
    for (int p = 0; p < entity.partCount; p++)
      if (isPartActive(entity, p))
        lines++;
    int y = (HEIGHT - lines * lineHeight()) / 2;
    for (int p = 0; p < entity.partCount; p++)
    {
      if (!isPartActive(entity, p))
        continue;
      EntityPart part = entity.parts[p];
      byte[] text = tables[part.resourceIndex];
      int width = textRenderer.getTextWidth(text);
      int x = (WIDTH - width) / 2;
      // Parts are compared by identity with the one findCurrentPart returns.
      if (part == current)
      {
        g.setColor(MARK_COLOR);
        // The frame sits 3 pixels left of the text and 2 above it.
        g.drawRect(x - 3, y - 2, width + 5, textRenderer.getHeight() + 3);
      }
      textRenderer.drawText(g, text, x, y);
      y += lineHeight();
    }
  }

  /** Horizontal menu: the selected part's text alone, centred. */
  public void drawType4(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    byte[] text = tables[findCurrentPart(entity).resourceIndex];
    textRenderer.drawText(g, text, (WIDTH - textRenderer.getTextWidth(text)) / 2,
        (HEIGHT - textRenderer.getHeight()) / 2);
  }

  /**
   * Draws count lines from line first of the active parts' texts, each -2 starting a new line, in
   * the order that countLines counts them.
   */
  private void drawLines(Graphics g, Entity entity, int first, int count, int y)
  {
    // Line numbers run on across all active parts, so first and count address the whole page, not
    // one text.
    int line = 0;
    for (int p = 0; p < entity.partCount; p++)
    {
      if (!isPartActive(entity, p))
        continue;
      byte[] text = tables[entity.parts[p].resourceIndex];
      int begin = 0;
      // Each text must end in -1, as writeTables writes them; otherwise the scan runs off the
      // array and throws.
      for (int j = 0; ; j++)
      {
        if (text[j] != -1 && text[j] != -2)
          continue;
        // Lines outside the window are counted but not drawn; {A, B, -2, C, -1} gives line "AB"
        // and then line "C".
        if (line >= first && line < first + count)
          textRenderer.drawTextRange(g, text, begin, j - begin, 4, y + (line - first) * lineHeight());
        line++;
        // The next line starts after the separator byte, which is never drawn.
        begin = j + 1;
        if (text[j] == -1)
          break;
      }
    }
  }

  /** Text page: as many lines as fit, from line cursor on. */
  public void drawType1(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    drawLines(g, entity, cursor, linesPerPage(), 2);
  }

  /** One line at a time: the line at cursor alone. */
  public void drawType3(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    drawLines(g, entity, cursor, 1, (HEIGHT - textRenderer.getHeight()) / 2);
  }

  public boolean tryMove(Entity entity, boolean forward)
  {
    if (!forward)
      return cursor > 0;
    // A STATIC_ENTRY_H entity shows one line at a time.
    int shown = entity.kind == STATIC_ENTRY_H ? 1 : linesPerPage();
    return cursor + shown < entity.visibleCount;
  }

  /** Picture: the entity's image. */
  public void drawType2(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
  }

  /** Animation: the parts' pictures one after another, centred. */
  public void drawType5(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    // Each picture shows FRAME_TIME ms and the sequence loops: at 700 ms with 3 parts, 700/300 = 2
    // and 2 % 3 = 2, the third picture. An entity with no parts throws ArithmeticException.
    int frame = (int) (animationTime / FRAME_TIME % entity.partCount);
    g.drawImage(images[entity.parts[frame].resourceIndex], WIDTH / 2, HEIGHT / 2,
        Graphics.HCENTER | Graphics.VCENTER);
  }

  public void advance(long elapsedMillis)
  {
    animationTime += elapsedMillis;
  }

  private SpriteSheet getCar()
  {
    if (car == null)
      car = new SpriteSheet(getPath(5), false);
    return car;
  }

  /** The car starts at the bottom centre with no key held. */
  public void enterScene(int i)
  {
    // Frame 0 fixes the car's size; at 176 wide a 16-pixel car starts at x = 80.
    carX = (WIDTH - getCar().getFrameWidth(0)) / 2;
    carY = HEIGHT - getCar().getFrameHeight(0);
    carMirrored = false;
    keysHeld = 0;
  }

  public void handleKey(int key)
  {
    // Only the four direction bits are kept, so other keys leave keysHeld as it was.
    keysHeld |= key & (KEY_LEFT | KEY_RIGHT | KEY_UP | KEY_DOWN);
  }

  public void handleKeyUp(int key)
  {
    // Clears whatever bits the key has, so releasing a non-direction key changes nothing held.
    keysHeld &= ~key;
  }

  /** The held keys move the car, kept on the screen; the top of the screen ends the race. */
  public void tick(long elapsedMillis)
  {
    // The step is truncated every tick: at 80 pixels a second, 30 ms moves 2400/1000 = 2 pixels,
    // and any tick under 13 ms moves nothing.
    int step = (int) (CAR_SPEED * elapsedMillis / 1000);
    if ((keysHeld & KEY_LEFT) != 0)
    {
      carX -= step;
      carMirrored = true;
    }
    // With both held the moves cancel, and right, checked last, decides the mirroring.
    if ((keysHeld & KEY_RIGHT) != 0)
    {
      carX += step;
      carMirrored = false;
    }
    if ((keysHeld & KEY_UP) != 0)
      carY -= step;
    if ((keysHeld & KEY_DOWN) != 0)
      carY += step;
    carX = Math.max(0, Math.min(carX, WIDTH - getCar().getFrameWidth(0)));
    // Only the bottom is clamped, so the car can reach y <= 0 and end the race.
    carY = Math.min(carY, HEIGHT - getCar().getFrameHeight(0));
    if (carY <= 0)
      changeEntity(entities[currentEntity].nextTarget);
  }

  public void drawType6(Graphics g, int i, Entity entity)
  {
    drawBackground(g, entity);
    // Always frame 0, mirrored after the last move left.
    getCar().drawFrame(g, 0, carX, carY, carMirrored);
  }

  /** A key held when the game was paused never gets its release. */
  public void reset()
  {
    keysHeld = 0;
  }

  public void releaseResources()
  {
    // getCar reloads the sheet from resource 5 on its next use.
    car = null;
  }
}

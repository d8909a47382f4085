/*
 * Loads the game's resources in stages, then runs a menu of data-driven entities that switches
 * between menu screens and scenes. onUpdate walks states 0 to 5. Each stage calls one loader
 * repeatedly within a 200 ms budget per frame. The loaders share cursor, loadTotal and reader: a
 * loader opens its stream at cursor 0, then reads one record per later call until cursor reaches
 * loadTotal. After loading, state 7 routes keys, timers and painting to the current entity, and
 * state 8 hands scenes to the subclass. Every move between entities goes through changeEntity,
 * which unloads, resets the timer and cursor, counts entries and picks the state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Base for the game: loads the resources step by step, then runs the
 * entity menus. Subclasses draw the entities and handle the scene entities.
 *
 * Data table IDs:
 * 0- Default left soft key label
 * 1- Default right soft key label
 */
public abstract class GameEngine extends GameMidlet
{
  /**
   * One record per screen, built by loadEntities; -1 in a target, label, music or timer field
   * means none.
   */
  public static final class Entity
  {
    public byte kind;
    public byte imageIndex;
    public byte musicIndex;
    public byte extra;
    /**
     * backTarget is followed by the back key. nextTarget is followed by fire on non-text entries,
     * by the timer, and when scrolling reaches its end.
     */
    public byte backTarget;
    public byte nextTarget;
    public byte rightLabelIndex;
    public byte leftLabelIndex;
    public byte partCount;
    /**
     * visibleCount is not read from the file; changeEntity derives it through countVisibleParts or
     * countLines, and it bounds cursor.
     */
    public int visibleCount;
    public byte timerSeconds;
    /**
     * Bit 0x1 unloads the entity's resources when it is left; bit 0x2 turns the timer into
     * stepwise scrolling.
     */
    public byte flags;
    public EntityPart[] parts;
  }

  /**
   * A part is shown only when hideCondition is unset or false and visibleCondition is unset or
   * true.
   */
  public static final class EntityPart
  {
    /**
     * In text entries only kinds 1 and 2 are selectable: kind 1 runs its action and then goes to
     * target, and kind 2 runs triggerSubAction.
     */
    public byte kind;
    /**
     * Index into tables; countLines reads that table as the part's text.
     */
    public byte resourceIndex;
    public byte subtype;
    public byte target;
    /**
     * -1 leaves a condition unset; otherwise checkCondition decides.
     */
    public byte visibleCondition;
    public byte hideCondition;
    public byte action;
  }

  // Loading and menu state
  public int state = 0;

  public Entity[] entities;
  public byte entityCount;

  /**
   * Each table is a byte string ended by -1, the terminator that countLines and the text drawing
   * rely on.
   */
  public byte[][] tables;
  public byte tableCount;

  public byte[][] midiData;
  public byte midiCount;
  public Image[] images;
  public byte imageCount;

  public String[] resourcePaths;

  public FontRenderer textRenderer = null;

  public int backColor = 0x000000;

  /**
   * Milliseconds accumulated toward the current entity's timer; changeEntity resets it to 0.
   */
  public long stateTime;

  public int currentEntity;

  /**
   * cursor has two roles: during loading it counts loader steps, with 0 being the header, and in
   * states 7 and 8 it is the selected entry of the current entity.
   */
  public int cursor;

  public boolean firstEntityOpened;

  /**
   * Header plus record count, so a file with 5 records takes 6 loader calls.
   */
  public int loadTotal;

  public int progress = 0;

  /**
   * Stays open across loader calls and is closed after the last record is read.
   */
  public DataInputStream reader;

  /**
   * At most one player exists; playMidi closes the previous one first.
   */
  public Player player;

  public abstract void advance(long elapsedMillis);
  public abstract void tick(long elapsedMillis);

  public void init() { }

  public abstract void enterScene(int i);
  public abstract void releaseResources();

  public abstract void reset();

  public final synchronized void onStart()
  {
    // Cleared so that the next entry into state 7 opens entity 0.
    firstEntityOpened = false;
  }

  public final synchronized void onPause()
  {
    // In a scene, pausing moves to entity 23 and resets the subclass; elsewhere it frees subclass
    // resources and stops music.
    if (state == 8)
    {
      changeEntity(23);
      reset();
      return;
    }
    releaseResources();
    stopMidi();
  }

  public final synchronized void onHide()
  {
    // Same handling as onPause, reached when the canvas is hidden.
    if (state == 8)
    {
      changeEntity(23);
      reset();
      return;
    }
    releaseResources();
    stopMidi();
  }

  public final synchronized void onDestroy()
  {
    // State 9 matches no case in onUpdate, onPaint or the key handlers, so the game stops
    // responding.
    state = 9;
  }

  public abstract void handleKey(int key);
  public abstract void handleKeyUp(int key);

  public final synchronized void onKeyPressed(int key)
  {
    // Back sends a scene to its target. The menu state follows only when that target is not a
    // scene; with no target the scene goes on.
    if (state == 8)
    {
      if (key == GameMidlet.KEY_BACK)
      {
        goToTarget(entities[currentEntity]);
        if (entities[currentEntity].kind != GameMidlet.SCENE)
          setState(7);
      }
      else
      {
        handleKey(key);
      }
    }
    else
    {
      // Keys are ignored during loading and after destroy.
      if (state != 7)
        return;
      Entity entity = entities[currentEntity];

      if (key == GameMidlet.KEY_CENTER)
        key = GameMidlet.KEY_FIRE;

      switch (key)
      {
      case GameMidlet.KEY_FIRE:
        performAction(entity);
        break;

      case GameMidlet.KEY_BACK:
        goToTarget(entity);
        break;

      case GameMidlet.KEY_UP:
        switch (entity.kind)
        {
        case GameMidlet.TEXT_ENTRY_V:
          // Text entries wrap: with 4 entries, up from 0 goes to 3, and down from 3 goes to 0.
          --cursor;
          if (cursor < 0)
          {
            cursor = entity.visibleCount - 1;
          } else
            break;
          return;

        // Kinds 1 and 3 clamp instead of wrapping and move only when tryMove allows. Setting
        // timerSeconds to -1 changes the shared entity record, and only loadEntities writes it
        // otherwise. Auto-advance therefore stays off for later visits too.
        case GameMidlet.STATIC_ENTRY_V:
        case GameMidlet.STATIC_ENTRY_H:
          if (tryMove(entity, false))
          {
            --cursor;
            if (cursor < 0)
              cursor = 0;

            // Stop the timed auto-advance
            entity.timerSeconds = -1;
          }
          break;
        }
        break;

      case GameMidlet.KEY_DOWN:
        switch (entity.kind)
        {
        case GameMidlet.TEXT_ENTRY_V:
          ++cursor;
          if (cursor >= entity.visibleCount)
          {
            cursor = 0;
          } else
            break;
          return;

        case GameMidlet.STATIC_ENTRY_V:
        case GameMidlet.STATIC_ENTRY_H:
          if (tryMove(entity, true))
          {
            ++cursor;
            if (cursor >= entity.visibleCount)
              cursor = entity.visibleCount - 1;

            // Stop the timed auto-advance
            entity.timerSeconds = -1;
          }
          break;
        }
        break;

      case GameMidlet.KEY_LEFT:
        switch (entity.kind)
        {
        // Horizontal text entries wrap with left and right, just as vertical ones do with up and
        // down.
        case GameMidlet.TEXT_ENTRY_H:
          --cursor;
          if (cursor < 0)
          {
            cursor = entity.visibleCount - 1;
          } else
            break;
          return;
        }
        break;

      case GameMidlet.KEY_RIGHT:
        switch (entity.kind)
        {
        case GameMidlet.TEXT_ENTRY_H:
          ++cursor;
          if (cursor >= entity.visibleCount)
          {
            cursor = 0;
          } else
            break;
          return;
        }
        break;
      }
    }
  }

  public final synchronized void onKeyReleased(int key)
  {
    // Key releases reach the subclass only during scenes.
    if (state == 8)
      handleKeyUp(key);
  }

  public final synchronized void onUpdate(long elapsedMillis)
  {
    Entity entity = null;
    // No new loader step starts after 200 ms, so the frame can return and paint the progress.
    long start = System.currentTimeMillis();
    long end = start + 200L;

    switch (state)
    {
    case 0:
      // The path list loads in one call; the later stages find their files in it by index.
      loadPathList();
      setState(1);
      break;

    case 1:
      while (System.currentTimeMillis() < end)
        if (loadImages())
        {
          setState(2);
          break;
        }
      break;

    case 2:
      while (System.currentTimeMillis() < end)
        if (loadFont())
        {
          setState(3);
          break;
        }
      break;

    case 3:
      while (System.currentTimeMillis() < end)
        if (loadEntities())
        {
          setState(4);
          break;
        }
      break;

    case 4:
      while (System.currentTimeMillis() < end)
        if (loadMidis())
        {
          setState(5);
          break;
        }
      break;

    case 5:
      while (System.currentTimeMillis() < end)
        if (loadTables())
        {
          // Tables are the last stage, and the move to state 7 opens entity 0 through setState.
          // State 6 is never entered.
          setState(7);
          break;
        }
      break;

    case 7:
      entity = entities[currentEntity];
      // timerSeconds is in seconds; -1 disables the timer.
      if (entity.timerSeconds != -1)
      {
        stateTime += elapsedMillis;
        if ((entity.flags & 0x2) == 2)
        {
          // Flag 0x2 spreads visibleCount scroll steps over timerSeconds. With 10 seconds and 5
          // entries a step comes every 2000 ms. visibleCount must not be 0.
          if (stateTime >= (entity.timerSeconds * 1000 / entity.visibleCount))
          {
            // Subtracting rather than zeroing keeps the overshoot: at 2100 ms, 100 ms carry into
            // the next step. It comes first, so a change of entity below starts the new timer at 0.
            stateTime -= entity.timerSeconds * 1000 / entity.visibleCount;
            // Scroll down one step, or leave when the end is reached
            if (tryMove(entity, true))
            {
              cursor++;
            }
            else
            {
              changeEntity(entity.nextTarget);
            }
          }
        }
        else if (stateTime >= entity.timerSeconds * 1000)
        {
          // After timerSeconds seconds, with 3 this is at 3000 ms. A nextTarget of -1 or -2 exits
          // the game.
          changeEntity(entity.nextTarget);
        }
      }
      // advance runs on every update in state 7, after any timer-driven change.
      advance(elapsedMillis);
      break;

    case 8:
      tick(elapsedMillis);
      break;
    }
  }

  public abstract void drawLoadingScreen(Graphics g, int state, int progress);
  public abstract void drawType2(Graphics g, int i, Entity entity);
  public abstract void drawType1(Graphics g, int i, Entity entity);
  public abstract void drawType0(Graphics g, int i, Entity entity);
  public abstract void drawType3(Graphics g, int i, Entity entity);
  public abstract void drawType4(Graphics g, int i, Entity entity);
  public abstract void drawType5(Graphics g, int i, Entity entity);
  public abstract void drawType6(Graphics g, int i, Entity entity);

  public final synchronized void onPaint(Graphics g)
  {
    switch (state)
    {
    case 1: case 2: case 3: case 4: case 5:
      // States 0 and 9 paint nothing.
      drawLoadingScreen(g, state, getProgress());
      return;
    }

    Entity entity;
    switch (state)
    {
    case 7:
    case 8:
      entity = entities[currentEntity];
      switch (entity.kind)
      {
      case GameMidlet.TEXT_ENTRY_V:
        drawType0(g, currentEntity, entity);
        break;

      case GameMidlet.STATIC_ENTRY_V:
        drawType1(g, currentEntity, entity);
        break;

      case GameMidlet.MEMO:
        drawType2(g, currentEntity, entity);
        break;

      case GameMidlet.STATIC_ENTRY_H:
        drawType3(g, currentEntity, entity);
        break;

      case GameMidlet.TEXT_ENTRY_H:
        drawType4(g, currentEntity, entity);
        break;

      case GameMidlet.ANIMATION:
        drawType5(g, currentEntity, entity);
        break;

      case GameMidlet.SCENE:
        drawType6(g, currentEntity, entity);
        break;
      }

      // Scenes are drawn without the soft-key strip.
      if (entity.kind != GameMidlet.SCENE)
        drawHud(g, entity);
    }
  }
  /**
   * Draws the left and right soft key labels
   * based on the current entity.
   */
  public final void drawHud(Graphics g, Entity entity)
  {
    // With a font height of 10, the strip covers y 197 to 207 and the labels are drawn at y 198.
    int fontHeight = textRenderer.getHeight();

    g.setColor(backColor);
    g.fillRect(0, GameMidlet.HEIGHT - fontHeight - 1, GameMidlet.WIDTH, fontHeight + 1);

    boolean showLeftLabel = false;

    byte[] leftLabel = tables[0];
    byte[] rightLabel = tables[1];

    // Use the entity's own left label if it has one
    if (entity.leftLabelIndex != -1)
      leftLabel = tables[entity.leftLabelIndex];

    // Use the entity's own right label if it has one
    if (entity.rightLabelIndex != -1)
      rightLabel = tables[entity.rightLabelIndex];

    // See if there's anything defined
    switch (entity.kind)
    {
    case GameMidlet.TEXT_ENTRY_V:
    case GameMidlet.TEXT_ENTRY_H:
      EntityPart part = findCurrentPart(entity);
      // For text entries the left label shows when the selected part does something: kind 1 with a
      // target or an action, or any kind 2.
      if (part.kind == 0x1 && (part.target != -1 || part.action != -1))
      {
        showLeftLabel = true;
      }
      if (part.kind == 0x2)
      {
        showLeftLabel = true;
      }
      break;

    default:
      if (entity.nextTarget != -1)
      {
        showLeftLabel = true;
      }
    }

    if (showLeftLabel)
      textRenderer.drawText(g, leftLabel, 0, HEIGHT - fontHeight);

    // The right label appears only when back leads somewhere, and it is right-aligned by
    // subtracting its width from WIDTH.
    if (entity.backTarget != -1)
      textRenderer.drawText(g, rightLabel, WIDTH - textRenderer.getTextWidth(rightLabel), HEIGHT - fontHeight);
  }

  /**
   * Entering states 1, 3, 4 or 5 resets cursor so the next loader starts at its header; state 2
   * loads the font in one call. A call with the current state does nothing.
   */
  private void setState(int state)
  {
    if (state != this.state)
    {
      switch (state)
      {
      case 1: case 3: case 4: case 5:
        cursor = 0;
        break;
      case 7:
        // The first entry into state 7 opens entity 0. The flag is cleared only by onStart.
        if (!firstEntityOpened)
        {
          // The flag is set before changeEntity so that the nested setState(7) does not open
          // entity 0 again.
          firstEntityOpened = true;
          changeEntity(0);
        }
        break;
      }
      this.state = state;
    }
  }

  public final void selectEntity(int index)
  {
    changeEntity(index);
  }

  public final void changeEntity(int index)
  {
    // Both -1 and -2 exit the game.
    if (index == GameMidlet.GAME_QUIT ||
        index == GameMidlet.GAME_PAUSE)
    {
      exitGame();
      return;
    }

    // Checked before currentEntity is replaced, so unloadEntity frees the entity being left.
    // Staying on the same entity never unloads it.
    if (index != currentEntity &&
        (entities[currentEntity].flags & 0x1) == 1)
      unloadEntity();

    // Moving to entity 22 or 23 stops the music.
    if (index == 22 || index == 23)
      stopMidi();

    int previousEntity = currentEntity;
    currentEntity = index;
    Entity entity = entities[currentEntity];

    stateTime = 0L;

    cursor = 0;

    this.loadTotal = 0;

    if (entity.kind == GameMidlet.SCENE)
    {
      // A scene entered from entity 23 is resumed without enterScene.
      if (previousEntity != 23)
        enterScene(index);
      setState(8);
    }
    else
    {
      // Entry counts are recomputed on each visit because condition results can differ between
      // visits.
      if (entity.kind == GameMidlet.TEXT_ENTRY_V ||
          entity.kind == GameMidlet.TEXT_ENTRY_H)
        countVisibleParts(entity);
      else if (entity.kind == GameMidlet.STATIC_ENTRY_V ||
          entity.kind == GameMidlet.STATIC_ENTRY_H)
        countLines(entity);

      setState(7);
    }

    // The entity's music, played once.
    if (entity.musicIndex != -1 && isMusicEnabled())
      playMidi(entity.musicIndex, 1);
  }

  public final void unloadEntity()
  {
    // A kind-1 entity drops the table of its first part, and a memo drops its image; parts are
    // dropped for every kind.
    if (entities[currentEntity].kind == GameMidlet.STATIC_ENTRY_V)
    {
      byte listIndex = entities[currentEntity].parts[0].resourceIndex;
      tables[listIndex] = null;
    }
    else if (entities[currentEntity].kind == GameMidlet.MEMO)
    {
      byte imageListIndex = entities[currentEntity].imageIndex;
      images[imageListIndex] = null;
    }

    entities[currentEntity].parts = null;

    // Requests collection of the dropped arrays.
    System.gc();
  }

  public final void countVisibleParts(Entity entity)
  {
    // Only shown parts of kind 1 or 2 take a cursor slot, as in findCurrentPart.
    int count = 0;
    for (int i = 0; i < entity.partCount; i++)
      if (isPartActive(entity, i) && (entity.parts[i].kind == 1 || entity.parts[i].kind == 2))
        ++count;
    if (count != entity.visibleCount)
    {
      entity.visibleCount = count;
      cursor = 0;
    }
  }

  public final void countLines(Entity entity)
  {
    int count = 0;
    // A visible part whose table reads 'A', -2, 'B', -1 adds 2 entries.
    for (int i = 0; i < entity.partCount; i++)
    {
      EntityPart part = entity.parts[i];
      if (isPartActive(entity, i))
      {
        // Count this part
        ++count;
        // Then count each -2 marker in its text as one more entry.
        byte tableIndex = part.resourceIndex;
        byte[] table = tables[tableIndex];

        for (int j = 0; table[j] != -1; j++)
          if (table[j] == -2)
            ++count;
      }
    }
    entity.visibleCount = count;
  }

  public final void performAction(Entity entity)
  {
    switch (entity.kind)
    {
    case GameMidlet.TEXT_ENTRY_V:
    case GameMidlet.TEXT_ENTRY_H:
      // The action fires before the change of target.
      EntityPart part = findCurrentPart(entity);
      switch (part.kind)
      {
      case 0x1:
        if (part.action != -1)
          triggerAction(part.action);
        if (part.target != -1)
          changeEntity(part.target);
        break;

      case 0x2:
        if (part.action != -1)
          triggerSubAction(part.action);
        break;
      }
      break;

    case GameMidlet.STATIC_ENTRY_V:
    case GameMidlet.STATIC_ENTRY_H:
    case GameMidlet.MEMO:
    case GameMidlet.ANIMATION:
      if (entity.nextTarget != -1)
        changeEntity(entity.nextTarget);
      break;
    }
  }

  public abstract void triggerAction(int action);
  public abstract void triggerSubAction(int action);

  public abstract boolean checkCondition(int condition);

  public abstract boolean tryMove(Entity entity, boolean forward);

  public final void goToTarget(Entity entity)
  {
    if (entity.backTarget != -1)
      changeEntity(entity.backTarget);
  }

  public final EntityPart findCurrentPart(Entity entity)
  {
    // c counts only shown parts of kind 1 or 2. With parts of kinds 1, 0 and 1, all shown, cursor
    // 1 selects the third part. Null is returned when cursor is at or past that count.
    for (int i = 0, c = 0; i < entity.partCount; i++)
    {
      EntityPart part = entity.parts[i];
      if (part.kind != 1 && part.kind != 2)
        continue;

      boolean showPart = true;
      if (part.hideCondition != -1 && checkCondition(part.hideCondition))
        showPart = false;
      if (part.visibleCondition != -1 && !checkCondition(part.visibleCondition))
        showPart = false;
      if (!showPart)
        continue;

      if (c == cursor)
        return part;

      c++;
    }
    return null;
  }

  /**
   * The same condition test as findCurrentPart, without the kind filter.
   */
  public final boolean isPartActive(Entity entity, int index)
  {
    EntityPart part = entity.parts[index];

    if (part.hideCondition != -1 && checkCondition(part.hideCondition))
      return false;

    if (part.visibleCondition != -1 && !checkCondition(part.visibleCondition))
      return false;

    return true;
  }

  /*
   * loopCount:
   * -1 loops forever
   * > 0 plays that many times
   * anything else plays nothing
   */
  public final void playMidi(int index, int loopCount)
  {
    // Condition 18 must hold. A loop count of 0 or below -1 plays nothing.
    if (checkCondition(18) && (loopCount == -1 || loopCount > 0))
    {
      try
      {
        // Closing the previous player keeps only one playing.
        stopMidi();

        player = Manager.createPlayer(
            new ByteArrayInputStream(midiData[index]), "audio/midi");
        player.setLoopCount(loopCount);
        player.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        player = null;
      }
    }
  }

  public final void stopMidi()
  {
    try
    {
      if (player != null)
        player.close();
    }
    catch (Exception e) { }
    // The player is cleared even when close throws.
    player = null;
  }

  public abstract int getImagePathIndex();
  public abstract String getListPath();
  public abstract int getFontPathIndex();
  public abstract int getEntityPathIndex();
  public abstract int getMidiPathIndex();
  public abstract boolean isMusicEnabled();
  public abstract int getTablePathIndex();

  public final String getPath(int index)
  {
    return resourcePaths[index];
  }

  public final void loadPathList()
  {
    try
    {
      // Format: an int count, then UTF strings. The leading slash makes each path absolute for
      // getResourceAsStream. On failure resourcePaths keeps whatever was read.
      DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(getListPath()));
      int listLength = reader.readInt();
      resourcePaths = new String[listLength];
      for (int i = 0; i < listLength; i++)
        resourcePaths[i] = "/" + reader.readUTF();
      reader.close();
    }
    catch (Exception e) { }
  }

  public final boolean loadFont()
  {
    // A single step that always reports done.
    textRenderer = new FontRenderer(getPath(getFontPathIndex()));
    progress++;
    return true;
  }

  public final boolean loadEntities()
  {
    int i;

    try
    {
      if (cursor == 0)
      {
        reader = new DataInputStream(getClass().getResourceAsStream(getPath(getEntityPathIndex())));
        entityCount = reader.readByte();
        entities = new Entity[entityCount];

        loadTotal = entityCount + 1;

        progress++;
      }
      else
      {
        i = cursor - 1;

        // Each entity takes 11 bytes, followed by 7 bytes per part.
        entities[i] = new Entity();
        entities[i].kind = reader.readByte();
        entities[i].imageIndex = reader.readByte();
        entities[i].musicIndex = reader.readByte();
        entities[i].extra = reader.readByte();
        entities[i].backTarget = reader.readByte();
        entities[i].nextTarget = reader.readByte();
        entities[i].rightLabelIndex = reader.readByte();
        entities[i].leftLabelIndex = reader.readByte();
        // File order is timerSeconds, flags, partCount, which differs from the field order.
        entities[i].timerSeconds = reader.readByte();
        entities[i].flags = reader.readByte();
        entities[i].partCount = reader.readByte();

        entities[i].parts = new EntityPart[entities[i].partCount];

        for (int j = 0; j < entities[i].partCount; j++)
        {
          entities[i].parts[j] = new EntityPart();
          entities[i].parts[j].kind = reader.readByte();
          entities[i].parts[j].resourceIndex = reader.readByte();
          entities[i].parts[j].subtype = reader.readByte();
          entities[i].parts[j].target = reader.readByte();
          entities[i].parts[j].visibleCondition = reader.readByte();
          entities[i].parts[j].hideCondition = reader.readByte();
          entities[i].parts[j].action = reader.readByte();
        }
      }
      cursor++;

      // false keeps the stage running; true lets onUpdate advance the state.
      if (cursor != loadTotal)
        return false;

      reader.close();
      reader = null;
      // Drop down to return true
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  public final boolean loadImages()
  {
    int i;

    try
    {
      if (cursor == 0)
      {
        reader = new DataInputStream(getClass().getResourceAsStream(getPath(getImagePathIndex())));
        imageCount = reader.readByte();
        images = new Image[imageCount];
        loadTotal = imageCount + 1;
      }
      else
      {
        i = cursor - 1;

        // Record format: width, height, palette size, palette ints, pixel count, then one palette
        // index per pixel.
        int width = reader.readInt();
        int height = reader.readInt();
        int paletteSize = reader.readInt();
        int[] palette = new int[paletteSize];
        for (int j = 0; j < paletteSize; j++)
          palette[j] = reader.readInt();
        int pixelCount = reader.readInt();
        byte[] indices = new byte[pixelCount];
        reader.readFully(indices);
        images[i] = ImageDecoder.createImage(palette, indices, width, height, false);
      }

      // progress counts the header and every image.
      progress++;
      cursor++;

      if (cursor != loadTotal)
        return false;

      reader.close();
      reader = null;
      // Drop down to return true
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  public final boolean loadMidis()
  {
    int i;

    try
    {
      if (cursor == 0)
      {
        reader = new DataInputStream(getClass().getResourceAsStream(getPath(getMidiPathIndex())));
        midiCount = reader.readByte();
        midiData = new byte[midiCount][];
        loadTotal = midiCount + 1;
        progress++;
      }
      else
      {
        i = cursor - 1;

        // Each MIDI is an int length followed by that many bytes.
        byte[] midi = new byte[reader.readInt()];
        reader.readFully(midi);
        midiData[i] = midi;
        progress++;
      }

      cursor++;

      if (cursor != loadTotal)
        return false;

      reader.close();
      reader = null;

      // Drop down to return true
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  public final boolean loadTables()
  {
    int i;

    try
    {
      if (cursor == 0)
      {
        reader = new DataInputStream(getClass().getResourceAsStream(getPath(getTablePathIndex())));
        tableCount = reader.readByte();
        tables = new byte[tableCount][];
        loadTotal = tableCount + 1;
        progress++;
      }
      else
      {
        i = cursor - 1;
        // The length is read as a 16-bit value.
        byte[] list = new byte[reader.readShort()];
        reader.readFully(list);
        tables[i] = list;
      }

      cursor++;

      if (cursor != loadTotal)
        return false;

      reader.close();
      reader = null;
      // Drop down to return true
    }
    catch (Exception ex)
    {
      System.out.println("Debug: Exception at loadTables, " + ex);
      return false;
    }

    return true;
  }

  public final int getProgress()
  {
    // Example: progress 18 gives 19 * 100 / 38 = 50. Values of 37 or more give 100.
    if (progress == 0)
      return 0;
    int p = ((progress + 1) * 100) / 38;
    return p > 100 ? 100 : p;
  }
}

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{
  private SpriteSheet sprites;

  public FontRenderer(String image)
  {
    sprites = new SpriteSheet(image, false);
  }

  /**
   * Draws glyph codes until a -1 terminator, so s must hold a -1. Code -3 is a space as wide as
   * frame 0. Each glyph is shifted down by its frame offset.
   */
  public final void drawText(Graphics g, byte[] s, int x, int y)
  {
    for (int i = 0; s[i] != -1; i++)
    {
      /*
       * Advance x by the current character's width, or by the width of
       * frame 0 if the current character is a space (-3).
       */
      if (s[i] == -3)
        x += sprites.getFrameWidth(0);
      else
      {
        sprites.drawFrame(g, s[i], x, y + sprites.getFrameOffset(s[i]), false);
        x += sprites.getFrameWidth(s[i]);
      }
    }
  }

  public final void drawChar(Graphics g, byte c, int x, int y)
  {
    if (c == -3)
      sprites.getFrameWidth(0);
    else
    {
      sprites.drawFrame(g, c, x, y + sprites.getFrameOffset(c), false);
      sprites.getFrameWidth(c);
    }
  }

  /**
   * Draws exactly length codes from begin and does not stop at -1, so the range must not contain
   * -1 or any code without a frame.
   */
  public final void drawTextRange(Graphics g, byte[] s, int begin, int length,
      int x, int y)
  {
    for (int i = begin; i < begin + length; i++)
    {
      /*
       * Advance x by the current character's width, or by the width of
       * frame 0 if the current character is a space (-3).
       */
      if (s[i] == -3)
        x += sprites.getFrameWidth(0);
      else
      {
        sprites.drawFrame(g, s[i], x, y + sprites.getFrameOffset(s[i]), false);
        x += sprites.getFrameWidth(s[i]);
      }
    }
  }

  public final int getHeight()
  {
    return sprites.height;
  }

  public final int getCharWidth(int c)
  {
    return sprites.getFrameWidth(c);
  }

  /**
   * Sums widths with the same rules as drawText, up to the -1 terminator. Offsets do not affect
   * width.
   */
  public final int getTextWidth(byte[] s)
  {
    int w = 0;
    for (int i = 0; s[i] != -1; i++)
    {
      /*
       * Add to the total width the current character's width or a standard
       * space size if it equals -3.
       */
      if (s[i] == -3)
        w += sprites.getFrameWidth(0);
      else
        w += sprites.getFrameWidth(s[i]);
    }
    return w;
  }
}

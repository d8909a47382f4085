/*
 * Stand-in for the Nokia UI API, which no registry serves: hands back a DirectGraphics that draws
 * on a MIDP Graphics, mirrored with Sprite.TRANS_MIRROR for FLIP_HORIZONTAL.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        // Rotations and vertical flips that Nokia supports are ignored here.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
    };
  }
}

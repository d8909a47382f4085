/*
 * Stand-in for the Nokia UI API, which no registry serves: the image drawing that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  /**
   * 1 here; Nokia's API gives FLIP_HORIZONTAL 8192.
   */
  int FLIP_HORIZONTAL = 1;

  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

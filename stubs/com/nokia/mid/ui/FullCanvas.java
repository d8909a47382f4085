/*
 * Stand-in for the Nokia UI API, which no registry serves: FullCanvas is a Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    // Unlike Nokia's, commands are still accepted.
    setFullScreenMode(true);
  }
}

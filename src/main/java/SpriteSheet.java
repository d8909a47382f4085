/*
 * Reads a paletted sprite file into one image per frame, keeping each frame's vertical offset and
 * the sheet height. FontRenderer uses the frames as glyphs, drawing each at y plus its offset and
 * advancing by its width.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public SpriteFrame[] frames;
  public int height;

  public SpriteSheet(String path, boolean bigEndian)
  {
    DataInputStream dis = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(path);
      dis = new DataInputStream(is);
      
      // The first header int is read and discarded.
      dis.readInt();
      height = dis.readInt();

      int paletteSize = dis.readInt();
      int[] palette = new int[paletteSize];
      for (int i = 0; i < paletteSize; i++)
        palette[i] = dis.readInt();

      int numFrames = dis.readInt();
      frames = new SpriteFrame[numFrames];
      for (int i = 0; i < numFrames; i++)
      {
        // A leading int per frame is read and discarded.
        dis.readInt();
        int offset = dis.readInt();
        int width = dis.readInt();
        // This local shadows the field, which keeps the header's height.
        int height = dis.readInt();

        int size = dis.readInt();

        byte[] pixels = new byte[size];
        dis.readFully(pixels);

        frames[i] = new SpriteFrame();
        frames[i].offset = offset;
        frames[i].image = ImageDecoder.createImage(palette, pixels, width, height, false);
      }
    }
    catch (Exception e)
    {
      // frames keeps whatever was read before the error.
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (dis != null)
          dis.close();
      }
      catch (Exception e) { }
    }
  }

  public final void drawFrame(Graphics g, int i, int x, int y, boolean mirrored)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.drawImage(frames[i].image, x, y, Graphics.TOP | Graphics.LEFT, mirrored ? DirectGraphics.FLIP_HORIZONTAL : 0);
  }

  public final int getFrameOffset(int i)
  {
    return frames[i].offset;
  }

  public final int getFrameWidth(int i)
  {
    return frames[i].image.getWidth();
  }

  public final int getFrameHeight(int i)
  {
    return frames[i].image.getHeight();
  }

  public static final class SpriteFrame
  {
    public Image image;
    public int offset;
  }
}

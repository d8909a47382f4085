/*
 * Expands one-byte palette indexes into ARGB pixels, row after row, for createRGBImage; masking
 * with 0xFF makes index bytes read 0 to 255.
 */
import javax.microedition.lcdui.Image;

/**
 * Builds images from palette data: one unsigned palette index a byte, palette entries 0xAARRGGBB.
 */
public final class ImageDecoder
{
  public static Image createImage(int[] palette, byte[] pixels, int width, int height,
      boolean processAlpha)
  {
    int[] rgb = new int[width * height];
    for (int i = 0; i < rgb.length; i++)
      rgb[i] = palette[pixels[i] & 0xFF];
    return Image.createRGBImage(rgb, width, height, processAlpha);
  }
}

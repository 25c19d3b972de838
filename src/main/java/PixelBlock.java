/*
 * Copies one frame-sized cell of a horizontal strip image into a short pixel array, which draw
 * later paints through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelBlock {

    public short[] pixels;
    private int pixelFormat;
    private String name;
    public int width;
    public int height;
    public int imageWidth;
    
    public PixelBlock( Image image, int pixelFormat, String name, int ith, int width, int height) {
        this.width = width;
        this.height = height;
        this.imageWidth = image.getWidth();
        this.pixelFormat = pixelFormat;
        this.name = name;
        pixels = new short[width * height];
        Image source = DirectUtils.createImage(width, height, 0);
        Graphics g = source.getGraphics();
        // Shifting left by ith frame widths puts that cell at the origin: ith 2 and width 16 draw
        // at x -32, so strip columns 32 to 47 fill the buffer.
        g.drawImage(image, -ith*width, 0, Graphics.TOP | Graphics.LEFT);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g); 
        dg.getPixels(pixels, 0, width, 0, 0, width, height, pixelFormat);
        image = null;
        source = null;
        g = null;
    }

    public String getName() {
        return name;
    }

   public void draw(Graphics g, int x, int y, int transform) {
       // Pixels are always read as 4444 ARGB, whatever format the constructor stored them in.
       DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

}

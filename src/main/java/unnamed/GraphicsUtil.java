/*
 * Static helpers for a MIDP game: drawing image regions and sprite-sheet frames through the Nokia
 * DirectGraphics transforms, outlined and markup-colored text, translucent rectangle fills,
 * wrapping and splitting of strings, random numbers, and a loader that rebuilds an image from a
 * resource by adding fixed header and trailer bytes around its body. The drawing helpers set the
 * clip themselves, so any clip the caller had is replaced. The shared anchor is used by every
 * drawImage and drawString call here. m_currTextColor carries the current text color between the
 * two markup drawers and across calls.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text and resource helpers.
 */
public class GraphicsUtil
{
    public static int defaultFlip = 3;

    /** Anchor point for graphics operations */
    public static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * Copied around each stored body by loadImageResource; their lengths fix where the body bytes
     * go in its buffer.
     */
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    public static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int counter = 0;

    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static int samplePixel;
    static  int m_currTextColor;

    static {
        // Field initializers run in textual order before this block, so anchor is already set when
        // readPixels draws with it.
        initSamplePixel();
        m_currTextColor = -1;
    }

    /** Reads the pixel value of a blank 1x1 image. */
    public static void initSamplePixel() {
        samplePixel = GraphicsUtil.readPixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
    }

    // Draws a w x h region of img at (dstX, dstY). dir 1 flips vertically,
    // 2 flips horizontally, 3 rotates by 180, 5 by 270 and 6 by 90 degrees.
    public static void drawRotatedImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int dir, int dstX, int dstY)
    {
        // Quarter turns (dir 5 and 6) swap on-screen width and height, so from dir 4 up the clip
        // is h wide and w high.
        if (dir < 4)
            g.setClip(dstX, dstY, w, h);
        else
            g.setClip(dstX, dstY, h, w);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // The whole image is drawn transformed, offset so the wanted region lands at the
        // destination; the clip hides the rest. For example, with a flip on a 64-wide image and a
        // region at srcX 16, w 16, the region ends up 64-16-16 = 32 from the left, so the image is
        // drawn at dstX-32.
        switch (dir) {
        case 1:
            dg.drawImage(img, dstX-srcX, dstY - (img.getHeight() - h - srcY), anchor, DirectGraphics.FLIP_VERTICAL);
            break;

        case 3:
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - (img.getHeight() - h - srcY), anchor, DirectGraphics.ROTATE_180);
            break;

        case 2:
            dg.drawImage(img, dstX - (img.getWidth() - w - srcX), dstY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
            break;

        case 6:
            dg.drawImage(img, dstX - srcY, dstY - (img.getWidth() - w - srcX), anchor, DirectGraphics.ROTATE_90);
            break;

        case 5:
            dg.drawImage(img, dstX - (img.getHeight() - h - srcY), dstY - srcX, anchor, DirectGraphics.ROTATE_270);
            break;

        default:
            g.drawImage(img, dstX-srcX, dstY-srcY, anchor);
        }

        dg = null;
    } 

    public static int[] readPixels(Image img, int x, int y, int w, int h)
    {
        // The w x h scratch image starts blank, so pixels outside img keep the blank color that
        // samplePixel records.
        int[] pixels = new int[w * h];

        Graphics g = Image.createImage(w, h).getGraphics();

        g.drawImage(img, -x, -y, anchor);

        DirectUtils.getDirectGraphics(g).getPixels(pixels, 0, w, 0, 0, w, h, DirectGraphics.TYPE_INT_8888_ARGB);

        g = null;

        return pixels;
    } 

    public static void drawFrame(Graphics g, Image img, int frameIndex, int frameWidth, int frameHeight, int transform, int x, int y)
    {
        // Frames are laid out row-major in fixed cells; for a 96-wide sheet of 32-wide frames
        // there are 3 per row, so frame 4 comes from column 1, row 1.
        int framesPerRow = img.getWidth() / frameWidth;

        drawRotatedImage(g, img, frameIndex % framesPerRow * frameWidth, 
            frameIndex / framesPerRow * frameHeight, frameWidth, frameHeight, transform, x, y);
    }

    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform)
    {
        // Transform 0 is drawn directly and clipped to the image's own size.
        if(transform == 0) {
            g.setClip(x, y, img.getWidth(), img.getHeight());
            g.drawImage(img, x, y, anchor);
        }
        else{
            drawRotatedImage(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
    }

    /** Gives a random value between two values */
    public static int randomInt(int min, int exclusiveMax)
    {
        // An empty or inverted range gives -1 instead of a value.
        if (exclusiveMax <= min) {
            return -1;
        }

        // The remainder keeps the result in [min, exclusiveMax); Math.abs of Integer.MIN_VALUE
        // stays negative, so in that single case the result can fall below min.
        return min + Math.abs(random.nextInt()) % (exclusiveMax - min);
    }

    /** Wraps a long text line to some width */
    public static String[] wrapText(String text, int width, Font font)
    {
        int line_start = 0;
        int space = 0;
        Vector vec = new Vector();
        // The added newline makes the loop also emit the final line.
        text = text + '\n';
        int i = 0;

        for(; i < text.length(); i++) {
            boolean flag = false;

            if (text.charAt(i) == '\n'){
                flag = true;
            }
            else {
                // The width includes char i; once it reaches width, the line is cut before i. With
                // 7-pixel chars and width 30, "abcdef" is cut at i 4 (35 pixels), giving "abcd",
                // and the next line starts at 'e'.
                if (font.substringWidth(text, line_start, i - line_start + 1) >= width) {
                    flag = true;
                }
            }
            if (!flag) {
                continue;
            }
            vec.addElement(text.substring(line_start, i));
            line_start = i;
            // A newline is dropped from the next line, but a char that caused a width cut starts
            // it.
            if (text.charAt(i) == '\n') {
                line_start++;
            }
        }

        String result[] = new String[vec.size()];

        vec.copyInto(result);
        return result;
    }

    /** Splits a string at char */
    public static String[] splitString(String text, char sep)
    {
        // Empty pieces are kept: "a;;b" gives "a", "", "b", and a trailing separator adds a final
        // "". The result always has at least one element.
        int pos = 0;
        int i = 0;

        Vector vec = new Vector();
        do {
            pos = text.indexOf(sep, i);

            if (pos == -1) {
                vec.addElement(text.substring(i));
                break;
            }

            vec.addElement(text.substring(i, pos));
            i = pos + 1;
        } while (true);


        String result[] = new String[vec.size()];

        vec.copyInto(result);
        return result;
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline, byte mode)
    {
        // A negative outline color skips the outline. Mode 0 draws four copies offset by one
        // pixel, mode 1 draws a single copy down and to the right, and any other mode draws only
        // the main text.
        if(outline >= 0) {
            g.setColor(outline);

            if (mode == 0) {
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x, y + 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
            }
            else 
            if (mode == 1) {
                g.drawString(text, x + 1, y + 1, anchor);
            }
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    } 

    public static void drawText(Graphics g, String text, int x, int y, int color, int outline)
    {
        drawOutlinedText(g, text, x, y, color, outline, (byte)0);
    }

    // Markup: # green, @ yellow, $ blue, ^ restores the given color
    public static void drawColorCodedText(Graphics g, String text, int x, int y, int color, int outline)
    {
        // Each char is drawn alone through drawText, so every glyph gets its own outline, and x
        // advances by that char's width.
        Font font = g.getFont();
        int color_saved = color;
        m_currTextColor = color;
        for(int i = 0; i < text.length(); i++) {
            StringBuffer sb = new StringBuffer(1);

            // The color actually used is m_currTextColor, because drawText sets the color again
            // before drawing.
            switch(text.charAt(i)) {
            case '#':
                g.setColor(0, 255, 0);
                m_currTextColor = 0xff00;
                break;

            case '@':
                g.setColor(255, 0, 0);
                m_currTextColor = 0xffff00;
                break;

            case '$':
                g.setColor(0, 0, 255);
                m_currTextColor = 0xff;
                break;
            }

            sb.append(text.charAt(i));
            char char_ = sb.charAt(0);
            if (char_ == '@' || char_ == '#' || char_ == '$' || char_ == '^') {
                // A marker char draws a space but takes the width of "^", so markup keeps a fixed
                // gap in the line.
                g.drawString(" ", x, y, anchor);
                x += font.stringWidth("^");
            }
            else {
                drawText(g, sb.toString(), x, y, m_currTextColor, outline);
                x += font.stringWidth(sb.toString());
            }

            // The reset comes after '^' is drawn, so only the chars that follow return to the
            // caller's color.
            if (text.charAt(i) == '^') {
                m_currTextColor = color_saved;
            }
        }
    } 

    public static void drawColorMarkupText(Graphics g, String text, int x, int y, int reset, int z)
    {
        Font font = g.getFont();

        // Unless reset is -1, the color left by the previous call carries over. -1 gives white,
        // because setColor ignores the high byte.
        if(reset == -1) {
            m_currTextColor = -1;
        }

        g.setColor(m_currTextColor);

        for(int i = 0; i < text.length(); i++) {
            StringBuffer sb = new StringBuffer(1);

            switch(text.charAt(i)) {
            case '@':
                m_currTextColor = 0xffff00;
                break;

            case '#':
                m_currTextColor = 0xff00;
                break;

            case '$':
                g.setColor(0, 0, 255);
                m_currTextColor = 0xff;
                break;

            // Unlike drawColorCodedText, '^' switches to white, not to a caller-given color.
            case '^':
                m_currTextColor = 0xffffff;
                break;

            }

            sb.append(text.charAt(i));
            // Every char is drawn in m_currTextColor.
            g.setColor(m_currTextColor);

            char char_ = sb.charAt(0);
            if (char_ == '@' || char_ == '#' || char_ == '$' || char_ == '^') {
                g.drawString(" ", x, y, anchor);
                x += font.stringWidth("^");
            }
            else {
                g.drawString(sb.toString(), x, y, anchor);
                x += font.stringWidth(sb.toString());
            }
        }
    }

    // Fills a rectangle with an ARGB color; partly transparent colors go through DirectGraphics
    public static void fillRectAlpha(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);

        // The unsigned shift takes the top byte as 0..255; 0x80000000 gives 128, which is drawn as
        // a translucent polygon.
        int alpha = color >>> 24;

        // A fully transparent color draws nothing, but the clip has already been changed.
        if (alpha == 0) {
            return;
        }

        if (alpha == 255){
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        }
        else
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The four corners of the rectangle, clockwise from the top left, because fillPolygon
            // takes an ARGB color while fillRect does not.
            int[] xs = {x, x + w, x + w, x};
            int[] ys = {y, y, y + h, y + h};
            dg.fillPolygon(xs, 0, ys, 0, 4, color);
        }
    } 

    public static void printFreeMemory()
    {
        System.out.println("FreeMemory = " + Runtime.getRuntime().freeMemory());
    } 

    public static void printError(Exception e)
    {
        e.printStackTrace();
    } 

    public static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        int w = ax + aw;
        int h = ay + ah;

        // Edges that only touch count as intersecting: a at x 0 with width 10 and b at x 10
        // overlap, since 10 <= 10.
        return (bw+bx >= ax) && (bx <= w) &&
            (bh+by >= ay) && (by <= h);
    }

    /** Reads data stream */
    public static byte[] readFully(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        byte buff[] = new byte[64];

        // Reads to end of stream in 64-byte steps, then closes the caller's stream.
        while((len = is.read(buff)) != -1) {
            baos.write(buff, 0, len);
        }
        buff = baos.toByteArray();
        baos.close();
        is.close();

        return buff;
    }

    // Loads a PNG resource stored without its fixed header and trailer:
    // a 4-byte body length, then the body in 100-byte chunks from last to first.
    public static Image loadImageResource(String filename) 
    {    
        DataInputStream is = null;
        try {    
            is = new DataInputStream("".getClass().getResourceAsStream(filename));    
     
			// create image manually   
			byte[] lengthBytes = new byte[4];    
            is.readFully(lengthBytes);

			// The length is stored big-endian, high byte first.
			int imgSize = (
 (lengthBytes[0] & 0xff) << 24) + ( (lengthBytes[1] & 0xff) << 16) + ( (lengthBytes[2] & 0xff) << 8) +     
                    (lengthBytes[3] & 0xff);    

			// create binary array for png header and trailer   
			byte[] data = new byte[pngHeader.length + imgSize + pngTrailer.length];    

			// copy header    
			System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);    

            // copy trailer    
			System.arraycopy(pngTrailer, 0, data, data.length-pngTrailer.length, pngTrailer.length);    

			// read image    
			int chunkSize = 100; // interior chunk size    
            // The body is filled from its end: for 250 bytes, the 50-byte remainder goes to
            // 216..265, then 100-byte chunks go to 116..215 and 16..115, after the 16 header
            // bytes.
            int chunkCount = imgSize / chunkSize;    
            int mod = imgSize % chunkSize;

            int offset = pngHeader.length + imgSize;

            if(mod != 0)
            {
                offset -= mod;
                is.readFully(data, offset, mod);
            }
			for (int i=chunkCount-1; i>=0; i--) {    
                offset -= chunkSize;    
                is.readFully(data, offset, chunkSize);    
			}
            	    
            is.close();
            is = null;

             // finally create an image    
			 return Image.createImage(data, 0, data.length);
        }
        catch(Throwable e) {    
            // Any failure, such as a missing resource or short data, reaches the caller unwrapped
            // even though no exception is declared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to a type variable is unchecked, so checked exceptions pass through undeclared.
        // The return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * Draws text either with a platform Font or from a glyph sheet image cut up by per-glyph metrics.
 * The bitmap path needs loadFontData to fill charIndex, glyphMetrics and lineHeight, and an image
 * from the constructor or setImage, before measuring or drawing. Measuring and drawing read the
 * same 7-byte metric records. Font mode instead uses color and an optional shadow offset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private int offsetX;
    private int offsetY;
    private Font font;
    public Image image;
    /**
     * Indexed by the low byte of a character and holds a glyph number; -1 (255 once masked) means
     * the character has no glyph.
     */
    public byte[] charIndex;
    public int glyphCount;
    // 7 bytes per glyph: image x, image y, draw offset x, draw offset y, width, height, advance
    public byte[] glyphMetrics;
    public int lineHeight;
    public int color = 0xFFFFFF;
    public int shadowColor = 0x808080;

    public BitmapFont(Image image)
    {
        this.image = image;
    }

    public BitmapFont(int face, int style, int size)
    {
        font = Font.getFont(face, style, size);
    }

    public final int drawCentered(Graphics g, int x, int y, String text, int anchor)
    {
        // Centers within the span 0..x, for example x 176 and text width 40 give (176-40)>>1 = 68,
        // which is also returned.
        x = (x - getStringWidth(text)) >> 1;
        drawText(g, text, x, y, anchor);
        return x;
    }

    public BitmapFont() {}

    public final void loadFontData(InputStream stream)
    {
        try
        {
            DataInputStream data = new DataInputStream(stream);
            // The header is line height, two ignored bytes and glyph count, each one unsigned
            // byte.
            lineHeight = data.read();
            data.read();
            data.read();
            this.glyphCount = data.read();
            charIndex = new byte[256];

            for (int i = 0; i < 256; i++)
            {
                charIndex[i] = -1;
            }

            // Each following byte names the character a glyph serves; a repeated character keeps
            // the last glyph number.
            for (int i = 0; i < this.glyphCount; i++)
            {
                int c = data.read();
                charIndex[c] = (byte)i;
            }
            glyphMetrics = new byte[this.glyphCount * 7];
            // Metrics follow the character list as one 7-byte record per glyph, in glyph order.
            GameCanvas.readFully(data, glyphMetrics, this.glyphCount * 7);
            data.close();
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    public final void setImage(Image image)
    {
        // The old reference is cleared and a collection requested before the new image is stored.
        this.image = null;
        System.gc();
        this.image = image;
    }

    public final int getHeight()
    {
        // A platform font wins; bitmap height is reported only after metrics are loaded, otherwise
        // 0.
        if (font != null)
        {
            return font.getHeight();
        }

        if (glyphMetrics != null)
        {
            return lineHeight;
        }
        return 0;
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public final int getSubstringWidth(String text, int offset, int length)
    {
        int width = 0;

        if (font != null)
        {
            width = font.substringWidth(text, offset, length);
        }
        else
        {
            // Characters without a glyph add nothing.
            for (int i = offset; i < (offset + length); i++)
            {
                int ch = text.charAt(i) & 255;
                int idx;

                if ((idx = charIndex[ch] & 255) != 255)
                {
                    int base = idx * 7;

                    // Every glyph adds its advance except the last, which adds its drawn width, so
                    // trailing spacing is left out: advances 6,6 and widths 5,5 give "ab" a width
                    // of 11.
                    if (i < (offset + length) - 1)
                    {
                        width += glyphMetrics[base + 6] & 255;
                    }
                    else
                    {
                        width += glyphMetrics[base + 4] & 255;
                    }
                }
            }
        }
        return width;
    }

    public final int getStringWidth(String text)
    {
        return getSubstringWidth(text, 0, text.length());
    }

    public final void drawText(Graphics g, String text, int x, int y)
    {
        drawText(g, text, x, y, 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawText(g, text, 0, text.length(), x, y, anchor);
    }

    public final void drawText(Graphics g, String text, int offset, int length, int x, int y, int anchor)
    {
        if (font == null)
        {
            // Anchors other than RIGHT, HCENTER and BOTTOM draw from the left and top.
            if ((anchor & Graphics.RIGHT) != 0)
            {
                // RIGHT shifts left by the full width, HCENTER by half, rounded toward zero.
                x = x - getSubstringWidth(text, offset, length);
            }
            else if ((anchor & Graphics.HCENTER) != 0)
            {
                x = x - (getSubstringWidth(text, offset, length) / 2);
            }

            if ((anchor & Graphics.BOTTOM) != 0)
            {
                // BOTTOM lifts the top edge by one line height.
                y -= lineHeight;
            }

            // The clip is saved because each glyph narrows it and it is restored after the loop.
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();

            for (int i = offset; i < (offset + length); i++)
            {
                int ch = text.charAt(i) & 255;
                int idx;

                if ((idx = charIndex[ch] & 255) != 255)
                {
                    int base = idx * 7;
                    int drawOffsetX = glyphMetrics[base + 2] & 255;
                    int drawOffsetY = glyphMetrics[base + 3] & 255;
                    int glyphWidth = glyphMetrics[base + 4] & 255;
                    int glyphHeight = glyphMetrics[base + 5] & 255;
                    int imageX = glyphMetrics[base] & 255;
                    int imageY = glyphMetrics[base + 1] & 255;
                    int advance = glyphMetrics[base + 6] & 255;
                    // The whole sheet is drawn shifted so the glyph's sheet position lands at the
                    // clip origin: glyph at sheet (20,0), offsets (1,2), pen (10,5) clips at
                    // (11,7) and draws the sheet at (-9,7).
                    g.setClip(x + drawOffsetX, y + drawOffsetY, glyphWidth, glyphHeight);
                    g.drawImage(image, (x - imageX) + drawOffsetX, (y - imageY) + drawOffsetY, Graphics.TOP | Graphics.LEFT);
                    x += advance;
                }
            }
            g.setClip(oldX, oldY, oldWidth, oldHeight);
        }
        else
        {
            g.setFont(font);
            // The shadow is drawn first so the main color lies on top of it.
            if (offsetX != 0 || offsetY != 0)
            {
                g.setColor(shadowColor);
                g.drawSubstring(text, offset, length, x + offsetX, y + offsetY, anchor);
            }
            g.setColor(color);
            g.drawSubstring(text, offset, length, x, y, anchor);
        }
    }
}

/*
 * a sprite sheet decoded by load: palettes of ARGB colours, modules that are rectangles of palette
 * indices in imageData, frames that place modules at offsets, and animations whose steps name
 * frames. Drawing goes frame to modules to an Image cached per palette, building an image on the
 * fly when none is cached; the palette field picks the colours drawModule uses. Text is drawn with
 * the same modules as glyphs, looked up through the static sharedData table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// sprite data: palettes, modules (pixel boxes), frames made of modules, animations;
// images cached per palette, and the bitmap font's text calls
public final class Sprite
{

    /**
     * running total of modules handed to buildCache.
     */
    public static int cacheFlags[] = new int[1];
    public static byte sharedData[];
    /**
     * with 0, buildCache releases imageData, so later draws rely on the cache.
     */
    public static int loadMode = 0;
    /**
     * 9 pixels per wrapped line, set by measureWrapped and drawWrapped.
     */
    public static int textHeight;

    public int palette;
    public int paletteCount;
    public int palettes[][];
    public byte imageData[];
    /**
     * per module, its u16 start in imageData.
     */
    public int frameOffsets[];
    public int moduleCount;
    public int moduleWidth[];
    public int moduleHeight[];
    public byte frameParts[][];
    public byte animIds[];
    public byte animSteps[][];
    public Image cache[][];

    // u8 palettes, u8 colours, u32 ARGB colours; u16 modules, each u8 w, u8 h, u16 offset;
    // u32 length + pixel data; u16 frames, each u8 parts + parts * (u8 module, i8 dx, i8 dy);
    // u8 animations, each u8 id, u8 steps + steps * (u8 frame, i8 dx, i8 dy)
    public final void load(byte data[], int i)
    {
        if(data == null)
            return;
        paletteCount = data[i++] & 0xff;
        int colours = data[i++] & 0xff;
        // room for at least 16 palettes; only paletteCount are filled here, the rest stay null
        // until setCacheData.
        palettes = new int[paletteCount < 16 ? 16 : paletteCount][];
        for(int p = 0; p < paletteCount; p++)
        {
            palettes[p] = new int[colours];
            for(int c = 0; c < colours; c++)
            {
                palettes[p][c] = readInt(data, i);
                i += 4;
            }

        }

        moduleCount = readShort(data, i);
        i += 2;
        moduleWidth = new int[moduleCount];
        moduleHeight = new int[moduleCount];
        frameOffsets = new int[moduleCount];
        for(int m = 0; m < moduleCount; m++)
        {
            moduleWidth[m] = data[i++] & 0xff;
            moduleHeight[m] = data[i++] & 0xff;
            frameOffsets[m] = readShort(data, i);
            i += 2;
        }

        imageData = new byte[readInt(data, i)];
        i += 4;
        System.arraycopy(data, i, imageData, 0, imageData.length);
        i += imageData.length;
        frameParts = new byte[readShort(data, i)][];
        i += 2;
        for(int f = 0; f < frameParts.length; f++)
        {
            frameParts[f] = new byte[3 * (data[i++] & 0xff)];
            System.arraycopy(data, i, frameParts[f], 0, frameParts[f].length);
            i += frameParts[f].length;
        }

        animIds = new byte[data[i++] & 0xff];
        animSteps = new byte[animIds.length][];
        for(int a = 0; a < animIds.length; a++)
        {
            animIds[a] = data[i++];
            animSteps[a] = new byte[3 * (data[i++] & 0xff)];
            System.arraycopy(data, i, animSteps[a], 0, animSteps[a].length);
            i += animSteps[a].length;
        }

        // one cache row per palette slot, made on demand by buildCache.
        cache = new Image[palettes.length][];
    }

    private static int readShort(byte data[], int i)
    {
        // little endian: readInt on bytes 01 02 03 04 gives 0x04030201.
        return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
    }

    private static int readInt(byte data[], int i)
    {
        return readShort(data, i) | readShort(data, i + 2) << 16;
    }

    // mode 4: every channel at half strength
    public static final int[] derivePalette(int mode, int colours[])
    {
        int result[] = new int[colours.length];
        for(int i = 0; i < colours.length; i++)
            result[i] = colours[i] & 0xff000000 | (colours[i] & 0xffffff) >> mode / 4 & 0x7f7f7f;

        return result;
    }

    // mode 0 only makes room for the images; setCacheData fills them
    public final void buildCache(int pal, int first, int count, int mode)
    {
        // a negative or overflowing count runs to the last module.
        if(count < 0 || first + count > moduleCount)
            count = moduleCount - first;
        if(cache[pal] == null)
            cache[pal] = new Image[moduleCount];
        if(mode != 0)
            for(int m = first; m < first + count; m++)
                cache[pal][m] = moduleImage(m, pal, false);

        cacheFlags[0] += count;
        if(loadMode == 0)
            imageData = null;
    }

    // data: the palette's u32 ARGB colours
    public final void setCacheData(int pal, int first, byte data[])
    {
        if(data == null)
            return;
        // four bytes per colour, replacing the palette whole, then every module from first is
        // rebuilt.
        palettes[pal] = new int[data.length / 4];
        for(int c = 0; c < palettes[pal].length; c++)
            palettes[pal][c] = readInt(data, 4 * c);

        buildCache(pal, first, -1, -1);
    }

    private int[] modulePixels(int m, int pal, boolean mirror)
    {
        int w = moduleWidth[m];
        int h = moduleHeight[m];
        int rgb[] = new int[w * h];
        int colours[] = palettes[pal];
        int pos = frameOffsets[m] & 0xffff;
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                rgb[y * w + (mirror ? w - 1 - x : x)] = colours[imageData[pos++] & 0xff];

        return rgb;
    }

    private Image moduleImage(int m, int pal, boolean mirror)
    {
        return Image.createRGBImage(modulePixels(m, pal, mirror), moduleWidth[m], moduleHeight[m], true);
    }

    public final void drawModule(Graphics g, int m, int x, int y, int flags)
    {
        if(m < 0 || m >= moduleCount)
            return;
        boolean mirror = (flags & 1) != 0;
        Image image = cache[palette] == null ? null : cache[palette][m];
        // anchor 20 is TOP | LEFT, and transform 2 is the MIDP mirror; without a cached image a
        // fresh one is built on every call.
        if(image != null && !mirror)
            g.drawImage(image, x, y, 20);
        else
        if(image != null)
            g.drawRegion(image, 0, 0, moduleWidth[m], moduleHeight[m], 2, x, y, 20);
        else
        if(imageData != null && palettes[palette] != null)
            g.drawImage(moduleImage(m, palette, mirror), x, y, 20);
    }

    // flags 1: mirrored around x
    public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy)
    {
        if(frameParts == null || frame < 0 || frame >= frameParts.length)
            return;
        byte parts[] = frameParts[frame];
        for(int i = 0; i < parts.length; i += 3)
        {
            int m = parts[i] & 0xff;
            int px = parts[i + 1];
            if((flags & 1) != 0)
                px = -px - moduleWidth[m];
            drawModule(g, m, x + dx + px, y + dy + parts[i + 2], flags);
        }

    }

    public final int animIndex(int id)
    {
        for(int a = 0; a < animIds.length; a++)
            if((animIds[a] & 0xff) == id)
                return a;

        // an unknown id gives the first animation.
        return 0;
    }

    // font: sharedData maps a character (from 32) to its glyph module, 255 for none
    private int glyph(char c)
    {
        // characters below space or past the table have no glyph and take a 3 pixel gap.
        if(c < ' ' || c - 32 >= sharedData.length)
            return -1;
        int m = sharedData[c - 32] & 0xff;
        return m == 255 ? -1 : m;
    }

    public final int stringWidth(String s)
    {
        int w = 0;
        for(int i = 0; i < s.length(); i++)
        {
            int m = glyph(s.charAt(i));
            // each glyph adds its width plus 1 pixel of spacing.
            w += m < 0 ? 3 : moduleWidth[m] + 1;
        }

        return w;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // Graphics anchor bits: 1 centres, 8 right aligns, 32 lifts by 7 pixels, 2 by 3; otherwise
        // x and y are the top left.
        if((anchor & 1) != 0)
            x -= stringWidth(s) / 2;
        else
        if((anchor & 8) != 0)
            x -= stringWidth(s);
        if((anchor & 32) != 0)
            y -= 7;
        else
        if((anchor & 2) != 0)
            y -= 3;
        for(int i = 0; i < s.length(); i++)
        {
            int m = glyph(s.charAt(i));
            if(m < 0)
            {
                x += 3;
                continue;
            }
            drawModule(g, m, x, y, 0);
            x += moduleWidth[m] + 1;
        }

    }

    // lines at '\n', words wrapped to the screen's width
    private String[] wrap(String s)
    {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        // <= makes an empty string one empty line and a trailing '\n' add an empty line.
        while(start <= s.length())
        {
            int end = s.indexOf('\n', start);
            if(end < 0)
                end = s.length();
            String line = "";
            int word = start;
            while(word < end)
            {
                int next = s.indexOf(' ', word);
                if(next < 0 || next > end)
                    next = end;
                String part = line.length() == 0 ? s.substring(word, next) : line + " " + s.substring(word, next);
                // greedy: a word starts a new line when it would pass 126 pixels; a word wider
                // than that still stays whole on its own line.
                if(line.length() > 0 && stringWidth(part) > 126)
                {
                    lines.addElement(line);
                    line = s.substring(word, next);
                } else
                {
                    line = part;
                }
                word = next + 1;
            }

            lines.addElement(line);
            start = end + 1;
        }

        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void measureWrapped(String s)
    {
        textHeight = wrap(s).length * 9;
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int anchor)
    {
        String lines[] = wrap(s);
        textHeight = lines.length * 9;
        if((anchor & 32) != 0)
            y -= textHeight;
        else
        if((anchor & 2) != 0)
            y -= textHeight / 2;
        for(int i = 0; i < lines.length; i++)
            drawString(g, lines[i], x, y + i * 9, anchor & 13 | 16);

    }
}

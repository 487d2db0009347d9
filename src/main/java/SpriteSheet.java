import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (flat rectangles), frames (modules placed at offsets), animations
 * (frames with durations) and palettes. A sheet can also be a bitmap font.
 *
 * Data read by load(), big-endian:
 *   u16 moduleCount;  per module: u16 w, u16 h
 *   u8  paletteCount; per palette, per module: i32 fill ARGB, i32 outline ARGB
 *   u16 frameCount;   per frame: u8 n; n x (u16 module, i16 x, i16 y, u8 flags)
 *   u16 animCount;    per anim:  u8 n; n x (u16 frame, u8 duration, i16 x, i16 y)
 *   u8  isFont;       if 1: u8 lineHeight, u8 leading, u8 charSpacing, u8 spaceWidth
 * Flags: bit 0 mirrors in x about the draw point, bit 1 in y. A module is filled with its fill
 * colour and gets a 1-pixel border in its outline colour. In a font, char c is drawn with frame
 * glyphTable[c] & 0xFF (0xFF or c beyond the table: no glyph, advance spaceWidth); a glyph
 * advances by its frame width + charSpacing.
 */
public class SpriteSheet {
   /** Character to glyph-frame table shared by all fonts (/BIN entry 0). */
   public static byte[] glyphTable;

   public int palette;
   public int paletteCount;
   public int lineHeight;
   /** Set by callers around drawCell loops; it has no effect on drawing. */
   public boolean cellMode;

   private int[] moduleW, moduleH;
   /** [palette][2 * module] = fill, [palette][2 * module + 1] = outline. */
   private int[][] colors;
   /** Frame f owns frame-modules frameStart[f] .. frameStart[f + 1] - 1. */
   private int[] frameStart, fmModule, fmX, fmY, fmFlags, frameW, frameH;
   /** Animation a owns aframes animStart[a] .. animStart[a + 1] - 1. */
   private int[] animStart, afFrame, afTime, afX, afY;
   private int leading, charSpacing, spaceWidth;
   private boolean blend;
   private int alpha = 255;

   /** Translucent rectangles are drawn as small ARGB images, kept in this round-robin cache. */
   private static final Image[] cacheImage = new Image[16];
   private static final int[] cacheKey = new int[48];
   private static int cacheNext;
   private static int[] pixels;

   public SpriteSheet() {
   }

   /** Reads one sheet entry; mode is unused (always 0). */
   public void load(byte[] data, int mode) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int n = in.readUnsignedShort();
      moduleW = new int[n];
      moduleH = new int[n];
      for (int i = 0; i < n; i++) {
         moduleW[i] = in.readUnsignedShort();
         moduleH[i] = in.readUnsignedShort();
      }
      paletteCount = in.readUnsignedByte();
      colors = new int[paletteCount][n * 2];
      for (int p = 0; p < paletteCount; p++) {
         for (int i = 0; i < n * 2; i++) {
            colors[p][i] = in.readInt();
         }
      }
      n = in.readUnsignedShort();
      frameStart = new int[n + 1];
      frameW = new int[n];
      frameH = new int[n];
      int[][] list = readLists(in, n, frameStart, true);
      fmModule = list[0];
      fmX = list[1];
      fmY = list[2];
      fmFlags = list[3];
      for (int f = 0; f < n; f++) {
         int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
         for (int k = frameStart[f]; k < frameStart[f + 1]; k++) {
            int x = fmX[k], y = fmY[k], m = fmModule[k];
            if (k == frameStart[f] || x < x0) x0 = x;
            if (k == frameStart[f] || y < y0) y0 = y;
            if (k == frameStart[f] || x + moduleW[m] > x1) x1 = x + moduleW[m];
            if (k == frameStart[f] || y + moduleH[m] > y1) y1 = y + moduleH[m];
         }
         frameW[f] = x1 - x0;
         frameH[f] = y1 - y0;
      }
      n = in.readUnsignedShort();
      animStart = new int[n + 1];
      list = readLists(in, n, animStart, false);
      afFrame = list[0];
      afTime = list[1];
      afX = list[2];
      afY = list[3];
      if (in.readUnsignedByte() != 0) {
         lineHeight = in.readUnsignedByte();
         leading = in.readUnsignedByte();
         charSpacing = in.readUnsignedByte();
         spaceWidth = in.readUnsignedByte();
      }
   }

   /**
    * Reads count lists of entries (u8 length each) into four parallel arrays and fills start.
    * Frame-module entries are (u16, i16, i16, u8), aframe entries (u16, u8, i16, i16).
    */
   private static int[][] readLists(DataInputStream in, int count, int[] start, boolean fm) throws IOException {
      int[][] t = new int[4][16];
      int total = 0;
      for (int i = 0; i < count; i++) {
         start[i] = total;
         for (int n = in.readUnsignedByte(); n > 0; n--, total++) {
            if (total == t[0].length) {
               for (int j = 0; j < 4; j++) {
                  int[] a = new int[total * 2];
                  System.arraycopy(t[j], 0, a, 0, total);
                  t[j] = a;
               }
            }
            t[0][total] = in.readUnsignedShort();
            if (fm) {
               t[1][total] = in.readShort();
               t[2][total] = in.readShort();
               t[3][total] = in.readUnsignedByte();
            } else {
               t[1][total] = in.readUnsignedByte();
               t[2][total] = in.readShort();
               t[3][total] = in.readShort();
            }
         }
      }
      start[count] = total;
      return t;
   }

   /** Modules are drawn from the data in any palette, so nothing is cached here. */
   public void buildImages(int palette, int first, int last, int extra) {
   }

   public void finishImages() {
   }

   // ---------------------------------------------------------------- drawing

   /** Draws aframe aframe of animation anim at (x, y), shifted by the aframe's offset. */
   public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
      int k = animStart[anim] + aframe;
      drawFrame(g, afFrame[k], (flags & 1) != 0 ? x - afX[k] : x + afX[k],
            (flags & 2) != 0 ? y - afY[k] : y + afY[k], flags, hx, hy);
   }

   /** Draws frame frame with its origin at (x, y); hx and hy are unused. */
   public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
      for (int k = frameStart[frame]; k < frameStart[frame + 1]; k++) {
         drawPlacedModule(g, k, x, y, flags);
      }
   }

   /** Draws only frame-module fmodule of frame frame. */
   public void drawFrameModule(Graphics g, int frame, int fmodule, int x, int y, int flags, int hx, int hy) {
      drawPlacedModule(g, frameStart[frame] + fmodule, x, y, flags);
   }

   /** Draws frame index, which carries its own offset, at (x, y). */
   public void drawCell(Graphics g, int index, int x, int y, int flags) {
      drawFrame(g, index, x, y, flags, 0, 0);
   }

   private void drawPlacedModule(Graphics g, int k, int x, int y, int flags) {
      int m = fmModule[k];
      int w = moduleW[m], h = moduleH[m];
      x = (flags & 1) != 0 ? x - fmX[k] - w : x + fmX[k];
      y = (flags & 2) != 0 ? y - fmY[k] - h : y + fmY[k];
      if (w <= 0 || h <= 0) {
         return;
      }
      int[] c = colors[palette];
      int fill = c[m * 2], line = c[m * 2 + 1];
      if (w > 2 && h > 2) {
         fillRect(g, fill, x + 1, y + 1, w - 2, h - 2);
         fillRect(g, line, x, y, w, 1);
         fillRect(g, line, x, y + h - 1, w, 1);
         fillRect(g, line, x, y + 1, 1, h - 2);
         fillRect(g, line, x + w - 1, y + 1, 1, h - 2);
      } else {
         fillRect(g, line, x, y, w, h);
      }
   }

   /**
    * Fills a rectangle with an ARGB colour, scaled by the blend alpha in blend mode. The colour
    * of g is left unchanged.
    */
   private void fillRect(Graphics g, int argb, int x, int y, int w, int h) {
      int a = argb >>> 24;
      if (blend) {
         a = a * alpha / 255;
      }
      if (a <= 0) {
         return;
      }
      if (a >= 255) {
         int old = g.getColor();
         g.setColor(argb & 0xFFFFFF);
         g.fillRect(x, y, w, h);
         g.setColor(old);
         return;
      }
      argb = a << 24 | argb & 0xFFFFFF;
      int i = 0;
      while (i < cacheImage.length && (cacheImage[i] == null || cacheKey[i * 3] != argb
            || cacheKey[i * 3 + 1] != w || cacheKey[i * 3 + 2] != h)) {
         i++;
      }
      if (i == cacheImage.length) {
         if (pixels == null || pixels.length < w * h) {
            pixels = new int[w * h];
         }
         for (int j = w * h - 1; j >= 0; j--) {
            pixels[j] = argb;
         }
         i = cacheNext;
         cacheNext = (cacheNext + 1) % cacheImage.length;
         cacheImage[i] = Image.createRGBImage(pixels, w, h, true);
         cacheKey[i * 3] = argb;
         cacheKey[i * 3 + 1] = w;
         cacheKey[i * 3 + 2] = h;
      }
      g.drawImage(cacheImage[i], x, y, Graphics.TOP | Graphics.LEFT);
   }

   // ---------------------------------------------------------------- queries

   /** The frame shown by aframe aframe of animation anim, or -1. */
   public int getFrame(int anim, int aframe) {
      return afFrame[animStart[anim] + aframe];
   }

   public int getFrameWidth(int frame) {
      return frameW[frame];
   }

   public int getFrameHeight(int frame) {
      return frameH[frame];
   }

   public int getModuleWidth(int module) {
      return moduleW[module];
   }

   public int getModuleHeight(int module) {
      return moduleH[module];
   }

   /** Number of aframes of animation anim. */
   int getAnimLength(int anim) {
      return animStart[anim + 1] - animStart[anim];
   }

   /** Duration in ticks of an aframe. */
   int getDuration(int anim, int aframe) {
      return afTime[animStart[anim] + aframe];
   }

   // ---------------------------------------------------------------- palettes and blending

   public void setPalette(int p) {
      palette = p;
   }

   public void beginBlend() {
      blend = true;
   }

   public void setAlpha(int a) {
      alpha = a < 0 ? 0 : a > 255 ? 255 : a;
   }

   public void endBlend() {
      blend = false;
   }

   // ---------------------------------------------------------------- text

   /** Draws s; '\n' starts a new line. See drawBlock for the anchor. */
   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      drawBlock(g, s, 0, s.length(), x, y, anchor, false);
   }

   /** Draws s; both '\n' and '|' start a new line. */
   public void drawMultiline(Graphics g, String s, int x, int y, int anchor) {
      drawBlock(g, s, 0, s.length(), x, y, anchor, true);
   }

   /** Draws s[start, end) ('\n' and '|' start a new line); end is clamped to the length. */
   public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end) {
      drawBlock(g, s, start, end, x, y, anchor, true);
   }

   /**
    * Draws s[start, end) as a block of lines. HCENTER centres each line on x, RIGHT ends it at
    * x, otherwise it starts at x. VCENTER centres the block on y, otherwise y is its top.
    */
   private void drawBlock(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean pipe) {
      if (end > s.length()) {
         end = s.length();
      }
      if (start < 0) {
         start = 0;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         int lines = 1;
         for (int i = start; i < end; i++) {
            if (isBreak(s.charAt(i), pipe)) {
               lines++;
            }
         }
         y -= lines * lineHeight + (lines - 1) * leading >> 1;
      }
      for (int i = start; i <= end; i++) {
         if (i == end || isBreak(s.charAt(i), pipe)) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
               lx -= width(s, start, i) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
               lx -= width(s, start, i);
            }
            for (int j = start; j < i; j++) {
               char c = s.charAt(j);
               int f = glyph(c);
               if (f >= 0) {
                  drawFrame(g, f, lx, y, 0, 0, 0);
               }
               lx += advance(c);
            }
            y += lineHeight + leading;
            start = i + 1;
         }
      }
   }

   private static boolean isBreak(char c, boolean pipe) {
      return c == '\n' || pipe && c == '|';
   }

   /** Returns s with '\n' put at spaces so that no line is wider than width; '|' becomes '\n'. */
   public String wrapText(String s, int width) {
      char[] c = s.toCharArray();
      int lineStart = 0, space = -1, w = 0;
      for (int i = 0; i < c.length; i++) {
         if (isBreak(c[i], true)) {
            c[i] = '\n';
            lineStart = i + 1;
            space = -1;
            w = 0;
            continue;
         }
         if (c[i] == ' ') {
            space = i;
         }
         w += advance(c[i]);
         if (w > width && space >= lineStart) {
            c[space] = '\n';
            lineStart = space + 1;
            space = -1;
            w = 0;
            for (int j = lineStart; j <= i; j++) {
               w += advance(c[j]);
            }
         }
      }
      return new String(c);
   }

   /** The lines of wrapText(s, width). */
   public String[] wrapTextLines(String s, int width) {
      s = wrapText(s, width);
      String[] lines = new String[splitLines(s, 0, s.length(), '\n', null)];
      int start = 0;
      for (int i = 0; i < lines.length; i++) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         lines[i] = s.substring(start, end);
         start = end + 1;
      }
      return lines;
   }

   /** Width in pixels of the widest '\n'-separated line of s. */
   public int stringWidth(String s) {
      int max = 0;
      for (int start = 0, i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == '\n') {
            int w = width(s, start, i);
            if (w > max) {
               max = w;
            }
            start = i + 1;
         }
      }
      return max;
   }

   public int getFontHeight() {
      return lineHeight;
   }

   public int getLeading() {
      return leading;
   }

   /**
    * Number of segments of s[start, end) separated by sep (separators + 1). The start index of
    * each segment is written to out while out has room (out may be null).
    */
   public static int splitLines(String s, int start, int end, char sep, int[] out) {
      if (end > s.length()) {
         end = s.length();
      }
      int count = 0;
      for (int i = start; i <= end; i++) {
         if (i == start || s.charAt(i - 1) == sep) {
            if (out != null && count < out.length) {
               out[count] = i;
            }
            count++;
         }
      }
      return count;
   }

   private int width(String s, int start, int end) {
      int w = 0;
      for (int i = start; i < end; i++) {
         w += advance(s.charAt(i));
      }
      return w;
   }

   private int advance(char c) {
      int f = glyph(c);
      return f < 0 ? spaceWidth : frameW[f] + charSpacing;
   }

   /** Glyph frame of c, or -1 if c has none. */
   private int glyph(char c) {
      if (glyphTable != null && c < glyphTable.length) {
         int f = glyphTable[c] & 0xFF;
         if (f != 0xFF) {
            return f;
         }
      }
      return -1;
   }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas
        extends Canvas
        implements Runnable
{

    public static int frameCounter2 = 0;
    public static int mode2 = 2;
    public static int lastEnemy2 = 0;
    public static SpriteSheet textRenderer = null;
    public static Sprite rightSprite = null;
    public static Sprite field = null;
    public static Sprite choicePanel = null;
    public static SpriteSheet iconFont = null;
    public static SpriteSheet smallFont = null;
    public static Sprite arrowSprite = null;
    public static SpriteSheet scoreFont = null;
    public static Sprite frameSprite = null;
    public static Sprite rightArrow = null;
    private static String stageText = null;

    public boolean needsRestart = true;
    public static int pendingCommand = -1;
    public static int savedSubState = -1;
    public static long startTime = 0L;
    public static int gameState2 = 0;
    public static boolean selectionChanged = false;
    public static final int[] digitOrder = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    public static int subState = 0;

    public static final boolean levelFlagsA[];

    public static final boolean levelFlagsB[];

    private static final int gridLayout[][];

    private static Player musicPlayer;
    private static byte soundData[][] = null;

    public static char currentChar;

    private static String resourcePath;
    private static InputStream inputStream;

    private static int readPos;
    private static int chunkIndex;
    private static boolean flagBit;

    private static int readCount;

    public static byte rangeInput[];
    public static int keyHeld;
    public static long rangeSize;
    public static long rangeCode;
    public static byte outputBuf[];
    public static int menuCursorStart;

    private static short probs[];

    public static int stringCount;
    public static String encoding;

    private static byte stringData[];
    private static int stringOffsets[];

    private static String decodedStrings[];
    private static int[] fillBuffer;

    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int downKeyCode;
    public static int fireKeyCode;
    public static int pointerStartY;
    public static int dragX;
    public static int dragY;
    public static boolean leftHeld;
    public static boolean dragging2;
    public static int colOffset;
    public static int shakeY;
    public static int shakeTimer;
    public static int cursorX;
    public static int cursorY;
    public static int hintLevel;
    public static int bonusLevel;
    public static int pointerX2;
    public static int touchAreaX;
    public static int touchAreaY;
    public static int touchAreaWidth;
    public static int touchAreaHeight;
    public static int touchStepX;
    public static int touchStepY;
    public static int touchLimit;
    public static boolean actionPending;
    public static boolean cancelPending;
    public static int softKeyVariant;
    public static boolean scrollEnabled;
    private static int primaryCode;
    private static int temp3;
    private static int temp2;
    private static int temp1;
    private static byte[] codeBytes;

    private static byte[] loadSoundData(int chunkIndex) {
        int size = chunkSize(chunkIndex);
        byte data[] = null;

        // When flagBit is set the chunk is LZMA-compressed, and readPos advances by the stored
        // size, not the decoded one. The result is taken out of outputBuf so the static holds no
        // reference to it.
        if (flagBit) {
            try {
                decodeStream(inputStream, size);
                readPos += size;

                data = outputBuf;
                outputBuf = null;
            } catch (Exception e) {
                e.toString();
                e.printStackTrace();
            }

        } else {
            data = new byte[size];
            readBytes(data, 0, data.length);
        }
        return data;
    }

    private static void skipTo(int pos2)
    {

        if (readPos == pos2) {
            return;
        }

        // A target behind the current position cannot be reached by skipping. The stream is
        // reopened (base path for chunk 0, otherwise path plus "." and chunk number) and skipped
        // forward by the absolute target. A target ahead is skipped by the difference.
        if (readPos > pos2) {
            clearLoadQueue();

            if (chunkIndex == 0) {
                inputStream = openResource(resourcePath);
            } else {
                inputStream = openResource(
                                  new StringBuffer().append(resourcePath).append(
                                          ".").append(chunkIndex).toString());
            }
        } else {
            pos2 -= readPos;
        }

        skipBytes(pos2);
    }

    private static void skipBytes(int n)
    {

        if (n == 0) {
            return;
        }

        // readPos is advanced by the full request up front. skip may return fewer bytes, so the
        // loop repeats until n reaches zero.
        readPos += n;

        try {

            for (long skipped = 0L; n > 0;
                    n -= (int) skipped) {
                skipped = inputStream.skip(n);
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }

    }

    private static int readByte() {
        int ch = 0;

        try {
            ch = inputStream.read();
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }

        // readPos advances even when read returns -1 at end of stream. If read throws, 0 is
        // returned.
        ++readPos;

        return ch;
    }

    private static int readShort() {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readInt() {
        return readByte() & 255 | (readByte() & 255) << 8 | (
                   readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    private static int readBytes(byte buffer[], int off, int len)
    {
        int offset;
        int remaining;
        offset = off;
        remaining = len;
        try {

            while (remaining > 0) {
                int read = inputStream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }
        readPos += len;
        return len;
    }

    private static int nextByte() {
        // Past the end of input it supplies 255 instead of failing, so decoding runs to completion
        // on a truncated buffer.
        return menuCursorStart == keyHeld ?
               255 : rangeInput[menuCursorStart++] & 255;
    }

    private static void initRangeDecoder(byte data[], int len) {
        rangeInput = data;
        keyHeld = len;
        menuCursorStart = 0;
        rangeCode = 0L;
        rangeSize = 0xffffffffL;
        // Reads five bytes into rangeCode. In a well-formed stream the first is zero, so the code
        // still fits 32 bits.
        for (int j = 0; j < 5;
                rangeCode = rangeCode << 8 | nextByte()) {
            j++;
        }
    }

    private static int decodeBit(int probsIndex) {
        // Probabilities are 11-bit (0..2048). The bit splits the range at mid, and the chosen
        // side's probability moves 1/32 of the way toward certainty.
        long mid = (rangeSize >> 11) * probs[probsIndex];
        int ret;
        if (rangeCode < mid) {
            rangeSize = mid;
            probs[probsIndex] = (short) (probs[probsIndex] +
                                         (2048 -
                                          probs[probsIndex] >>
                                          5));
            // Normalising whenever the range drops below 2^24 keeps range and code within 32 bits.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeSize <<= 8;
            }
            ret = 0;
        } else {
            rangeSize -= mid;
            rangeCode -= mid;
            probs[probsIndex] = (short) (probs[probsIndex] -
                                         (probs[probsIndex] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeSize <<= 8;
            }
            ret = 1;
        }
        return ret;
    }

    private static int decodeLiteral(int probsIndex, byte matchByte) {
        int j = 1;

        do {
            // While the decoded bits match the match byte, the tables offset by 0x100 or 0x200 are
            // used. At the first mismatch it falls back to the plain tree for the remaining bits.
            // The result is 256..511, and the caller masks off the top bit.
            int k = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(probsIndex + (1 + k << 8) + j);
            j = j << 1 | bit;

            if (k == bit) {
                continue;
            }

            while (j < 256) {
                j = j << 1 | decodeBit(probsIndex + j);
            }

            break;
        } while (j < 256);

        return j;
    }

    private static int decodeBitTree(int probsIndex) {
        int j = 1;
        // Eight tree bits with a leading 1, so the result is 256..511.
        do {
            j = j << 1 |
                decodeBit(probsIndex + j);
        } while (j < 256);
        return j;
    }

    private static int decodeBits(int probsIndex, int loops)
    {
        int j = 1;

        for (int i = loops; i > 0; i--) {

            j = (j << 1) +
                decodeBit(probsIndex + j);
        }

        // Removes the leading marker bit, giving 0..2^loops-1.
        return j - (1 << loops);
    }

    private static int decodeLength(int probsIndex, int posState) {

        // Length classes: 0-7 and 8-15 from per-posState 3-bit trees, 16-271 from one 8-bit tree.
        if (decodeBit(probsIndex + 0) ==
                0) {
            return decodeBits(probsIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probsIndex + 1) ==
                0) {
            return 8 +
                   decodeBits(probsIndex + 130 + (posState << 3), 3);
        } else {
            return 16 + decodeBits(probsIndex + 258, 8);
        }
    }

    private static int decodeReverseBits(int probsIndex, int loops)
    {
        int j = 1;
        int l = 0;
        for (int i = 0; i < loops; i++) {
            int k = decodeBit(probsIndex + j);
            j = (j << 1) +
                k;
            // Bits arrive least significant first. With bits 1,0,1 the result is 5.
            l |= k << i;
        }

        return l;
    }

    private static int decodeDirectBits(int loops)
    {
        long range = rangeSize;
        long code = rangeCode;
        int result = 0;
        for (int j = loops; j > 0;) {
            // Fixed half-probability bits, decoded on local copies that are written back at the
            // end.
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextByte();
            }
            j--;

        }

        rangeSize = range;
        rangeCode = code;
        return result;
    }

    // Range-decodes the compressed input into outputBuf.
    private static void decodeData(int propsSize, int lc, int lp, int pb, byte input[], int uncompressedSize) {
        int length = input.length;
        // lc and lp size the literal tables, 768 entries each. With lc=3, lp=0 this is 1846 + (768
        // << 3) = 7990 entries.
        int probTotal = 1846 + (768 << lc + lp);
        short primer2[] = probs;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;
        // Distances are kept one above the real distance, so outputBuf[position - rep0] is the
        // byte rep0 back.
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int position = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;

        // Returns with outputBuf untouched when the supplied table is smaller than this stream's
        // parameters need.
        if (propsSize < probTotal << 1) {
            return;
        }

        for (int i = 0; i < probTotal; i++) {
            primer2[i] = 1024;
        }

        initRangeDecoder(input, length);

        while (position < uncompressedSize) {
            int posState = position & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                int literalProbs = 1846 + 768 * (((position & literalPosMask) << lc)
                                                 + ((prevByte & 255) >> 8 - lc));
                // Literal state transition: states 0-3 go to 0, 4-9 drop by 3, 10-11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match the literal is coded against the byte at rep0, so the match
                // byte must be read before position advances.
                if (prevMatch != 0) {
                    prevByte = decodeLiteral(literalProbs, outputBuf[position -
                                                                     rep0]) & 255;
                    prevMatch = 0;
                } else {
                    prevByte = decodeBitTree(literalProbs) & 255;
                }
                outputBuf[position++] = (byte) prevByte;
                continue;
            }
            prevMatch = 1;
            int matchLen;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // A short rep copies exactly one byte from rep0 and skips the length decoder.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuf[position -
                                             rep0] & 255;
                        outputBuf[position++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // Using rep1..rep3 rotates that distance to the front and shifts the others
                    // down one slot.
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                matchLen = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                matchLen = decodeLength(818, posState);
                // Slot tables are chosen by length, with all lengths 3 and up sharing table 3.
                int posSlot = decodeBits(432 + ((matchLen <
                                                 4 ?
                                                 matchLen :
                                                 3) << 6), 6);
                if (posSlot >= 4) {
                    // Slot 9 gives 3 extra bits and base (2|1) << 3 = 24, so distances 24..31.
                    // From slot 14 the high bits are fixed-probability and the low 4 come from the
                    // align table at 802.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = base + decodeReverseBits(
                                   688 + base - posSlot - 1, numDirectBits);
                    } else {
                        rep0 = base + (decodeDirectBits(numDirectBits - 4) << 4)
                               + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                rep0++;
            }
            // Decoded lengths 0..271 become copy lengths 2..273. The copy stops early at
            // uncompressedSize even if length remains.
            matchLen += 2;
            do {
                prevByte = outputBuf[position - rep0] & 255;
                outputBuf[position++] = (byte) prevByte;
            } while (--matchLen > 0 && position < uncompressedSize);
        }
    }

    private static void decodeStream(InputStream inputstream, int size) throws Exception {

        // The 13-byte header is one properties byte, four dictionary-size bytes that are not read,
        // and an eight-byte size of which only the low four bytes are used. size counts the header
        // too.
        byte properties[] = new byte[13];
        byte input[] = new byte[size - properties.length];

        readFully(inputstream, properties, 0, properties.length);
        readFully(inputstream, input, 0, size - properties.length);

        int out[] = new int[5];
        for (int i = 0; i < 5; i++) {
            out[i] = properties[i] & 255;
        }
        int uncompressedSize = 0;
        for (int j = 0; j < 4; j++) {
            uncompressedSize += (properties[5 + j] & 255) << (j << 3);
        }

        // Properties byte 93 gives pb = 2, then 93 % 45 = 3, so lp = 0 and lc = 3.
        int pb = out[0] / 45;
        int lp = (out[0] %= 45) / 9;
        int lc = out[0] % 9;
        int propsSize = 1846 + (768 << lc + lp);
        outputBuf = new byte[uncompressedSize];
        probs = new short[propsSize];

        decodeData(propsSize << 1, lc, lp, pb, input, uncompressedSize);

        // Releases the table and the input so only outputBuf stays reachable.
        probs = null;
        rangeInput = null;

        System.gc();
    }

    private static int readUnsignedByte(InputStream in) throws Exception {
        int read = in.read();
        // Only bytes actually read are counted. At end of stream -1 is returned, and & 255 turns
        // it into 255 in readIntFrom.
        if (read >= 0) {
            readCount++;
        }
        return read;
    }

    private static int readIntFrom(InputStream inputstream) throws Exception
    {
        return readUnsignedByte(inputstream) & 255 |
               (readUnsignedByte(inputstream) & 255) << 8 |
               (readUnsignedByte(inputstream) & 255) << 16 | (
                   readUnsignedByte(inputstream) & 255) << 24;
    }

    private static int readFully(InputStream inputstream, byte buffer[], int off, int len)
    {
        int offset = off;
        int remaining = len;
        try {

            while (remaining > 0) {
                int read = inputstream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
        readCount += len;
        return len;
    }

    private static int loadStrings(InputStream inputstream)
    {
        // Layout: an int count, then count end offsets, with offset 0 left at zero. The last
        // offset is the total text size. Count 2 with offsets 5, 9 reads 9 bytes of text.
        try {
            stringCount = readIntFrom(inputstream);

            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readIntFrom(inputstream);
            }

            stringData = new byte[stringOffsets[stringCount]];
            readFully(inputstream, stringData, 0, stringData.length);
        } catch (Exception e) {
            e.toString();
        }
        // Bytes consumed: 9 of text + (2 + 1) * 4 = 21 in the example above.
        return stringData.length + (stringCount + 1 << 2);
    }

    private static void loadChunk(String context, int chunk) {

        // Clears the previous table first, so getString decodes the new raw bytes instead of
        // returning old cached entries.
        prepareFonts();
        beginAssetGroup(context);

        // The returned size is unused. This call runs before flagBit is tested.
        chunkSize(chunk);

        if (flagBit) {
            byte data[] = loadSoundData(chunk);
            InputStream stream = new ByteArrayInputStream(data);
            loadStrings(stream);
        } else {
            loadStrings(inputStream);
        }

        clearLoadQueue();
        buildStringTable();
    }

    private static String getString(int index)
    {
        if (decodedStrings != null) {
            return decodedStrings[index];
        }

        try {
            int len = stringOffsets[index + 1] -
                      stringOffsets[index];
            // An entry whose two offsets are equal yields null rather than an empty string.
            if (len == 0) {
                return null;
            } else {
                return new String(stringData, stringOffsets[index], len, encoding);
            }
        } catch (Exception exception) {
            exception.toString();
            return null;
        }
    }

    private static void buildStringTable()
    {
        // Must fill tmp before assigning decodedStrings, because getString uses the cache whenever
        // it is non-null. The raw bytes and offsets are dropped afterwards.
        String tmp[] = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            tmp[i] = getString(i);
        }
        decodedStrings = tmp;
        stringOffsets = null;
        stringData = null;
    }

    private static String[] readTextResources()
    {
        String strings[] = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = getString(i);
        }
        return strings;
    }

    private static void prepareFonts()
    {
        if (decodedStrings != null) {
            for (int i = 0; i < stringCount; i++) {
                decodedStrings[i] = null;
            }
            decodedStrings = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    private static void fillIntBuffer(int value)
    {
        if (fillBuffer == null) {
            fillBuffer = new int[256];
        }
        // Refill is skipped when element 0 already holds the value. A new buffer starts at zero,
        // so filling with 0 returns at once.
        if (fillBuffer[0] == value) {
            return;
        }
        for (int i = 0; i < fillBuffer.length; i++) {
            fillBuffer[i] = value;
        }
    }

    private static void drawFramedRect(Graphics g, int x, int y, int w,
                                       int h) {

        // A full 240x400 area gets no frame. Otherwise it draws a one-pixel white border around a
        // black fill.
        if (w == 240 && h == 400) {
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
    }

    private void handleButtons()
    {
        // A release inside a soft-key area (pointerX/pointerY) sends key -6 or -7 once. pointerX2
        // remembers which, so pointerReleased can send the matching release. A level of 46
        // disables that key.
        if (!dragging2) {
            if (hintLevel != 46 && isPointerInRect(colOffset, shakeTimer,
                                                   cursorX, cursorY)) {
                keyPressed(-6);
                pointerX2 = 1;
                softKeyVariant = 0;
            }
            if (bonusLevel != 46 && isPointerInRect(shakeY, shakeTimer,
                                                    cursorX, cursorY)) {
                keyPressed(-7);
                pointerX2 = 2;
                softKeyVariant = 0;
            }
        }
        // Highlight follows the current drag position, not the release.
        if (hintLevel != 46 && isInsideRect(colOffset, shakeTimer, cursorX,
                                            cursorY)) {
            softKeyVariant = 1;
        } else if (bonusLevel != 46 &&
                   isInsideRect(shakeY, shakeTimer, cursorX, cursorY)) {
            softKeyVariant = 2;
        } else {
            softKeyVariant = 0;
        }
    }

    private static void resetPointer() {

        // Press and drag coordinates are cleared only after a release has been recorded. The
        // release point then becomes the position tested by isPointerInBounds.
        if (leftHeld) {
            dragX = -1;
            dragY = -1;
            fireKeyCode = -1;
            pointerStartY = -1;
            leftHeld = false;
        }

        pointerX = pointerStartX;
        pointerY = downKeyCode;
        pointerStartX = -1;
        downKeyCode = -1;
    }

    public final void pointerPressed(int x, int y) {

        // In these states, touches with y 331..399 across the 240-wide screen are dropped before
        // any pointer state changes.
        if ((gameState2 == 9 &&
                subState == 5) || ((gameState2 == 19) &&
                                   (subState == -1)) || ((gameState2 == 19) &&
                                           (subState == 0))) {
            if ((x >= 0 && x < 240) && (y > 330 && y < 400)) {
                return;
            }
        }

        dragging2 = true;
        fireKeyCode = x;
        pointerStartY = y;
        dragX = x;
        dragY = y;
        selectionChanged = true;
        scrollEnabled = true;

        DeviceInfo.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {

        if ((gameState2 == 9 &&
                subState == 5) || ((gameState2 == 19) &&
                                   (subState == -1)) || ((gameState2 == 19) &&
                                           (subState == 0))) {
            if ((x >= 0 && x < 240) && (y > 330 && y < 400)) {
                return;
            }
        }

        pointerStartX = x;
        downKeyCode = y;
        leftHeld = true;
        scrollEnabled = false;

        if (pointerX2 == 1) {
            keyReleased(-6);
            pointerX2 = 0;
        } else if (pointerX2 == 2) {
            keyReleased(-7);
            pointerX2 = 0;
        }

        if (dragging2) {
            dragging2 = false;
        }

        DeviceInfo.onPointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        // Movement counts as a drag only past 5 pixels on either axis from the press point.
        if (!dragging2 && (Math.abs(fireKeyCode - x) > 5 || Math.abs(
                               pointerStartY - y) > 5)) {

            selectionChanged = false;
            dragging2 = true;
        }
        DeviceInfo.onPointerDragged(x, y);
    }

    private static boolean isInRectArray(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        return isPointerInBounds(rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean isPointerInRect(int x, int y, int w, int h) {
        return isPointerInBounds(x, y, w, h);
    }

    private static boolean isPointerInBounds(int x, int y, int w, int h) {
        // Both edges are inclusive, so a rectangle of width w covers w + 1 pixels.
        // isDragStrictlyIn excludes the edges.
        if (pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y +
                h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isFireHeld() {
        // Reports false while a soft key is held down through the pointer.
        if (pointerX2 != 0) {
            return false;
        }

        if (pointerY >= 0 && pointerY <= 400) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDragInRect(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        if (dragX >= rect[0] && dragX <= rect[0] + rect[2] && dragY >= rect[1] &&
                dragY <= rect[1] + rect[3]) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDragStrictlyIn(int x, int y, int w, int h) {
        if (dragX > x && dragX < x + w && dragY > y && dragY < y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDragInRectChecked(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        if (dragX >= rect[0] && dragX <= rect[0] + rect[2] && dragY >= rect[1] &&
                dragY <= rect[1] + rect[3]) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isInsideRect(int x, int y, int w, int h) {
        if (dragX >= x && dragX <= x + w && dragY >= y && dragY <= y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static void setButtonState(int buttonId, int newState)
    {
        // Style 3 is set only while an action is pending and the ids match. flushTextRow restores
        // style 0 and clears both flags.
        if (actionPending && buttonId == newState) {
            textRenderer.setTextStyle(3);
            cancelPending = true;
        }
    }

    private static void flushTextRow() {
        if (cancelPending) {
            textRenderer.setTextStyle(0);
            cancelPending = false;
            actionPending = false;
        }
    }

    private static void loadSelections() {
        // Bytes are sign-extended, so stored values land in -128..127.
        primaryCode = codeBytes[0];
        temp3 = codeBytes[1];
        temp2 = codeBytes[2];
        temp1 = codeBytes[3];
    }

}

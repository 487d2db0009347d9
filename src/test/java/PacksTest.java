import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.tukaani.xz.LZMAInputStream;

/**
 * The game's own pack reader (beginAssetGroup, readPackEntry, loadStringTable) gives back every entry
 * of every pack the build made, raw and LZMA-compressed, read in order and then backwards.
 */
public class PacksTest {
	@Test
	public void theGameReadsBackEveryEntryOfEveryPack() throws Exception {
		Game.toMainMenu(); // loading is over, so the reader is free
		File[] packs = new File("target/classes").listFiles((dir, name) -> name.matches("[A-Z]+"));
		Arrays.sort(packs);
		assertEquals(27, packs.length);
		for (File pack : packs) {
			byte[][] entries = entries(Files.readAllBytes(pack.toPath()));
			Game.call("beginAssetGroup", "/" + pack.getName());
			for (int i = 0; i < entries.length; i++)
				assertArrayEquals(pack.getName() + " #" + i, entries[i], (byte[]) Game.call("readPackEntry", i));
			for (int i = entries.length - 1; i >= 0; i--)
				assertArrayEquals(pack.getName() + " #" + i + " again", entries[i], (byte[]) Game.call("readPackEntry", i));
			Game.call("closePack");
		}
		assertTrue("LZMA entries were read too", lzmaEntries > 0);

		// the text table through loadStringTable: u32 count, u32 end offset of each string, UTF-8
		byte[] table = entries(Files.readAllBytes(new File("target/classes/TEXT").toPath()))[0];
		Game.call("loadStringTable", "/TEXT", 0);
		int count = le(table, 0);
		assertEquals(count, Game.getInt("stringCount"));
		for (int i = 0, start = 4 + 4 * count; i < count; i++) {
			int end = 4 + 4 * count + le(table, 4 + 4 * i);
			assertEquals(new String(table, start, end - start, StandardCharsets.UTF_8), Game.call("getString", i));
			start = end;
		}
	}

	private static int lzmaEntries;

	/**
	 * A pack read independently of the game: u16 LE entry count, u16 LE chunk count, u16 LE first entry
	 * per chunk, u32 LE absolute offsets of the entries and the end; each entry is a flag byte (0x7F and
	 * up: LZMA-alone) and its payload.
	 */
	private static byte[][] entries(byte[] pack) throws Exception {
		int n = (pack[0] & 0xFF) | (pack[1] & 0xFF) << 8;
		assertEquals("one chunk", 1, (pack[2] & 0xFF) | (pack[3] & 0xFF) << 8);
		byte[][] entries = new byte[n][];
		for (int i = 0; i < n; i++) {
			int from = le(pack, 6 + 4 * i), to = le(pack, 10 + 4 * i);
			byte[] payload = Arrays.copyOfRange(pack, from + 1, to);
			if ((pack[from] & 0xFF) >= 0x7F) {
				lzmaEntries++;
				try (LZMAInputStream in = new LZMAInputStream(new ByteArrayInputStream(payload))) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					for (int c; (c = in.read()) >= 0;)
						out.write(c);
					payload = out.toByteArray();
				}
			}
			entries[i] = payload;
		}
		return entries;
	}

	private static int le(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}
}

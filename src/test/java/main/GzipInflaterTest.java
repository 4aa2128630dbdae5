/*
 * Checks that GzipInflater restores gzip data byte for byte: a large payload of runs and random
 * bytes and a short repetitive one are each compressed with the JDK's GZIPOutputStream at three
 * levels and compared.
 */
package main;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Map and skill data arrive gzip'd; GzipInflater must give back every byte. */
public class GzipInflaterTest {
    private static byte[] gzip(byte[] data, int level) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The anonymous subclass sets the inherited protected deflater's level in its initializer,
        // since the constructor takes no level.
        try (GZIPOutputStream gz = new GZIPOutputStream(out) {
            {
                def.setLevel(level);
            }
        }) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void storedFixedAndDynamicBlocksWithBackReferences() throws Exception {
        Random random = new Random(7);
        byte[] tiles = new byte[20000];
        for (int i = 0; i < tiles.length; i++) {
            // runs and repeats, so back-references of many lengths and distances occur
            tiles[i] = (byte) (i % 97 < 60 ? i / 300 : random.nextInt(8));
        }
        byte[] small = "abcabcabcabcabcabc-map".getBytes("UTF-8");
        // NO_COMPRESSION gives stored blocks; the other levels give Huffman-coded blocks, fixed or
        // dynamic as the deflater picks.
        for (int level : new int[] {Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION}) {
            assertArrayEquals(tiles, new GzipInflater().decompress(gzip(tiles, level)));
            assertArrayEquals(small, new GzipInflater().decompress(gzip(small, level)));
        }
    }
}

/*
 * Decompresses one whole GZIP member held in memory into an array sized from its trailer.
 * decompress checks and skips the header, reads the output size, then loops over DEFLATE blocks,
 * building decoding trees with buildTree from lengths that readCodeLengths expands. readBits and
 * decodeSymbol share position, bitBuffer and bitOffset, so Huffman codes and extra bits come from
 * one continuous least-significant-bit-first stream. The static tables turn length and distance
 * codes into base values and extra-bit counts. decompress resets the bit state first, so one
 * instance can decode several arrays in turn.
 */
package main;

import java.io.IOException;

// Decodes a complete GZIP (DEFLATE) stream held in a byte array.
public final class GzipInflater
{
    /**
     * Extra bits read after each length code, indexed by code minus 257; entries left at 0 mean no
     * extra bits, e.g. codes 257 to 264 and 285.
     */
    private static final int[] LENGTH_EXTRA_BITS = new int[31];
    /**
     * Smallest match length per length code, same index; code 285 (index 28) gives exactly 258.
     */
    private static final int[] LENGTH_BASE;
    /**
     * Extra bits after each distance code 0 to 29; codes 0 to 3 take none.
     */
    private static final int[] DIST_EXTRA_BITS = new int[30];
    private static final int[] DIST_BASE;
    /**
     * Order in which a dynamic block lists the 3-bit lengths of the 19 code-length symbols.
     */
    private static final int[] CODE_LENGTH_ORDER;
    /**
     * Index of the next unread input byte.
     */
    private int         position;
    /**
     * Last byte loaded from the input; its bits below bitOffset are already consumed.
     */
    private int         bitBuffer;
    /**
     * Bits already used from bitBuffer, 0 to 7; 0 means the next read loads a fresh byte.
     */
    private int         bitOffset;

    static
    {
        LENGTH_EXTRA_BITS[8] = 1;
        LENGTH_EXTRA_BITS[9] = 1;
        LENGTH_EXTRA_BITS[10] = 1;
        LENGTH_EXTRA_BITS[11] = 1;
        LENGTH_EXTRA_BITS[12] = 2;
        LENGTH_EXTRA_BITS[13] = 2;
        LENGTH_EXTRA_BITS[14] = 2;
        LENGTH_EXTRA_BITS[15] = 2;
        LENGTH_EXTRA_BITS[16] = 3;
        LENGTH_EXTRA_BITS[17] = 3;
        LENGTH_EXTRA_BITS[18] = 3;
        LENGTH_EXTRA_BITS[19] = 3;
        LENGTH_EXTRA_BITS[20] = 4;
        LENGTH_EXTRA_BITS[21] = 4;
        LENGTH_EXTRA_BITS[22] = 4;
        LENGTH_EXTRA_BITS[23] = 4;
        LENGTH_EXTRA_BITS[24] = 5;
        LENGTH_EXTRA_BITS[25] = 5;
        LENGTH_EXTRA_BITS[26] = 5;
        LENGTH_EXTRA_BITS[27] = 5;
        LENGTH_EXTRA_BITS[29] = 99;
        LENGTH_EXTRA_BITS[30] = 99;
        LENGTH_BASE = new int[31];
        LENGTH_BASE[0] = 3;
        LENGTH_BASE[1] = 4;
        LENGTH_BASE[2] = 5;
        LENGTH_BASE[3] = 6;
        LENGTH_BASE[4] = 7;
        LENGTH_BASE[5] = 8;
        LENGTH_BASE[6] = 9;
        LENGTH_BASE[7] = 10;
        LENGTH_BASE[8] = 11;
        LENGTH_BASE[9] = 13;
        LENGTH_BASE[10] = 15;
        LENGTH_BASE[11] = 17;
        LENGTH_BASE[12] = 19;
        LENGTH_BASE[13] = 23;
        LENGTH_BASE[14] = 27;
        LENGTH_BASE[15] = 31;
        LENGTH_BASE[16] = 35;
        LENGTH_BASE[17] = 43;
        LENGTH_BASE[18] = 51;
        LENGTH_BASE[19] = 59;
        LENGTH_BASE[20] = 67;
        LENGTH_BASE[21] = 83;
        LENGTH_BASE[22] = 99;
        LENGTH_BASE[23] = 115;
        LENGTH_BASE[24] = 131;
        LENGTH_BASE[25] = 163;
        LENGTH_BASE[26] = 195;
        LENGTH_BASE[27] = 227;
        LENGTH_BASE[28] = 258;
        DIST_EXTRA_BITS[4] = 1;
        DIST_EXTRA_BITS[5] = 1;
        DIST_EXTRA_BITS[6] = 2;
        DIST_EXTRA_BITS[7] = 2;
        DIST_EXTRA_BITS[8] = 3;
        DIST_EXTRA_BITS[9] = 3;
        DIST_EXTRA_BITS[10] = 4;
        DIST_EXTRA_BITS[11] = 4;
        DIST_EXTRA_BITS[12] = 5;
        DIST_EXTRA_BITS[13] = 5;
        DIST_EXTRA_BITS[14] = 6;
        DIST_EXTRA_BITS[15] = 6;
        DIST_EXTRA_BITS[16] = 7;
        DIST_EXTRA_BITS[17] = 7;
        DIST_EXTRA_BITS[18] = 8;
        DIST_EXTRA_BITS[19] = 8;
        DIST_EXTRA_BITS[20] = 9;
        DIST_EXTRA_BITS[21] = 9;
        DIST_EXTRA_BITS[22] = 10;
        DIST_EXTRA_BITS[23] = 10;
        DIST_EXTRA_BITS[24] = 11;
        DIST_EXTRA_BITS[25] = 11;
        DIST_EXTRA_BITS[26] = 12;
        DIST_EXTRA_BITS[27] = 12;
        DIST_EXTRA_BITS[28] = 13;
        DIST_EXTRA_BITS[29] = 13;
        DIST_BASE = new int[]
        { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
                513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385,
                24577 };
        CODE_LENGTH_ORDER = new int[]
        { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    }

    // Reads count bits, least significant bit first.
    private int readBits(final byte[] data, int count)
    {
        int value;
        // A new byte is loaded only when the old one is used up; otherwise the unused high bits of
        // bitBuffer become the low bits of the result.
        if (this.bitOffset == 0)
        {
            value = (data[this.position++] & 0xFF);
            this.bitBuffer = value;
        } else
        {
            value = this.bitBuffer >> this.bitOffset;
        }
        // Each further byte is shifted above the bits gathered so far; e.g. with bitOffset 5 and
        // count 6, three bits come from the old byte, the next byte is shifted left by 3, and
        // bitOffset ends at 3.
        for (int i = 8 - this.bitOffset; i < count; i += 8)
        {
            value |= (this.bitBuffer = (data[this.position++] & 0xFF)) << i;
        }
        // The last byte loaded stays in bitBuffer so the next call continues inside it; a read
        // that ends on a byte boundary leaves offset 0.
        this.bitOffset = (this.bitOffset + count & 0x7);
        // Masks off surplus bits carried in from the top of the last byte.
        return ((1 << count) - 1 & value);
    }

    // Walks the tree one bit at a time; inner nodes hold the 0-child in the
    // high 16 bits and the 1-child in the low 16 bits, leaves are negative.
    private int decodeSymbol(final byte[] data, final int[] tree)
    {
        int i;
        int next;
        // tree[0] is the root; the loop stops at the first negative entry, which is a leaf.
        for (i = tree[0]; i >= 0; i = tree[next])
        {
            if (this.bitOffset == 0)
            {
                this.bitBuffer = (data[this.position++] & 0xFF);
            }
            // Bits are taken in stream order, so the first bit read is the code's most significant
            // bit, matching how buildTree inserts codes.
            if ((this.bitBuffer & 1 << this.bitOffset) == 0)
            {
                next = i >> 16;
            } else
            {
                next = (i & 0xFFFF);
            }
            this.bitOffset = (this.bitOffset + 1 & 0x7);
        }
        // Dropping the sign bit leaves the symbol number that buildTree stored.
        return i & 0xFFFF;
    }

    /**
     * Expands count lengths from the code-length alphabet: 0 to 15 are literal lengths, 16 repeats
     * the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
     */
    private byte[] readCodeLengths(final byte[] data, final int[] tree, int count)
    {
        int i = 0;
        final byte[] lengths = new byte[count];
        int previous = 0;
        while (i < count)
        {
            final int symbol = this.decodeSymbol(data, tree);
            if (symbol >= 16)
            {
                int repeat;
                if (symbol == 16)
                {
                    repeat = 3 + this.readBits(data, 2);
                } else
                {
                    if (symbol == 17)
                    {
                        repeat = 3 + this.readBits(data, 3);
                    } else
                    {
                        repeat = 11 + this.readBits(data, 7);
                    }
                    // After a zero run, a later 16 repeats zero rather than the last literal
                    // length.
                    previous = 0;
                }
                for (int j = repeat; j-- > 0; ++i)
                {
                    lengths[i] = (byte) previous;
                }
            } else
            {
                lengths[i++] = (byte) (previous = symbol);
            }
        }
        return lengths;
    }

    /**
     * Builds a canonical Huffman decoding tree for symbols 0 to maxSymbol; codes of one length are
     * handed out consecutively in symbol order.
     */
    private static int[] buildTree(final byte[] lengths, final int maxSymbol)
    {
        final int[] lengthCounts = new int[17];
        for (int i = 0; i < lengths.length; ++i)
        {
            ++lengthCounts[lengths[i]];
        }
        // Symbols with length 0 get no code and must not shift the code numbering.
        lengthCounts[0] = 0;
        final int[] nextCode = new int[17];
        int code = 0;
        // E.g. lengths {2,1,3,3} give counts 1, 1, 2 for lengths 1 to 3 and first codes 0, 2, 6:
        // symbol 1 gets 0, symbol 0 gets 10, symbols 2 and 3 get 110 and 111.
        for (int bits = 1; bits <= 16; ++bits)
        {
            code = (code + lengthCounts[bits - 1] << 1);
            nextCode[bits] = code;
        }
        final int[] tree = new int[(maxSymbol << 1) + 16];
        // Node 0 is the root and is never a child, so a child field of 0 marks a branch not yet
        // created.
        int nextNode = 1;
        for (int symbol = 0; symbol <= maxSymbol; ++symbol)
        {
            final int length = lengths[symbol];
            if (length != 0)
            {
                int symbolCode = nextCode[length]++;
                int node = 0;
                // Walks from the code's top bit down, creating inner nodes where a branch is
                // missing.
                for (int bit = length - 1; bit >= 0; --bit)
                {
                    if ((1 << bit & symbolCode) == 0)
                    {
                        int child = tree[node] >> 16;
                        if (child == 0)
                        {
                            tree[node] |= nextNode << 16;
                            node = nextNode++;
                        } else
                        {
                            node = child;
                        }
                    } else
                    {
                        int child = tree[node] & 0xFFFF;
                        if (child == 0)
                        {
                            tree[node] |= nextNode;
                            node = nextNode++;
                        } else
                        {
                            node = child;
                        }
                    }
                }
                // Replaces the final node with a leaf; the set sign bit is what makes decodeSymbol
                // stop.
                tree[node] = (0x80000000 | symbol);
            }
        }
        return tree;
    }

    public final byte[] decompress(final byte[] array) throws IOException
    {
        this.bitOffset = 0;
        this.bitBuffer = 0;
        this.position = 0;
        // Checks the two GZIP identification bytes, read little-endian as one 16-bit value, and
        // compression method 8 (deflate).
        if (this.readBits(array, 16) != 35615 || this.readBits(array, 8) != 8)
        {
            throw new IOException("Invalid GZIP format");
        }
        // GZIP header flags: 0x4 extra field with a 16-bit length, 0x8 zero-terminated name, 0x10
        // zero-terminated comment, 0x2 two-byte header CRC.
        int flags = this.readBits(array, 8);
        // Skips the 4-byte modification time plus the extra-flags and OS bytes.
        this.position += 6;
        if ((flags & 0x4) != 0x0)
        {
            this.position += this.readBits(array, 16);
        }
        if ((flags & 0x8) != 0x0)
        {
            // Advances past the terminating zero as well.
            while (array[this.position++] != 0)
            {
            }
        }
        if ((flags & 0x10) != 0x0)
        {
            while (array[this.position++] != 0)
            {
            }
        }
        if ((flags & 0x2) != 0x0)
        {
            this.position += 2;
        }
        // The uncompressed size is stored in the last four bytes.
        final int headerEnd = this.position;
        // Every header read covered whole bytes, so bitOffset is 0 and moving position here loses
        // no pending bits.
        this.position = array.length - 4;
        // Little-endian size, low half first: trailer bytes 0x10 0x27 0x00 0x00 give 10000; the
        // output is exactly this long, so all decoded data must fit.
        final byte[] output = new byte[this.readBits(array, 16) | this.readBits(array, 16) << 16];
        this.position = headerEnd;
        int n = 0;
        int lastBlock;
        do
        {
            // Each block begins with a final-block bit and a 2-bit type; 0 is stored, 2 dynamic,
            // any other value uses the fixed codes.
            lastBlock = this.readBits(array, 1);
            final int blockType = this.readBits(array, 2);
            if (blockType != 0)
            {
                int[] literalTree;
                int[] distanceTree;
                if (blockType == 2)
                {
                    // Counts of literal/length codes (257 to 288), distance codes (1 to 32) and
                    // code-length codes (4 to 19).
                    final int literalCount = this.readBits(array, 5) + 257;
                    final int distanceCount = this.readBits(array, 5) + 1;
                    final int codeLengthCount = this.readBits(array, 4) + 4;
                    final byte[] codeLengths = new byte[19];
                    // Code-length symbols not listed keep length 0 and get no code.
                    for (int i = 0; i < codeLengthCount; ++i)
                    {
                        codeLengths[GzipInflater.CODE_LENGTH_ORDER[i]] = (byte) this.readBits(array, 3);
                    }
                    final int[] codeLengthTree = buildTree(codeLengths, 18);
                    // Literal/length lengths precede the distance lengths in the stream, so these
                    // two calls must stay in this order.
                    literalTree = buildTree(this.readCodeLengths(array, codeLengthTree, literalCount), literalCount - 1);
                    distanceTree = buildTree(this.readCodeLengths(array, codeLengthTree, distanceCount), distanceCount - 1);
                } else
                {
                    // Fixed DEFLATE code lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256
                    // to 279, 8 for 280 to 287; all 32 distance codes use 5 bits.
                    final byte[] fixedLengths = new byte[288];
                    for (int j = 0; j < 144; ++j)
                    {
                        fixedLengths[j] = 8;
                    }
                    for (int k = 144; k < 256; ++k)
                    {
                        fixedLengths[k] = 9;
                    }
                    for (int l = 256; l < 280; ++l)
                    {
                        fixedLengths[l] = 7;
                    }
                    for (int m = 280; m < 288; ++m)
                    {
                        fixedLengths[m] = 8;
                    }
                    literalTree = buildTree(fixedLengths, 287);
                    final byte[] fixedDistances = new byte[32];
                    for (int d = 0; d < fixedDistances.length; ++d)
                    {
                        fixedDistances[d] = 5;
                    }
                    distanceTree = buildTree(fixedDistances, 31);
                }
                int symbol;
                // 256 ends the block; below it is a literal byte, above it a length code.
                while ((symbol = this.decodeSymbol(array, literalTree)) != 256)
                {
                    if (symbol > 256)
                    {
                        // E.g. symbol 266 is index 9: base 13 plus one extra bit gives 13 or 14.
                        int lengthCode = symbol - 257;
                        int length = GzipInflater.LENGTH_BASE[lengthCode];
                        if (GzipInflater.LENGTH_EXTRA_BITS[lengthCode] > 0)
                        {
                            length += this.readBits(array, GzipInflater.LENGTH_EXTRA_BITS[lengthCode]);
                        }
                        // A distance code follows every length; e.g. code 4 is base 5 plus one
                        // extra bit, so 5 or 6 bytes back.
                        final int distanceCode = this.decodeSymbol(array, distanceTree);
                        int distance = GzipInflater.DIST_BASE[distanceCode];
                        if (GzipInflater.DIST_EXTRA_BITS[distanceCode] > 0)
                        {
                            distance += this.readBits(array, GzipInflater.DIST_EXTRA_BITS[distanceCode]);
                        }
                        // Overlapping copies are done in growing chunks; source stays n - distance.
                        for (int source = n - distance; distance < length; distance <<= 1)
                        {
                            // When distance is below length the copy would overlap its own output,
                            // and arraycopy copies overlapping ranges as they were before the
                            // copy; doubling chunks keep each copy disjoint. E.g. distance 1,
                            // length 5 at n 10: copy 1 byte, then 2, then the final copy takes 2
                            // bytes from 9, filling 10 to 14 with output[9].
                            System.arraycopy(output, source, output, n, distance);
                            n += distance;
                            length -= distance;
                        }
                        // After the loop n - distance is the original source again and length is
                        // at most distance, so this copy does not overlap.
                        System.arraycopy(output, n - distance, output, n, length);
                        n += length;
                    } else
                    {
                        output[n] = (byte) symbol;
                        ++n;
                    }
                }
            } else
            {
                // Stored data starts on a byte boundary; the current byte was consumed when
                // loaded, so clearing the offset drops its remaining bits.
                this.bitOffset = 0;
                final int storedLength = this.readBits(array, 16);
                // NLEN, the ones' complement of LEN, is read only to step past it.
                this.readBits(array, 16);
                System.arraycopy(array, this.position, output, n, storedLength);
                this.position += storedLength;
                n += storedLength;
            }
        } while (lastBlock == 0);
        // Only the size field of the trailer is used; the final-block flag decides where decoding
        // stops.
        return output;
    }
}

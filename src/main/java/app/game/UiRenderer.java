/*
 * Loads and draws the game's UI graphics. Static loaders read a sprite-index map, a page pack and
 * per-index tile and frame sprites, and instance methods draw tiles, numbers and panels on a
 * CanvasGraphics. loadResources drives loading: it reads uiId.dat once, then rebuilds the pages,
 * the tile sprites chosen by GameCanvas.jadType and the menu sprites chosen by FormNode.typeTag.
 * drawTile, getGlyphWidth and getGlyphHeight index the static sprites and spriteMap, so
 * loadResources must run before them; ids from 195 up go to the abstract icon and glyph hooks,
 * reduced by 195. Static helpers also split and rewrite ':'-separated strings and decode
 * characters stored as bit-inverted UTF-8.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import com.lannonia.painter.Painter;
import com.lannonia.painter.PainterFactory;
import javax.microedition.ui.CanvasGraphics;
import main.GameCanvas;
import main.MainMidlet;

/**
 * Static state is shared by every instance. A subclass supplies glyph metrics, glyph drawing and
 * icon drawing, while the final methods here route each tile id either to the sprites or to those
 * hooks.
 */
public abstract class UiRenderer {
    /** Pairs of (sprite index, frame) per tile id, read from uiId.dat. */
    private static byte[] spriteMap;
    /**
     * Parallel to pageData: the name at index i labels the image bytes at pageData[i]. Both are
     * set by loadPak and cleared by clearCache.
     */
    private static String[] pageNames;
    /**
     * Created on the first putImage call. Each name maps to its image wrapped in a DataBlock, and
     * putting the same name again replaces the earlier entry.
     */
    private static Hashtable namedImages;

    /** Total tile count (read from uiId.dat). */
    private static int spriteCount = 34;

    /** Tile sprites. */
    private static DataBlock[] sprites = null;
    public static Hashtable imageTable = new Hashtable();
    /** Frame sprites loaded from /ui/. */
    public static DataBlock[] menuSprites = null;
    /** The OK and back soft-key images, loaded by Form on first use. */
    public static DataBlock[] frameSprites = null;
    private static DataBlock[] iconSprites = null;

    /**
     * Replaced by a new Painter from PainterFactory on every transformed draw in drawImage and
     * drawAnchoredImage, so it holds only the most recent one.
     */
    public static Painter currentDrawer = null;

    // Transform constants
    public static int ANCHOR_NONE;
    /**
     * Values are assigned in the static initializer at the end of the class. ANCHOR_NONE selects
     * plain drawImage calls; every other value is handed to the Painter or to DataBlock.draw.
     */
    public static int FLIP_X;
    public static int FLIP_Y;
    public static int ROTATE_180;
    public static int FLIP_XY;
    public static int ROTATE_90;
    public static int ROTATE_270;
    public static int ROTATE_ALT;

    /** Reads one character stored as UTF-8 with every byte inverted; returns -1 at the end or on error. */
    public static int readChar(InputStream in) {
        // Any exception, including a malformed sequence, is swallowed and reported as -1, so
        // callers cannot tell bad data from the end of the stream.
        try {
            int first;
            if ((first = in.read()) != -1) {
                // Undo the inversion: a stored byte 0xBE becomes 0x41, which has high nibble 4 and
                // is returned directly as 'A'.
                first = (char)((first ^ 255) & 255);
                // The high nibble of the decoded lead byte picks the sequence length: 0–7 means
                // one byte, 12–13 two bytes and 14 three bytes; 8–11 and 15 are rejected.
                switch (first >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return first;
                    case 12:
                    case 13:
                        // A missing continuation byte reads as -1, and -1 ^ 255 has bits 7 and 6
                        // clear, so the check below throws rather than decoding past the end.
                        int second = in.read() ^ 255;
                        if ((second & 192) != 128) {
                            throw new UTFDataFormatException();
                        }

                        // Five payload bits come from the lead byte and six from the continuation
                        // byte: inverted bytes 0x3C 0x56 decode to 0xC3 0xA9 and give character
                        // 0xE9.
                        return (char)((first & 31) << 6 | second & 63);
                    case 14:
                        second = in.read() ^ 255;
                        int third = in.read() ^ 255;
                        if ((second & 192) != 128 || (third & 192) != 128) {
                            throw new UTFDataFormatException();
                        }

                        // Four bits from the lead byte and six from each continuation byte form a
                        // 16-bit character.
                        return (char)((first & 15) << 12 | (second & 63) << 6 | (third & 63) << 0);
                    default:
                        throw new UTFDataFormatException();
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /** Replaces the ':'-separated field at index with value. */
    public static String replaceField(String text, int index, String value) {
        // Null text yields an empty string. An index past the last field, or a negative one,
        // leaves the text unchanged because no character matches it.
        StringBuffer result = new StringBuffer();
        if (text != null) {
            try {
                int pos = 0;
                int length = text.length();
                boolean replaced = false;

                for(int field = 0; pos < length; ++pos) {
                    char ch;
                    // The field counter advances on the separator itself, so a field's leading ':'
                    // is dropped along with the rest of that field, and is re-added before the
                    // value when index is not 0.
                    if ((ch = text.charAt(pos)) == ':') {
                        ++field;
                    }

                    // Example: "a:b:c" with index 1 and value "X" appends 'a', then ":X" on the
                    // first colon, skips 'b', and copies ":c", giving "a:X:c".
                    if (index == field) {
                        if (!replaced) {
                            replaced = true;
                            if (index != 0) {
                                result.append(":");
                            }

                            result.append(value);
                        }
                    } else {
                        result.append(ch);
                    }
                }
            } catch (Exception e) {
            }
        }

        return result.toString();
    }

    /**
     * Returns text unchanged when any argument is null. Otherwise it substitutes each occurrence,
     * searching the rebuilt string again from its start after every substitution.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        if (text != null && target != null && replacement != null) {
            String result = text;

            try {
                while(-1 != result.indexOf(target)) {
                    result = result.substring(0, result.indexOf(target)) + replacement + result.substring(result.indexOf(target) + target.length());
                }

                return result;
            } catch (Exception e) {
                // On an exception, the partly rewritten string is returned.
                e.printStackTrace();
                return result;
            }
        } else {
            return text;
        }
    }

    /**
     * Does nothing when GameCanvas.jadType is 0, keeping whatever menuSprites already held;
     * otherwise it replaces the array with eight fresh slots.
     */
    public static void loadMenuSprites() {
        if (GameCanvas.jadType != 0) {
            menuSprites = null;
            menuSprites = new DataBlock[8];

            // The try wraps the whole loop, so one failed image stops the remaining slots from
            // loading and leaves them null.
            try {
                for(int i = 0; i < 8; ++i) {
                    // Slot 1 is left null when jadType is 1.
                    if (i != 1 || GameCanvas.jadType != 1) {
                        // Image numbers are typeTag * 10 + slot, so typeTag 2 and slot 5 load
                        // /ui/25.png. A typeTag above 3 falls back to the set numbered from 10.
                        if (FormNode.typeTag <= 3) {
                            menuSprites[i] = new DataBlock(javax.microedition.ui.Image.createFromPath("/ui/" + (FormNode.typeTag * 10 + i) + ".png"));
                        } else {
                            menuSprites[i] = new DataBlock(javax.microedition.ui.Image.createFromPath("/ui/" + (10 + i) + ".png"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

        /**
         * uiId.dat is read only once and holds an int sprite count, an int map length and then the
         * map bytes. The pak is reloaded on every call, and the sprite set is rebuilt for the
         * current jadType, the menu sprites for the current typeTag.
         */
        public static void loadResources(String pakName) {
            if(spriteMap == null) {
                InputStream fin = MainMidlet.instance.getClass().getResourceAsStream("/uiId.dat");
                DataInputStream in = new DataInputStream(fin);
                try {
                    // Both ints are read big-endian by DataInputStream. Tile id t later uses map
                    // bytes 2t (sprite index) and 2t + 1 (frame).
                    spriteCount = in.readInt();
                    int mapLen = in.readInt();
                    spriteMap = new byte[mapLen];
                    for(int i = 0; i < mapLen; ++i) {
                        spriteMap[i] = in.readByte();
                    }
                    fin.close();
                    in.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            loadPak(pakName);
            // jadType 0 takes layout B; any other value takes layout A, which leaves a different
            // set of indices empty.
            if(GameCanvas.jadType == 0) {
                loadSpritesLayoutB();
            } else {
                loadSpritesLayoutA();
            }
            loadMenuSprites();
        }

    /**
     * Images stored here go into namedImages, which is kept apart from the public imageTable.
     */
    public static void putImage(String name, javax.microedition.ui.Image image) {
        if (namedImages == null) {
            namedImages = new Hashtable();
        }

        namedImages.put(name, new DataBlock(image));
    }

    /**
     * With ANCHOR_NONE the image goes straight to the graphics context with anchor 20; any other
     * transform creates a Painter for g and lets it apply the transform.
     */
    public static void drawImage(CanvasGraphics g, javax.microedition.ui.Image image, int transform, int x, int y) {
        if (transform == ANCHOR_NONE) {
            g.drawImage(image, x, y, 20);
        } else {
            currentDrawer = PainterFactory.create(g);
            currentDrawer.drawImage(image, x, y, 20, transform);
        }
    }

    /**
     * Draws a width-by-height region of image, starting at (srcX, srcY), with its top-left at (x,
     * y). The clip is narrowed to the target area so only that region shows, the whole image is
     * drawn offset so the region lands on (x, y), and the caller's clip is restored afterwards.
     */
    public static void drawAnchoredImage(CanvasGraphics g, javax.microedition.ui.Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Mirror transforms keep the region's width and height for the clip. ROTATE_180,
        // ROTATE_90, ROTATE_270 and ROTATE_ALT get a clip with the two swapped. A value in neither
        // list leaves the clip as it was.
        if (transform != ANCHOR_NONE && transform != FLIP_X && transform != FLIP_Y && transform != FLIP_XY) {
            if (transform == ROTATE_180 || transform == ROTATE_90 || transform == ROTATE_270 || transform == ROTATE_ALT) {
                g.setClip(x, y, height, width);
            }
        } else {
            g.setClip(x, y, width, height);
        }

        if (transform == ANCHOR_NONE) {
            g.drawImage(image, x - srcX, y - srcY, 20);
        } else {
            currentDrawer = PainterFactory.create(g);
            int swap;
            // The draw call below subtracts srcY from x and srcX from y. Each branch therefore
            // leaves in srcY the offset to take off x, and in srcX the offset to take off y, as
            // the transform moves the region inside the drawn image.
            if (transform == FLIP_X) {
                // Example: FLIP_X with image width 40, srcX 10, srcY 5 and width 8 gives swap = 40
                // - 10 - 8 = 22, so the image is drawn at (x - 22, y - 5).
                swap = image.getWidth() - srcX - width;
                srcX = srcY;
                srcY = swap;
            } else if (transform == FLIP_Y) {
                swap = image.getHeight() - srcY - height;
                srcY = srcX;
                srcX = swap;
            } else if (transform == ROTATE_180) {
                srcX = image.getWidth() - srcX - width;
            } else if (transform == FLIP_XY) {
                swap = image.getWidth() - srcX - width;
                srcX = image.getHeight() - srcY - height;
                srcY = swap;
            } else if (transform == ROTATE_90) {
                srcY = image.getHeight() - srcY - height;
            } else if (transform == ROTATE_270) {
                srcY = image.getHeight() - srcY - height;
                srcX = image.getWidth() - srcX - width;
            } else if (transform != ROTATE_ALT) {
                srcX = 0;
                srcY = 0;
            }

            currentDrawer.drawImage(image, x - srcY, y - srcX, 20, transform);
        }

        // Restoring the saved clip keeps this call's narrowed clip from cutting off later drawing.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Rebuilds a page from its three inverted parts, laid out in the order 0, 2, 1. */
    private static byte[] mergePages(byte[][] parts, int[] lengths) {
        // The output length is the sum of the three part arrays, which loadPak allocates at
        // exactly the lengths passed in.
        int total = 0;

        for(int i = 0; i < 3; ++i) {
            total += parts[i].length;
        }

        byte[] merged = new byte[total];

        for(int i = 0; i < lengths[0]; ++i) {
            // Each stored byte b becomes 127 - b, so 100 becomes 27 and -1 becomes 128, which
            // wraps to -128 in a byte.
            merged[i] = (byte)(127 - parts[0][i]);
        }

        // Example: with lengths 3, 1, 2, part 0 fills indices 0–2, part 2 fills indices 3–4 and
        // part 1 fills index 5.
        for(int i = 0; i < lengths[2]; ++i) {
            merged[lengths[0] + i] = (byte)(127 - parts[2][i]);
        }

        for(int i = 0; i < lengths[1]; ++i) {
            merged[lengths[0] + i + lengths[2]] = (byte)(127 - parts[1][i]);
        }

        return merged;
    }

    /** Returns the ':'-separated field at index. */
    public static String getField(String text, int index) {
        // Separators are never copied. Null text, or an index with no matching field, gives an
        // empty string, and so does an empty field such as the middle one in "a::b".
        StringBuffer result = new StringBuffer();
        if (text != null) {
            try {
                int field = 0;
                int length = text.length();
                int pos = 0;

                while(pos < length) {
                    char ch;
                    if ((ch = text.charAt(pos)) == ':') {
                        ++field;
                    } else {
                        // Reaching the first character of the next field ends the scan early.
                        // Example: "a:bc:d" with index 1 collects 'b' and 'c', then stops at 'd'.
                        if (index == field - 1) {
                            break;
                        }

                        if (index == field) {
                            result.append(ch);
                        }
                    }

                    ++pos;
                }
            } catch (Exception e) {
            }
        }

        return result.toString();
    }

    public static void clearCache() {
        // After this, getPage returns null for every name until loadPak runs again, because its
        // lookup fails on the null name table.
        pageData = null;
        pageNames = null;
        System.gc();
    }

    /**
     * Draws a border of menu sprites around the rectangle. Slot style*3+2 holds the corner piece,
     * the next slot the top and bottom edge, and the one after that the side edge, so only styles
     * 0 and 1 fall inside the eight-slot array. Nothing is drawn while menuSprites is null.
     */
    public static void drawFrame(CanvasGraphics canvas, int x, int y, int w, int h, int style) {
            if(menuSprites != null) {
                // The four corners reuse one sprite with different transforms; the offsets 11 and
                // 8 place the right and bottom copies inside the rectangle.
                menuSprites[style * 3 + 2].draw(canvas, x, y, 0, FLIP_X);
                menuSprites[style * 3 + 2].draw(canvas, x + w - 11, y, 0, 0);
                menuSprites[style * 3 + 2].draw(canvas, x, y + h - 8, 0, FLIP_XY);
                menuSprites[style * 3 + 2].draw(canvas, x + w - 11, y + h - 8, 0, FLIP_Y);
                // Edge pieces repeat every 6 pixels from x + 11. For w = 40, (40 - 22) / 6 = 3, so
                // pieces go at x + 11, 17, 23 and 29.
                for(int col = 0; col <= (w - 22) / 6; ++col) {
                    menuSprites[style * 3 + 2 + 1].draw(canvas, x + 11 + col * 6, y, 0, 0);
                    menuSprites[style * 3 + 2 + 1].draw(canvas, x + 11 + col * 6, y + h - 4, 0, FLIP_XY);
                }
                // Side pieces repeat every 3 pixels from y + 8, (h - 16) / 3 + 1 times.
                for(int row = 0; row <= (h - 16) / 3; ++row) {
                    menuSprites[style * 3 + 2 + 2].draw(canvas, x, y + 8 + row * 3, 0, FLIP_X);
                    menuSprites[style * 3 + 2 + 2].draw(canvas, x + w - 4, y + 8 + row * 3, 0, 0);
                }
            }
        }

    /**
     * Tile sprites for any jadType other than 0. Indices 2, 6, 22, 23, 26, 27, 30 and 31 stay
     * null, a few indices pass two extra numbers to DataBlock, and the rest load from their index
     * name alone.
     */
    private static void loadSpritesLayoutA() {
        sprites = new DataBlock[spriteCount];
            for(int i = 0; i < spriteCount; ++i) {
                // The try sits inside the loop, so one failed sprite leaves only its own slot
                // null.
                try {
                    if(i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31) {
                        if(i == 0) {
                            sprites[i] = new DataBlock((i) + ".png", 6, 9);
                        } else if(i == 7) {
                            sprites[i] = new DataBlock((i) + ".png", 5, 7);
                        } else if(i == 16) {
                            sprites[i] = new DataBlock((i) + ".png", 18, 11);
                        } else if(i == 20) {
                            sprites[i] = new DataBlock((i) + ".png", 18, 17);
                        } else if(i == 11) {
                            sprites[i] = new DataBlock((i) + ".png", 8, 18);
                        } else if(i == 17) {
                            sprites[i] = new DataBlock((i) + ".png", 16, 16);
                        } else if(i == 18) {
                            sprites[i] = new DataBlock((i) + ".png", 18, 18);
                        } else if(i == 33) {
                            sprites[i] = new DataBlock((i) + ".png", 13, 15);
                        } else {
                            sprites[i] = new DataBlock((i) + ".png");
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

    /**
     * The jadType 0 set: only indices 2, 6, 9 and 13 stay null, and the indices given extra
     * numbers differ from layout A.
     */
    private static void loadSpritesLayoutB() {
        sprites = new DataBlock[spriteCount];
        for(int i = 0; i < spriteCount; ++i) {
            try {
                if(i != 2 && i != 6 && i != 9 && i != 13) {
                    if(i == 0) {
                        sprites[i] = new DataBlock((i) + ".png", 6, 9);
                    } else if(i == 7) {
                        sprites[i] = new DataBlock((i) + ".png", 5, 7);
                    } else if(i == 11) {
                        sprites[i] = new DataBlock((i) + ".png", 8, 18);
                    } else if(i == 14) {
                        sprites[i] = new DataBlock((i) + ".png", 16, 16);
                    } else if(i == 15) {
                        sprites[i] = new DataBlock((i) + ".png", 12, 12);
                    } else if(i == 17) {
                        sprites[i] = new DataBlock((i) + ".png", 15, 14);
                    } else if(i == 18) {
                        sprites[i] = new DataBlock((i) + ".png", 13, 15);
                    } else {
                        sprites[i] = new DataBlock((i) + ".png");
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Returns the modified UTF-8 bytes of text without the two-byte length prefix. */
    public static InputStream utf8Stream(String text) {
        // writeUTF emits a two-byte length followed by the encoded bytes, and the copy below skips
        // those two bytes, so empty text gives an empty stream. The bytes are not inverted, unlike
        // the input readChar expects.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeUTF(text);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = new byte[bytes.size() - 2];
        System.arraycopy(bytes.toByteArray(), 2, data, 0, data.length);


        return new ByteArrayInputStream(data);
    }

    public static javax.microedition.ui.Image getPage(String name) {
        try {
            // Lower-casing the request means only page names stored in lower case in the pak can
            // match. With duplicate names, the first one wins.
            name = name.toLowerCase();
            byte[] data = null;

            int i;
            for(i = 0; i < pageNames.length; ++i) {
                if (name.equals(pageNames[i])) {
                    data = pageData[i];
                    break;
                }
            }

            // A name that is not found leaves data null, and the resulting exception is caught, so
            // the caller gets null. A null name or a cleared cache ends the same way.
            return javax.microedition.ui.Image.createFromBytes(data, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Each page is stored as three little-endian part lengths followed by the parts. */
    public static void loadPak(String pakName) {
            // All failures are swallowed. A failure partway through the file leaves the later
            // pageData entries null.
            try {
                // A missing resource gives a null stream, which fails on the first read. Since
                // pageData is assigned only after the count is read, the previous pages then stay
                // in place.
                InputStream fin = MainMidlet.instance.getClass().getResourceAsStream("/" + pakName + ".pak");
                DataInputStream in = new DataInputStream(fin);
                int[] lengths = new int[3];
                short count;
                // The page count is a signed big-endian short, followed by that many names in
                // writeUTF form.
                pageData = new byte[count = in.readShort()][];
                pageNames = new String[count];

                int i;
                for(i = 0; i < count; ++i) {
                    pageNames[i] = in.readUTF();
                }

                byte[][] parts = new byte[3][];

                for(i = 0; i < count; ++i) {
                    for(int part = 0; part < 3; ++part) {
                        byte[] header = new byte[2];
                        in.readFully(header);
                        // Each length is two bytes, low byte first: header bytes 0x34 and 0x12
                        // give 0x1234, which is 4660. The short cast caps a part at 32767 bytes;
                        // larger values turn negative.
                        lengths[part] = (short)(((header[1] & 255) << 8) | (header[0] & 255));
                    }

                    for(int part = 0; part < 3; ++part) {
                        // The three part buffers are reallocated for every page and mergePages
                        // copies them, so no page shares storage with another.
                        in.readFully(parts[part] = new byte[lengths[part]]);
                    }

                    pageData[i] = mergePages(parts, lengths);
                }

                in.close();
                fin.close();
            } catch (Exception e) {
            }
        }

    /**
     * Draws value as up to three digit tiles 4 pixels apart, dropping leading zeros; only 0–999
     * fit the three slots.
     */
    public final void drawNumber(CanvasGraphics g, int value, int x, int y) {
        // Hundreds, tens and units: 305 gives 3, 0, 5.
        byte[] digits = new byte[]{(byte)(value / 100), (byte)(value % 100 / 10), (byte)(value % 10)};

        int j;
        for(j = 0; j < 3; ++j) {
            // Both branches map digit d to tile 16 + d, so tiles 16 to 25 are the digits 0 to 9.
            if(digits[j] == 0) {
                digits[j] = 16;
            } else {
                digits[j] = (byte)(digits[j] + 16);
            }
        }

            // A zero hundreds digit shifts the start 4 pixels left. So 45 draws its tens at x and
            // its units at x + 4, and 7 draws a single tile at x + 4.
            if(digits[0] > 16) {
                drawTile(g, digits[0], x, y, 0);
            } else {
                x -= 4;
            }

            // The tens digit is drawn when it or the hundreds digit is nonzero, so 305 keeps its
            // middle zero.
            if(digits[0] > 16 || digits[1] > 16) {
                drawTile(g, digits[1], x + 4, y, 0);
            }

            drawTile(g, digits[2], x + 8, y, 0);
        }

    /**
     * Receives ids from 195 up, already reduced by 195, for icons this class does not draw itself.
     */
    public abstract void drawIcon(CanvasGraphics g, int iconId, int x, int y, int transform);

    /**
     * Types 0 and 3 draw a double outline with corner tile 4. Type 1 draws a framed screen with
     * gradient title and bottom bars. Type 2 draws a fixed-color bevel with corner tile 5. Other
     * values draw nothing. Palette colors come from FormNode.palettes for the current typeTag.
     */
    public final void drawPanel(CanvasGraphics g, int x, int y, int w, int h, int type) {
        switch (type) {
            case 0:
            case 3:
                g.setColor(FormNode.palettes[FormNode.typeTag][8]);
                g.drawRect(x, y, w, h);
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(FormNode.palettes[FormNode.typeTag][9]);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                // Corner tiles sit 3 pixels outside the box. The flips turn the single tile toward
                // each corner, and getGlyphWidth and getGlyphHeight right-align and bottom-align
                // the copies.
                drawTile(g, 4, x - 3, y - 3, 0);
                drawTile(g, 4, x - 3, y + 3 + h - getGlyphHeight(4) + 1, FLIP_Y);
                drawTile(g, 4, x + 3 + w - getGlyphWidth(4) + 1, y - 3, FLIP_X);
                drawTile(g, 4, x + 3 + w - getGlyphWidth(4) + 1, y + 3 + h - getGlyphHeight(4) + 1, FLIP_XY);
                break;
            case 1:
                g.setColor(FormNode.palettes[FormNode.typeTag][2]);
                g.fillRect(x, y, w, y + 5 + Form.titleHeight + 4);
                g.fillRect(x, h - 5 - Form.bottomBarHeight - 4, w, Form.bottomBarHeight + 5 + 4);
                g.fillRect(x, y + 5 + Form.titleHeight, 5, h - (Form.titleHeight + 5) * 2);
                g.fillRect(w - 5, y + 5 + Form.titleHeight, 5, h - (Form.titleHeight + 5) * 2);
                int stripX = x + 5;
                int stripY = y + 5;
                int stripWidth = w - 10;
                // Each row's color comes from FormNode.blendColor of palette entries 19 and 20 at
                // that row. The first and last rows are inset 2 pixels per side and the second and
                // second-to-last 1 pixel, rounding the strip's corners: with titleHeight 10, rows
                // 0 and 9 are 4 pixels shorter and rows 1 and 8 are 2 shorter.
                for (int row = 0; row < Form.titleHeight; ++row) {
                    g.setColor(FormNode.blendColor(FormNode.palettes[FormNode.typeTag][19], FormNode.palettes[FormNode.typeTag][20], row, Form.titleHeight));
                    if (row != 0 && row != Form.titleHeight - 1) {
                        if (row != 1 && row != Form.titleHeight - 2) {
                            g.fillRect(stripX, stripY + row, stripWidth, 1);
                        } else {
                            g.fillRect(stripX + 1, stripY + row, stripWidth - 2, 1);
                        }
                    } else {
                        g.fillRect(stripX + 2, stripY + row, stripWidth - 4, 1);
                    }
                }
                g.setColor(FormNode.palettes[FormNode.typeTag][21]);
                // Horizontal rules run every 7 pixels from stripY + 4. With titleHeight 16, (16 -
                // 8) / 7 = 1, so lines fall at stripY + 4 and stripY + 11.
                for (int line = 0; line <= (Form.titleHeight - 8) / 7; ++line) {
                    g.drawLine(stripX, stripY + 4 + line * 7, stripX + w - 10 - 1, stripY + 4 + line * 7);
                }
                // Vertical rules run every 8 pixels from x + 4, (w - 8) / 8 of them.
                for (int col = 0; col < (w - 8) / 8; ++col) {
                    g.drawLine(x + 4 + col * 8, stripY, x + 4 + col * 8, Form.titleHeight + stripY - 1);
                }
                g.setColor(FormNode.palettes[FormNode.typeTag][22]);
                g.drawRoundRect(stripX, stripY, w - 11, Form.titleHeight - 1, 5, 5);
                g.drawRect(x + 6, y + 6, w - 13, Form.titleHeight - 3);
                g.drawRoundRect(stripX, Form.titleHeight + stripY + 2, stripWidth - 1, h - (Form.titleHeight + 5 + 2) * 2 - 1, 5, 5);
                g.drawRect(stripX + 1, stripY + Form.titleHeight + 2 + 1, stripWidth - 3, h - (Form.titleHeight + 5 + 2) * 2 - 3);
                int bottomY = h - (Form.bottomBarHeight + 5);
                // The bottom bar repeats the title strip's gradient and corner rounding.
                for (int row = 0; row < Form.bottomBarHeight; ++row) {
                    g.setColor(FormNode.blendColor(FormNode.palettes[FormNode.typeTag][19], FormNode.palettes[FormNode.typeTag][20], row, Form.bottomBarHeight));
                    if (row != 0 && row != Form.bottomBarHeight - 1) {
                        if (row != 1 && row != Form.bottomBarHeight - 2) {
                            g.fillRect(stripX, bottomY + row, stripWidth, 1);
                        } else {
                            g.fillRect(stripX + 1, bottomY + row, stripWidth - 2, 1);
                        }
                    } else {
                        g.fillRect(stripX + 2, bottomY + row, stripWidth - 4, 1);
                    }
                }
                g.setColor(FormNode.palettes[FormNode.typeTag][22]);
                g.drawRoundRect(stripX, bottomY, w - 11, Form.bottomBarHeight - 1, 5, 5);
                g.drawRect(stripX + 1, bottomY + 1, w - 13, Form.bottomBarHeight - 3);
                g.setColor(FormNode.palettes[FormNode.typeTag][22]);
                g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 5, 5);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                break;
            case 2:
                // Fixed colors rather than palette entries are used here, so this style does not
                // change with typeTag.
                g.setColor(0);
                g.drawRect(x, y, w, h);
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(16764244);
                g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
                g.setColor(14523953);
                g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
                g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
                g.setColor(11228160);
                g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
                drawTile(g, 5, x, y, 0);
                drawTile(g, 5, x, y + h - getGlyphHeight(5) + 1, FLIP_Y);
                drawTile(g, 5, x + w - getGlyphWidth(5) + 1, y, FLIP_X);
                drawTile(g, 5, x + w - getGlyphWidth(5) + 1, y + h - getGlyphHeight(5) + 1, FLIP_XY);
        }
    }

    /**
     * Subclass hook that draws glyphs; drawGlyphsAt passes its arguments through unchanged.
     */
    public abstract void drawGlyphs(CanvasGraphics g, short[] glyphs, int x, int y, int at, int mode);

    /**
     * Height for ids from 195 up, already reduced by 195; called by getGlyphHeight.
     */
    public abstract int glyphHeight(int glyphId);

    public abstract int textHeight(short[] glyphs);

    /** Draw one tile at pixel (x,y) with a transform (flip/rotate). */
    public final void drawTile(CanvasGraphics canvas, int tileId, int x, int y, int transform) {
        // A typeTag above 3 is treated as 0, which leaves tiles 1–4 unmapped.
        byte colorIndex = FormNode.typeTag;
        if (colorIndex > 3) {
            colorIndex = 0;
        }

        // Tiles 1–4 switch to a colored set per typeTag: typeTag 2 with tile 3 gives (2 - 1) * 4 +
        // 161 + 3 = 168, which is then looked up in spriteMap like any id below 195.
        if (tileId > 0 && tileId < 5 && colorIndex > 0) {
            tileId = (colorIndex - 1) * 4 + 161 + tileId;
        }

        // Ids 10000 to 10009 draw nothing.
        if (tileId < 10000 || tileId >= 10010) {
            if (tileId == 10020) {
                // Id 10020 draws an outline only, with width and height 16, since getGlyphWidth
                // and getGlyphHeight return 16 for ids from 10000.
                canvas.setColor(65535);
                canvas.drawRect(x, y, getGlyphWidth(tileId), getGlyphHeight(tileId));
            } else if (tileId >= 10010) {
                sprites[8].draw(canvas, x, y, 0, transform);
            } else if (tileId < 195) {
                // Under jadType 0, ids 7, 10, 28 and 29 ignore the caller's transform and use a
                // fixed one; id 10 uses 0.
                if (GameCanvas.jadType == 0) {
                    if (tileId == 7) {
                        sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], ROTATE_90);
                    } else if (tileId == 10) {
                        sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], 0);
                    } else if (tileId == 28) {
                        sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], FLIP_Y);
                    } else if (tileId == 29) {
                        sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], ROTATE_180);
                    } else {
                        sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], transform);
                    }
                } else {
                    sprites[spriteMap[tileId << 1]].draw(canvas, x, y, spriteMap[(tileId << 1) + 1], transform);
                }
            } else if (GameCanvas.jadType == 0) {
                if (tileId - 195 == 46) {
                    canvas.setColor(13194751);
                    canvas.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                } else if (tileId - 195 == 47) {
                    canvas.setColor(16743315);
                    canvas.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                } else if (tileId - 195 == 48) {
                    canvas.setColor(4883711);
                    canvas.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                } else if (tileId - 195 == 49) {
                    canvas.setColor(572415);
                    canvas.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                } else if (tileId - 195 == 54) {
                    canvas.setColor(0);
                    canvas.drawString("！", x + 1, y - 1, 20);
                    canvas.drawString("！", x, y - 1, 20);
                    canvas.setColor(7638395);
                    canvas.drawString("！", x, y, 20);
                } else if (tileId - 195 == 55) {
                    canvas.setColor(0);
                    canvas.drawString("！", x + 1, y - 1, 20);
                    canvas.drawString("！", x, y - 1, 20);
                    canvas.setColor(16761856);
                    canvas.drawString("！", x, y, 20);
                } else if (tileId - 195 == 56) {
                    canvas.setColor(0);
                    canvas.drawString("？", x + 1, y - 1, 20);
                    canvas.drawString("？", x, y - 1, 20);
                    canvas.setColor(7638395);
                    canvas.drawString("？", x, y, 20);
                } else if (tileId - 195 == 57) {
                    canvas.setColor(0);
                    canvas.drawString("？", x + 1, y - 1, 20);
                    canvas.drawString("？", x, y - 1, 20);
                    canvas.setColor(16761856);
                    canvas.drawString("？", x, y, 20);
                } else {
                    // Remaining ids go to the subclass as tileId - 195.
                    drawIcon(canvas, tileId - 195, x, y, transform);
                }
            } else {
                drawIcon(canvas, tileId - 195, x, y, transform);
            }
        }
    }

    /** Draws a glyph string. */
    public final void drawGlyphsAt(CanvasGraphics canvas, short[] glyphs, int x, int y, int at, int mode) {
            drawGlyphs(canvas, glyphs, x, y, at, mode);
        }

        public final int getTextWidth(short[] glyphs) {
            return textWidth(glyphs);
        }

        /**
         * Ids from 10000 up report 16. Ids below 195 report the width of the sprite that spriteMap
         * assigns them. Others ask the subclass, with the id reduced by 195.
         */
        public final int getGlyphWidth(int glyphId) {
            if(glyphId >= 10000) {
                return 16;
            } else if(glyphId >= 10010) {
                return sprites[8].width;
            } else if(glyphId < 195) {
                return sprites[spriteMap[glyphId << 1]].width;
            } else {
                return glyphWidth(glyphId - 195);
            }
        }

    /**
     * Width hook for ids from 195 up, reduced by 195.
     */
    public abstract int glyphWidth(int glyphId);

    /**
     * Subclass text measure, reached through getTextWidth.
     */
    public abstract int textWidth(short[] glyphs);

    public final int getTextHeight(short[] glyphs) {
        return this.textHeight(glyphs);
    }

    /**
     * Uses the same id ranges as getGlyphWidth: 16 from 10000 up, the mapped sprite's height below
     * 195, and the subclass glyphHeight otherwise.
     */
    public final int getGlyphHeight(int glyphId) {
        return glyphId >= 10000 ? 16 : (glyphId >= 10010 ? sprites[8].height : (glyphId < 195 ? sprites[spriteMap[glyphId << 1]].height : this.glyphHeight(glyphId - 195)));
    }

    /**
     * Merged page images, one per name in pageNames; each entry is the byte form that getPage
     * passes to Image.createFromBytes.
     */
    public static byte[][] pageData;
            static {
                    // Transform values are passed unchanged to Painter.drawImage and
                    // DataBlock.draw. ANCHOR_NONE is 0, the value that drawImage and
                    // drawAnchoredImage treat as no transform.
                    ANCHOR_NONE = 0;
                FLIP_X = 1;
                FLIP_Y = 16;
                ROTATE_180 = 2;
                FLIP_XY = 4;
                ROTATE_90 = 8;
                ROTATE_270 = 3;
                ROTATE_ALT = 18;
            }}

/*
 * Loads packed binary game resources from the classpath into short and byte arrays or Vectors, and
 * saves or reads string and byte records in named record stores. It also builds text templates in
 * the shared GameCanvas.templatePieces and templateValues tables, draws outlined text and
 * multi-part sprite frames, and answers UiRenderer's measure and draw hooks for icons and glyphs.
 * The templates work in steps: putStringPieces splits a source string into text pieces and
 * placeholder names, readStringTable or readStringUpdates fill the value slots, and
 * getStringPieces joins the pieces and values. loadResources must run before the icon hooks,
 * because they index iconSprites and uiBytes, which only loadResources fills.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.game.DataBlock;
import app.game.UiRenderer;
import game.Creature;
import game.Unit;
import game.sprite.SpriteCache;
import javax.microedition.ui.Image;
import javax.microedition.ui.CanvasGraphics;

/**
 * 游戏资源与数据访问门面。
 */
public final class GameData extends UiRenderer {
    /**
     * Sprite sheets picked by the first byte of each uiBytes pair. Every loadResources call
     * rebuilds this array through one of the two layout loaders, sized to iconSpriteCount; a slot
     * whose image fails to load stays null.
     */
    private static DataBlock[] iconSprites;
    /**
     * Null until the first loadResources call, and loadResources uses that null check to read
     * /uiId1.dat only once.
     */
    private static byte[] uiBytes;

    /**
     * Each menuCodes array lists indices into texts, turned into strings by textsOf; every index
     * here is within 0..61, the range of the 62 entries in texts.
     */
    public static short[] menuCodesA = new short[]{0, 55, 2, 3, 1, 58};
    public static short[] menuCodesB = new short[]{59, 60, 3, 1, 0};
    public static short[] menuCodesC = new short[]{0, 60, 3, 1};
    private static short[] menuCodesX = new short[]{59, 60, 3, 1, 0, 61};
    public static short[] menuCodesD = new short[]{0, 58, 57, 56, 55, 1, 2, 3};
    /**
     * Indices 8 through 14 of texts, in order, for use with textsOf.
     */
    private static short[] channelNameCodes = new short[]{8, 9, 10, 11, 12, 13, 14};
    /**
     * Indices 15 through 20 of texts, for textsOf.
     */
    private static short[] roleFieldCodes = new short[]{15, 16, 17, 18, 19, 20};
    /**
     * Indices 34, 35 and 36 of texts.
     */
    public static final short[] skillTypeCodes = new short[]{34, 35, 36};
    /**
     * Only a starting value: the first loadResources call replaces it with the first int of
     * /uiId1.dat before either sprite layout loader sizes iconSprites.
     */
    private static int iconSpriteCount = 13;

    /**
     * Seven rows of option labels of different lengths (5, 7, 4, 2, 2, 5 and 2 entries); callers
     * index row then column, so a column must stay within its own row's length.
     */
    public static final String[][] menuLabels = new String[][]{
            {"\u6c34\u6676\u7d2b", "\u73ab\u7470\u91d1", "\u6674\u7a7a\u84dd", "\u91d1\u5c5e\u7070", "\u81ea\u5b9a\u4e49"},
            {"\u5168\u90e8\u663e\u793a", "\u4e0d\u663e\u540d\u5b57", "\u4e0d\u663e\u5ba0\u7269", "\u4e0d\u663e\u89d2\u8272",
                    "\u5c4f\u853d\u6240\u6709", "\u5173\u95ed\u5c0f\u5730\u56fe", "\u5f00\u542f\u5c0f\u5730\u56fe"},
            {"\u5173\u95ed", "20%", "50%", "80%"},
            {"\u6d88\u606f\u680f", "\u5168\u5c4f\u663e\u793a"},
            {"\u5f00", "\u5173"},
            {"0\u884c", "1\u884c", "2\u884c", "3\u884c", "4\u884c"},
            {"\u5168\u90e8\u663e\u793a", "\u53ea\u663e\u793a\u9635\u8425\u6807\u8bc6"}
    };

    /**
     * Each row holds four strings; the first packs four colon-separated fields, and its third and
     * fourth fields repeat the second and third columns, as in "2:50:136:..." beside "136". The
     * second field runs from 50 to 78 across the 29 rows.
     */
    public static final String[][] skillEntries = new String[][]{
            {"2:50:136:\u91c7\u96c6", "136", "\u91c7\u96c6", "\u5feb\u901f\u5f00\u59cb\u91c7\u96c6"},
            {"2:51:137:\u878d\u5408", "137", "\u878d\u5408", "\u5feb\u901f\u878d\u5408"},
            {"2:52:138:\u80cc\u5305", "138", "\u80cc\u5305", "\u5feb\u901f\u8fdb\u5165\u80cc\u5305"},
            {"2:53:139:\u4eba\u7269", "139", "\u4eba\u7269", "\u5feb\u901f\u8fdb\u5165\u4eba\u7269"},
            {"2:54:140:\u7ec4\u961f", "140", "\u7ec4\u961f", "\u5feb\u901f\u7ec4\u961f"},
            {"2:55:141:\u597d\u53cb", "141", "\u597d\u53cb", "\u5feb\u901f\u597d\u53cb"},
            {"2:56:142:\u4efb\u52a1", "142", "\u4efb\u52a1", "\u5feb\u901f\u8fdb\u5165\u4efb\u52a1"},
            {"2:57:143:\u5750\u9a91", "143", "\u5750\u9a91", "\u5feb\u901f\u8fdb\u5165\u5750\u9a91"},
            {"2:58:144:\u753b\u9762", "144", "\u753b\u9762", "\u5feb\u901f\u5207\u6362\u753b\u8d28"},
            {"2:59:145:\u653b\u51fb\u952e", "145", "\u653b\u51fb\u952e", "\u4e2d\u95f4\u786e\u8ba4\u952e\u7684\u529f\u80fd"},
            {"2:60:146:\u7ea2\u74f6", "146", "\u7ea2\u74f6", "\u5feb\u901f\u5403\u836f"},
            {"2:61:147:\u84dd\u74f6", "147", "\u84dd\u74f6", "\u5feb\u901f\u5403\u9b54"},
            {"2:62:148:\u7d2b\u74f6", "148", "\u7d2b\u74f6", "\u5feb\u901f\u5403\u836f\u9b54"},
            {"2:63:149:\u5730\u56fe", "149", "\u5730\u56fe", "\u4e16\u754c\u5730\u56fe"},
            {"2:64:150:\u81ea\u52a8\u5bfb\u5f84", "150", "\u81ea\u52a8\u5bfb\u5f84", "\u81ea\u52a8\u5bfb\u627e\u76ee\u6807"},
            {"2:65:28:\u65b9\u5411\u4e0a", "28", "\u65b9\u5411\u4e0a", "\u5411\u4e0a\u79fb\u52a8"},
            {"2:66:10:\u65b9\u5411\u4e0b", "10", "\u65b9\u5411\u4e0b", "\u5411\u4e0b\u79fb\u52a8"},
            {"2:67:7:\u65b9\u5411\u5de6", "7", "\u65b9\u5411\u5de6", "\u5411\u5de6\u79fb\u52a8"},
            {"2:68:29:\u65b9\u5411\u53f3", "29", "\u65b9\u5411\u53f3", "\u5411\u53f3\u79fb\u52a8"},
            {"2:69:68:\u9009\u4e2d\u81ea\u5df1", "68", "\u9009\u4e2d\u81ea\u5df1", "\u76ee\u6807\u8f6c\u79fb\u5230\u81ea\u5df1\u8eab\u4e0a"},
            {"2:70:63:\u770b\u4fe1", "63", "\u770b\u4fe1", "\u5feb\u901f\u67e5\u770b\u4fe1\u4ef6"},
            {"2:71:62:\u5207\u6362\u4eba\u7269", "62", "\u5207\u6362\u4eba\u7269", "\u5207\u6362\u9009\u62e9\u7684\u4eba\u7269"},
            {"2:72:66:\u961f\u53cb\u5207\u6362", "66", "\u961f\u53cb\u5207\u6362", "\u5207\u6362\u961f\u53cb\u7126\u70b9"},
            {"2:73:65:\u6218\u8f66", "65", "\u6218\u8f66", "\u5feb\u901f\u8fdb\u5165\u6218\u8f66"},
            {"2:74:132:\u5ba0\u7269", "132", "\u5ba0\u7269", "\u5ba0\u7269\u5feb\u901f\u51fa\u6218\u548c\u4f11\u606f"},
            {"2:75:129:\u5ba0\u7269\u9501\u5b9a", "129", "\u5ba0\u7269\u9501\u5b9a", "\u5ba0\u7269\u9501\u5b9a\u653b\u51fb"},
            {"2:76:130:\u4e3e\u62a5\u5916\u6302", "130", "\u4e3e\u62a5\u5916\u6302", "\u4e3e\u62a5\u4f7f\u7528\u5916\u6302\u7684\u7528\u6237"},
            {"2:77:133:\u5ba0\u7269\u5408\u4f53", "133", "\u5ba0\u7269\u5408\u4f53", "\u5ba0\u7269\u4e0e\u89d2\u8272\u5408\u4f53"},
            {"2:78:131:\u5ba0\u7269\u89e3\u4f53", "131", "\u5ba0\u7269\u89e3\u4f53", "\u5ba0\u7269\u4e0e\u89d2\u8272\u89e3\u4f53"}
    };

    /**
     * Three rows of nine slot strings in the same colon format as the first column of
     * skillEntries; "-1:-1:-1:-1" fills a slot with no entry, so the first row is fully set, the
     * second has six entries and three fillers, and the third is all fillers.
     */
    public static final String[][] defaultSlots = new String[][]{
            {"2:56:142:\u4efb\u52a1", "2:65:28:\u65b9\u5411\u4e0a", "2:52:138:\u80cc\u5305", "2:67:7:\u65b9\u5411\u5de6",
                    "2:59:145:\u653b\u51fb\u952e", "2:68:29:\u65b9\u5411\u53f3", "2:64:150:\u81ea\u52a8\u5bfb\u5f84",
                    "2:66:10:\u65b9\u5411\u4e0b", "2:58:144:\u753b\u9762"},
            {"2:63:149:\u5730\u56fe", "2:50:136:\u91c7\u96c6", "2:62:148:\u7d2b\u74f6", "2:76:130:\u4e3e\u62a5\u5916\u6302",
                    "2:77:133:\u5ba0\u7269\u5408\u4f53", "2:78:131:\u5ba0\u7269\u89e3\u4f53",
                    "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"},
            {"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
                    "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"}
    };

    /**
     * Fifteen consecutive indices, 37 through 51, into texts.
     */
    public static final short[] tipCodes = new short[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51};

    /**
     * Addressed only by position through getText and textsOf, so inserting or removing an entry
     * shifts every index in the code arrays above.
     */
    private static String[] texts = new String[]{
            "\u767b\u5f55\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f",
            "\u8bf7\u7a0d\u5019......", "\u73a9\u5bb6\u91d1\u94b1\uff1a", "\u7269\u54c1\u540d\u79f0:", "\u83dc\u5355",
            "\u79c1\u804a\u9891\u9053", "\u961f\u4f0d\u9891\u9053", "\u5bb6\u65cf\u9891\u9053", "\u5de5\u4f1a\u9891\u9053",
            "\u573a\u666f\u9891\u9053", "\u7cfb\u7edf\u9891\u9053", "\u4e16\u754c\u9891\u9053", "\u6635\u79f0\uff1a",
            "\u7b49\u7ea7\uff1a", "\u5730\u56fe\uff1a", "", "\u804c\u4e1a\uff1a", "\u6027\u522b\uff1a", " \u4f59\u70b9:",
            "\u64cd\u4f5c\u6210\u529f\uff01", "\u8054\u7f51\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5",
            "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef\uff01", "\u8be5\u7528\u6237\u5df2\u5b58\u5728\uff01",
            "\u7528\u6237\u540d\u6216\u5bc6\u7801\u957f\u5ea6\u5e94\u57286\uff0d16\u4f4d\u4e4b\u95f4",
            "\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u5408\u6cd5", "\u5bc6\u7801\u9519\u8bef\uff01", "\u5ba2\u6237\u7aefip\u9519\u8bef\uff01",
            "\u8be5\u5e10\u53f7\u5df2\u88ab\u5c01\uff01", "\u7528\u6237\u7801\u9a8c\u8bc1\u5931\u8d25\uff01",
            "\u8ba1\u8d39\u5e73\u53f0\u8fde\u63a5\u5931\u8d25\uff01", "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25",
            "\u88ab\u52a8", "\u4e3b\u52a8", "\u9b54\u6cd5\u6253\u51fb",
            "\u6309\u6570\u5b57\u952e\u201c0\u201d\u53ef\u4ee5\u5feb\u901f\u5207\u6362\u6280\u80fd\u680f",
            "\u6309*\u952e\u53ef\u4ee5\u8fdb\u5165\u804a\u5929\u754c\u9762", "\u6309#\u952e\u5207\u6362\u9009\u62e9\u4eba\u7269",
            "\u5f53\u9009\u62e9\u597d\u5347\u7ea7\u7684\u6280\u80fd\u540e\uff0c\u9009\u62e9\u201c\u4fdd\u5b58\u70b9\u6570\u201d\u624d\u80fd\u786e\u8ba4\u5347\u7ea7\u5b8c\u6bd5",
            "NPC\u540d\u5b57\u4e0a\u7684\u9ec4\u53f9\u53f7\u8868\u793a\u6b64NPC\u6709\u4f60\u53ef\u4ee5\u63a5\u7684\u4efb\u52a1",
            "NPC\u540d\u5b57\u4e0a\u7684\u7070\u53f9\u53f7\u8868\u793a\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\u63a5\u6b64\u4efb\u52a1",
            "NPC\u540d\u5b57\u4e0a\u7684\u9ec4\u95ee\u53f7\u8868\u793a\u4f60\u53ef\u4ee5\u5411\u6b64NPC\u56de\u590d\u4efb\u52a1",
            "NPC\u540d\u5b57\u4e0a\u7684\u7070\u95ee\u53f7\u8868\u793a\u4f60\u8fd8\u6ca1\u6709\u5b8c\u6210\u6b64NPC\u7ed9\u4f60\u7684\u4efb\u52a1",
            "\u6740\u6b7b\u602a\u7269\u53ef\u80fd\u4f1a\u83b7\u5f97\u76f8\u5e94\u7684\u58f0\u671b\uff0c\u7528\u58f0\u671b\u53ef\u4ee5\u6362\u5f97\u4e00\u4e9b\u7269\u54c1",
            "\u5468\u56f4\u73a9\u5bb6\u6bd4\u8f83\u591a\u5f71\u54cd\u5230\u4f60\u7684\u89c6\u7ebf\u7684\u8bdd\uff0c\u53ef\u4ee5\u5728\u8bbe\u7f6e\u4e2d\u5c4f\u853d\u6389\u5176\u4ed6\u73a9\u5bb6",
            "\u53f3\u952e\u83dc\u5355\u4e2d\u7684\u670d\u52a1\u9009\u9879\u6709\u7279\u6b8a\u9053\u5177\u9009\u9879\uff0c\u91cc\u9762\u53ef\u4ee5\u968f\u65f6\u8d2d\u4e70\u589e\u503c\u9053\u5177",
            "\u5f53\u60a8\u7684\u89d2\u8272\u5347\u7ea7\u4ee5\u540e\uff0c\u53ef\u4ee5\u5728\u53f3\u952e-\u6280\u80fd\u4e2d\u5206\u914d\u83b7\u5f97\u7684\u6280\u80fd\u70b9\u6570",
            "\u5f53\u4f60\u65e0\u6cd5\u627e\u5230\u5730\u56fe\u4e2dnpc\u7684\u4f4d\u7f6e\u65f6\uff0c\u53ef\u4ee5\u4f7f\u7528\u81ea\u52a8\u5bfb\u8def\u529f\u80fd\u81ea\u52a8\u8d70\u5230npc\u9762\u524d",
            "\u540c\u4e00\u5730\u56fe\u4e0b\u4f7f\u7528\u81ea\u52a8\u5bfb\u5f84\u6700\u4f73\uff0c\u4e0d\u540c\u5730\u56fe\u95f4\u4f7f\u7528\u4f20\u9001\u529f\u80fd\u66f4\u597d",
            "\u6740\u602a\u4e0d\u662f\u552f\u4e00\u5347\u7ea7\u9014\u5f84\uff0c\u591a\u505a\u4efb\u52a1\u4e5f\u53ef\u5feb\u901f\u63d0\u9ad8\u4fee\u4e3a",
            "\u5e10\u53f7\u6ce8\u518c", "\u6e38\u5ba2", "\u5145\u503c", "\u66f4\u591a\u6e38\u620f", "\u8bbe\u7f6e",
            "\u7ed1\u5b9a", "\u70b9\u6570\u4e13\u533a", "\u5feb\u901f\u8fdb\u5165", "\u5236\u4f5c\u56e2\u961f", "\u6e38\u620f\u8bba\u575b"
    };

    /**
     * One shared generator, so every randomInt call draws from the same sequence.
     */
    private static Random random = new Random();

    /**
     * Puts a comma between items but not after the last one, so {"a","b"} gives "a,b", a one-item
     * array gives that item, an empty array gives "", and a null array gives null.
     */
    public static String join(String[] items) {
        if (items == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; ++i) {
            sb.append(items[i]);
            if (i != items.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Expects an int count followed by that many groups of three shorts, and appends each group as
     * a new short[3] to vector, creating the Vector if null is passed. On an IOException the
     * groups read so far stay in the Vector and it is still returned.
     */
    public static Vector readShortTriples(DataInputStream dis, Vector vector) {
        if (vector == null) {
            vector = new Vector();
        }
        try {
            int n = dis.readInt();
            for (int i = 0; i < n; ++i) {
                vector.addElement(new short[]{
                        dis.readShort(), dis.readShort(), dis.readShort()
                });
            }
            // Closes the caller's stream, so the stream cannot be read again after this call.
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Reads the same count-then-triples layout as readShortTriples, but from a classpath resource,
     * and returns the groups in a new Vector.
     */
    public static Vector loadShortTriples(String s, Vector vector) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        vector = new Vector();
        try {
            int n = dis.readInt();
            for (int i = 0; i < n; ++i) {
                vector.addElement(new short[]{
                        dis.readShort(), dis.readShort(), dis.readShort()
                });
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * GameCanvas.jadType chooses the sprite layout: 0 selects loadSpritesLayoutB and any other
     * value selects loadSpritesLayoutA.
     */
    public static void loadResources(String path) {
        // uiBytes and iconSpriteCount are read only on the first call. Later calls reuse them and
        // reload only the pak and sprites.
        if (uiBytes == null) {
            InputStream is = MainMidlet.instance.getClass().getResourceAsStream("/uiId1.dat");
            DataInputStream dis = new DataInputStream(is);
            try {
                // The first int of /uiId1.dat becomes the length of iconSprites for both layout
                // loaders.
                iconSpriteCount = dis.readInt();
                int length = dis.readInt();
                // uiBytes holds two bytes per UI id: a sprite slot in iconSprites, then a frame value
                // passed to drawSprite.
                uiBytes = new byte[length];
                for (int i = 0; i < length; ++i) {
                    uiBytes[i] = dis.readByte();
                }
                is.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The pak at path and the sprite sheets are loaded on every call, after the one-time ui
        // table, so each call replaces iconSprites.
        loadPak(path);
        if (GameCanvas.jadType == 0) {
            loadSpritesLayoutB();
        } else {
            loadSpritesLayoutA();
        }
    }

    /**
     * Reads a short count and then count UTF strings, storing them under key as an array of length
     * count*2 with each string in an odd slot; for example count 2 gives [null, s0, null, s1]. Any
     * existing values for key are replaced. If reading fails, the error is printed and nothing is
     * stored.
     */
    public static void readStringTable(String key, DataInputStream dis) {
        try {
            Hashtable ht = GameCanvas.templateValues;
            if (ht == null) {
                ht = new Hashtable(10);
            }
            GameCanvas.templateValues = ht;
            int count = dis.readShort();
            // Values go into odd slots and the even slots stay null. This matches the layout that
            // getStringPieces reads. This method does not touch templatePieces.
            String[] values = new String[count * 2];
            for (int i = 0; i < count; ++i) {
                values[i * 2 + 1] = dis.readUTF();
            }
            ht.put(key, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits source at {name} placeholders, storing the text between them in templatePieces and
     * the names in templateValues, both under key, and creates either table if it is null. For
     * example "a{x}b{y}" gives the text pieces ["a","b",""] and the values ["x",null,"y",null].
     */
    public static void putStringPieces(String key, String source) {
        Hashtable ht = GameCanvas.templatePieces;
        if (ht == null) {
            ht = new Hashtable(10);
        }
        GameCanvas.templatePieces = ht;
        Hashtable vt = GameCanvas.templateValues;
        if (vt == null) {
            vt = new Hashtable(10);
        }
        GameCanvas.templateValues = vt;
        Vector parts = new Vector();
        Vector replaces = new Vector();
        String rest = source;
        int open;
        // Each pass keeps the text before the next '{' and then drops up to its closing '}'. An
        // unmatched '{' ends the scan and keeps the rest, braces included, as a text piece, so
        // "a{x" gives ["a","{x",""] with no values.
        while ((open = rest.indexOf('{')) != -1) {
            parts.addElement(rest.substring(0, open));
            int close = rest.indexOf('}', open + 1);
            if (close == -1) {
                parts.addElement(rest.substring(open));
                rest = "";
                break;
            }
            replaces.addElement(rest.substring(open + 1, close));
            rest = rest.substring(close + 1);
        }
        // The tail is always added, so text pieces always outnumber placeholder names by one, and
        // getStringPieces relies on that when it interleaves them.
        parts.addElement(rest);
        String[] textPieces = new String[parts.size()];
        // Even slots hold the placeholder names and odd slots are left null. readStringUpdates
        // fills an odd slot by matching the name just before it, and getStringPieces reads only
        // the odd slots.
        String[] valuePieces = new String[replaces.size() * 2];
        parts.copyInto(textPieces);
        for (int i = 0; i < replaces.size(); ++i) {
            valuePieces[i * 2] = (String) replaces.elementAt(i);
        }
        ht.put(key, textPieces);
        vt.put(key, valuePieces);
    }

    /**
     * Draws the character four times in black, one pixel left, right, above and below, and then
     * once in color on top. The graphics color is left set to color afterwards.
     */
    public static void drawOutlined(CanvasGraphics g, char ch, int x, int y, int color) {
        g.setColor(0);
        g.drawChar(ch, x + 1, y);
        g.drawChar(ch, x - 1, y);
        g.drawChar(ch, x, y + 1);
        g.drawChar(ch, x, y - 1);
        g.setColor(color);
        g.drawChar(ch, x, y);
    }

    /**
     * Uses the same four-offset outline as drawOutlined but with a chosen outline color and
     * anchor; null or empty text returns without touching the graphics state.
     */
    public static void drawOutlinedText(CanvasGraphics g, String text, int x, int y, int outline, int fill, int align) {
        if (text == null || "".equals(text)) {
            return;
        }
        g.setColor(outline);
        g.drawString(text, x + 1, y, align);
        g.drawString(text, x - 1, y, align);
        g.drawString(text, x, y + 1, align);
        g.drawString(text, x, y - 1, align);
        g.setColor(fill);
        g.drawString(text, x, y, align);
    }

    /**
     * Each frameParts element is a short[] of triples: a packed word (region index in bits 6 and
     * up, part mirror flag in bit 3, rotation in bits 0 to 2), then an x and a y offset. Each
     * regions element holds the source x and y in [0] and [1], and width<<8 | height in [2]. For
     * example the word 329 means region 5, mirrored, rotation 1, and a region word of 4104 means
     * width 16 and height 8.
     */
    public static void drawComposite(CanvasGraphics g, Image image, Vector frameParts, short frameIndex, Vector regions, int originX, int originY, boolean mirror) {
        // 按是否镜像与旋转次数选取绘制变换
        int[][] anchorTable = new int[][]{
                {ANCHOR_NONE, ROTATE_90, FLIP_XY, ROTATE_180},
                {FLIP_X, ROTATE_270, FLIP_Y, ROTATE_ALT}};
        // The part count is the triple array's length divided by three; the loop also stops early
        // at the first part whose region index is -1.
        int partCount = ((short[]) frameParts.elementAt(frameIndex)).length / 3;
        for (int j = 0; j < partCount; ++j) {
            short regionIndex = (short) (((short[]) frameParts.elementAt(frameIndex))[j * 3] >> 6);
            if (regionIndex == -1) {
                break;
            }
            // Masking with 63 and shifting by 3 keeps bits 3 to 5, so the part counts as mirrored
            // only when bit 3 is set and bits 4 and 5 are clear.
            boolean mirrored = (((short[]) frameParts.elementAt(frameIndex))[j * 3] & 63) >> 3 == 1;
            byte rotation = (byte) (((short[]) frameParts.elementAt(frameIndex))[j * 3] & 7);
            byte regionWidth = (byte) (((short[]) regions.elementAt(regionIndex))[2] >> 8);
            byte regionHeight = (byte) (((short[]) regions.elementAt(regionIndex))[2] & 255);
            short originOffsetX = ((short[]) frameParts.elementAt(frameIndex))[j * 3 + 1];
            short originOffsetY = ((short[]) frameParts.elementAt(frameIndex))[j * 3 + 2];

            byte drawOffsetX = 0;
            byte drawOffsetY;
            byte rotatedWidth;
            // Rotations 1 and 3 turn the region a quarter turn, so width and height swap:
            // drawOffsetY starts from the width and rotatedWidth takes the height.
            if (rotation != 1 && rotation != 3) {
                drawOffsetY = regionHeight;
                rotatedWidth = regionWidth;
            } else {
                drawOffsetY = regionWidth;
                rotatedWidth = regionHeight;
            }

            // Mirroring the whole frame maps rotation r to (4 - r) % 4, which swaps 1 and 3 and
            // keeps 0 and 2. It also negates the part's x offset and toggles the part's own mirror
            // flag.
            if (mirror) {
                rotation = (byte) ((4 - rotation) % 4);
                originOffsetX = (short) (-originOffsetX);
                mirrored ^= mirror;
            }

            if (mirrored) {
                drawOffsetX = rotatedWidth;
            }

            // Picks how far to shift the part left and up from its offset so the rotated image
            // lands on the same spot. For example, with no frame mirror, an unmirrored part with
            // rotation 1 and a 16x8 region ends with drawOffsetX 8 and drawOffsetY 0, so it is
            // drawn at originX + ox - 8, originY + oy.
            switch (rotation) {
                case 1:
                    if (mirror) {
                        drawOffsetX = rotatedWidth;
                        break;
                    }
                    drawOffsetY = 0;
                    drawOffsetX = rotatedWidth;
                    break;
                case 2:
                    drawOffsetX = mirror ? (byte) 0 : rotatedWidth;
                    break;
                case 3:
                    drawOffsetX = 0;
                    if (!mirror) {
                        break;
                    }
                    // 镜像时继续执行默认分支
                default:
                    drawOffsetY = 0;
                    break;
            }

            // The anchorTable row comes from the final mirror flag and the column from the
            // rotation. The source rectangle is always passed with its unrotated width and height,
            // and only the destination point carries the computed offsets.
            drawAnchoredImage(g, image, ((short[]) regions.elementAt(regionIndex))[0], ((short[]) regions.elementAt(regionIndex))[1], regionWidth, regionHeight, anchorTable[mirrored ? 1 : 0][rotation], originX + (originOffsetX - drawOffsetX), originY + (originOffsetY - drawOffsetY));
        }
    }

    /**
     * 保存二进制数据。
     */
    public static void saveBytes(byte[] data, String name) {
        // Null data writes nothing, because storeRecord returns early for a write with no data.
        storeRecord(false, data, name);
    }

    /**
     * 保存字符串数组。
     */
    static void saveStrings(String[] values, String name) {
        // Writes each string with writeUTF in order and stores the whole buffer as one record;
        // readStrings must be given the same count to read them back.
        if (values != null) {
            byte[] bytes = null;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            try {
                for (int i = 0; i < values.length; i++) {
                    dataOut.writeUTF(values[i]);
                }
                bytes = byteOut.toByteArray();
                byteOut.close();
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If writing failed, bytes is still null and storeRecord stores nothing, so any
            // earlier record under name is kept.
            storeRecord(false, bytes, name);
            System.out.println("\u5b58\u50a8\u4e86\uff1a" + name);
        }
    }

    /**
     * 保存或读取持久化记录数据。
     */
    private static byte[] storeRecord(boolean read, byte[] data, String name) {
        // With read false this replaces the named store's content with data and returns null. With
        // read true it returns the stored bytes, or null when there are none. Every exception
        // after the early check is swallowed, so a failed read looks the same as an empty store.
        byte[] result = null;
        // A write with null data returns null at once, without deleting or opening the store.
        if (data != null || read) {
            try {
                if (!read) {
                    try {
                        // A write first deletes any store under name, and a missing store is
                        // tolerated, so nothing written before survives the new record.
                        javax.microedition.recordstore.RecordStore.deleteStore(name);
                    } catch (javax.microedition.recordstore.RecordStoreNotFoundException e) {
                        // 首次保存时还没有旧记录可删
                    }
                }
                javax.microedition.recordstore.RecordStore store = javax.microedition.recordstore.RecordStore.openStore(name);
                // The record count from getNumRecords picks the call used: addRecord when it is 0,
                // setRecord otherwise. A read returns null when the count is 0.
                if (store.getNumRecords() == 0) {
                    if (!read) {
                        store.addRecord(data, data.length);
                    }
                } else if (!read) {
                    store.setRecord(data, data.length);
                } else {
                    result = store.getRecord();
                }
                store.closeStore();
            } catch (Exception e) {
                // 存储出错时忽略
            }
        }
        return result;
    }

    /**
     * 按指定分隔符拆分字符串并清理空白。
     */
    public static String[] splitChars(String source, char separator) {
        // Splits on separator and then trims each piece. For example "a,b" gives ["a","b"], "a,,b"
        // gives ["a","","b"], a trailing separator adds no empty piece ("a," gives ["a"]), and an
        // empty source gives an empty array.
        int length = source.length();
        Vector parts = new Vector();
        String token;
        for (int i = 0; i < length; i++) {
            token = "";
            // The inner loop moves i itself while it collects one token, which keeps the separator
            // that ends it; the outer i++ then steps past that separator.
            for (int j = 0; j < length; j++) {
                char ch = source.charAt(i);
                token += ch;
                if (i == length - 1) {
                    parts.addElement(token);
                    break;
                } else if (ch == separator) {
                    parts.addElement(token);
                    break;
                } else {
                    i++;
                }
            }
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; ++i) {
            String current = (String) parts.elementAt(i);
            // Replacing the separator with a space before trim removes the separator each token
            // kept, along with any leading or trailing whitespace.
            result[i] = current.replace(separator, ' ').trim();
        }
        return result;
    }

    /**
     * 读取指定个数的字符串。
     */
    static String[] readStrings(String name, int count) {
        // Returns null when storeRecord finds no bytes. If the record holds fewer than count
        // strings, the read ends with an exception, the remaining slots stay null, and the array
        // is still returned.
        String[] result = new String[count];
        byte[] bytes = storeRecord(true, null, name);
        if (bytes != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                for (int i = 0; i < count; i++) {
                    result[i] = dataIn.readUTF();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        return null;
    }

    /**
     * 读取三个一组的 short 数据组。
     */
    public static Vector readShortGroups(DataInputStream dis, Vector vector) {
        // Reads an int entry count, and for each entry an int triple count followed by that many
        // triples of shorts, appending one flat short[] per entry. prefix is the number of
        // elements the Vector held before this call, and it is used to shift region indices so
        // data appended to an existing Vector stays aligned.
        if (vector == null) {
            vector = new Vector();
        }
        try {
            int prefix = vector.size();
            int entries = dis.readInt();
            for (int i = 0; i < entries; ++i) {
                int subCount = dis.readInt();
                short[] group = new short[subCount * 3];
                for (int j = 0; j < subCount; ++j) {
                    group[j * 3] = dis.readShort();
                    // The region index (v >> 6) is raised by prefix and the low six flag bits are
                    // kept. With an empty vector, prefix is 0 and the word is unchanged.
                    group[j * 3] = (short) ((group[j * 3] >> 6) + prefix << 6 | group[j * 3] & 63);
                    group[j * 3 + 1] = dis.readShort();
                    group[j * 3 + 2] = dis.readShort();
                }
                vector.addElement(group);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Reads the same entry-then-triples layout as readShortGroups, but from a resource, into a new
     * Vector, and without shifting region indices.
     */
    public static Vector loadShortGroups(String s, Vector vector) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        vector = new Vector();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                int entries = dis.readInt();
                short[] group = new short[entries * 3];
                for (int j = 0; j < entries; ++j) {
                    group[j * 3] = dis.readShort();
                    group[j * 3 + 1] = dis.readShort();
                    group[j * 3 + 2] = dis.readShort();
                }
                vector.addElement(group);
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * 加载图片。
     */
    public static Image loadImage(String path) {
        // Returns null when the image cannot be created, so callers must check for null before
        // drawing.
        Image image = null;
        try {
            image = Image.createFromPath(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Reads a short change count, and for each change a marker string that is compared with the
     * names in the even slots of the values stored for key. Only when a marker matches is one more
     * UTF string read, into the odd slot after that name. For example, values
     * ["hp",null,"mp",null] with the stream 1, "mp", "30" become ["hp",null,"mp","30"].
     */
    public static void readStringUpdates(String key, DataInputStream dis) {
        try {
            // Nothing is read from the stream when templateValues is null.
            if (GameCanvas.templateValues != null) {
                int changes = dis.readShort();
                String[] currentValues = (String[]) GameCanvas.templateValues.get(key);
                int idx;
                for (int i = 0; i < changes; i++) {
                    String marker = dis.readUTF();
                    idx = -1;
                    for (int j = 0; j < currentValues.length / 2; j++) {
                        if (currentValues[j * 2].equals(marker)) {
                            idx = j;
                            break;
                        }
                    }
                    if (idx != -1) {
                        currentValues[idx * 2 + 1] = dis.readUTF();
                    }
                }
                // The array was changed in place, so putting it back under the same key only keeps
                // the table entry as it was.
                GameCanvas.templateValues.put(key, currentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entry of texts at idx; an index outside 0..61 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getText(int idx) {
        return texts[idx];
    }

    /**
     * Skips the first four bytes of the resource and then appends each value from readChar until
     * it returns -1. If the resource is missing, the null stream makes the first read throw, the
     * exception is caught, and the result is "".
     */
    public static String readResourceText(String resourcePath) {
        StringBuffer sb = new StringBuffer();
        InputStream is = openResourceStream(resourcePath);
        try {
            for (int i = 0; i < 4; i++) {
                is.read();
            }
            int c;
            while ((c = readChar(is)) != -1) {
                sb.append((char) c);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Uses the same count-then-sized-rows layout as readShortRows, but adds the Vector's current
     * size to every value read. For example, if the Vector already holds 4 elements, a row [0,2]
     * is stored as [4,6].
     */
    public static Vector readShortArrays(DataInputStream dis, Vector vector) {
        if (vector == null) {
            vector = new Vector();
        }
        try {
            int offset = vector.size();
            int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                int size = dis.readInt();
                short[] data = new short[size];
                for (int j = 0; j < data.length; ++j) {
                    data[j] = (short) (dis.readShort() + offset);
                }
                vector.addElement(data);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Reads the count-then-sized-rows layout from a resource into a new Vector, with no offset
     * added.
     */
    public static Vector loadShortArrays(String s, Vector vector) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        vector = new Vector();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                int size = dis.readInt();
                short[] data = new short[size];
                for (int j = 0; j < data.length; ++j) {
                    data[j] = dis.readShort();
                }
                vector.addElement(data);
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Builds one DataBlock per slot from "<i>.png". Slots 2, 6, 7 and 16 get the pair (10, 12),
     * slots 0, 3, 4, 5, 10 and 12 get their own pairs, and every other slot uses the one-argument
     * constructor. A failing slot is printed and left null; with fewer than 17 slots, slot 16
     * never comes up.
     */
    private static void loadSpritesLayoutA() {
        iconSprites = new DataBlock[iconSpriteCount];
        for (int i = 0; i < iconSprites.length; i++) {
            try {
                if (i != 2 && i != 6 && i != 7 && i != 16) {
                    if (i == 3) {
                        iconSprites[i] = new DataBlock(i + ".png", 9, 8);
                    } else if (i == 4) {
                        iconSprites[i] = new DataBlock(i + ".png", 5, 7);
                    } else if (i == 5) {
                        iconSprites[i] = new DataBlock(i + ".png", 5, 6);
                    } else if (i == 10) {
                        iconSprites[i] = new DataBlock(i + ".png", 40, 27);
                    } else if (i == 0) {
                        iconSprites[i] = new DataBlock(i + ".png", 16, 16);
                    } else if (i == 12) {
                        iconSprites[i] = new DataBlock(i + ".png", 10, 18);
                    } else {
                        iconSprites[i] = new DataBlock(i + ".png");
                    }
                } else {
                    iconSprites[i] = new DataBlock(i + ".png", 10, 12);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据索引数组写出字符串数组。
     */
    public static final String[] textsOf(short[] indices) {
        // Maps each index to its texts entry, so {0,60,3,1} gives the entries at positions 0, 60,
        // 3 and 1. A null array gives null.
        String[] result;
        if (indices == null) {
            result = null;
        } else {
            result = new String[indices.length];
            for (int i = 0; i < indices.length; i++) {
                result[i] = texts[indices[i]];
            }
        }
        return result;
    }

    /**
     * 返回非负随机数。
     */
    public static int randomInt(int bound) {
        // Shifting left one bit and then right one bit without sign clears the sign bit, so the
        // value is never negative before the modulo. For example nextInt() = -1 becomes
        // 2147483647, and % 10 gives 7. A bound of 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Reads an int row count, and for each row an int length and that many shorts, appending each
     * row to vector (created if null) without changing the values; the stream is closed
     * afterwards.
     */
    public static Vector readShortRows(DataInputStream dis, Vector vector) {
        if (vector == null) {
            vector = new Vector();
        }
        try {
            int rows = dis.readInt();
            for (int i = 0; i < rows; ++i) {
                int cols = dis.readInt();
                short[] row = new short[cols];
                for (int j = 0; j < row.length; ++j) {
                    row[j] = dis.readShort();
                }
                vector.addElement(row);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Reads the same rows layout as readShortRows, but from a resource into a new Vector.
     */
    public static Vector loadShortRows(String s, Vector vector) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        vector = new Vector();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                int length = dis.readInt();
                short[] row = new short[length];
                for (int j = 0; j < row.length; ++j) {
                    row[j] = dis.readShort();
                }
                vector.addElement(row);
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Slot 0 gets the pair (16, 16), slots 2 and 9 get (10, 12), slots 3, 4 and 5 get their own
     * pairs, and every other slot uses the one-argument constructor. Load failures are printed and
     * the slot stays null.
     */
    private static void loadSpritesLayoutB() {
        iconSprites = new DataBlock[iconSpriteCount];
        for (int i = 0; i < iconSprites.length; i++) {
            try {
                if (i == 0) {
                    iconSprites[i] = new DataBlock(i + ".png", 16, 16);
                } else if (i != 2 && i != 9) {
                    if (i == 3) {
                        iconSprites[i] = new DataBlock(i + ".png", 9, 8);
                    } else if (i == 4) {
                        iconSprites[i] = new DataBlock(i + ".png", 5, 7);
                    } else if (i == 5) {
                        iconSprites[i] = new DataBlock(i + ".png", 8, 10);
                    } else {
                        iconSprites[i] = new DataBlock(i + ".png");
                    }
                } else {
                    iconSprites[i] = new DataBlock(i + ".png", 10, 12);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按逗号拆分字符串。
     */
    public static String[] splitCommas(String source) {
        // Unlike splitChars, pieces are not trimmed. A leading comma gives a leading empty piece
        // (",a" gives ["","a"]), "a,,b" gives ["a","","b"], a trailing comma adds nothing ("a,"
        // gives ["a"]), "" gives an empty array, and null gives null.
        if (source != null) {
            StringBuffer sb = new StringBuffer(source);
            String[] result = null;
            StringBuffer token = new StringBuffer();
            Vector parts = new Vector();
            while (sb.length() > 0) {
                char c = sb.charAt(0);
                sb.deleteCharAt(0);
                if (c == ',') {
                    parts.addElement(token.toString());
                    token = new StringBuffer();
                } else {
                    token.append(c);
                    if (sb.length() == 0) {
                        parts.addElement(token.toString());
                    }
                }
            }
            result = new String[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                result[i] = (String) parts.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * 删除指定名称的持久化记录。
     */
    static void deleteRecord(String name) {
        // Every failure, including a missing store, is only printed, so callers cannot tell
        // whether anything was deleted.
        try {
            javax.microedition.recordstore.RecordStore.deleteStore(name);
        } catch (javax.microedition.recordstore.RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (javax.microedition.recordstore.RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the record's stored bytes, or null when the store is empty, missing or unreadable.
     */
    static byte[] readRawBytes(String name) {
        return storeRecord(true, null, name);
    }

    /**
     * Turns each three-digit group of source into a short and adds a final slot set to 1, so
     * "001002" gives [1,2,1] before the variant rules run. A length that is not a multiple of 3,
     * or null, returns null, and "" gives [1]. A group that is not a decimal number makes
     * Short.parseShort throw NumberFormatException out of this method.
     */
    public static short[] parseCodes(String source) {
        int total;
        byte[][] indexPairsA = new byte[][]{{0, 7, 8, 4, 5, 15}, {1, 2, 3, 11, 9, 14}};
        // Each pair is an inclusive range, and slot 1 becomes the position of the first range that
        // holds it. For example 16 falls in {15,17} and becomes 5, while a value in no range, such
        // as 21 or 41, is kept.
        byte[][] indexPairsB = new byte[][]{{0, 2}, {3, 5}, {6, 8}, {9, 11}, {12, 14}, {15, 17}, {18, 20}, {22, 22}, {24, 26}, {27, 40}};

        if (source != null && source.length() % 3 == 0) {
            short[] result = new short[(source.length() / 3) + 1];

            for (total = 0; total < result.length; ++total) {
                if (total == result.length - 1) {
                    result[total] = 1;
                } else {
                    result[total] = Short.parseShort(source.substring(total * 3, total * 3 + 3), 10);
                }

                // In variant 0, slot 0 becomes 0 if found in indexPairsA row 0 and 1 if found in
                // row 1; otherwise it is kept. Slot 1, unless it is the last, becomes the number of
                // the indexPairsB range that contains it. Every other slot except the last is
                // zeroed. So "015007003" ends up as [0, 2, 0, 1], and "015" as [0, 1].
                if (GameCanvas.jadType == 0) {
                    switch (total) {
                        case 0:
                            for (int j = 0; j < indexPairsA[0].length; ++j) {
                                if (indexPairsA[0][j] == result[total]) {
                                    result[total] = 0;
                                    break;
                                }
                                if (indexPairsA[1][j] == result[total]) {
                                    result[total] = 1;
                                    break;
                                }
                            }
                            break;
                        case 1:
                            for (int j = 0; total != result.length - 1 && j < indexPairsB.length; ++j) {
                                if (result[total] >= indexPairsB[j][0] && result[total] <= indexPairsB[j][1]) {
                                    result[total] = (short) j;
                                    break;
                                }
                            }
                            break;
                        default:
                            if (total != result.length - 1) {
                                result[total] = 0;
                            }
                            break;
                    }
                } else if (GameCanvas.jadType == 1 && total == 4) {
                    result[total] = 0;
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads an int count, and for each entry an int n followed by n groups of four shorts, stored
     * flat as a short[n*4]. null is returned only when the count cannot be read; a later failure
     * returns the grid with the remaining rows null.
     */
    public static short[][] loadShortGrid4(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int count;
        short[][] grid;
        try {
            count = dis.readInt();
            grid = new short[count][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < count; ++i) {
                int entries = dis.readInt();
                grid[i] = new short[entries * 4];
                for (int j = 0; j < entries; ++j) {
                    grid[i][j * 4] = dis.readShort();
                    grid[i][j * 4 + 1] = dis.readShort();
                    grid[i][j * 4 + 2] = dis.readShort();
                    grid[i][j * 4 + 3] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Reads an int length and then that many bytes; null only when the length cannot be read,
     * while a short stream leaves the rest of the array zero.
     */
    public static byte[] loadByteArray(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        byte[] data;
        try {
            int length = dis.readInt();
            data = new byte[length];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < data.length; ++i) {
                data[i] = dis.readByte();
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Uses the same layout as loadShortGrid4 but with groups of three shorts, so each row is a
     * flat short[n*3].
     */
    public static short[][] loadShortGrid3(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int count;
        short[][] grid;
        try {
            count = dis.readInt();
            grid = new short[count][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < count; ++i) {
                int entries = dis.readInt();
                grid[i] = new short[entries * 3];
                for (int j = 0; j < entries; ++j) {
                    grid[i][j * 3] = dis.readShort();
                    grid[i][j * 3 + 1] = dis.readShort();
                    grid[i][j * 3 + 2] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Each row is an int length followed by that many shorts, so rows can differ in length; null
     * only when the first count cannot be read.
     */
    public static short[][] loadShortGrid(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int count;
        short[][] grid;
        try {
            count = dis.readInt();
            grid = new short[count][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < count; ++i) {
                int size = dis.readInt();
                grid[i] = new short[size];
                for (int j = 0; j < grid[i].length; ++j) {
                    grid[i][j] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Each row is an int length followed by that many bytes; rows unread after a failure stay
     * null.
     */
    public static byte[][] loadByteGrid(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int count;
        byte[][] grid;
        try {
            count = dis.readInt();
            grid = new byte[count][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < count; ++i) {
                int size = dis.readInt();
                grid[i] = new byte[size];
                for (int j = 0; j < grid[i].length; ++j) {
                    grid[i][j] = dis.readByte();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Counts and lengths are single signed bytes, and each cell is a signed byte widened to a
     * short, so cells range from -128 to 127.
     */
    public static short[][] loadShortGridByte(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        byte count;
        short[][] grid;
        try {
            count = dis.readByte();
            grid = new short[count][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < count; i++) {
                byte size = dis.readByte();
                grid[i] = new short[size];
                for (byte j = 0; j < grid[i].length; j++) {
                    grid[i][j] = dis.readByte();
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Three levels, each with an int count: groups, then rows within a group, then bytes within a
     * row. null only when the group count cannot be read.
     */
    public static byte[][][] loadByteCube(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int groupCount;
        byte[][][] cube;
        try {
            groupCount = dis.readInt();
            cube = new byte[groupCount][][];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < groupCount; ++i) {
                int rowCount = dis.readInt();
                cube[i] = new byte[rowCount][];
                for (int j = 0; j < rowCount; ++j) {
                    int cellCount = dis.readInt();
                    cube[i][j] = new byte[cellCount];
                    for (int k = 0; k < cellCount; ++k) {
                        byte value = dis.readByte();
                        if (value < 0) {
                            cube[i][j][k] = (byte) (value & 255);
                        } else {
                            cube[i][j][k] = value;
                        }
                    }
                }
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cube;
    }

    /**
     * Reads an int count and then that many two-byte pairs, so each pairs[i] always has length 2.
     */
    public static byte[][] loadBytePairs(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        int length;
        try {
            length = dis.readInt();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[][] pairs = new byte[length][2];
        try {
            for (int i = 0; i < length; ++i) {
                pairs[i][0] = dis.readByte();
                pairs[i][1] = dis.readByte();
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pairs;
    }

    public static byte[] loadByteWithHeader(String s) {
        InputStream is = MainMidlet.instance.getClass().getResourceAsStream(s);
        DataInputStream dis = new DataInputStream(is);
        byte[] data;
        try {
            // SpriteCache.spriteIdBase is set from the first byte even if reading the length or data
            // fails afterwards.
            SpriteCache.spriteIdBase = dis.readByte();
            int length = dis.readInt();
            data = new byte[length];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            for (int i = 0; i < data.length; ++i) {
                data[i] = dis.readByte();
            }
            dis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Appends each text piece followed by the odd-slot value with the same position, as long as
     * values has one. For example, pieces ["HP ","/",""] with values ["hp","30","max","99"] give
     * "HP 30/99". A missing key or an empty table gives "".
     */
    public static String getStringPieces(String key) {
        StringBuffer sb = new StringBuffer();
        if (GameCanvas.templatePieces != null && GameCanvas.templatePieces.size() > 0) {
            String[] textPieces = (String[]) GameCanvas.templatePieces.get(key);
            String[] values = null;
            if (GameCanvas.templateValues != null && GameCanvas.templateValues.size() > 0) {
                values = (String[]) GameCanvas.templateValues.get(key);
            }
            if (textPieces != null && values != null) {
                for (int i = 0; i < textPieces.length; i++) {
                    sb.append(textPieces[i]);
                    if (i < values.length / 2) {
                        sb.append(values[i * 2 + 1]);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * The path is prefixed with "res", so "/a.txt" opens "res/a.txt". Returns null when the
     * resource is missing.
     */
    private static InputStream openResourceStream(String path) {
        InputStream is = null;
        try {
            is = MainMidlet.instance.getClass().getResourceAsStream("/res" + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Atlas ids return the width of the DataBlock chosen by uiBytes[2*id]. Ids whose remainder
     * after % 5000 is 1000 or more always measure the same fixed Unit entry, whatever the id.
     */
    @Override
    public final int glyphWidth(int id) {
        int w;
        // 偏移后不小于 5000 的编号交给 Unit 计算，其余取自 UI 图集
        id += 195;
        // The incoming id is shifted by 195 before the split. For example, 4900 becomes 5095, then
        // 95, which is below 1000, so it goes through Creature.baseTypeFor. An id of 2 becomes
        // 197 and takes the atlas path.
        if (id >= 5000) {
            id %= 5000;
            if (id >= 1000) {
                w = Unit.frameExtent(Unit.motionData[Unit.sortTable[0][1]][0], Unit.npcData[0]);
            } else {
                int i = Creature.baseTypeFor((short) id);
                w = Unit.vectorDepth(((short[]) Unit.getFrameList((short) i).elementAt(((short[]) Unit.sortList.elementAt(i))[1]))[0], (short) i);
            }
        } else {
            // Subtracting 195 gives back the id as passed, so id 3 reads its sprite slot from
            // uiBytes[6].
            w = iconSprites[uiBytes[(id - 195) << 1]].width;
        }
        return w;
    }

    @Override
    public final int textWidth(short[] indices) {
        // A final element of 0 selects the current-frame extent, and any other value the part
        // width; an empty array throws ArrayIndexOutOfBoundsException.
        return indices[indices.length - 1] == 0 ? Unit.currentFrameExtent(indices) : Unit.partWidth(indices);
    }

    @Override
    public final void drawIcon(CanvasGraphics g, int id, int x, int y, int transform) {
        // After the shift by 195, ids of 5000 or more draw a spell effect numbered id + 195 -
        // 5000, so 4810 draws effect 5. Otherwise id -= 195 restores the caller's id, which picks
        // the sprite slot uiBytes[2*id] and the frame uiBytes[2*id+1], and the transform is passed
        // through unchanged.
        if ((id += 195) >= 5000) {
            Unit.drawSpellEffect(g, id - 5000, x, y);
        } else {
            iconSprites[uiBytes[(id -= 195) << 1]].draw(g, x, y, uiBytes[(id << 1) + 1], transform);
        }
    }

    @Override
    public final void drawGlyphs(CanvasGraphics g, short[] data, int x, int y, int from, int to) {
        // Uses the same last-element flag as textWidth; the shadow path takes no from or to, so
        // the whole array is drawn.
        if (data[data.length - 1] == 0) {
            Unit.advanceAndDraw(g, data, x, y, from, to);
        } else {
            Unit.drawSimpleShadow(g, data, x, y);
        }
    }

    @Override
    public final int glyphHeight(int id) {
        int h = 0;
        id += 195;
        // Takes 5000 off once instead of using a remainder, so the split matches glyphWidth for
        // shifted ids from 5000 to 9999.
        if (id >= 5000) {
            id -= 5000;
            if (id >= 1000) {
                h = Unit.frameOffsetSpan(Unit.motionData[Unit.sortTable[0][1]][0], Unit.npcData[0]);
            } else {
                int i = Creature.baseTypeFor((short) id);
                h = Unit.vectorHeight(((short[]) Unit.getFrameList((short) i).elementAt(((short[]) Unit.sortList.elementAt(i))[1]))[0], (short) i);
            }
        } else {
            h = iconSprites[uiBytes[(id - 195) << 1]].height;
        }
        return h;
    }

    @Override
    public final int textHeight(short[] indices) {
        // Picks by the same last-element flag as textWidth, returning the current-frame depth when
        // it is 0 and the part height otherwise.
        return indices[indices.length - 1] == 0 ? Unit.currentFrameDepth(indices) : Unit.partHeight(indices);
    }
}

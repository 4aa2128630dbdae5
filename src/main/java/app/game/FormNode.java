/*
 * Builds and supports a tree of form nodes read from XML, and supplies shared text and drawing
 * helpers. parse reads the root tag, creates the matching node subclass and hands it the parser
 * through readContent; loadFrom does the same for an existing node whose root tag is known. Nodes
 * link upward through parent, which getForm and findNextSibling follow to the root. wrapText
 * breaks text into lines using findWordEnd and isWideChar, drawTextBox draws a bubble with those
 * lines, and blendColor mixes two RGB colours. The event and query methods here are empty or
 * return defaults for subclasses to override.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.ui.Font;
import javax.microedition.ui.CanvasGraphics;

import main.GameCanvas;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParser;

import xml.XmlReader;

public abstract class  FormNode {
   public  static  byte typeTag=3;
   // colour palettes, 38 entries each
   public static final int[][] palettes = {
          {
            10512063, 6829475, 9782440, 15920039, 9920186, 7552936, 11493868, 3147832, 
            0, 13500897, 12539291, 5177411, 
            13476352, 16711541, 3679745, 13352183, 
            10512063, 6829475, 9782440, 7938978, 
            3411244, 8612215, 13352183, 13352183, 
            15309567, 9066682, 15309567, 15309567, 
            9066682, 6829475, 6829475, 10512063, 
            6829475, 6829475, 8612215, 15007615, 
            10011392, 15309567
          },
          {
            12752711, 6898471, 11567417, 15855014, 11700033, 7556394, 11045975, 5846820, 
            2424832, 16747520, 16753924, 6952704, 
            13476352, 16711541, 3679745, 16306811, 
            12752711, 6898471, 11567417, 9790787, 
            6371893, 8613906, 
            16306811, 16306811, 
            13869362, 9463589, 13869362, 13869362, 
            9463589, 6898471, 6898471, 12752711, 
            6898471, 6898471, 8613906, 16774271, 
            13943808, 13869362
          },
          {
            4685013, 2241397, 5073055, 15789221, 4090300, 2572676, 3766967, 11617, 
            466746, 3970283, 5607615, 206156, 13476352, 16711541, 3679745, 10273791, 
           4685013, 2241397, 5073055, 4085410, 
            2766192, 2844079, 10273791, 10273791, 
            6855165, 4482261, 6855165, 
            6855165, 4482261, 2241397, 2241397, 
            4685013, 2241397, 2241397, 2844079, 
            16449283, 16764730, 6855165
          },
          {
            7697781, 4605510, 4473924, 15723687, 7697781, 4605510, 5723735, 2434841, 
            2236962, 4605510, 8424596, 16763199, 13476352, 16711541, 3679745, 9800057, 
            7697781, 4605510, 4473924, 7041902, 
            1251092, 6905935, 10263708, 10263708, 
            9473678, 6447714, 9473678, 
            9473678, 6447714, 4605510, 4605510, 
            7697781, 4605510, 4605510, 6905935, 
            11723263, 3385562, 9473678
          },
          {
            13051685, 5706772, 5706772, 16777215, 
            13051685, 5706772, 9839909, 6115133, 
            0, 14992896, 13553358, 16753944, 
            13476352, 16711541, 3679745, 15456512, 
            12890439, 8680046, 10521949, 6963763, 
            6180160, 8876052, 15456512, 16770388, 
            14331970, 10648366, 12890440, 13208105, 
            6511127, 8217426, 6963763, 12890695, 
            8680046, 8152146, 8876052, 16774271, 
            13943808, 15122270
          }
    };
   // returns the index after the word starting at start; a wide character counts as a word of its own
   private static int findWordEnd(String str, int start) {
      // A wide character is its own word, so the result is just start + 1.
      if (isWideChar(str.charAt(start))) {
         ++start;
      } else {
         // Finds the next space at or after start; the word runs up to and including it, or to the
         // end of the string when there is none.
         for(int end = str.indexOf(' ', start); ; end = str.indexOf(' ', start)) {
            // This can only happen when start is 0 and the string begins with a space; that space
            // is stepped over and the search runs again from index 1.
            if (end == 0) {
               ++start;
               continue;
            }

            if (end == -1) {
               end = str.length();
            } else {
               // The space is kept with the word, so "ab cd" from 0 gives 3, not 2.
               ++end;
            }

            // The first character is taken as part of the word without a check, and the rest up to
            // end is scanned so a wide character cuts the word short: "ab漢c" from 0 returns 2.
            ++start;

            while(start < end) {
               if (isWideChar(str.charAt(start))) {
                  return start;
               }

               ++start;
            }

            start = end;
            break;
         }
      }

      return start;
   }
 /**
  * Any exception is printed and swallowed, so the caller gets the node built so far, or null when
  * none was created.
  */
 public static FormNode parse(InputStream in, app.game.GameCanvas top, Callback back){
     FormNode form = null;
     try{
        XmlReader xr = new XmlReader();
         xr.setInput(in, "UTF-8");
         xr.next();
         String type = xr.getName();
         // A root tag that matches none of these leaves form null, so readContent throws, the
         // catch closes the stream and null is returned.
         if ("form".equals(type)) {
            form=new Form(top,back);
        } else if ("tb".equals(type)) {
            form=new TableBox(null);
        } else if ("tr".equals(type)) {
            form=new TableRow(null);
        } else if ("td".equals(type)) {
            form=new TableCell(null);
        } else if ("a".equals(type)) {
           form=new MenuItem(null);
        } else if ("i".equals(type)) {
           form=new Image(null);
        }
        form.readContent(xr);
        xr.next();
        // readContent must stop on the root's end tag, because the next event has to be
        // END_DOCUMENT.
        xr.require(XmlPullParser.END_DOCUMENT, null, null);
         // The stream is closed here only on success; the catch closes it on failure.
         in.close();
     }catch (Exception e){
        e.printStackTrace();
        // A failed parse closes the stream too.
        try { in.close(); } catch (IOException ignored) { }
     }
     return form;
 }
/**
 * Advances the parser until it sits on an END_TAG called name; if it already does, nothing is
 * read. name must not be null.
 */
public static void skipToEndTag(XmlReader xr, String name) throws IOException {
   // Events that carry no name, such as text, never match, so they are read past.
   while(!name.equals(xr.getName()) || xr.getEventType() != XmlPullParser.END_TAG) {
      xr.next();
   }

}
   // draws a speech bubble; the tail points down when tailSide is 0, otherwise to the right
   public static void drawTextBox(CanvasGraphics g, String[] text, int w, int h, int x, int y, byte tailSide) {
      // The tail is a 7-pixel right triangle: for tailSide 0 it hangs below the bottom edge just
      // left of centre, otherwise it sticks out of the right edge just above the middle.
      int r;
      if (tailSide == 0) {
         // With tailSide 0, x 10, y 20, w 40, h 30, the six values passed below are 29, 51, 36,
         // 51, 29, 58.
         r = (w >> 1) + x - 1;
      } else {
         r = x + w;
      }

      int b;
      if (tailSide == 0) {
         b = y + h + 1;
      } else {
         b = (h >> 1) + y - 1;
      }

      int br;
      if (tailSide == 0) {
         br = r + 7;
      } else {
         br = r;
      }

      int bb;
      if (tailSide == 0) {
         bb = b;
      } else {
         bb = b + 7;
      }

      int bl;
      if (tailSide == 0) {
         bl = r;
      } else {
         bl = r + 7;
      }

      int bt;
      if (tailSide == 0) {
         bt = b + 7;
      } else {
         bt = b;
      }

      // The body is filled, then the outline and a black tail are drawn, then a smaller tail in
      // the body colour covers the inside so only a border of the tail stays black.
      g.setColor(0xffd067);
      g.fillRoundRect(x, y, w, h, 8, 8);
      g.setColor(0);
      g.drawRoundRect(x, y, w, h, 10, 10);
      g.fillTriangle(r, b, br, bb, bl, bt);
      g.setColor(0xffd067);
      if (tailSide == 0) {
         g.fillTriangle(r + 1, b - 1, br - 1, bb - 1, bl + 1, bt - 2);
      } else {
         g.fillTriangle(r - 1, b + 1, br - 1, bb - 1, bl - 2, bt + 1);
      }

      g.setColor(0x055664);
      int i = 0;

      for(int n = text.length; i < n; ++i) {
         // Line i is placed lineHeight pixels below line i-1, starting 2 pixels inside x and y.
         g.drawString(text[i], x + 2, y + 2 + i * GameCanvas.lineHeight, 20);
      }

   }
  // splits text into lines that fit wrapWidth; a backtick forces a line break
  public static String[] wrapText(String text, int wrapWidth, Font font) {
      String[] ret;
      // null or empty text gives one empty line rather than an empty array.
      if (text != null && !"".equals(text)) {
         Vector lines = new Vector();
         int len = text.length();
         int start = 0;
         int end;
         String line = null;

         do {
            // Each pass of the do loop builds one line starting at start; the nearest backtick
            // caps how far that line may reach.
            int newline = text.indexOf('`', start);
            end = start;

            while (true) {
               // Words are added one at a time; end marks how far the line reaches after the last
               // word that fit.
               int chkln = findWordEnd(text, end);
               if (newline >= 0 && newline < chkln) {
                  chkln = newline;
               }

               String piece = text.substring(start, chkln).trim();
               // Width is measured on the trimmed piece, so a trailing space does not count
               // against wrapWidth.
               if (font.stringWidth(piece) > wrapWidth) {
                  // Once at least one word fits, the first word that does not ends the line and is
                  // left for the next pass.
                  if (end != start) {
                     break;
                  }

                  // a single word wider than the line is cut to the longest prefix that fits
                  int i = piece.length() - 1;

                  // Tries shorter prefixes from length - 1 down to 1; if not even one character
                  // fits, i reaches 0 and the whole word is kept on the line.
                  while(i > 0) {
                     line = piece.substring(0, i);
                     if (font.stringWidth(line) <= wrapWidth) {
                        end += i;
                        break;
                     }

                     --i;
                  }

                  if (i > 0) {
                     break;
                  }
               } else if (chkln == newline) {
                  end = chkln + 1;
                  line = piece;
                  break;
               } else if (chkln < len) {
                  end = chkln;
                  line = piece;
                  continue;
               }

               // Reached the end of the text with everything fitting, or a word was kept whole
               // because no prefix fit.
               end = chkln;
               line = piece;
               break;
            }

            // With "ab cd" where only "ab" fits, the first pass stores "ab" and leaves start at 3,
            // and the second stores "cd", giving two lines.
            lines.addElement(line);
            start = end;
         } while(end < len);

         ret = new String[lines.size()];
         lines.copyInto(ret);
      } else {
         ret = new String[]{""};
      }

      return ret;
   }
   /**
    * Mixes c1 toward c2 by d out of m, channel by channel, with integer division;
    * blendColor(0x000000, 0xFF0000, 1, 4) gives 0x3F0000, since 255 * 1 / 4 is 63. Any top byte of
    * the inputs is dropped. When d equals m, m must be nonzero unless d is 0.
    */
   public static int blendColor(int c1, int c2, int d, int m) {
      if (d == 0) {
         return c1;
      } else if (d == m) {
         return c2;
      } else {
         int r1 = c1 >> 16 & 255;
         int g1 = c1 >> 8 & 255;
         int b1 = c1 & 255;
         int r2 = c2 >> 16 & 255;
         int g2 = c2 >> 8 & 255;
         int b2 = c2 & 255;
         r1 += (r2 - r1) * d / m;
         // The clamps keep each channel in 0..255 when d lies outside 0..m.
         if (r1 > 255) {
            r1 = 255;
         } else if (r1 < 0) {
            r1 = 0;
         }

         g1 += (g2 - g1) * d / m;
         if (g1 > 255) {
            g1 = 255;
         } else if (g1 < 0) {
            g1 = 0;
         }

         b1 += (b2 - b1) * d / m;
         if (b1 > 255) {
            b1 = 255;
         } else if (b1 < 0) {
            b1 = 0;
         }

         return r1 << 16 | g1 << 8 | b1;
      }
   }
   /**
    * The node's box (outer) and the box left for its content (inner). These start at
    * Short.MIN_VALUE, which no placed coordinate or size can take.
    */
   public short outerX=Short.MIN_VALUE;
   public short outerY=Short.MIN_VALUE;
   public short outerWidth=Short.MIN_VALUE;
   public short outerHeight=Short.MIN_VALUE;
   short innerX=Short.MIN_VALUE;
   short innerY=Short.MIN_VALUE;
   short innerWidth=Short.MIN_VALUE;
   short innerHeight=Short.MIN_VALUE;
   short[][] hitBoxes;
   boolean visible=true;
   String name = null;
   /**
    * getForm and findNextSibling climb through this link; the root has none.
    */
   FormNode parent = null;
   public byte id=-1;
   String title=null;
   private short gapX=2;
   private short gapY=2;
   public String userKey1Script;
   public String hint=null;
   public String userKey2Script;
   public boolean hintAlways=false;
   public int backColor = -1;
   public byte userKey1=-1;
   public byte userKey2=-1;
// CJK and full-width character ranges
private static boolean isWideChar(int c) {
      // The bounds are 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF, each upper bound
      // exclusive.
      return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
   }
   public boolean isFocusable(){
      return false;
   }
   /**
    * The base version passes the same item and direction up to the parent, so the request climbs
    * until some node answers; a node without a parent gives null.
    */
   public FormNode findNextSibling(FormNode item, byte direction) {
      return this.parent != null ? this.parent.findNextSibling(item, direction) : null;
   }

   public abstract Layout render(CanvasGraphics g, Layout layout);

   public void handleKeys() {
   }

   public void onPointerDrag(int y) {
   }

   public void onPointer(int x, int y) {
   }

   public void onTimer(int interval) {
   }

   public void onPointerRelease() {
   }
  public void readContent(XmlReader xr)throws IOException {
  }
/**
 * Unlike parse, this fills in an existing node, requires the root to be named tag and lets
 * exceptions reach the caller; the stream is closed only when everything succeeds.
 */
public final void loadFrom(InputStream in, String tag)
throws IOException, XmlPullParserException {
		XmlReader xr = new XmlReader();
		xr.setInput(in, "UTF-8");
		xr.next();
		// The root must be tag, and readContent must leave the parser on its closing tag.
		xr.require(XmlPullParser.START_TAG, null, tag);
		this.readContent(xr);
      xr.require(XmlPullParser.END_TAG, null, tag);
   xr.next();
		xr.require(XmlPullParser.END_DOCUMENT, null, null);
      in.close();
   }
   /**
    * findByName compares against the value read here from the nm attribute.
    */
   public final void readName(XmlReader xr) {
      this.name = xr.getAttributeValue(null, "nm");
   }
   public final void setTitle(String title) {
      this.title = title;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
   /**
    * -1 is the default for nodes with no preferred width.
    */
   public int getPreferredWidth() {
      return -1;
   }
   /**
    * The root of the parent chain must be a Form, or the cast throws ClassCastException; a tree
    * parsed from a tb root, for example, fails here.
    */
   public final Form getForm() {
      FormNode n = this;

      while(n.parent != null) {
         n = n.parent;
      }

      return (Form)n;
   }
   /**
    * The base version matches only this node; a node without a name never matches.
    */
   public FormNode findByName(String name) {
      return this.name != null && this.name.equals(name) ? this : null;
   }

   public final String getName() {
      return this.name;
   }
  public boolean containsPoint(int x, int y) {
      return false;
   }
   public final String getTitle() {
      return this.title;
   }
}

package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.CanvasGraphics;

public final class ChatMessages {
   public static app.game.Form chatForm = null;
   public static String lastText = null;
   private static int shiftCount = 0;
   private static int removeTick = 0;
   private static String[] history = null;
   private static String lastSpeaker = null;
   public static byte[] blocked = new byte[7];
   private static String[] colors = new String[]{"37FF00", "FF5FFE", "FF6905", "FFB000", "c3c066", "00D9FF", "FFFF8D"};
   private static String[] nameTags = new String[]{"[私]", "[队]", "[家]", "[会]", "[场]", "[官]", "[世]"};
   private static String rowTemplate = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>说：$text</a></td></tr>";
   private static String faceTag = "</a><a type='chat' pic='$p'/><a c='$c'>";
   public static Vector messages = new Vector();
   public static Vector messageColors = new Vector();
   public static byte mode = 0;
   private static byte compactLimit = 0;
   public static byte fullLimit = 1;
   public static byte currentLimit = 1;
   public static int worldSayTicks = 250;
   public static int sayTicks = 30;
   public static byte shownChannel = 6;
   private static long lastId = -1L;
   public static boolean lastFromSelf = false;
   public static boolean[] unread = new boolean[7];
   private static int frame = 0;
   private static char[] faceMarks = new char[]{'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█', '▉', '▊'};

   // Replaces every "#n" face code with a face picture tag.
   private static String expandFaces(String text) {
      int lastFace = -1;
      int faceCount = 0;
      String result = text;

      for(int pos = 0; pos < text.length(); ++pos) {
         if ((text.charAt(pos) == '#' || text.charAt(pos) == '＃') && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)) && Character.digit(text.charAt(pos + 1), 10) < 10) {
            String face = app.game.UiRenderer.replaceAll(faceTag, "$p", String.valueOf(faceOffset((byte)Character.digit(text.charAt(pos + 1), 10))));
            if (faceCount == 0) {
               result = text.substring(0, pos);
            }

            String between;
            if (lastFace >= 0 && lastFace + 2 < pos) {
               between = text.substring(lastFace + 2, pos);
            } else {
               between = "";
            }

            result = result + between + face;
            ++faceCount;
            lastFace = pos;
         }
      }

      if (lastFace >= 0 && lastFace + 2 < text.length()) {
         result = result + text.substring(lastFace + 2, text.length());
      }

      return result;
   }

   public static void init() {
      chatForm = new app.game.Form(GameCanvas.instance, GameCanvas.instance);

      try {
         chatForm.loadFrom(GameCanvas.instance.openResource("/xml/chat.xml"), "form");
      } catch (Exception e) {
         System.out.println("loadchatForm error");
      }

      compactLimit = (byte)((GameCanvas.screenHeight - 20) / 3 / GameCanvas.lineHeight);
      if (GameCanvas.screenHeight > 220) {
         fullLimit = 3;
      } else {
         fullLimit = 1;
      }

      currentLimit = fullLimit;
      history = new String[120];
      unread = new boolean[7];
   }

   public static void setMode(byte newMode) {
      if (newMode != mode) {
         int excess;
         if (newMode == 0) {
            if (messages.size() > fullLimit) {
               excess = (byte)(messages.size() - fullLimit);

               for(int n = 0; n < excess; ++n) {
                  messages.removeElementAt(0);
                  messageColors.removeElementAt(0);
               }
            }
         } else if (messages.size() > compactLimit) {
            excess = (byte)(messages.size() - compactLimit);

            for(int n = 0; n < excess; ++n) {
               messages.removeElementAt(0);
               messageColors.removeElementAt(0);
            }
         }

         mode = newMode;
      }
   }

   public static void appendMessage(byte type, long senderId, String name, String text, boolean fromSelf) {
      if (blocked[type] != 1) {
         unread[type] = true;
         StringBuffer buffer = new StringBuffer();
         buffer.append(text.charAt(0));

         int pos;
         char ch;
         char next;
         int index;
         for(pos = 0; pos < text.length(); ++pos) {
            if (pos == 0) {
               buffer.deleteCharAt(0);
            }

            ch = text.charAt(pos);
            next = ' ';
            if (pos < text.length() - 1) {
               next = text.charAt(pos + 1);
            }

            // "#n" becomes a face mark, markup tags are reduced to colour markers
            if ((ch == '#' || ch == '＃') && Character.isDigit(next) && Character.digit(next, 10) < 10 && Character.digit(next, 10) >= 0) {
               ++pos;
               buffer.append(faceMarks[Character.digit(next, 10)]);
            } else if (ch == '<') {
               char tagChar = text.charAt(pos);

               // A tag left open runs to the end of the text.
               while(tagChar != '>' && pos < text.length()) {
                  if (tagChar == ' ' && text.indexOf('>', pos) > 0 && text.charAt(pos) == 'c' && text.charAt(pos + 1) == '=') {
                     if (text.charAt(pos + 3) != '$') {
                        buffer.append(' ');
                        buffer.append('<');
                        buffer.append(text.substring(pos + 3, pos + 9));
                     } else {
                        buffer.append('>');
                     }
                  }

                  index = pos + 1;
                  tagChar = text.charAt(pos);
                  pos = index;
               }

               --pos;
            } else {
               buffer.append(ch);
               if (pos == text.length() - 1) {
                  buffer.append(next);
               }
            }
         }

         String plainText = buffer.toString();
         buffer = new StringBuffer();
         if (type != 0) {
            buffer.append(nameTags[type]);
            buffer.append(name);
            buffer.append("说：");
            buffer.append(plainText);
         } else if (fromSelf) {
            buffer.append(nameTags[type]);
            buffer.append("你对");
            buffer.append(name);
            buffer.append("说：");
            buffer.append(plainText);
         } else {
            buffer.append(nameTags[type]);
            buffer.append(name);
            buffer.append("对你说：");
            buffer.append(plainText);
         }

         if (type == 0 && fromSelf && lastId != senderId) {
            lastSpeaker = name;
            lastId = senderId;
         }

         wrapText(GameCanvas.instance.gameFont, buffer.append(' '), GameCanvas.screenWidth - 185, type);
         if (mode == 0) {
            pos = messages.size() - fullLimit;
            if (pos > 0) {
               for(index = 0; index < pos; ++index) {
                  messages.removeElementAt(0);
                  messageColors.removeElementAt(0);
               }
            }
         } else {
            pos = messages.size() - compactLimit;
            if (pos > 0) {
               for(index = 0; index < pos; ++index) {
                  messages.removeElementAt(0);
                  messageColors.removeElementAt(0);
               }
            }
         }

         String row = rowTemplate;
         row = app.game.UiRenderer.replaceAll(row, "$name", name);
         row = app.game.UiRenderer.replaceAll(row, "$text", expandFaces(text));
         row = app.game.UiRenderer.replaceAll(row, "$c", colors[type]);
         row = app.game.UiRenderer.replaceAll(row, "$pd", nameTags[type]);
         row = app.game.UiRenderer.replaceAll(row, "$v", Integer.toString(type));
         if (senderId != game.SkillBar.getInstance().id && senderId != -1L) {
            row = app.game.UiRenderer.replaceAll(row, "$id", Long.toString(senderId));
            row = app.game.UiRenderer.replaceAll(row, "$md", "m:m");
         }

         if (type == 0) {
            if (fromSelf) {
               row = app.game.UiRenderer.replaceAll(row, "$d", "你对");
               row = app.game.UiRenderer.replaceAll(row, "$e", " ");
            } else {
               row = app.game.UiRenderer.replaceAll(row, "$d", " ");
               row = app.game.UiRenderer.replaceAll(row, "$e", "对你");
            }
         } else {
            row = app.game.UiRenderer.replaceAll(row, "$d", " ");
            row = app.game.UiRenderer.replaceAll(row, "$e", " ");
         }

         if (type == 6) {
            type = 5;
         }

         pushHistory(row, type);
         boolean shown = false;
         if (shownChannel == 6) {
            if (type == 5 || type == 6) {
               shown = true;
            }
         } else if (shownChannel == type) {
            shown = true;
         }

         if (shown) {
            ++shiftCount;
            app.game.FormNode box = chatForm.findByName("ctb" + shownChannel);
            app.game.FormNode node = app.game.FormNode.parse(app.game.UiRenderer.utf8Stream(row), GameCanvas.instance, GameCanvas.instance);
            if (box != null && box instanceof app.game.TableBox) {
               if (shiftCount >= 20) {
                  ((app.game.TableBox)box).removeChildAt(shiftCount - 1);
                  --shiftCount;
               }

               ((app.game.TableBox)box).insertChild(node, 0);
            }
         }

         if (type == 0) {
            lastText = row;
            lastFromSelf = !fromSelf;
         }

      }
   }

   public static void selectChannel(int channel) {
      unread[shownChannel] = false;
      shownChannel = (byte)channel;
      unread[channel] = false;
      if (channel == 6) {
         channel = 5;
      }

      app.game.FormNode box = chatForm.findByName("ctb" + shownChannel);
      if (box != null && box instanceof app.game.TableBox) {
         ((app.game.TableBox)box).clear();

         for(int n = 0; n < 20; ++n) {
            if (history[channel * 20 + n] != null) {
               app.game.FormNode node = app.game.FormNode.parse(app.game.UiRenderer.utf8Stream(history[channel * 20 + n]), GameCanvas.instance, GameCanvas.instance);
               ((app.game.TableBox)box).insertChild(node, n);
            }
         }
      }

   }

   public static void handlePacket(int command, byte[] data) throws IOException {
      ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteInput);
      switch(command) {
      case 301993984:
         appendMessage(input.readByte(), input.readLong(), input.readUTF(), input.readUTF(), false);
      default:
         input.close();
         byteInput.close();
      }
   }

   // Each channel keeps its last 20 rows, newest first.
   private static void pushHistory(String row, int channel) {
      shiftCount = 0;

      for(int n = 19; n > 0; --n) {
         if (history[channel * 20 + n - 1] != null) {
            history[channel * 20 + n] = history[channel * 20 + n - 1];
            ++shiftCount;
         }
      }

      history[channel * 20 + 0] = row;
   }

   private static void wrapText(javax.microedition.ui.Font font, StringBuffer text, int width, int type) {
      boolean inTag = false;
      String tag = null;
      int limit = width;
      int start = 0;

      int pos;
      for(pos = 0; pos < text.length(); ++pos) {
         char ch = text.charAt(pos);
         if (ch == '<') {
            tag = text.toString().substring(pos, pos + 7);
            limit += font.stringWidth(tag);
            pos += 7;
            inTag = true;
         }

         if (ch == '>') {
            limit += font.stringWidth(">");
            ++pos;
            inTag = false;
         }

         if (font.stringWidth(text.toString().substring(start, pos + 1)) >= limit || pos == text.length() - 1 || ch == '`') {
            if (!text.toString().substring(start, pos).equals(" ")) {
               messages.addElement(text.toString().substring(start, pos));
               messageColors.addElement(colors[type]);
            }

            if (inTag) {
               text.insert(pos, " " + tag);
            }

            if (ch != '`' && !inTag) {
               limit = width;
               start = pos;
            } else {
               limit = width;
               start = pos + 1;
            }
         }
      }

   }

   public static void drawLines(CanvasGraphics graphics, byte layout) {
      switch(layout) {
      case 0:
         drawChatPanel(graphics, fullLimit);
         break;
      case 1:
         drawChatPanel(graphics, compactLimit);
      default:
      }
   }

   private static void drawText(CanvasGraphics graphics, String line, int y, int color) {
      if (line != null && line.length() != 0) {
         graphics.setColor(color);
         int x = 0;

         for(int pos = 0; pos < line.length(); ++pos) {
            char ch = line.charAt(pos);

            int glyph;
            for(glyph = 0; glyph < faceMarks.length; ++glyph) {
               if (ch == faceMarks[glyph]) {
                  break;
               }
            }

            if (glyph >= faceMarks.length) {
               glyph = -1;
            }

            byte face = (byte)glyph;
            if (face >= 0) {
               GameCanvas.drawHelper.drawTile(graphics, (frame / 3) % 2 + faceOffset(face), x + 104, y, GameData.ANCHOR_NONE);
               x += 13;
            } else if (ch == '<') {
               graphics.setColor(Integer.parseInt(line.substring(pos + 1, pos + 7), 16));
               pos += 6;
            } else if (ch == '>') {
               graphics.setColor(color);
            } else {
               if (mode == 1) {
                  GameData.drawOutlined(graphics, ch, x + 104, y, graphics.getColor());
               } else {
                  graphics.drawChar(ch, x + 104, y);
               }

               x += GameCanvas.instance.gameFont.charWidth(ch);
            }
         }

      }
   }

   private static int faceOffset(byte face) {
      return face > 9 ? -1 : 175 + face * 2;
   }

   public static void clear() {
      messages.removeAllElements();
      messageColors.removeAllElements();
      app.game.FormNode box = chatForm.findByName("ctb" + shownChannel);
      if (box != null && box instanceof app.game.TableBox) {
         ((app.game.TableBox)box).clear();
      }

      history = new String[120];
      unread = new boolean[7];
   }

   static void drawChatPanel(CanvasGraphics graphics, byte lineCount) {
      if (lineCount != 0) {
         int lineStep = GameCanvas.lineHeight + 2;
         int panelWidth = GameCanvas.screenWidth - 200 + 20;
         int panelHeight = (lineStep + 2) * lineCount;
         int top = GameCanvas.screenHeight - panelHeight - 21 - 5;
         ++frame;
         int count = messages.size();
         int n;
         if (mode != 1) {
            panelHeight += 2;
            graphics.setClip(100, top - 2, panelWidth, panelHeight);
            graphics.setColor(app.game.FormNode.palettes[app.game.FormNode.typeTag][5]);
            graphics.fillRect(100, GameCanvas.screenHeight - (lineStep + 2) * fullLimit - 21 - 5, panelWidth, (lineStep + 2) * fullLimit);
            graphics.setColor(app.game.FormNode.palettes[app.game.FormNode.typeTag][8]);
            graphics.drawLine(100, top - 3, panelWidth + 100, top - 3);
            graphics.drawLine(100, top - 1, panelWidth + 100, top - 1);
            graphics.setColor(app.game.FormNode.palettes[app.game.FormNode.typeTag][9]);
            graphics.drawLine(100, top - 2, panelWidth + 100, top - 2);
            graphics.setColor(10262933);

            for(n = 0; n < fullLimit; ++n) {
               int lineY = GameCanvas.screenHeight - 21 - 5 - (lineStep + 2) * n - 1;
               graphics.drawLine(100, lineY, panelWidth + 100, lineY);
            }

            for(n = 0; n < count; ++n) {
               drawText(graphics, (String)messages.elementAt(n), top + 1 + (lineStep + 2) * n, Integer.parseInt((String)messageColors.elementAt(n), 16));
            }
         } else {
            for(n = 0; n < count; ++n) {
               drawText(graphics, (String)messages.elementAt(n), top + 1 + (lineStep + 2) * n, Integer.parseInt((String)messageColors.elementAt(n), 16));
            }
         }

      }
   }

   public static byte[] buildPacket(int command) throws IOException {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteOutput);
      switch(command) {
      case 301989888:
         output.writeByte(GameCanvas.instance.sayChannel);
         output.writeUTF(GameCanvas.instance.lastSayText);
         break;
      case 301989889:
         output.writeLong(GameCanvas.instance.lastSayId);
         output.writeUTF(GameCanvas.instance.lastSayText);
         break;
      case 301989890:
         for(int n = 4; n < 9; ++n) {
            output.writeByte(GameCanvas.instance.settings[n]);
         }

         output.writeByte(0);
         output.writeByte(GameCanvas.instance.settings[9]);
      }

      byte[] data = byteOutput.toByteArray();
      output.close();
      byteOutput.close();
      return data;
   }

   public static final void updateTick() {
      if (mode == 1 && messages.size() > 0) {
         ++removeTick;
         int interval = colors[5].equals(messageColors.elementAt(0).toString()) ? 160 : 100;
         if (removeTick % interval == 0) {
            messages.removeElementAt(0);
            messageColors.removeElementAt(0);
            removeTick = 0;
         }
      }

      // Maps each channel to its tab label.
      for(int channel = 0; channel < 7; ++channel) {
         int label;
         if (channel != 6 && channel != 5) {
            if (channel == 0) {
               label = 1;
            } else if (channel == 1) {
               label = 2;
            } else if (channel == 3) {
               label = 3;
            } else if (channel == 2) {
               label = 4;
            } else if (channel == 4) {
               label = 5;
            } else {
               label = 0;
            }
         } else {
            label = 0;
         }

         chatForm.labelBlinking[label] = unread[channel] && channel != shownChannel;
      }

   }
}

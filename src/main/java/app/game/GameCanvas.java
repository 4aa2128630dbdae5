/*
 * A full-screen Form base class that runs each frame in paintContent. It refreshes screen size and
 * clock, has the subclass paint the game, renders the overlay and the current screen through
 * drawContext, and then, in some game states, draws the touch controls: shaded side panels,
 * labelled buttons and a virtual joystick. Key events are kept as bits in heldKeys, and each press
 * copies them into pressedKeys, which is cleared after every painted frame; isKeyHeld reads both.
 * Pointer events set shared static flags and coordinates, then go to currentScreen when one is
 * set, otherwise to the overridable onPointer hooks.
 */
package app.game;

import java.io.IOException;

import javax.microedition.ui.CanvasGraphics;
import javax.microedition.midlet.MIDlet;

import game.ObjectManager;
import game.SkillBar;
import main.GameData;

public abstract class GameCanvas extends javax.microedition.ui.Form implements Node {

   /**
    * Set by setActive and setSuspended; while true, canInteract and isInteractive return false.
    * The nav watchdog in paintContent also clears it.
    */
   private static boolean suspended = false;
   public static int screenWidth = 176;
   public static int screenHeight = 220;
   public static long currentTime = 0L;
   /**
    * Position of the last press, reset to -1,-1 on release; drags do not update it, so the
    * joystick range test uses where the press began.
    */
   public static int[] pointerPos = new int[2];
   public static short leftPanelWidth = 100;
   public static short rightPanelWidth = 80;
   /**
    * Added to the y of both the hit areas in hitTestButton and the drawn buttons, so the two stay
    * aligned.
    */
   private static int buttonOffsetY = 0;
   public static int joystickX = 50;
   /**
    * Recomputed from main.GameCanvas.screenHeight on every frame that draws the joystick.
    */
   public static int joystickY = main.GameCanvas.screenHeight - 100;
   public static int joystickRange = 60;
   public static int joystickSize = 30;
   /**
    * Radius in pixels that the drawn knob may move from the joystick centre.
    */
   private static int knobMaxDistance = 45;
   /**
    * Pixel buffer for one 32x32 shade tile (32 * 32 = 1024).
    */
   private static int[] shadePixels = new int[1024];
   private static javax.microedition.ui.Image shadeTile;
   private static int shadeColor;
   public MIDlet midlet;
   public Form currentScreen;
   public Form overlay;
   /**
    * Time of the last keyPressed, used for the one-second repeat window in isKeyHeld.
    */
   private long lastKeyTime;
   /**
    * Copy of heldKeys taken at each key press and zeroed after each painted frame, so it shows a
    * new press for one frame.
    */
   public int pressedKeys;
   /**
    * Bits 0 to 9 are digits 0 to 9, bits 10 to 14 are game actions, 15 is '*', 16 is '#', and bits
    * 17 to 19 are the other key codes handled in keyPressed.
    */
   public int heldKeys;
   /**
    * Set by each key press and cleared the first time isKeyHeld reports a key, which lets the
    * first query through while a screen is open.
    */
   private boolean keyFresh;
   private UiRenderer drawContext;
   private javax.microedition.ui.Image ballImage;
   public javax.microedition.ui.Image ball1Image;
   private javax.microedition.ui.Image knobImage;
   private javax.microedition.ui.Image buttonImage;
   private javax.microedition.ui.Image arrowImage;
   /**
    * Where the joystick knob is drawn; it stays unchanged when a press begins outside the joystick
    * range.
    */
   private int knobX;
   private int knobY;
   public boolean actionHeld;
   public static int pointerX = 0;
   public static int pointerY = 0;
   public static boolean pointerPressed;
   public static boolean pointerDragged;
   public static boolean pointerReleased;
   private static boolean pointerDown;


   public GameCanvas(MIDlet midlet) {
      this.drawContext = null;
      this.ballImage = null;
      this.ball1Image = null;
      this.knobImage = null;
      this.buttonImage = null;
      this.arrowImage = null;
      this.knobX = 0;
      this.knobY = 0;
      this.heldKeys = 0;
      this.keyFresh = true;
      this.pressedKeys = 0;
      this.midlet = midlet;
      // Turned on in the constructor, before the first frame is painted.
      enableFullScreen();
   }

   // 用半透明黑色平铺遮盖指定区域
   private static void fillShade(CanvasGraphics g, int x, int width, int bottom) {
      // The tile is rebuilt on every call. Integer.MIN_VALUE is 0x80000000 as ARGB, which is black
      // at alpha 128.
      shadeTile = null;
      shadeColor = Integer.MIN_VALUE;

      for(int i = 0; i < shadePixels.length; ++i) {
         shadePixels[i] = shadeColor;
      }

      shadeTile = javax.microedition.ui.Image.createFromRgb(shadePixels, 32, 32);
      int left;
      // The area is clipped to the graphics clip on the left, right and bottom; the top is clipped
      // to the clip y but never above 0.
      if(x > g.getClipX()) {
         left = x;
      } else {
         left = g.getClipX();
      }

      int top;
      if(g.getClipY() < 0) {
         top = 0;
      } else {
         top = g.getClipY();
      }

      int right;
      if(x + width > g.getClipWidth() + g.getClipX()) {
         right = g.getClipWidth() + g.getClipX();
      } else {
         right = x + width;
      }

      if(bottom > g.getClipHeight() + g.getClipY()) {
         bottom = g.getClipHeight() + g.getClipY();
      }

      int offset;
      // Draws whole 32-pixel tiles. With left 0 and right 100, columns start at 0, 32 and 64 and
      // cover up to 96.
      for(offset = left; offset <= right - 32; offset += 32) {
         for(int tileY = top; tileY <= bottom - 32; tileY += 32) {
            g.drawImage(shadeTile, offset, tileY, 20);
         }
      }

      // Right-edge remainder: with left 0 and right 100 this gives 4, so a 4-pixel-wide strip goes
      // at x 96 for each full row.
      offset = (right - left) % 32;
      int size;
      if(offset > 0) {
         size = (bottom - top) >> 5;

         for(int row = 0; row < size; ++row) {
            UiRenderer.drawAnchoredImage(g, shadeTile, 0, 0, offset, 32, 0, right - offset, top + (row << 5));
         }
      }

      // Bottom-edge remainder, drawn as a strip under each full column.
      size = (bottom - top) % 32;
      if(size != 0) {
         int count = (right - left) >> 5;

         for(int col = 0; col < count; ++col) {
            UiRenderer.drawAnchoredImage(g, shadeTile, 0, 0, 32, size, 0, left + (col << 5), bottom - size);
         }
      }

      // The corner left over when both remainders are non-zero.
      if(size > 0 && offset > 0) {
         UiRenderer.drawAnchoredImage(g, shadeTile, 0, 0, offset, size, 0, right - offset, bottom - size);
      }

   }

   public static void setSuspended(boolean value) {
      suspended = value;
   }

   /**
    * Returns 1, 2 or 3 for the three touch buttons and 0 for none. With screen 176x220, right
    * panel 80 and offset 0: x in 97..175 and y in 6..74 gives 1; x in 96..176 and y in 85..155
    * gives 2; x in 0..100 and y in -50..30 gives 3. The first test uses strict bounds and the
    * others inclusive ones.
    */
   public static int hitTestButton(int x, int y) {
      if(x > screenWidth - rightPanelWidth && y > screenHeight - 215 + buttonOffsetY && x < screenWidth - rightPanelWidth + 80 && y < screenHeight - 215 + 70 + buttonOffsetY) {
         return 1;
      } else if(x >= screenWidth - rightPanelWidth && x <= screenWidth - rightPanelWidth + 80 && y >= screenHeight - 135 + buttonOffsetY && y <= screenHeight - 135 + 70 + buttonOffsetY) {
         return 2;
      } else {
         return x >= 0 && x <= 100 && y >= screenHeight - 240 - 30 + buttonOffsetY && y <= screenHeight - 240 + 50 + buttonOffsetY?3:0;
      }
   }

   public static boolean isSuspended() {
      return suspended;
   }

   @Override
   public final Node getParent() {
      return null;
   }

   /** The canvas is the root: leaving it has nothing to clear. */
   @Override
   public void update() {}

   /**
    * Gives the same result as isInteractive.
    */
   public final boolean canInteract() {
      return !suspended && (this.currentScreen == null || Form.isNavEnabled());
   }

   public void onPointerDragged(int y) {}

   public void onPointerReleased(int x, int y) {}

   /**
    * A form with a template becomes the overlay; any other form, or null, replaces currentScreen.
    * A null argument therefore never clears the overlay.
    */
   @Override
   public final void setScreen(Form form) {
      if(form != null && form.template != null) {
         this.overlay = form;
      } else {
         this.currentScreen = form;
      }

      if(form != null) {
         form.hasOpenAction = true;
         form.setContainer(this);
      }

   }

   public final void setDrawContext(UiRenderer renderer) {
      this.drawContext = renderer;
   }

   public abstract void paintGame(CanvasGraphics g);

   public abstract void paintLayer(CanvasGraphics g, boolean fullScreen);

   public void onPointerPressed(int x, int y) {}

   public void onPostPaint(CanvasGraphics g) {}

   /**
    * Turns form navigation on or off only while a screen is open, but always updates suspended.
    */
   public final void setActive(boolean active) {
      if(this.currentScreen != null) {
         Form.setNavEnabled(active);
      }

      suspended = !active;
   }

   @Override
   public final void pointerPressed(int x, int y) {
      pointerDown = true;
      pointerPressed = true;
      pointerDragged = false;
      pointerReleased = false;
      pointerX = x;
      pointerY = y;
      pointerPos[0] = x;
      pointerPos[1] = y;
      // While the hero is auto-walking, the press is still recorded but no screen or subclass
      // receives it.
      if(!SkillBar.getInstance().autoWalking) {
         if(this.currentScreen != null) {
            this.currentScreen.onPointer(x, y);
         } else {
            this.onPointerPressed(x, y);
         }
      }

   }

   @Override
   public final void keyPressed(int keyCode) {
      // Every press restarts the one-second window checked by isKeyHeld and makes the next query
      // fresh again.
      this.lastKeyTime = currentTime;
      this.keyFresh = true;
      int action;

      // Codes 48 to 57 are the characters '0' to '9', so digit n sets bit n; 35 is '#' and 42 is
      // '*'.
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         this.heldKeys |= 262144;
         break ;
      case -21:
      case -6:
      case 21:
         this.heldKeys |= 131072;
         this.actionHeld = true;
         break ;
      case -8:
         this.heldKeys |= 524288;
         break ;
      case 35:
         this.heldKeys |= 65536;
         break ;
      case 42:
         this.heldKeys |= 32768;
         break ;
      case 48:
         this.heldKeys |= 1;
         break ;
      case 49:
         this.heldKeys |= 2;
         break ;
      case 50:
         this.heldKeys |= 4;
         break ;
      case 51:
         this.heldKeys |= 8;
         break ;
      case 52:
         this.heldKeys |= 16;
         break ;
      case 53:
         this.heldKeys |= 32;
         break ;
      case 54:
         this.heldKeys |= 64;
         break ;
      case 55:
         this.heldKeys |= 128;
         break ;
      case 56:
         this.heldKeys |= 256;
         break ;
      case 57:
         this.heldKeys |= 512;
         break ;
      }

      // 未按数字键时，按游戏动作设置按键位
      if(!hasSoftKey()) {
         // Game action 6 first clears every other held bit, so it is held alone.
         action = getGameAction(keyCode);
         switch(action) {
         case 1:
            this.heldKeys |= 1024;
            break;
         case 2:
            this.heldKeys |= 4096;
            break;
         case 5:
            this.heldKeys |= 8192;
            break;
         case 6:
            this.heldKeys = 0;
            this.heldKeys |= 2048;
            break;
         case 8:
            this.heldKeys |= 16384;
         }
      }

      // Pressed and held bits match until the next frame clears pressedKeys.
      this.pressedKeys = this.heldKeys;
   }

   @Override
   public final void pointerReleased(int x, int y) {
      pointerPressed = false;
      pointerDragged = false;
      pointerReleased = true;
      pointerDown = false;
      // Only currentScreen is notified of the release; an overlay gets no pointer events.
      if(this.currentScreen != null) {
         this.currentScreen.onPointerRelease();
      } else {
         this.onPointerReleased(x, y);
      }

      // Reset after the handlers run, so they can still read the press position.
      pointerPos[0] = -1;
      pointerPos[1] = -1;
   }

   @Override
   public final void paintContent(CanvasGraphics g) {
      try {
         int distance;
         // Size and clock are refreshed before paintGame so the subclass sees this frame's values.
         screenWidth = javax.microedition.GameCore.getWidth();
         screenHeight = getContentHeight();
         currentTime = System.currentTimeMillis();
         this.paintGame(g);
         // The overlay is drawn before currentScreen, so the screen paints over it.
         if(this.overlay != null) {
            this.overlay.renderWith(g, this.drawContext);
         }

         if(this.currentScreen != null) {
            this.currentScreen.renderWith(g, this.drawContext);
            if(this.getTopScreen() != null && this.getTopScreen().isFullScreen()) {
               this.paintLayer(g, true);
            }
         }

         this.onPostPaint(g);
         // Cleared after onPostPaint, so anything painted this frame can still read the new press.
         this.pressedKeys = 0;
         if(this.currentScreen != null) {
            // Watchdog: navigation left off for 500 frames in a row is switched back on and the
            // suspension lifted. Any frame with it on resets the count.
            if(!Form.isNavEnabled()) {
               ++Form.navDisabledFrames;
               if(Form.navDisabledFrames >= 500) {
                  Form.setNavEnabled(true);
                  suspended = false;
               }
            } else {
               Form.navDisabledFrames = 0;
            }
         }

         if(main.GameCanvas.gameState == 4 || main.GameCanvas.gameState == 7 || main.GameCanvas.gameState == 2 || main.GameCanvas.gameState == 100) {
            // Shades both side panels only while the screen shown is full screen or in a
            // full-screen chain.
            if(this.currentScreen != null && (this.currentScreen.isFullScreen() || this.currentScreen.isFullScreenChain())) {
               fillShade(g, 0, leftPanelWidth, screenHeight);
               fillShade(g, screenWidth - rightPanelWidth, rightPanelWidth, screenHeight);
            }

            // Images load lazily and each only once. A failed load is printed and left null, so it
            // is tried again on the next frame.
            try {
               if(this.ballImage == null) {
                  this.ballImage = javax.microedition.ui.Image.createFromPath("/ball.png");
               }

               if(this.ball1Image == null) {
                  this.ball1Image = javax.microedition.ui.Image.createFromPath("/ball1.png");
               }

               if(this.knobImage == null) {
                  this.knobImage = javax.microedition.ui.Image.createFromPath("/ball2.png");
               }

               if(this.buttonImage == null) {
                  this.buttonImage = javax.microedition.ui.Image.createFromPath("/ball3.png");
               }

               if(this.arrowImage == null) {
                  this.arrowImage = javax.microedition.ui.Image.createFromPath("/arrow1.png");
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            String label;
            // With a screen open the label depends on whether the focused item is an Image; with
            // none it depends on whether the current target is dead.
            if(this.getTopScreen() != null) {
               if(this.getTopScreen().getFocusItem() instanceof Image) {
                  label = "输入";
               } else {
                  label = "确定";
               }
            } else if(ObjectManager.target != null && ObjectManager.target.dead) {
               label = "攻击";
            } else {
               label = "确定";
            }

            // The confirm button is hidden only in game state 7 with no screen open.
            if(main.GameCanvas.gameState != 7 || this.getTopScreen() != null) {
               g.setColor(16776960);
               g.drawImage(this.buttonImage, screenWidth - rightPanelWidth + 40, screenHeight - 100 + buttonOffsetY, 3);
               GameData.drawOutlinedText(g, label, screenWidth - rightPanelWidth + 40, screenHeight - 92 + buttonOffsetY, 0, -14017, 33);
            }

            // Target switching, menu and the arrow appear only in state 4 with no screen open.
            if(main.GameCanvas.gameState == 4 && this.getTopScreen() == null) {
               g.drawImage(this.buttonImage, 55, screenHeight - 230 + buttonOffsetY, 3);
               GameData.drawOutlinedText(g, "切换", 55, screenHeight - 230 + buttonOffsetY, 0, -14017, 33);
               GameData.drawOutlinedText(g, "目标", 55, screenHeight - 235 + main.GameCanvas.instance.gameFont.getHeight() + buttonOffsetY, 0, -14017, 33);
               g.drawImage(this.buttonImage, screenWidth - rightPanelWidth + 40, screenHeight - 180 + buttonOffsetY, 3);
               GameData.drawOutlinedText(g, "菜单", screenWidth - rightPanelWidth + 40, screenHeight - 180 + 8 + buttonOffsetY, 0, -14017, 33);
               g.drawImage(this.arrowImage, screenWidth - 5, screenHeight - 20, 40);
            }

            if(this.getTopScreen() != null) {
               g.drawImage(this.buttonImage, screenWidth - rightPanelWidth + 40, screenHeight - 180, 3);
               GameData.drawOutlinedText(g, "返回", screenWidth - rightPanelWidth + 40, screenHeight - 180 + 8, 0, -14017, 33);
            }

            joystickY = main.GameCanvas.screenHeight - 100;
            g.drawImage(this.ballImage, joystickX, joystickY, 3);
            // With no press or drag in progress the knob returns to the centre. If the press began
            // inside the range it follows the pointer but is held within knobMaxDistance. Example:
            // centre (50,120) and pointer (110,200) give distance 100, so the knob goes to
            // (50+45*60/100, 120+45*80/100) = (77,156).
            if(!pointerDragged && !pointerPressed) {
               this.knobX = joystickX;
               this.knobY = joystickY;
            } else if(pointerPos[0] < joystickX + joystickRange && pointerPos[1] > joystickY - joystickRange && pointerPos[1] < joystickY + joystickRange) {
               distance = (int)Math.sqrt((long)((pointerX - joystickX) * (pointerX - joystickX) + (pointerY - joystickY) * (pointerY - joystickY)));
               if(distance < knobMaxDistance) {
                  this.knobX = pointerX;
                  this.knobY = pointerY;
               } else {
                  this.knobX = joystickX + knobMaxDistance * (pointerX - joystickX) / distance;
                  this.knobY = joystickY + knobMaxDistance * (pointerY - joystickY) / distance;
               }
            }

            g.drawImage(this.knobImage, this.knobX, this.knobY, 3);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The bit is shifted out of both words, so a new press and a key still held both count.
    */
   public final boolean isKeyHeld(byte bit) {
      // 界面打开时，已处理过的按键在1秒内不再触发
      if (this.keyFresh || this.currentScreen == null || this.pressedKeys != 0 || currentTime - this.lastKeyTime >= 1000L) {
         if((this.pressedKeys >>> bit & 1) == 1) {
            this.keyFresh = false;
            return true;
         } else if((this.heldKeys >>> bit & 1) == 1) {
            this.keyFresh = false;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public final void onKeyUp(int keyCode) {
      int action;
      // The masks are complements of the bits set in keyPressed; for example -2 is ~1, which
      // clears digit 0.
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         this.heldKeys &= ~262144;
         break;
      case -21:
      case -6:
      case 21:
         this.heldKeys &= ~131072;
         this.actionHeld = false;
         break;
      case -8:
         this.heldKeys &= ~524288;
         break;
      case 35:
         this.heldKeys &= ~65536;
         break;
      case 42:
         this.heldKeys &= ~32768;
         break;
      case 48:
         this.heldKeys &= -2;
         break;
      case 49:
         this.heldKeys &= -3;
         break;
      case 50:
         this.heldKeys &= -5;
         break;
      case 51:
         this.heldKeys &= -9;
         break;
      case 52:
         this.heldKeys &= -17;
         break;
      case 53:
         this.heldKeys &= -33;
         break;
      case 54:
         this.heldKeys &= -65;
         break;
      case 55:
         this.heldKeys &= -129;
         break;
      case 56:
         this.heldKeys &= -257;
         break;
      case 57:
         this.heldKeys &= -513;
      }

      boolean hasActionKeys;
      // The game action of the released key is looked up only while some bit from 10 up is set in
      // heldKeys or pressedKeys.
      if((this.heldKeys & -1024) <= 0 && (this.pressedKeys & -1024) <= 0) {
         hasActionKeys = false;
      } else {
         hasActionKeys = true;
      }

      if(hasActionKeys) {
         action = getGameAction(keyCode);
         switch(action) {
         case 1:
            this.heldKeys &= -1025;
            break;
         case 2:
            this.heldKeys &= -4097;
            break;
         case 5:
            this.heldKeys &= -8193;
            break;
         case 6:
            this.heldKeys &= -2049;
            break;
         case 8:
            this.heldKeys &= -16385;
         }
      }

   }

   /**
    * Only the y coordinate is passed on; x is kept in the static pointerX.
    */
   @Override
   public final void pointerDragged(int x, int y) {
      pointerPressed = false;
      pointerDragged = true;
      pointerReleased = false;
      pointerX = x;
      pointerY = y;
      if(this.currentScreen != null) {
         this.currentScreen.onPointerDrag(y);
      } else {
         this.onPointerDragged(y);
      }

   }

   public final Form findScreen(String name) {
      return this.currentScreen != null?this.currentScreen.findFormGlobally(name):null;
   }

   public final Form findChild(String name) {
      if(this.currentScreen != null) {
         // Matches currentScreen's own name first, then searches its siblings.
         return name.equals(this.currentScreen.getName())?this.currentScreen:this.currentScreen.findSiblingByName(name);
      } else {
         return null;
      }
   }

   /**
    * Calls setScreen(null) on each node from the top screen up the parent chain and stops when
    * getParent returns null.
    */
   public final void detachAll() {
      Node node;
      for(node = this.getTopScreen(); node != null; node = node.getParent()) {
         node.setScreen(null);
      }

   }

   public final boolean isInteractive() {
      return !suspended && (this.currentScreen == null || Form.isNavEnabled());
   }

   public final void clearKeys() {
      this.pressedKeys = 0;
      this.heldKeys = 0;
   }

   public final boolean hasKeys() {
      return this.heldKeys != 0 || this.pressedKeys != 0;
   }

   /**
    * Index of the lowest bit set in either word, or -1. Example: heldKeys 0 and pressedKeys 32
    * give 5.
    */
   public final int firstKeyIndex() {
      int index = -1;

      for(int bit = 0; bit < 32; ++bit) {
         if((this.heldKeys >> bit & 1) != 0 || (this.pressedKeys >> bit & 1) != 0) {
            index = bit;
            break;
         }
      }

      return index;
   }

   /**
    * Mask 1023 covers bits 0 to 9, the digit keys, in either word.
    */
   public final boolean hasSoftKey() {
      return (this.heldKeys & 1023) != 0 || (this.pressedKeys & 1023) != 0;
   }

   public final Form getScreen() {
      return this.currentScreen;
   }

   public final Form getTopScreen() {
      return this.currentScreen != null?this.currentScreen.getRoot():null;
   }
}

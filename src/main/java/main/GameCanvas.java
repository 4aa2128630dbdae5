/*
 * Drives the whole client from one canvas. A thread in run() polls the socket connection, paces
 * frames to about frameDelay milliseconds and calls repaint. paintGame then dispatches on the
 * static gameState: 0 logos and sound prompt, 1 staged resource loading, 2 main menu, 3 map
 * loading, 4 play, 7 world map, 8 intro verses, 9 exit confirmation, 10 promotion screen. Scripted
 * forms report user actions as colon-separated strings to onAction, which sends them as socket
 * commands, opens a server through connectServer, or passes them to handleCommand for local work
 * such as chat, settings, skill-bar editing and login flows queued on MessageQueue. Most state is
 * static and shared with other classes, and settings, credentials, the last server and the
 * skill-bar layout live in named records through GameData; the constructor reads them and must run
 * before startThread begins the loop.
 */
package main;

import game.Avatar;
import game.Creature;
import game.Entity;
import game.InputState;
import game.ObjectManager;
import game.Player;
import game.Chariot;
import game.SkillBar;
import game.Unit;

import app.fetch.ContentLoader;
import net.SocketClient;

import game.sprite.SpriteCache;

import app.game.Callback;
import app.game.Form;
import app.game.FormNode;
import app.game.ItemPainter;
import app.game.MenuItem;
import app.game.TableBox;
import app.game.Layout;
import app.game.UiRenderer;
import com.lannonia.painter.PainterFactory;

import app.map.PacketCodec;
import app.map.MapView;
import app.map.TileMap;
import app.map.WorldMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.ui.Display;
import javax.microedition.ui.Image;
import javax.microedition.ui.Font;
import javax.microedition.ui.CanvasGraphics;
import javax.microedition.midlet.MIDlet;

/**
 * Serves at once as the canvas, as the Callback that receives form actions in onAction, as the
 * ItemPainter that draws extras into selected forms through paintItem, and as the Runnable driving
 * the frame loop. instance and self both point to the single object set up by the constructor.
 */
public final class GameCanvas extends app.game.GameCanvas implements Callback, ItemPainter, Runnable {
    public static String gameName;
    public static byte jadType;
    /**
     * Pixel gap between the nine quick-slot cells, set in layoutSmallMap as (screenWidth -
     * sideBarWidth - cellSize * 9) / 8. A 320 px screen gives (320 - 80 - 189) / 8 = 6, and a 128
     * px screen gives (128 - 2 - 126) / 8 = 0.
     */
    public static byte slotGap;
    /**
     * Frame counter bumped at the top of every paintGame. Animation tiles use frameCount % 3, the
     * clock refreshes on multiples of 50, unread lamps blink on multiples of 4 and queued forms
     * advance on even frames. subState 1 calls resetGame(0) once the counter reaches 600.
     */
    public static int frameCount;
    /**
     * Root in-game menu form, created at load step 5 and filled from the platform's mainMenu XML
     * at step 7. Play shows it on key 18 or touch button 1, and findForm searches it after the
     * open screens.
     */
    public static Form mainForm;
    /**
     * Taken from settings[23] by applySettings and true when that byte is 0.
     */
    public static boolean hideSmallMap;
    public static boolean spareFlag;
    public static boolean auxFlag;
    public static String gameGroup;
    /**
     * Set in each play frame in which no form covers the map.
     */
    public static boolean mapDrawn;
    public static String platformName;
    public static boolean showScore;
    /**
     * hitCount and missCount are printed in the score panel while showScore is set; map loading
     * step 10 zeroes all three along with the cursor and the progress marker.
     */
    public static int hitCount;
    public static GameCanvas instance;
    /**
     * Counts consecutive play frames whose cost exceeded frameDelay. The lag warning fires once
     * this passes 250, and any faster frame resets it to 0.
     */
    private static int slowFrames;
    public static int missCount;
    /**
     * Set by parseUserInfo only for a response with a non-default userId and an hRet other than
     * "1". Charge, login and SMS paths first queue an account LoginFlow (type 10 or 17) while it
     * is false.
     */
    public static boolean hasAccount;
    /**
     * Raised when lookNpc starts a route, and cleared on pointer release during play.
     */
    public static boolean pathPending;
    public static Hashtable templateValues;
    public static Hashtable templatePieces;
    /**
     * When true, connectServer also sends three follow-up commands and switches to map loading
     * (state 3) right after connecting. showLogon and the logon command clear it; menu entry 59
     * sets it for a direct reconnect to the last server.
     */
    public static boolean loginPending;
    public static boolean connected;       // 0x01001016 received
    public static boolean iconPopups;
    public static boolean walking;
    public static boolean attackAlert;
    public static boolean backupFlag;
    public static byte uiCacheLimit;
    /**
     * Tip lines drawn at the top of the map-loading screen. setState(3) picks a random tip and
     * wraps it with splitToScreen only while this is null, and setState(4) clears it so the next
     * load gets a fresh tip.
     */
    public static String[] loadingLines;
    /**
     * Queue of names of the form "formName.childName" that run() works through on even frames.
     * With no screen open it opens formName and keeps the entry; with a screen open it removes the
     * entry, focuses the child and sends it a pointer tap. A name that matches no form empties the
     * whole queue.
     */
    public static Vector pendingForms;
    public static int cnWidth;
    /**
     * True once the "old" record or a finished connectServer supplies loginInfo. showLogon then
     * offers the remembered server, and menu entry 59 connects to it without asking.
     */
    private static boolean hasLastLogin;
    /**
     * Set by the login commands and by menu entry 59. The next connectServer stores the chosen
     * server under the "subgame" and "old" records and clears this flag.
     */
    private static boolean loginRequested;
    /**
     * Step counter shared by two states: state 1 counts 0 to 34 while resources load, and state 3
     * counts percent from 0 to 100 or more. setState(3), setState(4) and leaveGame(0) reset it.
     */
    private static int loadStep;
    private static Image tipImage;
    private static Image bgImage;
    /**
     * Work awaiting a result, polled by onPostPaint. 7 is the HTTP download started by htp, 4 and
     * 5 are SMS batches started by send and sms, and -1 means nothing is pending.
     */
    private static byte pendingAction;
    /**
     * Sound preference from the sound prompt, or settings[10] == 0 during play. setState(2) and
     * setState(4) call soundPlayer.select(0) only while it is true.
     */
    private static boolean soundOn;
    /**
     * Draws the minimap background image when settings[22] is 0.
     */
    private static boolean showMiniMap;
    private static boolean redrawPending;
    /**
     * Built in the constructor only when jadType is not 0, so each use is guarded by a null check.
     * The indexes 0 and 1 passed to select refer to the entries of midiSources.
     */
    private static ResourcePool soundPlayer;
    /**
     * mapW/mapH, mapLeft/mapTop and mapCenterX/Y describe the minimap square in screen pixels and
     * are all set by layoutSmallMap. mapOffX/mapOffY shift projected tile positions so the view
     * unit lands on the square's centre.
     */
    private static short mapW;
    private static short mapH;
    private static short mapCenterX;
    private static short mapCenterY;
    private static short mapOffX;
    private static short mapOffY;
    private static short mapLeft;
    private static short mapTop;
    /**
     * Font height read in the constructor; the chat panel height, loading text and soft-key labels
     * are spaced by it.
     */
    public static int lineHeight;
    public static GameCanvas self;
    /**
     * Current screen state, read by paintGame, the pointer handlers and applySettings. In this
     * class only setState and sendWorldMap (state 7) assign it, and leaveGame goes through
     * setState.
     */
    public static byte gameState;
    /**
     * Play sub-state: 0 is normal play, and 1 shows a fixed overlay panel that returns to 0
     * through resetGame after 600 frames.
     */
    public static byte subState;
    /**
     * Current server socket. onAction's "c" prefix and connectServer replace it, setState(2) drops
     * the reference, and onPostPaint leaves the game once it reports closed.
     */
    public static SocketClient connection;
    public static String smsContent;
    public static String passportUser;
    public static String passportPassword;
    public static String newPassword;
    public static String channelId;
    /**
     * Target frame time in milliseconds. run() waits for the rest of it after each iteration, and
     * a frame that costs more counts toward the lag warning.
     */
    private static int frameDelay = 120;
    /**
     * Passed to setDrawContext; tiles, digits and panel frames throughout this class are drawn
     * through it.
     */
    public static GameData drawHelper = new GameData();  // 图片处理
    public static String emptyText = "";
    /**
     * Record name for the skill-bar layout: the current role id as a decimal string. loadSkillData
     * and both save methods set it before reading or writing.
     */
    private static String recordKey = "";
    private static String setKey = "set";       // 设置信息索引
    private static String httpKey = "http";     // 保存cmwap和cmnet的
    private static String subgameKey = "subgame";
    private static String oldKey = "old";
    private static String oldRoleKey = "oldRole";
    private static String nettipKey = "nettip";
    public static String phoneKey = "PHONE";    // 电话号码索引
    /**
     * Top-bar queue of element pairs, a type digit string followed by the text. addMessage puts
     * types 0 and 1 here, and onPostPaint scrolls the head pair and removes it after its passes.
     */
    public static Vector messageQueue = new Vector();
    /**
     * Bottom-box queue with the same pair layout, used for message types above 1. Each pair is
     * shown for a few frames and then removed.
     */
    private static Vector chatQueue = new Vector();
    /**
     * Pixels the head top-bar message has scrolled leftward. It grows by 5 per frame and returns
     * to 0 once the text has left the screen.
     */
    private static short topBarX = 0;
    private static short spareShort = 0;
    private static short bottomBarTicks = 0;   // 底部消息计时
    public static byte sideBarWidth = 0;       // 快捷按键面板宽
    public static byte cellSize = 0;           // 快捷按键尺寸
    public static boolean compactMode = false;
    /**
     * Fourteen images loaded from /logo/logo0.png through /logo/logo13.png. The array is dropped
     * when the logo sequence ends, so these images are drawn only in state 0.
     */
    private static Image[] logoImages = new Image[14];
    public static String subGameId = "0";
    /**
     * Position of the white marker on the score bar, drawn at progressValue * 60 / progressMax +
     * barX. With the default maximum of 900, a value of 450 sits 30 px into the 60 px bar.
     */
    public static int progressValue = -1;
    public static int progressMax = 900;
    /**
     * Selects the blinking cursor drawn at targetCol/targetRow. -2 hides it; -1, 0 and 1 start its
     * three-frame animation at tiles 211, 208 and 214.
     */
    public static byte cursorFrame = -2;
    public static int targetCol = 0;
    public static int targetRow = 0;
    /**
     * Byte count reported by the flow command in kilobytes through >> 10, so 5120 prints as 5.
     */
    public static int trafficBytes = 0;
    /**
     * The last server. Element 0 is "host:port:subgame:serverName" as given to connectServer, and
     * element 1 is the server name shown in the logon form. The constructor replaces it with the
     * "old" record, which leaves it null when the record is missing.
     */
    private static String[] loginInfo = new String[2];
    /**
     * Time in milliseconds of the last phone-number lookup, read from the PHONE record.
     * checkPhoneTime queues a new lookup once a whole day has passed.
     */
    public static long phoneCheckTime = 0L;
    public static String phoneNumber = "";
    /**
     * Cache sizes for map, monster, player and UI data; the constructor overwrites all four from
     * the heap estimate.
     */
    public static int mapCacheLimit = 5;
    public static byte monsterCacheLimit = 50;
    public static byte playerCacheLimit = 50;
    private static long stampTime = 0L;
    private static int stampIndex = 1;
    /**
     * Two parallel rows, resource paths and their content types, handed with midiPriorities to the
     * ResourcePool.
     */
    private static String[][] midiSources = {{"/hill.mid", "/open.mid"}, {"audio/midi", "audio/midi"}};
    private static int[] midiPriorities = {1, 1};
    private static boolean midiEnabled = true;
    /**
     * When set at the end of map loading, the intro verse animation (state 8) runs instead of
     * play; drawMapLoading clears it on that path.
     */
    public boolean leaving;
    /**
     * Twenty-four option bytes persisted under the "set" record. Per applySettings: 0 is the UI
     * theme, 1 the avatar mode, 2 the attack mode, 3 the chat mode, 4 to 8 the channel blocks, 9
     * the world-channel block, 10 sound (0 means on), 11 the chat line count, 12 the pickup mode,
     * 20 whether to draw others (0 means yes), 21 the auto-skill delay, and 22 and 23 the two
     * minimap flags.
     */
    public byte[] settings;
    /**
     * Drawn with tile 63 above the chat area during play whenever it is above 0; leaveGame clears
     * it.
     */
    public byte hudLevel;
    /**
     * Minimap markers as {x, y, kind}; only kinds 4 (drawn with icon0) and 2 or 5 (drawn with
     * icon1) appear.
     */
    public byte[][] npcPoints;
    public Vector labelHitBoxes;
    /**
     * Owner of the loop. run() keeps going while the current thread equals this field, so
     * stopThread ends the loop by nulling it; volatile lets the loop see that change.
     */
    private volatile Thread gameThread;
    public int topOffset;
    public byte weatherType;
    /**
     * Checked at the start of each paintGame; when it is set the loop thread is stopped and the
     * midlet is told to stop.
     */
    boolean exitRequested;
    private boolean labelWide;
    /**
     * Raw offset of the default time zone in milliseconds, added to currentTime before paintLayer
     * splits the time into hours and minutes.
     */
    private long timeZoneOffset;
    private Image spareImage;
    private Image carrierLogo;
    private Image channelLogo;
    /**
     * Milliseconds the last loop iteration took, measured in run() and compared with frameDelay.
     */
    private long frameCost;
    /**
     * Half-width of the clip that reveals the highlighted menu label. It grows by 5 per frame up
     * to Layout.charWidth * 2 + 5 and restarts from 0 whenever the selection moves.
     */
    private int menuSlide;
    private int menuTop;
    /**
     * While true, the whole minimap block in drawPlayOverlay is skipped.
     */
    private boolean mapReady;
    private TileMap tileMap;
    /**
     * Progress through the logo screens of state 0. A value of 32 or more ends state 0, which is
     * why the sound prompt jumps to 48 on most platforms.
     */
    private int logoStep;
    /**
     * Weather particles indexed as [column][row][0 for x, 1 for y], sized and seeded at load step
     * 3 and moved each frame in drawPlayOverlay.
     */
    private int[][][] dropPoints;
    /**
     * Camera position (credX/credY) and target (credTargetX/credTargetY) of the intro verse
     * animation; drawCredits passes the position to TileMap.setViewOffset each frame.
     */
    private int credX;
    private int credY;
    private int credTargetX;
    private int credTargetY;
    /**
     * Index into the verse colour table while a verse fades in, and the countdown of hold frames
     * during stage 2.
     */
    private int holdTicks;
    /**
     * Number of verses visible; drawCredits adds one each time the colour table has been run
     * through.
     */
    private int pageIndex;
    /**
     * Intro layout: boxHeight is the top gradient band, textY and bottomY place the lower band,
     * and textOffset centres five text lines inside it. All are computed when map loading switches
     * to state 8.
     */
    private int boxHeight;
    private int midY;
    private int bottomY;
    private int textY;
    private int textOffset;
    /**
     * Intro stage: 0 pans toward a preset point, 1 pans to the player, 2 holds, and 3 slides the
     * text band away.
     */
    private byte creditStage;
    private Image smallMapTrim;
    private Image smallMapFrom;
    private Image icon0;
    private Image icon1;
    private Image mapIcon;
    private int nameScroll;
    /**
     * Receives a copy of the player's position when the view moves to a kind-3 unit in game mode
     * 1, and hands that position back when the view returns to the player.
     */
    public Chariot proxyUnit;
    /**
     * Channel, text and id of the latest say or barChat command, stored before the matching chat
     * command is sent.
     */
    public byte sayChannel;
    public String lastSayText;
    public int lastSayId;
    /**
     * Start time for checkTimer, kept in a one-element array. recordTime sets it, and checkTimer
     * zeroes it when it fires.
     */
    private long[] timerStart = new long[1];
    /**
     * Highlighted main-menu entry, an index into the menu code table for this platform or channel.
     */
    private byte menuIndex = 0;
    /**
     * Unit followed by the minimap, the location label, routing and touch input. It starts as the
     * player from SkillBar.getInstance() and is switched by setViewUnit.
     */
    public Unit viewUnit = SkillBar.getInstance();
    private ContentLoader loader = null;
    /**
     * parseUserInfo and parsePhoneInfo treat this initial value as "no account", and restore it
     * together with an empty userKey when a response carries no usable id.
     */
    public String userId = "b10451295";      // 游戏账号ID
    public String userKey = "";              // 游戏用于信息校验
    public byte netType = 1;                 // 区分cmnet和cmwap  wap是0   net是1
    private short sideMargin = 37;
    private byte topBarPasses = 0;
    private byte panelPad = 0;
    /**
     * Top and bottom message colours, indexed by the message type digit.
     */
    private int[] barColors = {16776960, 16777215, 65280, 16711680, 16155629};
    public String[] keyStrings = {"", "", ""};
    public byte chargeOption = 0;            // 充值窗口选择框
    /**
     * Loop iterations since the last keep-alive command. run() sends one carrying currentTime when
     * this reaches 250, and connecting resets it.
     */
    private int idleTicks = 0;
    private Image menuImage = null;
    private Image logonImage = null;            // logon0.png  logon1.png
    private long lastHeartbeat = 0L;         // 账号的心跳检测，一分钟一次
    private int blinkCounter = 0;
    private int marqueeX = 0;
    /**
     * True until the slow-device warning has been shown; once it is false, frame timing is no
     * longer checked.
     */
    private boolean warnedLag = true;
    /**
     * Bounces by 20 between 100 and 235 on the main menu, reversing at the bounds; menu actions
     * reset it to 0.
     */
    private int pulseY = 100;
    private boolean pulseUp = true;
    /**
     * Centre of the minimap projection, recomputed at map loading step 45 from the screen size and
     * the chat line count.
     */
    private int miniMapCenterX = screenWidth - 29;
    private int miniMapCenterY = 0;
    private final int marginA;
    private final int marginB;
    /**
     * Projection from tile coordinates to minimap pixels, set at map loading step 45. tileStepX/Y
     * are per-tile steps scaled by 1000, mapDrawW/H give the drawn size, and mapCols/mapRows give
     * the map size in tiles.
     */
    private int mapOriginX;
    private int mapOriginY;
    private int tileStepX;
    private int tileStepY;
    private int mapDrawW;
    private int mapDrawH;
    private int mapCols;
    private int mapRows;
    /**
     * Frame count of the lookNpc target blink on the minimap. -1 means no blink; lookNpc starts it
     * at 0, and it stops after passing 100.
     */
    private byte targetTimer;
    /**
     * Minimap position of the lookNpc target before the view offset is added.
     */
    private int targetScreenX;
    private int targetScreenY;
    /**
     * Weather grid size. Load step 3 sets it to screenWidth / 16 + 1 columns and screenHeight / 30
     * + 1 rows, for example 16 by 11 on a 240x320 screen.
     */
    private byte snowCols;
    private byte snowRows;
    /**
     * Copy of userId taken after parseUserInfo.
     */
    private String tempName;
    /**
     * Clock digits, refreshed every 50 frames in paintLayer.
     */
    private int clockHour;
    private int clockMin;
    public Font gameFont;     // 默认用的游戏字体，汉字宽度和字体高度在初始化时获取
    /**
     * 1 and 3 for two specific game names and 0 otherwise. It picks the menus, forms, login and
     * charge paths throughout the class.
     */
    public byte platformType;  // 区分平台
    public byte lastRole;      // 选择完角色后的角色下标(服务器上的)

    /**
     * Sets up the font, launch properties, saved records and cache limits, then enters state 0
     * (logos). The loop thread is started separately through startThread.
     */
    public GameCanvas(MIDlet midlet) {
        super(midlet);
        marginA = 50;
        marginB = 25;
        mapOriginX = miniMapCenterX;
        mapOriginY = miniMapCenterY;
        tileStepX = 0;
        tileStepY = 0;
        mapDrawW = 0;
        mapDrawH = 0;
        mapCols = 0;
        mapRows = 0;
        targetTimer = -1;
        targetScreenX = 0;
        targetScreenY = 0;
        snowCols = 17;
        snowRows = 11;
        tempName = "temp";
        clockHour = 0;
        clockMin = 0;
        this.midlet = midlet;
        instance = this;
        // 游戏字体，前两个分别表示风格，后一个对应大小
        gameFont = Font.getFont(64, 0, 8);
        cnWidth = (byte) gameFont.charWidth('\u4e2d');  // 汉字宽度
        lineHeight = (byte) gameFont.getHeight();      // 字体高度
        Layout.setFont(gameFont);
        setDrawContext(drawHelper);
        // The "game" property has the form name-channel and is split at the first hyphen, so
        // "abc-xy" gives gameName "abc" and channelId "xy". When the property is missing, fixed
        // defaults are used; when present, the value must contain a hyphen.
        String gameParam = MIDlet.getAppProperty("game");
        if (gameParam == null) {
            gameName = "rhas";
            channelId = "at";
        } else {
            gameName = gameParam.substring(0, gameParam.indexOf("-"));
            channelId = gameParam.substring(gameParam.indexOf("-") + 1, gameParam.length());
        }
        // The "jad" property selects build tier 0, 1 or 2, with 2 as the default. The tier sets
        // the heap requirement below; tier 0 also gets no sound player, skips the sound prompt and
        // leaves out the bar frames in drawUnitInfo.
        String jadParam = MIDlet.getAppProperty("jad");
        if (jadParam == null) {
            jadType = 2;
        } else {
            jadType = Byte.parseByte(jadParam);
        }
        platformType = "rhas".equals(gameName) ? (byte) 1 : "rhdx".equals(gameName) ? (byte) 3 : (byte) 0;
        if ((gameGroup = MIDlet.getAppProperty("gn")) == null) {
            gameGroup = "all_b";
        }
        // Scrolling is enabled unless the "buf" property is present.
        TileMap.scrollEnabled = MIDlet.getAppProperty("buf") == null;
        self = this;
        // Saved passport credentials. When the record is absent passportUser stays null, which
        // menu entry 59 treats as needing a login.
        String[] userRecord = GameData.readStrings("user", 2);
        if (userRecord != null) {
            passportUser = userRecord[0];
            passportPassword = userRecord[1];
        }
        String[] subgameRecord = GameData.readStrings(subgameKey, 1);
        if (subgameRecord != null) {
            subGameId = subgameRecord[0];
        }
        // Platform 3 starts with netType 1; the others restore their saved choice from the "http"
        // record.
        if (platformType == 3) {
            netType = 1;
        } else {
            byte[] httpRecord = GameData.readRawBytes(httpKey);
            if (httpRecord != null) {
                netType = httpRecord[0];
            }
        }
        // The assignment replaces the initial two-element array, so loginInfo becomes null when
        // the "old" record is missing; connectServer allocates a fresh one when it needs it.
        if ((loginInfo = GameData.readStrings(oldKey, 2)) != null) {
            hasLastLogin = true;
        }
        byte[] roleRecord = GameData.readRawBytes(oldRoleKey);
        if (roleRecord != null) {
            lastRole = roleRecord[0];
        }
        // The presence of a "nettip" record, written by the nettip command, turns the network tip
        // off.
        if (GameData.readRawBytes(nettipKey) != null) {
            LoginFlow.showNetTip = false;
        }
        // The PHONE record holds the lookup time as a decimal string, followed by the number.
        String[] phoneRecord = GameData.readStrings(phoneKey, 2);
        if (phoneRecord != null) {
            phoneCheckTime = Long.parseLong(phoneRecord[0]);
            phoneNumber = phoneRecord[1];
        }
        // The platform name with all spaces removed, so "Abc Phone 1" becomes "AbcPhone1"; it is
        // "N/A" when the property is missing.
        String property = System.getProperty("microedition.platform");
        String platform;
        if (property != null) {
            char[] chars = property.toCharArray();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] != ' ') {
                    buffer.append(chars[i]);
                }
            }
            platform = buffer.toString();
        } else {
            platform = "N/A";
        }
        platformName = platform;
        loadLogoImages("/logo/logo");
        if (jadType != 0) {
            // Only builds whose jadType is not 0 get a sound player.
            soundPlayer = new ResourcePool(midiSources[0], midiSources[1], midiPriorities);
        }
        setState((byte) 0);
        // Required heap per tier is 2,560,000, 1,843,200 or 1,126,400 bytes, and spare is the
        // surplus in KB minus 200. For tier 2 with 2,867,200 bytes in total, spare is 300 - 200 =
        // 100, which picks limits of 50/50/50 and a mapCacheLimit of (100 - 100) / 5 = 0.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long required = 0L;
        if (jadType == 2) {
            required = 2560000L;
        } else if (jadType == 1) {
            required = 1843200L;
        } else if (jadType == 0) {
            required = 1126400L;
        }
        int lowMemory = totalMemory < required ? 1 : 0;
        int spare = (int) ((totalMemory - required) / 1024) - 200;
        // The tiers apply only when spare is under 300 and the heap is not below the requirement;
        // every other case, including a heap smaller than required, takes the defaults 100, 50, 50
        // and 20. Within a tier the map cache gets one slot per 5 KB above the tier floor, so
        // spare 250 gives (250 - 100) / 5 = 30.
        if (spare < 300 && lowMemory == 0) {
            if (spare >= 200) {
                uiCacheLimit = 100;
                monsterCacheLimit = 50;
                playerCacheLimit = 50;
                mapCacheLimit = (spare - 100) / 5;
            } else if (spare >= 100) {
                uiCacheLimit = 50;
                monsterCacheLimit = 50;
                playerCacheLimit = 50;
                mapCacheLimit = (spare - 100) / 5;
            } else if (spare >= 80) {
                uiCacheLimit = 30;
                monsterCacheLimit = 50;
                playerCacheLimit = 50;
                mapCacheLimit = (spare - 80) / 5;
            } else if (spare >= 50) {
                uiCacheLimit = 30;
                monsterCacheLimit = 20;
                playerCacheLimit = 20;
                mapCacheLimit = (spare - 50) / 5;
            } else if (spare >= 30) {
                uiCacheLimit = 30;
                monsterCacheLimit = 0;
                playerCacheLimit = 0;
                mapCacheLimit = (spare - 30) / 5;
            } else if (spare >= 0) {
                uiCacheLimit = (byte) spare;
                monsterCacheLimit = 0;
                playerCacheLimit = 0;
                mapCacheLimit = 0;
            } else {
                monsterCacheLimit = 0;
                playerCacheLimit = 0;
                mapCacheLimit = 0;
                uiCacheLimit = 0;
            }
        } else {
            uiCacheLimit = 100;
            monsterCacheLimit = 50;
            playerCacheLimit = 50;
            mapCacheLimit = 20;
        }
    }

    /**
     * Ending the loop relies on run() comparing the current thread with gameThread, so the thread
     * finishes its current iteration before it exits.
     */
    private void stopThread() {
        gameThread = null;
        midlet.stopGame();
    }

    /**
     * Runs the entry at menuIndex in the menu code table for this platform or channel, the same
     * table that paintGame labels. Codes: 0 logon form, 1 help, 2 and 60 about, 3 exit
     * confirmation, 53 LoginFlow type 13, 54 and 58 charging, 55 promotion screen, 56 network
     * selection, 57 account binding, 59 quick start. Other codes do nothing.
     */
    private void runMenuAction() {
        switch (platformType == 1 ? GameData.menuCodesA[menuIndex] : platformType == 3 ? GameData.menuCodesB[menuIndex]
                : "kznet".equals(channelId) ? GameData.menuCodesC[menuIndex] : GameData.menuCodesD[menuIndex]) {
            case 0:
                showLogon();
                break;
            case 1:
                if (platformType == 3) {
                    loadFormByName("/xml/gamehelp_dx.xml");
                    break;
                }
                if ("unicom".equals(channelId)) {
                    loadFormByName("/xml/gamehelp_lt.xml");
                    break;
                }
                loadFormByName("/xml/gamehelp.xml");
                break;
            case 2:
            case 60:
                if (platformType == 1) {
                    loadFormByName("/xml/about_zw.xml");
                    break;
                }
                loadFormByName("/xml/about.xml");
                break;
            case 3:
                setState((byte) 9);
                break;
            case 53:
                MessageQueue.enqueue(new LoginFlow((byte) 13));
                break;
            case 54:
            case 58:
                openCharge();
                break;
            case 55:
                setState((byte) 10);
                break;
            case 56: {
                if (platformType == 3) {
                    loadFormByName("/xml/setCm_dx.xml");
                } else {
                    loadFormByName("/xml/setCm.xml");
                }
                // Focuses the option whose node name equals the current netType, so the form opens
                // on the saved choice.
                Form cmForm = findScreen("cm");
                if (cmForm != null) {
                    FormNode node = cmForm.findByName(String.valueOf(netType));
                    if (node != null) {
                        cmForm.setFocusItem(node);
                    }
                }
                break;
            }
            case 57:
                openBindPage();
                break;
            // Quick start. Without saved credentials it queues login flow 18 and sets
            // loginRequested, so the server picked afterwards is remembered. With a remembered
            // server it connects straight to it with loginPending set, so connectServer continues
            // into map loading. Otherwise it queues login flow 1.
            case 59:
                checkPhoneTime();
                if (passportUser == null) {
                    loginRequested = true;
                    MessageQueue.enqueue(new LoginFlow((byte) 18));
                    break;
                }
                if (hasLastLogin) {
                    loginPending = true;
                    connectServer(new StringBuffer(loginInfo[0]));
                    break;
                }
                MessageQueue.enqueue(new LoginFlow((byte) 1));
                break;
            default:
                break;
        }
    }

    /**
     * Starts charging according to the platform. Platform 0 opens a passport web form through
     * LoginFlow type 7, choosing the form file by channel and passing the passport, game, subgame
     * and channel. Platform 1 refuses while netType is 1 and otherwise queues flow 12, behind flow
     * 10 when no account is known. Platform 3 does the same with flow 17 first. Other platforms do
     * nothing.
     */
    private void openCharge() {
        LoginFlow flow;
        switch (platformType) {
            case 0:
                flow = new LoginFlow((byte) 7);
                flow.setUrl("http://" + LoginFlow.HOST + "/passport/ui?ui="
                        + ("djfc".equals(channelId) ? "dlcharge.xml" : "unicom".equals(channelId) ? "charge_unicom.xml" : "charge.xml")
                        + "&passport=" + passportUser + "&game=" + gameName + "&subgame=" + subGameId + "&chanId=" + channelId);
                break;
            case 1: {
                if (netType == 1) {
                    showMessage("CMNET\u8054\u7f51\u65b9\u5f0f\u4e0d\u80fd\u5145\u503c,\u8bf7\u5728\u4e3b\u83dc\u5355\u5207\u6362CMWAP\u8054\u7f51\u65b9\u5f0f");
                    return;
                }
                // Flow 12 is attached to the account flow through queueType rather than queued on
                // its own.
                LoginFlow queryFlow;
                if (hasAccount) {
                    queryFlow = new LoginFlow((byte) 12);
                } else {
                    queryFlow = new LoginFlow((byte) 10);
                    queryFlow.queueType((byte) 12);
                }
                MessageQueue.enqueue(queryFlow);
                return;
            }
            case 3:
                if (hasAccount) {
                    flow = new LoginFlow((byte) 12);
                    break;
                }
                flow = new LoginFlow((byte) 17);
                flow.queueType((byte) 12);
                break;
            default:
                return;
        }
        MessageQueue.enqueue(flow);
    }

    /**
     * Queues a LoginFlow of type 7 with mode 0, aimed at the passport bind form; shared by menu
     * code 57 and the lo2 command.
     */
    private static void openBindPage() {
        LoginFlow flow = new LoginFlow((byte) 7);
        flow.mode = 0;
        flow.setUrl("http://" + LoginFlow.HOST + "/passport/ui?ui=bind.xml");
        MessageQueue.enqueue(flow);
    }

    /**
     * Parses ChatMessages.lastText as form markup and inserts it first in the "prichart" table of
     * the "bar" form. childCount is cut back to 9 beforehand, so older rows past that point drop
     * out. Nothing happens when no screen is open or the form or table is missing.
     */
    private void addBarChat() {
        if (getTopScreen() != null) {
            Form barForm = getTopScreen().findFormGlobally("bar");
            if (barForm != null) {
                FormNode node = barForm.findByName("prichart");
                if (node != null && node instanceof TableBox) {
                    FormNode line = FormNode.parse(UiRenderer.utf8Stream(ChatMessages.lastText), self, self);
                    if (((TableBox) node).childCount > 9) {
                        ((TableBox) node).childCount = 9;
                    }
                    ((TableBox) node).insertChild(line, 0);
                }
            }
        }
    }

    /**
     * Builds the promotion address for the exit and promotion screens from platformType and
     * channelId. Platform 0 has fixed addresses for a few channels and a parameterised one for the
     * rest; platforms other than 0, 1 and 3 get an empty string.
     */
    private String buildPromoUrl() {
        StringBuffer buffer = new StringBuffer();
        switch (platformType) {
            case 0: {
                if ("sy".equals(channelId)) {
                    buffer.append("http://zq.17sy.com/jzol/?p=slcy004");
                    break;
                }
                if (channelId.startsWith("dj")) {
                    buffer.append("http://zt.d.cn/a091111_netgame_forum_promotion/index.pih?fid=3715&cid=108");
                    break;
                }
                if ("yw12".equals(channelId)) {
                    buffer.append("http://game.sina.cn/?from=7511");
                    break;
                }
                if ("jyw".equals(channelId)) {
                    buffer.append("http://9Game.CN/Url.Aspx?Id=418&Type=Go");
                    break;
                }
                // The generic address carries game, subgame and channel as query parameters, plus
                // the passport name when one is known.
                if (!"uc".equals(channelId) && !"uc1".equals(channelId) && !"uc2".equals(channelId)) {
                    buffer.append("http://games.example/more?");
                    buffer.append("game=").append(gameName);
                    buffer.append("&subgame=").append(subGameId);
                    if (passportUser != null) {
                        buffer.append("&passport=").append(passportUser);
                    }
                    buffer.append("&chanId=").append(channelId);
                    break;
                }
                buffer.append("http://g.uc.cn");
                break;
            }
            case 1: {
                buffer.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                break;
            }
            case 3: {
                buffer.append("http://wapgame.189.cn");
                break;
            }
            default:
                break;
        }
        return buffer.toString();
    }

    /**
     * Packs the ten custom theme colours (palette 4) into the "SetUi" record as three bytes each,
     * red then green then blue. 0x12AB34 is stored as 0x12, 0xAB, 0x34, and load step 15 rebuilds
     * the ints in the same order.
     */
    private static void saveUiColors() {
        byte[] colors = new byte[30];
        for (int i = 0; i < 10; i++) {
            colors[i * 3 + 0] = (byte) (FormNode.palettes[4][i] >> 16 & 0xff);
            colors[i * 3 + 1] = (byte) (FormNode.palettes[4][i] >> 8 & 0xff);
            colors[i * 3 + 2] = (byte) (FormNode.palettes[4][i] & 0xff);
        }
        GameData.saveBytes(colors, "SetUi");
    }

    /**
     * Syncs the six channel toggles in the chat form's "set" panel with settings[4..9], giving
     * value "1" to blocked channels, then opens the chat form on the channel last shown.
     */
    private void openChatForm() {
        Form setForm = ChatMessages.chatForm.findChildByName("set");
        // Each toggle node is named by its option index, 4 to 9.
        for (int i = 4; i < 10; i++) {
            ((app.game.Image) setForm.findByName(Integer.toString(i))).setDisplayText(settings[i] == 1 ? "\u5173" : "\u5f00");
            ((app.game.Image) setForm.findByName(Integer.toString(i))).setValue(settings[i] == 1 ? "1" : "0");
        }
        setScreen(ChatMessages.chatForm);
        ChatMessages.selectChannel(ChatMessages.shownChannel);
        setActive(true);
        clearKeys();
    }

    /**
     * Builds the quick-key editor. It collects learned active skills (points above 0 and a
     * non-zero skillKind) as "0:name:title:icon", usable items the same way with type 1, then
     * every fixed entry of GameData.skillEntries. It lays them out nine cells per row, puts the
     * rows into skillKey.xml at $fun, and finally labels each slot item of the "ssk" form from the
     * current skill-bar slots.
     */
    private void importSkills() {
        Vector vector = new Vector();
        int skillCount = SkillBar.skillTable.records.length;
        for (int i = 0; i < skillCount; i++) {
            Entity entity = SkillBar.skillTable.records[i];
            if (entity.points > 0 && entity.skillKind != 0) {
                vector.addElement("0:" + entity.name + ":" + entity.title + ":" + entity.iconId);
            }
        }
        if (SkillBar.itemDefs != null) {
            int itemCount = SkillBar.itemDefs.length;
            for (int i = 0; i < itemCount; i++) {
                Player player = SkillBar.itemDefs[i];
                if (player.points > 0 && player.skillKind != 0) {
                    vector.addElement("1:" + player.name + ":" + player.title + ":" + player.iconId);
                }
            }
        }
        int entryCount = GameData.skillEntries.length;
        for (int i = 0; i < entryCount; i++) {
            vector.addElement(GameData.skillEntries[i][0]);
        }
        StringBuffer buffer = new StringBuffer();
        // Ceiling of size / 9: 20 entries need 3 rows, and the last row holds 7 entries and 2
        // empty cells.
        int rows = vector.size() % 9 == 0 ? vector.size() / 9 : vector.size() / 9 + 1;
        for (int row = 0; row < rows; row++) {
            buffer.append("<tr>");
            for (int col = 0; col < 9; col++) {
                int index = row * 9 + col;
                String cell;
                if (index < vector.size()) {
                    String entry = (String) vector.elementAt(index);
                    // Entries are colon separated: field 0 is the type, 1 the name, 2 the label
                    // and 3 the icon.
                    String type = UiRenderer.getField(entry, 0);
                    String name = UiRenderer.getField(entry, 1);
                    if (type.equals("0")) {
                        Entity entity = SkillBar.findSkill(name);
                        cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                                "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>",
                                "$nm", entry), "$pic", Integer.toString(entity.iconId)), "$v1", entity.title), "$v2", entity.description);
                    } else if (type.equals("1")) {
                        Player player = SkillBar.findItem(name);
                        cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                                "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>",
                                "$nm", entry), "$pic", "" + player.iconId), "$v1", player.title), "$v2", player.description);
                    } else {
                        // Type 2 names are numbers offset by 50 into skillEntries, so name "52"
                        // reads row 2 for its icon, title and description.
                        cell = type.equals("2")
                                ? UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                                "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>",
                                "$nm", entry), "$pic", GameData.skillEntries[Short.parseShort(name) - 50][1]), "$v1",
                                GameData.skillEntries[Short.parseShort(name) - 50][2]), "$v2",
                                GameData.skillEntries[Short.parseShort(name) - 50][3]) : null;
                    }
                } else {
                    // Cells past the last entry get icon 10000 and empty text.
                    cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                            "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>",
                            "$pic", Integer.toString(10000)), "$v1", ""), "$v2", "");
                }
                buffer.append(cell);
            }
            buffer.append("</tr>");
        }
        loadStream(UiRenderer.utf8Stream(UiRenderer.replaceAll(GameData.readResourceText("/xml/skillKey.xml"), "$fun", buffer.toString())));
        Form ssk = findScreen("ssk");
        if (ssk != null) {
            // Slot items are named by flat index plus "a", so with nine slots per row, row 1
            // column 3 is "12a". Slots of type "-1" stay unlabeled; type 0 looks the skill up,
            // type 1 takes its label and icon from the slot string, and type 2 reads skillEntries.
            for (int i = 0; i < SkillBar.getInstance().slots.length; i++) {
                int length = SkillBar.getInstance().slots[i].length;
                for (int j = 0; j < length; j++) {
                    String slotName = String.valueOf(i * length + j);
                    MenuItem item = (MenuItem) ssk.findByName(slotName + "a");
                    String slot = SkillBar.getInstance().slots[i][j];
                    String type = UiRenderer.getField(slot, 0);
                    String name = UiRenderer.getField(slot, 1);
                    String label = UiRenderer.getField(slot, 2);
                    String icon = UiRenderer.getField(slot, 3);
                    if (item != null && !type.equals("-1")) {
                        item.value2 = slot;
                        if (type.equals("0")) {
                            Entity entity = SkillBar.findSkill(name);
                            if (entity != null) {
                                item.setTitle(entity.title);
                                item.onTimer(entity.iconId);
                            }
                        } else if (type.equals("1")) {
                            short iconId = Short.parseShort(icon);
                            item.setTitle(label);
                            item.onTimer(iconId);
                        } else if (type.equals("2")) {
                            item.setTitle(GameData.skillEntries[Short.parseShort(name) - 50][2]);
                            item.onTimer(Integer.parseInt(GameData.skillEntries[Short.parseShort(name) - 50][1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the same grid as importSkills but with learned skills and items only. Each cell is
     * named by its grid index, its value holds the full entry string, and empty cells carry value
     * "-1". popSet and popAutoSk use the result for the $skill placeholder.
     */
    private static String buildSkillCells() {
        Vector vector = new Vector();
        int skillCount = SkillBar.skillTable.records.length;
        for (int i = 0; i < skillCount; i++) {
            Entity entity = SkillBar.skillTable.records[i];
            if (entity.points > 0 && entity.skillKind != 0) {
                vector.addElement("0:" + entity.name + ":" + entity.title + ":" + entity.iconId);
            }
        }
        if (SkillBar.itemDefs != null) {
            int itemCount = SkillBar.itemDefs.length;
            for (int i = 0; i < itemCount; i++) {
                Player player = SkillBar.itemDefs[i];
                if (player.points > 0 && player.skillKind != 0) {
                    vector.addElement("1:" + player.name + ":" + player.title + ":" + player.iconId);
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        int rows = vector.size() % 9 == 0 ? vector.size() / 9 : vector.size() / 9 + 1;
        for (int row = 0; row < rows; row++) {
            buffer.append("<tr>");
            for (int col = 0; col < 9; col++) {
                int index = row * 9 + col;
                String cell;
                if (index < vector.size()) {
                    String entry = (String) vector.elementAt(index);
                    String type = UiRenderer.getField(entry, 0);
                    String name = UiRenderer.getField(entry, 1);
                    if (type.equals("0")) {
                        Entity entity = SkillBar.findSkill(name);
                        cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                                "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>",
                                "$nm", "" + index), "$pic", Integer.toString(entity.iconId)), "$v", entry), "$desc", entity.description);
                    } else if (type.equals("1")) {
                        Player player = SkillBar.findItem(name);
                        cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                                "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>",
                                "$nm", "" + index), "$pic", "" + player.iconId), "$v", entry), "$desc", player.description);
                    } else {
                        cell = null;
                    }
                } else {
                    UiRenderer.replaceAll("<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>", "$nm",
                            "" + index);
                    cell = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                            "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>",
                            "$pic", Integer.toString(10000)), "$v", "-1"), "$desc", "");
                }
                buffer.append(cell);
            }
            buffer.append("</tr>");
        }
        return buffer.toString();
    }

    /**
     * Marks the start of the interval that checkTimer tests.
     */
    private final void recordTime() {
        timerStart[0] = System.currentTimeMillis();
    }

    /**
     * Lays out the minimap square and the quick-slot bar for the screen size. The side is a
     * quarter of the shorter screen edge minus 8, so a 240x320 screen gets 52, placed 8 px from
     * the right edge (left 180) and 5 px below topOffset, with its centre x at 206. Frame and icon
     * images that fail to load are left null.
     */
    private void layoutSmallMap() {
        smallMapTrim = null;
        smallMapFrom = null;
        icon0 = null;
        icon1 = null;
        mapH = mapW = (short) (((screenWidth > screenHeight ? screenHeight : screenWidth) >> 2) - 8);
        mapLeft = (short) (screenWidth - mapW - 8);
        mapTop = (short) (topOffset + 5);
        mapCenterX = (short) (mapLeft + mapW / 2);
        mapCenterY = (short) (mapTop + mapH / 2);
        try {
            smallMapTrim = Image.createFromPath("/ui/smallMaptrim.png");
            smallMapFrom = Image.createFromPath("/ui/smallMapFrom.png");
            icon0 = Image.createFromPath("/ui/icon0.png");
            icon1 = Image.createFromPath("/ui/icon1.png");
        } catch (Exception e) {
        }
        // Screen width picks the slot bar metrics: 128 px uses compact 14 px cells, 176 px a 22 px
        // side bar, and any other width an 80 px side bar, both with 21 px cells.
        if (screenWidth == 128) {
            panelPad = 10;
            sideBarWidth = 2;
            compactMode = true;
            cellSize = 14;
        } else {
            if (screenWidth == 176) {
                sideBarWidth = 22;
            } else {
                sideBarWidth = 80;
            }
            panelPad = 0;
            cellSize = 21;
            compactMode = false;
        }
        // 快捷键间隔
        slotGap = (byte) ((screenWidth - sideBarWidth - cellSize * 9) / 8);
        // The minimap background is built only once, 5 px larger than the square. A solid fill is
        // read back as ARGB pixels, each pixel that matches the mask is ANDed with it, and a new
        // image is made from those pixels.
        if (mapIcon == null) {
            try {
                Image blank = Image.createBlank(mapW + 5, mapH + 5);
                CanvasGraphics painter = blank.getGraphics();
                painter.setColor(5795439);
                painter.fillRect(0, 0, mapW + 5, mapH + 5);
                int width = mapW + 5;
                int height = mapH + 5;
                int[] pixels = new int[width * height];
                blank.readPixels(pixels, width, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    if ((pixels[i] & 0x77586e6f) == 2002284143) {
                        pixels[i] &= 0x77586e6f;
                    }
                }
                mapIcon = Image.createFromRgb(pixels, width, height);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the logon form chosen by platform and channel. For platforms other than 3 the XML is
     * filled first: $net gets the network type name. With a remembered server, $old gets its name
     * and $oc a check script, and outside one channel $act becomes "n:" plus the server string,
     * which onAction routes to connectServer.
     */
    private void showLogon() {
        loginPending = false;
        String formName;
        if (platformType == 3) {
            formName = "logon_dx";
        } else if (platformType == 0) {
            if ("unicom".equals(channelId)) {
                formName = "logon_lt";
            } else {
                formName = "logon_fw";
            }
        } else {
            formName = "logon_zw";
        }
        if (platformType != 3) {
            String content = UiRenderer.replaceAll(GameData.readResourceText("/xml/" + formName + ".xml"), "$net", netType == 0 ? "CMWAP" : "CMNET");
            loadStream(UiRenderer.utf8Stream(hasLastLogin
                    ? "kznet".equals(channelId) ? UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$oc", "check()"), "$old", loginInfo[1])
                    : UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$act", "n:" + loginInfo[0]), "$oc", "check1()"), "$old", loginInfo[1])
                    : UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$oc", "check()"), "$old", "\u65e0")));
        } else {
            loadFormByName("/xml/" + formName + ".xml");
        }
        // Saved credentials prefill the name field and the password field; the password field
        // shows masked text but submits the real value.
        if (passportUser != null) {
            fillInput(findScreen("logon").findByName("name"), passportUser, false);
            ((app.game.Image) findScreen("logon").findByName("password")).setDisplayText(app.game.Image.maskString(passportPassword));
            ((app.game.Image) findScreen("logon").findByName("password")).setValue(passportPassword);
        }
        setActive(true);
    }

    /**
     * Called from run() only on platform 1. At most once per 60,000 ms of currentTime it sends the
     * raw line with userId padded with trailing spaces to ten characters ("abc" gains seven), and
     * it records the time even when the send failed.
     */
    private final void sendHeartbeat() {
        if (currentTime - lastHeartbeat >= 60000L) {
            String paddedId;
            for (paddedId = this.userId; paddedId.length() < 10; paddedId = paddedId + " ") {
            }
            try {
                connection.sendRaw("CMCCGAME_userId=" + paddedId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lastHeartbeat = currentTime;
            System.out.println("________________________\u53d1\u9001\u5fc3\u8df3\u62a5\u6587userId:CMCCGAME_userId=" + paddedId
                    + "\u6570\u636e________________");
        }
    }

    /**
     * Account name for quick registration: seven values from GameData.randomInt(10) when no usable
     * phone number is known (null, empty or a fixed placeholder), otherwise the phone number
     * itself.
     */
    private static String randomAccount() {
        if (phoneNumber == null || "".equals(phoneNumber) || "13800000000".equals(phoneNumber)) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 7; i++) {
                buffer.append(GameData.randomInt(10));
            }
            return buffer.toString();
        }
        return phoneNumber;
    }

    // Sets the submitted value and the shown text of an input field (masked for passwords).
    private static void fillInput(FormNode field, String value, boolean masked) {
        ((app.game.Image) field).setValue(value);
        ((app.game.Image) field).setDisplayText(masked ? app.game.Image.maskString(value) : value);
    }

    /**
     * Only for netType 0. Queues LoginFlow type 0 once at least one whole day has passed since
     * phoneCheckTime; because of the integer division, 23 hours gives 0 and does nothing, while 25
     * hours gives 1.
     */
    private void checkPhoneTime() {
        if (netType == 0) {
            long time = new Date().getTime();
            // 每天取一次电话号码
            if ((time - phoneCheckTime) / 1000L / 60L / 60L / 24L >= 1L) {
                MessageQueue.enqueue(new LoginFlow((byte) 0));
                phoneCheckTime = time;
                System.out.println("\u53d6\u4e86\u7535\u8bdd\u53f7\u7801\uff01" + phoneCheckTime);
            }
        }
    }

    /**
     * Restores a role's skill bar from the record named by its id. A record of 18 bytes or fewer
     * counts as missing. Otherwise the UTF-8 text is split on commas and copied row by row, entry
     * i * rowLength + j going to slot [i][j], so the text must hold at least as many entries as
     * there are slots.
     */
    public static void loadSkillData(long roleId) {
        recordKey = null;
        byte[] data = GameData.readRawBytes(recordKey = Long.toString(roleId));
        if (data != null && data.length <= 18) {
            data = null;
        }
        String text;
        if (data != null) {
            try {
                text = new String(data, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                text = null;
            }
        } else {
            text = null;
        }
        String[] entries = GameData.splitCommas(text);
        if (entries == null) {
            // a copy: the bar is written in place when it is laid out, and the default layout must stay
            SkillBar.getInstance().slots = new String[][] {GameData.defaultSlots[0].clone(), GameData.defaultSlots[1].clone(), GameData.defaultSlots[2].clone()};
        } else {
            for (int i = 0; i < SkillBar.getInstance().slots.length; i++) {
                int length = SkillBar.getInstance().slots[i].length;
                for (int j = 0; j < length; j++) {
                    SkillBar.getInstance().slots[i][j] = entries[i * length + j];
                }
            }
        }
    }

    // 0和1放顶部消息队列，其余放底部队列
    public static void addMessage(String text, int type) {
        // Each message takes two elements, the type and then the text. Once a queue passes 30
        // elements the oldest pair is dropped, so each queue keeps 15 messages.
        Vector queue;
        if (type <= 1) {
            queue = messageQueue;
        } else {
            queue = chatQueue;
        }
        queue.addElement(Integer.toString(type));
        queue.addElement(text);
        if (queue.size() > 30) {
            queue.removeElementAt(0);
            queue.removeElementAt(0);
        }
    }

    private void connectServer(StringBuffer buffer) {
        setActive(false);
        String host = MenuItem.readUntil(buffer, ':');
        String port = MenuItem.readUntil(buffer, ':');
        String subgame = MenuItem.readUntil(buffer, ':');
        String serverName = MenuItem.readUntil(buffer, ':');
        subGameId = subgame;
        if (loginRequested) {
            if (loginInfo == null) {
                loginInfo = new String[2];
            }
            loginInfo[0] = host + ":" + port + ":" + subgame + ":" + serverName;
            loginInfo[1] = serverName;
            GameData.saveStrings(new String[]{subGameId}, subgameKey);
            GameData.saveStrings(new String[]{loginInfo[0], loginInfo[1]}, oldKey);
            loginRequested = false;
        }
        (connection = new SocketClient("socket://" + host + ":" + port)).sendCommand(16777233, subGameId);
        connection.sendCommand(16777216, null);
        if (loginPending) {
            connection.sendCommand(301989890, null);
            connection.sendCommand(50331652, null);
            connection.sendCommand(50331655, null);
            setState((byte) 3);
        }
        idleTicks = 0;
        hasLastLogin = loginInfo != null;
    }

    /**
     * Draws height one-pixel rows, each blended between the current theme's first two colours
     * according to its row index over height.
     */
    private static void drawGradient(CanvasGraphics g, int top, int height) {
        for (int i = 0; i < height; i++) {
            g.setColor(FormNode.blendColor(FormNode.palettes[FormNode.typeTag][0], FormNode.palettes[FormNode.typeTag][1], i, height));
            g.fillRect(0, top + i, screenWidth, 1);
        }
    }

    /**
     * Applies the bytes to live state first, then persists them under the "set" record.
     */
    private static void saveSettings(byte[] data) {
        applySettings(data);
        GameData.saveBytes(data, setKey);
    }

    /**
     * True when the pointer is left of joystickX + joystickRange and within joystickRange above or
     * below joystickY.
     */
    public static boolean isJoystickActive() {
        return pointerPos[0] < joystickX + joystickRange && pointerPos[1] > joystickY - joystickRange && pointerPos[1] < joystickY + joystickRange;
    }

    /**
     * Returns line number lineIndex of text, or null when there is none. Carriage returns become
     * newlines and a final newline is added, so "a\r\nb" becomes "a\n\nb\n" and yields "a", "",
     * "b" and then null; the parsers skip the empty line because it matches no key.
     */
    private static String extractLine(String text, int lineIndex) {
        String normalized = text.replace('\r', '\n');
        String rest = !normalized.endsWith("\n") ? normalized + "\n" : normalized;
        for (int i = 0; i < lineIndex; i++) {
            if (rest.indexOf('\n') + 1 <= rest.length()) {
                rest = rest.substring(rest.indexOf('\n') + 1);
            }
        }
        return rest.indexOf('\n') != -1 ? rest.substring(0, rest.indexOf('\n')) : null;
    }

    /**
     * Sets subState, restarts frameCount, closes all forms and clears PacketCodec.loaded.
     */
    public static void resetGame(byte state) {
        subState = state;
        frameCount = 0;
        self.setScreen(null);
        PacketCodec.loaded = false;
    }

    // 分析界面脚本发来的指令
    private void handleCommand(StringBuffer buffer) {
        // Commands arrive from onAction with the "g" prefix already removed: the command word
        // first, then colon-separated arguments read in order with MenuItem.readUntil.
        String command = MenuItem.readUntil(buffer, ':');
        if (command.equals("exit")) {
            // exit: 0 sends a command and returns to the logon form; 1 closes forms into subState
            // 1 and sends a command; 2 does the same without the command; 3 sets stance 3, calls
            // setActive(false) and sends the stance command.
            byte instruction = Byte.parseByte(MenuItem.readUntil(buffer, ':'));
            if (instruction == 0) {
                connection.sendCommand(16777217, null);
                leaveGame((byte) 0);
            } else if (instruction == 1) {
                setScreen(null);
                resetGame((byte) 1);
                connection.sendCommand(16777225, null);
            } else if (instruction == 2) {
                setScreen(null);
                resetGame((byte) 1);
            } else if (instruction == 3) {
                SkillBar.stance = 3;
                setActive(false);
                connection.sendCommand(100663321, null);
            }
        } else if (command.equals("exit1")) {
            leaveGame((byte) 0);
        } else if (command.equals("state")) {
            setState(Byte.parseByte(MenuItem.readUntil(buffer, ':')));
        } else if (command.equals("subs")) {
            resetGame(Byte.parseByte(MenuItem.readUntil(buffer, ':')));
        } else if (command.equals("skill2")) {
            // 技能详情窗口
            Entity skill = SkillBar.findSkill(UiRenderer.getField(((MenuItem) findScreen("sk").getFocusItem()).value2, 8));
            // Skill detail: field 8 of the focused item's value2 names the skill. The template
            // gets level as points/cost, the required level, the type text, cast time, cooldown
            // and mana (a fixed word when 0), the icon, the description and the prerequisite skill
            // with its level, or the fixed word when parentKey is "-1".
            String content = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(
                    GameData.readResourceText("/xml/skillDetail.xml"), "$name", skill.title), "$lev",
                    skill.points + "/" + skill.cost), "$rl", String.valueOf(skill.level)), "$ty",
                    GameData.textsOf(GameData.skillTypeCodes)[skill.skillKind]);
            byte castTime = skill.castTime;
            content = UiRenderer.replaceAll(content, "$sg",
                    castTime == 0 ? "\u65e0" : Integer.toString(castTime) + "\u79d2");
            short cooldown = skill.cooldown;
            content = UiRenderer.replaceAll(content, "$cd",
                    cooldown == 0 ? "\u65e0" : Integer.toString(cooldown) + "\u79d2");
            int manaCost = skill.manaCost();
            content = UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$mp",
                    manaCost == 0 ? "\u65e0" : Integer.toString(manaCost)), "$pic", String.valueOf(skill.iconId)), "$de", skill.description);
            byte parentLevel = skill.parentLevel;
            String parentKey = skill.parentKey;
            String parentTitle;
            if (parentKey.equals("-1")) {
                parentTitle = "\u65e0";
            } else {
                Entity parent = SkillBar.findSkill(parentKey);
                parentTitle = parent.title + parentLevel + "\u7ea7";
            }
            loadStream(UiRenderer.utf8Stream(UiRenderer.replaceAll(content, "$ps", parentTitle)));
        } else if (command.equals("team")) {
            // With needsRefresh set, the group form is chosen by leadership; otherwise
            // openTeamForm picks among the team forms.
            if (SkillBar.needsRefresh) {
                if (SkillBar.getInstance().partyLeader) {
                    loadFormByName("/xml/group1.xml");
                } else {
                    loadFormByName("/xml/group2.xml");
                }
            } else {
                openTeamForm();
            }
        } else if (command.equals("team1")) {
            String flag = MenuItem.readUntil(buffer, ':');
            loadStream(UiRenderer.utf8Stream(SkillBar.getInstance().buildMenu(flag)));
        } else if (command.equals("import")) {
            importSkills();
        } else if (command.equals("export")) {
            saveSkills(buffer);
        } else if (command.equals("say")) {
            // say: world channel 6 is refused when settings[9] blocks it or when 250 or fewer
            // ticks have passed since the last world message. Channel 5 skips both checks. Any
            // other channel n checks settings[n + 4] (channel 2 reads settings[6]) and needs more
            // than 30 ticks. The ticks rise once per play frame.
            sayChannel = Byte.parseByte(MenuItem.readUntil(buffer, ':'));
            if (sayChannel == 6) {
                if (settings[9] == 1) {
                    showMessage("\u8be5\u9891\u9053\u5df2\u5173\u95ed");
                    return;
                }
                if (ChatMessages.worldSayTicks <= 250) {
                    showMessage("\u60a8\u8bf4\u8bdd\u592a\u5feb\u4e86\uff0c\u559d\u53e3\u8336\u6b47\u4f1a\u5427^_^");
                    return;
                }
            } else if (sayChannel != 5) {
                if (settings[sayChannel + 4] == 1) {
                    showMessage("\u8be5\u9891\u9053\u5df2\u5173\u95ed");
                    return;
                }
                if (ChatMessages.sayTicks <= 30) {
                    showMessage("\u60a8\u8bf4\u8bdd\u592a\u5feb\u4e86\uff0c\u559d\u53e3\u8336\u6b47\u4f1a\u5427^_^");
                    return;
                }
            }
            String text = MenuItem.readUntil(buffer, ':');
            String senderId = MenuItem.readUntil(buffer, ':');
            String senderName = MenuItem.readUntil(buffer, ':');
            if (text != null && text.length() > 0) {
                lastSayText = text;
                lastSayId = Integer.parseInt(senderId);
                // Channel 0 goes into the local chat log at once, with the sender name prefixed to
                // lastSayText when the id is 0, and is sent with a different command from the
                // other channels.
                if (sayChannel != 0) {
                    connection.sendCommand(301989888, null);
                } else {
                    ChatMessages.appendMessage(sayChannel, lastSayId, senderName, text, true);
                    if (lastSayId == 0) {
                        lastSayText = senderName + ":" + lastSayText;
                    }
                    connection.sendCommand(301989889, null);
                }
                // Restarts the cooldown of the channel that was just used.
                if (sayChannel == 6) {
                    ChatMessages.worldSayTicks = 0;
                } else {
                    ChatMessages.sayTicks = 0;
                }
            }
        } else if (command.equals("pop")) {
            // pop opens the form at the given path. The two registration forms are prefilled with
            // a generated account used as the name and both passwords; the guest form also takes
            // its last six characters as the nickname, and focus moves to the submit item.
            String path = MenuItem.readUntil(buffer, ':');
            loadFormByName(path);
            if ("/xml/reg.xml".equals(path)) {
                Form loginForm = findScreen("login");
                if (loginForm != null) {
                    String account = randomAccount();
                    FormNode nameNode = loginForm.findByName("name");
                    if (nameNode != null) {
                        fillInput(nameNode, account, false);
                        fillInput(loginForm.findByName("password"), account, true);
                        fillInput(loginForm.findByName("password1"), account, true);
                        loginForm.setFocusItem(loginForm.findByName("sub"));
                    }
                }
            } else if ("/xml/guestReg.xml".equals(path)) {
                Form loginForm = findScreen("login");
                if (loginForm != null) {
                    String account = randomAccount();
                    FormNode nameNode = loginForm.findByName("name");
                    if (nameNode != null) {
                        fillInput(nameNode, account, false);
                        fillInput(loginForm.findByName("password"), account, true);
                        fillInput(loginForm.findByName("password1"), account, true);
                        fillInput(loginForm.findByName("ni"), account.substring(account.length() - 6, account.length()), false);
                        loginForm.setFocusItem(loginForm.findByName("sub"));
                    }
                }
            }
        } else if (command.equals("register")) {
            // register stores the credentials and queues LoginFlow 0, with a follow-up type that
            // depends on the channel.
            passportUser = MenuItem.readUntil(buffer, ':');
            passportPassword = MenuItem.readUntil(buffer, ':');
            LoginFlow flow = new LoginFlow((byte) 0);
            if ("kznet".equals(channelId)) {
                flow.queueType((byte) 24);
            } else {
                flow.queueType((byte) 2);
            }
            MessageQueue.enqueue(flow);
        } else if (command.equals("modifypd")) {
            passportUser = MenuItem.readUntil(buffer, ':');
            passportPassword = MenuItem.readUntil(buffer, ':');
            newPassword = MenuItem.readUntil(buffer, ':');
            if ("kznet".equals(channelId)) {
                MessageQueue.enqueue(new LoginFlow((byte) 26));
            } else {
                MessageQueue.enqueue(new LoginFlow((byte) 5));
            }
        } else if (command.equals("logon")) {
            // logon stores the credentials and queues the login flow, type 22 for one channel and
            // 1 otherwise. When the account is unknown, an account flow is queued first with the
            // login attached through queueType: type 17 on platform 3, or type 10 on platform 1
            // with netType 0.
            loginRequested = true;
            passportUser = MenuItem.readUntil(buffer, ':');
            passportPassword = MenuItem.readUntil(buffer, ':');
            loginPending = false;
            LoginFlow flow;
            if (platformType == 3) {
                if (!hasAccount) {
                    flow = new LoginFlow((byte) 17);
                } else {
                    flow = null;
                }
            } else {
                checkPhoneTime();
                if (netType == 0 && platformType == 1 && !hasAccount) {
                    flow = new LoginFlow((byte) 10);
                } else {
                    flow = null;
                }
            }
            if (flow == null) {
                if ("kznet".equals(channelId)) {
                    MessageQueue.enqueue(new LoginFlow((byte) 22));
                } else {
                    MessageQueue.enqueue(new LoginFlow((byte) 1));
                }
            } else {
                if ("kznet".equals(channelId)) {
                    flow.queueType((byte) 22);
                } else {
                    flow.queueType((byte) 1);
                }
                MessageQueue.enqueue(flow);
            }
        } else if ("get".equals(command)) {
            // get only stores the credentials and clears loginRequested, so the next connection is
            // not saved as the last server.
            passportUser = MenuItem.readUntil(buffer, ':');
            passportPassword = MenuItem.readUntil(buffer, ':');
            checkPhoneTime();
            loginRequested = false;
        } else if (command.equals("creatRole")) {
            loadFormByName("/xml/creatRole.xml");
        } else if (command.equals("enter")) {
            // enter: the rest of the buffer is the role's row in PacketProtocol.roleInfo. Column 6
            // gives the frame codes and roleIndexes gives the server index, which is saved under
            // "oldRole". After the commands are sent the game enters map loading.
            String index = buffer.toString();
            SkillBar.getInstance().frameIndexes = GameData.parseCodes(PacketProtocol.roleInfo[Integer.parseInt(index)][6]);
            lastRole = PacketProtocol.roleIndexes[Integer.parseInt(index)];  // 选完角色后，角色在服务器的下标
            SkillBar.getInstance().resetState((byte) 0);
            SkillBar.getInstance().restoreTimers();
            GameData.saveBytes(new byte[]{lastRole}, oldRoleKey);
            connection.sendCommand(16777219, null);
            connection.sendCommand(301989890, null);
            connection.sendCommand(50331652, null);
            connection.sendCommand(50331655, null);
            setState((byte) 3);
        } else if (command.equals("family")) {
            loadFormByName(MenuItem.readUntil(buffer, ':'));
        } else if (command.equals("priChat")) {
            // priChat opens the chat form on tab "1", addressed to the current target, and
            // attaches the editor to the message field.
            openChatForm();
            ChatMessages.chatForm.selectLabel("1");
            fillInput(ChatMessages.chatForm.findByName("othName"), ObjectManager.target.name, false);
            app.game.Image talk = (app.game.Image) ChatMessages.chatForm.findByName("talk1");
            if (talk != null) {
                ChatMessages.chatForm.setFocusItem(talk);
                talk.attachEditor(ChatMessages.chatForm, true);
            }
        } else if (command.equals("addbarChat")) {
            if (ChatMessages.lastFromSelf) {
                addBarChat();
                ChatMessages.lastFromSelf = false;
            }
        } else if (command.equals("barChat")) {
            String senderName = MenuItem.readUntil(buffer, ':');
            String senderId = MenuItem.readUntil(buffer, ':');
            String text = MenuItem.readUntil(buffer, ':');
            if (text != null && text.length() > 0) {
                lastSayText = text;
                if (senderId != null) {
                    lastSayId = Integer.parseInt(senderId);
                }
                ChatMessages.appendMessage((byte) 0, lastSayId, senderName, text, true);
                connection.sendCommand(301989889, null);
                addBarChat();
            }
        } else if (command.equals("trade")) {
            showMessage("\u8bf7\u6c42\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7");
        } else if (command.equals("chat")) {
            openChatForm();
        } else if (command.equals("lookNpc")) {
            // lookNpc takes "x,y", and a coordinate of 0 is raised to 1. Routing is refused for
            // tier 0 builds in game mode 2. Otherwise the minimap blink starts and the view unit
            // is routed there; the screen helpers receive the y value first.
            String coords = MenuItem.readUntil(buffer, ':');
            int comma = coords.indexOf(",");
            short npcX = Short.parseShort(coords.substring(0, comma));
            int npcY = Short.parseShort(coords.substring(comma + 1, coords.length()));
            if (npcX == 0) {
                npcX++;
            }
            if (npcY == 0) {
                npcY++;
                npcY = (short) npcY;
            }
            if (jadType == 0 && TileMap.gameMode == 2) {
                showMessage("\u6b64\u5730\u56fe\u4e0d\u652f\u6301\u5bfb\u5f84");
            } else {
                targetTimer = 0;
                targetScreenX = toScreenX(npcY, npcX);
                targetScreenY = toScreenY(npcY, npcX);
                viewUnit.setRoute(npcX, (short) npcY, false);
                pathPending = true;
            }
        } else if (command.equals("setting")) {
            // setting carries all 24 option bytes in index order. They are applied and saved, then
            // followed by the same three commands that are sent after login.
            for (int i = 0; i < 24; i++) {
                settings[i] = (byte) Integer.parseInt(MenuItem.readUntil(buffer, ':'));
            }
            saveSettings(settings);
            connection.sendCommand(301989890, null);
            connection.sendCommand(50331652, null);
            connection.sendCommand(50331655, null);
        } else if (command.equals("worldmap")) {
            sendWorldMap();
        } else if (command.equals("cm")) {
            // cm switches the network type and saves it under the "http" record.
            netType = (byte) Integer.parseInt(MenuItem.readUntil(buffer, ':'));
            GameData.saveBytes(new byte[]{netType}, httpKey);
        } else if (command.equals("back")) {
            if (connection != null) {
                connection.close();
            }
            setState((byte) 2);
        } else if (command.equals("chaUI")) {
            // Switches the theme index and reloads the menu sprites drawn with it.
            FormNode.typeTag = (byte) Integer.parseInt(MenuItem.readUntil(buffer, ':'));  // 主题
            UiRenderer.loadMenuSprites();
        } else if (command.equals("help")) {
            loadStream(UiRenderer.utf8Stream(UiRenderer.replaceAll(UiRenderer.replaceAll(GameData.readResourceText("/xml/helpc.xml"),
                    "$tl", MenuItem.readUntil(buffer, ':')), "$con", MenuItem.readUntil(buffer, ':'))));
        } else if (command.equals("popSet")) {   // 设置快捷键
            // popSet builds the settings form. The skill grid fills $skill, and slot [0][4]
            // supplies the auto-skill fields, or the placeholder name, "-1" and 0 when that slot
            // holds no skill or item.
            String cells = buildSkillCells();
            String content = UiRenderer.replaceAll(GameData.readResourceText("/xml/setform.xml"), "$skill", cells);
            String slot = SkillBar.getInstance().slots[0][4];
            String type = UiRenderer.getField(slot, 0);
            String filled = !type.equals("0") && !type.equals("1")
                    ? UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$skname", "\u9009\u62e9\u6280\u80fd"), "$defsk", "-1"), "$sktime", "0")
                    : UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$skname", UiRenderer.getField(slot, 2)), "$defsk", slot), "$sktime",
                    "" + SkillBar.getInstance().delaySeconds);
            Form setForm = new Form(this, this);
            try {
                setForm.loadFrom(UiRenderer.utf8Stream(filled), "form");
            } catch (Exception e) {
                System.out.println("loadsetForm error");
            }
            Form chatPanel = setForm.findChildByName("cc");
            Form banPanel = setForm.findChildByName("tban");
            // Avatar state is copied into settings[1] before the controls are labelled.
            settings[1] = Unit.mode;
            // Maps each option index to a control and a menuLabels row. 0 to 3 use their own rows;
            // 4 to 9 sit in the "cc" chat panel; 10 shows sound (0 when on) and 11 the chat line
            // count; 12 uses row 2; 13 to 19 sit in the "tban" panel; 20 uses row 6; 22 and 23 use
            // row 4. Index 21 has no control here.
            for (int k = 0; k < 24; k++) {
                if (k < 4) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[k][settings[k]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[k]);
                    }
                } else if (k < 10) {
                    FormNode node = chatPanel.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[4][settings[k]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[k]);
                    }
                } else if (k < 12) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(k == 10 ? GameData.menuLabels[4][soundOn ? 0 : 1] : GameData.menuLabels[5][ChatMessages.fullLimit]);
                        ((MenuItem) node).value2 = k == 10
                                ? String.valueOf(soundOn ? 0 : 1)
                                : String.valueOf(ChatMessages.fullLimit);
                    }
                } else if (k < 13) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[2][settings[k]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[k]);
                    }
                } else if (k < 20) {
                    FormNode node = banPanel.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[4][settings[k]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[k]);
                    }
                } else if (k == 20) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[6][settings[k]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[k]);
                    }
                } else if (k == 22) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[4][settings[22]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[22]);
                    }
                } else if (k == 23) {
                    FormNode node = setForm.findByName(String.valueOf(k));
                    if (node instanceof MenuItem) {
                        ((MenuItem) node).setTitle(GameData.menuLabels[4][settings[23]]);
                        ((MenuItem) node).value2 = String.valueOf(settings[23]);
                    }
                }
            }
            setForm.setScreen(null);
            setScreen(setForm);
            setActive(true);
        } else if (command.equals("chatset")) {
            // chatset stores only the six channel bytes, 4 to 9.
            for (int i = 4; i < 10; i++) {
                String value = MenuItem.readUntil(buffer, ':');
                settings[i] = Byte.parseByte(value);
            }
            saveSettings(settings);
            connection.sendCommand(301989890, null);
        } else if (command.equals("pri")) {
            MenuItem.readUntil(buffer, ':');
            String name = MenuItem.readUntil(buffer, ':');
            ChatMessages.chatForm.selectLabel("1");
            fillInput(ChatMessages.chatForm.findByName("othName"), name, false);
            app.game.Image talk = (app.game.Image) ChatMessages.chatForm.findByName("talk1");
            if (talk != null) {
                ChatMessages.chatForm.setFocusItem(talk);
                talk.attachEditor(ChatMessages.chatForm, true);
            }
        } else if (command.equals("chach")) {
            ChatMessages.selectChannel((byte) Integer.parseInt(MenuItem.readUntil(buffer, ':')));
        } else if (command.equals("adduic")) {
            // adduic reads nine hex colours into palette 4, skipping index 5, which is set to 0;
            // "ff8000" parses to 0xFF8000. At the first bad value parsing stops and nothing is
            // saved or selected, though the entries already parsed stay in the palette.
            byte valid = 1;
            for (int k = 0; k < 10; k++) {
                if (k == 5) {
                    FormNode.palettes[4][k] = 0;
                } else {
                    try {
                        FormNode.palettes[4][k] = Integer.parseInt(MenuItem.readUntil(buffer, ':'), 16) & 0xffffff;
                    } catch (Exception e) {
                        System.out.println("iserroe");
                        valid = 0;
                        break;
                    }
                }
            }
            if (valid != 0) {
                FormNode.typeTag = 4;
                saveUiColors();
            }
        } else if (command.equals("send")) {
            // send and sms start an SMS batch through SmsSender and set pendingAction, which
            // onPostPaint clears once the batch reports done.
            String count = MenuItem.readUntil(buffer, ':');
            String number = MenuItem.readUntil(buffer, ':');
            String text = buffer.toString();
            SmsSender.startSending(Integer.parseInt(count), text, number);
            pendingAction = 4;
        } else if (command.equals("send1")) {
            SmsSender.sendLimit = Integer.parseInt(MenuItem.readUntil(buffer, ':'));
            MessageQueue.enqueue(new LoginFlow((byte) 11));
        } else if (command.equals("send2")) {
            // send2 on platform 0 queues an account lookup with follow-up 20 when no account is
            // known, then sends a command; other platforms show a help form.
            if (platformType == 0) {
                if (!hasAccount) {
                    LoginFlow flow = new LoginFlow((byte) 10);
                    flow.queueType((byte) 20);
                    MessageQueue.enqueue(flow);
                }
                setActive(false);
                connection.sendCommand(16777231, null);
            } else {
                loadFormByName("/xml/banHelp.xml");
            }
        } else if (command.equals("send3")) {
            if (platformType == 0 && !hasAccount) {
                LoginFlow flow = new LoginFlow((byte) 10);
                flow.queueType((byte) 20);
                MessageQueue.enqueue(flow);
            }
        } else if (command.equals("ini2")) {
            // ini2 and ini3 prefill the UserId field of their forms with the passport name.
            Form form = self.findScreen("DangLe");
            if (form != null) {
                fillInput(form.findByName("UserId"), passportUser.toString(), false);
            }
        } else if (command.equals("ini3")) {
            Form form = self.findScreen("wzf");
            if (form != null) {
                fillInput(form.findByName("UserId"), passportUser.toString(), false);
            }
        } else if (command.equals("imitateDown")) {
            LoginFlow flow = new LoginFlow((byte) 15);
            flow.queueType((byte) 16);
            MessageQueue.enqueue(flow);
        } else if (command.equals("sendC")) {
            SkillBar.stance = Byte.parseByte(MenuItem.readUntil(buffer, ':'));
            connection.sendCommand(100663321, null);
        } else if (command.equals("rbk")) {
            // rbk resets the quick-key editor to defaultSlots. For each slot that does not start
            // with "-1", the fixed entry numbered by its field 1 minus 50 supplies the icon, title
            // and value.
            Form ssk = findScreen("ssk");
            if (ssk != null) {
                for (int k = 0; k < 3; k++) {
                    for (int j = 0; j < 9; j++) {
                        if (!GameData.defaultSlots[k][j].startsWith("-1")) {
                            MenuItem item = (MenuItem) ssk.findByName((k * 9 + j) + "a");
                            short entryId = Short.parseShort(UiRenderer.getField(GameData.defaultSlots[k][j], 1));
                            item.onTimer(Integer.parseInt(GameData.skillEntries[entryId - 50][1]));
                            item.setTitle(GameData.skillEntries[entryId - 50][2]);
                            item.value2 = GameData.skillEntries[entryId - 50][0];
                        }
                    }
                }
            }
        } else if (command.equals("clsnet")) {
            connection.close();
        } else if (command.equals("upd")) {
            openUrl("http://" + MenuItem.readUntil(buffer, ':'));
        } else if (command.equals("del")) {
            MenuItem.readUntil(buffer, ':');
            // del takes the role row from the second argument and deletes the record named in
            // column 7.
            GameData.deleteRecord(PacketProtocol.roleInfo[Integer.parseInt(MenuItem.readUntil(buffer, ':'))][7]);
        } else if (command.equals("chr")) {
            openCharge();
        } else if (command.equals("chr1")) {
            // chr1 sends a command during play; before play it queues charging, behind an account
            // lookup when no account is known.
            if (gameState == 4) {
                setActive(false);
                connection.sendCommand(16777231, null);
            } else {
                LoginFlow flow;
                if (hasAccount) {
                    flow = new LoginFlow((byte) 12);
                } else {
                    flow = new LoginFlow((byte) 10);
                    flow.queueType((byte) 12);
                }
                MessageQueue.enqueue(flow);
            }
        } else if (command.equals("sms")) {
            String count = MenuItem.readUntil(buffer, ':');
            smsContent = MenuItem.readUntil(buffer, ':');
            SmsSender.startSending(Integer.parseInt(count), smsContent, SmsSender.secondaryNumber);
            pendingAction = 5;
        } else if (command.equals("lchr")) {
            LoginFlow flow = new LoginFlow((byte) 4);
            flow.setYeePayRequest(buffer);
            MessageQueue.enqueue(flow);
        } else if (command.equals("lo2")) {
            openBindPage();
        } else if (command.equals("lo3")) {
            loginRequested = true;
            passportUser = MenuItem.readUntil(buffer, ':');
            passportPassword = MenuItem.readUntil(buffer, ':');
            if ("kznet".equals(channelId)) {
                MessageQueue.enqueue(new LoginFlow((byte) 27));
            } else {
                MessageQueue.enqueue(new LoginFlow((byte) 1));
            }
        } else if (command.equals("bdste")) {
            Form bindForm = self.findScreen("bd");
            if (bindForm != null) {
                bindForm.setScreen(bindForm.findChildByName("bdste"));
            }
            Form stateForm = self.findScreen("bdste");
            if (stateForm != null) {
                fillInput(stateForm.findByName("n"), passportUser, false);
            }
        } else if (command.equals("lo4")) {
            String user = MenuItem.readUntil(buffer, ':');
            LoginFlow flow = new LoginFlow((byte) 21);
            flow.setUrl("http://" + LoginFlow.HOST + "/passport/getBindStatus?user=" + user + "&game=" + gameName
                    + "&o_type=stream_s&detail=1");
            MessageQueue.enqueue(flow);
        } else if (command.equals("vsm")) {
            // vsm asks the platform to open the address externally; input is enabled again whether
            // or not that succeeds.
            try {
                midlet.openExternal("http://" + MenuItem.readUntil(buffer, ':'));
            } catch (javax.microedition.io.ConnectionNotFoundException e) {
                setActive(true);
                System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519\uff01");
                e.printStackTrace();
            }
            setActive(true);
        } else if (command.equals("htp")) {
            // htp starts a background download of the rest of the buffer using the current network
            // type; onPostPaint later shows the result as a form or as an error text.
            setActive(false);
            loader = null;
            loader = new ContentLoader("http://" + buffer.toString(), null, netType);
            loader.start();
            pendingAction = 7;
        } else if (command.equals("compa")) {
            // compa queues a LoginFlow of the given type, or type 4 when the argument is empty,
            // with the address.
            String url = "http://" + MenuItem.readUntil(buffer, ':');
            String flowType = MenuItem.readUntil(buffer, ':');
            LoginFlow flow;
            if ("".equals(flowType)) {
                flow = new LoginFlow(Byte.parseByte("4"));
            } else {
                flow = new LoginFlow(Byte.parseByte(flowType));
            }
            flow.setUrl(url);
            MessageQueue.enqueue(flow);
        } else if ("idk".equals(command)) {
            parseUserInfo(MenuItem.readUntil(buffer, ':'));
        } else if ("ldc".equals(command)) {
            LoginFlow flow = new LoginFlow((byte) 7);
            flow.setUrl("http://" + LoginFlow.HOST + "/passport/ui?ui=charge.xml&passport=" + passportUser + "&game=" + gameName
                    + "&subgame=" + subGameId + "&chanId=" + channelId + "&userId=" + userId + "&key=" + userKey);
            MessageQueue.enqueue(flow);
        } else if ("yecx".equals(command)) {
            chargeOption = Byte.parseByte(MenuItem.readUntil(buffer, ':'));
            MessageQueue.enqueue(new LoginFlow((byte) 6));
        } else if ("query".equals(command)) {   // 购买物品
            LoginFlow flow = new LoginFlow((byte) 8);
            flow.setRecordQuery(MenuItem.readUntil(buffer, ':'), MenuItem.readUntil(buffer, ':'), MenuItem.readUntil(buffer, ':'));
            MessageQueue.enqueue(flow);
        } else if ("bcds".equals(command)) {
            loadFormByName("/xml/dianMenu.xml");
        } else if ("world".equals(command)) {  // 世界地图
            // world: 0 returns to the world map; 1 and 2 send a command and call setActive(false);
            // 3 opens a sub level.
            byte action = Byte.parseByte(MenuItem.readUntil(buffer, ':'));
            if (action == 0) {
                WorldMap.returnToWorld();
            } else if (action == 1) {
                connection.sendCommand(33554437, WorldMap.encodeState());
                setActive(false);
            } else if (action == 2) {
                connection.sendCommand(33554440, null);
                setActive(false);
            } else if (action == 3) {
                WorldMap.openSubLevel();
            }
        } else if ("tuijian".equals(command)) {
            LoginFlow flow = new LoginFlow((byte) 9);
            String url = MenuItem.readUntil(buffer, ':');
            buffer.toString();
            flow.setPushUrl(url);
            MessageQueue.enqueue(flow);
        } else if ("popAutoSk".equals(command)) {
            // popAutoSk builds the same auto-skill part as popSet on its own, stacked on the open
            // screen when there is one.
            String cells = buildSkillCells();
            String content = UiRenderer.replaceAll(GameData.readResourceText("/xml/autoskill.xml"), "$skill", cells);
            String slot = SkillBar.getInstance().slots[0][4];
            String type = UiRenderer.getField(slot, 0);
            String filled = !type.equals("0") && !type.equals("1")
                    ? UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$skname", "\u9009\u62e9\u6280\u80fd"), "$defsk", "-1"),
                    "$sktime", "0")
                    : UiRenderer.replaceAll(UiRenderer.replaceAll(UiRenderer.replaceAll(content, "$skname", UiRenderer.getField(slot, 2)), "$defsk", slot), "$sktime",
                    "" + SkillBar.getInstance().delaySeconds);
            Form autoForm = new Form(this, this);
            try {
                autoForm.loadFrom(UiRenderer.utf8Stream(filled), "form");
            } catch (Exception e) {
                System.out.println("loadsetForm error");
            }
            autoForm.setScreen(null);
            if (getTopScreen() != null) {
                getTopScreen().setScreen(autoForm);
            } else {
                setScreen(autoForm);
            }
            setActive(true);
        } else if ("saveAutoSk".equals(command)) {
            // saveAutoSk stores the auto-skill delay in settings[21]. autoskill sets the auto
            // skill; an empty argument restores the default slot with a delay of 0.
            settings[21] = Byte.parseByte(buffer.toString());
            saveSettings(settings);
        } else if ("autoskill".equals(command)) {
            String skill = buffer.toString();
            if (skill.equals("")) {
                SkillBar.getInstance().saveCommand(GameData.defaultSlots[0][4]);
                SkillBar.getInstance().delaySeconds = 0;
            } else {
                SkillBar.getInstance().pendingIdx = 0;
                SkillBar.getInstance().saveCommand(skill);
            }
        } else if ("flow".equals(command)) {
            showMessage("\u60a8\u6b64\u6b21\u6e38\u620f\u5df2\u4f7f\u7528\u6d41\u91cf" + (trafficBytes >> 10) + "k");
        } else if ("nettip".equals(command)) {
            GameData.saveBytes(new byte[]{1}, nettipKey);
            LoginFlow.showNetTip = false;
        } else if ("zw".equals(command)) {
            String option = MenuItem.readUntil(buffer, ':');
            if (netType == 0 && !hasAccount) {
                LoginFlow flow = new LoginFlow((byte) 10);
                if ("1".equals(option)) {
                    flow.queueType((byte) 20);
                }
                MessageQueue.enqueue(flow);
            }
        }
    }

    private static void applySettings(byte[] data) {
        // Copies the option bytes into live state in other classes, then reloads the menu sprites
        // for the chosen theme.
        FormNode.typeTag = data[0];
        Avatar.mode = data[1];
        Avatar.flagNone = 0;
        SkillBar.getInstance().attackMode = data[2];
        SkillBar.getInstance().pickupMode = data[12];
        // Channels 0-4 use settings[4..8]; world (6) uses settings[9]; system (5) is never blocked.
        for (int i = 0; i < 5; i++) {
            ChatMessages.blocked[i] = data[i + 4];
        }
        ChatMessages.blocked[6] = data[9];
        // Outside play, soundOn keeps the choice made at the sound prompt.
        if (gameState == 4) {
            soundOn = data[10] == 0;
            if (soundPlayer != null) {
                if (!soundOn) {
                    soundPlayer.releaseAll();
                } else {
                    soundPlayer.select(0);
                }
            }
        }
        // Chat mode 1 gets a chat frame of 0 lines; other modes take the count from settings[11].
        ChatMessages.setMode(data[3]);
        if (ChatMessages.mode == 1) {
            setChatFrame((byte) 0);
        } else {
            setChatFrame(data[11]);
        }
        ChatMessages.currentLimit = ChatMessages.fullLimit;
        Unit.drawOthers = data[20] == 0;
        SkillBar.getInstance().delaySeconds = data[21];
        // Records of 22 bytes or fewer leave both minimap flags as they were.
        if (data.length > 22) {
            showMiniMap = data[22] == 0;
            hideSmallMap = data[23] == 0;
        }
        UiRenderer.loadMenuSprites();
    }

    /**
     * Wraps text to the screen width less 10 px in the game font.
     */
    public static String[] splitToScreen(String text) {
        return FormNode.wrapText(text, screenWidth - 10, self.gameFont);
    }

    /**
     * Parses the stream into a form and, if that worked, stacks it on the top screen or opens it.
     * Forms with a panel get this canvas as their painter, so paintItem draws into them.
     */
    private void showForm(InputStream stream) {
        Form form = readForm(stream);
        if (form != null) {
            if (form.hasPanel()) {
                form.setPainter(this);
            }
            if (getTopScreen() != null) {
                getTopScreen().setScreen(form);
            } else {
                setScreen(form);
            }
            setActive(true);
        }
    }

    /**
     * export: the buffer holds comma-separated slot strings in row order. They are copied into the
     * slots, the text is saved unchanged under the role's record, and the skill timers are
     * restored. Fewer entries than slots raise an exception that is printed, leaving the earlier
     * slots changed and nothing saved.
     */
    private static void saveSkills(StringBuffer buffer) {
        try {
            recordKey = null;
            recordKey = Long.toString(SkillBar.getInstance().id);
            String[] entries = GameData.splitCommas(buffer.toString());
            for (int i = 0; i < SkillBar.getInstance().slots.length; i++) {
                int length = SkillBar.getInstance().slots[i].length;
                for (int j = 0; j < length; j++) {
                    SkillBar.getInstance().slots[i][j] = entries[i * length + j];
                }
            }
            GameData.saveBytes(buffer.toString().getBytes("UTF-8"), recordKey);
            SkillBar.getInstance().restoreTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like saveSkills but saves the entries rejoined by GameData.join instead of the raw
     * text.
     */
    private static void saveSkillsUtf8(StringBuffer buffer) {
        try {
            recordKey = null;
            recordKey = Long.toString(SkillBar.getInstance().id);
            String[] entries = GameData.splitCommas(buffer.toString());
            for (int i = 0; i < SkillBar.getInstance().slots.length; i++) {
                int length = SkillBar.getInstance().slots[i].length;
                for (int j = 0; j < length; j++) {
                    SkillBar.getInstance().slots[i][j] = entries[i * length + j];
                }
            }
            GameData.saveBytes(GameData.join(entries).getBytes("UTF-8"), recordKey);
            SkillBar.getInstance().restoreTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a chat line count. It drops the oldest messages and colours beyond the new limit and
     * sets the map view height to screenHeight - 21 - (lineHeight + 2) * limit, for example 320 -
     * 21 - 18 * 3 = 245 with 16 px lines and 3 lines. It does nothing when the limit is unchanged
     * and the view height is already set.
     */
    private static void setChatFrame(byte limit) {
        if (limit != ChatMessages.fullLimit || TileMap.viewHeight == 0) {
            if (ChatMessages.messages.size() > limit) {
                byte excess = (byte) (ChatMessages.messages.size() - limit);
                for (int i = 0; i < excess; i++) {
                    ChatMessages.messages.removeElementAt(0);
                    ChatMessages.messageColors.removeElementAt(0);
                }
            }
            ChatMessages.fullLimit = limit;
            TileMap.viewHeight = screenHeight - 21 - (lineHeight + 2) * ChatMessages.fullLimit;
            TileMap.loaded = true;
        }
    }

    // 声音开关提示画面
    private void drawSoundPrompt(CanvasGraphics g) {
        // The prompt waits for key 17 or 14 (sound on) or key 18 (sound off), and turns sound off
        // after 3000 ms. Platform 1 then moves on to the logo animation at step 2; other platforms
        // jump to 48, which ends state 0. The countdown shows whole seconds rounded up, so 1200 ms
        // left shows 2.
        g.drawImage(logoImages[6], screenWidth >> 1, screenHeight / 6, 17);
        g.drawImage(logoImages[10], screenWidth >> 1, screenHeight - 60, 17);
        if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
            if (isKeyHeld((byte) 18)) {
                if (platformType == 1) {
                    logoStep++;
                } else {
                    logoStep = 48;
                }
                soundOn = false;
            }
        } else {
            if (platformType == 1) {
                logoStep++;
            } else {
                logoStep = 48;
            }
            soundOn = true;
            if (soundPlayer != null) {
                soundPlayer.select(1);
            }
        }
        if (checkTimer(3000)) {
            if (platformType == 1) {
                logoStep++;
            } else {
                logoStep = 48;
            }
            soundOn = false;
        }
        g.setColor(16777215);
        long now = System.currentTimeMillis();
        if (timerStart[0] + 3000L - now > 0L) {
            g.drawString("" + ((timerStart[0] + 3000L - now) / 1000L + 1L), screenWidth >> 1, screenHeight - 25, 17);
        }
    }

    /**
     * Joins all slots row by row with commas and saves them; at least one slot must exist, because
     * the last character is removed.
     */
    public static void saveSkillSlots() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < SkillBar.getInstance().slots.length; i++) {
            for (int j = 0; j < SkillBar.getInstance().slots[i].length; j++) {
                buffer.append(SkillBar.getInstance().slots[i][j]);
                buffer.append(",");
            }
        }
        buffer.deleteCharAt(buffer.length() - 1);
        saveSkillsUtf8(buffer);
    }

    // 进入地图前的读取画面
    private void drawMapLoading(CanvasGraphics g) {
        // Each frame draws the map name, the percent, the tip lines and one avatar animation
        // frame, then advances loadStep and runs the one-off work tied to particular steps.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(65535);
        if (!TileMap.mapTitle.equals("")) {
            g.drawString("\u5373\u5c06\u8fdb\u5165" + TileMap.mapTitle, screenWidth >> 1, screenHeight >> 1, 17);
        }
        g.drawString("\u8bf7\u7a0d\u5019\u2026\u2026" + loadStep + "%", screenWidth >> 1, screenHeight - lineHeight - 10, 17);
        int lineCount = loadingLines.length;
        for (int i = 0; i < lineCount; i++) {
            g.drawString(loadingLines[i], screenWidth >> 1, lineHeight * i + 20, 17);
        }
        // The animation frame cycles with loadStep over one motion row; the player's own frame
        // codes are used once a role has been chosen.
        int frame = loadStep % Unit.motionData[Unit.sortTable[6][2]].length;
        short motion = Unit.motionData[Unit.sortTable[6][2]][frame];
        short[] palette = SkillBar.getInstance().frameIndexes != null ? SkillBar.getInstance().frameIndexes : Unit.npcData[0];
        Unit.drawFrame(g, Unit.partImages, Unit.frameData[motion], Unit.tileData, palette, screenWidth >> 1, screenHeight - lineHeight * 2 - 10, true);
        // Steps go up by 1 to 20 and then by 5 (25, 30 and so on to 100), so every listed case is
        // reached. While PacketCodec.loaded is false the counter is held at 30.
        if (loadStep < 20) {
            loadStep++;
        } else {
            loadStep += 5;
        }
        if (!PacketCodec.loaded && loadStep >= 30) {
            loadStep = 30;
        }
        boolean sent;
        switch (loadStep) {
            case 5:
                SpriteCache.clearEntries();
                TileMap.viewHeight = screenHeight - 21 - (lineHeight + 2) * ChatMessages.fullLimit;
                sent = false;
                break;
            case 10:
                Creature.clearPageCache();
                SpriteCache.reset();
                cursorFrame = -2;
                targetCol = 0;
                targetRow = 0;
                showScore = false;
                hitCount = 0;
                missCount = 0;
                progressValue = -1;
                sent = false;
                break;
            case 20:
                mainForm.setFocusItem(mainForm.findByName("man"));
                sent = false;
                break;
            case 45:
                miniMapCenterX = screenWidth - 35;
                miniMapCenterY = screenHeight - 21 - 35 - ChatMessages.fullLimit * (lineHeight + 2);
                // Minimap projection: the longer map side gets 50 px of width or 25 px of height,
                // with steps scaled by 1000. A 100 by 60 map gives tileStepX 50000 / 100 = 500,
                // tileStepY 250 and mapDrawH 250 * 60 / 1000 = 15; a 40 by 80 map gives tileStepY
                // 312, tileStepX 624 and mapDrawW 24.
                mapCols = TileMap.width;
                mapRows = TileMap.height;
                if (mapCols != 0 && mapRows != 0) {
                    if (mapCols > mapRows) {
                        mapDrawW = 50;
                        tileStepX = mapDrawW * 1000;
                        tileStepX /= mapCols;
                        tileStepY = tileStepX >> 1;
                        mapDrawH = tileStepY * mapRows;
                        mapDrawH /= 1000;
                    } else {
                        mapDrawH = 25;
                        tileStepY = mapDrawH * 1000;
                        tileStepY /= mapRows;
                        tileStepX = tileStepY << 1;
                        mapDrawW = tileStepX * mapCols;
                        mapDrawW /= 1000;
                    }
                    mapOriginX = miniMapCenterX - (mapDrawW >> 1);
                    mapOriginY = miniMapCenterY - (mapDrawH >> 1);
                    mapOffX = (short) (mapCenterX - toScreenX(viewUnit.row, viewUnit.col));
                    mapOffY = (short) (mapCenterY - toScreenY(viewUnit.row, viewUnit.col));
                }
                sent = false;
                break;
            case 50:
                System.gc();
                sent = false;
                break;
            // Step 80 sends the command and marks it as sent, so the final step does not send it
            // again.
            case 80:
                SkillBar.getInstance().resetState((byte) 1);
                connection.sendCommand(33554434, null);
                sent = true;
                break;
            default:
                sent = false;
                break;
        }
        // At 100 the pet is registered and the client enters play, or the intro animation when
        // leaving is set. Two named maps use a one-line chat frame; the others use the current
        // limit.
        if (loadStep >= 100) {
            if (SkillBar.getInstance().pet != null) {
                SkillBar.getInstance().pet.register();
            }
            if (!sent) {
                connection.sendCommand(33554434, null);
            }
            if (!leaving) {
                if (!TileMap.mapTitle.equals("\u76d8\u9f99\u5c9b") && !TileMap.mapTitle.equals("\u5367\u864e\u6751")) {
                    setChatFrame(ChatMessages.currentLimit);
                } else {
                    setChatFrame((byte) 1);
                }
                setState((byte) 4);
                layoutSmallMap();
                TileMap.loaded = true;
                setActive(true);
                SkillBar.getInstance().direction = 0;
                if (SkillBar.getInstance().state == 2) {
                    self.loadFormByName("/xml/deathatn.xml");
                }
            } else {
                // 开场动画
                setState((byte) 8);
                // Intro start: the camera begins at a preset point with a preset first target, and
                // the verse layout comes from the screen height. For 320 px and 16 px lines: midY
                // 150, boxHeight 34, bottomY 136, textY 184, textOffset (136 - 80) >> 1 = 28.
                credX = 504;
                credY = 122;
                credTargetX = 900;
                credTargetY = 300;
                pageIndex = 1;
                midY = (screenHeight >> 1) - 10;
                boxHeight = (screenHeight - midY) / 5;
                bottomY = screenHeight - boxHeight - midY;
                textY = boxHeight + midY;
                textOffset = bottomY - lineHeight * 5 >> 1;
                ObjectManager.setAllActive(false);
                TileMap.setViewOffset(credX, credY);
                leaving = false;
            }
        }
    }

    /**
     * Returns true once delay milliseconds have passed since recordTime. Firing zeroes the start,
     * so later calls return true at once until recordTime runs again.
     */
    private final boolean checkTimer(int delay) {
        boolean expired;
        if (timerStart[0] + delay > System.currentTimeMillis()) {
            expired = false;
        } else {
            timerStart[0] = 0L;
            expired = true;
        }
        return expired;
    }

    /**
     * Minimap x of a tile: (x - y) * tileStepX / 500, plus half the drawn width and the origin.
     * With tileStepX 500, x - y = 10 moves the point 10 px.
     */
    private int toScreenX(int tileX, int tileY) {
        return (tileX - tileY) * tileStepX / 500 + (mapDrawW >> 1) + mapOriginX;
    }

    /**
     * Draws objects and weather, then the minimap with its markers unless the avatar is in mode 5.
     * After that come the chat lines, the unit panels or the location label, and, with no form
     * open, the skill bar and the score panel.
     */
    private void drawPlayOverlay(CanvasGraphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        ObjectManager.paintAll(g);
        if (weatherType != 0) {
            g.setColor(16777215);
            for (int i = 0; i < snowCols; i++) {
                for (int j = 0; j < snowRows; j++) {
                    // Rain (type 1) falls 10 px per frame and snow (type 2) 1 px. Rain outside
                    // every fourth column is recycled at a random height, and snow at the bottom
                    // edge. A recycled drop returns to its column x, with the last column at
                    // screenWidth - 2, and gets y from GameData.randomInt(10) - 10.
                    dropPoints[i][j][1] += weatherType == 2 ? 1 : 10;
                    if (weatherType == 1 && dropPoints[i][j][1] > screenHeight - (i % 4 == 0 ? 0 : GameData.randomInt((screenHeight >> 1) - 20))
                            || weatherType == 2 && dropPoints[i][j][1] > screenHeight) {
                        if (i == snowCols - 1) {
                            dropPoints[i][j][0] = screenWidth - 2;
                        } else {
                            dropPoints[i][j][0] = screenWidth * i / (snowCols - 1) + 2;
                        }
                        dropPoints[i][j][1] = GameData.randomInt(10) - 10;
                    }
                    // Snow drifts one pixel left or right at random each frame.
                    if (weatherType == 2) {
                        if (GameData.randomInt(10) > 4) {
                            dropPoints[i][j][0]++;
                        } else {
                            dropPoints[i][j][0]--;
                        }
                        g.drawRect(dropPoints[i][j][0], dropPoints[i][j][1], 1, 1);
                    } else if (weatherType == 1) {
                        g.drawLine(dropPoints[i][j][0], dropPoints[i][j][1], dropPoints[i][j][0], dropPoints[i][j][1] + 2);
                    }
                }
            }
        }
        byte frameHeight;
        if (Unit.mode != 5) {
            if (!mapReady) {
                // Offsets that put the view unit's projected tile on the minimap centre.
                mapOffX = (short) (mapCenterX - toScreenX(viewUnit.row, viewUnit.col));
                mapOffY = (short) (mapCenterY - toScreenY(viewUnit.row, viewUnit.col));
                int[][] corners = new int[4][];
                corners[0] = new int[2];
                int[] corner1 = new int[2];
                corner1[0] = mapCols;
                corners[1] = corner1;
                corners[2] = new int[]{mapCols, mapRows};
                int[] corner3 = new int[2];
                corner3[1] = mapRows;
                corners[3] = corner3;
                int[] cornerX = new int[4];
                int[] cornerY = new int[4];
                for (int i = 0; i < 4; i++) {
                    cornerX[i] = toScreenX(corners[i][0], corners[i][1]) + mapOffX;
                    cornerY[i] = toScreenY(corners[i][0], corners[i][1]) + mapOffY;
                }
                if (showMiniMap) {
                    g.drawImage(mapIcon, screenWidth - 3, 5, 24);
                }
                if (npcPoints != null) {
                    int count = npcPoints.length;
                    for (int i = 0; i < count; i++) {
                        // Marker icons are moved up so they do not hang below the minimap image.
                        if (npcPoints[i][2] == 4 || npcPoints[i][2] == 2 || npcPoints[i][2] == 5) {
                            int x = toScreenX(npcPoints[i][0], npcPoints[i][1]) + mapOffX;
                            int y = toScreenY(npcPoints[i][0], npcPoints[i][1]) + mapOffY;
                            g.setColor(255);
                            int[] pos = clampToMap(x, y);
                            if (npcPoints[i][2] == 4) {
                                if (pos[1] + icon0.getHeight() > mapTop + mapIcon.getHeight()) {
                                    pos[1] = mapTop + mapIcon.getHeight() - icon0.getHeight();
                                }
                                g.drawImage(icon0, pos[0] + 2, pos[1], 17);
                            } else {
                                if (pos[1] + icon1.getHeight() > mapTop + mapIcon.getHeight()) {
                                    pos[1] = mapTop + mapIcon.getHeight() - icon1.getHeight();
                                }
                                g.drawImage(icon1, pos[0] + 2, pos[1], 17);
                            }
                        }
                    }
                }
                g.setColor(16524288);
                int labelCount = TileMap.labelPositions.length;
                for (int i = 0; i < labelCount; i++) {
                    int x = TileMap.labelPositions[i][0];
                    int y = TileMap.labelPositions[i][1];
                    // Positions equal to (-1, -1) are skipped; every other label is clamped to the
                    // square and drawn as a 3 px dot.
                    if (x != -1 || y != -1) {
                        int[] pos = clampToMap(toScreenX(x, y) + mapOffX, toScreenY(x, y) + mapOffY);
                        g.fillRect(pos[0], pos[1], 3, 3);
                    }
                }
                g.setColor(130823);
                g.fillRect(mapCenterX, mapCenterY, 4, 4);
                g.setColor(87551);
                // Up to ten party members whose counter matches the view unit's are drawn as 4 px
                // squares, unless a coordinate is negative.
                for (int i = 0; i < 10; i++) {
                    Unit member = SkillBar.getInstance().partyMembers[i];
                    if (member != null && member.counter == viewUnit.counter) {
                        short col = member.row;
                        short row = member.col;
                        if (col >= 0 && row >= 0) {
                            int[] pos = clampToMap(toScreenX(col, row) + mapOffX, toScreenY(col, row) + mapOffY);
                            g.fillRect(pos[0], pos[1], 4, 4);
                        }
                    }
                }
                // The target blink lasts about 100 frames and shows the dot on two frames out of
                // five, when the count modulo 5 is 3 or 4.
                if (targetTimer >= 0) {
                    if (targetTimer++ > 100) {
                        targetTimer = -1;
                    }
                    if (targetTimer % 5 > 2) {
                        int[] pos = clampToMap(targetScreenX + mapOffX, targetScreenY + mapOffY);
                        g.setColor(9782028);
                        g.fillRect(pos[0], pos[1], 3, 3);
                    }
                }
                int cursorCol = GameCanvas.targetCol;
                int cursorRow = GameCanvas.targetRow;
                int cursorX = toScreenX(cursorRow, cursorCol);
                int cursorY = toScreenY(cursorRow, cursorCol);
                // The cursor is drawn twice: once at its minimap position, and once on the world
                // view, raised by the terrain height.
                if (cursorFrame != -2) {
                    if (cursorFrame == -1) {
                        drawHelper.drawTile(g, frameCount % 3 + 211, cursorX - 3, cursorY - 2, GameData.ANCHOR_NONE);
                    } else if (cursorFrame == 0) {
                        drawHelper.drawTile(g, frameCount % 3 + 208, cursorX - 3, cursorY - 2, GameData.ANCHOR_NONE);
                    } else if (cursorFrame == 1) {
                        drawHelper.drawTile(g, frameCount % 3 + 214, cursorX - 3, cursorY - 2, GameData.ANCHOR_NONE);
                    }
                }
                int worldCol = GameCanvas.targetCol;
                int worldRow = GameCanvas.targetRow;
                int worldX = TileMap.tileToScreenX(worldRow, worldCol) - TileMap.offsetX;
                int worldY = TileMap.tileToScreenY(worldRow, worldCol) - TileMap.offsetY - TileMap.getTerrainHeight(worldRow, worldCol) * TileMap.heightUnit;
                if (cursorFrame != -2) {
                    if (cursorFrame == -1) {
                        drawHelper.drawTile(g, frameCount % 3 + 211, worldX - 3, worldY - 2, GameData.ANCHOR_NONE);
                    } else if (cursorFrame == 0) {
                        drawHelper.drawTile(g, frameCount % 3 + 208, worldX - 3, worldY - 2, GameData.ANCHOR_NONE);
                    } else if (cursorFrame == 1) {
                        drawHelper.drawTile(g, frameCount % 3 + 214, worldX - 3, worldY - 2, GameData.ANCHOR_NONE);
                    }
                }
                // Corner and edge pieces are drawn around the square through a painter that
                // supports transforms, and the clip is reset afterwards.
                UiRenderer.currentDrawer = PainterFactory.create(g);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + 15, mapTop, 6, UiRenderer.ROTATE_90);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + 15, mapTop + mapIcon.getHeight(), 6, UiRenderer.ROTATE_ALT);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + mapIcon.getWidth() - 15, mapTop, 10, UiRenderer.ROTATE_ALT);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + mapIcon.getWidth() - 15, mapTop + mapIcon.getHeight(), 10, UiRenderer.ROTATE_180);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft, mapTop + mapIcon.getHeight() - 15, 33, UiRenderer.ANCHOR_NONE);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + mapIcon.getWidth(), mapTop + mapIcon.getHeight() - 15, 33, UiRenderer.FLIP_X);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft, mapTop + 15, 17, UiRenderer.FLIP_Y);
                UiRenderer.currentDrawer.drawImage(smallMapTrim, mapLeft + mapIcon.getWidth(), mapTop + 15, 17, UiRenderer.FLIP_XY);
                UiRenderer.currentDrawer.drawImage(smallMapFrom, mapLeft - 1, mapTop + mapIcon.getHeight() + 1, 36, UiRenderer.ANCHOR_NONE);
                UiRenderer.currentDrawer.drawImage(smallMapFrom, mapLeft - 1, mapTop - 1, 0, UiRenderer.FLIP_Y);
                UiRenderer.currentDrawer.drawImage(smallMapFrom, mapLeft + mapIcon.getWidth() + 1, mapTop - 1, 24, UiRenderer.FLIP_XY);
                UiRenderer.currentDrawer.drawImage(smallMapFrom, mapLeft + mapIcon.getWidth() + 1, mapTop + mapIcon.getHeight() + 1, 40, UiRenderer.FLIP_X);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            frameHeight = (byte) mapIcon.getHeight();
        } else {
            frameHeight = 0;
        }
        if (getTopScreen() == null) {
            ChatMessages.drawLines(g, ChatMessages.mode);
        }
        // The view unit's panel sits at the left and the target's further right; panelPad shifts
        // both on compact screens.
        drawUnitInfo(g, viewUnit, 12 - panelPad, topOffset, 18);
        if (ObjectManager.target != null && ObjectManager.target != viewUnit) {
            drawUnitInfo(g, ObjectManager.target, 95 - panelPad * 3, topOffset, 18);
        } else {
            String location;
            if (TileMap.gameMode == 0) {
                location = TileMap.mapTitle + "(" + viewUnit.row + "," + viewUnit.col + ")";
            } else {
                location = MapView.mapName + "(" + viewUnit.spanY + "," + viewUnit.spanX + ")";
            }
            g.setColor(7668);
            if (gameFont.stringWidth(location) > mapW + 10) {
                labelWide = true;
            } else {
                labelWide = false;
            }
            // A long location name scrolls 4 px per frame inside a clip that starts 10 px left of
            // the minimap. Once it has scrolled fully out, nameScroll becomes mapLeft -
            // screenWidth, so the text starts again at the right screen edge.
            if (labelWide) {
                // 地名过长时滚动显示
                g.setClip(mapLeft - 10, mapTop + frameHeight + 4, screenWidth - (mapLeft - 10), 20);
                GameData.drawOutlinedText(g, location, mapLeft - nameScroll, frameHeight + mapTop + 4, 10066329, 7668, 20);
                nameScroll += 4;
                if (mapLeft - nameScroll + gameFont.stringWidth(location) < mapLeft) {
                    nameScroll = mapLeft - screenWidth;
                }
            } else {
                GameData.drawOutlinedText(g, location, mapLeft + mapIcon.getWidth() / 2, frameHeight + mapTop + 4, 10066329, 7668, 17);
            }
        }
        if (getTopScreen() == null) {
            SkillBar.getInstance().paintBar(g);
            SkillBar.getInstance().paintUnits(g);
            if (showScore) {
                int barX;
                int iconX;
                // Places the score panel by screen width so the bar and the counters still fit on
                // 140 px and 120 px wide layouts.
                if (screenWidth > 176) {
                    barX = 150;
                    iconX = 100 - 20;
                } else if (screenWidth > 140 && screenWidth <= 176) {
                    iconX = (screenWidth - 140) / 2;
                    barX = iconX + 70;
                } else {
                    iconX = (screenWidth - 120) / 2;
                    barX = iconX + 50;
                }
                drawHelper.drawTile(g, frameCount % 3 + 211, iconX, 27, GameData.ANCHOR_NONE);
                g.setColor(255);
                g.drawString("" + hitCount, iconX + 6, 22, 20);
                drawHelper.drawTile(g, frameCount % 3 + 214, iconX, 45, GameData.ANCHOR_NONE);
                g.setColor(16711680);
                g.drawString("" + missCount, iconX + 6, 40, 20);
                g.setColor(16305493);
                g.drawRect(barX, 35, 60, 6);
                g.setColor(255);
                g.fillRect(barX + 1, 36, 20, 5);
                g.setColor(5527131);
                g.fillRect(barX + 21, 36, 19, 5);
                g.setColor(16711680);
                g.fillRect(barX + 40, 36, 20, 5);
                g.setColor(16777215);
                g.fillRect(progressValue * 60 / progressMax + barX, 34, 2, 9);
                drawHelper.drawTile(g, frameCount % 3 + 211, barX - 7, 36, GameData.ANCHOR_NONE);
                drawHelper.drawTile(g, frameCount % 3 + 214, barX + 63, 36, GameData.ANCHOR_NONE);
            }
        }
    }

    /**
     * Minimap y of a tile: (x + y) * tileStepY / 500 plus an origin recomputed on every call from
     * the screen height and the current chat line count, so a change of chat size moves the
     * minimap without another load.
     */
    private int toScreenY(int tileX, int tileY) {
        mapOriginY = screenHeight - 21 - 35 - ChatMessages.fullLimit * (lineHeight + 2) - (mapDrawH >> 1);
        return (tileX + tileY) * tileStepY / 500 + mapOriginY;
    }

    // 开场诗句动画
    private void drawCredits(CanvasGraphics g) {
        // Twenty fade colours; a verse being revealed steps through them one per frame.
        int[] colors = {3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588, 8016948, 8419146,
                9074506, 9467722, 10123082, 657769, 11184489, 11564874, 12220234, 12626281, 13281641};
        // Stage 0 pans by the player's step size until it reaches the preset target, then
        // retargets to the player, centred and lifted by the terrain height. Stage 1 pans to that
        // target and clamps to it. Stage 2 holds for 20 frames. Stage 3 moves the text band down 4
        // px per frame while the top band shrinks.
        switch (creditStage) {
            case 0:
                if (credX < credTargetX && credY < credTargetY) {
                    credX += SkillBar.getInstance().stepSize[0];
                    credY += SkillBar.getInstance().stepSize[1];
                    break;
                }
                credTargetX = SkillBar.getInstance().worldX - (TileMap.viewWidth >> 1);
                credTargetY = SkillBar.getInstance().worldY - (TileMap.viewHeight >> 1)
                        - TileMap.heightUnit * TileMap.getTerrainHeight(SkillBar.getInstance().row, SkillBar.getInstance().col);
                creditStage = 1;
                break;
            case 1:
                if (credX < credTargetX) {
                    credX += SkillBar.getInstance().stepSize[0];
                } else {
                    credX = credTargetX;
                }
                if (credY < credTargetY) {
                    credY += SkillBar.getInstance().stepSize[1];
                } else {
                    credY = credTargetY;
                }
                if (credX == credTargetX && credY == credTargetY) {
                    creditStage = 2;
                    holdTicks = colors.length;
                }
                break;
            case 2:
                holdTicks--;
                if (holdTicks == 0) {
                    creditStage = 3;
                }
                break;
            case 3:
                textY += 4;
                boxHeight--;
                break;
            default:
                break;
        }
        tileMap.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        ChatMessages.drawChatPanel(g, ChatMessages.fullLimit);
        SkillBar.getInstance().paintBar(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawGradient(g, 0, boxHeight);
        drawGradient(g, textY, bottomY);
        TileMap.setViewOffset(credX, credY);
        String[] verses = {"\u968b\u5175\u52a8\u5730\u6765\uff0c\u541b\u738b\u5c1a\u664f\u5b89\u3002",
                "\u987b\u77e5\u5929\u4e0b\u7a84\uff0c\u4e0d\u53ca\u4e95\u4e2d\u5bbd\u3002",
                "\u697c\u5916\u70fd\u4ea4\u767d\uff0c\u6eaa\u8fb9\u8840\u67d3\u4e39\u3002",
                "\u65e0\u60c5\u662f\u6b8b\u6708\uff0c\u4f9d\u65e7\u51ed\u680f\u5e72\u3002"};
        // Outside the hold, a new verse starts fading in every 20 frames and finished verses keep
        // a fixed colour; during the hold all verses cycle colours together.
        if (creditStage != 2) {
            holdTicks++;
            if (holdTicks >= colors.length) {
                holdTicks = 0;
                pageIndex++;
            }
        }
        if (creditStage != 3) {
            int verseCount = verses.length;
            for (int i = 0; i < (pageIndex > verseCount ? verseCount : pageIndex); i++) {
                if (creditStage != 2) {
                    if (pageIndex <= verseCount) {
                        if (i + 1 == pageIndex) {
                            g.setColor(colors[holdTicks]);
                        } else {
                            g.setColor(13085033);
                        }
                    } else {
                        g.setColor(13085033);
                    }
                } else {
                    g.setColor(colors[holdTicks % verseCount]);
                }
                g.drawString(verses[i], screenWidth >> 1, textY + textOffset + lineHeight * i, 17);
            }
        }
        drawHelper.drawPanel(g, 0, 0, screenWidth, screenHeight, 1);
        if (creditStage != 3) {
            g.setColor(16777215);
            g.drawString("\u4e5d\u5dde", screenWidth >> 1, 8, 17);
            if (platformType != 3) {
                g.drawString("\u6309*\u952e\u8df3\u8fc7", screenWidth >> 1, screenHeight - lineHeight - 8, 17);
            }
        }
        // The intro ends when the text band leaves the screen or key 15 is held; a touch does the
        // same in onPointerPressed.
        if (textY >= screenHeight || isKeyHeld((byte) 15)) {
            ObjectManager.setAllActive(true);
            TileMap.loaded = true;
            setState((byte) 4);
            layoutSmallMap();
            creditStage = 0;
            clearKeys();
            if (SkillBar.getInstance().state == 2) {
                self.loadFormByName("/xml/deathatn.xml");
            }
        }
    }

    /**
     * Clamps a point onto the minimap square [mapLeft, mapLeft + mapW] by [mapTop, mapTop + mapH],
     * so markers outside the map sit on its border. With mapLeft 180 and mapW 52, x 300 becomes
     * 232.
     */
    private static int[] clampToMap(int x, int y) {
        int[] pos = new int[2];
        if (y <= mapTop) {
            if (mapLeft >= x) {
                pos[0] = mapLeft;
                pos[1] = mapTop;
            } else if (x > mapLeft && x < mapLeft + mapW) {
                pos[0] = x;
                pos[1] = mapTop;
            } else {
                pos[0] = mapLeft + mapW;
                pos[1] = mapTop;
            }
        } else if (y > mapTop && y < mapTop + mapH) {
            if (mapLeft >= x) {
                pos[0] = mapLeft;
                pos[1] = y;
            } else if (x > mapLeft && x < mapLeft + mapW) {
                pos[0] = x;
                pos[1] = y;
            } else {
                pos[0] = mapLeft + mapW;
                pos[1] = y;
            }
        } else if (mapLeft >= x) {
            pos[0] = mapLeft;
            pos[1] = mapTop + mapH;
        } else if (x > mapLeft && x < mapLeft + mapW) {
            pos[0] = x;
            pos[1] = mapTop + mapH;
        } else {
            pos[0] = mapLeft + mapW;
            pos[1] = mapTop + mapH;
        }
        return pos;
    }

    /**
     * Loads path + index + ".png" into every slot of logoImages.
     */
    private static void loadLogoImages(String path) {
        int count = logoImages.length;
        for (int i = 0; i < count; i++) {
            logoImages[i] = GameData.loadImage(path + i + ".png");
        }
    }

    /**
     * Starts a ChatNoticeThread for the address; a null address is ignored.
     */
    private void openUrl(String url) {
        if (url != null) {
            new ChatNoticeThread(this, url).start();
        }
    }

    /**
     * Looks for a form by name among the open screens, then in the main menu tree, then in the
     * chat form, and returns null when none has it.
     */
    private Form findForm(String name) {
        Form form = null;
        if (currentScreen != null) {
            form = findScreen(name);
        }
        if (form == null) {
            form = mainForm.findFormGlobally(name);
            if (form == null) {
                form = ChatMessages.chatForm.findFormGlobally(name);
            }
        }
        return form;
    }

    /**
     * Switches gameState and runs the entry work for the new state. 4 resets the loading fields
     * and selects sound 0 when sound is on. 3 picks a loading tip, closes forms and resets
     * loading. 0 starts the logo timer. 2 clears the message queues, pending work and the
     * connection reference and closes forms. Any state other than 2 drops the menu images so they
     * reload later.
     */
    public final void setState(byte state) {
        GameCanvas.gameState = state;
        if (state == 4) {
            loadStep = 0;
            loadingLines = null;
            subState = 0;
            if (soundOn && soundPlayer != null) {
                soundPlayer.select(0);
            }
        } else if (state == 3) {
            if (loadingLines == null) {
                loadingLines = splitToScreen(GameData.getText(GameData.tipCodes[GameData.randomInt(GameData.tipCodes.length)]));
            }
            self.setScreen(null);
            PacketCodec.loaded = false;
            loadStep = 0;
            setActive(true);
        } else if (state == 0) {
            self.recordTime();
        } else if (state == 2) {
            messageQueue.removeAllElements();
            chatQueue.removeAllElements();
            topBarX = 0;
            bottomBarTicks = 0;
            pendingAction = -1;
            connection = null;
            emptyText = "";
            self.setActive(true);
            self.setScreen(null);
            if (soundOn && soundPlayer != null) {
                soundPlayer.select(0);
            }
        }
        if (state != 2) {
            menuImage = null;
            spareImage = null;
            logonImage = null;
        }
    }

    /**
     * Drag input goes to the view unit only during play.
     */
    @Override
    public final void onPointerDragged(int keyCode) {
        if (gameState == 4) {
            viewUnit.onTick(keyCode);
        }
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        if (gameState == 4) {
            pointerDragged = false;
            pathPending = false;
            viewUnit.onTurnEnd();
        } else if (gameState == 7 && (x >= joystickRange << 1 || y <= joystickY - joystickRange || y >= screenHeight - Layout.lineHeight - 8)) {
            WorldMap.handleTouch(x, y);
        }
    }

    /**
     * Centres the map view on the view unit.
     */
    public final void centerView() {
        TileMap.setViewOffset(viewUnit.worldX - (TileMap.viewWidth >> 1), viewUnit.worldY - (TileMap.viewHeight >> 1));
    }

    /**
     * Switches the followed unit. Going back to the player copies the proxy's position back and
     * snaps to the tile. Moving to a kind-3 unit in game mode 1 copies the player's position into
     * proxyUnit, which must already be set.
     */
    public final void setViewUnit(Unit unit) {
        if (proxyUnit != null && unit == SkillBar.getInstance()) {
            SkillBar.getInstance().worldX = proxyUnit.worldX;
            SkillBar.getInstance().worldY = proxyUnit.worldY;
            SkillBar.getInstance().offsetX = proxyUnit.offsetX;
            SkillBar.getInstance().offsetY = proxyUnit.offsetY;
            proxyUnit = null;
            SkillBar.getInstance().snapToTile();
        }
        if (TileMap.gameMode == 1 && unit.kind == 3) {
            proxyUnit.worldX = SkillBar.getInstance().worldX;
            proxyUnit.worldY = SkillBar.getInstance().worldY;
            proxyUnit.offsetX = SkillBar.getInstance().offsetX;
            proxyUnit.offsetY = SkillBar.getInstance().offsetY;
            proxyUnit.spanY = SkillBar.getInstance().spanY;
            proxyUnit.spanX = SkillBar.getInstance().spanX;
            proxyUnit.col = SkillBar.getInstance().col;
            proxyUnit.row = SkillBar.getInstance().row;
        }
        this.viewUnit = unit;
    }

    // 技能、角色选择和商店窗口的附加绘制
    @Override
    public final void paintItem(Form form, CanvasGraphics g, int left, int top) {
        // Draws extras for the focused item. In role selection ("sr") it fills s0 to s3 from the
        // role row, where s3 joins columns 3, 5 and 4. In "newshop", value2 is "hexColour:text",
        // and at most two wrapped lines are shown before a dotted line. In "sk" and "ask" it
        // prints the type, level/max, any bonus and the remaining points, and key 15 runs
        // processSkillPoint().
        if (!"sk".equals(form.getName()) && !"ask".equals(form.getName())) {
            if ("sr".equals(form.getName())) {
                if (PacketProtocol.roleInfo != null && PacketProtocol.roleInfo.length != 0 && form.getFocusItem() != null) {
                    String name = form.getFocusItem().getName();
                    if (name != null && name.startsWith("p")) {
                        byte roleIndex = Byte.parseByte(((MenuItem) form.getFocusItem()).value2);
                        if (roleIndex >= 0) {
                            for (int i = 0; i < 3; i++) {
                                ((MenuItem) form.findByName("s" + i)).setTitle(PacketProtocol.roleInfo[roleIndex][i]);
                            }
                            ((MenuItem) form.findByName("s3"))
                                    .setTitle(PacketProtocol.roleInfo[roleIndex][3] + PacketProtocol.roleInfo[roleIndex][5] + PacketProtocol.roleInfo[roleIndex][4]);
                            return;
                        }
                    }
                }
            } else if ("newshop".equals(form.getName())) {
                MenuItem focus = (MenuItem) form.getFocusItem();
                if (focus != null && focus.getName() != null && focus.getName().substring(0, 1).equals("s")) {
                    String info = focus.value2;
                    String color = UiRenderer.getField(info, 0);
                    if (!color.equals("")) {
                        g.setColor(Integer.parseInt(color, 16));
                        String[] lines = FormNode.wrapText(UiRenderer.getField(info, 1), screenWidth - left * 2, gameFont);
                        for (int i = 0; i < lines.length; i++) {
                            if (i == 2) {
                                g.drawString("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026",
                                        left + 2, top + 2 + gameFont.getHeight() * 2 - 2, 20);
                                return;
                            }
                            g.drawString(lines[i], left + 2, top + 2 + gameFont.getHeight() * i, 20);
                        }
                        return;
                    }
                }
            }
        } else {
            MenuItem focus = (MenuItem) form.getFocusItem();
            if (focus != null && !focus.getName().equals("newsa")) {
                g.setColor(FormNode.palettes[FormNode.typeTag][3]);
                String info = focus.value2;
                int level = Integer.parseInt(UiRenderer.getField(info, 0));
                int maxLevel = Integer.parseInt(UiRenderer.getField(info, 1));
                int bonus = Integer.parseInt(UiRenderer.getField(info, 7));
                String type = UiRenderer.getField(info, 9);
                int points = Integer.parseInt(((MenuItem) form.findByName("skillPoints")).value2);
                g.drawString(type + level + "/" + maxLevel + (bonus == 0 ? "" : "+" + bonus) + GameData.getText(21) + points,
                        left + 2, top + 2, 20);
                if (isKeyHeld((byte) 15)) {
                    form.getScript().run("processSkillPoint()");
                }
            }
        }
    }

    /**
     * Ignores a null stream, such as one from a failed openResource.
     */
    public final void loadStream(InputStream stream) {
        if (stream != null) {
            showForm(stream);
        }
    }

    @Override
    public final void onAction(String action) {
        StringBuffer buffer = new StringBuffer(action);
        String type = MenuItem.readUntil(buffer, ':');
        if (type.startsWith("r")) {
            String code = MenuItem.readUntil(buffer, ':');
            int command;
            if (code.equals("sm")) {
                command = Integer.parseInt(MenuItem.readUntil(buffer, ':'), 16);
                setActive(true);
            } else {
                command = Integer.parseInt(code, 16);
                setActive(false);
            }
            connection.sendCommand(command, buffer.toString());
        } else if (type.startsWith("u")) {
            int command = Integer.parseInt(MenuItem.readUntil(buffer, ':'), 16);
            setActive(true);
            connection.sendCommand(command, buffer.toString());
        } else if (type.startsWith("n")) {
            connectServer(buffer);
        } else if (type.startsWith("g")) {
            handleCommand(buffer);
        } else if (type.startsWith("c")) {
            setActive(false);
            String code = MenuItem.readUntil(buffer, ':');
            String address = MenuItem.readUntil(buffer, ':');
            int command = Integer.parseInt(code, 16);
            if (!buffer.toString().equals("")) {
                code = code + ":" + buffer.toString();
            }
            if (connection != null) {
                connection.close();
            }
            connection = new SocketClient("socket://" + address);
            connection.sendCommand(command, code);
            idleTicks = 0;
        }
    }

    @Override
    public final void paintGame(CanvasGraphics g) {
        if (exitRequested) {
            stopThread();
        }
        if (frameCount++ >= Integer.MAX_VALUE) {
            frameCount = 0;
        }
        if (++Avatar.flagNone >= 40) {
            if (connection != null && !connection.isClosed() && Avatar.flagNone == 40) {
                connection.sendCommand(16777239, null);
            }
            Avatar.flagNone = 45;
        }
        if (getContentHeight() < screenHeight) {
            enableFullScreen();
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(gameFont);
        // 虚拟摇杆转换成方向键
        if ((pointerPressed || pointerDragged) && isJoystickActive()
                && (int) Math.sqrt((long) ((pointerX - joystickX) * (pointerX - joystickX) + (pointerY - joystickY) * (pointerY - joystickY))) > joystickSize) {
            // Beyond joystickSize from the centre, the direction becomes key bits: positive dx
            // sets 0x2000, negative dx 0x1000, positive dy 0x800 and negative dy 0x400. When one
            // axis is at least twice the other only that axis is set, otherwise both are. dx 30,
            // dy 10 gives ratio 3 and 0x2000 alone; dx 20, dy 15 gives ratio 1 and 0x2000 | 0x800.
            // Zero deltas become 1 so the ratio never divides by zero.
            int dx = pointerX - joystickX;
            int dy = pointerY - joystickY;
            if (dx == 0) {
                dx = 1;
            }
            if (dy == 0) {
                dy = 1;
            }
            int ratio;
            if (Math.abs(dx) >= Math.abs(dy)) {
                ratio = Math.abs(dx) / Math.abs(dy);
            } else {
                ratio = Math.abs(dy) / Math.abs(dx);
            }
            self.heldKeys = 0;
            if (dx > 0 && dy > 0) {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (ratio >= 2) {
                        self.heldKeys |= 0x2000;
                    } else {
                        self.heldKeys |= 0x2000;
                        self.heldKeys |= 0x800;
                    }
                } else if (ratio >= 2) {
                    self.heldKeys |= 0x800;
                } else {
                    self.heldKeys |= 0x2000;
                    self.heldKeys |= 0x800;
                }
            }
            if (dx < 0 && dy > 0) {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (ratio >= 2) {
                        self.heldKeys |= 0x1000;
                    } else {
                        self.heldKeys |= 0x1000;
                        self.heldKeys |= 0x800;
                    }
                } else if (ratio >= 2) {
                    self.heldKeys |= 0x800;
                } else {
                    self.heldKeys |= 0x1000;
                    self.heldKeys |= 0x800;
                }
            }
            if (dx < 0 && dy < 0) {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (ratio >= 2) {
                        self.heldKeys |= 0x1000;
                    } else {
                        self.heldKeys |= 0x1000;
                        self.heldKeys |= 0x400;
                    }
                } else if (ratio >= 2) {
                    self.heldKeys |= 0x400;
                } else {
                    self.heldKeys |= 0x1000;
                    self.heldKeys |= 0x400;
                }
            }
            if (dx > 0 && dy < 0) {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (ratio >= 2) {
                        self.heldKeys |= 0x2000;
                    } else {
                        self.heldKeys |= 0x2000;
                        self.heldKeys |= 0x400;
                    }
                } else if (ratio >= 2) {
                    self.heldKeys |= 0x400;
                } else {
                    self.heldKeys |= 0x2000;
                    self.heldKeys |= 0x400;
                }
            }
        }
        switch (gameState) {
            case 0: {
                int spacing = 25;
                // Tier 0 builds use narrower logo spacing.
                if (jadType == 0) {
                    spacing = 19;
                }
                // Platform 3 shows the carrier logo for 2 s and the game logo for 2 s, then the
                // sound prompt unless the build is tier 0.
                if (platformType == 3) {
                    switch (logoStep) {
                        case 0:
                            if (carrierLogo == null) {
                                carrierLogo = GameData.loadImage("/logo/lt.png");
                            }
                            g.setColor(16777215);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(carrierLogo, screenWidth >> 1, screenHeight >> 1, 3);
                            if (checkTimer(2000)) {
                                logoStep++;
                                recordTime();
                            }
                            break;
                        case 1:
                            g.drawImage(logoImages[6], screenWidth >> 1, screenHeight >> 1, 3);
                            if (checkTimer(2000)) {
                                if (jadType == 0) {
                                    logoStep = 48;
                                    break;
                                }
                                logoStep++;
                                recordTime();
                            }
                            break;
                        case 2:
                            drawSoundPrompt(g);
                            break;
                        default:
                            break;
                    }
                } else if (logoStep == 0) {
                    if ("djfc".equals(channelId)) {
                        if (channelLogo == null) {
                            channelLogo = GameData.loadImage("/logo/dl.png");
                        }
                        g.drawImage(logoImages[6], screenWidth >> 1, screenHeight >> 2, 3);
                        g.drawImage(channelLogo, screenWidth >> 1, screenHeight - screenHeight / 4, 3);
                    } else {
                        g.drawImage(logoImages[6], screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    // After the first logo, tier 0 builds skip the sound prompt: platform 1 goes
                    // to the animation at step 2, and the others to 40, which ends state 0.
                    if (checkTimer(2000) && checkTimer(2000)) {
                        if (jadType == 0) {
                            logoStep = 40;
                            if (platformType == 1) {
                                logoStep = 2;
                            }
                        } else {
                            logoStep++;
                            recordTime();
                        }
                    }
                } else if (logoStep == 1) {
                    drawSoundPrompt(g);
                } else if (logoStep >= 2 && logoStep < 10) {
                    g.drawImage(logoImages[7], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(logoImages[2], (screenWidth >> 1) - spacing * 2 - 2, screenHeight >> 1, 3);
                    g.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(logoImages[1], spacing * 2 + (screenWidth >> 1) + 2, screenHeight >> 1, 3);
                    logoStep++;
                } else if (logoStep >= 10 && logoStep <= 20) {
                    g.drawImage(logoImages[7], screenWidth >> 1, screenHeight >> 1, 3);
                    if (logoStep % 3 == 0) {
                        g.drawImage(logoImages[5], (screenWidth >> 1) - spacing * 2 - 2, screenHeight >> 1, 3);
                        g.drawImage(logoImages[5], screenWidth >> 1, screenHeight >> 1, 3);
                        g.drawImage(logoImages[5], spacing * 2 + (screenWidth >> 1) + 2, screenHeight >> 1, 3);
                    } else if (logoStep % 3 == 1) {
                        g.drawImage(logoImages[8], (screenWidth >> 1) - spacing * 2 - 2, screenHeight >> 1, 3);
                        g.drawImage(logoImages[9], screenWidth >> 1, screenHeight >> 1, 3);
                        g.drawImage(logoImages[8], spacing * 2 + (screenWidth >> 1) + 2, screenHeight >> 1, 3);
                    } else if (logoStep % 3 == 2) {
                        g.drawImage(logoImages[9], (screenWidth >> 1) - spacing * 2 - 2, screenHeight >> 1, 3);
                        g.drawImage(logoImages[8], screenWidth >> 1, screenHeight >> 1, 3);
                        g.drawImage(logoImages[9], spacing * 2 + (screenWidth >> 1) + 2, screenHeight >> 1, 3);
                    }
                    logoStep++;
                } else if (logoStep >= 21 && logoStep <= 31) {
                    g.drawImage(logoImages[7], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(logoImages[3], (screenWidth >> 1) - spacing * 2 - 2, screenHeight >> 1, 3);
                    g.drawImage(logoImages[2], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(logoImages[4], spacing * 2 + (screenWidth >> 1) + 2, screenHeight >> 1, 3);
                    logoStep++;
                }
                // Once the logos are done the images are released and resource loading (state 1)
                // begins.
                if (logoStep >= 32) {
                    logoStep = 0;
                    logoImages = null;
                    setState((byte) 1);
                    System.gc();
                }
                break;
            }
            case 1: {
                // 分步加载资源
                switch (GameCanvas.loadStep) {
                    // One loading job runs on each odd step from 3 to 29, so each frame does at
                    // most one job and then redraws the bar.
                    case 3: {
                        weatherType = 0;
                        // Initial drops are spread evenly across the width and stacked with random
                        // gaps of GameData.randomInt(15) + 30 per row.
                        snowCols = (byte) (screenWidth / 16 + 1);
                        snowRows = (byte) (screenHeight / 30 + 1);
                        int[] dims = {snowCols, snowRows, 2};
                        dropPoints = (int[][][]) Array.newInstance(int.class, dims);
                        for (int i = 0; i < snowCols; i++) {
                            for (int j = 0; j < snowRows; j++) {
                                if (i == snowCols - 1) {
                                    dropPoints[i][j][0] = screenWidth - 2;
                                } else {
                                    dropPoints[i][j][0] = screenWidth * i / (snowCols - 1) + 2;
                                }
                                dropPoints[i][j][1] = (GameData.randomInt(15) + 30) * j;
                            }
                        }
                        break;
                    }
                    case 5:
                        mainForm = new Form(this, this);
                        break;
                    case 7:
                        try {
                            String path = "";
                            if ("djfc".equals(channelId)) {
                                path = "/xml/mainMenu_dl.xml";
                            } else if (platformType == 1) {
                                path = "/xml/mainMenu_zw.xml";
                            } else if (platformType == 0) {
                                path = "/xml/mainMenu.xml";
                            } else if (platformType == 3) {
                                path = "/xml/mainMenu_dx.xml";
                            }
                            mainForm.loadFrom(openResource(path), "form");
                            break;
                        } catch (Exception e) {
                            System.out.println("load mainForm error");
                            break;
                        }
                    case 9:
                        ChatMessages.init();
                        if (screenWidth <= 180) {
                            labelWide = true;
                        }
                        break;
                    case 11:
                        tileMap = new TileMap();
                        TileMap.viewWidth = screenWidth;
                        break;
                    case 13: {
                        // Default options come first, then the saved record: a shorter record
                        // overwrites only its leading bytes, and a full one replaces the array.
                        settings = new byte[24];
                        settings[0] = 3;
                        settings[1] = Unit.mode;
                        settings[11] = 1;
                        settings[22] = 1;
                        settings[23] = 0;
                        byte[] saved = GameData.readRawBytes(setKey);
                        if (saved != null) {
                            if (saved.length < settings.length) {
                                System.arraycopy(saved, 0, settings, 0, saved.length);
                            } else {
                                settings = saved;
                            }
                        } else {
                            TileMap.viewHeight = screenHeight - 21 - (lineHeight + 2) * ChatMessages.fullLimit;
                        }
                        applySettings(settings);
                        break;
                    }
                    case 15: {
                        // Rebuilds the custom palette from three bytes per colour, in the order
                        // saveUiColors wrote them.
                        byte[] colors = GameData.readRawBytes("SetUi");
                        if (colors != null) {
                            for (int i = 0; i < 10; i++) {
                                FormNode.palettes[4][i] = 0;
                                FormNode.palettes[4][i] |= (colors[i * 3 + 0] & 0xff) << 16;
                                FormNode.palettes[4][i] |= (colors[i * 3 + 1] & 0xff) << 8;
                                FormNode.palettes[4][i] |= colors[i * 3 + 2] & 0xff;
                            }
                        }
                        break;
                    }
                    case 17:
                        UiRenderer.loadResources("xfui");
                        break;
                    case 19:
                        GameData.loadResources("sui");
                        break;
                    case 21:
                        Unit.loadData();
                        break;
                    case 23:
                        Unit.loadMonsterData();
                        break;
                    case 25:
                        Unit.loadImages();
                        break;
                    case 27:
                        SpriteCache.loadAssets();
                        break;
                    case 29:
                        timeZoneOffset = TimeZone.getDefault().getRawOffset();
                        UiRenderer.loadMenuSprites();
                        break;
                    default:
                        break;
                }
                // Progress is step * 3 + 1 percent, so step 10 shows 31% and a bar fill of 31 * 68
                // / 100 = 21 px; at 34 the menu state begins.
                if (++GameCanvas.loadStep >= 34) {
                    GameCanvas.loadStep = 34;
                }
                int step = GameCanvas.loadStep;
                g.setColor(16234851);
                // The title image is chosen once. Platform 1 uses logon1.png; the others use
                // logon1.png only within a narrow time window tested field by field, and
                // logon0.png otherwise.
                if (logonImage == null) {
                    if (platformType != 1) {
                        Calendar calendar = Calendar.getInstance();
                        if (calendar.get(1) != 2010 || calendar.get(2) + 1 != 9 || calendar.get(5) <= 6
                                || calendar.get(5) >= 9 || calendar.get(11) != 10 || calendar.get(12) <= 0
                                || calendar.get(12) > 10) {
                            logonImage = GameData.loadImage("/logon0.png");
                        } else {
                            logonImage = GameData.loadImage("/logon1.png");
                        }
                    } else {
                        logonImage = GameData.loadImage("/logon1.png");
                    }
                }
                // Subtraction binds before the shift, so the top is (screenHeight - 90 - height) /
                // 2; a 320 px screen and a 100 px image give 65.
                int imageTop = screenHeight - 90 - logonImage.getHeight() >> 1;
                int imageX = screenWidth >> 1;
                g.drawImage(logonImage, imageX, imageTop, 17);
                if (GameCanvas.loadStep >= 34) {
                    setState((byte) 2);
                    break;
                }
                g.drawString("\u8f7d\u5165\u4e2d... " + (step * 3 + 1) + "%", screenWidth >> 1, screenHeight - 50, 17);
                g.drawRect(screenWidth - 72 >> 1, screenHeight - 30, 71, 5);
                g.fillRect((screenWidth - 72 >> 1) + 2, screenHeight - 28, (step * 3 + 1) * 68 / 100, 2);
                break;
            }
            case 2: {
                // 主菜单
                if (getTopScreen() != null && (getTopScreen() == null || getTopScreen().isFullScreen())) {
                    // Nothing is drawn under a full-screen form.
                    break;
                }
                if (logonImage == null) {
                    if (platformType != 1) {
                        logonImage = GameData.loadImage("/logon0.png");
                    } else {
                        logonImage = GameData.loadImage("/logon1.png");
                    }
                }
                int imageTop = screenHeight - 90 - logonImage.getHeight() >> 1;
                int imageX = screenWidth >> 1;
                // The menu baseline is 100 px above the bottom on screens taller than 230 px, and
                // 82 px otherwise.
                this.menuTop = screenHeight > 230 ? screenHeight - 100 : screenHeight - 82;
                if (pulseUp) {
                    pulseY += 20;
                } else {
                    pulseY -= 20;
                }
                if (pulseY > 235) {
                    pulseUp = false;
                } else if (pulseY < 100) {
                    pulseUp = true;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logonImage, imageX, imageTop, 17);
                int menuTop = this.menuTop;
                String[] labels;
                if (platformType == 1) {
                    labels = GameData.textsOf(GameData.menuCodesA);
                } else if (platformType == 3) {
                    labels = GameData.textsOf(GameData.menuCodesB);
                } else if ("kznet".equals(channelId)) {
                    labels = GameData.textsOf(GameData.menuCodesC);
                } else {
                    labels = GameData.textsOf(GameData.menuCodesD);
                }
                if (menuSlide < Layout.charWidth * 2 + 5) {
                    menuSlide += 5;
                }
                drawHelper.drawTile(g, 69, (screenWidth >> 1) - menuSlide - drawHelper.getGlyphWidth(69), menuTop + 20, GameData.ANCHOR_NONE);
                drawHelper.drawTile(g, 69, menuSlide + (screenWidth >> 1), menuTop + 20, GameData.FLIP_X);
                // Neighbouring labels wrap around: two are drawn above (one for one channel) and
                // two below the highlighted label, which is revealed through the growing clip.
                int previous;
                if (menuIndex - 1 < 0) {
                    previous = labels.length - 1;
                } else {
                    previous = menuIndex - 1;
                }
                int next;
                if (menuIndex + 1 > labels.length - 1) {
                    next = 0;
                } else {
                    next = menuIndex + 1;
                }
                GameData.drawOutlinedText(g, labels[previous], screenWidth >> 1, menuTop, 0, 16740368, 17);
                if (!"kznet".equals(channelId)) {
                    GameData.drawOutlinedText(g, labels[previous - 1 < 0 ? labels.length - 1 : previous - 1], screenWidth >> 1, menuTop - 20, 0, 16740368, 17);
                }
                GameData.drawOutlinedText(g, labels[next], screenWidth >> 1, menuTop + 40, 0, 16740368, 17);
                GameData.drawOutlinedText(g, labels[next + 1 > labels.length - 1 ? 0 : next + 1], screenWidth >> 1, menuTop + 60, 0, 16740368, 17);
                g.setClip((screenWidth >> 1) - menuSlide, menuTop + 20, menuSlide * 2, Layout.lineHeight);
                GameData.drawOutlinedText(g, labels[menuIndex], screenWidth >> 1, menuTop + 20, 0, 16580352, 17);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16740368);
                g.drawString("\u7248\u672c:" + PacketProtocol.version + PacketProtocol.versionSuffix, screenWidth >> 1, 5, 17);
                if (getTopScreen() == null && !isSuspended()) {
                    int length;
                    if (platformType == 1) {
                        length = GameData.menuCodesA.length;
                    } else if (platformType == 3) {
                        length = GameData.menuCodesB.length;
                    } else if ("kznet".equals(channelId)) {
                        length = GameData.menuCodesC.length;
                    } else {
                        length = GameData.menuCodesD.length;
                    }
                    // Key 14 or 17 runs the highlighted entry, and keys 10 and 11 move the
                    // selection with wrap-around; keys are cleared after each frame of menu input.
                    if (!isKeyHeld((byte) 14) && !isKeyHeld((byte) 17)) {
                        if (isKeyHeld((byte) 10)) {
                            menuSlide = 0;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = (byte) (length - 1);
                            }
                        } else if (isKeyHeld((byte) 11)) {
                            menuSlide = 0;
                            menuIndex++;
                            if (menuIndex == length) {
                                menuIndex = 0;
                            }
                        }
                    } else {
                        if (soundPlayer != null) {
                            soundPlayer.releaseAll();
                        }
                        runMenuAction();
                        pulseY = 0;
                    }
                    clearKeys();
                }
                break;
            }
            case 3:
                drawMapLoading(g);
                break;
            case 4:
                switch (subState) {
                    case 0:
                        // When canInteract() allows it, no auto walk runs and no form is open, key
                        // 18 opens the game menu and key 15 the chat form.
                        if (canInteract() && !SkillBar.getInstance().autoWalking && getTopScreen() == null && gameState != 7) {
                            if (isKeyHeld((byte) 18)) {
                                mainForm.setScreen(null);
                                setScreen(mainForm);
                                setActive(true);
                                clearKeys();
                            } else if (isKeyHeld((byte) 15)) {
                                openChatForm();
                            }
                        }
                        ObjectManager.updateAll();
                        ChatMessages.updateTick();
                        if (redrawPending) {
                            TileMap.loaded = true;
                            redrawPending = false;
                        }
                        tileMap.draw(g);
                        SpriteCache.updateAll(g);
                        drawPlayOverlay(g);
                        if (getTopScreen() == null) {
                            InputState.dragging = pointerDragged;
                        }
                        if (hudLevel > 0) {
                            int y = screenHeight - 21 - 26;
                            drawHelper.drawTile(g, 63, 12, y, GameData.ANCHOR_NONE);
                            drawHelper.drawNumber(g, hudLevel, 2, y);
                        }
                        paintLayer(g, false);
                        if (getTopScreen() == null) {
                            mapDrawn = true;
                        }
                        // 帧耗时过长时提示降低显示效果
                        if (warnedLag) {
                            // The warning appears once after more than 250 consecutive frames
                            // slower than frameDelay; any faster frame restarts the count.
                            if (frameCost > frameDelay) {
                                slowFrames++;
                                if (gameState != 4 || slowFrames <= 250) {
                                    break;
                                }
                                showMessage("\u6ce8\u610f\uff01\u56e0\u624b\u673a\u6027\u80fd\u4e0d\u8db3\uff0c\u6e38\u620f\u901f\u5ea6\u5df2\u4e25\u91cd\u62d6\u6162\uff01\u5efa\u8bae\u7acb\u523b\u4f7f\u7528\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u4e3b\u83dc\u5355\uff0c\u5728\u8bbe\u7f6e\u4e2d\u66f4\u6539\u663e\u793a\u65b9\u5f0f\uff0c\u964d\u4f4e\u663e\u793a\u6548\u679c\uff0c\u4ee5\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\uff01");
                                warnedLag = false;
                            }
                            slowFrames = 0;
                        }
                        break;
                    case 1:
                        // The subState 1 panel shows a fixed text and returns to normal play after
                        // 600 frames.
                        if (frameCount >= 600) {
                            resetGame((byte) 0);
                        }
                        tileMap.draw(g);
                        SpriteCache.updateAll(g);
                        drawPlayOverlay(g);
                        g.setColor(FormNode.palettes[FormNode.typeTag][7]);
                        g.fillRect(screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30);
                        drawHelper.drawPanel(g, screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30, 3);
                        g.setColor(16777215);
                        g.drawString(GameData.getText(4), screenWidth >> 1, (screenHeight - 30 >> 1) - 15 + (30 - lineHeight >> 1), 17);
                        break;
                    default:
                        break;
                }
                // The chat cooldown counters are reset to their thresholds before they can
                // overflow, so the cooldowns stay expired.
                if (ChatMessages.worldSayTicks++ > 2147483642) {
                    ChatMessages.worldSayTicks = 250;
                }
                if (ChatMessages.sayTicks++ > 2147483642) {
                    ChatMessages.sayTicks = 30;
                }
                break;
            case 7:
                WorldMap.paint(g);
                break;
            case 8:
                drawCredits(g);
                break;
            case 9:
                // 退出确认
                if (bgImage == null) {
                    // Exit confirmation: key 18 opens the promotion address for channels starting
                    // with "dj" and otherwise goes to the promotion screen; key 17 or 14 returns
                    // to the menu.
                    bgImage = GameData.loadImage("/logo/logo13.png");
                }
                g.drawImage(bgImage, screenWidth >> 1, screenHeight - lineHeight * 2, 17);
                g.setColor(16777215);
                g.drawString("\u5426", cnWidth, screenHeight - lineHeight - (lineHeight >> 1), 20);
                g.drawString("\u662f", screenWidth - cnWidth * 2, screenHeight - lineHeight - (lineHeight >> 1), 20);
                g.drawString("\u786e\u8ba4\u9000\u51fa", screenWidth >> 1, screenHeight - lineHeight * 2 - lineHeight >> 1, 17);
                if (isKeyHeld((byte) 18)) {
                    if (channelId.startsWith("dj")) {
                        openUrl(buildPromoUrl());
                        break;
                    }
                    setState((byte) 10);
                    clearKeys();
                    break;
                }
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    break;
                }
                setState((byte) 2);
                clearKeys();
                break;
            case 10: {
                // 更多游戏推广
                String[] lines = new String[3];
                // Promotion text by platform and channel; platforms other than 0, 1 and 3 leave
                // the lines null.
                switch (platformType) {
                    case 0:
                        if (channelId.equals("sy")) {
                            lines[0] = "\u66f4\u591a\u70ed\u95e8\u6e38\u620f";
                            lines[1] = "\u5c3d\u5728\u4e00\u8d77\u624b\u6e38";
                            lines[2] = "";
                            break;
                        }
                        if (channelId.equals("yw12")) {
                            lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                            lines[1] = "";
                            lines[2] = "";
                            break;
                        }
                        if (channelId.equals("jyw")) {
                            lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                            lines[1] = "\u5c3d\u5728\u4e5d\u6e38\u7f51";
                            lines[2] = "";
                            break;
                        }
                        if (!channelId.equals("uc") && !channelId.equals("uc1") && !channelId.equals("uc2")) {
                            lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                            lines[1] = "\u5c3d\u5728\u661f\u6cb3\u5de5\u4f5c\u5ba4";
                            lines[2] = "games.example";
                            break;
                        }
                        lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                        lines[1] = "\u5c3d\u5728ucweb";
                        lines[2] = "";
                        break;
                    case 1:
                        lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                        lines[1] = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                        lines[2] = "wap.partner.example";
                        break;
                    case 3:
                        lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                        lines[1] = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                        lines[2] = "igame.js.vnet.cn";
                        break;
                    default:
                        break;
                }
                // Images are shown on every platform except 3. Key 17 or 14 opens the promotion
                // address and key 18 stops the game.
                if (platformType != 3) {
                    if (tipImage == null) {
                        tipImage = GameData.loadImage("/logo/logo12.png");
                    }
                    if (bgImage == null) {
                        bgImage = GameData.loadImage("/logo/logo13.png");
                    }
                    g.drawImage(tipImage, screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(bgImage, screenWidth >> 1, screenHeight - lineHeight * 2, 17);
                }
                g.setColor(16777215);
                g.drawString("\u786e\u5b9a", cnWidth, screenHeight - lineHeight - (lineHeight >> 1), 20);
                g.drawString("\u9000\u51fa", screenWidth - cnWidth * 3, screenHeight - lineHeight - (lineHeight >> 1), 20);
                int textTop = screenHeight - lineHeight * 2 - lineHeight * 3 >> 1;
                for (int i = 0; i < 3; i++) {
                    g.drawString(lines[i], screenWidth >> 1, lineHeight * i + textTop, 17);
                }
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    if (isKeyHeld((byte) 18)) {
                        stopThread();
                    }
                    break;
                }
                openUrl(buildPromoUrl());
                break;
            }
            default:
                break;
        }
    }

    // 绘制角色头像、等级和血蓝条
    public final void drawUnitInfo(CanvasGraphics g, Unit unit, int x, int y, int width) {
        // Draws a unit's portrait, level, combo count, buffs, and health and mana lines at (x, y);
        // the panel moves down one text line while a top message is showing.
        if (unit != null) {
            if (messageQueue.size() > 0) {
                y = Layout.lineHeight + 4 + y;
            }
            int buffCount = unit.effects.length;
            for (int i = 0; i < buffCount; i++) {
                if (unit.effects[i] != 0) {
                    // Buff tiles step 14 px to the right, and each further group of five steps 11
                    // px down.
                    drawHelper.drawTile(g, unit.effects[i], x + i * 14, y < 22 ? y + 20 : y + 4 + 4 + i / 5 * 11, GameData.ANCHOR_NONE);
                }
            }
            unit.clampHpMp();
            g.setClip(0, 0, screenWidth, screenHeight);
            if (jadType != 0) {
                g.setColor(0);
                g.fillRect(x + 37, y + 9, width, 11);
                g.setColor(10262150);
                g.drawLine(x + 37, y + 10, x + 37 + width, y + 10);
                g.drawLine(x + 37, y + 18, x + 37 + width, y + 18);
            }
            if (unit.kind == 0) {
                if (SkillBar.getInstance().targetId == unit.id && width == 18) {
                    drawHelper.drawIcon(g, 13, x + 43, y + 1, GameData.ANCHOR_NONE);
                } else if (SkillBar.getInstance().containsUnit(unit) && width == 18) {
                    drawHelper.drawIcon(g, unit.variant == 0 ? 17 : 20, x + 43, y + 1, GameData.ANCHOR_NONE);
                }
            }
            if (jadType != 0) {
                drawHelper.drawTile(g, 9, x, y, GameData.ANCHOR_NONE);
                drawHelper.drawTile(g, 26, x + 37 + width, y + 9, GameData.ANCHOR_NONE);
            }
            if (unit.kind != 5 && unit.kind != 0) {
                if (unit.kind == 2) {
                    if (unit.typeId >= 1000) {
                        SkillBar.getInstance();
                        SkillBar.drawShadow(g, unit.frameIndexes, x + 11, y + 11);
                    } else {
                        drawHelper.drawTile(g, 195, x + 3, y + 5, GameData.ANCHOR_NONE);
                    }
                } else if (unit.kind == 3) {
                    drawHelper.drawTile(g, 247, x + 3, y + 5, GameData.ANCHOR_NONE);
                }
            } else {
                SkillBar.getInstance();
                SkillBar.drawShadow(g, unit.frameIndexes, x + 11, y + 11);
            }
            drawHelper.drawNumber(g, unit.level, x + 25, y + 2);
            if (viewUnit == unit && unit.comboCount > 0) {
                if (jadType != 0) {
                    drawHelper.drawTile(g, 27, x + 37, y, GameData.ANCHOR_NONE);
                }
                drawHelper.drawNumber(g, unit.comboCount, x + 40, y + 2);
            }
            // The health line is hp * (width + 17) / maxHp long, so with width 18 a unit at 50 of
            // 100 hp gets 17 px.
            int hpWidth = unit.hp * (width + 17) / unit.maxHp;
            long hp = unit.hp;
            long limit = 1L;
            for (int i = 0; i < 31; i++) {
                limit *= 2L;
            }
            // 防止乘法溢出
            if (hp > limit / (width + 17)) {
                // hp values above 2^31 / (width + 17) are drawn as a full line.
                hpWidth = width + 17;
            }
            if (hpWidth > 0) {
                g.setColor(16711680);
                g.drawLine(x + 27, y + 12, x + 27 + hpWidth, y + 12);
                g.setColor(16731648);
                g.drawLine(x + 27, y + 13, hpWidth + (x + 27), y + 13);
            }
            if (unit.partyLeader) {
                drawHelper.drawTile(g, 248, x, y, GameData.ANCHOR_NONE);
            }
            // The mana line is mp * (width + 8) / maxMp long; kind-3 units show the player's mana.
            if (unit.kind != 3) {
                int mpWidth = unit.mp * (width + 8) / unit.maxMp;
                if (mpWidth > 0) {
                    g.setColor(44799);
                    g.drawLine(x + 27, y + 15, x + 27 + mpWidth, y + 15);
                    g.setColor(26367);
                    g.drawLine(x + 27, y + 16, mpWidth + (x + 27), y + 16);
                }
                return;
            }
            int mpWidth = SkillBar.getInstance().mp * (width + 8) / SkillBar.getInstance().maxMp;
            if (mpWidth > 0) {
                g.setColor(44799);
                g.drawLine(x + 27, y + 15, x + 27 + mpWidth, y + 15);
                g.setColor(26367);
                g.drawLine(x + 27, y + 16, mpWidth + (x + 27), y + 16);
            }
        }
    }

    // 时钟与频道提示灯
    @Override
    public final void paintLayer(CanvasGraphics g, boolean isBottom) {
        // Draws the clock and the chat lamps during play. The clock takes currentTime plus the
        // zone offset, with hours as time / 3,600,000 % 24 and minutes as time / 60,000 % 60,
        // refreshed every 50 frames; minutes below 10 get a leading 0.
        if (gameState == 4) {
            int x = screenWidth - 64;
            int y;
            if (!isBottom) {
                if (ChatMessages.mode == 1) {
                    y = screenHeight - 21 - 20;
                } else {
                    y = screenHeight - 21 - 20;
                }
            } else {
                y = screenHeight - 15;
                x = (screenWidth >> 1) - 25;
            }
            long time = currentTime + timeZoneOffset;
            if (frameCount % 50 == 0) {
                clockHour = (int) (time / 3600000L % 24L);
                clockMin = (int) (time / 60000L % 60L);
            }
            drawHelper.drawNumber(g, clockHour, x - 4, y);
            drawHelper.drawTile(g, 174, x + 6, y, GameData.ANCHOR_NONE);
            if (clockMin > 9) {
                drawHelper.drawNumber(g, clockMin, x + 12, y);
            } else {
                drawHelper.drawNumber(g, 0, x + 7, y);
                drawHelper.drawNumber(g, clockMin, x + 12, y);
            }
            // Lamps cover channels 0 to 6 except 5, with channels 2 and 3 swapped in position, and
            // channel 6 sits left of the clock block. A lamp with unread messages blinks every
            // fourth frame.
            for (int i = 0; i < 7; i++) {
                if (i != 5) {
                    int channel = i == 2 ? 3 : i == 3 ? 2 : i;
                    if (ChatMessages.unread[channel] && frameCount % 4 == 0) {
                        g.setRgb(0, 255, 0);
                    } else {
                        g.setRgb(0, 0, 255);
                    }
                    if (i != 6) {
                        g.fillRect(i * 5 + x, y + 8, 4, 2);
                        g.setColor(9736079);
                        g.drawRect(i * 5 + x - 1, y + 7, 5, 3);
                    } else {
                        g.fillRect(x - 5, y + 8, 4, 2);
                        g.setColor(9736079);
                        g.drawRect(x - 6, y + 7, 5, 3);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the stream does not parse as a form.
     */
    public final Form readForm(InputStream stream) {
        Form form = new Form(this, this);
        try {
            form.loadFrom(stream, "form");
        } catch (Exception e) {
            e.printStackTrace();
            form = null;
        }
        return form;
    }

    /**
     * Creates the loop thread only when there is none, then starts it.
     */
    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    /**
     * State 4 makes this canvas the current display.
     */
    public final void onStateChange(int state) {
        if (state == 4) {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        // Sound prompt taps: in the bottom 50 px, left of (screenWidth - 120) / 2 turns sound on
        // and right of (screenWidth + 120) / 2 turns it off; on a 240 px screen those bounds are
        // 60 and 180.
        if (gameState == 0) {
            if (logoStep == 1) {
                if (y > screenHeight - 50 && x < screenWidth - 120 >> 1) {
                    soundOn = true;
                    if (platformType == 1) {
                        logoStep++;
                    } else {
                        logoStep = 48;
                    }
                } else if (y > screenHeight - 50 && x > screenWidth + 120 >> 1) {
                    soundOn = false;
                    if (platformType == 1) {
                        logoStep++;
                    } else {
                        logoStep = 48;
                    }
                }
            }
        } else if (gameState == 4) {
            // During play, button 1 opens the game menu and buttons 2 and 3 inject key bits as if
            // pressed; the tap then also goes to the view unit.
            if (hitTestButton(x, y) == 1) {
                mainForm.setScreen(null);
                setScreen(mainForm);
                setActive(true);
                clearKeys();
            } else if (hitTestButton(x, y) == 2) {
                self.heldKeys |= 0x4000;
                self.pressedKeys = self.heldKeys;
            } else if (hitTestButton(x, y) == 3) {
                self.heldKeys |= 0x10000;
                self.pressedKeys = self.heldKeys;
            }
            viewUnit.onMove(x, y);
        } else if (gameState == 2) {
            // Menu taps: button 2 runs the current entry. A tap on a label row above or below
            // selects the entry at that offset with modulo wrap and runs it; at index 0 of 5, the
            // row just above gives (0 + 5 - 1) % 5 = 4. Other taps above or below only move the
            // selection, and taps in between run the current entry.
            if (hitTestButton(x, y) == 2) {
                if (soundPlayer != null) {
                    soundPlayer.releaseAll();
                }
                runMenuAction();
                pulseY = 0;
            } else {
                int length;
                if (platformType == 1) {
                    length = GameData.menuCodesA.length;
                } else if (platformType == 3) {
                    length = GameData.menuCodesB.length;
                } else if ("kznet".equals(channelId)) {
                    length = GameData.menuCodesC.length;
                } else {
                    length = GameData.menuCodesD.length;
                }
                int itemWidth = cnWidth * 4;
                if (y < menuTop + 20) {
                    if (y > menuTop && y < menuTop + 20 && x > screenWidth - itemWidth >> 1 && x < screenWidth + itemWidth >> 1) {
                        menuSlide = 0;
                        menuIndex = (byte) ((menuIndex + length - 1) % length);
                        runMenuAction();
                    } else if (!"kznet".equals(channelId) && y > menuTop - 20 && y < menuTop && x > screenWidth - itemWidth >> 1 && x < itemWidth + screenWidth >> 1) {
                        menuSlide = 0;
                        menuIndex = (byte) ((menuIndex + length - 2) % length);
                        runMenuAction();
                    } else {
                        menuSlide = 0;
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = (byte) (length - 1);
                        }
                    }
                } else if (y > menuTop + 40) {
                    if (y > menuTop + 40 && y < menuTop + 60 && x > screenWidth - itemWidth >> 1 && x < screenWidth + itemWidth >> 1) {
                        menuSlide = 0;
                        menuIndex = (byte) ((menuIndex + length + 1) % length);
                        runMenuAction();
                    } else if (y > menuTop + 60 && y < menuTop + 80 && x > screenWidth - itemWidth >> 1 && x < itemWidth + screenWidth >> 1) {
                        menuSlide = 0;
                        menuIndex = (byte) ((menuIndex + length + 2) % length);
                        runMenuAction();
                    } else {
                        menuSlide = 0;
                        menuIndex++;
                        if (menuIndex == length) {
                            menuIndex = 0;
                        }
                    }
                } else {
                    runMenuAction();
                }
            }
        } else if (gameState == 10) {
            // The promotion and exit screens use 50 px bottom corner zones for their two soft
            // keys.
            if (y > screenHeight - 50 && x < 50) {
                openUrl(buildPromoUrl());
            } else if (y > screenHeight - 50 && x > screenWidth - 50) {
                stopThread();
            }
        } else if (gameState == 9) {
            if (y > screenHeight - 50 && x < 50) {
                setState((byte) 2);
                clearKeys();
            } else if (y > screenHeight - 50 && x > screenWidth - 50) {
                setState((byte) 10);
                clearKeys();
            }
        } else if (gameState == 8) {
            // Any tap skips the intro.
            ObjectManager.setAllActive(true);
            TileMap.loaded = true;
            setState((byte) 4);
            layoutSmallMap();
            creditStage = 0;
        }
    }

    // 联网提示、顶部滚动消息和底部提示框
    @Override
    public final void onPostPaint(CanvasGraphics g) {
        // While isInteractive() is false a blinking network icon is shown, and while a LoginFlow
        // is busy a bar with a block sliding 10 px per frame is drawn too.
        if (!isInteractive()) {
            blinkCounter++;
            if (blinkCounter > 5) {
                blinkCounter = 0;
            }
            drawHelper.drawTile(g, 6, screenWidth - 20, 20, GameData.ANCHOR_NONE);
            drawHelper.drawTile(g, 14, screenWidth - 30, 20, GameData.ANCHOR_NONE);
            drawHelper.drawTile(g, blinkCounter / 2 + 11, blinkCounter == 0 ? screenWidth - 13 : blinkCounter == 1 ? screenWidth - 14 : screenWidth - 21, 15, GameData.ANCHOR_NONE);
            if (LoginFlow.busy) {
                int barWidth = screenWidth * 6 / 10;
                int barX = (screenWidth - barWidth) / 2;
                g.setColor(FormNode.palettes[FormNode.typeTag][1]);
                g.fillRect(barX, screenHeight - lineHeight - 2 >> 1, barWidth, 9);
                drawHelper.drawPanel(g, barX, screenHeight - lineHeight - 2 >> 1, barWidth, 9, 3);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.setClip(barX + 5, screenHeight - lineHeight - 2 >> 1, barWidth - 10, 9);
                g.setColor(FormNode.palettes[FormNode.typeTag][26]);
                if (marqueeX == 0) {
                    marqueeX = barX - 16;
                }
                g.fillRect(marqueeX, (screenHeight - lineHeight - 2 >> 1) + 3, 16, 4);
                marqueeX += 10;
                if (marqueeX >= screenWidth - barX) {
                    marqueeX = barX - 16;
                }
                g.setClip(clipX, clipY, clipW, clipH);
                String text;
                if (screenWidth <= 140) {
                    text = "\u8bf7\u7a0d\u540e\u2026\u2026";
                } else {
                    text = "\u8054\u7f51\u4e2d\uff0c\u8bf7\u7a0d\u540e\u2026\u2026";
                }
                GameData.drawOutlinedText(g, text, (screenWidth - gameFont.stringWidth(text)) / 2, (screenHeight - lineHeight - 2 >> 1) - lineHeight, 0, FormNode.palettes[FormNode.typeTag][3], 20);
            } else {
                marqueeX = 0;
            }
        }
        int barHeight = gameFont.getHeight() + 4;
        // The head top message scrolls in from the right by 5 px per frame; type 0 is removed
        // after two full passes and type 1 after one.
        if (messageQueue.size() > 0) {
            byte color = (byte) Integer.parseInt(messageQueue.elementAt(0).toString());
            String text = messageQueue.elementAt(1).toString();
            if (text != null) {
                int textWidth = gameFont.stringWidth(text);
                topBarX += 5;
                int top;
                if (gameState == 3) {
                    top = 0;
                } else if (gameState == 4) {
                    top = topOffset;
                } else {
                    top = 0;
                }
                g.setColor(0);
                g.fillRect(0, top, screenWidth, barHeight);
                g.setColor(barColors[color]);
                g.drawString(text, screenWidth - topBarX, (barHeight - lineHeight) / 2 + top, 20);
                drawHelper.drawPanel(g, 0, top, screenWidth, barHeight, 3);
                if (screenWidth - topBarX + textWidth <= 0) {
                    topBarPasses++;
                    topBarX = 0;
                }
                if (color == 0 && topBarPasses >= 2 || color == 1 && topBarPasses > 0) {
                    messageQueue.removeElementAt(0);
                    messageQueue.removeElementAt(0);
                    topBarX = 0;
                    topBarPasses = 0;
                }
            }
        }
        // The head bottom message is wrapped into a box just above the bottom edge and kept for 5
        // frames, or 20 frames for two specific texts.
        if (chatQueue.size() > 0) {
            int bottom = screenHeight - 30;
            int width = screenWidth - 20;
            byte color = (byte) Integer.parseInt(chatQueue.elementAt(0).toString());
            String text = chatQueue.elementAt(1).toString();
            String[] lines = FormNode.wrapText(text, width, gameFont);
            int boxHeight = lines.length * gameFont.getHeight() + 4;
            int top = bottom - boxHeight;
            g.setColor(0);
            g.fillRect(10, top, width, boxHeight + 5);
            g.setColor(barColors[color]);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth >> 1, top + 2 + gameFont.getHeight() * i, 17);
            }
            boxHeight += 6;
            drawHelper.drawPanel(g, 8, top - 2, width + 4, boxHeight, 3);
            bottomBarTicks++;
            int duration = !text.equals("\u64cd\u4f5c\u6210\u529f") && !text.equals("\u64cd\u4f5c\u5931\u8d25") ? 5 : 20;
            if (bottomBarTicks > duration) {
                chatQueue.removeElementAt(0);
                chatQueue.removeElementAt(0);
                bottomBarTicks = 0;
            }
        }
        // After the overlays, the head of MessageQueue is processed once per frame.
        MessageQueue.processHead();
        // Results of the htp download (7) and of the send/sms batches (4, 5).
        if (pendingAction == 7 && loader.getStatus() != 0) {
            // When the download finishes, the data is shown as a form, or an error text is shown
            // when there is no data.
            if (loader.getData() != null) {
                loadStream(new ByteArrayInputStream(loader.getData()));
            } else {
                showMessage(GameData.getText(23));
            }
            pendingAction = -1;
            setActive(true);
        } else if ((pendingAction == 4 || pendingAction == 5) && SmsSender.isDone()) {
            SmsSender.reset();
            pendingAction = -1;
        }
        // A closed connection sends the client back to the logon form with an error message.
        if (connection != null && connection.isClosed()) {
            leaveGame((byte) 0);
            showMessage("\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\uff01");
        }
    }

    /**
     * Opens the world map. With cached nodes it restores them and enters state 7 at once;
     * otherwise it requests the map and calls setActive(false).
     */
    public final void sendWorldMap() {
        if (WorldMap.nodes != null) {
            gameState = 7;
            WorldMap.restoreState();
            setActive(true);
            detachAll();
            connection.sendCommand(637534208, "");
        } else {
            connection.sendCommand(33554435, null);
            connection.sendCommand(637534208, "");
            setActive(false);
        }
    }

    /**
     * Clears walking, pending events, chat, messages, the pet and sound. Mode 0 closes the
     * connection, resets objects, re-arms the lag warning and returns to the menu with the logon
     * form. Mode 1 resets objects and sets state 100, for which paintGame draws only the black
     * fill.
     */
    public final void leaveGame(byte mode) {
        if (SkillBar.getInstance().autoWalking) {
            SkillBar.getInstance().autoWalking = false;
        }
        ObjectManager.pendingEvents.removeAllElements();
        SkillBar.getInstance().autoPath = null;
        pendingAction = -1;
        hudLevel = 0;
        ChatMessages.clear();
        SkillBar.getInstance().resetState((byte) 0);
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
        }
        viewUnit.comboCount = 0;
        messageQueue.removeAllElements();
        chatQueue.removeAllElements();
        SkillBar.getInstance().pet = null;
        switch (mode) {
            case 0:
                if (connection != null) {
                    connection.close();
                }
                ObjectManager.reset();
                setScreen(null);
                loadStep = 0;
                warnedLag = true;
                setState((byte) 2);
                showLogon();
                break;
            case 1:
                warnedLag = true;
                ObjectManager.reset();
                setState((byte) 100);
                break;
            default:
                break;
        }
    }

    public final void loadFormByName(String path) {
        showForm(openResource(path));
    }

    // 资源文件前4字节为长度，内容按位取反
    public final InputStream openResource(String path) {
        // A length prefix of bytes 00 00 01 2C reads as 300 content bytes; an IOException returns
        // null.
        ByteArrayInputStream stream = null;
        try {
            InputStream resource = getClass().getResourceAsStream(path);
            int length = (resource.read() & 0xff) << 24 | (resource.read() & 0xff) << 16
                    | (resource.read() & 0xff) << 8 | resource.read() & 0xff;
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (resource.read() ^ 0xff);
            }
            resource.close();
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
        }
        return stream;
    }

    /**
     * Picks the team form by party state: no party, leader or member.
     */
    public final void openTeamForm() {
        if (!SkillBar.getInstance().hasParty()) {
            loadFormByName("/xml/team0.xml");
        } else if (SkillBar.getInstance().partyLeader) {
            loadFormByName("/xml/team1.xml");
        } else {
            loadFormByName("/xml/team2.xml");
        }
    }

    /**
     * Shows the text in the message.xml template and enables input.
     */
    public final void showMessage(String text) {
        loadStream(UiRenderer.utf8Stream(UiRenderer.replaceAll(GameData.readResourceText("/xml/message.xml"), "$text", text)));
        setActive(true);
    }

    /**
     * Reads userId, key and hRet from key=value lines. An account counts as found only when userId
     * differs from the initial value and hRet is not "1"; otherwise the initial id and an empty
     * key are restored.
     */
    public final void parseUserInfo(String response) {
        int line = 0;
        String result = "";
        while (true) {
            String text = extractLine(response, line);
            if (text == null) {
                break;
            }
            if (text.startsWith("userId=")) {
                userId = text.substring(text.indexOf("userId=") + 7);
            } else if (text.startsWith("key=")) {
                userKey = text.substring(text.indexOf("key=") + 4);
            } else if (text.startsWith("hRet=")) {
                result = text.substring(text.indexOf("hRet=") + 5);
            }
            line++;
        }
        tempName = userId;
        System.out.println("\u5f97\u5230\u7684userId\u503c\u4e3a\uff1a" + userId);
        if (!userId.equals("b10451295") && !result.equals("1") && userId != null) {
            hasAccount = true;
        } else {
            userId = "b10451295";
            userKey = "";
            hasAccount = false;
        }
    }

    /**
     * Reads custId into userId, mobilePhone into phoneNumber, hRet, and md5code into userKey; an
     * hRet of "1" restores the initial id and an empty key.
     */
    public final void parsePhoneInfo(String response) {
        int line = 0;
        String result = "";
        while (true) {
            String text = extractLine(response, line);
            if (text == null) {
                break;
            }
            if (text.startsWith("custId=")) {
                userId = text.substring(text.indexOf("custId=") + 7);
            } else if (text.startsWith("mobilePhone=")) {
                phoneNumber = text.substring(text.indexOf("mobilePhone=") + 12);
            } else if (text.startsWith("hRet=")) {
                result = text.substring(text.indexOf("hRet=") + 5);
            } else if (text.startsWith("md5code=")) {
                userKey = text.substring(text.indexOf("md5code=") + 8);
            }
            line++;
        }
        if (userId == null || result.equals("1")) {
            userId = "b10451295";
            userKey = "";
        }
    }

    // Called when a popup covers the canvas (hideNotify), and by MainMidlet on pause.
    @Override
    public final void hideNotify() {
        // Releasing sound and clearing keys stops a key that was held at the moment of switching
        // from staying down.
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
        }
        clearKeys();
    }

    // Called when the canvas becomes the current screen (showNotify).
    @Override
    public final void showNotify() {
        // Same reset when the canvas comes back, so no stale key state carries over.
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
        }
        clearKeys();
    }

    public final void onExit() {
    }

    @Override
    public final void run() {
        // Each iteration polls the socket and counts keep-alive ticks, sends the heartbeat on
        // platform 1, handles one queued form step on even frames and repaints, then sleeps for
        // what is left of frameDelay. Exceptions are printed and the loop goes on.
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.poll();
                    idleTicks++;
                    // Every 250 iterations a keep-alive command carrying currentTime is sent.
                    if (idleTicks >= 250) {
                        connection.sendCommand(16777224, Long.toString(currentTime));
                        System.out.println("\u53d1\u9001\u5728\u7ebf\u6d88\u606f:" + idleTicks);
                        idleTicks = 0;
                    }
                    if (platformType == 1) {
                        sendHeartbeat();
                    }
                }
                long start = System.currentTimeMillis();
                if (isReady()) {
                    // 依次打开脚本排队的界面，格式为 窗口名.控件名
                    if (frameCount % 2 == 0 && pendingForms != null && pendingForms.size() > 0) {
                        // With no screen open, only the form part of the name is used and the
                        // entry stays queued; on a later pass, with that form open, the entry is
                        // removed and its child is tapped.
                        if (currentScreen == null) {
                            String name = (String) pendingForms.elementAt(0);
                            int dot = name.indexOf('.');
                            if (dot != -1) {
                                String formName = name.substring(0, dot);
                                dot++;
                                name.substring(dot);
                                name = formName;
                            }
                            Form form;
                            if (name != null) {
                                form = findForm(name);
                            } else {
                                form = null;
                            }
                            if (form == null) {
                                pendingForms.removeAllElements();
                            } else {
                                setScreen(form);
                            }
                        } else {
                            String name = (String) pendingForms.elementAt(0);
                            pendingForms.removeElementAt(0);
                            int dot = name.indexOf('.');
                            String childName;
                            String formName;
                            if (dot != -1) {
                                formName = name.substring(0, dot);
                                dot++;
                                childName = name.substring(dot);
                            } else {
                                formName = name;
                                childName = null;
                            }
                            Form form;
                            if (formName != null) {
                                form = findForm(formName);
                            } else {
                                form = null;
                            }
                            FormNode child;
                            if (childName != null && form != null) {
                                child = form.findByName(childName);
                            } else {
                                child = null;
                            }
                            if (form == null) {
                                pendingForms.removeAllElements();
                            } else if (child != null) {
                                form.setFocusItem(child);
                                child.onPointer(1, 1);
                            }
                        }
                    }
                    repaint();
                } else if (gameState == 4) {
                    ChatMessages.updateTick();
                    if (ChatMessages.worldSayTicks++ > 2147483642) {
                        ChatMessages.worldSayTicks = 250;
                    }
                    if (ChatMessages.sayTicks++ > 2147483642) {
                        ChatMessages.sayTicks = 30;
                    }
                }
                frameCost = System.currentTimeMillis() - start;
                // Waits on this object for the rest of the frame, for example 90 ms after a 30 ms
                // frame; a slow frame only yields.
                if (frameCost < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - frameCost);
                        continue;
                    }
                }
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

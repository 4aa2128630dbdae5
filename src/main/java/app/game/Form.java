/*
 * Builds a window from an XML form element, lays out and draws its child blocks inside a framed,
 * scrollable area, and routes key and touch input to a focused leaf item. readContent must run
 * first: it reads attributes, sizes and centres the window, parses nested forms and panels, and
 * ends with setPosition, which computes the inner rectangle and resets scrollOffset. Forms stack
 * through parentForm. setScreen links a form on top, renderWith draws down that chain, and
 * handleKeys, onPointer and the drag handlers first walk to its last form so input reaches the
 * topmost one. With a positive tab count, numeric-named child forms become tabs, and selecting one
 * copies its children and actions into this form through copyFrom. render records contentHeight
 * and the scroll thumb, which the pointer handlers then use.
 */
package app.game;

import app.game.command.TextBlock;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.ui.CanvasGraphics;
import org.xmlpull.v1.XmlPullParser;

/**
 * 表单类。对应XML中的 {@code <form>} 元素。
 * <p>
 * 表单支持嵌套（父表单-子表单层级关系）、标签切换、定时执行动作、超时自动关闭等功能。
 * Form 在运行时形成一个表单树，
 * 通过 {@link Node} 接口的 {@code getParent()}/{@code setScreen()} 等方法进行遍历。
 * </p>
 */
public final class Form extends BlockContainer implements Node {

    public static int navDisabledFrames;

    /** 为 false 时不处理触屏事件，绘制时也不自动处理按键 */
    private static boolean navEnabled = true;

    private static int padding = 3;
    private static int cornerRadius = 8;
    /**
     * Title bar height is one text line plus 6 px. A lineHeight of 16 gives 22, the value used in
     * render's full-screen example.
     */
    static public int titleHeight = Layout.lineHeight + 6;
    /**
     * Gap that setPosition reserves below a full-screen title, and reserves again for the bottom
     * bar.
     */
    private static int titleTextPadding = 5;
    /**
     * Border allowance that setPosition uses for windowed forms, both below the title and at the
     * bottom edge.
     */
    private static int strokeThickness = 2;
    /** 标题栏和底部栏共用的高度 */
    static public int bottomBarHeight = titleHeight;

    /**
     * Tab row height. setPosition moves innerY down by this amount when the form has tabs, and
     * getArrowZone uses it as the row's vertical extent.
     */
    private static int labelHeight = Layout.lineHeight + 4;

    /**
     * Gates runAction in renderWith. The "run" attribute sets it and update clears it.
     * handleAction and close set it again on a host form that has a runAction.
     */
    public boolean autoRun;
    /**
     * Script text that renderWith runs through getScript every refreshInterval frames while
     * autoRun is true.
     */
    public String runAction;

    /**
     * Canvas that supplies key state and content height. readContent uses it for percentage and
     * default heights, and findFormGlobally uses it for the current screen.
     */
    GameCanvas display;
    /**
     * When set, render clears the panel rectangle and calls paintItem there after the children are
     * drawn.
     */
    private ItemPainter painter;
    /**
     * Focused leaf. Only the copy held by the last form in the parentForm chain is used by the
     * input handlers.
     */
    private FormNode focusItem;
    /**
     * The form stacked on top of this one, or null when this form is the top. renderWith draws it
     * after this form.
     */
    private Form parentForm;
    /**
     * Node that placed this form. getParent returns it, and handleAction, close and the timeout
     * call its setScreen to take this form down.
     */
    private Node host;
    /**
     * A value of "sm" makes a one-line strip in readContent and stops render from polling keys for
     * this form.
     */
    public String kind = "";
    public String formTitle;
    String commandArg;
    /**
     * Text of the "lc" attribute. renderWith parses it again on every frame and compares it with
     * elapsed time.
     */
    private String timeoutSeconds = null;
    /**
     * currentTime at which the countdown began. Zero means not started, so the next renderWith
     * starts it; update and the timeout reset it to zero.
     */
    private long timeoutTimer = 0;

    /**
     * One-shot flag: renderWith runs openAction once and clears it. setScreen sets it again on
     * every form it stacks, so reopening runs openAction again.
     */
    public boolean hasOpenAction;
    /**
     * A value of "fw" floats the form next to the focused item in setScreen. A value of "ld" pins
     * it near the bottom-left corner in readContent.
     */
    private String pageLayout;
    /**
     * Side of the painter panel from the "up" element's t attribute. setPosition carves out 'b',
     * 't', 'l' or 'r'; the default 'n' matches none of them, so no panel area is taken.
     */
    private byte panelSide = 'n';
    /**
     * currentTime when focus last moved. render uses it to delay and expire an item's hint.
     */
    private long lastChangeTime = 0;
    /**
     * Short.MIN_VALUE means not yet placed; setPosition sets it to innerY, the top.
     */
    private int scrollOffset = Short.MIN_VALUE;
    /**
     * Script run once by renderWith after the form is opened.
     */
    private String openAction;
    /**
     * Script run by update, so it runs on submit and on close.
     */
    private String closeAction;
    public String leftKey;
    public String rightKey;
    /**
     * Script run when nothing is focused and keys 17 or 15 are pressed, or when a pointer tap hits
     * canvas button 2.
     */
    private String overflowAction;
    /**
     * Frame divisor for runAction. With 1, the action runs on every frame; with 3, it runs on
     * every third frame.
     */
    private int refreshInterval = 1;
    /**
     * A value of "n" drops the gradient content panel, tab row, inner border and corner sprites
     * from a full-screen form, leaving a plain fill.
     */
    private String choiceMode = "";

    /** 表单中包含的标签(label)数量 */
    private int labelCount;
    /** 当前选中的标签索引 */
    private int selectedLabel;
    /** 为 true 的标签文字闪烁显示 */
    public boolean[] labelBlinking;
    /**
     * This form's own tab caption, drawn by the owning form when this form sits in its subForms.
     * readContent prefixes it with accessKey.
     */
    private String labelText;
    /** 标签行中第一个可见标签的索引 */
    private int labelScrollOffset;
    /**
     * Index of the last tab render fitted on the row. The right arrow and the tab-switch keys use
     * it to decide when to scroll the row.
     */
    private int lastVisibleLabel;
    /**
     * Rebuilt on each render of the tab row. Entry k belongs to tab labelScrollOffset+k and holds
     * left, top, right and bottom as shorts.
     */
    private Vector labelHitBoxes;
    /**
     * x of the right-arrow tile from the last render; getArrowZone treats the 42 px from here as
     * the arrow.
     */
    private int arrowX;
    /**
     * Tab forms, whose names are all digits, moved out of childForms at the end of readContent and
     * looked up by findLabelForm.
     */
    private Vector subForms;
    /**
     * Text scrolled across the full-screen bottom bar. The default tab hint set in readContent
     * contains the same phrase render filters on, so that default is not drawn.
     */
    private String message;

    /**
     * Receives notifyListener text. Nested forms created in readContent share it.
     */
    private Callback listener;

    static public boolean isNavEnabled() {
        return navEnabled;
    }

    /**
     * Global for all forms. readContent turns it off for any "sm" form. While it is off, render
     * skips handleKeys and onPointer ignores taps.
     */
    static public void setNavEnabled(boolean enabled) {
        navEnabled = enabled;
        navDisabledFrames = 0;
        // The canvas is suspended exactly when navigation is turned off.
        GameCanvas.setSuspended(!enabled);
    }

    /**
     * Leaves display and listener null, while readContent and handleKeys read display.
     */
    public Form() {
    }

    /**
     * readContent builds nested forms with this constructor, passing on its own display and
     * listener.
     */
    public Form(GameCanvas display, Callback listener) {
        this.display = display;
        this.listener = listener;
    }

    /**
     * 从另一个Form复制所有状态。用于标签切换：
     * 当用户选择一个标签时，当前表单的状态被覆盖为目标标签对应的子表单数据。
     */
    private void copyFrom(Form other) {
        // The children array is shared with the label form, not copied, and every child is
        // re-parented to this form. Tab state is left untouched: labelCount, selectedLabel,
        // labelBlinking, subForms, labelText, name, host, parentForm and position.
        children = other.children;
        childCount = other.childCount;
        for (int i = 0; i < childCount; i++) {
            if (children[i] != null) {
                children[i].parent = this;
            }
        }
        listener = other.listener;
        painter = other.painter;
        int size = other.childForms.size();
        // Entries are appended to childForms without clearing it first.
        for (int i = 0; i < size; i++) {
            childForms.addElement(other.childForms.elementAt(i));
        }
        if (other.formTitle != null) {
            formTitle = other.formTitle;
        }
        // stayOpen, autoRun and the timeout state move with the tab, so each tab has its own
        // submit-closing rule and timers.
        stayOpen = other.stayOpen;
        autoRun = other.autoRun;
        commandArg = other.commandArg;
        timeoutSeconds = other.timeoutSeconds;
        timeoutTimer = other.timeoutTimer;
        textBlock = other.textBlock;
        submitAction = other.submitAction;
        runAction = other.runAction;
        panelSide = other.panelSide;
        // Resetting the scrollbar markers to -1 makes onPointer ignore the scrollbar until render
        // recomputes thumbY for content that overflows.
        thumbY = -1;
        dragFromY = -1;
        dragToY = -1;
        hasOpenAction = other.hasOpenAction;
        openAction = other.openAction;
        closeAction = other.closeAction;
        // With lastChangeTime at zero, a non-isa hint is timed against currentTime itself.
        lastChangeTime = 0;
        leftKey = other.leftKey;
        rightKey = other.rightKey;
        overflowAction = other.overflowAction;
        refreshInterval = other.refreshInterval;
    }

    /**
     * 获取父节点
     */
    @Override
    public final Node getParent() {
        // Returns host, the node that placed this form, not parentForm, which is the form stacked
        // above it.
        return host;
    }

    /**
     * 判断表单是否占满面板之间的整个屏幕区域
     */
    public final boolean isFullScreen() {
        // For example, a 240x320 screen with no side panels is full screen at outerWidth 240 and
        // outerHeight 320.
        return outerWidth == (short) (GameCanvas.screenWidth - GameCanvas.leftPanelWidth - GameCanvas.rightPanelWidth) &&
               outerHeight == GameCanvas.screenHeight;
    }

    /**
     * 判断当前表单链中是否有全屏的表单
     */
    public final boolean isFullScreenChain() {
        // Only the forms stacked above this one are tested. This form is tested only when nothing
        // is stacked on it, because the final return repeats the test on the last form reached.
        Form p = this;
        while (p.parentForm != null) {
            if (p.parentForm.isFullScreen()) {
                return true;
            }
            p = p.parentForm;
        }

        return p.isFullScreen();
    }

    /**
     * 判断触点落在滚动条的哪个区域：0 滑块，1 滑块上方，2 滑块下方，3 内容区，-1 其它
     */
    private int getTouchZone(int px, int py) {
        // The scrollbar strip is the 8 px at the right edge, and its origin innerY+4 matches
        // the track drawn in render; thumbY is relative to it. Comparisons are strict, so pixels
        // on a border fall through.
        if (px > outerX + outerWidth - 3 - 5 &&
            py > innerY + 4 + thumbY &&
            px < outerX + outerWidth &&
            py < innerY + 4 + thumbY + thumbHeight) {
            return 0;
        } else if (px > outerX + outerWidth - 3 - 5 &&
                   px < outerX + outerWidth &&
                   py > innerY + 4 &&
                   py < innerY + 4 + thumbY) {
            return 1;
        } else if (px > outerX + outerWidth - 3 - 5 &&
                   px < outerX + outerWidth &&
                   py > innerY + 4 + thumbY + thumbHeight &&
                   py < innerY + innerHeight) {
            return 2;
        } else if (px > outerX &&
                   py > innerY &&
                   px < outerX + outerWidth - 3 - 5 - 5 &&
                   py < innerY + innerHeight) {
            // The content zone stops 5 px short of the scrollbar strip, so a tap in that gap
            // returns -1.
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * 判断触点是否落在标签行的左箭头(0)或右箭头(1)上
     */
    private byte getArrowZone(int px, int py) {
        // The left arrow counts only while the row is scrolled. Its box runs from innerX-30 to
        // innerX+10, over the band starting at outerY+titleHeight+9, the same y+2 where render
        // draws the tab row.
        if (labelScrollOffset > 0 &&
            px >= innerX - 30 && px <= innerX + 10 &&
            py >= outerY + 5 + titleHeight + 4 &&
            py <= outerY + 5 + titleHeight + 4 + labelHeight) {
            return 0;
        } else if (lastVisibleLabel < labelCount - 1 &&
                   px >= arrowX && px <= arrowX + 42 &&
                   py >= outerY + 5 + titleHeight + 4 &&
                   py <= outerY + 5 + titleHeight + 4 + labelHeight) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * 查找指定名称的标签Form。名称为纯数字的子Form在读取时被归入subForms列表。
     */
    private Form findLabelForm(String labelName) {
        // Tabs are named "0", "1" and so on, and the match is exact. The result is null when the
        // form has no tabs, because subForms is then null.
        if (null != subForms) {
            for (int i = 0; i < subForms.size(); i++) {
                Form f = (Form) subForms.elementAt(i);
                if (f.name != null && f.name.equals(labelName)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * An empty string counts as numeric, since the loop finds no non-digit.
     */
    private static boolean isNumeric(String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 在表单树中递归查找指定名称的Form（不区分大小写）。
     * 先搜索子表单，再沿父表单链继续查找。
     */
    private Form findFormInTree(String name) {
        Form p = this;
        Form child = null;
        // Names compare in lower case, and name must not be null. Each level searches childForms
        // depth-first before moving up; forms in subForms are not searched.
        while (p.name == null || !p.name.toLowerCase().equals(name.toLowerCase())) {
            Vector vp = p.childForms;
            int len = vp.size();
            for (int i = 0; i < len; i++) {
                child = (Form) vp.elementAt(i);
                Form f = child.findFormInTree(name);
                if (f != null) {
                    return f;
                }
            }
            if (null != p.parentForm) {
                p = p.parentForm;
            } else {
                return null;
            }
        }

        return p;
    }

    private boolean isCompact() {
        return GameCanvas.screenWidth <= 128 && GameCanvas.screenHeight <= 160 && labelCount == 0;
    }

    /**
     * 获取与指定表单元素相邻的表单元素：
     * 第一个元素返回其后一个，其它元素返回其前一个。
     */
    public final FormNode getNeighbourItem(FormNode item) {
        // Items come from collectLeaves in its order. For leaves a, b, c: a gives b, b gives a,
        // and c gives b. A lone item, or one not in the list, gives null.
        Vector items = collectLeaves(this, null);
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                FormNode link = (FormNode) items.elementAt(i);
                if (link == item) {
                    if (i == 0) {
                        if (items.size() > 1) {
                            link = (FormNode) items.elementAt(i + 1);
                        } else {
                            return null;
                        }
                    } else {
                        link = (FormNode) items.elementAt(i - 1);
                    }
                    return link;
                }
            }
        }
        return null;
    }

    @Override
    public final Layout render(CanvasGraphics g, Layout layout) {
        // A hidden form draws nothing and hands back the layout unchanged, so the next sibling
        // lays out in the same place.
        if (!visible) {
            return layout;
        }

        // Everything starts clipped to the outer rectangle over a dark grey fill.
        g.setClip(outerX, outerY, outerWidth, outerHeight);
        g.setColor(0x444444);
        g.fillRect(outerX, outerY, outerWidth, outerHeight);

        // A templated form skips all frame drawing and returns right after its children.
        if (template == null) {

            // Full-screen forms, other than compact ones, get the decorated layout with title and
            // bottom bars; others get the windowed frame.
            if (isFullScreen() && !isCompact()) {
                if (!choiceMode.equals("n")) {
                    g.setColor(FormNode.palettes[FormNode.typeTag][2]);
                    g.fillRoundRect(0, 0, outerWidth, outerHeight, 5, 5);
                    // 绘制选项容器背景
                    int x = outerX + 5, y = outerY + 5 + titleHeight + 2, w = outerWidth - 10,
                        h = outerHeight - (titleHeight + 5 + 2) * 2 - 1;
                    // h leaves room for the title and bottom bars, each titleHeight+7. For
                    // example, outerHeight 320 and titleHeight 22 give 320-58-1 = 261.
                    for (int i = 0; i < h; i++) {
                        g.setColor(blendColor(palettes[typeTag][0], palettes[typeTag][1], i, h));
                        // Each gradient row is a one-pixel fill. The first and last rows are inset
                        // 2 px and the second and second-to-last 1 px, which rounds the corners;
                        // the same pattern recurs for every bar below.
                        if (i == 0 || i == h - 1) {
                            g.fillRect(x + 2, y + i, w - 4, 1);
                        } else if (i == 1 || i == h - 2) {
                            g.fillRect(x + 1, y + i, w - 2, 1);
                        } else {
                            g.fillRect(x, y + i, w, 1);
                        }
                    }
                    // 绘制标签行
                    if (labelCount > 0) {
                        g.setColor(FormNode.palettes[FormNode.typeTag][30]);
                        g.fillRoundRect(x, y + 2, w - 1, labelHeight, 5, 5);
                        int tabX = x + 2;
                        // When the row is scrolled, a left-arrow tile takes the first 12 px and
                        // the tabs start after it.
                        if (labelScrollOffset > 0) {
                            main.GameCanvas.drawHelper.drawTile(g, 7, tabX, (labelHeight - 10) / 2 + (y + 2), 0);
                            tabX += 12;
                        }
                        labelHitBoxes = new Vector();
                        // Drawing starts at the first visible tab, so labelHitBoxes index k lines
                        // up with tab labelScrollOffset+k.
                        for (int i = labelScrollOffset; i < labelCount; i++) {
                            Form child = findLabelForm("" + i);
                            if (null != child) {
                                int labelWidth;
                                if (child.labelText != null) {
                                    labelWidth = Layout.font.stringWidth(child.labelText) + 4;
                                } else {
                                    // A tab without a caption is measured with a fixed placeholder
                                    // string but draws no text.
                                    labelWidth = Layout.font.stringWidth("没有") + 4;
                                }
                                if (selectedLabel == i) {
                                    g.setColor(FormNode.palettes[FormNode.typeTag][24]);
                                } else {
                                    g.setColor(FormNode.palettes[FormNode.typeTag][25]);
                                }
                                // Four one-pixel lines narrowed by 2 px and then 1 px form a
                                // rounded tab top above the filled body.
                                g.drawLine(tabX + 2, y + 2, tabX + 2 + labelWidth - 4, y + 2);
                                g.drawLine(tabX + 2, y + 2 + 1, tabX + 2 + labelWidth - 4, y + 2 + 1);
                                g.drawLine(tabX + 1, y + 2 + 2, tabX + 1 + labelWidth - 2, y + 2 + 2);
                                g.drawLine(tabX + 1, y + 2 + 3, tabX + 1 + labelWidth - 2, y + 2 + 3);
                                g.fillRect(tabX, y + 2 + 4, labelWidth + 1, labelHeight - 4);
                                if (selectedLabel == i) {
                                    g.setColor(FormNode.palettes[FormNode.typeTag][3]);
                                } else {
                                    g.setColor(FormNode.palettes[FormNode.typeTag][11]);
                                }
                                if (child.labelText != null) {
                                    // A blinking caption shows only when frameCount/2 is odd, so
                                    // it is hidden for frames 0 and 1, shown for frames 2 and 3,
                                    // and so on.
                                    if (!labelBlinking[i] || main.GameCanvas.frameCount / 2 % 2 > 0) {
                                        g.drawString(child.labelText, tabX + 2, y + 2 + 1, 20);
                                    }
                                }
                                // Tabs are separated by 3 px.
                                tabX += labelWidth + 3;
                                if (labelHitBoxes != null) {
                                    // tabX has already moved past this tab, so the box spans from
                                    // the old tabX to the old tabX+labelWidth.
                                    short[] hitBox = {(short) (tabX - labelWidth - 3), (short) (y + 2), (short) (tabX - 3), (short) (y + 2 + labelHeight)};
                                    labelHitBoxes.addElement(hitBox);
                                }
                                // 下一个标签放不下时，停止绘制并记录最后一个可见标签
                                if (i < labelCount - 1) {
                                    Form next = findLabelForm("" + (i + 1));
                                    if (null != next) {
                                        int nextWidth;
                                        if (next.labelText != null) {
                                            nextWidth = Layout.font.stringWidth(next.labelText) + 4;
                                        } else {
                                            nextWidth = Layout.font.stringWidth("没有") + 4;
                                        }
                                        // Drawing stops when the next tab would pass the right
                                        // margin (outerWidth-8). While more labels follow that tab, it
                                        // also stops when 10 px would not remain for the right
                                        // arrow.
                                        if (tabX + nextWidth > outerWidth - 5 - 3 ||
                                            (i < labelCount - 2 && nextWidth + tabX + 10 > outerWidth - 5 - 3)) {
                                            // If the selected tab lies past the last one that
                                            // fits, the row scroll jumps forward by the gap. For
                                            // example, fitting through tab 3 with tab 5 selected
                                            // adds 2 to labelScrollOffset, and the next frame
                                            // starts drawing two tabs later.
                                            lastVisibleLabel = i;
                                            if (lastVisibleLabel < selectedLabel) {
                                                labelScrollOffset += selectedLabel - lastVisibleLabel;
                                                lastVisibleLabel += selectedLabel - lastVisibleLabel;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // This also runs after the last tab, so lastVisibleLabel reaches
                            // labelCount-1 when every remaining tab fits.
                            lastVisibleLabel = i;
                        }

                        if (lastVisibleLabel < labelCount - 1) {
                            // The right arrow sits just after the last tab, pulled back so that it
                            // ends inside the right margin.
                            arrowX = (tabX >= outerWidth - 5 - 3 - 10 ? outerWidth - 5 - 3 - 10 : tabX);
                            main.GameCanvas.drawHelper.drawTile(g, 29, arrowX, (labelHeight - 10) / 2 + (y + 2), 0);
                        }
                    }
                } else {
                    g.setColor(FormNode.palettes[FormNode.typeTag][2]);
                    g.fillRoundRect(0, 0, outerWidth, outerHeight, 5, 5);
                }
            } else {
                // 普通窗口背景绘制
                if (formTitle != null) {
                    // With a title, the gradient body starts 2 px below the title bar; the fill at
                    // the end of this branch adds a 2 px divider in the last gradient colour.
                    int top = outerY + titleHeight + 2;
                    int h = outerHeight - titleHeight - 2;
                    for (int i = 0; i < h; i++) {
                        g.setColor(blendColor(palettes[typeTag][4], palettes[typeTag][5], i, h));
                        if (i == 0 || i == h - 1) {
                            g.fillRect(outerX + 2, top + i, outerWidth - 4, 1);
                        } else if (i == 1 || i == h - 2) {
                            g.fillRect(outerX + 1, top + i, outerWidth - 2, 1);
                        } else {
                            g.fillRect(outerX, top + i, outerWidth, 1);
                        }
                    }
                    g.fillRect(outerX + 3, outerY + titleHeight, outerWidth - 6, 2);
                } else {
                    for (int i = 0; i < outerHeight; i++) {
                        g.setColor(blendColor(palettes[typeTag][4], palettes[typeTag][5], i, outerHeight));
                        if (i == 0 || i == outerHeight - 1) {
                            g.fillRect(outerX + 2, outerY + i, outerWidth - 4, 1);
                        } else if (i == 1 || i == outerHeight - 2) {
                            g.fillRect(outerX + 1, outerY + i, outerWidth - 2, 1);
                        } else {
                            g.fillRect(outerX, outerY + i, outerWidth, 1);
                        }
                    }
                }
            }

            // An optional menu sprite is drawn centred on the window behind the children.
            if (null != UiRenderer.menuSprites && null != UiRenderer.menuSprites[1]) {
                g.drawImage(UiRenderer.menuSprites[1].image, outerX + (outerWidth >> 1),
                    outerY + (outerHeight >> 1), 3);
            }
        }

        // Intersecting with the outer clip keeps children inside the inner area; the +1 includes
        // the right and bottom edge pixels.
        g.clipRect(innerX, innerY, innerWidth + 1, innerHeight + 1);

        // 自动选择第一个标签对应的子Form
        if (labelCount > 0 && childCount == 0) {
            Form child = findLabelForm("0");
            if (null != child) {
                copyFrom(child);
                focusItem = null;
                layout.rowHeight = 0;
                scrollOffset = innerY;
            }
        }

        // rowHeight restarts at 0 each frame, so children lay out from the top.
        layout.rowHeight = 0;
        // Each child receives the Layout returned by the previous child, so their positions chain
        // in order.
        Layout p = layout;
        // 渲染所有子块元素
        for (int i = 0; i < childCount; i++) {
            p = getChild(i).render(g, p);
        }

        // Templated forms stop here, with no hint, panel, bars, border or scrollbar.
        if (template != null) {
            return p;
        }
        g.setClip(outerX, outerY, outerWidth, outerHeight);
        // While p is still the form's own layout this equals rowHeight, since layout.y was set
        // from scrollOffset.
        contentHeight = p.y + p.rowHeight - scrollOffset;
        g.setColor(0x03);

        // 焦点元素的提示文字
        if (focusItem != null) {
            String t = focusItem.hint;
            if (t != null) {
                // An "isa" item always shows its hint. Otherwise it shows from 1000 to 11000
                // currentTime units after focus last moved.
                if ((!focusItem.hintAlways && GameCanvas.currentTime - lastChangeTime > 1000 &&
                     GameCanvas.currentTime - lastChangeTime < 11000) || focusItem.hintAlways) {
                    int width;
                    // A hint for an item as wide as the screen is narrowed by 15 px plus one
                    // character.
                    if (focusItem.outerWidth == GameCanvas.screenWidth) {
                        width = focusItem.outerWidth - 15 - Layout.charWidth;
                    } else {
                        width = focusItem.outerWidth;
                    }

                    String[] lines = wrapText(t, width, Layout.font);

                    int x = focusItem.outerX + Layout.charWidth;
                    int h = Layout.lineHeight * lines.length + 2;
                    // The hint box sits directly above the item. If it would start above innerY,
                    // it moves to one line below the item's top instead.
                    int y = focusItem.outerY - h;

                    // The box is shifted left to stay on screen. This uses the wrapped width,
                    // before a single line is shrunk to its character count.
                    if (x + width > GameCanvas.screenWidth) {
                        x = GameCanvas.screenWidth - width - 2;
                    }

                    if (lines.length == 1) {
                        // A single line is sized as characters times charWidth plus 2, not by the
                        // font's measured width.
                        width = Layout.charWidth * lines[0].length() + 2;
                    }

                    if (y < innerY) {
                        y = focusItem.outerY + Layout.lineHeight;
                    }
                    g.setColor(0xFBF8B1);
                    g.fillRect(x, y, width, h);
                    g.setColor(0x808080);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], x + 1, y + 1 + Layout.lineHeight * i, 20);
                    }
                    g.drawRect(x, y, width, h);
                }
            }
        }
        // The painter panel is cleared and painted after the children, so it covers any child
        // overlapping it.
        if (painter != null) {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0x3E3A34);
            g.fillRect(panelX, panelY, panelWidth + 1, panelHeight);
            painter.paintItem(this, g, panelX, panelY);
        }

        g.setColor(0xF9FE86);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // 底部栏
        if (isFullScreen() && !isCompact()) {
            // The bottom bar is placed from outerHeight alone, 5 px above the bottom, without
            // adding outerY.
            int x = outerX + 5, y = outerHeight - (bottomBarHeight + 5), w = outerWidth - 10,
                            h = bottomBarHeight;
            for (int i = 0; i < h; i++) {
                g.setColor(blendColor(palettes[typeTag][19], palettes[typeTag][20], i, h));
                if (i == 0 || i == h - 1) {
                    g.fillRect(x + 2, y + i, w - 4, 1);
                } else if (i == 1 || i == h - 2) {
                    g.fillRect(x + 1, y + i, w - 2, 1);
                } else {
                    g.fillRect(x, y + i, w, 1);
                }
            }
            g.setColor(FormNode.palettes[FormNode.typeTag][22]);
            g.drawRoundRect(outerX + 5, y, outerWidth - 11, h - 1, 5, 5);
            g.drawRect(outerX + 6, y + 1, outerWidth - 13, h - 3);
            g.setColor(0xF9FE86);
            // 滚动显示提示信息
            if (message != null && message.indexOf("按*号键") == -1) {
                // The clip leaves a margin of two characters plus 24 px on each side.
                int length = Layout.font.stringWidth(message);
                int len = GameCanvas.screenWidth - (Layout.charWidth * 2 + 14 + 10) * 2;
                g.setClip(Layout.charWidth * 2 + 14 + 10, y, len, h - 3);
                // Scrolling moves 2 px per frame. When the text has passed left to within 5 px of
                // its end (for example, at or below -95 for a 100 px message), it restarts at
                // len-5 from the right.
                messageScroll -= 2;
                if (messageScroll <= -length + 5) {
                    messageScroll = (short) (len - 5);
                }
                g.drawString(message,
                    Layout.charWidth * 2 + 14 + 10 + messageScroll,
                    GameCanvas.screenHeight - 5 - 3, 36);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }

        if (formTitle != null) {
            if (isFullScreen() && !isCompact()) {
                int x = outerX + 5, y = outerY + 5, w = outerWidth - 10, h = titleHeight;
                for (int i = 0; i < h; i++) {
                    g.setColor(blendColor(palettes[typeTag][19], palettes[typeTag][20], i, h));
                    if (i == 0 || i == h - 1) {
                        g.fillRect(x + 2, y + i, w - 4, 1);
                    } else if (i == 1 || i == h - 2) {
                        g.fillRect(x + 1, y + i, w - 2, 1);
                    } else {
                        g.fillRect(x, y + i, w, 1);
                    }
                }
                // 绘制标题栏网格线
                g.setColor(FormNode.palettes[FormNode.typeTag][21]);
                // Horizontal grid lines every 7 px start 4 px down. A titleHeight of 22 gives
                // (22-8)/7+1 = 3 lines, at offsets 4, 11 and 18.
                for (int i = 0; i <= (titleHeight - 8) / 7; i++) {
                    g.drawLine(outerX + 5, outerY + 5 + 4 + i * 7, outerX + 5 + outerWidth - 10 - 1,
                        outerY + 5 + 4 + i * 7);
                }
                // Vertical grid lines every 8 px. This loop uses < while the windowed version uses
                // <=, so the windowed bar gets one more line.
                for (int i = 0; i < (outerWidth - 8) / 8; i++) {
                    g.drawLine(outerX + 4 + i * 8, outerY + 5, outerX + 4 + i * 8,
                        outerY + 5 + titleHeight - 1);
                }
                main.GameData.drawOutlinedText(g, formTitle, (outerWidth >> 1) + outerX,
                                               outerY + 5 + 3, 0x947636, 0xF9FE86, 17);
                // 绘制标题栏边框
                g.setColor(FormNode.palettes[FormNode.typeTag][22]);
                g.drawRoundRect(outerX + 5, outerY + 5, outerWidth - 11, titleHeight - 1, 5, 5);
                g.drawRect(outerX + 6, outerY + 6, outerWidth - 13, titleHeight - 3);
            } else {
                // 绘制标题文字背景
                for (int i = 0; i < titleHeight; i++) {
                    g.setColor(blendColor(palettes[typeTag][19], palettes[typeTag][20], i, titleHeight));
                    if (i == 0 || i == titleHeight - 1) {
                        g.fillRect(outerX + 2, outerY + i, outerWidth - 4, 1);
                    } else if (i == 1 || i == titleHeight - 2) {
                        g.fillRect(outerX + 1, outerY + i, outerWidth - 2, 1);
                    } else {
                        g.fillRect(outerX, outerY + i, outerWidth, 1);
                    }
                }
                // 绘制标题栏网格线
                g.setColor(FormNode.palettes[FormNode.typeTag][21]);
                for (int i = 0; i <= (titleHeight - 8) / 7; i++) {
                    g.drawLine(outerX, outerY + 4 + i * 7, outerX + outerWidth - 1,
                        outerY + 4 + i * 7);
                }
                for (int i = 0; i <= (outerWidth - 8) / 8; i++) {
                    g.drawLine(outerX + 4 + i * 8, outerY, outerX + 4 + i * 8,
                        outerY + titleHeight - 1);
                }
                g.setColor(0xF9FE86);
                g.drawString(formTitle, outerX + (outerWidth >> 1), outerY + 3, 17);
                g.setColor(FormNode.palettes[FormNode.typeTag][23]);
                g.drawRoundRect(outerX, outerY, outerWidth - 1, titleHeight - 1, 5, 5);
                g.drawRect(outerX + 1, outerY + 1, outerWidth - 3, titleHeight - 3);
            }
        }

        // 绘制内容边框
        g.setColor(palettes[typeTag][3]);
        // The full-screen border follows the gradient panel and is skipped when choiceMode is "n";
        // the windowed border follows the title-adjusted body.
        if (isFullScreen() && !isCompact()) {
            g.setColor(FormNode.palettes[FormNode.typeTag][22]);
            if (!choiceMode.equals("n")) {
                g.drawRoundRect(outerX + 5, outerY + 5 + titleHeight + 2, outerWidth - 10 - 1,
                    outerHeight - (titleHeight + 5 + 2) * 2 - 1, 5, 5);
                g.drawRect(outerX + 5 + 1, outerY + 5 + titleHeight + 2 + 1, outerWidth - 10 - 3,
                    outerHeight - (titleHeight + 5 + 2) * 2 - 3);

                if (null != UiRenderer.menuSprites) {
                    // The same corner sprite is flipped four ways so one image decorates all four
                    // corners.
                    UiRenderer.menuSprites[0].draw(g, outerX + 8, outerY + titleHeight + 10, 0,
                                                   UiRenderer.FLIP_XY);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 8 - 11, outerY + titleHeight + 10,
                                                   0,
                                                   UiRenderer.FLIP_Y);
                    UiRenderer.menuSprites[0].draw(g, outerX + 8,
                                                   outerY + outerHeight - titleHeight - 10 - 12, 0,
                                                   UiRenderer.FLIP_X);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 8 - 11,
                                                   outerY + outerHeight - titleHeight - 10 - 12, 0,
                                                   0);
                }
            }
        } else {
            g.setColor(FormNode.palettes[FormNode.typeTag][23]);
            if (formTitle != null) {
                g.drawRoundRect(outerX, outerY + titleHeight + 2, outerWidth - 1,
                    outerHeight - (titleHeight + 2) - 1, 5, 5);
                g.drawRect(outerX + 1, outerY + titleHeight + 2 + 1, outerWidth - 3,
                    outerHeight - (titleHeight + 2) - 3);
                if (null != UiRenderer.menuSprites) {
                    UiRenderer.menuSprites[0].draw(g, outerX + 3, outerY + titleHeight + 5, 0,
                                                   UiRenderer.FLIP_XY);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 3 - 11, outerY + titleHeight + 5,
                                                   0,
                                                   UiRenderer.FLIP_Y);
                    UiRenderer.menuSprites[0].draw(g, outerX + 3, outerY + outerHeight - 3 - 12, 0,
                                                   UiRenderer.FLIP_X);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 3 - 11, outerY + outerHeight - 3 - 12,
                                                   0,
                                                   0);
                }
            } else {
                g.drawRoundRect(outerX, outerY, outerWidth - 1, outerHeight - 1, 5, 5);
                g.drawRect(outerX + 1, outerY + 1, outerWidth - 3, outerHeight - 3);
                if (null != UiRenderer.menuSprites) {
                    UiRenderer.menuSprites[0].draw(g, outerX + 3, outerY + 3, 0, UiRenderer.FLIP_XY);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 3 - 11, outerY + 3, 0,
                                                   UiRenderer.FLIP_Y);
                    UiRenderer.menuSprites[0].draw(g, outerX + 3, outerY + outerHeight - 3 - 12, 0,
                                                   UiRenderer.FLIP_X);
                    UiRenderer.menuSprites[0].draw(g, outerX + outerWidth - 3 - 11, outerY + outerHeight - 3 - 12,
                                                   0,
                                                   0);
                }
            }

            // The ok and back icons load on the first windowed draw and are shared by every form
            // afterwards.
            if (null == UiRenderer.frameSprites) {
                try {
                    UiRenderer.frameSprites = new DataBlock[2];
                    UiRenderer.frameSprites[0] = new DataBlock(javax.microedition.ui.Image.createFromPath("/ui/ok.png"));
                    UiRenderer.frameSprites[1] = new DataBlock(javax.microedition.ui.Image.createFromPath("/ui/back.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The ok icon goes bottom-left and the back icon bottom-right inside the frame.
            UiRenderer.frameSprites[0].draw(g, outerX + 3, outerY + outerHeight - 3 - 9, 0, 0);
            UiRenderer.frameSprites[1].draw(g, outerX + outerWidth - 3 - 9, outerY + outerHeight - 3 - 9, 0,
                                             0);
        }

        // 绘制滚动条
        if (contentHeight > innerHeight) {
            int trackTop = innerY + 4;
            int trackHeight = innerHeight - 8;
            g.setColor(0x490000);
            g.fillRect(outerX + outerWidth - 3 - 3 + 2, trackTop + 1, 3, trackHeight - 2);
            g.fillRect(outerX + outerWidth - 3 - 2 + 2, trackTop, 1, trackHeight);
            // Example: innerHeight 200 gives trackHeight 192. With contentHeight 400 and the view
            // scrolled 100 px (scrollOffset = innerY-100), thumbY = 104*192/400 = 49 and
            // thumbHeight = 192*192/400+2 = 94.
            thumbY = (trackTop - scrollOffset) * trackHeight / contentHeight;
            thumbHeight = trackHeight * trackHeight / contentHeight + 2;
            g.setColor(0xFF609B);
            g.fillRect(outerX + outerWidth - 3 - 2 + 2, thumbY + trackTop + 1, 1, thumbHeight - 2);
            g.fillRect(outerX + outerWidth - 3 - 3 + 2, trackTop + thumbY + 2, -1, thumbHeight);
        }

        // 顶层表单在绘制时顺带处理按键
        if (parentForm == null && navEnabled && !kind.equals("sm")) {
            this.handleKeys();
        }

        return p;
    }

    @Override
    public final void handleKeys() {
        // All key handling works on the last form in the parentForm chain, so keys reach the form
        // on top.
        Form p = this;
        // 找到根表单
        while (p.parentForm != null) {
            p = p.parentForm;
        }

        // With nothing focused, focus defaults to the first leaf, and the hint timer starts.
        if (p.focusItem == null) {
            Vector items = collectLeaves(p, null);
            if (items.size() > 0) {
                p.focusItem = (FormNode) items.firstElement();
                p.lastChangeTime = GameCanvas.currentTime;
            }
        }

        // 键盘事件
        if (p.display.hasKeys()) {
            // 取得当前表单的所有可交互组件列表
            Vector items = collectLeaves(p, null);

            // renderWith sets layout.y from scrollOffset, so maxY is the laid-out content height.
            // innerY-(maxY-innerHeight) is then the offset that puts the content bottom at the
            // viewport bottom; innerY 40, innerHeight 200 and maxY 500 give -260.
            int maxY = p.layout.y + p.layout.rowHeight - p.scrollOffset;

            // 焦点元素自带的快捷键
            if (p.focusItem != null) {
                // The focused item's own keys are checked first. A match without a script falls
                // through to the checks below.
                if (p.focusItem.userKey1 > 0 || p.focusItem.userKey2 > 0) {
                    int keyIndex = p.display.firstKeyIndex();
                    if (keyIndex == p.focusItem.userKey1) {
                        if (p.focusItem.userKey1Script != null) {
                            p.getScript().run(p.focusItem.userKey1Script);
                            p.display.clearKeys();
                            return;
                        }
                    } else if (keyIndex == p.focusItem.userKey2) {
                        if (p.focusItem.userKey2Script != null) {
                            p.getScript().run(p.focusItem.userKey2Script);
                            p.display.clearKeys();
                            return;
                        }
                    }
                }
            }

            // 处理标签切换按键
            if (p.labelCount > 0) {
                // 按*号键切换到下一个标签
                if (p.display.isKeyHeld((byte) 15)) {
                    p.selectedLabel++;
                    if (p.selectedLabel > p.labelCount - 1) {
                        p.selectedLabel = 0;
                        p.labelScrollOffset = 0;
                    }

                    if (p.selectedLabel > p.lastVisibleLabel) {
                        p.labelScrollOffset++;
                    }

                    Form child = p.findLabelForm("" + p.selectedLabel);
                    if (null != child) {
                        p.copyFrom(child);
                        p.focusItem = null;
                        p.layout.rowHeight = 0;
                        p.scrollOffset = p.innerY;
                    }
                    p.display.clearKeys();
                    return;
                }

                // 按标签的快捷键切换标签（15 为*号键，16 为#号键）
                int keyIndex = p.display.firstKeyIndex();
                if (keyIndex != -1) {
                    // Tab keys are skipped while an Image item has focus.
                    if (!(p.focusItem instanceof Image)) {
                        for (int i = 0; i < p.labelCount; i++) {
                            Form label = p.findLabelForm("" + i);
                            // Digit keys match by character offset, so accessKey '3' gives '3'-'0'
                            // = 3; '*' and '#' map to 15 and 16. A tab without a key, '\0', gives
                            // -48 and matches nothing.
                            if (null != label && (label.accessKey - '0' == keyIndex ||
                                (label.accessKey == '*' && keyIndex == 15) ||
                                (label.accessKey == '#' && keyIndex == 16))) {
                                // Pressing the selected tab's key consumes the key without
                                // reloading the tab.
                                if (i != p.selectedLabel) {
                                    p.selectLabel("" + i);
                                }
                                p.display.clearKeys();
                                return;
                            }
                        }
                    }
                }
            }

            // 处理菜单项快捷键
            int keyIndex = p.display.firstKeyIndex();
            if (keyIndex != -1) {
                if (!(p.focusItem instanceof Image)) {
                    for (int i = 0; i < items.size(); i++) {
                        FormNode item = (FormNode) items.elementAt(i);
                        if (item instanceof MenuItem) {
                            MenuItem menu = (MenuItem) item;
                            // Hotkeys map like tab keys. The first MenuItem in leaf order wins; it
                            // runs, takes focus, and is scrolled into view.
                            if (menu.hotkey - '0' == keyIndex ||
                                (menu.hotkey == '*' && keyIndex == 15) ||
                                (menu.hotkey == '#' && keyIndex == 16)) {
                                p.focusItem = menu;
                                menu.executeCommand();
                                if (menu.outerY < p.innerY) {
                                    // An item above the viewport scrolls down by the gap. One
                                    // below scrolls up by the gap plus one line.
                                    p.scrollOffset += p.innerY - menu.outerY;
                                }
                                if (menu.outerY > p.innerY + p.innerHeight) {
                                    p.scrollOffset -=
                                                    menu.outerY - (p.innerY + p.innerHeight) +
                                                    Layout.lineHeight;
                                }

                                p.display.clearKeys();
                                return;
                            }
                        }
                    }
                }
            }

            // 方向键
            int direction = -1;

            // Directions 1 and 3 step forward through the leaves and 0 and 2 step backward. The
            // second key of each pair is ignored while an Image has focus.
            if (p.display.isKeyHeld((byte) 10) || (p.display.isKeyHeld((byte) 2) &&
                                               !(p.focusItem instanceof Image))) {
                direction = 0;
            } else if (p.display.isKeyHeld((byte) 11) || (p.display.isKeyHeld((byte) 8) &&
                             !(p.focusItem instanceof Image))) {
                direction = 1;
            } else if (p.display.isKeyHeld((byte) 12) || (p.display.isKeyHeld((byte) 4) &&
                             !(p.focusItem instanceof Image))) {
                direction = 2;
            } else if (p.display.isKeyHeld((byte) 13) || (p.display.isKeyHeld((byte) 6) &&
                             !(p.focusItem instanceof Image))) {
                direction = 3;
            }

            if (direction == 1 || direction == 3) {
                // 向后移动焦点
                int idx = items.indexOf(p.focusItem) + 1;
                if (idx < items.size()) {
                    FormNode link = null;
                    if (p.focusItem != null) {
                        link = p.focusItem.findNextSibling(p.focusItem, (byte) direction);
                    }
                    // Moving down with no sibling picks the next leaf on a different row, judged
                    // by outerY, so items sharing a row are skipped.
                    if (link == null && direction == 1) {
                        for (int i = idx; i < items.size(); i++) {
                            FormNode item = (FormNode) items.elementAt(i);
                            if (item.outerY != p.focusItem.outerY) {
                                link = item;
                                break;
                            }
                        }
                    }
                    if (link == null) {
                        link = (FormNode) items.elementAt(idx);
                    }
                    // Focus moves only if the target's top plus one row height fits in the
                    // viewport. Otherwise the view scrolls one line and snaps to the bottom offset
                    // once the end would be visible.
                    if (link.outerY + p.layout.rowHeight <= p.innerY + p.innerHeight) {
                        p.focusItem = link;
                        p.lastChangeTime = GameCanvas.currentTime;
                    } else {
                        p.scrollOffset -= Layout.lineHeight;
                        if (p.layout.y - Layout.lineHeight + p.layout.rowHeight <=
                            p.innerY + p.innerHeight) {
                            p.scrollOffset = p.innerY - (maxY - p.innerHeight);
                        }
                    }
                } else if ((p.scrollOffset != p.innerY - (maxY - p.innerHeight) && maxY >= p.innerHeight) ||
                           items.size() <= 0) {
                    p.scrollOffset -= Layout.lineHeight;
                    if (p.layout.y - Layout.lineHeight + p.layout.rowHeight <=
                        p.innerY + p.innerHeight) {
                        p.scrollOffset = p.innerY - (maxY - p.innerHeight);
                    }
                } else {
                    // 已到末尾，回到第一个元素
                    p.focusItem = (FormNode) items.firstElement();
                    p.lastChangeTime = GameCanvas.currentTime;
                    p.scrollOffset = p.innerY;
                }

                // Content shorter than the viewport is pinned to the top whatever happened above.
                if (maxY < p.innerHeight) {
                    p.scrollOffset = p.innerY;
                }
            } else if (direction == 0 || (direction == 2 && !(p.focusItem instanceof Image))) {
                // 向前移动焦点
                int idx = items.indexOf(p.focusItem) - 1;
                if (idx >= 0) {
                    FormNode link = null;
                    if (p.focusItem != null) {
                        link = p.focusItem.findNextSibling(p.focusItem, (byte) direction);
                    }
                    if (link == null && direction == 0) {
                        // The loop stops before index 0, so the first leaf is reached only through
                        // the fallback to items[idx].
                        for (int i = idx; i > 0; i--) {
                            FormNode item = (FormNode) items.elementAt(i);
                            if (item.outerY != p.focusItem.outerY) {
                                link = item;
                                break;
                            }
                        }
                    }
                    if (link == null) {
                        link = (FormNode) items.elementAt(idx);
                    }
                    // Focus moves only if the target's top is at or below innerY. Otherwise the
                    // view scrolls up one line, clamped at the top.
                    if (link.outerY >= p.innerY) {
                        p.focusItem = link;
                        p.lastChangeTime = GameCanvas.currentTime;
                    } else {
                        p.scrollOffset += Layout.lineHeight;
                        if (p.scrollOffset > p.innerY) {
                            p.scrollOffset = p.innerY;
                        }
                    }
                } else if (p.scrollOffset == p.innerY && items.size() > 0) {
                    // 已到开头，跳到最后一个元素
                    p.focusItem = (FormNode) items.elementAt(items.size() - 1);
                    p.lastChangeTime = GameCanvas.currentTime;
                    p.scrollOffset = p.innerY - (maxY - p.innerHeight);
                } else {
                    p.scrollOffset += Layout.lineHeight;
                    if (p.scrollOffset > p.innerY) {
                        p.scrollOffset = p.innerY;
                    }
                }

                if (maxY < p.innerHeight) {
                    p.scrollOffset = p.innerY;
                }
            } else if (p.display.isKeyHeld((byte) 18) ||
                       (p.display.isKeyHeld((byte) 16) && !(p.focusItem instanceof Image))) {
                // Keys 18, or 16 when no Image is focused, submit the form.
                p.handleAction();
                p.display.clearKeys();
            } else if (p.focusItem == null &&
                       (p.display.isKeyHeld((byte) 17) || p.display.isKeyHeld((byte) 15)) &&
                       p.overflowAction != null) {
                p.getScript().run(p.overflowAction);
                p.display.clearKeys();
            } else {
                // Key 0 moves focus back to the first leaf, when something is focused, and scrolls
                // to the top.
                if (p.display.isKeyHeld((byte) 0) && !(p.focusItem instanceof Image)) {
                    if (p.focusItem != null) {
                        p.focusItem = (FormNode) items.firstElement();
                        p.lastChangeTime = GameCanvas.currentTime;
                    }
                    p.scrollOffset = p.innerY;
                    p.display.clearKeys();
                }

                // 只把按键交给可见的焦点元素
                if (p.focusItem != null && p.focusItem.outerY >= p.innerY &&
                    p.focusItem.outerY <= p.innerY + p.innerHeight) {
                    p.focusItem.handleKeys();
                }
            }
        }
    }

    /**
     * Laid-out height of the children from the last render; onPointerDrag scales drag distances by
     * it.
     */
    private int contentHeight;

    /**
     * Nested non-tab forms in document order. copyFrom appends a tab's entries here.
     */
    private Vector childForms = new Vector(0);

    /**
     * Value of the "tp" attribute. When set, setContainer makes the form the canvas overlay and
     * render skips all frame drawing.
     */
    String template = null;

    /**
     * Reused on each frame; renderWith sets x, y, viewHeight, viewTop and renderer before render.
     */
    private Layout layout = new Layout();

    /**
     * 拖动滚动条或内容时更新滚动位置
     */
    @Override
    public final void onPointerDrag(int y) {
        Form p = this;
        while (p.parentForm != null) {
            p = p.parentForm;
        }

        int trackHeight = p.innerHeight - 8;
        if (p.dragFromY != -1) {
            // Dragging the thumb scales finger movement by contentHeight/trackHeight. With
            // contentHeight 400 and trackHeight 192, moving the thumb down 24 px scrolls the
            // content up 50 px. innerHeight must exceed 8, or trackHeight is zero and the division
            // throws.
            p.scrollOffset += ((p.dragFromY - y) * p.contentHeight / trackHeight);
            // The offset is clamped between the top (innerY) and the offset that shows the
            // content bottom.
            if (p.scrollOffset >= p.innerY) {
                p.scrollOffset = p.innerY;
            } else if (p.scrollOffset <= p.innerY - (p.contentHeight - p.innerHeight)) {
                p.scrollOffset = p.innerY - (p.contentHeight - p.innerHeight);
            }

            p.dragFromY = y;
        }

        if (p.dragToY != -1) {
            // Content drag uses the opposite sign, so the content follows the finger at the same
            // contentHeight/trackHeight scale. A finger moving down 24 px with 400 and 192 raises
            // scrollOffset by 50.
            p.scrollOffset -= ((p.dragToY - y) * p.contentHeight / trackHeight);
            if (p.scrollOffset >= p.innerY) {
                p.scrollOffset = p.innerY;
            } else if (p.scrollOffset <= p.innerY - (p.contentHeight - p.innerHeight)) {
                p.scrollOffset = p.innerY - (p.contentHeight - p.innerHeight);
            }
            p.dragToY = y;
        }
    }

    @Override
    public final void onPointer(int px, int py) {
        Form p = this;
        // The loop only climbs to the top form and then ends through a break or return. When
        // navigation is off, the tap is ignored entirely.
        while (navEnabled) {
            if (p.parentForm != null) {
                p = p.parentForm;
                continue;
            }

            Vector items = collectLeaves(p, null);
            // A default focus is set as in handleKeys, but the hint timer starts only for a
            // MenuItem.
            if (p.focusItem == null && items.size() > 0) {
                p.focusItem = (FormNode) items.firstElement();
                if (p.focusItem instanceof MenuItem) {
                    p.lastChangeTime = GameCanvas.currentTime;
                }
            }

            // 标签切换
            if (p.labelCount > 0) {
                // The left arrow stops at tab 0 instead of wrapping as star does.
                if (p.getArrowZone(px, py) == 0) {
                    p.selectedLabel--;
                    if (p.selectedLabel < 0) {
                        p.selectedLabel = 0;
                    }

                    if (p.selectedLabel < p.labelScrollOffset) {
                        p.labelScrollOffset--;
                    }

                    Form child = p.findLabelForm("" + p.selectedLabel);
                    if (null != child) {
                        p.copyFrom(child);
                        p.focusItem = null;
                        p.layout.rowHeight = 0;
                        p.scrollOffset = p.innerY;
                    }
                    break;
                } else if (p.getArrowZone(px, py) == 1) {
                    // The right arrow stops at the last tab.
                    p.selectedLabel++;
                    if (p.selectedLabel > p.labelCount - 1) {
                        p.selectedLabel = p.labelCount - 1;
                    }

                    if (p.selectedLabel > p.lastVisibleLabel) {
                        p.labelScrollOffset++;
                    }

                    Form child = p.findLabelForm("" + p.selectedLabel);
                    if (null != child) {
                        p.copyFrom(child);
                        p.focusItem = null;
                        p.layout.rowHeight = 0;
                        p.scrollOffset = p.innerY;
                    }
                    break;
                }

                if (p.labelHitBoxes != null && p.labelHitBoxes.size() > 0) {
                    for (int i = 0; i < p.labelHitBoxes.size(); i++) {
                        short[] hitBox = (short[]) p.labelHitBoxes.elementAt(i);
                        if (px >= hitBox[0] && px <= hitBox[2] && py >= hitBox[1] &&
                            py <= hitBox[3]) {
                            // Box i belongs to tab labelScrollOffset+i because render starts the
                            // boxes at the first visible tab.
                            p.selectedLabel = p.labelScrollOffset + i;
                            Form child = p.findLabelForm("" + p.selectedLabel);
                            if (null != child) {
                                p.copyFrom(child);
                                p.focusItem = null;
                                p.layout.rowHeight = 0;
                                p.scrollOffset = p.innerY;
                            }
                            return;
                        }
                    }
                }
            }

            // Canvas button 2 forwards the tap to the focused item, or runs overflowAction when
            // nothing is focused. Button 1 submits.
            if (GameCanvas.hitTestButton(px, py) == 2) {
                if (p.focusItem != null) {
                    p.focusItem.onPointer(px, py);
                } else if (p.overflowAction != null) {
                    p.getScript().run(p.overflowAction);
                }
                break;
            }
            if (GameCanvas.hitTestButton(px, py) == 1) {
                p.handleAction();
                break;
            }

            FormNode hitItem = null;
            // The loop does not break, so when leaves overlap, the last one containing the point
            // wins.
            for (int i = 0; i < items.size(); i++) {
                FormNode item = (FormNode) items.elementAt(i);
                if (item.containsPoint(px, py)) {
                    if (item instanceof MenuItem) {
                        p.lastChangeTime = GameCanvas.currentTime;
                    }
                    hitItem = item;
                }
            }
            // A tap on the item that is already focused is forwarded to it. A first tap on another
            // item only moves focus there.
            if (hitItem == p.focusItem && p.focusItem != null) {
                p.focusItem.onPointer(px, py);
            }

            if (hitItem != null) {
                p.focusItem = hitItem;
            }

            // 拖动滚动条
            if (p.thumbY != -1) {
                if (p.getTouchZone(px, py) == 0) {
                    p.dragFromY = py;
                } else if (p.getTouchZone(px, py) == 1) {
                    p.scrollOffset += p.innerY + 4 + p.thumbY - py;
                } else if (p.getTouchZone(px, py) == 2) {
                    p.scrollOffset -= py - (p.innerY + 4 + p.thumbY + p.thumbHeight);
                } else if (p.getTouchZone(px, py) == 3) {
                    p.dragToY = py;
                }
            }

            break;
        }
    }

    public final void setPainter(ItemPainter painter) {
        this.painter = painter;
    }

    @Override
    public final void setScreen(Form form) {
        if (form != null) {
            // The stacked form records this form as host and is flagged to run its openAction on
            // the next renderWith.
            form.host = this;
            form.hasOpenAction = true;

            // 浮动窗口显示在焦点元素附近
            if (form.pageLayout != null && form.pageLayout.equals("fw") && focusItem != null) {
                // A floating form goes 10 px right of and below the focused item, flipping to the
                // left if it would pass the screen edge. For example, an item at x 200 on a 240 px
                // screen with a 100 px form gives right 210, and 310 > 240 selects x = 110.
                short x = focusItem.outerX, y = focusItem.outerY;
                int right = x + 10, left = right - form.outerWidth;
                int bottom = y + 10, top = GameCanvas.screenHeight - 16 - 7 - form.outerHeight;

                if (right + form.outerWidth > GameCanvas.screenWidth) {
                    x = (short) left;
                } else {
                    x = (short) right;
                }

                // Vertically it goes below the item unless that is lower than the highest top that
                // keeps it 23 px above the screen bottom.
                if (bottom < top) {
                    y = (short) bottom;
                } else {
                    y = (short) top;
                }

                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }

                // The result is kept 10 px clear of both side panels, with the right-edge check
                // applied last.
                if (x < GameCanvas.leftPanelWidth + 5 + 5) {
                    x = (short) (GameCanvas.leftPanelWidth + 5 + 5);
                }

                if (form.outerWidth + x > GameCanvas.screenWidth - GameCanvas.rightPanelWidth - 5 - 5) {
                    x = (short) (GameCanvas.screenWidth - GameCanvas.rightPanelWidth - 5 - 5 -
                                 form.outerWidth);
                }
                form.setPosition(x, y);
            }
            // Clearing whatever was stacked on the new form makes it the end of the chain.
            form.setScreen((Form) null);
        }

        // The chain followed through parentForm ends at the form set last here. renderWith draws
        // that form after this one, and handleKeys, onPointer, onPointerDrag, onPointerRelease and
        // getRoot all act on it, so input always goes to the form stacked on top.
        parentForm = form;
    }

    public final void setContainer(Node host) {
        if (host != null) {
            if (host instanceof GameCanvas) {
                // Templated forms become the canvas overlay and others its currentScreen. A Form host
                // gets this form stacked on it directly, without setScreen's placement or the
                // openAction flag.
                if (this.template != null) {
                    ((GameCanvas) host).overlay = this;
                } else {
                    ((GameCanvas) host).currentScreen = this;
                }
            } else if (host instanceof Form) {
                ((Form) host).parentForm = this;
            }
        }
        // host is recorded even when it is neither a canvas nor a form.
        this.host = host;
    }

    private byte scrollBarTag;
    /**
     * Thumb top relative to the track origin innerY+4. It stays -1 until a render draws the
     * scrollbar; copyFrom resets it.
     */
    private int thumbY = -1;
    private int thumbHeight = -1;
    /**
     * y of the last thumb-drag point, or -1 when no thumb drag is active. onPointer sets it and
     * onPointerRelease clears it.
     */
    private int dragFromY = -1;
    /**
     * y of the last content-drag point, or -1 when no content drag is active.
     */
    private int dragToY = -1;

    /**
     * 解析XML并初始化表单状态：
     * - 嵌套子表单: 当解析到 &lt;form&gt; 子元素时，递归创建新的Form实例
     * - 标签分组: lab>0时，名称为数字的子Form被归类到subForms列表
     * - 表单类型: type="sm"(小表单)使用特殊的紧凑布局
     */
    @Override
    public final void readContent(xml.XmlReader reader) throws IOException {
        // The depth is recorded so the parse loop stops at this form's closing tag, not a nested
        // one's.
        depth = reader.getDepth();
        int count = reader.getAttributeCount();
        // Short.MIN_VALUE marks a coordinate not given in the XML; defaults are filled in after the
        // attributes.
        int top = Short.MIN_VALUE, left = Short.MIN_VALUE;

        // Each attribute is parsed inside its own try, so a bad number is printed and skipped and
        // the remaining attributes are still read.
        for (int i = 0; i < count; i++) {
            try {
                String text;
                String attr = reader.getAttributeName(i);
                text = reader.getAttributeValue(i);
                if (attr.equals("tp")) {
                    template = text;
                } else if (attr.equals("nm")) {
                    name = text;
                } else if (attr.equals("tl")) {
                    formTitle = text;
                } else if (attr.equals("pic")) {
                    onTimer(Integer.parseInt(text));
                } else if (attr.equals("w")) {
                    // Width forms: "NN%" is a percentage of GameCore.getWidth(). "#N" is N
                    // times the width of "中" plus 24, capped to the screen width. Anything else is
                    // pixels.
                    if (text.indexOf('%') >= 0) {
                        text = text.trim();
                        // For example, "50%" on a 240 px wide game gives 50*240/100 = 120.
                        outerWidth =
                                        (short) (Short.parseShort(text.substring(0,
                                                                                 text.length() -
                                                                                 1)) * javax.microedition.GameCore.getWidth() /
                                                 100);
                    } else if (text.indexOf("#") >= 0) {
                        text = text.trim();
                        // For example, "#5" with a 12 px wide character gives 5*12+24 = 84.
                        outerWidth = (short) (Short.parseShort(text.substring(1)) *
                                          Layout.font.stringWidth("中") + 24);
                        if (outerWidth > GameCanvas.screenWidth) {
                            outerWidth = (short) GameCanvas.screenWidth;
                        }
                    } else {
                        outerWidth = Short.parseShort(text);
                    }

                    // isCompact reads labelCount, so a lab attribute listed after w or h has not
                    // been applied yet at this point.
                    if (isCompact()) {
                        outerWidth = (short) GameCanvas.screenWidth;
                    }
                } else if (attr.equals("h")) {

                    if (text.indexOf('%') >= 0) {
                        text = text.trim();
                        // Percentage heights use the display's content height rather than the
                        // screen height.
                        outerHeight =
                                        (short) (Short.parseShort(text.substring(0,
                                                                                 text.length() -
                                                                                 1)) *
                                                 display.getContentHeight() / 100);
                    } else if (text.indexOf("#") >= 0) {
                        text = text.trim();
                        // "#N" is N text lines, capped to the screen height.
                        outerHeight = (short) (Short.parseShort(text.substring(1)) *
                                          Layout.lineHeight);
                        if (outerHeight > GameCanvas.screenHeight) {
                            outerHeight = (short) GameCanvas.screenHeight;
                        }

                    } else {
                        outerHeight = Short.parseShort(text);
                    }

                    if (isCompact()) {
                        outerHeight = (short) GameCanvas.screenHeight;
                    }
                } else if (attr.equals("x")) {
                    if (text.indexOf('%') >= 0) {
                        text = text.trim();
                        left =
                                        Short.parseShort(text.substring(0, text.length() - 1)) *
                                        javax.microedition.GameCore.getWidth() / 100;
                    } else {
                        left = Short.parseShort(text);
                    }

                } else if (attr.equals("y")) {
                    if (text.indexOf('%') >= 0) {
                        text = text.trim();
                        top =
                                        Short.parseShort(text.substring(0, text.length() - 1)) * display.getContentHeight() / 100;
                    } else {
                        top = Short.parseShort(text);
                    }

                } else if (attr.equals("pl")) {
                    pageLayout = text;
                } else if (attr.equals("run")) {
                    runAction = text;
                    autoRun = true;
                } else if (attr.equals("ob")) {
                    // Appended, not replaced. handleAction splits this text into a script and a
                    // stay flag at ':'.
                    submitAction.append(text);
                } else if (attr.equals("lc")) {
                    timeoutSeconds = text;
                } else if (attr.equals("ub")) {
                    // A positive value keeps the form open after a submit.
                    stayOpen = Integer.parseInt(text);
                } else if (attr.equals("type")) {
                    kind = text;
                } else if (attr.equals("open")) {
                    openAction = text;
                    hasOpenAction = true;
                } else if (attr.equals("close")) {
                    closeAction = text;
                } else if (attr.equals("lkt")) {
                    leftKey = text;
                } else if (attr.equals("rkt")) {
                    rightKey = text;
                } else if (attr.equals("ol")) {
                    overflowAction = text;
                } else if (attr.equals("rf")) {
                    refreshInterval = Integer.parseInt(text);
                } else if (attr.equals("cr")) {
                    choiceMode = text;
                } else if (attr.equals("cc")) {
                    // "cc" 属性被接受但不使用
                } else if (attr.equals("lab")) {
                    if (text != null && !text.equals("")) {
                        // A tab count above zero allocates one blink flag per tab and supplies a
                        // default bottom-bar message.
                        labelCount = Integer.parseInt(text);
                        if (labelCount > 0) {
                            labelBlinking = new boolean[labelCount];
                            if (message == null) {
                                message = "按*号键切换标签";
                            }
                        }
                    }
                } else if (attr.equals("labtxt")) {
                    labelText = text;
                } else if (attr.equals("labkey")) {
                    if (text != null && text.length() > 0) {
                        // Only the first character is kept as the tab's access key.
                        accessKey = text.charAt(0);
                    }
                } else if (attr.equals("msg")) {
                    message = text;
                } else if (attr.equals("hide")) {
                    // Any value other than "n" hides the form.
                    if (text != null && !text.equals("n")) {
                        visible = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 标签文字前加上快捷键
        if (accessKey != '\0') {
            if (labelText != null && labelText.length() > 0) {
                labelText = accessKey + labelText;
            }
        }

        // 小屏幕不显示标题
        if (isCompact()) {
            formTitle = null;
        }

        // An "sm" form becomes a strip 80% of the game width at 10% from the left, 2 px from the
        // top, and one line plus 4 px tall. A 240 px width gives left 24 and width 192. It also
        // turns navigation off for all forms.
        if (kind != null && kind.equals("sm")) {
            left = javax.microedition.GameCore.getWidth() * 10 / 100;
            outerWidth = (short) (javax.microedition.GameCore.getWidth() * 80 / 100);
            outerHeight = (short) (Layout.lineHeight + 4);
            navEnabled = false;
            top = 2;
        }

        // Sizes still at Short.MIN_VALUE, with no w or h attribute, default to the full game width
        // and the content height.
        if (outerWidth == Short.MIN_VALUE) {
            outerWidth = (short) javax.microedition.GameCore.getWidth();
        }
        if (outerHeight == Short.MIN_VALUE) {
            outerHeight = (short) display.getContentHeight();
        }

        // 按字体大小缩放尺寸
        if (outerWidth != javax.microedition.GameCore.getWidth()) {
            // Widths are authored for a 12 px character: the fixed 29 px is kept and the rest is
            // scaled. For example, 149 with charWidth 16 gives (149-29)*16/12+29 = 189. A width
            // equal to GameCore.getWidth() is left unscaled.
            outerWidth = (short) ((outerWidth - 8 - 5 - 16) * Layout.charWidth / 12 + 29);
        }

        // Heights are authored for 12 px lines. Per 14 authored pixels 2 px are kept, along with
        // an 8 px border, and the rest is scaled. For example, 100 with lineHeight 16 gives src
        // 92, count 6, and (92-12)*16/12+(12+8) = 106+20 = 126.
        if (outerHeight != display.getContentHeight()) {
            int srcHeight = outerHeight - 4 - 4;
            int twicwCount = srcHeight / 14;
            outerHeight =
                            (short) ((srcHeight -
                                      twicwCount * 2) * Layout.lineHeight / 12 +
                                     (twicwCount * 2 + 8));
        }

        // The form is centred between the side panels when there is a left panel, otherwise on
        // the whole screen.
        if (left == Short.MIN_VALUE) {
            if (GameCanvas.leftPanelWidth > 0) {
                // 存在侧边面板时在面板之间居中
                left = (short) (GameCanvas.leftPanelWidth +
                                ((GameCanvas.screenWidth - GameCanvas.leftPanelWidth -
                                  GameCanvas.rightPanelWidth - outerWidth) >>
                                 1));
            } else {
                left = (short) ((GameCanvas.screenWidth - outerWidth) >> 1);
            }
        }
        if (top == Short.MIN_VALUE) {
            // With no y attribute, the form is centred vertically in the content height.
            top = (short) ((display.getContentHeight() - outerHeight) >> 1);
        }

        if (pageLayout != null && pageLayout.equals("ld")) {
            // "ld" overrides any position: 2 px in from the left and the bottom.
            top = (short) (GameCanvas.screenHeight - outerHeight - 2);
            left = 2;
        }

        // A windowed form larger than the game area shrinks to fit with a 2 px margin on each
        // side.
        if (!isFullScreen()) {
            // 普通的非全屏表单
            if (outerWidth > javax.microedition.GameCore.getWidth()) {
                outerWidth = (short) (javax.microedition.GameCore.getWidth() - 4);
                left = 2;
            }
            if (outerHeight > display.getContentHeight()) {
                outerHeight = (short) (display.getContentHeight() - 4);
                top = 2;
            }
        }

        do {
            reader.next();
            String value = reader.getName();

            addText(reader);

            // After each child is handled, the reader must sit on that child's closing tag.
            if (reader.getEventType() == XmlPullParser.START_TAG) {
                if (value.equals("form")) {
                    Form form = new Form(display, listener);
                    childForms.addElement(form);
                    // The nested form consumes everything up to its own closing tag; childForms
                    // keeps document order.
                    form.readContent(reader);
                } else if (value.equals("up")) {
                    // An "up" element reserves a painter panel. Its w, h and t attributes give the
                    // size and the side that setPosition carves out.
                    hasPanel = true;
                    String attrValue = reader.getAttributeValue(null, "w");
                    if (attrValue != null) {
                        panelWidth = Short.parseShort(attrValue);
                    }

                    attrValue = reader.getAttributeValue(null, "h");
                    if (attrValue != null) {
                        panelHeight = Short.parseShort(attrValue);
                    }
                    attrValue = reader.getAttributeValue(null, "t");
                    if (attrValue != null) {
                        panelSide = (byte) attrValue.charAt(0);
                    }
                    skipToEndTag(reader, value);
                } else if (value.equals("s")) {
                    // The text following an "s" tag becomes this form's script, replacing any
                    // earlier one, and is bound to the form through a Record.
                    reader.next();
                    String text = reader.getText();
                    textBlock = new TextBlock();
                    textBlock.setText(text);
                    textBlock.bindForm(new Record(this));

                    skipToEndTag(reader, value);
                } else {
                    parseChild(reader);
                }
                reader.require(XmlPullParser.END_TAG, null, value);
            }
            if (reader.getEventType() == XmlPullParser.END_TAG && reader.getName().equals("form") &&
                depth == reader.getDepth()) {
                break;
            }
        } while (true);

        // 名称为数字的子表单作为标签页
        if (labelCount > 0) {
            int size = childForms.size();
            int num = 0;
            // This loops size times but indexes with num, because removing an element shifts the
            // rest. Children a, "0", b, "1" leave childForms as a, b and subForms as "0", "1".
            for (int i = 0; i < size; i++) {
                Form form = (Form) childForms.elementAt(num);
                if (subForms == null) {
                    subForms = new Vector(0);
                }
                if (form.name != null && isNumeric(form.name)) {
                    subForms.addElement(form);
                    childForms.removeElementAt(num);
                } else {
                    num++;
                }
            }
        }

        // Finally the left edge keeps 10 px clear of the left panel, and the right edge 10 px
        // clear of the right panel, with the right-edge check taking precedence.
        if (left < GameCanvas.leftPanelWidth + 5 + 5) {
            left = (short) (GameCanvas.leftPanelWidth + 5 + 5);
        }

        if (outerWidth + left > GameCanvas.screenWidth - GameCanvas.rightPanelWidth - 5 - 5) {
            left = (short) (GameCanvas.screenWidth - GameCanvas.rightPanelWidth - 5 - 5 - outerWidth);
        }
        // setPosition must come last, since it needs the final title, tab count, panel and size to
        // derive the inner rectangle.
        setPosition(left, top);
    }

    private int timerTick;

    public final void renderWith(CanvasGraphics g, UiRenderer r) {
        // openAction runs before the first draw after opening, and only once per opening.
        if (hasOpenAction && openAction != null) {
            hasOpenAction = false;
            getScript().run(openAction);
        }

        // This form is not drawn while the form stacked on it is full screen, since that form
        // would cover it completely.
        if (parentForm == null || !parentForm.isFullScreen()) {
            layout.x = innerX;
            layout.y = (short) scrollOffset;
            layout.viewHeight = innerHeight;
            layout.viewTop = innerY;
            layout.renderer = r;
            render(g, layout);
        }

        if (parentForm != null) {
            // Stacked forms are drawn after this one, so they appear on top.
            parentForm.renderWith(g, r);
        }

        // 每 refreshInterval 帧执行一次 runAction
        if ((runAction != null) && autoRun) {
            timerTick++;
            // The tick wraps after 0xFFFF to stay bounded. With refreshInterval 3 the action runs
            // on ticks 3, 6, 9 and so on.
            if (timerTick > 0xFFFF) {
                timerTick = 0;
            }
            if (timerTick % refreshInterval == 0) {
                getScript().run(runAction);
            }
        }

        // The countdown starts on the first frame after opening or after a reset to zero.
        if (timeoutSeconds != null && timeoutTimer == 0) {
            timeoutTimer = GameCanvas.currentTime;
        }

        // Elapsed currentTime is divided by 1024 before comparing. So lc "5" needs at least 6144
        // units, the first value whose quotient exceeds 5.
        if (timeoutSeconds != null &&
            (GameCanvas.currentTime - timeoutTimer >> 10) >
            Integer.parseInt(timeoutSeconds)) {
            // On timeout the host takes the form stacked on this one in its place, or null when
            // nothing is stacked.
            if (host != null) {
                timeoutTimer = 0;
                host.setScreen(parentForm);
            }
        }
    }

    @Override
    public final void onPointerRelease() {
        // Releasing anywhere ends both kinds of drag on the top form.
        Form p = this;
        while (p.parentForm != null) {
            p = p.parentForm;
        }
        p.dragFromY = -1;
        p.dragToY = -1;
    }

    public final void setFocusItem(FormNode item) {
        this.focusItem = item;
        if (item != null) {
            // Only items with a positive outerY are scrolled down into view.
            if (item.outerY > 0 && item.outerY < innerY) {
                // An item above the viewport scrolls down by the gap. One below the bottom scrolls
                // up by the gap plus one line, matching the hotkey handling.
                scrollOffset += innerY - item.outerY;
            }
            if (item.outerY > innerY + innerHeight) {
                scrollOffset -=
                                item.outerY - (innerY + innerHeight) + Layout.lineHeight;
            }
        }
    }

    /**
     * Searches only direct nested forms, case-sensitively, not tabs in subForms or deeper levels.
     */
    public final Form findChildByName(String name) {
        for (int i = 0; i < childForms.size(); i++) {
            Form f = (Form) childForms.elementAt(i);
            if (f.name != null && f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public final void setPosition(int x, int y) {
        outerX = (short) x;
        outerY = (short) y;
        // A form wider than the area between the side panels is snapped to exactly that area.
        if (outerWidth > (short) (GameCanvas.screenWidth - GameCanvas.leftPanelWidth -
                              GameCanvas.rightPanelWidth)) {
            outerX = GameCanvas.leftPanelWidth;
            outerWidth = (short) (GameCanvas.screenWidth - GameCanvas.leftPanelWidth -
                              GameCanvas.rightPanelWidth);
        }
        innerX = outerX;
        innerWidth = outerWidth;
        innerY = outerY;
        innerHeight = outerHeight;
        // For a full-screen 240x320 form with a title, titleHeight 22 and choiceMode "", innerY
        // becomes 27 here and later 31 and then 34, while innerHeight goes 293, 266, 258 and
        // finally 252.
        if (formTitle != null) {
            if (isFullScreen() && !isCompact()) {
                this.innerY += titleTextPadding + titleHeight;
                this.innerHeight -= titleTextPadding + titleHeight;
            } else {
                this.innerY += strokeThickness + 2 + titleHeight;
                this.innerHeight -= strokeThickness + 2 + titleHeight;
            }
        }
        if (isFullScreen() && !isCompact()) {
            this.innerHeight -= titleTextPadding + titleHeight;
        } else {
            this.innerHeight -= strokeThickness;
        }
        if (isFullScreen() && !isCompact() && !choiceMode.equals("n")) {
            innerY += 4;
            innerHeight -= 8;
        }
        // 按 "up" 元素指定的方向划出绘制面板区域
        switch (panelSide) {
            case 'b':
                innerHeight -= panelHeight;
                panelX = (short) (outerX + 6);
                panelY = (short) (innerY + innerHeight);
                panelWidth = (short) (outerWidth - 12);
                break;
            case 'l':
                panelX = innerX;
                innerX += panelWidth;
                innerWidth -= panelWidth;
                panelY = innerY;
                panelHeight = innerHeight;
                break;
            case 'r':
                innerWidth -= panelWidth;
                panelX = (short) (innerX + innerWidth);
                panelY = innerY;
                panelHeight = innerHeight;
                break;
            case 't':
                innerHeight -= panelHeight;
                panelY = innerY;
                innerY += panelHeight;
                panelX = innerX;
                panelWidth = (short) (outerWidth - 2);
                break;
            default:
                break;
        }

        // An 8 px side margin and a 3 px top and bottom margin apply after any panel is removed.
        innerX += 8;
        innerWidth -= 16;

        innerY += 3;
        innerHeight -= 6;

        if (labelCount > 0) {
            innerY += labelHeight;
            innerHeight -= labelHeight;
        }

        // Every reposition scrolls the content back to the top.
        scrollOffset = innerY;
    }

    public final void selectLabel(String number) {
        // A number that Integer.parseInt cannot read throws NumberFormatException.
        int idx = Integer.parseInt(number);

        // 保证选中的标签在标签行中可见
        if (idx > lastVisibleLabel && lastVisibleLabel > 0) {
            labelScrollOffset += idx - lastVisibleLabel;
            lastVisibleLabel += idx - lastVisibleLabel;
        } else if (idx < labelScrollOffset) {
            lastVisibleLabel -= labelScrollOffset - idx;
            labelScrollOffset -= labelScrollOffset - idx;
        }

        selectedLabel = idx;
        Form child = findLabelForm("" + selectedLabel);
        if (null != child) {
            copyFrom(child);
            focusItem = null;
            layout.rowHeight = 0;
            scrollOffset = innerY;
        }
    }

    /**
     * Tab access key from "labkey"; '\0' means none.
     */
    private char accessKey = 0;

    public final Form findSiblingByName(String name) {
        // Walks the forms stacked above this one, not this form itself, comparing getName exactly.
        Form p = this;
        while (true) {
            p = p.parentForm;
            if (p == null) {
                return null;
            }
            if (name.equals(p.getName())) {
                return p;
            }
        }
    }

    /**
     * 先在本表单树中查找，找不到再到当前屏幕的表单树中查找
     */
    public final Form findFormGlobally(String formName) {
        // The global fallback searches from the display's current screen.
        Form f = findFormInTree(formName);
        if (f == null) {
            if (display.getScreen() != null) {
                f = display.getScreen().findFormInTree(formName);
            }
        }
        return f;
    }

    public final void notifyListener(String txt) {
        if (listener != null) {
            listener.onAction(txt);
        }
    }

    public final boolean hasPanel() {
        return hasPanel;
    }

    /**
     * 获取根表单
     */
    public final Form getRoot() {
        // Returns the last form in the parentForm chain, the form that receives input.
        Form p = this;
        while (p.parentForm != null) {
            p = p.parentForm;
        }
        return p;
    }

    /**
     * 得到FormNode焦点元素
     */
    public final FormNode getFocusItem() {
        return focusItem;
    }

    /**
     * 获取父表单
     */
    public final Form getParentForm() {
        return parentForm;
    }

    private boolean hasPanel;
    private TextBlock textBlock;
    /**
     * Text of the "ob" attribute in the form script:flag. handleAction reads from a copy, so it
     * stays intact.
     */
    private StringBuffer submitAction = new StringBuffer();
    /**
     * Marquee x offset for the bottom-bar message; handleAction resets it when the form closes.
     */
    private short messageScroll;
    /**
     * Panel bounds stay Short.MIN_VALUE until an "up" element or setPosition sets them.
     */
    private short panelX = Short.MIN_VALUE;
    private short panelY = Short.MIN_VALUE;
    private short panelWidth = Short.MIN_VALUE;
    private short panelHeight = Short.MIN_VALUE;
    /**
     * From "ub". At zero or below, handleAction closes the form after submitting.
     */
    private int stayOpen = 0;

    /**
     * 取得表单脚本，没有时创建一个
     */
    public final TextBlock getScript() {
        // A form without an "s" element gets a blank script on first use, bound to this form.
        if (textBlock == null) {
            textBlock = new TextBlock();
            textBlock.setText(" ");
            textBlock.bindForm(new Record(this));
        }
        return textBlock;
    }

    /**
     * 执行表单的提交动作
     */
    public final void handleAction() {
        // Works on a copy, so submitAction stays the same for later submits.
        StringBuffer buffer = new StringBuffer(submitAction.toString());
        // update runs before the submit script, so closeAction runs even when the stay flag keeps
        // the form open.
        update();
        if (buffer.length() != 0) {
            // The first field, up to ':', runs as a script. A second field of "0", as in "buy:0",
            // keeps the form open.
            getScript().run(MenuItem.readUntil(buffer, ':'));
            String style = MenuItem.readUntil(buffer, ':');
            // 第二段为0时留在当前窗口
            if ("0".equals(style)) {
                return;
            }
        }

        // stayOpen不大于0时关闭当前窗口
        if (stayOpen <= 0) {
            if (null != host) {
                // The form closes by clearing everything stacked on its host, and a host form with
                // a runAction resumes it.
                host.setScreen(null);
                if (host instanceof Form && ((Form) host).runAction != null) {
                    ((Form) host).autoRun = true;
                }
            }
            messageScroll = 0;
        }
    }

    @Override
    public final void update() {
        // Clears per-opening state: focus, the run timer gate and the timeout countdown.
        focusItem = null;
        autoRun = false;

        if (closeAction != null) {
            getScript().run(closeAction);
        }
        timeoutTimer = 0;

        if (getName() != null && getName().endsWith("chat")) {
            // A form whose name ends in "chat" also clears the unread flag of the channel
            // currently shown.
            main.ChatMessages.unread[main.ChatMessages.shownChannel] = false;
        }
    }

    public final void close() {
        // host and parentForm are captured before update so the form stacked on this one can take
        // its place in the host.
        Node container = host;
        Form parent = parentForm;
        update();

        if (container != null) {
            container.setScreen(parent);
            // The host's runAction resumes only when nothing was stacked on the closing form.
            if (container instanceof Form && parent == null &&
                ((Form) container).runAction != null) {
                ((Form) container).autoRun = true;
            }
        }

        // Finally this form drops its own link to the form that was stacked on it.
        setScreen((Form) null);
    }
}

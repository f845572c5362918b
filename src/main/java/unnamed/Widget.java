/*
 * Implements one configurable menu element whose kind byte picks its behaviour: a separator line,
 * an image or animation, a checkbox-style label, a combo box cycling text ids, a scroll list, a
 * wrapped text block, a group of positioned labels, or a three-character chooser. The public
 * methods paint, getContentWidth/Height, handleKey, moveTo and placeAt branch on kind to private
 * per-kind code. Each widget keeps an anchor point (x, y), and applyAnchor turns it into a
 * top-left corner (absX, absY) from the current content size. List kinds hold child widgets and
 * keep contentSize, visibleCount, visibleSize and firstVisible consistent by running
 * computeContentSize, computeVisible and layoutChildren in that order. A text widget builds its
 * children in layoutText by wrapping text into labels, so its width must be set before that call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * Characters shared by every chooser, filled by loadChoices; createChoice reads indices 0 to
     * 2, so loadChoices must run first and supply at least three characters.
     */
    private static char[] choices;
    /**
     * Text resource id drawn by labels; -1 marks a label that draws text instead, and a combo box
     * overwrites it with its current value.
     */
    public short itemId;
    public boolean isSubstring;
    /**
     * Start and exclusive end offsets into the string of itemId, used only when isSubstring is
     * set.
     */
    public short rangeStart;
    public short rangeEnd;
    public String text = null;
    public boolean visible;
    /**
     * Measured label width, or -1 while not cached; getTextWidth returns any value above -1
     * unchanged.
     */
    public short cachedWidth;
    /**
     * Static sprite reference passed to gobInstance.getGob; it also gives an image widget its size
     * when spriteId selects an animation.
     */
    public Point2 image;
    /**
     * Values of 1 or more make an image widget paint an animation from animInstance instead of the
     * static sprite.
     */
    public int spriteId;
    /**
     * Text ids a combo box cycles through; comboIndex selects one and syncValue copies it into
     * itemId.
     */
    private short[] values;
    public final int gap;
    public Vector children;
    public Widget focusedChild;
    // 0 separator, 1 image, 2 label, 3 combo box, 4 scroll list, 5 wrapped text, 6 positioned labels, 7 character chooser
    private byte kind;
    /**
     * Font set id; 31 is the default that paintText restores after drawing.
     */
    private short fontId;
    public MenuListener listener;
    public short eventId;
    public Object eventData;
    /**
     * Anchor point; absX and absY below hold the top-left corner applyAnchor derives from it and
     * the content size.
     */
    public short x;
    public short y;
    public short absX;
    public short absY;
    public int anchor;
    public boolean selected;
    /**
     * Inset in pixels of a list's scroll arrows from its top and bottom edges.
     */
    public short arrowOffset;
    /**
     * Fixed-point fraction of the screen width used by loadLineWidth for separator length.
     */
    private int lineWidthRatio;
    private short lineWidth;
    private boolean separatorVisible;
    /**
     * The three characters a chooser shows, kept in step with cellIndices; cursor picks which one,
     * from 0 to 2.
     */
    private char[] cells;
    private int cursor;
    /**
     * Concatenation of the chooser's three characters, rebuilt after every key passed to
     * handleChoiceKey.
     */
    public String choiceText;
    /**
     * Horizontal step between chooser cells and part of its preferred height.
     */
    private int rowHeight;
    /**
     * Stored as a byte, so a combo box can address at most 127 values.
     */
    private byte comboIndex;
    /**
     * Event id a combo box sends with its new index after each left or right step; -1 sends
     * nothing.
     */
    public short changeEventId;
    public short width;
    public short height;
    /**
     * Height left for children: height minus border plus a fixed 3-pixel margin on both top and
     * bottom. setSize, setHeight, setSizeRes and setBorder recompute it.
     */
    public short innerHeight;
    public short spacing;
    public short borderWidth;
    /**
     * Index of the first child painted and laid out; as a byte it limits scrolling to 127
     * children.
     */
    public byte firstVisible;
    public byte focusIndex;
    /**
     * Number of children from firstVisible that fit in innerHeight, and their summed height with
     * spacing.
     */
    public short visibleCount;
    public short visibleSize;
    /**
     * Summed height of all children plus spacing between them.
     */
    public short contentSize;
    public boolean filled;
    public int fillColor;
    public int borderColor;
    /**
     * In MODE_FOCUS_FIRST up and down move a selected child; in MODE_NAVIGATE they only scroll and
     * no child is selected.
     */
    public static byte MODE_FOCUS_FIRST = 0;
    public static byte MODE_NAVIGATE = 1;
    public byte mode;
    /**
     * Text source of a text widget: textString when set, otherwise the resource textResId, read
     * into textCache only during layoutText.
     */
    private int textResId;
    private String textString;
    private String textCache;
    /**
     * Positions in choices of the three characters in cells.
     */
    private int[] cellIndices;
    
    /**
     * Sets the defaults every kind starts from; factory methods then fill in the kind-specific
     * fields.
     */
    public Widget(byte type) {
        this.fontId = 31;
        this.eventId = -1;
        this.itemId = 0;
        this.anchor = Graphics.TOP | Graphics.LEFT;
        // Separator length ratio is the difference of the two FixedMath constants, applied to
        // screen width by loadLineWidth.
        this.lineWidthRatio = (FixedMath.NINE_TENTHS - FixedMath.TENTH);
        this.separatorVisible = true;
        this.cursor = 0;
        this.rowHeight = Screen.getRowY(30);
        this.comboIndex = 0;
        this.visible = true;
        this.cachedWidth = -1;
        this.changeEventId = -1;
        this.gap = 3;
        this.spacing = 3;
        this.borderWidth = 0;
        this.filled = false;
        this.fillColor = 0;
        // Same colour paintSeparator and paintText use for lines and text.
        this.borderColor = 15463673;
        this.mode = MODE_FOCUS_FIRST;
        this.textString = null;
        this.kind = type;
    }
    
    public void setFont(final short font) {
        this.fontId = font;
    }
    
    /**
     * Kinds 4 and 5 share one list painter; an unknown kind draws nothing.
     */
    public void paint(final Graphics g, final GameCanvas canvas) {
        switch (this.kind) {
            case 0: {
                this.paintSeparator(g, canvas);
                break;
            }
            case 1: {
                this.paintImage(g, canvas);
                break;
            }
            case 2: {
                this.paintText(g, canvas);
                break;
            }
            case 3: {
                this.paintCombo(g, canvas);
                break;
            }
            case 4:
            case 5: {
                this.paintList(g, canvas);
                break;
            }
            case 6: {
                this.paintItems(g, canvas);
                break;
            }
            case 7: {
                this.paintChoice(g, canvas);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Kind 7 has no case and reports width 0, so anchoring a chooser leaves absX at x for any
     * horizontal anchor.
     */
    public short getContentWidth() {
        short w = 0;
        switch (this.kind) {
            case 0: {
                w = this.getLineWidth();
                break;
            }
            case 1: {
                w = this.getImageWidth();
                break;
            }
            case 2:
            case 3: {
                w = this.getTextWidth();
                break;
            }
            case 4:
            case 5: {
                w = this.getListWidth();
                break;
            }
            case 6: {
                w = this.getFixedWidth();
                break;
            }
            default:
                break;
        }
        return w;
    }
    
    public short getContentHeight() {
        short h = 0;
        switch (this.kind) {
            case 0: {
                h = this.getLineHeight();
                break;
            }
            case 1: {
                h = this.getImageHeight();
                break;
            }
            case 2:
            case 3: {
                h = this.getDefaultHeight();
                break;
            }
            case 4:
            case 5: {
                h = this.getListHeight();
                break;
            }
            case 6: {
                h = this.getFixedHeight();
                break;
            }
            case 7: {
                h = this.getPreferredHeight();
                break;
            }
            default:
                break;
        }
        return h;
    }
    
    /**
     * Only an image widget with an animation moves: it is handed the current time unless the game
     * is paused. Other kinds and dt are ignored.
     */
    public void updateMotion(final int time, final int dt) {
        switch (this.kind) {
            case 1: {
                if (this.spriteId > 0) {
                    Sprite2 sp = GameCore.animInstance.getAnimation(this.spriteId);
                    if (sp != null && !GameCore.instance.isPaused()) {
                        sp.isPlaying(time);
                    }
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * No kind has per-frame work here; every call returns at once.
     */
    public void update(final int dt) {
        switch (this.kind) {
            default: {
                return;
            }
        }
    }
    
    /**
     * A scroll list stores the listener and hands it to each current child, recursing into nested
     * scroll lists; children added later do not get it. All other kinds, including text blocks,
     * only store it.
     */
    public void setListener(final MenuListener l) {
        switch (this.kind) {
            case 4: {
                this.propagateListener(l);
                break;
            }
            default: {
                this.listener = l;
                break;
            }
        }
    }
    
    public void setSelected(final boolean s) {
        this.selected = s;
    }
    
    /**
     * Derives the top-left corner from the anchor point using the content size at call time, so
     * call it again after any size change. Horizontal flags are tested LEFT, RIGHT, HCENTER in
     * that order, and vertical TOP, BOTTOM, VCENTER. Example: x 120, width 40 gives absX 80 for
     * RIGHT and 100 for HCENTER. With no matching flag the corner stays at the anchor point and a
     * warning is logged.
     */
    public void applyAnchor(final int anc) {
        if ((anc & Graphics.LEFT) != 0x0) {
            this.absX = this.x;
        }
        else if ((anc & Graphics.RIGHT) != 0x0) {
            this.absX = (short)(this.x - this.getContentWidth());
        }
        else if ((anc & Graphics.HCENTER) != 0x0) {
            this.absX = (short)(this.x - (this.getContentWidth() >> 1));
        }
        else {
            this.absX = this.x;
            Log.debug("(!!)WARNING - wrong horizontal anchor");
        }
        if ((anc & Graphics.TOP) != 0x0) {
            this.absY = this.y;
        }
        else if ((anc & Graphics.BOTTOM) != 0x0) {
            this.absY = (short)(this.y - this.getContentHeight());
        }
        else if ((anc & Graphics.VCENTER) != 0x0) {
            this.absY = (short)(this.y - (this.getContentHeight() >> 1));
        }
        else {
            this.absY = this.y;
            Log.debug("(!!)WARNING - wrong vertical anchor");
        }
        // Kept so setLocation, setSize and similar setters can re-anchor with the same flags.
        this.anchor = anc;
    }
    
    /**
     * Lists also reposition their visible children after moving; other kinds only re-anchor.
     */
    public void moveTo(final int x, final int y) {
        switch (this.kind) {
            case 4:
            case 5: {
                this.placeLayout(x, y);
                break;
            }
            default: {
                this.setLocation(x, y);
                break;
            }
        }
    }
    
    public void setLocation(final int x, final int y) {
        this.x = (short)x;
        this.y = (short)y;
        this.applyAnchor(this.anchor);
    }
    
    /**
     * Takes coordinates as fixed-point fractions of the screen size rather than pixels; lists
     * relayout children afterwards.
     */
    public void placeAt(final int x, final int y) {
        switch (this.kind) {
            case 4:
            case 5: {
                this.placeRes(x, y);
                break;
            }
            default: {
                this.placeByRes(x, y);
                break;
            }
        }
    }
    
    /**
     * Each fraction is scaled by the screen's pixel size with multiplyFixed and converted to whole
     * pixels by getInt before anchoring.
     */
    public void placeByRes(final int xr, final int yr) {
        final int x = FixedMath.multiplyFixed(xr, Screen.mapPixelWidth);
        final int y = FixedMath.multiplyFixed(yr, Screen.mapPixelHeight);
        this.x = (short)FixedMath.getInt(x);
        this.y = (short)FixedMath.getInt(y);
        this.applyAnchor(this.anchor);
    }
    
    public void setEvent(final short eventId, final Object eventData) {
        this.eventId = eventId;
        this.eventData = eventData;
    }
    
    /**
     * Returns whether the key was consumed. Combo and chooser handlers always report false, and
     * kinds without a handler react only to the fire keys 8 and 27.
     */
    public boolean handleKey(final int keyCode) {
        boolean consumed;
        switch (this.kind) {
            case 3: {
                consumed = this.handleComboKey(keyCode);
                break;
            }
            case 4: {
                consumed = this.handleListKey(keyCode);
                break;
            }
            case 5: {
                consumed = this.handleTextKey(keyCode);
                break;
            }
            case 7: {
                consumed = this.handleChoiceKey(keyCode);
                break;
            }
            default: {
                consumed = this.handleSoftKey(keyCode);
                break;
            }
        }
        return consumed;
    }
    
    /**
     * Key codes 8 and 27 activate the widget and report the key consumed; the case falls into the
     * shared return, and every other code returns false.
     */
    public boolean handleSoftKey(final int keyCode) {
        boolean consumed = false;
        switch (keyCode) {
            case 8:
            case 27: {
                this.activate();
                consumed = true;
            }
            default: {
                return consumed;
            }
        }
    }
    
    /**
     * For a combo box, fire means a right step. Other kinds send eventId and eventData to the
     * listener only when both an id other than -1 and a listener are set; otherwise nothing
     * happens.
     */
    public void activate() {
        switch (this.kind) {
            case 3: {
                // a combo box advances to its next value
                this.handleComboKey(5);
                break;
            }
            default: {
                if (this.eventId != -1 && this.listener != null) {
                    this.listener.onEvent(this.eventId, this.eventData);
                }
            }
        }
    }
    
    /**
     * The line length is computed once from the screen width at creation, so a later screen size
     * change does not resize it.
     */
    public static Widget createSeparator(final boolean visible) {
        final Widget item = new Widget((byte)0);
        item.separatorVisible = visible;
        item.loadLineWidth();
        return item;
    }
    
    private void loadLineWidth() {
        final int fixed = FixedMath.multiplyFixed(Screen.mapPixelWidth, this.lineWidthRatio);
        this.lineWidth = (short)FixedMath.getInt(fixed);
    }
    
    /**
     * The line is drawn across the middle of the fixed 7-pixel height, for example at absY + 3,
     * starting at absX.
     */
    private void paintSeparator(final Graphics g, final GameCanvas canvas) {
        if (this.separatorVisible) {
            final int lineY = this.absY + (this.getContentHeight() >> 1);
            g.setColor(15463673);
            g.drawLine(this.absX, lineY, this.absX + this.lineWidth, lineY);
        }
    }
    
    private short getLineWidth() {
        return this.lineWidth;
    }
    
    private short getLineHeight() {
        return 7;
    }
    
    /**
     * Must run before createChoice; it always returns true.
     */
    public static boolean loadChoices() {
        Widget.choices = GameCore.canvas.getText(101).toCharArray();
        return true;
    }
    
    public static Widget createChoice() {
        final Widget widget = new Widget((byte)7);
        widget.initCells();
        return widget;
    }
    
    /**
     * Room for an arrow above and below plus two row heights and 7 extra pixels.
     */
    private short getPreferredHeight() {
        return (short)(((GameCore.gobInstance.getGob(CityScreen.arrowUp)).height << 1) + (this.rowHeight << 1) + 7);
    }
    
    /**
     * A new chooser starts on the first three characters of choices, in order, with the cursor on
     * the left cell.
     */
    private void initCells() {
        (this.cellIndices = new int[3])[0] = 0;
        this.cellIndices[1] = 1;
        this.cellIndices[2] = 2;
        (this.cells = new char[3])[0] = Widget.choices[this.cellIndices[0]];
        this.cells[1] = Widget.choices[this.cellIndices[1]];
        this.cells[2] = Widget.choices[this.cellIndices[2]];
    }
    
    /**
     * Cells are centred at x - rowHeight, x and x + rowHeight, measured from the anchor point
     * rather than absX. The up and down arrows sit one font height above and below the cell under
     * the cursor. The font set here is not restored afterwards.
     */
    private void paintChoice(final Graphics g, final GameCanvas canvas) {
        final int cellStep = this.rowHeight;
        for (int len = this.cells.length, i = 0; i < len; ++i) {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(this.cells[i]);
            canvas.setFont(GameCore.gobInstance.getGobSet(this.fontId));
            canvas.drawBuffer(g, buffer, this.x + cellStep * (i - 1), this.y, Graphics.HCENTER | Graphics.VCENTER);
        }
        final Sprite upArrow = GameCore.gobInstance.getGob(CityScreen.arrowUp);
        final Sprite downArrow = GameCore.gobInstance.getGob(CityScreen.arrowDown);
        upArrow.draw(g, this.x + cellStep * (this.cursor - 1), this.y - canvas.fontHeight(), 0);
        downArrow.draw(g, this.x + cellStep * (this.cursor - 1), this.y + canvas.fontHeight(), 0);
    }
    
    /**
     * Keys 1 and 6 step the character under the cursor forward and back; keys 5 and 2 move the
     * cursor right and left. choiceText is rebuilt even for keys that change nothing, and the
     * result is always false.
     */
    public boolean handleChoiceKey(final int keyCode) {
        boolean consumed = false;
        switch (keyCode) {
            case 1: {
                this.selectIndex(1, true);
                break;
            }
            case 5: {
                this.selectIndex(1, false);
                break;
            }
            case 2: {
                this.selectIndex(-1, false);
                break;
            }
            case 6: {
                this.selectIndex(-1, true);
                break;
            }
        }
        final StringBuffer str = new StringBuffer();
        str.append(this.cells[0]);
        str.append(this.cells[1]);
        str.append(this.cells[2]);
        this.choiceText = str.toString();
        return consumed;
    }
    
    /**
     * With vert the cursor cell's index moves by diff and wraps: past the last character it
     * returns to 0, below 0 it goes to the last. Otherwise the cursor moves and wraps within 0 to
     * 2, so 2 + 1 becomes 0 and 0 - 1 becomes 2.
     */
    public void selectIndex(final int diff, final boolean vert) {
        if (vert) {
            this.cellIndices[this.cursor] += diff;
            if (this.cellIndices[this.cursor] > Widget.choices.length - 1) {
                this.cellIndices[this.cursor] = 0;
            }
            else if (this.cellIndices[this.cursor] < 0) {
                this.cellIndices[this.cursor] = Widget.choices.length - 1;
            }
            this.cells[this.cursor] = Widget.choices[this.cellIndices[this.cursor]];
        }
        else {
            this.cursor += diff;
            if (this.cursor < 0) {
                this.cursor = 2;
            }
            if (this.cursor > 2) {
                this.cursor = 0;
            }
        }
    }
    
    /**
     * Width is measured once here with the canvas font in use at that moment and cached in
     * cachedWidth.
     */
    public static Widget createLabel(final int id) {
        final Widget item = new Widget((byte)2);
        item.itemId = (short)id;
        item.isSubstring = false;
        item.cachedWidth = item.getTextWidth();
        return item;
    }
    
    public static Widget createList() {
        // Height comes from a screen row position; width stays 0 until set, so anchoring ignores
        // it horizontally.
        final Widget item = new Widget((byte)6);
        item.children = new Vector(4);
        item.height = (short)Screen.getRowY(38);
        return item;
    }
    
    public int getChildCount() {
        return this.children.size();
    }
    
    public short getFixedHeight() {
        return this.height;
    }
    
    public short getFixedWidth() {
        return this.width;
    }
    
    /**
     * Each child's x and y are offsets from this widget's top-left corner, drawn with the child's
     * own anchor but this widget's font. A child's text string wins over its itemId.
     */
    public void paintItems(final Graphics graphics, final GameCanvas canvas) {
        Widget item;
        for (int i = 0; i < this.children.size(); ++i) {
            item = (Widget)this.children.elementAt(i);
            final int x = this.absX + item.x;
            final int y = this.absY + item.y;
            String s;
            if (item.text != null) {
                s = item.text;
            }
            else {
                s = canvas.getText(item.itemId);
            }
            canvas.setFont(GameCore.gobInstance.getGobSet(this.fontId));
            canvas.drawString(graphics, s, x, y, item.anchor);
        }
    }
    
    /**
     * itemId -1 makes getTextWidth and paintText use text instead of a resource.
     */
    public static Widget createTextLabel(final String text) {
        final Widget item = new Widget((byte)2);
        item.itemId = -1;
        item.text = text;
        item.cachedWidth = item.getTextWidth();
        return item;
    }
    
    /**
     * cachedWidth stays -1, so the width is measured on every call from the current text of
     * itemId.
     */
    public static Widget createSubstringLabel(final int id, final int start, final int end) {
        final Widget item = new Widget((byte)2);
        item.itemId = (short)id;
        item.isSubstring = true;
        item.rangeStart = (short)start;
        item.rangeEnd = (short)end;
        return item;
    }
    
    // text width, cached once known
    private short getTextWidth() {
        short w;
        // Labels from createLabel and createTextLabel cache their width at creation, so later
        // changes to text or itemId do not change it. Substring labels are measured on every call.
        if (this.cachedWidth > -1) {
            w = this.cachedWidth;
        }
        else if (this.itemId < 0 && this.text != null) {
            w = (short)GameCore.canvas.stringWidth(this.text);
        }
        else {
            final String s = GameCore.canvas.getText(this.itemId);
            if (!this.isSubstring) {
                w = (short)GameCore.canvas.stringWidth(s);
            }
            else {
                // The third argument is a length: start 4 and end 10 measure six characters
                // beginning at offset 4, using the canvas font rather than fontId.
                w = (short)GameCore.canvas.substringWidth(s, this.rangeStart, this.rangeEnd - this.rangeStart);
            }
        }
        return w;
    }
    
    private short getDefaultHeight() {
        // Font 54 uses the canvas font height. Other fonts use 28, or the unchecked checkbox
        // height when commonGobsLoaded is on.
        switch (this.fontId) {
            case 54:
                return (short)GameCore.canvas.fontHeight();
            default: {
                if (!GameCore.instance.commonGobsLoaded) {
                    return 28;
                }
                return (GameCore.gobInstance.getGob(CityScreen.checkboxUnchecked)).height;
            }
        }
    }
    
    public short getX() {
        return this.x;
    }
    
    public short getY() {
        return this.y;
    }
    
    public short getAbsX() {
        return this.absX;
    }
    
    public short getAbsY() {
        return this.absY;
    }
    
    /**
     * Text comes from text when itemId is negative, otherwise from the resource. A visible label
     * first draws a checked or unchecked box centred on the screen width. It then draws its text
     * centred on the anchor x, starting (height - 7) / 2 below absY; a height of 28 puts it 10
     * pixels down. Afterwards the font is reset to 31 in any case.
     */
    private void paintText(final Graphics g, final GameCanvas canvas) {
        String s;
        if (this.itemId < 0 && this.text != null) {
            s = this.text;
        }
        else {
            s = canvas.getText(this.itemId);
        }
        final int w = FixedMath.getInt(FixedMath.multiplyFixed(Screen.mapPixelWidth, FixedMath.NINE_TENTHS - FixedMath.TENTH));
        final int margin = FixedMath.getInt(Screen.mapPixelWidth >> 1) - (w >> 1);
        if (this.visible) {
            if (this.selected) {
                final Sprite chImg = GameCore.gobInstance.getGob(CityScreen.checkboxChecked);
                chImg.draw(g, (Screen.mapWidth >> 1) - (chImg.width >> 1), this.absY, 0);
            }
            else if (!this.selected) {
                final Sprite uImg = GameCore.gobInstance.getGob(CityScreen.checkboxUnchecked);
                uImg.draw(g, (Screen.mapWidth >> 1) - (uImg.width >> 1), this.absY, 0);
            }
        }
        g.setColor(15463673);
        final int textY = this.absY + ((this.getContentHeight() - 7) / 2);
        if (this.fontId != 31) {
            canvas.setFont(GameCore.gobInstance.getGobSet(this.fontId));
        }
        if (!this.isSubstring) {
            canvas.drawString(g, s, this.x, textY, (Graphics.TOP | Graphics.HCENTER));
        }
        else {
            canvas.drawSubstring(g, s, this.rangeStart, this.rangeEnd - this.rangeStart, this.x, textY, (Graphics.TOP | Graphics.HCENTER));
        }
        canvas.setFont(GameCore.gobInstance.getGobSet(31));
    }
    
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    /**
     * A spriteId of 1 or more makes this widget paint that animation, while res and frame still
     * set its size.
     */
    public static Widget createImageAt(final short spriteId, final short res, final int frame) {
        final Widget item = new Widget((byte)1);
        item.spriteId = spriteId;
        item.image = new Point2(res, frame);
        return item;
    }
    
    public static Widget createImage(final short resId, final int frame) {
        final Widget item = new Widget((byte)1);
        item.image = new Point2(resId, frame);
        return item;
    }
    
    public static Widget createSprite(final Point2 img) {
        final Widget item = new Widget((byte)1);
        item.image = img;
        return item;
    }
    
    /**
     * Image size always comes from the static sprite, even when an animation is painted.
     */
    private short getImageWidth() {
        return (GameCore.gobInstance.getGob(this.image)).width;
    }
    
    private short getImageHeight() {
        return (GameCore.gobInstance.getGob(this.image)).height;
    }
    
    private void paintImage(final Graphics graphics, final GameCanvas canvas) {
        if (this.spriteId < 1) {
            GameCore.gobInstance.getGob(this.image).draw(graphics, this.absX, this.absY, 0);
        }
        else {
            GameCore.animInstance.getAnimation(this.spriteId).paint(graphics, this.absX, this.absY, 0);
        }
    }
    
    /**
     * vals must hold at least one id, since syncValue reads vals[0] to set the first shown text.
     */
    public static Widget createCombo(final short[] vals) {
        final Widget item = new Widget((byte)3);
        item.values = vals;
        item.syncValue();
        return item;
    }
    
    /**
     * Clamps the index into range without wrapping: with four values, 7 becomes 3 and -2 becomes
     * 0. Unlike key steps, it sends no change event.
     */
    public void setComboIndex(final int index) {
        final int count = this.values.length;
        this.comboIndex = (byte)((index < count) ? ((index > 0) ? index : 0) : (count - 1));
        for (int i = 0; i < count; ++i) {
            GameCore.canvas.getText(this.values[i]);
        }
        this.itemId = this.values[this.comboIndex];
    }
    
    public void setChangeEvent(final short id) {
        this.changeEventId = id;
    }
    
    /**
     * Right steps forward and wraps from the last value to 0; left steps back and wraps from 0 to
     * the last. Fire goes to handleSoftKey, then activate, then back here with key 5, so it
     * advances like right and the nested call sends the change event. The outer call sends none
     * because left and right are both 0 there. The result is always false.
     */
    private boolean handleComboKey(final int keyCode) {
        final int left = (keyCode == 2) ? 1 : 0;
        final int right = (keyCode == 5) ? 1 : 0;
        final int fire = (keyCode == 8 || keyCode == 27) ? 1 : 0;
        if (right != 0) {
            if (this.comboIndex < this.values.length - 1) {
                ++this.comboIndex;
            }
            else {
                this.comboIndex = 0;
            }
            this.syncValue();
        }
        else if (left != 0) {
            if (this.comboIndex > 0) {
                --this.comboIndex;
            }
            else {
                this.comboIndex = (byte)(this.values.length - 1);
            }
            this.syncValue();
        }
        else if (fire != 0) {
            this.handleSoftKey(keyCode);
        }
        if (this.changeEventId != -1 && (left != 0 || right != 0)) {
            if (this.listener != null) {
                this.listener.onEvent(this.changeEventId, new Integer(this.comboIndex));
            }
            else {
                Log.error("ComboBoxItem has no registered event listener but tries to launch a indexChanged event");
            }
        }
        return false;
    }
    
    /**
     * While selected, arrows flank the text around the screen centre, each placed half the text
     * width plus three arrow widths out. With centre 120, text width 60 and arrows 8 wide, they
     * land at 66 and 174. The width is measured with the font paintText just restored.
     */
    private void paintCombo(final Graphics g, final GameCanvas canvas) {
        this.paintText(g, canvas);
        if (this.selected) {
            String s;
            if (this.itemId < 0 && this.text != null) {
                s = this.text;
            }
            else {
                s = canvas.getText(this.itemId);
            }
            final int itemWidth = canvas.stringWidth(s);
            final Sprite leftArrow = GameCore.gobInstance.getGob(CityScreen.arrowLeftSprite);
            final Sprite rightArrow = GameCore.gobInstance.getGob(CityScreen.arrowRightSprite);
            final int arrowY = this.absY + this.getContentHeight() / 2;
            final int leftX = FixedMath.getInt(Screen.mapPixelWidth >> 1) - (itemWidth >> 1) - 3 * leftArrow.width;
            final int rightX = FixedMath.getInt(Screen.mapPixelWidth >> 1) + (itemWidth >> 1) + 3 * rightArrow.width;
            leftArrow.draw(g, leftX, arrowY, 0);
            rightArrow.draw(g, rightX, arrowY, 0);
        }
    }
    
    private void syncValue() {
        this.itemId = this.values[this.comboIndex];
    }
    
    /**
     * A scroll list starts in MODE_FOCUS_FIRST, so its first added child becomes selected.
     */
    public static Widget createScrollList() {
        final Widget item = new Widget((byte)4);
        item.children = new Vector(4);
        item.setScrollArrowOffset(Screen.getRowY(8));
        return item;
    }
    
    public void setFilled(final boolean filled) {
        this.filled = filled;
    }
    
    /**
     * The optional fill covers width by height, and the border is drawn one pixel smaller so it
     * stays inside that area. Only children from firstVisible to firstVisible + visibleCount are
     * painted.
     */
    private void paintList(final Graphics g, final GameCanvas canvas) {
        if (this.filled) {
            g.setColor(this.fillColor);
            g.fillRect(this.absX, this.absY, this.width, this.height);
            g.setColor(this.borderColor);
            g.drawRect(this.absX, this.absY, this.width - 1, this.height - 1);
        }
        final int end = this.firstVisible + this.visibleCount;
        for (int i = this.firstVisible; i < end && i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).paint(g, canvas);
        }
        final int arrowX = this.absX + (this.width >> 1);
        if (this.hasMoreAbove()) {
            final int arrowY = this.absY;
            final Sprite upArrow = GameCore.gobInstance.getGob(CityScreen.arrowUp);
            upArrow.draw(g, arrowX, arrowY + this.arrowOffset - 0, 0);
        }
        if (this.hasMoreBelow()) {
            final int arrowY = this.absY + this.height;
            final Sprite downArrow = GameCore.gobInstance.getGob(CityScreen.arrowDown);
            downArrow.draw(g, arrowX, arrowY - this.arrowOffset + 0, 0);
        }
    }
    
    public void setScrollArrowOffset(final int offset) {
        this.arrowOffset = (short)offset;
    }
    
    /**
     * In MODE_FOCUS_FIRST both arrows show whenever content overflows innerHeight, wherever the
     * window is. In MODE_NAVIGATE they depend on whether rows are hidden above or below.
     */
    public boolean hasMoreAbove() {
        return (this.mode == Widget.MODE_FOCUS_FIRST) ? (this.contentSize > this.innerHeight) : (this.firstVisible > 0);
    }
    
    public boolean hasMoreBelow() {
        return (this.mode == Widget.MODE_FOCUS_FIRST) ? (this.contentSize > this.innerHeight) : (this.firstVisible + this.visibleCount < this.children.size());
    }
    
    private short getListHeight() {
        return this.height;
    }
    
    private short getListWidth() {
        return this.width;
    }
    
    public void add(final Widget item) {
        this.insert(item, this.children.size());
    }
    
    /**
     * Unlike insert, this neither anchors the widget nor updates contentSize, the visible window
     * or child positions; setSpacing, for one, recomputes all three.
     */
    public void append(final Widget widget) {
        final int newIndex = this.children.size();
        if (this.children.size() == 0 && this.mode == Widget.MODE_FOCUS_FIRST) {
            widget.setSelected(true);
            this.focusIndex = 0;
            this.focusedChild = widget;
        }
        this.children.insertElementAt(widget, newIndex);
    }
    
    /**
     * The first child of a MODE_FOCUS_FIRST list becomes selected and focused. index must lie
     * between 0 and the child count. The anchor set here is replaced with TOP | HCENTER for every
     * child layoutChildren places.
     */
    public void insert(final Widget item, final int index) {
        if (this.children.size() == 0 && this.mode == Widget.MODE_FOCUS_FIRST) {
            item.setSelected(true);
            this.focusIndex = 0;
            this.focusedChild = item;
        }
        item.applyAnchor(Graphics.BOTTOM | Graphics.HCENTER);
        this.children.insertElementAt(item, index);
        this.computeContentSize();
        this.computeVisible();
        this.layoutChildren();
    }
    
    private void propagateListener(final MenuListener l) {
        this.listener = l;
        for (int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).setListener(this.listener);
        }
    }
    
    /**
     * innerHeight follows the new height: height 100 with border 2 gives 90. The widget is
     * re-anchored, but children are not laid out again here.
     */
    public void setSize(final int w, final int h) {
        this.width = (short)w;
        this.height = (short)h;
        this.innerHeight = (short)(this.height - 2 * (this.borderWidth + 3));
        this.applyAnchor(this.anchor);
    }
    
    /**
     * Unlike the other size setters, this does not re-anchor.
     */
    public void setWidth(final int w) {
        this.width = (short)w;
    }
    
    public void setHeight(final int h) {
        this.height = (short)h;
        this.innerHeight = (short)(this.height - 2 * (this.borderWidth + 3));
        this.applyAnchor(this.anchor);
    }
    
    /**
     * A width fraction equal to FixedMath.ONE is replaced by one pixel less than the screen width.
     */
    public void setSizeRes(final int wr, final int hr) {
        final int w = FixedMath.multiplyFixed(wr, Screen.mapPixelWidth);
        final int h = FixedMath.multiplyFixed(hr, Screen.mapPixelHeight);
        this.width = (short)FixedMath.getInt(w);
        this.height = (short)FixedMath.getInt(h);
        this.innerHeight = (short)(this.height - 2 * (this.borderWidth + 3));
        if (wr == FixedMath.ONE) {
            this.width = (short)(Screen.mapWidth - 1);
        }
        this.applyAnchor(this.anchor);
    }
    
    public void setWidthRes(final int wr) {
        this.width = (short)FixedMath.getInt(FixedMath.multiplyFixed(wr, Screen.mapPixelWidth));
        this.applyAnchor(this.anchor);
    }
    
    /**
     * Only innerHeight follows; the anchor and child layout are left as they were.
     */
    public void setBorder(final int border) {
        this.borderWidth = (short)border;
        this.innerHeight = (short)(this.height - 2 * (this.borderWidth + 3));
    }
    
    /**
     * Spacing may be negative, as text blocks use, which overlaps rows; all sizes and positions
     * are recomputed from it.
     */
    public void setSpacing(final int space) {
        this.spacing = (short)space;
        this.computeContentSize();
        this.computeVisible();
        this.layoutChildren();
    }
    
    /**
     * Switching to MODE_FOCUS_FIRST sets only the first child's selected flag, while focusIndex
     * and focusedChild keep their values. Switching to MODE_NAVIGATE clears every child's flag.
     */
    public void setMode(final byte mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        if (mode == Widget.MODE_FOCUS_FIRST && this.children.size() > 0) {
            Widget child = (Widget)this.children.elementAt(0);
            child.setSelected(true);
        }
        else if (mode == Widget.MODE_NAVIGATE) {
            for (int i = 0; i < this.children.size(); ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                child.setSelected(false);
            }
        }
    }
    
    /**
     * Only shrinks: with contentSize 60 and border 0 the needed height is 66, so a height of 100
     * becomes 66 and innerHeight 60. A shorter list keeps its height. Children are laid out again
     * either way.
     */
    public void fitHeight() {
        if (this.contentSize + 2 * (this.borderWidth + 3) < this.height) {
            this.setHeight((short)(this.contentSize + 2 * (this.borderWidth + 3)));
        }
        this.layoutChildren();
    }
    
    public void moveUp() {
        if (this.mode == Widget.MODE_FOCUS_FIRST) {
            this.focusPrev();
        }
        else {
            this.scrollUp();
        }
    }
    
    public void moveDown() {
        if (this.mode == Widget.MODE_FOCUS_FIRST) {
            this.focusNext();
        }
        else {
            this.scrollDown();
        }
    }
    
    /**
     * Needs at least one child. Moving back from the first child wraps to the last, and
     * firstVisible is set so the last page is shown: with 10 children of which the last 4 fit, it
     * becomes 6. Otherwise the window scrolls up by one row only when focus passes above it.
     * visibleCount is not recomputed.
     */
    public void focusPrev() {
        if (this.focusedChild != null) {
            this.focusedChild.setSelected(false);
        }
        --this.focusIndex;
        if (this.focusIndex < 0) {
            this.focusIndex = (byte)(this.children.size() - 1);
            this.firstVisible = (byte)(this.children.size() - this.countFromEnd());
            if (this.focusIndex > 1) {
                this.firstVisible = (byte)(this.children.size() - this.countFromEnd());
            }
            this.layoutChildren();
            this.layoutChildren();
        }
        else if (this.focusIndex < this.firstVisible) {
            --this.firstVisible;
            this.layoutChildren();
        }
        this.focusedChild = (Widget)this.children.elementAt(this.focusIndex);
        this.focusedChild.setSelected(true);
    }
    
    /**
     * Moving on from the last child wraps to the first and scrolls back to the top. Otherwise the
     * window scrolls down by one row when focus passes its last visible child.
     */
    public void focusNext() {
        if (this.focusedChild != null) {
            this.focusedChild.setSelected(false);
        }
        ++this.focusIndex;
        if (this.focusIndex >= this.children.size()) {
            this.focusIndex = 0;
            this.firstVisible = 0;
            this.layoutChildren();
        }
        else if (this.focusIndex >= this.firstVisible + this.visibleCount) {
            ++this.firstVisible;
            this.layoutChildren();
        }
        this.focusedChild = (Widget)this.children.elementAt(this.focusIndex);
        this.focusedChild.setSelected(true);
    }
    
    public void scrollToTop() {
        this.firstVisible = 0;
        this.layoutChildren();
    }
    
    /**
     * Stops at the top and, in scrollDown, when the last child is already inside the window.
     */
    public void scrollUp() {
        if (this.firstVisible > 0) {
            --this.firstVisible;
            this.layoutChildren();
        }
    }
    
    public void scrollDown() {
        if (this.firstVisible + this.visibleCount < this.children.size()) {
            ++this.firstVisible;
            this.layoutChildren();
        }
    }
    
    /**
     * Up and down are never reported as consumed. Fire activates the focused child only in
     * MODE_FOCUS_FIRST. Other keys go to the focused child in that mode, so left and right reach a
     * combo box; in MODE_NAVIGATE they are ignored.
     */
    private boolean handleListKey(final int keyCode) {
        boolean consumed = false;
        switch (keyCode) {
            case 1: {
                this.moveUp();
                break;
            }
            case 6: {
                this.moveDown();
                break;
            }
            case 8:
            case 27: {
                if (this.mode == Widget.MODE_FOCUS_FIRST) {
                    this.focusedChild.activate();
                    consumed = true;
                }
                break;
            }
            default: {
                if (this.mode == Widget.MODE_FOCUS_FIRST) {
                    consumed = this.focusedChild.handleKey(keyCode);
                    break;
                }
                break;
            }
        }
        return consumed;
    }
    
    /**
     * Stacks the visible children down the horizontal centre, starting below the border and margin
     * plus half the unused inner height. The subtraction binds before >>, so absY 20, border 0,
     * innerHeight 90 and visibleSize 60 place the first child at y 38. Each later child sits its
     * height plus spacing further down, and nested lists relayout their own children through
     * moveTo.
     */
    public void layoutChildren() {
        int y = this.absY + (this.borderWidth + 3) + (this.innerHeight - this.visibleSize >> 1);
        final int x = this.absX + (this.width >> 1);
        final int end = this.firstVisible + this.visibleCount;
        for (int i = this.firstVisible; i < end && i < this.children.size(); ++i) {
            final Widget item = (Widget)this.children.elementAt(i);
            item.applyAnchor(Graphics.TOP | Graphics.HCENTER);
            item.moveTo(x, y);
            y += item.getContentHeight() + this.spacing;
        }
    }
    
    /**
     * Sums child heights plus spacing between neighbours; with no children this yields -spacing.
     */
    private void computeContentSize() {
        this.contentSize = 0;
        for (int i = 0; i < this.children.size(); ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            this.contentSize += child.getContentHeight();
        }
        this.contentSize += (this.children.size() - 1) * this.spacing;
    }
    
    /**
     * When content overflows, counts children from firstVisible while their running height, with
     * spacing before all but the first, stays within innerHeight. Heights of 28, spacing 3 and
     * innerHeight 90 give 28, 59, then exactly 90, which still fits; the fourth reaches 121, so
     * three are visible with visibleSize 90. A first child taller than innerHeight leaves
     * visibleCount at 0.
     */
    public void computeVisible() {
        if (this.contentSize > this.innerHeight) {
            this.visibleCount = 0;
            this.visibleSize = 0;
            int h = 0;
            for (int i = this.firstVisible; i < this.children.size(); ++i) {
                final Widget child = (Widget)this.children.elementAt(i);
                int childH = child.getContentHeight();
                if (i != this.firstVisible) {
                    childH += this.spacing;
                }
                if ((h += childH) > this.innerHeight) {
                    break;
                }
                ++this.visibleCount;
                this.visibleSize += childH;
            }
        }
        else {
            this.visibleCount = (short)this.children.size();
            this.visibleSize = this.contentSize;
        }
    }
    
    /**
     * Applies the same fitting rule backwards from the last child, giving how many rows a window
     * ending at the last child holds.
     */
    private int countFromEnd() {
        int count = 0;
        int h = 0;
        for (int i = this.children.size() - 1; i >= 0; --i) {
            final Widget child = (Widget)this.children.elementAt(i);
            h += child.getContentHeight();
            if (i != this.children.size() - 1) {
                h += this.spacing;
            }
            if (h > this.innerHeight) {
                break;
            }
            ++count;
        }
        return count;
    }
    
    private void placeLayout(final int x, final int y) {
        this.setLocation(x, y);
        this.layoutChildren();
    }
    
    private void placeRes(final int xRes, final int yRes) {
        this.placeByRes(xRes, yRes);
        this.layoutChildren();
    }
    
    /**
     * Text blocks scroll in MODE_NAVIGATE with negative spacing so wrapped rows sit closer
     * together. The text is read only when layoutText runs.
     */
    public static Widget createResourceText(final int resId) {
        final Widget item = new Widget((byte)5);
        item.children = new Vector(4);
        item.textResId = resId;
        item.mode = Widget.MODE_NAVIGATE;
        item.setSpacing(-10);
        return item;
    }
    
    public static Widget createStringText(final String text) {
        final Widget item = new Widget((byte)5);
        item.children = new Vector(4);
        item.textString = text;
        item.mode = Widget.MODE_NAVIGATE;
        item.setSpacing(-8);
        return item;
    }
    
    /**
     * end is exclusive. For resource text this only works during layoutText, because textCache is
     * cleared once layoutText finishes.
     */
    public int measureText(final int start, final int end) {
        final String text = (this.textString == null) ? this.textCache : this.textString;
        return GameCore.canvas.substringWidth(text, start, end - start);
    }
    
    /**
     * The border is set to 7 before wrapping, so lines wrap at width minus 20; a width of 200
     * wraps at 180. Runs of \r and \n end a line, so blank lines are dropped. Each line is wrapped
     * into labels, then sizes, layout and the shrunk height follow. Substring labels keep only
     * offsets and fetch the resource text again when painted.
     */
    public void layoutText() {
        this.setBorder(7);
        char[] chars;
        if (this.textString == null) {
            Log.warn("= get texts =");
            this.textCache = GameCore.canvas.getText(this.textResId);
            chars = this.textCache.toCharArray();
        }
        else {
            chars = this.textString.toCharArray();
        }
        int start = this.skipNewlines(chars, 0);
        while (start < chars.length) {
            final int newline = this.findLineEnd(chars, start);
            this.addLine(chars, start, newline);
            start = this.skipNewlines(chars, newline + 1);
        }
        this.computeContentSize();
        this.computeVisible();
        this.layoutChildren();
        this.fitHeight();
        this.textCache = null;
    }
    
    /**
     * Keeps emitting wrapped rows until wrapSegment returns a position at or past the line end.
     */
    private void addLine(final char[] chars, final int start, final int end) {
        int pos;
        for (pos = start; pos < end; pos = this.wrapSegment(chars, pos, end, this.width - 2 * (this.borderWidth + 3))) {}
    }
    
    private int skipNewlines(final char[] chars, final int pos) {
        int i = pos;
        while (i < chars.length) {
            final char c = chars[i];
            if (c != '\r' && c != '\n') {
                break;
            }
            ++i;
        }
        return i;
    }
    
    private int findLineEnd(final char[] chars, final int start) {
        int i = start;
        while (i < chars.length) {
            final char c = chars[i];
            if (c == '\r' || c == '\n') {
                break;
            }
            ++i;
        }
        return i;
    }
    
    // emits one wrapped line and returns where the next one starts
    private int wrapSegment(final char[] chars, final int start, final int end, final int maxWidth) {
        int pos = this.skipSpaces(chars, start, end);
        final int lineStart = pos;
        int lastBreak = pos;
        int wordCount = 0;
        while (pos < end) {
            final int wordEnd = this.findSpace(chars, pos, end);
            ++wordCount;
            if (this.measureText(lineStart, wordEnd) > maxWidth) {
                if (wordCount == 1) {
                    this.wrapLine(chars, lineStart, wordEnd);
                    return wordEnd + 1;
                }
                this.wrapLine(chars, lineStart, lastBreak);
                return lastBreak + 1;
            }
            lastBreak = wordEnd;
            pos = this.skipSpaces(chars, wordEnd + 1, end);
        }
        if (chars[end - 1] != ' ') {
            this.wrapLine(chars, lineStart, end);
        }
        return pos;
    }
    
    /**
     * A position past the array returns the array length; this happens when wordEnd + 1 steps
     * beyond the text.
     */
    private int skipSpaces(final char[] chars, int pos, final int end) {
        if (pos >= chars.length) {
            return chars.length;
        }
        if (chars[pos] != ' ') {
            return pos;
        }
        while (pos < end && chars[pos] == ' ') {
            ++pos;
        }
        return pos;
    }
    
    private int findSpace(final char[] chars, int pos, final int end) {
        while (pos < end) {
            if (chars[pos] == ' ') {
                break;
            }
            ++pos;
        }
        return pos;
    }
    
    /**
     * A line starting with '_' becomes a label of text id 1 instead of its own characters, and one
     * starting with '^' becomes a separator. Other lines are substring labels into the resource,
     * or copies from textString. Labels are made invisible so paintText draws no checkbox, and
     * every child ends unselected. Text blocks start in MODE_NAVIGATE, so the focus branch runs
     * only after a mode change.
     */
    private void wrapLine(final char[] chars, final int start, final int end) {
        Widget item;
        final char c = chars[start];
        if (c == '_') {
            item = createLabel(1);
        }
        else if (c == '^') {
            item = createSeparator(true);
        }
        else if (this.textString == null) {
            item = createSubstringLabel(this.textResId, start, end);
        }
        else {
            final String s = this.textString.substring(start, end);
            item = createTextLabel(s);
        }
        item.setVisible(false);
        if (this.children.size() == 0 && this.mode == Widget.MODE_FOCUS_FIRST) {
            item.setSelected(true);
            this.focusIndex = 0;
            this.focusedChild = item;
        }
        this.children.addElement(item);
        item.setSelected(false);
    }
    
    /**
     * Up and down only move or scroll through moveUp and moveDown; no key is reported as consumed.
     */
    public boolean handleTextKey(final int keyCode) {
        boolean consumed = false;
        switch (keyCode) {
            case 1: {
                this.moveUp();
                break;
            }
            case 6: {
                this.moveDown();
                break;
            }
        }
        return consumed;
    }
}

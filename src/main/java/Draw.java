import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, text tables and drawing helpers shared by every screen. Text is drawn with the MIDP
 * font; the digit-font images only give the colour of the numbers drawn with them.
 */
final class Draw
{
    /** Loading counter: screen 20 is left once it and the loading ticks reach 50. */
    public static int loadProgress = 0;
    /** Text shown on the loading screen 20. */
    public static String currentDisclaimer = "";
    /** Question of the next confirmation sub-state. */
    public static String prompt = "";
    /** Argument of showScreen when a dialogue script starts. */
    public static final int screenDialog = 1;
    /** Lines of the file last read by loadText. */
    public static String[] textBank = new String[0];

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int PANEL = 0xE0182E6C;
    private static final int[] STAR_X = { 0, 9, 12, 9, 0, -9, -12, -9 };
    private static final int[] STAR_Y = { -12, -9, 0, 9, 12, 9, 0, -9 };
    /** Frame counter, advanced once per Game.paint by drawMessages. */
    private static int tick = 0;
    /** Pending showMessage texts; the first one is on screen. */
    private static final Vector messages = new Vector();
    private static int messageTime = 0;
    private static final int[] pixel = new int[1];

    public Image titleImage, introImage, logoImage, background, panelSkin, altSkin, markerImage, portraitImage;
    public Image digitFont, digits, yellowDigitFont, expDigitFont, enemyDigitFont, allyDigitFont, statusDigitFont, lockPickDigitFont;
    public Image barImage, cursorImage, worldMap, dateBackdrop, shadowImage, forceIcons, alertIcon;
    public Image winBanner, loseBanner, statusBackground, blinkIcon, speechImage, cursorTile;
    public Image minimapAlly, minimapAllyAlt, minimapEnemy, minimapNeutral;
    /** [5] battle HUD, [6] battle command menu, [7] its cursor. */
    public Image[] hudPanel = new Image[8];
    /** Skill icons by skill id; [0] is the locked/disabled overlay. */
    public Image[] slotIcons;
    /** Icons by unit type id. */
    public Image[] icons;

    public String[] itemNames, unitNames, cityNames, skillNames, levelNames, speakerNames, eventTexts;
    public String[] tips, disclaimers;
    /** Lines of the running dialogue script. */
    public String[] dialogueLines;
    /** Title, summary, hint and reward of the last selected mission text. */
    public String[] missionText = { "", "", "", "" };
    public String[] missionTitles = new String[0];
    public int charWidth = FONT.charWidth('n');
    public int lineHeight = FONT.getHeight();
    public int rowHeight = 20;
    /** Slide-in offset of the message banner; -40 restarts the slide. */
    public int slideOffset = 0;
    public Pointer hintPanel = new Pointer();
    public Sparkle cursorSprite = new Sparkle();

    private String[] labels, help, about;
    private int pageLine = 0;
    private int pageLines = 0;
    private String spoken;
    private int spokenChars = 0;

    Draw()
    {
        itemNames = lines("/text/items.txt", 100);
        unitNames = lines("/text/units.txt", 64);
        cityNames = lines("/text/cities.txt", 32);
        skillNames = lines("/text/skills.txt", 32);
        levelNames = lines("/text/levels.txt", 5);
        speakerNames = lines("/text/speakers.txt", 128);
        eventTexts = lines("/text/events.txt", 32);
        tips = lines("/text/tips.txt", 2);
        disclaimers = lines("/text/loading.txt", 2);
        labels = lines("/text/labels.txt", 69);
        help = lines("/text/help.txt", 1);
        about = lines("/text/about.txt", 1);
        dialogueLines = lines(null, 32);
        digitFont = swatch(0xFFFFFF);
        digits = swatch(0xF0F0F0);
        yellowDigitFont = swatch(0xFFEF00);
        expDigitFont = swatch(0x27EF00);
        enemyDigitFont = swatch(0xFF3030);
        allyDigitFont = swatch(0xFFA030);
        statusDigitFont = swatch(0xFFFFFF);
        lockPickDigitFont = swatch(0xFFEF00);
        markerImage = image("marker");
        barImage = image("bar");
        cursorImage = image("cursor");
        shadowImage = image("shadow");
        forceIcons = image("forces");
        winBanner = image("win");
        loseBanner = image("lose");
        statusBackground = image("status");
        blinkIcon = image("blink");
        speechImage = image("speech");
        cursorTile = image("cell");
        slotIcons = cells(image("skills"), 31, 20);
        icons = cells(image("units"), 64, 16);
        resetScreen();
        clearBattle();
        loadBattleImages();
    }

    // ---- resources ----

    /** Reads a resource completely; null if it is missing. */
    private static byte[] bytes(String path)
    {
        try {
            InputStream in = Draw.class.getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** An image resource (PNG data under any extension), or null if missing or unreadable. */
    public static Image loadImage(String path)
    {
        byte[] data = bytes(path);
        if (data == null) return null;
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** One of Draw's own images, /img/name.png; a 1x1 transparent image if missing. */
    private static Image image(String name)
    {
        Image img = loadImage("/img/" + name + ".png");
        return img != null ? img : Image.createRGBImage(new int[1], 1, 1, true);
    }

    /** A 1x1 image of the given colour: the colour key of a digit font. */
    private static Image swatch(int rgb)
    {
        return Image.createRGBImage(new int[] { 0xFF000000 | rgb }, 1, 1, false);
    }

    /** Splits a vertical strip of size x size cells into n images (the strip itself if too short). */
    private static Image[] cells(Image strip, int n, int size)
    {
        Image[] r = new Image[n];
        for (int i = 0; i < n; i++) {
            r[i] = strip.getWidth() >= size && strip.getHeight() >= (i + 1) * size
                    ? Image.createImage(strip, 0, i * size, size, size, 0) : strip;
        }
        return r;
    }

    /** UTF-8 text resource, one entry per line, padded with "" to at least min entries. */
    private static String[] lines(String path, int min)
    {
        String text = "";
        byte[] data = path == null ? null : bytes(path);
        if (data != null) {
            try {
                text = new String(data, 0, data.length, "UTF-8");
            } catch (Exception e) {
                text = new String(data, 0, data.length);
            }
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
        Vector v = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            v.addElement(line);
            start = end + 1;
        }
        while (v.size() < min) {
            v.addElement("");
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Reads a text file (/script/N.dlg, /missys/N) into textBank. */
    public static void loadText(String path)
    {
        textBank = lines(path, 32);
    }

    /** Copies the title, summary, hint and reward lines into missionText. */
    public void selectText(String[] text)
    {
        for (int i = 0; i < 4; i++) {
            missionText[i] = text != null && i < text.length ? text[i] : "";
        }
    }

    /** Switches the text shown for a screen: the dialogue takes the lines just loaded. */
    public void showScreen(int id)
    {
        if (id == screenDialog) {
            dialogueLines = textBank;
            spoken = null;
        }
    }

    /** Frees the main-menu images before a game is built. */
    public void release()
    {
        titleImage = introImage = logoImage = background = panelSkin = altSkin = null;
    }

    /** (Re)loads the main-menu images and drops pending messages. */
    public void resetScreen()
    {
        titleImage = image("title");
        introImage = image("intro");
        logoImage = image("logo");
        background = image("menu");
        panelSkin = image("skin");
        altSkin = image("skin2");
        messages.removeAllElements();
        messageTime = 0;
    }

    /** Frees the images only the map uses, before a battle (the building backdrop stays: a duel returns to it). */
    public void freeStageImages()
    {
        worldMap = dateBackdrop = null;
    }

    /** Loads the battle HUD images. */
    public void loadBattleImages()
    {
        hudPanel[5] = image("hud");
        hudPanel[6] = image("orders");
        hudPanel[7] = image("order");
        minimapAlly = image("dot_ally");
        minimapAllyAlt = image("dot_ally2");
        minimapEnemy = image("dot_enemy");
        minimapNeutral = image("dot_neutral");
        alertIcon = image("alert");
    }

    /** Frees the battle images and reloads the map ones, when a battle ends. */
    public void clearBattle()
    {
        hudPanel[5] = hudPanel[6] = hudPanel[7] = null;
        minimapAlly = minimapAllyAlt = minimapEnemy = minimapNeutral = alertIcon = null;
        worldMap = image("world");
        dateBackdrop = image("date");
    }

    /** Drops the dialogue text, the messages and the tutorial pointer. */
    public void clearEvents()
    {
        textBank = new String[0];
        dialogueLines = lines(null, 32);
        spoken = null;
        messages.removeAllElements();
        messageTime = 0;
        hintPanel.active = false;
    }

    // ---- text ----

    public int textWidth(String s)
    {
        return s == null ? 0 : FONT.stringWidth(s);
    }

    /** Text with its top-left corner at (x, y); style 1 adds a dark shadow. */
    public static void drawText(Graphics g, String s, int x, int y, int argb, int style)
    {
        if (s == null) return;
        g.setFont(FONT);
        if (style == 1) {
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(argb & 0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A number in the colour of the digit font. */
    public static void drawNumber(Graphics g, Image digitFont, int x, int y, int value, int style)
    {
        drawText(g, String.valueOf(value), x, y, colourOf(digitFont), style);
    }

    /** "value/max" in the colour of the digit font. */
    public void drawBar(Graphics g, Image digitFont, int x, int y, int value, int max)
    {
        drawText(g, value + "/" + max, x, y, colourOf(digitFont), 0);
    }

    private static int colourOf(Image img)
    {
        if (img == null) return 0xFFFFFF;
        synchronized (pixel) {
            img.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            return pixel[0];
        }
    }

    /** Breaks text into lines no wider than w, at spaces where possible and at '\n'. */
    private static String[] wrap(String s, int w)
    {
        Vector v = new Vector();
        if (s == null) s = "";
        int n = s.length();
        int start = 0;
        while (start < n) {
            int end = start;
            int space = -1;
            int width = 0;
            char c = 0;
            while (end < n && (c = s.charAt(end)) != '\n') {
                width += FONT.charWidth(c);
                if (width > w && end > start) break;
                if (c == ' ') space = end;
                end++;
            }
            if (end < n && c != '\n' && space > start) end = space;
            v.addElement(s.substring(start, end));
            start = end < n && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * Word-wrapped text clipped to the w x h box. box 0 draws the text only, 1 a panel behind it,
     * 2 a panel with centred lines.
     */
    public void drawWrappedText(Graphics g, String s, int x, int y, int w, int h, int box, int argb, int style)
    {
        drawLines(g, wrap(s, box > 0 ? w - 8 : w), 0, x, y, w, h, box, argb, style);
    }

    private void drawLines(Graphics g, String[] text, int first, int x, int y, int w, int h, int box, int argb, int style)
    {
        if (box > 0) {
            drawPanel(g, x, y, w, h, PANEL);
            x += 4;
            y += 4;
            w -= 8;
            h -= 8;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int ty = y;
        if (box == 2 && text.length * lineHeight < h) ty += (h - text.length * lineHeight) / 2;
        for (int i = first; i < text.length && ty < y + h; i++, ty += lineHeight) {
            drawText(g, text[i], box == 2 ? x + (w - FONT.stringWidth(text[i])) / 2 : x, ty, argb, style);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The help page (screens 4, 8) or, with altSkin, the about page (screen 5), scrolled. */
    public void drawTextPage(Graphics g, Image skin, int x, int y, int w, int h, int box, int argb, int style)
    {
        String[] page = skin != null && skin == altSkin ? about : help;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < page.length; i++) {
            text.append(page[i]).append('\n');
        }
        String[] lines = wrap(text.toString(), w - 8);
        pageLines = lines.length;
        if (pageLine >= pageLines) pageLine = pageLines > 0 ? pageLines - 1 : 0;
        drawLines(g, lines, pageLine, x, y, w, h, box, argb, style);
        if (skin != null) {
            g.drawImage(skin, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(skin, x + w, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Scrolls the text page: -1 one line up, -2 one line down. */
    public void scroll(int key)
    {
        if (key == -1 && pageLine > 0) pageLine--;
        if (key == -2 && pageLine < pageLines - 1) pageLine++;
    }

    /** Back to the top of the text page. */
    public void scrollToTop()
    {
        pageLine = 0;
    }

    /** Dialogue box of height h at the bottom; the line appears a few characters per frame. */
    public void drawSpeaker(Graphics g, String name, String text, int h)
    {
        if (text == null) text = "";
        if (!text.equals(spoken)) {
            spoken = text;
            spokenChars = 0;
        }
        if (spokenChars < text.length()) spokenChars += 2;
        int y = Game.screenHeight - h;
        drawWrappedText(g, text.substring(0, Math.min(spokenChars, text.length())), 0, y, Game.screenWidth, h, 1, -1, 0);
        if (name != null) {
            drawPanel(g, 4, y - lineHeight - 4, FONT.stringWidth(name) + 8, lineHeight + 4, PANEL);
            drawText(g, name, 8, y - lineHeight - 2, 0xFFEFC500, 1);
        }
    }

    /** 1 when the dialogue line is fully shown; otherwise shows all of it and returns 0. */
    public int completeLine()
    {
        if (spoken != null && spokenChars < spoken.length()) {
            spokenChars = spoken.length();
            return 0;
        }
        return 1;
    }

    /** Queues a short message shown over the screen. */
    public static void showMessage(String s)
    {
        if (s == null) return;
        synchronized (messages) {
            if (messages.size() >= 5) messages.removeElementAt(1);
            messages.addElement(s);
        }
    }

    /** Drawn last in every paint: the message on screen, about two seconds each. */
    public void drawMessages(Graphics g)
    {
        tick++;
        String s;
        synchronized (messages) {
            if (messages.isEmpty()) return;
            s = (String) messages.elementAt(0);
            if (messageTime++ > 40) {
                messages.removeElementAt(0);
                messageTime = 0;
            }
        }
        if (messageTime == 1) slideOffset = -40;
        if (slideOffset < 0) slideOffset += 8;
        int w = Game.screenWidth - 40;
        String[] text = wrap(s, w - 8);
        drawLines(g, text, 0, 20, 60 + slideOffset, w, text.length * lineHeight + 8, 2, 0xFFFFFFFF, 1);
    }

    /** Centred box with a text and soft-key captions (null for none). */
    private void drawBox(Graphics g, String s, String left, String right)
    {
        int w = Game.screenWidth - 40;
        String[] text = wrap(s, w - 8);
        int h = text.length * lineHeight + (left != null ? 12 + lineHeight : 8);
        int y = (Game.screenHeight - h) / 2;
        drawLines(g, text, 0, 20, y, w, h, 2, 0xFFFFFFFF, 1);
        if (left != null) {
            drawText(g, left, 28, y + h - lineHeight - 4, 0xFF27EF00, 1);
            drawText(g, right, 12 + w - FONT.stringWidth(right), y + h - lineHeight - 4, 0xFFEF7300, 1);
        }
    }

    /** Yes/no question box. */
    public void drawQuestion(Graphics g, String s)
    {
        drawBox(g, s, "Có", "Không");
    }

    /** Notice box, acknowledged with a key. */
    public void drawNotice(Graphics g, String s)
    {
        drawBox(g, s, "OK", "");
    }

    /** Centred banner. */
    public void drawCaption(Graphics g, String s)
    {
        drawBox(g, s, null, null);
    }

    /** Tutorial hint above the soft keys. */
    public void drawHintText(Graphics g, String s)
    {
        int w = Game.screenWidth - 40;
        String[] text = wrap(s, w - 8);
        int h = text.length * lineHeight + 8;
        drawLines(g, text, 0, 20, Game.screenHeight - 40 - h, w, h, 2, 0xFFFFEF00, 1);
    }

    /** UI label by id: menu words and button captions (/text/labels.txt). */
    public void drawLabel(Graphics g, int id, int x, int y)
    {
        if (id > 0 && id < labels.length) drawText(g, labels[id], x, y, 0xFFFFFFFF, 1);
    }

    /** Left soft-key caption. */
    public void drawCornerKey(Graphics g, int x, int y)
    {
        drawText(g, "Chọn", x, y, 0xFFFFFFFF, 1);
    }

    /** Right soft-key caption, ending at the right edge. */
    public void drawCornerKeyRight(Graphics g, int x, int y)
    {
        String s = labels[5];
        drawText(g, s, Math.min(x, Game.screenWidth - 1 - FONT.stringWidth(s)), y, 0xFFFFFFFF, 1);
    }

    // ---- shapes ----

    /** Filled box with a light border; a colour with alpha below 0xFF is blended. */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int argb)
    {
        if (w <= 0 || h <= 0) return;
        int a = argb >>> 24;
        if (a == 0 || a == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            blend(g, x, y, w, h, argb);
        }
        g.setColor(0xCEBDAD);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void blend(Graphics g, int x, int y, int w, int h, int argb)
    {
        // drawRGB is not clipped by every host: keep the box inside the clip
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth()), bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** Fade-in after a stage change: step 1 is black, step 20 clear. */
    public static void drawFade(Graphics g, int step)
    {
        int a = (20 - step) * 255 / 20;
        if (a > 0) blend(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), a << 24);
    }

    /** Selection frame, blinking between two colours. */
    public void drawCursor(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(tick % 8 < 4 ? 0xFFEF00 : 0xEF7300);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Button w x 16 with a UI label (0 = none). */
    public void drawButton(Graphics g, int x, int y, int w, int label, int selected)
    {
        drawPanel(g, x, y, w, 16, selected != 0 ? 0xFF0596E9 : 0xFF29292C);
        if (label > 0 && label < labels.length) {
            drawText(g, labels[label], x + (w - FONT.stringWidth(labels[label])) / 2, y + 2, 0xFFFFFFFF, 1);
        }
    }

    /** Gauge of w x h filled to value percent. */
    public static void drawGauge(Graphics g, int x, int y, int w, int h, int value, int argb)
    {
        int v = value < 0 ? 0 : value > 100 ? 100 : value;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(x, y, w * v / 100, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Volume bars 1..5, lit up to level. */
    public void drawLevelBar(Graphics g, int x, int y, int level)
    {
        for (int i = 0; i < 5; i++) {
            g.setColor(i < level ? 0x27EF00 : 0x455247);
            g.fillRect(x + i * 8, y + 12 - 3 * i, 6, 4 + 3 * i);
        }
    }

    public void drawLeftArrow(Graphics g, int x, int y)
    {
        g.setColor(0xFFEF00);
        g.fillTriangle(x, y + 5, x + 7, y, x + 7, y + 10);
    }

    public void drawRightArrow(Graphics g, int x, int y)
    {
        g.setColor(0xFFEF00);
        g.fillTriangle(x + 7, y + 5, x, y, x, y + 10);
    }

    /** Small arrow between the two sides of an exchange. */
    public void drawPip(Graphics g, int x, int y)
    {
        g.setColor(0xEF7300);
        g.fillTriangle(x + 4, y + 3, x, y, x, y + 6);
    }

    /** Icon of an item: a coloured square with the first letter of its name. */
    public void drawItemIcon(Graphics g, int id, int x, int y)
    {
        if (id <= 0) return;
        g.setColor(0x400000 * (id % 4) + 0x002000 * (id % 8) + 0x30 * (id % 5) + 0x202020);
        g.fillRect(x, y, 14, 14);
        g.setColor(0xCEBDAD);
        g.drawRect(x, y, 13, 13);
        if (id < itemNames.length && itemNames[id].length() > 0) {
            String c = itemNames[id].substring(0, 1);
            drawText(g, c, x + (14 - FONT.stringWidth(c)) / 2, y + (14 - lineHeight) / 2, 0xFFFFFFFF, 1);
        }
    }

    /** The w x h region at (sx, sy) of an image, drawn at (x, y); never leaves the region. */
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y)
    {
        if (img == null || w <= 0 || h <= 0) return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Tutorial pointer: an arrow bobbing towards its position. Types 0 down, 1 down-left, 2 up, 3 down-right. */
    static final class Pointer
    {
        public boolean active = false;
        private int type, x, y;

        public int getType()
        {
            return type;
        }

        public void setType(int t)
        {
            type = t;
        }

        public void reset()
        {
            active = true;
        }

        public void setPosition(int px, int py)
        {
            x = px;
            y = py;
        }

        public void draw(Graphics g, int ox, int oy)
        {
            if (!active) return;
            int dx = type == 1 ? -1 : type == 3 ? 1 : 0;
            int dy = type == 2 ? -1 : 1;
            int b = tick / 2 % 6;
            int tx = x - ox - dx * b, ty = y - oy - dy * b;
            int bx = tx - dx * 12, by = ty - dy * 12;
            g.setColor(0xFFEF00);
            g.fillTriangle(tx, ty, bx - dy * 6, by + dx * 6, bx + dy * 6, by - dx * 6);
            g.fillRect(bx - dx * 10 - 2, by - dy * 10 - 2, 5, 5);
        }
    }

    /** Sparkles turning around the points added. */
    static final class Sparkle
    {
        private final Vector points = new Vector();

        public void clear()
        {
            points.removeAllElements();
        }

        public void add(int x, int y)
        {
            points.addElement(new int[] { x, y });
        }

        public void draw(Graphics g, int ox, int oy)
        {
            for (int i = 0; i < points.size(); i++) {
                int[] p = (int[]) points.elementAt(i);
                for (int k = 0; k < 4; k++) {
                    int a = (tick + k * 2) % 8;
                    int r = 6 + (tick + k * 3) % 10;
                    int sx = p[0] - ox + STAR_X[a] * r / 12, sy = p[1] - oy + STAR_Y[a] * r / 12;
                    g.setColor(k % 2 == 0 ? 0xFFFFFF : 0xFFEF00);
                    g.drawLine(sx - 2, sy, sx + 2, sy);
                    g.drawLine(sx, sy - 2, sx, sy + 2);
                }
            }
        }
    }
}

package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    static byte volumeLevel;
    byte actionType;

    ScriptRunner gameData;
    MessageBox messageBox;

    ObjectList itemList = new ObjectList(20);

    static String menuItems[];

    int missionCount;
    int missionTimer;
    int actionCount;
    int actionNum;

    static int colorWhite = 0x00FFFFFF;
    static int shadeColor = 0x99FFFFFF;
    static boolean cheatEnabled = false;

    /**
     * Five key slots, each starting at -1.
     */
    byte[] keyStates = new byte[]{-1, -1, -1, -1, -1};
    byte dialogMode;
    byte speed = 1;
    byte cursorRow;
    boolean blocked2;
    TextWindow missionMenu;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int fontHeight = smallFont.getHeight();

    static int panelX;
    static int panelWidth;

    Image backgroundImage;
    Image imgGem;
    static Image digitsImage;
    static Image iconImage;
    static Image arrowDown;
    Image cornerImage;
    Image imgBox;
    static Image tileImage;
    static Image bottomPanel;
    static Image bgFrame;

    Boss boss;
    int pendingDirection;
    boolean fireHeld, hasKey;
    boolean isEquipOpen;
    static boolean isSoundEnabled;
    static boolean isVibrateOn;
    static boolean downHeld;
    static boolean isHintShown;
    static Actor hero;

    String message;

    boolean clearScreen;
    boolean textComplete;

    void drawStatusPanel(Graphics g, int y) {
        int x = panelX + 20;
        int w = panelWidth - 40;
        drawTiledFrame(g, bgFrame, x, y, w, 85, 2, false);

        if (messageBox != null) {
            messageBox.draw(g, x + 5, y + 5, 0xFFFFFFFF, 0);
        }
        // imgGem holds 8 cells. The left gem uses cell 6 when dialogMode is 0, else cell 2. The
        // right gem uses cell 7 when dialogMode is 1, else cell 3.
        int gs = imgGem.getWidth() >> 3;
        int gh = imgGem.getHeight();

        drawClippedImage(g, imgGem, x + 10, y + 68, (dialogMode == 0) ? gs * 6 : gs * 2, 0, gs, gh);
        drawClippedImage(g, imgGem, x + w - 10 - gs, y + 68, (dialogMode == 1) ? gs * 7 : gs * 3, 0, gs, gh);
    }

    void drawMenuItems(Graphics g) {
        int bw = imgBox.getWidth() / 6;
        int bh = imgBox.getHeight();
        int yStart = 15;
        int outerMargin = (240 - bw) >> 1;
        int gap = 10;
        int innerMargin = 8;
        int offsetY = 0;


        for (int i = 0; i < 6; i++) {
            // the third entry is only offered when the key is held outside map 998
            if (hasKey && ScriptRunner.getVariableValue("currentMap") != 998 || i != 2) {
                int boxX = panelX + (panelWidth >> 1) - bw;
                // baseY is a static shared with drawPanel, so both draw relative to the same
                // offset.
                int boxY = baseY + yStart + (i - offsetY) * (bh + gap);
                drawCornerFrame(g, bgFrame, boxX, boxY, bw * 2, bh + innerMargin, false);
                // The selected entry (actionType) uses tile column 0, the others column 1.
                if (i == actionType)
                    drawTiledBox(g, boxX, boxY, bw * 2, bh + innerMargin, 0);
                else
                    drawTiledBox(g, boxX, boxY, bw * 2, bh + innerMargin, 1);

                // Icons are taken from six equal cells of imgBox, one per entry.
                GraphicsUtil.drawRotatedImage(g, imgBox, bw * i, 0, bw, bh, 0, outerMargin + innerMargin, boxY + 5);
            } else {
                offsetY = 1;
            }
        }
    }

    static void drawTiledFrame(Graphics g, Image btmImg, int aX, int aY, int aW, int aH, int index, boolean backStyle) {
        int lineSize = 3;
        int x = aX, y = aY, w = aW, h = aH;

        // Tiles are inset 3 px inside a frame image, and 6 px for bottomPanel. With no frame
        // image, the fill covers the whole rectangle.
        if (btmImg != null) {
            x += lineSize;
            y += lineSize;
            w -= (lineSize << 1);
            h -= (lineSize << 1);
            if (bottomPanel != null && btmImg.equals(bottomPanel)) {
                x += lineSize;
                y += lineSize;
                w -= (lineSize << 1);
                h -= (lineSize << 1);
            }
            drawCornerFrame(g, btmImg, aX, aY, aW, aH, backStyle);
        }

        int tw = 16;
        int th = 16;
        int tCols = w / tw;
        int tRows = h / th;
        int cw = tw, ch = th;
        // Rounds up to whole tiles. The last column and row are cropped, e.g. w = 40 gives 3
        // columns, the last 8 px wide. A zero or negative size draws nothing.
        if (tCols * tw < w) {
            tCols++;
        }
        if (tRows * th < h) {
            tRows++;
        }


        for (int i = 0; i < (tCols * tRows); i++) {
            int px = (i % tCols);
            int py = (i / tCols);
            if (px == (tCols - 1))
                cw = w - (tw * (tCols - 1));
            else
                cw = tw;

            if (py == (tRows - 1))
                ch = h - (th * (tRows - 1));
            else
                ch = th;

            GraphicsUtil.drawRotatedImage(g, tileImage, index * tw, 0, cw, ch,
                    0, x + tw * px, y + th * py);
        }
    }

    static void drawTiledBox(Graphics g, int x, int y, int w, int h, int index) {
        int lineSize = 3;
        // Same tile fill as drawTiledFrame with a fixed 3 px inset and no border.
        x += lineSize;
        y += lineSize;
        w -= (lineSize << 1);
        h -= (lineSize << 1);
        int tw = 16;
        int th = 16;
        int tCols = w / tw;
        int tRows = h / th;
        int cw = tw, ch = th;
        if (tCols * tw < w) {
            tCols++;
        }
        if (tRows * th < h) {
            tRows++;
        }
        for (int i = 0; i < (tCols * tRows); i++) {
            int px = (i % tCols);
            int py = (i / tCols);
            if (px == (tCols - 1))
                cw = w - (tw * (tCols - 1));
            else
                cw = tw;

            if (py == (tRows - 1))
                ch = h - (th * (tRows - 1));
            else
                ch = th;

            GraphicsUtil.drawRotatedImage(g, tileImage, index * tw, 0, cw, ch,
                    0, x + tw * px, y + th * py);
        }
    }

    static void drawCornerFrame(Graphics g, Image img, int x1, int y1, int w, int h, boolean backStyle) {
        int cw = img.getWidth() / 2;
        int ch = img.getHeight();

        // The image holds a corner cell and an edge cell. A box no larger than one cell gets no
        // border.
        if (w <= cw || h <= ch) {
            return;
        }
        for (int i = 1; i < w / cw; i++) {
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 0, x1 + cw * i, y1);
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 3, x1 + cw * i, y1 + h - ch);
        }
        for (int i = 1; i < h / ch; i++) {
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 6, x1, y1 + ch * i);
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 5, x1 + w - cw, y1 + ch * i);

        }

        // Corners are drawn after the edges so they cover the edge tiles at the ends.
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 0, x1, y1);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 2, x1 + w - cw, y1);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 1, x1, y1 + h - ch);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 3, x1 + w - cw, y1 + h - ch);

    }


    static void drawNineSlice(Graphics g, Image image, int x, int y, int w, int h, int index) {
        int cw = image.getWidth() / 3;
        int ch = image.getHeight();
        // Index 9 draws only the border, with no tile fill.
        if (index != 9) {
            drawTiledBox(g, x, y, w, h, index);
        }
        if (w <= cw || h <= ch) {
            return;
        }

        // Edges stop one cell short of each end and leave that space to the corners.
        for (int i = 1; i < w / cw - 1; i++) {
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 3, x + cw * i, y);
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 0, x + cw * i, y + h - ch);
        }
        for (int i = 1; i < h / ch - 1; i++) {
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 5, x, y + ch * i);
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 6, x + w - cw, y + ch * i);
        }
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 5, x, y);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 3, x + w - cw, y);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 0, x, y + h - ch);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 2, x + w - cw, y + h - ch);
    }

    static void drawSlicedBar(Graphics g, Image img, int x, int y, int w, int h, int mode) {
        int cw = img.getWidth() / 3;
        int ch = img.getHeight();
        // Modes 0 and 1 repeat the middle cell across the width, other modes down the height. Only
        // modes 0 and 1 add end caps.
        if (mode < 2) {
            for (int i = 1; i < w / cw - 1; i++) {
                GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 3, x + cw * i, y);
            }
        } else {
            for (int i = 1; i < h / ch - 1; i++) {
                GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 5, x, y + ch * i);
            }
        }

        if (mode == 0) {
            GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 5, x, y);
            GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 3, x + w - cw, y);
        } else if (mode == 1) {
            GraphicsUtil.drawRotatedImage(g, img, 32, 0, cw, ch, 3, x, y);
            GraphicsUtil.drawRotatedImage(g, img, 32, 0, cw, ch, 1, x + w - cw, y);
        }

    }

    void drawMessage(Graphics g, int y, int h) {
        drawOutlinedString(g, message, 10, y - 2 - fontHeight, colorWhite, 0, smallFont);
        if (cornerImage != null) {
            g.setClip(240 - cornerImage.getWidth(), y - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight());
            g.drawImage(cornerImage, 240 - cornerImage.getWidth(), y - cornerImage.getHeight(), 0);
        }
        drawTiledFrame(g, bottomPanel, 0, y, 240, h, 0, false);
        if (textComplete) {
            // The arrow is placed at y 300, shifted by missionTimer.
            g.setClip(225, missionTimer + 300, arrowDown.getWidth(), arrowDown.getHeight());
            g.drawImage(arrowDown, 225, missionTimer + 300, 20 );

        }

        int margin = 10;
        // Centers two lines of fontHeight + 2 inside h. With fontHeight 14 and h 60: (60 - 32) / 2
        // + 1 = 15 below y.
        int defY = y + (h - (fontHeight + 2 << 1) >> 1) + 1;

        g.setClip(margin, defY, 240, 50);

        int lineGap = fontHeight;
        g.setColor(0xFFFFFFFF);

        // types out the current line, then the next one, one character per frame
        if (this.cursorRow == 0) {
            int len = menuItems[this.dialogState].length();
            if (this.charIndex <= len - 1) {
                this.charIndex++;
                GraphicsUtil.drawColorMarkupText(g, menuItems[this.dialogState].substring(0, this.charIndex), margin, defY + (0) * lineGap, 0xFFFFFFFF, 0);
            } else {
                // The stages are separate ifs, not else-if, so finishing one line moves into the
                // next stage in the same call and no frame is left blank.
                this.cursorRow++;
                this.charIndex = 0;
            }
        }
        if (this.cursorRow == 1) {
            GraphicsUtil.drawColorMarkupText(g, menuItems[this.dialogState], margin, defY + (0) * lineGap, 0xFFFFFFFF, 0);
            // With only one line left there is no second line to type, so the text counts as
            // complete at stage 1.
            if (menuItems.length - this.dialogState < 2) {
                textComplete = true;
            } else {
                int len = menuItems[this.dialogState + 1].length();
                if (this.charIndex <= len - 1) {
                    this.charIndex++;
                    GraphicsUtil.drawColorMarkupText(g, menuItems[this.dialogState + 1].substring(0, this.charIndex), margin, defY + (1) * lineGap, 0, 0);
                } else {
                    this.cursorRow++;
                    this.charIndex = 0;
                }
            }
        }
        if (this.cursorRow == 2) {
            textComplete = true;
            for (int i = 0; i < 2; i++) {
                int dy = defY + (i) * lineGap;
                if (i == 0)
                    GraphicsUtil.drawColorMarkupText(g, menuItems[this.dialogState + i], margin, dy, 0xFFFFFFFF, 0);
                else
                    GraphicsUtil.drawColorMarkupText(g, menuItems[this.dialogState + i], margin, dy, 0, 0);
            }
        }
    }


    void drawBackground(Graphics g) {
        if (clearScreen) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x00DBE4D6);
            // Fills a band of lines 2/3 px wider per row behind the image. Row 0 runs from x 111
            // to 129 at y -27.
            int startY = (320 - backgroundImage.getHeight() >> 1);
            for (int j = 0; j < startY + backgroundImage.getHeight(); j++) {
                g.drawLine(120 - j / 3 - 9, j - 27, 120 + j / 3 + 9, j - 27);
            }
            // (240 - width) >> 1 centers the image on a 240x320 screen, since - binds tighter than
            // >>.
            g.setClip(240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight());
            g.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);



        } else {
            g.setClip(240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight());
            g.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);

        }
    }

    int drawNumber(Graphics g, long value, int x, int y, int digit, int textColor) {
        // Negative values are shown as 0.
        if (value < 0) {
            value = 0;
        }
        int uval_number = 0;
        int gapBetweenNumbers = 0;
        // The digit strip holds 20 cells: 0-9 in one style, then 0-9 again, used when textColor is
        // 1 (offset by 10 cells).
        int numW = digitsImage.getWidth() / 20;
        int numH = digitsImage.getHeight();
        int digitCount = 1;
        long[] uval_num_n_10 = new long[]{value, 1};
        // Counts digits and builds the matching power of ten. For 305 this leaves {3, 100}: 3 is
        // drawn first, then 305/10%10 = 0 and 305/1%10 = 5.
        while (uval_num_n_10[0] > 9) {
            digitCount++;
            uval_num_n_10[0] /= 10;
            uval_num_n_10[1] *= 10;
        }
        // A number with more digits than the field allows is replaced by `digit` copies of icon 3.
        if (digitCount > digit) {
            for (int i = 0; i < digit; i++) {
                drawIcon(g, x + i * (numW + gapBetweenNumbers), y, 3);
            }
        } else {
            for (int i = 0; i < digitCount; i++) {
                if (i == 0) {
                    drawClippedImage(g, digitsImage, x, y, (int) ((textColor == 1) ? (uval_num_n_10[0] + 10) * numW : uval_num_n_10[0] * numW), 0, numW, numH);
                } else {
                    uval_num_n_10[1] /= 10;
                    drawClippedImage(g, digitsImage, x + i * (numW + gapBetweenNumbers), y, (int) ((textColor == 1) ? ((value / uval_num_n_10[1] % 10 + 10)) * numW : (value / uval_num_n_10[1] % 10) * numW), 0, numW, numH);
                }

            }

        }
        uval_number = ((numW + gapBetweenNumbers) * digitCount);

        return uval_number;
    }

    int drawIcon(Graphics g, int x, int y, int index) {
        int istep = 0;
        // The icon strip holds 4 equal cells. The cell width is returned so callers can advance x.
        int ix = iconImage.getWidth() / 4;
        int iy = iconImage.getHeight();
        istep = ix;
        drawClippedImage(g, iconImage, x, y, index * istep, 0, istep, iy);
        return istep;
    }

    int drawPair(Graphics g, int value1, int value2, int x, int y, int digit, int textColor) {
        int istep_u = 0, istep_l = 0;
        // Draws value1, icon 0, then value2, each advancing by the width returned by the previous
        // draw.
        istep_u = drawNumber(g, value1, x, y, digit, textColor);
        istep_l = drawIcon(g, (x + istep_u), y, 0);
        drawNumber(g, value2, x + istep_u + istep_l, y, digit, textColor);
        return (istep_u + istep_l) * 2;
    }

    void drawRatio(Graphics g, long numerator, long denominator, int x, int y, int digit, int textColor) {
        long val_ratio = numerator * 100;
        int digit2 = 1;
        int digitLeft = digit;
        while (digitLeft > 0) {
            digitLeft--;
            digit2 *= 10;
        }
        // Percentage with `digit` decimal places. For 1/3 and digit 2: 100/3 = 33, (100%3)*100/3 =
        // 33, drawn as 33, icon 2, 33, icon 1. A zero denominator shows 0.
        int val_fixer_integer = (int) (denominator == 0 ? 0 : val_ratio / denominator);
        int val_fixer_decimal = (int) (denominator == 0 ? 0 : val_ratio % denominator * digit2 / denominator);
        int dis1 = drawNumber(g, val_fixer_integer, x, y, 3, textColor);
        // With no fractional part, the separator and decimals are skipped and the closing icon
        // follows the integer part directly.
        int dis2 = val_fixer_decimal == 0 ? 0 : drawIcon(g, (x + dis1), y, 2);
        int dis3 = val_fixer_decimal == 0 ? 0 : drawNumber(g, val_fixer_decimal, (x + dis1 + dis2), y, digit, textColor);
        drawIcon(g, (x + dis1 + dis2 + dis3), y, 1);
    }

    void drawEmpty(Graphics g) {

    }

    void drawPanel(Graphics g) {
        if (missionMenu != null) {
            missionMenu.paint(g);
        }
        int aX = 5;
        int w = panelWidth;
        int aY = baseY;
        int h = 80;
        int x = (240 - w >> 1) + aX;
        int y = aY + 130;

        // The panel is centered horizontally, 80 px high, with its text 5 px in from the frame.
        drawTiledFrame(g, bgFrame, 240 - w >> 1, aY + 125, w, h, 0, false);
        if (messageBox != null) {
            messageBox.draw(g, x, y, 0xFFFFFFFF, 0);
        }
    }


    static final int
            DIR_UP = 0,
            DIR_DOWN = 1,
            DIR_LEFT = 2,
            DIR_RIGHT = 3;

    // Looks for a free side step when the hero is blocked, probing the tiles beside it.
    int findFreeDirection() {
        int xOff = 0, yOff = 0;
        int CI = 32;
        boolean f1 = false, f2 = false, f3 = false, f4 = false, f5 = false, f6 = false, f7 = false, f8 = false;

        // Probes isBlocked at 16 and 32 px to each side of the hero's center, both on the center
        // row and 16 px ahead in the facing direction. -CI >> 1 is -16, so DIR_DOWN checks 16 px
        // below.
        if (hero.direction == DIR_UP || hero.direction == DIR_DOWN) {
            f1 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) - CI, (hero.posY + (hero.sprite.height >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f2 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) - (CI >> 1), (hero.posY + (hero.sprite.height >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f3 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + CI, (hero.posY + (hero.sprite.height >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f4 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (CI >> 1), (hero.posY + (hero.sprite.height >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));

            f5 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) - CI, (hero.posY + (hero.sprite.height >> 1)));
            f6 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) - (CI >> 1), (hero.posY + (hero.sprite.height >> 1)));
            f7 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + CI, (hero.posY + (hero.sprite.height >> 1)));
            f8 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (CI >> 1), (hero.posY + (hero.sprite.height >> 1)));


            // The left side is tested before the right, so when both sides match, DIR_LEFT wins.
            // Any other facing value gives -1.
            if ((f1 && f5) && (f2 && f6)) {
                return DIR_LEFT;
            } else if ((f3 && f7) && (f4 && f8)) {
                return DIR_RIGHT;
            } else {
                return -1;
            }
        } else if (hero.direction == DIR_LEFT || hero.direction == DIR_RIGHT) {
            f1 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.height >> 1)) - CI);
            f2 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.height >> 1)) - (CI >> 1));
            f3 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.height >> 1)) + CI);
            f4 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.height >> 1)) + (CI >> 1));

            f5 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)), (hero.posY + (hero.sprite.height >> 1)) - CI);
            f6 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)), (hero.posY + (hero.sprite.height >> 1)) - (CI >> 1));
            f7 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)), (hero.posY + (hero.sprite.height >> 1)) + CI);
            f8 = boss.isBlocked((hero.posX + (hero.sprite.width >> 1)), (hero.posY + (hero.sprite.height >> 1)) + (CI >> 1));
            if ((f1 && f5) && (f2 && f6)) {
                return DIR_UP;
            } else if ((f3 && f7) && (f4 && f8)) {
                return DIR_DOWN;
            } else {
                return -1;
            }
        }

        return -1;

    }

    void moveCursor(int direction) {
        hero.setDirection(direction);
        int cur = tileIndex((hero.posX + (hero.sprite.width >> 1)), (hero.posY + (hero.sprite.height >> 1)));

        String label = boss.getLabel(cur);
        // damageTaken keeps the last tile, so a label's script loads only when the hero enters a
        // new tile, and only while ScriptRunner.state is 5.
        if (damageTaken != cur && ScriptRunner.state == 5)
            if (label != null) {
                if (!cheatEnabled) {
                    gameData.loadScript("/" + label);
                }
            }
        damageTaken = cur;

        // hero.range holds the requested direction so it can be restored after a side-step
        // attempt.
        hero.range = direction;
        clickCount = 0;

        byte hDir = -1;

        if (canMove(hero)) {
            fireHeld = false;
            hDir = hero.direction;
            clickCount++;
            hero.setDirection(hero.range);
        } else {
            // No side-step is tried on a labeled tile, while blocked2 is set or while the
            // equipment view is open.
            if (label != null || blocked2 || isEquipOpen) {
                pendingDirection = -1;
            } else {
                // fireHeld latches the side-step choice, so findFreeDirection runs once per
                // blocked stretch. A direct move clears the latch.
                if (!fireHeld) {
                    pendingDirection = findFreeDirection();
                    fireHeld = true;
                }
            }
            if (pendingDirection == -1) {
                hero.setDirection(hero.range);
            } else {
                hero.setDirection(pendingDirection);
                // A side-step only moves the hero if that direction also passes canMove. Otherwise
                // hDir stays -1 and nothing moves.
                if (canMove(hero)) {
                    hDir = hero.direction;
                }
            }
        }
        if (hDir != -1) {
            moveSelected(hDir);
            if (!cheatEnabled)
                shiftHistory();
        }
    }


    /**
     * Only one direction moves per call, checked in the order up, right, left, down. These flags
     * act as direction keys here.
     */
    void handleInput() {
        if (isSoundEnabled) {
            moveCursor(DIR_UP);
            return;
        }
        if (isHintShown) {
            moveCursor(DIR_RIGHT);
            return;
        }
        if (isVibrateOn) {
            moveCursor(DIR_LEFT);
            return;
        }
        if (downHeld) {
            moveCursor(DIR_DOWN);
        }

    }

    int dialogState;
    int cursor = 0;

    static int baseY;

    int charIndex;

    int clickCount;

    int keyCount;

    int damageTaken;
}

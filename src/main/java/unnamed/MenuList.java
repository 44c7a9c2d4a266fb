/*
 * Lays out, paints and drives a scrollable grid of text cells, optionally with an icon tile per
 * cell, and reports user actions to the game. The constructor sizes cells from the widest label,
 * computes how many rows the items need, resets the selection and takes focus. A single static
 * focusedList decides which list is active: paint highlights the selection only for that list.
 * handleInput moves selected and scrollRow in response to keys and then calls notifyAction. In
 * carousel mode the list instead cycles through six strips cut from the battle menu image.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList
{
  /**
   * Only one list is focused at a time, and activate on any list takes focus from the previous
   * one.
   */
  static MenuList focusedList;

  public String[] items;
  public int[] values = null;
  public int x;
  public int y;
  public int itemCount;
  /**
   * visibleRows and visibleCols size the window onto the item grid. Items are laid out row by row,
   * visibleCols per row.
   */
  public int visibleRows;
  public int visibleCols;
  public int cellWidth;
  public int cellHeight;

  int textColor   = -1;
  int textStyle   = 0;
  int selected    = -1;

  int scrollRow; /*first visible row*/
  int rowCount; /*number of rows needed for all items*/
  int sheetCols; /*tile columns in the icon sheet*/
  int sheetRows; /*tile rows in the icon sheet*/

  int[][] cells = new int[5][2];
  public boolean visible = true;
  public boolean enabled = true;
  public boolean leftAlign;
  /**
   * When false, moving past an edge jumps the selection to the opposite end. When true, the
   * selection stays at the edge.
   */
  boolean wrapAround;
  boolean hintShown;
  boolean plain;
  boolean closeOnKey;

  boolean drawFrame;
  boolean fullBackground;
  boolean boxed;
  boolean reversed;
  public Image image; /*icon image */
  int bgIndex = 2;
  /**
   * One tile number per item, read row by row from the icon sheet. A negative entry draws no icon.
   */
  byte[] tileIndices; /*tile index per item*/

  /**
   * Both layout and the minimum width are applied before reset and activate, so a new list always
   * starts focused with item 0 selected.
   */
  public MenuList(String description, String[] labels, int posX, int posY, int rows, int cols, int minCellSize)
  {
    int optionCount = 0;
    items = labels;
    if (labels == null)
    {
      optionCount = 0;
    }
    else
    {
      optionCount = labels.length;
    }

    layout(optionCount, posX, posY, rows, cols);
    if (cellWidth < minCellSize)
    {
      cellWidth = minCellSize;
    }
    reset();
    activate();
  }

  /**
   * cols must be nonzero, because it divides optionCount. The cell width is the widest label plus
   * 2 pixels.
   */
  private void layout(int optionCount, int posX, int posY, int rows, int cols)
  {
    x               = posX;
    y               = posY;
    visibleRows     = rows;
    visibleCols     = cols;
    cellWidth  = 0;
    if (items != null)
    {
      for (int index = 0; index < items.length; index++)
      {
        if (GameCanvas.smallFont.stringWidth(items[index]) > cellWidth)
        {
          cellWidth = GameCanvas.smallFont.stringWidth(items[index]);
        }
      }
    }
    cellWidth += 2;
    cellHeight   = GameCanvas.fontHeight + 2;

    // carousel is still false when the constructor calls this, so a new list gets itemCount equal
    // to its label count.
    if (carousel)
    {
    	itemCount = 6;
    }
    else
    {
    	itemCount = optionCount;
    }

    // This rounds up to whole rows: 7 items in 3 columns gives 7 / 3 = 2, and 6 < 7 bumps it to 3.
    rowCount   = optionCount / visibleCols;
    if (rowCount * visibleCols < optionCount)
    {
    	rowCount++;
    }
  }

  public void reset()
  {
    scrollRow = 0;
    selected  = 0;
  }

  protected final void notifyAction(int actionType, int selectedIndex)
  {
    GameMidlet.game.onMenuAction(this ,actionType, selectedIndex);
  }

  public void activate()
  {
    focusedList = this;
  }

  public boolean isActive()
  {
    return focusedList == this;
  }

  public void centerX()
  {
    // Subtraction binds tighter than the shift, so this is (240 - width) / 2. A grid 100 wide gets
    // x = 70.
    x = 240 - gridWidth() >> 1;
  }

  public void centerY()
  {
    y = 320 - gridHeight() >> 1;
  }

  public int gridWidth()
  {
    return cellWidth * visibleCols;
  }

  public int gridHeight()
  {
    return cellHeight * visibleRows;
  }

  public void paint(Graphics g)
  {
    // Rows are separated by a 5 pixel gap unless the list is plain or boxed.
    int offsetY = 5;
    if (plain ||boxed)
    {
      offsetY = 0;
    }

    //draw background
    if (fullBackground)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      GameCanvas.drawNineSlice(g, GameCanvas.gmBgFrame, 0, 0, 240, 320, bgIndex);
    }

    if (drawFrame)
    {
      //draw frame
      int padding = 15;
      // The frame starts half the padding (7 px) above and to the left of the grid and is clamped
      // to the 240 by 320 area. Its height drops the gap after the last row: 3 rows of height 14
      // give 19 * 3 - 5 + 15 = 67.
      int frameWidth = cellWidth * visibleCols + padding;
      int frameHeight = (cellHeight + offsetY) * visibleRows - offsetY + padding;

      GameCanvas.drawTiledFrame(g, GameCanvas.bgFrame,
                                (x - padding / 2) < 0 ? 0 : x - padding / 2,
                                (y - padding / 2) < 0 ? 0 : y - padding / 2,
                                frameWidth > 240 ? 240 : frameWidth,
                                frameHeight > 320 ? 320 : frameHeight, 0, false);
    }

    if (carousel)
    {
      g.setColor(-1);
      // The strip image holds six equal bands stacked vertically. Each band is drawn 1 pixel
      // further apart than its height.
      int cellH = BattleScene.fightMenuImage.getHeight() / 6;

      for (int index = 0; index < 6; index++)
      {
        if (scrollRow < 6)
        {
          //the selected entry is shifted to the left
          GraphicsUtil.drawRotatedImage(g, BattleScene.fightMenuImage, 0, cellH * index,
                                        BattleScene.fightMenuImage.getWidth(), cellH, 0,
                                        (scrollRow == index) ? x - 22 : x + 3, y + (cellH + 1) * index);
        }
        else
        {
          GraphicsUtil.drawRotatedImage(g, BattleScene.fightMenuImage, 0, cellH * (scrollRow - 2 + index),
                                        BattleScene.fightMenuImage.getWidth(), cellH, 0,
                                        x, y + (cellH + 1) * index);

        }
      }
    }
    else
    {
      // Only the rows from scrollRow to scrollRow + visibleRows - 1 are drawn. cursor is the item
      // index of each cell: row 2, column 1 of a 3-column grid gives 7.
      for (int row = this.scrollRow; row < this.scrollRow + visibleRows; row++)
      {
        for (int col = 0; col < visibleCols; col++)
        {
          int slotX;
          // Reversed lists grow leftward from x, so column 1 sits one cell width left of column 0.
          if (reversed)
          {
            slotX = x - cellWidth * col;
          }
          else
          {
            slotX = x + cellWidth * col;
          }
          int slotY = y + (cellHeight + offsetY) * (row - this.scrollRow);
          int cursor = row * visibleCols + col;
          // Icons are drawn only for cells that have a tile entry, and sheetCols and sheetRows
          // must be nonzero whenever image is set.
          if ((image != null) && (cursor < tileIndices.length))
          {
            if (boxed)
            {
              GameCanvas.drawCornerFrame(g,
                                         GameCanvas.bgFrame,
                                         x - cellWidth * tileIndices.length,
                                         slotY - 6,
                                         cellWidth * (tileIndices.length + 1) + 6,
                                         cellHeight + 6, false);
            }
            else if (reversed)
            {
              GameCanvas.drawCornerFrame(g,
                                         GameCanvas.bgFrame,
                                         x - 28,
                                         slotY - 6,
                                         cellWidth * (tileIndices.length + 1) + 6,
                                         cellHeight + 6, false);
            }

            if ((selected == cursor) && isActive())
            {
              GameCanvas.drawCornerFrame(g,
                                         GameCanvas.bgFrame,
                                         slotX - 3,
                                         slotY - 3,
                                         cellWidth, cellHeight, false);
            }

            //draw the icon tile
            if (tileIndices[cursor] >= 0)
            {
              // The tile is cut from a sheetCols by sheetRows grid. With 4 columns, tile 6 comes
              // from column 6 % 4 = 2, row 6 / 4 = 1.
              GraphicsUtil.drawRotatedImage(g, image,
                                            tileIndices[cursor] % sheetCols * (image.getWidth() / sheetCols),
                                            tileIndices[cursor] / sheetCols * (image.getHeight() / sheetRows),
                                            image.getWidth() / sheetCols,
                                            image.getHeight() / sheetRows, 0, slotX, slotY);
            }
          }

          if (items != null)
          {
            int offsetX = 0;
            g.setColor(0);
            if (image != null)
            {
              // With icons, the label moves right by one tile width plus 3 pixels.
              offsetX += image.getWidth() / sheetCols + 3;
            }

            if ((enabled) && (selected == cursor) && (focusedList == this))
            {
              GameCanvas.drawCornerFrame(g,
                                         GameCanvas.bgFrame,
                                         slotX + offsetX - 3, slotY - 3,
                                         cellWidth + 6, cellHeight + 6, false);
            }

            if (cursor < items.length)
            {
              if (!plain)
              {
                if ((selected == cursor) && (focusedList == this))
                {
                  // The selected and unselected cells use tiled styles 1 and 0. The two styles
                  // swap when BattleScene.state is 6.
                  if (BattleScene.state == 6)
                  {
                    GameCanvas.drawTiledFrame(g, null,
                                              slotX + offsetX, slotY,
                                              cellWidth, cellHeight, 1, false);
                  }
                  else
                  {
                    GameCanvas.drawTiledFrame(g, null,
                                              slotX + offsetX, slotY,
                                              cellWidth, cellHeight, 0, false);
                  }
                }
                else
                {
                  if (BattleScene.state == 6)
                  {
                    //draw frame
                    GameCanvas.drawTiledFrame(g,null,
                                                slotX + offsetX, slotY,
                                                cellWidth, cellHeight, 0, false);
                  }
                  else
                  {
                    GameCanvas.drawTiledFrame(g, null,
                                              slotX + offsetX, slotY,
                                              cellWidth, cellHeight, 1, false);
                  }
                }
              }

              g.setFont(GameCanvas.smallFont);

              // The label is centered vertically in the cell, and the clip limits it to the cell.
              // Left-aligned labels sit 5 px in, while others are centered horizontally using
              // (cellWidth - textWidth) / 2.
              if (leftAlign)
              {
                g.setClip(slotX + offsetX + 5, slotY + (cellHeight - GameCanvas.smallFont.getHeight() >> 1),cellWidth, cellHeight);
                GraphicsUtil.drawText(g, items[cursor],
                                      slotX + offsetX + 5,
                                      slotY + (cellHeight - GameCanvas.smallFont.getHeight() >> 1),
                                      textColor, textStyle);
              }
              else
              {
                g.setClip(slotX + offsetX + ( (cellWidth -
                                                 GameCanvas.smallFont.stringWidth(items[cursor])) >> 1),
                          slotY + (cellHeight - GameCanvas.smallFont.getHeight() >> 1),
                          cellWidth+5, cellHeight);
                GraphicsUtil.drawColorCodedText(g, items[cursor],
                                                slotX + offsetX +
                                                ( (cellWidth -
                                                   GameCanvas.smallFont.stringWidth(items[cursor])) >> 1),
                                                slotY + (cellHeight - GameCanvas.smallFont.getHeight() >> 1),
                                                textColor, textStyle);
              }
              // The label's clip is given back to the whole screen for what is drawn next.
              g.setClip(0, 0, 240, 320);

              //arrow showing that the list can scroll up
              if ( (this.scrollRow > 0) && (row == this.scrollRow))
              {
                // The arrow image is drawn with transform 1 to point up. It bobs 0 to 2 px as
                // uiTick advances.
                GraphicsUtil.drawRotatedImage(g, GameCanvas.arrowDown,
                                              0, 0, GameCanvas.arrowDown.getWidth(),
                                              GameCanvas.arrowDown.getHeight(), 1,
                                              slotX + offsetX + cellWidth / 2 - 9,
                                              slotY + cellHeight - 31 - GameCanvas.uiTick / 2 % 3);
              }
              //arrow showing that the list can scroll down
              if ( ((this.scrollRow + visibleRows) * visibleCols < items.length) &&
                  (row == this.scrollRow + visibleRows - 1))
              {
                GraphicsUtil.drawRotatedImage(g, GameCanvas.arrowDown,
                                              0, 0,
                                              GameCanvas.arrowDown.getWidth(),
                                              GameCanvas.arrowDown.getHeight(), 0,
                                              slotX + offsetX + cellWidth / 2 - 9,
                                              slotY+cellHeight-1+ GameCanvas.uiTick/2 % 3);
              }
            }
          }
        }
      }
    }
    if (hintShown)
    {
      // tickCount advances once per paint while the hint is shown. It drives the blink and the bob
      // below.
      tickCount++;
      if (GameCanvas.taskHintMode)
      {
        GameCanvas.drawOutlinedString(g, "\u4efb\u52a1\u63d0\u793a",
                                      x, y-GameCanvas.smallFont.getHeight()-10 , 0, -1, GameCanvas.smallFont);
        // The second string is skipped on every paint where tickCount is a multiple of 20, so it
        // blinks briefly once per 20 paints.
        if (tickCount % 20 != 0)
        {
          GameCanvas.drawOutlinedString(g, "\u6309\u8fd4\u56de\u952e\u8fd4\u56de",
                                        (240-GameCanvas.smallFont.stringWidth("\u6309\u8fd4\u56de\u952e\u8fd4\u56de"))>>1,
                                        y+gridHeight()+10,0, -1, GameCanvas.smallFont);
        }
      }
      else
      {
        // Without task hints, a bobbing arrow is centered horizontally just under the grid.
        GraphicsUtil.drawRotatedImage(g, GameCanvas.arrowDown,
                                      0, 0,
                                      GameCanvas.arrowDown.getWidth(),
                                      GameCanvas.arrowDown.getHeight(), 0,
                                      (240 - GameCanvas.arrowDown.getWidth()) >> 1,
                                      y+gridHeight()-1 + (tickCount>>1) % 3);
      }
    }
   }
  int tickCount;
  /**
   * Returns -1 when the list is empty or the selection is at or past itemCount. Otherwise it
   * returns selected unchanged.
   */
  public int getSelectedIndex()
  {
    if ( (itemCount > 0) && (selected < itemCount))
    {
      return selected;
    }
    return -1;
  }

  /**
   * Each direction check is independent, so several can apply in one call. Each direction sends
   * action type 1 even when the selection did not move, and the first check sends type 0.
   */
  public void handleInput()
  {
    if (enabled)
    {
      if ( (GameCanvas.isAnyKeyPressed()) &&
           ( (getSelectedIndex() >= 0) || (getSelectedIndex() < itemCount)))
      {
        notifyAction(0, getSelectedIndex());
      }

      // process up arrow key
      if (GameCanvas.isUpPressed())
      {
        if (carousel)
        {
          // The carousel cycles scrollRow through 0..5, wrapping 0 to 5, and the selection always
          // equals it.
          if (scrollRow <= 0)
          {
            scrollRow = 5;
          }
          else
          {
            scrollRow--;
          }
          selected = scrollRow;
        }
        else
        {
          if (rowCount > 1)
          {
            // Scroll up first if the selection sits on the top visible row, then move the
            // selection up one row.
            if (scrollRow > 0 && (selected/visibleCols-scrollRow) <= 0)
            {
              scrollRow--;
            }
            if (selected >= visibleCols)
            {
              selected -= visibleCols;
            }
            else if (!wrapAround)
            {
              // Jumps to the same column in the last row, or to the last item if that row is
              // shorter. With 8 items in 3 columns the last index is 7 in column 1, so column 0
              // maps to 7 + 0 - 1 = 6.
              int col   = selected % visibleCols;
              int col2  = (itemCount - 1) % visibleCols;
              if (col >= col2)
              {
                selected = itemCount - 1;
              }
              else
              {
              	selected = (itemCount - 1) + col - col2;
              }
              if (visibleRows > rowCount)
              {
                scrollRow = 0;
              }
              else
              {
                scrollRow = rowCount - visibleRows;
              }
            }
          }
        }
        notifyAction(1, getSelectedIndex());
      }

      // process down arrow key
      if (GameCanvas.isDownPressed())
      {
        if (carousel)
        {
          if (scrollRow >= 5)
          {
            scrollRow = 0;
          }
          else
          {
            scrollRow++;
          }
          selected = scrollRow;
        }
        else
        {
          if (rowCount > 1)
          {
            // Scroll down only when rows remain below the window and the selection is on its last
            // visible row.
            if (rowCount - scrollRow > visibleRows && (selected / visibleCols - scrollRow) >= visibleRows - 1)
            {
              scrollRow++;
            }
            selected += visibleCols;
            if (selected > itemCount - 1)
            {
              if (!wrapAround)
              {
                scrollRow = 0;
                // Past the end, the selection wraps to the same column of the top row. With 7
                // items in 3 columns, index 4 + 3 = 7 exceeds 6 and becomes 7 % 3 = 1. The scroll
                // reset here overrides any scroll step made above.
                selected %= visibleCols;
              }
              else
              {
              	selected -= visibleCols;
              }
            }
          }
        }
        notifyAction(1, getSelectedIndex());
      }

      // process left arrow key
      if (GameCanvas.isLeftPressed())
      {
        if (!carousel)
        {
          if (visibleCols > 1)
          {
            if (selected >= 1)
            {
              selected--;
              // Landing in the last column means the step crossed into the previous row. A
              // wrapAround list undoes the step, and any other list scrolls up when that row is in
              // the upper half of the window.
              if (selected % visibleCols == visibleCols - 1)
              {
                if (wrapAround)
                {
                  selected++;
                }
                else
                {
                  if (rowCount > visibleRows && (selected / visibleCols - scrollRow) <= visibleRows / 2 &&
                      scrollRow > 0)
                  {
                    scrollRow--;
                  }
                }
              }
            }
            else if (!wrapAround)
            {
            	// Stepping left from item 0 jumps to the last item and scrolls so the final rows
            	// are visible.
            	selected = itemCount - 1;
            	if(rowCount > visibleRows){
            		scrollRow = rowCount - visibleRows;
            	}
            	else
            	{
                  scrollRow = 0;
            	}
            }
          }
        }
        notifyAction(1, getSelectedIndex());
      }
      // process right arrow key
      if (GameCanvas.isRightPressed())
      {
        if (!carousel)
        {
          if (visibleCols > 1)
          {
            if (selected < itemCount - 1)
            {
              selected++;
              if (wrapAround)
              {
                // Landing in column 0 means the step crossed into the next row, so a wrapAround
                // list undoes it.
                if (selected % visibleCols == 0)
                {
                  selected--;
                }
              }
              else
              {
                // Scroll down once the selection reaches the lower half of the window while rows
                // remain below it.
                if (rowCount - scrollRow > visibleRows && (selected / visibleCols - scrollRow) >= visibleRows / 2)
                {
                  scrollRow++;
                }
              }
            }
            else if (!wrapAround)
            {
            	selected = 0;
            	scrollRow = 0;
            }
          }
        }
        notifyAction(1, getSelectedIndex());
      }
    }
  }
  /**
   * Switches paint and the up and down keys to the six-strip menu. In this mode the left and right
   * keys only notify.
   */
  boolean carousel;
  int gap=5;
}

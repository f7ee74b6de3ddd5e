/*
 * Draws a menu of text labels, icons or both as a grid of cells on the game canvas and moves a
 * cursor through it on key presses. A constructor sets the layout through initLayout. paint draws
 * the frame, wrapped title, visible rows, cursor highlight and hint. handleKey moves the cursor
 * and scroll window and reports a confirmed choice to the game canvas through fireSelect. The
 * static focusedGrid marks the one grid that shows its cursor. frameCount, counted up by paint and
 * reset by resetScroll, drives a short opening animation and delays key handling. Many positions
 * depend on Game.currentState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionGrid
{
  public String labels[];
  public String[] hints;
  public Image icons[];
  public int originX, originY;
  public int visibleRows, columns, cellWidth, cellHeight;
  /**
   * cursor is an item index, row * columns + column; firstRow is the first row shown; rowCount is
   * the number of rows needed to hold itemCount items.
   */
  int cursor = -1, firstRow, rowCount;
  /**
   * Matters only when Game.currentState is 19: false places the frame at originX and labels at the
   * cell x; true places them at a fixed x.
   */
  public boolean leftAligned = true;
  /**
   * When false, handleKey ignores every key, no panel is drawn behind the selected label and every
   * label uses the dark colour.
   */
  public boolean active = true;
  public boolean showFrame = true;
  // title wrapped into lines, or null when there is no title
  public String[] titles = null;
  /**
   * When set, paint clips cell drawing to the grid's inner area, and animateScroll is allowed to
   * move the view.
   */
  public boolean clipped;
  int scrollPixels; // used for animation
  public int itemCount;
  /**
   * Shared by all grids: only the grid stored here draws its cursor, and focus() replaces it.
   */
  static SelectionGrid focusedGrid;
  public byte textAlign;
  public final static byte MODE_CENTER = 1;
  int textColor = 0xffffff;
  boolean visible;

  boolean stopAtEdges;
  int gap = 2;
  /**
   * Optional absolute positions indexed by row, not by item; when set, icons and the cursor box
   * are drawn there instead of in the computed cells.
   */
  int xPos[];
  int yPos[];
  /**
   * While true, setVisible recenters the grid horizontally, so a manually set originX is
   * overwritten on each call.
   */
  boolean autoCenter = true;
  boolean imageCursor;
  /**
   * Element 0 is drawn behind every icon, and element 1 marks the cursor's icon in place of a
   * panel.
   */
  Image cursorImages[];
  public boolean clearOnSelect = false;
  
  /**
   * Colours the last label: -1 uses Game.negativeColor, 1 uses Game.positiveColor, and other
   * values leave the normal colour.
   */
  public byte lastItemState;
  public boolean enabled = true;
  public boolean dirty = false;
  /**
   * Numbers drawn over icons: item i shows values[Game.itemSlots[i][0]], so itemSlots needs a row
   * for every icon shown.
   */
  public int[] values = null;
  /**
   * Item index whose selection is refused and whose label is not darkened; the default -2 matches
   * no index the cursor can hold.
   */
  public byte disabledIndex = -2;

  /**
     Creates a text grid; a non-null title is wrapped to the grid width. */
  public SelectionGrid(String title, String[] labels, int originX, int originY,
                       int visibleRows, int columns, int cellWidth)
  {
    // labels may be null, which gives a grid of zero items. cellWidth is set after initLayout
    // because initLayout resets it to 35, and before the title is wrapped because the wrap width
    // depends on it.
    this.labels = labels;
    initLayout((this.labels == null) ? 0 : this.labels.length,
               originX, originY, visibleRows, columns);
    this.cellWidth = cellWidth;
    if (title != null)
    {
        titles = Game.wrapText(title, getGridWidth() - 16);
    }
    resetScroll();
    focus();
  }
  
   /**
    * Draws Game.cursorArrow beside the cursor's row instead of a box; setPositions must be called
    * first, because the arrow is placed from xPos and yPos.
    */
   public void useImageCursor()
  {
     showFrame = false;
     imageCursor = true;
    }
  
  public SelectionGrid(Image[] icons,
                       int x, int y, int visibleRows, int columns)
  {
    // icons must not be null. Unlike the text constructor, this keeps the default 35 by 20 cells
    // and neither focuses the grid nor makes it visible.
    this.icons = icons;
    initLayout(this.icons.length, x, y, visibleRows, columns);
    resetScroll();
  }

  public void centerHorizontally()
  {
    // For example, 3 columns of 35 pixels give a width of 113; on a screen 240 pixels wide,
    // originX becomes (240 - 113) / 2 = 63.
    originX = (GameCanvas.screenWidth - getGridWidth()) / 2;
  }

 public void centerVertically()
  {
    originY = (GameCanvas.screenHeight - getGridHeight()) / 2;
  }
  
  public void alignLeftCentered()
  {
    originX = 0;
    originY = (GameCanvas.screenHeight - getGridHeight()) / 2;
  }
  
  public void setPositions(int[] xs, int[] ys)
  {
    xPos = xs;
    yPos = ys;
  }
  
  public int getGridWidth()
  {
    return cellWidth * columns + 8;
  }

  public int getGridHeight()
  {
    // Counts 14 pixels per title line plus 16 of padding; 4 visible rows of 20 and 2 title lines
    // give 80 + 28 + 16 = 124.
    int titleLines = 0;
    if (titles != null)
      titleLines = 14 * titles.length;
    return cellHeight * visibleRows +
      titleLines + 16;
  }

  private void initLayout(int itemCount, int x, int y, int visibleRows, 
                          int columns)
  {
    this.originX = x;
    this.originY = y;
    this.visibleRows = visibleRows;
    this.columns = columns;
    // Every grid starts with 35 by 20 pixel cells; callers change cellWidth or cellHeight
    // afterwards.
    cellWidth = 35;
    cellHeight = 20;
    this.itemCount = itemCount;
    // rowCount rounds up: 7 items in 3 columns give 7 / 3 = 2, and since 2 * 3 < 7 a third,
    // partial row is added. columns must be above zero or the division throws.
    rowCount = itemCount / this.columns;
    if (rowCount * this.columns < itemCount)
      ++rowCount;
  }

  public void resetScroll()
  {
    // Resetting frameCount replays the opening animation and the key delay; the cursor returns to
    // item 0 at the top of the view.
    frameCount = firstRow = 0;
    cursor = firstRow;
  }

  protected final void fireSelect(int command, int param)
  {
    // handleKey sends command 0 with the item index on confirm; the grid passes itself so the
    // canvas can tell grids apart.
    GameMidlet.gameCanvas.onEvent(this, command, param);
  }

  public void focus()
  {
    focusedGrid = this;
    setVisible(true);
  }

  public void setVisible(boolean v) 
  {
    if (autoCenter)
      centerHorizontally();
    visible = v;
  }

  public boolean isFocused()
  {
    return focusedGrid == this;
  }
  /**
   * frameCount counts paint calls and is capped at 10; captionOffset pushes the title and cells
   * further down.
   */
  public int frameCount, captionOffset;
  public void paint(Graphics g)
  {
    // The count rises before the visibility check, so a hidden grid also uses up the animation
    // frames and the key delay.
    ++frameCount;
    if (frameCount >= 10)
      frameCount = 10;
    int border, captionHeight;
    if (visible == false)
      return;
    // Each title line takes 18 pixels, plus 2 in total; 2 lines with captionOffset 0 give 38
    // pixels above the first row.
    captionHeight = (titles == null) ? 0 : 2 + titles.length * 18;
    captionHeight += captionOffset;
    if (showFrame)
    {
      border = 8;
      if (visibleRows == 0 || columns == 0 || labels == null)
        border = 6;
      // opening animation: a small frame grows over the first frames
      if (frameCount <= 2)
      {
        // The first paint draws a panel one sixth of the full frame size and the second paint one
        // a quarter, both centred on the full frame, and each returns without drawing content. For
        // example, a fullWidth of 117 gives 19, then 29. In states 19, 32 and 40 nothing is drawn
        // in these frames.
        int fullWidth = columns * cellWidth + 12;
        int fullHeight = visibleRows * cellHeight + border + captionHeight + 6;
        int openWidth = fullWidth / 6;
        if (frameCount == 2)
          openWidth  = fullWidth / 4;
        int openHeight = fullHeight / 6;
        if (frameCount == 2)
          openHeight = fullHeight / 4;
        if(Game.currentState != 19
           && Game.currentState != 32 && Game.currentState != 40)
          Game.drawPanel(g, originX - 2 + (fullWidth - openWidth) / 2, originY - 2 + (fullHeight - openHeight) / 2, openWidth, openHeight, 
                 true);
        return;
      }
       // Frame placement depends on state. States 32 and 40 put the frame at x 2, raised by 32
       // minus a cell height. State 19 raises it by 32 and uses x 2 when leftAligned. Other states
       // frame the cells with a 2-pixel margin.
       if(Game.currentState == 32 || Game.currentState == 40)
       {
            Game.drawPanelWithImages(g, Game.panelFrameImages, 2, originY - 32 + cellHeight,
                   columns * cellWidth, visibleRows * cellHeight + border + captionHeight, 
                   true);
       }
       else if(Game.currentState == 19)
       {
           if(!leftAligned)
               Game.drawPanelWithImages(g, Game.panelFrameImages, originX, originY - 32,
                   columns * cellWidth, visibleRows * cellHeight + border + captionHeight, 
                   true);
          else
              Game.drawPanelWithImages(g, Game.panelFrameImages, 2, originY - 32,
                   columns * cellWidth, visibleRows * cellHeight + border + captionHeight, 
                   true);
       }
       else if(Game.currentState == 14)
           Game.drawPanelWithImages(g, Game.panelFrameImages, originX - 2, originY - 2,
                columns * cellWidth + 12, visibleRows * cellHeight + border + captionHeight + 6, 
                true);
       else
           Game.drawPanelWithImages(g, Game.panelFrameImages, originX - 2, originY - 2,
                columns * cellWidth + 12, visibleRows * cellHeight + border + captionHeight + 6, 
                true);
    }
    if (titles != null) 
    {
      // Each title line is drawn twice, first in black one pixel right and down, then in
      // textColor, which gives a shadow.
      for (int i = 0; i < titles.length; ++i)
      {
        g.setColor(0);
        Game.textRenderer.drawString(titles[i], originX + 4 + 4, 
                      originY + i * 18 + 5 + captionOffset, 
                      0xff000000, g);
        g.setColor(textColor);
        Game.textRenderer.drawString(titles[i], originX + 4 + 3, 
                      originY + i * 18 + 4 + captionOffset, 
                      0xffffffff, g);
      }
    }
    if (clipped)
      g.setClip(originX + 3, originY + 3, getGridWidth() - 6, getGridHeight() - 6);
    int i;
    int row;
    int col;
    int cellX, cellY;
    // Only rows firstRow to firstRow + visibleRows - 1 are drawn. Item indexes run row by row, so
    // row 2, column 1 of a 3-column grid is item 7. Cells past the last item are skipped by the
    // length checks below.
    for (row = firstRow; row < (firstRow + visibleRows); ++row) 
    {
       for (col = 0; col < columns; ++col)
       {
         cellX = originX + cellWidth * col;
         cellY = originY + cellHeight * (row - firstRow);
         i = row * columns + col;
         int markerColor = -1;
         if (icons != null)
         {
              if(i < icons.length)
              {
                  if(cursorImages != null)
                    GameCanvas.drawImageIfPresent(g, cursorImages[0],
                             cellX + (cellWidth - icons[i].getWidth() -1) / 2, 
                             cellY + captionHeight - scrollPixels + (cellHeight - icons[i].getHeight() - 1) / 2);
                  
                 // The cursor highlight goes under the icon: a panel 5 pixels larger than the
                 // icon, or cursorImages[1] when set. A cursor on a missing icon gets a panel the
                 // size of the cell.
                 if (cursor == i && focusedGrid == this && imageCursor == false) 
                 {
                     if (icons[i] != null) 
                    {
                         if(cursorImages == null)
                            Game.drawPanel(g, cellX + 2 + (cellWidth - icons[i].getWidth() - 1) / 2, 
                                       cellY + captionHeight - scrollPixels + 2 + (cellHeight - icons[i].getHeight() - 1) / 2, 
                                  icons[i].getWidth() + 5, icons[i].getHeight() + 5, 
                                  false);
                         else
                            GameCanvas.drawImageIfPresent(g, cursorImages[1],
                                    cellX + (cellWidth - icons[i].getWidth() - 1) / 2, 
                                           cellY + captionHeight - scrollPixels + (cellHeight - icons[i].getHeight() - 1) / 2);
                     } 
                     else 
                     {
                       Game.drawPanel(g, cellX + 4, 
                                  cellY + captionHeight - scrollPixels + 3, cellWidth, cellHeight, 
                              true);
                    }
                  }
                  if (cursor == i && focusedGrid == this) 
                  {
                    g.setColor(Game.cursorColor);
                   // An image cursor draws the arrow 8 pixels left of the row's stored position;
                   // otherwise a 20 by 20 rounded box is drawn there, but only when positions
                   // exist.
                   if(imageCursor)
                      GameCanvas.drawImageIfPresent(g, Game.cursorArrow, xPos[row] - 8, yPos[row]);
                   else
                   {
                      if(xPos != null)
                        g.drawRoundRect(xPos[row], yPos[row], 20, 20, 3, 3);
                   }
                 }
                 if(xPos == null)
                 {
                     if(icons[i] != null)
                     {
                            // Without labels the icon is centred in its cell; with labels it stays
                            // at the left so the text can follow it.
                            int iconInset = 0;
                            if(labels == null)
                                iconInset = (cellWidth - icons[i].getWidth() - 1) / 2;
                            GameCanvas.drawImageIfPresent(g, icons[i], cellX + 5 + iconInset,
                                             cellY + captionHeight - scrollPixels + 5 + (cellHeight - icons[i].getHeight() - 1) / 2);

                            if(values != null)
                            {
                                GameCanvas.drawNumberString(g, Game.digitImage, 
                                   values[Game.itemSlots[i][0]] + "", cellX + 14 
                                  + (cellWidth - icons[i].getWidth() - 1) / 2, 
                                            cellY + captionHeight - scrollPixels + 15 
                                        + (cellHeight - icons[i].getHeight() - 1) / 2, 
                                    0x6, 0);
                            }
                      // markerColor is always -1 at this point, so the marker square below is never filled.
                      g.setColor(markerColor);
                      if(markerColor > 0 && markerColor != Game.mainTextColor)
                      {
                            g.fillRect(cellX + 5 + (cellWidth - icons[i].getWidth() - 1) / 2, cellY + captionHeight - scrollPixels + 5 + (cellHeight - icons[i].getHeight() - 1) / 2, 3, 3);
                      }
                     }
                 }
                 else
                 {
                     if(icons[i] != null)
                     {
                            GameCanvas.drawImageIfPresent(g, icons[i], xPos[row] + (20 - icons[i].getWidth() - 1) / 2 + 1, 
                                yPos[row] + (20 - icons[i].getHeight()) / 2 + 1);
                            
                        g.setColor(markerColor);
                        if(markerColor > 0 && markerColor != Game.mainTextColor)
                      {
                            g.fillRect(xPos[row] + (20 - icons[i].getWidth() - 1) / 2 + 1, 
                                    yPos[row] + (20 - icons[i].getHeight()) / 2 + 1, 3, 3);
                      }
                     }
                 }
              }
              else if(cursor == i && focusedGrid == this)
                  Game.drawPanel(g, cellX + 4, cellY + captionHeight - scrollPixels + 3, cellWidth, cellHeight, true);
         }
         if (labels != null) 
         {
           int textOffset = 0;
           g.setColor(0);
           if(active)
           {
             if (cursor == i && focusedGrid == this) 
             {
                 if(Game.currentState == 32 || Game.currentState == 40)
                     Game.drawPanelWithImages(g, Game.panelFrameImages, 2, cellY + captionHeight - scrollPixels - 28 + cellHeight, cellWidth, cellHeight - 3,
                                  false);
                 else if(Game.currentState == 19)
                 {
                     Game.drawPanelWithImages(g, Game.panelFrameImages, 2, cellY + captionHeight - scrollPixels - 28, cellWidth, cellHeight - 3,
                                  false);
                 }
                 else
                 {
                     Game.drawPanelWithImages(g, Game.panelFrameImages, cellX + 4, cellY + captionHeight - scrollPixels + 2, cellWidth, cellHeight + 3,
                                  false);
                 }
             }
           }
           // Centred text is offset by half the free width, less 5; 3 columns of 35 and a 40-pixel
           // label give (105 - 40) / 2 - 5 = 27.
           if (textAlign == MODE_CENTER && i < labels.length)
             textOffset = (cellWidth * columns - 
                GameCanvas.stringWidth(labels[i], 
                GameCanvas.font)) / 2 - 5;
            // The selected label is drawn darker unless it equals disabledIndex, which marks the item
            // that cannot be chosen again.
            if (cursor == i && disabledIndex != i)
            {
                g.setColor(57, 4, 4);
            }
         else
         {
             g.setColor(131, 52, 4);
         }
            if(!active)
                g.setColor(57, 4, 4);
         if (textAlign == MODE_CENTER && i < labels.length)
             textOffset = (cellWidth * columns - 
                    GameCanvas.stringWidth(labels[i], 
                    GameCanvas.font)) / 2 - 5;
         if(icons != null)
         {
           // With icons present, the text moves right by the first icon's width plus 5, so
           // icons[0] must not be null.
           textOffset += icons[0].getWidth() + 5;
         }
           if (i < labels.length) 
           {
            
             if(i == labels.length - 1)
             {
                 if(lastItemState == -1)
                     g.setColor(Game.negativeColor);
                 else if(lastItemState == 1)
                     g.setColor(Game.positiveColor);
             }
             // States 32 and 40 draw every label at a fixed x of 9 or 10. State 19 uses the cell x
             // only when not leftAligned. State 24 indents 3 pixels more than the default.
             if(Game.currentState == 32)
                  Game.textRenderer.drawString(labels[i], 9, cellY + captionHeight - scrollPixels - 25 + cellHeight, 
                                0xff913f03, g);
             else if(Game.currentState == 40)
                  Game.textRenderer.drawString(labels[i], 10, cellY + captionHeight - scrollPixels - 25 + cellHeight, 
                                0xff913f03, g);
             else if(Game.currentState == 19)
             {
                 if(!leftAligned)
                    Game.textRenderer.drawString(labels[i], cellX + 6 + textOffset, cellY + captionHeight - scrollPixels - 25, 
                                0xff913f03, g);
                 else
                     Game.textRenderer.drawString(labels[i], 10, cellY + captionHeight - scrollPixels - 25, 
                                0xff913f03, g);
             }
            else if(Game.currentState == 24)
                 Game.textRenderer.drawString(labels[i], cellX + 12 + textOffset, cellY + captionHeight - scrollPixels + 5, 
                                0xff913f03, g);
             else
                 Game.textRenderer.drawString(labels[i], cellX + 9 + textOffset, cellY + captionHeight - scrollPixels + 5, 0xff913f03, g);
           }
         }
         // A hint is drawn in a 23-pixel panel just above the cursor's cell, as wide as its text
         // plus 4, whether or not the grid has focus; hints needs an entry for every index the
         // cursor can reach.
         if (cursor == row * columns + col && hints != null) 
         {
           Game.drawPanel(g, cellX, cellY  + captionHeight - 23, 
                                  GameCanvas.stringWidth(hints[row * columns + col], GameCanvas.font) + 4, 
                                  23, true);
           Game.drawText(g, hints[row * columns + col],
                      cellX + 3, cellY + captionHeight - 20, 0, Game.mainTextColor);
         }
       }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  public int getSelectedIndex()
  {
    // Gives -1 when there are no items or the cursor is not below itemCount; otherwise it gives
    // the cursor itself, which can still be -1 before resetScroll.
    if(itemCount > 0 && cursor < itemCount)
        return cursor;
    return -1;
  }
  
  public void handleKey(int key)
  {
    if (active) 
    {
      // Keys are dropped until paint has run at least 4 times since the last resetScroll, so
      // presses during the opening animation have no effect.
      if(frameCount > 3)
      {
        
        if(Game.isConfirmKey(key))
        {
             // Confirm fires only for a real item other than disabledIndex; the switch below still
             // runs for the same key.
             if(getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)
                if(getSelectedIndex() != disabledIndex)
                    fireSelect(0, getSelectedIndex());
        }
        switch (key) 
        {
          case GameCanvas.dirUp:  // up
          case GameCanvas.KEY_NUM2:
            if(rowCount > 1)
            {
                 if (firstRow > 0) 
                 {
                  if ((cursor / columns - firstRow) <= 0)
                    --firstRow;
                }
                if (cursor < columns) 
                {
                  if (!stopAtEdges) 
                   {
                     // Without stopAtEdges, moving up from the first row jumps to the same column in the
                     // last row, or the last item when that column is missing there; e.g. 7 items
                     // in 3 columns from index 1 goes to 6 + 1 - 0 = 7, clamped by the branch to 6
                     // when column is at least lastColumn.
                     int column = cursor % columns;
                     int lastColumn = (itemCount - 1) % columns;
                     if(column >= lastColumn)
                         cursor = itemCount - 1;
                      else
                          cursor = (itemCount - 1) + column - lastColumn;
                     // The view then shows the last rows; 5 rows with 3 visible gives firstRow 2.
                     if (visibleRows > rowCount)
                        firstRow = 0;
                     else
                      firstRow = rowCount - visibleRows;
                   }
                } 
                else
                  cursor -= columns;
            }
            break;
          case GameCanvas.dirDown:  // down
          case GameCanvas.KEY_NUM8:
            if(rowCount > 1)
            {
              // The view scrolls down when more rows lie below it and the cursor is on its bottom
              // visible row.
              if ((rowCount - firstRow) > visibleRows && cursor / columns - firstRow >= visibleRows - 1)
                ++firstRow;
              // With 7 items in 3 columns, from item 5 the cursor goes to 8, past item 6. It then
              // wraps to 8 % 3 = 2, or with stopAtEdges it returns to 5.
              cursor += columns;
              if (cursor > (itemCount - 1)) 
              {
                 if (!stopAtEdges) 
                {
                  firstRow = 0;
                  // Without stopAtEdges, falling off the bottom returns to the same column of the first
                  // row; with stopAtEdges the cursor steps back and stays.
                  cursor %= columns;
                 }
                 else
                   cursor -= columns;
              }
            }
            break;
          case GameCanvas.dirLeft:  // left
          case GameCanvas.KEY_NUM4:
            // Left and right do nothing in a single-column grid, just as up and down do nothing in
            // a single-row one.
            if(columns > 1)
            {
              // With stopAtEdges the cursor stops at the first item rather than leaving the grid.
              if ((cursor == 0) && stopAtEdges)
                break;
              if (cursor < 1) 
              {
                if (!stopAtEdges) 
                {
                  cursor = (itemCount - 1);
                  if (rowCount > visibleRows)
                    firstRow = rowCount - visibleRows;
                  else
                    firstRow = 0;
                  }
                }
                else 
                {
                  --cursor;
                  // Stepping left into the previous row's last column: with stopAtEdges the move is
                  // undone, otherwise the view may scroll up once the cursor is in the upper half.
                  if (cursor % columns == (columns - 1)) 
                  {
                     if (stopAtEdges) 
                    {
                       ++cursor;
                       break;
                     }
                      if (rowCount > visibleRows)
                        if ((cursor / columns - firstRow) <= visibleRows / 2 && firstRow > 0)
                          --firstRow;
                  }
                 }
            }
            break;
          case GameCanvas.dirRight:  // right
          case GameCanvas.KEY_NUM6:
            if(columns > 1)
            {
              if (cursor < (itemCount - 1)) 
              {
                   ++cursor;
                   if (stopAtEdges) 
                   {
                    // With stopAtEdges, a move that would start a new row is undone, keeping the cursor
                    // inside its row.
                    if (((cursor % columns) == 0))
                      --cursor;
                    break;
                  }
                   // The view scrolls down once the cursor passes the middle of the visible rows
                   // and more rows lie below.
                   if (rowCount > visibleRows)
                     if ((rowCount - firstRow) > visibleRows && cursor / columns - firstRow >= visibleRows / 2)
                       ++firstRow;
           } 
              else 

        if (!stopAtEdges) 
        {
          // Without stopAtEdges, moving right from the last item returns to the first item at the top of
          // the view.
          cursor = 0;
          firstRow = 0;
        }
            }
          break;
        }
      }
    }
  }

  /** Scrolls a clipped grid down one pixel per call, one row per cell height. */
  public void animateScroll()
  {
    // Scrolling stops once the last rows fill the view; 6 rows with 4 visible stop at firstRow 2.
    if (clipped && (firstRow < rowCount - visibleRows))
    {
      ++scrollPixels;
      if (scrollPixels >= cellHeight)
      {
        // paint subtracts scrollPixels from every cell's y, so resetting it as firstRow rises
        // keeps the rows continuous.
        scrollPixels = 0;
        ++firstRow;
      }
    }
  }
}

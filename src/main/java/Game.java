import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
  public static Image backgroundImage = null;
  public static Graphics currentGraphics;
  private static LevelData levelData2;
  
  /**
   * Draws one help page whose title and body come from the string keys for selectedPage; a value
   * of -1 becomes page 0. When updateFlag is 1, the text is rebuilt over two calls: the first
   * paints a centered wait message and returns, and the second lays the body out in levelData2.
   * After that, the body is repainted only when forced or after a scroll; otherwise only the
   * header band is cleared.
   */
  public static final void renderPage(Graphics graphics, boolean forceRedraw)
  {
    if (selectedPage == -1) {
      selectedPage = 0;
    }
    // These placeholders stay when selectedPage is outside 0 to 8, because the switch has no
    // default.
    String[] texts = { " ", " " };
    switch (selectedPage)
    {
    case 0: 
      texts[0] = Strings.get("ht0");
      texts[1] = Strings.get("h0");
      break;
    case 1: 
      texts[0] = Strings.get("ht1");
      texts[1] = Strings.get("h1");
      break;
    case 2: 
      texts[0] = Strings.get("ht2");
      texts[1] = Strings.get("h2");
      break;
    case 3: 
      texts[0] = Strings.get("ht3");
      texts[1] = Strings.get("h3");
      break;
    case 4: 
      texts[0] = Strings.get("ht4");
      texts[1] = Strings.get("h4");
      break;
    case 5: 
      texts[0] = Strings.get("ht5");
      texts[1] = Strings.get("h5");
      break;
    case 6: 
      texts[0] = Strings.get("ht6");
      texts[1] = Strings.get("h6");
      break;
    case 7: 
      texts[0] = Strings.get("ht7");
      texts[1] = Strings.get("h7");
      break;
    case 8: 
      texts[0] = Strings.get("ht8");
      texts[1] = Strings.get("h8");
    }
    if (updateFlag == 1)
    {
      // The font height is measured here so that the header band and the layout below both use the
      // current font.
      lineHeight = DrawUtil.getFontHeight((Font)null);
      // the first pass only shows the wait message
      if (bossPhase == 0)
      {
        bossPhase = 1;
        DrawUtil.setColor(graphics, 0);
        DrawUtil.fillRect(graphics, 0, 0, Effects.canvasWidth, Effects.canvasHeight);
        DrawUtil.setColor(graphics, 16777215);
        String str1 = Strings.get("w");
        DrawUtil.drawString(graphics, str1, (Effects.canvasWidth - DrawUtil.stringWidth(DrawUtil.getFont(graphics), str1)) / 2, (Effects.canvasHeight - lineHeight) / 2, 0);
        return;
      }
      // On the second pass the latch is reset, so the next rebuild again starts with the wait
      // message.
      bossPhase = 0;
      updateFlag = 0;
      // -1 never equals a scroll line, so the body is always repainted after a rebuild.
      renderedPage = -1;
      // The body starts four lines down, below the title row; for example, a lineHeight of 12
      // gives 48.
      spawnTicks = (lineHeight + 3 * lineHeight);
      levelData2.clear();
      // A body string of exactly "!" is replaced by the fixed credits text.
      if (texts[1].compareTo("!") == 0) {
        levelData2.append("%bBubble Bobble%b\n\n© Example Studio\n\n2006\n\nV1.4.9");
      } else {
        levelData2.append(texts[1]);
      }
      // The layout keeps a 4-pixel margin on each side and leaves two line heights free at the
      // bottom of the canvas.
      levelData2.layout(4, spawnTicks, screenWidth - 8, Effects.canvasHeight - 2 * lineHeight, 0);
      int visibleLines = levelData2.visibleLines;
      int lineCount;
      // pad the text so it fills at least one page
      if ((lineCount = levelData2.lineCount) < visibleLines)
      {
        // For example, 10 visible lines and 6 laid-out lines append 4 newlines, and the layout is
        // then redone so that lineCount reflects the padding.
        int missing = visibleLines - lineCount;
        for (lineCount = 0; lineCount < missing; lineCount++) {
          levelData2.append("\n");
        }
        levelData2.layout(4, spawnTicks, screenWidth - 8, Effects.canvasHeight - 2 * lineHeight, 0);
      }
    }
    DrawUtil.setColor(graphics, 0);
    // The scroll line is stored as a byte so that later frames can detect a scroll.
    if ((forceRedraw) || (renderedPage != levelData2.scrollLine))
    {
      DrawUtil.drawString(graphics, "", 0, 0, 0);
      renderedPage = (byte)levelData2.scrollLine;
      DrawUtil.fillRect(graphics, 0, 0, Effects.canvasWidth, Effects.canvasHeight);
      DrawUtil.setColor(graphics, 16777215);
      levelData2.paint(graphics, true, true);
    }
    else
    {
      // Only the band above spawnTicks is cleared, so the title and arrows are redrawn without
      // repainting the body.
      DrawUtil.fillRect(graphics, 0, 0, Effects.canvasWidth, spawnTicks);
    }
    DrawUtil.drawString(graphics, texts[0], 0, lineHeight, 1);
    DrawUtil.setColor(graphics, 16777215);
    int titleWidth = DrawUtil.stringWidth(null, texts[0]);
    // The left arrow sits two '<' widths to the left of the centered title and is drawn only past
    // page 0.
    int leftX = (screenWidth - titleWidth) / 2 - 2 * DrawUtil.charWidth((Font)null, '<');
    int arrowY = lineHeight;
    if (selectedPage > 0) {
      DrawUtil.drawChar(graphics, '<', leftX, arrowY, 0);
    }
    // hasNextPage is set by handleKey according to whether a string key exists for the next page.
    if (hasNextPage == 1) {
      DrawUtil.drawChar(graphics, '>', (screenWidth + titleWidth) / 2 + DrawUtil.charWidth((Font)null, '>'), arrowY, 0);
    }
  }
  
  /**
   * Up and down scroll the body one line. Left and right change the page and set updateFlag so
   * that renderPage rebuilds it. Any other key restores the paging state to its starting values,
   * clears the text and shows the menu.
   */
  public static final void handleKey(int keyCode)
  {
    if (Keys.isUp(keyCode))
    {
      levelData2.scroll(-1);
    }
    else if (Keys.isDown(keyCode))
    {
      levelData2.scroll(1);
    }
    else if (Keys.isLeft(keyCode))
    {
      if (selectedPage > 0)
      {
        selectedPage = (byte)(selectedPage - 1);
        updateFlag = 1;
      }
    }
    else if (Keys.isRight(keyCode))
    {
      if (hasNextPage == 1)
      {
        selectedPage = (byte)(selectedPage + 1);
        updateFlag = 1;
      }
    }
    else
    {
      renderedPage = -1;
      selectedPage = -1;
      hasNextPage = 1;
      updateFlag = 1;
      levelData2.clear();
      gcAndSleep();
      Effects.showMenu();
      return;
    }
    // This checks for the next page's key; for example, on page 2 it looks for "h3". Together with
    // selectedPage > 0, it bounds the page range.
    hasNextPage = (byte)(Strings.contains(new StringBuffer().append("h").append(selectedPage + 1).toString()) ? 1 : 0);
  }
  
  /**
   * Clears currentBgm so the music is chosen again, and reports a score of 0 instead of score when
   * cheatPending is 1.
   */
  private static void exitToMenu()
  {
    Effects.stopGame();
    currentBgm = -1;
    updateResources();
    DrawUtil.reset();
    if (cheatPending == 1) {
      Effects.endGame(true, 0);
    } else {
      Effects.endGame(true, score);
    }
  }
  
  /**
   * Forces a level-select repaint and clears the key timer; key 110 also jumps the selection to
   * maxLevel. The key is returned unchanged.
   */
  public static int afterKey(int keyCode)
  {
    isFirstRun = true;
    if (keyCode == 110) {
      frameCounter = maxLevel;
    }
    Effects.keyTimer = 0;
    return keyCode;
  }
  
  /**
   * Up and down toggle focusRow between the level number (0) and the label row (1). Fire returns 2
   * on row 0; on row 1 it returns 1 after resetting frameCounter. Every other key returns result.
   */
  public static int handleLevelKey(int keyCode, int result)
  {
    if ((Keys.isUp(keyCode)) || (Keys.isDown(keyCode)))
    {
      isFirstRun = true;
      focusRow = (focusRow == 0 ? 1 : 0);
    }
    else
    {
      if (Keys.isFire(keyCode))
      {
        if (focusRow == 0) {
          return 2;
        }
        frameCounter = 0;
        return 1;
      }
      if (focusRow == 0)
      {
        if (Keys.isLeft(keyCode))
        {
          // Stepping left below 0 wraps around to maxLevel.
          frameCounter -= 1;
          if (frameCounter < 0) {
            frameCounter = maxLevel;
          } else if (frameCounter > maxLevel) {
            frameCounter = 0;
          }
          // healPoints records the step direction, which paintLevelSelect uses to offset the
          // bubble and number for one frame.
          healPoints = -1;
          isFirstRun = true;
        }
        else if (Keys.isRight(keyCode))
        {
          // Stepping right past maxLevel wraps to 0; for example, with maxLevel 3, a frameCounter
          // of 3 becomes 0.
          frameCounter += 1;
          if (frameCounter < 0) {
            frameCounter = maxLevel;
          } else if (frameCounter > maxLevel) {
            frameCounter = 0;
          }
          healPoints = 1;
          isFirstRun = true;
        }
      }
    }
    return result;
  }
  
  /**
   * Paints the title, a 32-pixel bubble showing the 1-based level number, the "mba" label, and '='
   * markers around the focused row. It always returns false.
   */
  public static boolean paintLevelSelect(Graphics graphics)
  {
    isFirstRun = true;
    if (isFirstRun)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      DrawUtil.setColor(graphics, 0);
      DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      DrawUtil.drawImage(graphics, Effects.titleImage, screenWidth / 2, 2, 5);
      if (spriteSheet == null) {
        // The sheet is loaded on first use and then kept.
        spriteSheet = DrawUtil.loadImage("/bubbles.png");
      }
      int fontHeight = DrawUtil.getFontHeight((Font)null);
      int boxX = (screenWidth - 32) / 2;
      // A healPoints of -1 or 1 shifts the bubble by 4 pixels (1*16/4 = 4); a value of 0 leaves it
      // centered.
      int bubbleX = boxX + healPoints * 16 / 4;
      int leftMarkX = boxX - DrawUtil.stringWidth(null, "=") - 4 - 4;
      int rightMarkX = boxX + 32 + 4 + 4;
      int numberX = boxX + (32 - DrawUtil.stringWidth(null, new StringBuffer().append("").append(frameCounter + 1).toString())) / 2 + healPoints * 16 / 4;
      int labelX = (screenWidth - DrawUtil.stringWidth(null, Strings.get("mba"))) / 2;
      // Vertically centers a block of about five text lines in the space between the title image
      // and the footer image, each with its 2-pixel margin.
      int top = 2 + Effects.titleImage.getHeight() + (screenHeight - Effects.footerImage.getHeight() - 2 - (2 + Effects.titleImage.getHeight())) / 2 - (2 + 5 * fontHeight) / 2;
      int numberY = top + (32 - fontHeight) / 2;
      int labelY = top + 4 * fontHeight + 2;
      DrawUtil.setColor(graphics, 16777215);
      // The clip restricts drawing to one 32x32 cell, and offsetting the sheet by 64 in x and y
      // selects the cell at that position.
      graphics.setClip(bubbleX, top, 32, 32);
      DrawUtil.drawImage(graphics, spriteSheet, bubbleX - 64, top - 64, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      DrawUtil.drawString(graphics, new StringBuffer().append("").append(frameCounter + 1).toString(), numberX, numberY, 0);
      DrawUtil.drawString(graphics, "<", leftMarkX - 4 - DrawUtil.stringWidth(null, "="), numberY, 0);
      DrawUtil.drawString(graphics, ">", rightMarkX + DrawUtil.stringWidth(null, "=") + 4, numberY, 0);
      if (focusRow == 0)
      {
        DrawUtil.drawString(graphics, "=", leftMarkX, numberY, 0);
        DrawUtil.drawString(graphics, "=", rightMarkX, numberY, 0);
      }
      DrawUtil.drawString(graphics, Strings.get("mba"), labelX, labelY, 0);
      if (focusRow == 1)
      {
        DrawUtil.drawString(graphics, "=", labelX - 4 - DrawUtil.stringWidth(null, "="), labelY, 0);
        DrawUtil.drawString(graphics, "=", labelX + DrawUtil.stringWidth(null, Strings.get("mba")) + 4, labelY, 0);
      }
      // The repaint flag is cleared only when no step offset was drawn. healPoints is then zeroed
      // so that the next frame draws the bubble centered.
      if (healPoints == 0) {
        isFirstRun = false;
      }
      healPoints = 0;
      DrawUtil.drawImage(graphics, Effects.footerImage, screenWidth / 2, screenHeight - 2 - Effects.footerImage.getHeight(), 5);
      drawSparkles(graphics);
    }
    return false;
  }
  
  /**
   * For type 1 and item 110, resets the focus and selection to level 1 and returns the "mls"
   * label. Every other case returns "?".
   */
  public static String getMenuLabel(int itemId, int type)
  {
    switch (type)
    {
    default: 
      break;
    case 1: 
      if (itemId == 110)
      {
        focusRow = 0;
        frameCounter = 0;
        return Strings.get("mls");
      }
      break;
    }
    return "?";
  }
  
  /**
   * Only maxLevel is written, as one byte, and any write error is ignored; loadState reads back
   * exactly that byte.
   */
  public static final void saveState(DataOutputStream out)
  {
    try
    {
      out.writeByte(maxLevel);
    }
    catch (Exception e) {}
  }
  
  public static final void loadState(DataInputStream in)
  {
    try
    {
      maxLevel = in.readByte();
    }
    catch (Exception e) {}
  }
  
  private static Scene scene;
  private static int screenWidth;
  private static int screenHeight;
  private static int score;
  private static int level;
  /**
   * The highest index frameCounter can reach; it is persisted by saveState and loadState.
   */
  private static int maxLevel;
  private static Image spriteSheet;
  private static Actor[] enemySprites;
  private static byte[] spriteIndex;
  private static int lineHeight;
  private static int viewY;
  private static boolean initialized = false;
  private static boolean hasStarted = false;
  private static int playerX;
  private static final byte[] indexTable = { 39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27, 26, 25, 24 };
  private static byte currentBgm = -1;
  private static byte cheatPending;
  /**
   * The scroll line last painted by renderPage, or -1 to force a full repaint.
   */
  private static byte renderedPage = -1;
  private static byte selectedPage = -1;
  private static byte updateFlag = 1;
  private static byte hasNextPage = 1;
  private static int spawnTicks;
  /**
   * The two-step latch in renderPage: 0 paints the wait message and 1 builds the text.
   */
  private static byte bossPhase;
  private static int focusRow = 0;
  /**
   * The zero-based selected level, displayed as frameCounter + 1.
   */
  private static int frameCounter = 0;
  /**
   * The last step direction (-1, 0 or 1) on the level select.
   */
  private static int healPoints = 0;
  private static boolean isFirstRun = true;
}

/*
 * Draws and drives the menus: a framed panel slides in from the top and bottom edges, lists the
 * labels for menu 0, 1, 2 or 9, moves a highlight with the keys, and on confirm or back slides out
 * and rebuilds itself for nextState. enter loads the sprite sheets that update and paint read each
 * frame, so it must run first. paintFrame draws a progress bar. A separate static part wraps one
 * wrapSource string into lines with initText and reveals it a few characters per frame through
 * drawText.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Renderable
{
  public static String menuLabels[] = null;
  /**
   * Last selected item per menu id, restored when that menu is rebuilt.
   */
  public static byte selections[] = new byte[11];
  
  public MenuScreen()
  {
    // titleSprite and logoSprite are static, so each new MenuScreen clears them for all users;
    // paintFrame then draws only the bar.
    titleSprite = null;
    logoSprite = null;
  }
  
  public final void enter(int stateId)
  {
    MainCanvas.keyMask = 0;
    
    try
    {
      if (loader == null)
        loader = new ResourceLoader();
        
      menuBlack = ResourceLoader.loadSpriteSheet("/menu_black.s2");
      menuGreen = ResourceLoader.loadSpriteSheet("/menu_green.s2");
      menuLogo = ResourceLoader.loadSpriteSheet("/menu_logo.s2");
      menuHighlight = ResourceLoader.loadSpriteSheet("/menu_highlight.s2");
      menuButtons = ResourceLoader.loadSpriteSheet("/menu_buttons.s2");
    } catch (IOException e) {}
    
    nextState = (byte)stateId;
    setMenu(stateId);
    keyHeld = false;
  }
  
  /**
   * Menu ids other than 0, 1, 2 and 9 get no new labels and itemCount 0, and paint shows a black
   * screen for them.
   */
  private void setMenu(int i)
  {
    if (i == 0)
    {
      menuLabels = new String[6];
      menuLabels[0] = GameData.strings[44];
      menuLabels[1] = GameData.strings[90];
      menuLabels[2] = GameData.strings[91];
      menuLabels[3] = GameData.strings[20];
      menuLabels[4] = GameData.strings[92];
      menuLabels[5] = GameData.strings[93];
      
      selectedItem = selections[0];
    } else if (i == 1)
    {
      // With no unlocked level the level menu can't open: a transition runs and the main menu is
      // built in its place.
      if (GameData.playerLevel <= 0)
      {
        Game.runTransition(this, 7, 1, false);
        MainCanvas.screenState = 0;
        nextState = 0;
        i = 0;
        setMenu(i);
        
        return;
      }
      
      // One label per unlocked level, taken from strings 25 onward.
      menuLabels = new String[GameData.playerLevel];
      for (int j = 0; j < GameData.playerLevel; j++)
        menuLabels[j] = GameData.strings[25 + j];
        
      selectedItem = selections[1];
    } else if (i == 2)
    {
      menuLabels = new String[2];
      menuLabels[0] = GameData.strings[96] + " " + GameData.strings[GameData.musicOn ? 94 : 95];
      menuLabels[1] = GameData.strings[97] + " " + GameData.strings[GameData.sfxOn ? 94 : 95];
      
      selectedItem = selections[2];
    } else if (i == 9)
    {
      menuLabels = new String[2];
      menuLabels[0] = GameData.strings[64];
      menuLabels[1] = GameData.strings[68];
      
      selectedItem = selections[9];
    }
    state = 0;
    menuId = (byte)i;
    itemCount = (byte)(i == 0 ? 6 : i == 1 ? GameData.playerLevel : i == 2 ? 2 : i == 9 ? 2 : 0);
    // The panel starts closed, inset by half the free height, and update slides it open.
    scrollY = ((MainCanvas.screenHeight - menuGreen.defaultOffsets[3]) / 2);
    
    scrollPhase = 0;
  }
  
  public final void update()
  {
    // State 0 opens the panel 6 pixels per frame down to an inset of 2; state 2 closes it at the
    // same speed and, once back at the closed inset, builds the menu for nextState, which resets
    // state to 0.
    if (state == 0)
    {
      scrollY -= 6;
      if (scrollY < 2)
        scrollY = 2;
    }
    
    if (state == 2)
    {
      if (scrollY >= (MainCanvas.screenHeight - menuGreen.defaultOffsets[3]) / 2)
      {
        setMenu(nextState);
        
        return;
      }
      scrollY += 6;
    }
    
    // Advances the bar pulse; 512 is one full cycle.
    scrollPhase += 10;
    scrollPhase = ((short)(scrollPhase >= 512 ? scrollPhase - 512 : scrollPhase));
    // Only the first matching key group is handled per frame. keyHeld ends each frame true
    // whenever any key bit is set, so a held movement key steps the selection once per press.
    if ((MainCanvas.keyMask & 0x2) != 0)
    {
      if (!keyHeld)
        if (selectedItem > 0)
          selectedItem -= 1;
    }
    else if ((MainCanvas.keyMask & 0x40) != 0)
    {
      if (!keyHeld)
        if (selectedItem < itemCount - 1)
          selectedItem += 1;
    }
    else if (((MainCanvas.keyMask & 0x200) != 0) || ((MainCanvas.keyMask & 0x100) != 0))
    {
      selections[menuId] = selectedItem;
      
      if (menuId == 0)
      {
        switch (selectedItem)
        {
        case 0:
          // The first item leads to 3 when no lives remain and to menu 9 otherwise.
          nextState = (byte)(GameData.playerLives == 0 ? 3 : 9);
          break;
        case 1:
          nextState = 1;
          break;
        case 2:
          nextState = 2;
          break;
        case 3:
          nextState = 4;
          break;
        case 4:
          nextState = 5;
          break;
        case 5:
          nextState = 6;
          break;
        default:
          nextState = 0;
        }
        
        state = 2;
      } else if (menuId == 1)
      {
        nextState = 8;
        
        state = 2;
      } else if (menuId == 2)
      {
        // This menu stays open, so toggling checks keyHeld; otherwise a held confirm key would
        // flip the setting every frame.
        if (!keyHeld)
        {
          if (selectedItem == 0)
          {
            GameData.musicOn = (!GameData.musicOn);
            
            menuLabels[0] = GameData.strings[96] + " " + GameData.strings[GameData.musicOn ? 94 : 95];
          } else if (selectedItem == 1)
          {
            GameData.sfxOn = (!GameData.sfxOn);
            
            menuLabels[1] = GameData.strings[97] + " " + GameData.strings[GameData.sfxOn ? 94 : 95];
          }
        }
      } else if (menuId == 9) {
        nextState = (byte)(selectedItem == 0 ? 3 : 10);
        
        state = 2;
      }
    }
    else if ((MainCanvas.keyMask & 0x400) != 0)
    {
      // Back leaves the main menu for state 7 and any other menu for the main menu.
      state = 2;
      nextState = (byte)(menuId == 0 ? 7 : 0);
    } else {
      keyHeld = false;
    }
    
    keyHeld |= MainCanvas.keyMask != 0;
  }
  
  public final void paint(Graphics g)
  {
    // The list area runs from below the logo to 10 pixels into the bottom panel, in rows 14 pixels
    // tall.
    int topBound = 15 + menuLogo.defaultOffsets[3];
    int bottomBound = MainCanvas.screenHeight - menuGreen.defaultOffsets[3] + 10;
    
    int optionY = (topBound + bottomBound) / 2 - itemCount * 14 / 2;
    optionY = GameData.max(optionY, topBound);
    
    int cursorY = optionY + selectedItem * 14 - 5;
    // Scroll the list in whole rows so the cursor stays visible
    if ((optionY + itemCount * 14 > bottomBound) && (cursorY > (topBound + bottomBound) / 2))
    {
      // Example: bounds 50 and 150, ten items and item 6 selected give optionY 50 and cursorY 129;
      // the list overflows and 129 is past the middle 100, so yOffset is (129 - 100 + 14) / 14 *
      // 14 = 42, moving optionY to 8 and cursorY to 87. The list then ends at 148, and the gap of
      // 2 is under one row, so nothing moves back.
      int yOffset = (cursorY - (topBound + bottomBound) / 2 + 14) / 14 * 14;
      optionY -= yOffset;
      cursorY -= yOffset;
      
      if (optionY + itemCount * 14 < bottomBound)
      {
        yOffset = (bottomBound - (optionY + itemCount * 14)) / 14 * 14;
        optionY += yOffset;
        cursorY += yOffset;
      }
    }
    if ((menuId == 0) || (menuId == 2) || (menuId == 1) || (menuId == 9))
    {
      drawBackdrop(g);
      
      for (int i = 0; i < MainCanvas.screenWidth; i += menuHighlight.defaultOffsets[2])
        menuHighlight.drawFrame(g, i, cursorY, 1, false);
      // scrollPhase 0..511 spans a full turn (3216 is half a turn for GameData.cos), so the grey
      // level pulses between 0 and 254.
      int scrollBarColor = 127 + (GameData.cos(2 * (scrollPhase * 3216) / 512) * 127 >> 10);
      g.setColor(scrollBarColor, scrollBarColor, scrollBarColor);
      g.fillRect(0, cursorY + 6, MainCanvas.screenWidth, 12);
      
      for (int i = 0; i < itemCount; i++)
      {
        int rowY = optionY + i * 14;
        // Rows partly outside the list area are skipped, not clipped.
        if ((rowY >= topBound) && (rowY + 14 <= bottomBound))
        {
          String text = menuLabels[i];
          
          int x = (MainCanvas.screenWidth - RoadStage.textWidth(text)) / 2;
          RoadStage.drawText(g, text, x, rowY);
        }
      }
      menuLogo.drawFrame(g, (MainCanvas.screenWidth - menuLogo.defaultOffsets[2]) / 2, 15, 1, false);
      // Borders come after the list and logo so the black edges cover whatever was drawn beyond
      // the panel.
      drawBorders(g);
      
      // The buttons sink with the panel at a third of its inset.
      int offsetY = scrollY / 3;
      
      menuButtons.drawFrame(g, 2, MainCanvas.screenHeight - 2 - menuButtons.defaultOffsets[3] + offsetY, 3, false);
      menuButtons.drawFrame(g, MainCanvas.screenWidth - 2 - menuButtons.defaultOffsets[2], MainCanvas.screenHeight - 2 - menuButtons.defaultOffsets[3] + offsetY, menuId == 0 ? 2 : 1, false);
      
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    else
    {
      g.setColor(0);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }
  
  public final void paintFrame(Graphics g, int pos)
  {
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(4210752);
    g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
    g.setColor(16777215);
    // pos 400 fills the bar, e.g. 200 fills half the width.
    g.fillRect(0, MainCanvas.screenHeight - 4, MainCanvas.screenWidth * pos / 400, 4);
    
    if (titleSprite == null)
      return;
    if (logoSprite == null) {
      return;
    }
    
    int logoX;
    int logoY = (logoX = (MainCanvas.screenWidth - titleSprite.defaultOffsets[2]) / 2) - 11;
    titleSprite.drawFrame(g, logoX, logoY, 1, false);
    
    logoX = (MainCanvas.screenWidth - logoSprite.defaultOffsets[2]) / 2;
    logoY += titleSprite.defaultOffsets[2] - 4;
    
    logoSprite.drawFrame(g, logoX, logoY, 1, false);
  }
  
  public final void drawBackdrop(Graphics graphics)
  {
    // Maps the inset to a frame index 0..3 as scrollY * 4 / (half the screen height), kept in
    // 10-bit fixed point until the shift. Example: height 320 and scrollY 100 give 102400 / 160 *
    // 4 >> 10 = 2, so frames 3 and 7 are drawn.
    int barIndex = (scrollY << 10) / (MainCanvas.screenHeight / 2) * 4 >> 10;
    if (barIndex < 0)
      barIndex = 0;
    if (barIndex > 3)
      barIndex = 3;
    int topY = scrollY;
    int bottomY = MainCanvas.screenHeight - scrollY;
    int rightX = MainCanvas.screenWidth - menuGreen.defaultOffsets[2];
    
    graphics.setColor(9420803);
    graphics.fillRect(0, topY, MainCanvas.screenWidth, MainCanvas.screenHeight - scrollY * 2);
    
    // Frames 1 to 4 are top corners and 5 to 8 bottom corners; the right-hand pieces are mirrored.
    menuGreen.drawFrame(graphics, 0, topY, barIndex + 1, false);
    menuGreen.drawFrame(graphics, rightX, topY, barIndex + 1, true);
    menuGreen.drawFrame(graphics, 0, bottomY - menuGreen.defaultOffsets[3], barIndex + 5, false);
    menuGreen.drawFrame(graphics, rightX, bottomY - menuGreen.defaultOffsets[3], barIndex + 5, true);
  }
  
  /**
   * Uses the same frame index and positions as drawBackdrop, so the black pieces sit exactly over
   * the green ones.
   */
  public final void drawBorders(Graphics graphics)
  {
    int barIndex = (scrollY << 10) / (MainCanvas.screenHeight / 2) * 4 >> 10;
    if (barIndex < 0)
      barIndex = 0;
    if (barIndex > 3)
      barIndex = 3;
    int topY = scrollY;
    int bottomY = MainCanvas.screenHeight - scrollY;
    int rightX = MainCanvas.screenWidth - menuGreen.defaultOffsets[2];
    graphics.setColor(0);
    graphics.fillRect(0, 0, MainCanvas.screenWidth, scrollY);
    graphics.fillRect(0, bottomY, MainCanvas.screenWidth, scrollY);
    
    menuBlack.drawFrame(graphics, 0, topY, barIndex + 1, false);
    menuBlack.drawFrame(graphics, rightX, topY, barIndex + 1, true);
    menuBlack.drawFrame(graphics, 0, bottomY - menuGreen.defaultOffsets[3], barIndex + 5, false);
    menuBlack.drawFrame(graphics, rightX, bottomY - menuGreen.defaultOffsets[3], barIndex + 5, true);
  }
  
  /**
   * Text sources for initText, indexed by sourceIndex; GameData.init fills eight of the eleven
   * slots.
   */
  public static String wrapSource[] = new String[11];
  public static byte textIndex;
  public static short counter = 0;
  public static byte revealDelay;
  public static short charLimit;
  public static short startX;
  public static short startY;
  public static short maxWidth;
  public static short maxHeight;
  /**
   * End offset of each wrapped line; the entry after the last break holds the position where
   * scanning ended.
   */
  public static short lineOffsets[];
  public static String lines[];
  
  /**
   * Must run before drawText. The offset arrays hold 50 entries, so the text can wrap into at most
   * 50 lines.
   */
  public static void initText(byte sourceIndex, short x, short y, short width, short height)
  {
    textIndex = sourceIndex;
    revealDelay = 4;
    charLimit = 0;
    wrapPhase = 0;
    startX = x;
    startY = y;
    maxWidth = width;
    maxHeight = height;
    
    lineOffsets = new short[50];
    lines = new String[50];
    
    // Precompute line break offsets, wrapping at the last space that fits
    int lineCur = 0;int curChar = 0; for (; curChar < wrapSource[sourceIndex].length();)
    {
      int breakAt = curChar;
      boolean whiteSpace = false;
      
      String cache = "";char cur = '\000';
      // Grows the candidate line one character at a time until its width reaches maxWidth or the
      // text ends, remembering the last space.
      while ((curChar < wrapSource[sourceIndex].length()) && (RoadStage.textWidth(cache) < maxWidth))
      {
        if ((cur = wrapSource[sourceIndex].charAt(curChar)) == ' ')
        {
          breakAt = curChar;
          whiteSpace = true;
        }
        curChar++;
        if (cur == '\n')
        {
          lineOffsets[(lineCur++)] = ((short)curChar);
          break;
        }
        cache += cur;
      }
      
      // With no space on the line, the break falls right after the last character read.
      if (!whiteSpace)
        breakAt = curChar - 1;
      // On overflow the next line starts after the last space, so the characters after it are
      // scanned again.
      if (RoadStage.textWidth(cache) >= maxWidth)
      {
        lineOffsets[(lineCur++)] = ((short)(breakAt + 1));
        curChar = breakAt + 1;
      }
    }
    
    lineOffsets[lineCur] = ((short)curChar);
  }
  
  public static void drawText(Graphics g)
  {
    short curPos = 0;
    int curLine = 0;
    short len = (short)wrapSource[textIndex].length();
    if (charLimit > len)
      charLimit = len;
    lines[0] = "";
    while (curPos < charLimit)
    {
      if (lineOffsets[curLine] < charLimit)
      {
        lines[curLine] = wrapSource[textIndex].substring(curPos, lineOffsets[curLine]);
        curPos = lineOffsets[(curLine++)];
      }
      else
      {
        lines[curLine] = wrapSource[textIndex].substring(curPos, charLimit);
        curPos = charLimit;
      }
    }
    
    int y = startY;
    if (curLine * 12 > maxHeight)
      y -= curLine * 12 - maxHeight;
    for (int i = 0; i <= curLine; i++)
    {
      if (y >= startY)
        RoadStage.drawText(g, lines[i], startX, y);
      y += 12;
    }
    
    // Blinking cursor after the last visible character
    if (counter % 4 < 2)
    {
      int x = startX + RoadStage.textWidth(lines[curLine]);
      // The draw loop left y one row below the last line; this steps back to it.
      if (y > startY)
        y -= 12;
      g.setClip(x, y, 10, 14);
      RoadStage.textFont.drawFrame(g, x, y - 2 * 560, 1, false);
      
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    if (revealDelay > 0)
      revealDelay--;
    if (revealDelay <= 0)
    {
      if (wrapPhase == 0)
      {
        // Waits 0 to 4 frames before the next character; a delay of 0 reveals two characters at
        // once.
        revealDelay = (byte)GameData.randomInt(5);
        if (revealDelay == 0)
          charLimit++;
        charLimit++;
        if (charLimit > len)
        {
          charLimit = len;
          wrapPhase = 1;
        }
      }
      else if (wrapPhase == 2)
      {
        // Phase 2 erases 10 characters every frame, since revealDelay = 1 reruns this next frame,
        // until the text is empty. Phases 1 and 3 change nothing here.
        charLimit -= 10;
        revealDelay = 1;
        if (charLimit <= 0)
        {
          charLimit = 0;
          wrapPhase = 3;
        }
      }
    }
    
    counter++;
  }
  
  public ResourceLoader loader;
  
  public static SpriteSheet titleSprite = null;
  public static SpriteSheet logoSprite = null;
  public static SpriteSheet menuBlack = null;
  public static SpriteSheet menuGreen = null;
  public static SpriteSheet menuLogo = null;
  public static SpriteSheet menuHighlight = null;
  public static SpriteSheet menuButtons = null;
  
  public byte itemCount;
  public byte selectedItem;
  public short scrollPhase;
  /**
   * 0 while opening or open, 2 while closing toward nextState.
   */
  public byte state;
  public byte nextState;
  public boolean keyHeld;
  /**
   * Inset of the panel from the top and bottom edges, in pixels.
   */
  public int scrollY;
  public byte menuId;
  /**
   * Reveal phase: 0 revealing, 1 fully shown, 2 erasing, 3 empty.
   */
  public static byte wrapPhase;
}

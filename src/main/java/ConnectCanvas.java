/*
 * Runs a Connect Four style game on a MIDP canvas, along with its menus, a scrolling info screen,
 * a download prompt and a three-digit registration code flow. A background thread started by
 * startLoop draws each frame into an off-screen image through update, which dispatches on the
 * integer state field; paint only copies that image to the screen. Key callbacks never act
 * directly: they store an action code in keyAction and a pressed flag in keyHeld. Each screen
 * method consumes that action on a later frame by setting keyAction back to 0. Moves go through a
 * ComputerPlayer instance, while registration seeds, entered digits and progress live in static
 * fields of ConnectHearts, with loadGame and saveGame called around them.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so one object is both the drawing surface and the body of the game-loop
 * thread; the three key callbacks write only keyAction and keyHeld, and every other field changes
 * inside update or the methods it calls.
 */
final class ConnectCanvas extends Canvas implements Runnable {
  Display display;
  int width, height;
  Font smallFont;
  Font largeFont;
  Image buffer;
  Graphics graphics;
  /**
   * Shared by all instances; randomInt draws from it for the device id, the seeds, the first-move
   * coin toss and the filler digits in the registration URL.
   */
  static Random random = new Random();
  boolean loopStopped;
  Thread thread;
  int centerX, centerY;
  Image background;
  Image tile;
  Image cursor;
  /**
   * Set by the constructor and used for loadGame, saveGame, platformRequest and the exit calls.
   */
  static ConnectHearts midlet;
  /**
   * Fifteen-character template whose every position is overwritten in the constructor before it
   * becomes playerName.
   */
  static StringBuffer regCodeBuffer = new StringBuffer("000000000000000");
  /**
   * Left x of the scrolling goal text on the info screen; it starts at the right edge and moves 2
   * pixels left per frame.
   */
  int scrollX;
  /**
   * Search-depth offset for the computer, 0 to 2, set from the level menu choice; the default of 1
   * matches the default medium difficulty.
   */
  int level = 1;
  /**
   * Board cell size in pixels; setupBuffers picks 12, 16 or 20 with the disc images, and startGame
   * replaces it with an eighth of the shorter screen side.
   */
  int cellSize;
  /**
   * Top-left pixel of the 7 by 6 grid, computed in startGame and also read by scaleBoardBackground
   * to darken that area.
   */
  int boardX, boardY;
  Image redDisc, blueDisc;
  /**
   * 1 makes the computer play once at the start of the next playing frame, then update sets it to
   * 0; startGame sets it by coin toss.
   */
  int aiTurn;
  /**
   * Visible area used for drawing the background and placing the board; setupBuffers sets it to
   * the whole screen.
   */
  int viewLeft, viewRight, viewTop, viewBottom;
  /**
   * Milliseconds slept after each frame, so the loop runs at most about 50 frames per second.
   */
  int frameDelay;
  /**
   * Frame counter for the blinking level label, kept in 0..9 by drawLevelMenu.
   */
  int blinkTick;
  /**
   * Current screen: 0 main menu, 1 level menu, 2 playing, 4 game over, 6 info, 8 win, 9
   * registration steps, 10 download, 11 registration status, 12 code entry.
   */
  int state;
  /**
   * Frames spent on the win or game-over screen; either screen returns to the menu when it reaches
   * 300.
   */
  int timeout;
  /**
   * Main menu item 0 to 4, wrapping in both directions.
   */
  int menuIndex;
  /**
   * Level menu selection, 1 to 3, mapped to level 0 to 2 and to the board images b1 to b3.
   */
  int difficulty;
  String siteHost = "www.games.example";
  String newGameLabel = "New Game";
  String selectLevelLabel = "Select Level";
  String infoLabel = "Info";
  String congratsLabel = "Congratulations";
  String gameOverLabel = "Game Over";
  String easyLabel = "Easy";
  String mediumLabel = "Medium";
  String hardLabel = "Hard";
  String exitLabel = "Exit";
  String goalText = "The goal is to connect four hearts of the same color in a row. Either vertically, horizontally, or diagonally.";
  String downloadLabel = "Download";
  /**
   * Pending input: a Canvas game action, 40000 plus a digit on the code screen, -6 for the exit
   * soft key, -7 for back, or 0 once consumed.
   */
  int keyAction = 0;
  /**
   * True from a key press until its release. Most screens act only while it is true, so a released
   * key's leftover keyAction is ignored.
   */
  boolean keyHeld = false;
  String thinkingText = "Thinking ...";
  private ComputerPlayer connectEngine;
  /**
   * Fixed part of the search depth passed to chooseMove; the depth is baseDepth + level + 2.
   */
  private int baseDepth;
  /**
   * Column 0 to 6 under the drop cursor, clamped by handleGameInput.
   */
  private int column;
  /**
   * Text shown at the top while the computer searches; it is cleared after each move.
   */
  private String status;
  /**
   * Download screen choice: 0 for Yes, 1 for No.
   */
  int downloadChoice = 0;
  int titleColor = 0xFFFFFF;
  int highlightColor = 0xFF0000;
  int selectColor = 0xFFFF00;
  int textColor = 0xFFFFCF;
  int warnColor = 0xFFCF00;
  int lineColor = 0xFFFFFF;
  int disabledColor = 0xCFFFFF;
  String cursorMark = ">";
  String noLabel = "No";
  String yesLabel = "Yes";
  String connectQuestion = "Do you want to connect to";
  String siteLine = "games.example wap site";
  String downloadLine = "to download other cool";
  String contentsLine = "mobile contents?";
  String regCodeLine1 = "To get a FREE RegCode";
  String regCodeLine2 = "and to play with this";
  String visitLine1 = "game please visit our";
  String visitLine2 = "mobile site.";
  String step1Label = "STEP 1: Visit our site";
  String step2Label = "STEP 2: Insert RegCode";
  String registrationStatusLabel = "Registration Status:";
  String registeredLabel = "Registered";
  String unregisteredLabel = "Unregistered";
  String registerAgainLabel = "Please register again!";
  String insertCodeLabel = "Insert your RegCode:";
  String backLabel = "Back";
  String okLabel = "OK";
  String registrationTitle = "Registration";
  /**
   * 1 when checkRegCode found the three entered digits match the expected code, else 0; while it
   * is 0, New Game leads to the registration steps instead of the level menu.
   */
  int isRegistered = 0;
  /**
   * Focus on the code entry screen: 0 to 2 are the three digits and 3 is OK.
   */
  int codeCursor = 0;
  /**
   * Highlighted step on the registration steps screen, 0 or 1, never above
   * ConnectHearts.moveCount.
   */
  int connectStep = 0;
  /**
   * Incremented on each frame that draws a cursor mark; its parity shows the mark on every other
   * frame.
   */
  int blinkCounter = 0;
  /**
   * Raw key codes of the two soft keys found by detectSoftKeys; keyPressed turns key1Code into
   * action -6 and key2Code into -7.
   */
  int key1Code;
  int key2Code;

  public ConnectCanvas(Display d, ConnectHearts m) {
    midlet = m;
    display = d;

    // Clears the shared static fields before loadGame, so anything it does not restore starts at
    // zero.
    ConnectHearts.moveCount = 0;
    ConnectHearts.losses = 0;
    ConnectHearts.draws = 0;
    ConnectHearts.level = 0;
    ConnectHearts.cursorCol = 0;
    ConnectHearts.cursorRow = 0;
    ConnectHearts.wins = 0;

    // The device id starts with "35" and is followed by random digits
    regCodeBuffer.setCharAt(0, '3');
    regCodeBuffer.setCharAt(1, '5');
    for (int j = 2; j < 15; j++)
    {
      // randomInt(10) gives 0 to 9, and adding '0' turns it into the digit character.
      regCodeBuffer.setCharAt(j, (char)(randomInt(10) + '0'));
    }
    // This id is set before loadGame, so the seed derivation below reads whatever playerName holds
    // after loading.
    ConnectHearts.playerName = regCodeBuffer.toString();

    // Load saved game variables
    midlet.loadGame();
    // All three seeds at zero is taken as no stored seeds. Each new seed is a random digit plus a
    // playerName digit, mod 10; for example, random 7 with character '5' gives 2.
    if ((ConnectHearts.cursorCol == 0) && (ConnectHearts.cursorRow == 0) && (ConnectHearts.wins == 0))
    {
      // Generate regCode seeds
      ConnectHearts.cursorCol = (randomInt(10) + (ConnectHearts.playerName.charAt(14) - '0')) % 10;
      ConnectHearts.cursorRow = (randomInt(10) + (ConnectHearts.playerName.charAt(12) - '0')) % 10;
      ConnectHearts.wins = (randomInt(10) + (ConnectHearts.playerName.charAt(13) - '0')) % 10;
    }

    // Sets isRegistered before the first screen is chosen, so the menu knows whether New Game may
    // proceed.
    checkRegCode();

    // A nonzero moveCount means step 1 of registration was taken earlier, so the game opens on the
    // registration steps screen instead of the menu.
    connectStep = ConnectHearts.moveCount;
    // Load all images
    try {
      // Each image load swallows failure and leaves the field null.
      tile = Image.createImage("/t");
    }
    catch (Exception e) { }
    try {
      cursor = Image.createImage("/f");
    }
    catch (Exception e) { }

    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // 20 ms per frame, also used for the white splash frames in run.
    frameDelay = 20;
    blinkTick = 0;
    timeout = 0;
    // Decide first screen: main menu or registration screen
    if (connectStep == 0)
    {
      state = 0;
    }
    else
    {
      connectStep = ConnectHearts.moveCount;
      state = 9;
    }
    menuIndex = 0;
    // Medium is preselected in the level menu.
    difficulty = 2;
    // Soft key codes must be known before the first keyPressed call maps them to -6 and -7.
    detectSoftKeys();
    // Sizes the buffer now so paint has an image; run calls it again once the canvas is shown.
    setupBuffers();

    loopStopped = false;
  }

  /**
   * Allocates the off-screen frame at the current canvas size and picks the disc image set by the
   * smaller screen side. Below 130 pixels it uses set 1 with 12-pixel cells, below 200 set 2 with
   * 16, otherwise set 3 with 20; a 176x208 screen has minimum 176 and takes set 2.
   */
  final void setupBuffers() {
    // Dropping the old buffer reference first lets that image be collected before a new
    // full-screen one is allocated.
    buffer = null;
    width = getWidth();
    height = getHeight();

    buffer = Image.createImage(width, height);
    graphics = buffer.getGraphics();
    // Halving by shift; a 176-wide screen gives centerX 88.
    centerX = width >> 1;
    centerY = height >> 1;
    viewLeft = 0;
    viewRight = width;
    viewTop = 0;
    viewBottom = height;
    // Puts the info ticker at the right edge so it scrolls in from off screen.
    scrollX = width;

    try {
      if (Math.min(width, height) < 130)
      {
        redDisc = Image.createImage("/hr1");
        blueDisc = Image.createImage("/hb1");
        cellSize = 12;
      }
      else if (Math.min(width, height) < 200)
      {
        redDisc = Image.createImage("/hr2");
        blueDisc = Image.createImage("/hb2");
        cellSize = 16;
      }
      else
      {
        redDisc = Image.createImage("/hr3");
        blueDisc = Image.createImage("/hb3");
        cellSize = 20;
      }
    }
    catch (IOException ie) {}
  }

  /**
   * Prepares a match and switches to the playing state. The caller must set tile to the board
   * picture first, because it is scaled here into background, and scaleBoardBackground needs
   * boardX, boardY and cellSize, which are computed first.
   */
  final void startGame()
  {
    // Digits 0 to 4 out of 0 to 9 give the player the first move about half the time.
    if (randomInt(10) < 5)
    {
      aiTurn = 0;
    }
    else
    {
      aiTurn = 1;
    }
    // With baseDepth 1, levels 0, 1 and 2 give search depths 3, 4 and 5 in chooseMove.
    baseDepth = 1;
    // Eight cells across leave half a cell of margin on each side of the seven columns; a 176-wide
    // portrait screen gives 22. On landscape screens the height is divided instead so six rows
    // plus the cursor fit.
    cellSize = (viewRight - viewLeft) >> 3;
    if (height < width)
    {
      cellSize = (viewBottom - viewTop) >> 3;
    }
    // Centers the seven columns: 88 - (7*22 >> 1) = 88 - 77 = 11.
    boardX = centerX - ((cellSize * 7) >> 1);
    // Places the grid 4 pixels above the bottom: 208 - 6*22 - 4 = 72 on a 176x208 screen, leaving
    // room above for the cursor.
    boardY = viewBottom - (cellSize * 6) - 4;
    background = scaleBoardBackground(tile, width, height);
    // A new ComputerPlayer per match holds that match's board and search.
    connectEngine = new ComputerPlayer();

    // Starts the cursor on the middle column.
    column = 3;
    status = "";
    state = 2;
  }

  protected final void paint(Graphics g) {
    // Before setupBuffers has run there is no buffer and nothing is drawn.
    if (buffer != null)
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Only raises the flag; run finishes its current frame and returns.
   */
  final void stopLoop() {
    loopStopped = true;
  }

  final void startLoop() {
    try {
      display.setCurrent(this);
      loopStopped = false;
      // A thread that has ended cannot be started again, so a new Thread object is made when none
      // exists or the old one has died.
      if (thread == null || !thread.isAlive()) {
        thread = new Thread(this);
      }

      // If the old thread is still alive, for example after stopLoop and a quick startLoop,
      // clearing loopStopped keeps that loop running and no second thread is started.
      if (!thread.isAlive()) {
        thread.start();
      }
    } catch (Exception e) { }
  }

  /**
   * Runs one frame: it checks the global exit key, then hands control to the method for the
   * current state. Each screen method draws into the buffer and reads keyAction; run repaints
   * after it returns.
   */
  final void update() {
    // Action -6 comes only from key1Code in keyPressed. It is tested before dispatch, so it exits
    // from any screen, saving first when unregistered.
    if (keyHeld && (keyAction == -6)) {
      if (isRegistered == 0)
      {
        midlet.saveGame();
      }
      midlet.exitApp();
    }
    if (state == 0) {
      drawMainMenu();
      return;
    }
    if (state == 1) {
      drawLevelMenu();
      return;
    }
    if (state == 6) {
      drawInfo();
      return;
    }
    if (state == 2) {
      // The computer's opening move when it won the coin toss. The thinking text and board are
      // drawn and pushed to the screen before chooseMove, because the search blocks this same
      // thread.
      if (aiTurn == 1)
      {
        graphics.drawImage(background, viewLeft, viewTop,
                           Graphics.LEFT | Graphics.TOP);
        status = thinkingText;
        drawOutlinedText(status, smallFont, 0, 0xFFFFFF, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        drawBoard();
        repaint();
        serviceRepaints();

        int[] move = connectEngine.chooseMove(1, baseDepth + level + 2);
        // Win and full-board checks are made only when move[1] is non-negative.
        if (move[1] >= 0)
        {
          if (connectEngine.hasWon(1))
          {
            state = 4;
          }
          else if (connectEngine.isFull())
          {
            state = 4;
          }
        }
        // Cleared after one attempt, so the computer opens at most once per match; later moves
        // come from dropPiece.
        aiTurn = 0;
      }
      // The player's input is handled in the same frame, drawing the board after the computer's
      // move.
      handleGameInput();
      return;
    }
    if (state == 8) {
      showWin();
      return;
    }
    if (state == 4) {
      showGameOver();
      return;
    }
    if (state == 10) {
      drawDownloadScreen();
      return;
    }
    if (state == 9) {
      drawConnectScreen();
      return;
    }
    if (state == 11) {
      drawRegistrationStatus();
      return;
    }
    if (state == 12) {
      drawRegisterScreen();
    }
  }

  /**
   * Draws the label over the last frame without clearing it, so the final board stays visible. It
   * returns to the menu on a FIRE press or when the post-incremented timeout reaches 300, about 6
   * seconds at 20 ms per frame; while FIRE is held, short-circuiting skips the increment.
   */
  final void showGameOver()
  {
    drawOutlinedText(gameOverLabel, largeFont, 0, 0xFFFFFF, centerX, centerY - (largeFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
    if ((keyHeld && (keyAction == FIRE)) || (timeout++ == 300))
    {
      try {
        // The level menu replaced tile with a board picture, so the title picture is reloaded and
        // scaled to full screen for the menu.
        tile = Image.createImage("/t");
      }
      catch (Exception e) {}
      background = scaleImage(tile, width, height, 1);
      timeout = 0;
      keyAction = 0;
      state = 0;
    }
  }

  final void showWin() {
    int bx, by;

    // background is built at full screen size, so both offsets come out as 0; they only matter if
    // its size differs.
    bx = (width >> 1) - (background.getWidth() >> 1);
    by = (height >> 1) - (background.getHeight() >> 1);
    graphics.drawImage(background, bx, by, Graphics.LEFT | Graphics.TOP);

    drawOutlinedText(congratsLabel, largeFont, 0, 0xFF0000, centerX, 0, Graphics.HCENTER | Graphics.TOP);

    // Same exit rule as the game-over screen: a FIRE press or 300 counted frames.
    if ((keyHeld && (keyAction == FIRE)) || (timeout++ == 300))
    {
      timeout = 0;
      keyAction = 0;
      state = 0;
      try {
        tile = Image.createImage("/t");
      }
      catch (Exception e) {}
      background = scaleImage(tile, width, height, 1);
    }
  }

  /**
   * Shows one of five menu labels at a time on the bottom line over the title picture. LEFT and
   * RIGHT cycle the items and FIRE acts on the shown one.
   */
  final void drawMainMenu() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);

    graphics.drawImage(background, viewLeft, viewTop,
                       Graphics.LEFT | Graphics.TOP);

    if (menuIndex == 0) {
      drawOutlinedText("<< " + newGameLabel + " >>", smallFont, 0, 0xFFFF00, centerX, viewBottom - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
    }
    else if (menuIndex == 1) {
      drawOutlinedText("<< " + infoLabel + " >>", smallFont, 0, 0xFFFF00, centerX, viewBottom - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
    }
    else if (menuIndex == 2)
    {
      drawOutlinedText("<< " + registrationTitle + " >>", smallFont, 0, 0xFFFF00, centerX, viewBottom - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
    }
    else if (menuIndex == 3)
    {
      drawOutlinedText("<< " + downloadLabel + " >>", smallFont, 0, 0xFFFF00, centerX, viewBottom - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
    }
    else if (menuIndex == 4) {
      drawOutlinedText("<< " + exitLabel + " >>", smallFont, 0, 0xFFFF00, centerX, viewBottom - smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
    }
    if (keyHeld) {
      if (keyAction == LEFT)
      {
        keyAction = 0;
        // Adding 5 before the modulo keeps it non-negative: from 0, (0 - 1 + 5) % 5 = 4.
        menuIndex = (menuIndex - 1 + 5) % 5;
      }
      else if (keyAction == RIGHT)
      {
        keyAction = 0;
        menuIndex = (menuIndex + 1) % 5;
      }
      else if ((keyAction == FIRE) && (menuIndex == 0)) {
        keyAction = 0;
        // Without a valid code, New Game leads to the registration steps screen instead of the
        // level menu.
        if (isRegistered == 0)
        {
          state = 9;
        }
        else
        {
          state = 1;
        }
      }
      else if ((keyAction == FIRE) && (menuIndex == 1)) {
        keyAction = 0;
        state = 6;
      }
      else if ((keyAction == FIRE) && (menuIndex == 2)) {
        keyAction = 0;
        state = 9;
      }
      else if ((keyAction == FIRE) && (menuIndex == 3)) {
        keyAction = 0;
        state = 10;
      }
      else if ((keyAction == FIRE) && (menuIndex == 4)) {
        keyAction = 0;
        // Same exit path as the global soft key: save when unregistered, then end the application.
        if (isRegistered == 0)
        {
          midlet.saveGame();
        }
        midlet.exitApp();
      }
    }
  }

  final void drawLevelMenu() {
    int h;
    int menuTop;

    // Height of four rows of small text, used to center the block of labels vertically.
    h = (smallFont.getHeight() + 2) * 4;
    menuTop = centerY - (h >> 1);
    graphics.setColor(0x007F00);
    graphics.fillRect(0, 0, width, height);
    drawOutlinedText(selectLevelLabel, smallFont, 0, 0xFFFF00, centerX, menuTop - smallFont.getHeight() - 8, Graphics.HCENTER | Graphics.TOP);
    graphics.setColor(0xFFFFFF);

    // The selected level blinks
    if (difficulty == 1) {
      // blinkTick increases only in the branch of the selected level, so once per frame. The label
      // is drawn when the old value is 6 to 9, and the modulo below wraps 10 back to 0, so it
      // shows on 4 of every 10 frames.
      if (blinkTick++ > 5) {
        drawOutlinedText(easyLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    else {
      drawOutlinedText(easyLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + 2, Graphics.HCENTER | Graphics.TOP);
    }
    if (difficulty == 2) {
      if (blinkTick++ > 5) {
        drawOutlinedText(mediumLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + smallFont.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    else {
      drawOutlinedText(mediumLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + smallFont.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
    }
    if (difficulty == 3) {
      if (blinkTick++ > 5) {
        drawOutlinedText(hardLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + (smallFont.getHeight() + 2) * 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    else {
      drawOutlinedText(hardLabel, smallFont, 0, 0xFFFFFF, centerX, menuTop + (smallFont.getHeight() + 2) * 2, Graphics.HCENTER | Graphics.TOP);
    }

    blinkTick = blinkTick % 10;

    if (keyHeld) {
      // UP and DOWN stop at the ends (1 and 3) instead of wrapping.
      if ((keyAction == UP) && (difficulty > 1)) {
        keyAction = 0;
        difficulty--;
      }
      else if ((keyAction == DOWN) && (difficulty < 3)) {
        keyAction = 0;
        difficulty++;
      }
      else if ((keyAction == FIRE) && (difficulty == 1)) {
        keyAction = 0;
        // Easy uses level 0, so a search depth of 3.
        level = 0;
        try {
          // tile must hold the board picture before startGame, which scales it into the game
          // background.
          tile = Image.createImage("/b1");
        }
        catch (Exception e) { }
        startGame();
        state = 2;
      }
      else if ((keyAction == FIRE) && (difficulty == 2)) {
        keyAction = 0;
        level = 1;
        try {
          tile = Image.createImage("/b2");
        }
        catch (Exception e) { }
        startGame();
        state = 2;
      }
      else if ((keyAction == FIRE) && (difficulty == 3)) {
        keyAction = 0;
        level = 2;
        try {
          tile = Image.createImage("/b3");
        }
        catch (Exception e) { }
        startGame();
        state = 2;
      }
      else if (keyAction == -7)
      {
        keyAction = 0;
        state = 0;
        try {
          tile = Image.createImage("/t");
        }
        catch (Exception e) { }
        background = scaleImage(tile, width, height, 1);
      }
    }
  }

  final void drawInfo() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(background, viewLeft, viewTop,
                       Graphics.LEFT | Graphics.TOP);

    graphics.setColor(0xFFFFFF);
    // A white rectangle with a blue one 1 pixel inside it form a framed box behind the host text,
    // placed just below the ticker band in the middle of the screen.
    graphics.fillRect(centerX - (smallFont.stringWidth(siteHost) >> 1) - 2,
                      centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 3,
                      smallFont.stringWidth(siteHost) + 3,
                      smallFont.getHeight() + 3);
    graphics.setColor(0x0000FF);
    graphics.fillRect(centerX - (smallFont.stringWidth(siteHost) >> 1) - 1,
                      centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 2,
                      smallFont.stringWidth(siteHost) + 1,
                      smallFont.getHeight() + 1);
    graphics.setColor(0xFFFF00);
    graphics.drawString(siteHost, centerX,
                        centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1),
                        Graphics.HCENTER | Graphics.TOP);

    // Moves 2 pixels per frame and restarts at the right edge once the text is fully off the left
    // side; measuring "xx" with the goal text adds two characters of slack.
    scrollX -= 2;
    if (scrollX < -largeFont.stringWidth("xx" + goalText)) {
      scrollX = width;
    }

    graphics.setColor(0);
    // A black band across the middle, under the ticker line, keeps the scrolling text readable
    // over the picture.
    graphics.fillRect(0, centerY - (largeFont.getHeight() >> 1) - 2,
                      width, largeFont.getHeight() + 2);

    // Show infinite scrolling text string
    graphics.setFont(largeFont);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(goalText, scrollX,
                        centerY - (largeFont.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
    graphics.setFont(smallFont);
    // FIRE counts only while pressed, but the arrow actions also count after release, because
    // keyReleased leaves them in keyAction.
    if ((keyHeld && (keyAction == FIRE)) || (keyAction == LEFT)
        || (keyAction == RIGHT) || (keyAction == UP) || (keyAction == DOWN))
    {
      // Resetting the scroll makes the next visit start from the right edge.
      scrollX = width;
      keyAction = 0;
      state = 0;
    }
  }

  /**
   * Draws the text at its eight neighbouring one-pixel offsets in outlineColor, then on top in
   * initColor, giving a one-pixel outline. It leaves the graphics font and colour set to fnt and
   * initColor.
   */
  final void drawOutlinedText(String txt, Font fnt, int outlineColor, int initColor, int initX,
                              int initY, int anchor) {
    graphics.setFont(fnt);
    graphics.setColor(outlineColor);
    graphics.drawString(txt, initX - 1, initY - 1, anchor);
    graphics.drawString(txt, initX - 1, initY, anchor);
    graphics.drawString(txt, initX - 1, initY + 1, anchor);
    graphics.drawString(txt, initX, initY - 1, anchor);
    graphics.drawString(txt, initX, initY + 1, anchor);
    graphics.drawString(txt, initX + 1, initY - 1, anchor);
    graphics.drawString(txt, initX + 1, initY, anchor);
    graphics.drawString(txt, initX + 1, initY + 1, anchor);
    graphics.setColor(initColor);
    graphics.drawString(txt, initX, initY, anchor);
  }

  public final void run() {
    Runtime r;

    // Show white buffer
    for (int j = 0; j < 10; j++)
    {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, width, height);

      repaint();
      serviceRepaints();
      try {
        Thread.sleep(frameDelay);
      }
      catch (InterruptedException ex) {}
    }

    // Rebuilt now that the canvas is current, so the buffer and disc set match the size it
    // reports; the title picture is then scaled to that size for the menu.
    setupBuffers();
    background = scaleImage(tile, width, height, 1);
    while (!loopStopped) {
      r = Runtime.getRuntime();
      // Asks for a collection when less than 5000 bytes are free, before update allocates anything
      // for the frame.
      if (r.freeMemory() < 5000L) {
        r.gc();
      }
      update();

      repaint();
      serviceRepaints();
      try {
        // The sleep is fixed, so each frame period is the update time plus 20 ms.
        Thread.sleep(frameDelay);
      }
      catch (InterruptedException ex) {}
    }
  }

  /**
   * Records the released key in keyAction with keyHeld false, so screens that require keyHeld
   * ignore it and each action fires once, on press. Number keys compare directly with '0' to '9'
   * because MIDP number key codes equal those characters' codes. On the code entry screen, digits
   * become 40000 plus the digit and cannot be used as directions there.
   */
  public final void keyReleased(int keyCode) {

    // Game key map
    switch (getGameAction(keyCode)) {
    case UP:
      keyAction = UP;
      keyHeld = false;
      break;
    case LEFT:
      keyAction = LEFT;
      keyHeld = false;
      break;
    case RIGHT:
      keyAction = RIGHT;
      keyHeld = false;
      break;
    case DOWN:
      keyAction = DOWN;
      keyHeld = false;
      break;
    case FIRE:
      keyAction = FIRE;
      keyHeld = false;
      break;
    default:
      break;
    }

    if (state == 12) /* RegCode entry: digit keys */
    {
       if (keyCode == '0')
       {
         keyAction = 40000;
         keyHeld = false;
         return;
       }
       if (keyCode == '1')
       {
         keyAction = 40001;
         keyHeld = false;
         return;
       }
       if (keyCode == '2')
       {
         keyAction = 40002;
         keyHeld = false;
         return;
       }
       if (keyCode == '3')
       {
         keyAction = 40003;
         keyHeld = false;
         return;
       }
       if (keyCode == '4')
       {
         keyAction = 40004;
         keyHeld = false;
         return;
       }
       if (keyCode == '5')
       {
         keyAction = 40005;
         keyHeld = false;
         return;
       }
       if (keyCode == '6')
       {
         keyAction = 40006;
         keyHeld = false;
         return;
       }
       if (keyCode == '7')
       {
         keyAction = 40007;
         keyHeld = false;
         return;
       }
       if (keyCode == '8')
       {
         keyAction = 40008;
         keyHeld = false;
         return;
       }
       if (keyCode == '9')
       {
         keyAction = 40009;
         keyHeld = false;
         return;
       }
    }
    else
    {
      if (keyCode == '4') /* Left */
      {
        keyAction = LEFT;
        keyHeld = false;
        return;
      }
      if (keyCode == '6') /* Right */
      {
        keyAction = RIGHT;
        keyHeld = false;
        return;
      }
      if (keyCode == '2') /* Up */
      {
        keyAction = UP;
        keyHeld = false;
        return;
      }
      if (keyCode == '8') /* Down */
      {
        keyAction = DOWN;
        keyHeld = false;
        return;
      }
      if (keyCode == '5') /* Fire */
      {
        keyAction = FIRE;
        keyHeld = false;
      }
    }
  }

  /**
   * Arrow repeats set keyHeld true again, so holding a direction keeps moving a cursor. A held
   * FIRE or digit gives keyHeld false, so holding them never repeats a drop, a selection or a
   * digit entry.
   */
  public final void keyRepeated(int keyCode) {

    // Game key map
    switch (getGameAction(keyCode)) {
    case UP:
      keyAction = UP;
      keyHeld = true;
      break;
    case LEFT:
      keyAction = LEFT;
      keyHeld = true;
      break;
    case RIGHT:
      keyAction = RIGHT;
      keyHeld = true;
      break;
    case DOWN:
      keyAction = DOWN;
      keyHeld = true;
      break;
    case FIRE:
      keyAction = FIRE;
      keyHeld = false;
      break;
    default:
      break;
    }

    if (state == 12) /* RegCode entry: digit keys */
    {
       if (keyCode == '0')
       {
         keyAction = 40000;
         keyHeld = false;
         return;
       }
       if (keyCode == '1')
       {
         keyAction = 40001;
         keyHeld = false;
         return;
       }
       if (keyCode == '2')
       {
         keyAction = 40002;
         keyHeld = false;
         return;
       }
       if (keyCode == '3')
       {
         keyAction = 40003;
         keyHeld = false;
         return;
       }
       if (keyCode == '4')
       {
         keyAction = 40004;
         keyHeld = false;
         return;
       }
       if (keyCode == '5')
       {
         keyAction = 40005;
         keyHeld = false;
         return;
       }
       if (keyCode == '6')
       {
         keyAction = 40006;
         keyHeld = false;
         return;
       }
       if (keyCode == '7')
       {
         keyAction = 40007;
         keyHeld = false;
         return;
       }
       if (keyCode == '8')
       {
         keyAction = 40008;
         keyHeld = false;
         return;
       }
       if (keyCode == '9')
       {
         keyAction = 40009;
         keyHeld = false;
         return;
       }
    }
    else
    {
      if (keyCode == '4') /* Left */
      {
        keyAction = LEFT;
        keyHeld = true;
        return;
      }
      if (keyCode == '6') /* Right */
      {
        keyAction = RIGHT;
        keyHeld = true;
        return;
      }
      if (keyCode == '2') /* Up */
      {
        keyAction = UP;
        keyHeld = true;
        return;
      }
      if (keyCode == '8') /* Down */
      {
        keyAction = DOWN;
        keyHeld = true;
        return;
      }
      if (keyCode == '5') /* Fire */
      {
        keyAction = FIRE;
        keyHeld = false;
      }
    }
  }

  /**
   * A press sets keyHeld true, which lets the screen act on keyAction in the next frame. The digit
   * and direction chains use else-if, so only one of them can match.
   */
  public final void keyPressed(int keyCode) {
    // Game key map
    switch (getGameAction(keyCode)) {
    case UP:
      keyAction = UP;
      keyHeld = true;
      break;
    case LEFT:
      keyAction = LEFT;
      keyHeld = true;
      break;
    case RIGHT:
      keyAction = RIGHT;
      keyHeld = true;
      break;
    case DOWN:
      keyAction = DOWN;
      keyHeld = true;
      break;
    case FIRE:
      keyAction = FIRE;
      keyHeld = true;
      break;
    default:
      break;
    }

    if (state == 12) /* RegCode entry: digit keys */
    {
       if (keyCode == '0')
       {
         keyAction = 40000;
         keyHeld = true;
       }
       else
       if (keyCode == '1')
       {
         keyAction = 40001;
         keyHeld = true;
       }
       else
       if (keyCode == '2')
       {
         keyAction = 40002;
         keyHeld = true;
       }
       else
       if (keyCode == '3')
       {
         keyAction = 40003;
         keyHeld = true;
       }
       else
       if (keyCode == '4')
       {
         keyAction = 40004;
         keyHeld = true;
       }
       else
       if (keyCode == '5')
       {
         keyAction = 40005;
         keyHeld = true;
       }
       else
       if (keyCode == '6')
       {
         keyAction = 40006;
         keyHeld = true;
       }
       else
       if (keyCode == '7')
       {
         keyAction = 40007;
         keyHeld = true;
       }
       else
       if (keyCode == '8')
       {
         keyAction = 40008;
         keyHeld = true;
       }
       else
       if (keyCode == '9')
       {
         keyAction = 40009;
         keyHeld = true;
       }
     }
     else
     {
       if (keyCode == '4') /* Left */
       {
         keyAction = LEFT;
         keyHeld = true;
       }
       else
       if (keyCode == '6') /* Right */
       {
         keyAction = RIGHT;
         keyHeld = true;
       }
       else
       if (keyCode == '2') /* Up */
       {
         keyAction = UP;
         keyHeld = true;
       }
       else
       if (keyCode == '8') /* Down */
       {
         keyAction = DOWN;
         keyHeld = true;
       }
       else
       if (keyCode == '5') /* Fire */
       {
         keyAction = FIRE;
         keyHeld = true;
       }
     }

    // Tested last so the soft keys override any mapping above; '#' also acts as back on devices
    // where key2Code was not found.
    if (keyCode == key2Code || keyCode == '#')
    {
      keyAction = -7;
      keyHeld = true;
    }
    if (keyCode == key1Code)
    {
      keyAction = -6;
      keyHeld = true;
    }
  }

  // Scales an image using 13-bit fixed point steps; highQuality != 0 averages the source pixels
  final Image scaleImage(Image src, int width, int height, int highQuality) {
    // Uses 13-bit fixed point, so 8192 stands for a step of one source pixel. Any exception, such
    // as from a null src, gives a null result.
    try {
      int w = src.getWidth();
      int h = src.getHeight();
      int[] rgbSrc = new int[w];
      int[] rgbDst = new int[width * height];
      // Source pixels per target pixel: scaling 240 wide to 176 gives (240 << 13) / 176 = 11170,
      // about 1.36 in fixed point.
      int hs = (w << 13) / width;
      int vs = (h << 13) / height;

      // Nearest-neighbour path: each target pixel copies source row i*vs >> 13 and column j*hs >>
      // 13.
      if (highQuality == 0) {
        int idx = 0;
        for (int i = 0; i < height; i++) {
          src.getRGB(rgbSrc, 0, w, 0, i * vs >> 13, w, 1);
          for (int j = 0; j < width; j++) {
            rgbDst[idx++] = rgbSrc[j * hs >> 13];
          }
        }
      }
      else {
        // Intermediate planes hold the horizontally scaled rows at the source height. They are
        // stored as bytes to save memory, and & 0xff undoes the sign when reading them back.
        byte[] tmpR = new byte[width * h];
        byte[] tmpG = new byte[tmpR.length];
        byte[] tmpB = new byte[tmpR.length];
        int idx = 0;
        // Horizontal pass
        for (int i = 0; i < h; i++) {
          src.getRGB(rgbSrc, 0, w, 0, i, w, 1);
          for (int j = 0; j < width; j++) {
            int ms = j * hs >> 13;
            // The window end is inclusive, so every target pixel averages at least one source
            // pixel and neighbouring windows share an edge pixel; with hs = 11170 and j = 10 it
            // covers pixels 13 to 14.
            int me = (j + 1) * hs >> 13;
            if (me >= w) {
              me = w - 1;
            }
            // Number of source pixels summed, the divisor for the average.
            int a = me - ms + 1;
            int r = 0, g = 0, b = 0;
            for (; ms <= me; ms++) {
              int rgb = rgbSrc[ms];
              r += rgb >> 16 & 0xff;
              g += rgb >> 8 & 0xff;
              b += rgb & 0xff;
            }
            tmpR[idx] = (byte) (r / a);
            tmpG[idx] = (byte) (g / a);
            tmpB[idx] = (byte) (b / a);
            idx++;
          }
        }
        // Vertical pass
        for (int i = 0; i < width; i++) {
          // k walks down column i of the output, one full row (width) per step.
          for (int j = 0, k = i; j < height; j++, k += width) {
            int ms = j * vs >> 13;
            int me = (j + 1) * vs >> 13;
            if (me >= h) {
              me = h - 1;
            }
            int a = me - ms + 1;
            // Start of the vertical window in the intermediate plane: row ms, column i.
            int pos = i + ms * width;
            int r = 0, g = 0, b = 0;
            for (; ms <= me; ms++, pos += width) {
              r += tmpR[pos] & 0xff;
              g += tmpG[pos] & 0xff;
              b += tmpB[pos] & 0xff;
            }

            // Packs the averaged channels without an alpha byte; createRGBImage with processAlpha
            // false treats the result as opaque.
            rgbDst[k] = r / a << 16 | g / a << 8 | b / a;
          }
        }
      }
      return Image.createRGBImage(rgbDst, width, height, false);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Scales the board background and darkens the area behind the board
  final Image scaleBoardBackground(Image src, int width, int height) {
    // Same two-pass averaging as the averaging path of scaleImage, but it halves the colour inside
    // the board rectangle, so boardX, boardY and cellSize must be set before the call.
    try {
      int w = src.getWidth();
      int h = src.getHeight();
      int[] rgbSrc = new int[w];
      int[] rgbDst = new int[width * height];
      int hs = (w << 13) / width;
      int vs = (h << 13) / height;
      byte[] tmpR = new byte[width * h];
      byte[] tmpG = new byte[tmpR.length];
      byte[] tmpB = new byte[tmpR.length];
      int idx = 0;
      // Horizontal pass
      for (int i = 0; i < h; i++) {
        src.getRGB(rgbSrc, 0, w, 0, i, w, 1);
        for (int j = 0; j < width; j++) {
          int ms = j * hs >> 13;
          int me = (j + 1) * hs >> 13;
          if (me >= w) {
            me = w - 1;
          }
          int a = me - ms + 1;
          int r = 0, g = 0, b = 0;
          for (; ms <= me; ms++) {
            int rgb = rgbSrc[ms];
            r += rgb >> 16 & 0xff;
            g += rgb >> 8 & 0xff;
            b += rgb & 0xff;
          }
          tmpR[idx] = (byte) (r / a);
          tmpG[idx] = (byte) (g / a);
          tmpB[idx] = (byte) (b / a);
          idx++;
        }
      }
      // Vertical pass
      for (int i = 0; i < width; i++) {
        for (int j = 0, k = i; j < height; j++, k += width) {
          int ms = j * vs >> 13;
          int me = (j + 1) * vs >> 13;
          if (me >= h) {
            me = h - 1;
          }
          int a = me - ms + 1;
          int pos = i + ms * width;
          int m = 0;
          // Strict bounds leave the exact boardX column and boardY row undarkened. The right bound
          // mirrors boardX against the field this.width, which equals the width parameter when
          // called from startGame.
          if ((j > boardY) && (i > boardX) &&
              (i < (this.width - boardX)) && (j < (boardY + (cellSize * 6)))) {
            m = 1;
          }
          int r = 0, g = 0, b = 0;
          for (; ms <= me; ms++, pos += width) {
            // A shift of 1 halves each channel before summing, so 200 becomes 100 inside the board
            // area.
            r += (tmpR[pos] & 0xff) >> m;
            g += (tmpG[pos] & 0xff) >> m;
            b += (tmpB[pos] & 0xff) >> m;
          }

          rgbDst[k] = r / a << 16 | g / a << 8 | b / a;
        }
      }
      return Image.createRGBImage(rgbDst, width, height, false);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Drops the player's piece (player 0) in the cursor column. If that does not end the game, it
   * runs the computer's reply (player 1) in the same call and sets the win or game-over state from
   * the result.
   */
  public final void dropPiece()
  {
    keyAction = 0;
    // A negative result leaves everything unchanged, so the player can pick another column.
    if (connectEngine.dropPiece(0, column) < 0)
    {
      return;
    }
    status = "";
    // Check if end game occurs
    if (connectEngine.hasWon(0))
    {
      // The player's win goes to the congratulations screen.
      state = 8;
    }
    else if (!connectEngine.isFull())
    {
      // The thinking text and board are pushed to the screen before chooseMove, because the search
      // blocks the game loop until it returns.
      status = thinkingText;
      drawOutlinedText(status, smallFont, 0, 0xFFFFFF, centerX, 0, Graphics.HCENTER | Graphics.TOP);
      drawBoard();
      repaint();
      serviceRepaints();

      // Computer's move
      int[] move = connectEngine.chooseMove(1, baseDepth + level + 2);
      if (move[1] >= 0)
      {
        if (connectEngine.hasWon(1))
        {
          state = 4;
        }
        else if (connectEngine.isFull())
        {
          state = 4;
        }
      }
    }
    else
    {
      // A board filled by the player's move ends on the game-over screen, which also covers draws.
      state = 4;
    }
    status = "";
  }

  /**
   * Draws the background and the drop cursor, applies one pending input, then draws the discs on
   * top.
   */
  public final void handleGameInput() {
    graphics.drawImage(background, viewLeft, viewTop,
                       Graphics.LEFT | Graphics.TOP);

    // Centers the cursor image over the column, 4 pixels above the grid: boardX 11, column 3, cell
    // 22 and a 10-pixel cursor give x = 11 + 66 + 6 = 83.
    graphics.drawImage(cursor, boardX + column * cellSize +
                               (cellSize - cursor.getWidth()) / 2,
                       boardY - cursor.getHeight() - 4,
                       Graphics.LEFT | Graphics.TOP);

    if (keyHeld)
    {
      if (keyAction == LEFT)
      {
        keyAction = 0;
        // Clamped, not wrapped: the cursor stops at columns 0 and 6.
        column = Math.max(0, column - 1);
      }
      else if (keyAction == RIGHT)
      {
        keyAction = 0;
        column = Math.min(6, column + 1);
      }
      else if (keyAction == FIRE)
      {
        // Repaints the clean background so the thinking text drawn inside dropPiece does not
        // overlap the cursor image.
        graphics.drawImage(background, viewLeft, viewTop,
                           Graphics.LEFT | Graphics.TOP);
        dropPiece();
        // keyAction is cleared again after dropPiece, so a key event arriving during the
        // computer's search is dropped too.
        keyAction = 0;
      }
      else if (keyAction == -7)
      {
        keyAction = 0;
        state = 0;
        try {
          tile = Image.createImage("/t");
        }
        catch (Exception e) {}
        // Back abandons the match and restores the title picture for the menu.
        background = scaleImage(tile, width, height, 1);
      }
    }

    // Drawn last so the discs sit on top of the darkened board background.
    drawBoard();
  }

  /**
   * Reads the engine's 42-cell board, indexed col + row * 7, and draws value 0 as a red disc and 1
   * as a blue one; other values are left empty.
   */
  final void drawBoard() {
    int[] squares;

    squares = connectEngine.getBoard();
    for (int col = 0; col < 7; col++)
    {
      for (int row = 0; row < 6; row++)
      {
        switch (squares[col + row * 7])
        {
          case 0:
            // Row 0 is drawn at the bottom: with cell 22 it lands at boardY + 5*22 + 1 = boardY +
            // 111. The +2 and +1 inset the disc inside its cell.
            graphics.drawImage(redDisc, boardX + col * cellSize + 2, boardY + (5 - row) * cellSize + 1, Graphics.LEFT | Graphics.TOP);
            break;
          case 1:
            graphics.drawImage(blueDisc, boardX + col * cellSize + 2, boardY + (5 - row) * cellSize + 1, Graphics.LEFT | Graphics.TOP);
            break;
          default:
            break;
        }
      }
    }
  }

  final void drawConnectScreen() {
    if (keyHeld)
    {
      if (keyAction == UP)
      {
        keyAction = 0;
        if (connectStep > 0)
        {
          connectStep--;
        }
      }
      else if (keyAction == DOWN)
      {
        keyAction = 0;
        // DOWN can reach step 2 only after step 1 has stored moveCount as 1.
        if (connectStep < ConnectHearts.moveCount)
        {
          connectStep++;
        }
      }
    }

    // Build background from scratch
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, 1);
    int ipr1;
    int ipr2;
    int ipb;
    // Vertical gradient: red and green equal the row number up to 255, blue is 200 plus a quarter
    // of the row up to 255. Row 100 is (100, 100, 225), and blue reaches 255 from row 220.
    for (ipr1 = 0; ipr1 < height; ipr1++)
    {
      ipr2 = ipr1;
      if (ipr1 > 255)
      {
        ipr2 = 0xff;
      }

      ipb = 200 + (ipr1 >> 2);
      if (ipb > 0xff)
      {
        ipb = 0xff;
      }

      graphics.setColor(ipr2, ipr2, ipb);
      graphics.fillRect(0, ipr1, width, ipr1);
    }
    int hh = smallFont.getHeight() + 2;
    int left = smallFont.stringWidth(cursorMark) + 4;
    drawOutlinedText(registrationTitle, smallFont, 0, titleColor, left, 2, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(lineColor);
    // The rule line and the first text line sit at fixed offsets 20 and 30, whatever the font
    // height.
    graphics.drawLine(0, 20, width, 20);
    int base = 30;
    drawOutlinedText(regCodeLine1, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(regCodeLine2, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(visitLine1, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(visitLine2, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    // Skip one line
    base += 2 * hh;

    int connectHighlight;
    if (connectStep == 0)
    {
      connectHighlight = highlightColor;
      // The pre-increment parity shows the cursor mark on every other frame.
      if (++blinkCounter % 2 == 0)
      {
        drawOutlinedText(cursorMark, smallFont, 0, connectHighlight, 1, base, Graphics.LEFT | Graphics.TOP);
      }
      if (keyHeld && keyAction == FIRE)
      {
        keyAction = 0;
        // moveCount 1 is saved before leaving, so the next launch opens on this screen with step 2
        // reachable.
        ConnectHearts.moveCount = 1;
        // Regenerate next regCode seeds
        regenerateCode();
        midlet.saveGame();
        // The setCharAt positions below are absolute indexes into this literal, so the text before
        // them must keep its exact length.
        StringBuffer hb = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j16&ref=" + ConnectHearts.resourceText + "&rc=" + ConnectHearts.soundOn);
        // Put the device id into the imei parameter
        for (int j = 0; j < 15; j++)
        {
          // Copies the 15 characters of playerName into the imei value, one character each.
          hb.setCharAt(0x31 + j, ConnectHearts.playerName.charAt(j));
        }
        // Hide the regCode seeds among random digits of the try parameter
        hb.setCharAt(0x45, (char)(randomInt(10) + '0'));
        hb.setCharAt(0x46, (char)(ConnectHearts.cursorRow + '0'));
        hb.setCharAt(0x47, (char)(randomInt(10) + '0'));
        hb.setCharAt(0x48, (char)(randomInt(10) + '0'));
        hb.setCharAt(0x49, (char)(ConnectHearts.wins + '0'));
        hb.setCharAt(0x4A, (char)(randomInt(10) + '0'));
        hb.setCharAt(0x4B, (char)(ConnectHearts.cursorCol + '0'));
        hb.setCharAt(0x4C, (char)(randomInt(10) + '0'));
        // openUrl ends the application on both of its paths.
        openUrl(hb.toString());
      }
    }
    else
    {
      connectHighlight = selectColor;
    }
    drawOutlinedText(step1Label, smallFont, 0, connectHighlight, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;

    if (connectStep == 1)
    {
      connectHighlight = highlightColor;
      if (++blinkCounter % 2 == 0)
      {
        drawOutlinedText(cursorMark, smallFont, 0, connectHighlight, 1, base, Graphics.LEFT | Graphics.TOP);
      }
      if (keyHeld && keyAction == FIRE)
      {
        keyAction = 0;
        // Rechecks the stored digits, so a code entered in an earlier session leads straight to
        // the status screen.
        checkRegCode();
        if (isRegistered == 1)
        {
          state = 11;
        }
        else
        {
          state = 12;
        }
      }
    }
    else
    {
      connectHighlight = selectColor;
    }
    drawOutlinedText(step2Label, smallFont, 0, connectHighlight, left, base, Graphics.LEFT | Graphics.TOP);

    drawBackButton();
    // Back returns to the main menu without changing the saved progress.
    if (keyHeld && keyAction == -7)
    {
      keyAction = 0;
      state = 0;
    }
  }

  final void drawBackButton()
  {
    // Draws a black one-pixel frame around a white box in the bottom-right corner and writes the
    // back label in black inside it, sized from the label's width and the font height minus 2.
    int labelHeight = smallFont.getHeight() - 2;
    int labelWidth = smallFont.stringWidth(backLabel);
    graphics.setColor(0);
    graphics.fillRect(width - labelWidth - 2 - 1, height - labelHeight - 2 - 1,
                      labelWidth + 2 + 1, labelHeight + 2 + 1);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(width - labelWidth - 2, height - labelHeight - 2,
                      labelWidth + 1, labelHeight + 1);
    graphics.setColor(0);
    graphics.drawString(backLabel, width - labelWidth - 2 + 1,
                        height - labelHeight - 2 + 1,
                        Graphics.LEFT | Graphics.TOP);
  }

  final void drawRegisterScreen()
  {
    int ipr1;
    int ipr2;
    int ipb;

    if (keyHeld)
    {
      if (keyAction == LEFT)
      {
        keyAction = 0;
        // LEFT and RIGHT move focus between the three digits and OK, stopping at 0 and 3.
        if (codeCursor > 0)
        {
          codeCursor--;
        }
      }
      else if (keyAction == RIGHT)
      {
        keyAction = 0;
        if (codeCursor < 3)
        {
          codeCursor++;
        }
      }
      else if (keyAction >= 40000 && keyAction <= 40009)
      {
        // A typed digit fills the focused slot and moves focus to the next one. With OK focused
        // the digit is ignored, but keyAction is still cleared.
        switch (codeCursor)
        {
          case 0:
            ConnectHearts.losses = keyAction - 40000;
            codeCursor++;
            break;
          case 1:
            ConnectHearts.draws = keyAction - 40000;
            codeCursor++;
            break;
          case 2:
            ConnectHearts.level = keyAction - 40000;
            codeCursor++;
            break;
          default:
            break;
        }
        keyAction = 0;
      }
    }

    // Build background from scratch
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, 1);
    for (ipr1 = 0; ipr1 < height; ipr1++)
    {
      ipr2 = ipr1;
      if (ipr1 > 255)
      {
        ipr2 = 0xff;
      }
      ipb = 200 + (ipr1 >> 2);
      if (ipb > 0xff)
      {
        ipb = 0xff;
      }

      graphics.setColor(ipr2, ipr2, ipb);
      graphics.fillRect(0, ipr1, width, ipr1);
    }
    int hh = smallFont.getHeight() + 2;
    int left = smallFont.stringWidth(cursorMark) + 4;
    int digitWidth = smallFont.stringWidth("X") + 4;
    drawOutlinedText(registrationTitle, smallFont, 0, titleColor, left, 2, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(lineColor);
    graphics.drawLine(0, 20, width, 20);
    drawOutlinedText(insertCodeLabel, smallFont, 0, textColor, left, 30, Graphics.LEFT | Graphics.TOP);
    int codeTop = 30 + hh;
    int itemColor;

    // First digit
    if (codeCursor == 0)
    {
      itemColor = highlightColor;
      if (keyHeld)
      {
        if (keyAction == FIRE || keyAction == DOWN)
        {
          keyAction = 0;
          // Digits cycle: FIRE or DOWN takes 9 to 0, and UP takes 0 to (0 - 1 + 10) % 10 = 9.
          ConnectHearts.losses = (ConnectHearts.losses + 1) % 10;
        }
        else if (keyHeld && keyAction == UP)
        {
          keyAction = 0;
          ConnectHearts.losses = (ConnectHearts.losses - 1 + 10) % 10;
        }
      }
    }
    else
    {
      itemColor = selectColor;
    }
    int x = left;
    drawOutlinedText("" + (char)(ConnectHearts.losses + '0'), smallFont, 0, itemColor, x, codeTop, Graphics.LEFT | Graphics.TOP);

    // Second digit
    if (codeCursor == 1)
    {
      itemColor = highlightColor;
      if (keyHeld)
      {
        if (keyAction == FIRE || keyAction == DOWN)
        {
          keyAction = 0;
          ConnectHearts.draws = (ConnectHearts.draws + 1) % 10;
        }
        else if (keyAction == UP)
        {
          keyAction = 0;
          ConnectHearts.draws = (ConnectHearts.draws - 1 + 10) % 10;
        }
      }
    }
    else
    {
      itemColor = selectColor;
    }
    x += digitWidth;
    drawOutlinedText("" + (char)(ConnectHearts.draws + '0'), smallFont, 0, itemColor, x, codeTop, Graphics.LEFT | Graphics.TOP);

    // Third digit
    if (codeCursor == 2)
    {
      itemColor = highlightColor;
      if (keyHeld)
      {
        if (keyAction == FIRE || keyAction == DOWN)
        {
          keyAction = 0;
          ConnectHearts.level = (ConnectHearts.level + 1) % 10;
        }
        else if (keyAction == UP)
        {
          keyAction = 0;
          ConnectHearts.level = (ConnectHearts.level - 1 + 10) % 10;
        }
      }
    }
    else
    {
      itemColor = selectColor;
    }
    x += digitWidth;
    drawOutlinedText("" + (char)(ConnectHearts.level + '0'), smallFont, 0, itemColor, x, codeTop, Graphics.LEFT | Graphics.TOP);

    // OK is placed four digit widths to the right of the third digit.
    x += digitWidth * 4;
    if (codeCursor == 3)
    {
      itemColor = highlightColor;
      // Saves the entered digits, rechecks them, shows the status screen and puts focus back on
      // the first digit for the next visit.
      if (keyAction == FIRE)
      {
        keyAction = 0;
        midlet.saveGame();
        checkRegCode();
        state = 11;
        codeCursor = 0;
      }
    }
    else
    {
      itemColor = disabledColor;
    }
    drawOutlinedText(okLabel, smallFont, 0, itemColor, x, codeTop, Graphics.LEFT | Graphics.TOP);

    drawBackButton();
    // Back leaves the typed digits in the static fields; they are saved only if OK or the status
    // screen saves later.
    if (keyHeld && keyAction == -7)
    {
      keyAction = 0;
      state = 0;
      codeCursor = 0;
    }
  }

  final void drawRegistrationStatus()
  {
    int ipr1;
    int ipr2;
    int ipb;
    // Build background from scratch
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, 1);
    for (ipr1 = 0; ipr1 < height; ipr1++)
    {
      ipr2 = ipr1;
      if (ipr1 > 255)
      {
        ipr2 = 0xff;
      }

      ipb = 200 + (ipr1 >> 2);
      if (ipb > 0xff)
      {
        ipb = 0xff;
      }

      graphics.setColor(ipr2, ipr2, ipb);
      graphics.fillRect(0, ipr1, width, ipr1);
    }
    int hh = smallFont.getHeight() + 2;
    int left = smallFont.stringWidth(cursorMark) + 4;
    drawOutlinedText(registrationTitle, smallFont, 0, titleColor, left, 2, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(lineColor);
    graphics.drawLine(0, 20, width, 20);
    drawOutlinedText(registrationStatusLabel, smallFont, 0, textColor, left, 30, Graphics.LEFT | Graphics.TOP);
    int base = 30 + hh;

    // Shows the result of the last checkRegCode call.
    if (isRegistered == 0)
    {
      drawOutlinedText(unregisteredLabel, smallFont, 0, warnColor, left, base, Graphics.LEFT | Graphics.TOP);
      drawOutlinedText(registerAgainLabel, smallFont, 0, warnColor, left, base + hh, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      drawOutlinedText(registeredLabel, smallFont, 0, highlightColor, left, base, Graphics.LEFT | Graphics.TOP);
    }
    drawOutlinedText(backLabel, smallFont, 0, highlightColor, left, base + 2 * hh, Graphics.LEFT | Graphics.TOP);

    // FIRE clears the entered digits, draws new seeds and resets the registration progress before
    // saving. isRegistered is not recomputed here, so it keeps its value until the next
    // checkRegCode.
    if (keyHeld && keyAction == FIRE)
    {
      ConnectHearts.losses = 0;
      ConnectHearts.draws = 0;
      ConnectHearts.level = 0;
      // Regenerate next regCode seeds
      regenerateCode();
      keyAction = 0;
      state = 0;

      ConnectHearts.moveCount = 0;
      connectStep = 0;
      if (isRegistered == 1)
      {
        // soundOn counts successful registrations and is appended as the rc parameter of both
        // outgoing URLs.
        ConnectHearts.soundOn++;
      }
      midlet.saveGame();
    }
  }

  final void drawDownloadScreen()
  {
    int ipr1;
    int ipr2;
    int ipb;

    // UP and DOWN choose between Yes (0) and No (1), stopping at the ends.
    if (keyHeld)
    {
      if (keyAction == UP)
      {
        keyAction = 0;
        if (downloadChoice > 0)
        {
          downloadChoice--;
        }
      }
      else if (keyAction == DOWN)
      {
        keyAction = 0;
        if (downloadChoice < 1)
        {
          downloadChoice++;
        }
      }
    }

    // Build background from scratch
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, 1);
    for (ipr1 = 0; ipr1 < height; ipr1++)
    {
      ipr2 = ipr1;
      if (ipr1 > 255)
      {
        ipr2 = 0xff;
      }

      ipb = 200 + (ipr1 >> 2);
      if (ipb > 0xff)
      {
        ipb = 0xff;
      }

      graphics.setColor(ipr2, ipr2, ipb);
      graphics.fillRect(0, ipr1, width, ipr1);
    }
    int hh = smallFont.getHeight() + 2;
    int left = smallFont.stringWidth(cursorMark) + 4;
    drawOutlinedText(downloadLabel, smallFont, 0, titleColor, left, 2, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(lineColor);
    graphics.drawLine(0, 20, width, 20);
    int base = 30;
    drawOutlinedText(connectQuestion, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(siteLine, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(downloadLine, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;
    drawOutlinedText(contentsLine, smallFont, 0, textColor, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;

    int connectHighlight;
    if (downloadChoice == 0)
    {
      connectHighlight = highlightColor;
      if (++blinkCounter % 2 == 0)
      {
        drawOutlinedText(cursorMark, smallFont, 0, connectHighlight, 1, base, Graphics.LEFT | Graphics.TOP);
      }
      if (keyHeld && keyAction == FIRE)
      {
        keyAction = 0;
        // Yes opens the catalogue URL through openUrl, which ends the application.
        openUrl("http://www.games.example/wap.php?id=j16&ref=" + ConnectHearts.resourceText + "&rc=" + ConnectHearts.soundOn);
      }
    }
    else
    {
      connectHighlight = selectColor;
    }
    drawOutlinedText(yesLabel, smallFont, 0, connectHighlight, left, base, Graphics.LEFT | Graphics.TOP);
    base += hh;

    if (downloadChoice == 1)
    {
      connectHighlight = highlightColor;
      if (++blinkCounter % 2 == 0)
      {
        drawOutlinedText(cursorMark, smallFont, 0, connectHighlight, 1, base, Graphics.LEFT | Graphics.TOP);
      }
      if (keyHeld && keyAction == FIRE)
      {
        keyAction = 0;
        state = 0;
        // No and Back reset the choice to Yes for the next visit.
        downloadChoice = 0;
      }
    }
    else
    {
      connectHighlight = selectColor;
    }
    drawOutlinedText(noLabel, smallFont, 0, connectHighlight, left, base, Graphics.LEFT | Graphics.TOP);

    drawBackButton();
    if (keyHeld && keyAction == -7)
    {
      keyAction = 0;
      state = 0;
      downloadChoice = 0;
    }
  }

  /**
   * Each expected digit is a seed plus a playerName digit, mod 10. For example, cursorCol 7 and
   * character '5' at index 11 give (7 + 5) % 10 = 2, so losses must be 2. All three digits must
   * match for isRegistered to be 1.
   */
  final void checkRegCode()
  {
    int d, e, f;

    // Calculate expected regCode
    d = (ConnectHearts.cursorCol + ConnectHearts.playerName.charAt(11) - '0') % 10;
    e = (ConnectHearts.cursorRow + ConnectHearts.playerName.charAt(10) - '0') % 10;
    f = (ConnectHearts.wins + ConnectHearts.playerName.charAt(9) - '0') % 10;
    if ((ConnectHearts.losses == d) && (ConnectHearts.draws == e) && (ConnectHearts.level == f))
    {
      isRegistered = 1;
      return;
    }
    isRegistered = 0;
  }

  /**
   * Draws three new seeds from random digits and playerName digits at indexes 14, 12 and 13. A
   * code matching the old seeds stops matching once these change.
   */
  final void regenerateCode()
  {
    ConnectHearts.cursorCol = (randomInt(10) + (ConnectHearts.playerName.charAt(14) - '0')) % 10;
    ConnectHearts.cursorRow = (randomInt(10) + (ConnectHearts.playerName.charAt(12) - '0')) % 10;
    ConnectHearts.wins = (randomInt(10) + (ConnectHearts.playerName.charAt(13) - '0')) % 10;
  }

  /**
   * Finds the raw codes of the two soft keys for keyPressed. It checks, in order, the platform
   * prefix, two vendor classes, the names of keys 21 and -6, and finally a scan of key names from
   * -127 to 126.
   */
  final void detectSoftKeys() {
    String platform;

    platform = System.getProperty("microedition.platform");

    // Platforms whose name starts with "No" or "So" use -6 and -7 and skip all other probes.
    if ((platform.charAt(0) == 'N' && platform.charAt(1) == 'o')
        || (platform.charAt(0) == 'S' && platform.charAt(1) == 'o')) {
      key1Code = -6;
      key2Code = -7;
      return;
    }
    key1Code = 0;
    key2Code = 0;

    // test if Siemens classes are available
    try {
      // The presence of this vendor class fixes the codes at -1 and -4.
      Class.forName("com.siemens.mp.lcdui.Image");
      key1Code = -1;
      key2Code = -4;
      return;
    } catch (ClassNotFoundException c) {
    }

    // Test for Motorola phonebook
    try {
      Class.forName("com.motorola.phonebook.PhoneBookRecord");
      // With this class present, the sign of the soft key codes is chosen by whether key -21 is
      // named as a soft key.
      if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
        key1Code = -21;
        key2Code = -22;
      }
      else {
        key1Code = 21;
        key2Code = 22;
      }
      return;
    } catch (ClassNotFoundException c) {
    }

    try {
      if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
        key1Code = 21;
        key2Code = 22;
      }

      if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
        key1Code = -6;
        key2Code = -7;
      }
    } catch (Exception e) {
    }

    // Try to decide from key names
    for (int i = -127; i < 127; i++) {
      try {
        // During the scan, a key named as soft whose name contains "1" or "2" sets the matching
        // code. A later match overrides an earlier one, including values found by the probes
        // above.
        if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
          if (getKeyName(i).indexOf("1") >= 0) {
            key1Code = i;
          }
          if (getKeyName(i).indexOf("2") >= 0) {
            key2Code = i;
          }
        }
      }
      catch (Exception ex) {
        // getKeyName failed, fall back to the common soft key codes for keys not found yet
        if (key1Code == 0) {
          key1Code = -6;
        }
        if (key2Code == 0) {
          key2Code = -7;
        }
      }
    }
  }

  final int randomInt(int max) {
    // The remainder lies between -(max - 1) and max - 1, so the absolute value is 0 to max - 1 and
    // cannot overflow: -23 % 10 = -3 gives 3.
    return Math.abs(random.nextInt() % max);
  }

  final void openUrl(String url) {
    String platform = System.getProperty("microedition.platform");

    // On platforms named with "No", the application exits before the request; elsewhere the
    // request is made first and the exit follows. Either way the application ends, and a
    // ConnectionNotFoundException is only printed.
    if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
      exitApp();
      try {
        midlet.platformRequest(url);
        return;
      }
      catch (ConnectionNotFoundException cnfe)
      {
        cnfe.printStackTrace();
        return;
      }
    }

    try {
      midlet.platformRequest(url);
    }
    catch (ConnectionNotFoundException cnfe)
    {
      cnfe.printStackTrace();
    }
    exitApp();
  }

  // Exit application
  private final void exitApp() {
    // Clears the current displayable, calls destroyApp with false, then notifyDestroyed to end the
    // MIDlet.
    display.setCurrent(null);
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }
}

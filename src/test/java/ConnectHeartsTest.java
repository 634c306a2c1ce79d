/*
 * Drives the ConnectHearts MIDlet through MicroEmulator's headless runner and checks its screens,
 * key handling and stored records. Each test calls start for a fresh MIDlet, then uses press to
 * send a key, wait until a canvas field shows the expected result, and release the key. Game tests
 * put a new ComputerPlayer into the canvas's private connectEngine by reflection, so the board can
 * be seeded and read directly. URLs the MIDlet hands to the device are collected from emulator
 * messages into the shared urls list, and records are read back by id from the "ConnectHearts"
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

/**
 * The screens, keys and records, each through the MIDlet as MicroEmulator's headless runner
 * starts it. Game tests begin behind the RegCode gate by setting the canvas state to the level
 * menu (1).
 */
public class ConnectHeartsTest {
  /**
   * Filled from the emulator's message callback and read by the test thread; Vector synchronizes
   * each add and get. Tests clear it just before the action whose URL they expect.
   */
  static final List<String> urls = new Vector<String>();
  ConnectHearts midlet;
  ConnectCanvas canvas;

  @BeforeClass
  public static void listenForUrls() {
    // Registered once for the class; for each URL request the emulator sends a message that ends
    // with the URL.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
          // Everything after the last space is kept, so a URL without spaces is captured whole.
          urls.add(text.substring(text.lastIndexOf(' ') + 1));
        }
      }
    });
  }

  /**
   * Passing "--rms file" keeps records on disk from one start to the next, which the restart tests
   * rely on. The system class loader means the MIDlet uses the same classes as this test, so the
   * test can read and set ConnectHearts statics directly.
   */
  void start(boolean fileStore) throws Exception {
    Headless.main(fileStore ? new String[] {"--rms", "file", "--appclassloader", "system", "ConnectHearts"}
        : new String[] {"--appclassloader", "system", "ConnectHearts"});
    midlet = (ConnectHearts) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
    // canvas is assigned only when the first screen is the canvas; on the error form it stays
    // null. Waiting for background makes sure the canvas has finished setting up before any key is
    // sent.
    if (Display.getDisplay(midlet).getCurrent() instanceof ConnectCanvas) {
      canvas = (ConnectCanvas) Display.getDisplay(midlet).getCurrent();
      waitFor(() -> canvas.background != null);
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before the deadline, so one that is already true returns at once;
    // otherwise it is polled every 5 ms and the test fails with "timed out" after 5000 ms.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  void press(int keyCode, BooleanSupplier done) throws InterruptedException {
    // The key is held down until done holds, so the canvas loop sees it as pressed before
    // keyReleased arrives.
    canvas.keyPressed(keyCode);
    waitFor(done);
    canvas.keyReleased(keyCode);
  }

  void openRegistration() throws InterruptedException {
    // From menu index 0, two '6' presses reach index 2, where '5' opens registration (state 9).
    press('6', () -> canvas.menuIndex == 1);
    press('6', () -> canvas.menuIndex == 2);
    press('5', () -> canvas.state == 9);
  }

  boolean ended() {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  /**
   * Opens the store without creating it and closes it in finally, even when getRecord throws for a
   * missing id.
   */
  static byte[] record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("ConnectHearts", false);
    try {
      return store.getRecord(id);
    } finally {
      store.closeRecordStore();
    }
  }

  static int rgb(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    // The mask removes the alpha byte, so pixels compare as 0xRRGGBB.
    return pixel[0] & 0xFFFFFF;
  }

  /** Starts a Medium game from the level menu and, once the computer has opened, empties its board. */
  ComputerPlayer newGame() throws Exception {
    // Difficulty 1 plus state 1 puts the canvas on the level menu. The '8' press only raises
    // difficulty to 2 once the loop handles that menu, and '5' then starts the game (state 2).
    canvas.difficulty = 1;
    canvas.state = 1;
    press('8', () -> canvas.difficulty == 2); // the loop has left the screen it was on
    press('5', () -> canvas.state == 2);
    // The computer's opening move finishes before the engine is swapped, so the game continues on
    // the new, empty board.
    waitFor(() -> canvas.aiTurn == 0);
    Field engine = ConnectCanvas.class.getDeclaredField("connectEngine");
    engine.setAccessible(true);
    ComputerPlayer computer = new ComputerPlayer();
    engine.set(canvas, computer);
    return computer;
  }

  /**
   * Counts only the cells equal to player; used to tell when a drop has happened.
   */
  static int pieces(ComputerPlayer computer, int player) {
    int count = 0;
    for (int cell : computer.getBoard()) {
      count += cell == player ? 1 : 0;
    }
    return count;
  }

  @Test
  public void startShowsTheMenuOrThePendingRegistrationStep() throws Exception {
    start(false);
    // A fresh start without the file store opens the main menu on index 0, and the background's
    // top-left pixel is 0x800040.
    assertEquals(0, canvas.state);
    assertEquals(0, canvas.menuIndex);
    assertEquals(0x800040, rgb(canvas.background, 0, 0));

    start(true);
    // After a moveCount of 1 is saved, the next start opens registration at connectStep 1 instead
    // of the menu.
    ConnectHearts.moveCount = 1;
    midlet.saveGame();
    start(true);
    assertEquals(9, canvas.state);
    assertEquals(1, canvas.connectStep);
  }

  @Test
  public void midp1PhoneGetsTheErrorFormWhoseExitEndsTheMidlet() throws Exception {
    System.setProperty("microedition.profiles", "MIDP-1.0");
    try {
      start(false);
    } finally {
      // Resetting the profile in finally keeps later tests on MIDP-2.0 even if start throws.
      System.setProperty("microedition.profiles", "MIDP-2.0");
    }
    Form form = (Form) Display.getDisplay(midlet).getCurrent();
    assertEquals("Error", form.getTitle());
    assertEquals("Your phone is not compatible!", ((StringItem) form.get(0)).getText());
    // Finds the form's first command through the emulator's UI, checks that it is Exit, and fires
    // it as the device would.
    DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    CommandUI exit = (CommandUI) access.getCurrentUI().getCommandsUI().get(0);
    assertEquals("Exit", exit.getCommand().getLabel());
    access.commandAction(exit.getCommand(), form);
    waitFor(this::ended);
  }

  @Test
  public void menuCyclesBothWaysAndFirePicks() throws Exception {
    start(false);
    // With i from 1 to 5 the expected index is 1, 2, 3, 4, 0, so the fifth press wraps from 4 back
    // to 0. The first step uses the RIGHT game key and the rest use '6'.
    for (int i = 1; i <= 5; i++) {
      int index = i % 5;
      press(i == 1 ? canvas.getKeyCode(Canvas.RIGHT) : '6', () -> canvas.menuIndex == index);
    }
    // '4' wraps back from 0 to 4, LEFT moves to 3, and FIRE on index 3 opens the download screen
    // (state 10).
    press('4', () -> canvas.menuIndex == 4);
    press(canvas.getKeyCode(Canvas.LEFT), () -> canvas.menuIndex == 3);
    press(canvas.getKeyCode(Canvas.FIRE), () -> canvas.state == 10);
  }

  @Test
  public void newGameUnregisteredOpensRegistration() throws Exception {
    start(false);
    // Skipped rather than failed when the stored data already marks the MIDlet as registered.
    assumeTrue(canvas.isRegistered == 0);
    press('5', () -> canvas.keyAction == 0);
    waitFor(() -> canvas.state == 9);
  }

  @Test
  public void levelMenuStartsTheGameOnEachBoard() throws Exception {
    start(false);
    canvas.state = 1;
    // '#' on the level menu goes back to the main menu.
    press('#', () -> canvas.state == 0);
    canvas.state = 1;
    // Difficulty 3 starts level 2 and difficulty 1 starts level 0. Each level's background colour
    // is polled because it may be drawn after the state changes.
    press('8', () -> canvas.difficulty == 3);
    press('5', () -> canvas.state == 2 && canvas.background != null);
    assertEquals(2, canvas.level);
    waitFor(() -> rgb(canvas.background, 0, 0) == 0x602080);

    canvas.state = 1;
    press('2', () -> canvas.difficulty == 2);
    press('2', () -> canvas.difficulty == 1);
    press('5', () -> canvas.state == 2);
    assertEquals(0, canvas.level);
    waitFor(() -> rgb(canvas.background, 0, 0) == 0x0060A0);
  }

  @Test
  public void playerDropsComputerAnswersFullColumnTakesNothing() throws Exception {
    start(false);
    ComputerPlayer computer = newGame();
    // Cells are indexed row * 7 + col with row 0 at the bottom. These four left moves bring the
    // cursor to column 0, and '5' waits until the computer has answered with its one piece.
    press('4', () -> canvas.keyAction == 0);
    press(canvas.getKeyCode(Canvas.LEFT), () -> canvas.keyAction == 0);
    press('4', () -> canvas.keyAction == 0);
    press('4', () -> canvas.keyAction == 0);
    press('5', () -> pieces(computer, 1) == 1);
    assertEquals(0, computer.getBoard()[0]);

    // Alternates players until dropPiece returns -1 for the full column. After that, '5' on column
    // 0 adds no piece and the game stays in state 2.
    for (int player = 1; computer.dropPiece(player, 0) >= 0; player = 1 - player) {
      // column 0 fills up
    }
    int total = pieces(computer, 0) + pieces(computer, 1);
    press('5', () -> canvas.keyAction == 0);
    press('6', () -> canvas.keyAction == 0);
    assertEquals(total, pieces(computer, 0) + pieces(computer, 1));
    assertEquals(2, canvas.state);
    press('#', () -> canvas.state == 0);
  }

  @Test
  public void gameEndsOnFourForEitherSideOrAFullBoard() throws Exception {
    start(false);
    ComputerPlayer computer = newGame();
    // The cursor starts a new game on column 3, so '5' drops the player's fourth piece there for a
    // vertical four (state 8). A second '5' returns to the menu.
    for (int i = 0; i < 3; i++) {
      computer.dropPiece(0, 3);
    }
    press('5', () -> canvas.state == 8);
    press('5', () -> canvas.state == 0);

    computer = newGame();
    // The player's drop in column 3 leaves column 0 open, and the computer's piece at index 21
    // (row 3, column 0) completes its four and brings up state 4.
    for (int i = 0; i < 3; i++) {
      computer.dropPiece(1, 0);
    }
    press('5', () -> canvas.state == 4);
    assertEquals(1, computer.getBoard()[3 * 7]);
    // With timeout set to 290, the end screen moves on to the menu by itself.
    canvas.timeout = 290;
    waitFor(() -> canvas.state == 0);

    computer = newGame();
    // The draw pattern fills 41 cells and leaves only row 5 of column 3. The player's drop fills
    // the board without a four, which also ends in state 4.
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < 6; row++) {
        if (col != 3 || row != 5) {
          computer.dropPiece(BoardTest.drawPattern(col, row), col);
        }
      }
    }
    press('5', () -> canvas.state == 4);
    assertTrue(computer.isFull());
  }

  @Test
  public void infoScrollsUntilFireOrADirection() throws Exception {
    start(false);
    press('6', () -> canvas.menuIndex == 1);
    press('5', () -> canvas.state == 6);
    int x = canvas.scrollX;
    // A falling scrollX shows the text moving left. '2', a direction key, leaves the info screen.
    waitFor(() -> canvas.scrollX < x);
    press('2', () -> canvas.state == 0);
  }

  @Test
  public void step1SavesAndHandsThePhoneTheRegistrationUrl() throws Exception {
    start(false);
    openRegistration();
    urls.clear();
    canvas.keyPressed('5');
    waitFor(this::ended);
    waitFor(() -> !urls.isEmpty());
    String url = urls.get(0);
    // The eight characters after try carry cursorRow, wins and cursorCol at offsets 1, 4 and 6.
    // The URL ends with resourceText and soundOn, and the first byte of record 8 becomes 1.
    String prefix = "http://www.games.example/wap/rjav/stepj.php?imei=" + ConnectHearts.playerName + "&try=";
    assertTrue(url, url.startsWith(prefix));
    String seeds = url.substring(prefix.length(), prefix.length() + 8);
    assertEquals("" + ConnectHearts.cursorRow + ConnectHearts.wins + ConnectHearts.cursorCol,
        "" + seeds.charAt(1) + seeds.charAt(4) + seeds.charAt(6));
    assertEquals("&id=j16&ref=" + ConnectHearts.resourceText + "&rc=" + ConnectHearts.soundOn,
        url.substring(prefix.length() + 8));
    assertEquals(1, record(8)[0]);
  }

  @Test
  public void step2TakesTheRegCodeAndShowsItsStatus() throws Exception {
    start(false);
    assumeTrue(canvas.isRegistered == 0);
    ConnectHearts.moveCount = 1;
    openRegistration();
    // On step 2, digits go into losses, draws and level in turn, and each one moves codeCursor on.
    // FIRE at position 3 opens the status screen (11), and leaving it sets all three digits and
    // moveCount back to 0.
    press('8', () -> canvas.connectStep == 1);
    press('5', () -> canvas.state == 12);
    press('7', () -> canvas.codeCursor == 1);
    press('0', () -> canvas.codeCursor == 2);
    press('5', () -> canvas.codeCursor == 3);
    assertEquals("705", "" + ConnectHearts.losses + ConnectHearts.draws + ConnectHearts.level);
    press(canvas.getKeyCode(Canvas.FIRE), () -> canvas.state == 11);
    press(canvas.getKeyCode(Canvas.FIRE), () -> canvas.state == 0);
    assertEquals("0000", "" + ConnectHearts.losses + ConnectHearts.draws + ConnectHearts.level
        + ConnectHearts.moveCount);
  }

  @Test
  public void regCodeEntryMovesChangesAndSavesEachDigit() throws Exception {
    start(false);
    canvas.state = 12;
    int up = canvas.getKeyCode(Canvas.UP);
    int down = canvas.getKeyCode(Canvas.DOWN);
    int left = canvas.getKeyCode(Canvas.LEFT);
    int right = canvas.getKeyCode(Canvas.RIGHT);
    int fire = canvas.getKeyCode(Canvas.FIRE);
    // UP takes a digit from 0 to 9 and DOWN from 0 to 1, so both wrap within 0..9. FIRE at
    // position 0 sets the digit to 0, and at position 3 it submits.
    press(up, () -> ConnectHearts.losses == 9);
    press(fire, () -> ConnectHearts.losses == 0);
    press(down, () -> ConnectHearts.losses == 1);
    press(right, () -> canvas.codeCursor == 1);
    press(up, () -> ConnectHearts.draws == 9);
    press(right, () -> canvas.codeCursor == 2);
    // A number key writes 4 at position 2 and moves on, so DOWN there gives 5. Records 5, 6 and 7
    // then hold 1, 9 and 5.
    press('4', () -> canvas.codeCursor == 3);
    press(left, () -> canvas.codeCursor == 2);
    press(down, () -> ConnectHearts.level == 5);
    press(right, () -> canvas.codeCursor == 3);
    press(fire, () -> canvas.state == 11);
    assertEquals("195", "" + record(5)[0] + record(6)[0] + record(7)[0]);
  }

  @Test
  public void downloadNoAndBackReturnYesHandsThePhoneTheWapUrl() throws Exception {
    start(false);
    press('4', () -> canvas.menuIndex == 4);
    press('4', () -> canvas.menuIndex == 3);
    press('5', () -> canvas.state == 10);
    // Choice 1 with '5' returns to the menu, and so does '#'. When the screen is opened a third
    // time, '5' ends the MIDlet and hands the device the download URL.
    press('8', () -> canvas.downloadChoice == 1);
    press('5', () -> canvas.state == 0);
    press('5', () -> canvas.state == 10);
    press('#', () -> canvas.state == 0);
    press('5', () -> canvas.state == 10);
    urls.clear();
    canvas.keyPressed('5');
    waitFor(this::ended);
    waitFor(() -> !urls.isEmpty());
    assertEquals("http://www.games.example/wap.php?id=j16&ref=" + ConnectHearts.resourceText + "&rc="
        + ConnectHearts.soundOn, urls.get(0));
  }

  @Test
  public void softKeysAndExitSaveAndEndTheMidlet() throws Exception {
    start(false);
    // On this emulated device the soft keys are -6 and -7. -7 leaves registration, and -6 on the
    // menu ends the MIDlet after storing playerName in record 1.
    assertEquals(-6, canvas.key1Code);
    assertEquals(-7, canvas.key2Code);
    openRegistration();
    press(-7, () -> canvas.state == 0);
    canvas.keyPressed(-6);
    waitFor(this::ended);
    assertEquals(ConnectHearts.playerName, new String(record(1)));

    start(false);
    // The Exit item (index 4) also saves before the MIDlet ends.
    press('4', () -> canvas.menuIndex == 4);
    canvas.keyPressed('5');
    waitFor(this::ended);
    assertEquals(ConnectHearts.playerName, new String(record(1)));
  }

  @Test
  public void deviceIdAndSeedsSurviveARestart() throws Exception {
    // Both starts use the file store, so the saved device id and the three seed values are read
    // back after the restart.
    start(true);
    midlet.saveGame();
    String saved = ConnectHearts.playerName + ConnectHearts.cursorCol + ConnectHearts.cursorRow + ConnectHearts.wins;
    start(true);
    assertEquals(saved, ConnectHearts.playerName + ConnectHearts.cursorCol + ConnectHearts.cursorRow + ConnectHearts.wins);
  }

  @Test
  public void saveGameThenLoadGameRoundTripsTheNineRecords() throws Exception {
    start(false);
    midlet.saveGame();
    ConnectHearts.playerName = "350000000000009";
    ConnectHearts.cursorCol = 1;
    ConnectHearts.cursorRow = 2;
    ConnectHearts.wins = 3;
    ConnectHearts.losses = 4;
    ConnectHearts.draws = 5;
    ConnectHearts.level = 6;
    ConnectHearts.moveCount = 7;
    ConnectHearts.soundOn = 8;
    // The nine fields are saved, cleared and loaded again; each must come back with its own value.
    midlet.saveGame();
    ConnectHearts.playerName = "";
    ConnectHearts.cursorCol = ConnectHearts.cursorRow = ConnectHearts.wins = ConnectHearts.losses = 0;
    ConnectHearts.draws = ConnectHearts.level = ConnectHearts.moveCount = ConnectHearts.soundOn = 0;
    midlet.loadGame();
    assertEquals("350000000000009 12345678", ConnectHearts.playerName + " " + ConnectHearts.cursorCol
        + ConnectHearts.cursorRow + ConnectHearts.wins + ConnectHearts.losses + ConnectHearts.draws
        + ConnectHearts.level + ConnectHearts.moveCount + ConnectHearts.soundOn);
  }

  @Test
  public void resumeAfterPauseRestartsTheLoopAndTheGameGoesOn() throws Exception {
    start(false);
    ComputerPlayer computer = newGame();
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    // Pausing stops the canvas thread. After startApp, a player piece landing on the same board
    // shows that the loop runs again with the game kept.
    access.pauseApp();
    waitFor(() -> !canvas.thread.isAlive());
    access.startApp();
    press('5', () -> pieces(computer, 0) == 1);
  }
}

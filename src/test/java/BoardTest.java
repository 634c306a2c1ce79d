import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the game: Board's lines and limits, and ComputerPlayer's choice. */
public class BoardTest {
  /** The player whose piece fills a cell in a full board with no four in a row anywhere. */
  static int drawPattern(int col, int row) {
    return (row + (col == 3 ? 1 : 0)) % 2;
  }

  @Test
  public void computerTakesTheWinningColumnAndNoneOnAFullBoard() {
    ComputerPlayer computer = new ComputerPlayer();
    for (int col = 0; col < 3; col++) {
      computer.dropPiece(1, col);
      computer.dropPiece(0, col);
    }
    assertArrayEquals(new int[] {3, 0}, computer.chooseMove(1, 3));
    assertEquals(1, computer.getBoard()[3]);
    assertTrue(computer.hasWon(1));

    ComputerPlayer full = new ComputerPlayer();
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < 6; row++) {
        full.dropPiece(drawPattern(col, row), col);
      }
    }
    assertNull(full.chooseMove(1, 3));

    // two cells left: column 0 lets the player fill column 1 for a diagonal four, column 1 draws
    ComputerPlayer endgame = new ComputerPlayer();
    for (int col = 0; col < 7; col++) {
      for (int row = 0; row < (col < 2 ? 5 : 6); row++) {
        endgame.dropPiece(drawPattern(col, row), col);
      }
    }
    assertEquals(1, endgame.chooseMove(1, 3)[0]);
  }

  @Test
  public void computerBlocksTheOnlyColumnWhereThePlayerWouldMakeFour() {
    ComputerPlayer computer = new ComputerPlayer();
    computer.dropPiece(0, 0);
    computer.dropPiece(1, 6);
    computer.dropPiece(0, 1);
    computer.dropPiece(1, 6);
    computer.dropPiece(0, 2);
    assertEquals(3, computer.chooseMove(1, 3)[0]);
  }

  @Test
  public void aLineOfFourWinsInEachDirection() {
    // each pair is a player and a column; the last pair completes player 0's four
    String[] games = {
      "00010203",                   // horizontal
      "00000000",                   // vertical
      "11121213131300010203",       // up and to the right
      "15141413131306050403"};      // up and to the left
    for (String game : games) {
      Board board = new Board();
      for (int i = 0; i < game.length(); i += 2) {
        assertFalse(game, board.hasWinningLine(0));
        assertTrue(game, board.dropPiece(game.charAt(i) - '0', game.charAt(i + 1) - '0') >= 0);
      }
      assertTrue(game, board.hasWinningLine(0));
      assertFalse(game, board.hasWinningLine(1));
    }
  }

  @Test
  public void aFullColumnRefusesAPieceAndFortyTwoFillTheBoard() {
    Board board = new Board();
    for (int row = 0; row < 6; row++) {
      assertEquals(row, board.dropPiece(drawPattern(0, row), 0));
    }
    assertEquals(-1, board.dropPiece(0, 0));
    assertEquals(6, board.pieceCount);

    for (int col = 1; col < 7; col++) {
      for (int row = 0; row < 6; row++) {
        assertFalse(board.isFull());
        board.dropPiece(drawPattern(col, row), col);
      }
    }
    assertTrue(board.isFull());
    assertFalse(board.hasWinningLine(0) || board.hasWinningLine(1));
  }
}

import java.util.Calendar;
import java.util.Random;

/**
 * Keeps the computer's own copy of the board; moves made elsewhere reach it only through
 * dropPiece.
 */
final class ComputerPlayer {
    private static Random random = new Random(Calendar.getInstance().getTime().getTime());
    private Board board;

    public ComputerPlayer() {
        board = new Board();
    }

    public final int dropPiece(int player, int col) {
        return board.dropPiece(player, col);
    }

    /**
     * Tries all 7 columns for player with search depth limit maxDepth, plays the best one on the
     * real board and returns {column, row}. Returns null when no column takes a piece.
     */
    public final int[] chooseMove(int player, int maxDepth) {
        int alpha = -30000;
        int score = 0;
        int colMove = -1;
        int equalCount = 0;
        int[] move = new int[2];

        for (int col = 0; col < 7; col++) {
            // make a copy of board to do evaluation on
            Board copy = new Board(board);

            // perform "what if" move on this copy
            if (copy.dropPiece(player, col) >= 0) {
                if (copy.hasWinningLine(player)) {
                    alpha = 25000;
                    colMove = col;
                } else {
                    score = copy.search(player, maxDepth, 1, -alpha, -30000);
                }

                //found new highest score?
                if (score > alpha) {
                    alpha = score;
                    colMove = col;
                    equalCount = 1;
                }
                //equal score then randomly pick
                else if (score == alpha) {
                    // A tie replaces the choice with a chance of 1 in equalCount; with equalCount
                    // 3 the bound is 10000/3 = 3333, about one in three.
                    equalCount++;
                    if (Math.abs(random.nextInt()) % 10000
                            < (10000 / equalCount)) {
                        colMove = col;
                    }
                }
            }
        }//end for col   

        int rowMove;

        //make move on the real board
        if (colMove >= 0
                && (rowMove = board.dropPiece(player, colMove)) >= 0) {
            move[0] = colMove;
            move[1] = rowMove;
            return move;
        } else {
            return null;
        }
    }

    public final int[] getBoard() {
        // This is the board's own array, not a copy.
        return board.cells;
    }

    public final boolean hasWon(int player) {
        return board.hasWinningLine(player);
    }

    public final boolean isFull() {
        return board.isFull();
    }
}

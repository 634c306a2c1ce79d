/**
 * cells is indexed col + row*7, with 2 for empty and 0 or 1 for a player's piece; row 0 fills
 * first. counts keeps one entry per player for each of the 69 four-cell lines, at player + line*2.
 */
final class Board {
    public int cells[] = new int[42];
    public int counts[] = new int[138];
    public int pieceCount;
    static int[] winLines = null;

    // each line count starts at 1 and doubles for every own piece on it;
    // 16 means four in a row
    public Board() {
        // winLines is static and rebuilt on every call of this constructor, but the copy
        // constructor leaves it alone. A Board must therefore be built this way before any
        // dropPiece. It has 42 cells per line: 69 * 42 = 2898.
        winLines = new int[2898];

        // init counts
        for (int i = 0; i < 69; i++) {
            for (int j = 0; j < 2; j++) {
                counts[j + i * 2] = 1;
            }
        }

        // init board
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                cells[j + i * 7] = 2;
            }
        }

        //board is empty
        pieceCount = 0;

        //populate the table
        int lineIndex = 0;

        for (int i = 0; i < 2898; i++) {
            winLines[i] = 0;
        }

        //horizontal
        //bitmask spread loops across 7 columns with 4 positions by line;
        //takes 24 lines (6 rows * 4 starting positions per row)
        for (int xrow = 0; xrow < 6; xrow++) {
            for (int xcol = 0; xcol < 4; xcol++) {
                for (int mask = 0; mask < 4; mask++) {
                    winLines[xcol + mask + xrow * 7 + lineIndex * 42] = 1;
                }
                lineIndex++;
            }
        }

        //vertical
        //bitmask spread loops across 6 rows with 3 starting positions by line;
        //takes 21 lines spanning each of 7 columns
        for (int xcol = 0; xcol < 7; xcol++) {
            for (int xrow = 0; xrow < 3; xrow++) {
                for (int mask = 0; mask < 4; mask++) {
                    winLines[xcol + (xrow + mask) * 7 + lineIndex * 42] = 1;
                }
                lineIndex++;
            }
        }

        //diagonal
        //bitmask spread loops across 6 rows with 4 columns and 3 positions by line;
        //takes 12 lines (3 rows * 4 columns)
        for (int xrow = 0; xrow < 3; xrow++) {
            for (int xcol = 0; xcol < 4; xcol++) {
                for (int mask = 0; mask < 4; mask++) {
                    // Both the column and the row grow with mask, so each line runs up-right.
                    winLines[xcol + mask + (xrow + mask) * 7 + lineIndex * 42] = 1;
                }
                lineIndex++;
            }
        }

        //diagonal
        //bitmask spread loops across 6 rows with 4 columns and 3 positions by line;
        //takes 12 lines (3 rows * 4 columns)
        for (int xrow = 0; xrow < 3; xrow++) {
            // This set starts in columns 6 to 3 and runs up-left.
            for (int xcol = 6; xcol >= 3; xcol--) {
                for (int mask = 0; mask < 4; mask++) {
                    winLines[xcol - mask + (xrow + mask) * 7 + lineIndex * 42] = 1;
                }
                lineIndex++;
            }
        }
    }

    /**
     * Copies counts, cells and pieceCount; every copy shares the one static winLines table.
     */
    public Board(Board board) {//copy constructor
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 69; j++) {
                counts[i + j * 2] = board.counts[i + j * 2];
            }
        }

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 6; j++) {
                cells[i + j * 7] = board.cells[i + j * 7];
            }
        }

        pieceCount = board.pieceCount;
    }

    //win test
    public final boolean hasWinningLine(int player) {
        for (int line = 0; line < 69; line++) {
            // Exactly 16 means four own pieces and none of the opponent's: 1, 2, 4, 8, 16.
            if (counts[player + line * 2] == 16) {
                return true;
            }
        }

        return false;
    }

    public final boolean isFull() {
        if (pieceCount == 42) {
            return true;
        }

        return false;
    }

    //heart of the algorithm
    public final int dropPiece(int player, int col) {
        int row = 0;
        do {
            if (cells[col + row * 7] != 2) {
                row++;
            } else {
                break;
            }
        } while (row < 6);

        //column full so return error
        if (row == 6) {
            return -1;
        } else {
            //set the piece
            cells[col + row * 7] = player;
            pieceCount++;

            // update the counts array
            for (int line = 0; line < 69; line++) {
                //update position bits using count array
                if (winLines[col + row * 7 + line * 42] == 1) {
                    counts[player + line * 2]
                            <<= 1;//shift this player's bit
                    // Once zeroed, the opponent's count stays 0 on later shifts, so that line can
                    // never reach 16 for them.
                    counts[1 - player + line * 2]
                            = 0;//clear opposite bit
                }
            }
            return row;
        }
    }

    //implements an alphabeta search to a given depth
    public final int search(int player, int maxDepth, int depth, int beta, int alphaStart) {
        // player is the one who just moved. At the depth limit the board is scored for player: an
        // empty board gives 69 - 69 = 0.
        if (maxDepth == depth) {
            // return sum of this player's line counts minus the opponent's
            int ownSum = 0;
            int otherSum = 0;

            for (int line = 0; line < 69; line++) {
                ownSum += counts[player + line * 2];
                otherSum += counts[1 - player + line * 2];
            }

            return ownSum - otherSum;
        }

        int alpha = alphaStart;
        int score = 0;
        int best = -30000;

        for (int col = 0; col < 7; col++) {
            // make a copy of the board to perform recursive operation on
            Board copy = new Board(this);

            // realize a search move on the copy
            if (copy.dropPiece(1 - player, col) >= 0) {
                if (copy.hasWinningLine(1 - player)) {
                    // Subtracting depth makes a win found at a shallower depth score higher.
                    score = 25000 - depth;
                } else {
                    score = copy.search(1 - player, maxDepth, depth + 1, -alpha, -beta);
                }

                //negamax algorithm
                if (score > best) {
                    best = score;
                    if (score > alpha) {
                        alpha = best;
                    }
                }

                //test for alpha/beta cutoff
                if (best > beta) {
                    // best above beta means the caller will not pick this branch, so the remaining
                    // columns are skipped.
                    break;
                }
            }
        }

        //value is negated; with no playable column the board is full, a draw worth 0
        return best == -30000 ? 0 : -best;
    }
}

/*
 * Runs one level of a grid puzzle: the player cursor walks, climbs, carries at most one piece,
 * uses exits and rides moving tiles, while the camera offset follows the player. The constructor
 * copies the level and loads display settings. It may restore a saved snapshot or load a stored
 * replay, then places the camera and starts a request thread. When no tweens are running,
 * handleMove reads one action, from pendingAction or from replayData at moveCount.current(). It
 * applies the action, lets the player fall and be carried by tiles, then stores the action byte
 * and an undo record. revertLastUndo takes records back off that stack, and submitScore reports a
 * finished run.
 */
package game.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.sync.LevelRecord;
import app.sync.Preferences;
import app.sync.ProgressStore;
import app.sync.SaveManager;
import app.sync.Zigzag;

import com.pelredex.arrangeescape.ButtonPlacements;
import com.pelredex.arrangeescape.ServerRequestThread;

import java.util.ArrayList;

/**
 * Game state for one level: player movement, carried pieces, undo history,
 * camera offsets and score submission.
 */
public final class PuzzleGame {
    /**
     * The four bounds reach half a screen of cells plus two past each board edge; updateBounds
     * sets them, and tiles pushed off the board are parked at boundLeft, boundRight or boundTop.
     */
    public int boundTop;
    public int boundBottom;
    public int boundLeft;
    public int boundRight;
    /**
     * The undo record being built for the current move, or, after an undo, the newest record still
     * in the history.
     */
    ButtonPlacements currentUndo;
    /**
     * The piece under the player's feet after a move; handleMove keeps looping while it is one of
     * the moving tile types 30, 31 or 32.
     */
    Piece pendingTile;
    /**
     * Set only by the constructor for a replay. It makes loadSettings use the replay display
     * settings and handleMove read moves from replayData, and it keeps reset and submitScore away
     * from the stored replay.
     */
    public boolean replayMode;
    /**
     * True for a help replay loaded from the built-in set; advance then ends in phase 5 instead of
     * 4.
     */
    public boolean useBuiltin;
    public Preferences settings;
    public ServerRequestThread submitter;
    public String statusMessage;
    /**
     * Holds the stored record's previous best move count while submitScore runs; 0 means no best
     * was stored yet.
     */
    public int bestMoves;
    /**
     * Stack of ButtonPlacements records, newest last; handleMove pushes one for each move that
     * changed something and revertLastUndo pops from the end.
     */
    public ArrayList undoHistory;
    int screenWidth;
    int screenHeight;
    /**
     * Screen centre in pixels, the camera target when centerOnPlayer is set.
     */
    int halfWidth;
    int halfHeight;
    /**
     * Pixel distance, 20% of the screen width, that clampOffset keeps between the player's centre
     * and each screen edge; a 480-pixel-wide screen gives 96.
     */
    public int margin;
    /**
     * Added to a cell coordinate times cellSize to get a screen pixel; the camera methods below
     * change only these two values.
     */
    public int offsetX;
    public int offsetY;
    public boolean centerOnPlayer;
    /**
     * The player: start holds the column, end the row, fromPiece the carried piece, and toPiece
     * the piece that action 5 sends away and brings back.
     */
    public Rail cursor;
    /**
     * Pixel size of one cell, taken from the settings; the bounds and off-screen row code divide
     * by it, so it must not be 0.
     */
    public int cellSize;
    public boolean dragging;
    public int animFrame;
    public int frameTicks;
    /**
     * Set once the player has fallen or been carried off the board; while set, handleMove reads no
     * actions and the camera stops following, until an undo or reset clears it.
     */
    public boolean atEdge;
    public int menuState;
    public int lastUndoIndex;
    public int doorOffset;
    public int doorStep;
    /**
     * Level-end state: handleMove sets 1 when the player stands on a button point, advance jumps
     * from 1 to 3 on to 4, or 5 for a help replay, and undo is refused in phase 4 and sets 0.
     */
    public int phase;
    /**
     * When set, handleMove drops each move's tweens so moves take effect at once.
     */
    public boolean fastForwardHeld;
    /**
     * Ends handleMove's moving-tile loop once a tile has finished carrying the player.
     */
    public boolean stopped;
    /** Marks a game that is over for good: GameActivity then skips its in-progress save. */
    public boolean destroyed;
    /**
     * The action code applied by the current handleMove call and written into replayData for it;
     * stepHorizontal can change a blocked walk into a climb.
     */
    public int currentStep;
    /**
     * Lowest row a put-down type 28 piece may fall to: two rows below where it was put down.
     */
    int climbLimit;
    int levelIndex;
    int levelPack;
    public int rightDoorY;
    public int doorTravel;
    /**
     * While set, standing on a button point does not start the level end.
     */
    public boolean locked = false;
    public int leftDoorY;
    public String playerName;
    /**
     * Count of recorded moves; also the replayData index where the next move's byte goes.
     */
    public Zigzag moveCount;
    /**
     * The next action to apply, -1 when none is waiting; handleMove consumes it.
     */
    public int pendingAction;
    /**
     * Set by submitScore when the run beats the stored best, so the replay goes with the score.
     */
    public boolean sendReplay;
    /**
     * One action byte per move, in move order.
     */
    public byte[] replayData;
    public boolean stepBackHeld;
    /**
     * Holds the running tweens; while any exist, handleMove only advances them and reads no new
     * action.
     */
    public Tweener animator;
    /**
     * Set by any action branch that changes state; only then does handleMove apply falling and
     * tiles and record the move.
     */
    public boolean moved;
    /**
     * Scratch point holding a coordinate before a loop moves something, so the code can tell
     * whether it moved and animate from the old value.
     */
    Point savedPoint;
    /**
     * The level as loaded; board is built from it here and again by reset, and moves work on
     * board.
     */
    public Level levelSource;
    public Level board;
    /**
     * The part of the stored credentials after the first single quote; with no quote indexOf gives
     * -1, so substring(0) keeps the whole string.
     */
    public String password;
    Context context;
    /**
     * Cell where the player stood when a button point started the level end.
     */
    public Point lastPosition;
    public int leftDoorX;
    public int rightDoorX;

    /**
     * Builds a fresh game for levelIndex of levelPack, or a replay of it when isReplay is set.
     * snapshot may be null; a non-null one is applied only if it was saved under userName. The
     * order matters: settings before doorStep and the camera, and the snapshot before the camera,
     * so the camera starts on the restored player.
     */
    public PuzzleGame(Context context, int levelPack, int levelIndex, Level level,
                      int screenWidth, int screenHeight, Preferences prefs, LevelInfo snapshot,
                      boolean isReplay, boolean useBuiltin, String userName, Handler handler) {
        this.context = context;
        this.levelPack = levelPack;
        this.levelIndex = levelIndex;
        this.playerName = userName;
        levelSource = level;
        board = new Level(levelSource);
        // The player starts at the level's start cell and facing; a snapshot may replace this Rail
        // below.
        cursor = new Rail(level.playerStart.x, level.playerStart.y, level.playerFacing);
        // One byte per move, indexed by moveCount.current().
        replayData = new byte[20000];
        undoHistory = new ArrayList();
        moveCount = new Zigzag(0);
        moved = false;
        // -1 means no action is waiting.
        pendingAction = -1;
        savedPoint = new Point(0, 0);
        animator = new Tweener();
        settings = prefs;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        halfWidth = this.screenWidth / 2;
        halfHeight = this.screenHeight / 2;
        margin = (int) (0.2F * this.screenWidth);
        dragging = false;
        animFrame = 0;
        frameTicks = 0;
        atEdge = false;
        menuState = 0;
        lastUndoIndex = -1;
        doorOffset = 0;
        phase = 0;
        fastForwardHeld = false;
        stepBackHeld = false;
        // A replay plays stored moves. The stored replay comes from the built-in help
        // replay picked by levelIndex - 2, or from the player's saved record for this level.
        if (isReplay) {
            replayMode = true;
            if (useBuiltin) {
                this.useBuiltin = true;
                replayData = SaveManager.loadHelpReplay(context, levelIndex - 2);
            } else {
                ProgressStore pm = new ProgressStore(context);
                // Loads this user's progress so the level's stored record and its replay bytes can
                // be read.
                pm.load(userName);
                LevelRecord record = pm.getLevel(levelSource.number);
                replayData = record.data;
            }
        }
        // cellSize is set by loadSettings, so doorStep and the camera work must come after it.
        loadSettings();
        // doorStep is about 8% of a cell, at least 1. For example, cellSize 48 gives 3.888, which
        // becomes 3. cellSize 12 gives 0, which is raised to 1.
        doorStep = (int) (0.081F * cellSize);
        if (doorStep == 0) {
            doorStep = 1;
        }
        sendReplay = false;
        // A snapshot brings back moves, the player, undo records and the piece and point lists
        // from a saved LevelInfo.
        if (snapshot != null) {
            restoreSnapshot(snapshot);
        }
        // Camera setup: centre the board, stop the board edges from passing the screen centre,
        // then keep the player inside the margin; the last step wins where they disagree.
        centerBoard();
        clampToLevel();
        clampOffset();
        statusMessage = "";
        // The thread is started here and later receives the request built by submitScore.
        submitter = new ServerRequestThread(context, handler);
        submitter.start();
        String credentials = SaveManager.loadCredentials(context);
        int quote = credentials.indexOf("'");
        password = credentials.substring(quote + 1);
        // The bounds depend on cellSize and the board, so they are computed once both are final.
        updateBounds();
    }

    /**
     * Maps a direction code to a sprite frame. The pairs 0-1, 2-3, 4-5 and 6-7 each give the even
     * frame with empty hands and the odd one while carrying; for example 2 or 3 gives 2 with
     * nothing held and 3 while holding a piece. Any other code gives -1.
     */
    private int pickFrame(int direction) {
        int frame = -1;
        switch (direction) {
            case 2:
            case 3:
                if (cursor.fromPiece == null) {
                    frame = 2;
                } else {
                    frame = 3;
                }
                break;

            case 4:
            case 5:
                if (cursor.fromPiece == null) {
                    frame = 4;
                } else {
                    frame = 5;
                }
                break;

            case 0:
            case 1:
                if (cursor.fromPiece == null) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                break;

            case 6:
            case 7:
                if (cursor.fromPiece == null) {
                    frame = 6;
                } else {
                    frame = 7;
                }
                break;
        }
        return frame;
    }

    /**
     * Copies moves, player, undo records, pieces and button points from a saved snapshot into this
     * game.
     */
    private void restoreSnapshot(LevelInfo info) {
        // A snapshot saved under another player's name is ignored. Only moveCount.current()
        // bytes of its replay are copied.
        if (info.userName.equals(playerName)) {
            moveCount.set(info.moveCount);
            cursor = new Rail(info.cursor);
            // Only bytes for moves already made are needed; later bytes are written as new moves
            // happen.
            for (int x = 0; x < moveCount.current(); x++) {
                replayData[x] = info.data[x];
            }
            undoHistory.addAll(info.undoHistory);
            // The lists are cleared and refilled rather than replaced, so board keeps its own list
            // objects.
            board.pieces.clear();
            board.pieces.addAll(info.pieces);
            board.points.clear();
            board.points.addAll(info.points);
        }
    }

    /**
     * True when board.findPiece finds any piece at the cell (x, y); the piece's type does not
     * matter here.
     */
    private boolean isOccupied(int x, int y) {
        int pieceAlreadyThere = 0;
        Piece piece = board.findPiece(new Point(x, y));
        if (piece != null) {
            pieceAlreadyThere = 1;
        }
        return pieceAlreadyThere != 0;
    }

    // Piece types the player can pick up and carry.
    public static boolean isSlidable(Piece piece) {
        // A null piece, as for an empty cell, is never slidable.
        return (piece != null) && (piece.type == 20 || piece.type == 28 ||
                piece.type == 33 || piece.type == 30 ||
                piece.type == 31 || piece.type == 32 ||
                piece.type == 27 || piece.type == 24 ||
                piece.type == 26 || piece.type == 29 || piece.type == 22);
    }

    /**
     * Drops a piece straight down until the cell below is occupied or it reaches the board's
     * bottom row. A piece that reaches the bottom row has fallen off: it moves to bottomRowY,
     * below the screen, and stops being solid. Example: bottomRight.y 10 and a piece at row 7 with
     * nothing below goes down to 10 and is then sent off screen.
     */
    private void settleTile(Piece tile) {
        while (!isOccupied(tile.position.x, tile.position.y + 1) && tile.position.y < board.bottomRight.y) {
            tile.position.y++;
        }
        if (tile.position.y >= board.bottomRight.y) {
            tile.position.y = bottomRowY();
            tile.solid = false;
        }
    }

    /**
     * Sets the offsets so the board's pixel box sits centred on the screen. Example: screenWidth
     * 480, cellSize 40 and columns 2 to 8 give boardW 240, so offsetX = 120 - 80 = 40, which puts
     * column 2 at pixel 120.
     */
    private void centerBoard() {
        int boardW = (board.bottomRight.x - board.topLeft.x) * cellSize;
        offsetX = (screenWidth - boardW) / 2 - board.topLeft.x * cellSize;
        int boardH = (board.bottomRight.y - board.topLeft.y) * cellSize;
        offsetY = (screenHeight - boardH) / 2 - board.topLeft.y * cellSize;
    }

    /**
     * Follows the player after a move: with centerOnPlayer set, the player's centre goes to the
     * screen centre, otherwise the camera moves only when the player leaves the margin box.
     * clampToLevel runs last, so the board edge limit wins over both.
     */
    private void recenter() {
        if (centerOnPlayer) {
            offsetX = halfWidth - playerCenterX();
            offsetY = halfHeight - playerCenterY();
        } else {
            clampOffset();
        }
        clampToLevel();
    }

    /**
     * Moves the camera by the least amount that keeps the player's centre at least margin pixels
     * from each screen edge. Example: margin 96, player centre 50 and offsetX 20 give 70, below
     * 96, so offsetX becomes 46.
     */
    private void clampOffset() {
        if (playerCenterX() + offsetX < margin) {
            offsetX = margin - playerCenterX();
        }
        if (playerCenterX() + offsetX > screenWidth - margin) {
            offsetX = screenWidth - margin - playerCenterX();
        }
        if (playerCenterY() + offsetY < margin) {
            offsetY = margin - playerCenterY();
        }
        if (playerCenterY() + offsetY > screenHeight - margin) {
            offsetY = screenHeight - margin - playerCenterY();
        }
    }

    /**
     * Pixel centre of the player before the camera offset. While cursor.selected is set it uses
     * the tween's current position, so the camera tracks the animation rather than the target
     * cell. Example: column 3 with cellSize 40 gives 140.
     */
    private int playerCenterX() {
        float x;
        if (cursor.selected) {
            x = animator.findTween(cursor).x;
        } else {
            x = cursor.start.getValue();
        }
        return (int) (x * cellSize + cellSize / 2);
    }

    /**
     * Same as playerCenterX for rows, using cursor.end.
     */
    private int playerCenterY() {
        float y;
        if (cursor.selected) {
            y = animator.findTween(cursor).y;
        } else {
            y = cursor.end.getValue();
        }
        return (int) (y * cellSize + cellSize / 2);
    }

    /**
     * Drops the player until the cell below is occupied, carrying any held piece one row above.
     * Once the player passes the board's bottom row, atEdge is set and the player is parked at
     * bottomRowY, which also stops later moves. The fall is animated from savedPoint.y, the
     * starting row, only if the row changed.
     */
    private void fallCursor() {
        savedPoint.y = cursor.end.getValue();
        while (!isOccupied(cursor.start.getValue(), cursor.end.getValue() + 1) && !atEdge) {
            if (cursor.end.getValue() > board.bottomRight.y) {
                atEdge = true;
            }
            cursor.end.increment();
        }
        if (atEdge) {
            cursor.end.setValue(bottomRowY());
        }
        if (cursor.end.getValue() != savedPoint.y) {
            animator.animate(cursor, cursor.start.getValue(), savedPoint.y,
                    cursor.start.getValue(), cursor.end.getValue(), false, pickFrame(6));
            if (cursor.fromPiece != null) {
                // The held piece keeps its place one row above the player's new row.
                cursor.fromPiece.position.y = cursor.end.getValue() - 1;
                animator.animate(cursor.fromPiece, cursor.start.getValue(), savedPoint.y - 1,
                        cursor.start.getValue(), cursor.end.getValue() - 1, false);
                savedPoint = new Point(animator.findTween(cursor.fromPiece).x,
                        animator.findTween(cursor.fromPiece).y);
            }
        }
    }

    /**
     * Row index two above the top screen edge, used as an off-screen row; offsetY -100 with
     * cellSize 40 gives 100 / 40 - 2 = 0.
     */
    private int topRowY() {
        return (-offsetY / cellSize - 2);
    }

    /**
     * Row index two below the bottom screen edge; screenHeight 800, offsetY 0 and cellSize 40 give
     * 22.
     */
    private int bottomRowY() {
        return ((screenHeight - offsetY) / cellSize + 2);
    }

    /**
     * cursor.facing is -1 or +1, so the step goes to start + facing. A carried piece
     * follows unless blocked at its height. Then it is dropped: types 24 and 28 stay in place,
     * others settle.
     */
    private void stepHorizontal() {
        // Only the player's own next cell must be free; the carried piece's cell is checked
        // separately below.
        if (!isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue())) {
            moved = true;
            animator.animate(cursor, cursor.start.getValue(), cursor.end.getValue(),
                    cursor.start.getValue() + cursor.facing, cursor.end.getValue(), true, pickFrame(2));
            // The cell is updated after the tween is queued, since the tween starts from the old
            // cell.
            cursor.start.add(cursor.facing);
            if (cursor.fromPiece != null) {
                // The carried piece checks its own next cell one row higher; if that is blocked it
                // stays in its column and is let go.
                if (isOccupied(cursor.fromPiece.position.x + cursor.facing, cursor.fromPiece.position.y)) {
                    if (cursor.fromPiece.type != 24 && cursor.fromPiece.type != 28) {
                        savedPoint.y = cursor.fromPiece.position.y;
                        settleTile(cursor.fromPiece);
                        if (cursor.fromPiece.position.y != savedPoint.y) {
                            animator.animate(cursor.fromPiece, cursor.fromPiece.position.x, savedPoint.y,
                                    cursor.fromPiece.position.x, cursor.fromPiece.position.y, false);
                        }
                    }
                    // The player walks on with empty hands whatever the dropped piece's type.
                    cursor.fromPiece = null;
                } else {
                    animator.animate(cursor.fromPiece, cursor.fromPiece.position.x, cursor.fromPiece.position.y,
                            cursor.fromPiece.position.x + cursor.facing, cursor.fromPiece.position.y, true);
                    cursor.fromPiece.position.x += cursor.facing;
                }
            }
        }
        // A blocked step turns into a climb when settings.autoClimb is set. currentStep is changed
        // to 2 so the replay stores a climb. A turn-around sets moved first, so it never climbs.
        if (!moved && settings.autoClimb) {
            currentStep = 2;
            climbStep();
        }
    }

    /**
     * Climbs one cell up and forward onto a block. With empty hands it needs a block ahead and
     * free cells above the player and above that block. While carrying, the cell two above the
     * player must be free instead, since the held piece rides directly above. The move is a rising
     * tween redirected forward; the cursor cells are updated after the tweens are queued.
     */
    private void climbStep() {
        if (cursor.fromPiece == null) {
            if (isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue()) &&
                    !isOccupied(cursor.start.getValue(), cursor.end.getValue() - 1) &&
                    !isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue() - 1)) {
                moved = true;
                animator.animate(cursor, cursor.start.getValue(), cursor.end.getValue(),
                        cursor.start.getValue(), cursor.end.getValue() - 1, true, 4);
                animator.redirect(cursor, cursor.start.getValue() + cursor.facing, cursor.end.getValue() - 1, true, 2);
                cursor.start.add(cursor.facing);
                cursor.end.decrement();
            }
        } else if (isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue()) &&
                !isOccupied(cursor.start.getValue(), cursor.end.getValue() - 2) &&
                !isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue() - 1)) {
            moved = true;
            animator.animate(cursor, cursor.start.getValue(), cursor.end.getValue(),
                    cursor.start.getValue(), cursor.end.getValue() - 1, true, 5);
            cursor.start.add(cursor.facing);
            cursor.end.decrement();
            // The held piece rises one row with the player; then, if its forward cell is blocked,
            // it is let go, otherwise it moves forward too.
            animator.animate(cursor.fromPiece, cursor.fromPiece.position.x, cursor.fromPiece.position.y,
                    cursor.fromPiece.position.x, cursor.fromPiece.position.y - 1, true);
            cursor.fromPiece.position.y--;
            if (isOccupied(cursor.fromPiece.position.x + cursor.facing, cursor.fromPiece.position.y)) {
                if (cursor.fromPiece.type != 24 && cursor.fromPiece.type != 28) {
                    settleTile(cursor.fromPiece);
                    animator.redirect(cursor.fromPiece, cursor.fromPiece.position.x,
                            cursor.fromPiece.position.y, false);
                }
                cursor.fromPiece = null;
            } else {
                // The held piece is sent to the cell above the player's new position.
                animator.redirect(cursor.fromPiece, cursor.start.getValue(), cursor.end.getValue() - 1, true);
                cursor.fromPiece.position.x += cursor.facing;
            }
            // The last frame depends on whether a piece is still held after the checks above.
            animator.redirect(cursor, cursor.start.getValue(), cursor.end.getValue(), true, cursor.fromPiece == null ? 2 : 3);
        }
    }

    /**
     * Extends the board box by half a screen of cells plus two on each side. Example: screenHeight
     * 800, cellSize 40 and board top row 0 give boundTop = 0 - 10 - 2 = -12.
     */
    public final void updateBounds() {
        boundTop = board.topLeft.y - (screenHeight / cellSize) / 2 - 2;
        boundBottom = board.bottomRight.y + (screenHeight / cellSize) / 2 + 2;
        boundLeft = board.topLeft.x - (screenWidth / cellSize) / 2 - 2;
        boundRight = board.bottomRight.x + (screenWidth / cellSize) / 2 + 2;
    }

    /**
     * Restarts the level from levelSource with the player at the start and an empty history.
     * Unlike the constructor it reloads no settings and applies no snapshot; the request thread
     * and password are kept.
     */
    public final void reset() {
        board = new Level(levelSource);
        cursor = new Rail(board.playerStart.x, board.playerStart.y, board.playerFacing);
        // A replay keeps its replay data, since that data is what gets played back.
        if (!replayMode) {
            replayData = new byte[20000];
        }
        undoHistory = new ArrayList();
        moveCount.set(0);
        moved = false;
        pendingAction = -1;
        dragging = false;
        animFrame = 0;
        frameTicks = 0;
        atEdge = false;
        menuState = 0;
        lastUndoIndex = -1;
        doorOffset = 0;
        phase = 0;
        fastForwardHeld = false;
        stepBackHeld = false;
        sendReplay = false;
        centerBoard();
        clampToLevel();
        clampOffset();
        statusMessage = "";
    }

    /**
     * Reads tile size, centring and animation speed from either the replay settings or the normal
     * ones. A stored speed of -1 stays -1, which handleMove treats as instant moves; any other
     * value is a percentage, so 150 gives 1.5.
     */
    public final void loadSettings() {
        float speed = -1.0F;
        if (replayMode) {
            centerOnPlayer = settings.replayCenterCharacter;
            cellSize = settings.replayTileSize;
            if (settings.replayAnimSpeed != -1) {
                speed = settings.replayAnimSpeed / 100.0F;
            }
            animator.speed = speed;
        } else {
            centerOnPlayer = settings.centerCharacter;
            cellSize = settings.tileSize;
            if (settings.animSpeed != -1) {
                speed = settings.animSpeed / 100.0F;
            }
            animator.speed = speed;
        }
    }

    /**
     * Restores the newest undo record: player cell, facing and held pieces, each recorded piece's
     * type, variant, position and solid flag, and removes pieces the move added. Pieces are found
     * by their index in board.pieces, so the list must still be in the order it had when the
     * record was made.
     */
    public final void revertLastUndo() {
        // Nothing is undone with an empty history or once the end panel, phase 4, is showing.
        if (undoHistory.size() == 0 || phase == 4) {
            // nothing to undo
        } else {
            currentUndo = (ButtonPlacements) undoHistory.get(undoHistory.size() - 1);
            ButtonPlacements snapshot = currentUndo;
            Level lvl = board;
            Rail mover = cursor;
            mover.start.setValue(snapshot.cursor.start.getValue());
            mover.end.setValue(snapshot.cursor.end.getValue());
            mover.facing = snapshot.cursor.facing;
            mover.selected = false;
            // -1 marks that nothing was held when the record was made.
            if (snapshot.fromPieceIndex == -1) {
                mover.fromPiece = null;
            } else {
                mover.fromPiece = (Piece) lvl.pieces.get(snapshot.fromPieceIndex);
            }
            if (snapshot.toPieceIndex == -1) {
                mover.toPiece = null;
            } else {
                mover.toPiece = (Piece) lvl.pieces.get(snapshot.toPieceIndex);
            }
            // placedIndices and entries are parallel lists: entries i is the saved copy of the
            // piece at index placedIndices i.
            for (int i = 0; i < snapshot.placedIndices.size(); i++) {
                Piece live = (Piece) lvl.pieces.get((Integer) snapshot.placedIndices.get(i));
                Piece saved = (Piece) snapshot.entries.get(i);
                live.type = saved.type;
                live.variant = saved.variant;
                live.position.x = saved.position.x;
                live.position.y = saved.position.y;
                live.selected = false;
                live.solid = saved.solid;
            }
            // Added pieces are gathered first and removed together, because removing them one by
            // one would shift the indices of the later ones.
            ArrayList extras = new ArrayList();
            for (int i = 0; i < snapshot.addedIndices.size(); i++) {
                extras.add(lvl.pieces.get((Integer) snapshot.addedIndices.get(i)));
            }
            lvl.pieces.removeAll(extras);
            snapshot.placedIndices.clear();
            snapshot.addedIndices.clear();
            snapshot.entries.clear();
            extras.clear();
            undoHistory.remove(currentUndo);
            if (undoHistory.size() > 0) {
                currentUndo = (ButtonPlacements) undoHistory.get(undoHistory.size() - 1);
            }
            // One move fewer, so the next move overwrites the undone move's replay byte.
            moveCount.prev();
            pendingAction = 255;
            // Running tweens are dropped so the restored state shows at once, then the camera
            // follows the restored player.
            animator.cancelAll();
            atEdge = false;
            phase = 0;
            doorOffset = 0;
            recenter();
        }
    }

    /**
     * atEdge is cleared here again, so it is cleared even when there was nothing to undo.
     */
    public final void undo() {
        revertLastUndo();
        atEdge = false;
    }

    /**
     * After this call the board's left edge is not right of the screen centre, its right edge is
     * not left of it, and likewise for rows. Example: screenWidth 480, cellSize 40, topLeft.x 2
     * and offsetX 200 give 280, past 240, so offsetX becomes 160.
     */
    public final void clampToLevel() {
        if (board.topLeft.x * cellSize + offsetX > screenWidth / 2) {
            offsetX = screenWidth / 2 - board.topLeft.x * cellSize;
        }
        if (board.bottomRight.x * cellSize + offsetX < screenWidth / 2) {
            offsetX = screenWidth / 2 - board.bottomRight.x * cellSize;
        }
        if (board.topLeft.y * cellSize + offsetY > screenHeight / 2) {
            offsetY = screenHeight / 2 - board.topLeft.y * cellSize;
        }
        if (board.bottomRight.y * cellSize + offsetY < screenHeight / 2) {
            offsetY = screenHeight / 2 - board.bottomRight.y * cellSize;
        }
    }

    /**
     * In play mode only, records the finished level. record.score counts completions and goes up
     * by one; record.stars holds the best move count, 0 meaning none. A run that beats the best
     * stores its move count and replay and sends the replay. The record is saved after the request
     * is handed over, and the in-progress save is deleted. A replay submits nothing.
     */
    public final void submitScore() {
        String replayHex;
        if (!replayMode) {
            ProgressStore pm = new ProgressStore(context);
            pm.load(playerName);
            LevelRecord record = pm.getLevel(levelSource.number);
            bestMoves = record.stars;
            record.score++;
            // Example: a stored best of 30 and a run of 25 moves gives a new best and sendReplay;
            // a run of 30 does not.
            if (bestMoves == 0 || bestMoves > moveCount.current()) {
                record.stars = moveCount.current();
                // The record now refers to this game's replayData array.
                record.data = replayData;
                sendReplay = true;
            } else {
                sendReplay = false;
            }
            pm.touch();
            if (!settings.musicOff) {
                statusMessage = "Submitting Score";
            }
            int version = SaveManager.getVersionCode(context);
            if (sendReplay) {
                // Only the first moveCount.current() bytes, the moves of this run, are encoded.
                replayHex = SaveManager.runLengthEncode(replayData, moveCount.current());
            } else {
                replayHex = "";
            }
            // Name and password are URL-encoded; the other fields are numbers or the text returned
            // by runLengthEncode.
            String payload = "user=" + Uri.encode(playerName) + "&pass=" + Uri.encode(password) +
                    "&action=post&syncId=" + pm.timestamp +
                    "&levelId=" + levelSource.number + "&moves=" + moveCount.current() +
                    "&replay=" + replayHex + "&completedCount=" + record.score +
                    "&version=" + version;
            submitter.submit("https://scores.example/android/apps/puzzle/records.php", payload);
            pm.save();
            // The level is finished, so the saved in-progress state is removed.
            SaveManager.deleteInProgress(context);
        }
    }

    /**
     * Runs a level end already under way (phases 1 to 3) to its end at once: the score is
     * submitted and the end panel (phase 4) follows, or phase 5 for a help replay.
     */
    public final void advance() {
        if (phase >= 1 && phase <= 3) {
            submitScore();
            phase = useBuiltin ? 5 : 4;
        }
    }

    /**
     * While tweens run it only advances them and moves the camera. Otherwise, if the player stands
     * on a button point and locked is clear, it starts the level end; else it applies one action,
     * records it and builds its undo record.
     */
    public final void handleMove() {
        if (animator.hasTweens()) {
            animator.update();
            if (!atEdge) {
                recenter();
            }
        } else {
            // Nothing happens once the player has left the board, until an undo or reset.
            if (!atEdge) {
                Point here = new Point(cursor.start.getValue(), cursor.end.getValue());
                boolean isButton = false;
                // Standing on any point in board.points starts the level end before any action is
                // read.
                for (int i = 0; i < board.points.size(); i++) {
                    if (((Point) board.points.get(i)).sameAs(here)) {
                        isButton = true;
                        break;
                    }
                }
                if (isButton && !locked) {
                    // The return leaves the waiting action unread and unrecorded.
                    phase = 1;
                    cursor.frame = cursor.fromPiece == null ? 0 : 1;
                    lastPosition = new Point(cursor.start.getValue(), cursor.end.getValue());
                    return;
                }
                // In a replay the move comes from the stored replay at the current index,
                // not from input. pendingAction keeps that byte too.
                if (replayMode) {
                    pendingAction = replayData[moveCount.current()];
                    currentStep = replayData[moveCount.current()];
                } else {
                    currentStep = pendingAction;
                }
                // moved starts false on each call; only a branch that changes state sets it.
                moved = false;
                cursor.frame = -1;
                // The new undo record saves the player's cell, facing and held piece indexes from
                // before the action, so revertLastUndo can put them back.
                currentUndo = new ButtonPlacements();
                ButtonPlacements placements = currentUndo;
                Rail mover = cursor;
                Level target = board;
                placements.cursor = new Rail(mover.start.getValue(), mover.end.getValue(), mover.facing);
                if (mover.fromPiece == null) {
                    placements.fromPieceIndex = -1;
                } else {
                    placements.fromPieceIndex = target.pieces.indexOf(mover.fromPiece);
                }
                if (mover.toPiece == null) {
                    placements.toPieceIndex = -1;
                } else {
                    placements.toPieceIndex = target.pieces.indexOf(mover.toPiece);
                }
                // The held piece's state is saved too, since the action or a later fall can move
                // it.
                if (cursor.fromPiece != null) {
                    currentUndo.addPlacement(cursor.fromPiece, board);
                }
                // currentStep picks the action: 0 and 1 walk after facing -1 or +1 in
                // cursor.facing, 2 climbs, 3 picks up or puts down, 4 uses an exit, 5 toggles
                // cursor.toPiece. Any other value, such as the 255 set by undo, matches no case
                // and changes nothing.
                switch (currentStep) {
                    case 0:
                        // Walking against cursor.facing first turns the player, and the turn
                        // counts as a move, so it is recorded even when the step is blocked.
                        if (cursor.facing == 1) {
                            cursor.facing = -1;
                            moved = true;
                        }
                        stepHorizontal();
                        break;

                    case 1:
                        if (cursor.facing == -1) {
                            cursor.facing = 1;
                            moved = true;
                        }
                        stepHorizontal();
                        break;

                    case 2:
                        climbStep();
                        break;

                    case 3:
                        // Pick up: the piece ahead must be slidable, and the cells above it and
                        // above the player must be free, since the piece ends up above the
                        // player's head.
                        if (cursor.fromPiece == null) {
                            if (isSlidable(board.pieceAt(cursor.start.getValue() + cursor.facing, cursor.end.getValue()))
                                    && !isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue() - 1) &&
                                    !isOccupied(cursor.start.getValue(), cursor.end.getValue() - 1)) {
                                moved = true;
                                cursor.fromPiece = board.pieceAt(cursor.start.getValue() + cursor.facing, cursor.end.getValue());
                                // Picking up a type 27 piece leaves a copy in its place; the
                                // copy's index goes into addedIndices so undo removes it.
                                if (cursor.fromPiece.type == 27) {
                                    Piece pp = new Piece(cursor.fromPiece);
                                    board.addPiece(pp);
                                    currentUndo.addedIndices.add(board.pieces.indexOf(pp));
                                }
                                // A type 26 piece also becomes cursor.toPiece, the piece action 5
                                // works on.
                                if (cursor.fromPiece.type == 26) {
                                    cursor.toPiece = cursor.fromPiece;
                                }
                                if (cursor.fromPiece.type == 22) {
                                    // swaps types 20 and 21 on every piece
                                    for (int i = 0; i < board.pieces.size(); i++) {
                                        Piece p = (Piece) board.pieces.get(i);
                                        if (p.type == 21 || p.variant == 21 ||
                                                p.type == 20 || p.variant == 20) {
                                            // Each matching piece is saved before the swap so undo
                                            // restores both type and variant.
                                            currentUndo.addPlacement(p, board);
                                        }
                                        if (p.type == 21) {
                                            p.type = 20;
                                        } else if (p.type == 20) {
                                            p.type = 21;
                                        }
                                        if (p.variant == 21) {
                                            p.variant = 20;
                                        } else if (p.variant == 20) {
                                            p.variant = 21;
                                        }
                                    }
                                }
                                // Saved before its position changes to the cell above the player.
                                currentUndo.addPlacement(cursor.fromPiece, board);
                                // The tween lifts the piece one row, then redirects it one column
                                // back to above the player.
                                animator.animate(cursor.fromPiece, cursor.fromPiece.position.x,
                                        cursor.fromPiece.position.y, cursor.fromPiece.position.x,
                                        cursor.fromPiece.position.y - 1, true);
                                animator.redirect(cursor.fromPiece, cursor.fromPiece.position.x - cursor.facing,
                                        cursor.fromPiece.position.y - 1, true);
                                cursor.fromPiece.position.x = cursor.start.getValue();
                                cursor.fromPiece.position.y = cursor.end.getValue() - 1;
                            }
                        } else if (!isOccupied(cursor.start.getValue() + cursor.facing, cursor.end.getValue() - 1)) {
                            moved = true;
                            animator.animate(cursor.fromPiece, cursor.fromPiece.position.x,
                                    cursor.fromPiece.position.y, cursor.fromPiece.position.x + cursor.facing,
                                    cursor.fromPiece.position.y, true);
                            cursor.fromPiece.position.x += cursor.facing;
                            // Type 24 stays where it is put, type 28 falls at most two rows, and
                            // the others fall until they land.
                            if (cursor.fromPiece.type != 24) {
                                savedPoint.y = cursor.fromPiece.position.y;
                                if (cursor.fromPiece.type == 28) {
                                    Piece pp = cursor.fromPiece;
                                    climbLimit = pp.position.y + 2;
                                    while (!isOccupied(pp.position.x, pp.position.y + 1)
                                            && pp.position.y < board.bottomRight.y
                                            && pp.position.y < climbLimit) {
                                        pp.position.y++;
                                    }
                                } else {
                                    settleTile(cursor.fromPiece);
                                }
                                // The fall is redirected only if the piece actually dropped.
                                if (cursor.fromPiece.position.y != savedPoint.y) {
                                    animator.redirect(cursor.fromPiece, cursor.fromPiece.position.x,
                                            cursor.fromPiece.position.y, false);
                                }
                            }
                            cursor.fromPiece = null;
                        }
                        break;

                    case 4:
                        // Exit: the player must stand on an exit piece. board.nextExit walks the
                        // other exits until one has a free cell above, is not held and is solid.
                        // Coming back round to the starting exit, or getting null, means none
                        // qualifies and nothing happens.
                        if (Level.isExit(board.pieceAt(cursor.start.getValue(), cursor.end.getValue() + 1))) {
                            Piece exit = board.pieceAt(cursor.start.getValue(), cursor.end.getValue() + 1);
                            Piece otherExit = board.nextExit(exit);
                            while (otherExit != null && otherExit != exit) {
                                if (isOccupied(otherExit.position.x, otherExit.position.y - 1) ||
                                        otherExit == cursor.fromPiece || !otherExit.solid) {
                                    otherExit = board.nextExit(otherExit);
                                } else {
                                    break;
                                }
                            }
                            if (otherExit != null && otherExit != exit) {
                                moved = true;
                                // The player is placed on top of the found exit without a tween.
                                cursor.start.setValue(otherExit.position.x);
                                cursor.end.setValue(otherExit.position.y - 1);
                                if (cursor.fromPiece != null) {
                                    currentUndo.addPlacement(cursor.fromPiece, board);
                                    // A held piece with no room above the new cell is let go from
                                    // its old position; otherwise it comes along above the player.
                                    if (isOccupied(cursor.start.getValue(), cursor.end.getValue() - 1)) {
                                        if (cursor.fromPiece.type != 24 &&
                                                cursor.fromPiece.type != 28) {
                                            savedPoint.y = cursor.fromPiece.position.y;
                                            settleTile(cursor.fromPiece);
                                            if (cursor.fromPiece.position.y != savedPoint.y) {
                                                animator.animate(cursor.fromPiece, cursor.fromPiece.position.x,
                                                        savedPoint.y, cursor.fromPiece.position.x,
                                                        cursor.fromPiece.position.y, false);
                                            }
                                        }
                                        cursor.fromPiece = null;
                                    } else {
                                        cursor.fromPiece.position.x = cursor.start.getValue();
                                        cursor.fromPiece.position.y = cursor.end.getValue() - 1;
                                    }
                                }
                            }
                        }
                        break;

                    case 5:
                        // Action 5 sends cursor.toPiece away or brings it back. A solid one that
                        // is not held is moved three rows above topRowY and made not solid. A
                        // non-solid one is placed above the player, made solid and held, but only
                        // with empty hands and a free cell above.
                        if (cursor.toPiece != null) {
                            if (cursor.toPiece.solid && cursor.toPiece != cursor.fromPiece) {
                                moved = true;
                                currentUndo.addPlacement(cursor.toPiece, board);
                                animator.animate(cursor.toPiece, cursor.toPiece.position.x,
                                        cursor.toPiece.position.y, cursor.toPiece.position.x,
                                        topRowY() - 3, false);
                                cursor.toPiece.position.y = topRowY() - 3;
                                cursor.toPiece.solid = false;
                            } else if (!cursor.toPiece.solid &&
                                    !isOccupied(cursor.start.getValue(), cursor.end.getValue() - 1) &&
                                    cursor.fromPiece == null) {
                                moved = true;
                                currentUndo.addPlacement(cursor.toPiece, board);
                                cursor.toPiece.position.x = cursor.start.getValue();
                                cursor.toPiece.position.y = cursor.end.getValue() - 1;
                                animator.animate(cursor.toPiece, cursor.toPiece.position.x,
                                        topRowY(), cursor.toPiece.position.x,
                                        cursor.toPiece.position.y, false);
                                cursor.toPiece.solid = true;
                                cursor.fromPiece = cursor.toPiece;
                            }
                        }
                        break;
                }
                // After any change the player falls, then a moving tile underfoot may carry the
                // player; the loop repeats for each new piece underfoot until a tile sets stopped
                // or no moving tile is below.
                if (moved) {
                    fallCursor();
                    pendingTile = board.pieceAt(cursor.start.getValue(), cursor.end.getValue() + 1);
                    if (pendingTile != null) {
                        stopped = false;
                        while (!stopped && (
                                pendingTile.type == 30 ||
                                        pendingTile.type == 31 ||
                                        pendingTile.type == 32)) {
                            switch (pendingTile.type) {
                                // Type 30 slides left until the next cell is occupied or it
                                // reaches the board's left column, where it leaves the board to
                                // boundLeft and stops being solid. The player then moves left
                                // toward the tile's new column until something beside them blocks
                                // the way.
                                case 30:
                                    currentUndo.addPlacement(pendingTile, board);
                                    savedPoint.x = pendingTile.position.x;
                                    while (!isOccupied(pendingTile.position.x - 1, pendingTile.position.y) &&
                                            pendingTile.position.x > board.topLeft.x) {
                                        pendingTile.position.x--;
                                    }
                                    if (pendingTile.position.x <= board.topLeft.x) {
                                        pendingTile.position.x = boundLeft;
                                        pendingTile.solid = false;
                                    }
                                    if (savedPoint.x != pendingTile.position.x) {
                                        animator.animate(pendingTile, savedPoint.x, pendingTile.position.y,
                                                pendingTile.position.x, pendingTile.position.y, true);
                                        animator.chain(pendingTile, cursor);
                                    }
                                    savedPoint.x = cursor.start.getValue();
                                    while (!isOccupied(cursor.start.getValue() - 1, cursor.end.getValue()) &&
                                            cursor.start.getValue() > pendingTile.position.x) {
                                        cursor.start.decrement();
                                    }
                                    // The player moved, so a held piece is moved the same way; if
                                    // it is blocked before reaching the player's column it is let
                                    // go.
                                    if (savedPoint.x != cursor.start.getValue()) {
                                        if (cursor.fromPiece != null) {
                                            Piece pp = cursor.fromPiece;
                                            int prevX = pp.position.x;
                                            while (!isOccupied(pp.position.x - 1, pp.position.y) &&
                                                    pp.position.x > cursor.start.getValue()) {
                                                pp.position.x--;
                                            }
                                            boolean tw = false;
                                            if (prevX != pp.position.x) {
                                                tw = true;
                                                animator.animate(pp, prevX, pp.position.y,
                                                        pp.position.x, pp.position.y, true);
                                                animator.chain(pp, cursor);
                                            }
                                            if (cursor.fromPiece.position.x != cursor.start.getValue()) {
                                                if (pp.type != 24 &&
                                                        pp.type != 28) {
                                                    savedPoint.y = pp.position.y;
                                                    settleTile(pp);
                                                    if (pp.position.y != savedPoint.y &&
                                                            !animator.redirect(pp, pp.position.x, pp.position.y, false)) {
                                                        animator.animate(pp, pp.position.x, savedPoint.y,
                                                                pp.position.x, pp.position.y, false);
                                                        animator.chain(pp, cursor);
                                                    }
                                                }
                                                cursor.fromPiece = null;
                                            }
                                            // The player's tween depends on the held piece: still
                                            // held, one carrying slide; let go, a carrying slide
                                            // to where the piece stopped, if it moved at all, then
                                            // an empty-handed slide for the rest.
                                            if (cursor.fromPiece != null) {
                                                animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                        cursor.start.getValue(), cursor.end.getValue(), true, 1);
                                            } else {
                                                if (tw) {
                                                    animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                            pp.position.x, cursor.end.getValue(), true, 1);
                                                }
                                                animator.animate(cursor, pp.position.x, cursor.end.getValue(),
                                                        cursor.start.getValue(), cursor.end.getValue(), true, 0);
                                            }
                                        } else {
                                            animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                    cursor.start.getValue(), cursor.end.getValue(), true, 0);
                                        }
                                    }
                                    // Reaching the tile's column means the player still stands on
                                    // it, so the loop ends, and a tile that left the board takes
                                    // the player with it. Otherwise the player was stopped short
                                    // and falls from there.
                                    if (cursor.start.getValue() == pendingTile.position.x) {
                                        stopped = true;
                                        if (!pendingTile.solid) {
                                            atEdge = true;
                                        }
                                    } else {
                                        fallCursor();
                                    }
                                    break;

                                // Type 31 mirrors type 30, sliding right toward
                                // board.bottomRight.x and leaving the board to boundRight.
                                case 31:
                                    currentUndo.addPlacement(pendingTile, board);
                                    savedPoint.x = pendingTile.position.x;
                                    while (!isOccupied(pendingTile.position.x + 1, pendingTile.position.y) &&
                                            pendingTile.position.x < board.bottomRight.x) {
                                        pendingTile.position.x++;
                                    }
                                    if (pendingTile.position.x >= board.bottomRight.x) {
                                        pendingTile.position.x = boundRight;
                                        pendingTile.solid = false;
                                    }
                                    if (savedPoint.x != pendingTile.position.x) {
                                        animator.animate(pendingTile, savedPoint.x, pendingTile.position.y,
                                                pendingTile.position.x, pendingTile.position.y, true);
                                        animator.chain(pendingTile, cursor);
                                    }
                                    savedPoint.x = cursor.start.getValue();
                                    while (!isOccupied(cursor.start.getValue() + 1, cursor.end.getValue()) &&
                                            cursor.start.getValue() < pendingTile.position.x) {
                                        cursor.start.increment();
                                    }
                                    if (savedPoint.x != cursor.start.getValue()) {
                                        if (cursor.fromPiece != null) {
                                            Piece pp = cursor.fromPiece;
                                            int prevX = pp.position.x;
                                            while (!isOccupied(pp.position.x + 1, pp.position.y) &&
                                                    pp.position.x < cursor.start.getValue()) {
                                                pp.position.x++;
                                            }
                                            boolean tw = false;
                                            if (prevX != pp.position.x) {
                                                tw = true;
                                                animator.animate(pp, prevX, pp.position.y,
                                                        pp.position.x, pp.position.y, true);
                                                animator.chain(pp, cursor);
                                            }
                                            if (cursor.fromPiece.position.x != cursor.start.getValue()) {
                                                if (pp.type != 24 &&
                                                        pp.type != 28) {
                                                    savedPoint.y = pp.position.y;
                                                    settleTile(pp);
                                                    if (pp.position.y != savedPoint.y &&
                                                            !animator.redirect(pp, pp.position.x, pp.position.y, false)) {
                                                        animator.animate(pp, pp.position.x, savedPoint.y,
                                                                pp.position.x, pp.position.y, false);
                                                        animator.chain(pp, cursor);
                                                    }
                                                }
                                                cursor.fromPiece = null;
                                            }
                                            if (cursor.fromPiece != null) {
                                                animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                        cursor.start.getValue(), cursor.end.getValue(), true, 1);
                                            } else {
                                                if (tw) {
                                                    animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                            pp.position.x, cursor.end.getValue(), true, 1);
                                                }
                                                animator.animate(cursor, pp.position.x, cursor.end.getValue(),
                                                        cursor.start.getValue(), cursor.end.getValue(), true, 0);
                                            }
                                        } else {
                                            animator.animate(cursor, savedPoint.x, cursor.end.getValue(),
                                                    cursor.start.getValue(), cursor.end.getValue(), true, 0);
                                        }
                                    }
                                    if (cursor.start.getValue() == pendingTile.position.x) {
                                        stopped = true;
                                        if (!pendingTile.solid) {
                                            atEdge = true;
                                        }
                                    } else {
                                        fallCursor();
                                    }
                                    break;

                                // Type 32 rises until the cell above the player, or above the held
                                // piece, is blocked or it reaches the board's top row, carrying
                                // the player and any held piece. The loop ends after it in every
                                // case.
                                case 32:
                                    currentUndo.addPlacement(pendingTile, board);
                                    savedPoint.y = pendingTile.position.y;
                                    int liftOffset = cursor.fromPiece == null ? 2 : 3;
                                    while (!isOccupied(pendingTile.position.x, pendingTile.position.y - liftOffset) &&
                                            pendingTile.position.y > board.topLeft.y) {
                                        pendingTile.position.y--;
                                    }
                                    if (savedPoint.y != pendingTile.position.y) {
                                        // Reaching the top row sends the tile, the player and any
                                        // held piece off the board.
                                        if (pendingTile.position.y <= board.topLeft.y) {
                                            pendingTile.position.y = boundTop;
                                            pendingTile.solid = false;
                                            atEdge = true;
                                            if (cursor.fromPiece != null) {
                                                cursor.fromPiece.solid = false;
                                            }
                                        }
                                        animator.animate(pendingTile, pendingTile.position.x, savedPoint.y,
                                                pendingTile.position.x, pendingTile.position.y, true);
                                        animator.chain(pendingTile, cursor);
                                        if (cursor.fromPiece != null) {
                                            currentUndo.addPlacement(cursor.fromPiece, board);
                                            animator.animate(cursor.fromPiece, cursor.fromPiece.position.x,
                                                    cursor.fromPiece.position.y, cursor.fromPiece.position.x,
                                                    pendingTile.position.y - 2, true);
                                            animator.chain(cursor.fromPiece, cursor);
                                            cursor.fromPiece.position.y = pendingTile.position.y - 2;
                                        }
                                        animator.animate(cursor, cursor.start.getValue(), cursor.end.getValue(),
                                                cursor.start.getValue(), pendingTile.position.y - 1, true,
                                                pickFrame(0));
                                        cursor.end.setValue(pendingTile.position.y - 1);
                                    }
                                    stopped = true;
                                    break;
                            }
                            // The next pass looks at whatever now lies under the player; the while
                            // condition ends the loop when it is not a moving tile.
                            pendingTile = board.pieceAt(cursor.start.getValue(), cursor.end.getValue() + 1);
                            if (pendingTile == null) {
                                break;
                            }
                        }
                    }
                    // The byte and the undo record are kept only when moved is set, so a blocked
                    // action leaves nothing in the replay or the history.
                    replayData[moveCount.current()] = (byte) currentStep;
                    moveCount.next();
                    undoHistory.add(currentUndo);
                    animator.update();
                    // While fast forward is held, or when speed is -1, all tweens are dropped so the
                    // move takes effect at once.
                    if (fastForwardHeld || animator.speed == -1.0F) {
                        animator.cancelAll();
                    }
                    // Once the player has left the board the camera stays where it was.
                    if (!atEdge) {
                        recenter();
                    }
                }
                // cursor.frame is 0 with empty hands and 1 while carrying. The -1 set above is
                // always replaced here.
                if (cursor.frame == -1) {
                    cursor.frame = cursor.fromPiece == null ? 0 : 1;
                }
                // Clearing the direction means one input gives one move. In a replay the
                // next replay byte takes its place.
                if (!replayMode) {
                    pendingAction = -1;
                }
            }
        }
    }
}

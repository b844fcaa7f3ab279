package app.game;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.sync.SaveFile;
import app.sync.SaveManager;
import com.pelredex.arrangeescape.ButtonPlacements;
import game.core.Level;
import game.core.Piece;
import game.core.Point;
import game.core.Rail;

import java.util.ArrayList;

/**
 * Surface view that drives GameThread from its surface callbacks and window focus, and writes the
 * in-progress save file.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public GameThread renderer;
	
	private OnTouchListener touchListener = new TouchForwarder(this);

	public Context context;

	public GameView(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		setOnTouchListener(touchListener);
		
		this.context = context;
		renderer = new GameThread(this, holder, context, new ActivityHandler(this));
	}
	
	/**
	 * Writes the current game to the in-progress path, replacing any file already there. Live Edit,
	 * help videos and replays never write. A game with zero moves only deletes the file. When state
	 * is 4 before or after advance(), nothing is written and any old file stays.
	 */
	public void saveGame() {
		// help replays are never saved; a game without moves only drops the in-progress file
		if (false == renderer.liveEdit && !renderer.showHelp && !renderer.isReplay) {

			// no moves made yet
			if (0 == renderer.gameState.moveCount.intValue()) {
				SaveManager.deleteInProgress(context);
			} else {
				// advance() is skipped when state is 0 or 4; its result is checked again below.
				if (0 != renderer.gameState.phase && 4 != renderer.gameState.phase) {
					renderer.gameState.advance();
				}

				// Pending changes are flushed before any field below is read, so the file holds
				// the flushed values.
				if (renderer.gameState.animator.hasTweens()) {
					renderer.gameState.animator.cancelAll();
				}

				if (4 != renderer.gameState.phase) {
					String levelPath = renderer.levelPath;
					Rail cursor = renderer.gameState.cursor;
					Level level = renderer.gameState.board;
        			int moveCount = renderer.gameState.moveCount.intValue();
        			byte[] replayData = renderer.gameState.replayData;
        			ArrayList<ButtonPlacements> undoHistory = renderer.gameState.undoHistory;
        			String userName = renderer.userName;
        			
        			if (0 != moveCount) {
							{
		        				
		        			  	String path = SaveManager.inProgressPath(context);
		        			  	
		        			  	// Any old file is removed before a new writer is opened on the
		        			  	// same path.
		        			  	SaveFile.deleteFile(path);
		        			  	
		        			  	SaveFile f = new SaveFile(path, 1);
		        			  	
		        			  	// Hashing starts before the first field, so the checksum written
		        			  	// at the end covers every field.
		        			  	f.beginHashing();
		        			  	
		        			  	// Field order here is the file layout; a reader must read the same
		        			  	// fields, widths and optional parts in the same order.
		        			  	f.writeInt(0, 1);
		        			  	
		        			  	f.writeCString(userName);
		        			  	f.writeCString(levelPath);
		        			  	f.writeInt(level.number, 4);
		        				// The move count also sets how many move bytes are written further
		        				// down.
		        				f.writeInt(moveCount, 2);
		        				
		        				f.writeInt(cursor.start.intValue(), 4);
		        				f.writeInt(cursor.end.intValue(), 4);
		        				// The facing is stored only as a flag: 1 when it is 1, else 0.
		        				f.writeInt((1 == cursor.facing ? 1 : 0), 1);
		        				
		        				// Optional piece reference: a flag, then its index into
		        				// level.pieces only when present. The pieces are written below in
		        				// that same list order, so the index matches them.
		        				f.writeBool(null != cursor.fromPiece);
		        				if (null != cursor.fromPiece) {
		        					f.writeInt(level.pieces.indexOf(cursor.fromPiece), 4);
		        				}
		        				f.writeBool(null != cursor.toPiece);
		        				if (null != cursor.toPiece) {
		        					f.writeInt(level.pieces.indexOf(cursor.toPiece), 4);
		        				}
		        				
		        				// Point count uses width 2, piece count width 4.
		        				f.writeInt(level.points.size(), 2);
		        				for (int i = 0; i < level.points.size(); i++) {
		        					f.writeInt(((Point) level.points.get(i)).x, 4);
		        					f.writeInt(((Point) level.points.get(i)).y, 4);
		        				}
		        				
		        				f.writeInt(level.pieces.size(), 4);
		        				for (int i = 0; i < level.pieces.size(); i++) {
		        					Piece p = (Piece) level.pieces.get(i);
		        					
		        					f.writeInt(p.type, 1);
		        					f.writeInt(p.variant, 1);
		        					f.writeInt(p.position.x, 4);
		        					f.writeInt(p.position.y, 4);
		        					f.writeBool(p.solid);
		        				}
		        				
		        				// Only the first moveCount bytes of the replay are written.
		        				f.writeBytes(replayData, moveCount);
		        				
		        				// Per undo entry: placed count, added count, cursor start, end,
		        				// facing flag, fromPiece index, toPiece index, then each placed
		        				// index with its piece, then the added indices.
		        				f.writeInt(undoHistory.size(), 2);
		        				for (int i = 0; i < undoHistory.size(); i++) {
		        					ButtonPlacements undoEntry = undoHistory.get(i);
		        					
		        					f.writeInt(undoEntry.placedIndices.size(), 4);
		        					f.writeInt(undoEntry.addedIndices.size(), 4);
		        					f.writeInt(undoEntry.cursor.start.intValue(), 4);
		        					f.writeInt(undoEntry.cursor.end.intValue(), 4);
		        					f.writeInt((1 == undoEntry.cursor.facing ? 1 : 0), 1);
			        		  		f.writeInt(undoEntry.fromPieceIndex, 4);
			        		  		f.writeInt(undoEntry.toPieceIndex, 4);
		        					
		        					// Pieces come from entries at the same positions as
		        					// placedIndices, so entries must be at least that long.
		        					for (int j = 0; j < undoEntry.placedIndices.size(); j++) {
		        						Piece p = (Piece) undoEntry.entries.get(j);
		        						
		        						f.writeInt((Integer) undoEntry.placedIndices.get(j), 4);
		        						
		        						f.writeInt(p.type, 1);
			        					f.writeInt(p.variant, 1);
			        					f.writeInt(p.position.x, 4);
			        					f.writeInt(p.position.y, 4);
			        					f.writeBool(p.solid);
		        					}
		        					
		        					for (int j = 0; j < undoEntry.addedIndices.size(); j++) {
		        						f.writeInt((Integer) undoEntry.addedIndices.get(j), 4);
		        					}
		        				}
		        				
		        				f.writeChecksum();
		        				
		        				f.closeWriter();
							}
						}
					}
				}
			}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
        // The flag is written before interrupt() is sent.
        renderer.threadRunning = hasWindowFocus;
        if (hasWindowFocus) {
        	renderer.interrupt();

        	// When focus comes back from the settings screen, phase is set to 1 to reload them.
        	if (renderer.reloadPending) {
				renderer.phase = 1;
			}

        } else {
        	// gameState may still be null here. Pending data is flushed before menuState is set.
        	if (null != renderer.gameState) {

        		if (renderer.gameState.animator.hasTweens()) {
        			renderer.gameState.animator.cancelAll();
        		}
	      		
        		renderer.gameState.menuState = 1;
        	}
        }
    }

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		renderer.setSize(width, height);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		
		renderer.threadRunning = true;
		// A Thread can be started only once, so start() runs only while running is false.
		if (!renderer.running) {
			renderer.start();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}

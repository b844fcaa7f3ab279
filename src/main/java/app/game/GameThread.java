/*
 * Runs a fixed-rate frame loop on its own thread that loads a puzzle level, advances its state and
 * draws it with android.graphics onto the canvas of a SurfaceHolder. The phase field drives the
 * loading: 2 builds the layout, a new PuzzleGame, edge caches, images and background, and 1
 * reloads settings and images for the existing game. Each frame then applies pending key actions,
 * steps the level-end phases of PuzzleGame, reads touch input through TouchTracker and draws
 * background, entities, edges, controls, HUD and dialogs while holding the surfaceHolder lock.
 * Geometry from layoutBoard and the phase 2 block is shared by drawing and hit-testing, so both
 * read the same fields. Setting stopped ends the loop, after which the background, bitmaps and
 * sync client are released.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelredex.arrangeescape.GameActivity;
import com.pelredex.arrangeescape.TouchTracker;
import com.pelredex.arrangeescape.Theme;

import app.background.GradientBackground;
import app.background.ImageBackground;
import app.background.Layer;
import app.background.TiledBackground;
import app.sync.Preferences;
import app.sync.SaveFile;
import app.sync.SaveManager;
import app.sync.SyncClient;

import game.core.Level;
import game.core.LevelInfo;
import game.core.Piece;
import game.core.Point;
import game.core.PuzzleGame;
import game.core.Rail;
import game.core.Tween;

import java.io.IOException;

/**
 * The thread driving the puzzle level game logic.
 *
 * Has its own rendering code. Everything is rendered using
 * android.graphics.
 */
public final class GameThread extends Thread {

	// View dimensions.
	public int viewWidth;
	/**
	 * Set by setSize; an identical size is ignored, so only a real change before the first load
	 * requests one.
	 */
	public int viewHeight;

	// Board dimensions, fitted to 16:9 inside the view.
	public int boardWidth;
	/**
	 * Largest 16:9 area that fits the view, computed in layoutBoard: a 1920x1200 view gives
	 * 1920x1080, while a 1280x600 view is height-bound and gives 1066x600 through integer
	 * division.
	 */
	public int boardHeight;

	/** The surface holder of the canvas. */
	private SurfaceHolder surfaceHolder;

	/** Message handler used by thread to interact with controller. */
	private Handler messageHandler;

	/**
	 * Reference to the view owning this thread.
	 */
	final GameView view;

	/**
	 * Whether the surface is ready to be drawn on.
	 */
	public boolean running = false;

	/** Set to end the thread loop. */
	public boolean stopped = false;

	/** Whether frames are processed; otherwise the thread sleeps. */
	public boolean threadRunning;

	/**
	 * When set, a phase 2 load replaces levelData with a small built-in level, creates a
	 * SyncClient, locks the game, and drawEntities outlines the tile at hoverX, hoverY.
	 */
	public boolean liveEdit = false;

	/** Cleared whenever the level has been (re)loaded. */
	public boolean reloadPending;

	/** Requests a rebuild of the background layer. */
	public boolean resetBackgroundPending = false;

	/**
	 * The state of the game.
	 */
	public PuzzleGame gameState;

	/**
	 * The index of the pack and level.
	 */
	public int levelPack, levelIndex;

	/**
	 * levelConfig is only handed to the PuzzleGame constructor; levelData supplies edges,
	 * background type and the par shown on the level complete panel.
	 */
	public LevelInfo levelConfig;
	public Level levelData;
	/**
	 * levelTitle becomes titleText on each full load, with "  >  Level " and levelIndex appended
	 * outside Live Edit.
	 */
	public String levelTitle, levelPath;
	public String userName;
	/**
	 * A replay takes its tile size from replayTileSize, uses the replay pause menu labels, lets
	 * the two step buttons react to holding, and ignores touches on control slots.
	 */
	public boolean isReplay = false;
	/**
	 * With help shown, the title bar reads "Help  >  " plus Theme.categoryNames[levelIndex] and
	 * the pause menu uses the video labels.
	 */
	public boolean showHelp = false;

	/** The Context to get views from. */
	public Context context;

	/**
	 * Passed through to PuzzleGame; the messageHandler field, not this one, receives the numbered
	 * messages this thread sends.
	 */
	public Handler handler;
	/**
	 * Replaced with a freshly loaded Preferences every time layoutBoard runs; phase 1 then assigns
	 * the new instance to the existing game.
	 */
	public Preferences settings;
	/**
	 * Created only in a Live Edit load and stopped after the loop ends, when present.
	 */
	public SyncClient syncClient;
	/**
	 * Rebuilt by resetBackground from levelData.backgroundType; updated and drawn each frame
	 * unless backgroundBusy is set.
	 */
	public Layer background;

	/**
	 * Reference to the Canvas to draw on.
	 */
	private Canvas canvas = null;

	/**
	 * run spins until the clock reaches nextFrameTime, then schedules the next frame frameDelay
	 * milliseconds after the current time.
	 */
	private long lastFrameTime;
	private long nextFrameTime;

	/**
	 * frameDelay is fixed when the object is built: 1000 / 30 is 33 by integer division, about
	 * 30.3 frames per second; later changes to targetFps do not alter it.
	 */
	private int targetFps = 30;
	private int frameDelay = 1000 / targetFps;

	/**
	 * 2 requests a full level load, 1 a reload of settings and images, 0 means
	 * nothing is pending.
	 */
	public int phase = 0;

	/** Tile marked in Live Edit. */
	public int hoverX, hoverY;

	/** Control slot under the last touch. */
	int hoverIndex = -1;

	/**
	 * idleFrames grows by one each processed frame and is reset on a full load and by handleKey,
	 * which uses it to throttle key repeats.
	 */
	public int frameCount, idleFrames;

	/**
	 * Created in layoutBoard; handleTouch feeds it events and updateInput polls it once per frame.
	 */
	TouchTracker inputState;

	/**
	 * Cell geometry of the control slots: with viewWidth 1920 and 8 slots, a slot is 240 px,
	 * cellSize (int)(240 - 38.4) = 201, shadowOffset (int)(7.68) = 7 and boardInset (240 - 201 -
	 * 7) / 2 = 16.
	 */
	int cellSize, shadowOffset, boardInset, lineHeight;
	/**
	 * tileX, tileY and cellIndex are scratch values of drawControls; movesX is written by drawHud
	 * and read by drawTitleBar, so the title bar's move text uses the position of the last HUD
	 * draw.
	 */
	int tileX, tileY, cellIndex, textY, movesX, barHeight, textPadding;
	/**
	 * Button geometry from layoutBoard: with boardWidth 1920, unit is 19 and buttonSize 115, so
	 * firstButtonX is 19 + 115 + 133 = 267, secondButtonX 267 + 115 + 38 = 420 and rightButtonX
	 * 1920 - 19 - 115 = 1786.
	 */
	int leftMargin, topMargin, rightButtonX, rightButtonY, unit, buttonSize,
			secondButtonX, firstButtonX, iconX, iconY, iconHeight, barWidth,
			barGap;
	/**
	 * Width of one control slot in pixels, viewWidth divided by the slot count, used both to place
	 * slots and to map a touch to a slot index.
	 */
	float cellScale;

	/**
	 * Several of these paints get their alpha changed for the level complete fade and reset at the
	 * end of that drawing branch, since they are shared by all drawing code.
	 */
	Paint buttonPaint;
	Paint shadowPaint;
	Paint iconPaint;
	Paint textPaint;
	Paint smallTextPaint;
	Paint strokePaint;
	Paint overlayTextPaint;
	Paint blackPaint;
	Paint crossPaint;

	/**
	 * Built around the origin of one cell or button in layoutBoard; each draw offsets a path in
	 * place and then offsets it back, so it must return to the origin after every use.
	 */
	Path leftArrowPath, rightArrowPath, upArrowPath, downArrowPath, shapePath,
			rightButtonPath, secondButtonPath, firstButtonPath;

	/**
	 * Insets and sizes of the control icons within one cell, all derived from cellSize in
	 * layoutBoard.
	 */
	int squareInsetX, squareInsetY, squareSize;
	int dotInsetX, dotInsetY, dotSize;
	int iconInsetX, iconInsetY, iconSize;
	int crossX1, crossY1, crossX2, crossY2;

	/**
	 * Ranges 0 to 20 during the level complete fade; alpha of the panel is fadeStep * 255 / 20 and
	 * of the controls the remainder.
	 */
	int fadeStep;
	String titleText;

	// "Out of bounds" dialog.
	int boxW, boxH, boxX, boxY, innerLeft, innerTop, innerRight, innerBottom,
			undoX, restartX, buttonTop, buttonBottom, buttonW, msgX, msgY,
			undoTextX, restartTextX, buttonTextY;

	// Confirmation dialog.
	int confirmW, confirmH, confirmX, confirmY, confirmInnerLeft,
			confirmInnerTop, confirmInnerRight, confirmInnerBottom, yesX, noX,
			choiceTop, choiceBottom, choiceW, questionX, questionY, yesTextX,
			noTextX, choiceTextY;

	// Pause menu.
	int menuW, menuH, menuX, menuY, listLeft, listTop, listRight, listBottom,
			labelLeft, labelRight, rowStep, pausedTextX, pausedTextY,
			pauseGap, menuLineH;
	/**
	 * One entry per pause menu label, filled in the phase 2 load and read both by drawPauseMenu
	 * and by the hit test in updateInput.
	 */
	int[] labelX, labelY;
	String[] menuLabels;

	// Level complete panel.
	int panelW, panelH, panelX, panelY, innerX, innerY, innerRightEnd,
			innerBottomEnd, restartBtnX, restartBtnRight, continueBtnX,
			continueBtnRight, endButtonTop, endButtonBottom, titleTextX,
			titleTextY, completedX, completedY, bestX, bestY, parX, parY,
			gotParX, gotParY, endRestartTextX, continueTextX, endButtonTextY;

	// Status message bar.
	int statusH, scrollStep, sideW, statusLeft, statusRight, sliderLeft,
			sliderRight, statusTextY, sliderPhase;
	/**
	 * Paints of the status bar outline and text and of the Live Edit tile marker.
	 */
	Paint statusBorderPaint, statusTextPaint, hoverPaint, selectPaint;

	// Cache of the tile types along the level border.
	int[] leftEdgeCache, rightEdgeCache, topEdgeCache, bottomEdgeCache;

	/**
	 * goalPiece only selects a bitmap: the board's points and both door halves are drawn from its
	 * tile image.
	 */
	Piece currentPiece, goalPiece;
	/**
	 * Door rectangle relative to a cell: top-left from the first half's top-left corner, right and
	 * bottom exclusive from the second half's bottom-right corner.
	 */
	int doorLeft, doorTop, doorRight, doorBottom;
	Point screenPoint; // Reused while drawing.
	/**
	 * Cut out of the goal tile bitmap in loadBlockImages using the door descriptor asset.
	 */
	Bitmap doorLeftBitmap, doorRightBitmap;

	// The "Mirrored" frames are flipped horizontally.
	Bitmap[] blockBitmaps, dir0Mirrored, dir0Frames, dir1Mirrored,
			dir1Frames, dir2Mirrored, dir2Frames, dir3Mirrored, dir3Frames,
			dir4Mirrored, dir4Frames, dir5Mirrored, dir5Frames, dir6Mirrored,
			dir6Frames, dir7Mirrored, dir7Frames;

	/**
	 * Non-null only inside layoutBoard and loadBlockImages, which set it back to null at their
	 * ends, so loadImage works only during those calls.
	 */
	AssetManager assets;
	/**
	 * While set, drawEdges draws nothing, because computeEdges is replacing the edge arrays.
	 */
	boolean computingEdges = false;
	/**
	 * While set, the frame loop skips background.update and background.draw.
	 */
	boolean backgroundBusy = false;

	/**
	 * Constructor. Creates a thread.
	 */
	public GameThread(GameView p_view, SurfaceHolder p_surfaceHolder,
			Context p_context, Handler p_handler) {
		view = p_view;
		surfaceHolder = p_surfaceHolder;
		messageHandler = p_handler;
		context = p_context;
		// Asks for a 32-bit RGBA surface on the owning view's holder.
		p_view.getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Gets the appropriate bitmap to use to draw a piece. {@link Bitmap} Does
	 * not include player bitmaps.
	 */
	private Bitmap getTileBitmap(Piece p_piece) {
		// Variants 20 to 42 map to blockBitmaps indexes 0 to 22, matching the 23 entries
		// loadBlockImages allocates; variant 25 gives index 5, and an out-of-range variant or an
		// entry that failed to load falls back to index 0.
		return p_piece.variant >= 20 && p_piece.variant <= 42 ? blockBitmaps[p_piece.variant
				- 20] == null ? blockBitmaps[0]
				: blockBitmaps[p_piece.variant - 20]
				: blockBitmaps[0];
	}

	/**
	 * Loads a bitmap from the assets. Used by the app to load its tile
	 * textures.
	 */
	private Bitmap loadImage(String filePath) throws IOException {
		if (filePath.toLowerCase().endsWith(".jpg")) {
		}

		// AssetManager.open takes paths relative to the assets root, so a leading slash is
		// dropped.
		if (filePath.startsWith("/"))
			filePath = filePath.substring(1);

		// The path in the files directory is built, but the image is read
		// from the assets.
		String downloadedPath = context.getFilesDir().getPath() + "/m04/"
				+ filePath;
		// AssetManager.open throws IOException for a missing file, and decodeStream gives null
		// when the data is not a decodable image.
		return BitmapFactory.decodeStream(assets.open(filePath));
	}

	/**
	 * Choose between the mirrored and the plain frames, depending on where the
	 * player faces.
	 */
	private Bitmap chooseFrame(Bitmap[] p_mirroredFrames, Bitmap[] p_frames) {
		// The mirrored set is used only when cursor.facing is -1. The index cycles through the set
		// by taking animFrame modulo its length, so the two arrays may have different lengths.
		return gameState.cursor.facing == -1 ? p_mirroredFrames[gameState.animFrame
				% p_mirroredFrames.length]
				: p_frames[gameState.animFrame % p_frames.length];
	}

	/**
	 * Convert a tween position to screen position.
	 */
	private Point tweenToScreen(Tween p_tween) {
		// Uses the game's cellSize and scroll offsets, not this thread's cellSize used for
		// controls; a tween at x 3 with cellSize 64 and offsetX -10 lands at screen x 182.
		return new Point(p_tween.x * gameState.cellSize + gameState.offsetX,
				p_tween.y * gameState.cellSize + gameState.offsetY);
	}

	/**
	 * Handles the answer of the confirmation dialog: type 3 quits, type 2
	 * restarts, "No" returns to the pause menu.
	 */
	private void confirmAction(int p_type, boolean p_yes) {
		// Only the Yes branch acts on the type; a No answer always goes back to menu state 1
		// whatever dialog was open.
		if (p_yes) {
			if (p_type == 3) {
				// Quitting drops the saved in-progress state, flags the view's renderer to stop
				// and finishes the hosting GameActivity, which is why context must be that
				// activity.
				SaveManager.deleteInProgress(context);
				view.renderer.stopped = true;
				((GameActivity) context).finish();
			} else if (p_type == 2)
				gameState.reset();
		} else
			gameState.menuState = 1;
	}

	/**
	 * Draws the pause menu.
	 */
	private void drawPauseMenu(Canvas canvas) {
		// The panel is filled with the shadow color, with the title above a thin strip in the
		// button color.
		canvas.drawRect(menuX, menuY, menuX + menuW, menuY + menuH, shadowPaint);
		canvas.drawText("Paused", pausedTextX, pausedTextY, overlayTextPaint);
		canvas.drawRect(listLeft, listTop, listRight, listBottom, buttonPaint);

		// Each row band runs from labelY[i] down by two gaps plus one text line, the same band
		// updateInput tests for a tap on that row.
		for (int i = 0; i < labelX.length; ++i) {
			canvas.drawRect(labelLeft, labelY[i], labelRight, labelY[i]
					+ pauseGap * 2 + menuLineH, buttonPaint);
			// The label baseline sits one gap plus one line height below the top of its band.
			canvas.drawText(menuLabels[i], labelX[i], labelY[i] + pauseGap
					+ menuLineH, overlayTextPaint);
		}

		// Drawn last so the title and move count stay visible while the pause menu replaces the
		// controls and HUD.
		drawTitleBar(canvas);
	}

	/**
	 * Draws a path moved to the given position.
	 */
	private void drawPath(Canvas p_canvas, Path p_path, int p_x, int p_y) {
		// Paths are shared by all slots, so the offset is undone after drawing; otherwise each
		// draw would shift the path further.
		p_path.offset(p_x, p_y);
		p_canvas.drawPath(p_path, iconPaint);
		p_path.offset(-p_x, -p_y);
	}

	/**
	 * Recycles the bitmaps.
	 */
	private static void recycleBitmaps(Bitmap[] p_bitmaps) {
		// Entries left null by a failed or skipped load are passed over.
		for (int i = 0; i < p_bitmaps.length; ++i) {
			if (p_bitmaps[i] != null)
				p_bitmaps[i].recycle();
		}
	}

	/**
	 * Whether a tile at the given screen position is at least partly on
	 * screen.
	 */
	private boolean isVisible(Point p_screenPos) {
		// Bounds are inclusive: with cellSize 64 a tile at x -64 still counts as visible and one
		// at x -65 does not; drawEdges relies on this test to stop repeating tiles.
		return p_screenPos.x + gameState.cellSize >= 0
				&& p_screenPos.y + gameState.cellSize >= 0
				&& p_screenPos.x <= viewWidth && p_screenPos.y <= viewHeight;
	}

	/**
	 * Convert a raw string to slice an image sheet into bitmap frames of a
	 * character. Used by the app to get character frames.
	 */
	private static Bitmap[] sliceFrames(String frames, int frameSize,
			int spacing, boolean needFlip, Bitmap image) {
		// The frame list is split on '/', and each part is parsed by Point's string constructor
		// into a column x and a row y on the sheet.
		String framesList[] = frames.split("/");
		Bitmap result[] = new Bitmap[framesList.length];

		for (int j = 0; j < framesList.length; j++) {
			Point frame = new Point(framesList[j]);
			if (needFlip) {
				Matrix matrix = new Matrix();
				matrix.postScale(-1, 1);
				// A spacing gap precedes every frame, including the first: frameSize 32, spacing 2
				// and frame (3, 1) cut from x 3 * 32 + 4 * 2 = 104 and y 32 + 2 * 2 = 36; the -1 x
				// scale flips the cut frame horizontally.
				result[j] = Bitmap
						.createBitmap(image, frame.x * frameSize
								+ (frame.x + 1) * spacing, frame.y * frameSize
								+ (frame.y + 1) * spacing, frameSize, frameSize,
								matrix, false);
			} else
				result[j] = Bitmap.createBitmap(image, frame.x * frameSize
						+ (frame.x + 1) * spacing, frame.y * frameSize
						+ (frame.y + 1) * spacing, frameSize, frameSize);
		}

		return result;
	}

	/**
	 * Converts a game position to screen position.
	 */
	private Point toScreen(Point p_pos) {
		// Same mapping as tweenToScreen but for whole grid cells: grid x times the game cellSize
		// plus the game's horizontal offset.
		return new Point(p_pos.x * gameState.cellSize + gameState.offsetX, p_pos.y
				* gameState.cellSize + gameState.offsetY);
	}

	/**
	 * Draws the top bar with the move count and the level title.
	 */
	private void drawTitleBar(Canvas p_canvas) {
		// The shadow band is the bar shifted down by shadowOffset, so it shows as a strip below
		// the bar.
		p_canvas.drawRect(0, shadowOffset, viewWidth, barHeight + shadowOffset,
				shadowPaint);
		p_canvas.drawRect(0, 0, viewWidth, barHeight, buttonPaint);
		// The move count text uses movesX as last set by drawHud.
		p_canvas.drawText(gameState.moveCount.count() + " moves", movesX
				+ textPadding, textY, smallTextPaint);
		if (showHelp)
			p_canvas.drawText("Help  >  " + Theme.categoryNames[levelIndex],
					textPadding, textY, smallTextPaint);
		else
			p_canvas.drawText(titleText, textPadding, textY, smallTextPaint);
	}

	/**
	 * Replaces the background layer according to the level's setting.
	 */
	private void resetBackground() {
		// backgroundBusy makes the frame loop skip background.update and background.draw while the old
		// layer is disposed and the new one is built.
		backgroundBusy = true;
		// The old layer is disposed before the switch replaces it.
		if (background != null)
			background.dispose();
		// Case 0 deliberately falls through. It rewrites the level to type 4 with fixed scroll
		// values and then gets the tiled background like types 2 and 4.
		switch (levelData.backgroundType) {
		case 0:
			levelData.backgroundType = 4;
			levelData.backgroundScale = 0.25F;
			levelData.scrollSpeedX = 0;
			levelData.scrollSpeedY = 0;
			levelData.backgroundIndex = 1;
		case 2:
		case 4:
			background = new TiledBackground(this);
			break;
		case 1:
			background = new GradientBackground(this);
			break;
		case 3:
			background = new ImageBackground(this);
			break;
		default:
			break;
		}
		// For a type outside 0 to 4 no new layer is made and background keeps its previous value.
		backgroundBusy = false;
	}

	/**
	 * Draw the edges of the level, repeated up to the screen border.
	 */
	private void drawEdges(Canvas p_canvas) {
		// Each side repeats the type of its border tile outward, cell by cell, until the first
		// cell that isVisible rejects; a cached type of -1 means nothing is drawn for that row or
		// column.
		if (!computingEdges) {
			// position and piece are reused for all four sides; piece only carries a variant for
			// getTileBitmap.
			Point position = new Point(levelData.topLeft.x, levelData.topLeft.y);
			Piece piece = new Piece(0, 0, -1);

			// Left side: for each board row the left column's type is drawn from column topLeft.x
			// - 1 leftward.
			for (position.y = levelData.topLeft.y; position.y <= levelData.bottomRight.y; ++position.y) {
				piece.variant = leftEdgeCache[position.y - levelData.topLeft.y];
				if (piece.variant != -1) {
					--position.x;
					// The screen position is recomputed after each step, so the loop ends as soon
					// as the next cell lies fully off screen.
					for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						--position.x;
					}
					// Restores the column so the next row starts again next to the board.
					position.x = levelData.topLeft.x;
				}
			}

			// Right side: same as the left, starting at bottomRight.x + 1 and moving right.
			position.x = levelData.bottomRight.x;
			for (position.y = levelData.topLeft.y; position.y <= levelData.bottomRight.y; ++position.y) {
				piece.variant = rightEdgeCache[position.y - levelData.topLeft.y];
				if (piece.variant != -1) {
					++position.x;
					for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						++position.x;
					}
					position.x = levelData.bottomRight.x;
				}
			}

			// Top side: each board column's top tile repeats upward from row topLeft.y - 1.
			position.y = levelData.topLeft.y;
			for (position.x = levelData.topLeft.x; position.x <= levelData.bottomRight.x; ++position.x) {
				piece.variant = topEdgeCache[position.x - levelData.topLeft.x];
				if (piece.variant != -1) {
					--position.y;
					for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						--position.y;
					}
					position.y = levelData.topLeft.y;
				}
			}

			// Bottom side: each board column's bottom tile repeats downward from row bottomRight.y
			// + 1.
			position.y = levelData.bottomRight.y;
			for (position.x = levelData.topLeft.x; position.x <= levelData.bottomRight.x; ++position.x) {
				piece.variant = bottomEdgeCache[position.x - levelData.topLeft.x];
				if (piece.variant != -1) {
					++position.y;
					for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						++position.y;
					}
					position.y = levelData.bottomRight.y;
				}
			}

			// Corners.
			piece.variant = topEdgeCache[0];
			// The top-left quadrant is filled with the type of the top-left border tile: rows go
			// upward, each row leftward, and both loops stop at the first cell that is not
			// visible.
			if (piece.variant != -1) {
				position.x = levelData.topLeft.x - 1;
				position.y = levelData.topLeft.y - 1;
				for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
					for (; isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						--position.x;
					}
					position.x = levelData.topLeft.x - 1;
					--position.y;
				}
			}

			// The top-right quadrant uses the last top edge entry, the top-right border tile,
			// filling rightward and upward.
			piece.variant = topEdgeCache[topEdgeCache.length - 1];
			if (piece.variant != -1) {
				position.x = levelData.bottomRight.x + 1;
				position.y = levelData.topLeft.y - 1;
				for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
					for (; isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						++position.x;
					}
					position.x = levelData.bottomRight.x + 1;
					--position.y;
				}
			}

			// The bottom-left quadrant uses the first bottom edge entry, filling leftward and
			// downward.
			piece.variant = bottomEdgeCache[0];
			if (piece.variant != -1) {
				position.x = levelData.topLeft.x - 1;
				position.y = levelData.bottomRight.y + 1;
				for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
					for (; isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						--position.x;
					}
					position.x = levelData.topLeft.x - 1;
					++position.y;
				}
			}

			// The bottom-right quadrant uses the last bottom edge entry, filling rightward and
			// downward.
			piece.variant = bottomEdgeCache[bottomEdgeCache.length - 1];
			if (piece.variant != -1) {
				position.x = levelData.bottomRight.x + 1;
				position.y = levelData.bottomRight.y + 1;
				for (Point screenPosition = toScreen(position); isVisible(screenPosition); screenPosition = toScreen(position)) {
					for (; isVisible(screenPosition); screenPosition = toScreen(position)) {
						p_canvas.drawBitmap(getTileBitmap(piece),
								screenPosition.x, screenPosition.y, null);
						++position.x;
					}
					position.x = levelData.bottomRight.x + 1;
					++position.y;
				}
			}
		}
	}

	/**
	 * Computes the layout, paints and paths that depend on the view size.
	 */
	private void layoutBoard() {
		// Computes the 16:9 board inside the view, which scales text, margins and dialogs; the
		// slot cell size instead follows viewWidth and the slot count.
		boardHeight = (viewWidth) * 9 / 16;
		if (boardHeight > viewHeight)
			boardHeight = viewHeight;
		boardWidth = boardHeight * 16 / 9;
		// Settings come from a new Preferences every call, so a phase 1 reload sees whatever load
		// returns at that moment.
		settings = new Preferences(context);
		settings.load();
		// The tracker is built with 2% of the board width, 38 px for a 1920 px board.
		inputState = new TouchTracker((int) (boardWidth * 0.02F));
		textPaint = new Paint();
		assets = context.getAssets();
		// If the font asset cannot be loaded the exception is dropped and the paint keeps its
		// default typeface.
		try {
			textPaint.setTypeface(Typeface.createFromAsset(assets,
					"Cantarell-Bold.ttf"));
		} catch (Exception e) {
		}

		// Main text is 9% of the board height; lineHeight adds 20% on top, 116 px for a 1080 px
		// board.
		textPaint.setTextSize(boardHeight * 0.09F);
		lineHeight = (int) (boardHeight * 0.09F * 1.2F);
		float slotScale = (float) viewWidth / settings.getSlotCount();
		cellScale = slotScale;
		cellSize = (int) (slotScale - slotScale * 0.16F);
		shadowOffset = (int) (boardWidth * 0.004F);
		boardInset = (int) ((slotScale - cellSize - shadowOffset) / 2);
		textY = (int) (boardHeight * 0.06F);
		barHeight = (int) (boardHeight * 0.08F);
		textPadding = (int) (boardWidth * 0.004F);

		// unit is 1% of the board width and is the base margin of the top buttons.
		unit = (int) (0.01F * boardWidth);
		leftMargin = unit;
		topMargin = unit;
		buttonSize = (int) (0.06F * boardWidth);

		firstButtonX = leftMargin + buttonSize + unit * 7;
		secondButtonX = firstButtonX + buttonSize + unit * 2;
		rightButtonX = viewWidth - unit - buttonSize;
		rightButtonY = barHeight + unit;

		// Each layout call creates new paints, so alpha changes made during a fade do not survive
		// a reload.
		strokePaint = new Paint();
		strokePaint.setColor(Theme.steelBlue);
		strokePaint.setStrokeWidth(2);

		iconPaint = new Paint();
		iconPaint.setColor(Color.WHITE);
		iconPaint.setAntiAlias(true);

		buttonPaint = new Paint();
		buttonPaint.setColor(Theme.steelBlue);

		blackPaint = new Paint();
		blackPaint.setColor(Theme.black);

		shadowPaint = new Paint();
		shadowPaint.setColor(Theme.darkSteel);

		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(boardHeight * 0.09F);
		textPaint.setAntiAlias(true);

		smallTextPaint = new Paint(textPaint);
		smallTextPaint.setTextSize(boardHeight * 0.06F);

		// With cellSize 201: square 90 inset 55, dot 50 inset 75, icon 80 inset 60, and a 54 px
		// cross from 73 to 127 inside the cell.
		squareSize = (int) (0.45F * cellSize);
		squareInsetX = (cellSize - squareSize) / 2;
		squareInsetY = squareInsetX;
		dotSize = (int) (0.25F * cellSize);
		dotInsetX = (cellSize - dotSize) / 2;
		dotInsetY = dotInsetX;
		iconSize = (int) (0.4F * cellSize);
		iconInsetX = (cellSize - iconSize) / 2;
		iconInsetY = iconInsetX;

		int crossSize = (int) (0.27F * cellSize);
		crossX1 = (cellSize - crossSize) / 2;
		crossY1 = crossX1;
		crossX2 = crossX1 + crossSize;
		crossY2 = crossSize + crossY1;

		// Copies buttonPaint's color so the cross looks cut out of the white icon square.
		crossPaint = new Paint(buttonPaint);
		crossPaint.setStrokeWidth(0.035F * cellSize);
		crossPaint.setAntiAlias(true);

		// Pause icon bars for buttonSize 115 and margins 19: gap 14, bar width 25, height 69,
		// starting at x 44 and y 42 so the two bars are centered on the button.
		barGap = (int) (0.13F * buttonSize);
		barWidth = (int) (0.22F * buttonSize);
		iconHeight = (int) (0.6F * buttonSize);
		iconX = (buttonSize - barWidth * 2 - barGap) / 2 + leftMargin;
		iconY = (buttonSize - iconHeight) / 2 + topMargin;

		// Arrow triangles are 28% of a cell on each side and centered in the cell.
		float triWidth = 0.28F * cellSize;
		float triHeight = 0.28F * cellSize;

		// Base along the lower side and tip at the top center; the other three arrows use the same
		// box rotated.
		upArrowPath = new Path();
		upArrowPath.moveTo((cellSize - triWidth) / 2,
				(cellSize + triHeight) / 2);
		upArrowPath.lineTo((cellSize + triWidth) / 2,
				(cellSize + triHeight) / 2);
		upArrowPath.lineTo(cellSize / 2, (cellSize - triHeight) / 2);
		upArrowPath.lineTo((cellSize - triWidth) / 2,
				(cellSize + triHeight) / 2);
		upArrowPath.close();

		downArrowPath = new Path();
		downArrowPath.moveTo((cellSize - triWidth) / 2,
				(cellSize - triHeight) / 2);
		downArrowPath.lineTo((cellSize + triWidth) / 2,
				(cellSize - triHeight) / 2);
		downArrowPath.lineTo(cellSize / 2, (cellSize + triHeight) / 2);
		downArrowPath.lineTo((cellSize - triWidth) / 2,
				(cellSize - triHeight) / 2);
		downArrowPath.close();

		leftArrowPath = new Path();
		leftArrowPath.moveTo((cellSize + triHeight) / 2,
				(cellSize - triWidth) / 2);
		leftArrowPath.lineTo((cellSize + triHeight) / 2,
				(cellSize + triWidth) / 2);
		leftArrowPath.lineTo((cellSize - triHeight) / 2, cellSize / 2);
		leftArrowPath.lineTo((cellSize + triHeight) / 2,
				(cellSize - triWidth) / 2);
		leftArrowPath.close();

		rightArrowPath = new Path();
		rightArrowPath.moveTo((cellSize - triHeight) / 2,
				(cellSize - triWidth) / 2);
		rightArrowPath.lineTo((cellSize - triHeight) / 2,
				(cellSize + triWidth) / 2);
		rightArrowPath.lineTo((cellSize + triHeight) / 2, cellSize / 2);
		rightArrowPath.lineTo((cellSize - triHeight) / 2,
				(cellSize - triWidth) / 2);
		rightArrowPath.close();

		// For buttonSize 115 this gives base 23, barH 34, barW 57 and barX 62: a left-pointing
		// arrow whose shaft runs from x 88 to 54 between y 46 and 69 and whose tip is at (26, 57).
		int base = (int) (0.2F * buttonSize);
		int barH = (int) (0.3F * buttonSize);
		int barW = (int) (0.5F * buttonSize);
		int barX = (int) (0.25F * buttonSize) + barH;

		rightButtonPath = new Path();
		rightButtonPath.moveTo((buttonSize + barX) / 2, (buttonSize - base) / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2, (buttonSize + base) / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2 - barH,
				(buttonSize + base) / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2 - barH,
				(buttonSize + barW) / 2);
		rightButtonPath.lineTo((buttonSize - barX) / 2, buttonSize / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2 - barH,
				(buttonSize - barW) / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2 - barH,
				(buttonSize - base) / 2);
		rightButtonPath.lineTo((buttonSize + barX) / 2, (buttonSize - base) / 2);
		rightButtonPath.close();

		// For buttonSize 115 the margin is 27, so secondButtonPath forms two right-pointing
		// triangles from x 27 to 88 meeting at x 57, and firstButtonPath mirrors them to point
		// left.
		int offset = (int) (buttonSize * 0.47000003F) / 2;

		secondButtonPath = new Path();
		secondButtonPath.moveTo(offset, offset);
		secondButtonPath.lineTo(offset, buttonSize - offset);
		secondButtonPath.lineTo(buttonSize / 2, buttonSize / 2);
		secondButtonPath.lineTo(buttonSize / 2, buttonSize - offset);
		secondButtonPath.lineTo(buttonSize - offset, buttonSize / 2);
		secondButtonPath.lineTo(buttonSize / 2, offset);
		secondButtonPath.lineTo(buttonSize / 2, buttonSize / 2);
		secondButtonPath.lineTo(offset, offset);
		secondButtonPath.close();

		firstButtonPath = new Path();
		firstButtonPath.moveTo(offset, buttonSize / 2);
		firstButtonPath.lineTo(buttonSize / 2, buttonSize - offset);
		firstButtonPath.lineTo(buttonSize / 2, buttonSize / 2);
		firstButtonPath.lineTo(buttonSize - offset, buttonSize - offset);
		firstButtonPath.lineTo(buttonSize - offset, offset);
		firstButtonPath.lineTo(buttonSize / 2, buttonSize / 2);
		firstButtonPath.lineTo(buttonSize / 2, offset);
		firstButtonPath.lineTo(offset, buttonSize / 2);
		firstButtonPath.close();

		// Each outline point takes its x from Theme.teleportShapeX and its y from
		// Theme.teleportShapeY, both scaled by cellSize, so the two arrays must have the same length.
		shapePath = new Path();
		shapePath.moveTo(Theme.teleportShapeX[0] * cellSize, Theme.teleportShapeY[0]
				* cellSize);
		for (int i = 1; i < Theme.teleportShapeX.length; ++i)
			shapePath.lineTo(Theme.teleportShapeX[i] * cellSize,
					Theme.teleportShapeY[i] * cellSize);
		shapePath.close();

		// The status bar spans the middle 60% of the view width: with 1920 px, sideW 384 gives a
		// bar from 384 to 1536, and the slider moves 115 px per frame.
		statusH = (int) (boardHeight * 0.09F);
		scrollStep = (int) (boardWidth * 0.06F);
		sideW = (int) (boardWidth * 0.2F);
		statusLeft = sideW;
		statusRight = viewWidth - sideW;
		sliderLeft = statusLeft;
		sliderRight = statusRight;
		statusTextY = (int) (boardHeight * 0.045F * 0.63F);
		// Restarts the status bar highlight at its first sweep phase.
		sliderPhase = 0;

		statusBorderPaint = new Paint();
		statusBorderPaint.setColor(Theme.secondaryBlack);
		statusBorderPaint.setStrokeWidth(2);
		statusBorderPaint.setStyle(Paint.Style.STROKE);

		hoverPaint = new Paint();
		hoverPaint.setColor(Theme.greenOverlay);
		hoverPaint.setStrokeWidth(3);
		hoverPaint.setStyle(Paint.Style.STROKE);

		selectPaint = new Paint();
		selectPaint.setColor(Theme.greenOverlay);
		selectPaint.setStrokeWidth(3);

		statusTextPaint = new Paint(textPaint);
		statusTextPaint.setTextSize(boardHeight * 0.045F);

		fadeStep = 0;

		// Drops the AssetManager reference again after the font has been loaded.
		assets = null;
	}

	/**
	 * Draws the doors, the pieces, the player and the help marker.
	 */
	private void drawEntities(Canvas p_canvas) {
		// Every board point is drawn with the goal tile bitmap, skipping points fully off screen.
		for (int i = 0; i < gameState.board.points.size(); ++i) {
			screenPoint = toScreen((Point) gameState.board.points.get(i));
			if (isVisible(screenPoint))
				p_canvas.drawBitmap(getTileBitmap(goalPiece), screenPoint.x,
						screenPoint.y, null);
		}

		// A nonzero game phase means the level end sequence, which draws the door halves over the
		// last position.
		if (gameState.phase != 0) {
			screenPoint = toScreen(gameState.lastPosition);
			// The door cell is clipped so that the door halves sliding apart by doorOffset are cut
			// off at the door frame and only black shows behind them. The clip is reset to the
			// full view right after.
			p_canvas.clipRect(screenPoint.x + doorLeft, screenPoint.y + doorTop,
					screenPoint.x + doorRight, screenPoint.y + doorBottom,
					Region.Op.REPLACE);
			// Black fills the door frame so the gap between the sliding halves shows as dark.
			p_canvas.drawRect(screenPoint.x + doorLeft, screenPoint.y + doorTop,
					screenPoint.x + doorRight, screenPoint.y + doorBottom,
					blackPaint);

			// The door halves slide apart while the level ends.
			p_canvas.drawBitmap(doorLeftBitmap, screenPoint.x
					+ gameState.leftDoorX - gameState.doorOffset,
					screenPoint.y + gameState.leftDoorY, null);
			// The right half moves right by the same offset the left half moves left.
			p_canvas.drawBitmap(doorRightBitmap, screenPoint.x
					+ gameState.rightDoorX + gameState.doorOffset,
					screenPoint.y + gameState.rightDoorY, null);

			p_canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
		}

		// Selected pieces are drawn at their tween position, solid unselected pieces at their grid
		// cell, and any other piece is not drawn.
		for (int j = 0; j < gameState.board.pieces.size(); ++j) {
			currentPiece = (Piece) gameState.board.pieces.get(j);

			if (currentPiece.selected)
				screenPoint = tweenToScreen(gameState.animator
						.findTween(currentPiece));
			else if (currentPiece.solid)
				screenPoint = toScreen(currentPiece.position);
			else
				continue;

			if (isVisible(screenPoint))
				p_canvas.drawBitmap(getTileBitmap(currentPiece), screenPoint.x,
						screenPoint.y, null);
		}

		// A moving player is placed by its tween; otherwise cursor.start is taken as the column
		// and cursor.end as the row.
		if (gameState.cursor.selected)
			screenPoint = tweenToScreen(gameState.animator
					.findTween(gameState.cursor));
		else {
			Rail cursor = gameState.cursor;
			screenPoint = toScreen(new Point(cursor.start.get(), cursor.end
					.get()));
		}
		// While the player steps down in phase 2, drawing is clipped at the bottom of the door
		// row, so the sprite vanishes below the door: door row at screen y 300 with cellSize 64
		// clips at 364.
		if (gameState.phase == 2)
			p_canvas.clipRect(0, 0, viewWidth,
					toScreen(gameState.lastPosition).y + gameState.cellSize);

		// The player is hidden once the doors close in phase 3 and on the level complete panel in
		// phase 4.
		if (gameState.phase != 3 && gameState.phase != 4) {
			Bitmap player;

			if (gameState.cursor.selected)
				switch (gameState.cursor.frame) {
				case 0:
					player = chooseFrame(dir0Mirrored, dir0Frames);
					break;
				case 1:
					player = chooseFrame(dir1Mirrored, dir1Frames);
					break;
				case 2:
					player = chooseFrame(dir2Mirrored, dir2Frames);
					break;
				case 3:
					player = chooseFrame(dir3Mirrored, dir3Frames);
					break;
				case 4:
					player = chooseFrame(dir4Mirrored, dir4Frames);
					break;
				case 5:
					player = chooseFrame(dir5Mirrored, dir5Frames);
					break;
				case 6:
					player = chooseFrame(dir6Mirrored, dir6Frames);
					break;
				case 7:
					player = chooseFrame(dir7Mirrored, dir7Frames);
					break;
				default:
					player = null;
					break;
				}
			else
				player = gameState.cursor.fromPiece == null ? chooseFrame(
						dir0Mirrored, dir0Frames) : chooseFrame(dir1Mirrored,
						dir1Frames);

			p_canvas.drawBitmap(player, screenPoint.x, screenPoint.y, null);
		}

		// Undoes the phase 2 clip so later drawing covers the whole view.
		p_canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);

		// The marker uses tileSize, the configured pixel size, rather than the game cellSize: an
		// outline 3 px smaller and a filled square of the full size.
		if (liveEdit) {
			screenPoint = toScreen(new Point(hoverX, hoverY));
			p_canvas.drawRect(screenPoint.x, screenPoint.y, screenPoint.x
					+ tileSize() - 3, screenPoint.y + tileSize() - 3,
					hoverPaint);
			p_canvas.drawRect(screenPoint.x, screenPoint.y, screenPoint.x
					+ tileSize(), screenPoint.y + tileSize(), selectPaint);
		}
	}

	/**
	 * Loads the tile images, the player frames and the door images.
	 */
	private void loadBlockImages() {
		// loadImage needs the AssetManager, so it is set here and cleared at the end.
		assets = context.getAssets();

		try {
			// Entry i is read from blocks/<tileSize>/<name>.png using Piece.TYPE_NAMES[i]; any
			// exception leaves the remaining entries null, which getTileBitmap replaces with entry
			// 0.
			blockBitmaps = new Bitmap[23];
			for (int i = 0; i < blockBitmaps.length; ++i) {
				if (Piece.TYPE_NAMES[i] != "")
					blockBitmaps[i] = loadImage("blocks/" + tileSize() + "/"
							+ Piece.TYPE_NAMES[i] + ".png");
			}
		} catch (Exception e) {
		}

		// Character frames: "size,spacing" followed by one frame list per
		// direction.
		try {
			// The descriptor is split on ':'; the first part "size,spacing" such as "32,2" gives
			// frameSize 32 and spacing 2, and parts 1 to 8 hold the frame lists of directions 0 to
			// 7.
			String raw[] = SaveFile.readAsset(
					"blocks/" + tileSize() + "/player", context).split(":");
			String size[] = raw[0].split(",");
			int frameSize = Integer.parseInt(size[0]);
			int spacing = Integer.parseInt(size[1]);
			Bitmap player = loadImage("blocks/" + tileSize() + "/player.png");
			// Every direction is sliced twice from the same sheet, once mirrored and once plain,
			// so chooseFrame can pick either by facing.
			dir0Mirrored = sliceFrames(raw[1], frameSize, spacing, true, player);
			dir0Frames = sliceFrames(raw[1], frameSize, spacing, false, player);

			dir1Mirrored = sliceFrames(raw[2], frameSize, spacing, true, player);
			dir1Frames = sliceFrames(raw[2], frameSize, spacing, false, player);

			dir2Mirrored = sliceFrames(raw[3], frameSize, spacing, true, player);
			dir2Frames = sliceFrames(raw[3], frameSize, spacing, false, player);

			dir3Mirrored = sliceFrames(raw[4], frameSize, spacing, true, player);
			dir3Frames = sliceFrames(raw[4], frameSize, spacing, false, player);

			dir4Mirrored = sliceFrames(raw[5], frameSize, spacing, true, player);
			dir4Frames = sliceFrames(raw[5], frameSize, spacing, false, player);

			dir5Mirrored = sliceFrames(raw[6], frameSize, spacing, true, player);
			dir5Frames = sliceFrames(raw[6], frameSize, spacing, false, player);

			dir6Mirrored = sliceFrames(raw[7], frameSize, spacing, true, player);
			dir6Frames = sliceFrames(raw[7], frameSize, spacing, false, player);

			dir7Mirrored = sliceFrames(raw[8], frameSize, spacing, true, player);
			dir7Frames = sliceFrames(raw[8], frameSize, spacing, false, player);
		} catch (Exception e) {
		}

		// Load the door halves.
		String doorInfo = "";
		try {
			doorInfo = SaveFile
					.readAsset("blocks/" + tileSize() + "/door", context);
		} catch (IOException e) {
		}

		// The door descriptor is split on '/' into four points: top-left and bottom-right of the
		// left half, then of the right half.
		String allDoorRects[] = doorInfo.split("/");
		Point door1TL, door1BR, door2TL, door2BR;
		door1TL = new Point(allDoorRects[0]);
		door1BR = new Point(allDoorRects[1]);
		door2TL = new Point(allDoorRects[2]);
		door2BR = new Point(allDoorRects[3]);

		// The corners are inclusive, hence the +1: door1TL (4, 2) and door1BR (15, 29) give a 12
		// by 28 bitmap.
		doorLeftBitmap = Bitmap.createBitmap(getTileBitmap(goalPiece),
				door1TL.x, door1TL.y, door1BR.x - door1TL.x + 1, door1BR.y
						- door1TL.y + 1);
		doorRightBitmap = Bitmap.createBitmap(getTileBitmap(goalPiece),
				door2TL.x, door2TL.y, door2BR.x - door2TL.x + 1, door2BR.y
						- door2TL.y + 1);

		// Set the door bounds.
		doorLeft = door1TL.x;
		doorTop = door1TL.y;
		// The door frame spans from the first half's top-left to just past the second half's
		// bottom-right corner.
		doorRight = door2BR.x + 1;
		doorBottom = door2BR.y + 1;

		// Set the door positions used by the animation.
		gameState.leftDoorX = door1TL.x;
		gameState.leftDoorY = door1TL.y;
		gameState.rightDoorX = door2TL.x;
		gameState.rightDoorY = door2TL.y;
		// This is the distance the door halves slide apart. Phase 1 keeps adding doorStep to
		// doorOffset until it passes this value. For example, door1TL.x 4 and door2BR.x 27 give 23.
		gameState.doorTravel = door2BR.x - door1TL.x;

		// Clears the AssetManager reference again once all assets are read.
		assets = null;
	}

	/**
	 * Draws the on-screen control slots.
	 */
	private void drawControls(Canvas p_canvas) {
		// Slots fill rows of getSlotCount cells from the bottom of the view upward; an empty slot,
		// or one hidden by hideUnavailableControls, leaves a gap.
		if (settings.showControls) {
			// With 8 slots, cellScale 240, viewHeight 1080 and boardInset 16, slot 10 is column 2
			// of the second row from the bottom: tileX 496, tileY 616.
			for (cellIndex = 0; cellIndex < settings.slotValues.length; ++cellIndex) {
				tileX = (int) (cellIndex % settings.getSlotCount() * cellScale)
						+ boardInset;
				tileY = (int) (viewHeight - (cellIndex
						/ settings.getSlotCount() + 1)
						* cellScale)
						+ boardInset;

				// 255 marks an empty slot.
				if (settings.slotValues[cellIndex] == 255)
					continue;

				// Control 4 is only shown while the player stands on a block
				// of type 29 or 34.
				if (settings.slotValues[cellIndex] == 4
						&& settings.hideUnavailableControls) {
					// Looks at the piece one row below the player's cell; the control stays hidden
					// when there is none or its type differs from its variant.
					Piece below = gameState.board.pieceAt(
							gameState.cursor.start.get(),
							gameState.cursor.end.get() + 1);
					if (below == null || below.type != below.variant
							|| below.type != 29 && below.type != 34)
						continue;
				}

				// Control 5 is hidden when the cursor has no toPiece or its toPiece is the same as
				// its fromPiece.
				if (settings.slotValues[cellIndex] == 5
						&& settings.hideUnavailableControls
						&& (gameState.cursor.toPiece == null || gameState.cursor.fromPiece == gameState.cursor.toPiece))
					continue;

				// The shadow is always drawn; it is what remains visible for the pressed slot.
				p_canvas.drawRect(tileX + shadowOffset, tileY + shadowOffset,
						tileX + cellSize + shadowOffset, tileY + cellSize
								+ shadowOffset, shadowPaint);
				// The slot matching pendingAction gets no button fill, so it shows as pressed.
				if (settings.slotValues[cellIndex] != gameState.pendingAction)
					p_canvas.drawRect(tileX, tileY, tileX + cellSize, tileY
							+ cellSize, buttonPaint);

				// Actions 0 to 2 are arrows, 3 a white square with a cross, 4 the shape outline
				// and 5 a square with a dot; other values draw only the button.
				switch (settings.slotValues[cellIndex]) {
				case 0:
					drawPath(p_canvas, leftArrowPath, tileX, tileY);
					break;
				case 1:
					drawPath(p_canvas, rightArrowPath, tileX, tileY);
					break;
				case 2:
					drawPath(p_canvas, upArrowPath, tileX, tileY);
					break;
				case 3:
					// For the pressed slot the cross takes the shadow color to match the missing
					// button fill.
					if (settings.slotValues[cellIndex] == gameState.pendingAction)
						crossPaint.setColor(shadowPaint.getColor());
					p_canvas.drawRect(tileX + iconInsetX, tileY + iconInsetY,
							tileX + iconInsetX + iconSize, tileY + iconInsetY
									+ iconSize, iconPaint);
					p_canvas.drawLine(tileX + crossX1, tileY + crossY1, tileX
							+ crossX2, tileY + crossY2, crossPaint);
					p_canvas.drawLine(tileX + crossX2, tileY + crossY1, tileX
							+ crossX1, tileY + crossY2, crossPaint);
					// crossPaint is shared, so its color goes back to the button color for the
					// next slot.
					crossPaint.setColor(buttonPaint.getColor());
					break;
				case 4:
					drawPath(p_canvas, shapePath, tileX, tileY);
					break;
				case 5:
					p_canvas.drawRect(tileX + squareInsetX, tileY
							+ squareInsetY, tileX + squareInsetX + squareSize,
							tileY + squareInsetY + squareSize, iconPaint);
					// The pressed slot's dot takes the shadow color; otherwise the dot uses the
					// button color.
					if (settings.slotValues[cellIndex] == gameState.pendingAction) {
						p_canvas.drawRect(tileX + dotInsetX, tileY + dotInsetY,
								tileX + dotInsetX + dotSize, tileY + dotInsetY
										+ dotSize, shadowPaint);
						break;
					}
					p_canvas.drawRect(tileX + dotInsetX, tileY + dotInsetY,
							tileX + dotInsetX + dotSize, tileY + dotInsetY
									+ dotSize, buttonPaint);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles the touch input of the current frame.
	 */
	void updateInput() {
		// Must run first each frame: the pressed, down, dragging and position fields read below
		// are taken from this update.
		inputState.update();

		// Cleared each frame, so the step buttons act only while a touch is still on them.
		gameState.fastForwardHeld = false;
		gameState.stepBackHeld = false;

		// In a replay the step buttons react to holding as well as tapping. All hit tests use
		// strict comparisons, so a touch exactly on a button's border misses it.
		if ((inputState.pressed || inputState.down) && isReplay)
			if (inputState.x > firstButtonX && inputState.y > topMargin
					&& inputState.x < firstButtonX + buttonSize
					&& inputState.y < topMargin + buttonSize)
				gameState.stepBackHeld = true;
			else if (inputState.x > secondButtonX
					&& inputState.y > topMargin
					&& inputState.x < secondButtonX + buttonSize
					&& inputState.y < topMargin + buttonSize)
				gameState.fastForwardHeld = true;

		// Single taps in phase 0 go to the out-of-bounds dialog when it is showing and no move
		// animates, otherwise to the open menu or dialog.
		if (inputState.pressed)
			if (gameState.phase == 0) {

				if (!gameState.animator.hasTweens() && gameState.atEdge) {
					// "Out of bounds" dialog.
					if (inputState.x > undoX && inputState.y > buttonTop
							&& inputState.x < undoX + buttonW
							&& inputState.y < buttonBottom)
						gameState.undo();

					if (inputState.x > restartX && inputState.y > buttonTop
							&& inputState.x < restartX + buttonW
							&& inputState.y < buttonBottom)
						gameState.reset();
				} else
					switch (gameState.menuState) {
					// A tap counts for a row only within the panel's inner width and inside that
					// row's band, using the same geometry drawPauseMenu draws.
					case 1: {
						// Pause menu.
						if (inputState.x > menuX + pauseGap
								&& inputState.x < menuX + menuW - pauseGap)
							for (int i = 0; i < labelX.length; ++i)
								if (inputState.y > labelY[i]
										&& inputState.y < labelY[i] + pauseGap
										* 2 + menuLineH) {
									// Row 0 closes the menu, row 1 opens confirmation 2, row 3
									// opens confirmation 3, and row 2 keeps the menu open and
									// sends message 110 to messageHandler.
									switch (i) {
									case 0:
										gameState.menuState = 0;
										break;
									case 1:
										gameState.menuState = 2;
										break;
									case 2:
										gameState.menuState = 1;
										messageHandler.sendEmptyMessage(110);
										break;
									case 3:
										gameState.menuState = 3;
										break;
									default:
										break;
									}

									// Leaves the row loop after the first row hit.
									break;
								}
						break;
					}
					// The menu state doubles as the dialog type, so confirmAction restarts for 2
					// and quits for 3.
					case 2:
					case 3:
						// Confirmation dialog.
						if (inputState.x > yesX && inputState.x < yesX + choiceW
								&& inputState.y > choiceTop
								&& inputState.y < choiceBottom)
							confirmAction(gameState.menuState, true);
						else if (inputState.x > noX
								&& inputState.x < noX + choiceW
								&& inputState.y > choiceTop
								&& inputState.y < choiceBottom)
							confirmAction(gameState.menuState, false);
						break;
					default:
						break;
					}
			} else if (gameState.phase == 4)
				if (inputState.y > endButtonTop
						&& inputState.y < endButtonBottom)
					if (inputState.x > restartBtnX
							&& inputState.x < restartBtnRight) {
						// Restarting from the panel also resets the fade so the panel fades in
						// again at the next level end.
						gameState.reset();
						fadeStep = 0;
					} else if (inputState.x > continueBtnX
							&& inputState.x < continueBtnRight) {
						// Continue ends the level by stopping the view's renderer and finishing
						// the activity.
						view.renderer.stopped = true;
						((GameActivity) context).finish();
					}

		// Taps, and held touches repeating at the configured rate.
		if ((inputState.pressed || inputState.down
				&& (settings.touchRepeatRate == 0 || inputState.framesDown
						% settings.touchRepeatRate == 0) && inputState.framesDown > 7)
				&& !inputState.dragging)
			if (gameState.phase == 0) {

				// Reached on a tap, or on a held touch past frame 7 repeating every
				// touchRepeatRate frames (rate 5 fires at frames 10, 15, 20), never while
				// dragging; nothing acts while the out-of-bounds dialog is up.
				if (!gameState.atEdge)
					switch (gameState.menuState) {
					case 0: {
						// The pause button opens the pause menu; the break skips the other
						// buttons.
						if (inputState.x > leftMargin
								&& inputState.y > topMargin
								&& inputState.x < leftMargin + buttonSize
								&& inputState.y < topMargin + buttonSize) {
							gameState.menuState = 1;
							break;
						}

						// The right-hand button calls revertLastUndo outside replay mode.
						if (inputState.x > rightButtonX
								&& inputState.y > rightButtonY
								&& inputState.x < rightButtonX + buttonSize
								&& inputState.y < rightButtonY + buttonSize) {
							if (!gameState.replayMode)
								gameState.revertLastUndo();
							break;
						}

						if (!isReplay) {
							// Maps where the touch began to a slot: viewHeight 1080, pressY 700,
							// cellScale 240, pressX 500 and 8 slots give row 380 / 240 = 1, so 8 +
							// 500 / 240 = 10.08, slot 10.
							hoverIndex = (int) ((int) (viewHeight - inputState.pressY)
									/ (int) cellScale
									* settings.getSlotCount() + inputState.pressX
									/ cellScale);
							// Indexes past the slot list and empty slots are ignored; a valid
							// slot's action is queued as pendingAction for the game to handle.
							if (hoverIndex < settings.slotValues.length
									&& settings.slotValues[hoverIndex] != 255)
								gameState.pendingAction = settings.slotValues[hoverIndex];
						}
						break;
					}
					default:
						break;
					}

			} else if (gameState.phase != 0
					&& inputState.x > rightButtonX
					&& inputState.y > rightButtonY
					&& inputState.x < rightButtonX + buttonSize
					&& inputState.y < rightButtonY + buttonSize)
				gameState.revertLastUndo();
	}

	/**
	 * Draws the move counter and the buttons.
	 */
	private void drawHud(Canvas p_canvas) {
		// The move counter is right-aligned: text 200 px wide with padding 7 in a 1920 px view
		// starts at 1706.
		if (settings.showMoveCounter) {
			movesX = (int) (viewWidth
					- smallTextPaint.measureText(gameState.moveCount.count()
							+ " moves") - textPadding * 2);
			p_canvas.drawRect(movesX + shadowOffset, shadowOffset, viewWidth,
					barHeight + shadowOffset, shadowPaint);
			p_canvas.drawRect(movesX, 0, viewWidth, barHeight, buttonPaint);
			p_canvas.drawText(gameState.moveCount.count() + " moves",
					movesX + textPadding, textY, smallTextPaint);
		}

		// Each button is a shadow rectangle offset by shadowOffset, the button fill, then its
		// white icon.
		if (settings.showButtons) {
			// Pause button.
			p_canvas.drawRect(leftMargin + shadowOffset, topMargin
					+ shadowOffset, leftMargin + buttonSize + shadowOffset,
					topMargin + buttonSize + shadowOffset, shadowPaint);
			p_canvas.drawRect(leftMargin, topMargin, leftMargin + buttonSize,
					topMargin + buttonSize, buttonPaint);
			p_canvas.drawRect(iconX, iconY, iconX + barWidth, iconY
					+ iconHeight, iconPaint);
			p_canvas.drawRect(iconX + barGap + barWidth, iconY, iconX
					+ barWidth + barGap + barWidth, iconY + iconHeight,
					iconPaint);

			// A replay shows the two step buttons in place of the right-hand button.
			if (gameState.replayMode) {
				p_canvas.drawRect(firstButtonX + shadowOffset, topMargin
						+ shadowOffset, firstButtonX + buttonSize
						+ shadowOffset, topMargin + buttonSize + shadowOffset,
						shadowPaint);
				p_canvas.drawRect(firstButtonX, topMargin, firstButtonX
						+ buttonSize, topMargin + buttonSize, buttonPaint);
				// The shared path is offset to the button and back, as in drawPath.
				firstButtonPath.offset(firstButtonX, topMargin);
				p_canvas.drawPath(firstButtonPath, iconPaint);
				firstButtonPath.offset(-firstButtonX, -topMargin);

				p_canvas.drawRect(secondButtonX + shadowOffset, topMargin
						+ shadowOffset, secondButtonX + buttonSize
						+ shadowOffset, topMargin + buttonSize + shadowOffset,
						shadowPaint);
				p_canvas.drawRect(secondButtonX, topMargin, secondButtonX
						+ buttonSize, topMargin + buttonSize, buttonPaint);
				secondButtonPath.offset(secondButtonX, topMargin);
				p_canvas.drawPath(secondButtonPath, iconPaint);
				secondButtonPath.offset(-secondButtonX, -topMargin);
			} else if (settings.showMoveCounter) {
				p_canvas.drawRect(rightButtonX + shadowOffset, rightButtonY
						+ shadowOffset, rightButtonX + buttonSize
						+ shadowOffset, rightButtonY + buttonSize
						+ shadowOffset, shadowPaint);
				p_canvas.drawRect(rightButtonX, rightButtonY, rightButtonX
						+ buttonSize, rightButtonY + buttonSize, buttonPaint);
				rightButtonPath.offset(rightButtonX, rightButtonY);
				p_canvas.drawPath(rightButtonPath, iconPaint);
				rightButtonPath.offset(-rightButtonX, -rightButtonY);
			} else {
				// Without the move counter bar the button moves up.
				p_canvas.drawRect(rightButtonX + shadowOffset, rightButtonY
						+ shadowOffset - barHeight, rightButtonX + buttonSize
						+ shadowOffset, rightButtonY + buttonSize
						+ shadowOffset - barHeight, shadowPaint);
				p_canvas.drawRect(rightButtonX, rightButtonY - barHeight,
						rightButtonX + buttonSize, rightButtonY + buttonSize
								- barHeight, buttonPaint);
				rightButtonPath.offset(rightButtonX, rightButtonY - barHeight);
				p_canvas.drawPath(rightButtonPath, iconPaint);
				rightButtonPath.offset(-rightButtonX, -rightButtonY + barHeight);
			}
		}
	}

	/**
	 * Cache the tile types along the left, right, top and bottom edges of the
	 * board.
	 */
	public final void computeEdges() {
		// Each array holds one type per border cell, bounds included: topLeft (9, 9) and
		// bottomRight (11, 12) give 4 entries for left and right and 3 for top and bottom.
		computingEdges = true;
		leftEdgeCache = new int[levelData.bottomRight.y - levelData.topLeft.y + 1];
		rightEdgeCache = new int[levelData.bottomRight.y - levelData.topLeft.y + 1];
		topEdgeCache = new int[levelData.bottomRight.x - levelData.topLeft.x + 1];
		bottomEdgeCache = new int[levelData.bottomRight.x - levelData.topLeft.x + 1];

		// Left and right caches read the first and last board columns, one entry per row.
		for (int i = 0; i <= levelData.bottomRight.y - levelData.topLeft.y; ++i) {
			leftEdgeCache[i] = levelData.typeAt(levelData.topLeft.x,
					levelData.topLeft.y + i);
			rightEdgeCache[i] = levelData.typeAt(levelData.bottomRight.x,
					levelData.topLeft.y + i);
		}

		// Top and bottom caches read the first and last board rows, one entry per column.
		for (int i = 0; i <= levelData.bottomRight.x - levelData.topLeft.x; ++i) {
			topEdgeCache[i] = levelData.typeAt(levelData.topLeft.x + i,
					levelData.topLeft.y);
			bottomEdgeCache[i] = levelData.typeAt(levelData.topLeft.x + i,
					levelData.bottomRight.y);
		}

		// Clearing the flag lets drawEdges use the new arrays.
		computingEdges = false;
	}

	/**
	 * Called when the window size has changed.
	 */
	public final void setSize(int width, int height) {
		// Locks the same object as the frame loop, so the size never changes during a frame.
		synchronized (surfaceHolder) {
			if (viewWidth == width && viewHeight == height)
				return;
			viewWidth = width;
			viewHeight = height;
			// Only a size arriving before the first load requests one; later size changes update
			// the view size without rebuilding the layout.
			if (!running)
				phase = 2;
		}
	}

	/**
	 * Handle key events.
	 */
	public final boolean handleKey(int keyCode) {
		// Any key other than back or menu is looked up among the nine configured key codes, and
		// its index becomes the pending action.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
			for (int i = 0; i < 9; ++i) {
				if (view.renderer.settings.keyCodes[i] != keyCode)
					continue;

				// Key 7 toggles the pause menu; it is not repeated quickly.
				if (i == 7 && idleFrames > settings.keyRepeatRate + 4)
					view.renderer.gameState.pendingAction = i;

				// The idle counter is reset only after at least keyRepeatRate frames; a non-pause
				// key acts only in the call that reset it, so a key rate of 4 acts at most every 4
				// frames.
				if (idleFrames >= settings.keyRepeatRate)
					idleFrames = 0;

				if (i != 7 && idleFrames == 0)
					view.renderer.gameState.pendingAction = i;

				// A configured key is reported as handled even when the throttle drops it.
				return true;
			}
			// Unknown keys are left to the caller.
			return false;
		}

		// Back and menu toggle the pause menu directly.
		if (view.renderer.gameState.menuState == 0)
			view.renderer.gameState.menuState = 1;
		else
			view.renderer.gameState.menuState = 0;
		return true;
	}

	/**
	 * Receive touch screen event, to be handled in thread.
	 */
	public final boolean handleTouch(MotionEvent event) {
		// Before the first load finishes there is no TouchTracker yet, so events are refused.
		if (!running)
			return false;
		inputState.handleEvent(event);
		return true;
	}

	/**
	 * Get the size of a tile, which differs in a replay.
	 */
	public final int tileSize() {
		// Image folders and the Live Edit marker depend on this size, so a replay loads images
		// from another folder.
		return isReplay ? settings.replayTileSize : settings.tileSize;
	}

	/**
	 * The main loop: loads the level when requested, updates and draws it.
	 */
	@Override
	public final void run() {

		// The loop runs until stopped is set; each pass spins until the next frame time arrives.
		while (!stopped) {
			// Wait for the next frame.
			while (System.currentTimeMillis() < nextFrameTime)
				;

			// The next frame is scheduled from the start of this one, so a slow frame is not made
			// up later.
			lastFrameTime = System.currentTimeMillis();
			nextFrameTime = lastFrameTime + frameDelay;

			// When frames are off the thread sleeps until something interrupts it, then checks
			// stopped again.
			if (threadRunning)
				try {
					// Before the first load no canvas is locked, so nothing is drawn or posted.
					if (running)
						canvas = surfaceHolder.lockCanvas(null);

					// Holding the holder lock keeps setSize from changing the view size while a
					// load or frame is in progress.
					synchronized (surfaceHolder) {
						// A full load runs layout, game creation, edges, dialog geometry, images
						// and background in an order each step depends on.
						if (phase == 2) {

							// Live Edit starts from a level of one piece at (10, 11) inside bounds
							// (9, 9) to (11, 12) and connects a sync client to it.
							if (liveEdit) {
								levelData = new Level();
								levelData.addPiece(new Piece(10, 11, 21));
								levelData.topLeft = new Point(9, 9);
								levelData.bottomRight = new Point(11, 12);
								syncClient = new SyncClient(context, this);
							}

							// This must come before the PuzzleGame constructor because layoutBoard
							// creates and loads settings, which the constructor receives.
							layoutBoard();
							gameState = new PuzzleGame(context, levelPack,
									levelIndex, levelData, viewWidth,
									viewHeight, settings, levelConfig,
									isReplay, showHelp, userName, handler);
							// The game is locked while Live Edit is on.
							gameState.locked = liveEdit;
							if (liveEdit)
								syncClient.setGame(gameState);

							// goalPiece must exist before loadBlockImages, because both door
							// halves are cut out of its bitmap (variant 25, which is
							// blockBitmaps[5]).
							goalPiece = new Piece(0, 0, 25);
							// Must follow the final assignment of levelData, since drawEdges reads
							// these caches every frame.
							computeEdges();

							frameCount = 0;
							idleFrames = 0;

							// Compute the text dimensions.
							int boxInset = (int) (boardHeight * 0.03F);
							int boxSpacing = (int) (boardHeight * 0.02F);
							overlayTextPaint = new Paint(textPaint);
							overlayTextPaint
									.setTextSize((int) (boardHeight * 0.08F));
							// The height of "A" at the overlay size is the line unit of every
							// dialog below.
							Rect textBounds = new Rect();
							overlayTextPaint.getTextBounds("A", 0, 1,
									textBounds);
							int textHeight = textBounds.height();

							// Compute the "out of bounds" dialog layout.
							boxW = (int) (boxInset * 2 + overlayTextPaint
									.measureText("You went out of bounds"));
							// Three insets above and below the text plus spacing and two lines:
							// insets 32, spacing 21 and a 60 px line give 337 px.
							boxH = boxInset * 6 + boxSpacing + textHeight * 2;
							boxX = (viewWidth - boxW) / 2;
							boxY = (viewHeight - boxH) / 2;
							innerLeft = boxX + boxInset;
							innerTop = boxY + boxInset * 2 + textHeight;
							innerRight = boxX + boxW - boxInset;
							innerBottom = boxSpacing + innerTop;
							// Two buttons with one inset on each side and one between: boxW 900
							// and inset 32 give 402 px buttons, the second starting 466 px from
							// the box's left edge.
							buttonW = (boxW - boxInset * 3) / 2;
							undoX = boxX + boxInset;
							restartX = boxX + boxW / 2 + boxInset / 2;
							buttonTop = innerBottom + boxInset;
							buttonBottom = buttonTop + boxInset * 2
									+ textHeight;
							msgX = boxX + boxInset;
							msgY = boxY + boxInset + textHeight;
							undoTextX = (int) (undoX + (buttonW - overlayTextPaint
									.measureText("Undo")) / 2);
							restartTextX = (int) (restartX + (buttonW - overlayTextPaint
									.measureText("Restart")) / 2);
							buttonTextY = boxInset + buttonTop + textHeight;

							// Compute the confirmation dialog layout.
							int confirmInset = (int) (boardHeight * 0.03F);
							int confirmSpacing = (int) (boardHeight * 0.02F);
							// Same scheme as the out-of-bounds dialog, sized around "Are you
							// sure?".
							confirmW = (int) (confirmInset * 2 + overlayTextPaint
									.measureText("Are you sure?"));
							confirmH = confirmInset * 6 + confirmSpacing
									+ textHeight * 2;
							confirmX = (viewWidth - confirmW) / 2;
							confirmY = (viewHeight - confirmH) / 2;
							confirmInnerLeft = confirmX + confirmInset;
							confirmInnerTop = confirmY + confirmInset * 2
									+ textHeight;
							confirmInnerRight = confirmX + confirmW
									- confirmInset;
							confirmInnerBottom = confirmSpacing
									+ confirmInnerTop;
							choiceW = (confirmW - confirmInset * 3) / 2;
							yesX = confirmX + confirmInset;
							noX = confirmX + confirmW / 2 + confirmInset / 2;
							choiceTop = confirmInnerBottom + confirmInset;
							choiceBottom = choiceTop + confirmInset * 2
									+ textHeight;
							questionX = confirmX + confirmInset;
							questionY = confirmY + confirmInset + textHeight;
							yesTextX = (int) (yesX + (choiceW - overlayTextPaint
									.measureText("Yes")) / 2);
							noTextX = (int) (noX + (choiceW - overlayTextPaint
									.measureText("No")) / 2);
							choiceTextY = confirmInset + choiceTop
									+ textHeight;

							// Compute the pause menu layout.
							if (showHelp)
								menuLabels = Theme.pauseMenuVideo;
							else if (isReplay)
								menuLabels = Theme.pauseMenuReplay;
							else
								menuLabels = Theme.pauseMenuLevel;
							pauseGap = (int) (boardHeight * 0.03F);
							int menuSpacing = (int) (boardHeight * 0.02F);
							menuLineH = textHeight;
							menuW = (int) (0.4F * boardWidth);
							menuH = pauseGap * (menuLabels.length * 3 + 3)
									+ menuSpacing
									+ menuLineH
									* (menuLabels.length + 1);
							menuX = (viewWidth - menuW) / 2;
							menuY = (viewHeight - menuH) / 2;
							listLeft = menuX + pauseGap;
							listTop = menuY + pauseGap * 2 + menuLineH;
							listRight = menuX + menuW - pauseGap;
							listBottom = menuSpacing + listTop;
							labelLeft = menuX + pauseGap;
							labelRight = menuX + menuW - pauseGap;
							rowStep = pauseGap * 3 + menuLineH;
							pausedTextX = (int) (menuX + (menuW - overlayTextPaint
									.measureText("Paused")) / 2);
							pausedTextY = menuY + pauseGap + menuLineH;
							labelX = new int[menuLabels.length];
							labelY = new int[menuLabels.length];
							for (int i = 0; i < menuLabels.length; ++i) {
								labelX[i] = (int) (menuX + (menuW - overlayTextPaint
										.measureText(menuLabels[i])) / 2);
								// Rows are rowStep apart while each band is two gaps plus a line
								// tall, leaving one gap between rows.
								labelY[i] = listBottom + pauseGap
										+ (pauseGap * 3 + menuLineH) * i;
							}

							// Compute the level complete panel layout.
							int winWidthInset = (int) (boardHeight * 0.03F);
							int winTextSpacing = (int) (boardHeight * 0.02F);
							int winButtonInset = (int) (boardHeight * 0.04F);
							// The panel is 80% of the board width, centered in the view.
							panelW = (int) (0.8F * boardWidth);
							panelH = winWidthInset * 6 + textHeight * 6
									+ winTextSpacing + winButtonInset * 4;
							panelX = (viewWidth - panelW) / 2;
							panelY = (viewHeight - panelH) / 2;

							if (liveEdit)
								titleText = levelTitle;
							else
								titleText = levelTitle + "  >  Level "
										+ levelIndex;

							titleTextX = panelX
									+ (int) (panelW - overlayTextPaint
											.measureText(titleText)) / 2;
							titleTextY = panelY + winWidthInset + textHeight;

							innerX = panelX + winWidthInset;
							innerY = panelY + winWidthInset * 2 + textHeight;
							innerRightEnd = panelX + panelW - winWidthInset;
							innerBottomEnd = winTextSpacing + innerY;

							// Completed, best, par and got-par lines stack downward, each one line
							// plus a button inset below the last.
							completedY = innerBottomEnd + winWidthInset
									+ textHeight;
							bestY = completedY + winButtonInset + textHeight;
							parY = bestY + winButtonInset + textHeight;
							gotParY = parY + winButtonInset + textHeight;
							endButtonTop = gotParY + winButtonInset;
							endButtonBottom = endButtonTop + winWidthInset * 2
									+ textHeight;

							// Two buttons of 25% board width with a gap between, centered: a 1920
							// px board gives gap 32 and buttons at 464 to 944 and 976 to 1456.
							int btnInset = (int) (boardWidth * 0.016874999F);
							int btnW = (int) (boardWidth * 0.25F);

							restartBtnX = panelX
									+ (panelW - btnW * 2 - btnInset) / 2;
							restartBtnRight = restartBtnX + btnW;
							continueBtnX = btnInset + restartBtnRight;
							continueBtnRight = continueBtnX + btnW;

							endRestartTextX = restartBtnX
									+ (int) (btnW - overlayTextPaint
											.measureText("Restart")) / 2;
							continueTextX = continueBtnX
									+ (int) (btnW - overlayTextPaint
											.measureText("Continue")) / 2;
							endButtonTextY = winWidthInset + endButtonTop
									+ textHeight;

							// Needs goalPiece and the new settings, since tileSize picks the image
							// folder and the door halves are cut from the goal bitmap.
							loadBlockImages();

							// Runs after levelData is final, since it reads and may rewrite its
							// background fields.
							resetBackground();
							reloadPending = false;

							assets = null;

							// From here on frames are processed and touches accepted.
							running = true;
							phase = 0;
						} else if (phase == 1) {

							// A reload keeps the game but rebuilds layout, images and background
							// from the newly loaded settings.
							reloadPending = false;
							settings.load();

							this.layoutBoard();
							loadBlockImages();
							PuzzleGame state = gameState;
							state.settings = settings;
							// The door opens by 8.1% of the game cellSize per frame, at least 1 so
							// it always moves: cellSize 64 gives 5, cellSize 10 gives 1.
							state.doorStep = (int) (0.081F * state.cellSize);
							if (state.doorStep == 0)
								state.doorStep = 1;
							state.loadSettings();
							resetBackground();

							phase = 0;
						}

						// surfaceCreated starts the thread before surfaceChanged gives the size that
						// requests the first load: until that load is done there is no game to run.
						if (!running)
							continue;

						// Lets other code request a background rebuild that then runs inside the
						// frame lock.
						if (resetBackgroundPending) {
							resetBackground();
							resetBackgroundPending = false;
						}

						// Action key: same as the right-hand button.
						if (gameState.pendingAction == 8) {
							gameState.revertLastUndo();
							gameState.pendingAction = -1;
						}

						// Pause key toggles the pause menu.
						if (gameState.pendingAction == 7) {
							gameState.pendingAction = -1;
							if (gameState.menuState == 0)
								gameState.menuState = 1;
							else
								gameState.menuState = 0;
						}

						// Phase 5 closes the activity, so no further game steps run.
						if (gameState.phase != 5) {

							// Advance the frame counters.
							gameState.frameTicks++;
							// The sprite frame advances every sixth tick, about five frames per
							// second at this frame rate.
							if (gameState.frameTicks % 6 == 0)
								gameState.animFrame++;
							// Both counters wrap to 0 at the largest int value.
							if (gameState.animFrame == Integer.MAX_VALUE)
								gameState.animFrame = 0;
							if (gameState.frameTicks == Integer.MAX_VALUE)
								gameState.frameTicks = 0;
							// Any level-end phase forces menuState back to 0, which closes the
							// pause menu and the confirmation dialogs.
							if (gameState.phase != 0)
								gameState.menuState = 0;

							// Phase 0 is play, 1 the doors opening, 2 the step down animating, 3
							// the doors closing.
							switch (gameState.phase) {

							case 0: {
								// Moves run only with no menu open; holding step back reverts
								// instead of moving, and holding fast forward adds an extra
								// animator update this frame.
								if (gameState.menuState == 0) {
									if (gameState.stepBackHeld)
										gameState.revertLastUndo();
									else
										gameState.handleMove();

									if (gameState.fastForwardHeld)
										gameState.animator.update();
								}
								break;
							}
							case 1: {
								// The doors open; then the player steps down.
								gameState.doorOffset += gameState.doorStep;
								// Once the offset passes doorTravel the player, and the piece it
								// stands on if any, are animated one row down: doorStep 5 and
								// doorTravel 23 trigger on the fifth frame at 25.
								if (gameState.doorOffset > gameState.doorTravel) {

									gameState.animator.animate(
											gameState.cursor,
											gameState.cursor.start.get(),
											gameState.cursor.end.get(),
											gameState.cursor.start.get(),
											gameState.cursor.end.get() + 1, false);

									if (gameState.cursor.fromPiece != null) {
										gameState.animator.animate(
												gameState.cursor.fromPiece,
												gameState.cursor.fromPiece.position.x,
												gameState.cursor.fromPiece.position.y,
												gameState.cursor.fromPiece.position.x,
												gameState.cursor.fromPiece.position.y + 1,
												false);
										gameState.cursor.fromPiece.position.y++;
									}

									// Picks frame set 6 for a player on its own and set 7 when it
									// carries a piece.
									gameState.cursor.frame = gameState.cursor.fromPiece == null ? 6
											: 7;
									gameState.cursor.end.increment();

									gameState.phase = 2;
								}
								break;
							}
							// Phase 2 lasts until every tween has finished.
							case 2:
								gameState.animator.update();
								if (!gameState.animator.hasTweens())
									gameState.phase = 3;
								break;

							case 3: {
								// The doors close again.
								gameState.doorOffset -= gameState.doorStep;
								// When the doors are shut the score is submitted; a builtin level
								// then ends with phase 5, others show the panel in phase 4.
								if (gameState.doorOffset <= 0) {
									gameState.submitScore();
									if (gameState.useBuiltin) {
										gameState.phase = 5;
										break;
									}
									gameState.phase = 4;
								}
								break;
							}
							default:
								break;
							}
						}

						// Phase 3 resets the fade, phase 4 sends message 109 every frame and fades
						// in over 20 frames, and phase 5 stops the view's renderer and finishes
						// the activity.
						switch (gameState.phase) {
						case 3:
							fadeStep = 0;
							break;

						case 4:
							messageHandler.sendEmptyMessage(109);
							fadeStep++;
							if (fadeStep > 20)
								fadeStep = 20;
							break;

						case 5:
							view.renderer.stopped = true;
							((GameActivity) context).finish();
							break;

						default:
							break;
						}

						// Input, background motion and the status slider run only while the
						// activity stays open.
						if (gameState.phase != 5) {
							idleFrames++;
							if (!backgroundBusy)
								background.update();
							updateInput();

							// Dragging with no menu open in phase 0 pans the board by the
							// tracker's per-frame delta.
							if (inputState.dragging
									&& gameState.phase == 0
									&& gameState.menuState == 0) {

								PuzzleGame state = gameState;
								// The deltas are truncated to whole pixels.
								int moveX = (int) inputState.deltaX;
								int moveY = (int) inputState.deltaY;

								// Dragging pans the board only when no dialog is open and the
								// out-of-bounds dialog is not up. While a move animates, it pans
								// only if centerCharacter is off. clampToLevel keeps the offsets in
								// range afterwards.
								if ((!state.animator.hasTweens()
										|| !state.settings.centerCharacter)
										&& !state.atEdge) {
									state.offsetX = moveX + state.offsetX;
									state.offsetY += moveY;
									state.dragging = true;
									state.clampToLevel();
								}
							}

							// Animate the status bar highlight.
							if (sliderPhase == 0) {
								// The slider sweeps its left edge right, back left, then its right
								// edge left and back; with a 1152 px bar and 115 px steps each
								// sweep takes 11 frames.
								sliderLeft += scrollStep;

								if (sliderLeft > statusRight) {
									sliderLeft = statusRight;
									++sliderPhase;
								}
							} else if (sliderPhase == 1) {
								sliderLeft -= scrollStep;

								if (sliderLeft < statusLeft) {
									sliderLeft = statusLeft;
									++sliderPhase;
								}
							} else if (sliderPhase == 2) {
								sliderRight -= scrollStep;

								if (sliderRight < statusLeft) {
									sliderRight = statusLeft;
									++sliderPhase;
								}
							} else if (sliderPhase == 3) {
								sliderRight += scrollStep;

								if (sliderRight > statusRight) {
									sliderRight = statusRight;
									sliderPhase = 0;
								}
							}
						}

						// A local copy of the canvas locked at the start of this frame.
						Canvas c = canvas;

						if (running && c != null && !this.stopped) {
							// Replacing the clip resets any clip left from drawing before
							// everything else is drawn.
							c.clipRect(0, 0, viewWidth, viewHeight,
									Region.Op.REPLACE);

							// Background first, then entities, then edges over them; overlays
							// follow on top.
							if (!backgroundBusy)
								background.draw(c);
							drawEntities(c);
							drawEdges(c);

							// Outside the panel, an open dialog or the pause menu replaces the
							// controls and HUD, and the out-of-bounds dialog is drawn over any of
							// them.
							if (gameState.phase != 4) {
								if (gameState.menuState == 3
										|| gameState.menuState == 2) {

									c.drawRect(confirmX, confirmY, confirmX
											+ confirmW, confirmY + confirmH,
											shadowPaint);
									c.drawText("Are you sure?", questionX,
											questionY, overlayTextPaint);

									c.drawRect(confirmInnerLeft,
											confirmInnerTop, confirmInnerRight,
											confirmInnerBottom, buttonPaint);
									c.drawRect(yesX, choiceTop, yesX + choiceW,
											choiceBottom, buttonPaint);
									c.drawRect(noX, choiceTop, noX + choiceW,
											choiceBottom, buttonPaint);
									c.drawText("Yes", yesTextX, choiceTextY,
											overlayTextPaint);
									c.drawText("No", noTextX, choiceTextY,
											overlayTextPaint);

									drawTitleBar(c);
								} else if (gameState.menuState == 1)
									drawPauseMenu(c);
								else {
									drawControls(c);
									drawHud(c);
								}

								// The out-of-bounds dialog waits until all tweens are done, the
								// same condition updateInput tests before handling its buttons.
								if (!gameState.animator.hasTweens()
										&& gameState.atEdge) {
									c.drawRect(boxX, boxY, boxX + boxW, boxY
											+ boxH, shadowPaint);
									c.drawText("You went out of bounds", msgX,
											msgY, overlayTextPaint);
									c.drawRect(innerLeft, innerTop, innerRight,
											innerBottom, buttonPaint);
									c.drawRect(undoX, buttonTop, undoX
											+ buttonW, buttonBottom,
											buttonPaint);
									c.drawRect(restartX, buttonTop, restartX
											+ buttonW, buttonBottom,
											buttonPaint);
									c.drawText("Undo", undoTextX, buttonTextY,
											overlayTextPaint);
									c.drawText("Restart", restartTextX,
											buttonTextY, overlayTextPaint);
								}
							} else {
								// Fade the controls out.
								buttonPaint.setAlpha(255 - (fadeStep * 255 / 20));
								// The controls fade with alpha 255 - fadeStep * 255 / 20: fadeStep
								// 5 gives 192.
								shadowPaint.setAlpha(255 - (fadeStep * 255 / 20));
								iconPaint.setAlpha(255 - (fadeStep * 255 / 20));
								textPaint.setAlpha(255 - (fadeStep * 255 / 20));
								smallTextPaint
								.setAlpha(255 - (fadeStep * 255 / 20));
								overlayTextPaint
								.setAlpha(255 - (fadeStep * 255 / 20));
								crossPaint
								.setAlpha(255 - (fadeStep * 255 / 20));

								// Controls and HUD are drawn with the reduced alpha so they fade
								// out under the panel.
								drawControls(c);
								drawHud(c);

								// Fade the level complete panel in.
								buttonPaint.setAlpha(fadeStep * 255 / 20);
								// The panel uses the complementary alpha: fadeStep 5 gives 63,
								// fadeStep 20 gives 255.
								shadowPaint.setAlpha(fadeStep * 255 / 20);
								iconPaint.setAlpha(fadeStep * 255 / 20);
								textPaint.setAlpha(fadeStep * 255 / 20);
								smallTextPaint.setAlpha(fadeStep * 255 / 20);
								overlayTextPaint.setAlpha(fadeStep * 255 / 20);
								crossPaint.setAlpha(fadeStep * 255 / 20);

								c.drawRect(panelX, panelY, panelX + panelW,
										panelY + panelH, shadowPaint);

								c.drawText(titleText, titleTextX, titleTextY,
										overlayTextPaint);
								c.drawRect(innerX, innerY, innerRightEnd,
										innerBottomEnd, buttonPaint);
								// Each panel line is centered by measuring its own text.
								completedX = panelX
										+ (int) (panelW - overlayTextPaint
												.measureText("Completed in "
														+ gameState.moveCount
																.count() + " moves")) / 2;
								c.drawText("Completed in "
										+ gameState.moveCount.count() + " moves",
										completedX, completedY,
										overlayTextPaint);

								// A bestMoves of 0 leaves the best line out; with sendReplay the
								// line reads "Previous Best".
								if (gameState.bestMoves != 0) {
									bestX = (int) (panelW - overlayTextPaint
											.measureText((gameState.sendReplay ? "Previous Best: "
													: "Best: ")
													+ gameState.bestMoves
													+ " moves")) / 2 + panelX;
									c.drawText(
											(gameState.sendReplay ? "Previous Best: "
													: "Best: ")
													+ gameState.bestMoves
													+ " moves", bestX,
													bestY, overlayTextPaint);
								}

								// The par shown is the level's timeLimit.
								parX = panelX
										+ (int) (panelW - overlayTextPaint
												.measureText("Par: "
														+ levelData.timeLimit + " moves")) / 2;
								c.drawText("Par: " + levelData.timeLimit
										+ " moves", parX, parY,
										overlayTextPaint);

								// Par is reached when the move count is at or below timeLimit.
								if (gameState.moveCount.count() <= levelData.timeLimit) {
									gotParX = panelX
											+ (int) (panelW - overlayTextPaint
													.measureText("You got par!")) / 2;
									c.drawText("You got par!", gotParX,
											gotParY, overlayTextPaint);
								}

								c.drawRect(restartBtnX, endButtonTop,
										restartBtnRight, endButtonBottom,
										buttonPaint);
								c.drawRect(continueBtnX, endButtonTop,
										continueBtnRight, endButtonBottom,
										buttonPaint);

								c.drawText("Restart", endRestartTextX,
										endButtonTextY, overlayTextPaint);
								c.drawText("Continue", continueTextX,
										endButtonTextY, overlayTextPaint);

								// Button and shadow paints get back the alpha of their Theme
								// colors and the rest full alpha, since all of them are reused by
								// later frames.
								buttonPaint.setAlpha(Color.alpha(Theme.steelBlue));
								shadowPaint
								.setAlpha(Color.alpha(Theme.darkSteel));
								iconPaint.setAlpha(255);
								textPaint.setAlpha(255);
								smallTextPaint.setAlpha(255);
								overlayTextPaint.setAlpha(255);
								crossPaint.setAlpha(255);
							}

							// The status bar is drawn only for a non-empty message, with the text
							// centered between statusLeft and statusRight.
							if (!gameState.statusMessage.equals("")) {
								c.drawRect(statusLeft, viewHeight - statusH,
										statusRight, viewHeight, shadowPaint);
								c.drawRect(sliderLeft, viewHeight - statusH,
										sliderRight, viewHeight, buttonPaint);
								c.drawText(gameState.statusMessage, (statusRight
										- statusLeft - statusTextPaint
										.measureText(gameState.statusMessage))
										/ 2 + statusLeft, viewHeight
										- statusTextY, statusTextPaint);
								// Top, left and right outline of the bar; the bottom lies on the
								// view edge.
								c.drawLine(statusLeft, viewHeight - statusH,
										statusRight, viewHeight - statusH,
										statusBorderPaint);
								c.drawLine(statusLeft, viewHeight - statusH,
										statusLeft, viewHeight,
										statusBorderPaint);
								c.drawLine(statusRight, viewHeight - statusH,
										statusRight, viewHeight,
										statusBorderPaint);
							}
						}
					}
				} finally {
					// The canvas is posted even if drawing throws, so the surface is not left
					// locked.
					if (canvas != null) {
						// Make sure the canvas is released.
						surfaceHolder.unlockCanvasAndPost(canvas);
						// Cleared so the next frame does not post the same canvas twice.
						canvas = null;
					}
				}
			else
				try {
					// Otherwise just wait.
					Thread.sleep(999999999L);
				} catch (InterruptedException e) {
				}
		}

		// Free surface renderer references.
		context = null;

		// Released only after the loop has ended, so no frame is still using these bitmaps.
		background.dispose();
		recycleBitmaps(blockBitmaps);
		recycleBitmaps(dir0Mirrored);
		recycleBitmaps(dir0Frames);
		recycleBitmaps(dir1Mirrored);
		recycleBitmaps(dir1Frames);
		recycleBitmaps(dir2Mirrored);
		recycleBitmaps(dir2Frames);
		recycleBitmaps(dir3Mirrored);
		recycleBitmaps(dir3Frames);
		recycleBitmaps(dir4Mirrored);
		recycleBitmaps(dir4Frames);
		recycleBitmaps(dir5Mirrored);
		recycleBitmaps(dir5Frames);
		recycleBitmaps(dir6Mirrored);
		recycleBitmaps(dir6Frames);
		recycleBitmaps(dir7Mirrored);
		recycleBitmaps(dir7Frames);
		// The sync client exists only after a Live Edit load.
		if (syncClient != null)
			syncClient.stop();
	}
}

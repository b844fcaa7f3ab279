/*
 * Draws the button-placement board on a SurfaceView from its own render loop and turns a press
 * into a placement choice. setSize must run first: the first size it gets triggers the layout work
 * (background scaling and caching, paints, sizes, shape paths), and it then sets ready. Until
 * ready, run draws nothing. Each frame, under the holder lock, run reads the touch tracker, maps a
 * press to a board cell and, when the choice is allowed, messages the handler, then draws the
 * background, grid, cells, hint and panels. BoardView switches drawing and stopped and interrupts
 * the thread to pause, wake or end the loop.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.sync.Preferences;
import com.pelredex.arrangeescape.Theme;
import com.pelredex.arrangeescape.TouchTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class BoardThread extends Thread {
	public Preferences settings;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Sides of the largest 16:9 box that fits the view; most sizes below scale from these.
	 */
	int shortSide;
	int longSide;

	TouchTracker touch;
	/**
	 * Width of one board column, viewWidth divided by the slot count, kept as a float so the
	 * columns span the whole width.
	 */
	float tileSize;
	/**
	 * Side of the square drawn inside a tile, 84% of tileSize.
	 */
	int cellSize;

	int shadowOffset;
	/**
	 * Offset that centres a square plus its shadow inside a tile; it is used for both x and y.
	 */
	int insetX;

	Paint piecePaint;
	Paint textPaint;
	Paint smallTextPaint;
	Paint arrowPaint;
	Paint gridPaint;
	Paint shadowPaint;
	Paint borderPaint;

	/**
	 * Number shown in the move counter box; this class never changes it.
	 */
	int moveCount = 1337;
	int panelTop;
	int panelLeft;
	int movesLeft;
	int padding;
	int movesTextY;
	int boxHeight;
	int margin;
	int buttonSize;

	int pauseGap;
	int pauseBarWidth;
	int pauseBarHeight;
	int pauseBarX;
	int pauseBarY;

	Path upArrowPath;
	Path downArrowPath;
	Path leftArrowPath;
	Path rightArrowPath;
	Path undoPath;
	Path teleportPath;

	int rightPanelX;
	int rightPanelY;

	int outerX;
	int outerY;
	int outerSize;
	
	int innerX;
	int innerY;
	int innerSize;
	
	int boxOffsetX;
	int boxOffsetY;
	int boxSize;

	int crossLeft;
	int crossTop;
	int crossRight;
	int crossBottom;
	
	/**
	 * Cell index of the last handled press, -1 until then; BoardHandler reads it.
	 */
	int hoverButton = -1;
	/**
	 * -2 means no button is chosen and presses are ignored; 2 to 8 index buttonNames for the hint,
	 * and 255 shows the remove hint.
	 */
	public int selectedButton = -2;

	String hintText;
	String placePrefix = "Place ";
	String placeSuffix = " Button";

	int hintX;
	int hintY;

	/**
	 * Set only at the end of the first layout in setSize; run skips frames until then.
	 */
	public boolean ready = false;
	public boolean stopped = false;
	public boolean wasPaused = false;
	public boolean finishing = false;

	final BoardView view;
	
	AssetManager assets;
	Bitmap background;
	/**
	 * When false the loop idles in a long sleep until interrupted; BoardView sets it from focus
	 * and surface creation.
	 */
	public boolean drawing;

	public float tileX;
	public float tileY;
	/**
	 * Scroll position of the tiled background, moved each frame and wrapped before drawing.
	 */
	public float bgOffsetX;
	public float bgOffsetY;
	
	public boolean pauseRequested = false;
	
	int cellX;
	int cellY;
	
	float gridX;
	float gridY;
	/**
	 * Indexed by selectedButton; only indices 2 to 8 reach the hint text.
	 */
	String[] buttonNames = { "Left", "Right", "Up", "Down", "Teleport", "Portable", "Confirm", "Pause", "Undo" };

	/**
	 * The context is stored on the view, where setSize and BoardHandler read it back.
	 */
	public BoardThread(BoardView arrangeView, SurfaceHolder surfaceHolder, Context context, Handler handler) {
		view = arrangeView;
		holder = surfaceHolder;
		this.handler = handler;
		view.context = context;
	}

	private Handler handler;

	private SurfaceHolder holder;

	/**
	 * Canvas locked for the current frame, or null when none is locked; the finally block posts it
	 * and resets it.
	 */
	private Canvas c = null;

	private int fps = 30;
	/**
	 * 1000 / 30 in integer maths gives 33 ms between frame starts.
	 */
	private int frameDelay = 1000 / fps;

	
	private long frameStart;
	private long nextFrameTime;

	/**
	 * Shapes are built at a cell's origin and shared by all cells, so the path is shifted for one
	 * draw and shifted back for the next use.
	 */
	private void arrow(Canvas c, Path p, int x, int y) {
		p.offset(x, y);
		c.drawPath(p, piecePaint);
		p.offset(-x, -y);
	}

	/**
	 * Holds the same lock as frame drawing, so a frame never sees a half-built layout. Only the
	 * first size runs the layout; later sizes change viewWidth and viewHeight alone.
	 */
	public final void setSize(int width, int height) {
		synchronized (holder) {
			if (viewWidth != width || viewHeight != height) {
				viewWidth = width;
				viewHeight = height;

				if (!ready) {
					
					// Example: 1920x1080 gives shortSide 1080 and longSide 1920; 1080x1920 gives
					// shortSide 607 and longSide 1079.
					shortSide = viewWidth * 9 / 16;
					if (shortSide > viewHeight) {
						shortSide = viewHeight;
					}
					longSide = shortSide * 16 / 9;
					
					touch = new TouchTracker((int) (longSide*0.02f));

					// Loaded once here; run reads its slot count and slotValues on every frame.
					settings = new Preferences(view.context);
					settings.load();

					bgOffsetX = 0f;
					bgOffsetY = 0f;
					
					textPaint = new Paint();
					
					assets = view.context.getAssets();
					
					// Any failure while loading the background or font lands in the empty catch:
					// background stays null, the default typeface stays, and the layout below
					// still runs.
					try {
						// The background is scaled to the width of the 16:9 box.
						double fWidth = longSide*1f;
						
						String path = "levels/bg/"+"clouds0.jpg";
						
						// if ends with jpg, set q to 100
						boolean isJpg = path.toLowerCase().endsWith(".jpg");
						
						if (path.startsWith("/")) path = path.substring(1);
						
						// scaled copy cached under the app's files directory
						String cachePath = view.context.getFilesDir().getPath()+"/shared/"+path;
						
						Bitmap bitmap;
						if (fWidth == -1) {
							// no scaling
							bitmap = BitmapFactory.decodeStream(assets.open(path));
						} else {
							
						File f = new File(cachePath);
						
						Bitmap bma = null;
						
						boolean mustGen = true;
						// A cached file is reused only if it decodes and its width equals the
						// target; a change in longSide forces a rebuild.
						if (f.exists()) {
							FileInputStream cached = new FileInputStream(f);
							bma = BitmapFactory.decodeStream(cached);
							cached.close();
							if (fWidth == -1) {
								if (bma != null && bma.getHeight() == -1) {
									mustGen = false;
								}
							} else {
								if (bma != null && bma.getWidth() == fWidth) mustGen = false;
							}
						}
						
						if (mustGen) {
							// The stale file is removed and its folders made before the new copy
							// is written.
							f.delete();
							f.getParentFile().mkdirs();
						
							InputStream asset = assets.open(path);
							Bitmap bmp = BitmapFactory.decodeStream(asset);
							asset.close();
							int nWidth;
							int nHeight;
							if (fWidth == -1) {
								nHeight = -1;
								nWidth =  (int) (-1.0/bmp.getHeight() * bmp.getWidth());
							} else {
								// Height keeps the aspect ratio, e.g. a 1024x768 asset at width
								// 1920 becomes 1920x1440.
								nHeight = (int) (fWidth / bmp.getWidth() * bmp.getHeight());
								nWidth = (int) fWidth;
							}
							bitmap = Bitmap.createScaledBitmap(bmp, nWidth, nHeight, true);
							FileOutputStream out = new FileOutputStream(f);
							// JPEG is written at full quality; PNG is lossless and ignores the
							// quality argument.
							if (isJpg) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							} else {
								bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
							}
							out.flush();
							out.close();
							
							// Only the decoded source is recycled, and only when scaling produced
							// a separate bitmap, so the one kept for drawing stays usable.
							if (bmp != bitmap) {
								bmp.recycle();
							}
						} else {
							bitmap = bma;
						}
						
						}
						background = bitmap;

						Typeface font = Typeface.createFromAsset(assets, "Cantarell-Bold.ttf");
						textPaint.setTypeface(font);
					
					} catch (Exception e) {}

					textPaint.setTextSize(0.09f * shortSide);
					// Text baseline at 1.2 text heights from the top, e.g. shortSide 1080 gives
					// size 97.2 and hintY 116.
					hintY = (int) (0.09f * shortSide * 1.2f);

					// Example with width 1920 and 10 slots: tileSize 192, cellSize 161,
					// shadowOffset 7 (longSide 1920), insetX 12.
					tileSize = (float) viewWidth / (float) settings.getSlotCount();
					cellSize = (int) (tileSize - (tileSize * 0.16f));
					shadowOffset = (int) (longSide * 0.004f);

					insetX = (int) ((tileSize - cellSize - shadowOffset) / 2);
					
					movesTextY = (int) (0.06f * shortSide);
					
					boxHeight = (int) (0.08f * shortSide);
					padding = (int) (longSide * 0.004f);

					margin = (int) (longSide * 0.01f);
					
					panelLeft = margin;
					panelTop = margin;

					buttonSize = (int) (longSide * 0.06f);

					// The undo button is right-aligned and sits below the move counter box, whose
					// height is boxHeight.
					rightPanelX = viewWidth - margin - buttonSize;
					rightPanelY = boxHeight + margin;
					
					gridPaint = new Paint();
					gridPaint.setColor(Theme.steelBlue);
					gridPaint.setStrokeWidth(2f);
					
					piecePaint = new Paint();
					piecePaint.setColor(Color.WHITE);
					piecePaint.setAntiAlias(true);

					
					borderPaint = new Paint();
					borderPaint.setColor(Theme.steelBlue);
					
					shadowPaint = new Paint();
					shadowPaint.setColor(Theme.darkSteel);
					
					textPaint.setColor(Color.WHITE);
					textPaint.setTextSize(0.09f * shortSide);
					
					
					
					textPaint.setAntiAlias(true);
					
					// Copied after textPaint is set up so it takes its typeface, colour and
					// anti-aliasing, then gets a smaller size.
					smallTextPaint = new Paint(textPaint);
					smallTextPaint.setTextSize(0.06f * shortSide);
					
					// Piece decorations are offsets from a cell's top-left corner, each centred in
					// the cell.
					outerSize = (int) (0.45f * cellSize);
					outerX = (cellSize - outerSize) / 2;
					outerY = outerX;
					innerSize = (int) (0.25f * cellSize);
					innerX = (cellSize - innerSize) / 2;
					innerY = innerX;
					
					boxSize = (int) (0.4f * cellSize);
					boxOffsetX = (cellSize - boxSize) / 2;
					boxOffsetY = boxOffsetX;
					
					int crossSize = (int) (0.27f * cellSize);
					crossLeft = (cellSize - crossSize) / 2;
					crossTop = crossLeft;
					crossRight = crossLeft + crossSize;
					crossBottom = crossSize + crossTop;
					
					arrowPaint = new Paint();
					arrowPaint.setColor(Theme.steelBlue);
					arrowPaint.setStrokeWidth(0.035f * cellSize);
					arrowPaint.setAntiAlias(true);
					
					pauseGap = (int) (buttonSize * 0.13f);
					pauseBarWidth = (int) (buttonSize * 0.22f);
					pauseBarHeight = (int) (buttonSize * 0.6f);

					// Two bars and the gap between them are centred in the pause button, then
					// moved to the panel; e.g. buttonSize 115 gives gap 14, bars 25 wide and 69
					// high, x 25 plus the margin.
					pauseBarX = (buttonSize - pauseBarWidth * 2 - pauseGap) / 2
							+ panelLeft;
					pauseBarY = (buttonSize - pauseBarHeight) / 2 + panelTop;

					
					// Each arrow is a triangle in a centred box 0.28 cellSize wide; the apex sets
					// its direction, and the coordinates are relative to the cell origin.
					float arrowWidth = 0.28f * cellSize;
					float arrowHeight = 0.28f * cellSize;

					upArrowPath = new Path();
					upArrowPath.moveTo((cellSize - arrowWidth) / 2.0f,
							(cellSize + arrowHeight) / 2.0f);
					upArrowPath.lineTo((cellSize + arrowWidth) / 2.0f,
							(cellSize + arrowHeight) / 2.0f);
					upArrowPath
							.lineTo(cellSize / 2, (cellSize - arrowHeight) / 2.0f);
					upArrowPath.lineTo((cellSize - arrowWidth) / 2.0f,
							(cellSize + arrowHeight) / 2.0f);
					upArrowPath.close();

					downArrowPath = new Path();
					downArrowPath.moveTo((cellSize - arrowWidth) / 2.0f,
							(cellSize - arrowHeight) / 2.0f);
					downArrowPath.lineTo((cellSize + arrowWidth) / 2.0f,
							(cellSize - arrowHeight) / 2.0f);
					downArrowPath
							.lineTo(cellSize / 2, (cellSize + arrowHeight) / 2.0f);
					downArrowPath.lineTo((cellSize - arrowWidth) / 2.0f,
							(cellSize - arrowHeight) / 2.0f);
					downArrowPath.close();

					leftArrowPath = new Path();
					leftArrowPath.moveTo((cellSize + arrowHeight) / 2.0f,
							(cellSize - arrowWidth) / 2.0f);
					leftArrowPath.lineTo((cellSize + arrowHeight) / 2.0f,
							(cellSize + arrowWidth) / 2.0f);
					leftArrowPath
							.lineTo((cellSize - arrowHeight) / 2.0f, cellSize / 2);
					leftArrowPath.lineTo((cellSize + arrowHeight) / 2.0f,
							(cellSize - arrowWidth) / 2.0f);
					leftArrowPath.close();

					rightArrowPath = new Path();
					rightArrowPath.moveTo((cellSize - arrowHeight) / 2.0f,
							(cellSize - arrowWidth) / 2.0f);
					rightArrowPath.lineTo((cellSize - arrowHeight) / 2.0f,
							(cellSize + arrowWidth) / 2.0f);
					rightArrowPath
							.lineTo((cellSize + arrowHeight) / 2.0f, cellSize / 2);
					rightArrowPath.lineTo((cellSize - arrowHeight) / 2.0f,
							(cellSize - arrowWidth) / 2.0f);
					rightArrowPath.close();
					
					// The undo shape is a left-pointing arrow, a shaft joined to a head, traced as
					// one polygon relative to the button's top-left corner.
					int undoThickness = (int) (buttonSize*0.2f);
					int undoArrowOut = (int) (buttonSize*0.3f);
					int undoArrowWidth = (int) (buttonSize*0.5f);
					int undoArrowLength = (int) (buttonSize*0.25f) + undoArrowOut;
					
					undoPath = new Path();
					undoPath.moveTo((buttonSize+undoArrowLength)/2,(buttonSize-undoThickness)/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2,(buttonSize+undoThickness)/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2-undoArrowOut,(buttonSize+undoThickness)/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2-undoArrowOut,(buttonSize+undoArrowWidth)/2);
					undoPath.lineTo((buttonSize-undoArrowLength)/2,buttonSize/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2-undoArrowOut,(buttonSize-undoArrowWidth)/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2-undoArrowOut,(buttonSize-undoThickness)/2);
					undoPath.lineTo((buttonSize+undoArrowLength)/2,(buttonSize-undoThickness)/2);
					undoPath.close();
					
					teleportPath = new Path();
					// Theme's coordinates are scaled by cellSize into a closed polygon at the cell
					// origin.
					teleportPath.moveTo(Theme.teleportShapeX[0]*cellSize, Theme.teleportShapeY[0]*cellSize);
					for (int i = 1; i < Theme.teleportShapeX.length; i++) {
						teleportPath.lineTo(Theme.teleportShapeX[i]*cellSize, Theme.teleportShapeY[i]*cellSize);
					}
					teleportPath.close();
					
					assets = null;
					
					// Set last, so the loop never uses a field above before it exists.
					ready = true;
				}
			}
		}
	}

	/**
	 * Only records the event; run reads the tracker on its next frame under the lock. Returning
	 * true tells the view the event is consumed.
	 */
	public final boolean handleTouch(MotionEvent event) {
		touch.handleEvent(event);
        return true;
    }

	
	int cellIndex;

	@Override
	public final void run() {
        // Loops until surfaceDestroyed sets stopped; the background is released after the loop
        // ends.
        while (!stopped) {
        	// Spins until the frame deadline, so a frame starts at most every frameDelay ms.
        	while (System.currentTimeMillis() < nextFrameTime) {
				
			}
			
			frameStart = System.currentTimeMillis();
			// The deadline comes from the frame start, so drawing time counts within the frame.
			nextFrameTime = frameStart + frameDelay;
			
			// While not drawing the thread sleeps until an interrupt from BoardView; both paths go
			// back to the top and check stopped again.
			if (!drawing) {
				try {
					Thread.sleep(999999999);
				} catch (InterruptedException e) {
					continue;
				}
				continue;
			}

			try {
				if (ready) {
					// Before layout, c stays null and the frame is skipped.
					c = holder.lockCanvas(null);
				}
				synchronized (holder) {
					// A continue here still passes through finally, which posts any canvas that
					// was locked.
					if (!ready) continue;
					touch.update();
					
					// The background drifts one pixel left and two down each frame.
					bgOffsetX += -1f;
					bgOffsetY += 2f;
					if (selectedButton != -2 && touch.pressed) {

						// board cell under the touch, rows counted from the bottom
						hoverButton = (int) ((int) (viewHeight - touch.pressY) / (int) tileSize * settings.getSlotCount() + touch.pressX / tileSize);
						// Any choice other than 255 is sent; 255 is sent only for a press on a
						// listed cell whose value is not 255.
						if (selectedButton != 255 || (hoverButton < settings.slotValues.length && settings.slotValues[hoverButton] != 255)) {
							// The handler finishes the activity with selectedButton and
							// hoverButton.
							handler.sendEmptyMessage(0);
						}
					}

					// clear to black, then tile the scrolling background
					if (ready && c != null) {
						// REPLACE drops any earlier clip so the whole view is redrawn.
						c.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
						c.drawARGB(255, 0, 0, 0);
						// Wraps the offsets into (-size, 0], so tiling starts at or before the
						// left and top edges.
						// Without a background (its image could not be loaded) only the black shows.
						if (background != null) {
							while (bgOffsetX > 0) {
								bgOffsetX -= background.getWidth();
							}
							while (bgOffsetY > 0) {
								bgOffsetY -= background.getHeight();
							}
							// Each column draws its top tile, then the inner loop fills downward
							// from bgOffsetY.
							for (tileX = bgOffsetX; tileX < viewWidth; tileX += background.getWidth()) {
								c.drawBitmap(background, tileX, bgOffsetY, null);
								for (tileY = bgOffsetY; tileY < viewHeight; tileY += background.getHeight()) {
									c.drawBitmap(background, tileX, tileY, null);
								}
							}
						}
						
						// Vertical lines start at the left edge; horizontal lines start at the
						// bottom, so rows line up with cells counted from the bottom.
						for (gridX = 0; gridX < viewWidth; gridX += tileSize) {
							c.drawLine(gridX, 0, gridX, viewHeight, gridPaint);
						}
						for (gridY = viewHeight; gridY > 0; gridY -= tileSize) {
							c.drawLine(0, gridY, viewWidth, gridY, gridPaint);
						}

						cellIndex = 0;
						while (cellIndex < settings.slotValues.length) {
							// Column is index modulo the slot count and row from the bottom is
							// index divided by it; e.g. index 12 of 10 slots gives column 2, row
							// 1.
							cellX = (int) (cellIndex % settings.getSlotCount() * tileSize)+insetX;
							cellY = (int) (viewHeight - (cellIndex / settings.getSlotCount() + 1) * tileSize)+insetX;
							// Cells holding 255 draw nothing, not even the shadow.
							if (settings.slotValues[cellIndex] != 255) {
								c.drawRect(cellX + shadowOffset, cellY + shadowOffset, cellX + shadowOffset + cellSize, cellY + shadowOffset + cellSize, shadowPaint);
								c.drawRect(cellX, cellY, cellX + cellSize, cellY + cellSize, borderPaint);

								// Values 0 to 5 choose a decoration; any other value keeps only
								// the shadow and border.
								switch (settings.slotValues[cellIndex]) {
									
									case 0: {
										arrow(c, leftArrowPath, cellX, cellY);
										break;
									}
									case 1: {
										arrow(c, rightArrowPath, cellX, cellY);
										break;
									}
									case 2: {
										arrow(c, upArrowPath, cellX, cellY);
										break;
									}
									case 3: {
										c.drawRect(cellX + boxOffsetX, cellY+boxOffsetY,
												cellX + boxOffsetX+boxSize, cellY + boxOffsetY+boxSize,
												piecePaint);
										c.drawLine(cellX+crossLeft, cellY+crossTop,
												cellX+crossRight, cellY+crossBottom,
												arrowPaint);
										
										c.drawLine(cellX+crossRight, cellY+crossTop,
												cellX+crossLeft, cellY+crossBottom,
												arrowPaint);
										break;
									}
									case 4: {
										arrow(c, teleportPath, cellX, cellY);
										break;
									}
									case 5: {
										c.drawRect(cellX + outerX, cellY + outerY,
												cellX + outerX + outerSize, cellY + outerY + outerSize,
												piecePaint);
										
										c.drawRect(cellX + innerX, cellY + innerY,
												cellX + innerX + innerSize, cellY + innerY + innerSize,
												borderPaint);						
																			
										break;
									}
									default: {
										break;
									}
								}
							}
							cellIndex++;
						}

						hintText = "";
						// E.g. selectedButton 4 gives "Place Teleport Button"; 0 and 1 show no
						// hint.
						if (selectedButton >= 2 && selectedButton < 9) {
							hintText = placePrefix + buttonNames[selectedButton] + placeSuffix;
						} else if (selectedButton == 255) {
							hintText = "Remove Button";
						}
						if (!hintText.equals("")) {
							hintX = (int) (viewWidth - textPaint.measureText(hintText)) / 2;
							c.drawText(hintText, hintX, hintY, textPaint);
						}

						if (settings.showMoveCounter) {
							// The counter box is right-aligned: its left edge sits the text width
							// plus padding on both sides from the right edge.
							movesLeft = (int) (viewWidth - smallTextPaint.measureText(moveCount + " moves") - padding * 2);
							c.drawRect(movesLeft + shadowOffset, 0 + shadowOffset,
									viewWidth, boxHeight + shadowOffset,
									shadowPaint);
							
							c.drawRect(movesLeft, 0,
									viewWidth, boxHeight,
									borderPaint);
							
							c.drawText(moveCount + " moves", movesLeft + padding,
									movesTextY, smallTextPaint);
						}
						
						// The pause button sits top-left; the undo button sits under the counter
						// box when the counter shows, otherwise boxHeight higher.
						if (settings.showButtons) {
							
							c.drawRect(panelLeft + shadowOffset, panelTop
									+ shadowOffset, panelLeft + buttonSize
									+ shadowOffset, panelTop + buttonSize
									+ shadowOffset, shadowPaint);

							c.drawRect(panelLeft, panelTop, panelLeft
									+ buttonSize, panelTop + buttonSize,
									borderPaint);

							c.drawRect(pauseBarX, pauseBarY, pauseBarX
									+ pauseBarWidth, pauseBarY + pauseBarHeight,
									piecePaint);

							c.drawRect(pauseBarX + pauseGap + pauseBarWidth,
									pauseBarY, pauseBarX + pauseBarWidth
											+ pauseGap + pauseBarWidth, pauseBarY
											+ pauseBarHeight, piecePaint);
	
							if (settings.showMoveCounter) {
								c.drawRect(rightPanelX + shadowOffset, rightPanelY
										+ shadowOffset, rightPanelX + buttonSize
										+ shadowOffset, rightPanelY + buttonSize
										+ shadowOffset, shadowPaint);
	
								c.drawRect(rightPanelX, rightPanelY, rightPanelX
										+ buttonSize, rightPanelY + buttonSize,
										borderPaint);
	
								undoPath.offset(rightPanelX,rightPanelY);
								c.drawPath(undoPath,piecePaint);
								undoPath.offset(-rightPanelX,-rightPanelY);
							} else {
								c.drawRect(rightPanelX + shadowOffset, rightPanelY
										+ shadowOffset - boxHeight, rightPanelX+buttonSize
										+ shadowOffset, rightPanelY + buttonSize
										+ shadowOffset - boxHeight, shadowPaint);
	
								c.drawRect(rightPanelX, rightPanelY - boxHeight, rightPanelX
										+ buttonSize, rightPanelY + buttonSize - boxHeight,
										borderPaint);
								undoPath.offset(rightPanelX, rightPanelY - boxHeight);
								c.drawPath(undoPath,piecePaint);
								undoPath.offset(-rightPanelX, -rightPanelY+boxHeight);
							}
						}
					}
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
					c = null;
				}
			}
			// Copied after each frame, so it lags pauseRequested by at most one frame.
			wasPaused = pauseRequested;
			
		}
        
        // A thread that replaces this one reloads the background from the cache in its own
        // setSize.
        if (background != null) {
        	background.recycle();
        }
	}
}

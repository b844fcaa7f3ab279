package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.sync.LevelRecord;
import app.sync.ProgressStore;
import app.sync.SaveFile;
import com.pelredex.arrangeescape.MainMenuActivity;
import com.pelredex.arrangeescape.Theme;
import com.pelredex.arrangeescape.TouchTracker;
import game.core.Chapter;
import game.core.Level;
import game.core.Piece;
import game.core.Point;

/**
 * The game's "engine": a Thread that loops on every frame at (ideally) a prescribed FPS.
 */
public final class LevelSelectThread extends Thread
{
	final LevelSelectView host;
	/** GUI colors and such */
	Paint tinyPaint;
	Paint tileBorderPaint;
	/** Color for a level of easy difficulty */
	Paint easyPaint;
	/** Color for a level of medium difficulty */
	Paint mediumPaint;
	/** Color for a level of hard difficulty */
	Paint hardPaint;
	/** Colors for a level that has not been unlocked yet */
	Paint lockedTilePaint;
	/** Colors for a level that has not been unlocked yet */
	Paint lockedTextPaint;
	/** Paint for the messages shown over a locked level */
	Paint lockedMsgPaint;
	/** Color to indicate the currently selected level */
	Paint currentTilePaint;
	/** Paint used to paint the tile text in the chapter page */
	Paint textPaint;
	/** Shadow paint used to paint the "Level #" */
	Paint shadowPaint;
	/** Paint used to paint the grid lines */
	Paint gridLinePaint;
	/** Paint used to paint the chapter name */
	Paint titlePaint;
	/** Shadow paint used to paint the chapter name */
	Paint titleShadowPaint;
	/** Paint used to paint the level text */
	Paint levelTextPaint;
	/** Paint used to paint the par text */
	Paint parTextPaint;
	/** Paint used to paint the bottom bar of buttons, such as replay */
	Paint buttonPaint;
	/** Paint used to paint the bottom bar of buttons when they're not enabled, such as replay for a non-completed level */
	Paint disabledButtonPaint;
	/** Color to paint the two horizontal bars, in the header and in the level box */
	Paint barPaint;

	/** The background panel for the buttons, header, and level box */
	Paint panelPaint;
	/** Covers the board when the level is locked */
	Paint overlayPaint;
	/** Paint for the lock icon, if the level is not unlocked */
	Paint lockPaint;
	/** X position of the board */
	int boardLeft;
	/** Y position of the board */
	int boardTop;
	/** Right bound of the board */
	int boardRight;
	/** Bottom bound of the board */
	int boardBottom;
	/** Width of the drawing surface */
	public int viewWidth;
	/** Height of the drawing surface */
	public int viewHeight;
	/** The game width at a fixed 16:9 ratio */
	int gameWidth;
	/** The game height at a fixed 16:9 ratio */
	int gameHeight;
	/** First value of the bounce animation */
	int bounceX;
	/** Second value of the bounce animation */
	int bounceY;
	/** X position of the title text */
	int titleX;
	/** Y position of the title text */
	int titleY;
	/** X position of the level box */
	int levelBoxX;
	/** Y position of the level box */
	int levelBoxY;
	/** Width of the level box */
	int levelBoxWidth;
	/** Height of the level box */
	int levelBoxHeight;
	/** X position of the level text in the level selection screen */
	int levelTextX;
	/** Y position of the level text in the level selection screen */
	int levelTextY;
	/** X position of the par text in the level selection screen */
	int parTextX;
	/** Y position of the par text in the level selection screen */
	int parTextY;
	/** X position of the par box in the level selection screen */
	int parBoxX;
	/** Y position of the par box in the level selection screen */
	int parBoxY;
	/** Height of the par box in the level selection screen */
	int parBoxHeight;
	/** Small space to work as a margin */
	int smallMargin;
	/** Height of the bar */
	int barHeight;
	/** Width of the right-hand panel */
	int panelWidth;
	/** Height of the right-hand panel */
	int panelHeight;
	/** Step of the bounce animation */
	int bounceSpeed;
	/** Hint text size */
	int hintTextSize;
	/** Full title size */
	int titleTextSize;
	/** If true, the black overlay fades in */
	public boolean fadingIn;
	/** If true, the black overlay fades out */
	public boolean fadingOut;
	/** Increases or decreases the alpha over time */
	int fadeAlpha;
	/** Current phase of the bounce animation */
	int bouncePhase;
	/** The bottom-bar button that is currently highlighted */
	int selectedButton;
	/** X position of the left side of the leaderboard icon */
	int leaderboardX;
	/** Y position of the bottom button bar */
	int buttonY;
	/** X position of the left side of the replay icon */
	int replayX;
	/** X position of the left side of the play icon */
	int playX;
	/** X position of the leaderboard text */
	int leaderboardTextX;
	/** Y position of the leaderboard text */
	int buttonTextY;
	/** X position of the replay text */
	int replayTextX;
	/** X position of the play text */
	int playTextX;
	/** Numbers of the levels that have been unlocked */
	int[] unlockedLevels;
	/** If true, every level is treated as unlocked */
	public boolean allUnlockedFlag = false;
	/** X position of the lock icon (on the "locked" screen) */
	int lockIconX;
	/** Y position of the lock icon (on the "locked" screen)*/
	int lockIconY;
	/** X position of the lock text (on the "locked" screen)*/
	int lockedTextX;
	/** Y position of the lock text (on the "locked" screen)*/
	int lockedTextY;
	/** X position of the "to go to market" text (on the "locked" screen)*/
	int marketTextX;
	/** Y position of the "to go to market" text (on the "locked" screen)*/
	int marketTextY;
	/** Tile size, in pixels */
	public int tileSize;
	/** X position on the screen to begin drawing the level select tiles */
	int listLeft;
	/** Top position of the level select list */
	int listTop;
	/** Margin around the level tiles in the list */
	int listX;
	/** Y offset of each level tile in the list */
	int[] rowOffsets;
	/** Level tile's width and height (copied from the tile bitmap) */
	int tileW, tileH;
	/** X position of the star collection icon on each level tile */
	int starInsetX;
	/** Y position of the star collection icon on each level tile */
	int starInsetY;
	/** Scroll position of the background */
	public float scrollX, scrollY;
	/** Y-position of the level select list and its scrolling bounds */
	public int scrollPos, scrollMin, scrollMax;
	/** X and Y for position on background */
	public float drawX, drawY;
	/** X and Y for dragging the board */
	public int offsetX, offsetY;
    /** Game's manager object for tracking touch */
	TouchTracker touch;
    
	// === Game Data ================================================
	
    /** Dimensions of the board */
	int boardWidth, boardHeight;
	/** The game's library of asset pieces */
	public Bitmap[] tileBitmaps;
	/** The game tile markers for Level select list */
	public Bitmap levelTile;
	/** Ratings on level select screen */
	public Bitmap completedIcon;
	/** Ratings on level select screen */
	public Bitmap starIcon;
	/** Bar of buttons on menu screen */
	public Bitmap buttonBar;
	/** Lock icon for locked levels */
	public Bitmap lockIcon;
	/** Background image */
	public Bitmap background;
	/** Off cursor image */
	public Bitmap cursorOff;
	/** On cursor image */
	public Bitmap cursorOn;
    /** Record of scores for this level in particular */
	LevelRecord score;
    /** Currently selected level */
    Level level;
    /** Number of levels in the chapter */
	int listLength;
    /** Edges of the current level */
    int[] leftEdge;
    /** Edges of the current level */
    int[] rightEdge;
    /** Edges of the current level */
    int[] topEdge;
    /** Edges of the current level */
    int[] bottomEdge;
    /** Receives a message when a bottom-bar button is pressed */
	private Handler handler;
	/** Score records */
    public ProgressStore progress;
    /** Which level is currently drawn? */
	public int currentLevelIndex;
    /** Used to load the font asset */
	AssetManager assets;
	/** True if it's okay for the engine to begin rendering */
	public boolean surfaceReady;
	/** Signals the thread to stop running */
	public boolean stopped = false;
    /** A scratch canvas. It gets lock()ed and unlock()ed each frame for drawing. */
	private Canvas canvas = null;
    /** Used to pace the game to a certain FPS. */
	private int fps = 30;
    /** Used to pace the game to a certain FPS. */
	private int frameDelay = 1000/fps;
    /** Used to pace the game to a certain FPS. */
	private long frameStart;
    /** Used to pace the game to a certain FPS. */
	private long nextFrameTime;
    /** To redraw or not to redraw: */
	public boolean redraw = true;
    
    /** Paint for each tile color */
	Paint tilePaint;
	/** Paint for each tile color */
	Paint activeTilePaint;
    /** Paint for each tile color */
	Paint activeTextPaint;
	/** Title text */
	String titleText;
	/** The game's main SurfaceHolder: reused to lock the surface for rendering */
	private SurfaceHolder holder;
	/** Friction to make the page slow down from momentum */
	float friction;
	/** Scrolling velocity of the level list */
	float velocity;
	/** Paint to paint over the background; used to get the fadeout/fadein effect for screen transitions. */
	Paint fadePaint;
	/** When this reaches 3, the progress is reloaded */
	public int frameCounter = 0;
    public boolean started;
    
	/**
	 * Constructs the game loop Thread for the level select screen.
	 * @param game - the game view using this object
	 * @param holder - the holder we're going to lock() for drawing
	 * @param context - the Context handed to the game view
	 * @param handler - handler for changes to our state
	 */
	public LevelSelectThread(LevelSelectView game, SurfaceHolder holder, Context context, Handler handler)
	{
		// Other methods cast host.context to MainMenuActivity, so the Context passed here must be
		// one.
		this.host = game;
		this.holder = holder;
		this.handler = handler;
        host.context = context;
        
	}


    /**
	 * Returns the tile bitmap that fits the given piece.
	 * @param piece - a Piece
	 * @return the bitmap best suited for this piece (based on its variant value)
	 */
    private Bitmap getTileBitmap(Piece piece)
	{
		// Piece variants map to bitmaps with an offset of 20, so variant 23 selects
		// tileBitmaps[3]. An index outside the array, or an empty slot, falls back to
		// tileBitmaps[0].
		return piece.variant-20 >= 0 && piece.variant-20 < tileBitmaps.length ? 
				tileBitmaps[piece.variant-20] == null ? tileBitmaps[0] : tileBitmaps[piece.variant-20] : tileBitmaps[0];
	}

	/**
	 * Returns the screen position of the given level position
	 * (as if measured in tiles) as measured in screen pixels (relative to 0,0)
	 * @param p - a Point instance
	 * @return a Point which is the corresponding position of "x,y" on the board, in screen-pixels
	 */
	private Point toScreen(Point p)
	{
		// Example: with p.x = 2, tileSize = 40, offsetX = -10 and boardLeft = 300, the screen x is
		// 80 - 10 + 300 = 370.
		return new Point(
				p.x * tileSize + offsetX + boardLeft,
				p.y * tileSize + offsetY + boardTop);
	}
	
	
	/**
	 * Draws the board on the screen.
	 * @param canvas - a Canvas ready for drawing.
	 */
	private void drawBoard(Canvas canvas)
	{
		// Clip the area we'll draw to the board
		canvas.clipRect(
				boardLeft, boardTop,
				boardRight, boardBottom,
				Region.Op.REPLACE);
		
		Point pos = new Point(level.topLeft.x, level.topLeft.y);
		Piece piece = new Piece(0,0,-1);
		// Repeat the edge tiles outwards until they leave the board area
		for (pos.y = level.topLeft.y; pos.y <= level.bottomRight.y; pos.y++)
		{
			piece.variant = leftEdge[pos.y - level.topLeft.y];
			if (piece.variant == -1)
				continue;
		
			// Starts one column outside the level. The loop then repeats this row's edge type
			// leftward until the tile leaves the board. A type of -1 means the edge is not
			// extended.
			pos.x--;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); screenPos = toScreen(pos))
			{
				canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				pos.x--;
			}
			// Resets pos.x so the next row again starts from the level's left column.
			pos.x = level.topLeft.x;
		}
		
		// The right edge is extended the same way, starting from the rightmost column.
		pos.x = level.bottomRight.x;
		pos.y = level.topLeft.y;
		for (; pos.y <= level.bottomRight.y; pos.y++)
		{
			piece.variant = rightEdge[pos.y - level.topLeft.y];
			if (piece.variant == -1)
				continue;
			
			pos.x++;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); screenPos = toScreen(pos))
			{
				canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				pos.x++;
			}
			pos.x = level.bottomRight.x;
		}
		
		// The top edge repeats each column's type upward, one column at a time.
		pos.y = level.topLeft.y;
		pos.x = level.topLeft.x;
		for (; pos.x <= level.bottomRight.x; pos.x++)
		{
			piece.variant = topEdge[pos.x - level.topLeft.x];
			if (piece.variant == -1)
				continue;
			
			pos.y--;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); screenPos = toScreen(pos))
			{
				canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				pos.y--;
			}
			pos.y = level.topLeft.y;
		}
		
		// The bottom edge repeats each column's type downward.
		pos.y = level.bottomRight.y;
		pos.x = level.topLeft.x;
		for (; pos.x <= level.bottomRight.x; pos.x++)
		{
			piece.variant = bottomEdge[pos.x - level.topLeft.x];
			if (piece.variant == -1)
				continue;
			
			pos.y++;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); screenPos = toScreen(pos))
			{
				canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				pos.y++;
			}
			pos.y = level.bottomRight.y;
		}
		
		// Fill the four corners with the corner tiles
		piece.variant = topEdge[0];
		if (piece.variant != -1)
		{
			pos.x = level.topLeft.x-1;
			pos.y = level.topLeft.y-1;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); pos.y--, screenPos = toScreen(pos))
			{
				// The inner loop leaves screenPos off the board. pos.x must be reset before the
				// outer step, so that the outer test checks the column next to the level on the
				// new row.
				for (; isOnScreen(screenPos); pos.x--, screenPos = toScreen(pos))
				{
					canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				}
				pos.x = level.topLeft.x-1;
			}
		}
		piece.variant = topEdge[topEdge.length-1];
		if (piece.variant != -1)
		{
			pos.x = level.bottomRight.x+1;
			pos.y = level.topLeft.y-1;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); pos.y--, screenPos = toScreen(pos))
			{
				for (; isOnScreen(screenPos); pos.x++, screenPos = toScreen(pos))
				{
					canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				}
				pos.x = level.bottomRight.x+1;
			}
		}
		
		piece.variant = bottomEdge[0];
		if (piece.variant != -1)
		{
			pos.x = level.topLeft.x-1;
			pos.y = level.bottomRight.y+1;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); pos.y++, screenPos = toScreen(pos))
			{
				for (; isOnScreen(screenPos); pos.x--, screenPos = toScreen(pos))
				{
					canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				}
				pos.x = level.topLeft.x-1;
			}
		}
		piece.variant = bottomEdge[bottomEdge.length-1];
		if (piece.variant != -1)
		{
			pos.x = level.bottomRight.x+1;
			pos.y = level.bottomRight.y+1;
			for (Point screenPos = toScreen(pos); isOnScreen(screenPos); pos.y++, screenPos = toScreen(pos))
			{
				for (; isOnScreen(screenPos); pos.x++, screenPos = toScreen(pos))
				{
					canvas.drawBitmap(getTileBitmap(piece), screenPos.x, screenPos.y, null);
				}
				pos.x = level.bottomRight.x+1;
			}
		}
		
		// Pieces are indexed with the same variant offset of 20 that getTileBitmap uses.
		for (int i = 0; i < level.pieces.size(); i++)
			canvas.drawBitmap(
					tileBitmaps[((Piece) level.pieces.get(i)).variant-20],
					((Piece) level.pieces.get(i)).position.x * tileSize + boardLeft + offsetX,
					((Piece) level.pieces.get(i)).position.y * tileSize + boardTop + offsetY,
					null
					);

		for (int i = 0; i < level.points.size(); i++)
			canvas.drawBitmap(
					tileBitmaps[5],
					((Point) level.points.get(i)).x * tileSize + boardLeft + offsetX,
					((Point) level.points.get(i)).y * tileSize + boardTop + offsetY,
					null
					);
		
		// The cursor is drawn at the tile position held in level.playerStart. playerFacing 1
		// selects the cursorOn bitmap.
		canvas.drawBitmap(
				level.playerFacing == 1 ? cursorOn : cursorOff,
				level.playerStart.x * tileSize + boardLeft + offsetX,
				level.playerStart.y * tileSize + boardTop + offsetY,
				null
				);
		
		// Restore the canvas clipping to allow drawing outside the board
		canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
		
		// The lock overlay is drawn after the clip is reset to the full view.
		if (!isUnlocked(level.number))
		{
        	canvas.drawRect(
        			boardLeft, boardTop,
        			boardRight, boardBottom,
        			overlayPaint);
        	
        	canvas.drawBitmap(
					lockIcon,
					lockIconX,
					lockIconY,
					lockPaint);
			canvas.drawText("Locked", lockedTextX, lockedTextY, lockedMsgPaint);
			canvas.drawText("Click here to go to the Market to unlock these levels", marketTextX, marketTextY, lockedMsgPaint);
        	
		}
	}

	/**
	 * Keeps a small board centered, and keeps a big board from being
	 * dragged out of the board area.
	 */
	private void clampOffset()
	{
		// If the board is small, keep it centered
		if (
				(level.bottomRight.x - level.topLeft.x) * tileSize <
				boardWidth)
			offsetX =
					(boardWidth - (level.bottomRight.x + 1 - level.topLeft.x) * tileSize) / 2
					- level.topLeft.x * tileSize;
		else // board is big, make sure it can't be dragged too far
		{
			// Keep the board from sliding too far left...
			if (level.topLeft.x * tileSize + offsetX > 0)
				offsetX = -level.topLeft.x * tileSize;
			// And from sliding too far right...
			if ((level.bottomRight.x + 1) * tileSize + offsetX < boardWidth)
				offsetX = boardWidth - (level.bottomRight.x + 1) * tileSize;
		}

		// The vertical axis follows the same rules as the horizontal one above. The small-board
		// test uses the span minus one tile, while the centering uses the full span. Example: rows
		// 0..9 with tileSize 40 and boardHeight 600 give 360 < 600, so offsetY = (600 - 400) / 2 =
		// 100.
		if ((level.bottomRight.y
				- level.topLeft.y) * tileSize < boardHeight)
			offsetY = (boardHeight - (level.bottomRight.y + 1 - level.topLeft.y) * tileSize) / 2
					- level.topLeft.y * tileSize;
		else
		{
			// On a tall board, the level's top edge may not move below the board's top.
			if (level.topLeft.y * tileSize + offsetY > 0)
				offsetY = -level.topLeft.y * tileSize;
			// The level's bottom edge may not move above the board's bottom.
			if ((level.bottomRight.y + 1) * tileSize + offsetY < boardHeight)
				offsetY = boardHeight - (level.bottomRight.y + 1) * tileSize;
		}
	}
	
	/**
	 * Returns true if the given point is within the board's screen bounds.
	 * @param p - a point in screen coordinates (eg, to position a tile like a Piece)
	 */
	private boolean isOnScreen(Point p)
	{
		// The bounds are inclusive and widened by one tile, so a tile counts if any part of it
		// overlaps the board. A tile exactly touching an edge also counts.
		return p.x + tileSize >= boardLeft && p.y + tileSize >= boardTop &&
				p.x <= boardRight && p.y <= boardBottom;
	}

	/** Currently loaded Chapter */
	Chapter levelSet;
	
	
	/** Copies the selected Chapter from the host activity and lays out the level list.
	 */
	public final void loadLevels()
	{
		// Locks the activity's chapter list while copying, so the thread renders from its own
		// Chapter object. Levels are copied from index 1 up to the level count.
		synchronized (((MainMenuActivity)host.context).chapters)
		{
			Chapter toLoad =
					((MainMenuActivity)host.context).chapters.get(((MainMenuActivity)host.context).chapterIndex);
			levelSet = new Chapter(toLoad.name);
			levelSet.removeFirst();
			levelSet.color = toLoad.color;
			for (int i = 1 ; i <= toLoad.getLevelCount(); i++)
				levelSet.addLevel(toLoad.getLevel(i));
			levelSet.description = toLoad.description;
			levelSet.name = toLoad.name;
			levelSet.last = toLoad.last;
		}
		listLength = levelSet.getLevelCount();
		rowOffsets = new int[listLength];
		for (int i = 0; i < rowOffsets.length; i++)
			rowOffsets[i] = (tileH + listX) * i;
		scrollPos = listTop;
		scrollMax = listTop;
		// The list scrolls between scrollMin and scrollMax. With a viewHeight of 720, 10 levels,
		// tileH of 100 and listX of 20, scrollMin is 720 - 1200 = -480. When the list is shorter
		// than the screen, scrollMin can exceed scrollMax. The maximum check in run() comes
		// second, so it wins and pins the list at listTop.
		scrollMin = viewHeight - listLength * (tileH + listX);
		friction = 0.87f;
		velocity = 0.0f;

		titleText = levelSet.name;
	}

	/** Loads the specified Level	from the Chapter's records.
	 * @param level - the index of a Level within this Chapter, starting at index 1
	 */
	public final void selectLevel(int level)
	{
		// Levels are numbered from 1 within the chapter. progress must already be loaded, because
		// the score is looked up at the end.
		currentLevelIndex = level;
		this.level = levelSet.getLevel(level);
		// Edge arrays hold one entry per row or column of the level, both ends included. An entry
		// of -1 means no edge tile is repeated.
		leftEdge = new int[this.level.bottomRight.y - this.level.topLeft.y + 1];
		rightEdge = new int[this.level.bottomRight.y - this.level.topLeft.y + 1];
		topEdge = new int[this.level.bottomRight.x - this.level.topLeft.x + 1];
		bottomEdge = new int[this.level.bottomRight.x - this.level.topLeft.x + 1];
		for (int i = 0; i <= this.level.bottomRight.y - this.level.topLeft.y; i++)
		{
			leftEdge[i] = this.level.typeAt(this.level.topLeft.x, this.level.topLeft.y + i);
			rightEdge[i] = this.level.typeAt(this.level.bottomRight.x, this.level.topLeft.y + i);
		}
		for (int i = 0; i <= this.level.bottomRight.x - this.level.topLeft.x; i++)
		{
			topEdge[i] = this.level.typeAt(this.level.topLeft.x + i, this.level.topLeft.y);
			bottomEdge[i] = this.level.typeAt(this.level.topLeft.x + i, this.level.bottomRight.y);
		}
		
		int levelWidth = (this.level.bottomRight.x + 1 - this.level.topLeft.x) * tileSize;
		// Centers the level in the board. With board width 600, a 10-tile level and tileSize 40,
		// offsetX is 100 minus topLeft.x * 40.
		offsetX = (boardWidth - levelWidth) / 2 - this.level.topLeft.x * tileSize;

		int levelHeight = (this.level.bottomRight.y + 1 - this.level.topLeft.y) * tileSize;
		offsetY = (boardHeight - levelHeight) / 2 - this.level.topLeft.y * tileSize;

		// Keep the cursor at least three tiles away from the board edges
		int limit = tileSize * 3;
		if (this.level.playerStart.x * tileSize + offsetX < limit)
			offsetX = limit - this.level.playerStart.x * tileSize;
		if (this.level.playerStart.y * tileSize + offsetY < limit)
			offsetY = limit - this.level.playerStart.y * tileSize;
		// These cursor margins are applied before clampOffset. The clamp runs last, so the
		// board-area limits override the three-tile margin.
		if ((this.level.playerStart.x + 1) * tileSize + offsetX > boardWidth - limit)
			offsetX = boardWidth - limit - (this.level.playerStart.x + 1) * tileSize;
		if ((this.level.playerStart.y + 1) * tileSize + offsetY > boardHeight - limit)
			offsetY = boardHeight - limit - (this.level.playerStart.y + 1) * tileSize;
		
		// Clamp the offset to the board area again
		clampOffset();

		// score is read from progress by the level's number, not by its index in the chapter.
		score = progress.getLevel(this.level.number);
	}
	
	
	/** Updates the stored surface dimensions.
     * @param width - the new width
     * @param height - the new height
     */
    public final void setSize(int width, int height)
    {
        // Uses the same lock as the frame update, so size changes never land mid-frame.
        synchronized (holder)
        {
            if (viewWidth != width || viewHeight != height)
            {
                viewWidth = width;
                viewHeight = height;
            }
        }
    }

    public final boolean onTouchEvent(MotionEvent e)
    {
        touch.handleEvent(e);
        return true;
    }
 
    /**
     * To be called from the host Activity when the surface has been created and
     * the Thread is good to start.
     * @param width - the width of the panel being created
     * @param height - the height of the panel being created
     */
	public final void initLayout(int width, int height)
	{
		progress = new ProgressStore(host.context);
		progress.load(((MainMenuActivity)host.context).username);
		
		{
			// Read the unlocked level numbers from the save file
			SaveFile mySaveFile = new SaveFile("123.db", host.context);
			// Hashing starts before the reads, so the checksum covers both the count and every
			// entry. If it fails, no level number is unlocked, and only allUnlockedFlag can unlock
			// levels.
			mySaveFile.beginHashing();

			// How many levels do we need to load?
			int numLevels = mySaveFile.readInt(1);
			int[] l = new int[numLevels];

			// Go through and load them
			for (int k = 0; k < numLevels; k++)
				l[k] = mySaveFile.readInt(4);
			if (!mySaveFile.verifyChecksum())
			{
				unlockedLevels = new int[0];
			}
			else unlockedLevels = l;
		}
		
		// Fit the game area to a 16:9 ratio
		viewWidth =  width;
		viewHeight = height;
		// Fits a 16:9 area inside the view. A 1280x800 view gives 1280x720. A 1920x1000 view gives
		// gameHeight 1000 and gameWidth 16000/9 = 1777.
		gameHeight = viewWidth * 9/16;
		if (gameHeight > viewHeight)
			gameHeight = viewHeight;
		gameWidth = gameHeight * 16/9;
		// The touch tracker's threshold is 2% of the game width.
		touch = new TouchTracker((int)(gameWidth * 0.020f));
		
		scrollX = ((MainMenuActivity)host.context).bgScrollX;
		scrollY = ((MainMenuActivity)host.context).bgScrollY;
		
		// Initialize the Paint objects used for the GUI
		int rawWidth = gameWidth;
		int rawHeight = gameHeight;

		textPaint = new Paint();
		headerHeight = (int)(0.18f * rawHeight);
		// Create our Typeface objects from the built-in assets system
		assets = host.context.getAssets();
		// If the font fails to load, textPaint keeps the default typeface. Every paint copied from
		// it below inherits that typeface.
		try
		{
			textPaint.setTypeface(Typeface.createFromAsset(assets, "Cantarell-Bold.ttf"));    		
		}
		catch (Exception e)
		{}

		// The screen opens fully covered and fades out by 30 per frame. From 255 this takes 9
		// frames, about 0.3 s at 30 fps.
		fadingOut = true;
		fadingIn = false;
		fadeAlpha = 255;
		fadePaint = new Paint();
		fadePaint.setColor(Theme.white);
		fadePaint.setAlpha(fadeAlpha);


	        titleX = (int)(0.03f * rawWidth);
		titleY = (int)(0.13f * rawHeight);
		headerHeight = (int)(0.18f * rawHeight);
		barHeight = (int)(0.135f * rawHeight);
		barY = (headerHeight - barHeight) / 2;
		
		panelWidth = (int)(0.6f * rawWidth);
		panelHeight = viewHeight - headerHeight;
		panelX = viewWidth - panelWidth;
		panelY = headerHeight;
		levelBoxX = panelX;
		levelBoxY = panelY;
		levelBoxWidth = panelWidth;
		levelBoxHeight = (int)(0.11f * rawHeight);
		levelTextY = (int)((levelBoxHeight + 0.07f * rawHeight) / 2 * 0.9f) + levelBoxY;
		levelTextX = (int)(0.010f * rawWidth) + panelX;
		rightMargin = (int)(0.02f * rawWidth);
		textPaint.setColor(Theme.white);
		textPaint.setTextSize(0.09f * rawHeight);
		textPaint.setAntiAlias(true);
		
		
		
		lockedTextPaint = new Paint(textPaint);
		lockedTextPaint.setColor(Theme.gray);
		
		lockedTilePaint = new Paint();
		lockedTilePaint.setColor(Theme.grayTranslucent);
		
		parTextPaint = new Paint(textPaint);
		parTextPaint.setTextSize(0.05f * rawHeight);
		parBoxHeight = (int)(0.07f * rawHeight);
		parBoxY = levelBoxY + levelBoxHeight;
		{
			Rect rect = new Rect();
			parTextPaint.getTextBounds("A", 0, 1, rect);
			parTextY = parBoxY + (parBoxHeight + rect.height()) / 2;
		}
		smallMargin = (int)(0.01f * rawWidth);
		// levelTile, completedIcon, buttonBar and lockIcon are dereferenced here, so they must be
		// assigned before initLayout runs.
		tileW = levelTile.getWidth();
		tileH = levelTile.getHeight();
		// listX centers the tile column left of the panel. It also serves as the gap between rows
		// and the top margin under the header.
		listX = (panelX - tileW) / 2;
		listTop = headerHeight + listX;
		listLeft = listX;
		starInsetX = (int)(0.06f * tileW);
		starInsetY = (tileH - completedIcon.getHeight()) / 2;

        // The button bar is right-aligned. Replay and Play start at fixed fractions of its width.
        leaderboardX = viewWidth - buttonBar.getWidth();
        buttonY = viewHeight - buttonBar.getHeight();
        replayX = (int)(0.478f * buttonBar.getWidth()) + leaderboardX;
        playX = (int)(0.797f * buttonBar.getWidth()) + leaderboardX;
		
		titleTextSize = (int)(0.09f * rawHeight);
		bounceSpeed = (int)(0.06f * rawWidth);
		bounceMin = (int)(0.20f * rawWidth);
		bounceStart = bounceMin;
		bounceMax = viewWidth - bounceMin;
		bounceX = bounceStart;
		bounceY = bounceMax;
        hintTextSize = (int)(0.045f * rawHeight * 0.63f);
        bouncePhase = 0;

        selectedButton = -1;

		tinyPaint = new Paint(textPaint);
		tinyPaint.setTextSize(0.045f * rawHeight);
		// The board fills the panel between the level box and the button bar. boardBottom equals
		// buttonY, so a click cannot hit both the board and the button row.
		boardLeft = panelX;
		boardTop = levelBoxY + levelBoxHeight;
		boardRight = viewWidth;
		boardBottom = buttonY;
		boardWidth = boardRight - boardLeft;
		boardHeight = boardBottom - boardTop;

		// tileSize depends on the board width computed just above. Example: a board 768 px wide
		// gives 34. selectLevel and clampOffset need this value, so initLayout must run first.
		tileSize = (int)((boardRight - boardLeft) * 0.045f);
		
		tileBorderPaint = new Paint();
		tileBorderPaint.setColor(Theme.solidBlack);
		tileBorderPaint.setStyle(Paint.Style.STROKE);
		tileBorderPaint.setStrokeWidth(2);
		
		currentTilePaint = new Paint();
		currentTilePaint.setColor(Theme.blackTranslucent);
			
		shadowPaint = new Paint(textPaint);
		shadowPaint.setColor(Theme.blackAlt);
		
		titlePaint = new Paint(textPaint);
		titlePaint.setTextSize(0.12f * rawHeight);
		titleShadowPaint = new Paint(shadowPaint);
		titleShadowPaint.setTextSize(0.12f * rawHeight);

		levelTextPaint = new Paint(textPaint);
		levelTextPaint.setTextSize(0.07f * rawHeight);
		
		buttonPaint = new Paint(textPaint);
		buttonPaint.setTextSize(0.06f * rawHeight);
		
		disabledButtonPaint = new Paint(buttonPaint);
		disabledButtonPaint.setColor(Theme.darkGray);

		lockedMsgPaint = new Paint(textPaint);
		lockedMsgPaint.setTextSize(0.036f * rawHeight);
		
		// The lock icon is centered in the panel, then raised by 3% of the view height.
		lockIconX = (panelWidth - lockIcon.getWidth()) / 2 + panelX;
		lockIconY = (int)((panelHeight - lockIcon.getHeight()) / 2 + panelY - 0.030f * viewHeight);
		lockedTextX = (int)(panelWidth - lockedMsgPaint.measureText("Locked")) / 2 + panelX;
		lockedTextY = (int)(lockIconY + lockIcon.getHeight() + (0.036f * rawHeight * 1.25f));
		marketTextX = (int)(panelWidth - lockedMsgPaint.measureText("Click here to go to the Market to unlock these levels")) / 2 + panelX;
		marketTextY = (int)(lockedTextY + (0.036f * rawHeight * 1.25f));
		
        leaderboardTextX = (int)((replayX - leaderboardX -
        		buttonPaint.measureText("Leaderboards")) / 2 + leaderboardX);
        replayTextX = (int)((playX - replayX -
        		buttonPaint.measureText("Replay")) / 2 + replayX);
        playTextX = (int)((viewWidth - playX -
        		buttonPaint.measureText("Play")) / 2 + playX);
        buttonTextY = (int)((buttonBar.getHeight() + 0.06f * rawHeight) / 2 * 0.9f + buttonY);

        barPaint = new Paint();
        barPaint.setColor(Theme.primaryBlue);

        panelPaint = new Paint();
        panelPaint.setColor(Theme.primaryDark);

		// Paint to color the background with depending on level difficulty
        easyPaint = new Paint();
        easyPaint.setColor(Theme.slateTint);

        mediumPaint = new Paint();
        mediumPaint.setColor(Theme.tealTint);

        hardPaint = new Paint();
        hardPaint.setColor(Theme.rustTint);
        
     // Grid line paint
     gridLinePaint = new Paint();
     gridLinePaint.setColor(Theme.primaryBlack);
     gridLinePaint.setStrokeWidth(2.0f);
     gridLinePaint.setStyle(Paint.Style.STROKE);

        overlayPaint = new Paint();
		overlayPaint.setColor(Theme.shadowTint);
		
		lockPaint = new Paint();
		lockPaint.setColor(Theme.glowWhite);
		
		// Free up the memory
		assets = null;

	}
	
	
	/**
	 * Returns true if the given level is currently unlocked.
	 * @param levelNumber - the "number" of a level
	 */
    public final boolean isUnlocked(int levelNumber)
    {
    	if (allUnlockedFlag)
    		return true;
    	// unlockedLevels is set in initLayout, so this lookup needs initLayout to have run.
    	for (int i = 0; i < unlockedLevels.length; i++)
    		if (unlockedLevels[i] == levelNumber)
    			return true;
    	
    	return false;
    }

    /**
     * Height of the header
     */
    int headerHeight;

    /** Y position of the header bar */
	int barY;

	/** X position of the right-hand panel */
	int panelX;

	/** Y position of the right-hand panel */
	int panelY;

	/** Margin to the right of the star count */
	int rightMargin;

	/** Margin used to compute the bounce animation bounds */
	int bounceMin;

	/** Lower bound of the bounce animation */
	int bounceStart;

	/** Upper bound of the bounce animation */
	int bounceMax;
	
		/**
     * Main game loop. As long as {@link #stopped} isn't true, this loop will:
     * 	1) Wait until the target frame delay time has been achieved;
     * 	2) Update touch input, scrolling and animations;
     * 	3) Draw the level select screen.
     * 
     * The Canvas is locked and unlocked within a finally{} block.
     */
    @Override
	public final void run()
    {
    	while (!stopped)
    	{
    		// Get the current millisecond value
    	    while (System.currentTimeMillis() < nextFrameTime)
    	    {
    	    	// Do nothing, we want this frame to be held for the full interval specified
    	    }
    		frameStart = System.currentTimeMillis();
            nextFrameTime = frameStart + frameDelay;

            if (surfaceReady)
        	{
	            try
	            {
	                canvas = holder.lockCanvas(null);
	                // The canvas is locked here and unlocked in the finally{} block.
	                synchronized (holder)
	                {
	                	// This loop never increments frameCounter. The save data is reloaded only
	                	// when the counter is set to 3 from outside, and it is then reset to 0.
	                	if (frameCounter == 3)
	                	{
	                		progress.load(((MainMenuActivity)host.context).username);
	                		frameCounter = 0;
	                	}
	    				
		                touch.update();
		                scrollX += -1.0f;
		                scrollY += 2.0f;
		                
		                // Only a drag that began on the list, left of the panel and below the
		                // header, sets the scroll velocity. The velocity then decays by the
		                // friction each frame. Example: 20 falls to about 5 after 10 frames at
		                // 0.87, and values under 0.09 snap to 0.
		                if (touch.dragging &&
		                	touch.pressX < panelX &&
		                	touch.pressY > headerHeight)
		                	velocity = touch.velocityY;
		                velocity *= friction;
		                if (Math.abs(velocity) < 0.09f)
		                	velocity = 0;
		                // scrollPos is an int, so the compound assignment casts the sum back to
		                // int and truncates toward zero. The fractional part of the velocity is
		                // dropped each frame.
		                scrollPos += velocity;
		                if (scrollPos < scrollMin)
		                {
		                	scrollPos = scrollMin;
		                	velocity = 0;
		                }
		                if (scrollPos > scrollMax)
		                {
		                	scrollPos = scrollMax;
		                	velocity = 0;
		                }
		                // The board can be dragged only on an unlocked level, and only by a press
		                // that began inside the board. The offset is clamped after every step.
		                if (isUnlocked(level.number) && touch.dragging && touch.pressX > boardLeft && touch.pressY > boardTop &&
		                	touch.pressX < boardRight && touch.pressY < boardBottom)
		            	{
		                	offsetX += touch.deltaX;
		                	offsetY += touch.deltaY;
		                	clampOffset();
		            	}

		            	if (touch.clicked)
		                {
		            		// A click on the board sends the same message as the Play button.
		            		// Because boardBottom equals buttonY, this test and the Play test
		            		// below never both match.
		            		if (touch.pressX > boardLeft && touch.pressY > boardTop &&
		            			touch.pressX < boardRight && touch.pressY < boardBottom)
		                	{
		            			selectedButton = 2;
		                		handler.sendEmptyMessage(101);
		                	}
		                    if (touch.x > playX && touch.y > buttonY)
		                    {
		                    	selectedButton = 2;
		                    	handler.sendEmptyMessage(101);
		                    }
		                    else if (isUnlocked(level.number))
		                    {
			                    if (touch.x > replayX && touch.y > buttonY)
			                    {
			                    	// Replay needs an unlocked level with a non-zero score.
			                    	if (score.stars > 0)
			                    	{
				                    	selectedButton = 1;
			                    		handler.sendEmptyMessage(102);
			                    	}
			                    }
			                    else if (touch.x > leaderboardX && touch.y > buttonY)
			                    {
			                    	selectedButton = 0;
			                    	handler.sendEmptyMessage(103);
			                    }
		                    }
		                    // Rows are separated by a gap of listX, so with a non-negative gap at
		                    // most one row matches a click. That row's level is then selected,
		                    // counting from 1.
		                    if (touch.x < listLeft + tileW &&
		                    	touch.x > listLeft &&
		                    	touch.y > headerHeight)
		                    	for (int i = 0; i < rowOffsets.length; i++)
		                    	{
		                    		if (touch.y > rowOffsets[i] + scrollPos &&
		                    			touch.y < rowOffsets[i] + scrollPos + tileH)
		                    		{
			                    		selectLevel(i+1);
		                    		}
		                    	}
		                }
		            	
		                // The fade moves by 30 per frame and is clamped to 0..255. Each direction
		                // switches itself off once it reaches its end.
		                if (fadingOut)
		                {
		                	fadeAlpha -= 30;
		                	if (fadeAlpha <= 0)
		                	{
		                		fadeAlpha = 0;
		                		fadingOut = false;
		                	}
		                	fadePaint.setAlpha(fadeAlpha);
		                }
		                if (fadingIn)
		                {
		                	fadeAlpha += 30;
		                	if (fadeAlpha >= 255)
		                	{
		                		fadeAlpha = 255;
		                		fadingIn = false;
		                	}
		                	fadePaint.setAlpha(fadeAlpha);
		                }

		                // Advance the bounce animation
		                if (bouncePhase == 0)
		                {
		                	bounceX += bounceSpeed;
		                	if (bounceX > bounceMax)
		                	{
		                		bounceX = bounceMax;
		                		bouncePhase++;
		                	}
		                }
		                else if (bouncePhase == 1)
		                {
		                	bounceX -= bounceSpeed;
		                	if (bounceX < bounceStart)
		                	{
		                		bounceX = bounceStart;
		                		bouncePhase++;
		                	}
		                }
		                else if (bouncePhase == 2)
		                {
		                	bounceY -= bounceSpeed;
		                	if (bounceY < bounceStart)
		                	{
		                		bounceY = bounceStart;
		                		bouncePhase++;
		                	}
		                }
		                else if (bouncePhase == 3)
		                {
		                	bounceY += bounceSpeed;
		                	if (bounceY > bounceMax)
		                	{
		                		bounceY = bounceMax;
		                		bouncePhase = 0;
		                	}
		                }
		                
		                
	    				
	                    // Draw the frame
	                    if (canvas != null)
	                    {
	                    	int rawWidth2 = viewWidth;
	                    	
	                    	canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
	                    	
	                    	// Draw the background
	                    	canvas.drawARGB(0xff, 0, 0, 0);
	                    	// Moves each scroll offset into the range from minus one bitmap size
	                    	// up to 0, so tiling starts at or before the top-left corner.
	                    	while (scrollX > 0)
	                    		scrollX -= background.getWidth();
	                    	while (scrollY > 0)
	                    		scrollY -= background.getHeight();

	                    	for (drawX = scrollX; drawX < viewWidth; drawX += background.getWidth())
	                    	{
	                    		canvas.drawBitmap(background, drawX, scrollY, null);
	                    		for (drawY = scrollY; drawY < viewHeight; drawY += background.getHeight())
	                    			canvas.drawBitmap(background, drawX, drawY, null);
	                    	}

	        				for (int i = 0; i < listLength; i++)
	        				{
	        					// The level's stars value picks the difficulty color: 0, 1 or 2.
	        					// Any other value leaves tilePaint as it was last set.
	        					switch (levelSet.getLevel(i+1).difficulty)
	        					{
	        					case 0:
	        						tilePaint = easyPaint; break;
	        					case 1:
	        						tilePaint = mediumPaint; break;
	        					case 2:
	        						tilePaint = hardPaint; break;
	        					}
	
	        					// The current level is highlighted whether it is locked or not.
	        					if (i+1 == currentLevelIndex)
	        					{
	        						activeTilePaint = currentTilePaint;
	        						activeTextPaint = textPaint;
	        					}
	        					else if (isUnlocked(levelSet.getLevel(i+1).number))
	        					{
	        						activeTilePaint = tilePaint;
	        						activeTextPaint = textPaint;
	        					}
	        					else
	        					{
	        						activeTilePaint = lockedTilePaint;
	        						activeTextPaint = lockedTextPaint;
	        					}
	        					
	        					// The saved score is compared against par. A non-zero score at or
	        					// under par shows the star icon, a score above par shows the
	        					// completed icon, and 0 shows nothing. Example: with par 12, 10
	        					// shows a star and 15 shows completed.
	        					int flag = -1;
	        					int stars = progress.getLevel(levelSet.getLevel(i+1).number).stars;
	        					if (stars <= levelSet.getLevel(i+1).timeLimit &&
	        						stars != 0)
	        						flag = 0;
	        					else if (stars > 0)
	        						flag = 1;
	        					else flag = 2;
	        					
	        					int levelX = listLeft, levelY = rowOffsets[i] + scrollPos;
	        					String levelNumber = "Level " + (i+1);
	        					// This local textPaint shadows the field of the same name for the
	        					// rest of the loop body.
	        					Paint paint = activeTilePaint, textPaint = activeTextPaint;
	        					// Skips tiles that lie fully outside the view.
	        					if (!(levelX >= viewWidth ||
	        						levelX + tileW <= 0 ||
	        						levelY >= viewHeight ||
	        						levelY + tileH <= 0))
	        					{	
	            					canvas.drawRect(levelX, levelY, levelX + tileW, levelY + tileH, paint);        				
	        						canvas.drawBitmap(levelTile, levelX, levelY, null);
	        						
	        						canvas.drawRect(levelX, levelY, levelX + tileW, levelY + tileH, tileBorderPaint);
	        						// The shadow is the same text offset by 2 px, drawn first so
	        						// the main text sits on top.
	        						canvas.drawText(
	        								levelNumber,
	        								(tileW - textPaint.measureText(levelNumber)) / 2 + levelX + 2,
	            							(int)((tileH + textPaint.getTextSize()) / 2 * 0.90 + levelY + 2),
	            							shadowPaint);
	        						canvas.drawText(
	        								levelNumber,
	        								(tileW - textPaint.measureText(levelNumber)) / 2 + levelX,
		        							(int)((tileH + textPaint.getTextSize()) / 2 * 0.90 + levelY),
		        							textPaint);
	        						if (flag == 0)
	        							canvas.drawBitmap(starIcon, starInsetX + levelX, starInsetY + levelY, null);
		        					else if (flag == 1)
		        						canvas.drawBitmap(completedIcon, starInsetX + levelX, starInsetY + levelY, null);
	        					}	
	        				}
	        				
	        				// Draw the panel
	        				canvas.drawRect(panelX, panelY, panelX + panelWidth, panelY + panelHeight, panelPaint);

	        				// Draw the sub-panel to hold the level data
	    					canvas.drawRect(levelBoxX, levelBoxY, levelBoxX + levelBoxWidth, levelBoxY + levelBoxHeight, barPaint);

	    					// Draw the level number
	    					canvas.drawText(
	    							"Level " + (currentLevelIndex),
	    							levelTextX,
	    	    					levelTextY,
	    	    					levelTextPaint);

	    					// Draw the difficulty
	        				String difficulty = "";
	        				// Uses the same stars-to-difficulty mapping as the tile colors. Any
	        				// other value leaves an empty label.
	        				switch (levelSet.getLevel(currentLevelIndex).difficulty)
	        				{
	        				case 0:
	        					difficulty = "Easy";
	        					break;
	        				case 1:
	        					difficulty = "Medium";
	        					break;
	        				case 2:
	        					difficulty = "Hard";
	        					break;
	        				}
	        				int instLeft = (int)((levelBoxWidth - levelTextPaint.measureText(difficulty)) / 2);
	    					canvas.drawText(
	    							difficulty,
	    							instLeft + levelBoxX,
	    	    					levelTextY,
	    	    					levelTextPaint);
	    					// And finally, draw the number of stars:
	    					int w = (int)(rawWidth2 - levelTextPaint.measureText(score.stars + "") - rightMargin);
	    					// The score is right-aligned against the view edge, and only drawn
	    					// when it is non-zero.
	    					if (score.stars > 0)
	        					canvas.drawText(
	        							score.stars + "",
	        							w,
	        	    					levelTextY,
	        	    					levelTextPaint);
	    					
	    					
	                    	// drawBoard replaces the clip and resets it to the full view when it
	                    	// ends, so everything drawn after it is not clipped to the board.
	                    	drawBoard(canvas);
	                    	
	                    	// Draw the Level's par				
	    					String parString = "Level Par " + levelSet.getLevel(currentLevelIndex).timeLimit;
	    					// The par box is right-aligned, and its width follows the measured
	    					// text.
	    					parTextX = (int)(rawWidth2 - parTextPaint.measureText(parString) - smallMargin);
	    					parBoxX = parTextX - smallMargin;
	    					
	    					//Draw background for the Par text:
	    					canvas.drawRect(parBoxX, parBoxY, rawWidth2, parBoxY + parBoxHeight, barPaint);
	    	                //Draw the Par text:
	    					canvas.drawText(parString, parTextX, parTextY, parTextPaint);
	    					
	                    	// Draw the bottom bar
	                        canvas.drawBitmap(buttonBar, leaderboardX, buttonY, null);
	                        

	                        switch (selectedButton)
	                        {
	                        case 0: // leaderboard highlighted
	                        	canvas.drawRect(leaderboardX, buttonY, replayX, viewHeight, shadowPaint); break;
	                        case 1: // replay highlighted
	                        	canvas.drawRect(replayX, buttonY, playX, viewHeight, shadowPaint); break;
	                        case 2: // play highlighted
	                        	canvas.drawRect(playX, buttonY, rawWidth2, viewHeight, shadowPaint); break;
	                        }
	                        // Draw the text over the bottom bar
		                        tilePaint = buttonPaint;
		                        // Leaderboards is greyed on a locked level, and Replay is greyed
		                        // when the score is 0. Play is always drawn enabled.
		                        if (!isUnlocked(level.number))
		                            tilePaint = disabledButtonPaint;
		                    	canvas.drawText(
		                    			"Leaderboards",
		                    			leaderboardTextX,
			                        	buttonTextY,
			                        	tilePaint);
	                    	canvas.drawText(
	                    			"Replay",
	                    			replayTextX,
		                        	buttonTextY,
		                        	(score.stars == 0? disabledButtonPaint : tilePaint));

	                    	canvas.drawText(
	                    			"Play",
	                    			playTextX,
		                        	buttonTextY,
		                        	buttonPaint);
	                        
	                        // Draw the header panel
		    				canvas.drawRect(0, 0, viewWidth, headerHeight, panelPaint);
	    	    				
	    					// Draw the header bar to hold the title
	    					canvas.drawRect(0, barY, viewWidth, barY + barHeight, barPaint);
	    					
	        				canvas.drawText(
	        						titleText,
			                        titleX + 2,
			                        titleY + 2,
			                        titleShadowPaint);
	    					canvas.drawText(
	    							titleText,
	    							titleX,
			                        titleY,
			                        titlePaint);

		    				canvas.drawLine(0, headerHeight, viewWidth, headerHeight, gridLinePaint);
		    				canvas.drawLine(panelX, headerHeight, panelX, viewHeight, gridLinePaint);
		    				canvas.drawLine(leaderboardX, buttonY, viewWidth, buttonY, gridLinePaint);
		    				canvas.drawLine(replayX, buttonY, replayX, viewHeight, gridLinePaint);
		    				canvas.drawLine(playX, buttonY, playX, viewHeight, gridLinePaint);

	                    	// Only the alpha of fadePaint is used here. The overlay color is
	                    	// black, and it covers everything drawn before it.
	                    	if (fadeAlpha != 0)
	                    		canvas.drawARGB(fadePaint.getAlpha(), 0, 0, 0);
	                    }
	                }
	            }
	            finally
	            {
	                // Always post the locked canvas back to the surface
	                if (canvas != null)
	                {
	                    // Posting in finally keeps the surface unlocked even if drawing throws.
	                    // The canvas field is cleared so the next frame starts from null.
	                    holder.unlockCanvasAndPost(canvas);
		                canvas = null;
	                }
	            }
        	}
            else // This is a Thread, so it's okay to poll that the Surface hasn't been created yet
            try
        	{
        		// Waits about 11.6 days (999,999,999 ms) until interrupt() wakes the thread. The
        		// exception is swallowed, and the loop then re-checks stopped and surfaceReady.
        		Thread.sleep(999999999L);
        	}
            catch (InterruptedException e)
        	{}
    	}
    	// Clean up
        host.context = null;
    }
}

/*
 * Draws the leaderboard for one level at about 30 frames per second and turns touches into
 * scrolling. layout must run before the first frame: it derives every size from the screen,
 * creates and starts the RecordsThread that supplies rows, and sets ready last. Each frame, run
 * holds the surfaceHolder lock while it updates the touch tracker, eases or flings scrollY, asks
 * records for the visible range once scrolling stops, and draws the rows, loading bar, sidebar,
 * header and optional Show My Score popup. entryCount stays -1 until a count arrives, and a null
 * name marks a row not yet loaded.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelredex.arrangeescape.RecordsThread;
import com.pelredex.arrangeescape.Theme;
import com.pelredex.arrangeescape.TouchTracker;
import game.core.Chapter;
import game.core.Level;

/**
 * Thread that draws the score list of a level and scrolls it in response to
 * touch input.
 */
public final class RenderThread extends Thread {
    public int viewWidth;
    public int viewHeight;
    final GameSurfaceView host;
    /**
     * Set last in layout; until then, frames draw only the black fill.
     */
    public boolean ready = false;
    public boolean startPending = true;
    /**
     * Checked once per loop; setting it ends run, which then sets the records worker's stopped
     * flag.
     */
    public boolean stopped = false;
    /**
     * While false, run sleeps instead of drawing and resumes only when the thread is interrupted.
     */
    public boolean surfaceReady;
    public Level level;
    /**
     * Indexed by zero-based row. playerNames and playerScores are replaced together by
     * setEntryCount, and a null name means that row has not been loaded.
     */
    public String[] playerNames;
    public int[] playerScores;
    public boolean wasPaused = false;
    public boolean finished = false;
    public boolean pauseRequested = false;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas = null;
    private int fps = 30; // frames per second
    /**
     * Integer division gives 33 ms, so the loop runs at about 30.3 frames per second.
     */
    private int frameDelay = 1000 / fps; // millis per frame
    /**
     * Starts at 0, so the first frame does not wait.
     */
    private long nextFrameTime;
    private long frameStart;
    private Handler handler;
    int pulseAlpha = 0;
    int pulseCounter = 0;
    public boolean animating = true;
    public Context context;
    public Chapter chapter;
    public int currentLevel;
    Paint highlightPaint;
    Paint backgroundPaint;
    Paint linePaint;
    Paint titlePaint;
    Paint titleShadowPaint;
    Paint rowPaint;
    Paint loadingPaint;
    Paint arrowPaint;
    Paint arrowShadowPaint;
    Paint rowTextPaint;
    int titleX;
    int titleY;
    int rowHeight;
    int rowTextBaseline;
    int numberX;
    int rowTextX;
    int numberPadding;
    int margin;
    int listRight;
    int scrollbarTop;
    int headerHeight;
    int scrollbarHeight;
    int bottomBarHeight;
    int sidebarWidth;
    int shortSide;
    int longSide;
    int indicatorX;
    int indicatorY;
    int indicatorY2;
    int indicatorY3;
    int indicatorSize;
    int indicatorGap;

    int loadingLeft;
    int loadingRight;
    int scrollMin;
    int scrollMax;
    int scrollStep;
    int loadingBaseline;
    int loadingPhase;
    /**
     * -1 means the count is not known yet; layout sets it to -1 and setEntryCount replaces it.
     */
    public int entryCount;
    /**
     * Screen y of the top of row 0. maxScrollY, the header height, shows row 0 just below the
     * header, and smaller values show later rows.
     */
    int scrollY;
    int minScrollY;
    int maxScrollY;
    /**
     * Any value above maxScrollY means there is no scroll target; maxScrollY + 1 is used for that.
     */
    int targetScrollY;
    float friction;
    float velocity;
    float maxVelocity;

    int upButtonLeft, upButtonTop, upButtonRight, upButtonBottom;
    int downButtonLeft, downButtonTop, downButtonRight, downButtonBottom;
    Path upArrowPath;
    Path downArrowPath;
    Path upArrowShadowPath;
    Path downArrowShadowPath;

    int panelWidth;
    public boolean showingScore;
    public RecordsThread records;
    TouchTracker touch;
    public int selectedRow;
    /**
     * Set after a range request so that only one is made per stop; any nonzero velocity clears it.
     */
    boolean rangeRequested = false;
    boolean loading = false;
    AssetManager assets;
    String rowLabel;
    int rowY;
    /**
     * When true, range requests ask for at least 50 rows rather than just the visible ones.
     */
    boolean fastLoad = true;
    int showScoreLeft;
    int showScoreTop;
    int showScoreWidth;
    int showScoreHeight;
    int showScoreTextX;
    int showScoreTextY;

    /**
     * Stores the context on the host view rather than on this thread; layout later reads the
     * assets through host.context.
     */
    public RenderThread(GameSurfaceView host, SurfaceHolder surfaceHolder,
            Context context, Handler handler) {
        super();
        this.host = host;
        this.surfaceHolder = surfaceHolder;
        this.handler = handler;
        this.host.context = context;
    }

    /**
     * Scrolls the list so that a particular row number is at the top.
     * 
     * @param rowNumber - the row number to scroll to
     */
    public final void scrollToRow(int rowNumber) {
        // rowNumber is one-based. With maxScrollY 129 and rowHeight 57, row 3 gives 129 - 2*57 =
        // 15, which puts zero-based row 2 at 2*57 + 15 = 129, right under the header; run then
        // eases toward that target.
        this.targetScrollY = this.maxScrollY - ((rowNumber - 1) * this.rowHeight);
        // Rows near the end cannot reach the top, so the target stops at the lowest scroll, which
        // shows the last row at the bottom.
        if (this.targetScrollY < this.minScrollY) {
            this.targetScrollY = this.minScrollY;
        }
    }

    public final void setViewSize(int width, int height) {
        // Takes the same lock as a frame in progress, so the size never changes in the middle of
        // drawing. Only these two fields change; no layout value is recomputed.
        synchronized (this.surfaceHolder) {
            if (this.viewWidth != width || this.viewHeight != height) {
                this.viewWidth = width;
                this.viewHeight = height;
            }
        }
    }

    public final boolean handleTouch(MotionEvent motion) {
        this.touch.handleEvent(motion);
        return true;
    }

    /**
     * Sets the number of leaderboard entries to the specified count
     */
    public final void setEntryCount(int count) {
        // Passing the current count does nothing. count must not be negative, since it sizes the
        // new arrays.
        int oldCount = this.entryCount;
        if (oldCount != count) {
            // From a known count, the arrays are reallocated keeping the first min(old, new) rows.
            // Going from 10 to 25 keeps rows 0 to 9 and leaves 10 to 24 null, so those show as not
            // loaded.
            if (oldCount >= 0) {
                this.entryCount = count;
                String[] playerNames = new String[count];
                int[] playerScores = new int[count];
                System.arraycopy(this.playerNames, 0, playerNames, 0,
                        Math.min(oldCount, count));
                System.arraycopy(this.playerScores, 0, playerScores, 0,
                        Math.min(oldCount, count));
                this.playerNames = playerNames;
                this.playerScores = playerScores;
            } else {
                // From -1 there is nothing to keep, so both arrays start empty.
                this.entryCount = count;
                this.playerNames = new String[entryCount];
                this.playerScores = new int[entryCount];
            }
            // Lowest scroll that still fills the screen. With viewHeight 720, rowHeight 57 and 100
            // entries, -4980 places row 99 from 663 to 720.
            this.minScrollY = this.viewHeight - (this.entryCount * this.rowHeight);
        }
    }

    public final void layout(int screenWidth, int screenHeight) {
        // initialize variables
        this.showingScore = false;
        // The count is unknown again for this level; run shows the loading bar while records is
        // busy and this stays -1.
        this.entryCount = -1;
        // A fresh worker is created for this level's number, and the count request is made before
        // records.start further down.
        this.records = new RecordsThread(this, level.number);
        this.records.requestCount();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // shortSide is the largest 16:9 height that fits: 1280x720 gives 720, 1280x800 also 720,
        // and 1024x768 gives 576. longSide is the matching width, and most sizes below are
        // fractions of these two; the examples use 1280x720.
        shortSide = (viewWidth * 9 / 16);
        if (shortSide > viewHeight) {
            shortSide = viewHeight;
        }

        longSide = shortSide * 16 / 9;
        // TouchTracker gets 2 % of longSide, which is 25 for a width of 1280.
        this.touch = new TouchTracker((int) (longSide * 0.02f));
        titlePaint = new Paint();
        headerHeight = (int) (shortSide * 0.18f);

        assets = this.host.context.getAssets();
        // If the font cannot be loaded, the exception is swallowed and titlePaint keeps the
        // default typeface. Paints copied from it later inherit whichever face it has.
        try {
            Typeface typeFace = Typeface.createFromAsset(assets,
                    "Cantarell-Bold.ttf");
            titlePaint.setTypeface(typeFace);
        } catch (Exception e) {
        }
        titleX = (int) (longSide * .03f);
        titleY = (int) (shortSide * .12f);
        headerHeight = (int) (shortSide * 0.18f);

        // top bar settings
        scrollbarHeight = (int) (shortSide * 0.135f);
        // Centers the bar in the header: with a header of 129 and a bar of 97, the top is 16, and
        // margin reuses that gap.
        scrollbarTop = (headerHeight - scrollbarHeight) / 2;

        // scrollbar settings
        margin = (headerHeight - scrollbarHeight) / 2;
        // Right end of the title bar area: 1280 - 64 - 32 = 1184. In run, taps in the header to
        // the right of it open the popup.
        listRight = (int) (longSide - (longSide * 0.05f) - (margin * 2));

        indicatorSize = (int) (longSide * .012f);
        // Centers the indicator squares between listRight and the right edge: 1184 + (1280 - 1184
        // - 15) / 2 = 1224.
        indicatorX = listRight
                + ((viewWidth - listRight - indicatorSize) / 2);

        indicatorGap = (int) (shortSide * 0.016f);
        // Centers three squares and two gaps in the header: (129 - (45 + 22)) / 2 = 31, then 57
        // and 83.
        indicatorY = (headerHeight - ((indicatorSize * 3) + (indicatorGap * 2))) / 2;
        indicatorY2 = indicatorY + indicatorSize + indicatorGap;
        indicatorY3 = indicatorY2 + indicatorSize + indicatorGap;

        // right sidebar settings
        sidebarWidth = (int) (longSide * 0.1f);
        // The sidebar below the header is split into two buttons with a margin gap between them;
        // at 720 high, up runs from 145 to 416 and down from 432 to 704.
        upButtonLeft = viewWidth - sidebarWidth + margin;
        upButtonTop = headerHeight + margin;
        upButtonRight = viewWidth;
        upButtonBottom = headerHeight + ((viewHeight - headerHeight) / 2)
                - (margin / 2);
        downButtonLeft = viewWidth - sidebarWidth + margin;
        downButtonTop = headerHeight + ((viewHeight - headerHeight) / 2)
                + (margin / 2);
        downButtonRight = viewWidth;
        downButtonBottom = viewHeight - margin;
        // Arrow size follows the view size, while both arrows are centered using the up button's
        // width and height.
        float arrowWidth = viewWidth * .037f;
        float arrowHeight = viewHeight * .100f;
        float buttonWidth = viewWidth - upButtonLeft;
        float buttonHeight = upButtonBottom - upButtonTop;

        // bottom bar settings
        bottomBarHeight = (int) (shortSide * 0.09f);
        scrollStep = (int) (longSide * .06f);
        panelWidth = (int) (longSide * .1f);
        scrollMin = panelWidth;
        // The loading bar spans 128 to 1024, one panel width in from the left edge and from the
        // sidebar.
        scrollMax = viewWidth - sidebarWidth - panelWidth;
        loadingLeft = scrollMin;
        loadingRight = scrollMax;
        loadingBaseline = (int) (shortSide * 0.045f * 0.63f);
        loadingPhase = 0;
        // up arrow
        upArrowPath = new Path();
        // Triangle with its apex at the top center and its base arrowHeight below, centered in the
        // up button.
        upArrowPath.moveTo(upButtonLeft + (buttonWidth / 2.0f),
                upButtonTop + ((buttonHeight - arrowHeight) / 2.0f));
        upArrowPath.lineTo(upButtonLeft + (buttonWidth + arrowWidth) / 2.0f,
                upButtonTop + ((buttonHeight + arrowHeight) / 2.0f));
        upArrowPath.lineTo(upButtonLeft + (buttonWidth - arrowWidth) / 2.0f,
                upButtonTop + ((buttonHeight + arrowHeight) / 2.0f));
        upArrowPath.lineTo(upButtonLeft + (buttonWidth / 2.0f),
                upButtonTop + ((buttonHeight - arrowHeight) / 2.0f));
        upArrowPath.close();
        // up arrow shadow
        upArrowShadowPath = new Path();
        // The same triangle shifted 2 px right and down, drawn first as a drop shadow.
        upArrowShadowPath.moveTo(upButtonLeft + 2 + (buttonWidth / 2.0f),
                upButtonTop + 2 + ((buttonHeight - arrowHeight) / 2.0f));
        upArrowShadowPath.lineTo(upButtonLeft + 2 + (buttonWidth + arrowWidth)
                / 2.0f,
                upButtonTop + 2 + ((buttonHeight + arrowHeight) / 2.0f));
        upArrowShadowPath.lineTo(upButtonLeft + 2 + (buttonWidth - arrowWidth)
                / 2.0f,
                upButtonTop + 2 + ((buttonHeight + arrowHeight) / 2.0f));
        upArrowShadowPath.lineTo(upButtonLeft + 2 + (buttonWidth / 2.0f),
                upButtonTop + 2 + (buttonHeight - arrowHeight) / 2.0f);
        upArrowShadowPath.close();
        // down arrow
        downArrowPath = new Path();
        // Mirror of the up arrow, with the base on top and the apex at the bottom center of the
        // down button.
        downArrowPath.moveTo(downButtonLeft + (buttonWidth / 2.0f),
                downButtonTop + (buttonHeight + arrowHeight) / 2.0f);
        downArrowPath.lineTo(downButtonLeft + (buttonWidth - arrowWidth) / 2.0f,
                downButtonTop + (buttonHeight - arrowHeight) / 2.0f);
        downArrowPath.lineTo(downButtonLeft + (buttonWidth + arrowWidth) / 2.0f,
                downButtonTop + (buttonHeight - arrowHeight) / 2.0f);
        downArrowPath.lineTo(downButtonLeft + (buttonWidth / 2.0f),
                downButtonTop + (buttonHeight + arrowHeight) / 2.0f);
        downArrowPath.close();
        // down arrow shadow
        downArrowShadowPath = new Path();
        downArrowShadowPath.moveTo(downButtonLeft + 2 + (buttonWidth / 2.0f),
                downButtonTop + 2 + (buttonHeight + arrowHeight) / 2.0f);
        downArrowShadowPath.lineTo(downButtonLeft + 2 + (buttonWidth - arrowWidth)
                / 2.0f,
                downButtonTop + 2 + (buttonHeight - arrowHeight) / 2.0f);
        downArrowShadowPath.lineTo(2 + downButtonLeft + (buttonWidth + arrowWidth)
                / 2.0f,
                downButtonTop + 2 + (buttonHeight - arrowHeight) / 2.0f);
        downArrowShadowPath.lineTo(downButtonLeft + (buttonWidth / 2.0f) + 2,
                downButtonTop + 2 + (buttonHeight + arrowHeight) / 2.0f);
        downArrowShadowPath.close();

        // At 720 high, rows are 57 px tall and text sits 43 px below each row's top.
        rowHeight = (int) (shortSide * 0.08f);
        rowTextBaseline = (int) (shortSide * 0.067f * 0.9f);
        rowTextX = (int) (longSide * .005f);
        numberPadding = (int) (longSide * .005f);

        records.start();

        this.maxScrollY = headerHeight;
        // No scroll target yet, and scrollY starts with row 0 directly under the header.
        this.targetScrollY = (maxScrollY + 1);
        this.scrollY = maxScrollY;
        // With entryCount still -1, this is viewHeight + rowHeight, above maxScrollY, so run's two
        // clamps keep scrollY at maxScrollY. The same happens whenever every row fits on screen.
        this.minScrollY = viewHeight - (this.entryCount * this.rowHeight);
        // Velocity keeps 87 % of itself each frame, and maxVelocity is half the view height per
        // frame, 360 for 720.
        this.friction = 0.87f;
        this.velocity = 0;
        this.maxVelocity = viewHeight * 0.5f;

        // title paint
        titlePaint.setTextSize(shortSide * 0.09f);
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(Theme.pureWhite);
        // Copies of titlePaint keep its typeface and anti-aliasing and change only size and color.
        titleShadowPaint = new Paint(titlePaint);
        titleShadowPaint.setTextSize(shortSide * 0.09f);
        titleShadowPaint.setColor(Theme.blackText);
        rowTextPaint = new Paint(titlePaint);
        rowTextPaint.setTextSize(shortSide * 0.067f);

        // highlight paint
        highlightPaint = new Paint();
        highlightPaint.setColor(Theme.secondaryBlue);

        // background paint
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Theme.secondaryDark);

        // line paint
        linePaint = new Paint();
        linePaint.setColor(Theme.secondaryBlack);
        linePaint.setStrokeWidth(2.0f);
        linePaint.setStyle(Paint.Style.STROKE);

        // arrow paint
        arrowPaint = new Paint();
        arrowPaint.setColor(Theme.pureWhite);
        arrowPaint.setAntiAlias(true);
        arrowShadowPaint = new Paint();
        arrowShadowPaint.setColor(Theme.blackText);
        arrowShadowPaint.setAntiAlias(true);

        // loading graphics
        loadingPaint = new Paint(titlePaint);
        loadingPaint.setTextSize(shortSide * 0.045f);

        // show score button
        showScoreLeft = (int) (longSide * 0.5f);
        showScoreTop = headerHeight;
        showScoreWidth = (int) (longSide * 0.49f);
        showScoreHeight = (int) (shortSide * 0.15f);
        // Centers the label horizontally in the popup box, which covers the right half just under
        // the header.
        showScoreTextX = (int) (showScoreWidth - titlePaint.measureText("Show My Score")) / 2 + showScoreLeft;
        Rect rect = new Rect();
        titlePaint.getTextBounds("A", 0, 1, rect);
        // The height of "A" serves as the cap height to center the text vertically in the box.
        showScoreTextY = headerHeight + ((showScoreHeight + rect.height()) / 2);
        assets = null;
        // Set last so that run never draws with sizes or paints that are not yet set.
        ready = true;
    }

    /**
     * Each frame waits for its deadline, then either sleeps while surfaceReady is false, or locks
     * the canvas, updates input, scroll and loading state, and draws.
     */
    @Override
    public final void run() {
        // main loop
        while (!stopped) {
            // wait until the next frame should be drawn
            while (System.currentTimeMillis() < nextFrameTime) {
            }
            // The next deadline counts from this frame's start, so a slow frame delays the later
            // ones instead of being made up.
            frameStart = System.currentTimeMillis();
            nextFrameTime = frameStart + frameDelay;
            if (!surfaceReady) {
                try {
                    // 999999999 ms is about 11.6 days, so in practice the thread waits here until
                    // interrupted and then rechecks surfaceReady.
                    sleep(999999999);
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    // lockCanvas can return null; the state updates below still run, and only
                    // drawing and unlocking are skipped.
                    canvas = surfaceHolder.lockCanvas(null);
                    // Same lock as setViewSize, so a size change waits for the frame to finish.
                    synchronized (surfaceHolder) {

                        // Updated once per frame, before any touch flag is read.
                        touch.update();

                        // Eases toward the target by halving the gap each frame with integer
                        // division: from 129 toward 15 it goes 72, 44, 30, 23, 19, 17, then snaps
                        // to 15 once within 3 px and clears the target. Velocity is zeroed so that
                        // a fling cannot fight the easing.
                        if (targetScrollY <= maxScrollY) {
                            scrollY = scrollY - ((scrollY - targetScrollY) / 2);
                            velocity = 0;
                            if (Math.abs(scrollY - targetScrollY) < 3) {
                                scrollY = targetScrollY;
                                targetScrollY = (maxScrollY + 1);
                            }
                        }
                        // While the popup is open, any press closes it, and a press inside the box
                        // first calls requestIndex on records.
                        if (showingScore) {
                            if (this.touch.down) {
                                if (this.touch.pressX > showScoreLeft
                                        && this.touch.pressY > showScoreTop
                                        && this.touch.pressX < showScoreLeft + showScoreWidth
                                        && this.touch.pressY < showScoreTop + showScoreHeight) {
                                    this.records.requestIndex();
                                    this.showingScore = false;
                                } else {
                                    this.showingScore = false;
                                }
                            }
                        } else {
                            // Dragging in the list area, below the header and left of the sidebar,
                            // takes the tracker's vertical velocity directly.
                            if (touch.down && touch.pressX < viewWidth - sidebarWidth
                                    && touch.pressY > headerHeight) {
                                velocity = touch.velocityY;
                            }
                            // A tap in the header to the right of listRight, on the indicator
                            // squares, opens the popup.
                            if (touch.clicked && touch.pressY < headerHeight
                                    && touch.pressX > listRight) {
                                showingScore = true;
                            }
                            // Holding a press that started and stays in the sidebar below the
                            // header scrolls at maxVelocity. The upper half gives positive
                            // velocity, moving rows down toward earlier entries, and the lower
                            // half gives negative velocity.
                            if (touch.down && touch.x > viewWidth - sidebarWidth
                                    && touch.y > headerHeight
                                    && touch.pressX > viewWidth - sidebarWidth
                                    && touch.pressY > headerHeight) {
                                if (touch.y < headerHeight
                                        + ((viewHeight - headerHeight) / 2)) {
                                    velocity = maxVelocity;
                                } else {
                                    velocity = -maxVelocity;
                                }
                            }
                        }
                        // Friction applies to every velocity, so a held sidebar button moves 0.87
                        // * 360 = 313 px per frame on a 720 screen. A released fling of 100 falls
                        // under 0.09 and is zeroed after about 51 frames.
                        velocity = velocity * friction;
                        if (Math.abs(velocity) < 0.09f) {
                            velocity = 0.0f;
                        }
                        // The float sum is cast back to int, so its fraction is dropped each
                        // frame.
                        scrollY += velocity;

                        // Min is clamped first and max second, so when minScrollY exceeds
                        // maxScrollY the list stays at maxScrollY.
                        if (scrollY < minScrollY) {
                            scrollY = minScrollY;
                            velocity = 0.0f;
                        }
                        if (scrollY > maxScrollY) {
                            scrollY = maxScrollY;
                            velocity = 0.0f;
                        }

                        // Once the list has stopped and the finger has been up for more than 5
                        // frames, requests rows starting at the first visible row. With scrollY
                        // -441 and rowHeight 57, the start is (129 + 441) / 57 = 10 and the
                        // visible length is (720 + 441) / 57 + 1 = 21, raised to 50 with fastLoad.
                        if (!rangeRequested && velocity == 0.0f && touch.framesUp > 5) {
                            if (fastLoad) {
                                int length = ((viewHeight - scrollY) / rowHeight) + 1;
                                if (length < 50) {
                                    length = 50;
                                }
                                records.requestRange((maxScrollY - scrollY) / rowHeight, length);
                            } else {
                                records.requestRange((maxScrollY - scrollY) / rowHeight,
                                        ((viewHeight - scrollY) / rowHeight) + 1);
                            }
                            rangeRequested = true;
                        } else if (velocity != 0.0f) {
                            rangeRequested = false;
                        }

                        // drawing code
                        pulseCounter += 10;
                        // Folding pulseCounter % 510 at 255 makes a triangle wave that climbs from
                        // 0 to 250 and back down, repeating every 51 frames, about 1.7 s.
                        pulseAlpha = pulseCounter % 510;
                        if (pulseAlpha > 255) {
                            pulseAlpha = 510 - pulseAlpha;
                        }
                        // Visible rows, zero-based with the end exclusive, using the same formulas
                        // as the range request.
                        int startRow = (maxScrollY - scrollY) / rowHeight;
                        int endRow = ((viewHeight - scrollY) / rowHeight) + 1;
                        loading = false;
                        // Loading shows only while records is busy: always when the count is
                        // unknown or in index mode, and otherwise only when a visible row inside
                        // the arrays is still null.
                        if (records.busy) {
                            if (entryCount == -1) {
                                loading = true;
                            } else if (records.mode != RecordsThread.MODE_INDEX) {
                                for (int pos = startRow; pos < endRow; pos++) {
                                    if (pos < playerNames.length) {
                                        if (playerNames[pos] == null) {
                                            loading = true;
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                loading = true;
                            }
                        }
                        // The loading bar animates every frame, even when hidden. The left edge
                        // sweeps right to scrollMax and back to scrollMin, then the right edge
                        // sweeps left to scrollMin and back, in steps of 76 px at a width of 1280.
                        if (loadingPhase == 0) {
                            loadingLeft += scrollStep;
                            if (loadingLeft > scrollMax) {
                                loadingLeft = scrollMax;
                                loadingPhase += 1;
                            }
                        } else if (loadingPhase == 1) {
                            loadingLeft -= scrollStep;
                            if (loadingLeft < scrollMin) {
                                loadingLeft = scrollMin;
                                loadingPhase += 1;
                            }
                        } else if (loadingPhase == 2) {
                            loadingRight -= scrollStep;
                            if (loadingRight < scrollMin) {
                                loadingRight = scrollMin;
                                loadingPhase += 1;
                            }
                        } else if (loadingPhase == 3) {
                            loadingRight += scrollStep;
                            if (loadingRight > scrollMax) {
                                loadingRight = scrollMax;
                                loadingPhase = 0;
                            }
                        }
                        // Drawing only; all state above has already advanced for this frame.
                        if (canvas != null) {
                            // fill screen background
                            canvas.drawARGB(255, 0, 0, 0);
                            if (ready) {
                                if (this.entryCount >= 0) {
                                    startRow = (this.maxScrollY - this.scrollY)
                                            / this.rowHeight;
                                    // Draws rows from the first visible one until a row's top
                                    // reaches the bottom edge; rows past entryCount get only their
                                    // background.
                                    for (int row = startRow; (row * this.rowHeight)
                                            + this.scrollY < this.viewHeight; row++) {
                                        // Even rows use the background paint and odd rows the
                                        // arrow shadow paint, which gives stripes.
                                        this.rowPaint = row % 2 == 0 ? backgroundPaint
                                                : this.arrowShadowPaint;
                                        this.rowY = (row * this.rowHeight)
                                                + this.scrollY;
                                        canvas.drawRect(0, this.rowY,
                                                this.viewWidth - this.sidebarWidth,
                                                this.rowY + this.rowHeight,
                                                this.rowPaint);
                                        // Text is drawn only for rows within the arrays whose name
                                        // has been loaded.
                                        if (row <= this.entryCount
                                                && row < this.playerNames.length
                                                && this.playerNames[row] != null) {
                                            // Right-aligns the score numberPadding in from the
                                            // sidebar, while the label on the left shows the
                                            // one-based rank and the name.
                                            this.numberX = (int) (this.viewWidth
                                                    - this.sidebarWidth
                                                    - rowTextPaint.measureText(""
                                                            + this.playerScores[row])
                                                    - this.numberPadding);
                                            this.rowLabel = ((row + 1) + "")
                                                    + "  " + this.playerNames[row];
                                            canvas.drawText(this.rowLabel,
                                                    this.rowTextX, this.rowY
                                                            + this.rowTextBaseline,
                                                    this.rowTextPaint);
                                            canvas.drawText("" + this.playerScores[row],
                                                    this.numberX, this.rowY
                                                            + this.rowTextBaseline,
                                                    this.rowTextPaint);
                                            // The row whose name equals records.user is drawn
                                            // again in blue with alpha pulseAlpha / 3 + 20, from
                                            // 20 to 103, so it pulses. The shared paint is reset
                                            // to white afterwards for the following rows.
                                            if (this.playerNames[row].equals(this.records.user)) {
                                                this.rowTextPaint.setARGB(pulseAlpha / 3 + 20,
                                                        0, 100, 255);
                                                canvas.drawText(rowLabel,
                                                        rowTextX, this.rowY
                                                                + rowTextBaseline,
                                                        this.rowTextPaint);
                                                canvas.drawText("" + this.playerScores[row],
                                                        numberX, this.rowY
                                                                + rowTextBaseline,
                                                        this.rowTextPaint);
                                                this.rowTextPaint.setColor(Theme.pureWhite);
                                            }
                                        }
                                    }
                                }
                                // Everything from the loading bar on is drawn after the rows, so
                                // the bar, sidebar, header and popup cover any row scrolled
                                // beneath them.
                                if (loading) {
                                    // loading background
                                    canvas.drawRect(scrollMin, viewHeight
                                            - bottomBarHeight, scrollMax, viewHeight,
                                            backgroundPaint);
                                    // loading graphic
                                    canvas.drawRect(loadingLeft, viewHeight
                                            - bottomBarHeight, loadingRight, viewHeight,
                                            highlightPaint);
                                    // loading text
                                    canvas.drawText(
                                            "Loading...",
                                            ((scrollMax - scrollMin - loadingPaint
                                                    .measureText("Loading...")) / 2.0f)
                                                    + scrollMin,
                                            viewHeight - loadingBaseline, loadingPaint);
                                    // loading border
                                    canvas.drawLine(scrollMin, viewHeight
                                            - bottomBarHeight, scrollMax, viewHeight
                                            - bottomBarHeight, linePaint);
                                    canvas.drawLine(scrollMin, viewHeight
                                            - bottomBarHeight, scrollMin, viewHeight,
                                            linePaint);
                                    canvas.drawLine(scrollMax, viewHeight
                                            - bottomBarHeight, scrollMax, viewHeight,
                                            linePaint);
                                }

                                // draw sidebar background
                                canvas.drawRect(viewWidth - sidebarWidth, 0, viewWidth,
                                        viewHeight, backgroundPaint);
                                // draw up button
                                canvas.drawRect(upButtonLeft, upButtonTop, upButtonRight,
                                        upButtonBottom, highlightPaint);
                                // draw down button
                                canvas.drawRect(downButtonLeft, downButtonTop,
                                        downButtonRight,
                                        downButtonBottom, highlightPaint);
                                // draw arrow shadows
                                canvas.drawPath(upArrowShadowPath, arrowShadowPaint);
                                // Shadows go first so that each white arrow lands on top of its
                                // copy offset by 2 px.
                                canvas.drawPath(downArrowShadowPath, arrowShadowPaint);
                                // draw arrows
                                canvas.drawPath(upArrowPath, arrowPaint);
                                canvas.drawPath(downArrowPath, arrowPaint);

                                // draw top section
                                canvas.drawRect(0, 0, viewWidth, headerHeight, backgroundPaint);
                                // draw top shadow bar
                                canvas.drawRect(0, scrollbarTop, viewWidth, scrollbarTop
                                        + scrollbarHeight, highlightPaint);
                                // draw title text shadow
                                canvas.drawText(
                                        chapter.name + "  >  Level " + currentLevel,
                                        titleX + 2, titleY + 2,
                                        titleShadowPaint);
                                // draw title text
                                canvas.drawText(
                                        chapter.name + "  >  Level " + currentLevel,
                                        titleX, titleY, titlePaint);
                                // draw scrollbar separators
                                canvas.drawRect(listRight, 0, listRight + margin,
                                        headerHeight, backgroundPaint);
                                canvas.drawRect(viewWidth - margin, 0, viewWidth,
                                        headerHeight, backgroundPaint);
                                // draw scrollbar indicators
                                canvas.drawRect(indicatorX + 2, indicatorY + 2, indicatorX
                                        + indicatorSize + 2,
                                        indicatorY + indicatorSize + 2, arrowShadowPaint);
                                // Each of the three indicator squares gets the same 2 px shadow
                                // treatment as the arrows.
                                canvas.drawRect(indicatorX, indicatorY, indicatorX
                                        + indicatorSize, indicatorY + indicatorSize,
                                        arrowPaint);
                                canvas.drawRect(indicatorX + 2, indicatorY2 + 2, indicatorX
                                        + indicatorSize + 2, indicatorY2 + indicatorSize + 2,
                                        arrowShadowPaint);
                                canvas.drawRect(indicatorX, indicatorY2,
                                        indicatorX + indicatorSize, indicatorY2 + indicatorSize,
                                        arrowPaint);
                                canvas.drawRect(indicatorX + 2, indicatorY3 + 2, indicatorX
                                        + indicatorSize + 2, indicatorY3 + indicatorSize + 2,
                                        arrowShadowPaint);
                                canvas.drawRect(indicatorX, indicatorY3, indicatorX
                                        + indicatorSize, indicatorY3 + indicatorSize, arrowPaint);
                                // draw lines
                                canvas.drawLine(0, headerHeight, viewWidth, headerHeight, linePaint);
                                canvas.drawLine(viewWidth - sidebarWidth, headerHeight, viewWidth
                                        - sidebarWidth, viewHeight, linePaint);

                                // Drawn last so the popup covers the header; the fill and the
                                // outline use the same rectangle.
                                if (this.showingScore) {
                                    canvas.drawRect(showScoreLeft, showScoreTop, showScoreLeft
                                            + showScoreWidth, showScoreTop + showScoreHeight,
                                            backgroundPaint);
                                    canvas.drawText("Show My Score", showScoreTextX, showScoreTextY,
                                            titlePaint);
                                    canvas.drawRect(showScoreLeft, showScoreTop, showScoreLeft
                                            + showScoreWidth, showScoreTop + showScoreHeight,
                                            linePaint);
                                }
                            }
                        }
                    }
                } finally {
                    // Posts only a canvas that was actually locked, including when drawing threw.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                        canvas = null;
                    }
                }
                // Copies pauseRequested once per frame drawn while the surface is ready.
                wasPaused = pauseRequested;
            }
        }
        // Ends the records worker as well when this thread leaves its loop.
        records.stopped = true;
    }
}

/*
 * Runs a render loop on its own thread that draws a scrollable two-column grid of level-pack tiles
 * over a tiled, drifting background, with a title header, two corner button bitmaps, an animated
 * status bar and a black fade overlay. setupLayout must run first: it derives every size from a
 * 16:9 box fitted to the screen and loads the pack names, colours and unlock state. Touches go to
 * a TouchTracker, which each frame in run() reads for dragging and taps. Taps on a tile select it
 * and post a message to the handler. All per-frame state changes and drawing happen while holding
 * the surface holder's lock, which setSurfaceSize also takes.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelredex.arrangeescape.MainMenuActivity;
import com.pelredex.arrangeescape.Theme;
import com.pelredex.arrangeescape.TouchTracker;

import app.sync.ProgressStore;

import java.util.ArrayList;

public final class LevelPackThread extends Thread {
  /**
   * Shared with the view; its context field must hold a MainMenuActivity, since loadPacks,
   * setupLayout and run cast it.
   */
  final MenuView2 view;
  private SurfaceHolder surfaceHolder;
  private Handler handler;
  private Canvas currentCanvas = null;
  /**
   * Read once per loop pass by run(); setting it lets the thread leave the loop and clear
   * view.context.
   */
  public boolean stopRequested = false;
  public boolean surfaceReady, loading, fadingOut, fadingIn;
  Paint shadowPaint, titlePaint, bottomTextPaint, titleShadowPaint;

  private long nextFrameTime, frameStartTime;
  /**
   * 1000 / 30 = 33 ms per frame, by integer division.
   */
  private int targetFps = 30, framePeriodMs = 1000 / targetFps;
  public boolean allUnlocked = false;
  AssetManager assetManager;

  /**
   * -1 means no tile is highlighted; any other value draws that tile with selectedPaint.
   */
  int selectedIndex = -1;
  public String selectedPackName = "";
  ProgressStore packList;

  public boolean active = true, started;
  Paint currentTextPaint, currentTilePaint;
  TouchTracker scroller;
  public float bgScrollX, bgScrollY, bgTileX, bgTileY;
  int tileWidth, tileHeight;
  int leftColumnX, rightColumnX, topOffset, rowGap, columnGap;
  int[] rowOffsets;
  /**
   * scrollY is the screen y of the first row's top edge and stays within minScrollY..maxScrollY;
   * fadeAlpha runs from 0 to 255.
   */
  int scrollY, maxScrollY, minScrollY, fadeAlpha;
  float scrollFriction, scrollVelocity;
  Paint borderPaint, tilePaint, selectedPaint, textPaint, lockedTextPaint;
  Paint lockedTilePaint, whitePaint, bottomPaint, bottomBarPaint, linePaint;
  int leftButtonX, leftButtonY, rightButtonX, rightButtonY;
  /**
   * tileBitmap, rightButtonBitmap and backgroundBitmap are read in setupLayout or run without null
   * checks, so they must be assigned before those run.
   */
  public Bitmap tileBitmap, leftButtonBitmap, rightButtonBitmap, backgroundBitmap;
  public int screenWidth, screenHeight;
  int headerHeight, titleX, titleY, bottomTextY, bottomBarHeight;
  int titleBarHeight, animStep, headerInset, sideMargin, buttonLeft, buttonRight, animLeft, animRight, animPhase;
  /**
   * When set to 3, the next frame reloads the packs and resets this to 0. run() checks no other
   * value.
   */
  public int pendingAction = 0;
  String[] packNames;
  int[] packColors;
  String bottomText;
  Paint fadePaint;

  /**
   * While loading is true, run() skips all drawing, so a half-filled pack list is never drawn.
   * Entry i of packNames and packColors comes from chapter i, which keeps tile indices aligned
   * with chapter indices.
   */
  private void loadPacks() {
    loading = true;
    packList = new ProgressStore(view.context);
    packList.load(((MainMenuActivity) view.context).username);
    ArrayList cs = ((MainMenuActivity) view.context).chapters;
    packList.computeStatus(cs);
    packNames = new String[cs.size()];
    packColors = new int[cs.size()];
    for (int i=0; i<cs.size(); i++) {
      game.core.Chapter c = (game.core.Chapter) cs.get(i);
      packNames[i] = c.name;
      packColors[i] = c.color;
    }
    loading = false;
  }

  /**
   * Culls tiles lying fully off screen. For a visible tile, the fill colour goes down first, then
   * the tile bitmap over it, then a 2 px border. The label is drawn twice, first as a shadow
   * offset 2 px right and down. Width is measured with the textPaint field, which has the same
   * size as lockedTextPaint.
   */
  private void drawTile(Canvas c, int x, int y, String packName, Paint tilePaint, Paint textPaint) {
    if (x >= screenWidth || x + tileWidth <= 0 || y >= screenHeight || y + tileHeight <= 0) {
      return;
    }
    c.drawRect(x, y, x + tileWidth, y + tileHeight, tilePaint);
    c.drawBitmap(tileBitmap, x, y, null);
    c.drawRect(x, y, x + tileWidth, y + tileHeight, borderPaint);
    // Baseline is 90% of the way to the vertical midpoint plus half the text height. With
    // tileHeight 100 and text size 50.4, (150.4 / 2) * 0.9 = 67.68, which truncates to 67 px below
    // the tile top.
    c.drawText(packName, x + 2 + (tileWidth - this.textPaint.measureText(packName)) / 2.0f, (int) ((tileHeight + this.textPaint.getTextSize()) / 2.0f * 0.9 + y + 2.0), shadowPaint);
    c.drawText(packName, x + (tileWidth - this.textPaint.measureText(packName)) / 2.0f, (int) ((tileHeight + this.textPaint.getTextSize()) / 2.0f * 0.9 + y), textPaint);
  }

  /**
   * Packs 0 to 3 need only the progress store to mark them unlocked. Later packs also need
   * allUnlocked.
   */
  private boolean isUnlocked(int index) {
    return packList.isUnlocked(index) && (index <= 3 || allUnlocked);
  }

  /**
   * A locked tap still records the selection and name, so the handler can refer to it. Message 106
   * is sent when the lock comes from the index rule, and 107 when the store marks the pack locked.
   */
  private void selectPack(int index) {
    if (isUnlocked(index)) {
      selectedIndex = index;
      selectedPackName = packNames[index];
      if (!fadingIn) {
        // A fade-in ends a fade-out still running, so the fade reaches black.
        fadingOut = false;
        fadingIn = true;
        // Sent only when a fade-in starts, so repeated taps during a fade send nothing more.
        handler.sendEmptyMessage(100);
      }
    }
    else
    {
      selectedIndex = index;
      selectedPackName = packNames[index];
      if (!allUnlocked && index > 3) {
        handler.sendEmptyMessage(106);
      } else {
        handler.sendEmptyMessage(107);
      }
    }
  }

  /**
   * Stores the context on the shared view rather than on this thread.
   */
  public LevelPackThread(MenuView2 view, SurfaceHolder surfaceHolder, final Context context, Handler handler) {
    this.view = view;
    this.surfaceHolder = surfaceHolder;
    this.handler = handler;
    view.context = context;
  }

  /**
   * Only the two screen fields change here; tile positions, scroll limits and fonts keep the
   * values setupLayout computed.
   */
  public final void setSurfaceSize(int width, int height) {
    synchronized (surfaceHolder) {

      if (screenWidth != width || screenHeight != height) {
        screenWidth = width;
        screenHeight = height;
      }
    }
  }

  /**
   * scroller is created in setupLayout, so touches must not arrive before it runs.
   */
  public final boolean onTouchEvent(MotionEvent e) {
    scroller.handleEvent(e);
    return true;
  }

  public final void setupLayout(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    // Fits a 16:9 box inside the screen. For 1280x600, 1280 * 9 / 16 = 720 exceeds 600, so the
    // height becomes 600 and the width 600 * 16 / 9 = 1066.
    contentHeight = screenWidth * 9 / 16;
    if (contentHeight > screenHeight) {
      contentHeight = screenHeight;
    }
    contentWidth = (contentHeight * 16) / 9;
    scroller = new TouchTracker((int) (0.02f * contentWidth));
    bgScrollX = ((MainMenuActivity) view.context).bgScrollX;
    bgScrollY = ((MainMenuActivity) view.context).bgScrollY;
    textPaint = new Paint();
    headerHeight = (int) (contentHeight * 0.18f);
    assetManager = view.context.getAssets();
    try {
      textPaint.setTypeface(Typeface.createFromAsset(assetManager, "Cantarell-Bold.ttf"));
    } catch (Exception e) {
    }
    loadPacks();
    // The first frames fade the overlay out from fully opaque.
    fadingOut = true;
    fadingIn = false;
    fadeAlpha = 255;
    fadePaint = new Paint();
    fadePaint.setColor(Theme.white);
    fadePaint.setAlpha(fadeAlpha);
    // Tiles take their size from the bitmap, not from the content box.
    tileWidth = tileBitmap.getWidth();
    tileHeight = tileBitmap.getHeight();
    rowGap = (int) (contentHeight * 0.09f);
    columnGap = (int) (contentWidth * 0.04f);
    // Two packs per row, rounded up: 5 packs give 3 rows, and the last row holds only a left tile.
    int numRows = (int) Math.ceil(this.packNames.length / 2.0);
    topOffset = (int) (contentHeight * 0.28f);
    leftColumnX = (screenWidth - (tileWidth * 2) - columnGap) / 2;
    rightColumnX = leftColumnX + tileWidth + columnGap;
    rowOffsets = new int[numRows];
    for (int i = 0; i < numRows; i++) {
      rowOffsets[i] = (tileHeight + rowGap) * i;
    }
    // For a short list, minScrollY can exceed maxScrollY. With a 720 px screen, rows of 100 + 64
    // px and 3 rows, the minimum is 720 - 492 = 228, above a maximum of 201. run() clamps to the
    // maximum last, so the grid stays at 201.
    maxScrollY = topOffset;
    scrollY = maxScrollY;
    minScrollY = screenHeight - (numRows * (tileHeight + rowGap));
    scrollFriction = 0.87f;
    scrollVelocity = 0.0f;
    leftButtonX = (int) (contentWidth * 0.0f);
    leftButtonY = (int) (contentWidth * 0.0f);
    rightButtonX = screenWidth - rightButtonBitmap.getWidth() - (int) (contentWidth * 0.0f);
    rightButtonY = (int) (contentWidth * 0.0f);
    borderPaint = new Paint();
    borderPaint.setColor(Theme.solidBlack);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(2.0f);
    tilePaint = new Paint();
    tilePaint.setColor(Theme.blueTint);
    selectedPaint = new Paint();
    selectedPaint.setColor(Theme.blackTranslucent);
    textPaint.setColor(Theme.white);
    textPaint.setTextSize(contentHeight * 0.07f);
    textPaint.setAntiAlias(true);
    lockedTextPaint = new Paint(textPaint);
    lockedTextPaint.setColor(Theme.gray);
    lockedTilePaint = new Paint();
    lockedTilePaint.setColor(Theme.navyTranslucent);
    shadowPaint = new Paint(textPaint);
    shadowPaint.setColor(Theme.blackAlt);
    titlePaint = new Paint(textPaint);
    titlePaint.setTextSize(contentHeight * 0.12f);
    titleShadowPaint = new Paint(shadowPaint);
    titleShadowPaint.setTextSize(contentHeight * 0.12f);
    // Centres the title text horizontally using its measured width.
    titleX = (int) ((screenWidth - titlePaint.measureText("Level Packs")) / 2.0f);
    titleY = (int) (contentHeight * 0.13f);
    headerHeight = (int) (contentHeight * 0.18f);
    titleBarHeight = (int) (contentHeight * 0.135f);
    headerInset = (headerHeight - titleBarHeight) / 2;
    whitePaint = new Paint();
    whitePaint.setARGB(255, 255, 255, 255);
    bottomBarHeight = (int) (contentHeight * 0.09f);
    animStep = (int) (contentWidth * 0.06f);
    sideMargin = (int) (contentWidth * 0.20f);
    // The status bar spans the screen minus a 20% content-width margin on each side. For
    // contentWidth 1280 that is x = 256 to screenWidth - 256.
    buttonLeft =sideMargin;
    buttonRight = screenWidth - sideMargin;
    animLeft = buttonLeft;
    animRight = buttonRight;
    bottomTextY = (int) ((contentHeight * 0.045f) * 0.63f);
    animPhase = 0;
    bottomPaint = new Paint();
    bottomPaint.setColor(Theme.secondaryBlue);
    bottomBarPaint = new Paint();
    bottomBarPaint.setColor(Theme.secondaryDark);
    linePaint = new Paint();
    linePaint.setColor(Theme.secondaryBlack);
    linePaint.setStrokeWidth(2.0f);
    linePaint.setStyle(Paint.Style.STROKE);
    bottomTextPaint = new Paint(textPaint);
    bottomTextPaint.setTextSize(contentHeight * 0.045f);
    assetManager = null;
  }

  int contentWidth, contentHeight;

  @Override
  public final void run() {
    while (!stopRequested) {
      // Busy-wait until the next frame is due
      while (System.currentTimeMillis() < nextFrameTime) {
      }
      frameStartTime = System.currentTimeMillis();
      nextFrameTime = frameStartTime + framePeriodMs;
      if (surfaceReady) {
        try {
          // A null canvas skips drawing but still runs the state updates below; the finally block
          // posts only a non-null canvas.
          this.currentCanvas = this.surfaceHolder.lockCanvas(null);
          synchronized (this.surfaceHolder) {

            if (pendingAction == 3) {
              loadPacks();
              pendingAction = 0;
            }

            scroller.update();
            this.bgScrollX += -1.0f;
            this.bgScrollY += 2.0f;
            if (scroller.dragging) {
              scrollVelocity = scroller.velocityY;
            }
            // Taps at or above the header line select nothing. Row i holds packs 2i and 2i+1. In
            // the last row of an odd count, the right column is ignored because no pack exists
            // there.
            if (scroller.clicked && scroller.y > headerHeight) {
              for (int i = 0; i < rowOffsets.length; i++) {
                if (scroller.y > rowOffsets[i] + scrollY && scroller.y < rowOffsets[i] + scrollY + tileHeight) {
                  if (scroller.x > leftColumnX && scroller.x < leftColumnX + tileWidth) {
                    selectPack(i * 2);
                  } else if (scroller.x > rightColumnX && scroller.x < rightColumnX + tileWidth && (packNames.length % 2 == 0 || i < rowOffsets.length - 1)) {
                    selectPack((i * 2) + 1);
                  }
                }
              }
            }
            // Friction of 0.87 per frame, with a snap to zero below 0.09. A release speed of 20 px
            // per frame stops after about 39 frames, since 0.87^39 * 20 is about 0.09.
            scrollVelocity *= scrollFriction;
            if (Math.abs(scrollVelocity) < 0.09f) {
              scrollVelocity = 0.0f;
            }
            scrollY = (int) (scrollY + scrollVelocity);
            if (scrollY < minScrollY) {
              scrollY = minScrollY;
              scrollVelocity = 0.0f;
            }
            if (scrollY > maxScrollY) {
              scrollY = maxScrollY;
              scrollVelocity = 0.0f;
            }

            // Each fade moves 30 alpha units per frame. 255 reaches 0 after 9 frames (15 - 30
            // clamps to 0), and 0 reaches 255 after 9 frames (240 + 30 clamps to 255).
            if (fadingOut) {
              fadeAlpha -= 30;

              if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadingOut = false;
              }
              fadePaint.setAlpha(fadeAlpha);
            }
            if (fadingIn) {
              fadeAlpha += 30;

              if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadingIn = false;
              }
              fadePaint.setAlpha(fadeAlpha);
            }

            // A four-phase loop. animLeft slides right until the band has no width, then back;
            // then animRight slides left to zero width, then back. With animStep 76 over a 768 px
            // span, each phase takes about 11 frames.
            if (animPhase == 0) {
              animLeft += animStep;
              if (animLeft>buttonRight) {
                animLeft = buttonRight;
                animPhase++;
              }
            } else if (animPhase == 1) {
              animLeft -= animStep;
              if (animLeft < buttonLeft) {
                animLeft = buttonLeft;
                animPhase++;
              }
            } else if (animPhase == 2) {
              animRight -= animStep;
              if (animRight < buttonLeft) {
                animRight = buttonLeft;
                animPhase++;
              }
            } else if (animPhase == 3) {
              animRight += animStep;
              if (animRight > buttonRight) {
                animRight = buttonRight;
                animPhase=0;
              }
            }

            Canvas c = this.currentCanvas;
            if (c != null && !loading) {
              c.clipRect(0.0f, 0.0f, screenWidth, screenHeight, Region.Op.REPLACE);
              c.drawARGB(255, 0, 0, 0);
              // Shifts the offsets to zero or below by whole bitmap sizes, so the tile grid drawn
              // next starts at or beyond the top-left corner and covers the screen.
              while (this.bgScrollX > 0.0f) {
                this.bgScrollX -= backgroundBitmap.getWidth();
              }
              while (this.bgScrollY > 0.0f) {
                this.bgScrollY -= backgroundBitmap.getHeight();
              }
              bgTileX = this.bgScrollX;
              while (bgTileX < screenWidth) {
                c.drawBitmap(backgroundBitmap, bgTileX, bgScrollY, null);
                bgTileY = bgScrollY;
                while (bgTileY < screenHeight) {
                  c.drawBitmap(backgroundBitmap, bgTileX, bgTileY, null);
                  bgTileY += backgroundBitmap.getHeight();
                }
                bgTileX += backgroundBitmap.getWidth();
              }
              // Stops at the first row whose top is below the screen and skips rows wholly above
              // it. tilePaint is recoloured per pack before use, and a selected pack uses
              // selectedPaint even when locked.
              for (int i = 0; i < packNames.length && rowOffsets[i / 2] + scrollY <= screenHeight; i++) {
                if (rowOffsets[i / 2] + scrollY + tileHeight >= 0) {
                  tilePaint.setColor(packColors[i]);
                  currentTilePaint = tilePaint;
                  currentTextPaint = textPaint;
                  if (i == selectedIndex) {
                    currentTilePaint = selectedPaint;
                  } else if (isUnlocked(i)) {
                    currentTilePaint = tilePaint;
                  } else {
                    currentTilePaint = lockedTilePaint;
                    currentTextPaint = lockedTextPaint;
                  }
                  if (i % 2 == 0) {
                    drawTile(c, leftColumnX, rowOffsets[i / 2] + scrollY, packNames[i], currentTilePaint, currentTextPaint);
                  } else {
                    drawTile(c, rightColumnX, rowOffsets[i / 2] + scrollY, packNames[i], currentTilePaint, currentTextPaint);
                  }
                }
              }

              c.drawRect(0.0f, 0.0f, screenWidth, headerHeight, bottomBarPaint);
              c.drawRect(0.0f, headerInset, screenWidth, headerInset + titleBarHeight, bottomPaint);
              c.drawText("Level Packs", titleX + 2, titleY + 2, titleShadowPaint);
              c.drawText("Level Packs", titleX, titleY, titlePaint);
              c.drawLine(0.0f, headerHeight, screenWidth, headerHeight, linePaint);
              c.drawBitmap(leftButtonBitmap, leftButtonX, leftButtonY, null);
              c.drawBitmap(rightButtonBitmap, rightButtonX, rightButtonY, null);
              // The status bar is drawn only while the activity's status text is non-empty.
              bottomText = ((MainMenuActivity) view.context).statusText;

              if (!bottomText.equals("")) {
                c.drawRect(buttonLeft, screenHeight - bottomBarHeight, buttonRight, screenHeight, bottomBarPaint);
                c.drawRect(animLeft, screenHeight - bottomBarHeight, animRight, screenHeight, bottomPaint);

                c.drawText(bottomText, buttonLeft + (buttonRight - buttonLeft - bottomTextPaint.measureText(bottomText)) / 2.0f, screenHeight - bottomTextY, bottomTextPaint);
                c.drawLine(buttonLeft, screenHeight - bottomBarHeight, buttonRight, screenHeight - bottomBarHeight, linePaint);
                c.drawLine(buttonLeft, screenHeight - bottomBarHeight, buttonLeft, screenHeight, linePaint);
                c.drawLine(buttonRight, screenHeight - bottomBarHeight, buttonRight, screenHeight, linePaint);
              }
              if (fadeAlpha != 0) {
                // Drawn as black at the fade alpha; only fadePaint's alpha is used.
                c.drawARGB(fadePaint.getAlpha(), 0, 0, 0);
              }
            }
          }
        } finally {
          if (this.currentCanvas != null) {
            this.surfaceHolder.unlockCanvasAndPost(this.currentCanvas);
            this.currentCanvas = null;
          }
        }
      } else {
        try {
          // Parks the thread while no surface exists; an interrupt wakes it so the loop re-checks
          // its flags.
          sleep(999999999);
        } catch (InterruptedException e) {
        }
      }
    }
    // Reached only after stopRequested, dropping the view's context reference.
    view.context = null;
  }

}

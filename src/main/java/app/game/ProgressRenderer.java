/*
 * Runs a frame loop on its own thread that paints the image preloader's progress, at most about 30
 * frames per second. setup builds the paints and centres the bar and text for the view size; each
 * frame then reads the preloader's rebuilt, index, stage and count until stopRendering sets the
 * flag.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

import com.pelredex.arrangeescape.Theme;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws the preloading progress screen while the {@link ImagePreloader}
 * scales image assets for the current resolution.
 */

final class ProgressRenderer extends Thread {

	private SurfaceHolder holder; //surface to draw on
    boolean stopRequested;
    private long nextFrameTime;
    private long frameStart;
    private int frameRate = 30;
    private int frameDelay = 1000 / frameRate;
    private Canvas canvas = null;

    Paint trackPaint, fillPaint, textPaint;
    
    ImagePreloader preloader;
    
    public int viewWidth, viewHeight;
    
    //text and progress bar layout
    String statusText; int textHeight; int textX, textY;
    int barWidth, barHeight;
    int barLeft, barRight, barTop, barBottom;

	Context context;
	
	Bitmap background;

    final MenuView controller;
    
    /**
     * Ends the drawing loop after its current frame.
     */
    public final void stopRendering() {
        stopRequested = true;
    }

    /**
     * Only stores references; the paints and layout fields that run draws with are set by setup.
     */
    ProgressRenderer(MenuView controller, SurfaceHolder holder, ImagePreloader preloader, Context context) {
		this.controller = controller;
		this.preloader  = preloader;
		
		stopRequested = false;
		
		this.holder = holder;

		this.context = context;
	}
	
	public final void setup(int width, int height, Context context) {
		this.viewWidth  = width;
		this.viewHeight = height;

        // Clamp height to 16:9 in case the reported height is larger
        int minSize = (width*9/16) > height ? height : width*9/16;

		AssetManager assets = context.getAssets();
		
		textPaint = new Paint();
		try {
        	textPaint.setTypeface(Typeface.createFromAsset(assets, "Cantarell-Bold.ttf"));
        } catch (Exception e) {}
        
        //load the bar
        fillPaint = new Paint();
        fillPaint.setColor(Theme.steelBlue);

        trackPaint = new Paint();
        trackPaint.setColor(Theme.darkSteel);

		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(0.067f*minSize);

		Rect temp = new Rect();
		// The bounds of a capital A give the text height; textY puts its baseline so that letter
		// is centred vertically, on the same middle as the bar.
		textPaint.getTextBounds("A", 0, 1, temp);
		textHeight = temp.height();
		textY = (textHeight+height)/2;

		// For a 1920×1200 view, minSize is 1080, so the bar is 1344 by 97 px, spanning x 288 to
		// 1632 and y 551 to 648.
		barWidth  = (int) (width*0.70f);
		barHeight = (int) (minSize*0.09f);

		barLeft   = (width - barWidth)/2;
		barRight  = (width + barWidth)/2;
		barTop    = (height - barHeight)/2;
		barBottom = (height + barHeight)/2;
	}
    
    @Override
    public final void run() {
		while (!stopRequested) {
			//wait for next frame time
			while (System.currentTimeMillis() < nextFrameTime);

			// nextFrameTime starts at 0, so the first frame draws at once; later frames spin in
			// the loop above until frameDelay has passed since the last frame start.
			frameStart    = System.currentTimeMillis();
            nextFrameTime = frameStart + frameDelay;

			//draw
			try { //attempt to obtain lock on the canvas and modify it
				// lockCanvas can return null while no surface is available; the frame is then
				// skipped and nothing is posted.
				canvas = holder.lockCanvas(null);
				
				synchronized (holder) {
			        if (canvas != null && preloader != null && controller.loader != null) {

			        	try { //drawing errors are ignored
			            	canvas.drawARGB(255, 0, 0, 0);

			            	// rebuilt turns true only when the preloader decides to re-create an
			            	// image, so when the cached images already match, frames stay black.
			            	if (preloader.rebuilt) {
								//prepare some things
								String[] texts = {
									"Please wait while Arrange Escape",
									"performs a first time cache"
								};

								if (background == null) {
									//scale the title image to 45% of the 16:9 width
									int width  = viewWidth, height = viewHeight;
									int minSize = (width*9/16) > height ? height : width*9/16;
			        
			        				// For a 1920×1200 view, minSize 1080 gives a 16:9 width of
			        				// 1920 and a title width of 864 px; the height keeps the
			        				// image's aspect ratio.
			        				float f_width = 0.45f*(minSize*16/9);
			        				Bitmap image = null;
			        
						        	AssetManager assets = context.getAssets();
									try {
										InputStream asset = assets.open("menus/ae.png");
										image = BitmapFactory.decodeStream(asset);
										asset.close();
									} catch (IOException e) {}

									background = Bitmap.createScaledBitmap(image, (int) f_width, (int) (f_width/image.getWidth()*image.getHeight()), true);
									if (image != background) image.recycle();
							    }
					
								//draw title image
								canvas.drawBitmap(background, (viewWidth - background.getWidth())/2, 0, null);

								// Both lines are centred horizontally and placed 3.3 and 4.6 text
								// heights below the bar's bottom edge.
								textX = (int) (viewWidth - textPaint.measureText(texts[0]))/2;
								canvas.drawText(texts[0], textX, (int) (barBottom + textHeight*1.3 + (textHeight*2)), textPaint);

								textX = (int) (viewWidth - textPaint.measureText(texts[1]))/2;
								canvas.drawText(texts[1], textX, (int) (barBottom + textHeight*2.6 + (textHeight*2)), textPaint);

								//draw work left
								canvas.drawRect(barLeft, barTop, barRight, barBottom, trackPaint);

								//draw work done
								canvas.drawRect(barLeft, barTop, barLeft + (int) (barWidth * ((preloader.index + 1f*preloader.stage/3)/preloader.count)), barBottom, fillPaint);
								
								//draw text
								statusText = String.format("Preloading image %d of %d", (preloader.index + 1), preloader.count);
								// The fill above spans barWidth × (index + stage/3) / count; index
								// 4, stage 2 and count 30 give about 15.6%. When the preloader
								// ends, index is count−1 and stage 3, so the bar is full.
								textX = (int) (viewWidth - textPaint.measureText(statusText))/2;
								canvas.drawText(statusText, textX, textY, textPaint);
							}
        				} catch (Exception ex) {
						}
					}
				}
			} finally { //relinquish lock and display
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
					canvas = null;
				}
			}
		}
    }
}

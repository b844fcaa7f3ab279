package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import game.core.Point;
import app.sync.SaveFile;
import app.sync.SaveManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Scales image assets to the current display size on a background thread.
 *
 * <p>Images are only re-created when the display resolution differs from
 * the one saved in the resolution file.
 */
final class ImagePreloader extends Thread {

    /** Menu view that owns this preloader. */
    final MenuView controller;

    /** Handler notified when the preloading work has finished. */
    Handler handler;

    /**
     * Current position in the job list; read by {@link ProgressRenderer}
     * to draw the preload progress.
     */
    public int index;

    /**
     * Progress within the current image:
     * 0 = checking existing cache
     * 1 = source bitmap decoded, scaling
     * 2 = scaled, writing the result to disk
     * 3 = complete
     */
    int stage;
    
    // ---- Preload job list ----
    
    /** Display dimensions that determine the required scale factors. */
    int width = -1, height = -1;
    
    /** Maximum number of image jobs queued for processing. */
    int capacity = 100;
    
    /** Total number of jobs registered via {@link #addEntry}. */
    public int count;
    
    /** Asset path for each job. */
    public String[] paths = new String[capacity];
    
    /** Destination subdirectory under the app's files directory for each job. */
    public String[] dirs = new String[capacity];
    
    /** Target width (px) for each job; -1 means "preserve aspect ratio from height". */
    public int[] widths = new int[capacity];
    
    /** Target height (px) for each job; -1 means "preserve aspect ratio from width". */
    public int[] heights = new int[capacity];
    
    /** Current group prefix applied to subsequent {@link #addEntry} calls. */
    String group;
    
    // ---- Platform references ----
    
    AssetManager assets;
    Context context;
    
    /**
     * Set to {@code true} if any image was actually re-created,
     * indicating the progress screen should be shown to the user.
     */
    public boolean rebuilt;
			
    /**
     * Initialises fields; call {@link #start()} to kick off the preload work.
     */
    ImagePreloader(MenuView controller, Handler handler, Context context) {
        this.controller = controller;
        this.handler = handler;
        index = 0;
        count = 0;
        group = "";
        this.context = context;
        this.stage = 0;
        
        rebuilt = false;
    }
    
    /**
     * Registers a single image for scaling to the given width; the height
     * follows from the image's aspect ratio.
     *
     * @param path   asset path of the source image
     * @param width  target width in pixels
     */
    private void addEntry(String path, float width) {
		// Entries are not bounded here. The list built in run() holds 44 entries (4 groups of 7,
		// then 8, 2, 2, 2, 2), within capacity 100.
		paths[count]   = path;
		dirs[count]    = group;
		// The fractional part is dropped. A height of -1 makes the scaler derive the height from
		// the source's aspect ratio.
		widths[count]  = (int) width;
		heights[count] = -1;
		count++;
    }
    
    @Override
	public final void run() {
        // Ensure width > height (landscape orientation)
        if (width < height) {
			// The cache is keyed on landscape dimensions, so the long side always becomes width. A
			// rotated display then matches the saved resolution.
			int width2 = width;
			width      = height;
			height     = width2;
        }
        // Largest 16:9 height that fits the display
        int minSize = (width*9/16) > height ? height : width*9/16;
        // Matching 16:9 surface width
        int surfaceWidth  = 16*minSize/9;

		// Example: on 1920x1200, minSize is min(1080, 1200) = 1080 and surfaceWidth is 1920. On
		// 2400x1080, minSize is min(1350, 1080) = 1080 and surfaceWidth is again 1920.
		Point res = SaveManager.loadResolution(context);

        // Skip rebuild if resolution is unchanged
        if (res.x != width || res.y != height) {
        	// Each size gets its own directory, so the same asset can exist at several widths. For
        	// bg53 the squares are 60*53 = 3180 px wide and the clouds 30*53 = 1590 px.
        	int[] bgSizes   = {10, 21, 37, 53};
			String[] bgDirs = {"bg10", "bg21", "bg37", "bg53"};

			for (int x = 0; x < bgSizes.length; x++) {
				group = bgDirs[x];
				addEntry("levels/bg/squares0.jpg", 60*bgSizes[x]);
				addEntry("levels/bg/squares1.jpg", 60*bgSizes[x]);
				addEntry("levels/bg/clouds0.jpg",  30*bgSizes[x]);
				addEntry("levels/bg/clouds1.jpg",  30*bgSizes[x]);
				addEntry("levels/bg/clouds2.jpg",  30*bgSizes[x]);
				addEntry("levels/bg/clouds3.jpg",  30*bgSizes[x]);
				addEntry("levels/bg/clouds4.jpg",  30*bgSizes[x]);
			}

			group = "bg";
			// The second argument is always a target width. The gradients get the short side as
			// their width, and the bg images twice the long side.
			addEntry("levels/bg/grad0.jpg", height);
			addEntry("levels/bg/grad1.jpg", height);
			addEntry("levels/bg/grad2.jpg", height);
			addEntry("levels/bg/bg0.jpg",   width*2);
			addEntry("levels/bg/bg1.jpg",   width*2);
			addEntry("levels/bg/bg2.jpg",   width*2);
			addEntry("levels/bg/bg3.jpg",   width*2);
			addEntry("levels/bg/bg4.jpg",   width*2);

			// Menu images, sized relative to the 16:9 surface width
			group = "shared";
			addEntry("menus/btn01.png", (int) (surfaceWidth*0.37f));
			// clouds0 is also scaled in the bg groups. Here it goes to "shared" at the full 16:9
			// width, so the copies never collide.
			addEntry("levels/bg/clouds0.jpg", (int) (surfaceWidth*1.0f));

			group = "m01";
			addEntry("menus/ae.png", (int) (surfaceWidth*0.45f));
			addEntry("menus/blocks01.png", (int) (surfaceWidth*0.27f));

			group = "m02";
			addEntry("menus/blocks02.png", (int) (surfaceWidth*0.216f));
			addEntry("menus/blocks03.png", (int) (surfaceWidth*0.216f));

			group = "m03";
			addEntry("menus/btn02.png", (int) (surfaceWidth*0.6f));
			addEntry("menus/lock.png", (int) (surfaceWidth*0.15f));
			
			assets = context.getAssets();
			
	    	try {
		    	// index is the field itself, so ProgressRenderer sees the current job on each
		    	// frame.
		    	for (index = 0; index < count; index++) {
					String  strPath = paths[index];
					String  dir     = dirs[index];
					double  w       = widths[index];
					double  h       = heights[index];
					boolean jp      = strPath.toLowerCase().endsWith(".jpg");

		        	stage = 0; //load file

                    // The asset path must be relative for AssetManager.open and for joining onto
                    // the files directory.
                    if (strPath.startsWith("/")) strPath = strPath.substring(1);

					String newPath = context.getFilesDir().getPath() + "/" + dir + "/" + strPath;
		        	
		            // An entry whose width and height are both -1 is skipped.
		            if (w != -1 || h != -1) {
		            	
						// Compare existing scaled file's size against what we need
						File file = new File(newPath);
						boolean mustMakeNew = false;
						Bitmap image;
						
						if (file.exists()) {
							//obtain img size for old img
							FileInputStream f = new FileInputStream(file);
							// The whole cached file is decoded just to read its size. A null
							// result, such as an unreadable file, falls through to a rebuild.
							image = BitmapFactory.decodeStream(f);
							f.close();
							
							// Height-only entries are matched on height, all others on width. The
							// derived side is not checked.
							if (w == -1 && image != null && image.getHeight() == (int) h) {
							    image.recycle();
							    mustMakeNew = false;
							} else if (image != null && image.getWidth() == (int) w) {
							    image.recycle();
                                mustMakeNew = false;
							} else mustMakeNew = true;
						} else mustMakeNew = true;
						//if the existing image already has the required size there is nothing to do
						//else delete old resolution image
						if (mustMakeNew) {
							file.delete();

							// Set only when an image is re-created. ProgressRenderer draws the
							// progress screen only while this is true.
							rebuilt = true;

							// Creates the group directory, for example files/bg21, on its first
							// use.
							file.getParentFile().mkdirs();
							//obtain assets img obj
							InputStream asset = assets.open(strPath);
							image = BitmapFactory.decodeStream(asset);
							asset.close();
							stage = 1; //decoded image
							//scale image
							if (w == -1) {
								// Doubles keep the ratio from truncating. With h = 720 and a
								// 1000x500 source, w = 720/500*1000 = 1440.
								w = h / image.getHeight() * image.getWidth();//scale w/r/t h
							} else if (h == -1) {
								// With w = 1590 and a 2048x1024 source, h = 1590/2048*1024 = 795.
								h = w / image.getWidth() * image.getHeight();//scale h/r/t w
							}

							Bitmap scaled = Bitmap.createScaledBitmap(image, (int) w, (int) h, true);

							// JPEG at quality 90. PNG is lossless and keeps transparency, so its
							// quality value has no effect.
							stage = 2; //compress image
					        //save scaled image
					        FileOutputStream fOut = new FileOutputStream(file);
					        //save img in proper format, jp = true for jpeg
					        if (jp) scaled.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
					        else scaled.compress(Bitmap.CompressFormat.PNG, 100, fOut);

					        fOut.flush();
					        fOut.close();

							// createScaledBitmap can return the source itself. Recycling is
							// skipped then, so the same bitmap is not recycled twice.
							if (image != scaled) image.recycle();

							scaled.recycle();
					    }
		            }
		        }
		        
		        // The loop leaves index at count. Stepping back to count-1 with stage 3 makes the
		        // bar fill to (count-1+1)/count = 1 and the text read "count of count".
		        index--;

		        stage = 3;

		        // The new size is stored only once every image is scaled. The next start compares
		        // against these values, so a pass that failed or was cut short runs again.
		        String resPath = context.getFilesDir().getPath() + "/res.db";
			    SaveFile rSave;
		        rSave = new SaveFile(resPath, 1);
			    rSave.writeInt(width,  2);
			    rSave.writeInt(height, 2);
			    rSave.closeWriter();
           	} catch (Exception e) {
			} catch (OutOfMemoryError e) {}
        }
        
		// Reached whether or not anything was rebuilt, and also after a caught error, so the
		// handler always gets message 0.
		assets = null;

        // Notify that preloading finished
		handler.sendEmptyMessage(0);
    }
}

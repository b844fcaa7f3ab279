/*
 * Builds one view-sized bitmap at construction from the level's gradient image, loaded at view
 * height and repeated across the view width. draw copies that bitmap to the canvas each frame, and
 * update does nothing because the picture never changes. dispose recycles the bitmap, so draw must
 * not run after it.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.GameThread;
import app.sync.SaveManager;

import java.io.IOException;

public final class GradientBackground implements Layer {
    Bitmap bitmap;
    
    public GradientBackground( GameThread game ) {
        init(game);
    }
    
    public final void update() {
        
    }
    
    public final void dispose() {
        bitmap.recycle();
        bitmap = null;
    }
    
    private void init(GameThread game) {
        Bitmap gradient = null;
        int x = 0;
        final int level = game.levelData.backgroundIndex;
        
        try {
            // An IOException is swallowed here and leaves gradient null.
            gradient = SaveManager.loadScaledBitmap("levels/bg/grad" + level + ".jpg", -1, game.viewHeight, "bg", game.context);
        } catch (IOException e) {
        }
        
        bitmap = Bitmap.createBitmap(game.viewWidth, game.viewHeight, Bitmap.Config.ARGB_8888);
        // A gradient that could not be loaded leaves the layer transparent.
        if (gradient == null) return;
        Canvas c = new Canvas(bitmap);
        c.drawBitmap(gradient, 0, 0, null);
        x = gradient.getWidth();
        
        // repeat the gradient horizontally, doubling the filled strip each pass
        while (x < game.viewWidth) {
            // Copying the whole bitmap at x duplicates the filled strip [0, x). For example, a 100
            // px gradient in a 480 px view fills 200, then 400, then 800 px over three passes.
            c.drawBitmap(bitmap, x, 0, null);
            x *= 2;
        }
    }
    
    public final void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }
}

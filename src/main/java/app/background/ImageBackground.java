/*
 * Draws a level-wide backdrop image that scrolls slower than the board, or a solid palette color
 * when the image fails to load. The constructor loads the image at twice the view width and fits
 * the parallax factor scale to the image. update turns the game state's offset into a clamped draw
 * position, and draw paints the image there or fills with the color.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameThread;
import app.sync.SaveManager;
import com.pelredex.arrangeescape.Theme;

import java.io.IOException;

public final class ImageBackground implements Layer {
    Bitmap image;
    GameThread game;
    Paint paint;
    int offsetX, offsetY;
    float scale;
    
    public ImageBackground( GameThread game ) {
        this.game = game;
        // The box extent is in cells. Multiplied by cellSize it gives the level's pixel size, and
        // the total size adds one view to that.
        final int boxWidth = game.levelData.bottomRight.x - game.levelData.topLeft.x;
        final int boxHeight = game.levelData.bottomRight.y - game.levelData.topLeft.y;
        int totalWidth = game.viewWidth + boxWidth*game.gameState.cellSize;
        int totalHeight = game.viewHeight + boxHeight*game.gameState.cellSize;
        final int viewWidth = game.viewWidth;
        final int viewHeight = game.viewHeight;
        
        scale = 0.3f;
        
        // This is the image size needed at factor 0.3. An 800 px view over a 20-cell box of 40 px
        // cells gives a total of 1600 and needs 800 + 800*0.3 = 1040 px.
        int scaledWidth = (int) (viewWidth + (float) (totalWidth - viewWidth) * scale);
        int scaledHeight = (int) (viewHeight + (float) (totalHeight - viewHeight) * scale);
        
        try {
            image = SaveManager.loadScaledBitmap("levels/bg/bg" + game.levelData.backgroundIndex + ".jpg", 2*viewWidth, -1, "bg", game.context);
        } catch( IOException | OutOfMemoryError e ) {
            // the image could be missing or too big to load; fall back to a plain color
            image = null;
            
            paint = new Paint();
            // backgroundIndex must be a valid index into Theme.blockPalette.
            paint.setColor(Theme.blockPalette[game.levelData.backgroundIndex]);
            return;
        }
        
        if (image == null) return;
        
        // The aspect comparison picks the dimension in which the image falls short first. If the
        // image is too small there, scale shrinks so its extra size over the view covers the
        // scrolled range. In the case above, a 1000 px wide image gives (1000-800)/800 = 0.25.
        if ((float) image.getWidth()/image.getHeight() < (float) scaledWidth/scaledHeight) {
            if (image.getWidth() < scaledWidth) {
                scale = (float) (image.getWidth() - viewWidth) / (float) (totalWidth - viewWidth);
            }
        } else {
            if (image.getHeight() < scaledHeight) {
                scale = (float) (image.getHeight() - viewHeight) / (float) (totalHeight - viewHeight);
            }
        }
    }
    
    public final void dispose() {
        if (image != null)
            image.recycle();
        image = null;
    }
    
    public final void update() {
        if (image != null) {
            offsetX = (int) (((float) game.levelData.topLeft.x*game.gameState.cellSize +
                    (float) game.gameState.offsetX-(float) (game.viewWidth/2)) * scale);
            offsetY = (int) (((float) game.levelData.topLeft.y*game.gameState.cellSize +
                    (float) game.gameState.offsetY-(float) (game.viewHeight/2)) * scale);
            // The clamps keep the position between view size minus image size and 0, so the image
            // edges stay outside the view. When the image is smaller than the view, the second
            // clamp wins.
            if (offsetX > 0) {
                offsetX = 0;
            }
            if (offsetY > 0) {
                offsetY = 0;
            }
            if (offsetX+image.getWidth() < game.viewWidth) {
                offsetX = game.viewWidth-image.getWidth();
            }
            if (offsetY+image.getHeight() < game.viewHeight) {
                offsetY = game.viewHeight-image.getHeight();
            }
        }
    }
    
    public final void draw(Canvas c) {
        if (image == null) {
            c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);
        } else {
            c.drawBitmap(image, offsetX, offsetY, null);
        }
    }
}

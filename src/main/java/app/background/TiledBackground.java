/*
 * Fills the view with a repeating tile that drifts at the level's scroll speed and also shifts
 * with the game state's offset times the level's background scale. The constructor copies the view
 * size and game references, then loads the tile by background type at a width tied to the tile
 * size. update advances and wraps the drift, and draw lays tiles from just left of and above the
 * view until the view is covered. update and draw do nothing while the tile is missing or
 * disposed.
 */
package app.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.GameThread;
import app.sync.SaveManager;
import game.core.PuzzleGame;

public final class TiledBackground implements Layer {
    Bitmap tile;
    PuzzleGame gameState;
    float offsetX, offsetY;
    float drawX, drawY;
    float speedX, speedY;
    float scale;
    GameThread game;
    Context context;
    int width, height;
    
    public TiledBackground( GameThread g ) {
        copyGameFields(g);
        init(g);
    }
    
    private void copyGameFields(GameThread g) {
        game = g;
        gameState = g.gameState;
        context = g.context;
        width = g.viewWidth;
        height = g.viewHeight;
    }
    
    private void init(GameThread g) {
        offsetX = 0;
        offsetY = 0;
        // Speed scales with tile size relative to 53: scrollSpeedX 0.5 at tileSize 21 gives 0.5*21/53
        // ≈ 0.198 px per update.
        speedX = game.levelData.scrollSpeedX * game.tileSize() / 53.0f;
        speedY = game.levelData.scrollSpeedY * game.tileSize() / 53.0f;
        scale = game.levelData.backgroundScale;
        
        String bgPath = "";
        // Only tile sizes 10, 21, 37 and 53 choose a name for the loader's fourth argument.
        switch (game.tileSize()) {
            case 10 :
                bgPath = "bg10";
                break;
                
            case 21 :
                bgPath = "bg21";
                break;
                
            case 37 :
                bgPath = "bg37";
                break;
                
            case 53 :
                bgPath = "bg53";
                break;
        }
        
        // A failed load is ignored and leaves tile unset: the layer then draws nothing.
        try {
            switch (game.levelData.backgroundType) {
                default :
                    tile = SaveManager.loadScaledBitmap("levels/bg/clouds" + game.levelData.backgroundIndex + ".jpg", 30 * game.tileSize(), -1, bgPath, context);
                    break;
                    
                // Background type 4 uses the squares image, loaded at twice the width (60 tiles
                // instead of 30).
                case 4 : 
                    tile = SaveManager.loadScaledBitmap("levels/bg/squares" + game.levelData.backgroundIndex + ".jpg", 60 * game.tileSize(), -1, bgPath, context);
                    break;
            }
        } catch( Exception e ) {
        }
    }
    
    public final void dispose() {
        if (tile != null)
            tile.recycle();
        tile = null;
    }
    
    public final void update() {
        if (tile == null) return;
        offsetX += speedX;
        // Java's float % keeps the sign of the dividend, so the drift stays within one tile width
        // either side of zero instead of growing without bound.
        offsetX %= tile.getWidth();
        offsetY += speedY;
        offsetY %= tile.getHeight();
    }
    
    float cursorX, cursorY;
    
    public final void draw(Canvas c) {
        if (tile == null) return;
        drawX = offsetX + gameState.offsetX * scale;
        drawY = offsetY + gameState.offsetY * scale;
        
        drawX %= tile.getWidth();
        drawY %= tile.getHeight();
        
        // After wrapping, drawX lies within one tile width of zero, and stepping back one tile
        // puts the first column at or left of the view's edge. For example, with tile 100, drift
        // 30, game offset 200 and scale 0.5: 130 % 100 = 30, then -70, so columns start at -70, 30
        // and 130.
        drawX -= tile.getWidth();
        drawY -= tile.getHeight();
        
        cursorX = drawX;
        while (cursorX < width) {
            c.drawBitmap(tile, cursorX, drawY, null);
            cursorY = drawY;
            while (cursorY < height) {
                c.drawBitmap(tile, cursorX, cursorY, null);
                cursorY += tile.getHeight();
            }
            cursorX += tile.getWidth();
        }
    }
}

/*
 * Contract for background layers: update advances state, draw paints, dispose releases bitmaps.
 */
package app.background;

import android.graphics.Canvas;

public interface Layer {
    public abstract void update();
    
    public abstract void draw(Canvas c);
    
    public abstract void dispose();
}

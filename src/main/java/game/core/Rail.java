/*
 * A TweenTarget that stores its animated value in frame and holds start and end Zigzag objects, a
 * facing, and the two pieces it links.
 */
package game.core;

import app.sync.Zigzag;

public final class Rail implements TweenTarget {
    public Zigzag start, end;
    public int facing;
    
    public int frame;
    public Piece fromPiece;
    public Piece toPiece;
    public boolean selected;
    
    public Rail(int i, int j, int facing) {
        start = new Zigzag(i);
        end = new Zigzag(j);
        this.facing = facing;
        selected = false;
        frame = 0;
        fromPiece = null;
        toPiece = null;
    }
    
    /**
     * The Zigzags are rebuilt from their current() values, while the two pieces are shared, not
     * copied. selected is not copied and starts false.
     */
    public Rail(Rail rail) {
        this.start = new Zigzag(rail.start.current());
        this.end = new Zigzag(rail.end.current());
        this.facing = rail.facing;
        this.frame = rail.frame;
        this.fromPiece = rail.fromPiece;
        this.toPiece = rail.toPiece;
    }
    
    // implement only for use case of animated properties
    public final void setValue(int i) { frame = i; }
    
    public final void setSelected(boolean bSelected) { selected = bSelected; }
}

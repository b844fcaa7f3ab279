package game.core;

import app.sync.Zigzag;

public final class Rail implements TweenTarget {
    public Zigzag start, end;
    public int length;
    
    public int value;
    public Piece fromPiece;
    public Piece toPiece;
    public boolean selected;
    
    /**
     * i and j start the two Zigzag ends.
     */
    public Rail(int i, int j, int lengthN) {
        start = new Zigzag(i);
        end = new Zigzag(j);
        length = lengthN;
        selected = false;
        value = 0;
        fromPiece = null;
        toPiece = null;
    }
    
    /**
     * The copy shares fromPiece and toPiece with the original. selected is not copied and starts
     * false. The ends restart from the current Zigzag values.
     */
    public Rail(Rail rail) {
        this.start = new Zigzag(rail.start.current());
        this.end = new Zigzag(rail.end.current());
        this.length = rail.length;
        this.value = rail.value;
        this.fromPiece = rail.fromPiece;
        this.toPiece = rail.toPiece;
    }
    
    // implement only for use case of animated properties
    public final void setValue(int i) { value = i; }
    
    public final void setSelected(boolean bSelected) { selected = bSelected; }
}

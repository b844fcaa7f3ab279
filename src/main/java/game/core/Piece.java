/*
 * A board piece with a type, a variant, a grid position, and selected and solid flags. As a
 * TweenTarget, a Tweener marks it selected while it animates. Its toString gives the four tokens
 * type, variant, x, y that Level parses.
 */
package game.core;

public final class Piece implements TweenTarget {
    public int type;
    public int variant;
    public Point position;
    public boolean selected;
    public boolean solid;
    
    /**
     * Type and variant both take the given variant.
     */
    public Piece(int x, int y, int variant) {
        position = new Point(x, y);
        type = variant;
        this.variant = variant;
        selected = false;
        solid = true;
    }
    
    /**
     * Argument order: variant before type.
     */
    public Piece(int x, int y, int variant, int type) {
        position = new Point(x, y);
        this.type = type;
        this.variant = variant;
        selected = false;
        solid = true;
    }
    
    /**
     * The position is a fresh Point, so moving the copy leaves the source in place.
     */
    public Piece(Piece piece) {
        type = piece.type;
        variant = piece.variant;
        position = new Point(piece.position.x, piece.position.y);
        selected = piece.selected;
        solid = piece.solid;
    }
    
    // implement only for use case of animated properties
    public final void setSelected(boolean bSelected){ selected = bSelected; }
    
    /**
     * Tweener passes assigned values here; a Piece ignores them.
     */
    public final void setValue(int i) {}
    
    public final String toString() {
        return type + " " + variant + " " + position.toString();
    }
    
    public static final String TYPE_NAMES[] = new String[] {
        "box", "wall", "switch", "", "platform", "goal", "portable", "multiply", "bridge", "teleport", "movel", "mover", "moveu", "demolish", "telestatic",
        "brick", "brick2", "wall2", "wall3", "wall4", "wall5", "wall6", "wall7"
    };
}

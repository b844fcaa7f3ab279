/*
 * Mutable integer grid coordinate, compared by value with sameAs; toString writes "x y".
 */
package game.core;

public final class Point {
    public int x;
    public int y;
    
    public Point(int i, int j) {
        x = i;
        y = j;
    }
    
    public Point(Point p) {
        x = p.x;
        y = p.y;
    }
    
    /**
     * The cast truncates toward zero: (2.7, -1.5) gives (2, -1).
     */
    public Point(float sx, float sy) {
        x = (int) sx;
        y = (int) sy;
    }
    
    /**
     * Parses the comma form, so "( 3, -4 )" gives (3, -4). It does not read toString's
     * space-separated output, and bad input throws from parseInt or the array index.
     */
    public Point(String a){
        String string = a.replace(" ", "");
        if (string.startsWith("(")) string = string.substring(1);
        if (string.endsWith(")")) string = string.substring(0, string.length() - 1);
        String halfs[] = string.split(",");
        x = Integer.parseInt(halfs[0]);
        y = Integer.parseInt(halfs[1]);
    }
    
    public final void set(int i, int j) {
        x = i;
        y = j;
    }
    
    public final boolean sameAs(Point o) {
        return (x == o.x && y == o.y);
    }
    
    public final String toString() {
        return x + " " + y;
    }
}

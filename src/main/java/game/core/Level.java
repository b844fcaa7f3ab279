/*
 * Models one puzzle level: its box corners, pieces, marked points, player start, and background
 * and timing settings. toString writes every field as space-separated integer tokens, and the
 * String constructor reads them back in the same order, storing the three float settings as
 * hundredths. The copy constructor builds new Piece and Point objects, so edits to a copy leave
 * the source unchanged. The lookups scan the piece list linearly, and findPiece extends them past
 * the box edge by clamping.
 */
package game.core;

import app.sync.Tokenizer;

import java.util.ArrayList;

public final class Level {
    public int number;
    public ArrayList pieces;
    public ArrayList points;
    public int playerFacing;
    public Point topLeft;
    public Point bottomRight;
    public Point playerStart;
    
    public int difficulty;
    public int backgroundType;
    public int backgroundIndex;
    public int timeLimit;
    public int par;
    
    public int tileCount;
    public float scrollSpeedX;
    public float scrollSpeedY;
    public float backgroundScale;
    
    /**
     * Defaults: the player starts at (10, 10) facing 1, both corners are at the origin, and every
     * other number is zero.
     */
    public Level() {
        pieces = new ArrayList();
        points = new ArrayList();
        playerFacing = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        playerStart = new Point(10, 10);
    }
    
    /**
     * Reads tokens in the same order toString writes them. Parsing stops at the first bad token
     * and keeps what was read; if it stops before playerStart, playerStart keeps its default.
     */
    public Level(String str) {
        pieces = new ArrayList();
        points = new ArrayList();
        playerFacing = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        playerStart = new Point(10, 10);
        
        try {
            Tokenizer tokens = new Tokenizer(str);
            
            number = tokens.nextInt();
            difficulty = tokens.nextInt();
            timeLimit = tokens.nextInt();
            topLeft = new Point(tokens.nextInt(), tokens.nextInt());
            bottomRight = new Point(tokens.nextInt(), tokens.nextInt());
            backgroundType = tokens.nextInt();
            backgroundIndex = tokens.nextInt();
            par = tokens.nextInt();
            tileCount = tokens.nextInt();
            // Hundredths become floats here: token 50 gives 0.5.
            scrollSpeedX = tokens.nextInt() / 100.0f;
            scrollSpeedY = tokens.nextInt() / 100.0f;
            backgroundScale = tokens.nextInt() / 100.0f;
            playerStart = new Point(tokens.nextInt(), tokens.nextInt());
            playerFacing = tokens.nextInt();
            
            // Each point takes two tokens and each piece four, in the order Piece.toString writes
            // them: type, variant, x, y.
            int pointc = tokens.nextInt();
            for (int i = 0; i < pointc; ++i)
                points.add(new Point(tokens.nextInt(), tokens.nextInt()));
            
            int piecec = tokens.nextInt();
            for (int i = 0; i < piecec; ++i) {
                int type = tokens.nextInt();
                int variant = tokens.nextInt();
                int x = tokens.nextInt();
                int y = tokens.nextInt();
                pieces.add(new Piece(x, y, variant, type));
            }
        } catch (Exception e) {
        }
    }
    
    public Level(Level level) {
        pieces = new ArrayList();
        points = new ArrayList();
        playerFacing = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        number = level.number;
        
        pieces = new ArrayList();
        for (int i = 0; i < level.pieces.size(); ++i)
            pieces.add(new Piece((Piece) level.pieces.get(i)));
        
        points = new ArrayList();
        for (int i = 0; i < level.points.size(); ++i)
            points.add(new Point((Point) level.points.get(i)));
        
        playerStart = new Point(level.playerStart);
        playerFacing = level.playerFacing;
        topLeft = new Point(level.topLeft);
        bottomRight = new Point(level.bottomRight);
        
        timeLimit = level.timeLimit;
        difficulty = level.difficulty;
        backgroundType = level.backgroundType;
        backgroundIndex = level.backgroundIndex;
        par = level.par;
        tileCount = level.tileCount;
        scrollSpeedX = level.scrollSpeedX;
        scrollSpeedY = level.scrollSpeedY;
        backgroundScale = level.backgroundScale;
    }
    
    // piece types 29 and 34 are the exits
    public final static boolean isExit(Piece p) {
        return (p.type == 29 || p.type == 34);
    }
    
    public final Piece pieceAt(int x, int y) {
        return findPiece(new Point(x, y));
    }
    
    public final void addPiece(Piece p) {
        pieces.add(p);
    }
    
    /**
     * Removes every piece, solid or not, and every point at p. The index steps back after each
     * removal so the element shifted into slot i is checked too.
     */
    public final void removeAt(Point p) {
        for (int i = 0; i < pieces.size(); ++i)
            if (((Piece) pieces.get(i)).position.sameAs(p)) {
                pieces.remove(i);
                --i;
            }
        for (int i = 0; i < points.size(); ++i)
            if (((Point) points.get(i)).sameAs(p)) {
                points.remove(i);
                --i;
            }
    }
    
    /**
     * Returns -1 when findPiece finds nothing, including past the box edge when the clamped piece
     * is slidable.
     */
    public final int typeAt(int x, int y) {
        Piece piece = findPiece(new Point(x, y));
        return piece == null? -1 : piece.type;
    }
    
    /**
     * Only solid pieces match. With box (0,0)-(9,9), (4,4) with no solid piece there gives null. A
     * point outside the box, such as (-3,4), looks up (0,4) instead. That clamped point lies
     * inside the box, so the recursive call never clamps again.
     */
    public final Piece findPiece(Point p) {
        for (int i = 0; i < pieces.size(); ++i) {
            Piece piece = (Piece) pieces.get(i);
            
            if (piece.position.sameAs(p) && piece.solid)
                return piece;
        }
        
        // outside the box, look up the point clamped onto its edge
        if ((p.x < topLeft.x || p.x > bottomRight.x || p.y < topLeft.y || p.y > bottomRight.y)) {
            // an empty box has no edge
            if (topLeft.x >= bottomRight.x || topLeft.y >= bottomRight.y)
                return null;
            
            // Corners that share a row or column count as empty above, so clamping runs only for
            // boxes at least two cells wide and tall.
            Point clampedP = new Point(p);
            if (clampedP.x < topLeft.x) clampedP.x = topLeft.x;
            if (clampedP.x > bottomRight.x) clampedP.x = bottomRight.x;
            if (clampedP.y < topLeft.y) clampedP.y = topLeft.y;
            if (clampedP.y > bottomRight.y) clampedP.y = bottomRight.y;
            
            Piece piece = findPiece(clampedP);
            
            // A piece found on the edge is returned only when PuzzleGame.isSlidable rejects it.
            return PuzzleGame.isSlidable(piece)? null : piece;
        }
        
        return null;
    }
    
    /**
     * Cycles through exit pieces in list order, wrapping around. With exits at indices 2 and 5,
     * current 5 gives 2, and a lone exit returns itself. A current piece not in the list makes
     * indexOf return -1, so the search starts at index 0.
     */
    public final Piece nextExit(Piece current_exit) {
        for (int i = pieces.indexOf(current_exit) + 1; i < pieces.size(); ++i)
            if (isExit((Piece) pieces.get(i)))
                return (Piece) pieces.get(i);
        
        // not found, look from the start
        for (int i = 0; i < pieces.size(); ++i)
            if (isExit((Piece) pieces.get(i)))
                return (Piece) pieces.get(i);
        
        // nothing found
        return null;
    }
    
    public final String toString() {
        String str = "";
        ArrayList tokens = new ArrayList();
        
        tokens.add("" + number);
        tokens.add("" + difficulty);
        tokens.add("" + timeLimit);
        tokens.add("" + topLeft.x);
        tokens.add("" + topLeft.y);
        tokens.add("" + bottomRight.x);
        tokens.add("" + bottomRight.y);
        tokens.add("" + backgroundType);
        tokens.add("" + backgroundIndex);
        tokens.add("" + par);
        tokens.add("" + tileCount);
        // Truncates to hundredths, so 0.337 is written as 33 and reads back as 0.33.
        tokens.add("" + (int) (scrollSpeedX * 100.0f));
        tokens.add("" + (int) (scrollSpeedY * 100.0f));
        tokens.add("" + (int) (backgroundScale * 100.0f));
        tokens.add("" + playerStart.x);
        tokens.add("" + playerStart.y);
        tokens.add("" + playerFacing);
        
        // Each count comes before its entries so the parser knows how many to read. Point and
        // Piece toString each put several space-separated numbers into one entry.
        tokens.add("" + points.size());
        for (int i = 0; i < points.size(); ++i)
            tokens.add(points.get(i).toString());
        tokens.add("" + pieces.size());
        for (int i = 0; i < pieces.size(); ++i)
            tokens.add(pieces.get(i).toString());
        
        // Every token, the last one included, is followed by a space.
        while (tokens.size() > 0) {
            str += tokens.remove(0) + " ";
        }
        return str;
    }
}

package game.core;

import app.sync.Tokenizer;

import java.util.ArrayList;

public final class Level {
    public int number;
    public ArrayList pieces;
    public ArrayList points;
    public int mode;
    public Point topLeft;
    public Point bottomRight;
    public Point size;
    
    public int stars;
    public int targetScore;
    public int maxMoves;
    public int timeLimit;
    public int par;
    
    public int tileCount;
    public float friction;
    public float bounce;
    public float gravity;
    
    public Level() {
        pieces = new ArrayList();
        points = new ArrayList();
        mode = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        size = new Point(10, 10);
    }
    
    /**
     * Reads tokens in the same order toString writes them. Parsing stops at the first bad token
     * and keeps what was read; if it stops before size, size keeps its default.
     */
    public Level(String str) {
        pieces = new ArrayList();
        points = new ArrayList();
        mode = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        size = new Point(10, 10);
        
        try {
            Tokenizer tokens = new Tokenizer(str);
            
            number = tokens.nextInt();
            stars = tokens.nextInt();
            timeLimit = tokens.nextInt();
            topLeft = new Point(tokens.nextInt(), tokens.nextInt());
            bottomRight = new Point(tokens.nextInt(), tokens.nextInt());
            targetScore = tokens.nextInt();
            maxMoves = tokens.nextInt();
            par = tokens.nextInt();
            tileCount = tokens.nextInt();
            // Stored in hundredths: a token of 75 gives 0.75.
            friction = tokens.nextInt() / 100.0f;
            bounce = tokens.nextInt() / 100.0f;
            gravity = tokens.nextInt() / 100.0f;
            size = new Point(tokens.nextInt(), tokens.nextInt());
            mode = tokens.nextInt();
            
            int pointc = tokens.nextInt();
            for (int i = 0; i < pointc; ++i)
                points.add(new Point(tokens.nextInt(), tokens.nextInt()));
            
            int piecec = tokens.nextInt();
            for (int i = 0; i < piecec; ++i) {
                int type1 = tokens.nextInt();
                int type2 = tokens.nextInt();
                int x = tokens.nextInt();
                int y = tokens.nextInt();
                // The first token is the type and the second the variant, matching Piece.toString.
                pieces.add(new Piece(x, y, type2, type1));
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Deep copy: pieces, points and corner points are fresh objects.
     */
    public Level(Level level) {
        pieces = new ArrayList();
        points = new ArrayList();
        mode = 1;
        topLeft = new Point(0, 0);
        bottomRight = new Point(0, 0);
        number = level.number;
        
        pieces = new ArrayList();
        for (int i = 0; i < level.pieces.size(); ++i)
            pieces.add(new Piece((Piece) level.pieces.get(i)));
        
        points = new ArrayList();
        for (int i = 0; i < level.points.size(); ++i)
            points.add(new Point((Point) level.points.get(i)));
        
        size = new Point(level.size);
        mode = level.mode;
        topLeft = new Point(level.topLeft);
        bottomRight = new Point(level.bottomRight);
        
        timeLimit = level.timeLimit;
        stars = level.stars;
        targetScore = level.targetScore;
        maxMoves = level.maxMoves;
        par = level.par;
        tileCount = level.tileCount;
        friction = level.friction;
        bounce = level.bounce;
        gravity = level.gravity;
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
     * Removes every piece and point at p. Decrementing i revisits the slot that the removal
     * shifted.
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
    
    public final int typeAt(int x, int y) {
        Piece piece = findPiece(new Point(x, y));
        // Returns -1 when there is no solid piece at the point.
        return piece == null? -1 : piece.type;
    }
    
    /**
     * Only solid pieces match, and the first match in list order wins. A point outside the box is
     * clamped onto the box edge: with box (0,0)-(9,9), (12,-3) looks up (9,0). The clamped point
     * lies inside the box, so the recursion ends there.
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
            
            Point clampedP = new Point(p);
            if (clampedP.x < topLeft.x) clampedP.x = topLeft.x;
            if (clampedP.x > bottomRight.x) clampedP.x = bottomRight.x;
            if (clampedP.y < topLeft.y) clampedP.y = topLeft.y;
            if (clampedP.y > bottomRight.y) clampedP.y = bottomRight.y;
            
            Piece piece = findPiece(clampedP);
            
            // An edge piece that does not block is reported as no piece.
            return PuzzleGame.isSlidable(piece)? null : piece;
        }
        
        return null;
    }
    
    /**
     * Search wraps around. If current_exit is not in the list, indexOf gives -1 and the search
     * starts at 0. If it is the only exit, it is returned again.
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
        tokens.add("" + stars);
        tokens.add("" + timeLimit);
        tokens.add("" + topLeft.x);
        tokens.add("" + topLeft.y);
        tokens.add("" + bottomRight.x);
        tokens.add("" + bottomRight.y);
        tokens.add("" + targetScore);
        tokens.add("" + maxMoves);
        tokens.add("" + par);
        tokens.add("" + tileCount);
        // The cast truncates, so a value that lands just below a whole number of hundredths is
        // written one lower.
        tokens.add("" + (int) (friction * 100.0f));
        tokens.add("" + (int) (bounce * 100.0f));
        tokens.add("" + (int) (gravity * 100.0f));
        tokens.add("" + size.x);
        tokens.add("" + size.y);
        tokens.add("" + mode);
        
        tokens.add("" + points.size());
        for (int i = 0; i < points.size(); ++i)
            tokens.add(((Point) points.get(i)).toString());
        tokens.add("" + pieces.size());
        for (int i = 0; i < pieces.size(); ++i)
            tokens.add(((Piece) pieces.get(i)).toString());
        
        while (tokens.size() > 0) {
            // Every token, including the last, is followed by a space.
            str += (String) tokens.remove(0) + " ";
        }
        return str;
    }
}

/*
 * Plain mutable record of a level's progress state with no methods; callers fill and read its
 * public fields.
 */
package game.core;

import java.util.ArrayList;

public final class LevelInfo {
    public int levelNumber;
    public int moveCount;
    
    public Rail cursor;
    
    public String levelPath;
    public String userName;
    
    public ArrayList points;
    public ArrayList pieces;
    public ArrayList undoHistory;
    
    public byte[] data;
}

package game.core;

import java.util.ArrayList;

/**
 * Plain data holder; all fields start null or 0.
 */
public final class LevelInfo {
    public int index;
    public int score;
    
    public Rail layout;
    
    public String description;
    public String name;
    
    public ArrayList points;
    public ArrayList pieces;
    public ArrayList rails;
    
    public byte[] data;
}

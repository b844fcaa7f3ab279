/*
 * Holds a named chapter's ordered level list, which starts with one blank Level added at
 * construction. getLevel takes 1-based numbers, so getLevel(1) reads index 0, and removeFirst
 * drops that entry.
 */
package game.core;

import com.pelredex.arrangeescape.Theme;

import java.util.ArrayList;

public final class Chapter {
    public String name;
    public String description;
    public int color;
    
    public int first;
    public int last;
    
    private ArrayList levels;
    
    public Chapter(String name_) {
        color = Theme.blueTint;
        init(name_, "");
    }
    
    /**
     * title_ becomes the description; the one-argument form uses an empty description.
     */
    public Chapter(String name_, String title_) {
        color = Theme.blueTint;
        init(name_, title_);
    }
    
    private void init(String name_, String title_) {
        name = name_;
        description = title_;
        
        levels = new ArrayList();
        levels.add(new Level());
    }
    
    /**
     * Appends a blank level and returns it, so its number is then getLevelCount().
     */
    public final Level newLevel() {
        levels.add(new Level());
        return (Level) levels.get(levels.size() - 1);
    }
    
    public final Level getLevel(int number) {
        return (Level) levels.get(number - 1);
    }
    
    public final void addLevel(Level level) {
        levels.add(level);
    }
    
    public final void removeFirst() {
        levels.remove(0);
    }
    
    public final int getLevelCount() {
        return levels.size();
    }
}

/*
 * Tweener calls setValue on each active update and setSelected when tweens start and end.
 */
package game.core;

public interface TweenTarget {
    public abstract void setValue( int i );
    
    public abstract void setSelected( boolean bSelected );
}

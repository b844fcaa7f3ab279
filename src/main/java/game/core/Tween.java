package game.core;

import java.util.ArrayList;
import java.util.Iterator;

public final class Tween {
    public float x, y;
    float endX, endY;
    int direction; // is either 1 for direct or -1 for reverse
    final Tweener owner;
    float speed; // distance moved per update
    float acceleration;
    boolean constant;
    TweenTarget target;
    boolean active;
    boolean locked; // lock the tween from movement; unlocks when master tween finishes
    int value;
    
    /**
     * Sentinel for no value to push to setValue.
     */
    public final static int TWEEN_UNASSIGNED_VALUE = -187432;
    
    Tween next; // when two sequential tweens act on the same thing
    ArrayList followers; // locked tweens that wait for completion of this tween
    float initialSpeed;
    
    public Tween(Tweener t, TweenTarget ti, float tx, float ty, float teX, float teY,
            boolean bActive, boolean bConst, float f, float g, int i) {
        owner = t;
        x = tx;
        y = ty;
        endX = teX;
        endY = teY;
        // Direction follows the axis that moves. If both coordinates differ, direction stays 0.
        if (tx == teX) direction = teY > ty?1:-1;
        else if (ty == teY) direction = teX > tx?1:-1;
        active = bActive;
        constant = bConst;
        followers = new ArrayList();
        initialSpeed = f;
        acceleration = g;
        // Non-constant tweens start at rest and accelerate.
        if (constant) speed = initialSpeed;
        else speed = 0.0f;
        target = ti;
        locked = false;
        value = i;
        
        // The target is selected as soon as the tween is created, even when it is still inactive.
        target.setSelected(true);
    }
    
    private void activate(boolean forceMaster) {
        if (!active) {
            // A locked tween starts only when forced by its master.
            if (locked && !forceMaster) return;
            active = true;
        }
    }
    
    /**
     * Snaps to the end point to undo overshoot. The target is deselected only when there is no
     * successor. The next tween is started through the lock check; followers are forced.
     */
    public final void complete() {
        x = endX;
        y = endY;
        active = false;
        if (next == null) target.setSelected(false);
        else next.activate(false);
        for (Iterator iter = followers.iterator(); iter.hasNext();)
            ((Tween) iter.next()).activate(true);
    }
}

/*
 * Runs straight-line animations for TweenTarget objects. animate starts a tween for a target, or
 * queues a further leg if the target already has one. update steps each active tween, and
 * Tween.complete snaps it to its end and starts its next leg and any chained followers. Targets
 * stay selected from tween creation until their last leg completes or cancelAll runs.
 */
package game.core;

import java.util.ArrayList;
import java.util.Iterator;

public final class Tweener {
    private ArrayList tweens; // the list of current tweens
    private ArrayList finished; // list of finished tweens, needs to be discarded
    private float acceleration;
    float speed;
    
    public Tweener() {
        // Non-constant tweens start at speed 0 and gain 0.05 per update, so after n updates they
        // have moved 0.025·n·(n-1). A 10-unit move therefore takes 21 updates.
        acceleration = 50.0f / 1000.0f;
        tweens = new ArrayList();
        finished = new ArrayList();
    }
    
    private Tween findLastTween(TweenTarget target) {
        // back to front, since the back ones are the "last", and will override others
        for (int i = tweens.size()-1; i >= 0; --i)
            if (((Tween) tweens.get(i)).target == target) return (Tween) tweens.get(i);
        return null;
    }
    
    /**
     * Returns the oldest tween for the target, which is the leg queued first.
     */
    public final Tween findTween(TweenTarget target) {
        for (int i = 0; i < tweens.size(); ++i)
            if (((Tween) tweens.get(i)).target == target) return (Tween) tweens.get(i);
        return null;
    }
    
    public final void update() {
        Tween tween;
        for (Iterator iter = tweens.iterator(); iter.hasNext();) {
            tween = (Tween) iter.next();
            if (tween.active) {
                if (tween.value != Tween.TWEEN_UNASSIGNED_VALUE) {
                    tween.target.setValue(tween.value);
                }
                
                // A tween moves in y when x is already at its end, and otherwise in x when y is.
                // Speed grows after the step, and overshooting the end calls complete, which snaps
                // the tween to it.
                if (tween.x == tween.endX) {
                    tween.y += tween.speed*tween.direction;
                    if (!tween.constant) tween.speed += tween.acceleration;
                    if ((tween.direction == 1 && tween.y >= tween.endY) || (tween.direction == -1 && tween.y <= tween.endY)){
                        tween.complete();
                    }
                } else if (tween.y == tween.endY) {
                    tween.x += tween.speed*tween.direction;
                    if (!tween.constant) tween.speed += tween.acceleration;
                    if ((tween.direction == 1 && tween.x >= tween.endX) || (tween.direction == -1 && tween.x <= tween.endX)){
                        tween.complete();
                    }
                }
                
                // A tween is dropped once it has run to its end point. A waiting one stays, even
                // with zero length, until the tween before it completes and starts it.
                if ((tween.x == tween.endX) && (tween.y == tween.endY)) finished.add(tween);
            }
        }
        
        // Removal waits until after the loop because removing from tweens during iteration would
        // throw ConcurrentModificationException.
        if (finished.size() > 0) {
            tweens.removeAll(finished);
            finished.clear();
        }
    }
    
    public final void animate(TweenTarget target, float x, float y, float endX,
            float endY, boolean constant) {
        animate(target, x, y, endX, endY, constant, Tween.TWEEN_UNASSIGNED_VALUE);
    }
    
    public final void animate(TweenTarget target, float x, float y, float endX,
            float endY, boolean constant, int value) {
        // If the target already has a tween, x and y are ignored and the new leg starts where the
        // last leg ends.
        if (findLastTween(target) == null) {  // start from begin state
            tweens.add(new Tween(this, target, x, y, endX, endY, true, constant, speed, acceleration, value));
        } else { // continue from last position
            redirect(target, endX, endY, constant, value);
        }
    }
    
    public final void chain(TweenTarget target, TweenTarget master) {         // holds target's tween until master's tween completes
        // target must already have a tween. Its lock blocks activation by a preceding leg, so only
        // master's forced completion starts it. If master has no tween, nothing changes.
        if (findLastTween(master) != null) {
            Tween tween = findLastTween(target);
            tween.active = false;
            tween.locked = true;
            findLastTween(master).followers.add(tween);
        }
    }
    
    public final boolean redirect(TweenTarget target, float endX, float endY, boolean constant) {
        return redirect(target, endX, endY, constant, Tween.TWEEN_UNASSIGNED_VALUE);
    }
    
    public final boolean redirect(TweenTarget target, float endX, float endY, boolean constant, int value) {
        Tween tween = findLastTween(target);
        if (tween == null) return false;
        
        // The queued leg stays inactive until the leg before it completes and activates it.
        tween.next = new Tween(this, target, tween.endX, tween.endY, endX, endY, false, constant, speed, acceleration, value);
        tweens.add(tween.next);
        return true;
    }
    
    public final boolean hasTweens() {
        return (tweens.size() != 0);
    }
    
    /**
     * No tween completes here, so no queued leg or follower starts; every target is deselected and
     * all tweens are dropped.
     */
    public final void cancelAll() {
        while (tweens.size() > 0){
            ((Tween) tweens.get(0)).target.setSelected(false);
            tweens.remove(0);
        }
    }
}

/*
 * Holds one plain int with no bounds, so add and the unit steps wrap past Integer.MAX_VALUE or
 * MIN_VALUE as Java int arithmetic does; the five getters are interchangeable, and so are the two
 * setters.
 */
package app.sync;

/**
 * A mutable int, negative values too. The getters all return the same value; the steps move it by
 * one.
 */
public final class Zigzag
{
    private int value;

    public Zigzag(int value)
    {
        this.value = value;
    }

    public final int current()
    {
        return value;
    }

    public final int getValue()
    {
        return value;
    }

    public final int get()
    {
        return value;
    }

    public final int intValue()
    {
        return value;
    }

    public final int count()
    {
        return value;
    }

    public final void set(int value)
    {
        this.value = value;
    }

    public final void setValue(int value)
    {
        this.value = value;
    }

    /**
     * amount may be negative or zero; add(1) matches next and add(-1) matches prev.
     */
    public final void add(int amount)
    {
        value += amount;
    }

    public final void next()
    {
        value++;
    }

    public final void increment()
    {
        value++;
    }

    public final void prev()
    {
        value--;
    }

    public final void decrement()
    {
        value--;
    }
}

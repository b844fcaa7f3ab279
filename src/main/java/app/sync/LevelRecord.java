package app.sync;

/**
 * A player's progress on one level.
 */
public final class LevelRecord
{
    public int id;
    /** best move count, 0 = not completed */
    public int stars = 0;
    /** number of completions */
    public int score = 0;
    /** replay of the best run: one byte per move, an index into Theme.moveSymbols */
    public byte[] data = new byte[0];

    public LevelRecord(int id)
    {
        this.id = id;
    }
}

package app.sync;

/**
 * Reads the whitespace-separated integers that Level.toString writes. nextInt throws past the last
 * token or on a token that is not an integer.
 */
public final class Tokenizer
{
    private String[] tokens;
    private int index = 0;

    public Tokenizer(String text)
    {
        tokens = text.trim().split("\\s+");
    }

    public final int nextInt()
    {
        if (index >= tokens.length)
        {
            throw new java.util.NoSuchElementException();
        }
        return java.lang.Integer.parseInt(tokens[index++]);
    }
}

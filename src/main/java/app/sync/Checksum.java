package app.sync;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Streaming MD5 digest of what SaveFile writes and reads. update(String) feeds each char's low
 * byte, the byte RandomAccessFile.write(int) puts in the file, so a string hashed on writing matches
 * the bytes hashed on reading whatever its chars are.
 */
public final class Checksum
{
    private MessageDigest md5;

    public Checksum()
    {
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public final void update(byte[] data, int len)
    {
        md5.update(data, 0, len);
    }

    public final void update(byte[] data)
    {
        md5.update(data);
    }

    public final void update(String chars)
    {
        for (int i = 0; i < chars.length(); i++)
        {
            md5.update((byte)chars.charAt(i));
        }
    }

    /**
     * Always 16 bytes. The digest starts over afterwards.
     */
    public final byte[] digest()
    {
        return md5.digest();
    }

    /**
     * Lowercase hex of the digest of the string's chars (low bytes, as update(String)).
     */
    public static String hexDigest(String chars)
    {
        Checksum checksum = new Checksum();
        checksum.update(chars);
        byte[] digest = checksum.digest();
        String hex = "";
        for (int i = 0; i < digest.length; i++)
        {
            hex += Integer.toHexString((digest[i] & 0xFF) + 0x100).substring(1);
        }
        return hex;
    }
}

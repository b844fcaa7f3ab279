/*
 * Wraps RandomAccessFile handles to read and write a compact big-endian binary format: a
 * constructor opens a path for reading or writing, or copies an asset into the app's files
 * directory and opens that copy for reading. Writers call beginHashing, write ints, bools, bytes
 * and NUL-terminated strings, then writeChecksum to append the digest. Readers replay the same
 * fields with hashing on and finish with verifyChecksum, which compares the running digest with
 * the bytes that follow and closes the reader. The reader and writer share one Checksum, which is
 * fed only while hashing is set. I/O failures are caught and turned into false, zero, empty or
 * null results.
 */
package app.sync;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Arrays;

public final class SaveFile
{
    /**
     * Stays null until beginHashing runs, so writeChecksum and verifyChecksum need that call
     * first.
     */
    public Checksum checksum = null;
    /**
     * The mode constructor opens at most one of these two handles, so read methods need a
     * read-mode instance and write methods a write-mode one.
     */
    RandomAccessFile reader = null;
    RandomAccessFile writer = null;

    private boolean hashing = false;

    /**
     * Set to true only after an asset copy has been opened for reading; openForRead clears it on a
     * direct open.
     */
    public boolean copied = false;


    /**
     * Mode 0 opens for reading and 1 for writing; any other value leaves both handles null, and a
     * failed open does the same.
     */
    public SaveFile(String filePath, int mode)
    {
        switch (mode)
        {
            case 0: // read
                openForRead(new File(filePath));
                break;
            case 1: // write
                openForWrite(new File(filePath));
                break;
            default:
                break;
        }
    }

    /**
     * Check copied afterwards to learn whether the asset was copied and opened.
     */
    public SaveFile(String assetPath, Context context)
    {
        copyAssetToFile(assetPath, context);
    }

    public SaveFile()
    {
    }

    /**
     * Decodes the whole asset as UTF-8 in 1024-char chunks; the stream is closed in the finally
     * block even if decoding throws, and exceptions propagate to the caller.
     */
    public static String readAsset(String filePath, Context context) throws IOException
    {
        InputStream is = context.getAssets().open(filePath);
        String fileData = "";

        if (is != null)
        {
            StringWriter sw = new StringWriter();
            final char[] buffer = new char[1024];
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1)
                {
                    sw.write(buffer, 0, n);
                }
            }
            finally
            {
                is.close();
            }
            fileData = sw.toString();
        }

        return fileData;
    }

    /**
     * Returns false when the file is missing or cannot be opened, leaving reader unchanged.
     */
    private boolean openForRead(File file)
    {
        boolean opened = false;
        if (file.exists())
        {
            try
            {
                reader = new RandomAccessFile(file, "r");
                opened = true;
                copied = false;
            }
            catch (FileNotFoundException f)
            {
            }
        }
        return opened;
    }

    /**
     * Mode rw creates a missing file and keeps an existing file's length; writes start at offset
     * 0.
     */
    private boolean openForWrite(File file)
    {
        boolean opened = false;
        try
        {
            writer = new RandomAccessFile(file, "rw");
            opened = true;
        }
        catch (FileNotFoundException f)
        {
        }
        catch (Exception e)
        {
        }
        return opened;
    }

    public static boolean fileExists(String path)
    {
        return new File(path).exists();
    }

    private boolean copyAssetToFile(String assetPath, Context context)
    {
        boolean copied = false;
        // AssetManager takes relative paths, and the same relative path is reused under
        // getFilesDir, so "/levels/a.aep" opens asset "levels/a.aep" and is copied to
        // files/levels/a.aep.
        String relativePath = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        AssetManager assets = context.getAssets();
        try
        {
            InputStream in = assets.open(relativePath);
            String fullPath = context.getFilesDir().getPath() + "/" + relativePath;
            File out = new File(fullPath);

            // Parent folders are created and any old copy removed before the new bytes are
            // written.
            out.getParentFile().mkdirs();
            out.delete();

            OutputStream decomOut = new FileOutputStream(fullPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                decomOut.write(buffer, 0, read);
            }
            in.close();
            decomOut.flush();
            decomOut.close();
            // The local copied shadows the field; the field is set only once the copy has been
            // opened.
            copied = openForRead(out);
            if (copied)
            {
                this.copied = true;
            }
        }
        catch (Exception ex)
        {
            copied = false;
        }
        return copied;
    }

    //SAVE
    public final void beginHashing()
    {
        hashing = true;
        checksum = new Checksum();
    }

    public final boolean writeInt(int value, int numbytes)
    {
        // Keeps the low numbytes bytes, most significant first: writeInt(258, 2) writes 0x01 0x02.
        byte[] b = intToBytes(value, numbytes);
        return writeBytes(b, b.length);
    }

    public final boolean writeCString(String value)
    {
        // The NUL terminator is what readLine and readToken stop at when this string is read back.
        return writeChars(value + '\0');
    }

    public final boolean writeBool(boolean value)
    {
        // One byte; readBool treats only 1 as true.
        return value ? writeInt(1, 1) : writeInt(0, 1);
    }

    /**
     * A length of zero writes nothing and reports success; the checksum is updated only after the
     * write succeeds.
     */
    public final boolean writeBytes(byte[] data, int len)
    {
        boolean result = true;
        if (len != 0)
        {
            try
            {
                writer.write(data, 0, len);
                if (hashing)
                {
                    checksum.update(data, len);
                }
            }
            catch (IOException e)
            {
                result = false;
            }
        }
        return result;
    }

    public final void writeChecksum()
    {
        // The digest covers every byte hashed since beginHashing and is written last, so a reader
        // verifies it right after the matching fields.
        byte[] digest = checksum.digest();
        writeBytes(digest, digest.length);
    }

    //LOAD
    public final int readInt(int numbytes)
    {
        int result = 0;
        byte[] buffer = new byte[numbytes];
        try
        {
            reader.readFully(buffer);
            if (hashing)
            {
                checksum.update(buffer);
            }

            for (int i = 0; i < buffer.length; i++)
            {
                result = (result << 8) + (buffer[i] & 0xFF);
            }
        }
        catch (IOException e)
        {
            result = 0;
        }
        return result;
    }

    /**
     * Reads bytes until end of file, NUL, LF or CR, turning each byte into one char. A CR LF or LF
     * CR pair is consumed as one separator; any other byte after the terminator is read ahead and
     * then pushed back. With "ab\r\nc" it returns "ab" and leaves the pointer on "c".
     */
    public final String readLine()
    {
        String line = "";
        try
        {
            int currentChar = reader.read();
            while (currentChar != -1 && currentChar != 0 && currentChar != 10 && currentChar != 13)
            {
                line += (char)currentChar;
                currentChar = reader.read();
            }
            // Saved after the terminator, so seeking back undoes only the one-byte look-ahead.
            long oldposition = reader.getFilePointer();
            int nextChar = currentChar == -1 ? -1 : reader.read();
            if ((currentChar == 13 && nextChar == 10) || (currentChar == 10 && nextChar == 13) || currentChar == -1)
            {
                //consume the newline
            }
            else
            {
                reader.seek(oldposition);
                // The pushed-back byte is cleared so it is not hashed here and is hashed again by
                // the next read.
                nextChar = -1;
            }
            if (hashing)
            {
                // The text and each separator byte actually consumed are hashed, so the digest
                // tracks exactly the bytes the pointer has moved past.
                checksum.update(line);
                if (currentChar != -1)
                {
                    checksum.update(intToBytes(currentChar, 1));
                }
                if (nextChar != -1)
                {
                    checksum.update(intToBytes(nextChar, 1));
                }
            }
        }
        catch (IOException e)
        {
            line = "";
        }
        return line;
    }

    /**
     * Same scan and separator handling as readLine, but tab and space also end the token.
     */
    public final String readToken()
    {
        String line = "";
        try
        {
            int currentChar = reader.read();
            while (currentChar != -1 && currentChar != 0 && currentChar != 10 && currentChar != 13 && currentChar != 9 && currentChar != 32)
            {
                line += (char)currentChar;
                currentChar = reader.read();
            }
            long oldposition = reader.getFilePointer();
            int nextChar = currentChar == -1 ? -1 : reader.read();
            if ((currentChar == 13 && nextChar == 10) || (currentChar == 10 && nextChar == 13) || currentChar == -1)
            {
                //consume the newline
            }
            else
            {
                reader.seek(oldposition);
                nextChar = -1;
            }
            if (hashing)
            {
                checksum.update(line);
                if (currentChar != -1)
                {
                    checksum.update(intToBytes(currentChar, 1));
                }
                if (nextChar != -1)
                {
                    checksum.update(intToBytes(nextChar, 1));
                }
            }
        }
        catch (IOException e)
        {
            line = "";
        }
        return line;
    }

    public final boolean readBool()
    {
        return readInt(1) == 1;
    }

    /**
     * A non-positive length returns an empty array without touching the file or the checksum; an
     * IOException yields null.
     */
    public final byte[] readBytes(int len)
    {
        if (len <= 0)
        {
            return new byte[0];
        }
        byte[] buffer = new byte[len];
        try
        {
            reader.read(buffer);
            if (hashing)
            {
                checksum.update(buffer);
            }
        }
        catch (IOException e)
        {
            buffer = null;
        }
        return buffer;
    }

    public final boolean verifyChecksum()
    {
        // The digest is taken before the stored digest is read, so the stored bytes are not part
        // of the comparison hash; the reader is closed whatever the result.
        byte[] digest = checksum.digest();
        byte[] fileDigest = readBytes(digest.length);
        boolean success = Arrays.equals(digest, fileDigest);

        closeReader();
        return success;
    }

    /**
     * RandomAccessFile.write(int) writes the low byte of each char, one byte per character; the
     * whole string is hashed after all writes finish.
     */
    private boolean writeChars(String chars)
    {
        boolean success = true;
        try
        {
            for (int i = 0; i < chars.length(); i++)
            {
                writer.write(chars.charAt(i));
            }
            if (hashing)
            {
                checksum.update(chars);
            }
        }
        catch (Exception e)
        {
            success = false;
        }
        return success;
    }

    public static boolean deleteFile(String s)
    {
        return new File(s).delete();
    }

    /**
     * Fills from the last index, so byte n-1-i holds bits i*8 upward: x = 258, n = 2 gives {1, 2}.
     */
    private static byte[] intToBytes(int x, int n)
    {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++)
        {
            bytes[n - 1 - i] = (byte)(x >>> (i * 8));
        }
        return bytes;
    }

    /**
     * Errors on close are ignored.
     */
    public final void closeReader()
    {
        try
        {
            reader.close();
        }
        catch (IOException e)
        {
        }
    }

    public final void closeWriter()
    {
        try
        {
            writer.close();
        }
        catch (IOException e)
        {
        }
    }
}

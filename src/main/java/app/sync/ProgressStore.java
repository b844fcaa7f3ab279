package app.sync;

import android.content.Context;

import java.util.ArrayList;

/**
 * One user's progress (a LevelRecord per level played), kept in the files dir through SaveFile
 * with a checksum. The file name holds the digest of the user name, so any name makes a file name.
 */
public final class ProgressStore
{
    public ArrayList levels = new ArrayList();
    /** true when the server's copy is behind and a full sync is needed */
    public boolean dirty = false;
    /** time of the last change, in seconds; sent as the syncId */
    public int timestamp = 0;
    public String user = "";

    private Context context;
    /** completed levels per pack, from computeStatus */
    private int[] completed = new int[0];

    public ProgressStore(Context context)
    {
        this.context = context;
    }

    private String progressPath()
    {
        return context.getFilesDir().getPath() + "/progress" + Checksum.hexDigest(user) + ".db";
    }

    /**
     * Reads the user's progress. A missing file gives an empty store; so does one that fails the
     * checksum.
     */
    public final void load(String user)
    {
        this.user = user;
        ArrayList loaded = new ArrayList();
        int loadedTimestamp = 0;
        boolean loadedDirty = false;
        String path = progressPath();
        if (SaveFile.fileExists(path))
        {
            SaveFile reader = new SaveFile(path, 0);
            reader.beginHashing();
            loadedTimestamp = reader.readInt(4);
            loadedDirty = reader.readBool();
            int levelCount = reader.readInt(2);
            for (int i = 0; i < levelCount; i++)
            {
                LevelRecord level = new LevelRecord(reader.readInt(4));
                level.stars = reader.readInt(4);
                level.score = reader.readInt(4);
                level.data = reader.readBytes(reader.readInt(2));
                loaded.add(level);
            }

            if (!reader.verifyChecksum())
            {
                loaded = new ArrayList();
                loadedTimestamp = 0;
                loadedDirty = false;
            }
        }
        // the level select draws from `levels` on its own thread: it gets the whole list at once
        levels = loaded;
        timestamp = loadedTimestamp;
        dirty = loadedDirty;
    }

    public final void setUser(String user)
    {
        load(user);
    }

    /**
     * Writes the store to the file of `user`. Only the first `stars` bytes of a replay are moves.
     */
    public final void save()
    {
        String path = progressPath();
        SaveFile.deleteFile(path);
        SaveFile writer = new SaveFile(path, 1);
        writer.beginHashing();
        writer.writeInt(timestamp, 4);
        writer.writeBool(dirty);
        writer.writeInt(levels.size(), 2);
        for (int i = 0; i < levels.size(); i++)
        {
            LevelRecord level = (LevelRecord)levels.get(i);
            int moveCount = level.data == null ? 0 : Math.min(level.data.length, level.stars);
            writer.writeInt(level.id, 4);
            writer.writeInt(level.stars, 4);
            writer.writeInt(level.score, 4);
            writer.writeInt(moveCount, 2);
            writer.writeBytes(level.data, moveCount);
        }
        writer.writeChecksum();
        writer.closeWriter();
    }

    /**
     * The record of the level with this id; a zero record is added when there is none.
     */
    public final LevelRecord getLevel(int id)
    {
        for (int i = 0; i < levels.size(); i++)
        {
            LevelRecord level = (LevelRecord)levels.get(i);
            if (level.id == id)
            {
                return level;
            }
        }
        LevelRecord level = new LevelRecord(id);
        levels.add(level);
        return level;
    }

    public final void touch()
    {
        timestamp = (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Counts the completed levels of each pack (a list of game.core.Chapter) for isUnlocked.
     */
    public final void computeStatus(ArrayList chapters)
    {
        completed = new int[chapters.size()];
        for (int i = 0; i < chapters.size(); i++)
        {
            game.core.Chapter chapter = (game.core.Chapter)chapters.get(i);
            for (int j = 1; j <= chapter.getLevelCount(); j++)
            {
                int id = chapter.getLevel(j).number;
                for (int k = 0; k < levels.size(); k++)
                {
                    LevelRecord level = (LevelRecord)levels.get(k);
                    if (level.id == id && level.stars > 0)
                    {
                        completed[i]++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pack 0 is open; pack i opens once 3 levels of pack i - 1 are completed.
     */
    public final boolean isUnlocked(int packIndex)
    {
        return packIndex == 0 || (packIndex <= completed.length && completed[packIndex - 1] >= 3);
    }
}

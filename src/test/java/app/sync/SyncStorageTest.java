/*
 * Writes files under Robolectric's app files dir and reads them back. The first test checks that a
 * fresh ProgressStore finds a user's progress and that another name gets an empty store. The
 * second damages saved files and checks that each load refuses them.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncStorageTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * XORs the lowest bit of the file's last byte, the last one written after writeChecksum, so
     * the stored checksum no longer matches the contents.
     */
    private static void flipLastByte(String path) throws Exception
    {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.seek(file.length() - 1);
        int b = file.read();
        file.seek(file.length() - 1);
        file.write(b ^ 1);
        file.close();
    }

    @Test
    public void progressSurvivesNewStorePerUser()
    {
        ProgressStore store = new ProgressStore(context);
        store.load("ann");
        LevelRecord record = store.getLevel(7);
        record.stars = 3;
        record.score = 2;
        store.save();
        // a login sync brings the replay of level 7 and saves the store
        SaveManager.restoreMoves("1:7|2lr", store);

        ProgressStore reopened = new ProgressStore(context);
        reopened.load("ann");
        LevelRecord loaded = reopened.getLevel(7);
        assertEquals(3, loaded.stars);
        assertEquals(2, loaded.score);
        // save keeps min(data.length, stars) replay bytes; stars is 3 here, so all three bytes
        // survive the round trip.
        assertArrayEquals(new byte[] { 0, 0, 1 }, loaded.data);
        // getLevel found the loaded record, so it added no zero record.
        assertEquals(1, reopened.levels.size());

        // setUser reloads from bob's own file; with none there, the store is empty and getLevel
        // adds a zero record.
        reopened.setUser("bob");
        assertEquals(0, reopened.getLevel(7).stars);
    }

    @Test
    public void alteredFilesAreRefusedByChecksum() throws Exception
    {
        Preferences prefs = new Preferences(context);
        prefs.tileSize = 10;
        prefs.save();
        flipLastByte(context.getFilesDir().getPath() + "/settings.db");
        Preferences reopened = new Preferences(context);
        reopened.load();
        // Load fell back to the defaults of a new Preferences, not the 10 that was saved.
        assertEquals(new Preferences(context).tileSize, reopened.tileSize);

        ProgressStore store = new ProgressStore(context);
        store.load("Zoë €");
        store.getLevel(3).stars = 9;
        store.save();
        store.load("Zoë €");
        assertEquals(9, store.getLevel(3).stars);
        flipLastByte(context.getFilesDir().getPath() + "/progress" + Checksum.hexDigest("Zoë €") + ".db");
        store.load("Zoë €");
        // The damaged file loads as an empty store, so getLevel returns a freshly added zero
        // record.
        assertEquals(0, store.getLevel(3).stars);

        // names with any char: written and read back through the checksum
        SaveManager.saveCredentials(context, "Zoë €", "pass");
        assertEquals("Zo\u00eb \u00ac'pass", SaveManager.loadCredentials(context));

        // a mid-game save whose carried piece index is damaged to point past its one piece
        SaveFile save = new SaveFile(SaveManager.inProgressPath(context), 1);
        save.beginHashing();
        save.writeInt(0, 1);
        save.writeCString("ann");
        save.writeCString("levels/pack1.aep");
        // value, width: level, moves, player x, y, facing, carried piece 0, no linked piece, no
        // points, one piece (type, variant, x, y, solid), no undo steps
        int[] fields = { 1, 4, 0, 2, 1, 4, 1, 4, 0, 1, 1, 1, 0, 4, 0, 1, 0, 2, 1, 4,
                20, 1, 20, 1, 1, 4, 1, 4, 1, 1, 0, 2 };
        // Each pair is a value and its width in bytes.
        for (int i = 0; i < fields.length; i += 2)
            save.writeInt(fields[i], fields[i + 1]);
        save.writeChecksum();
        save.closeWriter();
        RandomAccessFile file = new RandomAccessFile(SaveManager.inProgressPath(context), "rw");
        // Offset 41 is the sum of one header byte, "ann" and the pack path at one byte over their
        // lengths (4 and 17), the widths 4+2+4+4+1+1 of the first six fields, and 3 more.
        file.seek(1 + 4 + 17 + 4 + 2 + 4 + 4 + 1 + 1 + 3);
        file.write(7);
        file.close();
        assertNull(SaveManager.loadInProgress(context, "ann"));
        assertFalse(SaveManager.hasInProgress(context));
    }
}

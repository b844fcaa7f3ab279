package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import game.core.Chapter;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncStorageTest
{
    private final Context context = RuntimeEnvironment.getApplication();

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
    public void settingsChangeSurvivesNewPreferences()
    {
        Preferences prefs = new Preferences(context);
        prefs.load();
        prefs.tileSize = 53;
        prefs.gridSize = -1;
        prefs.animate = true;
        prefs.keyCodes[7] = 111;
        prefs.setSlotCount(4);
        prefs.slotValues = new int[] { 5, 4, 3, 2, 1, 0 };
        prefs.save();

        Preferences reopened = new Preferences(context);
        reopened.load();
        assertEquals(53, reopened.tileSize);
        assertEquals(-1, reopened.gridSize);
        assertTrue(reopened.animate);
        assertEquals(111, reopened.keyCodes[7]);
        assertEquals(4, reopened.getSlotCount());
        assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, reopened.slotValues);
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
        assertArrayEquals(new byte[] { 0, 0, 1 }, loaded.data);
        assertEquals(1, reopened.levels.size());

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
        assertEquals(new Preferences(context).tileSize, reopened.tileSize);

        ProgressStore store = new ProgressStore(context);
        store.load("Zoë €");
        store.getLevel(3).stars = 9;
        store.save();
        store.load("Zoë €");
        assertEquals(9, store.getLevel(3).stars);
        flipLastByte(context.getFilesDir().getPath() + "/progress" + Checksum.hexDigest("Zoë €") + ".db");
        store.load("Zoë €");
        assertEquals(0, store.getLevel(3).stars);

        // names with any char: written and read back through the checksum
        SaveManager.saveCredentials(context, "Zoë €", "pass");
        assertEquals("Zo\u00eb \u00ac'pass", SaveManager.loadCredentials(context));
    }

    @Test
    public void packOpensAfterThreeLevelsOfThePackBefore()
    {
        ArrayList chapters = new ArrayList();
        for (int pack = 0; pack < 3; pack++)
        {
            Chapter chapter = new Chapter("pack" + pack);
            chapter.removeFirst();
            for (int i = 1; i <= 5; i++)
            {
                chapter.newLevel().number = pack * 100 + i;
            }
            chapters.add(chapter);
        }
        ProgressStore store = new ProgressStore(context);
        store.load("ann");
        store.getLevel(1).stars = 10;
        store.getLevel(2).stars = 10;
        store.getLevel(3).score = 1;
        store.getLevel(101).stars = 10;
        store.getLevel(102).stars = 10;
        store.computeStatus(chapters);
        assertTrue(store.isUnlocked(0));
        assertFalse(store.isUnlocked(1));
        assertFalse(store.isUnlocked(2));

        store.getLevel(3).stars = 12;
        store.computeStatus(chapters);
        assertTrue(store.isUnlocked(1));
        assertFalse(store.isUnlocked(2));
    }

    @Test
    public void unreachableServerGivesFailureReply()
    {
        HttpFetcher http = new HttpFetcher(context);
        String reply = http.post("http://unreachable.invalid/login.php", "user=a&pass=b", 500, 2);
        assertTrue(http.done);
        assertTrue(http.timedOut);
        assertTrue(Integer.parseInt(reply.substring(0, reply.indexOf(':'))) <= 0);
    }
}

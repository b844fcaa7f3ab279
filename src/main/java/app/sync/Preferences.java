package app.sync;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The settings of the settings screen, kept in the files dir through SaveFile with a checksum. A
 * missing or corrupt file leaves the defaults.
 */
public final class Preferences
{
    /** play tile size: 10, 21, 37 or 53 */
    public int tileSize = 37;
    /** play speed x100, -1 instant */
    public int animSpeed = 25;
    /** touch repeat frames */
    public int touchRepeatRate = 4;
    /** key repeat frames */
    public int keyRepeatRate = 4;
    /** replay speed x100, -1 instant */
    public int replayAnimSpeed = 25;
    /** replay tile size */
    public int replayTileSize = 37;

    public boolean showMoveCounter = true;
    public boolean showControls = true;
    /** pause and undo buttons */
    public boolean showButtons = true;
    public boolean hideUnavailableControls = true;
    /** a blocked step climbs */
    public boolean autoClimb = false;
    /** the camera follows the player */
    public boolean centerCharacter = true;
    /** replays show the moves */
    public boolean replayShowMoves = true;
    /** replays show the touch buttons */
    public boolean replayShowTouchButtons = false;
    /** the camera follows the player in replays */
    public boolean replayCenterCharacter = true;
    public boolean musicOff = false;

    /** Android key code per action 0..8 */
    public int[] keyCodes;
    /** per touch slot: button 0..8, or 255 empty; index = rowFromBottom * slotCount + column */
    public int[] slotValues;

    private int slotCount;
    private String path;

    public Preferences(Context context)
    {
        path = context.getFilesDir().getPath() + "/settings.db";
        resetKeyDefaults();
        resetTouchDefaults();
    }

    public final void load()
    {
        if (!SaveFile.fileExists(path))
        {
            return;
        }

        SaveFile reader = new SaveFile(path, 0);
        reader.beginHashing();
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = reader.readInt(4);
        }
        boolean[] flags = new boolean[10];
        for (int i = 0; i < flags.length; i++)
        {
            flags[i] = reader.readBool();
        }
        int[] keys = new int[9];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = reader.readInt(2);
        }
        int slots = reader.readInt(2);
        int[] slotData = new int[reader.readInt(2)];
        for (int i = 0; i < slotData.length; i++)
        {
            slotData[i] = reader.readInt(1);
        }

        if (reader.verifyChecksum())
        {
            tileSize = values[0];
            animSpeed = values[1];
            touchRepeatRate = values[2];
            keyRepeatRate = values[3];
            replayAnimSpeed = values[4];
            replayTileSize = values[5];
            showMoveCounter = flags[0];
            showControls = flags[1];
            showButtons = flags[2];
            hideUnavailableControls = flags[3];
            autoClimb = flags[4];
            centerCharacter = flags[5];
            replayShowMoves = flags[6];
            replayShowTouchButtons = flags[7];
            replayCenterCharacter = flags[8];
            musicOff = flags[9];
            keyCodes = keys;
            slotCount = slots;
            slotValues = slotData;
        }
    }

    /**
     * Deletes the old file first: a RandomAccessFile opened "rw" does not truncate.
     */
    public final void save()
    {
        SaveFile.deleteFile(path);
        SaveFile writer = new SaveFile(path, 1);
        writer.beginHashing();
        writer.writeInt(tileSize, 4);
        writer.writeInt(animSpeed, 4);
        writer.writeInt(touchRepeatRate, 4);
        writer.writeInt(keyRepeatRate, 4);
        writer.writeInt(replayAnimSpeed, 4);
        writer.writeInt(replayTileSize, 4);
        writer.writeBool(showMoveCounter);
        writer.writeBool(showControls);
        writer.writeBool(showButtons);
        writer.writeBool(hideUnavailableControls);
        writer.writeBool(autoClimb);
        writer.writeBool(centerCharacter);
        writer.writeBool(replayShowMoves);
        writer.writeBool(replayShowTouchButtons);
        writer.writeBool(replayCenterCharacter);
        writer.writeBool(musicOff);
        for (int i = 0; i < keyCodes.length; i++)
        {
            writer.writeInt(keyCodes[i], 2);
        }
        writer.writeInt(slotCount, 2);
        writer.writeInt(slotValues.length, 2);
        for (int i = 0; i < slotValues.length; i++)
        {
            writer.writeInt(slotValues[i], 1);
        }
        writer.writeChecksum();
        writer.closeWriter();
    }

    /** slots per row */
    public final int getSlotCount()
    {
        return slotCount;
    }

    public final void setSlotCount(int slotCount)
    {
        this.slotCount = slotCount;
    }

    /**
     * One row of 8 slots: left and right at the left edge; teleport, portable, pick up and up at
     * the right. Buttons 0..5 are all placed, as the settings screen requires on leaving.
     */
    public final void resetTouchDefaults()
    {
        slotCount = 8;
        slotValues = new int[] { 0, 1, 255, 255, 4, 5, 3, 2 };
    }

    public final void clearTouchButtons()
    {
        for (int i = 0; i < slotValues.length; i++)
        {
            slotValues[i] = 255;
        }
    }

    /**
     * Actions: 0 left, 1 right, 2 up, 3 pick up, 4 teleport, 5 portable, 6 confirm, 7 pause, 8 undo.
     */
    public final void resetKeyDefaults()
    {
        keyCodes = new int[] { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_DEL };
    }
}

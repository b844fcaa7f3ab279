/*
 * Static helpers that read and write the game's data files through SaveFile, scale and cache asset
 * bitmaps, and prepare progress sync with a server. The in-progress game, credentials and install
 * id readers replay a fixed field order with hashing on and keep the data only when the trailing
 * checksum matches; chapter packs and help replays are read from assets copied into the files
 * directory. Sync compares local ProgressStore levels with a pipe-separated server reply to build
 * a form-encoded request, and restoreMoves expands the server's run-length move strings back into
 * move bytes stored on each level.
 */
package app.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.pelredex.arrangeescape.ButtonPlacements;
import com.pelredex.arrangeescape.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class SaveManager
{
    /**
     * Linear search through Theme.moveSymbols; the first match's index is returned as a byte, and
     * -1 when the symbol is absent.
     */
    private static byte keyCodeIndex(String symbol)
    {
        byte index = -1;
        for (int i = 0; i < Theme.moveSymbols.length; i++)
        {
            if (Theme.moveSymbols[i].equals(symbol))
            {
                index = (byte)i;
                break;
            }
        }
        return index;
    }

    /**
     * A width or height of -1 means derive it from the source's aspect ratio; both -1 decodes the
     * asset at full size without caching. With a 400x200 source, width 100 and height -1 give
     * height = 100 / 400 * 200 = 50. Scaled images are saved under files/cacheDir/assetPath, JPEG
     * at quality 90 for .jpg, otherwise PNG.
     */
    public static Bitmap loadScaledBitmap(String assetPath, double width, double height, String cacheDir, Context context) throws IOException
    {
        AssetManager assets = context.getAssets();
        Bitmap cached = null;
        boolean jpeg = assetPath.toLowerCase().endsWith(".jpg");

        String resourcePath = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        String cachePath = context.getFilesDir().getPath() + "/" + cacheDir + "/" + resourcePath;

        if (width == -1 && height == -1)
        {
            InputStream asset = assets.open(resourcePath);
            cached = BitmapFactory.decodeStream(asset);
            asset.close();
        }
        else
        {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists())
            {
                FileInputStream reader = new FileInputStream(cacheFile);
                cached = BitmapFactory.decodeStream(reader);
                reader.close();
                // A cached file is reused when its height matches for a height-only request, or
                // its width matches otherwise; any other file is deleted and regenerated.
                if ((width == -1 && cached != null && cached.getHeight() == height) ||
                    (cached != null && cached.getWidth() == (int)width))
                {
                    return cached;
                }
            }

            cacheFile.delete();
            cacheFile.getParentFile().mkdirs();

            InputStream asset = assets.open(resourcePath);
            Bitmap source = BitmapFactory.decodeStream(asset);
            asset.close();
            if (width == -1)
            {
                // Computed in doubles, so the ratio is not truncated before the cast when the
                // bitmap is created.
                width = height / source.getHeight() * source.getWidth();
            }
            else if (height == -1)
            {
                height = width / source.getWidth() * source.getHeight();
            }

            cached = Bitmap.createScaledBitmap(source, (int)width, (int)height, true);
            FileOutputStream writer = new FileOutputStream(cacheFile);

            if (jpeg)
            {
                cached.compress(Bitmap.CompressFormat.JPEG, 90, writer);
            }
            else
            {
                cached.compress(Bitmap.CompressFormat.PNG, 100, writer);
            }

            writer.flush();
            writer.close();

            // createScaledBitmap can return the source itself when the size is unchanged, so the
            // source is recycled only when it is a different bitmap.
            if (source != cached)
            {
                source.recycle();
            }
        }

        return cached;
    }

    /**
     * Reads, in order: an ignored byte, user name, level path, level number, move count, rail
     * width, height and direction, flagged cursor indices, points, pieces, move bytes and undo
     * snapshots, then the checksum. Returns null when the checksum fails or the stored user
     * differs from userName; the file is then deleted and an alert shown.
     */
    public static game.core.LevelInfo loadInProgress(Context context, String userName)
    {
        game.core.LevelInfo levelData = null;
        String filePath = inProgressPath(context);

        SaveFile saver = new SaveFile(filePath, 0);
        saver.beginHashing();
        game.core.LevelInfo info = new game.core.LevelInfo();

        // The leading byte is discarded but still hashed, so it must be read for the digest to
        // match.
        saver.readInt(1);
        info.userName = saver.readLine();
        info.levelPath = saver.readLine();
        info.levelNumber = saver.readInt(4);
        info.moveCount = saver.readInt(2);
        int width = saver.readInt(4);
        int height = saver.readInt(4);
        // Only a stored 1 gives direction 1; any other byte gives -1.
        int direction = saver.readInt(1) == 1 ? 1 : -1;
        info.cursor = new game.core.Rail(width, height, direction);
        int fromIdx = -1;
        int toIdx = -1;

        // Each cursor index is preceded by a presence flag; an absent index stays -1 and the
        // cursor piece is left unset.
        if (saver.readBool())
        {
            fromIdx = saver.readInt(4);
        }
        if (saver.readBool())
        {
            toIdx = saver.readInt(4);
        }

        int pointCount = saver.readInt(2);
        info.points = new ArrayList();
        for (int i = 0; i < pointCount; i++)
        {
            info.points.add(new game.core.Point(saver.readInt(4), saver.readInt(4)));
        }

        int pieceCount = saver.readInt(4);
        info.pieces = new ArrayList();
        for (int i = 0; i < pieceCount; i++)
        {
            int cPoint = saver.readInt(1);
            int pPoint = saver.readInt(1);
            int cIndex = saver.readInt(4);
            int pIndex = saver.readInt(4);
            game.core.Piece piece = new game.core.Piece(cIndex, pIndex, pPoint, cPoint);
            piece.solid = saver.readBool();
            info.pieces.add(piece);
        }

        // A damaged file can hold an index past the pieces; the checksum below refuses the file.
        if (fromIdx >= 0 && fromIdx < info.pieces.size())
        {
            info.cursor.fromPiece = (game.core.Piece)info.pieces.get(fromIdx);
        }
        if (toIdx >= 0 && toIdx < info.pieces.size())
        {
            info.cursor.toPiece = (game.core.Piece)info.pieces.get(toIdx);
        }

        // The move byte count is the moveCount read earlier.
        info.data = saver.readBytes(info.moveCount);
        int pieceSetCount = saver.readInt(2);
        info.undoHistory = new ArrayList();
        // Each undo snapshot holds two counts, a rail, two piece indices, pCount index and piece
        // pairs, then hCount added indices.
        for (int i = 0; i < pieceSetCount; i++)
        {
            ButtonPlacements levelPieces = new ButtonPlacements();
            int pCount = saver.readInt(4);
            int hCount = saver.readInt(4);
            int w = saver.readInt(4);
            int h = saver.readInt(4);
            int dir = saver.readInt(1) == 1 ? 1 : -1;
            levelPieces.cursor = new game.core.Rail(w, h, dir);

            levelPieces.fromPieceIndex = saver.readInt(4);
            levelPieces.toPieceIndex = saver.readInt(4);

            for (int j = 0; j < pCount; j++)
            {
                levelPieces.placedIndices.add(saver.readInt(4));
                int cPoint = saver.readInt(1);
                int pPoint = saver.readInt(1);
                int cIndex = saver.readInt(4);
                int pIndex = saver.readInt(4);
                game.core.Piece piece = new game.core.Piece(cIndex, pIndex, pPoint, cPoint);
                piece.solid = saver.readBool();
                levelPieces.entries.add(piece);
            }

            for (int j = 0; j < hCount; j++)
            {
                levelPieces.addedIndices.add(saver.readInt(4));
            }
            info.undoHistory.add(levelPieces);
        }

        // Short-circuit: the user name is compared only after the checksum passes, and
        // verifyChecksum closes the file in both cases.
        if (!saver.verifyChecksum() || !info.userName.equals(userName))
        {
            deleteInProgress(context);
            showAlert(context, "Corrupt file", "Your mid game saved progress is corrupt and cannot be loaded.");
        }
        else
        {
            levelData = info;
        }
        return levelData;
    }


    /**
     * The asset is copied into the files directory and read with hashing on, but no checksum is
     * checked; the reader is closed at the end.
     */
    public static game.core.Chapter loadLevel(String levelPath, Context context)
    {
        SaveFile reader = new SaveFile(levelPath, context);

        reader.beginHashing();
        reader.readInt(1);
        String levelName = reader.readLine();

        game.core.Chapter level = new game.core.Chapter(levelName, levelPath);
        level.description = levelPath;
        level.removeFirst();
        level.last = reader.readInt(2);
        level.first = reader.readInt(2);
        // Four bytes, taken as alpha, red, green and blue in that order.
        level.color = Color.argb(reader.readInt(1), reader.readInt(1), reader.readInt(1), reader.readInt(1));

        int levelCount = reader.readInt(2);
        // skip one 4-byte entry per level
        reader.readBytes(levelCount * 4);

        for (int j = 0; j < levelCount; j++)
        {
            game.core.Level scene = level.newLevel();
            reader.readInt(1);
            scene.number = reader.readInt(4);
            scene.difficulty = reader.readInt(1);
            scene.timeLimit = reader.readInt(2);
            scene.topLeft.set(reader.readInt(4), reader.readInt(4));
            scene.bottomRight.set(reader.readInt(4), reader.readInt(4));
            scene.backgroundType = reader.readInt(1);

            // Types 1 and 3 read only a background index; 2 and 4 also read scroll speeds and
            // scale; any other type reads nothing more.
            switch (scene.backgroundType)
            {
                case 1:
                    scene.backgroundIndex = reader.readInt(1);
                    break;
                case 2:
                case 4:
                    scene.backgroundIndex = reader.readInt(1);
                    // Stored unsigned with an offset: 32918 gives (32918 - 32768) / 100 = 1.5f,
                    // and 31768 gives -10.0f.
                    scene.scrollSpeedX = (reader.readInt(2) - 32768) / 100.0f;
                    scene.scrollSpeedY = (reader.readInt(2) - 32768) / 100.0f;
                    scene.backgroundScale = reader.readInt(2) / 100.0f;
                    break;
                case 3:
                    scene.backgroundIndex = reader.readInt(1);
                    break;
            }

            scene.playerStart.set(reader.readInt(4), reader.readInt(4));
            scene.playerFacing = reader.readInt(1) == 1 ? 1 : -1;
            int numPoints = reader.readInt(2);

            for (int i = 0; i < numPoints; i++)
                scene.points.add(new game.core.Point(reader.readInt(4), reader.readInt(4)));

            int numPieces = reader.readInt(4);
            for (int i = 0; i < numPieces; i++)
            {
                int cPoint = reader.readInt(1);
                int pPoint = reader.readInt(1);
                int cIndex = reader.readInt(4);
                int pIndex = reader.readInt(4);
                scene.pieces.add(new game.core.Piece(cIndex, pIndex, pPoint, cPoint));
            }
        }

        reader.closeReader();
        return level;
    }

    /**
     * The reply after the first colon is read as id|stars|score triples; a parse failure stops at
     * that triple and earlier ones are kept. Local levels the server has with 0 stars, or with
     * more stars, are sent in update with flag 1 or 0; those where the server has fewer stars are
     * requested, after the local record takes the server's values. A higher local score is listed
     * in completedCount.
     */
    public static String buildSyncPayload(Context context, String response, ProgressStore progress, String user, String pass)
    {
        String data = response.substring(response.indexOf(':') + 1);
        ProgressStore serverProgress = new ProgressStore(context);
        String[] pairs = data.split("\\|");
        try
        {
            for (int i = 0; i < pairs.length; i += 3)
            {
                LevelRecord level = serverProgress.getLevel(java.lang.Integer.parseInt(pairs[i]));
                level.stars = java.lang.Integer.parseInt(pairs[i + 1]);
                level.score = java.lang.Integer.parseInt(pairs[i + 2]);
            }
        }
        catch (Exception e)
        {
        }

        String syncRequest = "";
        String syncUpdate = "";
        String completedUpdate = "";
        for (int i = 0; i < progress.levels.size(); i++)
        {
            LevelRecord level = (LevelRecord)progress.levels.get(i);
            LevelRecord serverLevel = serverProgress.getLevel(level.id);
            if (serverLevel.stars == 0)
            {
                syncUpdate += "|" + level.id + "|1|" + level.stars + "|" + level.score + "|" + runLengthEncode(level.data, level.stars);
            }
            else if (serverLevel.stars > level.stars)
            {
                syncUpdate += "|" + level.id + "|0|" + level.stars + "|" + level.score + "|" + runLengthEncode(level.data, level.stars);
            }
            else
            {
                if (serverLevel.score < level.score)
                {
                    completedUpdate += "|" + level.id + "|" + level.score;
                }
                if (serverLevel.stars < level.stars)
                {
                    syncRequest += "|" + level.id;
                    level.stars = serverLevel.stars;
                    level.score = serverLevel.score;
                }
            }
        }

        // Server levels whose local record has 0 stars are requested too, and the local record
        // takes the server's stars and score.
        for (int i = 0; i < serverProgress.levels.size(); i++)
        {
            LevelRecord level = (LevelRecord)serverProgress.levels.get(i);
            LevelRecord localLevel = progress.getLevel(level.id);
            if (localLevel.stars == 0)
            {
                syncRequest += "|" + level.id;
                localLevel.stars = level.stars;
                localLevel.score = level.score;
            }
        }

        // Each list was built with a leading "|", which is removed here; empty lists stay empty.
        syncRequest = syncRequest.length() > 0 ? syncRequest.substring(1) : syncRequest;
        syncUpdate = syncUpdate.length() > 0 ? syncUpdate.substring(1) : syncUpdate;
        completedUpdate = completedUpdate.length() > 0 ? completedUpdate.substring(1) : completedUpdate;

        progress.touch();
        // Only user and pass are URI-encoded; the other values are inserted as built.
        return "user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&syncId=" + progress.timestamp + "&request=" + syncRequest + "&update=" + syncUpdate + "&completedCount=" + completedUpdate + "&version=" + getVersionCode(context);
    }

    /**
     * Runs of equal bytes become a count followed by the move symbol, with the count left out for
     * a single move: moves {2, 2, 2, 0} with moveCount 4 give "3" + symbol 2 + symbol 0.
     */
    public static String runLengthEncode(byte[] moves, int moveCount)
    {
        String levelMoves = "";
        int i = 0;
        while (i < moveCount)
        {
            byte move = moves[i];
            int count = 0;
            while (i < moveCount && moves[i] == move)
            {
                count++;
                i++;
            }
            if (count > 1)
            {
                levelMoves += count;
            }
            levelMoves += Theme.moveSymbols[move];
        }
        return levelMoves;
    }

    /**
     * Loads every .aep file under the levels asset folder in listing order; a listing failure
     * yields an empty list.
     */
    public static java.util.ArrayList loadAllLevels(Context context)
    {
        java.util.ArrayList levels = new java.util.ArrayList();
        AssetManager AssetManager = context.getAssets();
        String[] levelFiles = new String[0];
        try
        {
            levelFiles = AssetManager.list("levels");
        }
        catch (IOException e)
        {
        }
        if (levelFiles.length != 0)
        {
            for (String levelFile : levelFiles)
            {
                if (levelFile.endsWith(".aep"))
                {
                    game.core.Chapter level = loadLevel("levels/" + levelFile, context);
                    levels.add(level);
                }
            }
        }
        return levels;
    }

    /**
     * Two NUL-terminated strings followed by the digest, the layout loadCredentials reads back
     * with readLine.
     */
    public static void saveCredentials(Context context, String username, String password)
    {
        SaveFile writer = new SaveFile(credentialsPath(context), 1);
        writer.beginHashing();
        writer.writeCString(username);
        writer.writeCString(password);
        writer.writeChecksum();
        writer.closeWriter();
    }

    /**
     * The reply after the first colon is read as id|moves pairs; ids that are zero or not numeric
     * are skipped, and an empty first entry restores nothing.
     */
    public static void restoreMoves(String response, ProgressStore progress)
    {
        String data = response.substring(response.indexOf(':') + 1);
        String[] moves = data.split("\\|");
        if (!moves[0].equals(""))
        {
            for (int i = 0; i + 1 < moves.length; i += 2)
            {
                int id = 0;
                try
                {
                    id = java.lang.Integer.parseInt(moves[i]);
                }
                catch (Exception e)
                {
                }
                if (id != 0)
                {
                    LevelRecord level = progress.getLevel(id);
                    String seqMoves = moves[i + 1];
                    // Decoded moves are capped at 20000 bytes, then copied into an array of the
                    // exact length.
                    byte[] sequence = new byte[20000];
                    int sIndex = 0;
                    for (int k = 0; k < seqMoves.length() && sIndex < sequence.length; k++)
                    {
                        char nextChar = seqMoves.charAt(k);
                        String mCount = "";
                        // Digits collect into a repeat count for the next symbol; if the string
                        // ends on a digit, decoding of this level stops.
                        while (Character.isDigit(nextChar) && k + 1 < seqMoves.length())
                        {
                            mCount += nextChar;
                            nextChar = seqMoves.charAt(++k);
                        }
                        if (Character.isDigit(nextChar))
                        {
                            break;
                        }
                        // mCount still refers to the starting literal only when no digit was read,
                        // so this identity test selects the single-move case.
                        if (mCount == "")
                        {
                            sequence[sIndex++] = keyCodeIndex(String.valueOf(seqMoves.charAt(k)));
                        }
                        else
                        {
                            int count;
                            try
                            {
                                count = java.lang.Integer.parseInt(mCount);
                            }
                            catch (NumberFormatException e)
                            {
                                // A count too large for int fills the rest of the buffer.
                                count = sequence.length;
                            }
                            for (int l = 0; l < count && sIndex < sequence.length; l++)
                            {
                                // A symbol absent from Theme.moveSymbols is stored as -1.
                                sequence[sIndex++] = keyCodeIndex(String.valueOf(seqMoves.charAt(k)));
                            }
                        }
                    }
                    byte[] finalMoves = new byte[sIndex];
                    System.arraycopy(sequence, 0, finalMoves, 0, sIndex);
                    level.data = finalMoves;
                }
            }
        }
        // The flag is cleared before saving the restored moves.
        progress.dirty = false;
        progress.save();
    }

    /**
     * Layout is a 2-byte entry count, then for each entry a 2-byte length and that many bytes;
     * other entries are skipped, and an out-of-range index returns null. No checksum is used.
     */
    public static byte[] loadHelpReplay(Context context, int animIndex)
    {
        SaveFile reader = new SaveFile("levels/helpreplays", context);
        int animCount = reader.readInt(2);
        byte[] animation = null;
        for (int i = 0; i < animCount; i++)
        {
            int animLength = reader.readInt(2);
            if (i == animIndex)
            {
                animation = reader.readBytes(animLength);
            }
            else
            {
                reader.readBytes(animLength);
            }
        }
        reader.closeReader();
        return animation;
    }

    /**
     * Any exception from building or showing the dialog is swallowed.
     */
    public static void showAlert(final Context context, final String title, final String message)
    {
        try
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton("Ok", null);
            alert.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Checks the same path that inProgressPath returns.
     */
    public static boolean hasInProgress(Context context)
    {
        return SaveFile.fileExists(context.getFilesDir().getPath() + "/inProgress.db");
    }

    public static void deleteInProgress(Context context)
    {
        SaveFile.deleteFile(inProgressPath(context));
    }

    public static String inProgressPath(Context context)
    {
        return context.getFilesDir().getPath() + "/inProgress.db";
    }

    private static String credentialsPath(Context context)
    {
        return context.getFilesDir().getPath() + "/credentials.db";
    }

    /**
     * Returns user and password joined by an apostrophe, or an empty string when the file is
     * missing or its checksum fails.
     */
    public static String loadCredentials(Context context)
    {
        String credentials = "";

        if (!SaveFile.fileExists(credentialsPath(context)))
        {
            return credentials;
        }

        SaveFile reader = new SaveFile(credentialsPath(context), 0);
        reader.beginHashing();
        String username = reader.readLine();
        String password = reader.readLine();

        credentials = username + "'" + password;
        if (!reader.verifyChecksum())
        {
            credentials = "";
        }

        return credentials;
    }

    /**
     * A stored id is reused only when its checksum verifies; otherwise the file is deleted and a
     * new id written. The id is a random 0 to 9999 value, "|" and the current millisecond time,
     * left-padded with zeros to at least 15 chars: "7|123" becomes "00000000007|123".
     */
    public static String getInstallId(Context context)
    {
        final String IDFILE = context.getFilesDir().getPath() + "/installid.db";
        String installId = "";
        if (SaveFile.fileExists(IDFILE))
        {
            SaveFile reader = new SaveFile(IDFILE, 0);
            reader.beginHashing();
            installId = reader.readToken();
            if (reader.verifyChecksum())
            {
                return installId;
            }
            SaveFile.deleteFile(IDFILE);
        }
        SaveFile writer = new SaveFile(IDFILE, 1);
        writer.beginHashing();
        installId = (int)(Math.random() * 10000) + "|" + System.currentTimeMillis();
        while (installId.length() < 15)
        {
            installId = "0" + installId;
        }
        writer.writeCString(installId);
        writer.writeChecksum();
        writer.closeWriter();
        return installId;
    }

    /**
     * Two 2-byte values without a checksum; the point stays (0, 0) when the file is missing or
     * reading fails.
     */
    public static game.core.Point loadResolution(Context context)
    {
        game.core.Point resolution = new game.core.Point(0, 0);
        String path = context.getFilesDir().getPath() + "/res.db";
        try
        {
            if (SaveFile.fileExists(path))
            {
                SaveFile r = new SaveFile(path, 0);
                resolution.x = r.readInt(2);
                resolution.y = r.readInt(2);
                r.closeReader();
            }
        }
        catch (Exception e)
        {
        }
        return resolution;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getVersionCode(Context context)
    {
        int v = -1;
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return v;
    }
}

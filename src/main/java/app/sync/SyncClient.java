package app.sync;

import android.content.Context;

import app.game.GameThread;
import game.core.Level;
import game.core.PuzzleGame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The live-edit link: a level editor on a desktop connects to PORT (over adb forward) and sends
 * lines of text, "level " followed by Level.toString(), or "cursor x y". Each level replaces the
 * running game's level; each cursor moves the marker GameThread draws in live-edit mode.
 */
public final class SyncClient implements Runnable
{
    public static final int PORT = 7331;

    private final GameThread thread;
    private PuzzleGame game;
    private ServerSocket server;
    private Socket client;
    private volatile boolean stopped = false;

    public SyncClient(Context context, GameThread thread)
    {
        this.thread = thread;
        try
        {
            server = new ServerSocket(PORT);
            new Thread(this, "SyncClient").start();
        }
        catch (IOException e)
        {
        }
    }

    public void setGame(PuzzleGame game)
    {
        this.game = game;
    }

    /**
     * Closing the sockets ends the blocked accept or read, and the loop sees the flag.
     */
    public void stop()
    {
        stopped = true;
        try
        {
            if (server != null)
                server.close();
            if (client != null)
                client.close();
        }
        catch (IOException e)
        {
        }
    }

    public void run()
    {
        while (!stopped)
        {
            // One editor at a time; a dropped connection or a bad line waits for the next one.
            try
            {
                client = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                for (String line = in.readLine(); line != null; line = in.readLine())
                    receive(line);
                client.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void receive(String line)
    {
        if (line.startsWith("cursor "))
        {
            Tokenizer tokens = new Tokenizer(line.substring(7));
            thread.hoverX = tokens.nextInt();
            thread.hoverY = tokens.nextInt();
        }
        else if (line.startsWith("level "))
        {
            // The same object is the thread's levelData and the game's levelSource, as after a
            // full load; the background is rebuilt on the game thread.
            Level level = new Level(line.substring(6));
            thread.levelData = level;
            thread.computeEdges();
            game.levelSource = level;
            game.reset();
            game.updateBounds();
            thread.resetBackgroundPending = true;
        }
    }
}

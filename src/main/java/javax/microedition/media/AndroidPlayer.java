/*
 * Plays audio through an Android MediaPlayer behind the Player interface while keeping its own
 * numeric state value. Until onPrepared sets prepared, the command methods append codes to
 * pendingCommands instead of touching the MediaPlayer. onPrepared then replays those codes in
 * order through the same methods and clears the list. setDataSource, run by AudioStreamThread
 * after the audio is copied to a file, creates the MediaPlayer, registers this object for its
 * prepared and completion callbacks and prepares it. prefetch and realize only change the state
 * value.
 */
package javax.microedition.media;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class AndroidPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, Player
{

    /**
     * Codes kept in pendingCommands and dispatched by the switch in onPrepared; stop() queues the
     * code 0 instead.
     */
    private final int MEDIA_PLAYER_CMD_DEALLOCATE_PLAY = 1;
    private final int MEDIA_PLAYER_CMD_DEALLOCATE = 2;
    private final int MEDIA_PLAYER_CMD_START = 3;
    private final int MEDIA_PLAYER_CMD_LOOP = 4;

    private final int MEDIA_PLAYER_CMD_MUTE = 5;
    private final int MEDIA_PLAYER_CMD_VOLUME = 6;
    private final int MEDIA_PLAYER_CMD_RESTART = 7;

    /**
     * Cleared by deallocate and iterated by onCompletion.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Starts at 100; restart rejects 100 and 0, and stop acts only at 400 or more.
     */
    private int state = 100;
    private MediaPlayer mediaPlayer;

    /**
     * Kept so a queued loop command can reapply the value once the player is prepared.
     */
    private int loopCount;
    private boolean muted;
    private int volume;

    /**
     * Set to true only in onPrepared; start, stop, restart, setLoopCount and deallocate check it
     * to choose between calling the MediaPlayer and queuing.
     */
    private boolean prepared;

    // Commands issued before the player was prepared
    private ArrayList pendingCommands = new ArrayList();
    private int mediaTime;

    public AndroidPlayer()
    {

    }

    /**
     * Once prepared, stops and releases the MediaPlayer and puts state back to 100; listeners are
     * cleared in either case. Called during the onPrepared replay.
     */
    private void deallocate()
    {

        listeners.clear();
        if (prepared)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            state = 100;
        }
        else
        {
            pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_DEALLOCATE));
        }
    }

    @Override
    public final void prefetch()
    {
        state = 200;
    }

    /**
     * Only -1 turns looping on; any other count, such as 3, calls setLooping(false).
     */
    @Override
    public final void setLoopCount(int loopcount)
    {
        loopCount = loopcount;
        if (prepared)
        {
            mediaPlayer.setLooping(loopCount == -1 ? true : false);
        }
        else
        {
            pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_LOOP));
        }
    }

    /**
     * The MediaPlayer is created on the first call and reused after that. prepare() runs
     * synchronously on the calling thread, and an IOException from it or from setDataSource
     * reaches the caller.
     */
    protected final void setDataSource(FileDescriptor filedescriptor)
            throws IOException
    {

        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        }

        mediaPlayer.setDataSource(filedescriptor);
        mediaPlayer.prepare();
    }

    @Override
    public final void realize()
    {
        state = 300;
    }

    /**
     * Once prepared, state ends at 400, which is what lets stop() pause; an IllegalStateException
     * from the MediaPlayer is printed but state stays 400. Before that, only the start code is
     * queued and state is unchanged.
     */
    @Override
    public final void start()
    {
        if (prepared)
        {
            state = 200;
            state = 300;
            state = 400;
            try
            {
                mediaPlayer.start();
            }
            catch (IllegalStateException e)
            {
            	e.printStackTrace();
            }
        }
        else
        {
            pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_START));
        }
    }

    /**
     * Before preparation, start() only queues, so state stays below 400 and, as on any player not
     * started, this does nothing. Pausing keeps the position for a later start; the state drops to
     * 300.
     */
    @Override
    public final void stop()
            throws MediaException
    {

        if (state >= 400)
        {
            state = 300;
            if (prepared)
            {
                try
                {
                    mediaPlayer.pause();
                }
                catch (IllegalStateException e)
                {
                	e.printStackTrace();
                }
            }
            else
            {
                pendingCommands.add(Integer.valueOf(0));
            }
        }
    }

    /**
     * A fresh player (state 100) throws here until prefetch or realize moves the state. Otherwise
     * the position is reset and playback restarts, or the restart code is queued; state is not
     * changed, and the return value is 0 whenever nothing is thrown.
     */
    @Override
    public final long restart()
            throws MediaException
    {
        if (state == 100 || state == 0)
        {
            throw new MediaException();
        }
        else
        {
            mediaTime = 0;
            if (prepared)
            {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
            else
            {
                pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_RESTART));
            }
            return 0L;
        }
    }

    @Override
    public final int getState()
    {
        return state;
    }

    /**
     * Playback end drops state to 300, so a following stop() does nothing and start() sets 400
     * again.
     */
    @Override
    public final void onCompletion(MediaPlayer mediaplayer)
    {
        state = 300;
        for (Object listener : listeners)
        {
        }
    }

    /**
     * prepared is set first so replayed calls run directly instead of adding to the list being
     * iterated. The queue is cleared afterwards.
     */
    @Override
    public final void onPrepared(MediaPlayer mediaplayer)
    {
        Log.i("MP", "onPrepared " + mediaplayer.toString());
        prepared = true;
        if (pendingCommands.size() > 0)
        {
            try
            {
                Iterator iterator = pendingCommands.iterator();
                while (iterator.hasNext())
                {
                    // Each code runs its method again, and with prepared now true those calls act
                    // on the MediaPlayer directly. Example: a queued START then LOOP starts
                    // playback, then sets looping.
                    switch (((Integer) iterator.next()).intValue()) {
                        case 0:
                            stop();
                            continue;

                        case MEDIA_PLAYER_CMD_DEALLOCATE_PLAY:
                            break;

                        case MEDIA_PLAYER_CMD_DEALLOCATE:
                            deallocate();
                            continue;

                        case MEDIA_PLAYER_CMD_START:
                            start();
                            continue;

                        case MEDIA_PLAYER_CMD_LOOP:
                            setLoopCount(loopCount);
                            continue;

                        case MEDIA_PLAYER_CMD_MUTE:
                        	muted = muted;
                            if (prepared){
                                if (muted)
                                    mediaPlayer.setVolume(0.0F, 0.0F);
                                break;
                            }
                            pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_MUTE));
                            break;

                        case MEDIA_PLAYER_CMD_VOLUME:
                            volume /= 100;
                            if (prepared) {
                                mediaPlayer.setVolume(volume, volume);
                                continue;
                            }
                            pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_VOLUME));
                            continue;

                        case MEDIA_PLAYER_CMD_RESTART:
                            restart();
                            continue;

                        // Codes with no case are skipped.
                        default:
                            continue;
                    }
                    // Reached by the deallocate-play command and after the mute command
                    if (prepared) {
                        deallocate();
                        continue;
                    }
                    pendingCommands.add(Integer.valueOf(MEDIA_PLAYER_CMD_DEALLOCATE_PLAY));
                }
            }
            catch (MediaException e)
            {
                e.printStackTrace();
            }
            pendingCommands.clear();
        }
    }
}

/*
 * Drives the SMS connection and the MIDI player through Robolectric's shadow SmsManager and
 * MediaPlayer after TestMidlet.start(). The player tests give every shadow player a 500 ms clip
 * and pump the main looper inside a bounded wait loop until the player reaches the state under
 * test.
 */
package javax.microedition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.SmsManager;
import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import port.PortRunner;

@RunWith(PortRunner.class)
public class SoundAndSmsTest {
    /** A valid MIDI file: header chunk and one empty track. */
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

    @Before
    public void start() {
        TestMidlet.start();
    }

    @Test
    public void smsIsSentToTheUrlsNumber() throws Exception {
        MessageConnection c = (MessageConnection) Connector.open("sms://10086");
        TextMessage m = c.newMessage("text");
        m.setPayloadText("hello");
        c.send(m);
        c.close();
        assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void midiPlayerStartsLoopsAndStops() throws Exception {
        // MediaInfo(500, 0) gives every data source a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Player p = Manager.createPlayer(new ByteArrayInputStream(MIDI), "audio/midi");
        p.realize();
        p.prefetch();
        // Loop count -1 asks for endless looping, checked below through MediaPlayer.isLooping().
        p.setLoopCount(-1);
        p.start();
        // Up to 500 rounds of 10 ms, about five seconds, waiting for state 400, which is
        // Player.STARTED.
        for (int i = 0; i < 500 && p.getState() != 400; i++) {
            Thread.sleep(10); // the copy thread prepares; onPrepared comes on the main looper
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(400, p.getState());
        // The private mediaPlayer field is read by reflection to inspect the Android player.
        MediaPlayer mp = ReflectionHelpers.getField(p, "mediaPlayer");
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        p.stop();
        assertFalse(mp.isPlaying());
        assertNotEquals(400, p.getState());
        p.stop(); // ResourcePool stops every player, started or not
        p.setLoopCount(1);
        p.start();
        // With one loop the clip plays once; advancing the main looper 600 ms, past the 500 ms
        // duration, lets the shadow finish playback, so the state must leave 400.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNotEquals(400, p.getState()); // played to the end
    }

    @Test
    public void restartBeforePreparationPlays() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Player p = Manager.createPlayer(new ByteArrayInputStream(MIDI), "audio/midi");
        p.realize();
        p.restart(); // onPrepared comes on the main looper, so this is queued
        // Waits on the private prepared flag, then requires that the restart issued before
        // preparation still left the player playing.
        for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getField(p, "prepared"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(p, "mediaPlayer")).isPlaying());
    }
}

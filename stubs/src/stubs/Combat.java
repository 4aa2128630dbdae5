package stubs;

import java.io.DataInputStream;
import java.io.IOException;

/** The game server stand-in's answers to targeting, attacks, pick-ups, NPC talk, party, pets and the chariot. */
final class Combat {
    private Combat() {
    }

    /** Answers the request if it is one of these; false otherwise. */
    static boolean answer(Session session, int type, DataInputStream in, byte[] raw) throws IOException {
        switch (type) {
            default:
                return false;
        }
    }
}

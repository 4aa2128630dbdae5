package stubs;

import java.io.DataInputStream;
import java.io.IOException;

/** The game server stand-in's answers to skills, the quick commands' panels and server-driven forms. */
final class Panels {
    private Panels() {
    }

    /** Answers the request if it is one of these; false otherwise. */
    static boolean answer(Session session, int type, DataInputStream in, byte[] raw) throws IOException {
        switch (type) {
            default:
                return false;
        }
    }
}

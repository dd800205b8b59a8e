package net.brinevio.robotek.game;

import android.os.Bundle;

public interface GameCallback {
    void tick();

    /**
     * Writes the state to keep into the given Android Bundle.
     */
    void saveState(Bundle bundle);

    void attachScreen(ProtocolError error);

    void attachStage(GameException exception);
}

package net.brinevio.robotek.game;

import android.os.Bundle;

public interface GameCallback {
    void onCancel();

    /**
     * Receives the parameters of the sign-in redirect: the access token and its expiry.
     */
    void onComplete(Bundle bundle);

    void onError(ProtocolError error);

    void onFacebookError(GameException exception);
}

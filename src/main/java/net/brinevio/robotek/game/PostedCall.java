package net.brinevio.robotek.game;

import mojo.ai;
import mojo.e;
import mojo.s;

/**
 * A runnable event that, once posted, calls back its target with a code and payload.
 */
public final class PostedCall extends e {
    private Object payload;
    private s target;
    private int code;

    public PostedCall() {
    }

    /**
     * Each post creates a new instance, so pending calls never share state.
     */
    public static void post(s target, int code, Object payload) {
        PostedCall call = new PostedCall();
        call.target = target;
        call.code = code;
        call.payload = payload;
        ai.a(call);
    }

    @Override
    public final void run() {
        // Only instances built by post have a target set.
        this.target.a(this.code, this.payload);
    }
}

package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.Element;
import mojo.EventSource;

/**
 * A runnable event that, once posted, calls back its target with a code and payload.
 */
public final class PostedCall extends Element {
    private Object payload;
    private EventSource target;
    private int code;

    public PostedCall() {
    }

    /**
     * Each post creates a new instance, so pending calls never share state.
     */
    public static void post(EventSource target, int code, Object payload) {
        PostedCall call = new PostedCall();
        call.target = target;
        call.code = code;
        call.payload = payload;
        GameActivity.post(call);
    }

    @Override
    public final void run() {
        // Only instances built by post have a target set.
        this.target.dispatch(this.code, this.payload);
    }
}

package ru.bellevio.android.iptv.common.player;

import java.util.function.Consumer;

/**
 * The play/pause key: pauses a playing engine, plays a paused one.
 */
final class PlayerReadyAction implements Consumer<BasePlayerEngine> {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    static final PlayerReadyAction INSTANCE = new PlayerReadyAction();

    @Override
    public void accept(BasePlayerEngine engine) {
        // Any state but playing or PAUSED is left alone: the key does nothing then.
        if (engine.isPlaying())
            engine.pause();
        else if (engine.getState() == BasePlayerEngine.State.PAUSED)
            engine.resume();
    }
}

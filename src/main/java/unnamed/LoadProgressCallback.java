package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Passes bridge events of one load to the dialog; events of an older load are dropped. */
public final class LoadProgressCallback implements Function1<PlayerEvent, Unit> {
    public final int token;
    public final TrailerDialog owner;

    public LoadProgressCallback(int token, TrailerDialog owner) {
        this.token = token;
        this.owner = owner;
    }

    @Override
    public Unit invoke(PlayerEvent event) {
        if (this.owner.loadToken == this.token) {
            this.owner.applyPlayerEvent(event);
        }
        return Unit.INSTANCE;
    }
}

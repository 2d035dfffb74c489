/*
 * Joins two coroutine contexts the way CoroutineContext.plus does by default: elements of the
 * right-hand context replace those of the left with the same key.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class CoroutineContexts {

    public static CoroutineContext plusContext(CoroutineContext context, CoroutineContext other) {
        return CoroutineContext.DefaultImpls.plus(context, other);
    }
}

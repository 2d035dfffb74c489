/*
 * A singleton coroutine context element that is its own key. get returns it only for that key,
 * minusKey with that key gives EmptyCoroutineContext, fold applies the function once to it, and
 * plus goes through CoroutineContexts.plusContext.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public final class EmptyContext implements Element, Key {
    public final static EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object fold(Object obj, Function2 function2) {
        return function2.invoke(obj, this);
    }

    @Override
    public final Key getKey() {
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return CoroutineContexts.plusContext(this, coroutineContext);
    }

    @Override
    public final Element get(Key key) {
        key.getClass();
        if (Objects2.equal(this, key)) {
            return this;
        }
        return null;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        key.getClass();
        return Objects2.equal(this, key) ? EmptyCoroutineContext.INSTANCE : this;
    }
}

/*
 * Supplies values through a provider that is chosen after construction. get() forwards to the
 * current delegate, which starts as a shared placeholder that returns null. setDelegate installs
 * the real provider once and clears the stored handler under the object's lock. It then passes the
 * new provider to that handler, which create() makes a no-op.
 */
package app.inject;

import app.providers.Provider;
import app.providers.ProviderHandler;

class DelayedProvider<T> implements Provider<T> {
    private static final ProviderHandler<Object> NOOP_SETTER = provider -> {};

    private static final Provider<Object> UNSET_PROVIDER = () -> null;

    private ProviderHandler<T> setter;
    /**
     * Volatile so that a thread calling get() sees a delegate installed by another thread without
     * taking the lock.
     */
    private volatile Provider<T> delegate;

    private DelayedProvider(ProviderHandler<T> setter, Provider<T> delegate) {
        this.setter = setter;
        this.delegate = delegate;
    }

    static <T> DelayedProvider<T> create() {
        return new DelayedProvider<>((ProviderHandler<T>) NOOP_SETTER, (Provider<T>) UNSET_PROVIDER);
    }

    // The delegate may be set only once; the pending setter then receives it.
    void setDelegate(Provider<T> delegateProvider) {
        if (this.delegate != UNSET_PROVIDER) {
            throw new IllegalStateException("provide() can be called only once.");
        }

        ProviderHandler<T> currentSetter;
        synchronized (this) {
            currentSetter = this.setter;
            this.setter = null;
            this.delegate = delegateProvider;
        }

        // The handler runs after the lock is released, so it can call back into this object.
        currentSetter.handle(delegateProvider);
    }

    @Override
    public T get() {
        return delegate.get();
    }
}

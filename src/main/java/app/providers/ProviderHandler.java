/*
 * Receives a provider of T to act on.
 */
package app.providers;

public interface ProviderHandler<T> {
    void handle(Provider<T> provider);
}

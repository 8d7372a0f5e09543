/*
 * Supplies a value of type T each time get is called.
 */
package app.providers;

public interface Provider<T> {
    T get();
}

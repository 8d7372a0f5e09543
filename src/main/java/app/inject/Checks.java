/*
 * Returns its argument unchanged, or throws NullPointerException when the argument is null.
 */
package app.inject;

final class Checks {

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}

package app.inject;

/**
 * A component that the container provides, of type T. Its toString() names it in errors.
 */
public interface Component<T> {}

/*
 * An empty class with no fields or methods.
 */
package component;

public class BaseComponent {}

/*
 * Declares an empty subclass that behaves exactly like BaseComponent.
 */
package app.legacy;

import component.BaseComponent;

/**
 * Marked deprecated, so code that uses it gets compiler warnings.
 */
@Deprecated
public class LegacyComponent extends BaseComponent {}

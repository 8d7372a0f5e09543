/*
 * Signals a dependency cycle; the message lists the given components through their toString, read
 * when the exception is built.
 */
package app.inject;

import java.util.Arrays;
import java.util.List;

public class DependencyCycleException extends DependencyException {
    private final List<Component<?>> dependencies;

    public DependencyCycleException(List<Component<?>> dependencies) {
        super("Dependency cycle detected: " + Arrays.toString(dependencies.toArray()));
        this.dependencies = dependencies;
    }
}

/*
 * Stand-in for Winlator's XEnvironment: the set of environment components (here only the guest
 * program launcher) that the display activity starts together and stops together.
 */
package com.winlator.xenvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XEnvironment {
    private final List<EnvironmentComponent> components = new CopyOnWriteArrayList<>();

    public void addComponent(EnvironmentComponent component) {
        components.add(component);
    }

    /** The first component of the given class, or null. */
    public <T extends EnvironmentComponent> T getComponent(Class<T> type) {
        for (EnvironmentComponent component : components)
            if (type.isInstance(component)) return type.cast(component);
        return null;
    }

    public void startEnvironmentComponents() {
        for (EnvironmentComponent component : components) component.start();
    }

    public void stopEnvironmentComponents() {
        for (EnvironmentComponent component : components) component.stop();
    }
}

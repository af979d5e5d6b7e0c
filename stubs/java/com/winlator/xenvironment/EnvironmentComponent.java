/*
 * Stand-in for Winlator's EnvironmentComponent: a part of the X environment with start and stop.
 */
package com.winlator.xenvironment;

public abstract class EnvironmentComponent {
    public abstract void start();

    public abstract void stop();
}

package com.pridaria.interact.util;

/**
 * An interface to represent a function that accepts no argument and returns no result, which is suitable for further encapsulated in a {@link Thread} to start the function in it to run in a separate thread.<br>
 * This interface is Interact-specific, i.e. in addition to the standard definition, the shutdown function is always expected to not throw any exception so that the caller doesn't need to have complex logic to dig out the real
 * type in order to successfully call the shutdown on a InteractRunnable object.
 *
 */
public interface InteractRunnable extends Runnable
{
    /**
     * Starts this runnable using the organic way defined by the specific implementation.
     */
    void start();

    /**
     * Terminates the implementation of this runnable in a graceful way. The caller of this method must not regard the implementation using this method to immediately yield the thread execution as a strong dependency wait.
     */
    void shutdown();
}

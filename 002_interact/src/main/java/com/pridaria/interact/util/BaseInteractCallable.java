package com.pridaria.interact.util;

/**
 * Base-class for implementations of {@link InteractCallable}.  Provides
 * straightforward implementations of the non-generic methods.  These
 * can be overridden, but the overridden versions should call up to the
 * superclass implementation.
 */
public abstract class BaseInteractCallable<V> implements InteractCallable<V> {

    private String description;
    private int timeoutInMillis;
    /**
     * Starts as NEW and becomes SUCCESS or FAILURE only through the two callbacks below, so
     * overriding callbacks must call super or the status never changes.
     */
    private Status status = Status.NEW;

    /**
     * Constructor that takes a description.
     */
    protected BaseInteractCallable(String description) {
        this.description = description;
    }

    /**
     * No-arg constructor that sets the description to the name of the class.
     */
    protected BaseInteractCallable() {
        // Uses the runtime class, so a subclass gets its own name, not this base class's.
        setDescription(this.getClass().getName());
    }

    /**
     * Changes this implementation's description
     *
     * @param description Tag identfying the type of work being done by this class
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        // Falls back to the canonical name when the description is null, which can be null itself
        // for anonymous classes.
        return description == null ? this.getClass().getCanonicalName() : description;
    }

    @Override
    public int getTimeoutInMillis() {
        // Zero by default, which callers treat as "use the default timeout".
        return timeoutInMillis;
    }

    /**
     * Changes this implementation's timeout value
     *
     * @param timeoutInMillis Time to allow this worker to run (0 or less means use the default timeout)
     */
    public void setTimeoutInMillis(int timeoutInMillis) {
        this.timeoutInMillis = timeoutInMillis;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Callback executed when work has completed successfully.
     *
     * NOTE : subclasses must call the superclass version of this method without fail!
     *
     * @param result Result of the execution (may be null)
     */
    public void handleResult(V result) {
        status = Status.SUCCESS;
    }

    /**
     * Callback executed when work has completed with an exception or has timed out.
     *
     * NOTE : subclasses must call the superclass version of this method without fail!
     *
     * @param ex Exception encountered while executing this class
     */
    public void handleException(Exception ex) {
        status = Status.FAILURE;
    }
}

package com.pridaria.interact.treatment.optimization;

/**
 * Context for {@link ILogOtherTransaction learning transaction}, {@link ILearningService the learning framework}, and {@link ILearningPlugin the learning plugin}.
 *
 */
public interface ILearningContext {
    
    /**
     * Do not log an event.
     */
    public static final int LOG_AS_NONE = 0;

    /**
     * Log an accept event for click-the-link type campaigns. Such acceptance
     * has no response code. This impacts measurements for Present
     * Count and Contact Rate.
     */
    public static final int LOG_AS_CONTACT = 1;

    /**
     * Log an accept event. This impacts measurements for Present Count, Contact
     * Rate, and Acceptance Rate.
     */
    public static final int LOG_AS_ACCEPT = 2;

    /**
     * Reject (also known as decline) typically signifies this is a prospect
     * that has shown interest in something but didn’t complete the purchase.
     * This impacts measurements for Present Count, Contact Rate, and Acceptance
     * Rate.
     * 
     * Merely presenting an offer (but taking no action on it) impacts
     * measurements for Present Count, and Contact Rate.
     */
    public static final int LOG_AS_REJECT = 3;
    
    /**
     * Log a response reserved for plugin developers. This impacts measurements
     * for Present Count, Contact Rate, and Acceptance Rate.
     */
    public static final int LOG_AS_OTHER_RESPONSE = 4;

    /**
     * Log an event which represents a presented-but-then-confirmed treatment.
     */
    public static final int LOG_AS_OTHER_PRESENTATION = 5;

    /**
     * Obtain a learning context. The returning context is one of the
     * LOG_AS_... flags.
     * 
     * @return Context.
     */
    public int getLearningContext();


    /**
     * Method getResponseCode.
     * @return String
     */
    public String getResponseCode();
}

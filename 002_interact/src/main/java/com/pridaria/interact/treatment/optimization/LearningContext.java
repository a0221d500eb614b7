package com.pridaria.interact.treatment.optimization;

/**
 * Context for {@link ILogOtherTransaction learning transaction}, {@link ILearningService the learning framework}, and {@link ILearningPlugin the learning plugin}.
 *
 */
public class LearningContext implements ILearningContext {

    int _context;
    String _responseCode;
    
    /**
     * The constructor of this class. 
     * 
     * You should use one of the 6 flags which represents latest states of a recommended treatment:
     * <ol>
     * <li>{@link #LOG_AS_NONE}</li>
     * <li>{@link #LOG_AS_CONTACT}</li>
     * <li>{@link #LOG_AS_ACCEPT}</li>
     * <li>{@link #LOG_AS_REJECT}</li>
     * <li>{@link #LOG_AS_OTHER_RESPONSE}</li>
     * <li>{@link #LOG_AS_OTHER_PRESENTATION}</li>
     * </ol>
     * @param context one of the flags which represents a state of a recommended treatment.
     */
    public LearningContext(int context) {
        _context = context;
    }

    /**
     * Obtain a learning context. The returning context is one of the LOG_AS_... flags.
     * 
     * @return Context. 
     */
    @Override
    public int getLearningContext() {
        return _context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResponseCode() {
        // Stays null until setResponseCode is called.
        return _responseCode;
    }

    /**
     * Sets responseCode
     * @param responseCode The responseCode to set.
     */
    public void setResponseCode(String responseCode) {
        _responseCode = responseCode;
    }
}

package com.raltelin.util.xs.re;

/**
 * Class for Invalid XS Regex Exception.
 * 
 */
public final class InvalidXsRegexException
        extends Exception {
    /**
     * The serialVersionUID for Serializable.
     * 
     */
    private static final long serialVersionUID = -8450943187637406209L;

    /**
     * Construct this Invalid XS Regex Exception
     * with a descriptive message.
     * 
     */
    public InvalidXsRegexException(String message) {
        // The message is the only state kept, so getReason returns exactly this value.
        super(message);
    }

    /**
     * Return the reason for this exception.
     * 
     * @return the reason for this exception.
     */
    public final String getReason() {
        // Always the same text as getMessage.
        return this.getMessage();
    }
}

// Stand-in for the wrapper maker's run-time method-swapping library (com.symantec.eme.jstylet),
// which no repository serves. The checked exception its injector throws.
package com.symantec.eme.jstylet;

public class JStyletException extends Exception {
    public JStyletException(String message) {
        super(message);
    }

    public JStyletException(String message, Throwable cause) {
        super(message, cause);
    }
}

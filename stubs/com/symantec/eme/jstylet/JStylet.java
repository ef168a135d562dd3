// Stand-in for the wrapper maker's run-time method-swapping library (com.symantec.eme.jstylet),
// which no repository serves. The real injector rewires a framework method inside the VM; no JVM
// (and no Robolectric host) can do that, so this one checks the three methods fit together and
// then refuses with JStyletException. Nothing is swapped: framework calls keep their own code,
// and the wrapper methods still run where the app's code calls them directly.
package com.symantec.eme.jstylet;

import java.lang.reflect.Method;
import java.util.Arrays;

public class JStylet {

    /**
     * Asks to route calls of source to destination, with original becoming the way back to
     * source's own code.
     */
    public void hotswap(Method source, Method destination, Method original) throws JStyletException {
        if (source == null || destination == null || original == null) {
            throw new JStyletException("hotswap needs a source, a destination and an original method");
        }
        if (!Arrays.equals(destination.getParameterTypes(), original.getParameterTypes())) {
            throw new JStyletException("destination and original differ in parameters: " + destination + ", " + original);
        }
        throw new JStyletException("method swapping is not available on this VM: " + source);
    }
}

// Stand-in for the wrapper maker's run-time method-swapping library (com.symantec.eme.jstylet),
// which no repository serves. Written from the callers in com.brivefen.wrap: marks a wrapper
// method that replaces wrappedMethod of the wrapped class; originalMethod names the wrapper's
// method through which the original is reached once swapped.
package com.symantec.eme.jstylet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JStyletWrapMethod {
    String originalMethod();
    String wrappedMethod();
}

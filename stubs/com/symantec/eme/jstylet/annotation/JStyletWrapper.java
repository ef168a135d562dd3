// Stand-in for the wrapper maker's run-time method-swapping library (com.symantec.eme.jstylet),
// which no repository serves. Written from the callers in com.brivefen.wrap: marks a class that
// wraps the framework class named by wrappedClass.
package com.symantec.eme.jstylet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JStyletWrapper {
    String wrappedClass();
}

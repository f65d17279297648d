/*
 * Runtime-retained field annotation naming a JSON key, read through reflection; the name defaults
 * to empty.
 */
package com.peldenix.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface AdfJsonColumn {
    /**Json对应key*/
    String name() default "";
    
}

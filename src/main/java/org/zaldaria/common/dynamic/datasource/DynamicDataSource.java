/*
 * Marks a method or class to run on the named data source ("master", "auth" or "report"), as set
 * by DynamicDataSourceAspect.
 */
package org.zaldaria.common.dynamic.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicDataSource {
    String value();
}

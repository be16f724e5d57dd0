/*
 * A routing DataSource: each connection comes from the target named by the current thread's
 * lookup key, or from the default target when no key is set.
 */
package org.zaldaria.common.dynamic.datasource;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class MultipleDataSource extends AbstractRoutingDataSource {

    private static final ThreadLocal<String> LOOKUP_KEY = new ThreadLocal<>();

    public MultipleDataSource(DataSource defaultTargetDataSource, Map<Object, Object> targetDataSources) {
        super.setDefaultTargetDataSource(defaultTargetDataSource);
        super.setTargetDataSources(targetDataSources);
        super.afterPropertiesSet();
    }

    public static void setCurrentLookupKey(String lookupKey) {
        LOOKUP_KEY.set(lookupKey);
    }

    public static String getCurrentLookupKey() {
        return LOOKUP_KEY.get();
    }

    public static void clearLookupKey() {
        LOOKUP_KEY.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return LOOKUP_KEY.get();
    }
}

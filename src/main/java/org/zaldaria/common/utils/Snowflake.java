/*
 * Generates unique, time-ordered 64-bit ids: milliseconds since 2020-01-01, a 10-bit worker id and
 * a 12-bit sequence within the same millisecond. All instances share one clock state, so ids from
 * separate instances in this process never repeat.
 */
package org.zaldaria.common.utils;

public class Snowflake {

    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_ID = 1L;
    private static final long SEQUENCE_MASK = (1L << 12) - 1;

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    public long nextId() {
        synchronized (Snowflake.class) {
            long timestamp = System.currentTimeMillis();
            if (timestamp < lastTimestamp) {
                timestamp = lastTimestamp;
            }
            if (timestamp == lastTimestamp) {
                sequence = (sequence + 1) & SEQUENCE_MASK;
                if (sequence == 0) {
                    while (timestamp <= lastTimestamp) {
                        timestamp = System.currentTimeMillis();
                    }
                }
            } else {
                sequence = 0L;
            }
            lastTimestamp = timestamp;
            return ((timestamp - EPOCH) << 22) | (WORKER_ID << 12) | sequence;
        }
    }
}

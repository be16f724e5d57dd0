/*
 * Defines a daily job at 22:00 that logs its start time. The job does this only when the
 * scheduling.enabled property is true, and the property defaults to false.
 */
package org.zaldaria.erp.schedule;

import org.zaldaria.erp.service.InventoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class Schedule {

    private static final Logger log = LoggerFactory.getLogger(Schedule.class);

    /**
     * Held as a String and compared case-insensitively, so "TRUE" enables the job. Any other
     * value, or the default "false", makes each run do nothing.
     */
    @Value("${scheduling.enabled:false}")
    public String scheduledEnable;

    private final InventoryService inventoryService;

    /**
     * The cron fields read second, minute, hour, so the job fires at 22:00:00 every day in the
     * server time zone.
     */
    @Async
    @Scheduled(cron = "0 0 22 * * ?")
    public void scheduledByDay() {

        if ("true".equalsIgnoreCase(scheduledEnable)) {
            log.info("[scheduledByDay]执行静态定时任务时间: " + System.currentTimeMillis());
        }
    }

    public Schedule(final InventoryService inventoryService) {

        this.inventoryService = inventoryService;
    }
}

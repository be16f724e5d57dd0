/*
 * Starts the Spring Boot application. It registers mapper interfaces from three packages, enables
 * async execution and AspectJ auto-proxying, and logs a message before and after the run call.
 */
package org.zaldaria;

import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.annotation.MapperScans;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@SpringBootApplication
@MapperScans({@MapperScan("org.zaldaria.erp.mapper"),
        @MapperScan("org.zaldaria.common.mapper"),
        @MapperScan("org.zaldaria.auth.mapper")})
@EnableAspectJAutoProxy
public class ErpServerApplication {

    private static final Logger log = LoggerFactory.getLogger(ErpServerApplication.class);

    public static void main(String[] args) {
        log.info("SpringApplication erp-website ready...");
        SpringApplication.run(ErpServerApplication.class, args);
        // SpringApplication.run returns once the context has started, so this line logs right
        // after startup, not at shutdown.
        log.info("SpringApplication erp-website finish...");
    }
}

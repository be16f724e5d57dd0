/*
 * Builds the connection pool of the auth database (accounts, users, roles, permissions) from the
 * spring.datasource.auth properties; DBConfiguration routes the "auth" key to it.
 */
package org.zaldaria.auth.config;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuthDbConfiguration {

    @Bean
    @ConfigurationProperties(prefix = "spring.datasource.auth")
    public DataSource getAuthDataSource() {
        return DataSourceBuilder.create().build();
    }
}

/*
 * Wires MyBatis-Plus to a routing data source that holds several named connection pools. The
 * master and report pools are built from the spring.datasource.master and spring.datasource.report
 * properties, and the auth pool comes from AuthDbConfiguration. All of them are put in a
 * MultipleDataSource under the keys "master", "auth" and, when it could be built, "report", with
 * the master pool also passed as its first constructor argument. The SqlSessionFactory runs on
 * that routing source, with a MybatisConfiguration bound from mybatis-plus.configuration and a
 * pagination interceptor.
 */
package org.zaldaria.erp.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.zaldaria.auth.config.AuthDbConfiguration;
import org.zaldaria.common.dynamic.datasource.MultipleDataSource;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@Primary
public class DBConfiguration {

    /**
     * These strings are the keys the routing map below is filled with, and any code that picks a
     * pool must use the same values.
     */
    public static final String DATASOURCE_MASTER = "master";
    public static final String DATASOURCE_REPORT = "report";

    protected final Log logger = LogFactory.getLog(getClass());

    private final AuthDbConfiguration configuration;

    public DBConfiguration(AuthDbConfiguration configuration) {
        this.configuration = configuration;
    }

    @Bean
    @ConfigurationProperties(prefix = "spring.datasource.master")
    public DataSource getPrimaryDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties(prefix = "spring.datasource.report")
    public DataSource getReportDataSource() {
        // If building the report pool throws, null is returned and getMultipleDataSource leaves
        // the "report" key out of the routing map.
        try {
            return DataSourceBuilder.create().build();
        } catch (Exception ex) {
            return null;
        }
    }

    @Bean
    public SqlSessionFactory sqlSessionFactoryBean() throws Exception {
        MybatisSqlSessionFactoryBean sqlSessionFactoryBean = new MybatisSqlSessionFactoryBean();
        // The session factory gets the routing source rather than a single pool, so the same
        // mappers can work against whichever pool the routing selects.
        sqlSessionFactoryBean.setDataSource(getMultipleDataSource());
        sqlSessionFactoryBean.setConfiguration(mybatisConfiguration());
        sqlSessionFactoryBean.setPlugins(new Interceptor[] { mybatisPlusInterceptor() });
        // getObject builds the factory right away from the data source, configuration and plugins
        // set above.
        return sqlSessionFactoryBean.getObject();
    }

    /**
     * 动态路由数据源
     */
    @Bean
    @Primary
    public MultipleDataSource getMultipleDataSource() {
        Map<Object, Object> dataSources = new HashMap<>();
        // Calls to getPrimaryDataSource here and at the constructor call go through Spring's
        // @Configuration proxy, so both return the same singleton pool rather than creating two.
        dataSources.put(DATASOURCE_MASTER, getPrimaryDataSource());
        dataSources.put("auth", configuration.getAuthDataSource());
        DataSource reportDataSource = getReportDataSource();
        if (reportDataSource != null) {
            dataSources.put(DATASOURCE_REPORT, reportDataSource);
        }
        return new MultipleDataSource(getPrimaryDataSource(), dataSources);
    }

    @Bean
    @ConfigurationProperties(prefix = "mybatis-plus.configuration")
    public MybatisConfiguration mybatisConfiguration() {
        return new MybatisConfiguration();
    }

    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }
}

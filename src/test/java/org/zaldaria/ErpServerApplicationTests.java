/*
 * Starts the full context without the test install directory and checks that the data source
 * answers a trivial query.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ErpServerApplicationTests {

    @Autowired
    private DataSource dataSource;

    @Test
    void contextStartsAgainstLocalPostgres() {
        assertEquals(1, new JdbcTemplate(dataSource).queryForObject("select 1", Integer.class));
    }
}

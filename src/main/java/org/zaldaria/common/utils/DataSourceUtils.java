/*
 * Runs raw SQL against one named target of a MultipleDataSource, inside a transaction from the
 * given manager. Each method sets the lookup key, opens a transaction, takes its connection, and
 * executes. It commits on success. On any exception it rolls back and rethrows it wrapped in a
 * RuntimeException. The key is cleared in every case.
 */
package org.zaldaria.common.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.MultipleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

public class DataSourceUtils {

    private static final Logger log = LoggerFactory.getLogger(DataSourceUtils.class);

    public static void executeSqlScript(PlatformTransactionManager transactionManager,
                                        MultipleDataSource multipleDataSource,
                                        String dataSourceKey,
                                        String sqlText) throws Exception {
        // Set before the transaction and connection are obtained, so both are acquired while this
        // key is in effect.
        MultipleDataSource.setCurrentLookupKey(dataSourceKey);
        TransactionStatus status = beginTransaction(transactionManager);
        // the statement runs on the transaction's own connection, which commit or rollback releases
        try (Statement statement = org.springframework.jdbc.datasource.DataSourceUtils.getConnection(multipleDataSource).createStatement()) {
            statement.execute(sqlText);
            transactionManager.commit(status);
        } catch (Exception ex) {
            transactionManager.rollback(status);
            throw new RuntimeException("Failed to execute SQL script, transaction rolled back.", ex);
        } finally {
            MultipleDataSource.clearLookupKey();
        }
    }

    /**
     * Opens the transaction under the key already set; when that fails the key is cleared.
     */
    private static TransactionStatus beginTransaction(PlatformTransactionManager transactionManager) {
        try {
            return transactionManager.getTransaction(TransactionDefinition.withDefaults());
        } catch (RuntimeException ex) {
            MultipleDataSource.clearLookupKey();
            throw ex;
        }
    }

    /**
     * Runs all files on one connection and statement, in list order. Each file's whole text goes
     * to a single execute call, so a failure in any file stops the rest and leads to rollback of
     * the one transaction.
     */
    public static void executeMultipleSqlFiles(PlatformTransactionManager transactionManager,
                                         MultipleDataSource multipleDataSource,
                                         String dataSourceKey,
                                         List<File> sqlFiles) throws Exception {
        MultipleDataSource.setCurrentLookupKey(dataSourceKey);
        TransactionStatus status = beginTransaction(transactionManager);
        try {
            Connection connection = org.springframework.jdbc.datasource.DataSourceUtils.getConnection(multipleDataSource);
            try (Statement statement = connection.createStatement()) {
                for (var file : sqlFiles) {
                    log.info("Executing sql script for file {}", file.getAbsolutePath());
                    String sqlText = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                    statement.execute(sqlText);
                }
            }
            // Commit comes after the inner try has closed the statement; the connection is the
            // transaction's. An empty list simply commits a transaction with nothing executed.
            transactionManager.commit(status);
        } catch (Exception ex) {
            transactionManager.rollback(status);
            throw new RuntimeException("Failed to execute multiple SQL scripts, transaction rolled back.", ex);
        } finally {
            MultipleDataSource.clearLookupKey();
        }
    }
}

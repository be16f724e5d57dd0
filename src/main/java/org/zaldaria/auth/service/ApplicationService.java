/*
 * Brings the master database up to the SQL scripts shipped under the install directory's
 * config/sql tree, and tracks progress in the db_version system setting. checkUpgrade and
 * upgradeSystemScript make the same choice. A database reporting 0.0 with a readable
 * init_settings.sql is built from that file, plus a legacy upgrade.sql when one is present.
 * Otherwise every upgrade_<version>.sql entry in config/sql/upgrade that is newer than the stored
 * version runs in ascending numeric order, and each version is recorded once its script succeeds.
 * Other settings can also be listed and saved.
 */
package org.zaldaria.auth.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.model.SystemEntity;
import org.zaldaria.common.dynamic.datasource.MultipleDataSource;
import org.zaldaria.common.utils.DataSourceUtils;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.mapper.SystemSettingMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class ApplicationService {
    private static final Logger log = LoggerFactory.getLogger(ApplicationService.class);

    /**
     * Handed to DataSourceUtils together with a data source name: master for single scripts and
     * report for script directories.
     */
    private final MultipleDataSource multipleDataSource;
    private final PlatformTransactionManager transactionManager;
    private final SystemSettingMapper systemSettingMapper;

    /**
     * Root of the config/sql tree, empty by default. An empty value turns off the init and legacy
     * paths and makes script lookups start at file:/config/sql/upgrade/.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    // 版本号配置键
    private static final String VERSION_KEY = "db_version";
    // 文件名规则：upgrade_1.0.sql, upgrade_1.1.sql, upgrade_2.0.sql ...
    // 版本格式：以点分隔的数字
    private static final Pattern VERSION_PATTERN = Pattern.compile("upgrade_(\\d+(\\.\\d+)*)\\.sql");

    /**
     * Returns true when upgradeSystemScript would run something: either the fresh-install file is
     * readable, or the highest version on disk is numerically above the stored one, e.g. 1.10 on
     * disk against 1.9 stored.
     */
    public boolean checkUpgrade() {
        String currentVersion = getCurrentVersion();
        if ("0.0".equals(currentVersion) && StringUtils.isNotEmpty(appInstallDir)) {
            File initFile = Path.of(appInstallDir, "config", "sql", "init_settings.sql").toFile();
            if (initFile.exists() && initFile.canRead()) {
                return true;
            }
        }

        String maxVersion = getMaxVersionFromFileSystem();
        if (StringUtils.isEmpty(maxVersion)) {
            return false;
        }

        // 只有当文件系统中的版本大于当前DB版本时，才执行升级
        return compareVersion(maxVersion, currentVersion) > 0;
    }

    /**
     * 健壮的系统升级方法
     * 流程：
     * 1. 从配置表获取当前版本 (Current)
     * 2. 扫描文件系统获取所有 upgrade_x.x.sql 文件，并筛选出版本 > Current 的
     * 3. 按顺序依次执行
     * 4. 每执行一个成功，更新配置表为该版本
     * 5. 全部完成后，最终版本即为最新版本
     */
    public synchronized void upgradeSystemScript() throws Exception {
        // synchronized allows one run at a time on this bean, so two callers cannot execute the
        // same scripts concurrently. The timing logged at the end covers only the versioned path.
        long start = System.currentTimeMillis();
        log.info(String.format("Upgrade system script. install-dir %s.", appInstallDir));
        String currentVersion = getCurrentVersion();

        // A 0.0 version means there is no db_version row or the read failed. When
        // init_settings.sql is present, the versioned scripts are skipped entirely and db_version
        // is not written on this path.
        if ("0.0".equals(currentVersion) && StringUtils.isNotEmpty(appInstallDir)) {
            File initFile = Path.of(appInstallDir, "config", "sql", "init_settings.sql").toFile();
            if (initFile.exists() && initFile.canRead()) {
                log.info("Initializing system with init_settings.sql");
                try {
                    String sqlText = Files.readString(initFile.toPath(), StandardCharsets.UTF_8);
                    DataSourceUtils.executeSqlScript(transactionManager, multipleDataSource, "master", sqlText);

                    // 兼容旧版本的升级方式，upgrade.sql存在则直接执行
                    if (!checkLegacyUpgrade()) {
                        return;
                    }

                    executeLegacyUpgrade();
                } catch (Exception ex) {
                    // A failure in either the init script or the legacy script reaches the caller
                    // as one RuntimeException that carries the cause.
                    throw new RuntimeException("Initialization failed.", ex);
                }
                return;
            }
        }

        // 1. 获取所有可用版本 (已按版本号升序排序)
        List<String> allVersions = getAvailableVersions();

        // 2. 筛选出需要升级的版本 (当前版本之后的)
        List<String> versionsToUpgrade = allVersions.stream()
                .filter(v -> compareVersion(v, currentVersion) > 0)
                .toList();

        // Throws instead of returning when nothing is newer, which includes an empty or unlistable
        // upgrade directory, so callers should check checkUpgrade first.
        if (versionsToUpgrade.isEmpty()) {
            throw new Exception("The current version does not require an upgrade.");
        }

        // The last element is the target because the list is in ascending order. With 1.0 stored
        // and scripts 1.1, 1.2 and 2.0, this logs from 1.0 to 2.0 with 3 scripts.
        log.info("Upgrading system from {} to {}, will execute {} script(s)",
                currentVersion, versionsToUpgrade.get(versionsToUpgrade.size() - 1), versionsToUpgrade.size());

        for (String targetVersion : versionsToUpgrade) {
            Resource upgradeResource = getVersionResource(targetVersion);
            if (upgradeResource == null) {
                throw new Exception("Cannot find upgrade script for version " + targetVersion);
            }

            // The glob can also match a directory named like a script, so the resolved path is
            // checked below for being a plain file or a directory.
            File upgradeResourceFile = upgradeResource.getFile();
            if (upgradeResourceFile.exists() && upgradeResourceFile.canRead()) {
                log.info("Executing upgrade script for version {}", upgradeResource.getFile());
                // 4. 执行 SQL
                try {
                    if (upgradeResourceFile.isFile()) {
                        String sqlText = Files.readString(upgradeResource.getFile().toPath(), StandardCharsets.UTF_8);
                        DataSourceUtils.executeSqlScript(transactionManager, multipleDataSource, "master", sqlText);
                    } else if (upgradeResourceFile.isDirectory()) {
                        File[] files = upgradeResourceFile.listFiles();
                        assert files != null;
                        // A script directory runs every readable entry against the report data
                        // source, not master. Entries are ordered by file name as plain strings,
                        // so 10.sql runs before 2.sql.
                        List<File> sqlFiles = Arrays.stream(files)
                                .filter(File::canRead)
                                .sorted(Comparator.comparing(File::getName,
                                        Comparator.nullsLast(Comparator.naturalOrder())))
                                .toList();
                        DataSourceUtils.executeMultipleSqlFiles(transactionManager, multipleDataSource, "report", sqlFiles);
                    }

                    // 5. 更新版本号
                    updateVersion(targetVersion);
                    // db_version is written after each script. If a later version fails, the
                    // stored value stays at the last success, and a rerun starts from the failed
                    // version.
                    log.info("Upgrade to version {} successful", targetVersion);
                } catch (Exception ex) {
                    log.error("Failed to upgrade to version {}", targetVersion, ex);
                    throw new RuntimeException("SQL script execution failed for version " + targetVersion + ", transaction rolled back.", ex);
                }
            } else {
                throw new Exception("Cannot find upgrade script for version " + targetVersion);
            }
        }
        long end = System.currentTimeMillis();
        log.info(String.format("Upgrade system script. Use times %sms.", (end - start)));
    }

    /**
     * The legacy path applies only when an install dir is set and config/sql/upgrade.sql exists
     * and is readable.
     */
    private boolean checkLegacyUpgrade() {
        if (StringUtils.isNotEmpty(appInstallDir)) {
            File upgradeDbFile = Path.of(appInstallDir, "config", "sql", "upgrade.sql").toFile();
            return upgradeDbFile.exists() && upgradeDbFile.canRead();
        }
        return false;
    }

    /**
     * Runs upgrade.sql on master. Only after it succeeds does it ask FileUtil to rename the file
     * to upgrade_ followed by the current time in yyyyMMddHHmmss form; a failing script leaves the
     * file name unchanged.
     */
    private void executeLegacyUpgrade() throws Exception {
        File upgradeDbFile = Path.of(appInstallDir, "config", "sql", "upgrade.sql").toFile();
        String sqlText = Files.readString(upgradeDbFile.toPath(), StandardCharsets.UTF_8);
        DataSourceUtils.executeSqlScript(transactionManager, multipleDataSource, "master", sqlText);
        log.info("Legacy upgrade successful.");

        FileUtil.renameFilename(upgradeDbFile, "upgrade_" + Utilities.getCurrentDateTime("yyyyMMddHHmmss")  +".sql");
    }

    // === 辅助方法 ===

    private String getCurrentVersion() {
        // A missing row and any read error both yield 0.0. The stored value must be dot-separated
        // integers, because compareVersion parses each part and would throw otherwise.
        try {
            SystemEntity setting = systemSettingMapper.selectByKey(VERSION_KEY);
            return setting != null ? setting.getSetting_value() : "0.0";
        } catch (Exception e) {
            log.warn("Could not read " + VERSION_KEY + ", assuming 0.0. Error: " + e.getMessage());
            return "0.0";
        }
    }

    private void updateVersion(String newVersion) {
        SystemEntity setting = systemSettingMapper.selectByKey(VERSION_KEY);
        if (setting == null) {
            setting = new SystemEntity();
            setting.setSetting_key(VERSION_KEY);
            setting.setSetting_value(newVersion);
            setting.setDescription("Current System Database Version");
            systemSettingMapper.insert(setting);
        } else {
            setting.setDescription("Current System Database Version");
            systemSettingMapper.updateValue(VERSION_KEY, newVersion);
        }
    }

    private String getMaxVersionFromFileSystem() {
        List<String> versions = getAvailableVersions();
        if (versions.isEmpty()) {
            return null;
        }
        return versions.get(versions.size() - 1);
    }

    /**
     * Looks up exactly upgrade_<version>.sql, and versions reaching here have passed
     * filterVersion, so they hold only digits and dots. Returns the first match, or null when
     * nothing matches or an I/O error occurs.
     */
    private Resource getVersionResource(String version) {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            String path = "file:" + appInstallDir + "/config/sql/upgrade/";
            String filename = "upgrade_" + version + ".sql";

            Resource[] resources = resolver.getResources(path + filename);
            if (resources.length <= 0) {
                return null;
            }

            return resources[0];
        } catch (IOException e) {
            log.error("Failed to find upgrade script for version {}", version, e);
            return null;
        }
    }

    /**
     * Lists upgrade_*.sql entries, keeps names that fully match VERSION_PATTERN, strips each to
     * its version and sorts ascending with compareVersion. An I/O error gives an empty list.
     */
    private List<String> getAvailableVersions() {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            String path = "file:" + appInstallDir + "/config/sql/upgrade/";

            Resource[] resources = resolver.getResources(path + "upgrade_*.sql");

            return Arrays.stream(resources)
                    .map(Resource::getFilename)
                    .filter(this::filterVersion)
                    .map(this::extractVersion)
                    .sorted(this::compareVersion) // 关键：按版本号升序排序
                    .collect(Collectors.toList());

        } catch (IOException e) {
            log.error("Failed to list upgrade scripts", e);
            return List.of();
        }
    }

    private boolean filterVersion(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }

        Matcher matcher = VERSION_PATTERN.matcher(name);
        if (!matcher.matches()) {
            return false;
        }

        String version = matcher.group(1);
        // Capping each part at five digits keeps Integer.parseInt in compareVersion within int
        // range. 99999 parses, while upgrade_1.12345678901.sql is dropped here rather than
        // throwing during the sort.
        return Arrays.stream(version.split("\\.")).noneMatch(part -> part.length() > 5);
    }

    private String extractVersion(String filename) {
        Matcher matcher = VERSION_PATTERN.matcher(filename);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "0.0";
    }

    /**
     * 版本号比较器
     * 支持 1.10 > 1.9
     */
    private int compareVersion(String v1, String v2) {
        // Compares numerically part by part, with missing parts counting as 0. 1.10 vs 1.9
        // compares 10 with 9 and returns 1, while 2 vs 2.0 returns 0; callers use only the sign.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return num1 - num2;
            }
        }
        return 0;
    }

    public List<SystemEntity> getAllSettings() {
        return systemSettingMapper.selectList(null);
    }

    /**
     * Upserts by key. A new key stores both value and description; an existing key gets only its
     * value updated, and the description argument is ignored.
     */
    public void saveSetting(String key, String value, String description) {
        SystemEntity setting = systemSettingMapper.selectByKey(key);
        if (setting == null) {
            setting = new SystemEntity();
            setting.setSetting_key(key);
            setting.setSetting_value(value);
            setting.setDescription(description);
            systemSettingMapper.insert(setting);
        } else {
            systemSettingMapper.updateValue(key, value);
        }
    }

    public ApplicationService(final MultipleDataSource multipleDataSource, final PlatformTransactionManager transactionManager, final SystemSettingMapper systemSettingMapper) {
        this.multipleDataSource = multipleDataSource;
        this.transactionManager = transactionManager;
        this.systemSettingMapper = systemSettingMapper;
    }

}

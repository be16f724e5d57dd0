/*
 * Reads and writes application settings over HTTP and combines three sources into one flat JSON
 * map: values from application properties, per-user or global rows from UserSettingService, and
 * key/value rows from ApplicationService. Both read endpoints first fill every expected key with a
 * default and then overwrite it with stored values, so a client always receives the full key set
 * even when loading fails partway. Only administrators see stored settings on the authenticated
 * read path or may write the SYSTEM setting. A missing cl_settings table is reported to clients as
 * upgradeNew=1. An LDAP connection test endpoint reports its outcome inside a 200 response.
 */
package org.zaldaria.erp.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.PROD;
import org.zaldaria.auth.AuthRoles;
import org.zaldaria.auth.model.SystemEntity;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.auth.service.ApplicationService;
import org.zaldaria.auth.service.CryptoService;
import org.zaldaria.auth.service.LdapAuthService;
import org.zaldaria.auth.service.UserService;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.erp.service.UserSettingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/setting")
public class UserSettingController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(UserSettingController.class);
    /**
     * Shared by every request to parse stored payloads and serialise request bodies; Jackson's
     * ObjectMapper can be used from several threads once it is configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Payload keys that are lifted from any stored setting into the top level of the response,
     * whatever that setting's name.
     */
    private static final List<String> FIELD_MAPPINGS = List.of(
            "customAppTitleZh",
            "customAppTitleEn",
            "customTitleZh",
            "customTitleEn",
            "hiddenLogo"
    );

    private final UserSettingService userSettingService;

    private final UserService userService;

    private final ApplicationService applicationService;
    private final LdapAuthService ldapAuthService;
    private final CryptoService cryptoService;

    /**
     * Each property falls back to the default after the colon when it is unset, so these fields
     * are never null after injection.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    @Value("${app.allow-upgrade:0}")
    public String allowUpgrade;

    /**
     * Kept as a string; getSysSetting turns it into "1" only for a case-insensitive "true".
     */
    @Value("${app.show-api-doc:false}")
    public String showApiDoc;

    @Value("${app.allow-download-logs:false}")
    public String downloadLogs;

    @Value("${app.custom-title:}")
    public String customTitle;

    @Value("${app.custom-title-en:}")
    public String customTitleEn;

    /**
     * Carries no PreAuthorize, so this endpoint is meant for callers who are not logged in and
     * exposes only titles, the logo flag, the upgrade flag and a public key.
     */
    @RequestMapping(value = "/pub/info", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getSystemSettingPublicInfo() {

        // The defaults are written first, so every key is present even if the lookups below throw.
        HashMap<String, Object> result = new HashMap<>();
        result.put("customAppTitleZh", "");
        result.put("customAppTitleEn", "");
        result.put("customTitleZh", StringUtils.defaultIfEmpty(customTitle, ""));
        result.put("customTitleEn", StringUtils.defaultIfEmpty(customTitleEn, ""));
        result.put("upgradeNew", "0");
        result.put("hiddenLogo", "1");

        try {

            // User id -1 selects the global settings, the same id putSysSetting uses for SYSTEM.
            List<Map<String, Object>> settings = this.userSettingService.getUserSettingList(-1);
            for (Map<String, Object> setting : settings) {
                String name = MapUtils.getString(setting, "name");
                String payload = MapUtils.getString(setting, "payload");
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(payload)) {
                    // A payload that is not a JSON object of string values throws here, which
                    // skips the remaining settings and the public key but keeps the values already
                    // copied.
                    Map<String, String> settingMap = OBJECT_MAPPER.readValue(payload, new TypeReference<>() {});
                    if (MapUtils.isNotEmpty(settingMap)) {
                        for (String fieldKey : FIELD_MAPPINGS) {
                            if (settingMap.containsKey(fieldKey)) {
                                // When several settings carry the same field, the one iterated
                                // last wins.
                                result.put(fieldKey, MapUtils.getString(settingMap, fieldKey, ""));
                            }
                        }
                    }
                }
            }

            if (this.applicationService.checkUpgrade()) {
                result.put("upgradeNew", "1");
            }

            // Reached only if every step above succeeded, so pub-key is absent from the response
            // after any failure.
            result.put("pub-key", cryptoService.getPublicKey());

        } catch (Exception e) {
            log.error("Get sys setting error.", e);
            // An error about the missing settings table is treated as a database that still needs
            // an upgrade.
            if (e.getMessage().contains("relation \"cl_settings\" does not exist")) {
                result.put("upgradeNew", "1");
            }
        }

        return ResponseEntity
                .status(HttpStatus.OK)
                .body(Mono.just(buildSuccessResult(result)));
    }

    @PreAuthorize("hasPermission('user', 'CURRENT')")
    @RequestMapping(value = "/system", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getSysSetting() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("allowUpgrade", StringUtils.defaultIfEmpty(this.allowUpgrade, "0"));
        // For example "TRUE" gives "1", while "yes" or an empty value gives "0".
        result.put("showApiDoc", "true".equalsIgnoreCase(StringUtils.defaultIfEmpty(this.showApiDoc, "false")) ? "1" : "0");
        result.put("downloadLogs", "true".equalsIgnoreCase(StringUtils.defaultIfEmpty(this.downloadLogs, "false")) ? "1" : "0");

        result.put("customAppTitleZh", "");
        result.put("customAppTitleEn", "");
        result.put("customTitleZh", StringUtils.defaultIfEmpty(customTitle, ""));
        result.put("customTitleEn", StringUtils.defaultIfEmpty(customTitleEn, ""));
        result.put("upgradeNew", "0");
        result.put("serviceVersion", PROD.VERSION);
        // The basic and LDAP keys below are defaults that a stored system setting with the same
        // key replaces further down.
        result.put("auth_type", "basic");
        result.put("ldap_enabled", "0");
        result.put("ldap_url", "");
        result.put("ldap_base", "");
        result.put("ldap_user_dn", "");
        result.put("ldap_password", "");
        result.put("ldap_user_search_base", "");
        result.put("ldap_user_search_filter", "(sAMAccountName={0})");
        result.put("ldap_ad_enabled", "0");
        result.put("ldap_ad_domain", "");
        result.put("ldap_ad_url", "");

        try {

            // the stored settings, LDAP's among them, are shown to administrators alone
            List<Map<String, Object>> settings = isAdmin() ? this.userSettingService.getUserSettingList(-1) : List.of();
            for (Map<String, Object> setting : settings) {
                String name = MapUtils.getString(setting, "name");
                String payload = MapUtils.getString(setting, "payload");
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(payload)) {
                    Map<String, String> settingMap = OBJECT_MAPPER.readValue(payload, new TypeReference<>() {});
                    if (MapUtils.isNotEmpty(settingMap)) {
                        for (String fieldKey : FIELD_MAPPINGS) {
                            if (settingMap.containsKey(fieldKey)) {
                                result.put(fieldKey, MapUtils.getString(settingMap, fieldKey, ""));
                            }
                        }
                    }
                    // Besides the lifted fields, the whole parsed payload is stored under the
                    // setting's own name, so a name equal to a fixed key replaces that key's
                    // value.
                    result.put(name, settingMap);
                }
            }

            // Load system settings from the database
            List<SystemEntity> sysSettings = isAdmin() ? this.applicationService.getAllSettings() : List.of();
            // System rows are applied after the user settings, so a matching setting_key
            // overwrites any earlier value, including the defaults.
            sysSettings.forEach(sysSetting -> result.put(sysSetting.getSetting_key(), sysSetting.getSetting_value()));

            // Runs for every caller, not only administrators.
            if (this.applicationService.checkUpgrade()) {
                result.put("upgradeNew", "1");
            }

        } catch (Exception e) {
            log.error("Get sys setting error.", e);
            if (e.getMessage().contains("relation \"cl_settings\" does not exist")) {
                result.put("upgradeNew", "1");
            }
        }

        return ResponseEntity
                .status(HttpStatus.OK)
                .body(Mono.just(buildSuccessResult(result)));
    }

    /**
     * A SYSTEM write is saved twice: each entry as a separate system setting and the whole body as
     * the global user setting under id -1. Any other name is stored only for the current user, for
     * example name "theme" under that user's id.
     */
    @PreAuthorize("hasPermission('user', 'CURRENT')")
    @RequestMapping(value = "/put/system", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> putSysSetting(@RequestParam(value = "name", required = true) String name,
                                                      @RequestBody Map<String, Object> params) {

        HashMap<String, Object> result = new HashMap<>();

        try {
            UserEntity account = this.userService.getCurrentUser();
            if (Objects.isNull(account)) {
                throw new Exception("Login has expired or session has expired, please log in again.");
            }

            int user_id = account.getId();

            if ("SYSTEM".equalsIgnoreCase(name)) {
                // Checked after the session check, so an expired session is reported before a
                // missing admin role.
                if (!isAdmin()) {
                    throw new Exception("Access Denied");
                }
                // Save each entry as a system setting
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object valObj = entry.getValue();
                    // A null value is stored as an empty string, and any other value through its
                    // toString form, so a number 5 becomes "5".
                    String val = valObj != null ? String.valueOf(valObj) : "";
                    // Entries are saved one by one; if one fails, the earlier ones stay saved and
                    // insertUserSetting is not reached.
                    this.applicationService.saveSetting(key, val, "Updated via Settings API");
                }
                user_id = -1; // Global system
            }

            // Saves the request body as sent, including null values, rather than the string form
            // given to saveSetting.
            this.userSettingService.insertUserSetting(user_id, name, OBJECT_MAPPER.writeValueAsString(params));
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(result)));
        } catch (Exception e) {
            log.error("Put sys setting error.", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    /**
     * Each outcome comes back as HTTP 200, so a client has to read the result code in the body to
     * tell success from failure; exceptions here are returned without being logged.
     */
    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/ldap/test", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> testLdapConnection(@RequestBody Map<String, String> params) {

        try {
            boolean success = this.ldapAuthService.testConnection(params);
            if (success) {
                return ResponseEntity
                        .status(HttpStatus.OK)
                        .body(Mono.just(buildSuccessResult(null)));
            } else {
                return ResponseEntity
                        .status(HttpStatus.OK) // Return 200 with a failure result
                        .body(Mono.just(buildFailedResult(500, "Connection failed")));
            }
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    private boolean isAdmin() {
        // The role name is compared case-insensitively, so "admin" and "ADMIN" both count.
        return SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .anyMatch(authority -> AuthRoles.ADMIN.equalsIgnoreCase(authority.getAuthority()));
    }

    public UserSettingController(final UserSettingService userSettingService,
                                 final UserService userService,
                                 final ApplicationService applicationService,
                                 final LdapAuthService ldapAuthService,
                                 final CryptoService cryptoService) {
        this.userSettingService = userSettingService;
        this.userService = userService;
        this.applicationService = applicationService;   
        this.ldapAuthService = ldapAuthService;
        this.cryptoService = cryptoService;
    }
}

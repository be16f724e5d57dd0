/*
 * Administrative endpoints: zip and return the application's log folder, run the system script
 * upgrade, hand out the next value of a named serial sequence, and expose the crypto service's
 * public key. The first three require the ADMIN/ALL permission and report errors as HTTP 500 with
 * a failure body carrying code 500. The public-key endpoint has no @PreAuthorize of its own and
 * returns plain text. Log download is further gated by two configuration values held in public
 * fields, app.allow-download-logs and app.install-dir.
 */
package org.zaldaria.erp.controller;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.auth.service.ApplicationService;
import org.zaldaria.auth.service.CryptoService;
import org.zaldaria.auth.service.UserService;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.erp.service.SerialUniqueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * 系统管理模块API
 */
@Hidden
@RestController
@RequestMapping(value = "/api/application")
public class ApplicationController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(ApplicationController.class);

    private final SerialUniqueService serialUniqueService;

    private final ApplicationService applicationService;

    private final UserService userService;

    private final CryptoService cryptoService;

    public ApplicationController(final SerialUniqueService serialUniqueService,
                                 final ApplicationService applicationService,
                                 final UserService userService,
                                 final CryptoService cryptoService) {
        this.serialUniqueService = serialUniqueService;
        this.applicationService = applicationService;
        this.userService = userService;
        this.cryptoService = cryptoService;
    }

    /**
     * Defaults to an empty string, and in that case downloadLogs skips zipping and returns an
     * empty 200 response.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    /**
     * Kept as a String and compared with "true" ignoring case, so "TRUE" turns the download on,
     * while any other value, including the default "false", gives 404.
     */
    @Value("${app.allow-download-logs:false}")
    public String downloadLogs;

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/logs/download", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> downloadLogs() {
        // When the feature is off, the endpoint answers as if it did not exist rather than with an
        // authorization error.
        if (!"true".equalsIgnoreCase(downloadLogs)) {
            return ResponseEntity.notFound().build();
        }

        HttpHeaders headers;

        // Timing starts before the folder checks, so the logged duration covers building the
        // archive.
        long start = System.currentTimeMillis();
        try {
            log.info(String.format("Download logs start. install-dir %s.", appInstallDir));
            if (StringUtils.isNotEmpty(appInstallDir)) {
                // The logs folder must sit directly under the install dir, e.g. an install dir of
                // /opt/app means /opt/app/logs.
                File logsFolder = Path.of(appInstallDir, "logs").toFile();
                if (!logsFolder.exists()) {
                    // A missing folder is thrown so the outer catch logs it with its absolute path
                    // and returns 500.
                    throw new Exception("The logs folder doesn't exist.".concat(logsFolder.getAbsolutePath()));
                }

                // The whole archive is held in memory as one byte array, so memory use grows with
                // the size of the logs folder.
                byte[] result;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // the zip stream must be closed before reading the bytes so the archive is complete
                    try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                        // The canonical path resolves symlinks and ".." segments, so both
                        // arguments name the folder in the same form.
                        FileUtil.zipLogsFolder(logsFolder.getCanonicalPath(), logsFolder.getCanonicalPath(), zos);
                    }
                    result = baos.toByteArray();
                } catch (Exception ex) {
                    // Wrapping and rethrowing routes zip and I/O failures to the same outer catch
                    // and 500 response.
                    throw new Exception(ex);
                }

                headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
                // The attachment name the client sees is always system-logs.zip.
                headers.setContentDispositionFormData("filename", "system-logs.zip");
                // The length comes from the finished byte array, which is only complete after the
                // zip stream has been closed above.
                headers.setContentLength(result.length);

                long end = System.currentTimeMillis();
                log.info(String.format("Download logs end. Use times %sms.", end - start));
                return new ResponseEntity<>(result, headers, HttpStatus.OK);
            }
        } catch (Exception e) {
            log.error("Fails to download the application logs.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, "Fails to download the application logs.")));
        }

        // Reached only when appInstallDir is empty: a 200 with no body and no archive.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/script/upgrade", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> upgradeSystemScript() {
        // Nothing is ever added to this map, so a successful upgrade returns a success body with
        // an empty map.
        HashMap<String, Object> result = new HashMap<>();
        try {
            UserEntity account = userService.getCurrentUser();
            // A missing current user is thrown rather than returned, so the client gets 500 with
            // this message instead of a 401.
            if (Objects.isNull(account)) {
                throw new Exception("Login has expired or session has expired, please log in again.");
            }

            // Any exception from the upgrade has its message copied into the 500 response body.
            applicationService.upgradeSystemScript();

            return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(result)));
        } catch (Exception e) {
            log.error("Upgrade system script error.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/serial/{serial_type}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getSerialUnique(@PathVariable("serial_type") String serial_type){
        try {
            // The path value goes to the service unchecked, and whatever the service throws for an
            // unknown type comes back as 500 with the exception's message.
            String serial_value = serialUniqueService.getNextSerialUniqueLock(serial_type);
            Map<String, String> data = new HashMap<>();
            data.put("serial_type", serial_type);
            data.put("serial_value", serial_value);
            log.info("SerialUnique {}: {}", serial_type, serial_value);
            // The response echoes the requested type next to the issued value, so a caller can
            // match the two.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(data)));
        }catch (Exception e){
            log.error("getSerialUnique#SerialUnique Exception", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @GetMapping(value = "/public-key", produces = MediaType.TEXT_PLAIN_VALUE)
    public String getPublicKey() {
        // The key string from CryptoService is returned as is, with content type text/plain.
        return cryptoService.getPublicKey();
    }
}

/*
 * Accepts multipart uploads under /api/file/upload for shipping templates, delivery item files and
 * categorized attachments. Each endpoint first requires a non-empty projectKey, answering HTTP 200
 * with failure code 1004 when it is missing, then checks the file's extension with FileValidator
 * and hands the file to FileActionService. Shipping and item uploads use a fixed extension set,
 * while attachments take theirs from the system settings and fall back to a default set.
 */
package org.zaldaria.erp.controller;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.UserSettingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/file/upload")
public class FileUploadController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(FileUploadController.class);

    private final FileActionService fileService;
    private final UserSettingService userSettingService;

    /**
     * Upload delivery template files.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/order-ship")
    public ResponseEntity<Mono<Object>> uploadRoute(@RequestParam("file") MultipartFile file,
                                                    @RequestParam("projectKey") String projectKey) {
        // StringUtils.isEmpty treats null and "" as empty but lets whitespace-only keys through;
        // the failure is reported in the body while the status stays 200.
        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // Validation runs outside any try block, so whatever it throws leaves the handler before
        // the service is called.
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);

        Map<String, String> returnMap = fileService.handleUploadShipTemplate(file, projectKey);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    /**
     * Upload item information files
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/delivery-item")
    public ResponseEntity<Mono<Object>> uploadDeliveryItem(@RequestParam("file") MultipartFile file,
                                                           @RequestParam("projectKey") String projectKey) {
        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);

        Map<String, Object> returnMap = fileService.handleUploadDeliveryItem(file, projectKey);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/attachment/{category}")
    public ResponseEntity<Mono<Object>> uploadAttachment(@PathVariable String category,
                                                         @RequestParam("file") MultipartFile file,
                                                         @RequestParam("projectKey") String projectKey) {
        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // Reads the settings stored under id -1 and type "SYSTEM" to find the configured
        // attachment formats.
        Map<String, String> systemSettings = userSettingService.getSystemSetting(-1, "SYSTEM");

        String supportFileFormats = MapUtils.getString(systemSettings, "supportFileFormats", "");
        // For example "pdf, png,,jpg" becomes {pdf, png, jpg}; an empty setting splits to a single
        // empty token, which is filtered out, leaving an empty set.
        Set<String> allowedExtensions = Arrays.stream(supportFileFormats.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());

        // The fallback keeps uploads possible when no formats are configured, instead of rejecting
        // every file against an empty set.
        if (CollectionUtils.isEmpty(allowedExtensions)) {
            allowedExtensions = FileValidator.DEFAULT_ATTACHMENT_EXTENSIONS;
        }

        FileValidator.validateFile(file, allowedExtensions);

        // The category from the URL path is passed through unchanged to the service.
        Map<String, Object> returnMap = fileService.uploadAttachment(file, projectKey, category);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    public FileUploadController(final FileActionService fileService, final UserSettingService userSettingService) {
        this.fileService = fileService;
        this.userSettingService = userSettingService;
    }
}

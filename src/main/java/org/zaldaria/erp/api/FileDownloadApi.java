/*
 * REST endpoints under /api/v3/file for order reports and shared files. The two export endpoints
 * look up a document order and pass it to handleExportOrderData. That method writes an export
 * request file into the project's export inbox and returns a generated serial_identifier. The
 * caller passes this identifier back to the status and download endpoints, which look for an entry
 * with that name under data/temp/archive/flow_export_report in the project root; download zips it
 * and returns it as Base64. These Mono endpoints answer with HTTP 200 even on failure, carrying a
 * numeric code via buildFailedResult, while downloadFile and previewFile stream a shared file
 * found by UUID and signal failure through HTTP status codes.
 */
package org.zaldaria.erp.api;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.model.ApiSchema.DownloadOrderRes;
import org.zaldaria.auth.model.ApiSchema.ExportOrderRes;
import org.zaldaria.auth.model.ApiSchema.HeaderRequest;
import org.zaldaria.auth.model.ApiSchema.OrderRequest;
import org.zaldaria.auth.model.ApiSchema.SerialRequest;
import org.zaldaria.auth.model.ApiSchema.StatusOrderRes;
import org.zaldaria.common.Constants;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.DocumentOrderEntity;
import org.zaldaria.erp.service.DocumentOrderService;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.ProjectConfService;
import org.zaldaria.erp.service.SharedFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * <p>描述：用于处理文件与下载的接口类(不对外)</p>
 */
@Hidden
@Tag(name = "文件下载接口类", description = "用于下载/导出等业务处理")
@RestController
@RequestMapping("/api/v3/file")
public class FileDownloadApi extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(FileDownloadApi.class);

    /**
     * Fallback inbox directory, relative to the project root, used when the project config has no
     * "export-inbox-dir" entry; the default is empty, which makes every export for such a project
     * fail with code 2002.
     */
    @Value(value = "${edi.export-report.inbox.dir:}")
    public String exportInboxDir;

    /**
     * Injected through the constructor at the end of the class; fileService supplies the root
     * folders, writes the inbox file and builds zips, projectConfService supplies the per-project
     * config map.
     */
    private final FileActionService fileService;
    private final ProjectConfService projectConfService;
    private final DocumentOrderService documentOrderService;
    private final SharedFileService sharedFileService;

    /**
     * Kept as a String and compared case-insensitively with "true"; any other value, including the
     * default "false", makes the downloadFile endpoint answer 404 without touching any file.
     */
    @Value(value = "${app.allow-download-file:false}")
    public String downloadFile;

    /**
     * Same switch as downloadFile, but for the previewFile endpoint.
     */
    @Value(value = "${app.allow-preview-file:false}")
    public String previewFile;

    /**
     * 根据交付计划的报文序号（document_number）生成交付订单报告
     */
    @Operation(summary = "生成交付订单报告", description = "根据交付计划的报文序号，生成交付订单报告（异步处理逻辑）。",
            parameters = {
                    @Parameter(name = "Authorization", description = "请求Token", required = true,
                            in = ParameterIn.HEADER, example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "project_key", description = "项目标识, 固定值", required = true, schema = @Schema(type = "string")),
                    @Parameter(name = "document_number", description = "报文序号")
            },
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = OrderRequest.class))
            ),
            responses = {
                    @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ExportOrderRes.class)))
            })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @GetMapping(value = "/export/document/{document_number}")
    public ResponseEntity<Mono<Object>> exportOrderApiByDocument(@PathVariable String document_number, @RequestParam String project_key) {
        // project_key is a required request parameter, so Spring rejects a request without it
        // before this method runs; this check catches a present but empty value.
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }
        log.info("Received request with project_key: {} and document_number: {}", project_key, document_number);
        // A null result is not handled here; handleExportOrderData turns it into code 2001.
        DocumentOrderEntity entity = documentOrderService.getByDocumentNumber(project_key, document_number);
        return handleExportOrderData(entity, project_key);
    }

    /**
     * 根据交付计划的订单编号生成交付订单报告
     */
    @Operation(summary = "生成交付订单报告", description = "根据交付计划的订单编号，生成交付订单报告（异步处理逻辑）。",
            parameters = {
                    @Parameter(name = "Authorization", description = "请求Token", required = true,
                            in = ParameterIn.HEADER, example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "project_key", description = "项目标识, 固定值", required = true, schema = @Schema(type = "string")),
                    @Parameter(name = "order_number", description = "订单编号")
            },
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = OrderRequest.class))
            ),
            responses = {
                    @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ExportOrderRes.class)))
            })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @GetMapping(value = "/export/order/{order_number}")
    public ResponseEntity<Mono<Object>> exportOrderApiByOrder(@PathVariable String order_number, @RequestParam String project_key) {
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }
        log.info("Received request with project_key: {} and order_number: {}", project_key, order_number);
        DocumentOrderEntity entity = documentOrderService.getByOrderNumber(project_key, order_number);
        return handleExportOrderData(entity, project_key);
    }

    /**
     * Shared by both export endpoints: it checks the order, resolves the project's inbox, drops a
     * request file there and returns only the new identifier; the report itself is not produced in
     * this method.
     */
    private ResponseEntity<Mono<Object>> handleExportOrderData(DocumentOrderEntity entity, String project_key) {
        if (entity == null) {
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(2001, "Order does not exist.")));
        }
        try {
            String serial_number = entity.getSerial_number();
            // An order without a serial number is reported exactly like a missing order, because
            // the serial number is what the request file refers to.
            if (Utilities.isNullOrEmpty(serial_number)) {
                return ResponseEntity.status(HttpStatus.OK).body
                        (Mono.just(buildFailedResult(2001, "Order does not exist.")));
            }
            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
            String _projectDir = fileService.getProjectRootDir(configMap);
            // The project config entry wins over the property; if both are missing or empty the
            // check below rejects the request.
            String _exportInboxDir = Utilities.getMapString(configMap, "export-inbox-dir", exportInboxDir);
            Path targetInbox = Path.of(_projectDir, _exportInboxDir);
            // The emptiness test is needed on its own because Path.of skips empty elements, so an
            // empty inbox name would make targetInbox equal the project root, which normally
            // exists.
            if (Utilities.isNullOrEmpty(_exportInboxDir) || !Files.exists(targetInbox)) {
                return ResponseEntity.status(HttpStatus.OK).body
                        (Mono.just(buildFailedResult(2002, "Order does not exist or config error.")));
            }

            // The identifier is "Order_" followed by the current millisecond count; it names the
            // request file and is what the caller later sends to the status and download
            // endpoints.
            String serial_identifier = "Order_" + System.currentTimeMillis();
            String fileName = serial_identifier + ".xml";
            // The request file written by doActionWrite gets these three entries: the order's
            // serial number under "ids", the new identifier, and the fixed action type
            // "export-report".
            Map<String, String> params = new HashMap<>();
            params.put("ids", serial_number);
            params.put("serial_identifier", serial_identifier);
            params.put("action_type", "export-report");
            fileService.doActionWrite(targetInbox.toString(), fileName, params);

            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("serial_identifier", serial_identifier);
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildSuccessResult(returnMap)));

        } catch (Exception e) {
            // Any exception from the config lookup, path building or the write is logged and
            // reported as code 1001, still with HTTP 200.
            log.error("Failed to generate report.", e);
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1001, "Failed to generate report.")));
        }
    }

    /**
     * 查询交付订单报告生成状态
     */
    @Operation(summary = "交付订单报告生成状态", description = "根据生成交付订单报告的序列编号，查询报告生成状态。",
            parameters = {
                    @Parameter(name = "Authorization", description = "请求Token", required = true,
                            in = ParameterIn.HEADER, example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "project_key", description = "项目标识, 固定值", required = true, schema = @Schema(type = "string")),
                    @Parameter(name = "serial_identifier", description = "报告序号编号")},
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = SerialRequest.class))
            ),
            responses = {
                    @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = StatusOrderRes.class)))
            })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @GetMapping(value = "/status/order/{serial_identifier}")
    public ResponseEntity<Mono<Object>> statusOrderApi(@PathVariable String serial_identifier, HttpServletRequest request) {
        try {
            // project_key is read straight from the request rather than bound with @RequestParam,
            // so a missing parameter yields null and reaches the 1004 check instead of a Spring
            // error.
            String project_key = request.getParameter("project_key");
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body
                        (Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }
            log.info("Received request with project_key: {} and serial_identifier: {}", project_key, serial_identifier);

            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
            String _projectDir = fileService.getProjectRootDir(configMap);

            // Fixed location under the project root where finished reports are expected, one entry
            // per serial_identifier.
            Path reportRoot = Path.of(_projectDir, "data", "temp", "archive", "flow_export_report");
            Path target = reportRoot.resolve(serial_identifier);
            if (StringUtils.isNotEmpty(serial_identifier)) {
                // Rejects identifiers that would leave reportRoot or go deeper than one level, for
                // example "../x" or "a/b", with code 1010 before any file check.
                if (!isDirectChild(reportRoot, target)) {
                    log.error("Input parameter error.");
                    return ResponseEntity.status(HttpStatus.OK).body
                            (Mono.just(buildFailedResult(1010, "Input parameter error.")));
                }
                // The mere existence of the entry is the "finished" signal; success carries an
                // empty map, while absence gives 1050 so the caller can poll again.
                if (Files.exists(target)) {
                    return ResponseEntity.status(HttpStatus.OK).body
                            (Mono.just(buildSuccessResult(new HashMap<>())));
                }

                return ResponseEntity.status(HttpStatus.OK).body
                        (Mono.just(buildFailedResult(1050, "The file has not been generated.")));
            }

            // Reached only when serial_identifier is empty.
            log.error("Input parameter error.");
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1010, "Input parameter error.")));

        } catch (Exception ex) {
            log.error("Failed to generate report.", ex);
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1001, "Failed to generate report.")));
        }
    }

    /**
     * 下载交付订单报告
     */
    @Operation(summary = "下载交付订单报告", description = "根据生成交付订单报告的序列编号，下载对应的报告文件（文件 Base64 编码）。",
            parameters = {
                    @Parameter(name = "Authorization", description = "请求Token", required = true,
                            in = ParameterIn.HEADER, example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "project_key", description = "项目标识, 固定值", required = true, schema = @Schema(type = "string")),
                    @Parameter(name = "serial_identifier", description = "报告序号编号")},
            requestBody = @RequestBody(
                    content = @Content(schema = @Schema(implementation = SerialRequest.class))
            ),
            responses = {
                    @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = DownloadOrderRes.class)))
            })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @GetMapping(value = "/download/order/{serial_identifier}")
    public ResponseEntity<Mono<Object>> downloadBase64Api(@PathVariable String serial_identifier, HttpServletRequest request) {
        try {
            String project_key = request.getParameter("project_key");
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body
                        (Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }
            log.info("Received request with project_key: {} and serial_identifier: {}", project_key, serial_identifier);

            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
            String _projectDir = fileService.getProjectRootDir(configMap);

            if(StringUtils.isNotEmpty(serial_identifier)) {
                Path reportRoot = Path.of(_projectDir, "data", "temp", "archive", "flow_export_report");
                Path target = reportRoot.resolve(serial_identifier);
                // Same one-level guard as in statusOrderApi, so only an entry directly inside
                // reportRoot can be zipped.
                if (!isDirectChild(reportRoot, target)) {
                    log.error("Input parameter error.");
                    return ResponseEntity.status(HttpStatus.OK).body
                            (Mono.just(buildFailedResult(1010, "Input parameter error.")));
                }
                log.info(String.format("[downloadBase64Api] Download file target path: %s.", target));
                // 下载文件夹为zip压缩包，并下载
                String zipFileName = serial_identifier + ".zip";
                // fileService packs the target into a zip named after the identifier and returns
                // the zip's path, which is then checked for existence.
                String zipUrl = fileService.downloadFileForPath(target.toString(), zipFileName);
                if (FileUtil.existFile(zipUrl)) {
                    // The whole zip is loaded into memory and Base64-encoded, so the JSON body is
                    // about four thirds of the zip's size.
                    byte[] fileContent = Files.readAllBytes(Path.of(zipUrl));
                    String base64Encoded = Base64.getEncoder().encodeToString(fileContent);
                    Map<String, String> returnMap = new HashMap<>();
                    returnMap.put("fileName", zipFileName);
                    returnMap.put("fileContent", base64Encoded);

                    return ResponseEntity.status(HttpStatus.OK).body
                            (Mono.just(buildSuccessResult(returnMap)));
                } else {
                    // 下载文件不存在
                    throw new RuntimeException("The file does not exist or has been deleted. " + zipUrl);
                }
            }

            log.error("Input parameter error.");
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1010, "Input parameter error.")));

        } catch (RuntimeException ex) {
            // Catches the "does not exist" exception thrown above and any other unchecked
            // exception, all reported as 5001; checked ones such as an IOException from reading
            // the zip fall to the next handler as 1001.
            log.error("Download file does not exist.", ex);
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(5001, "Download file does not exist.")));
        } catch (Exception ex) {
            log.error("Failed to download report.", ex);
            return ResponseEntity.status(HttpStatus.OK).body
                    (Mono.just(buildFailedResult(1001, "Failed to download report.")));
        }
    }

    /**
     * 根据文件ID下载文件
     *
     * @param fileName 文件ID
     * @param response HttpServletResponse
     */
    @Operation(summary = "通过文件ID下载文件", description = "通过文件ID下载文件")
    @GetMapping(value = "/download/{fileName}")
    public void downloadFile(@PathVariable String fileName, HttpServletResponse response) {
        try {
            // The switch is checked before any lookup, so when disabled the endpoint looks like it
            // does not exist.
            if (!"true".equalsIgnoreCase(downloadFile)) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
            // The text after the last Constants.DOT is cut off to get the UUID; if the name has no
            // such separator, StringUtils returns the whole name.
            String fileUUID = StringUtils.substringBeforeLast(fileName, Constants.DOT);
            Map<String, Object> fileData = sharedFileService.getSharedFileByUUID(fileUUID);

            // MapUtils returns the given default when the map is null or the key is absent, so an
            // unknown UUID gives empty strings rather than an exception here.
            String filename = MapUtils.getString(fileData, "filename", "");
            String file_path = MapUtils.getString(fileData, "file_path", "");
            String rootDir = fileService.getRootFolder();
            // The stored file_path is resolved under the service's root folder, not under a
            // project directory.
            File localFile = Path.of(rootDir, file_path).toFile();

            // Only existence is checked; a missing file is logged and answered with 500.
            if (localFile.exists()) {
                FileUtil.downloadFileStream(response, localFile, filename, false);
            } else {
                logger.error("The file does not found. " + fileName + "-" + localFile.getAbsolutePath());
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } catch (RuntimeException ex) {
            // Unchecked exceptions end as 501, all others as 500; both only set the status, with
            // no body.
            log.error("The file does not exist.", ex);
            response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
        } catch (Exception ex) {
            log.error("Download file is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * 根据文件ID预览文件
     *
     * @param fileName 文件ID
     * @param response HttpServletResponse
     */
    @Operation(summary = "通过文件ID预览文件", description = "在浏览器中直接打开文件")
    @GetMapping(value = "/preview/{fileName}")
    public void previewFile(@PathVariable String fileName, HttpServletResponse response) {
        try {
            // Same switch check as downloadFile, using the preview flag.
            if (!"true".equalsIgnoreCase(previewFile)) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
            String fileUUID = StringUtils.substringBeforeLast(fileName, Constants.DOT);
            Map<String, Object> fileData = sharedFileService.getSharedFileByUUID(fileUUID);

            String filename = MapUtils.getString(fileData, "filename", "");
            String file_path = MapUtils.getString(fileData, "file_path", "");
            String rootDir = fileService.getRootFolder();
            File localFile = Path.of(rootDir, file_path).toFile();

            if (localFile.exists()) {
                // Same lookup as downloadFile; only the streaming call differs, using
                // FileUtil.previewFileStream instead of downloadFileStream.
                FileUtil.previewFileStream(response, localFile, filename);
            } else {
                logger.error("The file does not found. " + fileName + "-" + localFile.getAbsolutePath());
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } catch (RuntimeException ex) {
            // Same error mapping as downloadFile: 501 for unchecked exceptions, 500 otherwise.
            log.error("The file does not exist.", ex);
            response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
        } catch (Exception ex) {
            log.error("Download file is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Purely textual test: both paths are normalized, then target's parent must equal base. With
     * base R, "Order_1" gives parent R and passes; "a/b" gives parent R/a and fails; "."
     * normalizes to R, whose parent is not R; an absolute identifier replaces R on resolve and
     * fails. getParent may return null, which never equals base. The file system is not consulted,
     * so links are not resolved.
     */
    private static boolean isDirectChild(Path base, Path target) {
        Path normalizedBase = base.normalize();
        Path normalizedTarget = target.normalize();
        return normalizedBase.equals(normalizedTarget.getParent());
    }

    /**
     * Sole constructor, so Spring uses it to inject the four services.
     */
    public FileDownloadApi(final FileActionService fileService,
                           final ProjectConfService projectConfService,
                           final DocumentOrderService documentOrderService,
                           final SharedFileService sharedFileService) {
        this.fileService = fileService;
        this.projectConfService = projectConfService;
        this.documentOrderService = documentOrderService;
        this.sharedFileService = sharedFileService;
    }

}

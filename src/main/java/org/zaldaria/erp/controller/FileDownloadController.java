/*
 * Exposes authenticated file endpoints under /api/file: writing an XML export request into a
 * project's export inbox, streaming an archived report, returning a file below the install
 * directory, building and streaming an Excel template, and zipping a template folder into the
 * response. Project-scoped endpoints look up the project's config through projectConfService and
 * pass it to fileService to get the project root, under which all of their paths are built. The
 * endpoints that do not take a project key work instead from appInstallDir or the service's temp
 * folder. Each endpoint catches its own failures and turns them into a failure result or a bare
 * HTTP status.
 */
package org.zaldaria.erp.controller;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.ExcelUtils;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.ProjectConfService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/file")
public class FileDownloadController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(FileDownloadController.class);

    /**
     * Defaults to empty; downloadTemplate refuses to run when it is empty, while
     * loadFileAsResource would resolve an empty value against the process's working directory.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    /**
     * Used only as the fallback passed with the "export-inbox-dir" key when reading the project
     * config in exportAction.
     */
    @Value("${edi.export-report.inbox.dir:}")
    public String exportInboxDir;

    private final FileActionService fileService;
    private final ProjectConfService projectConfService;

    /**
     * Writes an export request for the selected items as an XML file into the project's export inbox.
     *
     * @param params param
     * @return success or failure result
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/export")
    public ResponseEntity<Mono<Object>> exportAction(@RequestBody Map<String, String> params) {
        // Every validation failure below is thrown as a RuntimeException and caught at the end, so
        // the client gets status 500 with the exception message as the failure text.
        try {
            String project_key = MapUtils.getString(params, "project_key");
            String action_type = MapUtils.getString(params, "action_type");
            String serial_identifier = MapUtils.getString(params, "serial_identifier");

            // The three request checks run before any config lookup, so a bad request never
            // touches the project configuration or the file system.
            if (Utilities.isNullOrEmpty(serial_identifier)) {
                throw new RuntimeException("The serial identifier cannot be empty.");
            }
            if (Utilities.isNullOrEmpty(action_type)) {
                throw new RuntimeException("Unsupported business types.");
            }
            // Only the presence of ids is checked here; the value itself reaches the writer inside
            // params.
            String ids = MapUtils.getString(params, "ids", "");
            if (Utilities.isNullOrEmpty(ids)) {
                throw new RuntimeException("Please select the items to be exported.");
            }
            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);

            String _projectDir = fileService.getProjectRootDir(configMap);
            String _exportInboxDir = Utilities.getMapString(configMap, "export-inbox-dir", exportInboxDir);

            Path targetInbox = Path.of(_projectDir, _exportInboxDir);
            // The empty check must come first: with an empty inbox name, targetInbox is the
            // project root itself, which exists and would pass the existence test.
            if (Utilities.isNullOrEmpty(_exportInboxDir) || !Files.exists(targetInbox)) {
                throw new RuntimeException("Please configure the export inbox directory of the project." + targetInbox);
            }

            String fileName = serial_identifier + ".xml";
            // Rejects identifiers carrying path parts, e.g. "a/b" gives "a/b.xml", whose last
            // element is "b.xml", so the names differ and the request fails; this keeps the
            // written file directly inside the inbox.
            if (!Path.of(fileName).getFileName().toString().equals(fileName)) {
                throw new RuntimeException("Invalid serial identifier.");
            }
            // The whole request map is handed over, so the writer receives project_key,
            // action_type, ids and any other fields the client sent.
            fileService.doActionWrite(targetInbox.toString(), fileName, params);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("Failed to export file.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Streams data/temp/archive/<archive_folder>/<serial_identifier>.<file_format> resolved under
     * the project root, with archive folder "flow_export_report" and format "zip" by default. A
     * missing serial identifier yields 500, any RuntimeException yields 501, and any other
     * exception 500.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/download")
    public void downloadReport(@RequestBody Map<String, String> params, HttpServletResponse response) {
        try {
            String project_key = MapUtils.getString(params, "project_key", "");
            String serial_identifier = MapUtils.getString(params, "serial_identifier", "");
            String archive_folder = MapUtils.getString(params, "archive_folder", "flow_export_report");
            String file_format = MapUtils.getString(params, "file_format", "zip");

            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
            String _projectDir = fileService.getProjectRootDir(configMap);
            if (StringUtils.isNotEmpty(serial_identifier)) {
                // Normalizing both paths is what makes the startsWith test below compare real
                // locations rather than raw text.
                Path archive = Path.of(_projectDir, "data", "temp", "archive").normalize();
                // For example archive_folder "../x" normalizes to data/temp/x, which no longer
                // starts with the archive path and is rejected.
                Path target = Path.of(archive.toString(), archive_folder, serial_identifier).normalize();
                log.info(String.format("[downloadReport] Download file target path: %s.", target));

                String downFileName = serial_identifier + "." + file_format;
                // Both an escaped folder and a file name with path parts are reported with the
                // same "does not exist" message as a genuinely missing file.
                if (!target.startsWith(archive) || !Path.of(downFileName).getFileName().toString().equals(downFileName)) {
                    throw new RuntimeException("The file does not exist.");
                }

                // The path returned by the service is what gets streamed, while the client sees
                // downFileName as the download name.
                String downFilePath = fileService.downloadFileForPath(target.toString(), downFileName);
                FileUtil.downloadFileStream(response, downFilePath, downFileName);

            } else {
                log.error("Input parameter error.");
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } catch (RuntimeException ex) {
            log.error("The file does not exist.", ex);
            response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
        } catch (Exception ex) {
            log.error("downloadReport is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Failures from loadFileAsResource are not caught here, so they leave the handler as a
     * RuntimeException for the framework to handle.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/show/data")
    public ResponseEntity<Resource> showFileData(@RequestBody Map<String, String> params) {
        String file_path = MapUtils.getString(params, "file_path", "");
        Resource resource = loadFileAsResource(file_path);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .body(resource);
    }

    /**
     * Resolves file_path against the absolute, normalized install root and accepts it only if the
     * normalized result still starts with that root and exists, so "../x" is refused. The "File
     * not found" exception is itself caught below and rewrapped, so callers always see "Could not
     * load file" with the original as cause.
     */
    private Resource loadFileAsResource(String file_path) {
        try {
            Path root = Paths.get(appInstallDir).toAbsolutePath().normalize();
            Path filePath = root.resolve(file_path).normalize();
            Resource resource = new UrlResource(filePath.toUri());
            if (filePath.startsWith(root) && resource.exists()) {
                return resource;
            } else {
                throw new RuntimeException("File not found " + filePath);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Could not load file " + file_path, ex);
        }
    }

    /**
     * Create a template file
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/template/create")
    public void templateCreate(@RequestBody Map<String, String> params, HttpServletResponse response) {
        // Builds an Excel file whose header row comes from the comma-separated columns value,
        // writes it to the service's temp folder, then streams it back.
        try {
            String columns = MapUtils.getString(params, "columns", "");
            String fileName = MapUtils.getString(params, "fileName", "Template.xlsx");
            String sheetName = MapUtils.getString(params, "sheetName", "Sheet");
            int columnWidth = MapUtils.getInteger(params, "columnWidth", 0);

            log.info("Template file columns: {}, fileName {}, sheetName {}", columns, fileName, sheetName);
            // StringUtils.split treats adjacent commas as one separator, so "a,,b" yields two
            // headers, and an empty value yields no headers.
            String[] headers = StringUtils.split(columns, ",");

            File tempFolder = fileService.getTempFolder();
            // The temp folder is checked before writing so a missing or non-directory folder gives
            // a clear error instead of a file-creation failure.
            if (tempFolder == null || !tempFolder.exists() || !tempFolder.isDirectory()) {
                throw new RuntimeException("Temporary folder is not available.");
            }
            // Only the on-disk name is passed through safeFileName; the raw fileName is still used
            // as the download name below.
            File templateFile = new File(tempFolder, FileUtil.safeFileName(fileName));
            log.info("Template template file path {}", templateFile.getAbsolutePath());

            ExcelUtils.createEmptyExcelFile(templateFile, sheetName, headers, columnWidth);
            FileUtil.downloadFileStream(response, templateFile, fileName, false);
        } catch (Exception ex) {
            // Failures are logged through the inherited logger and reported to the client only as
            // status 500.
            logger.error("downloadReport is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Zips the folder data/template/<id> under the install directory into the response as
     * <id>.zip.
     */
    @PreAuthorize("hasPermission('inventory', read)")
    @PostMapping("/template/{id}/download")
    public void downloadTemplate(@PathVariable String id, HttpServletResponse response) {
        try {
            log.info(String.format("Download logs start. install-dir %s.", appInstallDir));
            if (StringUtils.isNotEmpty(appInstallDir)) {
                String templateName = id + ".zip";
                File templateDir = Path.of(appInstallDir, "data", "template", id).toFile();
                // list() returns null when the path is not a readable directory, so requireNonNull
                // then throws and the catch below answers 500; an empty directory is also answered
                // with 500.
                if (templateDir.exists() && Objects.requireNonNull(templateDir.list()).length > 0) {
                    // Headers must be set before the first byte of the body is written, since they
                    // cannot change once the response is committed.
                    response.setHeader("content-type", "application/octet-stream");
                    response.setContentType("application/octet-stream");
                    response.setHeader("Content-Disposition", "attachment;filename=" + templateName);

                    // Closing the zip stream writes the archive's trailing directory; without it
                    // the client would receive an incomplete zip.
                    try (ZipOutputStream zos = new ZipOutputStream(response.getOutputStream())) {
                        FileUtil.zipFolder(templateDir.getCanonicalPath(), templateDir.getCanonicalPath(), zos);
                    }
                } else {
                    logger.error("Template file does not found. " + id + "-" + templateDir.getAbsolutePath());
                    response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
                }
            } else {
                logger.error("Template file not configured. " + id);
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } catch (Exception ex) {
            logger.error("Download file failed", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Both services come in through the constructor, so they are set once and shared by every
     * request.
     */
    public FileDownloadController(final FileActionService fileService, final ProjectConfService projectConfService) {
        this.fileService = fileService;
        this.projectConfService = projectConfService;
    }
}

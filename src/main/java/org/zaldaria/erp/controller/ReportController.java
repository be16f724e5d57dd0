/*
 * Serves the report endpoints under /api/report, each guarded by the same hasPermission('BASIC',
 * 'ALL') check, and passes the configured reportSchemaDir plus the path id to ReportService or
 * ReportHelper, which look up the report definition. Most handlers are thin wrappers: they call
 * the service, wrap its result through buildSuccessResult in a Mono, and, where a try block is
 * present, turn any exception into a 500 carrying the exception message. Import saves the uploaded
 * spreadsheet to the temp folder, may archive a copy, parses its rows and hands them to
 * batchUpdate. Export writes a file into the temp "exports" folder and returns its name, which
 * download later resolves inside that same folder, so export must run first and both rely on
 * fileService.getTempFolder giving the same location.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.Constants;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.Criteria;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.ExcelReadOptions;
import org.zaldaria.common.utils.ExcelUtilsV2;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.customized.ReportHelper;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.ReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/report")
public class ReportController extends ControllerBase
{

    private static final Logger log = LoggerFactory.getLogger(ReportController.class);

    /**
     * The #{null} default leaves this null when report.schema is not configured, and that null is
     * then passed unchanged to every service and helper call below.
     */
    @Value("${report.schema:#{null}}")
    private String reportSchemaDir;

    /**
     * Both services are final and set only by the constructor at the end of the class, so every
     * handler shares the same instances.
     */
    private final FileActionService fileService;
    private final ReportService reportService;

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/menu", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> menu()
    {
        List<Map<String, Object>> list = reportService.listMenus(reportSchemaDir);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> list()
    {
        List<Map<String, Object>> list = reportService.listReports(reportSchemaDir);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @SuppressWarnings({"rawtypes"})
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/schema/{id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> listSchema(@PathVariable String id)
    {
        List<Map> schema = reportService.listSchema(reportSchemaDir, id);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(schema)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> listEx(@PathVariable String id, @RequestBody FilterRequest filterRequest)
    {
        // A body without criterias would otherwise reach buildQueryWrapper and the service as
        // null; an empty list lets the query run with no filter.
        if (filterRequest.getCriterias() == null)
        {
            filterRequest.setCriterias(new ArrayList<>());
        }
        // Paging values come from the same request as the filter, so one body carries both the
        // page and the criteria.
        IPage<Map> page = buildPage(filterRequest, false);

        QueryWrapper<Map> queryWrapper = buildQueryWrapper(filterRequest, null);
        IPage<Map> list = reportService.selectReportPageEx(page, queryWrapper, reportSchemaDir, id);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/data/{id}/import")
    public ResponseEntity<Mono<Object>> upload(@PathVariable String id, @RequestParam("file") MultipartFile file, HttpServletRequest request)
    {
        // 验证文件
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);
        Map<String, Object> returnMap = new HashMap<>();
        long start = System.currentTimeMillis();
        String original_filename = file.getOriginalFilename();
        try
        {

            File uploadTempFolder = fileService.getTempFolder();
            // Takes the text after the last dot, for example "sales.report.xlsx" gives "xlsx"; the
            // same ext is reused for both the temp name and the archive name.
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();

            logger.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            // The hyphen-free random UUID names the temp file, so two uploads with the same
            // original name never overwrite each other in the temp folder; it also reappears in
            // the default archive name.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileUUID = uuid + Constants.DOT + ext;
            File localFile = new File(uploadTempFolder + File.separator + fileUUID);
            returnMap.put("filename", fileUUID);
            returnMap.put("file_size", String.valueOf(size));
            returnMap.put("original_filename", original_filename);
            // The upload must be written to disk first, because both the Excel reader and the
            // archive copy below read from localFile, not from the multipart stream.
            file.transferTo(localFile);

            // Reading starts at the first row, drops rows that are entirely empty and turns null
            // cells into empty values, so the rows passed to batchUpdate contain no null cells.
            ExcelReadOptions options = new ExcelReadOptions();
            options.ignoreEmptyRows = true;
            options.skipRows = 0;
            options.readNullAsEmpty = true;

            // The report definition is read again here from the schema directory; its options map
            // controls how the sheet is read and whether a copy is kept.
            Map<String, Object> reporter = ReportHelper.readAsReport(reportSchemaDir, id);
            Map<String, Object> reportOptions = Utilities.castMap(reporter.get("options"), String.class, Object.class);

            String reportId = MapUtils.getString(reporter, "id");
            List<List<Object>> data = null;
            // The cast requires the option to be a real Boolean; any other type, such as the
            // string "true", throws a ClassCastException and the request ends in the 500 response.
            // When the option is true the report id is passed to the reader, otherwise null.
            if (reportOptions.containsKey("loadWithSameName") && ((Boolean) reportOptions.get("loadWithSameName")))
            {
                data = ExcelUtilsV2.readExcelContent(localFile, reportId, options);
            } else
            {
                data = ExcelUtilsV2.readExcelContent(localFile, null, options);
            }

            // The archive step is skipped unless saveLocationPath is set and FileUtil.isValidPath
            // accepts it; the empty-string default means no copy is kept.
            String saveLocation = MapUtils.getString(reportOptions, "saveLocationPath", "");
            if (FileUtil.isValidPath(saveLocation))
            {
                // The original name is passed through safeFileName and stripped of its extension,
                // for example "Sales Q1.xlsx" becomes "Sales Q1" before any safeFileName changes,
                // and it is used only when useOriginalName is set.
                String originalName = StringUtils.substringBeforeLast(FileUtil.safeFileName(original_filename), Constants.DOT);
                String timestamp = Utilities.getCurrentDateTime("yyyyMMddHHmmssSSS");
                // The default archive name is the millisecond timestamp, Constants.UNDERLINE, the
                // UUID and the extension, so it is unique even for repeated uploads of one file.
                String targetFileName = timestamp + Constants.UNDERLINE + uuid + Constants.DOT
                        + ext;
                // MapUtils.getBooleanValue returns false when the option is missing, so the
                // timestamp-and-UUID name is the default.
                boolean useOriginalName = MapUtils.getBooleanValue(reportOptions, "useOriginalName");
                if (useOriginalName)
                {
                    // With useOriginalName the name becomes the cleaned original name, the
                    // separator, the timestamp and the extension; uniqueness then depends only on
                    // the millisecond timestamp.
                    targetFileName = originalName + Constants.UNDERLINE + timestamp + Constants.DOT
                            + ext;
                }
                // The copy lands under saveLocation, then the report id, then one folder each for
                // year, month and day, since the yyyy/MM/dd pattern yields three path segments.
                Path targetPath = Path.of(saveLocation, reportId, Utilities.getCurrentDateTime("yyyy/MM/dd"), targetFileName);
                // Directories are prepared before the copy because Files.copy does not create
                // missing parent directories and would throw.
                FileUtil.createDirs(targetPath.toString());
                // REPLACE_EXISTING makes a clash with an existing file overwrite it rather than
                // throw FileAlreadyExistsException, which would have sent the request to the catch
                // block.
                Files.copy(localFile.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
            // Rows are written only after reading and archiving succeed, so a failure in either
            // step means batchUpdate is never called for this upload.
            int count = reportService.batchUpdate(data, reportSchemaDir, id);
            returnMap.put("upload_status", "success");
            // upload_time is the elapsed milliseconds since the start of the method, stored as a
            // string like file_size.
            returnMap.put("upload_time", String.valueOf(System.currentTimeMillis() - start));
            returnMap.put("count", count);
            logger.info("{} upload success", original_filename);
            long end = System.currentTimeMillis();
            logger.info("Upload file use time {}, returnMap: {}", end - start, returnMap);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
        } catch (Exception e)
        {
            logger.error(original_filename + " upload failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @SuppressWarnings("unchecked")
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/export", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> export(@PathVariable String id, @RequestBody Map<String, Object> exportBody)
    {
        Map<String, Object> returnMap = new HashMap<>();
        try
        {
            // The selected rows from the body are passed to the service unchanged; the service
            // decides what an empty or missing selection produces.
            List<Map<String, Object>> selectedData = Utilities.castListMap(exportBody.get("selected"), String.class, Object.class);
            // Exports go to an "exports" subfolder of the temp folder, the same folder that
            // download resolves names against.
            Path reportFolder = Paths.get(fileService.getTempFolder().getAbsolutePath(), "exports");
            String reportFilePath = reportService.generatedReportFile(selectedData, reportFolder.toString(), reportSchemaDir, id);
            // The returned name is appended to the download route, for example "abc.xlsx" gives
            // "/api/report/download/abc.xlsx", and is also returned alone as id.
            returnMap.put("downloadLink", "/api/report/download/" + reportFilePath);
            returnMap.put("id", reportFilePath);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
        } catch (Exception e)
        {
            logger.error("Export file failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/delete", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> delete(@PathVariable String id, @RequestBody Map body)
    {
        Map<String, Object> returnMap = new HashMap<>();
        try
        {
            // The raw cast means a "selected" value that is not a list throws ClassCastException,
            // which the catch turns into a 500.
            List<Map> selectedData = (List<Map>) body.get("selected");
            // A missing or empty selection is rejected with 400 before the service is called, so
            // deleteReportData never sees an empty list.
            if (selectedData == null || selectedData.isEmpty())
            {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Mono.just(buildFailedResult(400, "No data selected for deletion")));
            }

            int deletedCount = reportService.deleteReportData(selectedData, reportSchemaDir, id);
            returnMap.put("deletedCount", deletedCount);
            returnMap.put("message", "Successfully deleted " + deletedCount + " records");

            logger.debug("Successfully deleted {} records for report id: {}", deletedCount, id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));

        } catch (Exception e)
        {
            logger.error("Delete operation failed for report id: {}", id, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/confirm", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> confirmSend(@PathVariable String id, @RequestBody Map body)
    {
        Map<String, Object> returnMap = new HashMap<>();
        try
        {
            // Same guard as delete: non-list values end in a 500, while a null or empty list gives
            // a 400 without touching the service.
            List<Map> selectedData = (List<Map>) body.get("selected");
            if (selectedData == null || selectedData.isEmpty())
            {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Mono.just(buildFailedResult(400, "No data selected for operation")));
            }

            int confirmedCount = reportService.confirmSendReportData(selectedData, reportSchemaDir, id);
            returnMap.put("confirmedCount", confirmedCount);
            returnMap.put("message", "Successfully confirmed " + confirmedCount + " records");

            logger.debug("Successfully confirmed {} records for report id: {}", confirmedCount, id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));

        } catch (Exception e)
        {
            logger.error("Confirm operation failed for report id: {}", id, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/field/update", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> updateFieldData(@PathVariable String id, @RequestBody Map<String, Object> body)
    {
        Map<String, Object> returnMap = new HashMap<>();
        try
        {
            List<Map<String, Object>> selectedData = Utilities.castListMap(body.get("selected"), String.class, Object.class);
            if (CollectionUtils.isEmpty(selectedData))
            {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Mono.just(buildFailedResult(400, "No data selected for operation")));
            }

            // Only the presence of selected rows is checked here; the whole body is handed to the
            // service, which reads whatever other keys it needs.
            int confirmedCount = reportService.confirmUpdateFieldData(reportSchemaDir, id, body);
            returnMap.put("confirmedCount", confirmedCount);
            returnMap.put("message", "Successfully confirmed " + confirmedCount + " records");

            logger.debug("Successfully confirmed {} records for report id: {}", confirmedCount, id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));

        } catch (Exception e)
        {
            logger.error("Confirm operation failed for report id: {}", id, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/update", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> updateReport(@PathVariable String id, @RequestBody Map<String, Object> body)
    {
        Map<String, Object> returnMap = new HashMap<>();
        try
        {
            List<Map<String, Object>> selectedData = Utilities.castListMap(body.get("selected"), String.class, Object.class);
            if (CollectionUtils.isEmpty(selectedData))
            {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Mono.just(buildFailedResult(400, "No data selected for operation")));
            }

            List<String> updateColumns = new ArrayList<>();
            // columns is an optional comma-separated string; when absent, an empty list is passed,
            // leaving it to the service to decide which columns an empty list means.
            String columns = MapUtils.getString(body, "columns");
            if (Objects.nonNull(columns))
            {
                // StringUtils.split drops empty tokens but does not trim, so "name,,price" gives
                // [name, price] and "name, price" gives [name, " price"]; the resulting list is
                // unmodifiable.
                updateColumns = Arrays.stream(StringUtils.split(columns, ",")).toList();
            }

            int updateCount = reportService.updateReportData(selectedData, reportSchemaDir, id, updateColumns);
            returnMap.put("UpdateCount", updateCount);
            returnMap.put("message", "Successfully update " + updateCount + " records");

            logger.debug("Successfully update {} records for report id: {}", updateCount, id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));

        } catch (Exception e)
        {
            logger.error("Update operation failed for report id: {}", id, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    /**
     * Spring prefers the literal routes for import, export, delete, confirm and update over this
     * pattern, and field/update has one more segment, so only other action names reach this
     * handler.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/data/{id}/{action}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> doAction(@PathVariable String id, @PathVariable String action, @RequestBody Map<String, Object> exportBody)
    {
        try
        {
            // An empty wrapper is created first so the service always receives a non-null
            // QueryWrapper, even when the body carries no criterias.
            QueryWrapper<Map> queryWrapper = new QueryWrapper<>();
            List<Criteria> criterias = Utilities.castList(exportBody.get("criterias"), Criteria.class);
            // Criteria are wrapped in a FilterRequest only to reuse buildQueryWrapper; no paging
            // is built for this route.
            if (CollectionUtils.isNotEmpty(criterias))
            {
                FilterRequest filterRequest = new FilterRequest();
                filterRequest.setCriterias(criterias);
                queryWrapper = buildQueryWrapper(filterRequest, null);
                logger.info("queryWrapper %s".formatted(queryWrapper.getSqlSegment()));
            }
            Path reportFolder = Paths.get(fileService.getTempFolder().getAbsolutePath(), "exports");
            // The full body, the action name and the exports folder are passed on, so actions that
            // write files place them where download can serve them.
            Map returnValue = reportService.doExternalActions(exportBody, action, reportFolder.toString(), reportSchemaDir, id, queryWrapper);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnValue)));
        } catch (Exception e)
        {
            logger.error("Export file failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/download/{report_id}", method = RequestMethod.POST)
    public void download(@PathVariable String report_id, HttpServletResponse response)
    {
        try
        {
            // Both paths are normalized before the check so that ".." segments in report_id are
            // resolved before startsWith compares whole path elements.
            Path exportsFolder = Paths.get(fileService.getTempFolder().getAbsolutePath(), "exports").normalize();
            Path reportFolder = exportsFolder.resolve(report_id).normalize();
            // A name such as ".." resolves to the parent of exports and fails startsWith, while an
            // empty or "." name resolves to the exports folder itself and is caught by the equals
            // test; both get a 400.
            if (!reportFolder.startsWith(exportsFolder) || reportFolder.equals(exportsFolder))
            {
                logger.error("download file is outside of the exports folder " + report_id);
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                return;
            }
            if (reportFolder.toFile().exists())
            {
                // report_id is passed as the third argument alongside the resolved absolute path.
                FileUtil.downloadFileStream(response, reportFolder.toFile().getAbsolutePath(), report_id);
            } else
            {
                logger.error("download file does not found " + reportFolder.toFile().getAbsolutePath());
                // A missing export file is reported as 500, not 404, with the absolute path
                // logged.
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        } catch (Exception ex)
        {
            logger.error("Download file failed", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/template/{id}/download", method = RequestMethod.POST)
    public void downloadTemplate(@PathVariable String id, HttpServletResponse response)
    {
        try
        {
            Map<String, Object> reporter = ReportHelper.readAsReport(reportSchemaDir, id);
            Map<String, Object> reportOptions = Utilities.castMap(reporter.get("options"), String.class, Object.class);

            // A template must be named in the report options; without templateName the endpoint
            // logs and returns 500 without looking for any file.
            String templateName = MapUtils.getString(reportOptions, "templateName", "");
            if (StringUtils.isNotBlank(templateName))
            {
                String templatePath = MapUtils.getString(reportOptions, "templatePath", "");
                // Templates live under the template subfolder of the schema directory; with a null
                // reportSchemaDir Path.of throws and the catch returns 500.
                Path templateFile = Path.of(reportSchemaDir, "template", templateName);
                if (StringUtils.isNotBlank(templatePath))
                {
                    // templatePath, when set, replaces the file location but not the download
                    // name: templateName "a.xlsx" with templatePath "sub/b.xlsx" reads
                    // template/sub/b.xlsx and serves it as a.xlsx.
                    templateFile = Path.of(reportSchemaDir, "template", templatePath);
                }

                if (templateFile.toFile().exists())
                {
                    FileUtil.downloadFileStream(response, templateFile.toFile(), templateName, false);
                } else
                {
                    logger.error("Template file does not found. " + id + "-" + templateFile.toFile().getAbsolutePath());
                    response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
                }
            } else
            {
                logger.error("Template file not configured. " + id);
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }

        } catch (Exception ex)
        {
            logger.error("Download file failed", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/queryCustom/{id}")
    public ResponseEntity<Mono<Object>> selectByCustomQueryWrapper(@PathVariable String id, @RequestBody Map<String, Object> params)
    {
        try
        {

            // As in doAction, the wrapper stays empty unless criterias are given, and the whole
            // params map also goes to the service.
            QueryWrapper<Map> queryWrapper = new QueryWrapper<>();
            List<Criteria> criterias = Utilities.castList(params.get("criterias"), Criteria.class);
            if (CollectionUtils.isNotEmpty(criterias))
            {
                FilterRequest filterRequest = new FilterRequest();
                filterRequest.setCriterias(criterias);
                queryWrapper = buildQueryWrapper(filterRequest, null);
                logger.info("queryWrapper %s".formatted(queryWrapper.getSqlSegment()));
            }
            List<Map<String, Object>> result = reportService.selectByCustomQueryWrapper(reportSchemaDir, id, params, queryWrapper);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(result)));
        } catch (Exception e)
        {
            logger.error("Get selectByCustomQueryWrapper failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/procedure/{id}")
    public ResponseEntity<Mono<Object>> callProcedure(@PathVariable String id, @RequestBody Map<String, Object> params)
    {

        try
        {
            // The report id selects the procedure through the schema directory; the request map is
            // passed through whole as its parameters.
            Map<String, Object> result = reportService.execCallProcedureMap(reportSchemaDir, id, params);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(result)));
        } catch (Exception e)
        {
            logger.error("Call Procedure failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @GetMapping("/notification")
    public ResponseEntity<Mono<Object>> notification()
    {
        try
        {
            // When checkCustomReport is false the reply is still HTTP 200, with a failed result
            // coded 401 in the body instead of a 401 status.
            boolean check = reportService.checkCustomReport(reportSchemaDir);
            if (check)
            {
                List<String> warningReports = new ArrayList<>();
                List<Map<String, Object>> warningConditions = reportService.listWarningCondition(reportSchemaDir);
                // The warning conditions are evaluated only when at least one exists; otherwise
                // the initial empty list is returned as the success result.
                if (warningConditions.size() > 0)
                {
                    warningReports = reportService.execWarningCondition(warningConditions);
                }
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(warningReports)));
            } else
            {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(401, "Unauthorized")));
            }
        } catch (Exception e)
        {
            logger.error("Get notification failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, e.getMessage())));
        }
    }


    /**
     * The only constructor, so Spring injects both services through it when building the
     * controller.
     */
    public ReportController(final FileActionService fileService, final ReportService reportService)
    {
        this.fileService = fileService;
        this.reportService = reportService;
    }
}

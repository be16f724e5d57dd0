/*
 * Accepts a multipart shipping-information upload, checks the project key and file type, and hands
 * the file to FileActionService for processing. Every answer uses HTTP 200, and success or failure
 * is carried in the body built by the ControllerBase helpers: code 1004 for a missing project key,
 * 1001 for a failed or erroring upload. The map the service returns serves twice: its
 * upload_status entry decides success, and on success the whole map is sent back as the payload.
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

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.model.ApiSchema.HeaderRequest;
import org.zaldaria.auth.model.ApiSchema.UploadShipRes;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.erp.service.FileActionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Mono;

@Hidden
@Tag(name = "文件上传接口类", description = "用于上传发货信息等业务处理")
@RestController
@RequestMapping("/api/v3/file/upload")
public class FileUploadApi extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(FileUploadApi.class);

    private final FileActionService fileService;

    public FileUploadApi(FileActionService fileService) {
        this.fileService = fileService;
    }

    @Operation(summary = "上传发货信息文件", description = "按照业务要求，上传指定格式发货信息文件数据",
        parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
            @Parameter(name = "project_key", description = "项目标识, 固定值", required = true, schema = @Schema(type = "string")),
            @Parameter(name = "file", description = "上传发货信息文件", schema = @Schema(type = "string", format = "binary"))
        },
        requestBody = @RequestBody(content = @Content(mediaType = "multipart/form-data", schema = @Schema(type = "string", format = "binary"))),
        responses = @ApiResponse(responseCode = "200",
            content = @Content(mediaType = "application/json", schema = @Schema(implementation = UploadShipRes.class))
        )
    )
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/ship")
    public ResponseEntity<Mono<Object>> uploadFile(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        // The project key is read from the raw request parameters rather than bound as a method
        // argument, so it can arrive as a query parameter or as a plain form field alongside the
        // file.
        String project_key = request.getParameter("project_key");
        // isEmpty rejects null and "" only, so a key of " " passes this check and reaches the
        // service.
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK)
                .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }
        // 校验文件类型
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);
        // The file-type validation above sits outside this try, so anything it throws is not
        // turned into the 1001 result by the catch below.
        try {
            Map<String, String> returnMap = this.fileService.handleUploadShipTemplate(file, project_key);
            // The "" default covers both a null map and a missing key, and either one falls
            // through to the failure branch.
            String upload_status = MapUtils.getString(returnMap, "upload_status", "");
            // Matching ignores case, so "SUCCESS" and "Success" both count, while any other value
            // such as "failed" or "" gives code 1001.
            if ("success".equalsIgnoreCase(upload_status)) {
                return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(returnMap)));
            } else {
                return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildFailedResult(1001, "Upload failed")));
            }
        } catch (Exception e) {
            // The client gets the same generic 1001 for an exception as for an ordinary failed
            // status, so this log entry with its stack trace is the only record of what went
            // wrong.
            log.error("api-uploadFile error.", e);
            return ResponseEntity.status(HttpStatus.OK)
                .body(Mono.just(buildFailedResult(1001, "Upload failed")));
        }
    }

}

/*
 * Types that describe the request headers, bodies and answers of the /api/auth/token and /api/v3
 * endpoints in the published API document. The endpoints themselves answer with ResponseResult
 * bodies whose data has these fields.
 */
package org.zaldaria.auth.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * Groups the nested schema types. Each Res class repeats ResponseResult's code, success and
 * message and gives data a concrete type, so the document shows what data holds for each endpoint.
 */
public class ApiSchema {

    @Data
    @Schema(description = "Request headers")
    public static class HeaderRequest {
        @Schema(description = "Bearer token from /api/auth/token")
        private String Authorization;
        @Schema(description = "Requested answer type")
        private String returnType;
    }

    @Data
    @Schema(description = "Token answer")
    public static class AuthResponse {
        private boolean success;
        private String access_token;
        /**
         * With JWTUtils.EXPIRATION_TIME of two hours this is 7200000; a token issued at epoch
         * millisecond T would then show expired_at as T + 7200000.
         */
        @Schema(description = "Token lifetime in milliseconds")
        private long expiration;
        @Schema(description = "Expiry time in epoch milliseconds")
        private long expired_at;
    }

    @Data
    @Schema(description = "Order request")
    public static class OrderRequest {
        @Schema(description = "Project key")
        private String project_key;
        private String order_number;
        private String document_number;
    }

    @Data
    @Schema(description = "Serial request")
    public static class SerialRequest {
        @Schema(description = "Project key")
        private String project_key;
        private String serial_identifier;
    }

    @Data
    @Schema(description = "Export order answer")
    public static class ExportOrderRes {
        /**
         * As in ResponseResult, code is 0 and success is true when the export worked, and message
         * explains a failure.
         */
        private int code;
        private boolean success;
        private String message;
        private SerialData data;
    }

    @Data
    public static class SerialData {
        private String serial_identifier;
    }

    @Data
    @Schema(description = "Order status answer")
    public static class StatusOrderRes {
        private int code;
        private boolean success;
        private String message;
        /**
         * Left untyped, because this answer's data has no fixed shape in the document.
         */
        private Object data;
    }

    @Data
    @Schema(description = "Order download answer")
    public static class DownloadOrderRes {
        private int code;
        private boolean success;
        private String message;
        private FileData data;
    }

    @Data
    public static class FileData {
        private String fileName;
        /**
         * Decoding this text gives the bytes of the zip file that fileName names.
         */
        @Schema(description = "Base64 of the zip file")
        private String fileContent;
    }

    @Data
    @Schema(description = "Upload shipping file answer")
    public static class UploadShipRes {
        private int code;
        private boolean success;
        private String message;
        private Object data;
    }
}

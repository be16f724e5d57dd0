/*
 * Checks an uploaded file before it is stored: it must be present and not empty, its name must be
 * a plain file name, and its extension must be one of the allowed ones (case ignored, with or
 * without the leading dot). A failed check throws FileValidationException, answered with 400.
 */
package org.zaldaria.common.utils;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.zaldaria.common.exceptions.FileValidationException;

public class FileValidator {

    /**
     * Data files exchanged with projects: spreadsheets, delimited text, XML and JSON.
     */
    public static final Set<String> DEFAULT_SHARED_EXTENSIONS = Set.of("xlsx", "xls", "csv", "txt", "xml", "json");

    /**
     * Attachments when the system settings name no supportFileFormats.
     */
    public static final Set<String> DEFAULT_ATTACHMENT_EXTENSIONS = Set.of("pdf", "doc", "docx", "xls", "xlsx", "csv",
            "txt", "png", "jpg", "jpeg", "gif", "zip");

    public static void validateFile(MultipartFile file, Set<String> allowedExtensions) {
        if (file == null || file.isEmpty()) {
            throw new FileValidationException("The file is empty.");
        }
        String fileName = file.getOriginalFilename();
        if (StringUtils.isBlank(fileName) || StringUtils.containsAny(fileName, "/", "\\", "..", "\0")) {
            throw new FileValidationException("Invalid file name: " + fileName);
        }
        String extension = FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
        boolean allowed = allowedExtensions.stream()
                .anyMatch(ext -> StringUtils.removeStart(ext.trim().toLowerCase(Locale.ROOT), ".").equals(extension));
        if (extension.isEmpty() || !allowed) {
            throw new FileValidationException("The file type is not supported: " + fileName);
        }
    }
}

package org.zaldaria.common.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传管理
 *
 * <p>描述：文件上传与处理</p>
 */
public class UploadFilePermissionManager {
    private static final Logger log = LoggerFactory.getLogger(UploadFilePermissionManager.class);
    private static final Set<PosixFilePermission> FILE_PERMISSIONS = EnumSet.of(
            PosixFilePermission.OWNER_READ,   // Owner: Read
            PosixFilePermission.OWNER_WRITE,  // Owner: Write
            PosixFilePermission.GROUP_READ,   // Group: Read
            PosixFilePermission.OTHERS_READ   // Other: Read
    );
    private static final boolean POSIX_SUPPORTED = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    private static final boolean DOS_SUPPORTED = FileSystems.getDefault().supportedFileAttributeViews().contains("dos");

    /**
     * Sets secure POSIX permissions on an uploaded file:
     * Owner: rw; Group: r; Others: r; removes all execute bits.
     *
     * @param filePath Uploaded file path
     * @throws IOException if file does not exist, is symlink, or permissions cannot be set
     */
    public static void secureUploadedFile(Path filePath) throws IOException {
        if (filePath == null){
            throw new IllegalArgumentException("filePath must not be null");
        }

        // 1) Do not follow symbolic links
        if (Files.isSymbolicLink(filePath)) {
            log.error("Symbolic link detected, processing rejected. {}", filePath);
            throw new IOException("Symbolic link detected, processing rejected.");
        }

        if (!Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
            log.error("The file does not exist. {}", filePath);
            throw new IOException("The file does not exist.");
        }

        // 2) Ensure it is truly a regular file（real file）
        if (!Files.isRegularFile(filePath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a regular file.");
        }

        // 3) Set POSIX permissions
        if (POSIX_SUPPORTED) {
            Files.setPosixFilePermissions(filePath, FILE_PERMISSIONS);
        } else if (DOS_SUPPORTED) {
            // when posix not support, try dos
            Files.setAttribute(filePath, "dos:readonly", false);
            // owner keeps write access
            if (!filePath.toFile().setWritable(true, true)) {
                log.warn("Failed to set writable=true: {}", filePath);
            }
            // and all execute permissions are denied
            filePath.toFile().setExecutable(false, false);
        } else {
            // pure java way
            if (!filePath.toFile().setWritable(true, true)) {
                log.warn("Failed to set writable=true: {}", filePath);
            }
            filePath.toFile().setExecutable(false, false);
        }
    }
}

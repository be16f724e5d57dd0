/*
 * Handles several file tasks: appending files with a metadata header to a container file, zipping
 * directory trees three ways, small file-system helpers, reading text under a data folder, and
 * streaming files to an HTTP response. The two streaming methods share one flow: check the file,
 * clean the requested name with safeFileName, reset the response, set headers, then copy the
 * bytes. They differ in disposition, content type and whether the file is deleted afterwards. The
 * zip helpers name entries by path relative to a root, using forward slashes.
 */
package org.zaldaria.common.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public class FileUtil {

    private static final Log logger = LogFactory.getLog("FileUtil");

    /**
     * These text lines open and close the key=value metadata block that writeCLF writes before the
     * content.
     */
    private static final String CL_META_BEGIN = "###CL META BEGIN";

    private static final String CL_META_END = "###CL META END";

    // Download file name used when the given name is empty after cleaning
    private static final String DEFAULT_DOWNLOAD_NAME = "download";

    // Maximum file name length to prevent overly long file names
    private static final int MAX_LENGTH = 200;

    // Regular expression for illegal characters (control characters, special symbols, etc.)
    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    // Filenames reserved by the Windows system (case-insensitive)
    private static final Set<String> RESERVED_NAMES = Set.of("CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * Opens file, passes its stream to the private overload and closes it afterwards. The
     * container clf is opened in append mode, so each call adds one more header-plus-content
     * record at its end and never truncates existing data.
     */
    public static void writeCLF(File clf, File file, Map<String, String> metaData) throws Exception {
        try (InputStream is = new FileInputStream(file)) {
            writeCLF(clf, metaData, is);
        }
    }

    private static void writeCLF(File clf, Map<String, String> metaData, InputStream is) throws Exception {
        // Each record is a fixed three-byte marker, then the UTF-8 metadata block from
        // CL_META_BEGIN to CL_META_END with CRLF line endings, then the raw input bytes with no
        // length field or trailer. Output goes through a 2 MiB buffer.
        try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(clf, true), 2 * 1024 * 1024)) {
            // Write the header marker.
            stream.write(new byte[] { (byte) 0xFF, (byte) 0xA1, (byte) 0x0A });

            // Write Meta data.
            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append(CL_META_BEGIN).append("\r\n");
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Entries whose key or value is null or empty are left out. A map holding only
                // such entries, or no entries, still yields the begin and end lines with nothing
                // between them.
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    headerBuilder.append(key).append("=").append(value).append("\r\n");
                }
            }
            headerBuilder.append(CL_META_END).append("\r\n");
            stream.write(headerBuilder.toString().getBytes(StandardCharsets.UTF_8));

            // Write the content of the file.
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            // Copies the input in reads of up to 1 MiB until end of stream. The buffered stream is
            // flushed when try-with-resources closes it.
            while ((bytesRead = is.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Writes a ZIP of dir's contents to filePath, overwriting any file there. dir must be an
     * existing directory, or IllegalArgumentException is thrown before the output file is created.
     * Entry names are relative to dir, so dir itself does not appear as a folder in the archive.
     */
    public static void zip(File dir, String filePath) throws IOException, ArchiveException {
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory: " + (dir == null ? "null" : dir.getPath()));
        }
        // UTF-8 entry names keep non-ASCII file names readable. Zip64 is used only when an entry
        // or the archive exceeds the classic ZIP limits. finish() writes the archive's central
        // directory before the streams are closed.
        try (FileOutputStream fos = new FileOutputStream(filePath);
             // 使用 try-with-resources 确保 ZipArchiveOutputStream 也被关闭
             ZipArchiveOutputStream zipOutput = (ZipArchiveOutputStream) new ArchiveStreamFactory()
                     .createArchiveOutputStream(ArchiveStreamFactory.ZIP, fos)) {
            // 设置编码
            zipOutput.setEncoding(StandardCharsets.UTF_8.displayName());
            // 设置 Zip64 模式
            zipOutput.setUseZip64(Zip64Mode.AsNeeded);

            // 递归压缩
            zipRecursive(dir, dir, zipOutput);
            // 完成写入（close 由 try-with-resources 处理）
            zipOutput.finish();
        }
    }

    /**
     * Walks depth first, adding each child of current under its path relative to root with
     * separators turned into '/'; root C:\a and child C:\a\b\c.txt give "b/c.txt". listFiles
     * returns null for a non-directory or unreadable folder, and that subtree is then skipped
     * without error.
     */
    private static void zipRecursive(File root, File current, ZipArchiveOutputStream zipOutput) throws IOException {
        File[] children = current.listFiles();
        if (children == null) return; // 非目录或无法读取

        for (File child : children) {
            String relativePath = root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
            // An entry built from a File takes its time from the file and gets a trailing slash
            // when the file is a directory.
            ZipArchiveEntry entry = new ZipArchiveEntry(child, relativePath);

            zipOutput.putArchiveEntry(entry);

            if (child.isDirectory()) {
                // A directory entry is closed before recursing, because only one entry may be open
                // at a time. Its children are then added as separate entries.
                zipOutput.closeArchiveEntry();
                zipRecursive(root, child, zipOutput);
            } else {
                try (InputStream in = new FileInputStream(child)) {
                    IOUtils.copy(in, zipOutput);
                }
                zipOutput.closeArchiveEntry();
            }
        }
    }

    /**
     * Adds every file and folder below sourceFolder to a ZipOutputStream the caller owns, which is
     * left open and unfinished so more content can follow. Entry names are relative to rootPath,
     * not sourceFolder: rootPath /data and sourceFolder /data/logs turn /data/logs/a.txt into the
     * entry "logs/a.txt".
     */
    public static void zipFolder(String rootPath, String sourceFolder, ZipOutputStream zos) throws IOException {
        final Path root = Paths.get(rootPath).toAbsolutePath().normalize();
        final Path source = Paths.get(sourceFolder).toAbsolutePath().normalize();

        // The stream from Files.walk holds directory handles and must be closed, hence
        // try-with-resources. The walk is top-down, so each folder entry comes before its
        // contents.
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                // The source folder itself is skipped. When rootPath equals sourceFolder it would
                // relativize to an empty entry name.
                if (path.equals(source)) continue;
                final Path relativePath = root.relativize(path);
                String zipEntryName = relativePath.toString().replace(File.separatorChar, '/');

                if (Files.isDirectory(path)) {
                    // A trailing slash marks a ZIP entry as a directory, and such entries carry no
                    // data.
                    if (!zipEntryName.endsWith("/")) zipEntryName += "/";
                    ZipEntry ze = new ZipEntry(zipEntryName);
                    zos.putNextEntry(ze);
                    zos.closeEntry();
                } else {
                    ZipEntry ze = new ZipEntry(zipEntryName);
                    zos.putNextEntry(ze);
                    try (InputStream is = Files.newInputStream(path)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Uses the same walk and naming as zipFolder, with two filters. Names starting with a dot are
     * skipped unless they are exactly ".mdn" or ".headers", and paths last modified more than
     * seven days before the call are skipped. A filter drops only that one path: Files.walk still
     * enters a skipped directory, so its recent, non-hidden children are added under their full
     * relative paths without a folder entry for the parent.
     */
    public static void zipLogsFolder(String rootPath, String sourceFolder, ZipOutputStream zos) throws IOException {
        Set<String> whitelist = Set.of(".mdn", ".headers");

        final Path root = Paths.get(rootPath).toAbsolutePath().normalize();
        final Path source = Paths.get(sourceFolder).toAbsolutePath().normalize();

        // Seven days in milliseconds is 7 × 24 × 60 × 60 × 1000 = 604,800,000. The long literal
        // keeps the arithmetic with the current time in long.
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;

        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (path.equals(source)) continue;

                String fileName = path.getFileName().toString();
                if (fileName.startsWith(".") && !whitelist.contains(fileName)) continue;

                long lastModified = Files.getLastModifiedTime(path).toMillis();
                if (lastModified < weekAgo) continue;

                final Path relativePath = root.relativize(path);
                String zipEntryName = relativePath.toString().replace(File.separatorChar, '/');

                if (Files.isDirectory(path)) {
                    if (!zipEntryName.endsWith("/")) zipEntryName += "/";
                    ZipEntry ze = new ZipEntry(zipEntryName);
                    zos.putNextEntry(ze);
                    zos.closeEntry();
                } else {
                    ZipEntry ze = new ZipEntry(zipEntryName);
                    zos.putNextEntry(ze);
                    try (InputStream is = Files.newInputStream(path)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * 创建目录
     *
     * @param path 目录路径
     */
    public static void createDirs(String path) {
        // Creates the directory together with any missing parents. If the path already exists
        // nothing is done, even when it names a regular file.
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param path
     *            文件路径
     * @return true: 存在; false: 不存在
     */
    public static boolean existFile(String path) {
        // A null or empty path counts as missing without touching the file system.
        if (StringUtils.isNotEmpty(path) && new File(path).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the file path is valid.
     *
     * @param pathStr the file path
     * @return true: Valid; false: invalid
     */
    public static boolean isValidPath(String pathStr) {
        // Blank input is rejected first. Otherwise the path counts as valid when it can be made
        // absolute and canonical, and an IOException during canonicalization makes it invalid;
        // filePath is still empty in that log message.
        if (StringUtils.isBlank(pathStr)) {
            return false;
        }

        String filePath = "";
        try {
            Path path = Paths.get(pathStr).toAbsolutePath();
            filePath = path.toFile().getCanonicalPath();
            return true;
        } catch (IOException | InvalidPathException e) {
            logger.error("Invalid file path: " + filePath, e);
            return false;
        }
    }

    public static File renameFilename(File path, String renameTo) throws Exception{
        // The new name is resolved in the same parent directory. A false result from renameTo, for
        // example when the source is missing, becomes an Exception.
        File f = new File(path.getParent(), renameTo);
        if (!path.renameTo(f)) {
            throw new Exception("Unable to rename the file.");
        }

        return f;
    }

    /**
     * 删除文件或目录（捕获异常）
     *
     * @param file the file
     */
    public static void deleteQuietly(File file) {
        // Commons IO deleteQuietly removes directories recursively and swallows errors, so callers
        // get no signal when a delete fails.
        if (null != file && file.exists()) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * 删除文件（捕获异常）
     *
     * @param path 文件路径
     */
    public static void deleteQuietly(String path) {
        // Going through existFile means a null or empty path is ignored.
        if (existFile(path)) {
            deleteQuietly(new File(path));
        }
    }

    /**
     * Get data content from file system
     *
     * @param rootDir root directory
     * @param resourcePath resource path
     * @return data content
     */
    public static String getDataContent(String rootDir, String resourcePath) {
        // Reads a text file below rootDir/data as UTF-8 with surrounding whitespace trimmed. A
        // blank resourcePath, a missing file, a directory, a path outside the data folder or a
        // read error all give "".
        if (StringUtils.isBlank(resourcePath)) {
            return "";
        }

        try {
            Path dataDir = Path.of(rootDir, "data").toAbsolutePath().normalize();
            Path resolved = Path.of(rootDir, "data", resourcePath).toAbsolutePath().normalize();
            // Both paths are normalized before the comparison, so ".." segments are resolved
            // first: "../conf/app.yml" becomes rootDir/conf/app.yml, which is outside rootDir/data
            // and returns "". Path.startsWith compares whole name elements, so rootDir/database
            // does not match either.
            if (!resolved.startsWith(dataDir)) {
                return "";
            }
            File resourceFile = resolved.toFile();
            if (!resourceFile.exists() || !resourceFile.isFile()) {
                return "";
            }
            return FileUtils.readFileToString(resourceFile, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // ignore the reading failure
            return "";
        }
    }

    /**
     * Download file in stream
     *
     * @param response
     * @param filePath
     * @param fileName
     */
    public static void downloadFileStream(HttpServletResponse response, String filePath, String fileName) {
        // This variant throws for a missing path instead of answering 404. It always passes
        // isClear true, so the file is deleted after it is sent.
        if (!existFile(filePath)) {
            throw new RuntimeException("The download file does not exist or has been deleted. " + filePath);
        }

        downloadFileStream(response, new File(filePath), fileName, true);
    }

    /**
     * Download file in stream
     *
     * @param response
     * @param file
     */
    public static void downloadFileStream(HttpServletResponse response, File file, String fileName, boolean isClear) {
        // Sends the file as an attachment. A missing or non-regular file gets 404 with no body;
        // the finally block still runs, with nothing to delete. Headers are set only after
        // reset(), which clears any status and headers set earlier, so the order of these steps
        // matters.
        FileInputStream io = null;
        OutputStream os = null;
        try {
            if (file == null || !file.exists() || !file.isFile()) {
                logger.error("File not found: " + (file == null ? "" : file.getAbsolutePath()));
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }

            // Clean and encode filename - Support Chinese characters and prevent injection
            fileName = StringUtils.defaultIfEmpty(safeFileName(fileName), DEFAULT_DOWNLOAD_NAME);
            // URLEncoder uses form encoding, where a space becomes "+", and "+" is read literally
            // in a header. Replacing it gives plain percent-encoding, so "my report.xlsx" becomes
            // "my%20report.xlsx". The same value fills both filename parameters.
            String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            // Reset response
            response.reset();
            // Set content type and encoding
            // Use general binary stream to prevent malicious files from being parsed directly in the browser
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // Key point: Support RFC 5987 standard and correctly process Chinese file names
            String contentDisposition = "attachment; filename=\"" + encodedName + "\"; filename*=UTF-8''" + encodedName;

            response.setHeader("Content-Disposition", contentDisposition);
            // Add additional security headers
            response.setHeader("X-Content-Type-Options", "nosniff");
            // Set file length (optional but recommended)
            response.setContentLengthLong(file.length());
            // Write response
            io = new FileInputStream(file);
            os = response.getOutputStream();
            IOUtils.copy(io, os);
            os.flush();
        } catch(RuntimeException ex) {
            logger.error("The file does not exist.", ex);
            response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
        } catch (Exception ex) {
            logger.error("downloadReport is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } finally {
            // Both streams are closed quietly on every path. The file is then deleted when isClear
            // is set, whether or not the copy succeeded.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(io);

            if(isClear) {
                deleteQuietly(file);
            }
        }
   }

    /**
     * Preview file in stream
     *
     * @param response
     * @param file
     */
    public static void previewFileStream(HttpServletResponse response, File file, String fileName) {
        // Follows the same flow as the download method, but with inline disposition and a detected
        // content type. The file is never deleted afterwards.
        FileInputStream io = null;
        OutputStream os = null;
        try {
            if (file == null || !file.exists() || !file.isFile()) {
                logger.error("File not found: " + (file == null ? "" : file.getAbsolutePath()));
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }

            // Clean and encode filename - Support Chinese characters and prevent injection
            String safeName = StringUtils.defaultIfEmpty(safeFileName(fileName), DEFAULT_DOWNLOAD_NAME);
            String encodedName = URLEncoder.encode(safeName, StandardCharsets.UTF_8).replace("+", "%20");

            // Determine content type (preview can try to be more accurate)
            String contentType = Files.probeContentType(file.toPath());
            // Files.probeContentType may return null. The type then comes from the extension of
            // the caller's raw fileName, not from the cleaned name or the file on disk.
            if (contentType == null) {
                contentType = getContentTypeByExtension(fileName);
            }
            // Downgrade dangerous content
            if (isDangerousInline(contentType)) {
                // Types a browser would render as markup or script are sent as
                // application/octet-stream; "image/svg+xml" matches on "svg".
                contentType = "application/octet-stream";
            }

            // Reset response
            response.reset();
            // Set content type and encoding
            response.setContentType(contentType);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());

            // Critical: inline + RFC 5987 encoding
            String contentDisposition = "inline; filename=\"" + encodedName + "\"; filename*=UTF-8''" + encodedName;

            response.setHeader("Content-Disposition", contentDisposition);

            // Add additional security headers
            response.setHeader("X-Content-Type-Options", "nosniff");

            // Set file length (optional but recommended)
            response.setContentLengthLong(file.length());
            // Write response
            io = new FileInputStream(file);
            os = response.getOutputStream();
            IOUtils.copy(io, os);
            os.flush();
        } catch(RuntimeException ex) {
            logger.error("The file does not exist.", ex);
            response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
        } catch (Exception ex) {
            logger.error("previewFileStream is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(io);
        }
    }

    /**
     * Clean filename to prevent path traversal and special character injection
     */
    public static String safeFileName(String fileName) {
        // Returns "" for blank input or when nothing is left after cleaning, and the streaming
        // callers then use DEFAULT_DOWNLOAD_NAME. For example, " a/b:c.. " trims to "a/b:c..",
        // illegal characters turn it into "a_b_c..", and stripping trailing dots leaves "a_b_c".
        if (StringUtils.isBlank(fileName)) {
            return "";
        }

        // 1. Basic cleaning: remove illegal characters and control characters
        String cleaned = fileName.trim();
        // 替换所有非法字符和路径分隔符
        cleaned = ILLEGAL_CHARS.matcher(cleaned).replaceAll("_");
        // 3. 替换连续下划线为单个（如 "a__b" -> "a_b"）
        cleaned = cleaned.replaceAll("_+", "_");
        // 4. 去除末尾的点（文件末尾的点在 Windows 中不允许）
        cleaned = StringUtils.stripEnd(cleaned, ".");  // 去除文件名末尾的点
        // 5. 检查是否为空（可能因非法字符被过滤掉）
        if (StringUtils.isEmpty(cleaned)) {
            // Input made only of dots, such as "...", ends up empty at this point.
            return "";
        }
        // 6. 处理 Windows 保留名称（如 CON, PRN.txt -> _PRN.txt）
        String baseName = StringUtils.substringBefore(cleaned, ".");
        // The reserved-name check uses the text before the first dot, so "con.tar.gz" becomes
        // "_con.tar.gz" while "console.txt" is left alone.
        if (RESERVED_NAMES.contains(baseName.toUpperCase(Locale.ROOT))) {  // Ensure uppercase
            cleaned = "_" + cleaned;  // Prefix with underscore, e.g., "CON.txt" -> "_CON.txt"
        }
        // 7. 限制长度
        if (cleaned.length() > MAX_LENGTH) {
            // An over-long name keeps its last extension and cuts the name part: a 250-character
            // name plus ".pdf" becomes its first 196 characters plus ".pdf", 200 in all. With no
            // dot, the whole string is cut at 200. An extension of 200 characters or more, dot
            // included, also falls back to cutting the whole string at 200.
            String namePart = StringUtils.substringBeforeLast(cleaned, ".");
            String ext = StringUtils.substringAfterLast(cleaned, ".");
            // Handle no extension case
            ext = ext.isEmpty() ? "" : "." + ext;
            // Ensure extension fits
            if (ext.length() >= MAX_LENGTH) {
                cleaned = StringUtils.left(cleaned, MAX_LENGTH);
            } else {
                cleaned = StringUtils.left(namePart, MAX_LENGTH - ext.length()) + ext;
            }
        }
        return cleaned;
    }

    /**
     * Determine if Content-Type may cause security risks
     */
    private static boolean isDangerousInline(String contentType) {
        // A null type is not treated as dangerous. Otherwise the check is a case-insensitive
        // substring match, so "text/html;charset=UTF-8" and "application/xhtml+xml" both match.
        if (contentType == null) return false;

        String ct = contentType.toLowerCase();
        return StringUtils.containsAny(ct, "html", "xhtml", "svg", "javascript");
    }

    private static String getContentTypeByExtension(String fileName) {
        // substringAfterLast returns "" when there is no dot, which falls to the default type.
        // Lower-casing makes the match case-insensitive, so "A.PDF" maps to application/pdf.
        String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        return switch (ext) {
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            // This type is later turned into application/octet-stream by isDangerousInline when
            // used for preview.
            case "svg" -> "image/svg+xml";
            case "txt" -> "text/plain;charset=UTF-8";
            case "json" -> "application/json;charset=UTF-8";
            case "xml" -> "application/xml;charset=UTF-8";
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            default -> "application/octet-stream";
        };
    }

    /**
     * 返回消息
     *
     * @param response
     * @param message
     */
    public static void responseMessage(HttpServletResponse response, String message) {
        // Writes message unchanged as the whole body, with an HTML content type in UTF-8. On
        // failure the status becomes 500, and the writer is closed on every path.
        PrintWriter out = null;
        try {
            response.setContentType("text/html;charset=utf-8");
            out = response.getWriter();
            out.write(message);
            out.flush();
        } catch (Exception ex) {
            logger.error("Return message is failed.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}

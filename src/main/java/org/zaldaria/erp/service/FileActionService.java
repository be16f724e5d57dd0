/*
 * Resolves per-project and install-relative folders, and moves uploaded or stored files into them.
 * Project paths come from the config map that ProjectConfService returns for a project key,
 * falling back to the injected properties. Upload handlers save each MultipartFile under a random
 * 32-hex-character name. They then copy it into the project's upload inbox, parse it as Excel, or
 * record it through SharedFileService with a path relative to the install folder. Later calls look
 * that record up by uuid and resolve its path against getRootFolder. The install-based folder
 * getters create their dated subfolders on demand and throw when app.install-dir is empty or does
 * not exist.
 */
package org.zaldaria.erp.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.Constants;
import org.zaldaria.common.utils.ExcelUtils;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.UploadFilePermissionManager;
import org.zaldaria.common.utils.Utilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileActionService {

    private static final Logger log = LoggerFactory.getLogger(FileActionService.class);

    // project-dir: Project local root
    public static final String DIR_PROJECT_ROOT_KEY = "project-dir";
    public static final String DIR_DELIVERY_INBOX_KEY = "delivery-inbox-dir";
    public static final String DIR_EXPORT_INBOX_KEY = "export-inbox-dir";
    public static final String DIR_UPLOAD_INBOX_KEY = "upload-inbox-dir";
    public static final String DIR_OPERATE_INBOX_KEY = "operate-inbox-dir";

    public static final String ACTION_SEND_INVENTORY = "send-inventory";
    public static final String ACTION_EXPORT_REPORT = "export-report";
    public static final String ACTION_CANCEL_ORDER = "cancel-order";

    public static final String ACTION_SEND_ASN = "send-asn";
    public static final String ACTION_SEND_INV = "send-inv";
    public static final String ACTION_RECEIVE_ROUTE = "receive-route";
    public static final String ACTION_DELIVERY_ROUTE = "delivery-route";

    /**
     * An empty default makes getRootFolder, getArchiveFolder and getTempFolder throw, along with
     * every upload that depends on them.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    /**
     * A project directory whose string does not start with this value is resolved beneath it in
     * getProjectRootDir.
     */
    @Value("${edi.root.dir:}")
    public String rootDataDir;

    /**
     * Used as the project directory when the config map has no project-dir entry.
     */
    @Value("${edi.project.dir:}")
    public String projectDir;

    /**
     * Fallback for upload-inbox-dir; it is always joined onto the project root directory, so it is
     * treated as relative.
     */
    @Value("${edi.upload-report.inbox.dir:}")
    public String uploadInboxDir;
    /**
     * Supplies the per-project config map that the DIR_* keys are read from.
     */
    private final ProjectConfService projectConfService;
    /**
     * Stores and returns file records keyed by uuid; the file_path they hold is relative to
     * getRootFolder.
     */
    private final SharedFileService sharedFileService;

    /**
     * Returns the install folder string unchanged. Stored file_path values are resolved against
     * it, so it must stay the same base that uploadAttachment relativizes from.
     */
    public String getRootFolder() throws Exception{
        log.info(String.format("[RootFolder] Download logs start. install-dir %s.", appInstallDir));
        if(!StringUtils.isEmpty(appInstallDir) && FileUtil.existFile(appInstallDir)) {
            return appInstallDir;
        }else {
            throw new Exception("The App install folder doesn't exist.");
        }
    }

    /**
     * Builds installDir/data/projects/<projectKey>/<category>/<Utilities.getCurrentYearMonth()>,
     * for example data/projects/p1/att/<value> for key p1 and category att. An empty category adds
     * no level, as in readImportExcelData.
     */
    public File getArchiveFolder(String projectKey, String category) throws Exception{
        log.info(String.format("[ArchiveFolder] Download logs start. install-dir %s.", appInstallDir));
        if(!StringUtils.isEmpty(appInstallDir) && FileUtil.existFile(appInstallDir)) {
            String dataDir = Utilities.getCurrentYearMonth();
            Path projectsRoot = Path.of(appInstallDir, "data", "projects").toAbsolutePath().normalize();
            Path archivePath = Path.of(appInstallDir, "data", "projects", projectKey, category, dataDir);
            // Both sides are made absolute and normalized before the prefix test. A key such as
            // "../x" collapses to data/x, which lies outside data/projects and is rejected before
            // any folder is created.
            if (!archivePath.toAbsolutePath().normalize().startsWith(projectsRoot)) {
                throw new Exception("Invalid archive folder.");
            }
            File archiveFolder = archivePath.toFile();
            // mkdirs also creates any missing parents. The exists() test comes first so that an
            // already present folder is not reported as a failure.
            if(!(archiveFolder.exists() || archiveFolder.mkdirs())) {
                throw new Exception("Unable to create the temp dir folder.");
            }
            return archiveFolder;
        }else {
            throw new Exception("The App install folder doesn't exist.");
        }
    }

    /**
     * local temp.bak folder
     * */
    public File getTempFolder() throws Exception{
        log.info(String.format("[TempFolder] Download logs start. install-dir %s.", appInstallDir));
        if(!StringUtils.isEmpty(appInstallDir) && FileUtil.existFile(appInstallDir)) {
            String tempDir = Utilities.getCurrentYearMonth();
            // Unlike the archive folder, this path has no project level, so all projects share one
            // temp.bak subfolder per getCurrentYearMonth value.
            File tempFolder = Path.of(appInstallDir, "temp.bak", tempDir).toFile();
            if(!(tempFolder.exists() || tempFolder.mkdirs())) {
                throw new Exception("Unable to create the temp dir folder.");
            }
            return tempFolder;
        }else {
            throw new Exception("The App install folder doesn't exist.");
        }
    }



    /**
     * Get project root dir by config
     * */
    public String getProjectRootDir(Map<String, Object> configMap) {
        String _projectDir = Utilities.getMapString(configMap, DIR_PROJECT_ROOT_KEY, projectDir);
        if (!StringUtils.startsWith(_projectDir, rootDataDir)) {
            _projectDir = Path.of(rootDataDir, _projectDir).toString();
        }
        // A path that does not exist on disk is rejected here, so callers can join subfolders onto
        // the result without checking it again.
        if (Utilities.isNullOrEmpty(_projectDir) || !Files.exists(Path.of(_projectDir))) {
            throw new RuntimeException("Please configure the root directory of the project."+_projectDir);
        }
        return _projectDir;
    }

    /**
     * Writes a <request> document with one element per entry whose key is not empty. Values are
     * trimmed and XML-escaped, and null becomes an empty element, so {"a":" x<y "} yields
     * <a>x&lt;y</a>. Keys are inserted unescaped and must already be valid element names. An empty
     * fileName writes nothing.
     */
    public void doActionWrite(String root, String fileName, Map<String,String> entity) throws IOException {
        if(StringUtils.isNotEmpty(fileName)) {
            StringBuilder sbContent = new StringBuilder("<request>");
            sbContent.append(System.lineSeparator());
            for(Map.Entry<String, String> entry : entity.entrySet()) {
                String key = entry.getKey();
                if(StringUtils.isNotEmpty(key)) {
                    String value = StringEscapeUtils.escapeXml10(StringUtils.defaultIfEmpty(entry.getValue(),"").trim());
                    String item = String.format("<%s>%s</%s>", key, value, key);
                    sbContent.append(item).append(System.lineSeparator());
                }
            }
            sbContent.append("</request>");
            // Files.writeString creates the file or truncates an existing one.
            Files.writeString(Path.of(root,fileName), sbContent);
        }
    }

    /**
     * Skips silently when fileName or content is empty; otherwise it replaces any existing file.
     */
    public void doActionWrite(String root, String fileName, String content) throws IOException {
        if(StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(content)) {
            log.info(String.format("doActionWrite path: %s, fileName: %s", root, fileName));
            Files.writeString(Path.of(root, fileName), content);
        }
    }

    /**
     * Zips a folder into a sibling file in its parent, so folder /d/logs with logs.zip produces
     * /d/logs.zip. Returns that path, or "" when the folder is missing.
     */
    public String downloadFileForPath(String folder, String fileName) throws Exception {
        String zipUrl = "";
        Path target = Path.of(folder);
        log.info("downloadFileForPath:"+target);
        if(Files.exists(target)) {
            log.info("Files downloadFileForPath:"+target+" "+fileName);
            Path zipPath = Path.of(target.getParent().toString(), fileName);
            FileUtil.zip(target.toFile(), zipPath.toString());
            zipUrl = zipPath.toString();
        }
        return zipUrl;
    }

    /**
     * Stages the upload under projectDir/data/temp/upload/<yyyyMMdd>, then copies it into the
     * inbox under its original name. The inbox must already exist, or a RuntimeException is thrown
     * before any file is touched.
     */
    public Map<String,String> handleUploadShipTemplate(MultipartFile file, String project_key) {
        long start = System.currentTimeMillis();
        String currentDate = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        Map<String,String> returnMap = new HashMap<>();
        Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
        String _projectDir = getProjectRootDir(configMap);
        String _uploadInboxDir = Utilities.getMapString(configMap, DIR_UPLOAD_INBOX_KEY, uploadInboxDir);
        Path targetInbox = Path.of(_projectDir, _uploadInboxDir);
        if(!Utilities.isNullOrEmpty(_uploadInboxDir) && Files.exists(targetInbox)){
            Path fileUploadPath = Path.of(_projectDir, "data", "temp", "upload", currentDate);
            String original_filename = file.getOriginalFilename();
            if (StringUtils.isBlank(original_filename)) { // Security: Never trust original_filename!
                throw new RuntimeException("The file name cannot be empty.");
            }
            if (original_filename.length() > 100) {
                throw new RuntimeException("The file name is too long, please modify the file name.");
            }
            // The original name is joined onto the inbox path, so names that could climb out of it
            // or add subfolders are refused.
            if (original_filename.contains("..") || original_filename.contains("/") || original_filename.contains("\\")) {
                throw new RuntimeException("The file name contains illegal characters.");
            }
            // A name without the separator gives an empty extension, and the staged name then ends
            // with the separator alone.
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            FileUtil.createDirs(fileUploadPath.toString());
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String filename = uuid + Constants.DOT + ext;
            File localFile = new File(fileUploadPath + File.separator + filename);
            returnMap.put("original_filename", original_filename);
            returnMap.put("filename", filename);
            returnMap.put("file_size", String.valueOf(size));
            try {
                file.transferTo(localFile);
                // Copy file into the inbox
                Path target = Path.of(targetInbox.toString(), original_filename);
                // No REPLACE_EXISTING option is given, so an inbox file with the same name raises
                // FileAlreadyExistsException. That is an IOException, so it is reported as
                // upload_status failure rather than thrown.
                Files.copy(localFile.toPath(), target);
                returnMap.put("upload_status", "success");
                log.info(original_filename + " upload success");
            }catch (IOException e) {
                log.error(original_filename + " upload failed", e);
                returnMap.put("upload_status", "failure");
            }finally {
                // The staged copy is removed whether the copy succeeds or fails; only the inbox
                // copy remains.
                FileUtil.deleteQuietly(localFile);
            }

            long end = System.currentTimeMillis();
            log.info("Upload file use time " + (end - start) + ", returnMap: " + returnMap);
            return returnMap;
        }else{
            throw new RuntimeException("Please configure the upload inbox directory of the project."+targetInbox);
        }
    }

    /**
     * Takes a file recorded by uploadAttachment, wraps it with filename, serial_number and
     * project_key metadata through FileUtil.writeCLF into the temp folder, and places the result
     * in the project inbox under the recorded filename.
     */
    public void handleDeliveryConfirmFile(String project_key,String file_uuid, String serial_number) throws Exception{
        Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);
        String _projectDir = getProjectRootDir(configMap);
        String _uploadInboxDir = Utilities.getMapString(configMap, DIR_UPLOAD_INBOX_KEY, uploadInboxDir);
        Path targetInbox = Path.of(_projectDir, _uploadInboxDir);
        if(!Utilities.isNullOrEmpty(_uploadInboxDir) && Files.exists(targetInbox)) {
            if(StringUtils.isEmpty(file_uuid))
                throw new RuntimeException("file_uuid is empty.");

            Map<String, Object> fileData = sharedFileService.getSharedFileByUUID(file_uuid);

            String filename = MapUtils.getString(fileData, "filename", "");
            String file_path = MapUtils.getString(fileData, "file_path", "");
            // The stored file_path is relative to the install folder, so it is resolved against
            // getRootFolder here.
            String rootDir = getRootFolder();
            File uploadTempFolder = getTempFolder();
            File localFile =  Path.of(rootDir, file_path).toFile();
            if (localFile.exists()) {
                String original_filename = StringUtils.defaultString(filename, localFile.getName());
                String fileUUID = UUID.randomUUID().toString().replaceAll("-", "");
                String tmpFileName = fileUUID + Constants.DOT + "clf";
                File tmpFile = new File(uploadTempFolder + File.separator + tmpFileName);
                // wrap the stored file together with its metadata into a CLF file
                Map<String, String> metaData = new HashMap<>();
                metaData.put("filename", original_filename);
                metaData.put("serial_number", serial_number);
                metaData.put("project_key", project_key);
                FileUtil.writeCLF(tmpFile, localFile, metaData);
                // Copy file into the inbox
                Path target = Path.of(targetInbox.toString(), original_filename);
                log.info("handleDeliveryConfirmFile target: {}, file_path {}, original_filename {}, tmpFile {}",targetInbox, file_path, original_filename, tmpFile.toPath());
                // Unlike handleUploadShipTemplate, this replaces an inbox file of the same name,
                // so confirming again overwrites the earlier delivery.
                Files.copy(tmpFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                log.error("The file does not exist or has expired, please upload it again. targetInbox: {}, file_path: {}, filename: {}.",targetInbox, localFile, filename);
                throw new RuntimeException("The file does not exist or has expired, please upload it again. " + filename);
            }
        }else{
            throw new RuntimeException("Please configure the upload inbox directory of the project."+targetInbox);
        }
    }

    /**
     * Saves the upload into the shared temp folder and returns its rows from
     * ExcelUtils.readExcelContentMapFile under "data". Any exception, including a missing install
     * folder or a parse error, becomes upload_status failure instead of being thrown.
     */
    public Map<String, Object> handleUploadDeliveryItem(MultipartFile file, String project_key){
        Map<String, Object> returnMap = new HashMap<>();
        long start = System.currentTimeMillis();
        String original_filename = file.getOriginalFilename();

        try{
            File uploadTempFolder = getTempFolder();
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileUUID = uuid + Constants.DOT + ext;
            File localFile = new File(uploadTempFolder + File.separator + fileUUID);
            returnMap.put("filename", fileUUID);
            returnMap.put("file_size", String.valueOf(size));
            returnMap.put("original_filename", original_filename);
            file.transferTo(localFile);

            List<Map<String, String>> data = ExcelUtils.readExcelContentMapFile(localFile);
            returnMap.put("upload_status", "success");
            returnMap.put("data", data);
            log.info(original_filename + " upload success");
        }catch (Exception e) {
            log.error(original_filename + " upload failed", e);
            returnMap.put("upload_status", "failure");
        }
        long end = System.currentTimeMillis();
        log.info("Upload file use time " + (end - start) + ", returnMap: " + returnMap);
        return returnMap;
    }

    /**
     * Keeps the upload under the project's archive folder with no category and returns its rows,
     * gathered one at a time through the data::add callback. Failures here are rethrown as a
     * RuntimeException, whereas the map-returning uploads report a status.
     */
    public List<Map<String, Object>> readImportExcelData(MultipartFile file, String project_key){
        List<Map<String, Object>> data = new ArrayList<>();
        long start = System.currentTimeMillis();
        String original_filename = file.getOriginalFilename();
        try{
            File uploadArchiveFolder = getArchiveFolder(project_key, "");
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileUUID = uuid + Constants.DOT + ext;
            File localFile = new File(uploadArchiveFolder + File.separator + fileUUID);
            file.transferTo(localFile);
            // read excel file
            if (localFile.exists()) {
                ExcelUtils.readExcelContentMap(localFile, data::add);
            }
        }catch (Exception e) {
            log.error(original_filename + " upload failed", e);
            throw new RuntimeException(original_filename + " upload failed", e);
        }
        long end = System.currentTimeMillis();
        log.info("Read import excel data file use time " + (end - start));
        return data;
    }

    /**
     * upload attachment
     *
     * @param file       upload file
     * @param project_key      config key
     * @param category   archive sub folder
     * @return Execution data
     */
    public Map<String, Object> uploadAttachment(MultipartFile file, String project_key, String category) {
        long start = System.currentTimeMillis();
        Map<String, Object> returnMap = new HashMap<>();
        // Security: Never trust original_filename!
        String original_filename = FileUtil.safeFileName(file.getOriginalFilename());
        if (StringUtils.isBlank(original_filename)) {
            throw new RuntimeException("The file name cannot be empty.");
        }
        try{
            String rootDir = getRootFolder();
            File uploadArchiveFolder = getArchiveFolder(project_key, category);
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileName = uuid + Constants.DOT + ext;
            File localFile = new File(uploadArchiveFolder + File.separator + fileName);
            file.transferTo(localFile);
            UploadFilePermissionManager.secureUploadedFile(localFile.toPath());
            // From rootDir get relative path
            Path relativePath = Paths.get(rootDir).relativize(localFile.toPath());
            Map<String, Object> fileData = new HashMap<>();
            fileData.put("file_uuid", uuid);
            fileData.put("filename", original_filename);
            fileData.put("file_path", relativePath.toString());
            // Stored upper-cased with the root locale, so "pdf" is recorded as "PDF".
            fileData.put("file_type", StringUtils.toRootUpperCase(ext));
            fileData.put("file_size", size);
            // store db
            sharedFileService.saveSharedFile(fileData);
            returnMap.put("upload_status", "success");
            returnMap.put("file_uuid", uuid);
            // The caller gets the on-disk uuid name here, while the database record keeps the
            // original name under "filename".
            returnMap.put("filename", fileName);
            returnMap.put("original_filename", original_filename);
            log.info(original_filename + " upload success");
        }catch (Exception e) {
            log.error(original_filename + " upload failed", e);
            returnMap.put("upload_status", "failure");
        }
        long end = System.currentTimeMillis();
        log.info("Upload file use time " + (end - start) + ", returnMap: " + returnMap);
        return returnMap;
    }

    /**
     * Resolves the record's file_path against the install folder and returns its rows. It returns
     * an empty list when the file is missing, and wraps any failure in a RuntimeException.
     */
    public List<Map<String, Object>> getExcelData(String uuid) {
        List<Map<String, Object>> data = new ArrayList<>();
        try{
            String rootDir = getRootFolder();
            Map<String, Object> fileData = sharedFileService.getSharedFileByUUID(uuid);
            String file_path = MapUtils.getString(fileData, "file_path", "");
            File localFile = Path.of(rootDir, file_path).toFile();
            // read excel file
            if (localFile.exists()) {
                ExcelUtils.readExcelContentMap(localFile, data::add);
            }
        }catch (Exception e) {
            log.error("Failed to retrieve Excel data.", e);
            throw new RuntimeException("Failed to retrieve Excel data.", e);
        }
        return data;
    }

    public FileActionService(final ProjectConfService projectConfService, final SharedFileService sharedFileService) {
        this.projectConfService = projectConfService;
        this.sharedFileService = sharedFileService;
    }

}

/*
 * Does create, read, update and delete on cl_shared_files, keyed by file_uuid. Saves and updates
 * take a map whose keys must match the #{...} placeholder names. The lookup returns one row as a
 * column map, and the delete reports how many rows it removed.
 */
package org.zaldaria.erp.mapper;

import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SharedFileMapper {

    /**
     * Selects the file metadata columns but not remark. LIMIT 1 gives at most one map, and the
     * result is null when no row has this uuid.
     */
    @Select({
        " SELECT t.file_uuid, t.filename, t.file_path, t.file_type, t.file_size FROM cl_shared_files t ",
        " WHERE t.file_uuid = #{file_uuid} LIMIT 1 "
    })
    Map<String, Object> getSharedFileByUUID(String file_uuid);

    /**
     * The map must carry file_uuid, filename, file_path, file_type, file_size and remark. The
     * database sets create_at and update_at to the current time at second precision.
     */
    @Insert({
        "INSERT INTO cl_shared_files (file_uuid, filename, file_path, file_type, file_size, remark, create_at, update_at) ",
        "VALUES (#{file_uuid}, #{filename}, #{file_path}, #{file_type}, #{file_size}, #{remark}, LOCALTIMESTAMP(0), LOCALTIMESTAMP(0))",
    })
    void saveSharedFile(Map<String, Object> fileInfo);

    /**
     * Rewrites all five descriptive columns from the map and refreshes update_at, leaving
     * create_at untouched.
     */
    @Update({
        "UPDATE cl_shared_files SET filename = #{filename}, file_path = #{file_path}, file_type = #{file_type}, file_size = #{file_size}, remark = #{remark}, update_at = LOCALTIMESTAMP(0) ",
        "WHERE file_uuid=#{file_uuid}",
    })
    void updateSharedFile(Map<String, Object> fileInfo);

    /**
     * Returns the deleted row count, 0 when the uuid is absent.
     */
    @Delete("DELETE FROM cl_shared_files WHERE file_uuid=#{file_uuid}")
    int deleteByUUID(String file_uuid);
}

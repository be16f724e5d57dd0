/*
 * Keeps one serial value per serial type in cl_serial_unique. A caller reads the latest row for a
 * type, then either inserts a first row or updates the row it read. The update is keyed by
 * serial_id, so it needs the id returned by getSerialUnique.
 */
package org.zaldaria.erp.mapper;

import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SerialUniqueMapper {

    /**
     * Sorting by update_at descending with LIMIT 1 returns only the most recently updated row when
     * several share a type. It returns null when the type has no row.
     */
    @Select({
        " SELECT t.serial_id, t.serial_type, t.serial_value FROM cl_serial_unique t ",
        " WHERE t.serial_type = #{serial_type} ORDER BY t.update_at DESC LIMIT 1 "
    })
    Map<String, Object> getSerialUnique(String serial_type);

    /**
     * Both timestamps come from the database clock, truncated to whole seconds by
     * LOCALTIMESTAMP(0).
     */
    @Insert({
        "INSERT INTO cl_serial_unique (serial_type, serial_value, create_at, update_at) ",
        "VALUES (#{serial_type}, #{serial_value}, LOCALTIMESTAMP(0), LOCALTIMESTAMP(0))",
    })
    void saveSerialUnique(String serial_type, String serial_value);

    @Update({
        "UPDATE cl_serial_unique SET serial_value = #{serial_value}, update_at = LOCALTIMESTAMP(0) ",
        "WHERE serial_id=#{serial_id}",
    })
    void updateSerialUnique(Long serial_id, String serial_value);
}

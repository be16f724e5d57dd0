package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 物料主数据与客户物料号映射关系（{@code cl_material_mapping}）。
 *
 * <p>存储原厂物料号与客户/供应商物料号之间的对应关系，原始报文以 {@code payload} 保留。</p>
 */
@Data
@TableName("cl_material_mapping")
public class MaterialMappingEntity {

    /**
     * 映射关系主键 ID，自增生成。
     */
    @TableId(value = "mapping_id", type = IdType.AUTO)
    private Long mapping_id;

    /**
     * 所属 ERP 项目键。
     */
    @TableField("project_key")
    private String project_key;

    /**
     * 原厂（本方）物料号。
     */
    @TableField("item_number")
    private String item_number;

    /**
     * 原厂物料名称。
     */
    @TableField("item_name")
    private String item_name;

    /**
     * 客户/供应商物料号。
     */
    @TableField("customer_item_number")
    private String customer_item_number;

    /**
     * 原始报文。
     */
    @TableField("payload")
    private String payload;

    /**
     * 记录创建时间。
     */
    @TableField("create_at")
    private LocalDateTime create_at;

    /**
     * 记录最后更新时间。
     */
    @TableField("update_at")
    private LocalDateTime update_at;
}

package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 包装类型主数据（{@code cl_package_type}）。
 *
 * <p>存储标准包装类型及包装物信息，原始报文以 {@code payload} 保留。</p>
 */
@Data
@TableName("cl_package_type")
public class PackageTypeEntity {

    /**
     * 包装主键 ID，自增生成。
     */
    @TableId(value = "package_id", type = IdType.AUTO)
    private Long package_id;

    /**
     * 所属 ERP 项目键。
     */
    @TableField("project_key")
    private String project_key;

    /**
     * 包装类型（PackageType）。
     */
    @TableField("package_type")
    private String package_type;

    /**
     * 包装类型机构代码（PackageTypeAgencyCode）。
     */
    @TableField("package_type_agency_code")
    private String package_type_agency_code;

    /**
     * 包装名称（PackageName）。
     */
    @TableField("package_name")
    private String package_name;

    /**
     * 供应商包装类型（SupplierPackageType）。
     */
    @TableField("supplier_package_type")
    private String supplier_package_type;

    /**
     * 单包装量（QuantityPerPack）。
     */
    @TableField("quantity_per_pack")
    private String quantity_per_pack;

    /**
     * 数量单位（QuantityUnit）。
     */
    @TableField("quantity_unit")
    private String quantity_unit;

    /**
     * 标记类型（TypeOfMarking）。
     */
    @TableField("type_of_marking")
    private String type_of_marking;

    /**
     * 包装尺寸（PackageSize）。
     */
    @TableField("package_size")
    private String package_size;

    /**
     * 包装重量（PackageWeight）。
     */
    @TableField("package_weight")
    private String package_weight;

    /**
     * 可重复使用容器代码（ReturnableContainerCode）。
     */
    @TableField("returnable_container_code")
    private String returnable_container_code;

    /**
     * 可重复使用属性代码（ReturnablePropertyCode）。
     */
    @TableField("returnable_property_code")
    private String returnable_property_code;

    /**
     * 可重复使用容器数量（ReturnableContainerNumber）。
     */
    @TableField("returnable_container_number")
    private String returnable_container_number;

    /**
     * 包装细节类型机构代码（PackagingDetailsTypeAgencyCode）。
     */
    @TableField("packaging_details_type_agency_code")
    private String packaging_details_type_agency_code;

    /**
     * 包装关联信息（PackagingRelatedInformation）。
     */
    @TableField("packaging_related_information")
    private String packaging_related_information;

    /**
     * 包装细节类型（PackagingDetailsType）。
     */
    @TableField("packaging_details_type")
    private String packaging_details_type;

    /**
     * 包装关联信息2（PackagingRelatedInformation2）。
     */
    @TableField("packaging_related_information2")
    private String packaging_related_information2;

    /**
     * 包装细节类型2（PackagingDetailsType2）。
     */
    @TableField("packaging_details_type2")
    private String packaging_details_type2;

    /**
     * 描述。
     */
    @TableField("description")
    private String description;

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

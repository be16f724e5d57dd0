/*
 * Exposes REST endpoints under /api/package to page, list by project key, create, read, update and
 * delete package type records via PackageTypeService. Paging feeds the filter request into the
 * inherited buildPage and buildQueryWrapper helpers. Create and update copy a fixed set of body
 * keys onto an entity, each defaulting to "" when absent. Every endpoint here is gated by the same
 * BASIC/ALL permission. Invalid input is reported in three ways: the project key checks in save
 * and update throw into a catch that logs and answers 500, the package type check returns a 500
 * directly, and the list endpoint's check throws with no catch at all.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.PackageTypeEntity;
import org.zaldaria.erp.service.PackageTypeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/package")
public class PackageTypeController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(PackageTypeController.class);

    /**
     * Set once by the constructor and shared by all handlers; the controller holds no other state.
     */
    private final PackageTypeService packageTypeService;

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // A body with no criteria gets an empty list, so the helpers below always receive a list
        // rather than null.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        // The extra false argument selects a buildPage overload defined in ControllerBase, not the
        // one-argument form the option and payment listings use.
        IPage<PackageTypeEntity> page = this.buildPage(filterRequest, false);
        QueryWrapper<PackageTypeEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        // The sort column is qualified with the alias t, so the SQL that selectListEx runs must
        // expose create_at under that alias.
        queryWrapper.orderByDesc(true, "t.create_at");

        IPage<PackageTypeEntity> list = this.packageTypeService.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> list(@RequestParam String project_key) {
        // There is no try block in this method, so an empty project key leaves it as a
        // RuntimeException instead of a built failure result, and the framework's exception
        // handling decides the reply.
        if (Utilities.isNullOrEmpty(project_key)) throw new RuntimeException("The Project Key cannot be empty.");
        List<PackageTypeEntity> list = this.packageTypeService.selectList(project_key);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> savePackageType(@RequestBody Map<String, Object> params) {
        try {
            // Both keys default to "" when absent or null, so a missing key fails the checks below
            // exactly as an empty string does.
            String package_type = MapUtils.getString(params, "package_type", "");
            String project_key = MapUtils.getString(params, "project_key", "");

            // The order of the two checks shapes the reply. A missing project key throws into the
            // catch, where the client gets only the generic "Failed to save packageType
            // information.", while a missing package type returns its own message directly. With
            // both empty, the project key check runs first, so the generic message is sent.
            if (Utilities.isNullOrEmpty(project_key)) throw new RuntimeException("The Project Key cannot be empty.");
            if(StringUtils.isEmpty(package_type)){
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(Mono.just(this.buildFailedResult(500, "Package Type cannot be empty.")));
            }
            // A new entity is built for each call and no id is read from the body, so a successful
            // call always inserts.
            PackageTypeEntity newPackageType = new PackageTypeEntity();
            newPackageType.setPackage_type(package_type);
            newPackageType.setProject_key(project_key);
            newPackageType.setPackage_type_agency_code(MapUtils.getString(params, "package_type_agency_code", ""));
            newPackageType.setPackage_name(MapUtils.getString(params, "package_name", ""));
            newPackageType.setSupplier_package_type(MapUtils.getString(params, "supplier_package_type", ""));
            // Numeric-looking fields are stored as strings: a JSON value of 12 arrives in the map
            // as an Integer and MapUtils.getString turns it into "12".
            newPackageType.setQuantity_per_pack(MapUtils.getString(params, "quantity_per_pack", ""));
            newPackageType.setQuantity_unit(MapUtils.getString(params, "quantity_unit", ""));
            newPackageType.setType_of_marking(MapUtils.getString(params, "type_of_marking", ""));
            newPackageType.setPackage_size(MapUtils.getString(params, "package_size", ""));
            newPackageType.setPackage_weight(MapUtils.getString(params, "package_weight", ""));
            newPackageType.setReturnable_container_code(MapUtils.getString(params, "returnable_container_code", ""));
            newPackageType.setReturnable_property_code(MapUtils.getString(params, "returnable_property_code", ""));
            newPackageType.setReturnable_container_number(MapUtils.getString(params, "returnable_container_number", ""));

            newPackageType.setPackaging_details_type_agency_code(MapUtils.getString(params, "packaging_details_type_agency_code", ""));
            newPackageType.setPackaging_related_information(MapUtils.getString(params, "packaging_related_information", ""));
            newPackageType.setPackaging_details_type(MapUtils.getString(params, "packaging_details_type", ""));
            newPackageType.setPackaging_related_information2(MapUtils.getString(params, "packaging_related_information2", ""));
            newPackageType.setPackaging_details_type2(MapUtils.getString(params, "packaging_details_type2", ""));

            newPackageType.setDescription(MapUtils.getString(params, "description", ""));
            newPackageType.setPayload(MapUtils.getString(params, "payload", ""));

            this.packageTypeService.insert(newPackageType);
            // The success body carries only true, not the inserted entity, unlike the option
            // detail save endpoint.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("savePackageType is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, "Failed to save packageType information.")));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getPackageType(@PathVariable Long id) {
        try {
            // A null result from getById is still wrapped as success; only a thrown exception
            // leads to the 500 branch.
            PackageTypeEntity entity = this.packageTypeService.getById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("getPackageType is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> updatePackageType(@RequestBody Map<String, Object> params, @PathVariable Long id) {
        try {
            String package_type = MapUtils.getString(params, "package_type", "");
            String project_key = MapUtils.getString(params, "project_key", "");

            // This catch forwards ex.getMessage(), so on update an empty project key is reported
            // to the client as "The Project Key cannot be empty.". On save, that text is replaced
            // by a generic message.
            if (Utilities.isNullOrEmpty(project_key)) throw new RuntimeException("The Project Key cannot be empty.");
            if(StringUtils.isEmpty(package_type)){
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(Mono.just(this.buildFailedResult(500, "Package Type cannot be empty.")));
            }
            // Every field below is overwritten from the body, and an omitted key resets its field
            // to "", so updates need the complete record. project_key is replaced as well, so an
            // update can move a record to a different project.
            PackageTypeEntity entity = this.packageTypeService.getById(id);
            if (entity == null) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(Mono.just(this.buildFailedResult(500, "Package Type does not exist.")));
            }
            entity.setPackage_type(package_type);
            entity.setProject_key(project_key);
            entity.setPackage_type_agency_code(MapUtils.getString(params, "package_type_agency_code", ""));
            entity.setPackage_name(MapUtils.getString(params, "package_name", ""));
            entity.setSupplier_package_type(MapUtils.getString(params, "supplier_package_type", ""));
            entity.setQuantity_per_pack(MapUtils.getString(params, "quantity_per_pack", ""));
            entity.setQuantity_unit(MapUtils.getString(params, "quantity_unit", ""));
            entity.setType_of_marking(MapUtils.getString(params, "type_of_marking", ""));
            entity.setPackage_size(MapUtils.getString(params, "package_size", ""));
            entity.setPackage_weight(MapUtils.getString(params, "package_weight", ""));
            entity.setReturnable_container_code(MapUtils.getString(params, "returnable_container_code", ""));
            entity.setReturnable_property_code(MapUtils.getString(params, "returnable_property_code", ""));
            entity.setReturnable_container_number(MapUtils.getString(params, "returnable_container_number", ""));
            entity.setPackaging_details_type_agency_code(MapUtils.getString(params, "packaging_details_type_agency_code", ""));
            entity.setPackaging_related_information(MapUtils.getString(params, "packaging_related_information", ""));
            entity.setPackaging_details_type(MapUtils.getString(params, "packaging_details_type", ""));
            entity.setPackaging_related_information2(MapUtils.getString(params, "packaging_related_information2", ""));
            entity.setPackaging_details_type2(MapUtils.getString(params, "packaging_details_type2", ""));
            entity.setDescription(MapUtils.getString(params, "description", ""));
            entity.setPayload(MapUtils.getString(params, "payload", ""));

            this.packageTypeService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("updatePackageType is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> deletePackageType(@PathVariable Long id) {
        try {
            // Reports true whenever delete returns without throwing; the id is not looked up
            // first.
            this.packageTypeService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("deletePackageType is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * As the only constructor, it is the one Spring uses to inject the service.
     */
    public PackageTypeController(final PackageTypeService packageTypeService) {
        this.packageTypeService = packageTypeService;
    }

}

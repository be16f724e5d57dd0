/*
 * Reads and writes role permissions in the "auth" data source through MyBatis-Plus. It adds a
 * lookup by role and a shortcut save on top of the inherited CRUD methods. The two-argument save
 * builds a Permission entity from a role id and a permission string, then passes it to the
 * overriding save, which only calls the inherited one.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.zaldaria.auth.mapper.PermissionMapper;
import org.zaldaria.auth.model.Permission;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource(value = "auth")
public class PermissionService extends ServiceImpl<PermissionMapper, Permission> {
    /**
     * Query permissions by role
     *
     * @param role role
     * @return permission list
     */
    public List<Permission> selectByRole(String role) {
        return baseMapper.selectByRole(role);
    }

    /**
     * Create permission
     *
     * @param permission permission
     * @return whether the permission was saved
     */
    @Override
    public boolean save(Permission permission) {
        return super.save(permission);
    }

    /**
     * Create permission
     *
     * @param permission permission
     * @return whether the permission was saved
     */
    public boolean save(int role, String permission) {
        // Only the permission text and role id are set; every other field keeps the entity's
        // initial value.
        Permission entity = new Permission();
        entity.setPermission(permission);
        entity.setRoleId(role);
        return save(entity);
    }
}

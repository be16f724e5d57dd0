/*
 * Reads and writes roles in the "auth" data source through MyBatis-Plus, adding lookups by user id
 * and by role name that hand their arguments straight to RoleMapper. UserService calls
 * selectByUserId to attach roles to the users it loads.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.zaldaria.auth.mapper.RoleMapper;
import org.zaldaria.auth.model.Role;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource(value = "auth")
public class RoleService extends ServiceImpl<RoleMapper, Role> {

    /**
     * Query user roles by user id
     *
     * @param id user id
     * @return role list
     */
    public List<Role> selectByUserId(int id) {
        return baseMapper.selectByUserId(id);
    }

    /**
     * Insert role
     *
     * @param role role
     * @return whether the role was saved
     */
    @Override
    public boolean save(Role role) {
        return super.save(role);
    }

    /**
     * Query role by role name
     *
     * @param role role name
     * @return role
     */
    public Role getByName(String role) {
        return baseMapper.getByName(role);
    }
}

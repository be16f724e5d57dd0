/*
 * Manages the links between users and roles in the "auth" data source, naming each link by user id
 * and role name rather than by role id. Every method passes its arguments straight to
 * UserRoleRelationShipMapper, so how a duplicate or missing link is treated depends on that
 * mapper's queries. removeAllRelationShip drops every role link of one user in a single call.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.zaldaria.auth.mapper.UserRoleRelationShipMapper;
import org.zaldaria.auth.model.UserRoleRelationShip;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource(value = "auth")
public class UserRoleRelationShipService extends ServiceImpl<UserRoleRelationShipMapper, UserRoleRelationShip> {
    /**
     * Query user roles by user id and role name
     *
     * @param userId user id, role name
     * @return user role
     */
    public UserRoleRelationShip selectByUserAndRole(int userId, String role) {
        return baseMapper.selectByUserAndRole(userId, role);
    }

    /**
     * Insert user role by user id and role
     *
     * @param userId user id, role
     */
    public void addRelationShip(int userId, String role) {
        baseMapper.addRelationShip(userId, role);
    }

    /**
     * Remove user role by user id and role
     *
     * @param userId user id, role
     */
    public void removeRelationShip(int userId, String role) {
        baseMapper.removeRelationShip(userId, role);
    }

    /**
     * Remove all user roles by user id
     *
     * @param userId user id
     */
    public void removeAllRelationShip(int userId) {
        baseMapper.removeAll(userId);
    }
}

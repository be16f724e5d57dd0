/*
 * Loads and stores users in the "auth" data source through MyBatis-Plus, attaching their roles
 * from RoleService on the lookups by open id and by id. getCurrentUser turns the Spring Security
 * principal into a stored user, using the principal's name as the open id. selectListEx runs a
 * grouped, paged query and re-runs it on the last page when the requested page lies past the end.
 * getSchemas lazily builds a map from the "ro" alias to its columns.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.zaldaria.auth.mapper.UserMapper;
import org.zaldaria.auth.model.Role;
import org.zaldaria.auth.model.User;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource(value = "auth")
public class UserService extends ServiceImpl<UserMapper, UserEntity> {
    private final RoleService roleService;
    /**
     * Built on the first getSchemas call and kept for the life of the service.
     */
    private Hashtable<String, List<String>> schemas;

    public List<UserEntity> getUsersWithRole(String role) {
        return baseMapper.selectByRole(role);
    }

    public UserService(RoleService roleService) {
        this.roleService = roleService;
    }

    public long count() {
        return baseMapper.selectCount(new QueryWrapper<UserEntity>());
    }

    /**
     * Returns the user without roles; getByOpenId below also fills the role list.
     */
    public UserEntity getUserByOpenId(String openId) {
        return baseMapper.selectByOpenId(openId);
    }

    public UserEntity getByOpenId(String openId) {
        UserEntity user = baseMapper.selectByOpenId(openId);
        if (user != null) {
            List<Role> roleList = roleService.selectByUserId(user.getId());
            user.setRoles(roleList);
        }

        return user;
    }

    public UserEntity getByUserId(Integer id) {
        UserEntity user = baseMapper.selectById(id);
        if (user != null) {
            List<Role> roleList = roleService.selectByUserId(user.getId());
            user.setRoles(roleList);
        }

        return user;
    }

    public UserEntity getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Expects an authenticated request whose principal is this application's User class; any
        // other principal type makes the cast throw.
        User user = (User) authentication.getPrincipal();

        return baseMapper.selectByOpenId(user.getName());
    }

    public IPage<UserEntity> selectListEx(IPage<UserEntity> page, QueryWrapper<UserEntity> queryWrapper) {
        long currentPage = page.getCurrent();
        // Results are grouped by main.id and ro.roleStr, aliases that selectPageEx's query has to
        // define.
        queryWrapper.groupBy("main.id");
        queryWrapper.groupBy("ro.roleStr");
        IPage<UserEntity> resultPage = baseMapper.selectPageEx(page, queryWrapper);

        long pages = resultPage.getPages();
        // Example: results fill 3 pages but page 5 was asked for, so the page is moved to 3 and
        // the query runs again. With no results the page is reset to 1 and the empty first result
        // is returned. The caller's page object is changed in both cases.
        if (pages == 0){
            page.setCurrent(1);
        }
        else if (currentPage > pages && pages > 0) {
            page.setCurrent(pages);
            resultPage = baseMapper.selectPageEx(page, queryWrapper);
            return resultPage;
        }
        else {
            return resultPage;
        }

        return resultPage;
    }

    public Hashtable<String, List<String>> getSchemas() {
        if (schemas == null) {
            // Maps the "ro" alias to its single column "roleStr".
            schemas = new Hashtable<String, List<String>>();

            List<String> roleColumns = new ArrayList<String>();
            roleColumns.add("roleStr");
            schemas.put("ro", roleColumns);
        }

        return schemas;
    }

    public void update(UserEntity entity) {
        baseMapper.updateById(entity);
    }

    public int insert(UserEntity entity) {
        // Returns the inserted row count reported by the mapper.
        return baseMapper.insert(entity);
    }
}

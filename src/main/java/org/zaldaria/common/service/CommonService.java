/*
 * Generic service that delegates insert, lookup, update, delete and paged queries to the
 * BaseMapperEx passed to its constructor. Its clamping page reader queries again when the
 * requested page lies past the last one.
 */
package org.zaldaria.common.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.zaldaria.common.mapper.BaseMapperEx;
import org.springframework.web.bind.annotation.RequestBody;

public class CommonService<M extends BaseMapperEx<T>, T> extends ServiceImpl<M, T> {

    // 构造函数注入
    public CommonService(M mapper) {
        this.baseMapper = mapper;
    }

    public int insert(@RequestBody T entity) {
        return baseMapper.insert(entity);
    }

    public IPage<T> selectListPage(IPage<T> page, QueryWrapper<T> queryWrapper) {
        return baseMapper.selectPageEx(page, queryWrapper);
    }

    /**
     * Clamps an out-of-range page. For example, current page 5 with 3 pages of results sets the
     * page to 3, runs the query again and returns that last page instead of an empty one.
     */
    public IPage<T> selectListEx(IPage<T> page, QueryWrapper<T> queryWrapper) {
        long currentPage = page.getCurrent();
        IPage<T> resultPage = baseMapper.selectPageEx(page, queryWrapper);
        long pages = resultPage.getPages();

        // With zero pages the caller's page object is set to 1 and no second query runs.
        if (pages == 0) {
            page.setCurrent(1);        // 没有数据，直接跳到第一页
        } else if (currentPage > pages && pages > 0) {
            page.setCurrent(pages);    // 当前页码大于最大页码，跳到最后一页
            return baseMapper.selectPageEx(page, queryWrapper);
        }
        return resultPage;
    }

    public T selectById(Serializable id) {
        return baseMapper.selectById(id);
    }

    public List<T> selectBatchIds(Collection<? extends Serializable> idList) {
        return baseMapper.selectBatchIds(idList);
    }

    public void update(T entity) {
        baseMapper.updateById(entity);
    }

    public int remove(int id) {
        return baseMapper.deleteById(id);
    }
}

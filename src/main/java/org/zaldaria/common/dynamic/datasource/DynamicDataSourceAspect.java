/*
 * Routes calls to a chosen data source. An around advice fires on methods carrying
 * DynamicDataSource, or on any method of a class carrying it. It sets MultipleDataSource's lookup
 * key to the annotation's value, runs the call, then puts back the key of the call around it.
 */
package org.zaldaria.common.dynamic.datasource;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(1)
public class DynamicDataSourceAspect {

    @Pointcut("@annotation(org.zaldaria.common.dynamic.datasource.DynamicDataSource)")
    public void mapperMethod() {
    }

    @Pointcut("@within(org.zaldaria.common.dynamic.datasource.DynamicDataSource)")
    public void classPointCut() {
    }

    @Around("mapperMethod() || classPointCut()")
    public Object setDataSource(ProceedingJoinPoint joinPoint) throws Throwable {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // The method's own annotation is checked first, so it overrides the class's. When only the
        // class is annotated this is null, and the target object's class is consulted instead.
        // Both lookups also search interfaces, such as a mapper's behind its proxy.
        DynamicDataSource dynamicDataSource = AnnotationUtils.findAnnotation(method, DynamicDataSource.class);
        if (dynamicDataSource == null) {
            Class<?> targetCls = joinPoint.getTarget().getClass();
            dynamicDataSource = AnnotationUtils.findAnnotation(targetCls, DynamicDataSource.class);
        }
        String outerKey = MultipleDataSource.getCurrentLookupKey();
        // 设置数据源
        MultipleDataSource.setCurrentLookupKey(dynamicDataSource.value());
        // The finally restores the outer key even when the call throws, so the key set above does
        // not outlive this call.
        try {
            return joinPoint.proceed();
        } finally {
            // 清理数据源
            if (outerKey == null) {
                MultipleDataSource.clearLookupKey();
            } else {
                MultipleDataSource.setCurrentLookupKey(outerKey);
            }
        }
    }
}

/*
 * Weaves the ViReturn annotation. For each annotated method that returns a value, it adds one
 * interceptor that runs the call and then wraps any non-Result return value in Result.success.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        // A void method has nothing to wrap, so returning null adds no interceptor.
        if (method.getReturnType() == void.class) {
            return null;
        }
        return List.of(chain -> {
            chain.doChain();
            if (!(chain.getReturn() instanceof Result)) {
                chain.setReturnValue(Result.success(chain.getReturn()));
            }
        });
    }
}

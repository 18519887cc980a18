/*
 * Callback that takes an invoked method and its arguments and returns a result.
 */
package online.pritalia.unabo.extend.mapper;

import java.lang.reflect.Method;

public interface ProxyHandel {
    public Object process(Method method, Object[] args);
}

/*
 * Runs a pipeline of nodes to build a query result, and keeps a per-thread LRU cache of values
 * keyed by thread name and a sign. create sets the query and result types on the context, then
 * passes each node the context and the running result until it reaches the pipeline's last node,
 * whose result it returns. threadLocalPut and threadLocalGet share one static ThreadLocal and
 * create its cache (capacity 1000) the first time either is called on a thread.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.structure.cache.Cache;
import com.mhdt.structure.cache.LRUCache;

import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;

public class Assembler{

    private static Assembler assembler;

    /**
     * Builds the single instance on the first call; later calls return that same object.
     */
    public static Assembler instance() {
        if(assembler == null){
            assembler = new Assembler();
        }
        return assembler;
    }

    final static ThreadLocal<Cache<String,Object>> threadLocal = new ThreadLocal<>();

    public <T> T create(QueryType queryType, ResultType resultType, ChannelContext context, PipelineFactory factory){
        context.setQueryType(queryType);
        context.setResultType(resultType);
        Object result = null;
        Pipeline pipeline = factory.getPipeline();
        // Run nodes in order, keeping the last non-null result, until the pipeline's last node is reached
        for (PipelineNode pipelineNode : pipeline.nodes()) {
            Object message = pipelineNode.handel(context, result);
            // A node that returns null keeps the earlier result, so node results A, null, B
            // give B, and A, null give A.
            result = message == null ? result : message;
            if (pipeline.getLast() == pipelineNode) {
                return (T) result;
            }
        }
        // Reached only when the pipeline's last node is not among nodes(), for example when
        // the pipeline is empty.
        return null;
    }

    public void threadLocalPut(String sign,Object object){
        if(threadLocal.get() == null){
            threadLocal.set(new LRUCache(1000,60L));
        }
        // The key joins the thread name and sign with an underscore, so sign lastCommand on thread
        // main becomes main_lastCommand.
        threadLocal.get().put(String.join("_",Thread.currentThread().getName(),sign),object);
    }

    public Object threadLocalGet(String sign){
        if(threadLocal.get() == null){
            threadLocal.set(new LRUCache(1000,60L));
        }
        // Returns null when nothing was stored under this key for the current thread.
        return threadLocal.get().get(String.join("_",Thread.currentThread().getName(),sign));
    }

}

package online.pritalia.unabo.api.structure;

import java.util.List;
import java.util.Map;

/**
 * 流处理函数式查询数据
 */
public interface StreamConsumer {
    /**
     * 处理结果
     * @param key 如果 是单值操作则为本次查询单值，否则为最后一次范围结果
     * @param data 本次查询范围
     */
    void accept(Object key, List<Map<String, Object>> data);
}

package online.pritalia.unabo.nosql;

import java.util.List;
import java.util.function.Consumer;

import online.pritalia.unabo.api.QueryUpdate;
import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.condition.ConditionAble;

/**
 * 实体级别的数据查询插入操作
 * 
 *
 */
public interface QueryEntity extends ConditionAble {

	/**
	 * 指定表名
	 * 
	 * @param tableName
	 * @return
	 */
	public QueryEntity setTableName(String tableName);

	/**
	 * 只包含字段
	 * 
	 * @param fields
	 * @return
	 */
	public QueryEntity setFields(String... fields);

	/**
	 * 排除包含字段
	 * 
	 * @param fields
	 * @return
	 */
	public QueryEntity setExceptFields(String... fields);

	@Override
	public QueryUpdate addCondition(Condition condition);

	@Override
	public QueryUpdate addCondition(Consumer<List<Condition>> cons);

	/**
	 * 插入
	 * 
	 * @return
	 */
	public <T> T insert();

	/**
	 * 修改
	 * 
	 * @return
	 */
	public int update();

	/**
	 * 按指定字段更新
	 * 
	 * @param column
	 * @return
	 */
	public int updateBy(String column);

	/**
	 * 删除
	 * 
	 * @return
	 */
	public int delete();
}

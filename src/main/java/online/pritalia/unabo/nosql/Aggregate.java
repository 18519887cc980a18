package online.pritalia.unabo.nosql;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.Sorts;

import org.bson.Document;

/**
 * 针对nosql数据的聚合查询
 * 
 *
 */
public interface Aggregate {
	/**
	 * 分组
	 * 
	 * @param groups 分组列
	 * @return
	 */
	Aggregate group(String... groups);

	/**
	 * 添加一个查询条件
	 * 
	 * @param condition 条件语句
	 * @return Aggregate
	 */
	Aggregate addCondition(Condition condition);

	/**
	 * 添加一批查询条件
	 * 
	 * @param cons 条件语句
	 * @return Aggregate
	 */
	Aggregate addCondition(Consumer<List<Condition>> cons);

	/**
	 * 求平均数，组内数据
	 * 
	 * @param columns 要查询的列
	 * @return Aggregate
	 */
	Aggregate avg(String... columns);

	Aggregate max(String... columns);

	Aggregate min(String... columns);

	/**
	 * 求和。组内求和
	 * 
	 * @param columns 要查询的列
	 * @return
	 */
	Aggregate sum(String... columns);

	/**
	 * 计数。组内统计
	 * 
	 * @param columns 要查询的列
	 * @return
	 */
	Aggregate count(String... columns);

	/**
	 * 排序
	 * 
	 * @param sorts
	 * @param columns
	 * @return
	 */
	Aggregate sort(Sorts sorts, String... columns);

	/**
	 * 指定列的别名
	 * 
	 * @param alias
	 * @return
	 */
	Aggregate alias(Map<String, String> alias);

	/**
	 * 执行查询
	 * 
	 * @return
	 */
	List<Document> maps();

	/**
	 * 将聚合结果复制到新表
	 * 
	 * @param newTableName 新表名
	 * @return
	 */
	int copyTo(String newTableName);
}

package online.pritalia.unabo.nosql;

/**
 * 支持的nosql数据库类型
 */
public enum NosqlOption {
	// mongo db
	mongodb
	
	;
}

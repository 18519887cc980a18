package online.pritalia.unabo.nosql;

/**
 * nosql数据库管理器
 * 
 * @param <T> 模版类型
 */
public interface Manager<T> {
	/**
	 * 获取模版
	 * 
	 * @return
	 */
	public T getTemplate();

	/**
	 * 获取模式名
	 * 
	 * @return
	 */
	public String getSchema();

	/**
	 * 是否记录日志
	 * 
	 * @return
	 */
	public boolean isShowLog();

	/**
	 * 日志是否输出为标准格式
	 * 
	 * @return
	 */
	public boolean isLogFormat();

	/**
	 * 设置 id
	 * 
	 * @param id
	 */
	public void setId(Object id);

	/**
	 * 获取配置
	 * 
	 * @return
	 */
	public ConfigurationNosql getConfigurationNosql();

	/**
	 * 获取id
	 * 
	 * @return
	 */
	public Object getId();

	/**
	 * 获取 url
	 * 
	 * @return
	 */
	public String getUrl();

}

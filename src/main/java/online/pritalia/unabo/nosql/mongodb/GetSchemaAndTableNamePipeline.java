/*
 * Fills in the schema and table name a MongoDB operation targets. Any that are unset are taken
 * from the entity class, and the manager's schema is used when the class names none.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;

import online.pritalia.unabo.sql.factory.Unabo;

/**
 * 获取库名、表名
 */
@Deprecated
public class GetSchemaAndTableNamePipeline implements PipelineNode {
    @Override
    public Object handel(ChannelContext context, Object message) {
        if (context.getEntityClass() != null) {
            if (Validate.isNullOrEmpty(context.getSchema())) {
                String schema = Unabo.schema(context.getEntityClass());
                context.setSchema(Validate.isNullOrEmpty(schema) ? context.getManager().getSchema() : schema);
            }
            if (Validate.isNullOrEmpty(context.getTableName())) {
                context.setTableName(Unabo.tableNameByClass(context.getEntityClass()));
            }
        }

        // A dotted name such as "shop.orders" is split into schema "shop" and table "orders",
        // overriding any schema chosen above; segments after the second are dropped.
        if (context.getTableName() != null && context.getTableName().contains(".")) {
            context.setSchema(context.getTableName().split("\\.")[0]);
            context.setTableName(context.getTableName().split("\\.")[1]);
        }
        Assert.notNullOrEmpty(context.getSchema(), "schema is null or empty");
        Assert.notNullOrEmpty(context.getTableName(), "tableName is null or empty");
        return null;
    }
}

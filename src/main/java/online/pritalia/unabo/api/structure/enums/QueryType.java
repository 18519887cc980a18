/*
 * Operation kinds for a query: aggregate, read, stream, count, write and schema changes.
 */
package online.pritalia.unabo.api.structure.enums;

public enum QueryType {
    agg,aggCopyTo,
    select,stream, count,
    update,batchUpdate,insert,batchInsert,delete,batchDelete, copyTo,
    create, dropTable,dropColumn, createView, pipeline;
}

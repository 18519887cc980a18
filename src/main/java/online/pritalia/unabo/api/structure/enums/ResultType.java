/*
 * Forms a query result can be returned in, or None.
 */
package online.pritalia.unabo.api.structure.enums;

public enum ResultType {
    Object, Int, String,Bean,Beans,List,Maps,Map,
    JSONObject,Document,
    DataField, CreateView,
    None;

}

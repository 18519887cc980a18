/*
 * Works out which field names a MongoDB write or query will use and stores them as the context's
 * common fields. An explicitly set field list wins outright. Otherwise the names come from the
 * keys of a single map, the union of keys across a batch of maps, or the persistable fields of the
 * entity class, and only then from the runtime table cache. Excluded fields are then removed and
 * blank names dropped, so later pipeline nodes read one finished list.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.sql.RuntimeCache;
import online.pritalia.unabo.template.jpa.Column;
import online.pritalia.unabo.template.jpa.Id;
import online.pritalia.unabo.template.jpa.NoDB;
import online.pritalia.unabo.template.jpa.NoInsert;
import online.pritalia.unabo.template.jpa.NoUpdate;

public class CommonFieldPipeline implements PipelineNode {
    @Override
    public Object handel(ChannelContext context, Object message) {
        // An explicit field list is taken as is, with no exclusion or blank-name filtering.
        if (context.getFields() != null && !context.getFields().isEmpty()) {
            context.setCommonFields(context.getFields());
            return null;
        }
        List<String> entryFields = getEntryField(context);
        if (entryFields == null)
            entryFields = RuntimeCache.getTableFields(context);
        // 所有字段，减去排除的字段，本类只负责字段删除，如果字段不存在则无法处理
        if (null != context.getExceptFields()) {
            // This removal matches names exactly; the entity-class path has already dropped
            // exclusions ignoring case, but map keys get only this pass.
            entryFields.removeAll(context.getExceptFields());
            // An excluded "id" also drops "_id", the key MongoDB stores the primary key under, in
            // line with the id-to-_id rename done when filters are built.
            if (context.getExceptFields().contains("id")) {
                entryFields.remove("_id");
            }
        }
        context.setCommonFields(entryFields.stream().filter(filter -> !Validate.isNullOrEmpty(filter)).collect(Collectors.toList()));
        return null;
    }

    private List<String> getEntryField(ChannelContext context) {
        if (context.getMap() != null) {
            Set<String> fs = new LinkedHashSet<>(context.getMap().keySet());
            if (context.getPrimaryKey() != null)
                fs.remove(context.getPrimaryKey().getName());
            return new ArrayList<>(fs);
        }
        if (context.getMaps() != null) {
            Set<String> union = new LinkedHashSet<>();
            // For a batch the field list is the ordered union of keys, so a key present in only
            // one map still becomes a field; maps with keys {a,b} and {b,c} give [a,b,c].
            context.getMaps().forEach(map -> union.addAll(map.keySet()));
            if (context.getPrimaryKey() != null)
                union.remove(context.getPrimaryKey().getName());
            return new ArrayList<>(union);
        }
        Class<?> cls = context.getEntityClass();
        if (cls == null) {
            return null;
        }
        QueryType queryType = context.getQueryType();
        List<String> columns = new LinkedList<>();
        for (Field field : RuntimeCache.getFields(cls)) {
            if (Validate.hasAnnotation(field, NoDB.class)) {
                continue;
            }
            // Id fields are skipped on update and insert, along with fields marked NoUpdate or
            // NoInsert respectively; other query types keep them.
            if (queryType.equals(QueryType.update) && (Validate.hasAnnotation(field, NoUpdate.class)
                    || Validate.hasAnnotation(field, Id.class)
            )) {
                continue;
            }
            if (queryType.equals(QueryType.insert) && (Validate.hasAnnotation(field, NoInsert.class)
                    || Validate.hasAnnotation(field, Id.class)
            )) {
                continue;
            }
            if (context.getExceptFields() != null && context.getExceptFields().stream().anyMatch(item -> item.toLowerCase().equals(field.getName().toLowerCase()))) {
                continue;
            }
            // A non-empty Column name replaces the Java field name as the stored key.
            if (Validate.hasAnnotation(field, Column.class) && !Validate.isNullOrEmpty(field.getAnnotation(Column.class).name())) {
                columns.add(field.getAnnotation(Column.class).name());
            } else {
                columns.add(field.getName());
            }
        }
        return columns;
    }
}

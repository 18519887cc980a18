/*
 * Turns the library's condition objects into one MongoDB Bson filter and stores it on the pipeline
 * context. Each enabled condition becomes one driver filter: simple conditions by their operator,
 * composite ones by recursing into their children. The filters are then joined using each
 * condition's link to the one before it. A uniform chain becomes a single and or or, while a mixed
 * chain is grouped so that and-links bind first and the groups are or-ed together.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.ValidateSupport;
import com.mhdt.degist.Validate;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.TextSearchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.api.condition.CompositeCondition;
import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.condition.SimpleCondition;

import org.bson.BsonType;
import org.bson.conversions.Bson;

/**
 * 条件转成mongodb过滤器
 */
public class ConditionToFilter implements PipelineNode {

    ChannelContext context;

    /**
     * Returns null when the list holds no enabled condition, and handel then leaves any filter
     * already on the context in place.
     */
    public static Bson conditionToFilter(List<Condition> conditions) {
        List<Bson> filters = new ArrayList<>();
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            //过滤条件被标记为不启用
            if (!condition.isEnable()) {
                continue;
            }
            filters.add(conditionToFilter(condition));
        }
        // Links are read from the enabled conditions only, so they line up with the filters.
        conditions = conditions.stream().filter(Condition::isEnable).collect(Collectors.toList());
        if (!filters.isEmpty()) {
            // A single filter is returned bare rather than wrapped in a one-element and or or.
            if (filters.size() == 1)
                return filters.get(0);
            //所有条件过滤方式为 and
            if (conditions.stream().skip(1).allMatch(item -> item.getAssociated() == Condition.Associated.AND)) {
                return Filters.and(filters);
            } else if (conditions.stream().skip(1).allMatch(item -> item.getAssociated() == Condition.Associated.OR)) {
                return Filters.or(filters);
            } else {
                // Mixed links go through assembly, which reads each filter's link from the
                // condition at the same index.
                AssemblyResult assembly = assembly(filters, conditions);
                if (assembly.getAssociated() == Condition.Associated.AND) {
                    return Filters.and(assembly.getResult());
                } else {
                    return Filters.or(assembly.getResult());
                }
            }

        }
        return null;
    }

    @Override
    public Object handel(ChannelContext context, Object message) {
        this.context = context;
        Bson bson = conditionToFilter(context.getConditions());
        if (bson != null) context.setFilter(bson);
        return null;
    }

    /**
     * Holds the groups built by assembly and the operator that joins them; Lombok's Data generates
     * the getters the callers read.
     */
    @Data
    @EqualsAndHashCode
    static class AssemblyResult {
        List<Bson> result = new ArrayList<>();
        /**
         * assembly never changes this default, so the groups of a mixed chain are always joined
         * with or.
         */
        Condition.Associated associated = Condition.Associated.OR;
    }

    /**
     * Splits a chain with mixed links so that each run of AND-linked filters forms one and-group,
     * giving and precedence over or. For filters f0 to f3 with links OR, AND, OR: f0 closes alone
     * when its following OR link meets the next AND, f1 and f2 are and-ed when the AND link meets
     * the next OR, and the last filter closes alone, giving [f0, and(f1,f2), f3], which the caller
     * ors.
     */
    private static AssemblyResult assembly(List<Bson> filters, List<Condition> conditions) {
        List<Bson> temp = new ArrayList<>();
        AssemblyResult assemblyResult = new AssemblyResult();
        for (int i = 0; i < filters.size(); i++) {
            //当前filter
            Bson filter = filters.get(i);
            //当前过滤器的结合条件（上一个条件通过此条件跟当前条件结合）
            Condition.Associated associated = conditions.get(i).getAssociated();
            //下一个filter的 条件结合方式
            Condition.Associated next_associated = i < filters.size() - 1 ? conditions.get(i + 1).getAssociated() : null;
            // The first filter only opens the current group; its own link is never looked at.
            if (i == 0) {
                temp.add(filter);
                continue;
            }
            // An OR link always closes the open group, so this filter starts a new one.
            if (associated == Condition.Associated.OR && !temp.isEmpty()) {
                assemblyResult.result.add(compositeFilterByList(temp));
                temp.clear();
            }
            // On the last filter the open group is closed and the result returned at once.
            if (next_associated == null) {
                temp.add(filter);
                assemblyResult.result.add(compositeFilterByList(temp));
                return assemblyResult;
            }
            if (temp.size() > 0) {
                if (next_associated != null && associated != next_associated) {
                    // An OR link followed by AND closes the previous group and starts a new one
                    // with this filter; an AND link followed by OR ends an and-run, so this filter
                    // joins it before the group closes.
                    if (associated == Condition.Associated.OR) {
                        assemblyResult.result.add(compositeFilterByList(temp));
                        temp.clear();
                        temp.add(filter);
                        continue;
                    } else {
                        temp.add(filter);
                        assemblyResult.result.add(compositeFilterByList(temp));
                        temp.clear();
                        continue;
                    }
                }
            }
            // Otherwise the filter extends the open group.
            temp.add(filter);
        }
        return assemblyResult;
    }


    /**
     * One-member groups stay bare, and larger ones become an and of their members.
     */
    private static Bson compositeFilterByList(List<Bson> temp) {
        if (temp.size() == 1)
            return temp.get(0);
        Bson[] bsons = temp.toArray(new Bson[0]);
        return Filters.and(bsons);
    }


    private static Bson conditionToFilter(Condition condition) {
        if (condition instanceof SimpleCondition) {
            return processSimpleCondition((SimpleCondition) condition);
        } else if (condition instanceof CompositeCondition) {
            return processCompositeCondition((CompositeCondition) condition);
        }
        return null;
    }

    /**
     * Shared by every MATCH condition so the text search ignores case.
     */
    final static TextSearchOptions searchOptions = new TextSearchOptions().caseSensitive(false);

    @SuppressWarnings("unchecked")
    private static Bson processSimpleCondition(SimpleCondition condition) {
        // The condition object itself is renamed from "id" to MongoDB's "_id", so the change stays
        // on the caller's condition.
        if (condition.getFieldName() != null && condition.getFieldName().equals("id")) {
            condition.setFieldName("_id");
        }
        Object[] values;
        switch (condition.getCs()) {
            case EQUALS:
                return Filters.eq(condition.getFieldName(), condition.getValue());
            case NO_EQUALS:
                return Filters.ne(condition.getFieldName(), condition.getValue());
            case LT:
                return Filters.lt(condition.getFieldName(), condition.getValue());
            case LT_EQUALS:
                return Filters.lte(condition.getFieldName(), condition.getValue());
            case GT:
                return Filters.gt(condition.getFieldName(), condition.getValue());
            case GT_EQUALS:
                return Filters.gte(condition.getFieldName(), condition.getValue());
            case IN:
                // IN and NOT_IN accept a List, converted to an array, or an object array; any
                // other value type is rejected with a ValidateException.
                if (Validate.isList(condition.getValue().getClass())) {
                    List<Object> list = (List<Object>) condition.getValue();
                    return Filters.in(condition.getFieldName(), list.toArray());
                } else if (Validate.isArray(condition.getValue().getClass())) {
                    Object[] arrays = (Object[]) condition.getValue();
                    return Filters.in(condition.getFieldName(), arrays);
                } else {
                    throw new ValidateSupport.ValidateException("Non-compliant Cs.in value type, should be array or collection");
                }
            case NOT_IN:
                if (Validate.isList(condition.getValue().getClass())) {
                    List<Object> list = (List<Object>) condition.getValue();
                    return Filters.nin(condition.getFieldName(), list.toArray());
                } else if (Validate.isArray(condition.getValue().getClass())) {
                    Object[] arrays = (Object[]) condition.getValue();
                    return Filters.nin(condition.getFieldName(), arrays);
                } else {
                    throw new ValidateSupport.ValidateException("Non-compliant Cs.not_in value type, should be array or collection");
                }
            case MATCH:
                // The text operator searches the collection's text index rather than a named
                // field, so the condition's field name is not used here.
                return Filters.text(condition.getValue().toString(), searchOptions);
            case CONTAINS:
                // Each pattern operator compiles a case-insensitive regex with the value quoted as
                // literal text; for value "ab" CONTAINS gives "^.*\Qab\E.*$" and START_WITH gives
                // "^\Qab\E.*$".
                return Filters.regex(condition.getFieldName(), Pattern.compile("^.*" + Pattern.quote(String.valueOf(condition.getValue())) + ".*$", Pattern.CASE_INSENSITIVE));
            case NO_CONTAINS:
                // The negative lookahead is tried before every character, so a string matches only
                // if the value begins nowhere inside it.
                return Filters.regex(condition.getFieldName(), Pattern.compile("^((?!" + Pattern.quote(String.valueOf(condition.getValue())) + ").)*$", Pattern.CASE_INSENSITIVE));
            case START_WITH:
                return Filters.regex(condition.getFieldName(), Pattern.compile("^" + Pattern.quote(String.valueOf(condition.getValue())) + ".*$", Pattern.CASE_INSENSITIVE));
            case END_WITH:
                return Filters.regex(condition.getFieldName(), Pattern.compile("^.*" + Pattern.quote(String.valueOf(condition.getValue())) + "$", Pattern.CASE_INSENSITIVE));
            case NO_START_WITH:
                return Filters.regex(condition.getFieldName(), Pattern.compile("^(?!" + Pattern.quote(String.valueOf(condition.getValue())) + ").*$", Pattern.CASE_INSENSITIVE));
            case NO_END_WITH:
                // A lookbehind at the end of the input matches when the text does not finish with
                // the value.
                return Filters.regex(condition.getFieldName(), Pattern.compile("(?<!" + Pattern.quote(String.valueOf(condition.getValue())) + ")$", Pattern.CASE_INSENSITIVE));
            case IS_NULL:
                // Matching on BSON type null hits only fields stored as null, not missing ones;
                // the nor in IS_NOT_NULL therefore also matches documents that lack the field.
                return Filters.type(condition.getFieldName(), BsonType.NULL);
            case IS_NOT_NULL:
                return Filters.nor(Filters.type(condition.getFieldName(), BsonType.NULL));
            case IS_EXISTS:
                return Filters.exists(condition.getFieldName());
            case IS_NOT_EXISTS:
                return Filters.exists(condition.getFieldName(), false);
            case IS_EMPTY:
                return Filters.eq(condition.getFieldName(), "");
            case IS_NOT_EMPTY:
                return Filters.ne(condition.getFieldName(), "");
            case BETWEEN:
                // BETWEEN takes a List or object array and uses its first two elements as
                // inclusive bounds, so [10, 20] matches 10 through 20.
                values = condition.getValue() instanceof List ? ((List<Object>) condition.getValue()).toArray(new Object[0]) : (Object[]) condition.getValue();
                return Filters.and(Filters.gte(condition.getFieldName(), values[0]), Filters.lte(condition.getFieldName(), values[1]));
            case NOT_BETWEEN:
                // The negation of BETWEEN: values outside [a, b] match, the bounds do not, and, as
                // with NO_EQUALS and NOT_IN, so do documents without the field.
                values = condition.getValue() instanceof List ? ((List<Object>) condition.getValue()).toArray(new Object[0]) : (Object[]) condition.getValue();
                return Filters.nor(Filters.and(Filters.gte(condition.getFieldName(), values[0]), Filters.lte(condition.getFieldName(), values[1])));
            default:
                throw new UnaboQueryException("Type of condition not implemented：" + condition.getCs());
        }
    }

    /**
     * Converts a group's enabled children recursively and joins them with the same
     * uniform-or-mixed rule as the top-level list. Unlike that version it has no single-filter
     * shortcut, so a lone child is still wrapped in an and or or.
     */
    private static Bson processCompositeCondition(CompositeCondition condition) {
        List<Bson> filters = new ArrayList<>();
        for (Condition c : condition.getConditions()) {
            //被标记为不启用则跳过
            if (!c.isEnable()) {
                continue;
            }
            if (c instanceof SimpleCondition) {
                filters.add(processSimpleCondition((SimpleCondition) c));
            } else {
                filters.add(processCompositeCondition((CompositeCondition) c));

            }
        }
        //所有条件过滤方式为 and
        List<Condition> conditions = condition.getConditions().stream().filter(Condition::isEnable).collect(Collectors.toList());
        if (conditions.stream().skip(1).allMatch(item -> item.getAssociated() == Condition.Associated.AND)) {
            return Filters.and(filters);
        } else if (conditions.stream().skip(1).allMatch(item -> item.getAssociated() == Condition.Associated.OR)) {
            return Filters.or(filters);
        } else {
            AssemblyResult assembly = assembly(filters, conditions);
            if (assembly.getAssociated() == Condition.Associated.AND) {
                return Filters.and(assembly.getResult());
            } else {
                return Filters.or(assembly.getResult());
            }
        }
    }

}

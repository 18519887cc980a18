/*
 * Operators of a simple condition. IN and NOT_IN take a list or an array, BETWEEN and NOT_BETWEEN
 * take two bounds the same way, MATCH searches the text index, and the IS_ operators read no
 * value.
 */
package online.pritalia.unabo.api.condition;

public enum Cs {
    EQUALS, NO_EQUALS, LT, LT_EQUALS, GT, GT_EQUALS,
    IN, NOT_IN, MATCH,
    CONTAINS, NO_CONTAINS, START_WITH, END_WITH, NO_START_WITH, NO_END_WITH,
    IS_NULL, IS_NOT_NULL, IS_EXISTS, IS_NOT_EXISTS, IS_EMPTY, IS_NOT_EMPTY,
    BETWEEN, NOT_BETWEEN
}

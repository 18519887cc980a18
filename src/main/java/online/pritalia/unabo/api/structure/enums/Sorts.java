/*
 * Sort directions: ascending or descending.
 */
package online.pritalia.unabo.api.structure.enums;

public enum Sorts {
    ASC, DESC;
}

/*
 * A filter condition. A disabled condition is skipped, and each condition's link says how it
 * joins the one before it; the first condition's link is not read.
 */
package online.pritalia.unabo.api.condition;

import lombok.Data;

@Data
public abstract class Condition {

    public enum Associated {
        AND, OR
    }

    private boolean enable = true;

    private Associated associated = Associated.AND;
}

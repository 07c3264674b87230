/*
 * Builds an SQL selection from clauses added one call at a time, with their arguments kept in call
 * order; both getters return null while nothing was added.
 */
package lib.core.data.db.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins WHERE clauses with AND and collects their ? arguments in order.
 */
public class QueryBuilder {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public QueryBuilder where(String clause, String... clauseArgs) {
        if (selection.length() > 0)
            selection.append(" AND ");
        // Each clause is wrapped in parentheses so an OR inside it cannot bind across the AND:
        // where("a=?","1").where("b=? OR c=?","2","3") gives (a=?) AND (b=? OR c=?) with args 1,
        // 2, 3.
        selection.append('(').append(clause).append(')');
        for (String arg : clauseArgs)
            args.add(arg);
        return this;
    }

    public String getSelection() {
        return selection.length() == 0 ? null : selection.toString();
    }

    public String[] getSelectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }
}

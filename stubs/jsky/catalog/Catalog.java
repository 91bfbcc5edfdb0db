// Stands in for JSky's catalogue interface (jsky.catalog.Catalog), which no registry serves:
// only the members this project calls.
package jsky.catalog;

import java.io.IOException;

/**
 * A star catalogue that answers queries.
 */
public interface Catalog {

    /** The name the catalogue is listed under. */
    String getName();

    /** Runs the query and returns its result, a TableQueryResult for a table catalogue. */
    QueryResult query(QueryArgs queryArgs) throws IOException;
}

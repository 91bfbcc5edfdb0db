// Stands in for JSky's jsky.catalog.QueryResult, which no registry serves.
package jsky.catalog;

/**
 * The result of a catalogue query.
 */
public interface QueryResult {
}

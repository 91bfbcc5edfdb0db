// Stands in for JSky's jsky.catalog.SearchCondition, which no registry serves. The project only
// names the type and prints conditions, and never creates one.
package jsky.catalog;

/**
 * A condition on one catalogue parameter; toString gives "name=value".
 */
public interface SearchCondition {
}

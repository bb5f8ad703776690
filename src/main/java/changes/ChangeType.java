/*
 * Two-valued enum marking whether something was added or removed.
 */
package changes;

public enum ChangeType {
    Add, Remove
}

/*
 * Write-only view of a value store, used to set named JSON values.
 */
package datapoints;

public interface DataPointSource {
    void set(String name, json.JsonElement value);
}

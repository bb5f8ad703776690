/*
 * Parses a JSON array of dated batches and picks the batch that applies on a given day. A null
 * array gives an empty schedule.
 */
package rotation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Batches of URLs by day, from [{"day": yyyymmdd, "id": n, "items": [urls]}]. */
public final class RotationSchedule {
    private final List<RotationEntry> entries = new ArrayList<>();

    public RotationSchedule() {
    }

    public RotationSchedule(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            final JSONObject entry = json.optJSONObject(i);
            final JSONArray urls = entry.optJSONArray("items");
            final String[] items = new String[urls == null ? 0 : urls.length()];
            for (int j = 0; j < items.length; j++) items[j] = urls.optString(j);
            // optInt turns a missing day or id into 0.
            entries.add(new RotationEntry(entry.optInt("day"), entry.optInt("id"), items));
        }
    }

    /** The entry with the latest day not after day, else null. */
    public RotationEntry entryForDay(int day) {
        RotationEntry found = null;
        for (RotationEntry entry : entries)
            if (entry.day <= day && (found == null || entry.day > found.day)) found = entry;
        return found;
    }
}

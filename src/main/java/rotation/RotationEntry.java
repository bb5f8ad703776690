/*
 * One day's batch from a RotationSchedule. day is package-private so that only the schedule
 * compares it. items() returns the stored array itself.
 */
package rotation;

public final class RotationEntry {
    final int day;
    private final int id;
    private final String[] items;

    RotationEntry(int day, int id, String[] items) {
        this.day = day;
        this.id = id;
        this.items = items;
    }

    public int id() {
        return id;
    }

    public String[] items() {
        return items;
    }
}

/*
 * Picks map entries for removeIf by their age against now. Kind 0 reads the value as a Long
 * timestamp that expires after 1000 ms, and any other kind reads a long array whose first element
 * expires after 30000 ms.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryFilter implements Predicate {
    public final long now;

    public final byte kind;

    public ExpiredEntryFilter(long now, byte kind) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public boolean test(Object entry) {
        switch (kind) {
            case 0:
                Map.Entry e = (Map.Entry) entry;
                return now - (Long) e.getValue() >= 1000;
            default:
                Map.Entry d = (Map.Entry) entry;
                return now - ((long[]) d.getValue())[0] >= 30000;
        }
    }
}

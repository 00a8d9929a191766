/*
 * Picks map entries for removeIf by their age against now. Kind 0 reads the value as a Long
 * timestamp that expires after 1000 ms, and any other kind reads a long array whose first element
 * expires after 30000 ms.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryFilter implements Predicate<Map.Entry<String, ?>> {
    public final long now;

    public final byte kind;

    public ExpiredEntryFilter(long now, byte kind) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public boolean test(Map.Entry<String, ?> entry) {
        switch (kind) {
            case 0:
                return now - (Long) entry.getValue() >= 1000;
            default:
                return now - ((long[]) entry.getValue())[0] >= 30000;
        }
    }
}

/* Stand-in for Paper's PersistentDataType: only what vinfectio and the stand-in console call. */
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Long> LONG = new PersistentDataType<>(Long.class);

    final Class<T> type;
    private PersistentDataType(Class<T> type) { this.type = type; }
}

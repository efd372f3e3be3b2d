/*
 * Describes the skin service used by the plugin. Callers request a stage, retry after failures,
 * drop a player's state, read a status line and close it. `disabled` gives an implementation that
 * does nothing except report status.
 */
package ru.bradedor.vinfectio;

import java.util.function.Supplier;

import org.bukkit.entity.Player;

import ru.bradedor.vinfectio.model.Infection;

public interface Skins extends AutoCloseable {
    void refresh(Player player, Infection.Stage stage);

    void retryIfNeeded(Player player, Infection.Stage stage, long now);

    void forget(Player player);

    /**
     * The default does nothing, so implementations without timed retries need not override it.
     */
    default void tick(long now) {
    }

    String status(Player player);

    @Override
    void close();

    /**
     * The supplier is called on each status request, so the text can change while the plugin runs.
     */
    static Skins disabled(Supplier<String> status) {
        return new Skins() {
            @Override
            public void refresh(Player player, Infection.Stage stage) {
            }

            @Override
            public void retryIfNeeded(Player player, Infection.Stage stage, long now) {
            }

            @Override
            public void forget(Player player) {
            }

            @Override
            public String status(Player player) {
                return status.get();
            }

            @Override
            public void close() {
            }
        };
    }
}

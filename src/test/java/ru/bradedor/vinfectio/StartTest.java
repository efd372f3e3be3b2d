/*
 * Checks start-up and persistence: the first start creates the config, language files and overlays
 * folder, data written in one run is read back after restart, 60 saved stages load twice, and a
 * malformed infections.yml stops the plugin without touching the files.
 */
package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    @Test
    void startWritesItsFilesAndASecondStartReadsBackWhatTheFirstWrote() throws Exception {
        start();
        assertTrue(output.contains("[INFO] [vinfectio] vinfectio enabled. Infections: 0, infected players: 0"));
        for (String name : List.of("config.yml", "lang/en.yml", "lang/ru.yml", "overlays")) assertTrue(Files.exists(data(name)), name);
        assertTrue(run("/infect").contains("[console] Usage: /infect <player> <infection> <stage>"));

        server.stop();
        // Steve is infected with cold stage 2 before restart; the second enable must report one
        // infection, one infected player and the same stage.
        start(COLD);
        run("/infect Steve cold 2");
        restart();
        assertTrue(output.contains("[INFO] [vinfectio] vinfectio enabled. Infections: 1, infected players: 1"));
        assertTrue(run("/vinfectio status Steve").contains("[console] Common Cold, stage 2"));
    }

    @Test
    void sixtyStagesLoadAgainAfterTheyWereSaved() throws Exception {
        StringBuilder infections = new StringBuilder("schema-version: 1\ninfections:\n");
        for (int infection = 0; infection < 6; infection++) {
            infections.append("  i").append(infection).append(": {name: I").append(infection).append(", stages: {");
            // Builds six infections of ten stages each, 60 in all, with quoted keys; the first
            // line reads i0: {name: I0, stages: {'1': {name: S}, '2': {name: S}, ...}}.
            for (int stage = 1; stage <= 10; stage++) infections.append(stage == 1 ? "" : ", ").append("'").append(stage).append("': {name: S}");
            infections.append("}}\n");
        }
        start(infections.toString());
        restart();
        // One enable line comes from start and one from restart, both counting 6 infections.
        assertEquals(2, output.stream().filter(line -> line.contains("vinfectio enabled. Infections: 6")).count());
        assertTrue(run("/vinfectio").contains("[console] Open the menu in game."));
    }

    @Test
    void aMalformedInfectionsFileDisablesThePluginAndIsLeftAsItWas() throws Exception {
        // An unclosed flow sequence, so the YAML cannot be parsed.
        byte[] malformed = "infections: [flu\n  name: :\n".getBytes();
        Files.createDirectories(data(""));
        Files.write(data("infections.yml"), malformed);
        start();
        assertTrue(output.stream().anyMatch(line -> line.startsWith("[SEVERE] [vinfectio] Could not load vinfectio; the original data files were left unchanged")));
        assertFalse(server.pluginManager.isPluginEnabled("vinfectio"));
        server.stop();
        // The malformed bytes are unchanged after stop, and no players.yml was created.
        assertArrayEquals(malformed, Files.readAllBytes(data("infections.yml")));
        assertFalse(Files.exists(data("players.yml")));
    }
}

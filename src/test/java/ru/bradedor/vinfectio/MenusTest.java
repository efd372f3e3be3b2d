package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MenusTest extends ServerTest {
    @Test
    void infectionsAreCreatedRenamedToggledAndDeletedWithTheirPatientsCured() throws Exception {
        start(COLD);
        run("as Steve /vi", "click Steve 48");
        String home = run("chat Steve Flu");
        assertTrue(home.contains("[Steve] Saved.") && home.contains(" 1 Flu | Stages: 1 | Transmission: enabled"), home);
        run("click Steve 1", "click Steve 10");
        assertTrue(run("chat Steve Common Cold").contains("An infection with this name already exists. Try again or type cancel."));
        assertTrue(run("chat Steve Bird Flu").contains("10 Name: Bird Flu"));
        assertTrue(run("click Steve 12").contains("12 Transmission: disabled"));
        assertTrue(Files.readString(data("infections.yml")).contains("contagious: false"));
        run("/infect Steve \"Bird Flu\" 1", "click Steve 16");
        assertTrue(run("click Steve 30").contains("menu vinfectio: infections"));
        assertEquals(1, plugin().definitions().size());
        assertTrue(run("/vinfectio status Steve").contains("This player is healthy."));

        assertTrue(run("as Steve /vi", "click Steve 50").contains("50 Server transmission: disabled"));
        assertTrue(Files.readString(data("config.yml")).contains("transmission-enabled: false"));
    }

    @Test
    void stagesAreAddedUpToTenNamedTimedAndTheLastDeleted() throws Exception {
        start(COLD);
        run("/infect Steve cold 2", "as Steve /vi", "click Steve 0");
        for (int stage = 3; stage <= 10; stage++) {
            assertTrue(run("click Steve 46").contains("menu vinfectio: stage " + stage));
            run("click Steve 49");
        }
        String settings = run("as Steve /vi", "click Steve 0");
        assertTrue(settings.contains("36 10. Stage 10") && !settings.contains("46 Add stage"), settings);
        run("click Steve 28", "click Steve 10");
        assertTrue(run("chat Steve Chills").contains("10 Name: Chills"));
        run("click Steve 12");
        assertTrue(run("chat Steve 500ms").contains("Use at least 1s, or 0. Try again or type cancel."));
        assertTrue(run("chat Steve 1m30s").contains("12 Duration: 90s"));
        run("click Steve 12");
        assertTrue(run("chat Steve 0").contains("12 Duration: 0 (manual)"));
        assertEquals(0, plugin().definitions().get("cold").stages.get(1).duration);

        run("/infect Steve cold 10", "click Steve 49", "click Steve 52");
        assertTrue(run("click Steve 30").contains("35 9. Stage 9"));
        assertEquals(9, plugin().patients().get(server.player("Steve").getUniqueId()).stage);
    }

    @Test
    void aPromptIsLeftWithCancelAndExpires() throws Exception {
        start(COLD);
        run("as Steve /vi", "click Steve 48");
        assertTrue(run("chat Steve cancel").contains("menu vinfectio: infections"));
        run("click Steve 48");
        assertTrue(run("chat Steve отмена").contains("menu vinfectio: infections"));
        run("click Steve 48");
        assertTrue(run("as Steve /vinfectio cancel").contains("menu vinfectio: infections"));
        assertTrue(run("chat Steve Flu").contains("<Steve> Flu"), "no prompt is left");

        run("click Steve 48");
        server.run(() -> plugin().menus().expirePrompts(System.currentTimeMillis() + 181_000));
        assertTrue(output.contains("[Steve] The input timed out; open /vinfectio again."));
        assertFalse(run("chat Steve Flu").contains("Saved."));
        assertEquals(1, plugin().definitions().size());
    }
}

package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {
    @Test
    void infectByNameOrIdShowsTheStatusAndCures() throws Exception {
        start(COLD);
        assertTrue(run("/infect Steve \"Common Cold\" 2").contains("[console] Steve: Common Cold, stage 2."));
        assertTrue(run("as Steve /infect Steve cold 1").contains("[Steve] Steve: Common Cold, stage 1."));
        String status = run("/vinfectio status Steve");
        assertTrue(status.contains("[console] Common Cold, stage 1\n[console] Skin: "), status);
        assertTrue(run("/uninfect Steve").contains("[console] Player cured: Steve"));
        assertTrue(run("/uninfect Steve").contains("This player is not infected."));
        assertTrue(run("/vinfectio status Steve").contains("[console] This player is healthy."));
    }

    @Test
    void infectRefusesWhatDoesNotExist() throws Exception {
        start(COLD);
        assertTrue(run("/infect Bob cold 1").contains("Player not found: they must have joined the server at least once."));
        assertTrue(run("/infect Steve Flu 1").contains("Infection not found; create it with /vinfectio."));
        assertTrue(run("/infect Steve cold 3").contains("The value must be from 1.0 to 2.0."));
        assertTrue(run("/infect Steve \"Common Cold 1").contains("Close the quotes around the infection name."));
        assertTrue(run("/infect Steve Common Cold 1").contains("Usage: /infect <player> <infection> <stage>"));
        run("quit Steve");
        assertTrue(run("/infect Steve cold 1").contains("[console] Steve: Common Cold, stage 1."), "a player who joined before");
    }

    @Test
    void tabCompletesPlayersThenQuotedNamesThenStages() throws Exception {
        start(COLD);
        assertEquals("tab: [Steve]", run("tab console /infect St"));
        assertEquals("tab: [\"Common Cold\"]", run("tab console /infect Steve Com"));
        assertEquals("tab: [Cold\"]", run("tab console /infect Steve \"Common Co"));
        assertEquals("tab: [1, 2]", run("tab Steve /infect Steve \"Common Cold\" "));
        assertEquals("tab: [en, ru]", run("tab console /vinfectio lang "));
    }

    @Test
    void withoutTheAdminPermissionEverythingIsRefused() throws Exception {
        start(COLD);
        run("join Alex");
        assertTrue(run("as Alex /vi").contains("[Alex] You do not have permission."));
        assertTrue(run("as Alex /infect Steve cold 1").contains("[Alex] You do not have permission."));
        assertEquals("tab: []", run("tab Alex /infect "));
        assertTrue(run("/vinfectio status Steve").contains("healthy"));
    }

    @Test
    void theLanguageIsSwitchedSavedAndKeptAfterARestart() throws Exception {
        start(COLD);
        assertTrue(run("/vinfectio language ru").contains("[console] Язык изменён."));
        assertTrue(Files.readString(data("config.yml")).contains("language: ru"));
        assertTrue(run("/vinfectio language de").contains("Неподдерживаемый язык: de. Используйте en или ru."));
        assertTrue(run("/vinfectio lang").contains("[console] Текущий язык: ru"));
        restart();
        run("join Steve op");
        assertTrue(run("as Steve /vi").contains("[Steve] menu vinfectio: инфекции"));
        assertTrue(run("click Steve 0", "click Steve 27", "click Steve 16").contains("menu vinfectio: PNG-наложения, тонкие"));
    }

    @Test
    void reloadReadsTheEditedFiles() throws Exception {
        start(COLD);
        Files.writeString(data("infections.yml"), COLD.replace("Common Cold", "Head Cold"));
        Files.writeString(data("lang/en.yml"), Files.readString(data("lang/en.yml"))
                .replace("admin-menus-create-infection: \"Create infection\"", "admin-menus-create-infection: \"New disease\""));
        assertTrue(run("/vinfectio reload").contains("[console] Configuration and infections reloaded."));
        String menu = run("as Steve /vi");
        assertTrue(menu.contains(" 0 Head Cold | Stages: 2") && menu.contains("48 New disease"), menu);
    }
}

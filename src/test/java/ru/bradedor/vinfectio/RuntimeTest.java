package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuntimeTest extends ServerTest {
    static final String TIMED_FLU = """
            schema-version: 1
            infections:
              flu:
                name: Flu
                sneeze: {enabled: false}
                stages:
                  '1': {name: Cough, duration-ms: 2000}
                  '2':
                    name: Fever
                    effects:
                      fast: {type: minecraft:speed, level: 2, permanent: false, chance: 100.0, interval-ms: 2000, duration-ms: 1000}
                      alex: {type: minecraft:nausea, level: 1, target-player: Alex}
            """;

    @Test
    void aPatientMovesOnWithTimeIsToldAndIsSaved() throws Exception {
        start(TIMED_FLU);
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("notify-player: false", "notify-player: true"));
        run("/vinfectio reload", "/infect Steve flu 1");
        assertTrue(waitFor("[Steve] [vinfectio] Flu has reached stage 2.", 4));
        assertTrue(run("/vinfectio status Steve").contains("Flu, stage 2"));
        run("quit Steve");
        assertTrue(Files.readString(data("players.yml")).contains("stage: 2"));
    }

    @Test
    void timeOfflineAndWhileTheServerIsDownCounts() throws Exception {
        start(TIMED_FLU);
        run("/infect Steve flu 1", "quit Steve");
        server.stop();
        assertTrue(Files.readString(data("players.yml")).contains("stage: 1"));
        Thread.sleep(2_200);
        start();
        run("join Steve op");
        server.waitTicks(45);
        assertTrue(run("/vinfectio status Steve").contains("Flu, stage 2"));
        assertTrue(Files.readString(data("players.yml")).contains("stage: 2"));
    }

    @Test
    void effectsChosenInTheMenuAreGivenAndTakenBack() throws Exception {
        start(FLU);
        run("as Steve /vi", "click Steve 0", "click Steve 27", "click Steve 28", "click Steve 48");
        assertTrue(run("click Steve 13").contains("menu vinfectio: effect settings"));
        run("click Steve 10", "chat Steve 2", "/infect Steve flu 1");
        assertTrue(run("look Steve").contains("slowness 2"));
        run("do Steve drink-milk");
        assertTrue(lookUntil("Steve", "slowness 2", 1.5).contains("slowness 2"), "given again after milk");
        run("/uninfect Steve");
        assertFalse(run("look Steve").contains("slowness"));
    }

    @Test
    void aStrongerChanceEffectLeavesTheEarlierOneAsItWas() throws Exception {
        start(TIMED_FLU);
        run("join Alex", "effect Steve speed 60 1", "/infect Steve flu 2", "/infect Alex flu 2");
        assertTrue(lookUntil("Steve", "speed 2", 4).contains("speed 2"));
        String after = lookUntil("Steve", "speed 1", 3);
        assertTrue(after.matches("(?s).*speed 1 5[0-9]\\.\\d+s particles icon.*"), after);
        assertFalse(after.contains("nausea"));
        assertTrue(run("look Alex").contains("nausea 1"));
    }

    @Test
    void sneezesInfectOnlyThoseInReachAndSight() throws Exception {
        start(TIMED_FLU.replace("sneeze: {enabled: false}", "sneeze: {interval-ms: 1000, chance: 100.0, transmission-chance: 100.0, radius: 4.0}"));
        run("join Near", "join Walled", "join Far", "join Spectator", "join Immune vinfectio.immune",
                "move Near -0.5 64 3", "move Walled 3 64 0.5", "block 2 65 0 minecraft:stone", "move Far 6 64 0.5",
                "move Spectator 0.5 64 -2", "gamemode Spectator spectator", "move Immune -2 64 0.5", "/infect Steve flu 1");
        assertTrue(waitFor("particles SNEEZE x12 at 0.50 65.62 0.50", 5));
        server.waitTicks(2);
        assertTrue(run("/vinfectio status Near").contains("Flu, stage 1"));
        run("/uninfect Near", "quit Near");
        server.waitTicks(60);
        for (String name : List.of("Walled", "Far", "Spectator", "Immune")) assertTrue(run("/vinfectio status " + name).contains("healthy"), name);

        run("as Steve /vi", "click Steve 50", "join Late", "move Late 0.5 64 2");
        server.waitTicks(50);
        assertTrue(run("/vinfectio status Late").contains("healthy"), "server-wide transmission off");
        run("click Steve 0", "click Steve 12", "as Steve /vi", "click Steve 50");
        server.waitTicks(50);
        assertTrue(run("/vinfectio status Late").contains("healthy"), "the infection's transmission off");
        run("click Steve 0", "click Steve 12");
        server.waitTicks(50);
        assertTrue(run("/vinfectio status Late").contains("Flu, stage 1"));
    }

    @Test
    void particleRulesAreSetInTheMenuAndShownAtThePatient() throws Exception {
        start(FLU);
        run("as Steve /vi", "click Steve 0", "click Steve 27", "click Steve 30", "click Steve 48");
        assertTrue(run("click Steve 1").contains("10 Type: DUST"));
        run("click Steve 12", "chat Steve 1s", "click Steve 30");
        assertTrue(run("chat Steve #55aa33").contains("Colour and size: #55aa33,1 Try again or type cancel."));
        assertTrue(run("chat Steve #55AA33,2").contains("30 Data: #55AA33,2"));
        String preview = "particles DUST x8 at 0.50 65.00 0.50 spread 0.30 0.30 0.30 speed 0.01 data DustOptions[color=#55aa33, size=2.0]";
        assertTrue(run("click Steve 32").contains(preview));
        run("/infect Steve flu 1");
        output.clear();
        server.waitTicks(100);
        assertTrue(output.stream().filter(preview::equals).count() >= 2, String.join("\n", output));
    }

    @Test
    void theDeadHaveNoSymptomsCatchNothingAndGetTheStageBackAtRespawn() throws Exception {
        start(FLU.replace("sneeze: {enabled: false}", "sneeze: {interval-ms: 1000, chance: 100.0, transmission-chance: 100.0, radius: 4.0}")
                .replace("{name: Cough}", "{name: Cough, effects: {slow: {type: minecraft:slowness, level: 1}}, special: {flight: {enabled: true}}}"));
        run("/infect Steve flu 1", "join Alex", "move Alex 0.5 64 2", "hurt Alex fall 25", "die Steve");
        assertTrue(run("look Steve").contains("dead, health 0.0, fire 0 ticks, allow-flight false, flying false, velocity 0.000 0.000 0.000, effects []"));
        run("respawn Steve");
        server.waitTicks(50);
        assertTrue(run("/vinfectio status Alex").contains("healthy"), "not infected while dead");
        assertTrue(run("look Steve").matches("(?s).*, health 20.0, fire 0 ticks, allow-flight true, .*effects \\[slowness 1 .*"));
        run("respawn Alex");
        server.waitTicks(50);
        assertTrue(run("/vinfectio status Alex").contains("Flu, stage 1"));
    }
}

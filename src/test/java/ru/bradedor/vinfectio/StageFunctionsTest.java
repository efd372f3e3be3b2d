/*
 * Checks the stage's additional functions: functions starts the plugin with flu, opens that menu
 * at a slot and runs the configuring clicks and chat lines; each test then infects Steve and
 * probes the effect with console commands, with uninfected Alex as the control where needed.
 */
package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StageFunctionsTest extends ServerTest {
    /** Opens the stage's additional functions, then the function at the slot. */
    String functions(int slot, String... lines) throws Exception {
        start(FLU);
        run("as Steve /vi", "click Steve 0", "click Steve 27", "click Steve 40", "click Steve " + slot);
        return run(lines);
    }

    @Test
    void sunlightBurnsInTheDayUnderOpenSkyWithoutProtection() throws Exception {
        functions(10, "click Steve 0", "click Steve 12", "chat Steve 3");
        run("/infect Steve flu 1");
        // The regex expects a fire time of 100 to 199 ticks, and the chat value 3 shows up as 3.00
        // damage per fire tick.
        assertTrue(run("look Steve").matches("(?s).*fire 1[0-9]{2} ticks.*"));
        assertTrue(run("hurt Steve fire_tick 1").contains("Steve takes 3.00 damage"));
        run("/uninfect Steve");
        assertTrue(run("look Steve").contains("fire 0 ticks"), "the fire ends with the symptom");
        // Each pair sets up one shelter and then undoes it: a helmet, rain, night at time 18000,
        // or glass above the player; with any one of them in place, no fire starts.
        for (String[] shelter : List.of(new String[]{"wear Steve iron_helmet", "wear Steve none"}, new String[]{"weather rain", "weather clear"},
                new String[]{"time 18000", "time 6000"}, new String[]{"block 0 70 0 minecraft:glass", "block 0 70 0 minecraft:air"})) {
            run(shelter[0], "/infect Steve flu 1", "wait 1.1");
            assertTrue(run("look Steve").contains("fire 0 ticks"), shelter[0]);
            run("/uninfect Steve", shelter[1]);
        }
    }

    @Test
    void blockedActionsAreRefusedAndOpposingMovementPushesBack() throws Exception {
        functions(12, "click Steve 0", "click Steve 10", "click Steve 30");
        // Ten slots are switched on and ten actions are checked below; Alex, not infected, shows
        // each refusal comes from the stage.
        for (int slot : new int[]{10, 14, 15, 16, 17, 18, 19, 20, 21, 22}) run("click Steve " + slot);
        run("join Alex", "/infect Steve flu 1");
        for (String action : List.of("jump", "sneak", "sprint", "drop", "swap", "hotbar", "use", "attack", "inventory", "break 0 63 0")) {
            assertTrue(run("do Steve " + action).contains(": refused"), action);
            assertTrue(run("do Alex " + action).contains(": allowed"), action);
        }
        run("press Steve w");
        // While W is held, the move from z 0.5 to 1.5 at yaw 0 is undone, but a move along x is
        // kept.
        assertTrue(run("move Steve 0.5 64 1.5 0").contains("Steve is at 0.50 64.00 0.50"), "forward is blocked");
        assertTrue(run("move Steve 1.5 64 0.5 0").contains("Steve is at 1.50 64.00 0.50"), "sideways passes");
        run("press Steve s");
        // Holding S instead yields a velocity of +0.32 along z, pushing against the held key.
        assertTrue(lookUntil("Steve", "velocity -0.000 0.000 0.320", 0.5).contains("velocity -0.000 0.000 0.320"), "pushed against S");
    }

    @Test
    void smiteAndBaneOfArthropodsHitHarder() throws Exception {
        functions(14, "click Steve 0", "click Steve 10", "chat Steve 2");
        run("join Alex", "/infect Steve flu 1", "hold Alex iron_sword smite 5");
        // With a 6 damage hit, Smite V adds 10 and Bane of Arthropods II adds 5; an unenchanted
        // sword deals the plain 6.
        assertTrue(run("hit Steve by Alex 6").contains("Steve takes 16.00 damage"));
        run("hold Alex iron_sword bane_of_arthropods 2");
        assertTrue(run("hit Steve by Alex 6").contains("Steve takes 11.00 damage"));
        run("hold Alex iron_sword");
        assertTrue(run("hit Steve by Alex 6").contains("Steve takes 6.00 damage"));
    }

    @Test
    void limitedFlightIsCappedRunsOutIntoACooldownAndLandsSafely() throws Exception {
        // The chat values set a 5-block height cap, 2 s of flight and a 3 s cooldown, which the
        // checks below match.
        functions(28, "click Steve 0", "click Steve 10", "click Steve 12", "chat Steve 5", "click Steve 14", "chat Steve 2s", "click Steve 16", "chat Steve 3s");
        run("/infect Steve flu 1");
        assertTrue(run("look Steve").contains("allow-flight true, flying false"));
        assertTrue(run("do Steve fly").contains("Steve fly: allowed"));
        // Take-off was at y 64, so a move to 72 is clamped to 69.
        assertTrue(run("move Steve 0.5 72 0.5").contains("Steve is at 0.50 69.00 0.50"), "capped 5 above take-off");
        assertTrue(lookUntil("Steve", "allow-flight false", 3).contains("allow-flight false, flying false"));
        assertTrue(run("do Steve fly").contains("refused"));
        // While flight is off after running out, fall damage is cancelled so the landing does not
        // hurt.
        assertTrue(run("hurt Steve fall 10").contains("no damage: cancelled"));
        assertTrue(lookUntil("Steve", "allow-flight true", 4).contains("allow-flight true"), "back after the cooldown");
        run("/uninfect Steve");
        assertTrue(run("look Steve").contains("allow-flight false"));
        // Infected while in creative and then switched to survival, Steve is expected to have
        // allow-flight false.
        run("gamemode Steve creative", "/infect Steve flu 1", "wait 1.1", "gamemode Steve survival");
        assertTrue(run("look Steve").contains("allow-flight false"), "creative flight is left to the game");
    }

    /** The cobwebs within 2 blocks of x z at y 64. */
    private List<String> cobwebs(int centreX, int centreZ) throws Exception {
        java.util.concurrent.Callable<List<String>> scan = () -> {
            List<String> found = new ArrayList<>();
            // Scans the 5×5 square around the centre, so a web one or two blocks away is found.
            for (int x = centreX - 2; x <= centreX + 2; x++)
                for (int z = centreZ - 2; z <= centreZ + 2; z++)
                    if (server.world.blockData(x, 64, z).getAsString().equals("minecraft:cobweb")) found.add(x + " 64 " + z);
            return found;
        };
        return server.isRunning() ? server.call(scan) : scan.call();
    }

    @Test
    void temporaryBlocksAreProtectedAndComeBackAfterTheirLifetimeOnCureAndAtStop() throws Exception {
        functions(16, "click Steve 48", "click Steve 0", "click Steve 6", "chat Steve 1s", "click Steve 12", "chat Steve 3",
                "click Steve 28", "chat Steve 3s", "click Steve 49", "click Steve 50", "click Steve 0", "click Steve 6", "chat Steve 1s");
        run("/infect Steve flu 1");
        // Polls one tick at a time, up to 45 ticks, until the first webs appear.
        for (int tick = 0; tick < 45 && cobwebs(0, 0).isEmpty(); tick++) server.waitTicks(1);
        List<String> webs = cobwebs(0, 0);
        assertEquals(3, webs.size(), webs.toString());
        // The block under Steve became ice, placed webs cannot be broken, and the ledger file
        // records the applied ice.
        assertTrue(run("block 0 63 0").contains("minecraft:ice"));
        assertTrue(run("do Steve break " + webs.getFirst()).contains("refused"));
        assertTrue(Files.readString(data("temporary-blocks.yml")).contains("applied: minecraft:ice"));
        // After moving 20 blocks and waiting 3.5 s, longer than the 3 s lifetime, the first webs
        // are gone while new ones appear around the new spot.
        run("move Steve 20.5 64 20.5", "wait 3.5");
        assertTrue(cobwebs(0, 0).isEmpty(), "air again after their lifetime");
        assertFalse(cobwebs(20, 20).isEmpty());
        run("/uninfect Steve");
        // Curing removes the webs and turns the ice back to stone.
        assertTrue(cobwebs(20, 20).isEmpty() && run("block 20 63 20").contains("minecraft:stone"), "restored on cure");

        run("/infect Steve flu 1", "wait 2.2");
        assertFalse(cobwebs(20, 20).isEmpty());
        server.stop();
        // Checked directly, since the server no longer runs.
        assertTrue(cobwebs(20, 20).isEmpty() && server.world.blockData(20, 63, 20).getAsString().equals("minecraft:stone"), "restored at stop");

        String world = server.world.getUID().toString();
        // A hand-written ledger entry claims stone was applied over air at 5 63 5 in this world,
        // as a crash would leave it.
        Files.writeString(data("temporary-blocks.yml"), "blocks:\n  a:\n    {world: " + world + ", x: 5, y: 63, z: 5, original: 'minecraft:air', applied: 'minecraft:stone'}\n");
        start();
        // Enabling reads the ledger and puts the original air back.
        assertEquals("minecraft:air", server.call(() -> server.world.blockData(5, 63, 5).getAsString()), "a ledger left by a crash is restored at enable");
    }
}

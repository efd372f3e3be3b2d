package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

class RulesTest {
    @TempDir
    Path folder;

    @Test
    void tokenizeKeepsQuotedSpacesAndRefusesAnOpenQuote() {
        assertEquals(List.of("Steve", "Common Cold", "2"), AdminCommands.tokenize("Steve  \"Common Cold\" 2 "));
        assertEquals(List.of("Steve", "", "1"), AdminCommands.tokenize("Steve \"\" 1"));
        assertEquals(List.of("ab c"), AdminCommands.tokenize("a\"b c\""));
        assertThrows(IllegalArgumentException.class, () -> AdminCommands.tokenize("Steve \"Common Cold 2"));
    }

    @Test
    void timeSpansAreParsedInEitherLanguageAndFormattedInTheLargestWholeUnit() {
        assertEquals(90_000, TimeSpan.parse("1m30s"));
        assertEquals(5_400_000, TimeSpan.parse("1,5 ч"));
        assertEquals(500, TimeSpan.parse("500ms"));
        assertEquals(0, TimeSpan.parse("0"));
        for (String wrong : List.of("", "5", "5x", "s5", "3651d", "0s")) assertThrows(IllegalArgumentException.class, () -> TimeSpan.parse(wrong), wrong);
        assertThrows(IllegalArgumentException.class, () -> TimeSpan.positive("999ms"));
        assertEquals("2d", TimeSpan.format(172_800_000));
        assertEquals("90s", TimeSpan.format(90_000));
        assertEquals("1500ms", TimeSpan.format(1_500));
        assertEquals("0 (manual)", TimeSpan.format(0));
    }

    @Test
    void validationChecksNamesNumbersPlayersAndEffects() {
        assertEquals("Flu", Validation.name("  Flu "));
        for (String wrong : List.of(" ", "a\"b", "a\\b", "§cFlu", "x".repeat(49))) assertThrows(IllegalArgumentException.class, () -> Validation.name(wrong), wrong);
        assertEquals(2.5, Validation.number("2,5", 0, 10));
        assertThrows(IllegalArgumentException.class, () -> Validation.number("11", 0, 10));
        assertThrows(IllegalArgumentException.class, () -> Validation.number("NaN", 0, 10));
        assertThrows(IllegalArgumentException.class, () -> Validation.integer("1.5", 0, 10));
        assertEquals("", Validation.targetPlayer("все"));
        assertEquals("Steve_1", Validation.targetPlayer("Steve_1"));
        assertThrows(IllegalArgumentException.class, () -> Validation.targetPlayer("Стив"));
        assertEquals("minecraft:slowness", Validation.effectType("MINECRAFT:SLOWNESS").getKey().toString());
        assertThrows(IllegalArgumentException.class, () -> Validation.effectType("minecraft:flying"));
    }

    @Test
    void theStoreReadsBackADefinitionWithEveryKindOfRuleAndThePatients() throws Exception {
        Infection flu = Infection.create("Flu");
        flu.contagious = false;
        flu.sneezeInterval = 2_000;
        Infection.Stage stage = flu.addStage();
        stage.duration = 60_000;
        stage.overlay = "red.png";
        Infection.Effect effect = new Infection.Effect("minecraft:speed");
        effect.permanent = false;
        effect.targetPlayer = "Alex";
        stage.effects.add(effect);
        Infection.Particles particles = new Infection.Particles();
        particles.type = "DUST";
        particles.data = "#55aa33,1";
        stage.particles.add(particles);
        stage.sunlight.enabled = true;
        stage.sunlight.dayEnd = 500;
        stage.controls.blocked.add(Infection.ControlAction.JUMP);
        stage.controls.invertWasd = true;
        stage.vulnerability.smitePerLevel = 4;
        stage.flight.classic = false;
        Infection.BlockRule rule = new Infection.BlockRule();
        rule.mode = Infection.BlockMode.REPLACE;
        rule.data = "minecraft:oak_log[axis=x]";
        rule.replaceOnly = "STONE";
        stage.blocks.add(rule);
        Validation.runtime(flu);
        String written = Store.definitionsYaml(Map.of(flu.id, flu)).saveToString();
        Files.writeString(folder.resolve("infections.yml"), written);

        Patient patient = new Patient(flu.id, 2, 1234);
        patient.flightUsed = 500;
        patient.flightOriginWorld = UUID.randomUUID().toString();
        patient.nextCheck.put(effect.id, 99L);
        UUID id = UUID.randomUUID();
        try (Store store = new Store(folder, Logger.getLogger("test"))) {
            Map<String, Infection> read = store.loadDefinitions();
            assertEquals(written, Store.definitionsYaml(read).saveToString());
            store.savePatients(Map.of(id, patient));
            store.flush();
            Patient back = store.loadPatients(read).get(id);
            assertEquals(List.of(flu.id, 2, 1234L, 500L, patient.flightOriginWorld, Map.of(effect.id, 99L)),
                    List.of(back.infection, back.stage, back.enteredAt, back.flightUsed, back.flightOriginWorld, back.nextCheck));
        }
    }

    @Test
    void aPatientAdvancesThroughEveryStageWhoseTimeHasPassedButNotPastAManualOrTheLastOne() {
        Infection flu = Infection.create("Flu");
        flu.stages.getFirst().duration = 1_000;
        flu.addStage().duration = 2_000;
        flu.addStage().duration = 0;
        flu.addStage();
        Patient patient = new Patient(flu.id, 1, 0);
        patient.nextCheck.put("x", 5L);
        assertEquals(false, patient.advance(flu, 999));
        assertEquals(true, patient.advance(flu, 3_500));
        assertEquals(List.of(3, 3_000L, Map.of()), List.of(patient.stage, patient.enteredAt, patient.nextCheck));
        assertEquals(false, patient.advance(flu, 1_000_000), "a stage of duration 0 is left by hand");
        flu.stages.get(2).duration = 1_000;
        flu.stages.get(3).duration = 1_000;
        patient.advance(flu, 1_000_000);
        assertEquals(4, patient.stage, "the last stage lasts until the cure");
    }

    @Test
    void aChanceSymptomIsCheckedEachIntervalAndLastsItsDuration() {
        Infection.Sunlight rule = new Infection.Sunlight();
        Patient patient = new Patient("flu", 1, 0);
        assertEquals(false, SymptomSchedule.active(rule, "sun", "Steve", patient, 0, chance -> true), "disabled");
        rule.enabled = true;
        assertEquals(true, SymptomSchedule.active(rule, "sun", "Steve", patient, 0, chance -> false), "continuous");
        rule.permanent = false;
        rule.interval = 1_000;
        rule.duration = 500;
        List<Double> asked = new java.util.ArrayList<>();
        assertEquals(false, SymptomSchedule.active(rule, "sun", "Steve", patient, 0, chance -> asked.add(chance)));
        assertEquals(true, SymptomSchedule.active(rule, "sun", "Steve", patient, 1_000, chance -> asked.add(chance)));
        assertEquals(true, SymptomSchedule.active(rule, "sun", "Steve", patient, 1_499, chance -> false));
        assertEquals(false, SymptomSchedule.active(rule, "sun", "Steve", patient, 1_500, chance -> false));
        assertEquals(false, SymptomSchedule.active(rule, "sun", "Steve", patient, 2_000, chance -> false), "the roll failed");
        assertEquals(List.of(100.0), asked);
        assertEquals(true, SymptomSchedule.active(rule, "sun", "Steve", patient, 3_010, chance -> true), "checked late");
        assertEquals(true, SymptomSchedule.active(rule, "sun", "Steve", patient, 4_000, chance -> true), "still every second");
        rule.targetPlayer = "Alex";
        assertEquals(false, SymptomSchedule.active(rule, "sun", "Steve", patient, 3_000, chance -> true));
    }

    @Test
    void particleDataIsReadForEachDataType() {
        Map<String, List<String>> valid = Map.ofEntries(Map.entry("SNEEZE", List.of("default")), Map.entry("BLOCK", List.of("default", "oak_log[axis=x]")),
                Map.entry("ITEM", List.of("default", "slime_ball")), Map.entry("DUST", List.of("default", "#55aa33,1")),
                Map.entry("DUST_COLOR_TRANSITION", List.of("#55aa33,#aa3322,4")), Map.entry("EFFECT", List.of("#55aa33,0.5")),
                Map.entry("TRAIL", List.of("#55aa33,20")), Map.entry("ENTITY_EFFECT", List.of("#55AA33")), Map.entry("VIBRATION", List.of("20")),
                Map.entry("GEYSER", List.of("3")), Map.entry("GEYSER_BASE", List.of("3,0.5")), Map.entry("SCULK_CHARGE", List.of("0.5")),
                Map.entry("SHRIEK", List.of("10")));
        valid.forEach((type, data) -> data.forEach(datum -> ParticleSupport.validate(type, datum)));
        Map<String, String> wrong = Map.of("BLOCK", "oak_log[axis=q]", "ITEM", "air", "DUST", "#55aa33", "DUST_COLOR_TRANSITION", "#55aa33,#aa3322,5",
                "EFFECT", "55aa33,1", "TRAIL", "#55aa33,0", "ENTITY_EFFECT", "red", "GEYSER", "65", "GEYSER_BASE", "3", "SHRIEK", "1.5");
        wrong.forEach((type, datum) -> assertThrows(IllegalArgumentException.class, () -> ParticleSupport.validate(type, datum), type));
        assertThrows(IllegalArgumentException.class, () -> ParticleSupport.validate("HEART", "default"));
        assertEquals("Colour and size: #55aa33,1", ParticleSupport.hint("minecraft:dust"));
    }

    @Test
    void specialMathCoversDaytimeAcrossMidnightBlockedMovementAndTheEnchantmentBonus() {
        assertEquals(List.of(true, true, false, true), List.of(SpecialMath.daytime(23_000, 22_000, 2_000), SpecialMath.daytime(25_000, 22_000, 2_000),
                SpecialMath.daytime(3_000, 22_000, 2_000), SpecialMath.daytime(18_000, 500, 500)));
        double[] moved = SpecialMath.movement(1, 1, 0, true, false, false, false);
        assertEquals(1.0, moved[0], 1e-9, "sideways passes");
        assertEquals(0.0, moved[1], 1e-9, "forward (+z at yaw 0) is blocked");
        assertEquals(-1.0, SpecialMath.movement(0, -1, 0, true, false, false, false)[1], 1e-9, "backward passes while forward is blocked");
        Infection.Vulnerability settings = new Infection.Vulnerability();
        settings.arthropodsPerLevel = 1;
        assertEquals(14.5, SpecialMath.enchantmentBonus(5, 2, settings));
        assertEquals(0.0, SpecialMath.enchantmentBonus(-1, 0, settings));
    }

    @Test
    void theFlightBudgetRunsOutIntoACooldownAndRefillsAfterIt() {
        Infection.Flight rule = new Infection.Flight();
        rule.classic = false;
        rule.flightTime = 1_000;
        rule.cooldown = 500;
        Patient patient = new Patient("flu", 1, 0);
        assertEquals(false, FlightBudget.consume(rule, patient, 600, 600));
        assertEquals(true, FlightBudget.consume(rule, patient, 600, 1_200), "exhausted");
        assertEquals(List.of(1_000L, 1_700L), List.of(patient.flightUsed, patient.flightCooldownUntil));
        assertEquals(false, FlightBudget.available(rule, patient, 1_600));
        assertEquals(true, FlightBudget.available(rule, patient, 1_700));
        assertEquals(0L, patient.flightUsed);
        patient.flightOriginWorld = "w";
        patient.flightOriginY = 64;
        rule.maxHeight = 5;
        assertEquals(69.0, FlightBudget.ceiling(rule, patient, "w"));
        assertEquals(Double.POSITIVE_INFINITY, FlightBudget.ceiling(rule, patient, "other"));
        rule.classic = true;
        assertEquals(Double.POSITIVE_INFINITY, FlightBudget.ceiling(rule, patient, "w"));
    }

    @Test
    void theLedgerKeepsABlockWhileAnyOwnerHoldsItAndReadsBackItsFile() throws Exception {
        TemporaryBlockLedger ledger = new TemporaryBlockLedger();
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID();
        var position = new TemporaryBlockLedger.Position(UUID.randomUUID(), 1, 63, -2);
        var change = new TemporaryBlockLedger.Change("minecraft:stone", "minecraft:ice");
        change.owners.put(steve, 1_000L);
        change.owners.put(alex, 5_000L);
        ledger.changes.put(position, change);
        assertEquals(List.of(), ledger.expire(2_000));
        assertEquals(List.of(alex), List.copyOf(change.owners.keySet()));
        Files.writeString(folder.resolve("ledger.yml"), ledger.serialize());
        TemporaryBlockLedger back = new TemporaryBlockLedger();
        back.load(folder.resolve("ledger.yml"));
        assertEquals(Map.of(alex, 5_000L), back.changes.get(position).owners);
        back.release(alex);
        assertEquals(List.of(position), back.expire(0));
        Files.writeString(folder.resolve("broken.yml"), "other: 1\n");
        assertThrows(IllegalArgumentException.class, () -> new TemporaryBlockLedger().load(folder.resolve("broken.yml")));
    }

    @Test
    void blockRulesTakeOnlyNormalBlocksAndPlacementCanNeedSupport() {
        assertEquals("minecraft:oak_log[axis=x]", StageExtras.blockData(" Oak_Log[axis=x] ").getAsString());
        for (String refused : List.of("chest", "sand", "water", "fire", "bedrock", "oak_log[axis=q]", "diamond"))
            assertThrows(IllegalArgumentException.class, () -> StageExtras.blockData(refused), refused);
        assertEquals(List.of("*", "STONE"), List.of(StageExtras.filter(" * "), StageExtras.filter("minecraft:stone")));
        assertThrows(IllegalArgumentException.class, () -> StageExtras.filter("iron_sword"));
        org.bukkit.World world = new org.bukkit.World("rules");
        world.setBlockData(0, 64, 0, StageExtras.blockData("cobweb"));
        assertEquals(List.of(true, false, true, false, false), List.of(PlacementSupport.allows(world.getBlockAt(0, 66, 0), false),
                PlacementSupport.allows(world.getBlockAt(0, 66, 0), true), PlacementSupport.allows(world.getBlockAt(0, 64, 1), true),
                PlacementSupport.allows(world.getBlockAt(0, 65, 0), true), PlacementSupport.allows(world.getBlockAt(0, -64, 0), true)));
    }
}

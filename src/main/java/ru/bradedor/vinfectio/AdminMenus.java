/*
 * Builds a chest-menu editor through which players with the vinfectio.admin permission create,
 * change and delete infection definitions, and it takes typed values from chat. Each screen is a
 * fresh 54-slot Menu whose slots map to click callbacks, and the click handler runs them one tick
 * later on the main thread. A callback either changes a definition and calls save, which reports
 * the change to the plugin and reopens a screen, or it calls ask. ask closes the inventory and
 * stores a per-player Prompt that the chat handler completes, retries or drops. Every menu and
 * prompt carries a validity check, and that check sends a player who holds a removed or replaced
 * definition back to the start instead of editing it.
 */
package ru.bradedor.vinfectio;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

public final class AdminMenus implements Listener {
    private final VinfectioPlugin plugin;
    /**
     * Pending chat prompts, one per player UUID; a new prompt replaces the old one. It is a
     * concurrent map because the chat handler reads it on the async chat thread while the main
     * thread writes it.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    /**
     * The setter parses and applies the typed text, and it throws IllegalArgumentException to
     * reject it; back reopens a screen once the value is saved; valid is the validity check of the
     * menu the prompt came from; expiresAt is an absolute millisecond time.
     */
    private record Prompt(Consumer<String> setter, Runnable back,
        BooleanSupplier valid, long expiresAt) {}

    /**
     * Holding the inventory lets the click, drag and closeAll code recognise these screens by
     * their holder. actions maps a top-inventory slot to its click callback, and valid is checked
     * before any callback runs.
     */
    static final class Menu implements InventoryHolder {
        private final Inventory inventory;
        private final Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        final BooleanSupplier valid;

        private Menu(String title, BooleanSupplier valid) {
            this.valid = valid;
            // 54 slots make six rows. Slots 0–44 hold list content; 45, 49 and 53 are kept for
            // previous page, back and next page.
            inventory = Bukkit.createInventory(this, 54, Component.text(title));
        }

        public Inventory getInventory() { return inventory; }
    }

    public AdminMenus(VinfectioPlugin plugin) { this.plugin = plugin; }

    Menu menu(String title, BooleanSupplier valid) { return new Menu(title, valid); }

    /**
     * A definition counts as live only while it is the very object stored under its id. Comparing
     * by == means a deleted entry fails this check, and so does an entry swapped for another
     * object under the same id, even an equal one.
     */
    boolean live(Infection infection) {
        return plugin.definitions().get(infection.id) == infection;
    }

    /**
     * A stage is live only while its infection is live and the stage is still in its list, so
     * removing the last stage makes that stage's menus stale.
     */
    boolean live(Infection infection, Infection.Stage stage) {
        return live(infection) && infection.stages.contains(stage);
    }

    /**
     * Puts a display item in the slot and, when action is non-null, registers the callback for it.
     * Passing a null action makes an information-only item, and a click on that slot is ignored by
     * the click handler.
     */
    void button(Menu menu, int slot, Material material, String label,
            Consumer<ClickType> action, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Names and lore are set non-italic because the client shows custom item names and lore in
        // italics by default.
        meta.displayName(Component.text(label, NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
        meta.lore(Arrays.stream(lore).map(line -> Component.text(line, NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)).toList());
        item.setItemMeta(meta);
        menu.inventory.setItem(slot, item);
        if (action != null) {
            menu.actions.put(slot, action);
        }
    }

    void open(Player player, Menu menu) {
        if (player.isOnline()) {
            player.openInventory(menu.inventory);
        }
    }

    /**
     * Every screen puts its back arrow in slot 49, the middle of the bottom row.
     */
    void back(Menu menu, Runnable back) {
        button(menu, 49, Material.ARROW, Messages.text("admin-menus-back"), ignored -> back.run());
    }

    String on(boolean value) {
        return value ? Messages.text("admin-menus-enabled") : Messages.text("admin-menus-disabled");
    }

    String targetLabel(Infection.Targeted rule) {
        // An empty targetPlayer means the rule applies to every player on the stage.
        return rule.targetPlayer.isEmpty() ? Messages.text("admin-menus-everyone-on-this-stage") : rule.targetPlayer;
    }

    /**
     * Shared player-target button for effect and particle rules, placed in slot 42. Right click
     * clears the target and reopens at once. Left click asks for a name, which is normalised by
     * Validation.targetPlayer before it is stored.
     */
    void target(Player player, Menu menu, Infection infection, Infection.Targeted rule, Runnable back) {
        button(menu, 42, Material.PLAYER_HEAD,
            Messages.text("admin-menus-player") + targetLabel(rule), click -> {
                if (click.isRightClick()) {
                    rule.targetPlayer = "";
                    save(infection, back);
                } else {
                    ask(player, menu,
                        Messages.text("admin-menus-enter-an-account-name-for-this-symptom-use-for-everyone-infect"),
                        text -> {
                            rule.targetPlayer = Validation.targetPlayer(text);
                            plugin.definitionChanged(infection);
                        }, back);
                }
            }, Messages.text("admin-menus-left-click-enter-a-name-right-click-clear"),
            Messages.text("admin-menus-requires-this-infection-and-this-stage"),
            Messages.text("admin-menus-case-insensitive-name-offline-players-allowed"));
    }

    /**
     * Adds previous/next arrows in slots 45 and 53 for lists of 45 entries per page. Next appears
     * only while (page + 1) * 45 < count. For example, with 91 entries page 1 shows next (90 <
     * 91), and page 2 does not (135 ≥ 91).
     */
    void pages(Menu menu, int page, int count, Consumer<Integer> display) {
        if (page > 0) button(menu, 45, Material.ARROW, Messages.text("admin-menus-previous-page"),
            ignored -> display.accept(page - 1));
        if ((page + 1) * 45 < count) button(menu, 53, Material.ARROW, Messages.text("admin-menus-next-page"),
            ignored -> display.accept(page + 1));
    }

    public void home(Player player, int requestedPage) {
        List<Infection> infections = new ArrayList<>(plugin.definitions().values());
        // Clamps the page to 0..(size - 1) / 45. For example, 91 infections allow pages 0–2, and a
        // request for page 5 shows page 2. With no infections, (0 - 1) / 45 truncates to 0, so
        // page 0 is shown empty.
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (infections.size() - 1) / 45)));
        // The list screen always stays valid because it rebuilds from the current definitions each
        // time it opens.
        Menu menu = menu(Messages.text("admin-menus-vinfectio-infections"), () -> true);
        // Slot s on page p shows entry p * 45 + s, and the loop stops early on the last, partly
        // filled page.
        for (int slot = 0; slot < 45 && page * 45 + slot < infections.size(); slot++) {
            Infection infection = infections.get(page * 45 + slot);
            button(menu, slot, Material.FERMENTED_SPIDER_EYE, infection.name, ignored -> infection(player, infection),
                Messages.text("admin-menus-stages") + infection.stages.size(), Messages.text("admin-menus-transmission") + on(infection.contagious),
                Messages.text("admin-menus-click-to-configure"));
        }
        // Creation goes through a chat prompt whose back action returns to this same page of the
        // list.
        button(menu, 48, Material.EMERALD, Messages.text("admin-menus-create-infection"), ignored -> ask(player, menu, Messages.text("admin-menus-enter-a-new-infection-name-1-48-characters"), text -> {
            // The name is validated and checked for uniqueness before anything is created. If
            // either call rejects it with IllegalArgumentException, the chat handler keeps the
            // prompt open and the definitions stay unchanged.
            String name = Validation.name(text); plugin.ensureUnique(name, null);
            // The new infection is registered in the definitions map under its id before
            // definitionChanged is called, so it is already live when the list reopens.
            Infection created = Infection.create(name); created.stages.getFirst().name = Messages.text("admin-menus-stage-1"); plugin.definitions().put(created.id, created); plugin.definitionChanged(created);
        }, () -> home(player, page)));
        boolean global = plugin.getConfig().getBoolean("transmission-enabled", true);
        button(menu, 50, global ? Material.LIME_DYE : Material.GRAY_DYE,
            Messages.text("admin-menus-server-transmission") + on(global), ignored -> {
                // The global switch lives in the plugin config, not in any definition. It is
                // written and saved straight away, and then the home page is rebuilt so the button
                // shows the new state.
                plugin.getConfig().set("transmission-enabled", !global); plugin.saveConfig(); home(player, page);
            }, Messages.text("admin-menus-enable-or-disable-sneeze-transmission-globally"),
            Messages.text("admin-menus-the-infect-command-works-in-both-modes"));
        // The help and language items have null actions, so they only show their lore.
        button(menu, 51, Material.BOOK, Messages.text("admin-menus-help"), null,
            Messages.text("admin-menus-infect-player-infection-name-stage"), Messages.text("admin-menus-uninfect-player"), Messages.text("admin-menus-vi-status-player"), Messages.text("admin-menus-all-changes-are-saved-automatically"));
        button(menu, 52, Material.WRITABLE_BOOK, Messages.text("language-menu-label"),
            null, Messages.text("language-menu-hint"));
        pages(menu, page, infections.size(), next -> home(player, next));
        open(player, menu);
    }

    private void infection(Player player, Infection infection) {
        // A definition that has been deleted or replaced since the caller captured it sends the
        // player back to the list instead of editing a detached object.
        if (!live(infection)) { home(player, 0); return; }
        Menu menu = menu(Messages.text("admin-menus-vinfectio-infection-settings"), () -> live(infection));
        button(menu, 10, Material.NAME_TAG, Messages.text("admin-menus-name") + infection.name, ignored -> ask(player, menu, Messages.text("admin-menus-enter-a-new-infection-name"), text -> {
            String name = Validation.name(text); plugin.ensureUnique(name, infection); infection.name = name; plugin.definitionChanged(infection);
        }, () -> infection(player, infection)));
        button(menu, 12, infection.contagious ? Material.LIME_DYE : Material.GRAY_DYE,
            Messages.text("admin-menus-transmission") + on(infection.contagious), ignored -> {
                infection.contagious = !infection.contagious; save(infection, () -> infection(player, infection));
            }, Messages.text("admin-menus-infect-other-players-through-sneezes"), Messages.text("admin-menus-global-transmission-must-also-be-enabled"));
        button(menu, 14, Material.FEATHER, Messages.text("admin-menus-configure-sneezing"), ignored -> sneeze(player, infection));
        // The confirmation reuses this menu's validity check, so confirming after the infection
        // was removed elsewhere is refused by the click handler.
        button(menu, 16, Material.BARRIER, Messages.text("admin-menus-delete-infection"), ignored -> confirm(player, menu.valid, Messages.text("admin-menus-delete") + infection.name + "?", () -> { plugin.delete(infection); home(player, 0); }, () -> infection(player, infection)), Messages.text("admin-menus-everyone-with-this-infection-will-be-cured"));
        // Stages fill slots 27 onward in order. The 10-stage cap keeps them in slots 27–36, clear
        // of the bottom-row controls.
        for (int index = 0; index < infection.stages.size(); index++) {
            int number = index + 1; Infection.Stage stage = infection.stages.get(index);
            button(menu, 27 + index, Material.PAPER, number + ". " + stage.name, ignored -> stage(player, infection, stage),
                Messages.text("admin-menus-effects") + stage.effects.size(), Messages.text("admin-menus-particle-rules") + stage.particles.size(),
                Messages.text("admin-menus-next-stage-after") + TimeSpan.format(stage.duration), Messages.text("admin-menus-overlay") + (stage.overlay.isBlank() ? Messages.text("admin-menus-not-set") : stage.overlay));
        }
        // Adding is offered only below 10 stages. After adding, the editor opens directly on the
        // new stage.
        if (infection.stages.size() < 10) {
            button(menu, 46, Material.EMERALD, Messages.text("admin-menus-add-stage"), ignored -> { Infection.Stage added = infection.addStage(); save(infection, () -> stage(player, infection, added)); }, Messages.text("admin-menus-up-to-10-stages"));
        }
        // Deletion of the last stage is offered only while more than one stage exists, so an
        // infection keeps at least one stage.
        if (infection.stages.size() > 1) {
            button(menu, 52, Material.REDSTONE, Messages.text("admin-menus-delete-last-stage"), ignored -> confirm(player, menu.valid, Messages.text("admin-menus-delete-the-last-stage"), () -> { infection.removeLastStage(); save(infection, () -> infection(player, infection)); }, () -> infection(player, infection)), Messages.text("admin-menus-players-on-it-move-to-the-previous-stage"));
        }
        back(menu, () -> home(player, 0)); open(player, menu);
    }

    /**
     * Unlike the infection and stage screens, this one opens without a live check. Staleness is
     * caught later by the menu's own validity check when a button or prompt is used.
     */
    private void sneeze(Player player, Infection infection) {
        Menu menu = menu(Messages.text("admin-menus-vinfectio-sneezes-and-transmission"), () -> live(infection));
        Runnable back = () -> sneeze(player, infection);
        button(menu, 10, Material.FEATHER, Messages.text("admin-menus-sneezing") + on(infection.sneezeEnabled), ignored -> { infection.sneezeEnabled = !infection.sneezeEnabled; save(infection, back); }, Messages.text("admin-menus-sneeze-sound-and-particles-independent-of-transmission"));
        // Each numeric field goes through a parser that throws IllegalArgumentException on bad
        // input, so the chat handler reports the error and keeps the prompt. The percentage fields
        // accept 0–100, and the radius accepts 0.1–64.
        button(menu, 12, Material.CLOCK, Messages.text("admin-menus-check-every") + TimeSpan.format(infection.sneezeInterval), ignored -> ask(player, menu, Messages.text("admin-menus-sneeze-check-interval-30s-5m-1h-1d"), text -> { infection.sneezeInterval = TimeSpan.positive(text); plugin.definitionChanged(infection); }, back));
        button(menu, 14, Material.GOLD_NUGGET, Messages.text("admin-menus-sneeze-chance") + infection.sneezeChance + "%", ignored -> ask(player, menu, Messages.text("admin-menus-chance-to-sneeze-at-each-check-0-100"), text -> { infection.sneezeChance = Validation.number(text, 0, 100); plugin.definitionChanged(infection); }, back));
        button(menu, 28, Material.SLIME_BALL, Messages.text("admin-menus-transmission-chance") + infection.transmissionChance + "%", ignored -> ask(player, menu, Messages.text("admin-menus-chance-to-infect-each-eligible-player-per-sneeze-0-100"), text -> { infection.transmissionChance = Validation.number(text, 0, 100); plugin.definitionChanged(infection); }, back));
        button(menu, 30, Material.COMPASS, Messages.text("admin-menus-radius") + infection.radius + Messages.text("admin-menus-blocks"), ignored -> ask(player, menu, Messages.text("admin-menus-transmission-radius-0-1-64-blocks"), text -> { infection.radius = Validation.number(text, 0.1, 64); plugin.definitionChanged(infection); }, back), Messages.text("admin-menus-requires-line-of-sight"), Messages.text("admin-menus-new-infections-start-at-stage-1"));
        back(menu, () -> infection(player, infection)); open(player, menu);
    }

    void stage(Player player, Infection infection, Infection.Stage stage) {
        if (!live(infection, stage)) { home(player, 0); return; }
        // Stage numbers shown to players are 1-based positions in the current list, so they shift
        // when earlier stages are removed.
        int number = infection.stages.indexOf(stage) + 1;
        Menu menu = menu(Messages.text("admin-menus-vinfectio-stage") + number, () -> live(infection, stage));
        Runnable back = () -> stage(player, infection, stage);
        button(menu, 10, Material.NAME_TAG, Messages.text("admin-menus-name") + stage.name, ignored -> ask(player, menu, Messages.text("admin-menus-enter-a-stage-name"), text -> { stage.name = Validation.name(text); plugin.definitionChanged(infection); }, back));
        // A duration of 0 means manual progression. Any other parsed value below 1000 is rejected,
        // so a span that parses to 500 fails and 0 or 1000 is accepted.
        button(menu, 12, Material.CLOCK, Messages.text("admin-menus-duration") + TimeSpan.format(stage.duration), ignored -> ask(player, menu, Messages.text("admin-menus-time-until-the-next-stage-30s-5m-2h-3d-use-0-for-manual-progre"), text -> { long duration = TimeSpan.parse(text); if (duration != 0 && duration < 1000) throw new IllegalArgumentException(Messages.text("admin-menus-use-at-least-1s-or-0")); stage.duration = duration; plugin.definitionChanged(infection); }, back), Messages.text("admin-menus-real-time-including-time-spent-offline"), Messages.text("admin-menus-the-final-stage-lasts-until-the-infection-is-cured"));
        button(menu, 14, Material.LEATHER_CHESTPLATE, Messages.text("admin-menus-classic-overlay") + (stage.overlay.isBlank() ? Messages.text("admin-menus-none") : stage.overlay), ignored -> overlays(player, infection, stage, false, 0), Messages.text("admin-menus-64-64-png-with-a-transparent-background"), Messages.text("admin-menus-composited-over-the-player-s-base-skin"));
        button(menu, 16, Material.LEATHER_LEGGINGS, Messages.text("admin-menus-slim-overlay") + (stage.slimOverlay.isBlank() ? Messages.text("admin-menus-same-as-classic") : stage.slimOverlay), ignored -> overlays(player, infection, stage, true, 0), Messages.text("admin-menus-separate-image-for-the-slim-arm-model"), Messages.text("admin-menus-falls-back-to-the-classic-overlay-if-not-set"));
        button(menu, 28, Material.POTION, Messages.text("admin-menus-effects-89") + stage.effects.size(), ignored -> effects(player, infection, stage, 0), Messages.text("admin-menus-continuous-and-chance-based-symptoms"));
        button(menu, 30, Material.FIREWORK_STAR, Messages.text("admin-menus-particles") + stage.particles.size(), ignored -> particles(player, infection, stage, 0), Messages.text("admin-menus-multiple-independent-particle-rules"));
        // Preview applies this stage's overlay to the clicking player's skin only, without
        // changing any patient record.
        button(menu, 32, Material.PLAYER_HEAD, Messages.text("admin-menus-preview-overlay-on-yourself"), ignored -> { plugin.skins().refresh(player, stage); player.sendMessage(Messages.text("admin-menus-preparing-the-overlay-check-vi-status") + player.getName() + "."); }, Messages.text("admin-menus-temporarily-changes-only-your-skin"), Messages.text("admin-menus-use-the-adjacent-button-to-restore-your-skin"));
        // Restore looks up the player's own patient record and resolves its 1-based stage number
        // to that stage of the infection. It passes null when the player is not a patient.
        button(menu, 34, Material.MILK_BUCKET, Messages.text("admin-menus-restore-your-skin"), ignored -> { Patient patient = plugin.patients().get(player.getUniqueId()); plugin.skins().refresh(player, patient == null ? null : plugin.definitions().get(patient.infection).stages.get(patient.stage - 1)); player.sendMessage(Messages.text("admin-menus-restoring-your-skin-for-your-current-infection")); }, plugin.skins().status(player));
        // Extra settings are handed to a separate SpecialMenus instance that receives this object
        // for shared helpers.
        button(menu, 40, Material.REDSTONE_TORCH, Messages.text("admin-menus-additional-functions"), ignored -> new SpecialMenus(plugin, this).overview(player, infection, stage), Messages.text("admin-menus-sunlight-burning-controls-and-vulnerability"), Messages.text("admin-menus-block-creation-and-temporary-replacement"));
        back(menu, () -> infection(player, infection)); open(player, menu);
    }

    /**
     * Lists the .png files in the overlay folder so one can be chosen as the classic or the slim
     * overlay of a stage. slim selects which of the two fields is written.
     */
    private void overlays(Player player, Infection infection, Infection.Stage stage, boolean slim, int requestedPage) {
        List<String> files;
        // The directory stream is closed by try-with-resources. A listing failure becomes
        // IllegalArgumentException, which the click handler reports in chat instead of opening the
        // screen.
        try (var paths = Files.list(plugin.overlayFolder())) {
            files = paths.filter(Files::isRegularFile).map(path -> path.getFileName().toString())
                .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".png")).sorted().toList();
        } catch (IOException exception) {
            throw new IllegalArgumentException(Messages.text("admin-menus-could-not-open-the-overlays-folder"));
        }
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (files.size() - 1) / 45)));
        Menu menu = menu(Messages.text("admin-menus-vinfectio-png-overlays") + Messages.text(slim ? "admin-menus-slim" : "admin-menus-classic"),
            () -> live(infection, stage));
        for (int slot = 0; slot < 45 && page * 45 + slot < files.size(); slot++) {
            String file = files.get(page * 45 + slot);
            button(menu, slot, Material.MAP, file, ignored -> {
                // The chosen file is validated again at click time, since it may have changed or
                // gone after the listing was built. An I/O error is turned into
                // IllegalArgumentException so its message reaches the player.
                try { OverlayImages.validate(plugin.overlayFolder(), file); }
                catch (IOException exception) { throw new IllegalArgumentException(exception.getMessage()); }
                if (slim) stage.slimOverlay = file; else stage.overlay = file;
                save(infection, () -> stage(player, infection, stage));
            });
        }
        button(menu, 47, Material.BARRIER, Messages.text("admin-menus-remove-overlay"), ignored -> {
            // An empty string clears the overlay. The stage screen shows a blank classic overlay
            // as none and a blank slim overlay as same as classic.
            if (slim) stage.slimOverlay = ""; else stage.overlay = ""; save(infection, () -> stage(player, infection, stage));
        });
        button(menu, 51, Material.BOOK, Messages.text("admin-menus-adding-an-image"), null,
            Messages.text("admin-menus-put-a-64-64-png-in-plugins-vinfectio-overlays"), Messages.text("admin-menus-then-reopen-this-list"),
            Messages.text("admin-menus-transparent-pixels-preserve-the-original-skin")
        );
        pages(menu, page, files.size(), next -> overlays(player, infection, stage, slim, next));
        back(menu, () -> stage(player, infection, stage)); open(player, menu);
    }

    private void effects(Player player, Infection infection, Infection.Stage stage, int requestedPage) {
        // Same 45-per-page clamping as the infection list, applied to this stage's effect rules.
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (stage.effects.size() - 1) / 45)));
        Menu menu = menu(Messages.text("admin-menus-vinfectio-stage-effects"), () -> live(infection, stage));
        for (int slot = 0; slot < 45 && page * 45 + slot < stage.effects.size(); slot++) {
            Infection.Effect effect = stage.effects.get(page * 45 + slot);
            // The lore shows either the continuous mode or the chance and check interval,
            // following the permanent flag.
            button(menu, slot, Material.POTION, effect.type + Messages.text("admin-menus-level") + effect.level, ignored -> effect(player, infection, stage, effect),
                effect.permanent ? Messages.text("admin-menus-continuous") : Messages.text("admin-menus-chance") + effect.chance + Messages.text("admin-menus-every") + TimeSpan.format(effect.interval),
                Messages.text("admin-menus-duration") + TimeSpan.format(effect.duration),
                Messages.text("admin-menus-player") + targetLabel(effect));
        }
        // Adding starts with the effect type picker, and the new rule is created only after a type
        // is picked.
        button(menu, 48, Material.EMERALD, Messages.text("admin-menus-add-effect"), ignored -> effectTypes(player, infection, stage, 0));
        pages(menu, page, stage.effects.size(), next -> effects(player, infection, stage, next));
        back(menu, () -> stage(player, infection, stage)); open(player, menu);
    }

    /**
     * The page is used as given. Callers pass 0 or a value from pages(), which stays in range.
     */
    private void effectTypes(Player player, Infection infection, Infection.Stage stage, int page) {
        // Sorting by full namespaced key gives a stable order across openings, since registry
        // iteration order is not relied on.
        List<PotionEffectType> types = Registry.MOB_EFFECT.stream().sorted(Comparator.comparing(effectType -> effectType.getKey().toString())).toList();
        Menu menu = menu(Messages.text("admin-menus-vinfectio-choose-an-effect"), () -> live(infection, stage));
        for (int slot = 0; slot < 45 && page * 45 + slot < types.size(); slot++) {
            PotionEffectType type = types.get(page * 45 + slot);
            // The rule stores the full namespaced key, while the button shows only the key part.
            // The rule is added to the stage before save, so the effect screen that follows is
            // already valid.
            button(menu, slot, Material.POTION, type.getKey().getKey(), ignored -> { Infection.Effect rule = new Infection.Effect(type.getKey().toString()); stage.effects.add(rule); save(infection, () -> effect(player, infection, stage, rule)); }, Messages.text("admin-menus-click-to-add"));
        }
        pages(menu, page, types.size(), next -> effectTypes(player, infection, stage, next));
        back(menu, () -> effects(player, infection, stage, 0)); open(player, menu);
    }

    private void effect(Player player, Infection infection, Infection.Stage stage, Infection.Effect effect) {
        Menu menu = menu(Messages.text("admin-menus-vinfectio-effect-settings"),
            () -> live(infection, stage) && stage.effects.contains(effect));
        Runnable back = () -> effect(player, infection, stage, effect);
        // Slot 4 shows the effect type as a label only.
        button(menu, 4, Material.POTION, effect.type, null);
        // Level is an integer from 1 to 256. Chance and the two time spans below use their own
        // parsers with their own ranges.
        button(menu, 10, Material.REDSTONE, Messages.text("admin-menus-level-118") + effect.level, ignored -> ask(player, menu, Messages.text("admin-menus-effect-level-1-256"), text -> { effect.level = Validation.integer(text, 1, 256); plugin.definitionChanged(infection); }, back));
        button(menu, 12, effect.permanent ? Material.LIME_DYE : Material.GOLD_NUGGET,
            Messages.text("admin-menus-mode") + (effect.permanent ? Messages.text("admin-menus-continuous-121") : Messages.text("admin-menus-chance-based")), ignored -> { effect.permanent = !effect.permanent; save(infection, back); },
            Messages.text("admin-menus-click-to-toggle"), Messages.text("admin-menus-continuous-mode-lasts-throughout-the-stage"), Messages.text("admin-menus-chance-based-mode-uses-the-settings-below"));
        button(menu, 14, Material.GOLD_NUGGET, Messages.text("admin-menus-chance") + effect.chance + "%", ignored -> ask(player, menu, Messages.text("admin-menus-chance-to-activate-at-each-check-0-100"), text -> { effect.chance = Validation.number(text, 0, 100); plugin.definitionChanged(infection); }, back));
        button(menu, 16, Material.CLOCK, Messages.text("admin-menus-check-every-127") + TimeSpan.format(effect.interval), ignored -> ask(player, menu, Messages.text("admin-menus-check-interval-10s-5m-2h-or-1d"), text -> { effect.interval = TimeSpan.positive(text); plugin.definitionChanged(infection); }, back));
        button(menu, 28, Material.REPEATER, Messages.text("admin-menus-lasts") + TimeSpan.format(effect.duration), ignored -> ask(player, menu, Messages.text("admin-menus-effect-duration-on-activation-10s-5m-2h-or-1d"), text -> { effect.duration = TimeSpan.positive(text); plugin.definitionChanged(infection); }, back), Messages.text("admin-menus-another-activation-refreshes-the-duration"));
        button(menu, 30, Material.FIREWORK_STAR, Messages.text("admin-menus-effect-particles") + on(effect.particles), ignored -> { effect.particles = !effect.particles; save(infection, back); });
        button(menu, 32, Material.ITEM_FRAME, Messages.text("admin-menus-effect-icon") + on(effect.icon), ignored -> { effect.icon = !effect.icon; save(infection, back); });
        // Deleting removes the rule and returns to page 0 of the effect list, since this screen is
        // no longer valid.
        button(menu, 34, Material.BARRIER, Messages.text("admin-menus-delete-effect"), ignored -> { stage.effects.remove(effect); save(infection, () -> effects(player, infection, stage, 0)); });
        target(player, menu, infection, effect, back);
        back(menu, () -> effects(player, infection, stage, 0)); open(player, menu);
    }

    private void particles(Player player, Infection infection, Infection.Stage stage, int requestedPage) {
        // Same 45-per-page clamping as the other lists, applied to this stage's particle rules.
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (stage.particles.size() - 1) / 45))); Menu menu = menu(Messages.text("admin-menus-vinfectio-stage-particles"), () -> live(infection, stage));
        for (int slot = 0; slot < 45 && page * 45 + slot < stage.particles.size(); slot++) {
            Infection.Particles rule = stage.particles.get(page * 45 + slot);
            button(menu, slot, Material.FIREWORK_STAR, rule.type, ignored -> particle(player, infection, stage, rule),
                Messages.text("admin-menus-every-136") + TimeSpan.format(rule.interval), Messages.text("admin-menus-count") + rule.count,
                Messages.text("admin-menus-player") + targetLabel(rule));
        }
        button(menu, 48, Material.EMERALD, Messages.text("admin-menus-add-particles"), ignored -> particleTypes(player, infection, stage, null, 0));
        pages(menu, page, stage.particles.size(), next -> particles(player, infection, stage, next)); back(menu, () -> stage(player, infection, stage)); open(player, menu);
    }

    /**
     * Used both to add a rule, when existing is null, and to retype an existing one. A retype
     * target that has since been removed makes the menu stale.
     */
    private void particleTypes(Player player, Infection infection, Infection.Stage stage, Infection.Particles existing, int page) {
        // Particle enum constants are sorted by name, and the page is used as given, as in the
        // effect type picker.
        List<Particle> types = Arrays.stream(Particle.values()).sorted(Comparator.comparing(Enum::name)).toList(); Menu menu = menu(Messages.text("admin-menus-vinfectio-choose-particles"), () -> live(infection, stage) && (existing == null || stage.particles.contains(existing)));
        for (int slot = 0; slot < 45 && page * 45 + slot < types.size(); slot++) {
            Particle type = types.get(page * 45 + slot);
            // The type is validated with default data before anything changes. Data is reset to
            // default on every pick because the data it needs depends on the type. Only a new rule
            // is appended, and an existing one is changed in place.
            button(menu, slot, Material.FIREWORK_STAR, type.name(), ignored -> { ParticleSupport.validate(type.name(), "default"); Infection.Particles rule = existing == null ? new Infection.Particles() : existing; rule.type = type.name(); rule.data = "default"; if (existing == null) stage.particles.add(rule); save(infection, () -> particle(player, infection, stage, rule)); });
        }
        pages(menu, page, types.size(), next -> particleTypes(player, infection, stage, existing, next)); back(menu, () -> particles(player, infection, stage, 0)); open(player, menu);
    }

    private void particle(Player player, Infection infection, Infection.Stage stage, Infection.Particles rule) {
        Menu menu = menu(Messages.text("admin-menus-vinfectio-particle-settings"),
            () -> live(infection, stage) && stage.particles.contains(rule));
        Runnable back = () -> particle(player, infection, stage, rule);
        button(menu, 10, Material.FIREWORK_STAR, Messages.text("admin-menus-type") + rule.type, ignored -> particleTypes(player, infection, stage, rule, 0));
        // Count accepts integers 1–1000, spread 0–16 and speed 0–10. A rejected value leaves the
        // prompt open.
        button(menu, 12, Material.CLOCK, Messages.text("admin-menus-interval") + TimeSpan.format(rule.interval), ignored -> ask(player, menu, Messages.text("admin-menus-particle-interval-3s-1m-2h-or-1d"), text -> { rule.interval = TimeSpan.positive(text); plugin.definitionChanged(infection); }, back));
        button(menu, 14, Material.GLOWSTONE_DUST, Messages.text("admin-menus-count") + rule.count, ignored -> ask(player, menu, Messages.text("admin-menus-particles-per-activation-1-1000"), text -> { rule.count = Validation.integer(text, 1, 1000); plugin.definitionChanged(infection); }, back));
        button(menu, 16, Material.COMPASS, Messages.text("admin-menus-spread") + rule.spread, ignored -> ask(player, menu, Messages.text("admin-menus-particle-spread-on-each-axis-0-16"), text -> { rule.spread = Validation.number(text, 0, 16); plugin.definitionChanged(infection); }, back));
        button(menu, 28, Material.FEATHER, Messages.text("admin-menus-speed") + rule.speed, ignored -> ask(player, menu, Messages.text("admin-menus-particle-speed-0-10"), text -> { rule.speed = Validation.number(text, 0, 10); plugin.definitionChanged(infection); }, back));
        // Data text is validated against the rule's current type and stored trimmed. The lore and
        // the prompt both show the format hint for that type.
        button(menu, 30, Material.PAINTING, Messages.text("admin-menus-data") + rule.data, ignored -> ask(player, menu, ParticleSupport.hint(rule.type) + Messages.text("admin-menus-use-default-for-the-default-values"), text -> { ParticleSupport.validate(rule.type, text); rule.data = text.trim(); plugin.definitionChanged(infection); }, back), ParticleSupport.hint(rule.type));
        // Preview spawns the rule's particles on the clicking player and changes nothing.
        button(menu, 32, Material.FIREWORK_ROCKET, Messages.text("admin-menus-preview-on-yourself"), ignored -> ParticleSupport.spawn(player, rule));
        button(menu, 34, Material.BARRIER, Messages.text("admin-menus-delete-rule"), ignored -> { stage.particles.remove(rule); save(infection, () -> particles(player, infection, stage, 0)); });
        target(player, menu, infection, rule, back); back(menu, () -> particles(player, infection, stage, 0)); open(player, menu);
    }

    /**
     * Reports the changed definition to the plugin first, then reopens the given screen so it
     * shows the saved values.
     */
    void save(Infection infection, Runnable back) { plugin.definitionChanged(infection); back.run(); }

    /**
     * Both choices reuse the caller's validity check, so a confirmation screen goes stale together
     * with the screen that opened it.
     */
    private void confirm(Player player, BooleanSupplier valid, String text, Runnable yes, Runnable no) {
        Menu menu = menu(Messages.text("admin-menus-vinfectio-confirmation"), valid); button(menu, 13, Material.PAPER, text, null);
        button(menu, 30, Material.LIME_WOOL, Messages.text("admin-menus-confirm"), ignored -> yes.run()); button(menu, 32, Material.RED_WOOL, Messages.text("admin-menus-cancel"), ignored -> no.run()); open(player, menu);
    }

    /**
     * Closing the inventory lets the player type in chat. The prompt expires 180,000 ms (three
     * minutes) after it is created, and a later ask for the same player replaces it.
     */
    void ask(Player player, Menu menu, String message, Consumer<String> setter, Runnable back) {
        prompts.put(player.getUniqueId(), new Prompt(setter, back, menu.valid, System.currentTimeMillis() + 180_000L));
        player.closeInventory(); player.sendMessage("§6[vinfectio] §f" + message);
        player.sendMessage(Messages.text("admin-menus-enter-a-value-in-chat-type-cancel-or-use-vi-cancel-to-go-back"));
    }

    /**
     * LOWEST priority runs this before other chat listeners, so the message is cancelled before
     * they see it, as long as the player has a pending prompt.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void chat(AsyncChatEvent event) {
        UUID id = event.getPlayer().getUniqueId(); Prompt prompt = prompts.get(id);
        if (prompt == null) return;
        // Cancelling keeps the typed value out of public chat.
        event.setCancelled(true);
        // Only the plain text of the message is used, trimmed of surrounding spaces.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // The event fires off the main thread, so parsing, mutation and menu reopening are
        // scheduled onto the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The identity check drops this message if the prompt was cancelled, expired or
            // replaced before the task ran.
            Player player = Bukkit.getPlayer(id); if (player == null || prompts.get(id) != prompt) return;
            // Permission, menu validity and expiry are all checked again on the main thread. If
            // any fails, the prompt is discarded with a message instead of applying the value.
            if (!player.hasPermission("vinfectio.admin") || !prompt.valid.getAsBoolean()
                    || prompt.expiresAt < System.currentTimeMillis()) {
                prompts.remove(id); player.sendMessage(Messages.text("admin-menus-this-input-has-expired-open-vinfectio-again")); return;
            }
            // Either of the two cancel words, in any case, goes through cancel, which returns to
            // the originating screen.
            if (text.equalsIgnoreCase("отмена") || text.equalsIgnoreCase("cancel")) { cancel(player); return; }
            // The prompt is removed only after the setter succeeds. A rejected value keeps it, so
            // the player can try again until it expires.
            try { prompt.setter.accept(text); prompts.remove(id); player.sendMessage(Messages.text("admin-menus-saved")); prompt.back.run(); }
            catch (IllegalArgumentException exception) { player.sendMessage("§c" + exception.getMessage() + Messages.text("admin-menus-try-again-or-type-cancel")); }
        });
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Any click is cancelled while one of these menus is on top, including clicks in the
        // player's own inventory, so items can't be taken or added.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return; event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots 0–53 belong to the top inventory, and slots of the player's inventory have
        // higher numbers. Since actions hold only menu slots, clicks below the menu do nothing.
        Consumer<ClickType> action = menu.actions.get(event.getRawSlot()); if (action == null) return;
        // Running the action on the next tick lets the cancelled click finish before the action
        // opens another inventory or closes this one.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The action is skipped if the player has since closed this menu or switched to
            // another one.
            if (!player.isOnline() || player.getOpenInventory().getTopInventory() != menu.inventory) return;
            if (!player.hasPermission("vinfectio.admin")) { player.closeInventory(); return; }
            // A stale menu sends the player to the infection list instead of running an action on
            // a removed or replaced object.
            if (!menu.valid.getAsBoolean()) { player.sendMessage(Messages.text("admin-menus-settings-changed-open-the-section-again")); home(player, 0); return; }
            // Validation and parse failures arrive as IllegalArgumentException and are reported in
            // red. The menu stays as it was.
            try { action.accept(event.getClick()); }
            catch (IllegalArgumentException exception) { player.sendMessage("§c" + exception.getMessage()); }
        });
    }

    /**
     * Drags are cancelled too, since a drag over these slots would otherwise move items in or out.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true); }

    /**
     * Removes the prompt in every case. It reopens the originating screen only when the player is
     * still an admin and that screen is still valid.
     */
    public void cancel(Player player) {
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt != null && player.hasPermission("vinfectio.admin") && prompt.valid.getAsBoolean()) prompt.back.run();
    }

    /**
     * Removes every prompt whose expiresAt is at or before now and tells each affected player who
     * is online. Prompts of offline players are dropped silently.
     */
    public void expirePrompts(long now) {
        prompts.entrySet().removeIf(entry -> {
            if (entry.getValue().expiresAt > now) return false;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) player.sendMessage(Messages.text(
                "admin-menus-input-timed-out-open-vinfectio-again"
            ));
            return true;
        });
    }

    /**
     * Drops the player's pending prompt with no message or navigation.
     */
    public void forget(Player player) { prompts.remove(player.getUniqueId()); }

    /**
     * Clears all prompts and closes every open editor menu, so no callback is left holding a
     * definition.
     */
    public void closeAll() { prompts.clear(); for (Player player : Bukkit.getOnlinePlayers()) { if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) player.closeInventory(); } }
}

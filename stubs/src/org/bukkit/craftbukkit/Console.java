/* Stand-in for the server console: starts the stand-in server with the plug-in and reads lines from standard input,
   typed or piped, each a command or a verb that makes a player act as the game would. `help` lists the verbs. */
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinProperty;
import net.skinsrestorer.api.property.SkinVariant;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Console {
    private static final String HELP = """
            /cmd args                      the console runs a command
            as NAME /cmd args              a player runs a command
            tab NAME|console /cmd args     tab completion of the last word
            join NAME [op] [permission...] a player joins
            quit NAME                      a player leaves
            chat NAME text                 a player chats
            click NAME SLOT [right]        a player clicks a slot of the open menu
            look NAME                      where a player is and what they have
            move NAME X Y Z [YAW]          a player walks there
            press NAME w|a|s|d...|none     the movement keys a player holds
            do NAME ACTION                 jump, sneak, sprint, drop, swap, hotbar, use, attack, inventory, fly, land, drink-milk, break X Y Z
            effect NAME TYPE SECONDS LEVEL gives a potion effect
            hold NAME MATERIAL [ENCHANTMENT LEVEL]  the item in hand
            wear NAME MATERIAL|none        the helmet
            hit NAME by OTHER AMOUNT       a melee hit
            hurt NAME CAUSE AMOUNT         damage of a cause (fall, fire, fire_tick...)
            gamemode NAME MODE             survival, creative, adventure, spectator
            die NAME                       a player dies
            respawn NAME                   a dead player respawns at the spawn
            time TICKS                     the time of day
            weather clear|rain
            block X Y Z [DATA]             shows or sets a block
            skin NAME FILE.png [slim]      sets a skin as SkinsRestorer's /skin does (the file in the server folder)
            wait SECONDS
            stop""";

    private final CraftServer server;

    public Console(CraftServer server) { this.server = server; }

    /** Arguments: [--server FOLDER] [--without-skinsrestorer]. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int folder = options.indexOf("--server");
        CraftServer server = new CraftServer(Path.of(folder >= 0 ? args[folder + 1] : "server"), System.out::println);
        server.start(!options.contains("--without-skinsrestorer"));
        Console console = new Console(server);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = input.readLine()) != null; ) {
            if (System.console() == null && !line.isBlank()) server.print("> " + line);
            console.line(line);
        }
        server.stop();
    }

    /** Runs one console line and lets two ticks pass, so that what the plug-ins scheduled has happened. */
    public void line(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "help" -> server.print(HELP);
                case "wait" -> server.waitTicks((int) Math.round(Double.parseDouble(words[1]) * 20));
                case "stop" -> server.stop();
                case "chat" -> chat(server.player(words[1]), line.strip().split("\\s+", 3)[2]);
                default -> server.run(() -> act(words, line.stripLeading()));
            }
        } catch (RuntimeException error) {
            server.print("error: " + (error.getMessage() == null ? error : error.getMessage()));
        }
        server.waitTicks(2);
    }

    private void chat(CraftPlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        Bukkit.getPluginManager().callEvent(event);
        // Prints the text as typed even when a listener changed the event's message or renderer,
        // whereas Paper shows what the renderer makes of the final message.
        if (!event.isCancelled()) server.print("<" + player.getName() + "> " + text);
    }

    private void act(String[] words, String line) {
        if (words[0].startsWith("/")) {
            server.dispatch(server.console, line.substring(1).strip());
            return;
        }
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> {
                List<String> rest = Arrays.asList(words).subList(2, words.length);
                server.join(words[1], rest.contains("op"), rest.stream().filter(word -> !word.equals("op")).toList());
                return;
            }
            case "time" -> { server.world.setTime(Long.parseLong(words[1])); return; }
            case "weather" -> { server.world.setStorm(words[1].equalsIgnoreCase("rain")); return; }
            case "block" -> { block(words); return; }
            case "tab" -> {
                String command = line.substring(line.indexOf('/') + 1);
                server.print("tab: " + server.complete(words[1].equalsIgnoreCase("console") ? server.console : server.player(words[1]), command));
                return;
            }
            default -> { }
        }
        CraftPlayer player = server.player(words[1]);
        switch (verb) {
            case "as" -> server.dispatch(player, line.substring(line.indexOf('/') + 1).strip());
            case "quit" -> server.quit(player);
            case "click" -> Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), player,
                    Integer.parseInt(words[2]), words.length > 3 && words[3].equalsIgnoreCase("right") ? ClickType.RIGHT : ClickType.LEFT));
            case "look" -> look(player);
            case "move" -> move(player, new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), words.length > 5 ? Float.parseFloat(words[5]) : player.getYaw(), 0));
            case "press" -> {
                String keys = words.length > 2 ? String.join("", Arrays.copyOfRange(words, 2, words.length)).toLowerCase(Locale.ROOT) : "none";
                player.press(new Input(keys.contains("w"), keys.contains("s"), keys.contains("a"), keys.contains("d")));
            }
            case "do" -> act(player, words);
            case "effect" -> player.addPotionEffect(new PotionEffect(PotionEffectType.valueOf(words[2].toUpperCase(Locale.ROOT)),
                    (int) Math.round(Double.parseDouble(words[3]) * 20), Integer.parseInt(words[4]) - 1, false, true, true));
            case "hold" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
                if (words.length > 4) item.addUnsafeEnchantment(Enchantment.valueOf(words[3].toUpperCase(Locale.ROOT)), Integer.parseInt(words[4]));
                player.getInventory().setItemInMainHand(item);
            }
            case "wear" -> player.getInventory().setHelmet(words[2].equalsIgnoreCase("none") ? null : new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT))));
            case "hit" -> damage(new EntityDamageByEntityEvent(server.player(words[3]), player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, Double.parseDouble(words[4])));
            case "hurt" -> damage(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.valueOf(words[2].toUpperCase(Locale.ROOT)), Double.parseDouble(words[3])));
            case "gamemode" -> player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "die" -> server.die(player);
            case "respawn" -> server.respawn(player);
            case "skin" -> skin(player, words);
            default -> throw new IllegalArgumentException("Unknown verb " + words[0] + "; type help");
        }
    }

    private void look(CraftPlayer player) {
        server.print(player.describe());
        var skin = player.getPlayerProfile().getProperties().stream().filter(property -> property.getName().equals("textures")).findFirst();
        server.print("  skin " + skin.map(property -> SkinsRestorer.texture(SkinProperty.of(property.getValue(), property.getSignature()))).orElse("default"));
        var top = player.getOpenInventory().getTopInventory();
        server.print("  open menu " + (top.title() == null ? "none" : CraftPlayer.plain(top.title())));
    }

    /** A walk: PlayerMoveEvent, and a teleport where a plug-in moved the player elsewhere, as the server does. */
    private void move(CraftPlayer player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            if (!event.getTo().equals(to)) {
                PlayerTeleportEvent teleport = new PlayerTeleportEvent(player, player.getLocation(), event.getTo());
                Bukkit.getPluginManager().callEvent(teleport);
            }
            player.place(event.getTo());
        }
        server.print(player.getName() + " is at " + player.getLocation() + (player.isOnGround() ? " on the ground" : " in the air"));
    }

    private void act(CraftPlayer player, String[] words) {
        String action = words[2].toLowerCase(Locale.ROOT);
        Event event = switch (action) {
            case "jump" -> new PlayerJumpEvent(player);
            case "sneak" -> new PlayerToggleSneakEvent(player, !player.isSneaking());
            case "sprint" -> new PlayerToggleSprintEvent(player, !player.isSprinting());
            case "drop" -> new PlayerDropItemEvent(player);
            case "swap" -> new PlayerSwapHandItemsEvent(player);
            case "hotbar" -> new PlayerItemHeldEvent(player, 0, 1);
            case "use" -> new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null);
            case "attack" -> new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, null);
            case "inventory" -> new InventoryClickEvent(player.getOpenInventory(), player, 0, ClickType.LEFT);
            case "fly", "land" -> new PlayerToggleFlightEvent(player, action.equals("fly"));
            case "drink-milk" -> new PlayerItemConsumeEvent(player, new ItemStack(Material.MILK_BUCKET));
            case "break" -> new BlockBreakEvent(player.getWorld().getBlockAt(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5])), player);
            default -> throw new IllegalArgumentException("Unknown action " + action);
        };
        if (action.equals("fly") && !player.getAllowFlight()) {
            server.print(player.getName() + " fly: refused, no allow-flight");
            return;
        }
        Bukkit.getPluginManager().callEvent(event);
        boolean allowed = !event.isCancelled() && !(event instanceof PlayerInteractEvent interact && interact.useItemInHand() == Event.Result.DENY);
        if (allowed) {
            switch (event) {
                case PlayerToggleSneakEvent sneak -> player.setSneaking(sneak.isSneaking());
                case PlayerToggleSprintEvent sprint -> player.setSprinting(sprint.isSprinting());
                case PlayerToggleFlightEvent flight -> player.setFlying(flight.isFlying());
                case PlayerItemConsumeEvent milk -> player.effects().clear();
                // The block only turns to air, with no items dropped, unlike breaking in survival
                // on the server.
                case BlockBreakEvent broken -> broken.getBlock().setBlockData(Bukkit.createBlockData("minecraft:air"), true);
                default -> { }
            }
        }
        server.print(player.getName() + " " + action + ": " + (allowed ? "allowed" : "refused"));
    }

    private void damage(EntityDamageEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        CraftPlayer player = (CraftPlayer) event.getEntity();
        // Health drops by the raw event damage here, whereas the server subtracts the final damage
        // after armour and resistance.
        if (!event.isCancelled()) player.health = Math.max(0, player.health - event.getDamage());
        server.print(player.getName() + (event.isCancelled() ? " takes no damage: cancelled" : String.format(Locale.ROOT, " takes %.2f damage", event.getDamage())));
        if (player.health == 0 && !player.isDead()) server.die(player);
    }

    private void block(String[] words) {
        Block block = server.world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        if (words.length > 4) block.setBlockData(Bukkit.createBlockData(words[4]), true);
        server.print("block " + words[1] + " " + words[2] + " " + words[3] + " is " + block.getBlockData().getAsString());
    }

    private void skin(CraftPlayer player, String[] words) {
        try {
            BufferedImage image = ImageIO.read(server.folder.resolve(words[2]).toFile());
            if (image == null) throw new IllegalArgumentException(words[2] + " is not an image");
            SkinsRestorer api = SkinsRestorerProvider.get();
            SkinVariant variant = words.length > 3 && words[3].equalsIgnoreCase("slim") ? SkinVariant.SLIM : SkinVariant.CLASSIC;
            api.setSkin(player, api.getMineSkinAPI().genSkin(image, variant).getProperty());
        } catch (IOException error) {
            throw new IllegalArgumentException("Could not read " + words[2] + ": " + error.getMessage());
        }
    }
}

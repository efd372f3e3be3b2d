/*
 * Handles the infect, uninfect and vinfectio admin commands and their tab completion. onCommand
 * checks the admin permission, then rejoins the raw arguments and splits them again with tokenize,
 * so a quoted infection name with spaces becomes one argument. It then dispatches on the command
 * name, and any name other than infect or uninfect falls to the language, reload, status and
 * cancel subcommands or to opening the menu. Usage errors travel as IllegalArgumentException and
 * are shown in red. Other exceptions are reported and logged, and player names resolve through
 * player().
 */
package ru.bradedor.vinfectio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

public final class AdminCommands implements CommandExecutor, TabCompleter {
    private final VinfectioPlugin plugin;

    public AdminCommands(VinfectioPlugin plugin){ this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] raw) {
        if (!sender.hasPermission("vinfectio.admin")) {
            sender.sendMessage(Messages.text("admin-commands-you-do-not-have-permission"));
            return true;
        }
        try {
            // Rejoining before tokenizing means `/infect Steve "Black Death" 2` yields [Steve,
            // Black Death, 2] instead of four separate arguments.
            List<String> args = tokenize(String.join(" ", raw));
            switch (command.getName().toLowerCase(Locale.ROOT)) {
                case "infect" -> {
                    if (args.size() != 3) throw new IllegalArgumentException(Messages.text("admin-commands-infect-player-infection-stage"));
                    OfflinePlayer p = player(args.get(0));
                    Infection infection = plugin.find(args.get(1));
                    if (infection == null) throw new IllegalArgumentException(Messages.text("admin-commands-infection-not-found-create-it-using-vinfectio"));
                    // The stage is parsed against the bounds 1 and the infection's stage count, so
                    // stages are numbered from 1.
                    int stage = Validation.integer(args.get(2), 1, infection.stages.size());
                    plugin.engine().infect(p.getUniqueId(), infection, stage);
                    sender.sendMessage("§a" + p.getName() + ": " + infection.name + Messages.text("admin-commands-stage") + stage + ".");
                }
                case "uninfect" -> {
                    if (args.size() != 1) throw new IllegalArgumentException(Messages.text("admin-commands-uninfect-player"));
                    OfflinePlayer p = player(args.get(0));
                    sender.sendMessage(plugin.engine().cure(p.getUniqueId())
                            ? Messages.text("admin-commands-player-cured") + p.getName() : Messages.text("admin-commands-this-player-is-not-infected"));
                }
                // Reached by the vinfectio command and by any registered name other than infect
                // and uninfect.
                default -> {
                    if (!args.isEmpty() && (args.get(0).equalsIgnoreCase("language") || args.get(0).equalsIgnoreCase("lang"))) {
                        if (args.size() == 1) {
                            sender.sendMessage(Messages.text("language-current", Messages.language()));
                        } else if (args.size() == 2) {
                            plugin.changeLanguage(args.get(1));
                            // Only a player sender gets the home menu reopened; the console just
                            // receives the confirmation.
                            if (sender instanceof Player player) plugin.menus().home(player, 0);
                            sender.sendMessage(Messages.text("language-changed"));
                        } else throw new IllegalArgumentException(Messages.text("language-usage"));
                    } else if (!args.isEmpty() && args.get(0).equalsIgnoreCase("reload")) {
                        plugin.reloadData();
                        sender.sendMessage(Messages.text("admin-commands-configuration-and-infections-reloaded"));
                    } else if (!args.isEmpty() && args.get(0).equalsIgnoreCase("status")) {
                        if (args.size() != 2) throw new IllegalArgumentException(Messages.text("admin-commands-vinfectio-status-player"));
                        OfflinePlayer p = player(args.get(1));
                        Patient pt = plugin.patients().get(p.getUniqueId());
                        // A missing patient record is reported as healthy; otherwise the
                        // infection's display name and current stage are shown.
                        sender.sendMessage(pt == null ? Messages.text("admin-commands-this-player-is-healthy") : "§e" + plugin.definitions().get(pt.infection).name + Messages.text("admin-commands-stage") + pt.stage);
                        // p is a Player only when player() found them online, so skin status is
                        // never queried for offline players.
                        if (p instanceof Player online) sender.sendMessage(Messages.text("admin-commands-skin") + plugin.skins().status(online));
                    } else if (!args.isEmpty() && args.get(0).equalsIgnoreCase("cancel")) {
                        if (sender instanceof Player player) plugin.menus().cancel(player);
                    } else if (sender instanceof Player player) {
                        plugin.menus().cancel(player);
                        plugin.menus().home(player, 0);
                    } else throw new IllegalArgumentException(Messages.text("admin-commands-open-the-menu-in-game-commands-infect-uninfect-vinfectio-reloa"));
                }
            }
        } catch (IllegalArgumentException e) {
            // Usage and validation errors already carry localized text, so only a red prefix is
            // added.
            sender.sendMessage("§c" + e.getMessage());
        } catch (Exception e) {
            // Unexpected failures are both shown to the sender and logged with the stack trace.
            // True is still returned, so Bukkit never prints its own usage line.
            sender.sendMessage(Messages.text("admin-commands-operation-failed") + e.getMessage());
            plugin.getLogger().log(Level.WARNING, Messages.text("admin-commands-command-failed") + label, e);
        }
        return true;
    }

    /**
     * Online players are matched by exact name first; otherwise only a cached offline player who
     * has joined before is accepted, and anyone else is rejected with a usage error.
     */
    private OfflinePlayer player(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        if (offline != null && offline.hasPlayedBefore()) return offline;
        throw new IllegalArgumentException(Messages.text("admin-commands-player-not-found-they-must-have-joined-the-server-at-least-onc"));
    }

    /**
     * Quotes toggle quoted mode and are dropped, and whitespace outside quotes ends a token, so
     * runs of spaces never produce empty tokens. For example, `a "b c"d` gives [a, b cd]. A bare
     * `""` still yields an empty token because it sets started, and an unclosed quote throws.
     */
    static List<String> tokenize(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false, started = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { quoted = !quoted; started = true; }
            else if (Character.isWhitespace(c) && !quoted) {
                if (started) { result.add(token.toString()); token.setLength(0); started = false; }
            } else { token.append(c); started = true; }
        }
        if (quoted) throw new IllegalArgumentException(Messages.text("admin-commands-close-the-quotes-around-the-infection-name"));
        if (started) result.add(token.toString());
        return result;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission nothing is suggested.
        if (!sender.hasPermission("vinfectio.admin")) return List.of();
        List<String> options = new ArrayList<>();
        String name = command.getName();
        // Online player names are offered for the first argument of infect or uninfect and for the
        // second argument of vinfectio status.
        if ((name.equals("infect") || name.equals("uninfect")) && args.length == 1 ||
                name.equals("vinfectio") && args.length == 2 && args[0].equalsIgnoreCase("status"))
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
        else if (name.equals("vinfectio") && args.length == 1)
            options.addAll(List.of("reload","status","cancel","language","lang"));
        else if (name.equals("vinfectio") && args.length == 2 && (args[0].equalsIgnoreCase("language") || args[0].equalsIgnoreCase("lang")))
            options.addAll(List.of("en","ru"));
        else if (name.equals("infect") && args.length >= 2) {
            // tail is everything after the player name. While it is the second argument, or while
            // a quote is still open, infection names are completed.
            String tail = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            long quotes = tail.chars().filter(c -> c == '"').count();
            if (args.length == 2 || quotes % 2 != 0) {
                String prefix = tail.replace("\"", "").toLowerCase(Locale.ROOT);
                return plugin.definitions().values().stream()
                        .filter(i -> i.name.toLowerCase(Locale.ROOT).startsWith(prefix))
                        .map(i -> {
                            // A name is quoted if it contains a space or if the user started with
                            // a quote. The client replaces only the last argument, so the part
                            // before it is cut off. For example, with tail `"Black De` and last
                            // argument `De`, preceding is 7 and `"Black Death"` becomes `Death"`.
                            String full = i.name.contains(" ") || tail.startsWith("\"") ? "\"" + i.name + "\"" : i.name;
                            int preceding = tail.length() - args[args.length - 1].length();
                            return full.substring(Math.min(preceding, full.length()));
                        }).toList();
            }
            // Once the name is closed, stage numbers from 1 to the stage count are offered. A
            // tokenize error simply leaves no stage options.
            try {
                List<String> parsed = tokenize(String.join(" ", args));
                Infection i = parsed.size() >= 2 ? plugin.find(parsed.get(1)) : null;
                if (i != null) for (int s = 1; s <= i.stages.size(); s++) options.add(String.valueOf(s));
            } catch (IllegalArgumentException ignored) {}
        }
        // The collected options are filtered case-insensitively by the argument being typed.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}

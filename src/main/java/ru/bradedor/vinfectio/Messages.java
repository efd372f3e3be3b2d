/*
 * Holds the active translation catalog in a volatile static field and formats keyed strings by
 * filling {n} placeholders from arguments. The catalog starts as the bundled English table, and
 * use replaces it. prepare builds a catalog for en or ru by layering bundled English, the bundled
 * language and the language file in the data folder, copying missing files there first. It does
 * not install that catalog. Message defers lookup, so its text follows whichever catalog is
 * current when rendered.
 */
package ru.bradedor.vinfectio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads translation tables and formats messages with numbered placeholders. */
public final class Messages {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");
    /**
     * Loaded when the class initializes, so a missing or malformed bundled English file fails
     * class initialization.
     */
    private static volatile Catalog current = new Catalog("en", Messages.bundled("en"));

    private Messages() {}

    public record Catalog(String language, Map<String, String> strings) {
        public Catalog {
            // The copy cannot be modified, and Map.copyOf rejects null keys or values.
            strings = Map.copyOf(strings);
        }

        public String text(String key, Object... args) {
            String template = strings.get(key);
            // An unknown key is an error rather than a blank result.
            if (template == null) throw new IllegalArgumentException("Unknown vinfectio message key: " + key);
            Matcher matcher = PLACEHOLDER.matcher(template);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                int index = Integer.parseInt(matcher.group(1));
                // A placeholder with no matching argument stays literal: the template "Stage {0}
                // of {1}" with one argument 2 gives "Stage 2 of {1}". quoteReplacement keeps $ and
                // backslashes in arguments literal.
                String replacement = index < args.length ? String.valueOf(args[index]) : matcher.group();
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(result);
            return result.toString();
        }
    }

    /** Carries a translation key and its arguments, resolving the text only when rendered. */
    public record Message(String key, List<Object> arguments) {
        public Message {
            // List.copyOf, like List.of in message, rejects null arguments.
            arguments = List.copyOf(arguments);
        }

        public String render() {
            // Looks the key up in the catalog current at render time, not at creation.
            return Messages.text(key, arguments.toArray());
        }
    }

    public static String text(String key, Object... args) {
        return current.text(key, args);
    }

    public static String language() {
        return current.language();
    }

    public static Message message(String key, Object... args) {
        return new Message(key, List.of(args));
    }

    static Catalog current() {
        return current;
    }

    static void use(Catalog catalog) {
        current = catalog;
    }

    public static String normalize(String input) {
        // Null or blank input becomes empty and is rejected, while "RU " is accepted as "ru". The
        // error text comes from the current catalog.
        String language = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        if (!language.equals("en") && !language.equals("ru")) throw new IllegalArgumentException(Messages.text("language-unsupported", input));
        return language;
    }

    /** Copies missing language files into the data folder and returns the bundled English table overlaid with the selected language and its file. */
    public static Catalog prepare(Path dataFolder, String input) throws IOException {
        String language = normalize(input);
        Path folder = dataFolder.resolve("lang");
        Files.createDirectories(folder);
        for (String code : List.of("en", "ru")) {
            Path file = folder.resolve(code + ".yml");
            // Existing files are never overwritten, so edits in the data folder survive restarts.
            if (!Files.exists(file)) {
                try (InputStream stream = Messages.resource(code)) {
                    Files.copy(stream, file);
                }
            }
        }
        // Later layers win per key, in this order: bundled English, the bundled chosen language,
        // then the file on disk. A key missing from the file falls back to the bundled text.
        Map<String, String> values = new HashMap<>(Messages.bundled("en"));
        values.putAll(Messages.bundled(language));
        Path file = folder.resolve(language + ".yml");
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(reader);
            values.putAll(Messages.strings(yaml));
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException exception) {
            // Read errors, YAML errors and non-string values are all reported as an IOException
            // naming the file.
            throw new IOException(Messages.text("language-config-error", file.getFileName(), exception.getMessage()), exception);
        }
        return new Catalog(language, values);
    }

    private static Map<String, String> bundled(String language) {
        // Any failure here becomes ExceptionInInitializerError, also when prepare calls it.
        try (InputStream stream = resource(language); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(reader);
            return strings(yaml);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private static InputStream resource(String language) throws IOException {
        InputStream stream = Messages.class.getResourceAsStream("/lang/" + language + ".yml");
        if (stream == null) throw new IOException("Missing bundled language: " + language);
        return stream;
    }

    private static Map<String, String> strings(YamlConfiguration yaml) {
        Map<String, String> result = new HashMap<>();
        yaml.getValues(false).forEach((key, value) -> {
            // Only top-level keys are read, and a nested section or non-string value rejects the
            // whole table.
            if (value instanceof String string) result.put(key, string);
            else throw new IllegalArgumentException("Translation must be a string: " + key);
        });
        return result;
    }
}

package ru.bradedor.vinfectio;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts a fresh stand-in server with the plug-in, and acts through the console's lines. */
abstract class ServerTest {
    static final String COLD = """
            schema-version: 1
            infections:
              cold:
                name: Common Cold
                stages:
                  '1': {name: Cough, duration-ms: 0}
                  '2': {name: Fever, duration-ms: 0}
            """;

    /** One manual stage, no sneezes. */
    static final String FLU = """
            schema-version: 1
            infections:
              flu:
                name: Flu
                sneeze: {enabled: false}
                stages:
                  '1': {name: Cough}
            """;

    @TempDir
    Path folder;
    final List<String> output = new CopyOnWriteArrayList<>();
    CraftServer server;
    Console console;

    void start() throws Exception {
        start(true);
    }

    void start(boolean skinsRestorer) throws Exception {
        server = new CraftServer(folder, output::add);
        server.start(skinsRestorer);
        console = new Console(server);
    }

    /** Starts with these infections and an operator named Steve. */
    void start(String infections) throws Exception {
        java.nio.file.Files.createDirectories(data(""));
        java.nio.file.Files.writeString(data("infections.yml"), infections);
        start();
        run("join Steve op");
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) console.line(line);
        return String.join("\n", output.subList(from, output.size()));
    }

    /** Lets the server run until a printed line contains the text, for at most the seconds given. */
    boolean waitFor(String text, double seconds) {
        for (int ticks = 0; ticks <= seconds * 20; ticks += 5) {
            if (output.stream().anyMatch(line -> line.contains(text))) return true;
            server.waitTicks(5);
        }
        return false;
    }

    /** Looks at the player until what is shown contains the text, for at most the seconds given; returns the last look. */
    String lookUntil(String name, String text, double seconds) {
        String look = run("look " + name);
        for (int ticks = 0; ticks <= seconds * 20 && !look.contains(text); ticks += 5) {
            server.waitTicks(5);
            look = run("look " + name);
        }
        return look;
    }

    Path data(String name) {
        return folder.resolve("plugins").resolve("vinfectio").resolve(name);
    }

    VinfectioPlugin plugin() {
        return (VinfectioPlugin) server.pluginManager.getPlugin("vinfectio");
    }
}

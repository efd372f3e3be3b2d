/* Stand-in for the SkinsRestorer plug-in: while enabled it hands out its API and serves the PNG files of
   <server>/textures over HTTPS on 127.0.0.1:443 as /texture/<name>, in place of textures.minecraft.net
   (the JVM reaches that name through stubs/hosts and trusts stubs/truststore.p12). */
package net.skinsrestorer.bukkit;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;

import org.bukkit.plugin.java.JavaPlugin;

public final class SkinsRestorerPlugin extends JavaPlugin {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final Path textures;
    private HttpsServer server;

    public SkinsRestorerPlugin(Path textures) { this.textures = textures; }

    @Override
    public void onEnable() {
        try (InputStream stream = Files.newInputStream(Path.of("stubs", "textures.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(stream, PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/texture/", exchange -> {
                // Requests that normalize to a path outside the textures folder, or name no
                // regular file, get a 404 with no body.
                Path file = textures.resolve(exchange.getRequestURI().getPath().substring("/texture/".length())).normalize();
                byte[] body = file.startsWith(textures) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        } catch (IOException | GeneralSecurityException error) {
            throw new IllegalStateException("Could not start the stand-in texture server", error);
        }
        // The API is handed out only once the HTTPS server has started; a failure before this
        // throws and leaves it unset.
        SkinsRestorerProvider.set(new SkinsRestorer(textures));
    }

    @Override
    public void onDisable() {
        SkinsRestorerProvider.set(null);
        if (server != null) server.stop(0);
    }
}

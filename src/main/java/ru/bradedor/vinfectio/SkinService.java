/*
 * Applies a stage-dependent overlay on top of a player's skin through SkinsRestorer, and puts the
 * base skin back when no overlay applies. `refresh` records a new revision number on the calling
 * thread. It then does the lookup, image composing and MineSkin upload on one background thread,
 * and hands the result back to the server thread through `main`. Every step checks that its
 * revision is still current, so an older request never overwrites a newer one. Failures set a
 * retry time, which `tick` or `retryIfNeeded` act on. `close` restores base skins and stops the
 * worker.
 */
package ru.bradedor.vinfectio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinProperty;
import net.skinsrestorer.api.property.SkinVariant;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;

import ru.bradedor.vinfectio.model.Infection;

public final class SkinService implements Skins {
    private final VinfectioPlugin plugin;
    private final SkinsRestorer api;
    /**
     * A single daemon thread handles skin jobs one at a time and in order. It never blocks server
     * shutdown.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vinfectio-skins");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Once set, no queued job or main-thread callback does any more work.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * This map is concurrent because the worker reads it to detect stale jobs. The other maps are
     * used from callbacks that run on the server thread.
     */
    private final Map<UUID, Long> revisions = new ConcurrentHashMap<>();
    private final Map<UUID, Long> retryAt = new HashMap<>();
    private final Map<UUID, Messages.Message> statuses = new HashMap<>();
    /**
     * Holds the last requested stage, so `tick` can retry without a stage being supplied.
     */
    private final Map<UUID, Infection.Stage> desired = new HashMap<>();
    /**
     * Holds the base skin for each player who currently wears an overlay. `close` uses it to
     * restore that skin, and `refresh` uses it to know whether a switch back to plain is needed.
     */
    private final Map<UUID, SkinProperty> appliedBases = new HashMap<>();
    /**
     * Only the worker thread reads or writes this map, which is why `forget` removes its entry
     * through a worker job.
     */
    private final Map<UUID, SkinProperty> originals = new HashMap<>();
    /**
     * Each refresh increments this number, and the result becomes that request's revision token.
     */
    private long sequence;

    public SkinService(VinfectioPlugin plugin) {
        this.plugin = plugin;
        api = SkinsRestorerProvider.get();
    }

    @Override
    public void refresh(Player player, Infection.Stage stage) {
        UUID id = player.getUniqueId();
        String name = player.getName();
        long revision = ++sequence;
        revisions.put(id, revision);
        desired.put(id, stage);
        retryAt.remove(id);
        statuses.put(id, Messages.message("skin-service-preparing-skin"));

        String classicOverlay = stage == null ? "" : stage.overlay;
        String slimOverlay = stage == null ? "" : stage.slimOverlay;
        // There is nothing to do when no overlay is wanted and none is on the player. If an
        // overlay is currently applied, the job still runs so the base skin is reapplied.
        if (classicOverlay.isBlank() && slimOverlay.isBlank() && !appliedBases.containsKey(id)) {
            statuses.put(id, Messages.message("skin-service-base-skin"));
            return;
        }

        // Reads the signed "textures" property on the calling thread. It serves as the last
        // fallback base skin.
        SkinProperty onlineSkin = player.getPlayerProfile().getProperties().stream()
            .filter(property -> property.getName().equals("textures") && property.getSignature() != null)
            .map(property -> SkinProperty.of(property.getValue(), property.getSignature()))
            .findFirst()
            .orElse(null);
        boolean premium = Bukkit.getOnlineMode();
        worker.execute(() -> {
            // Returns early if the service has stopped or a newer refresh or `forget` has replaced
            // this revision. A removed revision compares as not equal.
            if (stopped.get() || !Long.valueOf(revision).equals(revisions.get(id))) return;
            try {
                // The base skin comes from SkinsRestorer storage first, then from the original
                // remembered earlier, then from the online profile.
                SkinProperty base = api.getPlayerStorage().getSkinForPlayer(id, name, premium)
                    .orElse(originals.getOrDefault(id, onlineSkin));
                if (base == null) {
                    throw new IllegalStateException(Messages.text("skin-service-skinsrestorer-could-not-find-a-base-skin-assign-one-using-skin"));
                }
                originals.put(id, base);
                // The check is repeated because the storage lookup may take a while.
                if (stopped.get() || !Long.valueOf(revision).equals(revisions.get(id))) return;

                SkinProperty result = base;
                if (!classicOverlay.isBlank() || !slimOverlay.isBlank()) {
                    JsonObject profile = JsonParser.parseString(new String(Base64.getDecoder().decode(base.getValue()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject textures = profile.getAsJsonObject("textures");
                    JsonObject skin = textures.getAsJsonObject("SKIN");
                    if (skin == null) {
                        throw new IllegalStateException(Messages.text("skin-service-the-profile-has-no-skin-texture"));
                    }
                    // The base counts as slim only when the texture metadata says model "slim".
                    boolean slimBase = skin.has("metadata") && skin.getAsJsonObject("metadata").has("model")
                        && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                    SkinVariant variant = slimBase ? SkinVariant.SLIM : SkinVariant.CLASSIC;
                    // A slim base uses the slim overlay when one is set. Otherwise the classic
                    // overlay is used. If that is blank, for example a classic base with only a
                    // slim overlay, `result` stays the base skin.
                    String overlay = slimBase && !slimOverlay.isBlank() ? slimOverlay : classicOverlay;
                    if (!overlay.isBlank()) {
                        result = generate(base, skin.get("url").getAsString(), variant, overlay);
                    }
                }
                SkinProperty ready = result;
                boolean overlaid = result != base;
                main(() -> {
                    Player current = Bukkit.getPlayer(id);
                    // The result is dropped if the player has left or a newer request has arrived
                    // since the job started.
                    if (current == null || !Long.valueOf(revision).equals(revisions.get(id))) return;
                    try {
                        api.getSkinApplier(Player.class).applySkin(current, ready);
                        if (overlaid) appliedBases.put(id, base);
                        else appliedBases.remove(id);
                        statuses.put(id, Messages.message(overlaid ? "skin-service-overlay-applied"
                            : "skin-service-base-skin"));
                        retryAt.remove(id);
                    } catch (RuntimeException error) {
                        failed(id, name, error);
                    }
                });
            } catch (Exception error) {
                // An error is reported on the server thread, and only if this request is still the
                // latest.
                main(() -> {
                    if (!Long.valueOf(revision).equals(revisions.get(id))) return;
                    failed(id, name, error);
                });
            }
        });
    }

    private SkinProperty generate(SkinProperty base, String textureUrl, SkinVariant variant, String overlayFile) throws Exception {
        Path overlayPath = OverlayImages.resolve(plugin.overlayFolder(), overlayFile);
        // The file size is checked before the read, so an overlay over 1048576 bytes is never
        // loaded into memory.
        if (Files.size(overlayPath) > 1048576L) {
            throw new IllegalArgumentException(Messages.text("overlay-images-png-exceeds-1-mb"));
        }
        byte[] overlayBytes = Files.readAllBytes(overlayPath);
        BufferedImage overlay = OverlayImages.read(overlayBytes, true);
        // The cache key is the SHA-256 of the base skin value, the variant name and the overlay
        // bytes. Any change to one of them gives a new key and a new upload.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(base.getValue().getBytes(StandardCharsets.UTF_8));
        digest.update(variant.name().getBytes(StandardCharsets.UTF_8));
        String cacheKey = HexFormat.of().formatHex(digest.digest(overlayBytes));
        Path cache = plugin.getDataFolder().toPath().resolve("skin-cache").resolve(cacheKey + ".yml");
        if (Files.isRegularFile(cache)) {
            YamlConfiguration saved = new YamlConfiguration();
            saved.load(cache.toFile());
            String value = saved.getString("value");
            String signature = saved.getString("signature");
            // A cache file missing either field is ignored and the skin is generated again.
            if (value != null && signature != null) return SkinProperty.of(value, signature);
        }

        URI raw = URI.create(textureUrl);
        // Only http or https URLs on textures.minecraft.net without user info are accepted.
        if (!"textures.minecraft.net".equalsIgnoreCase(raw.getHost()) || raw.getRawUserInfo() != null
            || (!raw.getScheme().equalsIgnoreCase("https") && !raw.getScheme().equalsIgnoreCase("http"))) {
            throw new IllegalArgumentException(Messages.text("skin-service-invalid-minecraft-texture-url"));
        }
        // The request always uses https and keeps only the path. The query, fragment and port of
        // the given URL are dropped.
        URI uri = new URI("https", null, "textures.minecraft.net", -1, raw.getPath(), null, null);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so the request cannot leave the host that was just checked.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "vinfectio/1.0");
        byte[] baseBytes;
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(Messages.text("skin-service-minecraft-texture-http") + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                // Reads at most one byte more than 1 MiB.
                baseBytes = input.readNBytes(1048577);
            }
        } finally {
            connection.disconnect();
        }
        BufferedImage baseImage = OverlayImages.read(baseBytes, false);
        BufferedImage composed = OverlayImages.compose(baseImage, overlay);
        SkinProperty result = api.getMineSkinAPI().genSkin(composed, variant).getProperty();
        YamlConfiguration saved = new YamlConfiguration();
        saved.set("value", result.getValue());
        saved.set("signature", result.getSignature());
        // The result is cached only after MineSkin returns, so a failed upload leaves no cache
        // entry.
        AtomicFiles.write(cache, saved.saveToString());
        return result;
    }

    /**
     * Runs the task on the server thread. `stopped` is checked both before scheduling and when the
     * task runs.
     */
    private void main(Runnable runnable) {
        if (stopped.get()) return;
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!stopped.get()) runnable.run();
            });
        } catch (IllegalPluginAccessException expectedDuringShutdown) {
        }
    }

    private void failed(UUID id, String name, Exception error) {
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        statuses.put(id, Messages.message("skin-service-error-detail", message));
        // The retry delay is at least 10 seconds. A "skins.retry-seconds" value of 5 gives now +
        // 10000 ms, and a missing value gives 120000 ms.
        retryAt.put(id, System.currentTimeMillis()
            + Math.max(10L, plugin.getConfig().getLong("skins.retry-seconds", 120L)) * 1_000L);
        plugin.getLogger().warning(Messages.text("skin-service-skin") + name + ": " + message);
    }

    @Override
    public void retryIfNeeded(Player player, Infection.Stage stage, long now) {
        // A player with no retry time maps to Long.MAX_VALUE and is never retried here.
        if (retryAt.getOrDefault(player.getUniqueId(), Long.MAX_VALUE) <= now) {
            refresh(player, stage);
        }
    }

    @Override
    public void tick(long now) {
        // The key set is copied because `refresh` removes entries from `retryAt` during the loop.
        // Offline players keep their entry until they come back or are forgotten.
        for (UUID id : Set.copyOf(retryAt.keySet())) {
            if (retryAt.get(id) <= now) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) refresh(player, desired.get(id));
            }
        }
    }

    @Override
    public void forget(Player player) {
        // Removing the revision makes every pending job and callback for this player stale.
        UUID id = player.getUniqueId();
        revisions.remove(id);
        desired.remove(id);
        statuses.remove(id);
        retryAt.remove(id);
        appliedBases.remove(id);
        worker.execute(() -> originals.remove(id));
    }

    @Override
    public String status(Player player) {
        return statuses.getOrDefault(player.getUniqueId(), Messages.message("skin-service-no-overlay-needed")).render();
    }

    @Override
    public void close() {
        // `stopped` is set first, so callbacks still in the scheduler queue do nothing after the
        // skins are restored.
        stopped.set(true);
        for (UUID id : Set.copyOf(appliedBases.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                try {
                    api.getSkinApplier(Player.class).applySkin(player, appliedBases.get(id));
                } catch (RuntimeException error) {
                    plugin.getLogger().warning(Messages.text("skin-service-could-not-restore-the-base-skin") + player.getName());
                }
            }
        }
        // Interrupts a running job and discards queued ones, including pending removals from
        // `originals`.
        worker.shutdownNow();
    }
}

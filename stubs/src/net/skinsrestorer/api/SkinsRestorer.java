/* Stand-in for SkinsRestorer's API: its player storage (the skin set with /skin), its skin applier (the player's
   textures property) and its MineSkin part, which turns an image into a texture served by the stand-in texture server. */
package net.skinsrestorer.api;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.skinsrestorer.api.property.SkinProperty;
import net.skinsrestorer.api.property.SkinVariant;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SkinsRestorer {
    public interface PlayerStorage {
        Optional<SkinProperty> getSkinForPlayer(UUID id, String name, boolean premium);
    }

    public interface SkinApplier<P> {
        void applySkin(P player, SkinProperty property);
    }

    public interface MineSkinAPI {
        MineSkinResponse genSkin(BufferedImage image, SkinVariant variant);
    }

    public record MineSkinResponse(SkinProperty getProperty) {}

    private final Path textures;
    private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

    public SkinsRestorer(Path textures) { this.textures = textures; }

    /**
     * Ignores name and premium and finds only a skin set with setSkin, whereas SkinsRestorer may
     * also look up a default skin.
     */
    public PlayerStorage getPlayerStorage() { return (id, name, premium) -> Optional.ofNullable(skins.get(id)); }

    public <P> SkinApplier<P> getSkinApplier(Class<P> type) {
        return (player, property) -> {
            Player target = (Player) player;
            target.getPlayerProfile().setProperty(new ProfileProperty("textures", property.getValue(), property.getSignature()));
            Bukkit.getServer().print("[SkinsRestorer] " + target.getName() + " now wears texture " + texture(property));
        };
    }

    /** Stores the image as a PNG named after its bytes and returns a property that points at it. */
    public MineSkinAPI getMineSkinAPI() {
        return (image, variant) -> {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png.toByteArray()));
                Files.createDirectories(textures);
                Files.write(textures.resolve(name), png.toByteArray());
                String json = "{\"profileName\":\"stand-in\",\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/" + name + "\""
                        + (variant == SkinVariant.SLIM ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}}}";
                // A fixed signature text, not a Mojang signature as MineSkin returns.
                return new MineSkinResponse(SkinProperty.of(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), "stand-in"));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        };
    }

    /** Sets a player's skin as SkinsRestorer's /skin does: stored, then applied. */
    public void setSkin(Player player, SkinProperty property) {
        skins.put(player.getUniqueId(), property);
        getSkinApplier(Player.class).applySkin(player, property);
    }

    /** The texture name in a textures property. */
    public static String texture(SkinProperty property) {
        String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
        return json.replaceAll("(?s).*/texture/([0-9a-f]+).*", "$1");
    }
}

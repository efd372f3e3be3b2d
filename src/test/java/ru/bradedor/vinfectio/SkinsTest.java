/*
 * Checks skin overlays end to end: overlay PNGs are generated in memory, chosen for a stage
 * through menu clicks, and the texture a player then wears is sampled pixel by pixel. texture
 * decodes the texture name from the profile's first property, worn loads the PNG stored under that
 * name, and statusUntil polls the status so the skin work has time to finish.
 */
package ru.bradedor.vinfectio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.property.SkinProperty;

import org.junit.jupiter.api.Test;

class SkinsTest extends ServerTest {
    /**
     * Opaque ARGB colours; pixels are compared as exact getRGB ints.
     */
    static final int BLUE = 0xFF0000C8, GREEN = 0xFF009600, RED = 0xFFFF0000, YELLOW = 0xFFFFFF00;

    /**
     * Asks argb for each pixel; a result of 0 gives a fully transparent pixel.
     */
    static BufferedImage image(int width, int height, IntBinaryOperator argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb.applyAsInt(x, y));
        return image;
    }

    static byte[] png(int width, int height, IntBinaryOperator argb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(width, height, argb), "png", out);
        return out.toByteArray();
    }

    /**
     * Colours rows 8 to 15 only, so (10, 10) hits the overlay while (10, 40) shows the base
     * through transparent pixels.
     */
    static IntBinaryOperator band(int colour) {
        return (x, y) -> y >= 8 && y < 16 ? colour : 0;
    }

    private String texture(String player) throws Exception {
        var profile = server.player(player).getPlayerProfile();
        // orElseThrow fails the test when the profile carries no property.
        java.util.concurrent.Callable<String> read = () -> profile.getProperties().stream()
                .map(property -> SkinsRestorer.texture(SkinProperty.of(property.getValue(), property.getSignature()))).findFirst().orElseThrow();
        // The profile is read on the server thread while the server runs and directly after stop,
        // which the last checks of the first test need.
        return server.isRunning() ? server.call(read) : read.call();
    }

    private BufferedImage worn(String player) throws Exception {
        return ImageIO.read(folder.resolve("textures").resolve(texture(player)).toFile());
    }

    private String statusUntil(String player, String text) {
        String status = run("/vinfectio status " + player);
        // Polls every 5 ticks for at most 60 ticks; the last status is returned even without the
        // text, so the caller's assertion reports the failure.
        for (int ticks = 0; ticks < 60 && !status.contains(text); ticks += 5) {
            server.waitTicks(5);
            status = run("/vinfectio status " + player);
        }
        return status;
    }

    @Test
    void aStageOverlayIsPutOnTheBaseSkinCachedAndTakenOffAgain() throws Exception {
        // Sorted by name: a 32×32 image, a text file, then two valid 64×64 bands.
        Files.createDirectories(data("overlays"));
        Files.write(data("overlays/a-small.png"), png(32, 32, band(RED)));
        Files.writeString(data("overlays/b-text.png"), "not an image");
        Files.write(data("overlays/c-red.png"), png(64, 64, band(RED)));
        Files.write(data("overlays/d-yellow.png"), png(64, 64, band(YELLOW)));
        Files.write(folder.resolve("base.png"), png(64, 64, (x, y) -> BLUE));
        Files.write(folder.resolve("slim.png"), png(64, 32, (x, y) -> GREEN));
        start(FLU);
        run("as Steve /vi", "click Steve 0", "click Steve 27", "click Steve 14");
        // The replies show slots 0 to 2 listing the files in name order: the wrong size and the
        // non-image are refused, and c-red.png becomes the classic overlay.
        assertTrue(run("click Steve 0").contains("[Steve] The overlay must be a 64×64 PNG with transparency."));
        assertTrue(run("click Steve 1").contains("[Steve] This file is not an image."));
        assertTrue(run("click Steve 2").contains("14 Classic overlay: c-red.png"));
        // The slim check below expects yellow, so this picks d-yellow.png, the fourth file, for
        // slim skins.
        run("click Steve 16", "click Steve 3");

        run("join Alex op", "skin Alex base.png", "/infect Alex flu 1");
        assertTrue(statusUntil("Alex", "Skin: overlay applied").contains("Skin: overlay applied"));
        BufferedImage worn = worn("Alex");
        assertEquals(RED, worn.getRGB(10, 10));
        assertEquals(BLUE, worn.getRGB(10, 40));
        String overlaid = texture("Alex");
        try (var cache = Files.list(data("skin-cache"))) {
            assertEquals(1, cache.count());
        }
        run("/uninfect Alex");
        assertEquals(BLUE, worn("Alex").getRGB(10, 10), "the base skin is back");
        // The served texture file is removed first, yet the same texture name is expected after
        // infecting again.
        Files.delete(folder.resolve("textures").resolve(overlaid));
        run("/infect Alex flu 1");
        assertTrue(statusUntil("Alex", "Skin: overlay applied").contains("Skin: overlay applied"));
        assertEquals(overlaid, texture("Alex"), "infecting again takes the skin from the cache");

        run("join Slim op", "skin Slim slim.png slim", "/infect Slim flu 1");
        assertTrue(statusUntil("Slim", "Skin: overlay applied").contains("Skin: overlay applied"));
        worn = worn("Slim");
        assertEquals(YELLOW, worn.getRGB(10, 10), "the slim overlay on a slim skin");
        // (20, 52) lies in the quarter a 64×32 skin lacks, so green there shows the base was
        // expanded before composing.
        assertEquals(GREEN, worn.getRGB(20, 52), "the 64×32 base is expanded: its leg is mirrored");

        server.stop();
        assertEquals(GREEN, worn("Slim").getRGB(10, 10), "stop gives the base skin back");
    }

    @Test
    void theAdminPreviewsAndRestoresAndAMissingBaseSkinIsRetried() throws Exception {
        Files.createDirectories(data("overlays"));
        Files.write(data("overlays/red.png"), png(64, 64, band(RED)));
        start(FLU);
        run("as Steve /vi", "click Steve 0", "click Steve 27", "click Steve 14", "click Steve 0", "click Steve 32");
        assertTrue(statusUntil("Steve", "Skin: error").contains("SkinsRestorer could not find a base skin; set one with /skin."));
        Files.write(folder.resolve("base.png"), png(64, 64, (x, y) -> BLUE));
        run("skin Steve base.png");
        // Calls the skin tick with a clock 130 seconds ahead so a time-based retry is due at once.
        server.run(() -> plugin().skins().tick(System.currentTimeMillis() + 130_000));
        assertTrue(statusUntil("Steve", "Skin: overlay applied").contains("Skin: overlay applied"), "retried");
        assertEquals(RED, worn("Steve").getRGB(10, 10));
        run("click Steve 34");
        assertTrue(statusUntil("Steve", "Skin: base skin").contains("Skin: base skin"));
        assertEquals(BLUE, worn("Steve").getRGB(10, 10));
    }

    @Test
    void withoutSkinsRestorerOrWithSkinsOffTheStatusSaysSo() throws Exception {
        start(false);
        run("join Steve op");
        assertTrue(output.contains("[WARNING] [vinfectio] SkinsRestorer is missing; infections work without skin overlays"));
        assertTrue(run("/vinfectio status Steve").contains("Skin: install SkinsRestorer 15.12.6 or newer for skin overlays"));
        // String.replace switches every 'enabled: true' in config.yml before the reload reads it.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("enabled: true", "enabled: false"));
        run("/vinfectio reload");
        assertTrue(run("/vinfectio status Steve").contains("Skin: skins are disabled in config.yml"));
    }

    @Test
    void overlayImagesAreCheckedForSizeAndPlace() throws Exception {
        Path overlays = Files.createDirectories(folder.resolve("overlays"));
        Files.write(folder.resolve("outside.png"), png(64, 64, band(RED)));
        // An escaping path, a missing file and a .gif name each give an IOException.
        assertThrows(IOException.class, () -> OverlayImages.resolve(overlays, "../outside.png"));
        assertThrows(IOException.class, () -> OverlayImages.resolve(overlays, "missing.png"));
        assertThrows(IOException.class, () -> OverlayImages.resolve(overlays, "red.gif"));
        // With false a 64×32 image is accepted; with true it is refused, and 32×32 is refused
        // either way.
        assertEquals(32, OverlayImages.read(png(64, 32, (x, y) -> GREEN), false).getHeight());
        assertThrows(IOException.class, () -> OverlayImages.read(png(64, 32, (x, y) -> GREEN), true));
        assertThrows(IOException.class, () -> OverlayImages.read(png(32, 32, (x, y) -> GREEN), false));
        // Red marks the legacy right leg's front face (x 4 to 7 from y 20), yellow the face at x 8
        // to 11.
        BufferedImage legacy = image(64, 32, (x, y) -> x >= 4 && x < 8 && y >= 20 ? RED : x >= 8 && x < 12 && y >= 20 ? YELLOW : BLUE);
        BufferedImage composed = OverlayImages.compose(legacy, image(64, 64, (x, y) -> 0));
        assertEquals(64, composed.getHeight());
        // The left leg is the right leg mirrored: the front starts at x 20 and the x 8 to 11 face
        // lands at x 16, so (16, 55) is yellow and (20, 55) is red.
        assertEquals(List.of(YELLOW, RED), List.of(composed.getRGB(16, 55), composed.getRGB(20, 55)), "the right leg, mirrored into the left leg");
    }
}

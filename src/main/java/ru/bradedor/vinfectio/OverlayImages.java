/*
 * Validates PNG player skins and overlay images and combines them. resolve confines a file name to
 * the overlays folder, read decodes bytes after size, format and dimension checks, and validate
 * chains both for a file on disk. compose paints an overlay onto a base skin, first expanding a
 * 64x32 base to the 64x64 layout.
 */
package ru.bradedor.vinfectio;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class OverlayImages {
    private OverlayImages() {}

    public static Path resolve(Path folder, String name) throws IOException {
        // toRealPath needs the folder to exist. normalize stops ../ escapes, and the second
        // real-path check stops symlinks that lead outside. The returned path is the normalized
        // one, not the real one.
        if (name.isBlank() || !name.toLowerCase(Locale.ROOT).endsWith(".png")) throw new IOException(Messages.text("overlay-images-choose-a-png-file-from-the-overlays-folder"));
        Path root = folder.toRealPath();
        Path candidate = root.resolve(name).normalize();
        if (!candidate.startsWith(root) || !Files.isRegularFile(candidate) || !candidate.toRealPath().startsWith(root)) {
            throw new IOException(Messages.text("overlay-images-png-not-found-in-the-overlays-folder") + name);
        }
        return candidate;
    }

    public static BufferedImage read(byte[] png, boolean overlay) throws IOException {
        // 1_048_576 bytes is 1 MiB.
        if (png.length > 1_048_576) throw new IOException(Messages.text("overlay-images-png-exceeds-1-mb"));
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException(Messages.text("overlay-images-this-file-is-not-an-image"));
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                // The format comes from the first reader detected from the bytes, so a file named
                // .png that holds another format is rejected.
                if (!reader.getFormatName().equalsIgnoreCase("png")) throw new IOException(Messages.text("overlay-images-png-format-is-required"));
                int width = reader.getWidth(0), height = reader.getHeight(0);
                // Width must be 64. Height 64 is always accepted and 32 only for a base skin:
                // overlay=false with 64x32 passes, while overlay=true with 64x32 fails.
                if (width != 64 || (height != 64 && (overlay || height != 32))) {
                    throw new IOException(overlay ? Messages.text("overlay-images-the-overlay-must-be-a-64-64-png-with-transparency") : Messages.text("overlay-images-the-skin-must-be-64-64-or-64-32"));
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    public static void validate(Path folder, String name) throws IOException {
        Path path = resolve(folder, name);
        // The size is checked from file metadata before the whole file is read into memory.
        if (Files.size(path) > 1_048_576) throw new IOException(Messages.text("overlay-images-png-exceeds-1-mb"));
        read(Files.readAllBytes(path), true);
    }

    /** Expands a 64x32 mojang source to 64x64 and applies the selected overlay on top. */
    public static BufferedImage compose(BufferedImage base, BufferedImage overlay) {
        if (base.getWidth() != 64 || (base.getHeight() != 32 && base.getHeight() != 64) || overlay.getWidth() != 64 || overlay.getHeight() != 64) throw new IllegalArgumentException(Messages.text("overlay-images-invalid-skin-or-overlay-dimensions"));
        BufferedImage result = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        try {
            // Src copies base pixels, alpha included, unchanged. For a 64x32 base the lower half
            // stays transparent except for the mirrored limbs.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(base, 0, 0, null);
            if (base.getHeight() == 32) {
                mirrorLimb(g, base, 0, 16);   // right leg -> left leg
                mirrorLimb(g, base, 40, 32);  // right arm -> left arm
            }
            // SrcOver blends the overlay, so its transparent pixels leave the skin visible.
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(overlay, 0, 0, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Copies one limb from the top half into a bottom-half slot as a mirror image. Each face is
     * flipped by giving the destination x coordinates in reverse, the top and bottom faces keep
     * their places, and the two side-face columns swap: source sx+8 lands at dx and source sx at
     * dx+8.
     */
    private static void mirrorLimb(Graphics2D g, BufferedImage base, int sx, int dx) {
        g.drawImage(base, dx + 8, 48, dx + 4, 52, sx + 4, 16, sx + 8, 20, null);
        g.drawImage(base, dx + 12, 48, dx + 8, 52, sx + 8, 16, sx + 12, 20, null);
        g.drawImage(base, dx + 4, 52, dx, 64, sx + 8, 20, sx + 12, 32, null);
        g.drawImage(base, dx + 8, 52, dx + 4, 64, sx + 4, 20, sx + 8, 32, null);
        g.drawImage(base, dx + 12, 52, dx + 8, 64, sx, 20, sx + 4, 32, null);
        g.drawImage(base, dx + 16, 52, dx + 12, 64, sx + 12, 20, sx + 16, 32, null);
    }
}

/* Stand-in for Paper's BlockData: only what vinfectio and the stand-in console call. */
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.TileState;

/** A block type with its states, read from and written as strings such as minecraft:oak_log[axis=y]. */
public final class BlockData {
    private static final Pattern FORMAT = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[([a-z0-9_=,]*)])?");
    private final Material material;
    private final String asString;

    private BlockData(Material material, String asString) { this.material = material; this.asString = asString; }

    public static BlockData parse(String input) {
        Matcher matcher = FORMAT.matcher(input);
        Material material = matcher.matches() ? Material.matchMaterial(matcher.group(1)) : null;
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + input);
        Map<String, String> states = new TreeMap<>();
        for (String pair : (material.defaultState + "," + (matcher.group(2) == null ? "" : matcher.group(2))).split(",")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=");
            if (parts.length != 2 || !List.of(material.states.split(",")).stream()
                    .anyMatch(state -> state.startsWith(parts[0] + "=") && List.of(state.substring(parts[0].length() + 1).split("\\|")).contains(parts[1])))
                throw new IllegalArgumentException("Could not parse data: " + input);
            states.put(parts[0], parts[1]);
        }
        String tail = states.isEmpty() ? "" : states.toString().replace(", ", ",").replace('{', '[').replace('}', ']');
        return new BlockData(material, "minecraft:" + material.name().toLowerCase(Locale.ROOT) + tail);
    }

    public Material getMaterial() { return material; }
    public String getAsString() { return asString; }
    public BlockState createBlockState() { return isTile() ? new TileState(this) : new BlockState(this); }
    /**
     * The face and support arguments are ignored here, whereas on the server the answer depends on
     * both, as with a slab's top and bottom faces.
     */
    public boolean isFaceSturdy(BlockFace face, BlockSupport support) { return material.isSolid() && full(); }

    private boolean isTile() { return material == Material.CHEST || material == Material.HOPPER; }
    private boolean full() { return material.isSolid() && material != Material.CHEST && material != Material.HOPPER; }

    @Override
    public boolean equals(Object other) { return other instanceof BlockData data && data.asString.equals(asString); }

    @Override
    public int hashCode() { return asString.hashCode(); }

    @Override
    public String toString() { return asString; }
}

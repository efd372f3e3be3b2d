/*
 * Places infection blocks around a player and, for rules with a positive lifetime, records each
 * change in a ledger that is journaled to temporary-blocks.yml so the change can be undone later.
 * spawn chooses candidate positions and writes the journal before touching the world. It then
 * places each block and fires a BlockPlaceEvent so other plugins can veto it. restoreDue puts the
 * original block data back at positions that ledger.expire reports, and both release and close
 * call it. While a position is a ledger key, the event handlers cancel or strip most ways the
 * world could change that block.
 */
package ru.bradedor.vinfectio;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockCanBuildEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.MoistureChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

import ru.bradedor.vinfectio.model.Infection;

final class TemporaryBlocks implements Listener {
    /**
     * Cap on ledger entries. Once the ledger is full, spawn ends its search at the next timed
     * placement, but plans already collected in that call are still applied.
     */
    private static final int MAX_CHANGES = 4096;

    private final VinfectioPlugin plugin;
    private final Path journal;
    private final TemporaryBlockLedger ledger = new TemporaryBlockLedger();
    /**
     * True only while spawn applies its plans, so that placing does not cancel the BlockPlaceEvent
     * spawn fires for a block it has just registered in the ledger.
     */
    private boolean applying;
    /**
     * Set only by ioFailure and never cleared in this class. Once it is set, spawn returns at
     * once, while restoreDue, release and close keep working.
     */
    private boolean failed;

    /**
     * Loads the journal and drops every owner deadline read from it before one restore pass, so
     * changes left by an earlier run are not held by old deadlines. A failed load aborts
     * construction.
     */
    TemporaryBlocks(VinfectioPlugin plugin) throws Exception {
        this.plugin = plugin;
        journal = plugin.getDataFolder().toPath().resolve("temporary-blocks.yml");
        ledger.load(journal);
        ledger.changes.values().forEach(change -> change.owners.clear());
        restoreDue(System.currentTimeMillis());
    }

    /**
     * Ledger key made of the world UID plus block coordinates, so the same coordinates in
     * different worlds never collide.
     */
    private TemporaryBlockLedger.Position position(Block block) {
        return new TemporaryBlockLedger.Position(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Writes the whole serialized ledger, not a delta. Every caller turns a failure into
     * ioFailure, and spawn also rolls back its in-memory edits first.
     */
    private void persist() throws IOException {
        AtomicFiles.write(journal, ledger.serialize());
    }

    /**
     * Tries to make up to rule.count placements around the player at a single height, journals the
     * timed ones, then applies them all; now is the base for owner deadlines (now +
     * rule.lifetime).
     */
    void spawn(Player player, Infection.BlockRule rule, long now) {
        if (failed) return;
        World world = player.getWorld();
        BlockData data = StageExtras.blockData(rule.data);
        // The literal "*" lets any material be replaced; otherwise only blocks of the matched
        // material qualify.
        Material filter = rule.replaceOnly.equals("*") ? null : Material.matchMaterial(rule.replaceOnly);
        Location location = player.getLocation();
        // UNDER lowers the target by one block. A player standing at y 64 with yOffset 0 gives
        // baseY 63 for UNDER and 64 otherwise.
        int baseY = location.getBlockY() + rule.yOffset - (rule.position == Infection.BlockPosition.UNDER ? 1 : 0);
        var plans = new ArrayList<Plan>();
        var seen = new HashSet<TemporaryBlockLedger.Position>();
        // Copy of the ledger taken before any edit, used to roll back if the journal write fails.
        var snapshot = ledger.copy();
        var owner = player.getUniqueId();
        boolean ledgerChanged = false;
        int accepted = 0;
        // Three limits end the search: count * 16 attempts, every column of the (2r+1) by (2r+1)
        // square visited, or count placements accepted. With radius 2 and count 3, that is at most
        // 48 attempts over 25 columns.
        for (int index = 0; index < rule.count * 16
                && seen.size() < (rule.radius * 2 + 1) * (rule.radius * 2 + 1) && accepted < rule.count; index++) {
            // The first attempt of an UNDER rule uses the player's own column; every other attempt
            // picks x and z uniformly in [-radius, radius].
            int x = location.getBlockX() + (index == 0 && rule.position == Infection.BlockPosition.UNDER ? 0
                    : ThreadLocalRandom.current().nextInt(-rule.radius, rule.radius + 1));
            int z = location.getBlockZ() + (index == 0 && rule.position == Infection.BlockPosition.UNDER ? 0
                    : ThreadLocalRandom.current().nextInt(-rule.radius, rule.radius + 1));
            // Columns that are out of height or in unloaded chunks are skipped before they are
            // marked seen, so they do not count toward the square limit.
            if (baseY < world.getMinHeight() || baseY >= world.getMaxHeight()
                    || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, baseY, z);
            var position = position(block);
            // Repeated columns, positions outside the world border and positions PlacementSupport
            // rejects are skipped; a rejected column still stays in seen.
            if (!seen.add(position) || !world.getWorldBorder().isInside(block.getLocation())
                    || !PlacementSupport.allows(block, rule.requireSupport)) continue;
            // A position already in the ledger is never layered over, and the search moves on
            // after this branch.
            var ownLayer = ledger.changes.get(position);
            if (ownLayer != null) {
                // If the block still shows exactly this rule's data and the rule is timed, the
                // player joins its owners. Merging with Math::max keeps the later deadline, so a
                // repeat never shortens an existing hold.
                if (ownLayer.applied.equals(data.getAsString())
                        && ownLayer.canRestore(block.getBlockData().getAsString()) && rule.lifetime > 0) {
                    ownLayer.owners.merge(owner, now + rule.lifetime, Math::max);
                    ledgerChanged = true;
                    accepted++;
                }
                continue;
            }
            // Skips tile-state blocks, unbreakable blocks (negative hardness), liquids, non-air
            // blocks for SPAWN without overwrite, air for REPLACE, blocks that miss the filter,
            // and blocks that already hold the target data.
            if (block.getState(false) instanceof TileState || block.getType().getHardness() < 0
                    || block.isLiquid()
                    || rule.mode == Infection.BlockMode.SPAWN && !rule.overwrite && !block.getType().isAir()
                    || rule.mode == Infection.BlockMode.REPLACE && block.getType().isAir()
                    || filter != null && block.getType() != filter
                    || block.getBlockData().equals(data)) continue;
            // A solid block is not placed where any living entity overlaps the one-block cell.
            if (data.getMaterial().isSolid() && !world.getNearbyEntities(new BoundingBox(x, baseY, z,
                            x + 1, baseY + 1, z + 1), entity -> entity instanceof LivingEntity).isEmpty()) continue;
            var spawn = world.getSpawnLocation();
            // For non-operators in a normal-environment world, columns within the server spawn
            // radius of the spawn point on both axes (a square) are left alone.
            if (!player.isOp() && world.getEnvironment() == World.Environment.NORMAL
                    && Bukkit.getSpawnRadius() > 0 && Math.abs(x - spawn.getBlockX()) <= Bukkit.getSpawnRadius()
                    && Math.abs(z - spawn.getBlockZ()) <= Bukkit.getSpawnRadius()) continue;
            // Lets other plugins veto the placement before anything is journaled.
            var preview = new BlockCanBuildEvent(block, player, data, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(preview);
            if (!preview.isBuildable()) continue;
            boolean temporary = rule.lifetime > 0;
            // When the ledger is full, the search stops rather than plan a timed block with no
            // record to undo it.
            if (temporary && ledger.changes.size() >= MAX_CHANGES) break;
            // Snapshot of the block before the change, used for reverting and as the
            // BlockPlaceEvent's replaced state.
            var state = block.getState();
            if (temporary) {
                // Original and applied data are stored as strings. The entry enters the ledger
                // now, before placement, so the journal write below already covers it.
                var change = new TemporaryBlockLedger.Change(state.getBlockData().getAsString(), data.getAsString());
                change.owners.put(owner, now + rule.lifetime);
                ledger.changes.put(position, change);
                ledgerChanged = true;
            }
            // Untimed plans (lifetime 0) are placed permanently and never enter the ledger.
            plans.add(new Plan(block, state, data, temporary));
            accepted++;
        }
        try {
            // The journal is written first and the world changed second. If the write fails, the
            // ledger is restored from the snapshot and nothing is placed.
            if (ledgerChanged) persist();
        } catch (IOException exception) {
            ledger.changes.clear();
            ledger.changes.putAll(snapshot);
            ioFailure(exception);
            return;
        }
        // Set whenever a plan is dropped or reverted, so that ledger removals are written out
        // afterwards.
        boolean persistedCleanup = false;
        applying = true;
        try {
            for (var plan : plans) {
                try {
                    // Support is checked again because blocks placed earlier in this loop can
                    // change a position's surroundings.
                    if (!PlacementSupport.allows(plan.block, rule.requireSupport)) {
                        if (plan.temporary) {
                            ledger.changes.remove(position(plan.block));
                        }
                        persistedCleanup = true;
                        continue;
                    }
                    // Set without applying physics, so neighbouring blocks are not updated by the
                    // change.
                    plan.block.setBlockData(plan.applied, false);
                    var material = plan.applied.getMaterial();
                    // The event needs an item. Block data whose material has no item form, or is
                    // air, is reported with a stone item.
                    if (!material.isItem() || material.isAir()) material = Material.STONE;
                    // Fired after the block is set, as a real placement would be. It passes the
                    // placing handler only because applying is true.
                    var event = new BlockPlaceEvent(plan.block, plan.original,
                            plan.block.getRelative(BlockFace.DOWN), new ItemStack(material), player,
                            true, EquipmentSlot.HAND);
                    Bukkit.getPluginManager().callEvent(event);
                    // A veto reverts the block to the snapshot's data and removes its ledger
                    // entry.
                    if (event.isCancelled() || !event.canBuild()) {
                        plan.block.setBlockData(plan.original.getBlockData(), false);
                        if (plan.temporary) ledger.changes.remove(position(plan.block));
                        persistedCleanup = true;
                    }
                } catch (RuntimeException exception) {
                    // Reverts only if this code's data is still present, so a block changed by
                    // something else is not overwritten.
                    if (plan.block.getBlockData().equals(plan.applied)) {
                        plan.block.setBlockData(plan.original.getBlockData(), false);
                    }
                    if (plan.temporary) ledger.changes.remove(position(plan.block));
                    persistedCleanup = true;
                    plugin.getLogger().log(Level.WARNING, Messages.text("temporary-blocks-could-not-place-an-infection-block"), exception);
                }
            }
        } finally {
            // Cleared in finally so that an unexpected error cannot leave the placing handler
            // permanently bypassed.
            applying = false;
        }
        // Second journal write, made only when entries were removed during application.
        if (persistedCleanup) {
            try {
                persist();
            } catch (IOException exception) {
                ioFailure(exception);
            }
        }
    }

    /**
     * Marks the journal as unusable and logs at SEVERE; from then on, spawn places nothing.
     */
    private void ioFailure(IOException exception) {
        failed = true;
        plugin.getLogger().log(Level.SEVERE,
                Messages.text("temporary-blocks-block-changes-stopped-could-not-save-the-restoration-ledger"),
                exception);
    }

    /**
     * Restores each position that ledger.expire(now) returns. A missing world, an unloaded chunk,
     * or a solid original that would enclose a living entity skips the position without removing
     * it here. When canRestore rejects the block's current data, the entry is dropped and the
     * block is left untouched.
     */
    void restoreDue(long now) {
        boolean changed = false;
        for (var position : ledger.expire(now)) {
            var world = Bukkit.getWorld(position.world());
            if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) continue;
            var block = world.getBlockAt(position.x(), position.y(), position.z());
            var change = ledger.changes.get(position);
            if (change.canRestore(block.getBlockData().getAsString())) {
                BlockData original = Bukkit.createBlockData(change.original);
                if (original.getMaterial().isSolid() && !world.getNearbyEntities(new BoundingBox(
                        position.x(), position.y(), position.z(),
                        position.x() + 1, position.y() + 1, position.z() + 1),
                        entity -> entity instanceof LivingEntity).isEmpty()) continue;
                // Restored without physics, matching how spawn placed the block.
                block.setBlockData(original, false);
            }
            ledger.changes.remove(position);
            changed = true;
        }
        if (changed) {
            try {
                persist();
            } catch (IOException exception) {
                ioFailure(exception);
            }
        }
    }

    /**
     * Removes the player through ledger.release, then runs a restore pass at the current time.
     */
    void release(UUID player) {
        ledger.release(player);
        restoreDue(System.currentTimeMillis());
    }

    /**
     * Clears every owner, restores what it can, and writes the journal if entries remain (for
     * example in unloaded chunks or blocked by entities) so the constructor handles them on the
     * next start.
     */
    void close() {
        ledger.changes.values().forEach(change -> change.owners.clear());
        restoreDue(System.currentTimeMillis());
        if (!ledger.changes.isEmpty()) {
            try {
                persist();
            } catch (IOException exception) {
                ioFailure(exception);
            }
        }
    }

    /**
     * A block counts as managed while its position is a ledger key, whoever owns it.
     */
    private boolean managed(Block block) {
        return ledger.changes.containsKey(position(block));
    }

    /**
     * Each handler below runs at HIGHEST priority and, except interaction, ignores events that are
     * already cancelled. Each one cancels its event when a managed block is involved.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breaking(BlockBreakEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void placing(BlockPlaceEvent event) {
        // Skipped while applying, so spawn's own BlockPlaceEvent goes through.
        if (!applying && managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) {
        // Checks both the source and the destination, so fluid neither leaves nor enters a managed
        // block.
        if (managed(event.getBlock()) || managed(event.getToBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityChange(EntityChangeBlockEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fading(BlockFadeEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burning(BlockBurnEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void growing(BlockGrowEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void spreading(BlockSpreadEvent event) {
        // Checks both the target block and the spreading source.
        if (managed(event.getBlock()) || managed(event.getSource())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void forming(BlockFormEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void leaves(LeavesDecayEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void moisture(MoistureChangeEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    /**
     * Has no ignoreCancelled, so the denials apply even to events that arrive cancelled.
     * Right-clicks and physical triggers on a managed block deny both block use and item use; left
     * clicks pass, since breaking is handled separately.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interaction(PlayerInteractEvent event) {
        if (event.getClickedBlock() != null && managed(event.getClickedBlock())
                && (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.PHYSICAL)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void bucketFill(PlayerBucketFillEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void bucketEmpty(PlayerBucketEmptyEvent event) {
        if (managed(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) {
        // Cancels the event if any moved block is managed or is next to a managed block one step
        // along the event direction.
        if (event.getBlocks().stream().anyMatch(block -> managed(block)
                || managed(block.getRelative(event.getDirection())))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> managed(block)
                || managed(block.getRelative(event.getDirection())))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityExplode(EntityExplodeEvent event) {
        // Managed blocks are removed from the explosion's block list, so the rest of the blast
        // still happens.
        event.blockList().removeIf(this::managed);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::managed);
    }

    /**
     * One planned placement: the target block, its state before the change, the data to apply, and
     * whether the ledger tracks it.
     */
    private record Plan(Block block, BlockState original, BlockData applied, boolean temporary) {}
}

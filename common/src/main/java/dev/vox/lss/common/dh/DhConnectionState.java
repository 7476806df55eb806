/*
 * Tracks per-connection DH state by dimension name: a DhSessionPolicy, a block reason, the bound
 * world key and insertion-ordered load times by position. At most 16 dimensions get policies, and
 * at most 65,536 vanilla regions are counted across all of them. Exceeding either cap, or binding
 * a dimension to a different world, records a block reason that stays until disconnect.
 * resetReceipts clears receipts and load times but keeps policies, blocks and world keys.
 */
package dev.vox.lss.common.dh;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Connection-lifetime DH authority state, kept per dimension. */
public final class DhConnectionState {
    static final int MAX_VANILLA_REGIONS = 65_536;
    static final int MAX_DIMENSIONS = 16;

    public enum Block {WORLD_CHANGED, VANILLA_LIMIT, DIMENSION_LIMIT}

    private final Map<String, DhSessionPolicy> policies = new HashMap<>();
    private final Map<String, Block> blocked = new HashMap<>();
    private final Map<String, String> worldKeys = new HashMap<>();
    private final Map<String, LinkedHashMap<DhPosition, Long>> loadedAt = new HashMap<>();
    private int vanillaRegions;

    public DhSessionPolicy policy(String dimension) {
        // A new dimension past the cap is marked blocked even though it never gets a policy, then
        // the call throws.
        if (!policies.containsKey(dimension) && policies.size() >= MAX_DIMENSIONS) {
            blocked.putIfAbsent(dimension, Block.DIMENSION_LIMIT);
            throw new IllegalStateException("DH dimension authority limit reached; reconnect");
        }
        return policies.computeIfAbsent(dimension, ignored -> new DhSessionPolicy());
    }

    public void vanilla(String dimension, int x, int z) {
        var policy = policy(dimension);
        if (!policy.eligible(x, z)) return;
        // Only a region the policy has not recorded counts against the cap, and the counter rises
        // only when policy.vanilla returns true.
        if (vanillaRegions >= MAX_VANILLA_REGIONS && !policy.hasVanillaRegion(x, z)) {
            blocked.putIfAbsent(dimension, Block.VANILLA_LIMIT);
            throw new IllegalStateException("DH vanilla authority limit reached; reconnect");
        }
        if (policy.vanilla(x, z)) ++vanillaRegions;
    }

    public boolean blocked(String dimension) {
        return blocked.containsKey(dimension);
    }

    public Block blockReason(String dimension) {
        return blocked.get(dimension);
    }

    public boolean bindWorld(String dimension, String world) {
        // The new world replaces the stored key even on a mismatch, and putIfAbsent keeps the
        // first block reason.
        var previous = worldKeys.put(dimension, world);
        // A null previous key means this is the first binding for the dimension.
        if (previous != null && !previous.equals(world)) {
            blocked.putIfAbsent(dimension, Block.WORLD_CHANGED);
            return false;
        }
        return true;
    }

    public Map<DhPosition, Long> loadedAt(String dimension) {
        return loadedAt.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
    }

    public void forgetLoads(String dimension) {
        loadedAt.remove(dimension);
    }

    public void resetReceipts() {
        policies.values().forEach(DhSessionPolicy::clearReceipts);
        loadedAt.clear();
    }

    public void disconnect() {
        policies.clear();
        blocked.clear();
        worldKeys.clear();
        loadedAt.clear();
        vanillaRegions = 0;
    }
}

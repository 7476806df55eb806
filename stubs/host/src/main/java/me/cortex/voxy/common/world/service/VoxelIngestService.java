// Stand-in for Voxy's VoxelIngestService: queues sections for the world stores; the queue is the ingest backlog.
package me.cortex.voxy.common.world.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class VoxelIngestService {
    private record Job(WorldIdentifier world, int x, int y, int z, WorldEngine.Section section) {}

    private final VoxyInstance owner;
    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>();

    public VoxelIngestService(VoxyInstance owner) { this.owner = owner; }

    /**
     * Queues every section of a loaded chunk of the running Voxy's world. The stand-in has no
     * light engine, so the sections go in without light. False when Voxy is not running or does
     * not ingest that world.
     */
    public static boolean tryAutoIngestChunk(LevelChunk chunk) {
        VoxyInstance voxy = VoxyCommon.getInstance();
        WorldIdentifier world = WorldIdentifier.of(chunk.getLevel());
        if (voxy == null || !voxy.isIngestEnabled(world)) return false;
        LevelChunkSection[] sections = chunk.getSections();
        int bottom = chunk.getLevel().getMinY() >> 4;
        for (int i = 0; i < sections.length; i++)
            voxy.getIngestService().ingestSection(world, chunk.getPos().x(), bottom + i, chunk.getPos().z(), sections[i], null, null);
        return true;
    }

    /** Queues one section at a section position; false (nothing queued) when ingest is off for the world. */
    public boolean ingestSection(WorldIdentifier world, int sectionX, int sectionY, int sectionZ,
                                 LevelChunkSection section, DataLayer blockLight, DataLayer skyLight) {
        if (!owner.isIngestEnabled(world)) return false;
        queue.add(new Job(world, sectionX, sectionY, sectionZ, new WorldEngine.Section(section, blockLight, skyLight)));
        return true;
    }

    /** Sections queued and not yet stored. */
    public int backlog() { return queue.size(); }

    /** Stand-in only: Voxy's workers store up to max queued sections; the host calls this each tick. Returns how many. */
    public int processJobs(int max) {
        int done = 0;
        for (Job job; done < max && (job = queue.poll()) != null; done++) owner.getOrCreate(job.world).insert(job.x, job.y, job.z, job.section);
        return done;
    }
}

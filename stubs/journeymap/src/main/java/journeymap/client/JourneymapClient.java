// Stand-in for JourneyMap's JourneymapClient: the client that maps the world the player is in, with its task thread.
package journeymap.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.properties.CoreProperties;
import journeymap.client.task.multi.TaskController;
import net.minecraft.client.Minecraft;

public class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    private final CoreProperties coreProperties = new CoreProperties();
    private final ChunkRenderController renderController = new ChunkRenderController();
    private final ExecutorService tasks = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "JourneyMap task thread");
        t.setDaemon(true);
        return t;
    });
    /** Non-null while mapping; a new one for each mapping run. */
    private volatile TaskController taskController;

    public static JourneymapClient getInstance() { return INSTANCE; }

    /** Stand-in only: the game has joined a world and JourneyMap maps it. */
    public void startMapping() { taskController = new TaskController(); }

    /** Stand-in only: JourneyMap is switched off. */
    public void stopMapping() { taskController = null; }

    public boolean enabled() { return taskController != null; }

    public Boolean isMapping() { return taskController != null; }

    public void queueOneOff(Runnable task) { tasks.execute(task); }

    public ChunkRenderController getChunkRenderController() { return renderController; }

    public TaskController getMultithreadTaskController() { return taskController; }

    /** The stand-in servers send no world id. */
    public String getCurrentWorldId() { return null; }

    public CoreProperties getCoreProperties() { return coreProperties; }

    public int getGameRenderDistance() { return Minecraft.getInstance().options.getEffectiveRenderDistance(); }
}

/*
 * A lazily created singleton that runs up to ten tasks at a fixed rate on one shared named pool.
 * Tasks are keyed by id, and their handles are kept so that cancelTask can stop them after a
 * delay.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.threads.NamedThreadPoolFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulingService {

    private static final int MAX_TASK_SIZE = 10;
    private Map<String, Runnable> tasks = new HashMap<String, Runnable>();
    private Map<String,ScheduledFuture<?>> taskHandles = new HashMap<String, ScheduledFuture<?>>();
    private static SchedulingService instance;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(MAX_TASK_SIZE, new NamedThreadPoolFactory("SearchScheduler"));

    private SchedulingService(){
        
    }
    
    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SchedulingService getInstance(){
        if(instance == null)
            instance = new SchedulingService();
        return instance;
    }
    
    /**
     * Rejects a duplicate id and an eleventh task; the delay and period are in seconds. Nothing
     * here or in cancelTask removes an id from the maps, so a cancelled id still counts toward the
     * limit.
     */
    public void addTask(Runnable task, int initialDelay, int taskLoopPeriod, String taskId){
        if(tasks.containsKey(taskId))
            throw new IllegalArgumentException( taskId +" Task already running or scheduled ");
        if(tasks.size() == MAX_TASK_SIZE)
            throw new RuntimeException("Maximum Task limit reached. Can't add more tasks");
        tasks.put(taskId, task);
        ScheduledFuture<?> taskHandle = scheduler.scheduleAtFixedRate(task, initialDelay, taskLoopPeriod, TimeUnit.SECONDS);
        taskHandles.put(taskId, taskHandle);
    }
    
    /**
     * The cancellation itself runs cancelDelay seconds later, and cancel(true) interrupts an
     * execution that is in progress. For an unknown id the handle is null, so the failure happens
     * in the scheduled runnable, not here.
     */
    public void cancelTask(final String taskId, int cancelDelay){
        final ScheduledFuture<?> taskHandle = taskHandles.get(taskId);
        scheduler.schedule(new Runnable(){
            public void run() {
                taskHandle.cancel(true);
            }
            }, cancelDelay, TimeUnit.SECONDS);
    }
}

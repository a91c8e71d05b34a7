/*
 * Keeps a registry of named optimizations and runs them on one static scheduled executor that all
 * instances of the service share. The same operations are exposed over JMX. Registering adds the
 * optimization to optimizationsMap and calls its init. The executor's core pool size follows the
 * number of registered entries. Each scheduling call looks the optimization up by name, cancels
 * any earlier future recorded in futuresMap, submits a new task and records that task's future.
 * The IResult-returning methods report failures as a failed Result. Most JMX void variants turn a
 * failed Result into a RuntimeException. afterPropertiesSet registers the MBean and destroy
 * unregisters it.
 */
package com.welmerix.rubix.adaptive.impl;

import com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean;
import com.welmerix.rubix.adaptive.IAdaptivePolicyService;
import com.welmerix.rubix.adaptive.IOptimization;
import com.welmerix.rubix.adaptive.IResult;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AdaptivePolicyServiceImpl implements IAdaptivePolicyService, AdaptivePolicyServiceMXBean, InitializingBean, DisposableBean{

    /**
     * Rubix Task Executor. All tasks i.e scheduled Optimizations are managed by 
     * this service
     */
    private static final ScheduledThreadPoolExecutor TASK_EXECUTOR_SERVICE =  
            new ScheduledThreadPoolExecutor(1, new NamedThreadPoolFactory("adaptive-service-"));

    /**
     * Keyed by getName(). registerOptimization refuses a name that is already present, so each
     * name maps to one instance. The map's size sets the executor's core pool size.
     */
    private Map<String, IOptimization> optimizationsMap = new ConcurrentHashMap<String, IOptimization>();

    /**
     * Only the synchronized methods write this map, and each one cancels and removes the old entry
     * before putting the new one. An optimization therefore has at most one tracked future at a
     * time.
     */
    private Map<IOptimization, ScheduledFuture<?>> futuresMap = new ConcurrentHashMap<IOptimization, ScheduledFuture<?>>();

    public AdaptivePolicyServiceImpl() {

    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Register the MBean
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Any registration failure, such as a name already taken on the platform server, is
        // rethrown unchecked, so bean initialisation fails.
        try {
            // The name is fixed, so only one instance can register per MBean server. destroy must
            // build the same name to unregister it.
            ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
            mbs.registerMBean(this, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    @Override
    public void destroy() throws Exception {
        // Unregister the MBean
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
        // Checking first lets destroy complete without an exception when registration never
        // happened.
        if(mbs.isRegistered(name))
            mbs.unregisterMBean(name);
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#getRegisteredOptimizations()
     */
    @Override
    public String getRegisteredOptimizations() {
        // The key set's toString gives a bracketed list such as "[a.B, c.D]". The order depends on
        // the ConcurrentHashMap and is not defined.
        return optimizationsMap.keySet().toString();
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#registerOptimization(java.lang.String)
     */
    @Override
    synchronized public void registerOptimization(String fullyQualifiedClassName) {
        Class<?> clz;
        IOptimization optimization;
        try {
            // The class needs an accessible no-argument constructor. A load, instantiation or cast
            // failure is reported as the same IllegalArgumentException, and the original cause is
            // not attached.
            clz = Class.forName(fullyQualifiedClassName);
            optimization = (IOptimization)clz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Optimization class is not an instance of IOptimization interface or it could not be instantiated!");
        }

        // The Result is turned into an exception so that JMX callers get the failure message
        // without having to read an IResult.
        IResult result = registerOptimization(optimization);
        if(!result.getStatus())
            throw new RuntimeException(result.getResponseMessage(), result.getException());
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.IAdaptivePolicyService#registerOptimization(com.welmerix.rubix.adaptive.IOptimization)
     */
    @Override
    synchronized public IResult registerOptimization(IOptimization optimization) {
        // A duplicate name is refused without replacing the existing entry. The caller gets a
        // failed Result rather than an exception.
        if(optimizationsMap.containsKey(optimization.getName())) {
            String errorMessage = new StringBuilder("Optimization with name: ").append(optimization.getName()).append(" already exists!").toString();
            return new Result(false, new IllegalArgumentException(errorMessage), errorMessage, null);
        }
        optimizationsMap.put(optimization.getName(), optimization);
        // There is one core thread per registered optimization. For example, three registrations
        // give a core size of 3, so all three can run at once.
        TASK_EXECUTOR_SERVICE.setCorePoolSize(optimizationsMap.size());
        try {
            // init runs after the entry is already in the map. A Throwable from it removes the
            // entry again and is returned as a failed Result.
            optimization.init();
        } catch(Throwable t) {
            // Rolls back both the map entry and the pool size, so a failed init leaves no trace.
            // The Result message is null if the throwable carries none.
            optimizationsMap.remove(optimization.getName());
            TASK_EXECUTOR_SERVICE.setCorePoolSize(optimizationsMap.size());
            return new Result(false, t, t.getMessage(), null);
        }
        return new Result(true, null, "Optimization successfully registered!", null);
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#removeOptimization(java.lang.String)
     */
    @Override
    synchronized public void removeOptimization(String optimizationName) {
        // Same pattern as the JMX registration method: a failed Result is converted into a
        // RuntimeException.
        IResult result = deRegisterOptimization(optimizationName);
        if(!result.getStatus())
            throw new RuntimeException(result.getResponseMessage(), result.getException());
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.IAdaptivePolicyService#deRegisterOptimization(java.lang.String)
     */
    @Override
    synchronized public IResult deRegisterOptimization(String optimizationName) {
        IOptimization optimization;
        // An unknown name gives a failed Result carrying an IllegalArgumentException, and nothing
        // else is touched.
        if((optimization = optimizationsMap.get(optimizationName)) == null) {
            String errorMessage = new StringBuilder("Optimization with name: ").append(optimizationName).append(" does not exist!").toString();
            return new Result(false, new IllegalArgumentException(errorMessage), errorMessage, null);
        }
        try {
            ScheduledFuture<?> scheduledFuture;
            if((scheduledFuture = futuresMap.get(optimization)) != null) {
                // cancel(false) lets a run that is already in progress finish and only stops later
                // runs.
                scheduledFuture.cancel(false);
                futuresMap.remove(optimization);
            }
            TASK_EXECUTOR_SERVICE.remove(getRunnable(optimization));
            TASK_EXECUTOR_SERVICE.setCorePoolSize(optimizationsMap.size());
            // The entry is removed before shutdown is called. If shutdown throws, the optimization
            // is already deregistered, yet the Result reports failure.
            optimizationsMap.remove(optimizationName);
            optimization.shutdown();
        } catch(Throwable t) {
            return new Result(false, t, t.getMessage(), null);
        }
        return new Result(true, null, "Optimization successfully deRegistered!", null);
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#runOptimization(java.lang.String)
     */
    @Override
    public IResult runOptimization(String optimizationName) {
        // A zero delay means the optimization runs as soon as a thread is free. The returned
        // Result carries the ScheduledFuture, which gives access to the call's return value.
        return scheduleOptimizationForRunOnce(optimizationName, 0, TimeUnit.NANOSECONDS);
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#scheduleOptimizationWithFixedDelay(java.lang.String, long)
     */
    @Override
    public void scheduleOptimizationWithFixedDelay(String optimizationName, long delayInSeconds) {
        // The first run starts immediately. After that, delayInSeconds passes between the end of
        // one run and the start of the next.
        IResult result = scheduleOptimizationWithFixedDelay(optimizationName, 0, delayInSeconds, TimeUnit.SECONDS);
        if(!result.getStatus())
            throw new RuntimeException(result.getResponseMessage(), result.getException());
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.IAdaptivePolicyService#scheduleOptimizationWithFixedDelay(java.lang.String, long, long, java.util.concurrent.TimeUnit)
     */
    @Override
    synchronized public IResult scheduleOptimizationWithFixedDelay(
            String optimizationName, long initialDelay, long delay,
            TimeUnit unit) {
        IOptimization optimization;
        if((optimization = optimizationsMap.get(optimizationName)) == null) {
            String errorMessage = new StringBuilder("Optimization with name: ").append(optimizationName).append(" does not exist!").toString();
            return new Result(false, new IllegalArgumentException(errorMessage), errorMessage, null);
        }
        Throwable throwable = null;
        ScheduledFuture<?> scheduledFuture = null;
        try {
            // Any earlier schedule for this optimization, whether periodic or one-shot, is
            // cancelled and replaced.
            if((scheduledFuture = futuresMap.get(optimization)) != null) {
                scheduledFuture.cancel(false);
                scheduledFuture = null;
                futuresMap.remove(optimization);
                TASK_EXECUTOR_SERVICE.remove(getRunnable(optimization));
            }
            // The optimization is wrapped by getRunnable before scheduleWithFixedDelay, which
            // takes a Runnable. The executor keeps no return value for periodic runs.
            scheduledFuture = TASK_EXECUTOR_SERVICE.scheduleWithFixedDelay(getRunnable(optimization), 
                    initialDelay, delay, unit);
            futuresMap.put(optimization, scheduledFuture);
        } catch(Throwable t) {
            throwable = t;
        }
        // Success is judged by whether a future was obtained. For example, a
        // RejectedExecutionException leaves scheduledFuture null, which gives a false status and
        // that exception's message.
        return new Result(scheduledFuture != null, throwable, 
                throwable == null? "Optimization successfully scheduled":throwable.getMessage(), scheduledFuture);
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.AdaptivePolicyServiceMXBean#scheduleOptimizationForRunOnce(java.lang.String, long)
     */
    @Override
    public void scheduleOptimizationForRunOnce(String optimizationName, long delayInSeconds) {
        // The delay is given in seconds. A failed Result is converted into a RuntimeException for
        // JMX callers.
        IResult result = scheduleOptimizationForRunOnce(optimizationName, delayInSeconds, TimeUnit.SECONDS);
        if(!result.getStatus())
            throw new RuntimeException(result.getResponseMessage(), result.getException());
    }

    /* (non-Javadoc)
     * @see com.welmerix.rubix.adaptive.IAdaptivePolicyService#scheduleOptimizationForRunOnce(java.lang.String, long, java.util.concurrent.TimeUnit)
     */
    @Override
    synchronized public IResult scheduleOptimizationForRunOnce(String optimizationName, long delay,
            TimeUnit unit) {
        IOptimization optimization;
        if((optimization = optimizationsMap.get(optimizationName)) == null) {
            String errorMessage = new StringBuilder("Optimization with name: ").append(optimizationName).append(" does not exist!").toString();
            return new Result(false, new IllegalArgumentException(errorMessage), errorMessage, null);
        }
        ScheduledFuture<?> scheduledFuture = null;
        Throwable throwable = null;
        try {
            if((scheduledFuture = futuresMap.get(optimization)) != null) {
                scheduledFuture.cancel(false);
                futuresMap.remove(optimization);
                TASK_EXECUTOR_SERVICE.remove(getRunnable(optimization));
            }
            // The optimization is submitted directly as a Callable, so its return value can be
            // read from the future placed in the Result.
            scheduledFuture = TASK_EXECUTOR_SERVICE.schedule(optimization, delay, unit);
            futuresMap.put(optimization, scheduledFuture);
        } catch (Throwable t) {
            throwable = t;
        }
        // The status follows whether a future was obtained. The message comes from the caught
        // throwable, if there is one.
        return new Result(scheduledFuture != null, throwable, 
                throwable == null? "Optimization successfully scheduled":throwable.getMessage(), scheduledFuture);
    }

    /**
     * Converts a Callable object to a Runnable object
     */
    private static Runnable getRunnable(final Callable<Object> callable) {
        // Checked exceptions from call() are rethrown unchecked. Under scheduleWithFixedDelay, an
        // exception escaping run() suppresses all later periodic executions of that task.
        return new Runnable() {

            @Override
            public void run() {
                try {
                    callable.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

}

/*
 * Stand-in for the outside WMS library's TaskManager (no registry serves that library): reads the
 * task registry <server.home>/conf/taskengine.properties (opr = task class) and runs the task of
 * each delegated event's opr on a worker thread of that opr, in the order the events came.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager {

	private static final Logger logger = Logger.getLogger(TaskManager.class.getName());
	private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
	private static final Map<String, ExecutorService> workers = new ConcurrentHashMap<>();

	/** False when the registry can't be read or names a class that is no Task. */
	public static boolean initialize() {
		File registry = new File(System.getProperty("server.home"), "conf" + File.separator + "taskengine.properties");
		try (InputStream in = new FileInputStream(registry)) {
			Properties props = new Properties();
			props.load(in);
			for (String opr : props.stringPropertyNames()) {
				Task task = (Task) Class.forName(props.getProperty(opr).trim()).getDeclaredConstructor().newInstance();
				tasks.put(opr, task);
				workers.computeIfAbsent(opr, name -> Executors.newSingleThreadExecutor(run -> {
					Thread thread = new Thread(run, "task-" + name);
					thread.setDaemon(true);
					return thread;
				}));
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to load the task registry " + registry, e);
			return false;
		}
	}

	/** An event whose opr has no task is logged and dropped. */
	public static void delegate(WmsEvent event) {
		Task task = tasks.get(String.valueOf(event.getOpr()));
		if (task == null) {
			logger.warning("No task for opr " + event.getOpr() + ", event dropped");
			return;
		}
		workers.get(event.getOpr()).execute(() -> {
			try {
				task.handle(event);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Task for " + event.getOpr() + " failed", e);
			}
		});
	}
}

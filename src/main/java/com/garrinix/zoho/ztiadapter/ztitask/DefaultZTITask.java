package com.garrinix.zoho.ztiadapter.ztitask;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.Task;

/**
 * Base of the adapter's tasks; the task registry maps each opr to a subclass, which TaskManager
 * runs for the events of that opr.
 */
public abstract class DefaultZTITask implements Task {

	public abstract void handle(WmsEvent event);
}

/*
 * Stand-in for the outside WMS library's task type (no registry serves that library): what
 * TaskManager runs for an event.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

public interface Task {

	void handle(WmsEvent event);
}

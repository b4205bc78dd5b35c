package com.zoho.desk.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker that watches the shared DMS status every few seconds: a permanent DOS block shuts the
 * agent down; a temporary DOS block and a service down reconnect after 1 and 5 min; a new session
 * that DMSClient asks for, and a connection whose pongs stopped, reconnect at once.
 */
public class DMSReconnect extends DMSStatusHandler implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(DMSReconnect.class.getName());
	private static final int CHECK_INTERVAL = 5 * 1000;
	private static final long PONG_TIMEOUT = 60 * 1000;
	private static final long DOS_TEMP_WAIT = 60 * 1000;
	private static final long SERVICE_DOWN_WAIT = 5 * 60 * 1000;

	private static DMSReconnect dmsReconnect = null;

	/** Null until getInstance made the worker. */
	public static DMSReconnect getDmsReconnect() {
		return dmsReconnect;
	}

	public static synchronized DMSReconnect getInstance() {
		if (dmsReconnect == null) {
			dmsReconnect = new DMSReconnect();
		}
		return dmsReconnect;
	}

	/** Starts the worker thread once. */
	public synchronized void execute() {
		if (!isRetryInvoked()) {
			setRetryInvoked(true);
			Thread thread = new Thread(this, "DMSReconnect");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Opens the new session that DMSClient asked for on a DC switch or session close, once; false
	 * when none was asked for.
	 */
	static synchronized boolean startNewSession() {
		if (!isCreateNewSession()) {
			return false;
		}
		LOGGER.log(Level.INFO, "RECONNECT - new session");
		setCreateNewSession(false);
		DMSClient.handleDisconnectWithOutDelay();
		return true;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
				int state = getAgentState();
				if (state == AgentStatus.DOS_PERM.ordinal()) {
					DMSClient.getInstance().shutDownAgentInFailure();
				}
				else if (state == AgentStatus.DOS_TEMP.ordinal() || state == AgentStatus.SERVICE_DOWN.ordinal()) {
					Thread.sleep(state == AgentStatus.DOS_TEMP.ordinal() ? DOS_TEMP_WAIT : SERVICE_DOWN_WAIT);
					LOGGER.log(Level.INFO, "RECONNECT - after DOS block or service down");
					setAgentState(AgentStatus.ACTIVE.ordinal());
					DMSClient.handleDisconnectWithOutDelay();
				}
				else if (!startNewSession() && isDmsConnected()) {
					setPingTime(getPingTime() + CHECK_INTERVAL);
					if (getPingTime() > PONG_TIMEOUT) {
						LOGGER.log(Level.WARNING, "RECONNECT - no pong for {0} ms", getPingTime());
						setDmsConnected(false);
						DMSClient.handleDisconnectWithOutDelay();
					}
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "DMSReconnect - ERROR OCCURED {0}", e);
			}
		}
	}
}

/*
 * Holds connection and agent status as static fields, so every subclass instance, such as the
 * client and the domain handler, reads and writes the same values; only retryInvoked belongs to
 * each instance.
 */
package com.zoho.desk.websocket;

public abstract class DMSStatusHandler {

	private boolean retryInvoked = false;
	private static int retryTime = 0;
	private static boolean dmsConnected = false;
	private static int primaryDCRetryCount = 0;
	/**
	 * Stores an AgentStatus ordinal; the default 0 is ACTIVE, and reordering the enum changes what
	 * stored numbers mean.
	 */
	private static int agentState = 0;
	/**
	 * Stays false until a successful connect calls setPrimaryDC(true).
	 */
	private static boolean primaryDC = false;
	private static boolean agentDisconnect = false;
	/**
	 * Reset to 0 on each pong.
	 */
	private static long pingTime = 0l;
	private static boolean  createNewSession = false;

	public static int  getAgentState() {
		return agentState;
	}

	public static void setAgentState(int agentState) {
		DMSStatusHandler.agentState = agentState;
	}

	public static boolean isDmsConnected() {
		return dmsConnected;
	}

	public static void setDmsConnected(boolean dmsConnected) {
		DMSStatusHandler.dmsConnected = dmsConnected;
	}

	public static int getRetryTime() {
		return retryTime;
	}

	public static void setRetryTime(int retryTime) {
		DMSStatusHandler.retryTime = retryTime;
	}

	public boolean isRetryInvoked() {
		return retryInvoked;
	}

	public void setRetryInvoked(boolean retryInvoked) {
		this.retryInvoked = retryInvoked;
	}

	public static int getPrimaryDCRetryCount() {
		return primaryDCRetryCount;
	}

	public static void setPrimaryDCRetryCount(int primaryDCRetryCount) {
		DMSStatusHandler.primaryDCRetryCount = primaryDCRetryCount;
	}

	public static boolean isPrimaryDC() {
		return primaryDC;
	}
	
	public static boolean isCreateNewSession() {
		return createNewSession;
	}

	public static void setCreateNewSession(boolean createNewSession) {
		DMSStatusHandler.createNewSession = createNewSession;
	}

	public static void setPrimaryDC(boolean primaryDC) {
		DMSStatusHandler.primaryDC = primaryDC;
	}

	public static boolean isAgentDisconnect() {
		return agentDisconnect;
	}

	public static void setAgentDisconnect(boolean agentDisconnect) {
		DMSStatusHandler.agentDisconnect = agentDisconnect;
	}

	public static long getPingTime() {
		return pingTime;
	}

	public static void setPingTime(long pingTime) {
		DMSStatusHandler.pingTime = pingTime;
	}

	public enum AgentStatus
	{
		ACTIVE,
		AUTH_FAILED,
		DOS_TEMP,
		DOS_PERM,
		SERVICE_DOWN,
		ON_CONNECT_ERROR
	}

	/**
	 * Codes matched against each message's mtype in DMSClient.handleResponse; any code not listed
	 * is handled as an ordinary event.
	 */
	public enum MType {
		EMPTY_KEY(-2),
		DCSWITCH_RECONNECT(-1),
		SESSION_CLOSE(-11),
		AUTH_FAIL(-5),
		ACKNOWLEDGEMENT(0),
		DOS_BLOCK(660),
		SERVICE_DOWN(670)		;
		public final int value;
		private MType(int value){
			this.value = value;
		}
	}
}

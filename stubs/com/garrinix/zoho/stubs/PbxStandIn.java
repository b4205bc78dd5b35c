/*
 * Stand-in for a PBX, which can't be had here: the tele adapter that conf/teleadapter.properties
 * names, printing each request the adapter hands it.
 */
package com.garrinix.zoho.stubs;

import com.garrinix.zoho.ztiadapter.ZohoTeleAdapter;

import java.util.Hashtable;

public class PbxStandIn extends ZohoTeleAdapter {

	public PbxStandIn(String protocol, Integer interval) {
		super(protocol, interval);
	}

	private boolean print(String request) {
		System.out.println("pbx " + getProtocol() + ": " + request);
		return true;
	}

	public boolean init() {
		setServiceable(true);
		return print("ready");
	}

	/**
	 * Only prints and reports success, unlike a real PBX, which places the call.
	 */
	public boolean makeCall(String extension, String number, Hashtable attachments) {
		return print("makecall " + extension + " -> " + number);
	}

	public boolean endCall(String callingExtn, Hashtable attachments) {
		return print("endcall " + callingExtn);
	}

	public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) {
		return print("transfercall " + transferFrom + " -> " + transferTo);
	}

	public boolean holdCall(String extnToHold, Hashtable attachments) {
		return print("holdcall " + extnToHold);
	}

	public boolean handleExtnUpdate(Hashtable extnObj) {
		return print("extensions added " + extnObj.get("addlist") + " deleted " + extnObj.get("deletelist"));
	}
}

/*
 * Holds a server status code, compared against STATUS_OK or STATUS_NOTOK, plus a maintenance
 * message.
 */
package com.oppo.upgrade.model;

public class ServerStatusInfo {
	
	public static final int STATUS_OK = 0;
    public static final int STATUS_NOTOK = 1;
    
    public int server_status;
    public String maintain_msg;
    
}

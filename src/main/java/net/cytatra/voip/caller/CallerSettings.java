/*
 * Holds the connection settings for one caller: the SIP gateway hostname, IP, port and prefix, the
 * local RTP port, the source number and the login credentials. Each field has a getter and setter,
 * and values are stored exactly as given with no checks, so null strings or out-of-range ports
 * pass through unchanged.
 */
package net.cytatra.voip.caller;

public class CallerSettings {
	
	/**
	 * The gateway IP is the second argument, right after the hostname. Both are Strings, so
	 * passing them in the wrong order still compiles.
	 */
	public CallerSettings(String SIPGatewayHostname, String SIPGatewayIP, int SIPGatewayPort,
            String SIPGatewayPrefix, int localRTPPort, String srcNumber, String username,
            String password) {
		this.SIPGatewayHostname = SIPGatewayHostname;
		this.SIPGatewayPort = SIPGatewayPort;
		this.SIPGatewayPrefix = SIPGatewayPrefix;
		this.localRTPPort = localRTPPort;
		this.srcNumber = srcNumber;
		this.username = username;
		this.password = password;
		this.SIPGatewayIP = SIPGatewayIP;
	}

	/**
	 * The hostname and IP are stored separately, and changing one through its setter never updates
	 * the other.
	 */
	private String SIPGatewayHostname;
	private int SIPGatewayPort;
	private String SIPGatewayPrefix;
	private int localRTPPort;
	private String srcNumber;
	private String username;
	private String password;
	private String SIPGatewayIP;
	
	public String getSIPGatewayHostname() {
		return SIPGatewayHostname;
	}
	
	public void setSIPGatewayHostname(String SIPGatewayHostname) {
		this.SIPGatewayHostname = SIPGatewayHostname;
	}
	
	public int getSIPGatewayPort() {
		return SIPGatewayPort;
	}
	
	public void setSIPGatewayPort(int sIPGatewayPort) {
		SIPGatewayPort = sIPGatewayPort;
	}
	
	public String getSIPGatewayPrefix() {
		return SIPGatewayPrefix;
	}
	
	public void setSIPGatewayPrefix(String sIPGatewayPrefix) {
		SIPGatewayPrefix = sIPGatewayPrefix;
	}
	
	public int getLocalRTPPort() {
		return localRTPPort;
	}
	
	public void setLocalRTPPort(int localRTPPort) {
		this.localRTPPort = localRTPPort;
	}
	
	public String getSrcNumber() {
		return srcNumber;
	}
	
	public void setSrcNumber(String srcNumber) {
		this.srcNumber = srcNumber;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSIPGatewayIP() {
		return SIPGatewayIP;
	}
	
	public void setSIPGatewayIP(String SIPGatewayIP) {
		this.SIPGatewayIP = SIPGatewayIP;
	}
	
	
	
}

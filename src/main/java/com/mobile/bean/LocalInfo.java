package com.mobile.bean;

/**
 * The registered phone's connection data: server, port, account, password and the language code sent as langVersion.
 */
public class LocalInfo {
	public String userID = "";
	public String password = "";
	public String url = "";
	public String port = "";
	/**
	 * Set by ReadLoaclStore.readDnsPort to "0", "1" or "2"; empty until then.
	 */
	public String launge = "";
}

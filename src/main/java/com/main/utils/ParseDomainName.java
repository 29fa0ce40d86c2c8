/*
 * Resolves the stored host name to the text form of one of its addresses, and looks up the local
 * host address, logging or swallowing lookup failures.
 */
package com.main.utils;

import java.net.InetAddress;

/**
 * @discription 域名解析
 */
public class ParseDomainName {

	InetAddress myServer;

	InetAddress myIp;

	String domain;

	public ParseDomainName(String str) {
		myServer = null;
		myIp = null;
		this.domain = str;
	}

	public String getServerIp() {
		String domainIp = "";
		try {
			java.net.InetAddress addrs[] = java.net.InetAddress
				.getAllByName(this.domain);

		// Only the first returned address is used; on any failure the empty string is returned.
		domainIp = addrs[0].getHostAddress();

		} catch (Exception err) {
			InfoPrinter.printLog(err.toString());
		}
		return domainIp;
	}

	public InetAddress getIp() {
		try {
			myIp = InetAddress.getLocalHost();
		} catch (Exception err) {
			// keep the previously resolved address
		}
		return myIp;
	}
}

/*
 * Value object for a host and port, both set only in the constructor; equals and hashCode use
 * exactly these two fields, so equal servers hash alike.
 */
package com.tortalia.model;

import java.io.Serializable;

/**
 * A server address. Identity is host plus port.
 */
public class Server implements Serializable {
	private String host;
	private int port;

	public Server(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null host contributes 0, e.g. a null host with port 25 gives 31*31+25 = 986.
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain Server.
		if (getClass() != obj.getClass())
			return false;
		Server other = (Server) obj;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		if (port != other.port)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Server [host=" + host + ", port=" + port + "]";
	}
}

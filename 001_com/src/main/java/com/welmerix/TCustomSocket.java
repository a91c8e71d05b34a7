package com.welmerix;

import java.net.SocketException;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift socket to a host and port; its keep-alive is set before the adapter opens it.
 */
public class TCustomSocket extends TSocket {

	private static Logger logger = LoggerFactory.getLogger(TCustomSocket.class);

	public TCustomSocket(String host, int port) throws TTransportException {
		super(host, port);
	}

	public void setKeepAlive(boolean keepAlive) {
		try {
			getSocket().setKeepAlive(keepAlive);
		} catch (SocketException e) {
			logger.warn("Could not set keep-alive on socket", e);
		}
	}
}

package com.welmerix.jdbc.serversocket;

import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.configuration.RubixProperties;

import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The SQL interface's server socket on loopback.
 */
public class RubixSqlConnectionManagerTest {

	@Test(timeout = 30000)
	public void malformedQueryGetsItsError() throws Exception {
		RubixSqlConnectionManager.startSqlConnectionManager();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), RubixProperties.SqlServerPort.getIntValue());
		try {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			writer.write("selec SERVICE_ACCOUNT_NAME frm global\n");
			writer.flush();
			Object answer = new ObjectInputStream(socket.getInputStream()).readObject();
			assertTrue(String.valueOf(answer), answer instanceof IllegalArgumentException);
			assertTrue(((IllegalArgumentException) answer).getMessage().contains("Invalid sql query"));
		} finally {
			socket.close();
		}
	}
}

package insta.server;

import com.welmerix.rubix.configuration.RubixProperties;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts the Insta replacement for a test on a free loopback port and points PSHost/PSPort at it.
 */
public final class TestInsta {

	/** The data file shipped beside the replacement, in the work tree (rubix.test.home). */
	public static final File DATA_FILE = new File(System.getProperty("rubix.test.home", "."), InstaServer.DEFAULT_DATA_FILE);

	/** 2013-01-01 00:00 UTC, the first bin time of the data file. */
	public static final long T0 = 1356998400L;

	private TestInsta() {
	}

	public static InstaServer start(File dataFile) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		InstaServer server = new InstaServer(port, dataFile);
		server.start();
		pointAt(server);
		return server;
	}

	public static void pointAt(InstaServer server) {
		RubixProperties.PSHost.setValue("127.0.0.1");
		RubixProperties.PSPort.setValue(String.valueOf(server.getPort()));
	}
}

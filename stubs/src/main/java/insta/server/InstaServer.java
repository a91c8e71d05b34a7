package insta.server;

import insta.InstaService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Insta, the column store the engine reads its cube data from (which can't be had): a
 * Thrift server (binary protocol, plain socket) on a loopback port serving the Insta service from
 * the bins of records of a data file (InstaBins describes its format). RubixProperties PSHost and
 * PSPort point the program at it.
 *
 * Start: java insta.server.InstaServer [port] [dataFile]; the port defaults to 11111 and the data
 * file to the one shipped beside this class, stubs/src/main/resources/insta/insta-bins.txt.
 */
public class InstaServer {

	private static Logger logger = LoggerFactory.getLogger(InstaServer.class);

	public static final int DEFAULT_PORT = 11111;
	public static final String DEFAULT_DATA_FILE = "stubs/src/main/resources/insta/insta-bins.txt";

	private final int port;
	private final TServer server;

	/** Binds the port at once, so clients may connect as soon as this returns. */
	public InstaServer(int port, File dataFile) throws TTransportException {
		this.port = port;
		TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
				.processor(new InstaService.Processor<InstaHandler>(new InstaHandler(dataFile)))
				.protocolFactory(new TBinaryProtocol.Factory()));
	}

	/** Serves in a background thread. */
	public void start() {
		Thread thread = new Thread(server::serve, "insta-server-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		server.stop();
	}

	public int getPort() {
		return port;
	}

	public static void main(String[] args) throws TTransportException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataFile = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		logger.info("Insta replacement serving {} on 127.0.0.1:{}", dataFile.getAbsolutePath(), port);
		new InstaServer(port, dataFile).server.serve();
	}
}

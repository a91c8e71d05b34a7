package util.tm;

import com.tallmaple.gcl.GclErrorException;
import com.tallmaple.gcl.GclWrapper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the TM management daemon's GCL test client (which can't be had): Run opens the
 * session, here the bindings file named by the system property tm.bindings.file (by default
 * stubs/src/main/resources/tm/tm-bindings.txt under the working directory), and getGCLWrapper
 * serves its bindings.
 */
public class GclTest {

	public static final String BINDINGS_FILE_PROPERTY = "tm.bindings.file";
	public static final String DEFAULT_BINDINGS_FILE = "stubs/src/main/resources/tm/tm-bindings.txt";

	private GclWrapper wrapper;

	private final List<BindingListener> listeners = new CopyOnWriteArrayList<BindingListener>();

	/**
	 * Opens the session. The stand-in reads the file at once whether or not the caller waits.
	 */
	public void Run(boolean wait) throws GclErrorException, InterruptedException, TimeoutException {
		wrapper = new GclWrapper(new File(System.getProperty(BINDINGS_FILE_PROPERTY, DEFAULT_BINDINGS_FILE)));
	}

	public GclWrapper getGCLWrapper() {
		return wrapper;
	}

	public void addListener(BindingListener listener) {
		listeners.add(listener);
	}

	/** Closes the session: the wrapper is dropped and the listeners are forgotten. */
	public void Cleanup() {
		wrapper = null;
		listeners.clear();
	}
}

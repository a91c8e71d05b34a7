package com.welmerix.rubix.insta;

/**
 * Thrown by Insta Task Executor when a redirect request is received from Insta.
 *
 */
public class RedirectInstaQueryException extends Exception
{

	/**
	 * Constructor
	 */
    public RedirectInstaQueryException()
    {
        // throwRedirectException uses this constructor and then sets host and port, so no message
        // or cause is attached.
        super();
    }

    /**
	 * Constructor
	 * @param message Exception message 
	 */
    public RedirectInstaQueryException(String message)
    {
        super(message);
    }

    /**
	 * Constructor
	 * @param cause Exception cause
	 */
    public RedirectInstaQueryException(Throwable cause)
    {
        super(cause);
    }

    /**
	 * Constructor
	 * @param message Exception messsage
	 * @param cause Exception cause
	 */
    public RedirectInstaQueryException(String message, Throwable cause)
    {
        super(message, cause);
    }

    // Set the host ip to which the request needs to be redirected.
    public void setHostIP(String hostIP) {
    	this.hostIP = hostIP;
    }
    
    // Set the host port to which the request needs to be redirected.
    public void setHostPort(int hostPort) {
    	this.hostPort = hostPort;
    }
    
    // Get the host ip to which the request needs to be redirected.
    public String getHostIP() {
    	return hostIP;
    }
    
    // Get the host port to which the request needs to be redirected.
    public int getHostPort() {
    	return hostPort;
    }

    // Store the host ip and the port number
    private String hostIP;
    /**
     * Stays 0 until setHostPort is called. It is parsed from the part after the colon, for example
     * host:9090 gives 9090.
     */
    private int hostPort;
}

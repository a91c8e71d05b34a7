/*
 * Gives each cluster node a JGroups address derived from its configured unique identifier, or from
 * the host name when the identifier is left at "localhost". The identifier must be found in the
 * configured cluster member list, otherwise generation fails. It is then packed into a 128-bit
 * UUID.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.configuration.RubixProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.jgroups.Address;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixAddressGenerator implements AddressGenerator {

	private static Logger logger = LoggerFactory.getLogger(RubixAddressGenerator.class);

	public static String DEFAULT_UNIQUE_IDENTIFIER = "localhost";

	@Override
	public Address generateAddress() {
		String identifier = RubixProperties.NODE_UNIQUE_IDENTIFIER.getValue();
		if (identifier.equals(DEFAULT_UNIQUE_IDENTIFIER)) {
			identifier = getHostName();
		}
		String clusterString = RubixProperties.MAX_CLUSTER_MEMBERS.getValue();
        // In a single-member cluster whose member list is still "localhost", the host name is used
        // so that it lines up with the identifier chosen above.
        if (RubixProperties.MaxClusterSize.getIntValue() == 1 && clusterString.equals(DEFAULT_UNIQUE_IDENTIFIER)) {
        	clusterString = getHostName();
        }
		// The identifier must appear as a whole name: "node1" is not found inside "node10".
		if(!Pattern.compile("(?<![\\w.-])" + Pattern.quote(identifier) + "(?![\\w.-])").matcher(clusterString).find()){
			throw new IllegalArgumentException(identifier + " not found in " + clusterString);
		}
		Address address = getAddressFromString(identifier);
		return address;
	}

	// Builds a UUID from the last 16 bytes of the identifier, padded with 'a' when shorter.
	public static Address getAddressFromString(String text) {
		long msb = 0;
		long lsb = 0;
		text = text.trim();
		String ident = new String(text);
		// "abcdefghijklmnopq" (17 chars) keeps "bcdefghijklmnopq"; "node1" becomes
		// "node1aaaaaaaaaaa".
		if (ident.length() > 16) {
			ident = ident.substring(ident.length() - 16);
		} else if (ident.length() < 16) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 16 - ident.length(); i++) {
				builder.append("a");
			}
			ident = ident + builder.toString();
		}
		// getBytes uses the platform charset, so any character that encodes to more than one byte
		// leaves the length off 16, and the check below throws.
		byte[] data = ident.getBytes();
        if (data.length != 16) {
            throw new RuntimeException("UUID needs a 16-byte array");
        }
        // The first 8 bytes fill the high long, most significant first; the last 8 fill the low
        // long the same way.
        for(int i = 0;i < 8; i++) {
        	msb <<= 8;
        	msb |= (data[i] & 0xFF);
        }
        
        for(int i = 8;i < 16; i++) {
        	lsb <<= 8;
        	lsb |= (data[i] & 0xFF);
        }
        Address address = new UUID(msb, lsb);
        return address;
	}

	/**
	 * When the local host cannot be resolved, this logs the cause and then throws
	 * IllegalArgumentException instead of returning.
	 */
	public static String getHostName() {
		InetAddress ip;
		String identifier = "";
		try {
			ip = InetAddress.getLocalHost();
			identifier = ip.getHostName();
			return identifier;
		} catch (UnknownHostException e) {
			logger.error("coudn't get host ip address", e);
		}
		throw new IllegalArgumentException(identifier + " not correct ");
	}

	public static void main(String[] args)
    {

    	try {
        	InetAddress ip = InetAddress.getLocalHost();
 
            System.out.println("Current IP address : " + ip.getHostName());
 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
 
    }
}

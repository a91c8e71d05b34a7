/*
 * Installs RubixAddressGenerator on the JGroups channel after base initialisation, but only when
 * this transport starts the channel itself.
 */
package com.welmerix.rubix.core.distribution;

import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.JChannel;

public class RubixJGroupsTransport extends JGroupsTransport {
	
	@Override
	protected void initChannel() {
		super.initChannel();
		if(startChannel) {
			((JChannel) channel).setAddressGenerator(new RubixAddressGenerator());
		}
	}
}

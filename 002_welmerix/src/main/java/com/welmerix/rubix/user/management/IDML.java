/*
 * A hook that InitDatabase runs after its scripts, given the previous solution version.
 */
package com.welmerix.rubix.user.management;

import org.hibernate.Session;

public interface IDML {

	public void execute(Session session, String previousVerion);

}

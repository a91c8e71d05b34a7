/*
 * Or-combination of two permissions, kept in the first and second fields of the base class, that
 * is satisfied when any one pairing of components matches.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.user.permission.IPermission;

import org.apache.shiro.authz.Permission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrCombinedPermission extends BooleanOperatorPermission {
	
	private static Logger logger = LoggerFactory.getLogger(OrCombinedPermission.class);
	private static final String NAME = "OR_COMBINED";

	public OrCombinedPermission(IPermission first, IPermission second) {
		super(first, second);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * True only for another OrCombinedPermission when some component of this one is the same kind
	 * (isSame) as some component of p and also implies it. For example, this with (module,
	 * service) against p with (service, other) is true if the service parts imply. Any other
	 * Permission class gives false.
	 */
	@Override
	public boolean implies(Permission p) {
		logger.debug("Implies called {} and  {}",p,this);
		boolean result = false;
		if(p instanceof OrCombinedPermission) {
			OrCombinedPermission andP = (OrCombinedPermission) p;
			if((first.isSame(andP.first) && first.implies(andP.first)) ||
			   (first.isSame(andP.second) && first.implies(andP.second)) ||
			   (second.isSame(andP.first) && second.implies(andP.first)) ||
			   (second.isSame(andP.second) && second.implies(andP.second)))
				result = true;
		}
		logger.debug("Implies result {}",result);
		return result;
	}
}

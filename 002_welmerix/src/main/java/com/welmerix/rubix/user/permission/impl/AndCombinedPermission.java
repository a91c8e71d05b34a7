/*
 * Conjunction of two permissions, used for the AND links of template-built trees. It implies a
 * request only when the request is also an AND pair whose operands match this pair's by name in
 * either order, and each matched operand implies its partner.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.user.permission.IPermission;

import org.apache.shiro.authz.Permission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AndCombinedPermission. Is used to combine two permissions
 * 
 * 
 */
public class AndCombinedPermission extends BooleanOperatorPermission {

	private static Logger logger = LoggerFactory.getLogger(AndCombinedPermission.class);

	private static final String NAME = "AND_COMBINED";

	public AndCombinedPermission(IPermission permission1, IPermission permission2) {
		super(permission1, permission2);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean implies(Permission p) {
		logger.debug("Implies called {} and  {}" ,p , this);
		boolean result = false;
		// Any other request type gives false. Example: And(Dim, Mod) against And(Mod, Dim) takes
		// the second branch. Nested pairs share one name, so they match and recurse.
		if (p instanceof AndCombinedPermission) {
			AndCombinedPermission andP = (AndCombinedPermission) p;
			if (this.first.isSame(andP.first) && this.second.isSame(andP.second)) {
				result = this.first.implies(andP.first) && this.second.implies(andP.second);
			} else if (this.first.isSame(andP.second) && this.second.isSame(andP.first)) {
				result = this.first.implies(andP.second) && this.second.implies(andP.first);
			}
		}
		logger.debug("Implies result {}" ,result);
		return result;
	}

}

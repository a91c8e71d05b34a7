/*
 * Kinds of actor a permission can be granted to: roles or individual users.
 */
package com.welmerix.rubix.user.permission;

public enum ActorType {

	ROLE, USER;
}

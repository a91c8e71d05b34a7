/*
 * Kinds of named entities whose names and integer ids are mapped; each constant's name() serves as
 * the type key in the id/name cache.
 */
package com.welmerix.rubix.rules;

public enum NameIdType {
    
    DELIVERY_NODE, REGION, CDN_CODE, CONTENT_PROVIDER, 
    
    DELIVERY_TYPE, SERVING_REGION, SERVICE_ACCOUNT, LONG_STATE, 
    
    LONG_SERVICE_TYPE, AS_NUMBER, POP, ROUTER,
    
    INTERFACE, ENTITY_NAME, ENTITY_TYPE, RULE_ID,
	ENTITY,
	DMA_CODE
    
}

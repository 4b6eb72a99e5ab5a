package com.pelmetia.tdf.core.model.keyinfo;

/**
 * A new key class must extend this and also be added to the union in KeyAccess.
 */
public abstract class KeyBase {

    /**
     * Marker abstract base class for key types, allows for a collection (currently Key Access) to store
     * couple different types of keys for different use cases.
     */
	
}

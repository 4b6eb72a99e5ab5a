/*
 * Gives RoboSpice a cache manager with one in-memory persister that accepts results of every
 * class, so cached request results live only as long as this service's process.
 */
package com.pelmetia.mobile.common.robospice;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

/**
 * This SpiceService simply uses memory as a storage for cached requests results.
 */
public class MemoryCachingSpiceService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application) {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new MemoryObjectCache());
        return cacheManager;
    }

    private static class MemoryObjectCache extends LruCacheObjectPersister<Object> {

        public MemoryObjectCache() {
            super(Object.class, createCache());
        }

        private static LruCache<Object, CacheItem<Object>> createCache() {
            // LRU cache with a maximum size of 16; once full, the least recently used entries are
            // evicted to make room.
            return new LruCache<Object, CacheItem<Object>>(16);
        }

        @Override
        public boolean canHandleClass(Class<?> clazz) {
            // Returning true for any class lets this single persister take over caching for every
            // result type.
            return true;
        }
    }
}

package cool.taomu.mqtt.broker.utils.impl;

import cool.taomu.storage.inter.IStorage;

import java.io.Serializable;

/**
 * 使用缓存实现
 */
public class DataStorage implements IStorage {

    /**
     * 缓存
     */
    private final IStorage STORAGE = new GuavaCache();

    @Override
    public int put(final String identifier, final String key, final Serializable object) {
        // Each DataStorage holds its own GuavaCache, but GuavaCache keeps one static cache, so the
        // entries are shared with GuavaCache.getInstance() and every other DataStorage.
        return STORAGE.put(identifier, key, object);
    }

    @Override
    public Serializable get(final String identifier, final String key) {
        return STORAGE.get(identifier, key);
    }

    @Override
    public void remove(final String identifier, final String key) {
        STORAGE.remove(identifier, key);
    }

    /**
     * Clearing by identifier is not supported here; any call throws UnsupportedOperationException.
     */
    public void clear(final String identifier) {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");

    }

}

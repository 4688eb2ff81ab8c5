package cool.taomu.mqtt.broker.utils.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import cool.taomu.storage.inter.IStorage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 谷歌缓存
 */
public class GuavaCache implements IStorage {

    /**
     * 缓存
     */
    private static final Cache<List<String>, Serializable> CACHE = CacheBuilder.newBuilder().build();

    /**
     * 单例模式
     */
    private static final GuavaCache INSTANCE = new GuavaCache();

    /**
     * 获取单例
     *
     * @return
     */
    public static GuavaCache getInstance() {
        return INSTANCE;
    }

    @Override
    public int put(final String identifier, final String key, final Serializable object) {
        // The cache key is the pair of identifier and key, so ("ab","c") and ("a","bc") stay apart.
        CACHE.put(Arrays.asList(identifier, key), object);
        // Always returns 1, whether or not an entry was replaced.
        return 1;
    }

    @Override
    public Serializable get(final String identifier, final String key) {
        // Returns null when nothing is stored under the pair; nothing is loaded on a miss.
        return CACHE.getIfPresent(Arrays.asList(identifier, key));
    }

    @Override
    public void remove(final String identifier, final String key) {
        // Removing a missing key does nothing.
        CACHE.invalidate(Arrays.asList(identifier, key));
    }

    /**
     * Clearing by identifier is not supported; any call throws UnsupportedOperationException.
     */
    public void clear(final String identifier) {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");

    }

}

/*
 * Base for the observables. It keeps observers in a multimap keyed by registration key and shares
 * one cached thread pool across all subclasses for asynchronous delivery.
 */
package cool.taomu.mqtt.broker.impl;

import com.google.common.collect.ArrayListMultimap;

import cool.taomu.mqtt.broker.utils.inter.IObservable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AObservable<T> implements IObservable<T> {
	/**
	 * register appends, and unregister drops every observer under a key.
	 */
	protected final ArrayListMultimap<Object, T> providers = ArrayListMultimap.create(); // 可重复
	/**
	 * 线程池最好放入缓存,并设定最大值. 如果不设定就会无限接客. 内存就会爆炸
	 */
	protected final static ExecutorService exec = Executors.newCachedThreadPool();

	static {
		// On JVM exit the pool stops taking new tasks, while already submitted ones may still
		// finish.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				exec.shutdown();
			}
		});
	}

	@Override
	public void register(Object key, T observer) {
		this.providers.put(key, observer);
	}

	@Override
	public void unregister(Object key) {
		this.providers.removeAll(key);
	}
}

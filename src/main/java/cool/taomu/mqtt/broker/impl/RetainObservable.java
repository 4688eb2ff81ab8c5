package cool.taomu.mqtt.broker.impl;

import cool.taomu.mqtt.broker.utils.inter.IObserver;

public class RetainObservable extends AObservable<IObserver> {
	private final static RetainObservable instance = new RetainObservable();

	// 单例模式,把构造函数设置为private
	private RetainObservable() {
	}

	public static RetainObservable getInstance() {
		return instance;
	}

	@Override
	public void publish(Object message, Object... args) {
		// Like PublishObservable, all observers get the message asynchronously, and extra args
		// are ignored.
		this.providers.values().forEach((observer) -> {
			exec.submit(() -> {
				observer.publish(this, message);
			});
		});
	}
}

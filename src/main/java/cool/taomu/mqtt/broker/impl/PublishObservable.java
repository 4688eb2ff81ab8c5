package cool.taomu.mqtt.broker.impl;

import cool.taomu.mqtt.broker.utils.inter.IObserver;

public class PublishObservable extends AObservable<IObserver> {
	private final static PublishObservable instance = new PublishObservable();

	private PublishObservable() {

	}

	public static PublishObservable getInstance() {
		return instance;
	}

	@Override
	public void publish(Object message, Object... args) {
		// Every registered observer gets the message, whatever key it was registered under; each
		// call runs on the shared pool, so the order is not fixed.
		this.providers.values().forEach((observer) -> {
			exec.submit(()-> {
				observer.publish(this, message);
			});
		});
	}

}

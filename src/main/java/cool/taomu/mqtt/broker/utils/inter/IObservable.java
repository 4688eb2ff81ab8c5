package cool.taomu.mqtt.broker.utils.inter;

/**
 * 被观察者接口
 *
 */
public interface IObservable<T> {
    /**
     * 注册观察者
     *
     * @param key
     * @param observer
     */
    public void register(final Object key, final T observer);

    /**
     * 取消注册
     *
     * @param key
     */
    public void unregister(final Object key);

    /**
     * 发布消息
     *
     * @param message
     * @param args
     */
    public void publish(final Object message, final Object... args);

}

package cool.taomu.mqtt.broker.utils.inter;

/**
 * 被观察者接口
 *
 */
public interface IObservable<T> {
    /**
     * 注册观察者
     *
     * @param publisher
     * @param observer
     */
    public void register(final Object publisher, final T observer);

    /**
     * 取消注册
     *
     * @param publisher
     */
    public void unregister(final Object publisher);

    /**
     * 发布消息
     *
     * @param publisher
     * @param message
     */
    public void publish(final Object publisher, final Object... message);

}

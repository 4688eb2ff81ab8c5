package cool.taomu.mqtt.broker.utils.inter;

/**
 * 观察者接口
 *
 */
public interface IObserver {

    /**
     * 发布消息
     *
     * @param observable
     * @param message
     */
    public void publish(final IObservable<?> observable, final Object message);

}

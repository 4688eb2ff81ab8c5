/*
 * Runs a round trip through a broker on localhost:1883. main subscribes both callback classes
 * through MqttV3Service on a cached thread pool, pauses, and sends "hello" to echo/in. It then
 * waits up to ten seconds for Printer to release the shared latch, and exits.
 */
import cool.taomu.mqtt.mqttv3.MqttCallback;
import cool.taomu.mqtt.mqttv3.MqttV3Service;
import cool.taomu.mqtt.mqttv3.Topic;
import cool.taomu.mqtt.mqttv3.Topic.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends "hello" to echo/in; Upper replies in upper case on echo/out, where Printer prints it.
 * Run with: java -cp target/taomu-mqtt-1.0.0.jar examples/Echo.java (a broker on localhost:1883).
 */
public class Echo {

    /**
     * The latch has one count: Printer releases it after its first print, and main waits on it.
     */
    static final CountDownLatch printed = new CountDownLatch(1);

    @Topic("echo/in")
    @Topic(value = "echo/out", messageType = MessageType.SENDER)
    public static class Upper extends MqttCallback {
        @Override
        public byte[] message(String topic, byte[] message) {
            return new String(message, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
        }
    }

    @Topic("echo/out")
    public static class Printer extends MqttCallback {
        @Override
        public byte[] message(String topic, byte[] message) {
            System.out.println(topic + ": " + new String(message, StandardCharsets.UTF_8));
            printed.countDown();
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        MqttV3Service.subscriber(Executors.newCachedThreadPool(), "localhost", 1883, null, null, Upper.class, Printer.class);
        // Gives the subscriber time to connect and subscribe before the send.
        Thread.sleep(1000);
        MqttV3Service.sender("echo/in", "localhost", 1883, null, null, "hello".getBytes(StandardCharsets.UTF_8));
        printed.await(10, TimeUnit.SECONDS);
        // Exits even after a timeout, because the result of await is ignored.
        System.exit(0);
    }
}

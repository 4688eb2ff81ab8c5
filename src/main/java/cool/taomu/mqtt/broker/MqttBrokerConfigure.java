/*
 * Loads the broker configuration with Gson from config.json in the working directory. It falls
 * back to a default MqttBrokerEntity when the file is absent.
 */
package cool.taomu.mqtt.broker;

import com.google.gson.Gson;

import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 读取工作目录下的 config.json，没有就用默认配置
 */
public class MqttBrokerConfigure {

	public MqttBrokerEntity read() {
		Path path = Paths.get("config.json");
		if (!Files.exists(path)) {
			return new MqttBrokerEntity();
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			return new Gson().fromJson(reader, MqttBrokerEntity.class);
		} catch (Exception e) {
			// Read or parse errors surface unchecked, keeping their original type.
			throw Exceptions.sneakyThrow(e);
		}
	}

}

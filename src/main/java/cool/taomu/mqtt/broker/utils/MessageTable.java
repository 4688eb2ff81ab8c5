/*
 * Holds one static Guava table shared process-wide, mapping a String row and Integer column to a
 * MessageEntity.
 */
package cool.taomu.mqtt.broker.utils;

import com.google.common.collect.HashBasedTable;

import cool.taomu.mqtt.broker.entity.MessageEntity;

/**
 * 存储投放的消息<br>
 * value:需要投放的内容<br>
 */
public class MessageTable {
	public static HashBasedTable<String, Integer, MessageEntity> table = HashBasedTable.create();
}

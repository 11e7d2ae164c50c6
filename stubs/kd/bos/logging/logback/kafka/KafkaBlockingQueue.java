// Stand-in for the platform class kd.bos.logging.logback.kafka.KafkaBlockingQueue: keeps the messages in memory for the host to read.
package kd.bos.logging.logback.kafka;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class KafkaBlockingQueue {

    private static final LinkedBlockingQueue<KafkaMessage> QUEUE = new LinkedBlockingQueue<>();

    public static boolean offer(KafkaMessage message) {
        return QUEUE.offer(message);
    }

    /**
     * Takes every message queued so far, oldest first.
     */
    public static List<KafkaMessage> drain() {
        List<KafkaMessage> messages = new ArrayList<>();
        QUEUE.drainTo(messages);
        return messages;
    }
}

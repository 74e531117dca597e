/*
 * Polls for IAM change events on a timer and hands each event to every registered consumer. A
 * static Timer, started when the class loads, fires every GlobalIamConfig.getCacheTimeout()
 * milliseconds and calls eventProcess. eventProcess asks the global MetaClient for events from
 * lastEventTimeStamp and then moves that stamp to the newest event it saw. Consumers register
 * through addConsumer, and polling does nothing until at least one is registered.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.conf.GlobalIamConfig;
import cn.synoza.oos.metadata.IamChangeEvent;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IamChangeEventProcessor {
    private static Log log = LogFactory.getLog(IamChangeEventProcessor.class);
    private static MetaClient client = MetaClient.getGlobalClient();
    private static final Timer timer = new Timer();

    public static interface EventConsumer {
        void consume(IamChangeEvent event);
    }

    /**
     * CopyOnWriteArrayList lets addConsumer run while the timer thread iterates over the
     * consumers.
     */
    private static List<EventConsumer> eventConsumers = new CopyOnWriteArrayList<EventConsumer>();
    /**
     * The first poll reaches back ten minutes before class load: 10 * 60 * 1000 = 600000 ms.
     */
    private static long lastEventTimeStamp = System.currentTimeMillis() - 10L * 60 * 1000;
    private static long lastProcessTime = 0;

    static {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    // A run is skipped unless more than one timeout has passed since the last
                    // processed run; with a 60000 ms timeout and lastProcessTime still 0, the
                    // first run at 60000 ms proceeds.
                    if (now - lastProcessTime <= GlobalIamConfig.getCacheTimeout())
                        return;
                    lastProcessTime = now;
                    eventProcess();
                } catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }, GlobalIamConfig.getCacheTimeout(), GlobalIamConfig.getCacheTimeout());
    }

    private static void eventProcess() throws IOException {
        if (eventConsumers.size() == 0)
            return;

        long startTime = System.currentTimeMillis();
        List<IamChangeEvent> events = client.iamChangeEventList(lastEventTimeStamp);
        log.info("get change events use time " + (System.currentTimeMillis() - startTime) + "ms, events : " + events);

        if (events.size() == 0)
            return;

        long eventMaxStamp = 0;
        for (IamChangeEvent event : events) {
            // Every consumer sees every event, and an exception from one consumer is logged
            // without stopping the others or the later events.
            for (EventConsumer consumer : eventConsumers) {
                try {
                    consumer.consume(event);
                } catch (Exception e) {
                    log.error("consume failed, event : " + event, e);
                }
            }
            if (event.timestamp > eventMaxStamp)
                eventMaxStamp = event.timestamp;
        }
        // When the newest event carries the same stamp as the current bound, the bound moves up by
        // one ms so that the next query does not start from the same point.
        if (lastEventTimeStamp == eventMaxStamp)
            lastEventTimeStamp++;
        else
            lastEventTimeStamp = eventMaxStamp;
    }

    public static void addConsumer(EventConsumer consumer) {
        eventConsumers.add(consumer);
    }
}

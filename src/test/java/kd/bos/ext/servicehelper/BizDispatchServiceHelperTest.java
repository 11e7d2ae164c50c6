/*
 * Calls each dispatch entry point of the helper against example services and reads the metrics it
 * writes to the Kafka queue, checking results, the 404 raised when the existence check is on and
 * the labels of each metric. Each test registers services under its own suffix, so registrations
 * do not clash.
 */
package kd.bos.ext.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.example.Example;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;

class BizDispatchServiceHelperTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty("bizMetrics.enable");
        // Both switches are system properties, cleared after each test so they do not leak.
        System.clearProperty("biz.servicehelper.throw.ex");
    }

    private static List<JSONObject> metricLabels() {
        // Drains the queue and returns the labels object of each message, in order.
        return KafkaBlockingQueue.drain().stream().map(m -> JSON.parseObject(m.getMessage()).getJSONObject("labels")).toList();
    }

    @Test
    void registeredServicesAnswerWithOneMetricPerCall() {
        Example.dispatchServices(".t1");
        System.setProperty("bizMetrics.enable", "true");
        // Drops messages queued before the calls under test.
        KafkaBlockingQueue.drain();
        assertEquals("biz hello Ann x2", BizDispatchServiceHelper.invokeBizService(true, "demo.t1", "app.t1", "DemoService", "hello", "Ann", 2));
        assertEquals("isv hello Bob x3", BizDispatchServiceHelper.invokeService(true, "isv.t1", "app.t1", "DemoService", "hello", "Bob", 3));
        assertEquals("bos hello Cy x4", BizDispatchServiceHelper.invokeBOSService(true, "app.t1", "DemoService", "hello", "Cy", 4));
        assertEquals("api hello Dee", BizDispatchServiceHelper.invokeExternalService("caller", "api.t1", Map.of("name", "Dee")));
        List<JSONObject> labels = metricLabels();
        // Exactly one metric per call, labelled biz, isv, bos and isc in call order.
        assertEquals(List.of("biz", "isv", "bos", "isc"), labels.stream().map(l -> l.getString("type")).toList());
        // className names the calling class, here this test.
        assertEquals(getClass().getName(), labels.get(0).getString("className"));
    }

    @Test
    void unregisteredServiceGives404WhenTheCheckIsOnByFlagOrProperty() {
        Example.dispatchServices(".t2");
        // With the check off, the call still goes through and answers.
        assertEquals("biz bye Ann", BizDispatchServiceHelper.invokeBizService(false, "demo.t2", "app.t2", "DemoService", "bye", "Ann", 1));
        // Turned on by the flag, the same call fails with error code 404.
        KDBizException byFlag = assertThrows(KDBizException.class,
                () -> BizDispatchServiceHelper.invokeBizService(true, "demo.t2", "app.t2", "DemoService", "bye", "Ann", 1));
        assertEquals("404", byFlag.getErrorCode().getCode());
        // The property turns the check on even when the flag is false.
        System.setProperty("biz.servicehelper.throw.ex", "true");
        KDBizException byProperty = assertThrows(KDBizException.class,
                () -> BizDispatchServiceHelper.invokeBizService(false, "demo.t2", "app.t2", "DemoService", "bye", "Ann", 1));
        assertEquals("404", byProperty.getErrorCode().getCode());
    }

    @Test
    void metricIsRecordedWhenTheCallThrows() {
        Example.dispatchServices(".t3");
        System.setProperty("bizMetrics.enable", "true");
        KafkaBlockingQueue.drain();
        assertThrows(KDBizException.class,
                () -> BizDispatchServiceHelper.invokeBizService(true, "demo.t3", "app.t3", "DemoService", "bye", "Ann", 1));
        assertThrows(IllegalStateException.class, () -> BizDispatchServiceHelper.invokeExternalService("caller", "api.t3.none", Map.of()));
        List<JSONObject> labels = metricLabels();
        // Both failing calls still record one metric each, carrying the method name and the API
        // number.
        assertEquals(2, labels.size());
        assertEquals("bye", labels.get(0).getString("methodName"));
        assertEquals("api.t3.none", labels.get(1).getString("apiNumber"));
    }
}

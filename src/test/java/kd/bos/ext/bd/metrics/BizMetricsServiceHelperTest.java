/*
 * Checks when business metrics are written to the Kafka queue and what they contain, switching
 * tenants through the request context and toggling global and tenant-scoped system properties.
 */
package kd.bos.ext.bd.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;
import kd.bos.logging.logback.kafka.KafkaMessage;

class BizMetricsServiceHelperTest {

    @BeforeEach
    void setUp() {
        RequestContext.create("tenant01", "account01", 10001L);
        // Draining empties messages left by earlier tests, so each test counts only its own.
        KafkaBlockingQueue.drain();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("bizMetrics.enable");
        System.clearProperty("tenant01_bizMetrics.enable");
    }

    @Test
    void recordWritesJsonToBizlogForEnabledTenantOnly() {
        // Only tenant01 is enabled, so the second record, made under tenant02, is dropped.
        System.setProperty("tenant01_bizMetrics.enable", "true");
        BizMetricsServiceHelper.record("gbs", "gbs_bill", "N-1", new Date(), Collections.singletonMap("org", "1"), 2.5);
        RequestContext.create("tenant02", "account01", 10001L);
        BizMetricsServiceHelper.record("gbs", "gbs_bill", "N-2", new Date(), Collections.singletonMap("org", "1"), 2.5);

        List<KafkaMessage> messages = KafkaBlockingQueue.drain();
        assertEquals(1, messages.size());
        assertEquals("local-bizlog", messages.get(0).getTopic());
        // The payload is JSON carrying the tenant and account from the request context and the
        // arguments passed to record.
        JSONObject json = JSONObject.parseObject(messages.get(0).getMessage());
        assertEquals("tenant01", json.getString("tenantid"));
        assertEquals("account01", json.getString("accountid"));
        assertEquals("gbs_bill", json.getString("form"));
        assertEquals("1", json.getJSONObject("labels").getString("org"));
        assertEquals(2.5, json.getDoubleValue("value"));
    }

    @Test
    void tenantSettingWinsOverGlobalOne() {
        System.setProperty("bizMetrics.enable", "true");
        System.setProperty("tenant01_bizMetrics.enable", "false");
        // The tenant key overrides the global one even when set to false; tenant02 has no key of
        // its own and falls back to the global true.
        assertFalse(BizMetricsServiceHelper.isEnable());
        RequestContext.create("tenant02", "account01", 10001L);
        assertTrue(BizMetricsServiceHelper.isEnable());
        System.setProperty("bizMetrics.enable", "TRUE");
        // The check is case sensitive: TRUE does not enable metrics.
        assertFalse(BizMetricsServiceHelper.isEnable());
    }

    @Test
    void bizMetricsFeedsBothTopicsWithOnePayload() {
        System.setProperty("bizMetrics.enable", "true");
        BizMetricsServiceHelper.bizMetrics("N-3", new Date(), Collections.emptyMap(), 7.0);

        List<KafkaMessage> messages = KafkaBlockingQueue.drain();
        assertEquals(2, messages.size());
        assertEquals("local-bizmetrics", messages.get(0).getTopic());
        assertEquals("local-bizlog", messages.get(1).getTopic());
        // bizMetrics writes to the bizmetrics topic first, then to bizlog, with identical payload
        // strings.
        assertEquals(messages.get(0).getMessage(), messages.get(1).getMessage());
        JSONObject json = JSONObject.parseObject(messages.get(0).getMessage());
        assertEquals("N-3", json.getString("fnumber"));
        // No app is passed, so the JSON carries no app key.
        assertFalse(json.containsKey("app"));
    }
}

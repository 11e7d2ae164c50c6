/*
 * Drives the example DCS plugin through enabling DCS mode, login, check out, check in, renaming
 * and lookups, checking each call's status, error code or data.
 */
package kd.bos.ext.dcsplat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.ext.example.Example;
import kd.bos.openapi.common.result.CustomApiResult;

class DcsServiceExtPluginTest {

    @Test
    void checkedInMetadataIsReadBackThroughThePlugin() throws Exception {
        // Each test uses its own project number, keeping the two tests' metadata apart.
        IDcsServiceExtPlugin p = Example.dcsPlugin("t_project");
        assertTrue(p.enableDcsMode().getStatus());
        assertTrue(p.loginDcsByGit("bob", "pw", null).getStatus());
        assertTrue(p.checkOutMeta("t_bill", "bill", "t_cloud", "t_app").getStatus());
        assertTrue(p.checkInMeta("<t/>", "t_bill", "bill", "t_cloud", "t_app", "v1", false).getStatus());
        assertEquals("<t/>", p.getMetaXml("t_bill", "bill", "t_cloud", "t_app").getData());
        // Metadata never checked in is reported as failed with code 404.
        CustomApiResult missing = p.getMetaXml("t_none", "bill", "t_cloud", "t_app");
        assertFalse(missing.getStatus());
        assertEquals("404", missing.getErrorCode());
    }

    @Test
    void argumentsReachTheServiceInOrder() throws Exception {
        IDcsServiceExtPlugin p = Example.dcsPlugin("t_project2");
        p.enableDcsMode();
        JSONObject user = (JSONObject)p.loginDcsByGit("carl", "pw", true).getData();
        assertEquals("carl", user.getString("account"));
        // The savePassword flag passed to login comes back in the user data.
        assertTrue(user.getBooleanValue("savePassword"));
        p.checkOutMeta("t_n1", "form", "t_c", "t_a");
        assertEquals(true, p.hasCheckOutByApp("t_c", "t_a").getData());
        p.checkInMeta("<x/>", "t_n1", "form", "t_c", "t_a", "d", false);
        // The first check in gives version 1.
        assertEquals(1, p.checkMetaVersion("t_n1", "form", "t_c", "t_a").getData());
        assertEquals("t_a", ((JSONArray)p.getProjectListByCloudAppNumber("t_n1", "form", "t_c").getData()).getJSONObject(0).getString("appNumber"));
        // Checked out again before the number is renamed.
        p.checkOutMeta("t_n1", "form", "t_c", "t_a");
        assertTrue(p.modifyNumber("t_n1", "t_n2", "form", "t_c", "t_a").getStatus());
        assertEquals("<x/>", p.getMetaXml("t_n2", "form", "t_c", "t_a").getData());
        // After the rename the XML is found under the new number, and the old number is gone from
        // git.
        assertEquals(false, p.checkMetaExistGit("t_n1", "form", "t_c", "t_a").getData());
        // A number already in use gives 409; a free one returns data carrying the given business
        // id.
        assertEquals("409", p.checkMetaNumber("t_n2", "b1", "form", "t_c", "t_a", true).getErrorCode());
        assertEquals("b1", ((JSONObject)p.checkMetaNumber("t_n3", "b1", "form", "t_c", "t_a", true).getData()).getString("bizId"));
    }
}

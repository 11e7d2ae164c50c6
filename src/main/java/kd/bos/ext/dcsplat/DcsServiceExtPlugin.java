/*
 * Forwards each developer-portal DCS operation to the "DcsProjectService" business microservice in
 * cloud "dcs", app "dcsplat", through DispatchServiceHelper.invokeBizService. Each public method
 * passes its arguments as an Object array in parameter order. It then hands the raw reply to
 * toCustomApiResult, which logs it and turns it into a CustomApiResult. The class holds no state
 * except the shared logger, so its methods can be called in any order. RegisterService registers
 * this class as the IDcsServiceExtPlugin implementation when the service starts.
 */
package kd.bos.ext.dcsplat;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DcsServiceExtPlugin implements IDcsServiceExtPlugin {

    private static final Log logger = LogFactory.getLog(DcsServiceExtPlugin.class);

    /**
     * Normalizes a remote reply. Null passes through as null, a String is parsed as JSON into
     * CustomApiResult, and any other object is cast directly, so a reply of some other type fails
     * here with ClassCastException.
     */
    private CustomApiResult toCustomApiResult(Object result) {
        if (result == null) return null;
        // The reply is logged before conversion, so its raw form shows in the log even when JSON
        // parsing or the cast fails.
        logger.info("DcsServiceExtPlugin：" + result);
        if (result instanceof String) {
            return SerializationUtils.fromJsonString((String) result, CustomApiResult.class);
        }
        return (CustomApiResult) result;
    }


    @Override
    public CustomApiResult enableDcsMode() {
        // The call is dispatched by name, so the method string must match the remote service
        // method exactly; calls without arguments send no parameter array.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "enableDcsMode");
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult getDcsUserInfo() {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "getDcsUserInfo");
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {
        // The remote method receives these values positionally, so the array order must match its
        // signature; isSave is a boxed Boolean and may reach the service as null.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "loginDcsByGit",
                new Object[]{account, password, isSave});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult getLinkProjectInfo() {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "getLinkProjectInfo");
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkOutMeta(String number, String metaType, String cloudNumber, String appNumber) {
        // This array layout of number, metaType, cloudNumber and appNumber recurs in most of the
        // metadata calls below.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkOutMeta",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkInMeta(String metaXml, String number, String metaType, String cloudNumber, String appNumber, String description, boolean force) {
        // The primitive force flag is autoboxed to Boolean when it is placed in the array, and it
        // stays last after description.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkInMeta",
                new Object[]{metaXml, number, metaType, cloudNumber, appNumber, description, force});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkOutUserInfo(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkOutUserInfo",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkMetaVersion(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkMetaVersion",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkMetaExistGit(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkMetaExistGit",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult getMetaXml(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "getMetaXml",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult pullMetaDataFromGit(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "pullMetaDataFromGit",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult getProjectListByCloudAppNumber(String number, String metaType, String cloudNumber) {
        // Only three values are sent here, with no app number, unlike the four-value metadata
        // calls.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "getProjectListByCloudAppNumber",
                new Object[]{number, metaType, cloudNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult hasCheckOutByApp(String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "hasCheckOutByApp",
                new Object[]{cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber, String appNumber, boolean isNew) {
        // bizId sits between number and metaType, and isNew is autoboxed as the final element.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkMetaNumber",
                new Object[]{number, bizId, metaType, cloudNumber, appNumber, isNew});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber) {
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "checkModifyNumber",
                new Object[]{number, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }


    @Override
    public CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber, String appNumber) {
        // oldNumber must come before newNumber, because the remote side tells the two strings
        // apart only by their position.
        Object result = DispatchServiceHelper.invokeBizService(
                "dcs",
                "dcsplat",
                "DcsProjectService",
                "modifyNumber",
                new Object[]{oldNumber, newNumber, metaType, cloudNumber, appNumber});
        return toCustomApiResult(result);
    }
}

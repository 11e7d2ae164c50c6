// Stand-in for the platform interface kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin: the DCS calls of the developer portal.
package kd.bos.devportal.common.extplugin;

import kd.bos.openapi.common.result.CustomApiResult;

public interface IDcsServiceExtPlugin {

    CustomApiResult enableDcsMode();

    CustomApiResult getDcsUserInfo();

    CustomApiResult loginDcsByGit(String account, String password, Boolean isSave);

    CustomApiResult getLinkProjectInfo();

    CustomApiResult checkOutMeta(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkInMeta(String metaXml, String number, String metaType, String cloudNumber, String appNumber, String description, boolean force);

    CustomApiResult checkOutUserInfo(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaVersion(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaExistGit(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult getMetaXml(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult pullMetaDataFromGit(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult getProjectListByCloudAppNumber(String number, String metaType, String cloudNumber);

    CustomApiResult hasCheckOutByApp(String cloudNumber, String appNumber);

    CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber, String appNumber, boolean isNew);

    CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber);

    CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber, String appNumber);
}

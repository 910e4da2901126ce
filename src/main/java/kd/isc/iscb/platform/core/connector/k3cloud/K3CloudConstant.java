/*
 * Holds relative service paths for the remote web API and the configuration field keys read from a
 * connection's settings.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

public class K3CloudConstant {

	public static final String LOGINAPI = "Kingdee.BOS.WebApi.ServicesStub.AuthService.ValidateUser.common.kdsvc"; // 登陆接口
	public static final String GETENTITYAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.QueryBusinessInfo.common.kdsvc"; // 获取实体接口
	public static final String GETMEATELISTTYAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc"; // 获取元数据接口
	/**
	 * Same path as GETMEATELISTTYAPI, so enum and metadata lookups call one service.
	 */
	public static final String GETENUMAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
	public static final String GETBILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.View.common.kdsvc";// 获取单据详细信息接口
	public static final String SAVEBILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save.common.kdsvc";// 保存单据详细信息接口
	public static final String DELETEBILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Delete.common.kdsvc";// 删除单据信息接口
	public static final String SUBMIT_BILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit.common.kdsvc";// 提交单据信息接口
	public static final String AUDIT_BILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Audit.common.kdsvc";// 审核单据信息接口
	public static final String UNAUDIT_BILLINFOAPI = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit.common.kdsvc";// 反审核单据信息接口
	public final static String GET_ATTACHMENT = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.AttachmentDownLoad.common.kdsvc";// 下载附件
	public final static String UP_ATTACHMENT = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UploadFile.common.kdsvc";// 上传附件
	public final static String BATCH_SAVE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.BatchSave.common.kdsvc";// 批量保存
	/**
	 * Unlike the others, this path lies under the ServiceFacade account service rather than a
	 * DynamicFormService stub.
	 */
	public final static String GET_DATA_CENTER = "Kingdee.BOS.ServiceFacade.ServicesStub.Account.AccountService.GetDataCenterList.common.kdsvc";// 获取数据中心列表
	/**
	 * An entity name passed as data, not a service path.
	 */
	public final static String ATTACHMENT_ENTITY = "BOS_Attachment";// 附件实体

	/**
	 * Of these keys, data_center, user, password, icid, server_ip, server_port and web_app are the
	 * same ones K3ApiCookieCache.createContext reads; title is not read there.
	 */
	public static final String DATA_CENTER = "data_center";
	public static final String USER = "user";
	/**
	 * Holds only the name of the password field, not a password.
	 */
	public static final String PCODE = "password";
	public static final String ICID = "icid";
	public static final String TITLE = "title";
	public static final String SERVER_IP = "server_ip";
	public static final String SERVER_PORT = "server_port";
	public static final String WEB_APP = "web_app";

}

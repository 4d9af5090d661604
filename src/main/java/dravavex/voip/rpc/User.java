/*
 * Carries the device and account profile that registration sends to the server. RpcManager fills
 * it from build properties, telephony data and network type, serialises it with toJsonObject as
 * the "user" parameter, then sets the server-issued password and persists the username and
 * password. The other fields travel only inside that JSON.
 */
package dravavex.voip.rpc;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	// 用户ID
	private String id;
	// 企业ID
	private String enterpriseId;
	// 用户名称
	private String username;

	// Android
	private String osBrand;
	// 5.1.1, 9.3.5 ...
	private String osVersion;
	// 设备品牌：华为 小米
	private String deviceBrand;
	// 设备型号：CLT-AL00
	private String deviceModel;

	// 运营商：中国移动
	private String operator;
	// 网络：4G
	private String network;

	// 电信号码
	private String msisdn;
	// 国际移动设备身份码
	private String imei;
	// 国际移动用户识别码
	private String imsi;
	// SDK版本号
	private String sdkVersion;

	// 创建时间
	private String createTime;
	/**
	 * Issued by the server after registration; toJsonObject never writes it, so it reaches
	 * settings only through saveUser.
	 */
	private String password;

	public String getCreateTime() {
		return createTime;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public String getId() {
		return id;
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getNetwork() {
		return network;
	}

	public String getOperator() {
		return operator;
	}

	public String getOsBrand() {
		return osBrand;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getPassword() {
		return password;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getUsername() {
		return username;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setOsBrand(String osBrand) {
		this.osBrand = osBrand;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Builds a flat object with one key per profile field, including id and createTime. Android's
	 * JSONObject.put removes the key when the value is null, so unset fields, such as imei without
	 * the phone-state permission, are left out rather than sent as null.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("id", id);
		object.put("enterpriseId", enterpriseId);
		object.put("username", username);
		object.put("osBrand", osBrand);
		object.put("osVersion", osVersion);
		object.put("deviceBrand", deviceBrand);
		object.put("deviceModel", deviceModel);
		object.put("operator", operator);
		object.put("network", network);
		object.put("msisdn", msisdn);
		object.put("imei", imei);
		object.put("imsi", imsi);
		object.put("sdkVersion", sdkVersion);
		object.put("createTime", createTime);
		return object;
	}
}

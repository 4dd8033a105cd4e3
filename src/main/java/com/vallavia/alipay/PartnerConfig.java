/*
 * Compile-time constants for the payment flow: a public key string, a server URL, a plugin file
 * name, request codes and relative service paths. Nothing here changes at run time.
 */
package com.vallavia.alipay;

public class PartnerConfig {

	//支付宝公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCWSf6v5ANzqGZx0ibjaRXn7gebtTzjlV1Nzoema6NNmo3U/WqtHsQ+c916Wwyk5XR6I30Vfwn/JiYVHdaAN8+OoNsHa9s32iO23DtwE3g1+0C1imri5fizIo39KqcX/s4yCamKLgonZ1wqKxB//y93A3pP1ngpN9Wf7RMxqDF36wIDAQAB";
	
	public static final String server_url = "https://msp.alipay.com/x.htm";
	
	/**
	 * 支付宝插件名称
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
	
	/**
	 * 请求码基数
	 */
	public static final int BASE_ID = 0;
	/**
	 * Request codes are offsets from BASE_ID, so RQF_PAY is 1 and RQF_INSTALL_CHECK is 2; changing
	 * BASE_ID shifts both together.
	 */
	public static final int RQF_PAY = BASE_ID + 1; //支付请求码
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2; //安装检查请求码
	// Paths on the app's server, GetXMLByHTTP.endpoints (online parameter "main"), read when a payment starts.
	public static final String API_URL = "/AlipayService/SecurePay";
	
	public static final String APIWAP_URL = "/AlipayService/WAPPay";
	public static final String APITenWAP_URL = "/TenpayService/WAPPay";
}

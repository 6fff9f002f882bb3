/*
 * Stand-in for WeChat's OpenSDK pay request (a billing service, not rebuilt): the fields the app sets.
 */
package com.tencent.mm.opensdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}

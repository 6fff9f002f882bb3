/*
 * Shared state of the WeChat pay channel: the API instance, the app id it was created for, and the
 * one result still waiting for a payment outcome.
 */
package wechat;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.flutter.plugin.common.MethodChannel;

public final class WechatSession {
    public static IWXAPI api;
    public static String appId;
    public static MethodChannel.Result pendingResult;

    private WechatSession() {
    }
}

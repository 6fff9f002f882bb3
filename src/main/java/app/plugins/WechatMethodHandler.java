/*
 * Handles method-channel calls, with `kind` choosing one of three call groups. Kind 2 answers
 * getOaid. Kind 1 installs an APK from a path argument. Every other kind handles isInstalled and
 * pay. Results are cast to n4.g_2: c answers success, b answers an error with a code and message,
 * and a answers any method name the branch does not know. The pay branch shares static state in
 * WechatSession: the API instance, the app id it was created for, and the one result still waiting
 * for a payment outcome.
 */
package app.plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.webview.DispatchRunnable;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;

import app.audio.OaidProvider;
import wechat.WechatSession;

public final class WechatMethodHandler implements u5.n_2 {
    public final int kind;
    public final Context context;

    public WechatMethodHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onMethodCall(u5.m methodCall, u5.o_2 result) {
        String appIdValue;
        switch (this.kind) {
            case 2:
                r6.g_2.e(methodCall, "call");
                if (r6.g_2.a(methodCall.a, "getOaid")) {
                    Context oaidContext = this.context;
                    r6.g_2.b(oaidContext);
                    // The result is not answered here. It is passed to a DispatchRunnable (code
                    // 25) that runs on OaidProvider.executor, so the reply comes later from that
                    // task.
                    OaidProvider.executor.execute(new DispatchRunnable(oaidContext, 25, (n4.g_2) result));
                    break;
                } else {
                    ((n4.g_2) result).a();
                    return;
                }
            case 1:
                Context apkContext = this.context;
                r6.g_2.e(methodCall, "call");
                String installMethod = methodCall.a;
                if (r6.g_2.a(installMethod, "installApk")) {
                    Object pathArg = methodCall.a("path");
                    String path = (String) pathArg;
                    // A null or empty path is rejected with invalid_args, and no install is
                    // attempted.
                    if (path == null || path.length() == 0) {
                        n4.g_2 invalidResult = (n4.g_2) result;
                        invalidResult.b("invalid_args", "path \u7f3a\u5931", (Object) null);
                        return;
                    }
                    try {
                        // Any Exception from f6.j_2.n becomes an install_failed error carrying the
                        // exception message, which may itself be null.
                        f6.j_2.n(apkContext, (String) pathArg);
                        ((n4.g_2) result).c((Object) null);
                        return;
                    } catch (Exception e) {
                        String message = e.getMessage();
                        n4.g_2 failedResult = (n4.g_2) result;
                        failedResult.b("install_failed", message, (Object) null);
                        return;
                    }
                } else {
                    n4.g_2 unknownInstallResult = (n4.g_2) result;
                    unknownInstallResult.a();
                    return;
                }
            default:
                Context wechatContext = this.context;
                r6.g_2.e(methodCall, "call");
                String wechatMethod = methodCall.a;
                if (r6.g_2.a(wechatMethod, "isInstalled")) {
                    r6.g_2.b(wechatContext);
                    Object installed = Boolean.TRUE;
                    try {
                        // On API 33 and later the lookup goes through the l.t_2 helpers; earlier
                        // versions call getPackageInfo for com.tencent.mm with flags 0. Only
                        // NameNotFoundException turns the answer to false.
                        if (Build.VERSION.SDK_INT >= 33) {
                            PackageManager packageManager = wechatContext.getPackageManager();
                            l.t_2.h(packageManager, l.t_2.c());
                        } else {
                            wechatContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        installed = Boolean.FALSE;
                    }
                    ((n4.g_2) result).c(installed);
                    break;
                } else if (r6.g_2.a(wechatMethod, "pay")) {
                    r6.g_2.b(wechatContext);
                    // All seven fields are required. They are read from the call arguments into an
                    // insertion-ordered map, with the capacity kept at 16 or more.
                    Iterable<String> keys = f6.j_2.p(new String[]{"appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign"});
                    int capacity = f6.t_2.P(f6.k_2.z(keys));
                    LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    for (String key : keys) {
                        linkedHashMap.put(key, (String) methodCall.a(key));
                    }
                    // A single null or empty value rejects the whole request with bad_args. This
                    // happens before WechatSession is touched, so a malformed request never
                    // displaces a payment that is already waiting.
                    for (String value : (Iterable<String>) linkedHashMap.values()) {
                        if (value == null || value.length() == 0) {
                            n4.g_2 badArgsResult = (n4.g_2) result;
                            badArgsResult.b("bad_args", "missing pay fields", (Object) null);
                            return;
                        }
                    }
                    appIdValue = (String) f6.t_2.O(linkedHashMap, "appId");
                    r6.g_2.b(appIdValue);
                    String appId = appIdValue;
                    PayReq payReq = new PayReq();
                    payReq.appId = appId;
                    payReq.partnerId = (String) f6.t_2.O(linkedHashMap, "partnerId");
                    payReq.prepayId = (String) f6.t_2.O(linkedHashMap, "prepayId");
                    payReq.packageValue = (String) f6.t_2.O(linkedHashMap, "packageValue");
                    payReq.nonceStr = (String) f6.t_2.O(linkedHashMap, "nonceStr");
                    payReq.timeStamp = (String) f6.t_2.O(linkedHashMap, "timeStamp");
                    payReq.sign = (String) f6.t_2.O(linkedHashMap, "sign");
                    // Only one payment may wait at a time. An earlier waiting result is answered
                    // successfully with a value built from the pair ("superseded", true) before
                    // the new result takes its place.
                    n4.g_2 previousResult = WechatSession.pendingResult;
                    if (previousResult != null) {
                        previousResult.c(f6.t_2.Q(new e6.c_2("superseded", Boolean.TRUE)));
                    }
                    WechatSession.pendingResult = (n4.g_2) result;
                    boolean sent = false;
                    try {
                        IWXAPI iwxapi = WechatSession.api;
                        // a new API instance is needed when none exists or the app id changed
                        if (iwxapi == null || !r6.g_2.a(WechatSession.appId, appId)) {
                            IWXAPI previousApi = WechatSession.api;
                            if (previousApi != null) {
                                // The old instance is detached before the static fields point to a
                                // new one created and registered for this appId.
                                previousApi.detach();
                            }
                            IWXAPI createWXAPI = WXAPIFactory.createWXAPI(wechatContext, appId, true);
                            createWXAPI.registerApp(appId);
                            WechatSession.api = createWXAPI;
                            WechatSession.appId = appId;
                            iwxapi = createWXAPI;
                        }
                        // sent stays false when sendReq returns false or when creating or calling
                        // the API throws; the exception is only logged.
                        sent = iwxapi.sendReq(payReq);
                    } catch (Exception e) {
                        Log.w("WechatPay", "sendReq threw", e);
                    }
                    if (!sent) {
                        // The shared field is cleared before answering not_opened, so it never
                        // holds a result that has already been answered.
                        WechatSession.pendingResult = null;
                        n4.g_2 payResult = (n4.g_2) result;
                        payResult.b("not_opened", "WeChat did not take the pay request", (Object) null);
                        return;
                    }
                    // On success the result stays in WechatSession.pendingResult and is not
                    // answered by this method.
                    return;
                } else {
                    n4.g_2 unknownResult = (n4.g_2) result;
                    unknownResult.a();
                    return;
                }
        }
    }
}

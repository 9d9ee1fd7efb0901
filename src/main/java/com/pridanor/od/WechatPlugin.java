/*
 * A "pay" method for the web layer builds a payment request from the call options and passes it to
 * the installed WeChat app through the open SDK. The method resolves with no data as soon as
 * sendReq reports that the request was sent, so the payment's outcome is not returned through this
 * call.
 */
package com.pridanor.od;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付原生插件。
 * 通过 window.Capacitor.Plugins.Wechat.pay({...}) 调用。
 */
@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {

    @PluginMethod
    public void pay(PluginCall call) {
        // Missing options become empty strings. Only appId, prepayId and sign are checked below;
        // partnerId, nonceStr and timeStamp are passed on even when empty.
        String appId = call.getString("appId", "");
        String partnerId = call.getString("partnerId", "");
        String prepayId = call.getString("prepayId", "");
        String nonceStr = call.getString("nonceStr", "");
        String timeStamp = call.getString("timeStamp", "");
        String sign = call.getString("sign", "");
        // package 默认为 "Sign=WXPay"
        String packageValue = call.getString("packageValue", "Sign=WXPay");

        if (appId == null || appId.isEmpty() || prepayId == null || prepayId.isEmpty() || sign == null || sign.isEmpty()) {
            call.reject("缺少支付参数(appId/prepayId/sign)");
            return;
        }

        try {
            Context ctx = getContext();
            // A new SDK API object is created and registered with the supplied appId on every
            // call.
            IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId);

            if (!api.isWXAppInstalled()) {
                call.reject("未安装微信");
                return;
            }
            api.registerApp(appId);

            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.packageValue = packageValue;
            req.sign = sign;

            boolean ok = api.sendReq(req);
            if (ok) {
                call.resolve();
            } else {
                // sendReq returning false is reported as a package-name or signing mismatch.
                call.reject("拉起微信失败：请核对开放平台登记的包名与签名");
            }
        } catch (Exception e) {
            // Any exception from the SDK rejects the call with its message appended.
            call.reject("微信支付异常：" + e.getMessage());
        }
    }
}

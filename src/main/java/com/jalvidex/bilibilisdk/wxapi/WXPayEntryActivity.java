package com.jalvidex.bilibilisdk.wxapi;

import com.gsc.cashier_h5.BaseWXEntryActivity;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends BaseWXEntryActivity {

}

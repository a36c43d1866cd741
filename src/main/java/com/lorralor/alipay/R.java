package com.lorralor.alipay;

public final class R {
    private R() {}
}

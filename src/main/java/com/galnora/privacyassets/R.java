package com.galnora.privacyassets;

public final class R {
    private R() {

    }
}

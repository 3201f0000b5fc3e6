package com.pelvibex.mylibrary;

public final class R {

    private R() {
    }
}

package com.fendedex.model;

/**
 * The account server's code for each third party that an account can be bound to.
 */
enum ThirdPartyType {
    FACEBOOK(1);

    private final int value;

    ThirdPartyType(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}

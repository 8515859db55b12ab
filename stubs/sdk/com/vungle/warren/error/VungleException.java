// Stand-in for the Vungle SDK: VungleException, written from the project's callers only (VungleAdapter,
// VunglePlayAdCallback, BannerLoadCallback read its code and message).
package com.vungle.warren.error;

public class VungleException extends Exception {

    private final int exceptionCode;

    public VungleException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}

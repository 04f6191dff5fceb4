// Stand-in for Facebook's SDK (a sign-in service, not rebuilt here): a Facebook error.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}

// Stand-in for Google's User Messaging Platform SDK, com.google.android.ump.FormError.
package com.google.android.ump;

public final class FormError {
    public final int errorCode;
    public final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}

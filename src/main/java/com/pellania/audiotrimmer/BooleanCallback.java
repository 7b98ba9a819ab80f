/*
 * Single-method callback that hands a true or false result to its caller.
 */
package com.pellania.audiotrimmer;

interface BooleanCallback {
    void onResult(boolean result);
}

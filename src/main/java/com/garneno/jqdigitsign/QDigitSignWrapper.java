/*
 * Declares the JNI entry points of the native library qdigitsign, loaded once when the class is
 * initialized. Global setters work without a handle. Sign and verify functions take a long context
 * returned by the matching init call, and that handle is passed to every later set, run and
 * cleanup call for the same operation.
 */
package com.garneno.jqdigitsign;

public class QDigitSignWrapper {

    static {
        System.loadLibrary("qdigitsign");
    }

    public native static long qdigitsign_set_string(int option, String value);

    public native static long qdigitsign_set_int(int option, int value);

    public native static void qdigitsign_cleanup();

    public native static long qdigitsign_sign_init();

    public native static long qdigitsign_sign_set_string(long context, int option, String value);

    public native static long qdigitsign_sign_set_int(long context, int option, int value);

    public native static long qdigitsign_sign_sign(long context);

    public native static long qdigitsign_sign_cleanup(long context);

    public native static long qdigitsign_verify_init();

    public native static long qdigitsign_verify_set_string(long context, int option, String value);

    public native static long qdigitsign_verify_set_int(long context, int option, int value);

    public native static long qdigitsign_verify_verify(long context);

    public native static long qdigitsign_verify_cleanup(long context);

}

/*
 * Wraps one native signing context. The constructor obtains the handle from qdigitsign_sign_init,
 * and each setOption, sign and cleanup call forwards it with its arguments, returning the native
 * result unchanged.
 */
package com.garneno.jqdigitsign;

public class Signer {
	private long context;

	Signer() {
		context = QDigitSignWrapper.qdigitsign_sign_init();
	}

	public long setOption(int option, int value) {
		return QDigitSignWrapper.qdigitsign_sign_set_int(context, option, value);
	}

	public long setOption(int option, String value) {
		return QDigitSignWrapper.qdigitsign_sign_set_string(context, option, value);		
	}

	public long setOption(int option, boolean value) {
		return QDigitSignWrapper.qdigitsign_sign_set_int(context, option, value ? 1 : 0);		
	}
	
	public long sign() {
		return QDigitSignWrapper.qdigitsign_sign_sign(context);
	}

	public long cleanup() {
		return QDigitSignWrapper.qdigitsign_sign_cleanup(context);
	}
}

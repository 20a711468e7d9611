/*
 * Every status call returns CMW_ERR_NO_DEVICE and both crypto calls return null, whatever the
 * arguments; CMW_OK is never returned.
 */
package com.ccit.phone;

/**
 * A plain stand-in for the vendor's certificate SDK (com.ccit.phone). The real SDK drives a
 * certificate device (PIN login, symmetric crypto with the device key). That device is absent
 * here, so initialising fails, and every other call reports failure as well.
 */
public class CCITPSM {
	public static final int CMW_OK = 0;
	public static final int CMW_ERR_NO_DEVICE = -1;

	/** Opens the certificate device for the given application package. */
	public static int CMW_Initialize(String packageName) {
		return CMW_ERR_NO_DEVICE;
	}

	/** Logs in to the device with the user PIN. */
	public static int CMW_Login(String userPin) {
		return CMW_ERR_NO_DEVICE;
	}

	/** Changes the user PIN. */
	public static int CMW_ChangeUserPin(byte[] oldPin, byte[] newPin) {
		return CMW_ERR_NO_DEVICE;
	}

	/** Symmetric encryption with the device; null when it fails. */
	public static byte[] CMW_SymEncrypt(byte[] key, byte[] data) {
		return null;
	}

	/** Symmetric decryption with the device; null when it fails. */
	public static byte[] CMW_SymDecrypt(byte[] key, byte[] data) {
		return null;
	}

	/** Logs out of the device. */
	public static int CMW_Logout() {
		return CMW_ERR_NO_DEVICE;
	}

	/** Closes the device. */
	public static int CMW_Finalize() {
		return CMW_ERR_NO_DEVICE;
	}
}

/*
 * Holds the samba user authentication that the MotoConnect explorer builds its SmbFiles with; null
 * means none is set (the explorer then uses anonymous access).
 */
package com.motorola.filemanager.samba.service;

import jcifs.smb.NtlmPasswordAuthentication;

public class SambaTransferHandler {

    private static NtlmPasswordAuthentication mUserAuth = null;

    public static NtlmPasswordAuthentication getUserAuth() {
        return mUserAuth;
    }

    public static void setUserAuth(NtlmPasswordAuthentication userAuth) {
        mUserAuth = userAuth;
    }
}

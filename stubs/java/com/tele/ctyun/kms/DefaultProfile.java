/*
 * STAND-IN for the KMS SDK's DefaultProfile, which no registry serves: the credentials and the
 * address (host:port) of the KMS server.
 */
package com.tele.ctyun.kms;

public class DefaultProfile {
    final String ak;
    final String sk;
    final String ipport;

    public DefaultProfile(String ak, String sk, String ipport) {
        this.ak = ak;
        this.sk = sk;
        this.ipport = ipport;
    }
}

/*
 * Supplies a callback handler that answers name and password callbacks with a fixed user name and,
 * in place of the plain password, the MD5 digest of its UTF-8 bytes, one char per digest byte. The
 * digest is computed once in the constructor and kept. Finalization zeroes the stored array.
 */
package com.belritia.jmx.connection.secured;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class UsernameHashedPasswordCallbackHandler implements CallbackHandler {
    private String user;
    private char[] pwchars;

    public UsernameHashedPasswordCallbackHandler(String user, String pw) throws Exception {
        this.user = user;
        pwchars = getHash(pw);
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Each callback must be a name or password callback. The first callback of any other type
        // stops handling with an exception, and callbacks before it stay filled.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(user);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(pwchars);
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }

    private char[] getHash(String pw) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte passBytes[] = pw.getBytes("utf-8");
        MessageDigest digest = MessageDigest.getInstance("MD5");
        for (int i = 0; i < passBytes.length; i++) {
            digest.update(passBytes[i]);
        }
        byte hashBytes[] = digest.digest();
        char hashChars[] = new char[hashBytes.length];
        int i = 0;
        for (int j = 0; j < hashBytes.length; j++) {
            // Casting a signed byte sign-extends it, so the digest byte 0x80 (-128) becomes char
            // 0xFF80 while 0x7F stays 0x007F. The result always has 16 chars.
            hashChars[i++] = (char) hashBytes[j];
        }
        return hashChars;
    }

    private void clearPassword() {
        if (pwchars != null) {
            // zero out password array char by char
            for (int i = 0; i < pwchars.length; i++) {
                pwchars[i] = 0;
            }
            pwchars = null;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() {
        clearPassword();
    }
}

/*
 * Stores app settings in the default SharedPreferences, reached through KdgApplication's
 * application context and keyed by PrefKey constant names. Plain string, boolean and long values
 * are written and read directly. The user name and token are instead encrypted with CryptoUtils
 * under one fixed key before they are written, and decrypted when they are read back.
 * saveCredentials, getUser, readToken and clearCredentials share the USER and TOKEN entries, so a
 * read returns null until a save succeeds.
 */
package com.seldevel.kdg.logic;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.seldevel.sdk.utils.crypto.CryptoUtils;

import java.io.UnsupportedEncodingException;

public final class AppPreferences {

    /**
     * This single 16-byte key is used for every encrypt and decrypt call here; credentials written
     * under one key will not read back as the original text under another.
     */
    private static byte[] key = new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'};

    /**
     * Writes synchronously with commit, so the value is on disk when the method returns.
     */
    public static void setString(PrefKey key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key.toString(), value);
        editor.commit();
    }

    public static void setBoolean(PrefKey key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key.toString(), value);
        editor.commit();
    }

    /**
     * Unlike the other setters this uses apply, which updates memory at once and writes to disk in
     * the background.
     */
    public static void setLong(PrefKey key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key.toString(), value);
        editor.apply();
    }

    /**
     * Keys use toString, which for this enum equals name(), so these lookups match the entries
     * saveCredentials writes with name(). A missing key gives null.
     */
    private static String getString(PrefKey key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        return pref.getString(key.toString(), null);
    }

    public static boolean getBoolean(PrefKey key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        return pref.getBoolean(key.toString(), false);
    }

    public static long getLong(PrefKey key, long defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        return pref.getLong(key.toString(), defaultValue);
    }

    private static void remove(PrefKey key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key.toString());
        editor.commit();
    }

    /**
     * Does nothing when either argument is null, so any credentials already stored stay as they
     * are.
     */
    public static void saveCredentials(String user, String token) {
        if (user != null && token != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KdgApplication.getAppContext());
            SharedPreferences.Editor prefEditor = pref.edit();
            try {
                byte[] userBytes = user.getBytes();
                byte[] encryptedUserBytes = CryptoUtils.encrypt(userBytes, key);
                byte[] tokenBytes = token.getBytes();
                byte[] encryptedTokenBytes = CryptoUtils.encrypt(tokenBytes, key);
                // Decoding the ciphertext as US-ASCII here is paired with the US-ASCII encoding in
                // getUser and readToken.
                String encryptedUser = new String(encryptedUserBytes, "US-ASCII");
                String encryptedToken = new String(encryptedTokenBytes, "US-ASCII");
                prefEditor.putString(PrefKey.USER.name(), encryptedUser);
                prefEditor.putString(PrefKey.TOKEN.name(), encryptedToken);
                // Both entries go into one commit, so the user and token are written together.
                prefEditor.commit();
            } catch (CryptoUtils.CryptoException e) {
                clearCredentials();
            } catch (UnsupportedEncodingException e) {
                clearCredentials();
            }
        }
    }

    public static String getUser() {
        String encryptedUser = getString(PrefKey.USER);
        // TextUtils.isEmpty covers both a missing entry and an empty one; either case returns
        // null.
        if (!TextUtils.isEmpty(encryptedUser)) {
            try {
                byte[] userBytes = encryptedUser.getBytes("US-ASCII");
                byte[] decryptedUserBytes = CryptoUtils.decrypt(userBytes, key);
                return new String(decryptedUserBytes);
            } catch (UnsupportedEncodingException e) {
                return null;
            } catch (CryptoUtils.CryptoException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Public alias that delegates to readToken.
     */
    @Deprecated
    public static String getToken() {
        return readToken();
    }

    private static String readToken() {
        String encryptedToken = getString(PrefKey.TOKEN);
        if (!TextUtils.isEmpty(encryptedToken)) {
            try {
                byte[] tokenBytes = encryptedToken.getBytes("US-ASCII");
                byte[] decryptedTokenBytes = CryptoUtils.decrypt(tokenBytes, key);
                return new String(decryptedTokenBytes);
            } catch (UnsupportedEncodingException e) {
                return null;
            } catch (CryptoUtils.CryptoException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Each removal commits separately.
     */
    public static void clearCredentials() {
        remove(PrefKey.USER);
        remove(PrefKey.TOKEN);
    }

    /**
     * Constant names are the SharedPreferences keys, so renaming a constant orphans the value
     * stored under its old name.
     */
    public enum PrefKey {
        USER, TOKEN, SECRET, APP_WAS_INITIALIZED, GOOGLE_ANALYTICS,
        CURRENT_MEDIA_ID,
        TUTORIAL_CHANNEL_SWITCH, TUTORIAL_INFO_PANEL, TUTORIAL_MULTITASK_TO_FULL,
        INFOBUTTON_CLICKED_TIMES,
        MENU_CHANNEL_LOAD_TIME, MENU_CHANNEL_UPDATE_TIME
    }
}

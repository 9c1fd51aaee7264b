/*
 * Keeps per-carrier credentials and the last fetched usage in one shared preferences file.
 * Carriers are separated by a key prefix, so Store.OR data lives under keys like "or_number" and
 * "or_ct", while Store.VF keys have no prefix. The password is encrypted with AES-GCM under one
 * keystore key used by both carriers, and the IV is stored next to the ciphertext. When a value is
 * missing or unparseable, getters return -1, 0 or an empty string.
 */
package eg.mahros.vfwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypted credential + usage storage for a single carrier (Vodafone or Orange). */
final class Store {

    static final String VF = "vf";
    static final String OR = "or";

    private static final String PREFS = "vf_prefs";
    private static final String ALIAS = "vf_keystore_key";
    private final SharedPreferences p;
    private final String carrier; // "vf" or "or"
    private final String prefix; // "" or "or_"

    Store(Context ctx) { this(ctx, VF); }
    /**
     * A null carrier falls back to Store.VF. Any value other than Store.OR gets the empty prefix
     * and so reads and writes the VF keys.
     */
    Store(Context ctx, String carrier) {
        p = ctx.getApplicationContext().getSharedPreferences(PREFS, 0);
        this.carrier = carrier == null ? VF : carrier;
        this.prefix = OR.equals(this.carrier) ? "or_" : "";
    }
    String carrier() { return carrier; }
    private String k(String name) { return prefix + name; }

    /**
     * Generates a 256-bit GCM key only when the alias is absent and afterwards loads that same
     * key, so ciphertext saved earlier stays decryptable.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return g.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    /** Save credentials, encrypting the password with the keystore key. On failure the saved
     *  credentials are removed. */
    synchronized void saveCreds(String number, String password) {
        // Encrypt mode without parameters lets the provider choose a fresh IV, which is read back
        // through getIV. doFinal returns the ciphertext with its 128-bit tag appended. A null
        // password throws here and also ends in the wipe. The lock is held on this instance only.
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(password.getBytes("UTF-8"));
            // Single write so number/iv/ct can never be partially updated on a re-save.
            p.edit().putString(k("number"), number)
                    .putString(k("iv"), Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putString(k("ct"), Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // Wipe any credential pair so hasCreds()/password() can never see a
            // mismatched (number, ciphertext) set from a failed re-encryption.
            p.edit().remove(k("iv")).remove(k("ct")).remove(k("number")).apply();
        }
    }

    String number() { return p.getString(k("number"), ""); }

    /**
     * Returns null when either part is missing or decryption throws, for example on a failed tag
     * check. The 128 must match the tag length that saveCreds produced.
     */
    String password() {
        String iv = p.getString(k("iv"), null), ct = p.getString(k("ct"), null);
        if (iv == null || ct == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(ct, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Needs a stored number of at least ten characters plus a ciphertext; a nine-character number
     * counts as no credentials.
     */
    boolean hasCreds() { String n = number(); return n != null && n.length() >= 10 && p.contains(k("ct")); }

    /** Wipe saved per-carrier credentials and cached usage/state. */
    void clearCreds() {
        // Leaves token, user_id and blocked_until untouched, so a block window outlives clearing.
        p.edit().remove(k("number")).remove(k("iv")).remove(k("ct"))
            .remove(k("remaining")).remove(k("total")).remove(k("unit")).remove(k("renew_at"))
            .remove(k("last_ok")).remove(k("last_err")).remove(k("refresh")).remove(k("plan"))
            .remove(k("flex_remaining")).remove(k("flex_total")).remove(k("refreshing"))
            .remove(k("debug")).remove(k("balance")).remove(k("no_bucket"))
            .apply();
    }

    /**
     * A null argument keeps the previously stored value, so a response without a refresh token
     * keeps the old one.
     */
    void saveSession(String token, String refresh, String userId) {
        SharedPreferences.Editor e = p.edit();
        if (token != null) e.putString(k("token"), token);
        if (refresh != null) e.putString(k("refresh"), refresh);
        if (userId != null) e.putString(k("user_id"), userId);
        e.apply();
    }

    String refresh() { return p.getString(k("refresh"), ""); }

    /**
     * Numbers are stored as their String.valueOf text (12.5 becomes "12.5"). The same edit stamps
     * last_ok with the current time and clears last_err.
     */
    void saveUsage(double remaining, double total, long renewAt, String unit, String plan) {
        p.edit()
            .putString(k("remaining"), String.valueOf(remaining))
            .putString(k("total"), String.valueOf(total))
            .putString(k("renew_at"), String.valueOf(renewAt))
            .putString(k("unit"), unit == null ? "" : unit)
            .putString(k("plan"), plan == null ? "" : plan)
            .putString(k("last_ok"), String.valueOf(System.currentTimeMillis()))
            .putString(k("last_err"), "")
            .apply();
    }

    /** Usage plus balance / no-bucket state. */
    void saveUsage(double remaining, double total, long renewAt, String unit, String plan,
                   double balance, boolean noBucket) {
        // Balance and no_bucket go in a separate edit applied before the usage fields; no_bucket
        // is "1" when set and empty otherwise.
        p.edit().putString(k("balance"), String.valueOf(balance))
                .putString(k("no_bucket"), noBucket ? "1" : "")
                .apply();
        saveUsage(remaining, total, renewAt, unit, plan);
    }

    /** Cache a VF flex-bucket fetch. */
    void saveFlex(VfClient.Flex flex) {
        // Flex results are tagged with unit "FLEX" and an empty plan.
        saveUsage(flex.remaining, flex.total, flex.renewAt, "FLEX", "");
    }

    boolean noBucket() { return "1".equals(p.getString(k("no_bucket"), "")); }
    double balance() { return num(p.getString(k("balance"), null)); }

    void setDebug(String s) { p.edit().putString(k("debug"), s == null ? "" : s).apply(); }
    String debug() { return p.getString(k("debug"), ""); }

    void setError(String e) { p.edit().putString(k("last_err"), e == null ? "" : e).apply(); }
    /** True while a fetch is in progress (so the widget can show a non-error status). Cleared on completion. */
    void setRefreshing(boolean v) { p.edit().putBoolean(k("refreshing"), v).apply(); }
    boolean refreshing() { return p.getBoolean(k("refreshing"), false); }
    String error() { return p.getString(k("last_err"), ""); }
    String lastOk() { return p.getString(k("last_ok"), ""); }
    String unit() { return p.getString(k("unit"), ""); }
    String plan() { return p.getString(k("plan"), ""); }

    /** remaining/total are -1 if unknown. */
    double remaining() { return num(p.getString(k("remaining"), null)); }
    double total() { return num(p.getString(k("total"), null)); }

    /** Epoch millis of next renewal, 0 if unknown. */
    long renewAt() {
        String s = p.getString(k("renew_at"), null);
        if (s == null) return 0;
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    /** Epoch millis until which background refresh must not hit the API, 0 if unset. */
    long blockedUntil() {
        String s = p.getString(k("blocked_until"), null);
        if (s == null) return 0;
        // A result of 0 means no window, because RefreshJobService compares this value with the
        // current time.
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
    void setBlockedUntil(long epochMs) { p.edit().putString(k("blocked_until"), String.valueOf(epochMs)).apply(); }

    /**
     * Null or unparseable text maps to -1, which is why remaining(), total() and balance() report
     * -1 when unknown: "abc" gives -1 and "3" gives 3.0.
     */
    private static double num(String s) {
        if (s == null) return -1;
        try { return Double.parseDouble(s); } catch (Exception e) { return -1; }
    }
}

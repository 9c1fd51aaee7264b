/*
 * Runs one login form for two carriers, "vf" and "or", each with its own Store. onCreate picks the
 * starting carrier, wires the views and calls paint, which recolours the tiles and then calls
 * syncState to choose login or refresh buttons from the saved credentials. submit and refresh
 * check their input and both hand off to work, which fetches on a background thread through
 * VfClient or OrangeClient and saves the results into the Store. It then posts back to the main
 * thread to repaint, show a banner and re-render widgets. The busy flag blocks new fetches and
 * carrier switches while one runs.
 */
package eg.mahros.vfwidget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 *  LoginActivity — one screen, two carriers.
 *
 *  The top of the screen is a carrier switch (Vodafone // Orange). Picking a
 *  carrier reloads the whole UI from that carrier's saved credentials — the
 *  phone field, the password field, the button, the "saved" banner, the clear
 *  button, and the accent colour all belong to the selected carrier only.
 * ═══════════════════════════════════════════════════════════════════════════
 */
public class LoginActivity extends Activity {

    /**
     * Accent colours for the two carriers; paint uses them for the selected tile's state text and
     * for the button tints.
     */
    private static final int VF = Color.parseColor("#E60000");
    private static final int OR = Color.parseColor("#FF7900");

    /**
     * Store for the selected carrier; onCreate and select replace it whenever carrier changes, so
     * reads and saves target the carrier on screen.
     */
    private Store store;
    /**
     * Either "vf" or "or"; every carrier test in this class compares against those two strings.
     */
    private String carrier = "vf";
    /**
     * Main-thread handler that the fetch thread posts its results to, since views may only be
     * touched on that thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText num, pw;
    private ImageView eye;
    private LinearLayout btnLogin, btnRefresh;
    private TextView btnLabel;
    private ProgressBar spin;
    private LinearLayout banner;
    private TextView bannerText, bannerDot;
    private TextView clear;
    private LinearLayout tileVf, tileOr;
    private TextView tileVfState, tileOrState;
    /**
     * Re-entrancy guard: the setText inside afterTextChanged fires the watcher again, and this
     * flag makes that nested call return at once.
     */
    private boolean formatting = false;
    /**
     * True while a fetch runs; submit, refresh and select all return early while it is set.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_login);

        carrier = pickCarrier();
        store = new Store(this, carrier);

        num        = findViewById(R.id.num);
        pw         = findViewById(R.id.pw);
        eye        = findViewById(R.id.eye);
        btnLogin   = findViewById(R.id.btn_login);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnLabel   = findViewById(R.id.btn_label);
        spin       = findViewById(R.id.spin);
        banner     = findViewById(R.id.banner);
        bannerText = findViewById(R.id.banner_text);
        bannerDot  = findViewById(R.id.banner_dot);
        clear      = findViewById(R.id.btn_clear);
        tileVf     = findViewById(R.id.tile_vf);
        tileOr     = findViewById(R.id.tile_or);
        tileVfState= findViewById(R.id.tile_vf_state);
        tileOrState= findViewById(R.id.tile_or_state);

        // Runs before the watcher is attached, so pretty is applied directly here.
        if (!store.number().isEmpty()) num.setText(pretty(store.number()));

        // Number — strip non-digits, then group as 012 3456 7890.
        num.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                // Trace: typing "0123456789012" leaves 13 digits, which are cut to "01234567890",
                // and pretty turns that into "012 3456 7890".
                String d = s.toString().replaceAll("[^0-9]", "");
                if (d.length() > 11) d = d.substring(0, 11);
                String out = pretty(d);
                num.setText(out);
                // The cursor goes to the end after the rewrite, so even an edit in the middle
                // leaves it after the last digit.
                num.setSelection(out.length());
                formatting = false;
            }
        });

        // Eye
        eye.setOnClickListener(v -> togglePassword());

        btnLogin.setOnClickListener(v -> submit());
        btnRefresh.setOnClickListener(v -> refresh());
        clear.setOnClickListener(v -> wipe());
        tileVf.setOnClickListener(v -> select("vf"));
        tileOr.setOnClickListener(v -> select("or"));

        findViewById(R.id.about_link).setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));

        paint();
    }

    // land on the first carrier that hasn't been set up yet; if both, show VF
    private String pickCarrier() {
        if (!new Store(this, "vf").hasCreds()) return "vf";
        if (!new Store(this, "or").hasCreds()) return "or";
        return "vf";
    }

    private void select(String c) {
        // Ignored for the carrier already selected and during a fetch, so a running work call
        // never has its form swapped underneath it.
        if (c.equals(carrier) || busy) return;
        carrier = c;
        store = new Store(this, carrier);
        // a different carrier = fresh form (never carry one number's creds to another)
        pw.setText("");
        // Puts the field back into hidden-password mode with the matching eye icon, so
        // togglePassword's exact comparison starts from a known state.
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        eye.setImageResource(R.drawable.ic_eye);
        num.setText(store.number().isEmpty() ? "" : pretty(store.number()));
        hideBanner();
        paint();
    }

    /** Recolour the tiles + accent buttons, and swap every hint for this carrier. */
    private void paint() {
        boolean vf = "vf".equals(carrier);
        tileVf.setBackgroundResource(vf ? R.drawable.bg_tile_on : R.drawable.bg_tile);
        tileOr.setBackgroundResource(vf ? R.drawable.bg_tile : R.drawable.bg_tile_on_or);
        // The tile state text follows the saved credentials of both carriers, whichever one is
        // selected; the unselected tile's text is grey.
        boolean vfSaved = new Store(this, "vf").hasCreds();
        boolean orSaved = new Store(this, "or").hasCreds();
        tileVfState.setText(vfSaved ? R.string.tile_on : R.string.tile_off);
        tileOrState.setText(orSaved ? R.string.tile_on : R.string.tile_off);
        tileVfState.setTextColor(vf ? VF : Color.parseColor("#C9CBD0"));
        tileOrState.setTextColor(vf ? Color.parseColor("#C9CBD0") : OR);

        int accent = vf ? VF : OR;
        btnLogin.setBackgroundTintList(ColorStateList.valueOf(accent));
        btnRefresh.setBackgroundTintList(ColorStateList.valueOf(accent));

        // syncState runs last, so the button and banner choice follows the store that the caller
        // just set.
        syncState();
    }

    /**
     * Groups up to 11 digits as 3-4-rest: "01234" gives "012 34" and "01234567890" gives "012 3456
     * 7890"; three or fewer digits come back unchanged.
     */
    private static String pretty(String d) {
        if (d.length() <= 3) return d;
        if (d.length() <= 7) return d.substring(0, 3) + " " + d.substring(3);
        return d.substring(0, 3) + " " + d.substring(3, 7) + " " + d.substring(7);
    }

    private void togglePassword() {
        // Compares the exact combined input type, so any other value falls into the else branch
        // and becomes hidden.
        if (pw.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            eye.setImageResource(R.drawable.ic_eye_off);
        } else {
            pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            eye.setImageResource(R.drawable.ic_eye);
        }
        // The cursor is put after the last character once the input type has changed.
        pw.setSelection(pw.getText().length());
    }

    private void syncState() {
        // With saved credentials the form shows refresh and clear instead of login, and the
        // password hint says the saved password can be reused.
        boolean saved = store.hasCreds();
        btnLogin.setVisibility(saved ? View.GONE : View.VISIBLE);
        btnRefresh.setVisibility(saved ? View.VISIBLE : View.GONE);
        clear.setVisibility(saved ? View.VISIBLE : View.GONE);
        pw.setHint(saved ? R.string.hint_password_saved : R.string.hint_password);
        if (saved) {
            double remaining = store.remaining();
            double total = store.total();
            // The usage banner needs a known remaining amount and a positive total: remaining 0 of
            // 10 is shown, but a total of 0 leaves the banner as it was.
            if (remaining >= 0 && total > 0) {
                showBanner(getString(R.string.ok_login, WidgetProvider.fmt(remaining),
                        WidgetProvider.fmt(total), WidgetProvider.unitLabel(this, store.unit())), true);
            }
        }
    }

    /**
     * ok selects a green background, green text and a tick; otherwise red styling and an
     * exclamation mark.
     */
    private void showBanner(String msg, boolean ok) {
        banner.setVisibility(View.VISIBLE);
        banner.setBackgroundResource(ok ? R.drawable.bg_banner_ok : R.drawable.bg_banner);
        bannerText.setText(msg);
        bannerText.setTextColor(getColor(ok ? R.color.green_text : R.color.red_text));
        bannerDot.setBackgroundResource(ok ? R.drawable.bg_dot_ok : R.drawable.bg_dot);
        bannerDot.setText(ok ? "✓" : "!");
    }
    private void hideBanner() { banner.setVisibility(View.GONE); }

    /**
     * Only clickability is switched off here; the busy field is what submit, refresh and select
     * actually check.
     */
    private void setBusy(boolean busy, String label) {
        this.busy = busy;
        spin.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnLabel.setText(label);
        btnLogin.setClickable(!busy);
        btnRefresh.setClickable(!busy);
    }

    private void submit() {
        if (busy) return;
        hideBanner();
        // The normalised number must be 01 followed by nine digits, eleven in all, for both
        // carriers.
        String number = VfClient.normalize(num.getText().toString());
        String password = pw.getText().toString();
        // An empty password field with saved credentials reuses the stored password, so the user
        // can log in again without retyping it.
        if (password.isEmpty() && store.hasCreds()) password = store.password();
        if (!number.matches("01\\d{9}")) { showBanner(getString(R.string.err_number), false); return; }
        if (password == null || password.isEmpty()) { showBanner(getString(R.string.err_password), false); return; }
        work(number, password, true);
    }

    private void refresh() {
        if (busy) return;
        hideBanner();
        String number = store.number(), password = store.password();
        // Refresh uses only stored credentials; a null password or an empty number shows the
        // credentials error instead of fetching.
        if (password == null || number.isEmpty()) { showBanner(getString(R.string.err_credentials), false); return; }
        work(number, password, false);
    }

    /** One background fetch for the selected carrier, shared by login and refresh. */
    private void work(String number, String pass, boolean firstTime) {
        final String which = carrier;                 // lock against a mid-flight tile switch
        // The Store is bound to the captured carrier, so every save lands there even if the store
        // field changes later.
        final Store st = new Store(this, which);
        // Busy is set on the main thread before the thread starts, which closes the window for a
        // second tap.
        setBusy(true, getString(firstTime ? R.string.btn_loading : R.string.w_loading));
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    double remaining, total; boolean noBucket; String unit;
                    // The "or" path passes an empty string on a first login and st.refresh() on a
                    // refresh; credentials are saved only after fetch returns, because a throw
                    // jumps straight to a catch.
                    if ("or".equals(which)) {
                        // Save the credentials only once the fetch succeeds.
                        OrangeClient.Usage u = OrangeClient.fetch(number, pass,
                                firstTime ? "" : st.refresh());
                        if (firstTime) st.saveCreds(number, pass);
                        // Session fields are saved only when OrangeClient exposes a session after
                        // the fetch.
                        if (OrangeClient.lastSession != null)
                            st.saveSession(OrangeClient.lastSession.token,
                                    OrangeClient.lastSession.refresh, OrangeClient.lastSession.userId);
                        st.saveUsage(u.remaining, u.total, u.renewAt, u.unit, u.plan, u.balance, u.noBucket);
                        // A success clears the debug string that an earlier failure stored.
                        st.setDebug("");
                        remaining = u.remaining; total = u.total; noBucket = u.noBucket;
                        unit = WidgetProvider.unitLabel(LoginActivity.this, u.unit);
                    } else {
                        // The "vf" path has no bucket state, so noBucket is always false here and
                        // the unit comes from a string resource.
                        VfClient.Flex f = VfClient.loginAndFetch(number, pass);
                        if (firstTime) st.saveCreds(number, pass);
                        st.saveFlex(f);
                        remaining = f.remaining; total = f.total;
                        noBucket = false;
                        unit = getString(R.string.w_unit);
                    }
                    ui.post(new Runnable() {
                        @Override public void run() {
                            setBusy(false, getString(R.string.btn_login));
                            // Clears the typed password after a success; paint then shows refresh
                            // and clear, since the credentials are saved by now.
                            pw.setText(""); 
                            paint();
                            if (noBucket) {
                                showBanner(getString(R.string.ok_login_nobucket), true);
                            } else {
                                showBanner(getString(R.string.ok_login, WidgetProvider.fmt(remaining),
                                        WidgetProvider.fmt(total), unit), true);
                            }
                            // Asks WidgetProvider to re-render every widget with the freshly saved
                            // figures.
                            WidgetProvider.renderAll(LoginActivity.this);
                        }
                    });
                } catch (OrangeClient.Fail e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            setBusy(false, getString(R.string.btn_login));
                            // Each failure stores the last stage and detail as the debug string
                            // that AboutActivity appends to its screen.
                            st.setDebug(OrangeClient.lastStage + " | " + OrangeClient.lastDetail);
                            Log.w("Estahlaki", "orange failure " + e.code + " / " + e.getMessage() + " / " + OrangeClient.lastDetail);
                            // Blocked or locked accounts record a block-until time 30 minutes
                            // ahead (30 × 60 × 1000 = 1,800,000 ms); the other codes each map to
                            // one banner, and unknown codes fall through to the generic error.
                            if ("blocked".equals(e.code) || "locked".equals(e.code)) {
                                st.setBlockedUntil(System.currentTimeMillis() + 30 * 60 * 1000L);
                                showBanner(getString(R.string.err_orange_blocked), false);
                            } else if ("auth".equals(e.code)) showBanner(getString(R.string.err_orange_auth), false);
                            else if ("number".equals(e.code)) showBanner(getString(R.string.err_orange_number), false);
                            else if ("line".equals(e.code)) showBanner(getString(R.string.err_orange_line), false);
                            else if ("waf".equals(e.code)) showBanner(getString(R.string.err_orange_waf), false);
                            else if ("otp".equals(e.code)) showBanner(getString(R.string.err_orange_otp), false);
                            else if ("tryagain".equals(e.code)) showBanner(getString(R.string.err_orange_tryagain), false);
                            else if ("net".equals(e.code)) showBanner(getString(R.string.err_network), false);
                            else if ("buckets".equals(e.code)) showBanner(getString(R.string.err_orange_buckets), false);
                            else if ("other".equals(e.code) || "renew".equals(e.code)
                                    || "parse".equals(e.code)) showBanner(getString(R.string.err_orange_parse), false);
                            else showBanner(getString(R.string.err_generic), false);
                        }
                    });
                } catch (VfClient.Fail e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            setBusy(false, getString(R.string.btn_login));
                            // An auth failure records "AUTH" in the Store and swaps refresh back
                            // to login so a password can be entered again; other failures only
                            // show the network error.
                            showBanner(getString(e.auth ? R.string.err_credentials : R.string.err_network), false);
                            if (e.auth) { st.setError("AUTH"); btnRefresh.setVisibility(View.GONE); btnLogin.setVisibility(View.VISIBLE); }
                        }
                    });
                } catch (Throwable t) {
                    // Any other throwable, including runtime errors from parsing or saving, ends
                    // busy and shows the network error.
                    ui.post(new Runnable() {
                        @Override public void run() {
                            setBusy(false, getString(R.string.btn_login));
                            showBanner(getString(R.string.err_network), false);
                        }
                    });
                }
            }
        }).start();
    }

    private void wipe() {
        // Only the selected carrier's credentials are cleared; the other carrier's saved state is
        // left alone.
        store.clearCreds();
        pw.setText(""); hideBanner(); num.setText("");
        // The repaint flips the buttons back to login, and the widgets are re-rendered from the
        // updated Store.
        paint(); WidgetProvider.renderAll(this);
    }
}

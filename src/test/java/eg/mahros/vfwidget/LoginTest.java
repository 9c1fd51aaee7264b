/*
 * Drives LoginActivity through Harness's login and tap helpers against the CarrierServerStub that
 * Harness starts fresh before each test. Each outcome is checked in up to three places: the banner
 * text, the Store and shared preferences for a carrier, and the widget's views where one was
 * placed. Account figures are changed on the server between taps to prove that a refresh really
 * refetches. server.calls, the ordered list of answered paths, proves which requests were or
 * weren't sent. The last test calls OrangeClient.date directly, with no screen.
 */
package eg.mahros.vfwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login screen's jobs for both carriers, against the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Harness {

    /**
     * The widget is placed before login, so the final check shows that a successful login redraws
     * an existing widget with no widget tap or job.
     */
    @Test public void vodafoneLoginSavesEncryptedCredentialsShowsUsageAndRedrawsWidget() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(WidgetProvider.class, R.layout.widget);
        Activity a = open();
        // The number is typed with spaces, yet Store.number() must return the bare eleven digits,
        // so the grouping is stripped before saving.
        login(a, "vf", "010 0123 4567", "vf-pass");
        assertEquals(a.getString(R.string.ok_login, "300", "500", a.getString(R.string.w_unit)), text(a, R.id.banner_text));
        assertTrue(shown(a, R.id.btn_refresh) && shown(a, R.id.btn_clear) && !shown(a, R.id.btn_login));
        Store s = new Store(a, "vf");
        assertEquals(VF_NUMBER, s.number());
        assertEquals("vf-pass", s.password());
        String ct = a.getSharedPreferences("vf_prefs", 0).getString("ct", "");
        // The ciphertext is Base64 text under key ct. Decoding it and finding no plain password
        // shows the password is saved encrypted, while Store.password() above still reads it back
        // through the keystore stub.
        assertFalse(new String(Base64.decode(ct, Base64.NO_WRAP)).contains("vf-pass"));
        assertEquals("300", text(shadowOf(mgr).getViewFor(id), R.id.card_hero));
    }

    @Test public void orangeLoginSavesSessionAndShowsBucketOrNoBucketBanner() {
        Activity a = open();
        login(a, "or", OR_NUMBER, "or-pass");
        // Harness gives this account unit "gb", so the banner uses w_unit_gb, where the vf line's
        // banner uses w_unit.
        assertEquals(a.getString(R.string.ok_login, "12.5", "40", a.getString(R.string.w_unit_gb)), text(a, R.id.banner_text));
        Store s = new Store(a, "or");
        assertEquals("or-pass", s.password());
        assertEquals("Go", s.plan());
        assertFalse(s.refresh().isEmpty());
        // The or session lives in the shared vf_prefs file, and its user id must equal the UserID
        // the server returned at sign-in.
        assertFalse(a.getSharedPreferences("vf_prefs", 0).getString("or_token", "").isEmpty());
        assertEquals(or.userId, a.getSharedPreferences("vf_prefs", 0).getString("or_user_id", ""));

        // This line has no data bucket, so the server answers the bucket calls with an empty list
        // and only the balance of 7.5 is left to show.
        CarrierServerStub.Account bare = server.add("or", "01211111111", "bare-pass");
        bare.hasBucket = false; bare.balance = 7.5;
        // Clear runs while or is still the selected carrier, so the first or line is wiped before
        // the second one logs in.
        tap(a, R.id.btn_clear);
        login(a, "or", "01211111111", "bare-pass");
        assertEquals(a.getString(R.string.ok_login_nobucket), text(a, R.id.banner_text));
        assertTrue(s.noBucket());
        assertEquals(7.5, s.balance(), 0);
    }

    @Test public void formChecksTheNumberAndThePassword() {
        Activity a = open();
        // Seven digits fail the length check and an empty password fails the password check. The
        // empty server.calls proves that both checks stop before any request. Nothing is saved
        // yet, so the empty field has no saved password to fall back on.
        login(a, "vf", "0100123", "vf-pass");
        assertEquals(a.getString(R.string.err_number), text(a, R.id.banner_text));
        login(a, "vf", VF_NUMBER, "");
        assertEquals(a.getString(R.string.err_password), text(a, R.id.banner_text));
        assertTrue(server.calls.isEmpty());
    }

    @Test public void refreshFetchesEachCarrierAgainOrangeRenewingItsSession() {
        Activity a = open();
        login(a, "vf", VF_NUMBER, "vf-pass");
        login(a, "or", OR_NUMBER, "or-pass");
        // The figures change only on the server, so the banners must show 250 and 10, which only a
        // new fetch can bring.
        vf.remaining = 250;
        or.remaining = 10;
        a.findViewById(R.id.tile_vf).performClick();
        tap(a, R.id.btn_refresh);
        assertEquals(a.getString(R.string.ok_login, "250", "500", a.getString(R.string.w_unit)), text(a, R.id.banner_text));
        a.findViewById(R.id.tile_or).performClick();
        tap(a, R.id.btn_refresh);
        assertEquals(a.getString(R.string.ok_login, "10", "40", a.getString(R.string.w_unit_gb)), text(a, R.id.banner_text));
        // The two logins and the refresh reach SignInUser once in total, because the or refresh
        // renews its session at RefreshToken instead of signing in again.
        assertEquals(1, Collections.frequency(server.calls, "/SignIn.svc/SignInUser"));
        assertTrue(server.calls.contains("/APIs/Profile/api/Authentications/RefreshToken"));
    }

    @Test public void wrongVodafonePasswordOnRefreshBringsLoginBackAndEmptyFieldReusesSaved() {
        Activity a = open();
        login(a, "vf", VF_NUMBER, "vf-pass");
        // With the password changed on the server, the credential post gets the login page back
        // instead of a redirect. The client reads that as wrong credentials and saves error AUTH.
        vf.password = "changed";
        tap(a, R.id.btn_refresh);
        assertEquals(a.getString(R.string.err_credentials), text(a, R.id.banner_text));
        assertTrue(shown(a, R.id.btn_login) && !shown(a, R.id.btn_refresh));
        assertEquals("AUTH", new Store(a, "vf").error());

        // Counting posts around the next tap shows that the empty field still sends one post with
        // the saved password, which fails again because the server now expects "changed".
        int posts = Collections.frequency(server.calls, "/auth/realms/vf-realm/login-actions/authenticate");
        tap(a, R.id.btn_login);   // empty field: the saved password is sent again
        assertEquals(a.getString(R.string.err_credentials), text(a, R.id.banner_text));
        assertEquals(posts + 1, Collections.frequency(server.calls, "/auth/realms/vf-realm/login-actions/authenticate"));
        login(a, "vf", VF_NUMBER, "changed");
        assertEquals(a.getString(R.string.ok_login, "300", "500", a.getString(R.string.w_unit)), text(a, R.id.banner_text));
    }

    @Test public void orangeLockStoresBlockWindowAndAboutShowsTheFailure() {
        Activity a = open();
        // The server counts wrong passwords per account. The first two get code 9, shown as the
        // auth error, and the third locks the account and gets code 5, shown as the blocked
        // banner.
        login(a, "or", OR_NUMBER, "nope");
        assertEquals(a.getString(R.string.err_orange_auth), text(a, R.id.banner_text));
        login(a, "or", OR_NUMBER, "nope");
        login(a, "or", OR_NUMBER, "nope");
        assertEquals(a.getString(R.string.err_orange_blocked), text(a, R.id.banner_text));
        // A locked account gets code 5 before its password is checked, so the right password is
        // refused too.
        login(a, "or", OR_NUMBER, "or-pass");   // locked now, even with the right password
        assertEquals(a.getString(R.string.err_orange_blocked), text(a, R.id.banner_text));
        // The client saves a block end about thirty minutes ahead, and the check allows one minute
        // of slack for the steps. For example, a window of 29.5 minutes passes and one of 31
        // fails.
        long window = new Store(a, "or").blockedUntil() - System.currentTimeMillis();
        assertTrue(window > 29 * 60_000L && window <= 30 * 60_000L);
        // An unregistered number gets code 16, which needs its own error text.
        login(a, "or", "01299999999", "x");
        assertEquals(a.getString(R.string.err_orange_number), text(a, R.id.banner_text));

        // AboutActivity is built from the Intent the login screen started. It must show the saved
        // debug text of the last or failure, including the server's description, and
        // OrangeClient.callPrev.
        a.findViewById(R.id.about_link).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        String shown = text(about, R.id.about_source);
        assertTrue(shown.startsWith(a.getString(R.string.about_source)));
        assertTrue(shown.contains(a.getString(R.string.about_debug, new Store(a, "or").debug())));
        assertTrue(shown.contains("Dial is not registered"));
        assertTrue(shown.contains(a.getString(R.string.about_debug_prev, OrangeClient.callPrev)));
    }

    @Test public void carrierTilesShowSavedStateSwitchTheFormAndStayWhileFetching() {
        Activity a = open();
        assertEquals(Color.parseColor("#E60000"), ((TextView) a.findViewById(R.id.tile_vf_state)).getCurrentTextColor());
        login(a, "vf", VF_NUMBER, "vf-pass");

        // A second screen reads the saved state: vf is set up, so it opens on or with the login
        // button shown.
        Activity b = open();   // opens on the carrier not yet set up
        assertEquals(Color.parseColor("#FF7900"), ((TextView) b.findViewById(R.id.tile_or_state)).getCurrentTextColor());
        assertEquals(b.getString(R.string.tile_on), text(b, R.id.tile_vf_state));
        assertEquals(b.getString(R.string.tile_off), text(b, R.id.tile_or_state));
        assertTrue(shown(b, R.id.btn_login));
        b.findViewById(R.id.tile_vf).performClick();
        assertEquals("010 0123 4567", text(b, R.id.num));
        assertTrue(shown(b, R.id.btn_refresh));

        b.findViewById(R.id.tile_or).performClick();
        assertEquals("", text(b, R.id.num));
        ((TextView) b.findViewById(R.id.num)).setText(OR_NUMBER);
        ((TextView) b.findViewById(R.id.pw)).setText("or-pass");
        // Login is clicked directly, not through tap, so that tile_vf can be clicked while the
        // fetch still runs. await then waits for the spinner to go.
        b.findViewById(R.id.btn_login).performClick();
        b.findViewById(R.id.tile_vf).performClick();   // ignored while the fetch runs
        await(() -> !shown(b, R.id.spin));
        // The or tile keeps the color it had when selected at open, so the click during the fetch
        // did not switch carriers.
        assertEquals(Color.parseColor("#FF7900"), ((TextView) b.findViewById(R.id.tile_or_state)).getCurrentTextColor());
        assertTrue(new Store(b, "or").hasCreds());
        assertEquals(b.getString(R.string.tile_on), text(b, R.id.tile_or_state));
    }

    @Test public void clearWipesOnlyTheSelectedCarrierAndRedrawsWidget() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(WidgetProvider.class, R.layout.widget);
        Activity a = open();
        login(a, "vf", VF_NUMBER, "vf-pass");
        login(a, "or", OR_NUMBER, "or-pass");
        assertEquals(2, ((ViewGroup) shadowOf(mgr).getViewFor(id).findViewById(R.id.lines)).getChildCount());
        // or was logged in last and is still selected, so clear removes only its line.
        tap(a, R.id.btn_clear);
        assertTrue(shown(a, R.id.btn_login) && !shown(a, R.id.banner));
        Store or = new Store(a, "or");
        assertFalse(or.hasCreds());
        // A cleared carrier reads -1 as remaining, while vf keeps its 300.
        assertEquals(-1, or.remaining(), 0);
        assertTrue(new Store(a, "vf").hasCreds());
        assertEquals(300, new Store(a, "vf").remaining(), 0);
        View w = shadowOf(mgr).getViewFor(id);
        assertEquals(1, ((ViewGroup) w.findViewById(R.id.lines)).getChildCount());
        assertEquals(a.getString(R.string.carrier_vf), text(w, R.id.card_name));
    }

    /**
     * Midnight of 2026-12-20 in Cairo is the expected value for all four shapes, so day-first,
     * ISO, compact and month-first strings must land on one instant.
     */
    @Test public void orangeDatesAreReadInEachListedShape() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
        long day = f.parse("2026-12-20", new ParsePosition(0)).getTime();
        for (String s : new String[] {"20/12/2026", "2026-12-20", "20261220", "12/20/2026"})
            assertEquals(s, day, OrangeClient.date(s));
        // In the /Date(...)/ shape the milliseconds come back as written, and the +0200 suffix
        // does not shift them.
        assertEquals(1766181600000L, OrangeClient.date("/Date(1766181600000+0200)/"));
        // A shape that is not listed, such as one with dots, gives 0.
        assertEquals(0, OrangeClient.date("20.12.2026"));
    }
}

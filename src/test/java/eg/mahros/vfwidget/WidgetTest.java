/*
 * Places one widget, then logs both carriers in through the login screen. It checks the cards the
 * shadow AppWidgetManager draws and the jobs that widget taps schedule. tap(View) delivers each
 * PendingIntent broadcast on the main looper. runScheduled starts RefreshJobService for each
 * pending job and waits until it finishes. Each test then reads Store and the redrawn cards to see
 * what a job fetched or what error it saved.
 */
package eg.mahros.vfwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

/** The widget's cards and taps, and the background job, as a home screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Harness {

    Activity a;
    AppWidgetManager mgr;
    JobScheduler js;
    int id;

    /**
     * The widget is placed before the logins, so its cards come from the redraws that login
     * triggers.
     */
    @Before public void placeWidgetAndLogIn() {
        a = open();
        mgr = AppWidgetManager.getInstance(a);
        js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        id = shadowOf(mgr).createWidget(WidgetProvider.class, R.layout.widget);
        login(a, "vf", VF_NUMBER, "vf-pass");
        login(a, "or", OR_NUMBER, "or-pass");
    }

    /**
     * getViewFor is read on every call so that a redraw is seen. In these tests index 0 holds the
     * vf line and index 1 the or line.
     */
    View card(int i) { return ((ViewGroup) shadowOf(mgr).getViewFor(id).findViewById(R.id.lines)).getChildAt(i); }

    /** Taps a widget view; its PendingIntent's broadcast is delivered on the main looper. */
    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each job the scheduler holds, as the system would, and returns the finished services. */
    List<ShadowJobService> runScheduled() {
        List<ShadowJobService> done = new ArrayList<>();
        for (JobInfo job : js.getAllPendingJobs()) {
            // Canceling each job before it runs means later counts of pending jobs show only the
            // jobs not yet run.
            js.cancel(job.getId());
            RefreshJobService svc = Robolectric.buildService(RefreshJobService.class).create().get();
            ShadowJobService shadow = shadowOf(svc);
            // Only the job id is filled in; the other arguments are null, zero or false. If
            // onStartJob returns true, the work goes on in the background, so the loop waits up to
            // Harness's 20 seconds for the job to finish. The idle then runs the redraw the job
            // posted.
            if (svc.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null)))
                await(shadow::getIsJobFinished);
            shadowOf(Looper.getMainLooper()).idle();
            done.add(shadow);
        }
        return done;
    }

    @Test public void cardsShowEachSavedLinesFiguresBarAndFooter() {
        View vfCard = card(0), orCard = card(1);
        assertEquals(a.getString(R.string.carrier_vf), text(vfCard, R.id.card_name));
        assertEquals("300", text(vfCard, R.id.card_hero));
        assertEquals(a.getString(R.string.w_unit), text(vfCard, R.id.card_unit));
        assertEquals(String.format(a.getString(R.string.w_of), "500", a.getString(R.string.w_unit)), text(vfCard, R.id.card_of));
        // 40 is the used share: the server reports 500 − 300 = 200 used, and 200 of 500 is 40%.
        assertEquals(40, ((ProgressBar) vfCard.findViewById(R.id.card_bar_vf)).getProgress());
        assertFalse(shown(vfCard, R.id.card_bar_or) || shown(vfCard, R.id.card_badge));
        // The vf renewal is five days ahead, so the footer gives a day count.
        assertEquals(String.format(a.getString(R.string.w_renew), 5), text(vfCard, R.id.card_foot));

        assertEquals("12.5", text(orCard, R.id.card_hero));
        assertEquals(a.getString(R.string.w_unit_gb), text(orCard, R.id.card_unit));
        // The or line has its own bar. 69 matches the used share rounded: (40 − 12.5) / 40 =
        // 68.75%.
        assertEquals(69, ((ProgressBar) orCard.findViewById(R.id.card_bar_or)).getProgress());
        assertFalse(shown(orCard, R.id.card_bar_vf));
        // A renewal forty days ahead is shown as a day-and-month date in the ar locale, not as a
        // count.
        assertEquals(String.format(a.getString(R.string.w_renew_on), new SimpleDateFormat("d MMMM", new Locale("ar"))
                .format(new Date(new Store(a, "or").renewAt()))), text(orCard, R.id.card_foot));

        CarrierServerStub.Account bare = server.add("or", "01211111111", "bare-pass");
        // With no bucket and no renewal date, the card shows the balance in w_egp, the no-bucket
        // text, and the time of the last good update, which Store.lastOk() holds as milliseconds.
        bare.hasBucket = false; bare.balance = 7.5; bare.renewAt = 0;
        tap(a, R.id.btn_clear);
        login(a, "or", "01211111111", "bare-pass");
        orCard = card(1);
        assertEquals("7.5", text(orCard, R.id.card_hero));
        assertEquals(a.getString(R.string.w_egp), text(orCard, R.id.card_unit));
        assertEquals(a.getString(R.string.w_no_bucket), text(orCard, R.id.card_of));
        assertEquals(String.format(a.getString(R.string.w_updated), new SimpleDateFormat("H:mm", new Locale("ar"))
                .format(new Date(Long.parseLong(new Store(a, "or").lastOk())))), text(orCard, R.id.card_foot));
    }

    @Test public void cardTapRefreshesItsCarrierAndRootTapEveryCarrier() {
        // Tapping one card marks only its carrier as refreshing and schedules one job, and the
        // loading footer appears on that card alone.
        tap(card(1));
        assertTrue(new Store(a, "or").refreshing());
        assertFalse(new Store(a, "vf").refreshing());
        assertEquals(1, js.getAllPendingJobs().size());
        assertEquals(a.getString(R.string.w_loading), text(card(1), R.id.card_foot));
        assertFalse(a.getString(R.string.w_loading).equals(text(card(0), R.id.card_foot)));

        // Tapping the root marks every carrier as refreshing. The job from the first tap has not
        // run yet, so two jobs are pending.
        tap(shadowOf(mgr).getViewFor(id));
        assertTrue(new Store(a, "vf").refreshing());
        assertEquals(2, js.getAllPendingJobs().size());
        assertEquals(a.getString(R.string.w_loading), text(card(0), R.id.card_foot));
    }

    @Test public void jobFetchesWhatTheServerNowHoldsAndRedraws() {
        vf.remaining = 100;
        or.hasBucket = false; or.balance = 9;
        tap(shadowOf(mgr).getViewFor(id));
        // A successful fetch asks for no reschedule.
        for (ShadowJobService job : runScheduled()) assertFalse(job.getIsRescheduleNeeded());
        assertEquals("100", text(card(0), R.id.card_hero));
        // 100 left of 500 means 400 used, which is 80%.
        assertEquals(80, ((ProgressBar) card(0).findViewById(R.id.card_bar_vf)).getProgress());
        assertEquals("9", text(card(1), R.id.card_hero));
        assertEquals(a.getString(R.string.w_egp), text(card(1), R.id.card_unit));
        assertFalse(new Store(a, "vf").refreshing() || new Store(a, "or").refreshing());
    }

    @Test public void jobStoresFailuresRetriesOnlyOnNetworkAndKeepsTheBlockWindow() {
        // A wrong password is not retried: the job finishes without a reschedule and stores AUTH,
        // which the card shows with its badge and error footer.
        vf.password = "changed";
        tap(card(0));
        assertFalse(runScheduled().get(0).getIsRescheduleNeeded());
        assertEquals("AUTH", new Store(a, "vf").error());
        assertTrue(shown(card(0), R.id.card_badge));
        assertEquals(a.getString(R.string.w_error_footer), text(card(0), R.id.card_foot));

        // A locked account gets code 5 from both token renewal and sign-in. The job saves error
        // "locked" and a block end about thirty minutes ahead.
        or.locked = true;
        tap(card(1));
        assertFalse(runScheduled().get(0).getIsRescheduleNeeded());
        assertEquals("locked", new Store(a, "or").error());
        long window = new Store(a, "or").blockedUntil() - System.currentTimeMillis();
        assertTrue(window > 29 * 60_000L && window <= 30 * 60_000L);
        // Inside the block window, another tap must send no request at all, and the saved error
        // becomes BLOCKED.
        int calls = server.calls.size();
        tap(card(1));
        runScheduled();
        assertEquals(calls, server.calls.size());
        assertEquals("BLOCKED", new Store(a, "or").error());

        // With the server stopped, the fetch fails on the network. This is the only case that asks
        // for a retry, and the refreshing flag is still cleared.
        server.stop();
        tap(card(0));
        assertTrue(runScheduled().get(0).getIsRescheduleNeeded());
        assertEquals("NET", new Store(a, "vf").error());
        assertFalse(new Store(a, "vf").refreshing());
    }
}

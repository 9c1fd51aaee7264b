/*
 * Runs a one-shot background usage refresh for one carrier. schedule() queues a job whose id
 * encodes the carrier, and onStartJob() maps the id back to Store.VF or Store.OR, fetches on a
 * worker thread, writes the result or an error code into that carrier's Store, then redraws every
 * widget. The refreshing flag, last error and block deadline in Store are shared with the widget
 * and with later runs.
 */
package eg.mahros.vfwidget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Background refresh job.
 * Jobs are keyed per carrier so a VF job and an Orange job never overwrite each other.
 */
public class RefreshJobService extends JobService {

    /**
     * Thirty minutes (1,800,000 ms) during which runs for a blocked or locked account skip the
     * network call.
     */
    private static final long BLOCK_BACKOFF = 1_800_000L;
    private static final int JOB_VF = 4311;
    private static final int JOB_OR = 4312;

    /** (Re)schedule the carrier-specific background job after the given delay. */
    static void schedule(Context ctx, String carrier, long delayMs) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Any carrier other than Store.OR, including null, gets the VF id.
        int jobId = Store.OR.equals(carrier) ? JOB_OR : JOB_VF;
        // Latency is clamped at zero and the deadline lands a minute after it, never below one
        // second: delayMs 0 gives 0 and 60000, while delayMs -70000 gives 0 and 1000.
        js.schedule(new JobInfo.Builder(jobId, new ComponentName(ctx, RefreshJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(Math.max(0L, delayMs))
            .setOverrideDeadline(Math.max(1000L, delayMs + 60_000L))
            .build());
    }

    /**
     * Returning false tells the system the work is already done; returning true hands the job to
     * the worker thread, which must call jobFinished.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        final String carrier = params.getJobId() == JOB_OR ? Store.OR : Store.VF;
        final Store store = new Store(this, carrier);
        if (!store.hasCreds()) { store.setRefreshing(false); WidgetProvider.renderAll(this); return false; }
        // Skip while the throttle window is still open.
        if (store.blockedUntil() > System.currentTimeMillis()) {
            store.setRefreshing(false);
            store.setError("BLOCKED");
            WidgetProvider.renderAll(this);
            return false;
        }
        // Do the call on a plain thread and finish the job when done.
        new Thread(new Runnable() {
            @Override public void run() {
                boolean reschedule = false;
                try {
                    if (Store.OR.equals(carrier)) {
                        OrangeClient.Usage u = OrangeClient.fetch(store.number(), store.password(), store.refresh());
                        // Persists the session that the fetch left in a static field, so the next
                        // run can pass store.refresh().
                        OrangeClient.Session s = OrangeClient.lastSession;
                        if (s != null) store.saveSession(s.token, s.refresh, s.userId);
                        store.saveUsage(u.remaining, u.total, u.renewAt, u.unit, u.plan, u.balance, u.noBucket);
                    } else {
                        VfClient.Flex flex = VfClient.loginAndFetch(store.number(), store.password());
                        store.saveFlex(flex);
                    }
                } catch (OrangeClient.Fail e) {
                    store.setError(e.code);
                    // Back off after the account is blocked or locked.
                    if ("blocked".equals(e.code) || "locked".equals(e.code)) {
                        store.setBlockedUntil(System.currentTimeMillis() + BLOCK_BACKOFF);
                    }
                    reschedule = "net".equals(e.code); // only retry on transient network failure
                } catch (VfClient.Fail e) {
                    store.setError(e.auth ? "AUTH" : "NET");
                    reschedule = !e.auth; // wrong credentials won't fix themselves
                } catch (Throwable t) {
                    store.setError("NET");
                    reschedule = true;
                } finally {
                    store.setRefreshing(false);
                    WidgetProvider.renderAll(RefreshJobService.this);
                    // Reached on every path, so the flag is cleared and the job is released even
                    // after a failure; reschedule true lets the scheduler retry under its backoff
                    // policy.
                    RefreshJobService.this.jobFinished(params, reschedule);
                }
            }
        }).start();
        return true;
    }

    /**
     * A job stopped early by the system is not retried.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; } // one-shot
}

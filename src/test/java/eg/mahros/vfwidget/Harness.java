package eg.mahros.vfwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the carrier stand-in and the keystore stand-in, and drives LoginActivity as a user would. */
abstract class Harness {

    static final String VF_NUMBER = "01001234567", OR_NUMBER = "01201234567";
    static final long DAY = 86_400_000L;

    CarrierServerStub server;
    CarrierServerStub.Account vf, or;

    @Before public void startServer() throws Exception {
        AndroidKeyStoreStub.install();
        server = new CarrierServerStub();
        server.pointClients();
        vf = server.add("vf", VF_NUMBER, "vf-pass");
        vf.remaining = 300; vf.total = 500; vf.renewAt = System.currentTimeMillis() + 5 * DAY;
        or = server.add("or", OR_NUMBER, "or-pass");
        or.remaining = 12.5; or.total = 40; or.unit = "gb"; or.balance = 23.75; or.plan = "Go";
        or.renewAt = System.currentTimeMillis() + 40 * DAY;
    }

    @After public void stopServer() { server.stop(); }

    static Activity open() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    /** Picks the carrier's tile, types the number and password and taps login. */
    static void login(Activity a, String carrier, String number, String password) {
        a.findViewById("or".equals(carrier) ? R.id.tile_or : R.id.tile_vf).performClick();
        ((EditText) a.findViewById(R.id.num)).setText(number);
        ((EditText) a.findViewById(R.id.pw)).setText(password);
        tap(a, R.id.btn_login);
    }

    /** Taps a view and waits until the fetch it may start has posted its result. */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        await(() -> a.findViewById(R.id.spin).getVisibility() != View.VISIBLE);
    }

    /** Runs the main looper until a background thread's work is done, for 20 seconds at most. */
    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        do {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.nanoTime() < end);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static boolean shown(View v, int id) { return v.findViewById(id).getVisibility() == View.VISIBLE; }
}

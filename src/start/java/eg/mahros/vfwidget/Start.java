/*
 * The start: launches the app under Robolectric as the Android host would. It starts the carrier
 * stand-in with a few accounts, points the clients at it, registers the keystore stand-in, opens
 * the manifest's MAIN/LAUNCHER activity, places one widget and prints what both show.
 * Run it with the README's start command; the default test run leaves it out.
 */
package eg.mahros.vfwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        CarrierServerStub server = new CarrierServerStub();
        CarrierServerStub.Account vf = server.add("vf", "01001234567", "vf-pass");
        vf.remaining = 300; vf.total = 500; vf.renewAt = System.currentTimeMillis() + 5 * 86_400_000L;
        CarrierServerStub.Account or = server.add("or", "01201234567", "or-pass");
        or.remaining = 12.5; or.total = 40; or.balance = 23.75; or.plan = "Go";
        server.pointClients();
        AndroidKeyStoreStub.install();
        System.out.println("carrier stand-in at " + server.url()
                + " with 01001234567 / vf-pass (Vodafone) and 01201234567 / or-pass (Orange)");

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + launch.getComponent().getShortClassName());
        print(screen.getWindow().getDecorView(), "");

        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(WidgetProvider.class, R.layout.widget);
        System.out.println("== widget " + id);
        print(shadowOf(mgr).getViewFor(id), "");
        server.stop();
    }

    /** Prints each shown view that has an id or a text, indented by depth. */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (v instanceof EditText && text.isEmpty()) text = "(" + ((EditText) v).getHint() + ")";
        if (!name.isEmpty() || !text.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + (text.isEmpty() ? "" : ": " + text));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}

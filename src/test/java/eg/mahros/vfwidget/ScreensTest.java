/*
 * Builds LoginActivity and AboutActivity under Robolectric, and places a widget, to check controls
 * that need no server: number formatting, the password eye, the About link and close button, and
 * the widget card when no carrier is saved. The class does not extend Harness, so no carrier
 * server runs.
 */
package eg.mahros.vfwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens inflate from the aapt-built resources and their local controls work. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test public void numberFieldGroupsDigitsAndCutsAtEleven() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText num = a.findViewById(R.id.num);
        // Non-digits are dropped, leaving 0100123456789. Those thirteen digits are cut to eleven,
        // 01001234567, and grouped three, four, four.
        num.setText("+0100-123 456789");
        assertEquals("010 0123 4567", num.getText().toString());
        // Shorter input is grouped only as far as it reaches.
        num.setText("01001");
        assertEquals("010 01", num.getText().toString());
    }

    @Test public void eyeShowsAndHidesThePassword() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pw = a.findViewById(R.id.pw);
        View eye = a.findViewById(R.id.eye);
        // Each click flips the field between the visible-password and password variations, and the
        // first click shows the text.
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getInputType());
    }

    @Test public void aboutLinkOpensAboutAndCloseFinishesIt() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.about_link).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(about.getString(R.string.about_source), Harness.text(about, R.id.about_source));
        about.findViewById(R.id.close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test public void widgetWithoutCarrierShowsTheLoginCard() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(WidgetProvider.class, R.layout.widget);
        View w = shadowOf(mgr).getViewFor(id);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.w_login_hero), Harness.text(w, R.id.card_hero));
        // With no carrier saved, tapping the card root starts LoginActivity.
        w.findViewById(R.id.card_root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
    }
}

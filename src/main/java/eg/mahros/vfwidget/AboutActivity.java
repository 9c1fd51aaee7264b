/*
 * Shows the about screen and, when they are non-empty, appends the stored "or" debug string and
 * the two OrangeClient call fields below the existing source text; the close button finishes the
 * activity.
 */
package eg.mahros.vfwidget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);

        TextView txt = findViewById(R.id.about_source);
        String last = new Store(this, "or").debug();
        String singleCall = OrangeClient.callLast;
        String prevCall = OrangeClient.callPrev;
        if (txt != null) {
            StringBuilder suffix = new StringBuilder();
            if (last != null && last.length() > 0) {
                suffix.append("\n\n").append(getString(R.string.about_debug, last));
            }
            if (singleCall != null && singleCall.length() > 0) {
                suffix.append("\n\n").append(singleCall);
            }
            if (prevCall != null && prevCall.length() > 0) {
                suffix.append("\n").append(getString(R.string.about_debug_prev, prevCall));
            }
            // Each piece is added only when non-empty, and the view is rewritten only if at least
            // one piece was added, so otherwise the layout text stays untouched.
            if (suffix.length() > 0) txt.setText(txt.getText() + suffix.toString());
        }

        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}

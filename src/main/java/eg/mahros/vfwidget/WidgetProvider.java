/*
 * Renders a home-screen widget with one card per carrier that has saved credentials, and turns
 * taps into refresh requests. Both onUpdate and renderAll draw the same view tree from build.
 * build reads each carrier's Store for quota, balance, error, refresh state and timestamps. A
 * REFRESH broadcast comes from a root tap (all carriers) or a card tap (one carrier). It marks the
 * chosen Stores as refreshing, schedules RefreshJobService with zero delay, then redraws at once
 * so the loading footer appears. With no configured carrier, a single login card that opens
 * LoginActivity takes the place of the cards.
 */
package eg.mahros.vfwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {

    static final String REFRESH = "eg.mahros.vfwidget.REFRESH";
    static final String EXTRA_CARRIER = "carrier";
    /**
     * The order here sets the card order, because configured walks this array and keeps its order.
     */
    static final String[] ALL = {"vf", "or"};

    static final int VF_COLOR = Color.parseColor("#E60000");
    static final int OR_COLOR = Color.parseColor("#FF7900");

    // ---------------- shared helpers ----------------
    static List<String> configured(Context c) {
        List<String> out = new ArrayList<String>();
        for (String o : ALL) if (new Store(c, o).hasCreds()) out.add(o);
        return out;
    }
    static String carrierName(Context c, String o) {
        return c.getString("or".equals(o) ? R.string.carrier_or : R.string.carrier_vf);
    }
    static int carrierColor(String o) { return "or".equals(o) ? OR_COLOR : VF_COLOR; }
    static int carrierLogo(String o) { return "or".equals(o) ? R.drawable.logo_orange : R.drawable.logo_vf; }

    /**
     * Matches by prefix, ignoring case, so "gb" or "GBytes" map to the GB label. A null unit and
     * any FLEX-prefixed unit get the generic label. Any other unit is shown unchanged.
     */
    static String unitLabel(Context c, String unit) {
        if (unit == null) return c.getString(R.string.w_unit);
        String u = unit.toUpperCase(Locale.US);
        if (u.startsWith("GB")) return c.getString(R.string.w_unit_gb);
        if (u.startsWith("MB")) return c.getString(R.string.w_unit_mb);
        if (u.startsWith("FLEX")) return c.getString(R.string.w_unit);
        return unit;
    }

    /**
     * A negative value means no data and shows an em dash. A value within 0.05 of a whole number
     * prints as a grouped integer, so 1234.96 gives "1,235". Other values keep one decimal, so 2.5
     * gives "2.5".
     */
    static String fmt(double v) {
        if (v < 0) return "\u2014";
        if (Math.abs(v - Math.rint(v)) < 0.05) return String.format(Locale.US, "%,d", (long) Math.rint(v));
        return String.format(Locale.US, "%,.1f", v);
    }

    // ---------------- AppWidgetProvider ----------------
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // The super call comes first so the standard update broadcasts still reach onUpdate. Any
        // action other than REFRESH stops after it.
        super.onReceive(ctx, intent);
        if (!REFRESH.equals(intent.getAction())) return;
        String o = intent.getStringExtra(EXTRA_CARRIER);
        List<String> targets = new ArrayList<String>();
        // A null extra comes from the root tap and targets every configured carrier. A named
        // carrier without credentials is dropped, so targets can be empty and the widget is only
        // redrawn.
        if (o == null) targets.addAll(configured(ctx));
        else if (new Store(ctx, o).hasCreds()) targets.add(o);
        for (String c : targets) {
            // The flag is set before renderAll so the card footer shows the loading text during
            // the refresh.
            new Store(ctx, c).setRefreshing(true);
            RefreshJobService.schedule(ctx, c, 0L);
        }
        renderAll(ctx);
    }

    static void renderAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        if (mgr == null) return;
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        // Built once and shared by every widget instance, since the content never depends on the
        // widget id.
        RemoteViews views = build(c);
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    private static PendingIntent refreshPI(Context c, String carrier) {
        Intent i = new Intent(c, WidgetProvider.class);
        i.setAction(REFRESH);
        i.putExtra(EXTRA_CARRIER, carrier);
        // Each target gets its own request code: 1 for vf, 2 for or, 99 for all. Without this,
        // FLAG_UPDATE_CURRENT would make one PendingIntent overwrite the carrier extra of another.
        // Any carrier other than "or" shares code 1.
        return PendingIntent.getBroadcast(c, carrier == null ? 99 : ("or".equals(carrier) ? 2 : 1),
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent appPI(Context c) {                       // open app (login)
        Intent i = new Intent(c, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 90, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static RemoteViews build(Context ctx) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        // Clears the container so cards are never added on top of children already in the layout.
        rv.removeAllViews(R.id.lines);
        List<String> on = configured(ctx);                         // carriers with saved accounts

        if (on.isEmpty()) {                                        // not logged in at all
            rv.addView(R.id.lines, loginCard(ctx));
            rv.setOnClickPendingIntent(R.id.w_root, appPI(ctx));
            return rv;
        }

        for (String o : on) rv.addView(R.id.lines, card(ctx, o));
        // The root refreshes all carriers, while each card's own card_root intent refreshes only
        // that carrier.
        rv.setOnClickPendingIntent(R.id.w_root, refreshPI(ctx, null));
        return rv;
    }
    private static RemoteViews loginCard(Context ctx) {   // nothing logged in
        RemoteViews card = new RemoteViews(ctx.getPackageName(), R.layout.widget_card);
        card.setImageViewResource(R.id.card_logo, R.drawable.mark);
        card.setTextViewText(R.id.card_name, ctx.getString(R.string.app_name));
        card.setTextViewText(R.id.card_hero, ctx.getString(R.string.w_login_hero));
        card.setTextViewText(R.id.card_unit, "");
        card.setTextViewText(R.id.card_of, ctx.getString(R.string.w_login_sub));
        card.setViewVisibility(R.id.card_bar_vf, View.GONE);
        card.setViewVisibility(R.id.card_bar_or, View.GONE);
        card.setViewVisibility(R.id.card_badge, View.GONE);
        card.setTextViewText(R.id.card_foot, ctx.getString(R.string.w_login_hint));
        card.setOnClickPendingIntent(R.id.card_root, appPI(ctx));
        return card;
    }

    private static RemoteViews card(Context ctx, String carrier) {
        Store s = new Store(ctx, carrier);
        boolean orange = "or".equals(carrier);

        RemoteViews card = new RemoteViews(ctx.getPackageName(), R.layout.widget_card);
        card.setImageViewResource(R.id.card_logo, carrierLogo(carrier));
        card.setTextViewText(R.id.card_name, carrierName(ctx, carrier));

        // numbers + quota bar
        double rem = s.remaining(), total = s.total();
        String unit = unitLabel(ctx, s.unit());
        boolean noBucket = s.noBucket();
        double bal = s.balance();
        // A negative remaining value means the quota has not been loaded yet, so the card shows a
        // dash and an empty bar.
        boolean hasBucketData = !noBucket && rem >= 0;
        if (noBucket) {
            card.setTextViewText(R.id.card_hero, bal >= 0 ? fmt(bal) : "\u2014");
            card.setTextViewText(R.id.card_unit, bal >= 0 ? ctx.getString(R.string.w_egp) : "");
            card.setTextViewText(R.id.card_of, ctx.getString(R.string.w_no_bucket));
        } else {
            card.setTextViewText(R.id.card_hero, hasBucketData ? fmt(rem) : "\u2014");
            card.setTextViewText(R.id.card_unit, unit);
            card.setTextViewText(R.id.card_of, (hasBucketData && total > 0)
                    ? String.format(ctx.getString(R.string.w_of), fmt(total), unit) : "");
        }
        int pct = 0;
        if (hasBucketData && total > 0) {
            // Used is clamped to the range 0 to total. For example, total 10 and rem 2.5 give used
            // 7.5 and pct 75. A rem above total gives 0.
            double used = Math.max(0, Math.min(total, total - rem));
            pct = (int) Math.round(used * 100 / total);
        }
        // Both bars live in the shared card layout, so the bar of the other carrier must be hidden
        // every time.
        if (orange) { card.setViewVisibility(R.id.card_bar_vf, View.GONE);
            card.setViewVisibility(R.id.card_bar_or, View.VISIBLE);
            card.setProgressBar(R.id.card_bar_or, 100, pct, false);
        } else { card.setViewVisibility(R.id.card_bar_or, View.GONE);
            card.setViewVisibility(R.id.card_bar_vf, View.VISIBLE);
            card.setProgressBar(R.id.card_bar_vf, 100, pct, false);
        }
        boolean hasErr = s.error() != null && s.error().length() > 0;
        card.setViewVisibility(R.id.card_badge, hasErr ? View.VISIBLE : View.GONE);

        String foot;
        // The footer is chosen in priority order: refreshing, then error, then renewal countdown
        // or date, then last-updated time.
        if (s.refreshing()) foot = ctx.getString(R.string.w_loading);
        else if (hasErr) foot = ctx.getString(R.string.w_error_footer);
        else {
            long renewAt = s.renewAt();
            long now = System.currentTimeMillis();
            if (renewAt > now) {
                // Rounds up to whole days, so 36 hours left gives 1.5 and then 2. Up to 14 days
                // shows a count. Beyond that the footer shows the renewal date formatted with an
                // Arabic locale.
                long days = (long) Math.ceil((renewAt - now) / 86400000.0);
                foot = days <= 14 ? String.format(ctx.getString(R.string.w_renew), days)
                        : String.format(ctx.getString(R.string.w_renew_on),
                                new SimpleDateFormat("d MMMM", new Locale("ar")).format(new Date(renewAt)));
            } else foot = lastUpdated(ctx, s);
        }
        card.setTextViewText(R.id.card_foot, foot);
        card.setOnClickPendingIntent(R.id.card_root, refreshPI(ctx, carrier));
        return card;
    }

    /**
     * lastOk holds epoch milliseconds as a string. A missing, empty or unparsable value gives an
     * empty footer rather than an error.
     */
    private static String lastUpdated(Context ctx, Store s) {
        String ts = s.lastOk();
        if (ts == null || ts.length() == 0) return "";
        try {
            long t = Long.parseLong(ts);
            return String.format(ctx.getString(R.string.w_updated),
                    new SimpleDateFormat("H:mm", new Locale("ar")).format(new Date(t)));
        } catch (Exception e) { return ""; }
    }
}

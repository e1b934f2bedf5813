/*
 * Places VPNWidget through Robolectric's widget manager and reads its views to check what it draws
 * and what its buttons do. With nothing saved, a placeholder opens the app. With a saved config,
 * it shows the server name with a colored status and a toggle icon, and its server button opens a
 * link that MainActivity handles. The toggle connects, ignores taps while connecting and stops
 * when connected. Status reaches the widget from VpnStatus levels set directly.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final RunningApp js = new RunningApp();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(js.app));

    private View placeWidget() {
        // Creates one widget from the app's layout and returns its rendered view; later status
        // broadcasts redraw this same view.
        return widgets.getViewFor(widgets.createWidget(VPNWidget.class, R.layout.vpn_widget));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int drawable(View widget, int id) {
        // Identifies an icon by the resource it was loaded from.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void withoutAConfigThePlaceholderOpensTheApp() {
        View widget = placeWidget();

        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_placeholder).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_content).getVisibility());
        widget.findViewById(R.id.widget_placeholder).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(js.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawsServerAndStatusAndTheServerButtonOpensTheDeepLink() {
        new VPNConfig("demo", "secret", "Example server", "client\n", false, "openvpn").save(js.app);
        // The level is set before the widget is placed, so its first draw already reads CONNECTED.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);

        View widget = placeWidget();

        assertEquals("Example server", text(widget, R.id.widget_country));
        assertEquals("Connected", text(widget, R.id.widget_status));
        assertEquals(Color.parseColor("#67DEAB"), ((TextView) widget.findViewById(R.id.widget_status)).getCurrentTextColor());
        assertEquals(R.drawable.ic_power_on, drawable(widget, R.id.widget_toggle_btn));
        widget.findViewById(R.id.widget_change_server_btn).performClick();
        Intent link = shadowOf(js.app).getNextStartedActivity();
        assertEquals("trustvpn://SwitchCountry", link.getDataString());
        // The link names no component; resolving it shows that MainActivity handles it.
        assertEquals(MainActivity.class.getName(), js.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void aTapConnectsWithTheSavedConfigAndTheStatusBroadcastRedraws() {
        new VPNConfig("demo", "secret", "Example server", "client\n", false, "openvpn").save(js.app);
        View widget = placeWidget();
        assertEquals("Disconnected", text(widget, R.id.widget_status));

        widget.findViewById(R.id.widget_toggle_btn).performClick();
        RunningApp.idle();
        // The tap queues a start request. Running the service from it sets CONNECTING, which the
        // widget shows once the looper is idle.
        js.runStartedService();
        RunningApp.idle();

        assertEquals("Connecting…", text(widget, R.id.widget_status));
        assertEquals(R.drawable.ic_power_pending, drawable(widget, R.id.widget_toggle_btn));
        widget.findViewById(R.id.widget_toggle_btn).performClick();
        RunningApp.idle();
        // A tap while connecting queues no second start request.
        assertNull(js.nextStart());

        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        RunningApp.idle();
        assertEquals("Connected", text(widget, R.id.widget_status));
        widget.findViewById(R.id.widget_toggle_btn).performClick();
        RunningApp.idle();
        // Once connected, a tap asks the library service to stop instead of starting a new
        // connect.
        assertEquals("de.blinkt.openvpn.STOP_SERVICE", js.nextStart().getAction());
    }
}

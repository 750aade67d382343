/*
 * Base activity that shows messages in a custom toast layout and reports start and stop to the
 * ApplicationStateMonitor. Only one toast is kept: getToast cancels the previous toast before
 * making a new one, so a new message replaces the current one instead of queueing behind it.
 */
package com.tordatia.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
abstract class ToastActivity extends FragmentActivity {
    private Toast toast;

    public void toast(int message, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        // The layout root found in this activity's view is used as the inflate parent, and message
        // is a string resource id.
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(message);

        Toast toast = getToast(this);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    private Toast getToast(Context context) {
        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(context);
        return toast;
    }

    public void toastShort(int message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public void toastLong(int message) {
        toast(message, Toast.LENGTH_LONG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop()  {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}

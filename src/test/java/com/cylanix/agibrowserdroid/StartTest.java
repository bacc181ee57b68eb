/*
 * Checks what MainActivity does at start-up under Robolectric. The navigation tree's current step
 * is the login page with its user name, password and server fields shown. A login with an empty
 * user name is refused with an error text. The push registration service is started and, once run,
 * records that its token was sent.
 */
package com.cylanix.agibrowserdroid;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Fragments.TcpLogin;
import com.cylanix.agibrowserdroid.Push.QuickstartPreferences;
import com.cylanix.agibrowserdroid.Push.RegistrationIntentService;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {

    @Test
    public void startsOnTheLoginPageAndRefusesAnEmptyField() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs navigation work posted during setup, so the current step can
        // be read afterwards.
        ShadowLooper.idleMainLooper();

        assertTrue(AppNavigationTree.getInstance().getCurrentStep() instanceof TcpLogin);
        View page = activity.findViewById(R.id.container);
        for (int id : new int[]{R.id.txt_username, R.id.txt_password, R.id.txt_server}) {
            assertTrue(page.findViewById(id).isShown());
        }

        ((EditText) page.findViewById(R.id.txt_username)).setText("");
        ((EditText) page.findViewById(R.id.txt_password)).setText("demo");
        ((EditText) page.findViewById(R.id.txt_server)).setText("localhost");
        // Only the user name is empty. The refusal still writes "Parametri Errati" into txt_error.
        page.findViewById(R.id.btn_login).performClick();

        assertEquals("Parametri Errati", ((TextView) page.findViewById(R.id.txt_error)).getText().toString());
    }

    @Test
    public void startsThePushRegistrationWhichRecordsItsToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peekNextStartedService leaves the intent queued, so runStartedServices can still run it
        // afterwards.
        Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // SENT_TOKEN_TO_SERVER is read with a default of false, so the check passes only once the
        // registration service has stored the flag.
        AppSession.runStartedServices();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }
}

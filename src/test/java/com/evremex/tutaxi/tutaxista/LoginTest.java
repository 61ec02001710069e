package com.evremex.tutaxi.tutaxista;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evremex.tutaxi.tutaxista.Actividades.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherShowsTheLoginForm() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        EditText cedula = login.findViewById(R.id.idcedula);
        assertTrue(cedula.isShown());
        assertTrue(login.findViewById(R.id.idlogin).isShown());
    }
}

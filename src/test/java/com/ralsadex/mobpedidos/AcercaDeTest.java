package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcercaDeTest {

    /** About shows the app version and the Android version; its button opens the update page. */
    @Test
    public void muestraVersiones() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btnAcercaDe).performClick();
        AcercaDe a = Robolectric.buildActivity(AcercaDe.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String info = ((TextView) a.findViewById(R.id.txtAcercaDe)).getText().toString();
        assertTrue(info, info.contains("Versión " + Main.MAIN_VERSION));
        assertTrue(info, info.contains("Versión Android " + Build.VERSION.RELEASE));
        a.findViewById(R.id.btnActualizar).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.empresa.example/movil/", web.getDataString());
    }
}

package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Main starts and each of its buttons opens its screen, which then starts too. */
    @Test
    public void startsAndOpensEveryScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // the price list shows a deposit filter, which needs a deposit
        General.db.execSQL("insert into sta22 (cod_sucurs, nombre_suc) values ('1', 'CENTRAL')");
        int[] botones = {R.id.btnClientes, R.id.btnArticulos, R.id.btnComprobantes, R.id.btnRecibos, R.id.btnCRM,
                R.id.btnImportar, R.id.btnExportar, R.id.btnParametros, R.id.btnAcercaDe, R.id.btnPruebaBT};
        Class<?>[] pantallas = {SeleClientes.class, SeleArticulos.class, PedidoConsulta.class, CobranzaConsulta.class,
                CRMSele.class, Sync.class, SyncPedidos.class, Parametros.class, AcercaDe.class, PruebaBT.class};
        for (int i = 0; i < botones.length; i++) {
            main.findViewById(botones[i]).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) pantallas[i], intent).setup().get();
            assertFalse(pantallas[i].getName(), a.isFinishing());
        }
    }
}

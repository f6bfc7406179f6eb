/*
 * Tests GMapsV3 as it is opened from the client list. Each call to posicion stores an order header
 * and its position. Client menu item 5 then starts the map for a result. The test reads the HTML
 * loaded into the map's WebView and checks the marker JSON per client and the map centre. It then
 * calls the page's "Android" bridge to pick a client and passes the map's result back to
 * SeleClientes by hand, which leaves the list showing only that client.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    /**
     * Writes a PED order in gva21 and its gva21_da row, linked by the same nro_pedido. Latitude
     * and longitude are given as text.
     */
    static void posicion(String nro, String cliente, String lat, String lng) {
        Datos.fila("gva21", "nro_pedido", nro, "cod_client", cliente, "t_comp", "PED");
        Datos.fila("gva21_da", "nro_pedido", nro, "latitud", lat, "longitud", lng);
    }

    /** The map marks each client with a recorded position; a marker's click lists that client. */
    @Test
    public void mapaDevuelveElCliente() throws Exception {
        Main main = Datos.iniciar();
        posicion("1", "C001", "-34.61", "-58.38");
        posicion("2", "C002", "-34.9", "-57.9");
        // C002 has orders 2 and 3, and the assertions expect only order 3's position for it.
        posicion("3", "C002", "-34.5", "-58.5");
        // A position of 0,0, which the assertions require to be absent from the map.
        posicion("4", "C003", "0", "0");
        main.findViewById(R.id.btnClientes).performClick();
        SeleClientes s = Robolectric.buildActivity(SeleClientes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) s.findViewById(R.id.edBuscarC)).setText("DOS");
        ((ListView) s.findViewById(R.id.lvGridC)).performItemClick(null, 0, 0);
        // Item 5 acts on the row just tapped, the first one after searching "DOS".
        s.onContextItemSelected(new RoboMenuItem(5));
        ShadowActivity.IntentForResult pedido = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(57632, pedido.requestCode);
        Activity g = Robolectric.buildActivity(GMapsV3.class, pedido.intent).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("{\"cod\":\"C001\",\"nombre\":\"CLIENTE UNO\",\"lat\":-34.61,\"lng\":-58.38}"));
        assertTrue(html, html.contains("{\"cod\":\"C002\",\"nombre\":\"CLIENTE DOS\",\"lat\":-34.5,\"lng\":-58.5}"));
        // The map is centred on C002, the client selected in the list.
        assertTrue(html, html.contains("center: {lat: -34.5, lng: -58.5}"));
        assertFalse(html, html.contains("C003"));
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // The bridge is typed Object here, so seleccionarCliente is called by reflection.
        android.getClass().getMethod("seleccionarCliente", String.class).invoke(android, "C001");
        assertTrue(g.isFinishing());
        // The two activities were built separately, so the map's result code and intent are
        // delivered to the list by hand.
        shadowOf(s).receiveResult(pedido.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registros: 1", ((TextView) s.findViewById(R.id.etRegC)).getText().toString());
        assertEquals("C001", ClientesTest.codigo(s, 0));
    }
}

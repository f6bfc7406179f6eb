/*
 * Builds an HTML page with a JSON array of client markers and loads it into a WebView. Script on
 * that page calls back into this activity through a JavaScript bridge named Android. Each client
 * appears once, at the coordinates stored with its highest-numbered order whose coordinates are
 * not both 0. The map centres on General.cod_client when that client has a marker, and on
 * Main.loc_point otherwise.
 */
package com.ralsadex.mobpedidos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map of the clients on the Google Maps JavaScript API v3, one marker per client at the last
 * position recorded with its orders. Clicking a marker returns its client code.
 */
public class GMapsV3 extends AppCompatActivity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utiles.setActivityTitle(this, "Mapa de Clientes");

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Page script can reach only the methods of this activity annotated with
        // @JavascriptInterface, here seleccionarCliente.
        web.addJavascriptInterface(this, "Android");
        setContentView(web);

        // The device position is the default centre, replaced below when the current client has a
        // marker.
        double lat = Main.loc_point.latitude, lng = Main.loc_point.longitude;
        JSONArray marcas = new JSONArray();
        // Coordinates of (0,0) count as no position. The correlated subquery keeps, for each
        // client, only the highest nro_pedido among its located orders, so a client with several
        // located orders gets one marker. Clients with no located order are left out.
        Cursor c = General.db.rawQuery("select gva14.cod_client, gva14.razon_soci, gva21_da.latitud, gva21_da.longitud " +
                " from gva21 inner join gva21_da on gva21_da.nro_pedido = gva21.nro_pedido " +
                " inner join gva14 on gva14.cod_client = gva21.cod_client " +
                " where not (gva21_da.latitud = 0 and gva21_da.longitud = 0) " +
                " and gva21.nro_pedido = (select max(p.nro_pedido) from gva21 p inner join gva21_da d on d.nro_pedido = p.nro_pedido " +
                "   where p.cod_client = gva21.cod_client and not (d.latitud = 0 and d.longitud = 0)) " +
                " order by gva14.cod_client", null);
        try {
            // A failure while adding a marker stops the loop. The markers already added are still
            // shown, and the cursor is closed below either way.
            while (c.moveToNext()) {
                marcas.put(new JSONObject().put("cod", c.getString(0)).put("nombre", c.getString(1))
                        .put("lat", c.getDouble(2)).put("lng", c.getDouble(3)));
                if (c.getString(0).equals(General.cod_client)) {
                    lat = c.getDouble(2);
                    lng = c.getDouble(3);
                }
            }
        } catch (Exception e) {
            Utils.debug("GMAPS", e.getMessage());
        }
        c.close();

        // The JSON array is written straight into the script as a JavaScript literal, and lat and
        // lng as Java's decimal text of the doubles. initMap runs as the callback once the Maps
        // script has loaded.
        String html = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\">" +
                "<style>html,body,#map{height:100%;margin:0}</style></head><body><div id=\"map\"></div><script>\n" +
                "var clientes = " + marcas + ";\n" +
                "function initMap() {\n" +
                " var map = new google.maps.Map(document.getElementById('map'), {zoom: 14, center: {lat: " + lat + ", lng: " + lng + "}});\n" +
                " clientes.forEach(function(c) {\n" +
                "  var m = new google.maps.Marker({position: {lat: c.lat, lng: c.lng}, map: map, title: c.nombre});\n" +
                "  m.addListener('click', function() { Android.seleccionarCliente(c.cod); });\n" +
                " });\n" +
                "}\n</script><script src=\"https://maps.googleapis.com/maps/api/js?callback=initMap\" async defer></script></body></html>";
        // The page gets the given https base URL as its origin, and no history URL is recorded.
        web.loadDataWithBaseURL("https://maps.googleapis.com/", html, "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public void seleccionarCliente(String cod_client) {
        // The caller receives the clicked client's code in the "cod_client" extra with RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra("cod_client", cod_client));
        finish();
    }
}

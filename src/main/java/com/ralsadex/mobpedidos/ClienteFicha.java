/*
 * Shows one client's record from the local database on a screen with two tabbed pages, and lets
 * the user edit two fields and save them. onCreate builds the tabs, inflates both pages, binds
 * their views and calls mostrarDatos. mostrarDatos reads the row for General.cod_client, fills the
 * views and keeps the row's estado in a field. The save menu item calls grabarDatos, which writes
 * the two edited fields and a state derived from that estado, then closes the screen. Two
 * listeners keep tab selection and the visible page in step.
 */
package com.ralsadex.mobpedidos;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

/**
 * Implements the tab listener itself so that tapping a tab moves the ViewPager to the matching
 * page.
 */
public class ClienteFicha extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    /**
     * Both pages are inflated once in onCreate and reused by the adapter, so their child views can
     * be looked up before they are attached and keep any typed text while hidden.
     */
    private ScrollView page1;
    private ScrollView page2;

    EditText edFax;
    EditText edObservaciones;

    TextView txtCodigo;
    TextView txtNombre;
    TextView txtDomicilio;
    TextView txtZona;
    TextView txtLista;
    TextView txtTelefono;
    TextView txtCUIT;
    TextView txtCondicion;
    TextView txtCredito;
    TextView txtSaldo;
    TextView txtSaldoVencido;
    TextView txtDisponible;
    TextView txtNota;
    ImageView imgEstado;
    /**
     * Filled by mostrarDatos and read by grabarDatos, so a save relies on mostrarDatos having run
     * first, as onCreate ensures. It stays "" when no row is found or the column is null.
     */
    String estado = "";

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions equal page indexes because the tabs are added in the same order the
        // adapter returns page1 and page2.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cliente_ficha_2);

        Utiles.setActivityTitle(this,"Información Cliente");

        LayoutInflater inflater = LayoutInflater.from(this);
        // A null parent is passed because the ViewPager adapter attaches these views later, in
        // instantiateItem.
        page1 = (ScrollView)inflater.inflate(R.layout.cliente_ficha_datos,null);
        page2 = (ScrollView)inflater.inflate(R.layout.cliente_ficha_notas,null);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Datos"));
        tabLayout.addTab(tabLayout.newTab().setText("Notas"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Initializing ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);

        // Creating pager adapter
        MainPageAdapter pagerAdapter = new MainPageAdapter();
        viewPager.setAdapter(pagerAdapter);

        // Keep tabs and pages in sync
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The page-change listener moves the tab when the user swipes, and this listener moves the
        // page when a tab is tapped. Together they keep both directions in step.
        tabLayout.addOnTabSelectedListener(this);


        // The name and image are in the activity layout, while the views below are looked up in
        // the inflated pages, so each lookup must use the view that holds that id.
        txtNombre = (TextView) findViewById(R.id.it_nombre);
        imgEstado = (ImageView) findViewById(R.id.it_foto);


        txtCodigo =  (TextView)page1.findViewById(R.id.it_codigo);
        txtCUIT =  (TextView)page1.findViewById(R.id.it_cuit);
        txtDomicilio =  (TextView)page1.findViewById(R.id.it_domicilio);
        txtZona =  (TextView)page1.findViewById(R.id.it_zona);
        txtTelefono =  (TextView)page1.findViewById(R.id.it_telefono);
        txtLista =  (TextView)page1.findViewById(R.id.it_lista);
        txtCondicion = (TextView)page1.findViewById(R.id.it_condicion);
        txtCredito =  (TextView)page1.findViewById(R.id.it_cupo_credi);
        txtSaldo =  (TextView)page1.findViewById(R.id.it_saldo_cc);
        txtSaldoVencido =  (TextView)page1.findViewById(R.id.it_saldo_vencido);
        txtDisponible = (TextView)page1.findViewById(R.id.it_saldo_di);
        edFax =  (EditText) page1.findViewById(R.id.ed_fax);
        edObservaciones = (EditText) page2.findViewById(R.id.ed_obs);
        txtNota =  (TextView)page2.findViewById(R.id.it_nota);

        mostrarDatos();

    }

    void mostrarDatos() {

        String sql = "select gva14.*, gva10.nombre_lis, gva01.desc_cond " +
                     " from gva14 " +
                     "  left join gva10 on gva14.nro_lista = gva10.nro_de_lis " +
                     "  left join gva01 on gva14.cond_vta = gva01.cond_vta" +
                     " where gva14.cod_client = ?";

        // Only the first row is read. If no client matches, every view keeps its layout text and
        // estado stays "".
        Cursor cursor = General.db.rawQuery(sql, new String[]{String.valueOf(General.cod_client)});
        double sdisp = 0;
        if (cursor.moveToNext()) {

            String domcli  = cursor.getString(cursor.getColumnIndex("domicilio")) + " " +
                             cursor.getString(cursor.getColumnIndex("localidad")) + " " +
                             cursor.getString(cursor.getColumnIndex("nombre_pro"));

            // The available balance is the credit limit minus the current balance, and it can go
            // negative. For example, a limit of 1000 and a balance of 1200 give -200.
            sdisp = cursor.getDouble(cursor.getColumnIndex("cupo_credi")) - cursor.getDouble(cursor.getColumnIndex("saldo_cc"));

            txtNombre.setText(cursor.getString(cursor.getColumnIndex("razon_soci")));

            estado = cursor.getString(cursor.getColumnIndex("estado"));
            // A null is normalised to "" so that the equals checks here and in grabarDatos do not
            // throw.
            if (estado==null) estado = "";

            if (estado.equals("M")) {
                txtNombre.setBackgroundColor(Color.rgb(240,240,240));
            }
            if (estado.equals("N")) {
                txtNombre.setBackgroundColor(Color.rgb(250,250,250));
            }

            txtCodigo.setText(cursor.getString(cursor.getColumnIndex("cod_client")));
            txtCUIT.setText(cursor.getString(cursor.getColumnIndex("cuit")));

            txtDomicilio.setText(domcli);

            txtZona.setText("[" + cursor.getString(cursor.getColumnIndex("cod_zona")) + "] " +
                    cursor.getString(cursor.getColumnIndex("nombre_zon")));

            txtTelefono.setText(cursor.getString(cursor.getColumnIndex("telefono_1")));

            txtLista.setText("[" + cursor.getString(cursor.getColumnIndex("nro_lista")) + "] " +
                             cursor.getString(cursor.getColumnIndex("nombre_lis")));

            txtCondicion.setText("[" + cursor.getString(cursor.getColumnIndex("cond_vta")) + "] " +
                      cursor.getString(cursor.getColumnIndex("desc_cond")));

            txtCredito.setText(Utiles.FormatoMoneda(cursor.getDouble(cursor.getColumnIndex("cupo_credi")),General.param.decimales_tot));
            txtSaldo.setText(Utiles.FormatoMoneda(cursor.getDouble(cursor.getColumnIndex("saldo_cc")),General.param.decimales_tot));
            txtSaldoVencido.setText(Utiles.FormatoMoneda(cursor.getDouble(cursor.getColumnIndex("saldo_vencido")),General.param.decimales_tot));
            txtDisponible.setText(Utiles.FormatoMoneda(sdisp,General.param.decimales_tot));

            txtNota.setText(cursor.getString(cursor.getColumnIndex("observacio")));

            // Set image =====================================================================
            int micono = R.mipmap.cliente_4848_blue;
            // Disabled clients get the grey icon and a note that replaces observacio. Otherwise a
            // positive saldo_cc, read as an int, selects the red icon.
            if (cursor.getInt(cursor.getColumnIndex("inhabilitado")) == 1) {
                micono = R.mipmap.cliente_4848_grey;
                txtNota.setText("CLIENTE INHABILITADO");
            } else if (cursor.getInt(cursor.getColumnIndex("saldo_cc")) > 0) {
                micono = R.mipmap.cliente_4848_red;
            }

            // A bmp value of @VERDE, @AMARILLO, @ROJO or @AZUL overrides the icon chosen above,
            // even for a disabled client, whose note still reads CLIENTE INHABILITADO. A null bmp
            // throws a NullPointerException at the first equals. The exception is logged and the
            // earlier icon is kept.
            try {
                if (cursor.getString(cursor.getColumnIndex("bmp")).equals("@VERDE"))
                {micono = R.mipmap.cliente_verde_48x48;}

                if (cursor.getString(cursor.getColumnIndex("bmp")).equals("@AMARILLO"))
                {micono = R.mipmap.cliente_amarillo_48x48;}

                if (cursor.getString(cursor.getColumnIndex("bmp")).equals("@ROJO"))
                {micono = R.mipmap.cliente_rojo_48x48;}

                if (cursor.getString(cursor.getColumnIndex("bmp")).equals("@AZUL"))
                {micono = R.mipmap.cliente_4848_blue;}

            } catch(Exception ex) {
                Utils.debug("ClienteFicha",ex.getMessage());
            }

            imgEstado.setImageResource(micono);

            // Only these two editable fields are written back by grabarDatos.
            edFax.setText(cursor.getString(cursor.getColumnIndex("telefono_2")));
            edObservaciones.setText(cursor.getString(cursor.getColumnIndex("observaciones")));
        }

        cursor.close();

    }

    boolean grabarDatos() {

        // Keep state "N"; any other state is stored as "M"
        String nuevoestado = "M";

        // For example, a loaded estado of "" or "M" is saved as "M", while "N" is saved unchanged.
        if (estado.equals("N")){
            nuevoestado = estado;
        }

        String sql = "update gva14 set telefono_2 = ? , " +
                "observaciones = ? , " +
                "estado = ? " +
                "where cod_client = ?";

        // All four values are bound as parameters, and the client code is passed as a string in
        // the same way the query in mostrarDatos passes it.
        General.db.execSQL(sql, new Object[]{
                edFax.getText().toString(),
                edObservaciones.getText().toString(),
                nuevoestado,
                String.valueOf(General.cod_client)});

        // It always reports success, so the save action always closes the screen after the update.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ficha_cliente_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu items other than save are marked handled without doing anything.
        if (id == R.id.action_save) {
            if (grabarDatos()) {
                finish();
            }
        }

        return true;
    }


    class MainPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at two to match the two tabs and the two pre-inflated pages. Only positions 0
            // and 1 are requested.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView view = null;

            switch(position) {
                case 0:
                    view = page1;
                     break;
                case 1:
                    view = page2;
                    break;
            }

            // The same ScrollView instance is added again each time a page is instantiated, so its
            // contents survive being removed.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This only detaches the view. The page field keeps its reference for the next
            // instantiateItem call.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // The adapter uses the view itself as the page key, which is why instantiateItem
            // returns the view.
            return v == obj;
        }
    }
}

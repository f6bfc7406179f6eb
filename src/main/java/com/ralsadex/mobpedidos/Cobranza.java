/*
 * Android screen that records a customer payment receipt across three ViewPager pages: open
 * account items for the current customer, the payment amounts with date and receipt book, and five
 * legend lines. Ticking items or typing any amount calls calcularTotales, which refreshes the
 * balance, selected total, entered amounts and their difference. The options menu moves between
 * pages and saves. Saving runs validarDatos, then grabarDatos, which takes the next receipt number
 * from gva43, writes one recibo_enc header and one recibo_det row per ticked item, and prints.
 * Widgets live in static fields filled as each page is inflated, so handlers that read them need
 * those pages built first.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Clicks and spinner selections are handled by the anonymous listeners created in initPage2, not
 * by this class's own onClick or onItemSelected.
 */
public class Cobranza extends AppCompatActivity implements  View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Set by initPage1. rsData holds the selectable account items and is shared with the adapter,
     * calcularTotales and grabarDatos, so it stays null until page one is built.
     */
    static ListView lista;
    static CobranzaCompAdapter selectedAdapter;
    static ArrayList<TempData> rsData;

    private ViewPager viewPager;
    private LinearLayout page1;
    private LinearLayout page2;
    private ScrollView page3;

    Context context;

    /**
     * Summary labels. Only onCreate (client name) and calcularTotales write to them.
     */
    static TextView etCliente;
    static TextView etValores;
    static TextView etSaldo;
    static TextView etTotal;
    static TextView etDif;

    /**
     * total is the sum of saldo over ticked items and valores is the sum of the four amount
     * fields, both as of the last calcularTotales call; the fill buttons and the next action read
     * these cached values.
     */
    private double total;
    private double valores;

   /**
    * Page-two widgets, assigned in initPage2.
    */
   static EditText edFecha;
   static Button btnF1;
   static EditText edEfectivo;
   static Button btnF2;
   static EditText edCheque;
   static TextView etCuentaFondo1;
   static Button btnF3;
   static EditText edCuentaFondo1;
   static TextView etCuentaFondo2;
   static Button btnF4;
   static EditText edCuentaFondo2;
   static Spinner cboTalonario;
   static EditText edObs;

    /**
     * Legend inputs on page three, assigned in initPage3 and saved as leyenda_1 to leyenda_5.
     */
    static EditText l1;
    static EditText l2;
    static EditText l3;
    static EditText l4;
    static EditText l5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cobranza);

       Utiles.setActivityTitle(Cobranza.this, "Cobranza");


        context = this;

        // Instanciamos un viewpager
        viewPager = (ViewPager) findViewById(R.id.pager);

        // Desde el Java controlamos las acciones en el formulario
        etCliente = (TextView) findViewById(R.id.et_cliente);
        etSaldo = (TextView) findViewById(R.id.et_saldo);
        etValores = (TextView) findViewById(R.id.et_valores);
        etTotal = (TextView) findViewById(R.id.et_total);
        etDif = (TextView) findViewById(R.id.et_dif);

        // Runs after the label lookups because it writes the client line into etCliente.
        iniciarPantalla();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void iniciarPantalla() {

        // Clearing the cached pages makes the new adapter inflate and initialise each page again
        // instead of reusing views from an earlier setup.
        this.page1 = null;
        this.page2 = null;
        this.page3 = null;

        viewPager.setAdapter(new MainPageAdapter());
        // A limit of 3 with only three pages makes the pager build every page, so page-two fields
        // exist when a tick on page one triggers calcularTotales.
        viewPager.setOffscreenPageLimit(3);

        //Trabajo con las variables
        etCliente.setText(General.cod_client + " - " + General.razon_soci);

    }

    // Método auxiliar para calcular los totales de la cobranza
    public void calcularTotales(){

        double saldo = 0.0;

        total = 0.0;

        for (int cont = 0; cont < rsData.size(); cont++){
            if (rsData.get(cont).getChecked()){
                total = total + rsData.get(cont).saldo;
            }
            // The account balance includes every loaded item, ticked or not, while total counts
            // only ticked ones.
            saldo = saldo + rsData.get(cont).saldo;
        }

        // All four amount fields are summed, including the two fund accounts, so a value in any of
        // them counts as payment.
        valores = Utiles.getNum(edEfectivo.getText().toString()) + Utiles.getNum(edCheque.getText().toString()) + Utiles.getNum(edCuentaFondo1.getText().toString()) + Utiles.getNum(edCuentaFondo2.getText().toString());

        etSaldo.setText("Saldo Cta.Cte.: " + Utiles.FormatoMoneda(saldo,General.param.decimales_tot));
        etTotal.setText("Comprobantes: " + Utiles.FormatoMoneda(total,General.param.decimales_tot));
        etValores.setText("Valores: " + Utiles.FormatoMoneda(valores,General.param.decimales_tot));
        etDif.setText("Dif.: " + Utiles.FormatoMoneda(total - valores,General.param.decimales_tot));

    }

    /**
     * Returns false to block saving. It recalculates first so total and valores match the current
     * fields. An invalid date is replaced with today and written back to the field. A future date
     * or a parse failure returns false without a message. Otherwise valores must be above zero,
     * and total must be above zero unless recibo_a_cuenta is nonzero.
     */
    public boolean validarDatos(){

        calcularTotales();

        boolean fechaFutura = false;
        String fecha;

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        fecha = edFecha.getText().toString();

        if (!Utiles.isDate(fecha)){
            fecha = Utiles.getCurrentDate();
        }

        edFecha.setText(fecha);

        try {
            // Formatting today and parsing it again drops the time of day, so the check compares
            // whole days and a date equal to today is not treated as future.
            Date hoyFecha = formatter.parse(formatter.format(new Date()));
            Date dFecha = formatter.parse(fecha);
            fechaFutura = dFecha.after(hoyFecha);
        }catch (Exception e) {
            return false;
        }

        if (fechaFutura){
            return false;
        }

        if (valores <= 0) {
            Utiles.showMessage(Cobranza.this, "Falta ingresar Efectivo y/o Cheque");
            return false;
        }

        if (total <= 0 && General.param.recibo_a_cuenta == 0) {
            Utiles.showMessage(Cobranza.this, "Seleccione un comprobante por favor");
            return false;
        }

        return true;

    }

    /**
     * Writes the receipt and returns true. Exceptions from the database calls are not caught here
     * and propagate to the menu handler.
     */
    private boolean grabarDatos(){

        int talonario;
        String tipo;
        String sucursal;
        String fecha;
        double efectivo;
        double cheque;
        double cuentaFondo1;
        double cuentaFondo2;
        String n_comp;
        String consulta;
        String uuid, sql;
        Cursor cur;

        // One upper-case UUID links the header to its detail rows and identifies the receipt for
        // printing.
        uuid = UUID.randomUUID().toString().toUpperCase();

        fecha = edFecha.getText().toString();
        if (!Utiles.isDate(fecha)){
            fecha = Utiles.getCurrentDate();
        }

        efectivo = Utiles.getNum(edEfectivo.getText().toString());
        cheque = Utiles.getNum(edCheque.getText().toString());
        cuentaFondo1 = Utiles.getNum(edCuentaFondo1.getText().toString());
        cuentaFondo2 = Utiles.getNum(edCuentaFondo2.getText().toString());

        // The receipt book comes from the selected spinner entry's key. With no selection, the
        // highest REC book in gva43 is used.
        if (cboTalonario.getSelectedItem() != null) {
            RegSpinner item = (RegSpinner)cboTalonario.getSelectedItem();
            talonario = Utiles.getInt(item.key);
        } else {
            talonario = Utils.maxCodigo("select max(talonario) as TT from gva43 where comprob = 'REC'") ;
        }

        n_comp = "";

        consulta = "select talonario, tipo, sucursal, proximo ";
        consulta = consulta + "from gva43 ";
        consulta = consulta + "where comprob = 'REC' ";
        // talonario is an int, so building the query by concatenation yields a plain number in the
        // SQL text.
        consulta = consulta + "and talonario = " + talonario;

        cur = General.db.rawQuery(consulta, null);

        // If no REC row matches the book, n_comp stays empty, the counter is not advanced, and the
        // header is still inserted.
        if (cur.moveToNext()) {
            talonario = cur.getInt(0);
            tipo = cur.getString(1).trim();
            if (tipo.length() == 0) { //La BD tiene la letra en blanco
                tipo = " ";
            }
            sucursal = cur.getString(2);
            // Example: tipo "A", sucursal "0001" and proximo 42 give "A000100000042". A blank type
            // becomes one space, so the number keeps its width and position.
            n_comp =  tipo + sucursal + String.format("%08d", cur.getInt(3));
            //Actualizo el contador de comprobantes de recibo
            sql = "update gva43 set proximo = proximo + 1 where comprob = 'REC' and talonario = " + talonario;
            // The counter is advanced as soon as the number is read, before any receipt rows are
            // written.
            General.db.execSQL(sql);
        }

        cur.close();

        // Los valores de la cobranza se pasan como parámetros
        sql = "insert into recibo_enc" +
                " ( uuid, cod_vended, cod_client, fecha, talonario, t_comp, n_comp, efectivo, cheque, " +
                "cuenta_fondo1, cuenta_fondo2, observacion, leyenda_1, leyenda_2, leyenda_3, leyenda_4, leyenda_5, estado )" +
                " values (" +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " 'REC' , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " ? , " +
                " 0 " +
                "  )";

        // Values are bound in the same order as the placeholders. t_comp is fixed to REC and
        // estado to 0 in the SQL text itself.
        General.db.execSQL(sql, new Object[] {
                uuid,
                String.valueOf(General.param.cod_vended),
                String.valueOf(General.cod_client),
                fecha,
                talonario,
                n_comp,
                efectivo,
                cheque,
                cuentaFondo1,
                cuentaFondo2,
                edObs.getText().toString(),
                l1.getText().toString(),
                l2.getText().toString(),
                l3.getText().toString(),
                l4.getText().toString(),
                l5.getText().toString()
        });

        //Grabo el detalle de recibos
        int renglon = 1;
        // Only ticked items get a detail row. renglon counts just those, from 1, so ticks at
        // indexes 0 and 2 become rows 1 and 2. These estado 0 rows are what initPage1 counts to
        // hide items already in a pending receipt.
        for(int cont = 0; cont < rsData.size(); cont++){
            if (rsData.get(cont).getChecked()){
                sql = "insert into recibo_det" +
                        " ( uuid, renglon, t_comp, n_comp, fecha_vto, importe_vt, saldo, estado ) " +
                        " values ("
                        + " ? , "
                        + " ? , "
                        + " ? , "
                        + " ? , "
                        + " ? , "
                        + " ? , "
                        + " ? , "
                        + " 0 " +
                        " ) ";

                General.db.execSQL(sql, new Object[] {
                        uuid,
                        renglon,
                        rsData.get(cont).t_comp,
                        rsData.get(cont).n_comp,
                        rsData.get(cont).fecha_vto,
                        rsData.get(cont).importe_vt,
                        rsData.get(cont).saldo
                });
                renglon++;
            }
        }

        // Printing happens after the header and all detail rows are written, so the receipt can be
        // read back by its uuid.
        General.imprimirRecibo(uuid, Cobranza.this);

        return true;
    }


    // El viewpager necesita un pageradapter
    class MainPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object objeto) {
            return view == objeto;
        }

        // En método instantiateItem se "Hincha" el layout xml con los
        // elementos de la interfaz
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    if (page1 == null) {
                        page1 = (LinearLayout) LayoutInflater.from(Cobranza.this).inflate(R.layout.cobranza_comp, null);
                        initPage1();
                    }
                    view = page1;
                    break;
                case 1:
                    if (page2 == null) {
                        page2 = (LinearLayout) LayoutInflater.from(Cobranza.this).inflate(R.layout.cobranza_valores, null);
                        initPage2();
                    }
                    view = page2;
                    break;
                case 2:
                    if (page3 == null) {
                        page3 = (ScrollView) LayoutInflater.from(Cobranza.this).inflate(R.layout.cobranza_leyendas, null);
                        initPage3();
                    }
                    view = page3;
                    break;
            }
            container.addView(view, 0);
            return view;
        }

        // Método que destruye cada view de la página
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Loads the current client's ctacte rows ordered by type, number and due date. A row is
         * skipped when recibo_det already has an estado 0 line with the same t_comp and n_comp.
         * This prevents one item from being collected twice in pending receipts.
         */
        private void initPage1(){

            rsData = new ArrayList<>();

            String sql = "select *  from ctacte  where cod_client = ? order by t_comp, n_comp, fecha_vto";

            Cursor rs = General.db.rawQuery(sql, new String[] { String.valueOf(General.cod_client) });
            while (rs.moveToNext()) {
                int cant = 0;
                String tComp = rs.getString(rs.getColumnIndex("t_comp"));
                String nComp = rs.getString(rs.getColumnIndex("n_comp"));
                Cursor rsCant = General.db.rawQuery("select count(*) as tt  from recibo_det where estado = 0 and t_comp = ?  and n_comp = ?",
                        new String[] { String.valueOf(tComp), String.valueOf(nComp) });
                if (rsCant.moveToNext()) {
                    cant = rsCant.getInt(0);
                }
                rsCant.close();
                if (cant == 0) {
                    String fecha_vto = "";
                    try {
                        fecha_vto = rs.getString(rs.getColumnIndex("fecha_vto"));
                        // Due dates containing a dash are read as yyyy-MM-dd HH:mm:ss and
                        // rewritten as dd/MM/yyyy. Other values are kept as stored, and a parse
                        // failure keeps the string read so far.
                        if (fecha_vto.length() > 0 && fecha_vto.indexOf("-") >= 0) {
                            //Castear la cadena a un oabjeto tipo fecha y vuelvo a generar la cadena para pasar por el parser
                            Date tdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha_vto);
                            SimpleDateFormat sdfmt2 = new SimpleDateFormat("dd/MM/yyyy");
                            fecha_vto = sdfmt2.format(tdate);
                        }
                    } catch (Exception e) {
                    }
                    TempData item = new TempData();
                    item.importe_vt = rs.getDouble(rs.getColumnIndex("importe_vt"));
                    item.saldo = rs.getDouble(rs.getColumnIndex("saldo"));
                    item.fecha_vto = fecha_vto;
                    item.t_comp = rs.getString(rs.getColumnIndex("t_comp"));
                    item.n_comp = rs.getString(rs.getColumnIndex("n_comp"));
                    rsData.add(item);
                }
            }
            rs.close();


            selectedAdapter = new CobranzaCompAdapter(Cobranza.this, rsData);
            // The adapter calls back on every tick change so the totals and difference stay
            // current.
            selectedAdapter.setCustomObjectListener(new CobranzaCompAdapter.DataCustomListener() {
                @Override
                public void onDataChanged() {
                    //do recalculation here
                    calcularTotales();
                }
            });

            lista = (ListView) page1.findViewById(R.id.lvComp);
            lista.setAdapter(selectedAdapter);


        }

        /**
         * Builds the payments page. The spinner lists REC books from gva43. The date starts as
         * today and is editable only when recibo_edita_fecha is 1. Each amount field recalculates
         * totals on every text change.
         */
        private void initPage2() {

            cboTalonario = (Spinner) page2.findViewById(R.id.cboTalonario);
            Utils.fillSpinner(cboTalonario, "select talonario, descrip from gva43 where comprob = 'REC' order by talonario", "");

            edFecha = (EditText) page2.findViewById(R.id.edFecha);
            edFecha.setText(Utiles.getCurrentDate());
            edFecha.setEnabled(General.param.recibo_edita_fecha == 1);

            edEfectivo = (EditText) page2.findViewById(R.id.edEfectivo) ;
            edEfectivo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calcularTotales();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            btnF1 = (Button) page2.findViewById(R.id.btnF1) ;
            btnF1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the current difference to the field. With total 150 and this field
                    // empty it sets 150; with 100 already in it, valores is 100 and it sets 150.
                    edEfectivo.setText(Utiles.FormatoMoneda(Utiles.getNum(edEfectivo.getText().toString()) + total - valores,General.param.decimales_tot));
                }
            });

            edCheque = (EditText) page2.findViewById(R.id.edCheque) ;
            edCheque.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calcularTotales();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Works like btnF1, but tops up the cheque field by the current difference.
            btnF2 = (Button) page2.findViewById(R.id.btnF2) ;
            btnF2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edCheque.setText(Utiles.FormatoMoneda(Utiles.getNum(edCheque.getText().toString()) + total - valores,General.param.decimales_tot));
                }
            });

            etCuentaFondo1 = (TextView) page2.findViewById(R.id.etCuentaFondo1) ;
            // Labels for the two fund-account fields come from parameters, so their meaning is set
            // by configuration.
            etCuentaFondo1.setText(General.param.cuenta_fondo1_desc);

            edCuentaFondo1 = (EditText) page2.findViewById(R.id.edCuentaFondo1) ;
            edCuentaFondo1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calcularTotales();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Works like btnF1 for the first fund-account field.
            btnF3 = (Button) page2.findViewById(R.id.btnF3) ;
            btnF3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edCuentaFondo1.setText(Utiles.FormatoMoneda(Utiles.getNum(edCuentaFondo1.getText().toString()) + total - valores,General.param.decimales_tot));
                }
            });

            etCuentaFondo2 = (TextView) page2.findViewById(R.id.etCuentaFondo2) ;
            etCuentaFondo2.setText(General.param.cuenta_fondo2_desc);

            edCuentaFondo2 = (EditText) page2.findViewById(R.id.edCuentaFondo2) ;
            edCuentaFondo2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calcularTotales();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Works like btnF1 for the second fund-account field.
            btnF4 = (Button) page2.findViewById(R.id.btnF4) ;
            btnF4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edCuentaFondo2.setText(Utiles.FormatoMoneda(Utiles.getNum(edCuentaFondo2.getText().toString()) + total - valores,General.param.decimales_tot));
                }
            });


            edObs = (EditText) page2.findViewById(R.id.edObservacion) ;

        }

        /**
         * Only looks up the five legend fields. Their text is read when grabarDatos saves.
         */
        private void initPage3(){

            l1 = (EditText) page3.findViewById(R.id.edDlgL1);
            l2 = (EditText) page3.findViewById(R.id.edDlgL2);
            l3 = (EditText) page3.findViewById(R.id.edDlgL3);
            l4 = (EditText) page3.findViewById(R.id.edDlgL4);
            l5 = (EditText) page3.findViewById(R.id.edDlgL5);


        }

    }

    @Override
    public void onClick(View v) {


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cobranza_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){

        // Previous is enabled beyond page 0 and next before page 2. Save is enabled only on the
        // legends page (2), so saving follows the other pages.
        int currentPage = viewPager.getCurrentItem();

        menu.findItem(R.id.action_previous).setEnabled(currentPage > 0);
        menu.findItem(R.id.action_save).setEnabled(currentPage == 2);
        menu.findItem(R.id.action_next).setEnabled(currentPage < 2);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_previous:

                // Going back resets the date to today and clears cash, cheque and notes. The fund
                // fields, legends and ticks are kept. Clearing fires the text watchers, so totals
                // are recalculated.
                edFecha.setText(Utiles.getCurrentDate());
                edEfectivo.getText().clear();
                edCheque.getText().clear();
                edObs.getText().clear();

                if (viewPager.getCurrentItem() > 0) {
                    // Calling invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the
                    // enabled items follow the page now shown.
                    invalidateOptionsMenu();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }

                return true;

            case R.id.action_next:
                invalidateOptionsMenu();

                // Moving forward needs a ticked total above zero or recibo_a_cuenta equal to 1;
                // otherwise the user is asked to pick an item.
                if (total > 0 || General.param.recibo_a_cuenta == 1) {
                    if (viewPager.getCurrentItem() < 3){
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                } else {
                    Utiles.showMessage(Cobranza.this, "Seleccione un comprobante por favor");
                }

                return true;

            case R.id.action_save:
                // Saving writes only after validation passes. The success message comes from this
                // class's showMessage, whose button closes the screen.
                if (validarDatos()) {
                    if (grabarDatos()) {
                        showMessage( Cobranza.this, "Se Grabo Recibo Cobranza Correctamente ");
                    }
                }

                return true;

            default:
                return true;
        }

    }

    /**
     * One selectable account item: type, number, due date, original amount and outstanding
     * balance. selected is the tick state that calcularTotales and grabarDatos read.
     */
    public static class TempData {

        String t_comp = "";
        String n_comp = "";
        String fecha_vto = "";

        double importe_vt = 0;
        double saldo = 0;

        private boolean selected = false;

        public void setChecked(boolean checked) {
            selected = checked;
        }
        public boolean getChecked() {
            return selected;
        }
        /**
         * Type and number joined by a single space, for example "FAC" and "0001" become "FAC
         * 0001".
         */
        public String getComprobante(){
            return this.t_comp + " " + this.n_comp;
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //Mostrar un mensaje; al cerrarlo se termina la actividad
    public void showMessage(Context cntx, String message) {

        new AlertDialog.Builder(cntx)
                .setTitle("Mensaje")
                .setMessage(message)
                .setNeutralButton("Close",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .show();

    }
}

/*
 * Edits and saves one sales document (pedido, remito, cotización or factura) on a three-page
 * ViewPager: header data, the line grid and the legends. The order lines live in the static rsData
 * list of TempData. Every change, whether a line added by scan or search, an edited price,
 * quantity or discount, a unit toggle, a deletion, a spinner change or a typed general discount,
 * ends in calculo(), which recomputes line totals and the footer. iniciarPantalla applies the
 * seller profile and loads General.nro_pedido through mostrarDatos, and grabarDatos validates and
 * rewrites the gva21, gva03, gva45 and gva21_da rows. Views and rules are static so the static
 * methods can reach them, which means onCreate must have run before ControlStockNegativo,
 * agregarArticulo or calculo are called.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.nfunk.jep.JEP;

/**
 * Also implements OnItemSelectedListener, but those bodies are empty; each spinner gets its own
 * anonymous listener in onCreate.
 */
public class Pedido extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * The activity itself, kept final so dialogs, the export thread and the handler can use it
     * from inner classes.
     */
    final Context context = this;
    private static final String TAG = "PEDIDO";

    TextView etNombre;
    ImageButton btnAddA;

    /**
     * Price list read from gva14 when lista_precio_cliente is 1; stays 0 when none is found, and
     * only a positive value is offered in the list spinner.
     */
    int nro_lista_cliente = 0;
    /**
     * grabando_datos blocks a second grabarDatos run once writing has started and is cleared only
     * by iniciarPantalla. The edita_* flags come from the profile and, when false, make the
     * matching context-menu action return at once.
     */
    boolean grabando_datos = false, edita_leyendas = true, edita_precio = true, edita_cantidad = true, edita_descuento = true;
    /**
     * Scratch query text shared by the instance methods; each query overwrites it, so it must be
     * used before the next assignment.
     */
    String sql;
    /**
     * Static so the static methods (calculo, agregarArticulo, ControlStockNegativo) can update the
     * grid and read the fields; they point at the views of the last created activity.
     */
    static ListView lvGrilla;
    static EditText l1, l2, l3, l4, l5, edFecha, edDescuento;

    // Control de precios
    static double d_bonific;
    /**
     * bonific and bonif_def and d_bonific drive the general discount in calculo; bonif_arti drives
     * setDescuento; control_precio drives setPrecio. The defaults here apply when no profile is
     * used.
     */
    static String bonific = "E", bonif_def = "C", bonif_arti = "", control_precio = "";
    /**
     * cota_inf and cota_sup are percentages of the list price used by setPrecio; ba_cot_inf and
     * ba_cot_sup are absolute discount bounds used by setDescuento.
     */
    static double cota_inf, cota_sup, ba_cot_inf, ba_cot_sup;
    /**
     * Read from gva10 in calculo, 2 when the list has no row, and copied into each new line.
     */
    static int lista_decimales = 2;
    /**
     * unidad_ven "M" blocks the unit toggle; unidad_hab "V" makes new lines start in unidad_ve,
     * any other value in unidad_med.
     */
    static String unidad_ven = "E", unidad_hab = "V";

    /**
     * Holds the grid's selected row; every line editor reads its position and returns when it is
     * -1.
     */
    static NTCustomAdapterPe selectedAdapter;
    static ArrayList<TempData> rsData;
    /**
     * Maps a document type code to the title shown and used in messages.
     */
    static Map<String, String> lista_comp;

    static String cod_transp, cod_sucurs, fecha;
    /**
     * total includes taxes after both line and general discounts; grabarDatos stores it and uses
     * it for the credit limit, and getDetalleCuotas splits it into installments.
     */
    static double total, total_ii, total_iva, cantidad;
    static TextView etCantidad, etTotal, etCondVta, etTalonario;

    /**
     * One order line. cantidad is the amount in the displayed unit unidad_pan, formula is the text
     * the user typed, and formula_cantidad is the article's template with a CANTIDAD placeholder.
     * A fijo line is a kit component: its uuid_kit equals the parent's uuid_codigo and
     * cantidad_insumo is its amount per parent unit.
     */
    public static class TempData {
        String codigo, descripcion, adicional, unidad_ve, unidad_med, unidad_pan;
        double precio, cantidad, descuento, total, equivale_v;
        double precio_lista, descuento_articulo, precio_descuento, porc_iva, porc_ii;
        int decimales;
        String unidad_2, formula, formula_cantidad;
        double equivalencia_2;

        int lleva_doble_unidad_medida;
        double equivalencia_stock_2;

        boolean fijo;
        String uuid_kit, uuid_codigo;
        double cantidad_insumo;

        /**
         * equivalencia_2 starts at 1 so getCantidadToString shows no second unit until a real
         * value is set.
         */
        TempData() {
            codigo = "";
            descripcion = "";
            adicional = "";
            unidad_ve = "";
            unidad_med = "";
            unidad_pan = "";

            precio = 0;
            precio_lista = 0;
            cantidad = 0;
            descuento = 0;
            descuento_articulo = 0;
            precio_descuento = 0;
            total = 0;
            porc_iva = 0;
            porc_ii = 0;
            equivale_v = 0;
            decimales = 2;

            unidad_2 = "";
            equivalencia_2 = 1;
            formula = "";
            formula_cantidad = "";


            lleva_doble_unidad_medida = 0;
            equivalencia_stock_2 = 0;

            fijo = false;
            uuid_kit = "";
            uuid_codigo = "";
            cantidad_insumo = 0;
        }

        /**
         * Factor from the displayed sale unit to stock units. With equivale_v 12 and a double-unit
         * article whose equivalencia_stock_2 is 0.5 the factor is 6; without double unit, or with
         * a zero second factor, it is equivale_v unchanged.
         */
        double getEquivalencia() {
            double rta = equivale_v;

            if (lleva_doble_unidad_medida == 1 && equivalencia_stock_2 > 0) {
                rta *= equivalencia_stock_2;
            }

            return rta;
        }

        /**
         * Quantity in stock units, used for line totals and as gva03.cant_pedid. When the line
         * shows unidad_ve, cantidad 3 with factor 12 gives 36; when it shows unidad_med the amount
         * is returned as is.
         */
        double getCantidad() {
            double rta = cantidad;

            if (unidad_pan.equals(unidad_ve)) {
                rta = cantidad * getEquivalencia();
            }

            return rta;
        }

        /**
         * Builds HTML for the grid. With conf_kit it shows the bold amount and unit, plus the
         * formula in italics when the formula is not read as a number by Utiles.getNum. Otherwise
         * it shows the second unit only for lines in unidad_ve whose unidad_2 differs, with
         * equivalencia_2 not 1 and no double unit, e.g. cantidad 2 and equivalencia_2 2.5 give "5
         * unidad_2 [2*2.5]".
         */
        String getCantidadToString(boolean conf_kit) {
            String rta = "";

            if (conf_kit) {
                rta = "<b>" + Utiles.FormatoMoneda(cantidad, General.param.decimales_cnt) + "</b> " + unidad_pan;

                if (Utiles.getNum(getFormula()) == 0 && !getFormula().equals("")) {
                    rta += " <i>[" + getFormula() + "]</i>";
                }
            }
            else {
                if (unidad_ve.equals(unidad_2) || equivalencia_2 == 1
                        || lleva_doble_unidad_medida != 0
                        || !unidad_pan.equals(unidad_ve)) {
                    return rta;
                }

                rta = Utiles.FormatoMoneda(cantidad * equivalencia_2, General.param.decimales_cnt) + " " + unidad_2;
                rta += " <i>[" + Utiles.FormatoMoneda(cantidad, General.param.decimales_cnt) + "*" + Utiles.FormatoMoneda(equivalencia_2, General.param.decimales_cnt) + "]</i>";
            }

            return rta;
        }

        /**
         * Expression JEP evaluates for this line. Commas become dots so decimals parse; with a
         * template the typed formula replaces CANTIDAD, e.g. template "CANTIDAD*1,5" and formula
         * "2" give "2*1.5".
         */
        String getFormula() {
            String rta = formula.replace(',', '.');
            if (!formula_cantidad.equals("")) {
                rta = formula_cantidad.replace("CANTIDAD", formula).replace(',','.');
            }

            return rta;
        }

        /**
         * Zero or negative prices are ignored and keep the old price. Under a profile, "A" lifts a
         * price below list to the list price, "D" lowers one above it, "Z" always forces it, and
         * "J" or "U" reset it to the list price when outside the band; with list 100, cota_inf 10
         * and cota_sup 5 the band is 90 to 105 and 80 becomes 100, not 90.
         */
        public void setPrecio(double value) {
            if (value <= 0) { return; }

            // Valida segun el perfil
            if (General.usar_perfil) {
                double p_inf = precio_lista * (1 - cota_inf / 100);
                double p_sup = precio_lista * (1 + cota_sup / 100);

                if (control_precio.equals("A")
                        && value < precio_lista) {
                    value = precio_lista;
                }

                if (control_precio.equals("D")
                        && value > precio_lista) {
                    value = precio_lista;
                }

                if (control_precio.equals("Z")
                        && value != precio_lista) {
                    value = precio_lista;
                }

                if ((control_precio.equals("J") || control_precio.equals("U"))
                        && (value < p_inf || value > p_sup)) {
                    value = precio_lista;
                }
            }

            precio = value;
        }

        /**
         * Values outside 0 to 100 are ignored. The profile rules mirror setPrice against the
         * article discount, except "U", which checks absolute bounds ba_cot_inf and ba_cot_sup and
         * resets to the article discount when outside them.
         */
        public void setDescuento(double value) {
            if (value < 0 || value > 100) {
                return;
            }

            // Valida segun el perfil
            if (General.usar_perfil) {
                if (bonif_arti.equals("A")
                        && value < descuento_articulo) {
                    value = descuento_articulo;
                }

                if (bonif_arti.equals("D")
                        && value > descuento_articulo) {
                    value = descuento_articulo;
                }

                if (bonif_arti.equals("Z")
                        && value != descuento_articulo) {
                    value = descuento_articulo;
                }

                if (bonif_arti.equals("U")
                        && (value < ba_cot_inf || value > ba_cot_sup)) {
                    value = descuento_articulo;
                }
            }

            descuento = value;
        }
    }

    /**
     * renglones is the line limit of the talonario, 0 meaning no limit. TIPO_COMP is set by
     * setTitulo and drives titles, stock queries and the general discount. lista_incluye_iva and
     * lista_incluye_ii are 1 when list prices carry those taxes, so calculo divides them out.
     */
    static Spinner cboListaPrecio, cboDeposito, cboTransporte, spCondVta;
    static int renglones;
    static String TIPO_COMP = "PED";
    static int comp_stk, lista_incluye_iva, lista_incluye_ii;

    /**
     * Five legend texts, filled from profile defaults, then from a loaded order, then from the
     * edit fields just before saving.
     */
    static String[] leyenda = new String[5];

    /**
     * The three pages are inflated once in onCreate and handed out by MainPageAdapter.
     */
    private ViewPager viewPager;
    private ScrollView page1, page3;
    private RelativeLayout page2;

    static LinearLayout pnDescuento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedido_v2);

        Utiles.setActivityTitle(this, "Pedidos");

        etNombre = (TextView) findViewById(R.id.etNombre);
        etCantidad = (TextView) findViewById(R.id.etCantidad);
        etTotal = (TextView) findViewById(R.id.etTotal);
        etCondVta = (TextView) findViewById(R.id.etCondVta);

        // Datos del View Page
        page1 = (ScrollView) LayoutInflater.from(this).inflate(R.layout.pedido_datos, null);

        page2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pedido_detalle, null);

        page3 = (ScrollView) LayoutInflater.from(this).inflate(R.layout.pedido_leyendas, null);

        etTalonario = (TextView) page1.findViewById(R.id.etTalonario);
        edFecha = (EditText) page1.findViewById(R.id.edFecha);
        edFecha.setEnabled(false);

        pnDescuento = (LinearLayout) page1.findViewById(R.id.pnDescuento);
        edDescuento = (EditText) page1.findViewById(R.id.edDescuento);
        edDescuento.setEnabled(false);

        spCondVta = (Spinner) page1.findViewById(R.id.cboCondVta);
        // Utils.fillSpinner loads the rows as RegSpinner items; their key is what later code reads
        // as the selected code.
        Utils.fillSpinner(spCondVta, "select cond_vta, desc_cond from gva01 order by cond_vta", "");

        cboTransporte = (Spinner) page1.findViewById(R.id.cboTransporte);
        Utils.fillSpinner(cboTransporte, "select cod_transp, nombre_tra from gva24 order by cod_transp", "");

        cboDeposito = (Spinner) page1.findViewById(R.id.cboDeposito);
        Utils.fillSpinner(cboDeposito, "select cod_sucurs, nombre_suc from sta22 order by cod_sucurs", "");
        // Choosing a deposit different from cod_sucurs clears every line, including lines loaded
        // from an existing order, and recomputes the totals.
        cboDeposito.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3) {
                if (cboDeposito.getSelectedItem() != null) {
                    Log.e(TAG, "Cambio Deposito");

                    String sucursal = ((RegSpinner) cboDeposito.getSelectedItem()).key;

                    Utils.debug(TAG, "Deposito sele: " + sucursal);
                    Utils.debug(TAG, "Deposito cliente: " + cod_sucurs);

                    if (sucursal.equals(cod_sucurs) == false) {
                        rsData.clear();
                        calculo();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cboListaPrecio = (Spinner) page1.findViewById(R.id.cboListaPrecio);

        // Allowed price lists: the seller's comma-separated listas_vendedor (plus
        // General.lista_cliente when cod_client is "000000"), the client's gva14 list when
        // lista_precio_cliente is 1, and General.lista_cliente alone when nothing else was found.
        // For "1,3" the spinner query uses IN (1,3).
        List<String> lista = new ArrayList<>();

        if (General.param.listas_vendedor.equals("") == false) {
            String[] listas_vendedor = General.param.listas_vendedor.split(",");
            List<String> vendedor = Arrays.asList(listas_vendedor);
            lista.addAll(vendedor);

            if (General.cod_client.equals("000000")) {
                lista.add( String.valueOf(General.lista_cliente) );
            }
        }

        // Permite cargar la lista de precio asignada al cliente
        if (General.param.lista_precio_cliente == 1) {
            sql = "select DISTINCT nro_lista from gva14 where nro_lista > 0 and cod_client = '" + General.cod_client + "'";
            // The value read by Utils.maxCodigo is treated as the client's list; only a positive
            // one is added.
            nro_lista_cliente = Utils.maxCodigo(sql);

            if (nro_lista_cliente > 0) {
                lista.add( String.valueOf(nro_lista_cliente) );
            }
        }

        if (lista.size() == 0) {
            lista.add( String.valueOf(General.lista_cliente) );
        }

        String query = "select nro_de_lis, nombre_lis from gva10 where nro_de_lis in (" + TextUtils.join(",", lista) + ") order by nro_de_lis";
        Utils.fillSpinner(cboListaPrecio, query, "");

        // A different list clears all lines and stores the list in General.lista_cliente before
        // calculo, so calculo reads that list's gva10 row and agregarArticulo prices new lines
        // from it.
        cboListaPrecio.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3) {
                 if (cboListaPrecio.getSelectedItem() != null) {
                     int lista_sele = Integer.valueOf(((RegSpinner) cboListaPrecio.getSelectedItem()).key);
                     Utils.debug(TAG, "lista sele: " + lista_sele);
                     Utils.debug(TAG, "lista cliente: " + General.lista_cliente);

                     if (lista_sele != General.lista_cliente) {
                         rsData.clear();
                         General.lista_cliente = lista_sele;
                         calculo();
                     }
                 }
             }

             @Override
             public void onNothingSelected(AdapterView<?> parent) {
             }
        });


        btnAddA = (ImageButton) page2.findViewById(R.id.btnAddA);
        btnAddA.setOnClickListener(this);

        lvGrilla = (ListView) page2.findViewById(R.id.lvGridP);

        // A tap only marks the row; editing happens through the long-press context menu.
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });

        l1 = (EditText) page3.findViewById(R.id.edDlgL1);
        l2 = (EditText) page3.findViewById(R.id.edDlgL2);
        l3 = (EditText) page3.findViewById(R.id.edDlgL3);
        l4 = (EditText) page3.findViewById(R.id.edDlgL4);
        l5 = (EditText) page3.findViewById(R.id.edDlgL5);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new MainPageAdapter() );
        // With three pages and a limit of 3 every page stays attached, so the fields grabarDatos
        // reads are not removed while paging.
        viewPager.setOffscreenPageLimit(3);

        // A null bundle means a fresh start, which creates rsData and loads the order's lines; on
        // recreation the static rsData is kept and reused.
        iniciarPantalla( savedInstanceState == null );
    }

    @Override
    public void onClick(View view) {
        if (view == btnAddA)  {
            sql = "select count(*) as TT from gva14 where cod_client = '" + General.cod_client + "'";
            int cliente = Utils.maxCodigo(sql);

            if (cliente > 0 || General.cod_client.equals("000000")) {
                General.cod_deposi = "";

                if (General.remito == 1) {
                    General.cod_deposi = Utils.getDescripcion("select max(IFNULL(cod_deposi_stock,'')) as TT from sta11");
                }
                else {
                    if (cboDeposito.getSelectedItem() != null) {
                        General.cod_deposi = ((RegSpinner) cboDeposito.getSelectedItem()).key;
                    }
                }

                if (General.cod_deposi.equals(""))  { return; }

                Intent i = new Intent(this, SeleArticulos.class);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        else {
            if (rsData.size() <= 0) {
                super.onBackPressed();
            }
            else {
                new AlertDialog.Builder(this)
                        .setTitle("Mensaje")
                        .setMessage("¿Cancela edición de Comprobante?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result;

        if (requestCode == General.RC_BARCODE_CAPTURE && resultCode == CommonStatusCodes.SUCCESS && data != null) {
            Barcode barcode = data.getParcelableExtra("Barcode");
            String code = barcode.displayValue;

            ControlStockNegativo(context, code, 1, "1.0", false, "", 0);
        }

        // parseActivityResult yields null for results that are not its own, and those go to the
        // superclass.
        result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
            } else {
                Log.e("MAIN", result.getContents());   // Contenido del código leído
                String code = result.getContents();

                ControlStockNegativo(context, code, 1, "1.0", false, "", 0);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resets the screen: sets totals and defaults, reads the talonario, applies the profile, then
     * mostrarDatos loads General.nro_pedido. Profile defaults for transport, deposit and legends
     * are set first so a loaded order overrides them, and the spinners are positioned only after
     * loading.
     */
    public void iniciarPantalla(boolean iniciar_datos) {
        grabando_datos = false;

        lista_comp = new HashMap<>();
        lista_comp.put("PED", "PEDIDO");
        lista_comp.put("FAC", "COMPROBANTE");
        lista_comp.put("REM", "REMITO");
        lista_comp.put("COT", "COTIZACION");

        total = 0;
        total_iva = 0;
        total_ii = 0;
        cantidad = 0;

        fecha = Utiles.getCurrentDate();
        cod_transp = "";
        cod_sucurs = "";
        comp_stk = 0;

        etCantidad.setText("C: 0.00");
        etTotal.setText("T: 0.00");

        // When false the existing static rsData is kept and only a new adapter is bound to it.
        if (iniciar_datos) {
            rsData = new ArrayList<>();
        }

        selectedAdapter = new NTCustomAdapterPe(this, rsData);
        lvGrilla.setAdapter(selectedAdapter);
        registerForContextMenu(lvGrilla);

        edita_leyendas = true;
        leyenda[0] = leyenda[1] = leyenda[2] = leyenda[3] = leyenda[4] = "";

        etTalonario.setText("");

        String texto_talonario;

        // The talonario row depends on the type: COT for cotizaciones, REM for remitos, otherwise
        // the first PED or FAC row; nothing is shown when gva43 has no match.
        if (General.cotizacion == 1) {
            sql = "select talonario, comprob from gva43 where comprob = 'COT'";
        }
        else if (General.remito == 1) {
            sql = "select talonario, comprob from gva43 where comprob = 'REM'";
        }
        else {
            sql = "select talonario, comprob from gva43 where comprob in ( 'PED', 'FAC' )";
        }

        Cursor cursor = General.db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            texto_talonario = "Talonario " + cursor.getString(1) + " Nº " + cursor.getString(0);
            etTalonario.setText(texto_talonario);
        }

        cursor.close();

        // Validaciones de acuerdo al perfil del vendedor
        edita_precio = true;
        edita_cantidad = true;
        edita_descuento = true;

        unidad_hab = "V";
        unidad_ven = "E";

        // Profile codes: leyendas "S" makes legends editable; "M" in precio, cantidad or
        // bonif_arti locks that edit; "E" in fecha, cond_venta, transporte, deposito and
        // lista_prec enables those controls; bonific "M" or "O" locks the general discount field.
        if (General.usar_perfil) {
            leyenda[0] = General.perfil.getString("d_ley1");
            leyenda[1] = General.perfil.getString("d_ley2");
            leyenda[2] = General.perfil.getString("d_ley3");
            leyenda[3] = General.perfil.getString("d_ley4");
            leyenda[4] = General.perfil.getString("d_ley5");

            edita_leyendas = General.perfil.getString("leyendas").equals("S") ? true : false;
            edita_precio = General.perfil.getString("precio").equals("M") ? false : true;
            edita_cantidad = General.perfil.getString("cantidad").equals("M") ? false : true;
            edita_descuento = General.perfil.getString("bonif_arti").equals("M") ? false : true;

            control_precio = General.perfil.getString("precio");
            cota_inf = General.perfil.getDouble("cota_inf");
            cota_sup = General.perfil.getDouble("cota_sup");

            bonif_arti = General.perfil.getString("bonif_arti");
            ba_cot_inf = General.perfil.getDouble("ba_cot_inf");
            ba_cot_sup = General.perfil.getDouble("ba_cot_sup");

            bonific = General.perfil.getString("bonific");
            bonif_def = General.perfil.getString("bonif_def");
            d_bonific = General.perfil.getDouble("d_bonific");

            cod_transp = General.perfil.getString("d_transpor");
            cod_sucurs = General.perfil.getString("d_deposito");
            comp_stk = General.perfil.getInt("comp_stk");

            edFecha.setEnabled(General.perfil.getString("fecha").equals("E"));
            spCondVta.setEnabled(General.perfil.getString("cond_venta").equals("E"));
            spCondVta.setFocusable(General.perfil.getString("cond_venta").equals("E"));

            cboTransporte.setEnabled(General.perfil.getString("transporte").equals("E"));
            cboTransporte.setFocusable(General.perfil.getString("transporte").equals("E"));

            cboDeposito.setEnabled(General.perfil.getString("deposito").equals("E"));
            cboDeposito.setFocusable(General.perfil.getString("deposito").equals("E"));

            cboListaPrecio.setEnabled(General.perfil.getString("lista_prec").equals("E"));
            cboListaPrecio.setFocusable(General.perfil.getString("lista_prec").equals("E"));

            edDescuento.setEnabled(!General.perfil.getString("bonific").equals("M") &&
                    !General.perfil.getString("bonific").equals("O"));

            // getString may give null here, so the defaults "V" and "E" are restored.
            unidad_hab = General.perfil.getString("unidad_hab");
            if (unidad_hab == null) { unidad_hab = "V"; }

            unidad_ven = General.perfil.getString("unidad_ven");
            if (unidad_ven == null) { unidad_ven = "E"; }
        }

        l1.setEnabled(edita_leyendas);
        l2.setEnabled(edita_leyendas);
        l3.setEnabled(edita_leyendas);
        l4.setEnabled(edita_leyendas);
        l5.setEnabled(edita_leyendas);

        // Remitos always use sta11's largest cod_deposi_stock as deposit, overriding the profile
        // default.
        if (General.remito == 1) {
            sql = "select max(IFNULL(cod_deposi_stock,'')) as TT from sta11";
            cod_sucurs = Utils.getDescripcion(sql);
            Utils.debug("PEDIDOS", "cod_sucurs: " + cod_sucurs);
        }

        renglones = 0;

        // Line limit for the same document type as the talonario; it stays 0 when gva43 has no
        // row.
        sql = "select renglones, comprob from gva43";

        if (General.cotizacion == 1) {
            sql = sql + " where comprob = 'COT'";
        }
        else if (General.remito == 1) {
            sql = sql + " where comprob = 'REM'";
        }
        else {
            sql = sql + " where comprob in ( 'PED', 'FAC' )";
        }

        cursor = General.db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            renglones = cursor.getInt(0);
        }

        cursor.close();

        Utils.debug("PEDIDOS", "renglones: " + renglones);

        mostrarDatos(iniciar_datos);

        edFecha.setText(fecha);
        Utils.setSpinner(spCondVta, String.valueOf(General.cond_vta));
        Utils.setSpinner(cboTransporte, cod_transp);
        Utils.setSpinner(cboDeposito, cod_sucurs);
        Utils.setSpinner(cboListaPrecio, Integer.toString(General.lista_cliente));

        l1.setText(leyenda[0]);
        l2.setText(leyenda[1]);
        l3.setText(leyenda[2]);
        l4.setText(leyenda[3]);
        l5.setText(leyenda[4]);

        etNombre.setText("[" + General.cod_client + "] " + General.razon_soci);

        // The general discount starts at the client's gva14 porc_desc, or at d_bonific when
        // bonif_def is "O"; calculo may then adjust it.
        sql = "select porc_desc from gva14 where cod_client = '" + General.cod_client + "'";
        edDescuento.setText(Utiles.FormatoMoneda(Utils.maxCurCodigo(sql), 2));

        if (bonif_def.equals("O")) { // por opcion
            edDescuento.setText(Utiles.FormatoMoneda(d_bonific, 2));
        }

        // calculo reads TIPO_COMP before setTitulo updates it, so this pass uses the value left by
        // the last setTitulo, "PED" at first.
        calculo();
        setTitulo();

        // Only PED shows the general discount; for other types it is hidden and set to zero, and
        // that setText triggers calculo again through descuentoTextWatcher.
        if (TIPO_COMP.equals("PED") == false) {
            pnDescuento.setVisibility(View.GONE);
            edDescuento.setText(Utiles.FormatoMoneda(0, 2));
        }

        viewPager.setCurrentItem(0);

        Utiles.hideKeyboard(this);
    }

    private void setTitulo() {
        // The type follows General.cotizacion, then General.remito, otherwise the first PED or FAC
        // row of gva43. stock_positivo becomes 1 for REM and FAC, which turns on the stock limits
        // in agregarArticulo, setCantidad and sumarCantidad.
        TIPO_COMP = "PED";

        if (General.cotizacion == 1) {
            TIPO_COMP = "COT";
        }
        else if (General.remito == 1) {
            TIPO_COMP = "REM";
        }
        else {
            sql = "select comprob from gva43 where comprob in ( 'PED', 'FAC' )";
            Cursor cursor = General.db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                TIPO_COMP = cursor.getString(0);
            }

            cursor.close();
        }

        General.stock_positivo = (TIPO_COMP.equals("REM") || TIPO_COMP.equals("FAC")) ? 1 : 0;
        setTitle( lista_comp.get(TIPO_COMP) );
    }

    void editarPrecio() {
        // Does nothing when the profile locks prices, no row is selected or the row is a kit
        // component.
        if (edita_precio == false) { return; }

        final int pos = selectedAdapter.getSelectedPosition();
        if (pos == -1) { return; }

        if (rsData.get(pos).fijo) { return; }

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dlgcantidad, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);

        TextView texto = (TextView) promptsView.findViewById(R.id.edDlgTexto);
        texto.setText("Precio");

        final EditText userInput = (EditText) promptsView.findViewById(R.id.edDlgCantidad);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        userInput.setText( Double.toString( rsData.get(pos).precio ) );
        userInput.selectAll();

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The selection is read again when the button is pressed; the value then
                        // goes through setPrecio, so zero, negative or out-of-profile prices are
                        // ignored or replaced.
                        int pos = selectedAdapter.getSelectedPosition();
                        if (pos == -1) { return; }

                        double p_precio = Utiles.getNum(userInput.getText().toString());

                        rsData.get(pos).setPrecio(p_precio);
                        calculo();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void editarCantidad() {
        // Kit components cannot be edited here because their amount follows the parent.
        if (edita_cantidad == false) { return; }

        final int pos = selectedAdapter.getSelectedPosition();
        if (pos == -1) { return; }

        if (rsData.get(pos).fijo) { return; }

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dlgcantidad, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.edDlgCantidad);
        // Phone input allows characters such as * so an expression like "2*6" can be typed; the
        // field starts with the current formula text.
        userInput.setInputType(InputType.TYPE_CLASS_PHONE);
        userInput.setText( rsData.get(pos).formula );
        userInput.selectAll();

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        ControlCantidad( userInput.getText().toString() );
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Set after create so the editor action can dismiss the dialog; the send key and the Hecho
        // button both go through ControlCantidad.
        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    ControlCantidad( userInput.getText().toString() );
                    alertDialog.dismiss();
                    return true;
                }

                return false;
            }
        });

        alertDialog.show();
    }

    // Cambia unidad de venta
    void cambiarUnidadVenta() {
        if ( unidad_ven.equals("M") ) { return; }

        int pos = selectedAdapter.getSelectedPosition();
        if (pos == -1) { return; }

        if ( rsData.get(pos).unidad_pan.equals( rsData.get(pos).unidad_ve ) ) {
            rsData.get(pos).unidad_pan = rsData.get(pos).unidad_med;
        }
        else {
            rsData.get(pos).unidad_pan = rsData.get(pos).unidad_ve;
        }

        calculo();
    }

    /**
     * Same flow as editarPrecio, but the value goes through setDescuento, so values outside 0 to
     * 100 are ignored.
     */
    void editarDescuento() {
        if (edita_descuento == false) { return; }

        final int pos = selectedAdapter.getSelectedPosition();
        if (pos == -1) { return; }

        if (rsData.get(pos).fijo) { return; }

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dlgcantidad, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);

        TextView texto = (TextView) promptsView.findViewById(R.id.edDlgTexto);
        texto.setText("% Descuento");

        final EditText userInput = (EditText) promptsView.findViewById(R.id.edDlgCantidad);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        userInput.setText( Double.toString( rsData.get(pos).descuento ) );
        userInput.selectAll();

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        int pos = selectedAdapter.getSelectedPosition();
                        if (pos == -1) { return; }

                        double bonif = Utiles.getNum(userInput.getText().toString());
                        rsData.get(pos).setDescuento( bonif );
                        calculo();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Adds each sta03 component of an article as a fixed line linked to the parent by its
     * uuid_codigo. The amount is per-unit quantity times the parent amount, e.g. 0.5 per unit for
     * 4 units gives 2.0, also used as the formula text. Components bypass the stock dialog and
     * each one shows its own message.
     */
    public static void agregarFormula(Context context, String p_cod_articu, double cantidad, String uuid_codigo) {
        Cursor cursor;

        String query = "select * from sta03 where cod_articu = ? order by cod_insumo";
        cursor = General.db.rawQuery(query, new String[] { p_cod_articu });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String cod_articu = cursor.getString(cursor.getColumnIndex("cod_insumo"));
            double cant_unidad = cursor.getDouble(cursor.getColumnIndex("cantidad"));
            double cant_pedido = cant_unidad * cantidad;

            agregarArticulo(context, cod_articu, cant_pedido, cant_pedido + "", true, uuid_codigo, cant_unidad);
            cursor.moveToNext();
        }

        cursor.close();
    }

    // Control de stock negativo
    public static void ControlStockNegativo(Context context, String p_cod_articu, double cant_pedido, String formula, boolean fixed, String uuid_codigo, double cantidad_insumo) {
        Cursor cursor;

        if (TIPO_COMP.equals("PED") && General.param.control_stock_negativo_pedido != 0 ) {
            // cod_sucurs is overwritten with the spinner's deposit; with no deposit selected
            // nothing is added.
            cod_sucurs = "";

            if (cboDeposito.getSelectedItem() != null) {
                cod_sucurs = ((RegSpinner) cboDeposito.getSelectedItem()).key;
            }

            if (cod_sucurs.equals("")) { return; }

            String query;

            // The article is matched by code or by barcode, so scanned codes work; only the first
            // matching row is used, and no row means nothing is added.
            query = "select sta11.*," +
                    " IFNULL(sta19.cant_stock,0) - IFNULL(gva03.total,0) as saldo" +
                    " from sta11" +
                    "  left join (" +
                    "   select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
                    "   from gva03 " +
                    "    inner join gva21 on gva03.nro_pedido = gva21.nro_pedido" +
                    "  where gva21.t_comp = '" + TIPO_COMP + "'" +
                    "   group by gva03.cod_articu" +
                    "   ) as gva03 on gva03.cod_articu = sta11.cod_articu" +
                    "  left join sta19 on sta19.cod_articu = sta11.cod_articu and sta19.cod_deposi = '" + cod_sucurs + "'" +

                    " where sta11.cod_articu = ?" +
                    "  or sta11.cod_barra = ?";

            cursor = General.db.rawQuery(query, new String[] { p_cod_articu, p_cod_articu });
            if (cursor.moveToNext()) {
                String formula_cant = cursor.getString(cursor.getColumnIndex("formula_cantidad"));
                double cantidad_stock = cursor.getDouble(cursor.getColumnIndex("saldo"));
                double cantidad_necesaria = cant_pedido;

                if (formula_cant.equals("") == false) {
                    formula_cant = cursor.getString(cursor.getColumnIndex("formula_cantidad")).replace("CANTIDAD", formula);
                    formula_cant = formula_cant.replace(',', '.');

                    JEP jep = new JEP();
                    jep.parseExpression(formula_cant);
                    cantidad_necesaria = jep.getValue();

                }

                if (cantidad_necesaria > cantidad_stock) {
                    new AlertDialog.Builder(context)
                            .setTitle("Agregar Artículo")
                            .setMessage("No hay existencias para este artículo ¿Confirma?")
                            .setNegativeButton("No", null)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    agregarArticulo(context, p_cod_articu, cant_pedido, formula, fixed, uuid_codigo, cantidad_insumo);
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    agregarArticulo(context, p_cod_articu, cant_pedido, formula, fixed, uuid_codigo, cantidad_insumo);
                }
            }

            cursor.close();
            return;
        }

        agregarArticulo(context, p_cod_articu, cant_pedido, formula, fixed, uuid_codigo, cantidad_insumo);
    }

    /**
     * Adds one article by code or barcode, priced from gva17 for General.lista_cliente. Returns
     * true only when a line was created; calculo runs either way.
     */
    public static boolean agregarArticulo(Context context, String p_cod_articu, double cant_pedido, String formula, boolean fixed, String uuid_codigo, double cantidad_insumo){
        boolean rta = false;
        Cursor cursor;
        String query;

        // Here the balance is sta11.cantidad minus pending same-type quantities, not the
        // per-deposit sta19 figure used in ControlStockNegativo.
        query = "select sta11.*, gva17.precio, gva17.nro_de_lis," +
                " IFNULL(sta11.cantidad,0) - IFNULL(gva03.total,0) as saldo" +
                " from sta11 " +

                "  left join gva17 on sta11.cod_articu = gva17.cod_articu" +
                "   and gva17.nro_de_lis = " + General.lista_cliente +

                "  left join gva10 on gva17.nro_de_lis = gva10.nro_de_lis" +

                "  left join (" +
                "   select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
                "   from gva03 " +
                "    inner join gva21 on gva03.nro_pedido = gva21.nro_pedido" +
                "  where gva21.t_comp = '" + TIPO_COMP + "'" +
                "   group by gva03.cod_articu" +
                "   ) as gva03 on gva03.cod_articu = sta11.cod_articu" +

                " where sta11.cod_articu = ?" +
                "  or sta11.cod_barra = ?";

        cursor = General.db.rawQuery(query, new String[] { p_cod_articu, p_cod_articu });
        if (cursor.moveToNext()) {
            String   formula_cant  = cursor.getString(cursor.getColumnIndex("formula_cantidad"));

            // With a template, the requested amount is replaced by its value, e.g. template
            // "CANTIDAD*2" and formula "3" give 6.
            if (formula_cant.equals("") == false) {
                formula_cant = cursor.getString(cursor.getColumnIndex("formula_cantidad")).replace("CANTIDAD", formula);
                formula_cant = formula_cant.replace(',', '.');

                JEP jep = new JEP();
                jep.parseExpression(formula_cant);
                cant_pedido = jep.getValue();
            }

            // Stock limits apply only to remitos or when stock_positivo is 1; a zeroed amount
            // means no line is added.
            if (General.remito == 1 || General.stock_positivo == 1) {
                // Descarga Negativo en Stock
                String col = TIPO_COMP.equals("REM") ? "descarga_negativo_stock" : "descarga_negativo_ventas";
                boolean supera_saldo = cant_pedido > cursor.getDouble(cursor.getColumnIndex("saldo"));

                if (supera_saldo && cursor.getInt(cursor.getColumnIndex(col)) == 0) {
                    cant_pedido = 0;
                }

                // Validar que no supere la cantidad de renglones asignada del talonario
                if (renglones != 0 && rsData.size() >= renglones) {
                    // Cantidad de artículos supera la permitida
                    cant_pedido = 0;
                }

                // Fin Validación
            }

            if (cant_pedido > 0) {
                TempData tempData = new TempData();
                tempData.codigo = cursor.getString(cursor.getColumnIndex("cod_articu"));
                // A fresh uuid identifies this line so any kit components added below can point to
                // it.
                tempData.uuid_codigo = Utiles.getUUID();
                tempData.descripcion = cursor.getString(cursor.getColumnIndex("descripcio"));
                tempData.adicional = cursor.getString(cursor.getColumnIndex("desc_adic"));
                tempData.cantidad = cant_pedido;
                tempData.precio = 0;
                tempData.total = 0;
                tempData.formula = formula;
                tempData.fijo = fixed;

                // Components carry no price or discount and no template, so calculo keeps their
                // price at 0 and their amount as given.
                if (fixed == true && uuid_codigo.equals("") == false) {
                    tempData.precio_lista = 0;
                    tempData.descuento = 0;
                    tempData.descuento_articulo = 0;
                    tempData.formula_cantidad = "";
                    tempData.uuid_kit = uuid_codigo;
                    tempData.cantidad_insumo = cantidad_insumo;
                }
                else {
                    tempData.precio_lista = cursor.getDouble(cursor.getColumnIndex("precio"));
                    tempData.descuento = cursor.getDouble(cursor.getColumnIndex("descuento"));
                    tempData.descuento_articulo = cursor.getDouble(cursor.getColumnIndex("descuento"));
                    tempData.formula_cantidad = cursor.getString(cursor.getColumnIndex("formula_cantidad"));
                    tempData.cantidad_insumo = 0;
                }

                tempData.porc_iva = cursor.getDouble(cursor.getColumnIndex("porc_iva"));
                tempData.porc_ii = cursor.getDouble(cursor.getColumnIndex("porc_ii"));
                tempData.equivale_v = cursor.getDouble(cursor.getColumnIndex("equivale_v"));
                tempData.unidad_med = cursor.getString(cursor.getColumnIndex("unidad_med"));
                tempData.unidad_ve = cursor.getString(cursor.getColumnIndex("unidad_ve"));

                // The starting display unit follows the profile's unidad_hab.
                if (unidad_hab.equals("V")) {
                    tempData.unidad_pan = tempData.unidad_ve;
                }
                else {
                    tempData.unidad_pan = tempData.unidad_med;
                }

                tempData.decimales = lista_decimales;
                tempData.equivalencia_2 = cursor.getDouble(cursor.getColumnIndex("equivalencia_2"));
                tempData.unidad_2 = cursor.getString(cursor.getColumnIndex("unidad_2"));

                tempData.lleva_doble_unidad_medida = cursor.getInt(cursor.getColumnIndex("lleva_doble_unidad_medida"));
                tempData.equivalencia_stock_2 = cursor.getDouble(cursor.getColumnIndex("equivalencia_stock_2"));

                rsData.add(tempData);

                showMsg(context, "Artículos", "Se agregó " + cursor.getString(cursor.getColumnIndex("descripcio")));
                rta = true;

                // Kits expand only when param.kit is 1 and promo_menu is "P"; components use the
                // amount already computed from the template.
                if (General.param.kit == 1) {
                    // Si el producto es una formula agrego en detalle
                    if (cursor.getString(cursor.getColumnIndex("promo_menu")).equals("P")) {

                        agregarFormula(context, tempData.codigo, cant_pedido, tempData.uuid_codigo);
                    }
                }
            }
        }

        cursor.close();
        calculo();
        return  rta;
    }

    /**
     * One text line per gva01_det row: amount per installment is total times porc_monto divided by
     * cant_cuota and by 100, so total 1200 at 50% in 3 installments gives "3 x 200". It reads the
     * static total, so it must run after the totals are computed.
     */
    static String getDetalleCuotas(int p_cond_vta) {
        String rta = "";

        String query = "select *" +
                " from gva01_det" +
                " where cond_vta = " + p_cond_vta +
                " order by n_renglon, a_vencer";

        Cursor cursor = General.db.rawQuery(query, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            double porc_monto = cursor.getDouble(cursor.getColumnIndex("porc_monto"));
            int cant_cuota = cursor.getInt(cursor.getColumnIndex("cant_cuota"));

            double monto_cuota = total * (porc_monto / cant_cuota / 100);
            rta += (rta.equals("") ? "" : "\n") + cant_cuota + " x " + Utiles.FormatoMoneda(monto_cuota, General.param.decimales_tot);

            cursor.moveToNext();
        }

        cursor.close();

        return rta;
    }

    /**
     * Central recomputation: reads the list's tax flags, adjusts the general discount, prices and
     * totals every line, updates the footer, the grid and the installment text.
     */
    private static void calculo() {
        Cursor cursor;
        String query;

        // When the list has no gva10 row, decimals fall back to 2 while the two tax flags keep
        // their previous values.
        lista_decimales = 2;

        query = "select incluy_iva, incluy_imp, decimales, nombre_lis from gva10 where nro_de_lis = " + General.lista_cliente;
        cursor = General.db.rawQuery(query, null);
        if (cursor.moveToNext()) {
            lista_incluye_iva = cursor.getInt(0);
            lista_incluye_ii = cursor.getInt(1);
            lista_decimales = cursor.getInt(2);
        }

        cursor.close();

        total = 0;
        total_iva = 0;
        total_ii = 0;
        cantidad = 0;

        // TextWatcher
        edDescuento.removeTextChangedListener( descuentoTextWatcher );

        // For PED the typed general discount is checked against the client's: bonific "A" raises
        // it to at least the client's, "D" caps it, and a value outside 0 to 100 is replaced. With
        // the client at 10 and "A", a typed 5 becomes 10.00.
        if (TIPO_COMP.equals("PED")) {
            double p_actual = Utiles.getNum(edDescuento.getText().toString());
            query = "select porc_desc from gva14 where cod_client = '" + General.cod_client + "'";
            double p_cliente = Utils.maxCurCodigo(query);

            if (bonif_def.equals("O")) { // por opcion
                p_cliente = d_bonific;
            }

            if (bonific.equals("A") && p_actual < p_cliente) { p_actual = p_cliente; }
            if (bonific.equals("D") && p_actual > p_cliente) { p_actual = p_cliente; }
            if (p_actual < 0 || p_actual > 100) { p_actual = p_cliente; }

            if (p_actual != Utiles.getNum(edDescuento.getText().toString())) {
                edDescuento.setText( Utiles.FormatoMoneda(p_actual, 2) );
            }
        }

        double p_descuento = Utiles.getNum(edDescuento.getText().toString());

        for (int i = 0; i < rsData.size(); i++) {
            // A zero price takes the list price, which is how new, copied and component lines get
            // priced; components have list price 0 and stay at 0.
            if (rsData.get(i).precio == 0){
                rsData.get(i).precio = rsData.get(i).precio_lista;
            }

            double precio = rsData.get(i).precio;
            double p_iva  = (lista_incluye_iva == 1) ? rsData.get(i).porc_iva / 100 : 0;
            double p_ii   = (lista_incluye_ii == 1)  ? rsData.get(i).porc_ii / 100 : 0;

            // Taxes included in the list price are divided out, e.g. 121 with 21% IVA becomes 100.
            precio = precio / (1 + p_iva + p_ii);

            // Para artículos por gramos, etc
            JEP jep = new JEP();
            jep.parseExpression(rsData.get(i).getFormula());
            rsData.get(i).cantidad = jep.getValue();

            // Line values: net 100 with 10% discount gives 90; 2 stock units give 180; 21% IVA
            // adds 37.8, so the line total is 217.8.
            double p_precio = precio * (1 - rsData.get(i).descuento / 100);
            double p_total = rsData.get(i).getCantidad() * p_precio;
            double p_iva2 = rsData.get(i).porc_iva / 100 * p_total;
            double p_ii2 = rsData.get(i).porc_ii / 100 * p_total;

            rsData.get(i).precio_descuento = p_precio;
            rsData.get(i).total = p_total + p_iva2 + p_ii2;

            // Totales con el descuento general aplicado
            double p_neto = p_precio * (1 - p_descuento / 100) * rsData.get(i).getCantidad();
            double p_iva3 = rsData.get(i).porc_iva / 100 * p_neto;
            double p_ii3 = rsData.get(i).porc_ii / 100 * p_neto;

            total += p_neto + p_iva3 + p_ii3;
            cantidad += rsData.get(i).cantidad;

            total_iva += p_iva3;
            total_ii += p_ii3;
        }

        // Subtotal is total minus both taxes; all three use decimales_tot.
        String totales = "Subt.: " + Utiles.FormatoMoneda(total - (total_iva + total_ii), General.param.decimales_tot)
                + " - Imp.: " + Utiles.FormatoMoneda(total_iva + total_ii, General.param.decimales_tot)
                + " - <b>Total: " + Utiles.FormatoMoneda(total, General.param.decimales_tot) + "</b>";

        etTotal.setText(Html.fromHtml(totales));
        etCantidad.setText("Cantidad: " + Utiles.FormatoMoneda(cantidad, General.param.decimales_cnt));

        BaseAdapter adapter = (BaseAdapter) lvGrilla.getAdapter();
        adapter.notifyDataSetInvalidated();

        // Installments are recomputed here because they depend on the new total.
        if (spCondVta.getSelectedItem() != null) {
            int cond_vta = Utiles.getInt(((RegSpinner) spCondVta.getSelectedItem()).key);
            String cuotas = getDetalleCuotas(cond_vta);
            etCondVta.setText(cuotas);
        }

        // TextWatcher
        edDescuento.addTextChangedListener(descuentoTextWatcher);
    }

    /**
     * Evaluates a typed formula through the selected line's template, e.g. template "CANTIDAD*1,5"
     * with "4" evaluates "4*1.5" to 6; a position of -1 returns 0.
     */
    private double calcularFormula(int pos, String formula){
        double rta = 0;
        String formula_cant = "";

        if (pos == -1) { return rta; }

        formula_cant = rsData.get(pos).formula_cantidad;

        if (formula_cant.equals("")) {
            formula_cant = formula;
        }
        else {
            formula_cant = formula_cant.replace("CANTIDAD", formula);
        }

        formula_cant = formula_cant.replace(',', '.');

        JEP jep = new JEP();
        jep.parseExpression(formula_cant);
        rta = jep.getValue();

        return rta;
    }

    // Descarga Negativo en Stock
    private void ControlCantidad(final String formula){
        int pos = selectedAdapter.getSelectedPosition();
        if (pos == -1) { return; }

        if (TIPO_COMP.equals("PED") && General.param.control_stock_negativo_pedido != 0 ) {
            cod_sucurs = "";

            if (cboDeposito.getSelectedItem() != null) {
                cod_sucurs = ((RegSpinner) cboDeposito.getSelectedItem()).key;
            }

            if (cod_sucurs.equals("")) { return; }

            String query;

            query = "select IFNULL(sta19.cant_stock,0) - IFNULL(gva03.total,0) as saldo" +
                    " from sta11" +
                    "  left join (" +
                    "   select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
                    "   from gva03 " +
                    "    inner join gva21 on gva03.nro_pedido = gva21.nro_pedido" +
                    "   where gva21.t_comp = '" + TIPO_COMP + "'" +
                    "   group by gva03.cod_articu" +
                    "   ) as gva03 on gva03.cod_articu = sta11.cod_articu" +
                    "  left join sta19 on sta19.cod_articu = sta11.cod_articu and sta19.cod_deposi = '" + cod_sucurs + "'" +

                    " where sta11.cod_articu = '" + rsData.get(pos).codigo + "'";

            double cantidad_necesaria = calcularFormula(pos, formula);

            if (cantidad_necesaria > Utils.maxCurCodigo(query)) {

                new AlertDialog.Builder(context)
                        .setTitle("Agregar Artículo")
                        .setMessage("No hay existencias para este artículo ¿Confirma?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                setCantidad(formula);
                            }
                        })
                        .create()
                        .show();
            }
            else {
                setCantidad(formula);
            }

            return;
        }

        setCantidad(formula);
    }

    /**
     * Applies a new formula to the selected line. Against sta11's balance, for remitos or
     * stock_positivo, an excess becomes 0 unless the negative-stock flag is set, and a result of 0
     * or less leaves the line unchanged.
     */
    private void setCantidad(String formula) {
        int act_select_pos = selectedAdapter.getSelectedPosition();
        if (act_select_pos == -1) { return; }

        double cantidad = calcularFormula(act_select_pos, formula);

        String query = "select IFNULL(sta11.cantidad,0) - IFNULL(gva03.total,0) as saldo" +
                " from sta11 " +

                "  left join (" +
                "   select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
                "   from gva03 " +
                "    inner join gva21 on gva03.nro_pedido = gva21.nro_pedido" +
                "  where gva21.t_comp = '" + TIPO_COMP + "'" +
                "   group by gva03.cod_articu" +
                "   ) as gva03 on gva03.cod_articu = sta11.cod_articu" +

                " where sta11.cod_articu = '" + rsData.get(act_select_pos).codigo + "'";

        double cantidad_stock = Utils.maxCurCodigo(query);

        String col = TIPO_COMP.equals("REM") ? "descarga_negativo_stock" : "descarga_negativo_ventas";
        query = "select IFNULL(" + col + ",0) as stock_negativo" +
                " from sta11 " +
                " where cod_articu = '" + rsData.get(act_select_pos).codigo + "'";
        int stock_negativo = Utils.maxCodigo(query);

        if ( (General.remito == 1 || General.stock_positivo == 1) && cantidad > cantidad_stock) {
            if (stock_negativo == 0) {
                cantidad = 0;
            }
        }

        if (cantidad > 0) {
            rsData.get(act_select_pos).cantidad = cantidad;
            rsData.get(act_select_pos).formula = formula;

            // Se lo tengo que aplicar a sus hijos
            String uuid_codigo = rsData.get(act_select_pos).uuid_codigo;

            for (int i = 0; i < rsData.size(); i++) {
                if (rsData.get(i).fijo) {
                    if (rsData.get(i).uuid_kit.equals(uuid_codigo)) {
                        rsData.get(i).cantidad = rsData.get(i).cantidad_insumo * cantidad;
                        rsData.get(i).formula = "" + rsData.get(i).cantidad;
                    }
                }
            }

            calculo();
        }
    }

    // Suma uno respetando el control de stock
    private void sumarCantidad() {
        int act_select_pos = selectedAdapter.getSelectedPosition();
        if (act_select_pos == -1) { return; }

        String query = "select IFNULL(sta11.cantidad,0) - IFNULL(gva03.total,0) as saldo" +
                " from sta11 " +

                "  left join (" +
                "   select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
                "   from gva03 " +
                "    inner join gva21 on gva03.nro_pedido = gva21.nro_pedido" +
                "  where gva21.t_comp = '" + TIPO_COMP + "'" +
                "   group by gva03.cod_articu" +
                "   ) as gva03 on gva03.cod_articu = sta11.cod_articu" +

                " where sta11.cod_articu = '" + rsData.get(act_select_pos).codigo + "'";

        double cantidad_stock = Utils.maxCurCodigo(query);
        double cantidad = rsData.get(act_select_pos).cantidad;

        if (General.remito == 1 || General.stock_positivo == 1) {
            if (1 + cantidad <= cantidad_stock) {
                cantidad = cantidad + 1;
            }
        }
        else {
            cantidad = cantidad + 1;
        }

        rsData.get(act_select_pos).cantidad = cantidad;
        calculo();
    }

    /**
     * Subtracts one unit; a result of exactly 0 becomes 1, so a line at 1 stays at 1.
     */
    private void restarCantidad(){
        int act_select_pos = selectedAdapter.getSelectedPosition();
        if (act_select_pos == -1) { return; }

        double cantidad = rsData.get(act_select_pos).cantidad - 1;
        cantidad = (cantidad == 0) ? 1 : cantidad;

        rsData.get(act_select_pos).cantidad = cantidad;

        calculo();
    }

    /**
     * Loads the header of General.nro_pedido into the General fields and statics, including remito
     * and cotizacion, which setTitulo reads later. When cargar_renglones is true it also rebuilds
     * rsData from gva03. No header row leaves everything as iniciarPantalla set it.
     */
    private void mostrarDatos(boolean cargar_renglones) {
        Cursor cursor, detalle;
        sql = "select gva21.fecha_pedi, gva21.nro_pedido, gva21.cod_client," +
                " case when gva21.cod_client = '000000' then gva21.razon_soci else gva14.razon_soci end as razon_soci," +
                " case when gva21.cod_client = '000000' then gva21.domicilio else  gva14.domicilio end as domicilio," +
                " gva21.n_lista, gva21.cond_vta, gva21.remito, " +
                " leyenda_1, leyenda_2, leyenda_3, leyenda_4, leyenda_5, " +
                " cod_transp, cod_sucurs, comp_stk, t_comp, n_comp, cotizacion from gva21" +
                " left join gva14 on gva21.cod_client = gva14.cod_client" +
                " where gva21.nro_pedido = " + General.nro_pedido + " order by gva21.nro_pedido";

        Log.e("MAIN", sql);
        cursor = General.db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            General.cod_client = cursor.getString(2);
            General.razon_soci = cursor.getString(3);
            General.domicilio = cursor.getString(4);
            General.lista_cliente = cursor.getInt(5);
            General.cond_vta = cursor.getInt(6);
            General.remito = cursor.getInt(7);
            General.cotizacion = cursor.getInt(cursor.getColumnIndex("cotizacion"));

            // Columns are read by position, so these indexes must follow the order of the select
            // list above.
            String t_comp = cursor.getString(16);

            fecha = cursor.getString(0);
            cod_transp = cursor.getString(13);
            cod_sucurs = cursor.getString(14);
            comp_stk = cursor.getInt(15);

            leyenda[0] = cursor.getString(8);
            leyenda[1] = cursor.getString(9);
            leyenda[2] = cursor.getString(10);
            leyenda[3] = cursor.getString(11);
            leyenda[4] = cursor.getString(12);

            cursor.close();

            // cant_pedid divided by can_equi_v turns saved stock units back into displayed units;
            // lines saved in unidad_med have can_equi_v 1 and are unchanged.
            sql =  "select gva03.cod_articu, IFNULL(sta11.descripcio,'sin_descripcion') as descripcio," +
                    " sta11.desc_adic, sta11.porc_iva, sta11.porc_ii, " +
                    " gva03.can_equi_v, sta11.unidad_ve, gva03.precio, gva03.cant_pedid, gva03.descuento," +
                    " ( gva03.cant_pedid / gva03.can_equi_v ) as cantidad," +
                    " sta11.unidad_2, sta11.equivalencia_2, gva03.n_renglon, sta11.formula_cantidad," +
                    " IFNULL(gva17.precio,0) as precio_lista, IFNULL(sta11.descuento,0) as descuento_articulo, " +
                    " IFNULL(sta11.lleva_doble_unidad_medida,0) as lleva_doble_unidad_medida, IFNULL(sta11.equivalencia_stock_2,0) as equivalencia_stock_2, " +
                    " gva03.uuid_codigo, gva03.uuid_kit, gva03.cantidad_insumo, " +
                    " IFNULL(gva03.unidad_medida_seleccionada,'V') as unidad_medida_seleccionada, sta11.unidad_med" +

                    " from gva03" +
                    " inner join sta11 on gva03.cod_articu = sta11.cod_articu" +
                    " left join gva17 on gva03.cod_articu = gva17.cod_articu" +
                    " and gva17.nro_de_lis = " + General.lista_cliente +
                    " where gva03.nro_pedido = " + General.nro_pedido + " order by gva03.n_renglon";

            detalle = General.db.rawQuery(sql, null);
            detalle.moveToFirst();
            // after a rotation rsData still holds the lines, so they are not loaded again
            while (cargar_renglones && detalle.isAfterLast() == false) {
                TempData tempData = new TempData();

                tempData.codigo = detalle.getString(detalle.getColumnIndex("cod_articu"));
                tempData.descripcion = detalle.getString(detalle.getColumnIndex("descripcio"));
                tempData.adicional = detalle.getString(detalle.getColumnIndex("desc_adic"));

                tempData.precio_lista = detalle.getDouble(detalle.getColumnIndex("precio_lista"));

                // When copying, prices are zeroed so calculo takes current list prices.
                if (General.copiar_pedido) {
                    tempData.precio = 0;
                }
                else {
                    tempData.precio = detalle.getDouble(detalle.getColumnIndex("precio"));
                }

                tempData.cantidad = detalle.getDouble(detalle.getColumnIndex("cantidad"));
                tempData.descuento = detalle.getDouble(detalle.getColumnIndex("descuento"));
                tempData.descuento_articulo = detalle.getDouble(detalle.getColumnIndex("descuento_articulo"));
                tempData.total = 0;
                tempData.porc_iva = detalle.getDouble(detalle.getColumnIndex("porc_iva"));
                tempData.porc_ii = detalle.getDouble(detalle.getColumnIndex("porc_ii"));
                tempData.equivale_v = detalle.getDouble(detalle.getColumnIndex("can_equi_v"));
                tempData.unidad_ve = detalle.getString(detalle.getColumnIndex("unidad_ve"));
                tempData.decimales = lista_decimales;
                tempData.equivalencia_2 = detalle.getDouble(detalle.getColumnIndex("equivalencia_2"));
                tempData.unidad_2 = detalle.getString(detalle.getColumnIndex("unidad_2"));
                tempData.formula_cantidad = detalle.getString(detalle.getColumnIndex("formula_cantidad"));

                tempData.lleva_doble_unidad_medida = detalle.getInt(detalle.getColumnIndex("lleva_doble_unidad_medida"));
                tempData.equivalencia_stock_2 = detalle.getDouble(detalle.getColumnIndex("equivalencia_stock_2"));

                // This undoes the second factor from getEquivalencia: saved 18 with can_equi_v 12
                // gives 1.5, then divided by 0.5 gives back 3.
                if (tempData.lleva_doble_unidad_medida == 1 && tempData.equivalencia_stock_2 > 0) {
                    tempData.cantidad = tempData.cantidad / tempData.equivalencia_stock_2;
                }

                tempData.unidad_med = detalle.getString(detalle.getColumnIndex("unidad_med"));

                String unidad_seleccionada = detalle.getString(detalle.getColumnIndex("unidad_medida_seleccionada"));

                // Only "V" restores unidad_ve; any other saved value shows unidad_med.
                if (unidad_seleccionada.equals("V")) {
                    tempData.unidad_pan = tempData.unidad_ve;
                }
                else {
                    tempData.unidad_pan = tempData.unidad_med;
                }

                // A text formula saved in gva45, keyed by t_comp, the order number as n_comp and
                // the line number, is restored; otherwise the formula is the number itself, such
                // as "3.0".
                sql = "select desc " +
                        " from gva45 " +
                        " where t_comp = '" + t_comp + "'" +
                        " and n_comp = '" + General.nro_pedido + "' " +
                        " and n_renglon = " + detalle.getString(detalle.getColumnIndex("n_renglon"));

                tempData.formula = Utils.getDescripcion(sql);

                if (tempData.formula.equals("")) {
                    tempData.formula = String.valueOf(tempData.cantidad);
                }

                tempData.uuid_codigo = detalle.getString(detalle.getColumnIndex("uuid_codigo"));
                tempData.uuid_kit = detalle.getString(detalle.getColumnIndex("uuid_kit"));
                tempData.cantidad_insumo = detalle.getDouble(detalle.getColumnIndex("cantidad_insumo"));
                // A nonempty uuid_kit marks a component, which then loses price, discount and
                // template like newly added components.
                tempData.fijo = (tempData.uuid_kit.equals("") == false) ? true : false;

                if (tempData.fijo) {
                    tempData.precio = 0;
                    tempData.precio_lista = 0;
                    tempData.descuento = 0;
                    tempData.descuento_articulo = 0;
                    tempData.formula_cantidad = "";
                }

                rsData.add(tempData);
                Log.e("MAIN", "Agregando artículo: " + tempData.codigo);
                detalle.moveToNext();
            }

            detalle.close();

            calculo();

            // Copying drops the number so the next save creates a new order.
            if (General.copiar_pedido) {
                General.nro_pedido = 0;
            }
        }
        else {
            cursor.close();
        }
    }

    /**
     * The text must start with the fixed prefix and be longer than it; otherwise the field is
     * reset to the prefix and false is returned. An empty prefix accepts any text; with prefix
     * "OC:" the text "OC:" fails.
     */
    private boolean controlLeyenda(String leyenda_fija, EditText edText) {
        boolean rta = true;

        String prefijo = leyenda_fija.trim();
        String texto = edText.getText().toString().trim();

        if (prefijo.equals("") == false) {
            if (prefijo.length() <= 0 || texto.length() <= prefijo.length() || texto.contains(prefijo) == false || texto.startsWith(prefijo) == false) {
                rta = false;
            }
        }

        if (rta == false) {
            edText.setText(prefijo);
        }

        return rta;
    }

    /**
     * Validates, then writes the whole document. Each failed check shows a message, usually moves
     * to the relevant page and returns false before anything is written.
     */
    private boolean grabarDatos() {
        if (grabando_datos) { return false; }

        Cursor cursor;
        fecha = edFecha.getText().toString();

        General.cond_vta = 0;

        if (spCondVta.getSelectedItem() != null) {
            General.cond_vta = Utiles.getInt(((RegSpinner) spCondVta.getSelectedItem()).key);
        }

        // A condition key of 0, or no selection, is rejected.
        if (General.cond_vta == 0) {
            Utiles.showMessage(this, "Condición de Venta Inválida");

            viewPager.setCurrentItem(0);
            return false;
        }

        cod_transp = "";
        if (cboTransporte.getSelectedItem() != null) {
            cod_transp = ((RegSpinner) cboTransporte.getSelectedItem()).key;
        }

        cod_sucurs = "";
        if (cboDeposito.getSelectedItem() != null) {
            cod_sucurs = ((RegSpinner) cboDeposito.getSelectedItem()).key;
        }

        leyenda[0] = l1.getText().toString();
        leyenda[1] = l2.getText().toString();
        leyenda[2] = l3.getText().toString();
        leyenda[3] = l4.getText().toString();
        leyenda[4] = l5.getText().toString();

        sql = "select count(*) as TT from gva14 where cod_client = '" + General.cod_client + "'";
        int cliente = Utils.maxCodigo(sql);

        // Client "000000" skips the gva14 existence check.
        if (General.cod_client.equals("000000") == false) {
            if (cliente == 0) {
                Utiles.showMessage(this, "Código de cliente inválido");
                return false;
            }
        }

        if (Utiles.isDate(fecha) == false) {
            Utiles.showMessage(this, "Fecha Inválida");

            viewPager.setCurrentItem(0);
            return false;
        }

        if (rsData.size() <= 0) {
            Utiles.showMessage(this, "No hay artículos cargados");

            viewPager.setCurrentItem(1);
            return false;
        }

        sql = "select count(*) as TT from gva23 where cod_vended = '" + General.param.cod_vended + "'";
        if (Utils.maxCodigo(sql) == 0) {
            Utiles.showMessage(this, "Código de Vendedor inválido: " + General.param.cod_vended);
            return false;
        }

        // Condición de venta de contado
        boolean cash = false;

        sql = "select count(*) as tt from gva01 where contado ='S' and cond_vta = " + General.cond_vta;
        cash = Utils.maxCodigo(sql) > 0;

        // For non-cotización, non-cash sales with dias_ctacte above 0, any ctacte due date older
        // than today minus that many days blocks saving; with 30 days, a due date 31 days ago
        // blocks. Dates without "-" are skipped, and unparsable ones are logged and skipped.
        if (General.cotizacion != 1 && cash == false) {
            int dias = 0;

            sql = "select dias_ctacte from gva14 where cod_client = '" + General.cod_client + "'";
            dias = Utils.maxCodigo(sql);

            if (dias > 0) {
                boolean grabar = true;

                Date mifecha = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(mifecha);
                cal.add(Calendar.DATE, dias * -1);
                mifecha = cal.getTime();

                sql = "select *" +
                        " from ctacte" +
                        " where cod_client = '" + General.cod_client + "'" +
                        " order by t_comp, n_comp, fecha_vto";

                cursor = General.db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        String f_vto = cursor.getString(cursor.getColumnIndex("fecha_vto"));
                        String s_pattern = "yyyy-MM-dd HH:mm:ss";

                        if (f_vto.length() > 0 && f_vto.contains("-")) {
                            SimpleDateFormat pattern = new SimpleDateFormat(s_pattern, Locale.US);

                            Date fvto = pattern.parse(f_vto);

                            if (fvto.before(mifecha) == true) {
                                grabar = false;
                                Utiles.showMessage(this, "Cliente con Deuda Pendiente. Se permite solo Contado");
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                        Utils.debug(TAG, e.getMessage());
                    }
                }

                cursor.close();

                if (grabar == false) { return false; }
            }
        }

        // Switch indica si se debe validar los límites de crédito
        if (General.cotizacion != 1 && General.remito != 1 && General.cod_client.equals("000000") == false) {
            if (General.param.valida_limite_credito_pedido == 1) {
                if (cash == false && General.cotizacion != 1) {
                    double cupo_credi = 0;
                    double saldo_cc = 0;

                    // cupo_credi here holds gva14's cupo_credi minus saldo_cc, and saldo_cc
                    // becomes the sum of this client's other open pedidos; with 5000 available,
                    // 3000 pending and a total of 2500 saving is blocked.
                    sql = "select ( cupo_credi - saldo_cc ) as saldo" +
                            " from gva14" +
                            " where cod_client = '" + General.cod_client + "'";

                    cupo_credi = Utils.maxCurCodigo(sql);

                    sql = "select sum( total_pedi ) as saldo " +

                            " from gva21 " +
                            " where remito = 0 " +
                            "  and cotizacion = 0" +
                            "  and estado = 0 " +
                            "  and nro_pedido <> " + General.nro_pedido +
                            "  and cod_client = '" + General.cod_client + "'";

                    saldo_cc = Utils.maxCurCodigo(sql);

                    if (saldo_cc + total > cupo_credi) {
                        Utiles.showMessage(this, "El total del pedido supera el límite de crédito del cliente" +
                                "\nLímite de Crédito: " + Utiles.FormatoMoneda(cupo_credi, General.param.decimales_tot) +
                                "\nDisponible: " + Utiles.FormatoMoneda(cupo_credi - saldo_cc, General.param.decimales_tot));

                        return false;
                    }
                }
            }
        }
        // Fin validación de límites de crédito

        double p_descuento = Utiles.getNum(edDescuento.getText().toString());

        // Set before any write, so a repeated save request returns false until iniciarPantalla
        // clears it.
        grabando_datos = true;

        // A new order takes the largest nro_pedido plus one; an empty table gives a null maximum,
        // read as 0, so the first order is 1.
        if (General.nro_pedido == 0) {
            General.nro_pedido = 1;

            sql = "select max(CAST(nro_pedido as integer)) as numero from gva21";
            cursor = General.db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                General.nro_pedido = cursor.getInt(0) + 1;
            }

            cursor.close();
        }

        int p_talonario = 0;
        String t_comp = (General.remito == 1 ? "REM" : "PED");
        String n_comp = "";

        if (General.cotizacion == 1) {
            t_comp = "COT";
        }

        // An order already saved keeps its talonario, type and document number.
        sql = "select talon_ped, t_comp, n_comp" +
                " from gva21 " +
                " where nro_pedido = " + General.nro_pedido;

        cursor = General.db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            p_talonario = cursor.getInt(0);
            t_comp = cursor.getString(1);
            n_comp = cursor.getString(2);
        }

        cursor.close();

        if (n_comp.equals("")) {
            sql = "select talonario, tipo, sucursal, proximo, comprob from gva43";
            if (General.cotizacion == 1) {
                sql = sql + " where comprob = 'COT'";
            }
            else if (General.remito == 1) {
                sql = sql + " where comprob = 'REM'";
            }
            else {
                sql = sql + " where comprob in ( 'PED', 'FAC' )";
            }

            cursor = General.db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                p_talonario = cursor.getInt(0);
                t_comp = cursor.getString(4);
                String letra = cursor.getString(1).trim();


                if (letra.length() == 0) {
                    letra = " ";
                }

                // Document number: letter (a space when blank), branch and the next number padded
                // to eight digits, so "A", "0001" and 42 give "A000100000042"; proximo is then
                // advanced.
                n_comp = letra + cursor.getString(2) + String.format("%08d", cursor.getInt(3));
                sql = "update gva43 set proximo = proximo + 1 where talonario = " + p_talonario;
                General.db.execSQL(sql);
            }

            cursor.close();
        }

        if (General.nro_pedido > 0) {
            // Saving rewrites the order: header, lines, formula texts and signature rows are
            // deleted and inserted again under the same number.
            General.db.execSQL("delete from gva21" +
                    " where nro_pedido = " + General.nro_pedido);

            General.db.execSQL("delete from gva03" +
                    " where nro_pedido = " + General.nro_pedido);

            // n_comp here is the internal order number as text, the same key mostrarDatos uses to
            // read formulas back.
            General.db.execSQL("delete from gva45" +
                    " where t_comp = '" + t_comp + "'" +
                    " and n_comp = '" + General.nro_pedido + "'");

            General.db.execSQL("delete from gva21_da" +
                    " where nro_pedido = " + General.nro_pedido);

            sql = "insert into gva21 (" +
                    "  cod_client, cod_vended, cond_vta, fecha_pedi, n_lista, nro_pedido, remito, cotizacion, cod_transp, cod_sucurs, " +
                    "  comp_stk, porc_desc, talon_ped, t_comp, n_comp, total_pedi, " +
                    "  razon_soci, domicilio, c_postal, localidad, cod_provin, e_mail, tipo_doc, n_cuit, iva_d, iva_l, telefono_1, telefono_2, " +
                    "  estado, hora " +
                    ") values ( " +
                    "'" + General.cod_client + "' , " +
                    "'" + General.param.cod_vended + "' , " +
                    General.cond_vta + " , " +
                    "'" + fecha + "' , " +
                    General.lista_cliente + " , " +
                    General.nro_pedido + " , " +
                    General.remito + " , " +
                    General.cotizacion + " , " +
                    "'" + cod_transp + "' , " +
                    "'" + cod_sucurs + "' , " +
                    comp_stk + " , " +
                    p_descuento + " , " +
                    p_talonario + " , " +
                    "'" + t_comp + "' , " +
                    "'" + n_comp + "' , " +
                    total + " , " +

                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , " +

                    " 0 , " +
                    "'" + Utiles.getCurrentHour() + "'" +
                    ")";

            // The twelve placeholders take the customer snapshot from General.gva38 in the order
            // of the column list.
            General.db.execSQL(sql, new Object[] { General.gva38.razon_soci, General.gva38.domicilio, General.gva38.c_postal,
                    General.gva38.localidad, General.gva38.cod_provin, General.gva38.e_mail, General.gva38.tipo_doc,
                    General.gva38.n_cuit, General.gva38.iva_d, General.gva38.iva_l, General.gva38.telefono_1, General.gva38.telefono_2 });

            // Grabo las leyendas
            sql = "update gva21 set leyenda_1 = ?, leyenda_2 = ?, leyenda_3 = ?, leyenda_4 = ?, leyenda_5 = ?" +
                    " where nro_pedido = " + General.nro_pedido;
            General.db.execSQL(sql, new Object[] { leyenda[0], leyenda[1], leyenda[2], leyenda[3], leyenda[4] });

            // Lines are saved in list order with n_renglon i+1, which is also the number component
            // rows use to point at their parent.
            for (int i = 0; i < rsData.size(); i++) {
                double iprecio = rsData.get(i).precio;
                double p_cantidad = rsData.get(i).getCantidad();
                String icodigo = rsData.get(i).codigo;
                double p_descarticulo = rsData.get(i).descuento;

                String uuid_codigo = rsData.get(i).uuid_codigo;
                String uuid_kit = rsData.get(i).uuid_kit;
                String cod_art_kit = "";
                int renglon_padre = 0;
                double cantidad_insumo = rsData.get(i).cantidad_insumo;

                sql = "select count(*) as TT from sta03 where cod_articu = '" + icodigo + "'";
                // An article with sta03 rows is saved as a kit parent; a component looks up the
                // line whose uuid_codigo matches its uuid_kit and stores that line's number as
                // rengl_padr.
                int es_padre = Utils.maxCodigo(sql);

                if (es_padre > 0) {
                    cod_art_kit = icodigo;
                    renglon_padre = 0;
                }
                else {
                    if (rsData.get(i).fijo && rsData.get(i).uuid_kit.equals("") == false) {
                        for (int j = 0; j < rsData.size(); j++) {
                            if (rsData.get(i).uuid_kit.equals( rsData.get(j).uuid_codigo) ) {
                                cod_art_kit = rsData.get(j).codigo;
                                renglon_padre = j + 1;
                            }
                        }
                    }
                }

                double equivale_v;

                // can_equi_v is equivale_v only for lines shown in unidad_ve and 1 otherwise,
                // matching what mostrarDatos divides by; the saved unit flag is "V" or "P".
                if (rsData.get(i).unidad_pan.equals( rsData.get(i).unidad_ve )) {
                    equivale_v = rsData.get(i).equivale_v;
                }
                else {
                    equivale_v = 1;
                }

                String unidad_seleccionada = ( rsData.get(i).unidad_pan.equals( rsData.get(i).unidad_ve )) ? "V" : "P";

                sql = "insert into gva03 (" +
                        " can_equi_v, cant_pedid, cod_articu, descuento, n_renglon, nro_pedido, precio, " +
                        " cod_articu_kit, rengl_padr, uuid_codigo, uuid_kit, cantidad_insumo, unidad_medida_seleccionada, " +
                        " talon_ped, estado" +
                        ") values ( " +
                        equivale_v + " , " +
                        p_cantidad + " , " +
                        "'" + icodigo + "' , " +
                        p_descarticulo + " , " +
                        (i + 1) + " , " +
                        General.nro_pedido + " , " +
                        iprecio + " , " +

                        "'" + cod_art_kit + "' , " +
                        renglon_padre + " , " +
                        "'" + uuid_codigo + "' , " +
                        "'" + uuid_kit + "' , " +
                        cantidad_insumo + " , " +
                        "'" + unidad_seleccionada + "' , " +

                        "0, 0 )";

                General.db.execSQL(sql);

                // A gva45 row is written only for formulas Utils.getNum reads as 0, holding the
                // typed text in desc and the substituted expression in desc_adic.
                double xcantidad = Utiles.getNum(rsData.get(i).getFormula());

                if (xcantidad == 0 && rsData.get(i).formula.equals("") == false) {
                    sql = "insert into gva45 ( " +
                            "  t_comp, n_comp, talonario, n_renglon, desc, desc_adic, estado" +
                            ") values ( " +
                            "'" + t_comp + "' , " +
                            "'" + General.nro_pedido + "' , " +
                            "0 , " +
                            (i + 1) + " , " +
                            "'" + rsData.get(i).formula + "' , " +
                            "'" + rsData.get(i).getFormula() + "' , " +
                            "0 )";

                    General.db.execSQL(sql);
                }
            }

            // Firma digital
            sql = "insert into gva21_da ( nro_pedido, firma, longitud, latitud ) values ( ?, ?, ?, ?)";
            SQLiteStatement insert = General.db.compileStatement(sql);
            insert.clearBindings();
            insert.bindLong(1, General.nro_pedido);

            if (General.param.exige_firma == 1) {
                insert.bindString(2, Base64.encodeToString(General.firma, Base64.DEFAULT));
            }
            else {
                insert.bindString(2, "");
            }

            insert.bindDouble(3, Main.loc_point.longitude);
            insert.bindDouble(4, Main.loc_point.latitude);

            insert.executeInsert();
            insert.close();
            // Fin Firma Digital

            if (General.param.sync_pedidos_auto == 1) {
                // The number is copied before the thread starts because General.nro_pedido is
                // reset to 0 below; the thread reports through handler with PEDIDO_OK or
                // PEDIDO_ERROR.
                final int nro_pedido_auto = General.nro_pedido;

                Thread t = new Thread() {
                    @Override
                    public void run() {

                        ExportarPedidos exportar =  new ExportarPedidos(context);
                        boolean rta = exportar.grabarDatos(nro_pedido_auto);

                        if (rta) {
                            handler.sendEmptyMessage(General.PEDIDO_OK);
                        }
                        else {
                            handler.sendEmptyMessage(General.PEDIDO_ERROR);
                        }
                    }
                };

                t.start();
            }
            else {
                Utiles.showMessage(this, "Se grabó " + lista_comp.get(TIPO_COMP) + " " + n_comp);
            }

            // Imprimir
            if (General.remito == 1 || ( General.param.printer_model.equals("1") && General.printer_bt.isConnected() ) || ( General.param.printer_ip.equals("") == false && General.param.printer_port > 0 )) {
                General.imprimirPedido(General.nro_pedido, context);
            }

            if (General.cotizacion == 1) {
                General.pdfPedido(General.nro_pedido, this);
            }

            // Clearing the number makes the next save start a new order.
            General.nro_pedido = 0;

            return true;
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvGridP) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            selectedAdapter.setSelectedPosition(info.position);

            int act_select_pos = selectedAdapter.getSelectedPosition();

            if (act_select_pos != -1) {
                menu.setHeaderTitle( rsData.get(act_select_pos).descripcion );
            }

            String[] menuItems = getResources().getStringArray(R.array.menu_pedido);

            for (int i = 0; i < menuItems.length; i++) {
                menu.add(0, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        switch (menuItemIndex) {
            case 0:
                editarPrecio();
                break;

            case 1:
                editarCantidad();
                break;

            case 2:
                editarDescuento();
                break;

            case 3:
                cambiarUnidadVenta();
                break;

            case 4:     //borrar
                int act_select_pos = selectedAdapter.getSelectedPosition();
                if (act_select_pos == -1) { return true; }

                // Components cannot be removed on their own; removing a line also removes every
                // fixed line whose uuid_kit matches its uuid.
                if (rsData.get(act_select_pos).fijo) { return true; }

                String uuid_codigo = rsData.get(act_select_pos).uuid_codigo;

                rsData.remove(act_select_pos);

                // Borrar los artículos que se insertaron
                int i = 0;
                // The index moves on only when nothing was removed, because a removal shifts the
                // next line into the same index.
                while (i < rsData.size()) {
                    if (rsData.get(i).fijo) {
                        if (rsData.get(i).uuid_kit.equals( uuid_codigo )){
                            rsData.remove(i);
                        }
                        else {
                            i++;
                        }
                    }
                    else {
                        i++;
                    }
                }

                NTCustomAdapterPe adapter = (NTCustomAdapterPe) lvGrilla.getAdapter();
                adapter.setSelectedPosition(-1);
                calculo();
                break;

            case 5:
                // Starts over with a fresh rsData and reloads General.nro_pedido.
                iniciarPantalla(true);
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pedido_menu, menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // With signatures required, General.getFirma answers through handler, which saves
                // on FIRMA_OK; otherwise the save runs here, and a successful save resets the
                // screen.
                if (General.param.exige_firma == 1) {
                    General.getFirma(handler, this);
                }
                else if (grabarDatos()) {
                    iniciarPantalla(true);
                }

                return true;

            case R.id.action_previous:
                if ( viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem( viewPager.getCurrentItem() - 1 );
                }

                return true;

            case R.id.action_next:
                int pages = viewPager.getAdapter().getCount();

                // Moves forward one page while the current page index is below the page count.
                if ( viewPager.getCurrentItem() < pages) {
                    viewPager.setCurrentItem( viewPager.getCurrentItem() + 1 );
                }

                return true;

            case R.id.action_camera:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
                return true;

            default:
                return true;
        }
    }

    /**
     * Vibrates for 300 ms and shows a dialog that a Timer dismisses after one second, then stops
     * the timer.
     */
    static void showMsg(Context context, String titulo, String msg) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);

        // {al dar Agregar un articulo} = informo al usuario
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(msg);
        builder.setCancelable(true);

        final AlertDialog dlg = builder.create();
        dlg.show();

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                dlg.dismiss(); // when the task active then close the dialog
                t.cancel(); // also stop the timer thread
            }
        }, 1000); // after 1 second (or 1000 miliseconds), the task will be active.
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Created with the activity, so messages from the export thread are handled on the thread that
     * created the activity. Sync results only show a message; signature results decide whether
     * grabarDatos runs.
     */
    Handler handler = new Handler( new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case General.PEDIDO_OK:
                case General.PEDIDO_ERROR:
                    String rta = (msg.what == General.PEDIDO_OK) ? "Se sincronizó correctamente " + lista_comp.get(Pedido.TIPO_COMP) + " Nº " + General.last_comp : "Error al sincronizar.\nSe grabó " + lista_comp.get(Pedido.TIPO_COMP) + " localmente";
                    Utiles.showMessage(context, rta );
                    break;

                case General.FIRMA_OK:
                case General.FIRMA_ERROR:
                    if (msg.what == General.FIRMA_OK) {
                        if (grabarDatos()) {
                            iniciarPantalla(true);
                        }
                    }
                    else {
                        Utiles.showMessage(context, "Firma Incorrecta.\nDebe ingresar su firma");
                    }

                    break;

                default:
                    break;
            }

            return true;
        }
    });

    /**
     * Always three pages, returned in the fixed order header, lines, legends; the views are the
     * ones inflated in onCreate.
     */
    class MainPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            switch (position) {
                case 0:
                    view = Pedido.this.page1;
                    break;
                case 1:
                    view = Pedido.this.page2;
                    break;

                case 2:
                    view = Pedido.this.page3;
                    break;
            }

            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Every edit of the general discount field reruns calculo; calculo removes and re-adds this
     * watcher around its own setText.
     */
    protected static TextWatcher descuentoTextWatcher = new TextWatcher() {
        public void  afterTextChanged(Editable editable) {
        }

        public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void  onTextChanged(CharSequence s, int start, int before, int count) {
            calculo();
        }
    };
}

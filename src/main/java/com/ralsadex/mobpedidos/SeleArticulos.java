/*
 * Article picker that lists sta11 rows joined with price, stock and pending-order data and lets
 * the user add one to the current order. mostrarArticulos rebuilds the SQL from the group, list
 * and deposit spinners, the search text and the chosen search column. It then replaces the shared
 * cursor result and the adapter selectedAdapter. Every action that needs a row reads the adapter's
 * selected position and moves result to it, so both must have been built before any click. The
 * selection comes from a tap, a long press or a barcode match, and agregarArticulo evaluates the
 * quantity text and hands the article to Pedido.ControlStockNegativo.
 */
package com.ralsadex.mobpedidos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import org.nfunk.jep.JEP;

public class SeleArticulos extends AppCompatActivity implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Request code checked in onActivityResult for a Barcode parcelable. Scans from btnCodebar go
	 * through IntentIntegrator instead.
	 */
	private static final int RC_BARCODE_CAPTURE = 9001;

	ListView grilla;
	EditText edBuscar, edCantidad;
	ImageButton btnSel, btnBuscar, btnStock, btnCodebar;
	TextView etReg;
	Spinner spGrupo, cboLista, cboDeposito;
	Cursor result;
	String sql;

	NTCustomAdapterAr selectedAdapter;
	/**
	 * Each row pairs the label used in the search hint with the SQL column used for filtering and
	 * ordering. General.param.col_articulo indexes the rows, and the context menu stores item ids
	 * 0, 1 and so on there, so R.array.menu_articulo must not have more entries than this table
	 * has rows.
	 */
	String[][] columnas = new String[][]{
			{"Descripcion",		"sta11.descripcio"},
			{"Codigo",			"sta11.cod_articu"},
 		 	{"Adicional",		"sta11.desc_adic" },
			{"Precio",			"gva17.precio"},
			{"Sinonimo", 		"sta11.sinonimo"},
			{"Codigo Barra", 	"sta11.cod_barra"}
	};

	/**
	 * Reentrancy guard. A call to mostrarArticulos made while one is already running returns at
	 * once.
	 */
	boolean mostrando_datos = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articulo_simple);

		Utiles.setActivityTitle(this, "Artículos");

		btnCodebar = (ImageButton) findViewById(R.id.btnCodebar);

		btnSel		= (ImageButton) findViewById(R.id.btnSelAS);
		btnBuscar	= (ImageButton) findViewById(R.id.btnBuscarAS);
		btnStock	= (ImageButton) findViewById(R.id.btnStockAS);

		edBuscar 	= (EditText) findViewById(R.id.edBuscarAS);
		// Every edit of the search text reruns the whole query.
		edBuscar.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mostrarArticulos();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});

		
		edCantidad 	= (EditText) findViewById(R.id.edCantidadAS);
		edCantidad.setText("1");
		// The phone keyboard also offers symbols such as * and +, and agregarArticulo evaluates
		// the text as an expression, so "2*6" adds 12 units.
		edCantidad.setInputType(InputType.TYPE_CLASS_PHONE);
		
		edCantidad.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				boolean procesado = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					agregarArticulo();	
					procesado = true;
				}
				return procesado;
			}
		});
		
		etReg 		= (TextView) findViewById(R.id.etRegAS);

		spGrupo		= (Spinner) findViewById(R.id.cboGrupoAS);
		cboLista	= (Spinner) findViewById(R.id.cboListaC);

		sql = "select DISTINCT nro_de_lis, nro_de_lis from gva17 order by nro_de_lis";
		Utils.fillSpinner(cboLista, sql, "Todas");

		cboDeposito	= (Spinner) findViewById(R.id.cboDeposito);
		Utils.fillSpinner(cboDeposito, "select cod_sucurs, nombre_suc from sta22 order by cod_sucurs", "");

		// The deposit spinner is shown only when General.cod_deposi is empty. Otherwise that fixed
		// deposit is used and the spinner's value is ignored.
		findViewById(R.id.grupoDeposito).setVisibility(General.cod_deposi.equals("")?View.VISIBLE:View.GONE);

		btnCodebar.setOnClickListener(this);
		btnSel.setOnClickListener(this);
		btnBuscar.setOnClickListener(this);
		btnStock.setOnClickListener(this);

		grilla = (ListView) findViewById(R.id.lvGridAS);
		registerForContextMenu(grilla);

		grilla.setOnTouchListener(new View.OnTouchListener() {

			private final GestureDetector gestureDetector = new GestureDetector(
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDoubleTap(MotionEvent evt) {
							// A double tap adds the row already selected, since it does not select
							// the row under the finger.
							agregarArticulo();

							return super.onDoubleTap(evt);
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent evt) {
							// pointToPosition returns -1 outside any row, which clears the
							// selection, so btnStock and agregarArticulo then do nothing.
							int position = grilla.pointToPosition(
									(int) evt.getX(), (int) evt.getY());
							selectedAdapter.setSelectedPosition(position);
							return super.onDoubleTap(evt);
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
												float distanceX, float distanceY) {
							return false;
						}
					});

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// On every start, a recreated screen included, filling spGrupo and attaching the listener
		// lets the spinner's first selection callback run mostrarArticulos. That call creates
		// result and selectedAdapter, which the click handlers rely on.
		mostrarGrupo();
	}

	@Override
	public void onClick(View v) {

		if (v == btnCodebar){
			// The scan result comes back through IntentIntegrator.parseActivityResult in
			// onActivityResult.
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.initiateScan();
		}

		if (v == btnBuscar) {
			mostrarArticulos();
			Utiles.hideKeyboard(this);
		}

		if (v == btnStock) {
			int pos = selectedAdapter.getSelectedPosition();
			if (pos != -1) {
				// Positions in the list and in the cursor match because the adapter is built on
				// this same cursor.
				result.moveToPosition(pos);
				// The chosen article reaches ConsultaStock through the static General fields, not
				// through the intent.
				General.cod_articu = result.getString(result.getColumnIndex("cod_articu"));
				General.descripcio = result.getString(result.getColumnIndex("descripcio"));

				Intent myIntent = new Intent(this, ConsultaStock.class);
				startActivity(myIntent);
			}
		}

		if (v == btnSel) {
			agregarArticulo();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
    }    
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onDestroy() {
		// The cursor is closed before General.param is updated; col_articulo may have changed
		// through the context menu.
		result.close();
		General.param.updateParametros();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RC_BARCODE_CAPTURE) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					final Barcode barcode = data.getParcelableExtra("Barcode");

					final String codebar = barcode.displayValue.toUpperCase();

					// Scans from the first row and selects the first row whose cod_articu or
					// cod_barra equals the code, ignoring case. If nothing matches, the selection
					// is left unchanged.
					if (result.moveToFirst()) {
						do {
							if (result.getString(result.getColumnIndex("cod_articu")).toUpperCase().equals(codebar)
									|| result.getString(result.getColumnIndex("cod_barra")).toUpperCase().equals(codebar)) {
								selectedAdapter.setSelectedPosition(result.getPosition());
								grilla.smoothScrollToPosition(result.getPosition());
								break;
							}
						} while (result.moveToNext());
					}

				}
			}
		}

		// parseActivityResult returns null for request codes that IntentIntegrator did not start,
		// including RC_BARCODE_CAPTURE, and those go to super.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			// Null contents means the user left the scanner without reading a code.
			if (scanResult.getContents() == null) {
				Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
			} else {
				Log.e("MAIN", scanResult.getContents());

				String codebar = scanResult.getContents().toUpperCase();

				if (result.moveToFirst()) {
					do {
						if (result.getString(result.getColumnIndex("cod_articu")).toUpperCase().equals(codebar)
								|| result.getString(result.getColumnIndex("cod_barra")).toUpperCase().equals(codebar)) {
							selectedAdapter.setSelectedPosition(result.getPosition());
							grilla.smoothScrollToPosition(result.getPosition());
							break;
						}
					} while (result.moveToNext());
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	void agregarArticulo() {


		// Articles are added only when a client is set and its price list is 0 or higher, the same
		// condition that limits the query to that list's prices.
		if (General.lista_cliente >= 0 && !General.cod_client.equals("")) {

			int pos = selectedAdapter.getSelectedPosition();
			if (pos != -1) {

				result.moveToPosition(pos);

				// A comma is turned into a dot so "1,5" evaluates to 1.5. JEP then computes the
				// expression, so "3*4" gives 12.
				String formula = edCantidad.getText().toString().replace(',', '.');
				JEP myParser = new JEP();
				myParser.parseExpression(formula);
				double cant = myParser.getValue();

				Pedido.ControlStockNegativo(this, result.getString(result.getColumnIndex("cod_articu")), cant, formula, false, "", 0);

				// Selecting the quantity text lets the next typing replace it for the next
				// article.
				edCantidad.selectAll();

			}

		}

	}
	
	public void mostrarGrupo() {
		sql = "select cod_agr, nom_agr  from sta29 order by cod_agr";
		// mostrarArticulos skips the group filter while the selected key is "<pl>".
		Utils.fillSpinner(spGrupo, sql, "Todos");
		spGrupo.setOnItemSelectedListener(this);
	}
	
	
	
	public void mostrarArticulos() {

		if (mostrando_datos)
			return;
			
		mostrando_datos = true;						
		
		// Listeners are detached while the query is rebuilt so that spinner callbacks cannot start
		// another rebuild; they are attached again at the end.
		spGrupo.setOnItemSelectedListener(null);
		cboLista.setOnItemSelectedListener(null);
		cboDeposito.setOnItemSelectedListener(null);

		String cod_agr = ((RegSpinner) spGrupo.getSelectedItem()).key;
		String nro_lista = ((RegSpinner) cboLista.getSelectedItem()).key;

		String deposito = General.cod_deposi;
		deposito = !deposito.equals("")?deposito:((RegSpinner) cboDeposito.getSelectedItem()).key;
		
				
		edBuscar.setHint("Buscar por " + columnas[General.param.col_articulo][0]);

		// Prices are shown with IVA. A list with incluy_iva = 1 keeps its price, and other lists
		// add porc_iva, so 100 at 21 gives 121. saldo is deposit stock minus ordered quantity, so
		// 10 - 3 = 7, and missing rows count as 0. Both branches count all orders of
		// Pedido.TIPO_COMP.
		if (General.param.precio_con_iva == 1) 
			sql = "select sta11.*,  " +
				" case when gva10.incluy_iva = 1 then gva17.precio else gva17.precio * ( 1 + ( sta11.porc_iva / 100  ) ) end as precio, gva17.nro_de_lis,  " +
				" IFNULL(sta19.cant_stock,0) - IFNULL(gva03.total,0) as saldo, gva10.decimales, '" + deposito + "' as cod_deposi " +
				" from sta11 " +
				" left join sta19 on sta19.cod_articu = sta11.cod_articu and sta19.cod_deposi = '" + deposito +  "' " +
				" left join gva17 on sta11.cod_articu = gva17.cod_articu " +
				" left join gva10 on gva17.nro_de_lis = gva10.nro_de_lis " +
				" left join ( " +
				"       select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
				"       from gva03 " +
				"       inner join gva21 on gva03.nro_pedido = gva21.nro_pedido " +
				"       where gva21.t_comp = '" + Pedido.TIPO_COMP + "' " +
				"       group by gva03.cod_articu ) as gva03 on gva03.cod_articu = sta11.cod_articu " +
				"where sta11.cod_articu <> ''";
		else
			sql = "select sta11.*, gva17.precio, gva17.nro_de_lis, " +
				" IFNULL(sta19.cant_stock,0) - IFNULL(gva03.total,0) as saldo, gva10.decimales, '" + deposito + "' as cod_deposi " +
				" from sta11 " +
				" left join sta19 on sta19.cod_articu = sta11.cod_articu and sta19.cod_deposi = '" + deposito +  "' " +
				" left join gva17 on sta11.cod_articu = gva17.cod_articu " +
				" left join gva10 on gva17.nro_de_lis = gva10.nro_de_lis " +
				" left join ( " +
				"       select gva03.cod_articu, sum(gva03.cant_pedid) as total " +
				"       from gva03 " +
				"       inner join gva21 on gva03.nro_pedido = gva21.nro_pedido " +
				"       where gva21.t_comp = '" + Pedido.TIPO_COMP + "' " +
				"       group by gva03.cod_articu ) as gva03 on gva03.cod_articu = sta11.cod_articu " +
				" where sta11.cod_articu <> '' ";
		
		// With a client set, only articles that have a nonzero price in that client's list are
		// listed.
		if (General.lista_cliente >= 0 && !General.cod_client.equals(""))				
			sql += " and gva17.precio <> 0 " +
					" and gva17.nro_de_lis = " + General.lista_cliente;

		if (!cod_agr.equals("<pl>"))
			sql += " and sta11.cod_articu like '" + cod_agr + "%'";
		
		if (!nro_lista.equals("<pl>")) 
			sql += " and gva17.nro_de_lis = " + nro_lista;


		// An article passes this filter when its flag is 1 or when cantidad minus ordered quantity
		// is positive: 5 - 2 = 3 passes, and 5 - 5 = 0 does not. A remito with a client list
		// checks descarga_negativo_stock, and the other case checks descarga_negativo_ventas.
		if ((General.remito == 1 && General.lista_cliente >= 0 || General.stock_positivo == 1)) {
			if (General.remito == 1 && General.lista_cliente >= 0)
				sql += " and ( IFNULL(sta11.descarga_negativo_stock,0) = 1 or " +
						" ( IFNULL(sta11.cantidad,0) - IFNULL(gva03.total,0) ) > 0 )";
			else
				sql += " and ( IFNULL(sta11.descarga_negativo_ventas,0) = 1 or " +
						" ( IFNULL(sta11.cantidad,0) - IFNULL(gva03.total,0) ) > 0 )";
		}

		
		if (edBuscar.getText().length() > 0) {
			// escape quotes so the typed text stays inside the SQL literal
			String filtro = edBuscar.getText().toString().replace("'", "''");
			// Three LIKE terms cover the text as typed, upper case and lower case, so "tor" also
			// finds "TOR".
			sql += " and ((" + columnas[General.param.col_articulo][1] + " like '%" + filtro + "%') or (" 
							+ columnas[General.param.col_articulo][1] + " like '%" + filtro.toUpperCase() + "%') or (" 
							+ columnas[General.param.col_articulo][1] + " like '%" + filtro.toLowerCase() +  "%'))"; 
		}
		// Rows are ordered by the search column, so changing it through the context menu also
		// changes the order.
		sql += " order by " + columnas[General.param.col_articulo][1];

		try {
			// The previous cursor is closed before it is replaced, and any error while closing is
			// ignored.
			if (result != null)
				result.close();
		}
		catch (Exception e) {
			
		}
		
        result = General.db.rawQuery(sql, null);
        result.moveToFirst();
		
		//cargar listview
		selectedAdapter = new NTCustomAdapterAr(this, result);
		// The new adapter wraps the new cursor, so any earlier selection refers to the old list.
		grilla.setAdapter(selectedAdapter);

		etReg.setText("Registros: " + result.getCount());
		
		spGrupo.setOnItemSelectedListener(this);
		cboLista.setOnItemSelectedListener(this);
		cboDeposito.setOnItemSelectedListener(this);

		mostrando_datos = false;				
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A change in any of the three spinners reruns the query with the new filters.
		if (parent == spGrupo || parent == cboLista || parent == cboDeposito) 
			mostrarArticulos();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.lvGridAS) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// A long press selects the row under it before the menu opens, so later actions apply
			// to that row.
			selectedAdapter.setSelectedPosition(info.position);

			menu.setHeaderTitle("Opciones");

			String [] colnombres = getResources().getStringArray(R.array.menu_articulo);
			for (int i = 0; i < colnombres.length; i++)
			 	menu.add(Menu.NONE, i, i, colnombres[i]);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id becomes the search column index, and the rerun applies the new hint, filter
		// and order.
		General.param.col_articulo = item.getItemId();
		mostrarArticulos();
		return true;
	}
	
}

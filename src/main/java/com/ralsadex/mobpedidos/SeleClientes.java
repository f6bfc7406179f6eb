/*
 * Lists the client rows of table gva14 and lets the user create, open, map, charge, delete or
 * start documents for them. Search text, zone, price-list and status spinners and the order column
 * in General.param.col_cliente all feed mostrarDatos, which rebuilds the SQL, replaces the cursor
 * and adapter, and updates the row count. The context menu acts on the adapter's selected
 * position, which the list's click and long-press set first. New clients come from a dialog:
 * regular ones are inserted into gva14, occasional ones are kept in General.gva38, and a handler
 * message then refreshes the list or opens Pedido. State passed to other screens lives in static
 * fields of General.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.util.UUID;

public class SeleClientes extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	Button 		btnBuscar;
	Spinner		cboZona, cboLista, cboVer;
	ListView	lvGrilla;
	EditText	edBuscar;
	TextView	etReg;

	/**
	 * Cursor behind the list. mostrarDatos closes it before each new query, and onDestroy closes
	 * it. borrarCliente, CtaCteCliente and the context menu read fields straight from it.
	 */
	Cursor		result;
	/**
	 * Rebuilt on every query. Its selected position is -1 when nothing is selected, and every row
	 * action checks for that first.
	 */
	NTCustomAdapterCl	selectedAdapter;

	String sql;
	/**
	 * Each row pairs the label used in the search hint with the column used to filter and order.
	 * General.param.col_cliente indexes it (0 to 3) in the same order as menu_orden_id. opcion_ver
	 * pairs each cboVer label with the key that mostrarDatos parses into its status switch.
	 */
	String [][] columnas = {{"Nombre", "razon_soci"}, { "Codigo", "cod_client"}, {"Documento", "cuit"}, {"Domicilio", "domicilio"} },
			opcion_ver = {{"Todos", "0"}, {"Habituales", "1"}, {"Nuevos", "2"}, {"Modificados", "3"}};

	/**
	 * Guards mostrarDatos against re-entry. Setting the search text or changing a spinner would
	 * otherwise start another query while one is still being built.
	 */
	boolean mostrando_datos = false;

	Context context = null;

	/**
	 * Indexed by col_cliente so onCreateOptionsMenu can check the order item that is currently in
	 * effect.
	 */
	int[] menu_orden_id = {R.id.menu_orden_0, R.id.menu_orden_1, R.id.menu_orden_2, R.id.menu_orden_3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliente);
		Utiles.setActivityTitle(this, "Clientes");
		btnBuscar = findViewById(R.id.btnBuscarC);
		btnBuscar.setOnClickListener(this);
		cboZona = findViewById(R.id.cboZonaC);
		cboLista = findViewById(R.id.cboListaC);
		cboVer = findViewById(R.id.cboVer);
		lvGrilla = findViewById(R.id.lvGridC);
		// A tap only records the position; the actions themselves come from the context menu.
		lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAdapter.setSelectedPosition(position);
						}
				});

		registerForContextMenu(lvGrilla);

		edBuscar = findViewById(R.id.edBuscarC);
		// Every edit to the search box re-runs the query, so filtering happens as the user types.
		edBuscar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { mostrarDatos();	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		etReg = findViewById(R.id.etRegC);

		this.context = this;

		sql = "select DISTINCT cod_zona, nombre_zon from gva14 order by cod_zona";
		Utils.fillSpinner(cboZona, sql, "Todas");
		sql = "select DISTINCT nro_lista, nro_lista from gva14 order by nro_lista";
		Utils.fillSpinner(cboLista, sql, "Todas");
		Utils.fillSpinner(cboVer, opcion_ver);
		
		// Runs after the spinners are filled, because mostrarDatos casts their selected items to
		// RegSpinner and reads the keys.
		mostrarDatos();
	}

	@Override
	public void onDestroy() {
		result.close();
		// Called after col_cliente may have been changed here by the order menu, by a map result
		// or by a new client.
		General.param.updateParametros();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if( v == btnBuscar ){
			mostrarDatos();
			Utiles.hideKeyboard(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code used by verMapa when it opens GMapsV3.
			case 57632:
				// Anything but RESULT_OK, or no data, leaves the list unchanged.
				if (resultCode != RESULT_OK || data == null) break;
				// Index 1 is Codigo, so the returned cod_client is matched against the code
				// column. setText already fires the text watcher, so the query runs once there and
				// again on the next line.
				General.param.col_cliente = 1;
				this.edBuscar.setText( data.getStringExtra("cod_client") );
				mostrarDatos();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the selected client's code in General.cod_client for GMapsV3. The result comes back
	 * in onActivityResult.
	 */
	void verMapa(){
		Cursor item;
		int position;
		
		position = selectedAdapter.getSelectedPosition();
		if (position == -1)	return;

		item = (Cursor)selectedAdapter.getItem(position);
		if (item == null) return;
		
		General.cod_client = item.getString(item.getColumnIndex("cod_client"));
		this.startActivityForResult(new Intent(this, GMapsV3.class), 57632);
	}

	/**
	 * remito and cotizacion are flags passed on to General.ingresoComprobante. The context menu
	 * calls this with (0,0), (1,0) or (0,1). Any exception is dropped, so a failure leaves the
	 * screen as it was.
	 */
	void pedidoCliente(int remito, int cotizacion){
		Cursor item;
		int position;
		
		position = selectedAdapter.getSelectedPosition();
		if (position == -1)	return;

		item = (Cursor)selectedAdapter.getItem(position);
		if (item == null) return;
		
		try {
			General.ingresoComprobante(this, item.getString(item.getColumnIndex("cod_client")), remito, cotizacion);
		} catch (Exception ex) {
		}

	}

	/**
	 * Opens Cobranza with the client in General. It stops silently when inhabilitado is 1, as read
	 * from result. Domicilio is the address plus a space plus localidad, e.g. "Mitre 100" and
	 * "Centro" give "Mitre 100 Centro".
	 */
	void CtaCteCliente(){
		Cursor item;
		int position;
		
		position = selectedAdapter.getSelectedPosition();
		if (position == -1)	return;

		item = (Cursor)selectedAdapter.getItem(position);
		if (item == null) return;
		
		try {
			if (result.getInt(result.getColumnIndex("inhabilitado")) ==1 )return;
			General.cod_client = item.getString(item.getColumnIndex("cod_client"));
			General.razon_soci = item.getString(item.getColumnIndex("razon_soci"));
			General.domicilio = item.getString(item.getColumnIndex("domicilio")) + " " +  item.getString(item.getColumnIndex("localidad"));
			startActivity(new Intent(this, Cobranza.class));
		} catch (Exception e) {
		}

	}

	/**
	 * Builds the query from the current filters and swaps in a new cursor and adapter. It does
	 * nothing if a call is already in progress.
	 */
	public void mostrarDatos(){

		if (mostrando_datos) return;

		mostrando_datos = true;

		// The spinner listeners are detached while the query runs and attached again at the end.
		cboZona.setOnItemSelectedListener(null);
		cboLista.setOnItemSelectedListener(null);
		cboVer.setOnItemSelectedListener(null);
		String cod_zona = ((RegSpinner)cboZona.getSelectedItem()).key;
		String nro_lista = ((RegSpinner)cboLista.getSelectedItem()).key;
		String columna = columnas[General.param.col_cliente][1];

		int ver = Utiles.getInt(((RegSpinner)cboVer.getSelectedItem()).key);

		if ( General.param.col_cliente == 3 )
			columna = " domicilio || ' ' || localidad || ' ' || nombre_pro ";

		edBuscar.setHint( "Buscar por " + columnas[General.param.col_cliente][0] );

		sql = "select * from gva14 where cod_client <> '' ";
		if(edBuscar.getText().length()>0){
			// escape quotes so the search text stays inside the SQL literal
			String filtro = edBuscar.getText().toString().replace("'", "''");
			// Each term is tried as typed, in upper case and in lower case. For "ana" the three
			// patterns are %ana%, %ANA% and %ana%. O'Brien becomes O''Brien after the quote is
			// doubled.
			sql  = sql + " and ( (" + columna +" like '%" + filtro + "%') or (" + columna +" like '%" + filtro.toUpperCase() + "%') or (" + columna +" like '%" + filtro.toLowerCase() + "%') )";
		}
		// A key of "<pl>" means no filter on that spinner.
		if(!cod_zona.equals("<pl>"))
			sql = sql + " and cod_zona = '" + cod_zona+"'";
		if(!nro_lista.equals("<pl>"))
			sql = sql + " and nro_lista = " + nro_lista;

		// Status filter. Key 1 keeps rows whose estado is empty or 'M', 2 keeps 'N' (set by
		// nuevoCliente), 3 keeps 'M', and 0 adds no condition.
		switch (ver){
			case 1: sql = sql + "  and IFNULL(estado,'') in ('', 'M') "; break;
			case 2: sql = sql + "  and IFNULL(estado,'') = 'N' "; break;
			case 3: sql = sql + "  and IFNULL(estado,'') = 'M' "; break;
		}

		sql = sql  + " order by " + columnas[General.param.col_cliente][1];

		try {
			// The previous cursor is closed before it is replaced. Errors while closing are
			// ignored.
			if( result != null )
				result.close();
		} catch (Exception e) { }

		result=General.db.rawQuery(sql, null);
		result.moveToFirst();

		selectedAdapter = new NTCustomAdapterCl(this, result);
		lvGrilla.setAdapter(selectedAdapter);
		// The count comes from the new cursor, so it reflects every active filter.
		etReg.setText( "Registros: "  + result.getCount() );

		cboZona.setOnItemSelectedListener(this);
		cboLista.setOnItemSelectedListener(this);
		cboVer.setOnItemSelectedListener(this);

		mostrando_datos = false;
	}

	/**
	 * Shows a modal dialog for a new client. With ocasional true the data goes only to
	 * General.gva38; otherwise a row is inserted into gva14.
	 */
	public void nuevoCliente(boolean ocasional){

		LayoutInflater li = LayoutInflater.from(context);
	    View dialogView = li.inflate(R.layout.cliente_oca, null);

	    AlertDialog.Builder ad = new AlertDialog.Builder(context);
	    ad.setView(dialogView);
	    ad.setCancelable(false);
	    final AlertDialog dialog = ad.create();

	    Spinner 	cboProvincia =  (Spinner)dialogView.findViewById(R.id.cboProvincia);
	    String sql = "select cod_provin, nombre_pro from gva18";
	    Utils.fillSpinner( cboProvincia , sql, "" );

	    Spinner 	cboZona =  (Spinner)dialogView.findViewById(R.id.cboZona);
	    sql = "select cod_zona, nombre_zon from gva05";
        Utils.fillSpinner( cboZona , sql, "" );

		Spinner 	cboTipoDoc =  (Spinner)dialogView.findViewById(R.id.cboTipoDoc);
		Utils.fillSpinner(cboTipoDoc, General.gva38.tipo_doc_array);

		Spinner 	cboLista =  (Spinner)dialogView.findViewById(R.id.cboListaCliente);
		// Label joins the list number and its name, e.g. "3 - name", while the key stays the
		// number.
		sql = "select DISTINCT gva17.nro_de_lis, CAST(gva17.nro_de_lis as varchar) || ' - ' || gva10.nombre_lis as nombre from gva17 inner join gva10 on gva17.nro_de_lis = gva10.nro_de_lis order by gva17.nro_de_lis";
		Utils.fillSpinner( cboLista , sql, "" );

		Spinner 	cboCondicion =  (Spinner)dialogView.findViewById(R.id.cboCondicionCliente);
		sql = "select cond_vta, desc_cond from gva01 order by cond_vta";
		Utils.fillSpinner( cboCondicion , sql, "" );

		Spinner 	cboCategoriaIVA =  (Spinner)dialogView.findViewById(R.id.cboCategoriaIVA);
		Utils.fillSpinner(cboCategoriaIVA, General.gva38.categoria_iva);

		final EditText edNombre =  (EditText)dialogView.findViewById(R.id.edNombre);
		edNombre.setText( "" );
		final EditText edDomicilio =  (EditText)dialogView.findViewById(R.id.edDomicilio);
		edDomicilio.setText( "" );
		final EditText edCPostal =  (EditText)dialogView.findViewById(R.id.edCPostal);
		edCPostal.setText( "" );
		final EditText edLocalidad =  (EditText)dialogView.findViewById(R.id.edLocalidad);
		edLocalidad.setText( "" );
		final EditText edCUIT =  (EditText)dialogView.findViewById(R.id.edCUIT);
		edCUIT.setText( "" );
		final EditText edEmail =  (EditText)dialogView.findViewById(R.id.edEmail);
		edEmail.setText( "" );
		final EditText edTelefono =  (EditText)dialogView.findViewById(R.id.edTelefono);
		edTelefono.setText( "" );
		final EditText edNota =  (EditText)dialogView.findViewById(R.id.edNota);
		edNota.setText( "" );

		Button btnAceptar = (Button) dialogView.findViewById(R.id.accept);
	    Button btnCancelar = (Button) dialogView.findViewById(R.id.cancel);

	    // Fields are checked in order: name, address, then CUIT. The first empty one shows a
	    // message and returns before dismiss, so the dialog stays open.
	    btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String cuit = edCUIT.getText().toString().trim();
				String nombre = edNombre.getText().toString().trim();
				String domicilio = edDomicilio.getText().toString().trim();

				if ( nombre.equals("") ){
					Utiles.showMessage(context, "Nombre inválido" );
					return;
				}

				if ( domicilio.equals("") ){
					Utiles.showMessage(context, "Domicilio inválido" );
					return;
				}

				if ( cuit.equals("") ){
					Utiles.showMessage(context, "CUIT/Documento inválido" );
					return;
				}


				// A key of 0 falls back to param.lista_precio when it is above 0, otherwise to the
				// profile's d_lista_pr when usar_perfil is set. If neither applies it stays 0.
				int nro_lista = Utiles.getInt(((RegSpinner)cboLista.getSelectedItem()).key);
				if( nro_lista == 0 ){
					if(General.param.lista_precio > 0 )
						nro_lista = General.param.lista_precio ;
					else
						if (General.usar_perfil)
							nro_lista = General.perfil.getInt("d_lista_pr");
				}

				// Category key 1 gives S/S, 2 gives M/N and 3 gives E/N. Any other key keeps the
				// defaults S/N.
				String iva_l="S", iva_d="N";
				int c_iva = Utiles.getInt(((RegSpinner)cboCategoriaIVA.getSelectedItem()).key);
				switch (c_iva){
					case 1: iva_l= "S"; iva_d = "S"; break;
					case 2: iva_l= "M"; iva_d = "N"; break;
					case 3: iva_l= "E"; iva_d = "N"; break;
				}

				// An occasional client is never stored in gva14. Its data only goes into
				// General.gva38, and message CLIENTE_OCACIONAL then opens Pedido with code "000000".
				if (ocasional){
					General.gva38.clear();

					General.gva38.razon_soci = nombre;
					General.gva38.domicilio = domicilio;
					General.gva38.c_postal = edCPostal.getText().toString();
					General.gva38.localidad = edLocalidad.getText().toString();
					General.gva38.n_cuit = cuit;
					General.gva38.e_mail = edEmail.getText().toString();
					General.gva38.telefono_1 = edTelefono.getText().toString();
					General.gva38.cod_provin = ((RegSpinner)cboProvincia.getSelectedItem()).key;
					General.gva38.tipo_doc = Utiles.getInt(((RegSpinner)cboTipoDoc.getSelectedItem()).key);
					General.gva38.lista_precio = nro_lista;
					General.gva38.iva_l = iva_l;
					General.gva38.iva_d = iva_d;
					General.gva38.cod_zona = ((RegSpinner)cboZona.getSelectedItem()).key;

					handler.sendEmptyMessage(General.CLIENTE_OCACIONAL);
				}
				else {
					// A count above zero for the same CUIT rejects the client and leaves the
					// dialog open.
					String sql_cuit = "select count(*) as TT from gva14 where cuit =  '" + cuit.replace("'", "''") +"'";
					if (Utils.maxCodigo(sql_cuit) !=0 ){
						Utiles.showMessage(context, "CUIT/Documento ya existe." );
						return;
					}

					ContentValues row = new ContentValues();
					// The code is the first 8 characters of an upper-cased random UUID, e.g.
					// "3F2A9C1B".
					String cod_client = UUID.randomUUID().toString().toUpperCase();
					cod_client = cod_client.substring(0,8);
					row.put("cod_client", cod_client);
					row.put("razon_soci", nombre);
					row.put("domicilio", domicilio);
					row.put("nom_com", nombre);
					row.put("dir_com", domicilio);
					row.put("c_postal",  edCPostal.getText().toString() );
					row.put("localidad",  edLocalidad.getText().toString() );
					row.put("cuit",  cuit );
					row.put("e_mail",  edEmail.getText().toString() );
					row.put("telefono_1", edTelefono.getText().toString() );
					row.put("telefono_2", "" );
					row.put("cod_provin", ((RegSpinner)cboProvincia.getSelectedItem()).key );
					row.put("nombre_pro",  ((RegSpinner)cboProvincia.getSelectedItem()).value );
					row.put("tipo_doc", Utiles.getInt(((RegSpinner)cboTipoDoc.getSelectedItem()).key) );
					// 'N' puts the row under Nuevos and is the only status that borrarCliente and
					// the delete menu item accept.
					row.put("estado", "N");
					row.put("cod_zona", ((RegSpinner)cboZona.getSelectedItem()).key );
					row.put("nombre_zon", ((RegSpinner)cboZona.getSelectedItem()).value );
					row.put("cod_vended",  General.param.cod_vended );
					row.put("cond_vta", Utiles.getInt(((RegSpinner)cboCondicion.getSelectedItem()).key) );
					row.put("nro_lista", nro_lista );
					row.put("observacio", edNota.getText().toString() );
					row.put("mon_cte", 1 );
					row.put("iva_l", iva_l);
					row.put("iva_d", iva_d);
					row.put("observaciones", "" );
					row.put("bmp", "" );

					General.db.insert("gva14", null, row);

					General.cod_client = cod_client;
					// Message CLIENTE_HABITUAL switches the search to Codigo and fills in the new code, so the
					// list shows the client just added.
					handler.sendEmptyMessage(General.CLIENTE_HABITUAL);
				}

				// Only reached after validation passes and the client has been stored.
				dialog.dismiss();
			}
		});

	    btnCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	    dialog.show();

 	}

	/**
	 * Deletes the selected client only when its estado is 'N' and gva21 holds no rows with its
	 * code. Otherwise it returns silently or shows a message. After a delete the list is
	 * refreshed.
	 */
	void borrarCliente(){
		Cursor item;
		int position;

		position = selectedAdapter.getSelectedPosition();
		if (position == -1)	return;

		item = (Cursor)selectedAdapter.getItem(position);
		if (item == null) return;

		String cod_client = item.getString(item.getColumnIndex("cod_client"));
		String razon_soci = item.getString(item.getColumnIndex("razon_soci"));

		// estado is read from result, and a null estado counts as empty.
		String estado  = result.getString(result.getColumnIndex("estado"));
		if(estado == null) estado = "";

		if ( !estado.equals( "N") )
			return;

		sql = "select count(*) as tt  from gva21 where cod_client = '" + cod_client +"'";
		if( Utils.maxCodigo(sql) == 0){
			sql = "delete from gva14 where cod_client = '" + cod_client +"'";
			General.db.execSQL(sql);
			mostrarDatos();
		}
		else
			Utiles.showMessage(context, "El cliente " + razon_soci +" tiene comprobantes asociados\nNo se puede borrar");


	}


    /**
     * A long press marks the pressed row as selected, so the actions below use it. Each item's id
     * is its index in R.array.menu_cliente, and onContextItemSelected switches on that index.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        if (v.getId() == R.id.lvGridC) {
            AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedAdapter.setSelectedPosition( info.position );
            Cursor item = (Cursor)selectedAdapter.getItem(info.position);

            String estado ="";
			String comprob;
			if (item != null) {
				estado = result.getString(result.getColumnIndex("estado"));
				if (estado == null) estado = "";
				menu.setHeaderTitle(item.getString(item.getColumnIndex("razon_soci")));
			}

			// If gva43 has no FAC entry, items 0 and 1 say "Pedido" instead of "Comprobante". A
			// null result counts as empty.
			comprob = Utils.getDescripcion("select comprob from gva43 where comprob in ( 'PED', 'FAC' )" );
			if( comprob == null) comprob = "";

			String [] menu_cliente = getResources().getStringArray(R.array.menu_cliente);

			for (int i = 0; i < menu_cliente.length; i++) {

				boolean visible = true;
				String opcion = menu_cliente[i];

				if ( (i==0 || i==1) && !comprob.equals("FAC"))
					opcion = opcion.replaceAll("Comprobante", "Pedido");

				// The delete item is added only for rows in state 'N'.
				if( i ==7 && !estado.equals("N") )	visible = false;
				if ( visible)
					menu.add(Menu.NONE, i, i, opcion);
			}

        } 
    } 
    
    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        
        // Ids 0 to 7 cover order, occasional client, remito, quote, account, map, client card and
        // delete. Items 1 and 3 only show a message unless their parameter equals 1.
        switch (item.getItemId()) {
	    	case 0: 
	    		pedidoCliente(0, 0);
				return true;
	    	case 1: 
	    		if ( General.param.ocacional == 1 )
	    			nuevoCliente(true);
	    		else 
	    			Utiles.showMessage(context, "Opción no habilitada." );
				return true;
	    	case 2: 
	    		pedidoCliente(1, 0);
				return true;
	    	case 3: 
	    		if ( General.param.cotizacion == 1 )
	    			pedidoCliente(0, 1);
	    		else
	    			Utiles.showMessage(context, "Opción no habilitada en licencia." );
				return true;
	    	case 4: 
	    		CtaCteCliente();
				return true;
	    	case 5: 	
	    		verMapa();
				return true;
	    	// Opens ClienteFicha for the selected client. An exception while starting it is
	    	// ignored.
	    	case 6:
				Cursor item1;
				int position;
				position = selectedAdapter.getSelectedPosition();
				if (position == -1) break;
				item1 = (Cursor)selectedAdapter.getItem(position);
				
				if (item1 == null) break;
				try {
					General.cod_client = item1.getString(item1.getColumnIndex("cod_client"));
					SeleClientes.this.startActivity(new Intent(SeleClientes.this.context, ClienteFicha.class));
				} catch (Exception ex) {
				}
				break;	    	
	    	case 7: 	
				borrarCliente();
				return true;
		}

        // Every item is reported as handled, including unknown ids.
        return true;

    }


	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// A change to any of the three filter spinners re-runs the query.
		if ( parent == cboZona || parent == cboLista || parent == cboVer )
			mostrarDatos();		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cliente_menu, menu);
		menu.findItem(menu_orden_id[General.param.col_cliente]).setChecked(true);
        return true;
    } 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
		// Any chosen item gets checked, the new-client action included.
		item.setChecked(true);
        switch (item.getItemId()) {
	        case R.id.menu_orden_0:
	        	General.param.col_cliente = 0;
	        	mostrarDatos();
				break;
	        case R.id.menu_orden_1:
	        	General.param.col_cliente = 1;
	        	mostrarDatos();
				break;
	        case R.id.menu_orden_2:
	        	General.param.col_cliente = 2;
	        	mostrarDatos();
				break;
	        case R.id.menu_orden_3:
	        	General.param.col_cliente = 3;
	        	mostrarDatos();
				break;
	        case R.id.action_new:
				// With cliente_nuevo other than 1, the new action does nothing.
				if ( General.param.cliente_nuevo == 1 )
					nuevoCliente(false);
	        	break;
        }
         
        return true;
    } 

	/**
	 * Built on the thread that creates the activity, so messages sent from the dialog's accept
	 * button are handled after that click handler returns.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what)
			{
				// Switches the search to Codigo and sets the new code as the search text, so the
				// list shows the client just added.
				case General.CLIENTE_HABITUAL:
					General.param.col_cliente = 1;
					edBuscar.setText( General.cod_client );
					mostrarDatos();
					break;

				case General.CLIENTE_OCACIONAL:
					// Sets General up for Pedido as a plain order: no remito, no quote, sale
					// condition 1, order number 0, and the name, address and list from gva38.
					General.remito = 0;
					General.cotizacion = 0;
					General.cod_client = "000000";
					General.razon_soci = General.gva38.razon_soci;
					General.domicilio = General.gva38.domicilio;
					General.lista_cliente = General.gva38.lista_precio;
					General.cond_vta = 1;
					General.nro_pedido = 0;
					SeleClientes.this.startActivity(new Intent(SeleClientes.this.context, Pedido.class));
					break;
			}
			return true;
		}
	});


}

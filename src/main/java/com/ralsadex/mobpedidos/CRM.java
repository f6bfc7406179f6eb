/*
 * Edits one tracking record (seguimiento), chosen through the shared General.cod_seguimiento. Its
 * date and observation come from seguimiento, and its clients come from seguimiento_cliente joined
 * with gva14. mostrarDatos is the single refresh path: spinner changes, each edit of the search
 * box, the search button, the sort menu entries and each update method all call it, and it
 * rebuilds both the result cursor and the list adapter. The adapter's selected position is the
 * shared state that context-menu and dialog actions read to find the client row. Saving from the
 * options menu writes the header observation and closes the screen.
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

import java.util.ArrayList;
import java.util.List;

public class CRM extends AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	Spinner cboZona, cboTipo;
	TextView etFecha;
	EditText edBuscar, edObs;

	ListView lvGrilla;
	Button btnBuscar;
	/**
	 * Recreated on every mostrarDatos call, so a selected position stored in it is lost on refresh
	 * and callers set it again afterwards.
	 */
	NTCustomAdapterCRM_Cl selectedAdapter;
		
	/**
	 * Cursor behind the current adapter; it stays open while the list shows it and is closed
	 * before being replaced or when the activity is destroyed.
	 */
	Cursor result;
	String sql;
	Context context = null;
	
    /**
     * Pairs of label and column name; order_colu picks a row, whose label feeds the search hint
     * and whose column is the one searched.
     */
    String columnas [][] = {    { "Nombre", "razon_soci"},
    							{ "Codigo", "cod_client"},
    							{ "Documento", "cuit"},
    							{ "Domicilio", "domicilio"} 
    						};
    int order_colu = 0;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm);
        
        Utiles.setActivityTitle(this, "CRM");
        
        edObs = (EditText) findViewById(R.id.edObsCRM);
        etFecha = (TextView) findViewById(R.id.etFechaCRM);
        btnBuscar = (Button) findViewById(R.id.btnBuscarCRM);
        btnBuscar.setOnClickListener(this);
        
        cboZona = (Spinner) findViewById(R.id.cboZonaCRM);
        sql = "select DISTINCT cod_zona, nombre_zon from gva14 order by cod_zona";
        Utils.fillSpinner(cboZona, sql, "Todas");
        
        cboTipo = (Spinner) findViewById(R.id.cboTipoCRM);
        sql = "select cod_tipo_seguimiento, desc_tipo_seguimiento from tipo_seguimiento order by cod_tipo_seguimiento";
        Utils.fillSpinner(cboTipo, sql, "Todos");

		edBuscar = (EditText) findViewById(R.id.edBuscarCRM);
		edBuscar.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Each text change refreshes the list, so the search filters as the user types.
			@Override
			public void afterTextChanged(Editable s) {
				mostrarDatos();
			}
		});
		
        lvGrilla = (ListView) findViewById(R.id.lvGridCRM);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Tapping a row only marks it as selected; the work is done from the context menu
				// on that row.
				selectedAdapter.setSelectedPosition(position);
            }
        });  
       
        registerForContextMenu(lvGrilla);
        
       	context = this;
       	
       	mostrarDatos();  
       	
    }

    @Override
    public void onDestroy(){
		result.close();
	 	super.onDestroy();
    }
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
	}
     
    @Override
	protected void onResume(){
		super.onResume();
	}
    
	public void mostrarDatos(){
		
		// Listeners are detached while the method runs so selection callbacks can't call
		// mostrarDatos again mid-run; they are attached again at the end.
		cboTipo.setOnItemSelectedListener(null);
    	cboZona.setOnItemSelectedListener(null);
    	
    	String tipo = ((RegSpinner)cboTipo.getSelectedItem()).value;
    	String zona = ((RegSpinner)cboZona.getSelectedItem()).key;

    	String campo = columnas[order_colu][1];
    	// Index 3 searches the concatenation of address, town and province, so typing a town name
    	// also matches.
    	if (order_colu == 3) campo = "domicilio || ' ' || localidad || ' ' || nombre_pro "; 

    	edBuscar.setHint("Buscar por "+columnas[order_colu][0]);
    	
    	// Loads the header of the current record into the date and observation fields; if no row
    	// matches, the fields keep their text.
    	sql = "select * from seguimiento "+
    	      " where cod_seguimiento = " + General.cod_seguimiento;
    	
    	Cursor c = General.db.rawQuery(sql, null);
    	if (c.moveToNext()){
    		
    		etFecha.setText(c.getString(c.getColumnIndex("fecha")));
    		edObs.setText(c.getString(c.getColumnIndex("observacion")));
    		
    	}
    	c.close();
    	
    	sql = "select seguimiento_cliente.desc_tipo_seguimiento, seguimiento_cliente.observacion, gva14.* "+
    		  " from seguimiento_cliente  "+
    		  "  inner join gva14 on gva14.cod_client = seguimiento_cliente.cod_client "+
    		  " where seguimiento_cliente.cod_seguimiento = " + General.cod_seguimiento;
    	
    	// User values go in as bind parameters, in the same order as their placeholders; args
    	// stays null when no filter applies.
    	List<String> params = new ArrayList<String>();
    	if (!tipo.equals("Todos")){
    		sql = sql + " and seguimiento_cliente.desc_tipo_seguimiento = ?";
    		params.add(tipo);
    	}
    	
    	if (!zona.equals("<pl>")){
    		sql = sql + " and gva14.cod_zona = ?";
    		params.add(zona);
    	}

    	if (edBuscar.getText().length() > 0){
			String texto = edBuscar.getText().toString();
			// Typing "san" adds the parameters "%san%", "%SAN%" and "%san%", each tested against
			// the chosen column.
			sql = sql + " and ( ("+campo+" like ?) or ("+campo+" like ?) or ("+campo+" like ?) )";
			params.add("%"+texto+"%");
			params.add("%"+texto.toUpperCase()+"%");
			params.add("%"+texto.toLowerCase()+"%");
		}
    	String[] args = params.isEmpty() ? null : params.toArray(new String[0]);
    	// Rows are always ordered by client code; order_colu changes only the searched column and
    	// the hint.
    	sql = sql + " order by gva14.cod_client";
    	
    	try{
    		// The previous cursor is closed only after the new query has been built, just before
    		// it is replaced.
    		if (result!=null) result.close();
    	}catch (Exception e){}
       	result = General.db.rawQuery(sql, args);
    	result.moveToFirst();

    	selectedAdapter = new NTCustomAdapterCRM_Cl(this, result);
       	lvGrilla.setAdapter(selectedAdapter);
       	
       	cboTipo.setOnItemSelectedListener(this);
    	cboZona.setOnItemSelectedListener(this);

	}
	
	/**
	 * Writes the header observation for General.cod_seguimiento and returns false on any exception
	 * instead of throwing.
	 */
	boolean grabarDatos(){
		
		try{
			String texto = edObs.getText().toString();
		    
			sql = "update seguimiento set observacion=? where cod_seguimiento=?";
			SQLiteStatement updateStmt = General.db.compileStatement(sql);	
			updateStmt.clearBindings();
        	updateStmt.bindString(1, texto);
        	updateStmt.bindLong(2, General.cod_seguimiento);
        	updateStmt.executeUpdateDelete();
        	updateStmt.close();
		
        	return true;
        	
		}catch (Exception e){
			return false;
		}
	}
	
	//BLOQUE CRM
	
	public void editarCRM(){  
	
		// Bulk change: the dialog has its own type and zone spinners, which shadow the fields, and
		// "Hecho" sets the chosen type on every client of this record, or only on clients in the
		// chosen zone.
		LayoutInflater li = LayoutInflater.from(context);
		View introView = li.inflate(R.layout.dlgcrm, null);
 
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
 
        alertDialogBuilder.setView(introView);
        
        final Spinner cboTipo = (Spinner) introView.findViewById(R.id.cboTipoCRM);
        sql = "select cod_tipo_seguimiento, desc_tipo_seguimiento from tipo_seguimiento order by cod_tipo_seguimiento";
        Utils.fillSpinner(cboTipo, sql, "");

        final Spinner cboZona = (Spinner) introView.findViewById(R.id.cboZonaCRM);
        sql = "select DISTINCT cod_zona, nombre_zon from gva14 order by cod_zona";
        Utils.fillSpinner(cboZona, sql, "Todas");
        
        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton("Hecho",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {

		    
             		String tipo = ((RegSpinner)cboTipo.getSelectedItem()).value;
                	String zona = ((RegSpinner)cboZona.getSelectedItem()).key;
        	
                	// Nothing is written when the type value is "<pl>"; when the zone key isn't
                	// "<pl>", a subquery on gva14 limits the update to clients in that zone.
                	if (!tipo.equals("<pl>")){
                		
                		sql = "update seguimiento_cliente set desc_tipo_seguimiento = ?"+
          		      		" where cod_seguimiento = " + General.cod_seguimiento;
                		Object[] bindArgs = new Object[]{ tipo };
                		
                		if (!zona.equals("<pl>")){
                			sql = sql + "  and cod_client in ( select cod_client from gva14 where cod_zona = ?) ";
                			bindArgs = new Object[]{ tipo, zona };
                		}
                	
                		General.db.execSQL(sql, bindArgs);

                	}
                	
                    dialog.cancel();
                    
                    // The refresh goes through handler message 1000, which runs mostrarDatos on
                    // the thread that created the handler, here the activity's.
                    handler.sendEmptyMessage(1000);

                }
              })
            .setNegativeButton("Cancelar",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
              	
                    dialog.cancel();
                }
              });
    
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
 
	}

    // refreshes the list after the bulk CRM change
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1000){
                mostrarDatos();
            }
        };
    };

    void setCRMCliente(String codClien, int tipo){
    	
  		// seguimiento_cliente stores the type description, not its code, so the code passed in is
  		// looked up first and the text is written to this client's row.
  		String descripcion = Utils.getDescripcion("select desc_tipo_seguimiento from tipo_seguimiento where cod_tipo_seguimiento = "+tipo);
  		sql = "update seguimiento_cliente set desc_tipo_seguimiento = ?"+
  		      " where cod_seguimiento = " + General.cod_seguimiento+"  and cod_client = ?";
  		General.db.execSQL(sql, new Object[]{ descripcion, codClien });

  		mostrarDatos();
    	
    }
    
    /**
     * Opens an observation editor for the selected client row and does nothing if no row is
     * selected.
     */
    void setObservacion(){
    	
    	final int position = selectedAdapter.getSelectedPosition();
		if(position != -1){
			
			Cursor c = (Cursor)selectedAdapter.getItem(position);
			if(c != null){

				final String cliente = c.getString(c.getColumnIndex("cod_client"));
				
		    	LayoutInflater li = LayoutInflater.from(context);
				View introView = li.inflate(R.layout.dlgobservacion, null);
		 
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
		        alertDialogBuilder.setView(introView);
		        
		        final TextView texto = (TextView) introView.findViewById(R.id.edObservacion);
		        // The dialog starts with the observation already stored for that client in the
		        // current cursor row.
		        texto.setText(c.getString(c.getColumnIndex("observacion")));
		                
		        alertDialogBuilder
		            .setCancelable(false)
		            .setPositiveButton("Hecho",
		              new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int id) {

		             		String obs = texto.getText().toString();
		                		
                    		sql = "update seguimiento_cliente set observacion = ?"+
          		      			  " where cod_seguimiento = " + General.cod_seguimiento+"  and cod_client = ?";
                    		General.db.execSQL(sql, new Object[]{ obs, cliente });

                    		mostrarDatos();
                    		// mostrarDatos builds a new adapter, so the row stays highlighted only
                    		// because the saved position is set again.
                    		selectedAdapter.setSelectedPosition(position);
		                }
		              })
		            .setNegativeButton("Cancelar",
		              new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
		                }
		              });
		    
		        // create alert dialog
		        AlertDialog alertDialog = alertDialogBuilder.create();
		 
		        // show it
		        alertDialog.show();
			
			}
		}
    }
    //FIN CRM
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.lvGridCRM){	

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// A long press also selects the row, so the later action works on the row that was
			// pressed.
			selectedAdapter.setSelectedPosition(info.position);

			Cursor c = (Cursor)selectedAdapter.getItem(info.position);
			if (c!=null){
			
				menu.setHeaderTitle(c.getString(c.getColumnIndex("razon_soci")));
				
				menu.add(0, 0, 0, "Editar Observación");

				// Order values 0 to 3 keep the fixed actions first, and the type entries follow
				// from order 4.
				menu.add(0, 77777, 1, "Ver en Mapa");
				
				menu.add(0, 88888, 2, "Ingresar Comprobante");
				menu.add(0, 88889, 3, "Ingresar Remito");
				
				int orden = 4;
				sql = "select cod_tipo_seguimiento, desc_tipo_seguimiento "+ 
					  " from tipo_seguimiento "+ 
					  " where desc_tipo_seguimiento <> ?"+
					  " order by cod_tipo_seguimiento";
				
				// Lists each type except the row's current one, using the type code as item id;
				// with three types and the second one current, two entries are added, at orders 4
				// and 5.
				Cursor c2 = General.db.rawQuery(sql, new String[]{ String.valueOf(c.getString(c.getColumnIndex("desc_tipo_seguimiento"))) });
				while (c2.moveToNext()){

					String tipo = c2.getString(c2.getColumnIndex("desc_tipo_seguimiento"));

					String title = "Cambiar a "+tipo;
					
					menu.add(0, c2.getInt(c2.getColumnIndex("cod_tipo_seguimiento")), orden, title);
					orden++;
				}
				c2.close();

			}else{
			
				menu.setHeaderTitle("CRM");
			}
		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// ids 0, 77777, 88888 and 88889 are fixed actions; any other id is a cod_tipo_seguimiento
		int idx = item.getItemId();
		if (idx == 0){
		
			setObservacion();
		
		}else{

			// Every action except the observation editor needs a selected row and a non-null
			// cursor; if either is missing the item is ignored.
			int position = selectedAdapter.getSelectedPosition();
			if(position != -1){

				Cursor c = (Cursor)selectedAdapter.getItem(position);
				if(c != null){

					String cod_cli = c.getString(c.getColumnIndex("cod_client"));
					
					switch (idx){

						case 77777:

							General.cod_client = cod_cli;
							// The map screen reads the client from General.cod_client, so it is
							// set before the screen starts.
							startActivityForResult(new Intent(this, GMapsV3.class), 57632);
							
							break;

						case 88888:
						case 88889:

							// The third argument is 0 for "Ingresar Comprobante" and 1 for
							// "Ingresar Remito"; the client code is passed directly.
							General.ingresoComprobante(
									this,
									cod_cli, 
									(idx == 88888) ? 0 : 1,
									0);
							
							break;

						default: setCRMCliente(cod_cli, idx);
					}
				}

				// Set again because the default branch rebuilds the adapter through mostrarDatos.
				selectedAdapter.setSelectedPosition(position);
			}
		}

		return true;
	}
	
	public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
		// Either filter spinner reloads the list; the listener is attached only while mostrarDatos
		// is not running.
		if ((a == cboZona) || (a == cboTipo)) mostrarDatos();
	}

	public void onNothingSelected(AdapterView arg0) {}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crm_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            
        	case R.id.menu_grabar:
        	    // The screen closes only when the update succeeds and stays open otherwise.
        	    if (grabarDatos()) this.finish();
                return true;
            
        	
        	case R.id.menu_crm:
        		editarCRM();
                return true;
            
        	case R.id.menu_orden_0:
        		// The four sort entries set order_colu (0 to 3) and reload, which changes the
        		// search column and hint.
        		order_colu = 0;
        		mostrarDatos();
	            return true;

        	case R.id.menu_orden_1:
        		order_colu = 1;
        		mostrarDatos();
	            return true;
	            
        	case R.id.menu_orden_2:
        		order_colu = 2;
        		mostrarDatos();
	            return true;

        	case R.id.menu_orden_3:
        		order_colu = 3;
        		mostrarDatos();
	            return true;
	            
        }
        return true;
    }
   
	public void onClick(View v) {

		// The list already refreshes on each keystroke; the button refreshes once more and hides
		// the keyboard.
		if (v == btnBuscar) {
			
			mostrarDatos();
			Utiles.hideKeyboard(this);
		}
	}
    
}

/*
 * Lists the tracking records (seguimiento), filtered by an open/closed spinner, and manages them
 * from a context menu: edit, delete, close and reopen. Adding or editing stores the record code in
 * the shared General.cod_seguimiento and opens the CRM screen with request code 57632, which
 * reloads this list on return. A new record is inserted together with one seguimiento_cliente row
 * for each client in gva14. mostrarDatos rebuilds the cursor and adapter, and actions read the
 * adapter's selected position to find their row.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CRMSele extends AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	Spinner cboEstado;

	ListView lvGrilla;
	ImageButton btnAdd;
	/**
	 * Recreated by each mostrarDatos call; its selected position is how context actions find their
	 * row.
	 */
	NTCustomAdapterCRM selectedAdapter;
	TextView etReg;
	Cursor result;
	String sql;
	Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_sel);
        
        Utiles.setActivityTitle(this, "CRM");
        
        btnAdd = (ImageButton) findViewById(R.id.btnAddCRM);
        btnAdd.setOnClickListener(this);

        cboEstado = (Spinner) findViewById(R.id.cboEstadoCRM);
        // The keys are "-1", "0" and "1": "-1" skips the filter, and the others are matched
        // against the cerrado column.
        String[][] estados = new String[][]  {  {"Todos", "-1"}, {"Abierto", "0"}, {"Cerrado", "1"} }; 
        Utils.fillSpinner(cboEstado, estados);

        lvGrilla = (ListView) findViewById(R.id.lvGridCRM);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				selectedAdapter.setSelectedPosition(position);
            }
        });  
       
        registerForContextMenu(lvGrilla);
        
       	etReg = (TextView) findViewById(R.id.etRegCRM);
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
		
		// Only the return from the CRM screen triggers a reload, because that screen may change
		// the record's observation.
		if (requestCode == 57632) mostrarDatos();
		
	}
     
    @Override
	protected void onResume(){
		super.onResume();
	}
    
	//BLOQUE CRM
	
	void editarCRM(boolean esNuevo){  
	
		// Reset first so the CRM screen opens only when a branch below sets a positive code.
		General.cod_seguimiento = 0;
		
		if (esNuevo) {
		
			// The new code is the current maximum plus one; with codes 1 to 7 stored, the new
			// record gets 8.
			General.cod_seguimiento = Utils.maxCodigo("select max(cod_seguimiento) as TT from seguimiento")+ 1;
			
			// fecha stores the date alone, and the default observation carries the full date and
			// time of creation.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String fecha = sdf.format(new Date());
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String observ = "NUEVO CRM " + sdf.format(new Date());
			
			sql = "insert into seguimiento(cod_seguimiento, cod_vended, fecha, observacion, cerrado )  "+
				  "values (?, ?, ?, ?, 0)";

			SQLiteStatement insertStmt = General.db.compileStatement(sql);
			insertStmt.clearBindings();
        	insertStmt.bindLong(1, General.cod_seguimiento);
        	// The record is assigned to the configured seller, General.param.cod_vended.
        	insertStmt.bindString(2, General.param.cod_vended);
        	insertStmt.bindString(3, fecha);
        	insertStmt.bindString(4, observ);
        	insertStmt.executeInsert();
        	insertStmt.close();
			
        	// The type given to every client is the description of the lowest type code.
        	String tipo = Utils.getDescripcion("select desc_tipo_seguimiento from tipo_seguimiento order by cod_tipo_seguimiento LIMIT 1");

        	// every client starts the new CRM with the first tracking type
        	sql = "insert into seguimiento_cliente ( cod_seguimiento, cod_client, desc_tipo_seguimiento )  "+
		      	  "select "+General.cod_seguimiento+", cod_client, ?  from gva14  order by cod_client";
        	// The record code is written into the SELECT text, so each copied row gets it, while
        	// the type is bound as a parameter.
        	General.db.execSQL(sql, new Object[]{ tipo });
		}else{	
			int position = selectedAdapter.getSelectedPosition();
			if(position != -1){
				
				Cursor cur = (Cursor)selectedAdapter.getItem(position);
				if(cur != null){
					
					// Only open records (cerrado = 0) can be edited; closed ones show a message
					// and leave the code at 0.
					if (cur.getInt(cur.getColumnIndex("cerrado")) == 0){
						General.cod_seguimiento = cur.getInt(cur.getColumnIndex("cod_seguimiento"));
					}else{
						Utiles.showMessage(context, "CRM Cerrado. No se puede editar");
					}
				}
			}
		}
		
		if (General.cod_seguimiento > 0){		

			startActivityForResult(new Intent(this, CRM.class), 57632);
			
		}	
	}
	
	void cambiarEstadoCRM(final boolean cerrar){
		  
	  	final int position = selectedAdapter.getSelectedPosition();
		if(position != -1){

			Cursor c = (Cursor)selectedAdapter.getItem(position);
			if(c != null){

				int cod_seg = c.getInt(c.getColumnIndex("cod_seguimiento")); 
						
				// cerrar picks 1 to close or 0 to reopen; the list reloads so the estado filter is
				// applied again.
				sql = "update seguimiento set cerrado = "+ (cerrar ? "1" : "0")+
					  " where cod_seguimiento = " + cod_seg;
				
				General.db.execSQL(sql);
				
				mostrarDatos();
			}
		}
	}
	
	void borrarCRM(){

		final int position = selectedAdapter.getSelectedPosition();
		if(position != -1){
			
			Cursor c = (Cursor)selectedAdapter.getItem(position);
			if(c != null){
			
				// Only open records can be deleted; the "Si" button runs the deletion after
				// confirmation.
				if (c.getInt(c.getColumnIndex("cerrado")) == 0){
				
					final int cod_seg = c.getInt(c.getColumnIndex("cod_seguimiento"));
				
					new AlertDialog.Builder(this)
				    .setTitle("Mensaje")
				    .setMessage("¿Borra CRM?")
				    .setNegativeButton("Si", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	
				    		// Both the header and the record's client rows are deleted.
				    		General.db.execSQL("delete from seguimiento where cod_seguimiento = "+cod_seg);
				    		General.db.execSQL("delete from seguimiento_cliente where cod_seguimiento = "+cod_seg);
				    		
				    		mostrarDatos();				        	
				        }
				     })
				    .setPositiveButton("No", null)
				    .show();
				}else{
					Utiles.showMessage(context, "CRM Cerrado. No se puede borrar");
				}
			}
		}
	}
	//FIN CRM
    
	public void mostrarDatos(){
		
		// Detached while the method runs so the spinner callback can't reload again mid-run; it is
		// attached again at the end.
		cboEstado.setOnItemSelectedListener(null);
    	
    	String valor = ((RegSpinner)cboEstado.getSelectedItem()).key;
    	
    	sql = "select * from seguimiento "+ 
    		  " where cod_seguimiento > 0 ";
    	
    	// Only records with cod_seguimiento > 0 are listed, optionally narrowed by cerrado.
    	if (!valor.equals("-1")) sql = sql + " and cerrado = "+valor;
    	
    	sql = sql + " order by cod_seguimiento";
    	
    	try{
    		if (result!=null) result.close();
    	}catch (Exception e){}
       	result = General.db.rawQuery(sql, null);
    	result.moveToFirst();

    	selectedAdapter = new NTCustomAdapterCRM(this, result);
       	lvGrilla.setAdapter(selectedAdapter);

        // The count is the number of rows in the freshly queried cursor.
        etReg.setText("Registros: " + result.getCount());
        
       	cboEstado.setOnItemSelectedListener(this);
       	
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.lvGridCRM){	

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			selectedAdapter.setSelectedPosition(info.position);

			Cursor c = (Cursor)selectedAdapter.getItem(info.position);
			if (c!=null){
			
				// The header shows the record's observation, which defaults to "NUEVO CRM" plus
				// the creation time.
				menu.setHeaderTitle(c.getString(c.getColumnIndex("observacion")));

			}else{
			
				menu.setHeaderTitle("CRM");
			}
			
	        String[]menuItems = getResources().getStringArray(R.array.menu_crm_sel);
	        for (int i = 0; i<menuItems.length; i++) {
	          // Item ids equal their index in menu_crm_sel, and onContextItemSelected maps ids 0
	          // to 3 to edit, delete, close and reopen.
	          menu.add(Menu.NONE, i, i, menuItems[i]);
	        }		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
	    switch (menuItemIndex){
	    
	      case 0: editarCRM(false);
	              break;
	    
	      case 1: borrarCRM();
	    		  break;

	      case 2: cambiarEstadoCRM(true);
	            break;
	      
	      case 3: cambiarEstadoCRM(false);
	            break;
	      
	    }
	    
	    return true;

	}
	
	public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
		if (a == cboEstado) mostrarDatos();
	}

	public void onNothingSelected(AdapterView arg0) {}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
   
	public void onClick(View v) {

		if (v == btnAdd) {
			
			// The add button always creates a new record and then opens it.
			editarCRM(true);
		}
	}
    
}

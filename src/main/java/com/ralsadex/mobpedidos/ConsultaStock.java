/*
 * Shows the stock of the article in General.cod_articu for each warehouse, joining sta19 stock
 * rows with sta22 names. The button starts mostrarDatos, which runs the query on a new thread,
 * sums the stock column into total_stock and then posts message 1000. The handler then builds the
 * adapter and shows the total on the main thread. result and total_stock are the fields the two
 * threads share, written by the loader before the message is sent and read by the handler after it
 * arrives.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

public class ConsultaStock extends AppCompatActivity implements View.OnClickListener {

    Button btnStock;
    Context context;

    MatrixCursor result;

    ListView lvGrilla;
    TextView etCodigo, etDesc, etTotal;

    NTCustomAdapterStock selectedAdapter;
    double total_stock = 0;

    /**
     * Built on the thread that creates the activity, so the callback runs where the views may be
     * changed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Sent by the loading thread once result and total_stock are filled; the adapter is built here
            // on the main thread, where the views can be changed.
            if (msg.what == 1000) { // datos de stock leidos

                selectedAdapter = new NTCustomAdapterStock(context, result);
                lvGrilla.setAdapter(selectedAdapter);

                // Formatted with the quantity decimals, decimales_cnt, through the same formatter
                // used for money amounts.
                etTotal.setText("Total Stock: " + Utiles.FormatoMoneda(total_stock, General.param.decimales_cnt));
            }
            return true;
        }

    });
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock);
        Utiles.setActivityTitle(this, "Consulta Stock");

        context = this;
		
		etCodigo = (TextView)findViewById(R.id.etCodigoST);
		etDesc  = (TextView)findViewById(R.id.etDescST);
		etTotal = (TextView)findViewById(R.id.etTotalST);
		
		// Consultar Stock
		btnStock = (Button)findViewById(R.id.btnConsultaStock);
		btnStock.setOnClickListener(this);

        LinearLayout pnGrilla = (LinearLayout)findViewById(R.id.pnGridST);
        pnGrilla.setWillNotDraw(false);

        // ---------- Procesa Click Grilla ----------
        // ---------------------------------------------------------
        //ListView Item Click Listener
        lvGrilla = (ListView) findViewById(R.id.lvGridST);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });
        // ----------
		etCodigo.setText("Codigo: " + General.cod_articu); 
		etDesc.setText("Descripción: " + General.descripcio);
    }
    //--------------------------------------------------------------------------------------------------------------------
    // onClick (Botones)
    @Override
    public void onClick(View view) {
        if (view == btnStock) {
            mostrarDatos();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //--------------------------------------------------------------------------------------------------------------------
    public void mostrarDatos() {

        Thread thread =  new Thread() {

            @Override
            public void run() {

                String sql;
                // Reset at the start of each run, so pressing the button again does not add onto
                // the previous total.
                total_stock = 0;

                try {

                    // The article code is put into the SQL text with each single quote doubled, so
                    // a code such as O'B becomes 'O''B' inside the literal.
                    sql = "select sta19.cod_deposi, sta22.nombre_suc, sta19.cant_stock, sta19.cant_comp from sta19  " +
                          " inner join sta22 on sta19.cod_deposi = sta22.cod_sucurs " +
                          " where sta19.cod_articu = '" + String.valueOf(General.cod_articu).replace("'", "''") + "' order by sta19.cod_deposi";

                    result = Utils.cursorSQL(sql, context);
                    result.moveToFirst();

                    // Column 2 is cant_stock, so rows of 10 and 2.5 give a total of 12.5. The
                    // cursor is then rewound so the adapter starts at the first row.
                    while (!result.isAfterLast()){
                        total_stock += result.getDouble(2);
                        result.moveToNext();
                    }
                    result.moveToFirst();

                    handler.sendEmptyMessage(1000);

                } catch (Exception e) {
                    // On failure no message is sent, so the list and the total keep their previous
                    // contents.
                    Utils.debug("SQL error", e.getMessage());
                }
            }
        };
        thread.start();
    }
}

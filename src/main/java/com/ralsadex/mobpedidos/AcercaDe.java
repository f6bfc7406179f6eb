/*
 * About screen that shows the version and Android release as HTML text, opens a web page from its
 * update button and reveals a hidden image and message after the logo is tapped seven times. The
 * activity itself is the button's click listener, while the logo has its own listener that counts
 * taps in click_count and resets it after the reveal.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;

import java.io.InputStream;
import java.util.Objects;

public class AcercaDe extends AppCompatActivity implements View.OnClickListener {
	ImageView logo;
	TextView  etInfo;
	Button btnActualizar ;
	Context context;
    /**
     * Logo taps since the screen opened or since the last reveal.
     */
    int click_count=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acercade);
        Utiles.setActivityTitle(this,"Acerca de");

		context=this;
        click_count=0;

		logo = (ImageView) findViewById(R.id.logo);
		etInfo= (TextView)findViewById(R.id.txtAcercaDe);
        // Fails at once with NullPointerException if General.param has not been loaded.
        Objects.requireNonNull(General.param);
        String info ="<br><b>Versión "+ Main.MAIN_VERSION + "</b>"+
				"<br>Build : 231017<br><b>Ejemplo SRL</b>"+
				"<br>Todos los Derechos Reservados<br>"+
				"Versión Android "+Build.VERSION.RELEASE;

		etInfo.setText(Html.fromHtml(info));

		btnActualizar = (Button)findViewById(R.id.btnActualizar);
		btnActualizar.setOnClickListener(this);

		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Tea tea=new Tea("1234567890123456".getBytes());
                click_count++;
                try {
                    // al septimo toque se muestra la imagen y el mensaje ocultos
                    if (click_count==7) {
                        // The raw resource holds Base64 text of Tea-encrypted image bytes, which
                        // is decoded, decrypted, turned into a bitmap and scaled to 128 by 128
                        // before replacing the logo.
                        InputStream is = getResources().openRawResource(R.raw.msl64);
                        // Reads the whole resource in one call, relying on available() giving its
                        // full length.
                        byte[] bt = new byte[is.available()];
                        is.read(bt);
                        String b64=new String(bt);
                        //b64 -> byte
                        byte[] unB64=Base64.decode(b64.getBytes(), Base64.DEFAULT);
                        byte[] unAES=tea.decrypt(unB64);
                        Bitmap bmp = BitmapFactory.decodeByteArray(unAES, 0, unAES.length);
                        bmp = Bitmap.createScaledBitmap(bmp, 128, 128, true);
                        logo.setImageBitmap(bmp);

                        // The embedded message goes through the same Base64 then Tea steps; trim
                        // strips surrounding whitespace and control characters before it is shown.
                        byte[] bt2 = Base64.decode("j4MbPbveXCgyCMTt5eskBgB+vmIjsToxb7jOf8v89gQuQrLL1jrn0Q==".getBytes(),Base64.DEFAULT);
                        byte[] unAES2=tea.decrypt(bt2);
                        String msg=new String(unAES2);
                        Utiles.showMessage(context, msg.trim());

                        // Resetting lets another seven taps show the image and message again.
                        click_count=0;

                    }
                }
                catch (Exception e){
                    // Failures are only printed, and the tap count is not reset.
                    e.printStackTrace();
                }

			}
		});

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the update button is routed here; it opens the web page in an external viewer.
		if (v == btnActualizar) {
			Intent browse = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.empresa.example/movil/"));
			startActivity(browse);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

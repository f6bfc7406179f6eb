/*
 * Tests Main in Robolectric. One test presses each of Main's ten buttons, checks that the started
 * intent names the matching activity, and builds that activity from the intent to confirm it stays
 * open. The other test sets the stored schema version back and runs General.verificarBase with two
 * migration scripts served from a wrapped Resources. The second script fails partway, and the test
 * checks that none of its changes remain. Both tests rely on Main's start to prepare General.db
 * and the param table.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.ralsadex.lib.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Main starts and each of its buttons opens its screen, which then starts too. */
    @Test
    public void startsAndOpensEveryScreen() {
        // setup() takes Main through create, start and resume, and the insert below uses
        // General.db right after it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // the price list shows a deposit filter, which needs a deposit
        General.db.execSQL("insert into sta22 (cod_sucurs, nombre_suc) values ('1', 'CENTRAL')");
        // botones and pantallas are parallel arrays: the button at index i must open the class at
        // the same index, so they have to be extended together.
        int[] botones = {R.id.btnClientes, R.id.btnArticulos, R.id.btnComprobantes, R.id.btnRecibos, R.id.btnCRM,
                R.id.btnImportar, R.id.btnExportar, R.id.btnParametros, R.id.btnAcercaDe, R.id.btnPruebaBT};
        Class<?>[] pantallas = {SeleClientes.class, SeleArticulos.class, PedidoConsulta.class, CobranzaConsulta.class,
                CRMSele.class, Sync.class, SyncPedidos.class, Parametros.class, AcercaDe.class, PruebaBT.class};
        for (int i = 0; i < botones.length; i++) {
            main.findViewById(botones[i]).performClick();
            // Runs the work the click posted to the main looper before the started intent is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Takes the next intent Main started; a null here would make getComponent below throw.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) pantallas[i], intent).setup().get();
            // The class name is the assertion message, so a failure names the screen that
            // finished.
            assertFalse(pantallas[i].getName(), a.isFinishing());
        }
    }

    /** A migration script that fails midway is undone whole; the script before it stays applied and counted. */
    @Test
    public void migracionQueFallaNoQuedaAMedias() {
        Robolectric.buildActivity(Main.class).setup();
        // With the version at 57, the scripts used below are numbered 58 and 59.
        General.db.execSQL("update param set version = 57");
        final Resources r = RuntimeEnvironment.getApplication().getResources();
        // The second script has two statements on separate lines. The first adds nota_59 and the
        // second updates a table that does not exist, so the script fails after part of it has
        // run.
        final String[] scripts = {"alter table gva14 add column nota_58 varchar",
                "alter table gva14 add column nota_59 varchar\nupdate sin_tabla set x = 1"};
        // Only getResources is overridden, so verificarBase reads its scripts from the array while
        // every other Context call goes to the application.
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        // The resource id is the number after the first underscore in the name, so
                        // a name ending in "_59" gives 59. A name with no underscore is parsed
                        // whole.
                        return Integer.parseInt(name.substring(name.indexOf('_') + 1));
                    }

                    @Override
                    public InputStream openRawResource(int id) {
                        // Id 58 maps to scripts[0] and 59 to scripts[1].
                        return new ByteArrayInputStream(scripts[id - 58].getBytes());
                    }
                };
            }
        };
        General.verificarBase(ctx);
        // The version stops at 58: the first script is applied and counted, and the failed one is
        // not.
        assertEquals(58, Utils.maxCodigo("select version from param"));
        // group_concat lists every gva14 column starting with nota. A value of only "nota_58"
        // means the nota_59 column added by the failed script was removed.
        assertEquals("nota_58", Utils.getDescripcion("select group_concat(name) from pragma_table_info('gva14') where name like 'nota%'"));
    }
}

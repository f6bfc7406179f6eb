/*
 * Shared fixture for the Robolectric tests. iniciar starts Main, which provides General.db and
 * General.param, then cargar fills the tables and a few parameters are fixed; fila inserts any
 * extra row a test needs. The rows are linked: three clients on list 1, with C003 disabled; list 1
 * prices for two articles and a kit built from them; stock in two deposits; a counter row for each
 * document type; and two open C001 vouchers in ctacte. The tests compare exact totals, counts and
 * numbers derived from these values.
 */
package com.ralsadex.mobpedidos;

import android.content.ContentValues;

import org.robolectric.Robolectric;

/**
 * Test data: starts Main (database, parameters, globals) and fills the app's own tables with a
 * small consistent set, as an import from the server would.
 */
public class Datos {

    /** Starts the app as its launcher does and loads the data set. */
    public static Main iniciar() {
        // Main must be set up first, since it provides the General.db and General.param that
        // cargar and the lines below use.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        cargar();
        // Set after Main's setup and after cargar, so these values replace whatever Main loaded.
        // V01 is the seller written on new clients, and two decimals match the x.00 texts the
        // tests expect.
        General.param.cod_vended = "V01";
        General.param.decimales_tot = 2;
        General.param.decimales_cnt = 2;
        return main;
    }

    /** Inserts one row: columns and values in pairs. */
    public static void fila(String tabla, String... pares) {
        ContentValues cv = new ContentValues();
        // Values go in as strings for SQLite to convert by column type. An odd number of strings
        // throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pares.length; i += 2) cv.put(pares[i], pares[i + 1]);
        // insert returns -1 when the row is not written, and that is turned into an exception
        // naming the table.
        if (General.db.insert(tabla, null, cv) < 0) throw new IllegalStateException("insert " + tabla);
    }

    static void cargar() {
        fila("gva23", "cod_vended", "V01", "nombre_ven", "VENDEDOR UNO");
        fila("gva10", "nro_de_lis", "1", "nombre_lis", "LISTA UNO", "incluy_iva", "0", "decimales", "2");
        fila("gva01", "cond_vta", "1", "desc_cond", "CONTADO", "contado", "S");
        // Condition 2 is split into two rows of 50 percent with a_vencer 30 and 60, while
        // condition 1 has one row of 100 percent at 0.
        fila("gva01", "cond_vta", "2", "desc_cond", "CTA CTE 30/60", "contado", "N");
        fila("gva01_det", "cond_vta", "1", "n_renglon", "1", "a_vencer", "0", "porc_monto", "100", "cant_cuota", "1");
        fila("gva01_det", "cond_vta", "2", "n_renglon", "1", "a_vencer", "30", "porc_monto", "50", "cant_cuota", "1");
        fila("gva01_det", "cond_vta", "2", "n_renglon", "2", "a_vencer", "60", "porc_monto", "50", "cant_cuota", "1");
        fila("gva05", "cod_zona", "1", "nombre_zon", "CENTRO");
        fila("gva05", "cod_zona", "2", "nombre_zon", "NORTE");
        fila("gva18", "cod_provin", "1", "nombre_pro", "BUENOS AIRES");
        fila("gva24", "cod_transp", "1", "nombre_tra", "PROPIO");
        // The loaded clients carry an empty estado, unlike the N the tests give to new clients.
        fila("gva14", "cod_client", "C001", "razon_soci", "CLIENTE UNO", "domicilio", "CALLE 1", "localidad", "CIUDAD",
                "nombre_pro", "BUENOS AIRES", "cuit", "20111111112", "cod_zona", "1", "nombre_zon", "CENTRO",
                "nro_lista", "1", "cond_vta", "1", "cupo_credi", "10000", "telefono_1", "4444-1111", "estado", "");
        // C002 has cupo_credi 1000 and saldo_cc 500, while C001 has 10000 and no saldo_cc.
        fila("gva14", "cod_client", "C002", "razon_soci", "CLIENTE DOS", "domicilio", "CALLE 2", "localidad", "PUEBLO",
                "nombre_pro", "BUENOS AIRES", "cuit", "20222222223", "cod_zona", "2", "nombre_zon", "NORTE",
                "nro_lista", "1", "cond_vta", "2", "cupo_credi", "1000", "saldo_cc", "500", "estado", "");
        // C003 is marked inhabilitado, which CobranzaTest uses to check that no receipt opens for
        // it.
        fila("gva14", "cod_client", "C003", "razon_soci", "CLIENTE TRES", "domicilio", "CALLE 3", "localidad", "CIUDAD",
                "cuit", "20333333334", "cod_zona", "1", "nombre_zon", "CENTRO", "nro_lista", "1", "cond_vta", "1",
                "inhabilitado", "1", "estado", "");
        fila("sta22", "cod_sucurs", "1", "nombre_suc", "CENTRAL");
        fila("sta22", "cod_sucurs", "2", "nombre_suc", "SUCURSAL");
        fila("sta29", "cod_agr", "A", "nom_agr", "ARTICULOS");
        fila("sta29", "cod_agr", "K", "nom_agr", "KITS");
        fila("sta11", "cod_articu", "A001", "descripcio", "ARTICULO UNO", "porc_iva", "21", "unidad_med", "UN",
                "unidad_ve", "UN", "cod_barra", "7790001", "cantidad", "100", "cod_deposi_stock", "1");
        fila("sta11", "cod_articu", "A002", "descripcio", "ARTICULO DOS", "porc_iva", "21", "unidad_med", "UN",
                "unidad_ve", "UN", "cod_barra", "7790002", "cantidad", "50", "cod_deposi_stock", "1");
        // K001 has promo_menu P and no barcode; sta03 below lists its parts, two A001 and one
        // A002.
        fila("sta11", "cod_articu", "K001", "descripcio", "KIT UNO", "porc_iva", "21", "unidad_med", "UN",
                "unidad_ve", "UN", "promo_menu", "P", "cantidad", "10", "cod_deposi_stock", "1");
        fila("sta03", "cod_articu", "K001", "cod_insumo", "A001", "cantidad", "2");
        fila("sta03", "cod_articu", "K001", "cod_insumo", "A002", "cantidad", "1");
        // Prices exist on list 1 only: A001 at 100, A002 at 50 and K001 at 200.
        fila("gva17", "cod_articu", "A001", "nro_de_lis", "1", "precio", "100");
        fila("gva17", "cod_articu", "A002", "nro_de_lis", "1", "precio", "50");
        fila("gva17", "cod_articu", "K001", "nro_de_lis", "1", "precio", "200");
        // A001 has stock in deposits 1 and 2, and A002 in deposit 1 only.
        fila("sta19", "cod_articu", "A001", "cod_deposi", "1", "cant_stock", "10");
        fila("sta19", "cod_articu", "A001", "cod_deposi", "2", "cant_stock", "5");
        fila("sta19", "cod_articu", "A002", "cod_deposi", "1", "cant_stock", "20");
        // Every counter starts at 1. The PED and REC rows, with tipo X and sucursal 0001, give the
        // X000100000001 numbers the tests check.
        fila("gva43", "comprob", "PED", "talonario", "1", "tipo", "X", "sucursal", "0001", "proximo", "1", "descrip", "PEDIDOS");
        fila("gva43", "comprob", "REM", "talonario", "2", "tipo", "R", "sucursal", "0001", "proximo", "1", "descrip", "REMITOS");
        fila("gva43", "comprob", "COT", "talonario", "3", "tipo", "C", "sucursal", "0001", "proximo", "1", "descrip", "COTIZACIONES");
        fila("gva43", "comprob", "REC", "talonario", "4", "tipo", "X", "sucursal", "0001", "proximo", "1", "descrip", "RECIBOS");
        // Two open FAC vouchers for C001, with saldo 1000 and 300, are the ones Cobranza offers.
        fila("ctacte", "cod_client", "C001", "t_comp", "FAC", "n_comp", "A000100000001", "fecha_vto", "2026-01-01 00:00:00",
                "importe_vt", "1000", "saldo", "1000");
        fila("ctacte", "cod_client", "C001", "t_comp", "FAC", "n_comp", "A000100000002", "fecha_vto", "2026-02-01 00:00:00",
                "importe_vt", "500", "saldo", "300");
    }
}

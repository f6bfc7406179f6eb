/*
 * Creates the local SQLite schema when the database file does not exist yet. The DDL array holds
 * one statement per entry, run in order with the table definitions first and the indexes that
 * refer to them after. onCreate then seeds tipo_seguimiento with three rows. Once the file exists
 * these statements are not run again by this class, and onUpgrade does nothing.
 */
package com.ralsadex.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Base local "ntmobpedidos": crea las tablas; las versiones de la app las aplica General.verificarBase. */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name passed to SQLiteOpenHelper. Changing it makes the helper create a new empty
	 * database and leaves the existing file untouched.
	 */
	private static final String DATABASE_NAME = "ntmobpedidos";
	/**
	 * Raising this number would make SQLiteOpenHelper call the empty onUpgrade and then store the
	 * new version. Existing tables would keep their old columns.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String[] DDL = {
		"CREATE TABLE IF NOT EXISTS param (id_param integer PRIMARY KEY, cod_vended varchar DEFAULT '', servidor varchar DEFAULT '', puerto integer DEFAULT 0, servidor_remoto varchar DEFAULT '', puerto_remoto integer DEFAULT 0, usuario varchar DEFAULT '', clave varchar DEFAULT '', familia integer DEFAULT 0, version integer DEFAULT 0, col_cliente integer DEFAULT 0, col_articulo integer DEFAULT 0, articulo_simple integer DEFAULT 1, fecha_actualiza varchar DEFAULT '19000101', precio_con_iva integer DEFAULT 0, cotiza double DEFAULT 1, copias_pedido integer DEFAULT 1, copias_remito integer DEFAULT 1, typ varchar DEFAULT '', typ_remito varchar DEFAULT '', sync_pedidos_auto integer DEFAULT 0, decimales_tot integer DEFAULT 2, decimales_imp integer DEFAULT 2, decimales_cnt integer DEFAULT 2, lista_precio integer DEFAULT 0, typ_recibo varchar DEFAULT '', copias_recibo integer DEFAULT 1, ocacional integer DEFAULT 0, printer_model varchar DEFAULT '0', valida_limite_credito_pedido integer DEFAULT 0, recibo_a_cuenta integer DEFAULT 0, lista_precio_cliente integer DEFAULT 0, listas_vendedor varchar DEFAULT '', typ_cotizacion varchar DEFAULT '', copias_cotizacion integer DEFAULT 0, cotizacion integer DEFAULT 0, mantiene_comp integer DEFAULT 0, kit integer DEFAULT 0, exige_firma integer DEFAULT 0, printer_ip varchar DEFAULT '', printer_port integer DEFAULT 0, cuenta_fondo1_desc varchar NOT NULL DEFAULT '', cuenta_fondo2_desc varchar NOT NULL DEFAULT '', cliente_nuevo integer DEFAULT 0, recibo_edita_fecha integer DEFAULT 0, control_stock_negativo_pedido integer DEFAULT 0, clave_parametros blob)",
		"CREATE TABLE IF NOT EXISTS gva01 (cond_vta integer, desc_cond varchar DEFAULT '', contado varchar DEFAULT 'N')",
		"CREATE TABLE IF NOT EXISTS gva01_det (cond_vta integer, n_renglon integer, a_vencer integer DEFAULT 0, porc_monto double DEFAULT 0, cant_cuota integer DEFAULT 1)",
		"CREATE TABLE IF NOT EXISTS gva05 (cod_zona varchar, nombre_zon varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva10 (nro_de_lis integer, nombre_lis varchar DEFAULT '', incluy_iva integer DEFAULT 0, incluy_imp integer DEFAULT 0, decimales integer DEFAULT 2)",
		"CREATE TABLE IF NOT EXISTS gva14 (cod_client varchar, razon_soci varchar DEFAULT '', nom_com varchar DEFAULT '', domicilio varchar DEFAULT '', dir_com varchar DEFAULT '', localidad varchar DEFAULT '', c_postal varchar DEFAULT '', cod_provin varchar DEFAULT '', nombre_pro varchar DEFAULT '', cod_zona varchar DEFAULT '', nombre_zon varchar DEFAULT '', telefono_1 varchar DEFAULT '', telefono_2 varchar DEFAULT '', e_mail varchar DEFAULT '', cuit varchar DEFAULT '', tipo_doc integer DEFAULT 96, iva_l varchar DEFAULT 'S', iva_d varchar DEFAULT 'N', cod_vended varchar DEFAULT '', cond_vta integer DEFAULT 0, nro_lista integer DEFAULT 0, porc_desc double DEFAULT 0, dias_ctacte integer DEFAULT 0, cupo_credi double DEFAULT 0, saldo_cc double DEFAULT 0, saldo_vencido double DEFAULT 0, mon_cte integer DEFAULT 1, inhabilitado integer DEFAULT 0, observacio varchar DEFAULT '', observaciones varchar DEFAULT '', bmp varchar DEFAULT '', estado varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva17 (cod_articu varchar, nro_de_lis integer, precio double DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS gva18 (cod_provin varchar, nombre_pro varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva21 (nro_pedido integer PRIMARY KEY, cod_client varchar, cod_vended varchar, cond_vta integer, fecha_pedi varchar, hora varchar, n_lista integer, remito integer DEFAULT 0, cotizacion integer DEFAULT 0, cod_transp varchar, cod_sucurs varchar, comp_stk integer DEFAULT 0, porc_desc double DEFAULT 0, talon_ped integer, t_comp varchar NOT NULL DEFAULT '', n_comp varchar NOT NULL DEFAULT '', total_pedi double DEFAULT 0, razon_soci varchar, domicilio varchar, c_postal varchar, localidad varchar, cod_provin varchar, e_mail varchar, tipo_doc integer, n_cuit varchar, iva_d varchar, iva_l varchar, telefono_1 varchar, telefono_2 varchar, leyenda_1 varchar DEFAULT '', leyenda_2 varchar DEFAULT '', leyenda_3 varchar DEFAULT '', leyenda_4 varchar DEFAULT '', leyenda_5 varchar DEFAULT '', estado integer DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS gva03 (nro_pedido integer, n_renglon integer, cod_articu varchar, cant_pedid double, can_equi_v double, precio double, descuento double DEFAULT 0, cod_articu_kit varchar DEFAULT '', rengl_padr integer DEFAULT 0, uuid_codigo varchar DEFAULT '', uuid_kit varchar NOT NULL DEFAULT '', cantidad_insumo double DEFAULT 0, unidad_medida_seleccionada varchar DEFAULT 'V', talon_ped integer DEFAULT 0, estado integer DEFAULT 0, PRIMARY KEY (nro_pedido, n_renglon))",
		"CREATE TABLE IF NOT EXISTS gva45 (t_comp varchar, n_comp varchar, talonario integer DEFAULT 0, n_renglon integer, desc varchar DEFAULT '', desc_adic varchar DEFAULT '', estado integer DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS gva21_da (nro_pedido integer PRIMARY KEY, firma text DEFAULT '', longitud double DEFAULT 0, latitud double DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS gva23 (cod_vended varchar, nombre_ven varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva24 (cod_transp varchar, nombre_tra varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva43 (comprob varchar NOT NULL, talonario integer NOT NULL, tipo varchar NOT NULL DEFAULT '', sucursal varchar NOT NULL DEFAULT '', proximo integer DEFAULT 1, renglones integer DEFAULT 0, descrip varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS gva51 (cod_perfil varchar DEFAULT '', cond_def varchar NOT NULL DEFAULT '', d_cond_ven integer DEFAULT 0, d_lista_pr integer DEFAULT 0, d_transpor varchar DEFAULT '', d_deposito varchar DEFAULT '', comp_stk integer DEFAULT 0, d_ley1 varchar DEFAULT '', d_ley2 varchar DEFAULT '', d_ley3 varchar DEFAULT '', d_ley4 varchar DEFAULT '', d_ley5 varchar DEFAULT '', leyendas varchar NOT NULL DEFAULT 'S', fecha varchar NOT NULL DEFAULT 'E', cond_venta varchar NOT NULL DEFAULT 'E', transporte varchar NOT NULL DEFAULT 'E', deposito varchar NOT NULL DEFAULT 'E', lista_prec varchar NOT NULL DEFAULT 'E', precio varchar NOT NULL DEFAULT 'E', cota_inf double DEFAULT 0, cota_sup double DEFAULT 0, cantidad varchar NOT NULL DEFAULT 'E', bonif_arti varchar NOT NULL DEFAULT 'E', ba_cot_inf double DEFAULT 0, ba_cot_sup double DEFAULT 0, bonific varchar NOT NULL DEFAULT 'E', bonif_def varchar NOT NULL DEFAULT 'C', d_bonific double DEFAULT 0, unidad_hab varchar DEFAULT 'V', unidad_ven varchar DEFAULT 'E')",
		"CREATE TABLE IF NOT EXISTS sta03 (cod_articu varchar, cod_insumo varchar, cantidad double DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS sta11 (cod_articu varchar, descripcio varchar DEFAULT '', desc_adic varchar DEFAULT '', sinonimo varchar DEFAULT '', cod_barra varchar NOT NULL DEFAULT '', porc_iva double DEFAULT 0, porc_ii double DEFAULT 0, descuento double DEFAULT 0, unidad_med varchar NOT NULL DEFAULT '', unidad_ve varchar NOT NULL DEFAULT '', equivale_v double DEFAULT 1, unidad_2 varchar DEFAULT '', equivalencia_2 double DEFAULT 1, lleva_doble_unidad_medida integer DEFAULT 0, equivalencia_stock_2 double DEFAULT 0, formula_cantidad varchar NOT NULL DEFAULT '', promo_menu varchar NOT NULL DEFAULT '', cantidad double DEFAULT 0, cod_deposi_stock varchar DEFAULT '', descarga_negativo_stock integer DEFAULT 0, descarga_negativo_ventas integer DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS sta19 (cod_articu varchar, cod_deposi varchar, cant_stock double DEFAULT 0, cant_comp double DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS sta22 (cod_sucurs varchar, nombre_suc varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS sta29 (cod_agr varchar, nom_agr varchar DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS ctacte (cod_client varchar, t_comp varchar, n_comp varchar, fecha_vto varchar DEFAULT '', importe_vt double DEFAULT 0, saldo double DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS recibo_enc (uuid varchar PRIMARY KEY, cod_vended varchar, cod_client varchar, fecha varchar, talonario integer, t_comp varchar DEFAULT 'REC', n_comp varchar DEFAULT '', efectivo double DEFAULT 0, cheque double DEFAULT 0, cuenta_fondo1 double DEFAULT 0, cuenta_fondo2 double DEFAULT 0, observacion varchar DEFAULT '', leyenda_1 varchar DEFAULT '', leyenda_2 varchar DEFAULT '', leyenda_3 varchar DEFAULT '', leyenda_4 varchar DEFAULT '', leyenda_5 varchar DEFAULT '', estado integer DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS recibo_det (uuid varchar, renglon integer, t_comp varchar, n_comp varchar, fecha_vto varchar DEFAULT '', importe_vt double DEFAULT 0, saldo double DEFAULT 0, estado integer DEFAULT 0, PRIMARY KEY (uuid, renglon))",
		"CREATE TABLE IF NOT EXISTS seguimiento (cod_seguimiento integer PRIMARY KEY, cod_vended varchar, fecha varchar, observacion varchar DEFAULT '', cerrado integer DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS seguimiento_cliente (cod_seguimiento integer, cod_client varchar, desc_tipo_seguimiento varchar DEFAULT '', observacion varchar DEFAULT '', PRIMARY KEY (cod_seguimiento, cod_client))",
		"CREATE TABLE IF NOT EXISTS tipo_seguimiento (cod_tipo_seguimiento integer PRIMARY KEY, desc_tipo_seguimiento varchar DEFAULT '')",
		"CREATE INDEX IF NOT EXISTS ix_gva14 ON gva14 (cod_client)",
		"CREATE INDEX IF NOT EXISTS ix_sta11 ON sta11 (cod_articu)",
		"CREATE INDEX IF NOT EXISTS ix_sta11_barra ON sta11 (cod_barra)",
		"CREATE INDEX IF NOT EXISTS ix_gva17 ON gva17 (cod_articu, nro_de_lis)",
		"CREATE INDEX IF NOT EXISTS ix_sta19 ON sta19 (cod_articu, cod_deposi)",
		"CREATE INDEX IF NOT EXISTS ix_sta03 ON sta03 (cod_articu)",
		"CREATE INDEX IF NOT EXISTS ix_ctacte ON ctacte (cod_client)",
		"CREATE INDEX IF NOT EXISTS ix_gva01_det ON gva01_det (cond_vta)",
		"CREATE INDEX IF NOT EXISTS ix_gva45 ON gva45 (t_comp, n_comp, n_renglon)"
	};

	/**
	 * Opening is lazy: SQLiteOpenHelper creates the file and calls onCreate only on the first
	 * getWritableDatabase or getReadableDatabase. Passing a null factory gives the standard
	 * cursors.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction. If any statement throws, nothing is
	 * committed and the version is not recorded, so creation is tried again on the next open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DDL) {
			// execSQL runs a single statement, which is why each DDL entry holds exactly one.
			db.execSQL(sql);
		}
		// Runs only on a new database. The primary key on cod_tipo_seguimiento would reject these
		// codes if they were inserted a second time.
		db.execSQL("INSERT INTO tipo_seguimiento (cod_tipo_seguimiento, desc_tipo_seguimiento) VALUES (1,'PENDIENTE'),(2,'VISITADO'),(3,'VENTA')");
	}

	/**
	 * Left empty on purpose for this class: a version change here alters no tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Wraps the app's local SQLite store with generic insert, update and delete helpers and one query
 * method per listing. Each query method turns cursor rows into a list of string maps with fixed
 * keys. Writes go through the connection held in the instance field, which exists only after
 * open(). Queries and table-wide deletes ask the shared static helper for a writable database on
 * every call. Because the helper is static, the two static methods work only after some instance
 * has called open(), and each later open() replaces the helper that every instance then uses.
 */
package br.com.calrezo.coletor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

    /**
     * Shared by every instance and by the static methods. It is null until the first open() and
     * afterwards holds the helper built by the most recent open() on any instance.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Connection used by updateData, insertData, deleteData, deletePontos and the add methods. It
     * is null until open() runs on this instance, so those methods need open() first.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Only stores the context; no database work happens until open().
     */
    public DBManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper for the stored context, overwriting the shared static one, and keeps its
     * writable database for this instance. Returning this allows chaining, e.g. new
     * DBManager(ctx).open().
     */
    public DBManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the connection this instance's open() made, not the shared helper's newest one;
     * call open() again before reusing this instance.
     */
    public void close() {
        database.close();
    }

    /**
     * Empties five tables one after another as separate statements, so a failure partway leaves
     * the earlier tables already emptied. tbl_arvores, tbl_cidades, tbl_condominios and
     * tbl_unidades keep their rows.
     */
    public void zerarBanco() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM tbl_vistorias_avulsas");
        db.execSQL("DELETE FROM tbl_pontos");
        db.execSQL("DELETE FROM tbl_fotos");
        db.execSQL("DELETE FROM tbl_vistorias");
        db.execSQL("DELETE FROM tbl_parametros");
    }

    /**
     * Drops the same five tables that zerarBanco empties, and IF EXISTS makes a repeated call a
     * no-op. Every method that reads or writes those tables fails afterwards until the tables
     * exist again.
     */
    public void excluirBanco() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS tbl_vistorias_avulsas");
        db.execSQL("DROP TABLE IF EXISTS tbl_pontos");
        db.execSQL("DROP TABLE IF EXISTS tbl_fotos");
        db.execSQL("DROP TABLE IF EXISTS tbl_vistorias");
        db.execSQL("DROP TABLE IF EXISTS tbl_parametros");
    }

    /**
     * Matches rows where the named column equals codigo, which is bound as a parameter, and
     * reports whether at least one row changed. For example, updating ID = "7" when no row 7
     * exists returns false. Only the value is bound; tabela and coluna go into the SQL text as
     * given.
     */
    public Boolean updateData(String tabela, String coluna, String codigo, ContentValues contentValues) {
        Integer id = this.database.update(tabela, contentValues, coluna + " = ?", new String[]{codigo});
        return id > 0;
    }

    /**
     * SQLiteDatabase.insert returns the new row id or -1 on failure, so -1 gives false and a new
     * id of 5 gives true.
     */
    public Boolean insertData(String tabela, ContentValues contentValues) {
        long retorno = this.database.insert(tabela, null, contentValues);
        return (int) retorno > 0;
    }

    /**
     * Deletes every row whose column equals codigo and returns true if one or more rows were
     * removed. A code that matches nothing returns false rather than failing.
     */
    public Boolean deleteData(String tabela, String coluna, String codigo) {
        Integer id = this.database.delete(tabela, coluna + " = ?", new String[]{codigo});
        return id > 0;
    }

    /**
     * Removes the points of one inspection, matched on both code and type, and returns false when
     * it had none.
     */
    public Boolean deletePontos(String codigo_vistoria, String tipo_vistoria) {
        Integer id = this.database.delete("tbl_pontos", "CODIGO_VISTORIA  = ? AND TIPO_VISTORIA = ?", new String[]{codigo_vistoria, tipo_vistoria});
        return id > 0;
    }

    /**
     * The table name is spliced into the statement text, so it must be an exact table name. All
     * rows are removed and nothing is returned. This behaves the same as limparTabela.
     */
    public void deleteAll(String tabela) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + tabela);
    }

    /**
     * operacao sits between the column and the placeholder, so it must be an SQL comparison
     * operator. For example, ("tbl_fotos", "TIPO_VISTORIA", "=", "3") runs SELECT COUNT(*) FROM
     * tbl_fotos WHERE TIPO_VISTORIA = ? with "3" bound. A null valor becomes the text "null"
     * through String.valueOf, not SQL NULL.
     */
    public Integer getTotalRegistros(String tabela, String coluna, String operacao, String valor) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM " + tabela + " WHERE " + coluna + " " + operacao + " ?", new String[]{String.valueOf(valor)});
        // COUNT(*) without GROUP BY always yields exactly one row, so moving to it succeeds and a
        // filter that matches nothing reads 0.
        mCursor.moveToFirst();
        Integer retorno = mCursor.getInt(0);
        mCursor.close();
        return retorno;
    }

    /**
     * Returns the value of campo from the first row whose key equals codigo. The result is null
     * when no row has that key or when the stored value is NULL. campo is read back from the
     * cursor by the same name it was selected with.
     */
    public String getValueFromKey(String tabela, String primary_key, String campo, String codigo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String mSql = "SELECT " + campo + " FROM " + tabela + " WHERE " + primary_key + " = ? LIMIT 1";
        String retorno = null;
        Cursor mCursor = db.rawQuery(mSql, new String[]{String.valueOf(codigo)});
        if ((mCursor != null) && (mCursor.getCount() != 0)) {
            mCursor.moveToFirst();
            retorno = mCursor.getString(mCursor.getColumnIndex(campo));
        }
        mCursor.close();
        return retorno;
    }

    /**
     * Static, so it relies on an earlier open() having set the shared helper. The parameters come
     * as (tipo, codigo), but codigo is bound first to CODIGO_VISTORIA and tipo second. The count
     * is returned as text, e.g. "4".
     */
    public static String getTotalFotos(String tipo, String codigo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM tbl_fotos WHERE CODIGO_VISTORIA = ? AND TIPO_VISTORIA = ? LIMIT 1", new String[]{String.valueOf(codigo), String.valueOf(tipo)});
        // The COUNT query always returns a row, so when there are no photos the "0" comes from the
        // database rather than from this default.
        String total = "0";
        if ((c != null) && (c.getCount() != 0)) {
            c.moveToFirst();
            total = c.getString(c.getColumnIndex("TOTAL"));
        }
        c.close();
        return total;
    }

    /**
     * Lists loose inspections with the highest ID first, exposing ID under the key "codigo". An
     * empty table gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getListaVistoriaAvulsa() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        String query = "SELECT ID, DATAHORA, DESCRICAO, RELATO_SOLICITANTE, RELATO_VISTORIA  " +
                " FROM tbl_vistorias_avulsas" +
                " ORDER BY ID DESC";
        Cursor c = db.rawQuery(query, null);
        // The cursor starts before the first row, so moveToNext visits each row once and the loop
        // body never runs when there are no rows.
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            map.put("relato_solicitante", c.getString(c.getColumnIndex("RELATO_SOLICITANTE")));
            map.put("relato_vistoria", c.getString(c.getColumnIndex("RELATO_VISTORIA")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Uses the same upper-case column-name keys as getListagemArvores but orders by ID descending
     * instead of ascending.
     */
    public ArrayList<HashMap<String, String>> getListaPatrimonioArboreo() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        String query = "SELECT * FROM tbl_arvores ORDER BY ID DESC";
        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("ID", c.getString(c.getColumnIndex("ID")));
            map.put("UID", c.getString(c.getColumnIndex("UID")));
            map.put("DATAHORA", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("LATITUDE", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("LONGITUDE", c.getString(c.getColumnIndex("LONGITUDE")));
            map.put("CODIGO", c.getString(c.getColumnIndex("CODIGO")));
            map.put("ESPECIE", c.getString(c.getColumnIndex("ESPECIE")));
            map.put("PORTE", c.getString(c.getColumnIndex("PORTE")));
            map.put("LOCALIZACAO", c.getString(c.getColumnIndex("LOCALIZACAO")));
            map.put("ILUMINACAO", c.getString(c.getColumnIndex("ILUMINACAO")));
            map.put("FIACAO", c.getString(c.getColumnIndex("FIACAO")));
            map.put("RAIZES", c.getString(c.getColumnIndex("RAIZES")));
            map.put("RISCO", c.getString(c.getColumnIndex("RISCO")));
            map.put("OBSERVACOES", c.getString(c.getColumnIndex("OBSERVACOES")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Static and dependent on an earlier open(); tipo must be non-null. "avulsa" reads
     * tbl_vistorias_avulsas and uses its ID as "protocolo", "vistoria" reads tbl_vistorias and
     * uses its PROTOCOLO column, and any other tipo returns an empty map.
     */
    public static HashMap getDadosVistoria(String tipo, String codigo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        HashMap<String, String> map = new HashMap<String, String>();
        // vistorias avulsas
        if (tipo.equals("avulsa")) {
            Cursor c = db.rawQuery("SELECT * FROM tbl_vistorias_avulsas WHERE ID = ? LIMIT 1", new String[]{String.valueOf(codigo)});
            // The row is assumed to exist. With no match, moveToFirst returns false and the
            // getString calls that follow throw.
            c.moveToFirst();
            // linha
            map.put("protocolo", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            c.close();
        }
        // se agendada
        if (tipo.equals("vistoria")) {
            // In this branch "protocolo" comes from the PROTOCOLO column, not from the row ID as
            // in the avulsa branch. The same requirement that the row exist applies.
            Cursor c = db.rawQuery("SELECT * FROM tbl_vistorias WHERE ID = ? LIMIT 1", new String[]{String.valueOf(codigo)});
            c.moveToFirst();
            // linha
            map.put("protocolo", c.getString(c.getColumnIndex("PROTOCOLO")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            c.close();
        }
        return map;
    }

    /**
     * Photos of one inspection, newest first, with ID under "codigo" and the file name under
     * "arquivo". The parameter order is (tipo, codigo), the reverse of getListaPontos.
     */
    public ArrayList<HashMap<String, String>> getListaFotos(String tipo, String codigo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_fotos WHERE CODIGO_VISTORIA = ? AND TIPO_VISTORIA = ? ORDER BY ID DESC", new String[]{String.valueOf(codigo), String.valueOf(tipo)});
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("ID")));
            map.put("arquivo", c.getString(c.getColumnIndex("ARQUIVO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Points of one inspection, newest first. The parameter order is (codigo, tipo), the reverse
     * of getListaFotos, so swapped arguments are matched against the wrong columns.
     */
    public ArrayList<HashMap<String, String>> getListaPontos(String codigo, String tipo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_pontos WHERE CODIGO_VISTORIA = ? AND TIPO_VISTORIA = ? ORDER BY ID DESC", new String[]{String.valueOf(codigo), String.valueOf(tipo)});
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Every loose inspection in ascending ID order. RELATO_SOLICITANTE is keyed "relato" and
     * RELATO_VISTORIA "relato2", unlike the keys used by getListaVistoriaAvulsa.
     */
    public ArrayList<HashMap<String, String>> getListagemVistoriasAvulsas() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_vistorias_avulsas ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("id", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            map.put("relato", c.getString(c.getColumnIndex("RELATO_SOLICITANTE")));
            map.put("relato2", c.getString(c.getColumnIndex("RELATO_VISTORIA")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Full rows of tbl_vistorias in ascending ID order. Both the row ID ("id") and the CODIGO
     * column ("codigo") are carried, and they are separate values.
     */
    public ArrayList<HashMap<String, String>> getListagemVistoriasAgendada() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_vistorias ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("id", c.getString(c.getColumnIndex("ID")));
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("protocolo", c.getString(c.getColumnIndex("PROTOCOLO")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            map.put("relato_solicitante", c.getString(c.getColumnIndex("RELATO_SOLICITANTE")));
            map.put("relato_vistoria", c.getString(c.getColumnIndex("RELATO_VISTORIA")));
            map.put("observacoes", c.getString(c.getColumnIndex("OBSERVACOES")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Same rows and order as getListagemVistoriasAgendada, but only the id, code, inspection
     * report and coordinates.
     */
    public ArrayList<HashMap<String, String>> getListagemVistoriasAgendadaParaEnvio() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_vistorias ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("id", c.getString(c.getColumnIndex("ID")));
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("relato_vistoria", c.getString(c.getColumnIndex("RELATO_VISTORIA")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    public ArrayList<HashMap<String, String>> getListagemVistoriasPontos() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // SQLite tests a bare column in WHERE as a truth value, so rows whose TIPO_VISTORIA is
        // NULL or evaluates to 0 are left out and all others are kept.
        Cursor c = db.rawQuery("SELECT * FROM tbl_pontos WHERE TIPO_VISTORIA ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("id", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("codigo_vistoria", c.getString(c.getColumnIndex("CODIGO_VISTORIA")));
            map.put("tipo_vistoria", c.getString(c.getColumnIndex("TIPO_VISTORIA")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    public ArrayList<HashMap<String, String>> getListagemVistoriasFotos() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Keeps photos with TIPO_VISTORIA 1 or 2, while getListagemArvoresFotos takes type 3, so
        // rows of any other type appear in neither list. CODIGO_VISTORIA is exposed as "vistoria"
        // and the type as "vistoria_tipo".
        Cursor c = db.rawQuery("SELECT * FROM tbl_fotos WHERE TIPO_VISTORIA IN (1, 2) ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("id", c.getString(c.getColumnIndex("ID")));
            map.put("datahora", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("vistoria", c.getString(c.getColumnIndex("CODIGO_VISTORIA")));
            map.put("vistoria_tipo", c.getString(c.getColumnIndex("TIPO_VISTORIA")));
            map.put("arquivo", c.getString(c.getColumnIndex("ARQUIVO")));
            map.put("latitude", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("longitude", c.getString(c.getColumnIndex("LONGITUDE")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * All photos regardless of type, in ascending ID order, with only the ID (as "codigo") and the
     * file name.
     */
    public ArrayList<HashMap<String, String>> getListaTodasFotos() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_fotos ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("ID")));
            map.put("arquivo", c.getString(c.getColumnIndex("ARQUIVO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Every row of tbl_arvores in ascending ID order, with each column copied under its own
     * upper-case name.
     */
    public ArrayList<HashMap<String, String>> getListagemArvores() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT * FROM tbl_arvores ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("ID", c.getString(c.getColumnIndex("ID")));
            map.put("UID", c.getString(c.getColumnIndex("UID")));
            map.put("DATAHORA", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("LATITUDE", c.getString(c.getColumnIndex("LATITUDE")));
            map.put("LONGITUDE", c.getString(c.getColumnIndex("LONGITUDE")));
            map.put("CODIGO", c.getString(c.getColumnIndex("CODIGO")));
            map.put("ESPECIE", c.getString(c.getColumnIndex("ESPECIE")));
            map.put("PORTE", c.getString(c.getColumnIndex("PORTE")));
            map.put("LOCALIZACAO", c.getString(c.getColumnIndex("LOCALIZACAO")));
            map.put("ILUMINACAO", c.getString(c.getColumnIndex("ILUMINACAO")));
            map.put("FIACAO", c.getString(c.getColumnIndex("FIACAO")));
            map.put("RAIZES", c.getString(c.getColumnIndex("RAIZES")));
            map.put("RISCO", c.getString(c.getColumnIndex("RISCO")));
            map.put("OBSERVACOES", c.getString(c.getColumnIndex("OBSERVACOES")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    public ArrayList<HashMap<String, String>> getListagemArvoresFotos() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Type-3 photos for every record; CODIGO_VISTORIA is exposed as "REGISTRO".
        Cursor c = db.rawQuery("SELECT * FROM tbl_fotos WHERE TIPO_VISTORIA = 3 ORDER BY ID", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("ID", c.getString(c.getColumnIndex("ID")));
            map.put("DATAHORA", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("REGISTRO", c.getString(c.getColumnIndex("CODIGO_VISTORIA")));
            map.put("ARQUIVO", c.getString(c.getColumnIndex("ARQUIVO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    public ArrayList<HashMap<String, String>> getListagemSelecaoArvoresFotos(String codigo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Same as getListagemArvoresFotos but narrowed to one CODIGO_VISTORIA, which is bound as a
        // parameter.
        Cursor c = db.rawQuery("SELECT * FROM tbl_fotos WHERE TIPO_VISTORIA = 3 AND CODIGO_VISTORIA = ? ORDER BY ID", new String[]{String.valueOf(codigo)});
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("ID", c.getString(c.getColumnIndex("ID")));
            map.put("DATAHORA", c.getString(c.getColumnIndex("DATAHORA")));
            map.put("REGISTRO", c.getString(c.getColumnIndex("CODIGO_VISTORIA")));
            map.put("ARQUIVO", c.getString(c.getColumnIndex("ARQUIVO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Inserts through the instance connection, so open() must have run. The result of insert is
     * discarded, so a failed insert is not reported to the caller.
     */
    public void addCidade(String codigo, String descricao) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", codigo);
        values.put("DESCRICAO", descricao);
        database.insert("tbl_cidades", null, values);
    }

    public ArrayList<HashMap<String, String>> getListaCidades() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // No ORDER BY is given, so cities come back in whatever order SQLite returns them.
        Cursor c = db.rawQuery("SELECT CODIGO, DESCRICAO FROM tbl_cidades", null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }


    /**
     * Stores MEDIR_AGUA and MEDIR_GAS exactly as the strings passed. As in addCidade, the insert
     * result is ignored.
     */
    public void addCondominio(String codigo, String codigo_cidade, String descricao, String endereco, String medir_agua, String medir_gas) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", codigo);
        values.put("CODIGO_CIDADE", codigo_cidade);
        values.put("DESCRICAO", descricao);
        values.put("ENDERECO", endereco);
        values.put("MEDIR_AGUA", medir_agua);
        values.put("MEDIR_GAS", medir_gas);
        database.insert("tbl_condominios", null, values);
    }

    public ArrayList<HashMap<String, String>> getListaCondominios(String codigo_cidade) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Condominiums of one city, sorted by DESCRICAO.
        Cursor c = db.rawQuery("SELECT CODIGO, DESCRICAO, ENDERECO FROM tbl_condominios WHERE CODIGO_CIDADE = ? ORDER BY DESCRICAO", new String[]{String.valueOf(codigo_cidade)});
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            map.put("endereco", c.getString(c.getColumnIndex("ENDERECO")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * SITUACAO is always set to "1" whatever the arguments. The reading timestamps, files and
     * current readings are left out of this insert.
     */
    public void addUnidade(String codigo, String codigo_condominio, String descricao, String bloco, String ultima_leitura_agua, String ultima_leitura_gas) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", codigo);
        values.put("CODIGO_CONDOMINIO", codigo_condominio);
        values.put("DESCRICAO", descricao);
        values.put("BLOCO", bloco);
        values.put("SITUACAO", "1");
        values.put("ULTIMA_LEITURA_AGUA", ultima_leitura_agua);
        values.put("ULTIMA_LEITURA_GAS", ultima_leitura_gas);
        database.insert("tbl_unidades", null, values);
    }

    public ArrayList<HashMap<String, String>> getListaUnidades(String codigo_condominio) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Sorts by block and then by description within a block, so every unit in block A comes
        // before any unit in block B, whatever their descriptions.
        Cursor c = db.rawQuery("SELECT CODIGO, DESCRICAO, BLOCO, DATAHORA_LEITURA_AGUA, DATAHORA_LEITURA_GAS " +
                "FROM tbl_unidades WHERE CODIGO_CONDOMINIO = ? ORDER BY BLOCO, DESCRICAO", new String[]{String.valueOf(codigo_condominio)});
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("descricao", c.getString(c.getColumnIndex("DESCRICAO")));
            map.put("bloco", c.getString(c.getColumnIndex("BLOCO")));
            map.put("datahora_leitura_agua", c.getString(c.getColumnIndex("DATAHORA_LEITURA_AGUA")));
            map.put("datahora_leitura_gas", c.getString(c.getColumnIndex("DATAHORA_LEITURA_GAS")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Identical to deleteAll: the name is spliced into the SQL text and every row is removed.
     */
    public void limparTabela(String table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + table);
    }

    public ArrayList<HashMap<String, String>> getListaColetadaAgua() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        // Keeps units whose ARQUIVO_AGUA is neither empty nor NULL, because a NULL compared with
        // <> is not true in SQL.
        String query = "SELECT CODIGO, CODIGO_CONDOMINIO, BLOCO, DATAHORA_LEITURA_AGUA, ARQUIVO_AGUA, " +
                " ULTIMA_LEITURA_AGUA, LEITURA_ATUAL_AGUA" +
                " FROM tbl_unidades WHERE ARQUIVO_AGUA <> ''" +
                " ORDER BY CODIGO";
        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("tipo", "agua");
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("codigo_condominio", c.getString(c.getColumnIndex("CODIGO_CONDOMINIO")));
            map.put("bloco", c.getString(c.getColumnIndex("BLOCO")));
            map.put("datahora_leitura", c.getString(c.getColumnIndex("DATAHORA_LEITURA_AGUA")));
            map.put("arquivo_leitura", c.getString(c.getColumnIndex("ARQUIVO_AGUA")));
            map.put("ultima_leitura", c.getString(c.getColumnIndex("ULTIMA_LEITURA_AGUA")));
            map.put("leitura_coletada", c.getString(c.getColumnIndex("LEITURA_ATUAL_AGUA")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }

    /**
     * Gas counterpart of getListaColetadaAgua, with the same keys and "tipo" set to "gas". Rows
     * are filtered on ARQUIVO_GAS, with the same rule that empty or NULL values are excluded.
     */
    public ArrayList<HashMap<String, String>> getListaColetadaGas() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<HashMap<String, String>> listaLancamentos = new ArrayList<HashMap<String, String>>();
        String query = "SELECT CODIGO, CODIGO_CONDOMINIO, BLOCO, DATAHORA_LEITURA_GAS, ARQUIVO_GAS, " +
                " ULTIMA_LEITURA_GAS, LEITURA_ATUAL_GAS" +
                " FROM tbl_unidades WHERE ARQUIVO_GAS <> ''" +
                " ORDER BY CODIGO";
        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            // desenvolve o Array
            HashMap<String, String> map = new HashMap<String, String>();
            // utiliza linha
            map.put("tipo", "gas");
            map.put("codigo", c.getString(c.getColumnIndex("CODIGO")));
            map.put("codigo_condominio", c.getString(c.getColumnIndex("CODIGO_CONDOMINIO")));
            map.put("bloco", c.getString(c.getColumnIndex("BLOCO")));
            map.put("datahora_leitura", c.getString(c.getColumnIndex("DATAHORA_LEITURA_GAS")));
            map.put("arquivo_leitura", c.getString(c.getColumnIndex("ARQUIVO_GAS")));
            map.put("ultima_leitura", c.getString(c.getColumnIndex("ULTIMA_LEITURA_GAS")));
            map.put("leitura_coletada", c.getString(c.getColumnIndex("LEITURA_ATUAL_GAS")));
            // concatena
            listaLancamentos.add(map);
        }
        c.close();
        return listaLancamentos;
    }
}

/*
 * Opens the local SQLite file through SQLiteOpenHelper and defines the schema as nine CREATE TABLE
 * statements. onCreate runs them when the file has no schema yet. onUpgrade, which the helper
 * calls when the stored version is lower than DATABASE_VERSION, drops all nine tables and then
 * calls onCreate again. No table declares a foreign key, so links between tables rest only on the
 * values the app writes.
 */
package br.com.calrezo.coletor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Altere a versão aqui para forçar o sistema se atualizar
     * e ser possível receber a base de dados limpa
     */
    private static final String DATABASE_NAME = "calrezo.db";
    /**
     * Raising this number triggers onUpgrade on installed copies; lowering it makes
     * SQLiteOpenHelper call onDowngrade, which this class does not override and whose default
     * throws.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * IF NOT EXISTS keeps each statement from failing if onCreate runs while the table is already
     * there.
     */
    private final String CREATE_TABLE_VISTORIAS_AVULSAS = "CREATE TABLE IF NOT EXISTS tbl_vistorias_avulsas ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, DATAHORA TEXT, DESCRICAO TEXT, RELATO_SOLICITANTE TEXT"
            + ", RELATO_VISTORIA TEXT, LATITUDE TEXT, LONGITUDE TEXT);";

    /**
     * CODIGO_VISTORIA and TIPO_VISTORIA are plain integers with no declared reference, so the
     * database does not check them against any other table.
     */
    private final String CREATE_TABLE_PONTOS = "CREATE TABLE IF NOT EXISTS tbl_pontos ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, DATAHORA TEXT, CODIGO_VISTORIA INTEGER"
            + ", TIPO_VISTORIA INTEGER, LATITUDE TEXT, LONGITUDE TEXT);";

    private final String CREATE_TABLE_FOTOS = "CREATE TABLE IF NOT EXISTS tbl_fotos ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, DATAHORA TEXT, CODIGO_VISTORIA INTEGER"
            + ", TIPO_VISTORIA INTEGER, LATITUDE TEXT, LONGITUDE TEXT, ARQUIVO TEXT);";

    private final String CREATE_TABLE_VISTORIAS = "CREATE TABLE IF NOT EXISTS tbl_vistorias ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, PROTOCOLO TEXT, DATAHORA TEXT"
            + ", CODIGO INTEGER, DESCRICAO TEXT, RELATO_SOLICITANTE TEXT, OBSERVACOES TEXT"
            + ", RELATO_VISTORIA TEXT, LATITUDE TEXT, LONGITUDE TEXT);";

    /**
     * ID is a plain column here, not a key, so the database itself allows several rows with the
     * same ID.
     */
    private final String CREATE_TABLE_PARAMETROS = "CREATE TABLE IF NOT EXISTS tbl_parametros ("
            + "ID INTEGER, MUNICIPIO TEXT, APIKEY TEXT"
            + ", GPS_DISTANCIA INTEGER, GPS_TIMER INTEGER, GPS_PROVIDER TEXT);";

    private final String CREATE_TABLE_ARVORES = "CREATE TABLE IF NOT EXISTS tbl_arvores ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, UID TEXT, DATAHORA TEXT"
            + ", LATITUDE TEXT, LONGITUDE TEXT, CODIGO TEXT, ESPECIE TEXT"
            + ", PORTE TEXT, LOCALIZACAO TEXT, ILUMINACAO TEXT"
            + ", FIACAO TEXT, RAIZES TEXT, RISCO TEXT, OBSERVACOES TEXT);";

    /**
     * This table and the two below have no primary key, so their CODIGO values are not checked for
     * uniqueness.
     */
    private final String CREATE_TABLE_CIDADES = "CREATE TABLE IF NOT EXISTS tbl_cidades ("
            + "CODIGO INTEGER, DESCRICAO TEXT);";

    private final String CREATE_TABLE_CONDOMINIOS = "CREATE TABLE IF NOT EXISTS tbl_condominios ("
            + "CODIGO INTEGER, CODIGO_CIDADE INTEGER, DESCRICAO TEXT, ENDERECO TEXT"
            + ", MEDIR_AGUA TEXT, MEDIR_GAS TEXT);";

    private final String CREATE_TABLE_UNIDADES = "CREATE TABLE IF NOT EXISTS tbl_unidades ("
            + "CODIGO INTEGER, CODIGO_CONDOMINIO INTEGER, DESCRICAO TEXT, BLOCO TEXT, SITUACAO TEXT"
            + ", ULTIMA_LEITURA_AGUA TEXT, ULTIMA_LEITURA_GAS TEXT, LEITURA_ATUAL_AGUA TEXT, LEITURA_ATUAL_GAS TEXT"
            + ", DATAHORA_LEITURA_AGUA TEXT, DATAHORA_LEITURA_GAS TEXT, ARQUIVO_AGUA TEXT, ARQUIVO_GAS TEXT);";

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // No table references another, so the order of these statements does not matter.
        db.execSQL(CREATE_TABLE_VISTORIAS_AVULSAS);
        db.execSQL(CREATE_TABLE_PONTOS);
        db.execSQL(CREATE_TABLE_FOTOS);
        db.execSQL(CREATE_TABLE_VISTORIAS);
        db.execSQL(CREATE_TABLE_PARAMETROS);
        db.execSQL(CREATE_TABLE_ARVORES);
        db.execSQL(CREATE_TABLE_CIDADES);
        db.execSQL(CREATE_TABLE_CONDOMINIOS);
        db.execSQL(CREATE_TABLE_UNIDADES);
        System.out.println("TABELAS CRIADAS");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAnterior, int versaoNova) {

        /*
         * Ao mudar a versão, todas as tabelas são apagadas e recriadas
         */

        System.out.println("VERSAO ANTERIOR:" + versaoAnterior);
        System.out.println("VERSAO NOVA:" + versaoNova);

        // SQLiteOpenHelper calls this method only when the versions differ, so this test always
        // holds; every stored row in all nine tables is lost.
        if (versaoAnterior != versaoNova) {
            db.execSQL("DROP TABLE IF EXISTS tbl_vistorias_avulsas");
            db.execSQL("DROP TABLE IF EXISTS tbl_pontos");
            db.execSQL("DROP TABLE IF EXISTS tbl_fotos");
            db.execSQL("DROP TABLE IF EXISTS tbl_vistorias");
            db.execSQL("DROP TABLE IF EXISTS tbl_parametros");
            db.execSQL("DROP TABLE IF EXISTS tbl_arvores");
            db.execSQL("DROP TABLE IF EXISTS tbl_cidades");
            db.execSQL("DROP TABLE IF EXISTS tbl_condominios");
            db.execSQL("DROP TABLE IF EXISTS tbl_unidades");
            System.out.println("EXCLUIR AS TABELAS E RECRIAR");
            // Rebuilding through onCreate keeps one schema definition for fresh installs and for
            // upgrades, and the helper runs this whole step inside one transaction.
            onCreate(db);
        }
    }
}

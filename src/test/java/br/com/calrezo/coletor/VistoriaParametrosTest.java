/*
 * Checks the VistoriaParametros screen, which shows and saves the GPS settings held in the
 * tbl_parametros row with ID 1 and can also wipe every collected record. Saving needs all three
 * fields filled and an existing parameters row; otherwise a toast explains why and the screen
 * stays open. The wipe is confirmed through an AlertDialog. It must empty all six tables, delete
 * the photo file named in tbl_fotos, clear Home.strMunicipio and close the screen.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.calrezo.coletor.util.DBManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The GPS parameters, and wiping all data collected on the device. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaParametrosTest {

    /**
     * Every table the wipe must empty, tbl_parametros included, so the device's settings are
     * removed too.
     */
    private static final String[] TABELAS = {"tbl_vistorias_avulsas", "tbl_vistorias", "tbl_pontos", "tbl_arvores", "tbl_fotos", "tbl_parametros"};
    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        parametros.put("MUNICIPIO", "Vila Verde");
        parametros.put("GPS_PROVIDER", "GPS");
        parametros.put("GPS_DISTANCIA", "10");
        parametros.put("GPS_TIMER", "2000");
        // The row each test starts from; the screen is expected to show these values and to update
        // this row by ID.
        db.insertData("tbl_parametros", parametros);
    }

    private EditText campo(VistoriaParametros tela, int id) {
        return tela.findViewById(id);
    }

    @Test
    public void mostraEGravaOsValoresERecusaCampoVazio() {
        VistoriaParametros tela = Robolectric.buildActivity(VistoriaParametros.class).setup().get();
        assertEquals("GPS", campo(tela, R.id.EDIT_PROVEDOR).getText().toString());
        assertEquals("10", campo(tela, R.id.EDIT_DISTANCIA).getText().toString());
        assertEquals("2000", campo(tela, R.id.EDIT_INTERVALO).getText().toString());

        // Emptying one field is enough to block the save, and the toast names the missing field.
        campo(tela, R.id.EDIT_DISTANCIA).setText("");
        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        assertEquals("Preencha o campo Distância", Apoio.textoDoToast());
        assertFalse(tela.isFinishing());

        campo(tela, R.id.EDIT_PROVEDOR).setText("NETWORK");
        campo(tela, R.id.EDIT_DISTANCIA).setText("25");
        campo(tela, R.id.EDIT_INTERVALO).setText("5000");
        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        assertTrue(tela.isFinishing());
        // The new values replaced the old ones in the row with ID 1.
        assertEquals("NETWORK", db.getValueFromKey("tbl_parametros", "ID", "GPS_PROVIDER", "1"));
        assertEquals("25", db.getValueFromKey("tbl_parametros", "ID", "GPS_DISTANCIA", "1"));
        assertEquals("5000", db.getValueFromKey("tbl_parametros", "ID", "GPS_TIMER", "1"));
    }

    @Test
    public void semALinhaDeParametrosAvisaENaoFecha() {
        // With no parameters row there is nothing to update, so saving must warn and keep the
        // screen open even with valid fields.
        db.deleteAll("tbl_parametros");
        VistoriaParametros tela = Robolectric.buildActivity(VistoriaParametros.class).setup().get();
        campo(tela, R.id.EDIT_PROVEDOR).setText("GPS");
        campo(tela, R.id.EDIT_DISTANCIA).setText("25");
        campo(tela, R.id.EDIT_INTERVALO).setText("5000");
        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        assertEquals("Dados não gravados: registre o dispositivo novamente.", Apoio.textoDoToast());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void apagaTodosOsDadosEAsFotos() throws Exception {
        for (String tabela : TABELAS) {
            ContentValues linha = new ContentValues();
            // ID 7 in every table lets the count below use the same ID > 0 test for all of them.
            linha.put("ID", 7);
            if (tabela.equals("tbl_fotos")) {
                // Only tbl_fotos names a file, which the wipe must find and delete.
                linha.put("ARQUIVO", "foto7.jpg");
            }
            db.insertData(tabela, linha);
        }
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ggovcoletor/foto7.jpg");
        foto.getParentFile().mkdirs();
        // The file must exist beforehand, so its absence later can only be due to the wipe.
        assertTrue(foto.createNewFile());
        // Set beforehand so the wipe can be seen clearing it.
        Home.strMunicipio = "Vila Verde";

        VistoriaParametros tela = Robolectric.buildActivity(VistoriaParametros.class).setup().get();
        tela.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        for (String tabela : TABELAS) {
            // Zero rows with an ID above zero means the table is empty; the table name labels any
            // failure.
            assertEquals(tabela, 0, (int) db.getTotalRegistros(tabela, "ID", ">", "0"));
        }
        assertFalse(foto.exists());
        assertNull(Home.strMunicipio);
        assertTrue(tela.isFinishing());
    }
}

/*
 * Checks the tree list screen with two trees, one of which has a photo row and a real file on
 * disk. Each list row shows the tree code and a FOTOS button with that tree's photo count. The
 * button opens VistoriaGaleriaFotos with type arvore and the tree's id. The delete button, once
 * confirmed, removes the tree, its photo row and the file, and the same list then shows one row.
 * The list order here is the reverse of insertion.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

/** List the trees with their photo count, open a tree's photos, delete a tree and its photos. */
@RunWith(RobolectricTestRunner.class)
public class PatrimonioArboreoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        // In the app an earlier screen (Home) has opened the database.
        db = new DBManager(app).open();
    }

    /**
     * Every tree gets the same date and coordinates; only CODIGO tells them apart.
     */
    private void gravarArvore(String codigo) {
        ContentValues arvore = new ContentValues();
        arvore.put("DATAHORA", "01/02/2024 10:00:00");
        arvore.put("LATITUDE", "-23.5505");
        arvore.put("LONGITUDE", "-46.6333");
        arvore.put("CODIGO", codigo);
        arvore.put("ESPECIE", "Oiti");
        arvore.put("OBSERVACOES", "");
        db.insertData("tbl_arvores", arvore);
    }

    @Test
    public void listaArvoresEExcluiArvoreComSuaFoto() throws Exception {
        gravarArvore("ARV-1");
        gravarArvore("ARV-2");
        // The file sits in ggovcoletor under the app's external Pictures directory, and the photo
        // row stores only its name.
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ggovcoletor/arv1.jpg");
        foto.getParentFile().mkdirs();
        assertTrue(foto.createNewFile());
        ContentValues registro = new ContentValues();
        // The test expects CODIGO_VISTORIA 1 to tie this photo to ARV-1, the first tree inserted.
        // The gallery likewise receives _codigo 1.
        registro.put("CODIGO_VISTORIA", 1);
        registro.put("TIPO_VISTORIA", 3);
        registro.put("ARQUIVO", "arv1.jpg");
        db.insertData("tbl_fotos", registro);

        PatrimonioArboreo tela = Robolectric.buildActivity(PatrimonioArboreo.class).setup().get();
        ListView lista = tela.findViewById(R.id.lv);
        assertEquals(2, lista.getAdapter().getCount());
        // Position 1 is ARV-1, inserted first. Position 0 is ARV-2, which has no photo.
        View linha = lista.getAdapter().getView(1, null, lista);
        assertEquals("ARV-1", ((TextView) linha.findViewById(R.id.txtIdentificacao)).getText().toString());
        assertEquals("FOTOS (1)", ((Button) linha.findViewById(R.id.btnFotos)).getText().toString());
        View outra = lista.getAdapter().getView(0, null, lista);
        assertEquals("FOTOS (0)", ((Button) outra.findViewById(R.id.btnFotos)).getText().toString());

        linha.findViewById(R.id.btnFotos).performClick();
        Intent fotos = shadowOf(tela).getNextStartedActivity();
        assertEquals(VistoriaGaleriaFotos.class.getName(), fotos.getComponent().getClassName());
        assertEquals("arvore", fotos.getStringExtra("_tipo"));
        // _codigo carries the tree's numeric id as a string, not its CODIGO text.
        assertEquals("1", fotos.getStringExtra("_codigo"));

        linha.findViewById(R.id.btnExcluir).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever main-looper work the confirmation triggered before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter of the same ListView now reports one row, so the list is refreshed in place
        // without reopening the screen.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("ARV-2", db.getListagemArvores().get(0).get("CODIGO"));
        assertEquals(1, db.getListagemArvores().size());
        // Deleting a tree also removes its photo rows and the photo files on disk.
        assertTrue(db.getListagemArvoresFotos().isEmpty());
        assertFalse(foto.exists());
    }
}

/*
 * Exercises the standalone-inspection screens together. The VistoriaAvulsa list opens
 * VistoriaAvulsaForm for a new record through btn_add, or for an existing one through a row's
 * BTN_EDITAR, with the record chosen by the _codigo extra. Two records are created and one is
 * edited. The other is deleted after the test attaches a point, a photo row and a photo file to
 * it, so the deletion can be checked for leaving none of them behind. A second test checks that an
 * empty description blocks the save. The list is refreshed by a pause and resume between steps.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.calrezo.coletor.util.DBManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Standalone inspections: list, create, edit, delete with its points and photos. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaAvulsaFormTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void abrirBanco() {
        db = new DBManager(app).open();
    }

    /**
     * Opens the form for the given request, fills the three text fields and taps BTN_GRAVAR; the
     * caller checks isFinishing() to tell a saved record from a refused one.
     */
    private VistoriaAvulsaForm preencherEGravar(Intent pedido, String descricao) {
        VistoriaAvulsaForm form = Robolectric.buildActivity(VistoriaAvulsaForm.class, pedido).setup().get();
        ((EditText) form.findViewById(R.id.EDIT_DESCRICAO)).setText(descricao);
        ((EditText) form.findViewById(R.id.EDIT_RELATO_SOLICITANTE)).setText("Morador");
        ((EditText) form.findViewById(R.id.EDIT_RELATO_VISTORIA)).setText("Galho caído");
        form.findViewById(R.id.BTN_GRAVAR).performClick();
        return form;
    }

    /** Resumes the list and returns the Intent its row's BTN_EDITAR starts. */
    private Intent editarLinha(ActivityController<VistoriaAvulsa> lista, int linha) {
        // Pausing and resuming the list makes it show records saved by forms opened since it was
        // last shown.
        lista.pause().resume();
        ListView lv = lista.get().findViewById(R.id.lv);
        // Without a layout pass the ListView has no child rows and getChildAt would return null;
        // populateItems creates them.
        shadowOf(lv).populateItems();
        lv.getChildAt(linha).findViewById(R.id.BTN_EDITAR).performClick();
        return shadowOf(lista.get()).getNextStartedActivity();
    }

    @Test
    public void criaEditaEExcluiComPontosEFotos() throws Exception {
        ActivityController<VistoriaAvulsa> lista = Robolectric.buildActivity(VistoriaAvulsa.class).setup();
        for (String descricao : new String[]{"Poda", "Queda"}) {
            lista.get().findViewById(R.id.btn_add).performClick();
            Intent pedido = shadowOf(lista.get()).getNextStartedActivity();
            // An empty _codigo is what the add button sends, and the form treats it as a new
            // record.
            assertEquals("", pedido.getStringExtra("_codigo"));
            assertTrue(preencherEGravar(pedido, descricao).isFinishing());
        }
        // Newest first: row 0 is "Queda", row 1 is "Poda".
        Intent edicao = editarLinha(lista, 1);
        assertTrue(preencherEGravar(edicao, "Poda urgente").isFinishing());

        Intent exclusao = editarLinha(lista, 0);
        // The ID of the "Queda" record; the point, the photo row and the file below are all keyed
        // to it.
        String codigo = exclusao.getStringExtra("_codigo");
        ContentValues ponto = new ContentValues();
        ponto.put("CODIGO_VISTORIA", codigo);
        ponto.put("TIPO_VISTORIA", 1);
        ponto.put("LATITUDE", "-22.9");
        ponto.put("LONGITUDE", "-47.06");
        db.insertData("tbl_pontos", ponto);
        File pasta = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ggovcoletor");
        pasta.mkdirs();
        // Named after the record's code, inside the ggovcoletor folder under the app's pictures
        // directory, the same folder the photo screens write to.
        File foto = new File(pasta, "avulsa_" + codigo + ".jpg");
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            saida.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        ContentValues linhaFoto = new ContentValues();
        linhaFoto.put("CODIGO_VISTORIA", codigo);
        linhaFoto.put("TIPO_VISTORIA", 1);
        linhaFoto.put("ARQUIVO", foto.getName());
        db.insertData("tbl_fotos", linhaFoto);

        VistoriaAvulsaForm form = Robolectric.buildActivity(VistoriaAvulsaForm.class, exclusao).setup().get();
        form.findViewById(R.id.BTN_EXCLUIR).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        lista.pause().resume();
        ListView lv = lista.get().findViewById(R.id.lv);
        shadowOf(lv).populateItems();
        // One row is left, and it is the edited "Poda", so the edit updated its record rather than
        // adding a third.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Poda urgente", ((TextView) lv.getChildAt(0).findViewById(R.id.txt_titulo)).getText().toString());
        assertEquals(0, (int) db.getTotalRegistros("tbl_pontos", "CODIGO_VISTORIA", "=", codigo));
        assertEquals(0, (int) db.getTotalRegistros("tbl_fotos", "CODIGO_VISTORIA", "=", codigo));
        // The rows tied to the deleted record are gone, and so is its photo file.
        assertFalse(foto.exists());
    }

    @Test
    public void recusaDescricaoVazia() {
        // An empty _codigo opens a new record, and an empty description must block the save.
        VistoriaAvulsaForm form = preencherEGravar(new Intent(app, VistoriaAvulsaForm.class).putExtra("_codigo", ""), "");
        assertFalse(form.isFinishing());
        assertEquals("A Descrição é de preenchimento obrigatório!", Apoio.textoDoToast());
        // The standalone list read from the database is still empty, so nothing was inserted.
        assertEquals(0, db.getListaVistoriaAvulsa().size());
    }
}

/*
 * Checks the photo screen VistoriaGaleriaFotos for its three uses, selected by the _tipo extra: a
 * tree opened from PatrimonioArboreo's btnFotos, a standalone inspection and a scheduled one. Each
 * capture goes through btn_add, an ACTION_IMAGE_CAPTURE request and a simulated camera answer. A
 * successful answer must add one thumbnail, a tbl_fotos row with the expected TIPO_VISTORIA and a
 * .jpg file under the ggovcoletor pictures folder. A cancelled answer must add nothing. For trees,
 * the list's button label must then count the new photo.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.calrezo.coletor.util.DBManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Photos of a tree or an inspection: list and take. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaGaleriaFotosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void abrirBanco() {
        db = new DBManager(app).open();
        // Granted before any screen opens, as the capture tests expect btn_add to start the camera
        // request directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Taps btn_add and answers the camera app with resultado. */
    private void fotografar(VistoriaGaleriaFotos galeria, int resultado) {
        galeria.findViewById(R.id.btn_add).performClick();
        // No camera app runs; the request is read back from the shadow and answered by hand.
        Intent pedido = shadowOf(galeria).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        // The reply carries a 40×30 bitmap under the "data" extra; resultado decides whether the
        // screen keeps it.
        shadowOf(galeria).receiveResult(pedido, resultado,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    }

    private void confereFoto(VistoriaGaleriaFotos galeria, String tipo, String codigo) {
        // Exactly one thumbnail, so a single capture adds one view and nothing is shown twice.
        assertEquals(1, ((LinearLayout) galeria.findViewById(R.id.ln_fotos)).getChildCount());
        String arquivo = db.getValueFromKey("tbl_fotos", "CODIGO_VISTORIA", "ARQUIVO", codigo);
        assertEquals(tipo, db.getValueFromKey("tbl_fotos", "CODIGO_VISTORIA", "TIPO_VISTORIA", codigo));
        assertTrue(arquivo.endsWith(".jpg"));
        // The stored file name, joined to the pictures folder, must point to a real file, so the
        // photo was written and not just recorded.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ggovcoletor/" + arquivo).isFile());
    }

    private Button botaoFotos(ActivityController<PatrimonioArboreo> lista) {
        ListView lv = lista.get().findViewById(R.id.lv);
        shadowOf(lv).populateItems();
        // The first row belongs to the only tree the test inserted.
        return lv.getChildAt(0).findViewById(R.id.btnFotos);
    }

    @Test
    public void fotoDaArvoreGravaArquivoELinhaEContaNaLista() {
        ContentValues arvore = new ContentValues();
        for (String coluna : new String[]{"DATAHORA", "LATITUDE", "LONGITUDE", "CODIGO", "OBSERVACOES"}) {
            arvore.put(coluna, "");
        }
        // Every column is empty; as the first row in the table it gets ID 1, which the button
        // passes as _codigo.
        db.insertData("tbl_arvores", arvore);
        ActivityController<PatrimonioArboreo> lista = Robolectric.buildActivity(PatrimonioArboreo.class).setup();
        botaoFotos(lista).performClick();
        Intent pedido = shadowOf(lista.get()).getNextStartedActivity();
        assertEquals("arvore", pedido.getStringExtra("_tipo"));
        assertEquals("1", pedido.getStringExtra("_codigo"));

        VistoriaGaleriaFotos galeria = Robolectric.buildActivity(VistoriaGaleriaFotos.class, pedido).setup().get();
        fotografar(galeria, Activity.RESULT_OK);
        // Tree photos are stored with TIPO_VISTORIA "3".
        confereFoto(galeria, "3", "1");
        // After a pause and resume the list counts the tree's photos again for the button label.
        lista.pause().resume();
        assertEquals("FOTOS (1)", botaoFotos(lista).getText().toString());
    }

    @Test
    public void fotoDeVistoriaGravaSeuTipoECancelamentoNaoGrava() {
        // Each case is {_tipo extra, expected TIPO_VISTORIA, _codigo}: standalone photos are
        // stored as type 1 and scheduled ones as type 2, and the codes differ so one case's counts
        // do not see the other's rows.
        String[][] casos = {{"avulsa", "1", "7"}, {"vistoria", "2", "8"}};
        for (String[] caso : casos) {
            Intent pedido = new Intent(app, VistoriaGaleriaFotos.class).putExtra("_tipo", caso[0]).putExtra("_codigo", caso[2]);
            VistoriaGaleriaFotos galeria = Robolectric.buildActivity(VistoriaGaleriaFotos.class, pedido).setup().get();
            // A cancelled capture must leave both the screen and tbl_fotos untouched; the
            // successful capture after it shows the same screen still works.
            fotografar(galeria, Activity.RESULT_CANCELED);
            assertEquals(0, ((LinearLayout) galeria.findViewById(R.id.ln_fotos)).getChildCount());
            assertEquals(0, (int) db.getTotalRegistros("tbl_fotos", "CODIGO_VISTORIA", "=", caso[2]));
            fotografar(galeria, Activity.RESULT_OK);
            confereFoto(galeria, caso[1], caso[2]);
        }
    }
}

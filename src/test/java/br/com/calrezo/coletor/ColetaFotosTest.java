/*
 * Drives the meter-reading screens under Robolectric against the rows semearMedidores puts in the
 * database. Each test builds the activities itself, passes on the Intent the previous screen
 * started, and delivers activity and permission results by hand, since Robolectric only records
 * what a screen starts. The main test walks the city, condominium and unit lists to ColetaFotos,
 * photographs, confirms a reading, zooms and removes it. The others cover a stored file name with
 * no file behind it, a camera permission denied before and no permission at all.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import br.com.calrezo.coletor.util.DBManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Meter reading from city to unit: photograph, type the reading, save, zoom, remove. */
@RunWith(RobolectricTestRunner.class)
public class ColetaFotosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void semear() {
        // Opened on the same application the activities use, so the test reads the rows they
        // write.
        db = new DBManager(app).open();
        Apoio.semearMedidores(db);
    }

    /** Taps row 0 of the list; returns the started Intent after checking one extra. */
    private Intent tocarLinha(Activity tela, String extra, String valor) {
        ((ListView) tela.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        // getNextStartedActivity also takes the Intent off Robolectric's record, so each call sees
        // only what the latest tap started.
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(valor, proxima.getStringExtra(extra));
        return proxima;
    }

    /** Answers the camera with a bitmap; returns the reading screen then asked for. */
    private Intent responderCamera(ColetaFotosFotografar fotografar) {
        // The first started-for-result Intent has to be the camera request that
        // ColetaFotosFotografar makes in onCreate or after the reading screen returns.
        Intent pedido = shadowOf(fotografar).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        // A 40 by 30 bitmap is wider than tall, so ColetaFotosFotografar turns it upright before
        // writing leitura.jpg.
        shadowOf(fotografar).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // After the save, the next started-for-result Intent is the reading screen with the same
        // _tipo and _codigo_unidade.
        return shadowOf(fotografar).getNextStartedActivityForResult().intent;
    }

    private String unidade(String coluna) {
        // Reads one column of unit 100 in tbl_unidades.
        return db.getValueFromKey("tbl_unidades", "CODIGO", coluna, "100");
    }

    @Test
    public void fotografaConfereLeituraGravaAmpliaERemove() {
        // Granted up front so ColetaFotos takes the camera path instead of showing the permission
        // warning.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Row 0 of each list starts the next screen, and that Intent is built next, so the extras
        // travel as in the app.
        Intent condominios = tocarLinha(Robolectric.buildActivity(Cidades.class, new Intent(app, Cidades.class)).setup().get(), "_codigo_cidade", "1");
        Intent unidades = tocarLinha(Robolectric.buildActivity(Condominios.class, condominios).setup().get(), "_codigo_condominio", "10");
        Intent coleta = tocarLinha(Robolectric.buildActivity(Unidades.class, unidades).setup().get(), "_codigo_unidade", "100");
        ActivityController<ColetaFotos> c = Robolectric.buildActivity(ColetaFotos.class, coleta).setup();
        // With no stored water photo, IMG_AGUA starts ColetaFotosFotografar for "agua".
        c.get().findViewById(R.id.IMG_AGUA).performClick();
        Intent pedido = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("agua", pedido.getStringExtra("_tipo"));
        assertEquals("100", pedido.getStringExtra("_codigo_unidade"));

        ColetaFotosFotografar fotografar = Robolectric.buildActivity(ColetaFotosFotografar.class, pedido).setup().get();
        Intent visualizar = responderCamera(fotografar);
        // BTN_VOLTAR_CAMERA closes the reading screen, and its result reopens the camera.
        ColetaFotosFotografarView primeira = Robolectric.buildActivity(ColetaFotosFotografarView.class, visualizar).setup().get();
        primeira.findViewById(R.id.BTN_VOLTAR_CAMERA).performClick();
        assertTrue(primeira.isFinishing());
        // The result is delivered by hand; the VIEW_REQUEST branch ignores RESULT_CANCELED and,
        // since fotografar is not finishing, asks the camera again.
        shadowOf(fotografar).receiveResult(visualizar, Activity.RESULT_CANCELED, null);
        visualizar = responderCamera(fotografar);

        ColetaFotosFotografarView view = Robolectric.buildActivity(ColetaFotosFotografarView.class, visualizar).setup().get();
        EditText leitura = view.findViewById(R.id.view_edt_leitura);
        // An empty field is refused, and 1519 is refused as lower than the previous reading; each
        // refusal leaves the screen open.
        String[][] recusas = {{"", "Leitura atual é de preenchimento obrigatório!"},
                {"1519", "Leitura atual não pode ser menor que leitura anterior."}};
        for (String[] recusa : recusas) {
            leitura.setText(recusa[0]);
            view.findViewById(R.id.BTN_CONFIRMAR).performClick();
            assertEquals(recusa[1], Apoio.textoDoToast());
            assertFalse(view.isFinishing());
        }
        // 1520, the value seeded for the unit, is accepted, so a reading equal to it passes.
        leitura.setText("1520");
        view.findViewById(R.id.BTN_CONFIRMAR).performClick();
        assertTrue(view.isFinishing());
        // Confirming also finishes the camera screen, through the instance ColetaFotosFotografar
        // keeps of itself.
        assertTrue(fotografar.isFinishing());
        // The saved file is named by ARQUIVO_AGUA under the coletor folder, not under ggovcoletor
        // where tbl_fotos files go.
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor/" + unidade("ARQUIVO_AGUA"));
        assertTrue(foto.isFile());
        assertEquals("1520", unidade("LEITURA_ATUAL_AGUA"));
        // SITUACAO becomes "2" once a reading is saved.
        assertEquals("2", unidade("SITUACAO"));

        // Pause and resume make ColetaFotos read the unit again, so IMG_AGUA now opens the zoom
        // screen instead of the camera.
        c.pause().resume();
        c.get().findViewById(R.id.IMG_AGUA).performClick();
        ZoomImagem ampliada = Robolectric.buildActivity(ZoomImagem.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) ampliada.findViewById(R.id.img_zoom)).getDrawable());

        // Removal asks first; only the dialog's positive button goes on to delete.
        c.get().findViewById(R.id.BTN_REMOVER_AGUA).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(foto.exists());
        // Removing deletes the file and empties its name, the reading and the reading time.
        for (String coluna : new String[]{"ARQUIVO_AGUA", "LEITURA_ATUAL_AGUA", "DATAHORA_LEITURA_AGUA"}) {
            assertEquals("", unidade(coluna));
        }
    }

    private Intent coleta() {
        // Goes straight to ColetaFotos with the seeded codes, skipping the three list screens.
        return new Intent(app, ColetaFotos.class).putExtra("_codigo_cidade", "1")
                .putExtra("_codigo_condominio", "10").putExtra("_codigo_unidade", "100");
    }

    @Test
    public void leituraCujoArquivoSumiuAbreACamera() {
        // A water file name for unit 100 with no such file in the pictures folder.
        ContentValues arquivo = new ContentValues();
        arquivo.put("ARQUIVO_AGUA", "agua_sumida.jpg");
        db.updateData("tbl_unidades", "CODIGO", "100", arquivo);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ColetaFotos tela = Robolectric.buildActivity(ColetaFotos.class, coleta()).setup().get();
        tela.findViewById(R.id.IMG_AGUA).performClick();
        // With the file missing, the tap starts the camera screen and not the zoom.
        assertEquals(ColetaFotosFotografar.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    /** Denied before: asked again on a new visit, but not again right after this visit's answer. */
    @Test
    public void cameraNegadaAntesEPedidaUmaVezPorVisita() {
        // Robolectric now reports that a rationale is due, the state after an earlier denial.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<ColetaFotos> c = Robolectric.buildActivity(ColetaFotos.class, coleta()).setup();
        // ColetaFotos asks for the camera as soon as it is set up.
        ShadowActivity.PermissionsRequest pedido = shadowOf(c.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedido.requestedPermissions);
        // The denial is delivered by hand, as Robolectric does not answer permission requests
        // itself.
        c.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        c.pause().resume();
        // Still the same request object, so the resume did not ask again after this visit's
        // answer.
        assertSame(pedido, shadowOf(c.get()).getLastRequestedPermission());
    }

    @Test
    public void semPermissaoDeCameraAvisa() {
        // No permission granted and no rationale set, so the tap shows the warning toast instead
        // of starting a screen.
        ColetaFotos tela = Robolectric.buildActivity(ColetaFotos.class, coleta()).setup().get();
        tela.findViewById(R.id.IMG_AGUA).performClick();
        assertEquals("Verique as permissões de acesso à Câmera", Apoio.textoDoToast());
    }
}

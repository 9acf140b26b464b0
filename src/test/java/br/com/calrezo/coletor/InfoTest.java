/*
 * Exercises the Info screen for one unit, given as city 1, condominium 10 and unit 100 in the
 * launch intent. Apoio.semearMedidores writes meter rows into tbl_unidades before each test.
 * Robolectric stands in for the camera app: the test captures the ACTION_IMAGE_CAPTURE intent that
 * Info starts for a result and answers it with a 40x30 bitmap in the data extra. Assertions read
 * row 100 of tbl_unidades back and look for the saved picture file. The cases cover capture and
 * removal, a result that arrives after the activity is recreated, and two permission paths.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowDialog;

/** The unit screen photographs a meter through the camera app and records the file. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void semear() {
        db = new DBManager(app).open();
        Apoio.semearMedidores(db);
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate the screen. setup
     * runs the lifecycle through resume.
     */
    private ActivityController<Info> controlarInfo() {
        Intent pedido = new Intent(app, Info.class).putExtra("_codigo_cidade", "1")
                .putExtra("_codigo_condominio", "10").putExtra("_codigo_unidade", "100");
        return Robolectric.buildActivity(Info.class, pedido).setup();
    }

    private Info abrirInfo() {
        return controlarInfo().get();
    }

    /**
     * Reads one column of tbl_unidades from the row whose CODIGO is 100, the unit the intent
     * opens.
     */
    private String unidade(String coluna) {
        return db.getValueFromKey("tbl_unidades", "CODIGO", coluna, "100");
    }

    @Test
    public void fotografaAguaGravaArquivoERemove() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Info info = abrirInfo();
        info.findViewById(R.id.IMG_AGUA).performClick();
        // If no camera intent was started, for instance without permission, this line fails on
        // null.
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        // ARQUIVO_AGUA holds only the file name. The file sits under coletor in the app's external
        // Pictures directory, and its name begins with agua followed by the city, condominium and
        // unit codes from the intent.
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor/" + unidade("ARQUIVO_AGUA"));
        assertTrue(foto.getName().startsWith("agua_1_10_100_"));
        assertTrue(foto.isFile() && foto.length() > 0);
        assertFalse(unidade("DATAHORA_LEITURA_AGUA").isEmpty());
        // Saving the photo also stamps the reading time and sets SITUACAO to 2.
        assertEquals("2", unidade("SITUACAO"));

        info.findViewById(R.id.BTN_REMOVER_AGUA).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(foto.exists());
        assertEquals("", unidade("ARQUIVO_AGUA"));
        assertEquals("", unidade("DATAHORA_LEITURA_AGUA"));
    }

    @Test
    public void telaRecriadaComACameraAbertaGuardaAFoto() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<Info> c = controlarInfo();
        c.get().findViewById(R.id.IMG_AGUA).performClick();
        // The result goes to the recreated instance under Info.CAMERA_IMAGE_REQUEST. For the file
        // name to be recorded, the unit codes must still be known after recreation.
        c.recreate();
        shadowOf(c.get()).callOnActivityResult(Info.CAMERA_IMAGE_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertTrue(unidade("ARQUIVO_AGUA").startsWith("agua_1_10_100_"));
    }

    @Test
    public void cameraNegadaAntesEPedidaDeNovo() {
        // When a rationale should be shown, just opening the screen must request CAMERA and no
        // other permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        String[] pedidas = shadowOf(abrirInfo()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedidas);
    }

    @Test
    public void semPermissaoDeCameraAvisa() {
        // With no permission granted, tapping the water photo shows this warning toast.
        abrirInfo().findViewById(R.id.IMG_AGUA).performClick();
        assertEquals("Verique as permissões de acesso à Câmera", Apoio.textoDoToast());
    }
}

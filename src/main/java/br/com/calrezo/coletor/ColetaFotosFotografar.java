package br.com.calrezo.coletor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the meter photo of one unit ("_tipo" "agua" or "gas", "_codigo_unidade") through the camera
 * app, keeps it as coletor/leitura.jpg and opens ColetaFotosFotografarView with the same extras.
 * Coming back from there without confirming opens the camera again; a cancelled capture closes it.
 */
public class ColetaFotosFotografar extends AppCompatActivity {

    static final int CAMERA_IMAGE_REQUEST = 1;
    static final int VIEW_REQUEST = 2;
    /**
     * ColetaFotosFotografarView finishes this screen when the reading is confirmed.
     */
    public static ColetaFotosFotografar instanceOfActivity;
    /**
     * The last capture as the camera gave it, and its upright copy for the portrait-only reading
     * screen.
     */
    public static Bitmap bitmap, rotatedBitmap;
    String strTipo, strCodigoUnidade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceOfActivity = this;
        strTipo = getIntent().getStringExtra("_tipo");
        strCodigoUnidade = getIntent().getStringExtra("_codigo_unidade");
        abrirCamera();
    }

    private void abrirCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIEW_REQUEST) {
            if (!isFinishing()) { abrirCamera(); }
            return;
        }
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        bitmap = (Bitmap) data.getExtras().get("data");
        rotatedBitmap = bitmap;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor");
        folder.mkdir();
        try (FileOutputStream fos = new FileOutputStream(new File(folder, "leitura.jpg"))) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showError(this, getWindow().getDecorView(), "ERRO:" + e.getMessage());
            finish();
            return;
        }
        Intent intent = new Intent(this, ColetaFotosFotografarView.class);
        intent.putExtra("_tipo", strTipo);
        intent.putExtra("_codigo_unidade", strCodigoUnidade);
        startActivityForResult(intent, VIEW_REQUEST);
    }
}

/*
 * Keeps the photo list of one record in step with tbl_fotos and its picture folder. onCreate maps
 * the type extra to a TIPO_VISTORIA code and makes the folder. onResume and each saved capture
 * redraw the list from dbManager, and the add button starts the camera app, whose result
 * onActivityResult turns into a file and a row. strTipo, strCodigo, strTipoVistoria and strDir are
 * set once in onCreate and read by every later method, and dbManager stays open from onCreate
 * until onDestroy.
 */
package br.com.calrezo.coletor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Photos of one inspection or tree, given by the "_tipo" ("avulsa", "vistoria" or "arvore") and
 * "_codigo" extras. Lists the stored ones and takes new ones through the camera app.
 */
public class VistoriaGaleriaFotos extends AppCompatActivity {

    /**
     * Request code of the capture, also passed as the code of the permission request in
     * fotografar.
     */
    static final int CAMERA_IMAGE_REQUEST = 1;
    private DBManager dbManager;
    /**
     * strDir ends in a slash, so file names from tbl_fotos are appended to it directly.
     */
    String strTipo, strCodigo, strTipoVistoria, strDir;
    LinearLayout ln_fotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_galeria_fotos);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View v = getSupportActionBar().getCustomView();
        ImageButton img_voltar = v.findViewById(R.id.btn_voltar);
        img_voltar.setVisibility(View.VISIBLE);
        img_voltar.setOnClickListener(view -> finish());
        ImageButton img_add = v.findViewById(R.id.btn_add);
        img_add.setVisibility(View.VISIBLE);
        img_add.setOnClickListener(view -> fotografar());

        dbManager = new DBManager(this);
        // Opened here and closed only in onDestroy; carregarFotos and onActivityResult both use it
        // in between.
        dbManager.open();

        strTipo = getIntent().getStringExtra("_tipo");
        strCodigo = getIntent().getStringExtra("_codigo");
        // The TIPO_VISTORIA codes of tbl_fotos: 1 avulsa, 2 agendada, 3 árvore.
        if (strTipo.equals("avulsa")) { strTipoVistoria = "1"; }
        if (strTipo.equals("vistoria")) { strTipoVistoria = "2"; }
        if (strTipo.equals("arvore")) { strTipoVistoria = "3"; }

        // The folder every reader of tbl_fotos takes ARQUIVO from.
        strDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ggovcoletor/";
        File folder = new File(strDir);
        // mkdir creates only the last level, under the directory getExternalFilesDir returns.
        if (!folder.exists()) { folder.mkdir(); }

        ln_fotos = findViewById(R.id.ln_fotos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to the screen, so the list is always rebuilt
        // from the current rows.
        carregarFotos();
    }

    private void carregarFotos() {
        // Cleared first because each call adds one ImageView per row; without it every resume
        // would repeat the whole list.
        ln_fotos.removeAllViews();
        // Rows are filtered by the TIPO_VISTORIA code and the record code; each map's "arquivo"
        // value is a file name inside strDir.
        for (HashMap<String, String> foto : dbManager.getListaFotos(strTipoVistoria, strCodigo)) {
            ImageView img = new ImageView(this);
            img.setAdjustViewBounds(true);
            // decodeFile returns null for a missing or undecodable file, which leaves that
            // ImageView empty instead of failing.
            img.setImageBitmap(BitmapFactory.decodeFile(strDir + foto.get("arquivo")));
            ln_fotos.addView(img);
        }
    }

    private void fotografar() {
        // Without camera permission it asks for it and returns without starting the camera, so the
        // capture needs another tap on add.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_IMAGE_REQUEST);
            return;
        }
        // No output file is set, so the camera app answers with only its small "data" bitmap.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_IMAGE_REQUEST);
    }

    /**
     * A cancelled capture stores nothing. Otherwise the camera's "data" bitmap is written as a JPEG
     * and its row goes into tbl_fotos with the last fix of the screen the photo belongs to.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code is ignored too.
        if (resultCode != RESULT_OK || requestCode != CAMERA_IMAGE_REQUEST) {
            return;
        }
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        // Type, record code and a UID keep names apart, e.g. strTipo "arvore" and code "7" give
        // arvore_7_ followed by the UID and ".jpg".
        String strArquivo = strTipo + "_" + strCodigo + "_" + Utils.getUID() + ".jpg";
        try (FileOutputStream fos = new FileOutputStream(strDir + strArquivo)) {
            // On a failed write the error is shown and the method returns before the insert, so no
            // row names a file that was not written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showError(this, ln_fotos, "ERRO:" + e.getMessage());
            return;
        }
        // Only code "3" takes the tree screen's coordinates; "1" and "2" both take the inspection
        // menu's.
        boolean bolArvore = strTipoVistoria.equals("3");
        ContentValues values = new ContentValues();
        // Stored as text, day/month/year with 24-hour time, in the default locale and time zone.
        values.put("DATAHORA", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        values.put("CODIGO_VISTORIA", strCodigo);
        values.put("TIPO_VISTORIA", strTipoVistoria);
        values.put("ARQUIVO", strArquivo);
        values.put("LATITUDE", bolArvore ? PatrimonioArboreoCadastro.strLatitude : VistoriaMenu.strLatitude);
        values.put("LONGITUDE", bolArvore ? PatrimonioArboreoCadastro.strLongitude : VistoriaMenu.strLongitude);
        dbManager.insertData("tbl_fotos", values);
        // Redraws so the new photo shows without leaving the screen.
        carregarFotos();
    }

    @Override
    protected void onDestroy() {
        dbManager.close();
        super.onDestroy();
    }
}

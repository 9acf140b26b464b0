/*
 * Shows the photo taken for one unit next to the unit's description and its previous water or gas
 * reading, and asks for the current meter reading. The "_tipo" extra picks the tbl_unidades column
 * names in onCreate, and the confirm handler later writes to those columns. On confirm the reading
 * is checked, leitura.jpg is re-encoded under a name built from type, unit and timestamp, and the
 * unit row is updated. The capture screen, sometimes the ColetaFotos screen, and this screen are
 * then finished.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ColetaFotosFotografarView extends AppCompatActivity {

    private DBManager dbManager;
    private Context mContext;
    View ViewPROGRESS;
    TextView txt_unidade;
    EditText edt_medidor_atual;
    TextView txt_leitura_anterior;
    ImageButton img_voltar;
    ImageView img_foto;
    /**
     * strTipoLeitura comes from the "_tipo" extra, and the code acts on "agua" and "gas";
     * strCodigoUnidade is matched against the CODIGO column of tbl_unidades.
     */
    String strTipoLeitura, strCodigoUnidade;
    Button btn_confirmar, btn_voltar_camera;
    /**
     * Lower bound for the new reading; it stays 0 when the type is neither "agua" nor "gas".
     */
    Integer numMedicaoAnterior = 0;
    /**
     * These three hold column names, not values; the confirm handler uses them as ContentValues
     * keys.
     */
    String strCampoDataHora;
    String strCampoArquivo;
    String strCampoLeitura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coleta_fotos_fotografar_view);
        mContext = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);

        View customNav = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(customNav);

        View btn = customNav.findViewById(R.id.btn_voltar);
        btn.setVisibility(View.VISIBLE);

        // Leaves without saving anything, the same as the camera-return button.
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        txt_unidade = (TextView) findViewById(R.id.view_txt_unidade);
        txt_leitura_anterior = (TextView) findViewById(R.id.view_txt_leitura_anterior);
        img_foto = (ImageView) findViewById(R.id.foto_capturada);
        edt_medidor_atual = findViewById(R.id.view_edt_leitura);
        Intent intent = getIntent();
        strTipoLeitura = intent.getStringExtra("_tipo");
        strCodigoUnidade = intent.getStringExtra("_codigo_unidade");

        Utils.setLog("CHEGOU AQUI:" + strCodigoUnidade + "-" + strTipoLeitura);

        // Opened here for the lookups below and closed in onDestroy; the confirm handler opens and
        // closes it once more around its update.
        dbManager = new DBManager(this);
        dbManager.open();

        // The preview uses the bitmap held statically by the capture screen, while the file saved
        // on confirm is decoded from leitura.jpg on disk.
        img_foto.setImageBitmap(ColetaFotosFotografar.rotatedBitmap);
        img_foto.setClipToOutline(true);

        // Two lookups by CODIGO build the header, e.g. description "Apto 12" and block "B" give
        // "Apto 12 - Bloco: B".
        String strDescricaoUnidade = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DESCRICAO", strCodigoUnidade);
        String strBlocoUnidade = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "BLOCO", strCodigoUnidade);
        txt_unidade.setText(strDescricaoUnidade + " - Bloco: " + strBlocoUnidade);

        /*
         * Inicia a TELA
         */
        if (strTipoLeitura.equals("agua")) {
            // For water, the confirm handler writes the _AGUA date-time, file and reading columns,
            // and ULTIMA_LEITURA_AGUA is parsed as an integer to become the lower bound.
            strCampoDataHora = "DATAHORA_LEITURA_AGUA";
            strCampoArquivo = "ARQUIVO_AGUA";
            strCampoLeitura = "LEITURA_ATUAL_AGUA";
            numMedicaoAnterior = Integer.parseInt(dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ULTIMA_LEITURA_AGUA", strCodigoUnidade));
            txt_leitura_anterior.setText(numMedicaoAnterior.toString());
        }

        // Gas mirrors water with the _GAS columns; the two checks are independent, so any other
        // type leaves the column names null.
        if (strTipoLeitura.equals("gas")) {
            strCampoDataHora = "DATAHORA_LEITURA_GAS";
            strCampoArquivo = "ARQUIVO_GAS";
            strCampoLeitura = "LEITURA_ATUAL_GAS";
            numMedicaoAnterior = Integer.parseInt(dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ULTIMA_LEITURA_GAS", strCodigoUnidade));
            txt_leitura_anterior.setText(numMedicaoAnterior.toString());
        }

        btn_confirmar = (Button) findViewById(R.id.BTN_CONFIRMAR);
        btn_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // bolContinua turns true only when validation passes, and the file step sets it
                // again, so the database is updated only after both succeed.
                String strNomeArquivo = "";
                boolean bolContinua = false;
                String strLeituraAtual = edt_medidor_atual.getText().toString();
                if (strLeituraAtual.equals("")) {
                    Utils.showError(mContext, v, "Leitura atual é de preenchimento obrigatório!");
                    edt_medidor_atual.requestFocus();
                }else {
                    // Equal readings are accepted: with a previous reading of 1500, an entry of
                    // 1499 is rejected and 1500 passes.
                    if (Integer.parseInt(strLeituraAtual) < numMedicaoAnterior) {
                        Utils.showError(mContext, v, "Leitura atual não pode ser menor que leitura anterior.");
                        edt_medidor_atual.requestFocus();
                    } else {
                        bolContinua = true;
                    }
                }

                if (bolContinua) {

                    // Shown while the file copy and database update run.
                    ViewPROGRESS.setVisibility(View.VISIBLE);
                    try {
                        String strDatahora;
                        String workingDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor";
                        // With this pattern, a water reading for unit 15 is saved as
                        // "agua_15_<yyyyMMdd_HHmmss>.jpg", so each confirm writes a new file.
                        DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        strDatahora = mDateFormat.format(new Date());
                        strNomeArquivo = strTipoLeitura + "_" + strCodigoUnidade + "_" + strDatahora + ".jpg";
                        String arquivoCopia = workingDir + "/" + strNomeArquivo;
                        // The source is always leitura.jpg in the same folder. It is decoded and
                        // written again as a JPEG at quality 90 under the new name, and the source
                        // file is left in place.
                        String arquivoOrigem = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor" + "/leitura.jpg";

                        Bitmap myBitmap = BitmapFactory.decodeFile(arquivoOrigem);
                        // The stream is closed even when the write fails.
                        try (FileOutputStream out = new FileOutputStream(arquivoCopia)) {
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                        }

                        Utils.setLog("MODE FILE:" + strNomeArquivo);
                        bolContinua = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        bolContinua = false;
                        Utils.showError(mContext, v, "ERRO:" + e.getMessage());
                    }

                    if (bolContinua) {
                        try {
                            /*
                             * Atualiza a tabela unidades
                             */
                            dbManager.open();

                            // The stored date-time uses a different pattern from the file name,
                            // dd/MM/yyyy HH:mm:ss.
                            DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            String strDataHora = mDateFormat.format(new Date());

                            ContentValues ParamData = new ContentValues();
                            ParamData.put(strCampoDataHora, strDataHora);
                            ParamData.put(strCampoArquivo, strNomeArquivo);
                            // The reading is stored as the text typed, already checked to parse as
                            // an integer.
                            ParamData.put(strCampoLeitura, strLeituraAtual);
                            // SITUACAO is set to "2" whichever type was read.
                            ParamData.put("SITUACAO", "2");
                            dbManager.updateData("tbl_unidades", "CODIGO", strCodigoUnidade, ParamData);
                            dbManager.close();

                            // The static flag on ColetaFotos is set before any screen is closed.
                            ColetaFotos.bolFechar = true;

                            //-----------------------------------------//
                            // F E C H A    T E L A S
                            ColetaFotosFotografar.instanceOfActivity.finish();
                            // ColetaFotos is closed only when the other reading is also required
                            // and already taken. For example, after water is confirmed with
                            // bolMedirGas and bolJaMediuGas both true, it closes; if gas is still
                            // pending, it stays open.
                            if (strTipoLeitura.equals("agua") && ColetaFotos.bolMedirGas) {
                                if (ColetaFotos.bolJaMediuGas) {
                                    ColetaFotos.instanceOfActivity.finish();
                                }
                            }
                            if (strTipoLeitura.equals("gas") && ColetaFotos.bolMedirAgua) {
                                if (ColetaFotos.bolJaMediuAgua) {
                                    ColetaFotos.instanceOfActivity.finish();
                                }
                            }
                            finish();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showError(mContext, v, "ERRO:" + ex.getMessage());
                        }
                    }
                }
            }
        });

        // Returns to the camera screen without saving the reading or the file.
        btn_voltar_camera = (Button) findViewById(R.id.BTN_VOLTAR_CAMERA);
        btn_voltar_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Passes the result code and data from a started activity on as this activity's own result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the soft keyboard attached to the window of the given view.
     */
    public void ocultarTeclado(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate.
        dbManager.close();
        super.onDestroy();
    }
}

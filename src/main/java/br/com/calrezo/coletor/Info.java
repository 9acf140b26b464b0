/*
 * Shows one unit, a city, a condominium and a unit with its block, all read from the local
 * database by the codes in the launching Intent, and lets the user photograph its water and gas
 * readings. Each reading panel appears only when the condominium's MEDIR_AGUA or MEDIR_GAS flag is
 * "1". Tapping an image runs obterFoto, which records what is being captured and the target file,
 * and then launches the camera. onActivityResult writes the returned bitmap to that file and
 * stores the file name, the reading time and SITUACAO in the unit's row. The three capture fields
 * survive recreation through onSaveInstanceState, and removerCaptura undoes a capture.
 */
package br.com.calrezo.coletor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Info extends AppCompatActivity {
    private Context mContext;
    View ViewPROGRESS;
    private DBManager dbManager;
    TextView txt_cidade;
    TextView txt_condominio;
    TextView txt_unidade;
    ImageView img_agua;
    ImageView img_gas;
    ImageButton img_voltar;
    Button btn_remover_agua;
    Button btn_remover_gas;
    /**
     * Holds the drawable of whichever image onActivityResult just filled, and its bitmap is the
     * one written to disk; if strCapturando matches neither reading it keeps its earlier value,
     * which is null before the first capture.
     */
    BitmapDrawable drawable ;
    LinearLayout ln_leitura_agua;
    LinearLayout ln_leitura_gas;
    LinearLayout ln_espacador;
    String strCodigoCidade;
    String strCodigoCondominio;
    String strCodigoUnidade;
    String strMedirAgua;
    String strMedirGas;
    String strArquivoAgua;
    String strArquivoAguaDHColeta;
    String strArquivoGas;
    String strArquivoGasDHColeta;
    /**
     * Either "agua" or "gas" once obterFoto runs; onActivityResult uses it to pick the ImageView,
     * the database columns and the remove button.
     */
    String strCapturando = "";
    /**
     * File name built by obterFoto and stored in the ARQUIVO_ column after a successful save.
     */
    String strNomeArquivo;
    /**
     * onRequestPermissionsResult does not check the request code, so this value is only passed
     * when asking.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Gates both image taps; set by handlePermission when CAMERA is already granted, or later by
     * onRequestPermissionsResult.
     */
    Boolean camera_on = false;
    Uri picUri;
    /**
     * Full path that onActivityResult writes the JPEG to.
     */
    String currentPhotoPath;
    String strPath;
    /**
     * onActivityResult acts only on results carrying this code.
     */
    static final int CAMERA_IMAGE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated while the camera was open keeps the capture it is waiting for.
        if (savedInstanceState != null) {
            strCapturando = savedInstanceState.getString("strCapturando", "");
            strNomeArquivo = savedInstanceState.getString("strNomeArquivo");
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        setContentView(R.layout.activity_info);
        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        txt_cidade = (TextView) findViewById(R.id.TXT_CIDADE);
        txt_condominio = (TextView) findViewById(R.id.TXT_CONDOMINIO);
        txt_unidade = (TextView) findViewById(R.id.TXT_UNIDADE);
        img_agua = (ImageView) findViewById(R.id.IMG_AGUA);
        img_gas = (ImageView) findViewById(R.id.IMG_GAS);
        btn_remover_agua = (Button) findViewById(R.id.BTN_REMOVER_AGUA);
        btn_remover_gas = (Button) findViewById(R.id.BTN_REMOVER_GAS);
        ln_leitura_agua = (LinearLayout) findViewById(R.id.ln_leitura_de_agua);
        ln_leitura_gas = (LinearLayout) findViewById(R.id.ln_leitura_de_gas);
        ln_espacador = (LinearLayout) findViewById(R.id.ln_espacador);

        // Replaces the title with the shared custom action bar layout and shows its back button.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View appBar = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(appBar);
        View btn_voltar = appBar.findViewById(R.id.btn_voltar);
        btn_voltar.setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        // Opened here for the lookups below; onDestroy closes it.
        dbManager.open();
        // Retorna a função de voltar
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view ->{
            finish();
        });

        btn_remover_agua.setOnClickListener(view ->{
            // Asks for confirmation first; only "Sim" deletes, and both buttons just dismiss the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(Info.this);
            builder.setTitle("Excluir Leitura");
            builder.setMessage("Deseja realmente excluir a imagem capturada?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removerCaptura("agua");
                    dialog.dismiss();

                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            AlertDialog mDialog = builder.create();
            mDialog.show();
        });

        btn_remover_gas.setOnClickListener(view ->{
            AlertDialog.Builder builder = new AlertDialog.Builder(Info.this);
            builder.setTitle("Excluir Leitura");
            builder.setMessage("Deseja realmente excluir a imagem capturada?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removerCaptura("gas");
                    dialog.dismiss();

                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            AlertDialog mDialog = builder.create();
            mDialog.show();
        });


        // Recebe as chaves vindas via Intent
        Intent I = getIntent();
        // The three codes are the keys for every later getValueFromKey lookup on the CODIGO
        // column.
        strCodigoCidade = I.getStringExtra("_codigo_cidade");
        strCodigoCondominio = I.getStringExtra("_codigo_condominio");
        strCodigoUnidade = I.getStringExtra("_codigo_unidade");
        // Pegar o nome da Cidade
        String strCidade = dbManager.getValueFromKey("tbl_cidades", "CODIGO", "DESCRICAO", strCodigoCidade);
        txt_cidade.setText(strCidade);
        // Pegar o nome do Condominio
        String strCondominio = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "DESCRICAO", strCodigoCondominio);
        txt_condominio.setText(strCondominio);
        // Definir quais leituras o condomínio mede
        strMedirAgua = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "MEDIR_AGUA", strCodigoCondominio);
        strMedirGas = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "MEDIR_GAS", strCodigoCondominio);
        // Pegar o nome da unidade
        String strUnidade = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DESCRICAO", strCodigoUnidade);
        String strBloco = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "BLOCO", strCodigoUnidade);
        txt_unidade.setText(strUnidade +" - Bloco: "+ strBloco);

        // Só pra saber se tem permissão para acessar
        handlePermission();

        // Criar uma pasta para salvar as fotos..
        String strPaths = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor";

        // Drops everything up to and including the first colon; for example "x:/a/coletor" becomes
        // "/a/coletor". When there is no colon, indexOf returns -1 and substring(0) keeps the
        // whole string.
        String strPathQueDeveria = strPaths.substring(strPaths.indexOf(":") + 1);
        System.out.println("PATH QUE DEVERA:" + strPathQueDeveria);

        File file = new File(strPathQueDeveria);
        // mkdir creates only the last directory and returns false when it already exists; its
        // result is ignored and the exists check below reports the outcome.
        file.mkdir(); //cria o diretorio

        // Verifica se o Path existe..
        if (file.exists()) {
            System.out.println("PATH AGORA EXISTE");
        } else {
            System.out.println("PATH NAO EXISTE E NAO FOI CRIADO");
        }

        // Meu acionamento da Camera aqui...
        img_agua.setOnClickListener(view -> {
            // camera_on is read at tap time, so a permission granted after onCreate takes effect
            // without reopening the screen.
            if(camera_on){
                obterFoto("agua",strPathQueDeveria);
            }else{
                Utils.showError(mContext, view, "Verique as permissões de acesso à Câmera");
            }
        });

        // Meu acionamento da Camera aqui...
        img_gas.setOnClickListener(view -> {
            if(camera_on){
                obterFoto("gas", strPathQueDeveria);
            }else{
                Utils.showError(mContext, view, "Verique as permissões de acesso à Câmera");
            }
        });

        /* ********************************************************************************************************************
         * CARREGAR IMAGENS JÁ CAPTURADAS
         * ********************************************************************************************************************/
        strArquivoAgua = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_AGUA", strCodigoUnidade);
        if(!TextUtils.isEmpty(strArquivoAgua)){
            strArquivoAguaDHColeta = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DATAHORA_LEITURA_AGUA", strCodigoUnidade);
            System.out.println("CARREGAR O ARQUIVO AGUA:" + strArquivoAgua);
            String path =  strPathQueDeveria+ "/" + strArquivoAgua;
            File imgFile = new  File(path);
            if (imgFile.exists() && !imgFile.isDirectory()) {
                System.out.println("ARQUIVO EXISTE NA PASTA SIM");
                // Decodes the stored JPEG at full size into the view.
                Bitmap myBitmap = BitmapFactory.decodeFile(path);
                img_agua.setImageBitmap(myBitmap);
                img_agua.setScaleType(ImageView.ScaleType.FIT_CENTER);
                btn_remover_agua.setVisibility(View.VISIBLE);
            }
        }

        strArquivoGas = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_GAS", strCodigoUnidade);
        if(!TextUtils.isEmpty(strArquivoGas)){
            strArquivoGasDHColeta = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DATAHORA_LEITURA_GAS", strCodigoUnidade);
            System.out.println("CARREGAR O ARQUIVO GAS:" + strArquivoGas);
            String path =  strPathQueDeveria + "/" + strArquivoGas;
            File imgFile = new  File(path);
            if (imgFile.exists() && !imgFile.isDirectory()) {
                System.out.println("ARQUIVO EXISTE NA PASTA SIM");
                Bitmap myBitmap = BitmapFactory.decodeFile(path);
                img_gas.setImageBitmap(myBitmap);
                img_gas.setScaleType(ImageView.ScaleType.FIT_CENTER);
                btn_remover_gas.setVisibility(View.VISIBLE);
            }
        }

        // Only the exact text "1" shows the panel; any other value hides it with GONE, so it takes
        // no space.
        if(strMedirAgua.equals("1")){
            ln_leitura_agua.setVisibility(View.VISIBLE);
        }else{
            ln_leitura_agua.setVisibility(View.GONE);
        }

        if(strMedirGas.equals("1")){
            ln_leitura_gas.setVisibility(View.VISIBLE);
        }else{
            ln_leitura_gas.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the saved capture of "agua" or "gas": its file, then its ARQUIVO_ and DATAHORA_
     * columns, and reloads the screen, as ColetaFotos.removerColeta does.
     */
    private void removerCaptura(String strAguaOrGas) {
        // Any value other than "agua" maps to GAS; for example "gas" selects ARQUIVO_GAS and
        // DATAHORA_LEITURA_GAS.
        String strSufixo = strAguaOrGas.equals("agua") ? "AGUA" : "GAS";
        String strArquivo = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_" + strSufixo, strCodigoUnidade);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor/" + strArquivo);
        // When the file is missing, nothing is changed and the screen is not reloaded, so the
        // columns keep their values.
        if (file.exists()) {
            file.delete();
            // Reopens the database before the update and closes it afterwards; SITUACAO is left as
            // it is.
            dbManager.open();
            ContentValues cv = new ContentValues();
            cv.put("ARQUIVO_" + strSufixo, "");
            cv.put("DATAHORA_LEITURA_" + strSufixo, "");
            dbManager.updateData("tbl_unidades", "CODIGO", strCodigoUnidade, cv);
            dbManager.close();
            // Runs onCreate again, which reloads the images and remove buttons from the cleared
            // columns.
            recreate();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps what obterFoto set, so a result that arrives after the activity was recreated
        // still finds its target.
        outState.putString("strCapturando", strCapturando);
        outState.putString("strNomeArquivo", strNomeArquivo);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    private void obterFoto(String identificacao, String path){
        // Must be set before the camera starts, because onActivityResult relies on it to know
        // which reading came back.
        strCapturando = identificacao;
        View view = getWindow().getDecorView();
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // With codes 12, 3 and 45 for "agua", the name is "agua_12_3_45_" followed by the
        // yyyyMMdd_HHmmss time and ".jpg", so each capture gets a new file.
        String dataHora = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        strNomeArquivo = identificacao + "_" + strCodigoCidade + "_" +strCodigoCondominio+"_"+strCodigoUnidade + "_" + dataHora + ".jpg";

        currentPhotoPath = path+"/"+strNomeArquivo;
        File imageFile = new File(currentPhotoPath);
        System.out.println("DEVE TER CRIADO: " +currentPhotoPath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
        // The answer comes back in onActivityResult under CAMERA_IMAGE_REQUEST.
        startActivityForResult(cameraIntent, CAMERA_IMAGE_REQUEST);
    }

    /**
     * Sets camera_on only when CAMERA is already granted. Otherwise it asks for CAMERA, also when
     * a rationale should be shown (denied before), and the answer arrives in
     * onRequestPermissionsResult.
     */
    public void handlePermission(){
        View v = getWindow().getDecorView();
        //verify permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // if permission has been rejected by end user, ask again
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("COL: AQUI 3");
                // Both branches make the same request; the result is delivered asynchronously, so
                // camera_on stays false until then.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                System.out.println("COL: AQUI 2");
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // request the missing permissions
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                }
            }
        }else{
            System.out.println("COL: AQUI 1");
            camera_on = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array, as when the dialog is dismissed,
        // counts as a denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            System.out.println("COL: AQUI 5");
            camera_on = true;
        }
        else {
            System.out.println("COL: AQUI 6");
            camera_on = false;
            // Both branches only log; no message is shown to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("COL: AQUI 7");
            } else {
                System.out.println("COL: AQUI 8");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        View view = getWindow().getDecorView();
        System.out.println("==>REQUESTCODE:" + requestCode);
        System.out.println("==>RESULTCODE:" + resultCode);
        System.out.println("==>DATA:" + data);
        // A cancelled capture or any other request code changes nothing, and strCapturando keeps
        // its value.
        if (resultCode == RESULT_OK && requestCode == CAMERA_IMAGE_REQUEST) {
            try {
                // Reads the bitmap the camera returns in the "data" extra; a null Intent or
                // missing extra throws, and the outer catch shows the message as a toast.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                // Definir o objeto de renderização
                String strCampoBanco="";
                String strCampoDataHoraLeitura="";
                if (strCapturando.equals("agua")) {
                    img_agua.setImageBitmap(imageBitmap);
                    drawable = (BitmapDrawable) img_agua.getDrawable();
                    strCampoBanco = "ARQUIVO_AGUA";
                    strCampoDataHoraLeitura = "DATAHORA_LEITURA_AGUA";
                }
                if (strCapturando.equals("gas")) {
                    img_gas.setImageBitmap(imageBitmap);
                    strCampoDataHoraLeitura ="DATAHORA_LEITURA_GAS";
                    strCampoBanco = "ARQUIVO_GAS";
                    drawable = (BitmapDrawable) img_gas.getDrawable();
                }
                //
                // Salvar a imagem ao aparelho
                //
                Bitmap bitmap = drawable.getBitmap();
                boolean isImageCalledAsSaved = false;
                //
                // Tenta salvar a imagem
                //
                try {
                    FileOutputStream fos = new FileOutputStream(currentPhotoPath);
                    // Re-encodes the displayed bitmap as JPEG at quality 100 into
                    // currentPhotoPath.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    System.out.println("MODE FILE:" + currentPhotoPath);
                    // Set only after the stream has closed, so any failure in the block leaves it
                    // false and leads to the "Error during image saving" toast.
                    isImageCalledAsSaved = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //
                // Se o arquivo foi criado corretamente na pasta
                //
                if (isImageCalledAsSaved) {
                    // Salva no banco de dados o resultado...
                    System.out.println("AGORA EDITAR A UNIDADE: "+strCodigoUnidade + " CAMPO " + strCampoBanco + " VALOR: " + strNomeArquivo);
                    try {
                        dbManager.open();
                        // Stored as dd/MM/yyyy HH:mm:ss, a different pattern from the one in the
                        // file name.
                        String dataHoraParcial = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                        ContentValues editar = new ContentValues();
                        editar.put(strCampoDataHoraLeitura, dataHoraParcial);
                        editar.put(strCampoBanco, strNomeArquivo);
                        // Every successful save sets the unit's SITUACAO to "2".
                        editar.put("SITUACAO", "2");
                        dbManager.updateData("tbl_unidades", "CODIGO", strCodigoUnidade, editar);
                        dbManager.close();
                        // Exibir o botão de remover
                        if (strCapturando.equals("agua")) {
                            btn_remover_agua.setVisibility(View.VISIBLE);
                        }
                        if (strCapturando.equals("gas")) {
                            btn_remover_gas.setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e) {
                        Toast.makeText(mContext,
                                "ERRO: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Error during image saving", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
                Toast.makeText(mContext,
                        "ERRO: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate before the activity goes away.
        dbManager.close();
        super.onDestroy();
    }
}

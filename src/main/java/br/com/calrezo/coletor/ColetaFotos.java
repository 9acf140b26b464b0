/*
 * Shows the water and gas meter readings and photos for one unit, and lets the user take a photo,
 * enlarge a stored photo or delete it. onCreate binds the views, reads the city, condominium and
 * unit codes from the launching intent, and wires the two remove buttons. onResume reloads names,
 * readings and image files from the database every time the screen comes back, so a photo taken on
 * the camera screen shows up on return. Camera permission is checked on each resume: camera_on
 * decides whether a tap may open the camera screen, and bolPermissaoRespondida stops repeat
 * requests in the same instance. A delete clears the file and its columns, then recreates the
 * activity so onResume redraws.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ColetaFotos extends AppCompatActivity  {

    private DBManager dbManager;
    ImageButton img_voltar;
    TextView  txt_cidade, txt_condominio, txt_unidade, txt_medidor_anterior_agua, txt_medidor_anterior_gas, txt_medidor_atual_agua, txt_medidor_atual_gas;
    View ViewPROGRESS;

    Uri picUri;
    /**
     * Request code sent with the camera permission request; the result handler treats any result
     * as the camera answer.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    String strMedirAgua, strMedirGas, strPath, strNomeArquivo, strCapturando="", strArquivoAgua, strArquivoAguaDHColeta, strArquivoGas, strArquivoGasDHColeta, strCodigoCidade, strCodigoCondominio, strCodigoUnidade;
    /**
     * Points at the most recently created instance and is set in onCreate.
     */
    public static ColetaFotos instanceOfActivity;
    ImageView img_agua, img_gas;
    BitmapDrawable drawable;
    static final int CAMERA_IMAGE_REQUEST = 1;
    Button btn_remover_agua, btn_remover_gas;
    LinearLayout ln_leitura_agua, ln_leitura_gas, ln_espacador;
    Bitmap imagem_coleta_agua, imagem_coleta_gas;
    /**
     * These flags are static, so they hold whatever the most recently resumed instance set.
     * onResume sets the Medir and JaMediu flags, while bolFechar is only logged here.
     */
    public static boolean bolFechar = false, bolMedirAgua = false, bolMedirGas = false, bolJaMediuAgua = false, bolJaMediuGas = false;
    private Context mContext;
    String currentPhotoPath;
    /**
     * Becomes true when permission is already held at resume or is granted in the result. It is
     * reset to false only on a denied result.
     */
    Boolean camera_on = false;
    /** Set once this instance got an answer to its camera request. */
    boolean bolPermissaoRespondida = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coleta_fotos);
        mContext = this;
        instanceOfActivity = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        txt_cidade = (TextView) findViewById(R.id.TXT_CIDADE);
        txt_condominio = (TextView) findViewById(R.id.TXT_CONDOMINIO);
        txt_unidade = (TextView) findViewById(R.id.TXT_UNIDADE);
        txt_medidor_anterior_agua = (TextView) findViewById(R.id.txt_medidor_anterior_agua);
        txt_medidor_anterior_gas = (TextView) findViewById(R.id.txt_medidor_anterior_gas);
        txt_medidor_atual_agua = (TextView) findViewById(R.id.txt_medidor_atual_agua);
        txt_medidor_atual_gas = (TextView) findViewById(R.id.txt_medidor_atual_gas);
        img_agua = (ImageView) findViewById(R.id.IMG_AGUA);
        img_gas = (ImageView) findViewById(R.id.IMG_GAS);
        btn_remover_agua = (Button) findViewById(R.id.BTN_REMOVER_AGUA);
        btn_remover_gas = (Button) findViewById(R.id.BTN_REMOVER_GAS);
        ln_leitura_agua = findViewById(R.id.ln_leitura_de_agua);
        ln_leitura_gas = findViewById(R.id.ln_leitura_de_gas);
        ln_espacador = findViewById(R.id.ln_espacador);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View customNav = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(customNav);
        customNav.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);
        this.dbManager = new DBManager(this);
        this.dbManager.open();
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view -> finish() );
        // Both remove buttons ask for confirmation first; only "Sim" deletes, and it passes the
        // tapped view so any error can be shown against it.
        btn_remover_agua.setOnClickListener(view -> {
            AlertDialog.Builder mensagem = new AlertDialog.Builder(ColetaFotos.this, R.style.AlertDialogTheme);
            mensagem.setTitle("Excluir Leitura");
            mensagem.setMessage("Deseja realmente excluir a leitura capturada?");
            mensagem.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removerColeta("agua", view);
                    dialog.dismiss();
                }
            });
            mensagem.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = mensagem.create();
            alert.show();
        });
        btn_remover_gas.setOnClickListener(view -> {
            AlertDialog.Builder mensagem = new AlertDialog.Builder(ColetaFotos.this, R.style.AlertDialogTheme);
            mensagem.setTitle("Excluir Leitura");
            mensagem.setMessage("Deseja realmente excluir a leitura capturada?");
            mensagem.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removerColeta("gas", view);
                    dialog.dismiss();
                }
            });
            mensagem.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = mensagem.create();
            alert.show();
        });

        //                              PARAMETROS DE ENTRADA
        final Intent i = getIntent();
        // Read once per instance. onResume and removerColeta use these codes as keys into
        // tbl_cidades, tbl_condominios and tbl_unidades.
        this.strCodigoCidade = i.getStringExtra("_codigo_cidade");
        this.strCodigoCondominio = i.getStringExtra("_codigo_condominio");
        this.strCodigoUnidade = i.getStringExtra("_codigo_unidade");
    }

    @Override
    public void onResume(){
        super.onResume();

        Utils.setLog("onResume SITUACAO:"+bolFechar);
        // Each field is fetched by its own lookup on the CODIGO column, so every resume issues one
        // query per displayed value.
        String strDescCidade = dbManager.getValueFromKey("tbl_cidades", "CODIGO", "DESCRICAO", strCodigoCidade);
        txt_cidade.setText(strDescCidade);
        String strDescCondominio = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "DESCRICAO", strCodigoCondominio);
        txt_condominio.setText(strDescCondominio);
        this.strMedirAgua = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "MEDIR_AGUA", strCodigoCondominio);
        this.strMedirGas = dbManager.getValueFromKey("tbl_condominios", "CODIGO", "MEDIR_GAS", strCodigoCondominio);
        String strDescUnidade = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DESCRICAO", strCodigoUnidade);
        String strBlocoUnidade = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "BLOCO", strCodigoUnidade);
        txt_unidade.setText(strDescUnidade + " - Bloco: "+strBlocoUnidade);

        // Runs before the click listeners are set, but the listeners read camera_on only when
        // tapped, so a grant that arrives later still takes effect.
        handlePermission();


        // The photo folder is the app's external pictures directory plus "/coletor".
        String strNewPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor";
        // Keeps the text after the first ":". With no colon, indexOf gives -1 and substring(0)
        // keeps the whole path, so "/storage/x/Pictures/coletor" is used as it is.
        String strPathNew = strNewPath.substring(strNewPath.indexOf(":") + 1);
        System.out.println("PATH QUE DEVERA:"+strPathNew);
        File file = new File(strPathNew);
        // mkdir creates only the last folder and returns false if it already exists; the check
        // after it is only logged.
        file.mkdir();
        if(file.exists()) System.out.println("PATH AGORA EXISTE");
        else System.out.println("PATH NAO EXISTE E NAO FOI CRIADO");
        // A non-empty ARQUIVO_AGUA marks water as already measured even when the file is missing.
        // The image and the remove button are set only when the file exists on disk.
        strArquivoAgua = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_AGUA", strCodigoUnidade);
        if(!TextUtils.isEmpty(strArquivoAgua)){
            bolJaMediuAgua = true;
            strArquivoAguaDHColeta = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DATAHORA_LEITURA_AGUA", strCodigoUnidade);
            System.out.println("CARREGAR O ARQUIVO AGUA:"+strArquivoAgua);
            String strFinal = strPathNew+"/"+strArquivoAgua;
            File imgFile = new  File(strFinal);
            if(imgFile.exists() && !imgFile.isDirectory()){
                System.out.println("ARQUIVO EXISTE NA PASTA SIM");
                // The decoded bitmap stays in the field, and the tap handler below sends it to the
                // zoom screen.
                imagem_coleta_agua = BitmapFactory.decodeFile(strFinal);
                img_agua.setImageBitmap(imagem_coleta_agua);
                img_agua.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img_agua.setClipToOutline(true);
                btn_remover_agua.setVisibility(View.VISIBLE);
            }
        } else bolJaMediuAgua = false;

        // Gas follows the same steps as water, using the ARQUIVO_GAS and DATAHORA_LEITURA_GAS
        // columns.
        strArquivoGas = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_GAS", strCodigoUnidade);
        if(!TextUtils.isEmpty(strArquivoGas)){
            bolJaMediuGas = true;
            strArquivoGasDHColeta = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "DATAHORA_LEITURA_GAS", strCodigoUnidade);
            System.out.println("CARREGAR O ARQUIVO GAS:"+strArquivoGas);
            String strFinal = strPathNew+"/"+strArquivoGas;
            File imgFile = new  File(strFinal);
            if(imgFile.exists() && !imgFile.isDirectory()){
                System.out.println("ARQUIVO EXISTE NA PASTA SIM");
                imagem_coleta_gas = BitmapFactory.decodeFile(strFinal);
                img_gas.setImageBitmap(imagem_coleta_gas);
                img_gas.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img_gas.setClipToOutline(true);
                btn_remover_gas.setVisibility(View.VISIBLE);
            }
        } else bolJaMediuGas = false;

        // With a photo on record and its image loaded the tap opens the zoom screen; otherwise
        // (also when the file is gone) it opens the camera screen, but only once camera permission
        // is granted.
        img_agua.setOnClickListener(view -> {
            if(!TextUtils.isEmpty(strArquivoAgua) && imagem_coleta_agua != null){
                // For PNG the quality argument is ignored because the format is lossless. The full
                // bitmap is re-encoded and passed in the intent as the "image" byte array.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imagem_coleta_agua.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                Intent intenta = new Intent(this, ZoomImagem.class);
                intenta.putExtra("image", byteArray);
                startActivity(intenta);
                return;
            } else if(camera_on){
                Intent intenta = new Intent(this, ColetaFotosFotografar.class);
                // Create the bundle
                Bundle child = new Bundle();

                // The camera screen receives only the meter type ("agua" or "gas") and the unit
                // code as extras.
                child.putString("_tipo", "agua");
                child.putString("_codigo_unidade", strCodigoUnidade);

                // Add the bundle to the intent
                intenta.putExtras(child);
                startActivity(intenta);
            } else {
                Utils.showError(mContext, view, "Verique as permissões de acesso à Câmera");
                return;
            }
        });
        // Same three-way choice as the water image: zoom if a photo is loaded, camera if
        // permission is held, otherwise an error message.
        img_gas.setOnClickListener(view -> {
            if(!TextUtils.isEmpty(strArquivoGas) && imagem_coleta_gas != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imagem_coleta_gas.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Intent intenta = new Intent(this, ZoomImagem.class);
                intenta.putExtra("image", byteArray);
                startActivity(intenta);
                return;
            }  else if(camera_on){
                Intent intenta = new Intent(this, ColetaFotosFotografar.class);
                // Create the bundle
                Bundle child = new Bundle();
                child.putString("_tipo", "gas");
                child.putString("_codigo_unidade", strCodigoUnidade);

                // Add the bundle to the intent
                intenta.putExtras(child);
                startActivity(intenta);
            } else {
                Utils.showError(mContext, view, "Verique as permissões de acesso à Câmera");
                return;
            }
        });

        // Only the exact string "1" turns the water section on. Any other value hides it, and the
        // spacer hides with it, because the spacer is tied to the water section alone.
        if(strMedirAgua.equals("1")) {
            bolMedirAgua = true;
            ln_leitura_agua.setVisibility(View.VISIBLE);
            String strUltimaLeituraAgua = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ULTIMA_LEITURA_AGUA", strCodigoUnidade);
            String strLeituraAtualAgua = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "LEITURA_ATUAL_AGUA", strCodigoUnidade);
            txt_medidor_anterior_agua.setText(strUltimaLeituraAgua);
            txt_medidor_atual_agua.setText(strLeituraAtualAgua);
            ln_espacador.setVisibility(View.VISIBLE);
        } else {
            bolMedirAgua = false;
            ln_leitura_agua.setVisibility(View.GONE);
            ln_espacador.setVisibility(View.GONE);
        }

        // The gas section does not touch the spacer, so when only gas is measured the spacer is
        // hidden by the water branch.
        if(strMedirGas.equals("1")) {
            bolMedirGas = true;
            ln_leitura_gas.setVisibility(View.VISIBLE);
            String strUltimaLeituraGas = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ULTIMA_LEITURA_GAS", strCodigoUnidade);
            String strLeituraAtualGas = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "LEITURA_ATUAL_GAS", strCodigoUnidade);
            txt_medidor_anterior_gas.setText(strUltimaLeituraGas);
            txt_medidor_atual_gas.setText(strLeituraAtualGas);
        } else {
            bolMedirGas = false;
            ln_leitura_gas.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes one reading: the stored file name is read again from the database, and the file is
     * removed from the photo folder. Only when that file exists are the three columns for that
     * meter cleared. For "agua" with the file present, DATAHORA_LEITURA_AGUA, ARQUIVO_AGUA and
     * LEITURA_ATUAL_AGUA are set to "". A missing file, or a type other than "agua" or "gas",
     * leaves the database unchanged.
     */
    private void removerColeta(String strAguaOrGas, View view){
        String strValue = "", strArquivo = "", strLeituraAtual = "", strDataHora="",  strPathImg = "";
        Boolean bolRemoverColeta = false;
        File file = null;
        if(strAguaOrGas.equals("agua")){
            strValue = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_AGUA", strCodigoUnidade);
            Utils.setLog("ARQUIVO PARA REMOVER:"+strValue);
            strPathImg = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor/"+strValue;
            file = new File(strPathImg);
            if(file.exists()) {
                bolRemoverColeta = true;
                file.delete();
                Utils.setLog("O ARQUIVO AGUA EXISTIA E FOI REMOVIDO NA PASTA");
                strArquivo = "ARQUIVO_AGUA";
                strLeituraAtual = "LEITURA_ATUAL_AGUA";
                strDataHora = "DATAHORA_LEITURA_AGUA";
            }
        }
        if(strAguaOrGas.equals("gas")){
            strValue = dbManager.getValueFromKey("tbl_unidades", "CODIGO", "ARQUIVO_GAS", strCodigoUnidade);
            Utils.setLog("ARQUIVO PARA REMOVER:"+strValue);
            strPathImg = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/coletor/"+strValue;
            file = new File(strPathImg);
            if(file.exists()) {
                bolRemoverColeta = true;
                file.delete();
                Utils.setLog("O ARQUIVO GAS EXISTIA E FOI REMOVIDO NA PASTA");
                strArquivo = "ARQUIVO_GAS";
                strLeituraAtual = "LEITURA_ATUAL_GAS";
                strDataHora = "DATAHORA_LEITURA_GAS";
            }
        }
        if(bolRemoverColeta){
            //ATUALIZAR BANCO DE DADOS
            try {
                // The update runs between its own open and close. recreate() then sends the
                // activity through onDestroy and onCreate, which open a new DBManager, and
                // onResume redraws with the cleared values.
                this.dbManager.open();
                ContentValues cv = new ContentValues();
                cv.put(strDataHora, "");
                cv.put(strArquivo, "");
                cv.put(strLeituraAtual, "");
                this.dbManager.updateData("tbl_unidades", "CODIGO", strCodigoUnidade, cv);
                dbManager.close();
                recreate();
            } catch (Exception e){
                e.printStackTrace();
                Utils.showError(mContext, view, "ERRO:"+e.getMessage());
            }
        }
    }

    /**
     * Called on every resume. If permission is held, it sets camera_on. If not, it sends a request
     * unless this instance already got an answer, and camera_on keeps its current value.
     */
    public void handlePermission(){
        View view = this.getWindow().getDecorView();

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // When Android says a rationale should be shown (denied before), the camera is asked
            // for again too. Neither branch asks again after this visit's answer, or each answer
            // would resume the screen into a new request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)){
                System.out.println("COL: AQUI 3");
                if(!bolPermissaoRespondida) requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            }else {
                System.out.println("COL: AQUI 2");
                //Requisitar a permissão CAMERA
                if(!bolPermissaoRespondida && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    String[] permission = {Manifest.permission.CAMERA};
                    requestPermissions(permission, MY_CAMERA_REQUEST_CODE);
                }
            }
        }else{
            //Permissão já concedida
            System.out.println("COL: AQUI 1");
            camera_on = true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bolPermissaoRespondida = true;

        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            System.out.println("COL: AQUI 5");
            camera_on = true;
        }else{
            System.out.println("COL: AQUI 6");
            camera_on = false;
            // Either branch only logs.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                System.out.println("COL: AQUI 7");
            }else{
                System.out.println("COL: AQUI 8");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the manager opened in onCreate; a recreate triggered by removerColeta also passes
        // through here.
        dbManager.close();
        super.onDestroy();
    }
}

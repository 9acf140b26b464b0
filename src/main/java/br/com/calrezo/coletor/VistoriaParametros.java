/*
 * Shows the three GPS settings kept in row ID "1" of tbl_parametros, lets the user edit and save
 * them, and offers a button that wipes the collector's data. onCreate opens one DBManager that
 * both click handlers share and onDestroy closes, so every database call here runs between those
 * two callbacks. Saving checks that each field is filled, then updates the row, and closes the
 * screen only when the update succeeds. Wiping empties the survey, point and tree tables and
 * removes the photo files found under strDir with their rows. It then clears tbl_fotos and
 * tbl_parametros and finishes.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaParametros extends AppCompatActivity {

    View ViewPROGRESS;
    ImageButton img_voltar,img_delete;
    Button btn_gravar;
    EditText edt_gps_provedor,edt_gps_distancia,edt_gps_intervalo;
    private Context mContext;
    private DBManager dbManager;
    /**
     * Folder for photo files: the app's external Pictures directory plus "/ggovcoletor/". It is
     * built in onCreate and read by the wipe handler to find each photo file.
     */
    String strDir ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_parametros);

        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setCustomView( R.layout.custom_actionbar);

        getSupportActionBar().setElevation(0);

        View view = getSupportActionBar().getCustomView();

        getSupportActionBar().setCustomView(view);

        // Only the back button of the custom bar is made visible here; the delete button is shown
        // further down, after its listener target is found.
        view.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        // Opened once here and closed in onDestroy; both click handlers below use this same
        // connection.
        dbManager.open();


        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view1 -> finish());

        btn_gravar = (Button) findViewById(R.id.BTN_GRAVAR);
        edt_gps_provedor = (EditText) findViewById(R.id.EDIT_PROVEDOR);
        edt_gps_distancia = (EditText) findViewById(R.id.EDIT_DISTANCIA);
        edt_gps_intervalo = (EditText) findViewById(R.id.EDIT_INTERVALO);

        // Each read takes the named column of the tbl_parametros row whose ID is "1", the same row
        // the save handler updates.
        String valorProvedor = dbManager.getValueFromKey("tbl_parametros","ID","GPS_PROVIDER","1");
        String valorDistancia = dbManager.getValueFromKey("tbl_parametros","ID","GPS_DISTANCIA","1");
        String valorIntervalo = dbManager.getValueFromKey("tbl_parametros","ID","GPS_TIMER","1");

        edt_gps_provedor.setText(valorProvedor);
        edt_gps_distancia.setText(valorDistancia);
        edt_gps_intervalo.setText(valorIntervalo);


        strDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ggovcoletor/";
        File storageDirFromDIRECTORY_PICTURES = new File(strDir);

        if (!storageDirFromDIRECTORY_PICTURES.exists()) {
            // mkdir creates only the last folder, so the Pictures directory above it must already
            // exist; its result is not checked.
            storageDirFromDIRECTORY_PICTURES.mkdir();
        }

        btn_gravar.setOnClickListener(v -> {


            ocultarTeclado(v);

            // 	Recuperando valores informados

            String strGPS_Provedor = edt_gps_provedor.getText().toString();
            String strGPS_Distancia = edt_gps_distancia.getText().toString();
            String strGPS_Intervalo = edt_gps_intervalo.getText().toString();


            // Fields are checked in screen order and the first empty one stops the save. With
            // Provedor "gps" and both Distância and Intervalo empty, only the Distância error
            // shows and that field gets focus. Only emptiness is checked; the texts are saved as
            // typed.
            if (strGPS_Provedor.isEmpty()) {
                Utils.showError(mContext, v, "Preencha o campo Provedor");
                edt_gps_provedor.requestFocus();
                return;
            } else if (strGPS_Distancia.isEmpty()) {
                Utils.showError(mContext, v, "Preencha o campo Distância");
                edt_gps_distancia.requestFocus();
                return;
            } else if (strGPS_Intervalo.isEmpty()) {
                Utils.showError(mContext, v, "Preencha o campo Intervalo");
                edt_gps_intervalo.requestFocus();
                return;
            }

            // Column names match the ones read in onCreate, so the values shown on reopening are
            // the ones written here.
            ContentValues cvAtualizacao = new ContentValues();
            cvAtualizacao.put("GPS_PROVIDER", strGPS_Provedor);
            cvAtualizacao.put("GPS_DISTANCIA", strGPS_Distancia);
            cvAtualizacao.put("GPS_TIMER", strGPS_Intervalo);

            // The screen closes only when updateData returns true. With no row "1" (data wiped
            // and the device not registered again) nothing is saved, and it says so and stays.
            Boolean status = dbManager.updateData("tbl_parametros", "ID", "1", cvAtualizacao);
            if(status){
                Utils.showSuccess(mContext, v, "Dados gravados com sucesso!");
            } else {
                Utils.showError(mContext, v, "Dados não gravados: registre o dispositivo novamente.");
                return;
            }
            finish();


        });


        img_delete = (ImageButton) findViewById(R.id.btn_delete);
        img_delete.setVisibility(View.VISIBLE);
        img_delete.setOnClickListener(v -> {


            ocultarTeclado(v);

            AlertDialog.Builder builder = new AlertDialog.Builder(VistoriaParametros.this, R.style.AlertDialogTheme);
            builder.setTitle("Excluir");
            builder.setMessage("Deseja realmente limpar todos os dados deste coletor?");

            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Runs only after the user picks "Sim"; "Não" leaves every table and file
                    // untouched.
                    dbManager.deleteAll("tbl_vistorias_avulsas");
                    dbManager.deleteAll("tbl_vistorias");
                    dbManager.deleteAll("tbl_pontos");
                    dbManager.deleteAll("tbl_arvores");

                    // Each entry carries the file name under "arquivo" and the row ID under
                    // "codigo".
                    ArrayList<HashMap<String, String>> listagemFotos = dbManager.getListaTodasFotos();

                    System.out.println("FOTOS QUE TEM: " + listagemFotos);

                    if (listagemFotos.size() > 0) {


                        for (int i = 0; i < listagemFotos.size(); i++) {

                            String strFoto = listagemFotos.get(i).get("arquivo");
                            String strCodigo = listagemFotos.get(i).get("codigo");

                            // A file that is present is deleted together with its tbl_fotos row by
                            // ID. A missing file is only logged, and its row is removed by the
                            // deleteAll that follows the loop.
                            String str_path = strDir + strFoto;
                            File file = new File(str_path);
                            if (file.exists()) {
                                file.delete();
                                Utils.setLog("REMOVIDO O ARQUIVO LEITURA PORQUE EXISTE NA PASTA");
                                Boolean dbStatus = dbManager.deleteData("tbl_fotos","ID",strCodigo);
                                System.out.println("\nSTATUS DO DELETE DA FOTO:"+dbStatus+"\n");
                            } else {
                                Utils.setLog("REMOVIDO NAO ENCONTRADO NA PASTA: "+str_path);
                            }

                        }

                        dbManager.deleteAll("tbl_fotos");

                    }

                    // tbl_parametros is cleared last, after all photo work, and the static
                    // municipality held by Home is reset to null with it.
                    dbManager.deleteAll("tbl_parametros");
                    Utils.showSuccess(mContext, v, "Banco de dados foi zerado com sucesso!");
                    Home.strMunicipio = null;
                    finish();

                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            alerta = builder.create();
            alerta.show();


        });

    }

    private AlertDialog alerta;

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate; no handler here may use dbManager after this.
        dbManager.close();
        super.onDestroy();
    }

    public void ocultarTeclado(View v) {
        // Hides the soft keyboard attached to the given view's window; both buttons call it before
        // doing their work.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}

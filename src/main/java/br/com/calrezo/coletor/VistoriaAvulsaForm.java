/*
 * Edits a single stand-alone inspection: it creates a new row when it receives an empty "_codigo",
 * and otherwise loads, updates or deletes the row with that ID in tbl_vistorias_avulsas. onCreate
 * reads the intent, fills the three text fields in edit mode, and wires the save and delete
 * buttons. Saving checks that all three fields are filled before writing, then closes the form.
 * Deleting asks for confirmation, then removes the linked points, each photo file and its
 * tbl_fotos row, and finally the inspection row. Every path that succeeds ends in finish(), which
 * returns to the list that reloads itself.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VistoriaAvulsaForm extends AppCompatActivity {

    private DBManager dbManager;
    View ViewPROGRESS;
    private Context mContext;

    private AlertDialog alerta;

    /**
     * Empty means insert mode; otherwise it is the ID used as the key in every read, update and
     * delete on tbl_vistorias_avulsas.
     */
    String strCodigo;

    ImageButton img_voltar;

    EditText edt_descricao;
    EditText edt_relato_solicitante;
    EditText edt_relato_vistoria;

    Button btn_gravar;
    Button btn_excluir;

    String strDir = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vistoria_avulsa_form);

        mContext = this;

        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);

        View view = getSupportActionBar().getCustomView();

        getSupportActionBar().setCustomView(view);
        view.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        dbManager.open();

        img_voltar = (ImageButton)findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(v -> finish());

        btn_gravar = (Button)findViewById(R.id.BTN_GRAVAR);
        btn_excluir = (Button)findViewById(R.id.BTN_EXCLUIR);

        edt_descricao = (EditText)findViewById(R.id.EDIT_DESCRICAO);
        edt_relato_solicitante = (EditText)findViewById(R.id.EDIT_RELATO_SOLICITANTE);
        edt_relato_vistoria = (EditText)findViewById(R.id.EDIT_RELATO_VISTORIA);

        Intent intent = getIntent();

        strCodigo = intent.getStringExtra("_codigo");

        // Photos are looked up under the app's external Pictures directory; a stored file name
        // "a.jpg" resolves to that directory plus "/ggovcoletor/a.jpg".
        strDir = (this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)) + "/ggovcoletor/";


        if (!strCodigo.isEmpty()) {

            // Each column is fetched with its own key lookup on ID, so the three fields are filled
            // by three separate queries.
            String valorDescricao = dbManager.getValueFromKey("tbl_vistorias_avulsas", "ID", "DESCRICAO", strCodigo);
            String valorRelSolicitante = dbManager.getValueFromKey("tbl_vistorias_avulsas", "ID", "RELATO_SOLICITANTE", strCodigo);
            String valorRelVistoria= dbManager.getValueFromKey("tbl_vistorias_avulsas", "ID", "RELATO_VISTORIA", strCodigo);

            edt_descricao.setText(valorDescricao);
            edt_relato_solicitante.setText(valorRelSolicitante);
            edt_relato_vistoria.setText(valorRelVistoria);

            // The delete button only appears for an existing record, since a new one has no row to
            // remove.
            btn_excluir.setVisibility(View.VISIBLE);

        }else{

            btn_excluir.setVisibility(View.GONE);

        }

        btn_gravar.setOnClickListener(v -> {

            ocultarTeclado(v);

            // Fields are checked in screen order, and the first empty one stops the save and
            // receives focus; text made only of spaces is not empty and passes.
            String strDescricao = edt_descricao.getText().toString();

            if (strDescricao.isEmpty()){

                Utils.showError(mContext, v, "A Descrição é de preenchimento obrigatório!");
                edt_descricao.requestFocus();

                return;
            }

            String strRelSolicitante = edt_relato_solicitante.getText().toString();

            if (strRelSolicitante.isEmpty()){

                Utils.showError(mContext, v, "O Relato do Solicitante é de preenchimento obrigatório!");
                edt_relato_solicitante.requestFocus();

                return;
            }

            String strRelVistoria = edt_relato_vistoria.getText().toString();

            if (strRelVistoria.isEmpty()){

                Utils.showError(mContext, v, "O Relato da Vistoria é de preenchimento obrigatório!");
                edt_relato_vistoria.requestFocus();

                return;
            }

            ViewPROGRESS.setVisibility(View.VISIBLE);

            try{

                // The manager is opened again right before the write and closed right after it,
                // ahead of finish().
                dbManager.open();

                // The stored date is day/month/year, zero-padded, with no time of day, and it is
                // written only on insert, so editing keeps the original date.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String strDateTime = sdf.format(new Date());

                if (strCodigo.isEmpty()){

                    ContentValues valuesInsert = new ContentValues();

                    valuesInsert.put("DATAHORA", strDateTime);
                    valuesInsert.put("DESCRICAO", strDescricao);
                    valuesInsert.put("RELATO_SOLICITANTE", strRelSolicitante);
                    valuesInsert.put("RELATO_VISTORIA", strRelVistoria);

                    Boolean varInsert = dbManager.insertData("tbl_vistorias_avulsas", valuesInsert);

                    System.out.println("\nSTATUS DO INSERT:" + varInsert + "\n");
                }else {

                    ContentValues valuesEdit = new ContentValues();

                    valuesEdit.put("DESCRICAO", strDescricao);
                    valuesEdit.put("RELATO_SOLICITANTE", strRelSolicitante);
                    valuesEdit.put("RELATO_VISTORIA", strRelVistoria);

                    // The update touches only the three text columns of the row whose ID equals
                    // strCodigo; DATAHORA is left as it was.
                    Boolean varUpdate = dbManager.updateData("tbl_vistorias_avulsas", "ID", strCodigo, valuesEdit);

                    System.out.println("\nSTATUS DO EDIT:" + varUpdate + "\n");
                }

                dbManager.close();

                finish();

            }catch (Exception e){

                e.printStackTrace();

                Utils.showError(mContext, v, "ERRO:" + e.getMessage());
            }
        });

        btn_excluir.setOnClickListener(v -> {

            ocultarTeclado(v);

            // Nothing is removed until the user answers "Sim" in this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle("Excluir");
            builder.setMessage("Deseja realmente excluir este registro?");

            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The points are deleted first, using the same "1" literal and code that
                    // getListaFotos receives below.
                    Boolean varDeletePontos = dbManager.deletePontos(strCodigo, "1");

                    System.out.println(""+varDeletePontos);

                    // Each map carries the file name under "arquivo" and the tbl_fotos row ID
                    // under "codigo"; an empty list skips the loop entirely.
                    ArrayList<HashMap<String, String>> listaFotos = dbManager.getListaFotos("1",strCodigo);

                    System.out.println("FOTOS QUE TEM: " + listaFotos);

                    if(listaFotos.size() > 0){

                        for (int i = 0; i < listaFotos.size(); i++) {

                            String strNomeFoto = listaFotos.get(i).get("arquivo");
                            String strIDFoto = listaFotos.get(i).get("codigo");

                            String strArquivo = strDir + strNomeFoto;

                            File arquivo = new File(strArquivo);

                            // A photo's file is removed when found; its row in tbl_fotos goes
                            // either way, so no row outlives the inspection.
                            if(arquivo.exists()){

                                arquivo.delete();

                                Utils.setLog("REMOVIDO O ARQUIVO LEITURA PORQUE EXISTE NA PASTA");

                                Boolean varDeleteFotos = dbManager.deleteData("tbl_fotos", "ID", strIDFoto);

                                System.out.println("\nSTATUS DO DELETE DA FOTO:" + varDeleteFotos + "\n");

                            }else{
                                Utils.setLog("REMOVIDO NAO ENCONTRADO NA PASTA: " + strArquivo);
                                dbManager.deleteData("tbl_fotos", "ID", strIDFoto);
                            }
                        }
                    }

                    // Then the inspection itself goes, and the form closes.
                    dbManager.deleteData("tbl_vistorias_avulsas", "ID", strCodigo);
                    finish();
                }
            });

            // "Não" does nothing of its own; the dialog simply closes and the record stays
            // untouched.
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alerta = builder.create();
            alerta.show();
        });
    }

    /**
     * Prints the text to standard output with a "RODANDO===>" prefix.
     */
    private void setMenssage(String conteudo) {

        System.out.println("RODANDO===>" + conteudo);
    }

    /**
     * Hides the soft keyboard through the window token of the tapped view, so the error messages
     * and the dialog are not covered by it.
     */
    public void ocultarTeclado(View v){

        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate before the activity is torn down.
        dbManager.close();
        super.onDestroy();
    }
}

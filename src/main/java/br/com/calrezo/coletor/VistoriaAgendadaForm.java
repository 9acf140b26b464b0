/*
 * Edits the inspector's report for one scheduled inspection, the tbl_vistorias row whose ID comes
 * in the "_codigo" extra. onCreate reads DESCRICAO and RELATO_SOLICITANTE into read-only text
 * views and RELATO_VISTORIA into the editable field. The save button requires a non-empty report,
 * writes only RELATO_VISTORIA back by ID, and closes the screen when the update succeeds. The save
 * opens and closes the connection around the update, and onDestroy closes it as well.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VistoriaAgendadaForm extends AppCompatActivity {

    private AlertDialog alerta;
    private DBManager dbManager;
    private Context mContext;
    //
    View ViewPROGRESS;
    /**
     * ID of the inspection row, taken from the intent; it is used both to load the texts and as
     * the key of the update.
     */
    String strCodigo=null;
    ////////////////////
    ImageButton img_voltar;
    TextView txt_descricao,txt_relato_solicitante;
    EditText edt_relato_vistoria;
    Button btn_gravar,btn_excluir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_agendada_form);
        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);

        //////////////////////////////////////////
        //Insere o layout "custom_actionbar" dentro do cabeçalho padrão
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0); //Retiro a sombra
        //
        View v = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(v);
        (v.findViewById(R.id.btn_voltar)).setVisibility(View.VISIBLE);
        //////////////////////////////////////////
        dbManager = new DBManager(this);
        dbManager.open(); //ABRE-SE P/FAZER CONSULTAS NO BANCO
        //
        img_voltar = (ImageButton)  findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view -> { finish(); } );
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        btn_gravar = (Button) findViewById(R.id.BTN_GRAVAR);
        txt_descricao = (TextView) findViewById(R.id.txt_descricao);
        txt_relato_solicitante = (TextView) findViewById(R.id.txt_relato_solicitante);
        edt_relato_vistoria = (EditText) findViewById(R.id.EDIT_RELATO_VISTORIA);
        ///////////////
        Intent intent = getIntent();
        strCodigo = intent.getStringExtra("_codigo");
        // The intent is expected to carry "_codigo". An empty string skips the lookups and leaves
        // all three fields blank.
        if(!strCodigo.isEmpty()){
            // Three separate lookups by ID, one column each, on the connection opened above.
            String strDescricao = dbManager.getValueFromKey("tbl_vistorias", "ID","DESCRICAO", strCodigo);
            String strRelatoSolicitante = dbManager.getValueFromKey("tbl_vistorias", "ID","RELATO_SOLICITANTE", strCodigo);
            String strRelatoVistoria = dbManager.getValueFromKey("tbl_vistorias", "ID","RELATO_VISTORIA", strCodigo);
            ///Atualizar dado no campo
            txt_descricao.setText(strDescricao);
            txt_relato_solicitante.setText(strRelatoSolicitante);
            edt_relato_vistoria.setText(strRelatoVistoria);
        }


        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        btn_gravar.setOnClickListener(view ->  {
             // Only an exactly empty report is rejected; a report made only of spaces passes the
             // check and is saved.
             ocultarTeclado(view);
            //
            String strRelatoVistoria = edt_relato_vistoria.getText().toString();
            //
            if(strRelatoVistoria.isEmpty()){
                //
                Utils.showError(mContext,view,"O Relato da Vistoria é de preenchimento obrigatório!");
                // Focus goes back to the report field so the user can type at once; nothing is
                // written.
                edt_relato_vistoria.requestFocus();
                return;
            }
            //////////////////////////////////////////////////////////////////
            //GRAVAR
            //////////////////////////////////////////////////////////////////
            //
            ViewPROGRESS.setVisibility(View.VISIBLE);
            // The overlay is shown while saving and hidden again on each path that keeps the
            // screen open.
            try {
                // The connection is closed after the update. The screen finishes only when a row
                // was updated and no exception is thrown.
                dbManager.open();
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date myDate = new Date();
                String dataHora = timeStampFormat.format(myDate);
                //PREPARAR PARA GRAVAR DADOS TABELA vistorias
                ContentValues values = new ContentValues();
                // Only RELATO_VISTORIA is set, so the description and the requester's report in
                // the row stay as they were.
                values.put("RELATO_VISTORIA",strRelatoVistoria);
                ///
                Boolean bolAtualizou = dbManager.updateData("tbl_vistorias", "ID", strCodigo, values);
                System.out.println("\nSTATUS DO EDIT:" + bolAtualizou + "\n");
                dbManager.close();
                // A false result from updateData leads here. The report stays in the field and the
                // overlay is hidden so the save can be tried again.
                if (!bolAtualizou) {
                    Utils.showError(mContext,view,"Vistoria não encontrada; o relato não foi gravado.");
                    ViewPROGRESS.setVisibility(View.GONE);
                    return;
                }
                finish();
            }catch (Exception ex){
                ex.printStackTrace();
                // The message carries the exception text, and the report stays in the field for
                // another attempt.
                Utils.showError(mContext,view,"ERRO:"+ex.getMessage() );
                ViewPROGRESS.setVisibility(View.GONE);
            }
        });
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////

    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate; the save handler may already have closed it.
        dbManager.close();
        super.onDestroy();
    }
    public void ocultarTeclado(View view){
        // Hides the soft keyboard for the window holding the clicked view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
}

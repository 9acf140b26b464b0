/*
 * Lists the units of one condominium, queried by the condominium code passed in the intent, with
 * the city and condominium descriptions in the header. Tapping a unit opens ColetaFotos with the
 * city, condominium and unit codes. onResume queries again and sets a new adapter, so changes made
 * on the next screen show on return, and it restores the saved scroll position. The connection
 * opened in onCreate serves every query until onDestroy.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.UnidadesAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Unidades extends AppCompatActivity {

    private DBManager dbManager;
    private Context mContext;

    /**
     * Both codes come from the intent extras and are forwarded unchanged to ColetaFotos.
     */
    String strCodigoCondominio,strCodigoCidade;
    ImageButton img_voltar;
    //AGUARDE PROCESSAMENTO
    View ViewPROGRESS;
    //LISTVIEW e etc
    private ListView lvItens;
    UnidadesAdapter adapterListView;
    /**
     * Scroll state of lvItens, saved when a unit is tapped and restored after each new query in
     * onResume.
     */
    Parcelable state;
    TextView txt_titulo,txt_subtitulo;
    /**
     * MEDIR_AGUA and MEDIR_GAS values of this condominium, handed to each new UnidadesAdapter.
     */
    String strMedirAgua,strMedirGas;
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unidades);
        mContext = this;
        //
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        lvItens = (ListView) findViewById(R.id.lv);
        txt_titulo = (TextView) findViewById(R.id.TXT_TITULO);
        txt_subtitulo = (TextView) findViewById(R.id.TXT_SUBTITULO);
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
        //
        //////////////////////////////////////////
        dbManager = new DBManager(this);
        // Left open for the queries in onResume and closed in onDestroy.
        dbManager.open();
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view -> { finish(); } );
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        Intent intent = getIntent();
        // The city code is used only for the title and to pass along; the condominium code drives
        // every query on this screen.
        strCodigoCidade = intent.getStringExtra("_codigo_cidade"); //PRA RETORNAR AO CONDOMINIO
        strCodigoCondominio = intent.getStringExtra("_codigo_condominio");
        //
        String strCidade = dbManager.getValueFromKey("tbl_cidades", "CODIGO","DESCRICAO", strCodigoCidade);
        txt_titulo.setText(strCidade);
        String strCondominio = dbManager.getValueFromKey("tbl_condominios", "CODIGO","DESCRICAO", strCodigoCondominio);
        txt_subtitulo.setText(strCondominio);
        //
        strMedirAgua = dbManager.getValueFromKey("tbl_condominios", "CODIGO","MEDIR_AGUA", strCodigoCondominio);
        strMedirGas = dbManager.getValueFromKey("tbl_condominios", "CODIGO","MEDIR_GAS", strCodigoCondominio);
        //
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////
        final ArrayList<HashMap<String, String> > listaUnidades = dbManager.getListaUnidades(strCodigoCondominio);
        // The list loaded just above serves the first display, and the click listener below keeps
        // it and reads the unit code from its entry at the tapped position.
        adapterListView =  new UnidadesAdapter(this, listaUnidades, strMedirAgua, strMedirGas);
        lvItens.setAdapter(adapterListView);
        //ABAIXO FAZ O LIST VOLTAR A MESMA POSICAO ONDE PAROU
        state = lvItens.onSaveInstanceState();
        // The state is saved again when a row is tapped, so returning from ColetaFotos lands on
        // the same row. Each row map must hold a "codigo" key naming the unit.
        lvItens.setOnItemClickListener((adapterView, view, i, l) -> {
            //
            state = lvItens.onSaveInstanceState();
            //REGISTRA ID DA UNIDADE

            Intent newIntent = new Intent(Unidades.this,ColetaFotos.class);
            Bundle newB = new Bundle();
            newB.putString("_codigo_cidade",strCodigoCidade);
            newB.putString("_codigo_condominio",strCodigoCondominio);
            newB.putString("_codigo_unidade",listaUnidades.get(i).get("codigo"));
            newIntent.putExtras(newB);
            startActivity(newIntent);
        });
    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("VOLTOU e AGORA AQUI");
        ///////////////////////////////////////////////////////////
        //FAZ DENOVO A CONSULTA
        final ArrayList<HashMap<String, String> > listaUnidades = dbManager.getListaUnidades(strCodigoCondominio);
        adapterListView =  new UnidadesAdapter(this, listaUnidades, strMedirAgua, strMedirGas);
        // The new adapter is set first and the saved state is restored after it, so the rebuilt
        // list is moved back to where the user left it.
        lvItens.setAdapter(adapterListView);
        //ABAIXO FAZ O LIST VOLTAR A MESMA POSICAO ONDE PAROU
        lvItens.onRestoreInstanceState(state);
    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy(), ending the connection that onCreate left open.
        dbManager.close();
        super.onDestroy();
    }
}

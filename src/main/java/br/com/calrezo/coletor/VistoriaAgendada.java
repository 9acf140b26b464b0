/*
 * Shows the scheduled inspections from the database in a list. The connection opened in onCreate
 * stays open for onResume, which queries on each resume and sets a new VistoriaAgendadaAdapter, so
 * the list reflects changes made elsewhere when the user comes back. The progress overlay shown
 * during onCreate is hidden after the first load.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.VistoriaAgendadaAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaAgendada extends AppCompatActivity {

    private DBManager dbManager;
    private Context mContext;
    ImageButton img_add;
    ImageButton img_voltar;
    View ViewPROGRESS;
    ///
    private ListView lvItens;
    ///////////////////
    ArrayList<HashMap<String, String>> listagemVistorias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_agendada);
        mContext = this;
        // The overlay is made visible in onCreate and hidden at the end of onResume, once the
        // adapter is set.
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        //
        lvItens = (ListView) findViewById(R.id.lv);
        ////////////////////
        //Inicia exibindo a barra de processamento
        ViewPROGRESS.setVisibility(View.VISIBLE);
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
        listagemVistorias = null;
    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();

        // listagemVistorias is null from onCreate until this query fills it, and it is replaced on
        // each resume. The query runs on the main thread, so the overlay stays up until it
        // returns.
        listagemVistorias = dbManager.getListagemVistoriasAgendada();
        // A new adapter is built on each resume instead of refreshing the old one.
        VistoriaAgendadaAdapter adapterListViewPadrao =  new VistoriaAgendadaAdapter(this, listagemVistorias);
        lvItens.setAdapter(adapterListViewPadrao);

        //Fim  do processamento.
        ViewPROGRESS.setVisibility(View.GONE);
    }
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy(), matching the open in onCreate.
        dbManager.close();
        super.onDestroy();
    }
}

/*
 * Shows a list of stand-alone inspections read from the local database and opens
 * VistoriaAvulsaForm to add one. The database is opened in onCreate and stays open until
 * onDestroy. The list is re-read in onResume, so it reflects whatever the form saved or deleted
 * before returning here.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.VistoriaAvulsaAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaAvulsa extends AppCompatActivity {

    private ListView lvItens;
    private DBManager dbManager;
    View ViewPROGRESS;

    /**
     * Rows as returned by DBManager.getListaVistoriaAvulsa, one map per inspection, handed
     * straight to the adapter.
     */
    ArrayList<HashMap<String,String>> listagemVistorias;

    ImageButton img_voltar;
    ImageButton img_add;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vistoria_avulsa);


        mContext = this;

        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);

        lvItens = findViewById(R.id.lv);

        // The progress overlay stays visible from creation until the first load in onResume hides
        // it.
        ViewPROGRESS.setVisibility(View.VISIBLE);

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

        img_add = (ImageButton)findViewById(R.id.btn_add);
        img_add.setVisibility(View.VISIBLE);
        img_add.setOnClickListener(v -> {

            Intent intent = new Intent(VistoriaAvulsa.this, VistoriaAvulsaForm.class);

            Bundle bundlex = new Bundle();

            // An empty "_codigo" tells the form to insert a new record instead of loading an
            // existing one.
            bundlex.putString("_codigo", "");
            intent.putExtras(bundlex);
            startActivity(intent);
        });

        listagemVistorias = null;
    }

    @Override
    public void onResume(){

        super.onResume();

        // Reloading on every resume rather than once in onCreate is what makes edits from the form
        // appear when it finishes and this screen comes back to the front.
        listagemVistorias = dbManager.getListaVistoriaAvulsa();

        VistoriaAvulsaAdapter adapter = new VistoriaAvulsaAdapter(VistoriaAvulsa.this,listagemVistorias);

        lvItens.setAdapter(adapter);

        ViewPROGRESS.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The database is closed before the superclass teardown, matching the open done in
        // onCreate.
        dbManager.close();
        super.onDestroy();
    }
}

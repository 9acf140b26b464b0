/*
 * Lists the cities stored in the local database and, when a row is tapped, opens the Condominios
 * screen with that city's "codigo" value passed as the "_codigo_cidade" extra. The database
 * connection is opened in onCreate and closed in onDestroy. The back button in the custom action
 * bar just finishes the activity.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.CidadesAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Cidades extends AppCompatActivity {
    private Context mContext;
    ImageButton img_voltar;
    View ViewPROGRESS;
    private ListView lvItens;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cidades);
        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        lvItens = (ListView) findViewById(R.id.lv);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View customNav = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(customNav);
        customNav.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);
        this.dbManager = new DBManager(this);
        this.dbManager.open();
        // The button lives in the custom action bar view set just above, which belongs to the
        // window's view tree, so this lookup works only after setCustomView has run.
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view -> finish() );
        // The adapter and the click handler share this one list, so the row index from a tap
        // points straight at the map for that row.
        final ArrayList<HashMap<String, String>> new_lista_itens = dbManager.getListaCidades();
        lvItens.setOnItemClickListener((parent, view, index, id) -> {
            Intent i = new Intent(Cidades.this, Condominios.class);
            Bundle child = new Bundle();
            // The "codigo" key must be present in each map; if it is absent, the extra is put as
            // null.
            HashMap<String, String> hmap = new_lista_itens.get(index);
            child.putString("_codigo_cidade", hmap.get("codigo"));
            i.putExtras(child);
            startActivity(i);
        });

        CidadesAdapter cidadesadapter = new CidadesAdapter(Cidades.this, new_lista_itens);
        lvItens.setAdapter(cidadesadapter);
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so the connection opened in onCreate is released once the
        // screen goes away.
        dbManager.close();
        super.onDestroy();
    }
}

/*
 * Lists the condominiums of the city given by the "_codigo_cidade" extra, titled with that city's
 * description from tbl_cidades, and opens Unidades for the tapped entry. The rows returned by
 * getListaCondominios feed both the adapter and the click handler, so a tapped position indexes
 * the same row the list displays. The database connection stays open for the activity's lifetime
 * and is closed in onDestroy.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.CondominiosAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Condominios extends AppCompatActivity {

    String strCodigoCidade;
    private ListView lvItens;
    View ViewPROGRESS;
    ImageButton img_voltar;
    TextView txt_titulo;
    private DBManager dbManager;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condominios);
        mContext = this;

        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        lvItens = (ListView) findViewById(R.id.lv);
        txt_titulo = (TextView) findViewById(R.id.TXT_TITULO);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);

        View customNav = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(customNav);

        View btn = customNav.findViewById(R.id.btn_voltar);
        btn.setVisibility(View.VISIBLE);

        // Opened before the city and condominium lookups below, which depend on it.
        dbManager = new DBManager(this);
        dbManager.open();

        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();

        strCodigoCidade = intent.getStringExtra("_codigo_cidade");

        String strDescricaoCidade = dbManager.getValueFromKey("tbl_cidades", "CODIGO", "DESCRICAO", strCodigoCidade);
        txt_titulo.setText(strDescricaoCidade);

        // Declared final so the click listener can read it; the same list later goes to the
        // adapter, keeping positions aligned.
        final ArrayList<HashMap<String, String>> itensMapCondominios = dbManager.getListaCondominios(strCodigoCidade);

        lvItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Unidades receives the city code and the tapped row's "codigo" value as
                // "_codigo_condominio".
                Intent intent = new Intent(Condominios.this, Unidades.class);
                Bundle params = new Bundle();
                params.putString("_codigo_cidade", strCodigoCidade);
                params.putString("_codigo_condominio", itensMapCondominios.get(position).get("codigo"));
                intent.putExtras(params);
                startActivity(intent);
            }
        });

        CondominiosAdapter adapter = new CondominiosAdapter(this, itensMapCondominios);
        lvItens.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate.
        dbManager.close();
        super.onDestroy();
    }
}

/*
 * Lists housing units with their block and the state of their water and gas readings. Each reading
 * section is shown only when its flag enables it. The two flags are fixed at construction for the
 * whole list. Each row's reading dates decide whether its section reads "Aguardando leitura" in
 * red or shows the date in green.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calrezo.coletor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UnidadesAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<HashMap<String, String>> itensLista;

    /**
     * Reading flags: exactly "1" shows the matching section and any other value hides it. Neither
     * may be null, since equals is called on them.
     */
    private String ler_agua;
    private String ler_gas;

    public UnidadesAdapter(Context context, ArrayList<HashMap<String, String>> lista, String _ler_agua, String _ler_gas) {
        mContext = context;
        itensLista = lista;

        ler_agua = _ler_agua;
        ler_gas = _ler_gas;

    }

    @Override
    public int getCount() {
        return itensLista.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.activity_unidades_listview, null);
        }

        final LinearLayout layout_status_agua = (LinearLayout) view.findViewById(R.id.status_agua);
        final LinearLayout layout_status_gas = (LinearLayout) view.findViewById(R.id.status_gas);

        final TextView txtTitulo = (TextView) view.findViewById(R.id.txt_titulo);
        final TextView txtSubtitulo = (TextView) view.findViewById(R.id.txt_subtitulo);

        final TextView txt_situacao_agua = (TextView) view.findViewById(R.id.txt_situacao_agua);
        final TextView txt_situacao_gas = (TextView) view.findViewById(R.id.txt_situacao_gas);

        txtTitulo.setText(itensLista.get(index).get("descricao"));
        // With bloco "A", the subtitle reads "Bloco: A".
        txtSubtitulo.setText("Bloco: " + itensLista.get(index).get("bloco"));

        String datahora_leitura_agua = itensLista.get(index).get("datahora_leitura_agua");
        String datahora_leitura_gas = itensLista.get(index).get("datahora_leitura_gas");

        // TextUtils.isEmpty is true for null as well as "", so a unit with no water reading key
        // also shows as waiting. Text and colour are set in both branches, so a recycled row loses
        // its previous state.
        if (TextUtils.isEmpty(datahora_leitura_agua)) {
            txt_situacao_agua.setText("Aguardando leitura");
            txt_situacao_agua.setTextColor(mContext.getColor(R.color.cor_vermelho));
        } else {
            txt_situacao_agua.setText(datahora_leitura_agua);
            txt_situacao_agua.setTextColor(mContext.getColor(R.color.cor_verde));
        }

        if (TextUtils.isEmpty(datahora_leitura_gas)) {
            txt_situacao_gas.setText("Aguardando leitura");
            txt_situacao_gas.setTextColor(mContext.getColor(R.color.cor_vermelho));
        } else {
            txt_situacao_gas.setText(datahora_leitura_gas);
            txt_situacao_gas.setTextColor(mContext.getColor(R.color.cor_verde));
        }

        // Visibility is set in both branches on each call, because a recycled row keeps whatever
        // state it last had.
        if (ler_agua.equals("1")) {
            layout_status_agua.setVisibility(View.VISIBLE);
        } else {
            layout_status_agua.setVisibility(View.GONE);
        }

        if (ler_gas.equals("1")) {
            layout_status_gas.setVisibility(View.VISIBLE);
        } else {
            layout_status_gas.setVisibility(View.GONE);
        }

        return view;

    }

}

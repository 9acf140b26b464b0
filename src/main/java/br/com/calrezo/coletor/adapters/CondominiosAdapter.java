/*
 * Feeds a ListView with one row per condominium map, showing "descricao" as title and "endereco"
 * as subtitle.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.calrezo.coletor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CondominiosAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept by reference; getCount and getView read it directly on each call.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public CondominiosAdapter(Context context, ArrayList<HashMap<String, String>> itens) {
        mContext = context;
        itensLista = itens;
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
            // Inflated only when the ListView offers no row to recycle.
            view = layoutInflater.inflate(R.layout.activity_condominios_listview, null);

        }

        final TextView txtTitulo = (TextView) view.findViewById(R.id.txt_titulo);
        final TextView txtSubtitulo = (TextView) view.findViewById(R.id.txt_subtitulo);

        // Both texts are reset on every call, so a recycled row never shows the previous
        // condominium's values.
        txtTitulo.setText(itensLista.get(index).get("descricao"));
        txtSubtitulo.setText(itensLista.get(index).get("endereco"));

        return view;
    }
}

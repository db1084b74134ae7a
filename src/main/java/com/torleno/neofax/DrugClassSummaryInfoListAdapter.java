package com.torleno.neofax;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.neofax.db.DrugClassSummaryInfo;

import java.util.List;

/**
 * ArrayAdapter for list of DrugClassSummaryInfo objects.
 */
public class DrugClassSummaryInfoListAdapter extends ArrayAdapter<DrugClassSummaryInfo> {
    Context context;

    /**
     * The layout resource id is -1 because getView builds its own rows, so ArrayAdapter never
     * inflates a resource.
     */
    public DrugClassSummaryInfoListAdapter(Context context, List<DrugClassSummaryInfo> items) {
        super(context, -1, items);
        this.context = context;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Get the item at this position
        DrugClassSummaryInfo item = getItem(pos);
        NeoFaxSummaryInfoView view = null;

        // Check if an existing view is being reused, otherwise create a new one
        if (convertView != null && convertView instanceof NeoFaxSummaryInfoView) {
            view = (NeoFaxSummaryInfoView) convertView;
        } else {
            view = new NeoFaxSummaryInfoView(context);
        }

        view.setName(item.getName());
        return view;
    }
}

/*
 * Shows the steps of a RolloutFlow as a list of CheckedTextView rows, where each row's check mark
 * follows that step's completed flag. The constructor installs itself as the flow's step-complete
 * listener, so every completed step calls notifyDataSetChanged and the list is redrawn. The flow
 * holds only one listener, so a second adapter on the same flow takes over from the first. The
 * count and the items are read live from the flow's step list, and each label is a string resource
 * found by the step's name.
 */
package com.to.auralismdm.rollout;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.to.auralismdm.AuralisAgent;

public class FlowAdapter extends BaseAdapter {

    protected Context context;
    protected RolloutFlow flow;
    protected int viewResourceId;
    protected LayoutInflater inflater;

    public FlowAdapter(Context context, RolloutFlow flow, int viewResourceId) {
        this.context = context;
        this.flow = flow;
        this.flow.setOnStepCompleteListener(new RolloutFlow.OnStepCompleteListener() {
            @Override
            public void stepComplete(RolloutStep step) {
                Log.i(AuralisAgent.TAG, "step complete");
                notifyDataSetChanged();
            }
        });
        this.viewResourceId = viewResourceId;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, viewResourceId);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        CheckedTextView text;


        // A recycled row is reused as it is; a new one is inflated only when the list has none to
        // give.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }

        try {
            // The layout's root view must itself be a CheckedTextView, or the cast turns into the
            // IllegalStateException below.
            text = (CheckedTextView) convertView;
        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        text.setSelected(true);

        // The parent must be a ListView, because the checked state lives in the list rather than
        // in the row. Whether the mark shows therefore depends on the list's choice mode.
        final ListView listView = (ListView)parent;
        listView.requestFocus();
        // This runs for every row that is bound, so the list's selection ends up on the last row
        // drawn.
        listView.setSelection(position);

        final RolloutStep step = getItem(position);

        if (step.isCompleted()) {
            listView.setItemChecked(position, true);
        } else {
            listView.setItemChecked(position, false);
        }

        // The step name must match a string resource exactly, such as rollout_step_license. A
        // missing one gives identifier 0, and getString then throws Resources.NotFoundException.
        int resourceId = context.getResources().getIdentifier(step.getName(), "string", context.getPackageName());
        text.setText(context.getResources().getString(resourceId));

        return convertView;
    }

    /**
     * Rows are shown only as progress, so none of them accepts clicks or selection.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.flow.getSteps().size();
    }

    @Override
    public RolloutStep getItem(int position) {
        return this.flow.getSteps().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

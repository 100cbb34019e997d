/*
 * Shows a list of Operation records in a RecyclerView, one item_caution_operation row each, with
 * the type label colored by kind. The adapter reads the list it was given on every bind and count,
 * and updateData refills that same list in place before asking the view to redraw every row.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Operation;
import com.almerix.audace.colis_assurance.colis_assurance.R;

import java.util.List;

public class CautionOperationAdapter extends RecyclerView.Adapter<CautionOperationAdapter.OperationViewHolder> {

    /**
     * Held by reference, not copied: updateData clears and refills this very list, so the caller
     * that passed it to the constructor sees the same contents change.
     */
    private List<Operation> operationList;

    public CautionOperationAdapter(List<Operation> operationList) {
        this.operationList = operationList;
    }

    @NonNull
    @Override
    public OperationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_caution_operation, parent, false);
        return new OperationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OperationViewHolder holder, int position) {
        Operation operation = operationList.get(position);

        // Bind data to views
        holder.titleTextView.setText(operation.getTitle());
        holder.montantTextView.setText(operation.getMontant());
        holder.typeTextView.setText(operation.getType());
        holder.date.setText("Date: " + operation.getDate());
        holder.iconImageView.setImageResource(operation.getIconResId());

        // Apply custom colors based on the operation type
        if ("Dépôt".equals(operation.getType())) {
            // The match is exact and case-sensitive, and a null type fails it without throwing
            // because the literal is the receiver; every other type, null included, is colored
            // red.
            holder.typeTextView.setTextColor(holder.itemView.getContext().getResources().getColor(android.R.color.holo_green_dark));
        } else {
            holder.typeTextView.setTextColor(holder.itemView.getContext().getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    @Override
    public int getItemCount() {
        return operationList.size();
    }

    // Update RecyclerView data
    public void updateData(List<Operation> newOperationList) {
        // Clearing before adding leaves the list holding only the new operations;
        // notifyDataSetChanged then rebinds every visible row, since no finer change is reported.
        operationList.clear();
        operationList.addAll(newOperationList);
        notifyDataSetChanged();
    }

    public static class OperationViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;
        private TextView montantTextView;
        private TextView typeTextView;
        private TextView date;
        private ImageView iconImageView;

        public OperationViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.operation_title);
            montantTextView = itemView.findViewById(R.id.operation_montant);
            typeTextView = itemView.findViewById(R.id.operation_type);
            date = itemView.findViewById(R.id.operation_date);
            iconImageView = itemView.findViewById(R.id.course_icon);
        }
    }
}

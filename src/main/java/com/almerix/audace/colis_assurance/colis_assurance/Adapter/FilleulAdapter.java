/*
 * Lists referred users from FilleulEntity rows with their formatted phone and number of completed
 * courses, and opens DetailsFilleulesActivity for the tapped one. The list starts empty and is
 * replaced as a whole by setFilleuls.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.DetailsFilleulesActivity;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.UtilsFunction;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.FilleulEntity;

import java.util.ArrayList;
import java.util.List;

public class FilleulAdapter extends RecyclerView.Adapter<FilleulAdapter.FilleulViewHolder> {

    private List<FilleulEntity> filleulList = new ArrayList<>();

    @Override
    public FilleulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filleul, parent, false);
        return new FilleulViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilleulViewHolder holder, int position) {
        FilleulEntity filleul = filleulList.get(position);

        holder.phoneNumber.setText(UtilsFunction.formatPhoneNumber(filleul.tel));
        // String.valueOf is needed because setText with an int would be read as a string resource
        // id.
        holder.count_course.setText(String.valueOf(filleul.courses_realisees));

        // A new listener is set on every bind, capturing this row's entity, so a recycled row
        // opens the entity it currently shows.
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, DetailsFilleulesActivity.class);
            intent.putExtra("filleulId", filleul.id);
            // The details screen gets the id plus name and prenom joined by one space.
            intent.putExtra("filleulName", filleul.name + " " + filleul.prenom);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return filleulList.size();
    }

    /**
     * Keeps the caller's list itself, not a copy, and rebinds every row.
     */
    public void setFilleuls(List<FilleulEntity> filleuls) {
        this.filleulList = filleuls;
        notifyDataSetChanged();
    }

    public static class FilleulViewHolder extends RecyclerView.ViewHolder {
        ImageView personIcon;
        TextView phoneNumber;
        TextView count_course;

        public FilleulViewHolder(View itemView) {
            super(itemView);
            personIcon = itemView.findViewById(R.id.person_icon);
            // The formatted phone number is written into the view found under the first_name id.
            phoneNumber = itemView.findViewById(R.id.first_name);
            count_course = itemView.findViewById(R.id.count_course);
        }
    }
}

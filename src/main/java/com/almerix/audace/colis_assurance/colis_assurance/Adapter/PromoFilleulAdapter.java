/*
 * Feeds a RecyclerView with one row per PromoFilleulEntity, inflating item_promo_filleul and
 * filling its five text fields at bind time. The adapter keeps the caller's list by reference, and
 * setPromoFilleuls swaps in a new list and redraws every row, so a freshly loaded page replaces
 * what is shown instead of extending it.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.PromoFilleulEntity;

import java.util.List;
import java.util.Locale;

public class PromoFilleulAdapter extends RecyclerView.Adapter<PromoFilleulAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, and it must be non-null before the first layout pass, since
     * getItemCount calls size on it.
     */
    private List<PromoFilleulEntity> promoFilleulList;

    public PromoFilleulAdapter(List<PromoFilleulEntity> promoFilleulList) {
        this.promoFilleulList = promoFilleulList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_filleul, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        PromoFilleulEntity filleul = promoFilleulList.get(position);

        // Name and last name are joined with a single space, and a null field prints as the text
        // null.
        holder.tvFilleulName.setText(String.format("%s %s", filleul.name, filleul.lastName));
        holder.tvFilleulPhone.setText(filleul.tel);
        holder.tvCoursesCount.setText(String.format(Locale.getDefault(), "%d Livraison(s)", filleul.courses_realisees));
        // The %.0f pattern rounds half up to a whole number, so 1250.5 shows as 1251 FCFA. It
        // accepts only floating-point or BigDecimal values, so an integer field here would throw
        // when the row binds.
        holder.tvCommissionsAmount.setText(String.format(Locale.getDefault(), "%.0f FCFA", filleul.commissions_rapportees_par_ce_filleul));
        holder.tvJoinedAt.setText(String.format("Inscrit le : %s", filleul.joined_at));
    }

    @Override
    public int getItemCount() {
        return promoFilleulList.size();
    }

    public void setPromoFilleuls(List<PromoFilleulEntity> newList) {
        // Every visible row is rebound because the old and new lists are never compared.
        this.promoFilleulList = newList;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFilleulName;
        TextView tvFilleulPhone;
        TextView tvCoursesCount;
        TextView tvCommissionsAmount;
        TextView tvJoinedAt;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Views are looked up once per inflated row, so onBindViewHolder only sets text and
            // does no searching.
            tvFilleulName = itemView.findViewById(R.id.tv_filleul_name);
            tvFilleulPhone = itemView.findViewById(R.id.tv_filleul_phone);
            tvCoursesCount = itemView.findViewById(R.id.tv_courses_count);
            tvCommissionsAmount = itemView.findViewById(R.id.tv_commissions_amount);
            tvJoinedAt = itemView.findViewById(R.id.tv_joined_at);
        }
    }
}

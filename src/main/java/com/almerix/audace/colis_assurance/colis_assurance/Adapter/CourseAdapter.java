/*
 * Lists deliveries stored as LivraisonEntity rows, converting each one to a Livraison model at
 * bind time to fill its title, sender phone, status label and picture. Tapping a row converts the
 * entity again and opens a CourseBottomSheetFragment with that model as its argument. The context
 * given to the constructor is used for strings, colors and Glide, and also as the host activity of
 * the bottom sheet, so it has to be an AppCompatActivity.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Fragment.CourseBottomSheetFragment;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.DataConverter;
import com.almerix.audace.colis_assurance.colis_assurance.Utils.UtilsFunction;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.TimerPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    private final Context context;
    /**
     * Starts empty so getItemCount returns zero before setLivraisons is first called; after that
     * it points at the caller's list, not a copy.
     */
    private List<LivraisonEntity> courseList = new ArrayList<>();
    private final TimerPreferencesManager timerManager;

    public CourseAdapter(Context ctx) {
        context = ctx;
        timerManager = new TimerPreferencesManager(context);
    }

    /**
     * Swaps in the caller's list as is and rebinds every row, since no finer change is reported.
     */
    public void setLivraisons(List<LivraisonEntity> livraisons) {
        this.courseList = livraisons;
        notifyDataSetChanged();
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_course, parent, false);
        return new CourseViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position) {
        LivraisonEntity courseEntity = courseList.get(position);
        Livraison course = DataConverter.convertEntityToModel(courseEntity);

        // When the delivery has no colis, the title is just "Livraison " with an empty code.
        holder.courseTitle.setText("Livraison " + (course.getColis() != null ? course.getColis().getCode() : ""));

        if (course.getExpediteur() != null) {
            String formattedPhone = UtilsFunction.formatPhoneNumber(course.getExpediteur().getPhone());
            holder.courseDescription.setText(context.getString(R.string.expediteur_phone, formattedPhone));
        } else {
            holder.courseDescription.setText("");
        }

        // Status codes 0 to 3 map to waiting, in progress, finished and cancelled, each with its
        // color; any other value sets neither text nor color, so the row keeps whatever the view
        // already showed.
        int statut = course.getStatut();
        if (statut == 0) {
            holder.courseStatus.setText("En attente");
            holder.courseStatus.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
        } else if (statut == 1) {
            holder.courseStatus.setText("En cours");
            holder.courseStatus.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
        } else if (statut == 2) {
            holder.courseStatus.setText("Terminer");
            holder.courseStatus.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else if (statut == 3) {
            holder.courseStatus.setText("Annuler");
            holder.courseStatus.setTextColor(ContextCompat.getColor(context, R.color.redColorDark2));
        }

        // Charger image
        if (course.getColis() != null &&
                course.getColis().getPicture1() != null &&
                !course.getColis().getPicture1().trim().isEmpty()) {

            // picture1 holds a path relative to the storage base, so it is appended to
            // Apis.BASE_URL_STORAGE; a missing or blank path takes the else branch instead.
            String fullUrl = Apis.BASE_URL_STORAGE + course.getColis().getPicture1();
            System.out.println("Path Picture : " + fullUrl);

            Glide.with(context).load(fullUrl).centerCrop().into(holder.courseIcon);
        } else {
            // A recycled row drops the previous delivery's picture and shows the layout's icon.
            Glide.with(context).clear(holder.courseIcon);
            // Set after the Glide clear, so a pending load from an earlier bind of this recycled
            // view cannot overwrite the gallery icon.
            holder.courseIcon.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    public static class CourseViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView courseIcon;
        TextView courseTitle;
        TextView courseDescription;
        TextView courseStatus;

        public CourseViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            courseIcon = itemView.findViewById(R.id.course_icon);
            courseTitle = itemView.findViewById(R.id.course_title);
            courseDescription = itemView.findViewById(R.id.operation_montant);
            courseStatus = itemView.findViewById(R.id.operation_type);

            // The listener is set once per holder, so it looks up the current position and adapter
            // at tap time rather than capturing the item bound when the holder was created.
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed before the next
                // layout, so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return;

                CourseAdapter adapter = (CourseAdapter) getBindingAdapter();
                if (adapter == null) return;

                LivraisonEntity courseEntity = adapter.courseList.get(position);
                Livraison course = DataConverter.convertEntityToModel(courseEntity);

                Bundle bundle = new Bundle();
                // The model travels under the key course, so Livraison has to be Serializable for
                // putSerializable to accept it.
                bundle.putSerializable("course", course);

                CourseBottomSheetFragment bottomSheet = new CourseBottomSheetFragment();
                bottomSheet.setArguments(bundle);
                // The cast assumes the context passed to the adapter constructor is an
                // AppCompatActivity; any other context fails here with a ClassCastException.
                bottomSheet.show(((AppCompatActivity) context)
                        .getSupportFragmentManager(), bottomSheet.getTag());
            });
        }
    }
}

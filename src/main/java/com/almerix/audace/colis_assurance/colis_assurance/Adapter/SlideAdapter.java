/*
 * Displays a fixed sequence of SlideItem slides, one page per item, each inflated from
 * welcome_slide_layout. onBindViewHolder picks the item by position, and the holder's bind fills
 * the title, subtitle and image from the resource ids the item carries.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.SlideItem;

import java.util.List;

public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {

    /**
     * The list is final and set once, so the slide set cannot be swapped after construction, and
     * the adapter never signals changes.
     */
    private final List<SlideItem> slideItems;

    public SlideAdapter(List<SlideItem> slideItems) {
        this.slideItems = slideItems;
    }

    @NonNull
    @Override
    public SlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.welcome_slide_layout, parent, false);
        return new SlideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlideViewHolder holder, int position) {
        SlideItem currentItem = slideItems.get(position);
        holder.bind(currentItem);
    }

    @Override
    public int getItemCount() {
        return slideItems.size();
    }

    static class SlideViewHolder extends RecyclerView.ViewHolder {
        private final TextView textTitle;
        private final TextView textSubtitle;
        private final ImageView imageSlide;

        SlideViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.slideTitle);
            textSubtitle = itemView.findViewById(R.id.slideSubtitle);
            imageSlide = itemView.findViewById(R.id.slideImage);
        }

        /**
         * Each getter must return a valid resource id, because setText with an id that resolves to
         * no string throws Resources.NotFoundException when the slide binds.
         */
        void bind(SlideItem slideItem) {
            textTitle.setText(slideItem.getTitleResId());
            textSubtitle.setText(slideItem.getSubtitleResId());
            imageSlide.setImageResource(slideItem.getImageResId());
        }
    }
}

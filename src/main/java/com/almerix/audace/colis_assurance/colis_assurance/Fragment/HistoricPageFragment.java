/*
 * Lists the historic deliveries from the activity-shared CourseViewModel, with the same
 * empty-state toggling as the active list but no button to add a course. The adapter and the view
 * model are made once in onCreate. onCreateView binds the views and only then registers the
 * observer on the view's lifecycle, because the observer changes those views.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.CourseAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.CourseViewModel;

public class HistoricPageFragment extends Fragment {

    private RecyclerView recyclerViewCourses;
    private CourseAdapter courseAdapter;
    private CourseViewModel courseViewModel;
    private ImageView emptyImageView;
    private TextView emptyTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so inside the same activity this is the same CourseViewModel
        // instance that CoursePageFragment uses.
        courseViewModel = new ViewModelProvider(requireActivity()).get(CourseViewModel.class);
        // A separate adapter instance, so this list's items are held apart from the active-course
        // list.
        courseAdapter = new CourseAdapter(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historic_page, container, false);

        initializeViews(view);
        setupObservers();

        return view;
    }

    private void initializeViews(View view) {
        recyclerViewCourses = view.findViewById(R.id.recyclerViewCourses);
        // A vertical LinearLayoutManager is required; without a layout manager, RecyclerView shows
        // no rows.
        recyclerViewCourses.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewCourses.setAdapter(courseAdapter);

        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyTextView = view.findViewById(R.id.emptyTextView);
    }

    /**
     * Registered with getViewLifecycleOwner, so the observer is dropped when the view is destroyed
     * and no stale views are updated; it runs after initializeViews because checkEmpty uses the
     * bound views.
     */
    private void setupObservers() {
        // Observer les livraisons historiques via le ViewModel
        courseViewModel.getHistoricLivraisons().observe(getViewLifecycleOwner(), livraisons -> {
            // Mettre à jour l'adaptateur avec le nouveau jeu de données
            courseAdapter.setLivraisons(livraisons);

            // Vérifier l'état vide après la mise à jour
            checkEmpty();
        });
    }

    private void checkEmpty() {
        // An adapter count of 0 shows the image and text and hides the list; a count of 5 hides
        // both and shows the list.
        boolean isEmpty = courseAdapter.getItemCount() == 0;
        // Afficher un message si la liste est vide
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The image follows the same flag as the text, so the two empty-state views always appear
        // together.
        emptyImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerViewCourses.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}

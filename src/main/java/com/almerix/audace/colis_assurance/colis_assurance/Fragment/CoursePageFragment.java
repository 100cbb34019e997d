/*
 * Shows the active deliveries from a CourseViewModel shared with the host activity in a list, and
 * opens NewCourseActivity from a floating button. Each time the list changes, an empty-state image
 * and text are toggled. onCreate builds the view model and adapter once per fragment instance.
 * onCreateView binds the views before it subscribes, so the observer only ever touches views that
 * already exist.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Intent;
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
import com.almerix.audace.colis_assurance.colis_assurance.NewCourseActivity;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.CourseViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CoursePageFragment extends Fragment {

    private RecyclerView recyclerViewCourses;
    private CourseAdapter courseAdapter;
    private CourseViewModel courseViewModel;
    private FloatingActionButton floatingActionButton;
    private ImageView emptyImageView;
    private TextView emptyTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the provider to requireActivity() means any other fragment of the same activity
        // that asks for CourseViewModel gets this same instance, as HistoricPageFragment does.
        courseViewModel = new ViewModelProvider(requireActivity()).get(CourseViewModel.class);
        // The adapter is made in onCreate, not onCreateView, so it outlives a destroyed view and
        // is attached again to the recreated RecyclerView.
        courseAdapter = new CourseAdapter(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_page, container, false);

        initializeViews(view);
        setupObservers();

        return view;
    }

    private void initializeViews(View view) {
        recyclerViewCourses = view.findViewById(R.id.recyclerViewCourses);
        recyclerViewCourses.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewCourses.setAdapter(courseAdapter);

        floatingActionButton = view.findViewById(R.id.fab);

        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyTextView = view.findViewById(R.id.emptyTextView);

        // No result is awaited from NewCourseActivity; the list changes only through the observer
        // below.
        floatingActionButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), NewCourseActivity.class);
            startActivity(intent);
        });
    }

    private void setupObservers() {
        // getViewLifecycleOwner ties the subscription to the view, so it is removed when the view
        // is destroyed and each recreated view registers exactly one fresh observer.
        courseViewModel.getActiveLivraisons().observe(getViewLifecycleOwner(), livraisons -> {
            courseAdapter.setLivraisons(livraisons);
            // Must follow setLivraisons, because checkEmpty reads the adapter's item count.
            checkEmpty();
        });
    }

    private void checkEmpty() {
        // With a count of 0, the text and image become VISIBLE and the list GONE; with a count of
        // 3 it is the reverse. GONE also frees the space in the layout.
        boolean isEmpty = courseAdapter.getItemCount() == 0;
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        emptyImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerViewCourses.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}

/*
 * Shows the courses of one filleul in a pull-to-refresh list. onCreate reads the filleul id from
 * the launching intent and builds a FilleulCourseViewModel for it through ViewModelFactory. It
 * then wires the views, the adapter and a LiveData observer, and starts the first load. The first
 * load and every swipe go through refreshLivraisons, which turns on the spinner and asks the view
 * model to refetch using the token stored in SharedPreferencesHelper. Each emitted list turns the
 * spinner off, fills CourseAdapter and switches between the list and the empty-state views.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.almerix.audace.colis_assurance.colis_assurance.Adapter.CourseAdapter;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.FilleulCourseViewModel;
import com.almerix.audace.colis_assurance.colis_assurance.viewModel.ViewModelFactory;

public class DetailsFilleulesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CourseAdapter courseAdapter;
    private TextView emptyTextView, title;
    private ImageView emptyImageView, backButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    private int filleulId;
    private SharedPreferencesHelper currentUser;
    private FilleulCourseViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_filleules);

        // getIntExtra falls back to 0 when the extra is missing, so id 0 is then passed to both
        // the factory and every refresh call.
        filleulId = getIntent().getIntExtra("filleulId", 0);
        String filleulName = getIntent().getStringExtra("filleulName");

        currentUser = new SharedPreferencesHelper(this);

        ViewModelFactory factory = new ViewModelFactory(getApplication(), filleulId);

        // The provider is scoped to this activity, so a configuration change gets the same view
        // model back and the factory is only used when none exists yet.
        viewModel = new ViewModelProvider(this, factory).get(FilleulCourseViewModel.class);

        // initViews must run before setupRecyclerView, observeViewModel and refreshLivraisons,
        // because all three use the view fields it assigns.
        initViews();
        title.setText("Courses de Filleul ");
        setupRecyclerView();
        observeViewModel();

        refreshLivraisons();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerViewCourses);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyImageView = findViewById(R.id.emptyImageView);
        title = findViewById(R.id.title);
        backButton = findViewById(R.id.backButton);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        backButton.setOnClickListener(v -> finish());

        swipeRefreshLayout.setOnRefreshListener(this::refreshLivraisons);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        courseAdapter = new CourseAdapter(this);
        recyclerView.setAdapter(courseAdapter);
    }

    private void observeViewModel() {
        viewModel.getFilleulLivraisons().observe(this, livraisons -> {
            // The spinner is stopped on every emission, including a null one, so a failed load
            // does not leave it spinning.
            swipeRefreshLayout.setRefreshing(false);

            // A null emission keeps the previous list and the previous empty-state visibility
            // unchanged.
            if (livraisons != null) {
                courseAdapter.setLivraisons(livraisons);
                checkEmpty();
            }
        });
    }

    private void refreshLivraisons() {
        swipeRefreshLayout.setRefreshing(true);
        viewModel.refreshData(currentUser.getToken(), filleulId);
    }

    private void checkEmpty() {
        // The count is read after setLivraisons, so it reflects the new list; an empty list shows
        // the text and image and hides the RecyclerView.
        boolean isEmpty = courseAdapter.getItemCount() == 0;
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        emptyImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}

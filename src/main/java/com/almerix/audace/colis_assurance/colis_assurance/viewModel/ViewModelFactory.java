/*
 * Builds a FilleulCourseViewModel for ViewModelProvider, passing the application and a filleul id
 * fixed when the factory is made.
 */
package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Fabrique du FilleulCourseViewModel, qui prend l'id du filleul en plus de l'application.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;
    /**
     * Fixed at construction; a provider that already holds this view model for its owner returns
     * the existing one and never sees a new id.
     */
    private final int filleulId;

    public ViewModelFactory(Application application, int filleulId) {
        this.application = application;
        this.filleulId = filleulId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype such as ViewModel itself; any unrelated class
        // falls through to the exception.
        if (modelClass.isAssignableFrom(FilleulCourseViewModel.class)) {
            return (T) new FilleulCourseViewModel(application, filleulId);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}

package com.almerix.audace.colis_assurance.colis_assurance.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;

import java.util.ArrayList;
import java.util.List;

public class CoursePageViewModel extends ViewModel {
    /**
     * The list starts empty, never null, so isDataLoaded and hasData stay false until a non-empty
     * list is set.
     */
    private final MutableLiveData<List<Livraison>> courseListLiveData = new MutableLiveData<>(new ArrayList<>());
    private boolean isInitialDataLoaded = false;

    // Getter pour obtenir la liste des livraisons
    public LiveData<List<Livraison>> getCourseList() {
        return courseListLiveData;
    }

    // Getter et Setter pour gérer l'état de chargement initial
    public boolean isInitialDataLoaded() {
        return isInitialDataLoaded;
    }

    public void setInitialDataLoaded(boolean initialDataLoaded) {
        isInitialDataLoaded = initialDataLoaded;
    }

    // Vérifier si les données sont déjà chargées
    public boolean isDataLoaded() {
        List<Livraison> courses = courseListLiveData.getValue();
        return courses != null && !courses.isEmpty();
    }

    // Mettre à jour la liste des livraisons
    public void updateCourseList(List<Livraison> courseList) {
        // setValue must run on the main thread. This does the same as setCourseList.
        courseListLiveData.setValue(courseList);
    }

    // Ajouter des livraisons à la liste existante
    public void addCourses(List<Livraison> newCourses) {
        // The current list is changed in place and then set again so that observers are notified.
        // A null newCourses throws.
        List<Livraison> currentCourses = courseListLiveData.getValue();
        if (currentCourses == null) {
            currentCourses = new ArrayList<>();
        }
        currentCourses.addAll(newCourses);
        courseListLiveData.setValue(currentCourses);
    }

    // Marquer les données comme à recharger
    public void refreshCourseList() {
        // Déclencher un rechargement
        isInitialDataLoaded = false;
    }

    // Mettre à jour la liste des livraisons
    public void setCourseList(List<Livraison> courseList) {
        courseListLiveData.setValue(courseList);
    }

    // Vérifier si la liste contient des données
    public boolean hasData() {
        List<Livraison> data = courseListLiveData.getValue();
        // This is the same check as isDataLoaded.
        return data != null && !data.isEmpty();
    }


}

/*
 * Moves focus across six one-character OTP boxes: typing a character jumps to the next box, and
 * clearing a box jumps back. Each instance acts for the box whose id matches view. The shared
 * array must list box1 to box6 at indices 0 to 5.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.almerix.audace.colis_assurance.colis_assurance.R;

public class GenericTextWatcher implements TextWatcher {
    private final EditText[] editText;
    private View view;

    public GenericTextWatcher(View view, EditText[] editText) {
        this.editText = editText;
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only lengths 0 and 1 move focus, so pasting several characters leaves focus where it is.
        // A view whose id matches none of the six boxes does nothing. For box3, entering 7 focuses
        // editText[3] (box4), and clearing it focuses editText[1] (box2).
        String text = s.toString();
        int viewId = view.getId();

        // The first box has no earlier box, so clearing it keeps focus here.
        if (viewId == R.id.otp_edit_box1) {
            if (text.length() == 1) {
                editText[1].requestFocus();
            }
        } else if (viewId == R.id.otp_edit_box2) {
            if (text.length() == 1) {
                editText[2].requestFocus();
            } else if (text.isEmpty()) {
                editText[0].requestFocus();
            }
        } else if (viewId == R.id.otp_edit_box3) {
            if (text.length() == 1) {
                editText[3].requestFocus();
            } else if (text.isEmpty()) {
                editText[1].requestFocus();
            }
        } else if (viewId == R.id.otp_edit_box4) {
            if (text.length() == 1) {
                editText[4].requestFocus();
            } else if (text.isEmpty()) {
                editText[2].requestFocus();
            }
        } else if (viewId == R.id.otp_edit_box5) {
            if (text.length() == 1) {
                editText[5].requestFocus();
            } else if (text.isEmpty()) {
                editText[3].requestFocus();
            }
        } else if (viewId == R.id.otp_edit_box6) {
            // The last box has no next box, so a typed digit keeps focus here.
            if (text.isEmpty()) {
                editText[4].requestFocus();
            }
        }
    }}

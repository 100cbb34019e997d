/*
 * Shows Material dialogs with one call each: a two-button confirmation, a one-button info dialog,
 * and an error dialog with a tinted alert icon and a custom message layout. Each method builds and
 * shows its dialog at once, so the context must be able to host a window, such as an Activity.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogUtils {

    public static void showConfirmationDialog(
            Context context,
            String title,
            String message,
            String positiveButtonText,
            DialogInterface.OnClickListener positiveClickListener,
            String negativeButtonText,
            DialogInterface.OnClickListener negativeClickListener
            ) {
        // A null listener still gives a button, which just closes the dialog when tapped.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, positiveClickListener)
                .setNegativeButton(negativeButtonText, negativeClickListener)
                .show();
    }

    public static void showInfoDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener clickListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, clickListener)
                .show();
    }

    public static void showErrorDialog(Context context, String message, String buttonText) {
        // The icon is tinted only if it loads; when it is null, the dialog simply shows no icon.
        Drawable customIcon = ContextCompat.getDrawable(context, R.drawable.ic_dialog_alert);
        if (customIcon != null) {
            customIcon.setTint(ContextCompat.getColor(context, R.color.redColorDark2));
        }

        // Inflated with no parent, so the root's layout params are ignored. The layout must
        // contain a TextView with id dialogMessage, or the next lines throw.
        View customDialogLayout = LayoutInflater.from(context).inflate(R.layout.custom_error_dialog, null);

        TextView dialogMessage = customDialogLayout.findViewById(R.id.dialogMessage);
        dialogMessage.setText(message);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // A null button text falls back to OK.
        builder.setView(customDialogLayout)
                .setIcon(customIcon)
                .setPositiveButton(buttonText != null ? buttonText : "OK", (dialog, which) -> {
                    dialog.dismiss();
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Delegates with OK as the button text.
     */
    public static void showErrorDialog(Context context, String message) {
        showErrorDialog(context, message, "OK");
    }
}

/*
 * Checks every field of every nested class of R against the resource table at runtime. Names
 * listed in NO_RESOURCE become type/name keys and must resolve to no identifier. Every other field
 * must hold an id whose package, type and entry name map back to exactly that field. All fields
 * must be non-final, and both group counts are fixed, so adding or removing a resource or a field
 * without updating NO_RESOURCE or the expected 230 makes the test fail.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-kept R against the resource table that the build linked (src/main/res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
public class HandKeptRTest {
    private static final String PKG = "com.almerix.audace.colis_assurance.colis_assurance";

    /** Fields of the hand-kept R that no job uses: no resource is defined for them. */
    private static final String[] NO_RESOURCE = {
        "color: ic_launcher_background",
        "drawable: background_gradient baseline_add_24 bg_authentication bg_img3 bg_img_1 bg_img_2"
                + " bottom_notification_background bouton_partager burkina_faso circle_shape degrade_fix_height_blue"
                + " error_background footer_shape green_gradiant_color groups_24dp_007aff_fill0_wght400_grad0_opsz24"
                + " ic_add_photo_profile ic_arrow_back_white ic_courses ic_edit ic_launcher_background"
                + " ic_launcher_foreground ic_moov_money ic_person ic_phone ic_profile ic_whatsapp icon_colis_assurance"
                + " indicator_active indicator_inactive input_background ligdicash login_bg logo_colis_assuarance"
                + " logo_colis_assuarance_share monitoring_24dp_ff0000_fill0_wght400_grad0_opsz24 more_vert otpeditext"
                + " progress_bar rounded_circle_with_border rounded_dialog_background shape_footer_1 shape_footer_blue"
                + " top_rounded_card",
        "id: appBarLayout cardView1 cardView2 centeredText colis_section_destinataire colis_section_label"
                + " country_code country_flag ecommercant_current_balance expediteur_section_label floatingCard"
                + " footer_content footer_header footer_shape fragment_for_dark frameLayout imageCard"
                + " linearLayoutContent linearLayoutOtp logoImage logo_image main option_whatsapp"
                + " parrain_current_balance parrainage_head phone_input_container phone_layout picture_grid"
                + " picture_label profil_infos profilePictureCard promo_info_layout promo_parrainage_header"
                + " referral_content tabLayout topCard trackingLayout",
        "mipmap: ic_launcher ic_launcher_foreground ic_launcher_round",
        "string: confiance gcm_defaultSenderId google_api_key google_app_id google_crash_reporting_api_key"
                + " google_storage_bucket hello_blank_fragment historique project_id s_curit"
                + " vous_serez_redirig_vers_whatsapp_pour_discuter_avec_notre_quipe_qui_proc_dera_au_d_p_t_de_votre_caution",
        "style: ActiveHintTextStyle Base_Theme_ColisAssurance CustomTabLayout PrefixTextAppearance"
                + " PrimaryButtonStyle ProgressBar SecondaryButtonStyle Theme_App_Transparent ToolbarStyle"
                + " ToolbarTitleText",
        "xml: backup_rules data_extraction_rules",
    };

    @Test
    public void everyHandKeptIdIsItsOwnResource() throws Exception {
        Set<String> noResource = new HashSet<>();
        for (String line : NO_RESOURCE) {
            // parts[0] is the type and parts[1] the names; a line without ": " would throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = line.split(": ");
            for (String name : parts[1].split(" ")) {
                // Keys take the form type/name, for example drawable/ic_edit, matching the keys
                // built from R's nested class names below.
                noResource.add(parts[0] + "/" + name);
            }
        }
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int pinned = 0;
        int without = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String key = type.getSimpleName() + "/" + field.getName();
                // javac inlines a static final int initialised with a constant into the code that
                // uses it; a non-final field is read at runtime instead.
                assertFalse(key + " must not be final", Modifier.isFinal(field.getModifiers()));
                if (noResource.contains(key)) {
                    // a style field Foo_Bar names the resource Foo.Bar
                    assertEquals(key, 0, res.getIdentifier(field.getName().replace('_', '.'), type.getSimpleName(), PKG));
                    // The name must be unknown both with dots and as written, so
                    // Theme_App_Transparent is checked as Theme.App.Transparent and as
                    // Theme_App_Transparent.
                    assertEquals(key, 0, res.getIdentifier(field.getName(), type.getSimpleName(), PKG));
                    without++;
                    continue;
                }
                // The target is null because the fields are static.
                int id = field.getInt(null);
                // The actual value rebuilds package:type/name from the id, turning dots in entry
                // names back into underscores so that a dotted style compares equal to its field.
                // On failure the message shows the id as eight hex digits.
                assertEquals(String.format("%s = 0x%08x", key, id), PKG + ":" + key,
                        res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
                                + res.getResourceEntryName(id).replace('.', '_'));
                pinned++;
            }
        }
        // Every listed name must exist as a field; a stale entry leaves without smaller than the
        // set, and a name listed twice counts only once in the set.
        assertEquals(noResource.size(), without);
        // Exactly 230 fields resolve to resources; any added or removed resource changes this
        // count.
        assertEquals(230, pinned);
    }
}

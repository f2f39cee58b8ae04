/*
 * Robolectric test that starts PhotoActivity with a generated blank PNG and JSON tag lists, then
 * drives the tag input and the chip group as a user would, and finally reads the JSON tags the
 * activity hands back when back is pressed. The helper await polls the main looper while image
 * loading and suggestion filtering run asynchronously. The helper enter types text and presses
 * Done. The helper chips turns the chip group into a comparable string.
 */
package com.tordera.diabetesconnect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.widgets.phototag.PhotoTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Tries up to 500 times, sleeping 20 ms of real time and then advancing the main looper by 20
     * ms, so it gives up after about 10 seconds. The final assertion fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void enter(AutoCompleteTextView input, String text) {
        // Text alone adds nothing; the tag is only taken when the Done editor action fires on the
        // next line.
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Joins each child's text with a trailing ';', so three chips give "A;B;C;" and an empty group
     * gives "". Every child must be a TextView, or the cast throws.
     */
    private static String chips(ViewGroup group) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            names.append(((TextView) group.getChildAt(i)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void showsPhotoWithTagsAndAddsAndRemovesTags() throws Exception {
        // A real 40x30 transparent PNG is written to the cache directory so the activity has an
        // actual file to decode into the ImageView.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("intent_extra_image", photo.getPath())
                .putExtra("intent_extra_image_tag", "[{\"id\":1,\"name\":\"Frühstück\"},{\"id\":3,\"name\":\"Abend\"}]")
                .putExtra("intent_extra_all_tags", "[{\"id\":1,\"name\":\"Frühstück\"},{\"id\":2,\"name\":\"Sport\"}]");
        Activity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().windowFocusChanged(true).get();
        ImageView image = (ImageView) activity.findViewById(R.id.photo_imageview);
        AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.tag_edittext);
        ViewGroup group = (ViewGroup) activity.findViewById(R.id.tag_group);

        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_sync_status).getVisibility());
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("Frühstück;Abend;", chips(group));

        enter(input, "   "); // a blank tag is refused
        // The trailing space is dropped, as the later expectation "Urlaub;" shows.
        enter(input, "Urlaub ");
        input.setText("Sp");
        await(() -> input.getAdapter().getCount() == 1); // the suggestions filtered to "Sport"
        input.showDropDown();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        await(() -> list.getChildCount() > 0);
        // Clicking the suggestion only fills the input with "Sport"; the Done action on the next
        // line turns it into a chip.
        list.performItemClick(list.getChildAt(0), 0, 0);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Frühstück;Abend;Urlaub;Sport;", chips(group));

        // Each click removes the chip it hits, and the next chip moves up to index 0, so three
        // clicks remove Frühstück, Abend and Urlaub in turn.
        group.getChildAt(0).performClick();
        group.getChildAt(0).performClick();
        group.getChildAt(0).performClick();
        assertEquals("Sport;", chips(group));
        // A re-entered tag goes back to the front of the group, before the remaining Sport chip.
        enter(input, "Abend");
        assertEquals("Abend;Sport;", chips(group));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The dirty flag is set because tags were added and removed.
        assertTrue(result.getBooleanExtra("intent_extra_is_dirty", false));
        List<PhotoTag> tags = new Gson().fromJson(result.getStringExtra("intent_extra_image_tag"),
                new TypeToken<List<PhotoTag>>() {}.getType());
        // Urlaub is missing because it was added and removed within the session. Frühstück stays
        // in the list, marked deleted, and is not dropped.
        assertEquals("[Frühstück, Abend, Sport]", tags.toString());
        assertTrue(tags.get(0).isDeleted());
        assertFalse(tags.get(1).isDeleted());
        // Sport was picked from the list of all tags, so it carries that list's id 2.
        assertEquals(Long.valueOf(2), tags.get(2).getId());
    }
}

/*
 * Lets the user view one photo and edit its list of tags, then returns the edited list to the
 * caller. All input arrives as intent extras: the photo path, the photo's tags and all known tags
 * as JSON lists, and a sync flag. Tags typed or picked from the suggestion dropdown are added to
 * imageTags, and tags deleted in the TagView are flagged deleted; both actions set dirty. Pressing
 * back or the save menu item writes imageTags and dirty into the launching intent and returns it
 * as RESULT_OK.
 */
package com.tordera.diabetesconnect.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.adapters.TagAdapter;
import com.tordera.diabetesconnect.android.widgets.phototag.PhotoTag;
import com.tordera.diabetesconnect.android.widgets.phototag.TagView;

import java.lang.reflect.Type;
import java.util.List;

public class PhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener,TextView.OnEditorActionListener,TagView.TagDeleteListener {

    private TagView tagView;
    private List<PhotoTag> imageTags;
    private List<PhotoTag> allTags;
    /**
     * Set by any delete and by adding a tag that was not already in imageTags. It is never cleared
     * and is returned to the caller.
     */
    private boolean dirty = false;
    /**
     * Gson needs the full generic type to rebuild the list with PhotoTag elements rather than
     * generic maps.
     */
    private Type tagListType = new TypeToken<List<PhotoTag>>() {}.getType();
    /**
     * The last suggestion picked from the dropdown. onEditorAction reuses this object when the
     * typed text matches its name, ignoring case.
     */
    private PhotoTag selectedTag;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        ImageView imageView = (ImageView) findViewById(R.id.photo_imageview);
        ImageView syncImage = (ImageView) findViewById(R.id.ic_sync_status);
        AutoCompleteTextView autoCompleteView = (AutoCompleteTextView) findViewById(R.id.tag_edittext);
        tagView = (TagView) findViewById(R.id.tag_group);

        autoCompleteView.setOnEditorActionListener(this);
        autoCompleteView.setOnItemClickListener(this);
        tagView.setOnTagDeleteListener(this);

        // loadImageTags needs tagView, which is assigned above. setupTagSuggestions fills allTags,
        // which onEditorAction later searches.
        loadImageTags();
        loadImage(imageView);
        updateSyncStatus(syncImage);
        setupTagSuggestions(autoCompleteView);

    }

    private void loadImageTags()
    {
        String tagSerialized = getIntent().getStringExtra("intent_extra_image_tag");
        imageTags = new Gson().fromJson(tagSerialized,tagListType);
        tagView.addTags(imageTags);
        // With an empty list the tag group keeps its layout visibility; it is switched on only
        // when there is at least one tag.
        if(!imageTags.isEmpty())
        {
            tagView.setVisibility(View.VISIBLE);
        }
    }

    private void loadImage(ImageView imageView)
    {
        photoPath = getIntent().getStringExtra("intent_extra_image");
        Glide.with(this)
                .load(photoPath)
                .into(imageView);
    }

    private void updateSyncStatus(ImageView image)
    {
        // A missing extra reads as false, so the not-synced icon is shown whenever the flag is
        // absent.
        boolean synced = getIntent().getBooleanExtra("intent_extra_sync_status",false);
        if(!synced){
            image.setVisibility(View.VISIBLE);
        }
    }

    private void setupTagSuggestions(AutoCompleteTextView autoCompleteView)
    {
        String tagListSerialized = getIntent().getStringExtra("intent_extra_all_tags");
        allTags = new Gson().fromJson(tagListSerialized,tagListType);

        TagAdapter tagAdapter = new TagAdapter(this,android.R.layout.simple_dropdown_item_1line,allTags);
        autoCompleteView.setAdapter(tagAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.speichern, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case R.id.action_save:
                saveResult();
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        saveResult();
        super.onBackPressed();
    }

    private void saveResult()
    {
        // The launching intent is reused as the result, so its other extras go back to the caller
        // as well. Deleted tags that have an id stay in the list with their deleted flag set.
        getIntent().putExtra("intent_extra_image_tag",new Gson().toJson(imageTags));
        getIntent().putExtra("intent_extra_is_dirty",dirty);
        setResult(Activity.RESULT_OK, getIntent());
    }

    /**
     * Callback for the tag delete operation.
     * Removes the tag from the view and marks it as deleted; a tag without id is also dropped from the list.
     * @param tag the tag to be deleted
     * @param pos the position of the tag
     */
    @Override
    public void onTagDelete(TagView view, PhotoTag tag, int pos) {
        // A tag without an id is dropped from imageTags entirely. A tag with an id stays in the
        // list, flagged deleted, so the caller still receives it.
        if(tag.getId() == null && imageTags.contains(tag))
        {
            imageTags.remove(tag);
        }
        view.removeTag(pos);
        tag.setDeleted(true);
        dirty = true;

    }


    /**
     * Callback on end editing action of the tag input field.
     * Adds the entered tag to the view.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action with non-empty text adds a tag. Returning false at the end leaves
        // the action unconsumed, so the default editor handling still runs.
        String tagText = v.getText().toString().trim();
        if(actionId == EditorInfo.IME_ACTION_DONE && !tagText.isEmpty()){
            v.setText("");
            PhotoTag newTag;

            // For example, the user picks "Breakfast" from the dropdown and confirms "breakfast":
            // the picked object is reused. Any other text builds a new PhotoTag.
            if(selectedTag != null && tagText.equalsIgnoreCase(selectedTag.getName()))
            {
                newTag = selectedTag;
            }
            else
            {
                newTag = new PhotoTag(tagText);
                if(allTags.contains(newTag)) // reuse the object loaded from the list
                {
                    newTag = allTags.get(allTags.indexOf(newTag));
                }
            }

            // Re-entering a tag that is already on the photo clears its deleted flag instead of
            // adding a duplicate; dirty is left unchanged here.
            if(imageTags.contains(newTag))
            {
                imageTags.get(imageTags.indexOf(newTag)).setDeleted(false);
                tagView.removeAllTags();
                tagView.addTags(imageTags);
            }
            else
            {
                imageTags.add(newTag);
                dirty = true;
                // The whole group is rebuilt from imageTags so the view order matches the list.
                tagView.removeAllTags();
                tagView.addTags(imageTags);
                if(!imageTags.isEmpty())
                {
                    if(tagView.getVisibility() != View.VISIBLE)
                    {
                        tagView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(tagView.getVisibility() == View.VISIBLE)
                    {
                        tagView.setVisibility(View.GONE);
                    }

                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so that onEditorAction can reuse this exact object when the text is
        // confirmed.
        selectedTag = (PhotoTag) parent.getAdapter().getItem(position);
        ((AppCompatTextView) view).setText(selectedTag.getName());
    }


}

/*
 * Lists the forms stored for one channel and opens a new-kast screen for the form the user taps.
 * onCreateView reads the channel id from the "channelserverid" argument before setupList loads the
 * forms through KastDatabase into a GalleryAdapter. Opening a form finds the channel's local row
 * through the form's version field and copies that channel's details into the launch intent.
 */
package com.telbeto.veritak.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.NewKastContentActivity;
import com.telbeto.veritak.adapters.GalleryAdapter;
import com.telbeto.veritak.core.database.KastDatabase;
import com.telbeto.veritak.models.FormFile;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class FormListFragment extends Fragment {
    private View rootView;
    private Context context;
    private ListView formList;
    private int position = 0;
    private long channelServerId = 0;
    private ArrayList<FormFile> forms;

    /**
     * Returns whatever getFormsForChannel gives for the id, with no further filtering.
     */
    private ArrayList<FormFile> loadForms(long channelServerId) {

        ArrayList<FormFile> forms;

        KastDatabase db = new KastDatabase(this.context);
        forms = db.getFormsForChannel(channelServerId);

        return forms;
    }

    private void setupList() {
        formList = (ListView) rootView.findViewById(R.id.lv_form_list);

        // Shown with the no-forms text whenever the adapter has no rows.
        IconTextView emptyView = (IconTextView) rootView.findViewById(R.id.emptyView);
        emptyView.setText(R.string.no_forms_available);

        bindAdapter();
        formList.setEmptyView(emptyView);

        formList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FormFile selectedForm = (FormFile) adapterView.getItemAtPosition(i);
                openForm(selectedForm);
            }
        });
    }

    /**
     * Builds the argument bundle for NewKastContentActivity: the form's version serves as the
     * server channel id and its source as the channel name, and the remaining channel fields come
     * from the subscribed-channel row for the matching local id.
     */
    private void openForm(FormFile selectedForm) {

        KastDatabase db = new KastDatabase(this.context);

        long localDBID = db.getLocalChannelId(selectedForm.version);
        Cursor cs = (new KastDatabase(this.context)).getSubscribedChannel(localDBID);

        Bundle channelArgs = new Bundle();

        Intent newKastIntent = new Intent(getActivity(), NewKastContentActivity.class);

        channelArgs.putString("channelName", selectedForm.source);
        channelArgs.putLong("serverChannelID", selectedForm.version);
        channelArgs.putLong("channelID", localDBID);
        channelArgs.putString("channelHandle", cs.getString(cs.getColumnIndexOrThrow("ChannelHandle")));
        channelArgs.putString("channelcategory", cs.getString(cs.getColumnIndexOrThrow("ChannelCategory")));
        channelArgs.putString("channelIconURL", cs.getString(cs.getColumnIndexOrThrow("ChannelLogo")));
        channelArgs.putInt("subscriberAuthType", cs.getInt(cs.getColumnIndexOrThrow("SubscriberAuthorType")));
        channelArgs.putInt("authorType", cs.getInt(cs.getColumnIndexOrThrow("AuthorType")));
        channelArgs.putInt("channelType", cs.getInt(cs.getColumnIndexOrThrow("ChannelType")));
        // Closed once every column has been copied; kastType is set to 1 afterwards.
        cs.close();
        channelArgs.putInt("kastType", 1);

        // The channel bundle travels nested under "intentparam", beside the form itself and the
        // isFormTab flag.
        newKastIntent.putExtra("intentparam", channelArgs);
        newKastIntent.putExtra("isFormTab", true);
        newKastIntent.putExtra("formItem", selectedForm);
        startActivity(newKastIntent);
    }

    /**
     * Stores the freshly loaded list in forms and binds a new GalleryAdapter for it on each call.
     */
    private void bindAdapter() {

        forms = loadForms(channelServerId);
        GalleryAdapter adapter = new GalleryAdapter(this.context, true, forms, null, this.channelServerId);
        formList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved for the database access in loadForms and openForm.
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form_list, container, false);

        // Both arguments default to 0 when absent; channelServerId must be set before setupList
        // loads the forms.
        position = getArguments().getInt("position", 0);
        channelServerId = getArguments().getLong("channelserverid", 0);
        setupList();
        return rootView;
    }
}

/*
 * Registration step F: lists the app roles (CheckableListAdapter) and switches to the chosen one
 * with the same role-switch request XmppMessageHandler.activateDefaultRole sends for a single
 * role. On StatusValue 1 the profile takes the role and its form, the role is stored as active,
 * step F completes and the screen closes; otherwise the server's StatusText is shown.
 */
package com.telbeto.veritak.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.CheckableListAdapter;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.AppRole;
import com.telbeto.veritak.models.ChoiceItem;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;

public class UserAppRoleChooserActivity extends ReceiverBaseActivity implements RequestCallback {
    ArrayList<AppRole> roles;
    CheckableListAdapter adapter;
    int selected = 0;
    boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_app_role_chooser);

        roles = new LocalDataStore(this).getAppRoles();
        ArrayList<ChoiceItem> items = new ArrayList<>();
        for (AppRole role : roles) {
            ChoiceItem item = new ChoiceItem();
            item.id = role.roleId;
            item.name = role.name;
            items.add(item);
        }
        adapter = new CheckableListAdapter(this, items);
        ListView list = (ListView) findViewById(R.id.uarc_roles);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                adapter.setSelection(position, view);
            }
        });

        findViewById(R.id.uarc_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!roles.isEmpty() && !requestInProgress)
                    switchRole(roles.get(selected).roleId);
            }
        });
    }

    void switchRole(long roleId) {
        requestInProgress = true;
        RequestParams params = new RequestParams();
        params.put("deviceid", LKApp.instance.session.deviceId);
        params.put("roleid", roleId);
        params.put("switch", 0);
        new HttpRequest(this, params, LKApp.instance.session.urlAppRoleUpdate, this).execute();
    }

    @Override
    public void onResult(String url, JSONObject response, String tag) {
        requestInProgress = false;
        if (response.optInt("StatusValue", 0) != 1) {
            LKApp.instance.session.showToast(response.optString("StatusText"), Toast.LENGTH_SHORT);
            return;
        }
        AppRole role = roles.get(selected);
        LKApp.instance.session.contact.appRoleId = role.roleId;
        LKApp.instance.session.contact.formId = role.formId;
        if (role.formId != 0L)
            LKApp.instance.session.contact.needUpdate = true;
        LKApp.instance.session.contact.save();
        new LocalDataStore(this).setActiveRole(role.roleId);
        LKApp.instance.session.loadSettingsFromDb();

        if ("Registration".equals(getIntent().getStringExtra("requestFrom")))
            new LKStorage(this).completeStep("F");
        finish();
    }

    @Override
    public void onError(String url, int statusCode, String errorMsg, String tag) {
        requestInProgress = false;
        LKApp.instance.session.showToast(errorMsg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onProgress(String url, long bytesWritten, long totalSize) {
    }
}

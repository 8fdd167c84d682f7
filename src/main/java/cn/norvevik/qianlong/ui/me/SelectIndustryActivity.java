/*
 * Lists the industry names of a string array; a tap posts one MeEditRequest with the tapped text,
 * and the saving flag both blocks further taps and marks that a response is awaited. The handler
 * clears the flag, dismisses the progress and finishes the screen only when errcode is 0, so after
 * a failure the user can tap again.
 */
package cn.norvevik.qianlong.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import de.greenrobot.event.EventBus;

/**
 * Lists the industries of R.array.industries. A tap saves the item's text as user_industry and the
 * screen closes once the server accepted it. A failure only dismisses the progress: the
 * EditInfoActivity underneath already toasts every failed MeEditRequest.
 */
public class SelectIndustryActivity extends LinkedBeActivity {

    /**
     * True from a tap until the next MeEditResponse arrives.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        setTitle(R.string.industry_label);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.industries)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while a save is in progress, so only one request is out at a time.
                if (saving) {
                    return;
                }
                saving = true;
                showLoadingDialog(R.string.saving);
                // The ArrayAdapter item is the string shown in the row.
                new MeEditRequest(User.COL_INDUSTRY, (String) parent.getItemAtPosition(position)).post();
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(MeEditRequest.MeEditResponse response) {
        // Responses arriving while nothing is being saved are ignored.
        if (!saving) {
            return;
        }
        saving = false;
        dismissLoadingDialog();
        if (response.errcode == 0) {
            finish();
        }
    }
}

/*
 * Hosts a CircleFragment that fills the whole screen and receives a copy of every extra this
 * activity was started with, including EXTRA_TOP_ORG_ID. Its one menu item opens OrgDetailActivity
 * with the same extras, so the detail screen reads the same top org id.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Intent;
import android.os.Bundle;

import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class OrgActivity extends LinkedBeActivity {

    public static final String EXTRA_TOP_ORG_ID = "top_org_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CircleFragment fragment = new CircleFragment();
        Bundle args = new Bundle();
        args.putAll(getIntent().getExtras());
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem detailMenu = menu.add("详情");
        detailMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent detail = new Intent(OrgActivity.this, OrgDetailActivity.class);
                detail.putExtras(getIntent().getExtras());
                startActivity(detail);
                // Returning true marks the click as handled, so no other menu handling runs for
                // it.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

}

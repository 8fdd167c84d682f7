/*
 * Edits the signed-in user's birthday as a yyyy-MM-dd string, plus whether it is public.
 * EXTRA_BIRTHDAY_SHIELD uses 1 for secret, shown with the switch off, and 0 for open, with the
 * switch on; a missing extra means 1. Tapping the date text opens the e chain, seeded with that
 * date. The chosen date comes back through a(int, Date), which writes it into the text view.
 * Saving posts the date and the privacy flag as two MeEditRequests.
 */
package cn.norvevik.qianlong.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.a.e;
import b.a.a.a.a.h;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jraf.android.backport.switchwidget.Switch;

public class EditBirthdayActivity extends LinkedBeActivity implements CompoundButton.OnCheckedChangeListener, h {
	
	public static final String EXTRA_BIRTHDAY = "birthday";
	public static final String EXTRA_BIRTHDAY_SHIELD = "birthday_shield";
	
	private Switch shieldSwitch;
	private TextView valueView;
	private TextView stateView;
	private SimpleDateFormat dateFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_birthday);
		
		valueView = (TextView) findViewById(R.id.value);
		stateView = (TextView) findViewById(R.id.state);
		shieldSwitch = (Switch) findViewById(R.id.shield_btn);
		shieldSwitch.setOnCheckedChangeListener(this);
		// Used only to format the returned date; the existing text is parsed by splitting on "-".
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		String value = getIntent().getStringExtra(EXTRA_BIRTHDAY);
		int shield = getIntent().getIntExtra(EXTRA_BIRTHDAY_SHIELD, 1);
		valueView.setText(value);
		if(shield == 1) {
			stateView.setText(R.string.secrecy);
			shieldSwitch.setChecked(false);
		} else {
			stateView.setText(R.string.open);
			shieldSwitch.setChecked(true);
		}
		
		valueView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date d = new Date();
				
				Calendar c = Calendar.getInstance();
				// Fallback start date is 1970-01-01 at 12:00, used when the text is empty or does
				// not split into three parts.
				c.set(1970, 0, 1, 12, 0, 0);
				Date selectedDate = c.getTime();
				
				String birthday = valueView.getText().toString();
				Log.d(TAG, "birthday:"+birthday);
				if (!TextUtils.isEmpty(birthday)) {
					String[] dates = birthday.split("-");
					if (dates.length == 3) {
						// Calendar months are 0-based, so "1990-05-20" becomes set(1990, 4, 20,
						// 12, 0, 0). A non-numeric part makes parseInt throw
						// NumberFormatException.
						c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), 12, 0, 0);
						selectedDate = c.getTime();
					}
				}
				
				e.a(EditBirthdayActivity.this, getSupportFragmentManager())
					.c(R.string.comfirm)
					.a(selectedDate).c();
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		Button saveView = (Button) LayoutInflater.from(this).inflate(R.layout.view_button_save, null, false);
		menu.add(R.string.finish).setActionView(saveView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String value = valueView.getText().toString();
				// An empty date blocks saving and shows a toast.
				if (TextUtils.isEmpty(value)) {
					Toast.makeText(EditBirthdayActivity.this, R.string.please_select_date, Toast.LENGTH_SHORT).show();
				} else {
					new MeEditRequest("user_birthday", value).post();
					// Reverses the onCreate mapping: checked (open) sends "0", unchecked (secret)
					// sends "1".
					int shield = shieldSwitch.isChecked() ? 0 : 1;
					new MeEditRequest("user_birthday_private", shield + "").post();
					// Both requests are posted before finishing; neither result is awaited.
					finish();
				}
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 if (isChecked) {
			 // Only the label follows the switch; nothing is sent until save.
			 stateView.setText(R.string.open);
		 } else {
			 stateView.setText(R.string.secrecy);
		 }
	}

	@Override
	public void a(int which, Date date) {
		// The which argument is ignored; the date replaces the text and is formatted as
		// yyyy-MM-dd.
		valueView.setText(dateFormat.format(date));
	}

	@Override
	public void b(int which, Date date) {
		
	}

}

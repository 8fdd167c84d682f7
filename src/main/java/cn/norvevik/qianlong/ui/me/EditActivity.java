/*
 * Edits one text field of the signed-in user's profile: the intent supplies the screen title, the
 * field name and the current value. Saving posts MeEditRequest(field, value) and closes without
 * waiting for a reply. The field name also selects a character counter (15 for user_company_name,
 * 50 for user_signature) and turns on email checking for user_email.
 */
package cn.norvevik.qianlong.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.EmailValidator;
import cn.norvevik.qianlong.ui.chat.GroupNameEditActivity;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class EditActivity extends LinkedBeActivity{
	
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_FIELD = "field";
	public static final String EXTRA_VALUE = "value";
	
	private EditText editText;
	private TextView counterView;
	private String title;
	private String field;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		counterView = (TextView) findViewById(R.id.counter);
		editText = (EditText) findViewById(R.id.editText);
		String value = getIntent().getStringExtra(EXTRA_VALUE);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		field = getIntent().getStringExtra(EXTRA_FIELD);
		editText.setText(value);
		// EXTRA_VALUE must be present; a null value would fail here. The caret is placed after the
		// existing text.
		editText.setSelection(value.length());
		editText.requestFocus();
		
		// Other fields get no counter and no length watcher.
		if(field.equals("user_company_name")) {
			editText.addTextChangedListener(new GroupNameEditActivity.CounterTextWatcher(this, editText, counterView, 15));
		} else if(field.equals("user_signature")) {
			editText.addTextChangedListener(new GroupNameEditActivity.CounterTextWatcher(this, editText, counterView, 50));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		setTitle(title);
		// The save button is the menu item's action view, so the click listener goes on the
		// button, not the item.
		Button saveView = (Button) LayoutInflater.from(this).inflate(R.layout.view_button_save, null, false);
		menu.add(R.string.finish).setActionView(saveView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	private void save() {
		String value = editText.getText().toString();

		// Any field other than user_email is always posted. For user_email, an empty value is
		// posted, which clears it, and so is one EmailValidator accepts; anything else only shows
		// a toast and keeps the screen open.
		if (!field.equals("user_email") || TextUtils.isEmpty(value) || EmailValidator.isValid(value))//为空或者匹配正确的邮箱格式才向服务端申请修改个人信息
		{
			//向服务端请求修改当前个人信息了
			MeEditRequest request = new MeEditRequest(field, value);
			request.post();
			
			// Closes at once; the result of the request is not awaited here.
			finish();
		} else 
		{// 提示用户输入正确的邮箱格式
			CommonUtils.showToast(this, getString(R.string.please_input_currect_email));

		}
	}
	
	public void onClearClick(View v) {
		editText.setText("");
	}

}

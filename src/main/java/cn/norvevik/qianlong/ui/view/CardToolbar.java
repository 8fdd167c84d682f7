/*
 * Rebuilds the toolbar under a user card on each setUserinfo call. The user whose id matches the
 * signed-in account gets the view_card_tool_bar_me layout; anyone else gets view_card_tool_bar,
 * with a greet control whose state follows greetStatus. Both layouts must contain the
 * certification views, because they are looked up after either branch.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;

public class CardToolbar extends FrameLayout {
	public CardToolbar(Context context) {
		super(context);
	}

	public CardToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUserinfo(User user){
		// Clearing first keeps repeated calls from stacking inflated layouts.
		removeAllViews();
		if(user.userId == AccountStore.getInstance().getUserId()){
			LayoutInflater.from(getContext()).inflate(R.layout.view_card_tool_bar_me,this,true);
		}else {
			LayoutInflater.from(getContext()).inflate(R.layout.view_card_tool_bar, this, true);
			TextView greet = (TextView) findViewById(R.id.greet);
			View greetHolder = (View) findViewById(R.id.greet_holder);
			// Any nonzero status disables the greet control. Only 1 and 2 also replace its text,
			// so other values keep the layout's text.
			if (user.greetStatus != 0) {
				greetHolder.setEnabled(false);
				greet.setEnabled(false);
			}
			if (user.greetStatus == 1) {
				greet.setText("已想认识");
			} else if (user.greetStatus == 2) {
				greet.setText("相互认识");
			}
		}

		TextView certificate = (TextView) findViewById(R.id.certification);
		View certificate_holder = (View)findViewById(R.id.certification_holder);

		if (user.certificated) {
			certificate_holder.setEnabled(false);
			certificate.setEnabled(false);
			certificate.setText(getResources().getString(R.string.certificated,user.credit));
		}else{
			certificate.setText(getResources().getString(R.string.certificate,user.credit));
		}

	}
}
